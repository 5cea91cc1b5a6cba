/*
 * Shore levels 1, 2, 8 and 10 (maps 1 and 2) cleared from their spawn by key scripts in the real loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class ShoreLevelsTest {
   // Surf jumps over the rocks of map 1 (columns 14, 28, 48, 68), in world x
   private static final int[] SURF_RIGHT = {189, 413, 733, 1053};
   /**
    * Leftward surf jump points, crossed when world x falls to or below each value, since play
    * checks them with sign -1.
    */
   private static final int[] SURF_LEFT = {1110, 790, 470, 246};
   // Map 2: negative = long jump over a pit, positive = jump up the step (columns 14..23)
   private static final int[] WALK_RIGHT = {200, -565, -917};
   /**
    * Read right to left as for WALK_RIGHT: two long jumps from a squat, then a jump at x 386.
    */
   private static final int[] WALK_LEFT = {-984, -632, 386};

   @After
   public void stop() throws Exception {
      Phone.stop();
   }

   @Test
   public void levelsOneAndTwoClearAndLeadOn() throws Exception {
      start(1);
      Phone.play(1);
      play(Phone.RIGHT, SURF_RIGHT);
      awaitIntro(2);
      assertEquals(2, Phone.savedRecord());
      Phone.await("play of level 2", 15000, () -> Phone.state() == 40);
      play(Phone.RIGHT, WALK_RIGHT);
      awaitIntro(3);
      assertEquals(3, Phone.savedRecord());
   }

   @Test
   public void levelsTenAndEightClear() throws Exception {
      start(10);
      Phone.play(10);
      play(Phone.LEFT, SURF_LEFT);
      int[] ending = {0};
      Phone.await("ending", 30000, () -> {
         // Keeps the largest endingTimer seen while the state is 70, because the check only ends
         // once the state has already moved on to 20.
         ending[0] = Math.max(ending[0], Phone.state() == 70 ? Phone.integer("endingTimer") : 0);
         return Phone.state() == 20;
      });
      assertTrue(ending[0] >= 150);
      assertEquals(0, Phone.integer("menuMode"));
      assertEquals(1, Phone.integer("levelId"));
      Phone.play(8);
      play(Phone.LEFT, WALK_LEFT);
      awaitIntro(9);
   }

   private static void start(int saved) throws Exception {
      Phone.start(saved);
      // A fixed seed makes any use of the game's random source repeat from run to run.
      Phone.game.random = new Random(1);
   }

   private static void awaitIntro(int level) {
      Phone.await("intro of level " + level, 30000, () -> Phone.integer("levelId") == level && Phone.state() == 30);
   }

   /**
    * Plays the level to its clear without losing a try: walks (or surfs) toward dir, throws at
    * ground enemies ahead, and at each point of acts jumps (up; negative: long jump from a squat).
    */
   static void play(int dir, int[] acts) {
      GameCanvas g = Phone.game;
      // Surf levels are recognised by array identity. On them play never presses dir or throws; it
      // only jumps at the listed points.
      boolean surf = acts == SURF_RIGHT || acts == SURF_LEFT;
      int sign = dir == Phone.RIGHT ? 1 : -1;
      int next = 0;
      boolean held = false;
      while (!Phone.bool("levelCleared")) {
         // Fails as soon as a try is lost.
         assertEquals("tries", 3, Phone.integer("triesLeft"));
         int x = Phone.worldX();
         // A point is reached once x is at or past it in the walking direction: rightward with act
         // 189 and x 190, (190-189)*1 = 1 triggers; leftward with act 1110 and x 1100,
         // (1100-1110)*-1 = 10 triggers.
         if (next < acts.length && (x - Math.abs(acts[next])) * sign >= 0) {
            if (held) {
               Phone.release(dir);
               held = false;
            }
            if (acts[next] < 0) {
               // A long jump starts from idle, so the squat and the 3 key are tapped only after
               // the player stops.
               await(() -> g.playerState == 0);
               Phone.tap(Phone.DOWN);
               Phone.tap(51);
            } else {
               Phone.tap(Phone.UP);
            }
            next++;
            // The next point is not checked until the player is idle or in state 4.
            await(() -> g.playerState == 0 || g.playerState == 4);
         } else if (!surf && g.playerState < 2 && enemyAhead(sign)) {
            if (held) {
               Phone.release(dir);
               held = false;
            }
            Phone.tap(Phone.FIVE);
         } else if (!surf && !held) {
            Phone.press(dir);
            held = true;
         }
         // Each loop pass advances exactly one frame.
         Phone.frames(1);
      }
      if (held) {
         Phone.release(dir);
      }
      assertTrue(Phone.bool("levelCleared"));
   }

   private static boolean enemyAhead(int sign) {
      int[][] hazards = (int[][]) Phone.get("hazards");
      int x = Phone.worldX();
      int feet = Phone.worldY();
      for (int[] h : hazards) {
         // Rightward, the gap runs from the hitbox's right edge (x+16) to the hazard's left edge.
         // Leftward, it runs from the hazard's right edge (h[1]+h[3]) to x+6. For example, x 100
         // and h[1] 140 give 24.
         int gap = sign > 0 ? h[1] - x - 16 : x + 6 - h[1] - h[3];
         // Flags 7 and 8 must both be 1, field 12 must be positive, and the hazard's y must lie
         // between 10 above and 20 below the feet.
         if (h[7] == 1 && h[8] == 1 && h[12] > 0 && h[2] - feet > -10 && h[2] - feet < 20 && gap > -8 && gap < 50) {
            return true;
         }
      }
      return false;
   }

   private static void await(BooleanSupplier condition) {
      Phone.await("player state", 5000, condition);
   }
}
