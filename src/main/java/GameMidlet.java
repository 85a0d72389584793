import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows the game screen and runs its thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again on resume after a pause. Only the first call builds the screen and
        // starts the loop thread, because a thread can be started just once.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            screen.showNotify();
        }
    }

    // A paused MIDlet's screen is hidden: the game stops its sound and idles.
    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    // Ends the game loop and the MIDlet.
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
