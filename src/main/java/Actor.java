import javax.microedition.lcdui.Graphics;

/**
 * A game object of a level. x and y are world positions in 8.8 fixed point, y at the feet; boxes are
 * {left, top, right, bottom} in the same units. params are the level record's values after type,
 * id, x and y; params[1] is the maximum and params[2] the current health of whatever can be hurt.
 */
class Actor {
   static final int DEAD = 34;
   static int[][] typeTable;   // per type: idle, move, shoot and dead animation, shot damage, reach px, frames between shots
   static int[] speedTable;    // per type: move speed, 8.8 per frame
   static int[] healthTable;   // per type: health
   static Actor[] pool = new Actor[1000];   // the live enemies of this frame, which the hero aims at
   static int poolCount;
   static int delayTicks;
   static boolean cursorHighlight;
   static int beatenCount;     // enemies beaten in this try
   static int globalTick;      // painted frames, for blinking

   int type;
   int id;
   int x;
   int y;
   int screenX;
   int screenY;
   int targetX;
   int targetY;
   int velocityX;
   int velocityY;
   int flags;
   int state;
   int layer = 20;
   int style;
   int facing = 1;
   int status = 1;
   int terrain;
   int timer;
   boolean busy;
   int[] params = new int[30];
   int[] bounds = new int[4];
   int[] hitBox = new int[4];
   int[] hurtBox = new int[4];
   int[] attackBox = new int[4];
   Sprite sprite;
   Actor owner;
   Actor linked;
   Dialog dialog;

   /** Builds the actor of a level or runtime record, gives it its sheet and registers it. */
   static Actor create(int type, short[] rec) {
      Actor a = type == 0 ? new Player2() : type == 8 && (rec.length < 5 || rec[4] == 0) ? new Actor2() : new Actor();
      a.type = type;
      a.id = rec[1];
      a.x = rec[2] << 8;
      a.y = rec[3] << 8;
      for (int i = 4; i < rec.length; i++) {
         a.params[i - 4] = rec[i];
      }
      int s = a instanceof Actor2 ? 8 : type < 32 ? GameEngine.objectTypeMap[type] : -1;
      switch (type) {
      case 0: // then health, as type 1
         Player2 h = (Player2) a;
         h.state = 1;
         h.params[9] = Player2.weaponTable[1];
         h.params[10] = Player2.weaponTable[2];
         Player2.moveBounds[2] = GameEngine.mapMetrics[2];
         Player2.moveBounds[3] = GameEngine.mapMetrics[3];
      case 1:
         a.params[1] = a.params[2] = healthTable[type];
         break;
      case 2:
         // rec: kind, -1, x, y, vx, vy (px per frame), ...; params[1], params[2] keep the last position in px
         a.velocityX = rec[4] << 8;
         a.velocityY = rec[5] << 8;
         a.params[0] = rec[0];
         a.params[1] = rec[2];
         a.params[2] = rec[3];
         break;
      case 3:
         s = GameEngine.specialTypes[a.params[0]];
         break;
      case 4:
         s = GameEngine.triggerTypes[a.params[0]];
         // kind 10 brings sheet 46, the ambient moving objects of its level
         if (a.params[0] == 10) {
            GameEngine.initObjects();
         }
         break;
      case 16:
         // blood on the screen (spawnActor): params[0] its size 1..3, params[1], params[2] its screen place
         a.flags |= 4 | 8;
         a.timer = 30;
         break;
      case 19:
         s = GameEngine.effectTypes[a.params[0]];
         break;
      case 21:
         // a region: params[2..5] is its rect in px; params[0] 0 = the level's goal, 1 = checkpoint,
         // 2 = quick-time digit prompts, which hurt the hero by params[1] when failed
         for (int i = 2; i < 6; i++) {
            a.params[i] <<= 8;
         }
         a.flags |= 4 | 16;
         break;
      case 200:
      case 201:
         // tile layer 1 (200) or 2 (201) drawn as an actor, in draw layer params[0]
         a.layer = a.params[0];
         a.flags |= 8;
         break;
      }
      if (s >= 0 && GameEngine.objectAnimations[s] != null) {
         a.sprite = new Sprite(GameEngine.objectAnimations[s], 0, 0);
         a.setAction(type == 7 ? a.params[0] : a.anim(a.state), type == 7 ? 1 : -1);
      }
      // A second hero record (a restore) is not registered again.
      if (type != 0 || GameEngine.hero == null) {
         GameEngine.addActor(a);
      }
      return a;
   }

