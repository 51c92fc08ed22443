/*
 * Loads, shows and drives a node map screen from a server string. loadMap first resolves the
 * header, either from an inline key/value pair or from GameCanvas.mapCache by key; it then decodes
 * nodes, edges and optional links into byte arrays, fits the grid to the screen and registers
 * itself as the active map layer. paint, handleKey and handlePointer all read the same nodeData
 * and currentIndex, so loadMap must have succeeded before any of them runs. Menu choices return as
 * "map ..." strings through handleCommands, which sends them back to the server tagged with the
 * map name and the selected node's 16-bit id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScreen implements Widget {

    /**
     * mapName is sent back with every map command; mapTitle is drawn in the top-left corner.
     */
    public String mapName,
            mapTitle;
    /**
     * startIndex and endIndex stay -1 when the props section names no matching node; paint then
     * skips their icons.
     */
    public int startIndex = -1,
            endIndex = -1,
            currentIndex,
            nodeCount;
    // each node takes 6 bytes: x, y, color index, flags, id high byte, id low byte
    public byte[] nodeData;
    /**
     * nodeNames and nodeInfos are parallel to the nodes, with entry i belonging to the node at
     * nodeData offset i*6.
     */
    public String[] nodeNames;
    /**
     * Holds one hex digit per byte, read by paint in groups of four as x1, y1, x2, y2 in grid
     * units.
     */
    public byte[] edgeData;
    /**
     * Static and loaded lazily, so every MapScreen draws from the same icon strip until
     * staticSuperCleaningRoutine clears it.
     */
    public static Image iconImage;
    public PopupMenu popup;
    /**
     * tileSize is the pixel size of one grid cell. offsetX and offsetY place grid cell (minX,
     * minY) on screen, and mapAreaHeight is the height left for the grid below the title and above
     * the bottom text.
     */
    public int defaultTileSize, tileSize, offsetX, offsetY, minX, minY, maxX, maxY, mapAreaHeight;
    /**
     * Indexed by the low four bits of a node's color byte; 16777215 is 0xFFFFFF, white.
     */
    public int[] colorPalette = {
        16777215, 447400,
        11134740, 15678762,
        15987469, 12632256,
        16220418
    };
    /**
     * Holds two characters per node, so node i uses characters 2i and 2i+1.
     */
    public String nodeMarks = null;
    public String[] nodeInfos;
    public TextPanel tipPanel;
    /**
     * Holds the node index that tipPanel was built for; the starting -1 forces a build on the
     * first paint.
     */
    public int tipIndex = -1;
    public boolean plainMode;
    /**
     * Maps each node to an index into GameCanvas.linkNames, or -1 when no name matched; it stays
     * null when the map has no links section.
     */
    public int[] linkIndices;
    public boolean tipsEnabled = true;

    static {
        MultiME.classLoaded("cm");
    }

    public MapScreen() {
        super();
    }

    public final boolean loadMap(String mapString) {
        // Example: with a 320-pixel screen and a font height of 12, mapAreaHeight is 320-12-12=296
        // and defaultTileSize is 12*8/3=32.
        mapAreaHeight = GameCanvas.screenHeight - GameCanvas.fontHeight - 12;
        defaultTileSize = GameCanvas.fontHeight * 8 / 3;
        boolean skipCache = false;
        try {
            // A leading character code 21 is stripped and makes the header be used as given, with
            // no cache lookup or store.
            if (mapString.charAt(0) == 21) {
                mapString = mapString.substring(1);
                skipCache = true;
            }
            int separatorIdx = mapString.indexOf("\u0016");
            String header = mapString.substring(0, separatorIdx);
            String propsSection = mapString.substring(separatorIdx + 1);
            int sep2 = header.indexOf("\u0017");
            if (!skipCache) {
                // the cache holds key/value pairs; a header without a key refers to a cached entry
                if (sep2 >= 0) {
                    // Eviction runs before the key lookup, so it happens even when the key is
                    // already stored. Index 1 is removed before index 0 so that the oldest
                    // key/value pair goes without the indices shifting between the two calls.
                    if (GameCanvas.mapCache.size() >= 20) {
                        GameCanvas.mapCache.removeElementAt(1);
                        GameCanvas.mapCache.removeElementAt(0);
                    }
                    boolean alreadyStored = false;
                    for (int idx = 0; idx < GameCanvas.mapCache.size(); idx += 2) {
                        // When the key exists, its value is replaced in place and the pair keeps
                        // its position in the cache.
                        if (GameCanvas.mapCache.elementAt(idx).equals(header.substring(0, sep2))) {
                            header = header.substring(sep2 + 1);
                            GameCanvas.mapCache.setElementAt(header, idx + 1);
                            alreadyStored = true;
                            break;
                        }
                    }
                    if (!alreadyStored) {
                        GameCanvas.mapCache.addElement(header.substring(0, sep2));
                        header = header.substring(sep2 + 1);
                        GameCanvas.mapCache.addElement(header);
                    }
                } else {
                    int idx2;
                    // The search runs from the newest pair backwards; a hit is moved to the end so
                    // that recently used maps survive eviction.
                    for (idx2 = GameCanvas.mapCache.size() - 2; idx2 >= 0; idx2 -= 2) {
                        if (header.equals(GameCanvas.mapCache.elementAt(idx2))) {
                            String tmpKey = (String) GameCanvas.mapCache.elementAt(idx2),
                                    tmpVal = (String) GameCanvas.mapCache.elementAt(idx2 + 1);
                            // Both removals use idx2, because the value slides down into the key's
                            // slot after the first removal.
                            GameCanvas.mapCache.removeElementAt(idx2);
                            GameCanvas.mapCache.removeElementAt(idx2);
                            GameCanvas.mapCache.addElement(tmpKey);
                            GameCanvas.mapCache.addElement(tmpVal);
                            header = tmpVal;
                            break;
                        }
                    }
                    if (idx2 < 0) {
                        // For an unknown key, this asks the server for the map and gives up on
                        // this load; the cache is left unchanged.
                        GameCanvas.sendCommand("mps e " + header);
                        return false;
                    }
                }
            }
            GameCanvas.canvas.tokenize(header, 0, "|");
            // nextToken returns null when the tokens run out, so a header with fewer fields leaves
            // the later sections null.
            String mapTitle = GameCanvas.canvas.nextToken(),
                    coordSection = GameCanvas.canvas.nextToken(),
                    edgesSection = GameCanvas.canvas.nextToken(),
                    linksSection = GameCanvas.canvas.nextToken();
            GameCanvas.canvas.tokenize(propsSection, 0, "|");
            // A start or end code of 65535 never matches, which leaves the matching index at -1.
            int startCode = Integer.parseInt(GameCanvas.canvas.nextToken()),
                    endCode = Integer.parseInt(GameCanvas.canvas.nextToken());
            mapName = GameCanvas.canvas.nextToken();
            String plainFlag = GameCanvas.canvas.nextToken();
            if (plainFlag != null && plainFlag.equals("s")) {
                plainMode = true;
            } else {
                plainMode = false;
            }
            nodeMarks = GameCanvas.canvas.nextToken();
            // When a sixth property is non-empty, it replaces the links section from the header.
            String alternateLinks = GameCanvas.canvas.nextToken();
            if (alternateLinks != null && !"".equals(alternateLinks)) {
                linksSection = alternateLinks;
            }
            this.mapTitle = mapTitle;
            GameCanvas.canvas.tokenize(coordSection, 0, ",");
            // The first coordinate token is the node count in hex; "1A", for example, gives 26
            // nodes and a 156-byte nodeData.
            this.nodeCount = Integer.parseInt(GameCanvas.canvas.nextToken(), 16);
            this.nodeData = new byte[this.nodeCount * 6];
            this.nodeNames = new String[this.nodeCount];
            this.edgeData = new byte[edgesSection.length()];
            this.nodeInfos = new String[this.nodeCount];
            int nodeOffset = 0;
            String nodeLine;
            // Each remaining token is one node. If there are more tokens than the count, the array
            // write throws and loadMap returns false after the cache has already been changed.
            while ((nodeLine = GameCanvas.canvas.nextToken()) != null) {
                for (int idx = 0; idx < 4; idx++) {
                    // Characters 0-3 are single hex digits for x, y, color index and flags, so
                    // each of those values is at most 15.
                    this.nodeData[nodeOffset + idx] = (byte) Integer.parseInt(String.valueOf(nodeLine.charAt(idx)), 16);
                }
                this.nodeData[nodeOffset + 4] = (byte) Integer.parseInt(nodeLine.substring(4, 6), 16);
                this.nodeData[nodeOffset + 5] = (byte) Integer.parseInt(nodeLine.substring(6, 8), 16);
                // Example: the token "52010103Gate" gives x=5, y=2, color 0, flags 1 and id
                // (0x01<<8)+0x03=259.
                int nodeVal = (this.nodeData[(nodeOffset + 5)] & 0xFF) + ((this.nodeData[(nodeOffset + 4)] & 0xFF) << 8);
                if (nodeVal == startCode && startCode != 65535) {
                    this.startIndex = nodeOffset / 6;
                }
                if (nodeVal == endCode && endCode != 65535) {
                    this.endIndex = nodeOffset / 6;
                }
                // Text after "$" becomes the tip text; without "$", the whole remainder is the
                // name and a fixed message is stored as the tip.
                int sepIdx = nodeLine.indexOf("$");
                String nodeInfo;
                if (sepIdx != -1) {
                    this.nodeNames[nodeOffset / 6] = nodeLine.substring(8, sepIdx);
                    nodeInfo = nodeLine.substring(sepIdx + 1);
                } else {
                    this.nodeNames[nodeOffset / 6] = nodeLine.substring(8);
                    nodeInfo = "没有相关信息";
                }
                this.nodeInfos[nodeOffset / 6] = nodeInfo;
                nodeOffset += 6;
            }
            // The edge string is stored one hex digit per byte; it is not split into its
            // coordinate groups until paint runs.
            for (int idx = 0; idx < edgesSection.length(); idx++) {
                this.edgeData[idx] = (byte) Integer.parseInt(String.valueOf(edgesSection.charAt(idx)), 16);
            }
            // The end node is preferred over the start node; with neither, currentIndex keeps its
            // earlier value, which is 0 on a new instance.
            if (this.endIndex != -1) {
                this.currentIndex = this.endIndex;
            } else if (this.startIndex != -1) {
                this.currentIndex = this.startIndex;
            }
            layoutTiles();
            if (iconImage == null) {
                iconImage = GameCanvas.loadImage("mp");
            }
            // Any earlier map layer is removed before this one is added, so only one map is ever
            // in the layer list through this path.
            if (GameCanvas.screenManager.activeMap != null) {
                GameCanvas.screenManager.layers.removeElement(GameCanvas.screenManager.activeMap);
            }
            if (linksSection != null && !"".equals(linksSection)) {
                GameCanvas.canvas.tokenize(linksSection, 0, "&");
                this.linkIndices = new int[this.nodeCount];
                String mapRef;
                // Link tokens are assigned to nodes in order. A token with no match in linkNames
                // keeps -1, and more tokens than nodes throw into the catch.
                for (nodeOffset = 0; (mapRef = GameCanvas.canvas.nextToken()) != null; nodeOffset++) {
                    this.linkIndices[nodeOffset] = -1;
                    for (int mapIdx = 0; mapIdx < GameCanvas.linkNames.length; mapIdx++) {
                        if (mapRef.equals(GameCanvas.linkNames[mapIdx])) {
                            this.linkIndices[nodeOffset] = mapIdx;
                            break;
                        }
                    }
                }
            }
            GameCanvas.screenManager.activeMap = this;
            GameCanvas.screenManager.layers.addElement(this);
            // The nodes, cache and layers are all in place at this point, so success is reported.
            GameCanvas.highlightIndex = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final int handleKey(int keyCode) {
        // A key is ignored while a popup is open, leaving all input to the menu.
        if (keyCode == -1000 || popup != null) {
            return -1000;
        }
        int keyAction = keyCode == -1000 ? -1000 : GameCanvas.canvas.getGameAction(keyCode);
        // Left and right step through the node order and wrap around at both ends.
        if (keyAction == Canvas.LEFT) {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = nodeCount - 1;
            }
        } else if (keyAction == Canvas.RIGHT) {
            currentIndex++;
            if (currentIndex > nodeCount - 1) {
                currentIndex = 0;
            }
        } else if (keyAction == Canvas.UP) {
            stepSelection(true);
        } else if (keyAction == Canvas.DOWN) {
            stepSelection(false);
        } else if (keyCode == Canvas.KEY_STAR) {
            tipsEnabled = !tipsEnabled;
        } else if (keyCode == -7) {
            if (popup != null) {
                GameCanvas.screenManager.layers.removeElement(popup);
            }
            GameCanvas.screenManager.layers.removeElement(this);
            GameCanvas.screenManager.activeMap = null;
        } else if (keyAction == Canvas.FIRE || keyCode == -6) {
            if (popup != null) {
                GameCanvas.screenManager.layers.removeElement(popup);
            }
            // Key code -6 or fire opens the shared map menu, and its choice comes back later
            // through handleCommand.
            popup = GameCanvas.screenManager.openMenu(GameCanvas.screenManager.mapMenuItems, true);
        }
        return -1000;
    }

    public final byte handleCommands(Vector commands) {
        int idx = 0;
        for (; idx < commands.size(); idx++) {
            byte result = 0;
            // Array elements are skipped and stay in the vector.
            if (!commands.elementAt(idx).getClass().isArray()) {
                result = handleCommand((String) commands.elementAt(idx));
            }
            // A handled command is removed and idx steps back, so the element that slides into its
            // slot is checked next. A negative result stops the loop and is returned.
            if (result != 0) {
                if (commands.size() > idx) {
                    commands.removeElementAt(idx);
                }
                idx--;
                if (result < 0) {
                    return result;
                }
            }
        }
        return 0;
    }

    public final byte handleCommand(String cmdStr) {
        if (cmdStr.startsWith("map move")) {
            // The check compares the whole flags byte with 5 for an exact match, not a single bit.
            if (nodeData[(currentIndex * 6 + 3)] == 5) {
                GameCanvas.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                // Example: selected id bytes 0x01 and 0x03 with mapName "town" send "~map move
                // town 259".
                int hiByte = (nodeData[(currentIndex * 6 + 4)] & 0xFF) << 8,
                        loByte = nodeData[(currentIndex * 6 + 5)] & 0xFF;
                GameCanvas.sendCommand("~" + cmdStr + " " + mapName + " " + (hiByte + loByte));
                // A wait screen is pushed for every map except "world".
                if (!mapName.equals("world")) {
                    GameCanvas.screenManager.layers.addElement(new WaitScreen(1));
                }
            }
        } else if (cmdStr.startsWith("map ") && !cmdStr.endsWith(" ?")) {
            int hiByte = (nodeData[(currentIndex * 6 + 4)] & 0xFF) << 8,
                    loByte = nodeData[(currentIndex * 6 + 5)] & 0xFF;
            GameCanvas.sendCommand("~" + cmdStr + " " + mapName + " " + (hiByte + loByte));
        }
        popup = null;
        return 1;
    }

    private boolean layoutTiles() {
        // The starting bounds of 100 and 0 are always replaced by the first node, because
        // coordinates are single hex digits from 0 to 15.
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;
        for (int idx = 0; idx < this.nodeCount; idx++) {
            if (this.minX > this.nodeData[(idx * 6)]) {
                this.minX = this.nodeData[(idx * 6)];
            }
            if (this.maxX < this.nodeData[(idx * 6)]) {
                this.maxX = this.nodeData[(idx * 6)];
            }
            if (this.minY > this.nodeData[(idx * 6 + 1)]) {
                this.minY = this.nodeData[(idx * 6 + 1)];
            }
            if (this.maxY < this.nodeData[(idx * 6 + 1)]) {
                this.maxY = this.nodeData[(idx * 6 + 1)];
            }
        }
        int xSpan = this.maxX - this.minX + 1,
                ySpan = this.maxY - this.minY + 1;
        // Example: a 240x280 map area with x from 0 to 9 and y from 0 to 6 gives spans of 10 and
        // 7; 240/10=24 and 280/7=40, so tileSize is 24.
        this.tileSize = GameCanvas.screenWidth / xSpan;
        if (this.tileSize > this.mapAreaHeight / ySpan) {
            this.tileSize = this.mapAreaHeight / ySpan;
        }
        this.tileSize = this.tileSize > 24 ? 24 : this.tileSize;
        // Below 5 pixels the default size is used instead, and the offsets keep their previous
        // values.
        if (this.tileSize < 5) {
            this.tileSize = this.defaultTileSize;
            return false;
        }
        // This centres the grid; in the example above, offsetX is 120-10*24/2=0.
        this.offsetX = (GameCanvas.screenWidth / 2) - xSpan * this.tileSize / 2;
        this.offsetY = (GameCanvas.screenHeight - GameCanvas.fontHeight) / 2 - ySpan * this.tileSize / 2;
        return true;
    }

    // moves the selection to the nearest node on another row, wrapping at the top and bottom rows
    private void stepSelection(boolean up) {
        // Moving up from the top row wraps to the last node, and moving down from the bottom row
        // wraps to node 0.
        if (this.nodeData[(this.currentIndex * 6 + 1)] == this.minY && up) {
            this.currentIndex = this.nodeCount - 1;
            return;
        }
        if (this.nodeData[(this.currentIndex * 6 + 1)] == this.maxY && !up) {
            this.currentIndex = 0;
            return;
        }
        int[] distances = new int[this.nodeCount];
        for (int idx = 0; idx < this.nodeCount; idx++) {
            // Squared distance in grid cells; from (2,3), for example, node (3,2) scores 1+1=2.
            distances[idx] = (this.nodeData[(idx * 6)] - this.nodeData[(this.currentIndex * 6)])
                    * (this.nodeData[(idx * 6)] - this.nodeData[(this.currentIndex * 6)])
                    + (this.nodeData[(idx * 6 + 1)] - this.nodeData[(this.currentIndex * 6 + 1)])
                    * (this.nodeData[(idx * 6 + 1)] - this.nodeData[(this.currentIndex * 6 + 1)]);
        }
        int closest = 10000,
                scanIdx = this.currentIndex,
                bestIdx = 0;
        // The scan only visits indices before the current one when moving up, or after it when
        // moving down, and keeps the nearest node on a different row. If none is found, the
        // selection falls back to node 0.
        while ((scanIdx += up ? -1 : 1) >= 0) {
            if (scanIdx >= this.nodeCount) {
                break;
            }
            if (closest > distances[scanIdx]
                    && this.nodeData[(scanIdx * 6 + 1)] != this.nodeData[(this.currentIndex * 6 + 1)]) {
                bestIdx = scanIdx;
                closest = distances[scanIdx];
            }
        }
        this.currentIndex = bestIdx;
    }

    /**
     * iconImage is a horizontal strip of 16x16 frames. Shifting the image left by index*16 under a
     * 16x16 clip shows one frame. The caller must reset the clip
     * afterwards.
     */
    private static void drawIcon(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 16, 16);
        g.drawImage(iconImage, (x - index * 16), y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g) {
        GameCanvas.canvas.drawBackground(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // drawIcon narrows the clip, so it is reset to the full screen after each icon is drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        for (int idx = 0; idx < this.edgeData.length / 4; idx++) {
            // Edge ends are placed tileSize/3 into their cells rather than at the cell corner.
            int x1 = this.offsetX + this.tileSize / 3 + this.tileSize * (this.edgeData[(idx * 4)] - this.minX);
            int y1 = this.offsetY + this.tileSize / 3 + this.tileSize * (this.edgeData[(idx * 4 + 1)] - this.minY);
            int x2 = this.offsetX + this.tileSize / 3 + this.tileSize * (this.edgeData[(idx * 4 + 2)] - this.minX);
            int y2 = this.offsetY + this.tileSize / 3 + this.tileSize * (this.edgeData[(idx * 4 + 3)] - this.minY);
            g.drawLine(x1, y1, x2, y2);
        }
        for (int idx = 0; idx < this.nodeCount; idx++) {
            int nodeX = this.offsetX + this.tileSize * (this.nodeData[(idx * 6)] - this.minX);
            int nodeY = this.offsetY + this.tileSize * (this.nodeData[(idx * 6 + 1)] - this.minY);
            // Nodes get a square of 3/4 of a tile, but not in plain mode or when a link icon will
            // stand in for them.
            if (!this.plainMode && (this.linkIndices == null || this.linkIndices[idx] == -1)) {
                // Flag bit 0x4 forces grey, 0xC0C0C0, in place of the palette color.
                if ((this.nodeData[(idx * 6 + 3)] & 0x4) > 0) {
                    g.setColor(12632256);
                } else {
                    g.setColor(this.colorPalette[(this.nodeData[(idx * 6 + 2)] & 0xF)]);
                }
                g.fillRect(nodeX, nodeY, this.tileSize * 3 / 4, this.tileSize * 3 / 4);
                g.setColor(0);
                g.drawRect(nodeX, nodeY, this.tileSize * 3 / 4, this.tileSize * 3 / 4);
            }
            // Flag bit 0x1 draws icon frame 1 at the centre of the cell.
            if ((this.nodeData[(idx * 6 + 3)] & 0x1) > 0) {
                drawIcon(g, nodeX + this.tileSize / 2, nodeY + this.tileSize / 2, 1);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (this.linkIndices != null) {
                GameCanvas.canvas.drawLinkIcon(g, nodeX, nodeY, this.linkIndices[idx], nodeX + 1, GameCanvas.screenWidth);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (this.nodeMarks != null && !"".equals(this.nodeMarks)) {
                // Digits are drawn 7 pixels apart and end at nodeX+18; an 'n' ends the mark early
                // and a '?' leaves a gap. Example: "3?" draws a 3 at nodeX+4.
                String mark = this.nodeMarks.substring(idx * 2, idx * 2 + 2);
                for (int pos = 0; pos < mark.length(); pos++) {
                    if (mark.charAt(pos) == 'n') {
                        break;
                    }
                    if (mark.charAt(pos) != '?') {
                        GameCanvas.canvas.drawDigit(g, nodeX + 18 - mark.length() * 7 + pos * 7, nodeY + 8, Integer.parseInt("" + mark.charAt(pos)));
                    }
                }
            }
        }
        int cursorX = this.offsetX + this.tileSize * (this.nodeData[(this.currentIndex * 6)] - this.minX),
                cursorY = this.offsetY + this.tileSize * (this.nodeData[(this.currentIndex * 6 + 1)] - this.minY);
        // The cursor is shown during 3 of every 5 frames, so it blinks.
        if (GameCanvas.frameCount % 5 < 3) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(10551200);
            g.drawRect(cursorX - 2, cursorY - 2, this.tileSize * 3 / 4 + 4, this.tileSize * 3 / 4 + 4);
            g.drawRect(cursorX - 3, cursorY - 3, this.tileSize * 3 / 4 + 4 + 2, this.tileSize * 3 / 4 + 4 + 2);
        }
        // The start gets icon frame 0 and the end gets frame 2, both drawn with fixed pixel
        // offsets from their cells.
        if (this.startIndex >= 0) {
            int startX = this.offsetX + this.tileSize * (this.nodeData[(this.startIndex * 6)] - this.minX),
                    startY = this.offsetY + this.tileSize * (this.nodeData[(this.startIndex * 6 + 1)] - this.minY);
            drawIcon(g, startX + this.tileSize / 4 - 12, startY + this.tileSize / 2, 0);
        }
        if (this.endIndex >= 0) {
            int endX = this.offsetX + this.tileSize * (this.nodeData[(this.endIndex * 6)] - this.minX),
                    endY = this.offsetY + this.tileSize * (this.nodeData[(this.endIndex * 6 + 1)] - this.minY);
            drawIcon(g, endX + this.tileSize / 2 - 12, endY + this.tileSize / 2 - 8, 2);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // Both text lines are drawn twice, black then white offset by one pixel, to give a shadow.
        g.drawString(this.mapTitle, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(this.mapTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
        int textW = GameCanvas.font.stringWidth(this.nodeNames[this.currentIndex]),
                textX = (GameCanvas.screenWidth - textW) / 2,
                textY = GameCanvas.screenHeight - GameCanvas.fontHeight - 2;
        g.setColor(0);
        g.drawString(this.nodeNames[this.currentIndex], textX, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(this.nodeNames[this.currentIndex], textX, textY, Graphics.TOP | Graphics.LEFT);
        if (popup == null) {
            GameCanvas.softKeyLeftState = -100;
            GameCanvas.softKeyRightState = -100;
            GameCanvas.canvas.drawSoftKeys(g, "选择", "退出", false);
        }
        if (!this.plainMode) {
            drawIcon(g, GameCanvas.screenWidth - 24, 8, 4);
        }
        // The tip panel is rebuilt only when the selection changes, so the text is not wrapped
        // again on every frame.
        if (this.tipIndex != this.currentIndex) {
            this.tipPanel = new TextPanel();
            this.tipPanel.width = (GameCanvas.screenWidth - 14);
            this.tipPanel.textHeight += this.tipPanel.wrapText(this.nodeInfos[this.currentIndex], '0', this.tipPanel.width);
            this.tipPanel.scrollOffset = 0;
            this.tipPanel.padding = 7;
            this.tipIndex = this.currentIndex;
        }
        if (this.tipPanel != null && this.tipsEnabled) {
            // place the tip on the half of the screen away from the selected node
            if (this.nodeData[(this.currentIndex * 6 + 1)] <= (this.minY + this.maxY) / 2) {
                this.tipPanel.top = (GameCanvas.screenHeight - 28 - this.tipPanel.textHeight);
                this.tipPanel.bottom = (GameCanvas.screenHeight - 28);
            } else {
                this.tipPanel.top = 20;
                this.tipPanel.bottom = (this.tipPanel.top + this.tipPanel.textHeight);
            }
            this.tipPanel.paint(g);
        }
    }

    public final int[] handlePointer(int[] touchPath) {
        // Soft-key touches are passed to handleKey as -6 (select) and -7 (exit).
        if (touchPath != null && GameCanvas.isLeftSoftKeyHit(touchPath)) {
            handleKey(-6);
            return null;
        }
        if (touchPath != null && GameCanvas.isRightSoftKeyHit(touchPath)) {
            handleKey(-7);
            return null;
        }
        for (int idx = 0; idx < this.nodeCount; idx++) {
            int nodeX = this.offsetX + this.tileSize * (this.nodeData[(idx * 6)] - this.minX),
                    nodeY = this.offsetY + this.tileSize * (this.nodeData[(idx * 6 + 1)] - this.minY);
            if (touchPath != null) {
                // Node hits use a fixed 18x18 box whatever tileSize is. The first tap selects a
                // node, and a tap on the node already selected opens the menu and sends -6 to it
                // at once.
                if (GameCanvas.hitTest(touchPath, nodeX, nodeY, 18, 18)) {
                    if (this.currentIndex != idx) {
                        this.currentIndex = idx;
                    } else {
                        if (this.popup != null) {
                            GameCanvas.screenManager.layers.removeElement(this.popup);
                        }
                        this.popup = GameCanvas.screenManager.openMenu(GameCanvas.screenManager.mapMenuItems, true);
                        this.popup.handleKey(-6);
                    }
                    return null;
                }
            } else if (GameCanvas.pressPoint != null && GameCanvas.hitTest(GameCanvas.pressPoint, nodeX, nodeY, 18, 18) && GameCanvas.pressTicks > 7) {
                if (this.popup != null) {
                    GameCanvas.screenManager.layers.removeElement(this.popup);
                }
                this.popup = GameCanvas.screenManager.openMenu(GameCanvas.screenManager.mapMenuItems, true);
                this.popup.handleKey(-6);
                GameCanvas.pressPoint = null;
                return null;
            }
        }
        // A null return means the touch was consumed; otherwise the path is returned for other
        // layers to use.
        if (touchPath != null && GameCanvas.handleCommonTouch(this)) {
            return null;
        }
        return touchPath;
    }

    /**
     * This repeats the registration done in the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cm");
    }

    /**
     * After this, the next loadMap loads the icon strip again.
     */
    public static void staticSuperCleaningRoutine() {
        iconImage = null;
    }
}
