/**
 * The companion (a type-8 record with params[0] == 0): follows the hero, or stays when toggled;
 * the right soft key sets commanded, and it then fights the hero's aim target until that one is beaten.
 */
final class Actor2 extends Actor {
   static int[][] stateTable;  // per state (0 follow, 1 fight): animation, speed 8.8, damage, frames between blows
   static int[] stateOffsets;  // px: distance kept behind the hero, below it, and the reach of a blow
   static int[][] boxTable;    // per type, px from the feet: {left, top, right, bottom} of the hit, hurt, attack and bounds boxes
   static boolean active;

   boolean skillActive;
   boolean specialActive;
   boolean interactive = true;
   boolean commanded;
   boolean toggled;
   Actor target;
   Dialog attachment;
   int[] route;

   boolean isVisible() {
      return GameEngine.rectsIntersect(bounds, GameEngine.viewRect);
   }

   int anim(int s) {
      return stateTable[s][0];
   }

   void update(boolean cutscene) {
      super.update(cutscene);
      Player2 h = GameEngine.hero;
      if (cutscene) {
         return;
      }
      if (commanded && target == null) {
         target = h.aimTarget;
         // A command given on a full charge is the special: it spends the charge, the command
         // icon bursts, and the companion's blow beats the target at once.
         if (target != null && h.params[19] >= 10) {
            h.params[19] = 0;
            specialActive = true;
            GameEngine.iconBurstSize = 56;
         }
      }
      if (target != null && !target.isAlive()) {
         target = null;
      }
      if (target == null) {
         commanded = skillActive = specialActive = false;
         setState(0);
         if (!toggled) {
            walk(h.x - h.facing * (stateOffsets[0] << 8), h.y + (stateOffsets[1] << 8), stateTable[0][1]);
         }
         return;
      }
      setState(1);
      int[] s = stateTable[1];
      skillActive = Math.abs(target.x - x) <= stateOffsets[2] << 8 && Math.abs(target.y - y) < 6 << 8;
      if (!skillActive) {
         walk(target.x, target.y, s[1]);
      } else if (timer > 0) {
         timer--;
      } else {
         face(target.x - x);
         target.hurt(specialActive ? target.params[2] : s[2]);
         timer = s[3];
      }
   }

   private void walk(int tx, int ty, int speed) {
      face(tx - x);
      step(GameEngine.clamp(tx - x, -speed, speed), GameEngine.clamp(ty - y, -speed, speed));
   }

   void drawDebug() {
   }
}
