/*
 * Draws one frame of a full-screen transition per paint call, picked by effectType, then advances
 * frame. Each effect removes itself from scene.layers once it finishes. Types 0 and 1 step through
 * three images. After its images, type 1 replaces itself with a type 100 map-loading screen; that
 * screen shows a tip, a progress bar and a random map's sprite, and after 200 paints it gives up,
 * queues a message and a type 0 screen. Types 2, 4 and 6 open bands of black; 3, 5 and 7 close
 * them, hold the static transitioning flag while running and queue "<r>rombat" at the front of
 * commands when done. The statics carry state between instances: type 100 sets progressShown and
 * type 0 reads and clears it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionScreen implements Displayable2 {
   /**
    * Set by type 1 only when tips exist and no dialog is open, drawn by type 100, and cleared when
    * a type 0 screen finishes.
    */
   public static TextBlock2 loadingBlock;
   public int effectType = 5;
   /**
    * Band width in pixels; speed is how many pixels a band grows or shrinks per frame, and
    * endFrame is the frame at which the band effects remove themselves.
    */
   public int stepSize = 60;
   public int speed = 12;
   public int frame;
   public int endFrame = 5;
   public int loadTicks = 0;
   public static boolean progressShown;
   public static int counter;
   public static boolean transitioning;
   public static TransitionScreen instance;
   public String mapName;
   /**
    * Each id encodes a map name: the digits above the last form the number and the last digit
    * picks a letter suffix, so 1100 gives "110" and 1033 gives "103c".
    */
   public int[] mapIds = new int[]{
      1011,
      1021,
      1033,
      1053,
      1051,
      1061,
      1071,
      1080,
      1100,
      1112,
      1123,
      1142,
      1152,
      1162,
      1171,
      1172,
      1192,
      1212,
      1222,
      1232,
      1243,
      1251,
      1290,
      1300,
      1400,
      1410,
      1562,
      1580,
      1590,
      1600,
      1610,
      1620,
      1630,
      1652,
      1672,
      1680,
      1700,
      1720,
      1732,
      1772,
      1780,
      1790,
      1810,
      2370,
      2380,
      2391,
      2400,
      2410,
      2420,
      2430,
      2440,
      2450,
      2460,
      2470,
      2480,
      2490,
      2500,
      2510,
      2520,
      2530,
      2540,
      2550,
      2560,
      3010,
      3020,
      3030,
      3050,
      3070,
      3100,
      20530
   };

   static {
      MultiME.classLoaded("dk");
      progressShown = false;
      transitioning = false;
   }

   public TransitionScreen(int type) {
      // Holds the most recently built screen, whatever its type.
      instance = this;
      this.effectType = type;
      this.frame = 0;
      this.loadTicks = 0;
      if (type == 100) {
         int mapId = this.mapIds[GameCanvas.randomInt(0, this.mapIds.length)];
         // the last digit of an id selects a letter suffix ('a' for 1), 0 means none
         if (mapId % 10 == 0) {
            this.mapName = mapId / 10 + "";
         } else {
            // Example: 1243 gives 124 followed by 'a'+2, i.e. "124c"; 1011 gives "101a".
            this.mapName = mapId / 10 + "" + (char)('a' + (mapId % 10 - 1));
         }
      }
   }

   @Override
   public int onKey(int key) {
      // Keys pass through unchanged, unlike QuitScreen2, which answers every key with -1000.
      return key;
   }

   @Override
   public void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      switch (this.effectType) {
         case 0:
            // On frame 0, a preceding loading screen's progressShown flag makes the bar draw
            // nearly full, before the flag is cleared.
            if (this.frame == 0) {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               if (progressShown) {
                  g.setColor(16777215);
                  g.drawRoundRect(30, GameCanvas.screenHeight - 20, GameCanvas.screenWidth - 60, 5, 5, 5);
                  g.setColor(16711680);
                  g.fillRoundRect(31, GameCanvas.screenHeight - 19, GameCanvas.screenWidth - 57, 4, 5, 5);
               }

               progressShown = false;
               break;
            }

            if (this.frame == 1) {
               GameCanvas.ui.drawImage(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               break;
            }

            if (this.frame == 2) {
               GameCanvas.ui.drawImage(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               break;
            }

            if (this.frame == 3) {
               GameCanvas.ui.drawImage(g, "tou3", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
               // Frame 4 and later remove the screen and drop the tip; frame still increments
               // afterwards.
               GameCanvas.scene.layers.removeElement(this);
               loadingBlock = null;
            }
            break;
         case 1:
            if (this.frame == 0) {
               GameCanvas.ui.drawImage(g, "tou3", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.frame == 1) {
               GameCanvas.ui.drawImage(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.frame == 2) {
               GameCanvas.ui.drawImage(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.scene.layers.removeElement(this);
               GameCanvas.scene.layers.addElement(new TransitionScreen(100));
               // The tip is chosen by tick modulo the tip count, e.g. tick 23 with 5 tips picks
               // index 3.
               int size = GameCanvas.ui.tips.size();
               if (size > 0 && GameCanvas.scene.dialogs.size() == 0) {
                  loadingBlock = new TextBlock2();
                  loadingBlock.setText((String)GameCanvas.ui.tips.elementAt(GameCanvas.tick % size), '0', 100);
               }
            }
            break;
         case 2:
            // The band count screenWidth/stepSize+1 covers any remainder, e.g. width 250 with step
            // 60 gives 5 bands; band i's x moves right by (frame-i)*speed while its width shrinks
            // by the same, so its right edge stays at (i+1)*stepSize and the width clamps at 0.
            for (int i = 0; i < GameCanvas.screenWidth / this.stepSize + 1; i++) {
               g.fillRect(i * this.stepSize + (this.frame - i) * this.speed, 0, this.stepSize - (this.frame - i) * this.speed < 0 ? 0 : this.stepSize - (this.frame - i) * this.speed, GameCanvas.screenHeight);
            }

            // With defaults 60/12/5, band 0 is fully gone at frame 5 when the screen is removed,
            // while band 1 still has 12 pixels.
            if (this.frame >= this.endFrame) {
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 3:
            transitioning = true;

            // Band i starts growing from its left edge once frame exceeds i; at frame 3 with speed
            // 12, bands 0, 1 and 2 are 36, 24 and 12 pixels wide, each capped at stepSize.
            for (int i = 0; i < GameCanvas.screenWidth / this.stepSize + 1; i++) {
               if (this.frame - i > 0) {
                  g.fillRect(
                     i * this.stepSize,
                     0,
                     (this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize,
                     GameCanvas.screenHeight
                  );
               }
            }

            if (this.frame >= this.endFrame) {
               transitioning = false;
               // Inserted at index 0 so it sits ahead of anything already queued.
               GameCanvas.commands.insertElementAt("<r>rombat", 0);
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 4:
            // Same shrinking bands as type 2, laid out down the screen instead of across it.
            for (int i = 0; i < GameCanvas.screenHeight / this.stepSize + 1; i++) {
               g.fillRect(0, i * this.stepSize + (this.frame - i) * this.speed, GameCanvas.screenWidth, this.stepSize - (this.frame - i) * this.speed < 0 ? 0 : this.stepSize - (this.frame - i) * this.speed);
            }

            if (this.frame >= this.endFrame) {
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 5:
            transitioning = true;

            // Vertical form of type 3: band i grows downward from y = i*stepSize.
            for (int i = 0; i < GameCanvas.screenHeight / this.stepSize + 1; i++) {
               if (this.frame - i > 0) {
                  g.fillRect(
                     0,
                     i * this.stepSize,
                     GameCanvas.screenWidth,
                     (this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize
                  );
               }
            }

            if (this.frame >= this.endFrame) {
               transitioning = false;
               GameCanvas.commands.insertElementAt("<r>rombat", 0);
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 6:
            // Bands pair outward from the middle: the upper band's top edge stays fixed while its
            // height shrinks, and the lower band's y moves down as its height shrinks, keeping its
            // bottom at screenHeight/2+(i+1)*stepSize.
            for (int i = 0; i < GameCanvas.screenHeight / this.stepSize / 2 + 1; i++) {
               g.fillRect(
                  0,
                  GameCanvas.screenHeight / 2 - (i + 1) * this.stepSize,
                  GameCanvas.screenWidth,
                  this.stepSize - (this.frame - i) * this.speed < 0 ? 0 : this.stepSize - (this.frame - i) * this.speed
               );
               g.fillRect(
                  0,
                  GameCanvas.screenHeight / 2 + i * this.stepSize + (this.frame - i) * this.speed,
                  GameCanvas.screenWidth,
                  this.stepSize - (this.frame - i) * this.speed < 0 ? 0 : this.stepSize - (this.frame - i) * this.speed
               );
            }

            if (this.frame >= this.endFrame) {
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 7:
            transitioning = true;

            for (int i = 0; i < GameCanvas.screenHeight / this.stepSize / 2 + 1; i++) {
               if ((this.frame - i) * this.speed > 0) {
                  // The upper y works out to screenHeight/2 - i*stepSize - min(grown, stepSize),
                  // so this band grows upward from a fixed bottom edge; at frame 2, i=0, speed 12
                  // it spans 24 pixels above the middle.
                  g.fillRect(
                     0,
                     GameCanvas.screenHeight / 2
                        - i * this.stepSize
                        - (
                           this.stepSize
                              - (
                                 this.stepSize - (this.frame - i) * this.speed < 0
                                    ? 0
                                    : this.stepSize - (this.frame - i) * this.speed
                              )
                        ),
                     GameCanvas.screenWidth,
                     (this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize
                  );
                  g.fillRect(
                     0,
                     GameCanvas.screenHeight / 2 + i * this.stepSize,
                     GameCanvas.screenWidth,
                     (this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize
                  );
               }
            }

            if (this.frame >= this.endFrame) {
               transitioning = false;
               GameCanvas.commands.insertElementAt("<r>rombat", 0);
               GameCanvas.scene.layers.removeElement(this);
            }
            break;
         case 100:
            // loadTicks counts paints; on the 201st, the failure message is queued, mapLoading and
            // targetMap are reset and a type 0 screen follows, but the rest of this paint still
            // draws.
            this.loadTicks++;
            if (this.loadTicks > 200) {
               GameCanvas.commands.addElement("<smg>切换地图未成功，请再次尝试。");
               GameCanvas.mapLoading = false;
               GameCanvas.scene.layers.removeElement(this);
               GameCanvas.scene.layers.addElement(new TransitionScreen(0));
               GameCanvas.targetMap = -1;
            }

            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawRect(0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2);
            if (loadingBlock != null) {
               int offsetY = 0;
               // The tip box is centred vertically with 10 pixels of padding, and lines stack by
               // their own heights from 50 pixels left of centre; null entries are skipped.
               int top = (GameCanvas.screenHeight - loadingBlock.height) / 2;
               g.setColor(16777215);
               g.drawRoundRect(GameCanvas.screenWidth / 2 - 60, top - 10, 120, loadingBlock.height + 20, 10, 10);

               for (int i = 0; i < loadingBlock.lines.size(); i++) {
                  ChatLine2 line;
                  if ((line = (ChatLine2)loadingBlock.lines.elementAt(i)) != null) {
                     line.draw(g, 0, GameCanvas.screenWidth / 2 - 50, top + offsetY, false);
                     offsetY += line.height;
                  }
               }
            }

            // Frame is held at 14 here and incremented to 15 after the paint, so the bar fill
            // stops at (w-60)/15*14, e.g. 168 of 180 pixels for width 240.
            if (this.frame >= 15) {
               this.frame = 14;
            }

            g.setColor(16777215);
            g.drawRoundRect(30, GameCanvas.screenHeight - 20, GameCanvas.screenWidth - 60, 5, 5, 5);
            g.setColor(16711680);
            g.fillRoundRect(31, GameCanvas.screenHeight - 19, (GameCanvas.screenWidth - 60) / 15 * this.frame, 4, 5, 5);
            progressShown = true;
            FrameSprite sprite;
            // Without a sprite registered under mapName, no map animation is drawn.
            if ((sprite = Actor.findSprite(this.mapName)) != null) {
               sprite.drawFrame(g, GameCanvas.screenWidth / 2 - 50, GameCanvas.screenHeight - 20, 5, GameCanvas.tick);
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            // The text has five characters plus six dots; 5 + tick%6 cuts it to between zero and
            // five dots, cycling every six ticks.
            g.drawString("装载地图中......".substring(0, 5 + GameCanvas.tick % 6), GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
      }

      // Runs for every type, including paints in which the screen has just removed itself.
      this.frame++;
   }

   @Override
   public int[] getTouchRegions(int[] regions) {
      return null;
   }

   @Override
   public byte getMenuState(Vector items) {
      return 0;
   }

   /**
    * Repeats the static initializer so the flags return to false.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dk");
      progressShown = false;
      transitioning = false;
   }

   /**
    * Resets every static field, including counter and instance.
    */
   public static void staticSuperCleaningRoutine() {
      loadingBlock = null;
      progressShown = false;
      counter = 0;
      transitioning = false;
      instance = null;

   }
}
