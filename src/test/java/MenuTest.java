/*
 * Starts the game once with music on and checks the main menu's entries through Phone's key
 * presses and stack checks. Each test begins and ends at the main menu, since they share the one
 * running game. The music test reads GameCanvas's private player array by reflection to see which
 * track's player exists and in what state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start with music on, the main menu's entries and the music.
 */
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu(true);
	}

	@Test
	public void startAsksForMusicPlaysTheIntroAndReachesTheMainMenu()
	{
		assertTrue(Battle.musicOn);
		assertTrue(Phone.atMainMenu());
		// Six entries, matching the 0 to 5 range of Phone.mainMenu.
		assertEquals(6, Game.mainMenu.count);
	}

	@Test
	public void continueWithoutASaveSaysSoAndStartsLevelOne() throws Exception
	{
		// With no save in the record store, Continue shows loadGame's message and then starts
		// level 1 as a new game.
		Phone.mainMenu(1);
		Phone.waitFor("the message", () -> Phone.top().equals("DialogManager.showPages") && Phone.at("Game.loadGame"));
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(1, Battle.level);
		assertEquals(0, Phone.unit(0).side);
		Phone.quitBattle();
	}

	@Test
	public void manualShowsItsPagesOneByOneUntilCancel() throws Exception
	{
		Phone.mainMenu(2);
		Phone.waitFor("the first page", () -> Phone.top().equals("DialogManager.showPages") && Phone.at("Game.showHelp"));
		Phone.press(Phone.OK);
		// Two OK presses move from the first page to the third.
		Phone.press(Phone.OK);
		Phone.waitFor("the third page", () -> Phone.top().equals("DialogManager.showPages"));
		assertTrue(Phone.at("Game.showHelp"));
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the main menu", Phone::atMainMenu);
	}

	@Test
	public void aboutShowsTheCopyright() throws Exception
	{
		Phone.mainMenu(3);
		Phone.waitFor("the copyright", () -> Phone.top().equals("DialogManager.showPages") && Phone.at("Game.showCopyright"));
		Phone.press(Phone.OK);
		Phone.waitFor("the main menu", Phone::atMainMenu);
	}

	@Test
	public void settingsTurnMusicOffAndOn() throws Exception
	{
		Phone.mainMenu(4);
		Phone.waitFor("the settings", () -> Phone.top().equals("Game.showSettings"));
		// RIGHT turns music off and LEFT turns it on again; OK leaves the settings.
		Phone.press(Phone.RIGHT);
		Phone.waitFor("music off", () -> !Battle.musicOn);
		Phone.press(Phone.LEFT);
		Phone.waitFor("music on", () -> Battle.musicOn);
		Phone.press(Phone.OK);
		Phone.waitFor("the main menu", Phone::atMainMenu);
	}

	@Test
	public void battleMusicPlaysPausesWhenHiddenAndResumesWhenShown() throws Exception
	{
		Battle.musicOn = true;
		Phone.newGame();
		assertEquals(Player.STARTED, track(1).getState());
		// Hiding the screen pauses the game and drops the battle track's player, so the slot reads
		// null until showNotify starts it again.
		Game.screen.hideNotify();
		assertTrue(GameCanvas.paused);
		assertEquals(null, track(1));
		Game.screen.showNotify();
		assertFalse(GameCanvas.paused);
		assertEquals(Player.STARTED, track(1).getState());
		// asked again for the track that plays, its player plays on; asked for another, it stops
		Player playing = track(1);
		GameCanvas.playTrack(1);
		assertSame(playing, track(1));
		GameCanvas.playTrack(2);
		assertEquals(Player.CLOSED, playing.getState());
		assertEquals(Player.STARTED, track(2).getState());
		Phone.quitBattle();
	}

	/**
	 * Reads one slot of GameCanvas's private static player array, one player per track index.
	 */
	private static Player track(int index) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField("player");
		f.setAccessible(true);
		return ((Player[])f.get(null))[index];
	}
}
