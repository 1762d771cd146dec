package ranger;

/**
 * The loading thread. Kind 1 loads the game's resources after the sound prompt; kind 2 loads the
 * chosen stage into the world (the difficulty is the canvas's difficulty, which the enemies read)
 * and zeroes the counters the stage's rating adds to. Both raise the canvas's loadTarget to 100
 * when done, which the loading screen takes as the signal to go on.
 */
public final class Menu extends Thread {

    private final int kind;

    public Menu(Ranger host, int kind) {
        this.kind = kind;
    }

    public void run() {
        GameCanvas canvas = GameCanvas.instance;
        if (kind == 1) {
            canvas.loadResources();
            return;
        }
        canvas.loadProgress = canvas.loadTarget;
        canvas.loadTarget = 10;
        canvas.world.load(canvas.stage);
        canvas.loadProgress = canvas.loadTarget;
        canvas.loadTarget = 50;
        canvas.resetKills();
        canvas.areasVisited = 0;
        canvas.enemyTotal = 0;
        canvas.enemiesKilled = 0;
        canvas.burstsUsed = 0;
        canvas.demonCombosUsed = 0;
        canvas.bestCombo = 0;
        canvas.rowGrades = new int[5];
        // The berserk time is saved in seconds; play counts it in milliseconds.
        canvas.berserkLeft = canvas.berserkSeconds * 1000L;
        canvas.berserkTotal = canvas.berserkTotalSeconds * 1000L;
        canvas.player.showEffect = canvas.berserkLeft > 0;
        canvas.loadProgress = canvas.loadTarget;
        canvas.loadTarget = 100;
    }
}
