import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends RenderUtil {

  static boolean enabled = true;
  static Player2 hero;
  static Actor currentScreen;

  public static Actor2 activeActor;
  public static HintBubble activeEffect;

  public static Actor currentActor;
  public static int lastScreen;
  public static int pendingAction = -1;
  public static int pendingTarget2 = -1;
  public static final int[] menuIcons = { 58, 59, 60 };
  public static int counter;
  public static byte[] spriteData;
  public static boolean isLoaded;
  static boolean flagDirty;
  public static final int[] bgColors;
  public static boolean hasProgress;
  static Image bannerShadow;
  public static boolean actionLatch;
  public static FontMetrics[] fonts;
  public static FontMetrics[] sprites;
  public static int levelIndex;
  public static int camX;
  public static int camY;
  public static int[] blockedIds;
  public static int[] limits;
  static int clampMinX, clampMinY, clampMaxX, clampMaxY;
  static boolean animating;
  public static byte[][][] animFrames;
  public static short[] animDurations;
  public static Dialog activeDialog;
  static final int[] paramSizes;
  public static int comboCount;
  public static boolean effectRunning;
  public static boolean flashRunning;
  public static int effectFrame;
  public static int effectMask;
  public static final int[] flashSteps;
  public static int fadeLevel;
  public static int fadeStep2;
  public static boolean fadeActive;
  public static boolean fadePeak;
  static byte[] blurTable;
  static int blurRadius;
  private static final int[] snowIntervals;
  private static boolean snowFalling;
  private static int snowInterval;
  private static int snowTick;
  private static int fireCooldown;
  private static int[] snowX;
  private static int[] snowY;
  private static int[] snowSpeed;
  private static byte[] snowKind;
  private static int windForce;
  private static int windTimer;
  private static boolean snowInitialized;
  public static int[] objectX;
  public static int[] objectY;
  public static int[] objectSpeed;
  public static byte[] objectKind;
  public static int dialogTimer;
  public static int flashDelta;
  public static int effectCount;
  public static int scrollLimit;
  public static String[] dialogLines;
  static Sprite hintPanel;
  static int pendingCount;
  static Sprite hudTopLeft;
  static Sprite arrowPanel;
  static int loadingSegments, loadingStep, loadingPhase;
  static int pendingD;
  public static int selectedOption;
  public static int maxWave;
  public static int cheatTotal;
  public static int animDelay;
  public static int levelRank;
  public static int itemCount;
  public static int bannerX3, bannerY2;

  // Splits the packed animation table into one byte slice per animation
  // parameter; each slice is followed by the 16-bit offset of its component list.
  private static void loadAnimData( byte[] data ) {
    short count;
    int pos;
    pos = 0;
    count = ( short )data[pos++];
    animFrames = new byte[count][][];
    animDurations = new short[count];
    for ( int a = 0; a < count; a++ ) {
      // 16-bit values in this table are little-endian.
      animDurations[a] = ( short )( data[pos] & 0xFF | ( data[pos + 1] & 0xFF ) << 8 );
      pos += 2;
      byte paramCount = ( byte )data[pos++];
      // Two bytes after the parameter count are skipped and not stored.
      pos += 2;
      animFrames[a] = new byte[paramCount][];

      int[] componentOffsets = new int[paramCount];

      for ( int p = 0; p < paramCount; p++ ) {
        int paramStart = pos;
        byte paramType = ( byte )data[pos++];
        // Second header byte is skipped; types 2 and 3 carry two extra header bytes.
        pos++;

        switch ( paramType ) {
        case 2:
          pos += 2;
          break;
        case 3:
          pos += 2;
          break;
        default:
          break;
        }

        short componentCount = ( short )( data[pos] & 0xFF | ( data[( pos + 1 )] & 0xFF ) << 8 );
        pos += 2;
        int componentStart = pos;

        int subSize = 0;

        for ( int c = 0; c < componentCount; c++ ) {

          pos += 2;
          // Each component starts with two skipped bytes, then the count of its typed fields.
          byte parameter = ( byte )data[( pos++ )];

          for ( int pc = 0; pc < parameter; pc++ ) {
            byte componentType = ( byte )data[( pos++ )];

            // Codes from 100 up are custom parameters whose sizes come from paramSizes.
            if ( componentType >= 100 ) {
              subSize = paramSize( componentType );
              new StringBuffer().append( "READING CUSTOM PARAM" ).append( componentType ).append( " " )
                      .append( subSize );
              pos += subSize;
            }
            else {
              switch ( componentType ) {
              case 11:
              case 12:
              case 21:
              case 31:
              case 41:
                pos += 2;
                pos += 2;
                break;
              case 22:
              case 32:
              case 42:
                pos++;
                break;
              case 23:
              case 24:
              case 25:
              case 43:
              case 44:
                pos += 4;
                break;
              case 34:
              case 35:
              case 36:
                // Field sizes: 34 takes 4 bytes, 35 takes 6, 36 takes 8.
                pos += ( ( componentType - 34 ) % 3 + 1 << 1 ) + 2;
                break;
              case 37:
              case 38:
              case 39:
                // Field sizes: 37 takes 2 bytes, 38 takes 4, 39 takes 6.
                pos += ( componentType - 34 ) % 3 + 1 << 1;
                break;
              // Unlisted codes advance nothing, so the data may only use the codes listed here.
              default:
                break;
              }

            }
          }

        }

        int paramLen = pos - paramStart;
        // Each slice gets two trailing bytes holding, little-endian, the offset of its component
        // list from the slice start. That is 6 for a type 2 or 3 parameter, 4 otherwise.
        animFrames[a][p] = new byte[paramLen + 2];
        componentOffsets[p] = componentStart - paramStart;
        System.arraycopy( data, paramStart, animFrames[a][p], 0, paramLen );

        animFrames[a][p][paramLen] = ( byte )( componentOffsets[p] & 0xFF );
        animFrames[a][p][( paramLen + 1 )] = ( byte )( componentOffsets[p] >> 8 & 0xFF );
      }
    }
  }

  // Releases animation data and the active dialog.
  private static void clearAnimData() {
    animFrames = ( byte[][][] )null;
    animDurations = null;
    activeDialog = null;
  }

  static int paramSize( int i ) {
    // Valid only for codes from 100 up; code 100 maps to paramSizes[0].
    return paramSizes[( i - 100 )];
  }

  // Starts the screen effect over the full screen with default parameters.
  public static void openPanel( int i ) {
    openPanelAt( i, 100, 0, 0, 176, 220 );
  }

  // Starts the screen effect in the given screen rectangle.
  private static void openPanelAt( int i, int j, int k, int l, int i1, int j1 ) {
    startEffect( i, 0, j, k, l, i1, j1 );
  }

  // Starts the screen effect in a region; a duration of 0 means 20 frames,
  // a negative one does nothing.
  public static void startEffect( int i, int j, int k, int l, int i1, int j1, int k1 ) {
    // Negative duration changes nothing; 0 means 20 frames.
    if ( i < 0 ) {
      return;
    } else if ( i == 0 ) {
      comboCount = 20;
    } else {
      comboCount = i;
    }

    RenderUtil.beginFx( 0 );
    RenderUtil.setRegion( l, i1, j1, k1 );
    RenderUtil.setEffectParams( j, k, 1 );
    effectFrame = 0;
    effectRunning = true;
  }

  // Stops the screen effect.
  private static void stopEffect() {
    RenderUtil.endFx( 0 );
    RenderUtil.clearFx();
    effectRunning = false;
  }

  // Starts the full-screen flash effect.
  public static void startFlash() {
    startFlashArea( 0, 0, 176, 220 );
  }

  // Starts the flash effect for a specific rectangle.
  private static void startFlashArea( int i, int j, int k, int l ) {
    RenderUtil.beginFx( 4 );
    RenderUtil.setRegion( i, j, k, l );
    flashRunning = true;
    effectFrame = 0;
  }

  // Ends the flash effect.
  private static void stopFlash() {
    RenderUtil.endFx( 4 );
    RenderUtil.clearFx();
    flashRunning = false;
    effectFrame = 0;
  }

  // Applies the running effect with the current render flags.
  private static void renderEffect() {
    if ( effectRunning || flashRunning ) {
      RenderUtil.applyEffect( RenderUtil.renderFlags );
    }
  }

  // Advances the generic effect and flash effect.
  private static void updateEffect() {
    if ( effectRunning ) {
      RenderUtil.stepEffect( RenderUtil.canvas );
    }
    if ( flashRunning ) {
      effectFrame++;
      // Increment comes before the draw, so flashSteps[0] is never shown. Ending the flash also
      // ends the generic effect.
      if ( effectFrame >= flashSteps.length ) {
        stopFlash();
        stopEffect();
      } else {
        RenderUtil.drawEffectFrame( RenderUtil.canvas, flashSteps[effectFrame] & effectMask );
      }
    } else if ( effectRunning ) {
      effectFrame++;
      if ( effectFrame >= comboCount ) {
        stopEffect();
      }
    }
  }

  // Starts the blur/fade effect.
  private static void startFade() {
    if ( fadeActive ) {
      return;
    }

    fadeStep2 = 0;
    RenderUtil.beginFade();
    fadeActive = true;
  }

  // Stops the blur/fade effect and clears its render state.
  private static void resetFade() {
    blurTable = null;
    fadeStep2 = 0;
    fadePeak = false;
    fadeActive = false;
  }

  // Advances the blur fade profile and resets automatically after it ends.
  private static void updateFade2() {
    if ( !fadeActive ) {
      return;
    }
    if ( RenderUtil.isFadeBusy() ) {
      return;
    }
    if ( FontMetrics.bufferA == null ) {
      resetFade();
      return;
    }
    if ( FontMetrics.bufferB == null ) {
      resetFade();
      return;
    }

    if ( fadeStep2 == 10 ) {
      fadePeak = true;
    } else {
      fadePeak = false;
    }


    if ( fadeStep2 < 10 ) {
      // Radius ramps up and back down over 20 steps: step 0 gives 1, 5 gives 15, 10 peaks at 30,
      // 15 gives 15, 19 gives 3.
      fadeLevel = 1 + 29 * fadeStep2 / 10;
    } else {
      fadeLevel = 1 + 29 * ( 20 - fadeStep2 ) / 10;
    }

    fadeStep2++;

    if ( fadeStep2 >= 20 ) {
      resetFade();
    }
  }

  // Box-blurs each row horizontally with the given radius and writes the
  // result transposed, so a second call blurs the other direction.
  private static void blurRows( int[] srcPixels, int[] dstPixels, int w, int startRow, int endRow, int radius ) {
    if ( blurTable == null ) {
      // The table holds diameter*256 entries, and 0x3d00 = 61*256 covers the largest diameter,
      // radius 30, which is the peak fadeLevel.
      blurTable = new byte[0x3d00];
    }
    final int maxX = w - 1;
    final int diameter = radius + radius + 1;
    {
      if ( blurRadius != radius ) {
        // Lookup replaces division: a channel sum is at most 255*diameter, so blurTable[sum] is
        // the window average.
        for ( int i = 0; i < diameter * 0x100; i++ ) {
          blurTable[i] = ( byte )( i / diameter );
        }
        blurRadius = radius;
      }
    }

    int base = startRow * w;
    for ( int y = startRow; y < endRow; y++ ) {
      // Output is transposed: each pixel advances dstPos by the row count, so dst[x*rows + y]. A
      // second call with the sizes swapped blurs the columns and restores row-major order.
      int dstPos = y - startRow;
      int a = 0, b = 0, c = 0, d = 0;

      // The first window is centred on x = 0, with indices clamped into the row so edge pixels
      // count several times.
      for ( int k = -radius; k <= radius; k++ ) {
        int index = base + ( k < 0 ? 0 : ( k > maxX ? maxX : k ) );
        int source = srcPixels[index];
        a += ( source >> 0x18 ) & 0xff;
        b += ( source >> 0x10 ) & 0xff;
        c += ( source >> 0x8 ) & 0xff;
        d += source & 0xff;
      }

      for ( int x = 0; x < w; x++ ) {
        dstPixels[dstPos] = ( blurTable[a] & 0xff ) << 0x18 | ( blurTable[b] & 0xff ) << 0x10
            | ( blurTable[c] & 0xff ) << 0x8 | ( blurTable[d] & 0xff );

        // Slide the window one pixel: add the entering pixel and drop the leaving one, both
        // clamped to the row ends.
        int nextIndex = x + radius + 1;
        if ( nextIndex > maxX ) {
          nextIndex = maxX;
        }

        int prevIndex = x - radius;
        if ( prevIndex < 0 ) {
          prevIndex = 0;
        }

        int addColor = srcPixels[base + nextIndex];
        int subColor = srcPixels[base + prevIndex];

        a += ( ( addColor >> 0x18 ) & 0xff ) - ( ( subColor >> 0x18 ) & 0xff );
        // The subtraction happens before the shift; the difference is a multiple of 0x10000, so
        // the shift is exact even when negative.
        b += ( addColor & 0xff0000 ) - ( subColor & 0xff0000 ) >> 0x10;
        c += ( addColor & 0xff00 ) - ( subColor & 0xff00 ) >> 0x8;
        d += ( addColor & 0xff ) - ( subColor & 0xff );

        dstPos += endRow - startRow;
      }
      base += w;
    }
  }

  // Applies the blur into the given graphics surface by tiled passes.
  private static void renderBlur( Graphics g ) {
    if ( !fadeActive ) {

      return;
    }

    int tileHeight;
    // Rows per tile are however many 176-pixel rows bufferA holds; bufferB must hold as many. For
    // example, 176*40 ints give 5 tiles of 40 rows plus a 20-row remainder.
    if ( ( tileHeight = FontMetrics.bufferA.length / 176 ) < 1 ) {
      resetFade();
      return;
    }
    int tileCount = 220 / tileHeight;
    for ( int region = 0; region < tileCount; region++ ) {
      int yBase = region * tileHeight;
      copyPixels( backBuffer(), FontMetrics.bufferA, 0, 176, 0, yBase, 176, tileHeight );

      blurRows( FontMetrics.bufferA, FontMetrics.bufferB, 176, 0, tileHeight, fadeLevel );

      blurRows( FontMetrics.bufferB, FontMetrics.bufferA, tileHeight, 0, 176, fadeLevel );

      drawPixels( g, FontMetrics.bufferA, 0, 176, 0, yBase, 176, tileHeight, true );
    }

    int remY = tileCount * tileHeight, remH;
    if ( ( remH = 220 - remY ) != 0 ) {
      copyPixels( backBuffer(), FontMetrics.bufferA, 0, 176, 0, remY, 176, remH );

      blurRows( FontMetrics.bufferA, FontMetrics.bufferB, 176, 0, remH, fadeLevel );

      blurRows( FontMetrics.bufferB, FontMetrics.bufferA, remH, 0, 176, fadeLevel );

      drawPixels( g, FontMetrics.bufferA, 0, 176, 0, remY, 176, remH, true );
    }
  }

  // Scales the alpha byte of a frame by a percentage.
  static void scaleAlpha( FontMetrics font, int index, int scale ) {
    if ( index < 0 || index > font.frameCount ) {
      return;
    }
    for ( int loop = 0; loop < font.frames[index].length; loop++ ) {
      // Magenta-keyed pixels keep their alpha.
      if ( ( font.frames[index][loop] & 0xffffff ) == 0xff00ff ) {
        continue; // transparent color
      }
      int alpha = font.frames[index][loop] >> 24;
      // Scale is a percentage; for example, 255 at 50 becomes 127.
      alpha = ( alpha & 0xff ) * scale / 100;
      font.frames[index][loop] &= 0xffffff;
      font.frames[index][loop] |= ( alpha & 0xff ) << 24;
    }
  }

  // Advances and renders the falling particles, with wind gusts and a
  // particle count that grows and shrinks over time.
  private static void renderSnow( Graphics g, int frames ) {
    snowTick++;
    // Falling toggles on and off at randomly chosen intervals.
    if ( snowTick >= snowInterval ) {
      snowTick = 0;
      snowInterval = snowIntervals[RenderUtil.randomRange( 0, 3 )];
      snowFalling = ( snowFalling ? false : true );
    }

    if ( !snowInitialized ) {
      for ( int i = 0; i < 120; i++ ) {
        snowX[i] = RenderUtil.nextRandom() % 100 * 176 / 100 + camX;
        snowY[i] = RenderUtil.nextRandom() % 100 * 220 / 100 + camY;
        snowSpeed[i] = RenderUtil.nextRandom() % 5 - 5;
        snowKind[i] = ( byte )( RenderUtil.nextRandom() % 2 );
      }
      snowInitialized = true;
    }
    // fireCooldown is the number of active particles. It grows by one per frame up to 120 while
    // falling and shrinks to 0 otherwise, so the arrays need 120 slots.
    if ( snowFalling == true ) {
      fireCooldown++;
      if ( fireCooldown >= 120 ) {
        fireCooldown = 120;
      }
    } else {
      fireCooldown--;
      if ( fireCooldown <= 0 ) {
        fireCooldown = 0;
      }
    }

    g.setColor( frames );

    if ( windTimer > 1 ) {
      windTimer--;
    } else if ( windForce != 0 ) {
      windForce -= ( windForce > 0 ? 1 : -1 );
      windTimer = 3;
      if ( windForce == 0 ) {
        windTimer = 80 + RenderUtil.nextRandom() % 30;
      }
    } else {
      windTimer = 80 + RenderUtil.nextRandom() % 30;
      windForce = RenderUtil.randomRange( -3, 3 );
    }

    for ( int i = 0; i < fireCooldown; i++ ) {
      snowX[i] += snowSpeed[i] + windForce;
      snowY[i]++;
      if ( snowKind[i] == 0 ) {
        // Kind 0 falls two pixels per frame, other kinds one.
        snowY[i]++;
      }
      // Positions are in world space; wrapping keeps them within one screen of the camera.
      snowX[i] = ( snowX[i] + 176 - camX ) % 176 + camX;
      snowY[i] = ( snowY[i] + 220 - camY ) % 220 + camY;

      if ( snowKind[i] != 0 ) {
        RenderUtil.drawLine( ( snowX[i] - camX ), ( snowY[i] - camY ), ( snowX[i] - camX ), ( snowY[i] - camY ) );
      } else {
        RenderUtil.fillRect( ( snowX[i] - camX ), ( snowY[i] - camY ), 1, 1 );
      }
    }
  }

  // Resets the particle state and releases the moving objects.
  private static void resetSnow() {
    snowInitialized = false;
    snowFalling = true;

    clearObjects();
  }

  // Renders cross-shaped sparkles that scroll vertically by the given step
  // each frame.
  private static void renderRain( Graphics graphics, int i, int rainDelay ) {
    // Shares the particle arrays and init flag with renderSnow, so resetSnow must run when
    // switching between the two.
    snowTick++;

    snowFalling = true;

    if ( !snowInitialized ) {
      for ( int iLoop = 0; iLoop < 50; iLoop++ ) {
        snowX[iLoop] = RenderUtil.nextRandom() % 176;
        snowY[iLoop] = RenderUtil.nextRandom() % 220;
        snowSpeed[iLoop] = RenderUtil.randomRange( 5, 15 );
        snowKind[iLoop] = 0;
      }
      snowInitialized = true;
    }

    graphics.setColor( i );

    for ( int iLoop = 0; iLoop < 50; iLoop++ ) {
      snowY[iLoop] -= rainDelay;

      // Wraps only once, so the step must not exceed 220 in either direction.
      if ( snowY[iLoop] < 0 ) {
        snowY[iLoop] += 220;
      } else if ( snowY[iLoop] > 220 ) {
        snowY[iLoop] -= 220;
      }

      // snowKind is reused here as a twinkle counter that cycles from 0 to snowSpeed. Arm length
      // is counter/5, at most 3 pixels for speed 15.
      snowKind[iLoop]++;

      if ( snowKind[iLoop] > snowSpeed[iLoop] ) {
        snowKind[iLoop] = 0;
      }

      int length = snowKind[iLoop] / 5;

      RenderUtil.drawLine( graphics, ( snowX[iLoop] - length ), snowY[iLoop], ( snowX[iLoop] + length ),
          snowY[iLoop] );

      RenderUtil.drawLine( graphics, snowX[iLoop], ( snowY[iLoop] - length ), snowX[iLoop],
          ( snowY[iLoop] + length ) );
    }
  }

  // Allocates the moving-object arrays and marks every slot free.
  public static void initObjects() {
    objectX = new int[8];
    objectY = new int[8];

    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      // -1 in objectX marks a free slot, so an object can never sit at that coordinate.
      objectX[iLoop] = -1;
    }

    objectSpeed = new int[8];
    objectKind = new byte[8];
  }

  // Clears the moving-object arrays.
  private static void clearObjects() {
    objectX = ( int[] )null;
    objectY = ( int[] )null;
    objectSpeed = ( int[] )null;
    objectKind = ( byte[] )null;
  }

  // Spawns and moves objects around the current level bounds.
  public static void updateObjects() {
    // Coordinates are 8.8 fixed point; 176 << 8 is one screen width.
    int range = 176 << 8;
    int distance = ( 88 << 8 ) + range;

    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      // Needs initObjects first; clearObjects leaves these arrays null.
      if ( objectX[iLoop] == -1 ) {
        if ( RenderUtil.nextRandom() >= 0 ) {
          // Spawns between half a screen and one screen beyond the right or left bound.
          objectX[iLoop] = RenderUtil.randomRange( blockedIds[2] + ( 88 << 8 ), blockedIds[2] + range );
        } else {
          objectX[iLoop] = RenderUtil.randomRange( blockedIds[0] - range, blockedIds[0] - ( 88 << 8 ) );
        }

        objectY[iLoop] = RenderUtil.randomRange( ( hero.bounds[1] + hero.bounds[3] ) >> 1, blockedIds[3] );
        // Speed is 1 to 5 pixels per frame, always leftward.
        objectSpeed[iLoop] = RenderUtil.randomRange( -5 << 8, -1 << 8 );
        objectKind[iLoop] = ( byte )RenderUtil.randomRange( 0, 3 );
      } else {
        objectX[iLoop] += objectSpeed[iLoop];

        // Freed once more than 264 pixels outside either bound.
        if ( objectX[iLoop] > blockedIds[2] + distance || objectX[iLoop] < blockedIds[0] - distance ) {
          objectX[iLoop] = -1;
        }
      }
    }
  }

  // Draws the currently active objects.
  public static void renderObjects() {
    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      if ( objectX[iLoop] != -1 ) {
        sprites[46].drawFrame( RenderUtil.canvas, objectKind[iLoop], 0, ( toScreenX( objectX[iLoop] ) ),
            ( toScreenY( objectY[iLoop] ) ), 0 );
      }
    }
  }

  // Advances and draws the cinematic letterbox bars.
  private static void updateFlash() {
    // Bars move 4 per frame: in 0,4,8,12,15 (clamped) and out 15,11,7,3,0.
    dialogTimer += flashDelta;

    if ( dialogTimer <= 0 ) {
      dialogTimer = 0;
      return;
    }
    if ( dialogTimer >= 15 ) {
      dialogTimer = 15;
    }
    RenderUtil.setColor( 0 );
    RenderUtil.fillBand( 0, 0, 176, dialogTimer );
    RenderUtil.fillBand( 0, 220 - dialogTimer, 176, dialogTimer );
  }

  // Starts sliding the letterbox bars in, from 0 to 15.
  public static void startFadeIn2() {
    dialogTimer = 0;
    flashDelta = 4;
  }

  // Starts sliding the letterbox bars out, from 15 to 0.
  public static void startFadeOut2() {
    dialogTimer = 15;
    flashDelta = -4;
  }

  // Clears the fade transition state.
  private static void resetTransition() {
    effectCount = 0;
    scrollLimit = 0;
  }

  // Starts the fade-to-black transition.
  public static void startTransitionIn() {
    effectCount = 1;
    scrollLimit = 0;
  }

  // Starts the fade-from-black transition.
  public static void startTransitionOut() {
    effectCount = 2;
    scrollLimit = 255;
  }

  // Advances and draws the fade transition overlay.
  private static void renderTransition( Graphics g ) {
    switch ( effectCount ) {
    case 0:
      return;
    case 1: {
      // Alpha rises 51 per frame, reaching solid black in 5 frames, and stays black until
      // startTransitionOut.
      scrollLimit += 51;
      if ( scrollLimit < 255 ) {
        RenderUtil.setAlphaMask( scrollLimit << 24 );
        RenderUtil.drawAlphaRect( g, 0, 0, 176, 220 );
      } else if ( scrollLimit >= 255 ) {
        scrollLimit = 255;
        RenderUtil.setColor( 0 );
        RenderUtil.fillBand( g, 0, 0, 176, 220 );
      }
      return;
    }
    case 2: {
      // Falls from 255 to 0 in 5 frames; the last frame draws alpha 0, then the state clears.
      scrollLimit -= 51;
      RenderUtil.setAlphaMask( scrollLimit << 24 );
      RenderUtil.drawAlphaRect( g, 0, 0, 176, 220 );
      if ( scrollLimit <= 0 ) {
        resetTransition();
        return;
      }
      break;
    }
    default:
      break;
    }
  }

  // Loads the indexed set of text strings from a data package.
  private static void loadTexts( String uri, int i ) {
    RenderUtil.openStream( uri );
    RenderUtil.selectStream( i );
    dialogLines = ( String[] )null;
    int textCount;
    textCount = RenderUtil.readInt();
    new StringBuffer().append( "textCount=" ).append( textCount );
    dialogLines = new String[textCount];
    int[] offsets;
    // Offsets are cumulative end positions, so the last one is the total byte length and text i
    // spans offsets[i-1] to offsets[i]. textCount must be at least 1.
    offsets = new int[textCount];
    for ( int i1 = 0; i1 < textCount; i1++ ) {
      offsets[i1] = RenderUtil.readInt();
    }
    int totalLength;
    byte[] textBytes;
    textBytes = new byte[totalLength = offsets[textCount - 1]];
    RenderUtil.readBytes( textBytes, 0, totalLength );
    RenderUtil.closeStream();
    try {
      for ( int textIndex = 0; textIndex < textCount; textIndex++ ) {
        if ( textIndex == 0 ) {
          dialogLines[textIndex] = new String( textBytes, 0, offsets[textIndex], "UTF-8" );
        } else {
          dialogLines[textIndex] = new String( textBytes, offsets[textIndex - 1], offsets[textIndex] - offsets[textIndex - 1], "UTF-8" );
        }
      }
    } catch ( Exception exception ) {
      exception.printStackTrace();
    }
  }


  // Renders the top/bottom bars, top arrow icons, and bottom hint UI.
  private static void renderMenu( Graphics g ) {
    final int barWidth = 176;
    final int topHeight = 51;
    RenderUtil.setColor( 0 );
    RenderUtil.fillBand( g, 0, 0, barWidth, topHeight );
    RenderUtil.fillBand( g, 0, 220 - topHeight, barWidth, topHeight );

    if ( hudTopLeft == null )
      hudTopLeft = new Sprite( sprites[37], 0, 0 );
    else if ( hudTopLeft.frameSet != sprites[37] )
      hudTopLeft.setFrameSet( sprites[37] );

    hudTopLeft.setFrameOffset( 1, -1 );
    hudTopLeft.setTransform( RenderUtil.renderFlags );
    hudTopLeft.setPosition( 88, 110 );
    hudTopLeft.advance();

    if ( arrowPanel == null )
      arrowPanel = new Sprite( sprites[37], 0, 0 );

    int i1;
    // Frame 8 for no bonus, 9 for 1..27, 10 from 28 up.
    if ( Player2.bonusCount > 0 && Player2.bonusCount < 28 )
      i1 = 9;
    else if ( Player2.bonusCount >= 28 )
      i1 = 10;
    else
      i1 = 8;

    arrowPanel.setFrameOffset( i1, -1 );
    arrowPanel.setTransform( RenderUtil.renderFlags );
    arrowPanel.setPosition( 88, 110 );
    arrowPanel.advance();

    // The bars and panels are still drawn and advanced; only arrows and hints are skipped.
    if ( animating || activeEffect != null && activeEffect.isManual() || getScreenState() == 8 ) {
      return;
    }

    // An arrow appears only in directions the camera can still scroll; the 11..14 frames are used
    // from 28 bonuses up.
    if ( camX > clampMinX ) {
      if ( Player2.bonusCount >= 28 ) {
        hudTopLeft.frameSet.drawFrame( g, 13, 0, 88, 110, 0 );
      } else {
        hudTopLeft.frameSet.drawFrame( g, 4, 0, 88, 110, 0 );
      }
    }

    if ( camX < clampMaxX + 0 ) {
      if ( Player2.bonusCount >= 28 ) {
        hudTopLeft.frameSet.drawFrame( g, 14, 0, 88, 110, 0 );
      } else {
        hudTopLeft.frameSet.drawFrame( g, 5, 0, 88, 110, 0 );
      }
    }

    if ( camY > clampMinY ) {
      if ( Player2.bonusCount >= 28 ) {
        hudTopLeft.frameSet.drawFrame( g, 11, 0, 88, 110, 0 );
      } else {
        hudTopLeft.frameSet.drawFrame( g, 2, 0, 88, 110, 0 );
      }
    }

    if ( camY < clampMaxY ) {
      if ( Player2.bonusCount >= 28 ) {
        hudTopLeft.frameSet.drawFrame( g, 12, 0, 88, 110, 0 );
      } else {
        hudTopLeft.frameSet.drawFrame( g, 3, 0, 88, 110, 0 );
      }
    }

    // Wraps the counter and skips the hint on that frame.
    if ( levelIndex >= 32 ) {
      levelIndex = 0;
    } else {
      // While an item is held, the hint needs 28 bonuses.
      if ( hero.itemIndex != -1 && Player2.bonusCount < 28 ) {
        return;
      }

      int i3 = 234;

      if ( hero.itemIndex != -1 ) {
        i3 = 236;
      }

      fonts[5].setAlignment( 0 );
      if ( hero.itemIndex == -1 ) {
        sprites[8].drawFrame( g, 87, 0, 66 + stringWidth( textAt( 233 ) ) + 10, 176, 0 );
        fonts[5].drawText( g, textAt( 233 ), 66, 176, 20 );
      }
      fonts[5].drawAligned( g, textAt( i3 ), fonts[5].textWidth( textAt( i3 ), 110, 250 ), 88, 194, 0, 4, 17 );
    }
  }

  // Creates the overlay sprite from sprite set 52 on first use and advances it.
  private static void initInfoPanel() {
    FontMetrics pack;
    pack = sprites[52];

    // Created once; only the transform is refreshed on later calls.
    if ( hintPanel == null ) {
      hintPanel = new Sprite( pack, 0, 0 );
      hintPanel.setFrameOffset( 0, -1 );
    }
    hintPanel.setTransform( RenderUtil.renderFlags );
    hintPanel.advance();
  }



}
