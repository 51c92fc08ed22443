/*
 * Shows a grid map of cells parsed from a map string, lets the user move a selection over the
 * cells, and sends map commands for the selected cell. loadMapData fills the shared arrays (cells
 * at six bytes per cell, cellNames, cellHints, links, cellTargets), keeps the header in
 * AppMidlet.history, sizes the grid in computeLayout and pushes this panel onto
 * AppMidlet.ui.panels as the current view. handleKey and handlePointer change currentIndex or open
 * a popup from AppMidlet.ui.menuItems; the chosen command strings come back through getMode into
 * handleCommand, which sends them with mapName and the selected cell's id. paint reads the same
 * arrays and currentIndex each frame. loadMapData must have returned true before paint or any
 * handler runs, since the arrays are null until then.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapPanel
    implements Panel {

    public String mapName;
    public String title;
    public int startIndex;
    public int endIndex;
    public int currentIndex;
    public int cellCount;
    // 6 bytes per cell: x, y, color index, flags, id high byte, id low byte
    public byte[] cells;
    public String[] cellNames;
    public byte[] links;
    public static Image sprite;
    public Popup popup;
    public int defaultCellSize;
    public int cellSize;
    public int originX;
    public int originY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int availableHeight;
    public int[] cellColors = {
                      0xffffff, 0x6d3a8, 0xa9e714, 0xef3d2a, 0xf3f30d, 0xc0c0c0,
                      0xf78102};
    public String cellLabels = null;
    public String[] cellHints;
    public RichTextBlock tooltip;
    public int lastTooltipIndex = -1;
    public boolean simpleMode;
    public int[] cellTargets;
    public boolean hintsVisible;

    public MapPanel() {
        this.startIndex = -1;
        this.endIndex = -1;
        this.lastTooltipIndex = -1;
        this.hintsVisible = true;
    }

    /**
     * Parses a string of the form header, then \026, then body. A header holding \027 is a key and
     * its data, which is stored in history; a header without it is a key looked up in history.
     * Returns true once the panel is installed, and false when an unknown key triggers a request
     * or when any exception is caught.
     */
    public final boolean loadMapData(String mapString) {
        String key = "";
        String modeFlag = "";
        String altTargets = "";
        String token = "";
        // Vertical space for the grid, which leaves room for one text line and a 12 pixel margin;
        // computeLayout uses it as the height limit.
        availableHeight = AppMidlet.screenHeight - AppMidlet.fontHeight - 12;
        // Fallback cell size for when the grid is too dense; a 12 pixel font gives 12*8/3 = 32.
        defaultCellSize = AppMidlet.fontHeight * 8 / 3;
        try {
            boolean skipHistory = false;
            // A leading \025 is removed and skips all history work, so the header is parsed as it
            // stands.
            if (mapString.charAt(0) == '\025') {
                mapString = mapString.substring(1);
                skipHistory = true;
            }
            // Without \026 indexOf gives -1, substring throws, and the catch returns false.
            int sep = mapString.indexOf("\026");
            String header = mapString.substring(0, sep);
            String body = mapString.substring(sep + 1);
            int keyEnd = header.indexOf("\027");
            if (!skipHistory)
               if (keyEnd >= 0) {
                    // History holds alternating key and data entries, so 20 elements are 10 pairs;
                    // removing index 1 and then 0 drops the oldest pair.
                    if (AppMidlet.history.size() >= 20) {
                        AppMidlet.history.removeElementAt(1);
                        AppMidlet.history.removeElementAt(0);
                    }
                    boolean found = false;
                    // Walks the key slots only. On a match the stored data is replaced and header
                    // is narrowed to the part after \027 in the same assignment.
                    for (int i = 0; i < AppMidlet.history.size(); i += 2)
                        if (AppMidlet.history.elementAt(i).equals(header.substring(0, keyEnd))) {
                            AppMidlet.history.setElementAt(header = header.substring(keyEnd + 1), i + 1);
                            found = true;
                            break;
                        }

                    if (!found) {
                        AppMidlet.history.addElement(header.substring(0, keyEnd));
                        AppMidlet.history.addElement(header = header.substring(keyEnd + 1));
                    }
                } else {
                    // Searches keys from newest to oldest. A hit loads the stored data into header
                    // and moves the pair to the end, so the pair most recently used survives the
                    // 20 element trim.
                    int keyIdx = AppMidlet.history.size() - 2;
                    while (keyIdx >= 0)
                        if (!header.equals(AppMidlet.history.elementAt(keyIdx)))
                            keyIdx -= 2;
                        else {
                            key = (String) AppMidlet.history.elementAt(keyIdx);
                            header = (String) AppMidlet.history.elementAt(keyIdx + 1);
                            // The second removal at the same index drops the data entry, which
                            // shifted down into the key's slot.
                            AppMidlet.history.removeElementAt(keyIdx);
                            AppMidlet.history.removeElementAt(keyIdx);
                            AppMidlet.history.addElement(key);
                            AppMidlet.history.addElement(header);
                            break;
                        }
                    // The loop leaves keyIdx below zero only when no key matched, so the map is
                    // requested with "mps e" and the current view is left untouched.
                    if (keyIdx < 0) {
                        AppMidlet.sendCommand((new StringBuffer()).append("mps e ").append(header).toString());
                        return false;
                    }
                }
            // Header fields, separated by '|': title, cell list, link digits, target names.
            AppMidlet.ui.tokenize(header, 0, "|");
            String mapTitle = AppMidlet.ui.nextToken();
            String cellList = AppMidlet.ui.nextToken();
            String linkDigits = AppMidlet.ui.nextToken();
            String targetNames = AppMidlet.ui.nextToken();
            // Body fields: start id and end id in decimal, map name, mode flag, cell labels, and
            // optional target names.
            AppMidlet.ui.tokenize(body, 0, "|");
            int startId = Integer.parseInt(AppMidlet.ui.nextToken());
            int endId = Integer.parseInt(AppMidlet.ui.nextToken());
            mapName = AppMidlet.ui.nextToken();
            // Only "s" turns simple mode on; a missing token gives null and leaves it off.
            if ((modeFlag = AppMidlet.ui.nextToken()) != null && modeFlag.equals("s"))
                simpleMode = true;
            else
                simpleMode = false;
            cellLabels = AppMidlet.ui.nextToken();
            // A non-empty target list in the body overrides the one in the header.
            if ((altTargets = AppMidlet.ui.nextToken()) != null && !"".equals(altTargets))
                targetNames = altTargets;
            title = mapTitle;
            AppMidlet.ui.tokenize(cellList, 0, ",");
            // The first comma token is the cell count in hex, so "1a" gives 26 cells.
            cellCount = Integer.parseInt(AppMidlet.ui.nextToken(), 16);
            cells = new byte[cellCount * 6];
            cellNames = new String[cellCount];
            // One byte per hex digit; paint reads them as groups of four grid values x1, y1, x2,
            // y2.
            links = new byte[linkDigits.length()];
            cellHints = new String[cellCount];
            int offset = 0;
            // Each token has four single hex digits (x, y, color, flags, each 0 to 15), then two
            // two-digit hex id bytes, then the name and an optional "$hint". For example,
            // "3512012cGate" gives x 3, y 5, color 1, flags 2, id 0x01*256+0x2c = 300 and the name
            // Gate. More tokens than cellCount overflow the array and end in the catch.
            while ((token = AppMidlet.ui.nextToken()) != null) {
                for (int j = 0; j < 4; j++)
                    cells[offset + j] = (byte)Integer.parseInt(String.valueOf(token.charAt(j)), 16);

                cells[offset + 4] = (byte)Integer.parseInt(token.substring(4, 6), 16);
                cells[offset + 5] = (byte)Integer.parseInt(token.substring(6, 8), 16);
                int cellId = 0;
                cellId = (cells[offset + 5] & 0xff) + ((cells[offset + 4] & 0xff) << 8);
                // An id of 0xffff means no start or end cell, so the matching index stays -1.
                if (cellId == startId && startId != 0xffff)
                    startIndex = offset / 6;
                if (cellId == endId && endId != 0xffff)
                    endIndex = offset / 6;
                String hint;
                int dollarIdx = 0;
                if ((dollarIdx = token.indexOf("$")) != -1) {
                    cellNames[offset / 6] = token.substring(8, dollarIdx);
                    hint = token.substring(dollarIdx + 1);
                } else {
                    cellNames[offset / 6] = token.substring(8);
                    // Cells without "$" get this fixed hint text.
                    hint = new String("\u6CA1\u6709\u76F8\u5173\u4FE1\u606F");
                }
                cellHints[offset / 6] = hint;
                offset += 6;
            }
            for (int i = 0; i < linkDigits.length(); i++)
                links[i] = (byte)Integer.parseInt(String.valueOf(linkDigits.charAt(i)), 16);

            // The first selection prefers the end cell and then the start cell; with neither,
            // currentIndex keeps its earlier value.
            if (endIndex != -1)
                currentIndex = endIndex;
            else
            if (startIndex != -1)
                currentIndex = startIndex;
            // The boolean result is ignored; on a dense grid computeLayout has already fallen back
            // to defaultCellSize.
            computeLayout();
            // The sprite is static, so it is loaded once and shared by every map panel until
            // staticSuperCleaningRoutine clears it.
            if (sprite == null)
                sprite = AppMidlet.loadImage("mp");
            if (AppMidlet.ui.currentView != null)
                AppMidlet.ui.panels.removeElement(AppMidlet.ui.currentView);
            // Targets are separated by '&' and match cells by position. Each is resolved to its
            // index in AppMidlet.commandNames, or -1 if no name matches.
            if (targetNames != null && !"".equals(targetNames)) {
                AppMidlet.ui.tokenize(targetNames, 0, "&");
                cellTargets = new int[cellCount];
                int targetIdx = 0;
                while ((token = AppMidlet.ui.nextToken()) != null) {
                    cellTargets[targetIdx] = -1;
                    for (int nameIdx = 0; nameIdx < AppMidlet.commandNames.length; nameIdx++)
                        if (token.equals(AppMidlet.commandNames[nameIdx])) {
                            cellTargets[targetIdx] = nameIdx;
                            break;
                        }

                    targetIdx++;
                }
            }
            // Made the current view and added last to the panel list, after the old view was
            // removed above; selectedIndex is reset to -1.
            AppMidlet.ui.currentView = this;
            AppMidlet.ui.panels.addElement(this);
            AppMidlet.selectedIndex = -1;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Keys are ignored while a popup is open. LEFT and RIGHT step through cells in index order, UP
     * and DOWN jump between rows, star toggles the hint box, -7 closes the map and FIRE or -6
     * opens the command popup. The result is -1000 in every case.
     */
    public final int handleKey(int keyCode) {
        if (keyCode != -1000 && popup == null) {
            int action = keyCode != -1000 ? AppMidlet.ui.getGameAction(keyCode) : -1000;
            if (action == Canvas.LEFT) {
                currentIndex--;
                // Wraps around: LEFT from cell 0 goes to the last cell, and RIGHT from the last
                // cell goes back to 0.
                if (currentIndex < 0)
                    currentIndex = cellCount - 1;
            } else
            if (action == Canvas.RIGHT) {
                currentIndex++;
                if (currentIndex > cellCount - 1)
                    currentIndex = 0;
            } else
            if (action == Canvas.UP)
                jumpToNeighbor(true);
            else
            if (action == Canvas.DOWN)
                jumpToNeighbor(false);
            else
            if (keyCode == Canvas.KEY_STAR)
                hintsVisible = !hintsVisible;
            else
            if (keyCode == -7) {
                if (popup != null)
                    AppMidlet.ui.panels.removeElement(popup);
                // Closing only takes the panel off the stack and clears currentView; the parsed
                // data stays in the fields.
                AppMidlet.ui.panels.removeElement(this);
                AppMidlet.ui.currentView = null;
            } else
            if (action == Canvas.FIRE || keyCode == -6) {
                if (popup != null)
                    AppMidlet.ui.panels.removeElement(popup);
                // The popup lists the shared menuItems; the command picked there comes back as a
                // string through getMode.
                popup = AppMidlet.ui.createPopup(AppMidlet.ui.menuItems, true);
                return -1000;
            }
            return -1000;
        } else {
            return -1000;
        }
    }

    /**
     * Passes each String element to handleCommand; array elements give 0 and are skipped. A
     * nonzero result removes the element without advancing i, so the next element is checked at
     * the same index. A negative result returns at once. Because handleCommand returns 1, each
     * string is consumed, and 0 is returned at the end.
     */
    public final byte getMode(Vector vector) {
        int i = 0;
        do {
            if (i >= vector.size())
                break;
            Object obj = vector.elementAt(i);
            byte byte0 = 0;
            if (!obj.getClass().isArray())
                byte0 = handleCommand((String)obj);
            if (byte0 != 0) {
                if (vector.size() > i)
                    vector.removeElementAt(i);
                if (byte0 < 0)
                    return byte0;
            } else {
                i++;
            }
        } while (true);
        return 0;
    }

    public final byte handleCommand(String s) {
        if (s.startsWith("map move")) {
            // A flags value of exactly 5 refuses the move and puts a message in the inbox instead
            // of sending anything.
            if (cells[currentIndex * 6 + 3] == 5) {
                AppMidlet.inbox.addElement("<pmg>\u90A3\u4E2A\u5730\u65B9\u60A8\u5C1A\u672A\u63A2\u7D22\uFF0C\u8BF7\u63A2\u7D22\u8FC7\u518D\u8BD5\u3002");
            } else {
                // Rebuilds the 16-bit cell id; the & 0xff stops bytes above 0x7f from
                // sign-extending. For example, bytes 0x01 and 0x2c give 300.
                int i = ((cells[currentIndex * 6 + 4] & 0xff) << 8) + (cells[currentIndex * 6 + 5] & 0xff);
                AppMidlet.sendCommand((new StringBuffer()).append("~").append(s).append(" ").append(mapName).append(" ").append(i).toString());
                // The transition hands over to the loading screen, which the next map line ends.
                if (!mapName.equals("world")) {
                    AppMidlet.loadingMap = true;
                    AppMidlet.pendingMap = i;
                    AppMidlet.ui.panels.addElement(new TransitionPanel(1));
                }
            }
        } else
        if (s.startsWith("map ") && !s.endsWith(" ?")) {
            int j = ((cells[currentIndex * 6 + 4] & 0xff) << 8) + (cells[currentIndex * 6 + 5] & 0xff);
            AppMidlet.sendCommand((new StringBuffer()).append("~").append(s).append(" ").append(mapName).append(" ").append(j).toString());
        }
        // Any handled command ends the popup's session with this panel.
        popup = null;
        return 1;
    }

    /**
     * Finds the grid bounds from the cell coordinates and picks a square cell size that fits both
     * the screen width and availableHeight, capped at 24. Returns false and uses defaultCellSize
     * when the fit gives less than 5.
     */
    private boolean computeLayout() {
        // Coordinates are hex digits from 0 to 15, so these starting values are replaced by the
        // first cell.
        minX = 100;
        maxX = 0;
        minY = 100;
        maxY = 0;
        for (int i = 0; i < cellCount; i++) {
            if (minX > cells[i * 6])
                minX = cells[i * 6];
            if (maxX < cells[i * 6])
                maxX = cells[i * 6];
            if (minY > cells[i * 6 + 1])
                minY = cells[i * 6 + 1];
            if (maxY < cells[i * 6 + 1])
                maxY = cells[i * 6 + 1];
        }

        int j = maxX - minX + 1;
        int k = maxY - minY + 1;
        // For example, x from 2 to 7 gives 6 columns, so 240/6 = 40; 4 rows in 280 pixels give 70;
        // the smaller value 40 is then capped to 24.
        cellSize = AppMidlet.screenWidth / j;
        if (cellSize > availableHeight / k)
            cellSize = availableHeight / k;
        cellSize = cellSize <= 24 ? cellSize : 24;
        if (cellSize < 5) {
            cellSize = defaultCellSize;
            // Returns before setting the origin, so originX and originY keep their earlier values.
            return false;
        }
        // Centers the grid. With a width of 240, 6 columns and size 24, originX = 120 - 72 = 48.
        originX = AppMidlet.screenWidth / 2 - cellSize * j / 2;
        originY = (AppMidlet.screenHeight - AppMidlet.fontHeight) / 2 - cellSize * k / 2;
        return true;
    }

    /**
     * up=true moves up toward lower indices, and false moves down toward higher ones. From the
     * top row, up wraps to the last cell. From the bottom row, down wraps to the first cell.
     */
    private void jumpToNeighbor(boolean up) {
        if (cells[currentIndex * 6 + 1] == minY && up) {
            currentIndex = cellCount - 1;
            return;
        }
        if (cells[currentIndex * 6 + 1] == maxY && !up) {
            currentIndex = 0;
            return;
        }
        // Squared grid distance from the selected cell to every cell.
        int distances[] = new int[cellCount];
        for (int i = 0; i < cellCount; i++)
            distances[i] = (cells[i * 6] - cells[currentIndex * 6]) * (cells[i * 6] - cells[currentIndex * 6]) + (cells[i * 6 + 1] - cells[currentIndex * 6 + 1]) * (cells[i * 6 + 1] - cells[currentIndex * 6 + 1]);

        // 10000 is above any possible squared distance (15*15*2 = 450). If no cell on another row
        // is found in that direction, nearest stays 0 and index 0 is selected.
        int bestDist = 0x2710;
        int nearest = 0;
        int scanIdx = currentIndex;
        // Scans only in the chosen index direction and ignores cells on the selected row. The
        // strict comparison keeps the first cell found when distances tie.
        do {
            if ((scanIdx += up ? -1 : 1) < 0 || scanIdx >= cellCount)
                break;
            if (bestDist > distances[scanIdx] && cells[scanIdx * 6 + 1] != cells[currentIndex * 6 + 1]) {
                nearest = scanIdx;
                bestDist = distances[scanIdx];
            }
        } while (true);
        currentIndex = nearest;
    }

    /**
     * The sprite is a horizontal strip of 16-pixel frames. The clip shows only the chosen frame.
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        // The clip is left at the frame, so callers set the full-screen clip again before drawing
        // anything else.
        g.setClip(x, y, 16, 16);
        g.drawImage(sprite, x - frame * 16, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g) {
        // A popup closed with its back key has left the stack without choosing a command.
        if (popup != null && !AppMidlet.ui.panels.contains(popup))
            popup = null;
        AppMidlet.ui.drawImage(g, "tou5", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        g.setColor(0xffffff);
        // Each link joins two grid points. Adding cellSize/3 moves the end points inside the
        // squares, and leftover bytes beyond a multiple of four are not drawn.
        for (int i = 0; i < links.length / 4; i++) {
            int x1 = cellSize * (links[i * 4] - minX) + cellSize / 3;
            int y1 = cellSize * (links[i * 4 + 1] - minY) + cellSize / 3;
            int x2 = cellSize * (links[i * 4 + 2] - minX) + cellSize / 3;
            int y2 = cellSize * (links[i * 4 + 3] - minY) + cellSize / 3;
            g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }

        for (int j = 0; j < cellCount; j++) {
            int cellX = cellSize * (cells[j * 6] - minX) + originX;
            int cellY = cellSize * (cells[j * 6 + 1] - minY) + originY;
            // Squares are drawn only outside simple mode and for cells with no command target.
            // Flag bit 4 draws the cell gray; otherwise the low four bits of the color byte index
            // cellColors. The side is three quarters of a cell, so 24 gives 18.
            if (!simpleMode && (cellTargets == null || cellTargets[j] == -1)) {
                if ((cells[j * 6 + 3] & 4) > 0)
                    g.setColor(0xc0c0c0);
                else
                    g.setColor(cellColors[cells[j * 6 + 2] & 0xf]);
                g.fillRect(cellX, cellY, cellSize * 3 / 4, cellSize * 3 / 4);
                g.setColor(0);
                g.drawRect(cellX, cellY, cellSize * 3 / 4, cellSize * 3 / 4);
            }
            // Flag bit 1 places sprite frame 1 at the cell's center.
            if ((cells[j * 6 + 3] & 1) > 0) {
                drawMarker(g, cellX + cellSize / 2, cellY + cellSize / 2, 1);
                g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            }
            if (cellTargets != null) {
                AppMidlet.ui.drawLinkIcon(g, cellX, cellY, cellTargets[j], cellX + 1, AppMidlet.screenWidth);
                g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            }
            // Two label characters per cell: 'n' ends the label, '?' leaves a blank slot, and any
            // other character is drawn as a decimal digit. With two characters they land at
            // cellX+4 and cellX+11.
            if (cellLabels != null && !"".equals(cellLabels)) {
                String label = cellLabels.substring(j * 2, j * 2 + 2);
                int pos = 0;
                while (pos < label.length())
                    if (label.charAt(pos) == 'n')
                        pos = label.length();
                    else {
                        if (label.charAt(pos) == '?') {
                            pos++;
                            continue;
                        }
                        AppMidlet.ui.drawDigit(g, cellX + 18 - label.length() * 7 + pos * 7, cellY + 8, Integer.parseInt((new StringBuffer()).append("").append(label.charAt(pos)).toString()));
                        pos++;
                    }
            }
        }

        int selX = cellSize * (cells[currentIndex * 6] - minX) + originX;
        int selY = cellSize * (cells[currentIndex * 6 + 1] - minY) + originY;
        // The selection frame blinks, shown on 3 of every 5 ticks, as two rectangles just outside
        // the square.
        if (AppMidlet.tick % 5 < 3) {
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            g.setColor(0xa0ffa0);
            int frameSize = cellSize * 3 / 4 + 4;
            g.drawRect(selX - 2, selY - 2, frameSize, frameSize);
            g.drawRect(selX - 3, selY - 3, frameSize + 2, frameSize + 2);
        }
        // Start and end use sprite frames 0 and 2, drawn after the selection frame so they stay on
        // top.
        if (startIndex >= 0) {
            int startX = cellSize * (cells[startIndex * 6] - minX) + originX;
            int startY = cellSize * (cells[startIndex * 6 + 1] - minY) + originY;
            drawMarker(g, (startX + cellSize / 4) - 12, startY + cellSize / 2, 0);
        }
        if (endIndex >= 0) {
            int endX = cellSize * (cells[endIndex * 6] - minX) + originX;
            int endY = cellSize * (cells[endIndex * 6 + 1] - minY) + originY;
            drawMarker(g, (endX + cellSize / 2) - 12, (endY + cellSize / 2) - 8, 2);
        }
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        g.setColor(0);
        // The title and the selected cell's name are each drawn black and offset by one pixel,
        // then white, which gives a shadow.
        g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
        int nameWidth = AppMidlet.font.stringWidth(cellNames[currentIndex]);
        int nameX = (AppMidlet.screenWidth - nameWidth) / 2;
        int nameY = AppMidlet.screenHeight - AppMidlet.fontHeight - 2;
        g.setColor(0);
        g.drawString(cellNames[currentIndex], nameX, nameY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(cellNames[currentIndex], nameX, nameY, Graphics.TOP | Graphics.LEFT);
        if (popup == null) {
            AppMidlet.leftSoftKeyIcon = -100;
            AppMidlet.rightSoftKeyIcon = -100;
            AppMidlet.ui.drawSoftKeys(g, "\u9009\u62E9", "\u9000\u51FA", false);
        }
        if (!simpleMode)
            drawMarker(g, AppMidlet.screenWidth - 24, 8, 4);
        // The hint box is rebuilt only when the selection changes, and its height grows by the
        // height that layout returns.
        if (lastTooltipIndex != currentIndex) {
            tooltip = new RichTextBlock();
            tooltip.width = AppMidlet.screenWidth - 14;
            tooltip.height += tooltip.layout(cellHints[currentIndex], '0', tooltip.width);
            tooltip.startLine = 0;
            tooltip.marginX = 7;
            lastTooltipIndex = currentIndex;
        }
        if (tooltip != null && hintsVisible) {
            // The box goes near the bottom for cells in the upper half of the grid and near the
            // top for cells in the lower half.
            if (cells[currentIndex * 6 + 1] <= (minY + maxY) / 2) {
                tooltip.y = AppMidlet.screenHeight - 28 - tooltip.height;
                tooltip.bottomY = AppMidlet.screenHeight - 28;
            } else {
                tooltip.y = 20;
                tooltip.bottomY = tooltip.y + tooltip.height;
            }
            tooltip.paint(g);
        }
    }

    /**
     * Soft key hits act as keys -6 and -7. A tap within 18 pixels of a cell's corner selects it,
     * and a second tap on the selected cell opens the popup and passes -6 to it. With pointer
     * null, a hold is checked instead.
     */
    public final int[] handlePointer(int pointer[]) {
        if (pointer != null && AppMidlet.hitsLeftSoftKey(pointer)) {
            handleKey(-6);
            return null;
        }
        if (pointer != null && AppMidlet.hitsRightSoftKey(pointer)) {
            handleKey(-7);
            return null;
        }
        for (int i = 0; i < cellCount; i++) {
            int cellX = cellSize * (cells[i * 6] - minX) + originX;
            int cellY = cellSize * (cells[i * 6 + 1] - minY) + originY;
            if (pointer != null) {
                if (AppMidlet.hitTest(pointer, cellX, cellY, 18, 18)) {
                    if (currentIndex != i) {
                        currentIndex = i;
                    } else {
                        if (popup != null)
                            AppMidlet.ui.panels.removeElement(popup);
                        popup = AppMidlet.ui.createPopup(AppMidlet.ui.menuItems, true);
                        popup.handleKey(-6);
                    }
                    return null;
                }
                continue;
            }
            // With no new point, holding on a cell past 7 counts opens the popup, and pendingPoint
            // is cleared so it fires once.
            if (AppMidlet.pendingPoint != null && AppMidlet.hitTest(AppMidlet.pendingPoint, cellX, cellY, 18, 18) && AppMidlet.pointerHoldTicks > 7) {
                if (popup != null)
                    AppMidlet.ui.panels.removeElement(popup);
                popup = AppMidlet.ui.createPopup(AppMidlet.ui.menuItems, true);
                popup.handleKey(-6);
                AppMidlet.pendingPoint = null;
                return null;
            }
        }

        // null means the event was used here, and pointer is returned otherwise.
        if (pointer != null && AppMidlet.consumePointer(this))
            return null;
        else
            return pointer;
    }

    static {
        {
            // Reports loading of this class to MultiME.classLoaded under a fixed tag;
            // staticClinitSuperClone makes the same call on demand.
            MultiME.classLoaded("O0OOO0O");
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0OOO0O");
    }

    public static void staticSuperCleaningRoutine() {
        // Releases the shared sprite; the next loadMapData reloads it because it loads only when
        // sprite is null.
        sprite = null;
    }
}
