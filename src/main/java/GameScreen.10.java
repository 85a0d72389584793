import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static int screenState;
    public static int screenMode;
    public static int tickCounter = 0;
    public static int screenWidth = 132;
    public static int lastKey;
    public static int heldKeys;
    public static int frameDelay;
    public static byte[] saveData;
    public static int[] imageOffsets;
    public static boolean soundEnabled;
    public static int frameCount;
    public static boolean[] enemyAlive = new boolean[20];
    public static boolean paused;
    public static Graphics screenGraphics;
    public static boolean inputEnabled = false;
    public static ByteArrayInputStream resourceStream;
    public static boolean fullRedraw;
    public static GameMidlet menu;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int menuIndex;
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int menuDepth;
    public static String[] highScoreNames;
    public static int textScroll;
    public static int textCount;
    public static byte[] levelFlags;
    public static int selectedLevel;
    public static Sprite[] sprites;
    public static int[] laneHead;
    public static int insertTime;
    public static int insertDx;
    public static int insertDy;
    public static boolean insertAbove;
    public static int insertTarget;
    public static int lastKind;
    public static int[] kindLocked;
    public static int trackEnd;
    public static int shooterX;
    public static int shooterStartX;
    public static Effect[] effects;
    public static String statusText;
    public static int messageTimer;
    public static int waveSize;
    public static int waveSpeed;
    public static int stageIndex;
    public static byte[] levelData;
    public static int waveTarget;
    public static int spawnX;
    public static int spawnY;
    public static int exitX;
    public static int exitY;
    public static Sprite shot;
    public static Sprite nextShot;
    public static boolean shotFlying;
    public static int aimAngle;
    public static int aimSpeed;
    public static int aimStep;
    public static int shotSpeed;
    public static int shotTimer;
    public static int levelNumber;
    public static int score;
    public static int levelInStage;
    public static int stage;
    public static int loadedStage;
    public static int gameMode;
    public static int maxCombo;
    public static int levelScore;
    public static int maxRemoved;
    public static int statShots;
    public static int statMisses;
    public static int statBonuses;
    public static int gemCount;
    public static int bonusCount;
    public static int progress;
    public static int multiplier;
    public static int comboCount;
    public static int cameraX;
    public static int cameraMin;
    public static int cameraMax;
    public static int spawnDistance;
    public static boolean targetVisible;
    public static int targetTimer;
    public static int blinkNextTime;
    public static int blinkPhase;
    public static int lastLane;
    public static int messageY;
    public static int messageEnd;
    public static int messageType;
    public static boolean levelComplete;
    public static int[] pathCoords;
    public static int entryDistance;
    public static int pathPointCount;
    public static int dropCount;
    public static int dropTimer;
    public static byte[] blockData;
    public static int queueIndex;
    public static int shotsFired;
    public static int barShowTime;
    public static int barHideTime;
    public static boolean gameOver;
    public static boolean barVisible;
    public static int waveStartTime;
    public static int backgroundColor;
    public static int iconBase;
    public static int markerBase;
    public static int tileBase;
    public static int nextFlashTime;
    public static int flashPhase;
    public static int barX;
    public static int clockTime;
    public static boolean endTriggered;

    // Draws the bottom status bar, sliding it in or out while the game mode changes.
    private static void drawHud() {
        // A full redraw forces the bar to be painted this frame even when it is not sliding.
        barVisible |= fullRedraw;
        setClip(0, 0, 132, 176);
        int slide;
        if (gameMode == 1) {
            // Slides the bar up from 12 pixels below its resting row to 0 over the last 500 ms
            // before barShowTime; e.g. 250 ms left gives 12*250/500 = 6 pixels down. Once the time
            // has passed the value goes negative and is clamped to 0.
            if ((slide = 12 * (barShowTime - clockTime) / 500) < 0) {
                slide = 0;
            }
            barVisible = true;
        } else if (gameMode != 8 && gameMode != 10) {
            slide = 0;
        } else {
            int hideSlide;
            if ((hideSlide = 12 * (barHideTime - clockTime) / 500) < 0) {
                hideSlide = 0;
            }
            // In modes 8 and 10 the bar slides out instead: the offset grows from 0 to 12 as
            // barHideTime approaches, so at 12 the bar sits fully below the 164..176 strip.
            slide = 12 - hideSlide;
            barVisible = true;
        }
        if (barVisible) {
            for (int x = 0; x < 132; x += 12) {
                drawSprite(132, x, 164 + slide, 20, 0);
            }
            screenGraphics.setColor(16106285);
            screenGraphics.fillRect(0, 164 + slide, 1, 12);
            screenGraphics.setColor(4077603);
            screenGraphics.fillRect(1, 164 + slide + 1, 1, 10);
            screenGraphics.setColor(13472002);
            screenGraphics.fillRect(131, 164 + slide, 1, 12);
            screenGraphics.setColor(6844004);
            screenGraphics.fillRect(130, 164 + slide + 1, 1, 10);
            int textY = 170 + slide;
            // Single-digit level numbers shift the stage-level label 2 pixels right so the shorter
            // text stays visually centred.
            int offset = levelInStage >= 10 ? 0 : 2;
            drawNumber(stage, 4 + offset, textY, 6, 120, 0);
            screenGraphics.setColor(14281727);
            screenGraphics.fillRect(9 + offset, textY, 4, 1);
            drawNumber(levelInStage, 14 + offset, textY, 6, 120, 0);
            drawSprite(134, 27, textY, 6, 0);
            int bonus = 0;
            if (bonusCount > 0) {
                bonus = bonusCount;
            }
            drawNumber(bonus, 36, textY, 6, 120, 0);
            drawSprite(133, 49, textY, 6, 0);
            // The gem count is shown modulo 20, so the HUD only ever displays 0..19.
            drawNumber(gemCount % 20, 60, textY, 6, 120, 0);
            barX = 73;
            drawSprite(131, 128, 164 + slide, 24, 0);
            int barY = 167 + slide;
            int fillOffset = 0;
            int barWidth = 113 - barX;
            screenGraphics.setColor(5263456);
            screenGraphics.fillRect(barX, barY, barWidth, 6);
            screenGraphics.setColor(8421520);
            drawHLine(barX + 1, barY, barX + barWidth - 1);
            drawHLine(barX + 1, barY + 6 - 1, barX + barWidth - 1);
            drawVLine(barX, barY + 1, barY + 6 - 1);
            drawVLine(barX + barWidth - 1, barY + 1, barY + 6 - 1);
            screenGraphics.setColor(4210768);
            drawHLine(barX + 1, barY + 1, barX + barWidth - 1);
            int innerWidth = barWidth - 2;
            int innerX = barX + 1;
            barY++;
            int barBottom = barY + 4;
            // Below the target the fill is proportional: e.g. progress 15 of waveTarget 30 over an
            // inner width of 38 gives 15*38/30 = 19 pixels. At or above the target the full width
            // is drawn in a different colour set, which also avoids a width larger than the bar.
            if (progress < waveTarget) {
                int filled = progress * innerWidth / waveTarget;
                screenGraphics.setColor(9321788);
                screenGraphics.fillRect(innerX, barY, filled, 1);
                int row = barY + 1;
                screenGraphics.setColor(16598084);
                screenGraphics.fillRect(innerX, row, filled, 1);
                int nextRow;
                // The inner area is 4 rows tall (barY..barBottom-1), so both extra rows are drawn;
                // the checks keep the shading inside the bar if its height changes.
                if ((nextRow = row + 1) < barBottom) {
                    screenGraphics.setColor(16189446);
                    screenGraphics.fillRect(innerX, nextRow, filled, 1);
                    nextRow++;
                }
                if (nextRow < barBottom) {
                    screenGraphics.setColor(9962504);
                    screenGraphics.fillRect(innerX, nextRow, filled, 1);
                }
            } else {
                screenGraphics.setColor(14731330);
                screenGraphics.fillRect(innerX, barY, innerWidth, 1);
                int row = barY + 1;
                screenGraphics.setColor(16703233);
                screenGraphics.fillRect(innerX, row, innerWidth, 1);
                int nextRow;
                if ((nextRow = row + 1) < barBottom) {
                    screenGraphics.setColor(16699649);
                    screenGraphics.fillRect(innerX, nextRow, innerWidth, 1);
                    nextRow++;
                }
                if (nextRow < barBottom) {
                    screenGraphics.setColor(10850134);
                    screenGraphics.fillRect(innerX, nextRow, innerWidth, 1);
                }
            }
        }
        boolean sliding = false;
        if (slide != 0) {
            sliding = true;
        }
        // The bar keeps repainting only while its offset is nonzero; once it rests at 0 it is
        // drawn again only after a full redraw or in a sliding mode.
        barVisible = sliding;
    }

    // Draws the tile grid (11 rows of 15 cells) and the edge pieces stored in its flag bytes.
    private static void drawBackground() {
        // cameraX is in 16.16 fixed point with one tile unit per 65536; multiplying by 17 and
        // shifting converts it to pixels on the 17-pixel grid, e.g. cameraX 131072 gives 34 pixels
        // of scroll.
        int startX = -(cameraX * 17 >> 16);
        int unusedRow = 0;
        int cell = 0;
        int tiles = tileBase;
        setClip(0, 0, 132, 164);
        screenGraphics.setColor(backgroundColor);
        screenGraphics.fillRect(0, 0, 132, 164);
        // The grid starts 23 pixels above the screen, so the first row is only partly visible;
        // rows whose top is at or above -17 are skipped as fully off screen.
        int y = -23;
        for (int row = 0; row < 11; row++) {
            int x = startX;
            if (y > -17) {
                int unusedCol = 0;
                for (int col = 0; col < 15; col++) {
                    // Columns fully left of the screen or starting at or beyond 132 pixels are
                    // skipped, but x still advances so later columns line up.
                    if (x > -17 && x < 132) {
                        int tile;
                        // blockData holds 11x15 = 165 tile bytes first; tile value 51 marks an
                        // empty cell that is not drawn.
                        if ((tile = tiles + blockData[col + cell]) != tiles + 51) {
                            drawSprite(tile, x, y, 20, 0);
                        }
                        byte edges;
                        // The second 165 bytes are per-cell flags: bits 0..3 select the four edge
                        // pieces, each anchored to a different corner of the 17x17 cell.
                        if (((edges = blockData[col + cell + 165]) & 1) != 0) {
                            drawSprite(iconBase, x, y + 17, 36, 0);
                        }
                        if ((edges & 2) != 0) {
                            drawSprite(iconBase + 1, x, y, 20, 0);
                        }
                        if ((edges & 4) != 0) {
                            drawSprite(iconBase + 2, x + 17, y + 17, 40, 0);
                        }
                        if ((edges & 8) != 0) {
                            drawSprite(iconBase + 3, x + 17, y, 24, 0);
                        }
                    }
                    x += 17;
                }
            }
            cell += 15;
            y += 17;
        }
        // Odd flash phases draw the two markers beside the shooter, which makes them blink as
        // updateWaves steps flashPhase.
        if ((flashPhase & 1) == 1) {
            int shooterScreenX = (shooterX * 17 >> 16) - (cameraX * 17 >> 16);
            drawSprite(52, shooterScreenX - 24, 160, 40, 0);
            drawSprite(52, shooterScreenX + 24, 160, 36, 0);
        }
    }

    private static void drawMarkers() {
        int startX = -(cameraX * 17 >> 16);
        int cell = 0;
        // Starts at -40 because y is advanced by 17 before each row, so the first row lands at -23
        // like the tile grid.
        int y = -40;
        for (int row = 0; row < 11; row++) {
            y += 17;
            int x = startX;
            for (int col = 0; col < 15; col++) {
                int marker;
                // The high nibble of each flag byte picks a marker sprite, 1..15 mapping to
                // markerBase+0..14; 0 means no marker.
                if ((marker = blockData[col + cell + 165] >> 4 & 0xf) != 0) {
                    drawSprite(markerBase + marker - 1, x, y, 20, 0);
                }
                x += 17;
            }
            cell += 15;
        }
    }

    private static void drawTarget() {
        int unused = 0;
        // Bytes 330..332 follow the two 165-byte tables and hold the target's row, column and
        // frame selector; selector values above 2 all use the last frame.
        byte row = blockData[330];
        byte col = blockData[331];
        int x = -(cameraX * 17 >> 16) + col * 17;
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
        drawSprite(frame, x, y, 20, 0);
        if (targetVisible) {
            x += 11;
            y += 11;
            // The four sparkle dots start 10 pixels from the centre and close in as blinkPhase
            // rises: phase 0 gives 11*6/6-1 = 10, phase 6 gives -1.
            int spread = 11 * (6 - blinkPhase) / 6;
            spread--;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(x - spread, y - spread, 1, 1);
            screenGraphics.fillRect(x - spread, y + spread, 1, 1);
            screenGraphics.fillRect(x + spread, y - spread, 1, 1);
            screenGraphics.fillRect(x + spread, y + spread, 1, 1);
            if (blinkPhase >= 5) {
                screenGraphics.setColor(12337730);
                screenGraphics.fillRect(x - 3, y - 3, 6, 6);
                if (blinkPhase == 6) {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        }
    }

    // Draws the given sprite several times around a point with a small random offset.
    private static void drawJitter(int x, int y, int sprite, int count) {
        for (int i = 0; i < count; i++) {
            // Offsets are pushed at least 1 pixel away from the point, so the copies never sit
            // exactly on it; X and Y use opposite parity rules so their signs differ.
            int jitterX = random() % 3;
            int jitterY = random() % 3;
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
            drawSprite(sprite, x + offsetX, y + offsetY, 3, 0);
        }
    }

    private static void updateWaves() {
        if (clockTime > waveStartTime) {
            if (flashPhase >= 0 && clockTime > nextFlashTime) {
                // Phases 0..5 alternate short and long waits (150 ms, 700 ms); after phase 6 it
                // parks at -2, which stops the flashing until a new wave resets it to 0.
                if (++flashPhase == 6) {
                    flashPhase = -2;
                }
                nextFlashTime = clockTime + ((flashPhase & 1) == 1 ? 700 : 150);
            }
            // The lane filled just before queueIndex; queueIndex wraps over the three lanes, so
            // lane 0 looks back at lane 2.
            int prevLane = queueIndex == 0 ? 2 : queueIndex - 1;
            int prevHead = laneHead[prevLane];
            boolean empty = allLanesEmpty();
            // A new wave starts only while progress is below the target, and then only if the
            // board is empty or the previous wave has moved further than spawnDistance and the
            // next lane is free.
            if (progress < waveTarget && (empty || prevHead >= 0 && sprites[prevHead].pathPos > spawnDistance && laneHead[queueIndex] < 0)) {
                int lane = spawnWave(waveSize, waveSpeed);
                int advance = 0;
                int waveLength;
                // Wave length in fixed point is count times 26985 per ball plus one eighth extra;
                // e.g. 8 balls give 215880 + 26985 = 242865.
                int span = (waveLength = waveSize * 26985) + (waveLength >> 3);
                // When the path starts off screen, the new chain is pushed forward by the distance
                // to the visible edge minus its own length, so it enters at once instead of
                // crawling in. With an empty board the distance is taken from the camera.
                if (pathCoords[0] <= 0) {
                    int distance;
                    if (empty) {
                        distance = cameraX - pathCoords[0];
                    } else {
                        distance = -pathCoords[0];
                    }
                    advance = distance - span;
                } else if (pathCoords[0] >= 983040) {
                    int distance;
                    if (empty) {
                        distance = pathCoords[0] - (cameraX + 508860);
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
                    advanceChain(lane, advance);
                }
                flashPhase = 0;
                nextFlashTime = clockTime + 150;
            }
        }
    }

    private static int findBallAny(int value) {
        return findBall(value, -1);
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
        // The first ball is always kind 7 and sits at the head; the rest are random kinds.
        insertBall(queueIndex, 0, 7, false, false);
        for (int i = 1; i < count; i++) {
            int kind = randomKind();
            int index;
            // Insertion may fail when no sprite slot is free; the wave is then shorter than
            // requested.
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
        lastLane = queueIndex;
        insertBall(queueIndex, 0, 7, false, false);
        for (int i = 1; i < 11; i++) {
            int index = insertBall(queueIndex, i, 11, false, false);
            if (i >= 7) {
                // The last four balls of the entry chain take one extra hit.
                sprites[index].hits++;
            }
        }
        int head = laneHead[queueIndex];
        sprites[head].pathPos = entryDistance;
        // The entry chain starts at the final path point and moves backwards with a negative
        // speed.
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
        // The shot's hit box spans from hitY up to 13492 above its y; a ball counts when the shot
        // is within 23611 horizontally and overlaps vertically.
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
                if (hitY >= sprites[index].y && top <= sprites[index].y + 26985 && dx < 23611 && sprites[index].state != 6 && canReach(index, shotX)) {
                    // Kind 9 shots pass through and remove every non-7 ball they touch. pos is
                    // stepped back so the next ball, now at this position, keeps the right index.
                    if (shot.kind == 9) {
                        if (sprites[index].kind != 7) {
                            removeBall(lane, pos);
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
        int unusedShift = 0;
        // Kind 8 shots explode on contact instead of joining the chain.
        if (shot.kind == 8) {
            explodeAt(shotX, sprites[target].y);
            return 0;
        }
        boolean after;
        if (bestPos == 0) {
            after = true;
        } else {
            // The new ball goes before or after the hit ball depending on the path direction at
            // that segment and which side the shot came from. An exact horizontal tie is broken at
            // random.
            if (dirY == -1 && dy < -16) {
                after = false;
                if (isSegmentHidden(segment + 1)) {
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
                if ((random() & 1) == 0) {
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
            // A blocked next segment always forces insertion before the hit ball.
            if (isSegmentBlocked(sprites[bestIndex].segment + 1)) {
                after = false;
            }
        }
        boolean leftSide = false;
        if (shotX < sprites[bestIndex].x) {
            leftSide = true;
        }
        boolean fromLeft = leftSide;
        int inserted;
        if ((inserted = insertBall(bestLane, bestPos, shot.kind, after, fromLeft)) >= 0) {
            int targetX = sprites[bestIndex].x;
            int targetY = sprites[bestIndex].y;
            int offsetX;
            int scaled = (offsetX = shotX - targetX) >> 4;
            // Places the new ball on a circle of radius 1686 (sqrt 2842596) around the hit ball in
            // 1/16 units, so it sits one ball-width away along its own horizontal offset.
            int lift = sqrt(2842596 - scaled * scaled);
            sprites[inserted].x = shotX;
            sprites[inserted].y = targetY + lift;
            sprites[inserted].state = 1;
            sprites[inserted].pathPos = trackEnd - sprites[inserted].y;
            sprites[inserted].timer = 0;
            insertTime = clockTime;
            insertDx = shotX - targetX;
            insertDy = lift;
            insertAbove = after;
            insertTarget = bestIndex;
            shotFlying = false;
        }
        // Returns 1 whenever a ball was hit, even when insertion failed and the shot keeps flying.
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
                if (sprites[index].kind != 7 && !isShielded(index)) {
                    int distX = abs(sprites[index].x - x);
                    int distY = abs(sprites[index].y - y);
                    // The box test runs first so the squared distance, scaled down by 256, cannot
                    // overflow; the radius is 256 scaled units, one tile unit.
                    if (distX < 65536 && distY < 65536) {
                        int scaledX = distX >> 8;
                        int scaledY = distY >> 8;
                        if (scaledX * scaledX + scaledY * scaledY < radiusSq) {
                            removeBall(lane, pos);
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
        spawnExplosion(x, y);
    }

    private static void updateChainStates() {
        for (int lane = 0; lane < 3; lane++) {
            int head;
            for (int index = head = laneHead[lane]; index >= 0; index = sprites[index].next) {
                if (sprites[index].state == 3) {
                    // Freshly inserted balls wait 300 ms before matching, giving the insertion
                    // time to settle.
                    if (clockTime - insertTime >= 300) {
                        sprites[index].state = 0;
                        checkMatches(lane, index, true);
                    }
                } else if (sprites[index].state == 7) {
                    sprites[index].state = 0;
                    checkMatches(lane, index, false);
                }
            }
        }
    }

    private static void removeMatch(int lane, int position, int count, boolean combo, int x, int y) {
        int chance = 0;
        int effectX = x;
        int effectY = y;
        if (count > maxRemoved) {
            maxRemoved = count;
        }
        if (combo) {
            comboCount++;
        } else {
            multiplier++;
        }
        if (comboCount > maxCombo) {
            maxCombo = comboCount;
        }
        for (int i = 0; i < count; i++) {
            removeBall(lane, position);
        }
        int points = matchScore(count, combo);
        score += points;
        levelScore += points;
        // A bonus appears on every third multiplier step above 1, or on every third combo
        // (including combo 0 when count is zero there).
        if (multiplier > 1 && multiplier % 3 == 0) {
            spawnBonus(effectX, effectY);
        } else if (comboCount % 3 == 0) {
            spawnBonus(effectX, effectY);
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
        // Matches of four or more roll for a power-up; 7 or more always get one, and the test uses
        // <=, so 4 gives 251 chances in 1000.
        if (count >= 4 && random() % 1000 <= chance) {
            spawnPowerUp(effectX, effectY);
        }
    }

    private static int matchScore(int count, boolean combo) {
        int currentMultiplier = multiplier;
        int comboBonus = 0;
        if (combo && comboCount > 2) {
            comboBonus = 100 * (comboCount - 2);
        }
        // Example: 5 balls in a combo of 4 at multiplier 2 give (500 + 200) * 2 = 1400.
        return (100 * count + comboBonus) * currentMultiplier;
    }

    private static void startLevel() {
        // Levels are numbered from 1 in blocks of ten: level 23 is stage 3, level 3 in that stage.
        stage = (levelNumber + 9) / 10;
        levelInStage = 1 + (levelNumber - 1) % 10;
        saveData[2] = (byte) ((stage - 1) * 10 + levelInStage);
        prepareLevel();
        initPath();
        initBackground();
        if (stage != loadedStage) {
            changeStage();
        }
        if (!loadLevelData()) {
            setGameMode(7);
            return;
        }
        levelComplete = false;
        messageY = -10;
        messageEnd = clockTime + 3000;
        messageType = 1;
        resetLevel();
    }

    private static void resetLevel() {
        levelScore = 0;
        maxCombo = 0;
        maxRemoved = 0;
        statShots = 0;
        statMisses = 0;
        statBonuses = 0;
        resetChains();
        initPath();
        shooterX = shooterStartX;
        // Puts the shooter about 3.9 tiles from the left of the view, then clamps to the camera
        // limits.
        cameraX = shooterX - 254433;
        if (cameraX < cameraMin) {
            cameraX = cameraMin;
        }
        if (cameraX > cameraMax) {
            cameraX = cameraMax;
        }
        queueIndex = 0;
        for (int i = 0; i < 24; i++) {
            effects[i].active = false;
        }
        int kind;
        for (kind = 0; kind <= 6; kind++) {
            kindLocked[kind] = 0;
        }
        // Kinds 0..6 start unlocked and 8..11 locked; kind 7 is then reset to unlocked, since the
        // loop above locks it too.
        for (; kind < 12; kind++) {
            kindLocked[kind] = 1;
        }
        kindLocked[7] = 0;
        nextShot.kind = -1;
        resetShooter();
        dropCount = 0;
        dropTimer = 0;
        progress = 0;
        multiplier = 1;
        comboCount = 0;
        shotsFired = 0;
        targetVisible = false;
        targetTimer = 0;
        gameOver = false;
        barVisible = true;
        levelComplete = false;
        flashPhase = -2;
        endTriggered = false;
        resetHud();
        startTimer(4000);
        waveStartTime = clockTime + 1000;
        setGameMode(1);
    }

    private static void updateBlink(boolean active) {
        if (active && clockTime > blinkNextTime) {
            blinkNextTime = clockTime + 100;
            // blinkPhase cycles 0..6, stepping every 100 ms while active, which drives
            // drawTarget's sparkle.
            if (++blinkPhase == 7) {
                blinkPhase = 0;
            }
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        menu = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is only created here; it runs this screen once started elsewhere.
        gameThread = new Thread(this);
    }
}
