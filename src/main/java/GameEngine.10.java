import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine extends RenderUtil
{
    static boolean enabled = true;
    static Player2 hero;
    static boolean locked;
    public static Actor2 activeActor;
    public static HintBubble activeEffect;
    public static Actor selectedActor;

    public static int levelIndex2;
    public static boolean sceneFlag;

    public static int nextSceneSub;

    public static int introTick;
    public static int sceneTimer;
    public static boolean fireHeld2;
    public static boolean exitRequested = false;

    public static final int[] bitmaskB = {107, 108, 79, 80, 71, 84};
    public static final int[] bitmaskC = {34, 35};

    /** Animation tick counter for the menu icon. */
    public static int animTick;

    public static final int[] valueTable;
    public static int cheatIndexB;
    public static int[] enemyStates;
    public static final int[][] valueGrid;
    static Image backgroundImage;

    public static FontMetrics[] fonts;
    public static FontMetrics[] sprites;
    public static int levelIndex;
    public static int currentLevel;
    public static int[] heroStartPos;
    private static byte[] levelData;
    public static final String[] levelKeys;

    /** Camera X offset in pixels. */
    public static int camX;
    /** Camera Y offset in pixels. */
    public static int camY;
    static int clampMinX;

    public static int cueIndex;
    public static int bubbleTimer;
    public static Actor[] actorPool;
    public static int actorPoolCount;
    public static int spawnIndex;
    public static final int[] spawnTable;
    public static int spawnTimer;
    public static int actorCount2;
    public static Actor[] actors3;
    public static int actorCursor;
    static boolean animating;
    public static int waveIndex;
    static int waveTimer;
    static int[] statValues;
    public static byte[] levelHeader;
    public static boolean bannerVisible;
    public static int bannerX3;
    public static int bannerY2;
    public static boolean bannerDirection;
    static int[] mapRows;
    static int[] tileBuffer;
    static int[] mapCols;
    static int adTimer;
    static int fadeTarget;
    static int[] mapFlags;
    static int bgmCount;
    static int sfxIndex;
    static int enemyCount;
    public static int[] enemyTimers;
    public static boolean enemyActive;
    public static Sprite[] enemies;
    public static int endTimer;
    public static int enemyOriginX;
    public static int enemyOriginY;
    public static int[] enemyOffsets;

    public static int clearColor;
    public static int clearAlpha;

    static final String[] soundFileTypes;
    static final byte[] soundTypeCodes;

    public static int[] soundTypeIds;
    static byte[] soundPriorities;
    static Player currentPlayer;

    static Player[] soundPlayers;

    static long lastSoundTime;

    static int exitCode;

    /** Last played sound index. */
    public static int lastSlot;

    public static boolean isPaused2;

    public static final int[] trackSoundIds;

    /**
     * Creates actors from levelData and applies saved state from levelHeader. Header layout as
     * read here: camera X and Y at 0 and 2, slot count at 4, hero entry id at 6, hero X and Y at 8
     * and 10, type id at 12, state at 14, flags (int) at 16, layer at 20, then form and attributes
     * up to 38. Nothing happens without a save or level data.
     */
    private static void loadLevel()
    {
        if (!hasSave())
        {
            return;
        }
        if (levelData == null)
        {
            return;
        }
        camX = readShort(levelHeader, 0);
        camY = readShort(levelHeader, 2);
        short entryCount = readShort(levelHeader, 4);
        int pos = 0;
        // Each record is one count byte followed by count little-endian 16-bit values; parts[0]
        // goes to Actor.create and parts[1] is the entry id, so every record needs a count of at
        // least 2.
        while (pos < levelData.length)
        {
            int count = levelData[pos++] & 0xff;
            short[] parts = new short[count];
            for (int i = 0; i < count; i++)
            {
                // Low byte first: bytes 0x34, 0x12 give 0x1234.
                parts[i] = (short) (((levelData[pos] & 0xff) << 0) | ((levelData[pos + 1] & 0xff) << 8));
                pos += 2;
            }
            short entryId = parts[1];
            if (entryId == readShort(levelHeader, 6))
            {
                Actor actor = Actor.create(parts[0], parts);
                // The record matching the header's hero id must create a Player2, or this cast
                // throws.
                hero = (Player2) actor;
                Player2.bounds[0] = 0;
                Player2.bounds[1] = 0;
                Player2.bounds[2] = heroStartPos[2];
                Player2.bounds[3] = heroStartPos[3];
                hero.attributes[9] = readShort(levelHeader, 24);
                hero.attributes[10] = readShort(levelHeader, 26);
                hero.attributes[11] = readShort(levelHeader, 28);
                hero.form = readShort(levelHeader, 22);
                hero.attributes[16] = readShort(levelHeader, 30);
                hero.attributes[17] = readShort(levelHeader, 32);
                hero.attributes[18] = readShort(levelHeader, 34);
                hero.formLevel = readShort(levelHeader, 36);
                hero.attributes[19] = readShort(levelHeader, 38);
                // The header stores whole pixels; shifting by 8 gives the 8.8 fixed-point form
                // drawActor shifts back. A stored 100 becomes 25600.
                actor.posX = readShort(levelHeader, 8) << 8;
                actor.posY = readShort(levelHeader, 10) << 8;
                actor.state = readShort(levelHeader, 14);
                actor.flags = readInt(levelHeader, 16);
                short layerId = readShort(levelHeader, 20);
                short typeId = readShort(levelHeader, 12);
                if (actor.type >= 0
                        && actor.type < 100
                        && !Actor.isIgnoredType(actor.type))
                {
                    actor.init(typeId, layerId);
                }
            }
            // Saved slots start at byte 46, 16 bytes each: id +0, X +2, Y +4, type id +6, state
            // +8, flags +10 (int), layer +14. Slot 2 starts at 78. Every path past a matching id
            // ends in break, so only the first matching slot applies.
            for (int j = 0; j < entryCount; j++)
            {
                int offset = 46 + j * 16;
                if (entryId != readShort(levelHeader, offset + 0))
                {
                    continue;
                }
                Actor actor = Actor.create(parts[0], parts);
                // Type 0 is created but dropped without init.
                if (actor.type == 0)
                {
                    break;
                }
                // Type 8 with attributes[0] == 0 becomes activeActor; any other type 8 with a
                // dialog key starts its dialog and skips the saved position and init.
                if (actor.type == 8)
                {
                    if (actor.attributes[0] == 0)
                    {
                        activeActor = (Actor2) actor;
                        ((Actor) activeActor).flags |= 0x04;
                    }
                    else if (actor.attributes[6] != -1)
                    {
                        actor.dialog = null;
                        actor.dialog = new Dialog();
                        int key = Dialog.resolve(actor.attributes[6]);
                        actor.dialog.load(key);
                        actor.dialog.start();
                        break;
                    }
                }
                // Type 13 keeps the position, state and flags Actor.create gave it.
                if (actor.type != 13)
                {
                    actor.posX = readShort(levelHeader, offset + 2) << 8;
                    actor.posY = readShort(levelHeader, offset + 4) << 8;
                    actor.state = readShort(levelHeader, offset + 8);
                    actor.flags = readInt(levelHeader, offset + 10);
                }
                if (actor.type == 8
                        && actor.attributes[0] == 0)
                {
                    activeActor = (Actor2) actor;
                    if (((Actor) activeActor).state == 0x04)
                    {
                        ((Actor) activeActor).state = 0;
                    }
                }
                short layerId = readShort(levelHeader, offset + 14);
                short typeId = readShort(levelHeader, offset + 6);
                if (actor.type == 30
                        || actor.type < 0
                        || actor.type >= 100
                        || Actor.isIgnoredType(actor.type))
                {
                    break;
                }
                actor.init(typeId, layerId);
                break;
            }
        }
        // Sorting runs once, after every record is processed.
        sortActorsFrom(0);
        setScreenState(0);
    }

    private static void drawSlideBanner(Graphics graphics)
    {
        if (hero == null
                || bannerVisible == false)
        {
            return;
        }
        int type = 0;
        if (bannerDirection)
        {
            bannerX3 -= 4 * 10;
            type = 1;
        }
        else
        {
            bannerX3 += 4 * 10;
            type = 0;
        }
        // The banner moves 40 pixels per draw and hides once it is more than 364 pixels from 0
        // either way; the direction also picks frame variant 1 (left) or 0 (right).
        if (abs(bannerX3) > 176 + 188)
        {
            bannerVisible = false;
        }
        if (sprites[24] != null)
        {
            sprites[24].drawFrame(graphics, 0x04, 0x00, bannerX3, bannerY2, type);
        }
    }

    public static void drawActor(Graphics graphics, Actor actor, int edgeColor, int fillColor, int maskColor)
    {
        if (actor == null
                || actor.anim == null)
        {
            return;
        }
        int frameId = actor.anim.frames.frameIndex(actor.currentAction(), actor.currentFrame());
        int w = actor.anim.frames.frameWidth(frameId);
        int h = actor.anim.frames.frameHeight(frameId);
        int spriteX = actor.anim.frames.offsetX(actor.currentAction(), actor.currentFrame());
        int spriteY = actor.anim.frames.offsetY(actor.currentAction(), actor.currentFrame());
        if ((actor.anim.transform & 1) != 0)
        {
            spriteX = -spriteX;
        }
        if ((actor.anim.transform & 2) != 0)
        {
            spriteY = -spriteY;
        }
        int fX = actor.anim.frames.pivotX(frameId);
        int fY = actor.anim.frames.pivotY(frameId);
        if ((actor.anim.transform & 1) != 0)
        {
            fX = -fX - w;
        }
        if ((actor.anim.transform & 2) != 0)
        {
            fY = -fY - h;
        }
        // The buffer is kept between calls and only grows; a new array starts zeroed, so only a
        // reused one needs the reset.
        if (mapRows == null
                || mapRows.length < w * h)
        {
            mapRows = new int[w * h];
        }
        else
        {
            // A reused buffer is reset by copying tileBuffer over it in 1024-value chunks, so
            // tileBuffer must hold at least 1024 values. For a 2500-value buffer the copies land
            // at 0 and 1024, then the last 452 values at 2048.
            int index = 0;
            for (index = 0; index + 1024 < mapRows.length; index += 1024)
            {
                System.arraycopy(tileBuffer, 0, mapRows, index, 1024);
            }
            System.arraycopy(tileBuffer, 0, mapRows, index, mapRows.length - index);
        }
        int[] data = actor.anim.frames.pixels(frameId, mapRows);
        data = FontMetrics.transform(data, w, h, actor.anim.transform);
        System.arraycopy(data, 0, mapRows, 0, mapRows.length);
        int i = 0;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++, i++)
            {
                // A 0x7f007f pixel becomes the 0xff00ff key and is then skipped like any other
                // transparent pixel.
                if ((mapRows[i] & 0xffffff) == 0x7f007f)
                {
                    mapRows[i] = 0xff00ff;
                }
                if ((mapRows[i] & 0xffffff) == 0xff00ff)
                {
                    continue;
                }
                // -2 means "not given" for all three colors. The edge tests come first so the
                // neighbour reads stay inside the buffer: x == 0 guards i - 1, y == 0 guards i -
                // w, x >= w - 1 guards i + 1 and y >= h - 1 guards i + w. Pixels are rewritten in
                // scan order, so a 0x7f007f neighbour can only remain to the right or below, and
                // only those two are checked for it.
                if (fillColor != -2)
                {
                    // Pixels on the sprite's outline take fillColor, inner pixels take edgeColor
                    if (y == 0
                            || x == 0
                            || x >= w - 1
                            || y >= h - 1
                            || (mapRows[i - 1] & 0xffffff) == 0xff00ff
                            || (mapRows[i - w] & 0xffffff) == 0xff00ff
                            || (mapRows[i + 1] & 0xffffff) == 0xff00ff
                            || (mapRows[i + w] & 0xffffff) == 0xff00ff
                            || (mapRows[i + 1] & 0xffffff) == 0x7f007f
                            || (mapRows[i + w] & 0xffffff) == 0x7f007f)
                    {
                        mapRows[i] = fillColor;
                    }
                    else
                    {
                        mapRows[i] = edgeColor;
                    }
                }
                else
                {
                    // Without an outline, edgeColor paints the whole silhouette; otherwise the
                    // alpha byte is dropped and maskColor is ORed in, so only a maskColor with
                    // just its top byte set leaves the RGB unchanged.
                    if (edgeColor != -2)
                    {
                        mapRows[i] = edgeColor;
                    }
                    else if (maskColor != -2)
                    {
                        mapRows[i] &= 0xffffff;
                        mapRows[i] |= maskColor;
                    }
                }
            }
        }
        // Positions are 8.8 fixed point, so >> 8 gives pixels; subtracting camX and camY turns map
        // coordinates into screen coordinates.
        graphics.drawRGB(mapRows, 0, w, (actor.posX >> 8) + spriteX + fX - camX, 
        (actor.posY >> 8) + spriteY + fY - camY, w, h, true);
    }

    /**
     * Crops a bgmCount × sfxIndex window centred on (centerX, centerY), clamped inside the image,
     * scales it to adTimer × fadeTarget and draws it centred on the same point. mapCols supplies
     * the alpha; if it holds fewer than adTimer * fadeTarget values nothing is drawn.
     */
    private static void drawSightArea(Graphics graphics, Image image, int centerX, int centerY)
    {
        // With centerX 50 and bgmCount 40 the window starts at X 30 before clamping.
        int srcX = centerX - (bgmCount >> 1);
        int srcY = centerY - (sfxIndex >> 1);
        int dstLen = adTimer * fadeTarget;
        if (mapCols == null
                || mapCols.length < dstLen)
        {
            return;
        }
        int[] srcRect = new int[4];
        int[] dstRect = new int[4];
        srcRect[0] = 0;
        srcRect[1] = 0;
        srcRect[2] = image.getWidth();
        srcRect[3] = image.getHeight();
        srcX = clamp(srcX, srcRect[0], srcRect[2] - bgmCount);
        srcY = clamp(srcY, srcRect[1], srcRect[3] - sfxIndex);
        dstRect[0] = srcX;
        dstRect[1] = srcY;
        dstRect[2] = srcX + bgmCount;
        dstRect[3] = srcY + sfxIndex;
        try
        {
            int[] data = new int[bgmCount * sfxIndex];
            image.getRGB(data, 0, bgmCount, srcX, srcY, bgmCount, sfxIndex);
            if (mapFlags == null
                    || mapFlags.length < dstLen)
            {
                mapFlags = new int[dstLen];
            }
            resampleRgb(data, mapFlags, bgmCount, sfxIndex, adTimer, fadeTarget);
            int i = 0;
            for (int y = 0; y < fadeTarget; y++)
            {
                for (int x = 0; x < adTimer; x++, i++)
                {
                    // The red byte of mapCols becomes the alpha: a mask value of 0x800000 gives
                    // alpha 0x80.
                    mapFlags[i] = mapFlags[i] & 0xffffff
                    | (mapCols[i] & 0xff0000) << 8;
                }
            }
            int drawX = centerX - (adTimer >> 1);
            int drawY = centerY - (fadeTarget >> 1);
            graphics.drawRGB(mapFlags, 0, adTimer, drawX, drawY, adTimer, fadeTarget, true);
        }
        catch (Exception e)
        {
            new StringBuffer().append("PaintSightArea Exception : ").append(e.toString());
        }
    }

    /**
     * dst must hold dstW * dstH values and src srcW * srcH. Rows are filled bottom to top, each
     * right to left.
     */
    private static void resampleRgb(int[] src, int[] dst, int srcW, int srcH, int dstW, int dstH)
    {
        int rel, absIndex = 0;
        for (int y = dstH - 1; y >= 0; y--)
        {
            // The division runs before the multiply by srcW, so each destination row maps to one
            // whole source row (nearest neighbour). Scaling 40×40 to 80×80, destination row 10
            // reads source row 5 and column 11 reads column 5.
            rel = y * srcH / dstH * srcW;
            absIndex = (dstW * (y + 1)) - 1;
            for (int x = dstW - 1; x >= 0; x--)
            {
                dst[absIndex--] = src[rel + x * srcW / dstW];
            }
        }
    }

    
    public static boolean isLocked()
    {
        return false;
    }

    /**
     * Takes control from the hero and builds enemyCount new sprites at the origin; enemyTimers
     * must already hold enemyCount slots. Each random value from randomInt(0, 9) picks both the
     * animation (94 + value) and the expected key.
     */
    public static void initEnemies(int originX, int originY)
    {
        hero.controllable = false;

        // Load enemies
        if (enemies != null || 
                enemies != null && enemies.length < enemyCount)
            enemies = null;


        enemies = new Sprite[enemyCount];

        // Random init
        for (int i = 0; i < enemyCount; i++)
        {
            enemyTimers[i] = randomInt(0, 9);
            endTimer = 0;
            enemyOriginX = originX;
            enemyOriginY = originY;
            enemyActive = true;

            enemies[i] = new Sprite(sprites[8], originX, originY);
            enemies[i].setAnimation(94 + enemyTimers[i], -1);
        }
    }

    /**
     * Returns 0 while the sequence goes on, 1 once every enemy's key was matched, and 2 once a
     * failure animation (104 and up) has finished. Any held key in the low ten bits (1023) plays
     * sound 22 on each call.
     */
    public static int updateEnemies()
    {
        if (isKeyHeld(1023))
        {
            playSfx(22);
            // enemyTimers values are bit indices: a value of 3 expects key mask 8. A wrong key
            // switches the current enemy to its failure animation, played once.
            if (endTimer >= enemyCount
                    || !isKeyHeld(1 << enemyTimers[endTimer]))
            {
                if (enemies == null)
                {
                    return 0;
                }
                if (endTimer < enemyCount
                        && enemies[endTimer] != null)
                {
                    enemies[endTimer].setAnimation(104 + enemyTimers[endTimer], 1);
                }
            }
            else
            {
                // endTimer counts matched enemies; drawEnemies shows only those from endTimer on.
                endTimer++;
                if (endTimer >= enemyCount)
                {
                    enemyActive = false;
                    return 1;
                }
            }
        }

        for (int i = 0; i < enemyCount; i++)
        {
            if (enemies == null
                    || enemies[i] == null)
            {
                continue;
            }
            if (enemies[i].animation >= 104
                    && enemies[i].isFinished())
            {
                enemyActive = false;
                return 2;
            }
        }
        return 0;
    }


	public static void resetEnemies()
	{
		enemies = null;
		enemyActive = false;
		endTimer = 0;
		Actor.globalCounter = 0;
	}

    private static void drawEnemies()
    {
        if (!enemyActive)
        {
            return;
        }
        // Needs enemies and enemyOffsets with enemyCount entries; enemyActive is set only by
        // initEnemies after it builds them.
        for (int i = 0; i < enemyCount; i++)
        {
            if (endTimer <= i)
            {
                enemies[i].update(updateTick);
                enemies[i].setPosition(enemyOriginX + enemyOffsets[i], enemyOriginY);
                enemies[i].draw();
            }
        }
    }

    private static void drawActors(Graphics graphics)
    {
        for (int i = 0; i < actorCount2; i++)
        {
            actors3[i].draw(graphics);
        }
    }

    private static void drawFade2(Graphics graphics)
    {
        if (clearAlpha <= 0)
        {
            return;
        }
        // clearAlpha moves into the top byte, so clearColor must carry RGB only: alpha 0x80 over
        // black gives 0x80000000. Zero or negative alpha skips the fill.
        setColor(clearColor | clearAlpha << 24);
        fillRect(graphics, 0, 0, 176, 220);
    }

    private static void drawMenuOverlay()
    {
        drawAnimatedIcon(0);
        drawPrompt();
    }

    private static int measureText(String text)
    {
        int width = 0;
        // The last character is never measured; an empty string gives 0.
        for (int i = 0; i < text.length() - 1; i++)
        {
            width += fonts[5].charWidth(text.charAt(i));
        }
        return width;
    }

    private static void drawPrompt()
    {
        if (!animating
                && (activeEffect == null
                || (activeEffect != null && !activeEffect.isShowing()))
                && getGameState() != 8
                && levelIndex < 32)
        {
            fonts[5].drawWrapped(getGraphics(), getText(236), fonts[5].wrapWidth(getText(236), 200, 250), 88, 14, 0, 0x04, 17);

            sprites[8].drawFrame(getGraphics(), 86, 0, 66 + measureText(getText(233)) + 10, 176, 0);
            fonts[5].setPalette(0);
            fonts[5].drawString(getGraphics(), getText(233), 66, 176, 20);
            
            fonts[5].drawWrapped(getGraphics(), getText(235), fonts[5].wrapWidth(getText(235), 110, 200), 88, 194, 0, 0x04, 17);
            
        }
        else
        {
        	// Whenever the prompt is not shown, levelIndex resets to 0.
        	levelIndex = 0;
        }
    }

    private static void drawAnimatedIcon(int index)
    {
        if (sprites[37] == null)          
        {
            return;
        }
        // The icon advances every third frame and wraps at the frame count of that sprite index.
        if (frameCounter % 3 == 0)
        {
            animTick++;
        }
        int count = sprites[37].frameCount(index);
        if (animTick >= count)
        {
            animTick = 0;
        }
        sprites[37].drawFrame(getGraphics(), index, animTick, 88, 110, 0);
    }
    



    private static boolean isModeA()
    {
    	if((currentLevel == 0)||(currentLevel == 1)||(currentLevel == 9)||(currentLevel == 6))
        {
    		 return true ;    	
    	}
    	    	
    	else
    	{
    		return false;
    	}        
    }

    static boolean isModeB()
    {
    	if((currentLevel == 3)||(currentLevel == 5)||(currentLevel == 8))
        {
    		 return true ;    	
    	}
    	    	
    	else
    	{
    		return false;
    	}        
    }

    private static void resetPlayerSlots()
    {
        // One playback channel and two saved slots; -1 marks empty, loop count 1 is the default.
        for (int i = 0; i < 1; i++)
        {
            channelSounds[0] = -1;
            channelLoops[0] = 1;
        }
        for (int i = 0; i < 2; i++)
        {
            savedSounds[i] = -1;
            savedLoops[i] = 1;
        }
    }

    static int[] channelSounds;
    static int[] channelLoops;

    static int[] savedSounds;
    static int[] savedLoops;

    static int savedChannel;

    /**
     * Loads all 43 sounds; a failing one leaves its player null and its soundTypeIds entry
     * unchanged.
     */
    private static void loadSounds()
    {
        for (int i = 0; i < 43; i++)
        {
            byte[] data;
            try
            {
                data = loadSoundData(i);
                int typeId = detectSoundType(data);

                soundPlayers[i] = createPlayer(data, typeId);
                soundTypeIds[i] = typeId;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The type is the index of the first soundTypeCodes entry equal to the first byte, and also
     * indexes soundFileTypes. Fewer than 4 bytes or no match gives -1.
     */
    private static int detectSoundType(byte[] data)
    {
        if (data == null || data.length < 4)
        {
            return -1;
        }
        int result = -1;
        byte byte0 = data[0];
        for (int i = 0; i < soundTypeCodes.length; i++)
        {
            if (byte0 == soundTypeCodes[i])
            {
                result = i;
                break;
            }
        }
        return result;
    }

    

    /**
     * Returns channel 0 when id may play, else -1. The same id already playing is refused, and a
     * new sound needs a strictly lower soundPriorities value than the one playing.
     */
    private static int canPlaySound(int id)
    {
        if (channelSounds[0] != -1
                && isSoundPlaying())
        {
            if (id == channelSounds[0])
            {
                new StringBuffer().append("same sound is playing now... + sound ID ").append(id);
                return -1;
            }
            // A sound only interrupts one with a higher priority value
            if (soundPriorities[id] >= soundPriorities[channelSounds[0]])
            {
                return -1;
            }
        }
        // Within one second of the last start, ids 9 and up are refused even when nothing is
        // playing; ids 0 to 8 pass this check.
        if (System.currentTimeMillis() - lastSoundTime < 1000)
        {
            if (id >= 9)
            {
                return -1;
            }

        }
        return 0;
    }

    private static Player createPlayer(byte[] data, int typeId)
    {
        if (typeId == -1)
        {
            return null;
        }
        try
        {
            Player player;
            player = Manager.createPlayer(new ByteArrayInputStream(data), soundFileTypes[typeId]);
            if (player == null)
            {
                return null;
            }
            // Realizing and prefetching at load moves resource setup out of start(). Any failure
            // returns null and leaves that sound silent.
            player.realize();
            player.prefetch();
            return player;
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * Only currentPlayer is stopped, whatever channel is passed; the channel entry is reset
     * whether or not stop() throws.
     */
    private static void stopSound(int channel)
    {
        if (currentPlayer == null)
        {
            return;
        }
        try
        {
            currentPlayer.stop();
        }
        catch (Exception e)
        {
            channelSounds[channel] = -1;
            channelLoops[channel] = 1;
        }
        channelSounds[channel] = -1;
        channelLoops[channel] = 1;
    }

    private static void playSound(int id, int loops)
    {
        new StringBuffer().append("######## Play sound Id: ").append(id);
        
        if (id < 0 || id >= 43)
        {
            return;
        }
        
        // Sound plays only while isPaused2 is true.
        if (!isPaused2)
        {
            return;
        }
        int channel;

        if ((channel = canPlaySound(id)) == -1)
        {
            return;
        }
        // Stopping channel 0 also clears both saved slots.
        stopChannel(channel);
        try
        {
            // A new id switches currentPlayer to its preloaded player; the same id reuses the
            // current one and prefetches it again.
            if (lastSlot != id)
            {
                if (currentPlayer != null)
                {
                    currentPlayer = null;
                }
                currentPlayer = soundPlayers[id];
                if (currentPlayer == null)
                {
                    return;
                }

                // Player.setLoopCount rejects 0, and -1 loops until stopped, so 0 here means
                // endless.
                if (loops == 0)
                {
                    loops = -1;
                }
            }
            else
            {
                if (loops == 0)
                {
                    loops = -1;
                }
                currentPlayer.prefetch();
            }
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
            lastSoundTime = System.currentTimeMillis();
            channelSounds[channel] = id;
            channelLoops[channel] = loops;
        }
        catch (Exception e)
        {
            new StringBuffer().append("exception when player start, index = ").append(id);
            channelSounds[channel] = -1;
            channelLoops[channel] = 1;
        }
        lastSlot = id;
    }

    private static void stopChannel(int channel)
    {
        stopSound(channel);
        if (channel == 0)
        {
            clearChannels();
        }
    }

    private static void stopAllChannels()
    {
        for (int i = 0; i < 1; i++)
        {
            stopChannel(0);
        }
    }

    /**
     * Stores what channel 0 is playing in slot channel; if nothing plays and markPendingChannel
     * marked a slot, that slot's sound moves here instead. Playback stops and the pending mark
     * clears in every case.
     */
    private static void saveChannel(int channel)
    {
        if (isSoundPlaying())
        {
            savedSounds[channel] = channelSounds[0];
            savedLoops[channel] = channelLoops[0];
        }
        else if (exitCode != -1
                && savedChannel >= 0)
        {
            savedSounds[channel] = savedSounds[exitCode];
            savedLoops[channel] = savedLoops[exitCode];
            if (channel != exitCode)
            {
                savedSounds[exitCode] = -1;
                savedLoops[exitCode] = 1;
            }
        }
        else
        {
            savedSounds[channel] = -1;
            savedLoops[channel] = 1;
        }
        for (int i = 0; i < 1; i++)
        {
            stopSound(0);
        }
        savedChannel = -1;
        exitCode = -1;
    }

    /**
     * Marks the slot only when it holds a sound; saveChannel only tests savedChannel >= 0, so 10
     * acts as any non-negative mark.
     */
    private static void markPendingChannel(int channel)
    {
        if (savedSounds[channel] != -1)
        {
            exitCode = channel;
            savedChannel = 10;
        }
        else
        {
            exitCode = -1;
            savedChannel = -1;
        }
    }

    /**
     * Only STARTED counts as playing; an exception counts as not playing.
     */
    private static boolean isSoundPlaying()
    {
        if (currentPlayer != null)
        {
            try
            {
                if (currentPlayer.getState() == Player.STARTED)
                {
                    return true;
                }
            }
            catch (Exception e)
            {

            }
        }
        return false;
    }

    private static void clearChannels()
    {
        for (int i = 0; i < 2; i++)
        {
            savedSounds[i] = -1;
            savedLoops[i] = 1;
        }
        exitCode = -1;
        savedChannel = -1;
    }

    private static void playSoundLooped(int id, int loops)
    {

        playSound(id, loops);
    }

    public static void playSfx(int id)
    {
        playSoundLooped(id, 1);
    }

    private static void stopChannelAt(int channel)
    {
        stopChannel(channel);
    }

    public static void stopSfx(int id)
    {
        for (int i = 0; i < 1; i++)
        {
            if (isSoundPlaying()
                    && channelSounds[0] == id)
            {
                stopChannel(0);
                break;
            }
        }
    }

    private static void stopAllSounds()
    {
        stopAllChannels();
    }

    private static void stopFirstChannel()
    {
        stopChannelAt(0);
    }

    private static void playTrack(int index)
    {
        playSoundLooped(trackSoundIds[index], 1);
    }

    /**
     * Cues not listed play nothing.
     */
    private static void playSceneCue(int cue)
    {
        switch (cue)
        {
            case 0:
            case 1:
            case 3:
                if (cue == 0 && hero.attributes[16] == 2)
                {
                    playSfx(9);
                }
                else if (hero.form == 0)
                {
                    playSfx(32);
                }
                else
                {
                    playSfx(36);
                }
                break;
            case 2:
            case 5:
            case 8:
            case 14:
                playSfx(12);
                break;
            case 10:
                playSfx(42);
                break;
            case 11:
                playSfx(33);
                break;
        }
    }

    /**
     * Message display state: [0] message id, [1] text length,
     * [2] characters shown so far, [4] fade alpha in percent.
     */
    static int[] messageInfo;

    /** Message text currently shown on screen. */
    static String currentMessage2;

    /**
     * Shows a message on screen.
     * @param messageId message ID to display, or a negative value to clear
     */
    public static void showMessage(int messageId)
    {
        if (messageId < 0)
        {
            clearMessage();
            return;
        }

        // Only indexes 0, 1, 2 and 4 are set here.
        if (messageInfo == null
                || (messageInfo != null && messageInfo.length < 6))
        {
            messageInfo = null;
            messageInfo = new int[6];
        }

        messageInfo[0] = messageId;
        messageInfo[1] = getText(messageId).length();
        messageInfo[2] = 0;
        messageInfo[4] = 100;

        currentMessage2 = getText(messageId);
    }
 
    /**
     * Renders the current message with a typewriter effect.
     * Does nothing if no message is shown.
     * Appends a random capital letter while text is growing.
     * Once fully shown, fades out the text and clears on completion.
     */
    private static void drawMessage(Graphics graphics)
    {
		if (currentMessage2 == null)
		{
		    return;
		}

         messageInfo[2] ++;
        String pageText = currentMessage2;

        // The counter grows once per draw, so a 10-character text shows 9 growing frames, each
        // ending in a letter from 65 + randomInt(0, 25).
        if (messageInfo[2] < messageInfo[1])
        {
            // Growing time
            pageText = pageText.substring(0, messageInfo[2]);
            // append a random capital letter
            pageText += (char) (65 + randomInt(0, 25));
        }
        else
        {

            // After the text is complete, alpha falls by 3 per frame: from 100 it reaches 1 after
            // 33 frames, which clears the message, and that frame still draws at alpha 1 * 255 /
            // 100 = 2.
            messageInfo[4]-= 3;
            if ((messageInfo[4] - 3) <= 0)
            {
                clearMessage();
            }
            fonts[5].setAlpha(0, ((messageInfo[4]) * (0xff)) / (100));
          
        }
        fonts[5].setPalette(0);
        fonts[5].drawString(graphics, pageText, 20, 159, 20);
        // Restoring full alpha keeps the fade off other text drawn with this font.
        fonts[5].setAlpha(0, 0xff);
    }

    private static void clearMessage()
    {
        currentMessage2 = null;
    }

    /**
     * Fills the screen with a translucent color while blinking is on.
     * @param color overlay ARGB color, 0 defaults to semi-transparent red
     */
    private static void drawOverlay(int color)
    {
        if (!isBlinkOn())
        {
            return;
        }
        // Zero selects the default, so fully transparent black cannot be requested.
        if (color == 0x00)
        {
            color = 0x44ff0000;
        }
        setColor(color);
        fillRect(screenGraphics, 0, 0, 176, 220);
    }

    

    private static void clearTimers()
    {
        // statValues must be allocated before this runs.
        for (int i = 0; i < statValues.length; i++)
        {
            statValues[i] = 0;
        }
    }

    private static String formatTime(int frames)
    {
        // Returns null while statValues is unset, whatever frames holds.
        if (statValues == null)
        {
            return null;
        }
        int minutes, seconds;
        // Example: 125 gives 2 minutes and 5 seconds, "2:05". Seconds are padded to two digits,
        // minutes are not.
        minutes = (frames - frames / 60 / 60 * 60) / 60;
        seconds = frames % 60;
        String secStr = "" + seconds;
        if (seconds < 10)
        {
            secStr = "0" + secStr;
        }
        String timeStr = minutes + ":" + secStr;
        return timeStr;
    }
    
}
