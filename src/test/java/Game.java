import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/** Starts the real MIDlet under MicroEmulator's headless host and presses keys on its canvas. */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

   static GameEngine start() throws Exception {
      if (GloftSAN2.game == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "src/main/resources/GloftSAN2.jad", "GloftSAN2"});
      }
      waitFor(3, 20000);
      return GloftSAN2.game;
   }

   /** Starts the MIDlet, answers yes to the sound question and waits for the main menu. */
   static void toMainMenu() throws Exception {
      start();
      press(FIRE);
      frames(20);
      press(FIRE);
      waitFor(6, 5000);
   }

   /** Starts the MIDlet with every level unlocked and waits for the main menu. */
   static void toUnlockedMainMenu() throws Exception {
      start();
      GameEngine.unlockedCount = 11;
      Arrays.fill(GameEngine.levelUnlocked, true);
      press(FIRE);
      frames(20);
      press(FIRE);
      waitFor(6, 5000);
   }

   /** From the main menu, through the level select into level n (0-based) and its start. */
   static void toLevel(int n) throws Exception {
      int row = n < 3 ? 0 : n < 7 ? 1 : 2;
      choose(45);
      waitFor(7, 5000);
      for (int i = 0; GameEngine.selectedGroup != row; i++) {
         if (i > 2) throw new AssertionError("no row " + row);
         press(UP);
      }
      press(FIRE);
      until("level list", 100, () -> GameEngine.menuState == 3);
      for (int l = new int[] {0, 3, 7}[row]; l < n; l++) press(DOWN);
      if (GameEngine.currentLevel != n) throw new AssertionError("level " + GameEngine.currentLevel);
      press(FIRE);
      play();
   }

   /** Restarts the level from the pause menu and waits for play. */
   static void restartLevel() throws Exception {
      press(LSK);
      waitFor(12, 5000);
      choose(108);
      frames(10);
      press(LEFT);
      press(FIRE);
      waitFor(17, 5000);
   }

   /** Waits up to n frames for the condition. */
   static void until(String what, int n, BooleanSupplier done) throws Exception {
      for (int i = 0; !done.getAsBoolean(); i++) {
         if (i >= n) throw new AssertionError("timed out: " + what);
         frames(1);
      }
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

   /** Moves the menu cursor down to the item and confirms it. */
   static void choose(int item) throws Exception {
      frames(2);
      for (int i = 0; MenuList.selectedItem() != item; i++) {
         if (i > 12) throw new AssertionError("no item " + item);
         press(DOWN);
      }
      press(FIRE);
   }

   /** From the loading screen: confirms the level intro once loaded and waits for the level. */
   static void play() throws Exception {
      waitFor(4, 5000);
      while (!GameEngine.loadingDone) frames(1);
      press(FIRE);
      waitFor(17, 10000);
   }

   /** Presses and releases a key, each held for a few frames so the engine latches it. */
   static void press(int keyCode) throws Exception {
      GloftSAN2.game.keyPressed(keyCode);
      frames(2);
      GloftSAN2.game.keyReleased(keyCode);
      frames(2);
   }

   /** Holds a key for n frames. */
   static void hold(int keyCode, int n) throws Exception {
      GloftSAN2.game.keyPressed(keyCode);
      frames(n);
      GloftSAN2.game.keyReleased(keyCode);
      frames(2);
   }

   /** The emulated screen's pixels, read between two frames. */
   static int[] screen() throws Exception {
      frames(1);
      Thread.sleep(25);
      int[] p = new int[176 * 220];
      org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 176, 0, 0, 176, 220);
      return p;
   }

   /** The RGB of a pixel on the emulated screen. */
   static int pixel(int x, int y) throws Exception {
      return screen()[y * 176 + x] & 0xFFFFFF;
   }
}
