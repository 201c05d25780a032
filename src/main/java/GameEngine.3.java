import javax.microedition.lcdui.Image;

public final class GameEngine extends RenderUtil {
    static boolean enabled = true;
    static Player2 hero;
    public static Actor2 activeActor;
    public static HintBubble activeEffect;
    public static Actor currentActor;
    public static int levelIndex2;
    public static int lastScreen;
    public static boolean dimScreen;
    public static int elapsedTicks;
    public static int hudOffset;
    public static int nextSceneSub;
    public static int progressNum;
    public static int introTick;
    public static boolean fireHeld2;
    public static boolean exitRequested = false;
    public static int menuMode;
    public static int menuOption;
    public static int menuMode2;
    public static final int[] iconIds = {303, 106, 73, 45, 79, 301, 80, 82, 84};
    public static final int[] difficultyItems = {58, 59, 60};
    public static final int[] introMenuItems;
    public static boolean introActive;
    public static boolean backPressed;
    public static int lastMenuId;
    public static int counter;
    public static int menuIndex;
    static boolean isSubPanel;
    public static boolean isLoaded;
    public static final int[] cheatCodeA;
    public static final int[] cheatCodeB;
    public static int cheatIndexA;
    public static int cheatIndexB;
    public static int[] enemyStates;
    static boolean introDone;
    public static int menuX;
    public static boolean hasProgress;
    public static final int[][] stageData;
    public static int listHeight;
    public static int bannerX;
    public static int bannerY;
    public static int offsetX;
    static Image backBuffer;
    static int offsetY;
    public static int rowOffset;
    public static int colOffset;
    static int panelWidth;
    static int panelHeight;
    static int panelStep;
    static int lastLevel;
    public static int fontSize;
    public static boolean actionLatch;
    public static Image[] iconImages;
    public static FontMetrics[] fonts;
    public static FontMetrics[] sprites;
    public static String currentMessage;
    public static int pageIndex;
    public static long elapsedMs;
    public static short[] messageWidths;
    public static boolean needsRedraw;
    public static int levelIndex;
    public static int currentLevel;
    public static int difficulty;
    public static boolean allLevelsBeaten;
    public static boolean hasStageSteps;
    public static final int[] stageTypes;
    private static int pendingTicks;
    public static int camX;
    public static int camY;
    public static int cursorY;
    public static int cursorZ;
    public static int entityCount;
    private static int shakeX;
    private static int shakeY;
    static int actorCount;
    static int actorCount2;
    static int drawCount;
    public static int cueIndex;
    public static int scaleDivisor;
    public static int hintIndex;
    public static int hintTimer;
    public static int waveIndex;
    public static int waveTimer;
    public static int spawnTimer;
    static int inputDelay;
    static int bonusCount;
    public static boolean freeCamera;
    public static boolean showTileGrid;
    static int shakeTimer;
    private static int busyTimer;
    public static int bubbleTimer;
    public static int scoreValue;
    public static int bestScore;
    public static Dialog activeDialog;
    public static int comboCount;
    public static boolean fadeActive;
    public static boolean canFire;
    private static int bannerTimer;
    public static int dialogTimer;
    public static int effectCount;
    public static int scrollLimit;
    static int itemCount;
    static int bannerY2;
    static int enemyOriginY;
    public static int unlockedCount;
    public static int messageTimer;
    public static int messageLine;
    static int blinkTimer;
    static int blinkPhase;
    static int animFrame;
    public static int animTimer;
    public static int bonusTimer;
    public static int lastSlot;
    public static boolean isPaused2;
    static boolean redrawBackground;

