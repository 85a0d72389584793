import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static final int SCR_W = 132, SCR_H = 176;

    public static final int HALF_W = 66;

    private static final int GS_START = 1, GS_PLAY = 2, GS_FREEZE = 3, GS_CLEAR = 4, GS_RESULT = 5,
            GS_LOSE = 6, GS_MENU = 7, GS_MAP = 8, GS_RELOAD = 9, GS_COMPLETE = 10, GS_TITLE = 11;

    // Message picker
    public static final int MSG_COMPLETE_01 = 79;
    private static final int MSG_TITLE_BANNER = 92;
    private static final int MSG_RELOAD_LABEL = 80;
    private static final int MSG_COMPLETE_03 = 81;

    public static short[][] shortTables;
    public static byte[] resourceData = new byte[28938];
    public static int keyMask;
    public static int frameCount;
    public static int frameIndex;
    public static int[] intTable;
    public static int tickCount;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int drawColor;
    public static Graphics offscreenGraphics = null;
    public static int screenWidth = 132;
    public static int startTime;
    public static int elapsedTime;
    public static int frameDelta;
    public static int cursorPos;
    public static int rowIndex;
    public static int scrollStep;
    public static int tileIndex;
    public static int unitCount;
    public static byte[] settings;
    public static String[] labels = new String[96];
    public static Graphics screenGraphics;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataStream;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean paused;
    public static boolean frameUpdated;
    public static boolean needsRedraw;
    public static int blockCount;
    public static int delayTime;
    public static int eventCode;
    public static int fadeLevel;
    public static int gaugeValue;
    public static int hudHeight;
    public static int jumpTimer;
    public static int keyCode;
    public static int[] valueTable = new int[140];
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int velocityY;
    public static int originX;
    public static int originY;
    public static int zoomLevel;
    public static int animFrame;
    public static int animTimer;
    public static int animStep;
    public static int animSpeed;
    public static byte[] levelData;
    public static int stageStartTime;
    public static int stageTimer;
    public static int spawnCount;
    public static boolean startReady;
    public static int itemCount;
    public static int itemIndex;
    public static int waveIndex;
    public static int waveTimer;
    public static Sprite[] sprites;
    public static int[] laneHead;
    public static int laneCount;
    public static int laneIndex;
    public static int laneTimer;
    public static int attackTimer;
    public static int attackCount;
    public static int pprob;
    public static int battleMode;
    public static int bonusTimer;
    public static int cameraX;
    public static int NPC_SPR;
    public static int horizonX;
    public static int horizonY;
    public static int backgroundY;
    public static boolean dragging;
    public static boolean canEscape;
    public static boolean aligned;
    public static int effectTimer;
    public static int effectIndex;
    public static int effectCount;
    public static int popupTimer;
    public static int popupX;
    public static int popupY;
    public static int popupValue;
    public static int comboTimer;
    public static int comboValue;
    public static int bonusCount;
    public static int markerX;
    public static int markerY;
    public static int markerTimer;
    public static int shotX;
    public static int shotY;
    public static int shotSpeed;
    public static int shotTimer;
    public static int pathOffset;
    public static int missCount;
    public static int tallyC;
    public static int hitTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeTimer;
    public static int shakeOffset;
    public static Sprite bossShot;
    public static boolean bossAlert;
    public static int resultTimer;
    public static int resultStep;
    public static int resultValue;
    public static int menuStart;
    public static int currentLevel;
    public static int cooldownEnd;
    public static int selectedLevel;
    public static int levelLimitLow;
    public static int levelLimitHigh;
    public static int markerIndex;
    public static boolean blockLoaded;
    public static int scoreThreshold;
    public static int pickTimer;
    public static int pickIndex;
    public static String statusMessage;
    public static String messageText;
    public static int textIndex;
    public static int textEndTime;
    public static int textStartTime;
    public static int textStep;
    public static int textNextTime;
    public static int textSteps;
    public static boolean exitRequested;
    public static int coinCount;
    public static int levelOnes;
    public static int difficulty;
    public static int lastLevel;
    public static int gameMode;
    public static int maxLevelReached;
    public static int pendingState;
    public static int pendingTime;
    public static int maxChain;
    public static int scoreDelta;
    public static int maxHitSize;
    public static int dodgeCount;
    public static int hitCount;
    public static int chainCount;
    public static int spawnSide;
    public static int tickCounter;
    public static int bonusValue;
    public static int failStreak;
    public static int chainStreak;
    public static int HUD_DY;
    public static int gprob;
    public static int gprobMax;
    public static boolean isFiring;
    public static int KIND_SHELL;
    public static int nameStartTime;
    public static int tallyA;
    public static int tickDeadline;
    public static int focusSlot;
    public static int blinkTimer;
    public static int lastWaveTick;
    public static int blinkPhase;
    public static boolean shakeActive;
    public static int pathLength;
    public static int touchStartX;
    public static int touchCurrentX;
    public static boolean held;
    public static boolean barVisible;
    public static boolean isFirstRun;
    public static int Hype;
    public static int FOE_SPRS;
    public static int Hero;
    public static int dX;
    public static boolean tilesLoaded;
    public static boolean soundsLoaded;
    public static int clockTime;
    public static int tickDelta;
    public static int roundStart;
    public static boolean justStarted;


    private static boolean updateSpawnTimer() {
        if (cooldownEnd > 0) {
            if (clockTime > cooldownEnd) {
                if (selectedLevel == 0) {
                    // This raises scoreThreshold one step every 200 ms until it reaches the next
                    // multiple of 10 at or above maxLevelReached. Example: maxLevelReached=23
                    // gives a target of 30.
                    if (scoreThreshold < 10 * ((maxLevelReached + 9) / 10)) {
                        scoreThreshold++;
                        cooldownEnd = clockTime + 200;
                    } else {
                        // menuStart is only moved forward here, never back, so a longer hold set
                        // elsewhere is kept.
                        if (menuStart < clockTime + 1200) {
                            menuStart = clockTime + 1200;
                        }
                        drawLevelLabel(1);
                        cooldownEnd = 0;
                    }
                } else {
                    if (levelLimitHigh == 17) {
                        pickTimer = 50;
                    } else {
                        pickTimer = 100;
                    }
                    // pickTimer is the time per marker step, 50 when levelLimitHigh is 17 and
                    // otherwise 100. The next check runs half a step later.
                    cooldownEnd = clockTime + pickTimer / 2;
                    if (markerIndex < 0) {
                        pickIndex = clockTime;
                        markerIndex = levelLimitHigh;
                    } else {
                        // The marker moves one position per elapsed pickTimer, measured from the
                        // first pass, which is when pickIndex was recorded.
                        markerIndex = levelLimitHigh
                                + (clockTime - pickIndex) / pickTimer;
                    }
                    // When the marker reaches the midpoint of the two limits, the next level
                    // counts as reached, so maxLevelReached takes currentLevel + 1.
                    if (markerIndex == (levelLimitLow + levelLimitHigh) >> 1) {
                        maxLevelReached = currentLevel + 1;
                    }
                    // Once the marker passes levelLimitLow, the level is stored and this pick
                    // sequence ends. cooldownEnd then adds an 800 ms pause.
                    if (markerIndex > levelLimitLow) {
                        setDifficulty(currentLevel + 1);
                        selectedLevel = 0;
                        cooldownEnd = clockTime + 800;
                    }
                }
            }
            // While a cooldown is active, or while menuStart is unset or still in the future, this
            // returns true. Only a false result lets the caller load the level.
            return true;
        } else if (menuStart == 0 || clockTime <= menuStart) {
            return true;
        } else {
            return false;
        }
    }


    private static void resetTextState() {
        statusMessage = null;
        textEndTime = 0;
        textIndex = 0;
    }


    private static void showMessage(int id, int duration) {
        textIndex = id;
        textStartTime = elapsedTime;
        if (duration > 0) {
            // A duration of 0 or less is stored unchanged. A negative value keeps the message up
            // until it is cleared, because isMessageExpired ignores negative end times.
            textEndTime = elapsedTime + duration;
        } else {
            textEndTime = duration;
        }
        statusMessage = labels[id];
        if (id == MSG_TITLE_BANNER) {
            drawLabel(0, statusMessage, 116, 180224, true);
        } else if (id == MSG_COMPLETE_01) {
            // The box bottom sits two pixels above the height of the 1024 font, measured up from
            // y=164.
            int boxTop = 164 - measureWidth(1024) - 2;
            messageText = labels[91];
            // Placeholders 1 to 6 in labels[91] are replaced with the run statistics, in the same
            // order as below.
            messageText = replacePlaceholder(messageText, difficulty + "", 1);
            messageText = replacePlaceholder(messageText, levelOnes + "", 2);
            messageText = replacePlaceholder(messageText, scoreDelta + "", 3);
            messageText = replacePlaceholder(messageText, chainCount + "", 4);
            messageText = replacePlaceholder(messageText, maxChain + "", 5);
            messageText = replacePlaceholder(messageText, maxHitSize + "", 6);
            textStep = 0;
            // The first line reveal waits 900 ms, 600 ms of which match the box grow-in time in
            // drawMessage.
            textNextTime = elapsedTime + 600 + 300;
            drawBoxText(0, messageText, 0, 13, SCR_W,
                    boxTop - 13, 11, 5, 15, true);
            int lh = measureWidth(0);
            // This counts the text lines that fit in the box height, leaving one line height as
            // margin. The count is capped at 6, and fewer than 2 counts as 0.
            textSteps = (barHeight - lh) / lh;
            if (textSteps > 6) {
                textSteps = 6;
            }
            if (textSteps < 2) {
                textSteps = 0;
            }
            if (textSteps > 0) {
                // An end time of -1 keeps the summary up until it is cleared. If no lines fit, the
                // plain label is drawn instead.
                textEndTime = -1;
            } else {
                drawLabel(0, statusMessage, 116, SCR_H, true);
            }
        }
    }


    private static void clearMessage() {
        textEndTime = 0;
        statusMessage = null;
    }


    private static boolean isMessageExpired() {
        boolean expired = false;
        // Negative end times never expire, and an end time of 0 expires at once.
        if (textEndTime >= 0 && elapsedTime > textEndTime) {
            expired = true;
        }
        return expired;
    }


    private static void advanceCountdown() {
        // One line is revealed every 300 ms. The last two step values are skipped, because
        // reaching textSteps - 2 adds one more step here.
        if (elapsedTime > textNextTime && textStep < textSteps - 2) {
            textStep++;
            textNextTime = elapsedTime + 300;
            // The sound step grows from 1 to 4 as the reveal nears its final line.
            if (textStep == textSteps - 2) {
                advanceStep(4, 1);
            } else if (textStep == textSteps - 3) {
                advanceStep(3, 1);
            } else if (textStep == textSteps - 4) {
                advanceStep(2, 1);
            } else {
                advanceStep(1, 1);
            }
            if (textStep == textSteps - 2) {
                textStep++;
            }
        }
    }


    private static void drawMessage() {
        if (statusMessage != null) {
            if (textIndex == MSG_TITLE_BANNER) {
                int titleSweepY = 44;
                if (elapsedTime - textStartTime > 3000) {
                    // After 3 s the title slides up at SCR_W pixels per 3 s. Example: at 4.5 s it
                    // sits at 44 - 66 = -22.
                    titleSweepY = 44
                            - (elapsedTime - textStartTime - 3000) * SCR_W
                            / 3000;
                }
                drawColor = 0;
                screenGraphics.setColor(16772570);
                drawIcon(0, 8, titleSweepY, 0);
            } else if (textIndex == MSG_COMPLETE_01 && textSteps != 0) {
                int SPELL_TREEstocks = barX;
                int Saga = barY;
                int DAMAGE_NEXT = barWidth;
                int PRALL_ELEMENT = barHeight;
                drawDialog(statusMessage, DAMAGE_NEXT + 8, Saga - 13, true);
                // During the first 600 ms the box height grows linearly from 0 up to barHeight.
                if (textStartTime + 600 > elapsedTime) {
                    PRALL_ELEMENT = PRALL_ELEMENT
                            * (elapsedTime - textStartTime) / 600;
                }
                screenGraphics.setColor(2578572);
                screenGraphics.fillRect(SPELL_TREEstocks, Saga, DAMAGE_NEXT,
                        PRALL_ELEMENT);
                // The frame is drawn 2 px above the fill and 4 px taller. The four nested
                // rectangles each step in 1 px to form a bevel.
                Saga -= 2;
                PRALL_ELEMENT += 4;
                fillBand(0, Saga + 1, SCR_W, SCR_H - Saga);
                screenGraphics.setColor(9133628);
                screenGraphics.drawRect(SPELL_TREEstocks, Saga, DAMAGE_NEXT - 1,
                        PRALL_ELEMENT - 1);
                screenGraphics.setColor(12610593);
                screenGraphics.drawRect(SPELL_TREEstocks + 1, Saga, DAMAGE_NEXT - 3,
                        PRALL_ELEMENT - 2);
                screenGraphics.setColor(16753987);
                screenGraphics.drawRect(SPELL_TREEstocks + 2, Saga, DAMAGE_NEXT - 5,
                        PRALL_ELEMENT - 3);
                screenGraphics.setColor(9133628);
                screenGraphics.drawRect(SPELL_TREEstocks + 3, Saga, DAMAGE_NEXT - 7,
                        PRALL_ELEMENT - 4);
                fillBand(0, 0, SCR_W, SCR_H);
                screenGraphics.setColor(16772570);
                // Text is drawn only after the grow-in animation has finished.
                if (textStartTime + 600 < elapsedTime) {
                    // Title text
                    int boxBottom = Saga + PRALL_ELEMENT;
                    int titleY = boxBottom + (164 - boxBottom - measureWidth(1024) >> 1);
                    screenGraphics.setColor(16772570);
                    drawColor = 4609658;
                    drawText(1024, labels[42], HALF_W,
                            titleY, 17);
                    // Dialog line by line
                    fillBand(barX + 3,
                            barY, DAMAGE_NEXT - 6,
                            PRALL_ELEMENT - 3);
                    int lh = measureWidth(0);
                    // The textSteps + 1 line heights are centered vertically inside the box.
                    int y = barY + (PRALL_ELEMENT - (textSteps + 1) * lh >> 1);
                    String line = "";
                    int p2 = 1;
                    int len = messageText.length();
                    int p = 0;
                    int sss = 0;
                    while (sss <= textStep) {
                        // Each pass takes the next '\n'-delimited segment, starting at index 1.
                        // When the end of the string is reached, its last character is cut off by
                        // the substring.
                        for (int k = p2; k < len; k++) {
                            if (messageText.charAt(k) == '\n' || k == len - 1) {
                                line = messageText.substring(p2, k);
                                p2 = k + 1;
                                break;
                            }
                        }
                        // The first few segments are skipped depending on textSteps, so that only
                        // the ones that fit are shown. Empty segments add half a line of space and
                        // do not count as a shown line.
                        if (p >= 4 || !(textSteps == 2 || textSteps == 3 && p >= 1 || textSteps == 4 && p >= 2 || textSteps == 5 && p >= 3)) {
                            if (line.length() > 0) {
                                drawText(0, line, HALF_W, y, 17);
                                y += lh;
                                sss++;
                            } else {
                                y += lh >> 1;
                                p--;
                            }
                        }
                        p++;
                    }
                    fillBand(0, 0, SCR_W,
                            SCR_H);
                }
            } else {
                drawDialog(statusMessage, 0, 58, true);
            }
        }
    }

    private static void initNewGame() {
        Hype = 13874050;
        FOE_SPRS = 393;
        Hero = 383;
        dX = 319;
        clockTime = 0;
        tickDelta = 0;
        resetState();
        releaseScript();
        releaseTileData();
        tilesLoaded = false;
        soundsLoaded = false;
        blockLoaded = false;
        gameMode = 0;
        // load game info
        maxLevelReached = settings[3];
        // A negative stored value is clamped to 0.
        if (maxLevelReached < 0) {
            maxLevelReached = 0;
        }
        byte level = settings[2];
        // A stored level of 0 also sets settings[5]. The level is then clamped to the range 1..30.
        if (level == 0) {
            settings[5] = 1;
        }
        if (level < 1) {
            level = 1;
        }
        if (level > 30) {
            level = 30;
        }
        lastLevel = -1;
        // A level splits into a tier of 10 and a position within it. Example: 23 gives difficulty
        // 3 and levelOnes 3.
        difficulty = (level + 9) / 10;
        levelOnes = 1 + (level - 1) % 10;
        initSprites();
        resetCounters();
        gprob = 0;
        gprobMax = 474173;
        // gprob was just set to 0, so this branch is never taken.
        if (gprob > 237087) {
            gprob = 237087;
            gprobMax = 237087;
        }
    }

    private static void resetCounters() {
        tallyA = 0;
        nameStartTime = 0;
        spawnSide = 0;
        tickCounter = 0;
        chainCount = 0;
        hitCount = 0;
        dodgeCount = 0;
        maxChain = 0;
        maxHitSize = 0;
        bonusValue = 2;
        coinCount = 0;
        failStreak = 0;
        chainStreak = 0;
        isFiring = false;
        bossAlert = false;
        pendingTime = 0;
        held = false;
        tallyC = 0;
        pathOffset = 0;
        isFirstRun = true;
        focusSlot = -1;
        blinkTimer = 0;
        lastWaveTick = 0;
        shakeActive = false;
        blinkPhase = 0;
        clockTime = 0;
        tickDelta = 0;
    }

    private static void loadTileSet() {
        loadTileBank(2);
        loadPalette(2);
        tilesLoaded = true;
    }

    private static void loadSoundSet() {
        loadSoundBank(0);
        soundsLoaded = true;
    }

    private static void applyDifficulty() {
        // Tiles, sounds and the palette are reloaded only when the difficulty has changed since
        // the last call. lastLevel=-1 forces a reload.
        if (difficulty != lastLevel) {
            stageTimer = 0;
            if (!tilesLoaded) {
                loadTileSet();
            }
            if (!soundsLoaded) {
                loadSoundSet();
            }
            if (difficulty == 3) {
                FOE_SPRS = 235;
                Hero = 225;
                dX = 161;
                Hype = 12618071;
                loadPalette(4);
            } else if (difficulty == 2) {
                FOE_SPRS = 314;
                Hero = 304;
                dX = 240;
                Hype = 5530995;
                loadPalette(5);
            } else if (difficulty == 1) {
                FOE_SPRS = 393;
                Hero = 383;
                dX = 319;
                Hype = 13874050;
                loadPalette(6);
            }
            lastLevel = difficulty;
            resetView();
        }
        stageTimer = -1;
    }

    private static void saveGame(int level, int sub) {
        settings[4] = 1;
        try {
            // The level is stored as a single byte, (level-1)*10+sub. Example: level 2, sub 4
            // gives 14.
            settings[2] = (byte) ((level - 1) * 10 + sub);
            saveOptions();
            // save game info
            byteBuffer = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteBuffer);
            // When sub is 11, this carries over into the next level with levelOnes 1. Example: (2,
            // 11) is stored as 3 and 1.
            dataStream.writeInt(level + (sub - 1) / 10);
            dataStream.writeInt(1 + (sub - 1) % 10);
            dataStream.writeInt(coinCount);
            dataStream.writeInt(bonusValue);
            dataStream.writeInt(tickCounter);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataStream = null;
            writeRecord("savegame", data);
        } catch (Exception ex) {
        }
        updateMusicOption();
    }


    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                difficulty = dataInput.readInt();
                levelOnes = dataInput.readInt();
                coinCount = dataInput.readInt();
                bonusValue = dataInput.readInt();
                tickCounter = dataInput.readInt();
                byteInput = null;
                dataInput = null;
                isFirstRun = false;
                return true;
            } catch (Exception ex) {
            }
        }
        // A missing or unreadable record resets the run counters. Fields read before the failure
        // keep their new values.
        resetCounters(); // fail
        return false;
    }

    private static void clearSaveFlag() {
        settings[4] = 0;
        updateMusicOption();
        saveOptions();
    }

    private static void setDifficulty(int level) {
        // The value is truncated to a byte in settings[3].
        settings[3] = (byte) level;
        maxLevelReached = level;
        updateSfxOption();
        saveOptions();
    }

    private static void startNewRun() {
        changeState(0);
        HUD_DY = 237087;
        stageStartTime = startTime;
        clockTime = 0;
        tickDelta = 0;
        exitRequested = false;
        needsRedraw = true;
        pendingTime = 0;
        clearMessage();
        initEnemies();
        initLevelData();
        initAnimStates();
        initGame();
        initMenu();
        resetTextState();
        resetHudOnStart();
        changeState(GS_RELOAD);
    }

    private static void releaseResources() {
        releaseLevelData();
        releaseEnemies();
        clearAnimStates();
        clearHud();
        lastLevel = -1;
    }


    private static void requestExit() {
        exitRequested = true;
    }


    private static void handleKeyPress(int key) {

        if (gameMode == GS_PLAY) {
            if (matchesKey(key, 262165)) {
                advanceEnemyAnim();
            }
            if (matchesKey(key, 131097)) {
                finishAttack();
            }
            if (matchesKey(key, 59)) {
                restartGame();
            }
            return;
        }
        if (gameMode == GS_RESULT) {
            if (matchesKey(key, 59)) {
                restartGame();
            } else if (matchesKey(key, 327688)) {
                clearMessage();
            }
            return;
        }
        if (gameMode == GS_RELOAD) {
            if (matchesKey(key, 131101)
                    || matchesKey(key, 131103)) {
                if (isMenuIdle() && currentLevel < 30 && currentLevel < maxLevelReached) {
                    drawLevelLabel(1);
                }
                markMenuOpened();
            } else if (matchesKey(key, 131099)
                    || matchesKey(key, 131105)) {
                if (isMenuIdle() && currentLevel > 1) {
                    drawLevelLabel(-1);
                }
                markMenuOpened();
            } else if (matchesKey(key, 262148)) {
                resetMenuTimer();
                markMenuOpened();
            } else if (matchesKey(key, 59)) {
                restartGame();
            }
            return;
        }
        if (matchesKey(key, 59)) {
            restartGame();
        }
    }



    private static void handleSteer(int key) {
        if (gameMode == GS_PLAY || gameMode == GS_MENU) {
            if (!dragging) {
                if (matchesKey(key, 131089)) {
                    // Steering is ignored while dragging. Each key press shifts pprob by 7710.
                    pprob -= 7710;
                }
                if (matchesKey(key, 131091)) {
                    pprob += 7710;
                }
            }
        }
    }

    private static void setPendingState(int state, int delay) {
        pendingTime = clockTime + delay;
        pendingState = state;
    }

    private static void changeState(int state) {
        // Re-entering the current state does nothing, so the entry actions run only once.
        if (gameMode == state) {
            return;
        }
        switch (state) {
            case GS_START:
                touchStartX = clockTime + 500;
                playCurrentSound();
                startReady = false;
                roundStart = clockTime;
                justStarted = true;
                break;
            case GS_FREEZE:
                showMessage(MSG_RELOAD_LABEL, 10000);
                // All 120 sprite slots are assumed to exist. Active sprites get damage 500.
                for (int i = 0; i < 120; i++) {
                    if (sprites[i].isActive) {
                        sprites[i].damage = 500;
                    }
                }
                // A freeze uses up one bonus. The freeze state switches to GS_LOSE once bonusValue
                // drops below 0.
                bonusValue--;
                barVisible = true;
                resetBattle();
                endRound();
                isFiring = false;
                break;
            case GS_CLEAR:
                resetBattleState();
                focusSlot = -1;
                endRound();
                isFiring = false;
                shakeActive = false;
                aligned = false;
                break;
            case GS_RESULT:
                showMessage(MSG_COMPLETE_01, 3000);
                resetBattle();
                resetBattleState();
                playCurrentSound();
                isFirstRun = false;
                break;
            case GS_LOSE:
                showMessage(MSG_COMPLETE_03, 3000);
                endRound();
                clearSaveFlag();
                break;
            case GS_MENU:
                settings[2] = 1;
                saveOptions();
                setPendingState(GS_TITLE, 20000);
                showMessage(MSG_TITLE_BANNER, 6000);
                clearSaveFlag();
                currentLevel = 1;
                difficulty = 1;
                levelOnes = 1;
                tickDeadline = clockTime + 2000;
                gprob = 0;
                gprobMax = 0;
                cameraX = 0;
                NPC_SPR = HUD_DY + 663060;
                pprob = NPC_SPR;
                canEscape = true;
                horizonY = 152;
                scoreDelta = 0;
                aligned = false;
                break;
            case GS_MAP:
            case GS_COMPLETE:
                resetBattleState();
                touchCurrentX = clockTime + 500;
                break;
            case GS_RELOAD:
                boolean b = false;
                if (isFirstRun) {
                    // Level selection opens only on the first run, when more than one level has
                    // been reached and there is no prior state.
                    if (maxLevelReached > 1 && gameMode == 0) {
                        b = true;
                    }
                }
                openLevelMenu(b);
                break;
            case GS_TITLE:
                touchCurrentX = clockTime + 3000;
                spawnEffect(HUD_DY + 254430, 427907, scoreDelta, 3000,
                        93);
                break;
            default:
                break;
        }
        gameMode = state;
    }


    private static boolean checkGameOver() {
        tickDelta = frameDelta;
        // The frame delta is capped at 250 ms, so a long stall cannot make the game clock jump.
        if (tickDelta > 250) {
            tickDelta = 250;
        }
        clockTime += tickDelta;

        // Once an exit is requested, no more state updates happen, although the clock still
        // advances.
        if (exitRequested) {
            return false;
        }
        frameUpdated = true;
        // A pendingTime of 0 means nothing is scheduled. Otherwise the scheduled state is applied
        // once and the schedule is cleared.
        if (pendingTime != 0 && clockTime > pendingTime) {
            changeState(pendingState);
            pendingTime = 0;
        }
        switch (gameMode) {
            case GS_START:
                if (clockTime > touchStartX) {
                    changeState(GS_PLAY);
                }
                break;
            case GS_PLAY:
                updateAutoMove();
                updateAnimTimers();
                updateCamera();
                updateCombo();
                updateEnemies();
                updateShakeEffect();
                updateLanes();
                updateHealthBar();
                advanceAnimation(isFiring);
                if (justStarted && clockTime - roundStart > -1) {
                    justStarted = false;
                }
                break;
            case GS_FREEZE:
                boolean b = allLanesEmpty();
                updateAnimTimers();
                updateHealthBar();
                updateCombo();
                updateEnemies();
                updateLanes();
                advanceAnimation(true);
                // When the lanes first empty, the message end time is set 1.5 s ahead. The freeze
                // then resolves when the message expires.
                if (!b && allLanesEmpty()) {
                    textEndTime = clockTime + 1500;
                } else if (isMessageExpired()) {
                    if (bonusValue < 0) {
                        changeState(GS_LOSE);
                    } else {
                        resumeRound();
                        changeState(GS_PLAY);
                    }
                }
                break;
            case GS_CLEAR:
                updateAnimTimers();
                updateCamera();
                updateCombo();
                updateEnemies();
                updateLanes();
                int o;
                if (focusSlot >= 0 && (o = laneHead[focusSlot]) >= 0
                        && sprites[o].state < KIND_SHELL
                        && sprites[o].damage != 0) {
                    // The reward scales with pathLength beyond KIND_SHELL. The result is in coins
                    // and also counts toward scoreDelta.
                    int s = 50 * (pathLength - KIND_SHELL) / 26985;
                    spawnEffect(sprites[o].posX, sprites[o].posY, s, 1400,
                            93);
                    coinCount += s;
                    scoreDelta += s;
                    sprites[o].damage = 0;
                    removeHead(focusSlot);
                    // The lane head is cleared after the reward, so the reward is paid only once.
                    laneHead[focusSlot] = -1;
                    setPendingState(GS_RESULT, 1500);
                    playCurrentSound();
                    advanceStep(0, 1);
                }
                break;
            case GS_RESULT:
                if (isMessageExpired()) {
                    // The save uses the next sub-level. levelOnes itself is incremented later, in
                    // GS_COMPLETE.
                    saveGame(difficulty, levelOnes + 1);
                    changeState(GS_COMPLETE);
                }
                updateCombo();
                updateEnemies();
                updateLanes();
                updateCamera();
                advanceCountdown();
                break;
            case GS_LOSE:
                updateCombo();
                if (isMessageExpired()) {
                    changeState(GS_MAP);
                }
                break;
            case GS_MENU:
                updateEnemies();
                updateCamera();
                if (clockTime > tickDeadline) {
                    if (pendingTime > clockTime + 1500) {
                        enqueueWeightedSpawn(0, 0);
                        enqueueType14Spawn(0, 0);
                    }
                    tickDeadline = clockTime + 500;
                    NPC_SPR = HUD_DY + 508860;
                    if (pprob > NPC_SPR) {
                        canEscape = false;
                    }
                }
                if (pprob > NPC_SPR || (!canEscape && pprob > HUD_DY + 254430)) {
                    // pprob falls back by 200 per ms until it reaches NPC_SPR, or HUD_DY + 254430
                    // once escape is disabled.
                    pprob -= tickDelta
                            * 200;
                }
                break;
            case GS_MAP:
                if (clockTime > touchCurrentX) {
                    exitRequested = true;
                    checkHighScore(coinCount);
                    resetCounters();
                }
                break;
            case GS_RELOAD:
                if (!updateSpawnTimer()) {
                    loadLevel();
                }
                break;
            case GS_COMPLETE:
                if (clockTime > touchCurrentX) {
                    levelOnes++;
                    changeState(GS_RELOAD);
                }
                break;
            case GS_TITLE:
                updateEnemies();
                updateCamera();
                updateSpawns();
                if (clockTime > touchCurrentX) {
                    exitRequested = true;
                    checkHighScore(coinCount);
                    resetCounters();
                }
                break;
            default:
                break;
        }
        return true;
    }


    private static void updateHealthBar() {
        if (isAttackFrame()) {
            return;
        }
        if (bossAlert) {
            int damage = bossShot.posY;
            int attr = 500;
            if (battleMode == 1) {
                attr = 750;
                if (clockTime >= bonusTimer) {
                    battleMode = 0;
                }
            } else if (bossShot.kind == 4) {
                attr = 750;
            }
            // The shot moves 500 units per ms, or 750 in battle mode 1 or for kind 4. Battle mode
            // 1 ends at bonusTimer.
            int step = tickDelta * attr;
            bossShot.posY -= step;
            if (chooseTarget(damage) == 0) {
                if (bossShot.posY < 0) {
                    clearPending();
                }
            } else {
                clearPending();
            }
        }
    }


    private static void renderScene() {
        switch (gameMode) {
            case 0:
                break;
            case GS_START:
            case GS_MAP:
            case GS_COMPLETE:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCR_W, SCR_H);
                drawStatusBar();
                break;
            case GS_MENU:
            case GS_TITLE:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCR_W, SCR_H);
                drawScene();
                drawEnemies();
                drawEffects();
                drawMessage();
                break;
            case GS_RELOAD:
                drawLevelMap();
                break;
            default:
                drawTiles();
                renderUnitsA();
                drawObjects();
                renderUnitsB();
                drawPlayerMarker();
                drawScene();
                drawSprites();
                drawEnemies();
                drawEffects();
                drawStatusBar();
                drawScorePopup();
                drawMessage();
                break;
        }
        needsRedraw = false;
    }

    // Fast integer approximation of the distance between two points.
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        int result;
        int minD = dx < dy ? dx : dy;
        int maxD = dx < dy ? dy : dx;
        // Weights 441/1024 for the shorter leg and 1007/1024 for the longer approximate the
        // Euclidean length without a square root. Example: dx=30, dy=40 gives (30*441 + 40*1007 -
        // 40*40) >> 10 = 52141 >> 10 = 50.
        result = (minD * 441) + (maxD * 1007);
        // The 40/1024 correction on the longer leg applies only when it is under 16 times the
        // shorter one. Past that, the line is close to an axis and 1007/1024 of the longer leg
        // alone is already near the true length.
        if (maxD < (minD << 4)) {
            result -= maxD * 40;
        }
        // The sum is a fixed-point value scaled by 1024, so shifting right by 10 returns it in the
        // input units. Leg products near 2^21 can overflow int, so coordinates should stay well
        // below that.
        result = result >> 10;
        return result;
    }


    private static void updateShakeEffect() {
        blinkTimer += blinkPhase;
        // The blink offset steps by one each frame until it reaches 0 (shown) or -10 (hidden),
        // then stops.
        if (blinkTimer == 0 || blinkTimer == -10) {
            blinkPhase = 0;
        }
        if (clockTime > lastWaveTick) {
            if (!shakeActive && blinkTimer == -10) {
                blinkPhase = 1;
                lastWaveTick = clockTime + 7000;
            } else if (shakeActive && blinkTimer == 0) {
                blinkPhase = -1;
                lastWaveTick = clockTime + 7000;
            } else {
                // If neither transition applies, the check is retried about every 437 ms and
                // shakeActive is cleared.
                lastWaveTick = clockTime + 437;
                shakeActive = false;
            }
        }
    }

    private static void drawScorePopup() {
        if ((gameMode == GS_PLAY
                || gameMode == GS_CLEAR
                || gameMode == GS_RESULT
                || gameMode == GS_FREEZE)
                && blinkTimer > -10) {
            drawFrame(130, HALF_W, blinkTimer, 17, 0);
            drawNumber(coinCount, HALF_W, blinkTimer + 8,
                    33, 120, 1);
        }
    }


}
