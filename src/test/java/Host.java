/*
 * Runs jmap in MicroEmulator's headless app on a daemon thread, with in-memory record stores and a
 * 240 by 320 device, and waits until a new canvas runs its game loop. press and menu then feed
 * keys straight to that canvas and wait on b_keyPending, so each key lands on a frame before the
 * next one. mapInt reads private CityMap fields by reflection, mapColours samples the canvas
 * buffer, and record reads record 1 of a store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** Runs jmap in MicroEmulator's Headless host inside the test JVM and drives its canvas. */
final class Host {
    /**
     * The negative codes the canvas receives for arrows, fire and the left and right soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static jmap midlet;
    static SubwaySearchCanvas game;
    /**
     * One flag a splash stage, set as each is seen while waiting.
     */
    static boolean[] splashStages = new boolean[3];
    /** When the splash was painted again at stage 2, as a phone does when its screen comes back. */
    static long splashRepaint;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "jmap"}));
        host.setDaemon(true);
        host.start();
        waitForGame();
    }

    /** Starts jmap again in the same host, as the launcher does, with the record stores kept. */
    static void restart() throws Exception {
        Method instance = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.invoke(null)).initMIDlet(true);
        waitForGame();
    }

    private static void waitForGame() throws Exception {
        // The previous canvas is kept so that restart waits for a new one instead of returning on
        // the canvas already running.
        SubwaySearchCanvas old = game;
        SplashCanvas splash = null;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof jmap) {
                midlet = (jmap) current;
                splash = midlet.splash != null ? midlet.splash : splash;
                if (splash != null) {
                    splashStages[splash.stage] = true;
                    // splashRepaint is set only once, so this repaint happens at most once in a
                    // JVM.
                    if (splash.stage == 2 && splashRepaint == 0) {
                        Thread.sleep(500);
                        splash.repaint();
                        splashRepaint = System.currentTimeMillis();
                    }
                }
                game = midlet.game;
                if (game != null && game != old && game.b_runGameThread) {
                    // Waits 300 ms more after the loop starts before returning.
                    Thread.sleep(300);
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("jmap did not reach its game loop");
    }

    /** Presses and releases each key, waiting until the frame has taken it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Waiting before and after keeps presses from overlapping while the frame takes the
            // key.
            waitFor(() -> !game.b_keyPending);
            game.keyPressed(key);
            game.keyReleased(key);
            waitFor(() -> !game.b_keyPending);
            Thread.sleep(200);
        }
    }

    /** Opens the menu of the current screen and chooses entry index. */
    static void menu(int index) throws Exception {
        press(RIGHT_SOFT);
        // Moves to the menu's top first, so index counts from the first entry.
        while (game.i_currentMenuItem + game.i_currentScroll > 0) {
            press(UP);
        }
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static int mapInt(String name) throws Exception {
        Field field = CityMap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(game.g_mainMap);
    }

    /** The colours drawn on the map area of the canvas's buffer. */
    static java.util.Set<Integer> mapColours() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        Image buffer = (Image) field.get(game);
        // 240 by 280 pixels from row 20; alpha is masked off so colours compare with RGB constants
        // such as the street grey.
        int[] rgb = new int[240 * 280];
        buffer.getRGB(rgb, 0, 240, 0, 20, 240, 280);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int pixel : rgb) {
            colours.add(pixel & 0xFFFFFF);
        }
        return colours;
    }

    static DataInputStream record(String store) throws Exception {
        // false requires the store to exist already; record 1 holds the settings.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
