/*
 * Shows a boxed, scrolling list of wrapped text lines with two soft keys, and runs the command of
 * the soft key that is pressed. parseLayout reads the leading tags of a markup string, which can
 * set options or a command prefix or reset the panel. It then wraps the rest into Sprite lines via
 * appendText and scrolls to the tail. paintScreen draws lines from scrollIndex and records
 * lastDrawn, contentHeight and the arrow positions, which handleKey and handlePointer read, so
 * paging and arrow taps rely on the last paint. A soft key command closes the panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ActionPanel implements Screen
{
	/**
	 * Wrap and clip width for each line; the constructor sets screenWidth - 20, parseLayout
	 * screenWidth - 10.
	 */
	public int textWidth;
	public Vector entries;
	/**
	 * Sum of all line heights; when it exceeds panelBottom - panelTop the panel scrolls and shows
	 * arrows.
	 */
	public int totalHeight;
	/**
	 * Index of the first line painted.
	 */
	public int scrollIndex;
	public int panelTop;
	public int panelBottom;
	/**
	 * Index of the last line that fit on the last paint; paging and the down arrow depend on it.
	 */
	public int lastDrawn;
	/**
	 * Y of the down arrow, or -1000 when it was not drawn.
	 */
	public int cancelY;
	public int contentHeight;
	/**
	 * Four slots: command and label for the left key, then command and label for the right key.
	 */
	public String softKeys[];
	/**
	 * Options from a (c:) tag; while non-null the left soft key runs no command.
	 */
	public String pendingOptions[];
	public char commandKey;
	/**
	 * Y of the up arrow, or -1000 when it was not drawn.
	 */
	public int okY;
	/**
	 * Text put before each soft key command; set by an (x:) tag.
	 */
	public String commandPrefix;

	public ActionPanel()
	{
		commandPrefix = "";
		textWidth = Game.screenWidth - 20;
		entries = new Vector();
	}

	public final void paintScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		Game.painter.drawBox(graphics, 2, panelTop - 2, textWidth + 4, panelBottom - panelTop + 4, 0);
		contentHeight = 0;
		int i = 0;
		// A negative scrollIndex falls back to 0.
		if(i < scrollIndex)
			i = scrollIndex;
		while(contentHeight <= panelBottom - panelTop
				&& i != entries.size())
		{
			Sprite sprite = (Sprite)entries.elementAt(i);
			// A line is drawn whole or not at all; the loop stops at the first one that would
			// cross panelBottom.
			if(panelTop + contentHeight + sprite.height > panelBottom)
				break;
			graphics.setClip(5, panelTop, textWidth, panelBottom - panelTop);
			sprite.width = textWidth;
			sprite.paint(graphics, 0, 5, panelTop + contentHeight, false);
			contentHeight += sprite.height;
			lastDrawn = i;
			i++;
		}
		// Reset each frame so hidden arrows cannot be tapped.
		okY = -1000;
		cancelY = -1000;
		if(totalHeight > panelBottom - panelTop)
		{
			// Offsets the arrows by 0 to 3 pixels with the frame counter so they bob.
			int bounce = Game.frameTick % 4;
			if(scrollIndex > 0)
			{
				okY = panelTop + 0 - bounce + 3;
				Game.painter.drawArrow(graphics, textWidth, okY, 2);
			}
			if(lastDrawn < entries.size() - 1)
			{
				cancelY = panelBottom - 12 + bounce;
				Game.painter.drawArrow(graphics, textWidth, cancelY, 3);
			}
		}
		if(softKeys != null)
			Game.painter.drawSoftKeys(graphics, softKeys[1], softKeys[3], true);
		// Clears the shared Sprite style flags so formatting does not leak into later drawing.
		Sprite.boldOn = false;
		Sprite.colorOn = false;
	}

	/**
	 * Besides arrow scrolling and paging, key -6 runs the left soft key command and -7 the right
	 * one, the left only when no option list is pending.
	 */
	public final int handleKey(int keyCode)
	{
		Game.pointerHandled = false;
		Game.keyHandled = false;
		int action;
		if((action = Game.mapKey(keyCode)) == Canvas.UP)
		{
			if(totalHeight > panelBottom - panelTop)
				if(scrollIndex > 0)
					scrollIndex--;
		}
		else { if(action == Canvas.DOWN)
		{
			if(totalHeight > panelBottom - panelTop)
				if(lastDrawn < entries.size() - 1)
					scrollIndex++;
		}
		else if(action == Canvas.LEFT)
		{
			if(scrollIndex > 0)
			{
				lastDrawn = scrollIndex - 1;
				int pagedHeight = 0;
				do
				{
					if(lastDrawn < 0)
						return -1000;
					else
					{
						pagedHeight += ((Sprite)entries.elementAt(lastDrawn)).height;
						if(pagedHeight > panelBottom - panelTop)
						{
							scrollIndex = lastDrawn + 1;
							return -1000;
						}
						lastDrawn--;
					}
				} while(lastDrawn >= 0);
				scrollIndex = 0;
			}
		}
		else if(action == Canvas.RIGHT)
		{
			if(lastDrawn < entries.size() - 1)
			{
				// RIGHT starts the next page after the last drawn line, clamped near the end; e.g.
				// 30 lines, contentHeight 100, lineHeight 20, lastDrawn 27: 28 > 25, so
				// scrollIndex becomes 26.
				scrollIndex = lastDrawn + 1;
				if(scrollIndex > entries.size() - contentHeight / Game.lineHeight)
					scrollIndex = (entries.size() - contentHeight / Game.lineHeight) + 1;
			}
		}
		else if(softKeys != null)
			if(softKeys[1] != null && keyCode == -6)
			{if(pendingOptions == null)runCommand(commandPrefix + softKeys[0]);
			}
			else if(softKeys[3] != null && keyCode == -7)
				runCommand(commandPrefix + softKeys[2]);}
		return -1000;
	}

	private void runCommand(String cmd)
	{
		// A command that is only the escape character hands the prefix and commandKey to
		// Game.executeAction. Other commands go through Game.processInput and are sent only when
		// the result is non-empty.
		if(cmd.equals("\033"))//ESC
		{
			Game.executeAction(commandPrefix, commandKey);
		} else
		{
			String resolved;
			if((resolved = Game.processInput(cmd)).length() > 0)
				Game.sendToServer(resolved);
		}
		// Either way the panel closes: the display stops being busy and this screen leaves the
		// stack.
		Game.display.busy = false;
		Game.display.screens.removeElement(this);
	}

	public final byte getMode(Vector vector)
	{
		return 0;
	}

	public final void parseLayout(String text)
	{
		int entriesSize = 0;
		int contentStart = TextMarkup.prefixLength(text);
		int tagStart = 5;
		// Tags lie between index 5 and the content start; once no ')' follows, tagStart becomes 0
		// and the loop ends.
		while(tagStart > 0 &&  tagStart < contentStart)
		{
			if(text.startsWith("(c:", tagStart))
			{
				// The option text is split on '|' and '[' into pendingOptions.
				String optionText = text.substring(tagStart + 3, text.indexOf(')', tagStart));
				
				Vector tokens = new Vector();
				Game.painter.startTokens(optionText, 0, "|[");
				
				String token;while((token = Game.painter.nextToken()) != null)tokens.addElement(token);

				if(tokens.size() > 0)
				{
					pendingOptions = new String[tokens.size()];
					tokens.copyInto(pendingOptions);
				}
			} 
			else if(text.startsWith("(x:", tagStart))
			{
				commandPrefix = text.substring(tagStart + 3, text.indexOf(')', tagStart));
			} else
			if(text.startsWith("(clr)", tagStart))
			{
				// (clr) empties the panel and resets scrolling, soft keys and the image counter
				// before new text is added.
				entries.removeAllElements();
				totalHeight = 0;
				panelTop = 5;
				panelBottom = 0;
				pendingOptions = null;
				softKeys = null;
				scrollIndex = 0;
				lastDrawn = 0;
				TextMarkup.markup.imageIndex = 0;
				Game.display.historyPos = 0;
			} else
			if(text.startsWith("(im:", tagStart))
				TextMarkup.markup.loadImageTag(text, true);
			tagStart = text.indexOf(')', tagStart) + 1;
		}
		
		entriesSize = entries.size();
		appendText(text.substring(contentStart + 1), '9', Game.screenWidth - 10);
		panelBottom = Game.screenHeight - 26;
		// Exactly two options become the soft keys. Each skips its first character, then the
		// command runs up to ']' and the label follows; e.g. "[use]Go" gives command "use" and
		// label "Go". Any other count keeps pendingOptions and uses fixed labels with empty
		// commands, so only the right key sends.
		if(pendingOptions != null)
			if(pendingOptions.length == 2)
			{
				softKeys = new String[4];
				int leftClose = pendingOptions[0].indexOf(']');
				softKeys[0] = pendingOptions[0].substring(1, leftClose);
				softKeys[1] = pendingOptions[0].substring(leftClose + 1);
				int rightClose = pendingOptions[1].indexOf(']');
				softKeys[2] = pendingOptions[1].substring(1, rightClose);
				softKeys[3] = pendingOptions[1].substring(rightClose + 1);
				pendingOptions = null;
			} else
			{
				softKeys = new String[4];
				softKeys[0] = "";
				softKeys[1] = "\u83dc\u5355";
				softKeys[2] = "";
				softKeys[3] = "\u8fd4\u56de";
			}
		textWidth = Game.screenWidth - 10;
		// A view scrolled away from the previous end keeps its place; otherwise it jumps to the
		// tail.
		if(lastDrawn > 0 && lastDrawn != entriesSize - 1)
			return;
		panelTop = 5;
		scrollIndex = (lastDrawn = entries.size() - 1);
		// Walks back from the last line until at most one lineHeight of space is left; e.g. space
		// 100 with lines and lineHeight of 20: after lines n-1 to n-4 the space is 20, so
		// scrollIndex stays n-4 and four lines show.
		int space = panelBottom - panelTop;
		while(scrollIndex > 0)
		{
			space -= ((Sprite)entries.elementAt(scrollIndex)).height;
			if(space <= Game.lineHeight)
				return;
			scrollIndex--;
		}
	}

	public final int[] handlePointer(int pos[])
	{
		if(pos != null)
		{
			if(Game.isBackTap(pos))
			{
				Game.pendingCommand = null;
				handleKey(-6);
				return null;
			}
			if(Game.isMenuTap(pos))
			{
				Game.pendingCommand = null;
				handleKey(-7);
				return null;
			}
			// Arrow taps become key presses from Game.painter.getKeyCode; the y >= 0 test skips
			// arrows that were not drawn.
			if(okY >= 0 && Game.hitTest(pos, Game.screenWidth - 40, okY - 10, 40, 28))
			{
				handleKey(Game.painter.getKeyCode(2));
				Game.pendingCommand = null;
				return null;
			}
			if(cancelY >= 0 && Game.hitTest(pos, Game.screenWidth - 40, cancelY - 10, 40, 38))
			{
				handleKey(Game.painter.getKeyCode(5));
				Game.pendingCommand = null;
				return null;
			}
			if(Game.isCloseTapped(this))
				return null;
			return null;
		}
		return pos;
	}

	private int appendText(String text, char prevCh, int maxW)
	{
		Sprite.boldOn = false;
		Sprite.colorOn = false;
		int pos = 0;
		int addedHeight = 0;
		char firstCh = prevCh;
		Sprite.inTag = false;
		Sprite.inLink = false;
		while(pos < text.length())
		{
			Sprite sprite;
			// Each layout returns where the next line starts; Sprite.lastChar carries the last
			// character forward, while firstCh keeps the starting one.
			pos = (sprite = new Sprite()).layout(text, pos, maxW, prevCh, firstCh);
			prevCh = Sprite.lastChar;
			addedHeight += sprite.height;
			totalHeight += sprite.height;
			entries.addElement(sprite);
		}

		return addedHeight;
	}

	/**
	 * Reports the class to MultiME under "o", as the static initializer does.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("o");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static 
	{
		MultiME.classLoaded("o");
	}
}
