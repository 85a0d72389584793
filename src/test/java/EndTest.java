/*
 * Plays the last level, 30, through to the end of the game. The level is cleared by hand while the
 * loop idles, and the closing sequence puts the saved progress back to level 1. The final score
 * then leads through name entry and the high-score table to a new run that starts at level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndTest extends PhoneTest {

    @Test
    public void clearingTheLastLevelPlaysTheClosingSequenceAndResetsTheProgress() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.call("setLevelProgress", 30);
        // The restart makes the game read the progress from the record store before the run
        // begins.
        phone.stop();
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        assertEquals(30, phone.num("currentLevel"));
        phone.waitFor("level 30", () -> phone.num("gameMode") == 2);
        phone.still(() -> {
            // A level counts as cleared once its target is reached and its lanes are empty, so
            // both are set here.
            phone.set("progress", phone.num("threshold"));
            phone.call("resetBalls");
            return true;
        });
        phone.waitFor("the level summary", () -> phone.num("gameMode") == 5);
        phone.press(Phone.SELECT);
        phone.waitFor("the closing sequence", () -> phone.num("gameMode") == 7);
        assertEquals(1, phone.at("settings", 2));
        assertEquals(0, phone.at("settings", 4));
        assertEquals(1, phone.num("currentLevel"));
        phone.waitFor("the final score", () -> phone.num("gameMode") == 11);
        phone.waitFor("the name entry", () -> phone.is("textInputActive"));
        phone.press(Phone.SELECT);
        phone.waitFor("the high-score table", () -> !phone.is("inGame") && phone.menu() == 9);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.menu() == 4);
        phone.play();
        assertEquals(1, phone.num("currentLevel"));
    }
}
