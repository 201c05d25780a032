import javax.microedition.lcdui.Graphics;

public final class GameEngine extends RenderUtil
{

    static boolean enabled = true;

    static Player2 hero;

    public static Actor currentActor;

    public static int lastScreen;

    public static boolean isTimerRunning;

    public static int fadeLevel3;

    public static int hudOffset;

    public static int nextSceneSub;

    public static int progressNum;

    public static int introTick;

    public static int menuIndex;

    public static int animTick;

    public static final int[] bitmaskA;

    public static int cheatIndexA;

    public static int cheatIndexB;

    public static boolean musicOn;

    public static int menuState;

    static int lastLevel;

    static int[] levelNext;

    public static boolean[] cheatToggles;

    public static FontMetrics[] fonts;

    public static Sprite hudBar;

    public static Sprite hudTop;

    public static Sprite hudBottom;

    public static FontMetrics[] sprites;

    public static String currentMessage;

    public static short[] messageWidths;

    public static int currentLevel;

    public static int difficulty;

    public static boolean allLevelsBeaten;

    public static final int[] cheatMasks;

    public static final String[] levelKeys;

    public static int camX;

    public static int camY;

    static int entrySize;

    static int entryLength;

    static int mapHeight;

    public static int actorCount;

    public static Actor[] actors2;

    static int bubbleTimer;

    static int cellGap;

    public static boolean fadeActive;

    static int[] popupFrames;

    static int[] popupAmounts;

    static int[] popupYs;

    static int[] popupAlphas;

    static int[] popupTimers;

    static int[] colors2;

    static Sprite loadingBar;

    static String loadingText;

    static int loadingSegments;

    static int loadingStep;

    static int loadingPhase;

    static int pendingD;

    public static int selectedOption;

    private static boolean bossDefeated;

    public static int maxWave;

    public static int cheatTotal;

    public static boolean tallyFinished;

    public static int[] tallyValues;

    static int[] statValues;

    static int[][][] levelBounds;

    public static Sprite resultsAnim;

    public static int animDelay;

    public static int levelRank;

    public static int itemCount;

    public static boolean wantsNext;

    public static byte[] levelHeader;

    static int adTimer;

    static int fadeTarget;

    static int bgmCount;

    static int exitCode;

