import javax.microedition.lcdui.Image;

/**
 * Central static game state and per-frame logic. Positions on actors are fixed point with 8
 * fractional bits (x >> 8 gives pixels), and the visible view is 176 by 220 pixels, the size
 * passed to Sprite.setup in loadAssets.
 */
public final class GameEngine extends RenderUtil {
    static boolean enabled = true;
    static Player2 hero;
    static Actor target;
    static Actor currentScreen;
    static Actor anchor;
    public static Actor2 activeActor;
    public static HintBubble activeEffect;
    public static Actor follower;
    public static Actor mount;
    public static Actor currentActor;
    public static int levelIndex;
    public static int score = 0;
    public static int lives;
    public static boolean paused = false;
    static boolean flagDirty;
    public static int viewX;
    public static int viewY;
    public static final int[][] layout;
    public static int listHeight;
    public static int menuState;
    public static int bannerX;
    public static int bannerY;
    static Image backBuffer;
    static Image bannerShadow;
    static int bannerX2;
    static int fadeFrame;
    static int fadeStep;
    public static boolean[] cheatToggles;
    public static FontMetrics[] fonts;
    public static Sprite hudBar;
    public static Sprite hudTop;
    public static Sprite hudBottom;
    public static FontMetrics[] sprites;
    public static int frameCount;
    public static int currentLevel;
    public static int[] heroStartPos;
    private static byte[] spriteData2;
    private static byte[] levelData;
    public static FontMetrics[] buttonFrames;
    public static final int[] cheatMasks;
    public static final String[] levelKeys;
    private static int pendingTicks;
    public static int camX;
    public static int camY;
    public static int offsetX;
    public static int offsetY;
    public static int[] blockedIds;
    public static int[] pathIds;
    public static int[] limits;
    public static int menuTarget;
    public static Actor pendingTarget;
    public static int cursorZ;
    private static int shakeTimer;
    private static int moveX;
    private static int moveY;
    static int clampMinX;
    static int clampMinY;
    static int clampMaxX;
    static int clampMaxY;
    static int focusXOverride;
    static int focusYOverride;
    public static int fadeAlpha;
    public static int entityCount;
    public static Actor[] actors;
    public static int channelIndex;
    public static int channelPriority;
    public static int channelState;
    public static int actorCount2;
    public static Actor[] actors3;
    public static int drawCount;
    public static Actor[] drawEntities;
    public static Sprite cursor;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int panelStep;
    static int panelFrame;
    static String message;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int fadeDelay;
    public static int pickupCount;
    public static int pickupTimer;
    public static boolean controlsEnabled;
    public static boolean scaleEnabled;
    public static int scaleDivisor;
    public static Dialog activeDialog;
    public static int currentPanX;
    public static boolean canFire;
    public static int dialogTimer;
    public static int flashDelta;
    static Sprite hudTopLeft;
    static Sprite hudTopRight;
    static int layerIndex;
    static Sprite arrowPanel;
    static Sprite hintPanel;
    static int layerOffsetX;
    static int layerOffsetY;
    static int loadingPhase;
    public static int maxWave;
    public static int cheatTotal;
    public static int animDelay;
    static int[] mapRows;
    static int[] mapCols;
    static int[] mapFlags;
    static int enemyCount;
    public static int clearColor;
    public static int clearAlpha;

