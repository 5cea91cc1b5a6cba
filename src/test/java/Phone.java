/*
 * Test helper: starts the suite in MicroEmulator's Headless host, as a phone runs it, and drives
 * the running game through its key handlers while the game's own loop advances it in real time.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int SELECT = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int STAR = 42;
   static final int FIVE = 53;

   static MIDlet midlet;
   static GameCanvas game;

   private Phone() {
   }

   /**
    * Opens the suite with `saved` already in the record store (0 writes nothing) and returns the
    * running canvas once the logo is up.
    */
   static GameCanvas open(int saved) throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
      await("canvas shown", 10000, () -> {
         midlet = MIDletBridge.getCurrentMIDlet();
         return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
      });
      game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
      if (saved > 0) {
         RecordStore store = RecordStore.openRecordStore("guanka", true);
         store.addRecord(new byte[]{(byte) saved}, 0, 1);
         store.closeRecordStore();
      }
      return game;
   }

   /**
    * Ends the running game's loop, so that another suite can be opened in the same JVM.
    */
   static void stop() throws InterruptedException {
      Thread loop = (Thread) get("gameThread");
      set("exitRequested", true);
      loop.join(5000);
   }

   /**
    * Opens the suite and waits for the main carousel.
    */
   static GameCanvas start(int saved) throws Exception {
      open(saved);
      await("main carousel", 15000, () -> state() == 20 && bool("menuReady"));
      return game;
   }

   /**
    * From the main carousel at "start", chooses level on the continue screen and waits for play.
    */
   static void play(int level) {
      tap(RIGHT);
      tap(FIVE);
      while (game.selectedLevel != level) {
         tap(game.selectedLevel < level ? RIGHT : LEFT);
      }
      tap(FIVE);
      await("play of level " + level, 15000, () -> state() == 40);
   }

   static byte savedRecord() throws Exception {
      RecordStore store = RecordStore.openRecordStore("guanka", true);
      try {
         return store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Presses and releases a key, then waits until the game's next frame has handled it.
    */
   static void tap(int key) {
      press(key);
      game.keyReleased(key);
      // The loop clears inputPending just after handleInput; a press before that would be lost.
      await("key " + key + " handled", 5000, () -> !bool("keyPending") && !bool("inputPending"));
   }

   /**
    * Presses while the loop waits between frames, so that no frame is midway through its input.
    */
   static void press(int key) {
      Thread loop = (Thread) get("gameThread");
      await("loop between frames", 5000, () -> loop.getState() != Thread.State.RUNNABLE);
      game.keyPressed(key);
   }

   static void release(int key) {
      game.keyReleased(key);
   }

   /**
    * Waits for n play frames.
    */
   static void frames(int n) {
      int end = integer("frameCounter") + n;
      await(n + " frames", 1000L * n + 5000, () -> integer("frameCounter") >= end);
   }

   /**
    * Whether a live, harmful enemy stands near the player's height within reach px ahead.
    */
   static boolean enemyAhead(boolean right, int reach) {
      int x = worldX();
      int y = worldY();
      for (int[] h : (int[][]) get("hazards")) {
         int gap = right ? h[1] - x - 16 : x + 6 - h[1] - h[3];
         if (h[7] == 1 && h[8] == 1 && h[12] > 0 && h[2] >= y - 40 && h[2] - h[4] <= y + 4 && gap > -12 && gap < reach) {
            return true;
         }
      }
      return false;
   }

   static int state() {
      return integer("gameState");
   }

   static int worldX() {
      return game.cameraX + game.playerX;
   }

   static int worldY() {
      return game.cameraY + game.playerY;
   }

   static void await(String what, long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
         }
         try {
            Thread.sleep(2);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static Object get(String name) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(game);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(String name, Object value) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(game, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int integer(String name) {
      return ((Number) get(name)).intValue();
   }

   static boolean bool(String name) {
      return (Boolean) get(name);
   }
}
