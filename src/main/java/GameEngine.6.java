/** Gameplay controller: camera, entity lists and scene rendering. */
public final class GameEngine extends RenderUtil{

	static boolean isActive = true;
	static Hero hero;
	static boolean isLocked;
	static boolean inputLocked;
	static Actor selectedActor;
	public static Ally activeActor;
	public static Effect activeEffect;
	public static Actor focusActor;
	public static int gameState;
	public static int selectedIndex = -1;
	public static final int[] resourceIds = {303, 106, 73, 45, 79, 301, 80, 82, 84};
	public static byte[] dataBuffer;
	public static final int[] panelTable;
	public static final int[] soundTable;
	public static SpriteSheet[] sprites;
	public static int currentLevel;
	private static byte[] levelData;
	public static int camX;
	public static int camY;
	public static int[] blockedIds;
	public static int[] pathIds;
	public static int fadeAlpha;
	public static int entityCount;
	public static Actor[] actors;
	public static int channelIndex;
	public static int channelPriority;
	private static int[] usedFlags;
	public static final int[] idMapA;
	public static final int[] idMapB;
	public static final int[] channelTimeouts;
	public static final int[] idMapD;
	public static int actorCount;
	public static Actor[] actors2;
	public static int drawCount;
	public static Actor[] actors3;
	public static int actorCount2;
	public static Actor[] drawEntities;
	static boolean animating;
	public static Sprite cursor;
	public static int cueIndex;
	public static boolean enabled;
	public static int scrollMinX;
	public static int scrollMinY;
	public static int scrollMaxX;
	public static int scrollMaxY;
	public static boolean scaleEnabled;
	public static int scaleDivisor;
	public static Cutscene activeDialog;
	public static int menuIndex;
	public static int menuOffset;
	public static int effectMask;
	static int tickCount;
	public static int clearAlpha;
	static final int[][] specialTable;

	private static void updateCamera() {
		// Positions are fixed point with 8 fractional bits. The target is the view's top-left
		// corner, placing the hero 44 px in and 165 px down, or 132 px in when flag 1 is set.
		int p = (((Actor) hero).x >> 8) - 44;
		int q = (hero.y >> 8) - 165;
		if ((((Actor) hero).flags & 1) != 0) {
			p = (((Actor) hero).x >> 8) - 132;
		}
		if (((Actor) hero).kind == 18 && hero.stage == 1 && (hero.mode == 1 || hero.mode == 2)) {
			p = (hero.anchorX >> 8) - 88;
			q = (hero.anchorY >> 8) - 165;
		} else if (((Actor) hero).kind == 18 && hero.stage == 1 && hero.mode == 2) {
			p = (hero.anchorX >> 8) - 44;
			q = (hero.anchorY >> 8) - 165;
		} else if (hero.partner!=null && !hero.isGrounded()) {
			int m = ((Actor) hero).x >> 8;
			int o = hero.y >> 8;
			int n = ((Actor) hero.partner).x >> 8;
			int l = hero.partner.y >> 8;
			// center between hero and partner
			p = ((m + n) >> 1) - 88;
			q = ((o + l) >> 1) - 110;
		} else if (((Actor) hero).kind == 51) {
			p = (hero.targetX >> 8) - 88;
		} else if (((Actor) hero).kind == 53 || ((Actor) hero).kind == 60 || ((Actor) hero).kind == 58) {
			p = (((Actor) hero).x >> 8) - 88;
			q = (hero.y >> 8) - 110;
		}
		int r = 7;
		int s = 2;
		if (((Actor) hero).kind == 18 && hero.stage == 1 && (hero.mode == 1 || hero.mode == 2)) {
			r = 22;
		}
		if (((Actor) hero).kind == 14 || ((Actor) hero).kind == 22 || ((Actor) hero).kind == 60 || ((Actor) hero).kind == 62 || ((Actor) hero).kind == 63 || ((Actor) hero).kind == 64) {
			r = 22;
		}
		if (((Actor) hero).kind == 53) {
			s = 6;
		}
		if (((Actor) hero).kind == 6 || ((Actor) hero).kind == 13) {
			switch(hero.weaponKind) {
			case 2:
				if (isKeyDown(4112)) {
					p = (((Actor) hero).x >> 8) - 154;
					r = 5;
				}
				break;
			case 4:
				if (isKeyDown(8256)) {
					p = (((Actor) hero).x >> 8) - 22;
					r = 5;
				}
				break;
			}
		}
		// Only this remaining distance is eased, so the camera closes half the gap each frame
		// until clampStep rounds the step to 0.
		int p2 = p - camX;
		int q2 = q - camY;
		if (isKeyDown(13018) || hero.partner!=null ||
				((Actor) hero).kind == 6 || ((Actor) hero).kind == 13 || (((Actor) hero).kind == 11 && activeDialog == null) || (
						((Actor) hero).kind == 18 && hero.stage == 1) || ((Actor) hero).kind == 51 || ((Actor) hero).kind == 53 || ((Actor) hero).kind == 60 ||
				((Actor) hero).kind == 24 || ((Actor) hero).kind == 25 || ((Actor) hero).kind == 59 || ((Actor) hero).kind == 29 ||
				fadeAlpha > 0) {
			// A step limit of 0 freezes horizontal scrolling while a manual effect runs. The
			// vertical step is unaffected.
			if (activeEffect != null && activeEffect.isManual()) {
				r = 0;
			}
			if (!animating || activeDialog == null || hero.isMovable()) {
				camX += clampStep(p2, r);
			}
		}
		// fadeAlpha counts down one per frame and stays at 0. While it is above 0, it alone
		// enables horizontal follow.
		fadeAlpha--;
		if (fadeAlpha < 0) {
			fadeAlpha = 0;
		}
		// Vertical follow is unconditional, unlike horizontal follow, which needs one of the
		// conditions above.
		camY += clampStep(q2, s);
	}

