import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test that runs the game on a phone whose record stores live in a fresh folder. */
public abstract class PhoneTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    protected Phone phone;

    @After
    public void stop() throws Exception {
        // Every test has to set phone. The emulator stops after each test, so the next one starts
        // anew.
        phone.stop();
    }
}
