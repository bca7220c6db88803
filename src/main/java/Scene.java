import java.io.InputStreamReader;

/**
 * The level's script, read from "/spN.bcp", and its events. Each line of the file is one of:
 * bg n, way i x y, unit type side level x y waypoint, drop item x y, shop item ..., say text.
 */
public final class Scene
{
	// the battle backdrop is "bf_bg" + (backgroundIndex + 1)
	public static int backgroundIndex = 0;
	
	/**
	 * Waypoints that units walk toward; a unit's waypoint indexes them.
	 */
	public int[] xs = new int[10];
	public int[] ys = new int[10];
	public byte[] marks = new byte[10];
	
	private String[] lines = new String[0];
	
	private byte[] events = new byte[64];
	private int queued = 0;
	
	// set while the town runs, where the start event reads the shop list
	private boolean inTown = false;
	
	public final void loadMap(String path)
	{
		String text = readText(path);
		int count = 1;
		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) == '\n')
				count++;
		lines = new String[count];
		int start = 0;
		for(int i = 0; i < count; i++)
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			lines[i] = text.substring(start, end).trim();
			start = end + 1;
		}
	}
	
	/**
	 * Empties the event queue, the waypoints and the marks.
	 */
	public final void clear()
	{
		reset();
		for(int i = 0; i < 10; i++)
		{
			xs[i] = ys[i] = 0;
			marks[i] = 0;
		}
	}
	
	public final void reset()
	{
		queued = 0;
	}
	
	public final void setAnim(byte event, byte a, byte b, byte c)
	{
		events[queued++] = event;
	}
	
	/**
	 * Handles the queued events in order. It is re-entered while the town runs, which queues the
	 * town's start event.
	 */
	public final void refresh()
	{
		while(queued > 0)
		{
			byte event = events[0];
			queued--;
			for(int i = 0; i < queued; i++)
				events[i] = events[i + 1];
			
			if(event == 1 && inTown)
			{
				for(int i = 0; i < lines.length; i++)
					if(lines[i].startsWith("shop "))
					{
						int[] n = numbers(lines[i].substring(5));
						for(int j = 0; j < n.length; j++)
							Game.itemFlags[n[j]] = true;
					}
			}
			else if(event == 1)
				start();
			else if(event == 16)
			{
				queued = 0;
				showMessage("我方全军覆没……");
				Game.exitRequested = true;
				Battle.abortRequested = true;
			}
			else if(event == 17)
			{
				queued = 0;
				showMessage("战斗胜利！");
				Game.gameState.clearUnits();
				if(Scene.class.getResourceAsStream("/sp" + (Battle.level + 1) + ".bcp") != null)
				{
					Battle.level++;
					loadMap("/sp" + Battle.level + ".bcp");
					inTown = true;
					Game.instance.runTown();
					inTown = false;
				}
				else
				{
					showMessage("远征结束了。感谢游玩！");
					Battle.battleOver = true;
					Game.exitRequested = true;
				}
				Battle.abortRequested = true;
			}
		}
	}
	
	/**
	 * The battle's start: the spirit on a random tile, then the file's lines in order.
	 */
	private void start()
	{
		for(int i = 0; i < 10; i++)
			Battle.itemDropIds[i] = -1;
		Battle.spiritKind = GameCanvas.randomInRange(0, 3);
		Battle.spiritX = GameCanvas.randomInRange(0, Battle.map.mapWidth);
		Battle.spiritY = GameCanvas.randomInRange(0, Battle.map.mapHeight);
		int drops = 0;
		for(int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if(line.startsWith("say "))
			{
				// the units come out before they speak
				Game.gameState.render(false);
				showMessage(line.substring(4));
				continue;
			}
			int[] n = numbers(line.substring(line.indexOf(' ') + 1));
			if(line.startsWith("bg "))
				backgroundIndex = n[0];
			else if(line.startsWith("way "))
			{
				xs[n[0]] = n[1];
				ys[n[0]] = n[2];
			}
			else if(line.startsWith("unit "))
			{
				Unit unit = Game.gameState.createUnit((byte)n[0], (byte)n[1], "0");
				// party units keep their own level
				if(n[1] != 0)
					unit.initByType(n[2]);
				unit.x = n[3];
				unit.y = n[4];
				unit.waypoint = n[5];
			}
			else if(line.startsWith("drop "))
			{
				Battle.itemDropIds[drops] = n[0];
				Battle.itemDropX[drops] = n[1];
				Battle.itemDropY[drops++] = n[2];
			}
		}
	}
	
	/**
	 * Scrolls the view so that the tile is in its middle where the map allows, and shows it.
	 */
	public final void focusOn(int x, int y)
	{
		BattleMap map = Battle.map;
		map.viewX = Math.max(0, Math.min(x - 3, map.mapWidth - 7));
		map.viewY = Math.max(0, Math.min(y - 3, map.mapHeight - 7));
		Game.gameState.render(false);
		Game.screen.copyToBackBuffer();
		Game.screen.present();
	}
	
	public final void showMessage(String text)
	{
		Game.dialogs.show(Game.messageBox, text);
	}
	
	/**
	 * The resource as text, read as UTF-8.
	 */
	static String readText(String path)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			InputStreamReader in = new InputStreamReader(Scene.class.getResourceAsStream(path), "UTF-8");
			for(int c = in.read(); c != -1; c = in.read())
				text.append((char)c);
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return text.toString();
	}
	
	/**
	 * The whole numbers in the text, in order.
	 */
	static int[] numbers(String text)
	{
		int[] n = new int[text.length() / 2 + 1];
		int count = 0;
		int start = -1;
		for(int i = 0; i <= text.length(); i++)
		{
			boolean inNumber = i < text.length() && text.charAt(i) > ' ';
			if(inNumber && start < 0)
				start = i;
			else if(!inNumber && start >= 0)
			{
				n[count++] = Integer.parseInt(text.substring(start, i));
				start = -1;
			}
		}
		int[] found = new int[count];
		System.arraycopy(n, 0, found, 0, count);
		return found;
	}
}
