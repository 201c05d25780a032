/*
 * Checks that progress and settings persist across restarts and that a reset clears them. The test
 * launches three child JVMs in turn, all with the same temporary user.home, so MicroEmulator's
 * file record store carries data from one to the next. Each child runs main with a phase name and
 * reports by exit code. play finishes level 1 and changes two options, check reads them back and
 * then accepts the reset, and cleared checks the values after the reset.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Each phase is a new MIDlet start in its own JVM, sharing MicroEmulator's file record store. */
public class SaveTest {
   @Test
   public void progressAndSettingsSurviveARestartAndResetClearsThem() throws Exception {
      // A new empty directory per run, so the first phase always starts without saved records.
      File home = Files.createTempDirectory("rms").toFile();
      run(home, "play");
      run(home, "check");
      run(home, "cleared");
   }

   static void run(File home, String phase) throws Exception {
      // Same Java binary and classpath as the test JVM; inheritIO shows each child's output and
      // stack traces in the test log.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
         "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest", phase).inheritIO().start();
      // waitFor returns false after 120 s, failing with the phase name.
      assertTrue(phase, p.waitFor(120, TimeUnit.SECONDS));
      assertEquals(phase, 0, p.exitValue());
   }

   public static void main(String[] args) throws Exception {
      try {
         // The "file" store writes records on disk under user.home, which is what lets them
         // outlive the child JVM.
         org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GloftSAN2"});
         Game.waitFor(3, 20000);
         // RIGHT then FIRE on the first prompt turns sound off, as the next assertion checks.
         Game.press(Game.RIGHT);
         Game.press(Game.FIRE);
         Game.frames(20);
         assertFalse(GameEngine.soundEnabled);
         Game.press(Game.FIRE);
         Game.waitFor(6, 5000);
         if (args[0].equals("play")) play();
         else if (args[0].equals("check")) check();
         else cleared();
      } catch (Throwable t) {
         // Any failure, assertions included, becomes exit code 1, which run reports.
         t.printStackTrace();
         System.exit(1);
      }
      System.exit(0);
   }

   // Finishes level 1, chooses the second difficulty and vibration on, and leaves by the exit item.
   static void play() throws Exception {
      Game.choose(303);
      Game.play();
      // The key sequence entered during play ends level 1 and leads through states 19 and 21 to
      // the tally.
      for (int k : new int[] {'#', '1', '3', '7', '9', '8', '#'}) Game.press(k);
      Game.waitFor(19, 2000);
      Game.waitFor(21, 10000);
      while (!GameEngine.tallyFinished) Game.frames(1);
      Game.press(Game.RSK);
      Game.waitFor(6, 10000);
      options(57, 11);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor(8, 5000);
      Game.choose(98);
      Game.waitFor(10, 5000);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.waitFor(8, 5000);
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      exit();
   }

   static void check() throws Exception {
      // Saved progress puts the cursor on 106; after the reset it is back on 303.
      assertEquals(106, MenuList.selectedItem());
      Game.choose(45);
      Game.waitFor(7, 5000);
      Game.press(Game.FIRE);
      while (GameEngine.menuState != 3) Game.frames(1);
      Game.press(Game.UP);
      Game.press(Game.DOWN);
      assertEquals(1, GameEngine.currentLevel);
      Game.press(Game.RSK);
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      options(57, 11);
      assertEquals(1, MenuList.selection);
      Game.press(Game.RSK);
      Game.waitFor(8, 5000);
      Game.choose(98);
      Game.waitFor(10, 5000);
      assertEquals(0, MenuList.selection);
      Game.press(Game.RSK);
      Game.waitFor(8, 5000);
      Game.choose(97);
      Game.frames(10);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.frames(20);
      // Accepting the reset (LEFT, FIRE) shows text 101 and locks level 1 again.
      assertEquals(GameEngine.getText(101), GameEngine.statusLine);
      assertFalse(GameEngine.levelUnlocked[1]);
   }

   static void cleared() throws Exception {
      assertEquals(303, MenuList.selectedItem());
      assertEquals(1, GameEngine.unlockedCount);
      assertFalse(GameEngine.levelUnlocked[1]);
      assertEquals(0, GameEngine.difficulty);
      assertTrue(GameEngine.vibrationEnabled);
   }

   static void options(int item, int state) throws Exception {
      Game.choose(79);
      Game.waitFor(8, 5000);
      Game.choose(item);
      Game.waitFor(state, 5000);
   }

   static void exit() throws Exception {
      Game.choose(84);
      Game.frames(10);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      // Polls for up to 100 × 20 ms = 2 s for the render loop to stop.
      for (int i = 0; i < 100 && RenderUtil.loop != null; i++) Thread.sleep(20);
      assertNull(RenderUtil.loop);
   }
}
