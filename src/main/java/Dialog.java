import javax.microedition.lcdui.Graphics;

/**
 * A script of level pack entry 1 (GameEngine.animFrames/animDurations), played one frame per
 * advance for animDurations[n] frames. Each track's key list holds keys of u16 frame, s8 command
 * count, commands; each command is its code and its payload of s16 values (size paramSize(code)):
 *   100 (6) first line, last line, hold: dialogue lines in a panel; a manual one (hold 0) holds
 *           the script's clock until it closes
 *   101 (6) first, last, delay: full-screen text card of the level's lines (drawDialog); it holds
 *           the clock and closes the script after its last line, so it comes last
 *   111 (6) the same card of the game's texts (useLocalizedLines)
 *   103 (2) actor id: the camera follows the actor (transitionTo) until 109
 *   104 (4) actor id, speed: the camera pans to the actor and back by itself (panCameraTo); the
 *           pan ends only where the camera can centre the actor
 *   105 (4) 1 / 0, unused: fade to black / back (startTransitionIn / startTransitionOut)
 *   106 (4) 1 / 0, unused: closing bars shut / open (startFadeIn / startFadeOut)
 *   109 (2) camera mode (setCameraMode; 0 cuts back to the hero), or -1: back to the mode before
 *           103 (finishTransition)
 *   114 (2) n: camera slow-down (setCameraSlowdown; 0 clears)
 *   116 (2) text id: in-level message (showMessage)
 * Actors are named by their level id. The letterbox bars slide in at the start and out at the end.
 * The right soft key skips a running script: the rest of its commands do not run, and what it left
 * on (black, closing bars, camera, slow-down, text card) is undone.
 */
final class Dialog {
   boolean active;      // open: from start() until it is over
   boolean finished;    // the whole duration has played; the actors are no longer held
   boolean ready;       // its dialogue panel has been put up
   boolean skipping;      // skip asked: updateScene plays it to the end at once
   private boolean waiting;
   private boolean shut;  // its closing bars are shut
   private byte[][] tracks;
   private int duration;
   private int time;
   private HintBubble bubble;

   static int indexOf(int id) {
      return id;
   }

   void load(int n) {
      tracks = GameEngine.animFrames[n];
      duration = GameEngine.animDurations[n];
   }

   void start() {
      active = true;
      GameEngine.activeDialog = this;
      GameEngine.dialogueHook = this;
      GameEngine.startLetterboxIn();
   }

   void onOpen() {
      waiting = true;
   }

   void onClose() {
      waiting = false;
   }

   /** Runs the commands due this frame; once finished, it is over when its panel is gone. */
   void advance() {
      if (!finished && (!waiting || skipping)) {
         for (int t = 0; t < tracks.length; t++) {
            byte[] s = tracks[t];
            // the slice ends with the offset of its key list; the key count sits just before it
            int p = s[s.length - 2] & 0xFF | (s[s.length - 1] & 0xFF) << 8;
            for (int k = RenderUtil.getShort(s, p - 2); k > 0; k--) {
               int at = RenderUtil.getShort(s, p);
               p += 2;
               for (int c = s[p++]; c > 0; c--) {
                  int code = s[p++];
                  if (at == time && !skipping) run(code, s, p);
                  p += size(code);
               }
            }
         }
         finished = ++time >= duration && (!waiting || skipping);
      }
      if (!finished && GameEngine.isKeyHeld(65536)) skipping = true;
      if (finished && (skipping || !ready || GameEngine.activeBubble != bubble)) end();
   }

   /** Runs command code, its payload at s[p]. */
   private void run(int code, byte[] s, int p) {
      int a = RenderUtil.getShort(s, p);
      switch (code) {
         case 100:
            bubble = new HintBubble();
            bubble.show(null, GameEngine.uiAnimations[5], false, a, RenderUtil.getShort(s, p + 2),
                  RenderUtil.getShort(s, p + 4));
            GameEngine.activeBubble = bubble;
            ready = true;
            break;
         case 101: case 111:
            GameEngine.useLocalizedLines = code == 111;
            GameEngine.dialogIndex = a;
            GameEngine.dialogLast = RenderUtil.getShort(s, p + 2);
            GameEngine.dialogDelay = RenderUtil.getShort(s, p + 4);
            waiting = true;
            break;
         case 103:
            GameEngine.transitionTo(GameEngine.findSortedEntity(a));
            break;
         case 104:
            GameEngine.panCameraTo(GameEngine.findSortedEntity(a), RenderUtil.getShort(s, p + 2));
            break;
         case 105:
            if (a != 0) GameEngine.startTransitionIn();
            else GameEngine.startTransitionOut();
            break;
         case 106:
            shut = a != 0;
            if (shut) GameEngine.startFadeIn();
            else GameEngine.startFadeOut();
            break;
         case 109:
            if (a < 0) GameEngine.finishTransition();
            else GameEngine.setCameraMode(a);
            break;
         case 114:
            GameEngine.setCameraSlowdown(a);
            break;
         case 116:
            GameEngine.showMessage(a);
            break;
      }
   }

   /** Over: the bars slide out, and what a skipped script left on is undone. */
   private void end() {
      if (!active) return;
      active = false;
      GameEngine.startLetterboxOut();
      if (GameEngine.effectCount == 1) GameEngine.startTransitionOut();
      if (shut) GameEngine.startFadeOut();
      if (GameEngine.getCameraMode() == 9) GameEngine.finishTransition();
      GameEngine.setCameraSlowdown(0);
      GameEngine.dialogDelay = -1;
   }

   boolean isDone() {
      return !active;
   }

   void close() {
      end();
      finished = true;
   }

   /** Nothing of its own: the letterbox bars are the engine's (startLetterboxIn, updateLetterbox). */
   void draw(Graphics g) {
   }

   // Payload sizes of the command codes, as GameEngine.loadAnimData skips them.
   private static int size(int code) {
      if (code >= 100) return GameEngine.paramSize(code);
      switch (code) {
         case 22: case 32: case 42: return 1;
         case 37: return 2;
         case 11: case 12: case 21: case 31: case 41: case 23: case 24: case 25: case 43: case 44:
         case 34: case 38: return 4;
         case 35: case 39: return 6;
         case 36: return 8;
      }
      return 0;
   }
}