	/**
	 * Moves half the remaining distance, capped at max. For example, v = 30 and max = 7 gives 15,
	 * capped to 7. v = -3 gives -1 because integer division truncates toward zero. When
	 * scaleEnabled is set, scaleDivisor must be nonzero.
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

	public static void spawnFourEffects(int i, int j, int k, int l, int m, int n, int o, boolean flag) {
		for (int p = 0; p < 4; p++) {
			// Each of the four spawns gets its own angle jitter within plus or minus 6.
			int q = j + RenderUtil.randomRange(-6, 6);
			createEntity(i, q, k, l, m, n, o, flag, 0);
		}
	}

	public static void spawnTwoEffects(int i, int j, int k, int l, int m, int n, boolean flag) {
		for (int o = 0; o < 2; o++) {
			int p = i + RenderUtil.randomRange(-6, 6);
			createEntity(12, p, j, k, l, m, n, flag, 0);
		}
	}

	public static Actor createEntity(int i, int j, int k, int l, int m, int n, int o, boolean shake, int p) {
		playSceneCue(i);
		int angle = j;
		// While key 16416 is held, angle jitter is narrowed to plus or minus 2, even for type 2.
		if (isKeyDown(16416)) {
			angle += RenderUtil.randomRange(-2, 2);
		} else if (i == 2) {
			angle += RenderUtil.randomRange(-6, 6);
		}
		int q = 32 * RenderUtil.cos(angle);
		int r = 32 * RenderUtil.sin(angle);
		q += p;
		// Default cue is drawn from 10240 to 12800. On terrain 5120 it shifts lower most of the
		// time: 70% for types 0 and 2 based on the partner's terrain, 90% for the listed types
		// based on the hero's.
		int cue = RenderUtil.randomRange(10240, 12800);
		int d = RenderUtil.randomRange(0, 100);
		if (i == 0 || i == 2) {
			if (hero.partner!=null && hero.partner.terrain == 5120) {
				if (d < 70) {
					cue = RenderUtil.randomRange(5120, 10240);
				} else {
					cue = RenderUtil.randomRange(10240, 12800);
				}
			}
		} else if (i == 1 || i == 5 || i == 9 || i == 8 || i == 14) {
			if (hero.terrain == 5120) {
				if (d < 90) {
					cue = RenderUtil.randomRange(7680, 10240);
				} else {
					cue = RenderUtil.randomRange(10240, 12800);
				}
			}
		}
		int v = 1;
		int sh = 1;
		if (i == 2) {
			sh = 2;
			v = 2;
			// For type 2 the shake direction alternates sign on even frames.
			if (RenderUtil.frameNumber % 2 == 0) {
				sh = -2;
				v = -2;
			}
		}
		if (shake) {
			startShake(v, sh, 2);
		}
		Actor sr = buildEntity(i, k, l, cue, q, r, m, n, o, j);
		return sr;
	}

	private static Actor buildEntity(int i, int j, int k, int l, int m, int n, int o, int p, int q, int r) {
		short[] data;
		(data = new short[9])[0] = (short)i;
		data[1] = -1;
		// Coordinates and velocities are stored in whole pixels as shorts. Type 9 moves at a
		// quarter of that speed.
		data[2] = (short)(j >> 8);
		data[3] = (short)(k >> 8);
		data[4] = (short)(m >> 8);
		data[5] = (short)(n >> 8);
		data[6] = (short)l;
		data[7] = (short)(o + 1);
		data[8] = (short)r;
		if (i == 9) {
			data[4] = (short)((m >> 8) >> 2);
			data[5] = (short)((n >> 8) >> 2);
		}
		Actor actor;
		if ((actor = Actor.create(2, data)) != null) {
			int stepA = p;
			int stepB = q;
			actor.params[8] = stepA;
			actor.params[9] = stepB;
			actor.params[10] = stepA;
			actor.params[11] = stepB;
			actor.params[12] = (actor.y - stepB);
			// Difficulty 0 sets params[18] to 15, all others to 12.
			if (hero.difficulty == 0) {
				actor.params[18] = 15;
			} else {
				actor.params[18] = 12;
			}
			actor.layout();
			if (i == 6) {
				actor.sprite = new Sprite(sprites[24], actor.screenX, actor.screenY);
			} else if (i == 9) {
				actor.sprite = new Sprite(sprites[18], actor.screenX, actor.screenY);
				actor.sprite.setFrame(2, -1);
			} else {
				actor.sprite = new Sprite(sprites[21], actor.screenX, actor.screenY);
			}
		}
		return actor;
	}


	public static Actor createSimpleEntity(int i, int j, int k, int l) {
		Actor actor = buildSimpleEntity(i, j, k, l, 0);
		return actor;
	}

	private static Actor buildSimpleEntity(int i, int j, int k, int l, int m) {
		if (k == 7 && l != 2 && l != 16 && l != 17) {
			playSfx(30);
		}
		short[] data;
		(data = new short[7])[0] = 7;
		data[1] = -1;
		data[2] = (short)(i >> 8);
		data[3] = (short)(j >> 8);
		data[4] = (short)k;
		data[5] = (short)l;
		data[6] = (short)m;
		Actor actor;
		return actor = Actor.create(7, data);
	}

	public static void queueAction(int i, int j, int k, boolean flag, boolean shake, boolean flag3, int k1) {
		// channelIndex persists after the call and affects later performAction calls.
		channelIndex = k1;
		performAction(i, j, k, flag, shake, flag3, true);
	}

	public static void performAction(int x, int y, int k, boolean flag, boolean shake, boolean flag3, boolean shakeFlag) {
		if (channelIndex == 2) {
			playSfx(22);
		} else {
			playSfx(26);
		}
		// With flag3 set, the channelIndex spawns are skipped. A second type 7 entity appears only
		// when shakeFlag is also set.
		if (flag3) {
			playCue(300);
			createSimpleEntity(x, y, 6, 0);
		}
		if (flag3) {
			if (shakeFlag) {
				createSimpleEntity(x, y, 7, 0);
			}
		} else if (channelIndex >= 0) {
			Actor se = null;
			if (channelIndex == 38) {
				se = createSimpleEntity(x, y, 7, channelIndex);
				se.style = 10;
			} else if (channelIndex == 41) {
				se = createSimpleEntity(x, y, 7, channelIndex);
				se.style = ((Actor) hero).style;
			} else if (channelIndex == 56) {
				se = createSimpleEntity(x, y, 7, channelIndex);
				clearAlpha = 0;
				se.flags |= 65536;
				startShake(5, 5, 65535);
			} else {
				se = createSimpleEntity(x, y, 7, channelIndex);
				se.style = ((Actor) hero).style;
			}
			if (se != null) {
				// channelPriority applies to one spawned entity only and is reset after use.
				if (channelPriority > 0) {
					se.params[3] = channelPriority;
					channelPriority = 0;
				}
			}
		}
		openPanel(k);
		// The flash starts only for negative k.
		if (flag && k < 0) {
			effectMask = -1;
			startFlash();
		}
		if (shake) {
			startShake(2, 4, 16);
		}
	}

	public static void queueDefaultAction(int j, int k) {
		performAction(j, k, 32, false, true, false, false);
	}

	private static void addActiveEntity(Actor actor) {
		// Caps the list at 30 entries, so actors needs at least 30 slots.
		if (entityCount > 29) {
			return;
		}
		insertEntity(actors, actor, entityCount, entityCount);
		entityCount++;
	}

	private static boolean isTrackedType(int i) {
		boolean tracked = false;
		switch (i) {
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

	private static boolean isConditionalType(int i) {
		boolean cond = false;
		switch (i) {
			case 23:
			case 24:
				cond = true;
				break;
			case 37:
			case 38:
				if (isAltMode()) {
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

	private static void buildUsedFlags() {
		for (int j = 0; j < 55; j++) {
			usedFlags[j] = 0;
		}
		short[] args = new short[30];
		int dataPos = 0;
		// Each record is a count byte followed by that many little-endian 16-bit values. Java
		// evaluates the low byte first, and the sign-extended high byte can make a value negative:
		// bytes 0x34, 0x12 give 0x1234. The count must not exceed 30, the size of args.
		while (dataPos < levelData.length) {
			byte opCount = levelData[dataPos++];
			// args is not cleared between records, so a record shorter than 5 or 15 values leaves
			// args[4] and args[14] holding the previous record's values.
			for (int j = 0; j < opCount; j++) {
				args[j] = (short)((levelData[dataPos++] & 255) + (levelData[dataPos++] << 8));
			}
			if (args[0] < idMapA.length && idMapA[args[0]] != -1) {
				usedFlags[idMapA[args[0]]] = 1;
			}
			if (args[0] == 3 && args[4] < idMapB.length && idMapB[args[4]] >= 0) {
				usedFlags[idMapB[args[4]]] = 1;
			}
			if (args[0] == 4 && args[4] < channelTimeouts.length && channelTimeouts[args[4]] >= 0) {
				usedFlags[channelTimeouts[args[4]]] = 1;
			}
			if (args[0] == 19 && args[4] < idMapD.length && idMapD[args[4]] >= 0) {
				usedFlags[idMapD[args[4]]] = 1;
			}
			if (args[0] == 11 && args[14] == 1) {
				usedFlags[26] = 1;
			}
			if (args[0] == 26) {
				usedFlags[47] = 1;
			}
		}
	}

	private static boolean isInteractable(Actor actor) {
		// When enabled is set, nothing counts as interactable, so those types are no longer
		// excluded from the scene.
		if (enabled) {
			return false;
		}
		if (actor.type != 100 && actor.type != 101 && actor.type != 103 && actor.type != 105) {
			return false;
		}
		return true;
	}

	static boolean shouldKeepInScene(Actor actor) {
		// The keep rules here run before the exclusion flags below, so they win even when flag 16
		// or 32768 is set.
		if (actor.type == 8 && actor.owner!=null && (actor.flags & 8) != 0) {
			return true;
		}
		if (actor.type == 100 && actor.params[0] == 6 && (actor.flags & 16) == 0) {
			return true;
		}
		if (actor.type == 9 && actor.params[7] == 4 && rectsIntersect(actor.bounds, pathIds)) {
			return true;
		}
		if (((actor.flags & 16) != 0 && actor.type != 21) || (actor.flags & 32768) != 0 || isInteractable(actor)) {
			return false;
		}
		if ((actor.flags & 8) != 0 || rectsIntersect(actor.bounds, blockedIds)) {
			return true;
		}
		for (int i = 0; i < specialTable.length; i++) {
			for (int j = 1; j < specialTable[i].length; j++) {
				if (currentLevel == specialTable[i][0] && actor.id == specialTable[i][j]) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addVisibleEntity(Actor actor) {
		if (drawCount >= 199) {
			return;
		}
		// Keeps actors3 ordered by isLowerPriority. A new actor goes before the first entry it
		// ranks below, so equal-priority actors keep their insertion order.
		for (int i = 0; i < drawCount; i++) {
			if (isLowerPriority(actor, actors3[i])) {
				insertEntity(actors3, actor, i, drawCount);
				drawCount++;
				return;
			}
		}
		insertEntity(actors3, actor, drawCount, drawCount);
		drawCount++;
	}

	/**
	 * Shifts entries pos through size-1 one slot right, then stores the actor. pos == size
	 * appends. Callers must keep size below arr.length, which their count limits do.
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

	static boolean isSelectable(Actor actor) {
		if (isSelfOrIgnored(actor)) {
			return false;
		}
		if ((actor.flags & 32768) != 0 || (actor.flags & 32) != 0) {
			return false;
		}
		if ((actor.flags & 4) != 0 || rectsIntersect(actor.bounds, pathIds)) {
			return true;
		}
		return false;
	}

	private static void addDrawEntity(Actor actor) {
		if (actorCount2 >= 449) {
			return;
		}
		// These types are pushed to the front, so each newer one ends up ahead of earlier ones.
		// All others append.
		if (actor.type == 103 || (actor.type == 104 && actor.params[2] == 6) || (actor.type == 7 && actor.params[1] == 18)) {
			insertEntity(drawEntities, actor, 0, actorCount2);
		} else {
			insertEntity(drawEntities, actor, actorCount2, actorCount2);
		}
		actorCount2++;
	}

	private static void updateScene() {
		animating = false;
		if (activeDialog!=null) {
			if (activeDialog.isRunning()) {
				activeDialog.advance();
				if (!activeDialog.finished) {
					animating = true;
				}
			}
			if (activeDialog.isDone()) {
				activeDialog = null;
				releaseKey(16416);
				releaseKey(32768);
				releaseKey(65536);
			} else if (activeDialog.paused) {
				while (!activeDialog.isDone()) {
					activeDialog.advance();
				}
				endCutscene();
				clearShake();
				activeDialog = null;
				releaseKey(16416);
				releaseKey(32768);
				releaseKey(65536);
			}
		}
		for (int i = 0; i < entityCount; i++) {
			actors[i].update(animating);
		}
		for (int i = 0; i < actorCount2; i++) {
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

	private static void rebuildEntityLists() {
		// Set by the first live, unblocked type 1 or 27 actor kept while delayTicks is positive.
		// When no such actor is found, delayTicks counts down by one per rebuild and never goes
		// below 0.
		int flag = 0;
		drawCount = 0;
		actorCount2 = 0;
		entityCount = 0;
		Actor.resetPool();
		compactActors();
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actors2[i]) == null) {
				continue;
			}
			actor.setPart(3);
			if (actor.type == 2) {
				addActiveEntity(actor);
			}
			if (shouldKeepInScene(actor)) {
				if (Actor.delayTicks > 0) {
					if (flag == 0) {
						if ((actor.type == 1 || actor.type == 27) && actor.isAlive() && !Actor.isBlocked(actor)) {
							flag = 1;
							if (actor.type == 1 && actor.isIdle() && actor.linked!=null && actor.linked.getKind() == 51) {
								actor.stop();
							}
						}
					}
				}
				addVisibleEntity(actor);
			} else if (actor.type == 1 && actor.isAlive() && !actor.isBusy() && actor.isIdle()) {
				if (Actor.isBlocked(actor)) {
					actor.stop();
				} else {
					int offset = Sprite.randomIndex(1);
					int x = actor.x;
					int y = actor.y;
					// Compares in fixed point. Actors left of the camera are sent toward x = 20
					// plus a random offset, others toward 156 plus the offset. The offset is
					// shifted back to fixed point in reset.
					if (x < camX << 8) {
						offset += 20;
					} else {
						offset += 156;
					}
					actor.reset(51, offset << 8, y);
					actor.finish();
				}
			}
			if (isSelectable(actor)) {
				addDrawEntity(actor);
			}
		}
		if (flag == 0) {
			if (Actor.delayTicks <= 0) {
				Actor.delayTicks = 0;
				return;
			} else {
				Actor.delayTicks--;
			}
		}
	}

	static Actor findDrawEntity(int id) {
		if (id < 0) {
			return null;
		}
		for (int i = 0; i < actorCount2; i++) {
			Actor actor = drawEntities[i];
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	/** Binary search over actors2, which is sorted by id. */
	static Actor findSortedEntity(int id) {
		if (id < 0) {
			return null;
		}
		// The upper bound is capped at id because ids are distinct and non-negative, so id n sits
		// at index n or lower. For example, looking up id 5 among 100 actors searches only indices
		// 0 to 5.
		int high = RenderUtil.minOf(actorCount - 1, id);
		int low = 0;
		while (low <= high) {
			int mid = (low + high) / 2;
			int currentId;
			// Slots with id -1 are treated as larger than any id, so they must sit at the end of
			// actors2 for the search to stay correct.
			if ((currentId = actors2[mid].id) == -1 || currentId > id) {
				high = mid - 1;
				continue;
			} else if (currentId < id) {
				low = mid + 1;
				continue;
			}
			return actors2[mid];
		}
		return null;
	}

