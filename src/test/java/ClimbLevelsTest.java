/*
 * Levels 3 and 4 (maps map3n and map4n) climbed from their spawns with the game's own moves: walks,
 * forward jumps (key 3) from ledge to ledge, and on level 4 throws at the guard of the goal ledge;
 * the power shots found on level 4 then hurt level 5's boss twice as much.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ClimbLevelsTest {
   private static final int L = Phone.LEFT;
   private static final int R = Phone.RIGHT;
   private static final int JUMP = 51;

   @Test
   public void climbsLevelThreeThenLevelFour() throws Exception {
      Phone.start(10);
      Phone.game.random = new Random(1);
      Phone.play(3);
      idle();
      assertFalse(Phone.bool("levelCleared"));
      // Level 3: zigzag up the ledges to the top-right ledge in row 1.
      hop(R, 94, R);
      hop(R, 128, L);
      hop(L, 104, R);
      hop(R, 126, L);
      hop(L, 104, R);
      hop(R, 174, R);
      for (int i = 0; i < 3; i++) {
         hop(R, 208, L);
         hop(L, 185, R);
      }
      nextIntro(4);
      Phone.await("play of level 4", 15000, () -> Phone.state() == 40);
      idle();
      assertFalse(Phone.bool("levelCleared"));
      // Level 4: up the ledges to row 10, left to the power-up, up to row 7 by the goal.
      hop(R, 142, R);
      for (int i = 0; i < 3; i++) {
         hop(R, 176, L);
         if (i < 2) {
            hop(L, 150, R);
         }
      }
      walk(L, 36);
      assertTrue(Phone.bool("powerShot"));
      hop(R, 160, L);
      walk(L, 121);
      // The guard (hazard 6) walks the goal ledge beyond the gap; throw until it is knocked out.
      int[] guard = ((int[][]) Phone.get("hazards"))[6];
      for (int n = 0; guard[8] == 1; n++) {
         assertFalse("guard still up", n > 40);
         Phone.tap(Phone.FIVE);
         Phone.frames(6);
      }
      jump();
      Phone.press(L);
      Phone.await("goal of level 4", 20000, () -> Phone.bool("levelCleared"));
      Phone.release(L);
      nextIntro(5);
      // The power shots from level 4 take two hit points a hit off level 5's boss.
      Phone.await("play of level 5", 15000, () -> Phone.state() == 40);
      Phone.await("boss hit", 60000, () -> {
         Phone.tap(Phone.FIVE);
         Phone.frames(2);
         return Phone.integer("hpBar") < 30;
      });
      assertEquals(28, Phone.integer("hpBar"));
   }

   private static void idle() {
      Phone.await("idle", 20000, () -> Phone.game.playerState == 0);
   }

   /** Holds a walk key until the player's world x reaches x, then waits for standing still. */
   private static void walk(int key, int x) {
      idle();
      Phone.press(key);
      Phone.await("key handled", 5000, () -> !Phone.bool("keyPending"));
      Phone.await("walk to " + x, 20000, () -> key == R ? Phone.worldX() >= x : Phone.worldX() <= x);
      Phone.release(key);
      idle();
   }

   /** Forward jump; it must start, then land (or clear the level). */
   private static void jump() {
      idle();
      Phone.tap(JUMP);
      assertEquals("jump at x " + Phone.worldX(), 3, Phone.game.playerState);
      Phone.await("landing", 10000, () -> Phone.game.playerState == 0 || Phone.bool("levelCleared"));
   }

   /** Walks to x, turns to dir and jumps forward onto the next ledge. */
   private static void hop(int key, int x, int dir) {
      walk(key, x);
      if (Phone.game.playerFacing != (dir == L ? 1 : 0)) {
         Phone.tap(dir);
      }
      jump();
   }

   /** After the scripted exit the next level's intro shows (its map may be missing here). */
   private static void nextIntro(int level) {
      Phone.await("intro of level " + level, 30000, () -> Phone.integer("levelId") == level && Phone.state() == 30);
   }
}
