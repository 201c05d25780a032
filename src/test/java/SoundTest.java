/*
 * Checks music through the started state of GameEngine.soundPlayers and vibration through a proxy
 * placed around MicroEmulator's device. The test turns sound off and back on in the options,
 * checks the vibration option, and then starts level 1, whose first track must be the only sound
 * playing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
   /**
    * Filled by the proxy with each vibrate argument, in call order.
    */
   static final List<Integer> vibrations = new ArrayList<Integer>();

   @Test
   public void musicFollowsTheSoundOptionAndALevelPlaysItsTrack() throws Exception {
      Game.start();
      recordVibrations();
      Game.press(Game.FIRE);
      Game.frames(20);
      assertEquals(Arrays.asList(0), playing());
      Game.press(Game.FIRE);
      Game.waitFor(6, 5000);
      assertEquals(Arrays.asList(0), playing());
      // A second after the music started, the cursor effect (priority 7) interrupts it (9).
      Game.frames(20);
      Game.press(Game.DOWN);
      // Channel 0's record is cleared once the effect has interrupted the music.
      assertEquals(-1, GameEngine.channelSounds[0]);
      Game.choose(79);
      Game.waitFor(8, 5000);
      Game.choose(29);
      Game.waitFor(10, 5000);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor(8, 5000);
      assertFalse(GameEngine.soundEnabled);
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      Game.choose(79);
      Game.waitFor(8, 5000);
      assertEquals(Arrays.asList(), playing());
      assertEquals(-1, GameEngine.channelSounds[0]);

      // With vibration off, this call must not reach the device.
      GameEngine.vibrateIfEnabled(300);
      assertEquals(Arrays.asList(), vibrations);
      Game.choose(98);
      Game.waitFor(10, 5000);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      // Turning vibration on makes one 300 ms vibrate call.
      assertEquals(Arrays.asList(300), vibrations);

      Game.waitFor(8, 5000);
      Game.choose(29);
      Game.waitFor(10, 5000);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals(Arrays.asList(0), playing());
      Game.waitFor(8, 5000);
      Game.press(Game.RSK);
      Game.waitFor(6, 5000);
      Game.choose(303);
      Game.play();
      assertEquals(Arrays.asList(GameEngine.trackSoundIds[0]), playing());
   }

   static List<Integer> playing() {
      List<Integer> ids = new ArrayList<Integer>();
      // Returns the indices of the 43 sound slots whose player is STARTED, in ascending order.
      for (int i = 0; i < 43; i++) {
         Player p = GameEngine.soundPlayers[i];
         if (p != null && p.getState() == Player.STARTED) ids.add(i);
      }
      return ids;
   }

   // Wraps the host device so that Display.vibrate calls are recorded.
   static void recordVibrations() throws Exception {
      final Device host = DeviceFactory.getDevice();
      Field f = DeviceFactory.class.getDeclaredField("device");
      f.setAccessible(true);
      // Replaces the static device field; every call is forwarded to the original device, and
      // vibrate calls are also recorded.
      f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
         if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
         return m.invoke(host, a);
      }));
   }
}
