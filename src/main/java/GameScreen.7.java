import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int gameState;
    public static int nextState;
    public static int stateTimer = 0;
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static String[] labels = new String[96];
    public static boolean[] flags = new boolean[20];
    public static Graphics screenGraphics;
    public static int loadStep;
    public static int[] menuItems = new int[30];
    public static int pauseTime;
    public static int startTime;
    public static int fieldLeft;
    public static int fieldTop;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int cellSize;
    public static Block[] blocks;
    public static int[] columnHeads;
    public static int dropX;
    public static int dropY;
    public static int dropSpeed;
    public static int dropTimer;
    public static int dropState;
    public static int baseY;
    public static int enemyX;
    public static int boostState;
    public static int boostEndTime;
    public static Cell[] cells;
    public static String statusText2;
    public static int menuOpenTime;
    public static int hintX;
    public static int frameLimit;
    public static int spawnSide;
    public static int[] commandQueue;
    public static int commandHead;
    public static int commandTail;
    public static int screenX;
    public static int maxSpeed;
    public static int normalSpeed;
    public static int slowSpeed;
    public static int minSpeed;
    public static int screenY;
    public static int[] weights;
    public static int[] rewards;
    public static byte[] levelFlags2;
    public static byte[] enabledTypes;
    public static int threshold;
    public static int spawnRate;
    public static int saveProgress;
    public static int lastActionTime;
    public static short[] levelData;
    public static int pathCount;
    public static Block currentBlock;
    public static boolean blockInPlay;
    public static boolean hasCurrentBlock;
    public static String menuTitle;
    public static int resultLivesProgress;
    public static int levelOnes;
    public static int difficulty;
    public static int gameMode;
    public static int score;
    public static int treasures;
    public static int coins;
    public static int coinStreak;
    public static int coinBonuses;
    public static int cameraLeft;
    public static int minX;
    public static int maxX;
    public static int[] pathCoords;
    public static int effectType;
    public static int effectEndTime;
    public static int effectValue;
    public static byte[] blockData;
    public static boolean pickedUp;
    public static int clockTime;
    public static int frameDelta;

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

    private static void initEnemies() {
        statusText2 = null;
        menuOpenTime = 0;
        hintX = 0;
        frameLimit = 0;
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

    private static void releaseEnemies() {
        for (int i = 0; i < 24; i++) cells[i] = null;
        cells = null;
        commandQueue = null;
    }

    private static void moveEnemy(int eIndex, int speedFixed) {
        int dt = frameDelta;
        // A zero horizontal step means a straight drop of 400 fixed units per time unit, and
        // calcArc is skipped, which suits items spawned with speed and range forced to zero.
        if (speedFixed == 0) {
            cells[eIndex].y += dt * 400;
            return;
        }
        int nx = cells[eIndex].x + dt * speedFixed;
        int sign = cells[eIndex].speed;
        int shift = 0;
        int ox = cells[eIndex].originX;
        // State 6 is the caught item flying off, and it is never reflected at the borders.
        if (cells[eIndex].state != 6) {
            // bounce off the right and left borders by mirroring the arc origin
            if (nx + 100 >= maxX + 508867 - 21202 && sign > 0) {
                nx = maxX + 508867 - 21202;
                shift = nx - cells[eIndex].originX;
                cells[eIndex].speed = -sign;
                cells[eIndex].originX = cells[eIndex].originX + 2 * shift;
            } else if (nx - 100 <= minX + 21202 && sign < 0) {
                nx = minX + 21202;
                shift = nx - cells[eIndex].originX;
                cells[eIndex].speed = -sign;
                cells[eIndex].originX = cells[eIndex].originX + 2 * shift;
            }
        }
        // The arc is evaluated with the origin and sign read before any bounce, so the frame that
        // touches the border still follows the old arc; the mirrored origin takes effect on the
        // next update.
        int ny = calcArc(ox, cells[eIndex].originY,
                sign, cells[eIndex].range, nx);
        cells[eIndex].x = nx;
        cells[eIndex].y = ny;
    }

    private static void updateEnemies() {
        int hitRadiusFixed = 77101;
        int dt = frameDelta;
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) continue;
            // Horizontal speed is stored scaled by 64 (the << 6 at spawn), so speed * 12 >> 14
            // turns it into a per-time step; for example a speed of 1000 << 6 = 64000 gives 64000
            // * 12 >> 14 = 46.
            int moveDx = cells[i].speed * 12 >> 14;
            if (cells[i].state == 6) {
                // Items flying off after a catch move at twice the step of falling ones.
                moveDx <<= 1;
                if (clockTime > cells[i].timer) {
                    // Frames 69 and 70 make up the pickup effect, advanced every 300 time units;
                    // past frame 70 the slot is freed for reuse.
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
                if (cells[i].x >= enemyX - hitRadiusFixed
                        && cells[i].x <= enemyX + hitRadiusFixed) {
                    // The reward is applied before the cell is reused as the pickup effect,
                    // because applyEnemyReward reads the type that the effect leaves in place.
                    applyEnemyReward(i);

                    cells[i].frame = 69;
                    cells[i].state = 6;
                    cells[i].timer = clockTime + 600;
                    cells[i].originX = enemyX;
                    cells[i].originY = baseY;
                    cells[i].x = cells[i].originX;
                    cells[i].y = cells[i].originY;
                    cells[i].range = 800 + randomPositive() % 200;
                    cells[i].speed = 4000 + randomPositive() % 2000;

                    // Range and speed take the same scale by 64 as at spawn, so moveEnemy and
                    // calcArc keep one unit system.
                    cells[i].range <<= 6;
                    cells[i].speed <<= 6;

                    // The shift of 13 instead of 14 doubles the step for this first frame,
                    // matching the doubled step of state 6 on later frames.
                    moveDx = cells[i].speed * 12 >> 13;
                } else if (cells[i].y > 720896) {
                    cells[i].active = false;
                }
            } else if (cells[i].type == 14) {
                if (clockTime > cells[i].timer) {
                    cells[i].frame++;
                    // The coin animation loops over frames 90 to 95: reaching 96 steps back six
                    // frames.
                    if (cells[i].frame == 96) cells[i].frame -= 6;
                    cells[i].timer = clockTime + 75;
                }
            } else if (cells[i].type >= 15 && cells[i].type <= 18 && clockTime > cells[i].timer) {
                cells[i].frame++;
                // Each treasure type owns four frames starting at 74, so when the offset reaches a
                // multiple of four the frame steps back four and stays within its own group.
                int pos = cells[i].frame - 74;
                if (pos % 4 == 0) cells[i].frame -= 4;
                cells[i].timer = clockTime + 75;
            }

            moveEnemy(i, moveDx);
        }
        // 状态帧超时清空
        if (clockTime > menuOpenTime) {
            statusText2 = null;
        }
        // The status text's vertical anchor drifts by 30 per time unit, so the label floats up
        // while it is shown.
        frameLimit -= 30 * dt;
        dequeueCommand();
    }

    private static void applyEnemyReward(int eIndex) {
        int t = cells[eIndex].type;
        boolean showText = true;
        // Types 19 and above give no reward, and an early return leaves score and effects
        // unchanged.
        if (t >= 19) return;
        int add = rewards[t];
        resultLivesProgress += add;
        score += add;
        switch (t) {
            case 0:
                effectType = 1;
                effectEndTime = clockTime + 3000;
                effectValue = -100;
                statusText2 = labels[82];
                break;
            case 1:
                effectType = 3;
                effectEndTime = clockTime + 3000;
                effectValue = 0;
                statusText2 = labels[83];
                break;
            case 2:
                effectType = 2;
                effectEndTime = clockTime + 5000;
                effectValue = 0;
                statusText2 = labels[84];
                break;
            case 3:
                if (boostState != 2) {
                    boostState = 1;
                    boostEndTime = clockTime + 15000;
                }
                statusText2 = labels[85];
                break;
            case 4:
                if (!blockInPlay) {
                    spawnSpecialBlock(9);
                } else {
                    queueSpecialBlock(9);
                }
                statusText2 = labels[86];
                break;
            case 5:
                if (!blockInPlay) {
                    spawnSpecialBlock(8);
                } else {
                    queueSpecialBlock(8);
                }
                statusText2 = labels[87];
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
                    if ((head = columnHeads[column]) >= 0) {
                        int pos = 0;
                        int next;
                        for (int b = head; b >= 0; b = next) {
                            next = blocks[b].next;
                            // Only blocks with a non-negative state count as present and are
                            // removed.
                            if (t - 6 == blocks[b].kind && blocks[b].state >= 0) {
                                removeBlock(column, pos);
                                // removeBlock takes a position within the list rather than an
                                // index, so the position is held back after a removal so that the
                                // next block takes the same slot.
                                pos--;
                            }
                            pos++;
                        }
                    }
                }
                // The falling block of the same kind is also dropped, so no block of that kind is
                // left after the sweep.
                if (hasCurrentBlock && currentBlock.kind == t - 6) {
                    blockInPlay = false;
                    hasCurrentBlock = false;
                }
                statusText2 = labels[88];
                break;
            case 13:
                if (!blockInPlay) {
                    spawnSpecialBlock(10);
                } else {
                    queueSpecialBlock(10);
                }
                statusText2 = labels[89];
                break;
            case 14:
                coins++;
                showText = false;
                // Only every twentieth coin in a streak shows a bonus text; the other coins are
                // counted silently.
                if (++coinStreak % 20 == 0) {
                    coinBonuses++;
                    statusText2 = labels[90];
                    showText = true;
                }
                pickedUp = true;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                treasures++;
                pickedUp = true;
                showText = false;
                break;
            default:
                return;
        }
        if (showText && gameMode == 2) {
            int tw = measureText(0, statusText2) >> 1;
            // When the centred text would run past the 132-pixel right edge it is moved left to
            // fit; 3855 converts a pixel back into fixed units, since one pixel is 65536 / 17
            // units.
            if ((enemyX * 17 >> 16) - (cameraLeft * 17 >> 16) + tw > 132) {
                hintX = cameraLeft + (132 - tw) * 3855;
            } else {
                hintX = enemyX;
            }
            // The text starts half a fixed unit (32768) above the catch line.
            frameLimit = baseY - 32768;
            menuOpenTime = clockTime + 1500;
        }
    }

    // weighted random pick among the enabled item types 0..13
    private static int pickWeightedType() {
        int sum = 0;
        for (int i = 0; i < 14; i++)
            if (enabledTypes[i] != 0) sum += weights[i];
        // With every weight zero or every type disabled, the pick falls back to type 0 and skips
        // the random draw, so there is no modulo by zero.
        if (sum == 0) return 0;
        int r = randomPositive() % sum;
        int acc = 0, pick = 0;
        for (pick = 0; pick < 14; pick++) {
            if (enabledTypes[pick] != 0) {
                acc += weights[pick];
                // The test r <= acc slightly favours each type's upper boundary; a draw that never
                // reaches it leaves pick at 14, which is then forced back to 0.
                if (r <= acc) break;
            }
        }
        if (pick >= 14) pick = 0;
        // Type 6 stands for the whole block-sweep range 6 to 12, whose own weights are zero;
        // chooseEnemyMove gives the offset that picks the kind.
        if (pick == 6) pick += chooseEnemyMove(false);
        return pick;
    }

    // weighted random pick among the enabled treasure types 15..18
    private static int pickWeightedBossType() {
        int sum = 0;
        for (int i = 15; i < 19; i++) {
            if (enabledTypes[i] != 0) {
                sum += weights[i];
            }
        }
        // With no enabled treasure weight the first treasure type, 15, is returned.
        if (sum <= 0) return 15;
        int r = randomPositive() % sum;
        int acc = 0, pick = 0;
        for (pick = 15; pick < 19; pick++) {
            if (enabledTypes[pick] != 0) {
                acc += weights[pick];
                if (r <= acc) break;
            }
        }
        // An unmatched pick becomes 0, which is an ordinary item type and not a treasure.
        if (pick >= 19) pick = 0;
        return pick;
    }

    private static void setEnemyType(int eIndex, int type) {
        cells[eIndex].type = type;
        switch (type) {
            case 0:
                cells[eIndex].frame = 106;
                break;
            case 1:
                cells[eIndex].frame = 105;
                break;
            case 2:
                cells[eIndex].frame = 104;
                break;
            case 3:
                cells[eIndex].frame = 109;
                break;
            case 4:
                cells[eIndex].frame = 108;
                break;
            case 5:
                cells[eIndex].frame = 110;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // The sweep item types 6 to 12 use the consecutive frames 96 to 102.
                cells[eIndex].frame = 96 + (type - 6);
                break;
            case 13:
                cells[eIndex].frame = 107;
                break;
            case 14:
                cells[eIndex].frame = 90;
                break;
            case 15:
                cells[eIndex].frame = 74;
                break;
            case 16:
                cells[eIndex].frame = 78;
                break;
            case 17:
                cells[eIndex].frame = 82;
                break;
            case 18:
                cells[eIndex].frame = 86;
                break;
            default:
                // An unknown type marks the cell with -1 for both type and frame, but does not set
                // it inactive.
                cells[eIndex].type = -1;
                cells[eIndex].frame = -1;
                break;
        }
    }

    private static void enqueueRandomSpawn(int x, int y) {
        enqueueCommand(3, x, y);
    }

    private static void spawnRandomEnemy(int x, int y) {
        int t = pickWeightedType();
        // When all 24 cells are active the spawn is dropped silently, and spawnSide does not
        // toggle.
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setEnemyType(i, t);
                cells[i].x = x;
                cells[i].y = y;
                cells[i].originX = x;
                cells[i].originY = y;
                cells[i].state = 0;
                cells[i].range = 1200 + randomPositive() % 200;
                cells[i].speed = 800 + randomPositive() % 1000;

                cells[i].range <<= 6;
                cells[i].speed <<= 6;

                cells[i].active = true;
                cells[i].timer = 0;
                // Spawns alternate between leftward and rightward arcs through spawnSide, which
                // all three spawn kinds share.
                if (spawnSide == 0) {
                    cells[i].speed = -cells[i].speed;
                }
                spawnSide ^= 1;
                break;
            }
        }
    }

    private static void enqueueType14Spawn(int x, int y) {
        enqueueCommand(2, x, y);
    }

    private static void spawnType14Enemy(int x, int y) {
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setEnemyType(i, 14);
                // In mode 7 items appear at a random x inside the visible field and drop straight
                // down, because zero speed sends moveEnemy down its vertical path; the later
                // doubling leaves zero unchanged.
                if (gameMode == 7) {
                    x = cameraLeft + randomPositive() % 508867;
                    cells[i].range = 0;
                    cells[i].speed = 0;
                } else {
                    cells[i].range = 1200 + randomPositive() % 200;
                    cells[i].speed = 800 + randomPositive() % 1000;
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
                if (gameMode == 7) {
                    cells[i].range *= 2;
                    cells[i].speed *= 2;
                }
                break;
            }
        }
    }

    private static void enqueueWeightedSpawn(int x, int y) {
        enqueueCommand(1, x, y);
    }

    private static void spawnWeightedEnemy(int x, int y) {
        int t = pickWeightedBossType();
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) {
                setEnemyType(i, t);
                if (gameMode == 7) {
                    x = cameraLeft + randomPositive() % 508867;
                    cells[i].range = 0;
                    cells[i].speed = 0;
                } else {
                    cells[i].range = 1200 + randomPositive() % 200;
                    cells[i].speed = 800 + randomPositive() % 700;
                }
                cells[i].x = x;
                cells[i].y = y;
                cells[i].originX = x;
                cells[i].originY = y;
                cells[i].state = 0;
                cells[i].active = true;
                cells[i].timer = clockTime + 75;

                // The treasure speed range is narrower (800 to 1499) than for other items before
                // the same scale by 64.
                cells[i].speed <<= 6;
                cells[i].range <<= 6;

                if (spawnSide == 0) {
                    cells[i].speed = -cells[i].speed;
                }
                spawnSide ^= 1;
                if (gameMode == 7) {
                    cells[i].range *= 2;
                    cells[i].speed *= 2;
                }
                break;
            }
        }
    }

    private static void drawEnemies() {
        for (int i = 0; i < 24; i++) {
            if (!cells[i].active) continue;
            int moveDx = cells[i].speed * 12 >> 14;
            if (cells[i].type >= 15 && cells[i].type <= 18 && cells[i].state != 6) {
                screenGraphics.setColor(0x00FFF69D);
                int sp = cells[i].speed;
                int r = cells[i].range;
                int pt = cells[i].x;
                for (int k = 0; k < 5; k++) {
                    // The trail dots are sampled backwards along the arc from the current x, and
                    // the two dots nearest the item are drawn larger.
                    pt -= moveDx * 100;
                    int py = calcArc(cells[i].originX, cells[i].originY, sp, r, pt);
                    if (k < 2) {
                        // World x is converted to pixels with * 17 >> 16 and the camera is
                        // subtracted after conversion, so that rounding matches the sprite; y is
                        // moved up by a fixed 23 pixels.
                        screenGraphics.fillRect((pt * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (py * 17 >> 16) - 23, 2, 2);
                    } else {
                        screenGraphics.fillRect((pt * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (py * 17 >> 16) - 23, 1, 1);
                    }
                }
            }
            int dx = (cells[i].x * 17 >> 16) - (cameraLeft * 17 >> 16);
            int dy = (cells[i].y * 17 >> 16) - 23;
            int f = cells[i].frame;
            drawSprite(f, dx, dy, 3, 0);
            if (cells[i].state == 6) {
                // The flying-off effect also draws a mirror image reflected about the catch point,
                // with dots that spread outwards in both directions on the same arc.
                int ghostLeft = cells[i].x - cells[i].originX;
                ghostLeft = cells[i].originX - ghostLeft;
                int ghostRight = cells[i].x;
                drawSprite(f, (ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                        dy, 3, 0);
                int sp = -cells[i].speed;
                int r = cells[i].range;
                screenGraphics.setColor(0x00FFF69D);
                for (int k = 0; k < 3; k++) {
                    ghostLeft += moveDx * 80;
                    ghostRight -= moveDx * 80;
                    int ghostY = calcArc(cells[i].originX, cells[i].originY, sp, r, ghostLeft);
                    if (k < 1) {
                        screenGraphics.fillRect((ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 2, 2);
                        screenGraphics.fillRect((ghostRight * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 2, 2);
                    } else {
                        screenGraphics.fillRect((ghostLeft * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 1, 1);
                        screenGraphics.fillRect((ghostRight * 17 >> 16) - (cameraLeft * 17 >> 16),
                                (ghostY * 17 >> 16) - 23, 1, 1);
                    }
                }
            }
        }
        if (statusText2 != null) {
            int x = (hintX * 17 >> 16) - (cameraLeft * 17 >> 16);
            int y = (frameLimit * 17 >> 16) - 23;
            screenGraphics.setColor(0x00FFFFCC);
            drawLabel(0, statusText2, x, y, 33);
        }
    }

    private static void enqueueCommand(int type, int x, int y) {
        int h = commandHead;
        commandQueue[h++] = type;
        commandQueue[h++] = x;
        // Each command takes three ints (type, x, y), so the head advances by three per call and
        // the ring holds 24 ints, or eight command slots, although the array has 72 entries.
        commandQueue[h++] = y;
        // The wrap at 24 only works because the head stays a multiple of three; changing the
        // record size or the wrap bound without the other would index past the used region.
        if (h == 24) h = 0;
        // a full queue drops the new command
        if (h != commandTail) {
            commandHead = h;
        }
    }

    private static void dequeueCommand() {
        // Equal head and tail means the queue is empty; only one command is run per update, so a
        // burst of spawns is spread over several frames.
        if (commandHead == commandTail) return;
        int type = commandQueue[commandTail++];
        int x = commandQueue[commandTail++];
        int y = commandQueue[commandTail++];
        if (type == 1) {
            spawnWeightedEnemy(x, y);
        } else if (type == 2) {
            spawnType14Enemy(x, y);
        } else if (type == 3) {
            spawnRandomEnemy(x, y);
        }
        // The tail wraps at the same bound as the head and stays a multiple of three, so it always
        // lands back on a type field.
        if (commandTail == 24) {
            commandTail = 0;
        }
    }

    private static void releaseTileData() {
        levelData = null;
    }

    private static void initLevelData() {
        pathCount = 0;
        blockData = null;
        pathCoords = null;

        weights = new int[19];
        rewards = new int[19];
        levelFlags2 = new byte[12];
        enabledTypes = new byte[19];
        if (levelData == null)
            levelData = readBytesAsShorts(0, 62, 868, (short[]) null);
    }

    private static void releaseLevelData() {
        freeMemory();
        enabledTypes = null;
        levelFlags2 = null;
        weights = null;
        rewards = null;
    }

    private static void loadLevelStats() {
        // The number of enabled level flags grows with difficulty, starting at 4 and capped at 7
        // of the 12.
        int limit = 4 + (difficulty - 1);
        if (limit > 7) limit = 7;
        for (int i = 0; i < 12; i++) levelFlags2[i] = (byte) (i < limit ? 1 : 0);
        threshold = 60 + 20 * levelOnes + (difficulty - 1) * 80;
        screenY = 225;
        screenX = 20;
        maxSpeed = 200;
        normalSpeed = 40;
        slowSpeed = 20;
        minSpeed = 5;
        spawnRate = 154;
        saveProgress = 51;
        lastActionTime = 154;

        // The first 13 shorts of levelData hold the weights in order; the sweep types 7 to 12 have
        // weight zero and are reached only through type 6.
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

        // Types 0 to 13 are always enabled, the coin type 14 never is, and treasures 17 and 18 are
        // enabled from difficulty 2 and 3 onwards.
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

        // System.gc is only a request to the VM, asked for after the large arrays are dropped.
        System.gc();
    }

}
