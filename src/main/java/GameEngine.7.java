import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends RenderUtil {

	static boolean enabled = true;
	static Player2 hero;
	public static Actor hoverActor;
	static boolean inputLocked;
	static Actor currentScreen;
	public static Actor follower;
	public static Actor currentActor;

	public static int levelIndex2;
	public static boolean fireHeld;
	public static int fadeLevel3;
	public static int hudOffset;
	public static boolean flipScreen;
	public static String statusLine;
	public static int menuIndex;
	public static byte[] spriteData;
	public static int animTick;
	public static final int[][] layoutTable;
	static Image backBuffer;
	static Graphics frameGraphics;
	public static boolean[] cheatToggles;
	public static Image[] images;
	public static SpriteSheet[] fonts;
	public static Sprite hudBar;
	public static SpriteSheet[] sprites;
	public static long elapsedMs;
	public static boolean allLevelsBeaten;
	public static int[] heroStartPos;
	private static byte[] spriteData2;
	public static final int[] cheatMasks;
	static int clampMinX;
	static int clampMinY;
	static int clampMaxX;

	public static int actorCount;
	public static Actor[] actors2;
	public static Sprite cursor;
	public static int cueIndex;
	static int bubbleTimer;
	static boolean hudDirty;
	public static boolean needsCompact;

	// Key state
	static int keysPressed;
	static int pendingPressed;
	static int keysHeld;
	static int keysDown;
	static int holdFrames;
	static int pendingReleased;
	static int lastPressed;
	static int framesSincePress;

	static int[] cheatSequence;
	static int[] cheatMaskTable;
	static String[] cheatNames;
	static boolean cheatEntering;
	static int cheatIndex;
	public static boolean cheatMenuOpen;
	public static boolean invincibleCheat;
	public static boolean ammoCheat;
	public static boolean fastMoveCheat;
	public static boolean noEnemyCheat;
	public static boolean oneHitCheat;
	static String cheatMessage;
	static int messageTimer;

	static int dialogIndex;
	static int dialogLast;
	static int dialogDelay;
	static boolean useLocalizedLines;

	private static int fadeLevel2;
	private static int busyTimer;
	private static int flashPhase;

	public static int selectedLevel;
	public static int bonusTimer;
	public static int gaugeValue;
	public static int gaugeMax;
	public static int frameCounter;
	public static boolean fastMode;
	public static boolean scaleEnabled;
	public static int scaleDivisor;
	public static Dialog activeDialog;
	public static int levelScore;
	public static int levelTime;
	static int comboCount;
	public static int lifeCount;
	public static int itemCount;
	public static int keyItemCount;
	public static int bonusScore;
	public static String[] dialogLines;
	static int textScroll;
	public static int cheatTotal;

	// Helper methods
	private static void updateStatusBar(Actor hoverTarget) {
		// Counts down on every call, including the early returns below.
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
			// The cursor is created on first use. cueIndex -1 forces the intro animation for the
			// first target.
			cursor = new Sprite(sprites[14], toScreenX(hoverTarget.x), toScreenY(hoverTarget.y));
			cursor.setAnimation(7, 1);
			cueIndex = -1;
		}
		// A new target plays a one-shot intro (7 or 10). Once it finishes, the matching loop (8 or
		// 11) takes over.
		if (cueIndex != hoverTarget.id) {
			cueIndex = hoverTarget.id;
			if (hoverTarget.type == 11) {
				cursor.setAnimation(7, 1);
			} else {
				cursor.setAnimation(10, 1);
			}
		} else if (cursor.isAnimationDone()) {
			if (hoverTarget.type == 11) {
				cursor.setAnimation(8, -1);
			} else {
				cursor.setAnimation(11, -1);
			}
		}
		if (((Actor) hero).variant != 3) {
			cursor.update(frameDelta);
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
			if (hoverTarget.variant == 37 || hoverTarget.variant == 36 || hoverTarget.variant == 34 || hoverTarget.variant == 35) {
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

			// 16416 is the mask of code -5 (16384) plus digit 5 (32). Unless one of them is down,
			// the frame is held at the middle while bubbleTimer is still non-negative.
			if (cursor.animation == 28 && bubbleTimer >= 0 && !isKeyDown(16416)) {
				cursor.setFrame(cursor.getFrameCount() / 2);
			}
			if (hoverTarget.variant == 40) {
				if (hoverTarget.isFlipped()) {
					px += 33;
				} else {
					px -= 33;
				}
				py += 17;
			}
			// params[11] is a percentage scale for the offsets, and 0 or 100 uses the defaults
			// below. For example, at 50 and not riding, py moves up 15.
			if (hoverTarget.params[11] > 0 && hoverTarget.params[11] != 100) {
				if (hoverTarget.isFlipped()) {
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
				if (hoverTarget.isFlipped()) {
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
					py = toScreenY(hoverTarget.baseRect[1]) + 15;
				} else {
					py -= 30;
				}
			}
		} else if (hoverTarget.type == 19) {
			py -= 24;
		} else if (hoverTarget.type == 22) {
			int delta = 0;
			if (hoverTarget.getState() == 6 || hoverTarget.getState() == 20 || hoverTarget.isSpecialState()) {
				cursor.setAnimation(11, -1);
				delta = -10;
				if (hoverTarget.isSpecialState()) {
					delta = -10;
				}
				// params[19] scales the lift as a percentage. At 50 the lift is -5 or -10.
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
			// Other target types return before setPosition, so the cursor keeps its previous
			// position.
			return;
		}
		cursor.setPosition(px, py);
		if (hero.targetId != -1 && (hoverTarget.type != 11 || hudDirty)) {
			hudDirty = false;
			cursor.resetAnimation();
		}
		Actor.cursorHighlight = false;
		if (cursor.getFrame() == 86 || cursor.getFrame() == 85) {
			Actor.cursorHighlight = true;
		}
	}

	private static void drawBoxOf(int[] rect, int color) {
		setColor(color);
		drawRect(toScreenX(rect[0]), toScreenY(rect[1]), rect[2] - rect[0] >> 8,
				rect[3] - rect[1] >> 8);
	}

	private static void clearAllActors() {
		removeAllActors();
		for (int i = 0; i < 1000; i++) {
			Actor.pool[i] = null;
			Actor.poolCount = 0;
		}
	}

	private static void removeAllActors() {
		for (int i = 0; i < actorCount; ++i) {
			actors2[i].release();
			actors2[i] = null;
		}
		actorCount = 0;
	}

	private static boolean isLowerPriority(Actor actor, Actor other) {
		if (actor.layer < other.layer) {
			return true;
		}
		// Orders by layer, then by y within a layer. Equal layer and y returns false.
		return (actor.layer == other.layer) && (actor.y < other.y);
	}

	static void addActor(Actor lc) {
		// Past 1500 actors the call does nothing, and the actor is not tracked.
		if (actorCount < 1500) {
			actors2[actorCount] = lc;
			++actorCount;
		}
	}

	private static void sortActorsFrom(int startIndex) {
		// Quadratic exchange sort on id, from startIndex on. Its cost grows with the square of
		// actorCount, up to 1500.
		for (int i = startIndex; i < actorCount - 1; ++i)
			for (int j = i; j < actorCount; ++j)
				if ((actors2[i].id > actors2[j].id) || (actors2[i].id == -1)) {
					Actor tmp = actors2[i];
					actors2[i] = actors2[j];
					actors2[j] = tmp;
				}
	}

	private static void compactActors() { // Drops actors flagged with 0x8000
		if (needsCompact) {
			int scanStart = 0;
			int scanEnd = 0;
			int alive = 0;
			for (int i4 = 0; i4 < actorCount; ++i4) {
				// Stable in-place compaction: survivors keep their order, and each flagged actor
				// is released before its slot is cleared.
				if ((actors2[i4].flags & 0x8000) != 0) {
					actors2[i4].release();
					actors2[i4] = null;
				} else {
					if (alive != i4) {
						actors2[alive] = actors2[i4];
						actors2[i4] = null;
					}
					++alive;
				}
			}
			actorCount = alive;
		}
		// The flag is cleared even when no compaction ran.
		needsCompact = false;
	}

	// Key mapping helpers
	private static final int KEY_MASK_0 = 1 << 0;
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

	/**
	 * Soft and direction codes (-1 to -8) map to bits 10-17, digits to bits 0-9, '*' to bit 18 and
	 * '#' to bit 19. Any other code yields 0 and has no effect.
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
		case 35:
			return KEY_MASK_HASH;
		case 42:
			return KEY_MASK_STAR;
		case 48:
			return KEY_MASK_0;
		case 49:
			return KEY_MASK_1;
		case 50:
			return KEY_MASK_2;
		case 51:
			return KEY_MASK_3;
		case 52:
			return KEY_MASK_4;
		case 53:
			return KEY_MASK_5;
		case 54:
			return KEY_MASK_6;
		case 55:
			return KEY_MASK_7;
		case 56:
			return KEY_MASK_8;
		case 57:
			return KEY_MASK_9;
		default:
			return 0;
		}
	}

	// Cheat helpers
	private static void applyCheat(int cheatIndex) {
		switch (cheatIndex) {
		case 0: {
			// Cheats 0, 8 and 9 only act when levelIndex2 is 17. Elsewhere they return without a
			// message.
			if (levelIndex2 != 17) {
				return;
			}
			invincibleCheat = !invincibleCheat;
			// Switching this cheat off resets the hero's motion, action, layer, targets and move
			// bounds to the full map.
			if (!invincibleCheat) {
				hero.velocityX = 0;
				hero.velocityY = 0;
				((Actor) hero).variant = 1;
				hero.setAction(0, -1);
				((Actor) hero).layer = 20;
				Player2.moveBounds[0] = 0;
				Player2.moveBounds[1] = 0;
				Player2.moveBounds[2] = heroStartPos[2];
				Player2.moveBounds[3] = heroStartPos[3];
				hero.primaryTarget = null;
				hero.secondaryTarget = null;
				currentScreen = null;
			}
			cheatMessage = cheatNames[cheatIndex];
			if (!invincibleCheat) {
				cheatMessage = ((cheatMessage) + (" disable"));
			}
			// The message stays for 30 frames.
			messageTimer = 30;
			return;
		}
		case 1: {
			ammoCheat = !ammoCheat;
			cheatMessage = cheatNames[cheatIndex];
			if (!ammoCheat) {
				cheatMessage = ((cheatMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 2: {
			fastMoveCheat = !fastMoveCheat;
			cheatMessage = cheatNames[cheatIndex];
			if (!fastMoveCheat) {
				cheatMessage = ((cheatMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 3: {
			noEnemyCheat = !noEnemyCheat;
			cheatMessage = cheatNames[cheatIndex];
			if (!noEnemyCheat) {
				cheatMessage = ((cheatMessage) + (" disable"));
			}
			messageTimer = 30;
			return;
		}
		case 4: {
			oneHitCheat = !oneHitCheat;
			cheatMessage = cheatNames[cheatIndex];
			if (!oneHitCheat) {
				cheatMessage = ((cheatMessage) + (" disable"));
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
			cheatMessage = cheatNames[cheatIndex];
			messageTimer = 30;
			allLevelsBeaten = true;
			cheatTotal = cheatMasks.length;
			for (int i = 0; i < cheatToggles.length; ++i) {
				cheatToggles[i] = true;
			}
			break;
		}
		case 8: {
			if (levelIndex2 != 17) {
				return;
			}
			cheatMessage = cheatNames[cheatIndex];
			messageTimer = 30;
			startNewGame();
			return;
		}
		case 9: {
			if (levelIndex2 != 17) {
				return;
			}
			cheatMessage = cheatNames[cheatIndex];
			messageTimer = 30;
			continueGame();
			return;
		}
		}
	}

	private static void closeCheatMenu() {
		cheatEntering = false;
		cheatMenuOpen = false;
		cheatMessage = "Close Cheat";
		messageTimer = 30;
	}

	private static void updateCheatInput() {
		if (isKeyHeld(KEY_MASK_STAR)) {
			if (cheatMenuOpen) {
				applyCheat(0);
			}
		} else if (isKeyHeld(KEY_MASK_HASH)) {
			// Starting entry returns at once, so the '#' press itself is never matched against
			// cheatSequence.
			if (!cheatMenuOpen) {
				cheatEntering = true;
				cheatIndex = 0;
				return;
			}
			// With the menu open, '#' applies the cheat whose mask matches the key pressed before
			// it. If no mask matches, the menu closes.
			for (int i = 0; i < cheatMaskTable.length; ++i) {
				if ((lastPressed & cheatMaskTable[i]) != 0) {
					applyCheat(i);
					return;
				}
			}
			closeCheatMenu();
		}

		if (cheatEntering) {
			if (isKeyHeld(cheatSequence[cheatIndex])) {
				++cheatIndex;
				if (cheatIndex >= cheatSequence.length) {
					cheatMenuOpen = true;
					cheatEntering = false;
					cheatIndex = 0;
					cheatMessage = "Open Cheat";
					messageTimer = 30;
					return;
				}
			} else if (anyKeyHeld()) {
				cheatEntering = false;
				cheatIndex = 0;
			}
		}
	}

	// Key state management
	private static void updateKeyState() {
		if (keysPressed != 0) {
			// lastPressed takes the previous frame's press set before keysPressed is replaced
			// below. isKeyTapped and the cheat menu compare against that earlier press.
			lastPressed = keysPressed;
			framesSincePress = 0;
		}
		// This runs right after the reset, so the count is 1 on the frame after a press.
		// isKeyTapped's limit of 5 therefore allows four updates.
		++framesSincePress;

		// holdFrames restarts whenever the held set changes, so it reads 0 on the first frame of a
		// new combination.
		if (keysDown != keysHeld) {
			holdFrames = -1;
		}
		if (keysDown != 0) {
			++holdFrames;
		}

		keysDown = keysHeld;
		// A key both pressed and released since the last update is left out of keysPressed.
		// keysPressed therefore holds only keys newly down and still down on this frame.
		keysPressed = pendingPressed & ~pendingReleased;
		keysHeld &= ~pendingReleased;

		pendingPressed = 0;
		pendingReleased = 0;
	}

	// Canvas key callbacks
	protected final void keyPressed(int keyCode) {
		pendingPressed |= keyCodeToMask(keyCode);
		// keysDown and keysHeld are set at once, so isKeyDown sees the key before the next
		// updateKeyState.
		keysDown |= pendingPressed;
		keysHeld |= pendingPressed;
	}

	protected final void keyReleased(int keyCode) {
		pendingReleased |= keyCodeToMask(keyCode);
		keysHeld &= ~pendingReleased;
	}

	// Input helpers
	public static boolean isKeyDown(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int mask) {
		// True only on the frame a key was newly pressed, not while it stays down.
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	// Same keys pressed again within 5 frames of the previous press
	public static boolean isKeyTapped(int mask) {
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
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	public static void releaseKey(int mask) {
		// keysHeld is left as is, so a key still held shows as down again after the next
		// updateKeyState.
		keysDown &= ~mask;
		keysPressed &= ~mask;
	}

	// Rect / geometry helpers
	public static void zeroRect(int[] rect) {
		rect[0] = 0;
		rect[2] = 0;
		rect[1] = 0;
		rect[3] = 0;
	}

	public static int toScreenX(int worldX) {
		// World coordinates carry 8 fraction bits. For example worldX 25600 is pixel 100, minus
		// the camera offset.
		return (worldX >> 8) - Sprite.getCameraX(1);
	}

	public static int toScreenY(int worldY) {
		return (worldY >> 8) - Sprite.getCameraY(1);
	}

	public static int clamp(int value, int min, int max) {
		// If min exceeds max, max wins.
		return Math.min(Math.max(value, min), max);
	}

	private static boolean inRange(int value, int a, int b) {
		// Bounds are inclusive and may be given in either order.
		if (a < b) {
			return value >= a && value <= b;
		}
		return value >= b && value <= a;
	}

	public static boolean overlapsRange(int x, int y, int x1, int y1,
			int x2, int y2) {
		if (!inRange(x, x1, x2)) {
			return false;
		}
		return inRange(y, y1, y2);
	}

	public static boolean pointInRect(int x, int y, int[] r) {
		if (!inRange(x, r[0], r[2])) {
			return false;
		}
		return inRange(y, r[1], r[3]);
	}

	public static boolean rectsIntersect(int[] a, int[] b) {
		// An all-zero rect, as zeroRect leaves it, counts as empty and never intersects. Rects are
		// left, top, right, bottom.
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
		if (a1 <= b3 && a3 >= b1) {
			return a2 <= b4 && a4 >= b2;
		}
		return false;
	}

	public static boolean rectContainsRect(int[] inner, int[] outer) {
		return inner[0] >= outer[0] && inner[1] >= outer[1]
				&& inner[2] <= outer[2] && inner[3] <= outer[3];
	}

	public static boolean isTargetInReach(Actor attacker, Actor player) {
		if (attacker != null && player != null) {
			if (attacker.type != 2) {
				return false;
			}
			player.updateHitRect(0);
			return isActorInRect(attacker, player.hitRect);
		}
		return false;
	}

	public static boolean isActorInRect(Actor lc, int[] r) {
		if (lc != null && r != null) {
			if (lc.type != 2) {
				return false;
			}
			// params[1] and params[2] are whole pixels shifted to fixed-point. The segment from
			// there to the current position is tested against r.
			int worldX = lc.params[1] << 8;
			int worldY = lc.params[2] << 8;
			int x = lc.x;
			int y = lc.y;
			int w = r[2] - r[0];
			int h = r[3] - r[1];
			return boxesOverlap(worldX, worldY, x, y, r[0], r[1], w, h);
		}
		return false;
	}

	// Segment (x1,y1)-(x2,y2) against the box at (rx,ry) with size rw x rh
	public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int rx,
			int ry, int rw, int rh) {
		// Cheap rejects when both endpoints lie beyond the same side. Only then is the exact
		// segment test run.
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
		// Octagonal distance approximation: max + 3/8 of min, with no square root. For dx=30,
		// dy=40 it gives 70-15-7+3 = 51, against a true 50.
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
	}

	public static int distanceBetween(int x1, int y1, int x2, int y2) {
		// Positions are fixed-point with 8 fraction bits, so the difference is shifted to whole
		// pixels before approximating. Subtraction binds tighter than the shift.
		return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
	}

	public static int actorDistance(Actor a, Actor b) {
		return distanceBetween(a.x, a.y, b.x, b.y);
	}

	// World / map helpers
	public static int tileAtPixel(int px, int py) {
		if (px < 0 || px >= heroStartPos[2] || py < 0
				|| py >= heroStartPos[3]) {
			return 2;
		}
		// Tiles are 15 pixels square. Out-of-map reads return 2.
		int tx = px / 15;
		int ty = py / 15;
		return spriteData2[tx + ty * heroStartPos[0]] + 1;
	}

	public static int tileAt(int tx, int ty) {
		if (tx < 0 || tx >= heroStartPos[0] || ty < 0
				|| ty >= heroStartPos[1]) {
			return 2;
		}
		return spriteData2[tx + ty * heroStartPos[0]] + 1;
	}

	public static boolean setTile(int tx, int ty, int tileValue) {
		if (tx < 0 || tx >= heroStartPos[0] || ty < 0
				|| ty >= heroStartPos[1]) {
			return false;
		}
		// Cells are stored one below their value and read back with +1. Values outside -127 to 128
		// do not survive the byte cast.
		spriteData2[tx + ty * heroStartPos[0]] = (byte) (tileValue - 1);
		return true;
	}

	private static void drawDialog() {
		if (dialogIndex == -1 || dialogLast == -1 || dialogDelay == -1
				|| activeDialog == null) {
			return;
		}
		setColor(0);
		fillRect(0, 0, 176, 220);
		fonts[5].setStyle(2);
		String dialogText = null;
		if (useLocalizedLines) {
			dialogText = localizedLine(dialogIndex);
		} else {
			dialogText = dialogLines[dialogIndex];
		}
		// Wrapped to 156 px and centred on the 176x220 screen.
		short[] wrapped = fonts[5].wrapText(dialogText, 156, 180);
		fonts[5].drawWrappedText(RenderUtil.screenGraphics, dialogText, wrapped, 88, 110, 0,
				100, 3);
		// A delay of 0 waits for the 16416 keys before advancing one line. A positive delay counts
		// down to 0 first. After the last line, all indices reset to -1 and the dialog closes.
		if (dialogDelay == 0) {
			if (isBlinkOn()) {
				MenuList.drawIcon(38, 0, 1, 0, 0);
			}
			activeDialog.tick();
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
			activeDialog.tick();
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
		switch (busyTimer) {
		// Mode 1 shrinks the bars to nothing and then stops drawing. Mode 2 grows them and stays
		// fully covered until the mode changes.
		case 1:
			--fadeLevel2;
			if (fadeLevel2 <= 0) {
				fadeLevel2 = 0;
				busyTimer = 0;
				return;
			}
			break;
		case 2:
			++fadeLevel2;
			if (fadeLevel2 >= 16) {
				fadeLevel2 = 16;
			}

			break;
		}
	}

	public static void startFadeIn() {
		busyTimer = 2;
		fadeLevel2 = 0;
	}

	public static void startFadeOut() {
		busyTimer = 1;
		fadeLevel2 = 16;
	}

	private static void drawFade(Graphics g) {
		if (busyTimer == 0) {
			return;
		}
		setColor(0);
		// fadeLevel2 runs 0-16, and each bar covers up to 110 px, half the 220 px screen. At level
		// 8 each bar is 55 px. The extra bottom row closes the gap at full cover.
		int fadeHeight = 110 * fadeLevel2 / 16;
		fillRectOn(g, 0, 0, 176, fadeHeight);
		fillRectOn(g, 0, 220 - fadeHeight - 1, 176, fadeHeight + 1);
	}

	public static void setSelectedLevel(int value) {
		selectedLevel = value;
	}

	private static void drawFlashBorder(int baseColor) {
		flashPhase -= 10;
		// Phase cycles 60, 50, 40, 30, 20, 10. Alpha runs from 153 down to 25, shifted into the
		// top byte, so baseColor must carry RGB only.
		if (flashPhase <= 0) {
			flashPhase = 60;
		}
		int alpha = (255 * flashPhase / 100) << 24;
		setArgbColor(alpha | baseColor);
		// Top and bottom strips are inset 3 px so they do not double over the side strips at the
		// corners.
		fillAlphaRect(screenGraphics, 3, 0, 170, 3);
		fillAlphaRect(screenGraphics, 3, 217, 170, 3);
		fillAlphaRect(screenGraphics, 0, 0, 3, 220);
		fillAlphaRect(screenGraphics, 173, 0, 3, 220);
	}

	public static void spawnRandomActor() {
		int kind = randomRange(1, 4);
		int edge = randomRange(0, 3);
		int x = randomRange(0, 44);
		int y = randomRange(0, 55);
		// Picks a corner quarter of the 176x220 screen: 0 top-left, 1 bottom-left, 2 top-right, 3
		// bottom-right.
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
		spawnActor(kind, 0, x, y, 100);
	}

	public static void spawnActor(int despleace, int id, int x, int y,
			int direction) {
		if (!enabled) {
			return;
		}
		// Spawns with id 0 are capped at 3. The counter only rises when Actor.create succeeds.
		if (id == 0 && bonusTimer >= 3) {
			return;
		}
		short[] data = new short[7];
		data[0] = 0x10;
		data[1] = -1;
		data[2] = (short) heroStartPos[2];
		data[3] = (short) heroStartPos[3];
		data[4] = (short) despleace;
		data[5] = (short) x;
		data[6] = (short) y;
		Actor star;
		if ((star = Actor.create(0x10, data)) != null) {
			star.variant = id;
			star.layer = direction;
			if (id == 0) {
				++bonusTimer;
			}
		}
	}

	public static int stepGauge(int keyMask, int minValue, int maxValue,
			int step) {
		// Min and max are only read when fastMode is set. Otherwise the previous gauge continues.
		if (fastMode) {
			frameCounter = minValue;
			gaugeMax = maxValue;
			gaugeValue = frameCounter;
			fastMode = false;
		}
		// Drains 1 per call, and a tap adds step. Returns 1 when full (and rearms), 0 when empty,
		// 2 otherwise.
		--gaugeValue;
		if (isKeyTapped(keyMask)) {
			gaugeValue += step;
		}
		if (gaugeValue >= gaugeMax) {
			gaugeValue = gaugeMax;
			fastMode = true;
			return 1;
		}
		if (gaugeValue <= 0) {
			gaugeValue = 0;
			return 0;
		}
		return 2;
	}

	public static void setTimeLimit(int value) {
		// The divisor never drops below 1, so dividing by it cannot divide by zero.
		if (value <= 0) {
			scaleDivisor = 1;
			scaleEnabled = false;
			return;
		}
		scaleDivisor = value;
		scaleEnabled = true;
	}

	public static void clearTimeLimit() {
		scaleEnabled = false;
		scaleDivisor = 1;
	}

}
