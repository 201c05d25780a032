import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends RenderUtil {

    static boolean enabled = true;
    static Player2 hero;
    public static Actor2 activeActor;
    public static HintBubble activeEffect;
    public static Actor currentActor;
    public static int levelIndex2;
    public static int hudOffset;
    public static int nextSceneSub;
    public static int progressNum;
    public static int introTick;
    public static boolean fireHeld2;
    public static int pendingAction = -1;
    public static int pendingTarget2 = -1;
    public static boolean exitRequested = false;
    public static int menuMode;
    public static boolean introActive;
    public static boolean backPressed;
    public static int textMode;
    public static int lastMenuId;
    public static String statusLine;
    public static int counter;
    public static boolean keepOpen;
    public static int messageTimer;
    static boolean sticky;
    public static byte[] spriteData;
    public static boolean isLoaded;
    static boolean flagDirty;
    public static final int[] bitmaskB;
    public static int pendingLevelId;
    static boolean introDone;
    public static boolean hasProgress;
    public static int scrollStep;
    public static int move_speedX;
    public static int cheatIndexB;
    static int lastLevel;
    static int[] levelNext;
    public static boolean[] cheatToggles;
    public static int fontSize;
    public static Image[] iconImages;
    public static FontMetrics[] fonts;
    public static FontMetrics[] sprites;
    public static String currentMessage;
    public static int pageIndex;
    public static long elapsedMs;
    public static short[] messageWidths;
    public static boolean needsRedraw;
    public static int currentLevel;
    public static int difficulty;
    public static boolean allLevelsBeaten;
    private static byte[] levelData;
    public static final String[] levelKeys;

    static int focusX;

    static int focusY;

    static int clampMinX, clampMinY, clampMaxX, clampMaxY;

    public static int focusXOverride;
    public static int focusYOverride;

    public static int fadeAlpha;
    public static int entityCount;
    public static final int[][] slotTable;
    public static int actorCount;
    static int bubbleTimer;

    static int shopScrollY;
    static int hudX;

    static int cellWidth;

    static int cellHeight;

    private static int fadeLevel2;

    private static int busyTimer;

    public static int gaugeValue;

    public static Dialog activeDialog;
    public static int fadeLevel;

    private static boolean snowFalling;
    private static int snowTick;

    public static int dialogTimer;

    static Sprite hudTopRight;

    static int bossTimer;

    static int pendingCount;

    public static int cheatTotal;

    static int bgmCount;

    public static int clearColor;

    static byte[] soundPriorities;

    public static boolean isPaused2;


    // Runs one step of the loading sequence chosen by hudOffset; progressNum counts the steps.
    private static void loadStep() {
        try {
            if (hudOffset == 0) {
                switch (progressNum) {
                    default:
                        break;

                    case 0: // '\0'
                        RenderUtil.loadTextFile("/" + RenderUtil.pathSuffix(fontSize), 0);
                        break;

                    case 1: // '\001'
                        RenderUtil.openPack("/2");
                        break;

                    case 2: // '\002'
                        fonts[5] = loadFont(2, 7, false, false);
                        fonts[6] = loadFont(1, 7, false, false);
                        break;

                    case 3: // '\003'
                        // This reads pack "/2", which step 1 opened; step 4 closes it. fonts[6]
                        // takes its widths by copying them from fonts[5].
                        short widths[] = (short[]) RenderUtil.getPackData(0);
                        fonts[5].setWidths(widths);
                        fonts[6].copyFrom(fonts[5]);
                        fonts[6].finishSetup();
                        break;

                    case 4: // '\004'
                        RenderUtil.closePack();
                        break;

                    case 5: // '\005'
                        RenderUtil.openPack("/5");
                        break;

                    case 6: // '\006'
                        if (fonts[1] == null) fonts[1] = loadFont(1, 1, true, true);
                        RenderUtil.closePack();
                        break;

                    case 7: // '\007'
                        // Pack "/6" stays open through steps 8 to 10, and step 11 closes it.
                        RenderUtil.openPack("/6");
                        fonts[3] = loadFont(0, 1, true, true);
                        break;

                    case 8: // '\b'
                        fonts[3] = loadFont(0, 1, true, true);
                        break;

                    case 9: // '\t'
                        fonts[4] = loadFont(1, 0, false, false);
                        fonts[9] = loadFont(3, 0, false, false);
                        fonts[10] = loadFont(4, 1, true, true);
                        fonts[11] = loadFont(5, 0, false, false);

                        fonts[13] = loadFont(6, 1, true, true);
                        break;

                    case 10: // '\n'
                        fonts[8] = loadFont(2, 1, true, true);
                        break;

                    case 11: // '\013'
                        RenderUtil.closePack();
                        break;

                    case 12: // '\f'
                        RenderUtil.openPack("/4");
                        soundPriorities = (byte[]) RenderUtil.getPackData(7);
                        RenderUtil.closePack();
                        break;

                    case 13: // '\r'
                        RenderUtil.openPack("/3");
                        initSounds();
                        break;

                    case 14: // '\016'
                        RenderUtil.closePack();
                        break;

                    case 15: // '\017'
                        RenderUtil.openPack("/7");
                        MenuList.init();
                        MenuList.load(0);
                        MenuList.load(1);
                        MenuList.load(2);
                        MenuList.load(3);
                        MenuList.load(4);
                        MenuList.load(5);
                        MenuList.load(6);
                        MenuList.load(7);
                        MenuList.load(8);
                        MenuList.load(9);
                        RenderUtil.closePack();
                        break;

                    case 16: // '\020'
                        // The fonts bound here must already be loaded by steps 2 to 10. A slot
                        // whose font stays null is bound to null.
                        MenuList.setFont(0, fonts[5]);
                        MenuList.setFont(1, fonts[6]);
                        MenuList.setSprite(0, fonts[3]);
                        MenuList.setSprite(1, fonts[1]);
                        MenuList.setSprite(2, fonts[9]);
                        MenuList.setSprite(3, fonts[10]);
                        MenuList.setSprite(4, fonts[11]);
                        MenuList.setSprite(5, fonts[4]);

                        MenuList.setSprite(7, fonts[13]);
                        break;

                    case 17: // '\021'
                        RenderUtil.openPack("/8");
                        RenderUtil.getPackBytes(0);
                        byte[] tmp = RenderUtil.getPackBytes(0);
                        iconImages[0] = Image.createImage(tmp, 0, tmp.length);
                        RenderUtil.closePack();
                        break;
                }
            } else if (hudOffset == 1) {
                switch (progressNum) {
                    default:
                        // Progress steps 11 to 65 run runPhaseAction with 0 to 54, one call for
                        // each of the 55 sprite slots allocated in case 10, while pack "/9" stays
                        // open until step 66.
                        if (progressNum >= 11 && progressNum < 66) {
                            runPhaseAction(progressNum - 11);
                        }
                        break;

                    case 0: // '\0'
                        // This frees fonts[3] and fonts[13]. fonts[13] is also detached from
                        // MenuList slot 7, which step 16 of the first sequence attached it to.
                        if (fonts != null) {
                            if (fonts[3] != null) {
                                fonts[3].releaseData();
                                fonts[3] = null;
                            }
                            if (fonts[13] != null) {
                                MenuList.removeSprite(7);
                                fonts[13] = null;
                            }
                        }
                        RenderUtil.freeMemory();
                        break;

                    case 1: // '\001'
                        RenderUtil.openPack("/4");
                        restoreTables();
                        RenderUtil.closePack();
                        break;

                    case 2: // '\002'
                        loadTexts("/" + RenderUtil.pathSuffix(fontSize), 1 + currentLevel);
                        break;

                    case 3: // '\003'
                        // levelKeys holds two pack keys per level: index 2n is read here and 2n+1
                        // in step 6. For example, level 2 uses keys 4 and 5.
                        RenderUtil.openPack(levelKeys[currentLevel << 1]);
                        break;

                    case 4: // '\004'

                        loadCursor();
                        break;

                    case 5: // '\005'
                        RenderUtil.closePack();
                        break;

                    case 6: // '\006'

                        RenderUtil.openPack(levelKeys[(currentLevel << 1) + 1]);

                        loadAssets();
                        break;

                    case 7: // '\007'
                        buildButtons();
                        break;

                    case 8: // '\b'
                        RenderUtil.closePack();
                        break;

                    case 9: // '\t'
                        buildUsedFlags();
                        break;

                    case 10: // '\n'
                        RenderUtil.openPack("/9");
                        if (GameEngine.sprites == null) GameEngine.sprites = new FontMetrics[55];
                        break;

                    case 66: // 'B'
                        RenderUtil.closePack();
                        break;

                    case 67: // 'C'
                        RenderUtil.openPack("/10");

                        break;

                    case 68: // 'D'
                        // slotTable rows are {sprite index, palette slot, entry in pack "/10"}.
                        // Rows whose sprite was not loaded are skipped.
                        for (int i = 0; i < slotTable.length; i++)
                            if (sprites[slotTable[i][0]] != null) sprites[slotTable[i][0]].loadPalette(slotTable[i][1], RenderUtil.getPackBytes(slotTable[i][2]));

                        break;

                    case 69: // 'E'
                        RenderUtil.closePack();
                        break;

                    case 70: // 'F'
                        if (levelData != null) {
                            loadLevelActors(levelData);
                            sortActorsFrom(0);
                        }
                        resetSaveBuffer();
                        clearTimers();

                        break;
                }
            } else if (hudOffset == 2) {
                switch (progressNum) {
                    default:
                        break;
                    case 0:
                        clearAllActors();
                        resetGame(true);
                        drawLoadingIcon();
                        clearTables();
                        break;
                    case 1:
                        if (sprites != null) {
                            for (int i = 0; i < 55; i++) {
                                if (sprites[i] != null) {
                                    sprites[i].dispose();
                                    sprites[i] = null;
                                }
                            }
                        }
                        sprites = null;
                        break;
                    case 2:
                        releaseAll();
                        // releaseAll runs first, then MenuList slot 1 is pointed back at fonts[1],
                        // the same font step 16 of the first sequence gave it.
                        MenuList.setSprite(1, fonts[1]);
                        RenderUtil.freeMemory();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A step that throws has already been printed and still counts, so the sequence moves past
        // it. progressNum stops rising once it reaches introTick, and fireHeld2 then marks the
        // sequence as done.
        if (!fireHeld2) {
            ++progressNum;
            if (progressNum >= introTick) fireHeld2 = true;
        }
    }

    private static void restoreTables() {
        Actor2.stateTable = (int[][]) RenderUtil.getPackData(0);
        Actor2.stateOffsets = (int[]) RenderUtil.getPackData(1);
        Actor2.boxTable = (int[][]) RenderUtil.getPackData(2);

        Actor.typeTable = (int[][]) RenderUtil.getPackData(3);

        Actor.speedTable = (int[]) RenderUtil.getPackData(5);

        Actor.healthTable = (int[]) RenderUtil.getPackData(6);

        Player2.moveTable = (int[]) RenderUtil.getPackData(4);
    }

    private static void clearTables() {
        Actor2.stateTable = null;
        Actor2.stateOffsets = null;
        Actor2.boxTable = null;
        Actor.typeTable = null;
        Actor.speedTable = null;
        Actor.healthTable = null;
        Player2.moveTable = null;
    }

    // Each record: a count byte followed by that many little-endian shorts.
    private static void loadLevelActors(byte[] data) {
        startFadeOut();
        fadeLevel2 = 32;
        snowFalling = true;
        snowTick = 0;
        short pos = 0;
        try {
            Actor a;
            short actVals[];
            int n;
            while (pos < data.length) {
                short aShort = (short) data[pos++];
                actVals = new short[aShort & 255];
                for (int j = 0; j < actVals.length; pos += 2) {
                    actVals[j] = (short)((data[pos] & 255) | ((data[pos + 1] & 255) << 8));
                    j++;
                }
                a = Actor.create(actVals[0], actVals);
                // An actor of type 0 becomes the hero, so the level data is expected to hold a
                // type 0 actor that is a Player2.
                if (a.type == 0) hero = (Player2) a;
                switch (a.type) {
                    case 8: // '\b'
                        // For type 8, params[0] == 0 marks the actor that drives the HUD icon: it
                        // gets its own sprite from sprites[8] and flag bit 4. Otherwise a
                        // params[6] other than -1 is a dialog id that gets looked up and started.
                        if (a.params[0] == 0) {
                            activeActor = (Actor2) a;
                            activeActor.sprite = null;
                            activeActor.sprite = new Sprite(sprites[8], ((Actor)activeActor).posX, ((Actor)activeActor).posY);
                            activeActor.sprite.setAnimation(118, -1);
                            ((Actor)activeActor).flags |= 4;
                        } else if (a.params[6] != -1) {
                            a.dialog = null;
                            a.dialog = new Dialog();
                            n = Dialog.indexOf(a.params[6]);
                            a.dialog.load(n);
                            a.dialog.start();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static FontMetrics loadFont(int id, int mask, boolean row0, boolean grow) {
        return createFont(id, mask, 0, 0, row0, grow, false);
    }

    // Every set bit of mask selects a row; "what" picks the palette treatment applied to it.
    private static FontMetrics createFont(int id, int mask, int what, int i, boolean row0, boolean grow, boolean setSpas) {
        FontMetrics font = new FontMetrics();
        font.load(RenderUtil.getPackBytes(id), 0);
        if (setSpas) font.setMode(true);
        // Each set bit of mask selects one row, and the loop ends when no higher bits remain. For
        // example, mask 5 selects rows 0 and 2. Data is released only when both row0 and grow are
        // set.
        int offset = 0;
        for (int data; ((data = mask >> offset) != 0); offset++) {
            if (((data & 1) == 0)) continue;
            if (what != 0) {
                if (what == 1)
                    font.setPalette(offset, i);
                else if (what == 2)
                    font.convertPalette(offset);
                else if (what == 3)
                    font.tintPalette(offset, i);
            }
            if (row0) font.createFrame(offset, 0, -1, -1);
        }
        if (row0 && grow) font.releaseData();
        return font;
    }

    private static void initSounds() {
        loadSounds();
    }

    private static void setPendingAction(int target, int action, boolean exit) {
        pendingAction = action;
        pendingTarget2 = target;
        exitRequested = exit;
    }

    private static void drawHud() {
        Graphics graphics = RenderUtil.getGraphics();
        if (RenderUtil.isDoubleBuffered()) graphics = RenderUtil.backGraphics;
        // Nothing is drawn unless a redraw is pending or forced, or a dialog is open outside
        // levels 12 to 14. Levels 17 and 20 always draw.
        if (!needsRedraw && !RenderUtil.forceRedraw
                && (activeDialog == null || levelIndex2 == 12 || levelIndex2 == 13 || levelIndex2 == 14)
                && levelIndex2 != 20 && levelIndex2 != 17) return;
        if (exitRequested) {
            graphics.setColor(0);
            RenderUtil.fillRect(graphics, 0, 205, 176, 15);
        }
        // pendingAction and pendingTarget2 use -1 for "none". -2 and -3 select the special frames
        // instead of the frames from fonts[9]. Coordinates 176 and 220 are the bottom-right corner
        // of the screen.
        if (pendingAction != -1 && pendingTarget2 != -3 && pendingAction != -2) {
            fonts[9].drawFrame(graphics, 0, 0, 0, 220, 0);
        }
        if (pendingTarget2 != -1 && pendingTarget2 != -3 && pendingTarget2 != -2) {
            fonts[9].drawFrame(graphics, 2, 0, 176, 220, 0);
        }
        if (fonts == null || fonts[6] == null) return;
        fonts[6].selectPalette(0);
        if (pendingAction != -1 && pendingAction == -2 && sprites != null && sprites[19] != null) {
            sprites[19].drawFrame(graphics, 34, 0, 0, 220, 0);
        }
        if (pendingTarget2 != -1) {
            if (activeDialog != null && activeDialog.active && levelIndex2 == 17) {
                if (levelIndex2 == 17) {
                    sprites[19].drawFrame(graphics, 43, 0, 176, 220, 0);
                }
                return;
            }
            if (pendingTarget2 == -2) return;
            // The charge icon appears only on level 17, and only while the hero is idle and no
            // dialog, busy timer or effect is running.
            if (pendingTarget2 == -3) {
                if (levelIndex2 != 17) return;
                if (hero.linkedActor != null && ((Actor)hero.linkedActor).type == 26) return;
                if (dialogTimer > 0 || busyTimer != 0) return;
                if (activeEffect != null) return;
                FontMetrics gP1 = sprites[19];
                if (hudTopRight == null) {
                    hudTopRight = new Sprite(gP1, 0, 0);
                }
                hudTopRight.advance(RenderUtil.frameTime);
                hudTopRight.setPosition(176, 220);
                if (activeActor != null && activeActor.isVisible() && (activeActor.skillActive || activeActor.specialActive)) {
                    if (activeActor.specialActive) {
                        if (hudTopRight.isFinished() || hudTopRight.animation != 26)
                            hudTopRight.setAnimation(26, -1);
                    } else if (activeActor.skillActive) {
                        if (hudTopRight.isFinished() || hudTopRight.animation != 24)
                            hudTopRight.setAnimation(24, -1);
                    }
                } else
 if (hero.canAct()) {
                    if (hero.actionState == 1 || hero.verticalDir == 1
                            || hero.verticalDir == -1 || hero.locked || hero.isBusy() || ((Actor)hero).state == 38)
                        return;
                    if (hudTopRight.animation != 57 || hudTopRight.isFinished())
                        hudTopRight.setAnimation(56, -1);
                } else return;

                // Temporarily swaps palettes 0, 2 and 3 for palette 7 while the icon is charged.
                int[] bp1 = null, bp2 = null, bp3 = null;
                int va = hudTopRight.fadeValue;
                // While bossTimer is negative the fade drops by 50. A fade of 100 or less switches
                // the fade off (-1).
                if (bossTimer < 0) va -= 50;
                else if (va > 100) {
                    --bossTimer;
                    if (hudTopRight.source.palettes != null) {
                        bp1 = hudTopRight.source.palettes[0];
                        bp2 = hudTopRight.source.palettes[2];
                        bp3 = hudTopRight.source.palettes[3];
                        hudTopRight.source.palettes[0] = hudTopRight.source.palettes[7];
                        hudTopRight.source.palettes[2] = hudTopRight.source.palettes[7];
                        hudTopRight.source.palettes[3] = hudTopRight.source.palettes[7];
                    }
                }
                if (va > 100) hudTopRight.fadeValue = va;
                else hudTopRight.fadeValue = -1;
                if (hudTopRight.animation != 25 && hudTopRight.animation != 26) {
                    bossTimer = 0;
                    hudTopRight.fadeValue = -1;
                }
                sprites[54].drawFrame(RenderUtil.backGraphics, 6, 0, 176, 220, 0);
                hudTopRight.draw();
                // The palettes belong to the shared source font, so the swap must be undone right
                // after drawing, or every other sprite using that font would draw tinted.
                if (bp1 != null) {
                    hudTopRight.source.palettes[0] = bp1;
                    hudTopRight.source.palettes[2] = bp2;
                    hudTopRight.source.palettes[3] = bp3;
                } else if (pendingCount > 0) {
                    RenderUtil.setColor(-1);
                    RenderUtil.fillArc(160 - (pendingCount >> 1), 213 - (pendingCount >> 1), pendingCount, pendingCount, 0, 360);
                    pendingCount -= 14;
                }
            }
        }
    }

    private static boolean stepFade(boolean applyMenu) {
        // Any pending menuMode turns an idle page into a fade-out, so the mode is applied once the
        // fade-out finishes.
        if (menuMode != 0) {
            if (pageIndex == 0) {
                pageIndex = -1;
            }
        }

        // A positive pageIndex fades in: elapsedMs rises by the frame time and is capped at 300
        // ms. A negative pageIndex fades back down to 0. The method returns true only on the frame
        // a fade completes.
        if (pageIndex > 0) {
            elapsedMs += (long) RenderUtil.frameTime;
            needsRedraw = true;
            if (elapsedMs > 300L) {
                elapsedMs = 300L;
                pageIndex = 0;
                return true;
            }
        } else if (pageIndex < 0) {
            elapsedMs -= (long) RenderUtil.frameTime;
            needsRedraw = true;
            if (elapsedMs > 0L) return false;

            elapsedMs = 0L;
            pageIndex = 0;
            // Modes 2 and 3 set introActive and start a fresh fade-in from 0. Modes 4 and 1 change
            // screen. menuMode is cleared in every case.
            if (applyMenu) {
                if (menuMode == 4) {
                    enterMenuScreen(nextSceneSub);
                } else if (menuMode == 1) {
                    enterMenuScreen(4);
                } else if (menuMode == 2) {
                    introActive = true;
                    pageIndex = 1;
                } else if (menuMode == 3) {
                    introActive = false;
                    pageIndex = 1;
                }
            }

            menuMode = 0;
            return true;
        }

        return false;
    }

    private static void setStatusText(String text) {
        textMode = 0;
        lastMenuId = -1;
        statusLine = text;
        // Text is wrapped to 109 pixels. textMode 0 marks a plain status line with no menu id.
        currentMessage = fonts[6].wrapText(statusLine, 109);
        fonts[6].prepareText(currentMessage);
        messageTimer = FontMetrics.lineHeight();
        needsRedraw = true;
    }

    private static void showPanel(int id, int slot, boolean keep) {
        textMode = 1;
        keepOpen = keep;
        lastMenuId = id;
        statusLine = getText(id);
        counter = slot;
        currentMessage = fonts[6].wrapText(statusLine, 109);
        fonts[6].prepareText(currentMessage);
        messageTimer = FontMetrics.lineHeight();
        fonts[6].selectPalette(0);
        // Line widths are measured at 123 pixels for the panel layout, unlike the 109-pixel wrap
        // above.
        messageWidths = fonts[6].lineWidths(currentMessage, 123, 0);
        needsRedraw = true;
    }

    private static void handleMenuInput() {
        if (textMode == 1 && isKeyHeld(12368)) {
            playSfx(21);
            needsRedraw = true;
            // counter becomes 1 or 0 depending on which key group is held, selecting one of the
            // two panel choices.
            if (isKeyHeld(4112)) counter = 1;
            else counter = 0;
        }

        if (isKeyHeld(49184)) {
            playSfx(20);
            menuMode = 3;
            backPressed = true;
        }

        if (textMode == 1) {
            if (keepOpen && isKeyHeld(65536)) {
                playSfx(19);
                sticky = false;
                menuMode = 3;
            }
        }
        stepFade(true);
    }

    private static void redrawPanel() {
        // pendingAction, pendingTarget2 and exitRequested are overridden only so drawHud draws the
        // panel's soft keys. All three are restored afterwards, so the caller's state is not
        // affected.
        int savedAction = pendingAction;
        int savedTarget = pendingTarget2;
        boolean savedFlag = exitRequested;
        if (textMode == 1) {
            if (keepOpen) setPendingAction(2, 0, savedFlag);
            else setPendingAction(-1, 0, savedFlag);
        } else {
            setPendingAction(-1, 1, savedFlag);
        }
        drawHud();
        setPendingAction(savedTarget, savedAction, savedFlag);
    }

    public static final String getText(int id) {
        String str;
        return str = RenderUtil.getString(id);
    }

    private static void resetSaveData() {
        // An existing buffer is reused only if it is at least 10 bytes long and starts with marker
        // 1. It is then zeroed and written back as a fresh record.
        if (spriteData == null) {
            spriteData = new byte[10];
        } else if (spriteData.length < 10) {
            spriteData = null;
            spriteData = new byte[10];
        } else if (spriteData[0] != 1) {
            spriteData = null;
            spriteData = new byte[10];
        }
        for (int i = 0; i < 10; i++) {
            spriteData[i] = 0;
        }
        saveProgress(0);
    }

    /**
     * Record layout: byte 0 is marker 1, 1 isPaused2, 2 difficulty, 3 allLevelsBeaten, 4 isLoaded,
     * 5-6 currentLevel, 7-8 a levelNext value, 9 introDone. Mode 0 writes a full record, mode 1
     * only settings, and modes 2 and 3 only progress.
     */
    private static void saveProgress(int mode) {
        switch (mode) {
            case 0:
                RenderUtil.putByte(spriteData, 0, (byte) 1);
                RenderUtil.putShort(spriteData, 5, (short) currentLevel);
                RenderUtil.putShort(spriteData, 7, (short) levelNext[cheatTotal - 1]);
                RenderUtil.putByte(spriteData, 1, (byte) (isPaused2 ? 1 : 0));
                RenderUtil.putByte(spriteData, 4, (byte) (isLoaded ? 1 : 0));
                RenderUtil.putByte(spriteData, 2, (byte) difficulty);
                RenderUtil.putByte(spriteData, 9, (byte) (introDone ? 1 : 0));
                break;

            case 1:
                RenderUtil.putByte(spriteData, 1, (byte) (isPaused2 ? 1 : 0));
                RenderUtil.putByte(spriteData, 4, (byte) (isLoaded ? 1 : 0));
                RenderUtil.putByte(spriteData, 2, (byte) difficulty);
                RenderUtil.putByte(spriteData, 3, (byte) (allLevelsBeaten ? 1 : 0));
                break;

            case 2:
            case 3:
                RenderUtil.putShort(spriteData, 5, (short) currentLevel);
                RenderUtil.putByte(spriteData, 3, (byte) (allLevelsBeaten ? 1 : 0));
                RenderUtil.putShort(spriteData, 7, (short) levelNext[cheatTotal - 1]);
                break;
        }
        // A failed save is only printed, so the bytes in spriteData can differ from what is
        // stored.
        try {
            RenderUtil.saveRecord("MC2", spriteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadProgress() {
        spriteData = null;
        try {
            spriteData = RenderUtil.loadRecord("MC2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing record, a read error, a record under 10 bytes or a wrong marker all fall back
        // to defaults and rewrite the record.
        if (spriteData == null || spriteData.length < 10 || spriteData[0] != 1) {
            resetSaveData();
        } else {
            currentLevel = RenderUtil.getShort(spriteData, 5);
            lastLevel = currentLevel;
            for (int i = 0; i < levelNext.length; i++) {

                // The short at bytes 7-8 is the last levelNext index to unlock. Entries 0 up to
                // that index set their cheatToggles.
                if (i > RenderUtil.getShort(spriteData, 7)) {
                    break;
                }
                cheatToggles[levelNext[i]] = true;
            }
            cheatTotal = 1 + levelNext[RenderUtil.getShort(spriteData, 7)];
            difficulty = RenderUtil.getByte(spriteData, 2);
            allLevelsBeaten = (RenderUtil.getByte(spriteData, 3) == 1);
            isLoaded = (RenderUtil.getByte(spriteData, 4) == 1);
            introDone = (RenderUtil.getByte(spriteData, 9) == 1);
        }
    }

    private static void resetProgress() {
        int i;
        currentLevel = 0;
        cheatIndexB = 0;
        cheatTotal = 1;
        hasProgress = false;
        difficulty = 0;
        // Entry 0 of cheatToggles is never cleared.
        for (i = 1; i < cheatToggles.length; i++) {
            cheatToggles[i] = false;
        }
    }

    public static void playSoundIfEnabled(int sound) {
        // Sound plays only while isLoaded is set, the same flag stored in byte 4 of the save
        // record.
        if (isLoaded) RenderUtil.playSound(sound);
    }

    private static void drawTitlePanel() {
        int iconWidth, textWidth, totalWidth, textHeight;
        if (flagDirty) {
            fonts[5].selectPalette(0);
            String title = getText(305);
            fonts[5].prepareText(title);
            iconWidth = sprites[14].frameWidth(85);
            textWidth = FontMetrics.textWidth();
            totalWidth = textWidth + iconWidth;
            textHeight = FontMetrics.lineHeight() * 2;
            // The box is centred on (88,110) with 6 pixels of padding on each side and a height of
            // two lines. For example, text 60 and icon 20 give a box at x 42 that is 92 wide.
            RenderUtil.setAlphaColor(-1610612736);
            RenderUtil.fillAlphaRect(RenderUtil.backGraphics, 88 - totalWidth / 2 - 6, 110 - textHeight / 2, totalWidth + 12, textHeight);
            sprites[14].drawFrameAt(RenderUtil.backGraphics, 85, 88 - totalWidth / 2 + iconWidth / 2 - 2, 110, 6);
            fonts[5].drawString(RenderUtil.backGraphics, title, 88 - totalWidth / 2 + iconWidth + 2, 110, 6);
        }
    }

}
