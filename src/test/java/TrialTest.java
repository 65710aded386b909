/*
 * Exercises the trial limit on a game that Host starts and restarts in name order. The key-press
 * and start counts carry over across restarts, and each test but the last ends the midlet and
 * waits for its game thread to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: the trial ends after 100 key presses or on the fifth start; the purchase never pays. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static void pressTooManyKeys() throws Exception {
        // 101 presses, one past the limit of 100, must bring the purchase confirmation: screen
        // mode 8 with confirm type 1.
        for (int i = 0; i < 101; i++) {
            Host.game.keyPressed('0');
            Host.game.keyReleased('0');
        }
        Host.waitFor(() -> Host.game.b_screenMode == 8 && Host.game.b_confirmType == 1);
        assertEquals("Покупка игры", Host.game.s_titleText);
    }

    @Test
    public void a_yesSendsThroughTheStandInAndTheTrialStays() throws Exception {
        pressTooManyKeys();
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitFor(() -> !Host.game.b_runGameThread);
        assertTrue(Host.game.b_trialVersion);
        // Both b_trialVersion and the first boolean in record store jmap0 are still true after the
        // attempt.
        assertTrue(Host.record("jmap0").readBoolean());
    }

    @Test
    public void b_noEndsTheMidlet() throws Exception {
        Host.restart();
        pressTooManyKeys();
        Host.press(Host.FIRE);
        Host.waitFor(() -> !Host.game.b_runGameThread);
    }

    @Test
    public void c_theFifthStartBringsTheDialog() throws Exception {
        // Starts three and four happen here, each ending by menu entry 5 with RIGHT then FIRE;
        // start one came from BeforeClass and start two from test b.
        for (int start = 3; start <= 4; start++) {
            Host.restart();
            assertEquals(0, Host.game.b_screenMode);
            Host.menu(5);
            Host.press(Host.RIGHT, Host.FIRE);
            Host.waitFor(() -> !Host.game.b_runGameThread);
        }
        Host.restart();
        Host.waitFor(() -> Host.game.b_screenMode == 8 && Host.game.b_confirmType == 1);
        // On the fifth start the dialog opens with the key-press count still at 0.
        assertEquals(0, Host.game.i_keyPressTimes);
    }
}
