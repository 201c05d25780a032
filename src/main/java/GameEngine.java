/*
 * Runs the whole game as one static state machine: tick calls updateStateMachine and paintFrame
 * calls paintStateMachine, and both route numbered messages (0 enter, 1 update, 2 paint, 3 exit, 4
 * show, 5 hide) to a handleStateN method picked by currentState. State changes are queued by
 * changeState and applied at the start of the next update, so an exit always reaches the old state
 * before enter reaches the new one. State 4 runs a loading sequence one numbered step per frame,
 * with packs opened and closed in pairs across steps. State 17 is play: updateWorld moves the
 * camera and rebuilds the actor lists from allActors, and render draws layers, actors, HUD and
 * overlays. All of this shares static state: key bitmasks latched once per frame, actor arrays
 * sorted by id, a ten-byte settings record, an in-level checkpoint buffer and a single sound
 * channel.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Almost every field and method is static, so the engine acts as one shared instance. The
 * constructor only resets the state machine. Drawing helpers such as setColor, fillRect and the
 * graphics fields come from RenderUtil and are called unqualified throughout.
 */
public final class GameEngine extends RenderUtil
{
	/**
	 * Read from the HAS-BLOOD application property when state 1 is entered. When it is false,
	 * spawnActor returns before creating any blood actor.
	 */
	static boolean bloodEnabled = true;
	/**
	 * The player actor. loadLevelActors sets it when a record creates a type 0 actor, loadLevel
	 * sets it from the saved hero entry, and resetGame clears it. Many update and draw paths read
	 * it without a null check, so they may only run while a level is loaded.
	 */
	static Player2 hero;
	static Actor target;
	public static Actor hoverActor;
	static boolean heroInView;
	static boolean companionInView;
	static Actor currentScreen;
	static Actor anchor;
	/**
	 * The type 8 actor whose params[0] is 0. It gets its own sprite from objectAnimations[8] and
	 * flag bit 4, and its skill and special flags choose the charge icon animation in
	 * paintOverlay.
	 */
	public static Actor2 activeActor;
	/**
	 * Hint bubble on screen. skipDialogue, resetGame and updateWorld clear it together with
	 * HintBubble's shared sprites, and several draw paths hide HUD items while it is set.
	 */
	public static HintBubble activeBubble;
	/**
	 * When set, updateCamera places background layer 0 at this actor's params[11] and params[12]
	 * in place of the parallax position taken from camX and camY.
	 */
	public static Actor follower;
	public static Actor mount;
	public static Actor currentActor;

	// state machine
	public static int previousState;
	/**
	 * Selects the handler in sendMessage. States 5 and 9 have no case there, so every message sent
	 * while in them is dropped.
	 */
	public static int currentState;
	/**
	 * Target of the next switch. changeState stores it and updateStateMachine applies it at the
	 * start of the following update. -1 means nothing is queued. render also passes it to
	 * changeState when a blur fade peaks.
	 */
	public static int nextState;
	/**
	 * Set by changeState and cleared once the switch is applied. While it is set, render dims the
	 * whole frame with a half-transparent black rectangle.
	 */
	public static boolean stateChangePending;
	/**
	 * Makes updateStateMachine send enter (0) before the next update. It is set after every switch
	 * and by resetStateMachine.
	 */
	public static boolean stateEntering;
	/**
	 * Updates since the current state was entered. stateTime adds the frame time in milliseconds.
	 * Both restart at 0 on enter, and states 2 and 19 time themselves with them.
	 */
	public static int stateFrameCount;
	public static int stateTime;

	public static int elapsedTicks = 0;

	// loading
	public static int loadingType;
	/**
	 * State entered when loading ends, or when a menu fade ends with menuMode 4. The value 17 is
	 * special: finishLoading leaves the switch to state 4, which waits for a key before entering
	 * the level. -1 means nothing is waiting.
	 */
	public static int stateAfterLoading;
	/**
	 * Index of the next step loadStep runs. State 18 reuses it as the y of its scrolling text, and
	 * state 20 as the offset of its random hint text.
	 */
	public static int loadingStep;
	/**
	 * Steps in the current sequence, set by startLoading. State 4 divides by it to size the
	 * progress bar, so it must not be 0 while that bar is drawn.
	 */
	public static int loadingStepCount;
	/**
	 * True from startLoading until the finishLoading call that sees loadingDone.
	 */
	public static boolean isLoading;
	public static boolean loadingDone;

	/**
	 * Soft-key labels drawn by paintOverlay. -1 hides a side. -2 and -3 select gameplay frames and
	 * the charge icon in place of the frames from uiAnimations[9].
	 */
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	/**
	 * When true, paintOverlay first blanks the 15-pixel strip at the bottom of the screen.
	 */
	public static boolean exitRequested = false;
	/**
	 * Menu action applied by stepFade when a fade-out reaches 0: 1 enters state 4, 2 opens a panel
	 * (isInterrupted on), 3 closes it, and 4 enters stateAfterLoading. Any nonzero value also
	 * starts that fade-out if no fade is running.
	 */
	public static int menuMode;
	/**
	 * In states 10 and 14, 1 edits soundEnabled and 2 edits vibrationEnabled.
	 */
	public static int menuOption;
	/**
	 * The state that opened the difficulty screen (state 11). Back goes to it, and the value 8
	 * makes confirm return to the settings list instead of starting a level.
	 */
	public static int returnState;
	/**
	 * Text ids of the main menu entries. handleState6 acts on the id under the cursor, and
	 * setItemFlag marks entries depending on hasProgress and ScreenSetup.
	 */
	public static final int[] mainMenuItems = {303, 106, 73, 45, 79, 301, 80, 82, 84};
	/**
	 * Text ids of the pause list, matched in handleState12.
	 */
	public static final int[] pauseMenuItems = {107, 108, 79, 80, 71, 84};
	/**
	 * The two answers of the on/off screens: 34 switches the option on and 35 switches it off.
	 */
	public static final int[] confirmMenuItems = {34, 35};
	/**
	 * The difficulty list. The cursor index of an entry is the difficulty value stored, so the
	 * order fixes the values 0, 1 and 2.
	 */
	public static final int[] optionMenuItems = {58, 59, 60};
	/**
	 * Settings list shared by states 8 and 13: 29 opens the sound toggle, 98 the vibration toggle,
	 * 57 the difficulty screen and 97 the reset question.
	 */
	public static final int[] introMenuItems;
	/**
	 * While true, updateStateMachine passes input to handleMenuInput instead of sending the update
	 * message, and paintStateMachine draws the state with the panel's soft keys.
	 */
	public static boolean isInterrupted;
	/**
	 * Set when a panel is confirmed. The next update of the owning state clears it and acts on
	 * lastMenuId and panelChoice.
	 */
	public static boolean backPressed;
	/**
	 * 0 for a plain status message from setStatusText, 1 for a two-answer panel from showPanel.
	 * handleMenuInput moves the answer only in mode 1.
	 */
	public static int textMode;
	/**
	 * Text id of the open panel, or -1 for a status message. States compare it to decide what a
	 * confirmed answer means.
	 */
	public static int lastMenuId;
	public static String statusLine;
	/**
	 * Highlighted panel answer: 1 selects the text from getText(6), 0 the one from getText(7).
	 * States act on a panel only when it is 1.
	 */
	public static int panelChoice;
	/**
	 * When true, the panel can also be dismissed with the key in mask 65536, and redrawPanel shows
	 * a right soft key for it.
	 */
	public static boolean keepOpen;
	/**
	 * Pixel height of the wrapped panel text, read from FontMetrics after measure. Panel heights
	 * are 24 plus this value.
	 */
	public static int messageHeight;
	/**
	 * While true, the menu states draw the panel text with drawPanelText. Dismissing a keepOpen
	 * panel clears it.
	 */
	static boolean isSubPanel;
	/**
	 * Ten-byte settings and progress record stored under the name "MC2". The layout is given at
	 * saveProgress.
	 */
	public static byte[] saveData;
	public static boolean vibrationEnabled;
	static boolean titlePanelVisible;
	/**
	 * Frame index of the icon drawn by drawAnimatedIcon. It wraps to 0 at the animation's frame
	 * count.
	 */
	public static int animTick;
	/**
	 * One digit mask per entry. cheatIndexA holds how many entries have been matched in a row.
	 */
	public static final int[] cheatCodeA;
	public static final int[] cheatCodeB;
	public static int cheatIndexA;
	public static int cheatIndexB;
	/**
	 * Colour for each tile id in the debug tile grid. drawTileCell uses the id directly as the
	 * index.
	 */
	public static int[] paletteColors;
	/**
	 * Stored in byte 9 of the save record. It is set when state 22 is entered.
	 */
	static boolean introDone;
	/**
	 * Vertical position of the main menu panel: 76 minus half of listHeight.
	 */
	public static int menuX;
	/**
	 * True once a game has been started or more than one level is unlocked. It decides which of
	 * the two start entries is flagged, and whether new game asks before resetting.
	 */
	public static boolean hasProgress;
	/**
	 * Set by restartGame(true) so that the next entry to state 17 restarts the level track. That
	 * entry then clears it.
	 */
	public static boolean musicPending;
	/**
	 * Pixels per frame of the credits scroll in state 18: 2 normally, 4 while the key group in
	 * mask 2304 is held.
	 */
	public static int scrollStep;
	/**
	 * Three rows of the level select map. Each level appears in exactly one row, in ascending
	 * order.
	 */
	public static final int[][] levelGroups;
	/**
	 * Height in pixels of the list or panel being drawn. drawPanelText and drawLevelList read it,
	 * and menu paint code compares it against 24 + messageHeight to tell whether a panel scroll
	 * has already run.
	 */
	public static int listHeight;
	/**
	 * Draw phase of a panel: 2 while it unrolls, 3 once open, 4 after the first full draw. The
	 * level cursor reads keys only in phase 3.
	 */
	public static int menuState;
	/**
	 * Rows unrolled so far while menuState is 2.
	 */
	public static int panelOpenStep;
	/**
	 * Row of levelGroups highlighted on the level select screen.
	 */
	public static int selectedGroup;
	/**
	 * Translucent stripes swept across the level map, built once by initLevelLayout. State 4 also
	 * reuses backgroundImage for the level intro backdrop.
	 */
	static Image backgroundImage;
	static Image overlayImage;
	/**
	 * X of the sweeping stripe. It moves 8 pixels left per frame and restarts at 176 once it
	 * passes -50.
	 */
	static int stripeX;
	/**
	 * Row of pageButtons holding the two button frames.
	 */
	public static int buttonFrameSet;
	/**
	 * Row of pageButtons holding the button animations.
	 */
	public static int buttonAnimSet;
	/**
	 * Row 0 lists the frames of the two panel buttons, and row 1 the animations for answer 0 and
	 * answer 1.
	 */
	public static int[][] pageButtons;
	/**
	 * Current level select phase, compared with rowPickPhase (0) and levelPickPhase (1).
	 */
	static int levelSelectPhase;
	static int rowPickPhase;
	static int levelPickPhase;
	/**
	 * Off-screen image for level select. The map is drawn into it while a row is picked, and then
	 * reused as the backdrop while a level is picked.
	 */
	static Image bufferImage;
	static Graphics bufferGraphics;
	/**
	 * Last level played. The continue entry loads it, capped at 10.
	 */
	static int lastLevel;
	/**
	 * Play order. The level after levelNext[i] is levelNext[i + 1], so 1 is followed by 3 and 3 by
	 * 2. The last value, 11, is one past the highest level index and marks the end of the game.
	 */
	static int[] levelNext;
	/**
	 * Levels that can be chosen on the level select screen. Entry 0 is set at start and is never
	 * cleared.
	 */
	public static boolean[] levelUnlocked;
	/**
	 * Passed to RenderUtil.pathSuffix to choose the text file. State 1 sets it to 10.
	 */
	public static int fontSize;
	/**
	 * Keeps state 17 from reopening the pause screen on every forced repaint. The hide message (5)
	 * sets it and the show message (4) clears it.
	 */
	public static boolean actionLatch;
	/**
	 * Images from pack "/8". Only slot 0 is filled, by loading step 17.
	 */
	public static Image[] iconImages;
	/**
	 * Shared menu fonts and sheets. Slots 5 and 6 are the two text fonts. Slot 1 is the backdrop,
	 * 10 the panel frames and 13 the loading icon, and the other slots are filled by the first
	 * loading sequence.
	 */
	public static FontMetrics[] uiAnimations;
	public static Sprite hudBar;
	public static Sprite hudTop;
	public static Sprite hudBottom;
	public static Sprite listWidget;
	/**
	 * One sheet per object type, 55 slots. The level sequence loads them in steps 11 to 65 for the
	 * types the level uses, and the unload sequence releases them.
	 */
	public static FontMetrics[] objectAnimations;
	/**
	 * Text of the current panel or screen, wrapped where needed.
	 */
	public static String currentMessage;
	/**
	 * Direction of the menu fade driven by stepFade: positive fades in, negative fades out, 0
	 * idle.
	 */
	public static int fadeDirection;
	/**
	 * Fade position in milliseconds, kept between 0 and 300.
	 */
	public static long elapsedMs;
	/**
	 * Line table from FontMetrics.wrap for currentMessage. drawWrapped needs it to lay out the
	 * text.
	 */
	public static short[] messageWidths;
	/**
	 * Set whenever a menu screen changes. Paint handlers return early while both it and
	 * forceRepaint are false.
	 */
	public static boolean hasPainted;
	/**
	 * Frame counter advanced by tick. The look-around hint and the death prompt show their text
	 * while it is under 32 and reset it afterwards.
	 */
	public static int frameCount;
	/**
	 * Index of the level being played or selected, 0 to 10. It indexes the per-level tables and
	 * picks the level's packs and texts.
	 */
	public static int currentLevel;
	/**
	 * 0, 1 or 2 from the difficulty list. Difficulty 0 gives shots params[18] of 15 and the others
	 * 12. Finishing the last level on difficulty 1 sets allLevelsUnlocked.
	 */
	public static int difficulty;
	/**
	 * Unlocks the third difficulty entry (60). Cheat 7 sets it, and so does finishing the game on
	 * difficulty 1.
	 */
	public static boolean allLevelsUnlocked;
	/**
	 * Eleven map values filled by buildLayers: sizes, tile counts and camera bounds.
	 */
	public static int[] mapMetrics;
	/**
	 * One byte per 15-pixel tile of layer 1. The stored value is the tile id minus 1.
	 */
	private static byte[] mapTiles;
	/**
	 * Actor records of the level: a count byte, then that many little-endian shorts. The first
	 * short is the actor type and the second the entry id.
	 */
	private static byte[] levelBytes;
	/**
	 * The level's two tile sheets. Slot 0 serves layer 0 and slot 1 serves layers 1 and 2.
	 */
	public static FontMetrics[] tilesets;
	/**
	 * Theme of each level. buildLayers, drawTileLayers and updateCamera read it: 1 and 2 get a
	 * parallax backdrop, 1 scrolls it at a tenth horizontally, and 2 at a fifth both ways.
	 */
	public static final int[] levelThemes;
	/**
	 * Enables the per-level extras that render draws for stageTypes 1 and 3.
	 */
	public static boolean hasStageSteps;
	/**
	 * Per level: 1 draws the falling particles and 3 draws the key prompts.
	 */
	public static final int[] stageTypes;
	/**
	 * Two pack names per level. The even entry is opened for the tile sheets and the odd one for
	 * level data, layers and map. parseTileIndex also turns the even entry into a level icon
	 * index.
	 */
	public static final String[] levelKeys;
	private static int cameraMode;
	/**
	 * Top-left of the view in world pixels. Actor coordinates are fixed point with 8 fraction
	 * bits, so an actor x of camX << 8 sits on the left screen edge.
	 */
	public static int camX;
	public static int camY;
	/**
	 * Added after clamping, so it shifts the view past the map bounds.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Visible view as [left, top, right, bottom] in fixed point, rebuilt by updateCamera every
	 * frame.
	 */
	public static int[] viewRect;
	/**
	 * The view widened on every side. Actors touching it stay in the update list while off screen.
	 */
	public static int[] wideViewRect;
	/**
	 * Camera bound overrides in pixels, in viewRect order. A zero entry keeps the map bound.
	 * Camera modes 2, 6 and 8 ignore them.
	 */
	public static int[] limits;
	/**
	 * Mode restored by finishTransition after a pan. Its start value of 11 is one that
	 * setCameraMode refuses.
	 */
	public static int savedCameraMode;
	/**
	 * Actor the camera moves toward in modes 8 and 9.
	 */
	public static Actor pendingTarget;
	/**
	 * Largest camera step per frame while panning. It is 7 unless panCameraTo gets a positive
	 * speed.
	 */
	public static int panSpeed;
	/**
	 * Frames of shake left. startShake ignores new requests while it is positive.
	 */
	private static int shakeTimer;
	/**
	 * Current shake offset in pixels. updateShake flips its sign each frame, and updateCamera adds
	 * it after clamping.
	 */
	private static int moveX;
	private static int moveY;
	/**
	 * Bounds camX and camY were last clamped to. drawLookAround compares the camera against them
	 * to decide which arrows to show.
	 */
	static int clampMinX;
	static int clampMinY;
	static int clampMaxX;
	static int clampMaxY;
	/**
	 * Non-zero values replace the focus point of camera modes 3, 4 and 6. setCameraMode clears
	 * both when it leaves mode 3.
	 */
	static int overrideFocusY;
	static int overrideFocusX;
	/**
	 * Frames of extra horizontal tracking in followHero. It drops by one per follow update, and
	 * finishTransition sets it to 32 when returning to mode 1.
	 */
	public static int fadeAlpha;
	/**
	 * Number of entries in actors. It is rebuilt each frame.
	 */
	public static int entityCount;
	/**
	 * Type 2 actors gathered by rebuildEntityLists and updated before the others.
	 */
	public static Actor[] actors;
	/**
	 * Kind of effect actor that performAction spawns. Some values also change the sound, the style
	 * or the shake.
	 */
	public static int channelIndex;
	/**
	 * When positive, copied into params[3] of the next actor performAction spawns, then cleared.
	 */
	public static int channelPriority;
	/**
	 * One flag per sprite slot, set by buildUsedFlags from the level data. loadObjectAnimation
	 * skips slots that are neither flagged nor always loaded.
	 */
	private static int[] objectUsage;
	/**
	 * Maps an actor type, the first short of a level record, to a sprite slot, or -1 for none.
	 */
	public static final int[] objectTypeMap;
	/**
	 * Rows of {sprite slot, palette index, pack entry} for the extra palettes that level step 68
	 * loads.
	 */
	public static final int[][] slotTable;
	/**
	 * Sprite slot picked by args[4] of type 3 records.
	 */
	public static final int[] specialTypes;
	/**
	 * Sprite slots picked by args[4] of type 4 records.
	 */
	public static final int[] triggerTypes;
	/**
	 * Sprite slots picked by args[4] of type 19 records.
	 */
	public static final int[] effectTypes;
	/**
	 * Number of entries in allActors. addActor caps it at 1500.
	 */
	public static int actorCount;
	/**
	 * Every actor of the level. sortActorsFrom keeps it ordered by id so findSortedEntity can
	 * binary search it.
	 */
	public static Actor[] allActors;
	/**
	 * Number of entries in activeActors.
	 */
	public static int activeActorCount;
	/**
	 * Actors to draw this frame, ordered by layer and then by y through addVisibleEntity.
	 */
	public static Actor[] activeActors;
	/**
	 * Number of entries in drawEntities.
	 */
	public static int drawCount;
	/**
	 * Actors that get update calls in updateScene. A few types are put at the front so they update
	 * first.
	 */
	public static Actor[] drawEntities;
	/**
	 * True while the active dialog is playing and not finished. Actors receive it in update, and
	 * followHero uses it to hold the camera.
	 */
	static boolean animating;
	/**
	 * Target cursor sprite, created lazily and dropped by resetGame.
	 */
	public static Sprite cursor;
	/**
	 * Id of the actor the cursor last pointed at, or -1. A new id restarts the cursor's intro
	 * animation.
	 */
	public static int cueIndex;
	/**
	 * Counts down on each status update. While it is 0 or more, the aim cursor is held at its
	 * middle frame.
	 */
	static int bubbleTimer;
	/**
	 * Forces the cursor animation to restart for a type 11 target on the next status update.
	 */
	static boolean hudDirty;
	/**
	 * Set when actors are flagged 0x8000. compactActors then removes them at the start of the next
	 * list rebuild.
	 */
	public static boolean needsCompact;
	/**
	 * Keys newly pressed this frame, as a mask from keyCodeToMask. isKeyHeld and anyKeyHeld test
	 * it.
	 */
	static int keysPressed;
	/**
	 * Presses collected by keyPressed since the last updateKeyState.
	 */
	static int pendingPressed;
	/**
	 * Keys currently held down.
	 */
	static int keysHeld;
	/**
	 * Held keys as of this frame. isKeyDown tests it.
	 */
	static int keysDown;
	/**
	 * Frames the same set of keys has been held. It resets to -1 when the set changes and counts
	 * up while any key is down.
	 */
	static int holdFrames;
	/**
	 * Releases collected by keyReleased since the last updateKeyState.
	 */
	static int pendingReleased;
	/**
	 * Most recent non-empty press mask. isKeyTapped and the cheat menu read it.
	 */
	static int lastPressed;
	/**
	 * Frames since lastPressed was recorded.
	 */
	static int framesSincePress;
	/**
	 * Digits 1, 3, 7 and 9, typed in this order after the hash key, open the cheat menu.
	 */
	static int[] inputMasks;
	/**
	 * Index i is cheat i: star, then digits 1 to 9.
	 */
	static int[] cheatMasks;
	/**
	 * Messages for the cheats, indexed like cheatMasks.
	 */
	static String[] debugOptionNames;
	/**
	 * True while the digits after the hash key are being matched. cheatCursor is the next entry of
	 * inputMasks expected.
	 */
	static boolean cheatEntering;
	static int cheatCursor;
	/**
	 * While true, star toggles free move and hash applies the cheat chosen by the previous key.
	 */
	public static boolean cheatMenuOpen;
	/**
	 * Free camera mode. Keys move the camera and hero directly, and render skips the level HUD,
	 * actors and effects.
	 */
	public static boolean fastMoveCheat;
	/**
	 * Draws actor boxes and ids. It also makes isInteractable false, so those types stay in the
	 * scene.
	 */
	public static boolean showRectCheat;
	/**
	 * Draws the tile grid with tile ids.
	 */
	public static boolean showPhysicsCheat;
	public static boolean showWaysCheat;
	public static boolean goldenCheat;
	/**
	 * Text that paintFrame shows at the top left for messageTimer frames.
	 */
	static String debugMessage;
	static int messageTimer;
	/**
	 * Range of text lines that drawDialog shows in turn. dialogDelay of -1 turns the caption mode
	 * off, 0 waits for a key, and a positive value counts down frames first.
	 */
	static int dialogIndex;
	static int dialogLast;
	static int dialogDelay;
	/**
	 * drawDialog reads lines from getText when true and from textLines when false.
	 */
	static boolean useLocalizedLines;
	/**
	 * Height of the closing bars in sixteenths of half the screen. 0 is open and 16 fully closed;
	 * values above 16 keep the screen fully covered.
	 */
	private static int fadeBarLevel;
	/**
	 * 0 idle, 1 opening (the level falls to 0 and the mode ends), 2 closing (the level rises to 16
	 * and stays).
	 */
	private static int fadeBarMode;
	/**
	 * Alpha percentage of the hurt border. It falls by 10 each frame and wraps from 0 to 60.
	 */
	private static int flashPhase;
	public static int hurtFlashFrames;
	/**
	 * Blood actors spawned with id 0. spawnActor stops at 3.
	 */
	public static int bloodCount;
	/**
	 * Gauge run by stepGauge. gaugeRestart makes the next call reload its start and maximum.
	 */
	public static int gaugeValue;
	public static int gaugeMax;
	/**
	 * Starting gauge value. drawAnimatedIcon also advances only when it is a multiple of 3.
	 */
	public static int frameCounter;
	public static boolean gaugeRestart;
	/**
	 * Camera slowdown. While it is on, clampStep and camera mode 10 divide their speeds by
	 * scaleDivisor.
	 */
	public static boolean scaleEnabled;
	public static int scaleDivisor;
	/**
	 * Parsed animation table from loadAnimData: one byte slice per animation parameter, and one
	 * duration per animation.
	 */
	public static byte[][][] animFrames;
	public static short[] animDurations;
	/**
	 * Dialog running in the level. updateScene advances and clears it, and several draw paths
	 * pause HUD items while it is active.
	 */
	public static Dialog activeDialog;
	/**
	 * Byte sizes of component codes from 100 up, indexed by code - 100. loadAnimData skips that
	 * many bytes.
	 */
	static final int[] paramSizes;
	/**
	 * Length in frames of the screen effect started by startEffect.
	 */
	public static int hudFrame;
	public static boolean effectRunning;
	public static boolean flashRunning;
	/**
	 * Frame of the running flash or effect, counted by updateEffect.
	 */
	public static int effectFrame;
	/**
	 * ANDed with each flash pattern. performAction sets -1, which leaves the patterns unchanged.
	 */
	public static int effectMask;
	public static final int[] ditherPatterns;
	/**
	 * Blur radius for renderBlur, rising from 1 to 30 and back down.
	 */
	public static int fadeLevel;
	/**
	 * Step of the 20-step blur. Step 10 is the peak.
	 */
	public static int blurStep;
	/**
	 * True while the blur runs. fadePeak is true only on the update of its middle step.
	 */
	public static boolean fadeActive;
	public static boolean fadePeak;
	/**
	 * Division table for the box blur, rebuilt when the radius changes.
	 */
	static byte[] blurTable;
	static int blurRadius;
	public static boolean snowRunning;
	/**
	 * Frame lengths of the alternating on and off periods of the particles. One is picked at
	 * random after each period.
	 */
	private static final int[] snowBase;
	private static boolean snowEnabled;
	/**
	 * Frames left in the current particle period, counted by snowTick.
	 */
	private static int snowInterval;
	private static int snowTick;
	/**
	 * Number of particles now falling, 0 to 120.
	 */
	private static int snowCount;
	/**
	 * Particle positions in world pixels, speeds and kinds, 120 of each. renderRain reuses the
	 * first 50 in screen pixels.
	 */
	private static int[] snowX;
	private static int[] snowY;
	private static int[] snowSpeed;
	private static byte[] snowKind;
	/**
	 * Sideways wind added to every particle. windTimer spaces its changes.
	 */
	private static int windForce;
	private static int windTimer;
	private static boolean snowInitialized;
	/**
	 * Up to eight drifting background objects. objectX of -1 marks a free slot, and the arrays are
	 * null until initObjects.
	 */
	public static int[] objectX;
	public static int[] objectY;
	public static int[] objectSpeed;
	public static byte[] objectKind;
	/**
	 * Letterbox bar height in pixels, 0 to 15. letterboxStep is added every frame.
	 */
	public static int letterboxHeight;
	public static int letterboxStep;
	/**
	 * Transition mode: 0 none, 1 fading to black, 2 fading back. scrollLimit holds the alpha, 0 to
	 * 255.
	 */
	public static int effectCount;
	public static int scrollLimit;
	/**
	 * Level texts loaded by loadTexts for the current level.
	 */
	public static String[] textLines;
	static Sprite hintPanel;
	static Sprite chargeIcon;
	static int chargeFlashTimer;
	static int iconBurstSize;
	static Sprite hudTopLeft;
	static Sprite arrowPanel;
	/**
	 * Ten score popups. A frame of -1 marks a free slot.
	 */
	static int[] popupFrames;
	static int[] popupAmounts;
	static int[] popupYs;
	static int[] popupAlphas;
	static int[] popupTimers;
	static int[] popupHoldFrames;
	/**
	 * The banner run by runLoadingBar. loadingPhase is -1 when idle, 0 to set up, 1 while segments
	 * grow and 2 while its animation plays.
	 */
	static Sprite loadingBar;
	static String loadingText;
	static int loadingSegments;
	static int loadingBarStep;
	static int loadingPhase;
	static int barSegmentWidth;
	public static int selectedOption;
	private static boolean bossDefeated;
	/**
	 * Reused as a character counter by state 20 and reset by state 21.
	 */
	public static int levelScore;
	/**
	 * One more than the highest level index unlocked. Rows and levels at or above it are not
	 * offered on the level select screen.
	 */
	public static int unlockedCount;
	public static boolean tallyFinished;
	/**
	 * Counts shown on the results screen. They step toward statValues each paint.
	 */
	public static int[] tallyValues;
	/**
	 * Level statistics. [0] accumulates time while no dialog is open and is divided by 1000 before
	 * it is compared or shown. [2] counts retries from the checkpoint. All four are compared with
	 * stageData by classifyLevel.
	 */
	static int[] statValues;
	/**
	 * Rank bounds as [set][stat][level]. Set 0 holds the stricter bounds for rank 0 and set 1
	 * those for rank 1. Stats 0 and 2 are maximums and stats 1 and 3 are minimums.
	 */
	static int[][][] stageData;
	public static Sprite resultsAnim;
	public static int animDelay;
	public static int levelRank;
	/**
	 * Level icon index from parseTileIndex, drawn in the results header.
	 */
	public static int itemCount;
	public static boolean wantsNext;
	/**
	 * In-level checkpoint written by saveGame and read by loadLevel: a 46-byte header, then 16
	 * bytes per actor. 16046 bytes hold 1000 entries.
	 */
	public static byte[] levelSaveBuffer;
	/**
	 * Sliding banner: it moves 40 pixels a frame in the direction chosen by bannerDirection.
	 */
	public static boolean bannerVisible;
	public static int bannerOffsetX;
	public static int bannerOffsetY;
	public static boolean bannerDirection;
	/**
	 * Reused pixel buffer for drawActor. blankPixels holds 1024 zeros used to clear it.
	 */
	static int[] actorPixels;
	static int[] blankPixels;
	/**
	 * Mask pixels of sprite slot 38, kept by loadObjectAnimation for drawSightArea. Its red byte
	 * becomes the alpha.
	 */
	static int[] pixelBuffer;
	static int imageWidth;
	static int imageHeight;
	static int[] scaledPixels;
	/**
	 * Size of the window that drawSightArea crops before scaling it back to imageWidth by
	 * imageHeight.
	 */
	static int scaledWidth;
	static int scaledHeight;
	/**
	 * Number of key prompts, 3. startKeyPrompts allocates promptSprites to this size.
	 */
	static int promptCount;
	public static int[] promptDigits;
	public static boolean promptsActive;
	public static Sprite[] promptSprites;
	public static int matchedPrompts;
	public static int promptOriginX;
	public static int promptOriginY;
	public static int[] promptOffsets;
	/**
	 * Full-screen colour wash drawn by drawFade2 while clearAlpha is positive.
	 */
	public static int clearColor;
	public static int clearAlpha;
	/**
	 * Content types for Manager.createPlayer. The index comes from matching a sound's first byte
	 * against soundTypeCodes.
	 */
	static final String[] soundFileTypes;
	static final byte[] soundTypeCodes;
	/**
	 * Type index of each of the 43 sounds, or -1.
	 */
	public static int[] soundTypeIds;
	static byte[] soundData;
	/**
	 * Player of the one sound channel. It is one of the preloaded soundPlayers.
	 */
	static Player currentPlayer;
	static Player[] soundPlayers;
	/**
	 * Time of the last start. Within 1000 ms of it, only ids below 9 may start.
	 */
	static long lastSoundTime;
	/**
	 * Id and loop count of the sound on the single channel, or -1 and 1.
	 */
	static int[] channelSounds;
	static int[] channelLoops;
	/**
	 * Two saved slots for the sound interrupted by hideNotify.
	 */
	static int[] savedSounds;
	static int[] savedLoops;
	/**
	 * Slot and mark set by markPendingChannel. saveChannel uses them when nothing is playing.
	 */
	static int pendingMark;
	static int pendingSlot;
	/**
	 * Id of the last sound started. playSound reuses currentPlayer when the same id comes again.
	 */
	public static int lastSlot;
	/**
	 * Master sound switch. playSound does nothing while it is false.
	 */
	public static boolean soundEnabled;
	/**
	 * Sound id of each level's track, played by playTrack.
	 */
	public static final int[] trackSoundIds;
	/**
	 * [0] text id, [1] text length, [2] characters shown, [4] fade percentage of the typed
	 * message.
	 */
	static int[] messageInfo;
	/**
	 * Text being typed by drawMessage, or null when no message shows.
	 */
	static String pendingMessage;
	/**
	 * Makes render draw the red blink overlay once.
	 */
	static boolean messageVisible;
	/**
	 * Each row is a level index followed by actor ids that shouldKeepInScene keeps on that level
	 * while off screen.
	 */
	static final int[][] preloadIds;

	// Key mapping helpers
	private static final int KEY_MASK_0 = 1 << 0;
	/**
	 * Digit masks take bits 0 to 9. keyCodeToMask puts codes -1 to -8 at bits 10 to 17, star at
	 * bit 18 and hash at bit 19, so every key has one bit.
	 */
	private static final int KEY_MASK_1 = 1 << 1;
	private static final int KEY_MASK_2 = 1 << 2;
	private static final int KEY_MASK_3 = 1 << 3;
	private static final int KEY_MASK_4 = 1 << 4;
	private static final int KEY_MASK_5 = 1 << 5;
	private static final int KEY_MASK_6 = 1 << 6;
	private static final int KEY_MASK_7 = 1 << 7;
	private static final int KEY_MASK_8 = 1 << 8;
	private static final int KEY_MASK_9 = 1 << 9;
	private static final int KEY_MASK_STAR = 1 << 18;
	private static final int KEY_MASK_HASH = 1 << 19;

