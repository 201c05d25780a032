/*
 * Boots the MIDlet to the sound question, where the engine sits interrupted, answers yes with fire
 * and then confirms on to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
   @Test
   public void bootsThroughSplashAndLoadingToTheSoundQuestion() throws Exception {
      Game.start();
      assertEquals(3, GameEngine.currentState);
      assertTrue(GameEngine.isInterrupted);
      Game.press(Game.FIRE);
      Game.frames(20);
      assertFalse(GameEngine.isInterrupted);
      assertTrue(GameEngine.soundEnabled);
      Game.press(Game.FIRE);
      Game.waitFor(6, 5000);
   }
}
