package commanders;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real Commanders MIDlet in MicroEmulator's headless host (in-memory RMS)
 * and lets a test drive its GameCanvas with the key codes the game reads.
 */
abstract class HostedGame {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
	static final int SOFT_LEFT = -20, SOFT_RIGHT = -21, KEY_1 = 49, KEY_3 = 51;

	Commanders midlet;
	GameCanvas game;

	@Before
	public void startMidlet() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "commanders.Commanders"});
		midlet = (Commanders) MIDletBridge.getCurrentMIDlet();
		game = midlet.editor;
		// the test drives tick() itself: end the worker loop
		game.running = false;
		// Joining the worker thread means no tick runs beside the test's own ticks, so each
		// assertion sees a fixed number of ticks.
		midlet.worker.join();
		// If the worker stopped while still in modeInit, one tick moves the game on, so every test
		// starts from the same screen.
		if (game.screenState == GameCanvas.modeInit) {
			game.tick();
		}
		// A fixed seed makes enemy moves and shots repeat from run to run.
		game.random = new Random(1);
		// The host shows the canvas on its own event thread, so the test has to wait for it.
		waitFor(() -> game.isShown());
	}

	void keys(int... codes) {
		for (int code : codes) {
			game.keyPressed(code);
		}
	}

	void ticks(int n) {
		for (int i = 0; i < n; i++) {
			game.tick();
		}
	}

	/** Through the intro to the main menu. */
	void toMainMenu() {
		// After 35 ticks the intro still ignores keys; from tick 36 any key opens the main menu.
		ticks(36);
		keys(SELECT);
	}

	/** From the main menu: New game with the tank last chosen, map 'map', through the countdown. */
	void toBattle(int map) {
		keys(SELECT, SELECT);
		for (int i = 0; i < map; i++) {
			keys(RIGHT);
		}
		// Pending paints are flushed before the map is confirmed, as the map-select test does
		// before it reads mapTiles.
		game.serviceRepaints();
		keys(SELECT);
		// The countdown in modeStart takes 11 ticks to reach modeBattle.
		ticks(11);
	}

	/** Leaves only enemy 1 alive, at (x, y). */
	void onlyEnemyAt(int x, int y) {
		// Unit 0 is the player and enemy 1 is kept, so this loop runs over indexes 2 to unitCounts
		// inclusive. State 5 is the wreck state, from which a unit respawns after about 80
		// updates.
		for (int i = 2; i < game.unitCounts[game.mapIndex] + 1; i++) {
			game.unitState[i] = 5;
		}
		game.unitX[1] = x;
		game.unitY[1] = y;
	}

	/** Waits for what the host does on its own event thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This waits at most 500 × 10 ms, about 5 s, before the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
