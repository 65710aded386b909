/*
 * Two tests ordered by name share one emulator run: declining the exit dialog returns to the map
 * with the loop still running, and confirming stores settings in record store jmap1, which a fresh
 * start reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 16: the exit dialog, and the settings kept from one start to the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_noReturnsToTheMap() throws Exception {
        // Menu entry 5 opens the exit dialog, screen mode 8.
        Host.menu(5);
        assertEquals(8, Host.game.b_screenMode);
        assertEquals("Выход", Host.game.s_titleText);
        Host.press(Host.FIRE);
        assertEquals(0, Host.game.b_screenMode);
        assertTrue(Host.game.b_runGameThread);
    }

    @Test
    public void b_yesStoresTheSettingsWhichTheNextStartReadsBack() throws Exception {
        Host.menu(0);
        Host.press(Host.UP, Host.FIRE, Host.RIGHT_SOFT);
        // The layer list's left soft key unticks streets, the first row.
        Host.menu(2);
        Host.press(Host.LEFT_SOFT, Host.RIGHT_SOFT);
        assertEquals(4, Host.game.i_trialTime);
        Host.menu(5);
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitFor(() -> !Host.game.b_runGameThread);
        DataInputStream settings = Host.record("jmap1");
        // Layout read here: an int, three booleans, five layer bytes.
        assertEquals(4, settings.readInt());
        assertTrue(settings.readBoolean() && settings.readBoolean() && settings.readBoolean());
        byte[] layers = new byte[5];
        settings.readFully(layers);
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1}, layers);

        Host.restart();
        assertTrue(Host.game.b_searchStreets && Host.game.b_searchObjects && Host.game.b_searchSecondary);
        assertArrayEquals(layers, Host.game.g_mainMap.layerVisible);
        // After the restart the counter is one below the stored 4.
        assertEquals(3, Host.game.i_trialTime);
    }
}
