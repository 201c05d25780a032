/*
 * MIDlet entry point: only the first startApp builds, initialises and screen-configures the shared
 * GameEngine at 176 by 220, every start resumes it, and pause and destroy forward to RenderUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSAN2 extends MIDlet {
   public static GloftSAN2 instance;
   public static GameEngine game;

   public GloftSAN2() {
      instance = this;
   }

   public final void startApp() {
      if (game == null) {
         game = new GameEngine(this, Display.getDisplay(this));
         game.init();
         ScreenSetup.configure(instance, game, 176, 220);
      }

      game.resume();
   }

   public final void pauseApp() {
      RenderUtil.pause();
   }

   public final void destroyApp(boolean unconditional) {
      if (game != null) {
         RenderUtil.shutdown();
      }
   }

}
