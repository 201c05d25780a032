import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a FontMetrics sheet at a screen position. The statics are the three
 * scrolling tile layers: tile t of a cell is frame t of the layer's sheet, 0xFF is empty.
 */
final class Sprite {
   /** Milliseconds per animation tick. */
   static final int TICK = 66;

   FontMetrics source;
   int animation;
   int frame;
   int transform;
   int x;
   int y;
   /** Draw size in percent; -1 draws at full size. */
   int scale = -1;
   private int loops = -1;
   private int played;
   private int elapsed;
   private boolean finished;

   Sprite(FontMetrics source, int x, int y) {
      this.source = source;
      this.x = x;
      this.y = y;
   }

   /** Plays anim loops times (-1 = forever); a running anim of that id is left to continue. */
   void setAnimation(int anim, int loops) {
      if (anim != animation || finished) {
         animation = anim;
         resetAnimation();
      }
      this.loops = loops;
   }

   void resetAnimation() {
      frame = elapsed = played = 0;
      finished = false;
   }

   void setFrame(int aframe) {
      frame = aframe;
      elapsed = 0;
   }

   /** The sheet frame shown now. */
   int getFrame() {
      return source.getFrameIndex(animation, frame);
   }

   int getFrameCount() {
      return source.frameCount(animation);
   }

   boolean isFinished() {
      return finished;
   }

   void setFrameSet(FontMetrics source) {
      this.source = source;
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   void setTransform(int flags) {
      transform = flags;
   }

   void update(int ms) {
      if (finished || (elapsed += ms) < source.ticks(animation, frame) * TICK) return;
      elapsed = 0;
      if (++frame < getFrameCount()) return;
      if (loops > 0 && ++played >= loops) {
         frame--;
         finished = true;
      } else {
         frame = 0;
      }
   }

   void advance() {
      update(RenderUtil.frameTime);
      draw();
   }

   void draw() {
      source.draw(RenderUtil.graphics, animation, frame, x, y, transform, scale > 0 ? scale : 100);
   }

   // ---- tile layers ----

   private static int viewW;
   private static int viewH;
   private static int tileW;
   private static int tileH;
   private static final int[] cols = new int[3];
   private static final int[] rows = new int[3];
   private static final int[] layerX = new int[3];
   private static final int[] layerY = new int[3];
   private static final byte[][] tiles = new byte[3][];
   private static final byte[][] tileFlags = new byte[3][];
   private static final FontMetrics[] tilesets = new FontMetrics[3];
   private static final boolean[] queued = new boolean[3];

   static void setup(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
      viewW = viewWidth;
      viewH = viewHeight;
      tileW = tileWidth;
      tileH = tileHeight;
   }

   /** header = u16 cols, u16 rows; tileData and flags hold one byte per cell, flags are transform bits. */
   static void createLayer(int layer, byte[] header, byte[] tileData, byte[] flags, FontMetrics tileset, boolean opaque, int n, int scrollMode, int z) {
      createPlainLayer(layer, header, tileData, null, tileset, 0, n, scrollMode, z);
      tileFlags[layer] = flags;
   }

   /** As createLayer, with the tiles drawn untransformed. */
   static void createPlainLayer(int layer, byte[] header, byte[] tileData, byte[] flags, FontMetrics tileset, int f, int n, int scrollMode, int z) {
      cols[layer] = header[0] & 255 | (header[1] & 255) << 8;
      rows[layer] = header[2] & 255 | (header[3] & 255) << 8;
      tiles[layer] = tileData;
      tileFlags[layer] = null;
      tilesets[layer] = tileset;
   }

   static void setLayerPosition(int layer, int x, int y) {
      layerX[layer] = x;
      layerY[layer] = y;
   }

   static int getCameraX(int layer) {
      return layerX[layer];
   }

   static int getCameraY(int layer) {
      return layerY[layer];
   }

   static int getLayerWidth(int layer) {
      return cols[layer] * tileW;
   }

   static int getLayerHeight(int layer) {
      return rows[layer] * tileH;
   }

   /** A null g queues the layer; it is drawn under the next layer drawn to a Graphics. */
   static void drawLayer(Graphics g, int layer) {
      if (g == null) {
         queued[layer] = true;
         return;
      }
      for (int i = 0; i < layer; i++) {
         if (queued[i]) {
            queued[i] = false;
            drawLayer(g, i);
         }
      }
      byte[] t = tiles[layer], fl = tileFlags[layer];
      for (int r = Math.max(0, layerY[layer] / tileH); r < rows[layer] && r * tileH < layerY[layer] + viewH; r++) {
         for (int c = Math.max(0, layerX[layer] / tileW); c < cols[layer] && c * tileW < layerX[layer] + viewW; c++) {
            int i = r * cols[layer] + c;
            if (t[i] != -1) {
               tilesets[layer].paint(g, t[i] & 255, 0, 0, c * tileW - layerX[layer], r * tileH - layerY[layer], fl == null ? 0 : fl[i], 100);
            }
         }
      }
   }

   static void resetLayer(int layer) {
      queued[layer] = false;
   }

   static void releaseLayer(int layer) {
      tiles[layer] = tileFlags[layer] = null;
      tilesets[layer] = null;
      cols[layer] = rows[layer] = 0;
   }
}
