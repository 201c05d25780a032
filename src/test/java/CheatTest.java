/*
 * Runs one long session: pausing and resuming through MicroEmulator's MIDlet access must stop and
 * restart the playing sound, digit codes typed on the main menu set a status line and a wrapped
 * panel message, and a key code in play opens a menu whose keys flip a flag or change state.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host's pause and resume, the main-menu cheat codes and the debug cheat menu. */
public class CheatTest {
   @Test
   public void interruptionsCheatCodesAndTheCheatMenu() throws Exception {
      Game.toMainMenu();
      Game.frames(5);
      MIDletAccess host = MIDletBridge.getMIDletAccess();
      host.pauseApp();
      assertFalse(playing(0));
      assertEquals(0, GameEngine.savedSounds[0]);
      host.startApp();
      Game.frames(3);
      assertTrue(playing(0));

      // The code's panel keeps the engine interrupted until fire closes it, and the 20 frames let
      // it close before the next code.
      type("287833");
      assertEquals(GameEngine.getText(102), GameEngine.statusLine);
      assertEquals("Cheat code 1|entered.", lines());
      assertTrue(GameEngine.isInterrupted);
      Game.press(Game.FIRE);
      Game.frames(20);
      type("62442");
      assertEquals(GameEngine.getText(103), GameEngine.statusLine);
      assertEquals("Cheat code 2|entered.", lines());
      Game.press(Game.FIRE);
      Game.frames(20);

      Game.choose(303);
      Game.play();
      // The level's music id is looked up by the level just loaded.
      int track = GameEngine.trackSoundIds[GameEngine.currentLevel];
      assertTrue(playing(track));
      host.pauseApp();
      assertFalse(playing(track));
      host.startApp();
      // After startApp the engine is in the pause menu (12), and item 107 returns to play (17).
      Game.waitFor(12, 2000);
      Game.choose(107);
      Game.waitFor(17, 5000);

      type("#1379");
      assertTrue(GameEngine.cheatMenuOpen);
      // Each '*' flips fastMoveCheat, so two presses restore it.
      type("*");
      assertTrue(GameEngine.fastMoveCheat);
      type("*");
      assertFalse(GameEngine.fastMoveCheat);
      type("9#");
      Game.waitFor(20, 2000);
      while (GameEngine.fadeActive) Game.frames(1);
      Game.press(Game.FIRE);
      Game.waitFor(17, 5000);
      type("8#");
      Game.waitFor(19, 2000);
   }

   /**
    * Presses every character in turn, then waits 20 frames so the engine handles the whole
    * sequence.
    */
   static void type(String keys) throws Exception {
      for (char c : keys.toCharArray()) Game.press(c);
      Game.frames(20);
   }

   /** The lines of the panel message as the main menu lays them out. */
   static String lines() {
      // w[0] is the line count, and line i runs from offset w[3i+1] to w[3i+2] in currentMessage;
      // for example, two lines join as "Cheat code 1|entered.".
      short[] w = GameEngine.messageWidths;
      String s = "";
      for (int i = 0; i < w[0]; i++) s += (i > 0 ? "|" : "") + GameEngine.currentMessage.substring(w[3 * i + 1], w[3 * i + 2]);
      return s;
   }

   static boolean playing(int id) {
      return GameEngine.soundPlayers[id].getState() == Player.STARTED;
   }
}
