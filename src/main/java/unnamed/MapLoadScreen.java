/*
 * Draws full-screen transitions and a map-loading overlay as one Screen in Game.scene.screens,
 * with the effect chosen by type at construction. Each paint call draws one step of that effect
 * and then advances frame, so frame counts paint calls. Types 2, 4 and 6 shrink black bands away,
 * and types 3, 5 and 7 grow them in, flagging transitionActive meanwhile. Type 1 steps through
 * three images and replaces itself with a type 100 screen, which draws the static mapLoader text,
 * a progress bar and a map icon. Type 0 steps the images back out and clears mapLoader.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MapLoadScreen
  implements Screen
{
  /**
   * Number of paint calls so far; every branch picks its animation step from it, and paint
   * increments it last.
   */
  public int frame;
  public int type = 5;
  /**
   * With a 60-pixel band and 12 pixels of change per frame, one band fully grows or shrinks in 5
   * frames, which equals duration.
   */
  public int stripeSize = 60;
  public int stripeStep = 12;
  public int duration = 5;
  /**
   * Counted only by type 100 paints, separately from frame, because type 100 pins frame at 14.
   */
  public int loadTicks = 0;
  
  /**
   * Shared across screens: a type 1 screen builds it, the type 100 screen draws it, and type 0
   * sets it back to null.
   */
  public static MapLoader mapLoader;
  public String mapName;
  // last digit 0 means no suffix, otherwise 1 -> 'a', 2 -> 'b', ...
  public int[] mapIds = { 1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 
  1100, 1112, 1123, 
  1142, 1152, 1162, 1171, 1172, 1192, 1212, 1222, 1232, 1243, 1251, 1290, 
  1300, 1400, 1410, 1562, 1580, 1590, 1600, 1610, 1620, 1630, 1652, 1672, 
  1680, 1700, 1720, 1732, 1772, 1780, 1790, 1810, 2370, 2380, 2391, 
  2400, 2410, 2420, 2430, 2440, 2450, 2460, 2470, 2480, 2490, 2500, 2510, 
  2520, 2530, 2540, 2550, 2560, 3010, 3020, 3030, 3050, 3070, 3100, 20530
  };
  public static MapLoadScreen instance;
  
  /**
   * Set by every type 100 paint and read then cleared by type 0's first frame, so the full bar
   * shows exactly once after loading.
   */
  public static boolean progressBarShown;
  
  public static int sharedCounter;
  
  /**
   * True while a type 3, 5 or 7 fill-in runs; reset when that screen finishes.
   */
  public static boolean transitionActive;
  
  static
  {
    MultiME.classLoaded("bq");
    progressBarShown = false;
    transitionActive = false;
  }
  
  /**
   * For type 100, picks a random id as an index into mapIds. Example: 1053 gives "105" plus 'c' (3
   * - 1 + 'a'), and 1100 gives "110".
   */
  public MapLoadScreen(int type)
  {
    instance = this;
    this.type = type;
    this.frame = 0;
    this.loadTicks = 0;
    if (type == 100)
    {
      int mapId;
      if ((mapId = this.mapIds[Game.random(0, this.mapIds.length)]) % 10 == 0) {
        this.mapName = (mapId / 10 + "");
      } else {
        this.mapName = (mapId / 10 + "" + (char)('a' + (mapId % 10 - 1)));
      }
    }
  }
  
  /**
   * Passes every key through unchanged; this screen handles no input.
   */
  public final int handleKey(int keyCode)
  {
    return keyCode;
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(0);
    int i;
    switch (this.type)
    {
    case 0: 
      // Frames 0 to 3 each draw one step; a fifth paint removes the screen.
      if (this.frame == 0)
      {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if (progressBarShown)
        {
          g.setColor(16777215);
          // Unlike type 100's bar, this one is filled to full width, (screenWidth - 60).
          g.drawRoundRect(30, Game.screenHeight - 20, Game.screenWidth - 60, 5, 5, 5);
          g.setColor(16711680);
          g.fillRoundRect(31, Game.screenHeight - 19, Game.screenWidth - 60, 4, 5, 5);
        }
        progressBarShown = false;
      }
      else if (this.frame == 1)
      {
        Game.canvas.drawNamedImage(g, "tou7", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else if (this.frame == 2)
      {
        Game.canvas.drawNamedImage(g, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else if (this.frame == 3)
      {
        Game.canvas.drawNamedImage(g, "tou3", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else
      {
        Game.scene.screens.removeElement(this);
        mapLoader = null;
      }
      break;
    case 1: 
      if (this.frame == 0)
      {
        Game.canvas.drawNamedImage(g, "tou3", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else if (this.frame == 1)
      {
        Game.canvas.drawNamedImage(g, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else if (this.frame == 2)
      {
        Game.canvas.drawNamedImage(g, "tou7", 0, 0, Game.screenWidth, Game.screenHeight);
      }
      else
      {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        
        Game.scene.screens.removeElement(this);
        // The loading screen replaces this one. A loader is built only when tips exist and no
        // tasks are pending; tipCount > 0 keeps the modulo below from dividing by zero.
        Game.scene.screens.addElement(new MapLoadScreen(100));
        int tipCount;
        if ((tipCount = Game.canvas.loadingTips.size()) > 0 && Game.scene.pendingTasks.size() == 0)
        {
          mapLoader = new MapLoader();
          mapLoader.setText((String)Game.canvas.loadingTips.elementAt(Game.tick % tipCount), '0', 100);
        }
      }
      break;
    case 2: 
      // Band i starts shrinking i frames after band 0: its left edge moves right by stripeStep per
      // frame while its width drops by the same amount, clamped at 0. Example: frame 3, i = 1
      // gives x = 60 + 24 = 84 and width 36.
      for (i = 0; i < Game.screenWidth / this.stripeSize + 1; i++) {
        g.fillRect(i * this.stripeSize + (this.frame - i) * this.stripeStep, 0, this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep, Game.screenHeight);
      }
      if (this.frame >= this.duration) {
        Game.scene.screens.removeElement(this);
      }
      break;
    case 3: 
      transitionActive = true;
      for (i = 0; i < Game.screenWidth / this.stripeSize + 1; i++) {
        // Band i appears once frame exceeds i and widens by stripeStep per frame up to stripeSize.
        if (this.frame - i > 0) {
          g.fillRect(i * this.stripeSize, 0, (this.frame - i) * this.stripeStep < this.stripeSize ? (this.frame - i) * this.stripeStep : this.stripeSize, Game.screenHeight);
        }
      }
      if (this.frame >= this.duration)
      {
        transitionActive = false;
        // Inserted at index 0, putting it at the head of the message queue.
        Game.messageQueue.insertElementAt("<r>rombat", 0);
        Game.scene.screens.removeElement(this);
      }
      break;
    case 4: 
      // Same as type 2 but with horizontal bands moving down the screen.
      for (i = 0; i < Game.screenHeight / this.stripeSize + 1; i++) {
        g.fillRect(0, i * this.stripeSize + (this.frame - i) * this.stripeStep, Game.screenWidth, this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep);
      }
      if (this.frame >= this.duration) {
        Game.scene.screens.removeElement(this);
      }
      break;
    case 5: 
      transitionActive = true;
      for (i = 0; i < Game.screenHeight / this.stripeSize + 1; i++) {
        if (this.frame - i > 0) {
          g.fillRect(0, i * this.stripeSize, Game.screenWidth, (this.frame - i) * this.stripeStep < this.stripeSize ? (this.frame - i) * this.stripeStep : this.stripeSize);
        }
      }
      if (this.frame >= this.duration)
      {
        transitionActive = false;
        Game.messageQueue.insertElementAt("<r>rombat", 0);
        Game.scene.screens.removeElement(this);
      }
      break;
    case 6: 
      for (i = 0; i < Game.screenHeight / this.stripeSize / 2 + 1; i++)
      {
        // With k = frame - i and height h = stripeSize - k*stripeStep, the y term reduces to
        // centre - i*stripeSize while h is positive, so this band's top stays put as it shrinks.
        g.fillRect(0, Game.screenHeight / 2 - i * this.stripeSize + (this.frame - i) * this.stripeStep - (this.stripeSize - (this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep)), Game.screenWidth, this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep);
        
        // This band's top moves down by stripeStep per frame while its height drops by the same
        // amount, so its bottom edge stays fixed.
        g.fillRect(0, Game.screenHeight / 2 + i * this.stripeSize + (this.frame - i) * this.stripeStep, Game.screenWidth, this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep);
      }
      if (this.frame >= this.duration) {
        Game.scene.screens.removeElement(this);
      }
      break;
    case 7: 
      transitionActive = true;
      for (i = 0; i < Game.screenHeight / this.stripeSize / 2 + 1; i++) {
        if ((this.frame - i) * this.stripeStep > 0)
        {
          g.fillRect(0, Game.screenHeight / 2 - i * this.stripeSize - (this.stripeSize - (this.stripeSize - (this.frame - i) * this.stripeStep < 0 ? 0 : this.stripeSize - (this.frame - i) * this.stripeStep)), Game.screenWidth, (this.frame - i) * this.stripeStep < this.stripeSize ? (this.frame - i) * this.stripeStep : this.stripeSize);
          
          g.fillRect(0, Game.screenHeight / 2 + i * this.stripeSize, Game.screenWidth, (this.frame - i) * this.stripeStep < this.stripeSize ? (this.frame - i) * this.stripeStep : this.stripeSize);
        }
      }
      if (this.frame >= this.duration)
      {
        transitionActive = false;
        Game.messageQueue.insertElementAt("<r>rombat", 0);
        Game.scene.screens.removeElement(this);
      }
      break;
    case 100: 
      // gives up on the map change after 200 frames
      this.loadTicks += 1;
      if (this.loadTicks > 200)
      {
        Game.messageQueue.addElement("<smg>切换地图未成功，请再次尝试。");
        
        // Releases the map change, swaps to a type 0 fade-out and sets mapRequestId to -1; the
        // rest of this frame still draws.
        Game.mapChanging = false;
        Game.scene.screens.removeElement(this);
        Game.scene.screens.addElement(new MapLoadScreen(0));
        Game.mapRequestId = -1;
      }
      g.setColor(0);
      g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(16777215);
      g.drawRect(0, 0, Game.screenWidth - 2, Game.screenHeight - 2);
      if (mapLoader != null)
      {
        int offsetY = 0;
        // Centres the text block vertically inside a 120-pixel box with 10 pixels of padding above
        // and below.
        int top = (Game.screenHeight - mapLoader.height) / 2;
        g.setColor(16777215);
        g.drawRoundRect(Game.screenWidth / 2 - 60, top - 10, 120, mapLoader.height + 20, 10, 10);
        // Lines stack downward from top; null entries are skipped without advancing offsetY.
        for (int j = 0; j < mapLoader.lines.size(); j++)
        {
          Sprite line;
          if ((line = (Sprite)mapLoader.lines.elementAt(j)) != null)
          {
            line.draw(g, 0, Game.screenWidth / 2 - 50, top + offsetY, false);
            offsetY += line.height;
          }
        }
      }
      // Holds the bar at 14 of 15 steps. The width is divided before multiplying: with a 240-pixel
      // screen, 180 / 15 = 12, and 12 * 14 = 168 of 180 pixels.
      if (this.frame >= 15) {
        this.frame = 14;
      }
      g.setColor(16777215);
      g.drawRoundRect(30, Game.screenHeight - 20, Game.screenWidth - 60, 5, 5, 5);
      g.setColor(16711680);
      g.fillRoundRect(31, Game.screenHeight - 19, (Game.screenWidth - 60) / 15 * this.frame, 4, 5, 5);
      
      progressBarShown = true;
      Layer icon;
      // The icon is looked up by the map name built in the constructor; nothing is drawn if
      // ResourceCache returns null.
      if ((icon = ResourceCache.get(this.mapName)) != null) {
        icon.drawFrame(g, Game.screenWidth / 2 - 50, Game.screenHeight - 20, 5, Game.tick);
      }
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(16777215);
      // The text is 5 characters plus 6 dots, so 0 to 5 dots cycle with the tick.
      g.drawString("装载地图中......".substring(0, 5 + Game.tick % 6), Game.screenWidth / 2 - 20, Game.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
      break;
    default: 
      break;
    }
    // Runs for every type, including a screen that just removed itself.
    this.frame += 1;
  }
  
  public final int[] getKeyCodes(int[] codes)
  {
    return null;
  }
  
  public final byte getPriority(Vector vector)
  {
    return 0;
  }
  
  /**
   * Repeats the static initializer's steps.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("bq");
    progressBarShown = false;
    transitionActive = false;
  }
  
  /**
   * Puts every static field back to its initial value, including the shared loader and the
   * instance reference.
   */
  public static void staticSuperCleaningRoutine()
  {
    mapLoader = null;
    progressBarShown = false;
    sharedCounter = 0;
    transitionActive = false;
    instance = null;
  }
}
