import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
  public static short[][] palettes;
  public static int bufferedKeys;
  public static int tileHeight;
  public static int cameraX;
  public static int lastIndex;
  public static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(final Player player, final String evt, final Object evtD) {
    }
  };
  public static Player musicPlayer;
  public static Font boldFont = Font.getFont(64, 1, 8);
  public static Font plainFont = Font.getFont(0, 0, 8);
  public static int textOutlineColor;
  public static int pendingEvent = -1;
  public static Graphics screenGraphics = null;
  public static int lastTime;
  public static int currentTime;
  public static int deltaTime;
  public static int frameIndex;
  public static int frameDelay;
  public static boolean paused;
  public static int stateTimer;
  public static int subState;
  public static int nextState;
  public static byte[] gameParams;
  public static byte[] gameFlags;
  public static short[] alphaTable;
  public static boolean soundEnabled;
  public static String[] alphaText = new String[96];
  public static boolean[] imageLoaded = new boolean[188];
  public static boolean[] soundLoaded = new boolean[20];
  public static boolean needsRepaint;
  public static Graphics graphics;
  public static ByteArrayOutputStream byteBuffer;
  public static DataOutputStream dataStream;
  public static ByteArrayInputStream levelStream;
  public static DataInputStream recordReader;
  public static boolean gameStarted;
  public static boolean gameRunning;
  public static GameScreen gameScreen;
  public static boolean screenChanged;
  public static boolean hideTitle;
  public static int[] stateStack = new int[5];
  public static int stateDepth;
  public static int titleTextId;
  public static int menuLeft;
  public static int menuTop;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuSelection;
  public static int[] highScores;
  public static String[] highScoreNames;
  public static int rewardCount;
  public static int colorState;
  public static int lineCount;
  public static int maxScroll;
  public static int[] sharedValues = new int[140];
  public static int offsetX;
  public static int offsetY;
  public static int scrollY;
  public static int scrollSpeed;
  public static int timerStart;
  public static int timerEnd;
  public static int blinkTimer;
  public static int blinkState;
  public static int anchorX;
  public static int anchorY;
  public static String inputName;
  public static int softKeyLabel;
  public static int lastKeyTime;
  public static byte[] recordData;
  public static int spawnTimer;
  public static int spawnPhase;
  public static int spawnRow;
  public static int colorOffset;
  public static boolean introSoundPlayed;
  public static int splashEndTime;
  public static int splashStep;
  public static boolean uiLoaded;
  public static int nameFieldWidth;
  public static String playerName;
  public static Random random;
  public static int[] floatingTexts;
  public static int floatingTextIndex;
  public static String floatingLabel;
  public static int effectCount;
  public static Effect[] effects;
  public static int[] spawnSlots;
  public static int selectedEffect;
  public static int lastEffect;
  public static int[] effectTimers;
  public static int[] effectValues;
  public static int[] speedTable;
  public static int[] distanceTable;
  public static String statusText;
  public static int levelLength;
  public static int requiredHits;
  public static int stageCount;
  public static int finalScore;
  public static int pendingAction;
  public static int pendingParam;
  public static int gameMode;
  public static int hitCount;
  public static int worldScrollX;
  public static int bonusValue;
  public static int[] spawnData;
  public static int gameTime;
  public static int frameDelta;

  private static void updateSpawner() {
    if (spawnPhase == 0) {
      // The first call fills a range from worldScrollX - 647640 to + 1526580 at the row height,
      // then fills slot 0.
      spawnRange(worldScrollX - 647640, worldScrollX + 1526580, 88667 + spawnRow * 3855);
      spawnAt(0);
      spawnPhase++;
    }
    if (spawnPhase > 0 && spawnData != null) {
      int nearest = Integer.MAX_VALUE;
      int freeSlot = 0;
      int usedSlots = 0;
      // Finds the nearest distance among used slots and remembers a free slot; a slot holds -1
      // when empty.
      for (int slot = 0; slot < 3; slot++) {
        if (spawnSlots[slot] >= 0) {
          int distance;
          if ((distance = slotDistance(slot, 8000)) < nearest) {
            nearest = distance;
          }
          usedSlots++;
        } else {
          freeSlot = slot;
        }
      }
      // Fills a free slot only when every used slot lies beyond the spawn edge and at least one
      // slot is free.
      if (nearest > worldScrollX + 1526580 && usedSlots < 3) {
        spawnAt(freeSlot);
      }
    }
  }

  private static void resetUiState() {
    uiLoaded = false;
    colorOffset = 0;
    spawnTimer = 0;
    spawnPhase = 0;
    nameFieldWidth = 0;
    splashStep = -1;
  }

  private static void enableUi() {
    applyMusicPreference();
    uiLoaded = true;
  }

  private static void applyMusicPreference() {
    // Parameter 4 equal to 1 sets entry 693 to 0, any other value to 2.
    if (gameParams[4] == 1) {
      alphaTable[693] = 0;
      return;
    }
    alphaTable[693] = 2;
  }

  private static void applySoundPreference() {
    // Once started but not running, entry 565 is set to 2; otherwise it is cleared only when
    // parameter 3 is above 1.
    if (!gameRunning && gameStarted) {
      alphaTable[565] = 2;
      return;
    }
    if (gameParams[3] > 1) {
      alphaTable[565] = 0;
    }
  }

  private static void handleMenuCommand(int command) {
    if (command == 36) {
      stopPlayback();
      exitToMenu();
      screenChanged = true;
    }
    if (command == 45) {
      enterState(5);
      screenChanged = true;
    }
    if (command == 35) {
      restartLevel();
      screenChanged = true;
    }
    if (command == 46) {
      screenChanged = true;
      resumeLevel();
    }
    // Command 3 loads level 0 and queues action 1 with parameter 1.
    if (command == 3) {
      loadLevel(0);
      stopPlayback();
      pendingAction = 1;
      pendingParam = 1;
    }
  }

  private static void startSplash() {
    uiLoaded = false;
    splashEndTime = 0;
    spawnPhase = -1;
    introSoundPlayed = false;
    splashStep = 0;
    // Each splash image shows for 1500 ms.
    splashEndTime = currentTime + 1500;
  }

  private static void drawSplash() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 132, 176);
    if (splashStep == 0) {
      drawImage(159, 66, 88, 3, 0);
      return;
    }
    if (splashStep == 1) {
      drawImage(160, 66, 88, 3, 0);
      return;
    }
    if (splashStep == 2) {
      drawImage(158, 66, 88, 3, 0);
    }
  }

  private static boolean isLocked() {
    return false;
  }

  // Steps through the splash images, 1.5 seconds each, then acts as if a key was pressed
  private static void updateSplash() {
    boolean finished = false;
    switch (splashStep) {
      case 0:
        if (currentTime > splashEndTime) {
          splashStep = 1;
          splashEndTime = currentTime + 1500;
        }
        break;
      case 1:
        if (currentTime > splashEndTime) {
          splashStep = 2;
          splashEndTime = currentTime + 1500;
        }
        break;
      case 2:
        if (currentTime > splashEndTime) {
          finished = true;
        }
        break;
      default:
        break;
    }
    if (finished) {
      // Sends a key code derived from the table, as if that key were pressed.
      gameScreen.keyPressed(alphaTable[4] - 63);
    }
  }

  private static void playTitleMusic(int screen) {
    if (screen == 0 && gameParams[0] != 0) {
      playSound(5, 0);
    }
  }

  private static void drawTitleBar(String title, int minWidth, int y, boolean withEnds) {
    int textWidth;
    int barWidth;
    // Width is the title plus 8, rounded up to even, at least minWidth and at most 132 pixels.
    if ((barWidth = (textWidth = stringWidth(1024, title) + 8) + 1 & ~1) < minWidth) {
      barWidth = minWidth;
    }
    if (barWidth > 132) {
      barWidth = 132;
    }
    int left;
    // The bar is centred on x = 66, half of the 132-pixel screen.
    int right = (left = 66 - (barWidth >> 1)) + barWidth;
    setClip(left, 0, barWidth, 176);
    for (int x = left; x < right; x++) {
      drawImage(50, x, y, 20, 0);
    }
    setClip(0, 0, 132, 176);
    // barWidth is already clamped to 132, so this test holds whenever withEnds is set.
    if (withEnds && barWidth <= 132) {
      drawImage(48, left, y, 24, 0);
      drawImage(49, right, y, 20, 0);
    }
    textOutlineColor = 16758856;
    graphics.setColor(8868434);
    int textOffset;
    // Centres the font height within a 13-pixel bar, but never less than 1 pixel from the top.
    if ((textOffset = 13 - measureWidth(1024) >> 1) < 1) {
      textOffset = 1;
    }
    drawText(1024, title, 67, y + textOffset, 17);
  }

  private static void drawBottomBar() {
    // The line is placed halfway between the bottom bar's top edge and a point 13 pixels lower,
    // plus 4.
    int lineY = 176 - (4 + measureWidth(uiLoaded ? 1024 : 0) + 13 >> 1);
    graphics.setColor(6178613);
    graphics.fillRect(0, 176 - measureWidth(uiLoaded ? 1024 : 0), 132, measureWidth(uiLoaded ? 1024 : 0));
    graphics.setColor(11110489);
    graphics.fillRect(0, lineY - 1, 132, 2);
    for (int x = 0; x < 132; x++) {
      drawImage(50, x, lineY, 20, 0);
    }
  }

  private static void drawBackground(boolean plain, boolean withLogo) {
    if (!plain) {
      for (int y = 0; y < 176; y += 56) {
        for (int x = 0; x < 132; x += 56) {
          drawImage(51, x, y, 20, 0);
        }
      }
    } else {
      graphics.setColor(14143663);
      graphics.fillRect(0, 0, 132, 176);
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
      drawImage(38, 66, 2, 17, 0);
    }
  }

  private static void drawScreenFrame() {
    int state = stateStack[stateDepth];
    boolean withLogo = false;
    // The logo shows on states 0, 1, 2, 4 and 7 unless hideTitle is set.
    if (!hideTitle && (state == 4 || state == 7 || state == 0 || state == 1 || state == 2)) {
      withLogo = true;
    }
    if (!uiLoaded) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);
    } else {
      drawBackground(false, withLogo);
      drawBottomBar();
    }
    // Title bar only on states 3, 5, 6 and 8, and only once the UI images are loaded.
    if (uiLoaded && (state == 8 || state == 5 || state == 6 || state == 3)) {
      drawTitleBar(alphaText[titleTextId], 0, 23 - (measureWidth(1024) >> 1), true);
    }
  }

  private static void drawHighScoreOverlay(int screen) {
    if (screen == 9) {
      graphics.setColor(16777164);
      calcArc(0, 6, 22 + measureWidth(0), colorOffset);
      boolean btnL = false;
      if (colorOffset > 0) {
        btnL = true;
      }
      boolean btnR = false;
      // Right arrow shows while lines remain below the visible window.
      if (colorOffset + rewardCount < colorState) {
        btnR = true;
      }
      updateArrows(btnL, btnR);
      drawSideButtons(-1, 14);
      final int hMenu = measureWidth(0);
      int cuChon;
      // Centres one text line in the header of 22 pixels plus a line height, never above 0.
      if ((cuChon = (22 + measureWidth(0) >> 1) - (hMenu >> 1)) < 0) {
        cuChon = 0;
      }
      textOutlineColor = 2895652;
      graphics.setColor(uiLoaded ? 16048452 : 16777215);
      drawText(1024, alphaText[38], 66, cuChon, 17);
    }
  }

  private static void handleHighScoreKey(int keyCode, int screen) {
    if (screen == 9) {
      if (keyMatches(keyCode, 59)) {
        pushScreen(47, 1);
        return;
      }
      if (keyMatches(keyCode, 131074)) {
        // Scrolling is clamped between 0 and maxScroll.
        if (++colorOffset > maxScroll) {
          colorOffset = maxScroll;
        }
        return;
      }
      if (keyMatches(keyCode, 131072) && --colorOffset < 0) {
        colorOffset = 0;
      }
    }
  }

  private static void onScreenShown(int screen) {
    applySoundPreference();
    // The sound on screen 4 plays only once until startSplash clears the flag.
    if (screen == 4 && !introSoundPlayed) {
      playSound(5, 0);
      introSoundPlayed = true;
    }
  }

  private static void openHighScores(int screen) {
    if (screen == 9) {
      loadHighScores(0);
      colorOffset = 0;
      openScrollText(0, buildHighScoreText(0), 120, 175 - measureWidth(uiLoaded ? 1024 : 0) - (22 + measureWidth(0)), true);
    }
  }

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
    // Each line is: control char 20, rank, ". ", name, control char 21, score; a zero score shows
    // as an empty entry.
    for (int rank = 0; rank < 10; rank++) {
      buffer.append('\u0014');
      buffer.append(highScores[rank + 10]);
      buffer.append(". ");
      if (highScores[rank] != 0) {
        buffer.append(highScoreNames[rank]);
      } else {
        buffer.append(emptyName());
      }
      buffer.append('\u0015');
      if (highScores[rank] != 0) {
        buffer.append(highScores[rank]);
      } else {
        buffer.append(emptyScore());
      }
    }
    return buffer.toString();
  }

  private static String loadHighScoreName() {
    String name = "";
    byte[] bytes;
    if ((bytes = openResource("hsname")) != null) {
      try {
        levelStream = new ByteArrayInputStream(bytes);
        recordReader = new DataInputStream(levelStream);
        // Any read failure leaves the name empty.
        name = recordReader.readUTF();
        levelStream = null;
        recordReader = null;
      } catch (Exception e) {
      }
    }
    return name;
  }

  private static void saveHighScoreName(String name) {
    try {
      byteBuffer = new ByteArrayOutputStream();
      dataStream = new DataOutputStream(byteBuffer);
      dataStream.writeUTF(name);
      byte[] bytes = byteBuffer.toByteArray();
      byteBuffer = null;
      dataStream = null;
      // Passes the encoded name under the record name "hsname".
      readRecord("hsname", bytes);
    } catch (Exception e) {
    }
  }

  private static void submitHighScore(int score) {
    loadHighScores(0);
    // Only a score beating the tenth entry asks for a name, at most 8 characters.
    if (score > highScores[9]) {
      playerName = loadHighScoreName();
      playerName = promptText(alphaText[36], playerName, 41, 8);
      insertHighScore(0, playerName, score, 0, 0, null);
      // The typed name is stored so the next prompt starts with it.
      saveHighScoreName(playerName);
      setScreen(9);
      saveHighScores();
    }
  }

  private static void drawNameEntry() {
    // Measured once: the wider of eight upper or lower case W, at most 130 pixels.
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
    int textX = 66 - (fieldWidth >> 1);
    fieldWidth += 8;
    // A field over 130 pixels is pinned at x = 3.
    if (fieldWidth > 130) {
      fieldWidth = 130;
      textX = 3;
    }
    int lineHeight = measureWidth(0);
    int fieldX = 66 - (fieldWidth >> 1);
    int y = 11;
    String name = inputName;
    String scoreText = new StringBuffer().append(finalScore).toString();
    drawBackground(false, false);
    // Title and score are drawn only if they fit above the bottom bar together with the prompt and
    // field.
    if (11 + 2 * measureWidth(1024) + 2 * lineHeight + (lineHeight >> 1) + (measureWidth(0) * 3 >> 1) <= 175 - measureWidth(uiLoaded ? 1024 : 0)) {
      graphics.setColor(uiLoaded ? 16048452 : 16777215);
      textOutlineColor = 2895652;
      drawText(1024, alphaText[39], 66, 11, 17);
      int scoreY = 11 + (measureWidth(1024) + (lineHeight >> 1));
      drawText(1024, scoreText, 66, scoreY, 17);
      y = scoreY + (measureWidth(1024) + lineHeight);
    }
    graphics.setColor(6116416);
    drawText(0, alphaText[36], 66, y, 17);
    int fieldY;
    // The field is never placed above the vertical centre of the 176-pixel screen.
    if ((fieldY = y + lineHeight + (lineHeight >> 3)) < 88 - (measureWidth(0) * 3 >> 1 >> 1)) {
      fieldY = 88 - (measureWidth(0) * 3 >> 1 >> 1);
    }
    int textY = fieldY + (measureWidth(0) * 3 >> 1 >> 1) - (lineHeight >> 1);
    graphics.setColor(16777164);
    graphics.fillRect(fieldX, fieldY, fieldWidth - 1, measureWidth(0) * 3 >> 1);
    graphics.setColor(4210752);
    graphics.drawRect(fieldX, fieldY, fieldWidth - 1, measureWidth(0) * 3 >> 1);
    graphics.setColor(6116416);
    drawText(0, name, textX, textY, 20);
    // The cursor underlines the next free position, or the last letter right after a key press
    String beforeCursor;
    int length;
    int cursorWidth;
    // A plain underscore cursor is shown only while fewer than 8 letters are typed and either the
    // name is empty or more than 1000 ms passed since the last key; otherwise the last letter is
    // underlined and left out of the offset.
    if ((length = (beforeCursor = inputName).length()) < 8 && (length <= 0 || currentTime - lastKeyTime > 1000)) {
      cursorWidth = stringWidth(0, "_");
    } else {
      // Reached with length 8 or with a recent key press; length is at least 1 here, since an
      // empty name always takes the first branch.
      cursorWidth = stringWidth(0, beforeCursor.substring(length - 1, length));
      beforeCursor = beforeCursor.substring(0, length - 1);
    }
    int cursorX = textX + stringWidth(0, beforeCursor);
    int cursorY = textY + lineHeight;
    graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
    drawBottomBar();
    drawSideButtons(softKeyLabel, 40);
  }

  private static int abs(int value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  private static int randomInt() {
    if (random == null) {
      random = new Random();
    }
    // abs of Integer.MIN_VALUE stays negative, so the result can be negative in that one case.
    return abs(random.nextInt());
  }

  // Newton iteration for the square root of (value << 8)
  private static int fixedSqrt(int value) {
    int estimate = value;
    while (true) {
      // Guards the division below; a value of 0 would otherwise divide by zero on the first pass.
      if (estimate == 0) {
        estimate = 1;
      }
      // Newton step: next = (estimate + (value << 8) / estimate) / 2; the shift binds last, so the
      // halving covers the whole sum. Stops once two estimates differ by less than 256.
      int next = estimate + (value << 8) / estimate >> 1;
      if (estimate - next < 256 && next - estimate < 256) {
        return next;
      }
      estimate = next;
    }
  }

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
    // Zero or negative amounts add nothing and return -1.
    if (amount > 0) {
      int base = floatingTextIndex << 2;
      int halfWidth = stringWidth(1024, new StringBuffer().append(amount).toString()) >> 1;
      int lineHeight = measureWidth(1024);
      if (labelId >= 0) {
        floatingLabel = alphaText[labelId];
        int labelHalfWidth;
        if ((labelHalfWidth = stringWidth(1024, floatingLabel) >> 1) > halfWidth) {
          halfWidth = labelHalfWidth;
        }
      } else {
        floatingLabel = null;
      }
      // World coordinates scale to pixels by * 17 >> 16, and one pixel is 3855 world units going
      // back, so 3855 * 17 is about 65535.
      int screenX = (x * 17 >> 16) - (worldScrollX * 17 >> 16);
      int screenY = (y * 17 >> 16) - 23;
      // Moves the anchor so the widest of the number and label stays 2 pixels inside the 132-pixel
      // screen.
      if (screenX < halfWidth + 2) {
        x = worldScrollX + (halfWidth + 2) * 3855;
      } else if (screenX > 132 - halfWidth - 2) {
        x = worldScrollX + (132 - halfWidth - 2) * 3855;
      }
      // Keeps two text lines of room above the text; 88667 is the world y that maps to screen row
      // 0 after the 23-pixel offset.
      if (screenY < lineHeight << 1) {
        y = 88667 + (lineHeight << 1) * 3855;
      }
      floatingTexts[base] = x;
      floatingTexts[base + 1] = y;
      // Entries with gameTime at or past this value are neither moved nor drawn.
      floatingTexts[base + 3] = gameTime + duration;
      floatingTexts[base + 2] = amount;
      // The eight entries form a ring: the ninth text overwrites the oldest.
      if (++floatingTextIndex == 8) {
        floatingTextIndex = 0;
      }
      return base >> 2;
    }
    return -1;
  }

  private static void updateFloatingTexts() {
    for (int i = 0; i < 8; i++) {
      if (gameTime < floatingTexts[4 * i + 3]) {
        int rise = frameDelta * 30;
        floatingTexts[4 * i + 1] -= rise;
      }
    }
  }

  private static void drawFloatingTexts() {
    for (int i = 0; i < 8; i++) {
      if (gameTime < floatingTexts[4 * i + 3]) {
        int screenX = (floatingTexts[4 * i] * 17 >> 16) - (worldScrollX * 17 >> 16);
        int screenY = (floatingTexts[4 * i + 1] * 17 >> 16) - 23;
        String text = new StringBuffer().append(floatingTexts[4 * i + 2]).toString();
        graphics.setColor(16372232);
        textOutlineColor = 6052636;
        drawText(1024, text, screenX, screenY, 33);
        if (floatingLabel != null) {
          graphics.setColor(16372232);
          textOutlineColor = 6052636;
          drawText(1024, floatingLabel, screenX, screenY + 2, 17);
        }
      }
    }
  }

  // Draws the digits from right to left, one image per digit starting at firstDigitImage
  private static void drawNumber(int value, int x, int y, int anchor, int firstDigitImage, int spacing) {
    int width = numberWidth(value, firstDigitImage, spacing);
    switch (anchor) {
      case 1:
      case 3:
      case 17:
      case 33:
        // Anchors with horizontal centre move x half the width right, right-aligned ones the full
        // width, because digits are drawn from the rightmost one leftwards.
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
    // Each digit keeps the vertical part of the anchor but is always placed by its right edge.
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
    // A do loop so that a value of 0 still draws one digit.
    do {
      int digit = value % 10;
      value /= 10;
      drawImage(firstDigitImage + digit, x, y, digitAnchor, 0);
      x -= imageWidth(firstDigitImage + digit) + spacing;
    } while (value > 0);
  }

  private static int numberWidth(int value, int firstDigitImage, int spacing) {
    int width = 0;
    do {
      width += imageWidth(firstDigitImage + value % 10) + spacing;
    } while ((value /= 10) > 0);
    return width;
  }

  private static int arcHeight(int start, int peak, int duration, int height, int time) {
    // Time and duration are shifted down by 12 bits before squaring so the product stays in int
    // range.
    int offset = 2 * (time - start) - duration >> 12;
    int divisor;
    // A duration under 4096 squares to zero after the shift; 1 is used to avoid division by zero.
    if ((divisor = (duration >> 12) * (duration >> 12)) == 0) {
      divisor = 1;
    }
    // Parabola: at time start and start + duration the result is peak, and halfway it is peak -
    // height.
    return peak - height + offset * offset * height / divisor;
  }

  private static void initEffects() {
    effectCount = 0;
    effects = new Effect[120];
    for (int i = 0; i < 120; i++) {
      effects[i] = new Effect();
      effects[i].active = false;
    }
    effectTimers = new int[12];
    effectValues = new int[12];
    for (int i = 0; i < 12; i++) {
      effectTimers[i] = 0;
      effectValues[i] = 0;
    }
    spawnSlots = new int[3];
    for (int i = 0; i < 3; i++) {
      spawnSlots[i] = -1;
    }
    // -1 marks no effect chosen.
    lastEffect = -1;
    selectedEffect = -1;
    speedTable = new int[8];
    speedTable[0] = 13492;
    speedTable[1] = 18552;
    speedTable[2] = 20238;
    speedTable[3] = 22768;
    speedTable[4] = 24244;
    speedTable[5] = 25298;
    speedTable[6] = 25930;
    speedTable[7] = 26563;
    distanceTable = new int[7];
    distanceTable[0] = 749079;
    distanceTable[1] = 180058;
    distanceTable[2] = 93592;
    distanceTable[3] = 54991;
    distanceTable[4] = 30559;
    distanceTable[5] = 11555;
    distanceTable[6] = 0;
  }

  private static void resetEffects() {
    for (int i = 0; i < 3; i++) {
      spawnSlots[i] = -1;
    }
    for (int i = 0; i < 120; i++) {
      effects[i].x = 0;
      effects[i].y = 0;
      effects[i].timer = 0;
      effects[i].active = false;
      effects[i].target = -1;
      effects[i].state = 0;
      effects[i].value = 0;
      effects[i].phase = 0;
      effects[i].frame = -1;
      effects[i].nextFrameTime = 0;
    }
    selectedEffect = -1;
  }

  private static void updateEffects() {
    for (int i = 0; i < 120; i++) {
      // Only effects in state 6 animate, one frame every 133 ms, until the last frame for their
      // kind.
      if (effects[i].state == 6 && gameTime > effects[i].nextFrameTime) {
        int lastFrame = 70;
        if (effects[i].kind >= 0 && effects[i].kind <= 6) {
          // Kinds 0 to 6 end at frame 55, 58, ... 73; any other kind ends at frame 70.
          lastFrame = 55 + effects[i].kind * 3;
        }
        if (effects[i].frame >= lastFrame) {
          effects[i].active = false;
          effects[i].target = -1;
          effects[i].state = 0;
          effects[i].visible = false;
          effects[i].phase = 0;
          if (gameMode == 4) {
            if (effects[i].kind == 7) {
              // In mode 4, finishing a kind 7 effect clears every effect and the spawn slots.
              resetEffects();
            }
          } else if (gameMode == 2 && hitCount >= requiredHits && canSpawnBonus()) {
            spawnBonus();
            bonusValue = effects[i].value;
            showMessage(4, 2000);
          }
        } else {
          effects[i].frame++;
          effects[i].nextFrameTime = gameTime + 133;
        }
      }
    }
  }

  private static final class Effect {
    public int kind;
    public int frame;
    public int state;
    public int phase;
    public int x;
    public int y;
    public int target;
    public int value;
    public int speed;
    public int timer;
    public int nextFrameTime;
    public boolean active;
    public boolean visible;
  }
}
