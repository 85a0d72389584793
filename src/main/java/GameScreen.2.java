import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] flagbat;
    public static byte[] allBuffer = new byte[28938];
    public static int streamCurrentSize;
    public static int auxState;
    public static boolean[] relevantTiles;
    public static int ambientAdd;
    public static byte[][] subFlagbat;
    public static Font titleFont = Font.getFont(64, 1, 8);
    public static Font hudBig = Font.getFont(64, 1, 0);
    public static Font hudSmall = Font.getFont(0, 0, 8);
    public static int hotspotHeight;
    public static int hoverIndex = -1;
    public static int dragX2 = -1;
    public static int deltaSpreadPerTick = 0;
    public static int INITIAL_SPEED = 0;
    public static int width = 132;
    public static int height = 176;
    public static int frameCount;
    public static int frameTime;
    public static int gameTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean gamePaused;
    public static int currentTime;
    public static int previousTime;
    public static int historyCount;
    public static int averageDelta;
    public static int startTime;
    public static int[] deltaHistory = new int[4];
    public static byte[] options;
    public static byte[] baseHeader;
    public static short[] dataTable;
    public static int[] textOffsets;
    public static boolean startup;
    public static boolean loadingTextPending;
    public static int loadingDots;
    public static DataInputStream stream;
    public static String[] texts = new String[96];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[188];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueCount = 0;
    public static boolean inputReceived;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static boolean redrawAll;
    public static GameMidlet main;
    public static Thread current;
    public static GameScreen instance;
    public static boolean resumePending = false;
    public static int lastInputTime;
    public static Object inputLock = new Object();
    public static boolean idle;
    public static boolean leaveMenu;
    public static boolean splashActive;
    public static boolean promptActive;
    public static boolean splashStarted;
    public static boolean menuPrepared;
    public static int promptItem;
    public static String promptText;
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int[] menuItems = new int[30];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static int pendingMenu;
    public static int returnMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int promptSelection;
    public static int pendingState;
    public static int lineCount;
    public static int promptOptionCount;
    public static int maxTextScroll;
    public static int scrollValue;
    public static int messageFont;
    public static int messageX;
    public static int messageY;
    public static String pendingMessage;
    public static boolean overlayActive;
    public static boolean largeTextMode;
    public static int menuValue;
    public static int gameValue;
    public static int resultValue;
    public static int drawValue;

    /**
     * Restarts all clock state; frameTime is re-based on the real time so the next animSetClock
     * sees a small step.
     */
    private static void resetClock() {
        frameCount = 0;
        historyCount = 0;
        frameDelta = 0;
        gameTime = 0;
        gamePaused = false;
        frameTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            deltaHistory[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame to advance frameTime, frameDelta and gameTime from the millisecond
     * clock measured from startTime.
     */
    private static void animSetClock() {
        frameCount++;
        previousTime = frameTime;
        currentTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = currentTime - previousTime;
        // Shifts the timestamp window left so deltaHistory[3] always holds the newest time and
        // older ones sit at lower indices.
        for (int i = 0; i < 3; i++) deltaHistory[i] = deltaHistory[i + 1];
        deltaHistory[3] = currentTime;
        if (historyCount < 4) historyCount++;
        // Average frame step over the last up to four timestamps: with history 1000, 1016, 1033,
        // 1050 the average is (1050 - 1000) / 4 = 12; with only one entry it is 0 because the
        // newest time is subtracted from itself.
        averageDelta = (currentTime - deltaHistory[4 - historyCount]) / historyCount;
        frameDelta = frameTime;
        frameTime += averageDelta;
        // Pulls the smoothed clock a quarter of the way toward the real time each frame, so it
        // follows averaged steps but cannot drift far; e.g. smoothed 1000 and real 1040 gives 1010
        // after this line.
        frameTime += (currentTime - frameTime) >> 2;
        frameDelta = frameTime - frameDelta;
        // A large jump (e.g. after the app was suspended) counts as a short step
        if (elapsed < -1000 || elapsed > 1000) frameDelta = 10;
        // The smoothed clock can step backwards when the real time lags it, and game time must
        // never run in reverse.
        if (frameDelta < 0) frameDelta = 0;
        // Game time advances only while a game is running and not paused, so menus and pauses do
        // not consume it.
        if (inGame && !gamePaused) gameTime += frameDelta;
        // Toggles the blink phase every 300 ms of smoothed time; key handlers reset lastBlinkTime
        // to restart the phase.
        if (frameTime - lastBlinkTime > 300) { blinkOn = !blinkOn; lastBlinkTime = frameTime; }
    }

    private static void loadConfig() {
        options = loadRMS("ropt");
        // A missing, unreadable or wrongly sized record falls back to all-zero options with only
        // option 0 set to 1.
        if (options == null || options.length != 6) {
            options = new byte[6];
            for (int i = 0; i < 6; i++) options[i] = 0;
            options[0] = 1;
            return;
        }
    }

    private static void saveConfig() {
        saveRMS("ropt", options);
    }

    /**
     * Reads the fixed-layout header of resource "i": 6 header bytes, 751 shorts into dataTable,
     * then 208 ints into textOffsets, in that order. On a read error the tables stay partly filled
     * or null.
     */
    private static void loadGameBase() {
        try {
            initStream("i", 0L);
            baseHeader = new byte[6];
            readStream(0, 6, baseHeader);
            dataTable = new short[751];
            for (int i = 0; i < 751; i++) dataTable[i] = stream.readShort();
            textOffsets = new int[208];
            for (int i = 0; i < 208; i++) textOffsets[i] = stream.readInt();
            closeStream();
        } catch (IOException ignored) {

        }
    }

    private static void drawScreen() {
        if (drawingLoading) {
            if (loadingTextPending) {
                String text = texts[27];
                // Cycles one to three dots so the text animates on each redraw.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = text + '.';
                }
                loadingDots++;
                // Width is measured with three dots so the box and text position do not shift as
                // the dot count changes.
                int textW = textWidth(0, texts[27] + "...");
                int boxW = textW + (textW >> 2);
                int lineH = titleFont.getHeight();
                int boxY = 88 - (lineH >> 1) - lineH;
                graphics.setColor(0);
                // First rectangle is offset two pixels down and one left to act as a drop shadow
                // behind the box.
                graphics.fillRect(66 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                graphics.setColor(0);
                graphics.fillRect(66 - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics.setColor(10327168);
                graphics.drawRect(66 - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics.setColor(10327168);
                drawText(0, text, 66 - (textWidth(0, texts[27] + "...") >> 1), 88, 36);
                // The text is drawn only once per request; later redraws fall through to the
                // normal loading screen.
                loadingTextPending = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (overlayActive) {
            drawOverlay();
            return;
        }
        if (!inGame) {
            drawMenu();
            return;
        }
        drawGame();
    }

    private static void showLoadingProgress(int step, int position) {
        if (!startup) return;
        animSetClock();
        drawLoadingProgress();
        redrawAll = true;
    }

    private static void showLoadingText() {
        loadingTextPending = true;
        redrawLoading();
    }

    public final synchronized void hideNotify() {
        if (splashActive && !promptActive) {
            // Leaving or returning to the screen during the splash simulates a key press, shifted
            // back by 63 because keyPressed adds it again, so the splash is skipped.
            instance.keyPressed(dataTable[4] - 63);
        }
        redrawAll = true;
        stopSound();
        hidden = true;
    }

    public final synchronized void showNotify() {
        clearKeys();
        redrawAll = true;
        needsRepaint = true;
        if (splashActive && !promptActive) {
            instance.keyPressed(dataTable[4] - 63);
        }
        hidden = false;
        if (inGame) {
            // A running game is not continued directly on return; the main loop sends the player
            // to the menu first.
            resumePending = true;
        }
    }

    private static byte[] loadRMS(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Only record 1 is ever used. A missing store throws and leaves data null, which
            // callers treat as "no saved data".
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    private static boolean saveRMS(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte[] bytes = out.toByteArray();
            // The first save adds record 1; later saves overwrite it, so each store holds a single
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return ok;
    }

    private static void closeStream(){
        if (stream != null){
            try {
                stream.close();
            } catch (Exception e){

            }
            stream=null;
        }
    }

    private static void initStream(String fileName, long start){
        try {
            showLoadingProgress(4, (int) start);
            closeStream();
            // On a missing resource this throws and stream stays null, so the following reads fail
            // with an exception caught by the caller.
            DataInputStream str = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileName));
            while (start > 0) start -= str.skip(start);
            stream = str;
        } catch (Exception ignored) {

        }
    }

    private static void readStream(int offset, int len, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so it loops until len bytes are in the buffer. A
        // read of -1 at end of stream is not handled here.
        while (len > 0) {
            int read = stream.read(buffer, offset, len);
            offset += read;
            len -= read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        while (count > 0) count -= stream.skip(count);
    }

    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] buffer) {
        // The caller's buffer is reused only if large enough; otherwise a new one is returned, so
        // callers must use the return value.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            initStream("b" + fileIndex, offset);
            readStream(0, length, buffer);
            closeStream();
        } catch (IOException ignored) {}
        return buffer;
    }

    private static short[] loadShorts(int fileIndex, int offset, int length, short[] buffer) {
        // length is in bytes; two bytes make one short, so 10 bytes fill 5 entries.
        if (buffer == null || buffer.length < length >> 1) {
            buffer = new short[length >> 1];
        }
        try {
            initStream("b" + fileIndex, offset);
            for (int i = 0; i < length >> 1; i++) {
                buffer[i] = stream.readShort();
            }
            closeStream();
            return buffer;
        } catch (Exception ignored) {}
        return buffer;
    }

    private static void loadTexts(int block) {
        // A block is loaded once; if its first string is already present the whole block is
        // assumed to be loaded.
        if (texts[dataTable[38 + block]] != null) return;
        try {
            initStream("l", textOffsets[block]);
            // dataTable[38 + block] and dataTable[39 + block] give the first and end text index of
            // the block, so block boundaries come from consecutive entries.
            for (int i = dataTable[38 + block]; i < dataTable[38 + (block + 1)]; i++) {
                texts[i] = stream.readUTF();
            }
            closeStream();
        } catch (Exception ignored) {
        }
    }

    // Replaces the placeholder "%<index>" in the text with the value
    private static String replaceParam(String text, String value, int index) {
        int pos = text.indexOf("%" + index);
        if (pos == -1) {
            return text;
        }
        // Skips exactly two characters after pos, so only single-digit indices 0 to 9 are
        // replaced, and only the first occurrence.
        return text.substring(0, pos) + value + text.substring(pos + 2, text.length());
    }

    private static void clearKeys(){
        keyQueueCount = 0;
        for (int i = 0; i < 188; i++) keyDown[i] = false;
    }

    public final synchronized void keyPressed(int code) {
        lastInputTime = (int) System.currentTimeMillis();
        synchronized(inputLock) {
            // Wakes the main loop if it is waiting for input in the idle menu.
            inputLock.notifyAll();
        }
        // Accepts only codes from -63 to 124 so the shifted code fits the 188-entry key tables.
        if (code + 63 >= 188 | code < -63) return;
        inputReceived = true;
        // A full queue is discarded rather than overflowed; one slot is kept spare so the
        // following write stays in bounds.
        if (keyQueueCount >= 20 - 1) {
            clearKeys();
        }
        // Key codes are shifted so that they index the key tables from 0
        code += 63;
        // Repeated presses of a key already held are not queued again.
        if (isKeyDown(code)) {
            return;
        }
        keyQueue[keyQueueCount] = code;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int code) {
        if (code + 63 >= 188 | code < -63) return;
        inputReceived = true;
        if (keyQueueCount >= 20 - 1) {
            clearKeys();
        }
        code += 63;
        keyQueue[keyQueueCount] = code;
        keyQueuePressed[keyQueueCount] = false;
        keyQueueCount++;
    }

    private static void processKeys() {
        // The queue is filled by the event thread and drained here on the game thread; presses are
        // sent to the overlay, menu or game, and releases only reach the game and only for keys
        // marked down.
        for (int i = 0; i < keyQueueCount; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[key] = true;
                if (overlayActive) {
                    overlayKeyPressed(key);
                } else if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (inGame) {
                    gameKeyReleased(key);
                }
            }
        }
        keyQueueCount = 0;
    }

    // A value of 65536 or more is a key group: the high 16 bits hold the count,
    // the low 16 bits the start of the key list in dataTable
    private static boolean isKeyDown(int key){
        if (key < 65536) return keyDown[key];
        for (int i = 0; i < key >> 16; i++) {
            if (keyDown[dataTable[(key & 65535) + i]]) return true;
        }
        return false;
    }

    private static boolean equalsKey(int key, int keyCode) {
        // For a key group, matches if the key equals any entry in the listed range of dataTable;
        // e.g. 131072 is count 2 starting at index 0.
        if (keyCode < 65536) return key == keyCode;
        int len = keyCode >> 16;
        for (int i = 0; i < len; i++) if (dataTable[(keyCode & 65535) + i] == key) return true;
        return false;
    }

    private static int keyToDigit(int keyCode) {
        // Shifted codes 111 to 120 map to digits 0 to 9; 111 is the platform code for '0' (48)
        // plus the shift of 63.
        keyCode -= 111;
        return keyCode >= 0 && keyCode <= 9 ? keyCode : -1;
    }

    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final synchronized void paint(Graphics g) {
        hoverIndex = -1;
        // Paints only when requested by requestRepaint, so system-triggered repaints do nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        drawScreen();
        paintDone = true;
    }

    private static void redrawLoading() {
        if (!paintDone) return;
        needsRepaint = false;
        drawingLoading = true;
        instance.requestRepaint();
        // Busy-waits, yielding, until paint has run, so the loading frame is on screen before
        // loading continues.
        do {
            try { 
                Thread.yield(); 
            } catch (Exception e) {}
        } while (!paintDone);
        drawingLoading = false;
        redrawAll = true;
    }

    private static void initGame() {
        if (startup) return;
        engineInit();
        loadConfig();
        loadTexts(1);
        startup = true;
        loadResourceGroup(1);
        initMenuState();
        initGameData();
    }

    public final void run() {
        startup = false;
        pendingState = -1;
        paintDone = true;
        loadGameBase();
        initGame();
        gameStarted = false;
        inGame = false;
        drawingLoading = false;
        needsRepaint = false;
        redrawAll = true;
        overlayActive = false;
        loadingTextPending = false;
        hidden = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            if (current == null) {
                return;
            }
            idle = false;
            do {
                if (!hidden) {
                    if (resumePending) {
                        returnToMenu();
                        resumePending = false;
                    }
                    animSetClock();
                    processKeys();
                    if (current == null) return;
                    if (overlayActive) {
                        redrawAll = false;
                        needsRepaint = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (current == null) return;
                            endGame();
                            resetClock();
                            gameStarted = false;
                            inGame = false;
                            redrawAll = true;
                            needsRepaint = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (current == null) return;
                        needsRepaint = false;
                        redrawAll = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearPrompt();
                            resetClock();
                            gameStarted = true;
                            startGame();
                        } else if (pendingMessage != null) {
                            layoutText(messageFont, pendingMessage, messageX, messageY, false);
                        }
                        clearKeys();
                    }
                    if (current == null) return;
                    if (needsRepaint) {
                        instance.requestRepaint();
                        do {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch(Exception e) {

                            }
                        } while (!paintDone || inputReceived);
                        needsRepaint = false;
                    } else {
                        if (current == null) return;
                        try {
                            Thread.yield();
                        } catch(Exception e) {

                        }
                    }
                    // Sleep in the menu until a key arrives once input has been quiet for a while
                    boolean idleInMenu = !inGame & idle;
                    boolean inputStale = false;
                    if (lastInputTime + 10000 < (int) System.currentTimeMillis()) inputStale = true;
                    if (idleInMenu & inputStale) {
                        synchronized(inputLock) {
                            try {
                                inputLock.wait(10000L);
                            } catch(Exception e) {
                                // An interrupted wait counts as input so the loop does not go
                                // straight back to waiting.
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch(Exception e) {

                }
            } while (current != null);
            return;
        }
    }

    public static void shutdown() {
        current = null;
        stopSound();
        saveConfig();
    }

    private static void exitApp() {
        main.quit();
    }

    private static void returnToMenu() {
        stopSound();
        inGame = false;
        redrawAll = true;
        enterMenu();
    }

    private static void initMenuState() {
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        menuPrepared = false;
        menuParam = -1;
        returnMenu = -1;
        promptActive = false;
    }

    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    private static void enterMenu() {
        if (splashActive) {
            loadResourceGroup(3);
            loadTexts(3);
            options[0] = 0;
            checkConfirm(44);
            return;
        }
        // Rows that fit between the title area and the 47-pixel footer on the 176-pixel screen.
        visibleRows = (175 - lineHeight(largeTextMode ? 1024 : 0) - 47) / lineHeight(0);
        leaveMenu = false;
        resetMenuStack();
        if (gameStarted) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(6);
            }
            stopSound();
            return;
        }
        loadTexts(0);
        if (!menuPrepared) {
            prepareMenu();
            menuPrepared = true;
        }
        pushMenu(4);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearPrompt() {
        promptText = null;
    }

    private static boolean updateMenu() {
        if (splashActive) {
            if (!promptActive) {
                if (!splashStarted) {
                    startSplash();
                    splashStarted = true;
                }
                updateSplash();
            }
            needsRepaint = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // Keeps the selection inside the visible window by moving the scroll top toward it.
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType == 0) {
            lineHeight(0);
        }
        needsRepaint = true;
        return true;
    }

    // Returns false and opens a confirmation prompt if the item asks for one
    private static boolean checkConfirm(int item) {
        // Menu items use four dataTable entries each from 551: type, value, state, text id. For
        // prompt items the second entry acts as the confirmation flag.
        short flag = dataTable[551 + (item * 4 + 1)];
        if (!promptActive && flag == 1) {
            promptActive = true;
            promptItem = item;
            promptText = replaceParam(texts[12], texts[dataTable[551 + (item * 4 + 3)]], 1);
            layoutText(0, promptText, 120, 175 - lineHeight(largeTextMode ? 1024 : 0) - 47, false);
            promptSelection = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = dataTable[551 + item * 4];
        short value = dataTable[551 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Toggles a 0/1 option and saves at once; option 0 turning changes stop the current
            // sound.
            options[value] = (byte) (1 - options[value]);
            saveConfig();
            if (value == 0) {
                stopSound();
            }
            applyOption(value);
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            handleAction(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            runMenuCommand(item);
        }
    }

    private static void handleAction(int item) {
        if (item == 45) {
            leaveMenu = true;
        }
        if (item == 40) {
            exitApp();
        }
        if (item == 47) {
            menuBack();
        }
        if (item == 48) {
            // Confirming reruns the stored item; checkConfirm now passes because promptActive is
            // still true, then the prompt closes.
            activateItem(promptItem, 1);
            promptActive = false;
        }
        if (item == 49) {
            promptActive = false;
        }
        if (item == 42) {
            runSpecialCommand();
        }
        if (item == 44) {
            options[0] = 1;
        }
    }

    private static void menuKeyPressed(int key) {
        if (promptActive) {
            if (equalsKey(key, 262148)) {
                activateItem(48, 1);
            }
            if (equalsKey(key, 59)) {
                activateItem(49, 1);
            }
            // Keys 131072 and 131074 are two-key groups for up and down; the prompt selection is
            // clamped rather than wrapped.
            if (equalsKey(key, 131072) && --promptSelection < 0) {
                promptSelection = 0;
            }
            if (equalsKey(key, 131074) && ++promptSelection >= promptOptionCount - 1) {
                promptSelection = promptOptionCount - 1;
            }
            return;
        }
        if (splashActive) {
            if (splashStarted && !splashBusy()) {
                splashActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (equalsKey(key, 131072)) {
                        step = -1;
                    }
                    if (equalsKey(key, 131074)) {
                        step = 1;
                    }
                    // Move on, wrapping around, until an entry that can be selected
                    while (step != 0) {
                        blinkOn = true;
                        lastBlinkTime = frameTime;
                        selectedIndex += step;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                        if (dataTable[551 + (menuItems[selectedIndex] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[selectedIndex];
                    // 262148 selects, 131085 and 131087 give actions 2 and 3; other keys only move
                    // the selection.
                    if (!equalsKey(key, 262148) && !equalsKey(key, 131085) && !equalsKey(key, 131087)) {
                        break;
                    }
                    int action = 1;
                    if (!equalsKey(key, 262148)) {
                        if (equalsKey(key, 131085)) {
                            action = 2;
                        } else if (equalsKey(key, 131087)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                if (equalsKey(key, 131074)) {
                    textScroll++;
                }
                if (equalsKey(key, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                customMenuKeyPressed(key, menuStack[menuDepth]);
                if (equalsKey(key, 131072) || equalsKey(key, 131074)) {
                    blinkOn = true;
                    lastBlinkTime = frameTime;
                }
                return;
            default:
                break;
        }
        if (equalsKey(key, 59)) {
            // Back at the root menu returns to a started game and is ignored otherwise.
            if (menuDepth == 0) {
                if (gameStarted) {
                    activateItem(45, 1);
                }
                return;
            }
            activateItem(47, 1);
        }
    }

    private static void resetMenuStack() {
        menuDepth = -1;
    }

    private static void setupMenu() {
        int menu = menuStack[menuDepth];
        short base = dataTable[541 + menu];
        menuType = dataTable[458 + base];
        menuParam = dataTable[458 + (base + 1)];
        itemCount = 0;
        scrollTop = 0;
        if (menuType == 0) {
            for (int i = 3; i < dataTable[458 + (base + 2)] + 3; i++) {
                short item = dataTable[458 + (base + i)];
                // Empty slots (-1) and items with state 2 are left out of the list entirely.
                if (item != -1 && dataTable[551 + (item * 4 + 2)] != 2) {
                    menuItems[itemCount] = item;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short source = dataTable[458 + (base + 2)];
            short textId = dataTable[458 + (base + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (menu == 7) {
                        text = text + "\n\n" + texts[2];
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = buildText(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutText(0, text, 120, 175 - lineHeight(largeTextMode ? 1024 : 0) - 47, false);
            textScroll = 0;
            itemCount++;
        } else if (menuType == 2) {
            setupCustomMenu(menu);
        }
        menuOpened(menu);
    }

    private static void pushMenu(int menu) {
        // Remembers the selection of the menu being covered; the stack holds five levels and
        // deeper pushes overflow.
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = selectedIndex;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedIndex = 0;
        setupMenu();
    }
}
