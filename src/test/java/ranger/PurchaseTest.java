package ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        Connection.working = false;
        Connection.sent = 0;
        emu.stop();
    }

    /** Sound on, new game, skip the intro, unlock stage two and select it on the stage select. */
    private GameCanvas toStageTwoSelected() throws Exception {
        GameCanvas c = emu.toMainMenu(true);
        press(-6, () -> c.screen == 8);
        press(-7, () -> c.screen == 10);
        ((int[][][]) Emulator.get(c, "stageRecords"))[1][0][0] = 0;
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("lastClearedStage");
        f.setAccessible(true);
        f.setInt(c, 0);
        press(-4, () -> Emulator.getInt(c, "stage") == 1);
        return c;
    }

    /** From the stage select: OK, OK (difficulty), stage menu entry 2, OK. */
    private void startSelectedStage(GameCanvas c) {
        emu.pressUntil(-6, () -> Emulator.get(c, "levelListOpen").equals(true));
        emu.pressUntil(-6, () -> c.screen == 11);
        while (Emulator.getInt(c, "stageMenuIndex") != 2) {
            int before = Emulator.getInt(c, "stageMenuIndex");
            press(-2, () -> Emulator.getInt(c, "stageMenuIndex") != before);
        }
        emu.press(-6);
    }

    /** Holds the key until the game has acted on it. */
    private void press(int key, BooleanSupplier done) {
        emu.hold(key);
        Emulator.waitUntil(done, 5000);
        emu.release(key);
    }

    private static String progress(GameCanvas c, int sent, int left) {
        return "" + Emulator.get(c, "popupPrefixA") + sent + Emulator.get(c, "moneyPrefix") + left
                + Emulator.get(c, "moneySuffix");
    }

    /** J20/J21 as a player sees it here: no message service, nothing is counted, stage two stays shut. */
    @Test
    public void activationOfferSendsNothingWithoutAMessageService() throws Exception {
        GameCanvas c = toStageTwoSelected();
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 22, 10000);
        assertTrue(((String) Emulator.get(c, "emptyText")).endsWith(progress(c, 0, 4)));
        press(-6, () -> c.screen == 27);
        Emulator.waitUntil(() -> Emulator.getInt(c, "dialogPhase") == 2, 5000);
        assertEquals(0, c.counts[0]);
        press(-7, () -> c.screen == 10);
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 22, 10000);
    }

    /** Only a sent message counts; it is saved at once and the offer shows what is left. */
    @Test
    public void onlySentMessagesCountAndAreSavedAtOnce() throws Exception {
        GameCanvas c = toStageTwoSelected();
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 22, 10000);
        Connection.working = true;
        press(-6, () -> c.screen == 27);
        Emulator.waitUntil(() -> c.counts[0] == 1, 5000);
        Connection.working = false;
        press(-6, () -> Emulator.getInt(c, "dialogPhase") == 0);
        Emulator.waitUntil(() -> Emulator.getInt(c, "dialogPhase") == 2, 5000);
        assertEquals(1, c.counts[0]);
        assertEquals(1, Connection.sent);
        press(-7, () -> c.screen == 10);
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 22, 10000);
        assertTrue(((String) Emulator.get(c, "emptyText")).endsWith(progress(c, 1, 3)));
        assertEquals(1, emu.start().counts[0]);
    }

    /**
     * Four sent messages (J20 paid): the grant, the count kept for good, and stage two starts; RSK
     * held while it loads opens the upgrade menu as play begins, and RSK returns to play with music.
     */
    @Test
    public void fourSentMessagesOpenTheLaterStages() throws Exception {
        GameCanvas c = toStageTwoSelected();
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 22, 10000);
        Connection.working = true;
        press(-6, () -> c.screen == 27);
        for (int i = 1; i < 4; i++) {
            int sent = i;
            Emulator.waitUntil(() -> Emulator.getInt(c, "dialogPhase") == 1 && c.counts[0] == sent, 5000);
            press(-6, () -> Emulator.getInt(c, "dialogPhase") != 1);
        }
        Emulator.waitUntil(() -> Emulator.getInt(c, "breadCount") == 20, 5000);
        assertEquals(4, c.counts[0]);
        assertEquals(20, Emulator.getInt(c, "potionCount"));
        assertEquals(300000L, Emulator.get(c, "berserkLeft"));
        emu.press(-7);
        assertEquals(27, c.screen);
        press(-6, () -> c.screen == 10);
        startSelectedStage(c);
        Emulator.waitUntil(() -> c.screen == 4, 10000);
        emu.hold(-7);
        Emulator.waitUntil(() -> c.screen == 18, 15000);
        emu.release(-7);
        press(-7, () -> Emulator.getInt(c, "runState") == 1);
        assertEquals(400, c.music.midiPlayer.getState());
        assertEquals(4, emu.start().counts[0]);
    }

    /** Sound on, new game, first stage with the tutorial declined; then the hero falls to 0 HP. */
    private GameCanvas dieInFirstStage() {
        GameCanvas c = emu.toMainMenu(true);
        press(-6, () -> c.screen == 8);
        press(-7, () -> c.screen == 10);
        startSelectedStage(c);
        Emulator.waitUntil(() -> Emulator.getInt(c, "playContext") == 31 && c.music != null, 15000);
        press(-7, () -> Emulator.get(c, "tutorialOffered").equals(false));
        // hit down to 0 HP: the hurt animation, then the death animation, then Player.update()
        c.player.hp = 0;
        c.player.pending = false;
        c.player.state = 5;
        Emulator.waitUntil(() -> c.screen == 25, 10000);
        assertEquals(300, c.music.midiPlayer.getState());
        assertTrue(((String) Emulator.get(c, "emptyText")).endsWith(progress(c, 0, 2)));
        return c;
    }

    /** J32 here: the revive offer, an unsent message, and Back gives the stage up. */
    @Test
    public void reviveOfferBackGivesTheStageUp() {
        GameCanvas c = dieInFirstStage();
        press(-6, () -> c.screen == 27);
        Emulator.waitUntil(() -> Emulator.getInt(c, "dialogPhase") == 2, 5000);
        press(-7, () -> c.screen == 10);
        assertEquals(0, c.counts[1]);
        assertEquals(Emulator.getInt(c, "CONTEXT_MENU"), Emulator.getInt(c, "playContext"));
        assertEquals(null, c.player.anim);
    }

    /** J32 paid: two sent messages revive the hero with an extra life, which the next death uses. */
    @Test
    public void twoSentMessagesReviveTheHero() {
        GameCanvas c = dieInFirstStage();
        Connection.working = true;
        press(-6, () -> c.screen == 27);
        Emulator.waitUntil(() -> c.counts[1] == 1, 5000);
        press(-6, () -> Emulator.getInt(c, "dialogPhase") != 1);
        Emulator.waitUntil(() -> c.endFlag && c.counts[1] == 0, 5000);
        assertEquals(1000, c.gold);
        assertEquals(c.player.data.hitPoints, c.player.hp);
        assertEquals(1, Emulator.getInt(c, "runState"));
        assertEquals(400, c.music.midiPlayer.getState());
        c.player.hp = 0;
        c.player.pending = false;
        c.player.state = 5;
        Emulator.waitUntil(() -> !c.endFlag && c.player.hp == c.player.data.hitPoints, 10000);
        assertEquals(1, Emulator.getInt(c, "runState"));
        assertEquals(2, Connection.sent);
    }
}
