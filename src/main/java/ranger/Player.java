/*
 * Runs one actor on the field, either the hero or an enemy, from a UnitDefinition template. setup
 * must run first: it picks the template, sprite panel, body size and walk speeds by kind and tier,
 * faces the actor, fills hp and mp, and puts it in idle state 1. Each tick, update(long) applies
 * movement carried by the animation, finishes a state once its animation has looped, then starts
 * or continues the current state's animation. For enemies in states 1 and 2 it also runs the AI
 * through tickCooldown. attack resolves a hit from the Player held in target, changing hp, mp,
 * boss-bar fields, group waves and stage triggers in the shared GameCanvas and World, and paint
 * draws the sprite with its overlays offset by camera and shake.
 */
package ranger;

import javax.microedition.lcdui.Graphics;

// ============================================================
// Player — an actor on the field (the hero or an enemy): built from a UnitDefinition template, runs its
// animation state machine and, for enemies, the movement & combat AI
// ============================================================
public final class Player extends Node {

    // --- animation / appearance ---
    public UnitDefinition data;              // The troop/unit template this instance was built from
    public Panel anim;                  // Primary sprite animation
    private boolean started;        // Draw the underlay animation
    private Panel startAnim;     // Underlay animation, drawn below the sprite
    private boolean showAura;      // Play the critical-hit overlay
    private Panel auraAnim;        // Critical-hit overlay animation
    public boolean showEffect;      // Buff that doubles damage and gain is active (draws its overlay)
    private Panel effectAnim;    // Buff overlay animation

    // --- state machine ---
    public boolean pending;        // The current state's animation has been started
    public int facing;          // Current facing direction
    public int newFacing;       // Facing computed before it is applied
    public int group;
    public int dirX;            // Horizontal move direction (1=right,2=left)
    public int dirY;            // Vertical move direction (3=down,4=up,6=none)
    public int lastFrame;       // Last sprite frame shown
    /**
     * Set to 500 by setup, so an enemy makes at most about two AI decisions per second.
     */
    private int thinkDelay;    // Ms between AI ticks
    /**
     * tickCooldown carries any overshoot past thinkDelay into the next period instead of resetting
     * to zero.
     */
    private long thinkTimer; // Accumulates elapsed until next AI tick
    public int hp;              // Current hit points
    public int mp;           // Secondary resource, refilled by landing hits and capped by the template

    // --- frame sequences ---
    public static int[][] attackFrames = {{7, 8, 9, 10, 11, 12, 12, 13, 0}};
    public int[] seq = attackFrames[0]; // Frame sequence played in state 11
    /**
     * seqIndex is the entry of seq to play and seqLast the entry shown last. When they are equal
     * at loop end, no further step was queued and the combo returns to idle. State 15 also reads
     * seqIndex to speed up the dash.
     */
    public int seqIndex;
    public int seqLast;
    /**
     * State 14 plays these frames one per chain event, ending at the 0 entry.
     */
    public static int[][] hitFrames = {{16, 17, 18, 19, 20, 17, 18, 21, 21, 22, 22, 22, 23, 0}};
    public int[] sequence = // Frame sequence played in state 14
    		hitFrames[0];
    private int seqPos;     // Index into sequence
    private int seqPrev;    // Previously played index
    /**
     * Chosen by tickCooldown when it starts state 13; attack reads the attacker's value to look up
     * the damage of the skill that hit.
     */
    private int skillIndex;  // Index of the skill in use (state 13)

    // --- back-reference + configurable knobs ---
    private GameCanvas canvas;      // Game controller
    public int moveTargetX;          // Target X for state 8 movement
    public int moveTargetY;          // Target Y for state 8 movement
    public int level;           // Selected troop level (drives per-level animation variants)
    /**
     * State 5 maps 3 and 4 to speedY downward and upward, 1 and 2 to slowSpeed downward and
     * upward, and 0 to no vertical push.
     */
    public int knockbackMode;      // Vertical knockback direction
    public int walkSpeedX;
    public int walkSpeedY;
    /**
     * Slow motion in update overwrites these three speeds with the scene bases divided by the slow
     * divisor.
     */
    public int speedX = 60;    // Horizontal knockback speed
    public int speedY = 20;    // Vertical knockback speed (directions 3/4)
    public int slowSpeed = 30; // Vertical knockback speed (directions 1/2)
    public int prevFacing;   // Facing kept across the state 14 sequence
    public Player target;       // The attacker whose hit is being resolved
    /**
     * Lives on the attacker and advances once per resolved hit, so three hits in a row get base,
     * base plus spread, then base minus spread damage.
     */
    private int attackPhase;    // Melee combo step (0..2), cycles

    /**
     * Shown as the boss-bar icon frame when the hero first damages this actor.
     */
    public int groupId;
    private boolean recovering;

    // --- tunable ranges/timers ---
    private int dashSpeed = 80;       // Base dash speed in state 15
    public boolean invulnerable;       // Untouchable for a while after a respawn
    public long invulnerableStart;    // When that began
    /**
     * A respawn through update() raises this to 5000.
     */
    public int invulnerableDuration = 2000;     // How long it lasts (ms)
    /**
     * Reset whenever a state 8 walk starts or makes progress; if moveTimeout passes with no change
     * in position, the walk ends in stand().
     */
    private long lastMoveTime; // Stuck-detection clock for state 8
    private int moveTimeout = 2000;     // Stuck timeout (ms)
    /**
     * Set when a state 13 skill starts, from the skill id; special skills skip the vertical band
     * and rectangle tests.
     */
    private boolean isSpecial;    // Current skill hits the hero without a hitbox test
    /**
     * Also serves as the half-height of the vertical band inside which an enemy skill can reach
     * the hero; three skill ids widen it to 100.
     */
    private int attackReach = 15;        // Attack reach (px)
    private int reachX = 30;            // Reach of the follow-up hits in state 14

    // --- combat result flags ---
    public boolean critical; // Hits deal critical damage
    /**
     * Its state (0, 2 or 3) decides whether a hit wakes the group and whether the AI acts, and its
     * zone bounds the return-to-zone walk.
     */
    public Unit2 unit;
    public boolean showHit;  // Play the hit flash overlay
    private Panel hitAnim;      // Hit flash animation
    /**
     * Set by callers before entering state 201; the hero returns there when the replay loops,
     * while enemies always return to state 1.
     */
    public int returnState;   // State to return to after state 201
    /**
     * When 1, ending an idle, hit, replay or scripted walk sets canvas.panDone.
     */
    public int mode;

    public boolean showShield;    // Play the shield overlay
    public Panel shieldAnim;   // Shield overlay animation
    public boolean comboPending;  // Ends the state 11 combo at its next step
    public boolean comboDone;    // The combo end was reached

    /**
     * Builds the four overlay panels from canvas files. hp and mp stay at -1 until setup fills
     * them, and the buff overlay is created lazily by setup.
     */
    public Player(GameCanvas canvas, World scene) {
        super(scene);
        this.canvas = canvas;
        startAnim = new Panel(this.canvas.addFile, 0, 0);
        auraAnim = new Panel(this.canvas.comboFile, 23, 0);
        hitAnim = new Panel(this.canvas.alertFile, 0, 0);
        shieldAnim = new Panel(this.canvas.pickFile, 0, 0);
        hp = -1;
        mp = -1;
    }

