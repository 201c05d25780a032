import org.microemu.app.Headless;

/** Starts the real MIDlet under MicroEmulator's headless host and presses keys on its canvas. */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

   static GameEngine start() throws Exception {
      if (GloftSAN2.game == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftSAN2"});
      }
      waitFor(3, 20000);
      return GloftSAN2.game;
   }

   /** Waits until the engine is in the given state. */
   static void waitFor(int state, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (GameEngine.currentState != state || GameEngine.stateChangePending) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("state " + GameEngine.currentState + ", expected " + state);
         }
         Thread.sleep(20);
      }
   }

   static void frames(int n) throws Exception {
      int start = RenderUtil.frameCount;
      while (RenderUtil.frameCount < start + n) {
         Thread.sleep(10);
      }
   }

   /** Presses and releases a key, each held for a few frames so the engine latches it. */
   static void press(int keyCode) throws Exception {
      GloftSAN2.game.keyPressed(keyCode);
      frames(2);
      GloftSAN2.game.keyReleased(keyCode);
      frames(2);
   }
}
