import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (indexed pixel boxes), frames (module placements), animations (frame
 * steps) and palettes, read from the little-endian sheet format. Out-of-range ids map to the last
 * valid one. It also draws text, with the system font, in the current palette's colour 1.
 * Transform bits: 1 mirrors X, 2 mirrors Y.
 */
final class FontMetrics {
   /** Scratch rows shared with the screen blur. */
   static int[] bufferA = new int[176 * 40];
   static int[] bufferB = new int[176 * 40];

   private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static int measuredW;
   private static int measuredH;

   // The initial values are a blank sheet (one transparent 1 x 1 frame) for sheets never loaded.
   int[][] palettes = {{0xFF00FF}};
   /** ARGB pixels each frame image was last built from. */
   int[][] frames = new int[1][];
   int frameCount = 1;
   int align;
   private int[][] anims = {{0, 1, 0, 0}};  // per animation: frame, ticks, dx, dy per step
   private int[] modW = {1};
   private int[] modH = {1};
   private byte[][] pix = {{0}};
   private int[][] parts = {{0, 0, 0, 0}};  // per frame: module, dx, dy, flags per part
   private int[] frameX = {0};
   private int[] frameY = {0};
   private int[] frameW = {1};
   private int[] frameH = {1};
   private Image[][] images = new Image[1][];
   private int palette;
   private boolean mode;
   private short[] widths;
   private int scale = 100;

   private static int last(int i, int n) {
      return i < n ? i : n - 1;
   }

   private static int u16(byte[] d, int o) {
      return d[o] & 255 | (d[o + 1] & 255) << 8;
   }

   private static int[] readPalette(byte[] d, int o) {
      int[] p = new int[u16(d, o)];
      for (int i = 0, k = o + 2; i < p.length; i++, k += 4) {
         p[i] = d[k] & 255 | (d[k + 1] & 255) << 8 | (d[k + 2] & 255) << 16 | d[k + 3] << 24;
      }
      return p;
   }

   void load(byte[] d, int o) {
      int n = u16(d, o + 1);
      o += 3;
      modW = new int[n];
      modH = new int[n];
      for (int m = 0; m < n; m++) {
         modW[m] = d[o++] & 255;
         modH[m] = d[o++] & 255;
      }
      frameCount = n = u16(d, o);
      o += 2;
      parts = new int[n][];
      frameX = new int[n];
      frameY = new int[n];
      frameW = new int[n];
      frameH = new int[n];
      for (int f = 0; f < n; f++) {
         int[] p = parts[f] = new int[(d[o++] & 255) * 4];
         int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
         for (int i = 0; i < p.length; i += 4, o += 7) {
            int m = last(p[i] = u16(d, o), modW.length);
            p[i + 1] = (short) u16(d, o + 2);
            p[i + 2] = (short) u16(d, o + 4);
            p[i + 3] = d[o + 6] & 255;
            x0 = Math.min(x0, p[i + 1]);
            y0 = Math.min(y0, p[i + 2]);
            x1 = Math.max(x1, p[i + 1] + modW[m]);
            y1 = Math.max(y1, p[i + 2] + modH[m]);
         }
         frameX[f] = x0;
         frameY[f] = y0;
         frameW[f] = x1 - x0;
         frameH[f] = y1 - y0;
      }
      n = u16(d, o);
      o += 2;
      anims = new int[n][];
      for (int a = 0; a < n; a++) {
         int[] s = anims[a] = new int[(d[o++] & 255) * 4];
         for (int i = 0; i < s.length; i += 4, o += 7) {
            s[i] = u16(d, o);
            s[i + 1] = d[o + 2] & 255;
            s[i + 2] = (short) u16(d, o + 3);
            s[i + 3] = (short) u16(d, o + 5);
         }
      }
      n = d[o++] & 255;
      // At least 8 palettes, the extra ones copies of the last, since callers index up to 7.
      palettes = new int[Math.max(n, 8)][];
      for (int p = 0; p < palettes.length; p++) {
         if (p < n) {
            palettes[p] = readPalette(d, o);
            o += 2 + 4 * palettes[p].length;
         } else {
            palettes[p] = (int[]) palettes[n - 1].clone();
         }
      }
      pix = new byte[modW.length][];
      for (int m = 0; m < pix.length; m++) {
         pix[m] = new byte[modW[m] * modH[m]];
         System.arraycopy(d, o, pix[m], 0, pix[m].length);
         o += pix[m].length;
      }
      frames = new int[frameCount][];
      images = new Image[palettes.length][];
   }