	private static void updatePlayers() {
		if (hero!=null && hero.isAlive()) {
			// Boxes are refreshed before isLocked is read from hitBox. The lists are rebuilt
			// before updateScene so updates run over this frame's membership.
			hero.setPart(1);
			hero.setPart(0);
			hero.setPart(2);
			hero.refreshBox();
			isLocked = rectContainsRect(hero.hitBox, blockedIds);
		}
		if (activeActor!=null && activeActor.isAlive()) {
			activeActor.setPart(0);
			activeActor.setPart(1);
			activeActor.refreshBox();
			inputLocked = rectContainsRect(activeActor.hitBox, blockedIds);
		}
		rebuildEntityLists();
		updateScene();
	}

	private static void refreshScene() {
		renderVisibleEntities();
	}

	private static void renderVisibleEntities() {
		for (int i = 0; i < drawCount; i++) {
			actors3[i].update(screen);

			if (enabled) {
				actors3[i].setPart(3);
				int drawX = toScreenX(actors3[i].bounds[0]);
				int drawY = toScreenY(actors3[i].bounds[1]);
				setDrawMode(-1);
				fillRect(drawX, drawY - 10, 20, 10);
				setDrawMode(0);
				// Debug overlay: boxes are drawn in RGB, blue for bounds, green for hurtBox and
				// red for hitBox.
				drawString(Integer.toString(actors3[i].id), drawX, drawY, 36);
				if (actors3[i].type == 1 && actors3[i].hasCollision()) {
					int[] box = new int[4];
					box[0] = actors3[i].x + actors3[i].params[5];
					box[1] = actors3[i].y + actors3[i].params[6];
					box[2] = box[0] + actors3[i].params[7];
					box[3] = box[1] + actors3[i].params[8];
					drawBoxOf(box, 255);
				} else {
					drawBoxOf(actors3[i].bounds, 255);
				}
				if (actors3[i] == hero || actors3[i] == hero.sidekick) {
					setDrawMode(-1);
					drawX = toScreenX(actors3[i].bounds[0]);
					drawY = toScreenY(actors3[i].bounds[1]);
					fillRect(drawX, drawY, 30, 20);
					setDrawMode(0);
					drawString(Integer.toString(actors3[i].x >> 8), drawX, drawY, 20);
					drawString(Integer.toString(actors3[i].y >> 8), drawX, drawY + 10, 20);
				}
				actors3[i].setPart(1);
				drawBoxOf(actors3[i].hurtBox, 65280);
				if (actors3[i].type != 12) {
					actors3[i].setPart(0);
				}
				drawBoxOf(actors3[i].hitBox, 16711680);
				if (actors3[i].type == 13) {
					drawBoxOf(actors3[i].attackBox, 16711680);
				}
				screen.setColor(16711680);
				screen.drawRect(actors3[i].screenX, actors3[i].screenY, 1, 1);
				if (actors3[i].type == 21) {
					screen.drawRect(toScreenX(actors3[i].params[2]), toScreenY(actors3[i].params[3]), (actors3[i].params[4] - actors3[i].params[2]) >> 8, (actors3[i].params[5] - actors3[i].params[3]) >> 8);
				}
			}
		}
		renderOverlay();

		if (activeActor!=null && activeActor.isAlive()) {
			activeActor.drawDebug();
		}
	}

	private static void renderOverlay() {
		if (((Actor) hero).kind == 11) {
			if (hero.companion!=null && (((Actor) hero.companion).kind == 2 || ((Actor) hero.companion).kind == 3)) {
				// The cursor is created once and then reused. cueIndex is reset only on creation.
				if (cursor == null) {
					cursor = new Sprite(sprites[14], toScreenX(hero.companion.params[5]), toScreenY(hero.companion.params[6]));
					cursor.setFrame(9, 1);
					cueIndex = -1;
				} else {
					cursor.setFrame(9, 1);
					cursor.moveTo(toScreenX(hero.companion.params[5]), toScreenY(hero.companion.params[6]));
				}
				cursor.setStyle(renderFlags);
				cursor.draw();
				return;
			}
		} else {
			updateStatusBar(hero.partner);
		}
	}
}
