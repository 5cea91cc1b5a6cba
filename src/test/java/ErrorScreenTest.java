import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An exception while painting shows the error screen, and key 0 exits from it.
 */
public class ErrorScreenTest {
   @Test
   public void paintFaultShowsErrorAndZeroExits() throws Exception {
      GameCanvas game = Phone.start(0);
      Phone.tap(Phone.RIGHT);
      // A save without a chosen level makes the continue screen index title -1.
      game.savedLevel = 1;
      Phone.tap(Phone.FIVE);
      Phone.await("error screen", 5000, () -> Phone.state() == 99);
      assertTrue(game.errorLine1, game.errorLine1.startsWith("p:java.lang.ArrayIndexOutOfBoundsException"));
      assertEquals("Err=" + game.errorCode, game.errorLine2);
      Phone.tap(Phone.FIVE);
      assertEquals(99, Phone.state());
      Phone.tap(48);
      Phone.await("MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
   }
}
