/*
 * Drives the search form with simulated key presses. The fixed method order matters because each
 * test starts from the field text and screen that the previous one left. The first test opens the
 * form and checks fire and the hint. The second toggles the option rows and calls the map search
 * directly. The third types by multi-tap, picks a match and checks where the map view ends up. All
 * state lives in the one game that Host starts before the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: the search form, its hint, its option rows and its list of matches. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Waits after the press until the multi-tap timer is back to zero, so the letter is committed
     * before the next key. Presses made without this wait land on the same letter, which test c
     * uses to reach a key's third letter.
     */
    private static void type(int key) throws Exception {
        Host.press(key);
        Host.waitFor(() -> Host.game.b_multiTapTimer == 0);
    }

    @Test
    public void a_emptyFieldOrNoMatchFireDoesNothing() throws Exception {
        Host.menu(0);
        assertEquals(2, Host.game.b_screenMode);
        assertEquals(2, Host.game.b_formRow);
        // Form row 2 holds the text field; fire while it is empty leaves screen mode 2 unchanged.
        Host.press(Host.FIRE);
        assertEquals(2, Host.game.b_screenMode);
        type('5');
        assertEquals("м", Host.game.s_inputText);
        assertEquals("Мясницкая улица", Host.game.s_searchResult);
        type('8');
        // assertSame requires the very interned empty string, not just an equal one.
        assertSame("", Host.game.s_searchResult);
        Host.press(Host.FIRE);
        assertEquals(2, Host.game.b_screenMode);
        // LEFT erases the last letter, and the hint for the remaining text returns.
        Host.press(Host.LEFT);
        assertEquals("м", Host.game.s_inputText);
        assertEquals("Мясницкая улица", Host.game.s_searchResult);
    }

    @Test
    public void b_optionRowsChooseWhatIsSearched() throws Exception {
        Host.press(Host.UP, Host.FIRE);
        // the second row adds buildings, areas and objects; an area comes first in the data
        assertEquals("Манежная площадь", Host.game.s_searchResult);
        Host.press(Host.UP, Host.FIRE);
        assertEquals(false, Host.game.b_searchStreets);
        assertEquals("Манежная площадь", Host.game.s_searchResult);
        Host.press(Host.DOWN, Host.FIRE);
        assertSame("", Host.game.s_searchResult);
        Host.press(Host.FIRE, Host.UP, Host.FIRE);
        assertEquals(true, Host.game.b_searchStreets && Host.game.b_searchObjects && Host.game.b_searchSecondary);
        CityMap map = Host.game.g_mainMap;
        // The flags passed to search decide which kinds of entry a query can match; an empty query
        // returns the empty string whatever the flags.
        assertEquals("Музей истории", map.search("м", false, false, true, false, false));
        assertEquals("Маяковская", map.search("м", true, true, true, true, false));
        // An upper-case query still finds the street, so matching ignores case.
        assertEquals("Мясницкая улица", map.search("МЯС", true, false, false, false, false));
        assertSame("", map.search("", true, true, true, false, false));
    }

    @Test
    public void c_multiTapTypesAndAChosenMatchIsShownOnTheMap() throws Exception {
        // From the option rows, two DOWNs reach the field and LEFT erases its single letter,
        // leaving it empty.
        Host.press(Host.DOWN, Host.DOWN, Host.LEFT);
        assertEquals("", Host.game.s_inputText);
        // Three presses of one key inside the timer give its third letter; the last press goes
        // through type so the letter is committed.
        Host.press('6', '6');
        type('6');
        Host.press('2', '2');
        type('2');
        assertEquals("тв", Host.game.s_inputText);
        assertEquals("Тверская улица", Host.game.s_searchResult);
        Host.press(Host.FIRE);
        assertEquals(4, Host.game.b_screenMode);
        assertEquals(1, Host.game.s_listCount);
        Host.press(Host.FIRE);
        assertEquals(0, Host.game.b_screenMode);
        assertEquals("Тверская улица", Host.game.s_titleText);
        // centred: the street's bounding box runs from (40, 20) to (470, 420)
        assertEquals(255 - 120, Host.mapInt("viewX"));
        // The box centre is (40 + 470) / 2 = 255 across and (20 + 420) / 2 = 220 down, and the
        // view origin sits 120 and 150 before it.
        assertEquals(220 - 150, Host.mapInt("viewY"));
        // the form opens again without the last hint, so fire on its empty field does nothing
        Host.menu(0);
        assertSame("", Host.game.s_searchResult);
        Host.press(Host.FIRE);
        assertEquals(2, Host.game.b_screenMode);
    }
}
