import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base: the canvas and its frame loop, drawing helpers over the current Graphics, the pack
 * and text readers, byte buffers and the record store. All data is little-endian; a pack is
 * u16 n | u32 size[n] | entries.
 */
public abstract class RenderUtil extends Canvas implements Runnable {
   static final int FRAME_MS = 50;
   public static MIDlet midlet;
   static Display display;
   static Thread loop;
   public static Graphics graphics;
   public static Graphics backGraphics;
   static Image backBuffer;
   // Set to render the next frame into the back buffer (a snapshot of the game frame).
   public static boolean useBackBuffer;
   public static int frameTime;
   public static int frameCount;
   public static boolean forceRepaint;
   public static int renderFlags;
   static int argbColor;
   static int alphaImageColor;
   static Image alphaImage;
   static final Random random = new Random();
   static byte[] pack;
   static int[] packStart;
   static byte[] stream;
   static int[] streamStart;
   static int streamPos;
   static String archive;
   static String encoding = "UTF-8";
   static String[] strings;
   static int fxSlots, fxX, fxY, fxW = 176, fxH = 220, fxLevel, fxTo, fxStep;

   RenderUtil(Object midlet, Object display) {
      RenderUtil.midlet = (MIDlet) midlet;
      RenderUtil.display = (Display) display;
   }

   public abstract void tick() throws Exception;

   abstract void paintFrame() throws Exception;

   public void init() {
      setFullScreenMode(true);
   }

   static void initDisplay() {
      backBuffer = Image.createImage(176, 220);
      backGraphics = backBuffer.getGraphics();
   }

   // A host pause hides the canvas and resume shows it again. MicroEmulator answers setCurrent of
   // the current canvas with showNotify and then hideNotify, so that case gets showNotify alone.
   public void resume() {
      if (display.getCurrent() == this) {
         showNotify();
      } else {
         display.setCurrent(this);
      }
      forceRepaint = true;
      if (loop == null) {
         loop = new Thread(this);
         loop.start();
      }
   }

   public static void pause() {
      loop = null;
      if (display.getCurrent() != null) ((RenderUtil) display.getCurrent()).hideNotify();
   }

   public static void shutdown() {
      loop = null;
      midlet.notifyDestroyed();
   }

