/*
 * Plays real rounds through the game loop. One level is cleared by firing a ball into a slowed
 * chain of a single colour. Another run loses every life by letting fast chains reach the end of
 * the path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest extends PhoneTest {

    @Test
    public void clearsALevelWithAMatchAndGoesOnToTheNext() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        // a level of one colour with a small target; the chain slows down once it is in view
        byte[] kinds = (byte[]) phone.get("enabledKinds");
        Arrays.fill(kinds, (byte) 0);
        kinds[0] = 1;
        phone.set("threshold", 5);
        // The head must be more than six tiles along the path, 6 << 16 with 65536 to a tile, and a
        // shot must be loaded before aiming.
        phone.waitFor("a chain in view and a loaded ball", () -> phone.at("laneHead", 0) >= 0
                && phone.ball(phone.at("laneHead", 0), "x") > 6 << 16 && phone.is("shotLoaded"));
        phone.chainSpeed(5);
        phone.call("setShotKind", 0);
        int head = phone.at("laneHead", 0);
        // Every ball is kind 0, so a shot at the ball behind the head lands beside two of its kind
        // and gives the three a match needs.
        phone.steerTo(phone.ball(phone.ball(head, "next"), "x"));
        phone.press(Phone.SELECT);
        phone.waitFor("the match", () -> phone.num("progress") >= 3);
        assertTrue(phone.num("score") > 0);
        // Two spare lives left means no life was lost on the way.
        assertEquals(2, phone.num("spareLives"));
        phone.waitFor("the level summary", () -> phone.num("gameMode") == 5);
        phone.press(Phone.SELECT);
        phone.waitFor("the next level", () -> phone.num("gameMode") == 1);
        assertEquals(2, phone.num("levelOnes"));
        assertEquals(2, phone.at("settings", 3));
        assertEquals(1, phone.at("settings", 4));
    }

    @Test
    public void losesALifeForEachChainAtTheEndAndEndsTheRun() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.chainSpeed(3000);
        // At speed 3000 the chain reaches the end almost at once, and the freeze costs one of the
        // two spare lives.
        phone.waitFor("the first freeze", () -> phone.num("gameMode") == 3);
        assertEquals(1, phone.num("spareLives"));
        phone.waitFor("the round to go on", () -> phone.num("gameMode") == 2);
        phone.chainSpeed(3000);
        phone.waitFor("the run to end", () -> phone.num("gameMode") == 6);
        assertEquals(-1, phone.num("spareLives"));
        phone.waitFor("the main menu", () -> !phone.is("inGame") && phone.menu() == 4);
        assertEquals(0, phone.at("settings", 4));
    }
}
