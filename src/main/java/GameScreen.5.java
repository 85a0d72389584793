import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean initialized = false;
    public static int blockCount;
    public static int boss1State;
    public static int[] scores;
    public static int boss1Aim;
    public static int levelUnitTarget;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static int scrollOffset = 0;
    public static int tickCount = 0;
    public static int viewWidth = 132;
    public static int cursorX;
    public static int cursorY;
    public static int[] levelData;
    public static DataInputStream inputStream;
    public static int[] keyBuffer = new int[20];
    public static boolean soundEnabled;
    public static boolean vibrationEnabled = false;
    public static boolean gameOver;
    public static DataOutputStream outputStream;
    public static boolean dataLoaded;
    public static int[] highScores = new int[5];
    public static int[] highLevels = new int[5];
    public static String[] textLines;
    public static String[] recordNames = new String[140];
    public static String[] recordValues = new String[140];
    public static String currentText;
    public static int frameCount;
    public static int frameLimit;
    public static byte[] resourceData;
    public static Unit[] sprites;
    public static int[] laneHead;
    public static int lastHitTime;
    public static int lastHitX;
    public static int lastHitY;
    public static boolean lastHitLeft;
    public static int activeUnit;
    public static int[] costTable;
    public static String statusText;
    public static int maxDamage;
    public static int normalSpeed;
    public static int slowSpeed;
    public static int minSpeed;
    public static int secondZoneCount;
    public static int pathSegB;
    public static int pathPok;
    public static int mapBias;
    public static int hudX;
    public static int hudY;
    public static int gameMode;
    public static int failStreak;
    public static int cameraX;
    public static int lineSpanB;
    public static int lineSpanC;
    public static int lastWaveTick;
    public static boolean shakeActive;
    public static int[] pathCoords;
    public static int pathLength;
    public static int pathPointCount;
    public static int bossPhase;
    public static int phaseEnd;
    public static int fallbackSpeed;
    public static byte[] blockData;
    public static boolean held;
    public static int clockTime;
    public static int frameDelta;

    /**
     * Walks the lane list from its head and returns the last unit before target that was reached
     * through a unit with hasHit set and a valid targetIndex. With target -1 it returns that
     * anchor for the whole list; if target is not in the list it returns -1.
     */
    private static int findPredecessor(int head, int target) {
        int pred = laneHead[head];
        int cur = pred;
        while (cur >= 0) {
            if (cur == target) return pred;
            if (sprites[cur].hasHit && sprites[cur].targetIndex >= 0) {
                pred = sprites[cur].targetIndex;
            }
            cur = sprites[cur].targetIndex;
        }
        if (target == -1) return pred;
        return -1;
    }

    /** Moves unit ci from (px,py) along the path points starting at index pi by the signed budget bud.
     *  Returns the path index reached, or -1 if the unit ran past the last point.
     *  Also sets sprites[ci].height to the path segment the unit is on. */
    private static int advanceAlongPath(int ci, int pi, int px, int py, int bud) {
        if (bud == 0 || pi < 0) return pi;
        boolean forward = bud > 0;
        int absBud = bud >= 0 ? bud : -bud;
        int tx = pathCoords[(pi << 1)];
        int ty = pathCoords[(pi << 1) + 1];
        int maxAdv = pathCoords.length >> 1;
        // Each pass either reaches the current point, which moves pi one step in the direction of
        // travel, or uses up the whole budget. A pass that ends short of the point leaves absBud
        // at 0, so the continue still ends the loop.
        while (absBud != 0) {
            absBud = stepTowards(ci, px, py, tx, ty, absBud);
            // The unit's position is kept in state (x) and kind (y); only reaching the target
            // point exactly moves pi on.
            if (sprites[ci].state != tx || sprites[ci].kind != ty) {
                continue;
            }
            int advDelta = forward ? 1 : -1;
            pi = pi + advDelta;
            if (pi < 0) break;
            // Running past the last path point moving forward gives -1, and callers read that as
            // the unit leaving the path. Moving backward below 0 only stops the loop.
            if (pi >= maxAdv) return -1;
            tx = pathCoords[(pi << 1)];
            ty = pathCoords[(pi << 1) + 1];
            px = sprites[ci].state;
            py = sprites[ci].kind;
        }
        // Going forward, pi is already the next point to reach, so the segment being travelled is
        // pi - 1.
        sprites[ci].height = forward ? pi - 1 : pi;
        // A segment below 0 means the unit was pushed back before the path start. It is pinned to
        // the first point and given maxDamage.
        if (sprites[ci].height < 0) {
            sprites[ci].height = 0;
            sprites[ci].state = pathCoords[0];
            sprites[ci].kind = pathCoords[1];
            sprites[ci].damage = maxDamage;
        }
        return pi;
    }

    /** Step sprite from (px,py) towards (tx,ty) by the budget.
     *  Returns the budget left over once the target is reached, else 0. */
    private static int stepTowards(int ci, int px, int py, int tx, int ty, int bud) {
        int leftover = 0;
        int dxSteps = tx - px;
        int dySteps = ty - py;
        // Axis-aligned moves use the raw signed difference, made positive below; only diagonal
        // moves pay for approxDistance.
        int dist = (dxSteps == 0 ? dySteps : dySteps == 0 ? dxSteps : approxDistance(px, py, tx, ty));
        if (dist < 0) dist = -dist;
        // Using bud > dist rather than >= means an exact hit still takes the interpolation path,
        // where the clamp lands on the target and leftover is 0, so the caller's loop ends there.
        if (dist == 0 || bud > dist) {
            // Target reached: the rest of the budget is returned.
            sprites[ci].state = tx;
            sprites[ci].kind = ty;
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
            // Above 32768 the product bud * dxSteps could overflow 32 bits, so both sides are
            // shifted by 10 first. Example: bud 65536 and dist 131072 give (64 * dx) / 128, which
            // is the same ratio as 65536 * dx / 131072.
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
        sprites[ci].state = nx;
        sprites[ci].kind = ny;
        return leftover;
    }

    /** Check whether the unit may move to x position ty from its current path segment. */
    private static boolean canMoveTo(int target, int ty) {
        int bo = hudY;
        int h = sprites[target].height;
        // The last two path points never count as a usable segment.
        if (h < 0 || h >= (pathPointCount - 2)) return false;
        if (isInFirstZone(h)) return false;
        // blockData from hudY holds hudX pairs of unsigned bytes [sl, sr). A segment inside any
        // pair is blocked.
        for (int i = 0; i < hudX; i++) {
            int sl = blockData[bo++] & 0xFF;
            int sr = blockData[bo++] & 0xFF;
            if (h >= sl && h < sr) return false;
            // Unit on the segment just before a blocked stretch
            if (h == sl - 1) {
                int rp = pathCoords[(sl << 1)];
                int lp = pathCoords[(sr << 1)];
                if (rp > lp) {
                    if (ty <= rp || (sprites[target].state <= rp + 13492 && (ty <= sprites[target].state || sprites[target].posX == 7))) return false;
                } else if (rp < lp) {
                    if (ty >= rp || (sprites[target].state >= rp - 13492 && (ty >= sprites[target].state || sprites[target].posX == 7))) return false;
                }
            }
        }
        return true;
    }

    /** Check if sprite's CURRENT height is clear (no obstacle covers current tile). */
    private static boolean isFreeUnit(int target) {
        return !isBlockedTile(sprites[target].height);
    }

    /** Shared helper: check if a tile value is occupied by any obstacle, dead zone, or out of range. */
    private static boolean isBlockedTile(int value) {
        int bo = hudY;
        // Segments out of range count as blocked, the same as in canMoveTo.
        if (value < 0 || value >= (pathPointCount - 2)) return true;
        if (isInFirstZone(value)) return true;
        for (int i = 0; i < hudX; i++) {
            int sl = blockData[bo++] & 0xFF;
            int sr = blockData[bo++] & 0xFF;
            if (value >= sl && value < sr) return true;
        }
        return false;
    }

    /**
     * Zone tables are pairs of unsigned bytes [s, e) in blockData: pathPok pairs from mapBias
     * here, and secondZoneCount pairs from pathSegB in isInSecondZone.
     */
    private static boolean isInFirstZone(int value) {
        int idx = mapBias;
        for (int i = 0; i < pathPok; i++) {
            int s = blockData[idx++] & 0xFF;
            int e = blockData[idx++] & 0xFF;
            if (value >= s && value < e) return true;
        }
        return false;
    }

    private static boolean isUnitInFirstZone(int target) {
        return isInFirstZone(sprites[target].height);
    }

    private static boolean isInSecondZone(int target) {
        int idx = pathSegB;
        for (int i = 0; i < secondZoneCount; i++) {
            int s = blockData[idx++] & 0xFF;
            int e = blockData[idx++] & 0xFF;
            if (sprites[target].height >= s && sprites[target].height < e) return true;
        }
        return false;
    }

    /** Draw units outside the first zone, then moving units on blocked segments. */
    private static void renderUnitsA() {
        // Free units (state 6)
        for (int i = 0; i < 120; i++) {
            if (sprites[i].width == 6 && !isUnitInFirstZone(i)) {
                // World coordinates are scaled by 17/65536 to screen pixels, and the camera is
                // scaled the same way before subtracting so rounding matches. Drawing is skipped
                // outside a 3-pixel margin around the screen.
                int rx = (sprites[i].state * 17 >> 16) - (cameraX * 17 >> 16);
                int ry = (sprites[i].kind * 17 >> 16) - 23;
                if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                    // Particles are emitted only on every third frame value counted from sprite
                    // 53.
                    int frame = (sprites[i].posY - 53) % 3;
                    if (frame == 1) {
                        int cr = 70;
                        // posX from 0 to 6 picks a particle colour from 55 up to 73 in steps of 3.
                        // Any other posX uses 70.
                        if (sprites[i].posX <= 6) cr = 70 - 15 + 3 * sprites[i].posX;
                        spawnParticles(rx, ry, cr, 3);
                    }
                    drawSprite(sprites[i].posY, rx, ry, 3, 0);
                }
            }
        }
        if (clockTime > lastWaveTick) shakeActive = false;
        // Lane units
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            // A unit with a negative height ends the walk even if targetIndex still links further.
            while (pi >= 0 && sprites[pi].height >= 0) {
                if (!isUnitInFirstZone(pi)) {
                    int rx = (sprites[pi].state * 17 >> 16) - (cameraX * 17 >> 16);
                    int ry = (sprites[pi].kind * 17 >> 16) - 23;
                    if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                        drawSprite(sprites[pi].posY, rx, ry, 3, 0);
                    }
                }
                pi = sprites[pi].targetIndex;
            }
        }
        // Moving lane units on blocked segments
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].height >= 0) {
                if (sprites[pi].width >= 1 && sprites[pi].width < 3 && isBlockedTile(sprites[pi].height)) {
                    int rx = (sprites[pi].state * 17 >> 16) - (cameraX * 17 >> 16);
                    int ry = (sprites[pi].kind * 17 >> 16) - 23;
                    drawSprite(sprites[pi].posY, rx, ry, 3, 0);
                }
                pi = sprites[pi].targetIndex;
            }
        }
    }

    /** Draw second-zone units, then moving units on free segments. */
    private static void renderUnitsB() {
        // Free units (state 6) in the second zone
        for (int i = 0; i < 120; i++) {
            if (sprites[i].width == 6 && isInSecondZone(i)) {
                int rx = (sprites[i].state * 17 >> 16) - (cameraX * 17 >> 16);
                int ry = (sprites[i].kind * 17 >> 16) - 23;
                if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                    int frame = (sprites[i].posY - 53) % 3;
                    if (frame == 1) {
                        int cr = 70;
                        if (sprites[i].posX <= 6) cr = 70 - 15 + 3 * sprites[i].posX;
                        spawnParticles(rx, ry, cr, 3);
                    }
                    drawSprite(sprites[i].posY, rx, ry, 3, 0);
                }
            }
        }
        // Draw second-zone lane sprites
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].height >= 0) {
                if (isInSecondZone(pi)) {
                    int rx = (sprites[pi].state * 17 >> 16) - (cameraX * 17 >> 16);
                    int ry = (sprites[pi].kind * 17 >> 16) - 23;
                    if (rx >= -3 && rx <= 135 && ry >= -3 && ry <= 167) {
                        drawSprite(sprites[pi].posY, rx, ry, 3, 0);
                    }
                }
                pi = sprites[pi].targetIndex;
            }
        }
        // Moving lane units on free segments
        for (int list = 0; list < 3; list++) {
            int pi = laneHead[list];
            while (pi >= 0 && sprites[pi].height >= 0) {
                if (sprites[pi].width >= 1 && sprites[pi].width < 3 && !isBlockedTile(sprites[pi].height)) {
                    int rx = (sprites[pi].state * 17 >> 16) - (cameraX * 17 >> 16);
                    int ry = (sprites[pi].kind * 17 >> 16) - 23;
                    drawSprite(sprites[pi].posY, rx, ry, 3, 0);
                }
                pi = sprites[pi].targetIndex;
            }
        }
    }

    /** Find 0-based index of target in the lane linked list, or -1. */
    private static int indexInList(int list, int target) {
        int cur = laneHead[list];
        int i = 0;
        while (cur >= 0) {
            if (target == cur) return i;
            cur = sprites[cur].targetIndex;
            i++;
        }
        return -1;
    }

    /** Compute speed for unit based on zone and gap to predecessor. */
    private static int computeUnitSpeed(int list, int target, int pred) {
        int zoneTarget = lineSpanB;
        int waveTarget = lineSpanC;
        int tail = laneHead[list];
        if (tail < 0) return 0;
        // low is true for the head unit, a unit with no predecessor, and a unit following one that
        // has hasHit set.
        boolean low = (target == tail) || pred < 0 || sprites[pred].hasHit;
        int w;
        // Every mode except 2 simply keeps the unit's current speed.
        if (gameMode != 2) return sprites[target].damage;
        if (clockTime < phaseEnd && bossPhase == 1) {
            w = low && target == lookupIndex(list) ? fallbackSpeed + sprites[target].damage * 3 >> 2 : 0;
        } else if (sprites[target].posX == 7) {
            int base;
            int dist = sprites[target].ownerIndex;
            // Speed falls off in steps with path distance: from maxDamage to normalSpeed before
            // lineSpanB, then to slowSpeed before lineSpanC, then to minSpeed at pathLength. The
            // last division needs pathLength to differ from lineSpanC.
            if (dist < zoneTarget) {
                base = normalSpeed + (maxDamage - normalSpeed) * (zoneTarget - dist) / zoneTarget;
            } else if (dist < waveTarget) {
                base = slowSpeed + (normalSpeed - slowSpeed) * (waveTarget - dist) / (waveTarget - zoneTarget);
            } else {
                base = minSpeed + (slowSpeed - minSpeed) * (pathLength - dist) / (pathLength - waveTarget);
            }
            if (clockTime < phaseEnd) {
                if (bossPhase == 3) base >>= 2;
                else base = fallbackSpeed;
            }
            // This eases toward the target speed as (3 * old + base) / 4.
            w = sprites[target].damage * 3 + base >> 2;
        } else {
            if (low && pred >= 0) {
                if (sprites[pred].posX != 7 && !sameKind(sprites[pred].posX, sprites[target].posX)
                        || sprites[pred].width == 6 || sprites[target].width == 6
                        || sprites[target].ownerIndex - sprites[pred].ownerIndex < 13492) {
                    w = 0;
                } else if (sprites[pred].posX == 7) {
                    w = -(normalSpeed << 1);
                } else {
                    w = -(normalSpeed << 1);
                    if (failStreak > 1) w = w * 3 >> 1;
                }
            } else {
                w = sprites[tail].damage;
            }
        }
        // The result is clamped to the range [-2 * maxDamage, maxDamage].
        if (w > maxDamage) w = maxDamage;
        if (w < -2 * maxDamage) w = -2 * maxDamage;
        return w;
    }

    private static int getPhaseTiming() {
        int elapsed = clockTime - lastHitTime;
        // Within 250 ticks of the last hit the value ramps through costTable entries 0 to 7, and
        // after that it is fixed at 26985.
        if (elapsed >= 250) return 26985;
        return costTable[(elapsed << 3) / 250];
    }

    private static boolean isMovingType(int target) {
        return sprites[target].width >= 1 && sprites[target].width < 3;
    }

    /**
     * Walks one lane from its head, moving each unit along the path by the running budget and
     * merging chains where a gap closes. It returns the path distance reached by the last unit it
     * processed.
     */
    private static int rebalanceList(int list, int budget) {
        int pred = -1;
        int tail = laneHead[list];
        if (tail < 0) return 0;
        int h = sprites[tail].height, sx = sprites[tail].state, sy = sprites[tail].kind, sw = sprites[tail].damage;
        int dist = sprites[tail].ownerIndex;
        int idx = 0;
        // With a forward budget the search starts from the next path point.
        if (budget >= 0) h++;
        int cur = tail;
        while (cur >= 0) {
            int nxt = sprites[cur].targetIndex;
            if (isMovingType(cur)) {
                if (activeUnit < 0) sprites[cur].width = 3;
                // This reads pred, which is -1 on the first unit, so a moving-type head unit would
                // index sprites[-1].
                if (!sprites[pred].hasHit) { budget = getPhaseTiming(); budget <<= 1; }
            } else {
                h = advanceAlongPath(cur, h, sx, sy, budget);
                dist += budget;
                if (h == -1) {
                    // The unit ran past the end of the path
                    if (gameMode != 4 && budget >= 0) {
                        if (gameMode != 3) held = true;
                        if (cur == tail) {
                            // A head unit that leaves the path is parked on the last usable point
                            // before the lane is emptied.
                            sprites[cur].state = pathCoords[(pathPointCount - 2 << 1)];
                            sprites[cur].kind = pathCoords[(pathPointCount - 2 << 1) + 1];
                            sprites[cur].height = pathPointCount - 2;
                            removeHead(list);
                            laneHead[list] = -1;
                        } else {
                            sprites[cur].targetIndex = -1;
                            sprites[cur].isActive = false;
                        }
                        if (cur == activeUnit) {
                            activeUnit = -1;
                            return dist;
                        }
                    }
                    return dist;
                }
                sx = sprites[cur].state;
                sy = sprites[cur].kind;
                if (budget < 0) h = sprites[cur].height + 1;
                // Units after the first are spaced one 26985 gap behind the unit just placed.
                budget = 26985;
                sprites[cur].ownerIndex = dist;
            }
            sprites[cur].damage = sw;
            if (cur == activeUnit) {
                if (lastHitLeft) moveUnitTowardTarget(nxt);
                else moveUnitTowardTarget(pred);
            }
            if (nxt < 0) break;
            if (sprites[cur].hasHit) {
                int zoneBudget = 0;
                int srcTarget;
                int nx;
                if (isMovingType(cur)) {
                    zoneBudget = getPhaseTiming();
                    srcTarget = pred;
                    nx = nxt;
                } else if (isMovingType(nxt)) {
                    zoneBudget = getPhaseTiming();
                    srcTarget = cur;
                    nx = sprites[nxt].targetIndex;
                } else {
                    srcTarget = cur;
                    nx = nxt;
                }
                sw = computeUnitSpeed(list, nx, cur);
                budget = frameDelta * sw;
                sx = sprites[nx].state;
                sy = sprites[nx].kind;
                dist = sprites[nx].ownerIndex;
                h = budget < 0 ? sprites[nx].height : sprites[nx].height + 1;
                boolean inRange;
                if (zoneBudget > 0) {
                    // Chains merge once the trailing group closes to within one gap: 26985, or
                    // twice the phase timing while a moving unit sits between them.
                    inRange = sprites[nx].ownerIndex + budget - sprites[srcTarget].ownerIndex <= zoneBudget << 1;
                } else {
                    inRange = sprites[nx].ownerIndex + budget - sprites[srcTarget].ownerIndex <= 26985;
                }
                if (inRange) {
                    sprites[cur].hasHit = false;
                    if (zoneBudget == 0 && sameKind(sprites[srcTarget].posX, sprites[nx].posX)) {
                        sprites[srcTarget].width = 7;
                    }
                    int nl = 0;
                    int nc = nx;
                    while (nc >= 0) { nl++; if (sprites[nc].hasHit) break; nc = sprites[nc].targetIndex; }
                    // The merged speed is the average of both groups weighted by their unit
                    // counts. idx + 1 units are ahead and nl units are in the trailing chain, up
                    // to and including its first hasHit unit.
                    int tgt = (sprites[srcTarget].damage * (idx + 1) + sprites[nx].damage * nl) / (1 + idx + nl);
                    int step = frameDelta * sw;
                    if (zoneBudget == 0) {
                        budget = tgt < 0 ? sprites[nx].ownerIndex + step - sprites[srcTarget].ownerIndex - 26985 : 0;
                    } else {
                        budget = tgt < 0 ? sprites[nx].ownerIndex + step - sprites[srcTarget].ownerIndex - (zoneBudget << 1) : 0;
                    }
                    // A negative result means the merged group is still pushed back. The walk
                    // restarts from the anchor and carries the blended speed.
                    if (budget < 0) {
                        sw = tgt;
                        int anchor = findPredecessor(list, srcTarget);
                        sx = sprites[anchor].state;
                        sy = sprites[anchor].kind;
                        dist = sprites[anchor].ownerIndex;
                        h = budget < 0 ? sprites[anchor].height : sprites[anchor].height + 1;
                        cur = anchor;
                        idx = indexInList(list, anchor);
                        continue;
                    }
                    int anchor = findPredecessor(list, srcTarget);
                    sprites[anchor].damage = tgt;
                    sx = sprites[srcTarget].state;
                    sy = sprites[srcTarget].kind;
                    budget = zoneBudget > 0 ? zoneBudget << 1 : 26985;
                    h = sprites[srcTarget].height + (budget < 0 ? 0 : 1);
                    dist = sprites[srcTarget].ownerIndex;
                }
            }
            idx++;
            pred = cur;
            cur = nxt;
        }
        return dist;
    }

    private static void moveUnitTowardTarget(int unit) {
        int as = activeUnit;
        int ax = sprites[as].state;
        int ay = sprites[as].kind;
        int tx = ax + lastHitX;
        int ty = ay + lastHitY;
        int ctrlTarget;

        if (lastHitLeft) {
            // The active unit's slot sits one 26985 gap ahead of it, or behind it when lastHitLeft
            // is false. The target unit is first snapped to that slot on the path.
            ctrlTarget = sprites[as].ownerIndex + 26985;
            advanceAlongPath(unit, sprites[as].height + 1, ax, ay, 26985);
        } else {
            ctrlTarget = sprites[as].ownerIndex - 26985;
            advanceAlongPath(unit, sprites[as].height, ax, ay, -26985);
        }

        int cx = sprites[unit].state;
        int cy = sprites[unit].kind;
        int adx = cx - tx;
        int ady = cy - ty;

        // Step of frameDelta * 200 towards the unit's path position
        int mvX, mvY;
        int mvBudget = frameDelta * 200;
        // Offsets are shifted by 8 before squaring so dsx * dsx + dsy * dsy does not overflow.
        int dsx = adx >> 8, dsy = ady >> 8;
        if (dsx == 0) { mvX = 0; mvY = dsy >= 0 ? mvBudget : -mvBudget; }
        else if (dsy == 0) { mvY = 0; mvX = dsx >= 0 ? mvBudget : -mvBudget; }
        else {
            int len = (sqrtFixed(dsx * dsx + dsy * dsy)) >> 4;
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
        sprites[unit].state = nx;
        sprites[unit].kind = ny;

        lastHitX = nx - ax;
        lastHitY = ny - ay;

        // The move ends when the unit is back in its slot after 250 ticks, or after 375 ticks in
        // any case.
        boolean done = (nx == cx && ny == cy && clockTime - lastHitTime >= 250)
                || (clockTime - lastHitTime >= 375);
        if (done) {
            if (sprites[unit].hitPoints == 0) {
                // The first time this finishes, hitPoints stores the path offset taken modulo
                // 42405, moved into the range [0, 42404].
                sprites[unit].hitPoints = (ctrlTarget - sprites[unit].ownerIndex) % 42405;
                if (sprites[unit].hitPoints < 0) sprites[unit].hitPoints += 42405;
            }
            sprites[unit].ownerIndex = ctrlTarget;
            sprites[unit].width = 3;
            activeUnit = -1;
        }
    }

}
