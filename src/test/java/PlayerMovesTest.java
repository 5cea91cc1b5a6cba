/*
 * Moving and throwing on level 2 (map2n: ground in row 7, the step in columns 14-23, row 6),
 * played by keys in the real loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import com.nokia.mid.sound.Sound;
import org.junit.After;
import org.junit.Test;

public class PlayerMovesTest {
   private static final int GROUND = 121;
   // Walking right, the hitbox's right edge (x+16) stops short of the step (column 14)
   private static final int WALL = 14 * 16 - 17;
   // A banana's rise after k frames: up 4, 2, 1, then down
   private static final int[] ARC = {0, 4, 6, 7, 6, 4, 0, -4};
   private final int[] plays = {0};
   private GameCanvas g;

   @After
   public void stop() throws Exception {
      Phone.stop();
   }

   @Test
   public void moveWalksJumpsSquatsAndCollides() throws Exception {
      open();
      int[] s = rest();
      assertEquals(16, s[1]);
      assertEquals(GROUND, s[2]);
      // 2/up rises 52 px in place and lands back
      assertEquals(GROUND - 52, jump(Phone.UP, 0));
      // 8/down squats (pose 2) for about 11 frames
      s = rest();
      Phone.tap(Phone.DOWN);
      int[] n = next(s);
      assertEquals(2, n[3]);
      assertEquals(2, g.playerPose);
      while (n[3] == 2) {
         n = next(n);
      }
      assertTrue(n[0] - s[0] >= 10 && n[0] - s[0] <= 12);
      // A press toward the other side only turns
      Phone.tap(52);
      assertEquals(1, g.playerFacing);
      Phone.tap(Phone.RIGHT);
      assertEquals(0, g.playerFacing);
      assertEquals(16, next(n)[1]);
      // 3 jumps forward 3 px a frame; squat then 9 is a long jump, 5 px a frame
      jump(51, 3);
      Phone.tap(Phone.DOWN);
      jump(57, 5);
      // Holding 6 walks 3 px a frame, the camera following past x 24, until the step stops it
      s = snap(-2);
      n = s;
      Phone.press(54);
      for (int i = 0; i < 5; ) {
         n = next(n);
         assertEquals(Math.min(s[1] + 3 * (n[0] - s[0]), WALL), n[1]);
         i += n[1] == WALL ? 1 : 0;
         if (n[1] < WALL) {
            assertEquals(Math.min(n[1], 24), n[4]);
         }
      }
      Phone.release(54);
      assertTrue(g.cameraX > 0);
      // 3 at the wall jumps up onto the step (feet in row 6)
      Phone.await("idle", 5000, () -> g.playerState == 0);
      Phone.tap(51);
      Phone.await("landing", 5000, () -> g.playerState == 0);
      n = snap(-2);
      assertEquals(16 * 6 + 9, n[2]);
      assertTrue(n[1] > 14 * 16);
   }

   @Test
   public void throwArcsKnocksOutAndSounds() throws Exception {
      open();
      // Standing: from the hand (x+20, 20 above the feet), 7 px a frame in an arc, then gone
      int[] s = rest();
      int x = g.playerX + 20;
      int y = g.playerY;
      Phone.tap(Phone.FIVE);
      int[] b = g.bullets[0];
      for (int[] n = next(s); b[7] == 1; n = next(n)) {
         int k = n[0] - s[0];
         assertEquals(x + 7 * k, b[1]);
         assertEquals(y - 20 - ARC[k], b[2]);
      }
      assertEquals(1, plays[0]);
      // Squatting: 10 above the feet
      Phone.tap(Phone.DOWN);
      s = next(snap(-2));
      Phone.tap(Phone.SELECT);
      int[] n = next(s);
      assertEquals(y - 10 - ARC[n[0] - s[0]], g.bullets[1][2]);
      Phone.await("landed", 5000, () -> g.bullets[1][7] == 0 && g.playerState == 0);
      // At most 3 at once: the 4th quick press finds its slot in flight and throws nothing
      Phone.tap(Phone.FIVE);
      Phone.tap(Phone.SELECT);
      Phone.tap(Phone.FIVE);
      s = snap(-2);
      int[] flying = {g.bullets[0][1], g.bullets[1][1], g.bullets[2][1]};
      Phone.tap(Phone.FIVE);
      n = next(s);
      for (int i = 0; i < 3; i++) {
         assertEquals(1, g.bullets[i][7]);
         assertEquals(flying[i] + 7 * (n[0] - s[0]), g.bullets[i][1]);
      }
      assertEquals(6, plays[0]);
      // Walk up to the patrol near x 192 and throw from a squat: it is knocked out
      int[] enemy = ((int[][]) Phone.get("hazards"))[1];
      Phone.press(54);
      Phone.await("near", 20000, () -> enemy[1] - Phone.worldX() <= 50);
      Phone.release(54);
      assertEquals(1, enemy[8]);
      Phone.await("idle", 5000, () -> g.playerState == 0);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIVE);
      Phone.await("knocked out", 5000, () -> enemy[8] == 0);
      // Sound off (pause, main menu, sound screen, right): a throw is silent
      Phone.tap(Phone.SOFT_LEFT);
      int[] menu = {Phone.DOWN, Phone.DOWN, Phone.FIVE, Phone.LEFT, Phone.FIVE, Phone.RIGHT, Phone.RIGHT,
            Phone.RIGHT, Phone.FIVE, Phone.RIGHT, Phone.SOFT_LEFT};
      for (int key : menu) {
         Phone.tap(key);
      }
      assertEquals(0, g.soundOn);
      Phone.play(2);
      rest();
      int thrown = plays[0];
      Phone.tap(Phone.FIVE);
      int active = 0;
      for (int[] bullet : g.bullets) {
         active += bullet[7];
      }
      assertEquals(1, active);
      assertEquals(thrown, plays[0]);
   }

   /** Opens level 2 with a shot sound that counts its plays and reports stopped. */
   private void open() throws Exception {
      g = Phone.start(2);
      g.random = new Random(1);
      Phone.set("shotSound", new Sound(new byte[0], Sound.FORMAT_WAV) {
         public void play(int loops) {
            plays[0]++;
         }

         public int getState() {
            return SOUND_STOPPED;
         }
      });
      Phone.play(2);
   }

   /**
    * The first frame after frame f, once updated (errorCode 17, or 336 when paint has drawn the
    * tiles): {frame, world x, feet y, state, screen x}.
    */
   private int[] snap(int f) {
      Phone.await("frame", 5000, () -> Phone.integer("frameCounter") > f && (g.errorCode == 17 || g.errorCode == 336));
      return new int[]{Phone.integer("frameCounter"), Phone.worldX(), Phone.worldY(), g.playerState, g.playerX};
   }

   private int[] next(int[] s) {
      return snap(s[0]);
   }

   /** Idle with no walk key's carry left. */
   private int[] rest() {
      Phone.await("rest", 10000, () -> g.playerState == 0 && g.jumpCarryTimer == 0);
      return snap(-2);
   }

   /** Taps key on flat ground: dx px a frame through the 11 frames in the air; returns the top. */
   private int jump(int key, int dx) {
      int[] s = snap(-2);
      int[] n = s;
      int top = s[2];
      Phone.tap(key);
      assertEquals(dx == 5 ? 9 : 3, g.playerState);
      do {
         n = next(n);
         top = Math.min(top, n[2]);
         assertEquals(Math.min(n[1], 24), n[4]);
         if (n[3] != 0) {
            assertEquals(s[1] + dx * (n[0] - s[0]), n[1]);
         }
      } while (n[3] != 0);
      assertEquals(s[1] + 11 * dx, n[1]);
      assertEquals(GROUND, n[2]);
      return top;
   }
}
