/*
 * Runs a side-scrolling platform game on a 176x208 Nokia FullCanvas. A worker thread started by
 * startLoop runs run every 90 ms; run advances a byte-coded gameState through logo, loading,
 * menus, level intro, play, ending and error screens, then repaints synchronously, and paint draws
 * the screen for that same state. Key events only record the last key and some flags, and
 * handleInput acts on them at the start of the next frame. Each level is built from per-level
 * tables plus a binary map resource read into column-major tile grids. Enemies, pickups and thrown
 * bullets are int arrays whose slots the update, collision and draw methods share, and level
 * progress is kept as one byte in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Last diagnostic text. drawImage, loadImage and the tile lookups overwrite it, and the error
    * screen prints it as its third line.
    */
   String statusMessage;
   Image confIcon;
   Image pauseIcon;
   /**
    * 1-based page of the about text. menuPageCount is set by measureText and is the upper limit
    * when paging with keys 2 and 8.
    */
   int menuPage;
   int menuPageCount;
   /**
    * Highest level unlocked, read from and written to the record store. 0 means nothing is saved,
    * and the continue screen then shows its empty label instead of a title.
    */
   byte savedLevel;
   /**
    * Level chosen on the continue screen, 1-based; handleInput keeps it within 1..savedLevel.
    */
   byte selectedLevel;
   int aboutScroll;
   /**
    * Incremented each time drawText shows a paging arrow; arrows are drawn only on even counts, so
    * they blink.
    */
   int arrowBlink;
   int startLevel;
   int angle270;
   int angle90;
   int angle180;
   int flipH;
   int flipV;
   int hudOffset;
   int soundOn;
   int bgColor;
   int menuFlag;
   short endingTimer;
   byte splashFrame;
   Image splashImage;
   /**
    * Play frames since the level was reset; it starts at -1 so the first tickTimers makes it 0. It
    * is the clock for health drain, enemy pacing, blinking and scenery movement.
    */
   private int frameCounter;
   final byte errorState;
   String errorLine1;
   String errorLine2;
   /**
    * Progress marker set before risky steps. The error screen prints it after "Err=", so the
    * failing step can be located.
    */
   int errorCode;
   GameMIDlet midlet;
   private Thread gameThread;
   public int tickCount;
   /**
    * Set by the exit item or by key 0 on the error screen; the run loop then ends and calls
    * midlet.exitGame.
    */
   private boolean exitRequested;
   private final int screenWidth;
   private final int screenHeight;
   private final int centerY;
   Random random;
   Font smallFont;
   /**
    * keyPressed raises inputPending and keyPending. run clears inputPending after one handleInput
    * call and handleInput clears keyPending, so actions that test keyPending fire once per press,
    * while keyHeld keeps handleInput running every frame until release.
    */
   private boolean inputPending;
   private boolean keyPending;
   private boolean keyHeld;
   private int lastKey;
   /**
    * Current screen: 0 logo, 10 init, 20 menus, 30 level intro and loading, 40 play, 50 one blank
    * frame before the menu, 60 idle, 70 ending, 80 splash, 99 error, 111 hidden.
    */
   private byte gameState;
   private byte savedState;
   private final byte stateLogo;
   private final byte stateInit;
   private final byte stateMenu;
   private final byte stateLevelIntro;
   private final byte statePlay;
   private final byte stateBlank;
   private final byte stateWait;
   private final byte stateEnding;
   private final byte stateSplash;
   /**
    * Matches no case in run or paint, so while hidden the loop only sleeps and paint draws only
    * the soft-key icons.
    */
   private static final byte stateHidden = 111;
   /**
    * Sub-screen while gameState is 20: 0 main carousel, 1 about, 2 help, 3 sound, 5 pause menu
    * over the level, 6 continue (level select).
    */
   int menuMode;
   private final byte modeNone;
   private final byte itemContinue;
   private final byte itemHelp;
   private final byte itemSound;
   private final byte itemQuit;
   private final byte itemSpare;
   /**
    * Highlighted pause item: 0 back to the game, 1 help, 2 main menu. It wraps within 0..2.
    */
   private byte subMenuIndex;
   private final byte itemStart;
   private final byte modeOne;
   private final byte modeTwo;
   private boolean helpOpen;
   private boolean confirmOpen;
   private boolean confirmYes;
   /**
    * Main carousel item 0..5 with wrap at both ends. handleInput maps it to start, continue, help,
    * sound, about and exit in that order.
    */
   private int menuIndex;
   private final byte cursorZero;
   private final byte cursorOne;
   private final byte cursorTwo;
   private final byte cursorThree;
   private final byte cursorFour;
   private final byte cursorFive;
   private int menuTimer;
   private int menuPhase;
   /**
    * keyPressed sets these for right and left. The next menu paint nudges that arrow one pixel
    * outward and then clears them, so the nudge lasts one frame.
    */
   boolean rightPressed;
   boolean leftPressed;
   Image coverImage;
   Image menuBgImage;
   Image noteImage;
   Image arrowImage;
   private final byte valueThree;
   /**
    * Tries left in the current level, shown in the HUD as "x" and this value. initLevelState sets
    * it to 3 when it is 0, each death subtracts one, and unloadLevel resets it to 0. The value 3
    * also marks a first attempt: only then do loadLevel, initSprites and initLevelObjects load
    * images, and retries reuse them.
    */
   private int triesLeft;
   private final int facingLeft;
   private final int facingRight;
   /**
    * Set to 6 when left or right is released or a diagonal jump starts. It counts down only in the
    * idle state, so it stays above zero through a whole jump, and while it does a state 3 jump
    * carries the player 3 px forward each frame.
    */
   int jumpCarryTimer;
   /**
    * Player anchor in screen pixels, bottom-left of the sprite; its world position adds cameraX
    * and cameraY.
    */
   int playerX;
   int playerY;
   final int jumpHeight;
   int hitLeft;
   int hitRight;
   int hitTop;
   int hitBottom;
   int spareCounter;
   Image[] playerImages;
   /**
    * Index into playerImages and both hitbox tables, chosen each frame by updatePlayerPose from
    * playerState.
    */
   int playerPose;
   /**
    * 0 faces right and 1 faces left; the image is mirrored when it is 1.
    */
   int playerFacing;
   /**
    * Movement state: 0 idle, 1 walk, 2 squat, 3 jump, 4 surf, 7 dying, 8 falling, 9 jump out of a
    * squat, 10 squat step. Every level starts in 8 through missionData.
    */
   int playerState;
   final int actionIdle;
   final int actionWalk;
   final int actionSquat;
   final int actionShoot;
   final int actionSurf1;
   final int actionSurf2;
   final int actionCry;
   final int actionSquat2;
   final int actionDead;
   final int actionSpecial;
   final int actionUnused;
   final int slotZero;
   final int slotOne;
   final int slotTwo;
   final int slotThree;
   final int slotFour;
   final int slotFive;
   final int slotSix;
   final int slotSeven;
   /**
    * Frames left in a squat. Key down sets it to 10 and updatePlayer counts it below 0, so a squat
    * lasts about 11 frames.
    */
   byte squatTimer;
   /**
    * Marks a forward move from a squat. In state 9 it selects 5 px of forward travel per frame,
    * and landing clears it outside levels 1 and 10.
    */
   boolean longJump;
   /**
    * Pixels of horizontal travel for this frame. updatePlayerState picks it from the state and
    * moveSteps applies it one pixel at a time.
    */
   byte moveSpeed;
   /**
    * Falling speed: each frame moves (1 << fallFrames) - fallDelta pixels down, then both grow by
    * one. A fall therefore covers 2, 3, 6, 13, 28 pixels per frame and so on, until landing resets
    * them to 1 and 0.
    */
   byte fallFrames;
   byte fallDelta;
   /**
    * Rising half of a jump: each frame moves (1 << jumpFrames) - jumpDelta pixels up, then both
    * shrink by one. From 5 and 4 the climb is 28, 13, 6, 3, 2, or 52 pixels, before the fall takes
    * over.
    */
   byte jumpFrames;
   byte jumpDelta;
   byte maxHp;
   byte bounceFrames;
   byte dashFrames;
   byte gravityLimit;
   final byte timeLimit;
   /**
    * Frames of damage immunity left. While it is nonzero, drawPlayer shows the player only on even
    * frames.
    */
   byte invulnTimer;
   /**
    * Multiplier for vertical moves in bounceSprite; the level 9 boss sets it to 3 when it lobs its
    * bouncing projectile.
    */
   byte bounceScale;
   /**
    * Set by a throw so that updatePlayer shows the throwing pose for one frame.
    */
   boolean shotFired;
   private int[][] missionData;
   byte[][] playerHitbox;
   byte[][] pickupHitbox;
   /**
    * Background tile index per [column][row], -1 for none. loadMap fills it and only drawTiles
    * reads it during play.
    */
   int[][] backTiles;
   /**
    * Collision layer per [column][row]. -1 is empty; other values index overlayImages and are
    * tested against blockingTiles (solid) and pickupRange (pickups). It is static, so it is shared
    * by every instance. Level 3 also stores values below -1 here as respawn countdowns.
    */
   static int[][] collisionMap;
   int mapCols;
   int mapRows;
   /**
    * World pixel shown at the screen's top-left. World drawing translates by its negative, and
    * anything on screen has a world position equal to its screen position plus this.
    */
   int cameraX;
   int cameraY;
   int unusedCounter;
   int leftover;
   int tempValue;
   int stepCounter;
   /**
    * Visible tile window, recomputed by drawTiles each frame.
    */
   int tileColStart;
   int tileRowStart;
   int tileColEnd;
   int tileRowEnd;
   byte spareByte;
   int tileWidth;
   int tileHeight;
   byte[][] blockingTiles;
   private int[][] levelBounds;
   private byte[][] pickupRange;
   private int nextBullet;
   int[][] bullets;
   Image[] bulletImages;
   private boolean powerShot;
   /**
    * The level's enemies, bosses, projectiles and pickups. Each row holds: [0] type, [1] world x
    * of the left edge, [2] world y of the bottom edge, [3] width, [4] height, [5] behaviour, [6]
    * facing or draw transform (0 moves left unflipped, 8192 mirrored, or a rotation), [7] 0
    * dormant, 1 on screen, -1 gone, [8] 1 alive, 0 knocked out, [9] motion counter, [11] animation
    * frame, [12] damage on contact.
    */
   private int[][] hazards;
   final byte frameIdle;
   final byte frameWalk1;
   final byte frameWalk2;
   final byte frameWalk3;
   final byte frameShoot;
   final byte frameJump;
   final byte frameFall;
   final byte frameCrouch;
   final byte frameDead;
   final byte frameCry;
   final byte frameSurf;
   final byte frameSurfAlt;
   /**
    * For each enemy type, the numbers of the image files forming its animation; the row length is
    * the frame count.
    */
   private byte[][] frameSequences;
   private byte[][] levelEnemyTypes;
   /**
    * Loaded frames, one row per entry of the level's levelEnemyTypes list and in the same order.
    */
   private Image[][] enemyFrames;
   /**
    * Shared pacing for the boss behaviours. turnTimer counts the frames of a pause at the screen
    * edge; turnCount counts finished passes, which chooses between slow and fast passes and which
    * projectile is thrown.
    */
   byte turnTimer;
   byte turnCount;
   /**
    * Boss hit points, drawn as a red bar that many pixels wide; 30 on level 5 and 40 on level 9.
    */
   private byte hpBar;
   /**
    * Current level 1..10. Every per-level table is indexed with levelId - 1.
    */
   private byte levelId;
   /**
    * Set once the level goal is met. Health drain and damage stop, and updateExit walks the
    * player off the screen.
    */
   private boolean levelCleared;
   /**
    * Set once the player has left the screen after clearing. run then unloads the level and
    * advances, and meanwhile drawScene paints only a plain fill.
    */
   private boolean levelEndPending;
   private int titleOffset;
   String[] levelTitles;
   String[] levelSubtitles;
   /**
    * Backdrop and decoration images of the level, indexed the same way as ornamentPositions.
    */
   private Image[] levelImages;
   /**
    * {x, y} for each decoration, changed by camera scrolling and by updateScenery.
    */
   private int[][] ornamentPositions;
   Image timebarImage;
   private final byte maxHealth;
   /**
    * Time and health bar from 0 to 26. It drains over time, contact damage subtracts from it,
    * pickups add to it, and at 0 the player dies.
    */
   byte health;
   /**
    * Becomes true once the main menu has run a frame; carousel keys are ignored until then.
    */
   private boolean menuReady;
   /**
    * loaded means resetLevel has run for this intro; loadDone means the intro bar has filled;
    * loadProgress counts intro frames since loading, and each adds 20 px to the 88 px bar.
    */
   private boolean loaded;
   private boolean loadDone;
   private byte loadProgress;
   private Sound shotSound;
   /**
    * Background tile images from the mission's /1/ folder. overlayImages holds the collision-layer
    * images, and its last six are shared by all missions. levelBounds gives both sizes.
    */
   Image[] tileImages;
   Image[] overlayImages;
   int progressCounter;
   int[] flashColors;
   int[] digitKeys;
   boolean spareFlag;
   int extraCount;
   int extraOffset;

   /**
    * Fills the per-level tables and constants only; nothing is loaded until the loop reaches state
    * 10.
    */
   public GameCanvas(GameMIDlet midlet) {
      this.statusMessage = "";
      this.menuPage = 1;
      this.savedLevel = 0;
      this.selectedLevel = 0;
      this.aboutScroll = 0;
      this.arrowBlink = 0;
      this.startLevel = 1;
      // Rotation values and flip flags passed as DirectGraphics manipulations to drawImageTransformed:
      // 90, 180 and 270 rotate, 8192 mirrors horizontally and 16384 vertically.
      this.angle270 = 270;
      this.angle90 = 90;
      this.angle180 = 180;
      this.flipH = DirectGraphics.FLIP_HORIZONTAL;
      this.flipV = DirectGraphics.FLIP_VERTICAL;
      this.hudOffset = 80;
      this.soundOn = 1;
      // Opaque black written as an ARGB int.
      this.bgColor = -16777216;
      this.menuFlag = 0;
      this.endingTimer = 0;
      this.errorState = 99;
      this.tickCount = 0;
      this.exitRequested = false;
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.centerY = 90;
      this.random = new Random();
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.inputPending = false;
      this.keyPending = false;
      this.stateLogo = 0;
      this.stateInit = 10;
      this.stateMenu = 20;
      this.stateLevelIntro = 30;
      this.statePlay = 40;
      this.stateBlank = 50;
      this.stateWait = 60;
      this.stateEnding = 70;
      this.stateSplash = 80;
      this.modeNone = 0;
      this.itemContinue = 1;
      this.itemHelp = 2;
      this.itemSound = 3;
      this.itemQuit = 5;
      this.itemSpare = 6;
      this.itemStart = 0;
      this.modeOne = 1;
      this.modeTwo = 2;
      this.cursorZero = 0;
      this.cursorOne = 1;
      this.cursorTwo = 2;
      this.cursorThree = 3;
      this.cursorFour = 4;
      this.cursorFive = 5;
      this.valueThree = 3;
      this.facingLeft = 1;
      this.facingRight = 0;
      this.playerX = 16;
      this.playerY = 112;
      this.jumpHeight = 30;
      this.actionIdle = 0;
      this.actionWalk = 1;
      this.actionSquat = 2;
      this.actionShoot = 3;
      this.actionSurf1 = 4;
      this.actionSurf2 = 5;
      this.actionCry = 6;
      this.actionSquat2 = 7;
      this.actionDead = 8;
      this.actionSpecial = 9;
      this.actionUnused = 10;
      this.slotZero = 0;
      this.slotOne = 1;
      this.slotTwo = 2;
      this.slotThree = 3;
      this.slotFour = 4;
      this.slotFive = 5;
      this.slotSix = 6;
      this.slotSeven = 7;
      this.maxHp = 6;
      this.bounceFrames = 3;
      this.dashFrames = 4;
      this.gravityLimit = 50;
      this.timeLimit = 20;
      this.invulnTimer = 20;
      this.bounceScale = 1;
      // One row per level: {starting playerState, facing, playerX, playerY}. Every row starts in
      // state 8, so the player drops from this point onto the ground. For example, level 1 spawns
      // at (24, 50 + 80 = 130) facing right.
      this.missionData = new int[][]{{8, 0, 24, 50 + this.hudOffset}, {8, 0, 16, 10 + this.hudOffset}, {8, 0, 16, 60 + this.hudOffset}, {8, 0, 20, 50 + this.hudOffset}, {8, 1, 146, 50 + this.hudOffset}, {8, 1, 144, 50}, {8, 1, 144, 50}, {8, 1, 144, 10 + this.hudOffset}, {8, 1, 136, 50 + this.hudOffset}, {8, 1, 120, 50 + this.hudOffset}};
      // One row per pose: {top, bottom, left, right} offsets from the player anchor. Pose 0 {-24,
      // -2, 6, 16} spans playerY-24 to playerY-2 and playerX+6 to playerX+16; the surfing poses 4
      // and 5 are wider.
      this.playerHitbox = new byte[][]{{-24, -2, 6, 16}, {-24, -2, 6, 16}, {-19, -2, 6, 16}, {-26, -2, 6, 16}, {-26, -2, 10, 20}, {-26, -2, 10, 20}, {-26, 0, 3, 18}, {-19, -2, 6, 16}};
      // Same layout, used by collectPickups. Its box sits lower, from 19
      // above the anchor to 7 below it for most poses.
      this.pickupHitbox = new byte[][]{{-19, 7, 7, 14}, {-19, 7, 7, 14}, {-19, 7, 7, 14}, {-19, 7, 7, 14}, {-26, 7, 7, 14}, {-26, 7, 7, 14}, {-19, 7, 7, 14}, {-19, 7, 7, 14}};
      this.tileWidth = 16;
      this.tileHeight = 16;
      // Per level, the collision values that block movement; on level 4, for example, values 0 to
      // 3 are solid.
      this.blockingTiles = new byte[][]{{0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1}};
      // Per level: {mapCols, mapRows, tile image count, overlay image count, start cameraX, start
      // cameraY}. Start cameras put some levels at a map end: level 10 starts at x 1104 = 80*16 -
      // 176, the right edge of its 80-column map, and level 3 at y 432 = 40*16 - 208, the bottom.
      this.levelBounds = new int[][]{{80, 8, 0, 8, 0, 0 - this.hudOffset}, {80, 8, 4, 13, 0, 0 - this.hudOffset}, {16, 40, 39, 9, 0, 512 - this.hudOffset}, {24, 32, 19, 14, 0, 384 - this.hudOffset}, {11, 13, 19, 14, 0, 0}, {40, 16, 19, 14, 464, 0}, {32, 16, 39, 9, 336, 0}, {80, 8, 4, 13, 1104, 0 - this.hudOffset}, {11, 13, 4, 13, 0, 0}, {80, 8, 0, 8, 1104, 0 - this.hudOffset}};
      // Per level, the inclusive range of collision values that are pickups, always the last six
      // overlay images. Level 1 has 8 overlays, giving 2..7; level 4 has 14, giving 8..13.
      this.pickupRange = new byte[][]{{2, 7}, {7, 12}, {3, 8}, {8, 13}, {8, 13}, {8, 13}, {3, 8}, {7, 12}, {7, 12}, {2, 7}};
      // Three bullet slots: [0] image (1 when powered up), [1] and [2] screen position, [3] to [6]
      // world hitbox left, right, top, bottom, [7] active flag, [8] spin phase 1..4, [9] direction
      // (0 right, 1 left), [10] rise exponent, [11] fall exponent.
      this.bullets = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
      this.bulletImages = new Image[2];
      this.powerShot = false;
      this.frameIdle = 0;
      this.frameWalk1 = 1;
      this.frameWalk2 = 2;
      this.frameWalk3 = 3;
      this.frameShoot = 4;
      this.frameJump = 5;
      this.frameFall = 6;
      this.frameCrouch = 7;
      this.frameDead = 8;
      this.frameCry = 9;
      this.frameSurf = 10;
      this.frameSurfAlt = 11;
      // Image numbers per enemy type; type 5, for instance, animates through /enemies/11.png to
      // /enemies/15.png.
      this.frameSequences = new byte[][]{{6, 7}, {2, 3}, {0, 1}, {4, 5}, {8, 9, 10}, {11, 12, 13, 14, 15}, {16, 17, 18, 19, 20}, {22, 23, 24}, {25, 26, 27, 15}, {28}, {29}, {30}};
      // Enemy types whose images each level loads, indexed by levelId - 1; drawSprite looks up a
      // sprite's type in this list.
      this.levelEnemyTypes = new byte[][]{{0}, {2, 3, 4, 1, 11}, {7, 3, 1, 2}, {8, 3, 1, 4, 7, 10}, {5}, {7, 3, 0, 4}, {4, 7, 3, 2, 1, 10}, {2, 3, 4, 1, 11, 10}, {6, 9, 11}, new byte[0]};
      this.levelId = 1;
      this.titleOffset = 20;
      this.levelTitles = new String[]{"\u6d77\u5578\u88ad\u6765", "\u79bb\u5f00\u9669\u6ee9", "\u9003\u5f80\u9ad8\u5c71", "\u53d1\u73b0\u53e4\u5821", "\u53e4\u5821\u6076\u6218", "\u9003\u51fa\u9669\u5883", "\u9ad8\u5c71\u7f8e\u666f", "\u91cd\u8fd4\u6c99\u6ee9", "\u7bee\u7403\u660e\u661f", "\u8e0f\u6d6a\u800c\u53bb"};
      this.levelSubtitles = new String[]{"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173", "\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173"};
      this.maxHealth = 26;
      this.health = this.maxHealth;
      this.flashColors = new int[]{-1222, -1222, -1222, -1222};
      this.digitKeys = new int[]{49, 51, 55, 57};
      this.spareFlag = false;
      this.extraCount = 0;
      this.extraOffset = 0;
      this.midlet = midlet;
   }

   /**
    * Runs once from state 10. It reads saved progress so the continue screen starts on level 1
    * when anything is saved, then loads the player and bullet images and the shot sound.
    */
   private final void initResources() throws Exception {
      this.loadRecord();
      if (this.savedLevel > 0) {
         this.selectedLevel = 1;
      }

      this.loadPlayerAssets();
      this.shotSound = this.loadSound("/shot.wav");
   }

   /**
    * Builds the level for the current attempt, and the order matters. initLevelState must run
    * first because it turns triesLeft from 0 to 3, and loadLevel, initSprites and
    * initLevelObjects load images only when it is 3. On retries, levels 5 and 9 skip initSprites,
    * so the boss keeps its position and its remaining hpBar.
    */
   private void resetLevel() throws Exception {
      this.frameCounter = -1;
      this.health = this.maxHealth;
      this.levelCleared = false;
      this.initLevelState();
      this.loadLevel(this.levelId);

      // Frees every bullet slot so shots from an earlier attempt do not carry over.
      for(byte index = 0; index < this.bullets.length; ++index) {
         this.bullets[index][7] = 0;
      }

      if (this.triesLeft == 3) {
         this.initSprites();
      } else if (this.levelId != 5 && this.levelId != 9) {
         this.initSprites();
      }

      this.initLevelObjects();
   }

   /**
    * Each call starts a new thread on run. The loop ends only when exitRequested becomes true, not
    * when stopLoop drops the reference.
    */
   public final void startLoop() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void stopLoop() {
      this.gameThread = null;
      System.gc();
   }

   /**
    * Draws the screen for gameState. run follows each repaint with serviceRepaints, so painting
    * finishes before the next update. Any exception turns the screen into the error view (message,
    * errorCode and statusMessage) and sets state 99. The soft-key icons are always drawn last,
    * outside the try.
    */
   protected final void paint(Graphics graphics) {
      try {
         switch(this.gameState) {
         case 0:
            // In state 0, paint itself moves the game on to state 10 after showing the logo. The
            // two-second sleep in run after this paint keeps the logo visible.
            this.drawImage(graphics, this.loadImage("/logo.png"), 88, 104, 1 | 2);
            this.gameState = this.stateInit;
            ++this.tickCount;
            break;
         case 20:
            switch(this.menuMode) {
            case 0:
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if (this.coverImage != null) {
                  this.drawImage(graphics, this.coverImage, 0, 0, 20);
               }

               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               graphics.setColor(4986634);
               // The highlighted carousel label is centred at the bottom of the cover image.
               if (this.menuIndex == 0) {
                  graphics.drawString("\u5f00\u59cb\u6e38\u620f", 88, 193, 32 | 1);
               } else if (this.menuIndex == 4) {
                  graphics.drawString("\u5173   \u4e8e", 88, 193, 32 | 1);
               } else if (this.menuIndex == 2) {
                  graphics.drawString("\u5e2e   \u52a9", 88, 193, 32 | 1);
               } else if (this.menuIndex == 5) {
                  graphics.drawString("\u9000   \u51fa", 88, 193, 32 | 1);
               } else if (this.menuIndex == 3) {
                  graphics.drawString("\u97f3   \u6548", 88, 193, 32 | 1);
               } else if (this.menuIndex == 1) {
                  graphics.drawString("\u7ee7   \u7eed", 88, 193, 32 | 1);
               }

               // A left or right press in the previous frame nudges that arrow one pixel outward
               // for this single frame.
               if (this.rightPressed) {
                  this.drawImage(graphics, this.arrowImage, 130, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 47, 198, 8 | 32, this.flipH);
               } else if (this.leftPressed) {
                  this.drawImage(graphics, this.arrowImage, 129, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 46, 198, 8 | 32, this.flipH);
               } else {
                  this.drawImage(graphics, this.arrowImage, 129, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 47, 198, 8 | 32, this.flipH);
               }

               this.rightPressed = false;
               this.leftPressed = false;
               break;
            case 1:
               String[] aboutLines = new String[]{"\u5e94\u7528\u540d\u79f0\uff1a", "\u793a\u4f8b-\u5192\u9669\u5c9b2\u5927\u6d77\u5578", "\u7248\u672c:", "V1.0", "\u4ee3\u7406\u53d1\u884c\uff1a", "Example Publisher", "\u5185\u5bb9\u63d0\u4f9b\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd:", "000-000-0000", "\u90ae\u7bb1\uff1a", "support@publisher.example"};
               graphics.setColor(14402208);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               graphics.setColor(4986634);
               // measureText must run first because it sets menuPageCount, which decides which
               // paging arrows drawText shows.
               this.measureText(aboutLines, 8, 7, 170, 194, this.smallFont);
               this.drawText(aboutLines, 8, 7, 170, 194, this.smallFont, graphics);
               break;
            case 2:
               graphics.setColor(14402208);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               graphics.setFont(this.smallFont);
               graphics.setColor(4986634);
               graphics.drawString("5/OK\u952e:                     ", 6, 6, 16 | 4);
               graphics.drawString("\u653b\u51fb", 89, 6, 16 | 4);
               graphics.drawString("6/\u53f3:  ", 6, 24, 16 | 4);
               graphics.drawString("\u524d\u8fdb", 89, 24, 16 | 4);
               graphics.drawString("4/\u5de6:       ", 6, 42, 16 | 4);
               graphics.drawString("\u540e\u9000", 89, 42, 16 | 4);
               graphics.drawString("2/\u4e0a:      ", 6, 60, 16 | 4);
               graphics.drawString("\u8df3", 89, 60, 16 | 4);
               graphics.drawString("8/\u4e0b:        ", 6, 78, 16 | 4);
               graphics.drawString("\u4e0b\u8e72", 89, 78, 16 | 4);
               graphics.drawString("1/3/7/9:       ", 6, 96, 16 | 4);
               graphics.drawString("\u524d\u8df3", 89, 96, 16 | 4);
               graphics.drawString("\u8e72+\u524d\u8df3:         ", 6, 114, 16 | 4);
               graphics.drawString("\u66f4\u8fdc\u66f4\u7075\u6d3b", 89, 114, 16 | 4);
               break;
            case 3:
               graphics.setColor(14402208);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.drawImage(graphics, this.noteImage, 88, 104, 1 | 2);
               graphics.setColor(16777215);
               graphics.drawString("\u97f3\u4e50\u5f00\u5173", 88, 52, 16 | 1);
               // The selected option is drawn twice, one pixel apart, in yellow so it looks bold.
               if (this.soundOn == 1) {
                  graphics.setColor(16776960);
                  graphics.drawString("\u5f00", 38, 98, 4 | 16);
                  graphics.drawString("\u5f00", 39, 98, 4 | 16);
                  graphics.setColor(16777215);
                  graphics.drawString("\u5173", 138, 98, 8 | 16);
               } else {
                  graphics.setColor(16777215);
                  graphics.drawString("\u5f00", 38, 98, 4 | 16);
                  graphics.setColor(16776960);
                  graphics.drawString("\u5173", 138, 98, 8 | 16);
                  graphics.drawString("\u5173", 139, 98, 8 | 16);
               }
               break;
            case 5:
               // With neither help nor the quit dialog open, the paused level is drawn under a
               // framed box, and the highlighted item uses a different colour.
               if (!this.helpOpen && !this.confirmOpen) {
                  this.drawScene(graphics);
                  graphics.setFont(this.smallFont);
                  graphics.setColor(209412);
                  graphics.drawRect(53, 24, 68, 63);
                  graphics.setColor(209412);
                  graphics.drawRect(54, 25, 66, 61);
                  graphics.setColor(687373);
                  graphics.fillRect(55, 26, 65, 60);
                  if (this.subMenuIndex == 0) {
                     graphics.setColor(8322306);
                     graphics.drawString("\u56de\u5230\u6e38\u620f", 88, 32, 16 | 1);
                     graphics.setColor(16777215);
                     graphics.drawString("\u5e2e\u52a9", 88, 50, 16 | 1);
                     graphics.drawString("\u4e3b\u83dc\u5355", 88, 68, 16 | 1);
                  } else if (this.subMenuIndex == 1) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u56de\u5230\u6e38\u620f", 88, 32, 16 | 1);
                     graphics.setColor(8322306);
                     graphics.drawString("\u5e2e\u52a9", 88, 50, 16 | 1);
                     graphics.setColor(16777215);
                     graphics.drawString("\u4e3b\u83dc\u5355", 88, 68, 16 | 1);
                  } else if (this.subMenuIndex == 2) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u56de\u5230\u6e38\u620f", 88, 32, 16 | 1);
                     graphics.setColor(16777215);
                     graphics.drawString("\u5e2e\u52a9", 88, 50, 16 | 1);
                     graphics.setColor(8322306);
                     graphics.drawString("\u4e3b\u83dc\u5355", 88, 68, 16 | 1);
                  }
               } else if (this.helpOpen) {
                  graphics.setColor(14402208);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setFont(this.smallFont);
                  graphics.setColor(4986634);
                  graphics.drawString("5/OK\u952e:                     ", 6, 6, 16 | 4);
                  graphics.drawString("\u653b\u51fb", 89, 6, 16 | 4);
                  graphics.drawString("6/\u53f3:  ", 6, 24, 16 | 4);
                  graphics.drawString("\u524d\u8fdb", 89, 24, 16 | 4);
                  graphics.drawString("4/\u5de6:       ", 6, 42, 16 | 4);
                  graphics.drawString("\u540e\u9000", 89, 42, 16 | 4);
                  graphics.drawString("2/\u4e0a:      ", 6, 60, 16 | 4);
                  graphics.drawString("\u8df3", 89, 60, 16 | 4);
                  graphics.drawString("8/\u4e0b:        ", 6, 78, 16 | 4);
                  graphics.drawString("\u4e0b\u8e72", 89, 78, 16 | 4);
                  graphics.drawString("1/3/7/9:       ", 6, 96, 16 | 4);
                  graphics.drawString("\u524d\u8df3", 89, 96, 16 | 4);
                  graphics.drawString("\u8e72+\u524d\u8df3:         ", 6, 114, 16 | 4);
                  graphics.drawString("\u66f4\u8fdc\u66f4\u7075\u6d3b", 89, 114, 16 | 4);
               } else if (this.confirmOpen) {
                  this.drawScene(graphics);
                  graphics.setColor(209412);
                  graphics.drawRect(42, 66, 90, 26);
                  graphics.setColor(209412);
                  graphics.drawRect(43, 67, 88, 24);
                  graphics.setColor(687373);
                  graphics.fillRect(44, 68, 87, 23);
                  if (this.confirmYes) {
                     graphics.setColor(8322306);
                     graphics.drawString("\u786e\u5b9a", 58, 73, 16 | 1);
                     graphics.drawString("\u786e\u5b9a", 59, 73, 16 | 1);
                     graphics.setColor(16777215);
                     graphics.drawString("\u53d6\u6d88", 117, 73, 16 | 1);
                  } else {
                     graphics.setColor(16777215);
                     graphics.drawString("\u786e\u5b9a", 58, 73, 16 | 1);
                     graphics.setColor(8322306);
                     graphics.drawString("\u53d6\u6d88", 117, 73, 16 | 1);
                     graphics.drawString("\u53d6\u6d88", 118, 73, 16 | 1);
                  }
               }
               break;
            case 6:
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if (this.coverImage != null) {
                  this.drawImage(graphics, this.coverImage, 0, 0, 20);
               }

               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               graphics.setColor(4986634);
               // With nothing saved the label is fixed; otherwise the title of the selected level
               // is shown, with selectedLevel being 1-based.
               if (this.savedLevel == 0) {
                  graphics.drawString("\u65e0\u5b58\u6863", 88, 193, 32 | 1);
               } else {
                  graphics.drawString(this.levelTitles[this.selectedLevel - 1], 88, 193, 32 | 1);
               }

               if (this.rightPressed) {
                  this.drawImage(graphics, this.arrowImage, 130, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 47, 198, 8 | 32, this.flipH);
               } else if (this.leftPressed) {
                  this.drawImage(graphics, this.arrowImage, 129, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 46, 198, 8 | 32, this.flipH);
               } else {
                  this.drawImage(graphics, this.arrowImage, 129, 198, 4 | 32);
                  this.drawImageTransformed(graphics, this.arrowImage, 47, 198, 8 | 32, this.flipH);
               }

               this.rightPressed = false;
               this.leftPressed = false;
            }
            break;
         case 30:
            graphics.setColor(139161);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16777215);
            graphics.setFont(this.smallFont);
            // With hudOffset 80 the title sits at y 90 and the subtitle at y 65.
            graphics.drawString(this.levelTitles[this.levelId - 1], 88, 50 + this.hudOffset / 4 + 20, 1 | 16);
            graphics.drawString(this.levelSubtitles[this.levelId - 1], 88, 50 + this.hudOffset / 4 - 5, 1 | 16);
            this.drawLoading(graphics);
            break;
         case 40:
            this.drawScene(graphics);
            break;
         case 50:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            break;
         case 70:
            graphics.setColor(139161);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Moves all ending text up by 2*endingTimer pixels. At endingTimer 150 the last line,
            // set at 305, is drawn at y 5. The matching translate afterwards keeps the soft-key
            // icons in place.
            graphics.translate(0, -2 * this.endingTimer);
            graphics.setColor(15070021);
            graphics.setFont(this.smallFont);
            graphics.drawString("\u606d\u559c\u60a8", 17, 45, 0);
            graphics.drawString("\u5706\u6ee1\u5b8c\u6210\u5192\u9669\u5c9b\u4e4b\u65c5\uff01", 17, 70, 0);
            graphics.drawString("\u9e23\u8c22\uff1a", 17, 120, 0);
            graphics.drawString("\u5f20\u4e09", 17, 145, 0);
            graphics.drawString("\u674e\u56db", 17, 170, 0);
            graphics.drawString("\u738b\u4e94", 17, 195, 0);
            graphics.drawString("\u8d75\u516d", 17, 220, 0);
            graphics.drawString("\u611f\u8c22\u60a8\u4f7f\u7528\u793a\u4f8b\u4ea7\u54c1", 17, 255, 0);
            graphics.drawString("\u66f4\u591a\u6e38\u620f\u8bf7\u53c2\u89c1", 17, 280, 0);
            graphics.drawString("www.games.example", 17, 305, 0);
            graphics.translate(0, 2 * this.endingTimer);
            break;
         case 80:
            this.drawSplash(graphics);
            break;
         case 99:
            graphics.drawString(this.errorLine1, 2, 20, 20);
            graphics.drawString(this.errorLine2, 2, 40, 20);
            graphics.drawString(this.statusMessage, 2, 60, 20);
         }
      } catch (Exception e) {
         graphics.setColor(0);
         // The error view draws in black; the paint prefix "p:" tells it apart from loop errors,
         // which use "r:".
         this.errorLine1 = new StringBuffer().append("p:").append(e.toString()).toString();
         this.errorLine2 = new StringBuffer().append("Err=").append(this.errorCode).toString();
         graphics.drawString(this.errorLine1, 2, 20, 20);
         graphics.drawString(this.errorLine2, 2, 40, 20);
         graphics.drawString(this.statusMessage, 2, 60, 20);
         this.gameState = this.errorState;
         e.printStackTrace();
      }

      this.drawButtons(graphics);
   }

   /**
    * Draws one play frame from back to front: backdrop, tile layer through a camera translation,
    * per-level foreground ornaments, on-screen hazards, boss bar, player, bullets and HUD. While
    * levelEndPending is set it only fills the screen.
    */
   void drawScene(Graphics graphics) throws Exception {
      if (!this.levelEndPending) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Levels 3 to 7 have no backdrop, so the black fill stays behind the tiles.
         if (this.levelId != 2 && this.levelId != 8 && this.levelId != 9) {
            if (this.levelId == 1 || this.levelId == 10) {
               // The sky image is drawn twice, side by side, to cover the screen width.
               this.drawImage(graphics, this.levelImages[6], this.ornamentPositions[6][0], this.ornamentPositions[6][1], 0);
               this.drawImage(graphics, this.levelImages[6], this.ornamentPositions[6][0] + this.levelImages[6].getWidth(), this.ornamentPositions[6][1], 0);

               // A strip of 16 px pieces from column -1 to 11. Its x offset wraps within one tile
               // width as the camera scrolls, and the extra column covers the gap at the left.
               for(byte column = -1; column < this.screenWidth / this.tileWidth + 1; ++column) {
                  this.drawImage(graphics, this.levelImages[8], this.ornamentPositions[8][0] + column * this.tileWidth, this.ornamentPositions[8][1], 4 | 32);
               }

               // frameCounter % 4 < 2 switches between two images every two frames.
               if (this.frameCounter % 4 < 2) {
                  this.drawImage(graphics, this.levelImages[0], this.ornamentPositions[0][0], this.ornamentPositions[0][1], 0);
               } else {
                  this.drawImage(graphics, this.levelImages[1], this.ornamentPositions[1][0], this.ornamentPositions[1][1], 0);
               }

               this.drawImage(graphics, this.levelImages[3], this.ornamentPositions[3][0], this.ornamentPositions[3][1], 0);
               this.drawImage(graphics, this.levelImages[4], this.ornamentPositions[4][0], this.ornamentPositions[4][1], 0);
            }
         } else {
            this.drawImage(graphics, this.levelImages[6], this.ornamentPositions[6][0], this.ornamentPositions[6][1], 0);
            this.drawImage(graphics, this.levelImages[6], this.ornamentPositions[6][0] + this.levelImages[6].getWidth(), this.ornamentPositions[6][1], 0);
            if (this.frameCounter % 4 < 2) {
               this.drawImage(graphics, this.levelImages[0], this.ornamentPositions[0][0], this.ornamentPositions[0][1], 0);
            } else {
               this.drawImage(graphics, this.levelImages[1], this.ornamentPositions[1][0], this.ornamentPositions[1][1], 0);
            }

            this.drawImage(graphics, this.levelImages[3], this.ornamentPositions[3][0], this.ornamentPositions[3][1], 0);
            this.drawImage(graphics, this.levelImages[4], this.ornamentPositions[4][0], this.ornamentPositions[4][1], 0);
         }

         // Tiles are in world coordinates, so the graphics are translated by the negative camera
         // and restored right after; the remaining layers here use screen coordinates unless a
         // case translates again.
         graphics.translate(-this.cameraX, -this.cameraY);
         this.drawTiles(graphics);
         graphics.translate(this.cameraX, this.cameraY);
         switch(this.levelId) {
         case 1:
         case 10:
            if (this.levelId == 1) {
               if (this.frameCounter % 4 < 2) {
                  this.drawImage(graphics, this.levelImages[2], this.ornamentPositions[2][0], this.ornamentPositions[2][1], 4 | 32);
               } else {
                  this.drawImage(graphics, this.levelImages[5], this.ornamentPositions[5][0], this.ornamentPositions[5][1], 4 | 32);
               }
            } else if (this.levelId == 10) {
               if (this.frameCounter % 4 < 2) {
                  // Level 10 mirrors level 1's foreground decorations.
                  this.drawImageTransformed(graphics, this.levelImages[2], this.ornamentPositions[2][0], this.ornamentPositions[2][1], 4 | 32, this.flipH);
               } else {
                  this.drawImageTransformed(graphics, this.levelImages[5], this.ornamentPositions[5][0], this.ornamentPositions[5][1], 4 | 32, this.flipH);
               }
            }

            if (this.levelId == 1) {
               this.drawImage(graphics, this.levelImages[7], this.ornamentPositions[7][0], this.ornamentPositions[7][1], 4 | 32);
            } else if (this.levelId == 10) {
               this.drawImageTransformed(graphics, this.levelImages[7], this.ornamentPositions[7][0], this.ornamentPositions[7][1], 4 | 32, this.flipH);
            }
            break;
         case 2:
         case 8:
         case 9:
            if (this.levelId == 9) {
               this.drawImage(graphics, this.levelImages[7], this.ornamentPositions[7][0], this.ornamentPositions[7][1], 4 | 32);
               break;
            }

            // Exit markers are in world coordinates and shake by frameCounter % 3 - 1, i.e. -1, 0
            // or +1 px. Each is drawn only while the camera rests at the scroll end where the
            // marker stands.
            if (this.levelId == 8 && this.cameraX == 0) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImageTransformed(graphics, this.levelImages[8], this.ornamentPositions[8][0] + (this.frameCounter % 3 - 1), this.ornamentPositions[8][1], 4 | 32, this.angle270);
               graphics.translate(this.cameraX, this.cameraY);
            } else if (this.levelId == 2 && this.cameraX == this.mapCols * this.tileWidth - this.screenWidth) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImageTransformed(graphics, this.levelImages[8], this.ornamentPositions[8][0] + (this.frameCounter % 3 - 1), this.ornamentPositions[8][1], 4 | 32, this.angle90);
               graphics.translate(this.cameraX, this.cameraY);
            }
            break;
         case 3:
            if (this.cameraY == 0) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImageTransformed(graphics, this.levelImages[0], this.ornamentPositions[0][0], this.ornamentPositions[0][1] + (this.frameCounter % 3 - 1), 4 | 32, this.angle180);
               graphics.translate(this.cameraX, this.cameraY);
            }
            break;
         case 4:
            if (this.cameraX == 0) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImageTransformed(graphics, this.levelImages[0], this.ornamentPositions[0][0] + (this.frameCounter % 3 - 1), this.ornamentPositions[0][1], 4 | 32, this.angle270);
               graphics.translate(this.cameraX, this.cameraY);
            }
            break;
         case 6:
            if (this.cameraX == 0 && this.cameraY == 4) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImage(graphics, this.levelImages[0], this.ornamentPositions[0][0], this.ornamentPositions[0][1] + (this.frameCounter % 3 - 1), 4 | 32);
               graphics.translate(this.cameraX, this.cameraY);
            }

            if (this.cameraX == this.mapCols * this.tileWidth - this.screenWidth) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImage(graphics, this.levelImages[1], this.ornamentPositions[1][0], this.ornamentPositions[1][1] + (this.frameCounter % 3 - 1), 4 | 32);
               graphics.translate(this.cameraX, this.cameraY);
            }
            break;
         case 7:
            if (this.cameraX == this.mapCols * this.tileWidth - this.screenWidth && this.cameraY > 41) {
               graphics.translate(-this.cameraX, -this.cameraY);
               this.drawImageTransformed(graphics, this.levelImages[0], this.ornamentPositions[0][0] + (this.frameCounter % 3 - 1), this.ornamentPositions[0][1], 4 | 32, this.angle90);
               graphics.translate(this.cameraX, this.cameraY);
            }
         }

         // Only hazards in state 1 (on screen) are drawn; drawSprite applies the camera
         // translation itself.
         if (this.hazards != null) {
            for(int index = 0; index < this.hazards.length; ++index) {
               if (this.hazards[index][7] == 1) {
                  this.drawSprite(graphics, this.hazards[index]);
               }
            }
         }

         // Boss levels show the boss hit points as a red bar hpBar pixels wide.
         if (this.levelId == 5) {
            graphics.setColor(16711680);
            graphics.fillRect(134, 3 + this.hudOffset / 10, this.hpBar, 3);
         } else if (this.levelId == 9) {
            graphics.setColor(16711680);
            graphics.fillRect(134, 3 + this.hudOffset / 10, this.hpBar, 3);
         }

         this.drawPlayer(graphics);

         for(int index = 0; index < this.bullets.length; ++index) {
            if (this.bullets[index][7] == 1) {
               this.drawBullet(graphics, this.bullets[index]);
            }
         }

         // The white rectangle covers the spent part of the bar from its right end at x 32. With
         // health 20 it is 6 px wide, from x 26 to 32; at full health 26 nothing is covered.
         this.drawImage(graphics, this.timebarImage, 3, 3 + this.hudOffset / 10, 20);
         graphics.setColor(16777215);
         graphics.fillRect(32 - (this.maxHealth - this.health), 5 + this.hudOffset / 10, this.maxHealth - this.health, 2);
         graphics.setColor(255, 66, 55);
         graphics.setFont(this.smallFont);
         graphics.drawString(new StringBuffer().append("x").append(this.triesLeft).toString(), 44, 3 + this.hudOffset / 10 - 8 + 7, 20);
         if (this.levelCleared) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setColor(139161);
            graphics.drawString("\u8fc7\u5173!", 88, 45 + this.hudOffset / 4, 16 | 1);
         }

      } else {
         graphics.setColor(139161);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }
   }

   /**
    * Fixed-step loop: handle input, advance according to gameState, repaint synchronously, then
    * sleep to fill a 90 ms frame. An exception switches to error state 99 and the loop continues.
    */
   public final void run() {
      long idleStart = 0L;
      long idleElapsed = 0L;

      while(!this.exitRequested) {
         try {
            long frameStart = System.currentTimeMillis();
            // keyHeld keeps handleInput running every frame while a key is down, which gives
            // continuous walking. inputPending also catches a press released before this frame
            // started.
            if (this.keyHeld || this.inputPending) {
               this.handleInput();
            }

            this.inputPending = false;
            switch(this.gameState) {
            case 0:
               this.repaint();
               this.serviceRepaints();
               // Holds the logo for two seconds; the paint triggered just above has already set
               // gameState to 10.
               Thread.sleep(2000L);
               break;
            case 10:
               this.initResources();
               this.gameState = this.stateMenu;
               this.bgColor = -16777216;
               break;
            case 20:
               if (this.menuMode == 0) {
                  ++this.menuTimer;
                  if (this.menuTimer % 2 == 0) {
                     ++this.menuPhase;
                  }

                  // Menu images are loaded lazily here because starting a level sets them to null
                  // to free memory.
                  if (this.coverImage == null) {
                     this.coverImage = this.loadImage("/cover.png");
                  }

                  if (this.noteImage == null) {
                     this.noteImage = this.loadImage("/note.png");
                  }

                  if (this.arrowImage == null) {
                     this.arrowImage = this.loadImage("/arrow1.png");
                  }
               }

               if (this.menuMode == 0) {
                  this.menuReady = true;
               }

               this.repaint();
               this.serviceRepaints();
               break;
            case 30:
               this.repaint();
               this.serviceRepaints();
               // Loading happens once, after the first intro repaint, so the title is on screen
               // during the blocking load.
               if (!this.loaded) {
                  this.resetLevel();
                  this.loaded = true;
               }

               // loadProgress grows by one per frame. drawLoading in paint sets loadDone once
               // 20*loadProgress reaches 88, i.e. at 5, and the next frame here switches to play.
               if (this.loaded) {
                  ++this.loadProgress;
               }

               if (this.loadDone) {
                  this.gameState = this.statePlay;
               }
               break;
            case 40:
               this.updateGame();
               this.repaint();
               this.serviceRepaints();
               // The level is left only after the player has walked off. Level 10 leads to the
               // ending, and every other level to the next intro.
               if (this.levelEndPending) {
                  this.unloadLevel();
                  ++this.levelId;
                  if (this.levelId > 10) {
                     this.gameState = this.stateEnding;
                     this.levelEndPending = false;
                  } else {
                     this.gameState = this.stateLevelIntro;
                     this.levelEndPending = false;
                  }
               }
               break;
            // Shows one black frame, then resets the main carousel to its first item.
            case 50:
               this.repaint();
               this.serviceRepaints();
               this.gameState = this.stateMenu;
               this.menuMode = 0;
               this.menuIndex = 0;
               this.bgColor = -16777216;
               this.menuFlag = 0;
               break;
            case 60:
               this.repaint();
               this.serviceRepaints();
               break;
            case 70:
               this.repaint();
               this.serviceRepaints();
               ++this.endingTimer;
               // 150 frames at 90 ms is about 13.5 s of scrolling before returning to the menu
               // with level 1 selected.
               if (this.endingTimer > 150) {
                  this.gameState = this.stateMenu;
                  this.menuMode = 0;
                  this.menuIndex = 0;
                  this.bgColor = -16777216;
                  this.levelId = 1;
                  this.endingTimer = 0;
               }
               break;
            case 80:
               this.repaint();
               this.serviceRepaints();
            }

            // With 30 ms of work the loop sleeps 60 ms; an overrun frame still sleeps 5 ms so
            // other threads get time.
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 90L) {
               Thread.sleep(90L - elapsed);
            } else {
               Thread.sleep(5L);
            }
         } catch (Exception e) {
            e.printStackTrace();
            this.errorLine1 = new StringBuffer().append("r:").append(e.toString()).toString();
            this.errorLine2 = new StringBuffer().append("Err=").append(this.errorCode).toString();
            this.gameState = this.errorState;
            this.repaint();
            this.serviceRepaints();
         }
      }

      this.midlet.exitGame();
   }

   /**
    * Records the key for the next frame. -4 and -3 are the right and left keys.
    */
   protected final void keyPressed(int keyCode) {
      if (keyCode == -4 || keyCode == KEY_NUM6) {
         this.rightPressed = true;
      } else if (keyCode == -3 || keyCode == KEY_NUM4) {
         this.leftPressed = true;
      }

      this.keyHeld = true;
      this.inputPending = true;
      this.lastKey = keyCode;
      this.keyPending = true;
   }

   /**
    * Any release clears keyHeld, even while another key is still down. Releasing left or right
    * starts the 6-frame window in which a jump still carries the player forward.
    */
   protected final void keyReleased(int keyCode) {
      this.keyHeld = false;
      if (keyCode == KEY_NUM6 || keyCode == -4 || keyCode == KEY_NUM4 || keyCode == -3) {
         this.jumpCarryTimer = 6;
      }

   }

   /**
    * Interprets lastKey for the current screen, once per frame, from run. Menu actions require
    * keyPending, so each press acts once. During play, movement keys ignore keyPending and repeat
    * every frame while held, but pause and throw need a fresh press. keyPending is always cleared
    * at the end.
    */
   final void handleInput() {
      switch(this.gameState) {
      case 99:
         if (this.lastKey == KEY_NUM0) {
            this.exitRequested = true;
         }
         // falls through to the menu handling
      case 20:
         if (this.keyPending) {
            switch(this.menuMode) {
            case 0:
               if (!this.menuReady) {
                  break;
               }

               // 4 or left and 6 or right rotate the carousel with wrap: moving left from 0 goes
               // to 5, and moving right from 5 goes to 0.
               if (this.lastKey == KEY_NUM4 || this.lastKey == -3) {
                  if (this.menuIndex == 0) {
                     this.menuIndex = 5;
                  } else {
                     --this.menuIndex;
                  }
               } else if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                  if (this.menuIndex == 5) {
                     this.menuIndex = 0;
                  } else {
                     ++this.menuIndex;
                  }
               } else if (this.lastKey == -6 || this.lastKey == KEY_NUM5) {
                  switch(this.menuIndex) {
                  case 0:
                     // The menu images are dropped to free memory before the level loads; state 20
                     // reloads them later.
                     this.gameState = this.stateLevelIntro;
                     this.coverImage = null;
                     this.menuBgImage = null;
                     this.arrowImage = null;
                     break;
                  case 1:
                     this.menuMode = 6;
                     break;
                  case 2:
                     this.menuMode = 2;
                     break;
                  case 3:
                     this.menuMode = 3;
                     break;
                  case 4:
                     this.menuMode = 1;
                     this.aboutScroll = 0;
                     break;
                  case 5:
                     this.exitRequested = true;
                  }
               }
               break;
            case 1:
               // Right soft key leaves the about screen and rewinds it to page 1. Keys 8 and 2
               // page down and up, clamped to 1..menuPageCount.
               if (this.lastKey == -7) {
                  this.menuMode = 0;
                  this.menuIndex = 0;
                  this.menuPage = 1;
               } else if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                  ++this.menuPage;
                  if (this.menuPage > this.menuPageCount) {
                     this.menuPage = this.menuPageCount;
                  }
               } else if ((this.lastKey == KEY_NUM2 || this.lastKey == -1) && --this.menuPage < 1) {
                  this.menuPage = 1;
               }
               break;
            case 2:
               if (this.lastKey == -7) {
                  this.menuMode = 0;
                  this.menuIndex = 0;
               }
               break;
            case 3:
               if (this.lastKey == KEY_NUM4 || this.lastKey == -3) {
                  this.soundOn = 1;
               } else if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                  this.soundOn = 0;
               } else if (this.lastKey == -6) {
                  this.menuMode = 0;
                  this.menuIndex = 0;
               } else if (this.lastKey == KEY_STAR) {
                  this.soundOn ^= 1;
               }
               break;
            case 5:
               if (!this.helpOpen && !this.confirmOpen) {
                  // In the pause menu, up or left moves up and down or right moves down, wrapping
                  // over the three items.
                  if (this.lastKey == KEY_NUM2 || this.lastKey == -1 || this.lastKey == -3) {
                     if (this.subMenuIndex == 0) {
                        this.subMenuIndex = 2;
                     } else {
                        --this.subMenuIndex;
                     }
                  } else if (this.lastKey == KEY_NUM8 || this.lastKey == -2 || this.lastKey == -4) {
                     if (this.subMenuIndex == 2) {
                        this.subMenuIndex = 0;
                     } else {
                        ++this.subMenuIndex;
                     }
                  } else if ((this.lastKey == -6 || this.lastKey == KEY_NUM5) && this.keyPending) {
                     switch(this.subMenuIndex) {
                     case 0:
                        // Resumes play directly, since the level was never unloaded while paused.
                        this.gameState = this.statePlay;
                        break;
                     case 1:
                        this.helpOpen = true;
                        break;
                     case 2:
                        this.confirmOpen = true;
                     }
                  }
               } else if (this.helpOpen) {
                  if ((this.lastKey == -7 || this.lastKey == KEY_NUM5) && this.keyPending) {
                     this.helpOpen = false;
                  }
               } else if (this.confirmOpen) {
                  if (this.lastKey == -3 || this.lastKey == KEY_NUM4) {
                     this.confirmYes = true;
                  } else if (this.lastKey == -4 || this.lastKey == KEY_NUM6) {
                     this.confirmYes = false;
                  } else if (this.lastKey == -6 || this.lastKey == KEY_NUM5) {
                     // Confirming the quit unloads the level, so the next start reloads everything
                     // from level 1.
                     if (this.confirmYes) {
                        this.subMenuIndex = 0;
                        this.confirmOpen = false;
                        this.confirmYes = false;
                        this.unloadLevel();
                        this.levelId = 1;
                        this.menuMode = 0;
                        this.menuIndex = 0;
                        this.bgColor = -16777216;
                     } else {
                        this.confirmOpen = false;
                        this.confirmYes = false;
                     }
                  }
               }
               break;
            case 6:
               // Level choice works only when progress exists; the right soft key always returns
               // to the carousel.
               if (this.savedLevel > 0) {
                  if (this.lastKey == -3 || this.lastKey == KEY_NUM4) {
                     if (--this.selectedLevel < 1) {
                        this.selectedLevel = 1;
                     }
                  } else if (this.lastKey == -4 || this.lastKey == KEY_NUM6) {
                     if (++this.selectedLevel > this.savedLevel) {
                        this.selectedLevel = this.savedLevel;
                     }
                  } else if ((this.lastKey == -6 || this.lastKey == KEY_NUM5) && this.selectedLevel > 0) {
                     this.powerShot = false;
                     this.levelId = this.selectedLevel;
                     this.gameState = this.stateLevelIntro;
                     this.coverImage = null;
                     this.menuBgImage = null;
                     this.arrowImage = null;
                  }
               }

               if (this.lastKey == -7) {
                  this.menuMode = 0;
                  this.menuIndex = 0;
               }
            }
         }
         break;
      case 40:
         if (!this.levelCleared) {
            switch(this.lastKey) {
            case -6:
               // The left soft key pauses the game: gameState goes to the menu while all level
               // data stays loaded under menuMode 5.
               if (this.keyPending) {
                  this.gameState = this.stateMenu;
                  this.menuMode = 5;
               }
               break;
            case -5:
            case KEY_NUM5:
               // Throws only on a fresh press and never while dying. The sound starts only when it
               // is enabled and the clip reports the stopped state (1), so a throw during playback
               // is silent.
               if (this.keyPending && this.playerState != 7) {
                  this.shotFired = true;
                  if (this.soundOn == 1 && this.shotSound.getState() == Sound.SOUND_STOPPED) {
                     this.shotSound.play(1);
                  }

                  // nextBullet moves through slots 0, 1, 2 on every press even when a slot is busy,
                  // so a press that lands on a bullet still in flight throws nothing.
                  if (this.bullets[this.nextBullet][7] == 0) {
                     this.spawnBullet(this.bullets[this.nextBullet]);
                     this.bullets[this.nextBullet][7] = 1;
                  }

                  ++this.nextBullet;
                  if (this.nextBullet >= this.bullets.length) {
                     this.nextBullet = 0;
                  }
               }
               break;
            case -4:
            case KEY_NUM6:
               // From idle or walking (off levels 1 and 10), a press toward the other side only
               // turns the player; a press in the facing direction starts a walk. In a squat it
               // sets longJump and either turns or starts a squat step (state 10).
               if (this.playerState != 0 && this.playerState != 1) {
                  if (this.playerState == 2 && this.levelId != 1 && this.levelId != 10) {
                     this.longJump = true;
                     if (this.playerFacing == this.facingLeft) {
                        this.playerFacing = this.facingRight;
                     } else {
                        this.playerState = 10;
                     }
                  }
               } else if (this.levelId != 1 && this.levelId != 10) {
                  if (this.playerFacing == this.facingLeft) {
                     this.playerFacing = this.facingRight;
                  } else {
                     this.playerState = 1;
                  }
               }
               break;
            case -3:
            case KEY_NUM4:
               if (this.playerState != 0 && this.playerState != 1) {
                  if (this.playerState == 2 && this.levelId != 1 && this.levelId != 10) {
                     this.longJump = true;
                     if (this.playerFacing == this.facingRight) {
                        this.playerFacing = this.facingLeft;
                     } else {
                        this.playerState = 10;
                     }
                  }
               } else if (this.levelId != 1 && this.levelId != 10) {
                  if (this.playerFacing == this.facingRight) {
                     this.playerFacing = this.facingLeft;
                  } else {
                     this.playerState = 1;
                  }
               }
               break;
            case -2:
            case KEY_NUM8:
               // Down starts a squat from idle, lasting about 11 frames unless another action ends
               // it.
               if (this.levelId != 1 && this.levelId != 10 && this.playerState == 0) {
                  this.playerState = 2;
                  this.squatTimer = 10;
               }
               break;
            case -1:
            case KEY_NUM2:
               // Up starts a normal jump from idle, surf or walk; from a squat or squat step it
               // starts state 9 instead.
               if (this.playerState == 0 || this.playerState == 4 || this.playerState == 1) {
                  this.playerState = 3;
                  this.jumpFrames = 5;
                  this.jumpDelta = 4;
               } else if (this.playerState == 2 || this.playerState == 10) {
                  this.playerState = 9;
                  this.jumpFrames = 5;
                  this.jumpDelta = 4;
               }
               break;
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9:
               // Diagonal digits 1, 3, 7 and 9: from a squat they start a long jump of 5 px per
               // frame forward; from idle, a jump with jumpCarryTimer 6, which moves 3 px per
               // frame forward.
               if (this.playerState == 2) {
                  this.playerState = 9;
                  this.jumpFrames = 5;
                  this.jumpDelta = 4;
                  this.longJump = true;
               } else if (this.playerState == 0) {
                  this.playerState = 3;
                  this.jumpFrames = 5;
                  this.jumpDelta = 4;
                  this.jumpCarryTimer = 6;
               }
            }
         }
      }

      this.keyPending = false;
   }

   /**
    * Loads the HUD bar, one image per pose and both bullet images. The name order fixes the pose
    * numbers used elsewhere, e.g. 2 squatting, 3 throwing, 4 and 5 surfing, 6 for dying.
    */
   private void loadPlayerAssets() throws Exception {
      this.timebarImage = this.loadImage("/timebar.png");
      String[] poseNames = new String[]{"STANDING", "WALKING", "SQUATING", "SHOTTING", "SURFING1", "SURFING2", "CRYING", "SQUATTING2"};
      this.playerImages = new Image[poseNames.length];

      for(int index = 0; index < this.playerImages.length; ++index) {
         this.playerImages[index] = this.loadImage(new StringBuffer().append("/player/").append(poseNames[index]).append(".png").toString());
      }

      // Bullet image 0 is the normal shot and 1 the powered-up shot.
      for(byte index = 0; index < this.bulletImages.length; ++index) {
         this.bulletImages[index] = this.loadImage(new StringBuffer().append("/bullet/banana").append(index).append(".png").toString());
      }

   }

   /**
    * Draws only a non-null image; a missing one is skipped and noted in statusMessage instead of
    * throwing.
    */
   void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
      if (image != null) {
         graphics.drawImage(image, x, y, anchor);
      } else {
         this.statusMessage = "\u753b\u56fe\u65f6\u56fe\u7247\u7a7a";
      }

   }

   // Retries until the image loads
   private Image loadImage(String path) {
      Image image = null;
      int retry;

      // Returns only once createImage succeeds, so the result is never null; each failed try is
      // printed and noted in statusMessage.
      do {
         try {
            image = Image.createImage(path);
            retry = 0;
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Image ").append(path).append(e).toString());
            this.statusMessage = "\u521b\u5efa\u65f6\u56fe\u7247\u7a7a";
            retry = 1;
         }
      } while(retry != 0);

      return image;
   }

   /**
    * Wakes dormant sprites (state 0) whose box, x to x+width and y-height to y, touches the
    * 176x208 view. Sprites leaving the view are retired: knocked-out ones become -1 for good,
    * living ones return to 0 and can wake again. Only state 1 sprites are updated and drawn.
    */
   void updateSpriteVisibility(int[][] sprites) {
      if (sprites != null) {
         for(int index = 0; index < sprites.length; ++index) {
            if (sprites[index][7] == 0) {
               if (this.cameraX + this.screenWidth >= sprites[index][1] && this.cameraX <= sprites[index][1] + sprites[index][3] && this.cameraY <= sprites[index][2] && this.cameraY + this.screenHeight >= sprites[index][2] - sprites[index][4]) {
                  sprites[index][7] = 1;
               }
            } else if (sprites[index][7] == 1 && (this.cameraX + this.screenWidth < sprites[index][1] || this.cameraX > sprites[index][1] + sprites[index][3] || this.cameraY > sprites[index][2] || this.cameraY + this.screenHeight < sprites[index][2] - sprites[index][4])) {
               if (sprites[index][8] == 0) {
                  sprites[index][7] = -1;
               } else {
                  sprites[index][7] = 0;
               }
            }
         }

      }
   }

   /**
    * Dispatches on behaviour [5]. Any sprite whose [8] is 0 (hit) runs launchSprite instead,
    * whatever its behaviour, and unknown behaviours do nothing.
    */
   void updateSprite(int[] sprite) {
      switch(sprite[5]) {
      case -1:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.idleSprite(sprite);
         }
         break;
      case 0:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.walkSprite(sprite);
         }
         break;
      case 1:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.patrolSprite(sprite);
         }
         break;
      case 2:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.floatSprite(sprite);
         }
         break;
      case 9:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.bobSprite(sprite);
         }
         break;
      case 15:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.wanderSprite(sprite);
         }
         break;
      case 16:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.paceSprite(sprite);
         }
         break;
      case 17:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.shootSprite(sprite);
         }
         break;
      case 18:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.arcSprite(sprite);
         }
         break;
      case 19:
         if (sprite[8] == 0) {
            this.launchSprite(sprite);
         } else {
            this.bounceSprite(sprite);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Behaviour -1, used by pickups: they stay where they are.
    */
   void idleSprite(int[] sprite) {
   }

   /**
    * Moves 2 px every other frame, leftward when [6] is 0 and rightward otherwise. It keeps going
    * only while the tile at its foot just ahead is solid and the tile one row above is not, so it
    * turns back at ledges and walls. The frame toggles between 0 and 1 every frame.
    */
   void walkSprite(int[] sprite) {
      if (this.frameCounter % 2 == 0) {
         if (sprite[6] == 0) {
            // Probes one pixel beyond the leading edge, at the bottom row and one tile above it.
            int groundTile = this.getCollisionTile(sprite[1] - 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] - 1, sprite[2] - this.tileHeight);
            if (this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               sprite[1] -= 2;
            } else {
               sprite[6] = this.flipH;
            }
         } else {
            int groundTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2] - this.tileHeight);
            if (this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               sprite[1] += 2;
            } else {
               sprite[6] = 0;
            }
         }
      }

      if (sprite[11] == 1) {
         sprite[11] = 0;
      } else if (sprite[11] == 0) {
         sprite[11] = 1;
      }

   }

   /**
    * The same ledge-and-wall turning walk, but only every sixth frame and 1 px at a time, cycling
    * through all frames of its type.
    */
   void patrolSprite(int[] sprite) {
      if (this.frameCounter % 6 == 0) {
         ++sprite[11];
         if (sprite[11] >= this.frameSequences[sprite[0]].length) {
            sprite[11] = 0;
         }

         if (sprite[6] == 0) {
            int groundTile = this.getCollisionTile(sprite[1] - 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] - 1, sprite[2] - this.tileHeight);
            if (this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               --sprite[1];
            } else {
               sprite[6] = this.flipH;
            }
         } else {
            int groundTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2] - this.tileHeight);
            if (this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               ++sprite[1];
            } else {
               sprite[6] = 0;
            }
         }
      }

   }

   /**
    * Flies 3 px per frame left (facing 0) or right (8192), ignoring tiles. Vertically it has a 1
    * in 8 chance to rise 5 px, otherwise a 1 in 5 chance to sink 5 px. Outside level 6, after a
    * rise a bottom below y 100 is pulled up to 100.
    */
   void floatSprite(int[] sprite) {
      if (this.frameCounter % 6 == 0) {
         ++sprite[11];
         if (sprite[11] >= this.frameSequences[sprite[0]].length) {
            sprite[11] = 0;
         }
      }

      if (sprite[6] == 0) {
         sprite[1] -= 3;
      } else if (sprite[6] == this.flipH) {
         sprite[1] += 3;
      }

      if (this.randomInt(8) == 5) {
         sprite[2] -= 5;
         if (this.levelId != 6 && sprite[2] > 100) {
            sprite[2] = 100;
         }
      } else if (this.randomInt(5) == 2) {
         sprite[2] += 5;
      }

   }

   /**
    * Moves only during the first 8 frames of every 35-frame cycle, one pixel per frame: down while
    * [6] is 0 until its bottom passes 95, then up while [6] is 180 until it goes above 74. Because
    * [6] is also the draw transform, it is drawn rotated 180 degrees on the way up.
    */
   void bobSprite(int[] sprite) {
      if (this.frameCounter % 35 < 8) {
         ++sprite[11];
         if (sprite[11] >= this.frameSequences[sprite[0]].length) {
            sprite[11] = 0;
         }
      }

      if (this.frameCounter % 35 >= 0 && this.frameCounter % 35 < 8) {
         if (sprite[6] == 0) {
            ++sprite[2];
            if (sprite[2] > 95) {
               --sprite[2];
               sprite[6] = this.angle180;
            }
         } else if (sprite[6] == this.angle180) {
            --sprite[2];
            if (sprite[2] < 74) {
               ++sprite[2];
               sprite[6] = 0;
            }
         }
      }

   }

   /**
    * Walks like walkSprite but also stops at the map's left and right edges. On odd frames there
    * is about a 1 in 20 chance of showing the second-to-last frame for a moment.
    */
   void wanderSprite(int[] sprite) {
      if (this.frameCounter % 2 == 0) {
         if (sprite[11] != 0 && sprite[11] != 1) {
            sprite[11] = 0;
         } else if (sprite[11] == 1) {
            sprite[11] = 0;
         } else if (sprite[11] == 0) {
            sprite[11] = 1;
         }

         if (sprite[6] == 0) {
            int groundTile = this.getCollisionTile(sprite[1] - 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] - 1, sprite[2] - this.tileHeight);
            if (sprite[1] > 0 && this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               sprite[1] -= 2;
            } else {
               sprite[6] = this.flipH;
            }
         } else {
            int groundTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2]);
            int frontTile = this.getCollisionTile(sprite[1] + sprite[3] + 1, sprite[2] - this.tileHeight);
            if (sprite[1] < this.mapCols * this.tileWidth && this.containsByte(this.blockingTiles[this.levelId - 1], groundTile) && !this.containsByte(this.blockingTiles[this.levelId - 1], frontTile)) {
               sprite[1] += 2;
            } else {
               sprite[6] = 0;
            }
         }
      } else if (this.random.nextInt() % 20 == 0) {
         sprite[11] = this.frameSequences[sprite[0]].length - 2;
      }

   }

   /**
    * Level 5 boss (behaviour 16). A turnCount that is a multiple of 3 gives a slow pass of 3 px
    * every other frame; other values give a fast pass of 5 px every frame. At a screen edge it
    * turns, counts a pass and pauses 4 or 6 frames, flipping between frames 2 and 3 every other
    * frame. The level's map is 176 px wide with the camera at 0, so world x equals screen x here.
    */
   void paceSprite(int[] sprite) {
      if (this.turnTimer == 0) {
         if (this.turnCount % 3 == 0) {
            if (this.frameCounter % 2 == 0) {
               ++sprite[11];
               // Only the first length - 3 frames are walking frames, i.e. 0 and 1 for this boss's
               // five-frame type.
               if (sprite[11] >= this.frameSequences[sprite[0]].length - 3) {
                  sprite[11] = 0;
               }

               if (sprite[6] == 0) {
                  sprite[1] -= 3;
                  if (sprite[1] <= 0) {
                     sprite[6] = this.flipH;
                     ++this.turnCount;
                     this.turnTimer = 4;
                  }
               } else {
                  if (this.turnCount % 3 == 0) {
                     sprite[1] += 3;
                  }

                  if (sprite[1] + sprite[3] >= this.screenWidth) {
                     ++this.turnCount;
                     sprite[6] = 0;
                     this.turnTimer = 4;
                  }
               }
            }
         } else {
            ++sprite[11];
            if (sprite[11] >= this.frameSequences[sprite[0]].length - 3) {
               sprite[11] = 0;
            }

            if (sprite[6] == 0) {
               sprite[1] -= 5;
               if (sprite[1] <= 0) {
                  sprite[6] = this.flipH;
                  ++this.turnCount;
                  this.turnTimer = 6;
               }
            } else {
               sprite[1] += 5;
               if (sprite[1] + sprite[3] >= this.screenWidth) {
                  ++this.turnCount;
                  sprite[6] = 0;
                  this.turnTimer = 6;
               }
            }
         }
      } else if (this.frameCounter % 2 == 0) {
         if (sprite[11] != 3 && sprite[11] != 2) {
            sprite[11] = 3;
         }

         if (sprite[11] == 2) {
            sprite[11] = 3;
         } else if (sprite[11] == 3) {
            sprite[11] = 2;
         }

         --this.turnTimer;
      }
   }

   /**
    * Level 9 boss (behaviour 17); hazards[1] is its projectile. When turnCount is a multiple of 3
    * it runs 4 px per frame and turns at edges without stopping. Otherwise it moves 3 px every
    * other frame, and reaching an edge starts an 8-frame pause. From turnCount 1: slow pass, edge
    * makes 2 and an arcing throw; slow pass, edge makes 3 and a bouncing lob; fast pass makes 4;
    * then the cycle repeats.
    */
   void shootSprite(int[] sprite) {
      if (this.turnTimer == 0) {
         if (this.turnCount % 3 == 0) {
            if (sprite[11] != 0 && sprite[11] != 1) {
               sprite[11] = 1;
            } else if (sprite[11] == 1) {
               sprite[11] = 0;
            } else if (sprite[11] == 0) {
               sprite[11] = 1;
            }

            if (sprite[6] == 0) {
               sprite[1] -= 4;
               if (sprite[1] <= 0) {
                  sprite[6] = this.flipH;
                  ++this.turnCount;
                  sprite[11] = 0;
               }
            } else {
               sprite[1] += 4;
               if (sprite[1] + sprite[3] >= this.screenWidth) {
                  sprite[6] = 0;
                  ++this.turnCount;
                  sprite[11] = 0;
               }
            }
         } else if (this.frameCounter % 2 == 0) {
            if (sprite[11] != 0 && sprite[11] != 1) {
               sprite[11] = 0;
            } else if (sprite[11] == 1) {
               sprite[11] = 0;
            } else if (sprite[11] == 0) {
               sprite[11] = 1;
            }

            if (sprite[6] == 0) {
               sprite[1] -= 3;
               if (sprite[1] <= 0) {
                  sprite[6] = this.flipH;
                  this.turnTimer = 8;
                  ++this.turnCount;
                  sprite[11] = 0;
               }
            } else if (sprite[6] == this.flipH) {
               sprite[1] += 3;
               if (sprite[1] + sprite[3] >= this.screenWidth) {
                  sprite[6] = 0;
                  this.turnTimer = 8;
                  ++this.turnCount;
                  sprite[11] = 0;
               }
            }
         }
      } else {
         // Pause frames: timer 8 and 7 show frame 2, 6 and 5 frame 3. At 4 the projectile is
         // placed 27 px ahead of the boss in its facing and 47 px above its feet, with behaviour
         // 18 or 19 by turnCount. Values 3 down to 1 just count down.
         if (this.turnTimer > 6) {
            sprite[11] = 2;
         } else if (this.turnTimer > 4) {
            sprite[11] = 3;
         } else if (this.turnTimer == 4) {
            this.hazards[1][6] = sprite[6];
            if ((this.turnCount - 2) % 3 == 0) {
               this.hazards[1][5] = 18;
               this.hazards[1][9] = 10;
            } else if ((this.turnCount - 3) % 3 == 0) {
               this.hazards[1][5] = 19;
               this.hazards[1][9] = 1;
               this.bounceScale = 3;
            }

            if (this.hazards[1][6] == 0) {
               this.hazards[1][1] = sprite[1] - 27;
               this.hazards[1][2] = sprite[2] - 47;
            } else if (this.hazards[1][6] == this.flipH) {
               this.hazards[1][1] = sprite[1] + 27;
               this.hazards[1][2] = sprite[2] - 47;
            }

            sprite[11] = 0;
         }

         --this.turnTimer;
      }

   }

   /**
    * Arcing projectile: moves 8 px per frame sideways. From [9] = 10 it rises 3 px while [9] is
    * above 8, then drops (8 - [9]) * 2 px, i.e. 0, 2, 4, 6 and so on. Once out of view it goes
    * dormant.
    */
   void arcSprite(int[] sprite) {
      if (sprite[6] == this.flipH) {
         sprite[1] += 8;
      } else if (sprite[6] == 0) {
         sprite[1] -= 8;
      }

      if (sprite[9] > 8) {
         sprite[2] -= 3;
      } else {
         sprite[2] += (8 - sprite[9]) * 2;
      }

      --sprite[9];
   }

   /**
    * Bouncing projectile: moves 4 px per frame sideways, and [9] is its upward speed scaled by
    * bounceScale. While [9] is zero or more it rises and [9] shrinks. Once negative it falls until
    * the ground line y 200 (7*16 + 8 + 80), where it snaps to 200 and takes |[9]| - 2 as its new
    * upward speed. Landing with -5 gives 3, so with scale 3 it rises 9, 6, 3, 0 px.
    */
   void bounceSprite(int[] sprite) {
      if (sprite[6] == 0) {
         sprite[1] -= 4;
      } else if (sprite[6] == this.flipH) {
         sprite[1] += 4;
      }

      if (sprite[9] < 0) {
         if (sprite[2] < 7 * this.tileHeight + 8 + this.hudOffset) {
            sprite[2] -= this.bounceScale * sprite[9];
            --sprite[9];
            if (sprite[2] >= 7 * this.tileHeight + 8 + this.hudOffset) {
               sprite[9] = Math.abs(sprite[9]) - 2;
               sprite[2] = 7 * this.tileHeight + 8 + this.hudOffset;
            }
         }
      } else {
         sprite[2] -= sprite[9] * this.bounceScale;
         --sprite[9];
      }

   }

   /**
    * Knock-off arc for a hit sprite, showing the last frame of its type and drifting 2 px right
    * per frame. With [9] starting at 4 it moves up 8, 4, 2 px and then down 1, 2, 4, 8 px (powers
    * of two of the decremented counter), until it leaves the view and becomes -1.
    */
   void launchSprite(int[] sprite) {
      --sprite[9];
      sprite[1] += 2;
      if (sprite[9] > 0) {
         sprite[2] -= 1 << sprite[9];
      } else {
         sprite[2] += 1 << -sprite[9];
      }

      sprite[11] = this.frameSequences[sprite[0]].length - 1;
   }

   /**
    * Java's % keeps the sign of nextInt, so a negative remainder is shifted by bound into
    * 0..bound-1; for example -13 % 8 = -5 becomes 3.
    */
   int randomInt(int bound) {
      int value = this.random.nextInt() % bound;
      if (value < 0) {
         value += bound;
      }

      return value;
   }

   /**
    * Looks up the sprite's type in the level's type list to choose its frame row, using row 0 if
    * the type is not found. It then draws by [6]: 0 as is, 90, 180 or 270 rotated, 8192 mirrored,
    * anchored bottom-left at its world position.
    */
   void drawSprite(Graphics graphics, int[] sprite) {
      graphics.translate(-this.cameraX, -this.cameraY);
      byte typeIndex = 0;

      for(byte index = 0; index < this.levelEnemyTypes[this.levelId - 1].length; ++index) {
         if (this.levelEnemyTypes[this.levelId - 1][index] == sprite[0]) {
            typeIndex = index;
            break;
         }
      }

      if (sprite[6] == 0) {
         this.drawImage(graphics, this.enemyFrames[typeIndex][sprite[11]], sprite[1], sprite[2], 4 | 32);
      } else if (sprite[6] == this.angle90) {
         this.drawImageTransformed(graphics, this.enemyFrames[typeIndex][sprite[11]], sprite[1], sprite[2], 4 | 32, this.angle90);
      } else if (sprite[6] == this.angle180) {
         this.drawImageTransformed(graphics, this.enemyFrames[typeIndex][sprite[11]], sprite[1], sprite[2], 4 | 32, this.angle180);
      } else if (sprite[6] == this.angle270) {
         this.drawImageTransformed(graphics, this.enemyFrames[typeIndex][sprite[11]], sprite[1], sprite[2], 4 | 32, this.angle270);
      } else if (sprite[6] == this.flipH) {
         this.drawImageTransformed(graphics, this.enemyFrames[typeIndex][sprite[11]], sprite[1], sprite[2], 4 | 32, this.flipH);
      }

      graphics.translate(this.cameraX, this.cameraY);
   }

   /**
    * Tests the target box against each active bullet and consumes the first one that hits by
    * freeing its slot, so one bullet can damage only one target.
    */
   boolean hitTestAny(int[][] shots, int right, int left, int bottom, int top) {
      boolean hit = false;

      for(int index = 0; index < shots.length; ++index) {
         if (shots[index][7] == 1) {
            hit = this.hitTest(shots[index], right, left, bottom, top);
            if (hit) {
               shots[index][7] = 0;
               return hit;
            }
         }
      }

      return hit;
   }

   /**
    * Inclusive axis-aligned overlap between the target box and the bullet's world box in [3] to
    * [6].
    */
   boolean hitTest(int[] shot, int right, int left, int bottom, int top) {
      if (right >= shot[3] && left <= shot[4] && bottom >= shot[5] && top <= shot[6]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Inclusive overlap of two boxes. The first box is given as left, right, top, bottom; the
    * second as right, left, bottom, top.
    */
   boolean overlaps(int left, int right, int top, int bottom, int otherRight, int otherLeft, int otherBottom, int otherTop) {
      if (otherRight >= left && otherLeft <= right && otherBottom >= top && otherTop <= bottom) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Picks frames in turn by frameCounter, e.g. frame 7 of a 3-image array shows image 1.
    */
   Image pickFrame(Image[] frames) {
      return frames[this.frameCounter % frames.length];
   }

   /**
    * Per-level goal tests in world pixels (screen position plus camera). Levels 1 and 2 end once
    * the player passes (mapCols - 4) * 16, which is 1216 on level 1's 80 columns. The boss levels
    * 5 and 9 end when the boss's alive flag [8] drops to 0.
    */
   void checkLevelEnd() {
      switch(this.levelId) {
      case 1:
      case 2:
         if (this.cameraX + this.playerX >= (this.mapCols - 4) * this.tileWidth) {
            this.levelCleared = true;
         }
         break;
      case 3:
         // Level 3 ends when the player stands in the top two rows; level 4 when the player stands
         // or walks in the upper-left area above row 8 and left of column 3.
         if (this.playerY + this.cameraY < 2 * this.tileHeight && this.playerState == 0) {
            this.levelCleared = true;
         }
         break;
      case 4:
         if (this.playerY + this.cameraY < 8 * this.tileHeight && this.playerX + this.cameraX < 3 * this.tileWidth && (this.playerState == 0 || this.playerState == 1)) {
            this.levelCleared = true;
         }
         break;
      case 5:
         if (this.hazards[0][8] == 0) {
            this.levelCleared = true;
         }
         break;
      case 6:
         if (this.playerX + this.cameraX > (this.mapCols - 4) * this.tileWidth && this.playerY + this.cameraY > 10 * this.tileHeight) {
            this.levelCleared = true;
         }
         break;
      case 7:
         if (this.playerX + this.cameraX > (this.mapCols - 3) * this.tileWidth && this.playerY + this.cameraY > (this.mapRows - 2) * this.tileHeight) {
            this.levelCleared = true;
         }
         break;
      case 8:
      case 10:
         if (this.playerX + this.cameraX < 2 * this.tileWidth) {
            this.levelCleared = true;
         }
         break;
      case 9:
         if (this.hazards[0][8] == 0) {
            this.levelCleared = true;
         }
      }

   }

   /**
    * Handles death, contact and falls. At zero health the player enters the dying state with the
    * 52 px rise arc, loses power shots and one try. Otherwise, unless immune, each live on-screen
    * hazard overlapping the pose hitbox applies: type 10 grants power shots and type 11 refills
    * health, both then moved to x -1000 and marked gone. Any other type subtracts its damage [12]
    * and, if health remains, gives 20 frames of immunity.
    */
   void checkPlayerHits() {
      if (this.health <= 0) {
         this.playerState = 7;
         this.powerShot = false;
         --this.triesLeft;
         this.jumpFrames = 5;
         this.jumpDelta = 4;
      } else if (this.invulnTimer == 0 && this.hazards != null) {
         for(int index = 0; index < this.hazards.length; ++index) {
            if (this.hazards[index][7] == 1 && this.hazards[index][8] == 1 && this.overlaps(this.playerX + this.cameraX + this.playerHitbox[this.playerPose][2], this.playerX + this.cameraX + this.playerHitbox[this.playerPose][3], this.playerY + this.cameraY + this.playerHitbox[this.playerPose][0], this.playerY + this.cameraY + this.playerHitbox[this.playerPose][1], this.hazards[index][1] + this.hazards[index][3], this.hazards[index][1], this.hazards[index][2], this.hazards[index][2] - this.hazards[index][4])) {
               switch(this.hazards[index][0]) {
               case 10:
                  this.powerShot = true;
                  this.hazards[index][1] = -1000;
                  this.hazards[index][8] = 0;
                  break;
               case 11:
                  this.hazards[index][1] = -1000;
                  this.hazards[index][8] = 0;
                  this.health = this.maxHealth;
                  break;
               default:
                  this.health = (byte)(this.health - this.hazards[index][12]);
                  if (this.health < 0) {
                     this.health = 0;
                  }

                  if (this.health > 0) {
                     this.invulnTimer = 20;
                  }
               }
            }
         }
      }

      // On levels 2 and 8, falling below the screen empties health, so death starts on the next
      // frame.
      if ((this.levelId == 2 || this.levelId == 8) && this.playerY > this.screenHeight) {
         this.health = 0;
      }

   }

   /**
    * Chooses a rotation by spin phase [8], so the bullet turns 90 degrees per frame and is
    * mirrored when thrown left; it is drawn centred in screen coordinates.
    */
   void drawBullet(Graphics graphics, int[] bullet) {
      switch(bullet[8]) {
      case 1:
         if (bullet[9] == 0) {
            this.drawImage(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1);
         } else {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.flipV);
         }
         break;
      case 2:
         if (bullet[9] == 0) {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.angle270);
         } else {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.flipH | this.angle270);
         }
         break;
      case 3:
         if (bullet[9] == 0) {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.angle180);
         } else {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.flipH);
         }
         break;
      case 4:
         if (bullet[9] == 0) {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.angle90);
         } else {
            this.drawImageTransformed(graphics, this.bulletImages[bullet[0]], bullet[1], bullet[2], 2 | 1, this.flipH | this.angle90);
         }
      }

   }

   /**
    * Sets up a bullet slot at the player's hand: x+20 when facing right, x when facing left, 20 px
    * above the feet or 10 when squatting (pose 2). [10] = 2 makes it rise 4, 2, 1 px before it
    * falls. Its world hitbox is a 16 px square, or 24 px with the powered image.
    */
   void spawnBullet(int[] bullet) {
      if (this.powerShot) {
         bullet[0] = 1;
      } else {
         bullet[0] = 0;
      }

      bullet[8] = 0;
      bullet[10] = 2;
      bullet[11] = 0;
      bullet[9] = this.playerFacing;
      if (bullet[9] == 0) {
         bullet[1] = this.playerX + 20;
         if (this.playerPose != 2) {
            bullet[2] = this.playerY - 20;
         } else {
            bullet[2] = this.playerY - 10;
         }
      } else {
         bullet[1] = this.playerX;
         if (this.playerPose != 2) {
            bullet[2] = this.playerY - 20;
         } else {
            bullet[2] = this.playerY - 10;
         }
      }

      if (bullet[0] == 0) {
         bullet[3] = this.cameraX + bullet[1] - 8;
         bullet[4] = this.cameraX + bullet[1] + 8;
         bullet[5] = this.cameraY + bullet[2] - 8;
         bullet[6] = this.cameraY + bullet[2] + 8;
      } else {
         bullet[3] = this.cameraX + bullet[1] - 12;
         bullet[4] = this.cameraX + bullet[1] + 12;
         bullet[5] = this.cameraY + bullet[2] - 12;
         bullet[6] = this.cameraY + bullet[2] + 12;
      }

   }

   /**
    * Decides when a bullet stops. Thrown right, it stops when it is inside a blocking tile or at y
    * 208; thrown left, it stops once x reaches 0.
    */
   boolean isBulletStopped(int[] bullet) {
      if (bullet[9] == 0) {
         int tile = this.getCollisionTile(this.cameraX + bullet[1], bullet[2] + this.cameraY);
         if (!this.containsByte(this.blockingTiles[this.levelId - 1], tile) && bullet[2] != this.screenHeight) {
            return false;
         }

         return true;
      } else {
         if (bullet[1] <= 0) {
            return true;
         }

         return false;
      }
   }

   /**
    * Converts a world pixel to a collision value. The column is rounded up and then used 1-based,
    * so pixel x falls in column (x - 1) / 16: x 16 gives column 0 and x 17 gives column 1. Rows
    * and columns are clamped to the map, so points outside read the edge tiles.
    */
   int getCollisionTile(int x, int y) {
      int column = x / this.tileWidth;
      if (x % this.tileWidth != 0) {
         ++column;
      }

      int row = y / this.tileHeight;
      if (row > this.mapRows - 1) {
         row = this.mapRows - 1;
      } else if (row < 0) {
         row = 0;
      }

      if (column > this.mapCols) {
         column = this.mapCols;
      } else if (column < 1) {
         column = 1;
      }

      // The statusMessage and errorCode writes are breadcrumbs only; they show on the error screen
      // if the lookup throws.
      this.statusMessage = collisionMap.toString();
      this.statusMessage = collisionMap[column - 1].toString();
      this.errorCode = 11000;
      return collisionMap[column - 1][row];
   }

   /**
    * Same pixel-to-cell mapping into the background layer, with rows capped at 7.
    */
   int getBackgroundTile(int x, int y) {
      int column = x / this.tileWidth;
      if (x % this.tileWidth != 0) {
         ++column;
      }

      int row = y / this.tileHeight;
      if (row > 7) {
         row = 7;
      }

      if (column > this.mapCols) {
         column = this.mapCols;
      }

      if (column < 1) {
         column = 1;
      }

      this.statusMessage = collisionMap.toString();
      this.statusMessage = collisionMap[column - 1].toString();
      this.errorCode = 11000;
      return this.backTiles[column - 1][row];
   }

   /**
    * Allocates one frame row per type in the list and loads /enemies/<n>.png for each number in
    * that type's frameSequences row. An empty list leaves enemyFrames unchanged.
    */
   void loadEnemyImages(byte[] types) {
      if (types.length != 0) {
         this.enemyFrames = new Image[types.length][];

         for(int typeIndex = 0; typeIndex < this.enemyFrames.length; ++typeIndex) {
            this.enemyFrames[typeIndex] = new Image[this.frameSequences[types[typeIndex]].length];

            for(byte frame = 0; frame < this.enemyFrames[typeIndex].length; ++frame) {
               this.enemyFrames[typeIndex][frame] = this.loadImage(new StringBuffer().append("/enemies/").append(this.frameSequences[this.levelEnemyTypes[this.levelId - 1][typeIndex]][frame]).append(".png").toString());
            }
         }

      }
   }

   /**
    * Drops all per-level images and grids and resets the loading flags so the next intro loads
    * again. Setting triesLeft to 0 makes initLevelState grant three new tries.
    */
   void unloadLevel() {
      this.triesLeft = 0;
      this.freeMapData();
      this.hazards = null;
      this.enemyFrames = null;
      this.levelImages = null;
      this.loaded = false;
      this.loadDone = false;
      this.loadProgress = 0;
      System.gc();
   }

   /**
    * Retry after a death: only the map grids are rebuilt, and images are kept because triesLeft
    * is no longer 3.
    */
   void restartLevel() throws Exception {
      this.backTiles = null;
      collisionMap = null;
      System.gc();
      this.resetLevel();
   }

   /**
    * Takes map size, image counts and start camera from a levelBounds row; the image arrays are
    * allocated empty here and filled by loadMissionImages.
    */
   void setMapSize(int[] bounds) {
      this.mapCols = bounds[0];
      this.mapRows = bounds[1];
      this.tileImages = new Image[bounds[2]];
      this.overlayImages = new Image[bounds[3]];
      this.cameraX = bounds[4];
      this.cameraY = bounds[5];
   }

   void freeMapData() {
      this.backTiles = null;
      collisionMap = null;
      this.tileImages = null;
      this.overlayImages = null;
      System.gc();
   }

   /**
    * Draws only the tiles inside the camera view, in world coordinates, so the caller must
    * translate first. On level 3, collected pickups (values below -1) count up by one per drawn
    * frame, and reaching -2 respawns one of the six pickups: -80 comes back after 78 frames. On
    * levels 4 to 6, values 5 and 6 swap every frame to animate.
    */
   void drawTiles(Graphics graphics) {
      this.tileColStart = this.cameraX / this.tileWidth;
      this.tileColEnd = (this.cameraX + this.screenWidth) / this.tileWidth;
      if (this.tileColEnd >= this.mapCols) {
         this.tileColEnd = this.mapCols - 1;
      }

      this.tileRowStart = this.cameraY / this.tileHeight;
      if (this.tileRowStart < 0) {
         this.tileRowStart = 0;
      }

      this.tileRowEnd = (this.cameraY + this.screenHeight) / this.tileHeight;
      if (this.tileRowEnd >= this.mapRows) {
         this.tileRowEnd = this.mapRows - 1;
      }

      for(int row = this.tileRowStart; row <= this.tileRowEnd; ++row) {
         for(int column = this.tileColStart; column <= this.tileColEnd; ++column) {
            if (this.levelId == 3 && collisionMap[column][row] < -1) {
               collisionMap[column][row]++;
               if (collisionMap[column][row] == -2) {
                  collisionMap[column][row] = this.pickupRange[this.levelId - 1][0] + Math.abs(this.random.nextInt()) % 6;
               }
            }

            if (this.backTiles[column][row] != -1) {
               // Background tiles are anchored bottom-left at their cell's bottom edge; overlays
               // are bottom-centred in the cell.
               this.drawImage(graphics, this.tileImages[this.backTiles[column][row]], column * this.tileWidth, (row + 1) * this.tileHeight, 4 | 32);
            }

            this.statusMessage = collisionMap.toString();
            this.statusMessage = collisionMap[column].toString();
            if (collisionMap[column][row] >= 0) {
               this.errorCode = 340;
               if (this.levelId == 4 || this.levelId == 5 || this.levelId == 6) {
                  if (collisionMap[column][row] == 5) {
                     collisionMap[column][row] = 6;
                  } else if (collisionMap[column][row] == 6) {
                     collisionMap[column][row] = 5;
                  }
               }

               this.errorCode = 335;
               this.statusMessage = collisionMap.toString();
               this.statusMessage = collisionMap[column].toString();
               this.errorCode = 10003;
               if (this.overlayImages[collisionMap[column][row]] != null) {
                  this.drawImage(graphics, this.overlayImages[collisionMap[column][row]], column * this.tileWidth + (this.tileWidth >> 1), (row + 1) * this.tileHeight, 32 | 1);
               }

               this.errorCode = 336;
            }
         }
      }

   }

   /**
    * Reads the map resource as signed bytes into both layers, which start empty (-1) and are
    * filled from two sections. Collision values are stored after subtracting tileImages.length +
    * 26; byte 32 on a map with 4 tile images becomes 2. setMapSize must have set mapCols, mapRows
    * and tileImages before this runs.
    */
   void loadMap(String name) throws Exception {
      int[] entry = new int[3];
      this.errorCode = 80;
      InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
      this.errorCode = 81;
      DataInputStream stream = new DataInputStream(input);
      this.errorCode = 82;
      this.backTiles = null;
      this.backTiles = new int[this.mapCols][this.mapRows];
      collisionMap = null;
      collisionMap = new int[this.mapCols][this.mapRows];

      for(int column = 0; column < this.mapCols; ++column) {
         for(int row = 0; row < this.mapRows; ++row) {
            this.errorCode = 83;
            this.statusMessage = collisionMap.toString();
            this.statusMessage = collisionMap[column].toString();
            this.errorCode = 100000;
            this.backTiles[column][row] = -1;
            collisionMap[column][row] = -1;
            this.errorCode = 84;
         }
      }

      this.errorCode = 85;
      entry[0] = stream.readByte();
      this.errorCode = 86;

      // Entries are (tile, column, row) triples; -1 ends a section
      while(entry[0] != -1) {
         this.errorCode = 87;
         entry[1] = stream.readByte();
         this.errorCode = 88;
         entry[2] = stream.readByte();
         this.errorCode = 89;
         this.backTiles[entry[1]][entry[2]] = entry[0];
         this.errorCode = 90;
         entry[0] = stream.readByte();
         this.errorCode = 91;
      }

      this.errorCode = 92;
      entry[0] = stream.readByte();
      this.errorCode = 93;

      while(entry[0] != -1) {
         this.errorCode = 94;
         entry[1] = stream.readByte();
         this.errorCode = 95;
         entry[2] = stream.readByte();
         this.errorCode = 96;
         this.statusMessage = collisionMap.toString();
         this.statusMessage = collisionMap[entry[1]].toString();
         this.errorCode = 10004;
         collisionMap[entry[1]][entry[2]] = entry[0] - this.tileImages.length - 26;
         this.errorCode = 97;
         entry[0] = stream.readByte();
         this.errorCode = 98;
      }

      stream.close();
      this.errorCode = 99;
   }

   /**
    * Maps levels to shared image sets (10 to 1, 8 and 9 to 2, 7 to 3, 5 and 6 to 4). It then loads
    * tile images from /mission<n>/1/, all but the last six overlay images from /mission<n>/9/, and
    * the last six from /0.png to /5.png, which are the pickup images on every level.
    */
   void loadMissionImages(int mission) {
      if (mission == 10) {
         mission = 1;
      } else if (mission != 8 && mission != 9) {
         if (mission == 7) {
            mission = 3;
         } else if (mission == 6 || mission == 5) {
            mission = 4;
         }
      } else {
         mission = 2;
      }

      for(byte index = 0; index < this.tileImages.length; ++index) {
         this.tileImages[index] = this.loadImage(new StringBuffer().append("/mission").append(mission).append("/1/").append(index).append(".png").toString());
      }

      for(byte index = 0; index < this.overlayImages.length - 6; ++index) {
         this.overlayImages[index] = this.loadImage(new StringBuffer().append("/mission").append(mission).append("/9/").append(index).append(".png").toString());
      }

      for(int index = this.overlayImages.length - 6; index < this.overlayImages.length; ++index) {
         this.overlayImages[index] = this.loadImage(new StringBuffer().append("/").append(index - (this.overlayImages.length - 6)).append(".png").toString());
      }

      System.gc();
   }

   /**
    * Scrolls left and clamps the camera at 0.
    */
   public void scrollCameraLeft(int amount) {
      this.cameraX -= amount;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

   }

   /**
    * Scrolls right and clamps so the view stays on the map; on an 80-column map the limit is 80*16
    * - 176 = 1104.
    */
   public void scrollCameraRight(int amount) {
      this.cameraX += amount;
      if (this.cameraX + this.screenWidth > this.mapCols * this.tileWidth) {
         this.cameraX = this.mapCols * this.tileWidth - this.screenWidth;
      }

   }

   /**
    * Per-frame motion for the current state. It picks the horizontal speed moveSpeed (5 for
    * surfing and long jumps, and for walking or jumping on levels 1 and 10; 3 for walking; 2 for a
    * squat step) and applies it with collision. A missing floor turns idle, walk or squat step
    * into falling (state 8). Then it runs the jump arc for states 3 and 9 or the fall for 8. A
    * dying player ignores collision, rising 52 px and then falling faster every frame.
    */
   void updatePlayerState() {
      if (this.playerState != 7) {
         switch(this.playerState) {
         case 0:
            this.moveSpeed = 0;
            if (this.jumpCarryTimer > 0) {
               --this.jumpCarryTimer;
            }
            break;
         case 1:
            if (this.levelId != 1 && this.levelId != 10) {
               this.moveSpeed = 3;
            } else {
               this.moveSpeed = 5;
            }
            break;
         case 3:
            if (this.levelId != 1 && this.levelId != 10) {
               if (this.jumpCarryTimer > 0) {
                  this.moveSpeed = 3;
               } else {
                  this.moveSpeed = 0;
               }
            } else {
               this.moveSpeed = 5;
            }
            break;
         case 4:
            this.moveSpeed = 5;
            break;
         case 8:
         case 9:
            if (this.longJump) {
               this.moveSpeed = 5;
            } else {
               this.moveSpeed = 0;
            }
            break;
         case 10:
            this.moveSpeed = 2;
            break;
         default:
            this.moveSpeed = 0;
         }

         if (this.moveSpeed > 0) {
            this.errorCode = 444;
            if (this.moveSteps(this.moveSpeed) < this.moveSpeed) {
               this.errorCode = 445;
               this.moveSpeed = 0;
            }
         }

         // isFloorMissing is true when nothing solid is under the feet, so the player starts to fall.
         if (this.playerState == 0 || this.playerState == 1 || this.playerState == 10) {
            this.errorCode = 446;
            if (this.isFloorMissing()) {
               this.errorCode = 447;
               this.playerState = 8;
            }
         }

         if (this.playerState == 3 || this.playerState == 9) {
            this.errorCode = 448;
            this.jumpStep();
            this.errorCode = 449;
         } else if (this.playerState == 8) {
            this.errorCode = 450;
            this.fallStep();
            this.errorCode = 451;
         }

         // On levels 1 and 10, anything below y 185 (105 + 80) is put back on the water line as
         // surfing, with the fall speed reset.
         if ((this.levelId == 1 || this.levelId == 10) && this.playerY > 105 + this.hudOffset) {
            this.fallFrames = 1;
            this.fallDelta = 0;
            this.playerY = 105 + this.hudOffset;
            this.playerState = 4;
         }
      } else {
         if (this.jumpFrames > 0) {
            this.playerY -= (1 << this.jumpFrames) - this.jumpDelta;
            --this.jumpFrames;
            --this.jumpDelta;
         } else {
            this.playerY += (1 << this.fallFrames) - this.fallDelta;
            ++this.fallFrames;
            ++this.fallDelta;
         }

      }
   }

   void updatePlayerPose() {
      switch(this.playerState) {
      case 0:
         this.playerPose = 0;
         break;
      case 1:
         // Walking alternates poses 0 and 1. Off levels 1 and 10, each completed pair drops back
         // to idle, so walking continues only while input keeps setting state 1.
         if (this.playerPose != 0 && this.playerPose != 1) {
            this.playerPose = 1;
         }

         if (this.playerPose == 0) {
            this.playerPose = 1;
         } else if (this.playerPose == 1) {
            this.playerPose = 0;
            if (this.levelId != 1 && this.levelId != 10) {
               this.playerState = 0;
            }
         }
         break;
      case 2:
         this.playerPose = 2;
         break;
      case 3:
         if (this.levelId != 1 && this.levelId != 10) {
            this.playerPose = 1;
         } else {
            this.playerPose = 5;
         }
         break;
      case 4:
         // Surfing shows the second surf image about one frame in ten.
         if (this.random.nextInt() % 10 == 0) {
            this.playerPose = 5;
         } else {
            this.playerPose = 4;
         }
         break;
      case 7:
         this.playerPose = 6;
         break;
      case 8:
         this.playerPose = 1;
         break;
      case 9:
         this.playerPose = 2;
         break;
      case 10:
         // A squat step shows pose 7 for one frame and then returns to the squat.
         if (this.playerPose == 2) {
            this.playerPose = 7;
         } else if (this.playerPose == 7) {
            this.playerPose = 2;
            this.playerState = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Counts down the squat, moves the player, then picks the pose; a throw this frame overrides
    * the pose last.
    */
   void updatePlayer() {
      if (this.playerState == 2) {
         --this.squatTimer;
         if (this.squatTimer < 0) {
            this.playerState = 0;
         }
      } else if (this.playerState == 0 && (this.levelId == 1 || this.levelId == 10)) {
         this.playerState = 1;
      }

      this.errorCode = 222;
      this.updatePlayerState();
      this.errorCode = 223;
      this.updatePlayerPose();
      this.errorCode = 224;
      if (this.shotFired) {
         this.playerPose = 3;
         this.shotFired = false;
      }

   }

   /**
    * Player box in world pixels, 15 px wide (13 while surfing), its top set lower when squatting,
    * and 24 px tall.
    */
   void updateAnchors() {
      this.hitLeft = this.cameraX + this.playerX + 3;
      if (this.playerPose != 4 && this.playerPose != 5) {
         this.hitRight = this.hitLeft + 15;
      } else {
         this.hitRight = this.hitLeft + 13;
      }

      if (this.playerPose != 2) {
         this.hitTop = this.cameraY + this.playerY - 30 + 3;
      } else {
         this.hitTop = this.cameraY + this.playerY - 17;
      }

      this.hitBottom = this.hitTop + 30 - 6;
   }

   /**
    * While immune the player is drawn only on even frames, which makes it blink.
    */
   void drawPlayer(Graphics graphics) {
      if (this.invulnTimer != 0) {
         if (this.frameCounter % 2 == 0) {
            if (this.playerFacing == this.facingRight) {
               this.drawImage(graphics, this.playerImages[this.playerPose], this.playerX, this.playerY, 32 | 4);
            } else {
               this.drawImageTransformed(graphics, this.playerImages[this.playerPose], this.playerX, this.playerY, 32 | 4, this.flipH);
            }
         }
      } else if (this.playerFacing == this.facingRight) {
         this.drawImage(graphics, this.playerImages[this.playerPose], this.playerX, this.playerY, 32 | 4);
      } else {
         this.drawImageTransformed(graphics, this.playerImages[this.playerPose], this.playerX, this.playerY, 32 | 4, this.flipH);
      }

   }

   void setFacing(int facing) {
      this.playerFacing = facing;
   }

   /**
    * One pixel leftward, moving either the player or the camera. Levels 1 and 2 move only the
    * player, stopping at 0. Levels 8 and 10 move the player until its spawn x (144 or 120), then
    * scroll the camera, then move the player again at the map's left end. Other levels keep the
    * player near the screen centre and scroll the camera until it reaches 0.
    */
   void moveLeft() {
      switch(this.levelId) {
      case 1:
      case 2:
         --this.playerX;
         if (this.playerX < 0) {
            this.playerX = 0;
         }
         break;
      case 8:
      case 10:
         if (this.playerX > this.missionData[this.levelId - 1][2]) {
            --this.playerX;
         } else if (this.cameraX > 0) {
            --this.cameraX;
            if (this.levelId == 10) {
               // On level 10 the bottom strip shifts the other way to look like parallax, wrapping
               // at one tile width.
               ++this.ornamentPositions[8][0];
               if (this.ornamentPositions[8][0] == this.tileWidth) {
                  this.ornamentPositions[8][0] = 0;
               }
            }
         } else {
            --this.playerX;
            if (this.levelId == 10) {
               --this.ornamentPositions[7][0];
            }
         }
         break;
      default:
         // playerX + 10 approximates the sprite's centre, which is kept at x 88 while the camera
         // can still scroll.
         if (this.playerX + 10 > 88) {
            --this.playerX;
         } else if (this.cameraX > 0) {
            --this.cameraX;
            if (this.levelId == 10) {
               ++this.ornamentPositions[8][0];
               if (this.ornamentPositions[8][0] == this.tileWidth) {
                  this.ornamentPositions[8][0] = 0;
               }
            }
         } else {
            --this.playerX;
            // The left edge holds the player on screen until the level is cleared, so the scripted
            // exit can leave.
            if (this.playerX < 0 && !this.levelCleared) {
               this.playerX = 0;
            }
         }
      }

   }

   /**
    * One pixel rightward. On levels 1 and 2 the player walks to x 24 and then the camera scrolls,
    * with level 1's strip wrapping every 16 px, until the map end, where the player moves again.
    * Levels 8 and 10 only let the player walk to x 160. Other levels centre the player at 88 and
    * scroll the camera.
    */
   void moveRight() {
      switch(this.levelId) {
      case 1:
      case 2:
         if (this.cameraX < this.mapCols * this.tileWidth - this.screenWidth) {
            if (this.playerX < 24) {
               ++this.playerX;
            } else {
               ++this.cameraX;
               if (this.levelId == 1) {
                  --this.ornamentPositions[8][0];
                  if (this.ornamentPositions[8][0] == -this.tileWidth) {
                     this.ornamentPositions[8][0] = 0;
                  }
               }
            }
         } else {
            ++this.playerX;
            if (this.levelId == 1) {
               ++this.ornamentPositions[7][0];
            }
         }
         break;
      case 8:
      case 10:
         if (this.playerX < 160) {
            ++this.playerX;
         }
         break;
      default:
         if (this.playerX + 10 < 88) {
            ++this.playerX;
         } else if (this.cameraX < this.mapCols * this.tileWidth - this.screenWidth) {
            ++this.cameraX;
         } else {
            ++this.playerX;
            // The right clamp at 156 keeps the 20 px sprite on screen until the level is cleared.
            if (this.playerX + 20 > this.screenWidth && !this.levelCleared) {
               this.playerX = 156;
            }
         }
      }

   }

   /**
    * Moves the player one pixel at a time toward its facing and undoes a step that leads into a
    * solid tile, stopping there.
    */
   int moveSteps(int steps) {
      int moved = 0;
      if (steps != 0) {
         this.errorCode = 610;
         if (this.playerFacing == this.facingLeft) {
            this.errorCode = 600;

            for(byte step = 0; step < steps; ++step) {
               this.errorCode = 601;
               this.moveLeft();
               this.errorCode = 602;
               if (!this.isSpaceFree()) {
                  this.errorCode = 603;
                  this.moveRight();
                  this.errorCode = 604;
                  return moved;
               }
            }

            return moved;
         }

         this.errorCode = 609;

         for(byte step = 0; step < steps; ++step) {
            this.errorCode = 605;
            this.moveRight();
            this.errorCode = 606;
            if (!this.isSpaceFree()) {
               this.errorCode = 607;
               this.moveLeft();
               this.errorCode = 608;
               return moved;
            }
         }

         return moved;
      } else {
         return moved;
      }
   }

   /**
    * Collects pickup tiles. It scans the tiles covered by the pose's
    * pickupHitbox, and in each row the first pickup found is removed (on level 3 set to -80 to
    * respawn later) and adds 5 health, capped at 26. A box starting below the map or beyond its
    * right side returns false.
    */
   boolean collectPickups() {
      boolean collected = false;
      this.errorCode = 100;
      int topRow = (this.playerY + this.cameraY + this.pickupHitbox[this.playerPose][0]) / this.tileHeight;
      int bottomRow = (this.playerY + this.cameraY + this.pickupHitbox[this.playerPose][1]) / this.tileHeight;
      int leftColumn = (this.playerX + this.cameraX + this.pickupHitbox[this.playerPose][2]) / this.tileWidth;
      int rightColumn = (this.playerX + this.cameraX + this.pickupHitbox[this.playerPose][3]) / this.tileWidth;
      this.errorCode = 101;
      if (topRow < 0) {
         topRow = 0;
      }

      if (topRow > this.levelBounds[this.levelId - 1][1] - 1) {
         return false;
      } else {
         if (bottomRow > this.levelBounds[this.levelId - 1][1] - 1) {
            bottomRow = this.levelBounds[this.levelId - 1][1] - 1;
         }

         if (rightColumn > this.levelBounds[this.levelId - 1][0] - 1) {
            rightColumn = this.levelBounds[this.levelId - 1][0] - 1;
         }

         if (leftColumn > this.levelBounds[this.levelId - 1][0] - 1) {
            return false;
         } else {
            if (leftColumn < 0) {
               leftColumn = 0;
            }

            if (rightColumn < 0) {
               return false;
            } else {
               for(int row = topRow; row <= bottomRow; ++row) {
                  for(int column = leftColumn; column <= rightColumn; ++column) {
                     this.errorCode = 103;
                     this.statusMessage = collisionMap.toString();
                     this.statusMessage = collisionMap[column].toString();
                     this.errorCode = 10001;
                     if (collisionMap[column][row] >= this.pickupRange[this.levelId - 1][0] && collisionMap[column][row] <= this.pickupRange[this.levelId - 1][1]) {
                        this.errorCode = 104;
                        if (this.levelId == 3) {
                           this.errorCode = 105;
                           collisionMap[column][row] = -80;
                           this.errorCode = 106;
                        } else {
                           this.errorCode = 107;
                           collisionMap[column][row] = -1;
                           this.errorCode = 108;
                        }

                        collected = true;
                        this.health = (byte)(this.health + 5);
                        if (this.health > this.maxHealth) {
                           this.health = this.maxHealth;
                        }
                        break;
                     }
                  }
               }

               return collected;
            }
         }
      }
   }

   // True when no tile covered by the player's hitbox is solid
   boolean isSpaceFree() {
      // The check is skipped and reports free only on levels 1 and 10 when playerY is exactly 105.
      // The bottom row is taken 8 px above the hitbox bottom, so the ground under the feet does
      // not count as blocking.
      if (this.levelId != 1 && this.levelId != 10 || this.playerY != 105) {
         boolean free = true;
         int topRow = (this.playerY + this.cameraY + this.playerHitbox[this.playerPose][0]) / this.tileHeight;
         int bottomRow = (this.playerY + this.cameraY + this.playerHitbox[this.playerPose][1] - 8) / this.tileHeight;
         int leftColumn = (this.playerX + this.cameraX + this.playerHitbox[this.playerPose][2]) / this.tileWidth;
         int rightColumn = (this.playerX + this.cameraX + this.playerHitbox[this.playerPose][3]) / this.tileWidth;
         if (topRow < 0) {
            topRow = 0;
         }

         if (topRow > this.levelBounds[this.levelId - 1][1] - 1) {
            topRow = this.levelBounds[this.levelId - 1][1] - 1;
         }

         if (bottomRow > this.levelBounds[this.levelId - 1][1] - 1) {
            bottomRow = this.levelBounds[this.levelId - 1][1] - 1;
         }

         if (rightColumn > this.levelBounds[this.levelId - 1][0] - 1) {
            rightColumn = this.levelBounds[this.levelId - 1][0] - 1;
         }

         if (leftColumn < 0) {
            leftColumn = 0;
         }

         if (rightColumn < 0) {
            rightColumn = 0;
         }

         for(int row = topRow; row <= bottomRow; ++row) {
            for(int column = leftColumn; column <= rightColumn; ++column) {
               this.errorCode = 700;
               this.statusMessage = collisionMap.toString();
               this.statusMessage = collisionMap[column].toString();
               this.errorCode = 701;
               if (!this.isPassable(collisionMap[column][row])) {
                  free = false;
                  break;
               }
            }
         }

         return free;
      } else {
         return true;
      }
   }

   /**
    * Passable means the value is not in the level's blocking list; empty cells (-1) and pickups
    * are passable.
    */
   boolean isPassable(int tile) {
      if (this.containsByte(this.blockingTiles[this.levelId - 1], tile)) {
         return false;
      }

      return true;
   }

   /**
    * Parks the game in a state with no handler while the canvas is hidden; showNotify restores the
    * state, so play resumes where it was.
    */
   public void hideNotify() {
      this.savedState = this.gameState;
      this.gameState = stateHidden;
   }

   public void showNotify() {
      this.gameState = this.savedState;
   }

   /**
    * Draws the intro progress bar: the white part covers what is not loaded yet from x 44 +
    * 20*loadProgress, e.g. 48 px from x 84 at progress 2. Once 20*loadProgress reaches 88 it sets
    * loadDone, which run reads to start play.
    */
   void drawLoading(Graphics graphics) {
      graphics.setColor(15591238);
      graphics.fillRect(44, 170, 88, 20);
      graphics.setColor(16777215);
      if (20 * this.loadProgress < 88) {
         graphics.fillRect(44 + 20 * this.loadProgress, 170, 88 - 20 * this.loadProgress, 20);
      } else {
         this.loadDone = true;
      }

      graphics.setColor(14568826);
      graphics.drawString("\u8f7d\u5165\u4e2d...", 88, 174, 16 | 1);
   }

   /**
    * Runs once a dying player has fallen fully off the screen, i.e. the top of the dying image
    * passes y 208. With no tries left it goes to the blank state and back to level 1; otherwise
    * the level restarts.
    */
   boolean finishDeath() throws Exception {
      if (this.playerY - this.playerImages[6].getHeight() >= this.screenHeight && this.playerState == 7) {
         if (this.triesLeft == 0) {
            this.gameState = this.stateBlank;
            this.levelId = 1;
            this.unloadLevel();
         } else {
            this.restartLevel();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Retires bullets that hit a wall or the screen edge, then moves the rest.
    */
   void updateBullets() {
      for(byte index = 0; index < this.bullets.length; ++index) {
         if (this.bullets[index][7] == 1 && this.isBulletStopped(this.bullets[index])) {
            this.bullets[index][7] = 0;
         }

         if (this.bullets[index][7] == 1) {
            this.moveBullet(this.bullets[index]);
         }
      }

   }

   /**
    * One play frame. It first finishes a death or tests the goal, then ticks timers. During play
    * it collects pickups, applies damage, moves the player, hazards and bullets and animates
    * scenery. After clearing it runs the scripted exit until the player is out of bounds, then
    * flags the level end for run.
    */
   void updateGame() throws Exception {
      this.errorCode = 3;
      // If finishDeath ended the game the level is already unloaded and state 50 is set, so the
      // frame stops here.
      if (!this.finishDeath()) {
         this.checkLevelEnd();
      } else if (this.gameState == this.stateBlank) {
         return;
      }

      this.errorCode = 4;
      this.tickTimers();
      this.errorCode = 5;
      if (!this.levelCleared) {
         if (this.playerState != 7) {
            this.errorCode = 6;
         }

         this.collectPickups();
         this.errorCode = 7;
         if (this.playerState != 7) {
            this.errorCode = 8;
            this.checkPlayerHits();
            this.errorCode = 9;
         }

         this.errorCode = 10;
         this.updatePlayer();
         this.errorCode = 11;
         this.updateHazards();
         this.errorCode = 12;
         this.updateBullets();
         this.errorCode = 13;
         this.updateScenery();
         this.errorCode = 14;
      } else {
         this.errorCode = 15;
         if (!this.isOutOfBounds()) {
            this.updateExit();
            this.updateHazards();
            // Clearing level L at or above the record stores L + 1, capped at 10; clearing 3 with a
            // record of 2 saves 4. savedLevel then exceeds levelId, or is at the cap, so this runs
            // only once per level.
            if (this.levelId >= this.savedLevel && this.savedLevel < this.levelTitles.length) {
               this.savedLevel = this.levelId;
               ++this.savedLevel;
               if (this.savedLevel > this.levelTitles.length) {
                  this.savedLevel = (byte)this.levelTitles.length;
               }
               this.selectedLevel = 1;
               this.saveRecord(this.savedLevel);
            }
         } else {
            this.levelEndPending = true;
         }

         this.errorCode = 16;
      }

      this.errorCode = 17;
   }

   /**
    * Counts immunity down and drains health: every 30 frames on normal levels (a full bar of 26
    * lasts about 70 s at 90 ms per frame), every 5 frames on levels 1 and 10 (about 12 s), and
    * never on the boss levels 5 and 9.
    */
   void tickTimers() {
      if (this.invulnTimer != 0) {
         --this.invulnTimer;
      }

      this.frameCounter++;
      if (this.levelId != 1 && this.levelId != 10) {
         if (this.levelId != 5 && this.levelId != 9 && this.frameCounter % 30 == 0) {
            --this.health;
            if (this.health < 0) {
               this.health = 0;
            }
         }
      } else if (this.frameCounter % 5 == 0) {
         --this.health;
         if (this.health < 0) {
            this.health = 0;
         }
      }

   }

   /**
    * Sets the start camera and, on a first attempt only, sizes the map and loads its images. It
    * then reads the map named "map" + level + "n". Levels 8 and 10 reuse maps 2 and 1, starting
    * with the camera at the right end.
    */
   void loadLevel(int level) throws Exception {
      this.errorCode = 70;
      this.cameraX = this.levelBounds[level - 1][4];
      this.errorCode = 71;
      this.cameraY = this.levelBounds[level - 1][5];
      this.errorCode = 72;
      if (this.triesLeft == 3) {
         this.errorCode = 73;
         this.setMapSize(this.levelBounds[level - 1]);
         this.errorCode = 74;
      }

      if (this.triesLeft == 3) {
         this.errorCode = 75;
         this.loadMissionImages(level);
         this.errorCode = 76;
      }

      if (level == 8) {
         level = 2;
      } else if (level == 10) {
         level = 1;
      }

      this.errorCode = 77;
      this.loadMap(new StringBuffer().append("map").append(level).append("n").toString());
      this.errorCode = 78;
   }

   /**
    * Grants three tries if none are left, resets both arcs and places the player from missionData.
    * A first attempt starts without immunity; retries start with 20 frames of it.
    */
   void initLevelState() {
      if (this.triesLeft == 0) {
         this.triesLeft = 3;
      }

      this.fallFrames = 1;
      this.fallDelta = 0;
      this.jumpFrames = 5;
      this.jumpDelta = 4;
      this.playerState = this.missionData[this.levelId - 1][0];
      this.playerFacing = this.missionData[this.levelId - 1][1];
      this.playerX = this.missionData[this.levelId - 1][2];
      this.playerY = this.missionData[this.levelId - 1][3];
      if (this.triesLeft == 3) {
         this.invulnTimer = 0;
      } else {
         this.invulnTimer = 20;
      }

   }

   /**
    * Loads decoration images and their start positions. Levels 1 and 10 always reload them; other
    * levels do so only on a first attempt and otherwise keep the previous ones. Level 5 has none.
    */
   void initLevelObjects() throws Exception {
      switch(this.levelId) {
      case 1:
         this.levelImages = new Image[9];
         this.levelImages[0] = this.loadOrnament(0);
         this.levelImages[1] = this.loadOrnament(1);
         this.levelImages[2] = this.loadOrnament(3);
         this.levelImages[3] = this.loadOrnament(5);
         this.levelImages[4] = this.loadOrnament(4);
         this.levelImages[5] = this.loadOrnament(2);
         this.levelImages[6] = this.loadImage("/ornament/sky.png");
         this.levelImages[7] = this.loadOrnament(6);
         this.levelImages[8] = this.loadOrnament(7);
         this.ornamentPositions = new int[][]{{40, 10 + this.hudOffset / 5}, {40, 10 + this.hudOffset / 5}, {-50, 104 + this.hudOffset}, {40, 20 + this.hudOffset / 3}, {90, 30 + this.hudOffset / 3}, {-50, 104 + this.hudOffset}, {0, 0}, {-12, 104 + this.hudOffset}, {0, 211}};
         break;
      case 2:
      case 8:
      case 9:
         if (this.triesLeft != 3) {
            return;
         }

         this.levelImages = new Image[9];
         this.levelImages[0] = this.loadOrnament(0);
         this.levelImages[1] = this.loadOrnament(1);
         this.levelImages[3] = this.loadOrnament(5);
         this.levelImages[4] = this.loadOrnament(4);
         this.levelImages[6] = this.loadImage("/ornament/sky.png");
         this.levelImages[8] = this.loadOrnament(8);
         // Slot 7 uses an enemy image; on level 9 updateScenery moves it with the boss.
         this.levelImages[7] = this.loadImage("/enemies/28.png");
         if (this.levelId == 2) {
            this.ornamentPositions = new int[][]{{40, 10 + this.hudOffset / 5}, {40, 10 + this.hudOffset / 5}, {-20, 111}, {40, 20 + this.hudOffset / 3}, {90, 30 + this.hudOffset / 3}, {-20, 111}, {0, 0}, {-18, 112}, {(this.mapCols - 2) * this.tileWidth, 7 * this.tileHeight - 8}};
         } else {
            this.ornamentPositions = new int[][]{{40, 10 + this.hudOffset / 5}, {40, 10 + this.hudOffset / 5}, {-20, 111}, {40, 20}, {90, 30}, {-20, 111}, {0, 0}, {-18, 112}, {8, 7 * this.tileHeight - 8}};
         }
         break;
      case 3:
         if (this.triesLeft != 3) {
            return;
         }

         this.levelImages = new Image[1];
         this.levelImages[0] = this.loadOrnament(8);
         this.ornamentPositions = new int[][]{{9 * this.tileWidth, 21}};
         break;
      case 4:
         if (this.triesLeft != 3) {
            return;
         }

         this.levelImages = new Image[1];
         this.levelImages[0] = this.loadOrnament(8);
         this.ornamentPositions = new int[][]{{1 * this.tileWidth + 2, 7 * this.tileHeight - 8}};
         break;
      case 5:
      default:
         return;
      case 6:
         if (this.triesLeft != 3) {
            return;
         }

         this.levelImages = new Image[2];
         this.levelImages[0] = this.loadOrnament(8);
         this.levelImages[1] = this.levelImages[0];
         this.ornamentPositions = new int[][]{{8, 7 * this.tileHeight}, {(this.mapCols - 1) * this.tileWidth - 8, 14 * this.tileHeight + 10}};
         break;
      case 7:
         if (this.triesLeft != 3) {
            return;
         }

         this.levelImages = new Image[1];
         this.levelImages[0] = this.loadOrnament(8);
         this.ornamentPositions = new int[][]{{(this.mapCols - 2) * this.tileWidth + 4, 15 * this.tileHeight - 4}};
         break;
      case 10:
         this.levelImages = new Image[9];
         this.levelImages[0] = this.loadOrnament(0);
         this.levelImages[1] = this.loadOrnament(1);
         this.levelImages[2] = this.loadOrnament(3);
         this.levelImages[3] = this.loadOrnament(5);
         this.levelImages[4] = this.loadOrnament(4);
         this.levelImages[5] = this.loadOrnament(2);
         this.levelImages[6] = this.loadImage("/ornament/sky.png");
         this.levelImages[7] = this.loadOrnament(6);
         this.levelImages[8] = this.loadOrnament(7);
         this.ornamentPositions = new int[][]{{40, 10 + this.hudOffset / 5}, {40, 10 + this.hudOffset / 5}, {156, 104 + this.hudOffset}, {40, 20 + this.hudOffset / 3}, {90, 30 + this.hudOffset / 3}, {143, 104 + this.hudOffset}, {0, 0}, {154, 104 + this.hudOffset}, {0, 211}};
      }

   }

   /**
    * Builds the hazard table from literal rows, with every row dormant and alive. Pickups (types
    * 10 and 11) stand still and do no damage; normal enemies do 8. Levels 5 and 9 also reset the
    * boss pacing and hit points. Enemy images are loaded only on a first attempt.
    */
   void initSprites() throws Exception {
      switch(this.levelId) {
      case 1:
         this.hazards = new int[][]{{0, 608, 48, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8}, {0, 1008, 64, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8}};
         break;
      case 2:
         this.hazards = new int[][]{{11, 864, 72, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0}, {1, 192, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {1, 304, 104, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {1, 864, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {2, 432, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}, {2, 1152, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}, {3, 528, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 1040, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 1120, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {4, 704, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 832, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 752, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}};
         break;
      case 3:
         this.hazards = new int[][]{{1, 160, 456, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {2, 80, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}, {3, 208, 600, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 112, 264, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {7, 144, 632, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {7, 64, 472, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {7, 128, 312, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}};
         break;
      case 4:
         this.hazards = new int[][]{{10, 32, 168, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0}, {1, 64, 312, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {1, 272, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {3, 192, 472, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 112, 360, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {7, 192, 120, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {8, 48, 120, 25, 27, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 208, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}};
         break;
      case 5:
         this.hazards = new int[][]{{5, 0, 168, 25, 27, 16, 8192, 0, 1, 4, -1, 0, 14}};
         this.turnCount = 0;
         this.turnTimer = 0;
         this.hpBar = 30;
         break;
      case 6:
         this.hazards = new int[][]{{0, 224, 56, 16, 14, 2, 8192, 0, 1, 4, -1, 0, 8}, {0, 560, 200, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8}, {3, 448, 104, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 224, 88, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 432, 216, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {7, 352, 120, 23, 26, 15, 8192, 0, 1, 4, -1, 0, 8}, {7, 64, 120, 23, 26, 15, 8192, 0, 1, 4, -1, 0, 8}, {7, 304, 248, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {7, 384, 248, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 128, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 192, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 224, 248, 17, 24, 15, 8192, 0, 1, 4, -1, 0, 8}};
         break;
      case 7:
         this.hazards = new int[][]{{10, 464, 200, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0}, {4, 336, 104, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 464, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 416, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {4, 320, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8}, {1, 192, 248, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {1, 352, 200, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8}, {1, 416, 200, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8}, {3, 160, 40, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 32, 120, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {7, 224, 72, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {7, 112, 56, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8}, {2, 112, 248, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}, {2, 160, 248, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}};
         break;
      case 8:
         this.hazards = new int[][]{{11, 640, 104, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0}, {10, 432, 40, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0}, {1, 192, 120, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8}, {1, 304, 104, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8}, {1, 864, 120, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8}, {2, 432, 120, 19, 15, 0, 8192, 0, 1, 4, -1, 0, 8}, {2, 1152, 120, 19, 15, 0, 8192, 0, 1, 4, -1, 0, 8}, {3, 528, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 1040, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {3, 1120, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8}, {4, 672, 120, 17, 24, 15, 8192, 0, 1, 4, -1, 0, 8}};
         break;
      case 9:
         this.hazards = new int[][]{{6, 0, 120 + this.hudOffset, 15, 30, 17, 8192, 0, 1, 4, -1, 0, 14}, {9, -1000, -1000, 10, 10, 18, 0, 0, 1, 10, 1, 0, 10}, {11, 1777776, 40, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0}};
         this.turnCount = 1;
         this.turnTimer = 0;
         this.hpBar = 40;
         break;
      default:
         break;
      }

      if (this.triesLeft == 3 && this.hazards != null) {
         this.loadEnemyImages(this.levelEnemyTypes[this.levelId - 1]);
      }

   }

   /**
    * Animates decorations on the backdrop levels. Two images drift left 1 px per frame and, once
    * fully off the left side, have about a 1 in 10 chance per frame of reappearing at x 176 with a
    * random y of 10 to 19.
    */
   void updateScenery() {
      switch(this.levelId) {
      case 1:
      case 10:
         if (this.levelId == 1) {
            // Level 1 slides slot 7 in by 6 px per frame from -12 until it passes 20 (six frames,
            // ending at 24); level 10 slides it left from 154 until it is below 122.
            if (this.ornamentPositions[7][0] <= 20) {
               this.ornamentPositions[7][0] += 6;
            }
         } else if (this.levelId == 10 && this.ornamentPositions[7][0] >= this.missionData[9][2] + 2) {
            this.ornamentPositions[7][0] -= 6;
         }

         // The bottom strip bobs: three frames up, clamped at 208, then three down, so from 211 it
         // stays between 208 and 211.
         if (this.frameCounter % 6 < 3) {
            --this.ornamentPositions[8][1];
            if (this.ornamentPositions[8][1] < this.screenHeight) {
               this.ornamentPositions[8][1] = this.screenHeight;
            }
         } else {
            ++this.ornamentPositions[8][1];
         }

         --this.ornamentPositions[3][0];
         --this.ornamentPositions[4][0];
         if (this.ornamentPositions[3][0] < -this.levelImages[3].getWidth() && this.random.nextInt() % 10 == 0) {
            this.ornamentPositions[3][0] = this.screenWidth;
            this.ornamentPositions[3][1] = 10 + Math.abs(this.random.nextInt() % 10);
         }

         if (this.ornamentPositions[4][0] < -this.levelImages[4].getWidth() && this.random.nextInt() % 10 == 0) {
            this.ornamentPositions[4][0] = this.screenWidth;
            this.ornamentPositions[4][1] = 10 + Math.abs(this.random.nextInt() % 10);
         }

         if (this.levelId == 1) {
            if (this.frameCounter % 10 == 0) {
               ++this.ornamentPositions[2][0];
               ++this.ornamentPositions[5][0];
            }

            if (this.frameCounter % 6 < 3) {
               ++this.ornamentPositions[2][0];
               --this.ornamentPositions[2][1];
               ++this.ornamentPositions[5][0];
               --this.ornamentPositions[5][1];
            } else {
               --this.ornamentPositions[2][0];
               ++this.ornamentPositions[2][1];
               --this.ornamentPositions[5][0];
               ++this.ornamentPositions[5][1];
            }
         } else if (this.levelId == 10) {
            if (this.frameCounter % 10 == 0) {
               --this.ornamentPositions[2][0];
               --this.ornamentPositions[5][0];
            }

            if (this.frameCounter % 6 < 3) {
               --this.ornamentPositions[2][0];
               --this.ornamentPositions[2][1];
               --this.ornamentPositions[5][0];
               --this.ornamentPositions[5][1];
            } else {
               ++this.ornamentPositions[2][0];
               ++this.ornamentPositions[2][1];
               ++this.ornamentPositions[5][0];
               ++this.ornamentPositions[5][1];
            }
         }
         break;
      case 2:
      case 8:
      case 9:
         --this.ornamentPositions[3][0];
         --this.ornamentPositions[4][0];
         if (this.ornamentPositions[3][0] < -this.levelImages[3].getWidth() && this.random.nextInt() % 10 == 0) {
            this.ornamentPositions[3][0] = this.screenWidth;
            this.ornamentPositions[3][1] = 10 + Math.abs(this.random.nextInt() % 10);
         }

         if (this.ornamentPositions[4][0] < -this.levelImages[4].getWidth() && this.random.nextInt() % 10 == 0) {
            this.ornamentPositions[4][0] = this.screenWidth;
            this.ornamentPositions[4][1] = 10 + Math.abs(this.random.nextInt() % 10);
         }

         // On level 9, slot 7 follows the boss: offset by facing horizontally and by the boss's
         // animation frame vertically. It is moved to the boss's feet on odd frames in two of the
         // three pass phases, and off-screen (y -111111) during the throw window or on frame 3.
         if (this.levelId == 9) {
            if (this.hazards[0][6] == 0) {
               this.ornamentPositions[7][0] = this.hazards[0][1] - 2;
            } else if (this.hazards[0][6] == this.flipH) {
               this.ornamentPositions[7][0] = this.hazards[0][1] + 9;
            }

            if (this.hazards[0][11] == 0) {
               this.ornamentPositions[7][1] = this.hazards[0][2] + 6;
            } else if (this.hazards[0][11] == 1) {
               this.ornamentPositions[7][1] = this.hazards[0][2] - 2;
            } else if (this.hazards[0][11] == 2) {
               this.ornamentPositions[7][1] = this.hazards[0][2] - 18;
            } else if (this.hazards[0][11] == 3) {
               this.ornamentPositions[7][1] = this.hazards[0][2] - 35;
            }

            if (((this.turnCount - 1) % 3 == 0 || (this.turnCount - 2) % 3 == 0) && this.frameCounter % 2 != 0) {
               this.ornamentPositions[7][1] = this.hazards[0][2];
            }

            if (this.turnTimer <= 4 && this.turnTimer > 0 || this.hazards[0][11] == 3) {
               this.ornamentPositions[7][1] = -111111;
            }
         }
      }

   }

   /**
    * Updates visibility, then, for each on-screen hazard, applies a bullet hit and runs its
    * behaviour. Bosses (types 5 and 6) lose hit points only on about half of their hits, 1 or 2
    * with power shots, and are knocked out at 0. Type 9 projectiles cannot be shot, and everything
    * else is knocked out by one hit.
    */
   void updateHazards() {
      this.updateSpriteVisibility(this.hazards);
      if (this.hazards != null) {
         for(int index = 0; index < this.hazards.length; ++index) {
            if (this.hazards[index][7] == 1) {
               if (this.hitTestAny(this.bullets, this.hazards[index][1] + this.hazards[index][3], this.hazards[index][1], this.hazards[index][2], this.hazards[index][2] - this.hazards[index][4])) {
                  switch(this.hazards[index][0]) {
                  case 5:
                  case 6:
                     if (Math.abs(this.random.nextInt() % 4) < 2) {
                        if (this.powerShot) {
                           this.hpBar = (byte)(this.hpBar - 2);
                        } else {
                           --this.hpBar;
                        }
                     }

                     if (this.hpBar == 0) {
                        this.hazards[index][8] = 0;
                     }
                     break;
                  case 9:
                     break;
                  default:
                     this.hazards[index][8] = 0;
                  }
               }

               this.updateSprite(this.hazards[index]);
            }
         }

      }
   }

   /**
    * Spins the bullet through phases 1 to 4 and moves it 7 px per frame. It rises by powers of two
    * from [10] and then falls by powers of two from [11] until the water line y 185, where it is
    * clamped and deactivated on the next frame. From y 165: 161, 159, 158, then 159, 161, 165,
    * 173, clamped at 185, gone.
    */
   void moveBullet(int[] bullet) {
      ++bullet[8];
      if (bullet[8] > 4) {
         bullet[8] = 1;
      }

      if (bullet[9] == 0) {
         bullet[1] += 7;
      } else {
         bullet[1] -= 7;
      }

      if (bullet[10] >= 0) {
         bullet[2] -= 1 << bullet[10];
         --bullet[10];
      } else {
         if (bullet[2] > 105 + this.hudOffset) {
            bullet[2] = 105 + this.hudOffset;
         } else if (bullet[2] == 105 + this.hudOffset) {
            bullet[7] = 0;
         } else if (bullet[2] < 105 + this.hudOffset) {
            bullet[2] += 1 << bullet[11];
            if (bullet[2] > 105 + this.hudOffset) {
               bullet[2] = 105 + this.hudOffset;
            }
         }

         ++bullet[11];
      }

      if (bullet[0] == 0) {
         bullet[3] = this.cameraX + bullet[1] - 8;
         bullet[4] = this.cameraX + bullet[1] + 8;
         bullet[5] = this.cameraY + bullet[2] - 8;
         bullet[6] = this.cameraY + bullet[2] + 8;
      } else {
         bullet[3] = this.cameraX + bullet[1] - 12;
         bullet[4] = this.cameraX + bullet[1] + 12;
         bullet[5] = this.cameraY + bullet[2] - 12;
         bullet[6] = this.cameraY + bullet[2] + 12;
      }

   }

   /**
    * Tests only the row just above the hitbox bottom. It returns true when every column in that
    * row is passable or the row is outside the map, which the caller treats as having no floor.
    */
   boolean isFloorMissing() {
      int row = (this.playerY + this.cameraY + this.playerHitbox[this.playerPose][1] - 6) / this.tileHeight;
      int leftColumn = (this.playerX + this.cameraX + this.playerHitbox[this.playerPose][2]) / this.tileWidth;
      int rightColumn = (this.playerX + this.cameraX + this.playerHitbox[this.playerPose][3]) / this.tileWidth;
      if (row > this.levelBounds[this.levelId - 1][1] - 1) {
         return true;
      } else if (row < 0) {
         return true;
      } else {
         if (rightColumn > this.levelBounds[this.levelId - 1][0] - 1) {
            rightColumn = this.levelBounds[this.levelId - 1][0] - 1;
         }

         if (leftColumn > this.levelBounds[this.levelId - 1][0] - 1) {
            leftColumn = this.levelBounds[this.levelId - 1][0] - 1;
         }

         if (leftColumn < 0) {
            leftColumn = 0;
         }

         if (rightColumn < 0) {
            rightColumn = 0;
         }

         for(int column = leftColumn; column <= rightColumn; ++column) {
            this.statusMessage = collisionMap.toString();
            this.statusMessage = collisionMap[column].toString();
            this.errorCode = 10006;
            if (!this.isPassable(collisionMap[column][row])) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Linear search; an empty list never matches.
    */
   boolean containsByte(byte[] values, int value) {
      if (values.length != 0) {
         for(byte index = 0; index < values.length; ++index) {
            if (value == values[index]) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Moves the player up one pixel. On vertically scrolling levels (3 to 7), at y 104 the camera
    * scrolls instead, until it reaches 0, after which the player moves again.
    */
   void stepUp() {
      if (this.levelId != 1 && this.levelId != 2 && this.levelId != 8 && this.levelId != 9 && this.levelId != 10) {
         if (this.playerY > 104) {
            --this.playerY;
         } else {
            --this.cameraY;
            if (this.cameraY < 0) {
               this.cameraY = 0;
               --this.playerY;
            }
         }
      } else {
         --this.playerY;
      }

   }

   /**
    * Moves the player down one pixel. On vertically scrolling levels the camera scrolls once the
    * player is at y 104 (level 6: 118), up to mapRows*16 - 208, e.g. 432 on level 3's 40 rows. The
    * other levels reach the player branch because playerY is always 104 or more, so the camera
    * clamp adds the pixel to playerY.
    */
   void stepDown() {
      if (this.levelId == 6) {
         if (this.playerY < 7 * this.tileHeight + 6) {
            ++this.playerY;
         } else {
            ++this.cameraY;
            if (this.cameraY > this.mapRows * this.tileHeight - this.screenHeight) {
               this.cameraY = this.mapRows * this.tileHeight - this.screenHeight;
               ++this.playerY;
            }
         }
      } else if (this.playerY < 104) {
         ++this.playerY;
      } else {
         ++this.cameraY;
         if (this.cameraY > this.mapRows * this.tileHeight - this.screenHeight) {
            this.cameraY = this.mapRows * this.tileHeight - this.screenHeight;
            ++this.playerY;
         }
      }

   }

   /**
    * Jump arc for states 3 and 9, one pixel at a time with collision. While jumpFrames is positive
    * it rises; a ceiling hit zeroes jumpFrames so the fall starts next frame. Falling, it speeds
    * up each frame, and landing resets the fall speed and picks the state: idle off levels 1 and
    * 10, otherwise surf below y 176 (96 + 80) and walk above.
    */
   void jumpStep() {
      if (this.jumpFrames > 0) {
         for(int step = 0; step < (1 << this.jumpFrames) - this.jumpDelta; ++step) {
            this.stepUp();
            if (!this.isSpaceFree()) {
               this.stepDown();
               this.jumpFrames = 0;
               return;
            }
         }

         --this.jumpFrames;
         --this.jumpDelta;
      } else {
         for(int step = 0; step < (1 << this.fallFrames) - this.fallDelta; ++step) {
            this.stepDown();
            if (!this.isSpaceFree()) {
               this.stepUp();
               this.fallFrames = 1;
               this.fallDelta = 0;
               if (this.levelId != 1 && this.levelId != 10) {
                  this.playerState = 0;
                  this.longJump = false;
               } else if (this.playerY > 96 + this.hudOffset) {
                  this.playerState = 4;
               } else {
                  this.playerState = 1;
               }

               return;
            }
         }

         ++this.fallFrames;
         ++this.fallDelta;
      }

   }

   /**
    * Fall for state 8, one pixel at a time with collision, speeding up each frame. On landing it
    * resets the speed and becomes surf on levels 1 and 10 below y 96, otherwise idle.
    */
   void fallStep() {
      for(int step = 0; step < (1 << this.fallFrames) - this.fallDelta; ++step) {
         this.errorCode = 612;
         this.stepDown();
         this.errorCode = 613;
         if (!this.isSpaceFree()) {
            this.errorCode = 614;
            this.stepUp();
            this.errorCode = 615;
            this.fallFrames = 1;
            this.fallDelta = 0;
            if ((this.levelId == 1 || this.levelId == 10) && this.playerY > 96) {
               this.playerState = 4;
            } else {
               this.playerState = 0;
            }

            return;
         }
      }

      ++this.fallFrames;
      ++this.fallDelta;
   }

   /**
    * After clearing, tests whether the scripted exit has taken the player off the level: off the
    * right side on levels 1, 2 and 7, above the top on level 3, below the screen on level 6, and
    * past the left side elsewhere.
    */
   boolean isOutOfBounds() {
      switch(this.levelId) {
      case 1:
      case 2:
      case 7:
         if (this.playerX > this.screenWidth) {
            return true;
         }
         break;
      case 3:
         if (this.playerY < -10) {
            return true;
         }
         break;
      case 4:
         if (this.playerX < 2 * this.tileWidth) {
            return true;
         }
      case 5:
      case 8:
      case 9:
      case 10:
         if (this.playerX < 0) {
            return true;
         }
         break;
      case 6:
         if (this.playerY > 228) {
            return true;
         }
      }

      return false;
   }

   /**
    * Scripted exit after clearing. Whenever the player is standing still it starts the move that
    * leaves the level: walk, repeated upward jumps on level 3, a long jump on level 6, and walking
    * left on the boss levels. Player and bullets keep updating while hazards still run in the
    * caller.
    */
   void updateExit() {
      switch(this.levelId) {
      case 2:
      case 4:
      case 7:
      case 8:
         if (this.playerPose == 0) {
            this.playerState = 1;
         }
         break;
      case 3:
         if (this.playerPose == 0) {
            this.playerState = 3;
            this.jumpFrames = 5;
            this.jumpDelta = 4;
         }
         break;
      case 5:
         if (this.playerPose == 0) {
            this.playerFacing = this.facingLeft;
            this.playerState = 1;
         }
         break;
      case 6:
         if (this.playerPose == 0) {
            this.playerState = 9;
            this.jumpFrames = 5;
            this.jumpDelta = 4;
            this.longJump = true;
         }
         break;
      case 9:
         if (this.playerPose == 0) {
            this.playerFacing = this.facingLeft;
            this.playerState = 1;
         }
         break;
      default:
         break;
      }

      this.updatePlayer();
      this.updateBullets();
   }

   /**
    * Reads the single progress byte from the record store, creating the store if needed. With no
    * record the progress is 0, and any failure is only printed.
    */
   void loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("guanka", true);
         if (store.getNumRecords() == 0) {
            this.savedLevel = 0;
         } else if (store.getNumRecords() == 1) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            this.savedLevel = new DataInputStream(input).readByte();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes the progress byte, adding the record when the store is empty and replacing record 1
    * otherwise; failures are only printed.
    */
   void saveRecord(byte level) {
      try {
         RecordStore store = RecordStore.openRecordStore("guanka", true);
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         new DataOutputStream(output).writeByte(level);
         byte[] data = output.toByteArray();
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else if (store.getNumRecords() == 1) {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Animated intro built from four clipped pieces of one image, each {source x, source y, width,
    * height, x offset, y offset} relative to (29, 80). The table is rebuilt on every call, so
    * offsets computed here are absolute per frame. It ends at frame 69 by freeing the image and
    * going to state 10.
    */
   protected void drawSplash(Graphics graphics) {
      int[][] pieces = new int[][]{{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0}, {0, 28, 118, 10, 0, 70}};
      int originX = 29;
      int originY = 80;
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.splashImage == null) {
         this.splashImage = this.loadImage("/cwa.png");
      }

      for(int index = 0; index < pieces.length; ++index) {
         if (index == 1) {
            if (this.splashFrame > 18 && this.splashFrame < 33) {
               // From frame 19 to 32 piece 1 slides right 5 px per frame from its base of 16, e.g.
               // 26 at frame 20; otherwise it is parked off screen at -500.
               pieces[index][4] += (this.splashFrame - 18) * 5;
            } else {
               pieces[index][4] = -500;
            }
         } else if (index == 3) {
            if (this.splashFrame >= 45) {
               pieces[index][5] = 25;
            } else if (this.splashFrame > 40 && this.splashFrame < 47) {
               // Piece 3 drops into place: frame 41 puts it at 25 + 36*3 = 133 and frame 44 at 25
               // + 9*3 = 52; from frame 45 it rests at 25.
               pieces[index][5] = 25 + (7 - (this.splashFrame - 40)) * (7 - (this.splashFrame - 40)) * 3;
            } else {
               pieces[index][5] = -500;
            }
         }

         // The clip limits drawing to the piece's rectangle, and the image is offset so its source
         // region lands inside it.
         graphics.setClip(originX + pieces[index][4], originY + pieces[index][5], pieces[index][2], pieces[index][3]);
         this.drawImage(graphics, this.splashImage, originX - pieces[index][0] + pieces[index][4], originY - pieces[index][1] + pieces[index][5], 20);
         if (index == 0) {
            if (this.splashFrame < 5) {
               graphics.fillRect(originX + pieces[index][4], originY + pieces[index][5], pieces[index][2], pieces[index][3]);
            } else if (this.splashFrame >= 5 && this.splashFrame < 13) {
               // Piece 0 is covered fully until frame 5, then revealed from the middle outward by
               // 2 px per frame until frame 12.
               graphics.fillRect(originX + pieces[index][4], originY + pieces[index][5] + (this.splashFrame - 5), pieces[index][2], pieces[index][3] - (this.splashFrame - 5) * 2);
            }
         } else if (index == 3) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.splashFrame > 60 && this.splashFrame < 69) {
               // Frames 61 to 69 close black bars from both sides, 176*(f-60)/16 px each: 44 px at
               // frame 64, 99 px at frame 69, which covers the screen.
               graphics.fillRect(0, 0, this.screenWidth * (this.splashFrame - 60) / 16, this.screenHeight);
               graphics.fillRect(this.screenWidth - this.screenWidth * (this.splashFrame - 60) / 16, 0, this.screenWidth * (this.splashFrame - 60) / 16, this.screenHeight);
            } else if (this.splashFrame == 69) {
               graphics.fillRect(0, 0, this.screenWidth * (this.splashFrame - 60) / 16, this.screenHeight);
               graphics.fillRect(this.screenWidth - this.screenWidth * (this.splashFrame - 60) / 16, 0, this.screenWidth * (this.splashFrame - 60) / 16, this.screenHeight);
               this.splashImage = null;
               this.splashFrame = 0;
               this.gameState = this.stateInit;
            }
         }
      }

      ++this.splashFrame;
   }

   Image loadOrnament(int index) {
      return this.loadImage(new StringBuffer().append("/ornament/").append(index).append(".png").toString());
   }

   /**
    * Draws through DirectGraphics with a rotation or flip; a null image is skipped and noted in
    * statusMessage.
    */
   void drawImageTransformed(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (image != null) {
         directGraphics.drawImage(image, x, y, anchor, manipulation);
      } else {
         this.statusMessage = "\u56fe\u7247\u7a7a\uff08manu\uff09";
      }

   }

   /**
    * Lazily loads the soft-key icons and shows them next to the key that acts: bottom-left where
    * the left soft key selects or pauses, bottom-right where the right soft key goes back, and the
    * pause icon during play.
    */
   void drawButtons(Graphics graphics) {
      if (this.confIcon == null) {
         this.confIcon = this.loadImage("/conf.png");
      }

      if (this.pauseIcon == null) {
         this.pauseIcon = this.loadImage("/pau.png");
      }

      switch(this.gameState) {
      case 20:
         if (this.menuMode == 0 || this.menuMode == 3 || this.menuMode == 6 || this.menuMode == 5 && !this.helpOpen) {
            this.drawImage(graphics, this.confIcon, 3, 193, 0);
         }

         if (this.menuMode == 2 || this.menuMode == 1 || this.menuMode == 5 && this.helpOpen) {
            this.drawImage(graphics, this.confIcon, 160, 193, 0);
         }
         break;
      case 40:
         this.drawImage(graphics, this.pauseIcon, 3, 193, 0);
      }

   }

   /**
    * Draws the current about page with word-wrapping per character. The text is translated up by
    * whole pages and clipped to one page window, so earlier and later pages are hidden. With a 14
    * px line height and 13 lines per page, page 2 shifts up 182 px and clips from y 189. Blinking
    * arrows show when more pages exist below or above.
    */
   void drawText(String[] lines, int left, int top, int right, int bottom, Font font, Graphics graphics) {
      int lineHeight = font.getHeight() + 2;
      int linesPerPage = (bottom - top) / lineHeight;
      int x = left;
      int y = top;
      int lineCount = 1;
      if (this.menuPage < this.menuPageCount) {
         if (this.arrowBlink % 2 == 0) {
            graphics.drawLine(86, 204, 90, 204);
            graphics.drawLine(87, 205, 89, 205);
            graphics.drawLine(88, 206, 88, 206);
         }

         ++this.arrowBlink;
      }

      if (this.menuPage > 1) {
         if (this.arrowBlink % 2 == 0) {
            graphics.drawLine(86, 202, 90, 202);
            graphics.drawLine(87, 201, 89, 201);
            graphics.drawLine(88, 200, 88, 200);
         }

         ++this.arrowBlink;
      }

      graphics.translate(0, -lineHeight * linesPerPage * (this.menuPage - 1));
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(left, top + lineHeight * linesPerPage * (this.menuPage - 1), right - left, lineHeight * linesPerPage);

      for(byte line = 0; line < lines.length; ++line) {
         for(int charIndex = 0; charIndex < lines[line].length(); ++charIndex) {
            if (x + font.charWidth(lines[line].charAt(charIndex)) >= right) {
               x = left;
               y += lineHeight;
               ++lineCount;
            }

            x = this.drawChar(lines[line].charAt(charIndex), x, y, font, graphics);
         }

         x = left;
         y += lineHeight;
         ++lineCount;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.translate(0, lineHeight * linesPerPage * (this.menuPage - 1));
   }

   /**
    * Counts wrapped lines the same way without drawing, and sets menuPageCount to lineCount /
    * linesPerPage + 1 when the last page is only partly filled. For example, 12 lines at 13 per
    * page give 1 page.
    */
   void measureText(String[] lines, int left, int top, int right, int bottom, Font font) {
      int lineHeight = font.getHeight() + 2;
      int linesPerPage = (bottom - top) / lineHeight;
      int x = left;
      int y = top;
      int lineCount = 0;

      for(byte line = 0; line < lines.length; ++line) {
         for(int charIndex = 0; charIndex < lines[line].length(); ++charIndex) {
            x += font.charWidth(lines[line].charAt(charIndex));
            if (x >= right) {
               x = left;
               y += lineHeight;
               ++lineCount;
            }
         }

         x = left;
         y += lineHeight;
         ++lineCount;
      }

      if (lineCount % linesPerPage != 0) {
         this.menuPageCount = lineCount / linesPerPage + 1;
      }

   }

   /**
    * Advances x by the glyph width plus 1 px of spacing.
    */
   int drawChar(char character, int x, int y, Font font, Graphics graphics) {
      graphics.drawChar(character, x, y, 0);
      return x + font.charWidth(character) + 1;
   }

   /**
    * Reads the clip with a single read into a fixed 3000-byte buffer and builds a Sound from the
    * whole buffer, using format 5. On failure it prints a message and returns null.
    */
   private Sound loadSound(String path) {
      try {
         InputStream input = this.getClass().getResourceAsStream(path);
         byte[] data = new byte[3000];
         input.read(data);
         input.close();
         return new Sound(data, Sound.FORMAT_WAV);
      } catch (Exception e) {
         System.out.println("createMusic Error!");
         return null;
      }
   }
}
