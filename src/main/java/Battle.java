import javax.microedition.lcdui.Graphics;

/**
 * Battle state: the map, the level script, the unit list and what lies on the map, and the
 * drawing of the 7x7 tile view into the 168x168 buffer.
 */
public final class Battle
{
	public static BattleMap map = new BattleMap();
	public static Scene stage = new Scene();
	
	/**
	 * Head of the unit list; it is never released, so the shared unit data stays loaded. The
	 * units follow it through next.
	 */
	public static Unit unitList = null;
	
	public static int level = 1;
	public static int turn = 0;
	// milliseconds per frame
	public static int frameDelay = 50;
	
	public static boolean musicOn = false;
	public static boolean abortRequested = false;
	public static boolean battleOver = false;
	public static boolean animationsEnabled = true;
	
	public static Actor moveSprite = null;
	public static Actor menuSprite = null;
	public static Actor dialogSprite = null;
	
	// items lying on the map; id -1 is an empty slot
	public static int[] itemDropIds = new int[10];
	public static int[] itemDropX = new int[10];
	public static int[] itemDropY = new int[10];
	
	// the spirit; kind -1 is none
	public static int spiritKind = -1;
	public static int spiritX = 0;
	public static int spiritY = 0;
	private static final int[] spiritColors = {0xff3000, 0x3080ff, 0x30c030, 0xa07030};
	
	/**
	 * The party's stats kept between battles, for unit types 0, 1, 3, 2, and 4 and 9 together.
	 */
	public static Unit templateA = null;
	public static Unit templateB = null;
	public static Unit templateC = null;
	public static Unit templateD = null;
	public static Unit templateE = null;
	
	// one sprite draws every unit
	private Actor unitSprite;
	
	public Battle(GameCanvas canvas)
	{
		unitSprite = new Actor("bfunit");
		unitList = Unit.createUnit(null, -1);
		unitList.side = -1;
	}
	
	/**
	 * A fresh run: level 1, no gold, an empty inventory, no templates, no units, no drops and no
	 * spirit.
	 */
	public final void prepareBattle()
	{
		clearUnits();
		level = 1;
		Unit.gold = 0;
		for(int i = 0; i < 77; i++)
			Unit.inventory[i] = 0;
		templateA = templateB = templateC = templateD = templateE = null;
		for(int i = 0; i < 10; i++)
			itemDropIds[i] = -1;
		spiritKind = -1;
	}
	
	/**
	 * Keeps each party unit's stats in its template, full and without buffs as die() keeps them,
	 * then releases every unit but the head.
	 */
	public final void clearUnits()
	{
		while(unitList.next != null)
		{
			Unit unit = unitList.next;
			unit.restoreFull();
			Unit.copyStats(unit, template(unit.type));
			unit.release();
		}
	}
	
	private static Unit template(int type)
	{
		if(type == 0)
			return templateA;
		if(type == 1)
			return templateB;
		if(type == 3)
			return templateC;
		if(type == 2)
			return templateD;
		if(type == 4 || type == 9)
			return templateE;
		return null;
	}
	
	/**
	 * Appends a unit of the type to the list. A party type with a template starts from it, growth
	 * count in kind included; any other unit takes kind from id, and a party type without a
	 * template starts at level 1 and gets its template now, for die() and clearUnits() to keep.
	 */
	public final Unit createUnit(byte type, byte side, String id)
	{
		Unit unit = Unit.createUnit(unitSprite, type);
		if(template(type) == null)
		{
			unit.type = type;
			unit.kind = Byte.parseByte(id);
			if((type >= 0 && type <= 4) || type == 9)
			{
				unit.initByType(1);
				Unit kept = Unit.createUnit(null, type);
				Unit.copyStats(unit, kept);
				if(type == 0)
					templateA = kept;
				else if(type == 1)
					templateB = kept;
				else if(type == 3)
					templateC = kept;
				else if(type == 2)
					templateD = kept;
				else
					templateE = kept;
			}
		}
		unit.side = side;
		
		Unit last = unitList;
		while(last.next != null)
			last = last.next;
		last.next = unit;
		unit.prev = last;
		return unit;
	}
	
	public final Unit unitAt(int x, int y)
	{
		for(Unit unit = unitList.next; unit != null; unit = unit.next)
			if(unit.x == x && unit.y == y)
				return unit;
		return null;
	}
	
	public final Unit unitOfSide(int side)
	{
		for(Unit unit = unitList.next; unit != null; unit = unit.next)
			if(unit.side == side)
				return unit;
		return null;
	}
	
	public final boolean isWalkable(int x, int y)
	{
		return x >= 0 && y >= 0 && x < map.mapWidth && y < map.mapHeight && map.passable[y * map.mapWidth + x] && unitAt(x, y) == null;
	}
	
	/**
	 * Draws the map layer: the tiles in view, the drops and the spirit.
	 */
	public final void beginHighlight()
	{
		Graphics g = GameCanvas.currentGraphics;
		g.drawImage(map.image, -map.viewX * 24, -map.viewY * 24, 0);
		g.setColor(0xffe000);
		for(int i = 0; i < 10; i++)
			if(itemDropIds[i] != -1)
				g.fillRect((itemDropX[i] - map.viewX) * 24 + 8, (itemDropY[i] - map.viewY) * 24 + 8, 8, 8);
		if(spiritKind != -1)
		{
			g.setColor(spiritColors[spiritKind]);
			g.fillArc((spiritX - map.viewX) * 24 + 6, (spiritY - map.viewY) * 24 + 6, 12, 12, 0, 360);
		}
	}
	
	/**
	 * Draws the units over the map layer.
	 */
	public final void endHighlight()
	{
		for(Unit unit = unitList.next; unit != null; unit = unit.next)
			unit.draw(GameCanvas.currentGraphics);
	}
	
	public final void render(boolean cursor)
	{
		beginHighlight();
		endHighlight();
		if(cursor)
			map.draw(GameCanvas.currentGraphics);
	}
	
	/**
	 * Draws a damage (negative) or healing number over the tile whose top left is at x, y.
	 */
	public static final void showNumber(int value, int x, int y)
	{
		Graphics g = GameCanvas.currentGraphics;
		g.setColor(value < 0 ? 0xff2020 : 0x20ff20);
		g.drawString("" + value, x + 12, y, Graphics.TOP | Graphics.HCENTER);
	}
}