    // Initialise this actor from a unit template and a sprite at a spawn position
    public final void setup(int kind, int index, int x, int y) {
        started = true;
        showAura = false;
        // Kind 0 with index 0 takes the hero path. data and anim are kept if already set, so a
        // repeat setup reuses them until release() clears data.
        if (kind == 0 && index == 0) {
            if (data == null) data = scene.unitDefinitions[kind];

            if (anim == null) anim = new Panel(scene.unitSprites[index],
                    0, 0, true);

            halfWidth = scene.heroHalfWidth;
            halfHeight = scene.heroHalfHeight;
            footHeight = scene.heroFootHeight;
            walkSpeedX = scene.heroSpeedX;
            walkSpeedY = scene.heroSpeedY;
            reportsMovement = true;
        } else {
            // The enemy path always drops the previous template and sprite so each spawn starts
            // fresh.
            data = null;
            anim = null;

            // The type is read from the shared template first because the tier tests below depend
            // on it before data is chosen.
            type = scene.unitDefinitions[kind].type;

            // The low tier points at the shared template, while the mid and high tiers build their
            // own UnitDefinition from it.
            if (isLowTier()) {
                data = scene.unitDefinitions[kind];
                halfWidth = scene.firstTypeHalfWidth;
                halfHeight = scene.firstTypeHalfHeight;
                footHeight = scene.firstTypeFootHeight;
                walkSpeedX = scene.firstTypeSpeedX;
                walkSpeedY = scene.enemySpeedY;
            } else if (isMidTier()) {
                data = new UnitDefinition(
                    scene.unitDefinitions[kind]);
                halfWidth = scene.middleTypeHalfWidth;
                halfHeight = scene.middleTypeHalfHeight;
                footHeight = scene.middleTypeFootHeight;
                walkSpeedX = scene.middleTypeSpeedX;
                walkSpeedY = scene.middleTypeSpeedY;
            } else if (isHighTier()) {
                data = new UnitDefinition(
                    scene.unitDefinitions[kind]);
                halfWidth = scene.lastTypeHalfWidth;
                halfHeight = scene.lastTypeHalfHeight;
                footHeight = scene.lastTypeFootHeight;
                walkSpeedX = scene.lastTypeSpeedX;
                walkSpeedY = scene.lastTypeSpeedY;
            }

            anim = new Panel(scene.unitSprites[index],
                0, 0);

            reportsMovement = false;
        }

        // The type is re-read from whichever template was chosen so that isHero and the tier tests
        // match data.
        type = data.type;
        if (isHero()) {
            newFacing = 1;
            group = 3;
            dirX = 1;
            dirY = 6;
            facing = newFacing;
            scene.initHero();
            hp = data.hitPoints;
            mp = data.maxMp;
        } else {
            // Enemies face the hero at spawn: one spawned right of the hero faces 2, leftward.
            if (x > scene.hero.screenX) {
                newFacing = 2;
                group = 3;
                dirX = 2;
                dirY = 6;
                facing = newFacing;
            } else {
                newFacing = 1;
                group = 3;
                dirX = 1;
                dirY = 6;
                facing = newFacing;
            }
            // Enemy stats scale with difficulty; for example, baseHp 50 with factor 2 gives 100
            // hp.
            hp = data.baseHp
                * canvas.difficultyFactors[canvas.difficulty];
            mp = data.baseMp
                * canvas.difficultyFactors[canvas.difficulty];
        }
        // Runs after facing is set, because setFrame picks the mirroring from facing.
        setFrame(0, true);
        state = 1;
        pending = false;
        thinkDelay = 500;

        if (effectAnim == null) {
            effectAnim = new Panel(canvas.addFile, 1, 0);
        }

        super.init(null, x, y, 0, 0, 0, 1000, 0);
    }

