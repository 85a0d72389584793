/*
 * Drives the menus with key presses and reads the game's state through Phone. The help page
 * scrolls and returns to the same main-menu entry. An option is written to the record store as
 * soon as it changes and is read again on the next start. Resetting the progress removes the saved
 * run for good, and the exit entry ends the game thread once its question is answered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends PhoneTest {

    @Test
    public void opensTheHelpPageScrollsItAndGoesBack() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.select(1);
        // The index is kept so the test can check that coming back from the help page restores the
        // main-menu selection.
        int selected = phone.num("selectedIndex");
        phone.press(Phone.SELECT);
        phone.waitFor("the help page", () -> phone.menu() == 8);
        assertEquals(1, phone.num("menuType"));
        assertTrue(phone.num("maxScroll") > 0);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.waitFor("the text to scroll", () -> phone.num("textScroll") == 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.menu() == 4);
        assertEquals(selected, phone.num("selectedIndex"));
        // a text longer than the line buffers is cut at their 140 lines
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append("line\n");
        }
        // This runs while the loop idles, so no frame lays out text at the same time. The check's
        // result is ignored by still.
        phone.still(() -> phone.call("layoutText", 0, text.toString(), 120, 100, false) == null);
        assertEquals(140, phone.num("lineCount"));
    }

    @Test
    public void savesAnOptionAtOnceAndReadsItBackOnTheNextStart() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        // The progress is set before the options are opened, so the restart below shows it coming
        // back from the store as well.
        phone.call("setLevelProgress", 3);
        phone.select(0);
        phone.press(Phone.SELECT);
        phone.waitFor("the options", () -> phone.menu() == 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        // The game loop handles the key, so the test waits for the setting to change rather than
        // reading it at once.
        phone.waitFor("the aiming guide off", () -> phone.at("settings", 5) == 0);
        assertEquals(0, ((byte[]) phone.call("loadRMS", "ropt"))[5]);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor("the sound off", () -> phone.at("settings", 0) == 0);
        // currentSound is -1 while the sound is off. Turning the sound on again starts sound 5,
        // the title music.
        assertEquals(-1, phone.num("currentSound"));
        phone.press(Phone.SELECT);
        phone.waitFor("the title music", () -> phone.num("currentSound") == 5);
        phone.stop();
        // start is used rather than toMainMenu because the settings are read at start-up, before
        // the sound question is answered.
        phone = Phone.start(home.getRoot());
        assertEquals(0, phone.at("settings", 5));
        assertEquals(3, phone.at("settings", 2));
    }

    @Test
    public void resettingTheProgressDropsTheSavedRun() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.call("setMaxLevelReached", 2);
        // A run saved at level 2 makes the next start list entry 35, which shows looks for.
        phone.call("saveGame", 1, 2);
        phone.stop();
        phone = Phone.toMainMenu(home.getRoot());
        assertTrue(shows(35));
        phone.select(3);
        phone.press(Phone.SELECT);
        phone.waitFor("the question", () -> phone.is("promptActive"));
        phone.press(Phone.SELECT);
        phone.waitFor("the main menu", () -> !phone.is("promptActive") && phone.menu() == 4);
        assertFalse(shows(35));
        phone.stop();
        phone = Phone.toMainMenu(home.getRoot());
        assertFalse(shows(35));
        phone.play();
        assertEquals(1, phone.num("currentLevel"));
        assertEquals(0, phone.num("score"));
    }

    /** Whether the menu on screen lists the item. */
    private boolean shows(int item) throws Exception {
        for (int i = 0; i < phone.num("itemCount"); i++) {
            if (phone.at("menuItems", i) == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitsFromTheMainMenuAfterTheConfirmation() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.select(40);
        phone.press(Phone.SELECT);
        phone.waitFor("the question", () -> phone.is("promptActive"));
        phone.press(Phone.SELECT);
        phone.waitFor("the end of the game", () -> phone.get("gameThread") == null);
    }
}
