package ranger;

/**
 * A unit template: the hero's hit points and mana cap, or an enemy's base hit points, base mana,
 * name and skills. Mid and high tier enemies take a copy, because each skill keeps its own
 * cooldown.
 */
public final class UnitDefinition {

    public int type;
    public int hitPoints;
    public int maxMp;
    public int baseHp;
    public int baseMp;
    public String name;
    public Skill[] skills;

    public UnitDefinition(int type, int hitPoints, int maxMp, int baseHp, int baseMp, String name, Skill[] skills) {
        this.type = type;
        this.hitPoints = hitPoints;
        this.maxMp = maxMp;
        this.baseHp = baseHp;
        this.baseMp = baseMp;
        this.name = name;
        this.skills = skills;
    }

    public UnitDefinition(UnitDefinition def) {
        this(def.type, def.hitPoints, def.maxMp, def.baseHp, def.baseMp, def.name, null);
        if (def.skills != null) {
            skills = new Skill[def.skills.length];
            for (int i = 0; i < skills.length; i++) {
                Skill s = def.skills[i];
                skills[i] = new Skill(s.id, s.damage, s.frame, s.dash, s.range, s.chance);
            }
        }
    }

    /**
     * One enemy attack: its id, damage, animation, dash speed, reach in pixels and chance in
     * percent. ready and readyAt hold its cooldown.
     */
    public static final class Skill {
        public int id;
        public int damage;
        public int frame;
        public int dash;
        public int range;
        public int chance;
        public boolean ready = true;
        public long readyAt;

        public Skill(int id, int damage, int frame, int dash, int range, int chance) {
            this.id = id;
            this.damage = damage;
            this.frame = frame;
            this.dash = dash;
            this.range = range;
            this.chance = chance;
        }
    }
}
