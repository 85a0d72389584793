/*
 * Calls the game's rule methods directly on one shared level whose loop stays hidden and idle, so
 * nothing moves between calls. The tests cover matches and scoring, combos and the multiplier,
 * chain spacing, the end of the path, how far a ball may be shot, timed messages, and when a level
 * is cleared. emptyLanes resets the lanes and scoring before each test, so no test depends on the
 * order they run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules a run rests on, called on a level whose game loop is held still. */
public class RulesTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    private static Phone phone;

    @BeforeClass
    public static void startLevel() throws Exception {
        phone = Phone.toMainMenu(home.getRoot());
        phone.play();
        phone.hide();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Before
    public void emptyLanes() throws Exception {
        // All tests share one phone, so the balls, the mode and the scoring left by an earlier
        // test are cleared first. Mode 2 is the mode of a level in play.
        phone.call("resetBalls");
        phone.set("gameMode", 2);
        phone.set("multiplier", 1);
        phone.set("comboCount", 0);
    }

    /** Fills lane 0 with a head ball and the given kinds behind it. */
    private static void lane(int... kinds) throws Exception {
        // insertBall takes the lane, the position in the lane, the kind and two flags, and returns
        // the pool index of the new ball. The head ball here is kind 7.
        phone.call("insertBall", 0, 0, 7, false, false);
        for (int i = 0; i < kinds.length; i++) {
            phone.call("insertBall", 0, i + 1, kinds[i], false, false);
        }
    }

    private static String kinds() throws Exception {
        StringBuilder s = new StringBuilder();
        // Follows next from laneHead until it reaches a negative index, so an empty lane gives an
        // empty string.
        for (int i = phone.at("laneHead", 0); i >= 0; i = phone.ball(i, "next")) {
            s.append(phone.ball(i, "kind")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void anInsertedBallRemovesThreeOrMoreOfItsKindAndScores() throws Exception {
        lane(0, 0, 1, 1, 2);
        int score = phone.num("score");
        int progress = phone.num("progress");
        // Kind 0 inserted at position 2 of 7 0 0 1 1 2 makes a run of three zeros. The score rises
        // by 300 for these three balls at multiplier 1.
        int inserted = (Integer) phone.call("insertBall", 0, 2, 0, false, false);
        assertEquals("7 0 0 0 1 1 2", kinds());
        assertTrue((Boolean) phone.call("tryRemoveMatch", 0, inserted, true));
        assertEquals("7 1 1 2", kinds());
        assertEquals(score + 300, phone.num("score"));
        assertEquals(progress + 3, phone.num("progress"));
        assertEquals(1, phone.num("comboCount"));
        // a wild ball joins the balls of any kind on both sides; a head ball left alone goes too
        int wild = (Integer) phone.call("insertBall", 0, 3, 10, false, false);
        assertTrue((Boolean) phone.call("tryRemoveMatch", 0, wild, true));
        assertEquals("", kinds());
    }

    @Test
    public void twoOfAKindStayAndEndTheCombo() throws Exception {
        lane(0, 1, 2);
        phone.set("comboCount", 2);
        phone.set("multiplier", 3);
        // 7 0 1 2 becomes 7 0 0 1 2, which has only two zeros, so there is no match.
        int inserted = (Integer) phone.call("insertBall", 0, 2, 0, false, false);
        assertFalse((Boolean) phone.call("tryRemoveMatch", 0, inserted, true));
        assertEquals("7 0 0 1 2", kinds());
        assertEquals(0, phone.num("comboCount"));
        assertEquals(1, phone.num("multiplier"));
        // a match outside a combo raises the multiplier and brings no bonus item before its third step
        int queued = phone.num("commandHead");
        // A second 0 at position 2 makes three zeros, matched with the combo at 0 and the
        // multiplier at 1. An unchanged commandHead shows the match queued nothing.
        int closing = (Integer) phone.call("insertBall", 0, 2, 0, false, false);
        assertTrue((Boolean) phone.call("tryRemoveMatch", 0, closing, false));
        assertEquals(2, phone.num("multiplier"));
        assertEquals(queued, phone.num("commandHead"));
    }

    @Test
    public void aChainMovesAlongThePathWithItsBallsOneGapApart() throws Exception {
        int lane = (Integer) phone.call("spawnWave", 3, 100);
        int head = phone.at("laneHead", lane);
        int start = phone.ball(head, "x");
        // The head's x grows by exactly the 65536 it moved, so the start of the path runs toward
        // larger x.
        phone.call("advanceLane", lane, 65536);
        assertEquals(start + 65536, phone.ball(head, "x"));
        int second = phone.ball(head, "next");
        int third = phone.ball(second, "next");
        // Each ball stays 26985 path units behind the one before it.
        assertEquals(phone.ball(head, "pathPos") + 26985, phone.ball(second, "pathPos"));
        assertEquals(phone.ball(second, "pathPos") + 26985, phone.ball(third, "pathPos"));
    }

    @Test
    public void aChainAtTheEndOfThePathCostsALife() throws Exception {
        int lives = phone.num("spareLives");
        int lane = (Integer) phone.call("spawnWave", 3, 100);
        phone.call("advanceLane", lane, phone.num("pathLength"));
        assertTrue(phone.is("chainReachedEnd"));
        // State 3, the freeze that follows a chain reaching the end, is what takes the life.
        phone.call("changeState", 3);
        assertEquals(lives - 1, phone.num("spareLives"));
    }

    @Test
    public void aBallCanBeShotUntilItReachesTheLastTileBeforeTheEnd() throws Exception {
        int lane = (Integer) phone.call("spawnWave", 3, 100);
        int front = phone.ball(phone.ball(phone.at("laneHead", lane), "next"), "next");
        int[] path = (int[]) phone.get("pathCoords");
        // pathCoords holds x, y pairs, so its last two values are the end of the path.
        int endX = path[path.length - 2], endY = path[path.length - 1];
        // the chain moves on until its front ball is a tile and a half before the end
        while (Math.abs(endX - phone.ball(front, "x")) + Math.abs(endY - phone.ball(front, "y")) > 98304) {
            phone.call("advanceLane", lane, 8192);
        }
        assertTrue((Boolean) phone.call("canMoveTo", front, phone.ball(front, "x")));
        phone.call("advanceLane", lane, 65536);
        assertFalse((Boolean) phone.call("canMoveTo", front, phone.ball(front, "x")));
    }

    @Test
    public void aTimedMessageLeavesTheFieldWhenItsTimeIsUpAndTheSummaryStays() throws Exception {
        phone.call("showMessage", 4, 2000);
        phone.call("updateGame");
        assertEquals("Bonus!", phone.get("statusMessage"));
        phone.set("gameTime", phone.num("gameTime") + 2001);
        phone.call("updateGame");
        assertNull(phone.get("statusMessage"));
        phone.set("gameMode", 5);
        phone.call("showMessage", 79, 3000);
        phone.set("gameTime", phone.num("gameTime") + 10000);
        phone.call("updateGame");
        assertEquals(5, phone.num("gameMode"));
        assertEquals("Well done!", phone.get("statusMessage"));
    }

    @Test
    public void aLevelIsClearedWhenItsTargetIsReachedAndTheLanesAreEmpty() throws Exception {
        phone.set("progress", phone.num("threshold") - 1);
        phone.set("waveStartTime", Integer.MAX_VALUE);
        phone.call("updateWavesAndMatches");
        assertEquals(2, phone.num("gameMode"));
        lane(0);
        phone.set("progress", phone.num("threshold"));
        phone.call("updateWavesAndMatches");
        // The target is reached but a ball is left in lane 0, so the mode stays 2. Mode 4 needs
        // both conditions.
        assertEquals(2, phone.num("gameMode"));
        phone.call("resetBalls");
        phone.call("updateWavesAndMatches");
        assertEquals(4, phone.num("gameMode"));
    }
}
