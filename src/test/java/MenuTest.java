/*
 * Drives the emulated game through its main and pause menus by key presses, checking engine
 * fields, the selected menu item and screen pixels. Class setup tees System.err into a buffer and
 * starts a daemon thread that times the splash (state 2) by polling, then opens the main menu.
 * After each test, the game must be back in state 6 and no Java fault line may have been printed
 * since the last check. All tests drive one running game through static engine fields, so each
 * leaves it where the next expects it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens and the pause menu's; each test starts and ends on the main menu (state 6). */
public class MenuTest {
   /**
    * Holds everything written to System.err since the last noFaultLogged call, which empties it.
    */
   static final ByteArrayOutputStream log = new ByteArrayOutputStream();
   /**
    * Wall-clock milliseconds when the splash thread first saw state 2 and when it saw it end; both
    * stay 0 if state 2 is never seen.
    */
   static long splashStart, splashEnd;

   /** Copies System.err into log, so that a test can see every stack trace the engine prints. */
   static void watchLog() {
      // The original stream is kept so that output still reaches the console while it is copied.
      final PrintStream err = System.err;
      System.setErr(new PrintStream(new OutputStream() {
         public void write(int b) {
            err.write(b);
            log.write(b);
         }
      }, true));
   }

   /** Fails on a runtime fault printed since the last check (host noise, e.g. no sound device, is javax.*). */
   static void noFaultLogged() {
      String printed = log.toString();
      // Emptied before checking, so a failure here does not report the same lines again after the
      // next test.
      log.reset();
      for (String line : printed.split("\n")) {
         // A line "javax.sound..." passes because it does not start with "java."; a line
         // "java.lang.NullPointerException" fails with that line as the message.
         assertFalse(line, line.startsWith("java.") || line.startsWith("Exception in"));
      }
   }

