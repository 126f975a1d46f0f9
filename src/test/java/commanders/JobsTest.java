/*
 * Drives the hosted game through each job a player can reach by feeding key codes with keys and
 * stepping frames with ticks, then reading the canvas fields to check screen state, units and
 * scores. Each test begins from the MIDlet started by the inherited setup, with the worker loop
 * stopped so frames advance only when the test ticks. Key handling depends on screenState, so most
 * tests first call toMainMenu and, for battle jobs, toBattle. One test also checks that
 * ResourceReader reads a pack whole when its stream returns a single byte per read.
 */
package commanders;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test for each job the game offers, each from its start. */
public class JobsTest extends HostedGame {

	@Test
	public void startLoadsTheDataThenIntroThenMainMenu() throws Exception {
		assertNotNull(Image.createImage("/logo.png"));
		assertEquals(GameCanvas.modeIntro, game.screenState);
		assertNotNull(game.tileImages[81]);
		assertNotNull(game.unitImages[5][8]);
		assertNotNull(game.explosionImages[11]);
		assertNotNull(game.weaponImages[1]);
		// After 35 ticks a key is still ignored, and one more tick lets it through, which is why
		// toMainMenu waits 36 ticks.
		ticks(35);
		keys(SELECT);
		assertEquals("no key before 'Press any key'", GameCanvas.modeIntro, game.screenState);
		ticks(1);
		keys(KEY_1);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
		// The main menu starts at entry 0 and UP there does not wrap, so the two DOWNs give index
		// 2.
		keys(UP, DOWN, DOWN);
		assertEquals(2, game.menuIndex);

		// a stream may hand over fewer bytes than asked for: the packs still read whole
		ResourceReader sizes = byteByByte("tilesize.dat"), images = byteByByte("tileimage.dat");
		// The size read through the one-byte stream must match a normal reader's, and readBytes
		// must then gather all of those bytes into a decodable image.
		int size = sizes.readInt();
		assertEquals(new ResourceReader("tilesize.dat").readInt(), size);
		assertNotNull(Image.createImage(images.readBytes(size), 0, size));
	}

