/*
 * Plays all eleven levels in one run. The first is started from the main menu, and its script,
 * pause, movement, a blocked move up and firing are checked. The other ten are chained from each
 * results screen with their scripts skipped, and the run ends with the closing screens back to the
 * main menu. Standard error is captured, so any printed exception fails the test. The helpers
 * count living enemies, test whether an actor is in the painted list, and hold right and fire
 * until play ends.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class GameplayTest {
   /**
    * An actor counts as painted only if it is among the first activeActorCount entries of
    * activeActors.
    */
   static boolean painted(Actor a) {
      for (int i = 0; i < GameEngine.activeActorCount; i++) {
         if (GameEngine.activeActors[i] == a) return true;
      }
      return false;
   }

   /**
    * Counts the live type-1 actors among the first actorCount entries of allActors.
    */
   static int enemies() {
      int n = 0;
      for (int i = 0; i < GameEngine.actorCount; i++) {
         if (GameEngine.allActors[i].type == 1 && GameEngine.allActors[i].isAlive()) n++;
      }
      return n;
   }

   /** Walks right, firing, until the level is won. */
   static void toTheGoal() throws Exception {
      // Both keys stay pressed across frames, so the hero keeps moving and firing while the state
      // stays 17; after 1000 frames the loop fails.
      GloftSAN2.game.keyPressed(Game.RIGHT);
      GloftSAN2.game.keyPressed(Game.FIRE);
      for (int i = 0; GameEngine.currentState == 17; i++) {
         assertTrue("goal not reached", i < 1000);
         // level 2's quick-time prompts: the digit asked for
         if (GameEngine.promptsActive) Game.press('0' + GameEngine.promptDigits[GameEngine.matchedPrompts]);
         Game.frames(1);
      }
      GloftSAN2.game.keyReleased(Game.RIGHT);
      GloftSAN2.game.keyReleased(Game.FIRE);
      // Play passes through state 19 to 21, and the method then waits for animDelay to drop to 100
      // or below before returning.
      Game.waitFor(19, 2000);
      Game.waitFor(21, 10000);
      Game.frames(2);
      while (GameEngine.animDelay > 100) Game.frames(1);
      Game.frames(2);
   }

   @Test
   public void everyLevelPlaysFromTheMenuToItsResults() throws Exception {
      Game.toMainMenu();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // Anything printed to System.err goes into this buffer, which is searched for "Exception" at
      // the end.
      System.setErr(new PrintStream(err, true));
      Game.choose(303);
      Game.play();
      Game.frames(2);
      Player2 h = GameEngine.hero;
      Actor2 partner = GameEngine.activeActor;
      assertTrue(painted(h) && painted(partner));

      // The level's script holds everyone, then waits on its manual panel for fire.
      Dialog script = GameEngine.activeDialog;
      assertNotNull(script);
      int x = h.x;
      Game.hold(Game.RIGHT, 10);
      // While the script holds everyone, holding right leaves the hero's x unchanged.
      assertEquals(x, h.x);
      while (GameEngine.activeBubble == null) Game.frames(1);
      assertTrue(GameEngine.activeBubble.isManual());
      Game.frames(10);
      assertTrue(GameEngine.animating);
      // params[9] is the clip: it is unchanged after the panel closes and lower once fire is held
      // in play.
      int clip = h.params[9];
      Game.press(Game.FIRE);
      Game.frames(10);
      assertNull(GameEngine.activeBubble);
      assertNull(GameEngine.activeDialog);
      assertEquals(clip, h.params[9]);

      Game.press(Game.LSK);
      Game.waitFor(12, 2000);
      Game.press(Game.FIRE);
      Game.waitFor(17, 2000);

      Game.hold(Game.RIGHT, 10);
      assertTrue(h.x > x);
      // Holding up for 60 frames brings the hero to a stop: 5 more frames leave y unchanged, and
      // the tile 2 pixels above the hero is nonzero. The >> 8 turns fixed-point coordinates into
      // pixels.
      Game.hold(Game.UP, 60);
      int y = h.y;
      Game.hold(Game.UP, 5);
      assertEquals(y, h.y);
      assertTrue(GameEngine.tileAtPixel(h.x >> 8, (h.y >> 8) - 2) != 0);
      Game.hold(Game.DOWN, 30);
      assertTrue(h.y > y);

      GloftSAN2.game.keyPressed(Game.FIRE);
      Game.frames(2);
      assertTrue(h.params[9] < clip);
      assertEquals(2, GameEngine.actors[0].type);
      int n = enemies();
      // Fire stays held until Actor.beatenCount is nonzero, for at most 400 frames.
      for (int i = 0; Actor.beatenCount == 0; i++) {
         assertTrue("no enemy beaten", i < 400);
         Game.frames(1);
      }
      GloftSAN2.game.keyReleased(Game.FIRE);
      assertTrue(enemies() < n);
      boolean seen = false;
      for (int i = 0; i < GameEngine.activeActorCount; i++) seen |= GameEngine.activeActors[i].type == 1;
      assertTrue(seen);

      toTheGoal();
      assertEquals(0, GameEngine.currentLevel);

      // The rest in the order of levelNext, from each results screen; the script is skipped.
      Set<Integer> played = new HashSet<Integer>();
      played.add(0);
      // From each results screen, LSK loads the next level; collecting the level numbers proves
      // that all eleven are distinct.
      for (int l = 1; l < 11; l++) {
         Game.press(Game.LSK);
         Game.play();
         played.add(GameEngine.currentLevel);
         assertNotNull(GameEngine.activeDialog);
         // Each later level opens with its script, three enemies and a partner; RSK ends the
         // script and leaves the partner uncommanded.
         assertEquals(3, enemies());
         assertNotNull(GameEngine.activeActor);
         Game.frames(5);
         Game.press(Game.RSK);
         assertNull(GameEngine.activeDialog);
         assertNull(GameEngine.activeBubble);
         assertFalse(GameEngine.activeActor.commanded);
         toTheGoal();
      }
      assertEquals(11, played.size());
      // After the last results: the ending text, then the add-on screen, then the main menu.
      Game.press(Game.LSK);
      Game.waitFor(23, 5000);
      Game.press(Game.FIRE);
      Game.waitFor(22, 5000);
      Game.press(Game.FIRE);
      Game.waitFor(6, 5000);
      // The captured error text is the failure message.
      assertFalse(err.toString(), err.toString().contains("Exception"));
   }
}