    private void render() {
        // The clip is reset to the whole screen first, so a clip left by an earlier draw does not
        // cut off this frame.
        setClip(0, 0, RenderUtil.screenWidth(), RenderUtil.screenHeight());
        drawHud();
        refreshScene();

        if (showTileGrid) {
            drawTileGrid();
        }

        // All level drawing is skipped while the free camera is on, and it runs only on screen 17.
        if (!freeCamera && levelIndex2 == 17) {
            if (hero != null && hero.sprite != null
                    && hero.sprite.frame == sprites[14]) {
                hero.sprite.advance();
            }

            if (((Actor) hero).kind == 18 && hero.stage == 3) {
                hero.draw(gfx);
            }

            updateEffect();
            drawLevelHud(gfx);

            if (hasStageSteps) {
                if (stageTypes[currentLevel] == 1) {
                    if (canFire || bannerTimer > 0) {
                        drawSlideBanner(gfx, -1);
                    }
                } else if (stageTypes[currentLevel] == 3) {
                    drawEnemies();
                }
            }

            if (((Actor) hero).kind == 38) {
                renderMenu(gfx);
            } else if (dialogTimer <= 0 && busyTimer == 0 && activeEffect == null) {
                drawPopups(gfx);
            }

            drawActors(gfx);
            // The red border shows for as many rendered frames as bubbleTimer holds.
            if (bubbleTimer > 0) {
                drawFlashBorder(0xFF0000);
                bubbleTimer--;
            }
            updateFlash();
            drawFade(gfx);
            if (activeEffect != null) {
                activeEffect.paint();
            }
            drawDialog();
        }

        if (hero != null && hero.dying) {
            screenGraphics().setColor(0);
            // Black fill over the whole 176x220 screen, with the image centred at 88,110.
            screenGraphics().fillRect(0, 0, 176, 220);
            drawActor(screenGraphics(), backgroundImage(), 88, 110);
            holdFrames(4);

            if (hero.hp == -1) {
                drawMenuOverlay();
            }
        }

        drawDialogFrame(gfx);
        drawForeground();
        renderTransition(gfx);

        if (activeDialog != null) {
            activeDialog.draw(gfx);
        }
        if (effectCount != 0) {
            renderEffect(gfx);
        }

        // When a running fade completes, the screen that lastScreen names is entered.
        if (fadeActive && fadeFinished()) {
            endFade();
            switchScreen(lastScreen);
        }

        if (redrawBackground) {
            drawOverlay(0);
            // The background overlay is redrawn once and then the request is cleared.
            redrawBackground = false;
        }

        if (dimScreen) {
            // 0x80 in the alpha byte makes this a half-transparent black over the whole screen.
            setOverlayColor(0x80000000);
            fillOverlay(gfx, 0, 0, 176, 220);
        }

        drawMessage(screenGraphics());
        runLoadingBar();
        resetAll();
    }

    private static void updateWorld() {
        if (activeEffect != null) {
            activeEffect.update();

            if (isKeyHeld(65536) && activeDialog != null
                    && activeDialog.ready && activeDialog.done) {
                playSfx(19);
                activeDialog.finish();
                activeDialog.done = true;
                activeEffect.clear();
                HintBubble.releaseSprites();
                activeEffect = null;
                return;
            }

            // An effect that has stopped is dropped here, so render and updateWorld stop calling
            // it.
            if (!activeEffect.active) {
                activeEffect = null;
            }
        }

        // Free camera: the keys scroll the view and drag the hero along with it.
        if (freeCamera) {
            if (isKeyDown(1028)) {
                camY -= 15;
                if (hero != null) {
                    // The hero moves 15 << 8 = 3840 units, which is the same 15 pixels the camera
                    // moved, in the hero's shifted scale.
                    hero.moveY -= 15 << 8;
                }
            } else if (isKeyDown(2304)) {
                camY += 15;
                if (hero != null) {
                    hero.moveY += 15 << 8;
                }
            } else if (isKeyDown(4112)) {
                camX -= 15;
                if (hero != null) {
                    ((Actor) hero).x -= 15 << 8;
                }
            } else if (isKeyDown(8256)) {
                camX += 15;
                if (hero != null) {
                    ((Actor) hero).x += 15 << 8;
                }
            }

            if (hero != null) {
                ((Actor) hero).x = clamp(((Actor) hero).x, camX << 8,
                    (camX + 176) << 8);
                hero.moveY = clamp(hero.moveY,
                    camY << 8, (camY + 220) << 8);
            }

            // An idle activeActor is snapped onto the hero and its jump offsets are zeroed, so it
            // travels with the dragged view instead of being left behind.
            if (activeActor != null && activeActor.isIdle()) {
                ((Actor) activeActor).x = ((Actor) hero).x;
                activeActor.moveY = hero.moveY;
                activeActor.jumpX = 0;
                activeActor.jumpY = 0;
            }

            // pendingTicks is parked at zero while the camera and players update, then restored,
            // so a free-camera frame leaves the pending tick count exactly as it found it. The
            // early return also skips shake, the other actors, effect tails and the fade.
            int savedTicks = pendingTicks;
            pendingTicks = 0;
            updateCamera2();
            Player2.pendingAction = true;
            updatePlayers();
            pendingTicks = savedTicks;
            return;
        }

        if (shakeX != 0 || shakeY != 0) {
            updateShake();
        }

        updateCamera2();
        Player2.pendingAction = true;
        updateAllActors();
        renderEffectTail();
        updateFade();
    }