	static
	{
		introMenuItems = new int[]{29, 98, 57, 97};
		isSubPanel = true;
		saveData = null;
		titlePanelVisible = false;
		animTick = 0;
		// Each entry is one digit mask, so typing 2, 8, 7, 8, 3, 3 in order in the main menu
		// completes code A.
		cheatCodeA = new int[]{KEY_MASK_2, KEY_MASK_8, KEY_MASK_7, KEY_MASK_8, KEY_MASK_3, KEY_MASK_3};
		// Code B is the digits 6, 2, 4, 4, 2.
		cheatCodeB = new int[]{KEY_MASK_6, KEY_MASK_2, KEY_MASK_4, KEY_MASK_4, KEY_MASK_2};
		paletteColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255};
		introDone = false;
		musicPending = false;
		// Credits start at 2 pixels per frame.
		scrollStep = 2;
		// The groups cover levels 0 to 10 once each, matching levelThemes.length of 11.
		levelGroups = new int[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}};
		stripeX = 176;
		buttonFrameSet = 0;
		buttonAnimSet = 1;
		// Row 0 lists button frames 4 and 2, and row 1 button animations 5 and 3, one per answer.
		pageButtons = new int[][]{{4, 2}, {5, 3}};
		levelSelectPhase = 0;
		rowPickPhase = 0;
		// Phase values: row picking is 0 and level picking 1.
		levelPickPhase = 1;
		lastLevel = 0;
		// levelNext and levelUnlocked both hold twelve entries and must keep the same length.
		levelNext = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11};
		levelUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false};
		frameCount = 0;
		currentLevel = 0;
		difficulty = 0;
		allLevelsUnlocked = false;
		// levelThemes, stageTypes and trackSoundIds each hold one entry per level, 11 in
		// all. A new level needs an entry in each of them and in every row of stageData.
		levelThemes = new int[]{0, 0, 0, 1, 3, 1, 2, 4, 4, 4, 3};
		hasStageSteps = true;
		stageTypes = new int[]{3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 0};
		// Pairs per level: entry 2n is the tile pack of level n and 2n + 1 its data pack. The
		// first pair belongs to level 0.
		levelKeys = new String[]{"/11", "/16", "/11", "/17", "/11", "/18", "/15", "/19", "/13", "/20", "/15", "/21", "/14",
				"/22", "/12", "/23", "/12", "/24", "/12", "/25", "/13", "/26"};
		cameraMode = 1;
		camX = 0;
		camY = 0;
		offsetX = 0;
		offsetY = 0;
		viewRect = new int[4];
		wideViewRect = new int[4];
		limits = new int[4];
		// 11 is refused by setCameraMode, so a pan that ends before a mode was saved leaves the
		// mode unchanged.
		savedCameraMode = 11;
		pendingTarget = null;
		panSpeed = 7;
		shakeTimer = 0;
		moveX = 0;
		moveY = 0;
		clampMinX = 0;
		clampMinY = 0;
		clampMaxX = 0;
		clampMaxY = 0;
		overrideFocusY = 0;
		overrideFocusX = 0;
		fadeAlpha = 0;
		entityCount = 0;
		// 30 slots. addActiveEntity refuses more once entityCount passes 29.
		actors = new Actor[30];
		channelIndex = 0;
		channelPriority = 0;
		// 55 flags, one per slot of objectAnimations.
		objectUsage = new int[55];
		objectTypeMap = new int[]{0, 1, -1, -1, -1, 4, 5, 6, 0, 8, -1, 9, 12, 13, 15, 16, -1, 13, -1, -1, 14, 31, 27, 30, 33, 8,
				41, 42, 43, 48, -1, 32};
		slotTable = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7}};
		specialTypes = new int[]{2};
		triggerTypes = new int[]{3, 10, 7, 18, 53, 22, 28, 35, 40, 45, 46, 49, 51};
		effectTypes = new int[]{25, 32, 39, 29, 44};
		actorCount = 0;
		// 1500 slots, the cap that addActor enforces.
		allActors = new Actor[1500];
		activeActorCount = 0;
		// 200 slots. addVisibleEntity stops adding at 199 entries.
		activeActors = new Actor[200];
		drawCount = 0;
		// 450 slots. addDrawEntity stops at 449 entries.
		drawEntities = new Actor[450];
		animating = false;
		cursor = null;
		cueIndex = -1;
		bubbleTimer = -1;
		hudDirty = false;
		needsCompact = false;
		// The hash key starts cheat entry, and these four digits must follow in order.
		inputMasks = new int[]{KEY_MASK_1, KEY_MASK_3, KEY_MASK_7, KEY_MASK_9};
		// With the menu open, hash applies the cheat whose mask matches the previous key press.
		cheatMasks = new int[]{KEY_MASK_STAR, KEY_MASK_1, KEY_MASK_2, KEY_MASK_3, KEY_MASK_4, KEY_MASK_5, KEY_MASK_6, KEY_MASK_7, KEY_MASK_8, KEY_MASK_9};
		debugOptionNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used",
				"unlock level", "Level Complete", "Level Failed"};
		cheatEntering = false;
		cheatMenuOpen = false;
		fastMoveCheat = false;
		showRectCheat = false;
		showPhysicsCheat = false;
		showWaysCheat = false;
		goldenCheat = false;
		debugMessage = null;
		messageTimer = 0;
		dialogIndex = -1;
		dialogLast = -1;
		dialogDelay = -1;
		useLocalizedLines = false;
		fadeBarLevel = 0;
		fadeBarMode = 0;
		flashPhase = 60;
		hurtFlashFrames = 0;
		bloodCount = 0;
		gaugeValue = 0;
		gaugeMax = 100;
		frameCounter = 50;
		gaugeRestart = true;
		scaleEnabled = false;
		scaleDivisor = 1;
		// Seventeen sizes, covering codes 100 to 116.
		paramSizes = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
		effectRunning = false;
		flashRunning = false;
		effectFrame = 0;
		effectMask = 0;
		// Eight flash patterns drawn one per frame by updateEffect. The flash ends when
		// effectFrame reaches their count.
		ditherPatterns = new int[]{572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -2004318072,
				1145324612};
		blurTable = null;
		snowRunning = true;
		// Frames each particle period may last. A new value is drawn after every period.
		snowBase = new int[]{390, 585, 780};
		snowEnabled = true;
		snowInterval = snowBase[0];
		snowTick = 0;
		snowCount = 0;
		// 120 particle slots. renderSnow's count never goes above this.
		snowX = new int[120];
		snowY = new int[120];
		snowSpeed = new int[120];
		snowKind = new byte[120];
		snowInitialized = false;
		objectX = null;
		objectY = null;
		objectSpeed = null;
		objectKind = null;
		letterboxHeight = 0;
		letterboxStep = 0;
		effectCount = 0;
		scrollLimit = 0;
		textLines = null;
		chargeFlashTimer = 0;
		// -1 means the banner is idle until state 17 sets it to 0.
		loadingPhase = -1;
		barSegmentWidth = 0;
		bossDefeated = false;
		// Only level 0 starts unlocked.
		unlockedCount = 1;
		tallyFinished = false;
		statValues = new int[4];
		// Bounds for 11 levels in each row. Levels whose bounds are all 0 can only meet them with
		// zero stats.
		stageData = new int[][][]{{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
				{{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
				{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
		animDelay = 100;
		levelRank = 0;
		itemCount = 0;
		wantsNext = false;
		bannerVisible = false;
		bannerOffsetX = 0;
		bannerOffsetY = 0;
		bannerDirection = false;
		actorPixels = null;
		// Zeros copied over actorPixels in 1024-value chunks to clear it before reuse.
		blankPixels = new int[1024];
		pixelBuffer = null;
		imageWidth = 0;
		imageHeight = 0;
		scaledPixels = null;
		scaledWidth = 0;
		scaledHeight = 0;
		// promptDigits and promptOffsets hold one entry per prompt, so both must stay at promptCount
		// entries, which is 3.
		promptCount = 3;
		promptDigits = new int[3];
		promptsActive = false;
		matchedPrompts = 0;
		promptOriginX = 0;
		promptOriginY = 0;
		// Horizontal offsets of the three prompts from their origin, 30 pixels apart.
		promptOffsets = new int[]{-30, 0, 30};
		clearColor = 16777215;
		clearAlpha = 0;
		soundFileTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
		soundTypeCodes = new byte[]{'R', 'M', '#'};
		// 43 sound entries, read from pack "/3" in loading step 13.
		soundTypeIds = new int[43];
		currentPlayer = null;
		soundPlayers = new Player[43];
		lastSoundTime = -1L;
		channelSounds = new int[1];
		channelLoops = new int[1];
		savedSounds = new int[2];
		savedLoops = new int[2];
		pendingMark = -1;
		pendingSlot = -1;
		lastSlot = -1;
		soundEnabled = false;
		// One track per level.
		trackSoundIds = new int[]{1, 1, 1, 3, 5, 3, 4, 2, 2, 2, 2};
		pendingMessage = null;
		messageVisible = false;
		// Level 6 keeps 18 listed actors, level 8 keeps 13 and level 10 keeps 845.
		preloadIds = new int[][]{{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463}, {8, 13},
				{10, 845}};
	}

	/**
	 * Starts in state 1 with stateEntering set, so the first update sends enter to state 1 before
	 * any update message.
	 */
	// Panels sit at this y (HintBubble reads it on every paint).
	static int dialogueY = 37;
	// Told when a manual dialogue panel opens and closes, so a running script waits for it.
	static Dialog dialogueHook;

	/**
	 * changeState calls this even when asked for -1, so a request for no state still clears input.
	 */
	private static void prepareStateChange()
	{
		// A key that leaves a screen must not act on the next one.
		clearKeyState();
	}

	/**
	 * Stops the sound channel before asking the MIDlet to destroy itself unconditionally.
	 */
	private static void exitApp()
	{
		stopAllSounds();
		GloftSAN2.instance.destroyApp(true);
	}

	/**
	 * Draws frame 0 of uiAnimations[1] at the origin. Nothing is drawn until loading step 6 has
	 * loaded it.
	 */
	private static void drawBackground()
	{
		if (uiAnimations[1] != null)
		{
			uiAnimations[1].drawFrameAt(RenderUtil.graphics, 0, 0, 0, 0);
		}
	}

	/**
	 * Only sets forceRepaint, so the next paint redraws even screens that check hasPainted.
	 */
	private static void flipScreen()
	{
		RenderUtil.forceRepaint = true;
	}

	// Modes other than 1 use the wide offsets, as buildLayers does.
	private static boolean isBonusMask(int mode)
	{
		// Theme 1 uses the narrow offsets in addLayerActors; every other theme counts here.
		return mode != 1;
	}

	// Keeps the current frame on screen for the given number of frames.
	private static void holdFrames(int frames)
	{
		try
		{
			// Blocks the calling thread, so the frame loop pauses for that many frame times. An
			// interrupt ends the wait early.
			Thread.sleep(frames * RenderUtil.FRAME_MS);
		}
		catch (InterruptedException e)
		{
		}
	}

	// Leaves the full screen as clip for the overlays that follow the level.
	private static void resetAll()
	{
		// Restores the full 176 by 220 clip after the level overlays.
		RenderUtil.setClip(0, 0, 176, 220);
	}

	/**
	 * Clears the bubble before releasing HintBubble's shared sprites, then drops the reference so
	 * update and paint treat the bubble as gone.
	 */
	static void skipDialogue()
	{
		if (activeBubble != null)
		{
			activeBubble.clear();
			HintBubble.releaseSprites();
			activeBubble = null;
		}
	}

	// Non-zero when the segment from (x1, y1) to (x2, y2) touches the rectangle.
	private static int segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh)
	{
		// Quick accept: either endpoint lies inside the rectangle, edges included.
		if (inRange(x1, rx, rx + rw) && inRange(y1, ry, ry + rh) || inRange(x2, rx, rx + rw) && inRange(y2, ry, ry + rh))
		{
			return 1;
		}
		// Corners in order from top-left. (i + 1) & 3 wraps the last edge back to corner 0.
		int[] xs = {rx, rx + rw, rx + rw, rx};
		int[] ys = {ry, ry, ry + rh, ry + rh};
		for (int i = 0; i < 4; i++)
		{
			int ax = xs[i], ay = ys[i], bx = xs[(i + 1) & 3], by = ys[(i + 1) & 3];
			// d1 and d2 are cross products telling on which side of the segment each end of the
			// edge lies; d3 and d4 do the same for the segment's ends against the edge. Long
			// arithmetic keeps products of fixed-point values from overflowing.
			long d1 = (long) (x2 - x1) * (ay - y1) - (long) (y2 - y1) * (ax - x1);
			long d2 = (long) (x2 - x1) * (by - y1) - (long) (y2 - y1) * (bx - x1);
			long d3 = (long) (bx - ax) * (y1 - ay) - (long) (by - ay) * (x1 - ax);
			long d4 = (long) (bx - ax) * (y2 - ay) - (long) (by - ay) * (x2 - ax);
			// An edge is crossed when each line separates the other's ends. For the segment
			// (0,5)-(10,5) and the edge (5,0)-(5,10), d1 = -50 and d2 = 50, and d3 = 50 and d4 =
			// -50, so the test passes.
			if ((d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0))
			{
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Puts the machine at state 1 with stateEntering set, so the first tick sends enter to state
	 * 1. previousState starts at -1.
	 */
	private static void resetStateMachine()
	{
		currentState = 1;
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		stateEntering = true;
		stateFrameCount = 0;
		stateTime = 0;
	}

	/**
	 * Only queues the switch. The exit message to the old state and the enter message to the new
	 * one are sent at the next updateStateMachine. A second call before then replaces the target.
	 */
	private static void changeState(int state)
	{
		prepareStateChange();
		if (state == -1)
		{
			return;
		}
		nextState = state;
		stateChangePending = true;
	}

	// messages: 0 enter, 1 update, 2 paint, 3 exit
	private void sendMessage(int message)
	{
		// An exception from a handler is printed and swallowed, so the state keeps receiving
		// messages next frame.
		try
		{
			// Showing and hiding the canvas send messages 4 and 5 through this same switch.
			switch (currentState)
			{
				case 1:
					handleState1(message);
					return;
				case 2:
					handleState2(message);
					return;
				case 3:
					handleState3(message);
					return;
				case 4:
					handleState4(message);
					return;
				case 6:
					handleState6(message);
					return;
				case 7:
					handleState7(message);
					return;
				case 8:
					handleState8(message);
					return;
				case 10:
					handleState10(message);
					return;
				case 11:
					handleState11(message);
					return;
				case 12:
					handleState12(message);
					return;
				case 13:
					handleState13(message);
					return;
				case 14:
					handleState14(message);
					return;
				case 15:
					handleState15(message);
					return;
				case 16:
					handleState16(message);
					return;
				case 17:
					handleState17(message);
					return;
				case 18:
					handleState18(message);
					return;
				case 19:
					handleState19(message);
					return;
				case 20:
					handleState20(message);
					return;
				case 21:
					handleState21(message);
					return;
				case 22:
					handleState22(message);
					return;
				case 23:
					handleState23(message);
					return;
				default:
				{
					break;
				}
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * One logic frame: apply a queued switch, send enter if needed, latch the keys, then send the
	 * update.
	 */
	private void updateStateMachine() throws Exception
	{
		// Exit reaches the old state before currentState changes. previousState then lets the new
		// state see where it came from; states 12 and 17 check it.
		if (stateChangePending)
		{
			sendMessage(3);
			stateChangePending = false;
			stateEntering = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		if (stateEntering)
		{
			stateEntering = false;
			stateFrameCount = 0;
			stateTime = 0;
			sendMessage(0);
		}
		// Keys are latched after enter and before the update, so the update sees this frame's
		// presses, and the cheat input is checked every frame in every state.
		updateKeyState();
		updateCheatInput();
		// While interrupted, the state gets no update message. If handleMenuInput clears the
		// interrupt, the update is still sent in this same frame.
		if (isInterrupted)
		{
			handleMenuInput();
			if (!isInterrupted)
			{
				sendMessage(1);
			}
		}
		else
		{
			sendMessage(1);
		}
		stateFrameCount++;
		stateTime += RenderUtil.frameTime;
	}

	/**
	 * One paint frame.
	 */
	private void paintStateMachine() throws Exception
	{
		// With a panel open, the state paints first and redrawPanel adds the panel's soft keys.
		// Nothing is drawn until hasPainted or forceRepaint is set.
		if (isInterrupted)
		{
			// the interrupted screen is drawn over the last frame once something has been painted
			if (hasPainted || RenderUtil.forceRepaint)
			{
				sendMessage(2);
				redrawPanel();
				hasPainted = true;
				return;
			}
		}
		else
		{
			// Outside panels, the clip is reset to the full screen before the soft keys are drawn
			// over the state's picture.
			sendMessage(2);
			RenderUtil.setClip(0, 0, 176, 220);
			paintOverlay();
			hasPainted = true;
		}
	}

	/**
	 * Step counts per sequence: 18 for the menu assets, 73 for a level and 4 for unloading. Other
	 * loading types keep the previous count.
	 */
	private static void startLoading()
	{
		loadingDone = false;
		isLoading = true;
		loadingStep = 0;
		switch (loadingType)
		{
			case 0:
				loadingStepCount = 18;
				return;
			case 1:
				loadingStepCount = 73;
				return;
			case 2:
				loadingStepCount = 4;
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true once, on the frame a finished sequence is seen. For level loads (17) the switch
	 * is left to state 4, which waits for a key.
	 */
	private static boolean finishLoading()
	{
		if (isLoading && loadingDone)
		{
			if (stateAfterLoading != 17)
			{
				changeState(stateAfterLoading);
				stateAfterLoading = -1;
			}
			isLoading = false;
			return true;
		}
		return false;
	}

	/**
	 * Loads sprite slot type from the open pack "/9" when the level uses it, or when isTrackedType
	 * or isConditionalType asks for it, and only if the slot is still empty. Most cases then
	 * adjust the alpha or palette of particular rows.
	 */
	private static void loadObjectAnimation(int type)
	{
		if ((objectUsage[type] == 1 || isConditionalType(type) || isTrackedType(type)) && objectAnimations[type] == null)
		{
			// A placeholder is stored first and then replaced by the case below.
			objectAnimations[type] = new FontMetrics();
			switch (type)
			{
				case 0:
				case 50:
					objectAnimations[type] = loadFont(type, 0, false, false);
					if (type != 0 && type != 50)
					{
						if (type == 1)
						{
							objectAnimations[type].setAlpha(4, 128);
							objectAnimations[type].setAlpha(9, 128);
							return;
						}
						break;
					}
					objectAnimations[type].setAlpha(3, 128);
					return;
				case 1:
					objectAnimations[type] = loadFont(type, 0, false, false);
					if (type != 0 && type != 50)
					{
						if (type == 1)
						{
							objectAnimations[type].setAlpha(4, 128);
							objectAnimations[type].setAlpha(9, 128);
							return;
						}
						break;
					}
					objectAnimations[type].setAlpha(3, 128);
					return;
				case 5:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 6:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].tintPalette(0, 0);
					objectAnimations[type].setAlpha(0, 128);
					return;
				case 8:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 9:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 10:
					objectAnimations[type] = createFont(type, 1, 3, 1, true, true, false);
					return;
				case 12:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].tintPalette(1, 2);
					objectAnimations[type].tintPalette(3, 2);
					objectAnimations[type].setAlpha(1, 216);
					objectAnimations[type].setAlpha(3, 216);
					return;
				case 14:
				case 16:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 19:
				case 46:
					objectAnimations[type] = loadFont(type, 1, true, true);
					return;
				case 21:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 22:
				case 35:
					objectAnimations[type] = createFont(type, 1, 1, 186, true, true, false);
					return;
				case 23:
					objectAnimations[type] = createFont(type, 1, 3, 1, true, true, false);
					return;
				case 24:
				case 32:
				case 41:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].setAlpha(1, 128);
					return;
				case 26:
				case 36:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].tintPalette(0, 1);
					return;
				case 27:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].setAlpha(3, 128);
					return;
				case 31:
				case 42:
					objectAnimations[type] = loadFont(type, 0, false, false);
					return;
				case 37:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].setAlpha(2, 168);
					return;
				case 38:
				{
					// only the pixels of this image are kept, the animation itself is released
					FontMetrics animation;
					Image image;
					// The kept mask is cropped to 100/150 of its size: a 150 by 150 image gives a
					// 100 by 100 window for drawSightArea.
					int width = (image = (animation = loadFont(type, 1, true, false)).getImage(0)).getWidth();
					int height = image.getHeight();
					imageWidth = width;
					imageHeight = height;
					scaledWidth = width * 100 / 150;
					scaledHeight = height * 100 / 150;
					pixelBuffer = new int[width * height];
					image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
					animation.release();
					return;
				}
				case 44:
					objectAnimations[type] = loadFont(type, 3, true, true);
					return;
				case 47:
					objectAnimations[type] = loadFont(type, 0, false, false);
					objectAnimations[type].tintPalette(0, 2);
					objectAnimations[type].tintPalette(1, 2);
					// Two frames are built before the source data is released.
					objectAnimations[type].createFrame(0, 0, -1, -1);
					objectAnimations[type].createFrame(1, 0, -1, -1);
					objectAnimations[type].releaseData();
					return;
				case 54:
					objectAnimations[type] = createFont(type, 1, 1, 172, true, true, false);
					return;
				// Unlisted slots load row 0 with frames built and data freed.
				default:
					objectAnimations[type] = loadFont(type, 1, true, true);
					break;
			}
		}
	}


    // Runs one step of the loading sequence chosen by loadingType; loadingStep counts the steps.
    private static void loadStep() {
        // Any exception is caught below, so a failing step does not stop the sequence.
        try {
            if (loadingType == 0) {
                // Packs are opened and closed in pairs across steps. A step that reads entries
                // relies on the pack an earlier step opened, so the steps must stay in this order.
                switch (loadingStep) {
                    default:
                        break;

                    case 0:
                        // Loads the text file chosen by fontSize, section 0.
                        RenderUtil.loadTextFile("/" + RenderUtil.pathSuffix(fontSize), 0);
                        break;

                    case 1:
                        RenderUtil.openPack("/2");
                        break;

                    case 2:
                        // uiAnimations[5] and [6] are the two text fonts. Step 3 fills in their
                        // widths.
                        uiAnimations[5] = loadFont(2, 7, false, false);
                        uiAnimations[6] = loadFont(1, 7, false, false);
                        break;

                    case 3:
                        // This reads pack "/2", which step 1 opened; step 4 closes it. uiAnimations[6]
                        // takes its widths by copying them from uiAnimations[5].
                        short widths[] = (short[]) RenderUtil.getPackData(0);
                        uiAnimations[5].setWidths(widths);
                        uiAnimations[6].copyFrom(uiAnimations[5]);
                        uiAnimations[6].finishSetup();
                        break;

                    case 4:
                        RenderUtil.closePack();
                        break;

                    case 5:
                        RenderUtil.openPack("/5");
                        break;

                    case 6:
                        // The backdrop sheet is loaded only once; later runs keep the existing
                        // one.
                        if (uiAnimations[1] == null) uiAnimations[1] = loadFont(1, 1, true, true);
                        RenderUtil.closePack();
                        break;

                    case 7:
                        RenderUtil.openPack("/6");
                        uiAnimations[3] = loadFont(0, 1, true, true);
                        break;

                    case 8:
                        uiAnimations[3] = loadFont(0, 1, true, true);
                        break;

                    case 9:
                        // Sheets for the soft keys (9), panels (10) and loading icon (13), among
                        // others.
                        uiAnimations[4] = loadFont(1, 0, false, false);
                        uiAnimations[9] = loadFont(3, 0, false, false);
                        uiAnimations[10] = loadFont(4, 1, true, true);
                        uiAnimations[11] = loadFont(5, 0, false, false);

                        uiAnimations[13] = loadFont(6, 1, true, true);
                        break;

                    case 10:
                        uiAnimations[8] = loadFont(2, 1, true, true);
                        break;

                    case 11:
                        RenderUtil.closePack();
                        break;

                    case 12:
                        RenderUtil.openPack("/4");
                        // soundData holds one priority byte per sound id. canPlaySound compares
                        // them.
                        soundData = (byte[]) RenderUtil.getPackData(7);
                        RenderUtil.closePack();
                        break;

                    case 13:
                        RenderUtil.openPack("/3");
                        // Builds the 43 players from pack "/3", which opens here and closes in
                        // step 14.
                        initSounds();
                        break;

                    case 14:
                        RenderUtil.closePack();
                        break;

                    case 15:
                        RenderUtil.openPack("/7");
                        // Pack "/7" holds the ten menu layouts loaded into MenuList.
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

                    case 16:
                        // Fonts and sheets are attached to MenuList only after all of them are
                        // loaded.
                        MenuList.setFont(0, uiAnimations[5]);
                        MenuList.setFont(1, uiAnimations[6]);
                        MenuList.setSprite(0, uiAnimations[3]);
                        MenuList.setSprite(1, uiAnimations[1]);
                        MenuList.setSprite(2, uiAnimations[9]);
                        MenuList.setSprite(3, uiAnimations[10]);
                        MenuList.setSprite(4, uiAnimations[11]);
                        MenuList.setSprite(5, uiAnimations[4]);

                        MenuList.setSprite(7, uiAnimations[13]);
                        break;

                    case 17:
                        RenderUtil.openPack("/8");
                        // readEntry(0) is called twice and only the second result becomes the icon
                        // image.
                        RenderUtil.readEntry(0);
                        byte[] iconData = RenderUtil.readEntry(0);
                        iconImages[0] = Image.createImage(iconData, 0, iconData.length);
                        RenderUtil.closePack();
                        break;
                }
            } else if (loadingType == 1) {
                // Steps 0 to 10 free menu assets and load tables, texts, tile sheets, layers and
                // usage flags. Steps 11 to 65 load sprites, 66 to 69 palettes, and 70 creates the
                // actors.
                switch (loadingStep) {
                    default:
                        // Progress steps 11 to 65 run loadObjectAnimation with 0 to 54, one call for
                        // each of the 55 sprite slots allocated in case 10, while pack "/9" stays
                        // open until step 66.
                        if (loadingStep >= 11 && loadingStep < 66) {
                            loadObjectAnimation(loadingStep - 11);
                        }
                        break;

                    case 0:
                        // This frees uiAnimations[3] and uiAnimations[13]. uiAnimations[13] is also detached from
                        // MenuList slot 7, which step 16 of the first sequence attached it to.
                        if (uiAnimations != null) {
                            if (uiAnimations[3] != null) {
                                uiAnimations[3].releaseData();
                                uiAnimations[3] = null;
                            }
                            if (uiAnimations[13] != null) {
                                MenuList.removeSprite(7);
                                uiAnimations[13] = null;
                            }
                        }
                        RenderUtil.freeMemory();
                        break;

                    case 1:
                        RenderUtil.openPack("/4");
                        // Tables shared by Actor, Actor2 and Player2 come from pack "/4".
                        restoreTables();
                        RenderUtil.closePack();
                        break;

                    case 2:
                        // Text section 1 + currentLevel holds the level's own lines, loaded into
                        // textLines.
                        loadTexts("/" + RenderUtil.pathSuffix(fontSize), 1 + currentLevel);
                        break;

                    case 3:
                        // The even key holds the tile sheets loaded in step 4.
                        RenderUtil.openPack(levelKeys[currentLevel << 1]);
                        break;

                    case 4:

                        loadTilesets();
                        break;

                    case 5:
                        RenderUtil.closePack();
                        break;

                    case 6:

                        // The odd key stays open through step 7, since loadAssets and buildLayers
                        // read several entries from it.
                        RenderUtil.openPack(levelKeys[(currentLevel << 1) + 1]);

                        loadAssets();
                        break;

                    case 7:
                        buildLayers();
                        break;

                    case 8:
                        RenderUtil.closePack();
                        break;

                    case 9:
                        // Needs levelBytes from step 6.
                        buildUsedFlags();
                        break;

                    case 10:
                        RenderUtil.openPack("/9");
                        // An existing table is kept, and loadObjectAnimation skips slots that are
                        // already filled.
                        if (GameEngine.objectAnimations == null) GameEngine.objectAnimations = new FontMetrics[55];
                        break;

                    case 66:
                        RenderUtil.closePack();
                        break;

                    case 67:
                        RenderUtil.openPack("/10");

                        break;

                    case 68:
                        // Palettes from pack "/10" go into the sheets listed in slotTable. Rows
                        // whose sheet was not loaded are skipped.
                        for (int i = 0; i < slotTable.length; i++)
                            if (objectAnimations[slotTable[i][0]] != null) objectAnimations[slotTable[i][0]].loadPalette(slotTable[i][1], RenderUtil.readEntry(slotTable[i][2]));

                        break;

                    case 69:
                        RenderUtil.closePack();
                        break;

                    case 70:
                        if (levelBytes != null) {
                            // Actors are created only after every sheet they may reference is
                            // loaded. sortActorsFrom then orders them by id.
                            loadLevelActors(levelBytes);
                            sortActorsFrom(0);
                        }
                        // A fresh checkpoint buffer makes hasSave false until saveGame runs.
                        resetSaveBuffer();
                        clearStats();

                        break;
                }
            } else if (loadingType == 2) {
                switch (loadingStep) {
                    default:
                        break;
                    case 0:
                        // Actors and game state go first, then the menu loading icon is restored,
                        // then the shared tables are dropped.
                        clearAllActors();
                        resetGame(true);
                        drawLoadingIcon();
                        clearTables();
                        break;
                    case 1:
                        if (objectAnimations != null) {
                            for (int i = 0; i < 55; i++) {
                                if (objectAnimations[i] != null) {
                                    objectAnimations[i].release();
                                    objectAnimations[i] = null;
                                }
                            }
                        }
                        objectAnimations = null;
                        break;
                    case 2:
                        releaseAll();
                        // releaseAll runs first, then MenuList slot 1 is pointed back at uiAnimations[1],
                        // the same font step 16 of the first sequence gave it.
                        MenuList.setSprite(1, uiAnimations[1]);
                        RenderUtil.freeMemory();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A step that throws has already been printed and still counts, so the sequence moves past
        // it. loadingStep stops rising once it reaches loadingStepCount, and loadingDone then marks the
        // sequence as done.
        if (!loadingDone) {
            ++loadingStep;
            // loadingDone becomes true on the call that runs the last step.
            if (loadingStep >= loadingStepCount) loadingDone = true;
        }
    }

    /**
     * Reads entries 0 to 6 of pack "/4", which must be open. Entry 4 goes to Player2 and the rest
     * to Actor and Actor2.
     */
    private static void restoreTables() {
        Actor2.stateTable = (int[][]) RenderUtil.getPackData(0);
        Actor2.stateOffsets = (int[]) RenderUtil.getPackData(1);
        Actor2.boxTable = (int[][]) RenderUtil.getPackData(2);

        Actor.typeTable = (int[][]) RenderUtil.getPackData(3);

        Actor.speedTable = (int[]) RenderUtil.getPackData(5);

        Actor.healthTable = (int[]) RenderUtil.getPackData(6);

        Player2.weaponTable = (int[]) RenderUtil.getPackData(4);
    }

    /**
     * Drops every table restoreTables set, so actors must not be created again until the level
     * sequence reloads them.
     */
    private static void clearTables() {
        Actor2.stateTable = null;
        Actor2.stateOffsets = null;
        Actor2.boxTable = null;
        Actor.typeTable = null;
        Actor.speedTable = null;
        Actor.healthTable = null;
        Player2.weaponTable = null;
    }

    // Each record: a count byte followed by that many little-endian shorts.
    private static void loadLevelActors(byte[] data) {
        // startFadeOut sets the bars to closing from level 16. Raising the level to 32 keeps the
        // screen fully covered for 16 frames before the bars start to open.
        startFadeOut();
        fadeBarLevel = 32;
        snowEnabled = true;
        snowTick = 0;
        short pos = 0;
        try {
            Actor a;
            short actVals[];
            while (pos < data.length) {
                // The count byte is read signed and masked with 255, so counts up to 255 work.
                short count = data[pos++];
                actVals = new short[count & 255];
                for (int j = 0; j < actVals.length; pos += 2) {
                    // Little-endian: low byte first. The bytes 0x34, 0x12 give 0x1234.
                    actVals[j] = (short)((data[pos] & 255) | ((data[pos + 1] & 255) << 8));
                    j++;
                }
                // The first short is the actor type, and the whole record goes to the actor as its
                // data.
                a = Actor.create(actVals[0], actVals);
                if (a.type == 0) hero = (Player2) a;
                switch (a.type) {
                    case 8:
                        // For type 8, params[0] == 0 marks the actor that drives the HUD icon: it
                        // gets its own sprite from objectAnimations[8] and flag bit 4. Otherwise a
                        // params[6] other than -1 is a dialog id that gets looked up and started.
                        if (a.params[0] == 0) {
                            activeActor = (Actor2) a;
                            activeActor.sprite = null;
                            activeActor.sprite = new Sprite(objectAnimations[8], activeActor.x, activeActor.y);
                            activeActor.sprite.setAnimation(118, -1);
                            activeActor.flags |= 4;
                        } else if (a.params[6] != -1) {
                            a.dialog = null;
                            a.dialog = new Dialog();
                            a.dialog.load(Dialog.indexOf(a.params[6]));
                            a.dialog.start();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for createFont with no palette treatment and no mode.
     */
    private static FontMetrics loadFont(int id, int mask, boolean buildFrames, boolean freeData) {
        return createFont(id, mask, 0, 0, buildFrames, freeData, false);
    }

    // Every set bit of mask selects a row; "treatment" picks the palette treatment applied to it.
    private static FontMetrics createFont(int id, int mask, int treatment, int amount, boolean buildFrames, boolean freeData, boolean mode) {
        // Reads entry id from the pack that is currently open.
        FontMetrics font = new FontMetrics();
        font.load(RenderUtil.readEntry(id), 0);
        if (mode) font.setMode(true);
        // Each set bit of mask selects one row, and the loop ends when no higher bits remain. For
        // example, mask 5 selects rows 0 and 2. Data is released only when both buildFrames and freeData are
        // set.
        int offset = 0;
        for (int data; ((data = mask >> offset) != 0); offset++) {
            if (((data & 1) == 0)) continue;
            if (treatment != 0) {
                if (treatment == 1)
                    font.setAlpha(offset, amount);
                else if (treatment == 2)
                    font.convertPalette(offset);
                else if (treatment == 3)
                    font.tintPalette(offset, amount);
            }
            if (buildFrames) font.createFrame(offset, 0, -1, -1);
        }
        if (buildFrames && freeData) font.releaseData();
        return font;
    }

    /**
     * Sounds load from the pack the caller has open.
     */
    private static void initSounds() {
        loadSounds();
    }

    /**
     * Note the argument order: target goes to the right soft key and action to the left.
     */
    private static void setPendingAction(int target, int action, boolean exit) {
        leftSoftKey = action;
        rightSoftKey = target;
        exitRequested = exit;
    }

    /**
     * Draws the soft-key labels over the frame, plus the charge icon during play.
     */
    private static void paintOverlay() {
        Graphics graphics = RenderUtil.graphics;
        if (RenderUtil.useBackBuffer) graphics = RenderUtil.backGraphics;
        // Nothing is drawn unless a redraw is pending or forced, or a dialog is open outside
        // states 12 to 14. States 17 and 20 always draw.
        if (!hasPainted && !RenderUtil.forceRepaint
                && (activeDialog == null || currentState == 12 || currentState == 13 || currentState == 14)
                && currentState != 20 && currentState != 17) return;
        if (exitRequested) {
            graphics.setColor(0);
            RenderUtil.fillRect(graphics, 0, 205, 176, 15);
        }
        // leftSoftKey and rightSoftKey use -1 for "none". -2 and -3 select the special frames
        // instead of the frames from uiAnimations[9]. Coordinates 176 and 220 are the bottom-right corner
        // of the screen.
        if (leftSoftKey != -1 && rightSoftKey != -3 && leftSoftKey != -2) {
            uiAnimations[9].drawFrame(graphics, 0, 0, 0, 220, 0);
        }
        if (rightSoftKey != -1 && rightSoftKey != -3 && rightSoftKey != -2) {
            uiAnimations[9].drawFrame(graphics, 2, 0, 176, 220, 0);
        }
        // The label font is needed for the rest. Before loading step 2 only the plain frames above
        // are drawn.
        if (uiAnimations == null || uiAnimations[6] == null) return;
        uiAnimations[6].setPalette(0);
        if (leftSoftKey != -1 && leftSoftKey == -2 && objectAnimations != null && objectAnimations[19] != null) {
            objectAnimations[19].drawFrame(graphics, 34, 0, 0, 220, 0);
        }
        if (rightSoftKey != -1) {
            // While a dialog plays in state 17, the right key shows frame 43 of
            // objectAnimations[19] in place of the charge icon.
            if (activeDialog != null && activeDialog.active && currentState == 17) {
                if (currentState == 17) {
                    objectAnimations[19].drawFrame(graphics, 43, 0, 176, 220, 0);
                }
                return;
            }
            if (rightSoftKey == -2) return;
            // The charge icon appears only in state 17, and only while the hero is idle and no
            // dialog, letterbox, closing bars or effect is running.
            if (rightSoftKey == -3) {
                if (currentState != 17) return;
                if (hero.linkedActor != null && hero.linkedActor.type == 26) return;
                if (letterboxHeight > 0 || fadeBarMode != 0) return;
                if (activeBubble != null) return;
                FontMetrics iconSheet = objectAnimations[19];
                // The icon sprite is created lazily and cleared by resetGame.
                if (chargeIcon == null) {
                    chargeIcon = new Sprite(iconSheet, 0, 0);
                }
                chargeIcon.update(RenderUtil.frameTime);
                chargeIcon.setPosition(176, 220);
                // Companion states come first: special shows animation 26 and skill 24. Each
                // restarts only when finished or when another animation is showing.
                if (activeActor != null && activeActor.isVisible() && (activeActor.skillActive || activeActor.specialActive)) {
                    if (activeActor.specialActive) {
                        if (chargeIcon.isFinished() || chargeIcon.animation != 26)
                            chargeIcon.setAnimation(26, -1);
                    } else if (activeActor.skillActive) {
                        if (chargeIcon.isFinished() || chargeIcon.animation != 24)
                            chargeIcon.setAnimation(24, -1);
                    }
                } else
 if (hero.canAct()) {
                    // Otherwise the idle icon 56 shows only while the hero can act and is not
                    // moving vertically, locked, busy or in state 38.
                    if (hero.actionState == 1 || hero.verticalDir == 1
                            || hero.verticalDir == -1 || hero.locked || hero.busy || hero.state == 38)
                        return;
                    if (chargeIcon.animation != 56 || chargeIcon.isFinished())
                        chargeIcon.setAnimation(56, -1);
                } else return;

                // Temporarily swaps palettes 0, 2 and 3 for palette 7 while the icon is charged.
                int[] savedPalette0 = null, savedPalette2 = null, savedPalette3 = null;
                int iconScale = chargeIcon.scale;
                // While chargeFlashTimer is negative the fade drops by 50. A fade of 100 or less switches
                // the fade off (-1).
                if (chargeFlashTimer < 0) iconScale -= 50;
                else if (iconScale > 100) {
                    --chargeFlashTimer;
                    if (chargeIcon.source.palettes != null) {
                        savedPalette0 = chargeIcon.source.palettes[0];
                        savedPalette2 = chargeIcon.source.palettes[2];
                        savedPalette3 = chargeIcon.source.palettes[3];
                        chargeIcon.source.palettes[0] = chargeIcon.source.palettes[7];
                        chargeIcon.source.palettes[2] = chargeIcon.source.palettes[7];
                        chargeIcon.source.palettes[3] = chargeIcon.source.palettes[7];
                    }
                }
                if (iconScale > 100) chargeIcon.scale = iconScale;
                else chargeIcon.scale = -1;
                if (chargeIcon.animation != 25 && chargeIcon.animation != 26) {
                    chargeFlashTimer = 0;
                    chargeIcon.scale = -1;
                }
                // Frame 6 of objectAnimations[54] backs the icon. It is drawn on the back buffer
                // graphics whichever surface was chosen above.
                objectAnimations[54].drawFrame(RenderUtil.backGraphics, 6, 0, 176, 220, 0);
                chargeIcon.draw();
                // Swapped palettes are restored after the draw, so the swap affects this frame
                // only.
                if (savedPalette0 != null) {
                    chargeIcon.source.palettes[0] = savedPalette0;
                    chargeIcon.source.palettes[2] = savedPalette2;
                    chargeIcon.source.palettes[3] = savedPalette3;
                } else if (iconBurstSize > 0) {
                    RenderUtil.setColor(-1);
                    RenderUtil.fillArc(160 - (iconBurstSize >> 1), 213 - (iconBurstSize >> 1), iconBurstSize, iconBurstSize, 0, 360);
                    iconBurstSize -= 14;
                }
            }
        }
    }

    private static boolean stepFade(boolean applyMenu) {
        // A pending menu action starts a fade-out when no fade is running, and the action is
        // applied when that fade ends.
        if (menuMode != 0) {
            if (fadeDirection == 0) {
                fadeDirection = -1;
            }
        }

        // A positive fadeDirection fades in: elapsedMs rises by the frame time and is capped at 300
        // ms. A negative fadeDirection fades back down to 0. The method returns true only on the frame
        // a fade completes.
        if (fadeDirection > 0) {
            // With 50 ms frames, a fade from 0 to 300 ms takes six frames.
            elapsedMs += RenderUtil.frameTime;
            hasPainted = true;
            if (elapsedMs > 300L) {
                elapsedMs = 300L;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            elapsedMs -= RenderUtil.frameTime;
            hasPainted = true;
            if (elapsedMs > 0L) return false;

            elapsedMs = 0L;
            fadeDirection = 0;
            // Modes 2 and 3 set isInterrupted and start a fresh fade-in from 0. Modes 4 and 1 change
            // screen. menuMode is cleared in every case.
            if (applyMenu) {
                if (menuMode == 4) {
                    changeState(stateAfterLoading);
                } else if (menuMode == 1) {
                    changeState(4);
                } else if (menuMode == 2) {
                    isInterrupted = true;
                    fadeDirection = 1;
                } else if (menuMode == 3) {
                    isInterrupted = false;
                    fadeDirection = 1;
                }
            }

            menuMode = 0;
            return true;
        }

        return false;
    }

    /**
     * Wraps text to 109 pixels, measures it for messageHeight and builds a 123-pixel line table.
     * textMode 0 means the panel offers no answers.
     */
    private static void setStatusText(String text) {
        textMode = 0;
        lastMenuId = -1;
        statusLine = text;
        currentMessage = uiAnimations[6].wrapText(statusLine, 109);
        uiAnimations[6].measure(currentMessage);
        messageHeight = FontMetrics.measuredHeight();
        messageWidths = uiAnimations[6].wrap(currentMessage, 123, 0);
        hasPainted = true;
    }

    /**
     * Like setStatusText, but for the text id with an answer slot and a keep flag. lastMenuId
     * records id so the owning state can act once the panel closes.
     */
    private static void showPanel(int id, int slot, boolean keep) {
        textMode = 1;
        keepOpen = keep;
        lastMenuId = id;
        statusLine = getText(id);
        panelChoice = slot;
        currentMessage = uiAnimations[6].wrapText(statusLine, 109);
        uiAnimations[6].measure(currentMessage);
        messageHeight = FontMetrics.measuredHeight();
        uiAnimations[6].setPalette(0);
        messageWidths = uiAnimations[6].wrap(currentMessage, 123, 0);
        hasPainted = true;
    }

    /**
     * Runs in place of the state update while a panel is open.
     */
    private static void handleMenuInput() {
        // Mask 12368 covers key codes -3 and -4 and digits 4 and 6. The 4112 part (code -3, digit
        // 4) picks answer 1, and anything else in the mask picks answer 0.
        if (textMode == 1 && isKeyHeld(12368)) {
            playSfx(21);
            hasPainted = true;
            // panelChoice becomes 1 or 0 depending on which key group is held, selecting one of the
            // two panel choices.
            if (isKeyHeld(4112)) panelChoice = 1;
            else panelChoice = 0;
        }

        // Mask 49184 (codes -6 and -5, digit 5) confirms: it starts the close fade and sets
        // backPressed, so the state then acts on panelChoice.
        if (isKeyHeld(49184)) {
            playSfx(20);
            menuMode = 3;
            backPressed = true;
        }

        if (textMode == 1) {
            // Mask 65536 (code -7) dismisses a keepOpen panel without setting backPressed, so the
            // owning state ignores the answer.
            if (keepOpen && isKeyHeld(65536)) {
                playSfx(19);
                isSubPanel = false;
                menuMode = 3;
            }
        }
        // stepFade runs every frame here, so the close fade finishes and clears isInterrupted.
        stepFade(true);
    }

    private static void redrawPanel() {
        // leftSoftKey, rightSoftKey and exitRequested are overridden only so paintOverlay draws the
        // panel's soft keys. All three are restored afterwards, so the caller's state is not
        // affected.
        int savedAction = leftSoftKey;
        int savedTarget = rightSoftKey;
        boolean savedFlag = exitRequested;
        if (textMode == 1) {
            // A keepOpen panel shows right key 2 and others hide it. Status messages use left key
            // 1.
            if (keepOpen) setPendingAction(2, 0, savedFlag);
            else setPendingAction(-1, 0, savedFlag);
        } else {
            setPendingAction(-1, 1, savedFlag);
        }
        paintOverlay();
        setPendingAction(savedTarget, savedAction, savedFlag);
    }

    /**
     * Looks up text id in the loaded text file.
     */
    public static final String getText(int id) {
        return RenderUtil.getString(id);
    }

    /**
     * Reallocates the record when it is missing, short or lacks marker 1, zeroes all ten bytes and
     * writes a full record from the current settings.
     */
    private static void resetSaveData() {
        if (saveData == null) {
            saveData = new byte[10];
        } else if (saveData.length < 10) {
            saveData = null;
            saveData = new byte[10];
        } else if (saveData[0] != 1) {
            saveData = null;
            saveData = new byte[10];
        }
        for (int i = 0; i < 10; i++) {
            saveData[i] = 0;
        }
        // Mode 0 writes every field, including the marker byte.
        saveProgress(0);
    }

    /**
     * Record layout: byte 0 is marker 1, 1 soundEnabled, 2 difficulty, 3 allLevelsUnlocked, 4 vibrationEnabled,
     * 5-6 currentLevel, 7-8 a levelNext value, 9 introDone. Mode 0 writes a full record, mode 1
     * only settings, and modes 2 and 3 only progress; 3 (a reset) also the difficulty it clears.
     */
    private static void saveProgress(int mode) {
        switch (mode) {
            case 0:
                RenderUtil.putByte(saveData, 0, (byte) 1);
                RenderUtil.putShort(saveData, 5, (short) currentLevel);
                // With unlockedCount 4 this writes levelNext[3], which is 2. unlockedCount must be
                // at least 1.
                RenderUtil.putShort(saveData, 7, (short) levelNext[unlockedCount - 1]);
                RenderUtil.putByte(saveData, 1, (byte) (soundEnabled ? 1 : 0));
                RenderUtil.putByte(saveData, 4, (byte) (vibrationEnabled ? 1 : 0));
                RenderUtil.putByte(saveData, 2, (byte) difficulty);
                RenderUtil.putByte(saveData, 9, (byte) (introDone ? 1 : 0));
                break;

            case 1:
                RenderUtil.putByte(saveData, 1, (byte) (soundEnabled ? 1 : 0));
                RenderUtil.putByte(saveData, 4, (byte) (vibrationEnabled ? 1 : 0));
                RenderUtil.putByte(saveData, 2, (byte) difficulty);
                RenderUtil.putByte(saveData, 3, (byte) (allLevelsUnlocked ? 1 : 0));
                break;

            // Case 3 falls through into case 2.
            case 3:
                RenderUtil.putByte(saveData, 2, (byte) difficulty);
            case 2:
                RenderUtil.putShort(saveData, 5, (short) currentLevel);
                RenderUtil.putByte(saveData, 3, (byte) (allLevelsUnlocked ? 1 : 0));
                RenderUtil.putShort(saveData, 7, (short) levelNext[unlockedCount - 1]);
                break;
        }
        // A failed save is only printed, so the bytes in saveData can differ from what is
        // stored.
        try {
            // All modes write the whole ten-byte array under the same name.
            RenderUtil.saveRecord("MC2", saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadProgress() {
        saveData = null;
        try {
            saveData = RenderUtil.loadRecord("MC2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing, short or unmarked record is replaced by a zeroed one, which is saved at once.
        if (saveData == null || saveData.length < 10 || saveData[0] != 1) {
            resetSaveData();
        } else {
            // The level last played, used by continue.
            currentLevel = RenderUtil.getShort(saveData, 5);
            lastLevel = currentLevel;
            for (int i = 0; i < levelNext.length; i++) {

                // The short at bytes 7-8 is the last levelNext index to unlock. Entries 0 up to
                // that index set their levelUnlocked.
                if (i > RenderUtil.getShort(saveData, 7)) {
                    break;
                }
                levelUnlocked[levelNext[i]] = true;
            }
            // A stored 4 unlocks levelNext[0..4] (levels 0, 1, 3, 2 and 4) and sets unlockedCount
            // to 1 + levelNext[4] = 5.
            unlockedCount = 1 + levelNext[RenderUtil.getShort(saveData, 7)];
            difficulty = RenderUtil.getByte(saveData, 2);
            allLevelsUnlocked = (RenderUtil.getByte(saveData, 3) == 1);
            vibrationEnabled = (RenderUtil.getByte(saveData, 4) == 1);
            introDone = (RenderUtil.getByte(saveData, 9) == 1);
        }
    }

    /**
     * Clears in-memory progress only. Callers follow it with saveProgress(3).
     */
    private static void resetProgress() {
        int i;
        currentLevel = 0;
        selectedGroup = 0;
        unlockedCount = 1;
        hasProgress = false;
        difficulty = 0;
        // Entry 0 of levelUnlocked is never cleared.
        for (i = 1; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
    }

    public static void vibrateIfEnabled(int ms) {
        // The handset vibrates only while vibrationEnabled is set, the same flag stored in byte 4 of
        // the save record.
        if (vibrationEnabled) RenderUtil.vibrate(ms);
    }

    /**
     * Centres icon frame 85 and text 305 on (88, 110) over a dark box 12 pixels wider than both
     * and twice the text height. It draws only while titlePanelVisible is set.
     */
    private static void drawTitlePanel() {
        int iconWidth, textWidth, totalWidth, textHeight;
        if (titlePanelVisible) {
            uiAnimations[5].setPalette(0);
            String title = getText(305);
            uiAnimations[5].measure(title);
            iconWidth = objectAnimations[14].getFrameWidth(85);
            textWidth = FontMetrics.measuredWidth();
            totalWidth = textWidth + iconWidth;
            textHeight = FontMetrics.measuredHeight() * 2;
            RenderUtil.setArgbColor(-1610612736);
            RenderUtil.fillAlphaRect(RenderUtil.backGraphics, 88 - totalWidth / 2 - 6, 110 - textHeight / 2, totalWidth + 12, textHeight);
            objectAnimations[14].drawFrameAt(RenderUtil.backGraphics, 85, 88 - totalWidth / 2 + iconWidth / 2 - 2, 110, Graphics.LEFT | Graphics.VCENTER);
            uiAnimations[5].drawString(RenderUtil.backGraphics, title, 88 - totalWidth / 2 + iconWidth + 2, 110, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draw order matters: tile layers, visible actors, HUD and effects, then fades, dialogs,
     * messages and the banner, so each later item covers the earlier ones.
     */
    private void render() {
        setClip(0, 0, RenderUtil.screenWidth(), RenderUtil.screenHeight());
        drawTileLayers();
        refreshScene();

        if (showPhysicsCheat) {
            drawTileGrid();
        }

        // Free camera mode skips the HUD, actors and effects, leaving only the layers and visible
        // entities.
        if (!fastMoveCheat && currentState == 17) {
            if (hero != null && hero.sprite != null
                    && hero.sprite.source == objectAnimations[14]) {
                hero.sprite.advance();
            }

            // The hero is drawn again over the HUD in state 18, stage 3.
            if (hero.state == 18 && hero.stage == 3) {
                hero.draw(graphics);
            }

            updateEffect();
            drawLevelHud(graphics);

            if (hasStageSteps) {
                if (stageTypes[currentLevel] == 1) {
                    if (snowRunning || snowCount > 0) {
                        renderSnow(graphics, -1);
                    }
                } else if (stageTypes[currentLevel] == 3) {
                    drawKeyPrompts();
                }
            }

            // State 38 is look-around. Its bars replace the popups.
            if (hero.state == 38) {
                drawLookAround(graphics);
            } else if (letterboxHeight <= 0 && fadeBarMode == 0 && activeBubble == null) {
                drawPopups(graphics);
            }

            drawActors(graphics);
            // The red border shows for as many rendered frames as hurtFlashFrames holds.
            if (hurtFlashFrames > 0) {
                drawFlashBorder(0xFF0000);
                hurtFlashFrames--;
            }
            updateLetterbox();
            drawFade(graphics);
            if (activeBubble != null) {
                activeBubble.paint();
            }
            drawDialog();
        }

        // While the hero dies, the screen is cleared to black and the sight window is drawn from
        // the back buffer. Each such frame also sleeps for four frame times.
        if (hero != null && hero.dying) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawSightArea(graphics, getBackBuffer(), 88, 110);
            holdFrames(4);

            if (hero.hp == -1) {
                drawMenuOverlay();
            }
        }

        drawFade2(graphics);
        if (objectX != null) {
            renderObjects();
        }
        renderTransition(graphics);

        if (activeDialog != null) {
            activeDialog.draw(graphics);
        }
        if (effectCount != 0) {
            renderEffect();
        }

        // When a running fade completes, the screen that nextState names is entered.
        if (fadeActive && fadePeak) {
            resetFade();
            changeState(nextState);
        }

        // The red blink overlay shows for one frame after messageVisible is set.
        if (messageVisible) {
            drawOverlay(0);
            messageVisible = false;
        }

        if (stateChangePending) {
            setArgbColor(0x80000000);
            fillAlphaRect(graphics, 0, 0, 176, 220);
        }

        // The typed message and the banner are drawn last, over everything else.
        drawMessage(graphics);
        runLoadingBar();
        resetAll();
    }

    private static void updateWorld() {
        if (activeBubble != null) {
            activeBubble.update();

            // Mask 65536 closes a ready, finished dialog together with its bubble, and ends the
            // world update for this frame.
            if (isKeyHeld(65536) && activeDialog != null
                    && activeDialog.ready && activeDialog.finished) {
                playSfx(19);
                activeDialog.close();
                activeDialog.finished = true;
                activeBubble.clear();
                HintBubble.releaseSprites();
                activeBubble = null;
                return;
            }

            if (!activeBubble.active) {
                activeBubble = null;
            }
        }

        // Free camera: the keys scroll the view and drag the hero along with it.
        if (fastMoveCheat) {
            // Masks 1028, 2304, 4112 and 8256 pair code -1 with digit 2, -2 with 8, -3 with 4 and
            // -4 with 6. Only the first group held moves the camera, 15 pixels per frame.
            if (isKeyDown(1028)) {
                camY -= 15;
                if (hero != null) {
                    // Hero positions are fixed point, so 15 << 8 moves the hero 15 pixels with the
                    // camera.
                    hero.y -= 15 << 8;
                }
            } else if (isKeyDown(2304)) {
                camY += 15;
                if (hero != null) {
                    hero.y += 15 << 8;
                }
            } else if (isKeyDown(4112)) {
                camX -= 15;
                if (hero != null) {
                    hero.x -= 15 << 8;
                }
            } else if (isKeyDown(8256)) {
                camX += 15;
                if (hero != null) {
                    hero.x += 15 << 8;
                }
            }

            if (hero != null) {
                // Keeps the hero inside the visible area while the camera moves freely.
                hero.x = clamp(hero.x, camX << 8,
                    (camX + 176) << 8);
                hero.y = clamp(hero.y,
                    camY << 8, (camY + 220) << 8);
            }

            // An idle companion is snapped onto the hero and stopped.
            if (activeActor != null && activeActor.isIdle()) {
                activeActor.x = hero.x;
                activeActor.y = hero.y;
                activeActor.velocityX = 0;
                activeActor.velocityY = 0;
            }

            // cameraMode is parked at zero while the camera and players update, then restored,
            // so a free-camera frame leaves the pending tick count exactly as it found it. The
            // early return also skips shake, the other actors, effect tails and the fade.
            int savedTicks = cameraMode;
            cameraMode = 0;
            updateCamera();
            Player2.pendingAction = true;
            updatePlayers();
            cameraMode = savedTicks;
            return;
        }

        // Shake runs only while an offset is set; startShake sets one.
        if (moveX != 0 || moveY != 0) {
            updateShake();
        }

        updateCamera();
        Player2.pendingAction = true;
        updatePlayers();
        if (objectX != null) {
            updateObjects();
        }
        // The closing bars advance once per world update.
        updateFade();
    }

    private static boolean checkCheatCode() {
        // Each sequence keeps its own index. A press of another key sends that index back to 0,
        // even if the key matches the first entry. When A completes, B is not checked in that
        // call.
        if (isKeyHeld(cheatCodeA[cheatIndexA])) {
            cheatIndexA++;

            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                // Completing a code opens a status panel with text 102 for code A or 103 for code
                // B.
                menuMode = 2;
                isSubPanel = true;
                setStatusText(getText(102));
                return true;
            }
        } else if (anyKeyHeld()) {
            cheatIndexA = 0;
        }

        if (isKeyHeld(cheatCodeB[cheatIndexB])) {
            cheatIndexB++;

            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                menuMode = 2;
                isSubPanel = true;
                setStatusText(getText(103));
                return true;
            }
        } else if (anyKeyHeld()) {
            cheatIndexB = 0;
        }

        return false;
    }

    /**
     * Visits every 15-pixel cell that overlaps the view, including one partial cell at the right
     * and bottom, with x and y in screen pixels.
     */
    private static void drawTileGrid() {
        int tileW = 15;
        int tileH = 15;
        int startCol = camX / tileW;
        int startRow = camY / tileH;
        int endCol = (camX + 176) / tileW;
        int endRow = (camY + 220) / tileH;
        int x = startCol * tileW - camX;
        for (int col = startCol; col <= endCol; x += tileW, col++) {
            int y = startRow * tileH - camY;
            for (int row = startRow; row <= endRow; y += tileH, row++) {
                drawTileCell(x, y);
            }
        }
    }

    private static void drawTileCell(int x, int y) {
        // Outside the map tileAt returns 2, so cells beyond the edges are drawn with id 2.
        int id = tileAt((x + camX) / 15, (y + camY) / 15);
        // Only positive tile ids are drawn. The id also indexes paletteColors, so it must stay below
        // that array's length.
        if (id > 0) {
            setColor(paletteColors[id]);
            drawRect(x, y, 15, 15);
            graphics.drawString((new StringBuffer()).append("").append(id).toString(), x + 7,
                y + 7, 0);
        }
    }

    /**
     * Boot state. Enter prepares the sound slots, opens archive "/1", allocates the font table and
     * popups, and reads HAS-BLOOD. The first update moves on to state 2.
     */
    private static void handleState1(int step) throws Exception {
        if (step == 0) {
            resetPlayerSlots();
            openArchive("/1", 0, 1);
            setEncoding("UTF-8");

            iconImages = new Image[1];
            uiAnimations = new FontMetrics[15];
            soundEnabled = false;
            vibrationEnabled = false;
            actionLatch = false;
            fontSize = 10;
            RenderUtil.initDisplay();
            initPopups();

            try {
                // MIDP returns null for an attribute that is not defined. The resulting exception
                // is caught, so only an explicit "0" turns bloodEnabled off.
                bloodEnabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception ex) {
                bloodEnabled = true;
            }
        }

        if (step == 1) {
            changeState(2);
        }

        // Message 4 comes from showNotify and message 5 from hideNotify.
        if (step == 4) {
            actionLatch = false;
        }

        if (step == 5) {
            actionLatch = true;
        }
    }

    /**
     * Splash. It shows the logo from pack "/5" until stateTime passes 4000 ms, then starts loading
     * type 0 with state 3 to follow.
     */
    private static void handleState2(int step) throws Exception {
        if (step == 0) {
            if (uiAnimations[0] == null) {
                openPack("/5");
                uiAnimations[0] = loadFont(0, 1, true, true);
                closePack();
            }

            hasPainted = true;
            openArchive("/1", 0, 1);
            currentLevel = 0;
            difficulty = 0;
            loadingStep = 0;
            loadingStepCount = 0;
        }

        if (step == 1 && stateTime > 4000) {
            stateAfterLoading = 3;
            loadingType = 0;
            changeState(4);
        }

        if (step == 2) {
            setColor(0);
            fillRect(0, 0, RenderUtil.screenWidth(), RenderUtil.screenHeight());
            uiAnimations[0].drawFrame(graphics, 0, 0, 88, 110, 0);
            uiAnimations[0].drawFrame(graphics, 2, 0, 88, 110, 0);
            drawLoadingIcon();
        }

        if (step == 3) {
            // On exit the logo is dropped, sound stops and the saved record is read.
            loadingStep = 0;
            uiAnimations[0] = null;
            currentLevel = 0;
            stopAllChannels();
            // The saved record is read after the splash has reset the level and difficulty.
            loadProgress();
        }
    }

    /**
     * Reloads uiAnimations[13] from pack "/6" if the level sequence freed it, and reattaches it to
     * MenuList slot 7.
     */
    private static void drawLoadingIcon() {
        if (uiAnimations[13] == null) {
            openPack("/6");
            uiAnimations[13] = loadFont(6, 1, true, true);
            closePack();
        }

        MenuList.setSprite(7, uiAnimations[13]);
    }

    /**
     * Loading screen. Enter starts the sequence chosen by loadingType, each update runs one step,
     * and paint draws the bar. Level loads also show intro text 238 + currentLevel and wait for a
     * key once done.
     */
    private static void handleState4(int step) throws Exception {
        if (step == 0) {
            setPendingAction(-1, -1, false);
            startLoading();
            stopFirstChannel();

            if (uiAnimations[5] != null) {
                uiAnimations[5].setPalette(0);
            }

            if (stateAfterLoading == 17) {
                currentMessage = getText(238 + currentLevel);

                if (currentMessage == null) {
                    currentMessage = "";
                }

                messageWidths = uiAnimations[5].wrap(currentMessage, 164, 0);
                // Translucent full-screen backdrop behind the level intro text.
                int[] buf = new int[176 * 220];
                // The same translucent colour fills every pixel of the backdrop.
                for (int i = 0; i < buf.length; ++i) {
                    buf[i] = 0x881C2449;
                }
                backgroundImage = Image.createRGBImage(buf, 176, 220, true);
            }
        }

        // Exit marks that no sequence is running and drops the backdrop image.
        if (step == 3) {
            loadingType = 3;
            backgroundImage = null;
        }

        if (step == 1) {
            if (stateAfterLoading == 17 && loadingDone) {
                // Mask 16416 is key code -5 or digit 5.
                if (isKeyHeld(16416)) {
                    playSfx(20);
                    // changeState reads stateAfterLoading before it is set to -1. The -1 then makes
                    // step 2 return before the progress bar is drawn.
                    changeState(stateAfterLoading);
                    stateAfterLoading = -1;
                }
            }

            // Once every step has run, loadingStep equals loadingStepCount, which matches no
            // numbered step, so later calls only reach the default cases and do nothing.
            loadStep();
            finishLoading();
        }

        if (step == 2) {
            // Loading type 0 draws on black, because uiAnimations[1] is loaded by that same
            // sequence.
            if (uiAnimations[1] != null && loadingType != 0) {
                uiAnimations[1].drawFrame(graphics, 1, 0, 88, 110, 0);
                drawTitlePanel();
            } else {
                setColor(0);
                fillRect(0, 0, 176, 220);
            }

            int barWidth;
            // The bar fills in proportion to loadingStep / loadingStepCount and is capped at 132, so
            // going past the total still shows a full bar. For example, 30 of 60 gives 66.
            // loadingStepCount must be nonzero here.
            if ((barWidth = 132 * loadingStep / loadingStepCount) > 132) {
                barWidth = 132;
            }

            if (uiAnimations[6] != null) {
                if (stateAfterLoading == 17) {
                    if (backgroundImage != null) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                    }

                    uiAnimations[5].align = -1;
                    uiAnimations[5].drawWrapped(
                        graphics, currentMessage, messageWidths, 88, 99, 0, 100, Graphics.HCENTER | Graphics.VCENTER);

                    // Once loading is done, the intro screen shows only the blinking prompt
                    // instead of the loading text.
                    if (loadingDone) {
                        if (isBlinkOn()) {
                            MenuList.drawTitle(38, 0, 1, 0, 14);
                        }

                        return;
                    }

                    uiAnimations[6].drawString(graphics, getText(36), 88, 203, Graphics.HCENTER | Graphics.VCENTER);
                } else if (getText(36) != null && !loadingDone) {
                    uiAnimations[6].drawString(graphics, getText(36), 88, 203, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            if (stateAfterLoading == -1) {
                return;
            }

            // The bar sits in a 132 by 4 white frame near the bottom of the screen.
            setColor(0xFFFFFF);
            drawRect(22, 210, 132, 4);
            setColor(9437184);
            fillRect(22 + 1, 210 + 1, barWidth - 1, 3);
        }
    }

    /**
     * Turns this frame's presses into the codes ScreenSetup.handleKey expects. The first matching
     * group wins, in this order, and 0 means no key.
     */
    private static int getScreenKeyCode() {
        int code = 0;

        if ((keysPressed & 65536) != 0) {
            code = 26;
        } else if ((keysPressed & 4112) != 0) {
            code = 23;
        } else if ((keysPressed & 8256) != 0) {
            code = 24;
        } else if ((keysPressed & 1028) != 0) {
            code = 21;
        } else if ((keysPressed & 2304) != 0) {
            code = 32;
        } else if ((keysPressed & 32768) != 0 || (keysPressed & 16416) != 0) {
            code = 25;
        }

        return code;
    }

    /**
     * Sets introDone. The ScreenSetup screen runs until handleKey returns true, then the main menu
     * (6) opens.
     */
    private static void handleState22(int step) throws Exception {
        if (step == 0) {
            setPendingAction(-1, -1, false);
            ScreenSetup.begin(getText(36), 0);
            introDone = true;
            stopFirstChannel();
        }

        if (step == 1) {
            if (ScreenSetup.handleKey(getScreenKeyCode())) {
                changeState(6);
            }
        }

        if (step == 2) {
            ScreenSetup.paint(graphics);
        }
    }

    /**
     * Ending text 311 with a blinking prompt. Mask 49184 leads to state 22.
     */
    private static void handleState23(int step) throws Exception {
        if (step == 0) {
            setPendingAction(-1, 0, false);
        }

        if (step == 1 && isKeyHeld(49184)) {
            changeState(22);
        }

        if (step == 2) {
            MenuList.drawItem(8, 0, 0, 0);
            drawTitlePanel();
            setColor(-1);

            String text = getText(311);
            uiAnimations[6].setPalette(0);
            uiAnimations[6].drawWrapped(
                graphics, text,
                uiAnimations[5].wrap(text, 146, 0x89), 88,
                110, 0, 4, Graphics.HCENTER | Graphics.VCENTER);

            if (isBlinkOn()) {
                MenuList.drawTitle(38, 0, 1, 0, 0);
            }
        }
    }

    /**
     * Main menu. Enter starts the fade-in and the menu sound and flags entries. Update handles the
     * cursor, the cheat codes and the chosen entry, and paint draws the list or the open panel.
     */
    private void handleState6(int step) throws Exception {
        if (step == 0) {
            // Once set, hasProgress stays set for the session.
            hasProgress = hasProgress || unlockedCount > 1;
            setPendingAction(-1, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            scrollToMenuItem(MenuList.rowsShown);
            menuX = 76 - (listHeight >> 1);
            // Sound 0 loops, since a loop count of 0 means endless in playSound.
            playSoundLooped(0, 0);
            MenuList.setItems(0, mainMenuItems, 5);

            if (!hasProgress) {
                MenuList.setItemFlag(106, true);
            }

            if (hasProgress) {
                MenuList.setItemFlag(303, true);
            }

            if (!ScreenSetup.isAvailable()) {
                MenuList.setItemFlag(301, true);
            }

            MenuList.setLayout(0, 5, 0);
        }

        if (step == 3) {
            // The cursor is kept in savedSelection[0] so that the list reopens at the same item.
            MenuList.savedSelection[0] = MenuList.selection;
        }

        if (step == 4) {
            panelChoice = 0;
        }

        // backPressed is set only by a confirmed panel, so the ids checked next are panels this
        // menu opened.
        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                fadeDirection = 1;

                // The ids checked here match those passed to showPanel below: 39 from item 84 and
                // 42 from item 73. The action fires only when panelChoice is 1.
                if (lastMenuId == 39 && panelChoice == 1) {
                    exitApp();
                    return;
                }

                if (lastMenuId == 42 && panelChoice == 1) {
                    menuMode = 4;
                    stateAfterLoading = 11;
                    returnState = 6;
                    resetProgress();
                    saveProgress(3);
                    MenuList.savedSelection[1] = 0;
                }
            } else {
                checkCheatCode();

                // Mask 3332 covers codes -1 and -2 and digits 2 and 8. It plays the move sound
                // while MenuList moves the cursor.
                if (isKeyHeld(3332)) {
                    playSfx(21);
                }

                MenuList.updateSelection();
                int item = MenuList.selectedItem();

                if (isKeyHeld(49184)) {
                    playSfx(20);

                    // New game: with progress it first asks through panel 42, otherwise it goes
                    // straight to the difficulty screen with level 0.
                    if (item == 73) {
                        isSubPanel = true;

                        if (hasProgress) {
                            menuMode = 2;
                            showPanel(42, 0, true);
                        } else {
                            menuMode = 4;
                            stateAfterLoading = 11;
                            returnState = 6;
                            fadeDirection = 0;
                            currentLevel = 0;
                            MenuList.savedSelection[1] = 0;
                        }
                    } else if (item == 106) {
                        // Continue loads lastLevel, capped at 10, the highest level index.
                        stateAfterLoading = 17;
                        loadingType = 1;
                        changeState(4);

                        if (lastLevel > 10) {
                            lastLevel = 10;
                        }

                        currentLevel = lastLevel;
                    } else if (item == 79) {
                        menuMode = 4;
                        stateAfterLoading = 8;
                        returnState = 6;
                        MenuList.savedSelection[2] = 0;
                    } else if (item == 80) {
                        menuMode = 4;
                        stateAfterLoading = 15;
                    } else if (item == 82) {
                        menuMode = 4;
                        stateAfterLoading = 18;
                    } else if (item == 84) {
                        menuMode = 2;
                        isSubPanel = true;
                        showPanel(39, 0, true);
                    } else if (item == 45) {
                        menuMode = 4;
                        stateAfterLoading = 7;
                    } else if (item == 303) {
                        stateAfterLoading = 17;
                        loadingType = 1;
                        changeState(4);
                    } else if (item == 301) {
                        changeState(22);
                    }
                }
            }

            // stepFade applies any menuMode chosen above once its fade-out ends.
            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !forceRepaint) {
                return;
            }

            MenuList.drawItem(3, 0, 0, 0);
            MenuList.setLineHeight(30);

            // While a panel is open the list is not drawn, only the panel.
            if (isInterrupted) {
                menuX = 76 - (listHeight >> 1);

                // The panel is scrolled only while listHeight has not reached 24 + messageHeight.
                if (listHeight != 24 + messageHeight) {
                    scrollToPanel(messageHeight);
                }

                if (isSubPanel) {
                    drawPanelText(24, menuX, messageHeight,
                        panelChoice == 1 ? 0 : 1, true,
                        currentMessage);
                    return;
                }
            } else {
                MenuList.drawSection(4);
                MenuList.drawSection(5);
            }
        }
    }

    /**
     * Settings list from the main menu. Its entries lead to the sound and vibration toggles (state
     * 10), the difficulty screen (state 11) or the reset question (panel 100).
     */
    private void handleState8(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            MenuList.setItems(2, introMenuItems, introMenuItems.length);
            MenuList.setLayout(2, 5, 0);
            scrollToMenuItem(MenuList.rowsShown);
        }

        if (step == 3) {
            MenuList.savedSelection[2] = MenuList.selection;
        }

        if (step == 4) {
            panelChoice = 0;
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                fadeDirection = 1;

                // 100 is the id that showPanel receives for item 97.
                if (lastMenuId == 100 && panelChoice == 1) {
                    resetProgress();
                    allLevelsUnlocked = false;
                    saveProgress(3);
                    setStatusText(getText(101));
                    isInterrupted = true;
                }
            } else {
                if (isKeyHeld(3332)) {
                    playSfx(21);
                }

                MenuList.updateSelection();

                if (isKeyHeld(49184)) {
                    playSfx(20);

                    // Item ids are masked with 268435455, the low 28 bits, before they are
                    // compared.
                    if ((MenuList.itemIds[MenuList.selection] & 268435455) == 97) {
                        menuMode = 2;
                        isSubPanel = true;
                        showPanel(100, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selection] & 268435455) == 29) {
                        menuMode = 4;
                        stateAfterLoading = 10;
                        menuOption = 1;
                    } else if ((MenuList.itemIds[MenuList.selection] & 268435455) == 98) {
                        menuMode = 4;
                        stateAfterLoading = 10;
                        menuOption = 2;
                    } else if ((MenuList.itemIds[MenuList.selection] & 268435455) == 57) {
                        menuMode = 4;
                        stateAfterLoading = 11;
                        returnState = 8;
                    }
                } else if (isKeyHeld(65536)) {
                    playSfx(19);
                    menuMode = 4;
                    stateAfterLoading = 6;
                }
            }

            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !forceRepaint) {
                return;
            }

            drawBackground();

            if (isInterrupted) {
                // A status message (lastMenuId -1), such as the one after a reset, is drawn as
                // plain wrapped text.
                if (lastMenuId == -1) {
                    messageWidths = uiAnimations[6].wrap(currentMessage, 200, 0);
                    uiAnimations[6].setPalette(0);
                    uiAnimations[6].drawWrapped(
                        graphics, currentMessage, messageWidths, 88, 116, 0, 999, Graphics.TOP | Graphics.HCENTER);
                    return;
                }

                if (listHeight != 24 + messageHeight) {
                    scrollToPanel(messageHeight);
                }

                if (isSubPanel) {
                    drawPanelText(24, 48, messageHeight,
                        panelChoice == 1 ? 0 : 1, true,
                        currentMessage);
                    return;
                }
            } else {
                MenuList.drawTitle(79, 4, 1, 0, 0);
                MenuList.drawSection(5);
            }
        }
    }

    /**
     * About screen: text 267 with the MIDlet-Version property inserted by formatText. Mask 65536
     * returns to the main menu.
     */
    private static void handleState15(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, -1, false);
            currentMessage = getText(267);
            currentMessage = formatText(currentMessage,
                midlet.getAppProperty("MIDlet-Version"));
            messageWidths = uiAnimations[5].wrap(
                currentMessage, screenWidth() - 4, 0);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
        }

        if (step == 1) {
            if (isKeyHeld(65536)) {
                playSfx(19);
                changeState(6);
            }

            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !forceRepaint) {
                return;
            }

            drawBackground();
            setArgbColor(0x80000000);
            fillAlphaRect(graphics, 0, 0, 176, 220);
            // The wrap width is recomputed on every paint at 172 pixels.
            messageWidths = uiAnimations[5].wrap(
                currentMessage, 176 - 4, 0);
            MenuList.drawTitle(80, 4, 1, 0, 0);
            uiAnimations[5].setPalette(0);
            uiAnimations[5].align = -1;
            uiAnimations[5].drawWrapped(
                graphics, currentMessage, messageWidths, 88, 110, 0, 999, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The same about text, opened from the pause list. It returns to state 12 and draws over the
     * back buffer.
     */
    private static void handleState16(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, -1, false);
            currentMessage = getText(267);
            currentMessage = formatText(currentMessage,
                midlet.getAppProperty("MIDlet-Version"));
            messageWidths = uiAnimations[5].wrap(
                currentMessage, screenWidth() - 10 * 2, 0);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
        }

        if (step == 1) {
            MenuList.updateSelection();

            if (isKeyHeld(65536)) {
                playSfx(19);
                changeState(12);
            }

            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !forceRepaint) {
                return;
            }

            if (getBackBuffer() != null) {
                graphics.drawImage(getBackBuffer(), 0, 0, 0);
            }

            drawBackground();
            setArgbColor(0x80000000);
            fillAlphaRect(graphics, 0, 0, 176, 220);
            messageWidths = uiAnimations[5].wrap(
                currentMessage, 176 - 4, 0);
            MenuList.drawTitle(80, 4, 1, 0, 0);
            uiAnimations[5].setPalette(0);
            uiAnimations[5].align = -1;
            uiAnimations[5].drawWrapped(graphics, currentMessage, messageWidths,
                88, 110 + 8, 0, 999, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Difficulty screen. Confirm stores the cursor as difficulty and saves it; Back returns to
     * returnState.
     */
    private void handleState11(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            MenuList.setItems(-1, optionMenuItems, optionMenuItems.length);
            MenuList.setLayout(-1, 5, 0);
            // The cursor index is the difficulty. The order of optionMenuItems therefore fixes the
            // values 0, 1 and 2.
            MenuList.selection = difficulty;

            // Without allLevelsUnlocked, item 60 is flagged with setItemFlag(60, false).
            if (!allLevelsUnlocked) {
                MenuList.setItemFlag(60, false);
            }

            scrollToMenuItem(MenuList.rowsShown);
        }

        if (step == 1) {
            if (isKeyHeld(3332)) {
                playSfx(21);
            }

            MenuList.updateSelection();

            if (isKeyHeld(49184)) {
                difficulty = MenuList.selection;
                playSfx(20);
                menuMode = 4;

                // returnState is 8 only when opened from the submenu's item 57, which returns to
                // scene 8. Any other value starts the level intro, and menuMode 4 is replaced by
                // 0.
                if (returnState == 8) {
                    stateAfterLoading = 8;
                } else {
                    menuMode = 0;
                    stateAfterLoading = 17;
                    loadingType = 1;
                    returnState = 11;
                    changeState(4);
                }

                // Saves the chosen difficulty with the other settings.
                saveProgress(1);
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                // Back returns to whichever scene returnState names, which is the screen that opened
                // this one.
                stateAfterLoading = returnState;
            }

            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !forceRepaint) {
                return;
            }

            drawBackground();
            MenuList.drawTitle(57, 4, 1, 0, 0);
            MenuList.drawSection(5);
        }
    }

    /**
     * On/off screen for the option in menuOption, opened from the settings list. Both exits return
     * to state 8.
     */
    private void handleState10(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            MenuList.setItems(-1, confirmMenuItems, confirmMenuItems.length);
            MenuList.setLayout(-1, 5, 0);
            scrollToMenuItem(MenuList.rowsShown);
            // The cursor starts on 34 when the option is on and on 35 when it is off.
            switch (menuOption) {
                case 1:
                    if (soundEnabled) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
                    break;
                case 2:
                    if (vibrationEnabled) {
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
                            soundEnabled = true;
                            // Option 1 turns soundEnabled on and also starts a looped sound, option 2
                            // turns vibrationEnabled on and plays a cue; choosing "off" for option 1 stops
                            // the first channel.
                            playSoundLooped(0, 0);
                            break;
                        case 2:
                            vibrationEnabled = true;
                            vibrateIfEnabled(300);
                    }
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 35) {
                    switch (menuOption) {
                        case 1:
                            stopFirstChannel();
                            soundEnabled = false;
                            break;
                        case 2:
                            vibrationEnabled = false;
                    }
                }
                playSfx(20);
                // Confirm and back both leave for sub-scene 8; only confirm calls
                // saveProgress(1).
                saveProgress(1);
                menuMode = 4;
                stateAfterLoading = 8;
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                stateAfterLoading = 8;
            }
            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !RenderUtil.forceRepaint) {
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
            MenuList.drawSection(5);
        }
    }

    /**
     * Rebuilds the current level without reloading sheets. The map tiles are reread, actors
     * removed and game state reset with the animation data kept, then actors come either from the
     * level data or from the checkpoint.
     */
    private static void restartGame(boolean fromStart) {
        if (fromStart) {
            musicPending = true;
        }
        // Restores map tiles that setTile may have changed.
        reloadData();
        removeAllActors();
        resetGame(false);
        if (activeDialog != null) {
            activeDialog.close();
        }
        activeDialog = null;
        addLayerActors();
        // A restart from the start, or a retry with no checkpoint, recreates every actor from the
        // level data.
        if (fromStart || !hasSave()) {
            resetSaveBuffer();
            loadLevelActors(levelBytes);
            sortActorsFrom(0);
            if (hero != null) {
                Player2.moveBounds[0] = 0;
                Player2.moveBounds[1] = 0;
                Player2.moveBounds[2] = mapMetrics[2];
                Player2.moveBounds[3] = mapMetrics[3];
                // Mode 0 snaps the camera to the hero on the next update.
                setCameraMode(0);
            }
        } else {
            // Checkpoint retry: loadLevel restores the saved actors and hero, then the hero
            // respawns.
            loadLevel();
            hero.respawn();
        }
        if (fromStart) {
            clearStats();
        } else {
            // A retry from the checkpoint counts in statValues[2].
            statValues[2]++;
        }
        clearMessage();
    }

    /**
     * Adds actors 200 and 201 with the same offsets buildLayers uses for the theme.
     */
    private static void addLayerActors() {
        // levelThemes is indexed by currentLevel, so currentLevel must be a valid level index here.
        if (isBonusMask(levelThemes[currentLevel])) {
            addLayerActor(200, -5);
            addLayerActor(201, 50);
        } else if (levelThemes[currentLevel] == 1) {
            addLayerActor(200, -8);
            addLayerActor(201, -5);
        }

    }

    /**
     * Pause list. Entries resume play, restart, open settings or the about screen, quit to the
     * menu, or exit the application.
     */
    private void handleState12(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            scrollToMenuItem(MenuList.rowsShown);
            MenuList.setItems(3, pauseMenuItems, 11);
            MenuList.setLayout(3, 6, 0);
            // The cursor restarts at the top when the pause list is entered from play, and not
            // when it is entered from its own sub-screens.
            if (previousState == 17) {
                MenuList.selection = 0;
            }
            stopFirstChannel();
        }

        if (step == 3) {
            MenuList.savedSelection[3] = MenuList.selection;
        }

        if (step == 4) {
            panelChoice = 0;
            MenuList.selection = 0;
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                fadeDirection = 1;
                // Reached after a panel closes; panelChoice 1 means the first answer was chosen, any
                // other value just returns to the list.
                if (lastMenuId == 109 && panelChoice == 1) {
                    loadingType = 2;
                    stateAfterLoading = 6;
                    changeState(4);
                    return;
                }
                if (lastMenuId == 39 && panelChoice == 1) {
                    stopAllSounds();
                    GloftSAN2.instance.destroyApp(true);
                    return;
                }
                if (lastMenuId == 41 && panelChoice == 1) {
                    // restartGame rebuilds the level in place, so play resumes without a loading
                    // screen.
                    restartGame(true);
                    stateAfterLoading = 17;
                    changeState(stateAfterLoading);
                    return;
                }
            } else {
                if (isKeyHeld(3332)) {
                    playSfx(21);
                }
                MenuList.updateSelection();
                if (isKeyHeld(49184)) {
                    playSfx(20);
                    if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 107) {
                        menuMode = 4;
                        stateAfterLoading = 17;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 108) {
                        menuMode = 2;
                        isSubPanel = true;
                        showPanel(41, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 79) {
                        menuMode = 4;
                        stateAfterLoading = 13;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 80) {
                        menuMode = 4;
                        stateAfterLoading = 16;
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 71) {
                        menuMode = 2;
                        isSubPanel = true;
                        showPanel(109, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 84) {
                        menuMode = 2;
                        isSubPanel = true;
                        showPanel(39, 0, true);
                    }
                } else if (isKeyHeld(65536)) {
                    playSfx(19);
                    menuMode = 4;
                    stateAfterLoading = 17;
                }
                stepFade(true);
            }
        }

        if (step == 2) {
            hasPainted = true;
            if (!hasPainted && !RenderUtil.forceRepaint) {
                return;
            }
            if (uiAnimations[1] != null) {
                uiAnimations[1].drawFrameAt(RenderUtil.graphics, 0, 0, 0, 0);
            }
            if (isInterrupted) {
                // listHeight equals 24 + messageHeight only after a panel scroll; any other value, such
                // as one left by a list scroll, restarts the panel's opening animation.
                if (listHeight != 24 + messageHeight) {
                    scrollToPanel(messageHeight);
                }
                if (isSubPanel) {
                    drawPanelText(24, 68, messageHeight, panelChoice == 1 ? 0 : 1, true, currentMessage);
                }
            } else if (nextState == -1) {
                // An index of -100 gives a listHeight far below any panel height, so a later panel
                // starts unrolling from the beginning.
                scrollToMenuItem(-100);
                MenuList.drawSection(6);
            }
        }

    }

    /**
     * Credits. The text scrolls up from the bottom and restarts, with sparkles and a gradient over
     * it; mask 65536 returns to the main menu.
     */
    private static void handleState18(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, -1, false);
            currentMessage = getText(151);
            currentMessage = RenderUtil.formatText(currentMessage, RenderUtil.midlet.getAppProperty("MIDlet-Version"));
            messageWidths = uiAnimations[5].wrap(currentMessage, RenderUtil.screenWidth() - 20, 0);
            // The text starts 22 pixels above the bottom edge.
            loadingStep = RenderUtil.screenHeight() - 22;
            scrollStep = 2;
        }
        if (step == 4) {
            flipScreen();
            scrollStep = 2;
        }
        if (step == 1) {
            hasPainted = true;
            if (isKeyHeld(65536)) {
                playSfx(19);
                resetSnow();
                changeState(6);

            } else if (isKeyDown(2304)) {
                // Mask 2304 (code -2, digit 8) doubles the scroll speed while it is held.
                scrollStep = 4;
            } else {
                scrollStep = 2;
            }
            // Height of one wrapped line; messageWidths[0] is used as the line count, so the text
            // is scrolled until its whole block has risen about 50 rows past the top of a 220-row
            // screen, e.g. 12-row lines and 10 lines stop at loadingStep 50.
            int lineHeight = uiAnimations[5].getFontHeight() + uiAnimations[5].getLineSpacing() + 1;
            // scroll the text up until it has left the screen, then start again from the bottom
            if (loadingStep > 220 - lineHeight * messageWidths[0] - 50) {
                loadingStep -= scrollStep;
            } else {
                loadingStep = RenderUtil.screenHeight() - 22;
            }
        }
        if (step == 2) {
            drawBackground();
            MenuList.drawTitle(82, 4, 1, 0, 0);
            messageWidths = uiAnimations[5].wrap(currentMessage, 156, 0);
            uiAnimations[5].setPalette(1);
            uiAnimations[5].drawWrapped(RenderUtil.graphics, currentMessage, messageWidths, 88, loadingStep, 0, 999, Graphics.TOP | Graphics.HCENTER);
            // The title area is redrawn over the top 20 rows, so the scrolling text passes under
            // it.
            RenderUtil.setClip(0, 0, 176, 20);
            drawBackground();
            MenuList.drawTitle(82, 4, 1, 0, 0);
            RenderUtil.setClip(0, 0, 176, 220);
            renderRain(RenderUtil.graphics, -1431655766, scrollStep);
            RenderUtil.fillGradient(0, 165, 176, 55, -15448996, 0, 16);
        }
        if (step == 3) {
            // renderRain shares the particle arrays with the snow effect, so they are reset on
            // leaving.
            resetSnow();
        }

    }

    /**
     * Play state. Enter starts the track and banner for a fresh load, update runs the world and
     * the pause and companion keys, and paint calls render.
     */
    private void handleState17(int step) throws Exception {
        if (step == 0) {
            // Left key -2 and right key -3 select the gameplay frames and charge icon in
            // paintOverlay.
            setPendingAction(-3, -2, false);
            initPopups();
            loadingType = 3;
            // musicPending is a one-shot flag set by restartGame(true); it restarts the level track on
            // the next entry and is then cleared.
            if (previousState == 4 || musicPending) {
                playTrack(currentLevel);
                clearMessage();
                // The "Get ready!" banner plays each time a level (or its retry) has loaded.
                loadingPhase = 0;
            }
            if (musicPending) {
                musicPending = false;
            }
            // Remembered so that continue reloads this level.
            lastLevel = currentLevel;
            MenuList.savedSelection[0] = 0;
        }
        if (step == 1) {
            updateWorld();
            // The || binds looser than &&: the key always triggers, while forceRepaint alone
            // triggers only when actionLatch is clear, and setting the latch stops it from firing
            // again until step 4 clears it.
            if (isKeyHeld(32768) || RenderUtil.forceRepaint && !actionLatch) {
                playSfx(20);
                actionLatch = true;
                clearKeyState();
                changeState(12);
            }
            // Mask 65536 commands the companion when it is alive, not in state 4, without an
            // unfinished attachment, with no bubble open and with the charge icon created.
            if (isKeyHeld(65536) && activeActor != null && activeActor.isAlive() && activeActor.state != 4
                    && (activeActor.attachment == null || activeActor.attachment.finished) && activeBubble == null && chargeIcon != null && activeActor.interactive) {
                if (activeActor.interactive) {
                    if (!activeActor.commanded && activeActor.target == null) {
                        if (activeActor.attachment != null) {
                            activeActor.attachment.close();
                            activeActor.attachment = null;
                        }
                        activeActor.commanded = true;
                        activeActor.target = null;
                        activeActor.state = 0;
                        activeActor.toggled = false;
                        chargeIcon.setAnimation(23, 1);
                    }
                } else if (activeActor.attachment == null && !activeActor.commanded) {
                    activeActor.toggled = !activeActor.toggled;
                    activeActor.route = null;
                    if (activeActor.toggled) {
                        chargeIcon.setAnimation(27, 1);
                    } else {
                        chargeIcon.setAnimation(22, 1);
                    }
                }
            }

            if (activeDialog == null) {
                // Play time accumulates only while no dialog is open.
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

    /**
     * Sets up level select: it picks the row holding currentLevel, starts in row picking, and
     * builds the stripe images once.
     */
    private static void initLevelLayout() {
        panelOpenStep = 0;
        menuState = 0;
        listHeight = 50 + 10;
        selectedGroup = 0;
        // Only rows 1 and 2 are tested, so any level at or beyond levelGroups[2][0] selects row 2 and
        // anything below levelGroups[1][0] stays on row 0.
        if (currentLevel >= levelGroups[2][0]) {
            selectedGroup = 2;
        } else if (currentLevel >= levelGroups[1][0]) {
            selectedGroup = 1;
        }

        // levelSelectPhase equal to rowPickPhase marks the row-choosing phase; levelPickPhase marks choosing a
        // level within the row.
        levelSelectPhase = rowPickPhase;
        if (backgroundImage == null || overlayImage == null) {
            // A 20 by 220 stripe and a 6-pixel stripe are built from the same translucent pixel
            // array.
            int[] pixels = new int[20 * 220];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 637534207;
            }

            backgroundImage = Image.createRGBImage(pixels, 20, 220, true);
            overlayImage = Image.createRGBImage(pixels, 6, 220, true);
        }
        stripeX = 176;
    }

    private void scrollToMenuItem(int index) {
        // The list height is set from index, and the open phase restarts at 0.
        setMenuScroll(index, 0);
    }

    private static void setMenuScroll(int index, int value) {
        // Each list item adds 20 rows to a base of 60, e.g. 2 items give listHeight = 100; menuState
        // and panelOpenStep are reset so drawing starts over.
        listHeight = 50 + 10 + 10 * 2 * index;
        menuState = value;
        panelOpenStep = 0;
    }

    private void scrollToPanel(int index) {
        // Panels start in phase 2, so they unroll before their text is drawn.
        setPanelScroll(index, 2);
    }

    private static void setPanelScroll(int index, int value) {
        // Panel heights are 24 plus the index with no per-item factor, which is the value the
        // options screen compares listHeight against.
        listHeight = 24 + index;
        menuState = value;
        panelOpenStep = 0;
    }

    /**
     * Draws a panel of the given height at (x, y). In phase 2 it unrolls and returns false; in
     * phases 3 and 4 it draws the body, the two buttons and the answers, and returns true.
     */
    private static boolean drawPanelText(int x, int y, int height, int index, boolean showList, String text) {
        // The height argument receives the panel height (callers pass messageHeight), so half is half of
        // it; an odd height leaves one row that the height % 2 check below draws.
        int half = height / 2;
        switch (menuState) {
            case 2:
                // panel is still opening: grow it a few rows per frame
                int offset = half - panelOpenStep;
                // Frames 6 and 7 are the top and bottom caps. Frame 8 fills rows between them,
                // drawn from the centre outwards.
                uiAnimations[10].drawFrame(RenderUtil.graphics, 6, 0, x, y + offset, 0);
                if (offset > 0) {
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + offset, 0);
                }
                uiAnimations[10].drawFrame(RenderUtil.graphics, 7, 0, x, y + listHeight - 12 - offset, 0);
                for (int j = 0; j < panelOpenStep; j++) {
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + half - j, 0);
                    if (j != 0) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + half + j, 0);
                    }
                }
                // The panel opens by 4 rows per frame until panelOpenStep reaches half, e.g. height =
                // 40 gives half = 20 and the open state after 5 frames; this branch always returns
                // false, so callers can tell "still opening" from "drawn".
                panelOpenStep += 2 * 2;
                if (panelOpenStep >= half) {
                    menuState = 3;
                }
                return false;
            case 3:
            case 4:
                if (listWidget != null) {
                    listWidget.update(RenderUtil.frameTime);
                }
                uiAnimations[10].drawFrame(RenderUtil.graphics, 6, 0, x, y, 0);
                uiAnimations[10].drawFrame(RenderUtil.graphics, 7, 0, x, y + listHeight - 12, 0);
                for (int j = 0; j < half; j++) {
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + half - j, 0);
                    if (j != 0) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + half + j, 0);
                    }
                }
                uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12, 0);
                if (height % 2 > 0) {
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 8, 0, x, y + 12 + 2 * half, 0);
                }
                // The two answer buttons sit at the bottom corners, x 0 and x 176, at y 146.
                for (int j = 0; j < pageButtons[buttonFrameSet].length; j++) {
                    uiAnimations[10].drawFrame(RenderUtil.graphics, pageButtons[buttonFrameSet][j], 0, j == 0 ? 0 : 176, 146, 0);
                }
                if (showList) {
                    // The button sprite is created once; its animation follows the highlighted
                    // answer.
                    if (listWidget == null) {
                        listWidget = new Sprite(uiAnimations[10], 0, 0);
                        listWidget.setAnimation(index == 0 ? 5 : 3, -1);
                    }
                    listWidget.setPosition(index == 0 ? 0 : 176, 146);
                    listWidget.draw();
                    if (listWidget.isFinished() || listWidget.animation != pageButtons[buttonAnimSet][index]) {
                        listWidget.setAnimation(pageButtons[buttonAnimSet][index], -1);
                    }
                }
                uiAnimations[6].setPalette(0);
                uiAnimations[6].drawWrapped(RenderUtil.graphics, text, messageWidths, 88, y + (listHeight >> 1), 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                // panelChoice picks the highlighted answer: 1 highlights the text at x 29 and 0 the
                // one at x 147; the options screen acts on the panel only when panelChoice is 1.
                uiAnimations[6].setPalette(panelChoice == 1 ? 4 : 0);
                uiAnimations[6].drawString(RenderUtil.graphics, getText(6), 29, 157, Graphics.VCENTER | Graphics.LEFT);
                uiAnimations[6].setPalette(panelChoice == 0 ? 4 : 0);
                uiAnimations[6].drawString(RenderUtil.graphics, getText(7), 147, 157, Graphics.VCENTER | Graphics.RIGHT);
                menuState = 4;
                return true;
        }
        return false;
    }

    /**
     * Bit 0x200 of the clock toggles every 512 ms, so the blink is on for 512 ms and off for 512
     * ms.
     */
    private static boolean isBlinkOn() {
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * First-run sound question. Panel 28 asks whether sound should be on; after it closes, a
     * blinking prompt waits for mask 16416 to open the main menu.
     */
    private void handleState3(int step) throws Exception {
        if (step == 0) {
            setPendingAction(-1, -1, false);
            // Panel 28 starts on answer 1 and has no keep option, so it can only be closed with
            // confirm.
            showPanel(28, 1, false);
            isInterrupted = true;
            fadeDirection = 1;
            elapsedMs = 0L;
            scrollToPanel(messageHeight);
        }

        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                if (lastMenuId == 28) {
                    // For panel 28, the first answer turns soundEnabled on with its looped sound and
                    // the second turns it off.
                    if (panelChoice == 1) {
                        soundEnabled = true;
                        playSoundLooped(0, 0);
                    } else {
                        soundEnabled = false;
                    }
                }
            }

            if (isKeyHeld(16416)) {
                changeState(6);
            }

        }

        if (step == 3) {
            // Resets MenuList's menu 0 on exit.
            MenuList.resetMenu(0);
        }

        if (step == 4) {
            // The hide message restores answer 1.
            panelChoice = 1;
        }

        if (step == 2) {
            if (isInterrupted) {
                drawBackground();
            } else {
                MenuList.drawItem(0, 0, 0, 0);
            }
            if (isInterrupted) {
                drawPanelText(22, 75, messageHeight, panelChoice == 1 ? 0 : 1, true, getText(28));
            } else if (isBlinkOn()) {
                MenuList.drawTitle(38, 0, 1, 0, 0);
            }
        }
    }

    /**
     * Settings reached from the pause list. Only the sound (29) and vibration (98) entries are
     * acted on; items 97 and 57 are flagged with setItemFlag.
     */
    private void handleState13(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;

            MenuList.setItems(2, introMenuItems, introMenuItems.length);
            MenuList.setLayout(2, 5, 0);
            MenuList.setItemFlag(97, true);
            MenuList.setItemFlag(57, true);
            scrollToMenuItem(MenuList.rowsShown);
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
                if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 29) {
                    menuMode = 4;
                    stateAfterLoading = 14;
                    menuOption = 1;
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 98) {
                    menuMode = 4;
                    stateAfterLoading = 14;
                    menuOption = 2;
                }
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                stateAfterLoading = 12;
            }
            stepFade(true);
        }

        if (step == 2) {
            if (!hasPainted && !RenderUtil.forceRepaint) {
                return;
            }
            if (uiAnimations[1] != null) {
                uiAnimations[1].drawFrameAt(RenderUtil.graphics, 0, 0, 0, 0);
            }
            uiAnimations[6].setPalette(0);
            MenuList.drawTitle(79, 4, 1, 0, 0);
            MenuList.drawSection(5);
        }
    }

    /**
     * On/off screen opened from state 13. It works like state 10 but returns to 13, and switching
     * sound on does not start the looped menu sound.
     */
    private void handleState14(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            MenuList.setItems(-1, confirmMenuItems, confirmMenuItems.length);
            MenuList.setLayout(-1, 5, 0);
            scrollToMenuItem(MenuList.rowsShown);
            switch (menuOption) {
                case 1:
                    if (soundEnabled) {
                        MenuList.selection = 0;
                    } else {
                        MenuList.selection = 1;
                    }
                    break;
                case 2:
                    if (vibrationEnabled) {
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
                            soundEnabled = true;
                            break;
                        case 2:
                            vibrationEnabled = true;
                            vibrateIfEnabled(300);
                            break;
                    }
                } else if ((MenuList.itemIds[MenuList.selection] & 0x0FFFFFFF) == 35) {
                    switch (menuOption) {
                        case 1:
                            stopFirstChannel();
                            soundEnabled = false;
                            break;
                        case 2:
                            vibrationEnabled = false;
                            break;
                    }
                }
                playSfx(20);
                saveProgress(1);
                menuMode = 4;
                stateAfterLoading = 13;
            } else if (isKeyHeld(65536)) {
                playSfx(19);
                menuMode = 4;
                stateAfterLoading = 13;
            }
            stepFade(true);
        }
        if (step == 2) {
            if (!hasPainted && !RenderUtil.forceRepaint) {
                return;
            }
            drawBackground();
            uiAnimations[6].setPalette(0);
            switch (menuOption) {
                case 1:
                    MenuList.drawTitle(29, 4, 1, 0, 0);
                    break;
                case 2:
                    MenuList.drawTitle(98, 4, 1, 0, 0);
                    break;
            }

            MenuList.drawSection(5);
        }
    }

    /**
     * Level select. It keeps an off-screen copy of the map, and updateLevelCursor handles the row
     * and level cursors.
     */
    private void handleState7(int step) throws Exception {
        if (step == 0) {
            setPendingAction(2, 0, false);
            fadeDirection = 1;
            elapsedMs = 0L;
            hasPainted = true;
            initLevelLayout();
            // The buffer exists only while this state is active; exit drops it with the stripe
            // images.
            bufferImage = Image.createImage(176, 220);
            bufferGraphics = bufferImage.getGraphics();
        }

        if (step == 3) {
            bufferImage = null;
            bufferGraphics = null;
            overlayImage = null;
            backgroundImage = null;
        }
        if (step == 1) {
            if (backPressed) {
                backPressed = false;
                elapsedMs = 0L;
                fadeDirection = 1;
            }
            // updateLevelCursor runs every update; it handles its own fade and key timing.
            updateLevelCursor();
        }

        if (step == 2) {
            if (!hasPainted && !RenderUtil.forceRepaint) {

            } else if (levelSelectPhase == rowPickPhase) {
                // render the map into the off-screen buffer, then show it
                Graphics savedGraphics = RenderUtil.graphics;
                RenderUtil.graphics = bufferGraphics;
                MenuList.drawItem(3, 0, 0, 0);
                drawLevelMap();
                drawLevelList();
                RenderUtil.graphics = savedGraphics;
                RenderUtil.graphics.drawImage(bufferImage, 0, 0, 0);
            } else {
                RenderUtil.graphics.drawImage(bufferImage, 0, 0, 0);
                drawLevelList();
            }
        }

    }

    private static int findUnlockedLevel(int row) {
        // Returns the first level in the row whose levelUnlocked entry is set, or -1 when none are.
        for (int i = 0; i < levelGroups[row].length; i++) {
            if (levelUnlocked[levelGroups[row][i]]) {
                return levelGroups[row][i];
            }
        }
        return -1;
    }


    /**
     * Row phase: two key groups move between rows, confirm opens the row's level list, and Back
     * returns to the main menu. Level phase: two keys move within the row, confirm loads the
     * level, and Back returns to the row phase.
     */
    private void updateLevelCursor() {
        if (levelSelectPhase == rowPickPhase) {
            // Mask 6416 (codes -3 and -2, digits 4 and 8) moves to the previous row.
            if (isKeyHeld(6416)) {
                playSfx(21);
                if (selectedGroup > 0) {
                    selectedGroup--;
                } else {
                    // Moving up from row 0 wraps to the last row, then rows whose first level is
                    // not below unlockedCount are skipped downward.
                    selectedGroup = levelGroups.length - 1;
                }
                // With unlockedCount 4 and row 2 (first level 7), the loop steps down to row 1,
                // whose first level 3 is below 4.
                while (unlockedCount <= levelGroups[selectedGroup][0]) {
                    selectedGroup--;
                }
                currentLevel = findUnlockedLevel(selectedGroup);
            }
            // Mask 9284 (codes -4 and -1, digits 6 and 2) moves to the next row.
            if (isKeyHeld(9284)) {
                playSfx(21);
                // A row is entered only if one past its last level is still below unlockedCount;
                // otherwise the selection wraps to row 0.
                if (levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1] + 1 < unlockedCount) {
                    selectedGroup++;
                } else {
                    selectedGroup = 0;
                }
                currentLevel = findUnlockedLevel(selectedGroup);
            }
            // Confirm starts the level panel unrolling, and keeps currentLevel only if it lies in
            // the row.
            if (isKeyHeld(49184)) {
                playSfx(20);
                levelSelectPhase = levelPickPhase;
                menuState = 2;
                panelOpenStep = 0;
                listHeight = 24;
                if (currentLevel < levelGroups[selectedGroup][0] || currentLevel > levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                    currentLevel = findUnlockedLevel(selectedGroup);
                }
            }
            if (isKeyHeld(65536)) {
                playSfx(19);
                changeState(6);
            }
        } else if (levelSelectPhase == levelPickPhase && menuState == 3) {
            // Stepping back below the row's first unlocked level snaps to the row's first level.
            if (isKeyHeld(1028)) {
                playSfx(21);
                currentLevel--;
                if (currentLevel < findUnlockedLevel(selectedGroup)) {
                    currentLevel = levelGroups[selectedGroup][0];
                }
            }
            if (isKeyHeld(2304)) {
                playSfx(21);
                if (currentLevel < levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                    // advance to the next unlocked level of this row
                    int idx = currentLevel;
                    while (idx < levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                        if (levelUnlocked[++idx]) {
                            currentLevel = idx;
                            break;
                        }
                    }
                }
            }
            if (isKeyHeld(49184)) {
                playSfx(20);
                // Loading type 1 with state 17 after it loads currentLevel and waits for a key.
                stateAfterLoading = 17;
                loadingType = 1;
                changeState(4);
            }
            if (isKeyHeld(65536)) {
                playSfx(19);
                levelSelectPhase = rowPickPhase;
                stripeX = 176;
                // Going back restores the row holding currentLevel; row 0 is never tested here, so
                // selectedGroup stays unchanged when no higher row matches.
                for (int idx = levelGroups.length - 1; idx > 0; idx--) {
                    if (currentLevel >= levelGroups[idx][0]) {
                        selectedGroup = idx;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Draws the map layout 7 with each row's frame, a crosshair on the selected row's item, the
     * row title and, during row picking, the sweeping stripes.
     */
    private static void drawLevelMap() {
        // A row gets frame 7 if any of its entries is toggled, otherwise frame 12. The selected
        // row (selectedGroup) is then overridden with frame 11.
        for (int row = 0; row < levelGroups.length; row++) {
            for (int col = 0; col < levelGroups[row].length; col++) {
                if (levelUnlocked[levelGroups[row][col]]) {
                    MenuList.setItemFrame(7, row + 1, 7);
                    break;
                }
                MenuList.setItemFrame(7, row + 1, 12);
            }
            if (row == selectedGroup) {
                MenuList.setItemFrame(7, row + 1, 11);
            }
        }
        // The items after the row items mirror the rows. The item's state is 0 only while
        // drawSection(7) runs, so it is drawn with the layout and is then set back to -1.
        int item = selectedGroup + 1 + levelGroups.length;
        MenuList.setItemState(7, item, 0);
        MenuList.drawSection(7);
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
        // The row title uses colour 0 while level 0 is below unlockedCount.
        MenuList.drawItemText(getText(308 + selectedGroup).toUpperCase(), 7, 7, 0, 0, levelGroups[0][0] < unlockedCount ? 0 : 1);
        MenuList.drawItemText(getText(45).toUpperCase(), 7, 10, -26, 0, -1);
        if (levelSelectPhase == rowPickPhase) {
            // The stripes move 8 pixels per frame and restart at 176 once they pass -50.
            if (stripeX <= -50) {
                stripeX = 176;
            }
            stripeX -= 8;
            RenderUtil.graphics.drawImage(backgroundImage, stripeX, 0, 0);
            RenderUtil.graphics.drawImage(overlayImage, stripeX + 4 + 20, 0, 0);
        }
    }

    /**
     * Takes the item spacing from layout 9, sizes the panel for the row's levels and centres it on
     * the 176 by 220 screen.
     */
    private static void drawLevelList() {
        int rowStep = MenuList.getItemTop(9, 3) - MenuList.getItemTop(9, 2);
        int headerGap = MenuList.getItemTop(9, 2) - MenuList.getItemTop(9, 1);
        // A row step of 20, a header gap of 16 and four levels give 6 + 16 + 80 = 102 pixels.
        int listSize = 6 + headerGap + rowStep * levelGroups[selectedGroup].length;
        int topHeight = uiAnimations[10].getFrameHeight(uiAnimations[10].getFrameIndex(9, 0));
        int bottomHeight = uiAnimations[10].getFrameHeight(uiAnimations[10].getFrameIndex(10, 0));
        int middleHeight = uiAnimations[10].getFrameHeight(uiAnimations[10].getFrameIndex(11, 0));
        listHeight = topHeight + bottomHeight;
        int halfRows = listSize / middleHeight / 2;
        // Because - binds tighter than >>, this is (176 - width) / 2.
        int left = 176 - uiAnimations[10].getFrameWidth(uiAnimations[10].getFrameIndex(11, 0)) >> 1;
        int top = (220 - listSize - topHeight - bottomHeight) / 2;
        switch (menuState) {
            case 2:
                {
                    // Panel unrolls from the middle outwards
                    int shift = (halfRows - panelOpenStep) * middleHeight;
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 9, 0, left, top + shift, 0);
                    if (shift > 0) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + shift, 0);
                    }
                    uiAnimations[10].drawFrame(RenderUtil.graphics, 10, 0, left, top + listHeight + listSize - topHeight - shift, 0);
                    for (int step = 0; step < panelOpenStep; step++) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + (halfRows - step) * middleHeight, 0);
                        if (step != 0) {
                            uiAnimations[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + (halfRows + step) * middleHeight, 0);
                        }
                    }
                    // Steps of 32 open most lists within a frame or two.
                    panelOpenStep += 32;
                    if (panelOpenStep >= halfRows) {
                        menuState = 3;
                        return;
                    }
                    break;
                }
            case 3:
            case 4:
                {
                    int fillHeight = uiAnimations[10].getFrameHeight(uiAnimations[10].getFrameIndex(16, 0));
                    int offset = 0;
                    int tile;
                    // Fill frame 16 tiles the body while a whole tile fits, and frame 11 rows
                    // cover what is left.
                    for (tile = 0; tile * fillHeight <= listSize - fillHeight; tile++) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 16, 0, left, top + topHeight + fillHeight * tile, 0);
                    }
                    for (int filled = tile * fillHeight; filled < listSize; filled += middleHeight) {
                        uiAnimations[10].drawFrame(RenderUtil.graphics, 11, 0, left, top + topHeight + filled, 0);
                    }
                    int listTop = (220 - listSize) / 2 + 6;
                    int textTop = listTop + headerGap;
                    MenuList.drawItem(9, 1, 0, listTop - MenuList.getItemTop(9, 1));
                    for (int index = 0; index < levelGroups[selectedGroup].length; index++) {
                        String name = getText(46 + levelGroups[selectedGroup][index]);
                        int color;
                        // The current level uses item 4 and colour 4. Others use item 2, with
                        // colour 0 when unlocked and 2 when locked.
                        if (currentLevel == levelGroups[selectedGroup][index]) {
                            MenuList.drawItem(9, 4, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                            color = 4;
                        } else {
                            MenuList.drawItem(9, 2, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
                            if (levelUnlocked[levelGroups[selectedGroup][index]]) {
                                color = 0;
                            } else {
                                color = 2;
                            }
                        }
                        MenuList.drawItemText(name, 9, 5, 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep, color);
                        // The icon comes from the level's even pack key through parseTileIndex.
                        // The key index is twice the row's first level plus the position.
                        MenuList.drawItemFrame(9, 6, parseTileIndex(levelKeys[2 * (index + levelGroups[selectedGroup][0])]), 0, textTop - MenuList.getItemTop(9, 2) + index * rowStep);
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
     * Maps the five tile pack names to icon indices 0 to 4. Any other name gives 0.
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
        // The base class receives both arguments unchanged.
        super(owner, source);
        resetStateMachine();
    }

    /**
     * Draws the state, then the debug message for messageTimer paints. The message is dropped on
     * the paint after the timer reaches 0.
     */
    final void paintFrame() throws Exception {
        paintStateMachine();
        if (debugMessage != null) {
            if (messageTimer <= 0) {
                debugMessage = null;
                return;
            }
            messageTimer--;
            RenderUtil.setColor(-16777216);
            RenderUtil.fillRect(0, 0, RenderUtil.screenWidth() / 3, 40);
            uiAnimations[5].setPalette(2);
            uiAnimations[5].drawString(RenderUtil.graphics, debugMessage, 5, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void tick() throws Exception {
        // Incremented before updateStateMachine, so the tick logic sees the new frame number.
        frameCount++;
        updateStateMachine();
    }

    public final void hideNotify() {
        // Saves the playing sound into slot 0 and stops it before the base class handles the hide,
        // then sends message 5 to the state.
        saveChannel(0);
        super.hideNotify();
        sendMessage(5);
    }

    public final void showNotify() {
        // Message 4 goes to the state first. markPendingChannel then notes whether slot 0 holds a
        // sound, and the menu states restart the looped menu sound 0.
        super.showNotify();
        sendMessage(4);
        markPendingChannel(0);
        switch (currentState) {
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

    /**
     * Needs the level's odd pack open. Entry 0 is the actor data and entry 1 the animation table.
     */
    private static void loadAssets() {
        if (mapMetrics != null) {
            mapMetrics = null;
        }
        if (levelBytes != null) {
            levelBytes = null;
        }
        // The 11 slots are filled by buildLayers. Entry 0 is level data and entry 1 is the font
        // pack; buildLayers reads entries 2 to 11.
        mapMetrics = new int[11];
        // Tells Sprite the view size and the 15-pixel tile size.
        Sprite.setup(176, 220, 15, 15);
        setCameraMode(0);
        levelBytes = RenderUtil.readEntry(0);
        loadAnimData(RenderUtil.readEntry(1));
    }

    /**
     * Spawns actor id with a five-short command: id, -1, two zeros, then value.
     */
    private static void addLayerActor(int id, int value) {
        short[] command = new short[5];
        command[0] = (short) id;
        command[1] = -1;
        command[4] = (short) value;
        Actor.spawn(id, command);
    }

    /**
     * Builds the three tile layers from the odd pack, adds the two layer actors and fills
     * mapMetrics and mapTiles.
     */
    private static void buildLayers() {
        int scrollMode = 0;
        int firstOffset = -5;
        int secondOffset = 50;
        if (levelThemes[currentLevel] == 1) {
            scrollMode = 1;
            firstOffset = -8;
            secondOffset = -5;
        }
        // Themes with a parallax backdrop build layers 0 and 1 with createLayer; others use
        // createPlainLayer.
        if (hasParallaxBackdrop(levelThemes[currentLevel])) {
            Sprite.createLayer(0, RenderUtil.readEntry(3), RenderUtil.readEntry(4), RenderUtil.readEntry(5), tilesets[0], true, 16, scrollMode, 0);
            Sprite.setLayerPosition(0, 0, 0);
            Sprite.createLayer(1, RenderUtil.readEntry(6), RenderUtil.readEntry(7), RenderUtil.readEntry(8), tilesets[1], false, 16, 0, 0);
            Sprite.setLayerPosition(1, 0, 0);
            addLayerActor(200, firstOffset);
        } else {
            Sprite.createPlainLayer(0, RenderUtil.readEntry(3), RenderUtil.readEntry(4), RenderUtil.readEntry(5), tilesets[0], 0, 16, scrollMode, 0);
            Sprite.setLayerPosition(0, 0, 0);
            Sprite.createPlainLayer(1, RenderUtil.readEntry(6), RenderUtil.readEntry(7), RenderUtil.readEntry(8), tilesets[1], 0, 16, 0, 0);
            Sprite.setLayerPosition(1, 0, 0);
            addLayerActor(200, firstOffset);
        }
        // Layer 2 is always built with tilesets[1], so loadTilesets must run before this method.
        Sprite.createLayer(2, RenderUtil.readEntry(9), RenderUtil.readEntry(10), RenderUtil.readEntry(11), tilesets[1], false, 16, 0, 0);
        Sprite.setLayerPosition(2, 0, 0);
        addLayerActor(201, secondOffset);
        // Slots 0-6 describe the layers. Layer 1's size is measured in 15 px tiles, and slot 4
        // holds its tile count. Slots 7-10 are the camera min and max; the max is the layer size
        // minus the view size. A layer 1 width of 480 gives 32 columns and a maximum camX of 304.
        // Requires loadAssets to have allocated mapMetrics.
        mapMetrics[2] = Sprite.getLayerWidth(1);
        mapMetrics[3] = Sprite.getLayerHeight(1);
        mapMetrics[5] = Sprite.getLayerWidth(0);
        mapMetrics[6] = Sprite.getLayerHeight(0);
        mapMetrics[0] = mapMetrics[2] / 15;
        mapMetrics[1] = mapMetrics[3] / 15;
        mapMetrics[4] = mapMetrics[0] * mapMetrics[1];
        mapMetrics[7] = 0;
        mapMetrics[9] = 0;
        mapMetrics[8] = mapMetrics[2] - 176;
        mapMetrics[10] = mapMetrics[3] - 220;
        // Entry 2 is the collision map read by tileAt and setTile.
        mapTiles = RenderUtil.readEntry(2);
    }

    /**
     * Loads entries 0 and 1 of the level's even pack, which must be open.
     */
    private static void loadTilesets() {
        if (tilesets != null) {
            tilesets = null;
        }
        tilesets = new FontMetrics[2];
        tilesets[0] = new FontMetrics();
        tilesets[1] = new FontMetrics();
        tilesets[0] = loadFont(0, 1, true, true);
        tilesets[1] = loadFont(1, 1, true, true);
    }

    /**
     * Fully unloads a level: actors, game state with animation data, every object sheet, layers
     * and map.
     */
    private static void unloadAll() {
        // Actors and game state are cleared before the sprites they may reference are released.
        // The loop assumes objectAnimations has at least 55 entries.
        clearAllActors();
        resetGame(true);
        if (objectAnimations != null) {
            for (int index = 0; index < 55; index++) {
                if (objectAnimations[index] != null) {
                    objectAnimations[index].release();
                    objectAnimations[index] = null;
                }
            }
        }
        objectAnimations = null;
        releaseAll();
        RenderUtil.freeMemory();
    }

    /**
     * Releases the three layers, the map, the tile sheets and the sight mask.
     */
    private static void releaseAll() {
        Sprite.releaseLayer(0);
        Sprite.releaseLayer(1);
        Sprite.releaseLayer(2);
        mapTiles = null;
        mapMetrics = null;
        if (tilesets != null) {
            for (int index = 0; index < tilesets.length; index++) {
                if (tilesets[index] != null) {
                    tilesets[index] = null;
                }
            }
        }
        tilesets = null;
        pixelBuffer = null;
        RenderUtil.freeMemory();
    }

    /**
     * Opens the level's odd pack just long enough to reread entry 2, the map tiles.
     */
    private static void reloadData() {
        mapTiles = null;
        RenderUtil.openPack(levelKeys[(currentLevel << 1) + 1]);
        mapTiles = RenderUtil.readEntry(2);
        RenderUtil.closePack();
    }

    /**
     * Clears per-level state: hero and companion references, HUD sprites, fades, shake, particles,
     * prompts and the actor lists. clearAnimations also drops the animation data and the active
     * dialog.
     */
    private static void resetGame(boolean clearAnimations) {
        if (hero != null && hero.busy) {
            hero.cancelAction();
        }
        Player2.locked = false;
        Player2.lockTimer = 0;
        hudBottom = null;
        resetFade();
        snowRunning = true;
        hudTop = null;
        dialogDelay = -1;
        gaugeRestart = true;
        channelPriority = 0;
        channelIndex = 0;
        hero = null;
        activeActor = null;
        target = null;
        currentScreen = null;
        anchor = null;
        loadingPhase = -1;
        promptCount = 3;
        mount = null;
        currentActor = null;
        follower = null;
        cursor = null;
        activeActorCount = 0;
        scaledPixels = null;
        actorPixels = null;
        hintPanel = null;
        chargeIcon = null;
        hudBar = null;
        hudTopLeft = null;
        arrowPanel = null;
        letterboxHeight = 0;
        letterboxStep = 0;
        clearColor = 16777215;
        clearAlpha = 0;
        if (activeBubble != null) {
            activeBubble.clear();
            HintBubble.releaseSprites();
            activeBubble = null;
        }
        elapsedTicks = 0;
        fadeAlpha = 0;
        Actor2.active = false;
        Actor.beatenCount = 0;
        letterboxHeight = 0;
        stopEffect();
        stopFlash();
        clearShake();
        resetSnow();
        resetKeyPrompts();
        titlePanelVisible = false;
        Actor.clearPool();
        if (activeActors != null) {
            // Loop bounds 200, 450 and 30 match the array sizes set in the static block.
            for (int index = 0; index < 200; index++) {
                if (activeActors[index] != null) {
                    activeActors[index] = null;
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
        // The shared actor clock restarts with the level.
        Actor.globalTick = 0;
        if (clearAnimations) {
            clearAnimData();
        }
        clearCameraSlowdown();
        resetTransition();
        RenderUtil.freeMemory();
    }

    /**
     * True for states 0, 2, 3 and 4.
     */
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

    /**
     * True for themes 1 and 2.
     */
    public static boolean hasParallaxBackdrop(int mode) {
        switch (mode) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * With a parallax backdrop only layer 0 is drawn to the screen. Otherwise layer 0 is drawn
     * with a null graphics and layer 1 to the screen.
     */
    private static void drawTileLayers() {
        resetTileLayers();
        Actor.prepareAll();
        if (hasParallaxBackdrop(levelThemes[currentLevel])) {
            Sprite.drawLayer(RenderUtil.graphics, 0);
            return;
        }
        Sprite.drawLayer(null, 0);
        Sprite.drawLayer(RenderUtil.graphics, 1);
    }

    private static void resetTileLayers() {
        for (int layer = 0; layer < 3; layer++) {
            Sprite.resetLayer(layer);
        }
    }

    public static void setCameraMode(int state) {
        // Values 11 and up are ignored, so savedCameraMode's starting 11 never becomes the mode.
        if (state >= 11) {
            return;
        }
        if (cameraMode == 3) {
            overrideFocusY = 0;
            overrideFocusX = 0;
        }
        cameraMode = state;
    }

    /**
     * Saves the current mode and pans toward actor at speed, or at 7 when speed is not positive.
     * Mode 8 ends by itself once within one step.
     */
    public static void panCameraTo(Actor actor, int speed) {
        if (actor != null) {
            savedCameraMode = cameraMode;
            pendingTarget = actor;
            cameraMode = 8;
            if (speed > 0) {
                panSpeed = speed;
                return;
            }
            panSpeed = 7;
        }
    }

    /**
     * Starts a horizontal-only pan toward actor. A second call while mode 9 runs is ignored.
     */
    public static void transitionTo(Actor actor) {
        if (cameraMode == 9) {
            return;
        }
        if (actor != null) {
            savedCameraMode = cameraMode;
            pendingTarget = actor;
            cameraMode = 9;
            panSpeed = 7;
        }
    }

    /**
     * A pan to the hero (type 0) always returns to follow mode 1, which also gets 32 frames of
     * extra tracking through fadeAlpha.
     */
    public static void finishTransition() {
        if (pendingTarget.type == 0) {
            savedCameraMode = 1;
        }
        if (savedCameraMode == 1) {
            fadeAlpha = 32;
        }
        setCameraMode(savedCameraMode);
        if (pendingTarget != null) {
            pendingTarget = null;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    public static void clearShake() {
        shakeTimer = 0;
        moveX = 0;
        moveY = 0;
    }

    /**
     * A new shake starts only once the previous one has ended.
     */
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
        // The timer keeps counting below zero. startShake accepts a new shake once it is at or
        // below 0.
        shakeTimer--;
    }

    /**
     * Moves the camera for the current mode, clamps it to the map or to limits, then places the
     * layers and rebuilds viewRect and wideViewRect.
     */
    public static void updateCamera() {
        switch (cameraMode) {
            case 0:
                {
                    // hero.x >> 8 turns fixed point into pixels. Subtracting 88 and 110 centres
                    // the hero on the 176 by 220 screen.
                    int targetX = (hero.x >> 8) - 88;
                    int targetY = (hero.y >> 8) - 110;
                    camX = targetX;
                    camY = targetY;
                    setCameraMode(1);
                    zeroRect(limits);
                    break;
                }
            case 1:
                followHero();
                break;
            case 3:
            case 4:
            case 6:
                {
                    int focusY = 198;
                    int focusX = 88;
                    if (cameraMode == 6) {
                        focusY = 110;
                        focusX = 88;
                    } else if (cameraMode == 4) {
                        focusY = 110;
                    }
                    if (overrideFocusY != 0) {
                        focusY = overrideFocusY;
                    }
                    if (overrideFocusX != 0) {
                        focusX = overrideFocusX;
                    }
                    int targetX = (hero.x >> 8) - focusX;
                    int targetY = (hero.y >> 8) - focusY;
                    int deltaX = targetX - camX;
                    int deltaY = targetY - camY;
                    // clampStep moves half the remaining distance, at most 22 pixels across and 20
                    // down.
                    camX += clampStep(deltaX, 22);
                    camY += clampStep(deltaY, 20);
                    break;
                }
            case 5:
                // Mode 5 follows a type 20 platform instead of the hero.
                if (hero.platform != null && hero.platform.type == 20) {
                    int targetX = (hero.platform.x >> 8) - 88;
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
                    camX += clampStep(deltaX, panSpeed);
                    camY += clampStep(deltaY, panSpeed);
                    if (RenderUtil.abs(targetX - camX) < panSpeed && RenderUtil.abs(targetY - camY) < panSpeed) {
                        finishTransition();
                    }
                }
                break;
            case 9:
                if (pendingTarget != null) {
                    int targetX = (pendingTarget.x >> 8) - 40;
                    int deltaX = targetX - camX;
                    camX += clampStep(deltaX, panSpeed);
                }
                break;
            case 10:
                {
                    // Mode 10 eases like the follow mode during dialogs and in hero states 42, 44
                    // and 45. Otherwise it scrolls sideways on its own.
                    if (activeDialog != null && activeDialog.active || hero.state == 42 || hero.state == 44 || hero.state == 45) {
                        int targetX = (hero.x >> 8) - 44;
                        int targetY = (hero.y >> 8) - 165;
                        if ((hero.flags & 1) != 0) {
                            targetX = (hero.x >> 8) - 132;
                        }
                        int deltaX = targetX - camX;
                        int deltaY = targetY - camY;
                        camX += clampStep(deltaX, 22);
                        camY += clampStep(deltaY, 20);
                        break;
                    }
                    int targetY = (hero.y >> 8) - 165;
                    int deltaY = targetY - camY;
                    int speedX = 2560;
                    if (hero.facesLeft()) {
                        speedX = -2560;
                    }
                    // A hero speed under 6 pixels per frame (1536) is used as it is; otherwise the
                    // camera moves 10 pixels (2560) a frame toward the facing side.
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
        // Map bounds start in mapMetrics[7] to [10], filled by buildLayers.
        clampMinX = mapMetrics[7];
        clampMinY = mapMetrics[9];
        clampMaxX = mapMetrics[8];
        clampMaxY = mapMetrics[10];
        if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
            if (limits[0] != 0) {
                clampMinX = clamp(limits[0], mapMetrics[7], mapMetrics[8]);
            }
            if (limits[1] != 0) {
                clampMinY = clamp(limits[1], mapMetrics[9], mapMetrics[10]);
            }
            if (limits[2] != 0) {
                clampMaxX = clamp(limits[2], mapMetrics[7], mapMetrics[8]);
            }
            if (limits[3] != 0) {
                clampMaxY = clamp(limits[3], mapMetrics[9], mapMetrics[10]);
            }
        }
        // Offsets and shake are added after clamping, so they can push the view beyond the map
        // edges.
        camX = clamp(camX, clampMinX, clampMaxX) + offsetX + moveX;
        camY = clamp(camY, clampMinY, clampMaxY) + offsetY + moveY;
        if (follower != null) {
            Sprite.setLayerPosition(0, follower.params[11], follower.params[12]);
        } else {
            // Background layer scrolls slower than the play field
            int layerX = camX;
            int layerY = camY;
            if (levelThemes[currentLevel] == 2) {
                layerX = camX * 1 / 5;
                layerY = camY * 1 / 5;
            } else if (levelThemes[currentLevel] == 1) {
                layerX = camX * 1 / 10;
            }
            Sprite.setLayerPosition(0, layerX, layerY);
        }
        Sprite.setLayerPosition(1, camX, camY);
        Sprite.setLayerPosition(2, camX, camY);
        // Both rectangles are in fixed point. Because + binds tighter than <<, camY + 220 << 8
        // means (camY + 220) << 8. viewRect is the visible view; wideViewRect is the view grown by
        // 123 px left and right, 154 px up and 66 px down. With camX 100, wideViewRect[0] = -23 << 8.
        viewRect[1] = camY << 8;
        viewRect[0] = camX << 8;
        viewRect[3] = camY + 220 << 8;
        viewRect[2] = camX + 176 << 8;
        wideViewRect[1] = camY - 154 << 8;
        wideViewRect[0] = camX - 123 << 8;
        wideViewRect[3] = camY + 220 + 66 << 8;
        wideViewRect[2] = camX + 176 + 123 << 8;
    }

	/**
	 * Works out a target view and eases toward it with clampStep. By default the hero sits 44
	 * pixels from the left and 165 from the top, or 132 from the left when its flag bit 1 is set.
	 */
	private static void followHero() {
		int targetX = (hero.x >> 8) - 44;
		int targetY = (hero.y >> 8) - 165;
		if ((hero.flags & 1) != 0) {
			targetX = (hero.x >> 8) - 132;
		}
		if (hero.state == 18 && hero.stage == 1 && (hero.mode == 1 || hero.mode == 2)) {
			targetX = (hero.anchorX >> 8) - 88;
			targetY = (hero.anchorY >> 8) - 165;
		} else if (hero.state == 18 && hero.stage == 1 && hero.mode == 2) {
			targetX = (hero.anchorX >> 8) - 44;
			targetY = (hero.anchorY >> 8) - 165;
		} else if (hero.aimTarget!=null && !hero.isGrounded()) {
			int heroX = hero.x >> 8;
			int heroY = hero.y >> 8;
			int aimX = hero.aimTarget.x >> 8;
			int aimY = hero.aimTarget.y >> 8;
			// center between hero and aim target
			targetX = ((heroX + aimX) >> 1) - 88;
			targetY = ((heroY + aimY) >> 1) - 110;
		} else if (hero.state == 51) {
			targetX = (hero.targetX >> 8) - 88;
		} else if (hero.state == 53 || hero.state == 60 || hero.state == 58) {
			targetX = (hero.x >> 8) - 88;
			targetY = (hero.y >> 8) - 110;
		}
		// Default easing is 7 pixels across and 2 down a frame. The listed states allow faster
		// moves.
		int maxStepX = 7;
		int maxStepY = 2;
		if (hero.state == 18 && hero.stage == 1 && (hero.mode == 1 || hero.mode == 2)) {
			maxStepX = 22;
		}
		if (hero.state == 14 || hero.state == 22 || hero.state == 60 || hero.state == 62 || hero.state == 63 || hero.state == 64) {
			maxStepX = 22;
		}
		if (hero.state == 53) {
			maxStepY = 6;
		}
		// States 6 and 13 with weapon kinds 2 and 4 let the held direction shift the view ahead,
		// by 154 or 22 pixels, at 5 pixels a frame.
		if (hero.state == 6 || hero.state == 13) {
			switch(hero.weaponKind) {
			case 2:
				if (isKeyDown(4112)) {
					targetX = (hero.x >> 8) - 154;
					maxStepX = 5;
				}
				break;
			case 4:
				if (isKeyDown(8256)) {
					targetX = (hero.x >> 8) - 22;
					maxStepX = 5;
				}
				break;
			}
		}
		int deltaX = targetX - camX;
		int deltaY = targetY - camY;
		// The view follows sideways only while the listed keys are held, in the listed states, or
		// while fadeAlpha runs. A manual bubble freezes it.
		if (isKeyDown(13018) || hero.aimTarget!=null ||
				hero.state == 6 || hero.state == 13 || (hero.state == 11 && activeDialog == null) || (
						hero.state == 18 && hero.stage == 1) || hero.state == 51 || hero.state == 53 || hero.state == 60 ||
				hero.state == 24 || hero.state == 25 || hero.state == 59 || hero.state == 29 ||
				fadeAlpha > 0) {
			if (activeBubble != null && activeBubble.isManual()) {
				maxStepX = 0;
			}
			if (!animating || activeDialog == null || hero.isMovable()) {
				camX += clampStep(deltaX, maxStepX);
			}
		}
		fadeAlpha--;
		if (fadeAlpha < 0) {
			fadeAlpha = 0;
		}
		// Vertical easing always runs.
		camY += clampStep(deltaY, maxStepY);
	}

	/**
	 * Returns half of v, limited to ±max: v 30 with max 7 gives 7, v 6 gives 3, and v 1 gives 0,
	 * so the camera settles within a pixel. With slowdown on, max is divided first.
	 */
	private static int clampStep(int v, int max) {
		if (scaleEnabled) {
			max /= scaleDivisor;
		}
		int r = v / 2;
		if (r > max) {
			r = max;
		} else if (r < -max) {
			r = -max;
		}
		return r;
	}

	/**
	 * Each of four shots gets a spread of ±6 before createEntity adds its own.
	 */
	public static void spawnFourShots(int kind, int angle, int x, int y, int m, int damage, int o, boolean shake) {
		for (int p = 0; p < 4; p++) {
			int shotAngle = angle + RenderUtil.randomRange(-6, 6);
			createEntity(kind, shotAngle, x, y, m, damage, o, shake, 0);
		}
	}

	/**
	 * Two shots of kind 12, each with a spread of ±6.
	 */
	public static void spawnTwoShots(int angle, int x, int y, int l, int damage, int n, boolean shake) {
		for (int o = 0; o < 2; o++) {
			int shotAngle = angle + RenderUtil.randomRange(-6, 6);
			createEntity(12, shotAngle, x, y, l, damage, n, shake, 0);
		}
	}

	/**
	 * Plays the kind's sound, spreads the angle, derives the speed as 32 times the cosine and
	 * sine, picks the cue value, optionally shakes, then builds the actor.
	 */
	public static Actor createEntity(int kind, int baseAngle, int x, int y, int m, int damage, int o, boolean shake, int p) {
		playSceneCue(kind);
		int angle = baseAngle;
		// Mask 16416 held narrows the extra spread to ±2; otherwise only kind 2 gets ±6.
		if (isKeyDown(16416)) {
			angle += RenderUtil.randomRange(-2, 2);
		} else if (kind == 2) {
			angle += RenderUtil.randomRange(-6, 6);
		}
		int vx = 32 * RenderUtil.cos(angle);
		int vy = 32 * RenderUtil.sin(angle);
		// p is added to the horizontal speed only.
		vx += p;
		// Default cue is drawn from 10240 to 12800. On terrain 5120 it shifts lower most of the
		// time: 70% for types 0 and 2 based on the aim target's terrain, 90% for the listed types
		// based on the hero's.
		int cue = RenderUtil.randomRange(10240, 12800);
		int roll = RenderUtil.randomRange(0, 100);
		if (kind == 0 || kind == 2) {
			if (hero.aimTarget!=null && hero.aimTarget.terrain == 5120) {
				if (roll < 70) {
					cue = RenderUtil.randomRange(5120, 10240);
				} else {
					cue = RenderUtil.randomRange(10240, 12800);
				}
			}
		} else if (kind == 1 || kind == 5 || kind == 9 || kind == 8 || kind == 14) {
			if (hero.terrain == 5120) {
				if (roll < 90) {
					cue = RenderUtil.randomRange(7680, 10240);
				} else {
					cue = RenderUtil.randomRange(10240, 12800);
				}
			}
		}
		int stepX = 1;
		int stepY = 1;
		// Kind 2 shakes by 2 pixels, with the sign flipped on even frames.
		if (kind == 2) {
			stepY = 2;
			stepX = 2;
			if (RenderUtil.frameCount % 2 == 0) {
				stepY = -2;
				stepX = -2;
			}
		}
		if (shake) {
			startShake(stepX, stepY, 2);
		}
		return buildEntity(kind, x, y, cue, vx, vy, m, damage, o, baseAngle);
	}

	/**
	 * Packs a nine-short record for a type 2 actor: kind, -1, position and speed in pixels, cue, o
	 * + 1 and the angle. Kind 9 moves at a quarter of the speed.
	 */
	private static Actor buildEntity(int kind, int x, int y, int cue, int vx, int vy, int o, int damage, int q, int angle) {
		short[] data;
		(data = new short[9])[0] = (short)kind;
		data[1] = -1;
		data[2] = (short)(x >> 8);
		data[3] = (short)(y >> 8);
		data[4] = (short)(vx >> 8);
		data[5] = (short)(vy >> 8);
		data[6] = (short)cue;
		data[7] = (short)(o + 1);
		data[8] = (short)angle;
		if (kind == 9) {
			data[4] = (short)((vx >> 8) >> 2);
			data[5] = (short)((vy >> 8) >> 2);
		}
		Actor actor;
		if ((actor = Actor.create(2, data)) != null) {
			actor.params[8] = damage;
			actor.params[9] = q;
			actor.params[10] = damage;
			actor.params[11] = q;
			// params[12] is the actor's y minus q.
			actor.params[12] = (actor.y - q);
			// Difficulty 0 sets params[18] to 15, the others to 12.
			if (difficulty == 0) {
				actor.params[18] = 15;
			} else {
				actor.params[18] = 12;
			}
			actor.layout();
			// Sheet by kind: 6 uses slot 24, 9 slot 18 with animation 2, and the others slot 21.
			if (kind == 6) {
				actor.sprite = new Sprite(objectAnimations[24], actor.screenX, actor.screenY);
			} else if (kind == 9) {
				actor.sprite = new Sprite(objectAnimations[18], actor.screenX, actor.screenY);
				actor.sprite.setAnimation(2, -1);
			} else {
				actor.sprite = new Sprite(objectAnimations[21], actor.screenX, actor.screenY);
			}
		}
		return actor;
	}


	public static Actor createSimpleEntity(int x, int y, int anim, int l) {
		return buildSimpleEntity(x, y, anim, l, 0);
	}

	/**
	 * Type 7 actor record: 7, -1, pixel position, anim, l and m. Anim 7 plays sound 30 unless l is
	 * 2, 16 or 17.
	 */
	private static Actor buildSimpleEntity(int x, int y, int anim, int l, int m) {
		if (anim == 7 && l != 2 && l != 16 && l != 17) {
			playSfx(30);
		}
		short[] data;
		(data = new short[7])[0] = 7;
		data[1] = -1;
		data[2] = (short)(x >> 8);
		data[3] = (short)(y >> 8);
		data[4] = (short)anim;
		data[5] = (short)l;
		data[6] = (short)m;
		return Actor.create(7, data);
	}

	/**
	 * Sets the effect kind, then performs the action with the second blast on.
	 */
	public static void performChannelAction(int x, int y, int duration, boolean flash, boolean shake, boolean flag3, int channel) {
		channelIndex = channel;
		performAction(x, y, duration, flash, shake, flag3, true);
	}

	/**
	 * Plays the action sound, spawns the effect actors, and optionally starts the screen effect,
	 * the flash and a shake.
	 */
	public static void performAction(int x, int y, int duration, boolean flash, boolean shake, boolean flag3, boolean secondBlast) {
		if (channelIndex == 2) {
			playSfx(22);
		} else {
			playSfx(26);
		}
		// With flag3 set, the channelIndex spawns are skipped. A second type 7 entity appears only
		// when secondBlast is also set.
		if (flag3) {
			vibrateIfEnabled(300);
			createSimpleEntity(x, y, 6, 0);
		}
		if (flag3) {
			if (secondBlast) {
				createSimpleEntity(x, y, 7, 0);
			}
		} else if (channelIndex >= 0) {
			Actor spawned = null;
			// Kind 38 uses style 10. Kind 56 clears the colour wash, sets flag 65536 and starts a
			// shake of 65535 frames. The others copy the hero's style.
			if (channelIndex == 38) {
				spawned = createSimpleEntity(x, y, 7, channelIndex);
				spawned.style = 10;
			} else if (channelIndex == 41) {
				spawned = createSimpleEntity(x, y, 7, channelIndex);
				spawned.style = hero.style;
			} else if (channelIndex == 56) {
				spawned = createSimpleEntity(x, y, 7, channelIndex);
				clearAlpha = 0;
				spawned.flags |= 65536;
				startShake(5, 5, 65535);
			} else {
				spawned = createSimpleEntity(x, y, 7, channelIndex);
				spawned.style = hero.style;
			}
			if (spawned != null) {
				if (channelPriority > 0) {
					spawned.params[3] = channelPriority;
					channelPriority = 0;
				}
			}
		}
		// openPanel returns at once for a negative duration, and the flash below starts only then,
		// so a call gets either the screen effect or the flash.
		openPanel(duration);
		// The flash starts only for negative duration.
		if (flash && duration < 0) {
			effectMask = -1;
			startFlash();
		}
		if (shake) {
			startShake(2, 4, 16);
		}
	}

	/**
	 * A 32-frame screen effect with a shake, and no blast.
	 */
	public static void performDefaultAction(int x, int y) {
		performAction(x, y, 32, false, true, false, false);
	}

	/**
	 * Appends to actors. From the 30th type 2 actor on, actors are skipped for this frame.
	 */
	private static void addActiveEntity(Actor actor) {
		if (entityCount > 29) {
			return;
		}
		insertEntity(actors, actor, entityCount, entityCount);
		entityCount++;
	}

	/**
	 * Slots loaded for every level, whatever its data says.
	 */
	private static boolean isTrackedType(int type) {
		boolean tracked = false;
		switch (type) {
			case 6:
			case 7:
			case 8:
			case 11:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 34:
			case 36:
			case 52:
			case 54:
				tracked = true;
				break;
		}
		return tracked;
	}

	/**
	 * Slots 23 and 24 always; 37 and 38 on levels where isModeA holds (0, 1, 6 and 9); 50 only on
	 * level 0.
	 */
	private static boolean isConditionalType(int type) {
		boolean cond = false;
		switch (type) {
			case 23:
			case 24:
				cond = true;
				break;
			case 37:
			case 38:
				if (isModeA()) {
					cond = true;
				}
				break;
			case 50:
				if (currentLevel == 0) {
					cond = true;
				}
				break;
		}
		return cond;
	}

	/**
	 * Walks the record format of loadLevelActors and flags each sprite slot some record needs.
	 */
	private static void buildUsedFlags() {
		for (int j = 0; j < 55; j++) {
			objectUsage[j] = 0;
		}
		// Records must hold at most 30 shorts to fit this buffer.
		short[] args = new short[30];
		int dataPos = 0;
		while (dataPos < levelBytes.length) {
			byte opCount = levelBytes[dataPos++];
			for (int j = 0; j < opCount; j++) {
				// The high byte is not masked, but its sign is lost in the cast to short, so the
				// value matches the masked form used elsewhere.
				args[j] = (short)((levelBytes[dataPos++] & 255) + (levelBytes[dataPos++] << 8));
			}
			// Type to slot through objectTypeMap. Records of types 3, 4 and 19 also flag a slot
			// chosen by args[4]; type 11 with args[14] of 1 flags slot 26, and type 26 flags slot
			// 47.
			if (args[0] < objectTypeMap.length && objectTypeMap[args[0]] != -1) {
				objectUsage[objectTypeMap[args[0]]] = 1;
			}
			if (args[0] == 3 && args[4] < specialTypes.length && specialTypes[args[4]] >= 0) {
				objectUsage[specialTypes[args[4]]] = 1;
			}
			if (args[0] == 4 && args[4] < triggerTypes.length && triggerTypes[args[4]] >= 0) {
				objectUsage[triggerTypes[args[4]]] = 1;
			}
			if (args[0] == 19 && args[4] < effectTypes.length && effectTypes[args[4]] >= 0) {
				objectUsage[effectTypes[args[4]]] = 1;
			}
			if (args[0] == 11 && args[14] == 1) {
				objectUsage[26] = 1;
			}
			if (args[0] == 26) {
				objectUsage[47] = 1;
			}
		}
	}

	/**
	 * Types 100, 101, 103 and 105 count as interactable, unless showRectCheat is on.
	 */
	private static boolean isInteractable(Actor actor) {
		// When showRectCheat is set, nothing counts as interactable, so those types are no longer
		// excluded from the scene.
		if (showRectCheat) {
			return false;
		}
		if (actor.type != 100 && actor.type != 101 && actor.type != 103 && actor.type != 105) {
			return false;
		}
		return true;
	}

	/**
	 * Decides whether an actor goes into the draw list. Three special cases keep it first; then
	 * flag 16 (except type 21), flag 0x8000 and interactable types drop it; then flag 8 or
	 * overlapping the view keeps it; last, preloadIds entries for the level keep it.
	 */
	static boolean shouldKeepInScene(Actor actor) {
		if (actor.type == 8 && actor.owner!=null && (actor.flags & 8) != 0) {
			return true;
		}
		if (actor.type == 100 && actor.params[0] == 6 && (actor.flags & 16) == 0) {
			return true;
		}
		if (actor.type == 9 && actor.params[7] == 4 && rectsIntersect(actor.bounds, wideViewRect)) {
			return true;
		}
		if (((actor.flags & 16) != 0 && actor.type != 21) || (actor.flags & 32768) != 0 || isInteractable(actor)) {
			return false;
		}
		if ((actor.flags & 8) != 0 || rectsIntersect(actor.bounds, viewRect)) {
			return true;
		}
		// Column 0 of each row is the level, so the search starts at column 1.
		for (int i = 0; i < preloadIds.length; i++) {
			for (int j = 1; j < preloadIds[i].length; j++) {
				if (currentLevel == preloadIds[i][0] && actor.id == preloadIds[i][j]) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addVisibleEntity(Actor actor) {
		if (activeActorCount >= 199) {
			return;
		}
		// Keeps activeActors ordered by isLowerPriority. A new actor goes before the first entry it
		// ranks below, so equal-priority actors keep their insertion order.
		for (int i = 0; i < activeActorCount; i++) {
			if (isLowerPriority(actor, activeActors[i])) {
				insertEntity(activeActors, actor, i, activeActorCount);
				activeActorCount++;
				return;
			}
		}
		insertEntity(activeActors, actor, activeActorCount, activeActorCount);
		activeActorCount++;
	}

	/**
	 * Shifts entries pos to size - 1 up by one and stores actor at pos. arr needs room at index
	 * size.
	 */
	private static void insertEntity(Actor[] arr, Actor actor, int pos, int size) {
		if (pos < 0 || pos >= arr.length) {
			return;
		}
		for (int i = size; i > pos; i--) {
			arr[i] = arr[i - 1];
		}
		arr[pos] = actor;
	}

	/**
	 * The hero, type 2 actors, the layer actors 200 and 201, and the hero's companion.
	 */
	private static boolean isSelfOrIgnored(Actor actor) {
		switch (actor.type) {
			case 0:
			case 2:
			case 200:
			case 201:
				return true;
			default:
				if (hero.companion == null || actor.id != hero.companion.id) {
					return false;
				} else {
					return true;
				}
		}
	}

	/**
	 * Picks actors for the update list: not ignored, not flagged 0x8000 or 32, and either flagged
	 * 4 or inside the wide view.
	 */
	static boolean isSelectable(Actor actor) {
		if (isSelfOrIgnored(actor)) {
			return false;
		}
		if ((actor.flags & 32768) != 0 || (actor.flags & 32) != 0) {
			return false;
		}
		if ((actor.flags & 4) != 0 || rectsIntersect(actor.bounds, wideViewRect)) {
			return true;
		}
		return false;
	}

	/**
	 * Types 103, 104 with params[2] of 6, and 7 with params[1] of 18 go to the front, so they
	 * update first.
	 */
	private static void addDrawEntity(Actor actor) {
		if (drawCount >= 449) {
			return;
		}
		if (actor.type == 103 || (actor.type == 104 && actor.params[2] == 6) || (actor.type == 7 && actor.params[1] == 18)) {
			insertEntity(drawEntities, actor, 0, drawCount);
		} else {
			insertEntity(drawEntities, actor, drawCount, drawCount);
		}
		drawCount++;
	}

	private static void updateScene() {
		animating = false;
		// The dialog advances once per frame, and animating tells actors whether it is still
		// playing.
		if (activeDialog!=null) {
			if (activeDialog.active) {
				activeDialog.advance();
				if (!activeDialog.finished) {
					animating = true;
				}
			}
			// When the dialog ends its keys are released, so the closing press does not also act
			// on play.
			if (activeDialog.isDone()) {
				activeDialog = null;
				releaseKey(16416);
				releaseKey(32768);
				releaseKey(65536);
			} else if (activeDialog.skipping) {
				while (!activeDialog.isDone()) {
					activeDialog.advance();
				}
				skipDialogue();
				clearShake();
				activeDialog = null;
				releaseKey(16416);
				releaseKey(32768);
				releaseKey(65536);
			}
		}
		// Type 2 actors update first, then the update list, then the hero and companion, each told
		// whether a dialog is animating.
		for (int i = 0; i < entityCount; i++) {
			actors[i].update(animating);
		}
		for (int i = 0; i < drawCount; i++) {
			// Actors flagged 128 are removed with Actor.removeAt instead of being updated.
			if ((drawEntities[i].flags & 128) != 0) {
				Actor.removeAt(i);
			} else {
				drawEntities[i].update(animating);
			}
		}
		if (hero!=null) {
			hero.update(animating);
			if (hero.companion!=null) {
				hero.companion.update(animating);
			}
		}
	}

	/**
	 * Rebuilt every frame from allActors after compacting. Each actor's box 3 is refreshed before
	 * the tests.
	 */
	private static void rebuildEntityLists() {
		int found = 0;
		activeActorCount = 0;
		drawCount = 0;
		entityCount = 0;
		Actor.resetPool();
		compactActors();
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = allActors[i]) == null) {
				continue;
			}
			actor.setPart(3);
			if (actor.type == 2) {
				addActiveEntity(actor);
			}
			if (shouldKeepInScene(actor)) {
				// While Actor.delayTicks is positive, the first visible living type 1 or 27 actor
				// that is not blocked sets found. A found type 1 idle actor whose linked actor is
				// in state 51 is stopped.
				if (Actor.delayTicks > 0) {
					if (found == 0) {
						if ((actor.type == 1 || actor.type == 27) && actor.isAlive() && !Actor.isBlocked(actor)) {
							found = 1;
							if (actor.type == 1 && actor.isIdle() && actor.linked!=null && actor.linked.state == 51) {
								actor.stop();
							}
						}
					}
				}
				addVisibleEntity(actor);
			} else if (actor.type == 1 && actor.isAlive() && !actor.busy && actor.isIdle()) {
				if (Actor.isBlocked(actor)) {
					actor.stop();
				} else {
					int offset = RenderUtil.randomRange(0, 1);
					if (actor.x < camX << 8) {
						offset += 20;
					} else {
						offset += 156;
					}
					actor.reset(51, offset << 8, actor.y);
					actor.finish();
				}
			}
			if (isSelectable(actor)) {
				addDrawEntity(actor);
			}
		}
		// delayTicks counts down only in frames where no such actor was found, and is held at 0.
		if (found == 0) {
			if (Actor.delayTicks <= 0) {
				Actor.delayTicks = 0;
				return;
			} else {
				Actor.delayTicks--;
			}
		}
	}

	/**
	 * Linear search of the update list. A negative id returns null.
	 */
	static Actor findDrawEntity(int id) {
		if (id < 0) {
			return null;
		}
		for (int i = 0; i < drawCount; i++) {
			Actor actor = drawEntities[i];
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	/** Binary search over allActors, which is sorted by id. */
	static Actor findSortedEntity(int id) {
		if (id < 0) {
			return null;
		}
		// When ids are distinct, non-negative and ascending, id k sits at index k or lower, so the
		// search can start with high at id. For id 3, only indices 0 to 3 are searched.
		int high = RenderUtil.minOf(actorCount - 1, id);
		int low = 0;
		while (low <= high) {
			int mid = (low + high) / 2;
			int currentId;
			// Slots with id -1 are treated as larger than any id, so they must sit at the end of
			// allActors for the search to stay correct.
			if ((currentId = allActors[mid].id) == -1 || currentId > id) {
				high = mid - 1;
				continue;
			} else if (currentId < id) {
				low = mid + 1;
				continue;
			}
			return allActors[mid];
		}
		return null;
	}

	/**
	 * Refreshes the hero's and companion's boxes and their in-view flags, rebuilds the lists, then
	 * runs the updates.
	 */
	private static void updatePlayers() {
		if (hero!=null && hero.isAlive()) {
			// Boxes are refreshed before heroInView is set from hitBox. The lists are rebuilt
			// before updateScene so updates run over this frame's membership.
			hero.setPart(1);
			hero.setPart(0);
			hero.setPart(2);
			hero.refreshBox();
			heroInView = rectContainsRect(hero.hitBox, viewRect);
		}
		if (activeActor!=null && activeActor.isAlive()) {
			activeActor.setPart(0);
			activeActor.setPart(1);
			activeActor.refreshBox();
			companionInView = rectContainsRect(activeActor.hitBox, viewRect);
		}
		rebuildEntityLists();
		updateScene();
	}

	private static void refreshScene() {
		renderVisibleEntities();
	}

	/**
	 * Calls update with the graphics on each visible actor, which draws it. With showRectCheat it
	 * also draws ids, boxes and the hero's position.
	 */
	private static void renderVisibleEntities() {
		for (int i = 0; i < activeActorCount; i++) {
			activeActors[i].update(graphics);

			if (showRectCheat) {
				activeActors[i].setPart(3);
				int drawX = toScreenX(activeActors[i].bounds[0]);
				int drawY = toScreenY(activeActors[i].bounds[1]);
				setColor(-1);
				fillRect(drawX, drawY - 10, 20, 10);
				setColor(0);
				drawString(Integer.toString(activeActors[i].id), drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				if (activeActors[i].type == 1 && activeActors[i].hasCollision()) {
					// A type 1 actor with collision shows its box from params[5] to params[8]
					// around its position.
					int[] box = new int[4];
					box[0] = activeActors[i].x + activeActors[i].params[5];
					box[1] = activeActors[i].y + activeActors[i].params[6];
					box[2] = box[0] + activeActors[i].params[7];
					box[3] = box[1] + activeActors[i].params[8];
					drawBoxOf(box, 255);
				} else {
					drawBoxOf(activeActors[i].bounds, 255);
				}
				if (activeActors[i] == hero || activeActors[i] == hero.sidekick) {
					setColor(-1);
					drawX = toScreenX(activeActors[i].bounds[0]);
					drawY = toScreenY(activeActors[i].bounds[1]);
					fillRect(drawX, drawY, 30, 20);
					setColor(0);
					drawString(Integer.toString(activeActors[i].x >> 8), drawX, drawY, Graphics.TOP | Graphics.LEFT);
					drawString(Integer.toString(activeActors[i].y >> 8), drawX, drawY + 10, Graphics.TOP | Graphics.LEFT);
				}
				activeActors[i].setPart(1);
				drawBoxOf(activeActors[i].hurtBox, 65280);
				if (activeActors[i].type != 12) {
					activeActors[i].setPart(0);
				}
				drawBoxOf(activeActors[i].hitBox, 16711680);
				if (activeActors[i].type == 13) {
					drawBoxOf(activeActors[i].attackBox, 16711680);
				}
				graphics.setColor(16711680);
				graphics.drawRect(activeActors[i].screenX, activeActors[i].screenY, 1, 1);
				if (activeActors[i].type == 21) {
					graphics.drawRect(toScreenX(activeActors[i].params[2]), toScreenY(activeActors[i].params[3]), (activeActors[i].params[4] - activeActors[i].params[2]) >> 8, (activeActors[i].params[5] - activeActors[i].params[3]) >> 8);
				}
			}
		}
		renderOverlay();

		if (activeActor!=null && activeActor.isAlive()) {
			activeActor.drawDebug();
		}
	}

	/**
	 * In hero state 11 the cursor marks the companion's params[5] and params[6] point; otherwise
	 * updateStatusBar places it on the aim target.
	 */
	private static void renderOverlay() {
		if (hero.state == 11) {
			if (hero.companion!=null && (hero.companion.state == 2 || hero.companion.state == 3)) {
				if (cursor == null) {
					cursor = new Sprite(objectAnimations[14], toScreenX(hero.companion.params[5]), toScreenY(hero.companion.params[6]));
					cursor.setAnimation(9, 1);
					cueIndex = -1;
				} else {
					cursor.setAnimation(9, 1);
					cursor.setPosition(toScreenX(hero.companion.params[5]), toScreenY(hero.companion.params[6]));
				}
				cursor.setTransform(renderFlags);
				cursor.draw();
				return;
			}
		} else {
			updateStatusBar(hero.aimTarget);
		}
	}

	// Helper methods
	private static void updateStatusBar(Actor hoverTarget) {
		// Places the target cursor over the aimed actor. The offset depends on the actor type and
		// the hero's pose, and unlisted types return without placing it.
		bubbleTimer--;
		if (activeDialog != null) {
			return;
		}
		if (hero.isRiding() && hero.rideTargetId != -1) {
			return;
		}
		if (hoverTarget == null) {
			cueIndex = -1;
			return;
		}
		if (cursor == null) {
			cursor = new Sprite(objectAnimations[14], toScreenX(hoverTarget.x), toScreenY(hoverTarget.y));
			cursor.setAnimation(7, 1);
			cueIndex = -1;
		}
		// A new target restarts the intro animation; a finished intro switches to the looping one.
		if (cueIndex != hoverTarget.id) {
			cueIndex = hoverTarget.id;
			if (hoverTarget.type == 11) {
				cursor.setAnimation(7, 1);
			} else {
				cursor.setAnimation(10, 1);
			}
		} else if (cursor.isFinished()) {
			if (hoverTarget.type == 11) {
				cursor.setAnimation(8, -1);
			} else {
				cursor.setAnimation(11, -1);
			}
		}
		if (hero.state != 3) {
			cursor.update(frameTime);
		}
		int px = toScreenX(hoverTarget.x);
		int py = toScreenY(hoverTarget.y);
		if (hoverTarget.type == 11) {
			if (hoverTarget.params[2] > 0 && hoverTarget.params[2] != 100) {
				py += 0 * hoverTarget.params[2] / 100;
			} else {
				py += 0;
			}
		} else if (hoverTarget.type == 1) {
			if (hoverTarget.state == 37 || hoverTarget.state == 36 || hoverTarget.state == Actor.DEAD || hoverTarget.state == 35) {
				return;
			}
			if (hero.isRiding()) {
				cursor.setAnimation(27, -1);
			} else if (hero.isHanging()) {
				cursor.setAnimation(11, -1);
			} else if (hero.isAiming()) {
				cursor.setAnimation(29, -1);
			} else {
				cursor.setAnimation(28, -1);
			}

			// The aim cursor is held at its middle frame while bubbleTimer is 0 or more and mask
			// 16416 is not held.
			if (cursor.animation == 28 && bubbleTimer >= 0 && !isKeyDown(16416)) {
				cursor.setFrame(cursor.getFrameCount() / 2);
			}
			if (hoverTarget.state == 40) {
				if (hoverTarget.facesLeft()) {
					px += 33;
				} else {
					px -= 33;
				}
				py += 17;
			}
			// params[11] scales the offsets as a percentage: 50 gives -15 pixels instead of -30.
			if (hoverTarget.params[11] > 0 && hoverTarget.params[11] != 100) {
				if (hoverTarget.facesLeft()) {
					px -= 2 * hoverTarget.params[11] / 100;
				} else {
					px += 2 * hoverTarget.params[11] / 100;
				}
				if (hero.isRiding()) {
					py += -48 * hoverTarget.params[11] / 100;
				} else {
					py += -30 * hoverTarget.params[11] / 100;
				}
			} else {
				if (hoverTarget.facesLeft()) {
					px -= 2;
				} else {
					px += 2;
				}
				if (hoverTarget.isOffset()) {
					px -= 18;
				}
				if (hero.isRiding()) {
					py -= 48;
				} else if (hero.isHanging()) {
					py = toScreenY(hoverTarget.bounds[1]) + 15;
				} else {
					py -= 30;
				}
			}
		} else if (hoverTarget.type == 19) {
			py -= 24;
		} else if (hoverTarget.type == 22) {
			int delta = 0;
			if (hoverTarget.state == 6 || hoverTarget.state == 20 || hoverTarget.isSpecialState()) {
				cursor.setAnimation(11, -1);
				delta = -10;
				if (hoverTarget.isSpecialState()) {
					delta = -10;
				}
				if (hoverTarget.params[19] > 0) {
					delta = -10 * hoverTarget.params[19] / 100;
				}
				py += delta;
			} else {
				cursor.setAnimation(12, -1);
				delta = -20;
				if (hoverTarget.params[19] > 0) {
					delta = -20 * hoverTarget.params[19] / 100;
				}
				py += delta;
			}
		} else if (hoverTarget.type == 21) {
			py -= 10;
		} else if (hoverTarget.type == 12) {
			py -= 0;
		} else if (hoverTarget.type == 27) {
			py -= 25;
		} else if (hoverTarget.type == 31) {
			py -= 30;
		} else {
			return;
		}
		cursor.setPosition(px, py);
		if (hero.targetId != -1 && (hoverTarget.type != 11 || hudDirty)) {
			hudDirty = false;
			cursor.resetAnimation();
		}
		Actor.cursorHighlight = false;
		// Frames 85 and 86 set Actor.cursorHighlight for the rest of the frame.
		if (cursor.getFrame() == 86 || cursor.getFrame() == 85) {
			Actor.cursorHighlight = true;
		}
	}

	/**
	 * rect holds fixed-point [left, top, right, bottom]; it is drawn as an outline in screen
	 * pixels.
	 */
	private static void drawBoxOf(int[] rect, int color) {
		setColor(color);
		drawRect(toScreenX(rect[0]), toScreenY(rect[1]), rect[2] - rect[0] >> 8,
				rect[3] - rect[1] >> 8);
	}

	private static void clearAllActors() {
		// Also empties the first 1000 slots of Actor.pool.
		removeAllActors();
		for (int i = 0; i < 1000; i++) {
			Actor.pool[i] = null;
			Actor.poolCount = 0;
		}
	}

	private static void removeAllActors() {
		// Every actor is released before its slot is cleared.
		for (int i = 0; i < actorCount; ++i) {
			allActors[i].release();
			allActors[i] = null;
		}
		actorCount = 0;
	}

	/**
	 * Lower layers come first; within a layer, smaller y comes first.
	 */
	private static boolean isLowerPriority(Actor actor, Actor other) {
		if (actor.layer < other.layer) {
			return true;
		}
		return (actor.layer == other.layer) && (actor.y < other.y);
	}

	static void addActor(Actor actor) {
		// Actors past 1500 are dropped without notice.
		if (actorCount < 1500) {
			allActors[actorCount] = actor;
			++actorCount;
		}
	}

	/**
	 * Orders allActors by id with repeated swaps, from startIndex on.
	 */
	private static void sortActorsFrom(int startIndex) {
		for (int i = startIndex; i < actorCount - 1; ++i)
			for (int j = i; j < actorCount; ++j)
				if ((allActors[i].id > allActors[j].id) || (allActors[i].id == -1)) {
					Actor tmp = allActors[i];
					allActors[i] = allActors[j];
					allActors[j] = tmp;
				}
	}

	private static void compactActors() { // Drops actors flagged with 0x8000
		// Survivors keep their order, so the id order stays valid.
		if (needsCompact) {
			int alive = 0;
			for (int i = 0; i < actorCount; ++i) {
				if ((allActors[i].flags & 0x8000) != 0) {
					allActors[i].release();
					allActors[i] = null;
				} else {
					if (alive != i) {
						allActors[alive] = allActors[i];
						allActors[i] = null;
					}
					++alive;
				}
			}
			actorCount = alive;
		}
		needsCompact = false;
	}

	/**
	 * Codes -1 to -8 take bits 10 to 17, digits bits 0 to 9, star bit 18 and hash bit 19. Other
	 * codes give 0 and are ignored.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case -1:
			return 1024;
		case -2:
			return 2048;
		case -3:
			return 4096;
		case -4:
			return 8192;
		case -5:
			return 16384;
		case -6:
			return 32768;
		case -7:
			return 65536;
		case -8:
			return 131072;
		case KEY_POUND:
			return KEY_MASK_HASH;
		case KEY_STAR:
			return KEY_MASK_STAR;
		case KEY_NUM0:
			return KEY_MASK_0;
		case KEY_NUM1:
			return KEY_MASK_1;
		case KEY_NUM2:
			return KEY_MASK_2;
		case KEY_NUM3:
			return KEY_MASK_3;
		case KEY_NUM4:
			return KEY_MASK_4;
		case KEY_NUM5:
			return KEY_MASK_5;
		case KEY_NUM6:
			return KEY_MASK_6;
		case KEY_NUM7:
			return KEY_MASK_7;
		case KEY_NUM8:
			return KEY_MASK_8;
		case KEY_NUM9:
			return KEY_MASK_9;
		default:
			return 0;
		}
	}

	// Cheat helpers
	private static void applyCheat(int cheat) {
		switch (cheat) {
		case 0: {
			// Cheats 0, 8 and 9 only act when currentState is 17. Elsewhere they return without a
			// message.
			if (currentState != 17) {
				return;
			}
			fastMoveCheat = !fastMoveCheat;
			if (!fastMoveCheat) {
				// Turning free move off resets the hero to state 1, layer 20 and full-map bounds,
				// and drops its targets.
				hero.velocityX = 0;
				hero.velocityY = 0;
				hero.state = 1;
				hero.setAction(0, -1);
				hero.layer = 20;
				Player2.moveBounds[0] = 0;
				Player2.moveBounds[1] = 0;
				Player2.moveBounds[2] = mapMetrics[2];
				Player2.moveBounds[3] = mapMetrics[3];
				hero.primaryTarget = null;
				hero.secondaryTarget = null;
				currentScreen = null;
			}
			debugMessage = debugOptionNames[cheat];
			if (!fastMoveCheat) {
				debugMessage = ((debugMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 1: {
			showRectCheat = !showRectCheat;
			debugMessage = debugOptionNames[cheat];
			if (!showRectCheat) {
				debugMessage = ((debugMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 2: {
			showPhysicsCheat = !showPhysicsCheat;
			debugMessage = debugOptionNames[cheat];
			if (!showPhysicsCheat) {
				debugMessage = ((debugMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 3: {
			showWaysCheat = !showWaysCheat;
			debugMessage = debugOptionNames[cheat];
			if (!showWaysCheat) {
				debugMessage = ((debugMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 4: {
			goldenCheat = !goldenCheat;
			debugMessage = debugOptionNames[cheat];
			if (!goldenCheat) {
				debugMessage = ((debugMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 5: {
			return;
		}
		case 6: {
			return;
		}
		case 7: {
			debugMessage = debugOptionNames[cheat];
			messageTimer = 30;
			allLevelsUnlocked = true;
			// Cheat 7 unlocks everything: unlockedCount becomes 11 and every levelUnlocked entry
			// true. It is not saved here.
			unlockedCount = levelThemes.length;
			for (int i = 0; i < levelUnlocked.length; ++i) {
				levelUnlocked[i] = true;
			}
			break;
		}
		case 8: {
			if (currentState != 17) {
				return;
			}
			debugMessage = debugOptionNames[cheat];
			messageTimer = 30;
			// Cheats 8 and 9 jump to the level-complete and level-failed sequences.
			startNewGame();
			return;
		}
		case 9: {
			if (currentState != 17) {
				return;
			}
			debugMessage = debugOptionNames[cheat];
			messageTimer = 30;
			continueGame();
			return;
		}
		}
	}

	/**
	 * Closes the menu and shows "Close Cheat" for 30 frames.
	 */
	private static void closeCheatMenu() {
		cheatEntering = false;
		cheatMenuOpen = false;
		debugMessage = "Close Cheat";
		messageTimer = 30;
	}

	private static void updateCheatInput() {
		// Star toggles free move while the menu is open. Hash either starts entry when the menu is
		// closed or applies a cheat.
		if (isKeyHeld(KEY_MASK_STAR)) {
			if (cheatMenuOpen) {
				applyCheat(0);
			}
		} else if (isKeyHeld(KEY_MASK_HASH)) {
			// Starting entry returns at once, so the '#' press itself is never matched against
			// inputMasks.
			if (!cheatMenuOpen) {
				cheatEntering = true;
				cheatCursor = 0;
				return;
			}
			for (int i = 0; i < cheatMasks.length; ++i) {
				// lastPressed still holds the press before the hash, because updateKeyState
				// records it before taking new presses, so a digit followed by hash applies that
				// digit's cheat. No match closes the menu.
				if ((lastPressed & cheatMasks[i]) != 0) {
					applyCheat(i);
					return;
				}
			}
			closeCheatMenu();
		}

		if (cheatEntering) {
			// Each digit must be the next one in inputMasks; any other press cancels entry.
			if (isKeyHeld(inputMasks[cheatCursor])) {
				++cheatCursor;
				if (cheatCursor >= inputMasks.length) {
					cheatMenuOpen = true;
					cheatEntering = false;
					cheatCursor = 0;
					debugMessage = "Open Cheat";
					messageTimer = 30;
					return;
				}
			} else if (anyKeyHeld()) {
				cheatEntering = false;
				cheatCursor = 0;
			}
		}
	}

	// Key state management
	private static void updateKeyState() {
		// Runs once per frame before the state update, turning the callbacks' collected masks into
		// this frame's sets.
		if (keysPressed != 0) {
			lastPressed = keysPressed;
			framesSincePress = 0;
		}
		++framesSincePress;

		if (keysDown != keysHeld) {
			holdFrames = -1;
		}
		if (keysDown != 0) {
			++holdFrames;
		}

		keysDown = keysHeld;
		// A key pressed and released within the same frame never appears in keysPressed.
		keysPressed = pendingPressed & ~pendingReleased;
		keysHeld &= ~pendingReleased;

		pendingPressed = 0;
		pendingReleased = 0;
	}

	// Canvas key callbacks
	protected final void keyPressed(int keyCode) {
		// The press shows in keysDown and keysHeld at once; keysPressed sees it only after the
		// next updateKeyState.
		pendingPressed |= keyCodeToMask(keyCode);
		keysDown |= pendingPressed;
		keysHeld |= pendingPressed;
	}

	protected final void keyReleased(int keyCode) {
		// Held state drops at once; the release is also kept for the next updateKeyState.
		pendingReleased |= keyCodeToMask(keyCode);
		keysHeld &= ~pendingReleased;
	}

	// Input helpers
	public static boolean isKeyDown(int mask) {
		// Tests keys held as of this frame.
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int mask) {
		// Tests keys newly pressed this frame, not keys being held.
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	// Same keys pressed again within 5 frames of the previous press
	public static boolean isKeyTapped(int mask) {
		// Also needs the exact same press mask as the previous press.
		if ((keysPressed & mask) != 0 && keysPressed == lastPressed
				&& framesSincePress < 5) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyHeld() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public static void clearKeyState() {
		// Drops every key state, including presses not yet latched.
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	public static void releaseKey(int mask) {
		// Drops the keys from this frame's down and pressed sets. keysHeld is left alone, so a key
		// still held shows as down again next frame.
		keysDown &= ~mask;
		keysPressed &= ~mask;
	}

	// Rect / geometry helpers
	public static void zeroRect(int[] rect) {
		// rectsIntersect treats an all-zero rectangle as empty.
		rect[0] = 0;
		rect[2] = 0;
		rect[1] = 0;
		rect[3] = 0;
	}

	public static int toScreenX(int worldX) {
		// Uses layer 1's camera position, which updateCamera sets to camX.
		return (worldX >> 8) - Sprite.getCameraX(1);
	}

	public static int toScreenY(int worldY) {
		return (worldY >> 8) - Sprite.getCameraY(1);
	}

	public static int clamp(int value, int min, int max) {
		// Assumes min is not above max; otherwise max wins.
		return Math.min(Math.max(value, min), max);
	}

	private static boolean inRange(int value, int a, int b) {
		// Accepts the bounds in either order, inclusive.
		if (a < b) {
			return value >= a && value <= b;
		}
		return value >= b && value <= a;
	}

	public static boolean overlapsRange(int x, int y, int x1, int y1,
			int x2, int y2) {
		// True when (x, y) lies in the box between the two corners, in either order.
		if (!inRange(x, x1, x2)) {
			return false;
		}
		return inRange(y, y1, y2);
	}

	public static boolean pointInRect(int x, int y, int[] r) {
		// r holds [left, top, right, bottom], inclusive.
		if (!inRange(x, r[0], r[2])) {
			return false;
		}
		return inRange(y, r[1], r[3]);
	}

	public static boolean rectsIntersect(int[] a, int[] b) {
		// Rectangles are [left, top, right, bottom], inclusive; an all-zero one never intersects.
		if (a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0) {
			return false;
		}
		if (b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0) {
			return false;
		}
		if (a[0] <= b[2] && a[2] >= b[0]) {
			return a[1] <= b[3] && a[3] >= b[1];
		}
		return false;
	}

	public static boolean rangesIntersect(int a1, int a2, int a3, int a4,
			int b1, int b2, int b3, int b4) {
		// Same overlap test as rectsIntersect with separate values and no empty case.
		if (a1 <= b3 && a3 >= b1) {
			return a2 <= b4 && a4 >= b2;
		}
		return false;
	}

	public static boolean rectContainsRect(int[] inner, int[] outer) {
		// True when inner lies wholly inside outer, edges included.
		return inner[0] >= outer[0] && inner[1] >= outer[1]
				&& inner[2] <= outer[2] && inner[3] <= outer[3];
	}

	public static boolean isTargetInReach(Actor attacker, Actor player) {
		// Only type 2 actors count. The target's box 0 is refreshed before the test.
		if (attacker != null && player != null) {
			if (attacker.type != 2) {
				return false;
			}
			player.setPart(0);
			return isActorInRect(attacker, player.hitBox);
		}
		return false;
	}

	public static boolean isActorInRect(Actor actor, int[] r) {
		if (actor != null && r != null) {
			// Tests the segment from the point given by params[1] and params[2], shifted to fixed
			// point, to the actor's current position against r.
			if (actor.type != 2) {
				return false;
			}
			int worldX = actor.params[1] << 8;
			int worldY = actor.params[2] << 8;
			int w = r[2] - r[0];
			int h = r[3] - r[1];
			return boxesOverlap(worldX, worldY, actor.x, actor.y, r[0], r[1], w, h);
		}
		return false;
	}

	// Segment (x1,y1)-(x2,y2) against the box at (rx,ry) with size rw x rh
	public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int rx,
			int ry, int rw, int rh) {
		// Cheap rejections when both ends lie beyond the same side.
		if (x1 < rx && x2 < rx) {
			return false;
		}
		if (y1 < ry && y2 < ry) {
			return false;
		}
		if (y1 > ry + rh && y2 > ry + rh) {
			return false;
		}
		if (x1 > rx + rw && x2 > rx + rw) {
			return false;
		}
		return segmentHitsRect(x1, y1, x2, y2, rx, ry, rw, rh) != 0;
	}

	private static int approxDistance(int dx, int dy) {
		// Octagonal estimate, max + min - min/2 - min/4 + min/8. For dx 30 and dy 40 it gives 70 -
		// 15 - 7 + 3 = 51 against a true 50.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int smaller = dx > dy ? dy : dx;
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
	}

	public static int distanceBetween(int x1, int y1, int x2, int y2) {
		// Fixed-point coordinates are turned into pixels first, so the result is in pixels.
		return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
	}

	public static int actorDistance(Actor a, Actor b) {
		return distanceBetween(a.x, a.y, b.x, b.y);
	}

	// World / map helpers
	public static int tileAtPixel(int px, int py) {
		// Returns the stored byte plus one; any point off the map gives 2.
		if (px < 0 || px >= mapMetrics[2] || py < 0
				|| py >= mapMetrics[3]) {
			return 2;
		}
		int tx = px / 15;
		int ty = py / 15;
		return mapTiles[tx + ty * mapMetrics[0]] + 1;
	}

	public static int tileAt(int tx, int ty) {
		// Same lookup by tile column and row.
		if (tx < 0 || tx >= mapMetrics[0] || ty < 0
				|| ty >= mapMetrics[1]) {
			return 2;
		}
		return mapTiles[tx + ty * mapMetrics[0]] + 1;
	}

	public static boolean setTile(int tx, int ty, int tileValue) {
		// Stores the value minus one, the inverse of tileAt. Off-map writes are refused.
		if (tx < 0 || tx >= mapMetrics[0] || ty < 0
				|| ty >= mapMetrics[1]) {
			return false;
		}
		mapTiles[tx + ty * mapMetrics[0]] = (byte) (tileValue - 1);
		return true;
	}

	private static void drawDialog() {
		// Full-screen caption mode: shows line dialogIndex on black and steps through to
		// dialogLast, closing the dialog after the last.
		if (dialogIndex == -1 || dialogLast == -1 || dialogDelay == -1
				|| activeDialog == null) {
			return;
		}
		setColor(0);
		fillRect(0, 0, 176, 220);
		uiAnimations[5].setPalette(2);
		String dialogText = null;
		if (useLocalizedLines) {
			dialogText = getText(dialogIndex);
		} else {
			dialogText = textLines[dialogIndex];
		}
		short[] wrapped = uiAnimations[5].wrap(dialogText, 156, 180);
		uiAnimations[5].drawWrapped(RenderUtil.graphics, dialogText, wrapped, 88, 110, 0,
				100, Graphics.HCENTER | Graphics.VCENTER);
		// Delay 0 waits for mask 16416 before the next line.
		if (dialogDelay == 0) {
			if (isBlinkOn()) {
				MenuList.drawTitle(38, 0, 1, 0, 0);
			}
			activeDialog.advance();
			if (!isKeyHeld(16416)) {
			} else if (dialogIndex < dialogLast) {
				++dialogIndex;
				return;
			} else {
				dialogDelay = -1;
				dialogLast = -1;
				dialogIndex = -1;
				activeDialog.close();
				return;
			}
		} else if (dialogDelay-- > 0) {
			activeDialog.advance();
			return;
		} else if (dialogDelay < 0) {
			if (dialogIndex < dialogLast) {
				++dialogIndex;
				return;
			} else {
				dialogDelay = -1;
				dialogLast = -1;
				dialogIndex = -1;
				activeDialog.close();
				return;
			}
		}
	}

	private static void updateFade() {
		// Mode 1 opens by one level per frame and then ends. Mode 2 closes and holds at 16.
		switch (fadeBarMode) {
		case 1:
			--fadeBarLevel;
			if (fadeBarLevel <= 0) {
				fadeBarLevel = 0;
				fadeBarMode = 0;
				return;
			}
			break;
		case 2:
			++fadeBarLevel;
			if (fadeBarLevel >= 16) {
				fadeBarLevel = 16;
			}

			break;
		}
	}

	public static void startFadeIn() {
		// Bars start open and close over 16 frames.
		fadeBarMode = 2;
		fadeBarLevel = 0;
	}

	public static void startFadeOut() {
		// Bars start closed and open over 16 frames.
		fadeBarMode = 1;
		fadeBarLevel = 16;
	}

	private static void drawFade(Graphics g) {
		if (fadeBarMode == 0) {
			return;
		}
		setColor(0);
		// fadeBarLevel runs 0-16, and each bar covers up to 110 px, half the 220 px screen. At level
		// 8 each bar is 55 px. The extra bottom row closes the gap at full cover.
		int fadeHeight = 110 * fadeBarLevel / 16;
		fillRect(g, 0, 0, 176, fadeHeight);
		fillRect(g, 0, 220 - fadeHeight - 1, 176, fadeHeight + 1);
	}

	public static void showHurtBorder(int value) {
		// The red border shows for this many rendered frames.
		hurtFlashFrames = value;
	}

	private static void drawFlashBorder(int baseColor) {
		// Alpha goes 50, 40, 30, 20, 10, then 60, so the first frame uses 255 × 50 / 100 = 127.
		flashPhase -= 10;
		if (flashPhase <= 0) {
			flashPhase = 60;
		}
		int alpha = (255 * flashPhase / 100) << 24;
		setArgbColor(alpha | baseColor);
		fillAlphaRect(graphics, 3, 0, 170, 3);
		fillAlphaRect(graphics, 3, 217, 170, 3);
		fillAlphaRect(graphics, 0, 0, 3, 220);
		fillAlphaRect(graphics, 173, 0, 3, 220);
	}

	public static void spawnRandomActor() {
		// Picks a size from 1 to 4 and a 44 by 55 corner area: edge 0 top-left, 1 bottom-left, 2
		// top-right, 3 bottom-right. The actor goes on layer 100.
		int size = randomRange(1, 4);
		int edge = randomRange(0, 3);
		int x = randomRange(0, 44);
		int y = randomRange(0, 55);
		switch (edge) {
		case 1:
			y = randomRange(165, 220);
			break;
		case 2:
			x = randomRange(132, 176);
			break;
		case 3:
			x = randomRange(132, 176);
			y = randomRange(165, 220);
			break;
		default:
			break;
		}
		spawnActor(size, 0, x, y, 100);
	}

	public static void spawnActor(int size, int id, int x, int y,
			int layer) {
		// Creates a type 0x10 actor carrying the map size. id becomes its state, and id 0 counts
		// toward the cap of 3.
		if (!bloodEnabled) {
			return;
		}
		if (id == 0 && bloodCount >= 3) {
			return;
		}
		short[] data = new short[7];
		data[0] = 0x10;
		data[1] = -1;
		data[2] = (short) mapMetrics[2];
		data[3] = (short) mapMetrics[3];
		data[4] = (short) size;
		data[5] = (short) x;
		data[6] = (short) y;
		Actor blood;
		if ((blood = Actor.create(0x10, data)) != null) {
			blood.state = id;
			blood.layer = layer;
			if (id == 0) {
				++bloodCount;
			}
		}
	}

	public static int stepGauge(int keyMask, int minValue, int maxValue,
			int step) {
		// Min and max are only read when gaugeRestart is set. Otherwise the previous gauge continues.
		if (gaugeRestart) {
			// Button-mash gauge: it drops by one per call and rises by step on each tap. It
			// returns 1 at the maximum (and restarts on the next call), 0 when empty and 2
			// otherwise. Starting at 50 with step 5, a tap on every call gains 4.
			frameCounter = minValue;
			gaugeMax = maxValue;
			gaugeValue = frameCounter;
			gaugeRestart = false;
		}
		--gaugeValue;
		if (isKeyTapped(keyMask)) {
			gaugeValue += step;
		}
		if (gaugeValue >= gaugeMax) {
			gaugeValue = gaugeMax;
			gaugeRestart = true;
			return 1;
		}
		if (gaugeValue <= 0) {
			gaugeValue = 0;
			return 0;
		}
		return 2;
	}

	public static void setCameraSlowdown(int value) {
		// Zero or negative values switch the slowdown off.
		if (value <= 0) {
			scaleDivisor = 1;
			scaleEnabled = false;
			return;
		}
		scaleDivisor = value;
		scaleEnabled = true;
	}

	public static void clearCameraSlowdown() {
		scaleEnabled = false;
		scaleDivisor = 1;
	}

  // Splits the packed animation table into one byte slice per animation
  // parameter; each slice is followed by the 16-bit offset of its component list.
  private static void loadAnimData( byte[] data ) {
    short count;
    int pos;
    pos = 0;
    // The first byte is the animation count. Each animation has a 16-bit duration, a parameter
    // count and two skipped bytes.
    count = data[pos++];
    animFrames = new byte[count][][];
    animDurations = new short[count];
    for ( int a = 0; a < count; a++ ) {
      animDurations[a] = ( short )( data[pos] & 0xFF | ( data[pos + 1] & 0xFF ) << 8 );
      pos += 2;
      byte paramCount = data[pos++];
      pos += 2;
      animFrames[a] = new byte[paramCount][];

      int[] componentOffsets = new int[paramCount];

      for ( int p = 0; p < paramCount; p++ ) {
        // Each parameter: a type byte, a skipped byte, two more bytes for types 2 and 3, then a
        // component count and its components.
        int paramStart = pos;
        byte paramType = data[pos++];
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

        // Each component: two skipped bytes and a field count, then fields whose sizes depend on
        // their codes.
        for ( int c = 0; c < componentCount; c++ ) {

          pos += 2;
          byte fieldCount = data[pos++];

          for ( int pc = 0; pc < fieldCount; pc++ ) {
            byte componentType = data[pos++];

            // Codes from 100 up are custom parameters whose sizes come from paramSizes.
            if ( componentType >= 100 ) {
              subSize = paramSize( componentType );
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
                // Codes 34, 35 and 36 take 4, 6 and 8 bytes; 37, 38 and 39 take 2, 4 and 6.
                pos += ( ( componentType - 34 ) % 3 + 1 << 1 ) + 2;
                break;
              case 37:
              case 38:
              case 39:
                pos += ( componentType - 34 ) % 3 + 1 << 1;
                break;
              default:
                break;
              }

            }
          }

        }

        int paramLen = pos - paramStart;
        // Each slice gets two extra bytes holding the offset of its component list, low byte
        // first.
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
    // Also drops the dialog, which may reference the animation data.
    animFrames = null;
    animDurations = null;
    activeDialog = null;
  }

  static int paramSize( int code ) {
    // Codes must be from 100 to 116, the range paramSizes covers.
    return paramSizes[( code - 100 )];
  }

  // Starts the screen effect over the full screen with default parameters.
  public static void openPanel( int duration ) {
    // Full screen, from 0 to 100.
    openPanelAt( duration, 100, 0, 0, 176, 220 );
  }

  // Starts the screen effect in the given screen rectangle.
  private static void openPanelAt( int duration, int to, int x, int y, int w, int h ) {
    // The effect always starts from 0.
    startEffect( duration, 0, to, x, y, w, h );
  }

  // Starts the screen effect in a region; a duration of 0 means 20 frames,
  // a negative one does nothing.
  public static void startEffect( int duration, int from, int to, int x, int y, int w, int h ) {
    // The effect runs hudFrame frames, after which updateEffect stops it.
    if ( duration < 0 ) {
      return;
    } else if ( duration == 0 ) {
      hudFrame = 20;
    } else {
      hudFrame = duration;
    }

    RenderUtil.beginFx( 0 );
    RenderUtil.setRegion( x, y, w, h );
    RenderUtil.setEffectParams( from, to, 1 );
    effectFrame = 0;
    effectRunning = true;
  }

  // Stops the screen effect.
  private static void stopEffect() {
    // Ends effect channel 0 and clears shared effect state.
    RenderUtil.endFx( 0 );
    RenderUtil.clearFx();
    effectRunning = false;
  }

  // Starts the full-screen flash effect.
  public static void startFlash() {
    // Covers the whole 176 by 220 screen.
    startFlashArea( 0, 0, 176, 220 );
  }

  // Starts the flash effect for a specific rectangle.
  private static void startFlashArea( int x, int y, int w, int h ) {
    // Flash uses effect channel 4 and restarts effectFrame.
    RenderUtil.beginFx( 4 );
    RenderUtil.setRegion( x, y, w, h );
    flashRunning = true;
    effectFrame = 0;
  }

  // Ends the flash effect.
  private static void stopFlash() {
    // Also clears effectFrame, which the flash and the effect share.
    RenderUtil.endFx( 4 );
    RenderUtil.clearFx();
    flashRunning = false;
    effectFrame = 0;
  }

  // Applies the running effect with the current render flags.
  private static void renderEffect() {
    // Applies the running effect with the current render flags.
    if ( effectRunning || flashRunning ) {
      RenderUtil.applyEffect( RenderUtil.renderFlags );
    }
  }

  // Advances the generic effect and flash effect.
  private static void updateEffect() {
    // The effect steps on every call; the flash adds its dither frame afterwards.
    if ( effectRunning ) {
      RenderUtil.stepEffect( RenderUtil.graphics );
    }
    if ( flashRunning ) {
      effectFrame++;
      // Increment comes before the draw, so ditherPatterns[0] is never shown. Ending the flash also
      // ends the generic effect.
      if ( effectFrame >= ditherPatterns.length ) {
        stopFlash();
        stopEffect();
      } else {
        RenderUtil.drawEffectFrame( RenderUtil.graphics, ditherPatterns[effectFrame] & effectMask );
      }
    } else if ( effectRunning ) {
      effectFrame++;
      if ( effectFrame >= hudFrame ) {
        stopEffect();
      }
    }
  }

  // Starts the blur/fade effect.
  private static void startFade() {
    // A second call while the blur runs does nothing.
    if ( fadeActive ) {
      return;
    }

    blurStep = 0;
    RenderUtil.beginFade();
    fadeActive = true;
  }

  // Stops the blur/fade effect and clears its render state.
  private static void resetFade() {
    // render switches screens when fadeActive and fadePeak are both set, so clearing them here
    // stops that switch.
    blurTable = null;
    blurStep = 0;
    fadePeak = false;
    fadeActive = false;
  }

  // Advances the blur fade profile and resets automatically after it ends.
  private static void updateBlur() {
    // Waits for RenderUtil's fade to finish and for both shared pixel buffers to exist.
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

    // fadePeak is true only on the update of step 10, which render uses to change screen.
    if ( blurStep == 10 ) {
      fadePeak = true;
    } else {
      fadePeak = false;
    }


    if ( blurStep < 10 ) {
      // The radius is 1 at step 0, 27 at step 9, 30 at step 10, and back to 3 at step 19.
      fadeLevel = 1 + 29 * blurStep / 10;
    } else {
      fadeLevel = 1 + 29 * ( 20 - blurStep ) / 10;
    }

    blurStep++;

    if ( blurStep >= 20 ) {
      resetFade();
    }
  }

  // Box-blurs each row horizontally with the given radius and writes the
  // result transposed, so a second call blurs the other direction.
  private static void blurRows( int[] srcPixels, int[] dstPixels, int w, int startRow, int endRow, int radius ) {
    if ( blurTable == null ) {
      // 0x3d00 entries cover diameters up to 61 times 256, which matches the largest radius, 30.
      blurTable = new byte[0x3d00];
    }
    final int maxX = w - 1;
    final int diameter = radius + radius + 1;
    {
      if ( blurRadius != radius ) {
        for ( int i = 0; i < diameter * 0x100; i++ ) {
          // Entry i holds i / diameter, so a channel sum divides by a table lookup.
          blurTable[i] = ( byte )( i / diameter );
        }
        blurRadius = radius;
      }
    }

    int base = startRow * w;
    for ( int y = startRow; y < endRow; y++ ) {
      int dstPos = y - startRow;
      int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

      for ( int k = -radius; k <= radius; k++ ) {
        // Edge pixels are repeated past the row ends.
        int index = base + ( k < 0 ? 0 : ( k > maxX ? maxX : k ) );
        int source = srcPixels[index];
        sumA += ( source >> 0x18 ) & 0xff;
        sumR += ( source >> 0x10 ) & 0xff;
        sumG += ( source >> 0x8 ) & 0xff;
        sumB += source & 0xff;
      }

      for ( int x = 0; x < w; x++ ) {
        dstPixels[dstPos] = ( blurTable[sumA] & 0xff ) << 0x18 | ( blurTable[sumR] & 0xff ) << 0x10
            | ( blurTable[sumG] & 0xff ) << 0x8 | ( blurTable[sumB] & 0xff );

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

        sumA += ( ( addColor >> 0x18 ) & 0xff ) - ( ( subColor >> 0x18 ) & 0xff );
        // R and G are differenced in place and shifted afterwards, giving the same change as
        // taking each channel out first.
        sumR += ( addColor & 0xff0000 ) - ( subColor & 0xff0000 ) >> 0x10;
        sumG += ( addColor & 0xff00 ) - ( subColor & 0xff00 ) >> 0x8;
        sumB += ( addColor & 0xff ) - ( subColor & 0xff );

        // Output is written one column at a time (stride endRow - startRow), which transposes the
        // tile.
        dstPos += endRow - startRow;
      }
      base += w;
    }
  }

  // Applies the blur into the given graphics surface by tiled passes.
  private static void renderBlur( Graphics g ) {
    // Blurs the back buffer in horizontal bands as tall as bufferA holds for a 176-pixel width.
    // Each band is blurred, transposed, blurred again, transposed back and drawn.
    if ( !fadeActive ) {

      return;
    }

    int tileHeight;
    if ( ( tileHeight = FontMetrics.bufferA.length / 176 ) < 1 ) {
      resetFade();
      return;
    }
    int tileCount = 220 / tileHeight;
    for ( int region = 0; region < tileCount; region++ ) {
      int yBase = region * tileHeight;
      copyPixels( getBackBuffer(), FontMetrics.bufferA, 0, 176, 0, yBase, 176, tileHeight );

      blurRows( FontMetrics.bufferA, FontMetrics.bufferB, 176, 0, tileHeight, fadeLevel );

      blurRows( FontMetrics.bufferB, FontMetrics.bufferA, tileHeight, 0, 176, fadeLevel );

      drawPixels( g, FontMetrics.bufferA, 0, 176, 0, yBase, 176, tileHeight, true );
    }

    // The last band covers rows left over when 220 is not a multiple of the band height.
    int remY = tileCount * tileHeight, remH;
    if ( ( remH = 220 - remY ) != 0 ) {
      copyPixels( getBackBuffer(), FontMetrics.bufferA, 0, 176, 0, remY, 176, remH );

      blurRows( FontMetrics.bufferA, FontMetrics.bufferB, 176, 0, remH, fadeLevel );

      blurRows( FontMetrics.bufferB, FontMetrics.bufferA, remH, 0, 176, fadeLevel );

      drawPixels( g, FontMetrics.bufferA, 0, 176, 0, remY, 176, remH, true );
    }
  }

  // Scales the alpha byte of a frame by a percentage.
  static void scaleAlpha( FontMetrics font, int index, int scale ) {
    // Skips magenta pixels. Alpha 200 at scale 50 becomes 100.
    if ( index < 0 || index > font.frameCount ) {
      return;
    }
    for ( int loop = 0; loop < font.frames[index].length; loop++ ) {
      if ( ( font.frames[index][loop] & 0xffffff ) == 0xff00ff ) {
        continue; // transparent color
      }
      int alpha = font.frames[index][loop] >> 24;
      alpha = ( alpha & 0xff ) * scale / 100;
      font.frames[index][loop] &= 0xffffff;
      font.frames[index][loop] |= ( alpha & 0xff ) << 24;
    }
  }

  // Advances and renders the falling particles, with wind gusts and a
  // particle count that grows and shrinks over time.
  private static void renderSnow( Graphics g, int color ) {
    snowTick++;
    // Every snowInterval frames the particles switch between falling and thinning out, and a new
    // interval is drawn from snowBase.
    if ( snowTick >= snowInterval ) {
      snowTick = 0;
      snowInterval = snowBase[RenderUtil.randomRange( 0, 3 )];
      snowEnabled = ( snowEnabled ? false : true );
    }

    if ( !snowInitialized ) {
      // The first call after a reset scatters all 120 particles over the view.
      for ( int i = 0; i < 120; i++ ) {
        snowX[i] = RenderUtil.nextRandom() % 100 * 176 / 100 + camX;
        snowY[i] = RenderUtil.nextRandom() % 100 * 220 / 100 + camY;
        snowSpeed[i] = RenderUtil.nextRandom() % 5 - 5;
        snowKind[i] = ( byte )( RenderUtil.nextRandom() % 2 );
      }
      snowInitialized = true;
    }
    // snowCount is the number of active particles. It grows by one per frame up to 120 while
    // falling and shrinks to 0 otherwise, so the arrays need 120 slots.
    if ( snowEnabled == true ) {
      snowCount++;
      if ( snowCount >= 120 ) {
        snowCount = 120;
      }
    } else {
      snowCount--;
      if ( snowCount <= 0 ) {
        snowCount = 0;
      }
    }

    g.setColor( color );

    // After each gust, the force eases back to 0 by one unit every 3 frames. A new gust of -3 to 3
    // starts after 80 plus nextRandom() % 30 frames.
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

    for ( int i = 0; i < snowCount; i++ ) {
      snowX[i] += snowSpeed[i] + windForce;
      snowY[i]++;
      if ( snowKind[i] == 0 ) {
        snowY[i]++;
      }
      // Wraps particles into the 176 by 220 window at the camera, so they follow the view.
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
    // The next renderSnow or renderRain call scatters the particles again.
    snowInitialized = false;
    snowEnabled = true;

    clearObjects();
  }

  // Renders cross-shaped sparkles that scroll vertically by the given step
  // each frame.
  private static void renderRain( Graphics graphics, int color, int step ) {
    // Uses the first 50 particle slots in screen space. snowKind counts up to each particle's
    // speed, and the arm length is that count / 5.
    snowTick++;

    snowEnabled = true;

    if ( !snowInitialized ) {
      for ( int iLoop = 0; iLoop < 50; iLoop++ ) {
        snowX[iLoop] = RenderUtil.nextRandom() % 176;
        snowY[iLoop] = RenderUtil.nextRandom() % 220;
        snowSpeed[iLoop] = RenderUtil.randomRange( 5, 15 );
        snowKind[iLoop] = 0;
      }
      snowInitialized = true;
    }

    graphics.setColor( color );

    for ( int iLoop = 0; iLoop < 50; iLoop++ ) {
      snowY[iLoop] -= step;

      if ( snowY[iLoop] < 0 ) {
        snowY[iLoop] += 220;
      } else if ( snowY[iLoop] > 220 ) {
        snowY[iLoop] -= 220;
      }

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
    // Eight slots, all marked free with x -1.
    objectX = new int[8];
    objectY = new int[8];

    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      objectX[iLoop] = -1;
    }

    objectSpeed = new int[8];
    objectKind = new byte[8];
  }

  // Clears the moving-object arrays.
  private static void clearObjects() {
    // renderObjects and updateObjects run only while these are non-null.
    objectX = null;
    objectY = null;
    objectSpeed = null;
    objectKind = null;
  }

  // Spawns and moves objects around the current level bounds.
  public static void updateObjects() {
    // Free slots respawn 88 to 176 pixels past the right or left edge, at a height between the
    // hero's middle and the view's bottom, moving left 1 to 5 pixels per frame. They are freed 264
    // pixels outside the view.
    int range = 176 << 8;
    int distance = ( 88 << 8 ) + range;

    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      if ( objectX[iLoop] == -1 ) {
        if ( RenderUtil.nextRandom() >= 0 ) {
          objectX[iLoop] = RenderUtil.randomRange( viewRect[2] + ( 88 << 8 ), viewRect[2] + range );
        } else {
          objectX[iLoop] = RenderUtil.randomRange( viewRect[0] - range, viewRect[0] - ( 88 << 8 ) );
        }

        objectY[iLoop] = RenderUtil.randomRange( ( hero.bounds[1] + hero.bounds[3] ) >> 1, viewRect[3] );
        objectSpeed[iLoop] = RenderUtil.randomRange( -5 << 8, -1 << 8 );
        objectKind[iLoop] = ( byte )RenderUtil.randomRange( 0, 3 );
      } else {
        objectX[iLoop] += objectSpeed[iLoop];

        if ( objectX[iLoop] > viewRect[2] + distance || objectX[iLoop] < viewRect[0] - distance ) {
          objectX[iLoop] = -1;
        }
      }
    }
  }

  // Draws the currently active objects.
  public static void renderObjects() {
    // Draws frame objectKind of sheet 46; initObjects must have run.
    for ( int iLoop = 0; iLoop < 8; iLoop++ ) {
      if ( objectX[iLoop] != -1 ) {
        objectAnimations[46].drawFrame( RenderUtil.graphics, objectKind[iLoop], 0, ( toScreenX( objectX[iLoop] ) ),
            ( toScreenY( objectY[iLoop] ) ), 0 );
      }
    }
  }

  // Advances and draws the cinematic letterbox bars.
  private static void updateLetterbox() {
    // Bars grow or shrink by letterboxStep (4) a frame within 0 to 15; sliding in shows 4, 8, 12,
    // then 15.
    letterboxHeight += letterboxStep;

    if ( letterboxHeight <= 0 ) {
      letterboxHeight = 0;
      return;
    }
    if ( letterboxHeight >= 15 ) {
      letterboxHeight = 15;
    }
    RenderUtil.setColor( 0 );
    RenderUtil.fillRect( 0, 0, 176, letterboxHeight );
    RenderUtil.fillRect( 0, 220 - letterboxHeight, 176, letterboxHeight );
  }

  // Starts sliding the letterbox bars in, from 0 to 15.
  public static void startLetterboxIn() {
    letterboxHeight = 0;
    letterboxStep = 4;
  }

  // Starts sliding the letterbox bars out, from 15 to 0.
  public static void startLetterboxOut() {
    letterboxHeight = 15;
    letterboxStep = -4;
  }

  // Clears the fade transition state.
  private static void resetTransition() {
    // Stops the fade overlay at once.
    effectCount = 0;
    scrollLimit = 0;
  }

  // Starts the fade-to-black transition.
  public static void startTransitionIn() {
    // Fade to black from fully clear.
    effectCount = 1;
    scrollLimit = 0;
  }

  // Starts the fade-from-black transition.
  public static void startTransitionOut() {
    // Fade back from fully black.
    effectCount = 2;
    scrollLimit = 255;
  }

  // Advances and draws the fade transition overlay.
  private static void renderTransition( Graphics g ) {
    // Steps of 51 take five frames: fading in draws alpha 51, 102, 153 and 204, then solid black.
    // Fading out draws 204 down to 0 and then stops.
    switch ( effectCount ) {
    case 0:
      return;
    case 1: {
      scrollLimit += 51;
      if ( scrollLimit < 255 ) {
        RenderUtil.setArgbColor( scrollLimit << 24 );
        RenderUtil.fillAlphaRect( g, 0, 0, 176, 220 );
      } else if ( scrollLimit >= 255 ) {
        scrollLimit = 255;
        RenderUtil.setColor( 0 );
        RenderUtil.fillRect( g, 0, 0, 176, 220 );
      }
      return;
    }
    case 2: {
      scrollLimit -= 51;
      RenderUtil.setArgbColor( scrollLimit << 24 );
      RenderUtil.fillAlphaRect( g, 0, 0, 176, 220 );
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
  private static void loadTexts( String uri, int section ) {
    // Stream layout: a count, that many end offsets, then UTF-8 bytes. Line i runs from offset i -
    // 1 (0 for the first line) to offset i, so offsets 5 and 12 give bytes 0-4 and 5-11.
    RenderUtil.openStream( uri );
    RenderUtil.selectStream( section );
    textLines = null;
    int textCount;
    textCount = RenderUtil.readInt();
    textLines = new String[textCount];
    int[] offsets;
    offsets = new int[textCount];
    for ( int i = 0; i < textCount; i++ ) {
      offsets[i] = RenderUtil.readInt();
    }
    int totalLength;
    byte[] textBytes;
    textBytes = new byte[totalLength = offsets[textCount - 1]];
    RenderUtil.readBytes( textBytes, 0, totalLength );
    RenderUtil.closeStream();
    try {
      for ( int textIndex = 0; textIndex < textCount; textIndex++ ) {
        if ( textIndex == 0 ) {
          textLines[textIndex] = new String( textBytes, 0, offsets[textIndex], "UTF-8" );
        } else {
          textLines[textIndex] = new String( textBytes, offsets[textIndex - 1], offsets[textIndex] - offsets[textIndex - 1], "UTF-8" );
        }
      }
    } catch ( Exception exception ) {
      exception.printStackTrace();
    }
  }


  // Renders the top/bottom bars, top arrow icons, and bottom hint UI.
  private static void drawLookAround( Graphics g ) {
    // Look-around overlay: two 51-pixel black bars, sheet 37's frame at the centre, arrows for
    // directions the camera can still scroll, and hint text while frameCount is under 32.
    final int barWidth = 176;
    final int topHeight = 51;
    RenderUtil.setColor( 0 );
    RenderUtil.fillRect( g, 0, 0, barWidth, topHeight );
    RenderUtil.fillRect( g, 0, 220 - topHeight, barWidth, topHeight );

    if ( hudTopLeft == null )
      hudTopLeft = new Sprite( objectAnimations[37], 0, 0 );
    else if ( hudTopLeft.source != objectAnimations[37] )
      hudTopLeft.setFrameSet( objectAnimations[37] );

    hudTopLeft.setAnimation( 1, -1 );
    hudTopLeft.setTransform( RenderUtil.renderFlags );
    hudTopLeft.setPosition( 88, 110 );
    hudTopLeft.advance();

    if ( arrowPanel == null )
      arrowPanel = new Sprite( objectAnimations[37], 0, 0 );

    int panelFrame;
    // Frame 8 for no look-around frames, 9 for 1..27, 10 from 28 up.
    if ( Player2.lookFrames > 0 && Player2.lookFrames < 28 )
      panelFrame = 9;
    else if ( Player2.lookFrames >= 28 )
      panelFrame = 10;
    else
      panelFrame = 8;

    arrowPanel.setAnimation( panelFrame, -1 );
    arrowPanel.setTransform( RenderUtil.renderFlags );
    arrowPanel.setPosition( 88, 110 );
    arrowPanel.advance();

    if ( animating || activeBubble != null && activeBubble.isManual() || getCameraMode() == 8 ) {
      return;
    }

    // An arrow appears only in directions the camera can still scroll; the 11..14 frames are used
    // from 28 look-around frames up.
    if ( camX > clampMinX ) {
      // Frames 11 to 14 are used from 28 look-around frames on, and 2 to 5 before that.
      if ( Player2.lookFrames >= 28 ) {
        hudTopLeft.source.drawFrame( g, 13, 0, 88, 110, 0 );
      } else {
        hudTopLeft.source.drawFrame( g, 4, 0, 88, 110, 0 );
      }
    }

    if ( camX < clampMaxX ) {
      if ( Player2.lookFrames >= 28 ) {
        hudTopLeft.source.drawFrame( g, 14, 0, 88, 110, 0 );
      } else {
        hudTopLeft.source.drawFrame( g, 5, 0, 88, 110, 0 );
      }
    }

    if ( camY > clampMinY ) {
      if ( Player2.lookFrames >= 28 ) {
        hudTopLeft.source.drawFrame( g, 11, 0, 88, 110, 0 );
      } else {
        hudTopLeft.source.drawFrame( g, 2, 0, 88, 110, 0 );
      }
    }

    if ( camY < clampMaxY ) {
      if ( Player2.lookFrames >= 28 ) {
        hudTopLeft.source.drawFrame( g, 12, 0, 88, 110, 0 );
      } else {
        hudTopLeft.source.drawFrame( g, 3, 0, 88, 110, 0 );
      }
    }

    if ( frameCount >= 32 ) {
      frameCount = 0;
    } else {
      // While an item is held, the hint needs 28 look-around frames.
      if ( hero.itemId != -1 && Player2.lookFrames < 28 ) {
        return;
      }

      int hintTextId = 234;

      if ( hero.itemId != -1 ) {
        hintTextId = 236;
      }

      uiAnimations[5].setPalette( 0 );
      if ( hero.itemId == -1 ) {
        objectAnimations[8].drawFrame( g, 87, 0, 66 + measureText( getText( 233 ) ) + 10, 176, 0 );
        uiAnimations[5].drawString( g, getText( 233 ), 66, 176, Graphics.TOP | Graphics.LEFT );
      }
      uiAnimations[5].drawWrapped( g, getText( hintTextId ), uiAnimations[5].wrap( getText( hintTextId ), 110, 250 ), 88, 194, 0, 4, Graphics.TOP | Graphics.HCENTER );
    }
  }

  // Creates the overlay sprite from sprite set 52 on first use and advances it.
  private static void initInfoPanel() {
    // Created once and re-advanced each call.
    if ( hintPanel == null ) {
      hintPanel = new Sprite( objectAnimations[52], 0, 0 );
      hintPanel.setAnimation( 0, -1 );
    }
    hintPanel.setTransform( RenderUtil.renderFlags );
    hintPanel.advance();
  }

    private void drawLevelHud(Graphics graphics)
    {
        // Draws the play HUD from sheets 19 and 54, anchored at the screen centre.
        FontMetrics hudSheet = objectAnimations[19];
        FontMetrics panelSheet = objectAnimations[54];
        int xx = 88;
        int yy = 110;
        if (hudBar == null)
        {
            hudBar = new Sprite(hudSheet, 0, 0);
            hudBar.setAnimation(31, -1);
        }
        panelSheet.drawFrame(graphics, 0, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 0, 0, xx, yy, 0);
        hudBar.setPosition(88, 110);
        hudBar.update(RenderUtil.frameTime);
        hudBar.draw();
        int w = 50;
        int h1 = 10;
        int ypos = 6;
        // clip the bar frame to the ratio of params[2] to params[1]
        RenderUtil.setClip(23 + w * hero.params[2] / hero.params[1], ypos, w, h1);
        hudSheet.drawFrame(graphics, 30, 0, xx, yy, 0);
        RenderUtil.setClip(0, 0, 176, 220);
        uiAnimations[5].setPalette(0);
        panelSheet.drawFrame(graphics, 1, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 1, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 8, 0, xx, yy, 0);
        // params[11] is drawn at (159, 20).
        drawNumber(graphics, hero.params[11], 159, 20);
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
                    hudTop.update(RenderUtil.frameTime);
                    hudTop.draw();
                }
            }
            if (hudTop == null)
            {
                // Player2.weaponTable holds 7 ints per weapon, and entry 5 is the HUD frame.
                hudSheet.drawFrame(graphics, Player2.weaponTable[hero.weaponId * 7 + 5], 0, xx, yy, 0);
                if (hero.params[9] == 0 && hero.params[10] == 0)
                {
                    if (isBlinkOn())
                    {
                        hudSheet.drawFrame(graphics, 67, 0, xx, yy, 0);
                    }
                }
            }
        }
        // With a weapon equipped and both counts at 0, the counts appear only on blink-on frames,
        // alternating with frame 67 drawn above. A params[10] of -1 draws frame 10 in place of a
        // number.
        if (hero.weaponId == -1 || hero.params[9] != 0 || hero.params[10] != 0 || isBlinkOn())
        {
            drawNumber(graphics, hero.params[9], 121, 10);
            if (hero.params[10] == -1)
            {
                hudSheet.drawFrame(graphics, 10, 0, 133, 10, 0);
            }
            else
            {
                drawNumber(graphics, hero.params[10], 133, 10);
            }
        }
        hudSheet.drawFrame(graphics, 21, 0, 129, 10, 0);
        if (hero.itemId != -1)
        {
            hudSheet.drawFrame(graphics, 54, 0, xx, yy, 0);
        }
        // The charge bar and its effect show only while the hero has a charge bar.
        if (!hero.hasChargeBar())
            return;
        panelSheet.drawFrame(graphics, 7, 0, xx, yy, 0);
        hudSheet.drawFrame(graphics, 59, 0, xx, yy, 0);
        objectAnimations[16].drawFrame(graphics, 14, 0, 40, 215, 0);
        // The charge bar is full at params[19] == 10. At 5 it is 36 pixels wide. From 10 upward it
        // alternates frames 61 and 60 each frame.
        RenderUtil.setClip(55, 211, 72 * hero.params[19] / 10, 3);
        if (hero.params[19] >= 10)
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
        // The bottom effect exists only while params[19] is at least 10. It is created when that
        // threshold is reached and dropped as soon as the value falls below it.
        if (hudBottom != null)
        {
            if (hero.params[19] < 10)
            {
                hudBottom = null;
                return;
            }
            hudBottom.setPosition(xx, yy);
            hudBottom.update(RenderUtil.frameTime);
            hudBottom.draw();
            return;
        }
        if (hero.params[19] >= 10)
        {
            hudBottom = new Sprite(objectAnimations[19], 0, 0);
            hudBottom.setAnimation(66, -1);
        }
    }

    private static void initPopups()
    {
        // Ten slots, all free (frame -1), each starting at y 98 with alpha 100.
        popupFrames = new int[10];
        popupAmounts = new int[10];
        popupYs = new int[10];
        popupAlphas = new int[10];
        popupTimers = new int[10];
        popupHoldFrames = new int[10];
        for (int i = 0; i < 10; i++)
        {
            popupAmounts[i] = 1;
            popupFrames[i] = -1;
            popupAlphas[i] = 100;
            popupTimers[i] = 5;
            popupHoldFrames[i] = 12;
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
                (popupSheet = objectAnimations[16]).drawFrame(graphics, popupFrames[i], 0, 125, popupYs[i], 0);
                uiAnimations[5].setPalette(0);
                // Alpha climbs by 10 to 160, holds there while popupTimers counts 5 frames, then
                // falls by 10 and stays at 100 or more.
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
                uiAnimations[5].drawStringScaled(graphics, new StringBuffer().append(" + ").append(popupAmounts[i]).toString(), 125 + popupSheet.getModuleWidth(popupSheet.getFrameModule(popupFrames[i], 0)) / 2, popupYs[i], Graphics.BOTTOM | Graphics.LEFT, popupAlphas[i]);
                // The popup rises 6 pixels per frame from 98 to 50, which takes 8 frames. After
                // that, popupHoldFrames counts down 12 frames before the slot is freed by setting its
                // frame to -1.
                if (popupYs[i] > 50)
                {
                    popupYs[i] -= 6;
                }
                else
                {
                    popupHoldFrames[i]--;
                }
                if (popupHoldFrames[i] <= 0)
                {
                    popupFrames[i] = -1;
                }
            }
            else
            {
                popupYs[i] = 98;
                popupHoldFrames[i] = 12;
                popupTimers[i] = 5;
                // When free, slot 9 resets its amount to 0 and the others to 1.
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
        FontMetrics barSheet = objectAnimations[54];
        FontMetrics hudSheet = objectAnimations[19];
        // Runs once per level entry, when loadingPhase is set to 0. Phase 1 adds one bar segment
        // per frame, phase 2 plays animation 46 over the full bar with text 312, then the phase
        // returns to -1.
        switch (loadingPhase)
        {
            case 0:
                {
                    loadingText = getText(312);
                    uiAnimations[6].measure(loadingText);

                    loadingBar = new Sprite(hudSheet, 0, 0);

                    int headerWidth = FontMetrics.measuredWidth();

                    loadingBar.setAnimation(46, 2);
                    loadingBar.setPosition(0, 66);
                    int width = headerWidth + 2 * hudSheet.getModuleWidth(hudSheet.getFrameModule(46, 0));
                    barSegmentWidth = barSheet.getModuleWidth(barSheet.getFrameModule(5, 0));

                    // This is ceiling division, so the segments always cover the full width. For
                    // example, width 100 with barSegmentWidth 16 gives 7 segments. barSegmentWidth must not be
                    // 0.
                    loadingSegments = (width + barSegmentWidth - 1) / barSegmentWidth;

                    loadingBarStep = 0;
                    loadingPhase = 1;
                    // falls through to draw the first step
                }
            case 1:
                {
                    if (loadingBarStep < loadingSegments)
                    {
                        int i = 0;
                        while (i < loadingBarStep)
                        {
                            barSheet.drawFrame(RenderUtil.graphics, 5, 0, i * barSegmentWidth, 66, 0);
                            i++;
                        }
                        barSheet.drawFrame(RenderUtil.graphics, 4, 0, loadingBarStep * barSegmentWidth, 66, 0);
                        loadingBarStep++;
                        return;
                    }
                    loadingPhase = 2;
                    return;
                }
            case 2:
                {
                    if (!loadingBar.isFinished())
                    {
                        int i = 0;
                        while (i < loadingSegments)
                        {
                            barSheet.drawFrame(RenderUtil.graphics, 5, 0, i * barSegmentWidth, 66, 0);
                            i++;
                        }
                        barSheet.drawFrame(RenderUtil.graphics, 4, 0, loadingSegments * barSegmentWidth, 66, 0);
                        loadingBar.update(RenderUtil.frameTime);
                        loadingBar.draw();
                        loadingText = getText(312);
                        uiAnimations[6].drawString(RenderUtil.graphics, loadingText, loadingBar.x + hudSheet.getModuleWidth(hudSheet.getFrameModule(46, 0)) * 3 / 2, loadingBar.y + hudSheet.getFrameOffsetY(46, 0) + barSheet.getModuleHeight(barSheet.getFrameModule(5, 0)) / 2, Graphics.VCENTER | Graphics.LEFT);
                        return;
                    }
                    loadingBarStep = 0;
                    loadingPhase = -1;
                    return;
                }
            default:
                return;
        }
    }

    private static void drawNumber(Graphics graphics, int value, int x, int y)
    {
        // Draws digits from frames 11 to 20 of sheet 19, 4 pixels apart, with at least two digits:
        // 7 shows 0 and 7, and 1234 shows 1, 2, 3 and 4. Negative values show as 00.
        if (value < 0)
        {
            value = 0;
        }
        FontMetrics hudSheet = objectAnimations[19];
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

    public static void drawBar(int x, int y, int value, int max)
    {
        // Fills 51 × value / max pixels; max must not be 0.
        RenderUtil.setColor(255);
        RenderUtil.fillRect(x - 25, y, 51 * value / max, 6);
        RenderUtil.setColor(16777215);
        RenderUtil.drawRect(x - 25, y, 51, 6);
    }

    public static void startNewGame()
    {
        // Stops sound, begins the fade and enters state 19, the level-complete sequence.
        stopAllSounds();
        RenderUtil.beginFade();
        changeState(19);
    }

    public static void continueGame()
    {
        // Stops sound, cancels a busy hero action, keeps selectedOption within 0 to 1, starts the
        // blur and enters state 20, the level-failed sequence.
        stopAllSounds();
        if (hero.busy)
        {
            hero.cancelAction();
        }
        if (selectedOption < 0 || selectedOption >= 2)
        {
            selectedOption = 0;
        }
        startFade();
        changeState(20);
    }

    private static void handleState19(int mode) throws Exception
    {
        // Level complete. Enter unloads the level, ranks the run with classifyLevel, saves
        // progress toward the next level and plays sound 6.
        if (mode == 0)
        {
            unloadAll();
            RenderUtil.clearCache();
            RenderUtil.freeMemory();

            levelRank = classifyLevel(currentLevel);
            // currentLevel and unlockedCount are advanced only for the saveProgress(2) call and
            // restored afterwards. lastLevel, allLevelsUnlocked and bossDefeated keep the advanced
            // result.
            int savedLevel = currentLevel;
            int savedUnlockedCount = unlockedCount;
            // advance to the level that follows the current one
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

            // unlockedCount grows to one past the next level, capped at 11.
            if (currentLevel >= unlockedCount)
            {
                unlockedCount = currentLevel + 1;
                if (unlockedCount > levelThemes.length)
                {
                    unlockedCount = levelThemes.length;
                }
            }

            // currentLevel reaches levelThemes.length only after the last level, through the 11 at
            // the end of levelNext.
            if (currentLevel >= levelThemes.length && difficulty == 1 && !allLevelsUnlocked)
            {
                allLevelsUnlocked = true;
                bossDefeated = true;
            }

            saveProgress(2);
            lastLevel = currentLevel;
            unlockedCount = savedUnlockedCount;
            currentLevel = savedLevel;
            playSfx(6);
        }
        // stateFrameCount * 4 > 255 holds from frame 64 on.
        if (mode == 1 && stateFrameCount * 4 > 255)
        {
            changeState(21);
        }
        if (mode == 2)
        {
            RenderUtil.graphics.drawImage(RenderUtil.getBackBuffer(), 0, 0, 0);
            int alpha;
            // The overlay is black with alpha stateFrameCount * 10 in the top byte. It becomes opaque
            // at stateFrameCount 26, while mode 1 switches screens only once stateFrameCount reaches 64.
            if ((alpha = stateFrameCount * 10) > 255)
            {
                alpha = 255;
            }
            RenderUtil.setArgbColor(alpha << 24);
            RenderUtil.fillAlphaRect(RenderUtil.graphics, 0, 0, 176, 220);
            String message;
            // Level 10 shows text 318 in place of 313.
            if (currentLevel == 10)
            {
                message = getText(318);
            }
            else
            {
                message = getText(313);
            }
            String wrapped = uiAnimations[6].wrapText(message, 116);
            uiAnimations[6].drawString(RenderUtil.graphics, wrapped, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void handleState20(int mode) throws Exception
    {
        // Level failed. It blurs the last frame, then reveals a random hint text 211 + (0 to 20)
        // word by word. Confirm retries from the checkpoint, and mask 65536 unloads to the main
        // menu.
        if (mode == 0)
        {
            setPendingAction(-1, -1, false);
            loadingStepCount = 0;
            levelScore = 0;
            loadingStep = RenderUtil.randomRange(0, 20);
            playSfx(7);
        }

        if (mode == 1)
        {
            // updateBlur runs until its 20 steps end; keys are read only after that.
            updateBlur();
            if (!fadeActive)
            {
                setPendingAction(7, 6, false);
                if (isKeyHeld(49184))
                {
                    stopAllSounds();
                    playSfx(20);
                    restartGame(false);

                    changeState(17);
                }
                else if (isKeyHeld(65536))
                {
                    playSfx(19);
                    loadingType = 2;
                    stateAfterLoading = 6;
                    changeState(4);
                }
            }

        }

        if (mode == 2)
        {
            renderBlur(RenderUtil.graphics);
            if (!fadeActive)
            {
                RenderUtil.graphics.drawImage(RenderUtil.getBackBuffer(), 0, 0, 0);
                RenderUtil.setArgbColor(-1610612736);
                currentMessage = getText(211 + loadingStep);
                levelScore++;
                // levelScore steps one character and then runs to the next space, comma, period or
                // hyphen, so the text reveals about one word per frame. Once it passes the end,
                // the full text is drawn along with the prompt text below it.
                if (levelScore < currentMessage.length())
                {
                    // reveal the text up to the end of the current word
                    while (levelScore < currentMessage.length() && currentMessage.charAt(levelScore) != ' ' 
                            && currentMessage.charAt(levelScore) != ',' 
                            && currentMessage.charAt(levelScore) != '.' 
                            && currentMessage.charAt(levelScore) != '-')
                    {
                        levelScore++;
                    }

                    currentMessage = currentMessage.substring(0, levelScore);
                    messageWidths = uiAnimations[6].wrap(currentMessage, 156, 0);

                    uiAnimations[6].drawWrapped(RenderUtil.graphics, currentMessage, messageWidths, 88, 68, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    levelScore = currentMessage.length();
                    messageWidths = uiAnimations[6].wrap(currentMessage, 156, 0);
                    uiAnimations[6].drawWrapped(RenderUtil.graphics, currentMessage, messageWidths, 88, 68, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                    currentMessage = getText(290);
                    messageWidths = uiAnimations[6].wrap(currentMessage, 156, 0);
                    uiAnimations[6].drawWrapped(RenderUtil.graphics, currentMessage, messageWidths, 88, 144, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                uiAnimations[6].setPalette(0);
                RenderUtil.graphics.setColor(0);
                RenderUtil.fillRect(RenderUtil.graphics, 0, 205, 176, 15);
            }
        }
    }

    // 0 when the stats meet the bounds of set 0, 1 when they meet set 1, else 2
    private static int classifyLevel(int index)
    {
        // Set 1 is checked first and set 0 second, so rank 0 must meet both sets. Time is
        // converted with /1000 before comparison.
        if (statValues[0] / 1000 <= stageData[1][0][index] 
                && statValues[1] >= stageData[1][1][index] 
                && statValues[2] <= stageData[1][2][index] 
                && statValues[3] >= stageData[1][3][index])
        {
            if (statValues[0] / 1000 <= stageData[0][0][index] 
                    && statValues[1] >= stageData[0][1][index] 
                    && statValues[2] <= stageData[0][2][index] 
                    && statValues[3] >= stageData[0][3][index])
            {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    private static void handleState21(int mode)
    {
        if (mode == 0)
        {
            // Only decides whether a next level exists, which sets the soft key.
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
            if (nextLevel >= levelThemes.length)
            {
                setPendingAction(-1, 0, false);
            }
            else
            {

                setPendingAction(2, 0, false);
            }
            unloadAll();
            RenderUtil.clearCache();
            RenderUtil.freeMemory();
            RenderUtil.randomRange(0, 20);
            levelScore = 0;
            // Sheets 13 and 14 come from pack "/6". Sheet 14 holds the rank animation played with
            // levelRank.
            if (uiAnimations[13] == null || uiAnimations[14] == null)
            {
                RenderUtil.openPack("/6");
                if (uiAnimations[13] == null)
                {
                    uiAnimations[13] = loadFont(6, 1, true, true);
                }
                if (uiAnimations[14] == null)
                {
                    uiAnimations[14] = loadFont(7, 1, true, true);
                }
                RenderUtil.closePack();
            }
            tallyFinished = false;
            currentMessage = getText(46 + currentLevel);
            if (tallyValues == null)
            {
                tallyValues = new int[4];
            }
            for (int i2 = 0; i2 < tallyValues.length; i2++)
            {
                tallyValues[i2] = 0;
            }
            animDelay = 300;
            resultsAnim = new Sprite(uiAnimations[14], 0, -100);
            resultsAnim.setAnimation(levelRank, 1);
            itemCount = parseTileIndex(levelKeys[currentLevel << 1]);
        }
        if (mode == 1)
        {
            // The last level offers no next level, so only the first key continues.
            if (currentLevel >= levelThemes.length - 1)
            {
                wantsNext = false;
            }
            else
            {
                wantsNext = isKeyHeld(65536);
            }
            // This advances through levelNext the same way handleState19 does, but here the change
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
                // The level reached is unlocked at once.
                levelUnlocked[currentLevel] = true;
                if (currentLevel >= unlockedCount)
                {
                    unlockedCount = currentLevel + 1;
                    if (unlockedCount > levelThemes.length)
                    {
                        unlockedCount = levelThemes.length;
                    }
                }

                // Past the last level, the game either shows the ending (state 23) or unloads to
                // the main menu.
                if (currentLevel >= levelThemes.length)
                {
                    currentLevel = levelThemes.length - 1;
                    drawLoadingIcon();

                    if (difficulty == 1 && !allLevelsUnlocked)
                    {
                        allLevelsUnlocked = true;
                    }
                    if (ScreenSetup.isEndingEnabled())
                    {
                        changeState(23);
                    }
                    else
                    {
                        loadingType = 2;
                        stateAfterLoading = 6;
                        changeState(4);
                    }
                }
                else
                {
                    if (isKeyHeld(65536))
                    {
                        playSfx(19);
                        loadingType = 2;
                        stateAfterLoading = 6;
                        changeState(4);
                    }
                    if (isKeyHeld(32768))
                    {
                        playSfx(20);
                        stateAfterLoading = 17;
                        loadingType = 1;
                        changeState(4);
                    }
                }
            }
        }
        if (mode == 2)
        {
            uiAnimations[6].setPalette(0);
            if (uiAnimations[1] != null)
            {
                uiAnimations[1].drawFrameAt(RenderUtil.graphics, 0, 0, 0, 0);
            }
            uiAnimations[6].setPalette(0);
            uiAnimations[13].drawFrameAt(RenderUtil.graphics, itemCount, 14, 27, 0);
            uiAnimations[6].drawString(RenderUtil.graphics, currentMessage, 14, 27, Graphics.BOTTOM | Graphics.LEFT);
            tallyFinished = true;
            for (int i = 0; i < tallyValues.length; i++)
            {
                int label;
                // Label 306 becomes 315 when statValues[2] is at most 1.
                if ((label = 304 + i) == 306 && i == 2 && statValues[i] <= 1)
                {
                    label = 315;
                }
                uiAnimations[6].drawString(RenderUtil.graphics, getText(label), 14, 61 + i * 13, 0);
                if (i == 0)
                {
                    uiAnimations[6].drawString(RenderUtil.graphics, formatTime(tallyValues[i]), 146, 61 + i * 13, Graphics.TOP | Graphics.RIGHT);
                    // Time counts up by a twentieth of the total per frame once the total is over
                    // 20 seconds, and one second per frame below that.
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
                    uiAnimations[6].drawString(RenderUtil.graphics, new StringBuffer().append(tallyValues[i]).append("").toString(), 146, 61 + i * 13, Graphics.TOP | Graphics.RIGHT);
                    // Other counts step by a twentieth of the total once past 20, one at a time
                    // before.
                    if (tallyValues[i] < statValues[i])
                    {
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
            String bonusText = getText(316);
            String wrappedBonus = uiAnimations[6].wrapText(bonusText, 146);
            if (isBlinkOn())
            {
                if (currentLevel == 10 && difficulty == 1 && bossDefeated && itemCount == 2)
                {
                    uiAnimations[6].drawString(RenderUtil.graphics, wrappedBonus, 88, 190, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Once every count has finished, the rank animation shrinks from 300 to 100 percent,
            // 20 per frame.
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
                resultsAnim.update(RenderUtil.frameTime);
                resultsAnim.draw();
            }
        }
        if (mode == 3)
        {
            // Exit clears the statistics for the next level.
            for (int j = 0; j < tallyValues.length; j++)
            {
                statValues[j] = 0;
                tallyValues[j] = 0;
            }
            resultsAnim = null;
        }
    }

    private static void resetSaveBuffer()
    {
        // Fills the buffer with -1, so the actor count short at offset 4 reads -1 and hasSave is
        // false.
        if (levelSaveBuffer != null)
        {
            levelSaveBuffer = null;
        }
        levelSaveBuffer = new byte[16046];
        for (int i = 0; i < levelSaveBuffer.length; i++)
        {
            levelSaveBuffer[i] = -1;
        }
    }

    public static void saveGame()
    {
        // Writes the checkpoint: a header with camera, actor count, hero entry and HUD values,
        // then a 16-byte record per actor at 46 + 16 × index holding id, x, y, frame, state, flags
        // (an int) and facing.
        if (levelSaveBuffer == null || levelSaveBuffer.length != 16046)
        {
            resetSaveBuffer();
        }
        else
        {
            for (int i = 0; i < levelSaveBuffer.length; i++)
            {
                levelSaveBuffer[i] = -1;
            }
        }
        RenderUtil.putShort(levelSaveBuffer, 0, (short) camX);
        RenderUtil.putShort(levelSaveBuffer, 2, (short) camY);
        RenderUtil.putShort(levelSaveBuffer, 4, (short) actorCount);
        RenderUtil.putShort(levelSaveBuffer, 6, (short) hero.id);
        RenderUtil.putShort(levelSaveBuffer, 8, (short) (hero.x >> 8));
        RenderUtil.putShort(levelSaveBuffer, 10, (short) (hero.y >> 8));
        // A hero holding an object saves its state and frame; otherwise state 36 or 1 is stored.
        if (hero.heldObject != null)
        {
            RenderUtil.putShort(levelSaveBuffer, 14, (short) hero.state);
            RenderUtil.putShort(levelSaveBuffer, 12, (short) hero.currentFrame());
        }
        else if (hero.isHolding())
        {
            RenderUtil.putShort(levelSaveBuffer, 14, (short) 36);
            RenderUtil.putShort(levelSaveBuffer, 12, (short) hero.currentFrame());
        }
        else
        {
            RenderUtil.putShort(levelSaveBuffer, 14, (short) 1);
            RenderUtil.putShort(levelSaveBuffer, 12, (short) 0);
        }
        RenderUtil.writeInt(levelSaveBuffer, 16, hero.flags);
        RenderUtil.putShort(levelSaveBuffer, 20, (short) hero.facing);
        RenderUtil.putShort(levelSaveBuffer, 22, (short) hero.weaponId);
        RenderUtil.putShort(levelSaveBuffer, 24, (short) hero.params[9]);
        RenderUtil.putShort(levelSaveBuffer, 26, (short) hero.params[10]);
        RenderUtil.putShort(levelSaveBuffer, 28, (short) hero.params[11]);
        RenderUtil.putShort(levelSaveBuffer, 30, (short) hero.params[16]);
        RenderUtil.putShort(levelSaveBuffer, 32, (short) hero.params[17]);
        RenderUtil.putShort(levelSaveBuffer, 34, (short) hero.params[18]);
        RenderUtil.putShort(levelSaveBuffer, 36, (short) hero.itemId);
        RenderUtil.putShort(levelSaveBuffer, 38, (short) hero.params[19]);
        int writeLimit = actorCount;
        for (int i = 0; i < actorCount; i++)
        {
            int offset = 46 + i * 16;
            if (i > writeLimit)
            {
                offset -= 16;
            }
            if (allActors[i] != null && allActors[i].status == 0)
            {
                writeLimit = i;
            }
            // Only actors with an id, no 0x8000 flag and a non-zero status are recorded; other
            // slots keep their -1 bytes.
            if (allActors[i] != null && allActors[i].id != -1 && (allActors[i].flags & 0x8000) == 0 && allActors[i].status != 0)
            {
                RenderUtil.putShort(levelSaveBuffer, offset + 0, (short) allActors[i].id);
                if (allActors[i].status == 1 && allActors[i].state == 10)
                {
                    allActors[i].state = 0;
                }
                RenderUtil.putShort(levelSaveBuffer, offset + 2, (short) (allActors[i].x >> 8));
                RenderUtil.putShort(levelSaveBuffer, offset + 4, (short) (allActors[i].y >> 8));
                RenderUtil.putShort(levelSaveBuffer, offset + 6, (short) allActors[i].currentFrame());
                RenderUtil.putShort(levelSaveBuffer, offset + 8, (short) allActors[i].state);
                RenderUtil.writeInt(levelSaveBuffer, offset + 10, allActors[i].flags);
                RenderUtil.putShort(levelSaveBuffer, offset + 14, (short) allActors[i].facing);
            }
        }
    }

    private static boolean hasSave()
    {
        if (levelSaveBuffer == null || levelSaveBuffer.length != 16046)
        {
            return false;
        }
        if (RenderUtil.getShort(levelSaveBuffer, 4) <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Creates actors from levelBytes and applies saved state from levelSaveBuffer. Header layout as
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
        if (levelBytes == null)
        {
            return;
        }
        camX = getShort(levelSaveBuffer, 0);
        camY = getShort(levelSaveBuffer, 2);
        short entryCount = getShort(levelSaveBuffer, 4);
        int pos = 0;
        // Walks the level records again and recreates only those whose entry id is in the
        // checkpoint, each with its saved values.
        while (pos < levelBytes.length)
        {
            int count = levelBytes[pos++] & 0xff;
            short[] parts = new short[count];
            for (int i = 0; i < count; i++)
            {
                parts[i] = (short) (((levelBytes[pos] & 0xff) << 0) | ((levelBytes[pos + 1] & 0xff) << 8));
                pos += 2;
            }
            short entryId = parts[1];
            // The record whose entry id matches the saved hero id becomes the hero, with its HUD
            // values and position restored.
            if (entryId == getShort(levelSaveBuffer, 6))
            {
                Actor actor = Actor.create(parts[0], parts);
                hero = (Player2) actor;
                Player2.moveBounds[0] = 0;
                Player2.moveBounds[1] = 0;
                Player2.moveBounds[2] = mapMetrics[2];
                Player2.moveBounds[3] = mapMetrics[3];
                hero.params[9] = getShort(levelSaveBuffer, 24);
                hero.params[10] = getShort(levelSaveBuffer, 26);
                hero.params[11] = getShort(levelSaveBuffer, 28);
                hero.weaponId = getShort(levelSaveBuffer, 22);
                hero.params[16] = getShort(levelSaveBuffer, 30);
                hero.params[17] = getShort(levelSaveBuffer, 32);
                hero.params[18] = getShort(levelSaveBuffer, 34);
                hero.itemId = getShort(levelSaveBuffer, 36);
                hero.params[19] = getShort(levelSaveBuffer, 38);
                actor.x = getShort(levelSaveBuffer, 8) << 8;
                actor.y = getShort(levelSaveBuffer, 10) << 8;
                actor.state = getShort(levelSaveBuffer, 14);
                actor.flags = readInt(levelSaveBuffer, 16);
                short layerId = getShort(levelSaveBuffer, 20);
                short typeId = getShort(levelSaveBuffer, 12);
                if (actor.type >= 0
                        && actor.type < 100
                        && !Actor.isIgnoredType(actor.type))
                {
                    actor.init(typeId, layerId);
                }
            }
            // Linear search of the saved records for this entry id. The first match creates the
            // actor and ends the search.
            for (int j = 0; j < entryCount; j++)
            {
                int offset = 46 + j * 16;
                if (entryId != getShort(levelSaveBuffer, offset + 0))
                {
                    continue;
                }
                Actor actor = Actor.create(parts[0], parts);
                // The hero was created above, so a type 0 match adds nothing more.
                if (actor.type == 0)
                {
                    break;
                }
                // Type 8 with params[0] == 0 becomes activeActor; any other type 8 with a
                // dialog key starts its dialog and skips the saved position and init.
                if (actor.type == 8)
                {
                    if (actor.params[0] == 0)
                    {
                        activeActor = (Actor2) actor;
                    }
                    else if (actor.params[6] != -1)
                    {
                        actor.dialog = null;
                        actor.dialog = new Dialog();
                        int key = Dialog.indexOf(actor.params[6]);
                        actor.dialog.load(key);
                        actor.dialog.start();
                        break;
                    }
                }
                if (actor.type != 13)
                {
                    actor.x = getShort(levelSaveBuffer, offset + 2) << 8;
                    actor.y = getShort(levelSaveBuffer, offset + 4) << 8;
                    actor.state = getShort(levelSaveBuffer, offset + 8);
                    actor.flags = readInt(levelSaveBuffer, offset + 10);
                }
                if (actor.type == 8
                        && actor.params[0] == 0)
                {
                    activeActor = (Actor2) actor;
                    activeActor.flags |= 0x04;
                    if (activeActor.state == 0x04)
                    {
                        activeActor.state = 0;
                    }
                }
                short layerId = getShort(levelSaveBuffer, offset + 14);
                short typeId = getShort(levelSaveBuffer, offset + 6);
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
        sortActorsFrom(0);
        setCameraMode(0);
    }

    private static void drawSlideBanner(Graphics graphics)
    {
        // Moves the banner 40 pixels a frame and hides it once it is more than 364 pixels from its
        // start.
        if (hero == null
                || bannerVisible == false)
        {
            return;
        }
        int type = 0;
        if (bannerDirection)
        {
            bannerOffsetX -= 4 * 10;
            type = 1;
        }
        else
        {
            bannerOffsetX += 4 * 10;
            type = 0;
        }
        if (abs(bannerOffsetX) > 176 + 188)
        {
            bannerVisible = false;
        }
        if (objectAnimations[24] != null)
        {
            objectAnimations[24].drawFrame(graphics, 0x04, 0x00, bannerOffsetX, bannerOffsetY, type);
        }
    }

    public static void drawActor(Graphics graphics, Actor actor, int bodyColor, int outlineColor, int maskColor)
    {
        // Redraws an actor's current frame as a silhouette. Magenta pixels stay transparent,
        // outline pixels take outlineColor and inner ones bodyColor; -2 turns an argument off.
        if (actor == null
                || actor.sprite == null)
        {
            return;
        }
        int frameId = actor.sprite.source.getFrameIndex(actor.currentAction(), actor.currentFrame());
        int w = actor.sprite.source.getFrameWidth(frameId);
        int h = actor.sprite.source.getFrameHeight(frameId);
        int spriteX = actor.sprite.source.offsetX(actor.currentAction(), actor.currentFrame());
        int spriteY = actor.sprite.source.offsetY(actor.currentAction(), actor.currentFrame());
        // Flip bits 1 and 2 mirror the offsets to match the sprite's transform.
        if ((actor.sprite.transform & 1) != 0)
        {
            spriteX = -spriteX;
        }
        if ((actor.sprite.transform & 2) != 0)
        {
            spriteY = -spriteY;
        }
        int fX = actor.sprite.source.pivotX(frameId);
        int fY = actor.sprite.source.pivotY(frameId);
        if ((actor.sprite.transform & 1) != 0)
        {
            fX = -fX - w;
        }
        if ((actor.sprite.transform & 2) != 0)
        {
            fY = -fY - h;
        }
        if (actorPixels == null
                || actorPixels.length < w * h)
        {
            actorPixels = new int[w * h];
        }
        else
        {
            // A reused buffer is reset by copying blankPixels over it in 1024-value chunks, so
            // blankPixels must hold at least 1024 values. For a 2500-value buffer the copies land
            // at 0 and 1024, then the last 452 values at 2048.
            int index = 0;
            for (index = 0; index + 1024 < actorPixels.length; index += 1024)
            {
                System.arraycopy(blankPixels, 0, actorPixels, index, 1024);
            }
            System.arraycopy(blankPixels, 0, actorPixels, index, actorPixels.length - index);
        }
        int[] data = actor.sprite.source.pixels(frameId, actorPixels);
        data = FontMetrics.transform(data, w, h, actor.sprite.transform);
        // The transformed frame replaces the buffer contents before the recolouring pass.
        System.arraycopy(data, 0, actorPixels, 0, actorPixels.length);
        int i = 0;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++, i++)
            {
                if ((actorPixels[i] & 0xffffff) == 0x7f007f)
                {
                    actorPixels[i] = 0xff00ff;
                }
                if ((actorPixels[i] & 0xffffff) == 0xff00ff)
                {
                    continue;
                }
                if (outlineColor != -2)
                {
                    // Pixels on the sprite's outline take outlineColor, inner pixels take bodyColor
                    if (y == 0
                            || x == 0
                            || x >= w - 1
                            || y >= h - 1
                            || (actorPixels[i - 1] & 0xffffff) == 0xff00ff
                            || (actorPixels[i - w] & 0xffffff) == 0xff00ff
                            || (actorPixels[i + 1] & 0xffffff) == 0xff00ff
                            || (actorPixels[i + w] & 0xffffff) == 0xff00ff
                            || (actorPixels[i + 1] & 0xffffff) == 0x7f007f
                            || (actorPixels[i + w] & 0xffffff) == 0x7f007f)
                    {
                        actorPixels[i] = outlineColor;
                    }
                    else
                    {
                        actorPixels[i] = bodyColor;
                    }
                }
                else
                {
                    // Without an outline, bodyColor paints the whole silhouette; otherwise the
                    // alpha byte is dropped and maskColor is ORed in, so only a maskColor with
                    // just its top byte set leaves the RGB unchanged.
                    if (bodyColor != -2)
                    {
                        actorPixels[i] = bodyColor;
                    }
                    else if (maskColor != -2)
                    {
                        actorPixels[i] &= 0xffffff;
                        actorPixels[i] |= maskColor;
                    }
                }
            }
        }
        // World pixels minus the camera give the screen position.
        graphics.drawRGB(actorPixels, 0, w, (actor.x >> 8) + spriteX + fX - camX, 
        (actor.y >> 8) + spriteY + fY - camY, w, h, true);
    }

    /**
     * Crops a scaledWidth × scaledHeight window centred on (centerX, centerY), clamped inside the image,
     * scales it to imageWidth × imageHeight and draws it centred on the same point. pixelBuffer supplies
     * the alpha; if it holds fewer than imageWidth * imageHeight values nothing is drawn.
     */
    private static void drawSightArea(Graphics graphics, Image image, int centerX, int centerY)
    {
        // With centerX 50 and scaledWidth 40 the window starts at X 30 before clamping.
        int srcX = centerX - (scaledWidth >> 1);
        // With centerY 110 and scaledHeight 80, the window starts at y 70 before clamping.
        int srcY = centerY - (scaledHeight >> 1);
        int dstLen = imageWidth * imageHeight;
        if (pixelBuffer == null
                || pixelBuffer.length < dstLen)
        {
            return;
        }
        int[] srcRect = new int[4];
        int[] dstRect = new int[4];
        srcRect[0] = 0;
        srcRect[1] = 0;
        srcRect[2] = image.getWidth();
        srcRect[3] = image.getHeight();
        srcX = clamp(srcX, srcRect[0], srcRect[2] - scaledWidth);
        srcY = clamp(srcY, srcRect[1], srcRect[3] - scaledHeight);
        dstRect[0] = srcX;
        dstRect[1] = srcY;
        dstRect[2] = srcX + scaledWidth;
        dstRect[3] = srcY + scaledHeight;
        try
        {
            int[] data = new int[scaledWidth * scaledHeight];
            // Crops the window from the image before scaling it back up.
            image.getRGB(data, 0, scaledWidth, srcX, srcY, scaledWidth, scaledHeight);
            if (scaledPixels == null
                    || scaledPixels.length < dstLen)
            {
                scaledPixels = new int[dstLen];
            }
            resampleRgb(data, scaledPixels, scaledWidth, scaledHeight, imageWidth, imageHeight);
            int i = 0;
            for (int y = 0; y < imageHeight; y++)
            {
                for (int x = 0; x < imageWidth; x++, i++)
                {
                    // The red byte of pixelBuffer becomes the alpha: a mask value of 0x800000 gives
                    // alpha 0x80.
                    scaledPixels[i] = scaledPixels[i] & 0xffffff
                    | (pixelBuffer[i] & 0xff0000) << 8;
                }
            }
            int drawX = centerX - (imageWidth >> 1);
            int drawY = centerY - (imageHeight >> 1);
            graphics.drawRGB(scaledPixels, 0, imageWidth, drawX, drawY, imageWidth, imageHeight, true);
        }
        catch (Exception e)
        {
        }
    }

    private static void resampleRgb(int[] src, int[] dst, int srcW, int srcH, int dstW, int dstH)
    {
        int rel, absIndex = 0;
        for (int y = dstH - 1; y >= 0; y--)
        {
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
        // Always false.
        return false;
    }

    /**
     * Takes control from the hero and builds promptCount new sprites at the origin; promptDigits
     * must already hold promptCount slots. Each random value from randomRange(0, 9) picks both the
     * animation (94 + value) and the expected key.
     */
    public static void startKeyPrompts(int originX, int originY)
    {
        // The hero stays out of control until the prompts end.
        hero.controllable = false;

        // Load enemies
        if (promptSprites != null || 
                promptSprites != null && promptSprites.length < promptCount)
            promptSprites = null;


        promptSprites = new Sprite[promptCount];

        // Random init
        for (int i = 0; i < promptCount; i++)
        {
            // Each prompt gets a random digit that selects both its animation and its expected
            // key.
            promptDigits[i] = randomRange(0, 9);
            matchedPrompts = 0;
            promptOriginX = originX;
            promptOriginY = originY;
            promptsActive = true;

            promptSprites[i] = new Sprite(objectAnimations[8], originX, originY);
            promptSprites[i].setAnimation(94 + promptDigits[i], -1);
        }
    }

    public static int updateKeyPrompts()
    {
        // Returns 1 once every prompt is matched, 2 once a failure animation has finished, and 0
        // otherwise. Mask 1023 is any digit key.
        if (isKeyHeld(1023))
        {
            playSfx(22);
            // promptDigits values are bit indices: a value of 3 expects key mask 8. A wrong key
            // switches the current enemy to its failure animation, played once.
            if (matchedPrompts >= promptCount
                    || !isKeyHeld(1 << promptDigits[matchedPrompts]))
            {
                if (promptSprites == null)
                {
                    return 0;
                }
                if (matchedPrompts < promptCount
                        && promptSprites[matchedPrompts] != null)
                {
                    promptSprites[matchedPrompts].setAnimation(104 + promptDigits[matchedPrompts], 1);
                }
            }
            else
            {
                // matchedPrompts counts matched prompts; drawKeyPrompts shows only those from matchedPrompts on.
                matchedPrompts++;
                if (matchedPrompts >= promptCount)
                {
                    promptsActive = false;
                    return 1;
                }
            }
        }

        for (int i = 0; i < promptCount; i++)
        {
            if (promptSprites == null
                    || promptSprites[i] == null)
            {
                continue;
            }
            if (promptSprites[i].animation >= 104
                    && promptSprites[i].isFinished())
            {
                promptsActive = false;
                return 2;
            }
        }
        return 0;
    }


	public static void resetKeyPrompts()
	{
		promptSprites = null;
		promptsActive = false;
		matchedPrompts = 0;
		Actor.beatenCount = 0;
	}

    private static void drawKeyPrompts()
    {
        // Draws only the prompts not yet matched, each at its offset from the origin.
        if (!promptsActive)
        {
            return;
        }
        // Needs promptSprites and promptOffsets with promptCount entries; promptsActive is set only by
        // startKeyPrompts after it builds them.
        for (int i = 0; i < promptCount; i++)
        {
            if (matchedPrompts <= i)
            {
                promptSprites[i].update(frameTime);
                promptSprites[i].setPosition(promptOriginX + promptOffsets[i], promptOriginY);
                promptSprites[i].draw();
            }
        }
    }

    private static void drawActors(Graphics graphics)
    {
        // Second pass over the visible list, calling draw after renderVisibleEntities has called
        // update.
        for (int i = 0; i < activeActorCount; i++)
        {
            activeActors[i].draw(graphics);
        }
    }

    private static void drawFade2(Graphics graphics)
    {
        // The wash is drawn only while clearAlpha is positive.
        if (clearAlpha <= 0)
        {
            return;
        }
        setColor(clearColor | clearAlpha << 24);
        fillRect(graphics, 0, 0, 176, 220);
    }

    private static void drawMenuOverlay()
    {
        // Shown while the hero's hp is -1.
        drawAnimatedIcon(0);
        drawPrompt();
    }

    private static int measureText(String text)
    {
        // Sums character widths of font 5; an empty string gives 0.
        int width = 0;
        // An empty string gives 0.
        for (int i = 0; i < text.length(); i++)
        {
            width += uiAnimations[5].charWidth(text.charAt(i));
        }
        return width;
    }

    private static void drawPrompt()
    {
        // The death prompt shows texts 236, 233 and 235 while no dialog animates, no bubble is
        // showing, the camera is not panning and frameCount is under 32.
        if (!animating
                && (activeBubble == null
                || (activeBubble != null && !activeBubble.isShowing()))
                && getCameraMode() != 8
                && frameCount < 32)
        {
            uiAnimations[5].drawWrapped(graphics, getText(236), uiAnimations[5].wrap(getText(236), 200, 250), 88, 14, 0, 0x04, Graphics.TOP | Graphics.HCENTER);

            objectAnimations[8].drawFrame(graphics, 86, 0, 66 + measureText(getText(233)) + 10, 176, 0);
            uiAnimations[5].setPalette(0);
            uiAnimations[5].drawString(graphics, getText(233), 66, 176, Graphics.TOP | Graphics.LEFT);
            
            uiAnimations[5].drawWrapped(graphics, getText(235), uiAnimations[5].wrap(getText(235), 110, 200), 88, 194, 0, 0x04, Graphics.TOP | Graphics.HCENTER);
            
        }
        else
        {
        	// Whenever the prompt is not shown, frameCount resets to 0.
        	frameCount = 0;
        }
    }

    private static void drawAnimatedIcon(int index)
    {
        // The icon advances one frame every third value of frameCounter.
        if (objectAnimations[37] == null)          
        {
            return;
        }
        if (frameCounter % 3 == 0)
        {
            animTick++;
        }
        int count = objectAnimations[37].frameCount(index);
        if (animTick >= count)
        {
            animTick = 0;
        }
        objectAnimations[37].drawFrame(graphics, index, animTick, 88, 110, 0);
    }
    



    private static boolean isModeA()
    {
    	// True on levels 0, 1, 6 and 9.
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
    	// True on levels 3, 5 and 8.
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
        // The one active channel and the two saved slots all start empty (-1) with a loop count of
        // 1.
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

    private static void loadSounds()
    {
        // Reads entries 0 to 42 of the open pack "/3". An entry that fails is left without a
        // player.
        for (int i = 0; i < 43; i++)
        {
            byte[] data;
            try
            {
                data = RenderUtil.readEntry(i);
                int typeId = detectSoundType(data);

                soundPlayers[i] = createPlayer(data, typeId);
                soundTypeIds[i] = typeId;
            }
            catch (Exception e)
            {
            }
        }
    }

    private static int detectSoundType(byte[] data)
    {
        // Matches the first byte against soundTypeCodes; the index picks the content type. Data
        // under 4 bytes or an unknown first byte gives -1, which createPlayer turns into no
        // player.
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
     * new sound needs a strictly lower soundData value than the one playing.
     */
    private static int canPlaySound(int id)
    {
        // A sound already playing can be replaced only by a different id with a smaller soundData
        // value.
        if (channelSounds[0] != -1
                && isSoundPlaying())
        {
            if (id == channelSounds[0])
            {
                return -1;
            }
            // A sound only interrupts one with a higher priority value
            if (soundData[id] >= soundData[channelSounds[0]])
            {
                return -1;
            }
        }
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
        // Realizes and prefetches at load time, and returns null on any failure.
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
            player.realize();
            player.prefetch();
            return player;
        }
        catch (Exception e)
        {

        }
        return null;
    }

    private static void stopSound(int channel)
    {
        // Nothing is stopped without a current player, and the channel is then left as it is.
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
        
        // Ids outside 0 to 42 are ignored.
        if (id < 0 || id >= 43)
        {
            return;
        }
        
        // Sound plays only while soundEnabled is true.
        if (!soundEnabled)
        {
            return;
        }
        int channel;

        if ((channel = canPlaySound(id)) == -1)
        {
            return;
        }
        // Only one channel exists, so starting any sound stops the current one and clears the
        // saved slots.
        stopChannel(channel);
        try
        {
            // A new id, or one after a sound that has no player, switches currentPlayer to its
            // preloaded player; the same id reuses the current one and prefetches it again.
            if (lastSlot != id || currentPlayer == null)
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

                // A loop count of 0 means endless, passed to the Player as -1.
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
            channelSounds[channel] = -1;
            channelLoops[channel] = 1;
        }
        // Recorded even when the start fails.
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

    private static void saveChannel(int channel)
    {
        // Saves what was playing, or the sound still pending from an earlier show, so it can be
        // resumed, then stops playback.
        if (isSoundPlaying())
        {
            savedSounds[channel] = channelSounds[0];
            savedLoops[channel] = channelLoops[0];
        }
        else if (pendingSlot != -1
                && pendingMark >= 0)
        {
            savedSounds[channel] = savedSounds[pendingSlot];
            savedLoops[channel] = savedLoops[pendingSlot];
            if (channel != pendingSlot)
            {
                savedSounds[pendingSlot] = -1;
                savedLoops[pendingSlot] = 1;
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
        pendingMark = -1;
        pendingSlot = -1;
    }

    /**
     * Marks the slot only when it holds a sound; saveChannel only tests pendingMark >= 0, so 10
     * acts as any non-negative mark.
     */
    private static void markPendingChannel(int channel)
    {
        // Marks the slot only when it holds a sound; saveChannel only tests pendingMark >= 0, so
        // 10 acts as any non-negative mark.
        if (savedSounds[channel] != -1)
        {
            pendingSlot = channel;
            pendingMark = 10;
        }
        else
        {
            pendingSlot = -1;
            pendingMark = -1;
        }
    }

    private static boolean isSoundPlaying()
    {
        // Only the STARTED state counts as playing.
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
        pendingSlot = -1;
        pendingMark = -1;
    }

    private static void playSoundLooped(int id, int loops)
    {

        // Loops are passed through unchanged; playSound turns 0 into endless.
        playSound(id, loops);
    }

    public static void playSfx(int id)
    {
        // Plays once.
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
            // Stops the channel only when id is the sound playing now.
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
        // trackSoundIds is indexed by level; the track plays once.
        playSoundLooped(trackSoundIds[index], 1);
    }

    private static void playSceneCue(int cue)
    {
        // Shot kinds 0, 1 and 3 pick a sound from the hero's params[16] and weapon; kinds 2, 5, 8
        // and 14 share sound 12.
        switch (cue)
        {
            case 0:
            case 1:
            case 3:
                if (cue == 0 && hero.params[16] == 2)
                {
                    playSfx(9);
                }
                else if (hero.weaponId == 0)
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
     * Shows a message on screen.
     * @param messageId message ID to display, or a negative value to clear
     */
    public static void showMessage(int messageId)
    {
        // Stores the id, length and full fade in messageInfo; drawMessage types it out from the
        // start.
        if (messageId < 0)
        {
            clearMessage();
            return;
        }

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

        pendingMessage = getText(messageId);
    }
 
    /**
     * Renders the current message with a typewriter effect.
     * Does nothing if no message is shown.
     * Appends a random capital letter while text is growing.
     * Once fully shown, fades out the text and clears on completion.
     */
    private static void drawMessage(Graphics graphics)
    {
		// Types one more character per draw, then fades by 3 percent a draw until cleared. Font
		// 5's alpha is restored to full after each draw.
		if (pendingMessage == null)
		{
		    return;
		}

         messageInfo[2] ++;
        String pageText = pendingMessage;

        // The counter grows once per draw, so a 10-character text shows 9 growing frames, each
        // ending in a letter from 65 + randomRange(0, 25).
        if (messageInfo[2] < messageInfo[1])
        {
            // Growing time
            pageText = pageText.substring(0, messageInfo[2]);
            // append a random capital letter
            pageText += (char) (65 + randomRange(0, 25));
        }
        else
        {

            // The message clears once the next drop would take the fade to 0 or below.
            messageInfo[4]-= 3;
            if ((messageInfo[4] - 3) <= 0)
            {
                clearMessage();
            }
            uiAnimations[5].setAlpha(0, ((messageInfo[4]) * (0xff)) / (100));
          
        }
        uiAnimations[5].setPalette(0);
        uiAnimations[5].drawString(graphics, pageText, 20, 159, Graphics.TOP | Graphics.LEFT);
        uiAnimations[5].setAlpha(0, 0xff);
    }

    private static void clearMessage()
    {
        pendingMessage = null;
    }

    /**
     * Fills the screen with a translucent color while blinking is on.
     * @param color overlay ARGB color, 0 defaults to semi-transparent red
     */
    private static void drawOverlay(int color)
    {
        // Drawn only in the on half of the blink.
        if (!isBlinkOn())
        {
            return;
        }
        if (color == 0x00)
        {
            color = 0x44ff0000;
        }
        // The colour carries alpha, so it is blended (setColor would drop the alpha).
        setArgbColor(color);
        fillAlphaRect(graphics, 0, 0, 176, 220);
    }

    

    private static void clearStats()
    {
        for (int i = 0; i < statValues.length; i++)
        {
            statValues[i] = 0;
        }
    }

    private static String formatTime(int totalSeconds)
    {
        // Returns null while statValues is unset, whatever totalSeconds holds.
        if (statValues == null)
        {
            return null;
        }
        int minutes, seconds;
        minutes = (totalSeconds - totalSeconds / 60 / 60 * 60) / 60;
        seconds = totalSeconds % 60;
        String secStr = "" + seconds;
        if (seconds < 10)
        {
            secStr = "0" + secStr;
        }
        return minutes + ":" + secStr;
    }
}
