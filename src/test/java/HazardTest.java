/*
 * Checks three mechanics on levels 7 to 9 (indices 6 to 8), each test entering its level from
 * wherever the previous test stopped. The helpers count live type-2 actors of a given params[0]
 * kind, find a live type-7 actor with flag bit 65536 (the blast), treat any camX change over one
 * frame as shaking, fire single shots until an actor's health drops, and sum the health of live
 * enemies.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Levels 7, 8 and 9 (0-based 6..8): an enemy that blows up, multi-shot fire, a switch that opens a door. */
public class HazardTest {
   /** From wherever the last test left off, through the level select into level n (6..8); skips its script. */
   static void toLevel(int n) throws Exception {
      // With no game yet, the MIDlet boots with every level unlocked; otherwise the running
      // session first quits back to the main menu.
      if (GloftSAN2.game == null) {
         Game.toUnlockedMainMenu();
      } else {
         ProgressTest.quitToTheMainMenu();
      }
      Game.toLevel(n);
      Game.frames(5);
      // Five frames let the script start before RSK skips it.
      Game.press(Game.RSK);
   }

   static int shots(int kind) {
      int n = 0;
      for (int i = 0; i < GameEngine.actorCount; i++) {
         Actor a = GameEngine.allActors[i];
         if (a.type == 2 && a.params[0] == kind && a.isAlive()) n++;
      }
      return n;
   }

   static Actor blast() {
      for (int i = 0; i < GameEngine.actorCount; i++) {
         Actor a = GameEngine.allActors[i];
         if (a.type == 7 && (a.flags & 65536) != 0 && a.isAlive()) return a;
      }
      return null;
   }

   static boolean shaking() throws Exception {
      int x = GameEngine.camX;
      Game.frames(1);
      return x != GameEngine.camX;
   }

   /** Fires single shots, one every 20 frames, until e's health drops. */
   static void hit(Actor e) throws Exception {
      // params[2] is health. Pressing fire once every 20 frames keeps the shots single, and 400
      // frames is the limit.
      int hp = e.params[2];
      for (int i = 0; e.params[2] == hp; i++) {
         assertTrue("no hit", i < 400);
         if (i % 20 == 0) Game.press(Game.FIRE);
         else Game.frames(1);
      }
   }

   @Test
   public void anEnemyHitShowsAnImpactAndBlowsUpWithAShakeThatEnds() throws Exception {
      toLevel(6);
      Actor e = GameEngine.findSortedEntity(2);
      while (!GameplayTest.painted(e)) Game.frames(1);
      hit(e);
      // A hit that does not kill starts the effect but no blast; each later round waits 20 frames
      // before firing again.
      assertTrue(GameEngine.effectRunning);
      assertNull(blast());
      while (e.isAlive()) {
         Game.frames(20);
         hit(e);
      }
      assertNotNull(blast());
      assertTrue(GameEngine.flashRunning);
      assertTrue(shaking());
      while (blast() != null) Game.frames(1);
      Game.frames(2);
      // Once the blast is gone, the camera must stop moving.
      assertFalse(shaking());
   }

   static int enemyHealth() {
      int n = 0;
      for (int i = 0; i < GameEngine.actorCount; i++) {
         Actor a = GameEngine.allActors[i];
         if (a.type == 1 && a.isAlive()) n += a.params[2];
      }
      return n;
   }

   @Test
   public void fourShotsFromAnEnemyHurtTheHeroAndTwoFromTheAllyHurtEnemies() throws Exception {
      toLevel(7);
      Player2 h = GameEngine.hero;
      for (int i = 0; shots(5) == 0; i++) {
         assertTrue(i < 600);
         Game.frames(1);
      }
      // The enemy's kind-5 shots appear four at once, and by the time they are gone the hero's
      // health is lower.
      assertEquals(4, shots(5));
      int hp = h.params[2];
      while (shots(5) > 0) Game.frames(1);
      assertTrue(h.params[2] < hp);

      // on to the ally, without firing
      GloftSAN2.game.keyPressed(Game.RIGHT);
      for (int i = 0; shots(12) == 0; i++) {
         assertTrue(i < 600);
         Game.frames(1);
      }
      GloftSAN2.game.keyReleased(Game.RIGHT);
      assertEquals(2, shots(12));
      hp = enemyHealth();
      while (shots(12) > 0) Game.frames(1);
      assertTrue(enemyHealth() < hp);
   }

   @Test
   public void aSwitchOpensTheDoorInTheMapAndARestartClosesIt() throws Exception {
      toLevel(8);
      Player2 h = GameEngine.hero;
      Actor door = GameEngine.findSortedEntity(11);
      // Cell (26, 12) is the door: nonzero before the switch, 0 once the hero passes x 420
      // (shifted by 8 to fixed point), and nonzero again after a restart.
      assertNotEquals(0, GameEngine.tileAt(26, 12));
      GloftSAN2.game.keyPressed(Game.RIGHT);
      GloftSAN2.game.keyPressed(Game.FIRE);
      for (int i = 0; h.x < 420 << 8; i++) {
         assertTrue(i < 600);
         Game.frames(1);
      }
      GloftSAN2.game.keyReleased(Game.RIGHT);
      GloftSAN2.game.keyReleased(Game.FIRE);
      assertEquals(0, GameEngine.tileAt(26, 12));
      assertFalse(GameplayTest.painted(door));

      Game.restartLevel();
      assertNotEquals(0, GameEngine.tileAt(26, 12));
      // The restart rebuilds the door, so it is looked up again, and its flag bit 16 must be
      // clear.
      door = GameEngine.findSortedEntity(11);
      assertEquals(0, door.flags & 16);
   }
}