    private static boolean checkCheatCode() {
        // Each sequence keeps its own index. A frame where the expected key is not reported sends
        // that index back to 0, even if the key matches the first entry. When A completes, B is
        // not checked in that call.
        if (isKeyHeld(cheatCodeA[cheatIndexA])) {
            cheatIndexA++;

            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                menuMode = 2;
                showText(getText(102));
                return true;
            }
        } else {
            cheatIndexA = 0;
        }

        if (isKeyHeld(cheatCodeB[cheatIndexB])) {
            cheatIndexB++;

            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                menuMode = 2;
                showText(getText(103));
                return true;
            }
        } else {
            cheatIndexB = 0;
        }

        return false;
    }

    private static void drawTileGrid() {
        int tileW = 15;
        int tileH = 15;
        // Integer division gives the tile under the top-left corner. The inclusive end bounds also
        // draw the partly visible tiles at the right and bottom. For example, camX 20 covers
        // columns 1 to 13, starting at x = -5.
        int startCol = (camX + 0) / tileW;
        int startRow = (camY + 0) / tileH;
        int endCol = (camX + 176 + 0) / tileW;
        int endRow = (camY + 220 + 0) / tileH;
        int xBase = startCol * tileW - camX;
        int x = xBase;
        for (int col = startCol; col <= endCol; x += tileW, col++) {
            int y = startRow * tileH - camY;
            for (int row = startRow; row <= endRow; y += tileH, row++) {
                drawTileCell(x, y);
            }
        }
    }

    private static void drawTileCell(int x, int y) {
        // The screen position is turned back into world coordinates, so the cell matches the tile
        // that drawTileGrid stepped onto.
        int tileIndex = tileAt((x + camX) / 15, (y + camY) / 15);
        int id;
        // Only positive tile ids are drawn. The id also indexes enemyStates, so it must stay below
        // that array's length.
        if ((id = tileIndex) > 0) {
            setDrawColor(enemyStates[id]);
            drawBox(x, y, 15, 15);
            gfx.drawString((new StringBuffer()).append("").append(id).toString(), x + 7,
                y + 7, 0);
        }
    }

    private static void loadStep(int step) throws Exception {
        if (step == 0) {
            resetPlayerSlots();
            openArchive("/1", 0, 1);
            setEncoding("UTF-8");

            iconImages = new Image[1];
            fonts = new FontMetrics[15];
            isPaused2 = false;
            isLoaded = false;
            actionLatch = false;
            fontSize = 10;
            RenderUtil.initDisplay();
            initPopups();

            try {
                // MIDP returns null for an attribute that is not defined. The resulting exception
                // is caught, so only an explicit "0" turns enabled off.
                enabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception ex) {
                enabled = true;
            }
        }

        if (step == 1) {
            switchScreen(2);
        }

        if (step == 4) {
            actionLatch = false;
        }

        if (step == 5) {
            actionLatch = true;
        }
    }

    private static void stageStep(int step) throws Exception {
        if (step == 0) {
            // The font is loaded only if it is not already present. Step 3 nulls it, so the next
            // entry reloads it.
            if (fonts[0] == null) {
                openResource("/5");
                fonts[0] = loadFont(0, 1, true, true);
                closeResource();
            }

            needsRedraw = true;
            openArchive("/1", 0, 1);
            currentLevel = 0;
            difficulty = 0;
            progressNum = 0;
            introTick = 0;
        }

        // The screen moves on only after 4000 elapsed ticks.
        if (step == 1 && elapsedTicks > 4000) {
            nextSceneSub = 3;
            hudOffset = 0;
            switchScreen(4);
        }

        if (step == 2) {
            setDrawColor(0);
            fillBox(0, 0, RenderUtil.screenWidth(), RenderUtil.screenHeight());
            fonts[0].drawFrame(gfx, 0, 0, 88, 110, 0);
            fonts[0].drawFrame(gfx, 2, 0, 88, 110, 0);
            drawLoadingIcon();
        }

        if (step == 3) {
            progressNum = 0;
            fonts[0] = null;
            currentLevel = 0;
            stopAllChannels();
        }
    }

    private static void drawLoadingIcon() {
        if (fonts[13] == null) {
            openResource("/6");
            fonts[13] = loadFont(6, 1, true, true);
            closeResource();
        }

        MenuList.setFont(7, fonts[13]);
    }

    private static void battleStep(int step) throws Exception {
        if (step == 0) {
            setScreen(-1, -1, false);
            resetStage();
            stopFirstChannel();

            if (fonts[5] != null) {
                fonts[5].setStyle(0);
            }

            if (nextSceneSub == 17) {
                currentMessage = getText(238 + currentLevel);

                // A missing text becomes an empty string so that measure and drawWrapped always
                // get a string.
                if (currentMessage == null) {
                    currentMessage = "";
                }

                messageWidths = fonts[5].measure(currentMessage, 164, 0);
                // Translucent full-screen backdrop behind the level intro text.
                int[] buf = new int[176 * 220];
                for (int i = 0; i < buf.length; ++i) {
                    buf[i] = 0x881C2449;
                }
                backBuffer = Image.createRGBImage(buf, 176, 220, true);
            }
        }

        if (step == 3) {
            hudOffset = 3;
            backBuffer = null;
        }

        if (step == 1) {
            if (nextSceneSub == 17 && fireHeld2) {
                if (isKeyHeld(16416)) {
                    playSfx(20);
                    // switchScreen reads nextSceneSub before it is set to -1. The -1 then makes
                    // step 2 return before the progress bar is drawn.
                    switchScreen(nextSceneSub);
                    nextSceneSub = -1;
                }
            }

            flushStage();
            checkFinished();
        }

        if (step == 2) {
            if (fonts[1] != null && hudOffset != 0) {
                fonts[1].drawFrame(gfx, 1, 0, 88, 110, 0);
                drawScreenTitle();
            } else {
                setDrawColor(0);
                fillBox(0, 0, 176, 220);
            }

            int barWidth;
            // The bar fills in proportion to progressNum / introTick and is capped at 132, so
            // going past the total still shows a full bar. For example, 30 of 60 gives 66.
            // introTick must be nonzero here.
            if ((barWidth = 132 * progressNum / introTick) > 132) {
                barWidth = 132;
            }

            if (fonts[6] != null) {
                if (nextSceneSub == 17) {
                    if (backBuffer != null) {
                        gfx.drawImage(backBuffer, 0, 0, 0);
                    }

                    fonts[5].align = -1;
                    fonts[5].drawWrapped(
                        gfx, currentMessage, messageWidths, 88, 99, 0, 100, 3);

                    if (fireHeld2) {
                        if (isBlinkOn()) {
                            MenuList.drawTitle(38, 0, 1, 0, 14);
                        }

                        // While fire is held on the level intro, the prompt only blinks and the
                        // progress bar is not drawn.
                        return;
                    }

                    fonts[6].drawText(gfx, getText(36), 88, 203, 3);
                } else if (getText(36) != null && !fireHeld2) {
                    fonts[6].drawText(gfx, getText(36), 88, 203, 3);
                }
            }

            if (nextSceneSub == -1) {
                return;
            }

            setDrawColor(0xFFFFFF);
            // The 132x4 outline at x 22 is centred on the 176-wide screen. The fill starts one
            // pixel inside it and is barWidth - 1 wide, so a full bar stays within the outline.
            drawBox(22, 210, 132, 4);
            setDrawColor(9437184);
            fillBox(22 + 1, 210 + 1, barWidth - 1, 3);
        }
    }

    private static int getWeaponType() {
        int type = 0;

        // The first matching bit wins, in this order. No match returns 0. The masks are the same
        // key masks that scroll the free camera.
        if ((bonusCount & 65536) != 0) {
            type = 26;
        } else if ((bonusCount & 4112) != 0) {
            type = 23;
        } else if ((bonusCount & 8256) != 0) {
            type = 24;
        } else if ((bonusCount & 1028) != 0) {
            type = 21;
        } else if ((bonusCount & 2304) != 0) {
            type = 32;
        } else if ((bonusCount & 32768) != 0 || (bonusCount & 16416) != 0) {
            type = 25;
        }

        return type;
    }

    private static void titleStep(int step) throws Exception {
        if (step == 0) {
            setScreen(-1, -1, false);
            ScreenSetup.begin(getText(36), 0);
            introDone = true;
            stopFirstChannel();
        }

        if (step == 1) {
            if (ScreenSetup.handleKey(getWeaponType())) {
                switchScreen(6);
            }
        }

        if (step == 2) {
            ScreenSetup.paint(gfx);
        }
    }

    private static void optionsStep(int step) throws Exception {
        if (step == 0) {
            setScreen(-1, 0, false);
        }

        if (step == 1 && isKeyHeld(49184)) {
            switchScreen(22);
        }

        if (step == 2) {
            MenuList.drawBackground(8, 0, 0, 0);
            drawScreenTitle();
            setDrawColor(-1);

            String text = getText(311);
            fonts[6].setStyle(0);
            fonts[6].drawWrapped(
                gfx, text,
                fonts[5].measure(text, 146, 0x89), 88,
                110, 0, 4, 3);

            if (isBlinkOn()) {
                MenuList.drawTitle(38, 0, 1, 0, 0);
            }
        }
    }

    private void mainMenuStep(int step) throws Exception {
        if (step == 0) {
            // Once set, hasProgress stays true for the rest of the run.
            hasProgress = hasProgress || unlockedCount > 1;
            setScreen(-1, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            scrollToMenuItem(MenuList.scrollTarget);
            // Centres the list around y 76. For example, listHeight 40 gives menuX 56.
            menuX = 76 - (listHeight >> 1);
            playSoundLooped(0, 0);
            MenuList.setItems(0, iconIds, 5);

            // Exactly one of 106 and 303 gets the flag, depending on hasProgress.
            if (!hasProgress) {
                MenuList.setItemFlag(106, true);
            }

            if (hasProgress) {
                MenuList.setItemFlag(303, true);
            }

            if (!ScreenSetup.isAvailable()) {
                MenuList.setItemFlag(301, true);
            }

            MenuList.layout(0, 5, 0);
        }

        if (step == 3) {
            // The cursor is kept in savedCursor[0] so that the list reopens at the same item.
            MenuList.savedCursor[0] = MenuList.cursor;
        }

        if (step == 4) {
            counter = 0;
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                pageIndex = 1;

                // The ids checked here match those passed to startLevel below: 39 from item 84 and
                // 42 from item 73. The action fires only when counter is 1.
                if (lastMenuId == 39 && counter == 1) {
                    exitApp();
                    return;
                }

                if (lastMenuId == 42 && counter == 1) {
                    menuMode = 4;
                    nextSceneSub = 11;
                    menuMode2 = 6;
                    clearEffects();
                    setMode(3);
                    MenuList.savedCursor[1] = 0;
                }
            } else {
                checkCheatCode();

                if (isKeyHeld(3332)) {
                    playSfx(21);
                }

                MenuList.updateScroll(true);
                int item = MenuList.selectedItem();

                if (isKeyHeld(49184)) {
                    playSfx(20);

                    if (item == 73) {
                        isSubPanel = true;

                        if (hasProgress) {
                            menuMode = 2;
                            startLevel(42, 0, true);
                        } else {
                            menuMode = 4;
                            nextSceneSub = 11;
                            menuMode2 = 6;
                            pageIndex = 0;
                            currentLevel = 0;
                            MenuList.savedCursor[1] = 0;
                        }
                    } else if (item == 106) {
                        nextSceneSub = 17;
                        hudOffset = 1;
                        switchScreen(4);

                        // lastLevel is capped at 10 before it becomes currentLevel.
                        if (lastLevel > 10) {
                            lastLevel = 10;
                        }

                        currentLevel = lastLevel;
                    } else if (item == 79) {
                        menuMode = 4;
                        nextSceneSub = 8;
                        menuMode2 = 6;
                        MenuList.savedCursor[2] = 0;
                    } else if (item == 80) {
                        menuMode = 4;
                        nextSceneSub = 15;
                    } else if (item == 82) {
                        menuMode = 4;
                        nextSceneSub = 18;
                    } else if (item == 84) {
                        menuMode = 2;
                        isSubPanel = true;
                        startLevel(39, 0, true);
                    } else if (item == 45) {
                        menuMode = 4;
                        nextSceneSub = 7;
                    } else if (item == 303) {
                        nextSceneSub = 17;
                        hudOffset = 1;
                        switchScreen(4);
                    } else if (item == 301) {
                        switchScreen(22);
                    }
                }
            }

            updateMenu(true);
        }

        if (step == 2) {
            // Drawing is skipped unless a redraw was asked for.
            if (!needsRedraw && !fullRedraw) {
                return;
            }

            MenuList.drawBackground(3, 0, 0, 0);
            setLineHeight(30);

            if (introActive) {
                menuX = 76 - (listHeight >> 1);

                // The panel is scrolled only while listHeight has not reached 24 + menuIndex.
                if (listHeight != 24 + menuIndex) {
                    scrollToPanel(menuIndex);
                }

                if (isSubPanel) {
                    drawPanelText(24, menuX, menuIndex,
                        counter == 1 ? 0 : 1, true,
                        currentMessage);
                    return;
                }
            } else {
                MenuList.drawSection(4);
                MenuList.drawSection(5);
            }
        }
    }

    private void subMenuStep(int step) throws Exception {
        if (step == 0) {
            setScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            MenuList.setItems(2, introMenuItems, introMenuItems.length);
            MenuList.layout(2, 5, 0);
            scrollToMenuItem(MenuList.scrollTarget);
        }

        if (step == 3) {
            MenuList.savedCursor[2] = MenuList.cursor;
        }

        if (step == 4) {
            counter = 0;
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                pageIndex = 1;

                // 100 is the id that startLevel receives for item 97.
                if (lastMenuId == 100 && counter == 1) {
                    clearEffects();
                    allLevelsBeaten = false;
                    setMode(3);
                    showText(getText(101));
                    introActive = true;
                }
            } else {
                if (isKeyHeld(3332)) {
                    playSfx(21);
                }

                MenuList.updateSelection();

                if (isKeyHeld(49184)) {
                    playSfx(20);

                    // The mask keeps the low 28 bits of the item id, so bits set in the top four
                    // do not stop a match.
                    if ((MenuList.itemIds[MenuList.cursor] & 268435455) == 97) {
                        menuMode = 2;
                        isSubPanel = true;
                        startLevel(100, 0, true);
                    } else if ((MenuList.itemIds[MenuList.cursor] & 268435455) == 29) {
                        menuMode = 4;
                        nextSceneSub = 10;
                        menuOption = 1;
                    } else if ((MenuList.itemIds[MenuList.cursor] & 268435455) == 98) {
                        menuMode = 4;
                        nextSceneSub = 10;
                        menuOption = 2;
                    } else if ((MenuList.itemIds[MenuList.cursor] & 268435455) == 57) {
                        menuMode = 4;
                        nextSceneSub = 11;
                        menuMode2 = 8;
                    }
                } else if (isKeyHeld(65536)) {
                    playSfx(19);
                    menuMode = 4;
                    nextSceneSub = 6;
                }
            }

            updateMenu(true);
        }

        if (step == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }

            clearScreen();

            if (introActive) {
                // With lastMenuId at -1, only the wrapped message is drawn and the list is
                // skipped.
                if (lastMenuId == -1) {
                    messageWidths = fonts[6].measure(currentMessage, 200, 0);
                    fonts[6].setStyle(0);
                    fonts[6].drawWrapped(
                        gfx, currentMessage, messageWidths, 88, 116, 0, 999, 17);
                    return;
                }

                if (listHeight != 24 + menuIndex) {
                    scrollToPanel(menuIndex);
                }

                if (isSubPanel) {
                    drawPanelText(24, 48, menuIndex,
                        counter == 1 ? 0 : 1, true,
                        currentMessage);
                    return;
                }
            } else {
                MenuList.drawTitle(79, 4, 1, 0, 0);
                MenuList.drawSection(5);
            }
        }
    }

    private static void versionStep(int step) throws Exception {
        if (step == 0) {
            setScreen(2, -1, false);
            currentMessage = getText(267);
            currentMessage = substitute(currentMessage,
                midlet.getAppProperty("MIDlet-Version"));
            // The text is measured to the screen width on entry, then measured again at 172 on
            // every redraw.
            messageWidths = fonts[5].measure(
                currentMessage, screenWidth() - 4, 0);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
        }

        if (step == 1) {
            if (isKeyHeld(65536)) {
                playSfx(19);
                switchScreen(6);
            }

            updateMenu(true);
        }

        if (step == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }

            clearScreen();
            setOverlayColor(0x80000000);
            fillOverlay(gfx, 0, 0, 176, 220);
            messageWidths = fonts[5].measure(
                currentMessage, 176 - 4, 0);
            MenuList.drawCaption(80, 4, 1, 0, 0);
            fonts[5].setStyle(0);
            fonts[5].align = -1;
            fonts[5].drawWrapped(
                gfx, currentMessage, messageWidths, 88, 110, 0, 999, 3);
        }
    }

    private static void infoStep(int step) throws Exception {
        if (step == 0) {
            setScreen(2, -1, false);
            currentMessage = getText(267);
            currentMessage = substitute(currentMessage,
                midlet.getAppProperty("MIDlet-Version"));
            messageWidths = fonts[5].measure(
                currentMessage, screenWidth() - 10 * 2, 0);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
        }

        if (step == 1) {
            MenuList.updateSelection();

            if (isKeyHeld(65536)) {
                playSfx(19);
                switchScreen(12);
            }

            updateMenu(true);
        }

        if (step == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }

            if (backgroundImage() != null) {
                gfx.drawImage(backgroundImage(), 0, 0, 0);
            }

            clearScreen();
            setOverlayColor(0x80000000);
            fillOverlay(gfx, 0, 0, 176, 220);
            messageWidths = fonts[5].measure(
                currentMessage, 176 - 4, 0);
            MenuList.drawCaption(80, 4, 1, 0, 0);
            fonts[5].setStyle(0);
            fonts[5].align = -1;
            fonts[5].drawWrapped(gfx, currentMessage, messageWidths,
                88, 110 + 8, 0, 999, 3);
        }
    }

    private void saveSlotStep(int step) throws Exception {
        if (step == 0) {
            setScreen(2, 0, false);
            pageIndex = 1;
            elapsedMs = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, difficultyItems, difficultyItems.length);
            MenuList.layout(-1, 5, 0);
            // The cursor index is the difficulty. The order of difficultyItems therefore fixes the
            // values 0, 1 and 2.
            MenuList.cursor = difficulty;

            if (!allLevelsBeaten) {
                MenuList.setItemFlag(60, false);
            }

            scrollToMenuItem(MenuList.scrollTarget);
        }

        if (step == 1) {
            if (isKeyHeld(3332)) {
                playSfx(21);
            }

            MenuList.updateSelection();

            if (isKeyHeld(49184)) {
                difficulty = MenuList.cursor;
                playSfx(20);
                menuMode = 4;

                // menuMode2 is 8 only when opened from the submenu's item 57, which returns to
                // scene 8. Any other value starts the level intro, and menuMode 4 is replaced by
                // 0.
                if (menuMode2 == 8) {
                    nextSceneSub = 8;
                } else {
                    menuMode = 0;
                    nextSceneSub = 17;
                    hudOffset = 1;
                    menuMode2 = 11;
                    switchScreen(4);
                }

                setMode(1);
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                // Back returns to whichever scene menuMode2 names, which is the screen that opened
                // this one.
                nextSceneSub = menuMode2;
            }

            updateMenu(true);
        }

        if (step == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }

            clearScreen();
            MenuList.drawTitle(57, 4, 1, 0, 0);
            MenuList.drawSection(5);
        }
    }
}
