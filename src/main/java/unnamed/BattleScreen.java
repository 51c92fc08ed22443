/*
 * Runs one battle scene. Server lines come in through getMode and parseCommand, which build the
 * actor list, queue timed BattleAction objects and open or close the action menu and target
 * selection. Each paint call advances the countdowns and draws the background, actors and health
 * bars. It also plays the queued actions through runActions and playAction, dropping each one once
 * it reports done, then draws bubbles, the five-button menu and the soft keys. handleKey and
 * handlePointer turn input into commands for AppMidlet.sendCommand, and taps are mapped onto the
 * key codes -6, -7 and 57 that handleKey already handles. The grid geometry and effectQueue are
 * static, so every instance shares them and a newly built screen overwrites the grid values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 战斗界面。
public final class BattleScreen implements Panel
{	
	// 战场宽、高。
	public int width;
	public int height;
	// 站位格子参数。
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Offsets that centre the 22 by 26 cell grid on the real screen; like cellWidth and cellHeight
	 * they are static, so the last BattleScreen constructed sets them for every instance, and
	 * gridPosition reads them.
	 */
	public static int gridOriginX;
	public static int gridOriginY;
	// 背景图和随战斗界面传递的参数。
	public Image background;
	/**
	 * mapId and layoutId are only read when a <r>combat line copies them, together with
	 * background, into the next BattleScreen; background itself is drawn at the top left every
	 * frame.
	 */
	public int mapId;
	public int layoutId;
	
	// 主人id、我方宠物id。
	public int ownerId;
	/**
	 * Set from a <r>ownpet line; togglePetMode hands the turn to the pet only when this is above
	 * 0, and paint always shows a health bar and a second, blue bar for this id and for ownerId.
	 */
	public int ownPetId;
	// 技能、宠物技能、道具名。
	public String skillName;
	/**
	 * Each name is null when its <r>skill, <r>pets or <r>item line has nothing after the prefix,
	 * and the FIRE handler then adds a fixed notice instead of opening a menu.
	 */
	public String petSkillName;
	public String itemName;
	// 等待时间计数。
	public int countdown = 25;
	// 是否宠物模式。
	public boolean petMode;
	// 战斗是否结束。
	public boolean endFight;
	// 是否忽略第一次震动。
	public boolean skipQuake = true;
	// 自动战斗横幅图。
	public Image autoBanner;
	
	// eft命令所用的列表。
	public static Vector effectQueue;
	/**
	 * effectQueue is read by opcode '9', which sends its even-indexed entries after "eft "; the
	 * static block creates it with capacity 40 and staticSuperCleaningRoutine sets it to null.
	 */
	public static boolean pendingFlag;
	// 战斗单位、待播放的动作和效果。
	public Vector actors;
	/**
	 * pendingActions keeps BattleAction objects in arrival order; runActions plays all of them
	 * every frame, so several run at once, each gated by its own startTick.
	 */
	public Vector pendingActions;
	/**
	 * FlyingText effects, animated in paint from the newest to the oldest and removed once animate
	 * returns true.
	 */
	public Vector effects;
	// 当前目标选择类型，-1表示不在选择中。
	public byte targetMode;
	// 重新显示行动菜单前的延迟帧数。
	public byte delayFrames;
	// 选中的目标索引。
	public byte targetIndex;
	// 行动阶段标记，影响血条的显示。
	public boolean busy;
	// 命令前缀字符串。
	public String actionPrefix;
	
	/**
	 * Static initialiser; staticClinitSuperClone repeats exactly these steps so the statics can be
	 * rebuilt after staticSuperCleaningRoutine has cleared them.
	 */
	static
	{
		MultiME.classLoaded( "OO0O0O" );
		effectQueue = new Vector( 40 );
		pendingFlag = false;
	}
	
	// 创建战斗界面。
	public BattleScreen()
	{
		// Both message view positions go back to 0 before any battle lines are shown.
		AppMidlet.messages.pageTop = AppMidlet.messages.outputTop = 0;
		
		width = AppMidlet.screenWidth;
		height = AppMidlet.screenHeight;
		// The battlefield is capped at 240 by 320. On a 360 by 640 screen cellWidth = 240/22 = 10
		// and cellHeight = 320/26 = 12, and the grid is centred with gridOriginX = (360-220)>>1 =
		// 70 and gridOriginY = (640-312)>>1 = 164.
		if ( width > 240 )
			width = 240;
		if ( height > 320 )
			height = 320;
		cellWidth = width / 22;
		cellHeight = height / 26;
		gridOriginX = ( AppMidlet.screenWidth - cellWidth * 22 ) >> 1;
		gridOriginY = ( AppMidlet.screenHeight - cellHeight * 26 ) >> 1;
		
		// -1 for both coordinates clears any shake; <r>quake lines and opcode 'q' set them again.
		AppMidlet.quakeY = -1;
		AppMidlet.quakeX = -1;
		AppMidlet.menuState = 0;
		AppMidlet.listOffset = 0;
		
		// 删除残留的特殊显示标记。
		for ( int i = 0; i < AppMidlet.inbox.size(); i++ )
		{
			// Matching lines are blanked in place rather than removed, so the inbox size and the
			// loop index stay consistent while scanning.
			String line = ( String )AppMidlet.inbox.elementAt( i );
			if ( line.startsWith( "<pmg" ) )
				AppMidlet.inbox.setElementAt( "", i );
		}
		
		actors = new Vector();
		pendingActions = new Vector();
		effects = new Vector();
		
		// -1 means no target selection; menuIndex also starts at -1, so nothing is selectable
		// until a <r>fight or <r>fmenu line or the delay in paint opens the menu.
		targetMode = -1;
		autoBanner = AppMidlet.loadBanner( "auto" );
		
		// 清空命令队列。
		AppMidlet.messages.pendingCommands.removeAllElements();
		// The input lock, the awaiting-result flag and pendingSlot are reset so that state left by
		// the previous screen does not carry into the battle.
		AppMidlet.messages.inputLocked = false;
		AppMidlet.awaitingResult = false;
		AppMidlet.pendingSlot = -1;
	}
	
	// 处理战斗按键。
	public int handleKey( int keyCode )
	{
		// A key code of -1000 is passed straight back; every path of this method returns -1000.
		if ( keyCode == -1000 )
			return -1000;
		// Star sends a fixed mode-set command, but only while no commands are queued, so repeated
		// presses don't pile up.
		if ( keyCode == Canvas.KEY_STAR )
		{
			if ( AppMidlet.messages.pendingCommands.size() == 0 )
				AppMidlet.sendCommand( "\u001cfModeSet" );
			return -1000;
		}
		// digit is keyCode minus Canvas.KEY_NUM0 and is only a real digit for number keys; gameKey
		// is the mapped game action tested for LEFT, RIGHT, UP, DOWN and FIRE.
		int digit = keyCode - Canvas.KEY_NUM0;
		int gameKey = AppMidlet.mapKey( keyCode );
		// auto is read before the '9' branch can flip AppMidlet.autoBattle, and the menu and
		// target branches below test this saved value.
		boolean auto = AppMidlet.autoBattle;
		// Keys 0, 1, 3 and 7 skip the menu logic entirely and are sent as the fixed prefix
		// followed by the digit; every other key is handled inside this branch.
		if ( digit != 1 && digit != 3 && digit != 7 && digit != 0 )
		{
			if ( digit == 9 )
			{
				// 切换自动战斗。
				AppMidlet.sendCommand( "f9" );
				// The flag is flipped locally at once, and <r>auto lines later set it outright;
				// turning it off here also hides the menu and clears busy.
				AppMidlet.autoBattle = !AppMidlet.autoBattle;
				AppMidlet.messages.showNotice( "<msg>正在" + ( AppMidlet.autoBattle ? "打开" : "关闭" ) + "自动战斗，请等待" );
				if ( !AppMidlet.autoBattle )
				{
					menuIndex = -1;
					busy = false;
				}
			}
			else if ( menuIndex >= 0 && !auto )
			{
				// 行动菜单。
				if ( gameKey == Canvas.LEFT )
				{
					// LEFT and RIGHT wrap over the five entries 0 to 4, the same rows as
					// menuLabels and the five buttons of drawActionMenu.
					menuIndex--;
					if ( menuIndex < 0 )
						menuIndex = 4;
				}
				else if ( gameKey == Canvas.RIGHT )
				{
					menuIndex++;
					if ( menuIndex > 4 )
						menuIndex = 0;
				}
				else if ( gameKey == Canvas.FIRE || keyCode == -6 )
				{
					// -6 also arrives from left soft key taps in handlePointer.
					if ( petMode )
					{
						// In pet mode entry 0 starts selecting a living enemy with the "peta "
						// prefix, 1 opens the pet skill menu, 2 the item menu, 3 sends the
						// auto-battle command and 4 sends "pete"; afterwards the menu is always
						// hidden and no <r>fmenu line is queued.
						if ( menuIndex == 0 )
						{
							targetMode = 1;
							busy = true;
							targetIndex = 0;
							actionPrefix = "peta ";
							// Searching forward from targetIndex 0 checks index 1 first and wraps
							// round, so actor 0 is tried last.
							findNextTarget( targetMode, true );
						}
						else if ( menuIndex == 2 )
						{
							if ( itemName == null )
								AppMidlet.messages.addLine( "<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。" );
							else if ( AppMidlet.resolveCommand( itemName ) != null )
								AppMidlet.messages.showMenu( AppMidlet.resolveCommand( itemName ), true );
							else
								AppMidlet.messages.showMenu( itemName, true );
							menuIndex = -1;
						}
						else if ( menuIndex == 1 )
						{
							if ( petSkillName == null )
								AppMidlet.messages.addLine( "<pmg(g:z)>你的宠物还没有学会任何技能。" );
							else if ( AppMidlet.resolveCommand( petSkillName ) != null )
								AppMidlet.messages.showMenu( AppMidlet.resolveCommand( petSkillName ), true );
							else
								AppMidlet.messages.showMenu( petSkillName, true );
						}
						else if ( menuIndex == 4 )
							AppMidlet.sendCommand( "pete" );
						else if ( menuIndex == 3 )
							AppMidlet.sendCommand( "~f9" );
						menuIndex = -1;
					}
					else if ( menuIndex == 0 )
					{
						// Owner attack only arms selection of a living enemy with the "attack "
						// prefix; the command itself goes out when a target is confirmed in the
						// target branch below.
						targetMode = 1;
						busy = true;
						targetIndex = 0;
						actionPrefix = "attack ";
						findNextTarget( targetMode, true );
						menuIndex = -1;
					}
					else if ( menuIndex == 2 )
					{
						// Unlike the pet branch, the owner's item name is passed to showMenu as
						// given, without resolveCommand.
						if ( itemName == null )
							AppMidlet.messages.addLine( "<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。" );
						else
							AppMidlet.messages.showMenu( itemName, true );
						menuIndex = -1;
					}
					else if ( menuIndex == 1 )
					{
						if ( skillName == null )
							AppMidlet.messages.addLine( "<pmg(g:z)>你当前没有可用的战斗技能。" );
						else if ( AppMidlet.resolveCommand( skillName ) != null )
							AppMidlet.messages.showMenu( AppMidlet.resolveCommand( skillName ), true );
						else
							AppMidlet.messages.showMenu( skillName, true );
						menuIndex = -1;
					}
					else if ( menuIndex == 4 )
					{
						AppMidlet.sendCommand( "escape" );
						// Escaping hands the turn to the pet, but only when ownPetId is above
						// 0.
						togglePetMode();
					}
					else if ( menuIndex == 3 )
						AppMidlet.sendCommand( "~f9" );
					// Every owner choice queues a <r>fmenu line tagged 'a'; when parsed it reopens
					// the menu unless auto battle is on and clears pendingInputs.
					AppMidlet.queueLine( "<r>fmenu", 'a' );
				}
			}
			else if ( targetMode >= 0 && !auto )
			{
				// 目标选择。
				if ( gameKey != Canvas.FIRE && keyCode != -6 )
				{
					// UP searches backward and DOWN forward through matching actors, wrapping
					// round at either end of the list.
					if ( gameKey == Canvas.UP )
						findNextTarget( targetMode, false );
					else if ( gameKey == Canvas.DOWN )
						findNextTarget( targetMode, true );
					else if ( keyCode == -7 )
					{
						// Back cancels selection and puts the top pending input back into the
						// inbox so it is handled again; if peek throws, the menu is hidden
						// instead. The prefix is cleared either way.
						busy = false;
						resetSelection();
						try
						{
							AppMidlet.inbox.addElement( AppMidlet.pendingInputs.peek() );
						}
						catch ( Exception e )
						{
							menuIndex = -1;
						}
						actionPrefix = "";
					}
				}
				else
				{
					// Confirm sends the prefix plus the chosen actor's id, for example "attack
					// 12", clears the selection and pending inputs, and toggles pet mode so the
					// pet chooses next or pet mode ends.
					Actor2 actor = ( Actor2 )actors.elementAt( targetIndex );
					AppMidlet.sendCommand( actionPrefix + actor.id );
					resetSelection();
					busy = false;
					AppMidlet.pendingInputs.removeAllElements();
					togglePetMode();
				}
			}
		}
		else
			AppMidlet.sendCommand( "\u001cf" + String.valueOf( digit ) );
		return -1000;
	}
	
	// 处理触屏点击。
	public int[] handlePointer( int[] point )
	{
		// A non-null point is a fresh tap; null means no new tap, and then a held pendingPoint is
		// checked for a long press on a menu button.
		if ( point != null )
		{
			// Soft key taps are forwarded as key codes -6 and -7, so they get exactly the confirm
			// and back handling of handleKey.
			if ( AppMidlet.hitsLeftSoftKey( point ) )
			{
				handleKey( -6 );
				return null;
			}
			if ( AppMidlet.hitsRightSoftKey( point ) )
			{
				handleKey( -7 );
				return null;
			}
			// 行动菜单按钮。
			if ( menuIndex != -1 )
			{
				// Buttons start at screenWidth/2 - 83 with a 34 px pitch; on a 240 px screen they
				// cover x 37 to 207 at y = screenHeight*3/4 - 16. A first tap only moves
				// menuIndex, and a second tap on the same button confirms through -6.
				int menuLeft = AppMidlet.screenWidth / 2 - 86 + 3;
				int menuTop = AppMidlet.screenHeight * 3 / 4 - 16;
				for ( int i = 0; i < 5; i++ )
				{
					if ( AppMidlet.hitTest( point, menuLeft + i * 34, menuTop, 34, 34 ) )
					{
						if ( menuIndex != i )
							menuIndex = ( byte )i;
						else
							handleKey( -6 );
						return null;
					}
				}
			}
			// 点击角色选择目标。
			if ( targetMode >= 0 && !AppMidlet.autoBattle )
			{
				// Each actor's hit box is its icon frame, centred on homeX + 8 and ending at
				// homeY; icon "54" is used when none loads.
				AnimatedIcon icon = null;
				for ( int i = 0; i < actors.size(); i++ )
				{
					int type = 10000;
					Actor2 actor = ( Actor2 )actors.elementAt( i );
					if ( actor.portraitName != null )
						icon = Actor2.loadIcon( actor.portraitName );
					if ( icon == null )
						icon = Actor2.loadIcon( "54" );
					if ( AppMidlet.hitTest( point, actor.homeX + 8 - icon.frameWidth / 2, actor.homeY - icon.frameHeight, icon.frameWidth, icon.frameHeight ) )
					{
						// A tapped actor is classed as 0 for a living ally, 1 for a living enemy,
						// 5 for the owner (checked only after those two), or 6 for a knocked-out
						// ally; it counts only when that class equals targetMode.
						if ( actor.team == 0 && !actor.knockedOut )
							type = 0;
						else if ( actor.team == 1 && !actor.knockedOut )
							type = 1;
						else if ( actor.id == ownerId )
							type = 5;
						else if ( actor.team == 0 && actor.knockedOut )
							type = 6;
						if ( type == targetMode )
						{
							// The first tap moves the selection mark to this actor, and tapping
							// the already selected actor confirms through -6.
							if ( targetIndex != i )
							{
								( ( Actor2 )actors.elementAt( targetIndex ) ).selected = false;
								targetIndex = ( byte )i;
								actor.selected = true;
							}
							else
								handleKey( -6 );
							return null;
						}
					}
				}
			}
			// 点击自动战斗横幅。
			if ( AppMidlet.autoBattle && AppMidlet.hitTest( point, AppMidlet.screenWidth / 2 - 52, AppMidlet.fontHeight, 104, 13 ) )
			{
				// 57 is Canvas.KEY_NUM9, so tapping the auto banner, whose 104 by 13 area matches
				// where paint draws it, toggles auto battle like the 9 key.
				handleKey( 57 );
				return null;
			}
			// Remaining taps go to AppMidlet.consumePointer; this method returns null on every
			// path.
			if ( AppMidlet.consumePointer( this ) )
				return null;
		}
		else if ( AppMidlet.pendingPoint != null && menuIndex != -1 )
		{
			// 按住菜单按钮一段时间后确认。
			int menuLeft = AppMidlet.screenWidth / 2 - 86 + 3;
			int menuTop = AppMidlet.screenHeight * 3 / 4 - 16;
			for ( int i = 0; i < 5; i++ )
			{
				// Holding a menu button for more than 7 ticks confirms it, and pendingPoint is
				// cleared so one hold confirms only once.
				if ( AppMidlet.hitTest( AppMidlet.pendingPoint, menuLeft + i * 34, menuTop, 34, 34 ) && AppMidlet.pointerHoldTicks > 7 )
				{
					handleKey( -6 );
					AppMidlet.pendingPoint = null;
					return null;
				}
			}
		}
		return null;
	}
	
	// 处理服务器发来的命令行。
	public byte getMode( Vector lines )
	{
		// Handled lines are removed while walking, and i then stays put so the line that moves
		// into slot i is examined next; array entries are skipped. For example, with ["<r>fight",
		// "x", "<r>cnt"] the first and last lines are removed and "x" stays. A negative result
		// returns at once, and -2 also leaves its line in place.
		int i = 0;
		while ( i < lines.size() )
		{
			Object line = lines.elementAt( i );
			byte result = 0;
			if ( !line.getClass().isArray() )
				result = parseCommand( ( String )line );
			if ( result != 0 )
			{
				if ( lines.size() > i && result != -2 )
					lines.removeElementAt( i );
				if ( result < 0 )
					return result;
				continue;
			}
			i++;
		}
		return 0;
	}
	
	// 绘制战斗界面。
	public void paint( Graphics g )
	{
  // The whole frame is drawn inside one try block; any exception is printed and the rest of that
  // frame is skipped.
  try
  {
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		// delayFrames falls by one per painted frame. Opcode '9' sets it to 6, so the menu reopens
		// six frames later with a fresh countdown of 25, and -1 stops the count. Auto battle
		// pauses it.
		if ( delayFrames > 0 && !AppMidlet.autoBattle )
		{
			delayFrames--;
			if ( delayFrames == 0 )
			{
				menuIndex = 0;
				countdown = 25;
				busy = true;
				delayFrames = -1;
			}
		}

		// 绘制背景图。
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );

		// 绘制宠物或怪物。
		Actor2 actor = null;
		// Hide flags set by '%' and '!' during runActions only take effect in the next frame's
		// drawActors, after which the loop below clears them again.
		drawActors( g, actors );

		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );

		// 取消隐藏的角色。
		for ( int i = 0; i < actors.size(); i++ )
		{
			actor = ( Actor2 )actors.elementAt( i );
			actor.visible = true;
		}

		// 运行战斗动作。
		runActions( g );

		// 移动和绘制效果图片。
		FlyingText effect;
		for ( int i = effects.size() - 1; i >= 0; i-- )
		{
			effect = ( FlyingText )effects.elementAt( i );
			// Going backwards lets finished effects be removed without skipping the entry that
			// moves into the freed slot.
			if ( effect.animate( g, AppMidlet.tick ) ) // 播放动画效果。
				effects.removeElementAt( i );
		}

		// 绘制伤害数字和气血条。
		for ( int i = 0; i < actors.size(); i++ )
		{
			actor = ( Actor2 )actors.elementAt( i );
			int barX = actor.x;
			int barY = actor.y;
			// damageTimer starts at 15 in addDamageEffect, and the number drifts up one pixel per
			// frame as labelY + damageTimer falls. A positive total gets a "+" (20 shows "+20",
			// -35 shows "-35"), and the sum is cleared once the timer reaches 0.
			if ( actor.damageTimer > 0 )
			{
				String damageText = ( ( actor.damageValue > 0 )? "+": "" ) + actor.damageValue;
				drawDamageNumbers( g, actor.labelX, actor.labelY + actor.damageTimer, damageText );
				actor.damageTimer--;
			}
			else
				actor.damageValue = 0;
			// Bars move and draw only during an action phase (busy) or while the actor's own bar
			// animation is still running.
			if ( !busy && !actor.barAnimating )
				continue;
			// 气血条动画。
			if ( actor.barRising ) // 增血。
			{
				// barValue moves toward barTarget by barStep per frame and then barHold frames
				// pass before barAnimating ends; 100 to 60 with step 10 gives 90, 80, 70, 60 and
				// then four hold frames.
				if ( actor.barValue < actor.barTarget )
					actor.barValue += actor.barStep;
				else if ( actor.barHold > 0 )
					actor.barHold--;
				else
					actor.barAnimating = false;
			}
			else // 减血。
			{
				if ( actor.barValue > actor.barTarget )
					actor.barValue -= actor.barStep;
				else if ( actor.barHold > 0 )
					actor.barHold--;
				else
					actor.barAnimating = false;
			}
			// 绘制血条。
			if ( !actor.knockedOut && 
					( !AppMidlet.options[2] && actor.selected || AppMidlet.options[2] 
							|| actor.barAnimating || actor.id == ownerId || actor.id == ownPetId ) )
			{
				// 主人和我方宠物同时绘制气血条和蓝条。
				if ( actor.id == ownerId || actor.id == ownPetId )
				{
					// 气血条。
					g.setColor( 0x000000 );
					// Bars are 20 px wide and values are divided by 5 rounding up, so 100 fills
					// the bar and 37 fills (37+4)/5 = 8 px.
					g.drawRect( barX - 1, barY - 1, 21, 3 );
					g.setColor( 0x651832 );
					g.fillRect( barX, barY, 20, 2 );
					if ( actor.barRising )
					{
						g.setColor( 0xff9d33 );
						g.fillRect( barX, barY, ( actor.barValue + 4 ) / 5, 2 );
					}
					else
					{
						// While health falls the old value is drawn in red and the target in
						// orange over it, so the lost part is a red tail that shrinks as barValue
						// drops.
						g.setColor( 0xf60058 );
						g.fillRect( barX, barY, ( actor.barValue + 4 ) / 5, 2 );
						g.setColor( 0xff9d33 );
						g.fillRect( barX, barY, ( actor.barTarget + 4 ) / 5, 2 );
					}
					// 蓝条。
					g.setColor( 0x000000 );
					g.drawRect( barX - 1, barY + 2, 21, 3 );
					g.setColor( 0x4a54ff );
					g.fillRect( barX, barY + 3, 20, 2 );
					g.setColor( 0x2afbff );
					// The blue bar is filled from barMax, with the same 20 px width and
					// divide-by-5 scale.
					g.fillRect( barX, barY + 3, ( actor.barMax + 4 ) / 5, 2 );
				}
				else
				{
					// 血条背景和血槽。
					g.setColor( 0x000000 );
					g.drawRect( barX - 1, barY - 1, 21, 4 );
					g.setColor( 0x651832 );
					g.fillRect( barX, barY, 20, 3 );
					if ( actor.barRising )
					{
						// 血槽增加气血。
						g.setColor( 0xff9d33 );
						g.fillRect( barX, barY, ( actor.barValue + 4 ) / 5, 3 );
					}
					else
					{
						// 血槽损失气血。
						g.setColor( 0xf60058 );
						g.fillRect( barX, barY, ( actor.barValue + 4 ) / 5, 3 );
						g.setColor( 0xff9d33 );
						g.fillRect( barX, barY, ( actor.barTarget + 4 ) / 5, 3 );
					}
				}
			}
		}
	
		// 绘制当前菜单项的文字。
		if ( menuIndex >= 0 )
		{
			// In pet mode the last label of the row is used; rows with a single label give the
			// same text either way.
			int subIndex = 0;
			if ( petMode )
				subIndex = menuLabels[menuIndex].length - 1;
			g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
			// A black copy one pixel lower and to the right, then the white copy, gives the label
			// a drop shadow.
			g.setColor( 0x000000 );
			g.drawString( menuLabels[menuIndex][subIndex], AppMidlet.screenWidth >> 1, AppMidlet.screenHeight / 4, Graphics.HCENTER | Graphics.TOP );
			g.setColor( 0xffffff );
			g.drawString( menuLabels[menuIndex][subIndex], ( AppMidlet.screenWidth >> 1 ) - 1, AppMidlet.screenHeight / 4 - 1, Graphics.HCENTER | Graphics.TOP );
		}
		
		// 绘制角色的气泡。
		for ( int i = 0; i < actors.size(); i++ )
		{
			actor = ( Actor2 )actors.elementAt( i );
			int bubbleTop = actor.y - 16;
			// A bubble is drawn while bubbleTimer is positive, which drops by one per frame; after
			// that bubbleLines is set to null.
			if ( actor.bubbleLines != null && actor.bubbleTimer > 0 )
			{
				// 绘制气泡。
				int bubbleHeight = 0;
				// The bubble is centred on x+8 and kept between 5 and screenWidth - width - 9.
				// Its 4 px padding then leaves the right edge 5 px from the screen edge.
				int bubbleLeft = actor.x - actor.bubbleLines[0].width / 2 + 8;
				// 自定义气泡位置。
				if ( actor.bubbleX > -1 )
				{
					// A bubbleX above -1 means <r>emotion with a trailing "n" pinned the bubble
					// where the actor stood at that time.
					bubbleLeft = actor.bubbleX;
					bubbleTop = actor.bubbleY;
				}
				if ( bubbleLeft < 5 )
					bubbleLeft = 5;
				if ( bubbleLeft > AppMidlet.screenWidth - actor.bubbleLines[0].width - 9 )
					bubbleLeft = AppMidlet.screenWidth - actor.bubbleLines[0].width - 9;
				actor.bubbleTimer--;
				Image arrow;
				int offset;
				g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
				// Two lines use a fixed height of two font rows plus padding, while a single line
				// uses its own measured height.
				if ( actor.bubbleLines[1] != null )
					bubbleHeight = ( AppMidlet.fontHeight + 4 ) * 2;
				else
					bubbleHeight = actor.bubbleLines[0].height; 
				// 气泡填充。
				g.setColor( 0xffffff );
				g.fillRoundRect( bubbleLeft - 4, bubbleTop - actor.iconHeight - bubbleHeight - 4, actor.bubbleLines[0].width + 4 * 2, bubbleHeight + 4, 8, 8 );
				// 气泡边框。
				g.setColor( 0x000000 );
				g.drawRoundRect( bubbleLeft - 4, bubbleTop - actor.iconHeight - bubbleHeight - 4, actor.bubbleLines[0].width + 4 * 2, bubbleHeight + 4, 8, 8 );
				// 绘制气泡内容。
				// The text is drawn dark on the white bubble (a colour of 0 would keep the text's
				// own colours, which are light).
				offset = 0;
				for ( int i2 = 0; i2 < 2 && actor.bubbleLines[i2] != null; i2++ )
				{
					actor.bubbleLines[i2].draw( g, 0x101010, bubbleLeft, bubbleTop - actor.iconHeight - bubbleHeight + offset, false );
					offset += actor.bubbleLines[i2].height;
				}
				// 绘制三角。
				int arrowLeft = actor.x + 8;
				// The arrow aims at x + 8 but stays at least 20 px inside both ends of the bubble;
				// a 100 px bubble at x 50 limits arrowLeft to 70 through 130.
				if ( arrowLeft < bubbleLeft + 20 )
					arrowLeft = bubbleLeft + 20;
				else if ( arrowLeft > bubbleLeft + actor.bubbleLines[0].width - 20 )
					arrowLeft = bubbleLeft + actor.bubbleLines[0].width - 20;
				arrow = AppMidlet.loadImage( "sa" );
				if ( arrow != null )
					g.drawImage( arrow, arrowLeft, bubbleTop - actor.iconHeight, Graphics.HCENTER | Graphics.TOP );
			}
			else
				actor.bubbleLines = null;
		}
		
		// 自动战斗时只绘制横幅。
		if ( AppMidlet.autoBattle )
		{
			// Returning here also stops the countdown from ticking while auto battle is on.
			g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
			g.drawImage( autoBanner, AppMidlet.screenWidth / 2 - 52, AppMidlet.fontHeight, Graphics.TOP | Graphics.LEFT );
			return;
		}
		// countdown drops once every 10 ticks, so 25 lasts about 250 ticks; when it goes below 0,
		// target selection is cancelled. Parsing <r>act sets it to -1 to hide it.
		if ( countdown >= 0 )
		{
			// 显示等待时间计数。
			g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
			// Icon 36 + tick % 4 cycles through four frames behind the number.
			AppMidlet.ui.drawIcon( g, AppMidlet.screenWidth / 2 - 17, AppMidlet.screenHeight - 16, 36 + AppMidlet.tick % 4, false );
			AppMidlet.ui.drawText( g, AppMidlet.screenWidth / 2, AppMidlet.screenHeight - 13, String.valueOf( countdown ), 0, -1 );
			if ( AppMidlet.tick % 10 == 0 )
				countdown--;
			if ( countdown < 0 )
				resetSelection();
		}
		
		// 绘制行动菜单。
		if ( menuIndex >= 0 && menuIndex <= 4 )
		{
			// (screenWidth - 172)/2 centres the 172 px menu strip at the same height as the tap
			// areas in handlePointer.
			drawActionMenu( g, ( AppMidlet.screenWidth - 172 ) / 2, AppMidlet.screenHeight * 3 / 4 - 16, menuIndex );
			AppMidlet.leftSoftKeyIcon = 34;
			AppMidlet.ui.drawSoftKeys( g, "确定", null, false );
			if ( petMode )
				AppMidlet.drawHint( g, 0, 0, "选择宠物的动作", 0xffffff, Graphics.TOP | Graphics.LEFT );
		}
		
		// 显示目标选择。
		if ( targetMode >= 0 )
		{
			AppMidlet.leftSoftKeyIcon = 34;
			AppMidlet.rightSoftKeyIcon = 35;
			AppMidlet.ui.drawSoftKeys( g, "确定", "返回", false );
		}
		
		if ( targetMode == 1 || targetMode == 3 )
		{
			AppMidlet.drawHint( g, 0, 0, "请选择目标", 0xffffff, Graphics.TOP | Graphics.LEFT );
		}
  }
  catch ( Exception e )
  {
		e.printStackTrace();
  }
	}
	
	// 播放所有战斗动画效果。
	private void runActions( Graphics g )
	{
		// All results are collected before any removal, and removals then run from the end, so
		// deleting one action never shifts an index still to be checked.
		int count = pendingActions.size();
		byte[] results = new byte[count];
		int i;
		
		// 播放这些动作, 并记录是否完成动作。
		for ( i = 0; i < count; i++ )
			results[i] = playAction( g, ( BattleAction )pendingActions.elementAt( i ) );
		
		// 清除执行过的动作。
		for ( i = count - 1; i >= 0; i-- )
		{
			if ( results[i] != 0 )
				pendingActions.removeElementAt( i );
		}
	}
	
	// 绘制行动菜单。
	private static void drawActionMenu( Graphics g, int x0, int y0, int selected )
	{
		// The buttons are cut out of the fmenu image by clipping; the menu is drawn over the tou7
		// image within a 172 by 30 clip.
		Image image = AppMidlet.loadImage( "fmenu" );
		g.setClip( x0, y0 + 1, 172, 30 );
		g.drawImage( AppMidlet.loadImage( "tou7" ), x0, y0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( image, x0, y0, Graphics.TOP | Graphics.LEFT );
		// 显示当前动作。
		for ( int i = 0; i < 5; i++ )
			if ( i == selected )
			{
				// Every button uses the same 34 px pitch as the tap areas in handlePointer.
				g.setClip( x0 - 2 + i * 34, y0 - 3, 40, 40 );
				// This clip and shift expose the 40 by 40 area of fmenu that starts at x 175 as
				// the highlight. The next pair shows the 20 by 20 area at (i*20, 48) as button i's
				// icon.
				g.drawImage( image, x0 - 2 + 3 + i * 34 - 178, y0 + 1 - 3, Graphics.TOP | Graphics.LEFT );
				g.setClip( x0 + 9 + i * 34, y0 + 6, 20, 20 );
				g.drawImage( image, x0 + 9 + i * 34 - i * 20, y0 + 5 - 47, Graphics.TOP | Graphics.LEFT );
				AppMidlet.ui.drawCursor( g, x0 + 19 + i * 34, y0 - 17, selected );
			}
		// 取消裁剪模式。
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
	}
	
	// 解析战斗指令。
	private byte parseCommand( String text )
	{
		// Returns 1 for a handled line that getMode may remove, -2 when a new screen replaced this
		// one, and 0 for lines it does not recognise or an <r>emotion line naming no known actor.
		byte result = 0;
		
		if ( text.startsWith( "<r>act" ) )
		{
			// 战斗动作。
			busy = false;
			AppMidlet.pendingSlot = -1;
			menuIndex = -1;
			countdown = -1;
			BattleAction action = new BattleAction();
			action.parse( text, AppMidlet.tick );
			pendingActions.addElement( action );
			// 取消目标选择。
			if ( targetMode != -1 )
				resetSelection();
			result = 1;
		}
		else if ( text.equals( "<r>fight" ) )
		{
			// 可以发送行动指令了。
			countdown = 25;
			if ( !AppMidlet.autoBattle )
			{
				menuIndex = 0;
				busy = true;
			}
			result = 1;
		}
		else if ( text.startsWith( "<r>combat" ) )
		{
			// 开始新的战斗界面。
			BattleScreen screen = new BattleScreen();
			screen.background = background;
			screen.mapId = mapId;
			screen.layoutId = layoutId;
			AppMidlet.messages.menu = null;
			screen.ownerId = ( short )Integer.parseInt( text.substring( 10 ) );
			AppMidlet.currentScreen = screen;
			AppMidlet.messages.pendingCommands.removeAllElements();
			result = -2;
		}
		else if ( text.startsWith( "<r>fmenu" ) ) // 用户可发送命令。
		{
			if ( !AppMidlet.autoBattle )
			{
				menuIndex = 0;
				busy = true;
			}
			AppMidlet.pendingInputs.removeAllElements();
			result = 1;
		}
		else if ( text.startsWith( "<r>cnt" ) )
		{
			// Clears the result wait and pendingSlot, nothing else.
			AppMidlet.awaitingResult = false;
			AppMidlet.pendingSlot = -1;
			result = 1;
		}
		else if ( text.startsWith( "<r>select" ) )
		{
			// 切换到目标选择状态。
			targetMode = ( byte )( text.charAt( 9 ) - '0' );
			// Modes 2 and 3 need no target and send the text at once. Mode 7 targets actors[0]
			// directly and sends its id. Any other mode starts an interactive search.
			if ( targetMode == 2 || targetMode == 3 ) // 直接发送命令。
			{
				AppMidlet.sendCommand( text.substring( 11 ) );
				targetMode = -1;
				togglePetMode();
			}
			else if ( targetMode == 7 )
			{
				actionPrefix = text.substring( 11 ) + " ";
				busy = true;
				targetIndex = 0;
				Actor2 actor = ( Actor2 )actors.elementAt( targetIndex );
				AppMidlet.sendCommand( actionPrefix + actor.id );
				resetSelection();
				busy = false;
				AppMidlet.pendingInputs.removeAllElements();
				togglePetMode();
			}
			else
			{
				// 设置选择前缀。
				actionPrefix = text.substring( 11 ) + " ";
				busy = true;
				targetIndex = 0;
				if ( findNextTarget( targetMode, true ) == null )
				{
					// When no actor matches, the menu reopens at entry 0 and a notice line is
					// added to the inbox.
					menuIndex = 0;
					actionPrefix = null;
					AppMidlet.inbox.addElement( "<pmg>没有合适的对象" );
				}
			}
			result = 1;
		}
		else if ( text.startsWith( "<r>step" ) )
		{
			// 调整战斗站位。
			Actor2 actor = findActorById( Integer.parseInt( text.substring( 8 ) ) );
			if ( actor != null )
				actor.x = actor.homeX + 16 * ( actor.side * 2 - 1 );
			result = 1;
		}
		else if ( text.startsWith( "<r>lm" ) )
		{
			// 修改气血条。
			AppMidlet.ui.tokenize( text, 6, "," );
			Actor2 actor = findActorById( Integer.parseInt( AppMidlet.ui.nextToken() ) );
			if ( actor != null )
			{
				actor.barTarget = Integer.parseInt( AppMidlet.ui.nextToken() );
				actor.barMax = Integer.parseInt( AppMidlet.ui.nextToken() );
			}
			result = 1;
		}
		else if ( text.startsWith( "<r>auto" ) )
		{
			// 切换自动战斗。
			if ( text.charAt( 8 ) == '1' )
			{
				AppMidlet.autoBattle = true;
				AppMidlet.messages.showSystem( "<msg>开始自动战斗" );
				menuIndex = -1;
				targetMode = -1;
				resetSelection();
			}
			else
			{
				AppMidlet.autoBattle = false;
				AppMidlet.messages.showSystem( "<msg>自动战斗已经关闭" );
			}
			result = 1;
		}
		else if ( text.startsWith( "<r>walk" ) || text.startsWith( "<r>follow" ) )
		{
			// 离开战斗，进入加载界面。
			WalkScene loader = new WalkScene();
			// Leaving battle installs a WalkScene as the current screen and returns -2, so getMode
			// processes no more lines for this screen.
			AppMidlet.currentScreen = loader;
			System.gc();
			result = -2;
		}
		else if ( text.startsWith( "<r>person" ) )
		{
			// 添加战斗角色。
			actors.addElement( parseActor( text ) );
			result = 1;
		}
		else if ( text.startsWith( "<r>skill" ) )
		{
			// 记录当前技能。
			if ( text.length() < 10 )
				skillName = null;
			else
				skillName = text.substring( 9 );
			result = 1;
		}
		else if ( text.startsWith( "<r>item" ) )
		{
			// 记录当前道具。
			if ( text.length() < 9 )
				itemName = null;
			else
				itemName = text.substring( 8 );
			result = 1;
		}
		else if ( text.startsWith( "<r>ownpet" ) )
		{
			// 记录我方宠物id。
			ownPetId = Integer.parseInt( text.substring( 9 ) );
			result = 1;
		}
		else if ( text.startsWith( "<r>peti" ) )
		{
			if ( text.length() >= 8 )
				text.substring( 7 );
			result = 1;
		}
		else if ( text.startsWith( "<r>pets" ) )
		{
			// 记录当前宠物技能。
			if ( text.length() < 8 )
				petSkillName = null;
			else
				petSkillName = text.substring( 7 );
			result = 1;
		}
		else if ( text.startsWith( "<r>endfight" ) )
		{
			// 战斗结束标记。
			endFight = true;
			result = 1;
		}
		else if ( text.startsWith( "<r>quake" ) )
		{
			// 震动屏幕。
			if ( skipQuake )
			{
				skipQuake = false;
				result = 1; // 忽略第一次震动。
			}
			else
			{
				AppMidlet.ui.tokenize( text, 9, "," );
				AppMidlet.quakeX = Integer.parseInt( AppMidlet.ui.nextToken() );
				AppMidlet.quakeY = Integer.parseInt( AppMidlet.ui.nextToken() );
				result = 1;
			}
		}
		else if ( text.startsWith( "<r>dXYZ" ) )
		{
			// 设置角色位置。
			AppMidlet.ui.tokenize( text, 8, "," );
			Actor2 actor = findActorById( Integer.parseInt( AppMidlet.ui.nextToken() ) );
			int xType = Integer.parseInt( AppMidlet.ui.nextToken() );
			int yPos = Integer.parseInt( AppMidlet.ui.nextToken() );
			if ( actor != null )
			{
				actor.homeX = gridPosition( xType, yPos )[0];
				actor.homeY = gridPosition( xType, yPos )[1];
			}
			try
			{
				actor.emotion = Integer.parseInt( AppMidlet.ui.nextToken() );
			}
			catch ( NumberFormatException e )
			{
				if ( actor.team == 0 )
					actor.emotion = 11;
				else
					actor.emotion = 10;
			}
			result = 1;
		}
		else if ( text.startsWith( "<r>emotion" ) )
		{
			// 显示表情气泡。
			AppMidlet.ui.tokenize( text, 11, "," );
			Actor2 actor = findActorById( Integer.parseInt( AppMidlet.ui.nextToken() ) );
			if ( actor == null )
				return 0;
			actor.bubbleTimer = Integer.parseInt( AppMidlet.ui.nextToken() );
			actor.setEmotion( AppMidlet.ui.nextToken() );
			if ( "n".equals( AppMidlet.ui.nextToken() ) )
			{
				actor.bubbleX = actor.x - actor.bubbleLines[0].width / 2 + 8;
				actor.bubbleY = actor.y - 16;
			}
			result = 1;
		}

    return result;
	}
	
	// 切换宠物模式。
	private void togglePetMode()
	{
		// Alternates turns: after the owner acts, the pet gets the menu at entry 0 with a cleared
		// prefix if ownPetId is above 0; after the pet acts, pet mode ends and selection is off.
		// With no pet, owner mode stays on.
		if ( this.petMode )
		{
			this.petMode = false;
			this.targetMode = -1;
		}
		else if ( this.ownPetId > 0 )
		{
			this.petMode = true;
			this.actionPrefix = null;
			this.menuIndex = 0;
		}
	}
	
	/* 以下是战场方法。 */
	
	// 解析角色指令，分离名字、图标、血气等部分。
	private Actor2 parseActor( String command )
	{
		Actor2 actor = new Actor2();
		actor.visible = true;
		byte hasPosition = 0;
		
		// Index 10 holds the team digit and index 12 the side digit, and the comma-separated
		// tokens start at index 15.
		AppMidlet.ui.tokenize( command, 15, "," );
		// 解析名字。
		String actorName = AppMidlet.ui.nextToken();
		// 解析人物图标。
		int portrait = Integer.parseInt( AppMidlet.ui.nextToken() );
		// A portrait number is a base and a variant digit: 230 gives "23", 231 gives "23a" and 233
		// gives "23c".
		if ( portrait % 10 == 0 )
			actor.portraitName = "" + portrait / 10;
		else
			actor.portraitName = "" + ( portrait / 10 ) + ( char )( portrait % 10 - 1 + 'a' );
		// 解析id。
		actor.id = ( short )Integer.parseInt( AppMidlet.ui.nextToken() );
		// 解析气血。
		actor.barTarget = Integer.parseInt( AppMidlet.ui.nextToken() );
		// barValue starts equal to barTarget, so a new actor's bar does not animate.
		actor.barValue = actor.barTarget;
		actor.barMax = Integer.parseInt( AppMidlet.ui.nextToken() );
		actor.knockedOut = ( "1".equals( AppMidlet.ui.nextToken() ) ); // 记录死亡状态。
		String gridX;
		String gridY;
		// 解析格子坐标。
		gridX = AppMidlet.ui.nextToken();
		gridY = AppMidlet.ui.nextToken();
		// 解析位置, 并确定是否出现在战场上。
		if ( gridX != null && !"".equals( gridX ) && !"0".equals( gridX ) )
			actor.homeX = Integer.parseInt( gridX ); // 格子x坐标。
		if ( gridY != null && !"".equals( gridY ) && !"0".equals( gridY ) )
		{
			actor.homeY = Integer.parseInt( gridY ); //	格子y坐标。
			hasPosition = 1;
		}
		// 分析出名字颜色和角色。
		actor.parseLabels( actorName, 1000 );
		if ( actor.labels[0].startsWith( ":" ) )
			actor.labels[0] = actor.labels[0].substring( 1 );
		// 得到位置类型-左右。
		actor.side = ( byte )( command.charAt( 12 ) - '0' );
		// 分析人物位置并得到坐标。
		if ( hasPosition != 0 )
		{
			if ( command.charAt( 10 ) == '0' )
				actor.team = 0; // 我方。
			else
				actor.team = 1; // 敌方。
			// 进入战斗姿势。
			if ( actor.side == 0 )
				actor.pose = 10;
			else
				actor.pose = 11;
			// emotion keeps the battle pose, so opcode 'r' can restore it after movement.
			actor.emotion = actor.pose;
			// 获得图标的宽高。
			AnimatedIcon icon;
			if ( ( icon = Actor2.loadIcon( actor.portraitName ) ) != null )
			{
				actor.iconWidth = icon.frameWidth;
				actor.iconHeight = icon.frameHeight;
			}
			else
			{
				actor.iconWidth = 0;
				actor.iconHeight = 0;
			}
			// 换算成屏幕坐标，并作为站位坐标。
			actor.x = gridPosition( actor.homeX, actor.homeY )[0] + actor.iconWidth / 2 - 8;
			actor.y = gridPosition( actor.homeX, actor.homeY )[1] + ( actor.iconHeight + 1 ) / 2;
			actor.homeX = actor.x;
			actor.homeY = actor.y;
		}

		return actor;
	}
	
	// 绘制战斗角色。
	private static void drawActors( Graphics g, Vector actors )
	{
		for ( int i = 0; i < actors.size(); i++ )
		{
			// 显示人物图像。
			Actor2 actor = ( Actor2 )actors.elementAt( i );
			int x = actor.x;
			int y = actor.y;
			// Actors hidden by '%' or '!' are skipped for this frame.
			if ( !actor.visible )
				continue;
			// 得到名字文本。
			String labelText = actor.labels[0];
			// Names are drawn centred at x + 8 above the icon, with a shadow; when names are off
			// labelText becomes null, which later lets the hint icon sit one font row lower.
			if ( AppMidlet.options[0] ) // 显示名字。
			{
				g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
				g.setColor( 0x00000 );
				g.drawString( labelText, x + 8 + 1, actor.y - actor.iconHeight - AppMidlet.fontHeight + 1, Graphics.TOP | Graphics.HCENTER );
				g.setColor( actor.nameColors[0] );
				g.drawString( labelText, x + 8, actor.y - actor.iconHeight - AppMidlet.fontHeight, Graphics.TOP | Graphics.HCENTER );
			}
			else
				labelText = null;
			AnimatedIcon icon = null;
			if ( actor.portraitName != null )
				icon = Actor2.loadIcon( actor.portraitName );
			// An actor without a loadable icon is skipped; the rest of the list is still drawn.
			if ( icon == null )
				continue;
			// 绘制图片。
			icon.drawAt( g, actor, x, y, AppMidlet.tick );
			// 被击倒的标记。
			if ( actor.knockedOut )
				AppMidlet.ui.drawIcon( g, x, y - 16, 32, false );
			// x moves 20 px outward on the actor's side and y rises to mid-icon, with 2 px more
			// when selected, to place the selection arrow.
			if ( actor.side == 1 )
				x += 20;
			else
				x -= 20;
			y -= actor.iconHeight / 2;
			g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
			// 选择标记。
			if ( actor.selected )
			{
				y -= 2;
				// Either team uses icon 40 on side 1 and 41 on side 0; allies are drawn 10 px
				// further right.
				if ( actor.team == 0 )
				{
					if ( actor.side == 1 )
						AppMidlet.ui.drawIcon( g, x + 10, y, 40, false );
					else
						AppMidlet.ui.drawIcon( g, x + 10, y, 41, false );
				}
				else
				{
					if ( actor.side == 0 )
						AppMidlet.ui.drawIcon( g, x, y, 41, false );
					else
						AppMidlet.ui.drawIcon( g, x, y, 40, false );
				}
			}
			// 选中时显示名字。
			if ( actor.selected )
			{
				int hintLeft = actor.x + 8;
				int hintTop = actor.y - actor.iconHeight - AppMidlet.fontHeight;
				AppMidlet.drawHint( g, hintLeft + 1, hintTop + 1, actor.labels[0], 0, Graphics.TOP | Graphics.HCENTER );
				AppMidlet.drawHint( g, hintLeft, hintTop, actor.labels[0], actor.nameColors[0], Graphics.TOP | Graphics.HCENTER );
			}
			// 显示提示图标。
			if ( AppMidlet.options[1] && actor.hint != null )
			{
				// The hint icon's frame 0 sits on the top of the icon, raised by one font row when
				// a name is shown.
				int hintY = actor.y - actor.iconHeight;
				if ( !( labelText == null || "".equals( labelText ) ) )
					hintY -= AppMidlet.fontHeight;
				if ( ( icon = Actor2.loadIcon( actor.hint ) ) != null )
					icon.drawFrame( g, actor.x, hintY, 0, AppMidlet.tick );
			}
		}
	}
	
	// 行动菜单的文字。
	public String[][] menuLabels = 
	{ 
		{ "普通攻击", "宠物攻击" }, // 0
		{ "使用技能", "宠物技能" }, // 1
		{ "使用物品" }, // 2
		{ "进入自动战斗" }, // 3
		{ "逃跑" } // 4
	}; 
	// 当前选中的菜单项，-1表示不显示。
	public byte menuIndex = -1;
	
	// 返回下一个合法目标，并设置选择标记。
	private Actor2 findNextTarget( int type, boolean single )
	{
		// single selects the direction: true searches forward, false backward. In both directions
		// the current targetIndex is checked last, so it is returned again only when it is the
		// only match. Type 7 returns null without touching any marks.
		Actor2 actor = null;
		if ( type == 7 )
			return null;
		int count = actors.size();
		
		// 重置所有选择标记。
		for ( int i = 0; i < count; i++ )
		{
			actor = ( Actor2 )actors.elementAt( i );
			actor.selected = false;
		}
		
		if ( single ) // 前进。
		{
			// 从当前位置搜索。
			for ( int i = targetIndex + 1; i < count; i++ )
			{
				actor = ( Actor2 )actors.elementAt( i );
				if ( matchesTarget( type, actor ) )
				{
					targetIndex = ( byte )i;
					actor.selected = true;
					return actor;
				}
			}
			// 绕圈搜索。
			for ( int i = 0; i <= targetIndex; i++ )
			{
				actor = ( Actor2 )actors.elementAt( i );
				if ( matchesTarget( type, actor ) )
				{
					targetIndex = ( byte )i;
					actor.selected = true;
					return actor;
				}
			}
		}
		else // 后退。
		{
			// 从当前位置搜索。
			for ( int i = targetIndex - 1; i >= 0; i-- )
			{
				actor = ( Actor2 )actors.elementAt( i );
				if ( matchesTarget( type, actor ) )
				{
					targetIndex = ( byte )i;
					actor.selected = true;
					return actor;
				}
			}
			// 绕圈搜索。
			for ( int i = count - 1; i >= targetIndex; i-- )
			{
				actor = ( Actor2 )actors.elementAt( i );
				if ( matchesTarget( type, actor ) )
				{
					targetIndex = ( byte )i;
					actor.selected = true;
					return actor;
				}
			}
		}
		
		return null;
	}
	
	// 判断是否匹配选定目标类型。
	private boolean matchesTarget( int type, Actor2 person )
	{
		// Type 0 accepts any ally, knocked out or not; 1 a living enemy; 5 the owner; 6 a
		// knocked-out ally. Any other type, including 2, 3 and 7, matches nothing.
		if ( type == 0 )
		{
			if ( person.team == 0 )
				return true;
		}
		else if ( type == 1 )
		{
			if ( person.team == 1 && !person.knockedOut )
				return true;
		}
		else if ( type == 5 )
		{
			if ( person.id == ownerId )
				return true;
		}
		else if ( type == 6 && person.team == 0 && person.knockedOut )
		{
			return true;
		}
		
		return false;
	}
	
	// 执行一个战斗动画。
	private byte playAction( Graphics g, BattleAction action )
	{
		// Returns 0 while the action should keep running, 1 when it is done, and 2 for '9', which
		// runActions also treats as done; elapsed counts ticks since startTick.
		byte result = 0;
		int elapsed = AppMidlet.tick;

		// 在播放时间范围内绘制效果。
		if ( elapsed >= action.startTick )
			elapsed -= action.startTick;
		else
			return 0; // 不是此行动的时间。
		
		Actor2 actor = null;
		Actor2 target = null;
		// The actor lunges 8 px on ticks 0 and 1 and takes targetId as its new bar target. Its
		// float, speech and payload effects each fire once, since each helper nulls its field. The
		// action ends with its animation text, or after tick 2 when it has none.
		if ( action.opcode == '0' )
		{
			// 获得发起者。
			actor = findActorById( action.actorId );
			// 修改气血槽。
			actor.barTarget = action.targetId;
			// 发起者冲一小段时间，然后回位。
			if ( elapsed < 2 )
			{
				if ( actor.side == 1 )
					actor.x -= 8;
				else
					actor.x += 8;
			}
			// 如果有伤害数字。
			if ( action.floatText != null )
				addDamageEffect( actor, action );
			// 如果有对话内容。
			if ( action.speechText != null )
				addSpeechEffect( actor, action );
			// 做一个浮空效果。
			if ( action.payload != null )
				addEffectSprite( actor, action );
			// 四个时钟周期后回位。
			if ( elapsed >= 4 )
			{
				actor.x = actor.homeX + ( actor.side * 2 - 1 ) * 16;
				actor.y = actor.homeY;
			}
			if ( action.animText != null )
			{
				if ( drawAnimatedText( g, action, actor.x, actor.y, actor.x, actor.y, action.startTick, AppMidlet.tick ) > 0 )
					result = 1;
			}
			else if ( elapsed >= 2 )
				result = 1;
		}
		else if ( action.opcode == '1' )
		{
			// 获得发起者。
			actor = findActorById( action.actorId );
			// 前进。
			target = findActorById( action.targetId );
			// The actor closes a quarter of the remaining gap on ticks 0 to 3 (a 100 px gap moves
			// 25, 18, then 14). On tick 4 it stands 4 px from the target, and from tick 5 it goes
			// back to 16 px off home and finishes.
			if ( elapsed < 4 )
			{
				actor.x += ( target.x - actor.x ) / 4;
				actor.y += ( target.y - actor.y ) / 4;
			}
			else
			{
				if ( actor.team == 0 )
					actor.x = target.x - 4;
				else
					actor.x = target.x + 4;
				actor.y = target.y;
			}
			if ( action.payload != null )
				addFlyEffect( actor, action );
			// 四个时钟周期后回位。
			if ( elapsed > 4 )
			{
				actor.x = actor.homeX + ( actor.team * -2 + 1 ) * 16; // 冲刺距离。
				actor.y = actor.homeY;
				result = 1;
			}
		}
		else if ( action.opcode == '2' )
		{
			// 获得发起者。
			actor = findActorById( action.actorId );
			// 修改气血。
			actor.barTarget = action.targetId;
			// 绘制效果精灵。
			if ( action.payload != null )
				addEffectSprite( actor, action );
			// The damage number waits until after tick 2; the action ends only when
			// drawAnimatedText returns 1.
			if ( elapsed > 2 && action.floatText != null )
				addDamageEffect( actor, action );
			if ( action.speechText != null )
				addSpeechEffect( actor, action );
			if ( drawAnimatedText( g, action, actor.x, actor.y, actor.x, actor.y, action.startTick, AppMidlet.tick ) > 0 )
				result = 1;
		}
		else if ( action.opcode == '3' )
		{
			// 获得发动者。
			actor = findActorById( action.actorId );
			int x = actor.x;
			int y = actor.y;
			int targetX = 0;
			int targetY = 0;
			target = null;
			// targetId -1 aims 32 px in from the actor's own edge and 0 aims 32 px in from the
			// opposite edge, both at mid-height with the start y moved there too; any other id
			// aims at that actor. With width 240 an ally aims at 32 and 208 respectively.
			if ( action.targetId == -1 )
			{
				if ( actor.team == 0 )
					targetX = 32;
				else
					targetX = width - 32;
				y = targetY = height / 2;
			}
			else if ( action.targetId == 0 )
			{
				if ( actor.team == 0 )
					targetX = width - 32;
				else
					targetX = 32;
				y = targetY = height / 2;
			}
			else // 指定目标。
			{
				target = findActorById( action.targetId );
				targetX = target.x;
				targetY = target.y;
			}
			// 绘制效果精灵。
			if ( action.payload != null )
				addFlyEffect( actor, action );
			// 播放动画。
			if ( drawAnimatedText( g, action, x, y, targetX, targetY, action.startTick, AppMidlet.tick ) > 0 )
				result = 1;
		}
		else if ( action.opcode == '4' )
		{
			Actor2 person = findActorById( action.actorId );
			person.knockedOut = true;
			result = 1;
		}
		else if ( action.opcode == '5' )
		{
			Actor2 person = findActorById( action.actorId );
			person.knockedOut = false;
			result = 1;
		}
		else if ( action.opcode == '6' )
		{
			actor = findActorById( action.actorId );
			if ( actor != null )
				actor.x = actor.homeX + 16 * ( actor.team * 2 - 1 );
			result = 1;
		}
		else if ( action.opcode == '7' ) // 屏幕效果。
		{
			addScreenEffect( action );
			action.payload = null;
			result = 1;
		}
		else if ( action.opcode == '8' ) // 屏幕文字。
		{
			AppMidlet.inbox.addElement( action.payload );
			action.payload = null;
			result = 1;
		}
		else if ( action.opcode == '9' ) // 恢复站位并发送eft命令。
		{
			// 回归初始位置。
			int actorCount = actors.size();
			for ( int i = 0; i < actorCount; i++ )
			{
				actor = ( Actor2 )actors.elementAt( i );
				actor.x = actor.homeX;
				actor.y = actor.homeY;
			}
			// 延迟后重新显示菜单。
			if ( !endFight )
			{
				delayFrames = 6;
				busy = true;
			}
			StringBuffer buffer = new StringBuffer( "eft " );
			for ( int i = 0; i < effectQueue.size(); i += 2 )
				buffer.append( ( String )effectQueue.elementAt( i ) + "," );
			AppMidlet.sendCommand( buffer.toString() );
			result = 2;
		}
		else if ( action.opcode == 'a' )
		{
			// 全屏效果。
			// 横向格子数量。
			int cols = AppMidlet.screenWidth / action.gridSize;
			// 纵向格子数量。
			int rows = AppMidlet.screenHeight / action.gridSize;
			// 起始坐标。
			int startX = ( AppMidlet.screenWidth - cols * action.gridSize ) >> 1;
			int startY = ( AppMidlet.screenHeight - rows * action.gridSize ) >> 1;
			int endFlag = 0;
			// 在全屏内绘制。
			for ( int x = 0; x < cols; x++ )
				for ( int y = 0; y < rows; y++ )
				{
					endFlag |= drawAnimatedText( g, action, startX + x * action.gridSize, startY + y * action.gridSize + action.gridSize,
							startX + x * action.gridSize, startY + y * action.gridSize + action.gridSize, action.startTick, AppMidlet.tick );
				}
			if ( endFlag > 0 )
				result = 1;
		}
		else if ( action.opcode == 'b' ) // 在指定格子显示效果。
		{
			// Grid coordinates in argX and argY are replaced in place by screen coordinates on the
			// start tick, so later ticks reuse them; this needs the action to be played on exactly
			// its startTick.
			if ( AppMidlet.tick == action.startTick ) // 第一次运行时把格子坐标转化为屏幕坐标。
			{
				int[] position = gridPosition( action.argX, action.argY );
				action.argX = position[0];
				action.argY = position[1];
			}
			if ( drawAnimatedText( g, action, action.argX, action.argY, action.argX, action.argY, action.startTick, AppMidlet.tick ) > 0 )
				result = 1;
		}
		else if ( action.opcode == 'c' )
		{
			// 忽略本动作。
			result = 1;
		}
		else if ( action.opcode == 's' ) // 在指定格子显示文字。
		{
			// Shows the payload text once, centred on the grid point.
			int[] pos = gridPosition( action.argX, action.argY );
			addPointEffect( action, pos[0], pos[1] );
			result = 1;
		}
		else if ( action.opcode == 'z' ) // 解析名字和颜色，不做其他处理。
		{
			actor = findActorById( action.actorId );
			int rgb = 0x000000;
			int pos = 0;
			if ( ( pos = action.payload.indexOf( "\u001e" ) ) > 0 )
			{
				String label = action.payload.substring( 0, pos ); // 名字内容。
				rgb = Integer.parseInt( action.payload.substring( pos + 1 ), 16 );
			}
			result = 1;
		}
		else if ( action.opcode == 'x' ) // 移动角色到指定格子。
		{
			actor = findActorById( action.actorId );
			// The target is computed like parseActor's placement. The per-tick step is set only on
			// the start tick with integer division, so 80 px over 3 ticks moves 26 per tick. The
			// last tick snaps to the exact target and decrements pose.
			int[] coord = gridPosition( action.argX, action.argY );
			// 获得图标宽和高。
			AnimatedIcon icon;
			if ( ( icon = Actor2.loadIcon( actor.portraitName ) ) != null )
			{
				actor.iconWidth = icon.frameWidth;
				actor.iconHeight = icon.frameHeight;
			}
			else
			{
				actor.iconWidth = 0;
				actor.iconHeight = 0;
			}
			// 换算成角色图标的坐标。
			coord[0] += actor.iconWidth / 2 - 8;
			coord[1] += ( actor.iconHeight + 1 ) / 2;
			// 只需要计算第一帧的位移参数。
			if ( action.startTick == AppMidlet.tick )
			{
				actor.dx = ( coord[0] - actor.x ) / action.duration;
				actor.dy = ( coord[1] - actor.y ) / action.duration;
			}
			// 小写字母表示方向，转化为姿势序号存入pose。
			if ( action.motion.charAt( 0 ) >= 'a' && action.motion.charAt( 0 ) <= 'z' )
			{
				if ( icon != null )
				{
					// Direction letters choose poses u 3, d 1, l 5 and r 7, but only when the icon
					// loads; other lowercase letters leave pose unchanged.
					switch ( action.motion.charAt( 0 ) )
					{
						case 'u':
							actor.pose = 3;
							break; // 上。
						case 'd':
							actor.pose = 1;
							break; // 下。
						case 'l':
							actor.pose = 5;
							break; // 左。
						case 'r':
							actor.pose = 7;
							break; // 右。
					}
				}
			} // 直接给出的姿势序号。
			else
			{
				actor.pose = ( byte )Integer.parseInt( action.motion );
			}
			// 播放结束后复位。
			if ( AppMidlet.tick >= action.startTick + action.duration )
			{
				actor.x = coord[0];
				actor.y = coord[1];
				actor.pose--;
				result = 1;
			}
			else
			{
				actor.x += actor.dx;
				actor.y += actor.dy;
			}
		}
		else if ( action.opcode == 'r' ) // 退回。
		{
			// One actor (actorId above -1) or every actor goes home over duration ticks. On the
			// start tick each gets its step, and pose + 1 if its icon loads; at the end the
			// position is home and pose is restored from emotion.
			Vector people = new Vector();
			people.removeAllElements();
			// 如果指定角色，那么只影响指定角色，否则影响所有。
			if ( action.actorId > -1 )
				people.addElement( findActorById( action.actorId ) );
			else
				people = actors;
			// 所有需要影响的人物。
			for ( int i = 0; i < people.size(); i++ )
			{
				actor = ( Actor2 )people.elementAt( i );
				// 只需要计算一次退回参数。
				if ( action.startTick == AppMidlet.tick )
				{
					actor.dx = ( actor.homeX - actor.x ) / action.duration;
					actor.dy = ( actor.homeY - actor.y ) / action.duration;
					if ( Actor2.loadIcon( actor.portraitName ) != null )
						actor.pose++;
				}
				// 播放结束。
				if ( AppMidlet.tick >= action.startTick + action.duration )
				{
					actor.x = actor.homeX;
					actor.y = actor.homeY;
					actor.pose = ( byte )actor.emotion;
					result = 1;
					continue;
				}

				actor.x += actor.dx;
				actor.y += actor.dy;
			}
		}
		else if ( action.opcode == 'y' ) // 修改气血并显示伤害数字和说话。
		{
			// Applies the bar target and spawns damage and speech effects, finishing on the same
			// tick.
			actor = findActorById( action.actorId );
			actor.barTarget = action.targetId;
			if ( action.floatText != null )
				addDamageEffect( actor, action );
			if ( action.speechText != null )
				addSpeechEffect( actor, action );
			result = 1;
		}
		else if ( action.opcode == 'q' ) // 震动屏幕。
		{
			// Sets quakeX to 0 and quakeY to argX.
			AppMidlet.quakeX = 0;
			AppMidlet.quakeY = action.argX;
			result = 1;
		}
		else if ( action.opcode == 'e' ) // 目标情绪。
		{
			// Adds an "<r>emotion " line built from the payload to the inbox.
			AppMidlet.inbox.addElement( "<r>emotion " + action.payload ); // 使用emotion操作。
			result = 1;
		}
		else if ( action.opcode == 'h' ) // 提示图标。
		{
			actor = findActorById( action.actorId );
			// 显示或者隐藏提示图标。
			if ( action.payload == null || action.payload.equals( "" ) )
				actor.hint = null;
			else
				actor.hint = action.payload;
			result = 1;
		}

		return result;
	}
	
	// 绘制可能带有动作标号的多帧动画。
	private byte drawAnimatedText( Graphics g, BattleAction action, int startX, int startY, int endX, int endY, int startTime, int now )
	{
		// animText is a frame script: each '$' ends a frame, and the number of '$' is the
		// duration. '_' loads the icon named by the gathered characters, or after '*' the actor's
		// own icon with a frame from its current cell. '|' stops drawing, '%' hides the actor and
		// '!' every other actor. While drawing, each four characters give a frame number or "DQ"
		// and two offset letters.
		if ( action.animText == null )
			return 0;
		int count = 0, baseY = 0;
		int textLength = action.animText.length();
		char c = ' ';
		AnimatedIcon icon = null;
		StringBuffer buffer = new StringBuffer( "" ); // 图片名称缓冲区。
		int frame = 0;
		// 是否正在读取绘制指令。
		int drawing = 0;
		
		// 等待开始时间。
		int elapsed = now - startTime;
		// Returns -1 before the start, 1 once elapsed passes the '$' count, and 0 otherwise.
		if ( elapsed < 0 )
			return -1;
		// 得到时长帧数。
		int totalFrames = 0;
		for ( int i = 0; i < textLength; i++ )
			if ( action.animText.charAt( i ) == '$' )
				totalFrames++;
		// 已经停留了应该持续的时间。
		if ( elapsed > totalFrames )
			return 1;
		int baseX = 0;
		int useActorFrame = 0;
		// 计算本帧的绘制位置。
		if ( elapsed == totalFrames )
		{
			baseX = endX;
			baseY = endY;
		}
		else
		{
			// The position is recomputed from the fixed start point each tick, so the motion is not
			// linear. Going from 0 to 100 with 4 frames gives 25, 33, 50, 100, and at elapsed ==
			// totalFrames it gives 100.
			baseX = ( endX - startX ) / ( totalFrames - elapsed ) + startX;
			baseY = ( endY - startY ) / ( totalFrames - elapsed ) + startY;
		}
		// 在时间帧内绘制动态效果。
		for ( int i = 0; i < textLength; i++ )
		{
			c = action.animText.charAt( i );
			// While elapsed is 0 or more, every character but '$' is ignored and each '$' counts
			// down one. So "$fx_01AA$fx_02BA$" draws frame 1 of icon "fx" at offset (8, 0) on tick
			// 0 and frame 2 at (12, 0) on tick 1, nothing on ticks 2 and 3, and returns 1 from
			// tick 4.
			if ( elapsed > -1 ) // 跳过已经播放的帧。
			{
				if ( c == '$' )
				{
					elapsed--;
					continue;
				}
			}
			else if ( c == '_' ) // 打开图片，开始读取绘制指令。
			{
				// '*' 之后使用角色自身的图标。
				if ( useActorFrame != 0 )
				{
					// 获得角色对象。
					Actor2 person = findActorById( action.actorId );
					// 通过精灵名字找到图片对象。
					icon = Actor2.loadIcon( person.portraitName );
					if ( icon != null )
					{
						int cell = 0;
						// DQ frames come from currentCell. Values of 128 and up map to odd frames
						// and lower values to even ones, so 130 gives frame 5 and 3 gives frame 6.
						cell = icon.currentCell;
						if ( cell >= 128 )
							frame = ( cell - 128 ) * 2 + 1;
						else
							frame = cell * 2;
					}
					useActorFrame = 0;
				}
				else
					icon = Actor2.loadIcon( buffer.toString() );
				count = 0;
				drawing = 1;
				// Clearing the buffer makes the next four characters start a fresh draw command.
				buffer.delete( 0, buffer.length() );
			}
			else if ( c == '|' ) // 停止读取绘制指令。
			{
				drawing = 0;
				buffer.delete( 0, buffer.length() );
			}
			else if ( c == '*' )
				useActorFrame = 1;
			else if ( c == '$' ) // 本帧结束。
			{
				return 0;
			}
			else if ( c == '%' ) // 隐藏自己。
			{
				Actor2 person = findActorById( action.actorId );
				person.visible = false;
			}
			else if ( c == '!' ) // 隐藏除自己之外的所有角色。
			{
				for ( int i1 = 0; i1 < actors.size(); i1++ )
				{
					Actor2 person = ( Actor2 )actors.elementAt( i1 );
					if ( person.id != action.actorId )
						person.visible = false;
				}
			} // 绘制指令。
			else if ( drawing != 0 )
			{
				// 记录绘图指令。
				buffer.append( c );
				count++;
				// 收集四个字符后执行解析和绘制。
				if ( count == 4 )
				{
					int index = 0;
					boolean fromActor = false;
					// 读取帧号，和水平、垂直偏移位置。
					String command = buffer.toString().substring( 0, 2 );
					if ( command.equals( "DQ" ) )
					{
						// 设置索引。
						index = frame;
						fromActor = true;
					}
					else
					{
						index = Integer.parseInt( command );
					}
					// 读取偏移。
					int xOffset = charSlot( buffer.toString().charAt( 2 ) ) + 8;
					int yOffset = charSlot( buffer.toString().charAt( 3 ) );
					buffer.delete( 0, buffer.length() );
					count = 0;
					// 绘制一帧。
					int drawX, drawY;
					drawX = baseX + xOffset;
					drawY = baseY + yOffset;
					if ( icon != null )
						icon.drawCount( g, drawX, drawY, index, fromActor );
				}
			}
			else
			{
				// Outside drawing mode, characters build the name of the next icon for '_'.
				buffer.append( c );
			}
		}
		
		return 0;
	}
	
	// 动画指令中换算字符距离。
	private static int charSlot( char c )
	{
		// Upper case counts up and lower case down, 4 px per letter: 'A' gives 0, 'D' 12, 'a' 0
		// and 'c' -8; any other character gives 0.
		if ( c <= 'Z' && c >= 'A' )
			return ( c - 'A' ) * 4; // 大写字母的距离。
		else if ( c <= 'z' && c >= 'a' )
			return ( 'a' - c ) * 4; // 小写字母的距离。
		else
			return 0;
	}
	
	// 添加伤害数字。
	private void addDamageEffect( Actor2 actor, BattleAction action )
	{
		// floatText is a number with an optional "|path" suffix: "-35|1" uses path 1 and "+20" a
		// random path 0 to 2. The number is added to damageValue, so hits within the 15-frame
		// window show as one total.
		actor.barAnimating = true; // 气血动画。
		FlyingText effect = new FlyingText();
		int pos = -1;
		effect.imageAnchor = 2;
		// 分离'|'后的参数。
		if ( ( pos = action.floatText.indexOf( '|' ) ) == -1 )
		{
			effect.imageName = action.floatText;
			effect.pathIndex = ( byte )( Math.abs( AppMidlet.random.nextInt() ) % 3 );
		}
		else
		{
			effect.imageName = action.floatText.substring( 0, pos );
			effect.pathIndex = Byte.parseByte( action.floatText.substring( pos + 1, action.floatText.length() ) );
		}
		effect.frameCount = 0;
		effect.forward = ( actor.team == 0 );
		// 效果图片位置。
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.iconHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.homing = 2;
		// 气血条开始滚动。
		if ( actor.barTarget > actor.barValue ) // 气血。
			actor.barRising = true;
		else
			actor.barRising = false;
		actor.barHold = 4;
		// Health rolls over 4 ticks and then holds for 4 more. Going from 100 to 60 moves 10 per
		// tick, and a change under 4 moves 1 per tick. The caller must set barTarget before this call.
		actor.barStep = Math.max( 1, Math.abs( actor.barValue - actor.barTarget ) / 4 ); // 要让气血滚动到指定位置需要4个滴答状态。
		effects.addElement( effect );
		// Nulling floatText lets the effect fire once, although playAction runs the action on
		// every tick.
		action.floatText = null;
		// 伤害数字的显示时间。
		actor.damageTimer = 15;
		// 去掉正号再解析。
		if ( effect.imageName.charAt( 0 ) == '+' )
			effect.imageName = effect.imageName.substring( 1 ); 
		actor.damageValue += Integer.parseInt( effect.imageName );
		// The damage number is anchored 30 px above the actor's position at the time of the hit.
		actor.labelX = actor.x;
		actor.labelY = actor.y - 30;
	}
	
	// 添加说话。
	private void addSpeechEffect( Actor2 actor, BattleAction action )
	{
		// Same optional "|path" split as addDamageEffect, anchored at Graphics.HCENTER; the health
		// bar is not touched.
		FlyingText effect = new FlyingText();
		int pos = -1;
		effect.imageAnchor = Graphics.HCENTER;
		// 分离'|'后的参数。
		if ( ( pos = action.speechText.indexOf( '|' ) ) == -1 )
		{
			effect.imageName = action.speechText;
			effect.pathIndex = ( byte )( Math.abs( AppMidlet.random.nextInt() ) % 3 );
		}
		else
		{
			effect.imageName = action.speechText.substring( 0, pos );
			effect.pathIndex = Byte.parseByte( action.speechText.substring( pos + 1, action.speechText.length() ) );
		}
		effect.frameCount = 0;
		effect.forward = ( actor.team == 0 );
		// 效果图片位置。
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.iconHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.homing = 2;
		effects.addElement( effect );
		action.speechText = null;
	}
	
	// 使用精灵图片效果。
	private void addEffectSprite( Actor2 actor, BattleAction action )
	{
		FlyingText effect;
		effect = new FlyingText();
		effect.text = action.payload;
		effect.measure();

		// Text is pinned to the actor's side of the screen: allies at x 0, enemies right-aligned
		// 10 px from the right edge, at the top of the icon.
		if ( actor.team == 0 )
			// 左侧绘制。
			effect.x = 0;
		else
			// 右侧绘制。
			effect.x = AppMidlet.screenWidth - effect.textWidth - 10;
		effect.y = actor.y - actor.iconHeight;
		effect.frameCount = 4;
		effects.addElement( effect );
		action.payload = null;
	}
	
	// 添加飞行特效。
	private void addFlyEffect( Actor2 actor, BattleAction action )
	{
		FlyingText effect;
		effect = new FlyingText();
		effect.text = action.payload;
		effect.measure();

		// Allies fly from a third to two thirds of the battlefield width (80 to 160 for width
		// 240), enemies the reverse.
		if ( actor.team == 0 )
		{
			// 从左到右。
			effect.x = width / 3;
			effect.targetX = width / 3 * 2;
		}
		else
		{
			// 从右到左。
			effect.x = width / 3 * 2;
			effect.targetX = width / 3;
		}
		effect.homing = 3;
		effect.frameCount = 4;
		effects.addElement( effect );
		action.payload = null;
	}
	
	// 在屏幕上添加效果
	private void addScreenEffect( BattleAction action )
	{
		FlyingText effect;
		effect = new FlyingText();
		effect.text = action.payload;
		effect.measure();

		// 浮空文字图片。
		effect.x = width / 2 - effect.textWidth / 2;
		effect.targetX = effect.x;
		effect.y = height / 4;
		effect.targetY = effect.y;
		effect.homing = 0;
		effect.frameCount = action.duration;
		effects.addElement( effect );
		action.payload = null;
	}
	
	/*
	 * 把格子坐标转化为屏幕坐标。
	 * xType小于0时y为角色id，返回该角色身上的位置。
	 * @return 屏幕上的(x, y)坐标。 
	 */
	private int[] gridPosition( int xType, int y )
	{
		int[] coord = new int[2];
		// A negative xType anchors to actor id y: -1 the head, -2 the waist, anything else the
		// feet, with x at x - iconWidth/2. 0 to 21 gives a cell centre (cellWidth 10 and
		// gridOriginX 70 put xType 3 at 105). 22 to 43 gives the top-left corner of cell
		// (xType-22, y-26). 44 and above give (0, 0).
		if ( xType < 0 )
		{
			// 获得人物。
			Actor2 actor = findActorById( y );
			coord[0] = actor.x - actor.iconWidth / 2;
			if ( xType == -1 ) // 头顶。
				coord[1] = actor.y - actor.iconHeight;
			else if ( xType == -2 ) // 腰部。
				coord[1] = actor.y - actor.iconHeight / 2;
			else
				coord[1] = actor.y; // 脚底。
		}
		else if ( xType < 22 )
		{
			coord[0] = gridOriginX + cellWidth * xType + ( cellWidth >> 1 );
			coord[1] = gridOriginY + cellHeight * y + ( cellHeight >> 1 );
		}
		else if ( xType < 44 )
		{
			coord[0] = gridOriginX + cellWidth * ( xType - 22 );
			coord[1] = gridOriginY + cellHeight * ( y - 26 );
		}

		return coord;
	}
	
	// 在指定屏幕位置显示文字效果。
	private void addPointEffect( BattleAction action, int screenX, int screenY )
	{
		FlyingText effect;
		effect = new FlyingText();
		effect.text = action.payload;
		effect.measure();

		// Centres the text on the point both horizontally and vertically.
		effect.x = screenX - ( effect.textWidth >> 1 );
		effect.y = screenY - ( AppMidlet.fontHeight >> 1 );
		effect.targetX = effect.x;
		effect.targetY = effect.y;
		effect.homing = 0;
		effect.frameCount = 4;
		effects.addElement( effect );
		action.payload = null;
	}
	
	// 查找指定id的人物，找不到时返回最后一个人物。
	private Actor2 findActorById( int id )
	{
		// Returns null when no actor has this id.
		Actor2 person = null;
		// Linear search; when ids repeat, the first matching actor wins.
		int count = actors.size();
		
		for ( int i = 0; i < count; i++ )
		{
			person = ( Actor2 )actors.elementAt( i );
			if ( id == person.id )
				return person;
		}
		
		return null;
	}
	
	// 重置目标选择状态。
	private void resetSelection()
	{
		// Clears targetMode and every mark but leaves targetIndex and actionPrefix unchanged.
		targetMode = -1;
		Actor2 actor = null;
		int count = actors.size();
		
		// 重置所有选择标记。
		for ( int i = 0; i < count; i++ )
		{
			actor = ( Actor2 )actors.elementAt( i );
			actor.selected = false;
		}
	}
	
	// 绘制伤害数字。
	private static void drawDamageNumbers( Graphics g, int x0, int y0, String numberText )
	{
		// The damage image is a strip of 13 by 16 glyphs, with digits in columns 0 to 9, '+' in 10
		// and '-' in 11; each glyph is shown by clipping one cell and shifting the strip left.
		// "-35" is 39 px wide and starts at x0 - 19.
		int width = 13;
		int height = 16;
		Image damage = AppMidlet.loadImage( "damage" );
		int xOffset = x0 - width * numberText.length() / 2;
		
		// 把每个图标放在合适的位置并绘制。
		for ( int i = 0; i < numberText.length(); i++ )
		{
			char c = numberText.charAt( i );
			g.setClip( xOffset, y0, width, height );
			if ( c >= '0' && c <= '9' )
				g.drawImage( damage, xOffset - width * ( c - '0' ), y0, Graphics.TOP | Graphics.LEFT );
			else if ( c == '-' )
				g.drawImage( damage, xOffset - width * 11, y0, Graphics.TOP | Graphics.LEFT );
			else if ( c == '+' )
				g.drawImage( damage, xOffset - width * 10, y0, Graphics.TOP | Graphics.LEFT );

			xOffset += width;
		}
		
		// 取消裁剪模式。
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
	}
	
	/**
	 * Repeats the static initialiser so the shared statics can be rebuilt after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded( "OO0O0O" );
		effectQueue = new Vector( 40 );
		pendingFlag = false;
	}
	
	/**
	 * Zeroes the shared grid and drops effectQueue; a new BattleScreen sets the grid again, but
	 * effectQueue stays null until staticClinitSuperClone runs.
	 */
	public static void staticSuperCleaningRoutine()
	{
		gridOriginX = 0;
		gridOriginY = 0;
		cellWidth = 0;
		cellHeight = 0;
		effectQueue = null;
		pendingFlag = false;
	}
}