   /**
    * The condition is polled about every millisecond for up to 5000 ms, then an AssertionError is
    * thrown.
    */
   static void until(BooleanSupplier done) throws Exception {
      for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(1)) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      }
   }

   /** Whether the colour shows anywhere on the emulated screen, read between two frames. */
   static boolean shows(int rgb) throws Exception {
      for (int c : Game.screen()) if ((c & 0xFFFFFF) == rgb) return true;
      return false;
   }

   static void cursorTo(int item) throws Exception {
      // At most 12 DOWN presses; an item that never becomes selected, such as a hidden one, fails
      // the test instead of looping forever.
      for (int i = 0; MenuList.selectedItem() != item; i++) {
         assertTrue("no item " + item, i < 12);
         Game.press(Game.DOWN);
      }
   }

   @BeforeClass
   public static void toTheMainMenu() throws Exception {
      watchLog();
      // Polls once a millisecond, so the measured splash time is accurate to a few milliseconds.
      Thread splash = new Thread(() -> {
         while (GameEngine.currentState != 2) LockSupport.parkNanos(1000000);
         splashStart = System.currentTimeMillis();
         while (GameEngine.currentState == 2) LockSupport.parkNanos(1000000);
         splashEnd = System.currentTimeMillis();
      });
      // Daemon, so the thread cannot keep the JVM alive if state 2 never ends.
      splash.setDaemon(true);
      splash.start();
      // The thread is started first so that it cannot miss the moment state 2 begins.
      Game.toMainMenu();
   }

   @After
   public void backOnTheMainMenuWithoutFaults() throws Exception {
      Game.waitFor(6, 5000);
      noFaultLogged();
   }

   @Test
   public void theSplashStaysForFourSeconds() {
      long shown = splashEnd - splashStart;
      // A splash of 4020 ms passes; 3990 or 5000 fails, with the duration as the message.
      assertTrue(shown + " ms", shown >= 4000 && shown < 5000);
   }

   @Test
   public void theCursorSkipsHiddenItemsWrapsAndScrollsTheList() throws Exception {
      cursorTo(303);
      Game.press(Game.DOWN);
      // One DOWN from 303 lands on 73, so the cursor wrapped from the end of the list to its
      // start.
      assertEquals(73, MenuList.selectedItem());
      Game.press(Game.UP);
      Game.press(Game.UP);
      // The first UP returns to 303 and the second reaches 84, the item shown above it.
      assertEquals(84, MenuList.selectedItem());
      // the last of eight rows is only on screen (in the highlight colour) if the five-row list scrolled
      assertTrue(shows(0xFFD000));
      Game.press(Game.DOWN);
      assertEquals(303, MenuList.selectedItem());
   }

   @Test
   public void eachItemOpensItsScreenAndBackReturnsAfterAFade() throws Exception {
      cursorTo(73);
      GloftSAN2.game.keyPressed(Game.FIRE);
      // While FIRE is held, the fade out starts and the menu is still in state 6, so the screen
      // change waits for the fade.
      until(() -> GameEngine.fadeDirection < 0);
      assertEquals(6, GameEngine.currentState);
      GloftSAN2.game.keyReleased(Game.FIRE);
      Game.waitFor(11, 5000);
      // The new screen (state 11) is entered before its 300 ms fade in has run out.
      assertTrue(GameEngine.elapsedMs < 300);
      until(() -> GameEngine.fadeDirection == 0);
      assertEquals(300, GameEngine.elapsedMs);
      Game.press(Game.RSK);
      // Each pair is an item id and the state its screen must reach; RSK then has to bring back
      // state 6.
      for (int[] item : new int[][] {{45, 7}, {79, 8}}) {
         Game.waitFor(6, 5000);
         Game.choose(item[0]);
         Game.waitFor(item[1], 5000);
         Game.press(Game.RSK);
      }
   }

   @Test
   public void aboutAndCreditsFillInTheVersionAndTheCreditsScroll() throws Exception {
      Game.choose(80);
      Game.waitFor(15, 5000);
      assertTrue(GameEngine.currentMessage, GameEngine.currentMessage.contains("Version 1.0.0"));
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      Game.choose(82);
      Game.waitFor(18, 5000);
      assertTrue(GameEngine.currentMessage, GameEngine.currentMessage.contains("Version 1.0.0"));
      // loadingStep is read as the credits' scroll position, which decreases as the text moves up.
      int y = GameEngine.loadingStep;
      Game.frames(10);
      int slow = y - GameEngine.loadingStep;
      y = GameEngine.loadingStep;
      Game.hold(Game.DOWN, 10);
      // Holding DOWN must scroll more than 1.5 times the idle speed; with slow = 5, 5 * 3 / 2 = 7,
      // so more than 7 is needed.
      assertTrue(slow + " " + (y - GameEngine.loadingStep), slow > 0 && y - GameEngine.loadingStep > slow * 3 / 2);
      Game.press(Game.RSK);
   }

   @Test
   public void extrasOpensTheAddOnScreenEveryTimeUntilAKeyIsPressed() throws Exception {
      for (int key : new int[] {Game.FIRE, Game.RSK}) {
         Game.choose(301);
         Game.waitFor(22, 5000);
         // Five frames later the screen is still open, so only a key press closes it.
         Game.frames(5);
         assertEquals(22, GameEngine.currentState);
         Game.press(key);
         Game.waitFor(6, 5000);
      }
   }

   @Test
   public void optionsBackKeepsTheSettingHardStaysLockedAndResetCanBeDeclined() throws Exception {
      Game.choose(79);
      Game.waitFor(8, 5000);
      Game.choose(29);
      Game.waitFor(10, 5000);
      boolean sound = GameEngine.soundEnabled;
      // Selection 0 means sound on and 1 means off.
      assertEquals(sound ? 0 : 1, MenuList.selection);
      Game.press(Game.DOWN);
      // The cursor moved, but RSK leaves without applying it, so the setting must be unchanged.
      Game.press(Game.RSK);
      Game.waitFor(8, 5000);
      assertEquals(sound, GameEngine.soundEnabled);
      GameEngine.difficulty = 0;
      Game.choose(57);
      Game.waitFor(11, 5000);
      Game.press(Game.UP);
      // From 0, UP reaches entry 1 and DOWN returns to 0; FIRE then keeps difficulty 0.
      assertEquals(1, MenuList.selection);
      Game.press(Game.DOWN);
      assertEquals(0, MenuList.selection);
      Game.press(Game.FIRE);
      Game.waitFor(8, 5000);
      assertEquals(0, GameEngine.difficulty);
      // Set so that an accepted reset would show by clearing it.
      GameEngine.allLevelsUnlocked = true;
      Game.choose(97);
      Game.frames(10);
      assertEquals(100, GameEngine.lastMenuId);
      // FIRE without LEFT first declines the confirmation (lastMenuId 100), so the flag must
      // survive.
      Game.press(Game.FIRE);
      Game.frames(20);
      assertFalse(GameEngine.isInterrupted);
      assertTrue(GameEngine.allLevelsUnlocked);
      GameEngine.allLevelsUnlocked = false;
      Game.press(Game.RSK);
   }

   @Test
   public void thePauseMenuOpensItsScreensRestartsAndQuitsToTheMainMenu() throws Exception {
      Game.choose(303);
      Game.play();
      // LSK during play opens the pause menu (state 12) with its cursor on 107.
      Game.press(Game.LSK);
      Game.waitFor(12, 5000);
      assertEquals(107, MenuList.selectedItem());
      Game.press(Game.RSK);
      Game.waitFor(17, 5000);
      Game.press(Game.LSK);
      Game.waitFor(12, 5000);
      Game.choose(79);
      Game.waitFor(13, 5000);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(29, MenuList.selectedItem());
      // Toggling the entry in state 14 must flip vibrationEnabled and return to state 13.
      Game.choose(98);
      Game.waitFor(14, 5000);
      boolean vibration = GameEngine.vibrationEnabled;
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor(13, 5000);
      assertNotEquals(vibration, GameEngine.vibrationEnabled);
      Game.press(Game.RSK);
      Game.waitFor(12, 5000);
      Game.choose(80);
      Game.waitFor(16, 5000);
      assertTrue(GameEngine.currentMessage.contains("Version 1.0.0"));
      Game.press(Game.RSK);
      Game.waitFor(12, 5000);
      // Raised so that a restart shows by lowering it.
      GameEngine.statValues[0] = 5000;
      Game.choose(108);
      Game.frames(10);
      // LEFT then FIRE accepts the confirmation, unlike FIRE alone in the options test.
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.waitFor(17, 5000);
      assertTrue(GameEngine.statValues[0] < 5000);
      Game.press(Game.LSK);
      Game.waitFor(12, 5000);
      Game.choose(71);
      Game.frames(10);
      assertEquals(109, GameEngine.lastMenuId);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      // Quitting passes through state 4; the @After check then waits for state 6.
      Game.waitFor(4, 5000);
   }
}
