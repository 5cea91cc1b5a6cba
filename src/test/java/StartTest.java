/*
 * Opens the game with no saved level, waits through the logo (state 10) to the main carousel
 * (state 20), then checks timing, menu mode and that the player, bullet, sound and cover assets
 * are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Opening the suite shows the logo, initialises and lands on the main carousel.
 */
public class StartTest {
   @Test
   public void logoThenInitThenCarousel() throws Exception {
      long opened = System.currentTimeMillis();
      GameCanvas game = Phone.open(0);
      Phone.await("logo painted", 5000, () -> Phone.state() == 10);
      assertEquals(1, game.tickCount);
      Phone.await("main carousel", 15000, () -> Phone.state() == 20);
      // The clock starts before open, so 1800 ms covers opening plus the logo's stay.
      assertTrue("the logo stays about 2 s", System.currentTimeMillis() - opened >= 1800);
      assertEquals(0, game.menuMode);
      assertEquals(0, game.savedLevel);
      assertEquals(8, game.playerImages.length);
      assertNotNull(game.playerImages[7]);
      assertNotNull(game.bulletImages[1]);
      assertNotNull(Phone.get("shotSound"));
      Phone.await("cover loaded", 5000, () -> game.coverImage != null && game.arrowImage != null);
   }
}
