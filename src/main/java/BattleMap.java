import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's terrain, 24 px tiles, with the view and the cursor. The whole map is drawn once
 * into an image, and tiles that change are drawn again.
 */
public final class BattleMap
{
	/**
	 * Terrain ids, index y * mapWidth + x, into the tables of the map's terrain set.
	 */
	public byte[] tiles;
	public boolean[] passable;
	public boolean[] buildable;
	
	public int mapWidth = 0, mapHeight = 0;
	// top left tile of the 7x7 view
	public int viewX = 0, viewY = 0;
	public int cursorX = 0, cursorY = 0;
	
	public Image image = null;
	private Image tileImage = null;		// the set's terrain tiles side by side
	private int set = 1;				// terrain set 1..3
	
	private static final int[][] moveCosts = {GameDataTables.TERRAIN_MOVE_COST_1, GameDataTables.TERRAIN_MOVE_COST_2, GameDataTables.TERRAIN_MOVE_COST_3};
	private static final int[][] links = {
		GameDataTables.TERRAIN_LINK_FIRST_1, GameDataTables.TERRAIN_LINK_SECOND_1, GameDataTables.TERRAIN_LINK_THIRD_1,
		GameDataTables.TERRAIN_LINK_FIRST_2, GameDataTables.TERRAIN_LINK_SECOND_2, GameDataTables.TERRAIN_LINK_THIRD_2,
		GameDataTables.TERRAIN_LINK_FIRST_3, GameDataTables.TERRAIN_LINK_SECOND_3, GameDataTables.TERRAIN_LINK_THIRD_3};
	
	/**
	 * Reads "/spN.map": width, height and terrain set, then the terrain ids row by row.
	 */
	public final void loadLevel(int level)
	{
		int[] n = Scene.numbers(Scene.readText("/sp" + level + ".map"));
		mapWidth = n[0];
		mapHeight = n[1];
		set = n[2];
		tiles = new byte[mapWidth * mapHeight];
		for(int i = 0; i < tiles.length; i++)
			tiles[i] = (byte)n[3 + i];
		passable = new boolean[tiles.length];
		buildable = new boolean[tiles.length];
		viewX = viewY = cursorX = cursorY = 0;
		try
		{
			tileImage = Image.createImage("/tiles" + set + ".png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		image = Image.createImage(mapWidth * 24, mapHeight * 24);
		rebuild();
	}
	
	/**
	 * The terrain's move cost; off the map it is 9, the cost of impassable terrain.
	 */
	public final int tileCost(int x, int y)
	{
		if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return 9;
		return moveCosts[set - 1][tiles[y * mapWidth + x]];
	}
	
	/**
	 * Effects 1, 2 and 3 look the tile's terrain up in the set's first, second and third link
	 * table. A negative answer, or effect 0, means no change.
	 */
	public final int changeTerrain(int effect, int tile)
	{
		if(effect < 1 || effect > 3)
			return -1;
		int[] table = links[(set - 1) * 3 + effect - 1];
		// TERRAIN_LINK_THIRD_1 is shorter than the set's other tables.
		if(tiles[tile] >= table.length)
			return -1;
		return table[tiles[tile]];
	}
	
	public final void redrawTile(int x, int y)
	{
		image.getGraphics().drawRegion(tileImage, tiles[y * mapWidth + x] * 24, 0, 24, 24, 0, x * 24, y * 24, 0);
	}
	
	/**
	 * Works out passable and buildable from the terrain again and redraws the whole map.
	 */
	public final void rebuild()
	{
		for(int i = 0; i < tiles.length; i++)
			passable[i] = buildable[i] = moveCosts[set - 1][tiles[i]] < 9;
		for(int y = 0; y < mapHeight; y++)
			for(int x = 0; x < mapWidth; x++)
				redrawTile(x, y);
	}
	
	/**
	 * Moves the cursor, keeping it on the map, and scrolls the view to keep it in sight.
	 */
	public final void moveCursor(int dx, int dy)
	{
		cursorX = Math.max(0, Math.min(cursorX + dx, mapWidth - 1));
		cursorY = Math.max(0, Math.min(cursorY + dy, mapHeight - 1));
		viewX = Math.max(cursorX - 6, Math.min(viewX, cursorX));
		viewY = Math.max(cursorY - 6, Math.min(viewY, cursorY));
	}
	
	public final void draw(Graphics g)
	{
		Battle.moveSprite.draw(g, (cursorX - viewX) * 24, (cursorY - viewY) * 24);
		Battle.moveSprite.advance();
	}
}