    private void drawLevelHud(Graphics graphics)
    {
        FontMetrics hudSheet = sprites[19];
        FontMetrics panelSheet = sprites[54];
        int xx = 88;
        int yy = 110;
        // The bar sprite is created once and then reused on every frame.
        if (hudBar == null)
        {
            hudBar = new Sprite(hudSheet, 0, 0);
            hudBar.setAnimation(31, -1);
        }
        panelSheet.drawFrame(graphics, 0, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 0, 0, xx, yy, 0);
        hudBar.setPosition(88, 110);
        hudBar.update(RenderUtil.frameDelta);
        hudBar.draw();
        int w = 50;
        int h1 = 10;
        int ypos = 6;
        // clip the bar frame to the ratio of stats[2] to stats[1]
        RenderUtil.setClip(23 + w * hero.stats[2] / hero.stats[1], ypos, w, h1);
        hudSheet.drawFrame(graphics, 30, 0, xx, yy, 0);
        RenderUtil.setClip(0, 0, 176, 220);
        fonts[5].setPalette(0);
        panelSheet.drawFrame(graphics, 1, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 1, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 8, 0, xx, yy, 0);
        drawNumber(graphics, hero.stats[11], 159, 20);
        if (hero.weaponId != -1)
        {
            if (hudTop != null)
            {
                if (hudTop.isFinished())
                {
                    hudTop = null;
                }
                else
                {
                    hudTop.setPosition(xx, yy);
                    hudTop.update(RenderUtil.frameDelta);
                    hudTop.draw();
                }
            }
            // Once the top effect finishes, it is dropped, and the weapon icon is drawn in the
            // same frame.
            if (hudTop == null)
            {
                // weaponData holds 7 ints per weapon, and entry 5 is the HUD frame.
                hudSheet.drawFrame(graphics, Player2.weaponData[hero.weaponId * 7 + 5], 0, xx, yy, 0);
                if (hero.stats[9] == 0 && hero.stats[10] == 0)
                {
                    if (isBlinkOn())
                    {
                        hudSheet.drawFrame(graphics, 67, 0, xx, yy, 0);
                    }
                }
            }
        }
        // With a weapon equipped and both counts at 0, the counts appear only on blink-on frames,
        // alternating with frame 67 drawn above. A stats[10] of -1 draws frame 10 in place of a
        // number.
        if (hero.weaponId == -1 || hero.stats[9] != 0 || hero.stats[10] != 0 || isBlinkOn())
        {
            drawNumber(graphics, hero.stats[9], 121, 10);
            if (hero.stats[10] == -1)
            {
                hudSheet.drawFrame(graphics, 10, 0, 133, 10, 0);
            }
            else
            {
                drawNumber(graphics, hero.stats[10], 133, 10);
            }
        }
        hudSheet.drawFrame(graphics, 21, 0, 129, 10, 0);
        if (hero.itemId != -1)
        {
            hudSheet.drawFrame(graphics, 54, 0, xx, yy, 0);
        }
        if (!hero.hasChargeBar())
            return;
        panelSheet.drawFrame(graphics, 7, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 59, 0, xx, yy, 0);
        sprites[16].drawFrame(graphics, 14, 0, 40, 215, 0);
        // The charge bar is full at stats[19] == 10. At 5 it is 36 pixels wide. From 10 upward it
        // alternates frames 61 and 60 each frame.
        RenderUtil.setClip(55, 211, 72 * hero.stats[19] / 10, 3);
        if (hero.stats[19] >= 10)
        {
            if (RenderUtil.frameCount % 2 == 0)
            {
                hudSheet.drawFrame(graphics, 61, 0, xx, yy, 0);
            }
            else
            {
                hudSheet.drawFrame(graphics, 60, 0, xx, yy, 0);
            }
        }
        else
        {
            hudSheet.drawFrame(graphics, 60, 0, xx, yy, 0);
        }
        RenderUtil.setClip(0, 0, 176, 220);
        // The bottom effect exists only while stats[19] is at least 10. It is created when that
        // threshold is reached and dropped as soon as the value falls below it.
        if (hudBottom != null)
        {
            if (hero.stats[19] < 10)
            {
                hudBottom = null;
                return;
            }
            hudBottom.setPosition(xx, yy);
            hudBottom.update(RenderUtil.frameDelta);
            hudBottom.draw();
            return;
        }
        if (hero.stats[19] >= 10)
        {
            hudBottom = new Sprite(sprites[19], 0, 0);
            hudBottom.setAnimation(66, -1);
        }
    }

    /**
     * All six arrays have 10 slots, and a popupFrames value of -1 marks a slot as free.
     */
    private static void initPopups()
    {
        popupFrames = new int[10];
        popupAmounts = new int[10];
        popupYs = new int[10];
        popupAlphas = new int[10];
        popupTimers = new int[10];
        colors2 = new int[10];
        for (int i = 0; i < 10; i++)
        {
            popupAmounts[i] = 1;
            popupFrames[i] = -1;
            popupAlphas[i] = 100;
            popupTimers[i] = 5;
            colors2[i] = 12;
            popupYs[i] = 98;
        }
    }

