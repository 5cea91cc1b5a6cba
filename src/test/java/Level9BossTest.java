import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 9's boss fight: the boss paces and throws at the player on map9n's ledge; throws knock it out,
 * the level clears and the player walks off to level 10's intro.
 */
public class Level9BossTest {
   @Test
   public void throwsFromTheLedgeKnockOutTheThrowingBoss() throws Exception {
      Phone.start(10);
      Phone.game.random = new java.util.Random(1);
      Phone.play(9);
      assertEquals(40, Phone.integer("hpBar"));
      int[] min = {999}, max = {-999};
      // Ledge row 8, columns 2-8: x 16..137; throws hit 55..93 px left, 60..98 px right of x.
      int seen = Level5BossTest.fight(137, 72, 74, 79, 15, min, max);
      assertTrue("boss paced " + min[0] + ".." + max[0], min[0] <= 0 && max[0] >= 160);
      assertTrue("boss paused at an edge", (seen & 1) != 0);
      assertTrue("boss threw in view", (seen & 2) != 0);
      assertEquals("the ledge keeps the player out of reach", 26, Phone.game.health);
      Phone.await("level cleared", 3000, () -> Phone.bool("levelCleared"));
      Phone.await("level 10 intro", 20000, () -> Phone.state() == 30 && Phone.integer("levelId") == 10);
   }
}