   static void spawn(int type, short[] rec) {
      create(type, rec);
   }

   static boolean isBlocked(Actor a) {
      return GameEngine.tileAtPixel((a.x >> 8) + 8 * a.facing, a.y >> 8) != 0;
   }

   static void removeAt(int i) {
      GameEngine.drawEntities[i].remove();
   }

   static void resetPool() {
      poolCount = 0;
   }

   static void clearPool() {
      for (int i = 0; i < pool.length; i++) {
         pool[i] = null;
      }
      poolCount = 0;
   }

   static void prepareAll() {
      globalTick++;
   }

   // Actors without a sheet of their own have no frame to restore.
   static boolean isIgnoredType(int type) {
      return type >= 32 || GameEngine.objectTypeMap[type] < 0;
   }

   static int directionOf(int facing) {
      return facing < 0 ? 0 : 1;
   }

   void remove() {
      flags |= 0x8000;
      GameEngine.needsCompact = true;
   }

   void release() {
      // blood spawnActor counted in bloodCount
      if (type == 16 && state == 0) {
         GameEngine.bloodCount--;
      }
      sprite = null;
      dialog = null;
   }

   boolean isAlive() {
      return (flags & 0x8000) == 0 && state != DEAD;
   }

   boolean isIdle() {
      return state == 0;
   }

   boolean facesLeft() {
      return (flags & 1) != 0;
   }

   boolean hasCollision() {
      return type == 1 && params[7] > 0;
   }

   boolean isOffset() {
      return false;
   }

   boolean isSpecialState() {
      return false;
   }

   int currentAction() {
      return sprite == null ? 0 : sprite.animation;
   }

   int currentFrame() {
      return sprite == null ? 0 : sprite.frame;
   }

   void setAction(int anim, int loops) {
      if (sprite != null) {
         sprite.setAnimation(anim, loops);
      }
   }

   int anim(int s) {
      int[] t = typeTable[type < typeTable.length ? type : 0];
      return t.length < 4 ? 0 : t[s == 2 || s == 51 ? 1 : s == 7 ? 2 : s == DEAD ? 3 : 0];
   }

   void setState(int s) {
      if (state != s) {
         state = s;
         setAction(anim(s), s == DEAD ? 1 : -1);
      }
   }

   /** Restores the frame and facing saved by GameEngine.saveGame. */
   void init(int frame, int facing) {
      this.facing = facing;
      if (sprite != null) {
         sprite.setFrame(frame);
      }
   }

   void stop() {
      velocityX = velocityY = 0;
      setState(0);
   }

   /** Goes into state s toward (tx, ty); tx is a screen x in 8.8, ty a world y. */
   void reset(int s, int tx, int ty) {
      state = s;
      targetX = (GameEngine.camX << 8) + tx;
      targetY = ty;
   }

   void finish() {
      setAction(anim(state), -1);
   }

   void layout() {
      screenX = GameEngine.toScreenX(x);
      screenY = GameEngine.toScreenY(y);
   }

