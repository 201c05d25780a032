import static org.junit.Assert.*;

import org.junit.Test;

/** The script player on the second level's script, which uses every script command. */
public class ScriptTest {
   @Test
   public void eachCommandTakesEffectAndASkipUndoesWhatTheScriptLeftOn() throws Exception {
      Game.toUnlockedMainMenu();
      Game.toLevel(1);

      // letterbox bars in; a pan to checkpoint 7 that ends by itself; the message
      assertNotNull(GameEngine.activeDialog);
      Game.frames(4);
      assertEquals(15, GameEngine.letterboxHeight);
      Game.until("pan", 300, () -> GameEngine.getCameraMode() == 8);
      assertSame(GameEngine.findSortedEntity(7), GameEngine.pendingTarget);
      Game.until("message", 300, () -> GameEngine.pendingMessage != null);
      assertEquals(GameEngine.getText(120), GameEngine.pendingMessage);
      Game.until("pan ended", 300, () -> GameEngine.getCameraMode() != 8);
      assertEquals(1, GameEngine.getCameraMode());

      // a slowed follow of enemy 3 under black and closing bars, ended by the script
      Game.until("follow", 300, () -> GameEngine.getCameraMode() == 9);
      assertSame(GameEngine.findSortedEntity(3), GameEngine.pendingTarget);
      assertEquals(3, GameEngine.scaleDivisor);
      Game.until("black", 300, () -> GameEngine.effectCount == 1);
      Game.frames(7);
      assertEquals(0, Game.pixel(88, 110));
      Game.until("back to the hero", 300, () -> GameEngine.getCameraMode() == 1);
      assertFalse(GameEngine.scaleEnabled);
      Game.until("black cleared", 300, () -> GameEngine.effectCount == 0);

      // the text card: lines 1 and 2 on 5, then the script is over and the bars slide out
      Game.until("text card", 300, () -> GameEngine.dialogIndex == 1 && GameEngine.dialogDelay == 0);
      assertEquals(2, GameEngine.dialogLast);
      assertEquals(0, Game.pixel(5, 60));
      assertTrue(GameEngine.animating);
      Game.press(Game.FIRE);
      assertEquals(2, GameEngine.dialogIndex);
      Game.press(Game.FIRE);
      assertNull(GameEngine.activeDialog);
      assertEquals(-1, GameEngine.dialogIndex);
      assertEquals(-4, GameEngine.letterboxStep);

      // restarted, skipped while black, bars shut, camera following and slowed: all undone
      Game.restartLevel();
      Game.until("black", 300, () -> GameEngine.effectCount == 1);
      Game.frames(7);
      assertEquals(9, GameEngine.getCameraMode());
      Game.press(Game.RSK);
      assertNull(GameEngine.activeDialog);
      assertEquals(-4, GameEngine.letterboxStep);
      assertEquals(1, GameEngine.getCameraMode());
      assertFalse(GameEngine.scaleEnabled);
      Game.frames(20);
      assertEquals(0, GameEngine.effectCount);
      assertNotEquals(0, Game.pixel(88, 110));

      // a talk on two panels, opened as command 100 opens one, its lines tagged as in the level packs (side,
      // speaker, text): the first speaker's line over two pages, the answer on the second panel, then the
      // first speaker again, in place (no slide out for a new speaker) and from the top of the line
      String two = "Hold this line until the guards have passed, then follow the wall to the gate and wait there.";
      GameEngine.textLines = new String[] {"#00" + two, "#11Understood.", "#00" + two};
      HintBubble panel = new HintBubble();
      panel.show(null, GameEngine.uiAnimations[5], false, 0, 2, 0);
      GameEngine.activeBubble = panel;
      Game.frames(10);
      page();
      assertEquals(3, field(panel, "scroll"));
      page();
      page();
      assertEquals(2, field(panel, "index"));
      assertEquals(0, field(panel, "scroll"));
      assertTrue(panel.isShowing());
      page();
      assertEquals(3, field(panel, "scroll"));
      page();
      Game.until("talk over", 20, () -> GameEngine.activeBubble == null);
   }

   /** Fire on a panel that has slid in. */
   static void page() throws Exception {
      Game.press(Game.FIRE);
      Game.frames(6);
   }

   static int field(Object o, String name) throws Exception {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(o);
   }
}
