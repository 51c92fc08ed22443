/*
 * Shows chat lines under channel tabs as a scrollable list with a cursor, and turns the selected
 * line into an action menu. setChannels parses the channel list and allocates the per-channel
 * arrays, so it has to run before paint or handleKey. appendMessage wraps incoming text into
 * ChatLines, numbers the messages that carry selection data and trims the history to 200 lines.
 * paint draws the tabs and the list and records the visible range, the page size and the selected
 * line's payload; handleKey then reads these for scrolling, paging and the menu. Channel 0 shows
 * every line, while other channels hold only their own, and the selected channel is static, so all
 * instances share it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelPanel implements Panel
{
	
	/**
	 * Parallel to channelIds; setChannels fills both from "name,id" entries in tab order.
	 */
	public String channelNames[];
	public String channelIds[];
	public ChatLine hintLine;
	public Vector allMessages;
	public Vector channelMessages[];
	/**
	 * Next message number per channel, with index 0 counting all numbered messages; cursor and the
	 * ChatLine indexes use these numbers, not Vector positions.
	 */
	public int messageCounts[];
	/**
	 * Lowest message number per channel still held after the 200-line trim; LEFT pressed at the
	 * top jumps there.
	 */
	public int firstValidIds[];
	/**
	 * Vector position of the first drawn line per channel, kept across channel switches.
	 */
	public int scrollIndex[];
	/**
	 * Selected message number per channel; channel 0 compares it with globalIndex, the others with
	 * channelIndex.
	 */
	public int cursor[];
	public int firstVisible;
	/**
	 * Set by paint: roughly the number of lines one page moves, used by LEFT, RIGHT and
	 * moveCursorToValid.
	 */
	public int pageSize;
	public String selectedLabel;
	public String selectedArg;
	public boolean hasSelection;
	/**
	 * Vector position of the last line drawn by the latest paint; handleKey and isSelectedVisible
	 * read it, so they see the page as it was last painted.
	 */
	public int lastVisible;
	public int drawY;
	public int rowTop;
	public int listBottom;
	/**
	 * Static, so every instance shares the selected tab; the constructor and
	 * staticSuperCleaningRoutine set it back to 0.
	 */
	public static int selectedChannel;
	
	public ChannelPanel()
	{
		allMessages = new Vector();
		hintLine = new ChatLine();
		// rowTop is the list's top edge and also the height kept free below the list for the hint
		// strip (listBottom = screenHeight - rowTop).
		rowTop = AppMidlet.fontHeight + 15;
		// The static ChatLine flags are cleared so the hint is not laid out inside a style or link
		// left open by earlier text.
		ChatLine.styleOpen = false;
		ChatLine.linkOpen = false;
		selectedChannel = 0;
		hintLine.maxWidth = AppMidlet.screenWidth;
		hintLine.layout("{info}<\u6309\u5de6\u53f3\u7ffb\u9875,\u63090\u6362\u9891\u9053>{info}", 0, 1000, '1', '1');
	}
	
	/**
	 * Always returns -1000. Key-code checks and mapped-action checks are two separate if-chains,
	 * so a key matched in the first can still match an action in the second.
	 */
	public final int handleKey(int keyCode)
	{
		int action = AppMidlet.mapKey(keyCode);
		
		// 按键'0'(48)：切换频道
		if (keyCode == Canvas.KEY_NUM0)
		{
			// Wraps around: with 3 channels, the index goes 0, 1, 2, then back to 0.
			if (selectedChannel < channelNames.length - 1)
				selectedChannel++;
			else
				selectedChannel = 0;
		}
		// 按键-7或'#'(35)：关闭面板
		else if (keyCode == -7 || keyCode == Canvas.KEY_POUND)
		{
			// 从面板列表中移除
			AppMidlet.ui.panels.removeElement(this);
			AppMidlet.ui.focus = 0;
		}
		
		// 光标上移：向上移动选择 
		if (action == Canvas.UP)
		{
			// 向上移动选择，光标移出可见范围时改为向上滚动
			cursor[selectedChannel]--;
			// Visibility is judged against scrollIndex..lastVisible from the last paint; if the
			// new number is off the page, the cursor is restored and the list scrolls one line
			// instead.
			if (!isSelectedVisible())
			{
				cursor[selectedChannel]++;
				scrollIndex[selectedChannel]--;
			}
		}
		// 光标下移：向下移动选择 
		else if (action == Canvas.DOWN)
		{
			// 向下移动选择，光标移出可见范围时改为向下滚动
			cursor[selectedChannel]++;
			if (!isSelectedVisible())
			{
				cursor[selectedChannel]--;
				// Scrolling down stops once the last line has already been drawn.
				if (lastVisible < channelMessages[selectedChannel].size() - 1)
					scrollIndex[selectedChannel]++;
			}
		}
		// 确认键或按键-6：弹出操作菜单
		else if ((action == Canvas.FIRE || keyCode == -6) && hasSelection)
		{
			// 获取菜单文本
			String menuText;
			// hasSelection, selectedLabel and selectedArg come from the last paint, so the menu
			// uses the highlighted line.
			if ((menuText = buildMenuText()) != null)
				AppMidlet.inbox.addElement(menuText);
		}
		else if (action == Canvas.LEFT)
		{
			if (scrollIndex[selectedChannel] == 0)
			{
				// Already at the top: select the oldest number that was not trimmed.
				cursor[selectedChannel] = firstValidIds[selectedChannel];
			}
			else
			{
				// 向上翻页
				int offset = pageSize < scrollIndex[selectedChannel] ? pageSize : scrollIndex[selectedChannel];
				// Example: pageSize 4 and scrollIndex 6 move to 2; scrollIndex 3 moves to 0.
				scrollIndex[selectedChannel] -= offset;
				// lastVisible is shifted as well, so moveCursorToValid tests the new page before
				// the next paint recomputes it.
				lastVisible -= offset;
				moveCursorToValid();
			}
		}
		else if (action == Canvas.RIGHT)
		{
			if (lastVisible == channelMessages[selectedChannel].size() - 1)
			{
				// Already showing the last line: select the newest message number.
				cursor[selectedChannel] = messageCounts[selectedChannel] - 1;
			}
			else
			{
				// 向下翻页
				int offset = pageSize < channelMessages[selectedChannel].size() - 1 - lastVisible
						? pageSize : channelMessages[selectedChannel].size() - 1 - lastVisible;
				
				// Example: 20 lines, lastVisible 17 and pageSize 4 give offset min(4, 2) = 2.
				scrollIndex[selectedChannel] += offset;
				lastVisible += offset;
				moveCursorToValid();
			}
		}
		
		// Scrolling with UP can step below zero, so the position is clamped here.
		if (scrollIndex[selectedChannel] < 0)
			scrollIndex[selectedChannel] = 0;
		
		return -1000;
	}
	
	/**
	 * Keeps the cursor if its message is on the current page. Otherwise it picks the first line
	 * from scrollIndex up to, but not including, min(scrollIndex + pageSize, size - 1) whose
	 * number is zero or more: globalIndex for channel 0, channelIndex otherwise. If no line
	 * qualifies, the cursor is left unchanged.
	 */
	private void moveCursorToValid()
	{
		if (channelMessages[selectedChannel].size() == 0)
			return;
		
		// 光标仍在可见列表中，则原地不动
		if (isSelectedVisible())
			return;
		
		// 移动光标到当前页第一个有效的位置
		for (int idx = scrollIndex[selectedChannel]; idx < ((scrollIndex[selectedChannel] + pageSize < channelMessages[selectedChannel]
				.size() - 1) ? (scrollIndex[selectedChannel] + pageSize) : (channelMessages[selectedChannel].size() - 1)); idx++)
		{
			ChatLine msg = (ChatLine) channelMessages[selectedChannel].elementAt(idx);
			if (selectedChannel == 0)
			{
				if (msg.globalIndex >= 0)
				{
					cursor[selectedChannel] = msg.globalIndex;
					return;
				}
			}
			else if (msg.channelIndex >= 0)
			{
				cursor[selectedChannel] = msg.channelIndex;
				return;
			}
		}
	}
	
	/**
	 * Recomputes firstVisible, lastVisible, pageSize and the selection on every call, so key
	 * handling always works on the latest frame.
	 */
	public final void paint(Graphics g)
	{
		// 重置选择的数据
		hasSelection = false;
		selectedLabel = null;
		selectedArg = null;
		
		firstVisible = scrollIndex[selectedChannel];
		
		// clear text area
		g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
		AppMidlet.ui.drawImage(g, "tou5", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
		
		// tab layout
		int tabWidth, tabGap, x = 5, fy, fw;
		String block;
		
		block = channelNames[selectedChannel];
		
		// If the selected name is wider than an equal share of screenWidth - 10, the other tabs
		// split what remains; otherwise all n + 1 slots are equal. Example: screenWidth 176, 4
		// channels and a 30-pixel name give share 41, so tabWidth = 166 / 5 = 33 and tabGap = 165
		// - 132 = 33, which makes the selected tab 66 wide.
		if ((fw = AppMidlet.font.stringWidth(block)) > (AppMidlet.screenWidth - 10) / channelNames.length)
		{
			tabWidth = (AppMidlet.screenWidth - 10 - fw) / channelNames.length;
			tabGap = AppMidlet.screenWidth - 11 - tabWidth * channelNames.length;
		}
		else
		{
			tabWidth = (AppMidlet.screenWidth - 10) / (channelNames.length + 1);
			// In both cases the tabs together span screenWidth - 11, starting at x = 5.
			tabGap = AppMidlet.screenWidth - 11 - tabWidth * channelNames.length;
		}
		
		// tab height
		fy = AppMidlet.fontHeight + 4;
		// draw available tabs
		int selectedX = 0;
		// The selected tab only reserves its space here; it is drawn after the loop, 5 pixels
		// taller, so it overlaps its neighbours.
		for (int chi = 0; chi < channelNames.length; chi++)
		{
			block = channelNames[chi];
			
			// draw button bg
			if (selectedChannel == chi)
			{
				selectedX = x;
				x += tabWidth + tabGap;
			}
			else
			{
				fw = AppMidlet.font.stringWidth(block);
				AppMidlet.ui.drawFrame(
						g, x, rowTop - fy - 1, tabWidth + 1, fy, 2);
				g.setClip(x, rowTop - fy - 1, tabWidth, fy);
				g.setColor(16777215);
				g.drawString(block, x + (tabWidth - fw) / 2, rowTop - fy + 2, Graphics.TOP | Graphics.LEFT);
				
				x += tabWidth;
			}
		}
		
		// show the selected button
		block = channelNames[selectedChannel];
		fw = AppMidlet.font.stringWidth(block);
		AppMidlet.ui.drawFrame(g, selectedX, rowTop - fy - 6,
				tabWidth + tabGap + 1, fy + 5, 2);
		g.setClip(selectedX, rowTop - fy - 6, tabWidth + tabGap, fy + 5);
		g.setColor(16777215);
		g.drawString(block, selectedX + (tabWidth + tabGap - fw) / 2 + 2,
				rowTop - fy, Graphics.TOP | Graphics.LEFT);
		
		// draw the list frame
		AppMidlet.ui.drawFrame(g, 5, rowTop - 4, AppMidlet.screenWidth - 10,
				AppMidlet.screenHeight - rowTop * 2 + 6, 1);
		
		ChatLine msg;
		
		// channel 0 lists the messages of all channels
		channelMessages[0] = allMessages;
		
		// get current messages vector
		Vector messages;
		messages = channelMessages[selectedChannel];
		
		listBottom = AppMidlet.screenHeight - rowTop;
		
		for (drawY = 0, pageSize = 0, fy = firstVisible; fy < messages.size(); fy++)
		{
			int marker;
			
			pageSize++;
			// Stops once the next line would start too close to the hint strip.
			if (drawY > listBottom - rowTop - AppMidlet.fontHeight)
				break;
			msg = (ChatLine) messages.elementAt(fy);
			lastVisible = fy;
			
			// All wrapped lines of one message share its numbers, so the whole message is
			// highlighted, and the last matching line sets the label and the argument.
			if ((msg.channelIndex == cursor[selectedChannel] && selectedChannel > 0) || (msg.globalIndex == cursor[0] && selectedChannel == 0))
			{
				g.setColor(11047272);
				g.fillRect(10, rowTop + drawY, AppMidlet.screenWidth - 20, msg.height);
				// The payload is "label", ESC, "arg" as built by appendMessage; a null part was
				// appended as the text "null".
				marker = msg.payload.indexOf("\u001B");
				selectedLabel = msg.payload.substring(0, marker);
				selectedArg = msg.payload.substring(marker + 1);
				hasSelection = true;
				msg.highlighted = true;
			}
			
			msg.draw(g, 48, 15, rowTop + drawY, false);
			// highlighted is cleared right after drawing, so the flag never reaches the unselected
			// lines of the next frame.
			msg.highlighted = false;
			drawY += msg.height;
		}
		
		AppMidlet.ui.drawFrame(g, 5, listBottom + 2, AppMidlet.screenWidth - 10, rowTop - 5,
				1);
		hintLine.draw(g, 49, (AppMidlet.screenWidth - hintLine.width) / 2, listBottom + 5,
				hintLine.width > AppMidlet.screenWidth);
		
		// An empty list draws no arrows and skips the pageSize reduction below.
		if (channelMessages[selectedChannel].size() == 0)
			return;
		
		// 上方还有内容时显示向上的翻页提示
		if (firstVisible > 0)
			AppMidlet.ui.drawArrow(g, AppMidlet.screenWidth - 15,
					rowTop + 2 - AppMidlet.tick % 4, 2);
		
		// 下方还有内容时显示向下的翻页提示
		if (lastVisible < channelMessages[selectedChannel].size() - 1)
			AppMidlet.ui.drawArrow(g, AppMidlet.screenWidth - 15, AppMidlet.screenHeight - 20
					+ AppMidlet.tick % 4, 3);
		
		pageSize -= 2;
	}
	
	/**
	 * An empty list counts as visible, so callers leave the cursor alone. Otherwise it scans
	 * positions scrollIndex through lastVisible for the cursor's message number.
	 */
	private boolean isSelectedVisible()
	{
		if (channelMessages[selectedChannel].size() == 0)
			return true;
		
		// 检查光标是否在显示范围内
		for (int idx = scrollIndex[selectedChannel]; idx < lastVisible + 1; idx++)
		{
			ChatLine msg = (ChatLine) channelMessages[selectedChannel].elementAt(idx);
			
			if ((msg.channelIndex == cursor[selectedChannel] && selectedChannel > 0)
					|| (msg.globalIndex == cursor[0] && selectedChannel == 0))
				return true;
		}
		return false;
	}
	
	/**
	 * A tap in the 20x20 box near the top-right or the bottom-right corner, moving with tick like
	 * the arrows, is replayed through handleKey as '2' or '8'. Handled events return null; any
	 * other event is returned unchanged.
	 */
	public final int[] handlePointer(int pointer[])
	{
		if (pointer != null)
		{
			if (AppMidlet.consumePointer(this))
				return null;
			
			if (AppMidlet.hitTest(pointer, AppMidlet.screenWidth - 20, 20 - AppMidlet.tick % 4, 20, 20))
			{
				// 移动光标
				handleKey('2');
				return null;
			}
			
			if (AppMidlet.hitTest(pointer, AppMidlet.screenWidth - 20, AppMidlet.screenHeight + -20
					+ AppMidlet.tick % 4, 20, 20))
			{
				// 移动光标
				handleKey('8');
				return null;
			}
		}
		return pointer;
	}
	
	public final byte getMode(Vector vector)
	{
		return 0;
	}
	
	/**
	 * "A,1|B,2" gives names A and B with ids 1 and 2. The text after the last '|', or the whole
	 * string if it has no '|', forms the final entry. Each entry needs a comma, because indexOf
	 * gives -1 and substring(0, -1) throws.
	 */
	public final void setChannels(String channels)
	{
		// parse config
		Vector blocks = new Vector();
		for (int chi = 0, last = 0; chi < channels.length(); chi++)
		{
			if (channels.charAt(chi) == '|')
			{
				blocks.addElement(channels.substring(last, chi));
				last = chi + 1;
			}
		}
		
		blocks.addElement(channels.substring(channels.lastIndexOf('|') + 1));
		channelNames = new String[blocks.size()];
		channelIds = new String[blocks.size()];
		blocks.copyInto(channelNames);
		
		for (int chi = 0; chi < channelNames.length; chi++)
		{
			channelIds[chi] = channelNames[chi].substring(
					channelNames[chi].indexOf(',') + 1);
			channelNames[chi] = channelNames[chi].substring(0,
					channelNames[chi].indexOf(','));
		}
		
		// allocate per-channel state only once
		if (AppMidlet.channelFlags == null)
		{
			// Later calls reuse the arrays sized by the first list, so counts, cursors and
			// messages are kept.
			AppMidlet.channelFlags = new boolean[channelNames.length];
			messageCounts = new int[channelNames.length];
			firstValidIds = new int[channelNames.length];
			scrollIndex = new int[channelNames.length];
			channelMessages = new Vector[channelNames.length];
			for (int i = 0; i < channelMessages.length; i++)
				channelMessages[i] = new Vector();
			cursor = new int[channelNames.length];
		}
		
		AppMidlet.refreshChannels();
		AppMidlet.saveRecord("channelSet", AppMidlet.channelSettings());
	}
	
	/**
	 * Takes the id between "chnl:" and the next ')', so "(chnl:7)" gives "7", and returns the
	 * channel with that id. No marker, no channels yet or no match all give channel 0. A marker
	 * with no closing ')' makes substring throw.
	 */
	public final int channelIndexOf(String line)
	{
		// get target channel
		if (line.indexOf("(chnl:") != -1)
		{
			if (channelIds == null)
				return 0;
			
			String targetCid = line.substring(
					line.indexOf("chnl:") + 5,
					line.indexOf(")", line.indexOf("chnl:")));
			
			for (int chi = 0; chi < channelIds.length; chi++)
			{
				if (targetCid.equals(channelIds[chi]))
					return chi;
			}
		}
		return 0;
	}
	
	private String buildMenuText()
	{
		if (selectedArg != null || selectedLabel != null)
		{
			String menuText;
			// Entries are separated by '|' and each has the form "[command]label". The whisper
			// entry opens an input box whose command is chatfb 1 plus the argument; the friend
			// entry is chatfb 2 and the item entry is chatfb 3 with the label.
			menuText = "<menu(tou:5)>\u8BF7\u9009\u62E9\u64CD\u4F5C";
			
			// The "null" text check is needed because appendMessage wrote null parts through
			// StringBuffer.append, which stores the word "null".
			if (selectedArg != null && !"null".equals(selectedArg))
				menuText = (new StringBuffer()).append(menuText)
						.append("|[\u001B<input(box)(t:\u4F60\u8981\u5BF9").append(selectedArg)
						.append("\u6084\u6084\u8BF4\u4EC0\u4E48\uff1F)(x:chatfb 1 ").append(selectedArg)
						.append(" )>\u8BF7\u8F93\u5165\u5BF9\u8BDD\u5185\u5BB9\uff1A").append("]\u53D1\u6084\u6084\u8BDD\u7ED9")
						.append(selectedArg).append("|[chatfb 2 ").append(selectedArg)
						.append("]\u52A0").append(selectedArg).append("\u4E3A\u597D\u53CB")
						.toString();
			if (selectedLabel != null && !"null".equals(selectedLabel))
				menuText = (new StringBuffer()).append(menuText).append("|[chatfb 3 ")
						.append(selectedLabel).append("]\u67E5\u770B\u7269\u54C1").toString();
			return menuText;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Splits text into lines of width screenWidth - 30. All lines of one message share its
	 * numbers, which are assigned only when channel > 0 and selection data is given.
	 */
	public final void appendMessage(String text, char token, int channel, String selLabel, String selArg)
	{
		ChatLine msg;
		int maxWidth, lastIndex = 0;
		// prevToken keeps the caller's token, while token follows ChatLine.lastToken from line to
		// line, so each wrapped line resumes the markup state where the previous one stopped.
		char prevToken = token;
		
		maxWidth = AppMidlet.screenWidth - 30;
		// Clearing the static flags keeps markup left open at the end of the previous message from
		// spilling into this one.
		ChatLine.styleOpen = false;
		ChatLine.linkOpen = false;
		
		while (lastIndex < text.length())
		{
			lastIndex = (msg = new ChatLine()).layout(text, lastIndex, maxWidth,
					token, prevToken);
			token = ChatLine.lastToken;
			
			// resolve selected line
			if (messageCounts != null && channel > 0 && (selLabel != null || selArg != null))
			{
				msg.channelIndex = messageCounts[channel];
				msg.globalIndex = messageCounts[0];
			}
			
			// Every line gets a payload; without selection data it becomes "null", ESC, "null",
			// which paint splits and buildMenuText skips.
			msg.payload = (new StringBuffer()).append(selLabel).append("\u001B")
					.append(selArg).toString();
			
			allMessages.addElement(msg);
			
			// Messages for channel 0 go only to allMessages, which paint shows as channel 0.
			if (channel > 0)
				channelMessages[channel].addElement(msg);
		}
		
		if (messageCounts != null && channel > 0 && (selLabel != null || selArg != null))
		{
			// Counted once per message, after the loop, so all of its wrapped lines share one
			// number.
			messageCounts[channel]++;
			messageCounts[0]++;
		}
		
		// keep at most 200 lines; remember the first index still available per channel
		while (allMessages.size() > 200)
		{
			// The oldest line goes first. After the first paint, channelMessages[0] is the
			// allMessages Vector itself, so the loop also removes it there and shifts
			// scrollIndex[0].
			msg = (ChatLine) allMessages.elementAt(0);
			
			if (channelMessages != null)
			{
				for (int ci = 0; ci < channelMessages.length; ci++)
				{
					// Trimming raises firstValidIds past removed numbers, so LEFT and RIGHT never
					// target deleted messages, and moves the scroll position up with the lines.
					if (channelMessages[ci].contains(msg))
					{
						channelMessages[ci].removeElement(msg);
						if (scrollIndex[ci] > 0)
							scrollIndex[ci]--;
						if (ci == 0)
						{
							if (msg.globalIndex >= firstValidIds[0])
								firstValidIds[0] = msg.globalIndex + 1;
						}
						else if (msg.channelIndex >= firstValidIds[ci])
						{
							firstValidIds[ci] = msg.channelIndex + 1;
						}
					}
				}
			}
			allMessages.removeElement(msg);
		}
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("O0000O0");
	}
	
	public static void staticSuperCleaningRoutine()
	{
		// Puts the static tab selection back to the first channel.
		selectedChannel = 0;
	}
	
	static
	{
		MultiME.classLoaded("O0000O0");
	}
}
