/*
 * Picking up, played: tile pickups and the type 11 item on level 8, the type 10 item on level 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PickupTest {
   private static final int L = Phone.LEFT;
   private static final int R = Phone.RIGHT;

   @After
   public void stop() throws Exception {
      Phone.stop();
   }

   @Test(timeout = 200000)
   public void tilesGiveFiveUpTo26AndItem11FillsHealth() throws Exception {
      int[] item = start(8);
      assertEquals(11, item[0]);
      int tiles = tiles(), h = health(), f = frame(), capped = 0, plain = 0;
      boolean jumped = false;
      Phone.press(L);
      // Left on the ground; throw at the guard before the pit, let later ones cost health
      while (item[8] == 1) {
         assertTrue("item 11 reached", Phone.worldX() > 620);
         if (!jumped && Phone.worldX() <= 984) {
            Phone.release(L);
            idle();
            Phone.tap(Phone.DOWN);
            Phone.tap(51);
            idle();
            Phone.press(L);
            jumped = true;
         } else if ((!jumped || plain > 0) && Phone.enemyAhead(Phone.game.playerFacing == 0, 60)) {
            Phone.tap(Phone.FIVE);
            Phone.press(L);
         }
         step();
         int t = tiles(), h1 = health(), f1 = frame(), d = (f1 / 30) - (f / 30);
         boolean hit = Phone.integer("invulnTimer") > 20 - (f1 - f);
         if (t < tiles && !hit) {
            // One tile gone, +5 capped at 26 (d: drains in between)
            assertEquals(1, tiles - t);
            assertTrue(h + "->" + h1, h1 == Math.min(26, h + 5 - d) || h1 == Math.min(26, h + 5) - d);
            if (h + 5 > 26) {
               capped++;
            } else {
               plain++;
            }
         }
         if (item[8] == 0) {
            assertEquals(-1000, item[1]);
            assertTrue(h < 21 && h1 >= 26 - d);
         }
         tiles = t;
         h = h1;
         f = f1;
      }
      Phone.release(L);
      assertTrue("capped " + capped + ", plain " + plain, capped > 0 && plain > 0);
      assertEquals("tries", 3, Phone.integer("triesLeft"));
   }

   @Test(timeout = 200000)
   public void item10GivesPowerShots() throws Exception {
      int[] item = start(7);
      assertEquals(10, item[0]);
      banana(0, 16);
      // Left along row 6, down to row 12, right along its ledge to the item
      walk(L, () -> Phone.worldY() > 150);
      idle();
      assertFalse(Phone.bool("powerShot"));
      walk(R, () -> item[8] == 0);
      assertTrue(Phone.bool("powerShot"));
      assertEquals(-1000, item[1]);
      banana(1, 24);
   }

   /** Opens the suite, plays level, lands; returns hazard 0 (the item). */
   private static int[] start(int level) throws Exception {
      Phone.start(10);
      Phone.game.random = new Random(1);
      Phone.play(level);
      idle();
      return ((int[][]) Phone.get("hazards"))[0];
   }

   /** Throws one banana and checks its image and hit box size. */
   private static void banana(int image, int size) throws Exception {
      int[][] bullets = (int[][]) Phone.get("bullets");
      Phone.await("no banana", 10000, () -> bullets[0][7] + bullets[1][7] + bullets[2][7] == 0);
      Phone.tap(Phone.FIVE);
      step();
      int[] b = bullets[0][7] == 1 ? bullets[0] : bullets[1][7] == 1 ? bullets[1] : bullets[2];
      assertEquals(1, b[7]);
      assertEquals(image, b[0]);
      assertEquals(size, ((Image[]) Phone.get("bulletImages"))[image].getWidth());
      assertEquals(size, b[4] - b[3]);
      assertEquals(size, b[6] - b[5]);
   }

   /** Holds key until done, throwing at enemies close ahead. */
   private static void walk(int key, BooleanSupplier done) throws Exception {
      Phone.press(key);
      while (!done.getAsBoolean()) {
         assertEquals("tries", 3, Phone.integer("triesLeft"));
         if (Phone.enemyAhead(Phone.game.playerFacing == 0, 60)) {
            Phone.tap(Phone.FIVE);
            Phone.press(key);
         }
         step();
      }
      Phone.release(key);
   }

   /** Pickup tiles left in row 6. */
   private static int tiles() {
      int n = 0;
      for (int[] column : GameCanvas.collisionMap) {
         n += column[6] >= 7 && column[6] <= 12 ? 1 : 0;
      }
      return n;
   }

   /** One frame, then a pause so the frame has finished. */
   private static void step() throws Exception {
      Phone.frames(1);
      Thread.sleep(30);
   }

   private static void idle() {
      Phone.await("idle", 20000, () -> Phone.game.playerState == 0);
   }

   private static int health() {
      return Phone.integer("health");
   }

   private static int frame() {
      return Phone.integer("frameCounter");
   }
}
