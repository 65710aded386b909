/*
 * Unticks the street layer and checks that the tick is stored, that street grey vanishes from the
 * map and that fire near a hidden street picks nothing, since nearestItem skips hidden layers. The
 * second test opens the buildings list and shows one building on the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: the layer list, its ticks kept in settings, and a layer's items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LayersTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_anUntickedLayerIsStoredAndNeitherDrawnNorIdentified() throws Exception {
        Host.menu(2);
        assertEquals(5, Host.game.b_screenMode);
        assertEquals(5, Host.game.s_listCount);
        Host.press(Host.LEFT_SOFT);
        assertFalse(Host.game.g_mainMap.isTypeSelected(0));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, Host.game.b_screenMode);
        DataInputStream settings = Host.record("jmap1");
        // Skips the int and three booleans that precede the five layer bytes.
        settings.skipBytes(7);
        byte[] layers = new byte[5];
        settings.readFully(layers);
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1}, layers);
        // 0x808080 is the street colour in CityMap's TYPE_COLORS.
        assertFalse(Host.mapColours().contains(0x808080));
        // the street 4 px from the cursor is hidden, so nothing is picked
        Host.press(Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.FIRE);
        assertFalse(Host.game.showtopbar);
    }

    @Test
    public void b_aLayersListShowsItsItemsAndOneIsShownOnTheMap() throws Exception {
        Host.menu(2);
        // DOWN picks the second row, type 1, buildings, giving a list of four.
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(4, Host.game.b_screenMode);
        assertEquals("Здания", Host.game.s_titleText);
        assertEquals(4, Host.game.s_listCount);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(0, Host.game.b_screenMode);
        assertEquals("Центральный телеграф", Host.game.s_titleText);
    }
}
