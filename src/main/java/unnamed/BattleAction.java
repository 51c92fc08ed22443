package unnamed;

// 一条战斗动作，由"<r>act"命令解析而来，由BattleScreen.playAction播放。
public final class BattleAction
{
	// 开始播放的时钟。
	public int startTick;
	// 动作类型。
	public char opcode;
	// 发起者id，'r'中-1表示所有角色。
	public int actorId;
	// 目标id；'0'、'2'、'y'中为新的气血值。
	public int targetId;
	// 格子坐标；'q'中argX为震动幅度。
	public int argX;
	public int argY;
	// 全屏效果的格子大小。
	public int gridSize;
	// 持续的时钟数。
	public int duration;
	// 移动方向u/d/l/r，或姿势序号。
	public String motion;
	// 伤害数字和说话文字，形如"-35|2"。
	public String floatText;
	public String speechText;
	// 动画脚本。
	public String animText;
	// 文字参数，占据行的剩余部分，可以含有逗号。
	public String payload;
	
	/*
	 * 解析动作命令。
	 * The line is "<r>act " followed by comma fields: opcode, delay, actorId, targetId, argX,
	 * argY, gridSize, duration, motion, floatText, speechText, animText, payload. payload is the
	 * rest of the line, commas included. Missing or empty fields leave 0 or null. The action
	 * starts delay ticks after tick.
	 */
	public void parse( String line, int tick )
	{
		String[] fields = new String[13];
		int start = 7;
		for ( int i = 0; i < 13 && start <= line.length(); i++ )
		{
			int end = line.indexOf( ',', start );
			if ( end < 0 || i == 12 )
				end = line.length();
			if ( end > start )
				fields[i] = line.substring( start, end );
			start = end + 1;
		}
		opcode = fields[0].charAt( 0 );
		startTick = tick + toInt( fields[1] );
		actorId = toInt( fields[2] );
		targetId = toInt( fields[3] );
		argX = toInt( fields[4] );
		argY = toInt( fields[5] );
		gridSize = toInt( fields[6] );
		duration = toInt( fields[7] );
		motion = fields[8];
		floatText = fields[9];
		speechText = fields[10];
		animText = fields[11];
		payload = fields[12];
	}
	
	// 空字段为0。
	private static int toInt( String field )
	{
		if ( field == null )
			return 0;
		return Integer.parseInt( field );
	}
}
