/*
 * Each test opens the suite with a given save and may seed the game's Random so runs repeat. It
 * then plays through keys and checks canvas fields. stop ends the loop after each test, so the
 * next one can open a fresh suite in the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Starting a game, health and damage, death and game over, and the pause menu.
 */
public class GameFlowTest {
   @After
   public void stop() throws Exception {
      Phone.stop();
   }

   static int health() {
      return Phone.game.health;
   }

   /**
    * Quits from play to the carousel: the pause menu opens on item 0, two DOWNs reach item 2, FIVE
    * opens the confirm box, and LEFT there picks yes.
    */
   static void mainMenu() {
      Phone.tap(Phone.SOFT_LEFT);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIVE);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.FIVE);
      assertEquals(0, Phone.game.menuMode);
   }

   @Test
   public void startShowsIntroWithLoadingBarThenPlay() throws Exception {
      GameCanvas game = Phone.start(0);
      Phone.tap(Phone.SOFT_LEFT);
      assertEquals(30, Phone.state());
      assertEquals(1, Phone.integer("levelId"));
      assertNull(game.coverImage);
      Phone.await("level loaded", 5000, () -> Phone.bool("loaded"));
      // The bar keeps filling after the level data is loaded, so play waits for both.
      assertFalse(Phone.bool("loadDone"));
      Phone.await("bar filled", 5000, () -> Phone.bool("loadDone"));
      assertTrue(Phone.integer("loadProgress") >= 5);
      Phone.await("play", 2000, () -> Phone.state() == 40);
      assertEquals(3, Phone.integer("triesLeft"));
      assertEquals(26, health());
   }

   @Test
   public void healthDrainsByLevelAndContactCostsDamageWithImmunity() throws Exception {
      Phone.start(10);
      Phone.game.random = new Random(1);
      Phone.play(2);
      // The clock starts at frame 0, which drains too.
      Phone.await("first frame", 5000, () -> Phone.integer("frameCounter") >= 0);
      // Level 2 drains one point every 30 frames: 26 less the frame-0 drain is 25, then 24 by
      // frame 30.
      assertEquals(25, health());
      Phone.await("next drain", 5000, () -> Phone.integer("frameCounter") >= 30);
      assertEquals(24, health());
      // Walking right picks up a tile on the way, then runs into the patrol at x 192.
      int[] before = {health()};
      Phone.press(Phone.RIGHT);
      Phone.await("contact", 20000, () -> {
         // The baseline follows each frame's health, so tile pickups and drains don't hide the
         // contact, which is a drop of at least 8. A drain in the same frame can make it 9.
         boolean hit = health() <= before[0] - 8;
         before[0] = hit ? before[0] : health();
         return hit;
      });
      assertEquals(8, before[0] - health(), 1);
      assertTrue(Phone.game.invulnTimer > 15);
      Phone.release(Phone.RIGHT);
      Phone.await("immunity over", 5000, () -> Phone.game.invulnTimer == 0);
      mainMenu();
      Phone.tap(Phone.SOFT_LEFT);
      Phone.await("play of level 1", 10000, () -> Phone.state() == 40);
      Phone.await("ten frames", 3000, () -> Phone.integer("frameCounter") >= 10);
      // On level 1 three points are gone by frame 10, faster than level 2.
      assertEquals(23, health());
      mainMenu();
      Phone.play(5);
      // After 61 frames, two of level 2's drain intervals, level 5's health is still full.
      Phone.frames(61);
      assertEquals(26, health());
   }

   @Test
   public void deathsCostTriesThenGameOverReturnsToCarousel() throws Exception {
      GameCanvas game = Phone.start(10);
      game.random = new Random(1);
      Phone.play(8);
      for (int tries = 2; tries >= 0; tries--) {
         // Level 8 respawns at world x 1248 after each death. Walking left ends in a pit, where
         // playerState turns 7 and one try is spent.
         Phone.await("spawn", 5000, () -> game.playerState == 0 && Phone.worldX() == 1248);
         Phone.press(Phone.LEFT);
         Phone.await("fall into the pit", 30000, () -> game.playerState == 7);
         Phone.release(Phone.LEFT);
         assertEquals(tries, Phone.integer("triesLeft"));
         int low = game.playerY;
         Phone.await("dying arc rises", 2000, () -> game.playerY < low - 20);
      }
      // With no tries left the game returns to the carousel, resets to level 1 and drops the
      // level's hazards.
      Phone.await("carousel", 10000, () -> Phone.state() == 20);
      assertEquals(0, game.menuMode);
      assertEquals(0, Phone.integer("menuIndex"));
      assertEquals(1, Phone.integer("levelId"));
      assertNull(Phone.get("hazards"));
   }

   @Test
   public void pauseMenuResumesHelpsAndQuitsOnYes() throws Exception {
      GameCanvas game = Phone.start(10);
      Phone.play(2);
      Phone.frames(2);
      Phone.tap(Phone.SOFT_LEFT);
      assertEquals(20, Phone.state());
      assertEquals(5, game.menuMode);
      // Pausing stops the clock, so the frame count must be unchanged before resuming.
      int frame = Phone.integer("frameCounter");
      // The menu wraps over three items: UP from 0 gives 2, two DOWNs give 1 (help), and UP after
      // help gives 0 (resume).
      Phone.tap(Phone.UP);
      assertEquals(2, Phone.integer("subMenuIndex"));
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIVE);
      assertTrue(Phone.bool("helpOpen"));
      Phone.tap(Phone.SOFT_RIGHT);
      assertFalse(Phone.bool("helpOpen"));
      Phone.tap(Phone.UP);
      assertEquals(frame, Phone.integer("frameCounter"));
      Phone.tap(Phone.FIVE);
      assertEquals(40, Phone.state());
      Phone.tap(Phone.SOFT_LEFT);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.FIVE);
      assertTrue(Phone.bool("confirmOpen"));
      // In the confirm box RIGHT then FIVE means no: the box closes and the level stays loaded.
      // The menu is still on item 2, so FIVE reopens the box and LEFT picks yes.
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.FIVE);
      assertFalse(Phone.bool("confirmOpen"));
      assertNotNull(Phone.get("hazards"));
      Phone.tap(Phone.FIVE);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.FIVE);
      assertEquals(0, game.menuMode);
      assertNull(Phone.get("hazards"));
      assertEquals(1, Phone.integer("levelId"));
   }
}