   public void run() {
      long last = System.currentTimeMillis();
      while (loop == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         frameTime = (int) (now - last);
         last = now;
         frameCount++;
         // A flag set during this frame stays up for the next one, so tick() sees it.
         boolean forced = forceRepaint;
         try {
            tick();
         } catch (Exception e) {
            e.printStackTrace();
         }
         repaint();
         serviceRepaints();
         if (forced) forceRepaint = false;
         long rest = FRAME_MS - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics g) {
      boolean snapshot = useBackBuffer;
      graphics = snapshot ? backGraphics : g;
      try {
         paintFrame();
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (snapshot) {
         g.drawImage(backBuffer, 0, 0, 0);
         useBackBuffer = false;
      }
   }

   protected void showNotify() {
      forceRepaint = true;
   }

   static int screenWidth() {
      return 176;
   }

   static int screenHeight() {
      return 220;
   }

   static Image getBackBuffer() {
      return backBuffer;
   }

   // Starts a fade from the current game frame: the next frame is kept in the back buffer.
   static void beginFade() {
      useBackBuffer = true;
   }

   static boolean isFadeBusy() {
      return useBackBuffer;
   }

   // Screen effects: slot 0 is a white tint over the region that fades as its level rises from
   // the first to the second effect parameter; slot 4 is the dithered flash (drawEffectFrame).
   static void beginFx(int slot) {
      fxSlots |= 1 << slot;
   }

   static void endFx(int slot) {
      fxSlots &= ~(1 << slot);
   }

   static void clearFx() {
      fxSlots = 0;
      fxLevel = fxTo = fxStep = 0;
      setRegion(0, 0, 176, 220);
   }

   static void setRegion(int x, int y, int w, int h) {
      fxX = x;
      fxY = y;
      fxW = w;
      fxH = h;
   }

   static void setEffectParams(int from, int to, int step) {
      fxLevel = from;
      fxTo = to;
      fxStep = step;
   }

   static void stepEffect(Graphics g) {
      fxLevel += fxStep;
      drawTint(g);
   }

   // Draws the running tint again over the frame (renderFlags is never set, so flags is 0).
   static void applyEffect(int flags) {
      if ((fxSlots & 1) != 0) drawTint(graphics);
   }

   private static void drawTint(Graphics g) {
      if (fxLevel < fxTo) {
         setArgbColor((fxTo - fxLevel) * 64 / fxTo << 24 | 0xFFFFFF);
         fillAlphaRect(g, fxX, fxY, fxW, fxH);
      }
   }

   // Pixel (x, y) of the region is white where bit (x + y) & 31 of the pattern is set.
   static void drawEffectFrame(Graphics g, int pattern) {
      int[] row = new int[fxW + 32];
      for (int i = 0; i < row.length; i++) row[i] = (pattern >>> (i & 31) & 1) != 0 ? -1 : 0;
      Image img = Image.createRGBImage(row, row.length, 1, true);
      for (int y = 0; y < fxH; y++) g.drawRegion(img, y & 31, 0, fxW, 1, 0, fxX, fxY + y, Graphics.TOP | Graphics.LEFT);
   }

   static void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   static void setColor(int rgb) {
      graphics.setColor(rgb);
   }

   static void setArgbColor(int argb) {
      argbColor = argb;
   }

   static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   // Blends the ARGB colour of setArgbColor over the rectangle (at most 176 x 220).
   static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
      if (alphaImage == null || alphaImageColor != argbColor) {
         int[] px = new int[176 * 220];
         for (int i = 0; i < px.length; i++) px[i] = argbColor;
         alphaImage = Image.createRGBImage(px, 176, 220, true);
         alphaImageColor = argbColor;
      }
      g.drawRegion(alphaImage, 0, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void fillOverlay(int argb) {
      setArgbColor(argb);
      fillAlphaRect(graphics, 0, 0, 176, 220);
   }

   // Vertical gradient in bands, each ARGB channel going from fromArgb at the top to toArgb.
   static void fillGradient(int x, int y, int w, int h, int fromArgb, int toArgb, int steps) {
      int[] px = new int[w * h];
      for (int row = 0; row < h; row++) {
         int band = row * steps / h, c = 0;
         for (int s = 0; s < 32; s += 8) {
            int a = fromArgb >>> s & 0xFF;
            c |= a + ((toArgb >>> s & 0xFF) - a) * band / (steps - 1) << s;
         }
         for (int i = row * w; i < row * w + w; i++) px[i] = c;
      }
      graphics.drawImage(Image.createRGBImage(px, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
      graphics.fillRoundRect(x, y, w, h, aw, ah);
   }

   static void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
      graphics.drawRoundRect(x, y, w, h, aw, ah);
   }

   static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   static void fillArc(int x, int y, int w, int h, int start, int arc) {
      graphics.fillArc(x, y, w, h, start, arc);
   }

   static void drawString(String s, int x, int y, int anchor) {
      graphics.drawString(s, x, y, anchor);
   }

   static void copyPixels(Image src, int[] rgb, int off, int scan, int x, int y, int w, int h) {
      src.getRGB(rgb, off, scan, x, y, w, h);
   }

   static void drawPixels(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
      g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
   }

   private static byte[] readResource(String path) {
      try {
         InputStream in = RenderUtil.class.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException(path + ": " + e);
      }
   }

   // Start offset of each entry; the last element is the end of the data.
   private static int[] entryStarts(byte[] b) {
      int n = getShort(b, 0) & 0xFFFF;
      int[] start = new int[n + 1];
      start[0] = 2 + 4 * n;
      for (int i = 0; i < n; i++) start[i + 1] = start[i] + readInt(b, 2 + 4 * i);
      return start;
   }

   static void openPack(String path) {
      pack = readResource(path);
      packStart = entryStarts(pack);
   }

   static void closePack() {
      pack = null;
      packStart = null;
   }

   static byte[] readEntry(int id) {
      byte[] b = new byte[packStart[id + 1] - packStart[id]];
      System.arraycopy(pack, packStart[id], b, 0, b.length);
      return b;
   }

   // Typed entry: u8 tag (1 byte[], 2 short[], 3 int[], 4 int[][]) | u16 length | elements.
   static Object getPackData(int id) {
      int p = packStart[id];
      int n = getShort(pack, p + 1) & 0xFFFF;
      switch (pack[p]) {
         case 1: {
            byte[] b = new byte[n];
            System.arraycopy(pack, p + 3, b, 0, n);
            return b;
         }
         case 2: {
            short[] s = new short[n];
            for (int i = 0; i < n; i++) s[i] = getShort(pack, p + 3 + 2 * i);
            return s;
         }
         case 3:
            return readInts(p + 3, n);
         default: {
            int[][] rows = new int[n][];
            p += 3;
            for (int i = 0; i < n; i++) {
               rows[i] = readInts(p + 2, getShort(pack, p) & 0xFFFF);
               p += 2 + 4 * rows[i].length;
            }
            return rows;
         }
      }
   }

   private static int[] readInts(int p, int n) {
      int[] v = new int[n];
      for (int i = 0; i < n; i++) v[i] = readInt(pack, p + 4 * i);
      return v;
   }

   // Section stream over a pack file: selectStream seeks to an entry, then reads run in order.
   static void openStream(String path) {
      stream = readResource(path);
      streamStart = entryStarts(stream);
   }

   static void selectStream(int section) {
      streamPos = streamStart[section];
   }

   static int readInt() {
      streamPos += 4;
      return readInt(stream, streamPos - 4);
   }

   static void readBytes(byte[] b, int off, int len) {
      System.arraycopy(stream, streamPos, b, off, len);
      streamPos += len;
   }

   static void closeStream() {
      stream = null;
      streamStart = null;
   }

   // Text sections: s32 count | s32 end[count] (cumulative) | text bytes.
   private static String[] readTexts(String path, int first, int count) {
      openStream(path);
      String[] all = new String[0];
      for (int s = first; s < first + count; s++) {
         selectStream(s);
         int n = readInt(), base = streamPos + 4 * n, start = 0, old = all.length;
         String[] grown = new String[old + n];
         System.arraycopy(all, 0, grown, 0, old);
         all = grown;
         for (int i = 0; i < n; i++) {
            int end = readInt();
            try {
               all[old + i] = new String(stream, base + start, end - start, encoding);
            } catch (IOException e) {
               throw new RuntimeException(e.toString());
            }
            start = end;
         }
      }
      closeStream();
      return all;
   }

   // Opens the text archive and loads sections first .. first + count - 1 as the string table.
   static void openArchive(String path, int first, int count) {
      archive = path;
      strings = readTexts(path, first, count);
   }

   static void loadTextFile(String path, int section) {
      strings = readTexts(path, section, 1);
   }

   // The archive's resource name without the leading "/".
   static String pathSuffix(int size) {
      return archive.substring(1);
   }

   static void setEncoding(String name) {
      encoding = name;
   }

   static String getString(int id) {
      return id < strings.length ? strings[id] : null;
   }

   // Puts arg in place of the "%0" token.
   static String formatText(String template, String arg) {
      int i = template.indexOf("%0");
      return i < 0 ? template : template.substring(0, i) + arg + template.substring(i + 2);
   }

   static void putByte(byte[] b, int off, byte v) {
      b[off] = v;
   }

   static int getByte(byte[] b, int off) {
      return b[off];
   }

   static void putShort(byte[] b, int off, short v) {
      b[off] = (byte) v;
      b[off + 1] = (byte) (v >> 8);
   }

   static short getShort(byte[] b, int off) {
      return (short) (b[off] & 0xFF | b[off + 1] << 8);
   }

   static void writeInt(byte[] b, int off, int v) {
      putShort(b, off, (short) v);
      putShort(b, off + 2, (short) (v >> 16));
   }

   static int readInt(byte[] b, int off) {
      return getShort(b, off) & 0xFFFF | getShort(b, off + 2) << 16;
   }

   static void saveRecord(String name, byte[] data) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() == 0) {
         rs.addRecord(data, 0, data.length);
      } else {
         rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
   }

   static byte[] loadRecord(String name) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      byte[] b = rs.getRecord(1);
      rs.closeRecordStore();
      return b;
   }

   static int nextRandom() {
      return random.nextInt();
   }

   // lo inclusive, hi exclusive.
   static int randomRange(int lo, int hi) {
      return lo + (random.nextInt() >>> 1) % (hi - lo);
   }

   static int abs(int v) {
      return v < 0 ? -v : v;
   }

   static int max(int a, int b) {
      return a > b ? a : b;
   }

   static int minOf(int a, int b) {
      return a < b ? a : b;
   }

   // Angle in degrees, result scaled by 256.
   static int sin(int angle) {
      return (int) (Math.sin(Math.toRadians(angle)) * 256);
   }

   static int cos(int angle) {
      return (int) (Math.cos(Math.toRadians(angle)) * 256);
   }

   static int scaleTime(int time, int percent) {
      return time * percent / 100;
   }

   static void freeMemory() {
      System.gc();
   }

   static void clearCache() {
      alphaImage = null;
   }

   // Vibrates for ms milliseconds.
   static void vibrate(int ms) {
      display.vibrate(ms);
   }
}
