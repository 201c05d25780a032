import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside screen module that the MIDlet configures and the main menu opens (item 301, state 22).
 * The real module is not part of this program: this plain screen shows the label it is given and hands control
 * back once the player presses select (code 25) or back (code 26).
 */
public final class ScreenSetup {
   private static String label = "";

   public static void configure(Object midlet, Object canvas, int width, int height) {
   }

   public static boolean isAvailable() {
      return true;
   }

   public static boolean isEndingEnabled() {
      return true;
   }

   public static void begin(String text, int mode) {
      label = text == null ? "" : text;
   }

   public static boolean handleKey(int code) {
      return code == 25 || code == 26;
   }

   public static void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(0xFFFFFF);
      g.drawString(label, 88, 110, Graphics.HCENTER | Graphics.BASELINE);
   }
}
