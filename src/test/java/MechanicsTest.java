import static org.junit.Assert.*;

import org.junit.Test;

/** The level mechanics placed in the generated levels: prompts, grab gauge with blood, ambient objects. */
public class MechanicsTest {
   /** Plays level n (0-based) from the main menu and skips its script. */
   static Player2 play(int n) throws Exception {
      if (GloftSAN2.game == null) Game.toMainMenu(); else if (GameEngine.currentState == 17) ProgressTest.quitToTheMainMenu();
      GameEngine.currentLevel = n;
      Game.choose(303);
      Game.play();
      Game.frames(5);
      Game.press(Game.RSK);
      assertEquals(n == 3, GameEngine.objectX != null);
      return GameEngine.hero;
   }

   /** Beats the level's shooting enemies as the hero's shots would (GameplayTest), so that none hurts the hero. */
   static void beat(int... ids) {
      for (int id : ids) GameEngine.findSortedEntity(id).hurt(99);
   }

   /** The sum of the red of the rectangle's pixels on the screen. */
   static int red(int x, int y, int w, int h) throws Exception {
      int[] p = Game.screen();
      int sum = 0;
      for (int i = Math.max(x, 0); i < Math.min(x + w, 176); i++) {
         for (int j = Math.max(y, 0); j < Math.min(y + h, 220); j++) sum += p[j * 176 + i] >> 16 & 255;
      }
      return sum;
   }

   /** Whether the screen shows the colour in the rectangle. */
   static boolean shows(int rgb, int x, int y, int w, int h) throws Exception {
      int[] p = Game.screen();
      for (int i = 0; i < w * h; i++) {
         if ((p[(y + i / w) * 176 + x + i % w] & 0xFFFFFF) == rgb) return true;
      }
      return false;
   }

   static Player2 toThePrompts() throws Exception {
      Player2 h = play(1);
      beat(2);
      GloftSAN2.game.keyPressed(Game.RIGHT);
      Game.until("prompts", 200, () -> GameEngine.promptsActive);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      int x = h.x;
      Game.hold(Game.RIGHT, 5);
      assertEquals(x, h.x);
      assertFalse(h.controllable);
      return h;
   }

   @Test
   public void promptsMatchedGiveABonusAndAWrongDigitHurts() throws Exception {
      Player2 h = toThePrompts();
      Actor region = GameEngine.findSortedEntity(10);
      int bonus = h.params[11];
      for (int i = 0; i < 3; i++) {
         assertTrue(shows(0xFFFFFF, GameEngine.promptOriginX - 34 + 30 * i, GameEngine.promptOriginY - 18, 9, 18));
         Game.press('0' + GameEngine.promptDigits[i]);
      }
      assertEquals(3, GameEngine.matchedPrompts);
      Game.frames(2);
      assertTrue(h.controllable);
      assertEquals(bonus + 1, h.params[11]);
      assertTrue((region.flags & 0x8000) != 0);

      h = toThePrompts();
      int hp = h.params[2];
      Game.press('0' + (GameEngine.promptDigits[0] + 1) % 10);
      assertEquals(0, GameEngine.matchedPrompts);
      assertTrue(shows(0xE03030, GameEngine.promptOriginX - 34, GameEngine.promptOriginY - 18, 9, 18));
      Game.until("prompts ended", 60, () -> !GameEngine.promptsActive);
      Game.frames(2);
      assertTrue(h.controllable);
      assertEquals(hp - 2, h.params[2]);
      assertEquals(bonus, h.params[11]);
   }

   /** Waits until the grabber holds the hero; checks the gauge is drawn above the hero. */
   static void grab(Actor grabber) throws Exception {
      Game.until("grab", 400, () -> grabber.state == 36);
      Player2 h = GameEngine.hero;
      assertFalse(h.controllable);
      Game.frames(2);
      assertEquals(0x0000FF, Game.pixel(h.screenX - 24, GameEngine.toScreenY(h.bounds[1]) - 14));
   }

   /** The newest blood actor; checks that bloodCount counts those not yet released. */
   static Actor blood() {
      Actor b = null;
      int n = 0;
      for (int i = 0; i < GameEngine.actorCount; i++) {
         if (GameEngine.allActors[i].type == 16) {
            b = GameEngine.allActors[i];
            n++;
         }
      }
      assertEquals(n, GameEngine.bloodCount);
      return b;
   }

   @Test
   public void tappingFireFillsTheGrabGaugeEmptyItHurtsAndBleeds() throws Exception {
      Player2 h = play(2);
      beat(2, 4);
      Actor grabber = GameEngine.findSortedEntity(3);
      GloftSAN2.game.keyPressed(Game.RIGHT);
      grab(grabber);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      for (int i = 0; grabber.state == 36; i++) {
         assertTrue(i < 60);
         GloftSAN2.game.keyPressed(Game.FIRE);
         Game.frames(1);
         GloftSAN2.game.keyReleased(Game.FIRE);
         Game.frames(1);
      }
      assertEquals(GameEngine.gaugeMax, GameEngine.gaugeValue);
      assertTrue(GameEngine.gaugeRestart && h.controllable);

      // Held again: left alone, the gauge runs empty, the hero is hurt and blood shows, fades and goes.
      grab(grabber);
      int hp = h.params[2];
      Game.until("released", 80, () -> grabber.state != 36);
      assertEquals(0, GameEngine.gaugeValue);
      assertTrue(GameEngine.gaugeRestart && h.controllable);
      assertEquals(hp - 1, h.params[2]);
      Actor b = blood();
      assertEquals(1, GameEngine.bloodCount);
      int k = 8 * b.params[0], before = red(b.params[1], b.params[2], k, k);
      Game.frames(15);
      assertTrue(red(b.params[1], b.params[2], k, k) < before);
      Game.until("blood gone", 30, () -> blood() == null);

      // With HAS-BLOOD off there is none.
      assertTrue(GameEngine.bloodEnabled);
      GameEngine.bloodEnabled = false;
      grab(grabber);
      Game.until("released", 80, () -> grabber.state != 36);
      GameEngine.bloodEnabled = true;
      assertNull(blood());
   }

   @Test
   public void ambientObjectsCrossLevel4() throws Exception {
      play(3);
      int[] seen = {-1};
      Game.until("an object in view", 300, () -> {
         for (int i = 0; i < 8; i++) {
            int x = GameEngine.toScreenX(GameEngine.objectX[i]);
            if (GameEngine.objectX[i] != -1 && x > 20 && x < 156) seen[0] = i;
         }
         return seen[0] >= 0;
      });
      int i = seen[0], x = GameEngine.objectX[i];
      assertTrue(shows(new int[] {0x806040, 0x605040, 0xA08060}[GameEngine.objectKind[i]],
            GameEngine.toScreenX(x) - 12, GameEngine.toScreenY(GameEngine.objectY[i]) - 8, 24, 8));
      Game.frames(3);
      assertTrue(GameEngine.objectX[i] < x);
      ProgressTest.quitToTheMainMenu();
      assertNull(GameEngine.objectX);
   }
}
