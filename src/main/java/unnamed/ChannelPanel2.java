/*
 * Shows a chat panel with one tab per channel across the top and a scrolling list of wrapped
 * message lines for the chosen tab, and lets the user pick a message to act on. setChannels must
 * run first, since it allocates the per-channel arrays that every other method indexes.
 * addMessages numbers new lines and files them; paintPanel draws the chosen channel and records
 * lastLineIndex, visibleCount and the selected line's names, which handleKey and handlePointer
 * then use. Channel 0 lists every line, because paintPanel points channelMessages[0] at
 * allMessages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelPanel2 implements Displayable2
{
	public String[] channelNames;
	public String[] channelIds;
	public ChatLine2 titleLine = new ChatLine2();
	/**
	 * Static, so it is shared by every panel; the constructor and staticSuperCleaningRoutine reset
	 * it to 0.
	 */
	public static int selectedIndex;
	/**
	 * Per channel, the number of the selected message; channel 0 compares it with each line's
	 * globalIndex, the others with channelIndex.
	 */
	public int[] lastSelected;
	/**
	 * Next number to hand out per channel; entry 0 counts numbered messages across all channels.
	 */
	public int[] messageCounts;
	/**
	 * Per channel, the index of the first line drawn.
	 */
	public int[] scrollOffsets;
	public Vector[] channelMessages;
	public Vector allMessages = new Vector();
	/**
	 * Page size for LEFT and RIGHT, set by paintPanel from the lines it reached.
	 */
	public int visibleCount;
	/**
	 * Per channel, the lowest message number still held after old lines were trimmed.
	 */
	public int[] minIds;
	public String itemName;
	public String playerName;
	public int selectedLine;
	/**
	 * Index of the last line drawn by the latest paint.
	 */
	public int lastLineIndex;
	public int drawOffset;
	public int listTop = GameCanvas.fontHeight + 15;
	public int listBottom;
	public boolean hasTarget;

	static 
	{
        MultiME.classLoaded("cg");
    }

	/**
	 * Clears ChatLine2's static style and colour flags so the title layout starts with neither
	 * open.
	 */
	public ChannelPanel2()
	{
		ChatLine2.styleOpen = false;
		ChatLine2.colorOpen = false;
		selectedIndex = 0;
		titleLine.maxWidth = GameCanvas.screenWidth;
		titleLine.layout("{info}<\u6309\u5de6\u53f3\u7ffb\u9875,\u63090\u6362\u9891\u9053>{info}", 0, 1000, '1', '1');
	}

	/**
	 * Always returns -1000. NUM0 and the close keys are tested apart from the game-action chain
	 * below, so that chain still runs for them.
	 */
	public final int handleKey(int key)
	{
		int action = GameCanvas.toGameAction(key);
		if (key == Canvas.KEY_NUM0)
		{
			
			// Steps to the next tab and wraps: with 3 tabs, index 2 goes to 0.
			if (selectedIndex < channelNames.length - 1)
				selectedIndex ++;
			else
				selectedIndex = 0;
		}
		else if (key == -7 || key == Canvas.KEY_POUND)
		{
			// Keys -7 and # close the panel by removing it from the root panel list and resetting
			// focus.
			GameCanvas.uiRoot.panels.removeElement(this);
			GameCanvas.uiRoot.focusIndex = 0;
		}
		if (action == Canvas.UP)
		{
			// Moves the selection one message earlier; if that message has no line among those
			// last drawn, the selection is restored and the view scrolls up one line instead.
			lastSelected[selectedIndex] --;
			if (!hasSelectedLine())
			{
				 lastSelected[selectedIndex] ++;
				 scrollOffsets[selectedIndex] -- ;
			}
		}
		else if (action == Canvas.DOWN)
		{
			// Same as UP, but the view scrolls only while lines remain below the last one drawn.
			lastSelected[selectedIndex] ++;
			if (!hasSelectedLine())
			{
				 lastSelected[selectedIndex] -- ;
				 if (lastLineIndex < channelMessages[selectedIndex].size() - 1)
					 scrollOffsets[selectedIndex] ++;
			}
		}
		else if ((action == Canvas.FIRE || key == -6) && hasTarget)
		{
			String menu;
			// Runs only when the last paint found a selected line; the menu text is queued on
			// GameCanvas.pendingCommands rather than shown here.
			if ((menu = buildMenuText()) != null)
				GameCanvas.pendingCommands.addElement(menu);
		}
		else if (action == Canvas.LEFT)
		{
			// At the top, jumps to minIds, the oldest message still held; otherwise pages up by
			// visibleCount capped at the offset: offset 5 with visibleCount 8 gives step 5 and
			// offset 0.
			if (scrollOffsets[selectedIndex] == 0)
				 lastSelected[selectedIndex] = minIds[selectedIndex];
			else
			{
				int step = visibleCount < scrollOffsets[selectedIndex] ? visibleCount : scrollOffsets[selectedIndex];
				scrollOffsets[selectedIndex] -= step;
				// Shifted by the same step so updateSelection checks the new page before the next
				// paint recomputes it.
				lastLineIndex -= step;
				updateSelection();
			}
		}
		else if (action == Canvas.RIGHT)
		{
			// With the last line already shown, selects the newest message; otherwise pages down
			// by visibleCount capped at the lines left: 30 lines, lastLineIndex 20, visibleCount 8
			// gives min(8, 9) = 8.
			if (lastLineIndex == channelMessages[selectedIndex].size() - 1)
				 lastSelected[selectedIndex] = messageCounts[selectedIndex] - 1;
			else
			{
				int step = visibleCount < channelMessages[selectedIndex].size() - 1 - lastLineIndex ? visibleCount : channelMessages[selectedIndex].size() - 1 - lastLineIndex;
				scrollOffsets[selectedIndex] += step;
				lastLineIndex += step;
				updateSelection();
			}
		}
		// UP can push the offset below zero, so it is clamped here.
		if (scrollOffsets[selectedIndex] < 0)
			scrollOffsets[selectedIndex] = 0;
		return -1000;
	}

	// After a page scroll, moves the selection onto the first selectable line in view
	private void updateSelection()
	{
		if (channelMessages[selectedIndex].size() == 0)
			return;
		if (!hasSelectedLine())
		{
			// Takes the first line from the scroll offset on that carries a non-negative number
			// for this view, global for channel 0 and per-channel otherwise.
			for (int i = scrollOffsets[selectedIndex]; i < (scrollOffsets[selectedIndex] + visibleCount < channelMessages[selectedIndex].size() - 1 ? scrollOffsets[selectedIndex] + visibleCount : channelMessages[selectedIndex].size() - 1); i ++ )
			{
				ChatLine2 line = (ChatLine2)channelMessages[selectedIndex].elementAt(i);
				if (selectedIndex == 0)
				{
					if (line.globalIndex >= 0)
					{
						 lastSelected[selectedIndex] = line.globalIndex;
						 return;
					}
				}
				else if (line.channelIndex >= 0)
				{
					 lastSelected[selectedIndex] = line.channelIndex;
					 return;
				}
			}
		}
	}

	public final void paintPanel(Graphics graphics)
	{
		// Only the drawing loop below sets these again, when it draws the selected line.
		hasTarget = false;
		itemName = null;
		playerName = null;
		
		selectedLine = scrollOffsets[selectedIndex];
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.painter.drawBackground(graphics, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int x = 5;
		String selected = channelNames[selectedIndex];
		int stringWidth;
		int itemWidth;
		int gap;
		// If the selected name is wider than an equal share, it gets its own width plus a share:
		// width 176, 4 tabs, name 50 gives itemWidth (166 - 50) / 4 = 29 and gap 176 - 11 - 116 =
		// 49.
		if ((stringWidth = GameCanvas.font.stringWidth(selected)) > (GameCanvas.screenWidth - 10) / channelNames.length)
		{
			itemWidth = (GameCanvas.screenWidth - 10 - stringWidth) / channelNames.length;
			gap = GameCanvas.screenWidth - 11 - itemWidth * channelNames.length;
		}
		else
		{
			// Otherwise the width is split into tabs + 1 parts and the selected tab gets two: 166
			// / 5 = 33, gap 165 - 132 = 33.
			itemWidth = (GameCanvas.screenWidth - 10) / (channelNames.length + 1);
			gap = GameCanvas.screenWidth - 11 - itemWidth * channelNames.length;
		}
		int lineHeight = GameCanvas.fontHeight + 4;
		int selectedX = 0;
		for (int i = 0; i < channelNames.length; i ++)
		{
			String name = channelNames[i];
			if (selectedIndex == i)
			{
				// The selected tab is only reserved here and drawn after the loop, 5 pixels taller
				// than the others.
				selectedX = x;
				x += itemWidth + gap;
			}
			else
			{
				int nameWidth = GameCanvas.font.stringWidth(name);
				GameCanvas.painter.drawFrameBox(graphics, x, listTop - lineHeight - 1, itemWidth + 1, lineHeight, 2);
				graphics.setClip(x, listTop - lineHeight - 1, itemWidth, lineHeight);
				graphics.setColor(16777215);
				graphics.drawString(name, x + (itemWidth - nameWidth) / 2, listTop - lineHeight + 2, Graphics.TOP | Graphics.LEFT);
				x += itemWidth;
			}
		}
		String label = channelNames[selectedIndex];
		int labelWidth = GameCanvas.font.stringWidth(label);
		GameCanvas.painter.drawFrameBox(graphics, selectedX, listTop - lineHeight - 6, itemWidth + gap + 1, lineHeight + 5, 2);
		graphics.setClip(selectedX, listTop - lineHeight - 6, itemWidth + gap, lineHeight + 5);
		graphics.setColor(16777215);
		graphics.drawString(label, selectedX + (itemWidth + gap - labelWidth) / 2 + 2, listTop - lineHeight, Graphics.TOP | Graphics.LEFT);
		GameCanvas.painter.drawFrameBox(graphics, 5, listTop - 4, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - listTop * 2 + 6, 1);
		channelMessages[0] = allMessages;
		Vector vector = channelMessages[selectedIndex];
		drawOffset = 0;
		listBottom = GameCanvas.screenHeight - listTop;
		visibleCount = 0;
		// visibleCount counts each line reached, including the one the room check stops at.
		for (int i = selectedLine; i < vector.size(); i ++ )
		{
			visibleCount ++;
			// Stops once fewer than a font height of room is left in the list.
			if (drawOffset > listBottom - listTop - GameCanvas.fontHeight)
				break;
			ChatLine2 line = (ChatLine2)vector.elementAt(i);
			lastLineIndex = i;
			if (line.channelIndex == lastSelected[selectedIndex] && selectedIndex > 0 || line.globalIndex == lastSelected[0] && selectedIndex == 0)
			{
				graphics.setColor(11047272);
				graphics.fillRect(10, listTop + drawOffset, GameCanvas.screenWidth - 20, line.height);
				// The tag holds the item and the player name separated by ESC
				int separator = line.tag.indexOf("\u001b");
				// addMessages builds the tag as prefix, ESC, suffix, so itemName is the prefix and
				// playerName the suffix; a null part arrives as the text "null", since
				// StringBuffer appends null that way.
				itemName = line.tag.substring(0, separator);
				playerName = line.tag.substring(separator + 1);
				hasTarget = true;
				// Set only for this line's paint call and cleared right after.
				line.highlighted = true;
			}
			line.paint(graphics, 48, 15, listTop + drawOffset, false);
			line.highlighted = false;
			drawOffset += line.height;
		}
		GameCanvas.painter.drawFrameBox(graphics, 5, listBottom + 2, GameCanvas.screenWidth - 10, listTop - 5, 1);
		titleLine.paint(graphics, 49, (GameCanvas.screenWidth - titleLine.textWidth) / 2, listBottom + 5, titleLine.textWidth > GameCanvas.screenWidth);
		// An empty channel returns here, skipping the arrows and the page-size change.
		if (channelMessages[selectedIndex].size() == 0)
			return;
		if (selectedLine > 0)
			GameCanvas.painter.drawArrow(graphics, GameCanvas.screenWidth - 15, listTop + 2 - GameCanvas.frameCounter % 4, 2);
		if (lastLineIndex < channelMessages[selectedIndex].size() - 1)
			GameCanvas.painter.drawArrow(graphics, GameCanvas.screenWidth - 15, GameCanvas.screenHeight - 20 + GameCanvas.frameCounter % 4, 3);
		// Leaves the page size two below the count of lines reached.
		visibleCount -= 2;
	}

	/**
	 * Tells whether the selected message has a line from the scroll offset through lastLineIndex,
	 * the range last drawn. An empty channel counts as true, so arrow keys do not scroll there.
	 */
	private boolean hasSelectedLine()
	{
		if (channelMessages[selectedIndex].size() == 0)
			return true;
		for (int i = scrollOffsets[selectedIndex]; i < lastLineIndex + 1; i ++ )
		{
			ChatLine2 line;
			if ((line = (ChatLine2)channelMessages[selectedIndex].elementAt(i)).channelIndex == lastSelected[selectedIndex] && selectedIndex > 0 || line.globalIndex == lastSelected[0] && selectedIndex == 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns null when GameCanvas.isCovered reports this panel or when a tap hits an arrow, else
	 * hands the pointer back. Arrow taps send key codes 50 and 56, the MIDP codes for keys 2 and
	 * 8; the tap boxes bob with frameCounter like the drawn arrows.
	 */
	public final int[] handlePointer(int[] pointer)
	{
		if (pointer != null)
		{
			if (GameCanvas.isCovered(this))
				return null;
			if (GameCanvas.pointerInRect(pointer, GameCanvas.screenWidth - 20, 20 - GameCanvas.frameCounter % 4, 20, 20))
			{
				handleKey(50);
				return null;
			}
			if (GameCanvas.pointerInRect(pointer, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20 + GameCanvas.frameCounter % 4, 20, 20))
			{
				handleKey(56);
				return null;
			}
		}
		return pointer;
	}

	public final byte getPageIndex(Vector pages)
	{
		return 0;
	}

	// Parses "name,id|name,id|..." into the channel tabs
	public final void setChannels(String channels)
	{
		Vector vector = new Vector();
		int start = 0;
		for (int k = 0; k < channels.length(); k ++ )
        {
            if (channels.charAt(k) != '|')
			    continue;
			vector.addElement(channels.substring(start, k));
			start = k + 1;
        }
		// The text after the last '|' is always added: "A,1|B,2" gives names A, B and ids 1, 2.
		vector.addElement(channels.substring(start));
		channelNames = new String[vector.size()];
		channelIds = new String[vector.size()];
		vector.copyInto(channelNames);
		for (int k = 0; k < channelNames.length; k ++ )
		{
			// The id is everything after the first comma; a part with no comma makes substring(0,
			// -1) throw.
			channelIds[k] = channelNames[k].substring(channelNames[k].indexOf(',') + 1);
			channelNames[k] = channelNames[k].substring(0, channelNames[k].indexOf(','));
		}
		// Only while GameCanvas.channelEnabled is null, so the first call fixes the array sizes
		// and later calls keep the earlier arrays and counts.
		if (GameCanvas.channelEnabled == null)
		{
			GameCanvas.channelEnabled = new boolean[channelNames.length];
			messageCounts = new int[channelNames.length];
			minIds = new int[channelNames.length];
			scrollOffsets = new int[channelNames.length];
			channelMessages = new Vector[channelNames.length];
			for (int k = 0; k < channelMessages.length; k ++ )
				channelMessages[k] = new Vector();
			lastSelected = new int[channelNames.length];
		}
		GameCanvas.loadChannelSettings();
		GameCanvas.saveRecord("channelSet", GameCanvas.channelSettingsData());
	}

	/**
	 * Reads the id between "chnl:" and the next ")" and returns its tab index: "(chnl:7)" with ids
	 * 0, 5, 7 gives 2. No tag, no channel list or an unknown id all give 0.
	 */
	public final int channelIndexOf(String msg)
	{
		int result = 0;
		if (msg.indexOf("(chnl:") != -1)
		{
			String id;
			if (channelIds == null)
				return 0;
			id = msg.substring(msg.indexOf("chnl:") + 5, msg.indexOf(")", msg.indexOf("chnl:")));
			for (int k = 0; k < channelIds.length; k ++ )
			{
				if (id.equals(channelIds[k]))
				{
					return k;
				}
			}
		}
		return result;
	}

	/**
	 * Builds '|'-separated menu entries with bracketed commands from playerName and itemName; a
	 * name equal to "null" adds no entry, and null is returned only when both fields are null.
	 */
	private String buildMenuText()
	{
		if (playerName == null && itemName == null)
			return null;
		String text = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
		if (playerName != null && !"null".equals(playerName))
		{
			text = new StringBuffer().append(text).append("|[\u001b<input(box)(t:\u4f60\u8981\u5bf9").append(playerName).append("\u6084\u6084\u8bf4\u4ec0\u4e48\uff1f)(x:chatfb 1 ").append(playerName).append(" )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a").append("]\u53d1\u6084\u6084\u8bdd\u7ed9").append(playerName).append("|[chatfb 2 ").append(playerName).append("]\u52a0").append(playerName).append("\u4e3a\u597d\u53cb").toString();
		}
		if (itemName != null && !"null".equals(itemName))
		{
			text = new StringBuffer().append(text).append("|[chatfb 3 ").append(itemName).append("]\u67e5\u770b\u7269\u54c1").toString();
		}
		return text;
	}

	/**
	 * Every wrapped line of one message gets the same channelIndex and globalIndex, and the
	 * counters advance once afterwards, so selection picks whole messages. Lines are numbered only
	 * for channel > 0 with a prefix or suffix, once setChannels has run.
	 */
	public final void addMessages(String text, char wrapChar, int channel, String prefix, String suffix)
	{
		int width = GameCanvas.screenWidth - 30;
		int pos = 0;
		char startChar = wrapChar;
		ChatLine2.styleOpen = false;
		ChatLine2.colorOpen = false;
		while (pos < text.length())
		{
			ChatLine2 line;
			// layout returns where the next line starts; carryColor becomes the next line's wrap
			// character so a colour runs across the break.
			pos = (line = new ChatLine2()).layout(text, pos, width, wrapChar, startChar);
			wrapChar = ChatLine2.carryColor;
			if (messageCounts != null && channel > 0 && (prefix != null || suffix != null))
			{
				line.channelIndex = messageCounts[channel];
				line.globalIndex = messageCounts[0];
			}
			line.tag = new StringBuffer().append(prefix).append("\u001b").append(suffix).toString();
			allMessages.addElement(line);
			// Lines for channel 0 go only to allMessages.
			if (channel > 0)
				channelMessages[channel].addElement(line);
		}
		if (messageCounts != null && channel > 0 && (prefix != null || suffix != null))
		{
			messageCounts[channel] ++;
			messageCounts[0] ++;
		}
		// Keep at most 200 lines, raising each channel's lowest selectable index as old lines drop out
		while (allMessages.size() > 200)
		{
			ChatLine2 line = (ChatLine2)allMessages.elementAt(0);
			if (channelMessages != null)
			{
				for (int j = 0; j < channelMessages.length; j ++ )
				{
					if (channelMessages[j].contains(line))
					{
						channelMessages[j].removeElement(line);
						// The scroll position moves up with the lines.
						if (scrollOffsets[j] > 0)
							scrollOffsets[j]--;
						// Dropping message 4 sets minIds to 5, so LEFT cannot jump to a message
						// that is gone.
						if (j == 0)
						{
							if (line.globalIndex >= minIds[0])
								minIds[0] = line.globalIndex + 1;
						}
						else if (line.channelIndex >= minIds[j])
							minIds[j] = line.channelIndex + 1;
					}
				}
			}
			allMessages.removeElement(line);
		}
	}

	public static void staticClinitSuperClone() 
	{
        MultiME.classLoaded("cg");
    }

	public static void staticSuperCleaningRoutine()
	{
		 selectedIndex = 0;
	}
}
