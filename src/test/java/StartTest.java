/*
 * Checks start-up and the main menu's pages, in name order, on one game started by Host. The first
 * test covers splash stages, loaded images and strings, the drawn map and a single game loop.
 * Later tests cover menu scrolling, the wrapped and scrolling help text, the about page and the
 * more-games link. They open entries by index and mostly leave with the right soft key, returning
 * to the map for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 5, 8, 9 and 10: start, the menu, help, about and more games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_startShowsSplashesThenTheCityMap() throws Exception {
        SubwaySearchCanvas game = Host.game;
        // All three splash stages must have been reached, load progress ends at 99, and the map
        // screen, mode 0, is showing.
        assertTrue(Host.splashStages[0] && Host.splashStages[1] && Host.splashStages[2]);
        assertEquals(99, game.i_loadProgress);
        // Seven image slots are checked one by one, so a failure names the index.
        for (int i = 0; i < 7; i++) {
            assertNotNull("image " + i, game.g_Images[i]);
        }
        assertEquals("Поиск", game.strLang[0]);
        assertEquals(0, game.b_screenMode);
        // the map is drawn from the data: background, a building's fill and a street
        assertTrue(Host.mapColours().containsAll(java.util.Arrays.asList(0xF2EFE6, 0xB4A48C, 0x808080)));
        // the splash painted again at stage 2 builds no second game: one game loop runs
        Thread.sleep(Math.max(0, Host.splashRepaint + 4500 - System.currentTimeMillis()));
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("SubwaySearchCanvas") && frame.getMethodName().equals("run")))
                .count());
    }

    @Test
    public void b_menuShowsSevenEntriesInSixRows() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, Host.game.b_screenMode);
        assertEquals(7, Host.game.i_numMenuItems);
        assertEquals(6, Host.game.menuHeight);
        // Seven entries share six visible rows: five DOWNs reach row 5 with no scroll. Two more
        // DOWNs keep the row at 5 and scroll by one, so row 5 plus scroll 1 is entry 6, the last;
        // the extra press changes nothing.
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals(5, Host.game.i_currentMenuItem);
        assertEquals(0, Host.game.i_currentScroll);
        Host.press(Host.DOWN, Host.DOWN);
        assertEquals(5, Host.game.i_currentMenuItem);
        assertEquals(1, Host.game.i_currentScroll);
        // Six UPs return to the first row with no scroll.
        Host.press(Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP);
        assertEquals(0, Host.game.i_currentMenuItem);
        assertEquals(0, Host.game.i_currentScroll);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, Host.game.b_screenMode);
    }

    @Test
    public void c_helpIsPageZeroWrappedAndScrolls() throws Exception {
        Host.menu(3);
        SubwaySearchCanvas game = Host.game;
        assertEquals(9, game.b_screenMode);
        assertEquals("Помощь", game.s_titleText);
        assertEquals(0, game.s_pageIndex);
        // five paragraphs wrap to more lines than the page shows
        assertTrue(game.s_lineCount - 1 > game.b_linesPerPage);
        // getCharWidth is private, so it is reached by reflection to measure each wrapped line.
        java.lang.reflect.Method charWidth = SubwaySearchCanvas.class.getDeclaredMethod("getCharWidth", char.class);
        charWidth.setAccessible(true);
        // lineStarts holds s_lineCount offsets, so consecutive pairs bound s_lineCount - 1 lines.
        // Spaces and newlines are left out of the sum, and each line's width must fit s_pageWidth.
        for (int line = 0; line < game.s_lineCount - 1; line++) {
            int width = 0;
            for (int at = game.lineStarts[line]; at < game.lineStarts[line + 1]; at++) {
                // Each byte is taken unsigned before it becomes a char.
                char ch = (char) (game.textData[at] & 0xff);
                if (ch != ' ' && ch != '\n') {
                    width += (Integer) charWidth.invoke(game, ch);
                }
            }
            assertTrue("line " + line + " is " + width + " px", width <= game.s_pageWidth);
        }
        // Two DOWNs scroll the text by two lines and one UP scrolls it back by one.
        Host.press(Host.DOWN, Host.DOWN);
        assertEquals(2, game.i_textScroll);
        Host.press(Host.UP);
        assertEquals(1, game.i_textScroll);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, game.b_screenMode);
    }

    @Test
    public void d_aboutIsPageOne() throws Exception {
        Host.menu(6);
        assertEquals(9, Host.game.b_screenMode);
        assertEquals("О программе", Host.game.s_titleText);
        assertEquals(1, Host.game.s_pageIndex);
        assertTrue(Host.game.s_lineCount > 1);
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void e_moreGamesHandsTheLinkToThePhone() throws Exception {
        final String[] shown = new String[1];
        // The listener records the text of the emulator's message dialog; that text must end with
        // the website address while the menu and the game thread stay up.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> shown[0] = text);
        Host.menu(4);
        assertTrue(shown[0], shown[0].endsWith(Host.game.websiteAddress));
        assertEquals(1, Host.game.b_screenMode);
        assertTrue(Host.game.b_runGameThread);
    }
}
