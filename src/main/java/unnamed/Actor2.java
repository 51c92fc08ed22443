package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 战斗角色，以及按名字缓存的精灵。
public final class Actor2
{
	// 精灵缓存，以名字为键。
	private static Hashtable iconCache = new Hashtable();
	
	// 角色id。
	public int id;
	// 阵营：0为我方，1为敌方。
	public byte team;
	// 朝向：0或1。
	public byte side;
	// 当前位置和站位位置。
	public int x;
	public int y;
	public int homeX;
	public int homeY;
	// 移动时每个时钟的位移。
	public int dx;
	public int dy;
	// 当前姿势，即绘制的动画序列。
	public byte pose;
	// 静止时的姿势。
	public int emotion;
	// 精灵一帧的宽、高。
	public int iconWidth;
	public int iconHeight;
	// 精灵名字和提示图标名字。
	public String portraitName;
	public String hint;
	// 是否绘制、是否被选中、是否被击倒。
	public boolean visible;
	public boolean selected;
	public boolean knockedOut;
	// 气血条：显示值、目标值、蓝条值、每个时钟的步长、停留时钟数。
	public int barValue;
	public int barTarget;
	public int barMax;
	public int barStep;
	public int barHold;
	public boolean barRising;
	public boolean barAnimating;
	// 伤害数字的显示时间、累计值和位置。
	public int damageTimer;
	public int damageValue;
	public int labelX;
	public int labelY;
	// 名字和名字颜色。
	public String[] labels;
	public int[] nameColors;
	// 气泡文字的行、显示时钟数和固定位置。
	public ChatLine[] bubbleLines;
	public int bubbleTimer;
	public int bubbleX = -1;
	public int bubbleY;
	
	/*
	 * 取得名字对应的精灵，第一次使用时读入并缓存。
	 * A name ending in a letter is a colour variant: "12c" reads "/12.spr", and AnimatedIcon
	 * recolours it by that letter. Other names read "/<name>.spr".
	 * @return 精灵，找不到时为null。
	 */
	public static AnimatedIcon loadIcon( String name )
	{
		AnimatedIcon icon = ( AnimatedIcon )iconCache.get( name );
		if ( icon == null )
		{
			String file = name;
			char last = name.charAt( name.length() - 1 );
			if ( last >= 'A' && last <= 'Z' || last >= 'a' && last <= 'z' )
				file = name.substring( 0, name.length() - 1 );
			byte[] data = WalkScene.readBytes( "/" + file + ".spr" );
			if ( data == null )
				return null;
			// Before a new sprite is cached, sprites not looked up for 1000 ticks are dropped.
			Vector stale = new Vector();
			for ( Enumeration e = iconCache.keys(); e.hasMoreElements(); )
			{
				Object key = e.nextElement();
				if ( AppMidlet.tick - ( ( AnimatedIcon )iconCache.get( key ) ).lastUsed > 1000 )
					stale.addElement( key );
			}
			for ( int i = 0; i < stale.size(); i++ )
				iconCache.remove( stale.elementAt( i ) );
			icon = new AnimatedIcon( data, name );
			iconCache.put( name, icon );
		}
		icon.lastUsed = AppMidlet.tick;
		return icon;
	}
	
	/*
	 * 分析名字文本，得到名字和颜色。
	 * The text is a name, optionally followed by char 30 and a hex RGB colour, as in opcode 'z'.
	 * Without a colour the name is white. A name wider than maxWidth pixels is cut.
	 */
	public void parseLabels( String text, int maxWidth )
	{
		int rgb = 0xffffff;
		int pos = text.indexOf( "\u001e" );
		if ( pos > 0 )
		{
			rgb = Integer.parseInt( text.substring( pos + 1 ), 16 );
			text = text.substring( 0, pos );
		}
		while ( text.length() > 1 && AppMidlet.font.stringWidth( text ) > maxWidth )
			text = text.substring( 0, text.length() - 1 );
		labels = new String[] { text };
		nameColors = new int[] { rgb };
	}
	
	/*
	 * 把说话文字排成气泡中的行。
	 * The bubble shows at most two lines of half the screen width; the rest of the text is
	 * dropped. bubbleLines[0] is always set.
	 */
	public void setEmotion( String text )
	{
		bubbleLines = new ChatLine[2];
		ChatLine.styleOpen = false;
		ChatLine.linkOpen = false;
		int pos = 0;
		char code = '0';
		for ( int i = 0; i < 2 && ( i == 0 || pos < text.length() ); i++ )
		{
			bubbleLines[i] = new ChatLine();
			pos = bubbleLines[i].layout( text, pos, AppMidlet.screenWidth / 2, code, '0' );
			code = ChatLine.lastToken;
		}
	}
}
