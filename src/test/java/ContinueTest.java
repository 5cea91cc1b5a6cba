/*
 * Saves level 3, checks both bounds of the level choice, then backs out and reopens the screen to
 * start the kept choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With a save, the continue screen chooses a level from 1 to the saved one and starts it.
 */
public class ContinueTest {
   @Test
   public void choosesWithinSavedLevelsAndStarts() throws Exception {
      GameCanvas game = Phone.start(3);
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.FIVE);
      assertEquals(6, game.menuMode);
      assertEquals(1, game.selectedLevel);
      Phone.tap(Phone.LEFT);
      assertEquals(1, game.selectedLevel);
      // Three presses of key 6 from 1 would reach 4, but the choice stops at the saved 3.
      for (int i = 0; i < 3; i++) {
         Phone.tap(54);
      }
      assertEquals(3, game.selectedLevel);
      Phone.tap(52);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(0, game.menuMode);
      assertEquals(20, Phone.state());
      // Backing out left the carousel on item 0, so RIGHT reaches continue again, with level 2
      // still chosen.
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.FIVE);
      Phone.tap(Phone.SOFT_LEFT);
      Phone.await("intro of level 2", 5000, () -> Phone.state() == 30);
      assertEquals(2, Phone.integer("levelId"));
   }
}
