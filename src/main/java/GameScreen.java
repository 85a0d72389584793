/*
 * Runs a chain-shooting game on a 132x176 MIDP GameCanvas, with nearly all state held in static
 * fields. run() is the body of gameThread: it reads the packed resource tables, then loops through
 * advanceClock, processKeys, either updateMenu or updateGame, and a blocking repaint whose paint
 * callback goes through drawScreen. The platform callbacks keyPressed, keyReleased, hideNotify and
 * showNotify only record events or set flags; the game thread acts on them in its next pass. Play
 * keeps up to three linked lanes of pooled Sprite balls moving along a fixed-point path, a shooter
 * that inserts balls into them, and a pool of falling Cell items. gameMode drives the level state
 * machine through changeState and updateGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Colour tables read by loadPalettes from resource p: one short array per palette, each entry
     * an RGB565 colour. Entry 0 of every palette is never read from the stream, and pixels with
     * index 0 are drawn transparent.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Scratch buffer that holds the raw bytes of one graphic while decodeImage converts it. Its
     * size bounds the largest graphic: w*h bytes for a palette graphic, or w*h*4 bytes for a
     * palette-255 graphic.
     */
    public static byte[] pixelBuffer = new byte[28938];
    /**
     * Decoded image slots. A graphic's base slot comes from resourceIndex[51 + id], and its
     * transformed variants occupy the slots that follow it.
     */
    public static Image[] images = new Image[384];
    /**
     * For slot i, the transform code of the variant stored in slot i + 1. The value 15 marks that
     * no further variant follows, which is where findImage stops.
     */
    public static int[] imageTransforms = new int[384];
    /**
     * Width, height, palette and output array of the graphic being decoded. decodeImage shares
     * them with copyPixelRows and copyPixelCols, which read them here instead of taking
     * parameters.
     */
    public static int decodeWidth;
    public static int decodeHeight;
    public static int decodePalette;
    public static int[] decodePixels;
    /**
     * One flag per sound bank, set by loadSoundBank, so that each of the two banks is read from
     * resource s only once.
     */
    public static boolean[] soundBankLoaded;
    /**
     * Sound id last started by playSound, or -1 when nothing is playing. stopSound uses it to
     * decide whether there is a player to stop and close.
     */
    public static int currentSound;
    /**
     * Sound bytes indexed by the slot number in resourceIndex[452 + id]. Only MIDI (type 1) and
     * tone (type 11) sounds are stored here.
     */
    public static byte[][] soundData;
    /**
     * Listener attached to every MIDI player; its callback does nothing, so the end of a sound is
     * not tracked.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player p, String s, Object o) {
        }
    };
    public static Player audioPlayer;
    public static boolean soundInitialized = false;
    /**
     * Fonts by font id: 0 small bold, 1 medium bold, 2 large bold, 16 small plain. They are built
     * from the MIDP face, style and size constants (proportional 64, bold 1, small 8, medium 0,
     * large 16).
     */
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallPlainFont = Font.getFont(0, 0, 8);
    /**
     * Colour used by drawString for its shadow and outline passes. Callers set it before each draw
     * that asks for an effect.
     */
    public static int textOutlineColor;
    /**
     * Font cache for setFont: the font id, frame number and Graphics last applied. paint resets
     * currentFontId to -1, so the first string of each paint sets its font again.
     */
    public static int currentFontId = -1;
    public static int currentFontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Current clip rectangle, kept so that applyClip can set it again. It starts as the full
     * 132x176 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    /**
     * frameCount counts calls to advanceClock. frameTime is the smoothed time in ms since
     * startTime. gameTime is smoothed time that accumulates only while inGame and not paused.
     * frameDelta is how far frameTime moved in the last frame.
     */
    public static int frameCount;
    public static int frameTime;
    public static int gameTime;
    public static int frameDelta;
    /**
     * blinkOn flips every 300 ms of frameTime. Menus force it on after a key press so that the
     * highlighted entry shows at once.
     */
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean gamePaused;
    public static int currentTime;
    public static int previousTime;
    public static int keyCode;
    public static int keyRepeat;
    /**
     * System time cut to int at resetTimer. All clock values are differences from it, so the cut
     * does not matter.
     */
    public static int startTime;
    /**
     * Raw times of the last four frames, oldest first. advanceClock averages over them.
     */
    public static int[] timeHistory = new int[4];
    /**
     * Six bytes stored in record store ropt. Index 0 turns sound on, 2 holds the level a new run
     * starts at (1 to 30), 3 the furthest level reached, 4 is 1 while a saved run exists, and 5 is
     * 1 when the aim dots show.
     */
    public static byte[] settings;              // 设置信息
    /**
     * Six type bytes from the header of resource i, indexed by sound id: 1 plays as MIDI, 11 plays
     * as a tone sequence, and 0 is silent.
     */
    public static byte[] soundTypes;
    /**
     * 751 shorts from resource i used as lookup tables at fixed offsets. Text block bounds start
     * at 38, image groups at 43, graphic slots at 51, sound banks at 448 and 450, sound slots at
     * 452, menu data at 458 and 541, and menu items at 551 in groups of four. isKeyDown and
     * equalsKey also read key groups from it.
     */
    public static short[] resourceIndex;
    /**
     * 208 ints from resource i. Text block offsets start at 0, sound bank offsets at 4 and sound
     * sizes at 10. From 16 come triples of file index, offset and length for the b<n> data chunks.
     */
    public static int[] resourceOffsets;
    /**
     * Set once initGame has begun. Loading progress is only drawn after that.
     */
    public static boolean startup;
    /**
     * Makes the next loading paint draw the boxed loading message instead of the loading screen.
     * The paint and layoutText both clear it.
     */
    public static boolean loadingTextPending;
    public static int resourcePosition;
    /**
     * The one open resource stream. initStream replaces it and closeStream sets it to null, so
     * only one resource is read at a time.
     */
    public static DataInputStream stream;
    /**
     * Localised strings, filled block by block by loadTexts; each block's index range comes from
     * resourceIndex.
     */
    public static String[] texts = new String[96];
    /**
     * Key events queued by keyPressed and keyReleased as table indexes (code + 63);
     * keyQueuePressed tells a press from a release. processKeys applies the whole queue and
     * empties it each frame.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code, indexes 0 to 187. It is set and cleared only by
     * processKeys.
     */
    public static boolean[] keyDown = new boolean[188];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueCount = 0;
    /**
     * Set by the key callbacks. The repaint wait loops in run and editText keep yielding while it
     * is set, so a burst of keys is gathered before the next frame.
     */
    public static boolean inputReceived;
    /**
     * Graphics of the paint in progress. Every draw helper uses it, so they may only run inside
     * paint.
     */
    public static Graphics graphics;
    /**
     * Lets paint draw only when requestRepaint asked for it; any other system paint returns at
     * once and leaves the screen as it is.
     */
    public static boolean repaintRequested = false;
    public static boolean visible;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean keyUp;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static GameMidlet midlet;
    /**
     * Thread that runs run(). shutdown sets it to null, and every loop in run and editText returns
     * when it sees null.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean running = false;
    public static int frameDelay;
    public static Object lock = new Object();
    /**
     * Set by requestExit or at the end of a run. updateGame then returns false, so run frees the
     * game and goes back to the menu.
     */
    public static boolean exitRequested;
    public static boolean menuActive;
    public static boolean dialogActive;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gameOver;
  /**
   * Score of the run. saveGame stores it and submitHighScore offers it to the table when the run
   * ends.
   */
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
    /**
     * Item ids of the open list menu in display order, filled by setupMenu; itemCount holds how
     * many are in use.
     */
    public static int[] menuItems = new int[30];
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
    public static int shooterMaxX;               // 瞄准位置的右边界
    public static int beamEndTime;
    public static short[] levelData;
    public static int levelWidth;
    public static int levelHeight;
    public static int startX;
    public static int startY;
    public static int exitX;
    public static int repeatKindChance;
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
    public static int rewardTextX;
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
    public static int streamCurrentSize;
    public static int auxState;
    public static int ambientAdd;
    public static int hotspotHeight;
    public static int historyCount;
    public static int averageDelta;
    public static int loadingDots;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static boolean redrawAll;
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
    /**
     * Stack of open menus, at most five deep; menuDepth indexes the top. menuSelectionStack keeps
     * each lower menu's selected row so that popMenu can restore it.
     */
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int menuDepth;
    public static int selectedIndex;
    /**
     * Type of the open menu from the menu data: 0 is a list of items, 1 is scrolling text, 2 is
     * the high score screen.
     */
    public static int menuType;
    public static int menuTitleId;
    /**
     * First list row shown; updateMenu moves it so that selectedIndex stays within visibleRows
     * rows.
     */
    public static int scrollTop;
    public static int pendingMenu;
    public static int returnMenu;
    public static int visibleRows;
    /**
     * Table whose rows are held in myRatingList, or -1 before any table is loaded. The record
     * store name is 420 followed by this number.
     */
    public static int ratingTableId;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int scrollValue;
    /**
     * Arguments of the last layoutText call made with remember set. run lays them out again when a
     * started game is re-entered from the menu.
     */
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    public static boolean textInputActive;
    public static boolean uiLoaded;
    public static int menuValue;
    public static int gameValue;
    public static int resultValue;
    public static int drawValue;
  public static int gameMode;
    public static int keyStates;
    public static int lastFrameTime;
    public static int menuTitle;
    public static int menuWidth;
    public static int menuHeight;
    // Five columns of ten entries: score, rank, level, time in seconds, player id.
    public static int[] myRatingList;
    // Two columns of ten entries: name, extra text.
    public static String[] myNamesList;
    public static int linesPerPage;
    /**
     * Anchor of each laid-out line, or -65535 for a label line whose right-aligned value is in
     * lineValues.
     */
    public static int[] lineAnchors = new int[140];
    public static String[] lineValues = new String[140];
    public static boolean textReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textTop;
    public static int maxLineWidth;
    public static int wrapWidth;
    public static String inputText;
    public static int inputLeftLabel;
    public static int maxInputLength;
    public static int lastDigitKey;
    public static int lastKeyTime;
    public static int charCycleIndex;
    /**
     * Multi-tap tables loaded for name entry. keyChars holds the characters, and the range from
     * keyCharOffsets[d] to keyCharOffsets[d + 1] belongs to digit d.
     */
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputTouched;
    public static int lastLoadTime;
    public static int loadStep;
    public static int loadingBarY;
    public static int splashStep;
    /**
     * Path points as x,y pairs in world fixed point, one column per 65536. loadStage builds them
     * from the stage shorts shifted left by 6.
     */
    public static int[] pathCoords;
  public static int bufferedKeys;
  public static int lastIndex;
  public static int lastTime;
  public static int deltaTime;
  public static int frameIndex;
  public static int stateTimer;
  public static int subState;
  public static int nextState;
  public static boolean soundEnabled;
  public static int menuLeft;
  public static int[] sharedValues = new int[140];
  public static int offsetX;
  public static int offsetY;
  public static int scrollSpeed;
  public static int timerStart;
  public static int timerEnd;
  public static int blinkState;
  public static int anchorX;
  public static int anchorY;
  public static int highScoreScroll;
  public static boolean introSoundPlayed;
  public static int splashEndTime;
  public static int nameFieldWidth;
  /**
   * Eight floating text entries of four ints each: x, y, the value shown and the clockTime at
   * which it expires.
   */
  public static int[] floatingTexts;
  public static int floatingTextIndex;
  public static String floatingLabel;
  public static int wildFrameTime;
  /**
   * Index of the head sprite of each of the three lanes, or -1 when the lane is empty. Each lane
   * is a singly linked list through Sprite.next, with the head as its rearmost ball.
   */
  public static int[] laneHead;
  /**
   * Ball that a just-shot ball is sliding in beside, or -1 while no insertion is running.
   */
  public static int insertAnchor;
  public static int lastKind;
  /**
   * Entries 8 to 11 are set to 1 by resetLevel, so updateAnimTimers never replaces a special shot
   * for lack of matching balls.
   */
  public static int[] kindCounts;          // 各类型（0..6）在场数量
  /**
   * Scratch weight per kind, built by chooseKindFromLeadLane.
   */
  public static int[] kindWeights;
  /**
   * Ball gap used while an insertion settles, indexed by the elapsed time; see ballSpacing.
   */
  public static int[] spacingRamp;
  public static int[] distanceTable;
  public static int levelLength;
  public static int requiredHits;
  /**
   * Level within the current difficulty, 1 to 10. The overall level is (difficulty - 1) * 10 +
   * levelOnes.
   */
  public static int levelOnes;
  /**
   * Level group, 1 to 3. It picks the tile set and shooter image, and loadStage ends the game once
   * it passes 3.
   */
  public static int difficulty;
  /**
   * Shots fired this level, counted by fireShot.
   */
  public static int hitCount;
  public static int cameraLeft;               // 镜头左边缘的世界坐标
  public static int bonusPathPos;
  /**
   * Game clock in ms. updateGame advances it by tickDelta, the frame step capped at 250 ms.
   */
  public static int clockTime;
  public static int tickDelta;
    public static int blockCount;
    public static int boss1State;
    public static int boss1Aim;
    public static int levelUnitTarget;
    public static boolean dataLoaded;
    public static int[] highLevels = new int[5];
    public static String[] recordNames = new String[140];
    public static String[] recordValues = new String[140];
    public static String currentText;
    public static int rewardTextY;
    public static byte[] resourceData;
    public static int insertTime;
    public static int insertDx;
    public static int insertDy;
    public static boolean insertAbove;
    /**
     * Speed limits for the pushing ball at different path stages, read from the stage record;
     * computeUnitSpeed blends between them.
     */
    public static int maxSpeed;
    public static int normalSpeed;
    public static int slowSpeed;
    public static int minSpeed;
    /**
     * Start index in blockData and pair count of the two zone tables and of the blocked-range
     * table, found by loadStage.
     */
    public static int secondZoneCount;
    public static int secondZoneStart;
    public static int firstZoneCount;
    public static int firstZoneStart;
    public static int blockedRangeCount;
    public static int blockedRangeStart;
    /**
     * Score multiplier. It rises with each match made where a gap closed and resets to 1 on a
     * failed match check.
     */
    public static int multiplier;
    /**
     * Path distances at the fractions lineSpanBShare and lineSpanCShare of pathLength, where the
     * pusher's speed changes stage.
     */
    public static int lineSpanB;
    public static int lineSpanC;
    /**
     * Time of the next check in updateScorePanel, which decides whether the score panel slides in
     * or out.
     */
    public static int scorePanelToggleTime;
    public static boolean hideScorePanel;
    /**
     * Approximate length of the whole path in world units; ball path positions run from 0 up to
     * it.
     */
    public static int pathLength;
    public static int pathPointCount;
    /**
     * End time, kind and value of the power-up effect applied to the lanes by applyCellReward.
     */
    public static int effectEndTime;
    public static int effectValue;
    /**
     * Stage bytes: 165 tile numbers (11 rows of 15), 165 flag bytes, the target's row, column and
     * frame at 330 to 332, then the zone and blocked-range tables from 333.
     */
    public static byte[] blockData;
    /**
     * Set during a frame when a ball ran past the path end; updateLanes then moves play to
     * GS_FREEZE.
     */
    public static boolean chainReachedEnd;
    public static int cursorPos;
    public static int tallyC;
    public static int state;
    public static int dir;
    public static int originY;
    public static int spawnPhase;
    public static int stageTimer;
    public static int crashCount;
    public static String[] labels = new String[140];
    public static int avgFrame;
    public static int targetW;
    public static byte[] enabledKinds;
    public static int cursorPos2;
    public static int lastToggleTime;
    public static int nameStartTime;
    public static int blinkNextTime2;
    public static String currentName;
    public static String resultText;
    public static int leadProgress;                // 本帧最靠前的队列进度
    /**
     * Shooter line y in world units. Items that fall to it may be caught, and shots start there.
     */
    public static int baseY;
    /**
     * Aim position in world fixed point, held within shooterMinX to shooterMaxX.
     */
    public static int shooterX;
    /**
     * Shooter state: 0 aiming, 1 beam power-up active, 2 idle with no shots, 3 waiting for
     * reloadTime before the first shot.
     */
    public static int shooterState;
    public static int shooterMinX;               // 瞄准位置的左边界
    public static int shooterStartX;
    public static int shooterImage;
    /**
     * clockTime after which updateCamera may load the next shot.
     */
    public static int reloadTime;
    public static boolean steerKeyHeld;
    /**
     * Set when the player steers. During GS_ENDING, clearing it lets the aim fall back to mid
     * screen.
     */
    public static boolean cameraMoved;
    public static boolean cameraFollowing;           // 镜头是否正在跟随目标
    /**
     * Milliseconds of camera easing not yet used by moveView; it may go negative and carries over
     * between frames.
     */
    public static int accum;
    public static String rewardText;
    public static byte[] enabledTypes;
    /**
     * The shot in the shooter or in flight, and the preview of the next one; only their kind,
     * frame and position fields are used.
     */
    public static Sprite shot;
    public static Sprite nextShot;
    /**
     * shotLoaded means a shot sits in the shooter, shotFlying that it is on its way up. At most
     * one of them is true at a time.
     */
    public static boolean shotLoaded;
    public static boolean shotFlying;
    public static int frameCounter;
    public static int gameTimer;
    /**
     * Balls removed this level through removeNext. The level is cleared when progress reaches
     * threshold and every lane is empty.
     */
    public static int progress;
    /**
     * Range of cameraLeft, computed by setBounds so that a field narrower than the screen is
     * centred.
     */
    public static int cameraMinLeft;
    public static int cameraMaxLeft;
    public static boolean chainNearEnd;             // 有队列接近终点
    public static int nextWarningTime;
    /**
     * Lane the camera follows during GS_CLEAR and GS_RESULT, or -1 while it follows the target
     * tile.
     */
    public static int followLane;
    public static int leadLane;                 // 本帧最靠前的队列
    /**
     * How long the steer keys have been held, starting at -300 so that movement speeds up only
     * after a short hold.
     */
    public static int steerHoldTime;
    public static boolean hudNeedsRedraw;
    /**
     * Set when 110 or more sprites are in use, cleared below 95. While it is set, the next shot is
     * kind 8.
     */
    public static boolean tooManyBalls;
    public static int gameState;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int menuIndex;
    public static int pauseTime;
    public static int fieldLeft;
    public static int fieldTop;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int cellSize;
    public static int dropSpeed;
    public static int dropTimer;
    public static int dropState;
    public static int rewardTextEndTime;
    /**
     * Alternates between 0 and 1 with every item spawned, so items fly off to the left and right
     * in turn.
     */
    public static int spawnSide;
    /**
     * Ring of pending spawn commands, three ints each (type, x, y). enqueueCommand writes at
     * commandHead and dequeueCommand reads at commandTail.
     */
    public static int[] commandQueue;
    public static int commandHead;
    public static int commandTail;
    public static int waveSize;
    public static int[] weights;
    public static int[] rewards;
    /**
     * Number of removed balls needed to clear the level. No new wave starts once progress reaches
     * it.
     */
    public static int threshold;
    /**
     * Fractions of the path length in 1/256ths that loadStage turns into lineSpanA, lineSpanB and
     * lineSpanC.
     */
    public static int lineSpanAShare;
    public static int lineSpanBShare;
    public static int lineSpanCShare;
    /**
     * Score earned in the current level, shown in the summary and at the end.
     */
    public static int levelScore;
    public static int treasures;
    public static int coins;
    /**
     * Coins caught in a row; every 20th gives a coin bonus.
     */
    public static int coinStreak;
    public static int coinBonuses;
	public static int phase = 0;
	public static int rowCount;
	public static int difficultyLevel;
	public static int maxSelect;
	public static int goalX;
	public static int[] candidateMoves;
	public static int spawnCount;
	public static int hudSpacing;
	public static int hudOffset;
	/**
	 * Horizontal speed and arc height of each of the eight debris pieces of an explosion, in
	 * pairs.
	 */
	public static int[] debrisArcs;
	public static int debrisFrame;
	public static int debrisFrameStep;
	public static int explosionX;
	public static int explosionY;
	public static int debrisFrameTime;
	public static int explosionStartTime;
	/**
	 * clockTime after which the level map hands over to the chosen level, or 0 while no exit has
	 * been requested.
	 */
	public static int mapExitTime;
	/**
	 * Level (1 to 30) shown and chosen on the level map.
	 */
	public static int currentLevel;
	/**
	 * clockTime of the next step of the level map animations, or 0 when none is running.
	 */
	public static int cooldownEnd;
	/**
	 * Level whose marker animation is playing, or 0 for none.
	 */
	public static int selectedLevel;
	/**
	 * First and last image of the marker animation picked by setLevelMark.
	 */
	public static int markerLastFrame;
	public static int markerFirstFrame;
	public static int markerIndex;
	public static int menuTextX;
	/**
	 * True when the player may choose a level on the map, false on the automatic pass between
	 * levels.
	 */
	public static boolean levelsOpen;
	/**
	 * Map positions of the 30 levels, loaded once by initMenu.
	 */
	public static short[] levelPositions;
	/**
	 * clockTime until which the map shows the hint text instead of the level name.
	 */
	public static int menuDeadline;
	public static boolean blockLoaded;
	public static int menuX;
	public static int menuY;
	/**
	 * Levels below this are drawn as open on the map; updateLevelMap raises it step by step.
	 */
	public static int revealedLevelLimit;
	/**
	 * Info line of the level map, built by changeLevel.
	 */
	public static String infoText;
	public static int markerFrameTime;
	public static int markerStartTime;
	public static boolean mapExitRequested;
	/**
	 * Furthest level reached, mirrored in settings[3].
	 */
	public static int maxLevelReached;
	public static int statShots;
	public static int lineSpanA;

    public static final int SCR_W = 132, SCR_H = 176;

    public static final int HALF_W = 66;

    /**
     * Values of gameMode. 0 is the state before a run has started and has no name.
     */
    private static final int GS_START = 1, GS_PLAY = 2, GS_FREEZE = 3, GS_CLEAR = 4, GS_RESULT = 5,
            GS_LOSE = 6, GS_ENDING = 7, GS_GAME_OVER = 8, GS_LEVEL_MAP = 9, GS_COMPLETE = 10, GS_FINAL_SCORE = 11;

    // Message picker
    public static final int MSG_LEVEL_DONE = 79;
    /**
     * Text ids that showMessage lays out or builds in a special way.
     */
    private static final int MSG_ENDING_BANNER = 92;
    private static final int MSG_CHAIN_AT_END = 80;
    private static final int MSG_GAME_OVER = 81;
    public static int keyMask;
    public static int tickCount;
    public static int rowIndex;
    public static int scrollStep;
    public static int tileIndex;
    public static int unitCount;
    public static boolean paused;
    public static int delayTime;
    public static int eventCode;
    public static int gaugeValue;
    public static int hudHeight;
    public static int jumpTimer;
    public static int[] valueTable = new int[140];
    public static int velocityX;
    public static int velocityY;
    public static int originX;
    public static int zoomLevel;
    public static int animStep;
    public static int animSpeed;
    public static int itemIndex;
    public static int waveIndex;
    public static int waveTimer;
    public static int laneCount;
    public static int laneIndex;
    public static int laneTimer;
    public static int attackTimer;
    public static int attackCount;
    public static int effectIndex;
    public static int effectCount;
    public static int popupValue;
    public static int comboValue;
    public static int bonusCount;
    public static int markerX;
    public static int markerY;
    public static int markerTimer;
    public static int shotX;
    public static int shotY;
    public static int shotSpeed;
    public static int shotTimer;
    public static int missCount;
    public static int hitTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeOffset;
    public static int resultTimer;
    public static int resultStep;
    public static String statusMessage;
    public static String messageText;
    public static int textIndex;
    public static int textEndTime;
    public static int textStartTime;
    public static int textStep;
    public static int textNextTime;
    public static int textSteps;
    /**
     * Difficulty whose graphics are loaded, or -1 to force applyDifficulty to reload them.
     */
    public static int loadedDifficulty;
    /**
     * State and clockTime of a change scheduled by setPendingState; a pendingTime of 0 means none
     * is scheduled.
     */
    public static int pendingState;
    public static int pendingTime;
    /**
     * Longest combo and largest single match of the level, shown in the summary.
     */
    public static int maxChain;
    public static int maxHitSize;
    /**
     * Lives left beyond the current one. Each freeze uses one, and the run is lost when it drops
     * below 0.
     */
    public static int spareLives;
    public static int blinkNextTime;
    /**
     * Next time GS_ENDING spawns items and moves the aim limit.
     */
    public static int tickDeadline;
    /**
     * Score panel offset, from -10 (hidden) to 0 (shown), and its step per frame.
     */
    public static int scorePanelY;
    public static int scorePanelStep;
    /**
     * Times at which the HUD bar finishes sliding in and sliding out.
     */
    public static int barShowTime;
    public static int barHideTime;
    /**
     * True until the first level result of a session, or until a saved run is loaded. It decides
     * whether the level map opens for selection.
     */
    public static boolean isFirstRun;
    /**
     * First image ids of the edge pieces, markers and tiles of the current difficulty's tile set.
     */
    public static int edgeImageBase;
    public static int markerBase;
    public static int tileBase;
    public static boolean tilesLoaded;
    public static boolean soundsLoaded;
    /**
     * roundStart holds the clockTime at which GS_START began; justStarted is cleared during play
     * once that time has passed.
     */
    public static int roundStart;
    public static boolean justStarted;
    public static int screenState;
    public static int screenMode;
    public static int lastKey;
    public static int heldKeys;
    public static int[] imageOffsets;
    public static String[] highScoreNames;
    public static int textCount;
    public static int messageTimer;
    public static int spawnX;
    public static int spawnY;
    public static int aimAngle;
    public static int aimSpeed;
    public static int aimStep;
    /**
     * Lane that the next wave or entry chain will use; it cycles through 0, 1 and 2.
     */
    public static int queueIndex;
    public static int shotsFired;
    /**
     * waveStartTime is the earliest clockTime for a new wave. nextFlashTime and flashPhase drive
     * the warning flash beside the shooter.
     */
    public static int waveStartTime;
    public static int nextFlashTime;
    public static int flashPhase;
    public static boolean endTriggered;

    /**
     * Reads resource p once: a palette count byte, then for each palette a colour count byte and
     * count - 1 big-endian shorts for entries 1 onward. The bytes are read signed and 256 is added
     * back, so counts up to 255 work. A read error leaves palettesLoaded false with palettes
     * partly filled, so the next call starts over.
     */
    private static void loadPalettes() {
        if (palettesLoaded) return;
        try {
            initStream("p", 0L);
            int pCount;
            if ((pCount = stream.readByte()) < 0) pCount += 256;
            palettes = new short[pCount][];
            for (int p = 0; p < pCount; p++) {
                int cCount;
                if ((cCount = stream.readByte()) < 0) cCount += 256;
                palettes[p] = new short[cCount];
                // Entry 0 is skipped, so an array of cCount entries holds cCount - 1 colours from
                // the stream and its first entry stays 0.
                for (int c = 1; c < cCount; c++)
                    palettes[p][c] = stream.readShort();
            }
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    // The colour of pixel p of a four-bytes-per-pixel graphic, as 0xAARRGGBB
    private static int pixelColor(int p) {
        return (pixelBuffer[4 * p] & 255) << 24 | (pixelBuffer[4 * p + 1] & 255) << 16
                | (pixelBuffer[4 * p + 2] & 255) << 8 | pixelBuffer[4 * p + 3] & 255;
    }

    /**
     * Copies pixelBuffer into decodePixels row by row, mirrored horizontally and/or vertically,
     * keeping the width and height. i is the write index, inc its step within a row and l the
     * extra jump after each row. For a horizontal flip alone, i starts at the end of the first row
     * and walks left; it ends one width back, so l = 2 * width reaches the end of the next row.
     * Example with width 4: row 0 fills 3, 2, 1, 0 and ends at -1, and -1 + 8 = 7. With both flips
     * l stays 0, because walking backwards from the last pixel already does both.
     */
    private static void copyPixelRows(boolean flipH, boolean flipV) {
        int inc = 1, l = 0, i = 0, p = 0;
        if (flipH) {
            inc = -1;
            i += decodeWidth - 1;
            if (!flipV) l = decodeWidth * 2;
        }
        if (flipV) {
            i += decodeWidth * (decodeHeight - 1);
            if (!flipH) l = -decodeWidth * 2;
        }
        for (int j = 0; j < decodeHeight; j++) {
            for (int k = 0; k < decodeWidth; k++) {
                int c, v;
                if ((c = pixelBuffer[p]) < 0) c += 256;
                // The palette lookup is skipped for palette 255, whose pixels carry their own
                // colour.
                short color = decodePalette == 255 ? 0 : palettes[decodePalette][c];
                v = 0;
                // RGB565 to opaque ARGB; index 0 is transparent
                if (decodePalette == 255) v = pixelColor(p);
                else if (c != 0)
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
     * Copies pixels column-wise so that the result is the graphic turned a quarter turn, for the
     * transforms that swap width and height. Each pixel of source row j moves inc = height along
     * the output, one row of an output image whose width is the source height. After a source row,
     * l goes back to the top and one column right. Example for width 3, height 2 with no flips:
     * row 0 goes to 0, 2 and 4, i reaches 6, and l = -6 + 1 takes it to 1, so row 1 fills 1, 3 and
     * 5.
     */
    private static void copyPixelCols(boolean flipH, boolean flipV) {
        int inc = decodeHeight, l = -decodeWidth * decodeHeight + 1, i = 0, p = 0;
        if (flipH && flipV) {
            inc = -decodeHeight;
            l = decodeHeight * decodeWidth - 1;
            i += decodeWidth * decodeHeight - 1;
        } else if (flipH) {
            l = -decodeHeight * decodeWidth - 1;
            i += decodeHeight - 1;
        } else if (flipV) {
            l = decodeHeight * decodeWidth + 1;
            inc = -decodeHeight;
            i += decodeHeight * (decodeWidth - 1);
        }
        for (int j = 0; j < decodeHeight; j++) {
            for (int k = 0; k < decodeWidth; k++) {
                int c, v;
                if ((c = pixelBuffer[p]) < 0) c += 256;
                short color = decodePalette == 255 ? 0 : palettes[decodePalette][c];
                v = 0;
                if (decodePalette == 255) v = pixelColor(p);
                else if (c != 0)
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
        // Codes 1, 3, 6 and 7 turn the graphic a quarter with copyPixelCols, and 2, 4 and 5 mirror
        // it with copyPixelRows. For 0 and any other code decodePixels is left as it was.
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
        // The base slot of graphic id; transform 0 returns it directly.
        int i = resourceIndex[51 + id];
        if (transform != 0) {
            int p;
            // Walks the slots from the base. If imageTransforms[i] is the requested code, i has
            // already stepped to i + 1, which holds that variant. If 15 is met first, that slot is
            // returned.
            do {
                if ((p = imageTransforms[i]) == 15) return i;
                i++;
            } while (p != transform);
        }
        return i;
    }

    /**
     * Height of the untransformed graphic, or 0 while its group is not loaded yet.
     */
    private static int getImageHeight(int id) {
        int i = findImage(id, 0);
        if (images[i] == null) return 0;
        return images[i].getHeight();
    }

    /**
     * Width of the untransformed graphic, or 0 while its group is not loaded yet.
     */
    private static int getImageWidth(int id) {
        int i = findImage(id, 0);
        if (images[i] == null) return 0;
        return images[i].getWidth();
    }

    /**
     * Decodes every graphic of group group from resource g<group> into the slots from
     * resourceIndex[43 + group] up to resourceIndex[44 + group]. A non-null first slot means the
     * group was loaded before, so repeat calls return early. Palettes are loaded first because
     * decoding looks colours up in them.
     */
    private static void loadImageGroup(int group) {
        int i = resourceIndex[43 + group];
        loadPalettes();
        if (images[i] != null) return;
        try {
            initStream(new StringBuffer("g").append(group).toString(), 0L);
            // decodeImage returns the slot after the graphic and its variants, so the loop
            // advances by whole graphics. Each step may draw loading progress.
            for (; i < resourceIndex[43 + (group + 1)]; i = decodeImage(i)) showLoadingProgress(2, i);
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one graphic from the open stream: width and height as unsigned shorts, a palette byte
     * and the pixel bytes, then a variant count in the low 4 bits of the next byte, each variant
     * followed by one transform byte. The base image goes in slot i and the variants in i + 1
     * onward. Returns the slot after the last one written; on a read error the return value still
     * moves on.
     */
    private static int decodeImage(int i) {
        try {
            int w = stream.readUnsignedShort(), h = stream.readUnsignedShort();
            int pal = stream.readUnsignedByte();
            // Palette 255 marks four bytes per pixel (alpha, red, green, blue) instead of a palette
            // index.
            readStream(0, (pal == 255 ? w * 4 : w) * h, pixelBuffer);
            // The image is created with alpha only when some pixel is transparent or the graphic
            // carries its own alpha bytes.
            boolean trans = false;
            int[] d = new int[w * h];
            decodeWidth = w;
            decodeHeight = h;
            decodePalette = pal;
            decodePixels = d;
            // Pixels are converted once for the base image; the transformed variants are built
            // again from pixelBuffer by applyTransform.
            for (int j = 0; j < w * h; j++) {
                int c;
                if ((c = pixelBuffer[j]) < 0) c += 256;
                short color = pal == 255 ? 0 : palettes[pal][c];
                int v = 0;
                if (pal == 255) {
                    v = pixelColor(j);
                    trans = true;
                } else if (c != 0)
                    v = (color & 31) << 3 | ((color >> 5) & 63) << 2 << 8
                            | ((color >> 11) & 31) << 3 << 16 | 255 << 24;
                else
                    trans = true;
                d[j] = v;
            }
            images[i] = Image.createRGBImage(d, w, h, trans);
            int variants;
            // Only the low four bits are the variant count, so at most 15 variants follow a
            // graphic.
            if ((variants = stream.readByte() & 15) > 0) {
                for (int k = 0; k < variants; k++) {
                    decodePixels = new int[w * h];
                    byte transform = stream.readByte();
                    boolean swap = applyTransform(transform);
                    // Quarter-turn variants are created with width and height swapped.
                    if (!swap) images[i + 1] = Image.createRGBImage(decodePixels, w, h, trans);
                    else {
                        images[i + 1] = Image.createRGBImage(decodePixels, h, w, trans);
                    }
                    // Slot i, before the increment, records which transform the slot after it
                    // holds. The final 15 ends the chain for findImage.
                    imageTransforms[i] = transform;
                    i++;
                    decodePixels = null;
                }
                imageTransforms[i] = 15;
            }
        } catch (Exception e) {
        }
        return i + 1;
    }

    /**
     * Draws graphic id with a transform, placing it by a MIDP anchor worked out here. The size of
     * the untransformed graphic is looked up, swapped for quarter-turn transforms, and the anchor
     * offset is subtracted, so Graphics.drawImage is called with anchor 0 (top left). Example: a
     * 10x20 graphic drawn at (66, 88) with anchor 3 (VCENTER | HCENTER) and transform 0 goes to
     * (61, 78).
     */
    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int w = getImageWidth(id);
        int h = getImageHeight(id);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        x -= anchorOffsetX(anchor, w);
        y -= anchorOffsetY(anchor, h);
        graphics.drawImage(images[findImage(id, transform)], x, y, 0);
    }

    /**
     * Resets sound to nothing loaded and nothing playing. loadSoundBank calls it the first time it
     * is needed.
     */
    private static void initSound() {
        audioPlayer = null;
        currentSound = -1;
        soundBankLoaded = new boolean[2];
        soundData = new byte[6][];
        for (int i = 0; i < 2; i++) soundBankLoaded[i] = false;
        soundInitialized = true;
    }

    /**
     * Reads sound bank bank (0 or 1) from resource s once. resourceIndex[450 + bank] is its first
     * sound id and resourceIndex[448 + bank] its count. resourceOffsets[4 + id] is where the bank
     * starts, and each sound's size is resourceOffsets[10 + i]. Sounds of type 1 or 11 are kept in
     * soundData at the slot from resourceIndex[452 + i]; others are skipped so the stream stays
     * aligned. If reading fails, the bank stays unloaded and the next call tries again.
     */
    private static void loadSoundBank(int bank) {
        if (!soundInitialized) initSound();
        if (soundBankLoaded[bank]) return;
        short id = resourceIndex[450 + bank];
        short len = resourceIndex[448 + bank];
        int offset = resourceOffsets[4 + id];
        try {
            initStream("s", offset);
            for (int i = id; i < id + len; i++) {
                showLoadingProgress(3, i);
                byte type = soundTypes[i];
                int size = resourceOffsets[10 + i];
                if (type != 1 && type != 11) {
                    skipBytes(size);
                } else {
                    short dest = resourceIndex[452 + i];
                    soundData[dest] = new byte[size];
                    readStream(0, size, soundData[dest]);
                }
            }
            soundBankLoaded[bank] = true;
        } catch (Exception a) {
        }
    }

    /**
     * Starts soundData[slot] as MIDI. loops 1 keeps the player's default of one play, 0 becomes
     * -1, which MMAPI treats as looping until stopped, and any other value sets that loop count.
     * Errors are ignored.
     */
    private static void playMidi(int slot, int loops) {
        stopSound();
        try {
            audioPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), "audio/midi");
            audioPlayer.prefetch();
            audioPlayer.addPlayerListener(playerListener);
            if (loops != 1) {
                if (loops == 0) loops = -1;
                audioPlayer.setLoopCount(loops);
            }
            audioPlayer.start();
        } catch (Exception a) {
        }
    }

    /**
     * Plays soundData[slot] as a tone sequence through the device tone player. The loop count of
     * playSound does not apply to tones.
     */
    private static void playTone(int slot) {
        stopSound();
        try {
            audioPlayer = Manager.createPlayer("device://tone");
            audioPlayer.realize();
            ((ToneControl) audioPlayer.getControl("ToneControl")).setSequence(soundData[slot]);
            audioPlayer.start();
        } catch (Exception a) {
        }
    }

    /**
     * Plays sound id unless sound is off (settings[0] == 0) or its type is 0. The id maps to a
     * data slot through resourceIndex[452 + id]. Any sound playing is stopped first, so only one
     * player exists at a time. currentSound is recorded even if creating the player failed.
     */
    private static void playSound(int id, int loops) {
        byte type = soundTypes[id];
        if (settings[0] == 0 || type == 0) return;
        stopSound();
        short i = resourceIndex[452 + id];
        if (type == 1) playMidi(i, loops);
        else if (type == 11) playTone(i);
        currentSound = id;
    }

    /**
     * Stops only if id is the sound playing now.
     */
    private static void stopSound(int id) {
        if (id == currentSound) stopSound();
    }

    /**
     * Stops and closes the current player. Exceptions from a player that never started are
     * ignored, and the state is cleared either way.
     */
    private static void stopSound() {
        if (currentSound == -1 || !soundInitialized) return;
        try {
            audioPlayer.stop();
            audioPlayer.close();
        } catch (Exception a) {
        }
        audioPlayer = null;
        currentSound = -1;
    }

    /**
     * Offset from an anchor point to the left edge of something w wide; LEFT and other anchors
     * give 0. HCENTER is tested first, so an anchor with both bits uses half the width.
     */
    private static int anchorOffsetX(int anchor, int w) {
        if ((anchor & 1) != 0) {
            return w >> 1;
        }// HCENTER
        else if ((anchor & 8) != 0) {
            return w;
        }// RIGHT
        return 0;
    }

    /**
     * Vertical counterpart: half the height for VCENTER (2), the full height for BOTTOM (32),
     * otherwise 0, which is how TOP and BASELINE anchors are treated here.
     */
    private static int anchorOffsetY(int anchor, int h) {
        if ((anchor & 2) != 0) {
            return h >> 1;
        }// VCENTER
        else if ((anchor & 32) != 0) {
            return h;
        }// BOTTOM
        return 0;
    }

    /**
     * Draws s in font fontId & 127, with optional effects from higher bits: 512 adds a shadow one
     * pixel down and left, and 1024 adds an outline of four copies offset by one pixel, both in
     * textOutlineColor. The text then goes on top in the colour set before the call, which is
     * saved and restored. An id such as 1024 therefore means font 0 with an outline.
     */
    private static void drawString(int fontId, String s, int x, int y, int anchor)
    {
        setFont(graphics, fontId & 127);
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        if ((fontId & 512) != 0) {// Shadow
            graphics.drawString(s, x - 1, y + 1, anchor);
        }
        if ((fontId & 1024) != 0) {// Outline
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    private static int stringWidth(int fontId, String s) {
        return getFont(fontId).stringWidth(s);
    }

    /**
     * Maps the low 7 bits of a font id to one of the four fonts; other ids give null.
     */
    private static Font getFont(int fontId) {
        switch (fontId & 127) {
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

    /**
     * Skips Graphics.setFont when the same font was already set on the same Graphics during this
     * frame.
     */
    private static void setFont(Graphics g, int fontId) {
        fontId &= 127;
        if (fontGraphics == g && currentFontFrame == frameCount && currentFontId == fontId) return;
        fontGraphics = g;
        currentFontFrame = frameCount;
        currentFontId = fontId;
        g.setFont(getFont(fontId));
    }

    /**
     * Height of the font for a font id, ignoring the effect bits; -1 for ids that have no font.
     */
    private static int getFontHeight(int fontId) {
        switch (fontId & 127) {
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

    /**
     * Records the clip so that applyClip can set it again, then applies it to the current
     * Graphics.
     */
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

    /**
     * Fills a one-pixel-high run from the smaller x up to, but not including, the larger one;
     * equal ends draw nothing.
     */
    private static void drawHorizontalLine(int x0, int y, int x1) {
        if (x1 < x0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }
        graphics.fillRect(x0, y, x1 - x0, 1);
    }

    /**
     * Fills a one-pixel-wide run from the smaller y up to, but not including, the larger one.
     */
    private static void drawVerticalLine(int x, int y0, int y1) {
        if (y1 < y0) {
            int tmp = y0;
            y0 = y1;
            y1 = tmp;
        }
        graphics.fillRect(x, y0, 1, y1 - y0);
    }

    /**
     * Fills a triangle by scanlines. The three swaps sort the vertices so that y0 <= y1 <= y2. The
     * upper half runs from y0 to y1 between edges 0-1 and 0-2, and the lower half from y1 to y2
     * between edges 1-2 and 0-2, with xr carried on from the upper half. Row y2 itself is not
     * drawn. Example: (66,10), (62,14), (70,14) give k = -256 and l = 256, so rows 10 to 13 span
     * 66-66, 65-67, 64-68 and 63-69, and the lower half is empty because y1 equals y2.
     */
    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        if (y1 < y0) { int t = y1; y1 = y0; y0 = t; t = x1; x1 = x0; x0 = t; }
        if (y2 < y1) { int t = y2; y2 = y1; y1 = t; t = x2; x2 = x1; x1 = t; }
        if (y1 < y0) { int t = y1; y1 = y0; y0 = t; t = x1; x1 = x0; x0 = t; }

        // A triangle lying wholly above the screen or below its height is skipped.
        if (y2 < 0 || y0 > SCR_H) return;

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
        xl = 0;
        for (int i = y1; i < y2; i++) {
            drawHorizontalLine(x1 + (xl >> 8), i, x0 + (xr >> 8));
            xl += m;
            xr += l;
        }
    }

    /**
     * Starts the clock from now: all frame times restart at 0 and resetClock clears the frame
     * history.
     */
    private static void resetTimer() {
        // Milliseconds are cut to int; only differences from startTime are meaningful.
        startTime = (int) System.currentTimeMillis();
        frameTime = 0;
        currentTime = 0;
        previousTime = 0;
        resetClock();
    }

    /**
     * Restarts all clock state; frameTime is re-based on the real time so the next advanceClock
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
            timeHistory[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame, and during loading. The raw time since startTime is averaged over up
     * to the last four frames. frameTime moves on by that average and then by a quarter of its
     * remaining distance to the raw time, so it follows real time smoothly. frameDelta is how far
     * frameTime moved. Example: frames 40 ms apart with frameTime 10 ms behind real time: it moves
     * 40 and then 10 / 4 = 2 more, so frameDelta is 42.
     */
    private static void advanceClock() {
        frameCount++;
        previousTime = frameTime;
        currentTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = currentTime - previousTime;
        // Shifts the timestamp window left so timeHistory[3] always holds the newest time and
        // older ones sit at lower indices.
        for (int i = 0; i < 3; i++) timeHistory[i] = timeHistory[i + 1];
        timeHistory[3] = currentTime;
        if (historyCount < 4) historyCount++;
        // With fewer than four samples the window is shorter. On the first call the average is 0,
        // so frameTime moves only by the quarter step.
        averageDelta = (currentTime - timeHistory[4 - historyCount]) / historyCount;
        frameDelta = frameTime;
        frameTime += averageDelta;
        frameTime += (currentTime - frameTime) >> 2;
        frameDelta = frameTime - frameDelta;
        // A large jump (e.g. after the app was suspended) counts as a short step
        if (elapsed < -1000 || elapsed > 1000) frameDelta = 10;
        if (frameDelta < 0) frameDelta = 0;
        // gameTime runs only in a game that is not paused; showMessage and the summary timings use
        // it.
        if (inGame && !gamePaused) gameTime += frameDelta;
        if (frameTime - lastBlinkTime > 300) { blinkOn = !blinkOn; lastBlinkTime = frameTime; }
    }

    /**
     * Reads the six settings bytes from record store ropt. A missing or wrongly sized record is
     * replaced by defaults: all zero except settings[0] = 1, sound on. The defaults are not stored
     * until saveConfig runs.
     */
    private static void loadConfig() {
        settings = loadRMS("ropt");
        if (settings == null || settings.length != 6) {
            settings = new byte[6];
            for (int i = 0; i < 6; i++) settings[i] = 0;
            settings[0] = 1;
            return;
        }
    }

    /**
     * Writes all six settings to record ropt; a failure is ignored.
     */
    private static void saveConfig() {
        saveRMS("ropt", settings);
    }

    /**
     * Reads the fixed-layout header of resource "i": 6 header bytes, 751 shorts into resourceIndex,
     * then 208 ints into resourceOffsets, in that order. On a read error the tables stay partly filled
     * or null.
     */
    private static void loadGameBase() {
        try {
            initStream("i", 0L);
            // The six header bytes are the sound types.
            soundTypes = new byte[6];
            readStream(0, 6, soundTypes);
            resourceIndex = new short[751];
            for (int i = 0; i < 751; i++) resourceIndex[i] = stream.readShort();
            resourceOffsets = new int[208];
            for (int i = 0; i < 208; i++) resourceOffsets[i] = stream.readInt();
            closeStream();
        } catch (IOException ignored) {

        }
    }

    /**
     * Paint dispatcher. A loading paint draws either the boxed loading message, once per request,
     * or the loading screen. Otherwise it draws name entry, the menu, or the game scene, in that
     * order of priority.
     */
    private static void drawScreen() {
        if (drawingLoading) {
            if (loadingTextPending) {
                String text = texts[27];
                // Appends one to three dots, cycling with each loading paint, so the text
                // animates.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = text + '.';
                }
                loadingDots++;
                // The box is sized for the text with all three dots plus a quarter more, so it
                // keeps its size while the dots cycle. The text is placed by that same width, so
                // it starts at the same x each time.
                int textW = stringWidth(0, texts[27] + "...");
                int boxW = textW + (textW >> 2);
                int lineH = smallBoldFont.getHeight();
                int boxY = 88 - (lineH >> 1) - lineH;
                graphics.setColor(0);
                // The first rectangle, one pixel left and two pixels down, sits under the box as a
                // shadow.
                graphics.fillRect(HALF_W - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                graphics.setColor(0);
                graphics.fillRect(HALF_W - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics.setColor(10327168);
                graphics.drawRect(HALF_W - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics.setColor(10327168);
                drawString(0, text, HALF_W - (stringWidth(0, texts[27] + "...") >> 1), 88, 36);
                loadingTextPending = false;
                return;
            }
            drawLoading();
            return;
        }
        if (textInputActive) {
            drawNameEntry();
            return;
        }
        if (!inGame) {
            drawMenu();
            return;
        }
        renderScene();
    }

    /**
     * Called from resource loading loops. Before startup it does nothing; afterwards it advances
     * the clock and lets loadingTick decide whether to repaint, so loading screens animate while
     * the game thread is busy reading. The step and position arguments are not used.
     */
    private static void showLoadingProgress(int step, int position) {
        if (!startup) return;
        advanceClock();
        loadingTick();
        redrawAll = true;
    }

    /**
     * Requests the boxed loading message and waits until it has been painted.
     */
    private static void showLoadingText() {
        loadingTextPending = true;
        redrawLoading();
    }

    /**
     * Platform callback when the canvas is hidden. During the splash, with no prompt open, it
     * feeds the key at resourceIndex[4] as if pressed, which ends the splash once run processes
     * it. Sound stops, and hidden makes run sleep until showNotify.
     */
    public final synchronized void hideNotify() {
        if (splashActive && !promptActive) {
            instance.keyPressed(resourceIndex[4] - 63);
        }
        redrawAll = true;
        stopSound();
        hidden = true;
    }

    /**
     * On return to the screen, held keys are cleared because their releases may have been missed,
     * and a full repaint is requested. During the splash the same key is fed as in hideNotify. If
     * a game was running, resumePending makes run go to the menu on its next pass.
     */
    public final synchronized void showNotify() {
        clearKeys();
        redrawAll = true;
        needsRepaint = true;
        if (splashActive && !promptActive) {
            instance.keyPressed(resourceIndex[4] - 63);
        }
        hidden = false;
        if (inGame) {
            resumePending = true;
        }
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist or reading fails.
     * The store is closed in every case.
     */
    private static byte[] loadRMS(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    /**
     * Writes data as record 1 of the named store, creating the store if needed. An empty store
     * gets a new record; otherwise record 1 is overwritten. Returns false on any failure, and the
     * store is closed either way.
     */
    private static boolean saveRMS(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte[] bytes = out.toByteArray();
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

    /**
     * Closes and drops the shared stream; it is safe to call when none is open.
     */
    private static void closeStream(){
        if (stream != null){
            try {
                stream.close();
            } catch (Exception e){

            }
            stream=null;
        }
    }

    /**
     * Opens resource /fileName as the shared stream and skips start bytes, looping because skip
     * may skip fewer bytes than asked. If opening or skipping throws, stream stays null, because
     * the previous stream was closed first.
     */
    private static void initStream(String fileName, long start){
        try {
            showLoadingProgress(4, (int) start);
            closeStream();
            DataInputStream str = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileName));
            while (start > 0) start -= str.skip(start);
            stream = str;
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads len bytes into buffer from offset, looping over short reads.
     */
    private static void readStream(int offset, int len, byte[] buffer) throws IOException {
        while (len > 0) {
            int read = stream.read(buffer, offset, len);
            offset += read;
            len -= read;
        }
    }

    /**
     * Skips count bytes of the shared stream, looping because skip may skip fewer bytes than
     * asked.
     */
    private static void skipBytes(long count) throws IOException {
        while (count > 0) count -= stream.skip(count);
    }

    /**
     * Reads length bytes at offset in resource b<fileIndex>. buffer is reused when it is large
     * enough and replaced otherwise. The array is returned either way; after an error it holds
     * whatever was read.
     */
    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] buffer) {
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

    /**
     * length is in bytes, so length / 2 big-endian shorts are read. Example: loadShorts(0, 62,
     * 868, null) returns 434 shorts read from byte 62 of b0.
     */
    private static short[] loadShorts(int fileIndex, int offset, int length, short[] buffer) {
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

    /**
     * Loads text block block from resource l once; a non-null first text means the block is
     * already loaded. resourceOffsets[block] is the block's byte offset, and each text is one
     * readUTF string.
     */
    private static void loadTexts(int block) {
        if (texts[resourceIndex[38 + block]] != null) return;
        try {
            initStream("l", resourceOffsets[block]);
            // resourceIndex[38 + block] and resourceIndex[39 + block] give the first and end text index of
            // the block, so block boundaries come from consecutive entries.
            for (int i = resourceIndex[38 + block]; i < resourceIndex[38 + (block + 1)]; i++) {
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
        // Only the first occurrence is replaced, and the placeholder is taken as two characters
        // long, so index must be a single digit.
        return text.substring(0, pos) + value + text.substring(pos + 2, text.length());
    }

    /**
     * Drops queued events and releases all keys. It is used on screen changes so that a key held
     * across them does not act twice.
     */
    private static void clearKeys(){
        keyQueueCount = 0;
        for (int i = 0; i < 188; i++) keyDown[i] = false;
    }

    /**
     * Platform callback. It first wakes the game thread if run is waiting on inputLock in an idle
     * menu, then ignores codes outside -63 to 124. The key is queued as pressed unless it is
     * already down, so auto-repeat presses are dropped. A queue holding 19 events is cleared
     * first, losing them, so the 20 slots never overflow.
     */
    public final synchronized void keyPressed(int code) {
        lastInputTime = (int) System.currentTimeMillis();
        synchronized(inputLock) {
            inputLock.notifyAll();
        }
        if (code + 63 >= 188 | code < -63) return;
        inputReceived = true;
        if (keyQueueCount >= 20 - 1) {
            clearKeys();
        }
        // Key codes are shifted so that they index the key tables from 0
        code += 63;
        if (isKeyDown(code)) {
            return;
        }
        keyQueue[keyQueueCount] = code;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    /**
     * Queues a release. It is not synchronized and does not wake the thread; processKeys ignores a
     * release for a key that is not marked down.
     */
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

    /**
     * Applies queued events on the game thread in arrival order. A press marks the key down and
     * goes to exactly one handler: name entry, the menu or the game. A release counts only if the
     * key was down, and in a game it goes to handleSteer, so steering taps act on release. The
     * queue is then emptied.
     */
    private static void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[key] = true;
                if (textInputActive) {
                    handleEditKey(key);
                } else if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    handleKeyPress(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (inGame) {
                    handleSteer(key);
                }
            }
        }
        keyQueueCount = 0;
    }

    // A value of 65536 or more is a key group: the high 16 bits hold the count,
    // the low 16 bits the start of the key list in resourceIndex
    private static boolean isKeyDown(int key){
        if (key < 65536) return keyDown[key];
        for (int i = 0; i < key >> 16; i++) {
            if (keyDown[resourceIndex[(key & 65535) + i]]) return true;
        }
        return false;
    }

    private static boolean equalsKey(int key, int keyCode) {
        // For a key group, matches if the key equals any entry in the listed range of resourceIndex;
        // e.g. 131072 is count 2 starting at index 0.
        if (keyCode < 65536) return key == keyCode;
        int len = keyCode >> 16;
        for (int i = 0; i < len; i++) if (resourceIndex[(keyCode & 65535) + i] == key) return true;
        return false;
    }

    /**
     * After the +63 shift, index 111 is key code 48, MIDP's KEY_NUM0, so indexes 111 to 120 map to
     * digits 0 to 9 and any other key gives -1.
     */
    private static int keyToDigit(int keyCode) {
        keyCode -= 111;
        return keyCode >= 0 && keyCode <= 9 ? keyCode : -1;
    }

    /**
     * Requests a paint and calls serviceRepaints, which does not return until pending paints have
     * been serviced. paintDone tells callers when drawing has finished.
     */
    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Platform paint. Only paints requested through requestRepaint draw anything. The font cache
     * is reset first because g may differ from the last paint.
     */
    public final synchronized void paint(Graphics g) {
        currentFontId = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        drawScreen();
        paintDone = true;
    }

    /**
     * Draws the loading screen from inside a loading loop on the game thread, then yields until
     * the paint has finished. It returns at once if an earlier paint is still pending, so it never
     * waits on itself.
     */
    private static void redrawLoading() {
        if (!paintDone) return;
        needsRepaint = false;
        drawingLoading = true;
        instance.requestRepaint();
        do {
            try { 
                Thread.yield(); 
            } catch (Exception e) {}
        } while (!paintDone);
        drawingLoading = false;
        redrawAll = true;
    }

    /**
     * One-time start: the timer, the settings, text block 1, image group 1, the menu state and the
     * new-game defaults. startup is set before the image group loads, so its decoding already
     * shows loading progress.
     */
    private static void initGame() {
        if (startup) return;
        resetTimer();
        loadConfig();
        loadTexts(1);
        startup = true;
        loadImageGroup(1);
        initMenuState();
        initNewGame();
    }

    /**
     * Body of gameThread. After loading it loops while gameThread is non-null. Each pass advances
     * the clock, applies keys, runs name entry, the game (updateGame) or the menu (updateMenu),
     * and paints if needed. updateMenu returning false starts or resumes the game; updateGame
     * returning false frees the game's resources and returns to the menu. While hidden, it sleeps
     * in 100 ms steps.
     */
    public final void run() {
        startup = false;
        ratingTableId = -1;
        paintDone = true;
        loadGameBase();
        initGame();
        gameStarted = false;
        inGame = false;
        drawingLoading = false;
        needsRepaint = false;
        redrawAll = true;
        textInputActive = false;
        loadingTextPending = false;
        hidden = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            do {
                if (!hidden) {
                    // showNotify sets resumePending after the app was hidden during a game, so the
                    // game goes to the menu instead of resuming play at once.
                    if (resumePending) {
                        returnToMenu();
                        resumePending = false;
                    }
                    advanceClock();
                    processKeys();
                    if (gameThread == null) return;
                    if (textInputActive) {
                        redrawAll = false;
                        needsRepaint = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (gameThread == null) return;
                            releaseResources();
                            resetClock();
                            gameStarted = false;
                            inGame = false;
                            redrawAll = true;
                            needsRepaint = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) return;
                        needsRepaint = false;
                        redrawAll = true;
                        inGame = true;
                        // A first entry starts a new run. Re-entering a run in progress lays out
                        // the remembered text again, because the menus reuse the shared line
                        // buffers.
                        if (!gameStarted) {
                            clearPrompt();
                            resetClock();
                            gameStarted = true;
                            startNewRun();
                        } else if (layoutSource != null) {
                            layoutText(layoutFont, layoutSource, layoutWidth, layoutHeight, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) return;
                    if (needsRepaint) {
                        instance.requestRepaint();
                        // Keeps yielding until the paint has run and no key arrived during the
                        // last yield, so a burst of input is gathered before the next pass.
                        do {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch(Exception e) {

                            }
                        } while (!paintDone || inputReceived);
                        needsRepaint = false;
                    } else {
                        if (gameThread == null) return;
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
                                // keyPressed notifies inputLock, which ends the wait early;
                                // otherwise the thread wakes every 10 seconds.
                                inputLock.wait(10000L);
                            } catch(Exception e) {
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // continue mainLoop re-enters the outer loop, which checks gameThread and
                    // starts another pass; the inner do-while only repeats while hidden.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch(Exception e) {

                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Stops the game. Clearing gameThread makes every loop in run and editText return; then sound
     * stops and the settings are saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveConfig();
    }

    private static void exitApp() {
        midlet.quit();
    }

    /**
     * Leaves play for the menu without ending the run. gameStarted stays true, so enterMenu opens
     * the in-game menu and its continue entry resumes play.
     */
    private static void returnToMenu() {
        stopSound();
        inGame = false;
        redrawAll = true;
        enterMenu();
    }

    /**
     * Menu state for a fresh start: the splash shows first, with no prompt and no pending or
     * return menu.
     */
    private static void initMenuState() {
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        menuPrepared = false;
        menuTitleId = -1;
        returnMenu = -1;
        promptActive = false;
    }

    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    /**
     * Builds the menu stack for the current situation. While the splash is active, it loads the
     * menu graphics and texts, turns sound off and asks checkConfirm about item 44, whose yes
     * answer turns sound back on in handleAction. Otherwise it works out how many rows fit, then
     * opens menu 6 or returnMenu during a run, or menu 4 with any pending menu, such as the high
     * scores after a game, on top of it.
     */
    private static void enterMenu() {
        if (splashActive) {
            loadImageGroup(3);
            loadTexts(3);
            settings[0] = 0;
            checkConfirm(44);
            return;
        }
        // Rows fit between the list's top at y 47 and the soft key bar. Example: with a 13-pixel
        // bar and 13-pixel rows, (175 - 13 - 47) / 13 = 8 rows.
        visibleRows = (175 - getFontHeight(uiLoaded ? 1024 : 0) - 47) / getFontHeight(0);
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
            enableUi();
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

    /**
     * Menu frame step. During the splash it starts and advances the splash unless a prompt is
     * open. Otherwise it returns false once leaveMenu is set, which makes run enter the game, and
     * else scrolls so that selectedIndex stays among the visible rows. It asks for a repaint on
     * every frame spent in the menu.
     */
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
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType == 0) {
            getFontHeight(0);
        }
        needsRepaint = true;
        return true;
    }

    // Returns false and opens a confirmation prompt if the item asks for one
    private static boolean checkConfirm(int item) {
        // Menu items use four resourceIndex entries each from 551: type, value, state, text id. For
        // prompt items the second entry acts as the confirmation flag.
        short flag = resourceIndex[551 + (item * 4 + 1)];
        if (!promptActive && flag == 1) {
            promptActive = true;
            promptItem = item;
            promptText = replaceParam(texts[12], texts[resourceIndex[551 + (item * 4 + 3)]], 1);
            // The prompt text is laid out at width 120 in the same area as a menu's rows, and
            // textPage starts at its first page.
            layoutText(0, promptText, 120, 175 - getFontHeight(uiLoaded ? 1024 : 0) - 47, false);
            textPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs menu item item for an action: 1 is select, while 2 and 3 come from other key groups in
     * menuKeyPressed. Type 1 opens the submenu given by its value. Type 4 flips the setting whose
     * index is its value and saves it. Types 2 and 3 run an action or a command, after any
     * confirmation prompt. Only action 1 triggers any of these.
     */
    private static void activateItem(int item, int action) {
        short type = resourceIndex[551 + item * 4];
        short value = resourceIndex[551 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            settings[value] = (byte) (1 - settings[value]);
            saveConfig();
            if (value == 0) {
                stopSound();
            }
            // playTitleMusic plays only for setting 0, and only once it has been switched on.
            playTitleMusic(value);
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            handleAction(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            handleMenuCommand(item);
        }
    }

    /**
     * Items with fixed ids: 45 leaves the menu for the game, 40 quits, 47 goes back one menu, 48
     * and 49 answer a prompt yes or no, 42 clears the high scores and 44 turns sound on.
     */
    private static void handleAction(int item) {
        if (item == 45) {
            leaveMenu = true;
        }
        if (item == 40) {
            exitApp();
        }
        if (item == 47) {
            popMenu();
        }
        if (item == 48) {
            // activateItem runs while promptActive is still true, so checkConfirm does not prompt
            // again for the same item.
            activateItem(promptItem, 1);
            promptActive = false;
        }
        if (item == 49) {
            promptActive = false;
        }
        if (item == 42) {
            resetAllHighscores();
        }
        if (item == 44) {
            settings[0] = 1;
        }
    }

    /**
     * Menu key handling. With a prompt open, keys answer it or page through its text. During the
     * splash any key ends it. Otherwise the menu type decides: lists move the selection and
     * activate items, text screens scroll, and the high score screen has its own handler. The back
     * key (59) then goes up one menu, or at the top returns to a running game.
     */
    private static void menuKeyPressed(int key) {
        if (promptActive) {
            if (equalsKey(key, 262148)) {
                activateItem(48, 1);
            }
            if (equalsKey(key, 59)) {
                activateItem(49, 1);
            }
            // Paging stops at the first page going up and at page pageCount - 1 going down.
            if (equalsKey(key, 131072) && --textPage < 0) {
                textPage = 0;
            }
            if (equalsKey(key, 131074) && ++textPage >= pageCount - 1) {
                textPage = pageCount - 1;
            }
            return;
        }
        if (splashActive) {
            if (splashStarted && !isLocked()) {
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
                        // State 0 marks a selectable entry. State 1 entries are drawn greyed and
                        // skipped here, and setupMenu leaves out state 2 entries altogether.
                        if (resourceIndex[551 + (menuItems[selectedIndex] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[selectedIndex];
                    // Only the select group (262148) or the groups 131085 and 131087 act on the
                    // item, as actions 1, 2 and 3.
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
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                handleHighScoreKey(key, menuStack[menuDepth]);
                if (equalsKey(key, 131072) || equalsKey(key, 131074)) {
                    blinkOn = true;
                    lastBlinkTime = frameTime;
                }
                return;
            default:
                break;
        }
        // Back key. List and text menus reach this point, while the high score case has already
        // returned.
        if (equalsKey(key, 59)) {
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

    /**
     * Builds the menu on top of the stack from resourceIndex. 541 + menu gives a base, and from
     * 458 + base come the type, the title text id and, for lists, an item count followed by item
     * ids. Lists keep the items whose state is not 2. Text menus lay out their text (menu 7
     * appends texts[2]) or a high score text, and high score menus call openHighScores. Every menu
     * then runs onScreenShown.
     */
    private static void setupMenu() {
        int menu = menuStack[menuDepth];
        short base = resourceIndex[541 + menu];
        menuType = resourceIndex[458 + base];
        menuTitleId = resourceIndex[458 + (base + 1)];
        itemCount = 0;
        scrollTop = 0;
        if (menuType == 0) {
            for (int i = 3; i < resourceIndex[458 + (base + 2)] + 3; i++) {
                short item = resourceIndex[458 + (base + i)];
                if (item != -1 && resourceIndex[551 + (item * 4 + 2)] != 2) {
                    menuItems[itemCount] = item;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short source = resourceIndex[458 + (base + 2)];
            short textId = resourceIndex[458 + (base + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (menu == 7) {
                        text = text + "\n\n" + texts[2];
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = highscoreText(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutText(0, text, 120, 175 - getFontHeight(uiLoaded ? 1024 : 0) - 47, false);
            textScroll = 0;
            // A text menu counts as a single item.
            itemCount++;
        } else if (menuType == 2) {
            openHighScores(menu);
        }
        onScreenShown(menu);
    }

    /**
     * Saves the current selection, pushes menu, selects its first row and builds it.
     */
    private static void pushMenu(int menu) {
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = selectedIndex;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedIndex = 0;
        setupMenu();
    }

    /**
     * Returns to the previous menu with the row it had selected. Depth 0 has no menu below it,
     * which is why the back key at the top is handled separately in menuKeyPressed.
     */
    private static void popMenu() {
        --menuDepth;
        selectedIndex = menuSelectionStack[menuDepth];
        setupMenu();
    }

    /**
     * Draws up and down triangles centred in the soft key bar: first in an outline colour at x 66,
     * then one pixel higher and one to the right in the label colour, which gives them a shadow.
     * Their size is half the small font's height.
     */
    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (loadingTextPending) {
            return;
        }
        int arrowY = 175 - getFontHeight(uiLoaded ? 1024 : 0) + (getFontHeight(0) >> 1);
        int arrowHeight;
        int halfWidth = arrowHeight = getFontHeight(0) >> 1;
        graphics.setColor(16758856);
        if (canScrollUp) {
            fillTriangle(HALF_W - halfWidth, arrowY - 1, HALF_W, arrowY - arrowHeight - 1, HALF_W + halfWidth, arrowY - 1);
        }
        if (canScrollDown) {
            fillTriangle(HALF_W - halfWidth, arrowY + 1, HALF_W, arrowY + arrowHeight + 1, HALF_W + halfWidth, arrowY + 1);
        }
        --arrowY;
        graphics.setColor(uiLoaded ? 8868434 : splashStep < 0 ? 16777215 : 4210752);
        if (canScrollUp) {
            fillTriangle(67 - halfWidth, arrowY - 1, 67, arrowY - arrowHeight - 1, 67 + halfWidth, arrowY - 1);
        }
        if (canScrollDown) {
            fillTriangle(67 - halfWidth, arrowY + 1, 67, arrowY + arrowHeight + 1, 67 + halfWidth, arrowY + 1);
        }
    }

    /**
     * Draws the left and right soft key labels at the bottom corners; -1 means no label. Once the
     * UI is loaded the outlined font is used, and the colour depends on whether the UI or the
     * splash is showing.
     */
    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (loadingTextPending) {
            return;
        }
        textOutlineColor = 16758856;
        graphics.setColor(uiLoaded ? 8868434 : splashStep < 0 ? 16777215 : 4210752);
        if (leftLabel != -1) {
            drawString(uiLoaded ? 1024 : 0, texts[leftLabel], 3, 175 - getFontHeight(uiLoaded ? 1024 : 0), 20);
        }
        if (rightLabel != -1) {
            drawString(uiLoaded ? 1024 : 0, texts[rightLabel], 129, 175 - getFontHeight(uiLoaded ? 1024 : 0), 24);
        }
    }

    /**
     * Draws the menu screen: a prompt's paged text with arrows and yes/no labels, the splash, or
     * the current menu. idle is set only for real menus, which lets run wait for input when
     * nothing happens.
     */
    private static void drawMenu() {
        setClip(0, 0, SCR_W, SCR_H);
        if (promptActive) {
            drawScreenFrame();
            textOutlineColor = 0;
            graphics.setColor(uiLoaded ? 16777164 : 16777215);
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
        if (splashActive) {
            drawSplash();
            drawSoftKeys(95, -1);
            return;
        }
        idle = true;
        drawScreenFrame();
        int itemY = 47;
        int leftKey = -1;
        int rightKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        // The right soft key reads back (14) in a submenu, or 17 at the top level during a run.
        if (menuDepth > 0) {
            rightKey = 14;
        } else if (gameStarted) {
            rightKey = 17;
        }
        switch (menuType) {
            case 0: {
                // Draws at most visibleRows entries starting at scrollTop, one small-font row
                // each.
                for (int item = scrollTop; item < itemCount && item - scrollTop < visibleRows; ++item) {
                    // Each menu entry is four shorts: type, setting index, disabled flag, label index.
                    int entry = menuItems[item] * 4;
                    short type = resourceIndex[551 + entry];
                    short settingIndex = resourceIndex[551 + (entry + 1)];
                    short disabled = resourceIndex[551 + (entry + 2)];
                    short labelIndex = resourceIndex[551 + (entry + 3)];
                    String text = texts[labelIndex];
                    int color = 6116416;
                    if (type == 4) {
                        // Toggle items show their label followed by texts[18] or texts[19], chosen
                        // by the setting's current value.
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (settings[settingIndex] == 1) {
                            text = new StringBuffer().append(prefix).append(texts[18]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(texts[19]).toString();
                        }
                    }
                    if (disabled == 1) {
                        color = 11116400;
                    } else if (item == selectedIndex) {
                        color = 16777164;
                        if (type != 4 && type != 5) {
                            // The selected row sets the left soft key text: 15 for types 4 and 5,
                            // 13 for the others.
                            leftKey = 13;
                        } else {
                            leftKey = 15;
                        }
                    }
                    textOutlineColor = 48;
                    graphics.setColor(color);
                    drawString(0, text, HALF_W, itemY, 17);
                    itemY += getFontHeight(0);
                }
                if (scrollTop > 0) {
                    canScrollUp = true;
                }
                if (scrollTop < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            case 1: {
                graphics.setColor(6116416);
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
                drawHighScoreOverlay(menuStack[menuDepth]);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Inserts a score into the ten-row table table, loading it if needed, and saves it. Returns
     * the row used, or -1 when the score beats no row. The row is the first whose score is lower
     * than the new one; the rows below shift down and the last falls off. A non-zero playerId
     * keeps one entry per player: a better existing entry blocks the insert, and a worse one is
     * removed by shifting only the rows between.
     */
    private static int addHighscore(int table, String name, int newScore, int level, int playerId, String extra) {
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
                for (int row = 8; row >= slot; --row) {
                    for (int column = 0; column < 5; ++column) {
                        // All five int columns and both string columns of a row move together,
                        // since each column is a block of ten entries in its array.
                        myRatingList[row + 1 + 10 * column] = myRatingList[row + 10 * column];
                    }
                    for (int column = 0; column < 2; ++column) {
                        myNamesList[row + 1 + 10 * column] = myNamesList[row + 10 * column];
                    }
                }
            } else {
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
            myRatingList[slot + 10] = slot;
            myRatingList[slot + 20] = level;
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
            // Rows with player id 0 always get their own row number, so equal anonymous scores get
            // different ranks.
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

    /**
     * Loads table table from record store 420<table> into myRatingList (50 ints) and myNamesList
     * (20 strings). A missing record resets the table to defaults, saves it and returns false. A
     * damaged record still returns true, with whatever was read.
     */
    private static boolean loadHighscores(int table) {
        if (myRatingList == null) {
            myRatingList = new int[50];
            myNamesList = new String[20];
        }
        ratingTableId = table;
        byte[] data;
        if ((data = loadRMS(new StringBuffer("420").append(ratingTableId).toString())) != null) {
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
        resetHighscores(table);
        return false;
    }

    /**
     * Writes the loaded table back in the order loadHighscores reads it. Nothing is saved while no
     * table is loaded.
     */
    private static boolean saveHighscores() {
        if (ratingTableId < 0) {
            return false;
        }
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            for (int index = 0; index < myRatingList.length; ++index) {
                dataOutput.writeInt(myRatingList[index]);
            }
            for (int index = 0; index < myNamesList.length; ++index) {
                dataOutput.writeUTF(myNamesList[index]);
            }
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            return saveRMS(new StringBuffer("420").append(ratingTableId).toString(), data);
        }
        catch (Exception exception) {}
        return false;
    }

    /**
     * Resets every table, of which there is one (table 0), and keeps ratingTableId as it was.
     */
    private static void resetAllHighscores() {
        int savedTable = ratingTableId;
        for (int table = 0; table < 1; ++table) {
            resetHighscores(table);
        }
        ratingTableId = savedTable;
    }

    /**
     * Fills table with ten empty rows ranked 1 to 10, with score 0 and empty names, and saves it.
     */
    private static void resetHighscores(int table) {
        if (myRatingList == null) {
            myRatingList = new int[50];
            myNamesList = new String[20];
        }
        ratingTableId = table;
        for (int row = 0; row < 10; ++row) {
            myRatingList[row + 10] = row + 1;
            myRatingList[row] = emptyScore();
            myRatingList[row + 20] = zeroValue();
            myNamesList[row] = emptyName();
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
        // With remember set, the arguments are kept so that the same text can be laid out again
        // later.
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        // Anchor for the lines that follow: 17 centred, 20 left-aligned, 24 right-aligned.
        int anchor = 17;
        for (int line = 0; line < 140; ++line) {
            textLines[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        // linesPerPage is the number of whole lines that fit in height, at least 1.
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String pendingLabel = null;
        int valueStart = -1;
        int hasText = 0;
        int lastLoadingTime = (int)System.currentTimeMillis();
        textReady = false;
        // Layout stops once the 140 line buffers are full.
        for (; pos < text.length() && lineCount < 140; ++pos) {
            // While loading (no game started, or in the menu of a started one), the loading
            // message is refreshed every 250 ms so the loading screen keeps animating during a
            // long layout.
            if ((!gameStarted || !inGame && gameStarted) && (int)(System.currentTimeMillis() - lastLoadingTime) > 250) {
                showLoadingText();
                lastLoadingTime = (int)System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            // Each character either sets an alignment, separates a label from its value, or is
            // text. An alignment code seen before any text on the line takes effect for that line;
            // seen after text, it ends the line and applies to the next one.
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
            // Line end: the line is stored, scanning resumes after lineEnd, and its width is kept
            // for box fitting. A mid-word break moves lineStart back one, so the next line begins
            // at lineEnd instead of after it, since no space is dropped there.
            if (breakLine != 0) {
                if (valueStart >= 0) {
                    textLines[lineCount] = pendingLabel;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    // -65535 tells drawTextLines that this line has a label and a value.
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    textLines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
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
        // pageCount is lineCount divided by linesPerPage, rounded up. maxScroll is negative when
        // all lines fit, and the scroll clamps in the menus then stop at 0.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            ++pageCount;
        }
        maxScroll = lineCount - linesPerPage;
        textReady = true;
        loadingTextPending = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage laid-out lines from firstLine at (x, y), each one font height
     * lower. Centre and right anchors are measured across wrapWidth from x. Label lines draw the
     * label from x and the value right-aligned at x + wrapWidth.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            if (line >= 0 && line < 140) {
                int anchor = lineAnchors[line];
                int lineX = x;
                int hasValue = 0;
                if (anchor == -65535) {
                    anchor = 20;
                    hasValue = 1;
                }
                if ((anchor & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((anchor & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                drawString(font, textLines[line], lineX, y, anchor);
                if (hasValue != 0) {
                    drawString(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += getFontHeight(font);
                ++line;
                continue;
            }
            ++line;
        }
    }

    /**
     * Lays text out inside a padded box and sets boxX, boxY, boxWidth, boxHeight and textTop; text
     * shorter than the box is centred vertically. The fit bits shrink the box around the text. For
     * height, only when the text fits on one page: 4 and 8 together centre, 4 alone aligns to the
     * bottom, 8 alone to the top. For width, 1 and 2 together centre, 1 alone trims half the spare
     * width from the left, 2 alone half from the right. The padding is then added back around the
     * result.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int fit, boolean remember) {
        maxLineWidth = 0;
        layoutText(font, text, width - (paddingX << 1), height - (paddingY << 1), remember);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        textTop = boxY;
        int textHeight;
        if ((textHeight = lineCount * getFontHeight(font)) < boxHeight) {
            textTop = textTop + (boxHeight >> 1) - (textHeight >> 1);
        }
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

    /**
     * Runs a blocking name entry on the game thread and returns the typed text. It loads the
     * multi-tap tables (51 characters and 11 offsets from b0) and clears inGame so that keys go to
     * handleEditKey. It then runs its own loop of clock, keys and paint until the select key or
     * shutdown, and restores inGame afterwards.
     */
    private static String editText(String title, String initialText, int leftLabel, int maxLength) {
        inputLeftLabel = leftLabel;
        keyChars = loadBytes(0, 0, 51, null);
        keyCharOffsets = loadBytes(0, 51, 11, null);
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
        lastKeyTime = frameTime;
        boolean wasRunning = inGame;
        inGame = false;
        clearKeys();
        needsRepaint = true;
        redrawAll = true;
        inputTouched = false;
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) {
                    break;
                }
            }
            advanceClock();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                inputReceived = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!paintDone || inputReceived);
            needsRepaint = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        inGame = wasRunning;
        return inputText;
    }

    // Multi-tap entry: pressing the same digit within a second cycles through its characters.
    private static void handleEditKey(int keyCode) {
        // Key index 1 ends a multi-tap sequence, so the next press of the same digit starts a new
        // character.
        if (equalsKey(keyCode, 1)) {
            lastDigitKey = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(keyCode)) != -1) {
            clearInputOnFirstEdit();
            // The same digit within a second replaces the last character with the next one on that
            // key, wrapping round. Example: if digit 2 has three characters, presses one, two and
            // three give them in turn and a fourth gives the first again.
            if (lastDigitKey == digit && frameTime - lastKeyTime < 1000) {
                if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char)keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            } else if (lastDigitKey != digit || frameTime - lastKeyTime >= 1000) {
                charCycleIndex = 0;
                // A new character typed into a full field replaces the last one, so the length
                // never exceeds maxInputLength.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char)keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            }
            lastKeyTime = frameTime;
            lastDigitKey = digit;
            return;
        }
        if (equalsKey(keyCode, 262148)) {
            inputDone = true;
            return;
        }
        // Key 59 deletes the last character. The first edit, even a delete, clears the initial
        // name.
        if (equalsKey(keyCode, 59)) {
            clearInputOnFirstEdit();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                blinkOn = true;
            }
            lastKeyTime = frameTime;
            lastDigitKey = -1;
        }
    }

    /**
     * Paces the loading screen during startup. The first call before the UI is up loads sound bank
     * 1 instead of drawing. After that the screen is repainted at most every 200 ms, and loadStep
     * counts those repaints for drawLoading's fade. A lastLoadTime ahead of frameTime, as after a
     * clock reset, is moved back so that a repaint happens now.
     */
    private static void loadingTick() {
        if (lastLoadTime > frameTime) {
            lastLoadTime = frameTime - 1000;
        }
        if (!uiLoaded && loadStep == 0) {
            ++loadStep;
            loadSoundBank(1);
            return;
        }
        if (frameTime - lastLoadTime > 200) {
            redrawLoading();
            lastLoadTime = frameTime;
            if (loadStep >= 0) {
                ++loadStep;
            }
        }
    }

    /**
     * Loading screen. Once the UI is loaded it draws the background, the loading text, the logo,
     * image 39 every 17 pixels as a track, and the balls rolling on it when updateSpawner has set
     * up a path. Before that it draws grey bands fading up from the bottom, one more 22-pixel band
     * per loading step.
     */
    private static void drawLoading() {
        if (uiLoaded) {
            int textHeight = getFontHeight(0);
            drawBackground(false, true);
            int centerY;
            int textY;
            // Example with a 13-pixel font: centerY = (88 + 13 + 41) >> 1 = 71, textY = 71 + 2 + 6
            // = 79, and the track sits at 92.
            loadingBarY = (textY = (centerY = 88 + textHeight + 41 >> 1) + (2 + (textHeight >> 1))) + textHeight;
            graphics.setColor(16777164);
            textOutlineColor = 48;
            drawString(1024, new StringBuffer().append(texts[37]).append("...").toString(), HALF_W, textY, 33);
            drawLogo();
            for (int x = 0; x < SCR_W; x += 17) {
                drawImage(39, x, loadingBarY, 6, 0);
            }
            if (pathCoords != null) {
                renderUnitsA();
            }
            return;
        }
        if (loadStep > 1) {
            // Fade in from the bottom, one darker band per loading step.
            int color = 15263976;
            int bandY;
            // 1513239 is 0x171717, so each band is 0x17 darker in every channel than the one below
            // it, starting from 0xE8E8E8. Above the last band the screen is black.
            for (bandY = SCR_H - loadStep * 22; bandY < SCR_H && color > 0 && color >= 1513239; bandY += 22) {
                color -= 1513239;
                graphics.setColor(color);
                graphics.fillRect(0, bandY, SCR_W, 22);
            }
            if (bandY < SCR_H) {
                graphics.setColor(0);
                graphics.fillRect(0, bandY, SCR_W, SCR_H);
            }
            graphics.setColor(16777215);
            drawString(0, new StringBuffer().append(texts[27]).append("...").toString(), 1, SCR_H, 36);
        }
    }

    /**
     * Fills lane lane with 24 balls for the rolling animation: a kind 7 head, inserted first,
     * followed by random kinds 0 to 4. All are placed at the path start with timer 80.
     */
    private static void spawnActors(int lane) {
        for (int index = 0; index < 24; ++index) {
            int actor = insertBall(lane, index, index == 0 ? 7 : randomInt() % 5, false, false);
            sprites[actor].x = pathCoords[0];
            sprites[actor].y = pathCoords[1];
            sprites[actor].timer = 80;
        }
    }

  /**
   * Drives the rolling balls that updateGame runs in GS_FINAL_SCORE and that drawLoading also
   * draws. Each call advances every occupied lane by 8000. Once the smallest value returned by
   * advanceLane exceeds cameraLeft + 1526580 and a lane is free, that lane is filled.
   */
  private static void updateSpawner() {
    if (loadStep == 0) {
      // The first call fills a range from cameraLeft - 647640 to + 1526580 at the row height,
      // then fills slot 0.
      initPath(cameraLeft - 647640, cameraLeft + 1526580, 88667 + loadingBarY * 3855);
      spawnActors(0);
      loadStep++;
    }
    if (loadStep > 0 && pathCoords != null) {
      int nearest = Integer.MAX_VALUE;
      int freeSlot = 0;
      int usedSlots = 0;
      for (int slot = 0; slot < 3; slot++) {
        if (laneHead[slot] >= 0) {
          int distance;
          if ((distance = advanceLane(slot, 8000)) < nearest) {
            nearest = distance;
          }
          usedSlots++;
        } else {
          freeSlot = slot;
        }
      }
      if (nearest > cameraLeft + 1526580 && usedSlots < 3) {
        spawnActors(freeSlot);
      }
    }
  }

  private static void resetUiState() {
    uiLoaded = false;
    highScoreScroll = 0;
    lastLoadTime = 0;
    loadStep = 0;
    nameFieldWidth = 0;
    splashStep = -1;
  }

  /**
   * Refreshes the continue item and marks the UI graphics as in use, which switches menu drawing
   * to the loaded images.
   */
  private static void enableUi() {
    updateContinueItem();
    uiLoaded = true;
  }

  /**
   * resourceIndex[693] is the state entry of menu item 35 (551 + 35 * 4 + 2), the continue
   * command. 0 shows it while a saved run exists, and 2 hides it.
   */
  private static void updateContinueItem() {
    if (settings[4] == 1) {
      resourceIndex[693] = 0;
      return;
    }
    resourceIndex[693] = 2;
  }

  /**
   * resourceIndex[565] is the state of item 3 (551 + 3 * 4 + 2), the reset-progress command. It is
   * hidden while a run waits in the menu and shown once settings[3] is above 1; otherwise it is
   * left as it is.
   */
  private static void updateResetItem() {
    if (!inGame && gameStarted) {
      resourceIndex[565] = 2;
      return;
    }
    if (settings[3] > 1) {
      resourceIndex[565] = 0;
    }
  }

  /**
   * Commands of type 3 items: 36 ends the run (updateGame then returns false at once), 45 jumps to
   * the result, 35 loads the saved run, 46 starts the current level and 3 resets progress. Setting
   * leaveMenu makes updateMenu return false, so run enters the game.
   */
  private static void handleMenuCommand(int command) {
    if (command == 36) {
      stopSound();
      requestExit();
      leaveMenu = true;
    }
    if (command == 45) {
      changeState(GS_RESULT);
      leaveMenu = true;
    }
    if (command == 35) {
      loadGame();
      leaveMenu = true;
    }
    if (command == 46) {
      leaveMenu = true;
      startLevel();
    }
    // Command 3 resets the progress, drops the saved run and starts the next run at level 1.
    if (command == 3) {
      setLevelProgress(0);
      clearSaveFlag();
      // setupMenu builds the open menu again from the changed menu data.
      setupMenu();
      stopSound();
      levelOnes = 1;
      difficulty = 1;
    }
  }

  /**
   * Starts the three splash images, each shown for 1.5 s. loadStep -1 stops loadingTick from
   * counting steps.
   */
  private static void startSplash() {
    uiLoaded = false;
    splashEndTime = 0;
    loadStep = -1;
    introSoundPlayed = false;
    splashStep = 0;
    splashEndTime = frameTime + 1500;
  }

  /**
   * Draws the splash image for splashStep centred on a black screen.
   */
  private static void drawSplash() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, SCR_W, SCR_H);
    if (splashStep == 0) {
      drawImage(159, HALF_W, 88, 3, 0);
      return;
    }
    if (splashStep == 1) {
      drawImage(160, HALF_W, 88, 3, 0);
      return;
    }
    if (splashStep == 2) {
      drawImage(158, HALF_W, 88, 3, 0);
    }
  }

  /**
   * Returns false in every case, so any key ends the splash once it has started.
   */
  private static boolean isLocked() {
    return false;
  }

  // Steps through the splash images, 1.5 seconds each, then acts as if a key was pressed
  private static void updateSplash() {
    boolean finished = false;
    switch (splashStep) {
      case 0:
        if (frameTime > splashEndTime) {
          splashStep = 1;
          splashEndTime = frameTime + 1500;
        }
        break;
      case 1:
        if (frameTime > splashEndTime) {
          splashStep = 2;
          splashEndTime = frameTime + 1500;
        }
        break;
      case 2:
        if (frameTime > splashEndTime) {
          finished = true;
        }
        break;
      default:
        break;
    }
    if (finished) {
      // The simulated key goes through the same queue as a real one, so menuKeyPressed ends the
      // splash on the next processKeys.
      instance.keyPressed(resourceIndex[4] - 63);
    }
  }

  /**
   * Plays sound 5 in a loop (loops 0) after the sound setting has been switched on.
   */
  private static void playTitleMusic(int settingIndex) {
    if (settingIndex == 0 && settings[0] != 0) {
      playSound(5, 0);
    }
  }

  /**
   * Draws a title bar centred at y. Image 50 is repeated every pixel across the title width plus
   * 8, rounded up to even, at least minWidth and at most the screen width; end caps 48 and 49 are
   * added, then the outlined title at x 67. Example: a 50-pixel title gives (50 + 8 + 1) & ~1 =
   * 58.
   */
  private static void drawTitleBar(String title, int minWidth, int y, boolean withEnds) {
    int barWidth;
    if ((barWidth = stringWidth(1024, title) + 8 + 1 & ~1) < minWidth) {
      barWidth = minWidth;
    }
    if (barWidth > SCR_W) {
      barWidth = SCR_W;
    }
    int left;
    int right = (left = HALF_W - (barWidth >> 1)) + barWidth;
    setClip(left, 0, barWidth, SCR_H);
    for (int x = left; x < right; x++) {
      drawImage(50, x, y, 20, 0);
    }
    setClip(0, 0, SCR_W, SCR_H);
    if (withEnds && barWidth <= SCR_W) {
      drawImage(48, left, y, 24, 0);
      drawImage(49, right, y, 20, 0);
    }
    textOutlineColor = 16758856;
    graphics.setColor(8868434);
    int textOffset;
    // The text is centred vertically in the 13-pixel bar, (13 - font height) / 2, and at least 1.
    if ((textOffset = 13 - getFontHeight(1024) >> 1) < 1) {
      textOffset = 1;
    }
    drawString(1024, title, 67, y + textOffset, 17);
  }

  /**
   * Soft key bar: a band as high as the soft key font at the bottom, a two-pixel line and a row of
   * image 50 around lineY. Example with a 13-pixel font: lineY = 176 - ((4 + 13 + 13) >> 1) = 161.
   */
  private static void drawBottomBar() {
    int lineY = SCR_H - (4 + getFontHeight(uiLoaded ? 1024 : 0) + 13 >> 1);
    graphics.setColor(6178613);
    graphics.fillRect(0, SCR_H - getFontHeight(uiLoaded ? 1024 : 0), SCR_W, getFontHeight(uiLoaded ? 1024 : 0));
    graphics.setColor(11110489);
    graphics.fillRect(0, lineY - 1, SCR_W, 2);
    for (int x = 0; x < SCR_W; x++) {
      drawImage(50, x, lineY, 20, 0);
    }
  }

  /**
   * Menu background: a 56-pixel tiling of image 51, or a flat colour when plain is set. withLogo
   * adds the logo (image 38) at the top, and on the tiled background three pairs of strips beside
   * it.
   */
  private static void drawBackground(boolean plain, boolean withLogo) {
    if (!plain) {
      for (int y = 0; y < SCR_H; y += 56) {
        for (int x = 0; x < SCR_W; x += 56) {
          drawImage(51, x, y, 20, 0);
        }
      }
    } else {
      graphics.setColor(14143663);
      graphics.fillRect(0, 0, SCR_W, SCR_H);
    }
    if (withLogo) {
      if (!plain) {
        graphics.setColor(8616270);
        graphics.fillRect(0, 25, 20, 2);
        graphics.fillRect(112, 25, 132, 2);
        graphics.fillRect(0, 31, 22, 2);
        graphics.fillRect(110, 31, 132, 2);
        graphics.fillRect(0, 37, 30, 2);
        graphics.fillRect(102, 37, 132, 2);
      }
      drawImage(38, HALF_W, 2, 17, 0);
    }
  }

  private static void drawScreenFrame() {
    int menu = menuStack[menuDepth];
    boolean withLogo = false;
    // The logo shows on menus 0, 1, 2, 4 and 7 unless splashActive is set.
    if (!splashActive && (menu == 4 || menu == 7 || menu == 0 || menu == 1 || menu == 2)) {
      withLogo = true;
    }
    // Before the UI graphics are loaded, menus are drawn on black.
    if (!uiLoaded) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCR_W, SCR_H);
    } else {
      drawBackground(false, withLogo);
      drawBottomBar();
    }
    // Title bar only on menus 3, 5, 6 and 8, and only once the UI images are loaded.
    if (uiLoaded && (menu == 8 || menu == 5 || menu == 6 || menu == 3)) {
      drawTitleBar(texts[menuTitleId], 0, 23 - (getFontHeight(1024) >> 1), true);
    }
  }

  /**
   * Only screen 9, the high scores, draws anything. It shows the laid-out table from row
   * highScoreScroll below a title area 22 pixels plus one font height tall, arrows when more rows
   * lie above or below, the back label and the title texts[38].
   */
  private static void drawHighScoreOverlay(int screen) {
    if (screen == 9) {
      graphics.setColor(16777164);
      drawTextLines(0, 6, 22 + getFontHeight(0), highScoreScroll);
      boolean canScrollUp = false;
      if (highScoreScroll > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (highScoreScroll + linesPerPage < lineCount) {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeys(-1, 14);
      int titleY;
      if ((titleY = (22 + getFontHeight(0) >> 1) - (getFontHeight(0) >> 1)) < 0) {
        titleY = 0;
      }
      textOutlineColor = 2895652;
      graphics.setColor(uiLoaded ? 16048452 : 16777215);
      drawString(1024, texts[38], HALF_W, titleY, 17);
    }
  }

  /**
   * High score screen keys: back leaves, the 131074 group scrolls down as far as maxScroll, and
   * 131072 scrolls up as far as 0.
   */
  private static void handleHighScoreKey(int keyCode, int screen) {
    if (screen == 9) {
      if (equalsKey(keyCode, 59)) {
        activateItem(47, 1);
        return;
      }
      if (equalsKey(keyCode, 131074)) {
        if (++highScoreScroll > maxScroll) {
          highScoreScroll = maxScroll;
        }
        return;
      }
      if (equalsKey(keyCode, 131072) && --highScoreScroll < 0) {
        highScoreScroll = 0;
      }
    }
  }

  /**
   * Runs each time a menu is built. It refreshes the reset item and starts the title music,
   * looping, the first time the main menu (4) is shown.
   */
  private static void onScreenShown(int screen) {
    updateResetItem();
    if (screen == 4 && !introSoundPlayed) {
      playSound(5, 0);
      introSoundPlayed = true;
    }
  }

  /**
   * For screen 9, loads table 0 and lays out its text below the title area, with remember set.
   */
  private static void openHighScores(int screen) {
    if (screen == 9) {
      loadHighscores(0);
      highScoreScroll = 0;
      layoutText(0, buildHighScoreText(0), 120, 175 - getFontHeight(uiLoaded ? 1024 : 0) - (22 + getFontHeight(0)), true);
    }
  }

  /**
   * The three helpers below give the values of an empty high score row.
   */
  private static String emptyName() {
    return "";
  }

  private static int zeroValue() {
    return 0;
  }

  private static int emptyScore() {
    return 0;
  }

  // The first ten entries hold the scores, the next ten the rank numbers
  private static String buildHighScoreText(int unused) {
    StringBuffer buffer = new StringBuffer();
    for (int rank = 0; rank < 10; rank++) {
      buffer.append('\u0014');
      buffer.append(myRatingList[rank + 10]);
      buffer.append(". ");
      // Rows with score 0 show an empty name and a 0 score.
      if (myRatingList[rank] != 0) {
        buffer.append(myNamesList[rank]);
      } else {
        buffer.append(emptyName());
      }
      buffer.append('\u0015');
      if (myRatingList[rank] != 0) {
        buffer.append(myRatingList[rank]);
      } else {
        buffer.append(emptyScore());
      }
    }
    return buffer.toString();
  }

  /**
   * The last name entered, from record hsname, or an empty string.
   */
  private static String loadHighScoreName() {
    String name = "";
    byte[] bytes;
    if ((bytes = loadRMS("hsname")) != null) {
      try {
        byteInput = new ByteArrayInputStream(bytes);
        dataInput = new DataInputStream(byteInput);
        name = dataInput.readUTF();
        byteInput = null;
        dataInput = null;
      } catch (Exception e) {
      }
    }
    return name;
  }

  /**
   * Stores name in record hsname for the next name entry; errors are ignored.
   */
  private static void saveHighScoreName(String name) {
    try {
      byteOutput = new ByteArrayOutputStream();
      dataOutput = new DataOutputStream(byteOutput);
      dataOutput.writeUTF(name);
      byte[] bytes = byteOutput.toByteArray();
      byteOutput = null;
      dataOutput = null;
      saveRMS("hsname", bytes);
    } catch (Exception e) {
    }
  }

  /**
   * When a run ends, asks for a name if score beats the lowest of the ten rows. The score is
   * recorded with player id 0, so one player may hold several rows. The name is kept for next
   * time, and the high score menu (9) is set to open on return to the menu. It blocks in editText
   * until the name is confirmed.
   */
  private static void submitHighScore(int score) {
    loadHighscores(0);
    if (score > myRatingList[9]) {
      playerName = loadHighScoreName();
      playerName = editText(texts[36], playerName, 41, 8);
      addHighscore(0, playerName, score, 0, 0, null);
      saveHighScoreName(playerName);
      setPendingMenu(9);
      saveHighscores();
    }
  }

  /**
   * Paints name entry. The field is sized once for eight 'W' in upper or lower case, whichever is
   * wider, capped at 130 pixels. If there is room, the heading and the score are shown above the
   * prompt. The field sits at mid screen or, when the prompt is lower, just below the prompt.
   */
  private static void drawNameEntry() {
    if (nameFieldWidth == 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < 8; i++) {
        buffer.append('W');
      }
      String widest = buffer.toString();
      int upperWidth = stringWidth(0, widest);
      int lowerWidth = stringWidth(0, widest.toLowerCase());
      nameFieldWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
      if (nameFieldWidth > 130) {
        nameFieldWidth = 130;
      }
    }
    int fieldWidth = nameFieldWidth;
    int textX = HALF_W - (fieldWidth >> 1);
    fieldWidth += 8;
    if (fieldWidth > 130) {
      fieldWidth = 130;
      textX = 3;
    }
    int lineHeight = getFontHeight(0);
    int fieldX = HALF_W - (fieldWidth >> 1);
    int y = 11;
    String name = inputText;
    String scoreText = new StringBuffer().append(score).toString();
    drawBackground(false, false);
    if (11 + 2 * getFontHeight(1024) + 2 * lineHeight + (lineHeight >> 1) + (getFontHeight(0) * 3 >> 1) <= 175 - getFontHeight(uiLoaded ? 1024 : 0)) {
      graphics.setColor(uiLoaded ? 16048452 : 16777215);
      textOutlineColor = 2895652;
      drawString(1024, texts[39], HALF_W, 11, 17);
      int scoreY = 11 + (getFontHeight(1024) + (lineHeight >> 1));
      drawString(1024, scoreText, HALF_W, scoreY, 17);
      y = scoreY + (getFontHeight(1024) + lineHeight);
    }
    graphics.setColor(6116416);
    drawString(0, texts[36], HALF_W, y, 17);
    int fieldY;
    if ((fieldY = y + lineHeight + (lineHeight >> 3)) < 88 - (getFontHeight(0) * 3 >> 1 >> 1)) {
      fieldY = 88 - (getFontHeight(0) * 3 >> 1 >> 1);
    }
    int textY = fieldY + (getFontHeight(0) * 3 >> 1 >> 1) - (lineHeight >> 1);
    graphics.setColor(16777164);
    graphics.fillRect(fieldX, fieldY, fieldWidth - 1, getFontHeight(0) * 3 >> 1);
    graphics.setColor(4210752);
    graphics.drawRect(fieldX, fieldY, fieldWidth - 1, getFontHeight(0) * 3 >> 1);
    graphics.setColor(6116416);
    drawString(0, name, textX, textY, 20);
    // The cursor underlines the next free position, or the last letter right after a key press
    String beforeCursor;
    int length;
    int cursorWidth;
    if ((length = (beforeCursor = inputText).length()) < 8 && (length <= 0 || frameTime - lastKeyTime > 1000)) {
      cursorWidth = stringWidth(0, "_");
    } else {
      cursorWidth = stringWidth(0, beforeCursor.substring(length - 1, length));
      beforeCursor = beforeCursor.substring(0, length - 1);
    }
    int cursorX = textX + stringWidth(0, beforeCursor);
    int cursorY = textY + lineHeight;
    graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
    drawBottomBar();
    drawSoftKeys(inputLeftLabel, 40);
  }

  private static int abs(int value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * Non-negative random int from a shared Random that is created on first use.
   */
  private static int randomInt() {
    if (random == null) {
      random = new Random();
    }
    return abs(random.nextInt());
  }

  // Newton iteration for the square root of (value << 8)
  private static int fixedSqrt(int value) {
    // Returns sqrt(value * 256), the root scaled by 16, stopping once two estimates differ by less
    // than 256. Example: fixedSqrt(2842596) is the root of 727704576, which is exactly 26976.
    int estimate = value;
    while (true) {
      if (estimate == 0) {
        estimate = 1;
      }
      int next = estimate + (value << 8) / estimate >> 1;
      if (estimate - next < 256 && next - estimate < 256) {
        return next;
      }
      estimate = next;
    }
  }

  /**
   * Allocates the eight floating text entries, all expired, with no label.
   */
  private static void initFloatingTexts() {
    floatingTexts = new int[32];
    floatingTextIndex = 0;
    for (int i = 0; i < 8; i++) {
      floatingTexts[4 * i + 3] = 0;
    }
    floatingLabel = null;
  }

  private static void releaseFloatingTexts() {
    floatingTexts = null;
  }

  private static void clearFloatingTexts() {
    for (int i = 0; i < 8; i++) {
      floatingTexts[4 * i + 3] = 0;
    }
  }

  // Each of the eight entries holds x, y, the value shown and the time it expires
  private static int addFloatingText(int x, int y, int amount, int duration, int labelId) {
    // Only positive amounts are shown. Returns the entry used, or -1.
    if (amount > 0) {
      int base = floatingTextIndex << 2;
      int halfWidth = stringWidth(1024, new StringBuffer().append(amount).toString()) >> 1;
      int lineHeight = getFontHeight(1024);
      if (labelId >= 0) {
        floatingLabel = texts[labelId];
        int labelHalfWidth;
        if ((labelHalfWidth = stringWidth(1024, floatingLabel) >> 1) > halfWidth) {
          halfWidth = labelHalfWidth;
        }
      } else {
        floatingLabel = null;
      }
      // To keep the text on screen, world x and y are turned into pixels (times 17, shifted by 16;
      // y also less 23). x is pulled in to half the text width plus 2 from either edge, and y is
      // moved down below two line heights. 3855 turns pixels back into world units, since 3855 *
      // 17 = 65535.
      int screenX = (x * 17 >> 16) - (cameraLeft * 17 >> 16);
      int screenY = (y * 17 >> 16) - 23;
      if (screenX < halfWidth + 2) {
        x = cameraLeft + (halfWidth + 2) * 3855;
      } else if (screenX > SCR_W - halfWidth - 2) {
        x = cameraLeft + (SCR_W - halfWidth - 2) * 3855;
      }
      if (screenY < lineHeight << 1) {
        y = 88667 + (lineHeight << 1) * 3855;
      }
      floatingTexts[base] = x;
      floatingTexts[base + 1] = y;
      floatingTexts[base + 3] = clockTime + duration;
      floatingTexts[base + 2] = amount;
      // Entries are reused in turn, overwriting the oldest.
      if (++floatingTextIndex == 8) {
        floatingTextIndex = 0;
      }
      return base >> 2;
    }
    return -1;
  }

  /**
   * Live texts drift upward by 30 world units per ms.
   */
  private static void updateFloatingTexts() {
    for (int i = 0; i < 8; i++) {
      if (clockTime < floatingTexts[4 * i + 3]) {
        floatingTexts[4 * i + 1] -= tickDelta * 30;
      }
    }
  }

  /**
   * Draws each live number with its bottom at its point. The label below it is shared by all
   * entries, so it always shows the label of the most recent text.
   */
  private static void drawFloatingTexts() {
    for (int i = 0; i < 8; i++) {
      if (clockTime < floatingTexts[4 * i + 3]) {
        int screenX = (floatingTexts[4 * i] * 17 >> 16) - (cameraLeft * 17 >> 16);
        int screenY = (floatingTexts[4 * i + 1] * 17 >> 16) - 23;
        String text = new StringBuffer().append(floatingTexts[4 * i + 2]).toString();
        graphics.setColor(16372232);
        textOutlineColor = 6052636;
        drawString(1024, text, screenX, screenY, 33);
        if (floatingLabel != null) {
          graphics.setColor(16372232);
          textOutlineColor = 6052636;
          drawString(1024, floatingLabel, screenX, screenY + 2, 17);
        }
      }
    }
  }

  // Draws the digits from right to left, one image per digit starting at firstDigitImage
  private static void drawNumber(int value, int x, int y, int anchor, int firstDigitImage, int spacing) {
    // x is first moved to the right end of the number according to the anchor's horizontal part,
    // and the digits are drawn with a right anchor at the same vertical alignment. Example: anchor
    // 17 (TOP | HCENTER) with width 20 adds 10 to x and draws the digits with anchor 24 (TOP |
    // RIGHT).
    int width = numberWidth(value, firstDigitImage, spacing);
    switch (anchor) {
      case 1:
      case 3:
      case 17:
      case 33:
        x += width >> 1;
        break;
      case 4:
      case 6:
      case 20:
      case 36:
        x += width;
        break;
      default:
        break;
    }
    int digitAnchor;
    switch (anchor) {
      case 2:
      case 3:
      case 6:
      case 10:
        digitAnchor = 10;
        break;
      case 16:
      case 17:
      case 20:
      case 24:
        digitAnchor = 24;
        break;
      default:
        digitAnchor = 40;
        break;
    }
    // The do-while draws a single 0 for the value 0.
    do {
      int digit = value % 10;
      value /= 10;
      drawImage(firstDigitImage + digit, x, y, digitAnchor, 0);
      x -= getImageWidth(firstDigitImage + digit) + spacing;
    } while (value > 0);
  }

  /**
   * Sum of the digit images' widths plus spacing for every digit, including the last.
   */
  private static int numberWidth(int value, int firstDigitImage, int spacing) {
    int width = 0;
    do {
      width += getImageWidth(firstDigitImage + value % 10) + spacing;
    } while ((value /= 10) > 0);
    return width;
  }

  /**
   * Height of a parabolic arc. Callers pass x positions as start and time, and a Cell's signed
   * speed as duration, so the arc spans one speed in x. offset is the distance from the apex in
   * units of 4096, and the divisor is the squared half span in the same units. Example: start 0,
   * duration 8192 and height 100 give baseLevel - 100 at time 4096 and baseLevel at times 0 and
   * 8192.
   */
  private static int arcHeight(int start, int baseLevel, int duration, int height, int time) {
    int offset = 2 * (time - start) - duration >> 12;
    int divisor;
    if ((divisor = (duration >> 12) * (duration >> 12)) == 0) {
      divisor = 1;
    }
    // Parabola: at time start and start + duration the result is baseLevel, and halfway it is baseLevel -
    // height.
    return baseLevel - height + offset * offset * height / divisor;
  }

  /**
   * Creates the pool of 120 ball sprites, counters for 12 kinds, three empty lanes and the fixed
   * spacing tables. initNewGame calls it once per game; resetBalls clears the pool between levels
   * without reallocating.
   */
  private static void initBalls() {
    wildFrameTime = 0;
    sprites = new Sprite[120];
    for (int i = 0; i < 120; i++) {
      sprites[i] = new Sprite();
      sprites[i].active = false;
    }
    kindCounts = new int[12];
    kindWeights = new int[12];
    for (int i = 0; i < 12; i++) {
      kindCounts[i] = 0;
      kindWeights[i] = 0;
    }
    laneHead = new int[3];
    for (int i = 0; i < 3; i++) {
      laneHead[i] = -1;
    }
    // -1 marks no ball kind and no insertion anchor yet.
    lastKind = -1;
    insertAnchor = -1;
    spacingRamp = new int[8];
    spacingRamp[0] = 13492;
    spacingRamp[1] = 18552;
    spacingRamp[2] = 20238;
    spacingRamp[3] = 22768;
    spacingRamp[4] = 24244;
    spacingRamp[5] = 25298;
    spacingRamp[6] = 25930;
    spacingRamp[7] = 26563;
    distanceTable = new int[7];
    distanceTable[0] = 749079;
    distanceTable[1] = 180058;
    distanceTable[2] = 93592;
    distanceTable[3] = 54991;
    distanceTable[4] = 30559;
    distanceTable[5] = 11555;
    distanceTable[6] = 0;
  }

  /**
   * Empties all lanes and returns every sprite to an unused, unlinked state. kind and gapAfter are
   * left as they were; insertBall sets them again when a sprite is reused.
   */
  private static void resetBalls() {
    for (int i = 0; i < 3; i++) {
      laneHead[i] = -1;
    }
    for (int i = 0; i < 120; i++) {
      sprites[i].x = 0;
      sprites[i].y = 0;
      sprites[i].timer = 0;
      sprites[i].active = false;
      sprites[i].next = -1;
      sprites[i].state = 0;
      sprites[i].pathPos = 0;
      sprites[i].segment = 0;
      sprites[i].frame = -1;
      sprites[i].nextFrameTime = 0;
    }
    insertAnchor = -1;
  }

  /**
   * Steps the pop animation of removed balls (state 6): one frame every 133 ms, and after the last
   * frame the sprite is freed. removeNext starts kinds 0 to 6 at 53 + 3 * kind, so they end three
   * frames later at 55 + 3 * kind; other kinds end at 70.
   */
  private static void updateEffects() {
    for (int i = 0; i < 120; i++) {
      if (sprites[i].state == 6 && clockTime > sprites[i].nextFrameTime) {
        int lastFrame = 70;
        if (sprites[i].kind >= 0 && sprites[i].kind <= 6) {
          lastFrame = 55 + sprites[i].kind * 3;
        }
        if (sprites[i].frame >= lastFrame) {
          sprites[i].active = false;
          sprites[i].next = -1;
          sprites[i].state = 0;
          sprites[i].gapAfter = false;
          sprites[i].segment = 0;
          if (gameMode == GS_CLEAR) {
            if (sprites[i].kind == 7) {
              // In GS_CLEAR, finishing a kind 7 effect clears every effect and the spawn slots.
              resetBalls();
            }
          } else if (gameMode == GS_PLAY && hitCount >= requiredHits && canSpawnBonus()) {
            spawnBonus();
            bonusPathPos = sprites[i].pathPos;
            showMessage(4, 2000);
          }
        } else {
          sprites[i].frame++;
          sprites[i].nextFrameTime = clockTime + 133;
        }
      }
    }
  }

    /**
     * Walks the lane list from its head and returns the last unit before target that was reached
     * through a unit with gapAfter set and a valid next. With target -1 it returns that
     * anchor for the whole list; if target is not in the list it returns -1.
     */
    private static int findGroupStart(int lane, int target) {
        int pred = laneHead[lane];
        int cur = pred;
        while (cur >= 0) {
            if (cur == target) return pred;
            if (sprites[cur].gapAfter && sprites[cur].next >= 0) {
                pred = sprites[cur].next;
            }
            cur = sprites[cur].next;
        }
        if (target == -1) return pred;
        return -1;
    }

    /** Moves unit ci from (px,py) along the path points starting at index pi by the signed budget bud.
     *  Returns the path index reached, or -1 if the unit ran past the last point.
     *  Also sets sprites[ci].segment to the path segment the unit is on. */
    private static int advanceAlongPath(int ci, int pi, int px, int py, int bud) {
        if (bud == 0 || pi < 0) return pi;
        boolean forward = bud > 0;
        int absBud = bud >= 0 ? bud : -bud;
        int tx = pathCoords[(pi << 1)];
        int ty = pathCoords[(pi << 1) + 1];
        int pointCount = pathCoords.length >> 1;
        while (absBud != 0) {
            absBud = stepTowards(ci, px, py, tx, ty, absBud);
            // The unit's position is kept in x and y; only reaching the target
            // point exactly moves pi on.
            if (sprites[ci].x != tx || sprites[ci].y != ty) {
                continue;
            }
            pi = pi + (forward ? 1 : -1);
            // Walking back past point 0 stops with pi at -1; the segment check below then pins the
            // ball to the path start.
            if (pi < 0) break;
            if (pi >= pointCount) return -1;
            tx = pathCoords[(pi << 1)];
            ty = pathCoords[(pi << 1) + 1];
            px = sprites[ci].x;
            py = sprites[ci].y;
        }
        sprites[ci].segment = forward ? pi - 1 : pi;
        // A segment below 0 means the unit was pushed back before the path start. It is pinned to
        // the first point and given maxSpeed.
        if (sprites[ci].segment < 0) {
            sprites[ci].segment = 0;
            sprites[ci].x = pathCoords[0];
            sprites[ci].y = pathCoords[1];
            sprites[ci].speed = maxSpeed;
        }
        return pi;
    }

    /** Step sprite from (px,py) towards (tx,ty) by the budget.
     *  Returns the budget left over once the target is reached, else 0. */
    private static int stepTowards(int ci, int px, int py, int tx, int ty, int bud) {
        int leftover = 0;
        int dxSteps = tx - px;
        int dySteps = ty - py;
        int dist = (dxSteps == 0 ? dySteps : dySteps == 0 ? dxSteps : approxDistance(px, py, tx, ty));
        if (dist < 0) dist = -dist;
        if (dist == 0 || bud > dist) {
            // Target reached: the rest of the budget is returned.
            sprites[ci].x = tx;
            sprites[ci].y = ty;
            return bud - dist;
        }

        int nx, ny;
        if (dxSteps == 0) {
            nx = tx;
            ny = py + (dySteps > 0 ? bud : -bud);
        } else if (dySteps == 0) {
            nx = px + (dxSteps > 0 ? bud : -bud);
            ny = ty;
        } else {
            // Large budgets are scaled down by 1024 before multiplying
            int moveX, moveY;
            // Without the scaling, bud * dxSteps could overflow: 65536 * 100000 is over 2^31.
            if (bud > 32768) {
                int quotient = dist >> 10;
                moveX = (bud >> 10) * dxSteps / quotient;
                moveY = (bud >> 10) * dySteps / quotient;
            } else {
                moveX = bud * dxSteps / dist;
                moveY = bud * dySteps / dist;
            }
            nx = px + moveX;
            ny = py + moveY;
            // Clamp to not overshoot target
            if (tx > px && nx > tx) nx = tx;
            if (tx < px && nx < tx) nx = tx;
            if (ty > py && ny > ty) ny = ty;
            if (ty < py && ny < ty) ny = ty;
            // Clamped at the target: return what the clamped step did not use
            if (ny != py + moveY || nx != px + moveX) {
                leftover = bud - approxDistance(px, py, nx, ny);
                if (leftover < 0) leftover = 0;
            }
        }
        sprites[ci].x = nx;
        sprites[ci].y = ny;
        return leftover;
    }

    /** Check whether the unit may move to x position x from its current path segment. */
    private static boolean canMoveTo(int target, int x) {
        int bo = blockedRangeStart;
        int h = sprites[target].segment;
        // The last segment, and anything outside the path, counts as blocked.
        if (h < 0 || h >= (pathPointCount - 2)) return false;
        if (isInFirstZone(h)) return false;
        // blockData from blockedRangeStart holds blockedRangeCount pairs of unsigned bytes [sl, sr). A segment inside any
        // pair is blocked.
        for (int i = 0; i < blockedRangeCount; i++) {
            int sl = blockData[bo++] & 0xFF;
            int sr = blockData[bo++] & 0xFF;
            if (h >= sl && h < sr) return false;
            // Unit on the segment just before a blocked stretch
            if (h == sl - 1) {
                int blockStartX = pathCoords[(sl << 1)];
                int blockEndX = pathCoords[(sr << 1)];
                // When the path runs leftward into the blocked stretch, a shot at or left of its
                // start is refused, and so is a shot left of a ball already within 13492 of that
                // start (any shot for kind 7). The rightward case mirrors this.
                if (blockStartX > blockEndX) {
                    if (x <= blockStartX || (sprites[target].x <= blockStartX + 13492 && (x <= sprites[target].x || sprites[target].kind == 7))) return false;
                } else if (blockStartX < blockEndX) {
                    if (x >= blockStartX || (sprites[target].x >= blockStartX - 13492 && (x >= sprites[target].x || sprites[target].kind == 7))) return false;
                }
            }
        }
        return true;
    }

    /** Check if sprite's CURRENT height is clear (no obstacle covers current tile). */
    private static boolean isFreeUnit(int target) {
        return !isBlockedSegment(sprites[target].segment);
    }

    /** Shared helper: check if a tile value is occupied by any obstacle, dead zone, or out of range. */
    private static boolean isBlockedSegment(int segment) {
        int bo = blockedRangeStart;
        if (segment < 0 || segment >= (pathPointCount - 2)) return true;
        if (isInFirstZone(segment)) return true;
        for (int i = 0; i < blockedRangeCount; i++) {
            int sl = blockData[bo++] & 0xFF;
            int sr = blockData[bo++] & 0xFF;
            if (segment >= sl && segment < sr) return true;
        }
        return false;
    }

    /**
     * Zone tables are pairs of unsigned bytes [s, e) in blockData: firstZoneCount pairs from firstZoneStart
     * here, and secondZoneCount pairs from secondZoneStart in isInSecondZone.
     */
    private static boolean isInFirstZone(int value) {
        int idx = firstZoneStart;
        for (int i = 0; i < firstZoneCount; i++) {
            int s = blockData[idx++] & 0xFF;
            int e = blockData[idx++] & 0xFF;
            if (value >= s && value < e) return true;
        }
        return false;
    }

    private static boolean isUnitInFirstZone(int target) {
        return isInFirstZone(sprites[target].segment);
    }

    /**
     * Same pair table as isInFirstZone, read from secondZoneStart and tested against a sprite's
     * segment.
     */
    private static boolean isInSecondZone(int target) {
        int idx = secondZoneStart;
        for (int i = 0; i < secondZoneCount; i++) {
            int s = blockData[idx++] & 0xFF;
            int e = blockData[idx++] & 0xFF;
            if (sprites[target].segment >= s && sprites[target].segment < e) return true;
        }
        return false;
    }

    /** Draw units outside the first zone, then moving units on blocked segments. */
    private static void renderUnitsA() {
        // Free units (state 6)
        for (int i = 0; i < 120; i++) {
            if (sprites[i].state == 6 && !isUnitInFirstZone(i)) {
                // Screen position from world fixed point: x times 17 over 65536 less the camera's
                // pixel scroll, and y the same less 23. Sprites more than 3 pixels off screen are
                // skipped.
                int rx = (sprites[i].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                int ry = (sprites[i].y * 17 >> 16) - 23;
                if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                    // (frame - 53) % 3 is 1 on the middle frame of a pop, when the extra particle
                    // images are added.
                    int frame = (sprites[i].frame - 53) % 3;
                    if (frame == 1) {
                        int cr = 70;
                        // kind from 0 to 6 picks a particle colour from 55 up to 73 in steps of 3.
                        // Any other kind uses 70.
                        if (sprites[i].kind <= 6) cr = 70 - 15 + 3 * sprites[i].kind;
                        drawJitter(rx, ry, cr, 3);
                    }
                    drawImage(sprites[i].frame, rx, ry, 3, 0);
                }
            }
        }
        // The score panel's hidden flag is cleared here, during drawing, once scorePanelToggleTime
        // has passed.
        if (clockTime > scorePanelToggleTime) hideScorePanel = false;
        // Lane units
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            // A unit with a negative segment ends the walk even if next still links further.
            while (pi >= 0 && sprites[pi].segment >= 0) {
                if (!isUnitInFirstZone(pi)) {
                    int rx = (sprites[pi].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                    int ry = (sprites[pi].y * 17 >> 16) - 23;
                    if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                        drawImage(sprites[pi].frame, rx, ry, 3, 0);
                    }
                }
                pi = sprites[pi].next;
            }
        }
        // Moving lane units on blocked segments
        for (int list = 0; list < 3; list++) {
            // Balls still flying in over blocked segments are drawn again after the lane pass, so
            // they show above the other balls. renderScene draws the tile markers over everything
            // drawn here.
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].segment >= 0) {
                if (sprites[pi].state >= 1 && sprites[pi].state < 3 && isBlockedSegment(sprites[pi].segment)) {
                    int rx = (sprites[pi].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                    int ry = (sprites[pi].y * 17 >> 16) - 23;
                    drawImage(sprites[pi].frame, rx, ry, 3, 0);
                }
                pi = sprites[pi].next;
            }
        }
    }

    /** Draw second-zone units, then moving units on free segments. */
    private static void renderUnitsB() {
        // Free units (state 6) in the second zone
        for (int i = 0; i < 120; i++) {
            // renderScene calls this after drawMarkers, so second-zone balls show above the tile
            // markers.
            if (sprites[i].state == 6 && isInSecondZone(i)) {
                int rx = (sprites[i].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                int ry = (sprites[i].y * 17 >> 16) - 23;
                if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                    int frame = (sprites[i].frame - 53) % 3;
                    if (frame == 1) {
                        int cr = 70;
                        if (sprites[i].kind <= 6) cr = 70 - 15 + 3 * sprites[i].kind;
                        drawJitter(rx, ry, cr, 3);
                    }
                    drawImage(sprites[i].frame, rx, ry, 3, 0);
                }
            }
        }
        // Draw second-zone lane sprites
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].segment >= 0) {
                if (isInSecondZone(pi)) {
                    int rx = (sprites[pi].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                    int ry = (sprites[pi].y * 17 >> 16) - 23;
                    if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                        drawImage(sprites[pi].frame, rx, ry, 3, 0);
                    }
                }
                pi = sprites[pi].next;
            }
        }
        // Moving lane units on free segments
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].segment >= 0) {
                if (sprites[pi].state >= 1 && sprites[pi].state < 3 && !isBlockedSegment(sprites[pi].segment)) {
                    int rx = (sprites[pi].x * 17 >> 16) - (cameraLeft * 17 >> 16);
                    int ry = (sprites[pi].y * 17 >> 16) - 23;
                    drawImage(sprites[pi].frame, rx, ry, 3, 0);
                }
                pi = sprites[pi].next;
            }
        }
    }

    /** Find 0-based index of target in the lane linked list, or -1. */
    private static int indexInList(int list, int target) {
        int cur = laneHead[list];
        int i = 0;
        while (cur >= 0) {
            if (target == cur) return i;
            cur = sprites[cur].next;
            i++;
        }
        return -1;
    }

    /** Compute speed for unit based on zone and gap to predecessor. */
    private static int computeUnitSpeed(int list, int target, int pred) {
        int zoneTarget = lineSpanB;
        int waveTarget = lineSpanC;
        int head = laneHead[list];
        if (head < 0) return 0;
        // low is true for the head unit, a unit with no predecessor, and a unit following one that
        // has gapAfter set.
        boolean low = (target == head) || pred < 0 || sprites[pred].gapAfter;
        int w;
        if (gameMode != GS_PLAY) return sprites[target].speed;
        // Power-up type 1 moves the rearmost group's leading ball a quarter of the way from its
        // speed toward effectValue each frame, pushing the chain back; every other ball gets 0 and
        // follows its group.
        if (clockTime < effectEndTime && effectType == 1) {
            w = low && target == findLastGroupStart(list) ? effectValue + sprites[target].speed * 3 >> 2 : 0;
        } else if (sprites[target].kind == 7) {
            int base;
            int dist = sprites[target].pathPos;
            // Speed falls off in steps with path distance: from maxSpeed to normalSpeed before
            // lineSpanB, then to slowSpeed before lineSpanC, then to minSpeed at pathLength. The
            // last division needs pathLength to differ from lineSpanC.
            if (dist < zoneTarget) {
                base = normalSpeed + (maxSpeed - normalSpeed) * (zoneTarget - dist) / zoneTarget;
            } else if (dist < waveTarget) {
                base = slowSpeed + (normalSpeed - slowSpeed) * (waveTarget - dist) / (waveTarget - zoneTarget);
            } else {
                base = minSpeed + (slowSpeed - minSpeed) * (pathLength - dist) / (pathLength - waveTarget);
            }
            if (clockTime < effectEndTime) {
                // Type 3 quarters the pusher's speed. Type 2 sets it to effectValue, which item 2
                // sets to 0, stopping the chain.
                if (effectType == 3) base >>= 2;
                else base = effectValue;
            }
            w = sprites[target].speed * 3 + base >> 2;
        } else {
            // The ball behind a gap is pulled back at twice normalSpeed (1.5 times more with a
            // multiplier above 1) when the ball before the gap is a pusher or matches it, neither
            // is popping, and they are at least 13492 apart. Otherwise it gets 0.
            if (low && pred >= 0) {
                if (sprites[pred].kind != 7 && !sameKind(sprites[pred].kind, sprites[target].kind)
                        || sprites[pred].state == 6 || sprites[target].state == 6
                        || sprites[target].pathPos - sprites[pred].pathPos < 13492) {
                    w = 0;
                } else if (sprites[pred].kind == 7) {
                    w = -(normalSpeed << 1);
                } else {
                    w = -(normalSpeed << 1);
                    if (multiplier > 1) w = w * 3 >> 1;
                }
            } else {
                // Balls inside a group move at the lane head's speed.
                w = sprites[head].speed;
            }
        }
        // The result is clamped to the range [-2 * maxSpeed, maxSpeed].
        if (w > maxSpeed) w = maxSpeed;
        if (w < -2 * maxSpeed) w = -2 * maxSpeed;
        return w;
    }

    private static int ballSpacing() {
        int elapsed = clockTime - insertTime;
        // Within 250 ticks of the last hit the value ramps through spacingRamp entries 0 to 7, and
        // after that it is fixed at 26985.
        if (elapsed >= 250) return 26985;
        // Example: 100 ms after an insert the index is 800 / 250 = 3, giving a spacing of 22768.
        return spacingRamp[(elapsed << 3) / 250];
    }

    /**
     * States 1 and 2 mark a ball still flying into its place in the chain.
     */
    private static boolean isInserting(int target) {
        return sprites[target].state >= 1 && sprites[target].state < 3;
    }

    /**
     * Moves lane list along the path for one frame and returns the path position reached by the
     * last ball processed. The head, the rearmost ball, moves by budget, and each following ball
     * is placed one spacing (26985) further along, so touching balls move as a group. Where a ball
     * has gapAfter, the group after it gets its own speed from computeUnitSpeed. If that group has
     * caught up, the gap closes and the speeds merge weighted by group size. A ball running off
     * the path end removes the lane or cuts the chain there.
     */
    private static int advanceLane(int list, int budget) {
        int pred = -1;
        int head = laneHead[list];
        if (head < 0) return 0;
        int h = sprites[head].segment, sx = sprites[head].x, sy = sprites[head].y, sw = sprites[head].speed;
        int dist = sprites[head].pathPos;
        int idx = 0;
        if (budget >= 0) h++;
        int cur = head;
        while (cur >= 0) {
            int nxt = sprites[cur].next;
            if (isInserting(cur)) {
                // Once no insertion is running, a ball still marked as flying in is settled into
                // state 3, which updateChainStates then checks for a match.
                if (insertAnchor < 0) sprites[cur].state = 3;
                if (!sprites[pred].gapAfter) { budget = ballSpacing(); budget <<= 1; }
            } else {
                h = advanceAlongPath(cur, h, sx, sy, budget);
                dist += budget;
                if (h == -1) {
                    // The unit ran past the end of the path
                    if (gameMode != GS_CLEAR && budget >= 0) {
                        if (gameMode != GS_FREEZE) chainReachedEnd = true;
                        if (cur == head) {
                            sprites[cur].x = pathCoords[(pathPointCount - 2 << 1)];
                            sprites[cur].y = pathCoords[(pathPointCount - 2 << 1) + 1];
                            sprites[cur].segment = pathPointCount - 2;
                            removeHead(list);
                            laneHead[list] = -1;
                        } else {
                            sprites[cur].next = -1;
                            sprites[cur].active = false;
                        }
                        if (cur == insertAnchor) {
                            insertAnchor = -1;
                            return dist;
                        }
                    }
                    return dist;
                }
                sx = sprites[cur].x;
                sy = sprites[cur].y;
                // After a backward step, the next search starts from the segment the ball is on.
                if (budget < 0) h = sprites[cur].segment + 1;
                // The next ball is placed one spacing further along.
                budget = 26985;
                sprites[cur].pathPos = dist;
            }
            sprites[cur].speed = sw;
            // The ball being inserted is moved toward its slot next to insertAnchor: the ball
            // after the anchor when inserting above, otherwise the one before it.
            if (cur == insertAnchor) {
                if (insertAbove) moveUnitTowardTarget(nxt);
                else moveUnitTowardTarget(pred);
            }
            if (nxt < 0) break;
            // Gap handling: the group after the gap moves by its own speed, starting from its own
            // first ball.
            if (sprites[cur].gapAfter) {
                int zoneBudget = 0;
                int srcTarget;
                int nx;
                if (isInserting(cur)) {
                    zoneBudget = ballSpacing();
                    srcTarget = pred;
                    nx = nxt;
                } else if (isInserting(nxt)) {
                    zoneBudget = ballSpacing();
                    srcTarget = cur;
                    nx = sprites[nxt].next;
                } else {
                    srcTarget = cur;
                    nx = nxt;
                }
                sw = computeUnitSpeed(list, nx, cur);
                budget = tickDelta * sw;
                sx = sprites[nx].x;
                sy = sprites[nx].y;
                dist = sprites[nx].pathPos;
                h = budget < 0 ? sprites[nx].segment : sprites[nx].segment + 1;
                boolean inRange;
                if (zoneBudget > 0) {
                    inRange = sprites[nx].pathPos + budget - sprites[srcTarget].pathPos <= zoneBudget << 1;
                } else {
                    inRange = sprites[nx].pathPos + budget - sprites[srcTarget].pathPos <= 26985;
                }
                if (inRange) {
                    sprites[cur].gapAfter = false;
                    if (zoneBudget == 0 && sameKind(sprites[srcTarget].kind, sprites[nx].kind)) {
                        // When the gap closes with matching kinds on both sides, state 7 asks
                        // updateChainStates for a match check at the join; that check does not
                        // count as a combo.
                        sprites[srcTarget].state = 7;
                    }
                    int nl = 0;
                    int nc = nx;
                    while (nc >= 0) { nl++; if (sprites[nc].gapAfter) break; nc = sprites[nc].next; }
                    // The merged speed is the average of both groups weighted by their unit
                    // counts. idx + 1 units are ahead and nl units are in the trailing chain, up
                    // to and including its first gapAfter unit.
                    int mergedSpeed = (sprites[srcTarget].speed * (idx + 1) + sprites[nx].speed * nl) / (1 + idx + nl);
                    int step = tickDelta * sw;
                    if (zoneBudget == 0) {
                        // With a negative merged speed, budget is how far the trailing group has
                        // pushed inside the spacing. When it is negative, the walk restarts at the
                        // start of the group ahead with that budget, moving it back to meet the
                        // trailing group.
                        budget = mergedSpeed < 0 ? sprites[nx].pathPos + step - sprites[srcTarget].pathPos - 26985 : 0;
                    } else {
                        budget = mergedSpeed < 0 ? sprites[nx].pathPos + step - sprites[srcTarget].pathPos - (zoneBudget << 1) : 0;
                    }
                    if (budget < 0) {
                        sw = mergedSpeed;
                        int anchor = findGroupStart(list, srcTarget);
                        sx = sprites[anchor].x;
                        sy = sprites[anchor].y;
                        dist = sprites[anchor].pathPos;
                        h = budget < 0 ? sprites[anchor].segment : sprites[anchor].segment + 1;
                        cur = anchor;
                        idx = indexInList(list, anchor);
                        continue;
                    }
                    // Otherwise the group ahead takes the merged speed, and the walk carries on
                    // from srcTarget, placing the trailing group one spacing from it.
                    int anchor = findGroupStart(list, srcTarget);
                    sprites[anchor].speed = mergedSpeed;
                    sx = sprites[srcTarget].x;
                    sy = sprites[srcTarget].y;
                    budget = zoneBudget > 0 ? zoneBudget << 1 : 26985;
                    h = sprites[srcTarget].segment + (budget < 0 ? 0 : 1);
                    dist = sprites[srcTarget].pathPos;
                }
            }
            idx++;
            pred = cur;
            cur = nxt;
        }
        return dist;
    }

    /**
     * Animates the shot ball into its slot beside insertAnchor. The slot is found on the path one
     * spacing ahead of or behind the anchor. The ball, which sits at the anchor plus last frame's
     * insertDx and insertDy, moves 200 world units per ms toward the slot without overshooting,
     * and the new offset is stored. It settles once it reaches the slot after at least 250 ms, or
     * after 375 ms in any case.
     */
    private static void moveUnitTowardTarget(int unit) {
        int as = insertAnchor;
        int ax = sprites[as].x;
        int ay = sprites[as].y;
        int tx = ax + insertDx;
        int ty = ay + insertDy;
        int ctrlTarget;

        if (insertAbove) {
            // The active unit's slot sits one 26985 gap ahead of it, or behind it when insertAbove
            // is false. The target unit is first snapped to that slot on the path.
            ctrlTarget = sprites[as].pathPos + 26985;
            advanceAlongPath(unit, sprites[as].segment + 1, ax, ay, 26985);
        } else {
            ctrlTarget = sprites[as].pathPos - 26985;
            advanceAlongPath(unit, sprites[as].segment, ax, ay, -26985);
        }

        int cx = sprites[unit].x;
        int cy = sprites[unit].y;
        int adx = cx - tx;
        int ady = cy - ty;

        // Step of frameDelta * 200 towards the unit's path position
        int mvX, mvY;
        int mvBudget = tickDelta * 200;
        int dsx = adx >> 8, dsy = ady >> 8;
        if (dsx == 0) { mvX = 0; mvY = dsy >= 0 ? mvBudget : -mvBudget; }
        else if (dsy == 0) { mvY = 0; mvX = dsx >= 0 ? mvBudget : -mvBudget; }
        else {
            // fixedSqrt returns 16 times the root, so shifting right by 4 leaves the root of dsx *
            // dsx + dsy * dsy.
            int len = (fixedSqrt(dsx * dsx + dsy * dsy)) >> 4;
            if (len != 0) { mvX = mvBudget * dsx / len; mvY = mvBudget * dsy / len; }
            else { mvX = 0; mvY = 0; }
        }

        int nx = tx + mvX;
        int ny = ty + mvY;
        // Clamp to not overshoot
        if (tx <= cx && nx > cx) nx = cx;
        if (tx >= cx && nx < cx) nx = cx;
        if (ty <= cy && ny > cy) ny = cy;
        if (ty >= cy && ny < cy) ny = cy;
        sprites[unit].x = nx;
        sprites[unit].y = ny;

        insertDx = nx - ax;
        insertDy = ny - ay;

        boolean done = (nx == cx && ny == cy && clockTime - insertTime >= 250)
                || (clockTime - insertTime >= 375);
        if (done) {
            if (sprites[unit].timer == 0) {
                // The first time this finishes, timer stores the path offset taken modulo
                // 42405, moved into the range [0, 42404].
                sprites[unit].timer = (ctrlTarget - sprites[unit].pathPos) % 42405;
                if (sprites[unit].timer < 0) sprites[unit].timer += 42405;
            }
            sprites[unit].pathPos = ctrlTarget;
            sprites[unit].state = 3;
            insertAnchor = -1;
        }
    }       // 在场单位过多

    /*
     * 推进三条队列，处理队列衔接与终点判断
     */
    private static void updateLanes()
    {
        int prevLane = -1;
        chainReachedEnd = false;
        chainNearEnd = false;
        leadLane = -1;
        leadProgress = 0;

        // Processing starts at leadingLane() and wraps modulo 3, so every lane is visited once.
        // prevLane is the last non-empty lane seen, which the chaining step uses.
        int lane = leadingLane();
        if (lane < 0) return;

        // ── 三条队列按序处理 ──
        for (int j = 0; j < 3; j++)
        {
            int head = laneHead[lane];

            if (head >= 0 && head < 120)
            {
                // Each lane head gets its speed from computeUnitSpeed with no predecessor, and its
                // step is that speed times the frame time.
                int speed = computeUnitSpeed(lane, head, -1);
                int step = tickDelta * speed;
                sprites[head].speed = speed;
                int laneReach = advanceLane(lane, step);

                // ── 与上一条队列衔接 ──
                if ((gameMode == GS_PLAY || gameMode == GS_FREEZE) && prevLane >= 0 && laneHead[prevLane] >= 0) {
                    // Finds this lane's tail. If the tail has caught up with the head of the lane
                    // processed before it, that lane's balls are appended after the tail with a
                    // gap, and its old head, the pusher, is popped.
                    int laneTail = head;
                    for (int cur = head; cur >= 0; cur = sprites[cur].next) {
                        laneTail = cur;
                    }
                    if (canChain(laneTail, laneHead[prevLane])) {
                        int headB = laneHead[prevLane];
                        sprites[laneTail].next = sprites[headB].next;
                        removeAt(prevLane, 0);
                        laneHead[prevLane] = -1;
                        sprites[laneTail].gapAfter = true;
                    }
                }

                // ── 接近终点 ──
                if (laneReach > pathLength - 262144 && gameMode == GS_PLAY) {
                    // Within 262144 of the path end during play, the lane raises the near-end
                    // warning, and the lane furthest along is kept in leadLane.
                    chainNearEnd = true;
                    if (nextWarningTime == 0) nextWarningTime = clockTime + 100;
                    if (laneReach > leadProgress) {
                        leadProgress = laneReach;
                        leadLane = lane;
                    }
                }
                prevLane = lane;
            }

            lane = (lane + 1) % 3;
        }

        // ── 类型 10 的单位轮换帧 ──
        if (wildFrameTime != 0 && clockTime >= wildFrameTime)
        {
            // Frames 135 to 137 cycle every 100 ms for all kind 10 balls. The timer is renewed
            // only while such a ball exists.
            wildFrameTime = 0;

            for (int k = 0; k < 120; k++)
            {
                if (sprites[k].kind == 10)
                {
                    if (sprites[k].frame == 137)
                    {
                        sprites[k].frame = 135;
                    }
                    else
                    {
                        sprites[k].frame++;
                    }

                    wildFrameTime = clockTime + 100;
                }
            }
        }

        updateEndWarning();
        // A ball past the path end during play costs a life through GS_FREEZE.
        if (gameMode == GS_PLAY && chainReachedEnd)
        {
            changeState(GS_FREEZE);
        }
    }

    private static void setBallKind(int ball, int kind)
    {
        sprites[ball].kind = kind;
        switch(kind) {
            case 7:
                sprites[ball].frame=47;
                return;
            // Kind 10 starts the shared frame timer that updateLanes steps.
            case 10:
                sprites[ball].frame=135;
                wildFrameTime=clockTime+100;
                return;
            case 11:
                sprites[ball].frame=69;
                return;
            default:
                // Types 0..6 map to frames 40..46 and are counted in kindCounts. Removal code
                // decrements the same counter for the same range, so the two must stay in step.
                sprites[ball].frame=40+kind;
                kindCounts[kind]++;
                return;
        }
    }

    /**
     * 统计池中正在使用的单位数量
     */
    private static int countActive()
    {
        int count = 0;

        for (int j = 0; j < 120; j++)
        {
            if (sprites[j].active)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Takes the first free pooled sprite, links it into lane lane with kind kind and returns its
     * index. With after 0 and front false it becomes the new head, at the old head's position.
     * Otherwise it goes after ball after - 1, or after ball after in front mode. Returns -1 when
     * the position lies beyond the lane or no slot is free. It also returns -1, setting
     * tooManyBalls, when 110 or more sprites are active after the insert.
     */
    private static int insertBall(int lane, int after, int kind, boolean front, boolean pooled)
    {
        int slot;

        for (slot = 0; slot < 120; slot++)
        {
            if (sprites[slot].active)
            {
                continue;
            }

            int head = laneHead[lane]; // 队列头单位

            // after=0 且不是 front 模式时插在头部，否则插在第 (front ? after : after-1) 个单位之后
            if (after != 0 || front)
            {
                int anchor = head;
                int nSteps = front ? after : (after - 1);

                for (int k2 = 0; k2 < nSteps; k2++)
                {
                    // A position beyond the end of the lane returns -1 before anything is linked.
                    if (anchor < 0) return -1;

                    anchor = sprites[anchor].next;
                }

                if (anchor >= 0)
                {
                    int successor = sprites[anchor].next;
                    sprites[anchor].next = slot;
                    sprites[slot].next = successor;
                    sprites[slot].gapAfter = false;
                    sprites[slot].speed = sprites[anchor].speed;
                    sprites[slot].pathPos = 0;
                    sprites[slot].timer = randomInt() % 84810;

                    // gapAfter marks a gap before the next unit. Inserting in front of a unit with a gap
                    // moves the mark onto the new unit.
                    if (front)
                    {
                        if (sprites[anchor].gapAfter)
                        {
                            sprites[anchor].gapAfter = false;
                            sprites[slot].gapAfter = true;
                        }
                    }
                    else
                    {
                        if (successor >= 0)
                        {
                            // The new unit's pathPos is set exactly 26985 below its
                            // successor's. That is the smallest gap canChain still accepts as
                            // linked.
                            sprites[slot].pathPos = sprites[successor].pathPos - 26985;
                            sprites[slot].speed = sprites[successor].speed;
                        }

                        if (sprites[anchor].gapAfter)
                        {
                            sprites[anchor].gapAfter = true;
                            sprites[slot].gapAfter = false;
                        }
                    }
                }
            }
            else
            {
                if (head >= 0)
                {
                    // A new head starts at the old head's position with path position 0.
                    sprites[slot].x = sprites[head].x;
                    sprites[slot].y = sprites[head].y;
                }
                sprites[slot].next = head;
                sprites[slot].gapAfter = false;
                sprites[slot].segment = 0;
                sprites[slot].pathPos = 0;
                sprites[slot].timer = 0;
                laneHead[lane] = slot;
            }
            sprites[slot].state = 0;
            sprites[slot].kind = kind;
            sprites[slot].active = true;
            sprites[slot].segment = 0;
            setBallKind(slot, kind);

            break;
        }

        if (countActive() >= 110)
        {
            tooManyBalls = true;
            return -1;
        }

        return slot >= 120 ? -1 : slot;
    }

    /**
     * 移除指定队列的头单位。
     */
    private static void removeHead(int lane)
    {
        int headIndex = laneHead[lane];
        int kind = sprites[headIndex].kind;
        // The lane head advances to the successor before next is cleared.
        laneHead[lane] = sprites[headIndex].next;
        sprites[headIndex].speed = 0;
        sprites[headIndex].next = -1;

        // State 6 and the nextFrameTime 66 ms ahead put the unit into its removal animation. It stays
        // active and keeps its pool slot until then.
        sprites[headIndex].state = 6;   // 进入消除状态
        sprites[headIndex].frame = 68;
        sprites[headIndex].nextFrameTime = clockTime + 66;

        // 如果这是当前选中的单位，重置选中状态
        if (headIndex == insertAnchor)
        {
            int fr = laneHead[lane];
            if (fr >= 0)
            {
                sprites[fr].state = 3;
            }
            insertAnchor = -1;
        }

        if (kind >= 0 && kind <= 6)
        {
            kindCounts[kind]--;
            return;
        }
        if (sprites[headIndex].kind == 7 && gameMode == GS_PLAY) enqueueTreasureSpawn(sprites[headIndex].x, sprites[headIndex].y);
    }

    /**
     * 移除 prev 之后的单位。
     */
    private static void removeNext(int prev) {
        int removed = sprites[prev].next;
        sprites[prev].next = sprites[removed].next;
        // A gap is left after the predecessor only if something still follows it.
        sprites[prev].gapAfter = sprites[removed].next >= 0;
        if (removed == insertAnchor) {
            // insertAbove decides whether the selection moves to the successor or to the
            // predecessor.
            int fr = insertAbove ? sprites[removed].next : prev;
            if (fr >= 0) sprites[fr].state = 3;
            insertAnchor = -1;
        }
        if (removed >= 0) {
            sprites[removed].speed = 0;
            sprites[removed].next = -1;
            sprites[removed].state = 6;
            sprites[removed].frame = 68;
            // Kinds 0 to 6 pop with their own frames starting at 53 + 3 * kind.
            if (sprites[removed].kind >= 0 && sprites[removed].kind <= 6) {
                sprites[removed].frame = 53 + 3 * sprites[removed].kind;
            }
            sprites[removed].nextFrameTime = clockTime + 66;
            if (sprites[removed].kind >= 0 && sprites[removed].kind <= 6) kindCounts[sprites[removed].kind]--;
            else if (sprites[removed].kind == 7) enqueueTreasureSpawn(sprites[removed].x, sprites[removed].y);
            progress++;
            hudNeedsRedraw = true;
        }
    }

    /**
     * 移除指定队列中第 pos 个单位。
     * pos=0 时移除头单位，否则移除第 pos-1 个单位之后的单位。
     */
    private static void removeAt(int lane, int pos)
    {
        if (pos == 0)
        {
            removeHead(lane);
        }
        else
        {
            int head = laneHead[lane];
            int prev = head;
            int steps = pos - 1;
            for (int s = 0; s < steps && prev >= 0; s++)
            {
                prev = sprites[prev].next;
            }

            if (prev >= 0)
            {
                removeNext(prev);
                // 只剩类型 7 的单位时整条队列的头也一起移除
                if (sprites[prev].kind == 7 &&
                    sprites[prev].next < 0)
                {
                    removeHead(lane);
                }
                // 后方仍有单位时头单位速度乘 1.5
                else if (sprites[prev].next >= 0)
                {
                    sprites[head].speed = sprites[head].speed * 3 / 2;
                }
            }
        }

        if (tooManyBalls && countActive() < 95)
        {
            tooManyBalls = false;
        }
    }


    /**
     * 判断两个类型是否可以相连。
     * 类型 7 不与任何类型相连，类型 10 与任何其他类型相连。
     */
    private static boolean sameKind(int i, int j)
    {
        if (i == 7 || j == 7) return false;
        if (i == 10 || j == 10) return true;
        return i == j;
    }


    /**
     * 检测包含 ball 的连续同类单位并消除。
     * @param lane 要检测的队列
     * @param ball 检测的单位编号
     * @return true=消除成功, false=不足 3 个
     */
    private static boolean tryRemoveMatch(int lane, int ball, boolean combo)
    {
        int consecutiveCount = 1;
        int index = 0;
        int runStart = 0;
        int head = laneHead[lane];
        boolean hitPassed = (ball == head);
        if (head < 0) return false;
        int cur = head;
        while (cur >= 0)
        {
            hitPassed = hitPassed | (cur == ball);
            int nxt = sprites[cur].next;
            if (nxt < 0) break;
            if (!sameKind(sprites[cur].kind, sprites[nxt].kind) || (sprites[cur].state >= 1 && sprites[cur].state < 3) || (sprites[cur].gapAfter && !canChain(cur, nxt)))
            {
                if (hitPassed)
                {
                    break;
                }
                consecutiveCount = 1;
                index++;
                runStart = index;
            }
            else
            {
                consecutiveCount++;
                index++;
            }
            cur = nxt;
        }


        // Three or more in a run are cleared, starting at index runStart. A failed attempt resets
        // the chain score and level.
        if (hitPassed && consecutiveCount >= 3)
        {
            removeMatch(lane, runStart, consecutiveCount, combo, sprites[ball].x, sprites[ball].y);
            return true;
        }

        comboCount = 0;
        multiplier = 1;

        return false;
    }


    private static int pickWeighted()
    {
        int result = 0;
        boolean altAvailable = false;

        // repeatKindChance is a per-mille chance to repeat the previous type outright.
        if (lastKind != -1 && randomInt() % 1000 < repeatKindChance)
        {
            return lastKind;
        }

        for (int k = 0; k < 10; k++)
        {
            int poolSize = 0;

            for (int l = 0; l < 12; l++)
            {
                if (enabledKinds[l] != 0)
                {
                    if (l != lastKind)
                    {
                        altAvailable = true;
                    }

                    poolSize += 1000;
                }
            }

            if (poolSize == 0)
                poolSize = 1;

            int roll = randomInt() % poolSize;
            int cumulative = 0;

            for (result = 0; result < 12; result++)
            {
                if (enabledKinds[result] != 0)
                {
                    cumulative += 1000;

                    if (roll <= cumulative)
                    {
                        break;
                    }
                }
            }

            // 有其他类型可选时尽量不与上次相同
            if (!altAvailable || result != lastKind)
            {
                break;
            }

        }

        lastKind = result;
        return result;
    }

    private static boolean allLanesEmpty()
    {
        for (int i = 0; i < 3; i++)
        {
            if (laneHead[i] >= 0)
            {
                return false;
            }
        }

        return true;
    }


    private static boolean canChain(int idxHead, int idxNext)
    {
        boolean result = false;
        // Both units need pathPos above 0, and the head may be at most 26985 below the next
        // unit.
        if (sprites[idxHead].pathPos > 0 && sprites[idxNext].pathPos > 0 && sprites[idxHead].pathPos - sprites[idxNext].pathPos >= -26985)
        {
            result = true;
        }
        return result;
    }

    /// 初始化游戏
    private static void initRound()
    {
        resetView();
    }

    /// 重置视角
    private static void resetView()
    {
        shooterX = 0;
        baseY = 682337;
        beamEndTime = 0;
        shooterState = 2;
        reloadTime = 0;
        shooterMinX = 0;
        shooterMaxX = 983040;
        shooterStartX = 491520;
        cameraMoved = false;
        accum = 0;
        cameraFollowing = false;
        if (difficulty == 3) {
            shooterImage = 239;
            return;
        }
        if (difficulty == 2) {
            shooterImage = 318;
            return;
        }
        shooterImage = 153;
    }

    /// 设置视角可移动范围
    private static void setBounds(int a, int b)
    {
        if (a < 0) a = 0;
        if (a >= 15) a = 0;
        if (b < a) b = 14;
        if (b >= 15) b = 14;
        shooterMinX = a << 16;
        shooterMaxX = b + 1 << 16;
        if (a == 0) shooterMinX += 16384;
        if (b == 14) shooterMaxX -= 16384;
        cameraMinLeft = shooterMinX - 16384;
        cameraMaxLeft = shooterMaxX + 16384;
        // 范围不足一屏时向两侧补齐，cameraMaxLeft 为镜头左边缘的最大值
        int extra = 508867 - (cameraMaxLeft - cameraMinLeft) >> 1;
        if (extra < 0) extra = 0;
        cameraMinLeft -= extra;
        // cameraMaxLeft becomes the largest left edge, so the right bound minus one screen width. It can
        // equal cameraMinLeft when the span is exactly one screen.
        cameraMaxLeft += extra - 508867;
    }

    /// 设置镜头移动目标点
    private static void setShooterStart(int column)
    {
        if (column < 0) column = 0;
        if (column > 14) column = 14;
        // Aims at the middle of the column (+32768 is half a column).
        shooterStartX = (column << 16) + 32768;
    }

    /*
     * 镜头移动逻辑
     */
    private static void updateCamera()
    {

        int speed = 0;

        int targetLeft = cameraLeft;                  // 镜头目标位置
        int dt = tickDelta;


        if (gameMode == GS_CLEAR || gameMode == GS_RESULT)
        {
            int border;
            int aimSpan = shooterMaxX - shooterMinX;

            if (aimSpan <= 508867) {
              border = 0;
            } else if (aimSpan < 763300) {
              border = 11;
            } else if (aimSpan < 1272167) {
              border = 16;
            } else {
              border = 33;
            }

            if (followLane < 0)
            {
                // 非锁定时跟随玩家位置
                int followX = (blockData[331] << 16) + 2244;
                int followScreenX = ((followX*17 >>16) - (cameraLeft*17 >>16));  // 玩家距离镜头左边缘的屏幕距离
                if (followScreenX > border >> 1 && followScreenX < SCR_W - (border >> 1) || cameraLeft <= cameraMinLeft + 4096 && followScreenX < SCR_W || cameraLeft >= cameraMaxLeft - 4096 && followScreenX > SCR_W)
                {
                    targetLeft = cameraLeft;
                    spawnEntryChainWhenEmpty();
                }
                else
                {
                    targetLeft = followX - 254433;
                    cameraFollowing = true;
                }
            }
            else
            {
                // 锁定时跟随对应队列的头单位
                int head = laneHead[followLane];
                if (head >= 0)
                {

                    int followX =  sprites[head].x;
                    int followScreenX = ((followX*17 >>16) - (cameraLeft*17 >>16));

                    if (followScreenX >= border && followScreenX <= SCR_W - border && (followScreenX >= 44 && followScreenX <= 88 || !cameraFollowing))
                    {
                        cameraFollowing = false;
                    }
                    else
                    {
                        // 移动视角
                        targetLeft = followX - 254433;
                        cameraFollowing = true;
                    }

                }
            }

            int d = targetLeft - cameraLeft;
            if (d > 262144) {
                targetLeft = cameraLeft + 262144;
            }
            if (d < -262144) {
                targetLeft = cameraLeft - 262144;
            }

            moveView(targetLeft, true); // 移动镜头
        }

        if (gameMode == GS_PLAY || gameMode == GS_ENDING)
        {
            if (shooterState != 2 && clockTime > reloadTime && !shotFlying && !shotLoaded) {
                loadNextShot();
            }
            if (!isKeyDown(131089) && !isKeyDown(131091))
            {
                steerHoldTime = -300;
                steerKeyHeld = false;
            }
            else
            {
                // 按住越久移动越快
                int speed2 = 150 * (steerHoldTime / 200);
                if (speed2 > 420) speed2 = 420;
                if (speed2 < 150) speed2 = 150;
                if (isKeyDown(131089)) speed2 = -speed2;
                speed = dt * speed2;
                steerHoldTime += dt;
                cameraMoved = true;
                steerKeyHeld = true;
            }
            shooterX += speed;
            if (shooterX < shooterMinX) shooterX = shooterMinX;
            if (shooterX > shooterMaxX) shooterX = shooterMaxX;
            moveView(shooterX - 254433, false); // 移动镜头
        }

    }

    private static void moveView(int targetVal, boolean slow)
    {
        if (targetVal != cameraLeft)
        {
            int r = 12;
            if (slow) r = 24;
            if (targetVal > cameraMaxLeft) targetVal = cameraMaxLeft;
            if (targetVal < cameraMinLeft) targetVal = cameraMinLeft;
            accum += tickDelta;
            while (accum > 0)
            {
                // Each pass moves the camera 1/32 of the way toward the target. One pass runs per
                // r ms of accumulated time, so smoothing is frame-rate independent; slow
                // halves the number of passes.
                cameraLeft = cameraLeft * 31 + targetVal >> 5;
                accum -= r;
            }
        }
    }

    /// 检查指定世界坐标上方是否没有其他单位遮挡
    private static boolean isClear(int x, int y, int exclude)
    {
        for (int l = 0; l < 3; l++)
        {
            int idx = laneHead[l];

            while (idx >= 0)
            {
                if (idx != exclude && isFreeUnit(idx)
                        && sprites[idx].x - 13492 < x && sprites[idx].x + 13492 > x
                        && sprites[idx].y - 13492 > y)
                {
                    return false;
                }

                idx = sprites[idx].next;
            }
        }

        return true;
    }

    /// 查找 [left, right] 范围内最左侧且未被遮挡的单位
    private static int findNearest(int left, int right)
    {
        int bestIdx = -1;
        int bestX = right + 26985;
        int bestY = 0;

        for (int l = 0; l < 3; l++)
        {
            int idx = laneHead[l];

            while (idx >= 0)
            {
                if (isFreeUnit(idx))
                {
                    int leftEdge = left;
                    if (sprites[idx].x - 13492 > leftEdge) leftEdge = sprites[idx].x - 13492;
                    if (sprites[idx].x + 13492 >= left &&
                        sprites[idx].x - 13492 < right &&
                        isClear(leftEdge, sprites[idx].y + 13492, idx))
                    {
                        if (sprites[idx].x < bestX)
                        {
                            bestX = sprites[idx].x;
                            bestY = sprites[idx].y;
                            bestIdx = idx;
                        }
                        else if (sprites[idx].x == bestX && sprites[idx].y > bestY)
                        {
                            bestY = sprites[idx].y;
                            bestIdx = idx;
                        }
                    }
                }

                idx = sprites[idx].next;
            }
        }

        return bestIdx;
    }

    /// 绘制瞄准虚线（向上移动的小白点），止于瞄准位置上最近的单位
    private static void drawAimDots(int screenCX)
    {
        int ly = 0;
        int nav = findNearest(shooterX, shooterX);
        if (nav >= 0)
        {
            ly = (sprites[nav].y * 17 >> 16) - 23 + 3;
        }
        graphics.setColor(0xffffff);

        for (int y1 = 147 - clockTime % 1000 / 20; y1 > ly; y1 -= 48)
        {
            graphics.fillRect(screenCX, y1, 1, 2);
        }
    }

    /// 绘制瞄准器及瞄准光束
    private static void drawShooter()
    {
        int cx = (shooterX * 17 >> 16) - (cameraLeft * 17 >> 16); // 瞄准位置的屏幕坐标
        drawImage(shooterImage, cx - 18, 164, 36, 0);
        drawImage(144, cx, 160, 33, 0);
        if (shooterState == 0 && settings[5] == 1) {
           drawAimDots(cx);
        }

        if (shooterState == 1)
        {
            int clipLeft = SCR_W;
            int clipRight = 0;
            int i1 = 0;
            int i2 = 3;
            int i3 = cx - i2;
            int i4 = cx + i2;
            int w1 = cameraLeft + i3 * 3855;
            int w2 = cameraLeft + i4 * 3855;
            int ball = findNearest(w1, w2);
            if (ball >= 0)
            {
                clipLeft = ((sprites[ball].x - 13492) * 17 >> 16) - (cameraLeft * 17 >> 16);
                setClip(0, 0, clipLeft, SCR_H);
                i1 = sprites[ball].x - 13492 + 1;
            }
            drawImage(103, cx, 154, 33, 0);
            // 按单位的轮廓逐段裁剪绘制光束
            while (ball >= 0 && sprites[ball].x - 13492 < w2)
            {
                int clipTop = (sprites[ball].y * 17 >> 16) - 23;
                clipTop += 2;
                int next = -1;
                int nextX = w2 + 26985;
                for (int j1 = 0; j1 < 3; j1++)
                {
                    for (int j2 = laneHead[j1]; j2 >= 0; j2 = sprites[j2].next)
                    {
                        if (isFreeUnit(j2) && sprites[j2].x > sprites[ball].x)
                        {
                            int leftEdge = sprites[j2].x - 13492;
                            if (sprites[j2].y < sprites[ball].y && sprites[ball].x + 13492 > leftEdge) leftEdge = sprites[ball].x + 13492;
                            if (sprites[j2].x + 13492 > i1 &&
                                sprites[j2].x < nextX &&
                                isClear(leftEdge + 10, sprites[j2].y + 13492, j2))
                            {
                                nextX = sprites[j2].x;
                                next = j2;
                            }
                        }
                    }
                }

                if (next < 0)
                    next = -1;
                if (next >= 0)
                {
                    i1 = sprites[ball].x + 13492;
                    if (sprites[next].y > sprites[ball].y) i1 = sprites[next].x - 13492;
                    if ((clipRight = (i1 * 17 >> 16) - (cameraLeft * 17 >> 16)) > clipLeft)
                    {
                        if (clipTop < 0) clipTop = 0;
                        setClip(clipLeft, clipTop, clipRight - clipLeft, SCR_H - clipTop);
                        drawImage(103, cx, 154, 33, 0);
                    }
                }
                else
                {
                    if (clipTop < 0) clipTop = 0;
                    clipRight = ((sprites[ball].x + 13492) * 17 >> 16) - (cameraLeft * 17 >> 16);
                    setClip(clipLeft, clipTop, clipRight - clipLeft, SCR_H - clipTop);
                    drawImage(103, cx, 154, 33, 0);
                }
                ball = next;
                clipLeft = clipRight;
            }
            setClip(clipRight, 0, SCR_W, SCR_H);
            drawImage(103, cx, 154, 33, 0);
            setClip(0, 0, SCR_W, 164);
            int ny = 147 - clockTime % 400 / 40;
            int nx = 3;
            int l1 = 0;
            graphics.setColor(0xffffff);

            // 光束中的散点，越往上越收拢
            for (; ny > 38; ny -= 10)
            {
                int l2 = cx - (nx >> 1);
                if (nx > 0) l2 += randomInt() % nx;
                graphics.fillRect(l2, ny, 1, 1);
                l1++;
                if ((l1 & 3) == 0) {
                    nx--;
                }
            }
            return;
        }
    }

    private static void endRound()
    {
        startHitAnim();
        shooterState = 2;
        shotFlying = false;
    }

    private static void scheduleReload(int ms)
    {
        if (shooterState == 2)
        {
            shooterState = 3;
            reloadTime = clockTime + ms;
        }
    }

    private static void loadNextShot()
    {
        if (shooterState == 2) return;
        if (shooterState == 3) shooterState = 0;
        if (nextShot.kind == -1) setNextShotKind(chooseShotKind(false));
        if (tooManyBalls)
        {
            setShotKind(nextShot.kind);
            setNextShotKind(8);
        }
        else
        {
            setShotKind(nextShot.kind);
            setNextShotKind(chooseShotKind(false));
        }
        shot.state = 0;
        shot.x = shooterX;
        shot.y = baseY;
        shotLoaded = true;
        shotFlying = false;
    }

    private static void initCells() {
        rewardText = null;
        rewardTextEndTime = 0;
        rewardTextX = 0;
        rewardTextY = 0;
        spawnSide = 0;

        commandQueue = new int[72];

        commandHead = 0;
        commandTail = 0;
        cells = new Cell[24];
        for (int i = 0; i < 24; i++) {
            cells[i] = new Cell();
            cells[i].active = false;
        }
    }

    private static void releaseCells() {
        for (int i = 0; i < 24; i++) cells[i] = null;
        cells = null;
        commandQueue = null;
    }

    private static void moveCell(int cellIndex, int speedFixed) {
        int dt = tickDelta;
        // A zero horizontal step means a straight drop of 400 fixed units per time unit, and
        // arcHeight is skipped, which suits items spawned with speed and range forced to zero.
        if (speedFixed == 0) {
            cells[cellIndex].y += dt * 400;
            return;
        }
        int nx = cells[cellIndex].x + dt * speedFixed;
        int sign = cells[cellIndex].speed;
        int shift = 0;
        int ox = cells[cellIndex].originX;
        if (cells[cellIndex].state != 6) {
            // bounce off the right and left borders by mirroring the arc origin
            if (nx + 100 >= cameraMaxLeft + 508867 - 21202 && sign > 0) {
                nx = cameraMaxLeft + 508867 - 21202;
                shift = nx - cells[cellIndex].originX;
                cells[cellIndex].speed = -sign;
                cells[cellIndex].originX = cells[cellIndex].originX + 2 * shift;
            } else if (nx - 100 <= cameraMinLeft + 21202 && sign < 0) {
                nx = cameraMinLeft + 21202;
                shift = nx - cells[cellIndex].originX;
                cells[cellIndex].speed = -sign;
                cells[cellIndex].originX = cells[cellIndex].originX + 2 * shift;
            }
        }
        int ny = arcHeight(ox, cells[cellIndex].originY,
                sign, cells[cellIndex].range, nx);
        cells[cellIndex].x = nx;
        cells[cellIndex].y = ny;
    }

    private static void updateCells() {
        int hitRadiusFixed = 77101;
        int dt = tickDelta;
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) continue;
            int moveDx = cells[i].speed * 12 >> 14;
            if (cells[i].state == 6) {
                moveDx <<= 1;
                if (clockTime > cells[i].timer) {
                    if (cells[i].frame >= 70) {
                        cells[i].active = false;
                        cells[i].state = 0;
                        cells[i].timer = 0;
                    } else {
                        cells[i].frame++;
                        cells[i].timer = clockTime + 300;
                    }
                }
            } else if (cells[i].y >= baseY) {
                if (cells[i].x >= shooterX - hitRadiusFixed
                        && cells[i].x <= shooterX + hitRadiusFixed) {
                    // The reward is applied before the cell is reused as the pickup effect,
                    // because applyCellReward reads the type that the effect leaves in place.
                    applyCellReward(i);

                    cells[i].frame = 69;
                    cells[i].state = 6;
                    cells[i].timer = clockTime + 600;
                    cells[i].originX = shooterX;
                    cells[i].originY = baseY;
                    cells[i].x = cells[i].originX;
                    cells[i].y = cells[i].originY;
                    cells[i].range = 800 + randomInt() % 200;
                    cells[i].speed = 4000 + randomInt() % 2000;

                    // Range and speed take the same scale by 64 as at spawn, so moveCell and
                    // arcHeight keep one unit system.
                    cells[i].range <<= 6;
                    cells[i].speed <<= 6;

                    moveDx = cells[i].speed * 12 >> 13;
                } else if (cells[i].y > 720896) {
                    cells[i].active = false;
                }
            } else if (cells[i].type == 14) {
                if (clockTime > cells[i].timer) {
                    cells[i].frame++;
                    if (cells[i].frame == 96) cells[i].frame -= 6;
                    cells[i].timer = clockTime + 75;
                }
            } else if (cells[i].type >= 15 && cells[i].type <= 18 && clockTime > cells[i].timer) {
                cells[i].frame++;
                int pos = cells[i].frame - 74;
                if (pos % 4 == 0) cells[i].frame -= 4;
                cells[i].timer = clockTime + 75;
            }

            moveCell(i, moveDx);
        }
        // 状态帧超时清空
        if (clockTime > rewardTextEndTime) {
            rewardText = null;
        }
        rewardTextY -= 30 * dt;
        dequeueCommand();
    }

    private static void applyCellReward(int cellIndex) {
        int t = cells[cellIndex].type;
        boolean showText = true;
        if (t >= 19) return;
        int add = rewards[t];
        score += add;
        levelScore += add;
        switch (t) {
            case 0:
                effectType = 1;
                effectEndTime = clockTime + 3000;
                effectValue = -100;
                rewardText = texts[82];
                break;
            case 1:
                effectType = 3;
                effectEndTime = clockTime + 3000;
                effectValue = 0;
                rewardText = texts[83];
                break;
            case 2:
                effectType = 2;
                effectEndTime = clockTime + 5000;
                effectValue = 0;
                rewardText = texts[84];
                break;
            case 3:
                if (shooterState != 2) {
                    shooterState = 1;
                    beamEndTime = clockTime + 15000;
                }
                rewardText = texts[85];
                break;
            case 4:
                if (!shotLoaded) {
                    setShotKind(9);
                } else {
                    setNextShotKind(9);
                }
                rewardText = texts[86];
                break;
            case 5:
                if (!shotLoaded) {
                    setShotKind(8);
                } else {
                    setNextShotKind(8);
                }
                rewardText = texts[87];
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // remove every block of the matching kind from all three columns
                for (int column = 0; column < 3; column++) {
                    int head;
                    if ((head = laneHead[column]) >= 0) {
                        int pos = 0;
                        int next;
                        for (int b = head; b >= 0; b = next) {
                            next = sprites[b].next;
                            // Only balls with a non-negative state count as present and are
                            // removed.
                            if (t - 6 == sprites[b].kind && sprites[b].state >= 0) {
                                removeAt(column, pos);
                                // removeAt takes a position within the list rather than an
                                // index, so the position is held back after a removal so that the
                                // next block takes the same slot.
                                pos--;
                            }
                            pos++;
                        }
                    }
                }
                if (shotFlying && shot.kind == t - 6) {
                    shotLoaded = false;
                    shotFlying = false;
                }
                rewardText = texts[88];
                break;
            case 13:
                if (!shotLoaded) {
                    setShotKind(10);
                } else {
                    setNextShotKind(10);
                }
                rewardText = texts[89];
                break;
            case 14:
                coins++;
                showText = false;
                if (++coinStreak % 20 == 0) {
                    coinBonuses++;
                    rewardText = texts[90];
                    showText = true;
                }
                hudNeedsRedraw = true;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                treasures++;
                hudNeedsRedraw = true;
                showText = false;
                break;
            default:
                return;
        }
        if (showText && gameMode == GS_PLAY) {
            int tw = stringWidth(0, rewardText) >> 1;
            if ((shooterX * 17 >> 16) - (cameraLeft * 17 >> 16) + tw > SCR_W) {
                rewardTextX = cameraLeft + (SCR_W - tw) * 3855;
            } else {
                rewardTextX = shooterX;
            }
            rewardTextY = baseY - 32768;
            rewardTextEndTime = clockTime + 1500;
        }
    }

    // weighted random pick among the enabled item types 0..13
    private static int pickWeightedType() {
        int sum = 0;
        for (int i = 0; i < 14; i++)
            if (enabledTypes[i] != 0) sum += weights[i];
        if (sum == 0) return 0;
        int r = randomInt() % sum;
        int acc = 0, pick = 0;
        for (pick = 0; pick < 14; pick++) {
            if (enabledTypes[pick] != 0) {
                acc += weights[pick];
                if (r <= acc) break;
            }
        }
        if (pick >= 14) pick = 0;
        // Type 6 stands for the whole block-sweep range 6 to 12, whose own weights are zero;
        // chooseShotKind gives the offset that picks the kind.
        if (pick == 6) pick += chooseShotKind(false);
        return pick;
    }

    // weighted random pick among the enabled treasure types 15..18
    private static int pickWeightedTreasureType() {
        int sum = 0;
        for (int i = 15; i < 19; i++) {
            if (enabledTypes[i] != 0) {
                sum += weights[i];
            }
        }
        if (sum <= 0) return 15;
        int r = randomInt() % sum;
        int acc = 0, pick = 0;
        for (pick = 15; pick < 19; pick++) {
            if (enabledTypes[pick] != 0) {
                acc += weights[pick];
                if (r <= acc) break;
            }
        }
        if (pick >= 19) pick = 0;
        return pick;
    }

    private static void setCellType(int cellIndex, int type) {
        cells[cellIndex].type = type;
        switch (type) {
            case 0:
                cells[cellIndex].frame = 106;
                break;
            case 1:
                cells[cellIndex].frame = 105;
                break;
            case 2:
                cells[cellIndex].frame = 104;
                break;
            case 3:
                cells[cellIndex].frame = 109;
                break;
            case 4:
                cells[cellIndex].frame = 108;
                break;
            case 5:
                cells[cellIndex].frame = 110;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                cells[cellIndex].frame = 96 + (type - 6);
                break;
            case 13:
                cells[cellIndex].frame = 107;
                break;
            case 14:
                cells[cellIndex].frame = 90;
                break;
            case 15:
                cells[cellIndex].frame = 74;
                break;
            case 16:
                cells[cellIndex].frame = 78;
                break;
            case 17:
                cells[cellIndex].frame = 82;
                break;
            case 18:
                cells[cellIndex].frame = 86;
                break;
            default:
                cells[cellIndex].type = -1;
                cells[cellIndex].frame = -1;
                break;
        }
    }

    private static void enqueueRandomSpawn(int x, int y) {
        enqueueCommand(3, x, y);
    }

    private static void spawnRandomCell(int x, int y) {
        int t = pickWeightedType();
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setCellType(i, t);
                cells[i].x = x;
                cells[i].y = y;
                cells[i].originX = x;
                cells[i].originY = y;
                cells[i].state = 0;
                cells[i].range = 1200 + randomInt() % 200;
                cells[i].speed = 800 + randomInt() % 1000;

                cells[i].range <<= 6;
                cells[i].speed <<= 6;

                cells[i].active = true;
                cells[i].timer = 0;
                if (spawnSide == 0) {
                    cells[i].speed = -cells[i].speed;
                }
                spawnSide ^= 1;
                break;
            }
        }
    }

    private static void enqueueCoinSpawn(int x, int y) {
        enqueueCommand(2, x, y);
    }

    private static void spawnCoinCell(int x, int y) {
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setCellType(i, 14);
                // In GS_ENDING items appear at a random x inside the visible field and drop straight
                // down, because zero speed sends moveCell down its vertical path; the later
                // doubling leaves zero unchanged.
                if (gameMode == GS_ENDING) {
                    x = cameraLeft + randomInt() % 508867;
                    cells[i].range = 0;
                    cells[i].speed = 0;
                } else {
                    cells[i].range = 1200 + randomInt() % 200;
                    cells[i].speed = 800 + randomInt() % 1000;
                }
                cells[i].x = x;
                cells[i].y = y;
                cells[i].originX = x;
                cells[i].originY = y;
                cells[i].state = 0;
                cells[i].active = true;
                cells[i].timer = clockTime + 75;

                cells[i].range <<= 6;
                cells[i].speed <<= 6;

                if (spawnSide == 0) {
                    cells[i].speed = -cells[i].speed;
                }
                spawnSide = spawnSide ^ 1;
                if (gameMode == GS_ENDING) {
                    cells[i].range *= 2;
                    cells[i].speed *= 2;
                }
                break;
            }
        }
    }

    private static void enqueueTreasureSpawn(int x, int y) {
        enqueueCommand(1, x, y);
    }

    private static void spawnTreasureCell(int x, int y) {
        int t = pickWeightedTreasureType();
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setCellType(i, t);
                if (gameMode == GS_ENDING) {
                    x = cameraLeft + randomInt() % 508867;
                    cells[i].range = 0;
                    cells[i].speed = 0;
                } else {
                    cells[i].range = 1200 + randomInt() % 200;
                    cells[i].speed = 800 + randomInt() % 700;
                }
                cells[i].x = x;
                cells[i].y = y;
                cells[i].originX = x;
                cells[i].originY = y;
                cells[i].state = 0;
                cells[i].active = true;
                cells[i].timer = clockTime + 75;

                cells[i].speed <<= 6;
                cells[i].range <<= 6;

                if (spawnSide == 0) {
                    cells[i].speed = -cells[i].speed;
                }
                spawnSide ^= 1;
                if (gameMode == GS_ENDING) {
                    cells[i].range *= 2;
                    cells[i].speed *= 2;
                }
                break;
            }
        }
    }

    private static void drawCells() {
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) continue;
            int moveDx = cells[i].speed * 12 >> 14;
            if (cells[i].type >= 15 && cells[i].type <= 18 && cells[i].state != 6) {
                graphics.setColor(0x00FFF69D);
                int sp = cells[i].speed;
                int r = cells[i].range;
                int pt = cells[i].x;
                for (int k = 0; k < 5; k++) {
                    pt -= moveDx * 100;
                    int py = arcHeight(cells[i].originX, cells[i].originY, sp, r, pt);
                    if (k < 2) {
                        graphics.fillRect((pt * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (py * 17 >> 16) - 23, 2, 2);
                    } else {
                        graphics.fillRect((pt * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (py * 17 >> 16) - 23, 1, 1);
                    }
                }
            }
            int dx = (cells[i].x * 17 >> 16) - (cameraLeft * 17 >> 16);
            int dy = (cells[i].y * 17 >> 16) - 23;
            int f = cells[i].frame;
            drawImage(f, dx, dy, 3, 0);
            if (cells[i].state == 6) {
                int ghostLeft = cells[i].x - cells[i].originX;
                ghostLeft = cells[i].originX - ghostLeft;
                int ghostRight = cells[i].x;
                drawImage(f, (ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                        dy, 3, 0);
                int sp = -cells[i].speed;
                int r = cells[i].range;
                graphics.setColor(0x00FFF69D);
                for (int k = 0; k < 3; k++) {
                    ghostLeft += moveDx * 80;
                    ghostRight -= moveDx * 80;
                    int ghostY = arcHeight(cells[i].originX, cells[i].originY, sp, r, ghostLeft);
                    if (k < 1) {
                        graphics.fillRect((ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 2, 2);
                        graphics.fillRect((ghostRight * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 2, 2);
                    } else {
                        graphics.fillRect((ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 1, 1);
                        graphics.fillRect((ghostRight * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 1, 1);
                    }
                }
            }
        }
        if (rewardText != null) {
            int x = (rewardTextX * 17 >> 16) - (cameraLeft * 17 >> 16);
            int y = (rewardTextY * 17 >> 16) - 23;
            graphics.setColor(0x00FFFFCC);
            drawString(0, rewardText, x, y, 33);
        }
    }

    private static void enqueueCommand(int type, int x, int y) {
        int h = commandHead;
        commandQueue[h++] = type;
        commandQueue[h++] = x;
        commandQueue[h++] = y;
        if (h == 24) h = 0;
        // a full queue drops the new command
        if (h != commandTail) {
            commandHead = h;
        }
    }

    private static void dequeueCommand() {
        if (commandHead == commandTail) return;
        int type = commandQueue[commandTail++];
        int x = commandQueue[commandTail++];
        int y = commandQueue[commandTail++];
        if (type == 1) {
            spawnTreasureCell(x, y);
        } else if (type == 2) {
            spawnCoinCell(x, y);
        } else if (type == 3) {
            spawnRandomCell(x, y);
        }
        if (commandTail == 24) {
            commandTail = 0;
        }
    }

    private static void releaseTileData() {
        levelData = null;
    }

    private static void initLevelData() {
        firstZoneCount = 0;
        blockData = null;
        pathCoords = null;

        weights = new int[19];
        rewards = new int[19];
        enabledKinds = new byte[12];
        enabledTypes = new byte[19];
        if (levelData == null)
            levelData = loadShorts(0, 62, 868, null);
    }

    private static void releaseLevelData() {
        freeMemory();
        enabledTypes = null;
        enabledKinds = null;
        weights = null;
        rewards = null;
    }

    private static void loadLevelStats() {
        int limit = 4 + (difficulty - 1);
        if (limit > 7) limit = 7;
        for (int i = 0; i < 12; i++) enabledKinds[i] = (byte) (i < limit ? 1 : 0);
        threshold = 60 + 20 * levelOnes + (difficulty - 1) * 80;
        repeatKindChance = 225;
        waveSize = 20;
        maxSpeed = 200;
        normalSpeed = 40;
        slowSpeed = 20;
        minSpeed = 5;
        lineSpanAShare = 154;
        lineSpanBShare = 51;
        lineSpanCShare = 154;

        weights[0] = levelData[0];
        weights[1] = levelData[1];
        weights[2] = levelData[2];
        weights[3] = levelData[3];
        weights[4] = levelData[4];
        weights[5] = levelData[5];
        weights[6] = levelData[6];
        weights[7] = 0;
        weights[8] = 0;
        weights[9] = 0;
        weights[10] = 0;
        weights[11] = 0;
        weights[12] = 0;
        weights[13] = levelData[7];

        weights[14] = levelData[8];
        weights[15] = levelData[9];
        weights[16] = levelData[10];
        weights[17] = levelData[11];
        weights[18] = levelData[12];

        rewards[14] = 250;
        rewards[15] = 1000;
        rewards[16] = 2000;
        rewards[17] = 3000;
        rewards[18] = 4000;

        for (int i = 0; i < 19; i++)
            enabledTypes[i] = (byte) (i < 14 ? 1 : 0);
        enabledTypes[15] = 1;
        enabledTypes[16] = 1;
        if (difficulty > 1) enabledTypes[17] = 1;
        if (difficulty > 2)
            enabledTypes[18] = 1;
    }

    private static void freeMemory() {
        if (blockData != null) {
            blockData = null;
            blockData = null;
        }
        if (pathCoords != null) {
            pathCoords = null;
            pathCoords = null;
        }

        System.gc();
    }

	private static boolean loadStage() {
		if (levelOnes > 10) {
			difficulty++;
			levelOnes = 1;
		}
		if (difficulty > 3) {
			return false;
		}
		short[] boundsData = null;
		int stageIndex = (difficulty - 1) * 10 + levelOnes;
		freeMemory();
		loadLevelStats();
		try {
			// Each stage owns two chunk entries in resourceOffsets, each a triple of three ints
			// starting at offset 16: entry 4+2*(stage-1) is the byte block, entry 5+2*(stage-1)
			// the bounds shorts. Stage 1 reads resourceOffsets[28..30] and [31..33].
			blockData = loadBytes(resourceOffsets[16 + (4 + (stageIndex - 1) * 2) * 3], resourceOffsets[16+((4 + (stageIndex - 1) * 2) * 3 + 1)],
					resourceOffsets[16 + ((4 + (stageIndex - 1) * 2) * 3 + 2)], null);
			boundsData = loadShorts(resourceOffsets[16 + (5 + (stageIndex - 1) * 2) * 3], resourceOffsets[16+((5 + (stageIndex - 1) * 2) * 3 + 1)],
					resourceOffsets[16 + ((5 + (stageIndex - 1) * 2) * 3 + 2)], null);
			int dataIndex = stageIndex * 14;
			short flagCount;
			// The flag count is clamped to 7 so the loop stays inside the first seven enabledKinds
			// entries.
			if ((flagCount = levelData[dataIndex++]) > 7) {
				flagCount = 7;
			}
			for (int i = 0; i < flagCount; i++) {
				enabledKinds[i] = 1;
			}
			repeatKindChance		= levelData[dataIndex++];
			threshold	= levelData[dataIndex++];
			waveSize		= levelData[dataIndex++];
			maxSpeed	= levelData[dataIndex++];
			normalSpeed	= levelData[dataIndex++];
			slowSpeed	= levelData[dataIndex++];
			minSpeed	= levelData[dataIndex++];
			lineSpanAShare	= levelData[dataIndex++];
			lineSpanBShare= levelData[dataIndex++];
			lineSpanCShare	= levelData[dataIndex++];
			// Two shorts are consumed here and one more for setShooterStart, which closes out the
			// 14-short record: count, eleven single values, then three.
			setBounds(levelData[dataIndex],levelData[dataIndex+1]);
			dataIndex += 2;
			setShooterStart(levelData[dataIndex]);
		}
		catch (Exception e1) {
		}
		pathLength = 0;
		pathPointCount = boundsData.length >> 1;
		pathCoords = new int[pathPointCount << 1];
		for (int i = 0; i < (pathPointCount << 1); i++) {
			pathCoords[i] = boundsData[i] << 6;
		}
		for (int i = 0; i < pathPointCount - 1; i++) {
			pathLength += approxDistance(pathCoords[i << 1], pathCoords[(i << 1) + 1], pathCoords[(i + 1) << 1], pathCoords[((i + 1) << 1) + 1]);
		}
		// lineSpanAShare, lineSpanBShare and lineSpanCShare act as fractions of the path in 1/256ths: a
		// value of 128 on a path of 10000 gives a span of 5000.
		lineSpanA = lineSpanAShare * pathLength >> 8;
		lineSpanB = lineSpanBShare * pathLength >> 8;
		lineSpanC = lineSpanCShare * pathLength >> 8;
		// blockData holds 333 bytes ahead of its variable part. Then come a count byte, that many
		// byte pairs, another count byte with its pairs, and finally the blocked-range count.
		// blockedRangeStart keeps the index just past that count, not a byte value.
		secondZoneCount = blockData[333];
		secondZoneStart = 334;
		int countIndex = 334 + secondZoneCount * 2;
		firstZoneCount = blockData[countIndex++];
		firstZoneStart = countIndex;
		int rangeIndex = countIndex + firstZoneCount * 2;
		blockedRangeCount = blockData[rangeIndex++];
		blockedRangeStart = rangeIndex;
		hudOffset = pathCoords[0] >> 16;
		hudSpacing = pathCoords[1] >> 16;
		if (hudOffset < 0) {
			hudOffset = 0;
		}
		if (hudOffset > 14) {
			hudOffset = 14;
		}
		if (hudSpacing < 0) {
			hudSpacing = 0;
		}
		return true;
	}

	private static void initPath(int startX, int endX, int y) {
		pathCoords	= new int[4];
		pathCoords[0]	= startX;
		pathCoords[1]	= y;
		pathCoords[2]	= endX;
		pathCoords[3]	= y;
		pathLength		= endX - startX;
		pathPointCount		= 2;
		blockedRangeCount			= 0;
		firstZoneCount		= 0;
		secondZoneCount		= 0;
	}

	private static void initAnimStates() {
		shotLoaded	= false;
		shotFlying	= false;
		shot 	= new Sprite();
		nextShot	= new Sprite();
		debrisArcs	= new int[16];
		// explosionStartTime sits 2000 back so the clockTime < explosionStartTime + 2000 test in drawShot is false
		// until startExplosion runs.
		explosionStartTime	= -2000;
		debrisFrameStep	= 0;
		debrisFrameTime	= 0;
	}

	private static void clearAnimStates() {
		shot = null;
		nextShot = null;
		debrisArcs = null;
	}

	private static void clearPending() {
		shotLoaded	= false;
		shotFlying	= false;
	}

	/**
	 * Width 6 marks the hit animation. The guard keeps a running hit from restarting, and
	 * updateAnimTimers steps frame 68 to 70 every 133 ticks before clearing it.
	 */
	private static void startHitAnim() {
		if (shot.state != 6) {
			shot.state		= 6;
			shot.nextFrameTime	= clockTime + 133;
			shot.frame	= 68;
		}
	}

	private static void fireShot() {
		if (shotLoaded) {
			// The shot is pinned at the current shooterX so drawShot can keep drawing it after
			// the camera moves.
			shot.x	= shooterX;
			shotFlying		= true;
			shotLoaded		= false;
			hitCount++;
			statShots++;
			reloadTime = clockTime + 400;
		}
	}

	private static void swapShots() {
		if (shotLoaded) {
			// The next shot's kind is read before setNextShotKind overwrites it, so the two kinds
			// swap.
			int savedKind = nextShot.kind;
			setNextShotKind(shot.kind);
			setShotKind(savedKind);
		}
	}

	private static void setShotKind(int newKind) {
		shot.kind = newKind;
		switch (shot.kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			shot.frame	= 40 + shot.kind;
			shot.nextFrameTime	= 0;
			return;
		case 7:
		default:
			shot.frame	= 40;
			shot.nextFrameTime	= 0;
			return;
		case 8:
			shot.frame	= 138;
			shot.nextFrameTime	= clockTime + 100;
			return;
		case 9:
			shot.frame	= 141;
			shot.nextFrameTime	= clockTime + 100;
			return;
		case 10:
			shot.frame	= 135;
			shot.nextFrameTime	= clockTime + 100;
			return;
		}
	}

	private static void setNextShotKind(int newKind) {
		nextShot.kind = newKind;
		switch (newKind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			nextShot.frame	= 145 + newKind;
			return;
		default:
			nextShot.frame	= 144;
			return;
		}
	}

	/**
	 * Frames 111..115 are the explosion sequence that startExplosion begins at 111.
	 */
	private static boolean isExplosionFrame() {
		boolean result = false;
		if (shot.frame >= 111 && shot.frame <= 115) {
			result = true;
		}
		return result;
	}

	private static void updateAnimTimers() {
		if (shot.nextFrameTime != 0 && clockTime > shot.nextFrameTime) {
			if (shot.state == 6) {
				if (shot.frame >= 68 && shot.frame < 70) {
					shot.frame++;
					shot.nextFrameTime = clockTime + 133;
				}
				else {
					shotLoaded = false;
					shotFlying = false;
					shot.state = 0;
				}
			}
			if (shot.kind == 10) {
				if (shot.frame == 137) {
					shot.frame	= 135;
				}
				else {
					shot.frame++;
				}
			}
			else {
				if (shot.kind == 8) {
					if (isExplosionFrame()) {
						if (shot.frame == 115) {
							clearPending();
						}
						else {
							shot.frame++;
						}

					}
					if (!isExplosionFrame()) {
						if (shot.frame == 140) {
							shot.frame	= 138;
						}
						else {
							shot.frame++;
						}

					}
				}
				else {
					if (shot.kind == 9) {
						if (shot.frame == 143) {
							shot.frame	= 141;
						}
						else {
							shot.frame++;
						}

					}
				}
			}
			if (isExplosionFrame() && shot.state != 6) {
				shot.nextFrameTime = clockTime + 75;
			}
			else {
				shot.nextFrameTime = clockTime + 100;
			}
		}
		// debrisFrame counts up from 116 to 119 in steps of 100 ticks, then counts back down; once it
		// drops below 116 it is held at 116 and blinking stops.
		if (debrisFrameStep != 0 && clockTime > debrisFrameTime) {
			debrisFrameTime = clockTime + 100;
			debrisFrame += debrisFrameStep;
			if (debrisFrame == 119) {
				debrisFrameStep = -1;
			}
			else {
				if (debrisFrame < 116) {
					debrisFrame = 116;
					debrisFrameStep = 0;
				}
			}
		}
		if (!shotLoaded) {
			return;
		}
		// While the shot is loaded and not yet fired, a kind with no balls left on the field is
		// replaced. Two passes let a newly chosen kind be checked once more.
		if (!shotFlying && shooterState != 2) {
			for (int n = 0; n < 2; n++) {
				if (kindCounts[shot.kind] == 0) {
					setShotKind(nextShot.kind);
					setNextShotKind(chooseShotKind(false));
				}
				if (kindCounts[nextShot.kind] == 0) {
					setNextShotKind(chooseShotKind(false));
				}
			}
		}
		else {
			return;
		}
	}

	/**
	 * Each kind 0..6 on the field gets an equal weight of 1000. If none is there, the shot's kind
	 * is kept once progress reaches threshold; otherwise the choice falls to pickWeightedType.
	 */
	private static int chooseShotKind(boolean forceRandom) {
		if (!forceRandom && chainNearEnd) {
			return chooseKindFromLeadLane();
		}
		int total = 0;
		for (int i = 0; i <= 6; i++) {
			if (kindCounts[i] > 0) {
				total += 1000;
			}
		}
		if (total == 0) {
			if (progress >= threshold) {
				return shot.kind;
			}
			return pickWeightedType();
		}
		else {
			int roll = randomInt() % total;
			int running = 0;
			int k;
			for (k = 0; k <= 6; k++) {
				if (kindCounts[k] > 0) {
					running += 1000;
					if (roll <= running) {
						return k;
					}
				}
			}
			return k;
		}
	}

	private static int chooseKindFromLeadLane() {
		leadLane = leadingLane();
		if (leadLane < 0) {
			return chooseShotKind(true);
		}
		for (int i = 0; i < 12; i++) {
			kindWeights[i] = 0;
		}
		int count = 0;
		for (int j = laneHead[leadLane]; j >= 0; j = sprites[j].next) {
			count++;
		}
		int skip;
		if ((skip = count - 6) < 0) {
			skip = 0;
		}
		int weight = 1;
		for (int j = laneHead[leadLane]; j >= 0; j = sprites[j].next) {
			if (sprites[j].kind >= 0 && sprites[j].kind <= 6 && weight >= skip) {
				kindWeights[sprites[j].kind] += weight;
			}
			weight++;
		}
		int scoreTotal = 1;
		for (int m = 0; m <= 6; m++) {
			if (kindWeights[m] > 0) {
				scoreTotal += 100 * kindWeights[m];
			}
		}
		int roll = randomInt() % scoreTotal;
		int acc = 1;
		if (roll <= 1) {
			return chooseShotKind(true);
		}
		int picked;
		for (picked = 0; picked <= 6; picked++) {
			if (kindWeights[picked] > 0) {
				acc += 100 * kindWeights[picked];
				if (roll <= acc) {
					return picked;
				}
			}
		}
		return picked;
	}

	private static void drawLightning(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow) {
		int stepX = (x2 - x1) / segments;
		int stepY = (y2 - y1) / segments;
		int px = x1;
		int py = y1;
		for (int s = 1; s < segments; s++) {
			int nx = x1 + s * stepX + randomInt() % jitter - (jitter >> 1);
			int ny = y1 + s * stepY + randomInt() % jitter - (jitter >> 1);
			graphics.setColor(0x00FFFFFF);
			graphics.drawLine(px, py, nx, ny);
			if (glow) {
				graphics.setColor(0x0000C7CF);
				graphics.drawLine(px - 1, py, nx - 1, ny);
				graphics.drawLine(px + 1, py, nx + 1, ny);
			}
			px = nx;
			py = ny;
		}
		graphics.setColor(0x00FFFFFF);
		graphics.drawLine(px, py, x2, y2);
		if (glow) {
			graphics.setColor(0x0000C7CF);
			graphics.drawLine(px - 1, py, x2 - 1, y2);
			graphics.drawLine(px + 1, py, x2 + 1, y2);
		}
	}

	private static void drawShot() {
		if (shotFlying) {
			if (shot.kind == 9) {
				int x = (shooterX * 17 >> 16) - (cameraLeft * 17 >> 16);
				x--;
				for (int i = 0; i < 2; i++) {
					drawLightning(x, 0, x, 154, 10, 7, true);
					x += 2;
				}
				int xEnd;
				drawLightning(xEnd = (shooterX * 17 >> 16) - (cameraLeft * 17 >> 16), 0, xEnd, 154, 11, 7, false);
			}
			else {
				int x = (shot.x * 17 >> 16) - (cameraLeft * 17 >> 16);
				int y = (shot.y * 17 >> 16) - 23;
				if (isExplosionFrame()) {
					drawImage(shot.frame, x, y, 3, 0);
				}
				else {
					drawImage(shot.frame, x, y, 33, 0);
				}
			}
		}
		else {
			if (shotLoaded) {
				int x = (shooterX * 17 >> 16) - (cameraLeft * 17 >> 16);
				int y = (shot.y * 17 >> 16) - 23;
				drawImage(shot.frame, x, y, 33, 0);
				if (shot.state != 6) {
					drawImage(nextShot.frame, x, 160, 33, 0);
				}
			}
		}
		// For 2000 ticks after startExplosion, eight debris frames fly out from the hit point, each
		// along its own arc.
		if (clockTime < explosionStartTime + 2000) {
			for (int i = 0; i < 8; i++) {
				int speedX = debrisArcs[i * 2] >> 10;
				int debrisX = explosionX + (clockTime - explosionStartTime) * speedX;
				int arcY = arcHeight(explosionX, explosionY, debrisArcs[i * 2], debrisArcs[i * 2 + 1], debrisX);
				int sx = (debrisX * 17 >> 16) - (cameraLeft * 17 >> 16);
				drawImage(debrisFrame, sx, (arcY * 17 >> 16) - 23, 3, 0);
			}
		}
		else {
			return;
		}
	}

	private static void startExplosion(int newX, int newY) {
		shot.x		= newX;
		shot.y		= newY;
		shot.nextFrameTime	= clockTime + 75;
		shot.frame	= 111;
		debrisFrameTime		= clockTime + 100;
		explosionStartTime		= clockTime;
		debrisFrameStep		= 1;
		debrisFrame			= 116;
		explosionX			= newX;
		explosionY		= newY;
		for (int i = 0; i < 8; i++) {
			int dx = 32768 + randomInt() % 262144;
			int dy = 32768 + randomInt() % 262144;
			if ((dx & 1) != 0) {
				dx = -dx;
			}
			debrisArcs[i * 2]   = dx;
			debrisArcs[i * 2 + 1] = dy;
		}
	}

	private static void loadLevelBlock() {
		loadImageGroup(0);
		blockLoaded = true;
	}

	private static void releaseLevelPositions() {
		levelPositions = null;
	}

	private static void initMenu() {
		mapExitTime		= 0;
		currentLevel		= 1;
		markerIndex		= 0;
		cooldownEnd		= 0;
		selectedLevel	= 0;
		markerLastFrame	= 0;
		markerFirstFrame	= 0;
		menuDeadline	= 0;
		levelsOpen	= true;
		revealedLevelLimit	= 0;
		menuTextX		= 8 + stringWidth(1024, texts[46]);
		markerStartTime		= 0;
		markerFrameTime		= 0;
		mapExitRequested	= false;
		if (levelPositions == null) {
			// levelPositions is loaded once and kept across menu opens until releaseLevelPositions clears
			// it. It holds 2 shorts, then 30 x,y pairs, one per level.
			levelPositions = loadShorts(0, 930, 124, null);
		}
		menuX = 9;
		menuY = 73;
	}

	private static void requestMapExit() {
		if (!mapExitRequested) {
			mapExitTime		= clockTime;
			mapExitRequested	= true;
		}
	}

	private static void resetMenuTimer() {
		menuDeadline = 0;
	}

	private static boolean isMenuIdle() {
		boolean result = false;
		if (mapExitTime == 0) {
			result = true;
		}
		return result;
	}

	private static void openLevelMenu(boolean open) {
		if (!blockLoaded) {
			loadLevelBlock();
		}
		levelsOpen	= open;
		cooldownEnd	= 0;
		currentLevel	= levelOnes + 10 * (difficulty - 1);
		changeLevel(0);
		revealedLevelLimit = 10 * ((maxLevelReached + 9) / 10);
		if (currentLevel > maxLevelReached && maxLevelReached <= 30) {
			if (open && maxLevelReached != 0) {
				maxLevelReached = currentLevel;
			}
			else {
				setLevelMark(maxLevelReached);
				currentLevel = maxLevelReached;
				changeLevel(0);
			}
		}
		if (maxLevelReached == 0) {
			setMaxLevelReached(1);
		}
		if (open) {
			mapExitTime		= 0;
			menuDeadline	= clockTime + 3000;
			if (currentLevel > 30) {
				currentLevel = 30;
			}
		}
		else {
			// When closed, the menu marks its start 3300 ticks ahead. isMenuIdle is true only
			// while mapExitTime is 0.
			mapExitTime		= clockTime + 3300;
			menuDeadline	= 0;
		}
	}

	private static void changeLevel(int delta) {
		currentLevel += delta;
		String label = "";
		if (currentLevel > 0 && currentLevel <= 30) {
			label = texts[48 + currentLevel - 1];
		}
		layoutText(1024, label, SCR_W, SCR_H, true);
		if (currentLevel > 30) {
			infoText = texts[78];
			return;
		}
		int tens = 1;
		int ones = 1;
		if (currentLevel > 0) {
			tens = (currentLevel + 9) / 10;
			ones = 1 + (currentLevel - 1) % 10;
		}
		infoText = replaceParam(texts[45], new StringBuffer().append(tens).toString(), 1);
		infoText = replaceParam(infoText, new StringBuffer().append(ones).toString(), 2);
	}

	private static void setLevelMark(int mark) {
		cooldownEnd = clockTime + 500;
		markerIndex = -1;
		selectedLevel = mark;
		if (mark == 10) {
			markerFirstFrame = 29;
			markerLastFrame = 31;
			revealedLevelLimit = 10;
		}
		else {
			if (mark == 20) {
				markerFirstFrame = 32;
				markerLastFrame = 34;
				revealedLevelLimit = 20;
			}
			else {
				if (mark == 30) {
					markerFirstFrame = 35;
					markerLastFrame = 37;
					revealedLevelLimit = 10 * ((maxLevelReached + 9) / 10);
				}
				else {
					markerFirstFrame = 17;
					markerLastFrame = 28;
					revealedLevelLimit = 10 * ((maxLevelReached + 9) / 10);
					if (mark == 0) {
						cooldownEnd = clockTime + 100;
					}
				}
			}
		}
	}

	private static void drawLevelMap() {
		int textWidth = getFontHeight(1024);
		int boxX = menuX;
		int boxY = menuY;
		if (levelsOpen) {
			boxY -= getFontHeight(uiLoaded ? 1024 : 0) + 2;
		}
		int textY;
		if ((textY = 2 + (boxY - (textWidth + 18)) >> 1) < 0) {
			textY = 0;
		}
		int x0 = boxX;
		int y1 = boxY + 48;
		int x1 = boxX + 8;
		int y0 = boxY;
		int x2 = boxX + 9 + 42;
		int y2 = boxY + 11;
		int x3 = boxX + 40;
		int y3 = boxY + 48;
		for (int y = 0; y < SCR_H; y += 10) {
			for (int x = 0; x < SCR_W; x += 10) {
				drawImage(7, x, y, 20, 0);
			}
		}
		for (int y = y2 + 13; y < SCR_H; y += 35) {
			for (int x = x0 + 33; x < SCR_W; x += 35) {
				drawImage(6, x, y, 20, 0);
			}
		}
		drawImage(10, x0, y1, 20, 0);
		drawImage(8, x1, y0, 20, 0);
		drawImage(11, x3, y3, 20, 0);
		drawImage(12, x1 + 42, y3, 36, 0);
		for (int x = x2; x < SCR_W; x += 65) {
			drawImage(9, x, y2, 20, 0);
		}
		int idx = 2;
		for (int lvl = 1; lvl <= 30; lvl++) {
			int px = boxX + levelPositions[idx++];
			int py = boxY + levelPositions[idx++];
			if (lvl == 10) {
				if (lvl < maxLevelReached) {
					drawImage(1, px, py, 3, 0);
				}
				else {
					drawImage(0, px, py, 3, 0);
				}
			}
			else if (lvl == 20) {
				if (lvl < maxLevelReached) {
					drawImage(3, px, py, 3, 0);
				}
				else {
					drawImage(2, px, py, 3, 0);
				}
			}
			else {
				if (lvl == 30) {
					if (lvl < maxLevelReached) {
						drawImage(5, px, py, 3, 0);
					}
					else {
						drawImage(4, px, py, 3, 0);
					}
				}
				else {
					if (lvl < maxLevelReached) {
						drawImage(15, px, py, 3, 0);
					}
					else {
						if (lvl < revealedLevelLimit) {
							drawImage(14, px, py, 3, 0);
						}
						else {
							drawImage(16, px, py, 3, 0);
						}
					}
				}
			}
		}
		if (currentLevel > 0 && currentLevel <= 30) {
			int curX = boxX + levelPositions[2 * currentLevel];
			int curY = boxY + levelPositions[2 * currentLevel + 1];
			if (selectedLevel == 0) {
				int blink = 0;
				if ((clockTime & 0x1ff) < 256) {
					blink = 1;
				}
				int offset = 2 - blink;
				if (currentLevel == 10) {
					offset += 12;
				}
				else {
					if (currentLevel == 20) {
						offset += 14;
					}
					else {
						if (currentLevel == 30) {
							offset += 18;
						}
						else {
							offset += 2;
						}
					}
				}
				drawImage(13, curX - offset, curY, 10, 4);
				drawImage(13, curX + offset, curY, 6, 0);
			}
		}
		if (selectedLevel > 0 && markerIndex >= 0) {
			drawImage(markerIndex, boxX + levelPositions[2 * selectedLevel], boxY + levelPositions[2 * selectedLevel + 1], 3, 0);
		}
		drawTitleBar(infoText, menuTextX, textY, true);
		textOutlineColor = 0x0046567A;
		graphics.setColor(0x00FFFFCC);
		if (levelsOpen && menuDeadline != 0 && menuDeadline > clockTime) {
			drawString(1024, texts[47], HALF_W, textY + 5 + 13, 17);
		}
		else {
			drawTextLines(1024, 0, textY + 5 + 13, 0);
		}
		if (levelsOpen) {
			drawBottomBar();
			drawSoftKeys(13, 14);
		}
	}


    private static boolean updateLevelMap() {
        if (cooldownEnd > 0) {
            if (clockTime > cooldownEnd) {
                if (selectedLevel == 0) {
                    // This raises revealedLevelLimit one step every 200 ms until it reaches the next
                    // multiple of 10 at or above maxLevelReached. Example: maxLevelReached=23
                    // gives a target of 30.
                    if (revealedLevelLimit < 10 * ((maxLevelReached + 9) / 10)) {
                        revealedLevelLimit++;
                        cooldownEnd = clockTime + 200;
                    } else {
                        // mapExitTime is only moved forward here, never back, so a longer hold set
                        // elsewhere is kept.
                        if (mapExitTime < clockTime + 1200) {
                            mapExitTime = clockTime + 1200;
                        }
                        changeLevel(1);
                        cooldownEnd = 0;
                    }
                } else {
                    if (markerFirstFrame == 17) {
                        markerFrameTime = 50;
                    } else {
                        markerFrameTime = 100;
                    }
                    // markerFrameTime is the time per marker step, 50 when markerFirstFrame is 17 and
                    // otherwise 100. The next check runs half a step later.
                    cooldownEnd = clockTime + markerFrameTime / 2;
                    if (markerIndex < 0) {
                        markerStartTime = clockTime;
                        markerIndex = markerFirstFrame;
                    } else {
                        // The marker moves one position per elapsed markerFrameTime, measured from the
                        // first pass, which is when markerStartTime was recorded.
                        markerIndex = markerFirstFrame
                                + (clockTime - markerStartTime) / markerFrameTime;
                    }
                    if (markerIndex == (markerLastFrame + markerFirstFrame) >> 1) {
                        maxLevelReached = currentLevel + 1;
                    }
                    // Once the marker passes markerLastFrame, the level is stored and this pick
                    // sequence ends. cooldownEnd then adds an 800 ms pause.
                    if (markerIndex > markerLastFrame) {
                        setMaxLevelReached(currentLevel + 1);
                        selectedLevel = 0;
                        cooldownEnd = clockTime + 800;
                    }
                }
            }
            // While a cooldown is active, or while mapExitTime is unset or still in the future, this
            // returns true. Only a false result lets the caller load the level.
            return true;
        } else if (mapExitTime == 0 || clockTime <= mapExitTime) {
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
        textStartTime = gameTime;
        if (duration > 0) {
            textEndTime = gameTime + duration;
        } else {
            textEndTime = duration;
        }
        statusMessage = texts[id];
        if (id == MSG_ENDING_BANNER) {
            layoutText(0, statusMessage, 116, 180224, true);
        } else if (id == MSG_LEVEL_DONE) {
            int boxTop = 164 - getFontHeight(1024) - 2;
            messageText = texts[91];
            // Placeholders 1 to 6 in texts[91] are replaced with the run statistics, in the same
            // order as below.
            messageText = replaceParam(messageText, difficulty + "", 1);
            messageText = replaceParam(messageText, levelOnes + "", 2);
            messageText = replaceParam(messageText, levelScore + "", 3);
            messageText = replaceParam(messageText, treasures + "", 4);
            messageText = replaceParam(messageText, maxChain + "", 5);
            messageText = replaceParam(messageText, maxHitSize + "", 6);
            textStep = 0;
            textNextTime = gameTime + 600 + 300;
            layoutTextBox(0, messageText, 0, 13, SCR_W,
                    boxTop - 13, 11, 5, 15, true);
            int lh = getFontHeight(0);
            textSteps = (boxHeight - lh) / lh;
            if (textSteps > 6) {
                textSteps = 6;
            }
            if (textSteps < 2) {
                textSteps = 0;
            }
            if (textSteps > 0) {
                textEndTime = -1;
            } else {
                layoutText(0, statusMessage, 116, SCR_H, true);
            }
        }
    }


    private static void clearMessage() {
        textEndTime = 0;
        statusMessage = null;
    }


    private static boolean isMessageExpired() {
        boolean expired = false;
        if (textEndTime >= 0 && gameTime > textEndTime) {
            expired = true;
        }
        return expired;
    }


    private static void revealSummaryLines() {
        if (gameTime > textNextTime && textStep < textSteps - 2) {
            textStep++;
            textNextTime = gameTime + 300;
            if (textStep == textSteps - 2) {
                playSound(4, 1);
            } else if (textStep == textSteps - 3) {
                playSound(3, 1);
            } else if (textStep == textSteps - 4) {
                playSound(2, 1);
            } else {
                playSound(1, 1);
            }
            if (textStep == textSteps - 2) {
                textStep++;
            }
        }
    }


    private static void drawMessage() {
        if (statusMessage != null) {
            if (textIndex == MSG_ENDING_BANNER) {
                int titleSweepY = 44;
                if (gameTime - textStartTime > 3000) {
                    titleSweepY = 44
                            - (gameTime - textStartTime - 3000) * SCR_W
                            / 3000;
                }
                textOutlineColor = 0;
                graphics.setColor(16772570);
                drawTextLines(0, 8, titleSweepY, 0);
            } else if (textIndex == MSG_LEVEL_DONE && textSteps != 0) {
                int frameX = boxX;
                int frameY = boxY;
                int frameWidth = boxWidth;
                int frameHeight = boxHeight;
                drawTitleBar(statusMessage, frameWidth + 8, frameY - 13, true);
                // During the first 600 ms the box height grows linearly from 0 up to boxHeight.
                if (textStartTime + 600 > gameTime) {
                    frameHeight = frameHeight
                            * (gameTime - textStartTime) / 600;
                }
                graphics.setColor(2578572);
                graphics.fillRect(frameX, frameY, frameWidth,
                        frameHeight);
                frameY -= 2;
                frameHeight += 4;
                setClip(0, frameY + 1, SCR_W, SCR_H - frameY);
                graphics.setColor(9133628);
                graphics.drawRect(frameX, frameY, frameWidth - 1,
                        frameHeight - 1);
                graphics.setColor(12610593);
                graphics.drawRect(frameX + 1, frameY, frameWidth - 3,
                        frameHeight - 2);
                graphics.setColor(16753987);
                graphics.drawRect(frameX + 2, frameY, frameWidth - 5,
                        frameHeight - 3);
                graphics.setColor(9133628);
                graphics.drawRect(frameX + 3, frameY, frameWidth - 7,
                        frameHeight - 4);
                setClip(0, 0, SCR_W, SCR_H);
                graphics.setColor(16772570);
                if (textStartTime + 600 < gameTime) {
                    // Title text
                    int boxBottom = frameY + frameHeight;
                    int titleY = boxBottom + (164 - boxBottom - getFontHeight(1024) >> 1);
                    graphics.setColor(16772570);
                    textOutlineColor = 4609658;
                    drawString(1024, texts[42], HALF_W,
                            titleY, 17);
                    // Dialog line by line
                    setClip(boxX + 3,
                            boxY, frameWidth - 6,
                            frameHeight - 3);
                    int lh = getFontHeight(0);
                    int y = boxY + (frameHeight - (textSteps + 1) * lh >> 1);
                    String line = "";
                    int segmentStart = 1;
                    int len = messageText.length();
                    int segmentCount = 0;
                    int shownLines = 0;
                    while (shownLines <= textStep) {
                        for (int k = segmentStart; k < len; k++) {
                            if (messageText.charAt(k) == '\n' || k == len - 1) {
                                line = messageText.substring(segmentStart, k);
                                segmentStart = k + 1;
                                break;
                            }
                        }
                        if (segmentCount >= 4 || !(textSteps == 2 || textSteps == 3 && segmentCount >= 1 || textSteps == 4 && segmentCount >= 2 || textSteps == 5 && segmentCount >= 3)) {
                            if (line.length() > 0) {
                                drawString(0, line, HALF_W, y, 17);
                                y += lh;
                                shownLines++;
                            } else {
                                y += lh >> 1;
                                segmentCount--;
                            }
                        }
                        segmentCount++;
                    }
                    setClip(0, 0, SCR_W,
                            SCR_H);
                }
            } else {
                drawTitleBar(statusMessage, 0, 58, true);
            }
        }
    }

    private static void initNewGame() {
        backgroundColor = 13874050;
        edgeImageBase = 393;
        markerBase = 383;
        tileBase = 319;
        clockTime = 0;
        tickDelta = 0;
        resetUiState();
        releaseLevelPositions();
        releaseTileData();
        tilesLoaded = false;
        soundsLoaded = false;
        blockLoaded = false;
        gameMode = 0;
        // load game info
        maxLevelReached = settings[3];
        if (maxLevelReached < 0) {
            maxLevelReached = 0;
        }
        byte level = settings[2];
        if (level == 0) {
            settings[5] = 1;
        }
        if (level < 1) {
            level = 1;
        }
        if (level > 30) {
            level = 30;
        }
        loadedDifficulty = -1;
        difficulty = (level + 9) / 10;
        levelOnes = 1 + (level - 1) % 10;
        initBalls();
        resetCounters();
        cameraMinLeft = 0;
        cameraMaxLeft = 474173;
        // cameraMinLeft was just set to 0, so this branch is never taken.
        if (cameraMinLeft > 237087) {
            cameraMinLeft = 237087;
            cameraMaxLeft = 237087;
        }
    }

    private static void resetCounters() {
        blinkPhase = 0;
        blinkNextTime = 0;
        spawnSide = 0;
        coins = 0;
        treasures = 0;
        hitCount = 0;
        statShots = 0;
        maxChain = 0;
        maxHitSize = 0;
        spareLives = 2;
        score = 0;
        multiplier = 0;
        comboCount = 0;
        chainNearEnd = false;
        shotFlying = false;
        pendingTime = 0;
        chainReachedEnd = false;
        firstZoneCount = 0;
        secondZoneCount = 0;
        isFirstRun = true;
        followLane = -1;
        scorePanelY = 0;
        scorePanelToggleTime = 0;
        hideScorePanel = false;
        scorePanelStep = 0;
        clockTime = 0;
        tickDelta = 0;
    }

    private static void loadTileSet() {
        loadTexts(2);
        loadImageGroup(2);
        tilesLoaded = true;
    }

    private static void loadSoundSet() {
        loadSoundBank(0);
        soundsLoaded = true;
    }

    private static void applyDifficulty() {
        // Tiles, sounds and the palette are reloaded only when the difficulty has changed since
        // the last call. loadedDifficulty=-1 forces a reload.
        if (difficulty != loadedDifficulty) {
            loadStep = 0;
            if (!tilesLoaded) {
                loadTileSet();
            }
            if (!soundsLoaded) {
                loadSoundSet();
            }
            if (difficulty == 3) {
                edgeImageBase = 235;
                markerBase = 225;
                tileBase = 161;
                backgroundColor = 12618071;
                loadImageGroup(4);
            } else if (difficulty == 2) {
                edgeImageBase = 314;
                markerBase = 304;
                tileBase = 240;
                backgroundColor = 5530995;
                loadImageGroup(5);
            } else if (difficulty == 1) {
                edgeImageBase = 393;
                markerBase = 383;
                tileBase = 319;
                backgroundColor = 13874050;
                loadImageGroup(6);
            }
            loadedDifficulty = difficulty;
            resetView();
        }
        loadStep = -1;
    }

    private static void saveGame(int level, int sub) {
        settings[4] = 1;
        try {
            settings[2] = (byte) ((level - 1) * 10 + sub);
            saveConfig();
            // save game info
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeInt(level + (sub - 1) / 10);
            dataOutput.writeInt(1 + (sub - 1) % 10);
            dataOutput.writeInt(score);
            dataOutput.writeInt(spareLives);
            dataOutput.writeInt(coins);
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            saveRMS("savegame", data);
        } catch (Exception ex) {
        }
        updateContinueItem();
    }


    private static boolean loadGame() {
        byte[] data;
        if ((data = loadRMS("savegame")) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                difficulty = dataInput.readInt();
                levelOnes = dataInput.readInt();
                score = dataInput.readInt();
                spareLives = dataInput.readInt();
                coins = dataInput.readInt();
                byteInput = null;
                dataInput = null;
                isFirstRun = false;
                return true;
            } catch (Exception ex) {
            }
        }
        resetCounters(); // fail
        return false;
    }

    private static void clearSaveFlag() {
        settings[4] = 0;
        updateContinueItem();
        saveConfig();
    }

    private static void setMaxLevelReached(int level) {
        settings[3] = (byte) level;
        maxLevelReached = level;
        updateResetItem();
        saveConfig();
    }

    private static void startNewRun() {
        changeState(0);
        cameraLeft = 237087;
        lastLoadTime = frameTime;
        clockTime = 0;
        tickDelta = 0;
        exitRequested = false;
        redrawAll = true;
        pendingTime = 0;
        clearMessage();
        initCells();
        initLevelData();
        initAnimStates();
        initRound();
        initMenu();
        resetTextState();
        initFloatingTexts();
        changeState(GS_LEVEL_MAP);
    }

    private static void releaseResources() {
        releaseLevelData();
        releaseCells();
        clearAnimStates();
        releaseFloatingTexts();
        loadedDifficulty = -1;
    }


    private static void requestExit() {
        exitRequested = true;
    }


    private static void handleKeyPress(int key) {

        if (gameMode == GS_PLAY) {
            if (equalsKey(key, 262165)) {
                swapShots();
            }
            if (equalsKey(key, 131097)) {
                fireShot();
            }
            if (equalsKey(key, 59)) {
                returnToMenu();
            }
            return;
        }
        if (gameMode == GS_RESULT) {
            if (equalsKey(key, 59)) {
                returnToMenu();
            } else if (equalsKey(key, 327688)) {
                clearMessage();
            }
            return;
        }
        if (gameMode == GS_LEVEL_MAP) {
            if (equalsKey(key, 131101)
                    || equalsKey(key, 131103)) {
                if (isMenuIdle() && currentLevel < 30 && currentLevel < maxLevelReached) {
                    changeLevel(1);
                }
                requestMapExit();
            } else if (equalsKey(key, 131099)
                    || equalsKey(key, 131105)) {
                if (isMenuIdle() && currentLevel > 1) {
                    changeLevel(-1);
                }
                requestMapExit();
            } else if (equalsKey(key, 262148)) {
                resetMenuTimer();
                requestMapExit();
            } else if (equalsKey(key, 59)) {
                returnToMenu();
            }
            return;
        }
        if (equalsKey(key, 59)) {
            returnToMenu();
        }
    }



    private static void handleSteer(int key) {
        if (gameMode == GS_PLAY || gameMode == GS_ENDING) {
            if (!steerKeyHeld) {
                if (equalsKey(key, 131089)) {
                    // Steering taps are ignored while a steer key is held. Each tap shifts shooterX by 7710.
                    shooterX -= 7710;
                }
                if (equalsKey(key, 131091)) {
                    shooterX += 7710;
                }
            }
        }
    }

    private static void setPendingState(int state, int delay) {
        pendingTime = clockTime + delay;
        pendingState = state;
    }

    private static void changeState(int state) {
        if (gameMode == state) {
            return;
        }
        switch (state) {
            case GS_START:
                barShowTime = clockTime + 500;
                playTitleTune();
                introSoundPlayed = false;
                roundStart = clockTime;
                justStarted = true;
                break;
            case GS_FREEZE:
                showMessage(MSG_CHAIN_AT_END, 10000);
                // All 120 sprite slots are assumed to exist. Active sprites get speed 500.
                for (int i = 0; i < 120; i++) {
                    if (sprites[i].active) {
                        sprites[i].speed = 500;
                    }
                }
                // A freeze uses up one spare life. The freeze state switches to GS_LOSE once spareLives
                // drops below 0.
                spareLives--;
                hudNeedsRedraw = true;
                stopExplosion();
                endRound();
                chainNearEnd = false;
                break;
            case GS_CLEAR:
                endPowerUpEffect();
                followLane = -1;
                endRound();
                chainNearEnd = false;
                hideScorePanel = false;
                cameraFollowing = false;
                break;
            case GS_RESULT:
                showMessage(MSG_LEVEL_DONE, 3000);
                stopExplosion();
                endPowerUpEffect();
                playTitleTune();
                isFirstRun = false;
                break;
            case GS_LOSE:
                showMessage(MSG_GAME_OVER, 3000);
                endRound();
                clearSaveFlag();
                break;
            case GS_ENDING:
                settings[2] = 1;
                saveConfig();
                setPendingState(GS_FINAL_SCORE, 20000);
                showMessage(MSG_ENDING_BANNER, 6000);
                clearSaveFlag();
                currentLevel = 1;
                difficulty = 1;
                levelOnes = 1;
                tickDeadline = clockTime + 2000;
                cameraMinLeft = 0;
                cameraMaxLeft = 0;
                shooterMinX = 0;
                shooterMaxX = cameraLeft + 663060;
                shooterX = shooterMaxX;
                cameraMoved = true;
                shooterImage = 152;
                levelScore = 0;
                cameraFollowing = false;
                break;
            case GS_GAME_OVER:
            case GS_COMPLETE:
                endPowerUpEffect();
                barHideTime = clockTime + 500;
                break;
            case GS_LEVEL_MAP:
                boolean openSelection = false;
                if (isFirstRun) {
                    if (maxLevelReached > 1 && gameMode == 0) {
                        openSelection = true;
                    }
                }
                openLevelMenu(openSelection);
                break;
            case GS_FINAL_SCORE:
                barHideTime = clockTime + 3000;
                addFloatingText(cameraLeft + 254430, 427907, levelScore, 3000,
                        93);
                break;
            default:
                break;
        }
        gameMode = state;
    }


    private static boolean updateGame() {
        tickDelta = frameDelta;
        if (tickDelta > 250) {
            tickDelta = 250;
        }
        clockTime += tickDelta;

        if (exitRequested) {
            return false;
        }
        needsRepaint = true;
        if (pendingTime != 0 && clockTime > pendingTime) {
            changeState(pendingState);
            pendingTime = 0;
        }
        // A timed message leaves the field once its time is up.
        if (isMessageExpired()) {
            clearMessage();
        }
        switch (gameMode) {
            case GS_START:
                if (clockTime > barShowTime) {
                    changeState(GS_PLAY);
                }
                break;
            case GS_PLAY:
                updateWavesAndMatches();
                updateAnimTimers();
                updateCamera();
                updateEffectsAndTexts();
                updateCells();
                updateScorePanel();
                updateLanes();
                updateShot();
                updateBlink(chainNearEnd);
                if (justStarted && clockTime - roundStart > -1) {
                    justStarted = false;
                }
                break;
            case GS_FREEZE:
                boolean wasEmpty = allLanesEmpty();
                updateAnimTimers();
                updateShot();
                updateEffectsAndTexts();
                updateCells();
                updateLanes();
                updateBlink(true);
                if (!wasEmpty && allLanesEmpty()) {
                    textEndTime = gameTime + 1500;
                } else if (isMessageExpired()) {
                    if (spareLives < 0) {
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
                updateEffectsAndTexts();
                updateCells();
                updateLanes();
                int head;
                if (followLane >= 0 && (head = laneHead[followLane]) >= 0
                        && sprites[head].pathPos < bonusPathPos
                        && sprites[head].speed != 0) {
                    // The reward scales with pathLength beyond bonusPathPos. The result is in coins
                    // and also counts toward levelScore.
                    int clearReward = 50 * (pathLength - bonusPathPos) / 26985;
                    addFloatingText(sprites[head].x, sprites[head].y, clearReward, 1400,
                            93);
                    score += clearReward;
                    levelScore += clearReward;
                    sprites[head].speed = 0;
                    removeHead(followLane);
                    laneHead[followLane] = -1;
                    setPendingState(GS_RESULT, 1500);
                    playTitleTune();
                    playSound(0, 1);
                }
                break;
            case GS_RESULT:
                if (isMessageExpired()) {
                    saveGame(difficulty, levelOnes + 1);
                    changeState(GS_COMPLETE);
                }
                updateEffectsAndTexts();
                updateCells();
                updateLanes();
                updateCamera();
                revealSummaryLines();
                break;
            case GS_LOSE:
                updateEffectsAndTexts();
                if (isMessageExpired()) {
                    changeState(GS_GAME_OVER);
                }
                break;
            case GS_ENDING:
                updateCells();
                updateCamera();
                if (clockTime > tickDeadline) {
                    if (pendingTime > clockTime + 1500) {
                        enqueueTreasureSpawn(0, 0);
                        enqueueCoinSpawn(0, 0);
                    }
                    tickDeadline = clockTime + 500;
                    shooterMaxX = cameraLeft + 508860;
                    if (shooterX > shooterMaxX) {
                        cameraMoved = false;
                    }
                }
                if (shooterX > shooterMaxX || (!cameraMoved && shooterX > cameraLeft + 254430)) {
                    // shooterX falls back by 200 per ms until it reaches shooterMaxX, or cameraLeft + 254430
                    // once escape is disabled.
                    shooterX -= tickDelta
                            * 200;
                }
                break;
            case GS_GAME_OVER:
                if (clockTime > barHideTime) {
                    exitRequested = true;
                    submitHighScore(score);
                    resetCounters();
                }
                break;
            case GS_LEVEL_MAP:
                if (!updateLevelMap()) {
                    startLevel();
                }
                break;
            case GS_COMPLETE:
                if (clockTime > barHideTime) {
                    levelOnes++;
                    changeState(GS_LEVEL_MAP);
                }
                break;
            case GS_FINAL_SCORE:
                updateCells();
                updateCamera();
                updateSpawner();
                if (clockTime > barHideTime) {
                    exitRequested = true;
                    submitHighScore(score);
                    resetCounters();
                }
                break;
            default:
                break;
        }
        return true;
    }


    private static void updateShot() {
        if (isExplosionFrame()) {
            return;
        }
        if (shotFlying) {
            int prevShotY = shot.y;
            int speedPerMs = 500;
            if (shooterState == 1) {
                speedPerMs = 750;
                if (clockTime >= beamEndTime) {
                    shooterState = 0;
                }
            } else if (shot.kind == 4) {
                speedPerMs = 750;
            }
            // The shot moves 500 units per ms, or 750 in shooter state 1 or for kind 4. Shooter state
            // 1 ends at beamEndTime.
            shot.y -= tickDelta * speedPerMs;
            if (checkShotHit(prevShotY) == 0) {
                if (shot.y < 0) {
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
            case GS_GAME_OVER:
            case GS_COMPLETE:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCR_W, SCR_H);
                drawHud();
                break;
            case GS_ENDING:
            case GS_FINAL_SCORE:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCR_W, SCR_H);
                drawShooter();
                drawCells();
                drawFloatingTexts();
                drawMessage();
                break;
            case GS_LEVEL_MAP:
                drawLevelMap();
                break;
            default:
                drawBackground();
                renderUnitsA();
                drawMarkers();
                renderUnitsB();
                drawTarget();
                drawShooter();
                drawShot();
                drawCells();
                drawFloatingTexts();
                drawHud();
                drawScorePopup();
                drawMessage();
                break;
        }
        redrawAll = false;
    }

    // Fast integer approximation of the distance between two points.
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        int result;
        int minD = dx < dy ? dx : dy;
        int maxD = dx < dy ? dy : dx;
        result = (minD * 441) + (maxD * 1007);
        if (maxD < (minD << 4)) {
            result -= maxD * 40;
        }
        result = result >> 10;
        return result;
    }


    private static void updateScorePanel() {
        scorePanelY += scorePanelStep;
        if (scorePanelY == 0 || scorePanelY == -10) {
            scorePanelStep = 0;
        }
        if (clockTime > scorePanelToggleTime) {
            if (!hideScorePanel && scorePanelY == -10) {
                scorePanelStep = 1;
                scorePanelToggleTime = clockTime + 7000;
            } else if (hideScorePanel && scorePanelY == 0) {
                scorePanelStep = -1;
                scorePanelToggleTime = clockTime + 7000;
            } else {
                // If neither transition applies, the check is retried about every 437 ms and
                // hideScorePanel is cleared.
                scorePanelToggleTime = clockTime + 437;
                hideScorePanel = false;
            }
        }
    }

    private static void drawScorePopup() {
        if ((gameMode == GS_PLAY
                || gameMode == GS_CLEAR
                || gameMode == GS_RESULT
                || gameMode == GS_FREEZE)
                && scorePanelY > -10) {
            drawImage(130, HALF_W, scorePanelY, 17, 0);
            drawNumber(score, HALF_W, scorePanelY + 8,
                    33, 120, 1);
        }
    }

    // Draws the bottom status bar, sliding it in or out while the game mode changes.
    private static void drawHud() {
        hudNeedsRedraw |= redrawAll;
        setClip(0, 0, SCR_W, SCR_H);
        int slide;
        if (gameMode == GS_START) {
            if ((slide = 12 * (barShowTime - clockTime) / 500) < 0) {
                slide = 0;
            }
            hudNeedsRedraw = true;
        } else if (gameMode != GS_GAME_OVER && gameMode != GS_COMPLETE) {
            slide = 0;
        } else {
            int hideSlide;
            if ((hideSlide = 12 * (barHideTime - clockTime) / 500) < 0) {
                hideSlide = 0;
            }
            // In GS_GAME_OVER and GS_COMPLETE the bar slides out instead: the offset grows from 0 to 12 as
            // barHideTime approaches, so at 12 the bar sits fully below the 164..176 strip.
            slide = 12 - hideSlide;
            hudNeedsRedraw = true;
        }
        if (hudNeedsRedraw) {
            for (int x = 0; x < SCR_W; x += 12) {
                drawImage(132, x, 164 + slide, 20, 0);
            }
            graphics.setColor(16106285);
            graphics.fillRect(0, 164 + slide, 1, 12);
            graphics.setColor(4077603);
            graphics.fillRect(1, 164 + slide + 1, 1, 10);
            graphics.setColor(13472002);
            graphics.fillRect(131, 164 + slide, 1, 12);
            graphics.setColor(6844004);
            graphics.fillRect(130, 164 + slide + 1, 1, 10);
            int textY = 170 + slide;
            int offset = levelOnes >= 10 ? 0 : 2;
            drawNumber(difficulty, 4 + offset, textY, 6, 120, 0);
            graphics.setColor(14281727);
            graphics.fillRect(9 + offset, textY, 4, 1);
            drawNumber(levelOnes, 14 + offset, textY, 6, 120, 0);
            drawImage(134, 27, textY, 6, 0);
            int bonus = 0;
            if (spareLives > 0) {
                bonus = spareLives;
            }
            drawNumber(bonus, 36, textY, 6, 120, 0);
            drawImage(133, 49, textY, 6, 0);
            drawNumber(coins % 20, 60, textY, 6, 120, 0);
            barX = 73;
            drawImage(131, 128, 164 + slide, 24, 0);
            int barY = 167 + slide;
            int fillOffset = 0;
            int barWidth = 113 - barX;
            graphics.setColor(5263456);
            graphics.fillRect(barX, barY, barWidth, 6);
            graphics.setColor(8421520);
            drawHorizontalLine(barX + 1, barY, barX + barWidth - 1);
            drawHorizontalLine(barX + 1, barY + 6 - 1, barX + barWidth - 1);
            drawVerticalLine(barX, barY + 1, barY + 6 - 1);
            drawVerticalLine(barX + barWidth - 1, barY + 1, barY + 6 - 1);
            graphics.setColor(4210768);
            drawHorizontalLine(barX + 1, barY + 1, barX + barWidth - 1);
            int innerWidth = barWidth - 2;
            int innerX = barX + 1;
            barY++;
            int barBottom = barY + 4;
            // Below the target the fill is proportional: e.g. progress 15 of threshold 30 over an
            // inner width of 38 gives 15*38/30 = 19 pixels. At or above the target the full width
            // is drawn in a different colour set, which also avoids a width larger than the bar.
            if (progress < threshold) {
                int filled = progress * innerWidth / threshold;
                graphics.setColor(9321788);
                graphics.fillRect(innerX, barY, filled, 1);
                int row = barY + 1;
                graphics.setColor(16598084);
                graphics.fillRect(innerX, row, filled, 1);
                int nextRow;
                if ((nextRow = row + 1) < barBottom) {
                    graphics.setColor(16189446);
                    graphics.fillRect(innerX, nextRow, filled, 1);
                    nextRow++;
                }
                if (nextRow < barBottom) {
                    graphics.setColor(9962504);
                    graphics.fillRect(innerX, nextRow, filled, 1);
                }
            } else {
                graphics.setColor(14731330);
                graphics.fillRect(innerX, barY, innerWidth, 1);
                int row = barY + 1;
                graphics.setColor(16703233);
                graphics.fillRect(innerX, row, innerWidth, 1);
                int nextRow;
                if ((nextRow = row + 1) < barBottom) {
                    graphics.setColor(16699649);
                    graphics.fillRect(innerX, nextRow, innerWidth, 1);
                    nextRow++;
                }
                if (nextRow < barBottom) {
                    graphics.setColor(10850134);
                    graphics.fillRect(innerX, nextRow, innerWidth, 1);
                }
            }
        }
        boolean sliding = false;
        if (slide != 0) {
            sliding = true;
        }
        hudNeedsRedraw = sliding;
    }

    // Draws the tile grid (11 rows of 15 cells) and the edge pieces stored in its flag bytes.
    private static void drawBackground() {
        // cameraLeft is in 16.16 fixed point with one tile unit per 65536; multiplying by 17 and
        // shifting converts it to pixels on the 17-pixel grid, e.g. cameraLeft 131072 gives 34 pixels
        // of scroll.
        int startX = -(cameraLeft * 17 >> 16);
        int cell = 0;
        int tiles = tileBase;
        setClip(0, 0, SCR_W, 164);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, SCR_W, 164);
        int y = -23;
        for (int row = 0; row < 11; row++) {
            int x = startX;
            if (y > -17) {
                for (int col = 0; col < 15; col++) {
                    if (x > -17 && x < SCR_W) {
                        int tile;
                        if ((tile = tiles + blockData[col + cell]) != tiles + 51) {
                            drawImage(tile, x, y, 20, 0);
                        }
                        byte edges;
                        if (((edges = blockData[col + cell + 165]) & 1) != 0) {
                            drawImage(edgeImageBase, x, y + 17, 36, 0);
                        }
                        if ((edges & 2) != 0) {
                            drawImage(edgeImageBase + 1, x, y, 20, 0);
                        }
                        if ((edges & 4) != 0) {
                            drawImage(edgeImageBase + 2, x + 17, y + 17, 40, 0);
                        }
                        if ((edges & 8) != 0) {
                            drawImage(edgeImageBase + 3, x + 17, y, 24, 0);
                        }
                    }
                    x += 17;
                }
            }
            cell += 15;
            y += 17;
        }
        if ((flashPhase & 1) == 1) {
            int shooterScreenX = (shooterX * 17 >> 16) - (cameraLeft * 17 >> 16);
            drawImage(52, shooterScreenX - 24, 160, 40, 0);
            drawImage(52, shooterScreenX + 24, 160, 36, 0);
        }
    }

    private static void drawMarkers() {
        int startX = -(cameraLeft * 17 >> 16);
        int cell = 0;
        int y = -40;
        for (int row = 0; row < 11; row++) {
            y += 17;
            int x = startX;
            for (int col = 0; col < 15; col++) {
                int marker;
                if ((marker = blockData[col + cell + 165] >> 4 & 0xf) != 0) {
                    drawImage(markerBase + marker - 1, x, y, 20, 0);
                }
                x += 17;
            }
            cell += 15;
        }
    }

    private static void drawTarget() {
        byte row = blockData[330];
        byte col = blockData[331];
        int x = -(cameraLeft * 17 >> 16) + col * 17;
        int y = -23 + row * 17;
        int frame = 154;
        switch (blockData[332]) {
            case 0:
                x -= 2;
                y -= 2;
                break;
            case 1:
                frame++;
                x -= 2;
                y -= 2;
                break;
            case 2:
                frame += 2;
                y -= 2;
                x -= 2;
                break;
            default:
                frame += 3;
                y -= 2;
                x -= 2;
                break;
        }
        drawImage(frame, x, y, 20, 0);
        if (chainNearEnd) {
            x += 11;
            y += 11;
            int spread = 11 * (6 - blinkPhase) / 6;
            spread--;
            graphics.setColor(16777215);
            graphics.fillRect(x - spread, y - spread, 1, 1);
            graphics.fillRect(x - spread, y + spread, 1, 1);
            graphics.fillRect(x + spread, y - spread, 1, 1);
            graphics.fillRect(x + spread, y + spread, 1, 1);
            if (blinkPhase >= 5) {
                graphics.setColor(12337730);
                graphics.fillRect(x - 3, y - 3, 6, 6);
                if (blinkPhase == 6) {
                    graphics.setColor(16711680);
                    graphics.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        }
    }

    // Draws the given sprite several times around a point with a small random offset.
    private static void drawJitter(int x, int y, int sprite, int count) {
        for (int i = 0; i < count; i++) {
            int jitterX = randomInt() % 3;
            int jitterY = randomInt() % 3;
            int offsetX;
            if ((jitterX & 1) == 1) {
                offsetX = 1 + jitterX;
            } else {
                offsetX = -1 - jitterX;
            }
            int offsetY;
            if ((jitterY & 1) == 0) {
                offsetY = 1 + jitterY;
            } else {
                offsetY = -1 - jitterY;
            }
            drawImage(sprite, x + offsetX, y + offsetY, 3, 0);
        }
    }

    private static void updateWaves() {
        if (clockTime > waveStartTime) {
            if (flashPhase >= 0 && clockTime > nextFlashTime) {
                if (++flashPhase == 6) {
                    flashPhase = -2;
                }
                nextFlashTime = clockTime + ((flashPhase & 1) == 1 ? 700 : 150);
            }
            int prevLane = queueIndex == 0 ? 2 : queueIndex - 1;
            int prevHead = laneHead[prevLane];
            boolean empty = allLanesEmpty();
            // A new wave starts only while progress is below the target, and then only if the
            // board is empty or the previous wave has moved further than lineSpanA and the
            // next lane is free.
            if (progress < threshold && (empty || prevHead >= 0 && sprites[prevHead].pathPos > lineSpanA && laneHead[queueIndex] < 0)) {
                int lane = spawnWave(waveSize, maxSpeed);
                int advance = 0;
                int waveLength;
                int span = (waveLength = waveSize * 26985) + (waveLength >> 3);
                if (pathCoords[0] <= 0) {
                    int distance;
                    if (empty) {
                        distance = cameraLeft - pathCoords[0];
                    } else {
                        distance = -pathCoords[0];
                    }
                    advance = distance - span;
                } else if (pathCoords[0] >= 983040) {
                    int distance;
                    if (empty) {
                        distance = pathCoords[0] - (cameraLeft + 508860);
                    } else {
                        distance = pathCoords[0] - 983040;
                    }
                    advance = distance - span;
                } else if (pathCoords[1] <= 0) {
                    int distance;
                    if (empty) {
                        distance = 88667 - pathCoords[1];
                    } else {
                        distance = -pathCoords[1];
                    }
                    advance = distance - span;
                }
                if (advance > 0) {
                    advanceLane(lane, advance);
                }
                flashPhase = 0;
                nextFlashTime = clockTime + 150;
            }
        }
    }

    private static int findLastGroupStart(int lane) {
        return findGroupStart(lane, -1);
    }

    // Returns the lane whose head ball is furthest along the path, or -1.
    private static int leadingLane() {
        int lane = -1;
        int best = -1;
        for (int i = 0; i < 3; i++) {
            int head;
            if ((head = laneHead[i]) >= 0 && sprites[head].pathPos > best) {
                best = sprites[head].pathPos;
                lane = i;
            }
        }
        return lane;
    }

    private static int spawnWave(int count, int speed) {
        insertBall(queueIndex, 0, 7, false, false);
        for (int i = 1; i < count; i++) {
            int kind = pickWeighted();
            int index;
            if ((index = insertBall(queueIndex, i, kind, false, false)) == -1) {
                break;
            }
            sprites[index].x = pathCoords[0];
            sprites[index].y = pathCoords[1];
            sprites[index].speed = speed;
            lastKind = kind;
        }
        int head = laneHead[queueIndex];
        sprites[head].x = pathCoords[0];
        sprites[head].y = pathCoords[1];
        sprites[head].speed = speed;
        int lane = queueIndex;
        if (++queueIndex >= 3) {
            queueIndex = 0;
        }
        return lane;
    }

    private static void spawnEntryChain() {
        followLane = queueIndex;
        insertBall(queueIndex, 0, 7, false, false);
        for (int i = 1; i < 11; i++) {
            int index = insertBall(queueIndex, i, 11, false, false);
            if (i >= 7) {
                sprites[index].nextFrameTime++;
            }
        }
        int head = laneHead[queueIndex];
        sprites[head].pathPos = pathLength;
        sprites[head].x = pathCoords[pathPointCount - 1 << 1];
        sprites[head].y = pathCoords[(pathPointCount - 1 << 1) + 1];
        sprites[head].segment = pathPointCount - 2;
        sprites[head].speed = -500;
        if (++queueIndex >= 3) {
            queueIndex = 0;
        }
    }

    // Checks whether the flying shot touches a ball and, if so, inserts it into that chain.
    private static int checkShotHit(int hitY) {
        if (!shotFlying) {
            return 0;
        }
        int top = shot.y - 13492;
        int shotX = shot.x;
        int bestY = 0;
        int bestPos = -1;
        int bestIndex = -1;
        int bestLane = -1;
        for (int lane = 0; lane < 3; lane++) {
            int head = laneHead[lane];
            int pos = 0;
            int next;
            for (int index = head; index >= 0; index = next) {
                next = sprites[index].next;
                int dx;
                if ((dx = shotX - sprites[index].x) < 0) {
                    dx = -dx;
                }
                if (hitY >= sprites[index].y && top <= sprites[index].y + 26985 && dx < 23611 && sprites[index].state != 6 && canMoveTo(index, shotX)) {
                    if (shot.kind == 9) {
                        if (sprites[index].kind != 7) {
                            removeAt(lane, pos);
                            pos--;
                        }
                    } else if (sprites[index].y > bestY) {
                        bestY = sprites[index].y;
                        bestPos = pos;
                        bestIndex = index;
                        bestLane = lane;
                    }
                }
                pos++;
            }
        }
        if (bestPos < 0) {
            return 0;
        }
        int target = bestIndex;
        int segment = sprites[target].segment;
        int dx = pathCoords[sprites[target].segment + 1 << 1] - pathCoords[sprites[target].segment << 1];
        int dy = pathCoords[(sprites[target].segment + 1 << 1) + 1] - pathCoords[(sprites[target].segment << 1) + 1];
        int dirX;
        if (dx > 0) {
            dirX = 1;
        } else if (dx < 0) {
            dirX = -1;
        } else {
            dirX = 0;
        }
        int dirY;
        if (dy > 0) {
            dirY = 1;
        } else if (dy < 0) {
            dirY = -1;
        } else {
            dirY = 0;
        }
        if (shot.kind == 8) {
            explodeAt(shotX, sprites[target].y);
            return 0;
        }
        boolean after;
        if (bestPos == 0) {
            after = true;
        } else {
            if (dirY == -1 && dy < -16) {
                after = false;
                if (isInFirstZone(segment + 1)) {
                    return 0;
                }
            } else if (dirY != 0 && abs(dy) >= abs(dx)) {
                boolean down = false;
                if (dirY == 1) {
                    down = true;
                }
                after = down;
            } else if (shotX == sprites[bestIndex].x) {
                boolean coin = false;
                if ((randomInt() & 1) == 0) {
                    coin = true;
                }
                after = coin;
            } else if (shotX > sprites[bestIndex].x) {
                boolean right = false;
                if (dirX == 1) {
                    right = true;
                }
                after = right;
            } else {
                boolean left = false;
                if (dirX != 1) {
                    left = true;
                }
                after = left;
            }
            if (isBlockedSegment(sprites[bestIndex].segment + 1)) {
                after = false;
            }
        }
        boolean leftSide = false;
        if (shotX < sprites[bestIndex].x) {
            leftSide = true;
        }
        int inserted;
        if ((inserted = insertBall(bestLane, bestPos, shot.kind, after, leftSide)) >= 0) {
            int targetX = sprites[bestIndex].x;
            int targetY = sprites[bestIndex].y;
            int scaled = shotX - targetX >> 4;
            int lift = fixedSqrt(2842596 - scaled * scaled);
            sprites[inserted].x = shotX;
            sprites[inserted].y = targetY + lift;
            sprites[inserted].state = 1;
            sprites[inserted].pathPos = baseY - sprites[inserted].y;
            sprites[inserted].timer = 0;
            insertTime = clockTime;
            insertDx = shotX - targetX;
            insertDy = lift;
            insertAbove = after;
            insertAnchor = bestIndex;
            shotFlying = false;
        }
        return 1;
    }

    // Removes every ball within the blast radius around a point.
    private static void explodeAt(int x, int y) {
        int radiusSq = 65536;
        int removed = 0;
        for (int lane = 0; lane < 3; lane++) {
            int pos = 0;
            int next;
            for (int index = laneHead[lane]; index >= 0; index = next) {
                next = sprites[index].next;
                if (sprites[index].kind != 7 && !isUnitInFirstZone(index)) {
                    int distX = abs(sprites[index].x - x);
                    int distY = abs(sprites[index].y - y);
                    if (distX < 65536 && distY < 65536) {
                        int scaledX = distX >> 8;
                        int scaledY = distY >> 8;
                        if (scaledX * scaledX + scaledY * scaledY < radiusSq) {
                            removeAt(lane, pos);
                            pos--;
                            removed++;
                        }
                    }
                }
                pos++;
            }
        }
        score += 100 * removed;
        levelScore += 100 * removed;
        startExplosion(x, y);
    }

    private static void updateChainStates() {
        for (int lane = 0; lane < 3; lane++) {
            for (int index = laneHead[lane]; index >= 0; index = sprites[index].next) {
                if (sprites[index].state == 3) {
                    if (clockTime - insertTime >= 300) {
                        sprites[index].state = 0;
                        tryRemoveMatch(lane, index, true);
                    }
                } else if (sprites[index].state == 7) {
                    sprites[index].state = 0;
                    tryRemoveMatch(lane, index, false);
                }
            }
        }
    }

    private static void removeMatch(int lane, int position, int count, boolean combo, int x, int y) {
        int chance = 0;
        if (count > maxHitSize) {
            maxHitSize = count;
        }
        if (combo) {
            comboCount++;
        } else {
            multiplier++;
        }
        if (comboCount > maxChain) {
            maxChain = comboCount;
        }
        for (int i = 0; i < count; i++) {
            removeAt(lane, position);
        }
        int points = matchScore(count, combo);
        score += points;
        levelScore += points;
        // A bonus appears on every third multiplier step above 1, or on every third combo.
        if (multiplier > 1 && multiplier % 3 == 0) {
            enqueueCoinSpawn(x, y);
        } else if (comboCount > 0 && comboCount % 3 == 0) {
            enqueueCoinSpawn(x, y);
        }
        // Chance out of 1000 for a power-up, growing with the match size.
        if (count >= 3) {
            if (count >= 7) {
                chance = 1000;
            } else if (count == 6) {
                chance = 750;
            } else if (count == 5) {
                chance = 500;
            } else if (count == 4) {
                chance = 250;
            }
        }
        if (count >= 4 && randomInt() % 1000 <= chance) {
            enqueueRandomSpawn(x, y);
        }
    }

    private static int matchScore(int count, boolean combo) {
        int comboBonus = 0;
        if (combo && comboCount > 2) {
            comboBonus = 100 * (comboCount - 2);
        }
        return (100 * count + comboBonus) * multiplier;
    }

    private static void startLevel() {
        difficulty = (currentLevel + 9) / 10;
        levelOnes = 1 + (currentLevel - 1) % 10;
        settings[2] = (byte) ((difficulty - 1) * 10 + levelOnes);
        prepareLevel();
        resetEndWarning();
        requestFullRedraw();
        if (difficulty != loadedDifficulty) {
            applyDifficulty();
        }
        if (!loadStage()) {
            changeState(GS_ENDING);
            return;
        }
        hideScorePanel = false;
        scorePanelY = -10;
        scorePanelToggleTime = clockTime + 3000;
        scorePanelStep = 1;
        resetLevel();
    }

    private static void resetLevel() {
        levelScore = 0;
        maxChain = 0;
        maxHitSize = 0;
        statShots = 0;
        hitCount = 0;
        treasures = 0;
        resetBalls();
        resetEndWarning();
        shooterX = shooterStartX;
        cameraLeft = shooterX - 254433;
        if (cameraLeft < cameraMinLeft) {
            cameraLeft = cameraMinLeft;
        }
        if (cameraLeft > cameraMaxLeft) {
            cameraLeft = cameraMaxLeft;
        }
        queueIndex = 0;
        for (int i = 0; i < 24; i++) {
            cells[i].active = false;
        }
        int kind;
        for (kind = 0; kind <= 6; kind++) {
            kindCounts[kind] = 0;
        }
        // No ball of the kinds 0..6 is on the board yet and the kinds 8..11 count as present; kind 7
        // is then reset, since the loop above counts it too.
        for (; kind < 12; kind++) {
            kindCounts[kind] = 1;
        }
        kindCounts[7] = 0;
        nextShot.kind = -1;
        clearPending();
        effectType = 0;
        effectEndTime = 0;
        progress = 0;
        multiplier = 1;
        comboCount = 0;
        shotsFired = 0;
        chainNearEnd = false;
        bonusPathPos = 0;
        chainReachedEnd = false;
        hudNeedsRedraw = true;
        hideScorePanel = false;
        flashPhase = -2;
        endTriggered = false;
        clearFloatingTexts();
        scheduleReload(4000);
        waveStartTime = clockTime + 1000;
        changeState(GS_START);
    }

    private static void updateBlink(boolean active) {
        if (active && clockTime > blinkNextTime) {
            blinkNextTime = clockTime + 100;
            if (++blinkPhase == 7) {
                blinkPhase = 0;
            }
        }
    }

    // Draws the game logo at the top of the screen.
    private static void drawLogo() {
        drawImage(38, HALF_W, 2, 17, 0);
    }

    // A bonus is given once per level: bonusPathPos holds the path position of the ball that gave it.
    private static boolean canSpawnBonus() {
        return bonusPathPos == 0;
    }

    // Drops a treasure from the top of the field above the shooter.
    private static void spawnBonus() {
        enqueueTreasureSpawn(shooterX, 88667);
    }

    // Makes level the furthest one reached and the one a new run starts at; 0 clears the progress.
    private static void setLevelProgress(int level) {
        settings[2] = (byte) level;
        setMaxLevelReached(level);
    }

    // Once the camera rests after a cleared level and the last balls have popped, the entry chain
    // rolls back along the path.
    private static void spawnEntryChainWhenEmpty() {
        if (gameMode == GS_CLEAR && followLane < 0 && countActive() == 0) {
            spawnEntryChain();
        }
    }

    // While a chain is near the end of the path a warning sounds every second.
    private static void updateEndWarning() {
        if (!chainNearEnd) {
            nextWarningTime = 0;
        } else if (clockTime > nextWarningTime) {
            playSound(1, 1);
            nextWarningTime = clockTime + 1000;
        }
    }

    // New waves and the matches of freshly inserted balls; a level is cleared when its target is
    // reached and the lanes are empty.
    private static void updateWavesAndMatches() {
        updateWaves();
        updateChainStates();
        if (progress >= threshold && allLanesEmpty()) {
            changeState(GS_CLEAR);
        }
    }

    // Pop animations and the floating score texts.
    private static void updateEffectsAndTexts() {
        updateEffects();
        updateFloatingTexts();
    }

    // The title tune, once: at the start of a level and at its result.
    private static void playTitleTune() {
        playSound(5, 1);
    }

    // Stops the explosion started by startExplosion.
    private static void stopExplosion() {
        explosionStartTime = -2000;
        debrisFrameStep = 0;
    }

    // Ends the power-up effects on the chains.
    private static void endPowerUpEffect() {
        effectType = 0;
        effectEndTime = 0;
    }

    // After a lost life the round goes on: the next wave comes a second later and the shooter,
    // idle since the freeze, reloads.
    private static void resumeRound() {
        waveStartTime = clockTime + 1000;
        scheduleReload(1000);
    }

    // Shows the loading text while the level loads.
    private static void prepareLevel() {
        showLoadingText();
    }

    // No chain is near the end of a new path.
    private static void resetEndWarning() {
        nextWarningTime = 0;
        chainNearEnd = false;
    }

    // The new level's background is drawn whole.
    private static void requestFullRedraw() {
        redrawAll = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // A falling item: flies along an arc and is caught at baseY
    static final class Cell {
        public int type;
        public int frame;
        public int state;
        public int x;
        public int y;
        public int originX;
        public int originY;
        public int speed;
        public int range;
        public int timer;
        public boolean active;
    }

	static final class Sprite {
		public int kind;
		public int frame;
		public int state;
		public int segment;
		public int x;
		public int y;
		public int next;
		public int pathPos;
		public int speed;
		public int timer;
		public int nextFrameTime;
		public boolean active;
		public boolean gapAfter;
	}
}
