/*
 * Shows chat lines in channel tabs, with one selected line whose sender can be acted on through a
 * popup menu. addMessage wraps each message into Sprite lines and tags them with per-channel and
 * global ids. It stores them in the shared list and in the channel's list, and trims the total to
 * 200 lines. paintScreen draws the tabs and the current channel from channelOffset and highlights
 * the line whose id is in topIds. It also records lastVisible, visibleRows and the action names,
 * which handleKey uses for scrolling, paging and the menu. setChannels must run before painting,
 * because it allocates the per-channel arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatPanel implements Screen
{
    /**
     * Hint line, laid out once and drawn centered below the list.
     */
    public Sprite tipBox = new Sprite();
    public String[] channelLabels;
	public String[] channelIds;
    /**
     * Every line of every channel; paintScreen places it in channelMessages[0].
     */
    public Vector allMessages = new Vector();
    public int visibleRows;
    /**
     * Lines per channel; index 0 is the all-channels view.
     */
    public Vector channelMessages[];
    /**
     * Next id per channel; slot 0 counts messages across channels and feeds globalId.
     */
    public int channelMsgCount[];
    /**
     * Lowest id per channel still held after trimming; LEFT on the first page selects it.
     */
    public int channelBaseIds[];
    /**
     * Index of the first shown line per channel.
     */
    public int channelOffset[];
    /**
     * Id of the selected line per channel; channel 0 compares it with globalId, the others with
     * channelId.
     */
    public int topIds[];
    /**
     * Static, so the chosen tab is shared by all instances; the constructor and
     * staticSuperCleaningRoutine reset it.
     */
    public static int currentChannel = 0;
    public int firstVisible, lastVisible;
    /**
     * Height above the list, also used for the band below it.
     */
    public int headerHeight = Game.lineHeight + 15;
    public String actionName, actionTarget;
    public int drawY;
    public boolean hasAction;
    public int listBottom;

    public ChatPanel()
    {
        Sprite.inTag = false;
        Sprite.inLink = false;
        currentChannel = 0;
        tipBox.width = Game.screenWidth;
        tipBox.layout("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
    }

    public final int handleKey(int key)
    {
        int action = Game.mapKey(key);
        // Key 0 cycles to the next tab and wraps to the first; -7 or # closes the panel. These
        // checks use the raw key, and the action checks below still run.
        if(key == Canvas.KEY_NUM0)
        {
            if(currentChannel < channelLabels.length - 1)
                currentChannel++;
            else
                currentChannel = 0;
        } else
        if(key == -7 || key == Canvas.KEY_POUND)
        {
            Game.display.screens.removeElement(this);
            Game.display.historyPos = 0;
        }
        if(action == Canvas.UP)
        {
            // UP moves the selection one id back; if that line is off screen, the id is restored
            // and the view scrolls up one line instead.
            topIds[currentChannel]--;
            if(!isTopVisible())
            {
                topIds[currentChannel]++;
                channelOffset[currentChannel]--;
            }
        } else
        if(action == Canvas.DOWN)
        {
            topIds[currentChannel]++;
            if(!isTopVisible())
            {
                topIds[currentChannel]--;
                // Scrolls down only while lines remain below the last visible one.
                if(lastVisible < channelMessages[currentChannel].size() - 1)
                    channelOffset[currentChannel]++;
            }
        } else
        if((action == Canvas.FIRE || key == -6) && hasAction)
        {
            String menu;
            // Fire or key -6 queues the action menu for the highlighted line as a command string.
            if((menu = buildActionMenu()) != null)
                Game.commandQueue.addElement(menu);
        } else
        if(action == Canvas.LEFT)
        {
            if(channelOffset[currentChannel] == 0)
            {
                topIds[currentChannel] = channelBaseIds[currentChannel];
            } else
            {
                // LEFT pages back by visibleRows, or by the offset if that is smaller, then
                // reselects; on the first page it selects the oldest id still held.
                int step = visibleRows >= channelOffset[currentChannel] ? channelOffset[currentChannel] : visibleRows;
                channelOffset[currentChannel] -= step;
                lastVisible -= step;
                advanceTopId();
            }
        } else
        if(action == Canvas.RIGHT)
            if(lastVisible == channelMessages[currentChannel].size() - 1)
            {
                // RIGHT on the last page selects the newest id; otherwise it pages forward by
                // visibleRows or the remaining lines, whichever is fewer.
                topIds[currentChannel] = channelMsgCount[currentChannel] - 1;
            } else
            {
                int step = visibleRows < channelMessages[currentChannel].size() - 1 - lastVisible ? visibleRows : channelMessages[currentChannel].size() - 1 - lastVisible;
                channelOffset[currentChannel] += step;
                lastVisible += step;
                advanceTopId();
            }
        // Keeps the offset from going negative after UP at the top.
        if(channelOffset[currentChannel] < 0)
            channelOffset[currentChannel] = 0;
        return -1000;
    }

    /**
     * Keeps the selection while it is on screen. Otherwise it selects the first line from
     * channelOffset with a non-negative id, searching up to visibleRows lines and stopping short
     * of the last line.
     */
    private void advanceTopId()
    {
        if(channelMessages[currentChannel].size() == 0)
            return;
        if(isTopVisible())
            return;
        for(int i = channelOffset[currentChannel]; i < (channelOffset[currentChannel] + visibleRows < channelMessages[currentChannel].size() - 1 ? channelOffset[currentChannel] + visibleRows : channelMessages[currentChannel].size() - 1); i++)
        {
            Sprite sprite = (Sprite)channelMessages[currentChannel].elementAt(i);
            if(currentChannel == 0)
            {
                if(sprite.globalId >= 0)
                {
                    topIds[currentChannel] = sprite.globalId;
                    return;
                }
            } else
            if(sprite.channelId >= 0)
            {
                topIds[currentChannel] = sprite.channelId;
                return;
            }
        }

    }

    public final void paintScreen(Graphics graphics)
    {
        hasAction = false;
        actionTarget = null;
        actionName = null;
        firstVisible = channelOffset[currentChannel];
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.painter.drawFrame(graphics, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
        int x = 5;
        int selectedStart = 0;
        String label = channelLabels[currentChannel];
        
        int normalWidth;
        int padding;
        // If the current label is wider than an even share, the other tabs split what remains
        // after it; otherwise the width is split into one more part than there are tabs. Extra
        // width goes to the selected tab; e.g. width 240, 4 tabs, label width 50: tabs of 46,
        // padding 239 - 184 = 55, selected tab 101.
        if((normalWidth = Game.font.stringWidth(label)) > (Game.screenWidth - 10) / channelLabels.length)
        {
        	int tabWidth = (Game.screenWidth - 10 - normalWidth) / channelLabels.length;
        	padding = Game.screenWidth - 11 - tabWidth * channelLabels.length;
        	normalWidth = tabWidth;
        } else {
        	normalWidth = (Game.screenWidth - 10) / (channelLabels.length + 1);
        	padding = Game.screenWidth - 11 - normalWidth * channelLabels.length;
        }
        
        int tabHeight = Game.lineHeight + 4;
    	for(int i2 = 0; i2 < channelLabels.length; i2++)
    	{
    		String name = channelLabels[i2];
    		if(currentChannel == i2) {
    			selectedStart = x;
    			x += normalWidth + padding;
    		}
    		else
    		{
    			int nameWidth = Game.font.stringWidth(name);
    			Game.painter.drawBox(graphics, x, headerHeight - tabHeight - 1, normalWidth + 1, tabHeight, 2);
    			graphics.setClip(x, headerHeight - tabHeight - 1, normalWidth, tabHeight);
    			graphics.setColor(0xffffff);
    			graphics.drawString(name, x + (normalWidth - nameWidth) / 2, headerHeight - tabHeight + 2, Graphics.TOP | Graphics.LEFT);
    			x += normalWidth;
    		}
    	}
        int labelWidth = Game.font.stringWidth(channelLabels[currentChannel]);
        // The selected tab is drawn after the others and 5 pixels taller, so it stands above them.
        Game.painter.drawBox(graphics, selectedStart, headerHeight - tabHeight - 6, normalWidth + padding + 1, tabHeight + 5, 2);
        graphics.setClip(selectedStart, headerHeight - tabHeight - 6, normalWidth + padding, tabHeight + 5);
        graphics.setColor(0xffffff);
        graphics.drawString(channelLabels[currentChannel], selectedStart + (normalWidth + padding - labelWidth) / 2 + 2, headerHeight - tabHeight, Graphics.TOP | Graphics.LEFT);
        Game.painter.drawBox(graphics, 5, headerHeight - 4, Game.screenWidth - 10, (Game.screenHeight - headerHeight * 2) + 6, 1);
        // Channel 0 always shows the full list.
        channelMessages[0] = allMessages;
        Vector vector = channelMessages[currentChannel];
        drawY = 0;
        listBottom = Game.screenHeight - headerHeight;
        visibleRows = 0;
        for(int j = firstVisible; j < vector.size(); j++)
        {
            visibleRows++;
            // visibleRows also counts the row that ends the loop.
            if(drawY > listBottom - headerHeight - Game.lineHeight)
                break;
            Sprite sprite = (Sprite)vector.elementAt(j);
            lastVisible = j;
            // The highlighted line's text is channelId, ESC, channelName; the part before ESC
            // becomes actionTarget and the part after it actionName.
            if(sprite.channelId == topIds[currentChannel] && currentChannel > 0 || sprite.globalId == topIds[0] && currentChannel == 0)
            {
                graphics.setColor(0xa89168);
                graphics.fillRect(10, headerHeight + drawY, Game.screenWidth - 20, sprite.height);
                int separator = sprite.text.indexOf("\033");
                actionTarget = sprite.text.substring(0, separator);
                actionName = sprite.text.substring(separator + 1);
                hasAction = true;
                // highlighted holds only for this paint call and is cleared right after.
                sprite.highlighted = true;
            }
            sprite.paint(graphics, 48, 15, headerHeight + drawY, false);
            sprite.highlighted = false;
            drawY += sprite.height;
        }

        Game.painter.drawBox(graphics, 5, listBottom + 2, Game.screenWidth - 10, headerHeight - 5, 1);
        tipBox.paint(graphics, 49, (Game.screenWidth - tipBox.totalWidth) / 2, listBottom + 5, tipBox.totalWidth > Game.screenWidth);
        if(channelMessages[currentChannel].size() == 0)
            return;
        // Arrows bob with frameTick and appear only when lines lie above or below the view.
        if(firstVisible > 0)
            Game.painter.drawArrow(graphics, Game.screenWidth - 15, headerHeight + 2 - Game.frameTick % 4, 2);
        if(lastVisible < channelMessages[currentChannel].size() - 1)
            Game.painter.drawArrow(graphics, Game.screenWidth - 15, (Game.screenHeight - 20) + Game.frameTick % 4, 3);
        // The page step used by LEFT and RIGHT ends two below the loop count; an empty channel
        // returns before this.
        visibleRows -= 2;
    }

    private boolean isTopVisible()
    {
        if(channelMessages[currentChannel].size() == 0)
            return true;
        // Checks only the lines drawn on the last paint, from channelOffset to lastVisible; an
        // empty channel counts as visible.
        for(int i = channelOffset[currentChannel]; i < lastVisible + 1; i++)
        {
            Sprite sprite;
            if((sprite = (Sprite)channelMessages[currentChannel].elementAt(i)).channelId == topIds[currentChannel] && currentChannel > 0 || sprite.globalId == topIds[0] && currentChannel == 0)
                return true;
        }
        return false;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if(pointer != null)
        {
            if(Game.isCloseTapped(this))
                return null;
            // Taps on the arrow areas become key codes 50 and 56, Canvas.KEY_NUM2 and KEY_NUM8;
            // other taps go back to the caller.
            if(Game.hitTest(pointer, Game.screenWidth - 20, 20 - Game.frameTick % 4, 20, 20))
            {
                handleKey(50);
                return null;
            }
            if(Game.hitTest(pointer, Game.screenWidth - 20, (Game.screenHeight - 20) + Game.frameTick % 4, 20, 20))
            {
                handleKey(56);
                return null;
            } else
            {
                return pointer;
            }
        } else
        {
            return pointer;
        }
    }

    public final byte getMode(Vector vector)
    {
        return 0;
    }

	public final void setChannels(String channels)
	{
		// Segments are split on '|' and each "label,id" at its first comma; e.g. "World,1|Guild,7"
		// gives labels World and Guild with ids 1 and 7. Each segment needs a comma.
		Vector vector = new Vector();
		int start = 0;
		for(int i = 0; i < channels.length(); i++)
			if(channels.charAt(i) == '|')
			{
				vector.addElement(channels.substring(start, i));
				start = i + 1;
			}

		vector.addElement(channels.substring(start));
		channelLabels = new String[vector.size()];
		channelIds = new String[vector.size()];
		vector.copyInto(channelLabels);
		for(int i1 = 0; i1 < channelLabels.length; i1++)
		{
			channelIds[i1] = channelLabels[i1].substring(channelLabels[i1].indexOf(',') + 1);
			channelLabels[i1] = channelLabels[i1].substring(0, channelLabels[i1].indexOf(','));
		}

		// Per-channel arrays are allocated only while Game.channelFlags is null, so later calls
		// keep the first arrays and their lengths.
		if(Game.channelFlags == null)
		{
			Game.channelFlags = new boolean[channelLabels.length];
			channelMsgCount = new int[channelLabels.length];
			channelBaseIds = new int[channelLabels.length];
			channelOffset = new int[channelLabels.length];
			channelMessages = new Vector[channelLabels.length];
			for(int i2 = 0; i2 < channelMessages.length; i2++)
				channelMessages[i2] = new Vector();

			topIds = new int[channelLabels.length];
		}
		Game.refreshChannels();
		Game.saveString("channelSet", Game.channelSetData());
	}

    public final int channelIndexOf(String msg)
    {
    	int result = 0;
		// Reads the id in the first "(chnl:id)" tag and returns its index in channelIds; e.g.
		// "(chnl:7)hi" with ids 1 and 7 gives 1. No tag, no channels or no match gives 0.
		if(!(msg.indexOf("(chnl:") != -1))
			return result;
	
		if(channelIds == null)
			return result = 0;

		String id = msg.substring(msg.indexOf("chnl:") + 5, msg.indexOf(")", msg.indexOf("chnl:")));
		for(int i = 0; i < channelIds.length; i++)
			if(id.equals(channelIds[i]))
				return i;

		return result;
    }

    private String buildActionMenu()
    {
        if(actionName == null && actionTarget == null)
            return null;
        // The menu is markup of "[command]label" options joined by '|', the shape
        // ActionPanel.parseLayout splits. "null" is tested because string concatenation writes a
        // null id or name as that word.
        String menu = "<menu(tou:5)>请选择操作";
        if(actionName != null && !"null".equals(actionName))
            menu = menu + "|[\033<input(box)(t:你要对" + actionName + "悄悄说什么？)(x:chatfb 1 " + actionName + " )>请输入对话内容：]发悄悄话给" + actionName + "|[chatfb 2 " + actionName + "]加" + actionName + "为好友";
        if(actionTarget != null && !"null".equals(actionTarget))
            menu = menu + "|[chatfb 3 " + actionTarget + "]查看物品";
        return menu;
    }

	public final void addMessage(String text, char prevChar, int channel, String channelId, String channelName)
	{
		// Lines wrap 30 pixels narrower than the screen.
		int width = Game.screenWidth - 30;
		int textPos = 0;
		char startChar=prevChar;
		Sprite.inTag = false;
		Sprite.inLink = false;
		while(textPos < text.length()) 
		{
			Sprite sprite = new Sprite();
			textPos = sprite.layout(text, textPos, width, prevChar,startChar);
			prevChar = sprite.lastChar;
			// Ids go only to lines of a channel above 0 with a known sender, once the counters
			// exist. All lines of one message share the same ids, because the counters grow only
			// after the loop.
			if(channelMsgCount != null && channel > 0 && (channelId != null || channelName != null))
			{
				sprite.channelId = channelMsgCount[channel];
				sprite.globalId = channelMsgCount[0];
			}
			sprite.text = channelId + "\033"+channelName;
			// Every line joins the shared list; channels above 0 also keep their own copy.
			allMessages.addElement(sprite);
			if(channel > 0)
				channelMessages[channel].addElement(sprite);
		}
		if(channelMsgCount != null && channel > 0 && (channelId != null || channelName != null))
		{
			channelMsgCount[channel]++;
			channelMsgCount[0]++;
		}
		// Keep at most 200 lines; dropped lines raise the lowest reachable id of their channel.
		while(allMessages.size() > 200)
		{
			// Once paintScreen has put allMessages in slot 0, the oldest line is found there too,
			// and its globalId raises channelBaseIds[0].
			Sprite oldest = (Sprite)allMessages.elementAt(0);
			if(channelMessages != null)
			{
				for(int i2 = 0; i2 < channelMessages.length; i2++)
					if(channelMessages[i2].contains(oldest))
					{
						channelMessages[i2].removeElement(oldest);
						// The scroll position moves up with the lines.
						if(channelOffset[i2] > 0)
							channelOffset[i2]--;
						if(i2 == 0)
						{
							if(oldest.globalId >= channelBaseIds[0])
								channelBaseIds[0] = oldest.globalId + 1;
						} else
						if(oldest.channelId >= channelBaseIds[i2])
							channelBaseIds[i2] = oldest.channelId + 1;
					}

			}
			allMessages.removeElement(oldest);
		}

	}

    /**
     * Reports the class to MultiME under "m", as the static initializer does.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine()
    {
        currentChannel = 0;
    }

    static 
    {
        MultiME.classLoaded("m");
    }
}
