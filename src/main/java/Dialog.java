import javax.microedition.lcdui.Graphics;

/**
 * A script of level pack entry 1 (GameEngine.animFrames/animDurations), played one frame per
 * advance for animDurations[n] frames. Each track's key list holds keys of u16 frame, s8 command
 * count, commands; command 100 (first line, last line, hold) shows dialogue lines in a panel, and
 * a manual panel holds the script's clock until it closes. The right soft key skips a running script.
 */
final class Dialog {
   boolean active;      // open: from start() until it is over
   boolean finished;    // the whole duration has played; the actors are no longer held
   boolean ready;       // its dialogue panel has been put up
   boolean paused;      // skip asked: updateScene plays it to the end at once
   private boolean waiting;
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
   }

   void onOpen() {
      waiting = true;
   }

   void onClose() {
      waiting = false;
   }

   /** Runs the commands due this frame; once finished, it is over when its panel is gone. */
   void advance() {
      if (!finished && (!waiting || paused)) {
         for (int t = 0; t < tracks.length; t++) {
            byte[] s = tracks[t];
            // the slice ends with the offset of its key list; the key count sits just before it
            int p = s[s.length - 2] & 0xFF | (s[s.length - 1] & 0xFF) << 8;
            for (int k = RenderUtil.getShort(s, p - 2); k > 0; k--) {
               int at = RenderUtil.getShort(s, p);
               p += 2;
               for (int c = s[p++]; c > 0; c--) {
                  int code = s[p++];
                  if (code == 100 && at == time && !paused) {
                     bubble = new HintBubble();
                     bubble.show(null, GameEngine.uiAnimations[5], false, RenderUtil.getShort(s, p),
                           RenderUtil.getShort(s, p + 2), RenderUtil.getShort(s, p + 4));
                     GameEngine.activeEffect = bubble;
                     ready = true;
                  }
                  p += size(code);
               }
            }
         }
         finished = ++time >= duration && (!waiting || paused);
      }
      if (!finished && GameEngine.isKeyHeld(65536)) paused = true;
      if (finished && (paused || !ready || GameEngine.activeEffect != bubble)) active = false;
   }

   boolean isDone() {
      return !active;
   }

   void close() {
      active = false;
      finished = true;
   }

   /** Letterbox bars while the script holds the actors. */
   void draw(Graphics g) {
      if (finished) return;
      g.setColor(0);
      g.fillRect(0, 0, 176, 15);
      g.fillRect(0, 205, 176, 15);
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
