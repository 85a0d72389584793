import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static short[][] palettes;
	public static byte[] pixelIndices = new byte[28938];
	public static int tileHeight;
	public static int cameraX;
	public static int lastIndex;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	public static int drawColor;
	public static int phase = 0;
	public static int rowCount;
	public static int[] dirtyFlags;
	public static int cursorPos2;
	public static String[] labels = new String[96];
	public static boolean[] enemyAlive = new boolean[20];
	public static Graphics screenGraphics;
	public static ByteArrayOutputStream byteBuffer;
	public static DataOutputStream dataStream;
	public static int difficultyLevel;
	public static int activeUnit;
	public static int maxSelect;
	public static int goalX;
	public static int horizonY;
	public static int[] candidateMoves;
	public static int bestScore;
	public static boolean isGameOver;
	public static Sprite[] sprites;
	public static int[] laneHead;
	public static int bonusTimer;
	public static int comboCount;
	public static int[] moveAvailable;
	public static int[] moveScores;
	public static int comboTimer;
	public static int crashCount;
	public static int camX;
	public static int battleMode;
	public static int accum;
	public static int scriptHandle;
	public static int baseY;
	public static int hintX;
	public static int cameraY;
	public static int attackEndTime;
	public static int menuOpenTime;
	public static int spawnIndex;
	public static int spawnTimer;
	public static int spawnCount;
	public static int gapTop;
	public static int gapBottom;
	public static int normalSpeed;
	public static int slowSpeed;
	public static int minSpeed;
	public static int exitY;
	public static byte[] levelFlags2;
	public static int threshold;
	public static int spawnRate;
	public static int saveProgress;
	public static int lastActionTime;
	public static short[] levelData;
	public static int pathOffset;
	public static int levelIndex;
	public static int pathCount;
	public static int pathStart;
	public static int hudX;
	public static int hudY;
	public static int hudSpacing;
	public static int hudOffset;
	public static Sprite bossShot;
	public static Sprite sprite2;
	public static boolean bossActive;
	public static boolean bossAlert;
	public static int[] waypoints;
	public static int hpValue;
	public static int blinkCount;
	public static int dirty;
	public static int levelSeed;
	public static int levelFlags;
	public static int startTime;
	public static int menuStart;
	public static int currentLevel;
	public static int cooldownEnd;
	public static int selectedLevel;
	public static int levelLimitLow;
	public static int levelLimitHigh;
	public static int markerIndex;
	public static int menuTextX;
	public static boolean levelsOpen;
	public static short[] levelPositions;
	public static int menuDeadline;
	public static boolean blockLoaded;
	public static int menuX;
	public static int menuY;
	public static int scoreThreshold;
	public static String infoText;
	public static int pickTimer;
	public static int pickIndex;
	public static boolean menuMarked;
	public static int levelOnes;
	public static int difficulty;
	public static int maxLevelReached;
	public static int chainCount;
	public static int enemyTurn;
	public static int bestSlot;
	public static int cameraLeft;
	public static int lineSpanA;
	public static int lineSpanB;
	public static int lineSpanC;
	public static boolean isFiring;
	public static int[] pathCoords;
	public static int pathLength;
	public static int pathLength2;
	public static byte[] blockData;
	public static int selectedLane;
	public static int clockTime;

	static final class Sprite {
		public int posX;
		public int posY;
		public int width;
		public int speed;
		public int state;
		public int kind;
		public int targetIndex;
		public int frameTimer;
		public int counter;
		public int delay;
		public int cooldown;
		public boolean active;
		public boolean visible;
	}

	private static boolean loadStage() {
		// levelOnes past 10 rolls into the next difficulty; past difficulty 3 there is no stage
		// left and the caller gets false.
		if (levelOnes > 10) {
			difficulty++;
			levelOnes = 1;
		}
		if (difficulty > 3) {
			return false;
		}
		short[] boundsData = null;
		// Stages run 1..30: difficulty picks the group of ten and levelOnes the slot within it, so
		// difficulty 2, levelOnes 3 gives stage 13.
		int stageIndex = (difficulty - 1) * 10 + levelOnes;
		freeMemory();
		loadLevelStats();
		try {
			// Each stage owns two chunk entries in dirtyFlags, each a triple of three ints
			// starting at offset 16: entry 4+2*(stage-1) is the byte block, entry 5+2*(stage-1)
			// the bounds shorts. Stage 1 reads dirtyFlags[28..30] and [31..33].
			blockData = loadByteChunk(dirtyFlags[16 + (4 + (stageIndex - 1) * 2) * 3], dirtyFlags[16+((4 + (stageIndex - 1) * 2) * 3 + 1)],
					dirtyFlags[16 + ((4 + (stageIndex - 1) * 2) * 3 + 2)], null);
			boundsData = loadShortChunk(dirtyFlags[16 + (5 + (stageIndex - 1) * 2) * 3], dirtyFlags[16+((5 + (stageIndex - 1) * 2) * 3 + 1)],
					dirtyFlags[16 + ((5 + (stageIndex - 1) * 2) * 3 + 2)], null);
			// levelData holds 14 shorts per stage, indexed by the stage number itself, so slot 0
			// of the table is never read here.
			int dataIndex = stageIndex * 14;
			short flagCount;
			// The flag count is clamped to 7 so the loop stays inside the first seven levelFlags2
			// entries.
			if ((flagCount = levelData[dataIndex++]) > 7) {
				flagCount = 7;
			}
			for (int i = 0; i < flagCount; i++) {
				levelFlags2[i] = 1;
			}
			exitY		= levelData[dataIndex++];
			threshold	= levelData[dataIndex++];
			gapTop		= levelData[dataIndex++];
			gapBottom	= levelData[dataIndex++];
			normalSpeed	= levelData[dataIndex++];
			slowSpeed	= levelData[dataIndex++];
			minSpeed	= levelData[dataIndex++];
			spawnRate	= levelData[dataIndex++];
			saveProgress= levelData[dataIndex++];
			lastActionTime	= levelData[dataIndex++];
			// Two shorts are consumed here and one more for setTarget, which closes out the
			// 14-short record: count, eleven single values, then three.
			setBounds(levelData[dataIndex],levelData[dataIndex+1]);
			dataIndex += 2;
			setTarget(levelData[dataIndex]);
		}
		catch (Exception e1) {
		}
		pathLength = 0;
		// boundsData is read as x,y pairs, so an odd trailing short is dropped.
		pathLength2 = boundsData.length >> 1;
		pathCoords = new int[pathLength2 << 1];
		for (int i = 0; i < (pathLength2 << 1); i++) {
			// Coordinates are shifted left by 6 into the same fixed-point scale that the >>16 and
			// *17>>16 conversions elsewhere expect.
			pathCoords[i] = boundsData[i] << 6;
		}
		// The path length sums every segment between consecutive points; with a single point it
		// stays 0.
		for (int i = 0; i < pathLength2 - 1; i++) {
			pathLength += approxDistance(pathCoords[i << 1], pathCoords[(i << 1) + 1], pathCoords[(i + 1) << 1], pathCoords[((i + 1) << 1) + 1]);
		}
		// spawnRate, saveProgress and lastActionTime act as fractions of the path in 1/256ths: a
		// value of 128 on a path of 10000 gives a span of 5000.
		lineSpanA = spawnRate * pathLength >> 8;
		lineSpanB = saveProgress * pathLength >> 8;
		lineSpanC = lastActionTime * pathLength >> 8;
		// blockData holds 333 bytes ahead of its variable part. Then come a count byte, that many
		// byte pairs, another count byte with its pairs, and finally the HUD byte. hudY keeps the
		// index just past the HUD byte, not a byte value.
		pathOffset = blockData[333];
		levelIndex = 334;
		int countIndex = 334 + pathOffset * 2;
		pathCount = (int) blockData[countIndex++];
		pathStart = countIndex;
		int hudIndex = countIndex + pathCount * 2;
		hudX = blockData[hudIndex++];
		hudY = hudIndex;
		// The first path point, taken down to its whole part, sets hudOffset, clamped to 0..14,
		// and hudSpacing, clamped to zero or more.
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

	/**
	 * This sets a flat two-point path at height y in place of loaded stage data. The length is
	 * endX-startX, so endX below startX gives a negative length.
	 */
	private static void initPath(int startX, int endX, int y) {
		pathCoords	= new int[4];
		pathCoords[0]	= startX;
		pathCoords[1]	= y;
		pathCoords[2]	= endX;
		pathCoords[3]	= y;
		pathLength		= endX - startX;
		pathLength2		= 2;
		hudX			= 0;
		pathCount		= 0;
		pathOffset		= 0;
	}

	private static void initAnimStates() {
		bossActive	= false;
		bossAlert	= false;
		bossShot 	= new Sprite();
		sprite2	= new Sprite();
		waypoints	= new int[16];
		// startTime sits 2000 back so the clockTime < startTime+2000 test in drawSprites is false
		// until startBattle runs.
		startTime	= -2000;
		blinkCount	= 0;
		levelFlags	= 0;
	}

	private static void clearAnimStates() {
		bossShot = null;
		sprite2 = null;
		waypoints = null;
	}

	private static void clearPending() {
		bossActive	= false;
		bossAlert	= false;
	}

	/**
	 * Width 6 marks the hit animation. The guard keeps a running hit from restarting, and
	 * updateAnimTimers steps posY 68 to 70 every 133 ticks before clearing it.
	 */
	private static void startHitAnim() {
		if (bossShot.width != 6) {
			bossShot.width		= 6;
			bossShot.cooldown	= clockTime + 133;
			bossShot.posY	= 68;
		}
	}

	private static void finishAttack() {
		if (bossActive) {
			// The attack is pinned at the current camX so drawSprites can keep drawing it after
			// the camera moves.
			bossShot.state	= camX;
			bossAlert		= true;
			bossActive		= false;
			enemyTurn++;
			chainCount++;
			attackEndTime = clockTime + 400;
		}
	}

	private static void advanceEnemyAnim() {
		if (bossActive) {
			// The enemy's state is read before setEnemyState overwrites it, so the two states
			// swap.
			int savedX = sprite2.posX;
			setEnemyState(bossShot.posX);
			setPlayerState(savedX);
		}
	}

	/**
	 * States 0..6 map to frames 40..46 and stay still; states 8, 9 and 10 loop through three
	 * frames each on a 100-tick timer. Any other value falls back to frame 40.
	 */
	private static void setPlayerState(int newState) {
		bossShot.posX = newState;
		switch (bossShot.posX) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			bossShot.posY	= 40 + bossShot.posX;
			bossShot.cooldown	= 0;
			return;
		case 7:
		default:
			bossShot.posY	= 40;
			bossShot.cooldown	= 0;
			return;
		case 8:
			bossShot.posY	= 138;
			bossShot.cooldown	= clockTime + 100;
			return;
		case 9:
			bossShot.posY	= 141;
			bossShot.cooldown	= clockTime + 100;
			return;
		case 10:
			bossShot.posY	= 135;
			bossShot.cooldown	= clockTime + 100;
			return;
		}
	}

	/**
	 * States 0..6 map to frames 145..151; anything else shows frame 144.
	 */
	private static void setEnemyState(int newState) {
		sprite2.posX = newState;
		switch (newState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			sprite2.posY	= 145 + newState;
			return;
		default:
			sprite2.posY	= 144;
			return;
		}
	}

	/**
	 * Frames 111..115 are the attack sequence that startBattle begins at 111.
	 */
	private static boolean isAttackFrame() {
		boolean result = false;
		if (bossShot.posY >= 111 && bossShot.posY <= 115) {
			result = true;
		}
		return result;
	}

	/**
	 * Only frames are advanced while the cooldown is set and has expired. State 10 loops 135..137
	 * and state 9 loops 141..143. State 8 first plays the attack frames up to 115, where
	 * clearPending ends the attack, and otherwise loops 138..140.
	 */
	private static void updateAnimTimers() {
		if (bossShot.cooldown != 0 && clockTime > bossShot.cooldown) {
			if (bossShot.width == 6) {
				if (bossShot.posY >= 68 && bossShot.posY < 70) {
					bossShot.posY++;
					bossShot.cooldown = clockTime + 133;
				}
				else {
					bossActive = false;
					bossAlert = false;
					bossShot.width = 0;
				}
			}
			if (bossShot.posX == 10) {
				if (bossShot.posY == 137) {
					bossShot.posY	= 135;
				}
				else {
					bossShot.posY++;
				}
			}
			else {
				if (bossShot.posX == 8) {
					if (isAttackFrame()) {
						if (bossShot.posY == 115) {
							clearPending();
						}
						else {
							bossShot.posY++;
						}

					}
					if (!isAttackFrame()) {
						if (bossShot.posY == 140) {
							bossShot.posY	= 138;
						}
						else {
							bossShot.posY++;
						}

					}
				}
				else {
					if (bossShot.posX == 9) {
						if (bossShot.posY == 143) {
							bossShot.posY	= 141;
						}
						else {
							bossShot.posY++;
						}

					}
				}
			}
			// Attack frames move faster, at 75 ticks, than the other loops at 100, unless the hit
			// animation is running.
			if (isAttackFrame() && bossShot.width != 6) {
				bossShot.cooldown = clockTime + 75;
			}
			else {
				bossShot.cooldown = clockTime + 100;
			}
		}
		// hpValue counts up from 116 to 119 in steps of 100 ticks, then counts back down; once it
		// drops below 116 it is held at 116 and blinking stops.
		if (blinkCount != 0 && clockTime > levelFlags) {
			levelFlags = clockTime + 100;
			hpValue += blinkCount;
			if (hpValue == 119) {
				blinkCount = -1;
			}
			else {
				if (hpValue < 116) {
					hpValue = 116;
					blinkCount = 0;
				}
			}
		}
		if (!bossActive) {
			return;
		}
		// While the boss is still approaching, a state with no moves left is replaced. Two passes
		// let a newly chosen state be checked once more.
		if (!bossAlert && battleMode != 2) {
			for (int n = 0; n < 2; n++) {
				if (moveAvailable[bossShot.posX] == 0) {
					setPlayerState(sprite2.posX);
					setEnemyState(chooseEnemyMove(false));
				}
				if (moveAvailable[sprite2.posX] == 0) {
					setEnemyState(chooseEnemyMove(false));
				}
			}
		}
		else {
			return;
		}
	}

	/**
	 * Each open move 0..6 gets an equal weight of 1000. If none is open, the current state is kept
	 * once bestSlot reaches threshold; otherwise the choice falls to pickWeightedType.
	 */
	private static int chooseEnemyMove(boolean forceRandom) {
		if (!forceRandom && isFiring) {
			return chooseMoveByPath();
		}
		int total = 0;
		for (int i = 0; i <= 6; i++) {
			if (moveAvailable[i] > 0) {
				total += 1000;
			}
		}
		if (total == 0) {
			if (bestSlot >= threshold) {
				return bossShot.posX;
			}
			return pickWeightedType();
		}
		else {
			// Because of roll <= running, a roll of exactly 1000 still picks the first open move,
			// so the first move is slightly favoured. When the loop finds nothing it returns 7.
			int roll = randomPositive() % total;
			int running = 0;
			int k;
			for (k = 0; k <= 6; k++) {
				if (moveAvailable[k] > 0) {
					running += 1000;
					if (roll <= running) {
						return k;
					}
				}
			}
			return k;
		}
	}

	/**
	 * Moves are weighted by the sprites queued in the selected lane. Only sprites from position
	 * max(count-6,1) onward count, and later ones weigh more. A roll of 0 or 1 falls back to an
	 * even random choice.
	 */
	private static int chooseMoveByPath() {
		selectedLane = findHighestSlot();
		if (selectedLane < 0) {
			return chooseEnemyMove(true);
		}
		for (int i = 0; i < 12; i++) {
			moveScores[i] = 0;
		}
		int count = 0;
		for (int j = laneHead[selectedLane]; j >= 0; j = sprites[j].targetIndex) {
			count++;
		}
		int skip;
		// With 9 sprites in the lane, skip is 3, so the first two sprites are ignored and the
		// third counts with weight 3.
		if ((skip = count - 6) < 0) {
			skip = 0;
		}
		int weight = 1;
		for (int j = laneHead[selectedLane]; j >= 0; j = sprites[j].targetIndex) {
			if (sprites[j].posX >= 0 && sprites[j].posX <= 6 && weight >= skip) {
				moveScores[sprites[j].posX] += weight;
			}
			weight++;
		}
		int scoreTotal = 1;
		for (int m = 0; m <= 6; m++) {
			if (moveScores[m] > 0) {
				scoreTotal += 100 * moveScores[m];
			}
		}
		int roll = randomPositive() % scoreTotal;
		int acc = 1;
		if (roll <= 1) {
			return chooseEnemyMove(true);
		}
		int picked;
		for (picked = 0; picked <= 6; picked++) {
			if (moveScores[picked] > 0) {
				acc += 100 * moveScores[picked];
				if (roll <= acc) {
					return picked;
				}
			}
		}
		return picked;
	}

	/**
	 * The line is split into segments, and each inner joint is moved by -jitter/2..+jitter/2.
	 * jitter must be positive and segments must not be 0, or the division and modulo throw.
	 */
	private static void drawLightning(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow) {
		int stepX = (x2 - x1) / segments;
		int stepY = (y2 - y1) / segments;
		int px = x1;
		int py = y1;
		for (int s = 1; s < segments; s++) {
			int nx = x1 + s * stepX + randomPositive() % jitter - (jitter >> 1);
			int ny = y1 + s * stepY + randomPositive() % jitter - (jitter >> 1);
			screenGraphics.setColor(0x00FFFFFF);
			screenGraphics.drawLine(px, py, nx, ny);
			if (glow) {
				screenGraphics.setColor(0x0000C7CF);
				screenGraphics.drawLine(px - 1, py, nx - 1, ny);
				screenGraphics.drawLine(px + 1, py, nx + 1, ny);
			}
			px = nx;
			py = ny;
		}
		screenGraphics.setColor(0x00FFFFFF);
		screenGraphics.drawLine(px, py, x2, y2);
		if (glow) {
			screenGraphics.setColor(0x0000C7CF);
			screenGraphics.drawLine(px - 1, py, x2 - 1, y2);
			screenGraphics.drawLine(px + 1, py, x2 + 1, y2);
		}
	}

	private static void drawSprites() {
		if (bossAlert) {
			if (bossShot.posX == 9) {
				// World x is taken to screen pixels as coordinate*17>>16, with the camera's left
				// edge subtracted in the same scale.
				int x = (camX * 17 >> 16) - (cameraLeft * 17 >> 16);
				x--;
				// Two glowing bolts 2 px apart are drawn, then a bright core bolt down the middle
				// over the full 154 px height.
				for (int i = 0; i < 2; i++) {
					drawLightning(x, 0, x, 154, 10, 7, true);
					x += 2;
				}
				int xEnd;
				drawLightning(xEnd = (camX * 17 >> 16) - (cameraLeft * 17 >> 16), 0, xEnd, 154, 11, 7, false);
			}
			else {
				int x = (bossShot.state * 17 >> 16) - (cameraLeft * 17 >> 16);
				int y = (bossShot.kind * 17 >> 16) - 23;
				if (isAttackFrame()) {
					drawFrame(bossShot.posY, x, y, 3, 0);
				}
				else {
					drawFrame(bossShot.posY, x, y, 33, 0);
				}
			}
		}
		else {
			if (bossActive) {
				int x = (camX * 17 >> 16) - (cameraLeft * 17 >> 16);
				int y = (bossShot.kind * 17 >> 16) - 23;
				drawFrame(bossShot.posY, x, y, 33, 0);
				if (bossShot.width != 6) {
					drawFrame(sprite2.posY, x, 160, 33, 0);
				}
			}
		}
		// For 2000 ticks after startBattle, eight debris frames fly out from the hit point, each
		// along its own arc.
		if (clockTime < startTime + 2000) {
			for (int i = 0; i < 8; i++) {
				int speedDiv = waypoints[i * 2] >> 10;
				int dist = dirty + (clockTime - startTime) * speedDiv;
				int arcY = calcArc(dirty, levelSeed, waypoints[i * 2], waypoints[i * 2 + 1], dist);
				int sx = (dist * 17 >> 16) - (cameraLeft * 17 >> 16);
				drawFrame(hpValue, sx, (arcY * 17 >> 16) - 23, 3, 0);
			}
		}
		else {
			return;
		}
	}

	private static void startBattle(int newX, int newY) {
		bossShot.state		= newX;
		bossShot.kind		= newY;
		bossShot.cooldown	= clockTime + 75;
		bossShot.posY	= 111;
		levelFlags		= clockTime + 100;
		startTime		= clockTime;
		blinkCount		= 1;
		hpValue			= 116;
		dirty			= newX;
		levelSeed		= newY;
		for (int i = 0; i < 8; i++) {
			// Each offset is 32768..294911. The parity of dx picks left or right, so about half
			// the pieces fly each way.
			int dx = 32768 + randomPositive() % 262144;
			int dy = 32768 + randomPositive() % 262144;
			if ((dx & 1) != 0) {
				dx = -dx;
			}
			waypoints[i * 2]   = dx;
			waypoints[i * 2 + 1] = dy;
		}
	}

	private static void loadLevelBlock() {
		loadBlock(0);
		blockLoaded = true;
	}

	private static void releaseScript() {
		levelPositions = null;
	}

	private static void initMenu() {
		menuStart		= 0;
		currentLevel		= 1;
		markerIndex		= 0;
		cooldownEnd		= 0;
		selectedLevel	= 0;
		levelLimitLow	= 0;
		levelLimitHigh	= 0;
		menuDeadline	= 0;
		levelsOpen	= true;
		scoreThreshold	= 0;
		// Menu text starts 8 px past the width of label 46.
		menuTextX		= 8 + stringWidth(1024, labels[46]);
		pickIndex		= 0;
		pickTimer		= 0;
		menuMarked	= false;
		if (levelPositions == null) {
			// levelPositions is loaded once and kept across menu opens until releaseScript clears
			// it. It holds 2 shorts, then 30 x,y pairs, one per level.
			levelPositions = loadShortChunk(0, 930, 124, null);
		}
		menuX = 9;
		menuY = 73;
	}

	private static void markMenuOpened() {
		if (!menuMarked) {
			menuStart		= clockTime;
			menuMarked	= true;
		}
	}

	private static void resetMenuTimer() {
		menuDeadline = 0;
	}

	private static boolean isMenuIdle() {
		boolean result = false;
		if (menuStart == 0) {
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
		drawLevelLabel(0);
		// This rounds maxLevelReached up to a multiple of 10, so 13 gives 20 and 0 gives 0.
		scoreThreshold = 10 * ((maxLevelReached + 9) / 10);
		// A level past the furthest one reached is either taken as the new maximum, when opening
		// after some progress, or pulled back to the maximum.
		if (currentLevel > maxLevelReached && maxLevelReached <= 30) {
			if (open && maxLevelReached != 0) {
				maxLevelReached = currentLevel;
			}
			else {
				setLevelMark(maxLevelReached);
				currentLevel = maxLevelReached;
				drawLevelLabel(0);
			}
		}
		if (maxLevelReached == 0) {
			setDifficulty(1);
		}
		if (open) {
			menuStart		= 0;
			menuDeadline	= clockTime + 3000;
			if (currentLevel > 30) {
				currentLevel = 30;
			}
		}
		else {
			// When closed, the menu marks its start 3300 ticks ahead. isMenuIdle is true only
			// while menuStart is 0.
			menuStart		= clockTime + 3300;
			menuDeadline	= 0;
		}
	}

	private static void drawLevelLabel(int delta) {
		currentLevel += delta;
		String label = "";
		if (currentLevel > 0 && currentLevel <= 30) {
			label = labels[48 + currentLevel - 1];
		}
		layoutText(1024, label, 132, 176, true);
		if (currentLevel > 30) {
			infoText = labels[78];
			return;
		}
		int tens = 1;
		int ones = 1;
		if (currentLevel > 0) {
			// Level 23 gives tens 3 and ones 3, and level 10 gives tens 1 and ones 10. These fill
			// placeholders 1 and 2 of label 45.
			tens = (currentLevel + 9) / 10;
			ones = 1 + (currentLevel - 1) % 10;
		}
		infoText = replacePlaceholder(labels[45], new StringBuffer().append(tens).toString(), 1);
		infoText = replacePlaceholder(infoText, new StringBuffer().append(ones).toString(), 2);
	}

	private static void setLevelMark(int mark) {
		cooldownEnd = clockTime + 500;
		markerIndex = -1;
		selectedLevel = mark;
		// Levels 10, 20 and 30 each use their own pair of limits; every other mark uses 17 and 28.
		// Mark 0 gets a shorter cooldown of 100 ticks.
		if (mark == 10) {
			levelLimitHigh = 29;
			levelLimitLow = 31;
			scoreThreshold = 10;
		}
		else {
			if (mark == 20) {
				levelLimitHigh = 32;
				levelLimitLow = 34;
				scoreThreshold = 20;
			}
			else {
				if (mark == 30) {
					levelLimitHigh = 35;
					levelLimitLow = 37;
					scoreThreshold = 10 * ((maxLevelReached + 9) / 10);
				}
				else {
					levelLimitHigh = 17;
					levelLimitLow = 28;
					scoreThreshold = 10 * ((maxLevelReached + 9) / 10);
					if (mark == 0) {
						cooldownEnd = clockTime + 100;
					}
				}
			}
		}
	}

	private static void drawLevelMap() {
		int textWidth = measureWidth(1024);
		int boxX = menuX;
		int boxY = menuY;
		if (levelsOpen) {
			boxY -= measureWidth(isGameOver ? 1024 : 0) + 2;
		}
		int textY;
		// The + binds before >>, so this is (2+boxY-textWidth-18)/2, floored at 0.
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
		for (int y = 0; y < 176; y += 10) {
			for (int x = 0; x < 132; x += 10) {
				drawFrame(7, x, y, 20, 0);
			}
		}
		for (int y = y2 + 13; y < 176; y += 35) {
			for (int x = x0 + 33; x < 132; x += 35) {
				drawFrame(6, x, y, 20, 0);
			}
		}
		drawFrame(10, x0, y1, 20, 0);
		drawFrame(8, x1, y0, 20, 0);
		drawFrame(11, x3, y3, 20, 0);
		drawFrame(12, x1 + 42, y3, 36, 0);
		for (int x = x2; x < 132; x += 65) {
			drawFrame(9, x, y2, 20, 0);
		}
		int idx = 2;
		for (int lvl = 1; lvl <= 30; lvl++) {
			// Pair n of levelPositions sits at index 2n, so entries 0 and 1 are skipped and level
			// 1 reads indices 2 and 3.
			int px = boxX + (int) levelPositions[idx++];
			int py = boxY + (int) levelPositions[idx++];
			if (lvl == 10) {
				if (lvl < maxLevelReached) {
					drawFrame(1, px, py, 3, 0);
				}
				else {
					drawFrame(0, px, py, 3, 0);
				}
			}
			else if (lvl == 20) {
				if (lvl < maxLevelReached) {
					drawFrame(3, px, py, 3, 0);
				}
				else {
					drawFrame(2, px, py, 3, 0);
				}
			}
			else {
				if (lvl == 30) {
					if (lvl < maxLevelReached) {
						drawFrame(5, px, py, 3, 0);
					}
					else {
						drawFrame(4, px, py, 3, 0);
					}
				}
				else {
					if (lvl < maxLevelReached) {
						drawFrame(15, px, py, 3, 0);
					}
					else {
						if (lvl < scoreThreshold) {
							drawFrame(14, px, py, 3, 0);
						}
						else {
							drawFrame(16, px, py, 3, 0);
						}
					}
				}
			}
		}
		if (currentLevel > 0 && currentLevel <= 30) {
			int curX = boxX + (int) levelPositions[2 * currentLevel];
			int curY = boxY + (int) levelPositions[2 * currentLevel + 1];
			if (selectedLevel == 0) {
				int blink = 0;
				// The marker blinks on a 512-tick cycle and is shifted 1 px in for the first half.
				if ((clockTime & 0x1ff) < 256) {
					blink = 1;
				}
				int offset = 2 - blink;
				// Boss levels 10, 20 and 30 have wider icons, so the arrows are spread further
				// apart there.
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
				drawFrame(13, curX - offset, curY, 10, 4);
				drawFrame(13, curX + offset, curY, 6, 0);
			}
		}
		if (selectedLevel > 0 && markerIndex >= 0) {
			drawFrame(markerIndex, boxX + (int) levelPositions[2 * selectedLevel], boxY + (int) levelPositions[2 * selectedLevel + 1], 3, 0);
		}
		drawCaption(infoText, menuTextX, textY, true);
		drawColor = 0x0046567A;
		screenGraphics.setColor(0x00FFFFCC);
		if (levelsOpen && menuDeadline != 0 && menuDeadline > clockTime) {
			drawText(1024, labels[47], 66, textY + 5 + 13, 17);
		}
		else {
			drawWrappedText(1024, 0, textY + 5 + 13, 0);
		}
		if (levelsOpen) {
			drawFooter();
			drawSoftKeys(13, 14);
		}
	}
}