   /** Fills box n (0 hit, 1 hurt, 2 attack, 3 bounds) from boxTable, mirrored when facing left. */
   void setPart(int n) {
      int[] r = n == 0 ? hitBox : n == 1 ? hurtBox : n == 2 ? attackBox : bounds;
      if (type == 21) {
         System.arraycopy(params, 2, r, 0, 4);
      } else if (n == 0 && hasCollision()) {
         r[0] = x + params[5];
         r[1] = y + params[6];
         r[2] = r[0] + params[7];
         r[3] = r[1] + params[8];
      } else {
         int[] b = Actor2.boxTable[type < Actor2.boxTable.length ? type : 0];
         int k = b.length > 4 * n + 3 ? 4 * n : 0;
         r[0] = x + (facing < 0 ? -b[k + 2] : b[k]) * 256;
         r[1] = y + b[k + 1] * 256;
         r[2] = x + (facing < 0 ? -b[k] : b[k + 2]) * 256;
         r[3] = y + b[k + 3] * 256;
      }
   }

   /** Makes bounds the box around the hit, hurt and attack boxes. */
   void refreshBox() {
      int[][] b = {hurtBox, attackBox};
      System.arraycopy(hitBox, 0, bounds, 0, 4);
      for (int i = 0; i < 2; i++) {
         bounds[0] = Math.min(bounds[0], b[i][0]);
         bounds[1] = Math.min(bounds[1], b[i][1]);
         bounds[2] = Math.max(bounds[2], b[i][2]);
         bounds[3] = Math.max(bounds[3], b[i][3]);
      }
   }

   void face(int dx) {
      if (dx != 0) {
         facing = dx < 0 ? -1 : 1;
         flags = dx < 0 ? flags | 1 : flags & ~1;
      }
   }

   /** Moves by (dx, dy) where the collision map is free, one axis at a time. */
   void step(int dx, int dy) {
      if (GameEngine.tileAtPixel(x + dx >> 8, y >> 8) == 0) {
         x += dx;
      }
      if (GameEngine.tileAtPixel(x >> 8, y + dy >> 8) == 0) {
         y += dy;
      }
   }

   /** Height of the middle of the body, where shots leave and hit. */
   int middle() {
      setPart(0);
      return hitBox[1] + hitBox[3] >> 1;
   }

   void hurt(int damage) {
      if (!isAlive()) {
         return;
      }
      params[2] -= damage;
      if (params[2] <= 0) {
         if (state == 36) {
            // a grabber lets go
            GameEngine.hero.controllable = true;
            GameEngine.gaugeRestart = true;
         }
         params[2] = 0;
         busy = false;
         timer = 20;
         setState(DEAD);
         if (type == 1) {
            beatenCount++;
         }
      }
      // an enemy with params[0] == 1 blows up when beaten (flash, blast, shake until the blast ends); a hit is an impact
      if (type == 1 && params[0] == 1) {
         if (state == DEAD) {
            GameEngine.performChannelAction(x, middle(), -1, true, false, false, 56);
         } else {
            GameEngine.performDefaultAction(x, middle());
         }
      }
   }

   // A door frees the params[2] map cells above its feet and hides.
   void open() {
      for (int i = 1; i <= params[2]; i++) {
         GameEngine.setTile((x >> 8) / 15, (y >> 8) / 15 - i, 0);
      }
      flags |= 16;
   }

