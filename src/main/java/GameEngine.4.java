import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends RenderUtil {

    static boolean enabled = true;
    static Player2 hero;
    public static Actor2 activeActor;
    public static HintBubble activeEffect;
    public static Actor mount;
    public static Actor currentActor;
    public static int sceneTick;
    public static int lastScreen;
    public static int score = 0;
    public static int hudOffset;
    public static int nextSceneSub;
    public static int progressNum;
    public static boolean screenFlipped;
    public static boolean exitRequested = false;

    public static int menuMode;
    public static int menuOption;
    public static final int[] levelMapTiles = new int[]{107, 108, 79, 80, 71, 84};
    public static final int[] introMenuItems;
    public static final int[] doorFrames = new int[]{34, 35};
    public static boolean introActive;
    public static boolean backPressed;
    public static int lastMenuId;
    public static int counter;
    public static int menuIndex;
    static boolean isSubPanel;
    public static boolean isLoaded;
    public static final int[] bitmaskB;
    public static int cheatIndexB;
    static boolean introDone;
    public static boolean musicOn;
    public static int scrollSpeed;
    public static final int[][] layout;
    public static int cursorY;
    public static int menuState;
    public static int panelProgress;
    public static int bannerY;
    static Image backBuffer;
    static Image bannerShadow;
    static int bannerX2;
    public static int buttonFrameSet;
    public static int buttonAnimSet;
    public static int[][] themeButtons;
    static int fadeFrame;
    static int fadeStep;
    static int fadeLimit;
    static Image frameBuffer;
    static Graphics frameGraphics;
    static int lastLevel;
    public static boolean[] cheatToggles;
    public static boolean actionLatch;
    public static SpriteBank[] fonts;
    public static Sprite listWidget;
    public static String currentMessage;
    public static int pageIndex;
    public static long elapsedMs;
    public static short[] messageWidths;
    public static boolean needsRedraw;
    public static int savedLevel;
    public static int currentLevel;
    public static int levelCount;
    public static int[] heroStartPos;
    private static byte[] levelData;
    public static final int[] cheatMasks;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    static int tileCount;
    public static int bonusTime;
    public static int bonusPoints;
    static int fadeAlpha;
    static int fadeColor;
    static int flashTime;
    static int flashColor;
    static int blinkTime;
    static int waitTime;
    public static DialogBox activeDialog;
    public static int comboCount;
    static Sprite hudTopRight;
    public static int cheatTotal;
    static int[] statValues;
    public static int bonusFlags;
    static int popupTime;
    static int popupId;
    static int popupX;
    static int popupY;
    public static int soundTrack;
    public static boolean isPaused2;

    private void stepMainMenu(int step) throws Exception {
        if (step == 0) {
            openScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, doorFrames, doorFrames.length);
            MenuList.setLayout(-1, 5, 0);
            scrollToMenuItem(MenuList.itemCount);
            switch (menuOption) {
                case 1:
                    // Item 0 is the "on" entry (34) and item 1 the "off" entry (35), so the cursor
                    // starts on the flag's current value.
                    if (isPaused2) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
                    break;
                case 2:
                    if (isLoaded) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
            }
        }

        if (step == 1) {
            if (isKeyHeld(3332)) {
                playSfx(21);
            }
            MenuList.updateSelection();
            if (isKeyHeld(49184)) {
                // The top four bits of an item id are masked off so only the id part is compared
                // against 34 and 35.
                if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 34) {
                    switch (menuOption) {
                        case 1:
                            isPaused2 = true;
                            // Option 1 turns isPaused2 on and also starts a looped sound, option 2
                            // turns isLoaded on and plays a cue; choosing "off" for option 1 stops
                            // the first channel.
                            playSoundLooped(0, 0);
                            break;
                        case 2:
                            isLoaded = true;
                            playCue(300);
                    }
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 35) {
                    switch (menuOption) {
                        case 1:
                            stopFirstChannel();
                            isPaused2 = false;
                            break;
                        case 2:
                            isLoaded = false;
                    }
                }
                playSfx(20);
                // Confirm and back both leave for sub-scene 8; only confirm calls
                // changeMenuState(1).
                changeMenuState(1);
                menuMode = 4;
                nextSceneSub = 8;
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                nextSceneSub = 8;
            }
            tickInput(true);
        }

        if (step == 2) {
            if (!needsRedraw && !RenderUtil.repaintAll) {
                return;
            }
            drawBackground();
            switch (menuOption) {
                case 1:
                    MenuList.drawTitle(29, 4, 1, 0, 0);
                    break;
                case 2:
                    MenuList.drawTitle(98, 4, 1, 0, 0);
                    break;
            }
            MenuList.drawItems(5);
        }
    }

    /**
     * fromStart rebuilds the level from its data and clears timers; otherwise, unless in a menu
     * state, the objects are updated and the hero respawns in place, and statValues[2] counts that
     * retry.
     */
    private static void restartGame(boolean fromStart) {
        if (fromStart) {
            musicOn = true;
        }
        reloadData();
        removeAllActors();
        resetGame(false);
        // The open dialog is closed and dropped before bonuses are applied and the level reloads.
        if (activeDialog != null) {
            activeDialog.close();
        }
        activeDialog = null;
        applyBonuses();
        if (fromStart || !isInMenuState()) {
            resetSaveBuffer();
            loadAnimData(levelData);
            setScrollOffset(0);
            if (hero != null) {
                Player2.bounds[0] = 0;
                Player2.bounds[1] = 0;
                Player2.bounds[2] = heroStartPos[2];
                Player2.bounds[3] = heroStartPos[3];
                setScreenState(0);
            }
        } else {
            updateObjects();
            // This branch calls hero without a null check, unlike the branch above.
            hero.respawn();
        }
        if (fromStart) {
            clearTimers();
        } else {
            statValues[2]++;
        }
        clearMessage();
    }

    private static void applyBonuses() {
        // cheatMasks is indexed by currentLevel, so currentLevel must be a valid level index here.
        if (isBonusMask(cheatMasks[currentLevel])) {
            sendCommand(200, -5);
            sendCommand(201, 50);
        } else if (cheatMasks[currentLevel] == 1) {
            sendCommand(200, -8);
            sendCommand(201, -5);
        }

    }

    private void stepOptionsMenu(int step) throws Exception {
        if (step == 0) {
            openScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            scrollToMenuItem(MenuList.itemCount);
            MenuList.setItems(3, levelMapTiles, 11);
            MenuList.setLayout(3, 6, 0);
            if (sceneTick == 17) {
                MenuList.selection = 0;
            }
            stopFirstChannel();
        }

        if (step == 3) {
            // Step 3 stores the cursor in slot 3 so it can be restored when the list is shown
            // again.
            MenuList.savedSelection[3] = MenuList.selection;
        }

        if (step == 4) {
            counter = 0;
            MenuList.selection = 0;
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                pageIndex = 1;
                // Reached after a panel closes; counter 1 means the first answer was chosen, any
                // other value just returns to the list.
                if (lastMenuId == 109 && counter == 1) {
                    hudOffset = 2;
                    nextSceneSub = 6;
                    goToScreen(4);
                    return;
                }
                if (lastMenuId == 39 && counter == 1) {
                    stopAllSounds();
                    GloftSAN2.instance.destroyApp(true);
                    return;
                }
                if (lastMenuId == 41 && counter == 1) {
                    restartGame(true);
                    nextSceneSub = 17;
                    goToScreen(nextSceneSub);
                    return;
                }
            } else {
                if (isKeyHeld(3332)) {
                    playSfx(21);
                }
                MenuList.handleInput(true);
                if (isKeyHeld(49184)) {
                    playSfx(20);
                    // Each confirmed item either leaves through menuMode 4 with a target
                    // sub-scene, or opens a yes/no panel whose id (41, 109, 39) is matched in
                    // lastMenuId once backPressed is set.
                    if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 107) {
                        menuMode = 4;
                        nextSceneSub = 17;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 108) {
                        menuMode = 2;
                        isSubPanel = true;
                        openPanel(41, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 79) {
                        menuMode = 4;
                        nextSceneSub = 13;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 80) {
                        menuMode = 4;
                        nextSceneSub = 16;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 71) {
                        menuMode = 2;
                        isSubPanel = true;
                        openPanel(109, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 84) {
                        menuMode = 2;
                        isSubPanel = true;
                        openPanel(39, 0, true);
                    }
                } else if (isKeyHeld(65536)) {
                    playSfx(19);
                    menuMode = 4;
                    nextSceneSub = 17;
                }
                tickInput(true);
            }
        }

        if (step == 2) {
            needsRedraw = true;
            if (!needsRedraw && !RenderUtil.repaintAll) {
                return;
            }
            if (fonts[1] != null) {
                fonts[1].drawFrame(RenderUtil.graphics, 0, 0, 0, 0);
            }
            if (introActive) {
                // cursorY equals 24 + menuIndex only after a panel scroll; any other value, such
                // as one left by a list scroll, restarts the panel's opening animation.
                if (cursorY != 24 + menuIndex) {
                    scrollToPanel(menuIndex);
                }
                if (isSubPanel) {
                    drawPanelText(24, 68, menuIndex, counter == 1 ? 0 : 1, true, currentMessage);
                }
            } else if (lastScreen == -1) {
                scrollList(-100);
                MenuList.drawItems(6);
            }
        }

    }

    private static void stepVersionPanel(int step) throws Exception {
        if (step == 0) {
            openScreen(2, -1, false);
            currentMessage = getText(151);
            currentMessage = RenderUtil.formatText(currentMessage, RenderUtil.midlet.getAppProperty("MIDlet-Version"));
            messageWidths = fonts[5].wrapText(currentMessage, RenderUtil.getScreenWidth() - 20, 0);
            progressNum = RenderUtil.getScreenHeight() - 22;
            scrollSpeed = 2;
        }
        if (step == 4) {
            flipScreen();
            scrollSpeed = 2;
        }
        if (step == 1) {
            needsRedraw = true;
            if (isKeyHeld(65536)) {
                playSfx(19);
                resetSnow();
                goToScreen(6);

            } else if (isKeyDown(2304)) {
                scrollSpeed = 4;
            } else {
                scrollSpeed = 2;
            }
            // Height of one wrapped line; messageWidths[0] is used as the line count, so the text
            // is scrolled until its whole block has risen about 50 rows past the top of a 220-row
            // screen, e.g. 12-row lines and 10 lines stop at progressNum 50.
            int i_3 = fonts[5].getFontHeight() + fonts[5].getLineSpacing() + 1;
            // scroll the text up until it has left the screen, then start again from the bottom
            if (progressNum > 220 - i_3 * messageWidths[0] - 50) {
                progressNum -= scrollSpeed;
            } else {
                progressNum = RenderUtil.getScreenHeight() - 22;
            }
        }
        if (step == 2) {
            drawBackground();
            MenuList.drawHeader(82, 4, 1, 0, 0);
            messageWidths = fonts[5].wrapText(currentMessage, 156, 0);
            fonts[5].setPalette(1);
            fonts[5].drawWrappedText(RenderUtil.graphics, currentMessage, messageWidths, 88, progressNum, 0, 999, 17);
            // The header is redrawn inside a clip of the top 20 rows so scrolled text passing
            // under it is covered, then the full 176 x 220 clip is restored for the rain and the
            // bottom gradient.
            RenderUtil.setClip(0, 0, 176, 20);
            drawBackground();
            MenuList.drawHeader(82, 4, 1, 0, 0);
            RenderUtil.setClip(0, 0, 176, 220);
            renderRain(RenderUtil.graphics, -1431655766, scrollSpeed);
            RenderUtil.fillGradient(0, 165, 176, 55, -15448996, 0, 16);
        }
        if (step == 3) {
            resetSnow();
        }

    }

    private void stepShopPanel(int step) throws Exception {
        if (step == 0) {
            openScreen(-3, -2, false);
            initPopups();
            hudOffset = 3;
            // musicOn is a one-shot flag set by restartGame(true); it restarts the level track on
            // the next entry and is then cleared.
            if (sceneTick == 4 || musicOn) {
                playTrack(currentLevel);
                clearMessage();
            }
            if (musicOn) {
                musicOn = false;
            }
            lastLevel = currentLevel;
            MenuList.savedSelection[0] = 0;
        }
        if (step == 1) {
            updateWorld();
            // The || binds looser than &&: the key always triggers, while repaintAll alone
            // triggers only when actionLatch is clear, and setting the latch stops it from firing
            // again until step 4 clears it.
            if (isKeyHeld(32768) || RenderUtil.repaintAll && !actionLatch) {
                playSfx(20);
                actionLatch = true;
                RenderUtil.resetKeys();
                goToScreen(12);
            }
            if (isKeyHeld(65536) && activeActor != null && activeActor.isAlive() && ((Actor) activeActor).state != 4
                    && (activeActor.attachment == null || activeActor.attachment.finished) && activeEffect == null && hudTopRight != null && activeActor.interactive) {
                if (activeActor.interactive) {
                    if (!activeActor.grabbed && activeActor.target == null) {
                        if (activeActor.attachment != null) {
                            activeActor.attachment.release();
                            activeActor.attachment = null;
                        }
                        activeActor.grabbed = true;
                        activeActor.target = null;
                        ((Actor) activeActor).state = 0;
                        activeActor.toggled = false;
                        hudTopRight.setAnimation(23, 1);
                    }
                } else if (activeActor.attachment == null && !activeActor.grabbed) {
                    activeActor.toggled = !activeActor.toggled;
                    activeActor.route = null;
                    if (activeActor.toggled) {
                        hudTopRight.setAnimation(27, 1);
                    } else {
                        hudTopRight.setAnimation(22, 1);
                    }
                }
            }

            // Play time in statValues[0] only advances while no dialog is open.
            if (activeDialog == null) {
                statValues[0] += RenderUtil.scaleTime(RenderUtil.frameTime, 100);
            }

        }

        if (step == 2) {
            render();
        }

        if (step == 4) {
            actionLatch = false;
        }

        if (step == 5) {
            actionLatch = true;
        }

    }

    private static void initLevelLayout() {
        panelProgress = 0;
        menuState = 0;
        cursorY = 50 + 10;
        bannerY = 0;
        // Only rows 1 and 2 are tested, so any level at or beyond layout[2][0] selects row 2 and
        // anything below layout[1][0] stays on row 0.
        if (currentLevel >= layout[2][0]) {
            bannerY = 2;
        } else if (currentLevel >= layout[1][0]) {
            bannerY = 1;
        }

        // fadeFrame equal to fadeStep marks the row-choosing phase; fadeLimit marks choosing a
        // level within the row.
        fadeFrame = fadeStep;
        // The overlay images are made only when missing; both come from the same pixel array,
        // which is large enough for the 20 x 220 and 6 x 220 sizes.
        if (backBuffer == null || bannerShadow == null) {
            int[] pixels = new int[20 * 220];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 637534207;
            }

            backBuffer = Image.createRGBImage(pixels, 20, 220, true);
            bannerShadow = Image.createRGBImage(pixels, 6, 220, true);
        }
        bannerX2 = 176;
    }

    private void scrollToMenuItem(int index) {
        setMenuScroll(index, 0);
    }

    private static void setMenuScroll(int index, int value) {
        // Each list item adds 20 rows to a base of 60, e.g. 2 items give cursorY = 100; menuState
        // and panelProgress are reset so drawing starts over.
        cursorY = 50 + 10 + 10 * 2 * index;
        menuState = value;
        panelProgress = 0;
    }

    private void scrollToPanel(int index) {
        setPanelScroll(index, 2);
    }

    private static void setPanelScroll(int index, int value) {
        // Panel heights are 24 plus the index with no per-item factor, which is the value the
        // options screen compares cursorY against.
        cursorY = 24 + index;
        menuState = value;
        panelProgress = 0;
    }

    private static boolean drawPanelText(int x, int y, int w, int index, boolean showList, String text) {
        // The w argument receives the panel height (callers pass menuIndex), so half is half of
        // it; an odd w leaves one row that the w % 2 check below draws.
        int half = w / 1 / 2;
        switch (menuState) {
            case 2:
                // panel is still opening: grow it a few rows per frame
                int offset = (half - panelProgress) * 1;
                fonts[10].drawModuleFrame(RenderUtil.graphics, 6, 0, x, y + offset, 0);
                if (offset > 0) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + offset, 0);
                }
                fonts[10].drawModuleFrame(RenderUtil.graphics, 7, 0, x, y + cursorY - 12 - offset, 0);
                for (int j = 0; j < panelProgress; j++) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + (half - j) * 1, 0);
                    if (j != 0) {
                        fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + (half + j) * 1, 0);
                    }
                }
                // The panel opens by 4 rows per frame until panelProgress reaches half, e.g. w =
                // 40 gives half = 20 and the open state after 5 frames; this branch always returns
                // false, so callers can tell "still opening" from "drawn".
                panelProgress += 2 * 2;
                if (panelProgress >= half) {
                    menuState = 3;
                }
                return false;
            // States 3 and 4 both draw the whole panel, then state 4 is set and true returned; any
            // menuState other than 2, 3 or 4 draws nothing and returns false.
            case 3:
            case 4:
                if (listWidget != null) {
                    listWidget.update(RenderUtil.frameTime);
                }
                fonts[10].drawModuleFrame(RenderUtil.graphics, 6, 0, x, y - 0, 0);
                if (lastMenuId == 28 || lastMenuId == 39 || lastMenuId == 109 || lastMenuId == 41) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 7, 0, x, y + cursorY - 12 + 0, 0);
                } else if (lastMenuId == 42) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 7, 0, x, y + cursorY - 12 + 0, 0);
                } else if (lastMenuId == 100) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 7, 0, x, y + cursorY - 12 + 0, 0);
                } else {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 7, 0, x, y + cursorY - 12, 0);
                }
                for (int j = 0; j < half; j++) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + (half - j) * 1, 0);
                    if (j != 0) {
                        fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + (half + j) * 1, 0);
                    }
                }
                fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12, 0);
                if (w % 2 > 0) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, 8, 0, x, y + 12 + 2 * half * 1 + 0, 0);
                }
                for (int j = 0; j < themeButtons[buttonFrameSet].length; j++) {
                    fonts[10].drawModuleFrame(RenderUtil.graphics, themeButtons[buttonFrameSet][j], 0, j == 0 ? 0 : 176, 146, 0);
                }
                // The list widget is made once and reused; its animation is replaced only when it
                // has ended or no longer matches the entry for the current index, so it is not
                // restarted every frame.
                if (showList) {
                    if (listWidget == null) {
                        listWidget = new Sprite(fonts[10], 0, 0);
                        listWidget.setAnimation(index == 0 ? 5 : 3, -1);
                    }
                    // Index 0 places the widget at x 0 and any other index at x 176, the same two
                    // x positions the theme buttons above use.
                    listWidget.setPosition(index == 0 ? 0 : 176, 146);
                    listWidget.paint();
                    if (listWidget.isAnimationDone() || listWidget.animationId != themeButtons[buttonAnimSet][index]) {
                        listWidget.setAnimation(themeButtons[buttonAnimSet][index], -1);
                    }
                }
                fonts[6].setPalette(0);
                fonts[6].drawWrappedText(RenderUtil.graphics, text, messageWidths, 88, y + (cursorY >> 1), 0, 100, 3);
                // counter picks the highlighted answer: 1 highlights the text at x 29 and 0 the
                // one at x 147; the options screen acts on the panel only when counter is 1.
                fonts[6].setPalette(counter == 1 ? 4 : 0);
                fonts[6].drawString(RenderUtil.graphics, getText(6), 29, 157, 6);
                fonts[6].setPalette(counter == 0 ? 4 : 0);
                fonts[6].drawString(RenderUtil.graphics, getText(7), 147, 157, 10);
                menuState = 4;
                return true;
        }
        return false;
    }

    private static boolean isBlinkOn() {
        // Bit 0x200 of the clock flips every 512 ms, giving a 1024 ms on/off blink.
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }

    private void stepHelpScreen(int step) throws Exception {
        if (step == 0) {
            openScreen(-1, -1, false);
            openPanel(28, 1, false);
            introActive = true;
            pageIndex = 1;
            elapsedMs = 0L;
            scrollToPanel(menuIndex);
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                if (lastMenuId == 28) {
                    // For panel 28, the first answer turns isPaused2 on with its looped sound and
                    // the second turns it off.
                    if (counter == 1) {
                        isPaused2 = true;
                        playSoundLooped(0, 0);
                    } else {
                        isPaused2 = false;
                    }
                }
            }

            if (isKeyHeld(16416)) {
                goToScreen(6);
            }

        }

        if (step == 3) {
            MenuList.resetMenu(0);
        }

        if (step == 4) {
            counter = 1;
        }

        if (step == 2) {
            if (introActive) {
                drawBackground();
            } else {
                MenuList.drawBackdrop(0, 0, 0, 0);
            }
            if (introActive) {
                drawPanelText(22, 75, menuIndex, counter == 1 ? 0 : 1, true, getText(28));
            } else if (isBlinkOn()) {
                MenuList.drawTitle(38, 0, 1, 0, 0);
            }
        }
    }

    private void stepModeSelect(int step) throws Exception {
        if (step == 0) {
            openScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;

            MenuList.setItems(2, introMenuItems, introMenuItems.length);
            MenuList.setLayout(2, 5, 0);
            // Items 97 and 57 stay in the list but are hidden from it.
            MenuList.setItemHidden(97, true);
            MenuList.setItemHidden(57, true);
            scrollToMenuItem(MenuList.itemCount);
            MenuList.selection = 0;

        }

        if (step == 3) {
            MenuList.savedSelection[2] = MenuList.selection;
        }


        if (step == 1) {
            if (isKeyHeld(3332)) {
                playSfx(21);
            }
            MenuList.updateSelection();
            if (isKeyHeld(49184)) {
                playSfx(20);
                // menuOption decides which flag the on/off screens edit: 29 sets 1 and 98 sets 2,
                // matching the titles those screens draw.
                if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 29) {
                    menuMode = 4;
                    nextSceneSub = 14;
                    menuOption = 1;
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 98) {
                    menuMode = 4;
                    nextSceneSub = 14;
                    menuOption = 2;
                }
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                nextSceneSub = 12;
            }
            tickInput(true);
        }

        if (step == 2) {
            if (!needsRedraw && !RenderUtil.repaintAll) {
                return;
            }
            if (fonts[1] != null) {
                fonts[1].drawFrame(RenderUtil.graphics, 0, 0, 0, 0);
            }
            fonts[6].setPalette(0);
            MenuList.drawTitle(79, 4, 1, 0, 0);
            MenuList.drawItems(5);
        }
    }

    private void stepDifficultySelect(int step) throws Exception {
        if (step == 0) {
            openScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, doorFrames, doorFrames.length);
            MenuList.setLayout(-1, 5, 0);
            scrollToMenuItem(MenuList.itemCount);
            switch (menuOption) {
                case 1:
                    if (isPaused2) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
                    break;
                case 2:
                    if (isLoaded) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
            }
        }
        if (step == 1) {
            if (isKeyHeld(3332)) {
                playSfx(21);
            }
            MenuList.updateSelection();
            if (isKeyHeld(49184)) {
                if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 34) {
                    switch (menuOption) {
                        case 1:
                            isPaused2 = true;
                            break;
                        case 2:
                            isLoaded = true;
                            playCue(300);
                            break;
                    }
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 35) {
                    switch (menuOption) {
                        case 1:
                            stopFirstChannel();
                            isPaused2 = false;
                            break;
                        case 2:
                            isLoaded = false;
                            break;
                    }
                }
                playSfx(20);
                changeMenuState(1);
                menuMode = 4;
                nextSceneSub = 13;
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                nextSceneSub = 13;
            }
            tickInput(true);
        }
        if (step == 2) {
            if (!needsRedraw && !RenderUtil.repaintAll) {
                return;
            }
            drawBackground();
            fonts[6].setPalette(0);
            switch (menuOption) {
                case 1:
                    MenuList.drawTitle(29, 4, 1, 0, 0);
                    break;
                case 2:
                    MenuList.drawTitle(98, 4, 1, 0, 0);
                    break;
            }

            MenuList.drawItems(5);
        }
    }

    private void stepLevelPreview(int step) throws Exception {
        if (step == 0) {
            openScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            initLevelLayout();
            frameBuffer = Image.createImage(176, 220);
            frameGraphics = frameBuffer.getGraphics();
        }

        if (step == 3) {
            // Dropping these lets initLevelLayout rebuild the overlay images on the next entry,
            // since it creates them only when null.
            frameBuffer = null;
            frameGraphics = null;
            bannerShadow = null;
            backBuffer = null;
        }
        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                pageIndex = 1;
            }
            updateLevelCursor();
        }

        if (step == 2) {
            if (!needsRedraw && !RenderUtil.repaintAll) {

            } else if (fadeFrame == fadeStep) {
                // render the map into the off-screen buffer, then show it
                Graphics savedGraphics = RenderUtil.graphics;
                RenderUtil.graphics = frameGraphics;
                MenuList.drawBackdrop(3, 0, 0, 0);
                drawLevelMap();
                drawLevelPreview();
                RenderUtil.graphics = savedGraphics;
                RenderUtil.graphics.drawImage(frameBuffer, 0, 0, 0);
            } else {
                RenderUtil.graphics.drawImage(frameBuffer, 0, 0, 0);
                drawMenuCursor();
            }
        }

    }

    private static int findUnlockedLevel(int row) {
        // Returns the first level in the row whose cheatToggles entry is set, or -1 when none are.
        for (int i = 0; i < layout[row].length; i++) {
            if (cheatToggles[layout[row][i]]) {
                return layout[row][i];
            }
        }
        return -1;
    }


    private void updateLevelCursor() {
        if (fadeFrame == fadeStep) {
            if (isKeyHeld(6416)) {
                playSfx(21);
                if (bannerY > 0) {
                    bannerY--;
                } else {
                    // Moving up from row 0 wraps to the last row, then rows whose first level is
                    // not below cheatTotal are skipped downward.
                    bannerY = layout.length - 1;
                }
                while (cheatTotal <= layout[bannerY][0]) {
                    bannerY--;
                }
                currentLevel = findUnlockedLevel(bannerY);
            }
            if (isKeyHeld(9284)) {
                playSfx(21);
                // A row is entered only if one past its last level is still below cheatTotal;
                // otherwise the selection wraps to row 0.
                if (layout[bannerY][layout[bannerY].length - 1] + 1 < cheatTotal) {
                    bannerY++;
                } else {
                    bannerY = 0;
                }
                currentLevel = findUnlockedLevel(bannerY);
            }
            if (isKeyHeld(49184)) {
                playSfx(20);
                fadeFrame = fadeLimit;
                menuState = 2;
                panelProgress = 0;
                cursorY = 24;
                // A level left over from another row is replaced by the first unlocked level of
                // the chosen row.
                if (currentLevel < layout[bannerY][0] || currentLevel > layout[bannerY][layout[bannerY].length - 1]) {
                    currentLevel = findUnlockedLevel(bannerY);
                }
            }
            if (isKeyHeld(65536)) {
                playSfx(19);
                goToScreen(6);
            }
        } else if (fadeFrame == fadeLimit && menuState == 3) {
            if (isKeyHeld(1028)) {
                playSfx(21);
                currentLevel--;
                // Stepping below the row's first unlocked level snaps to the row's first entry.
                if (currentLevel < findUnlockedLevel(bannerY)) {
                    currentLevel = layout[bannerY][0];
                }
            }
            if (isKeyHeld(2304)) {
                playSfx(21);
                if (currentLevel < layout[bannerY][layout[bannerY].length - 1]) {
                    // advance to the next unlocked level of this row
                    int idx = currentLevel;
                    while (idx < layout[bannerY][layout[bannerY].length - 1]) {
                        if (cheatToggles[++idx]) {
                            currentLevel = idx;
                            break;
                        }
                    }
                }
            }
            if (isKeyHeld(49184)) {
                playSfx(20);
                nextSceneSub = 17;
                hudOffset = 1;
                goToScreen(4);
            }
            if (isKeyHeld(65536)) {
                playSfx(19);
                fadeFrame = fadeStep;
                bannerX2 = 176;
                // Going back restores the row holding currentLevel; row 0 is never tested here, so
                // bannerY stays unchanged when no higher row matches.
                for (int idx = layout.length - 1; idx > 0; idx--) {
                    if (currentLevel >= layout[idx][0]) {
                        bannerY = idx;
                        return;
                    }
                }
            }
        }
    }


}
