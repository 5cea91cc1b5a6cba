/*
 * Levels 6 and 7 (maps 6n and 7n): from the spawn high on the right, left along the upper floor,
 * down a gap, and back right at the bottom to the goal and the scripted exit; one flow from 6 to 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class DescentLevelsTest {
   private static int cooldown;

   @Test(timeout = 300000)
   public void clearsLevelsSixAndSevenFromTheirSpawns() throws Exception {
      Phone.start(10);
      Phone.game.random = new Random(1);
      Phone.play(6);
      descend(200);
      Phone.await("play of level 7", 20000, () -> Phone.state() == 40 && Phone.integer("levelId") == 7);
      descend(150);
      Phone.await("intro of level 8", 20000, () -> Phone.state() == 30 && Phone.integer("levelId") == 8);
   }

   /**
    * Lands from the spawn, goes left until below lowY, then right to the goal, with no try lost.
    */
   private static void descend(int lowY) {
      Phone.await("landing", 5000, () -> Phone.game.playerState == 0);
      assertTrue("spawn lands high", Phone.worldY() < 130);
      Phone.frames(3);
      assertFalse(Phone.bool("levelCleared"));
      go(Phone.LEFT, () -> Phone.worldY() > lowY);
      Phone.await("landing below", 5000, () -> Phone.game.playerState == 0);
      assertFalse(Phone.bool("levelCleared"));
      go(Phone.RIGHT, () -> Phone.bool("levelCleared"));
      assertEquals("tries", 3, Phone.integer("triesLeft"));
   }

   /**
    * Holds key until done, throwing a banana at any live enemy close ahead.
    */
   private static void go(int key, BooleanSupplier done) {
      Phone.press(key);
      Phone.await("walk", 90000, () -> {
         if (done.getAsBoolean()) {
            return true;
         }
         if (--cooldown < 0 && Phone.enemyAhead(key == Phone.RIGHT, 70)) {
            Phone.tap(Phone.FIVE);
            Phone.press(key);
            cooldown = 3;
         } else {
            Phone.frames(1);
         }
         return false;
      });
      Phone.release(key);
   }
}