   void update(boolean cutscene) {
      if (sprite != null) {
         sprite.update(RenderUtil.frameTime);
      }
      if (cutscene) {
         return;
      }
      Player2 h = GameEngine.hero;
      switch (type) {
      case 1:
         enemy(h);
         break;
      case 2:
         fly(h);
         break;
      case 5:
         setPart(0);
         if (h.isAlive() && GameEngine.rectsIntersect(hitBox, h.hitBox)) {
            pickUp(h);
         }
         break;
      case 4:
         // a switch (params[1] = its door's id) opens its door when the hero reaches it
         if (params[1] > 0 && state == 0 && h.isAlive() && GameEngine.pointInRect(h.x, h.y, bounds)) {
            state = 1;
            GameEngine.findSortedEntity(params[1]).open();
         }
         break;
      case 7:
         if (sprite == null || sprite.isFinished()) {
            // the blast of channel 56 shakes the screen until it ends
            if ((flags & 65536) != 0) {
               GameEngine.clearShake();
            }
            remove();
         }
         break;
      case 16:
         if (--timer <= 0) {
            remove();
         }
         break;
      case 8:
         // Shows the actor's lines params[7]..params[8] once the hero comes near.
         if (dialog != null && state == 0 && GameEngine.activeBubble == null
               && Math.abs(h.x - x) < 40 << 8 && Math.abs(h.y - y) < 20 << 8) {
            HintBubble b = new HintBubble();
            b.show(this, GameEngine.uiAnimations[5], false, params[7], params[8], 0);
            GameEngine.activeBubble = b;
            state = 1;
         }
         break;
      case 9:
         // an ally: two shots (damage params[1]) at an enemy in line within params[2] px, every params[3] frames
         if (timer > 0) {
            timer--;
            break;
         }
         for (int i = 0; i < poolCount; i++) {
            if (Math.abs(pool[i].x - x) < params[2] << 8 && Math.abs(pool[i].y - y) < 8 << 8) {
               face(pool[i].x - x);
               GameEngine.spawnTwoShots(facing < 0 ? 180 : 0, x, middle(), 0, params[1], 1, false);
               timer = params[3];
               break;
            }
         }
         break;
      case 21:
         if (state == 1) {
            // the prompts run until all three digits are matched (1) or a wrong one's failure ends (2)
            int r = GameEngine.updateKeyPrompts();
            if (r != 0) {
               h.controllable = true;
               remove();
               if (r == 1) {
                  h.params[11]++;
               } else {
                  h.hurt(params[1]);
               }
            }
         } else if (h.isAlive() && GameEngine.pointInRect(h.x, h.y, bounds)) {
            if (params[0] == 2) {
               state = 1;
               GameEngine.startKeyPrompts(h.screenX, h.screenY - 48);
               break;
            }
            remove();
            if (params[0] == 1) {
               GameEngine.saveGame();
            } else {
               GameEngine.statValues[1] = beatenCount;
               GameEngine.statValues[3] = h.params[11];
               GameEngine.startNewGame();
            }
         }
         break;
      }
   }

   private void enemy(Player2 h) {
      if (state == DEAD) {
         if (--timer < 0) {
            remove();
         }
         return;
      }
      if (poolCount < pool.length) {
         pool[poolCount++] = this;
      }
      int speed = speedTable[1];
      if (timer > 0) {
         timer--;
      }
      busy = timer > 0 && state == 7;
      if (state == 51) {
         face(targetX - x);
         step(GameEngine.clamp(targetX - x, -speed, speed), 0);
         // walks until it reaches the view
         if (Math.abs(targetX - x) <= speed || GameEngine.rectsIntersect(bounds, GameEngine.viewRect)) {
            stop();
         }
         return;
      }
      int[] t = typeTable[1];
      if (state == 36) {
         // holds the hero, who taps fire to fill the gauge (1: breaks free) before it runs empty (0: is hurt)
         int r = GameEngine.stepGauge(16416, 50, 100, 10);
         if (r != 2) {
            h.controllable = true;
            setState(0);
            timer = t[6];
            if (r == 0) {
               GameEngine.gaugeRestart = true;
               h.hurt(t[4]);
            }
         }
         return;
      }
      if (!h.isAlive() || busy) {
         return;
      }
      // params[0] == 3: a grabber, which walks up to params[3] px of the hero and holds it
      int reach = params[0] == 3 ? params[3] : t[5];
      int dx = h.x - x;
      int dy = h.y - y;
      face(dx);
      if (Math.abs(dx) > reach << 8 || Math.abs(dy) > 1024) {
         setState(2);
         step(Math.abs(dx) > reach << 8 ? GameEngine.clamp(dx, -speed, speed) : 0, GameEngine.clamp(dy, -speed, speed));
      } else if (timer == 0 && params[0] == 3) {
         setState(36);
         h.controllable = false;
      } else if (timer == 0) {
         setState(7);
         // an enemy with params[0] == 2 fires four shots at once
         if (params[0] == 2) {
            GameEngine.spawnFourShots(5, facing < 0 ? 180 : 0, x, middle(), 0, t[4], 1, false);
         } else {
            GameEngine.createEntity(1, facing < 0 ? 180 : 0, x, middle(), 0, t[4], 1, false, 0);
         }
         timer = t[6];
      } else {
         setState(0);
      }
   }

