import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine extends RenderUtil
{
	static boolean enabled = true;
	static Player2 hero;
	static Actor target;
	public static Actor hoverActor;
	static boolean isLocked;
	static boolean inputLocked;
	static Actor currentScreen;
	static Actor anchor;
	public static Actor2 activeActor;
	public static HintBubble activeEffect;
	public static Actor follower;
	public static Actor mount;
	public static Actor currentActor;

	// state machine
	public static int previousState;
	public static int currentState;
	public static int nextState;
	public static boolean stateChangePending;
	public static boolean stateEntering;
	public static int stateFrameCount;
	public static int stateTime;

	public static int elapsedTicks = 0;

	// loading
	public static int loadingType;
	public static int stateAfterLoading;
	public static int loadingStep;
	public static int loadingStepCount;
	public static boolean isLoading;
	public static boolean loadingDone;

	public static int lastScreen = -1;
	public static int pendingAction = -1;
	public static boolean exitRequested = false;
	public static int menuMode;
	public static int menuOption;
	public static int menuMode2;
	public static final int[] mainMenuItems = {303, 106, 73, 45, 79, 301, 80, 82, 84};
	public static final int[] pauseMenuItems = {107, 108, 79, 80, 71, 84};
	public static final int[] confirmMenuItems = {34, 35};
	public static final int[] optionMenuItems = {58, 59, 60};
	public static final int[] introMenuItems;
	public static boolean isInterrupted;
	public static boolean backPressed;
	public static int pauseTicks;
	public static int lastMenuId;
	public static String levelTitle;
	public static int counter;
	public static boolean soundEnabled;
	public static int menuIndex;
	static boolean initPending;
	public static byte[] spriteData;
	public static boolean isLoaded;
	static boolean flagDirty;
	public static int animTick;
	public static final int[] layerFlags;
	public static final int[] textAnchors;
	public static int viewX;
	public static int viewY;
	public static int[] paletteColors;
	static boolean introDone;
	public static int trackIndex;
	public static boolean musicOn;
	public static boolean musicPending;
	public static int scrollStep;
	public static final int[][] levelGroups;
	public static int listHeight;
	public static int menuState;
	public static int bannerX;
	public static int bannerY;
	static Image backgroundImage;
	static Image overlayImage;
	static int screenWidth;
	public static int offsetX;
	public static int offsetY;
	public static int[][] pageButtons;
	static int fadeFrame;
	static int fadeStep;
	static int fadeLimit;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static int lastLevel;
	static int[] debugOrder;
	public static boolean[] debugFlags;
	public static int levelIndex;
	public static boolean allLevelsBeaten;
	public static Image[] iconImages;
	public static Animation[] uiAnimations;
	public static SpriteSheet hudDigits;
	public static SpriteSheet hudTop;
	public static SpriteSheet hudBottom;
	public static SpriteSheet hudIcons;
	public static Animation[] objectAnimations;
	public static String currentMessage;
	public static int messagePage;
	public static long elapsedMs;
	public static short[] messageWidths;
	public static boolean hasPainted;
	public static int savedLevel;
	public static int savedWorld;
	public static int savedDifficulty;
	public static boolean allLevelsUnlocked;
	public static int[] startPositions;
	private static byte[] spriteBytes;
	private static byte[] levelBytes;
	public static Animation[] resultAnimations;
	public static final int[] levelThemes;
	public static boolean titleShown;
	public static final int[] levelBackgrounds;
	public static final String[] levelKeys;
	private static int pendingTicks;
	public static int pageIndex;
	public static int selectedLevel;
	public static int selectedWorld;
	public static int selectedDifficulty;
	public static int[] blockedIds;
	public static int[] pathIds;
	public static int[] limits;
	public static int levelCount;
	public static Actor pendingTarget;
	public static int visibleRows;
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
	private static int[] objectUsage;
	public static final int[] objectTypeMap;
	public static final int[][] cellMap;
	public static final int[] specialTypes;
	public static final int[] triggerTypes;
	public static final int[] effectTypes;
	public static int actorCount;
	public static Actor[] allActors;
	public static int activeActorCount;
	public static Actor[] activeActors;
	public static int drawCount;
	public static Actor[] drawEntities;
	static boolean animating;
	public static SpriteSheet cursor;
	public static int cueIndex;
	static int bubbleTimer;
	static boolean hudDirty;
	public static boolean needsCompact;
	static int viewLeft;
	static int viewTop;
	static int viewRight;
	static int viewBottom;
	static int scrollX;
	static int scrollY;
	static int scrollTargetX;
	static int scrollTargetY;
	static int[] inputMasks;
	static int[] cheatMasks;
	static String[] debugOptionNames;
	static boolean cheatMenuOpen;
	static int cheatCursor;
	public static boolean fastMoveCheat;
	public static boolean showRectCheat;
	public static boolean showPhysicsCheat;
	public static boolean showWaysCheat;
	public static boolean goldenCheat;
	public static boolean unusedCheat;
	static String debugMessage;
	static int messageTimer;
	static int selectedItem;
	static int hoverItem;
	static int lastItem;
	static boolean redrawBackground;
	private static int blinkTimer;
	private static int blinkPhase;
	private static int blinkPeriod;
	public static int bonusCount;
	public static int bonusTimer;
	public static int gaugeValue;
	public static int gaugeMax;
	public static int frameCounter;
	public static boolean fastMode;
	public static boolean scaleEnabled;
	public static int scaleDivisor;
	public static byte[][][] levelLayers;
	public static short[] tileData;
	public static TileMap levelMap;
	static final int[] hudFrames;
	public static int hudFrame;
	public static boolean hudVisible;
	public static boolean hudFlashing;
	public static int hudX;
	public static int hudY;
	public static final int[] ditherPatterns;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean levelLocked;
	public static boolean levelFinished;
	static byte[] blurTable;
	static int levelNext;
	public static boolean canFire;
	private static final int[] snowBase;
	private static boolean snowEnabled;
	private static int snowInterval;
	private static int snowTick;
	private static int windCooldown;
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
	public static String[] textLines;
	static SpriteSheet titleSprite;
	static SpriteSheet menuSprite;
	static int titleFrame;
	static int titleY;
	static SpriteSheet bonusSprite;
	static SpriteSheet resultSprite;
	static int[] bonusX;
	static int[] bonusY;
	static int[] bonusState;
	static int[] bonusTimers;
	static int[] bonusKinds;
	static int[] bonusValues;
	static SpriteSheet levelSprite;
	static String levelName;
	static int levelCursor;
	static int levelScroll;
	static int resultsAnimIndex;
	static int resultsStep;
	public static int totalScore;
	private static boolean resultsShown;
	public static int levelScore;
	public static int lives;
	public static boolean wantsNext;
	public static int[] stars;
	static int[] statValues;
	static int[][][] stageData;
	public static SpriteSheet stageSprite;
	public static int animDelay;
	public static int levelRank;
	public static int itemCount;
	public static boolean bonusActive;
	public static byte[] bonusData;
	public static boolean bannerVisible;
	public static int bannerOffsetX;
	public static int bannerOffsetY;
	public static boolean bannerDirection;
	static int[] mapRows;
	static int[] tileBuffer;
	static int[] pixelBuffer;
	static int imageWidth;
	static int imageHeight;
	static int[] scaledPixels;
	static int scaledWidth;
	static int scaledHeight;
	static int enemyCount;
	public static int[] enemyTimers;
	public static boolean enemyActive;
	public static SpriteSheet[] enemySprites;
	public static int endTimer;
	public static int enemyOriginX;
	public static int enemyOriginY;
	public static int[] enemyOffsets;
	public static int clearColor;
	public static int clearAlpha;
	static final String[] soundFileTypes;
	static final byte[] soundTypeCodes;
	public static int[] soundTypeIds;
	static byte[] soundData;
	static Player currentPlayer;
	static Player[] soundPlayers;
	static long lastSoundTime;
	static int[] channelSounds;
	static int[] channelLoops;
	static int[] savedSounds;
	static int[] savedLoops;
	static int savedChannel;
	static int lastSound;
	public static int lastSlot;
	public static boolean soundPaused;
	public static final int[] trajectoryTypes;
	static int[] soundQueue;
	static String pendingMessage;
	static boolean messageVisible;
	static final int[][] preloadIds;

	static
	{
		int[] pair = {6, 7};
		introMenuItems = new int[]{29, 98, 57, 97};
		int[] digitKeys = {46, 47, 48, 49, 50, 51, 52, 53, 54, 55, -2147483592};
		initPending = true;
		spriteData = null;
		flagDirty = false;
		animTick = 0;
		layerFlags = new int[]{4, 256, 128, 256, 8, 8};
		textAnchors = new int[]{64, 4, 16, 16, 4};
		paletteColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255};
		introDone = false;
		musicPending = false;
		scrollStep = 2;
		// The groups cover levels 0 to 10 once each, matching levelCount of 11.
		levelGroups = new int[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}};
		// 176 matches the clip width set in paintStateMachine.
		screenWidth = 176;
		offsetX = 0;
		offsetY = 1;
		pageButtons = new int[][]{{4, 2}, {5, 3}};
		fadeFrame = 0;
		fadeStep = 0;
		fadeLimit = 1;
		lastLevel = 0;
		// debugOrder and debugFlags both hold twelve entries and must keep the same length.
		debugOrder = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11};
		debugFlags = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false};
		savedLevel = 0;
		savedWorld = 0;
		savedDifficulty = 0;
		allLevelsUnlocked = false;
		// levelThemes, levelBackgrounds and trajectoryTypes each hold one entry per level, 11 in
		// all. A new level needs an entry in each of them and in every row of stageData.
		levelThemes = new int[]{0, 0, 0, 1, 3, 1, 2, 4, 4, 4, 3};
		titleShown = true;
		levelBackgrounds = new int[]{3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 0};
		// Holds 22 entries, two for each of the 11 levels.
		levelKeys = new String[]{"/11", "/16", "/11", "/17", "/11", "/18", "/15", "/19", "/13", "/20", "/15", "/21", "/14",
				"/22", "/12", "/23", "/12", "/24", "/12", "/25", "/13", "/26"};
		pendingTicks = 1;
		pageIndex = 0;
		selectedLevel = 0;
		selectedWorld = 0;
		selectedDifficulty = 0;
		blockedIds = new int[4];
		pathIds = new int[4];
		limits = new int[4];
		levelCount = 11;
		pendingTarget = null;
		visibleRows = 7;
		shakeTimer = 0;
		moveX = 0;
		moveY = 0;
		clampMinX = 0;
		clampMinY = 0;
		clampMaxX = 0;
		clampMaxY = 0;
		focusXOverride = 0;
		focusYOverride = 0;
		fadeAlpha = 0;
		entityCount = 0;
		actors = new Actor[30];
		channelIndex = 0;
		channelPriority = 0;
		// One slot per object type, 0 to 54. It is indexed directly by the type given to
		// loadObjectAnimation.
		objectUsage = new int[55];
		// Holds 32 entries, and its largest value is 48, so every mapped type falls inside
		// objectUsage.
		objectTypeMap = new int[]{0, 1, -1, -1, -1, 4, 5, 6, 0, 8, -1, 9, 12, 13, 15, 16, -1, 13, -1, -1, 14, 31, 27, 30, 33, 8,
				41, 42, 43, 48, -1, 32};
		cellMap = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7}};
		specialTypes = new int[]{2};
		triggerTypes = new int[]{3, 10, 7, 18, 53, 22, 28, 35, 40, 45, 46, 49, 51};
		effectTypes = new int[]{25, 32, 39, 29, 44};
		// allActors, activeActors and drawEntities have fixed sizes. actorCount, activeActorCount
		// and drawCount must stay below 1500, 200 and 450.
		actorCount = 0;
		allActors = new Actor[1500];
		activeActorCount = 0;
		activeActors = new Actor[200];
		drawCount = 0;
		drawEntities = new Actor[450];
		animating = false;
		cursor = null;
		cueIndex = -1;
		bubbleTimer = -1;
		hudDirty = false;
		needsCompact = false;
		inputMasks = new int[]{2, 8, 128, 512};
		// cheatMasks and debugOptionNames both hold ten entries and must keep the same length.
		cheatMasks = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		debugOptionNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used",
				"unlock level", "Level Complete", "Level Failed"};
		cheatMenuOpen = false;
		fastMoveCheat = false;
		showRectCheat = false;
		showPhysicsCheat = false;
		showWaysCheat = false;
		goldenCheat = false;
		unusedCheat = false;
		debugMessage = null;
		messageTimer = 0;
		selectedItem = -1;
		hoverItem = -1;
		lastItem = -1;
		redrawBackground = false;
		blinkTimer = 0;
		blinkPhase = 0;
		blinkPeriod = 60;
		bonusCount = 0;
		bonusTimer = 0;
		gaugeValue = 0;
		gaugeMax = 100;
		frameCounter = 50;
		fastMode = true;
		scaleEnabled = false;
		scaleDivisor = 1;
		hudFrames = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
		hudVisible = false;
		hudFlashing = false;
		hudX = 0;
		hudY = 0;
		ditherPatterns = new int[]{572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -2004318072,
				1145324612};
		blurTable = null;
		canFire = true;
		// snowInterval starts at the first base value, 390.
		snowBase = new int[]{390, 585, 780};
		snowEnabled = true;
		snowInterval = snowBase[0];
		snowTick = 0;
		windCooldown = 0;
		// The four snow arrays are parallel, with 120 slots each, and must keep the same length.
		snowX = new int[120];
		snowY = new int[120];
		snowSpeed = new int[120];
		snowKind = new byte[120];
		snowInitialized = false;
		int[] seeds = {-1027423550, -1229539658, -2021161081};
		objectX = null;
		objectY = null;
		objectSpeed = null;
		objectKind = null;
		dialogTimer = 0;
		flashDelta = 0;
		effectCount = 0;
		scrollLimit = 0;
		(new int[1])[0] = 1;
		textLines = null;
		titleFrame = 0;
		resultsAnimIndex = -1;
		resultsStep = 0;
		resultsShown = false;
		lives = 1;
		wantsNext = false;
		statValues = new int[4];
		// Indexed as set, row, level: two sets of four rows, each row with one value per level, 11
		// in all.
		stageData = new int[][][]{{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
				{{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
				{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
		animDelay = 100;
		levelRank = 0;
		itemCount = 0;
		bonusActive = false;
		bannerVisible = false;
		bannerOffsetX = 0;
		bannerOffsetY = 0;
		bannerDirection = false;
		mapRows = null;
		tileBuffer = new int[1024];
		pixelBuffer = null;
		imageWidth = 0;
		imageHeight = 0;
		scaledPixels = null;
		scaledWidth = 0;
		scaledHeight = 0;
		// enemyTimers and enemyOffsets hold one entry per enemy, so both must stay at enemyCount
		// entries, which is 3.
		enemyCount = 3;
		enemyTimers = new int[3];
		enemyActive = false;
		endTimer = 0;
		enemyOriginX = 0;
		enemyOriginY = 0;
		enemyOffsets = new int[]{-30, 0, 30};
		clearColor = 16777215;
		clearAlpha = 0;
		// soundFileTypes and soundTypeCodes are parallel, with three entries each.
		soundFileTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
		soundTypeCodes = new byte[]{'R', 'M', '#'};
		// soundTypeIds and soundPlayers hold one slot per sound, 43 in all.
		soundTypeIds = new int[43];
		currentPlayer = null;
		soundPlayers = new Player[43];
		lastSoundTime = -1L;
		channelSounds = new int[1];
		channelLoops = new int[1];
		// savedSounds and savedLoops are parallel, with two entries each.
		savedSounds = new int[2];
		savedLoops = new int[2];
		savedChannel = -1;
		lastSound = -1;
		lastSlot = -1;
		soundPaused = false;
		trajectoryTypes = new int[]{1, 1, 1, 3, 5, 3, 4, 2, 2, 2, 2};
		pendingMessage = null;
		messageVisible = false;
		String[] resourcePaths = {"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
				"/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26"};
		preloadIds = new int[][]{{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463}, {8, 13},
				{10, 845}};
	}

	/**
	 * Starts in state 1 with stateEntering set, so the first update sends enter to state 1 before
	 * any update message.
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

	private static void changeState(int state)
	{
		// prepareStateChange runs even for -1, which prepares but queues no new state.
		prepareStateChange();
		if (state == -1)
		{
			return;
		}
		// The switch happens on the next updateStateMachine call, not here. A second call before
		// then overwrites nextState, so the last request wins.
		nextState = state;
		stateChangePending = true;
	}

	// messages: 0 enter, 1 update, 2 paint, 3 exit
	private void sendMessage(int message)
	{
		try
		{
			// States 5, 9 and anything outside 1 to 23 have no handler and fall to the default, so
			// their messages have no effect.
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
					new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
							.append(message);
					break;
				}
			}
			return;
		}
		catch (Exception e)
		{
			// An exception from a handler is printed and swallowed, so one failing message does
			// not stop the update or paint loop.
			new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
					.append(currentState).append("]");
			e.printStackTrace();
			return;
		}
	}

	private void updateStateMachine() throws Exception
	{
		// Exit is sent while currentState still names the old state, and enter is sent after the
		// switch. Each handler therefore sees only its own enter and exit.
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
			// Frame count and time restart at zero on every enter, including the first one after
			// resetStateMachine.
			stateFrameCount = 0;
			stateTime = 0;
			sendMessage(0);
		}
		// Keys and timers are read before the update message, so a handler sees this frame's
		// input.
		updateKeys();
		updateTimers();
		// While interrupted, the state gets no update message. If updateInterrupt clears the
		// interrupt, the update is still sent in this same frame.
		if (isInterrupted)
		{
			updateInterrupt();
			if (!isInterrupted)
			{
				sendMessage(1);
			}
		}
		else
		{
			sendMessage(1);
		}
		// These advance during an interrupt too, so stateTime includes time spent interrupted.
		stateFrameCount++;
		stateTime += RenderUtil.frameTime;
	}

	private void paintStateMachine() throws Exception
	{
		if (isInterrupted)
		{
			// the interrupted screen is drawn over the last frame once something has been painted
			if (hasPainted || RenderUtil.forceRepaint)
			{
				sendMessage(2);
				paintInterrupt();
				hasPainted = true;
				return;
			}
		}
		else
		{
			sendMessage(2);
			// Resets the clip to the full 176 x 220 screen after the state has painted, so the
			// overlay is not limited by any clip the handler left.
			RenderUtil.setClipArea(0, 0, 176, 220);
			paintOverlay();
			hasPainted = true;
		}
	}

	private static void startLoading()
	{
		loadingDone = false;
		isLoading = true;
		loadingStep = 0;
		// Types other than 0, 1 and 2 keep the previous loadingStepCount.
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

	private static boolean finishLoading()
	{
		// Returns true only once per load, since isLoading is cleared here.
		if (isLoading && loadingDone)
		{
			// For 17 no state change is queued and stateAfterLoading keeps its value.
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

	private static void loadObjectAnimation(int type)
	{
		// Loads each type at most once. The null check skips types already in the table, and the
		// type must be flagged in objectUsage or count as a level or common object. The type must
		// lie in 0 to 54, the length of objectUsage.
		if ((objectUsage[type] == 1 || isLevelObject(type) || isCommonObject(type)) && objectAnimations[type] == null)
		{
			// Every branch below except 38 replaces this placeholder. Type 38 keeps it, so the
			// null check above stops its pixels from being read a second time.
			objectAnimations[type] = new Animation();
			switch (type)
			{
				// Types 0 and 50 always end here with param 3 set to 128.
				case 0:
				case 50:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					if (type != 0 && type != 50)
					{
						if (type == 1)
						{
							objectAnimations[type].setAnimParam(4, 128);
							objectAnimations[type].setAnimParam(9, 128);
							return;
						}
						break;
					}
					objectAnimations[type].setAnimParam(3, 128);
					return;
				// Type 1 ends with params 4 and 9 set to 128.
				case 1:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					if (type != 0 && type != 50)
					{
						if (type == 1)
						{
							objectAnimations[type].setAnimParam(4, 128);
							objectAnimations[type].setAnimParam(9, 128);
							return;
						}
						break;
					}
					objectAnimations[type].setAnimParam(3, 128);
					return;
				case 5:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 6:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimMode(0, 0);
					objectAnimations[type].setAnimParam(0, 128);
					return;
				case 8:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 9:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 10:
					objectAnimations[type] = loadAnimationRange(type, 1, 3, 1, true, true, false);
					return;
				case 12:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimMode(1, 2);
					objectAnimations[type].setAnimMode(3, 2);
					objectAnimations[type].setAnimParam(1, 216);
					objectAnimations[type].setAnimParam(3, 216);
					return;
				case 14:
				case 16:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 19:
				case 46:
					objectAnimations[type] = loadAnimation(type, 1, true, true);
					return;
				case 21:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 22:
				case 35:
					objectAnimations[type] = loadAnimationRange(type, 1, 1, 186, true, true, false);
					return;
				case 23:
					objectAnimations[type] = loadAnimationRange(type, 1, 3, 1, true, true, false);
					return;
				case 24:
				case 32:
				case 41:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimParam(1, 128);
					return;
				case 26:
				case 36:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimMode(0, 1);
					return;
				case 27:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimParam(3, 128);
					return;
				case 31:
				case 42:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					return;
				case 37:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimParam(2, 168);
					return;
				case 38:
				{
					// only the pixels of this image are kept, the animation itself is released
					Animation animation;
					Image image;
					int width = (image = (animation = loadAnimation(type, 1, true, false)).getImage(0)).getWidth();
					int height = image.getHeight();
					imageWidth = width;
					imageHeight = height;
					// Scales to two thirds with integer division, so 90 x 45 becomes 60 x 30. The
					// source size stays in imageWidth and imageHeight.
					scaledWidth = width * 100 / 150;
					scaledHeight = height * 100 / 150;
					pixelBuffer = new int[width * height];
					// The scanlength equals the width, so pixelBuffer is filled row after row with
					// no gaps.
					image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
					// Released only after getRGB has filled pixelBuffer, so the pixels outlive the
					// animation.
					animation.release();
					return;
				}
				case 44:
					objectAnimations[type] = loadAnimation(type, 3, true, true);
					return;
				case 47:
					objectAnimations[type] = loadAnimation(type, 0, false, false);
					objectAnimations[type].setAnimMode(0, 2);
					objectAnimations[type].setAnimMode(1, 2);
					objectAnimations[type].setAnimRange(0, 0, -1, -1);
					objectAnimations[type].setAnimRange(1, 0, -1, -1);
					objectAnimations[type].prepare();
					return;
				case 54:
					objectAnimations[type] = loadAnimationRange(type, 1, 1, 172, true, true, false);
					return;
				default:
					objectAnimations[type] = loadAnimation(type, 1, true, true);
					break;
			}
		}
	}

	private static void resetSaveData()
	{
		// Writes record 2 right after the reset so the stored record matches memory.
		SaveData.reset(3, 0, 0, 0);
		writeSaveData();
	}

	// writes record 2 with the given value in slot 1, then restores the previous value
	private static void writeSaveDataWith(int value)
	{
		short previous = SaveData.getShort(2, 1);
		SaveData.setShort(2, 1, (short) value);
		SaveData.write(2, 0, 0);
		// Restoring keeps the in-memory slot as it was, so a later writeSaveData stores the
		// previous value again.
		SaveData.setShort(2, 1, previous);
	}

	private static void writeSaveData()
	{
		SaveData.write(2, 0, 0);
	}
}
