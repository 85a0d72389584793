import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsThroughSplashAndQuestionToTheMainMenu() throws Exception {
        phone = Phone.start(home.getRoot());
        assertEquals(44, phone.num("promptItem"));
        phone.press(Phone.SELECT);
        phone.waitFor("the second splash image", () -> phone.num("splashStep") == 1);
        phone.waitFor("the main menu", () -> !phone.is("splashActive") && phone.menu() == 4);
        assertEquals(1, phone.at("settings", 0));
        assertEquals(9, phone.num("itemCount"));
        phone.press(Phone.DOWN);
        phone.waitFor("the third entry", () -> phone.num("selectedIndex") == 2);
    }
}
