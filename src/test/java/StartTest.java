/*
 * Starts the game without answering anything ahead of time and follows its first screens. These
 * are the sound question, two splash images and a main menu of nine entries, with the sound on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void startsThroughSplashAndQuestionToTheMainMenu() throws Exception {
        phone = Phone.start(home.getRoot());
        assertEquals(44, phone.num("promptItem"));
        phone.press(Phone.SELECT);
        phone.waitFor("the second splash image", () -> phone.num("splashStep") == 1);
        phone.waitFor("the main menu", () -> !phone.is("splashActive") && phone.menu() == 4);
        Thread.sleep(300);
        assertEquals(1, phone.at("settings", 0));
        assertEquals(9, phone.num("itemCount"));
        phone.press(Phone.DOWN);
        phone.waitFor("the third entry", () -> phone.num("selectedIndex") == 2);
    }
}
