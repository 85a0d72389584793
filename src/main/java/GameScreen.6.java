import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

  /**
   * 游戏主界面画布类。
   */
  public final class GameScreen extends GameCanvas implements Runnable
  {
    // 静态字段声明
    public static short[][] palettes;
    public static int cursorPos;
    public static Font font = Font.getFont(64, 1, 0);
    public static int dragIndex = -1;
    public static int keyCount = 0;
    public static int tallyA = 0;
    public static int tallyC;
    public static int menuDepth;
    public static int state;
    public static byte[] settings;              // 设置信息
    public static int dir;
    public static String[] messageLines = new String[96];
    public static int[] keyQueue = new int[20];
    public static boolean[] enemyAlive = new boolean[20];
    public static int scrollOffset = 0;
    public static Graphics screenGraphics;
    public static int originY;
    public static int spawnPhase;
    public static int stageTimer;
    public static int crashCount;
    public static String[] labels = new String[140];
    public static String statusText;
    public static int avgFrame;
    public static int pathLength;
    public static int targetW;
    public static byte[] levelFlags2;
    public static int cursorPos2;
    public static int lastToggleTime;
    public static int nameStartTime;
    public static int blinkNextTime2;
    public static String currentName;
    public static String resultText;
    public static int dropCount;                // 类型 10 的单位下次换帧的时间
    public static LaneUnit[] sprites;           // 单位池（120 个）
    public static int[] laneHead;               // 每条队列的头单位编号，-1 表示空
    public static boolean focusForward;
    public static int activeUnit;               // 当前选中的单位
    public static int gameStage;                // 上一次抽到的类型
    public static int[] moveAvailable;          // 各类型（0..6）在场数量
    public static int bestScore;                // 本帧最靠前的队列进度
    public static int baseY;
    public static int camX;
    public static int battleMode;
    public static int bonusTimer;
    public static int comboCount2;              // 瞄准位置的左边界
    public static int comboTimer;               // 瞄准位置的右边界
    public static int scrollTarget;
    public static int horizonY;
    public static int scriptHandle;
    public static boolean canEscape;
    public static boolean cameraMoved;
    public static boolean barVisible;           // 镜头是否正在跟随目标
    public static int accum;                    // 镜头平滑移动的时间累积
    public static String startName;
    public static int exitY;                    // 重复上次类型的概率（千分比）
    public static byte[] levelFlags;            // 可抽取的类型
    public static byte[] enabledTypes;
    public static LaneUnit bossShot;
    public static LaneUnit enemyState;
    public static boolean bossActive;
    public static boolean bossAlert;
    public static int frameCounter;
    public static int gameTimer;
    public static int difficulty;
    public static int gameMode;
    public static int removedCount;
    public static int chainLevel;
    public static int chainScore;
    public static int cameraLeft;               // 镜头左边缘的世界坐标
    public static int leftLimit;
    public static int maxX;
    public static boolean isFiring;             // 有队列接近终点
    public static int fireStartTime;
    public static int focusSlot;                // 镜头锁定的队列，-1 表示不锁定
    public static int finishLine;
    public static byte[] playerState;
    public static int bestSlot;                 // 本帧最靠前的队列
    public static int pauseCount;               // 按键按住的时长
    public static boolean roundOver;
    public static boolean unitRemoved;
    public static int clockTime;
    public static int frameDelta;
    public static boolean exitRequested2;       // 在场单位过多

    /*
     * 推进三条队列，处理队列衔接与终点判断
     */
    private static void updateLanes()
    {
        int prevLane = -1;
        roundOver = false;
        isFiring = false;
        bestSlot = -1;
        bestScore = 0;

        // Processing starts at firstLane() and wraps modulo 3, so every lane is visited once.
        // prevLane is the last non-empty lane seen, which the chaining step uses.
        int cj = firstLane();
        if (cj < 0) return;

        // ── 三条队列按序处理 ──
        for (int j = 0; j < 3; j++)
        {
            // laneHead is -1 for an empty lane. The 120 bound matches the pool size, so any other
            // value is skipped, not dereferenced.
            int sj = laneHead[cj];

            if (sj >= 0 && sj < 120)
            {
                int speed = computeUnitSpeed(cj, sj, -1);
                int step = frameDelta * speed;
                sprites[sj].damage = speed;
                int score = advanceLane(cj, step);

                // ── 与上一条队列衔接 ──
                if ((gameMode == 2 || gameMode == 3) && prevLane >= 0 && laneHead[prevLane] >= 0) {
                    int headA = sj;
                    // Walks to the tail of this lane, because the link is made from the last unit
                    // onto the previous lane's head.
                    for (int cur = sj; cur >= 0; cur = sprites[cur].targetIndex) {
                        headA = cur;
                    }
                    if (canChain(headA, laneHead[prevLane])) {
                        int headB = laneHead[prevLane];
                        // The tail now points past the previous head. The old head is then
                        // removed, so that lane's chain is appended here and the lane is marked
                        // empty.
                        sprites[headA].targetIndex = sprites[headB].targetIndex;
                        removeAt(prevLane, 0);
                        laneHead[prevLane] = -1;
                        sprites[headA].hasHit = true;
                    }
                }

                // ── 接近终点 ──
                if (score > finishLine - 262144 && gameMode == 2) {
                    isFiring = true;
                    if (fireStartTime == 0) fireStartTime = clockTime + 100;
                    if (score > bestScore) {
                        bestScore = score;
                        bestSlot = cj;
                    }
                }
                prevLane = cj;
            }

            cj = (cj + 1) % 3;
        }

        // ── 类型 10 的单位轮换帧 ──
        if (dropCount != 0 && clockTime >= dropCount)
        {
            dropCount = 0;

            for (int k = 0; k < 120; k++)
            {
                if (sprites[k].posX == 10)
                {
                    // Frames cycle 135, 136, 137, then back to 135.
                    if (sprites[k].posY == 137)
                    {
                        sprites[k].posY = 135;
                    }
                    else
                    {
                        sprites[k].posY++;
                    }

                    dropCount = clockTime + 100;
                }
            }
        }

        updateRound();
        if (gameMode == 2 && roundOver)
        {
            changeState(3);
        }
    }

    private static void setLaneType(int lane, int val)
    {
        sprites[lane].posX = val;
        switch(val) {
            case 7:
                sprites[lane].posY=47;
                return;
            case 10:
                sprites[lane].posY=135;
                dropCount=clockTime+100;
                return;
            case 11:
                sprites[lane].posY=69;
                return;
            default:
                // Types 0..6 map to frames 40..46 and are counted in moveAvailable. Removal code
                // decrements the same counter for the same range, so the two must stay in step.
                sprites[lane].posY=40+val;
                moveAvailable[val]++;
                return;
        }
    }

    /**
     * 统计池中正在使用的单位数量
     */
    private static int countActive()
    {
        int i1 = 0;

        for (int j = 0; j < 120; j++)
        {
            if (sprites[j].isActive)
            {
                i1++;
            }
        }

        return i1;
    }

    private static int spawnCar(int lane, int after, int val, boolean front, boolean pooled)
    {
        int j2;

        for (j2 = 0; j2 < 120; j2++)
        {
            if (sprites[j2].isActive)
            {
                continue;
            }

            int j1 = laneHead[lane]; // 队列头单位

            // after=0 且不是 front 模式时插在头部，否则插在第 (front ? after : after-1) 个单位之后
            if (after != 0 || front)
            {
                int k1 = j1;
                int nSteps = front ? after : (after - 1);

                for (int k2 = 0; k2 < nSteps; k2++)
                {
                    if (k1 < 0) return -1;

                    k1 = sprites[k1].targetIndex;
                }

                if (k1 >= 0)
                {
                    int l2 = sprites[k1].targetIndex;
                    sprites[k1].targetIndex = j2;
                    sprites[j2].targetIndex = l2;
                    sprites[j2].hasHit = false;
                    sprites[j2].damage = sprites[k1].damage;
                    sprites[j2].ownerIndex = 0;
                    sprites[j2].hitPoints = randomPositive() % 84810;

                    // hasHit marks a link to the next unit. Inserting in front of a linked unit
                    // moves the mark onto the new unit.
                    if (front)
                    {
                        if (sprites[k1].hasHit)
                        {
                            sprites[k1].hasHit = false;
                            sprites[j2].hasHit = true;
                        }
                    }
                    else
                    {
                        if (l2 >= 0)
                        {
                            // The new unit's ownerIndex is set exactly 26985 below its
                            // successor's. That is the smallest gap canChain still accepts as
                            // linked.
                            sprites[j2].ownerIndex = sprites[l2].ownerIndex - 26985;
                            sprites[j2].damage = sprites[l2].damage;
                        }

                        if (sprites[k1].hasHit)
                        {
                            sprites[k1].hasHit = true;
                            sprites[j2].hasHit = false;
                        }
                    }
                }
            }
            else
            {
                if (j1 >= 0)
                {
                    sprites[j2].state = sprites[j1].state;
                    sprites[j2].kind = sprites[j1].kind;
                }
                sprites[j2].targetIndex = j1;
                sprites[j2].hasHit = false;
                sprites[j2].height = 0;
                sprites[j2].ownerIndex = 0;
                sprites[j2].hitPoints = 0;
                laneHead[lane] = j2;
            }
            sprites[j2].width = 0;
            sprites[j2].posX = val;
            sprites[j2].isActive = true;
            sprites[j2].height = 0;
            setLaneType(j2, val);

            break;
        }

        // Past 110 active units the flag is raised and -1 is returned, even though a slot was
        // already filled. removeAt clears the flag once fewer than 95 remain.
        if (countActive() >= 110)
        {
            exitRequested2 = true;
            return -1;
        }

        return j2 >= 120 ? -1 : j2;
    }

    /**
     * 移除指定队列的头单位。
     */
    private static void removeHead(int lane)
    {
        int headIndex = laneHead[lane];
        int oldPosX = sprites[headIndex].posX;
        // The lane head advances before targetIndex is cleared. Because of that order, the check
        // below reads -1 for the successor.
        laneHead[lane] = sprites[headIndex].targetIndex;
        sprites[headIndex].damage = 0;
        sprites[headIndex].targetIndex = -1;

        // Width 6 and the cooldown 66 ms ahead put the unit into its removal animation. It stays
        // isActive and keeps its pool slot until then.
        sprites[headIndex].width = 6;   // 进入消除状态
        sprites[headIndex].posY = 68;
        sprites[headIndex].cooldown = clockTime + 66;

        // 如果这是当前选中的单位，重置选中状态
        if (headIndex == activeUnit)
        {
            int fr = sprites[headIndex].targetIndex;
            if (fr >= 0)
            {
                sprites[fr].width = 3;
            }
            activeUnit = -1;
        }

        if (oldPosX >= 0 && oldPosX <= 6)
        {
            moveAvailable[oldPosX]--;
            return;
        }
        if (sprites[headIndex].posX == 7 && gameMode == 2) enqueueWeightedSpawn(sprites[headIndex].state, sprites[headIndex].kind);
    }

    /**
     * 移除 prev 之后的单位。
     */
    private static void removeNext(int prev) {
        int headIndex = sprites[prev].targetIndex;
        sprites[prev].targetIndex = sprites[headIndex].targetIndex;
        // The predecessor stays linked only if something still follows it.
        sprites[prev].hasHit = sprites[headIndex].targetIndex >= 0;
        if (headIndex == activeUnit) {
            // focusForward decides whether the selection moves to the successor or to the
            // predecessor.
            int fr = focusForward ? sprites[headIndex].targetIndex : prev;
            if (fr >= 0) sprites[fr].width = 3;
            activeUnit = -1;
        }
        if (headIndex >= 0) {
            sprites[headIndex].damage = 0;
            sprites[headIndex].targetIndex = -1;
            sprites[headIndex].width = 6;
            sprites[headIndex].posY = 68;
            if (sprites[headIndex].posX >= 0 && sprites[headIndex].posX <= 6) {
                sprites[headIndex].posY = 53 + 3 * sprites[headIndex].posX;
            }
            sprites[headIndex].cooldown = clockTime + 66;
            if (sprites[headIndex].posX >= 0 && sprites[headIndex].posX <= 6) moveAvailable[sprites[headIndex].posX]--;
            else if (sprites[headIndex].posX == 7) enqueueWeightedSpawn(sprites[headIndex].state, sprites[headIndex].kind);
            removedCount++;
            unitRemoved = true;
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
                prev = sprites[prev].targetIndex;
            }

            if (prev >= 0)
            {
                removeNext(prev);
                // 只剩类型 7 的单位时整条队列的头也一起移除
                if (sprites[prev].posX == 7 &&
                    sprites[prev].targetIndex < 0)
                {
                    removeHead(lane);
                }
                // 后方仍有单位时头单位速度乘 1.5
                else if (sprites[prev].targetIndex >= 0)
                {
                    int nt = sprites[head].damage * 3 / 2;
                    sprites[head].damage = nt;
                }
            }
        }

        if (exitRequested2 && countActive() < 95)
        {
            exitRequested2 = false;
        }
    }


    /**
     * 判断两个类型是否可以相连。
     * 类型 7 不与任何类型相连，类型 10 与任何其他类型相连。
     */
    private static boolean sameKind(int i, int j)
    {
        // Type 7 never matches. Type 10 matches anything except 7.
        if (i == 7 || j == 7) return false;
        if (i == 10 || j == 10) return true;
        return i == j;
    }


    /**
     * 检测包含 pos 的连续同类单位并消除。
     * @param lane 要检测的队列
     * @param pos 检测的单位编号
     * @return true=消除成功, false=不足 3 个
     */
    private static boolean tryMerge(int lane, int pos, boolean deleteHead)
    {
        int consecutiveCount = 1;
        int spawnPos = 0;
        int spanPos = 0;
        int head = laneHead[lane];
        boolean hitPassed = (pos == head);
        if (head < 0) return false;
        int cur = head;
        while (cur >= 0)
        {
            hitPassed = hitPassed | (cur == pos);
            int nxt = sprites[cur].targetIndex;
            if (nxt < 0) break;
            // A run breaks on a type mismatch, on a unit that is still animating (width 1..2), or
            // on a link that canChain rejects. Breaks before pos restart the count; the first
            // break after pos ends the scan.
            if (!sameKind(sprites[cur].posX, sprites[nxt].posX) || (sprites[cur].width >= 1 && sprites[cur].width < 3) || (sprites[cur].hasHit && !canChain(cur, nxt)))
            {
                if (hitPassed)
                {
                    break;
                }
                consecutiveCount = 1;
                spawnPos++;
                spanPos = spawnPos;
            }
            else
            {
                consecutiveCount++;
                spawnPos++;
            }
            cur = nxt;
        }


        // Three or more in a run are cleared, starting at index spanPos. A failed attempt resets
        // the chain score and level.
        if (hitPassed && consecutiveCount >= 3)
        {
            hitBalloon(lane, spanPos, consecutiveCount, deleteHead, sprites[pos].state, sprites[pos].kind);
            return true;
        }

        chainScore = 0;
        chainLevel = 1;

        return false;
    }


    private static int pickWeighted()
    {
        int result = 0;
        boolean altAvailable = false;

        // exitY is a per-mille chance to repeat the previous type outright.
        if (gameStage != -1 && randomPositive() % 1000 < exitY)
        {
            return gameStage;
        }

        // Each enabled type gets weight 1000. Up to 10 draws are made to avoid repeating the last
        // type; the 10th result is kept anyway. With no enabled type, poolSize 1 avoids a division
        // by zero and result ends at 12.
        for (int k = 0; k < 10; k++)
        {
            int poolSize = 0;

            for (int l = 0; l < 12; l++)
            {
                if (levelFlags[l] != 0)
                {
                    if (l != gameStage)
                    {
                        altAvailable = true;
                    }

                    poolSize += 1000;
                }
            }

            if (poolSize == 0)
                poolSize = 1;

            int roll = randomPositive() % poolSize;
            int cumulative = 0;

            for (result = 0; result < 12; result++)
            {
                if (levelFlags[result] != 0)
                {
                    cumulative += 1000;

                    // Uses <= rather than <, so roll 0 and exact boundaries pick the earlier type.
                    if (roll <= cumulative)
                    {
                        break;
                    }
                }
            }

            // 有其他类型可选时尽量不与上次相同
            if (!altAvailable || result != gameStage)
            {
                break;
            }

        }

        gameStage = result;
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
        // Both units need ownerIndex above 0, and the head may be at most 26985 below the next
        // unit.
        if (sprites[idxHead].ownerIndex > 0 && sprites[idxNext].ownerIndex > 0 && sprites[idxHead].ownerIndex - sprites[idxNext].ownerIndex >= -26985)
        {
            result = true;
        }
        return result;
    }

    /// 初始化游戏
    private static void initGame()
    {
        resetView();
    }

    /// 重置视角
    private static void resetView()
    {
        camX = 0;
        baseY = 682337;
        bonusTimer = 0;
        battleMode = 2;
        scriptHandle = 0;
        comboCount2 = 0;
        comboTimer = 983040;
        scrollTarget = 491520;
        cameraMoved = false;
        accum = 0;
        barVisible = false;
        if (difficulty == 3) {
            horizonY = 239;
            return;
        }
        if (difficulty == 2) {
            horizonY = 318;
            return;
        }
        horizonY = 153;
    }

    /// 设置视角可移动范围
    private static void setBounds(int a, int b)
    {
        if (a < 0) a = 0;
        if (a >= 15) a = 0;
        if (b < a) b = 14;
        if (b >= 15) b = 14;
        comboCount2 = a << 16;
        // The shift binds after the add, so this is (b+1)<<16, the right edge of column b.
        comboTimer = b + 1 << 16;
        // At the outer columns the bound is pulled in by a quarter column (16384) so the aim
        // cannot sit on the very edge.
        if (a == 0) comboCount2 += 16384;
        if (b == 14) comboTimer -= 16384;
        leftLimit = comboCount2 - 16384;
        maxX = comboTimer + 16384;
        // 范围不足一屏时向两侧补齐，maxX 为镜头左边缘的最大值
        int extra = 508867 - (maxX - leftLimit) >> 1;
        if (extra < 0) extra = 0;
        leftLimit -= extra;
        // maxX becomes the largest left edge, so the right bound minus one screen width. It can
        // equal leftLimit when the span is exactly one screen.
        maxX += extra - 508867;
    }

    /// 设置镜头移动目标点
    private static void setTarget(int nav)
    {
        if (nav < 0) nav = 0;
        if (nav > 14) nav = 14;
        // Aims at the middle of column nav (+32768 is half a column).
        scrollTarget = (nav << 16) + 32768;
    }

    /*
     * 镜头移动逻辑
     */
    private static void updateCamera()
    {

        int speed = 0;

        int newskill = cameraLeft;                  // 镜头目标位置
        int dt = frameDelta;


        if (gameMode == 4 || gameMode == 5)
        {
            int border;
            int maxAttr = comboTimer - comboCount2;

            if (maxAttr <= 508867) {
              border = 0;
            } else if (maxAttr < 763300) {
              border = 11;
            } else if (maxAttr < 1272167) {
              border = 16;
            } else {
              border = 33;
            }

            if (focusSlot < 0)
            {
                // 非锁定时跟随玩家位置
                int dy = (playerState[331] << 16) + 2244;
                // World to screen is *17>>16, about 1/3855. Both terms are converted separately so
                // the result matches how the other screen positions are computed.
                int range = ((dy*17 >>16) - (cameraLeft*17 >>16));  // 玩家距离镜头左边缘的屏幕距离
                // The camera stays put while the player is inside the margin, or is pressed
                // against a limit and on the side facing it; otherwise it recenters on the player.
                if (range > border >> 1 && range < 132 - (border >> 1) || cameraLeft <= leftLimit + 4096 && range < 132 || cameraLeft >= maxX - 4096 && range > 132)
                {
                    newskill = cameraLeft;
                    enqueueWave();
                }
                else
                {
                    // 254433 is about half a screen in world units, so the target left edge puts
                    // the followed point near the center.
                    newskill = dy - 254433;
                    barVisible = true;
                }
            }
            else
            {
                // 锁定时跟随对应队列的头单位
                int lsd = laneHead[focusSlot];
                if (lsd >= 0)
                {

                    int dy =  sprites[lsd].state;
                    int range = ((dy*17 >>16) - (cameraLeft*17 >>16));

                    // Once following starts, it keeps going until the head is back in the middle
                    // third (44..88 px). This hysteresis stops the camera from jittering at the
                    // margins.
                    if (range >= border && range <= 132 - border && (range >= 44 && range <= 88 || !barVisible))
                    {
                        barVisible = false;
                    }
                    else
                    {
                        // 移动视角
                        newskill = dy - 254433;
                        barVisible = true;
                    }

                }
            }

            // Clamps a single request to 4 columns (262144) so a distant target is approached over
            // several frames.
            int d = newskill - cameraLeft;
            if (d > 262144) {
                newskill = cameraLeft + 262144;
            }
            if (d < -262144) {
                newskill = cameraLeft - 262144;
            }

            moveView(newskill, true); // 移动镜头
        }

        if (gameMode == 2 || gameMode == 7)
        {
            if (battleMode != 2 && clockTime > scriptHandle && !bossAlert && !bossActive) {
                advance();
            }
            if (!isKeyDown(131089) && !isKeyDown(131091))
            {
                pauseCount = -300;
                canEscape = false;
            }
            else
            {
                // 按住越久移动越快
                int speed2 = 150 * (pauseCount / 200);
                if (speed2 > 420) speed2 = 420;
                if (speed2 < 150) speed2 = 150;
                if (isKeyDown(131089)) speed2 = -speed2;
                speed = dt * speed2;
                pauseCount += dt;
                cameraMoved = true;
                canEscape = true;
            }
            camX += speed;
            if (camX < comboCount2) camX = comboCount2;
            if (camX > comboTimer) camX = comboTimer;
            moveView(camX - 254433, false); // 移动镜头
        }

    }

    private static void moveView(int targetVal, boolean fullscreen)
    {
        if (targetVal != cameraLeft)
        {
            int r = 12;
            if (fullscreen) r = 24;
            if (targetVal > maxX) targetVal = maxX;
            if (targetVal < leftLimit) targetVal = leftLimit;
            accum += frameDelta;
            // accum may go negative and carry over to the next frame, so short frames add up
            // instead of being lost.
            while (accum > 0)
            {
                // Each pass moves the camera 1/32 of the way toward the target. One pass runs per
                // r ms of accumulated time, so smoothing is frame-rate independent; fullscreen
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
                // A unit blocks when it spans x within its half-width 13492 and its top edge is
                // below y. exclude lets the tested unit ignore itself.
                if (idx != exclude && isFreeUnit(idx)
                        && sprites[idx].state - 13492 < x && sprites[idx].state + 13492 > x
                        && sprites[idx].kind - 13492 > y)
                {
                    return false;
                }

                idx = sprites[idx].targetIndex;
            }
        }

        return true;
    }

    /// 查找 [centre, right] 范围内最左侧且未被遮挡的单位
    private static int findNearest(int centre, int right)
    {
        int bestIdx = -1;
        // Starts past the right limit, so any unit found wins. Ties on position go to the larger
        // kind value.
        int bestLeft = right + 26985;
        int bestCentre = 0;

        for (int l = 0; l < 3; l++)
        {
            int idx = laneHead[l];

            while (idx >= 0)
            {
                if (isFreeUnit(idx))
                {
                    int leftEdge = centre;
                    if (sprites[idx].state - 13492 > leftEdge) leftEdge = sprites[idx].state - 13492;
                    if (sprites[idx].state + 13492 >= centre &&
                        sprites[idx].state - 13492 < right &&
                        isClear(leftEdge, sprites[idx].kind + 13492, idx))
                    {
                        if (sprites[idx].state < bestLeft)
                        {
                            bestLeft = sprites[idx].state;
                            bestCentre = sprites[idx].kind;
                            bestIdx = idx;
                        }
                        else if (sprites[idx].state == bestLeft && sprites[idx].kind > bestCentre)
                        {
                            bestCentre = sprites[idx].kind;
                            bestIdx = idx;
                        }
                    }
                }

                idx = sprites[idx].targetIndex;
            }
        }

        return bestIdx;
    }

    /// 绘制瞄准虚线（向上移动的小白点），止于瞄准位置上最近的单位
    private static void drawSpeedLines(int screenCX)
    {
        int ly = 0;
        int nav = findNearest(camX, camX);
        if (nav >= 0)
        {
            ly = (sprites[nav].kind * 17 >> 16) - 23 + 3;
        }
        screenGraphics.setColor(0xffffff);

        // The dots scroll upward with a 1 s period and stop at the nearest unit's screen top, or
        // at 0 if none is found.
        for (int y1 = 147 - clockTime % 1000 / 20; y1 > ly; y1 -= 48)
        {
            screenGraphics.fillRect(screenCX, y1, 1, 2);
        }
    }

    /// 绘制瞄准器及瞄准光束
    private static void drawScene()
    {
        int cx = (camX * 17 >> 16) - (cameraLeft * 17 >> 16); // 瞄准位置的屏幕坐标
        drawBand(horizonY, cx - 18, 164, 36, 0);
        drawBand(144, cx, 160, 33, 0);
        if (battleMode == 0 && settings[5] == 1) {
           drawSpeedLines(cx);
        }

        if (battleMode == 1)
        {
            int lh = 132;
            int rh = 0;
            int i1 = 0;
            int i2 = 3;
            int i3 = cx - i2;
            int i4 = cx + i2;
            // Screen pixels are converted back to world units with 3855 per pixel, the inverse of
            // *17>>16.
            int w1 = cameraLeft + i3 * 3855;
            int w2 = cameraLeft + i4 * 3855;
            int nav = findNearest(w1, w2);
            if (nav >= 0)
            {
                lh = ((sprites[nav].state - 13492) * 17 >> 16) - (cameraLeft * 17 >> 16);
                drawClip(0, 0, lh, 176);
                i1 = sprites[nav].state - 13492 + 1;
            }
            drawBand(103, cx, 154, 33, 0);
            // 按单位的轮廓逐段裁剪绘制光束
            while (nav >= 0 && sprites[nav].state - 13492 < w2)
            {
                int ltop = (sprites[nav].kind * 17 >> 16) - 23;
                ltop += 2;
                int next = -1;
                int rtop = w2 + 26985;
                for (int j1 = 0; j1 < 3; j1++)
                {
                    for (int j2 = laneHead[j1]; j2 >= 0; j2 = sprites[j2].targetIndex)
                    {
                        if (isFreeUnit(j2) && sprites[j2].state > sprites[nav].state)
                        {
                            int leftEdge = sprites[j2].state - 13492;
                            if (sprites[j2].kind < sprites[nav].kind && sprites[nav].state + 13492 > leftEdge) leftEdge = sprites[nav].state + 13492;
                            if (sprites[j2].state + 13492 > i1 &&
                                sprites[j2].state < rtop &&
                                isClear(leftEdge + 10, sprites[j2].kind + 13492, j2))
                            {
                                rtop = sprites[j2].state;
                                next = j2;
                            }
                        }
                    }
                }

                if (next < 0)
                    next = -1;
                if (next >= 0)
                {
                    i1 = sprites[nav].state + 13492;
                    if (sprites[next].kind > sprites[nav].kind) i1 = sprites[next].state - 13492;
                    if ((rh = (i1 * 17 >> 16) - (cameraLeft * 17 >> 16)) > lh)
                    {
                        if (ltop < 0) ltop = 0;
                        drawClip(lh, ltop, rh - lh, 176 - ltop);
                        drawBand(103, cx, 154, 33, 0);
                    }
                }
                else
                {
                    if (ltop < 0) ltop = 0;
                    rh = ((sprites[nav].state + 13492) * 17 >> 16) - (cameraLeft * 17 >> 16);
                    drawClip(lh, ltop, rh - lh, 176 - ltop);
                    drawBand(103, cx, 154, 33, 0);
                }
                nav = next;
                lh = rh;
            }
            drawClip(rh, 0, 132, 176);
            drawBand(103, cx, 154, 33, 0);
            drawClip(0, 0, 132, 164);
            int ny = 147 - clockTime % 400 / 40;
            int nx = 3;
            int l1 = 0;
            screenGraphics.setColor(0xffffff);

            // 光束中的散点，越往上越收拢
            for (; ny > 38; ny -= 10)
            {
                int l2 = cx - (nx >> 1);
                if (nx > 0) l2 += randomPositive() % nx;
                screenGraphics.fillRect(l2, ny, 1, 1);
                l1++;
                // Every 4 dots the spread narrows by 1 pixel until it reaches 0.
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
        battleMode = 2;
        bossAlert = false;
    }

    private static void delayState(int ms)
    {
        if (battleMode == 2)
        {
            battleMode = 3;
            scriptHandle = clockTime + ms;
        }
    }

    private static void advance()
    {
        // Does nothing while idle. The pending-delay state 3 becomes active state 0 when it runs.
        if (battleMode == 2) return;
        if (battleMode == 3) battleMode = 0;
        if (enemyState.posX == -1) setEnemyState(chooseEnemyMove(false));
        // While too many units are active, the next queued move is forced to 8.
        if (exitRequested2)
        {
            setPlayerState(enemyState.posX);
            setEnemyState(8);
        }
        else
        {
            setPlayerState(enemyState.posX);
            setEnemyState(chooseEnemyMove(false));
        }
        bossShot.width = 0;
        bossShot.state = camX;
        bossShot.kind = baseY;
        bossActive = true;
        bossAlert = false;
    }

  }
