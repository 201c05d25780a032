import static org.junit.Assert.*;

import org.junit.Test;

/** The hero, companion and HUD states (look-around, weapon change, death view, charge bar, companion special),
 * played on level 10 (index 9). */
public class HudTest {
   @Test
   public void lookWeaponDeathViewChargeAndSpecial() throws Exception {
      Game.toMainMenu();
      GameEngine.currentLevel = 9; // the level select is played in ProgressTest
      Game.choose(303);
      Game.play();
      Player2 h = GameEngine.hero;
      // The banner starts with the level and ends by itself.
      assertTrue(GameEngine.loadingPhase == 1 || GameEngine.loadingPhase == 2);
      assertEquals("Get ready!", GameEngine.loadingText);
      Game.until("banner", 100, () -> GameEngine.loadingPhase == -1);
      Game.frames(5);
      Game.press(Game.RSK);
      assertNull(GameEngine.activeDialog);

      // 0 enters look-around mode: the arrows move the view, not the hero; 0 goes back.
      int x = h.x, camX = GameEngine.camX;
      Game.press('0');
      assertEquals(38, h.state);
      Game.hold(Game.RIGHT, 10);
      assertEquals(x, h.x);
      assertTrue(GameEngine.camX > camX);
      Game.frames(30);
      assertEquals(28, Player2.lookFrames);
      Game.press('0');
      assertEquals(1, h.state);
      assertEquals(1, GameEngine.getCameraMode());
      assertEquals(camX, GameEngine.camX);

      // The weapon box: weapon 1 with its clip, the HUD plays the change, then shows the new icon.
      GloftSAN2.game.keyPressed(Game.RIGHT);
      Game.until("weapon box", 200, () -> h.weaponId == 1);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      assertNotNull(GameEngine.hudTop);
      assertEquals(6, h.params[9]);
      Game.until("change animation", 40, () -> GameEngine.hudTop == null);

      // Standing still: the red overlay blinks at a quarter of the health, then the death view.
      int base = Game.pixel(5, 100);
      Game.until("low health", 2000, () -> h.params[2] * 4 <= h.params[1]);
      boolean red = false;
      for (int i = 0; i < 30 && h.isAlive(); i++) red |= (Game.pixel(5, 100) >> 16) > (base >> 16);
      assertTrue(red);
      Game.until("dying", 2000, () -> h.dying);
      Game.frames(1);
      assertEquals(0, Game.pixel(2, 100));
      assertNotEquals(0, Game.pixel(88, 110));
      assertEquals(17, GameEngine.currentState);
      Game.until("prompt", 20, () -> h.hp == -1);
      Game.waitFor(20, 10000);

      // Retry: hits fill the charge bar; the command on a full charge is the companion's special.
      Game.frames(30);
      Game.press(Game.FIRE);
      Game.waitFor(17, 2000);
      Player2 p = GameEngine.hero;
      Game.until("script panel", 200, () -> GameEngine.activeBubble != null);
      Game.press(Game.RSK);
      GloftSAN2.game.keyPressed(Game.RIGHT);
      GloftSAN2.game.keyPressed(Game.FIRE);
      Game.until("charge", 1000, () -> p.params[19] >= 10);
      GloftSAN2.game.keyReleased(Game.FIRE);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      Game.frames(2);
      assertNotNull(GameEngine.hudBottom);
      GloftSAN2.game.keyPressed(Game.RIGHT);
      Game.until("an enemy ahead", 300, () -> p.aimTarget != null);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      Actor2 c = GameEngine.activeActor;
      Actor target = p.aimTarget;
      GloftSAN2.game.keyPressed(Game.RSK);
      Game.until("special", 10, () -> c.specialActive);
      assertTrue(GameEngine.iconBurstSize > 0);
      GloftSAN2.game.keyReleased(Game.RSK);
      assertEquals(0, p.params[19]);
      Game.until("icon", 10, () -> GameEngine.chargeIcon.animation == 26);
      Game.until("special blow", 300, () -> !target.isAlive());
      Game.frames(2);
      assertFalse(c.specialActive);
   }
}
