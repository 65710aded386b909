/*
 * Tests in name order on one emulator run: scrolling and selecting on the scheme, showing the
 * chosen station on the map, the stations-only search, listing a line's stations, and menu entry 1
 * leading back to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 to 15: the metro scheme, the station search, the lines and the way back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetroTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_theSchemeScrollsSelectsAStationAndShowsItOnTheMap() throws Exception {
        Host.menu(1);
        assertEquals(6, Host.game.b_screenMode);
        Host.press(Host.FIRE);
        // FIRE before any station is selected leaves the scheme open.
        assertEquals(6, Host.game.b_screenMode);
        Host.press(Host.RIGHT, Host.DOWN);
        assertEquals(10, Host.mapInt("schemeScrollX"));
        assertEquals(10, Host.mapInt("schemeScrollY"));
        Host.press(Host.LEFT, Host.UP);
        assertEquals(0, Host.mapInt("schemeScrollY"));
        // The left soft key picks the station nearest the area centre, which then blinks.
        Host.press(Host.LEFT_SOFT);
        assertEquals("Тверская", Host.game.s_titleText);
        assertTrue(Host.game.b_blinking);
        Host.press(Host.FIRE);
        assertEquals(0, Host.game.b_screenMode);
        assertEquals("Тверская", Host.game.s_titleText);
        // centreOn puts the station's map point (300,250) at the centre of the 240 by 300 area.
        assertEquals(300 - 120, Host.mapInt("viewX"));
        assertEquals(250 - 150, Host.mapInt("viewY"));
    }

    @Test
    public void b_stationSearchFindsStationsOnly() throws Exception {
        Host.menu(1);
        Host.menu(0);
        assertEquals(2, Host.game.b_screenMode);
        Host.press('5');
        assertEquals("Маяковская", Host.game.s_searchResult);
        // FIRE is pressed only after the multi-tap timer ends, so it does not take part in typing.
        Host.waitFor(() -> Host.game.b_multiTapTimer == 0);
        Host.press(Host.FIRE);
        assertEquals(7, Host.game.b_screenMode);
        assertEquals(1, Host.game.s_listCount);
        Host.press(Host.FIRE);
        assertEquals(6, Host.game.b_screenMode);
        assertEquals("Маяковская", Host.game.s_titleText);
    }

    @Test
    public void c_aLineListsItsStationsAndOneIsSelected() throws Exception {
        Host.menu(2);
        assertEquals(4, Host.game.b_screenMode);
        // menu 2 on the scheme lists the two metro lines; the second holds four stations.
        assertEquals(2, Host.game.s_listCount);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(7, Host.game.b_screenMode);
        assertEquals("Арбатско-Покровская", Host.game.s_titleText);
        assertEquals(4, Host.game.s_listCount);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(6, Host.game.b_screenMode);
        assertEquals("Арбатская", Host.game.s_titleText);
    }

    @Test
    public void d_backToTheCity() throws Exception {
        Host.menu(1);
        assertEquals(0, Host.game.b_screenMode);
    }
}
