/*
 * Calls the canvas's rule methods directly on units placed by hand, with no menus and few ticks,
 * to check movement over terrain, artillery and machine-gun damage, kills and respawn, the
 * end-of-level score and the stored high-score table. place makes a unit live at full health and
 * terrain sets up a three-by-three map around unit 0 before reading moveSpeed.
 */
package commanders;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: terrain, shots, kills and scores, the high-score table. */
public class RulesTest extends HostedGame {

	void place(int unit, int kind, int x, int y) {
		game.unitKind[unit] = kind;
		game.unitState[unit] = 1;
		// Full health is taken from getStat(unit, 0), the value other tests treat as a unit's full
		// health.
		game.unitHealth[unit] = game.getStat(unit, 0);
		game.unitX[unit] = x;
		game.unitY[unit] = y;
	}

	/** Unit 0 on a 3 x 3 map of open ground but for 'ahead', the tile north of the centre. */
	int terrain(int ahead, int x, int y, int facing, int speed) {
		game.mapCols = 3;
		game.mapRows = 3;
		game.mapTiles = new int[9];
		game.mapTiles[1] = ahead;
		game.unitX[0] = x;
		game.unitY[0] = y;
		game.unitFacing[0] = facing;
		game.unitSpeed[0] = speed;
		// Drive 1 moves forward; checkTerrain leaves the result in moveSpeed.
		game.unitDrive[0] = 1;
		game.checkTerrain(0);
		return game.moveSpeed;
	}

	@Test
	public void terrainSpeedsSlowsAndBlocksAndTheMapEdgeBlocks() {
		// Open ground keeps speed 2, tile 27 raises it to 3, tile 28 lowers it to 1, tile 34
		// lowers it but not below 1, and tile 35 blocks.
		assertEquals(2, terrain(0, 30, 30, 0, 2));
		assertEquals(3, terrain(27, 30, 30, 0, 2));
		assertEquals("reversing looks behind", -3, terrain(27, 30, 30, 4, -2));
		assertEquals(1, terrain(28, 30, 30, 0, 2));
		assertEquals("never slowed to a stop", 1, terrain(34, 30, 30, 0, 1));
		// Facing 1 is diagonal: speed 3 becomes 2.
		assertEquals("diagonals go two thirds", 2, terrain(0, 30, 30, 1, 3));
		assertEquals(0, terrain(35, 30, 30, 0, 2));
		assertEquals(0, game.unitSpeed[0]);
		assertEquals("bounces back", -1, game.unitDrive[0]);
		// At y 10 facing north, or x 50 facing east, the next step leaves the map and is blocked.
		assertEquals(0, terrain(0, 30, 10, 0, 2));
		assertEquals(0, terrain(0, 50, 30, 2, 2));
	}

	@Test
	public void artilleryShellFliesThenExplosionDamageFallsOffWithDistance() {
		place(0, 0, 100, 100);
		game.unitFacing[0] = 2;
		game.startShot(0);
		// Moving the firer after startShot leaves the shell's course unchanged.
		game.unitX[0] = 300;
		game.shotPower[0] = 10;
		place(1, 2, 157, 100);
		place(2, 2, 157, 120);
		place(3, 2, 157, 139);
		place(4, 2, 157, 145);
		for (int i = 0; i < 6; i++) {
			game.updateShots();
		}
		// After six updates the shell has reached x 157 and done no damage; the seventh explodes
		// it.
		assertEquals(157, game.shotX[0]);
		assertEquals(100, game.unitHealth[1]);
		game.updateShots();
		// The unit at the blast point loses 40 and the one 20 pixels away loses 30.
		assertEquals(100 - 40, game.unitHealth[1]);
		assertEquals(100 - 30, game.unitHealth[2]);
		// At 39 pixels health is unchanged but the state becomes 2, while at 45 the unit is
		// untouched; the firer is never hurt.
		assertEquals(100, game.unitHealth[3]);
		assertEquals(2, game.unitState[3]);
		assertEquals("out of the blast", 1, game.unitState[4]);
		assertEquals(game.getStat(0, 0), game.unitHealth[0]);
	}