    private static void drawPopups(Graphics graphics)
    {
        for (int i = 0; i < popupFrames.length; i++)
        {
            if (popupFrames[i] != -1)
            {
                FontMetrics popupSheet;
                (popupSheet = sprites[16]).drawFrame(graphics, popupFrames[i], 0, 125, popupYs[i], 0);
                fonts[5].setPalette(0);
                // The value climbs by 10 per frame up to 160. It then holds while popupTimers
                // counts down from 5, drops back by 10 per frame, and is floored at 100. It is
                // passed as the last argument of drawStringScaled.
                if (popupAlphas[i] < 160)
                {
                    if (popupTimers[i] > 0)
                    {
                        popupAlphas[i] += 10;
                    }
                }
                if (popupAlphas[i] >= 160)
                {
                    popupTimers[i]--;
                }
                if (popupTimers[i] <= 0)
                {
                    popupAlphas[i] -= 10;
                }
                if (popupAlphas[i] < 100)
                {
                    popupAlphas[i] = 100;
                }
                fonts[5].drawStringScaled(graphics, new StringBuffer().append(" + ").append(popupAmounts[i]).toString(), 125 + popupSheet.getModuleWidth(popupSheet.getFrameModule(popupFrames[i], 0)) / 2, popupYs[i], 36, popupAlphas[i]);
                // The popup rises 6 pixels per frame from 98 to 50, which takes 8 frames. After
                // that, colors2 counts down 12 frames before the slot is freed by setting its
                // frame to -1.
                if (popupYs[i] > 50)
                {
                    popupYs[i] -= 6;
                }
                else
                {
                    colors2[i]--;
                }
                if (colors2[i] <= 0)
                {
                    popupFrames[i] = -1;
                }
            }
            else
            {
                // Free slots are reset every frame so a new popup starts from the defaults. Slot 9
                // defaults to an amount of 0, and the others to 1.
                popupYs[i] = 98;
                colors2[i] = 12;
                popupTimers[i] = 5;
                if (i == 9)
                {
                    popupAmounts[i] = 0;
                }
                else
                {
                    popupAmounts[i] = 1;
                }
            }
        }
    }

