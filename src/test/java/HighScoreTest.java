/*
 * Checks the high-score table through the game's own methods. A score left at the end of a run is
 * named on the keypad, shown in the table, written to the record store and read back after a
 * restart. Rows added straight through addHighscore show how the table orders, ranks and limits
 * its entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends PhoneTest {

    private String name(int row) throws Exception {
        return (String) java.lang.reflect.Array.get(phone.get("myNamesList"), row);
    }

    private int add(String name, int score, int player) throws Exception {
        // addHighscore returns the row the entry lands on, or -1 when the entry is kept out of the
        // table.
        return (Integer) phone.call("addHighscore", 0, name, score, 0, player, null);
    }

    @Test
    public void aNewHighScoreIsNamedAndKeptInTheRecordStore() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.set("score", 4321);
        phone.set("spareLives", 0);
        phone.chainSpeed(3000);
        phone.waitFor("the name entry", () -> phone.is("textInputActive"));
        // The name is typed by multi-tap: one press of 2 gives A, RIGHT moves on to the next
        // letter, and two more presses give B, so the name is AB.
        phone.press('2');
        phone.press(Phone.RIGHT);
        phone.press('2');
        phone.press('2');
        phone.press(Phone.SELECT);
        phone.waitFor("the high-score table", () -> !phone.is("inGame") && phone.menu() == 9);
        assertEquals("AB", name(0));
        phone.stop();
        phone = Phone.toMainMenu(home.getRoot());
        phone.call("loadHighscores", 0);
        assertEquals("AB", name(0));
        assertEquals(4321, phone.at("myRatingList", 0));
        assertEquals("AB", phone.call("loadHighScoreName"));
    }

    @Test
    public void theTableKeepsTheBestTenWithSharedRanksAndOneRowPerPlayer() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.call("resetAllHighscores");
        for (int i = 1; i <= 10; i++) {
            add("P" + i, i * 100, 0);
        }
        assertEquals(-1, add("LOW", 50, 0));
        assertEquals(1000, phone.at("myRatingList", 0));
        // an equal score goes below the one already there
        assertEquals(6, add("EQ", 500, 0));
        assertEquals("P5", name(5));
        assertEquals(7, phone.at("myRatingList", 16));
        // a known player keeps a single row: a worse score is refused, a better one moves it up
        assertEquals(9, add("K", 300, 7));
        assertEquals(-1, add("K", 250, 7));
        assertEquals(3, add("K", 800, 7));
        int rows = 0;
        for (int row = 0; row < 10; row++) {
            rows += phone.at("myRatingList", 40 + row) == 7 ? 1 : 0;
        }
        assertEquals(1, rows);
        // equal scores of known players share a rank
        add("J", 800, 9);
        assertEquals(phone.at("myRatingList", 13), phone.at("myRatingList", 14));
    }
}
