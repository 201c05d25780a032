import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu with saved progress: level select, continue, new game, and the exit from the pause menu. */
public class ProgressTest {
   static void quitToTheMainMenu() throws Exception {
      Game.press(Game.LSK);
      Game.waitFor(12, 5000);
      Game.choose(71);
      Game.frames(10);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.waitFor(6, 10000);
   }

   @Test
   public void levelSelectContinueAndNewGameWithProgressThenExitFromThePauseMenu() throws Exception {
      MenuTest.watchLog();
      Game.toUnlockedMainMenu();
      assertEquals(106, MenuList.selectedItem());

      // rows: up is the next row, down the previous one, both wrap; then a level of the row's list
      Game.choose(45);
      Game.waitFor(7, 5000);
      Game.press(Game.UP);
      assertEquals(1, GameEngine.selectedGroup);
      assertEquals(3, GameEngine.currentLevel);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(2, GameEngine.selectedGroup);
      assertEquals(7, GameEngine.currentLevel);
      Game.press(Game.FIRE);
      MenuTest.until(() -> GameEngine.menuState == 3);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.UP);
      assertEquals(8, GameEngine.currentLevel);
      Game.press(Game.RSK);
      Game.press(Game.FIRE);
      MenuTest.until(() -> GameEngine.menuState == 3);
      Game.press(Game.FIRE);
      Game.play();
      assertEquals(8, GameEngine.currentLevel);
      quitToTheMainMenu();

      // Continue plays the last level played, not the one the level select's cursor was left on
      Game.choose(45);
      Game.waitFor(7, 5000);
      Game.press(Game.UP);
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      assertEquals(0, GameEngine.currentLevel);
      Game.choose(106);
      Game.play();
      assertEquals(8, GameEngine.currentLevel);
      quitToTheMainMenu();

      Game.choose(73);
      Game.frames(10);
      assertEquals(42, GameEngine.lastMenuId);
      Game.press(Game.FIRE);
      Game.frames(20);
      assertEquals(6, GameEngine.currentState);
      assertEquals(11, GameEngine.unlockedCount);
      Game.choose(73);
      Game.frames(10);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.waitFor(11, 5000);
      assertEquals(1, GameEngine.unlockedCount);
      Game.press(Game.FIRE);
      Game.play();
      assertEquals(0, GameEngine.currentLevel);

      Game.press(Game.LSK);
      Game.waitFor(12, 5000);
      Game.choose(84);
      Game.frames(10);
      Game.press(Game.LEFT);
      GloftSAN2.game.keyPressed(Game.FIRE);
      MenuTest.until(() -> MIDletBridge.getCurrentMIDlet() != GloftSAN2.instance);
      MenuTest.noFaultLogged();
   }
}