    private static void runLoadingBar()
    {
        FontMetrics barSheet = sprites[54];
        FontMetrics hudSheet = sprites[19];
        // Phase 0 sets up the bar, phase 1 adds one segment per call, phase 2 plays the end
        // animation, and -1 (or any other value) does nothing.
        switch (loadingPhase)
        {
            case 0:
                {
                    loadingText = textAt(312);
                    fonts[6].measureString(loadingText);

                    loadingBar = new Sprite(hudSheet, 0, 0);

                    int headerWidth = FontMetrics.getMeasuredWidth();

                    loadingBar.setAnimation(46, 2);
                    loadingBar.setPosition(0, 66);
                    int width = headerWidth + 2 * hudSheet.getModuleWidth(hudSheet.getFrameModule(46, 0));
                    pendingD = barSheet.getModuleWidth(barSheet.getFrameModule(5, 0));

                    // This is ceiling division, so the segments always cover the full width. For
                    // example, width 100 with pendingD 16 gives 7 segments. pendingD must not be
                    // 0.
                    loadingSegments = (width + pendingD - 1) / pendingD;

                    loadingStep = 0;
                    loadingPhase = 1;
                    // falls through to draw the first step
                }
            case 1:
                {
                    // Each call redraws all earlier segments with frame 5 and the leading edge
                    // with frame 4. The call that finds the bar complete only switches to phase 2
                    // and draws nothing.
                    if (loadingStep < loadingSegments)
                    {
                        int i = 0;
                        while (i < loadingStep)
                        {
                            barSheet.drawFrame(RenderUtil.screenGraphics, 5, 0, i * pendingD, 66, 0);
                            i++;
                        }
                        barSheet.drawFrame(RenderUtil.screenGraphics, 4, 0, loadingStep * pendingD, 66, 0);
                        loadingStep++;
                        return;
                    }
                    loadingPhase = 2;
                    return;
                }
            case 2:
                {
                    // The full bar is redrawn every call until the bar sprite's animation
                    // finishes, and then the loader goes idle at phase -1.
                    if (!loadingBar.isFinished())
                    {
                        int i = 0;
                        while (i < loadingSegments)
                        {
                            barSheet.drawFrame(RenderUtil.screenGraphics, 5, 0, i * pendingD, 66, 0);
                            i++;
                        }
                        barSheet.drawFrame(RenderUtil.screenGraphics, 4, 0, loadingSegments * pendingD, 66, 0);
                        loadingBar.update(RenderUtil.frameDelta);
                        loadingBar.draw();
                        loadingText = textAt(312);
                        fonts[6].drawString(RenderUtil.screenGraphics, loadingText, loadingBar.x + hudSheet.getModuleWidth(hudSheet.getFrameModule(46, 0)) * 3 / 2, loadingBar.y + hudSheet.getFrameOffsetY(46, 0) + barSheet.getModuleHeight(barSheet.getFrameModule(5, 0)) / 2, 6);
                        return;
                    }
                    loadingStep = 0;
                    loadingPhase = -1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Digits are frames 11 to 20, spaced 4 pixels apart, and at least two digits are always drawn:
     * 7 shows as "07" and 1005 as "1005". Negative values show as "00".
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y)
    {
        if (value < 0)
        {
            value = 0;
        }
        FontMetrics hudSheet = sprites[19];
        int thousands = 0;
        if (value >= 1000)
        {
            thousands = value / 1000;
            hudSheet.drawFrame(graphics, 11 + thousands, 0, x, y, 0);
            x += 4;
            value %= 1000;
        }
        if (value >= 100 || thousands > 0)
        {
            hudSheet.drawFrame(graphics, 11 + value / 100, 0, x, y, 0);
            x += 4;
            value %= 100;
        }
        hudSheet.drawFrame(graphics, 11 + value / 10, 0, x, y, 0);
        x += 4;
        hudSheet.drawFrame(graphics, 11 + value % 10, 0, x, y, 0);
    }

    /**
     * The fill is 51 * value / max wide, so value == max fills the whole 51-pixel outline. max
     * must be nonzero.
     */
    public static void drawBar(int x, int y, int value, int max)
    {
        RenderUtil.setColor(255);
        RenderUtil.fillRect(x - 25, y, 51 * value / max, 6);
        RenderUtil.setColor(16777215);
        RenderUtil.drawRect(x - 25, y, 51, 6);
    }

    public static void startNewGame()
    {
        stopAllSounds();
        RenderUtil.prepareNewGame();
        switchScreen(19);
    }

    public static void continueGame()
    {
        stopAllSounds();
        if (hero.actionPending)
        {
            hero.cancelAction();
        }
        // selectedOption is kept within 0 to 1, and anything else falls back to 0.
        if (selectedOption < 0 || selectedOption >= 2)
        {
            selectedOption = 0;
        }
        startFade();
        switchScreen(20);
    }

    private static void runLevelIntro(int mode) throws Exception
    {
        if (mode == 0)
        {
            unloadAll();
            RenderUtil.clearCache();
            RenderUtil.freeMemory();

            // The rank is taken from the level just played, before currentLevel is advanced below.
            levelRank = classifyLevel(currentLevel);
            // currentLevel and cheatTotal are advanced only for the runPanelStep(2) call and
            // restored afterwards. lastLevel, allLevelsBeaten and bossDefeated keep the advanced
            // result.
            int savedLevel = currentLevel;
            int savedCheatTotal = cheatTotal;
            // advance to the level that follows the current one
            int i = 0;
            // This maps a level to the entry that follows its first occurrence in levelNext. If
            // the level is the last entry or is absent, it stays unchanged.
            while (i < levelNext.length - 1)
            {
                if (currentLevel == levelNext[i])
                {
                    currentLevel = levelNext[i + 1];
                    break;
                }
                i++;
            }

            if (currentLevel >= cheatTotal)
            {
                cheatTotal = currentLevel + 1;
                if (cheatTotal > cheatMasks.length)
                {
                    cheatTotal = cheatMasks.length;
                }
            }

            if (currentLevel >= cheatMasks.length && difficulty == 1 && !allLevelsBeaten)
            {
                allLevelsBeaten = true;
                bossDefeated = true;
            }

            runPanelStep(2);
            lastLevel = currentLevel;
            cheatTotal = savedCheatTotal;
            currentLevel = savedLevel;
            playSfx(6);
        }
        if (mode == 1 && fadeLevel3 * 4 > 255)
        {
            switchScreen(21);
        }
        if (mode == 2)
        {
            RenderUtil.screenGraphics.drawImage(RenderUtil.getBackBuffer(), 0, 0, 0);
            int alpha;
            // The overlay is black with alpha fadeLevel3 * 10 in the top byte. It becomes opaque
            // at fadeLevel3 26, while mode 1 switches screens only once fadeLevel3 reaches 64.
            if ((alpha = fadeLevel3 * 10) > 255)
            {
                alpha = 255;
            }
            RenderUtil.setArgbColor(alpha << 24);
            RenderUtil.fillArgbRect(RenderUtil.screenGraphics, 0, 0, 176, 220);
            String key;
            if (currentLevel == 10)
            {
                key = textAt(318);
            }
            else
            {
                key = textAt(313);
            }
            String wrapped = fonts[6].wrapText(key, 116);
            fonts[6].drawString(RenderUtil.screenGraphics, wrapped, 88, 110, 3);
        }
    }

    private void runStoryScreen(int mode) throws Exception
    {
        if (mode == 0)
        {
            setMenuPanel(-1, -1, false);
            introTick = 0;
            maxWave = 0;
            progressNum = RenderUtil.randomInt(0, 20);
            playSfx(7);
        }

        if (mode == 1)
        {
            updateFade2();
            if (!fadeActive)
            {
                setMenuPanel(7, 6, false);
                if (isKeyHeld(49184))
                {
                    stopAllSounds();
                    playSfx(20);
                    restartGame(false);

                    switchScreen(17);
                }
                else if (isKeyHeld(65536))
                {
                    playSfx(19);
                    hudOffset = 2;
                    nextSceneSub = 6;
                    switchScreen(4);
                }
            }

        }

        if (mode == 2)
        {
            renderBlur(RenderUtil.screenGraphics);
            if (!fadeActive)
            {
                RenderUtil.screenGraphics.drawImage(RenderUtil.getBackBuffer(), 0, 0, 0);
                // -1610612736 is 0xA0000000, which is black at alpha 160.
                RenderUtil.setArgbColor(-1610612736);
                currentMessage = textAt(211 + progressNum);
                maxWave++;
                // maxWave steps one character and then runs to the next space, comma, period or
                // hyphen, so the text reveals about one word per frame. Once it passes the end,
                // the full text is drawn along with the prompt text below it.
                if (maxWave < currentMessage.length())
                {
                    // reveal the text up to the end of the current word
                    while (maxWave < currentMessage.length() && currentMessage.charAt(maxWave) != ' ' 
                            && currentMessage.charAt(maxWave) != ',' 
                            && currentMessage.charAt(maxWave) != '.' 
                            && currentMessage.charAt(maxWave) != '-')
                    {
                        maxWave++;
                    }

                    currentMessage = currentMessage.substring(0, maxWave);
                    messageWidths = fonts[6].layoutLines(currentMessage, 156, 0);

                    fonts[6].drawLines(RenderUtil.screenGraphics, currentMessage, messageWidths, 88, 68, 0, 100, 3);
                }
                else
                {
                    maxWave = currentMessage.length();
                    messageWidths = fonts[6].layoutLines(currentMessage, 156, 0);
                    fonts[6].drawLines(RenderUtil.screenGraphics, currentMessage, messageWidths, 88, 68, 0, 100, 3);
                    currentMessage = textAt(290);
                    messageWidths = fonts[6].layoutLines(currentMessage, 156, 0);
                    fonts[6].drawLines(RenderUtil.screenGraphics, currentMessage, messageWidths, 88, 144, 0, 100, 3);
                }
                fonts[6].setPalette(0);
                RenderUtil.getGraphics().setColor(0);
                RenderUtil.fillRectOn(RenderUtil.getGraphics(), 0, 205, 176, 15);
            }
        }
    }

    // 0 when the stats meet the bounds of set 0, 1 when they meet set 1, else 2
    private static int classifyLevel(int index)
    {
        // Set 1 is checked first, and set 0 is tested only when set 1 passes. statValues[0] is
        // compared in thousands (65432 counts as 65). Stats 0 and 2 must be at or below their
        // bounds, and stats 1 and 3 at or above.
        if (statValues[0] / 1000 <= levelBounds[1][0][index] 
                && statValues[1] >= levelBounds[1][1][index] 
                && statValues[2] <= levelBounds[1][2][index] 
                && statValues[3] >= levelBounds[1][3][index])
        {
            if (statValues[0] / 1000 <= levelBounds[0][0][index] 
                    && statValues[1] >= levelBounds[0][1][index] 
                    && statValues[2] <= levelBounds[0][2][index] 
                    && statValues[3] >= levelBounds[0][3][index])
            {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    private static void runResultsScreen(int mode)
    {
        if (mode == 0)
        {
            int nextLevel = currentLevel;
            int i = 0;
            while (i < levelNext.length - 1)
            {
                if (nextLevel == levelNext[i])
                {
                    nextLevel = levelNext[i + 1];
                    break;
                }
                i++;
            }
            // The next level is computed without changing currentLevel, and only to choose the
            // panel, which is -1 after the last level.
            if (nextLevel >= cheatMasks.length)
            {
                setMenuPanel(-1, 0, false);
            }
            else
            {

                setMenuPanel(2, 0, false);
            }
            unloadAll();
            RenderUtil.clearCache();
            RenderUtil.freeMemory();
            RenderUtil.randomInt(0, 20);
            maxWave = 0;
            // Pack "/6" is opened only when one of the two fonts is missing, and only the missing
            // ones are loaded.
            if (fonts[13] == null || fonts[14] == null)
            {
                RenderUtil.openPack("/6");
                if (fonts[13] == null)
                {
                    fonts[13] = loadFont(6, 1, true, true);
                }
                if (fonts[14] == null)
                {
                    fonts[14] = loadFont(7, 1, true, true);
                }
                RenderUtil.closePack();
            }
            tallyFinished = false;
            currentMessage = textAt(46 + currentLevel);
            if (tallyValues == null)
            {
                tallyValues = new int[4];
            }
            for (int i2 = 0; i2 < tallyValues.length; i2++)
            {
                tallyValues[i2] = 0;
            }
            animDelay = 300;
            resultsAnim = new Sprite(fonts[14], 0, -100);
            resultsAnim.setAnimation(levelRank, 1);
            // Only the even entries of levelKeys are read here.
            itemCount = parseTileIndex(levelKeys[currentLevel << 1]);
        }
        if (mode == 1)
        {
            // On the last level, wantsNext is forced false, so only the 32768 key advances.
            if (currentLevel >= cheatMasks.length - 1)
            {
                wantsNext = false;
            }
            else
            {
                wantsNext = isKeyHeld(65536);
            }
            // This advances through levelNext the same way runLevelIntro does, but here the change
            // to currentLevel is kept.
            if (tallyFinished && (isKeyHeld(32768) || wantsNext))
            {
                bossDefeated = false;

                // advance to the following level
                int i = 0;
                while (i < levelNext.length - 1)
                {
                    if (currentLevel == levelNext[i])
                    {
                        currentLevel = levelNext[i + 1];
                        break;
                    }
                    i++;
                }
                cheatToggles[currentLevel] = true;
                if (currentLevel >= cheatTotal)
                {
                    cheatTotal = currentLevel + 1;
                    if (cheatTotal > cheatMasks.length)
                    {
                        cheatTotal = cheatMasks.length;
                    }
                }

                // Past the last level, currentLevel is pinned to the final index before moving to
                // the ending or the menu.
                if (currentLevel >= cheatMasks.length)
                {
                    currentLevel = cheatMasks.length - 1;
                    drawLoadingIcon();

                    if (difficulty == 1 && !allLevelsBeaten)
                    {
                        allLevelsBeaten = true;
                    }
                    if (ScreenSetup.isEndingEnabled())
                    {
                        switchScreen(23);
                    }
                    else
                    {
                        hudOffset = 2;
                        nextSceneSub = 6;
                        switchScreen(4);
                    }
                }
                else
                {
                    if (isKeyHeld(65536))
                    {
                        playSfx(19);
                        hudOffset = 2;
                        nextSceneSub = 6;
                        switchScreen(4);
                    }
                    if (isKeyHeld(32768))
                    {
                        playSfx(20);
                        nextSceneSub = 17;
                        hudOffset = 1;
                        switchScreen(4);
                    }
                }
            }
        }
        if (mode == 2)
        {
            fonts[6].setPalette(0);
            if (fonts[1] != null)
            {
                fonts[1].drawFrameAt(RenderUtil.screenGraphics, 0, 0, 0, 0);
            }
            fonts[6].setPalette(0);
            fonts[13].drawFrameAt(RenderUtil.screenGraphics, itemCount, 14, 27, 0);
            fonts[6].drawString(RenderUtil.screenGraphics, currentMessage, 14, 27, 36);
            tallyFinished = true;
            for (int i = 0; i < tallyValues.length; i++)
            {
                int label;
                // Row 2 switches to text 315 when its stat is at most 1.
                if ((label = 304 + i) == 306 && i == 2 && statValues[i] <= 1)
                {
                    label = 315;
                }
                fonts[6].drawString(RenderUtil.screenGraphics, textAt(label), 14, 61 + i * 13, 0);
                if (i == 0)
                {
                    fonts[6].drawString(RenderUtil.screenGraphics, formatTime(tallyValues[i]), 146, 61 + i * 13, 24);
                    // The shown value is statValues[0] / 1000. Above 20 it counts up in steps of a
                    // twentieth, so 125 rises by 6 per frame, and it is clamped at the target.
                    if (tallyValues[i] < statValues[i] / 1000)
                    {
                        if (statValues[i] / 1000 > 20)
                        {
                            tallyValues[i] += statValues[i] / 1000 / 20;
                        }
                        else
                        {
                            tallyValues[i]++;
                        }
                        if (tallyValues[i] > statValues[i] / 1000)
                        {
                            tallyValues[i] = statValues[i] / 1000;
                        }

                        tallyFinished = false;
                    }
                }
                else
                {
                    fonts[6].drawString(RenderUtil.screenGraphics, new StringBuffer().append(tallyValues[i]).append("").toString(), 146, 61 + i * 13, 24);
                    if (tallyValues[i] < statValues[i])
                    {
                        // These count by 1 until the tally passes 20, then by statValues / 20, and
                        // are clamped to the target.
                        if (tallyValues[i] > 20)
                        {
                            tallyValues[i] += statValues[i] / 20;
                        }
                        else
                        {
                            tallyValues[i]++;
                        }
                        if (tallyValues[i] > statValues[i])
                        {
                            tallyValues[i] = statValues[i];
                        }
                        tallyFinished = false;
                    }
                }
            }
            String bonusText = textAt(316);
            String wrappedBonus = fonts[6].wrapText(bonusText, 146);
            if (isBlinkOn())
            {
                // The bonus text blinks only on level 10 at difficulty 1, with bossDefeated set
                // and itemCount 2.
                if (currentLevel == 10 && difficulty == 1 && bossDefeated && itemCount == 2)
                {
                    fonts[6].drawString(RenderUtil.screenGraphics, wrappedBonus, 88, 190, 3);
                }
            }
            // tallyFinished is cleared again here and set only once animDelay has shrunk from 300
            // to 100 in steps of 20, which takes 10 frames. Mode 1 therefore accepts input only
            // after both the count-up and the badge animation have settled.
            if (tallyFinished)
            {
                tallyFinished = false;
                resultsAnim.setPosition(88, 144);
                animDelay -= 20;
                if (animDelay <= 100)
                {
                    animDelay = 100;
                    tallyFinished = true;
                }
                resultsAnim.scale = animDelay;
                resultsAnim.update(RenderUtil.frameDelta);
                resultsAnim.draw();
            }
        }
        if (mode == 3)
        {
            for (int j = 0; j < tallyValues.length; j++)
            {
                int[] tallies = tallyValues;
                statValues[j] = 0;
                tallies[j] = 0;
            }
            resultsAnim = null;
        }
    }

    private static void resetSaveBuffer()
    {
        if (levelHeader != null)
        {
            levelHeader = null;
        }
        // 16046 bytes is a 46-byte header plus room for 1000 actor records of 16 bytes each. Every
        // byte starts as -1, so unwritten slots read back as -1.
        levelHeader = new byte[16046];
        for (int i = 0; i < levelHeader.length; i++)
        {
            levelHeader[i] = -1;
        }
    }

    public static void saveGame()
    {
        // A buffer of the right size is reused and refilled with -1 instead of being reallocated.
        if (levelHeader == null || levelHeader.length != 16046)
        {
            resetSaveBuffer();
        }
        else
        {
            for (int i = 0; i < levelHeader.length; i++)
            {
                levelHeader[i] = -1;
            }
        }
        new StringBuffer().append("Save Level Info:").append(actorCount);
        RenderUtil.writeShort(levelHeader, 0, (short) camX);
        RenderUtil.writeShort(levelHeader, 2, (short) camY);
        RenderUtil.writeShort(levelHeader, 4, (short) actorCount);
        RenderUtil.writeShort(levelHeader, 6, (short) hero.typeId);
        // Positions are stored with their low 8 bits dropped and truncated to a short.
        RenderUtil.writeShort(levelHeader, 8, (short) (((Actor) hero).posX >> 8));
        RenderUtil.writeShort(levelHeader, 10, (short) (hero.posY >> 8));
        if (hero.heldObject != null)
        {
            RenderUtil.writeShort(levelHeader, 14, (short) ((Actor) hero).state);
            RenderUtil.writeShort(levelHeader, 12, (short) hero.animation.frame);
        }
        else if (hero.isHolding())
        {
            RenderUtil.writeShort(levelHeader, 14, (short) 36);
            RenderUtil.writeShort(levelHeader, 12, (short) hero.animation.frame);
        }
        else
        {
            RenderUtil.writeShort(levelHeader, 14, (short) 1);
            RenderUtil.writeShort(levelHeader, 12, (short) 0);
        }
        RenderUtil.writeInt(levelHeader, 16, ((Actor) hero).flags);
        RenderUtil.writeShort(levelHeader, 20, (short) hero.facing);
        RenderUtil.writeShort(levelHeader, 22, (short) hero.weaponId);
        RenderUtil.writeShort(levelHeader, 24, (short) hero.stats[9]);
        RenderUtil.writeShort(levelHeader, 26, (short) hero.stats[10]);
        RenderUtil.writeShort(levelHeader, 28, (short) hero.stats[11]);
        RenderUtil.writeShort(levelHeader, 30, (short) hero.stats[16]);
        RenderUtil.writeShort(levelHeader, 32, (short) hero.stats[17]);
        RenderUtil.writeShort(levelHeader, 34, (short) hero.stats[18]);
        RenderUtil.writeShort(levelHeader, 36, (short) hero.itemId);
        RenderUtil.writeShort(levelHeader, 38, (short) hero.stats[19]);
        // Once an actor at index i has status 0, writeLimit becomes i, and every later index above
        // it writes its record one 16-byte slot earlier than 46 + i * 16. Actors with status 0 are
        // never written themselves.
        int writeLimit = actorCount;
        for (int i = 0; i < actorCount; i++)
        {
            // Each actor record is 16 bytes: type, x, y, variant and state as shorts at +0 to +8,
            // flags as an int at +10 and facing as a short at +14. Record 0 starts at 46, after
            // the hero header.
            int offset = 46 + i * 16;
            if (i > writeLimit)
            {
                offset -= 16;
            }
            if (actors2[i] != null && ((Actor) actors2[i]).status == 0)
            {
                writeLimit = i;
            }
            if (actors2[i] != null && actors2[i].typeId != -1 && (((Actor) actors2[i]).flags & 0x8000) == 0 && ((Actor) actors2[i]).status != 0)
            {
                RenderUtil.writeShort(levelHeader, offset + 0, (short) actors2[i].typeId);
                // A status-1 actor in state 10 is set to state 0 on the live object before its
                // state is written.
                if (((Actor) actors2[i]).status == 1 && ((Actor) actors2[i]).state == 10)
                {
                    ((Actor) actors2[i]).state = 0;
                }
                int valueA = ((Actor) actors2[i]).posX >> 8;
                int valueB = actors2[i].posY >> 8;
                RenderUtil.writeShort(levelHeader, offset + 2, (short) valueA);
                RenderUtil.writeShort(levelHeader, offset + 4, (short) valueB);
                RenderUtil.writeShort(levelHeader, offset + 6, (short) actors2[i].getVariant());
                RenderUtil.writeShort(levelHeader, offset + 8, (short) ((Actor) actors2[i]).state);
                RenderUtil.writeInt(levelHeader, offset + 10, ((Actor) actors2[i]).flags);
                RenderUtil.writeShort(levelHeader, offset + 14, (short) actors2[i].facing);
            }
        }
    }

    private static boolean hasSave()
    {
        if (levelHeader == null || levelHeader.length != 16046)
        {
            return false;
        }
        short saveLength;
        // Offset 4 holds the actor count written by saveGame. A buffer that was only reset holds
        // 0xFF bytes there, which read as -1, so it counts as having no save.
        if ((saveLength = RenderUtil.readShort(levelHeader, 4)) <= 0)
        {
            return false;
        }
        return true;
    }
}
