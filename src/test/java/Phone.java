import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host inside the test JVM. Each start loads the
 * game's classes anew, as a phone does; record stores are files under the given folder.
 */
final class Phone {
    /**
     * Key codes as the emulated handset sends them. Direction, select and soft keys are negative;
     * digit keys are sent as their characters.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1,
            SOFT_RIGHT = -4;

    final Class<?> game;

    private Phone(Class<?> game) {
        this.game = game;
    }

    static Phone start(File home) throws Exception {
        // meHome is private. It is set by reflection so the emulator keeps its files, record
        // stores included, under the test folder.
        Field f = Config.class.getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, home);
        Headless.main(new String[] {"--quiet", "--rms", "file", "--device", "device/handset.xml",
            "GameMidlet"});
        // GameScreen comes from the MIDlet's own class loader. Each start loads it anew, so its
        // static fields start fresh; a class from the test's loader would be a different class.
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("GameScreen"));
        phone.waitFor("the game screen", () -> display().getCurrent() == phone.get("instance"));
        // every start asks the sound question; keys sent before the game loop runs are dropped
        phone.waitFor("the sound question", () -> phone.is("promptActive"));
        phone.nextFrame();
        return phone;
    }

    /** Starts the game and answers the start-up question, skips the splash and waits for the main menu. */
    static Phone toMainMenu(File home) throws Exception {
        Phone phone = start(home);
        phone.press(SELECT);
        phone.waitFor("the splash", () -> phone.is("splashStarted"));
        phone.press(SELECT);
        phone.waitFor("the main menu", () -> !phone.is("splashActive") && phone.menu() == 4);
        // the key that ends the splash clears the key queue once the menu is set up
        phone.nextFrame();
        return phone;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void stop() throws Exception {
        Thread.sleep(150);
        // The MIDlet may already be gone, as after the exit entry, and then there is nothing to
        // destroy.
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        // Key down and key up are 60 ms apart and followed by another 60 ms, giving the game loop
        // time to see each.
        Thread.sleep(60);
        display().keyReleased(key);
        Thread.sleep(60);
    }

    void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(60);
    }

    Object get(String field) throws Exception {
        // getField finds only public fields; every read and write here is on a static field of
        // GameScreen.
        return game.getField(field).get(null);
    }

    void set(String field, Object value) throws Exception {
        game.getField(field).set(null, value);
    }

    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    boolean is(String field) throws Exception {
        return (Boolean) get(field);
    }

    int at(String field, int i) throws Exception {
        return ((Number) Array.get(get(field), i)).intValue();
    }

    /** Moves the selection of the menu on screen down to the entry showing the given item. */
    void select(int item) throws Exception {
        // This presses DOWN with no time limit, so the item must be in the menu on screen.
        while (at("menuItems", num("selectedIndex")) != item) {
            press(DOWN);
        }
    }

    /** Starts a run from the main menu and waits for its level to start. */
    void play() throws Exception {
        select(45);
        press(SELECT);
        waitFor("the level map", () -> num("gameMode") == 9);
        if (is("levelsOpen")) {
            // more than one level reached: the map waits for a choice
            nextFrame();
            press(SELECT);
        }
        waitFor("the level to start", () -> num("gameMode") == 1);
    }

    /** Sets the speeds the stage gives its chains. */
    void chainSpeed(int speed) throws Exception {
        for (String field : new String[] {"maxSpeed", "normalSpeed", "slowSpeed", "minSpeed"}) {
            set(field, speed);
        }
    }

    /** Steers the shooter with the direction keys until it is under the given x. */
    void steerTo(int x) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        // Positions are in 1/65536 of a tile; being within 12000 of x counts as being under it.
        while (Math.abs(num("shooterX") - x) > 12000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("cannot steer from " + num("shooterX") + " to " + x);
            }
            hold(num("shooterX") < x ? RIGHT : LEFT, 30);
        }
    }

    /** The number of the menu on top of the menu stack. */
    int menu() throws Exception {
        // menuDepth can be below zero; in that case this reads the first entry of the stack.
        return at("menuStack", Math.max(num("menuDepth"), 0));
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // Matches on name and argument count only and takes the first such method. Arguments
            // are boxed, and the method is called as static.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A field of the ball with the given pool index. */
    int ball(int index, String field) throws Exception {
        Object sprite = Array.get(get("sprites"), index);
        Field f = sprite.getClass().getField(field);
        f.setAccessible(true);
        return f.getInt(sprite);
    }

    /** Runs the action while the game loop idles, as it does while the screen is hidden. */
    void still(Check action) throws Exception {
        // If the action throws, the screen stays hidden.
        hide();
        action.ok();
        set("hidden", false);
    }

    /** Hides the screen and waits for the game loop to sleep between frames. */
    void hide() throws Exception {
        set("hidden", true);
        waitFor("the loop to idle", this::sleeping);
    }

    boolean sleeping() throws Exception {
        // TIMED_WAITING means the loop is sleeping between frames rather than running one.
        return ((Thread) get("gameThread")).getState() == Thread.State.TIMED_WAITING;
    }

    /** Waits for the game loop to start a new frame: keys from then on are not dropped. */
    void nextFrame() throws Exception {
        int frame = num("frameCount");
        waitFor("the next frame", () -> num("frameCount") != frame);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
