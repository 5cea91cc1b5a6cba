/*
 * The suite's MIDlet: it creates the game canvas, shows it and runs its loop, and ends when the
 * loop asks to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   private GameCanvas canvas;

   /**
    * The host calls this at start and again on resume; the canvas and its loop are made only once.
    */
   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.canvas.startLoop();
      }
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopLoop();
      }
   }

   /**
    * Called by the canvas when its loop has ended.
    */
   public void exitGame() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