    // Apply the current attacker's hit to this actor and update the game state it affects
    // (group waves, target info, boss and stage triggers)
    private void attack() {
        // A target already at 0 hp takes no more hits, so a kill and its bookkeeping happen once.
        if (hp == 0) return;

        int dmg = 0;
        // For a hero attacker, base damage and spread come from the hero's current state: 11 and
        // 15 use the skill 1 tables, 13 skill 2 and 14 skill 3, each indexed by upgrade level
        // minus one. Any other state leaves damage at 0.
        if (target.isHero()) {
            int dmgRow = 0;
            if (target.state == 11
                || target.state == 15) {
                dmg = scene.skill1Damage[canvas.upgradeLevels[0] - 1];
                dmgRow = scene.skill1Spread[canvas.upgradeLevels[0] - 1];
            } else if (target.state == 13) {
                dmg = scene.skill2Damage[canvas.upgradeLevels[1] - 1];
                dmgRow = scene.skill2Spread[canvas.upgradeLevels[1] - 1];
            } else if (target.state == 14) {
                dmg = scene.skill3Damage[canvas.upgradeLevels[2] - 1];
                dmgRow = scene.skill3Spread[canvas.upgradeLevels[2] - 1];
            }

            // With damage 20 and spread 4, phases 0, 1 and 2 give 20, 24 and 16.
            if (target.attackPhase == 1) {
                dmg += dmgRow;
            } else if (target.attackPhase == 2) {
                dmg -= dmgRow;
            }

            // The critical multiplier is a percentage that grows with the first upgrade level;
            // with critBase 150, critPerLevel 10 and level 3 it is 170, so 20 becomes 20 * 170 /
            // 100 = 34.
            if (target.critical) {
                showAura = true;
                dmg = dmg
                    * (scene.critBase + ((canvas.upgradeLevels[0] - 1) * scene.critPerLevel))
                    / 100;
            }

            target.attackPhase += 1;
            if (target.attackPhase > 2) target.attackPhase = 0;
            // The buff doubles damage after the critical multiplier, so 34 becomes 68.
            if (target.showEffect) dmg <<= 1;

            // Only melee and dash hits refill the hero's mp, by damage divided by gainDivisor and
            // capped at the template's maxMp; 68 with a divisor of 4 adds 17.
            if (target.state == 11
                || target.state == 15) {
                int healAmt = dmg / scene.gainDivisor;
                scene.hero.mp = scene.hero.mp + healAmt;
                if (scene.hero.mp > scene.hero.data.maxMp) {
                    scene.hero.mp = scene.hero.data.maxMp;
                }
                canvas.updateFlags();
            }

            // Hitting a unit whose group entry is still in state 0 wakes every scene group with
            // the same definition id, as long as groups are enabled.
            if (unit.state == 0) {
                for (int i = 0; i < scene.groups.length && scene.groupsEnabled; i++) {
                    if (unit.definition.id == scene.groups[i]
                        .definition.id) {
                        boolean noTarget = true;
                        if (scene.groups[i].spawners.length > 0) {
                            Unit guildman = scene.groups[i].spawners[0];
                            // A wave whose trigger is 0 spawns its member count at once. If the
                            // group has links, no member spawns, and waveIndex is incremented then
                            // decremented, so it stays on the same wave.
                            if (guildman.waveTriggers[guildman.waveIndex] == 0) {
                                if (guildman.waveCounts[guildman.waveIndex] > 0) {
                                    for (int m = 0; m < guildman.waveCounts[guildman.waveIndex]; m++) {
                                        if (scene.groups[i]
                                            .links.length > 0) {
                                            noTarget = false;
                                            break;
                                        }
                                        scene.spawnMember(
                                            scene.groups[i]);
                                    }
                                }
                                guildman.waveIndex += 1;
                                if (!noTarget)
                                    guildman.waveIndex -= 1;
                            }
                        }
                        // Each enemy already on the field from the same group flashes and counts
                        // as a target, so the group is not marked finished.
                        Node node = scene.enemies.getFirst();
                        while (node != null) {
                            Player troop = (Player) node;
                            if (troop.unit.definition.id == scene.groups[i]
                                .definition.id) {
                                troop.showHit = true;
                                noTarget = false;
                            }
                            node = node.getPrevious();
                        }
                        // A group with nobody to fight goes straight to state 3; otherwise it goes
                        // to state 2 and the scene is told that groups changed.
                        if (noTarget) {
                            scene.groupStates[i] = 3;
                            scene.groups[i].state = 3;
                        } else {
                            scene.groupStates[i] = 2;
                            scene.groups[i].state = 2;
                            scene.groupsChanged();
                        }
                        // A linked group starts the event for its first link's stage and records
                        // the group index in pendingGroup.
                        if (scene.groups[i]
                            .links.length > 0) {
                            canvas.startEvent(scene.groups[i]
                                .links[0].stage);
                            canvas.pendingGroup = i;
                        }
                    }
                }
            }

        } else {
            // For an enemy attacker, damage is the attacker's current skill damage scaled by
            // difficulty. This actor gains twice that over gainDivisor in mp, doubled again under
            // the buff; damage 10 with factor 2 and divisor 4 gives 20 damage and 10 mp.
            dmg = target.data.skills[target.skillIndex].damage;
            dmg = dmg
                * canvas.difficultyFactors[canvas.difficulty];
            canvas.damageDealt += dmg;
            int healAmt = (dmg << 1) / scene.gainDivisor;
            if (showEffect) healAmt <<= 1;
            mp += healAmt;
            if (mp > data.maxMp) {
                mp = data.maxMp;
            }
            canvas.updateFlags();
        }

        // hp is clamped at 0; that zero is what the kill branch and the death animation test.
        hp -= dmg;
        if (hp < 0) hp = 0;
        // The first hero hit on a tier opens the boss bar. Opening a tier also sets the flags of
        // lower tiers, so until the hero's next hit frame clears them, a lower tier cannot take
        // the bar from a higher one.
        if (hp > 0) {
            if ((target.isHero())
                && (isLowTier())
                && !canvas.tier1BarShown) {
                canvas.tier1BarShown = true;
                canvas.bossTier = 1;
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = false;
            }
            if ((target.isHero())
                && (isMidTier())
                && !canvas.tier2BarShown) {
                canvas.tier2BarShown = true;
                canvas.tier1BarShown = true;
                canvas.bossTier = 2;
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = false;
            }
            if ((target.isHero())
                && (isHighTier())
                && !canvas.tier3BarShown) {
                canvas.tier3BarShown = true;
                canvas.tier2BarShown = true;
                canvas.tier1BarShown = true;
                canvas.bossTier = 3;
                // Types 981 and 982 raise the bar tier from 3 to 4.
                if (type == 981
                    || type == 982) {
                    canvas.bossTier = 4;
                }
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = false;
            }
        } else {
            // Same bar fill as above, but because the hit killed the target, the bar starts
            // closing from the current time.
            if ((target.isHero())
                && (isLowTier())
                && !canvas.tier1BarShown) {
                canvas.tier1BarShown = true;
                canvas.bossTier = 1;
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = true;
                canvas.bossBarCloseTime = System
                    .currentTimeMillis();
            }
            if ((target.isHero())
                && (isMidTier())
                && !canvas.tier2BarShown) {
                canvas.tier2BarShown = true;
                canvas.tier1BarShown = true;
                canvas.bossTier = 2;
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = true;
                canvas.bossBarCloseTime = System
                    .currentTimeMillis();
            }
            if ((target.isHero())
                && (isHighTier())
                && !canvas.tier3BarShown) {
                canvas.tier3BarShown = true;
                canvas.tier2BarShown = true;
                canvas.tier1BarShown = true;
                canvas.bossTier = 3;
                if (type == 981
                    || type == 982) {
                    canvas.bossTier = 4;
                }
                canvas.bossBarVisible = true;
                canvas.bossName = data.name;
                canvas.bossHp = hp;
                canvas.bossIconFrame = groupId;
                canvas.bossMaxHp = data.baseHp
                    * canvas.difficultyFactors[canvas.difficulty];
                canvas.bossBarClosing = true;
                canvas.bossBarCloseTime = System
                    .currentTimeMillis();
            }
            // Any kill forces knockback state 5; update later turns it into death state 7 because
            // hp is 0.
            if (state != 5) {
                state = 5;
                pending = false;
            }
            if (target.isHero()) {
                canvas.enemiesKilled += 1;
                // A high-tier kill ends the stage only when no other high-tier enemy of a
                // different type is still alive; enemies of the same type as this one are skipped.
                if (isHighTier()) {
                    Node node = scene.enemies.getFirst();
                    scene.bossesDefeated = true;
                    while (node != null) {
                        if (node.type != type) {
                            if (node.isHighTier()) {
                                Player troop = (Player) node;
                                if (troop.hp > 0) {
                                    scene.bossesDefeated = false;
                                    break;
                                }
                            }
                        }
                        node = node.getPrevious();
                    }
                    // When all bosses are down, the hero's combo ends at its next chain, a
                    // 10-second countdown shows, play freezes for 2 seconds, every enemy is forced
                    // to 0 hp in knockback (each newly killed one counted), and every group goes
                    // to state 3.
                    if (scene.bossesDefeated) {
                        scene.hero.comboPending = true;
                        // The stage-clear countdown; it runs once play resumes.
                        canvas.countdownVisible = true;
                        canvas.countdownMillis = 10000;
                        canvas.frozen = true;
                        canvas.freezeDuration = 2000;
                        canvas.freezeStart = System
                            .currentTimeMillis();
                        canvas.pauseGame();
                        canvas.heroActsInFreeze = true;
                        node = scene.enemies
                            .getFirst();
                        while (node != null) {
                            Player troop = (Player) node;
                            troop.target = scene.hero;
                            if (troop.state != 5) {
                                troop.state = 5;
                                troop.pending = false;
                            }
                            if (troop.hp > 0) {
                                troop.hp = 0;
                                canvas.enemiesKilled += 1;
                            }
                            node = node.getPrevious();
                        }
                        for (int i = 0; i < scene.groups.length; i++) {
                            scene.groupStates[i] = 3;
                            scene.groups[i].state = 3;
                        }
                    }
                }
            } else {
                // Here an enemy killed this actor, so play freezes for 2 seconds while the hero is
                // still allowed to act.
                canvas.frozen = true;
                canvas.freezeDuration = 2000;
                canvas.freezeStart = System.currentTimeMillis();
                canvas.pauseGame();
                canvas.heroActsInFreeze = true;
            }
        }
        // A stage trigger fires once, when the hero brings an actor of the trigger type down to
        // triggerHp or lower; clearing the trigger fields stops it repeating, and the actor is put
        // back in idle state 1.
        if (target.isHero() && scene.triggerType == type
                    && scene.triggerHp >= hp) {
            canvas.startEvent(scene.triggerStage);
            scene.triggerType = 0;
            scene.triggerHp = -1;
            scene.triggerStage = 0;
            state = 1;
            // If every boss was already down, the actor's group entry and every matching group
            // return to state 2.
            if (scene.bossesDefeated) {
                canvas.heroActsInFreeze = false;
                unit.state = 2;
                for (int i = 0; i < scene.groups.length; i++) {
                    if (unit.definition.id == scene.groups[i].definition.id) {
                        scene.groupStates[i] = 2;
                        scene.groups[i].state = 2;
                    }
                }
            }
        }
    }

