import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] pixelBuffer = new byte[28938];
    public static Image[] images = new Image[384];
    public static int[] imageTransforms = new int[384];
    public static int decodeWidth;
    public static int decodeHeight;
    public static int decodePalette;
    public static int[] decodePixels;
    public static boolean[] soundBankLoaded;
    public static int currentSound;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player p, String s, Object o) {
        }
    };
    public static Player audioPlayer;
    public static boolean soundInitialized = false;
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallPlainFont = Font.getFont(0, 0, 8);
    public static int textOutlineColor;
    public static int currentFontId = -1;
    public static int currentFontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    public static int frameCount;
    public static int timerElapsed;
    public static int gameState;
    public static int nextGameState;
    public static boolean paused;
    public static int pauseTimer;
    public static boolean repaintNeeded;
    public static int timerLast;
    public static int timerDelta;
    public static int keyCode;
    public static int keyRepeat;
    public static int timerStart;
    public static int[] softKeys = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] resourceIndex;
    public static int[] resourceOffsets;
    public static boolean resourceOpen;
    public static boolean loadingDone;
    public static int resourcePosition;
    public static DataInputStream input;
    public static String[] texts = new String[96];
    public static int[] keyTimes = new int[20];
    public static boolean[] flags = new boolean[188];
    public static boolean[] keyStates = new boolean[20];
    public static int loadProgress = 0;
    public static boolean loading;
    public static Graphics graphics;
    public static boolean interrupted = false;
    public static boolean visible;
    public static ByteArrayOutputStream saveByteStream;
    public static DataOutputStream saveOutput;
    public static ByteArrayInputStream loadByteStream;
    public static DataInputStream loadInput;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static boolean running = false;
    public static int frameDelay;
    public static Object lock = new Object();
    public static boolean exitRequested;
    public static boolean menuActive;
    public static boolean dialogActive;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gameOver;
    public static int score;
    public static String message;
    public static int[] highScores = new int[5];
    public static int[] highScoreLevels = new int[5];
    public static int[] levelStats = new int[30];
    public static int level;
    public static int lives;
    public static int bonus;
    public static int timeLeft;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerDirection;
    public static int playerFrame;
    public static int playerState;
    public static int playerTimer;
    public static int[] menuItems;
    public static String[] menuLabels;
    public static int menuSelection;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTop;
    public static int[] textLineWidths = new int[140];
    public static String[] textLines = new String[140];
    public static String[] wrappedLines = new String[140];
    public static boolean textWrapped;
    public static int textLineCount;
    public static int textScroll;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textPage;
    public static int textPageCount;
    public static int cameraX;
    public static int cameraY;
    public static String titleText;
    public static String subtitleText;
    public static int dialogTimer;
    public static boolean dialogVisible;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static byte[] mapTiles;
    public static byte[] mapFlags;
    public static boolean mapLoaded;
    public static boolean mapDirty;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean scrolling;
    public static int scrollX;
    public static int scrollY;
    public static boolean shaking;
    public static int shakeTimer;
    public static String playerName;
    public static Random random;
    public static int[] sineTable;
    public static int randomSeed;
    public static String statusText;
    public static int spriteCount;
    public static Sprite[] sprites;
    public static int[] spriteOrder;
    public static int activeSprites;
    public static int spawnTimer;
    public static int spawnIndex;
    public static boolean spawning;
    public static int enemyCount;
    public static int enemyKilled;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int itemCount;
    public static int[] itemX;
    public static int[] itemY;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int animFrame;
    public static int animTimer;
    public static int effectTimer;
    public static int effectType;
    public static boolean effectActive;
    public static boolean flashActive;
    public static boolean fadeActive;
    public static int cellCount;
    public static Cell[] cells;
    public static String hintText;
    public static int hintTimer;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static int fadeColor;
    public static int[] colors;
    public static int backgroundColor;
    public static int borderColor;
    public static int textColor;
    public static int highlightColor;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleLife;
    public static byte[] particleType;
    public static int particleCount;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusTimer;
    public static short[] levelData;
    public static int levelWidth;
    public static int levelHeight;
    public static int startX;
    public static int startY;
    public static int exitX;
    public static int exitY;
    public static int goalCount;
    public static int goalReached;
    public static Sprite playerSprite;
    public static Sprite targetSprite;
    public static boolean victory;
    public static boolean defeat;
    public static int[] stageTimes;
    public static int stageIndex;
    public static int stageCount;
    public static int moveCount;
    public static int turnCount;
    public static int selectedX;
    public static int selectedY;
    public static int hoverX;
    public static int hoverY;
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    public static int swapX;
    public static int swapY;
    public static boolean swapping;
    public static short[] undoBuffer;
    public static int undoCount;
    public static boolean undoAvailable;
    public static int hintX;
    public static int hintY;
    public static int hintDelay;
    public static String scoreText;
    public static int displayScore;
    public static int targetScore;
    public static boolean newRecord;
    public static String levelText;
    public static String timeText;
    public static int clockMinutes;
    public static int clockSeconds;
    public static int clockTicks;
    public static int warningTimer;
    public static int blinkTimer;
    public static int blinkPhase;
    public static boolean blinkVisible;
    public static int arrowX;
    public static int arrowY;
    public static int arrowFrame;
    public static int iconX;
    public static int iconY;
    public static int iconFrame;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barValue;
    public static int barMax;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int popupType;
    public static int transitionTimer;
    public static int transitionType;
    public static int transitionStep;
    public static int loadStage;
    public static int loadTotal;
    public static int splashTimer;
    public static int splashFrame;
    public static int logoX;
    public static int logoY;
    public static boolean splashDone;
    public static int creditsScroll;
    public static int creditsLines;
    public static int helpPage;
    public static int helpPageCount;
    public static int optionIndex;
    public static int optionCount;
    public static int confirmIndex;
    public static int confirmType;
    public static boolean confirmVisible;
    public static int[] tweenValues;
    public static int tweenStep;
    public static int tweenDuration;
    public static int tweenFrom;
    public static int tweenTo;
    public static int tweenIndex;
    public static byte[] recordData;
    public static int recordSize;
    public static int recordId;
    public static int saveSlot;
    public static int saveVersion;
    public static int saveCount;
    public static boolean saveExists;
    public static boolean saveDirty;
    public static boolean loadRequested;
    public static int bgOffset;
    public static int bgSpeed;
    public static int bgLayer;
    public static int bgFrame;
    public static int bgTimer;
    public static boolean starsVisible;
    public static boolean cloudsVisible;
    public static int cloudX;
    public static int cloudY;
    public static int starPhase;
    public static int waveOffset;
    public static int waveSpeed;
    public static boolean waveActive;
    public static int exitTimer;
    public static boolean exitConfirmed;

    private static void loadPalettes() {
        if (palettesLoaded) return;
        try {
            openResource("p", 0L);
            int pCount;
            // Counts are stored as one byte and read signed, so adding 256 maps -1..-128 back to
            // 128..255; a palette holds at most 255 entries.
            if ((pCount = input.readByte()) < 0) pCount += 256;
            palettes = new short[pCount][];
            for (int p = 0; p < pCount; p++) {
                int cCount;
                if ((cCount = input.readByte()) < 0) cCount += 256;
                palettes[p] = new short[cCount];
                // Entry 0 is never read from the stream and stays 0, because colour index 0 is
                // always drawn as transparent.
                for (int c = 1; c < cCount; c++)
                    palettes[p][c] = input.readShort();
            }
            // Only set after every palette is read, so a failed read leaves palettes unloaded and
            // the next call tries again; the exception itself is dropped.
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Writes the source pixels, read row by row from pixelBuffer, into decodePixels mirrored
     * horizontally and/or vertically without swapping width and height.
     */
    private static void copyPixelRows(boolean flipH, boolean flipV) {
        int inc = 1, l = 0, i = 0, p = 0;
        if (flipH) {
            inc = -1;
            i += decodeWidth - 1;
            // A horizontal flip walks each row right to left, so after a row the index sits one
            // before that row's start; adding two widths jumps to the last pixel of the next row.
            // Example: width 4, the first row fills 3..0 and ends at -1, and +8 gives 7.
            if (!flipV) l = decodeWidth * 2;
        }
        if (flipV) {
            i += decodeWidth * (decodeHeight - 1);
            // A vertical flip starts on the last row and moves forward, so after a row the index
            // sits at the start of the following row; subtracting two widths lands on the row
            // above.
            if (!flipH) l = -decodeWidth * 2;
        }
        // With both flips the write index simply runs backwards from the last pixel, so no row
        // adjustment is needed and l stays 0.
        for (int j = 0; j < decodeHeight; j++) {
            for (int k = 0; k < decodeWidth; k++) {
                int c, v;
                // Bytes are signed in Java; adding 256 gives palette indexes 0..255.
                if ((c = pixelBuffer[p]) < 0) c += 256;
                short color = palettes[decodePalette][c];
                v = 0;
                // RGB565 to opaque ARGB; index 0 is transparent
                if (c != 0)
                    v = (color & 31) << 3 | ((color >> 5) & 63) << 2 << 8
                            | ((color >> 11) & 31) << 3 << 16 | 255 << 24;
                decodePixels[i] = v;
                i += inc;
                p++;
            }
            i += l;
        }
    }

    /**
     * Writes the source pixels into decodePixels transposed, so the result is decodeHeight wide
     * and decodeWidth tall, for the quarter-turn transforms. Each source pixel steps the write
     * index by one output row (decodeHeight), and l moves it back to the next column.
     */
    private static void copyPixelCols(boolean flipH, boolean flipV) {
        // Default case: after a source row the index has moved down width rows, so adding
        // -width*height+1 returns to the top of the next output column. Example: 3x2 source, row 0
        // fills 0,2,4, ends at 6, and -6+1 gives 1.
        int inc = decodeHeight, l = -decodeWidth * decodeHeight + 1, i = 0, p = 0;
        if (flipH && flipV) {
            inc = -decodeHeight;
            // Both flips: the index walks backwards from the last output pixel, and l undoes the
            // -width*height steps and moves one column left.
            l = decodeHeight * decodeWidth - 1;
            i += decodeWidth * decodeHeight - 1;
        } else if (flipH) {
            // Flip H: start in the last output column and move one column left per source row.
            l = -decodeHeight * decodeWidth - 1;
            i += decodeHeight - 1;
        } else if (flipV) {
            // Flip V: start on the bottom output row, walk upward, then move one column right.
            l = decodeHeight * decodeWidth + 1;
            inc = -decodeHeight;
            i += decodeHeight * (decodeWidth - 1);
        }
        for (int j = 0; j < decodeHeight; j++) {
            for (int k = 0; k < decodeWidth; k++) {
                int c, v;
                // Same signed-byte correction as in the row copy.
                if ((c = pixelBuffer[p]) < 0) c += 256;
                short color = palettes[decodePalette][c];
                v = 0;
                // The transform copies do not report transparency; decodeImage's flag from the
                // base image is reused.
                if (c != 0)
                    v = (color & 31) << 3 | ((color >> 5) & 63) << 2 << 8
                            | ((color >> 11) & 31) << 3 << 16 | 255 << 24;
                decodePixels[i] = v;
                i += inc;
                p++;
            }
            i += l;
        }
    }

    // Fills decodePixels for the given transform; returns true when width and height swap
    private static boolean applyTransform(int transform) throws Exception {
        boolean swap = false;
        // Transforms 1, 3, 6 and 7 are transposed and swap the output dimensions; drawImage relies
        // on this same set when it computes anchor offsets. Unknown values leave decodePixels all
        // zero, which is fully transparent.
        switch (transform) {
            case 1:
                copyPixelCols(true, false);
                swap = true;
                break;
            case 2:
                copyPixelRows(true, true);
                break;
            case 3:
                copyPixelCols(false, true);
                swap = true;
                break;
            case 4:
                copyPixelRows(true, false);
                break;
            case 5:
                copyPixelRows(false, true);
                break;
            case 6:
                copyPixelCols(false, false);
                swap = true;
                break;
            case 7:
                copyPixelCols(true, true);
                swap = true;
                break;
            default:
                break;
        }
        return swap;
    }

    // Finds the image slot for a graphic with the given transform; 15 marks the end of its variants
    private static int findImage(int id, int transform) {
        // The image slot of a base graphic comes from resourceIndex starting at entry 51; its
        // transformed variants follow it in consecutive slots.
        int i = resourceIndex[51 + id];
        if (transform != 0) {
            int p;
            do {
                // Each slot holds the transform of the next slot's image, so when a match is found
                // i has already moved onto that variant. If the 15 marker is reached first, the
                // slot returned is that last variant rather than a match.
                if ((p = imageTransforms[i]) == 15) return i;
                i++;
            } while (p != transform);
        }
        return i;
    }

    private static int getImageHeight(int id) {
        int i = findImage(id, 0);
        // An image that has not been loaded measures 0 by 0 instead of throwing.
        if (images[i] == null) return 0;
        return images[i].getHeight();
    }

    private static int getImageWidth(int id) {
        int i = findImage(id, 0);
        if (images[i] == null) return 0;
        return images[i].getWidth();
    }

    private static void loadImageGroup(int group) {
        // resourceIndex entries from 43 give the first image slot of each group; the next group's
        // entry bounds this one, so the table has one more entry than there are groups.
        int i = resourceIndex[43 + group];
        loadPalettes();
        // A group counts as loaded once its first slot holds an image, and then it is not read
        // again.
        if (images[i] != null) return;
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            // decodeImage returns the slot after the base image and all its variants, so the loop
            // moves forward by a whole graphic each time.
            for (; i < resourceIndex[43 + (group + 1)]; i = decodeImage(i)) onUpdate(2, i);
            closeResource();
        } catch (Exception e) {
        }
    }

    private static int decodeImage(int i) {
        try {
            int w = input.readUnsignedShort(), h = input.readUnsignedShort();
            int pal = input.readUnsignedByte();
            // For palette 255 this reads four bytes per pixel, yet only w*h bytes are decoded
            // below, each as an index into palettes[255].
            readBytes(0, (pal == 255 ? w * 4 : w) * h, pixelBuffer);
            boolean trans = false;
            // This array is handed to createRGBImage, so each variant below gets a new array
            // instead of reusing it.
            int[] d = new int[w * h];
            decodeWidth = w;
            decodeHeight = h;
            decodePalette = pal;
            decodePixels = d;
            for (int j = 0; j < w * h; j++) {
                int c;
                if ((c = pixelBuffer[j]) < 0) c += 256;
                short color = palettes[pal][c];
                int v = 0;
                if (c != 0)
                    v = (color & 31) << 3 | ((color >> 5) & 63) << 2 << 8
                            | ((color >> 11) & 31) << 3 << 16 | 255 << 24;
                else
                    trans = true;
                d[j] = v;
            }
            images[i] = Image.createRGBImage(d, w, h, trans);
            int variants;
            // Only the low four bits give the number of variants, so a graphic has at most 15.
            if ((variants = input.readByte() & 15) > 0) {
                for (int k = 0; k < variants; k++) {
                    decodePixels = new int[w * h];
                    byte transform = input.readByte();
                    boolean swap = applyTransform(transform);
                    // Every variant goes one slot past the current one, because i is advanced
                    // after each variant.
                    if (!swap) images[i + 1] = Image.createRGBImage(decodePixels, w, h, trans);
                    else {
                        images[i + 1] = Image.createRGBImage(decodePixels, h, w, trans);
                    }
                    // Records the transform of the image in slot i+1, in the layout findImage
                    // expects.
                    imageTransforms[i] = transform;
                    i++;
                    decodePixels = null;
                }
                // Marks the end of this graphic's variants for findImage. A graphic with no
                // variants gets no marker, so findImage with a non-zero transform would run into
                // the next graphic's slots.
                imageTransforms[i] = 15;
            }
        } catch (Exception e) {
        }
        // An exception leaves the remaining slots of this graphic empty, and the group loop
        // carries on from here.
        return i + 1;
    }

    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int w = getImageWidth(id);
        int h = getImageHeight(id);
        // Quarter-turn transforms swap the image's dimensions, so anchor offsets must be computed
        // on the swapped size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        x -= anchorOffsetX(anchor, w);
        y -= anchorOffsetY(anchor, h);
        // Anchor 0 is passed because the anchor has already been applied to x and y by hand.
        graphics.drawImage(images[findImage(id, transform)], x, y, 0);
    }

    private static void initSound() {
        audioPlayer = null;
        currentSound = -1;
        soundBankLoaded = new boolean[2];
        soundData = new byte[6][];
        for (int i = 0; i < 2; i++) soundBankLoaded[i] = false;
        soundInitialized = true;
    }

    private static void loadSoundBank(int bank) {
        if (!soundInitialized) initSound();
        if (soundBankLoaded[bank]) return;
        // resourceIndex from 450 gives a bank's first sound id and from 448 its count;
        // resourceOffsets from 4 give the stream offset of that first sound.
        short id = resourceIndex[450 + bank];
        short len = resourceIndex[448 + bank];
        int offset = resourceOffsets[4 + id];
        try {
            openResource("s", offset);
            for (int i = id; i < id + len; i++) {
                onUpdate(3, i);
                byte type = soundTypes[i];
                int size = resourceOffsets[10 + i];
                // Only types 1 (MIDI) and 11 (tone sequence) are kept in memory; other sounds are
                // skipped so the stream stays aligned.
                if (type != 1 && type != 11) {
                    skipBytes((long) size);
                } else {
                    // resourceIndex from 452 maps a sound id to its soundData slot; there are six
                    // such slots.
                    short dest = resourceIndex[452 + i];
                    soundData[dest] = new byte[size];
                    readBytes(0, size, soundData[dest]);
                }
            }
            // Marked loaded only when the whole bank was read; after an exception the bank is read
            // again on the next request.
            soundBankLoaded[bank] = true;
        } catch (Exception a) {
        }
    }

    private static void playMidi(int i, int l) {
        stopSound();
        try {
            audioPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
            audioPlayer.prefetch();
            audioPlayer.addPlayerListener(playerListener);
            if (l != 1) {
                // A loop count of 1 keeps the player's default single play; 0 means loop forever,
                // which the player API expresses as -1.
                if (l == 0) l = -1;
                audioPlayer.setLoopCount(l);
            }
            audioPlayer.start();
        } catch (Exception a) {
        }
    }

    private static void playTone(int i) {
        stopSound();
        try {
            audioPlayer = Manager.createPlayer("device://tone");
            audioPlayer.realize();
            ToneControl c;
            (c = (ToneControl) audioPlayer.getControl("ToneControl")).setSequence(soundData[i]);
            audioPlayer.start();
        } catch (Exception a) {
        }
    }

    private static void playSound(int id, int l) {
        byte type = soundTypes[id];
        // settings[0] of 0 turns sound off; type 0 means the sound has no data.
        if (settings[0] == 0 || type == 0) return;
        stopSound();
        short i = resourceIndex[452 + id];
        if (type == 1) playMidi(i, l);
        else if (type == 11) playTone(i);
        // Set even if creating the player failed, so a later stopSound(id) still resets the state.
        currentSound = id;
    }

    private static void stopSound(int id) {
        if (id == currentSound) stopSound();
    }

    private static void stopSound() {
        // With nothing playing audioPlayer may be null, so this guard keeps stop/close from being
        // called on it.
        if (currentSound == -1 || !soundInitialized) return;
        try {
            audioPlayer.stop();
            audioPlayer.close();
        } catch (Exception a) {
        }
        audioPlayer = null;
        currentSound = -1;
    }

    private static int anchorOffsetX(int anchor, int w) {
        // Bit values follow the Graphics anchors: HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32; LEFT
        // and TOP need no offset.
        if ((anchor & 1) != 0) {
            return w >> 1;
        }// HCENTER
        else if ((anchor & 8) != 0) {
            return w;
        }// RIGHT
        return 0;
    }

    private static int anchorOffsetY(int anchor, int h) {
        if ((anchor & 2) != 0) {
            return h >> 1;
        }// VCENTER
        else if ((anchor & 32) != 0) {
            return h;
        }// BOTTOM
        return 0;
    }

    private static void drawString(int i, String s, int x, int y, int anchor)
    {
        // Bits 0-6 choose the font; bit 512 adds a shadow and bit 1024 an outline, both drawn in
        // textOutlineColor under the text.
        setFont(graphics, i & 127);
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        if ((i & 512) != 0) {// Shadow
            graphics.drawString(s, x - 1, y + 1, anchor);
        }
        if ((i & 1024) != 0) {// Outline
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        // The caller's colour is restored so only the outline uses textOutlineColor.
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    private static int stringWidth(int i, String s) {
        Font font = getFont(i);
        return font.stringWidth(s);
    }

    private static Font getFont(int i) {
        // Only ids 0, 1, 2 and 16 are defined; any other id gives null here and -1 from
        // getFontHeight.
        switch (i & 127) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallPlainFont;
            default:
                return null;
        }
    }

    private static void setFont(Graphics g, int i) {
        i &= 127;
        // Skips setFont when the same font was already set on this Graphics in the same frame; the
        // frame check forces one reset per frame.
        if (fontGraphics == g && currentFontFrame == frameCount && currentFontId == i) return;
        fontGraphics = g;
        currentFontFrame = frameCount;
        currentFontId = i;
        g.setFont(getFont(i));
    }

    private static int getFontHeight(int i) {
        switch (i & 127) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallPlainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHorizontalLine(int x0, int y, int x1) {
        if (x1 < x0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }
        // The end point is excluded, so equal ends draw nothing.
        graphics.fillRect(x0, y, x1 - x0, 1);
    }

    private static void drawVerticalLine(int x, int y0, int y1) {
        if (y1 < y0) {
            int tmp = y0;
            y0 = y1;
            y1 = tmp;
        }
        graphics.fillRect(x, y0, 1, y1 - y0);
    }

    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        // Three compare-and-swap steps sort the vertices by y, so y0 <= y1 <= y2.
        if (y1 < y0) { int t = y1; y1 = y0; y0 = t; t = x1; x1 = x0; x0 = t; }
        if (y2 < y1) { int t = y2; y2 = y1; y1 = t; t = x2; x2 = x1; x1 = t; }
        if (y1 < y0) { int t = y1; y1 = y0; y0 = t; t = x1; x1 = x0; x0 = t; }

        // Triangles fully above the screen or below row 176 are skipped; everything else is cut by
        // the clip.
        if (y2 < 0 || y0 > 176) return;

        int h1 = y1 - y0, h2 = y2 - y0, h3 = y2 - y1;
        int xl = 0;
        int xr = 0;
        int k = 0, l = 0, m = 0;
        // 8.8 fixed-point edge slopes
        if (h1 != 0) k = ((x1 - x0) << 8) / h1;
        if (h2 != 0) l = ((x2 - x0) << 8) / h2;
        if (h3 != 0) m = ((x2 - x1) << 8) / h3;
        for (int y = y0; y < y1; y++) {
            drawHorizontalLine(x0 + (xl >> 8), y, x0 + (xr >> 8));
            xl += k;
            xr += l;
        }
        // The long edge from vertex 0 continues in xr; only the short edge starts again from
        // vertex 1.
        xl = 0;
        for (int i = y1; i < y2; i++) {
            drawHorizontalLine(x1 + (xl >> 8), i, x0 + (xr >> 8));
            xl += m;
            xr += l;
        }
    }

    private static void resetTimer() {
        // Milliseconds are cut to int; only differences from timerStart are meaningful.
        timerStart = (int) System.currentTimeMillis();
        timerElapsed = 0;
        timerLast = 0;
        timerDelta = 0;
        resetFrame();
    }
}
