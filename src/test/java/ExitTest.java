import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * "exit" on the carousel ends the loop and the MIDlet, and the host takes over again.
 */
public class ExitTest {
   @Test
   public void exitEndsTheMidlet() throws Exception {
      Phone.start(0);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.FIVE);
      Phone.await("MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
      assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