    private static void drawLevelMap() {
        // A row gets frame 7 if any of its entries is toggled, otherwise frame 12. The selected
        // row (bannerY) is then overridden with frame 11.
        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length; col++) {
                if (cheatToggles[layout[row][col]]) {
                    MenuList.setItemFrame(7, row + 1, 7);
                    break;
                }
                MenuList.setItemFrame(7, row + 1, 12);
            }
            if (row == bannerY) {
                MenuList.setItemFrame(7, row + 1, 11);
            }
        }
        // The items after the row items mirror the rows. The item's state is 0 only while
        // layoutMenu runs, so it gets measured and is then set back to -1.
        int item = bannerY + 1 + layout.length;
        MenuList.setItemState(7, item, 0);
        MenuList.layoutMenu(7);
        MenuList.setItemState(7, item, -1);
        int itemX = MenuList.getItemX(7, item);
        int itemY = MenuList.getItemY(7, item);
        int itemWidth = MenuList.getItemWidth(7, item);
        int itemHeight = MenuList.getItemHeight(7, item);
        RenderUtil.setColor(16711680);
        // Crosshair lines around the selected item
        RenderUtil.drawLine(RenderUtil.graphics, itemX, 0, itemX, itemY - itemHeight / 2);
        RenderUtil.drawLine(RenderUtil.graphics, itemX, itemY + itemHeight / 2, itemX, 220);
        RenderUtil.drawLine(RenderUtil.graphics, 0, itemY, itemX - itemWidth / 2, itemY);
        RenderUtil.drawLine(RenderUtil.graphics, itemX + itemWidth / 2, itemY, 176, itemY);
        MenuList.drawItemText(textFor(308 + bannerY).toUpperCase(), 7, 7, 0, 0, layout[0][0] < cheatTotal ? 0 : 1);
        MenuList.drawItemText(textFor(45).toUpperCase(), 7, 10, -26, 0, -1);
        // The banner moves 8 px left per drawn frame and wraps to 176 once at or below -50, so it
        // re-enters from the right edge. The shadow is drawn 24 px to its right.
        if (fadeFrame == fadeStep) {
            if (bannerX2 <= -50) {
                bannerX2 = 176;
            }
            bannerX2 -= 8;
            RenderUtil.graphics.drawImage(backBuffer, bannerX2, 0, 0);
            RenderUtil.graphics.drawImage(bannerShadow, bannerX2 + 4 + 20, 0, 0);
        }
    }

    private static void drawMenuCursor() {
        // The list height covers 6 px of padding, the header gap and one row step per level in the
        // selected row.
        int rowStep = MenuList.getItemTop(9, 3) - MenuList.getItemTop(9, 2) - 0;
        int headerGap = MenuList.getItemTop(9, 2) - MenuList.getItemTop(9, 1);
        int listSize = 6 + headerGap + rowStep * layout[bannerY].length;
        int topHeight = fonts[10].getFrameHeight(fonts[10].getFrameIndex(9, 0));
        int bottomHeight = fonts[10].getFrameHeight(fonts[10].getFrameIndex(10, 0));
        int middleHeight = fonts[10].getFrameHeight(fonts[10].getFrameIndex(11, 0));
        listHeight = topHeight + bottomHeight;
        int halfRows = listSize / middleHeight / 2;
        // Precedence makes this (176 - width) >> 1, which centres the panel horizontally.
        int left = 176 - fonts[10].getFrameWidth(fonts[10].getFrameIndex(11, 0)) >> 1;
        int top = (220 - listSize - topHeight - bottomHeight) / 2;
        switch (menuState) {
            case 2:
                {
                    // Panel unrolls from the middle outwards
                    int shift = (halfRows - bannerX) * middleHeight;
                    fonts[10].drawFrame(RenderUtil.graphics, 9, 0, left, top + shift, 0);
                    if (shift > 0) {
                        fonts[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + shift, 0);
                    }
                    fonts[10].drawFrame(RenderUtil.graphics, 10, 0, left, top + listHeight + listSize - topHeight - shift, 0);
                    // Step 0 draws only the centre strip; later steps add strips both above and
                    // below it.
                    for (int step = 0; step < bannerX; step++) {
                        fonts[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + (halfRows - step) * middleHeight, 0);
                        if (step != 0) {
                            fonts[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + (halfRows + step) * middleHeight, 0);
                        }
                    }
                    // With a step of 32 the unroll finishes on the first frame unless halfRows
                    // exceeds 32.
                    bannerX += 32;
                    if (bannerX >= halfRows) {
                        menuState = 3;
                        return;
                    }
                    break;
                }
            case 3:
            case 4:
                {
                    int fillHeight = fonts[10].getFrameHeight(fonts[10].getFrameIndex(16, 0));
                    int offset = 0;
                    int tile;
                    // Whole fill tiles are drawn while they fit, then middle strips cover the
                    // remainder and may overshoot by up to middleHeight - 1. With listSize 100 and
                    // fillHeight 30, tiles land at 0, 30 and 60, and strips start at 90.
                    for (tile = 0; tile * fillHeight <= listSize - fillHeight; tile++) {
                        fonts[10].drawFrame(RenderUtil.graphics, 16, 0, left, top + topHeight + fillHeight * tile, 0);
                    }
                    for (int filled = tile * fillHeight; filled < listSize; filled += middleHeight) {
                        fonts[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + filled, 0);
                    }
                    int listTop = (220 - listSize) / 2 + 6;
                    int textTop = listTop + headerGap;
                    MenuList.drawItem(9, 1, 0, listTop - MenuList.getItemTop(9, 1));
                    for (int index = 0; index < layout[bannerY].length; index++) {
                        String name = textFor(46 + layout[bannerY][index]);
                        int color;
                        // Colour 4 marks the current level, 0 a toggled level and 2 any other
                        // level.
                        if (currentLevel == layout[bannerY][index]) {
                            MenuList.drawItem(9, 4, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                            color = 4;
                        } else {
                            MenuList.drawItemBackground(9, 2, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                            if (cheatToggles[layout[bannerY][index]]) {
                                color = 0;
                            } else {
                                color = 2;
                            }
                        }
                        MenuList.drawItemText(name, 9, 5, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep, color);
                        // levelKeys holds two entries per level. The even entry names the tile
                        // frame; the odd one is the pack name used by reloadData.
                        MenuList.drawItemFrame(9, 6, parseTileIndex(levelKeys[2 * (index + layout[bannerY][0])]), 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                        MenuList.drawItem(9, 7, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                        MenuList.drawItem(9, 8, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Unmatched strings, including null, map to frame 0.
     */
    private static int parseTileIndex(String str) {
        if ("/11".equals(str)) {
            return 0;
        }
        if ("/12".equals(str)) {
            return 1;
        }
        if ("/13".equals(str)) {
            return 2;
        }
        if ("/14".equals(str)) {
            return 3;
        }
        if ("/15".equals(str)) {
            return 4;
        }
        return 0;
    }

    GameEngine(Object owner, Object source) {
        super(owner, source);
        init();
    }

    final void drawMessageOverlay() throws Exception {
        renderScene();
        if (message != null) {
            // The message stays up for messageTimer frames. On the frame the timer reaches 0 it is
            // cleared and nothing is drawn.
            if (messageTimer <= 0) {
                message = null;
                return;
            }
            messageTimer--;
            RenderUtil.setColor(-16777216);
            RenderUtil.fillRect(0, 0, RenderUtil.screenWidth() / 3, 40);
            fonts[5].setColorIndex(2);
            fonts[5].drawString(RenderUtil.graphics, message, 5, 5, 20);
        }
    }

    public final void tick() throws Exception {
        // Incremented before advanceTick, so the tick logic sees the new frame number.
        frameCount++;
        advanceTick();
    }

    public final void hideNotify() {
        // Channel 0 is saved before the platform hide handling; showNotify marks it pending again.
        saveChannel(0);
        super.hideNotify();
        handleSystemEvent(5);
    }

    public final void showNotify() {
        super.showNotify();
        handleSystemEvent(4);
        markPendingChannel(0);
        // Only these levels restart their looped sound on resume.
        switch (levelIndex) {
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 18:
                playSoundLooped(0, 0);
                break;
            default:
                break;
        }
    }

    private static void loadAssets() {
        if (heroStartPos != null) {
            heroStartPos = null;
        }
        if (levelData != null) {
            levelData = null;
        }
        // The 11 slots are filled by buildButtons. Entry 0 is level data and entry 1 is the font
        // pack; buildButtons reads entries 2 to 11.
        heroStartPos = new int[11];
        Sprite.setup(176, 220, 15, 15);
        setScreenState(0);
        levelData = RenderUtil.readEntry(0);
        loadFontPack(RenderUtil.readEntry(1));
    }

    private static void sendCommand(int id, int value) {
        // Slots 2 and 3 stay 0, and slot 1 is always -1.
        short[] command = new short[5];
        command[0] = (short) id;
        command[1] = -1;
        command[4] = (short) value;
        Actor.defineType(id, command);
    }

    private static void buildButtons() {
        int scrollMode = 0;
        int firstOffset = -5;
        int secondOffset = 50;
        // Mode 1 switches layer 0 to scroll mode 1 and uses different offsets for the two
        // commands.
        if (cheatMasks[currentLevel] == 1) {
            scrollMode = 1;
            firstOffset = -8;
            secondOffset = -5;
        }
        if (isMultiplayer(cheatMasks[currentLevel])) {
            Sprite.createLayer(0, RenderUtil.readEntry(3), RenderUtil.readEntry(4), RenderUtil.readEntry(5), buttonFrames[0], true, 16, scrollMode, 0);
            Sprite.setLayerPosition(0, 0, 0);
            Sprite.createLayer(1, RenderUtil.readEntry(6), RenderUtil.readEntry(7), RenderUtil.readEntry(8), buttonFrames[1], false, 16, 0, 0);
            Sprite.setLayerPosition(1, 0, 0);
            sendCommand(200, firstOffset);
        } else {
            Sprite.createPlainLayer(0, RenderUtil.readEntry(3), RenderUtil.readEntry(4), RenderUtil.readEntry(5), buttonFrames[0], 0, 16, scrollMode, 0);
            Sprite.setLayerPosition(0, 0, 0);
            Sprite.createPlainLayer(1, RenderUtil.readEntry(6), RenderUtil.readEntry(7), RenderUtil.readEntry(8), buttonFrames[1], 0, 16, 0, 0);
            Sprite.setLayerPosition(1, 0, 0);
            sendCommand(200, firstOffset);
        }
        // Layer 2 is always built with buttonFrames[1], so loadCursor must run before this method.
        Sprite.createLayer(2, RenderUtil.readEntry(9), RenderUtil.readEntry(10), RenderUtil.readEntry(11), buttonFrames[1], false, 16, 0, 0);
        Sprite.setLayerPosition(2, 0, 0);
        sendCommand(201, secondOffset);
        // Slots 0-6 describe the layers. Layer 1's size is measured in 15 px tiles, and slot 4
        // holds its tile count. Slots 7-10 are the camera min and max; the max is the layer size
        // minus the view size. A layer 1 width of 480 gives 32 columns and a maximum camX of 304.
        // Requires loadAssets to have allocated heroStartPos.
        heroStartPos[2] = Sprite.getLayerWidth(1);
        heroStartPos[3] = Sprite.getLayerHeight(1);
        heroStartPos[5] = Sprite.getLayerWidth(0);
        heroStartPos[6] = Sprite.getLayerHeight(0);
        heroStartPos[0] = heroStartPos[2] / 15;
        heroStartPos[1] = heroStartPos[3] / 15;
        heroStartPos[4] = heroStartPos[0] * heroStartPos[1];
        heroStartPos[7] = 0;
        heroStartPos[9] = 0;
        heroStartPos[8] = heroStartPos[2] - 176;
        heroStartPos[10] = heroStartPos[3] - 220;
        spriteData2 = RenderUtil.readEntry(2);
    }

    private static void loadCursor() {
        if (buttonFrames != null) {
            buttonFrames = null;
        }
        buttonFrames = new FontMetrics[2];
        buttonFrames[0] = new FontMetrics();
        buttonFrames[1] = new FontMetrics();
        // The placeholder objects are replaced at once by the loaded fonts.
        buttonFrames[0] = loadFont(0, 1, true, true);
        buttonFrames[1] = loadFont(1, 1, true, true);
    }

    private static void unloadAll() {
        // Actors and game state are cleared before the sprites they may reference are released.
        // The loop assumes sprites has at least 55 entries.
        clearAllActors();
        resetGame(true);
        if (sprites != null) {
            for (int index = 0; index < 55; index++) {
                if (sprites[index] != null) {
                    sprites[index].release();
                    sprites[index] = null;
                }
            }
        }
        sprites = null;
        releaseAll();
        RenderUtil.collectGarbage();
    }

    private static void releaseAll() {
        Sprite.releaseLayer(0);
        Sprite.releaseLayer(1);
        Sprite.releaseLayer(2);
        spriteData2 = null;
        heroStartPos = null;
        if (buttonFrames != null) {
            for (int index = 0; index < buttonFrames.length; index++) {
                if (buttonFrames[index] != null) {
                    buttonFrames[index] = null;
                }
            }
        }
        buttonFrames = null;
        mapCols = null;
        RenderUtil.collectGarbage();
    }

    private static void reloadData() {
        spriteData2 = null;
        RenderUtil.openPack(levelKeys[(currentLevel << 1) + 1]);
        spriteData2 = RenderUtil.readEntry(2);
        RenderUtil.closePack();
    }

    private static void resetGame(boolean clearAnimations) {
        // A busy hero's action is cancelled before the hero reference is dropped.
        if (hero != null && hero.busy) {
            hero.cancelAction();
        }
        Player2.locked = false;
        Player2.lockTimer = 0;
        hudBottom = null;
        resetFade();
        canFire = true;
        hudTop = null;
        fadeDelay = -1;
        controlsEnabled = true;
        channelPriority = 0;
        channelIndex = 0;
        hero = null;
        activeActor = null;
        target = null;
        currentScreen = null;
        anchor = null;
        loadingPhase = -1;
        enemyCount = 3;
        mount = null;
        currentActor = null;
        follower = null;
        cursor = null;
        actorCount2 = 0;
        mapFlags = null;
        mapRows = null;
        hudTopLeft = null;
        hudTopRight = null;
        hudBar = null;
        arrowPanel = null;
        hintPanel = null;
        dialogTimer = 0;
        flashDelta = 0;
        clearColor = 16777215;
        clearAlpha = 0;
        // The effect is cleared and its shared sprites released before the reference is dropped.
        if (activeEffect != null) {
            activeEffect.clear();
            HintBubble.releaseSprites();
            activeEffect = null;
        }
        score = 0;
        fadeAlpha = 0;
        Actor2.active = false;
        Actor.globalCount = 0;
        dialogTimer = 0;
        stopEffect();
        stopFlash();
        clearShake();
        resetSnow();
        resetEnemies();
        flagDirty = false;
        Actor.clearPool();
        // These loops use fixed counts of 200, 450 and 30, so the arrays must be at least that
        // long.
        if (actors3 != null) {
            for (int index = 0; index < 200; index++) {
                if (actors3[index] != null) {
                    actors3[index] = null;
                }
            }
        }
        drawCount = 0;
        if (drawEntities != null) {
            for (int index = 0; index < 450; index++) {
                if (drawEntities[index] != null) {
                    drawEntities[index] = null;
                }
            }
        }
        entityCount = 0;
        if (actors != null) {
            for (int index = 0; index < 30; index++) {
                if (actors[index] != null) {
                    actors[index] = null;
                }
            }
        }
        camX = 0;
        camY = 0;
        Actor.globalTick = 0;
        if (clearAnimations) {
            clearAnimData();
        }
        clearTimeLimitAll();
        RenderUtil.collectGarbage();
    }

    private static boolean isInMenuState(int state) {
        switch (state) {
            case 0:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMultiplayer(int mode) {
        switch (mode) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    private static void drawHud() {
        releaseHud();
        Actor.prepareAll();
        // In modes 1 and 2 only layer 0 is drawn to the screen. In other modes layer 0 is drawn
        // with a null Graphics first, and then layer 1 is drawn.
        if (isMultiplayer(cheatMasks[currentLevel])) {
            Sprite.drawLayer(RenderUtil.graphics, 0);
            return;
        }
        Sprite.drawLayer(null, 0);
        Sprite.drawLayer(RenderUtil.graphics, 1);
    }

    private static void releaseHud() {
        for (int layer = 0; layer < 3; layer++) {
            Sprite.resetLayer(layer);
        }
    }

    public static void setScreenState(int state) {
        if (state >= 11) {
            return;
        }
        // Leaving state 3, or setting it again, drops any focus overrides. States 11 and above are
        // ignored entirely.
        if (pendingTicks == 3) {
            focusXOverride = 0;
            focusYOverride = 0;
        }
        pendingTicks = state;
    }

    public static void enterScreen(Actor actor, int speed) {
        if (actor != null) {
            // Remember the current state so finishTransition can return to it. A speed of 0 or
            // less falls back to 7 px per frame.
            menuTarget = pendingTicks;
            pendingTarget = actor;
            pendingTicks = 8;
            if (speed > 0) {
                cursorZ = speed;
                return;
            }
            cursorZ = 7;
        }
    }

    public static void transitionTo(Actor actor) {
        // A repeated call while already in state 9 is ignored, so the saved return state is not
        // overwritten with 9.
        if (pendingTicks == 9) {
            return;
        }
        if (actor != null) {
            menuTarget = pendingTicks;
            pendingTarget = actor;
            pendingTicks = 9;
            cursorZ = 7;
        }
    }

    public static void finishTransition() {
        // A target of type 0 always returns to state 1, and returning to state 1 starts a fade
        // from alpha 32.
        if (pendingTarget.type == 0) {
            menuTarget = 1;
        }
        if (menuTarget == 1) {
            fadeAlpha = 32;
        }
        setScreenState(menuTarget);
        if (pendingTarget != null) {
            pendingTarget = null;
        }
    }

    public static int getScreenState() {
        return pendingTicks;
    }

    public static void clearShake() {
        shakeTimer = 0;
        moveX = 0;
        moveY = 0;
    }

    public static void startShake(int stepX, int stepY, int duration) {
        if (shakeTimer <= 0) {
            moveX = stepX;
            moveY = stepY;
            shakeTimer = duration;
        }
    }

    // Flips the shake offset every frame until the timer runs out
    private static void updateShake() {
        if (shakeTimer > 0) {
            moveX = -moveX;
            moveY = -moveY;
        } else {
            moveX = 0;
            moveY = 0;
        }
        shakeTimer--;
    }

    public static void updateCamera2() {
        switch (pendingTicks) {
            case 0:
                {
                    // Snap directly to the hero, centred in the view (88 = 176 / 2, 110 = 220 /
                    // 2). Then switch to normal following and clear the limits. With x = 25600 the
                    // hero is at 100 px and camX becomes 12.
                    int targetX = (((Actor) hero).x >> 8) - 88;
                    int targetY = (hero.y >> 8) - 110;
                    camX = targetX;
                    camY = targetY;
                    setScreenState(1);
                    zeroRect(limits);
                    break;
                }
            case 1:
                updateCamera();
                break;
            case 3:
            case 4:
            case 6:
                {
                    int focusY = 198;
                    int focusX = 88;
                    if (pendingTicks == 6) {
                        focusY = 110;
                        focusX = 88;
                    } else if (pendingTicks == 4) {
                        focusY = 110;
                    }
                    if (focusXOverride != 0) {
                        focusY = focusXOverride;
                    }
                    if (focusYOverride != 0) {
                        focusX = focusYOverride;
                    }
                    int targetX = (((Actor) hero).x >> 8) - focusX;
                    int targetY = (hero.y >> 8) - focusY;
                    int extra = 0;
                    int deltaX = targetX - camX;
                    int deltaY = targetY - camY;
                    camX += clampStep(deltaX, 22);
                    camY += clampStep(deltaY, 20);
                    break;
                }
            case 5:
                if (hero.platform != null && ((Actor) hero.platform).type == 20) {
                    int targetX = (((Actor) hero.platform).x >> 8) - 88;
                    int targetY = (hero.platform.y >> 8) - 165;
                    int deltaX = targetX - camX;
                    int deltaY = targetY - camY;
                    camX += clampStep(deltaX, 7);
                    camY += clampStep(deltaY, 2);
                }
                break;
            case 8:
                if (pendingTarget != null) {
                    int targetX = (pendingTarget.x >> 8) - 88;
                    int targetY = (pendingTarget.y >> 8) - 110;
                    int deltaX = targetX - camX;
                    int deltaY = targetY - camY;
                    camX += clampStep(deltaX, cursorZ);
                    camY += clampStep(deltaY, cursorZ);
                    // The pan ends once both axes are within one step of the target.
                    // finishTransition then restores the saved state.
                    if (RenderUtil.abs(targetX - camX) < cursorZ && RenderUtil.abs(targetY - camY) < cursorZ) {
                        finishTransition();
                    }
                }
                break;
            case 9:
                if (pendingTarget != null) {
                    // Only X follows the target here, keeping it 40 px from the left edge. Nothing
                    // in this case leaves state 9.
                    int targetX = (pendingTarget.x >> 8) - 40;
                    int deltaX = targetX - camX;
                    camX += clampStep(deltaX, cursorZ);
                }
                break;
            case 10:
                {
                    // While a dialog is open or the hero is in state 42, 44 or 45, the hero is
                    // held 44 px from the left edge, or 132 px when flag bit 1 is set, and 165 px
                    // from the top.
                    if (activeDialog != null && activeDialog.isOpen() || ((Actor) hero).state == 42 || ((Actor) hero).state == 44 || ((Actor) hero).state == 45) {
                        int extra = 0;
                        int targetX = (((Actor) hero).x >> 8) - 44;
                        int targetY = (hero.y >> 8) - 165;
                        if ((((Actor) hero).flags & 1) != 0) {
                            targetX = (((Actor) hero).x >> 8) - 132;
                        }
                        int deltaX = targetX - camX;
                        int deltaY = targetY - camY;
                        camX += clampStep(deltaX, 22);
                        camY += clampStep(deltaY, 20);
                        break;
                    }
                    int targetY = (hero.y >> 8) - 165;
                    int extra = 0;
                    int deltaY = targetY - camY;
                    // Auto-scroll at 10 px per frame (2560 >> 8) in the facing direction. When the
                    // hero moves slower than 6 px per frame (1536), the hero's own speed is used
                    // instead. scaleDivisor must be nonzero whenever scaleEnabled is set.
                    int speedX = 2560;
                    if (hero.facesLeft()) {
                        speedX = -2560;
                    }
                    if (1536 > RenderUtil.abs(hero.velocityX)) {
                        speedX = hero.velocityX;
                    }
                    if (scaleEnabled) {
                        speedX /= scaleDivisor;
                    }
                    camX += speedX >> 8;
                    camY += clampStep(deltaY, 2);
                    break;
                }
            default:
                break;
        }
        clampMinX = heroStartPos[7];
        clampMinY = heroStartPos[9];
        clampMaxX = heroStartPos[8];
        clampMaxY = heroStartPos[10];
        // In a limits entry, 0 means "no limit", so 0 itself can never be used as a bound. Limits
        // are also ignored in states 2, 6 and 8. Each limit is clamped into the level range first.
        if (pendingTicks != 2 && pendingTicks != 6 && pendingTicks != 8) {
            if (limits[0] != 0) {
                clampMinX = clamp(limits[0], heroStartPos[7], heroStartPos[8]);
            }
            if (limits[1] != 0) {
                clampMinY = clamp(limits[1], heroStartPos[9], heroStartPos[10]);
            }
            if (limits[2] != 0) {
                clampMaxX = clamp(limits[2], heroStartPos[7], heroStartPos[8]);
            }
            if (limits[3] != 0) {
                clampMaxY = clamp(limits[3], heroStartPos[9], heroStartPos[10]);
            }
        }
        // The shake and offset are added after clamping, so a shake can push the camera up to
        // |moveX| or |moveY| pixels past the level edge.
        camX = clamp(camX, clampMinX, clampMaxX) + offsetX + moveX;
        camY = clamp(camY, clampMinY, clampMaxY) + offsetY + moveY;
        if (follower != null) {
            Sprite.setLayerPosition(0, follower.params[11], follower.params[12]);
        } else {
            // Background layer scrolls slower than the play field
            int layerX = camX;
            int layerY = camY;
            // Mode 2 scrolls both axes at 1/5 speed. Mode 1 scrolls only X, at 1/10 speed, and Y
            // follows the camera. With camX 300 the layer sits at 60 or 30. Integer division
            // truncates.
            if (cheatMasks[currentLevel] == 2) {
                layerX = camX * 1 / 5;
                layerY = camY * 1 / 5;
            } else if (cheatMasks[currentLevel] == 1) {
                layerX = camX * 1 / 10;
            }
            Sprite.setLayerPosition(0, layerX, layerY);
        }
        Sprite.setLayerPosition(1, camX, camY);
        Sprite.setLayerPosition(2, camX, camY);
        // Both rectangles are in fixed point. Because + binds tighter than <<, camY + 220 << 8
        // means (camY + 220) << 8. blockedIds is the visible view; pathIds is the view grown by
        // 123 px left and right, 154 px up and 66 px down. With camX 100, pathIds[0] = -23 << 8.
        blockedIds[1] = camY << 8;
        blockedIds[0] = camX << 8;
        blockedIds[3] = camY + 220 << 8;
        blockedIds[2] = camX + 176 << 8;
        pathIds[1] = camY - 154 << 8;
        pathIds[0] = camX - 123 << 8;
        pathIds[3] = camY + 220 + 66 << 8;
        pathIds[2] = camX + 176 + 123 << 8;
    }
}