    // Per-tick update: movement from the animation, state machine, skill cooldowns, screen shake/flash and slow motion
    public final void update(long elapsed) {
        super.update(elapsed);
        anim.update();
        // Animation-driven steps are relative to facing: direction 1 is forward and 2 is backward,
        // so facing 2 with direction 1 and distance 6 moves screenX by -6.
        if (anim.moving) {
            int startX = screenX;

            if (facing == 1) {
                if (anim.moveDirection == 1) {
                    screenX = screenX + anim.moveDistance;
                } else if (anim.moveDirection == 2) {
                    screenX = screenX - anim.moveDistance;
                }
            } else if (facing == 2) {
                if (anim.moveDirection == 1) {
                    screenX = screenX - anim.moveDistance;
                } else if (anim.moveDirection == 2) {
                    screenX = screenX + anim.moveDistance;
                }
            }

            // The blocked test covers only the lower half of the body box, from screenY -
            // halfHeight down halfHeight pixels; on a hit only x is restored.
            if (scene.isBlocked(this, screenX
                - halfWidth, screenY
                - halfHeight, 2 * halfWidth,
                halfHeight)) {
                screenX = startX;
            }

            setPosition(screenX, screenY);
        }
        if (isHero()) {
            // Finishing step: it runs when the state's animation has started and played through
            // once, and picks the next state.
            if (pending && anim.renderer.loopCount > 0) {
                switch (state) {
                    case 3 :
                    case 6 :
                        state = 1;
                        pending = false;
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                        break;
                    case 7 :
                        // The death animation has ended; update() revives the hero or offers a
                        // revive.
                        update();
                        break;
                    // Knockback ends in death state 7 when hp is 0, otherwise in state 6, whose
                    // animation returns to idle.
                    case 5 :
                        setVelocity(0, 0);
                        if (hp == 0) {
                            state = 7;
                        } else {
                            state = 6;
                        }
                        pending = false;
                        break;
                    case 4 :
                        setVelocity(0, 0);
                        state = 6;
                        pending = false;
                        break;
                    case 1 :
                        state = 1;
                        pending = false;
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                        break;
                    case 204 :
                        state = 1;
                        pending = false;
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                        break;
                    case 101 :
                        state = 102;
                        pending = false;
                        setVelocity(0, 0);
                        break;
                    case 102 :
                        state = 103;
                        pending = false;
                        setVelocity(0, 0);
                        canvas.panDone = true;
                        break;
                    case 201 :
                        state = returnState;
                        pending = false;
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                        break;
                    case 11 :
                        // The combo ends when the next entry is the 0 terminator or no chain step
                        // advanced it; otherwise the next frame plays and the loop continues.
                        if ((seq[seqIndex] == 0
                            || (seqIndex == seqLast))) {
                            seqIndex = 0;
                            seqLast = 0;
                            state = 1;
                            pending = false;
                            setVelocity(0, 0);
                            comboPending = false;
                        } else {
                            setFrame(seq[seqIndex],
                                true);
                            seqLast = seqIndex;
                            comboDone = false;
                        }
                        break;
                    case 12 :
                        // The charge animation of state 12 leads straight into the multi-hit
                        // sequence of state 14.
                        state = 14;
                        pending = false;
                        setVelocity(0, 0);
                        break;
                    case 14 :
                        // Same end rule as the combo: the 0 terminator or an index that did not
                        // move ends the sequence, and the stored facing is restored before each
                        // further frame.
                        if ((sequence[seqPos] == 0
                            || (seqPos == seqPrev))) {
                            seqPos = 0;
                            seqPrev = 0;
                            setVelocity(0, 0);
                            state = 1;
                            pending = false;
                            alive = true;
                        } else {
                            facing = prevFacing;
                            setFrame(
                                sequence[seqPos],
                                true);
                            seqPrev = seqPos;
                            seqPos = seqPrev + 1;
                        }
                        break;
                    case 13 :
                    case 15 :
                        setVelocity(0, 0);
                        state = 1;
                        pending = false;
                        alive = true;
                }
            }
            // Per-state actions run every tick after the finishing step, mostly guarded by pending
            // so setup work happens once per state.
            switch (state) {
                case 1 :
                    alive = true;
                    setFrame(0, false);
                    setVelocity(0, 0);
                    break;
                case 2 :
                    // Walk velocity is set once at the start. A vertical direction of 3 or 4
                    // replaces the horizontal velocity rather than adding to it, so only dirY 6
                    // keeps the sideways walk.
                    if (!pending) {
                        startMove(1, true);
                        switch (dirX) {
                            case 1 :
                                setVelocity(walkSpeedX, 0);
                                break;
                            case 2 :
                                setVelocity(-walkSpeedX, 0);
                                break;
                        }
                        switch (dirY) {
                            case 3 :
                                setVelocity(0, walkSpeedY);
                                break;
                            case 4 :
                                setVelocity(0, -walkSpeedY);
                                break;
                        }
                    }
                    break;
                case 3 :
                    // Hit reactions start their animation and resolve the attacker's hit together,
                    // once per entry into the state.
                    if (!pending) {
                        startMove(2, true);
                        attack();
                    }
                    break;
                case 4 :
                    if (!pending) {
                        startMove(3, true);
                        attack();
                    }
                    break;
                case 5 :
                    // Knockback pushes against facing; facing 1 gives -speedX, -60 with the
                    // defaults, plus the vertical push chosen by knockbackMode.
                    if (!pending) {
                        startMove(4, false);
                        attack();
                        int moveX = 0;
                        int moveY = 0;
                        if (facing == 1) {
                            moveX = -speedX;
                        } else if (facing == 2) {
                            moveX = speedX;
                        }
                        if (knockbackMode == 3) {
                            moveY = speedY;
                        } else if (knockbackMode == 4) {
                            moveY = -speedY;
                        } else if (knockbackMode == 1) {
                            moveY = slowSpeed;
                        } else if (knockbackMode == 2) {
                            moveY = -slowSpeed;
                        }
                        setVelocity(moveX, moveY);
                    }
                    break;
                case 6 :
                    startMove(5, false);
                    break;
                case 7 :
                    startMove(6, false);
                    setVelocity(0, 0);
                    break;
                // A scripted walk toward moveTargetX and moveTargetY: each axis stops once it
                // passes its target, and the actor stands when both axes have stopped.
                case 8 :
                    if (!pending) {
                        startMove(1, false);
                        switch (dirX) {
                            case 1 :
                                setVelocityX(walkSpeedX);
                                break;
                            case 2 :
                                setVelocityX(-walkSpeedX);
                                break;
                        }
                        switch (dirY) {
                            case 3 :
                                setVelocityY(walkSpeedY);
                                break;
                            case 4 :
                                setVelocityY(-walkSpeedY);
                                break;
                        }
                        lastMoveTime = System
                            .currentTimeMillis();
                    } else {
                        if ((System.currentTimeMillis()
                            - lastMoveTime) > moveTimeout) {
                            // After moveTimeout without reaching the target, unchanged fixed
                            // coordinates mean the actor is stuck, so it stands.
                            if ((fixedX == previousFixedX)
                                && (fixedY == previousFixedY)) {
                                stand();
                                // Returning here also skips the invulnerability check, screen
                                // effects and overlays for this tick.
                                return;
                            }
                            lastMoveTime = System
                                .currentTimeMillis();
                        }
                        switch (dirX) {
                            case 1 :
                                if (screenX > moveTargetX) {
                                    setVelocityX(0);
                                }
                                break;
                            case 2 :
                                if (screenX < moveTargetX) {
                                    setVelocityX(0);
                                }
                                break;
                        }
                        switch (dirY) {
                            case 3 :
                                if (screenY > moveTargetY) {
                                    setVelocityY(0);
                                }
                                break;
                            case 4 :
                                if (screenY < moveTargetY) {
                                    setVelocityY(0);
                                }
                                break;
                        }
                        if ((getSpeedX() == 0)
                            && (getSpeedY() == 0)) {
                            stand();
                        }
                    }
                    break;
                // The combo starts at the first entry of seq. Each hit frame clears the boss-bar
                // flags and strikes at attackReach, and ends slow motion early when the hero was
                // not slowed.
                case 11 :
                    if (!pending) {
                        seqIndex = 0;
                        seqLast = 0;
                        startMove(seq[seqIndex], true);
                        comboPending = false;
                        comboDone = false;
                        recovering = false;
                    } else {
                        if (anim.hitFrame) {
                            anim.hitFrame = false;
                            anim.renderer.hitEvent = false;
                            canvas.tier1BarShown = false;
                            canvas.tier2BarShown = false;
                            canvas.tier3BarShown = false;
                            scene.strike(this, attackReach);
                            if ((canvas.slowMotion)
                                && (canvas.heroUnslowed)) {
                                canvas.slowMotionDuration = 0;
                            }
                        }
                        if (!comboPending) {
                            // Each chain event advances one entry and records it as shown, which
                            // keeps the finishing step from ending the combo.
                            if (anim.chainFrame) {
                                anim.chainFrame = false;
                                anim.renderer.chainEvent = false;
                                seqIndex = seqLast + 1;
                                setFrame(seq[seqIndex],
                                    true);
                                seqLast = seqIndex;
                            }
                        } else if (anim.chainFrame) {
                            anim.chainFrame = false;
                            anim.renderer.chainEvent = false;
                            if (seqIndex != seqLast) {
                                // With a combo end pending, forcing loopCount to 1 when the index
                                // has moved makes the finishing step run on the next tick.
                                anim.renderer.loopCount = 1;
                            }
                            comboDone = true;
                        }
                    }
                    break;
                case 12 :
                    // Starts a 5-second freeze with slow motion queued, and moves lastHitTime
                    // forward by the same 5000 ms.
                    if (!pending) {
                        startMove(15, false);
                        canvas.frozen = true;
                        canvas.freezeStart = System
                            .currentTimeMillis();
                        canvas.freezeDuration = 5000;
                        canvas.slowMotionNext = true;
                        canvas.pauseGame();
                        canvas.lastHitTime += 5000L;
                        if ((canvas.slowMotion)
                            && (canvas.heroUnslowed)) {
                            canvas.slowMotionDuration = 0;
                        }
                    }
                    break;
                case 13 :
                    if (!pending) {
                        startMove(14, false);
                    } else {
                        if (anim.hitFrame) {
                            anim.hitFrame = false;
                            anim.renderer.hitEvent = false;
                            canvas.tier1BarShown = false;
                            canvas.tier2BarShown = false;
                            canvas.tier3BarShown = false;
                            // Reach is (upgrade level - 1) times skill2Reach, so at level 1 the
                            // skill strikes with reach 0.
                            scene
                                .skillStrike(
                                    this,
                                    (canvas.upgradeLevels[1] - 1)
                                        * scene.skill2Reach,
                                    canvas.upgradeLevels[1] - 1);
                        }
                    }
                    break;
                case 14 :
                    if (!pending) {
                        // The first entry starts at once and seqPos already points to the second.
                        // Starting the sequence cancels a freeze left queued by state 12.
                        seqPos = 0;
                        seqPrev = 0;
                        startMove(sequence[seqPos],
                            false);
                        seqPos = seqPrev + 1;
                        prevFacing = facing;
                        if ((canvas.frozen)
                            && (canvas.slowMotionNext)) {
                            canvas.freezeDuration = 0;
                        }
                    } else {
                        if (anim.hitFrame) {
                            anim.hitFrame = false;
                            anim.renderer.hitEvent = false;
                            canvas.tier1BarShown = false;
                            canvas.tier2BarShown = false;
                            canvas.tier3BarShown = false;
                            // seqPos is 1 only during the first entry, so the upgraded skill
                            // strike lands once and later hit frames use the plain strike with
                            // reachX.
                            if (seqPos == 1) {
                                scene.skillStrike(this,
                                    (canvas.upgradeLevels[2] - 1)
                                        * scene.skill3Reach,
                                    canvas.upgradeLevels[2] - 1);
                            } else {
                                scene.strike(this, reachX);
                            }
                        }
                        if (anim.chainFrame) {
                            anim.chainFrame = false;
                            anim.renderer.chainEvent = false;
                            facing = prevFacing;
                            setFrame(sequence[seqPos],
                                true);
                            seqPrev = seqPos;
                            seqPos = seqPrev + 1;
                        }
                    }
                    break;
                case 15 :
                    if (!pending) {
                        startMove(24, true);
                        int moveX = 0;
                        if (facing == 1) {
                            // A faster dash after longer combos; facing 2 mirrors the speed.
                            moveX = dashSpeed + (seqIndex * 20);
                        } else if (facing == 2) {
                            moveX = -dashSpeed - (seqIndex * 20);
                        }
                        setVelocity(moveX, 0);
                    } else if (anim.hitFrame) {
                        anim.hitFrame = false;
                        canvas.tier1BarShown = false;
                        canvas.tier2BarShown = false;
                        canvas.tier3BarShown = false;
                        scene.strike(this, attackReach);
                    }
                    break;
                case 101 :
                    // States 101, 102 and 103 chain: 101 freezes play for 5 seconds, 102 cancels
                    // that freeze and sets panDone when it finishes, and 103 holds frame 24 still.
                    if (!pending) {
                        startMove(15, false);
                        canvas.frozen = true;
                        canvas.freezeStart = System
                            .currentTimeMillis();
                        canvas.freezeDuration = 5000;
                        canvas.slowMotionNext = true;
                        canvas.pauseGame();
                    }
                    break;
                case 102 :
                    if (!pending) {
                        startMove(16, false);
                        if ((canvas.frozen)
                            && (canvas.slowMotionNext)) {
                            canvas.freezeDuration = 0;
                        }
                    }
                    break;
                case 103 :
                    alive = true;
                    setFrame(24, false);
                    setVelocity(0, 0);
                    break;
                case 201 :
                    // Replays the last frame shown; the finishing step then moves the hero to
                    // returnState.
                    startMove(lastFrame, false);
                    break;
                case 203 :
                    startMove(25, false);
                    break;
                case 204 :
                    startMove(26, false);
            }
            // Invulnerability ends after its duration, making the hero hittable again and stopping
            // the blink.
            if ((invulnerable)
                && ((System.currentTimeMillis() - invulnerableStart) > invulnerableDuration)) {
                invulnerable = false;
                alive = true;
                anim.blinking = false;
            }
        } else {
            // Enemy finishing step: on death, update() removes the enemy, then mode 1 reports the
            // pan as done.
            if (pending && anim.renderer.loopCount > 0) {
                switch (state) {
                    case 3 :
                    case 6 :
                        state = 1;
                        pending = false;
                        break;
                    case 7 :
                        update();
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                        break;
                    case 5 :
                        setVelocity(0, 0);
                        if (hp == 0) {
                            state = 7;
                        } else {
                            state = 6;
                        }
                        pending = false;
                        break;
                    case 4 :
                        setVelocity(0, 0);
                        state = 6;
                        pending = false;
                        break;
                    case 1 :
                        state = 1;
                        pending = false;
                        break;
                    case 13 :
                        if (0L != 0L) {
                            data.skills[skillIndex].ready = false;
                            data.skills[skillIndex].readyAt = System
                                .currentTimeMillis();
                        }
                        setVelocity(0, 0);
                        state = 1;
                        pending = false;
                        break;
                    case 201 :
                        state = 1;
                        pending = false;
                        if (mode == 1) {
                            canvas.panDone = true;
                        }
                }
            }
            switch (state) {
                // Only idle and walking enemies run the AI, so an enemy never chooses a new action
                // mid-hit or mid-skill.
                case 1 :
                    alive = true;
                    setFrame(0, false);
                    setVelocity(0, 0);
                    tickCooldown(elapsed);
                    break;
                case 2 :
                    // The walk velocity was already set by moveToward or moveVertical.
                    startMove(1, true);
                    tickCooldown(elapsed);
                    break;
                case 3 :
                    if (!pending) {
                        startMove(2, true);
                        attack();
                    }
                    break;
                case 4 :
                    if (!pending) {
                        startMove(3, true);
                        attack();
                    }
                    break;
                case 5 :
                    if (!pending) {
                        startMove(4, false);
                        attack();
                        int moveX = 0;
                        int moveY = 0;
                        if (facing == 1) {
                            moveX = -speedX;
                        } else if (facing == 2) {
                            moveX = speedX;
                        }
                        if (knockbackMode == 3) {
                            moveY = speedY;
                        } else if (knockbackMode == 4) {
                            moveY = -speedY;
                        } else if (knockbackMode == 1) {
                            moveY = slowSpeed;
                        } else if (knockbackMode == 2) {
                            moveY = -slowSpeed;
                        }
                        setVelocity(moveX, moveY);
                    }
                    break;
                case 6 :
                    startMove(5, false);
                    break;
                case 7 :
                    startMove(6, false);
                    break;
                case 8 :
                    if (!pending) {
                        startMove(1, false);
                        switch (dirX) {
                            case 1 :
                                setVelocityX(walkSpeedX);
                                break;
                            case 2 :
                                setVelocityX(-walkSpeedX);
                                break;
                        }
                        switch (dirY) {
                            case 3 :
                                setVelocityY(walkSpeedY);
                                break;
                            case 4 :
                                setVelocityY(-walkSpeedY);
                                break;
                        }
                        lastMoveTime = System
                            .currentTimeMillis();
                    } else {
                        if ((System.currentTimeMillis()
                            - lastMoveTime) > moveTimeout) {
                            if ((fixedX == previousFixedX)
                                && (fixedY == previousFixedY)) {
                                stand();
                                return;
                            }
                            lastMoveTime = System
                                .currentTimeMillis();
                        }
                        switch (dirX) {
                            case 1 :
                                if (screenX > moveTargetX) {
                                    setVelocityX(0);
                                }
                                break;
                            case 2 :
                                if (screenX < moveTargetX) {
                                    setVelocityX(0);
                                }
                                break;
                        }
                        switch (dirY) {
                            case 3 :
                                if (screenY > moveTargetY) {
                                    setVelocityY(0);
                                }
                                break;
                            case 4 :
                                if (screenY < moveTargetY) {
                                    setVelocityY(0);
                                }
                                break;
                        }
                        if ((getSpeedX() == 0)
                            && (getSpeedY() == 0)) {
                            stand();
                        }
                    }
                    break;
                case 13 :
                    if (!pending) {
                        // A skill starts its own frame, and a positive dash value pushes the enemy
                        // forward along its facing.
                        startMove(
                            data.skills[skillIndex].frame,
                            true);
                        int moveX = data.skills[skillIndex].dash;
                        if (moveX > 0) {
                            if (facing == 1)
                                setVelocity(moveX, 0);
                            else if (facing == 2)
                                setVelocity(
                                    -moveX, 0);
                        }
                        isSpecial = false;
                        switch (data.skills[skillIndex].id) {
                            case 6853 :
                            case 8653 :
                            case 8663 :
                            case 8853 :
                            case 9861 :
                                isSpecial = true;
                        }
                    } else if (anim.hitFrame) {
                        anim.hitFrame = false;
                        anim.renderer.hitEvent = false;
                        // A special skill lands on any hero that is not invulnerable and has alive
                        // set, without a hitbox test.
                        if (isSpecial) {
                            if (!scene.hero.invulnerable
                                && scene.hero.alive) {
                                if (scene.hero.screenX > screenX) {
                                    scene.hero.newFacing = 2;
                                } else if (scene.hero.screenX < screenX) {
                                    scene.hero.newFacing = 1;
                                }
                                scene.hero.facing = scene.hero.newFacing;
                                // Hit strength 1 escalates a hero already in state 4 to knockback
                                // 5, otherwise it gives state 3; strength 2 gives 4 and strength 3
                                // gives 5.
                                if (anim.hitStrength == 1) {
                                    if (scene.hero.state == 4) {
                                        scene.hero.state = 5;
                                    } else {
                                        scene.hero.state = 3;
                                    }
                                } else if (anim.hitStrength == 2) {
                                    scene.hero.state = 4;
                                } else if (anim.hitStrength == 3) {
                                    scene.hero.state = 5;
                                }
                                scene.hero.pending = false;
                                scene.hero
                                    .setVelocity(0, 0);
                                int knockbackMode = 0;
                                // Knockback follows the hero's offset from this enemy: more than 5
                                // px above gives 2, 2 to 5 px above gives 4, and the mirror cases
                                // below give 1 and 3. A hero 8 px above is pushed upward at
                                // slowSpeed.
                                if (scene.hero.screenY < (screenY - 5)) {
                                    knockbackMode = 2;
                                } else if (scene.hero.screenY < (screenY - 1)) {
                                    knockbackMode = 4;
                                } else if (scene.hero.screenY > (screenY + 5)) {
                                    knockbackMode = 1;
                                } else if (scene.hero.screenY > (screenY + 1)) {
                                    knockbackMode = 3;
                                }
                                scene.hero.knockbackMode = knockbackMode;
                                scene.hero.target = this;
                            }
                        } else {
                            int attackReach = this.attackReach;
                            if (((data.skills[skillIndex].id == 2822)
                                || (data.skills[skillIndex].id == 5822) || (data.skills[skillIndex].id == 7622))) {
                                attackReach = 100;
                            }
                            // The hero must lie strictly inside the vertical band; with reach 15
                            // and this enemy at y 100, that is y 86 to 114.
                            if (!((scene.hero.screenY <= (screenY
                                - attackReach)) || (scene.hero.screenY >= (screenY
                                + attackReach)))
                                && !scene.hero.invulnerable
                                && scene.hero.alive) {
                                // Each rectangle of the current frame, offset by this enemy's
                                // position, is tested against the hero. Every overlapping
                                // rectangle applies the same hit again, with no early exit.
                                for (int j = 0; j < anim.renderer
                                    .rectCount(); j++) {
                                    int[] frameRect = anim.renderer
                                        .rect(j);
                                    if (scene.hero
                                        .intersectsHitArea(screenX
                                            + frameRect[0],
                                            screenY
                                                + frameRect[1],
                                            frameRect[2],
                                            frameRect[3])) {
                                        if (scene.hero.screenX > screenX) {
                                            scene.hero.newFacing = 2;
                                        } else if (scene.hero.screenX < screenX) {
                                            scene.hero.newFacing = 1;
                                        }
                                        scene.hero.facing = scene.hero.newFacing;
                                        if (anim.hitStrength == 1) {
                                            if (scene.hero.state == 4) {
                                                scene.hero.state = 5;
                                            } else {
                                                scene.hero.state = 3;
                                            }
                                        } else if (anim.hitStrength == 2) {
                                            scene.hero.state = 4;
                                        } else if (anim.hitStrength == 3) {
                                            scene.hero.state = 5;
                                        }
                                        scene.hero.pending = false;
                                        scene.hero
                                            .setVelocity(0, 0);
                                        int knockbackMode = 0;
                                        // Here the knockback split is only up, down or none, at a
                                        // 3 px offset.
                                        if (scene.hero.screenY < (screenY - 3)) {
                                            knockbackMode = 4;
                                        } else if (scene.hero.screenY > (screenY + 3)) {
                                            knockbackMode = 3;
                                        }
                                        scene.hero.knockbackMode = knockbackMode;
                                        scene.hero.target = this;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 201 :
                    startMove(lastFrame, false);
                    break;
                case 202 :
                    startMove(11, false);
            }
            // Cooldown: a used skill becomes ready again as soon as the clock passes its readyAt.
            for (int i = 0; i < data.skills.length; i++) {
                if (data.skills[i].ready) continue;
                if (System.currentTimeMillis()
                    - data.skills[i].readyAt > 0L) {
                    data.skills[i].ready = true;
                }
            }
        }
        if (anim != null) {
            // Shake and flash are reset every tick the animation flags screen effects, so they
            // last only while the current frame asks for them; directions 1 to 8 select the axis
            // and sign of the offset.
            if (anim.screenEffects) {
                scene.shakeX = 0;
                scene.shakeY = 0;
                scene.flashOn = false;
                if (anim.shaking) {
                    switch (anim.shakeDirection) {
                        case 1 :
                            scene.shakeY = -anim.shakeAmount;
                            break;
                        case 2 :
                            scene.shakeY = anim.shakeAmount;
                            break;
                        case 3 :
                            scene.shakeX = -anim.shakeAmount;
                            break;
                        case 4 :
                            scene.shakeX = anim.shakeAmount;
                            break;
                        case 5 :
                            scene.shakeX = -anim.shakeAmount;
                            scene.shakeY = -anim.shakeAmount;
                            break;
                        case 6 :
                            scene.shakeX = anim.shakeAmount;
                            scene.shakeY = -anim.shakeAmount;
                            break;
                        case 7 :
                            scene.shakeX = -anim.shakeAmount;
                            scene.shakeY = anim.shakeAmount;
                            break;
                        case 8 :
                            scene.shakeX = anim.shakeAmount;
                            scene.shakeY = anim.shakeAmount;
                    }
                }
                if (anim.flashing) {
                    scene.flashOn = true;
                    switch (anim.flashColor) {
                        case 11 :
                            scene.flashColor = 12255232;
                            break;
                        case 12 :
                            scene.flashColor = 16777215;
                    }
                }
                // Flags the scene so the shake or flash reaches the screen.
                scene.dirty = true;
            }
            // A one-shot event: both flags are cleared, and slow motion runs for the frame's
            // seconds times 1000 ms at a divisor of 3.
            if (anim.slowMotionFrame) {
                anim.slowMotionFrame = false;
                anim.renderer.slowMotionEvent = false;
                canvas.slowMotion = true;
                canvas.slowMotionStart = System.currentTimeMillis();
                canvas.slowMotionDuration = anim.slowMotionSeconds * 1000;
                canvas.slowDivisor = 3;
                if (anim.slowMotionMode == 1) {
                    // Mode 1 slows the hero too; for example, a base speed of 9 becomes 3.
                    scene.hero.walkSpeedX = scene.heroSpeedX / canvas.slowDivisor;
                    scene.hero.walkSpeedY = scene.heroSpeedY / canvas.slowDivisor;
                    scene.hero.speedX = scene.baseFrameDelay / canvas.slowDivisor;
                    scene.hero.speedY = scene.baseMoveDelay / canvas.slowDivisor;
                    scene.hero.slowSpeed = scene.baseActionDelay / canvas.slowDivisor;
                    scene.hero.anim.renderer.speedDivisor = canvas.slowDivisor;
                    canvas.heroUnslowed = false;
                } else {
                    canvas.heroUnslowed = true;
                }
                Node node = scene.enemies.getFirst();
                while (node != null) {
                    Player troop = (Player) node;
                    // Every enemy not on a scripted walk gets the first-tier walk speeds divided
                    // by the divisor, whatever its own tier.
                    if (troop.state != 8) {
                        troop.walkSpeedX = scene.firstTypeSpeedX / canvas.slowDivisor;
                        troop.walkSpeedY = scene.enemySpeedY / canvas.slowDivisor;
                        troop.speedX = scene.baseFrameDelay / canvas.slowDivisor;
                        troop.speedY = scene.baseMoveDelay / canvas.slowDivisor;
                        troop.slowSpeed = scene.baseActionDelay / canvas.slowDivisor;
                        troop.anim.renderer.speedDivisor = canvas.slowDivisor;
                    }
                    node = node.getPrevious();
                }
            }
        }
        // The hit, aura and shield overlays play once and reset when they loop, while the buff
        // overlay keeps looping as long as showEffect is true.
        if (showHit) {
            hitAnim.update();
            if (hitAnim.renderer.loopCount > 0) {
                hitAnim.reset();
                showHit = false;
            }
        }
        if (showAura) {
            auraAnim.update();
            if (auraAnim.renderer.loopCount > 0) {
                auraAnim.reset();
                showAura = false;
            }
        }
        if (showShield) {
            shieldAnim.update();
            if (shieldAnim.renderer.loopCount > 0) {
                shieldAnim.reset();
                showShield = false;
            }
        }
        if (showEffect) {
            effectAnim.update();
        }
    }

    // Called when the death animation ends: revive the hero, end the game, or remove the enemy
    public final void update() {
        if (isHero()) {
            // Deactivates the hero before choosing how to continue.
            deactivate();
            // With endFlag set, or with counts[1] above 3, the hero revives at once with full hp
            // and mp, blinking and invulnerable for 5 seconds. alive stays false until that period
            // ends.
            if (canvas.endFlag) {
                canvas.endFlag = false;
                scene.hero.hp = scene.hero.data.hitPoints;
                scene.hero.mp = scene.hero.data.maxMp;
                scene.hero.state = 1;
                scene.hero.visible = true;
                scene.hero.alive = false;
                scene.hero.anim.blinking = true;
                scene.hero.invulnerable = true;
                scene.hero.invulnerableStart = System.currentTimeMillis();
                scene.hero.invulnerableDuration = 5000;
            } else {
                if (canvas.counts[1] > 3) {
                    scene.hero.hp = scene.hero.data.hitPoints;
                    scene.hero.mp = scene.hero.data.maxMp;
                    scene.hero.state = 1;
                    scene.hero.visible = true;
                    scene.hero.alive = false;
                    scene.hero.anim.blinking = true;
                    scene.hero.invulnerable = true;
                    scene.hero.invulnerableStart = System.currentTimeMillis();
                    scene.hero.invulnerableDuration = 5000;
                } else {
                    // Otherwise play pauses and the revive offer screen opens.
                    canvas.pauseGame();
                    canvas.selectScreen(GameCanvas.SCREEN_REVIVE_OFFER, 0);
                }
            }
            // Music is stopped only when sound is on and the MIDI player is running.
            if (canvas.sound == 1) {
                if (canvas.music.midiPlayer.getState() == javax.microedition.media.Player.STARTED) {
                    canvas.music.stop();
                }
            }
        } else {
            // A dead enemy is removed from the scene.
            scene.remove(this);
        }
    }

    // Drop what a stage teardown releases, so the next setup rebuilds it
    public final void release() {
        // Clearing data makes the next hero setup reload its template from the scene.
        data = null;
    }

    // Draw the sprite and its active overlays
    public final void paint(Graphics g, int cameraX, int cameraY) {
        // Draw order sets stacking: underlay, sprite, hit flash, aura, shield, then buff, each
        // shifted by the camera and the shared shake offset.
        if (started) {
            startAnim.draw(
                g,
                (screenX - cameraX)
                    + scene.shakeX,
                (screenY - cameraY)
                    + scene.shakeY);
        }
        anim.draw(
            g,
            (screenX - cameraX)
                + scene.shakeX,
            (screenY - cameraY)
                + scene.shakeY);
        if (showHit) {
            hitAnim.draw(
                g,
                (screenX - cameraX)
                    + scene.shakeX,
                (screenY - cameraY)
                    + scene.shakeY);
        }
        if (showAura) {
            auraAnim.draw(
                g,
                (screenX - cameraX)
                    + scene.shakeX,
                (screenY - cameraY)
                    + scene.shakeY);
        }
        if (showShield) {
            shieldAnim.draw(
                g,
                (screenX - cameraX)
                    + scene.shakeX,
                (screenY - cameraY)
                    + scene.shakeY);
        }
        if (showEffect) {
            effectAnim.draw(
                g,
                (screenX - cameraX)
                    + scene.shakeX,
                (screenY - cameraY)
                    + scene.shakeY);
        }
    }
    
     /**
      * Frames 0 to 2 (idle, walk and first hit) get per-level variants: at level 2, frame 1
      * becomes 15. The third setFrame argument is true for the hero facing 1 and for enemies
      * facing 2. lastFrame keeps the shifted index, which is 7 or more, so replaying it is not
      * shifted again.
      */
     private void setFrame(int frameIndex, boolean squashStretch) {
        if ((level > 0) && (frameIndex < 3)) {
            frameIndex += (level * 7);
        }
        if (isHero()) {
            if (facing == 1) {
                anim.setFrame(frameIndex, squashStretch, true);
            } else if (facing == 2) {
                anim.setFrame(frameIndex, squashStretch,
                    false);
            }
        } else {
            if (facing == 1) {
                anim.setFrame(frameIndex, squashStretch,
                    false);
            } else if (facing == 2) {
                anim.setFrame(frameIndex, squashStretch, true);
            }
        }
        lastFrame = frameIndex;
    }
   
    // Enemy AI, run once every thinkDelay ms: pick a move or a skill against the hero
    private void tickCooldown(long elapsed) {
        // With thinkDelay 500 and 200 ms ticks, the timer goes 200, 400, 600; the next call acts
        // and leaves 100. The elapsed time of the acting call is not added.
        if (thinkTimer < thinkDelay) {
            thinkTimer += elapsed;
            return;
        }
        thinkTimer -= thinkDelay;
        // The AI pauses outside normal play and while any tutorial, alert or notice is shown.
        if (canvas.playContext != GameCanvas.MODE_GAME) {
            return;
        }
        if (canvas.tutorialOffered || canvas.alertShown
            || canvas.noticeVisible || canvas.menuNoticeVisible)
            return;
        if (unit.state == 3) return;
        if (data.skills == null) return;
        // The enemy turns to face the hero at every decision, before choosing an action.
        int tx = scene.hero.screenX;
        int ty = scene.hero.screenY;
        if (screenX > tx)
            newFacing = 2;
        else
            newFacing = 1;
        facing = newFacing;
        // While its group is still idle and returning is on, an enemy inside its zone wanders
        // around the zone centre; one outside walks back toward it.
        if ((unit.state == 0) && scene.returnToZone) {
            if (Font.rectContainsRect(
                screenX - halfWidth,
                screenY - halfHeight, halfWidth << 1,
                halfHeight, unit.zone.x,
                unit.zone.y, unit.zone.width,
                unit.zone.height)) {
                chooseSideAction(unit.zone.x
                    + (unit.zone.width / 2), unit.zone.y
                    + (unit.zone.height / 2), 10, 10, 10, 10);
            } else {
                chooseChaseAction(unit.zone.x
                    + (unit.zone.width / 2), unit.zone.y
                    + (unit.zone.height / 2), 40, 40);
            }
        } else if (unit.state == 2) {
            // idx counts the leading skills whose range reaches the hero, stopping at the first
            // that does not, with maxRange as a final bound. With ranges 120 and 60 and maxRange
            // 200: distance 150 gives 0 (chase), 90 gives 1 (skill 0), and 50 gives 3, past every
            // entry (side action).
            int dist = Math.abs(screenX - tx);
            int count = data.skills.length;
            int[] thresholds = new int[count + 1];
            int[] chances = new int[count + 1];
            for (int i = 0; i < count; i++) {
                thresholds[i] = data.skills[i].range;
                chances[i] = data.skills[i].chance;
            }
            thresholds[count] = scene.maxRange;
            chances[count] = 0;
            int idx = 0;
            while (idx < count + 1) {
                if (dist > thresholds[idx]) break;
                idx++;
            }
            if (idx == 0) {
                chooseChaseAction(tx, ty, 40,
                    40);
            } else if (idx < count + 1) {
                int chance = chances[idx - 1];
                int skill = idx - 1;
                int roll = Font.randomInt(1, 100);
                // On the hero's row: use the skill or step toward the hero; off the row: line up first
                if (screenY >= ty - 12 && screenY <= ty + 12) {
                    if (roll < chance) {
                        if (scene.hero.state != 6 && scene.hero.state != 7
                            && (state == 1 || state == 2)
                            && data.skills[skill].ready) {
                            skillIndex = skill;
                            state = 13;
                            pending = false;
                            setVelocity(0, 0);
                        }
                    } else {
                        if (roll > chance + 20) {
                            state = 1;
                            return;
                        }
                        moveToward(screenX, tx, true);
                    }
                } else if (roll < 40) {
                    // Off the row, rolls 1 to 39 line up vertically, 40 to 59 close in
                    // horizontally, and the rest idle.
                    moveVertical(screenY, ty, true);
                } else if (roll < 60) {
                    moveToward(screenX, tx, true);
                } else {
                    state = 1;
                }
            } else {
                chooseSideAction(tx, ty, 10, 40,
                    10, 20);
            }
        }
    }
    
    /**
     * Rolls split into bands: under 10 walks toward the target, under side + 10 walks away, then
     * 10 more walk vertically toward it, then side2 more walk vertically away, and the rest idle.
     * With side 40 and side2 20: 1-9, 10-49, 50-59, 60-79, 80-100. Facing is set to the walking
     * direction.
     */
    private void chooseSideAction(int targetX, int targetY, int xRange, int side, int xRange2, int side2) {
        int roll = Font.randomInt(1, 100);
        if (roll < 10) {
            moveToward(screenX, targetX, true);
            if (screenX > targetX)
                this.newFacing = 2;
            else
                this.newFacing = 1;
            facing = newFacing;
            return;
        } else if (roll < (side + 10)) {
            moveToward(screenX, targetX, false);
            if (screenX > targetX)
                this.newFacing = 1;
            else
                this.newFacing = 2;
            facing = newFacing;
            return;
        } else if (roll < (side + 10 + 10)) {
            moveVertical(screenY, targetY, true);
            return;
        } else if (roll < (side + 10 + 10 + side2)) {
            moveVertical(screenY, targetY, false);
            return;
        }
        state = 1;
    }

    /**
     * Fixed bands: rolls 1 to 39 close in horizontally, 40 to 79 vertically, and 80 to 100 idle.
     */
    private void chooseChaseAction(int targetX, int targetY, int toward, int vertical) {
        int roll = Font.randomInt(1, 100);
        if (roll < 40) {
            moveToward(screenX, targetX, true);
            return;
        } else if (roll < 80) {
            moveVertical(screenY, targetY, true);
            return;
        }
        state = 1;
    }

    // Walk horizontally toward (or away from) a target column
    private void moveToward(int from, int to, boolean toward) {
        // A skill in progress is never interrupted; from equal to to counts as moving right.
        // pending is cleared so the walk animation restarts.
        if (state == 13) return;
        int walkSpeedX = 0;
        if (from > to)
            walkSpeedX = -this.walkSpeedX;
        else
            walkSpeedX = this.walkSpeedX;
        if (!toward) walkSpeedX = -walkSpeedX;
        pending = false;
        state = 2;
        setVelocity(walkSpeedX, 0);
    }

    // Walk vertically toward (or away from) a target row
    private void moveVertical(int from, int to, boolean toward) {
        // An actor already on the target row still enters state 2, with zero velocity.
        if (state == 13) return;
        int y = 0;
        if (from > to)
            y = -walkSpeedY;
        else if (from < to)
            y = walkSpeedY;
        if (!toward) y = -y;
        pending = false;
        state = 2;
        setVelocity(0, y);
    }
    
    // Start the current state's animation once
    private void startMove(int i, boolean wait) {
        // The second argument is stored in alive, which enemy skills require before hitting the
        // hero. States started with false, such as knockback, getting up, death and the hero's
        // skills, leave the hero out of reach until a state sets alive back to true.
        if (!pending) {
            pending = true;
            alive = wait;
            setFrame(i, true);
        }
    }

    // Return to the idle state
    private void stand() {
        // pending is left as it is; the idle state needs no start-up.
        state = 1;
        if (mode == 1) {
            canvas.panDone = true;
        }
    }
}
