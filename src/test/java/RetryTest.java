import static org.junit.Assert.*;

import org.junit.Test;

public class RetryTest {
   /** Stands still until the enemies have beaten the hero; checks the HUD's health bar on the way. */
   static void die() throws Exception {
      Player2 h = GameEngine.hero;
      int full = Game.pixel(24, 15);
      while (h.params[2] > h.params[1] / 2) Game.frames(1);
      Game.frames(2);
      assertEquals(full, Game.pixel(24, 15));
      assertNotEquals(full, Game.pixel(72, 15));
      Game.waitFor(20, 30000);
      Game.frames(30);
   }

   @Test
   public void losingAllHealthOffersARetryFromTheCheckpointOrTheMenu() throws Exception {
      Game.toMainMenu();
      Game.choose(303);
      Game.play();
      Game.frames(5);
      Game.press(Game.RSK);
      Player2 h = GameEngine.hero;
      // Down to the ammunition box's row, then right past the checkpoint, picking the box up.
      Actor checkpoint = GameEngine.findSortedEntity(7);
      Game.hold(Game.DOWN, 10);
      GloftSAN2.game.keyPressed(Game.RIGHT);
      while ((checkpoint.flags & 0x8000) == 0) Game.frames(1);
      int x = h.x >> 8;
      Game.frames(10);
      GloftSAN2.game.keyReleased(Game.RIGHT);
      assertNull(GameEngine.findSortedEntity(5));
      int reserve = h.params[10];
      die();
      Game.press(Game.FIRE);
      Game.waitFor(17, 2000);
      h = GameEngine.hero;
      assertTrue(h.isAlive());
      assertEquals(h.params[1], h.params[2]);
      assertEquals(x, h.x >> 8, 4);
      assertEquals(reserve, h.params[10]);
      assertNull(GameEngine.findSortedEntity(5));
      assertNotNull(GameEngine.findSortedEntity(4));
      assertSame(GameEngine.objectAnimations[8], GameEngine.activeActor.sprite.source);
      assertEquals(1, GameEngine.statValues[2]);
      assertEquals(Game.pixel(24, 15), Game.pixel(72, 15));
      // The script replays; the right soft key on its waiting panel skips it.
      while (GameEngine.activeBubble == null) Game.frames(1);
      Game.press(Game.RSK);
      assertNull(GameEngine.activeDialog);
      assertNull(GameEngine.activeBubble);
      die();
      Game.press(Game.RSK);
      Game.waitFor(6, 10000);
   }
}
