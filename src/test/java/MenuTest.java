/*
 * One suite with no save serves the whole class. Every test must leave the carousel in state 20,
 * mode 0 and item 0, because the @After check runs after each test and the next test starts from
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main carousel and the screens it opens, with nothing saved.
 */
public class MenuTest {
   static GameCanvas game;

   @BeforeClass
   public static void open() throws Exception {
      game = Phone.start(0);
   }

   @After
   public void backOnCarousel() {
      assertEquals(20, Phone.state());
      assertEquals(0, game.menuMode);
      assertEquals(0, Phone.integer("menuIndex"));
   }

   /** Moves the carousel to item by right presses and opens it with 5. */
   static void open(int item) {
      for (int i = 0; i < item; i++) {
         Phone.tap(Phone.RIGHT);
      }
      Phone.tap(Phone.FIVE);
   }

   @Test
   public void carouselWrapsBothWaysAndNudgesTheArrow() {
      // Holding RIGHT sets rightPressed, and a frame after release clears it.
      Phone.press(Phone.RIGHT);
      assertTrue(game.rightPressed);
      Phone.release(Phone.RIGHT);
      Phone.await("one frame", 2000, () -> !game.rightPressed);
      // With six items the carousel wraps: five more RIGHTs from item 1 end at 0, LEFT wraps to 5,
      // key 4 steps back to 4, and two presses of key 6 return to 0.
      for (int item = 2; item <= 6; item++) {
         Phone.tap(Phone.RIGHT);
         assertEquals(item % 6, Phone.integer("menuIndex"));
      }
      Phone.tap(Phone.LEFT);
      assertEquals(5, Phone.integer("menuIndex"));
      Phone.tap(52);
      assertEquals(4, Phone.integer("menuIndex"));
      Phone.tap(54);
      Phone.tap(54);
   }

   @Test
   public void continueWithoutSaveStartsNothing() {
      open(1);
      assertEquals(6, game.menuMode);
      // With no save, FIVE and RIGHT start nothing and selectedLevel stays 0. Backing out also
      // puts the carousel back on item 0.
      Phone.tap(Phone.FIVE);
      Phone.tap(Phone.RIGHT);
      assertEquals(20, Phone.state());
      assertEquals(0, game.selectedLevel);
      Phone.tap(Phone.SOFT_RIGHT);
   }

   @Test
   public void helpOpensAndRightSoftGoesBack() {
      open(2);
      assertEquals(2, game.menuMode);
      // SOFT_LEFT is ignored on help.
      Phone.tap(Phone.SOFT_LEFT);
      assertEquals(2, game.menuMode);
      Phone.tap(Phone.SOFT_RIGHT);
   }

   @Test
   public void soundSetting() {
      open(3);
      assertEquals(3, game.menuMode);
      // RIGHT turns sound off and LEFT turns it on. On this screen SOFT_RIGHT stays and SOFT_LEFT
      // goes back.
      Phone.tap(Phone.RIGHT);
      assertEquals(0, game.soundOn);
      Phone.tap(Phone.STAR);
      assertEquals(1, game.soundOn);
      Phone.tap(Phone.STAR);
      Phone.tap(Phone.LEFT);
      assertEquals(1, game.soundOn);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(3, game.menuMode);
      Phone.tap(Phone.SOFT_LEFT);
   }

   @Test
   public void aboutPagesWithinRangeAndRewinds() {
      open(4);
      assertEquals(1, game.menuMode);
      // The page count is filled in later, so the test waits for it before paging.
      Phone.await("pages measured", 2000, () -> game.menuPageCount > 0);
      int pages = game.menuPageCount;
      // One DOWN more than the page count shows paging stops at the last page. Key 2 steps back
      // one page, never below 1, and leaving the screen puts the page back to 1.
      for (int i = 0; i <= pages; i++) {
         Phone.tap(Phone.DOWN);
      }
      assertEquals(pages, game.menuPage);
      Phone.tap(50);
      assertEquals(Math.max(1, pages - 1), game.menuPage);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.UP);
      assertEquals(1, game.menuPage);
      Phone.tap(56);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(1, game.menuPage);
   }

   @Test
   public void hiddenCanvasParksAndResumes() {
      Phone.tap(Phone.RIGHT);
      Display display = Display.getDisplay(Phone.midlet);
      display.setCurrent(new Form("other"));
      Phone.await("parked", 5000, () -> Phone.state() == 111);
      // While parked in state 111, keys still move the carousel. Showing the canvas again resumes
      // state 20.
      Phone.tap(Phone.RIGHT);
      assertEquals(1, Phone.integer("menuIndex"));
      display.setCurrent(game);
      Phone.await("resumed", 5000, () -> Phone.state() == 20);
      Phone.tap(Phone.LEFT);
   }
}
