import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static short[][] shortTables;
    public static int frameCount;
    public static int gameMode;
    public static int score;
    public static int[] scoreTable;
    public static int lives;
    public static byte[][] imageData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player music;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fgCol;
    public static int screenOffset = 0;
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public static int keyStates;
    public static int currentTime;
    public static int lastFrameTime;
    public static boolean needsRepaint;
    public static int pressedKeys;
    public static boolean soundOn;
    public static int resourceIndex;
    public static byte[] settings;
    public static short[] zone;
    public static boolean vibraOn;
    public static boolean cutScene;
    public static String[] labels = new String[96];
    public static boolean[] tileFlags = new boolean[188];
    public static boolean[] stageFlags = new boolean[20];
    public static boolean repaintPending;
    public static Graphics grphx;
    public static boolean frameReady;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean gameStarted;
    public static boolean gameRunning;
    public static boolean suspended;
    public static boolean repaintAll;
    public static boolean repaintStatic;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean menuVisible;
    public static boolean splashVisible;
    public static boolean dialogOpen;
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int[] menuItems = new int[30];
    public static int menuLev;
    public static int curItemSel;
    public static int menuItemCount;
    public static int mode;
    public static int menuTitle;
    public static int menuScroll;
    public static int menuWidth;
    public static int menuHeight;
    public static int textScroll;
    public static int visibleItems;
    public static int textPage;
    public static int ratingTableId;
    // Five columns of ten entries: score, rank, level, time in seconds, player id.
    public static int[] myRatingList;
    // Two columns of ten entries: name, extra text.
    public static String[] myNamesList;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] lineAnchors = new int[140];
    public static String[] textLines = new String[140];
    public static String[] lineValues = new String[140];
    public static boolean textReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textTop;
    public static int maxLineWidth;
    public static int wrapWidth;
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    public static String inputText;
    public static int inputMode;
    public static boolean textInputActive;
    public static int maxInputLength;
    public static int lastDigitKey;
    public static int lastKeyTime;
    public static int charCycleIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputTouched;
    public static int lastLoadTime;
    public static int loadStep;
    public static int loadingBarY;
    public static int colorScheme;
    public static boolean themedUi;
    public static Actor[] actors;
    public static int[] spawnPoint;

    private static void popMenu() {
        --menuLev;
        curItemSel = menuSelectionStack[menuLev];
        loadMenuPage();
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (cutScene) {
            return;
        }
        int arrowY = 175 - fontHeight(themedUi ? 1024 : 0) + (fontHeight(0) >> 1);
        int arrowHeight;
        int halfWidth = arrowHeight = fontHeight(0) >> 1;
        grphx.setColor(16758856);
        if (canScrollUp) {
            fillTriangle(66 - halfWidth, arrowY - 1, 66, arrowY - arrowHeight - 1, 66 + halfWidth, arrowY - 1);
        }
        if (canScrollDown) {
            fillTriangle(66 - halfWidth, arrowY + 1, 66, arrowY + arrowHeight + 1, 66 + halfWidth, arrowY + 1);
        }
        --arrowY;
        grphx.setColor(themedUi ? 8868434 : colorScheme < 0 ? 16777215 : 4210752);
        if (canScrollUp) {
            fillTriangle(67 - halfWidth, arrowY - 1, 67, arrowY - arrowHeight - 1, 67 + halfWidth, arrowY - 1);
        }
        if (canScrollDown) {
            fillTriangle(67 - halfWidth, arrowY + 1, 67, arrowY + arrowHeight + 1, 67 + halfWidth, arrowY + 1);
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (cutScene) {
            return;
        }
        fgCol = 16758856;
        grphx.setColor(themedUi ? 8868434 : colorScheme < 0 ? 16777215 : 4210752);
        if (leftLabel != -1) {
            drawString(themedUi ? 1024 : 0, labels[leftLabel], 3, 175 - fontHeight(themedUi ? 1024 : 0), 20);
        }
        if (rightLabel != -1) {
            drawString(themedUi ? 1024 : 0, labels[rightLabel], 129, 175 - fontHeight(themedUi ? 1024 : 0), 24);
        }
    }

    private static void drawMenu() {
        fillBackground(0, 0, 132, 176);
        if (dialogOpen) {
            drawPanel();
            int textY = 0;
            fgCol = 0;
            grphx.setColor(themedUi ? 16777164 : 16777215);
            drawTextLines(0, 6, 47, textPage * linesPerPage);
            boolean canScrollUp = false;
            if (textPage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (textPage < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(10, 11);
            return;
        }
        if (splashVisible) {
            drawSplash();
            drawSoftKeys(95, -1);
            return;
        }
        menuVisible = true;
        drawPanel();
        int itemY = 47;
        int leftKey = -1;
        int rightKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        if (menuLev > 0) {
            rightKey = 14;
        } else if (gameStarted) {
            rightKey = 17;
        }
        switch (mode) {
            case 0: {
                for (int item = menuScroll; item < menuItemCount && item - menuScroll < visibleItems; ++item) {
                    // Each menu entry is four shorts: type, setting index, disabled flag, label index.
                    int entry = menuItems[item] * 4;
                    short type = zone[551 + entry];
                    short settingIndex = zone[551 + (entry + 1)];
                    short disabled = zone[551 + (entry + 2)];
                    short labelIndex = zone[551 + (entry + 3)];
                    String text = labels[labelIndex];
                    int color = 6116416;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (settings[settingIndex] == 1) {
                            text = new StringBuffer().append(prefix).append(labels[18]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(labels[19]).toString();
                        }
                    }
                    if (disabled == 1) {
                        color = 11116400;
                    } else if (item == curItemSel) {
                        color = 16777164;
                        if (type != 4 && type != 5) {
                            leftKey = 13;
                        } else {
                            leftKey = 15;
                        }
                    }
                    fgCol = 48;
                    grphx.setColor(color);
                    drawString(0, text, 66, itemY, 17);
                    itemY += fontHeight(0);
                }
                if (menuScroll > 0) {
                    canScrollUp = true;
                }
                if (menuScroll < menuItemCount - visibleItems) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            case 1: {
                grphx.setColor(6116416);
                drawTextLines(0, 6, 47, textScroll);
                if (textScroll > 0) {
                    canScrollUp = true;
                }
                if (textScroll < maxScroll) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightKey);
                return;
            }
            case 2: {
                drawMenuScreen(menuStack[menuLev]);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static int addHighscore(int table, String name, int newScore, int level, int playerId, String extra) {
        // Reloads when another table is cached or nothing has been loaded yet.
        if (ratingTableId != table || myRatingList == null) {
            loadHighscores(table);
        }
        int position = -1;
        int slot = 0;
        while (slot < 10) {
            if (newScore <= myRatingList[slot]) {
                ++slot;
                continue;
            }
            if (playerId == 0) {
                // Anonymous entries (playerId 0) always insert: rows slot..8 move down one, and
                // row 9 falls off the table.
                for (int row = 8; row >= slot; --row) {
                    // Each column is ten ints long, so row + 10 * column addresses the same row in
                    // the score, rank, level, time and id columns.
                    for (int column = 0; column < 5; ++column) {
                        myRatingList[row + 1 + 10 * column] = myRatingList[row + 10 * column];
                    }
                    for (int column = 0; column < 2; ++column) {
                        myNamesList[row + 1 + 10 * column] = myNamesList[row + 10 * column];
                    }
                }
            } else {
                // For a known player only one row is kept; the last row carrying this id is the
                // one reused.
                int previousRow = -1;
                for (int row = 0; row < 10; ++row) {
                    if (myRatingList[row + 40] == playerId) {
                        previousRow = row;
                    }
                }
                if (previousRow == -1) {
                    for (int row = 8; row >= slot; --row) {
                        for (int column = 0; column < 5; ++column) {
                            myRatingList[row + 1 + 10 * column] = myRatingList[row + 10 * column];
                        }
                        for (int column = 0; column < 2; ++column) {
                            myNamesList[row + 1 + 10 * column] = myNamesList[row + 10 * column];
                        }
                    }
                } else {
                    // The player already holds a better entry.
                    if (previousRow < slot) {
                        break;
                    }
                    // A worse previous entry is overwritten by shifting the rows between it and
                    // the new slot down one, so no other row is lost.
                    if (previousRow > slot) {
                        for (int row = previousRow - 1; row >= slot; --row) {
                            for (int column = 0; column < 5; ++column) {
                                myRatingList[row + 1 + 10 * column] = myRatingList[row + 10 * column];
                            }
                            for (int column = 0; column < 2; ++column) {
                                myNamesList[row + 1 + 10 * column] = myNamesList[row + 10 * column];
                            }
                        }
                    }
                }
            }
            myRatingList[slot] = newScore;
            // The rank written here is provisional; the pass below rewrites every rank.
            myRatingList[slot + 10] = slot;
            myRatingList[slot + 20] = level;
            // Seconds since the epoch, truncated to int.
            myRatingList[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
            myRatingList[slot + 40] = playerId;
            myNamesList[slot] = name;
            myNamesList[slot + 10] = extra == null ? "" : extra;
            position = slot;
            break;
        }
        if (position < 0) {
            return -1;
        }
        // Equal scores of known players share a rank.
        int rank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; ++row) {
            if (myRatingList[row] == lastScore && myRatingList[row + 40] != 0) {
                myRatingList[row + 10] = rank;
            } else {
                myRatingList[row + 10] = row + 1;
                rank = row + 1;
                lastScore = myRatingList[row];
            }
        }
        saveHighscores();
        return position;
    }

    private static boolean loadHighscores(int table) {
        if (myRatingList == null) {
            myRatingList = new int[50];
            myNamesList = new String[20];
        }
        ratingTableId = table;
        byte[] data;
        // The record name is "420" followed by the table number, so table 0 is stored under
        // "4200".
        if ((data = readRecord(new StringBuffer("420").append(ratingTableId).toString())) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                for (int index = 0; index < myRatingList.length; ++index) {
                    myRatingList[index] = dataInput.readInt();
                }
                for (int index = 0; index < myNamesList.length; ++index) {
                    myNamesList[index] = dataInput.readUTF();
                }
                byteInput = null;
                dataInput = null;
                return true;
            }
            catch (Exception exception) {}
            return true;
        }
        // With no stored record the table is filled with defaults and written back at once.
        resetHighscores(table);
        return false;
    }

    private static boolean saveHighscores() {
        // Nothing is stored until a table has been chosen by a load or reset.
        if (ratingTableId < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            // The write order must match loadHighscores: 50 ints first, then 20 UTF strings.
            for (int index = 0; index < myRatingList.length; ++index) {
                dataOutput.writeInt(myRatingList[index]);
            }
            for (int index = 0; index < myNamesList.length; ++index) {
                dataOutput.writeUTF(myNamesList[index]);
            }
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            return writeRecord(new StringBuffer("420").append(ratingTableId).toString(), data);
        }
        catch (Exception exception) {}
        return saved;
    }

    private static void resetAllHighscores() {
        // Resetting switches the cached table, so the caller's table id is restored afterwards;
        // the cached lists then hold the last reset table's data.
        int savedTable = ratingTableId;
        for (int table = 0; table < 1; ++table) {
            resetHighscores(table);
        }
        ratingTableId = savedTable;
    }

    private static void resetHighscores(int table) {
        if (myRatingList == null) {
            myRatingList = new int[50];
            myNamesList = new String[20];
        }
        ratingTableId = table;
        for (int row = 0; row < 10; ++row) {
            myRatingList[row + 10] = row + 1;
            myRatingList[row] = defaultScore();
            myRatingList[row + 20] = defaultLevel();
            myNamesList[row] = defaultName();
            myRatingList[row + 40] = 0;
            myRatingList[row + 30] = (int)(System.currentTimeMillis() / 1000L);
            myNamesList[row + 10] = "";
        }
        saveHighscores();
    }

    private static String highscoreText(int table) {
        if (ratingTableId != table) {
            loadHighscores(table);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int row = 0; row < 10; ++row) {
            stringBuffer.append('\u0014');
            stringBuffer.append(myRatingList[row + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(myNamesList[row]);
            stringBuffer.append('\u0015');
            stringBuffer.append(myRatingList[row]);
        }
        return stringBuffer.toString();
    }

    // Splits text into lines; '\u0014' and '\u0016' set the alignment, '\u0015' splits a line into label and right-aligned value.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        // Old lines are cleared before layout so no earlier text stays referenced.
        for (int line = 0; line < 140; ++line) {
            textLines[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String pendingLabel = null;
        int valueStart = -1;
        int hasText = 0;
        int lastLoadingTime = (int)System.currentTimeMillis();
        textReady = false;
        for (; pos < text.length(); ++pos) {
            // During loading or while play is paused the loading screen is redrawn at most every
            // 250 ms, since long texts take a while to wrap.
            if ((!gameStarted || !gameRunning && gameStarted) && (int)(System.currentTimeMillis() - lastLoadingTime) > 250) {
                showLoading();
                lastLoadingTime = (int)System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAnchor = 20;
                } else if (ch == '\u0016') {
                    nextAnchor = 17;
                } else if (ch == '\u0015') {
                    if (anchor == 20 && valueStart < 0) {
                        pendingLabel = text.substring(lineStart + 1, pos);
                        valueStart = pos;
                        breakLine = 0;
                        ch = ' ';
                    } else {
                        nextAnchor = 24;
                    }
                } else {
                    hasText = 1;
                    breakLine = 0;
                }
            }
            // Alignment codes at the start of a line change its anchor and are skipped rather than
            // printed.
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                ++lineStart;
            } else if (breakLine == 0 && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    // A mid-word break steps lineStart back so the character that overflowed
                    // starts the next line.
                    splitWord = 1;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                if (valueStart >= 0) {
                    textLines[lineCount] = pendingLabel;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    // -65535 marks a label-and-value line for drawTextLines.
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    textLines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                // The loop's ++pos moves past the break character, usually the space or newline.
                pos = lineEnd;
                if (splitWord != 0) {
                    --lineStart;
                }
                ++lineCount;
                lastSpace = -1;
                hasText = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                int lineWidth;
                if ((lineWidth = stringWidth(font, textLines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // pageCount is lineCount divided by linesPerPage, rounded up; 0 lines give 0 pages.
        while (pageCount * linesPerPage < lineCount) {
            ++pageCount;
        }
        // Negative when the text fits on one page.
        maxScroll = lineCount - linesPerPage;
        textReady = true;
        cutScene = false;
        System.gc();
    }

    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            // Lines outside the 140 buffer are skipped but still counted toward the page.
            if (line >= 0 && line < 140) {
                int anchor = lineAnchors[line];
                int lineX = x;
                int hasValue = 0;
                if (anchor == -65535) {
                    anchor = 20;
                    hasValue = 1;
                }
                // Anchor bit 1 centres on the wrap width and bit 8 right-aligns against it.
                if ((anchor & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((anchor & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                drawString(font, textLines[line], lineX, y, anchor);
                if (hasValue != 0) {
                    // The value is right-aligned one wrap width past the label start.
                    drawString(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += fontHeight(font);
                ++line;
                continue;
            }
            ++line;
        }
    }

    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int fit, boolean remember) {
        maxLineWidth = 0;
        layoutText(font, text, width - (paddingX << 1), height - (paddingY << 1), remember);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        textTop = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically.
        if ((textHeight = lineCount * fontHeight(font)) < boxHeight) {
            textTop = textTop + (boxHeight >> 1) - (textHeight >> 1);
        }
        // fit bits 4 and 8 shrink the box vertically to the text, only for single-page text; bits
        // 1 and 2 shrink it horizontally to the widest line.
        if (fit != 0) {
            if (pageCount == 1) {
                int spare = height - (paddingY << 1) - textHeight;
                if ((fit & 4) != 0 && (fit & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((fit & 4) != 0) {
                    textTop = boxY + boxHeight - textHeight;
                    boxY = textTop;
                    boxHeight = textHeight;
                } else if ((fit & 8) != 0) {
                    textTop = boxY;
                    boxHeight = textHeight;
                }
            }
            int spare = width - (paddingX << 1) - maxLineWidth;
            if ((fit & 1) != 0 && (fit & 2) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare;
            } else if ((fit & 1) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((fit & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // Padding was taken off for layout and is added back so the box covers the outer area.
        boxX -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX << 1;
        boxHeight += paddingY << 1;
    }

    // The first edit replaces the initial text.
    private static void clearInputOnFirstEdit() {
        if (!inputTouched) {
            inputTouched = true;
            inputText = "";
        }
    }

    private static String editText(String title, String initialText, int inputType, int maxLength) {
        inputMode = inputType;
        // keyChars holds each digit's characters back to back, and keyCharOffsets gives each
        // digit's start, so digit d owns keyChars[off[d]] up to keyChars[off[d+1]].
        keyChars = loadResource(0, 0, 51, (byte[])null);
        keyCharOffsets = loadResource(0, 51, 11, (byte[])null);
        maxInputLength = maxLength;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        charCycleIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastDigitKey = -1;
        lastKeyTime = currentTime;
        // Play is paused during editing and its previous state restored on return.
        boolean wasRunning = gameRunning;
        gameRunning = false;
        resetKeys();
        repaintAll = true;
        repaintStatic = true;
        inputTouched = false;
        // This blocks the calling thread running its own frame loop until input finishes or the
        // game thread is cleared.
        while (!inputDone && gameThread != null) {
            while (suspended) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateFrameTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestFrame();
            // Waits until a frame has been drawn and no new repaint was requested meanwhile.
            do {
                repaintPending = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!frameReady || repaintPending);
            repaintAll = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        gameRunning = wasRunning;
        return inputText;
    }

    // Multi-tap entry: pressing the same digit within a second cycles through its characters.
    private static void handleEditKey(int keyCode) {
        // Key 1 ends the current multi-tap cycle so the next press of the same digit adds a new
        // character.
        if (matchesKey(keyCode, 1)) {
            lastDigitKey = -1;
            return;
        }
        int digit;
        if ((digit = digitFromKey(keyCode)) != -1) {
            clearInputOnFirstEdit();
            // A repeat press replaces the last character with the next one in the digit's list,
            // wrapping to the first.
            if (lastDigitKey == digit && currentTime - lastKeyTime < 1000) {
                if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String previousText = inputText;
                inputText = new StringBuffer().append(previousText).append((char)keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            } else if (lastDigitKey != digit || currentTime - lastKeyTime >= 1000) {
                charCycleIndex = 0;
                // At the length limit a new character overwrites the last one instead of growing
                // the text.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String previousText = inputText;
                inputText = new StringBuffer().append(previousText).append((char)keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            }
            lastKeyTime = currentTime;
            lastDigitKey = digit;
            return;
        }
        if (matchesKey(keyCode, 262148)) {
            inputDone = true;
            return;
        }
        if (matchesKey(keyCode, 59)) {
            clearInputOnFirstEdit();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                needsRepaint = true;
            }
            lastKeyTime = currentTime;
            lastDigitKey = -1;
        }
    }

    private static void loadingTick() {
        // A clock that went backwards is pulled back so the next step is not delayed.
        if (lastLoadTime > currentTime) {
            lastLoadTime = currentTime - 1000;
        }
        if (!themedUi && loadStep == 0) {
            ++loadStep;
            showScreen(1);
            return;
        }
        // A loading step runs at most every 200 ms.
        if (currentTime - lastLoadTime > 200) {
            loadNextPart();
            lastLoadTime = currentTime;
            if (loadStep >= 0) {
                ++loadStep;
            }
        }
    }

    private static void drawLoading() {
        if (themedUi) {
            int textHeight = fontHeight(0);
            drawBackground(false, true);
            int centerY;
            int textY;
            // Example with a 16 px font: centerY = (88+16+41)>>1 = 72, textY = 72+2+8 = 82, bar at
            // 98.
            loadingBarY = (textY = (centerY = 88 + textHeight + 41 >> 1) + (2 + (textHeight >> 1))) + textHeight;
            grphx.setColor(16777164);
            fgCol = 48;
            drawString(1024, new StringBuffer().append(labels[37]).append("...").toString(), 66, textY, 33);
            drawLogo();
            int barY = loadingBarY;
            for (int x = 0; x < 132; x += 17) {
                drawImage(39, x, barY, 6, 0);
            }
            if (spawnPoint != null) {
                drawActors();
            }
            return;
        }
        if (loadStep > 1) {
            // Fade in from the bottom, one darker band per loading step.
            int color = 15263976;
            int bandY;
            // Each 22 px band is darker by 1513239 per channel step, stopping before color would
            // go negative.
            for (bandY = 176 - loadStep * 22; bandY < 176 && color > 0 && color >= 1513239; bandY += 22) {
                color -= 1513239;
                grphx.setColor(color);
                grphx.fillRect(0, bandY, 132, 22);
            }
            if (bandY < 176) {
                grphx.setColor(0);
                grphx.fillRect(0, bandY, 132, 176);
            }
            grphx.setColor(16777215);
            drawString(0, new StringBuffer().append(labels[27]).append("...").toString(), 1, 176, 36);
        }
    }

    private static void spawnActors(int kind) {
        for (int index = 0; index < 24; ++index) {
            // The first actor gets variant 7, the rest a random variant from 0 to 4.
            int actor = createActor(kind, index, index == 0 ? 7 : randomPositive() % 5, false, false);
            actors[actor].x = spawnPoint[0];
            actors[actor].y = spawnPoint[1];
            actors[actor].timer = 80;
        }
    }
}