	@Test
	public void machineGunShellsHitWithinTwelvePixelsOrRunOut() {
		place(0, 0, 100, 100);
		game.unitFacing[0] = 2;
		place(1, 2, 130, 100);
		game.fireShell(0);
		// A shell fired east hits the enemy 30 pixels away in one update for 3 damage, enters
		// state 8, and is cleared on the next update.
		game.updateShells();
		assertEquals(97, game.unitHealth[1]);
		assertEquals(8, game.shellState[0][0]);
		game.updateShells();
		assertEquals(0, game.shellState[0][0]);

		game.unitFacing[0] = 0;
		game.fireShell(0);
		// Fired north it hits nothing and reaches state 8 after seven updates, having run out.
		for (int i = 0; i < 7; i++) {
			game.updateShells();
		}
		assertEquals(8, game.shellState[0][0]);
		assertEquals(97, game.unitHealth[1]);

		game.unitHealth[1] = 2;
		game.unitFacing[0] = 2;
		game.fireShell(0);
		game.updateShells();
		// A hit that takes health to 0 puts the unit in state 2.
		assertEquals(0, game.unitHealth[1]);
		assertEquals("hit down", 2, game.unitState[1]);
	}

	@Test
	public void killsCountByKindWrecksRespawnAndTheScoreFollowsMapAndLevel() {
		game.loadLevel();
		game.loadMap(15, 15);
		place(0, 0, 300, 300);
		int[] kinds = {2, 4, 5};
		for (int i = 1; i <= 3; i++) {
			place(i, kinds[i - 1], 40 * i, 40);
			game.unitHealth[i] = 0;
			game.unitState[i] = 4;
		}
		// Each wreck in state 4 counts once in the score slot for its kind and turns to state 5.
		game.updateUnits();
		assertArrayEquals(new int[] {1, 1, 1, 0}, game.scores);
		assertEquals(5, game.unitState[1]);
		for (int i = 0; i < 80; i++) {
			game.updateUnits();
		}
		// After 80 more updates the wreck respawns live at the first spawn point.
		assertEquals(1, game.unitState[1]);
		assertEquals(game.spawnCoords[0], game.unitX[1]);

		game.unitHealth[0] = 0;
		game.unitState[0] = 4;
		game.updateUnits();
		assertArrayEquals("the player's wreck is no kill", new int[] {1, 1, 1, 0}, game.scores);
		assertEquals(0, game.radarVisible);
		game.mapIndex = 3;
		game.difficulty = 9;
		game.checkLevelEnd();
		// Map 3 at level 10 with one kill of each kind gives a total of 51.
		assertEquals(22 + 15 + 14, game.scores[3]);
		assertEquals(GameCanvas.modeGameOver, game.screenState);
	}

	@Test
	public void savedScoresStaySortedAndTheRankCountsThoseAtOrBelow() {
		game.scores[3] = 175;
		game.saveScores();
		// computeRank counts from 0: 175 falls after 190 and 180, so its rank is 2; 100 misses the
		// table, so its rank is 7.
		assertEquals(2, game.computeRank());
		game.scores[3] = 100;
		game.saveScores();
		assertEquals(7, game.computeRank());
		game.scores[3] = 500;
		game.saveScores();
		assertEquals(0, game.computeRank());
		game.scores[3] = 0;
		// 100 never entered the table, and the two lowest defaults were pushed out.
		assertArrayEquals(new int[] {500, 190, 180, 175, 170, 160, 150}, game.loadScores());
	}

	@Test
	public void aNewNameShiftsTheNamesBelowItsRank() throws Exception {
		game.playerName = "ZED";
		// ZED at rank 2 shifts CCC and those below it down one and drops GGG; LAST at rank 6 then
		// replaces FFF.
		game.saveScoreNames(2);
		game.playerName = "LAST";
		game.saveScoreNames(6);
		String[] names = {"AAA", "BBB", "ZED", "CCC", "DDD", "EEE", "LAST"};
		RecordStoreHelper store = new RecordStoreHelper("commanders", false);
		for (int i = 0; i < 7; i++) {
			// Names are stored in records 8 to 14, padded with spaces to ten characters.
			assertEquals((names[i] + "          ").substring(0, 10), new String(store.getRecord(8 + i)));
		}
		store.close();
	}
}
