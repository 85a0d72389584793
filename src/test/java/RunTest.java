/*
 * Covers a run that is interrupted. Pausing the MIDlet idles the loop with the clock and the chain
 * frozen, and resuming shows the in-game menu. The quit entry returns to the main menu after its
 * question. A run saved at a level carries on from the record store after the phone restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu, pausing, and a saved run continued after a restart. */
public class RunTest extends PhoneTest {

    @Test
    public void pauseAndResumeKeepTheLevel() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.waitFor("a chain", () -> phone.at("laneHead", 0) >= 0);
        // GameMidlet.pauseApp passes the pause to the screen's hideNotify. The test then waits for
        // hidden to be set and the loop to sleep.
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.waitFor("the loop to idle", () -> phone.is("hidden") && phone.sleeping());
        int clock = phone.num("clockTime");
        int head = phone.at("laneHead", 0);
        int x = phone.ball(head, "x");
        Thread.sleep(500);
        assertEquals(clock, phone.num("clockTime"));
        // startApp on an existing screen calls showNotify, which brings up the in-game menu rather
        // than going straight back to play.
        MIDletBridge.getMIDletAccess().startApp();
        phone.waitFor("the in-game menu", () -> !phone.is("inGame") && phone.menu() == 6);
        assertEquals(x, phone.ball(head, "x"));
        // Entry 45, which starts a run from the main menu, takes the run back up from the in-game
        // menu.
        phone.select(45);
        phone.press(Phone.SELECT);
        phone.waitFor("the game", () -> phone.is("inGame"));
        assertEquals(2, phone.num("gameMode"));
        phone.waitFor("the chain to move on", () -> phone.ball(head, "x") != x);
    }

    @Test
    public void quitsTheRunToTheMainMenuAfterTheConfirmation() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the in-game menu", () -> !phone.is("inGame") && phone.menu() == 6);
        phone.select(36);
        phone.press(Phone.SELECT);
        phone.waitFor("the question", () -> phone.is("promptActive"));
        phone.press(Phone.SELECT);
        phone.waitFor("the main menu", () -> !phone.is("gameStarted") && phone.menu() == 4);
        assertFalse(phone.is("inGame"));
    }

    @Test
    public void continuesASavedRunAfterARestart() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.set("score", 1234);
        phone.call("setMaxLevelReached", 4);
        // The run is saved at level 4 with the score set above. The restart must restore both,
        // along with the two spare lives.
        phone.call("saveGame", 1, 4);
        phone.stop();
        phone = Phone.toMainMenu(home.getRoot());
        phone.select(35);
        phone.press(Phone.SELECT);
        phone.waitFor("the saved level", () -> phone.num("gameMode") == 1);
        assertEquals(4, phone.num("levelOnes"));
        assertEquals(1234, phone.num("score"));
        assertEquals(2, phone.num("spareLives"));
    }
}