   void loadPalette(int pal, byte[] data) {
      palettes[pal] = readPalette(data, 0);
      images[pal] = null;
   }

   void setMode(boolean mode) {
      this.mode = mode;
   }

   /** Sets the alpha of every colour of palette pal except the 0xFF00FF key. */
   void setAlpha(int pal, int alpha) {
      int[] p = palettes[pal = last(pal, palettes.length)];
      for (int i = 0; i < p.length; i++) {
         if ((p[i] & 0xFFFFFF) != 0xFF00FF) p[i] = alpha << 24 | p[i] & 0xFFFFFF;
      }
      images[pal] = null;
   }

   /** Greys palette pal. */
   void convertPalette(int pal) {
      recolour(pal, 3);
   }

   /** Tints palette pal by brightness into one channel: mode 0 red, 1 green, 2 blue. */
   void tintPalette(int pal, int mode) {
      recolour(pal, mode);
   }

   private void recolour(int pal, int mode) {
      int[] p = palettes[pal = last(pal, palettes.length)];
      for (int i = 0; i < p.length; i++) {
         int c = p[i];
         if ((c & 0xFFFFFF) == 0xFF00FF) continue;
         int l = ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255)) / 3;
         p[i] = c & 0xFF000000 | (mode == 3 ? l * 0x10101 : l << 16 - 8 * mode);
      }
      images[pal] = null;
   }

   /** Builds the images of frames first..last (-1 = all) in palette pal. */
   void createFrame(int pal, int first, int last, int extra) {
      pal = last(pal, palettes.length);
      for (int f = first; f <= (last < 0 ? frameCount - 1 : last); f++) image(pal, f);
   }

   void releaseData() {
      pix = null;
      frames = null;
   }

   void release() {
      releaseData();
      images = null;
   }

   Image getImage(int index) {
      return image(last(palette, palettes.length), last(index, frameCount));
   }

   private Image image(int pal, int f) {
      if (images[pal] == null) images[pal] = new Image[frameCount];
      if (images[pal][f] == null) {
         images[pal][f] = Image.createRGBImage(frames[f] = render(f, palettes[pal]), frameW[f], frameH[f], true);
      }
      return images[pal][f];
   }

   private int[] render(int f, int[] pal) {
      int w = frameW[f];
      int[] out = new int[w * frameH[f]];
      for (int i = 0; i < out.length; i++) out[i] = 0xFF00FF;
      int[] p = parts[f];
      for (int i = 0; i < p.length; i += 4) {
         int m = last(p[i], modW.length), mw = modW[m], mh = modH[m];
         for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
               int c = pal[last(pix[m][y * mw + x] & 255, pal.length)];
               if (c >>> 24 == 0 || (c & 0xFFFFFF) == 0xFF00FF) continue;
               out[(p[i + 2] - frameY[f] + ((p[i + 3] & 2) != 0 ? mh - 1 - y : y)) * w
                     + p[i + 1] - frameX[f] + ((p[i + 3] & 1) != 0 ? mw - 1 - x : x)] = c;
            }
         }
      }
      return out;
   }

   /** Writes the frame's ARGB pixels in the current palette; transparent ones are 0x00FF00FF. */
   int[] pixels(int frame, int[] buf) {
      int f = last(frame, frameCount);
      image(last(palette, palettes.length), f).getRGB(buf, 0, frameW[f], 0, 0, frameW[f], frameH[f]);
      for (int i = frameW[f] * frameH[f] - 1; i >= 0; i--) {
         if (buf[i] >>> 24 == 0) buf[i] = 0xFF00FF;
      }
      return buf;
   }

   /** Mirrors w x h pixels in place. */
   static int[] transform(int[] p, int w, int h, int flags) {
      for (int y = 0; (flags & 1) != 0 && y < h; y++) {
         for (int x = 0, a = y * w, b = a + w - 1; x < w / 2; x++, a++, b--) {
            int c = p[a];
            p[a] = p[b];
            p[b] = c;
         }
      }
      for (int y = 0; (flags & 2) != 0 && y < h / 2; y++) {
         for (int a = y * w, b = (h - 1 - y) * w, e = a + w; a < e; a++, b++) {
            int c = p[a];
            p[a] = p[b];
            p[b] = c;
         }
      }
      return p;
   }

   /** Draws step aframe of animation anim with its origin at x, y. */
   void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
      draw(g, anim, aframe, x, y, flags, 100);
   }

   /** Draws frame with its origin at x, y. */
   void drawFrameAt(Graphics g, int frame, int x, int y, int anchor) {
      paint(g, frame, 0, 0, x, y, 0, 100);
   }

   void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int scale) {
      int[] s = anims[last(anim, anims.length)];
      int k = last(aframe, s.length / 4) * 4;
      paint(g, s[k], s[k + 2], s[k + 3], x, y, flags, scale);
   }

   /** Draws frame f offset by dx, dy from the origin x, y; a scale other than 100 is a percent. */
   void paint(Graphics g, int f, int dx, int dy, int x, int y, int flags, int scale) {
      f = last(f, frameCount);
      int w = frameW[f], h = frameH[f];
      int px = (flags & 1) != 0 ? -dx - frameX[f] - w : dx + frameX[f];
      int py = (flags & 2) != 0 ? -dy - frameY[f] - h : dy + frameY[f];
      if (scale == 100) {
         g.drawRegion(image(last(palette, palettes.length), f), 0, 0, w, h, (flags & 1) << 1 | flags >> 1 & 1, x + px, y + py, Graphics.TOP | Graphics.LEFT);
         return;
      }
      int[] p = transform(pixels(f, new int[w * h]), w, h, flags);
      int sw = w * scale / 100, sh = h * scale / 100;
      int[] out = new int[sw * sh];
      for (int i = 0; i < out.length; i++) out[i] = p[i / sw * h / sh * w + i % sw * w / sw];
      g.drawRGB(out, 0, sw, x + px * scale / 100, y + py * scale / 100, sw, sh, true);
   }

   int ticks(int anim, int aframe) {
      int[] s = anims[last(anim, anims.length)];
      return s[last(aframe, s.length / 4) * 4 + 1];
   }

   int frameCount(int anim) {
      return anims[last(anim, anims.length)].length / 4;
   }

   int getFrameIndex(int anim, int aframe) {
      int[] s = anims[last(anim, anims.length)];
      return s[last(aframe, s.length / 4) * 4];
   }

   int offsetX(int anim, int aframe) {
      int[] s = anims[last(anim, anims.length)];
      return s[last(aframe, s.length / 4) * 4 + 2];
   }

   int offsetY(int anim, int aframe) {
      int[] s = anims[last(anim, anims.length)];
      return s[last(aframe, s.length / 4) * 4 + 3];
   }

   int getFrameWidth(int frame) {
      return frameW[last(frame, frameCount)];
   }

   int getFrameHeight(int frame) {
      return frameH[last(frame, frameCount)];
   }

   int pivotX(int frame) {
      return frameX[last(frame, frameCount)];
   }

   int pivotY(int frame) {
      return frameY[last(frame, frameCount)];
   }

   int getFrameModule(int frame, int index) {
      int[] p = parts[last(frame, frameCount)];
      return p[last(index, p.length / 4) * 4];
   }

   int getFrameOffsetY(int frame, int index) {
      int[] p = parts[last(frame, frameCount)];
      return p[last(index, p.length / 4) * 4 + 2];
   }

   int getModuleWidth(int module) {
      return modW[last(module, modW.length)];
   }

   int getModuleHeight(int module) {
      return modH[last(module, modH.length)];
   }

   // ---- text ----

   /** Selects the palette for frames and text colour. */
   void setPalette(int pal) {
      palette = pal;
   }

   void setWidths(short[] widths) {
      this.widths = widths;
   }

   void copyFrom(FontMetrics font) {
      widths = font.widths;
   }

   /** Characters without a width in the table take the system font's width. */
   void finishSetup() {
      for (int c = 0; widths != null && c < widths.length; c++) {
         if (widths[c] == 0) widths[c] = (short) FONT.charWidth((char) c);
      }
   }

   int charWidth(char c) {
      return widths != null && c < widths.length ? widths[c] : FONT.charWidth(c);
   }

   int getFontHeight() {
      return FONT.getBaselinePosition();
   }

   int getLineSpacing() {
      return FONT.getHeight() - FONT.getBaselinePosition();
   }

   /** The palette digit of a leading backslash+digit escape, else -1. */
   private static int escape(String s) {
      return s.length() > 1 && s.charAt(0) == '\\' && Character.isDigit(s.charAt(1)) ? s.charAt(1) - '0' : -1;
   }

   /**
    * Breaks s into lines at '\n' and, beyond maxWidth, at the last space (or before the character
    * that does not fit). Returns {count, start, end, width, start, end, width, ...}.
    */
   short[] wrap(String s, int maxWidth, int extra) {
      int n = s.length(), start = escape(s) < 0 ? 0 : 2, w = 0, space = -1, spaceW = 0, count = 0;
      short[] lines = new short[4 + 3 * n];
      for (int i = start; i <= n; i++) {
         char c = i < n ? s.charAt(i) : '\n';
         int end = i, next = i + 1;
         if (c != '\n') {
            int cw = charWidth(c);
            if (w + cw <= maxWidth || i == start) {
               if (c == ' ') {
                  space = i;
                  spaceW = w;
               }
               w += cw;
               continue;
            }
            if (space > start) {
               end = space;
               next = space + 1;
               w = spaceW;
            } else {
               next = i;
            }
         }
         lines[3 * count + 1] = (short) start;
         lines[3 * count + 2] = (short) end;
         lines[3 * count + 3] = (short) w;
         lines[0] = (short) ++count;
         start = next;
         i = next - 1;
         w = 0;
         space = -1;
      }
      return lines;
   }

   /** Returns s with '\n' inserted where it wraps at maxWidth. */
   String wrapText(String s, int maxWidth) {
      short[] lines = wrap(s, maxWidth, 0);
      StringBuffer b = new StringBuffer(s.substring(0, lines[1]));
      for (int i = 0; i < lines[0]; i++) {
         if (i > 0) b.append('\n');
         b.append(s.substring(lines[3 * i + 1], lines[3 * i + 2]));
      }
      return b.toString();
   }

   /** Measures s (lines split at '\n') into measuredWidth() and measuredHeight(). */
   void measure(String s) {
      short[] lines = wrap(s, Integer.MAX_VALUE, 0);
      measuredW = 0;
      for (int i = 0; i < lines[0]; i++) measuredW = Math.max(measuredW, lines[3 * i + 3]);
      measuredH = lines[0] * (FONT.getHeight() + 1);
   }

   static int measuredWidth() {
      return measuredW;
   }

   static int measuredHeight() {
      return measuredH;
   }

   void drawString(Graphics g, String s, int x, int y, int anchor) {
      short[] lines = wrap(s, Integer.MAX_VALUE, 0);
      drawWrapped(g, s, lines, x, y, 0, lines[0], anchor);
   }

   /** drawString with the text scaled by percent. */
   void drawStringScaled(Graphics g, String s, int x, int y, int anchor, int percent) {
      scale = percent;
      drawString(g, s, x, y, anchor);
      scale = 100;
   }

   /** Draws lines first..first+maxLines-1 of s as wrap laid them out; anchor is a Graphics anchor. */
   void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int maxLines, int anchor) {
      if (escape(s) >= 0) palette = escape(s);
      int n = Math.min(lines[0] - first, maxLines), pitch = (FONT.getHeight() + 1) * scale / 100;
      if ((anchor & Graphics.VCENTER) != 0) y -= n * pitch / 2;
      else if ((anchor & Graphics.BOTTOM) != 0) y -= n * pitch;
      int[] pal = palettes[last(palette, palettes.length)];
      int colour = g.getColor();
      Font font = g.getFont();
      g.setColor(pal[last(1, pal.length)]);
      g.setFont(scale == 100 ? FONT : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, scale >= 140 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));
      for (int i = 3 * first; i < 3 * (first + n); i += 3, y += pitch) {
         int cx = x, w = lines[i + 3] * scale / 100;
         if ((anchor & Graphics.HCENTER) != 0) cx -= w / 2;
         else if ((anchor & Graphics.RIGHT) != 0) cx -= w;
         for (int k = lines[i + 1]; k < lines[i + 2]; k++) {
            g.drawChar(s.charAt(k), cx, y, Graphics.TOP | Graphics.LEFT);
            cx += charWidth(s.charAt(k)) * scale / 100;
         }
      }
      g.setColor(colour);
      g.setFont(font);
   }
}