   // A shot: kinds 1, 5, 8, 9 and 14 (those createEntity aims at the hero) hit the hero, the others hit enemies.
   private void fly(Player2 h) {
      params[1] = x >> 8;
      params[2] = y >> 8;
      x += velocityX;
      y += velocityY;
      Actor hit = null;
      int k = params[0];
      if (k == 1 || k == 5 || k == 8 || k == 9 || k == 14) {
         if (h.isAlive() && GameEngine.isTargetInReach(this, h)) {
            hit = h;
         }
      } else {
         for (int i = 0; i < GameEngine.drawCount && hit == null; i++) {
            Actor e = GameEngine.drawEntities[i];
            if (e.type == 1 && e.isAlive()) {
               e.setPart(0);
               if (GameEngine.isActorInRect(this, e.hitBox)) {
                  hit = e;
               }
            }
         }
      }
      if (hit != null) {
         hit.hurt(params[8]);
         if (hit != h) {
            // The charge bar rises by the damage of each of the hero's hits, full at 10.
            h.params[19] = Math.min(10, h.params[19] + params[8]);
         }
         GameEngine.createSimpleEntity(x, y, 7, 0);
         remove();
      } else if (--params[18] <= 0 || GameEngine.tileAtPixel(x >> 8, y >> 8) != 0) {
         remove();
      }
   }

   // params[0] 0 = health, 1 = ammunition, 2 = weapon; params[1] the amount (the weapon's number),
   // params[2] the pop-up's frame of sheet 16.
   private void pickUp(Player2 h) {
      if (params[0] == 2) {
         h.setWeapon(params[1]);
      } else if (params[0] == 0) {
         h.params[2] = Math.min(h.params[1], h.params[2] + params[1]);
      } else if (h.params[10] >= 0) {
         h.params[10] += params[1];
      }
      h.params[11]++;
      for (int i = 0; i < GameEngine.popupFrames.length; i++) {
         if (GameEngine.popupFrames[i] == -1) {
            GameEngine.popupFrames[i] = params[2];
            GameEngine.popupAmounts[i] = params[1];
            break;
         }
      }
      remove();
   }

   /** Paints the actor at its screen place: its sprite, the tile layer of types 200/201, or blood (16). */
   void update(Graphics g) {
      layout();
      if (type >= 200) {
         if (type == 201 || GameEngine.hasParallaxBackdrop(GameEngine.levelThemes[GameEngine.currentLevel])) {
            Sprite.drawLayer(g, type - 199);
         }
      } else if (sprite != null && (flags & 16) == 0) {
         sprite.setPosition(screenX, screenY);
         sprite.setTransform(facing < 0 ? 1 : 0);
         sprite.draw();
      } else if (type == 16) {
         // blood, fading as its timer runs out
         RenderUtil.setArgbColor(timer * 255 / 30 << 24 | 0xA00000);
         RenderUtil.fillAlphaRect(g, params[1], params[2], 8 * params[0], 8 * params[0]);
      }
   }

   /** Paints over the HUD: the health bar of a hurt enemy, the struggle gauge of a grab. */
   void draw(Graphics g) {
      if (type == 1 && state == 36) {
         // the gauge of the hero it holds
         Player2 h = GameEngine.hero;
         GameEngine.drawBar(h.screenX, GameEngine.toScreenY(h.bounds[1]) - 16, GameEngine.gaugeValue, GameEngine.gaugeMax);
      }
      if (type == 1 && isAlive() && params[2] < params[1]) {
         GameEngine.drawBar(screenX, GameEngine.toScreenY(bounds[1]) - 8, params[2], params[1]);
      }
   }
}
