package ranger;

import engine.anim.data.Button;

/**
 * Runs one line of a story script. A line of 0 or more shows world.dialogs[line] in the dialog
 * box, -1 pans the camera to the hero, -2 raises the story choice prompt, and a lower value waits
 * that many milliseconds. Each command but the prompt clears the canvas flag that the script loop
 * waits on until the command ends.
 */
public final class Dialog {

    private final GameCanvas canvas;
    private final World world;

    public Dialog(GameCanvas canvas, World world) {
        this.canvas = canvas;
        this.world = world;
    }

    public void show(int line) {
        if (line >= 0) {
            canvas.dialogIndex = line;
            int portrait = world.dialogs[line].portrait;
            if (portrait > 0) {
                try {
                    canvas.portraitFile = Button.load(canvas.resourcePath + "half-"
                            + (portrait < 10 ? "0" : "") + portrait + ".anu", false, ResourceLoader.get());
                    canvas.dialogPortrait = new Panel(canvas.portraitFile, 0, 0);
                } catch (Exception e) {
                    canvas.dialogPortrait = null;
                }
            }
            canvas.dialogScroll = 0;
            canvas.dialogVisibleChars = 0;
            canvas.dialogComplete = false;
            canvas.dialogCharTime = System.currentTimeMillis();
            canvas.dialogDone = false;
            canvas.dialogStep = 2;
        } else if (line == -1) {
            canvas.panTargetX = world.hero.screenX - GameCanvas.centerX;
            canvas.panTargetY = world.hero.screenY - GameCanvas.centerY;
            canvas.panDone = false;
            canvas.dialogStep = 1;
        } else if (line == -2) {
            canvas.alertShown = true;
        } else {
            canvas.waitMillis = -line;
            canvas.waitStart = System.currentTimeMillis();
            canvas.waitDone = false;
        }
    }
}
