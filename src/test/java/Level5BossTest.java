import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 5's boss fight: from the ledge of map5n the player throws at the pacing boss until its hit
 * points run out; the level clears and the player walks off to level 6's intro.
 */
public class Level5BossTest {
   @Test
   public void throwsFromTheLedgeKnockOutTheBoss() throws Exception {
      Phone.start(10);
      Phone.game.random = new java.util.Random(1);
      Phone.play(5);
      assertEquals(30, Phone.integer("hpBar"));
      int[] min = {999}, max = {-999};
      // Ledge row 8, columns 2-9: x 16..153; throws hit 48..96 px left, 43..91 px right of x.
      int seen = fight(153, 85, 72, 67, 20, min, max);
      assertTrue("boss paced " + min[0] + ".." + max[0], min[0] <= 0 && max[0] >= 150);
      assertTrue("boss paused at an edge", (seen & 1) != 0);
      assertEquals("the ledge keeps the player out of reach", 26, Phone.game.health);
      Phone.await("level cleared", 3000, () -> Phone.bool("levelCleared"));
      Phone.await("level 6 intro", 20000, () -> Phone.state() == 30 && Phone.integer("levelId") == 6);
   }

   /**
    * Throws whenever the boss (predicted 12 px ahead) is in reach of a throw to the left (player
    * x at boss x + lc) or right (boss x - rc), else walks or turns, until hpBar is 0. The player
    * stands on the ledge between x 16 (or rmin) and lmax. Returns 1 if the boss paused, plus 2
    * if hazards[1] was thrown into view.
    */
   static int fight(int lmax, int rmin, int lc, int rc, int half, int[] min, int[] max) {
      GameCanvas g = Phone.game;
      int seen = 0;
      int last = Phone.integer("hpBar");
      long end = System.currentTimeMillis() + 150000;
      while (last > 0) {
         assertTrue("boss still at " + last, System.currentTimeMillis() < end);
         int[][] h = (int[][]) Phone.get("hazards");
         int[] b = h[0];
         min[0] = Math.min(min[0], b[1]);
         max[0] = Math.max(max[0], b[1]);
         seen |= Phone.integer("turnTimer") > 0 ? 1 : 0;
         seen |= h.length > 1 && h[1][7] == 1 && (h[1][5] == 18 || h[1][5] == 19) ? 2 : 0;
         int bx = b[1] + (b[6] == 0 ? -12 : 12), px = g.playerX;
         boolean left = bx + lc <= lmax + half;
         int to = left ? Math.max(16, Math.min(lmax, bx + lc)) : Math.max(rmin, Math.min(lmax, bx - rc));
         if (Math.abs(px - (left ? bx + lc : bx - rc)) > half && Math.abs(px - to) > 4) {
            Phone.tap(px < to ? Phone.RIGHT : Phone.LEFT);
         } else if (g.playerFacing != (left ? 1 : 0)) {
            Phone.tap(left ? Phone.LEFT : Phone.RIGHT);
         } else if (g.bullets[Phone.integer("nextBullet")][7] == 0) {
            Phone.tap(Phone.FIVE);
         } else {
            Phone.frames(1);
         }
         int hp = Phone.integer("hpBar");
         assertTrue("hit points only shrink", hp <= last);
         last = hp;
      }
      return seen;
   }
}
