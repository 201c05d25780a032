import javax.microedition.lcdui.Graphics;

/**
 * The hero: walks with the direction keys, aims at the nearest enemy ahead (aimTarget), shoots with
 * fire while params[9] (clip) and params[10] (reserve, -1 endless) last, and commands the companion.
 */
final class Player2 extends Actor {
   // 7 ints per weapon: move speed 8.8, clip size, reserve, shot damage, frames between shots, HUD frame, shot kind
   static int[] weaponTable;
   static int[] moveBounds = new int[4];   // px
   static boolean pendingAction;           // set once a frame before the actors update
   static boolean locked;                  // hit a moment ago: cannot be hurt
   static int lockTimer;
   static int lookFrames;                  // frames spent in look-around mode (state 38), up to 28

   int weaponId;
   int itemId = -1;
   int actionState;
   int verticalDir;
   int stage;
   int mode;
   int anchorX;
   int anchorY;
   int weaponKind;
   int targetId = -1;
   int rideTargetId = -1;
   int hp;
   boolean controllable = true;
   boolean dying;
   Actor aimTarget;
   Actor platform;
   Actor linkedActor;
   Actor heldObject;
   Actor primaryTarget;
   Actor secondaryTarget;
   Actor sidekick;
   Actor2 companion;

   boolean canAct() {
      return companion != null && companion.isAlive() && companion.interactive && !companion.commanded;
   }

   boolean isRiding() {
      return platform != null;
   }

   boolean isHanging() {
      return false;
   }

   boolean isAiming() {
      return aimTarget != null;
   }

   boolean isHolding() {
      return heldObject != null;
   }

   boolean isGrounded() {
      return true;
   }

   boolean isMovable() {
      return controllable && isAlive();
   }

   boolean hasChargeBar() {
      return params[19] > 0;
   }

   void cancelAction() {
      busy = false;
      timer = 0;
   }

   void respawn() {
      params[2] = params[1];
      flags &= ~0x8000;
      lockTimer = 0;
      cancelAction();
      setState(1);
   }

   /** Takes weapon w with its full clip and reserve; the HUD plays the change over the weapon icon. */
   void setWeapon(int w) {
      weaponId = w;
      params[9] = weaponTable[w * 7 + 1];
      params[10] = weaponTable[w * 7 + 2];
      GameEngine.hudTop = new Sprite(GameEngine.objectAnimations[19], 0, 0);
      GameEngine.hudTop.setAnimation(62, 1);
   }

   void hurt(int damage) {
      if (locked || !isAlive()) {
         return;
      }
      super.hurt(damage);
      GameEngine.spawnRandomActor();
      lockTimer = 30;
      locked = true;
      GameEngine.showHurtBorder(4);
      if (state == DEAD) {
         timer = 40;
         // the death view shows the middle of the screen: centre the hero there
         GameEngine.setCameraMode(6);
      }
   }

   void update(boolean cutscene) {
      if (!pendingAction) {
         return;
      }
      pendingAction = false;
      super.update(cutscene);
      companion = GameEngine.activeActor;
      if (lockTimer > 0) {
         lockTimer--;
      }
      locked = lockTimer > 0;
      // The blinking red overlay warns while a quarter of the health or less is left.
      GameEngine.messageVisible = isAlive() && params[2] * 4 <= params[1];
      if (state == DEAD) {
         // The death view: the last frame of the fall is kept (beginFade); the render then shows it
         // on black through the sight mask (dying) and from hp -1 its prompt, until fire or the end
         // of the count goes on to the level-failed screen.
         if (--timer == 1) {
            RenderUtil.beginFade();
         } else if (timer == 0) {
            dying = true;
         } else if (timer == -6) {
            hp = -1;
         } else if (timer == -16 || timer < -6 && GameEngine.isKeyHeld(16416)) {
            GameEngine.continueGame();
         }
         return;
      }
      if (cutscene || !controllable) {
         return;
      }
      if (state == 38) {
         // Look-around mode: the arrows move the view, the hero waits; 0 snaps the view back to the hero.
         if (lookFrames < 28) {
            lookFrames++;
         }
         GameEngine.camX += GameEngine.isKeyDown(4112) ? -8 : GameEngine.isKeyDown(8256) ? 8 : 0;
         GameEngine.camY += GameEngine.isKeyDown(1028) ? -8 : GameEngine.isKeyDown(2304) ? 8 : 0;
         if (GameEngine.isKeyHeld(1)) {
            setState(1);
            GameEngine.setCameraMode(0);
         }
         return;
      }
      // 0 enters look-around mode on the levels that load its sheet (37).
      if (GameEngine.isKeyHeld(1) && GameEngine.objectAnimations[37] != null) {
         lookFrames = 0;
         setState(38);
         GameEngine.setCameraMode(2);
         return;
      }
      aimTarget = null;
      for (int i = 0; i < poolCount; i++) {
         int d = (pool[i].x - x) * facing;
         if (d >= 0 && d < 176 << 8 && Math.abs(pool[i].y - y) < 24 << 8
               && (aimTarget == null || d < (aimTarget.x - x) * facing)) {
            aimTarget = pool[i];
         }
      }
      int w = weaponId * 7;
      int speed = weaponTable[w];
      int dx = GameEngine.isKeyDown(4112) ? -speed : GameEngine.isKeyDown(8256) ? speed : 0;
      int dy = GameEngine.isKeyDown(1028) ? -speed : GameEngine.isKeyDown(2304) ? speed : 0;
      face(dx);
      int nx = x + dx >> 8;
      int ny = y + dy >> 8;
      if (nx < moveBounds[0] || nx >= moveBounds[2]) {
         dx = 0;
      }
      if (ny < moveBounds[1] || ny >= moveBounds[3]) {
         dy = 0;
      }
      step(dx, dy);
      if (timer > 0) {
         timer--;
      }
      if (busy) {
         // reloading
         if (timer == 0) {
            int n = params[10] < 0 ? weaponTable[w + 1] : Math.min(weaponTable[w + 1], params[10]);
            params[9] = n;
            if (params[10] > 0) {
               params[10] -= n;
            }
            busy = false;
         }
      } else if (GameEngine.isKeyDown(16416) && timer == 0 && params[9] > 0) {
         GameEngine.createEntity(weaponTable[w + 6], facing < 0 ? 180 : 0, x, middle(), 0, weaponTable[w + 3], 0, false, 0);
         params[9]--;
         timer = weaponTable[w + 4];
         setState(7);
         return;
      } else if (params[9] == 0 && params[10] != 0) {
         busy = true;
         timer = 20;
      }
      if (timer == 0 || state != 7) {
         setState(dx != 0 || dy != 0 ? 2 : 1);
      }
   }

   // Blinks while it cannot be hurt.
   void update(Graphics g) {
      if (!locked || (globalTick & 2) == 0) {
         super.update(g);
      }
   }
}
