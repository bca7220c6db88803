import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet YBTX in the emulator without a window, once a JVM, and plays it with the
 * emulator's key codes through GameCanvas. A key is held until the game has read it.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, OK = -6, CANCEL = -7;

	/**
	 * The places where the game waits for keys.
	 */
	private static final String[] places = {"DialogManager.choose", "DialogManager.showPages", "GameCanvas.drawDialog", "GameCanvas.waitForKey", "Game.showSettings", "Game.promptPayment", "Game.runTown", "Unit.selectEquipment", "Game.runPlayerPhase", "Game.selectMove", "Game.chooseAction", "Game.selectAttackTarget", "Game.selectAreaTarget", "Game.selectLineTarget", "Game.selectSpecialTarget", "Game.playNameCards", "Game.playIntro", "Game.run"};

	private static Thread gameThread;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Starts the game with music on or off and goes through the logo, the intro (its name cards
	 * skipped) and the title to the main menu.
	 */
	static void startToMainMenu(boolean music) throws Exception
	{
		Battle.frameDelay = 5;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "YBTX"});
		waitFor("the logo", () -> at("Game.showLogo"));
		waitFor("the music question", () -> top().equals("GameCanvas.drawDialog"));
		press(music ? OK : CANCEL);
		waitFor("the intro's name cards", () -> top().equals("Game.playNameCards"));
		press(CANCEL);
		press(SELECT);
		waitFor("the main menu", Phone::atMainMenu);
	}

	static boolean atMainMenu()
	{
		String s = String.join(" ", stack());
		return top().equals("DialogManager.choose") && s.contains("DialogManager.choose Game.run");
	}

	/**
	 * Chooses a main menu entry, 0 to 5.
	 */
	static void mainMenu(int entry) throws Exception
	{
		waitFor("the main menu", Phone::atMainMenu);
		for(int i = 0; i < entry; i++)
			press(DOWN);
		press(OK);
	}

	/**
	 * From the main menu into level 1's first player phase.
	 */
	static void newGame() throws Exception
	{
		mainMenu(0);
		answerUntil("Game.runPlayerPhase");
	}

	/**
	 * True while the player's cursor moves over the map.
	 */
	static boolean atMap()
	{
		return top().equals("Game.runPlayerPhase") && ready();
	}

	/**
	 * Ends the turn from the battle menu and answers the messages of the other phases until the
	 * player's next turn.
	 */
	static void endTurn() throws Exception
	{
		int turn = Battle.turn;
		battleMenu(2);
		answerUntil("the next turn", () -> Battle.turn > turn && atMap());
	}

	/**
	 * Opens the battle menu off the units and chooses an entry, 0 to 5.
	 */
	static void battleMenu(int entry) throws Exception
	{
		waitFor("the map", Phone::atMap);
		Battle.map.cursorX = 0;
		Battle.map.cursorY = 0;
		press(OK);
		waitFor("the battle menu", () -> top().equals("DialogManager.choose"));
		for(int i = 0; i < entry; i++)
			press(DOWN);
		press(OK);
	}

	/**
	 * Quits the battle to the main menu without saving.
	 */
	static void quitBattle() throws Exception
	{
		answerUntil("Game.runPlayerPhase");
		battleMenu(1);
		waitFor("the quit question", () -> top().equals("DialogManager.showPages"));
		press(OK);
		waitFor("the save question", () -> top().equals("DialogManager.showPages"));
		press(CANCEL);
		waitFor("the main menu", Phone::atMainMenu);
	}

	/**
	 * Moves the map cursor onto the tile with the arrow keys.
	 */
	static void cursorTo(int x, int y) throws Exception
	{
		while(Battle.map.cursorX != x || Battle.map.cursorY != y)
		{
			int fromX = Battle.map.cursorX;
			int fromY = Battle.map.cursorY;
			press(fromX < x ? RIGHT : fromX > x ? LEFT : fromY < y ? DOWN : UP);
			waitFor("the cursor", () -> Battle.map.cursorX != fromX || Battle.map.cursorY != fromY);
		}
	}

	/**
	 * Selects the unit, walks it by dx, dy and chooses an action on the ring menu: 0 attack,
	 * 1 skill, 2 item, 3 rest, 4 equip, 5 special.
	 */
	static void act(Unit unit, int dx, int dy, int action) throws Exception
	{
		waitFor("the map", Phone::atMap);
		cursorTo(unit.x, unit.y);
		press(OK);
		waitFor("the reach", () -> top().equals("Game.selectMove"));
		cursorTo(unit.x + dx, unit.y + dy);
		press(OK);
		waitFor("the action menu", () -> top().equals("Game.chooseAction"));
		for(int i = 0; i < action; i++)
			press(RIGHT);
		press(OK);
	}

	/**
	 * Attacks with the unit from where it stands, at the target its range finds first.
	 */
	static void attack(Unit unit) throws Exception
	{
		act(unit, 0, 0, 0);
		waitFor("the target", () -> top().equals("Game.selectAttackTarget"));
		press(OK);
	}

	/**
	 * Casts the unit's first skill from where it stands, up to the place where it is aimed.
	 */
	static void castSkill(Unit unit, String aiming) throws Exception
	{
		act(unit, 0, 0, 1);
		waitFor("the skill list", () -> top().equals("DialogManager.choose"));
		press(OK);
		waitFor("the aim", () -> top().equals(aiming));
	}

	/**
	 * Wins the battle: every enemy but one is taken off, and the first party unit strikes that one
	 * down next to it; the victory leads to the town.
	 */
	static void winBattle() throws Exception
	{
		waitFor("the map", Phone::atMap);
		Unit hero = Game.gameState.unitOfSide(0);
		Unit enemy = Game.gameState.unitOfSide(1);
		for(Unit u = enemy.next, next; u != null; u = next)
		{
			next = u.next;
			if(u.side == 1)
				u.release();
		}
		enemy.x = hero.x + 1;
		enemy.y = hero.y;
		enemy.hp = 1;
		attack(hero);
	}

	/**
	 * Leaves the town for the next level.
	 */
	static void leaveTown() throws Exception
	{
		answerUntil("Game.runTown");
		for(int i = 0; i < 3; i++)
			press(DOWN);
		press(OK);
	}

	/**
	 * From the main menu through levels 1 and 2 to the purchase asked for before level 3.
	 */
	static void playToThePurchase() throws Exception
	{
		newGame();
		winBattle();
		leaveTown();
		answerUntil("Game.runPlayerPhase");
		winBattle();
		leaveTown();
		answerUntil("Game.promptPayment");
	}

	/**
	 * Answers OK to each message until the game waits at the place.
	 */
	static void answerUntil(String place) throws Exception
	{
		answerUntil(place, () -> top().equals(place) && ready());
	}

	static void answerUntil(String what, Condition there) throws Exception
	{
		while(true)
		{
			boolean[] arrived = new boolean[1];
			waitFor(what, () -> (arrived[0] = there.holds()) || top().equals("DialogManager.showPages"));
			if(arrived[0])
				return;
			press(OK);
		}
	}

	/**
	 * Presses the key, holds it until the game has read it, then lets it go; returns once the
	 * game reads keys again.
	 */
	static void press(int code) throws Exception
	{
		// a key pressed on the way into a place may be read and dropped before its loop begins
		waitFor("a place that reads keys", Phone::ready);
		int mask = mask(code);
		Game.screen.keyPressed(code);
		waitFor("key " + code + " read", () -> (keyPrevious() & mask) != 0);
		Game.screen.keyReleased(code);
		// the key is taken once the game reads keys again, wherever the press led
		waitFor("key " + code + " taken", () -> (keyPrevious() & mask) == 0 || !game().isAlive());
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				fail("waited in vain for " + what + "; the game is at " + String.join(" < ", stack()));
			Thread.sleep(5);
		}
	}

	/**
	 * True while the game thread is inside the method, named as Class.method.
	 */
	static boolean at(String method)
	{
		for(String frame : stack())
			if(frame.equals(method))
				return true;
		return false;
	}

	/**
	 * The innermost place where the game waits for keys, or "" when it waits at none.
	 */
	static String top()
	{
		for(String frame : stack())
			for(String place : places)
				if(frame.equals(place))
					return place;
		return "";
	}

	/**
	 * True while the game loops in a place where it waits for keys.
	 */
	static boolean ready()
	{
		String[] s = stack();
		String place = top();
		return !place.isEmpty() && (s[0].equals(place) || s.length > 1 && s[0].equals("GameCanvas.waitFrames") && s[1].equals(place));
	}

	/**
	 * The game thread's frames in the game's own classes, innermost first.
	 */
	static String[] stack()
	{
		StringBuilder frames = new StringBuilder();
		for(StackTraceElement e : game().getStackTrace())
			if(e.getClassName().indexOf('.') < 0)
				frames.append(e.getClassName()).append('.').append(e.getMethodName()).append(' ');
		return frames.toString().trim().split(" ");
	}

	static Thread game()
	{
		if(gameThread == null)
			for(Thread t : Thread.getAllStackTraces().keySet())
				for(StackTraceElement e : t.getStackTrace())
					if(e.getClassName().equals("Game") && e.getMethodName().equals("run"))
						gameThread = t;
		return gameThread != null ? gameThread : Thread.currentThread();
	}

	static Unit unit(int type)
	{
		for(Unit u = Battle.unitList.next; u != null; u = u.next)
			if(u.type == type)
				return u;
		return null;
	}

	/**
	 * True when the unit's reach, as buildReach left it, holds the tile.
	 */
	static boolean reaches(Unit unit, int x, int y)
	{
		for(int i = 0; i < 60; i++)
			if(unit.path[i] != null && unit.path[i].posX == x && unit.path[i].posY == y)
				return true;
		return false;
	}

	private static int keyPrevious() throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField("keyPrevious");
		f.setAccessible(true);
		return f.getInt(null);
	}

	private static int mask(int code) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod("mapKeyToMask", int.class);
		m.setAccessible(true);
		return (Integer)m.invoke(null, code);
	}
}
