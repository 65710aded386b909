/*
 * Tests in name order on one emulator run, each starting from the view the last one left: arrows
 * and digit keys move the view by 10 px, the left soft key toggles cursor mode and on leaving
 * folds the cursor offset into the view, a held arrow moves the cursor until the edge, and fire
 * names what lies within 8 px.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 3 and 4: moving the map, cursor mode and identifying what lies under the cursor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static void assertView(int x, int y) throws Exception {
        assertEquals(x, Host.mapInt("viewX"));
        assertEquals(y, Host.mapInt("viewY"));
    }

    @Test
    public void a_arrowsAndDiagonalKeysMoveTheMap() throws Exception {
        Host.press(Host.UP);
        assertView(0, -10);
        Host.press(Host.LEFT);
        assertView(-10, -10);
        Host.press(Host.DOWN, Host.RIGHT);
        assertView(0, 0);
        // Digit keys move diagonally: 1 up-left, 9 down-right, 3 up-right, 7 down-left.
        Host.press('1');
        assertView(-10, -10);
        Host.press('9');
        assertView(0, 0);
        Host.press('3');
        assertView(10, -10);
        Host.press('7');
        assertView(0, 0);
    }

    @Test
    public void b_cursorModeMovesTheCursorThenCentresTheMapOnIt() throws Exception {
        Host.press(Host.LEFT_SOFT);
        assertEquals(1, Host.game.g_mainMap.touchMode);
        Host.press(Host.DOWN, Host.RIGHT);
        assertView(0, 0);
        assertEquals(10, Host.mapInt("cursorDX"));
        assertEquals(10, Host.mapInt("cursorDY"));
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, Host.game.g_mainMap.touchMode);
        // Leaving cursor mode moves the view by the offset (10,10) and zeroes the cursor.
        assertView(10, 10);
        assertEquals(0, Host.mapInt("cursorDX"));
        Host.press(Host.UP, Host.LEFT);
        assertView(0, 0);
    }

    @Test
    public void c_heldArrowMovesTheMapOnceTheCursorReachesTheEdge() throws Exception {
        Host.press(Host.LEFT_SOFT);
        Host.game.keyPressed(Host.DOWN);
        Host.waitFor(() -> viewY() > 0);
        Host.game.keyReleased(Host.DOWN);
        Thread.sleep(300);
        // the cursor stopped at the last step inside the 300 px area, 140 px under its centre
        assertEquals(140, Host.mapInt("cursorDY"));
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, Host.mapInt("cursorDY"));
        // back to the start view for the next test
        setView(0, 0);
    }

    private static int viewY() {
        try {
            return Host.mapInt("viewY");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setView(int x, int y) throws Exception {
        // Earlier moves left the view at or below and right of (0,0), so stepping up and left is
        // enough.
        while (Host.mapInt("viewY") > y) {
            Host.press(Host.UP);
        }
        while (Host.mapInt("viewX") > x) {
            Host.press(Host.LEFT);
        }
    }

    @Test
    public void d_fireNamesTheItemUnderTheCursorOrNothing() throws Exception {
        Host.press(Host.FIRE);
        assertFalse(Host.game.showtopbar);
        // Five DOWN presses move the view 50 px down, putting the cursor on a building.
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertTrue(Host.game.showtopbar);
        assertEquals("Большой театр", Host.game.s_titleText);
        // a street 4 px from the cursor is within reach, 12 px is beyond it
        Host.press(Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP);
        // 4 px squared is 16, within REACH's 64; after one more DOWN, 12 px squared is 144, beyond
        // it.
        Host.press(Host.FIRE);
        assertEquals("Тверская улица", Host.game.s_titleText);
        Host.press(Host.DOWN, Host.FIRE);
        assertFalse(Host.game.showtopbar);
    }
}