	/** A reader whose stream hands over one byte at each read. */
	static ResourceReader byteByByte(String name) {
		ResourceReader reader = new ResourceReader(name);
		// The stream field is swapped after construction, so the check only holds if later reads
		// go through this field.
		reader.stream = new FilterInputStream(reader.stream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		return reader;
	}

	@Test
	public void newGameGoesThroughTankAndMapSelectToBattleOnEveryMap() {
		toMainMenu();
		keys(SELECT);
		assertEquals(GameCanvas.modeTankSelect, game.screenState);
		// SOFT_LEFT then leaves the tank screen with the chosen kind kept, which each battle below
		// checks again.
		keys(LEFT, LEFT, RIGHT);
		assertEquals(3, game.unitKind[0]);
		keys(SOFT_LEFT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
		for (int map = 0; map < 8; map++) {
			keys(SELECT, SELECT);
			assertEquals(GameCanvas.modeMapSelect, game.screenState);
			for (int i = 0; i < map; i++) {
				keys(RIGHT);
			}
			// Pending paints are serviced before mapTiles is checked, as the assertion on its
			// length depends on them.
			game.serviceRepaints();
			int[] size = GameCanvas.mapSizes[map];
			assertEquals(size[0] * size[1], game.mapTiles.length);
			keys(SELECT);
			assertEquals(GameCanvas.modeStart, game.screenState);
			// The countdown screen takes 11 ticks to become the battle.
			ticks(11);
			assertEquals(GameCanvas.modeBattle, game.screenState);
			assertEquals(3, game.unitKind[0]);
			assertEquals(size[0], game.mapCols);
			// startPositions holds an x, y pair for each map, x at 2 * map and y at 2 * map + 1.
			assertEquals(game.startPositions[2 * map], game.unitX[0]);
			ticks(50);
			assertEquals(GameCanvas.modeBattle, game.screenState);
			// Either soft key opens the pause menu; its fourth entry leads back to the main menu
			// for the next map.
			keys(SOFT_LEFT, DOWN, DOWN, DOWN, SELECT);
		}
		// Map select starts at map 0, so LEFT wraps to the last map, 7.
		keys(SELECT, SELECT, LEFT);
		assertEquals(7, game.mapIndex);
	}

	@Test
	public void battleDrivesAndRotates() {
		toMainMenu();
		toBattle(0);
		int y = game.unitY[0];
		// RIGHT then LEFT turns back to facing 0; UP drives, and facing 0 lowers y.
		keys(RIGHT, LEFT, UP);
		ticks(3);
		assertEquals(0, game.unitFacing[0]);
		assertTrue(game.unitY[0] < y);
		// From facing 0, LEFT wraps to 7 of the eight facings.
		keys(LEFT);
		assertEquals(7, game.unitFacing[0]);
	}

	@Test
	public void artilleryShellHurtsAnEnemy() {
		toMainMenu();
		toBattle(0);
		// power 4 of 12: the shell lands 7 + 5 * 14 pixels ahead
		onlyEnemyAt(game.unitX[0], game.unitY[0] - 77);
		// The first SELECT starts the charge and the second, four ticks later, fires; seven ticks
		// then let the shell land.
		keys(SELECT);
		ticks(4);
		keys(SELECT);
		assertEquals(14, game.shotPower[0]);
		ticks(7);
		assertTrue(game.unitHealth[1] < game.getStat(1, 0));
	}

	@Test
	public void machineGunHurtsAnEnemy() {
		toMainMenu();
		toBattle(0);
		onlyEnemyAt(game.unitX[0], game.unitY[0] - 40);
		// KEY_1 switches to the machine gun, and SELECT puts its first shell into state 1.
		keys(KEY_1, SELECT);
		assertEquals(1, game.shellState[0][0]);
		ticks(3);
		assertEquals(game.getStat(1, 0) - 3, game.unitHealth[1]);
	}

	@Test
	public void airStrikeCostsALifeAndHitsEveryEnemyOnScreen() {
		toMainMenu();
		toBattle(0);
		keys(KEY_3);
		assertEquals(0, game.lives);
		// The strike takes 24 ticks; each enemy on screen loses unit 0's stat 2, floored at 0, and
		// the others keep full health.
		ticks(24);
		int hit = 0;
		for (int i = 1; i <= game.unitCounts[0]; i++) {
			if (game.isOnScreen(game.unitX[i], game.unitY[i])) {
				assertEquals(Math.max(0, game.getStat(i, 0) - game.getStat(0, 2)), game.unitHealth[i]);
				hit++;
			} else {
				assertEquals(game.getStat(i, 0), game.unitHealth[i]);
			}
		}
		assertTrue(hit > 0);
		// With no life left, KEY_3 leaves the strike timer at 0.
		keys(KEY_3);
		assertEquals("no lives left", 0, game.airstrikeTimer);
	}

	@Test
	public void enemiesFireBack() {
		toMainMenu();
		toBattle(0);
		onlyEnemyAt(game.unitX[0], game.unitY[0] - 60);
		int health = game.unitHealth[0];
		// Enemy fire depends on the seeded random, so up to 1000 ticks are allowed before the drop
		// in health is required.
		for (int i = 0; i < 1000 && game.unitHealth[0] == health; i++) {
			game.tick();
		}
		assertTrue(game.unitHealth[0] < health);
	}

	@Test
	public void pauseMenuPausesResumesRestartsAndGoesBack() {
		toMainMenu();
		toBattle(0);
		// The tank is set moving first, so an unchanged y while paused shows that ticks are
		// frozen.
		keys(UP);
		ticks(5);
		keys(SOFT_LEFT);
		assertEquals(GameCanvas.modePauseMenu, game.screenState);
		keys(SELECT);
		assertEquals(GameCanvas.modePaused, game.screenState);
		int y = game.unitY[0];
		ticks(5);
		assertEquals("frozen", y, game.unitY[0]);
		// Pause menu entries used here: first pauses, second resumes, third restarts at the
		// countdown, fourth leaves for the main menu.
		keys(SOFT_RIGHT, DOWN, SELECT);
		assertEquals(GameCanvas.modeBattle, game.screenState);
		keys(SOFT_RIGHT, DOWN, DOWN, SELECT);
		assertEquals(GameCanvas.modeStart, game.screenState);
		assertEquals(game.startPositions[1], game.unitY[0]);
		ticks(11);
		keys(SOFT_RIGHT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	/** The player's tank destroyed with this many tank kills; returns when the result table is up. */
	void gameOver(int kills) {
		// Kills go into scores[0]; health 0 with state 2 leads to game over within 3 ticks, and 9
		// more bring up the result table.
		game.scores[0] = kills;
		game.unitHealth[0] = 0;
		game.unitState[0] = 2;
		ticks(3);
		assertEquals(GameCanvas.modeGameOver, game.screenState);
		ticks(9);
	}

	@Test
	public void gameOverInTheTopSevenStoresTheNameAtItsRank() throws Exception {
		toMainMenu();
		toBattle(0);
		gameOver(20);
		assertEquals(240, game.scores[3]);
		keys(SELECT);
		// SELECT on a top-seven result shows the name form; the canvas being hidden also sets
		// paused.
		waitFor(() -> game.display.getCurrent() == game.nameForm && game.paused);
		game.nameField.setString("ACE");
		// Invokes the form's OK command directly, as a press of it would.
		game.nameListener.commandAction(game.nameListener.okCommand, game.nameForm);
		assertEquals(GameCanvas.modeHighScores, game.screenState);
		// 240 outranks the default top score of 190, so ACE takes rank 1 and AAA moves to 2.
		assertEquals("1.ACE  240", game.scoreLines[0]);
		assertEquals("2.AAA  190", game.scoreLines[1]);
		waitFor(() -> game.isShown());

		keys(SOFT_RIGHT);
		toBattle(0);
		gameOver(15);
		keys(SELECT);
		waitFor(() -> game.display.getCurrent() == game.nameForm);
		game.nameListener.commandAction(game.nameListener.okCommand, game.nameForm);
		// A second 180 goes above the stored 180 at rank 3 with an empty name, and the stored name
		// record holds ten spaces.
		assertEquals("3.  180", game.scoreLines[2]);
		RecordStoreHelper store = new RecordStoreHelper("commanders", false);
		assertEquals("          ", new String(store.getRecord(10)));
		store.close();
	}

	@Test
	public void gameOverBelowTheTopSevenGoesBackToTheMenu() {
		toMainMenu();
		toBattle(0);
		// With no kills the total falls below the seventh score, so SELECT skips the name form.
		gameOver(0);
		keys(SELECT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	@Test
	public void highScoresShowTheFirstRunDefaults() {
		toMainMenu();
		keys(DOWN, DOWN, SELECT);
		assertEquals(GameCanvas.modeHighScores, game.screenState);
		String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG"};
		for (int i = 0; i < 7; i++) {
			// The first-run table runs from 190 down to 130 in steps of 10.
			assertEquals((i + 1) + "." + names[i] + "  " + (190 - 10 * i), game.scoreLines[i]);
		}
		keys(SOFT_RIGHT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	@Test
	public void levelStaysWithinOneToTen() {
		toMainMenu();
		keys(DOWN, SELECT);
		assertEquals(GameCanvas.modeLevel, game.screenState);
		// Levels 1 to 10 are held as 0 to 9; extra presses at either end are ignored.
		keys(LEFT, LEFT, LEFT, LEFT);
		assertEquals(0, game.difficulty);
		for (int i = 0; i < 12; i++) {
			keys(RIGHT);
		}
		assertEquals(9, game.difficulty);
		keys(SOFT_RIGHT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	@Test
	public void instructionsScrollToTheirEnd() {
		toMainMenu();
		keys(DOWN, DOWN, DOWN, SELECT, UP);
		assertEquals(GameCanvas.modeInstructions, game.screenState);
		assertEquals(0, game.scrollIndex);
		for (int i = 0; i < 30; i++) {
			keys(DOWN);
		}
		// Scrolling stops once the last five lines are in view.
		assertEquals(GameCanvas.instructionLines.length - 5, game.scrollIndex);
		keys(SOFT_RIGHT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	@Test
	public void creditsAndBack() {
		toMainMenu();
		keys(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(GameCanvas.modeCredits, game.screenState);
		keys(SOFT_RIGHT);
		assertEquals(GameCanvas.modeMainMenu, game.screenState);
	}

	@Test
	public void exitFromTheMainMenuDestroysTheMidlet() {
		toMainMenu();
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		// Exit destroys the MIDlet, so the host no longer reports it as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitFromThePauseMenuDestroysTheMidlet() {
		toMainMenu();
		toBattle(0);
		keys(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void anotherScreenPausesTheLoopAndShowingTheCanvasResumesIt() throws Exception {
		// A one-unit frame delay makes the loop spin fast, so 100 ms without a tick shows it is
		// held by the pause rather than slow.
		game.frameDelay = 1;
		game.display.setCurrent(new Form("Call"));
		waitFor(() -> game.paused);
		int before = game.stateTicks;
		game.running = true;
		Thread loop = new Thread(game);
		loop.start();
		Thread.sleep(100);
		assertEquals(before, game.stateTicks);
		game.display.setCurrent(game);
		// Showing the canvas again clears the pause and ticks resume; the loop is then stopped and
		// joined so no thread outlives the test.
		waitFor(() -> game.stateTicks > before);
		game.running = false;
		loop.join();
	}
}
