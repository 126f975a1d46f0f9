/*
 * Runs a top-down tank battle game and its menus on one MIDP canvas. A run loop sleeps frameDelay
 * milliseconds and calls tick, which advances whatever mode screenState names, while paint draws
 * that mode and keyPressed changes modes and steers the player, all through the same fields. Units
 * live in parallel arrays by slot: slot 0 is the player and slots 1 to unitCounts[mapIndex] are
 * the enemies, and each battle tick runs timers, AI, movement, mortar shots and shells in that
 * order. Level layouts come from constant tables and map files, images from paired size and data
 * resources loaded once at start-up, and scores and names persist in a record store called
 * commanders. Images must be loaded before any game screen paints, and the map-select screen must
 * load the map before a battle starts.
 */
package commanders;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * All game state lives in plain fields of this canvas; the run loop writes them through tick while
 * paint and keyPressed read and change them, and no method here synchronizes on them.
 */
class GameCanvas extends Canvas implements Runnable {

    Display display;
    Commanders midlet;
    Form nameForm;
    TextField nameField;
    OkCommandListener nameListener;
    /**
     * Reader pair for the image group loadImages is currently reading; releaseLoaders closes and
     * nulls both between groups.
     */
    ResourceReader imageData;
    ResourceReader sizeData;
    Command menuCommand;
    Command okCommand;
    Command gameMenuCommand;
    Random random;
    /**
     * Values of screenState. tick, paint and keyPressed each switch on them, and a mode a switch
     * has no case for does nothing there; tick has no case for modePaused or modePauseMenu, so the
     * battle stays frozen while either shows.
     */
    static final int modeInit = 0;
    static final int modeIntro = 1;
    static final int modeHighScores = 2;
    static final int modeTankSelect = 9;
    static final int modeMapSelect = 10;
    static final int modeGameOver = 11;
    static final int modeMainMenu = 13;
    static final int modeStart = 14;
    static final int modeBattle = 15;
    static final int modePaused = 16;
    static final int modeUnused21 = 21;
    static final int modeInstructions = 22;
    static final int modeCredits = 23;
    static final int modeLevel = 24;
    static final int modeUnused26 = 26;
    static final int modeLoading = 27;
    static final int modePauseMenu = 28;
    /**
     * Slot 0 is the player and slots 1 to 10 hold enemies; the largest entry in unitCounts is 10,
     * so ten enemies plus the player fill all eleven slots.
     */
    static final int unitSlots = 11;
    static final int directions = 8;
    /**
     * Map tiles are 20 by 20 pixels: pixel coordinates divide by this to find a tile, and the
     * radar divides by it to draw one pixel per tile.
     */
    static final int tileSize = 20;
    /**
     * Tile value checkTerrain uses for any point outside the map; being above 34 it counts as
     * blocking, so the map edge stops units.
     */
    static final int noTile = 100;
    static final int screenSpanSmall = 240;
    static final int screenSpanLarge = 360;
    static final int delayTicks = 30;
    static final int rotateStop = 0;
    static final int rotateLeft = -1;
    static final int moveStop = 0;
    static final int moveForward = 1;
    static final int step0 = 0;
    static final int step1 = 1;
    static final int step2 = 2;
    static final int step3 = 3;
    static final int step4 = 4;
    static final int actionIdle = 0;
    static final int actionFire = 1;
    static final int actionMove = 2;
    static final int maxShots = 12;
    /**
     * Each unit has four shell slots; fireShell takes the first free one and fires nothing when
     * all four are in flight.
     */
    static final int shellsPerUnit = 4;
    static final int flagOff = 0;
    static final int flagOn = 1;
    static final int sidePlayer = 0;
    static final int sideEnemy = 1;
    static final int sideNeutral = 3;
    static final int sightRange = 25;
    static final int angleSteps = 8;
    static final int blastRadius = 50;
    static final int reloadTime = 200;
    static final int levelEasy = 0;
    static final int levelMedium = 1;
    static final int levelHard = 2;
    static final int boxHeight = 80;
    static final int powerLevels = 3;
    /**
     * Raw key codes compared with keyCode directly, because soft keys have no game action; in the
     * screens that test them the right key selects or goes back and the left key returns to the
     * main menu.
     */
    static final int keySoftRight = -21;
    static final int keySoftLeft = -20;
    Image startImages[];
    Image tileImages[];
    /**
     * Indexed [kind][frame]: frames 0 to 7 are the eight facings and frame 8 is the wreck drawn
     * for a destroyed unit.
     */
    Image unitImages[][];
    Image shellImages[];
    Image shotImages[];
    /**
     * Three blocks of four frames, one block per unit family, chosen by drawExplosion; the intro
     * and the airstrike use the first block.
     */
    Image explosionImages[];
    Image hudImages[];
    Image tankIcons[];
    Image markerImages[];
    Image healthBarImages[];
    Image hudIcon;
    Image hudButtons[];
    Image weaponImages[];
    Image lifeImage;
    Image powerupIcons[];
    Image radarImages[];
    Image bomberImage;
    Image powerupImages[];
    Image titleImage;
    /**
     * Hit-flash overlays, indexed by unitState minus 2 for the three flash states.
     */
    Image hitImages[];
    Image healthBarBack;
    Image backImage;
    /**
     * One 0xRRGGBB colour per tile value, indexed by the map byte, used only by the
     * 3-pixel-per-tile preview in drawMapSelect; its 82 entries match the 82 tileImages, so every
     * tile value that has an image also has a colour.
     */
    int mapColors[] = {
        16763904, 65280, 65280, 65280, 65280, 65280, 65280, 65280, 65280, 16763904,
        16763904, 16763904, 16763904, 60928, 13434879, 13434879, 13434879, 13434879, 13434879, 13434879,
        13434879, 13434879, 0xffffff, 16763904, 16763904, 16763904, 16763904, 13421772, 52224, 8947848,
        8947848, 8947848, 8947848, 8947848, 8947848, 52224, 52224, 52224, 8947848, 8947848,
        8947848, 61183, 52224, 52224, 52224, 52224, 43520, 43520, 43520, 43520, 52224,
        52224, 52224, 52224, 8947848, 8947848, 8947848, 8947848, 8947848, 8947848, 8947848, 8947848,
        8947848, 8947848, 8947848, 8947848, 13421772, 13421772, 13421772, 13421772, 13421772, 13421772, 8947848, 8947848,
        8947848, 8947848, 8947848, 8947848, 8947848, 8947848, 13421772, 13421772
    };
    int spriteSizesA[] = {
        72, 82, 85, 45, 55, 115, 30, 65
    };
    int spriteSizesB[] = {
        72, 63, 80, 70, 115, 40, 75, 65
    };
    /**
     * Five stats per unit kind in the order of statLabels: defence (starting and maximum health),
     * speed, power (blast damage), range and explosion radius, for kinds 0 to 5. getStat reads
     * index kind*5+stat, so kind 2's range sits at 2*5+3 = 13, which holds 120.
     */
    int unitStats[] = {
        90, 4, 30, 140, 40, 80, 4, 25, 180, 50,
        100, 3, 35, 120, 36, 80, 5, 20, 200, 60,
        40, 0, 20, 150, 40, 10, 2, 15, 80, 30
    };
    /**
     * Flat bonuses added only to the player's stats on top of its kind's row: +50 defence and +10
     * power, so a kind-0 player starts with 90+50 = 140 health.
     */
    int baseStats[] = {
        50, 0, 10, 0, 0
    };
    /**
     * Per-stat divisors for the tank-select screen, which shows each stat scaled to 45; a kind-0
     * player's 140 defence shows as 140*45/150 = 42.
     */
    int maxStats[] = {
        150, 8, 45, 200, 60
    };
    /**
     * Player start x,y for each map, two values per map index.
     */
    int startPositions[] = {
        150, 260, 150, 350, 180, 220, 150, 570, 350, 350,
        350, 410, 170, 470, 300, 480
    };
    /**
     * Enemy count per map. The totals of all earlier maps give a map's offset into the spawnCoords
     * pairs and unitTypes, so map 2's enemies start at entry 6+8 = 14.
     */
    int unitCounts[] = {
        6, 8, 6, 10, 5, 7, 8, 10
    };
    /**
     * x,y spawn pairs for every enemy of every map in map order: 60 pairs, matching the sum of
     * unitCounts.
     */
    int spawnCoords[] = {
        150, 30, 220, 40, 80, 40, 140, 80, 120, 260,
        180, 260, 150, 90, 35, 80, 220, 40, 150, 160,
        45, 300, 240, 260, 115, 350, 190, 360, 40, 160,
        320, 160, 80, 60, 280, 60, 270, 280, 120, 320,
        50, 250, 210, 50, 70, 50, 60, 350, 230, 340,
        70, 420, 230, 420, 150, 260, 230, 230, 130, 155,
        50, 150, 200, 30, 130, 60, 360, 70, 40, 330,
        90, 350, 420, 270, 125, 135, 310, 55, 250, 285,
        150, 200, 350, 200, 165, 255, 370, 270, 290, 150,
        150, 130, 430, 70, 470, 330, 470, 420, 200, 230,
        80, 180, 520, 180, 300, 70, 240, 260, 440, 400,
        80, 300, 520, 300, 80, 480, 300, 400, 520, 480
    };
    /**
     * Enemy type per spawn entry, in the same order as spawnCoords: types 0 and 1 become tank
     * kinds chosen against the player's tank, and types 2 and 3 become kinds 4 and 5 (see
     * loadLevel).
     */
    int unitTypes[] = {
        0, 3, 3, 3, 3, 3, 1, 2, 2, 3,
        3, 3, 3, 3, 0, 1, 2, 3, 3, 3,
        0, 1, 2, 2, 2, 3, 3, 3, 3, 3,
        0, 0, 1, 3, 3, 0, 0, 1, 2, 3,
        3, 3, 0, 0, 1, 1, 2, 3, 3, 3,
        0, 0, 0, 1, 1, 2, 3, 3, 3, 3
    };
    /**
     * Columns and rows per map. A map is cols*20 by rows*20 pixels, and its file holds cols*rows
     * tile bytes.
     */
    static final int mapSizes[][] = {
        {
            15, 15
        }, {
            15, 20
        }, {
            18, 18
        }, {
            15, 30
        }, {
            20, 20
        }, {
            25, 25
        }, {
            25, 25
        }, {
            30, 30
        }
    };
    int screenWidth;
    int screenHeight;
    /**
     * Row-major tile values of the current map. Only loadMap fills it, and only drawMapSelect
     * calls loadMap, so the battle uses whatever map the selection screen loaded last.
     */
    int mapTiles[];
    /**
     * Scratch holding the current unit's speed stat during updateUnits.
     */
    int maxSpeed;
    int unitX[];
    int unitY[];
    int unitFacing[];
    int unitKind[];
    /**
     * 0 is an empty slot, 1 alive, 2 to 4 the three hit-flash frames, and 5 destroyed; drawing, AI
     * and all updates test these ranges.
     */
    int unitState[];
    /**
     * Counts up from 1 once an enemy is destroyed, and at 80 updateUnits respawns it; zero means
     * no respawn is pending, which keeps a destroyed player down.
     */
    int deathTimers[];
    int unitHealth[];
    int unitSpeed[];
    /**
     * Throttle per unit: -1 reverse, 0 coast, 1 forward. updateUnits moves unitSpeed one step per
     * tick toward the matching speed limit.
     */
    int unitDrive[];
    int shotX[];
    int shotY[];
    int shotPower[];
    int shotFacing[];
    /**
     * Mortar shot life: 0 idle, 1 to 5 flying, 6 to 9 explosion frames with damage dealt at 7,
     * then back to 0.
     */
    int shotPhase[];
    int shellX[][];
    int shellY[][];
    int shellDir[][];
    /**
     * Shell life: 0 free, 1 to 7 moving, 8 the impact frame that shows for one tick before the
     * slot is freed.
     */
    int shellState[][];
    /**
     * Ticks left to show the power-up banner powerupImages[lastPowerup] in the screen centre.
     */
    int effectTimer;
    int lastPowerup;
    /**
     * Ticks left on the three timed power-ups: [0] gives +30 range, [1] +2 speed, and [2] a second
     * explosion from each player shot. applyPowerup sets 200 and tickTimers counts down.
     */
    int powerTimers[];
    /**
     * Spare bombs, drawn as life icons: key 3 spends one to call the airstrike, and a power-up
     * adds one, up to 5.
     */
    int lives;
    /**
     * Nonzero while an airstrike plays, counting 1 to 24 in battle, and the battle simulation
     * waits until it ends. The intro reuses the same counter for its own animation.
     */
    int airstrikeTimer;
    int tmpBonus;
    /**
     * Set once the double-blast power-up has replayed the player's explosion, so each shot replays
     * only once.
     */
    int blastRepeated;
    int mapCols;
    int mapRows;
    int drawOffsetX;
    int drawOffsetY;
    int cameraY;
    int cameraX;
    /**
     * Output of checkTerrain: the signed number of one-pixel steps this tick after terrain and
     * diagonal adjustment.
     */
    int moveSpeed;
    /**
     * 1 while the power dial charges between the first and second FIRE press.
     */
    int fireArmed;
    /**
     * The radar draws while this is nonzero; it drops to 0 when the player is destroyed.
     */
    int radarVisible;
    /**
     * Dial position 0 to 12, advanced each battle tick while armed; it sets the player's shot
     * power.
     */
    int powerMeter;
    /**
     * 0 fires the dial-powered mortar shot and 1 fires shells; it also indexes weaponImages.
     */
    int fireMode;
    int mapIndex;
    /**
     * Range carried between getDirection calls: mode 1 sets it from the range stat, and modes 2
     * and 0 scale whatever the previous call left.
     */
    int scratchRange;
    /**
     * Shared scratch: updateShells uses it as a hit marker and updateAI as the facing difference
     * when turning.
     */
    int hitFlag;
    int distSum;
    int distLimit;
    int lastKeyCode;
    int lastFireTick;
    int screenState;
    int lastHitX;
    /**
     * Ticks spent in the current mode; the intro, the start countdown and the game-over wait read
     * it, and most mode changes reset it.
     */
    int stateTicks;
    int menuIndex;
    /**
     * Scores read back by loadScoreNames for the high-score screen, separate from the running
     * tally in scores.
     */
    int highScores[];
    /**
     * [0] tanks, [1] batteries and [2] soldiers destroyed, and [3] the total computed at game
     * over; the indexes match resultLabels.
     */
    int scores[];
    int lastHitY;
    int lastScore;
    int lastLevel;
    int firePending;
    /**
     * Milliseconds run sleeps between ticks: 250 in menus, 100 during the intro animation and 20
     * in battle.
     */
    int frameDelay;
    /**
     * 0 to 9 from the level screen. Each step adds 10 percent to the AI's action chance and 1 to
     * every score multiplier.
     */
    int difficulty;
    int pendingSlot;
    /**
     * High-score position from computeRank used by the name form; 7 or more means the total did
     * not place.
     */
    int selectedSlot;
    int scrollIndex;
    int panelX;
    int panelY;
    int centerX;
    int centerY;
    int pauseIndex;
    int loadingStep;
    boolean paused;
    boolean running;
    boolean soundOn;
    boolean vibrateOn;
    boolean pauseRequested;
    String playerName;
    /**
     * Stat names in stat-index order, 0 defence to 4 explosion, matching each row of unitStats.
     */
    public static final String statLabels[] = {
        "Defence:", "Speed:", "Power:", "Range:", "Explosion:"
    };
    /**
     * Row labels of the game-over table, in the order of scores.
     */
    public static final String resultLabels[] = {
        "Tank", "Battery", "Soldier", "Total"
    };
    /**
     * Shown five lines at a time by drawInstructions; the scroll limit and the scroll bar size are
     * both computed from this array's 28 entries.
     */
    public static final String instructionLines[] = {
        "You are the", "commander of a", "tank far in to", "enemy territory.", "Surrounded by",
        "enemy tank,", "machine guns and", "soldiers you will", "have quite a", "fight on your",
        "hands. You need", "to move quickly", "and shot first to", "survive this one.", "To rotate : ",
        "Left/right arrow", "To move :", "Up/down arrow", "To shoot : ", "Push OK, push",
        "again once dial", "has reached", "wanted power.", "To change the", "weapon :",
        "push key 1", "To use the bomb: ", "push key 3"
    };
    static final String creditLines[] = {
        "Tankworks", "www.tankworks.example"
    };
    /**
     * keyPressed maps menuIndex 0 to 5 to these entries by position, and drawMenuBox titles a
     * sub-screen with the selected entry.
     */
    static final String mainMenuItems[] = {
        "New game", "Level", "High scores", "Instructions", "Credits", "Exit"
    };
    /**
     * Order matches the pauseIndex cases in keyPressed.
     */
    static final String pauseMenuItems[] = {
        "Pause", "Resume", "Restart", "Back to menu", "Exit"
    };
    /**
     * Lines of the high-score screen. Until loadScoreNames runs, they hold the default names that
     * initRecordStore writes on first run.
     */
    String scoreLines[];

    GameCanvas(Display display, Commanders midlet) {
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.SCREEN, 2);
        gameMenuCommand = new Command("Menu", Command.SCREEN, 1);
        random = new Random();
        startImages = new Image[2];
        tileImages = new Image[82];
        unitImages = new Image[6][9];
        shellImages = new Image[2];
        shotImages = new Image[3];
        explosionImages = new Image[12];
        hudImages = new Image[7];
        tankIcons = new Image[4];
        markerImages = new Image[2];
        healthBarImages = new Image[2];
        hudButtons = new Image[2];
        weaponImages = new Image[2];
        powerupIcons = new Image[3];
        radarImages = new Image[2];
        powerupImages = new Image[5];
        hitImages = new Image[3];
        screenWidth = getWidth();
        // Height is fixed at 160 rather than read from the canvas; the panel, centre and HUD
        // positions all derive from this value.
        screenHeight = 160;
        unitX = new int[unitSlots];
        unitY = new int[unitSlots];
        unitFacing = new int[unitSlots];
        unitKind = new int[unitSlots];
        unitState = new int[unitSlots];
        deathTimers = new int[unitSlots];
        unitHealth = new int[unitSlots];
        unitSpeed = new int[unitSlots];
        unitDrive = new int[unitSlots];
        shotX = new int[unitSlots];
        shotY = new int[unitSlots];
        shotPower = new int[unitSlots];
        shotFacing = new int[unitSlots];
        shotPhase = new int[unitSlots];
        // Shell arrays are indexed [unit][shell], four slots per unit.
        shellX = new int[unitSlots][shellsPerUnit];
        shellY = new int[unitSlots][shellsPerUnit];
        shellDir = new int[unitSlots][shellsPerUnit];
        shellState = new int[unitSlots][shellsPerUnit];
        powerTimers = new int[3];
        highScores = new int[7];
        scores = new int[4];
        scoreLines = (new String[] {
            "AAA       ", "BBB       ", "CCC       ", "DDD       ", "EEE       ", "FFF       ", "GGG       "
        });
        this.display = display;
        this.midlet = midlet;
        // Shift binds looser than minus, so this is (screenWidth-120)/2, centring the 120-pixel
        // menu panel: a 240-wide screen gives 60, and panelY becomes (160-110)/2 = 25.
        panelX = screenWidth - 120 >> 1;
        panelY = screenHeight - 110 >> 1;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        running = true;
        frameDelay = 250;
        soundOn = true;
        vibrateOn = true;
        difficulty = 2;
        // Runs before any score access so the store and its records exist; screenState then starts
        // at modeInit, so the first tick shows the logo.
        initRecordStore();
        screenState = modeInit;
    }

    /**
     * Makes sure the score store exists. The store is opened without the create flag first, and
     * only when that throws is it created and seeded; every failure is swallowed.
     */
    public void initRecordStore() {
        RecordStoreHelper store = null;
        try {
            try {
                store = new RecordStoreHelper("commanders", false);
            } catch (Exception e) {
                // First run: create the store with default scores and names
                store = new RecordStoreHelper("commanders", true);
                // Seeds seven scores from 190 down to 130 as 4-byte big-endian values (190 gives
                // 0,0,0,190), then the seven default names after them; the reading code expects
                // scores at record ids 1 to 7 and names at 8 to 14.
                byte record[] = new byte[4];
                for (int i = 0; i < 7; i++) {
                    int score = 190 - 10 * i;
                    record[0] = (byte) ((score & 0xff000000) >> 24);
                    record[1] = (byte) ((score & 0xff0000) >> 16);
                    record[2] = (byte) ((score & 0xff00) >> 8);
                    record[3] = (byte) (score & 0xff);
                    store.addRecord(record);
                }

                for (int i = 0; i < 7; i++) {
                    store.addRecord(scoreLines[i].getBytes());
                }
            }
        } catch (Exception e) {
        } finally {
            // The store is closed on every path, and close failures are ignored.
            try {
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads length bytes of the named resource from the jar root. Failures are swallowed: a
     * missing or short resource still yields an array of the requested length with zeros where
     * nothing was read.
     */
    public byte[] readResource(String name, int length) {
        byte data[] = null;
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/" + name);
            data = new byte[length];
            (new DataInputStream(stream)).readFully(data, 0, length);
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Clears all per-game state (power-ups, dial, airstrike, bombs, scores) and places the units
     * through loadLevel. It does not read map tiles, which the map-select screen has already
     * loaded.
     */
    void resetGame() {
        fireArmed = 0;
        powerMeter = 0;
        // Turns the radar back on, since the player's destruction in the previous game turned it
        // off.
        radarVisible = 1;
        effectTimer = 0;
        lastPowerup = 0;
        blastRepeated = 0;
        firePending = 0;
        // Also clears the count the intro animation left here; a nonzero value would keep the
        // battle frozen.
        airstrikeTimer = 0;
        // One bomb to start; the extra-life power-up can raise it to 5.
        lives = 1;
        for (int i = 0; i < 3; i++) {
            powerTimers[i] = 0;
        }

        fireMode = 0;
        for (int j = 0; j < 4; j++) {
            scores[j] = 0;
        }

        loadLevel();
    }

    /**
     * Sets the map size and fills slots 0 to unitCounts[mapIndex] for the current map. Higher
     * slots are only cleared, and every unit loop stops at unitCounts+1, so they stay unused.
     */
    void loadLevel() {
        mapCols = mapSizes[mapIndex][0];
        mapRows = mapSizes[mapIndex][1];
        // first becomes this map's offset into the spawnCoords pairs and unitTypes: the enemy
        // totals of all earlier maps.
        int first = 0;
        for (int map = 0; map < mapIndex; map++) {
            first += unitCounts[map];
        }

        // Clears all eleven slots, including shots, shells and death timers, so nothing from a
        // previous game carries over.
        for (int unit = 0; unit < unitSlots; unit++) {
            unitState[unit] = 0;
            shotPhase[unit] = 0;
            deathTimers[unit] = 0;
            for (int shell = 0; shell < shellsPerUnit; shell++) {
                shellState[unit][shell] = 0;
            }

        }

        for (int enemy = 0; enemy < unitCounts[mapIndex]; enemy++) {
            unitX[1 + enemy] = spawnCoords[(first + enemy) * 2];
            unitY[1 + enemy] = spawnCoords[(first + enemy) * 2 + 1];
            // Types 0 and 1 are tanks paired against the player: if the player drives kind 0 or 1,
            // enemy tanks become kind 2 or 3, otherwise they stay 0 or 1. A kind-1 player turns
            // type 0 into kind 2.
            if (unitTypes[first + enemy] < 2) {
                unitKind[1 + enemy] = unitTypes[first + enemy];
                if (unitKind[0] < 2) {
                    unitKind[1 + enemy] += 2;
                }
            } else {
                // Types 2 and 3 become kinds 4 and 5, which countKill scores as batteries and
                // soldiers.
                unitKind[1 + enemy] = unitTypes[first + enemy] + 2;
            }
            unitState[1 + enemy] = 1;
            unitFacing[1 + enemy] = 0;
            // Health starts at the kind's defence stat, which is also the maximum for health bars
            // and healing.
            unitHealth[1 + enemy] = getStat(1 + enemy, 0);
            unitSpeed[1 + enemy] = 0;
            unitDrive[1 + enemy] = 0;
        }

        unitX[0] = startPositions[mapIndex * 2];
        unitY[0] = startPositions[mapIndex * 2 + 1];
        unitState[0] = 1;
        unitFacing[0] = 0;
        // getStat adds baseStats for slot 0, so the player's health starts 50 above its kind's
        // defence.
        unitHealth[0] = getStat(0, 0);
        unitSpeed[0] = 0;
        unitDrive[0] = 0;
    }

    /**
     * Reads cols*rows bytes from the file for the current mapIndex into mapTiles in row-major
     * order. Bytes are signed, so tile values above 127 cannot be stored.
     */
    void loadMap(int cols, int rows) {
        mapTiles = null;
        byte data[] = readResource("map" + mapIndex + ".dat", cols * rows);
        mapTiles = new int[data.length];
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = data[i];
        }

        data = null;
    }

    /**
     * Closes and drops both readers of the current group; loadImages calls it between groups so
     * only one pair is open at a time.
     */
    void releaseLoaders() {
        imageData.close();
        sizeData.close();
        imageData = null;
        sizeData = null;
    }

    /**
     * Each group is a pair of resources: a size file of lengths read with readInt and a data file
     * of image bytes packed back to back. Each image reads its length, then that many bytes, so
     * the read order here must match the packing order of the files exactly.
     */
    void loadImages() {
        imageData = new ResourceReader("tileimage.dat");
        sizeData = new ResourceReader("tilesize.dat");
        int size = 0;
        try {
            for (int i = 0; i < tileImages.length; i++) {
                size = sizeData.readInt();
                tileImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            // Each repaint of the loading-bar rectangle followed by serviceRepaints paints it once
            // more, and drawLoadingBar adds a 4-pixel segment per paint; the 18 such pairs in this
            // method fill the bar's 72 inner pixels.
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            releaseLoaders();
            imageData = new ResourceReader("unitimage.dat");
            sizeData = new ResourceReader("unitsize.dat");
            for (int kind = 0; kind < 6; kind++) {
                for (int facing = 0; facing < 9; facing++) {
                    size = sizeData.readInt();
                    unitImages[kind][facing] = Image.createImage(imageData.readBytes(size), 0, size);
                }

            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            releaseLoaders();
            imageData = new ResourceReader("expimage.dat");
            sizeData = new ResourceReader("expsize.dat");
            for (int i = 0; i < explosionImages.length; i++) {
                size = sizeData.readInt();
                explosionImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            releaseLoaders();
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            // This pair holds many groups in sequence, from the shot frames to the weapon icons,
            // all read through one reader pair.
            imageData = new ResourceReader("ectimage.dat");
            sizeData = new ResourceReader("ectsize.dat");
            for (int i = 0; i < shotImages.length; i++) {
                size = sizeData.readInt();
                shotImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            // Continues the same stream: the shell images follow directly after the three shot
            // images.
            for (int i = 0; i < shellImages.length; i++) {
                size = sizeData.readInt();
                shellImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            size = sizeData.readInt();
            titleImage = Image.createImage(imageData.readBytes(size), 0, size);
            for (int i = 0; i < healthBarImages.length; i++) {
                size = sizeData.readInt();
                healthBarImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            size = sizeData.readInt();
            lifeImage = Image.createImage(imageData.readBytes(size), 0, size);
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < 3; i++) {
                size = sizeData.readInt();
                hitImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < startImages.length; i++) {
                size = sizeData.readInt();
                startImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            size = sizeData.readInt();
            hudIcon = Image.createImage(imageData.readBytes(size), 0, size);
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < hudButtons.length; i++) {
                size = sizeData.readInt();
                hudButtons[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < 5; i++) {
                size = sizeData.readInt();
                powerupImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < 3; i++) {
                size = sizeData.readInt();
                powerupIcons[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < 2; i++) {
                size = sizeData.readInt();
                radarImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            for (int i = 0; i < tankIcons.length; i++) {
                size = sizeData.readInt();
                tankIcons[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            size = sizeData.readInt();
            backImage = Image.createImage(imageData.readBytes(size), 0, size);
            size = sizeData.readInt();
            bomberImage = Image.createImage(imageData.readBytes(size), 0, size);
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            size = sizeData.readInt();
            healthBarBack = Image.createImage(imageData.readBytes(size), 0, size);
            for (int i = 0; i < weaponImages.length; i++) {
                size = sizeData.readInt();
                weaponImages[i] = Image.createImage(imageData.readBytes(size), 0, size);
            }

            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            repaint(23, screenHeight - 16, 74, 12);
            serviceRepaints();
            releaseLoaders();
        } catch (Exception e) {
            System.out.println(" abdfjkdjfkdjfl" + e);
            // After a failure the images not yet read stay null, and loading is not retried.
            releaseLoaders();
        }
        System.gc();
    }

    /**
     * Puts a destroyed enemy back at its spawn point with full health, using the same offset and
     * kind rules as loadLevel. unit must be 1 or more, because slot n reads entry n-1 of the map's
     * block.
     */
    void respawnUnit(int unit) {
        int first = 0;
        for (int map = 0; map < mapIndex; map++) {
            first += unitCounts[map];
        }

        unitX[unit] = spawnCoords[(first + unit - 1) * 2];
        unitY[unit] = spawnCoords[(first + unit - 1) * 2 + 1];
        if (unitTypes[first + unit - 1] < 2) {
            unitKind[unit] = unitTypes[first + unit - 1];
            if (unitKind[0] < 2) {
                unitKind[unit] += 2;
            }
        } else {
            unitKind[unit] = unitTypes[first + unit - 1] + 2;
        }
        unitState[unit] = 1;
        unitFacing[unit] = 0;
        unitHealth[unit] = getStat(unit, 0);
        unitSpeed[unit] = 0;
        unitDrive[unit] = 0;
    }

    /**
     * Returns stat 0 to 4 for the unit's kind from unitStats. For the player, baseStats is added,
     * and active power-ups add +2 speed or +30 range, with tmpBonus as scratch; a kind-3 player
     * with the range power-up gets 200 + 0 + 30 = 230 range.
     */
    int getStat(int unit, int stat) {
        if (unit == 0) {
            tmpBonus = baseStats[stat];
            if (powerTimers[1] != 0 && stat == 1) {
                tmpBonus += 2;
            } else if (powerTimers[0] != 0 && stat == 3) {
                tmpBonus += 30;
            }
            return unitStats[unitKind[unit] * 5 + stat] + tmpBonus;
        } else {
            return unitStats[unitKind[unit] * 5 + stat];
        }
    }

    /**
     * Row-major lookup with no bounds check; checkTerrain tests the map bounds before calling it.
     */
    int getMapTile(int col, int row) {
        return mapTiles[row * mapCols + col];
    }

    /**
     * Advances every active slot one tick: throttle to speed, movement one pixel at a time with
     * terrain and unit collisions, the hit-flash and destruction sequence, and the respawn
     * countdown of destroyed enemies.
     */
    void updateUnits() {
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            if (unitState[unit] < 5) {
                // The limit comes from getStat, so the player's speed power-up raises it.
                maxSpeed = getStat(unit, 1);
                switch (unitDrive[unit]) {
                    case -1:
                        if (unitSpeed[unit] > -maxSpeed) {
                            unitSpeed[unit]--;
                        }
                        break;

                    // With the throttle at 0, speed decays by one per tick toward zero from either
                    // side.
                    case 0:
                        if (unitSpeed[unit] > 0) {
                            unitSpeed[unit]--;
                        } else if (unitSpeed[unit] < 0) {
                            unitSpeed[unit]++;
                        }
                        break;

                    case 1:
                        if (unitSpeed[unit] < maxSpeed) {
                            unitSpeed[unit]++;
                        }
                        break;
                }
                if (unitSpeed[unit] != 0) {
                    // Works out moveSpeed from the terrain ahead. The loop then takes one pixel
                    // step per unit of it, so a speed of 4 moves up to 4 pixels per tick.
                    checkTerrain(unit);
                    int steps = abs(moveSpeed);
                    for (int step = 0; step < steps; step++) {
                        // Facing 0 is up (y decreasing), and each step turns 45 degrees clockwise:
                        // 2 is right, 4 down and 6 left. Diagonals move one pixel on each axis.
                        switch (unitFacing[unit]) {
                            case 0:
                                unitY[unit] -= sign(moveSpeed);
                                break;

                            case 1:
                                unitY[unit] -= sign(moveSpeed);
                                unitX[unit] += sign(moveSpeed);
                                break;

                            case 2:
                                unitX[unit] += sign(moveSpeed);
                                break;

                            case 3:
                                unitY[unit] += sign(moveSpeed);
                                unitX[unit] += sign(moveSpeed);
                                break;

                            case 4:
                                unitY[unit] += sign(moveSpeed);
                                break;

                            case 5:
                                unitY[unit] += sign(moveSpeed);
                                unitX[unit] -= sign(moveSpeed);
                                break;

                            case 6:
                                unitX[unit] -= sign(moveSpeed);
                                break;

                            case 7:
                                unitY[unit] -= sign(moveSpeed);
                                unitX[unit] -= sign(moveSpeed);
                                break;
                        }
                        // Units closer than 26 pixels bounce off each other
                        for (int other = unit + 1; other < count; other++) {
                            if (unitState[other] < 5) {
                                int dx = abs(unitX[unit] - unitX[other]);
                                int dy = abs(unitY[unit] - unitY[other]);
                                // The two-axis test rejects far pairs before squaring. Only slots
                                // above unit are tested, so each pair is handled once per step.
                                if (dx < 26 && dy < 26 && square(dx) + square(dy) < 676) {
                                    // Both throttles reverse, both speeds drop to zero, and the
                                    // two units are nudged one pixel apart on each axis.
                                    unitDrive[unit] = -unitDrive[unit];
                                    unitDrive[other] = -unitDrive[other];
                                    unitSpeed[unit] = 0;
                                    unitSpeed[other] = 0;
                                    unitX[unit] += sign(unitX[unit] - unitX[other]);
                                    unitY[unit] += sign(unitY[unit] - unitY[other]);
                                    unitX[other] -= sign(unitX[unit] - unitX[other]);
                                    unitY[other] -= sign(unitY[unit] - unitY[other]);
                                }
                            }
                        }

                        // Rechecked after every pixel: when the tile ahead blocks, checkTerrain
                        // sets moveSpeed to 0, sign(0) is 0, and the remaining steps of this loop
                        // move nothing.
                        checkTerrain(unit);
                    }

                }
                // States 2 to 4 advance one per tick to play the hit flash. After state 4 the unit
                // goes back to 1 if it still has health, otherwise it is destroyed.
                if (unitState[unit] > 1) {
                    if (unitState[unit] < 4) {
                        unitState[unit]++;
                    } else if (unitHealth[unit] > 0) {
                        unitState[unit] = 1;
                    } else {
                        // The player's destruction only hides the radar and sets state 5;
                        // checkLevelEnd then sees state 5 and ends the game.
                        if (unit == 0) {
                            radarVisible = 0;
                        } else {
                            // random(0,3) yields 0 to 2, so one destroyed enemy in three grants a
                            // random power-up.
                            if (random(0, 3) == 2) {
                                applyPowerup();
                            }
                            countKill(unitKind[unit]);
                            // Starting the timer at 1 lets the countdown below run for this enemy;
                            // the player's timer stays 0, so the player never respawns.
                            deathTimers[unit] = 1;
                        }
                        unitState[unit] = 5;
                    }
                }
                continue;
            }
            // Destroyed units with no running timer, such as the player, are skipped.
            if (deathTimers[unit] <= 0) {
                continue;
            }
            // The timer counts to 80, then resets to 0 and respawnUnit restores the slot.
            if (deathTimers[unit] < 80) {
                deathTimers[unit]++;
            } else {
                deathTimers[unit] = 0;
                respawnUnit(unit);
            }
        }

    }

    /**
     * Kinds 0 to 3 count as tanks, 4 as batteries and 5 as soldiers, matching resultLabels;
     * checkLevelEnd weights these counts into the total.
     */
    void countKill(int kind) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                scores[0]++;
                break;

            case 4:
                scores[1]++;
                break;

            case 5:
                scores[2]++;
                break;
        }
    }

    /**
     * Samples the tile 14 pixels ahead of the unit in its direction of travel and sets moveSpeed
     * from the unit's speed and that tile. A blocking tile also stops the unit and reverses its
     * throttle.
     */
    void checkTerrain(int unit) {
        int x = unitX[unit];
        int y = unitY[unit];
        int tile = 0;
        moveSpeed = unitSpeed[unit];
        int heading;
        // When reversing, it looks behind: facing+4 masked with 7 is the opposite direction, so a
        // unit facing 1 (up-right) samples direction 5.
        if (unitSpeed[unit] < 0) {
            heading = unitFacing[unit] + 4 & 7;
        } else {
            heading = unitFacing[unit];
        }
        switch (heading) {
            case 0:
                y -= 14;
                break;

            case 1:
                y -= 14;
                x += 14;
                break;

            case 2:
                x += 14;
                break;

            case 3:
                y += 14;
                x += 14;
                break;

            case 4:
                y += 14;
                break;

            case 5:
                y += 14;
                x -= 14;
                break;

            case 6:
                x -= 14;
                break;

            case 7:
                y -= 14;
                x -= 14;
                break;
        }
        // Points outside the map's pixel area become noTile, which blocks.
        if (x < 0 || x >= mapCols * tileSize || y < 0 || y >= mapRows * tileSize) {
            tile = noTile;
        } else {
            tile = getMapTile(x / tileSize, y / tileSize);
        }
        // Tile 27 speeds up, tiles 28-34 slow down, higher tiles block
        if (tile == 27) {
            if (moveSpeed < 0) {
                moveSpeed--;
            } else if (moveSpeed > 0) {
                moveSpeed++;
            }
        } else if (tile > 27 && tile < 35) {
            // Slow tiles take one step off but never go below one, so a speed of 1 still crosses
            // them.
            if (moveSpeed < -1) {
                moveSpeed++;
            } else if (moveSpeed > 1) {
                moveSpeed--;
            }
        } else if (tile > 34) {
            moveSpeed = 0;
            unitSpeed[unit] = 0;
            // The reversed throttle makes the unit accelerate away from the obstacle on the
            // following ticks.
            unitDrive[unit] = -unitDrive[unit];
        }
        // Odd facings are diagonal and move on both axes per step, so the step count is cut to two
        // thirds: a speed of 4 gives 8/3 = 2 steps, about 2.8 pixels of travel.
        if ((unitFacing[unit] & 1) == 1) {
            moveSpeed = (moveSpeed << 1) / 3;
        }
    }

    /**
     * Advances each unit's mortar shot one phase per tick: phases 1 to 5 move it shotPower pixels
     * along its facing, phase 7 applies the blast, and after phase 9 it resets. When the player's
     * shot resets, the double-blast replay is handled here.
     */
    void updateShots() {
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            if (shotPhase[unit] <= 0) {
                continue;
            }
            if (shotPhase[unit] <= 5) {
                switch (shotFacing[unit]) {
                    case 0:
                        shotY[unit] -= shotPower[unit];
                        break;

                    case 1:
                        // Diagonal flight moves two thirds of shotPower on each axis, keeping the
                        // distance close to a straight shot; power 15 moves 10 pixels on each
                        // axis.
                        shotY[unit] -= (shotPower[unit] << 1) / 3;
                        shotX[unit] += (shotPower[unit] << 1) / 3;
                        break;

                    case 2:
                        shotX[unit] += shotPower[unit];
                        break;

                    case 3:
                        shotY[unit] += (shotPower[unit] << 1) / 3;
                        shotX[unit] += (shotPower[unit] << 1) / 3;
                        break;

                    case 4:
                        shotY[unit] += shotPower[unit];
                        break;

                    case 5:
                        shotY[unit] += (shotPower[unit] << 1) / 3;
                        shotX[unit] -= (shotPower[unit] << 1) / 3;
                        break;

                    case 6:
                        shotX[unit] -= shotPower[unit];
                        break;

                    case 7:
                        shotY[unit] -= (shotPower[unit] << 1) / 3;
                        shotX[unit] -= (shotPower[unit] << 1) / 3;
                        break;
                }
            } else if (shotPhase[unit] == 7) {
                // Explosion: damage falls off with the squared distance
                int radius = getStat(unit, 4);
                // The explosion stat read just above is the blast radius. Every unit in states 1
                // to 4 is a target, including the shooter itself.
                for (int other = 0; other < count; other++) {
                    if (unitState[other] > 0 && unitState[other] < 5) {
                        int dx = abs(shotX[unit] - unitX[other]);
                        int dy = abs(shotY[unit] - unitY[other]);
                        if (dx < radius && dy < radius) {
                            distLimit = square(radius);
                            distSum = square(dx) + square(dy);
                            if (distSum < distLimit) {
                                // Damage scales the power stat by the part of the squared radius
                                // the target's squared distance leaves unused, with both terms
                                // divided by 128 first. With radius 40 and power 30 and the target
                                // 10 pixels off on each axis: 1600 and 200 give
                                // 30*(1400>>7)/(1600>>7) = 30*10/12 = 25.
                                unitHealth[other] -= getStat(unit, 2) * (distLimit - distSum >> 7) / (distLimit >> 7);
                                // Every target hit starts its hit flash; updateUnits destroys a
                                // zero-health unit when the flash ends.
                                unitState[other] = 2;
                                if (unitHealth[other] <= 0) {
                                    unitHealth[other] = 0;
                                }
                            }
                        }
                    }
                }

            }
            shotPhase[unit]++;
            // Phase 10 is never drawn: the shot resets in the same tick it reaches it.
            if (shotPhase[unit] == 10) {
                shotPhase[unit] = 0;
                shotPower[unit] = 0;
                if (unit == 0) {
                    // With the double-blast power-up the player's shot rewinds to phase 7 once, so
                    // the same spot explodes again on the next tick, three ticks after the first
                    // blast; the second ending clears the flag.
                    if (powerTimers[2] != 0) {
                        if (blastRepeated == 0) {
                            shotPhase[0] = 7;
                            blastRepeated = 1;
                        } else {
                            blastRepeated = 0;
                            firePending = 0;
                        }
                    }
                    // The dial resets each time a player shot ends.
                    powerMeter = 0;
                }
            }
        }

    }

    /**
     * Moves every live shell 8 pixels straight or 4 on each axis diagonally, checks it against all
     * units, and frees it the tick after it hits something or after its seventh move.
     */
    void updateShells() {
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            for (int shell = 0; shell < shellsPerUnit; shell++) {
                if (shellState[unit][shell] <= 0) {
                    continue;
                }
                if (shellState[unit][shell] < 8) {
                    switch (shellDir[unit][shell]) {
                        case 0:
                            shellY[unit][shell] -= 8;
                            break;

                        case 1:
                            shellX[unit][shell] += 4;
                            shellY[unit][shell] -= 4;
                            break;

                        case 2:
                            shellX[unit][shell] += 8;
                            break;

                        case 3:
                            shellX[unit][shell] += 4;
                            shellY[unit][shell] += 4;
                            break;

                        case 4:
                            shellY[unit][shell] += 8;
                            break;

                        case 5:
                            shellX[unit][shell] -= 4;
                            shellY[unit][shell] += 4;
                            break;

                        case 6:
                            shellX[unit][shell] -= 8;
                            break;

                        case 7:
                            shellX[unit][shell] -= 4;
                            shellY[unit][shell] -= 4;
                            break;
                    }
                    hitFlag = 0;
                    for (int other = 0; other < count; other++) {
                        // A hit needs the shell within 12 pixels of a unit on both axes, and the
                        // unit must not be destroyed; the loop includes the firing unit.
                        if (abs(unitX[other] - shellX[unit][shell]) >= 12 || abs(unitY[other] - shellY[unit][shell]) >= 12 || unitState[other] >= 5) {
                            continue;
                        }
                        // Each hit costs 3 health whatever the unit, and the shell jumps to state
                        // 8 to show its impact frame.
                        unitHealth[other] -= 3;
                        shellState[unit][shell] = 8;
                        hitFlag = 1;
                        if (unitHealth[other] <= 0) {
                            unitHealth[other] = 0;
                            // A shell starts the destruction sequence only from state 1; a unit
                            // already flashing at zero health is finished by updateUnits when the
                            // flash ends.
                            if (unitState[other] == 1) {
                                unitState[other] = 2;
                            }
                        }
                        // One shell damages at most one unit.
                        break;
                    }

                    if (hitFlag == 0) {
                        shellState[unit][shell]++;
                    }
                    continue;
                }
                // State 8, reached by a hit or at the end of the range, lasts one drawn frame,
                // then the slot is free for fireShell.
                shellState[unit][shell] = 0;
            }

        }

    }

    /**
     * Drives each living enemy that has no mortar shot in flight. getDirection with the full range
     * stat picks the branch: very close (0), in range (1 to 8) or out of range (9). Every action
     * also needs small random odds scaled by difficulty, so enemies act every few ticks rather
     * than every tick.
     */
    void updateAI() {
        // Percent chance an eligible action goes ahead: 10 at difficulty 0, 30 at the default 2,
        // and 100 at 9.
        int chance = (difficulty + 1) * 10;
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 1; unit < count; unit++) {
            if (shotPhase[unit] != 0 || unitState[unit] >= 5) {
                continue;
            }
            // This call must come first: it sets scratchRange to the range stat, which the mode-2
            // and mode-0 calls below then scale.
            int dir = getDirection(unit, 1);
            if (dir == 0) {
                // Close in, about one tick in eight (times the chance) the enemy checks a third of
                // its range. Point-blank, it turns opposite the player's facing, reverses and
                // fires a shell; otherwise it fires a shell when facing the player or turns one
                // step toward them. An answer of 9 does nothing.
                if (random(0, 8) == 0 && random(0, 100) < chance) {
                    int nearDir = getDirection(unit, 2);
                    if (nearDir == 0) {
                        unitFacing[unit] = unitFacing[0] + 4 & 7;
                        unitDrive[unit] = -1;
                        fireShell(unit);
                    } else if (nearDir < 9) {
                        if (unitFacing[unit] == nearDir - 1) {
                            fireShell(unit);
                        } else {
                            // Turns the shorter way: the facing difference wrapped into 0 to 7
                            // turns anticlockwise when 4 or less, else clockwise. Facing 2 with
                            // target facing 0 gives 2, so the unit turns to 1.
                            hitFlag = unitFacing[unit] - (nearDir - 1);
                            if (hitFlag < 0) {
                                hitFlag += 8;
                            }
                            if (hitFlag <= 4) {
                                unitFacing[unit] = unitFacing[unit] + 7 & 7;
                            } else {
                                unitFacing[unit] = unitFacing[unit] + 1 & 7;
                            }
                        }
                    }
                } else if (random(0, 25) == 0 && random(0, 100) < chance) {
                    // Otherwise, about one tick in 25 it fires a mortar shot if it faces the
                    // player, or else turns one step toward them.
                    int nearDir = getDirection(unit, 2);
                    if (unitFacing[unit] == nearDir - 1) {
                        unitSpeed[unit] = 0;
                        // Power is three quarters of the Manhattan distance to the player, capped
                        // at the range, divided by five because the shot moves five times. A
                        // distance of 100 with range 140 gives min(140, 75)/5 = 15, landing about
                        // 75 pixels out.
                        shotPower[unit] = min(getStat(unit, 3), (abs(unitX[unit] - unitX[0]) + abs(unitY[unit] - unitY[0])) * 3 >> 2) / 5;
                        startShot(unit);
                    } else {
                        hitFlag = unitFacing[unit] - (nearDir - 1);
                        if (hitFlag < 0) {
                            hitFlag += 8;
                        }
                        if (hitFlag <= 4) {
                            unitFacing[unit] = unitFacing[unit] + 7 & 7;
                        } else {
                            unitFacing[unit] = unitFacing[unit] + 1 & 7;
                        }
                    }
                } else {
                    // When neither random check passes, a close enemy backs away.
                    unitDrive[unit] = -1;
                }
            } else if (dir == 9) {
                // Out of range, about one tick in three (times the chance) it heads for the
                // player, using mode 0 to triple the range for a coarse bearing. A reversing unit
                // instead turns one step either way (+1 or +7) and then drives forward.
                if (random(0, 3) == 0 && random(0, 100) < chance) {
                    int farDir = getDirection(unit, 0);
                    if (unitDrive[unit] == -1) {
                        unitFacing[unit] = unitFacing[unit] + 1 + random(0, 2) * 6 & 7;
                    } else if (farDir < 9 && farDir > 0) {
                        unitFacing[unit] = farDir - 1;
                    }
                    unitDrive[unit] = 1;
                }
            } else if (random(0, 25) == 0 && random(0, 100) < chance) {
                // In range but not close, about one tick in 25 it fires when facing the player or
                // turns one step toward them; on the other ticks it drives forward.
                if (unitFacing[unit] == dir - 1) {
                    unitSpeed[unit] = 0;
                    shotPower[unit] = min(getStat(unit, 3), (abs(unitX[unit] - unitX[0]) + abs(unitY[unit] - unitY[0])) * 3 >> 2) / 5;
                    startShot(unit);
                } else {
                    hitFlag = unitFacing[unit] - (dir - 1);
                    if (hitFlag < 0) {
                        hitFlag += 8;
                    }
                    if (hitFlag <= 4) {
                        unitFacing[unit] = unitFacing[unit] + 7 & 7;
                    } else {
                        unitFacing[unit] = unitFacing[unit] + 1 & 7;
                    }
                }
            } else {
                unitDrive[unit] = 1;
            }
        }

    }

    // Returns the direction (1-8) from the unit towards the player within the
    // current range, 0 when close, 9 when out of range.
    int getDirection(int unit, int rangeMode) {
        // Mode 2 uses a third of the range left by the previous call and mode 0 three times it;
        // only mode 1 reads the stat, so a mode-1 call must come first.
        if (rangeMode == 2) {
            scratchRange /= 3;
        } else if (rangeMode == 0) {
            scratchRange = (scratchRange << 1) + scratchRange;
        } else {
            scratchRange = getStat(unit, 3);
        }
        // Adding half the range lays a 3-by-3 grid of range-sized cells centred on the unit: 0 <
        // dx < range means the player is within half a range sideways, and the bands either side
        // reach from half a range to one and a half ranges away.
        int dx = (unitX[0] - unitX[unit]) + (scratchRange >> 1);
        int dy = (unitY[0] - unitY[unit]) + (scratchRange >> 1);
        // The result minus one is the facing that points at the player: 1 up, 3 right, 5 down, 7
        // left. With range 80 and the player 60 right and 10 above, dx is 100 and dy is 30, giving
        // 3, that is facing 2. A value exactly on a band edge matches no band and gives 9.
        if (dx > -scratchRange && dx < 0) {
            if (dy > -scratchRange && dy < 0) {
                return 8;
            }
            if (dy > 0 && dy < scratchRange) {
                return 7;
            }
            if (dy > scratchRange && dy < scratchRange << 1) {
                return 6;
            }
        } else if (dx > 0 && dx < scratchRange) {
            if (dy > -scratchRange && dy < 0) {
                return 1;
            }
            if (dy > 0 && dy < scratchRange) {
                return 0;
            }
            if (dy > scratchRange && dy < scratchRange << 1) {
                return 5;
            }
        } else if (dx > scratchRange && dx < scratchRange << 1) {
            if (dy > -scratchRange && dy < 0) {
                return 2;
            }
            if (dy > 0 && dy < scratchRange) {
                return 3;
            }
            if (dy > scratchRange && dy < scratchRange << 1) {
                return 4;
            }
        }
        return 9;
    }

    /**
     * Launches the unit's mortar shot from 7 pixels ahead of its centre along its facing. The
     * caller must set shotPower first, and phase 1 hands the shot to updateShots.
     */
    void startShot(int unit) {
        shotX[unit] = unitX[unit];
        shotY[unit] = unitY[unit];
        shotFacing[unit] = unitFacing[unit];
        switch (shotFacing[unit]) {
            case 0:
                shotY[unit] -= 7;
                break;

            case 1:
                shotY[unit] -= 7;
                shotX[unit] += 7;
                break;

            case 2:
                shotX[unit] += 7;
                break;

            case 3:
                shotY[unit] += 7;
                shotX[unit] += 7;
                break;

            case 4:
                shotY[unit] += 7;
                break;

            case 5:
                shotY[unit] += 7;
                shotX[unit] -= 7;
                break;

            case 6:
                shotX[unit] -= 7;
                break;

            case 7:
                shotY[unit] -= 7;
                shotX[unit] -= 7;
                break;
        }
        shotPhase[unit] = 1;
    }

    /**
     * Takes the first free slot of the unit's four and places the shell 14 pixels ahead along its
     * facing, outside the firing unit's 12-pixel hit box; if no slot is free, nothing fires.
     */
    void fireShell(int unit) {
        for (int shell = 0; shell < shellsPerUnit; shell++) {
            if (shellState[unit][shell] != 0) {
                continue;
            }
            shellX[unit][shell] = unitX[unit];
            shellY[unit][shell] = unitY[unit];
            shellDir[unit][shell] = unitFacing[unit];
            switch (shellDir[unit][shell]) {
                case 0:
                    shellY[unit][shell] -= 14;
                    break;

                case 1:
                    shellY[unit][shell] -= 14;
                    shellX[unit][shell] += 14;
                    break;

                case 2:
                    shellX[unit][shell] += 14;
                    break;

                case 3:
                    shellY[unit][shell] += 14;
                    shellX[unit][shell] += 14;
                    break;

                case 4:
                    shellY[unit][shell] += 14;
                    break;

                case 5:
                    shellY[unit][shell] += 14;
                    shellX[unit][shell] -= 14;
                    break;

                case 6:
                    shellX[unit][shell] -= 14;
                    break;

                case 7:
                    shellY[unit][shell] -= 14;
                    shellX[unit][shell] -= 14;
                    break;
            }
            shellState[unit][shell] = 1;
            break;
        }

    }

    /**
     * Runs each battle tick while the dial is armed. powerMeter climbs from 0 to 12, and one tick
     * after reaching 12 the dial resets and disarms, so the second FIRE press has about 13 ticks.
     */
    void advanceFireTimer() {
        if (powerMeter < 12) {
            powerMeter++;
        } else {
            powerMeter = 0;
            fireArmed = 0;
        }
    }

    /**
     * Counts the banner timer and the three power-up timers down to zero once per battle tick.
     * When the double-blast timer runs out, the replay flag is cleared.
     */
    void tickTimers() {
        if (effectTimer != 0) {
            effectTimer--;
        }
        for (int i = 0; i < 3; i++) {
            if (powerTimers[i] != 0) {
                powerTimers[i]--;
            }
        }

        if (powerTimers[2] == 0) {
            blastRepeated = 0;
        }
    }

    /**
     * Picks one of five outcomes with equal odds. lastPowerup selects the banner image shown while
     * effectTimer runs, and powerTimers index i selects the HUD icon powerupIcons[i].
     */
    void applyPowerup() {
        effectTimer = 16;
        switch (random(0, 5)) {
            case 0:
                powerTimers[0] = 200;
                lastPowerup = 2;
                break;

            case 1:
                powerTimers[1] = 200;
                lastPowerup = 1;
                break;

            case 2:
                // Heals a third of maximum health, capped at the maximum: with 140 maximum and 100
                // health, min(140, 100+46) = 140.
                unitHealth[0] = min(getStat(0, 0), unitHealth[0] + getStat(0, 0) / 3);
                lastPowerup = 3;
                break;

            case 3:
                // Bombs cap at five; the banner still shows when the count is already five.
                if (lives < 5) {
                    lives++;
                }
                lastPowerup = 0;
                break;

            case 4:
                powerTimers[2] = 200;
                lastPowerup = 4;
                break;
        }
    }

    /**
     * The game ends only when the player is destroyed; destroyed enemies respawn, so clearing the
     * map does not end it.
     */
    void checkLevelEnd() {
        if (unitState[0] == 5) {
            // Each kill type is weighted by a base value plus the map index plus the difficulty.
            // Map 1 at difficulty 2 with 3 tanks, 2 batteries and 4 soldiers gives 3*13 + 2*6 +
            // 4*5 = 71.
            scores[3] = scores[0] * (10 + mapIndex + difficulty) + scores[1] * (3 + mapIndex + difficulty) + scores[2] * (2 + mapIndex + difficulty);
            // Saved before the game-over screen, so computeRank later finds this total already in
            // the stored table.
            saveScores();
            screenState = modeGameOver;
            removeCommand(gameMenuCommand);
        }
    }

    /**
     * The airstrike's effect: each living enemy within the visible area plus a 20-pixel margin
     * takes the player's power stat as damage and starts its hit flash. The loop starts at slot 1,
     * so the player is never hit.
     */
    void applyAreaDamage() {
        for (int unit = 1; unit < unitCounts[mapIndex] + 1; unit++) {
            if (unitState[unit] >= 5 || !isOnScreen(unitX[unit], unitY[unit])) {
                continue;
            }
            unitState[unit] = 2;
            unitHealth[unit] -= getStat(0, 2);
            if (unitHealth[unit] < 0) {
                unitHealth[unit] = 0;
            }
        }

    }

    /**
     * Tests map coordinates against the camera rectangle widened by 20 pixels on each side, so
     * sprites partly off screen still draw.
     */
    boolean isOnScreen(int x, int y) {
        if (x >= cameraX - 20 && y >= cameraY - 20 && x <= cameraX + screenWidth + 20 && y <= cameraY + screenHeight + 20) {
            return true;
        } else {
            return false;
        }
    }

    int square(int n) {
        return n * n;
    }

    /**
     * Returns -1, 0 or 1.
     */
    int sign(int n) {
        return n >= 0 ? n <= 0 ? n : 1 : -1;
    }

    int abs(int n) {
        return n >= 0 ? n : -n;
    }

    /**
     * Returns a value in [low, high): random(0,3) gives 0, 1 or 2.
     */
    int random(int low, int high) {
        if (low == high) {
            return low;
        } else {
            int r = random.nextInt();
            if (r < 0) {
                r = -r;
            }
            return r % (high - low) + low;
        }
    }

    int min(int a, int b) {
        return a >= b ? b : a;
    }

    /**
     * Merges the current total into the stored top seven and writes them back to records 1 to 7 as
     * big-endian bytes. If the scores cannot be read, nothing is written; names are left for
     * saveScoreNames to shift.
     */
    void saveScores() {
        int topScores[] = loadScores();
        if (topScores == null) {
            return;
        }
        byte records[][] = new byte[7][4];
        for (int i = 0; i < 7; i++) {
            records[i][0] = (byte) (topScores[i] >> 24);
            records[i][1] = (byte) (topScores[i] >> 16);
            records[i][2] = (byte) (topScores[i] >> 8);
            records[i][3] = (byte) topScores[i];
        }

        RecordStoreHelper store = null;
        try {
            store = new RecordStoreHelper("commanders", false);
            for (int i = 0; i < 7; i++) {
                store.setRecord(i + 1, records[i]);
            }

        } catch (Exception e) {
        } finally {
            try {
                if (store == null) {
                    return;
                }
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the seven stored scores, adds the current total as an eighth, sorts all eight in
     * descending order and returns the top seven. Stored 190 to 130 in steps of 10 with a total of
     * 155 returns 190, 180, 170, 160, 155, 150, 140.
     */
    int[] loadScores() {
        int merged[] = new int[8];
        byte record[] = null;
        RecordStoreHelper store = null;
        try {
            store = new RecordStoreHelper("commanders", false);
            for (int i = 0; i < 7; i++) {
                record = store.getRecord(i + 1);
                // Each byte is masked after shifting because Java bytes are signed; without the
                // masks a byte of 128 or more would set all the higher bits.
                merged[i] = (record[0] << 24 & 0xff000000) | (record[1] << 16 & 0xff0000) | (record[2] << 8 & 0xff00) | record[3] & 0xff;
            }

            merged[7] = scores[3];
        } catch (Exception e) {
            // Any failed read returns null, which makes saveScores skip writing.
            return null;
        } finally {
            try {
                if (store == null) {
                    return null;
                }
                store.close();
            } catch (Exception e) {
            }
        }
        // Each position in turn takes the largest remaining value by swapping, so the first seven
        // end up in descending order.
        for (int j = 0; j < 7; j++) {
            for (int k = j + 1; k < 8; k++) {
                if (merged[j] < merged[k]) {
                    int swap = merged[j];
                    merged[j] = merged[k];
                    merged[k] = swap;
                }
            }

        }

        int top[] = new int[7];
        for (int i = 0; i < 7; i++) {
            top[i] = merged[i];
        }

        return top;
    }

    /**
     * Reads the scores and names and formats each line as position, trimmed name and score, such
     * as 1.AAA  190, then switches to the high-score screen. A read failure is printed and leaves
     * the earlier lines; if the store cannot be opened, the finally block returns and the screen
     * does not change.
     */
    void loadScoreNames() {
        byte record[] = null;
        RecordStoreHelper store = null;
        try {
            store = new RecordStoreHelper("commanders", false);
            for (int i = 0; i < 7; i++) {
                record = store.getRecord(i + 1);
                highScores[i] = (record[0] << 24 & 0xff000000) | (record[1] << 16 & 0xff0000) | (record[2] << 8 & 0xff00) | record[3] & 0xff;
            }

            for (int i = 0; i < 7; i++) {
                scoreLines[i] = null;
                scoreLines[i] = new String(store.getRecord(8 + i));
                scoreLines[i] = (i + 1) + "." + scoreLines[i].trim() + "  " + highScores[i];
            }

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                if (store == null) {
                    return;
                }
                store.close();
            } catch (Exception e) {
            }
        }
        screenState = modeHighScores;
        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Subtracts from 7 the number of stored scores less than or equal to the total, giving its
     * 0-based table position; 7 means it did not place and 100 that the store could not be opened.
     * saveScores has already stored the total, so with 190, 180, 170, 160, 155, 150, 140 stored
     * and 155 scored, three scores qualify and the result is 4.
     */
    public int computeRank() {
        byte record[] = null;
        int i = 0;
        int rank = 7;
        RecordStoreHelper store = null;
        try {
            store = new RecordStoreHelper("commanders", false);
            for (i = 0; i < 7; i++) {
                record = store.getRecord(i + 1);
                int score = (record[0] << 24 & 0xff000000) | (record[1] << 16 & 0xff0000) | (record[2] << 8 & 0xff00) | record[3] & 0xff;
                if (score <= scores[3]) {
                    rank--;
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (store == null) {
                    return 100;
                }
                store.close();
            } catch (Exception e) {
            }
        }
        return rank;
    }

    /**
     * Inserts playerName at position rank of name records 8 to 14, moving the lower names down one
     * and dropping the last, to mirror the score saveScores already inserted. For rank 4, position
     * 5 moves to 6, 4 moves to 5, and the player's name goes in at 4.
     */
    public void saveScoreNames(int rank) {
        byte names[][] = new byte[7][];
        byte name[] = null;
        RecordStoreHelper store = null;
        try {
            store = new RecordStoreHelper("commanders", false);
            for (int i = 0; i < 7; i++) {
                names[i] = store.getRecord(8 + i);
            }

            for (int i = 5; i > rank - 1; i--) {
                names[i + 1] = names[i];
            }

            name = playerName.getBytes();
            // Names are stored at least 10 bytes long and padded with spaces (byte 32), which
            // matches the name field's limit of 10; loadScoreNames trims the padding.
            names[rank] = new byte[Math.max(10, name.length)];
            for (int i = playerName.length(); i < names[rank].length; i++) {
                names[rank][i] = 32;
            }

            for (int i = 0; i < name.length; i++) {
                names[rank][i] = name[i];
            }

            for (int i = 0; i < 7; i++) {
                store.setRecord(i + 8, names[i]);
            }

        } catch (Exception e) {
        } finally {
            try {
                if (store == null) {
                    return;
                }
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sleeps frameDelay milliseconds, then ticks unless hideNotify has set paused. Exceptions from
     * a tick are swallowed, so the loop keeps going until running becomes false.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(frameDelay);
                if (!paused) {
                    tick();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Draws the current mode. Anchor 3 is HCENTER|VCENTER, 20 TOP|LEFT, 16|1 TOP|HCENTER and 32|8
     * BOTTOM|RIGHT, which places soft-key labels in the bottom-right corner.
     */
    public void paint(Graphics g) {
        switch (screenState) {
            case modeInit:
                drawLogo(g);
                break;

            default:
                break;

            case modeIntro:
                drawIntro(g);
                break;

            case modeInstructions:
                drawInstructions(g, instructionLines);
                break;

            case modeHighScores:
                drawHighScores(g);
                break;

            case modeMainMenu:
                drawMainMenu(g);
                break;

            case modePaused:
                drawGame(g);
                // The paused view is the frozen battle with backImage in the centre and a Back
                // label over it.
                g.drawImage(backImage, centerX, centerY, 3);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
                g.setColor(0);
                g.drawString("Back", screenWidth - 1, screenHeight - 1, 32 | 8);
                break;

            case modeLevel:
                // The level screen reuses the progress bar: ten steps, filled to difficulty+1.
                drawProgress(g, 10, difficulty + 1);
                break;

            case modeCredits:
                drawCredits(g);
                break;

            case modeTankSelect:
                drawTankSelect(g);
                break;

            case modeMapSelect:
                drawMapSelect(g);
                break;

            case modeBattle:
                drawGame(g);
                break;

            case modeStart:
                drawGame(g);
                // The countdown shows the first start image for ticks 0 to 4 and the second from
                // tick 5 on.
                if (stateTicks < 5) {
                    g.drawImage(startImages[0], centerX, centerY, 1 | 2);
                } else {
                    g.drawImage(startImages[1], centerX, centerY, 1 | 2);
                }
                break;

            case modeGameOver:
                drawGame(g);
                // Game over keeps the battlefield under the result table.
                drawStats(g);
                break;

            case modeLoading:
                drawLoadingBar(g);
                break;

            case modePauseMenu:
                drawPauseMenu(g);
                break;
        }
    }

    /**
     * Draws the 74-by-12 outline in blue (255 is 0x0000ff), then one more 4-pixel segment than on
     * the last call, each segment's red 4 lower than the one before.
     */
    void drawLoadingBar(Graphics g) {
        g.setColor(255);
        g.drawRect(23, screenHeight - 16, 73, 11);
        loadingStep++;
        for (int i = 0; i < loadingStep; i++) {
            g.setColor(0xff - (i << 2), 33, 33);
            g.fillRect(24 + (i << 2), screenHeight - 15, 4, 10);
        }

    }

    /**
     * Loads /logo.png on every paint and drops it afterwards, so the logo is not kept between
     * paints; a missing image draws nothing.
     */
    void drawLogo(Graphics g) {
        Image image = null;
        try {
            image = Image.createImage("/logo.png");
            g.drawImage(image, screenWidth >> 1, screenHeight >> 1, 3);
        } catch (Exception e) {
        }
        image = null;
    }

    /**
     * Intro animation driven by stateTicks: the red side panels fade in over ticks 2 to 4, four
     * tanks slide in from the top and bottom from tick 4, an airstrike crosses during ticks 12 to
     * 34, and from tick 36 the title shows with a blinking prompt.
     */
    void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (stateTicks) {
            case 0:
            case 1:
                g.setColor(0);
                break;

            case 2:
                g.setColor(0x990000);
                break;

            case 3:
                g.setColor(0xcc0000);
                break;

            default:
                g.setColor(0xff0000);
                break;
        }
        g.fillRect(0, 0, (screenWidth >> 1) - 35, screenHeight);
        g.fillRect((screenWidth >> 1) + 35, 0, (screenWidth >> 1) - 35, screenHeight);
        if (stateTicks > 3) {
            int left = screenWidth - 100 >> 1;
            int rise = 0;
            // Tanks travel centerY/10 pixels per tick for ten ticks and then stay at centerY; with
            // centerY 80, tick 9 puts them 40 pixels in from their edge.
            if (stateTicks < 14) {
                rise = centerY / 10 * (stateTicks - 4);
            } else {
                rise = centerY;
            }
            g.drawImage(unitImages[0][0], left + 20, screenHeight - rise, 3);
            g.drawImage(unitImages[1][0], left + 60, screenHeight - rise, 3);
            g.drawImage(unitImages[2][4], left + 40, rise, 3);
            g.drawImage(unitImages[3][4], left + 80, rise, 3);
        }
        if (stateTicks > 11 && stateTicks < 35) {
            int step = (screenHeight + 50) / 18;
            // Explosions cycle frames 0 to 3 every tick but move up only every four ticks, since
            // airstrikeTimer minus its low two bits rounds down to a multiple of 4. The step is
            // 210/18 = 11 pixels, so at airstrikeTimer 6 the centre blast sits at 188 - 5*11 =
            // 133.
            g.drawImage(explosionImages[airstrikeTimer & 3], centerX, (screenHeight + 28) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * step, 3);
            g.drawImage(explosionImages[(airstrikeTimer + 1) & 3], centerX - 40, (screenHeight + 43) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * step, 3);
            g.drawImage(explosionImages[(airstrikeTimer + 2) & 3], centerX + 40, (screenHeight + 53) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * step, 3);
            g.drawImage(bomberImage, centerX, (screenHeight + 13) - airstrikeTimer * step, 3);
            g.drawImage(bomberImage, centerX - 40, (screenHeight + 28) - airstrikeTimer * step, 3);
            g.drawImage(bomberImage, centerX + 40, (screenHeight + 38) - airstrikeTimer * step, 3);
        }
        if (stateTicks > 35) {
            g.drawImage(titleImage, centerX, 10, 16 | 1);
            // Only odd ticks draw the prompt, so it blinks at the 250 ms frame delay.
            if (stateTicks % 2 == 1) {
                g.setColor(0xffffff);
                g.drawString("Press any key", centerX, screenHeight - 1, 32 | 1);
            }
        }
    }

    /**
     * Black screen with red side panels that leave a 70-pixel dark strip down the middle, shared
     * by the menu screens.
     */
    void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        g.fillRect(0, 0, centerX - 35, screenHeight);
        g.fillRect(centerX + 35, 0, centerX - 35, screenHeight);
    }

    void drawMainMenu(Graphics g) {
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        for (int i = 0; i < mainMenuItems.length; i++) {
            if (i == menuIndex) {
                g.setColor(0x33ff33);
            } else {
                g.setColor(0xffffff);
            }
            // Items are 20 pixels apart from y 22, with the selected one in green.
            g.drawString(mainMenuItems[i], screenWidth >> 1, 22 + 20 * i, 16 | 1);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString("Select", screenWidth - 1, screenHeight - 1, 32 | 8);
    }

    void drawHighScores(Graphics g) {
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString("High scores", screenWidth >> 1, 1, 16 | 1);
        g.drawString("Back", screenWidth - 1, screenHeight - 1, 32 | 8);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        for (int i = 0; i < scoreLines.length; i++) {
            g.drawString(scoreLines[i], 0, 25 + i * 16, 20);
        }

    }

    /**
     * Backdrop plus the centred 120-by-110 panel at panelX, panelY. The title is the main-menu
     * item that led here, so menuIndex must still point at it.
     */
    void drawMenuBox(Graphics g) {
        drawBackdrop(g);
        g.setColor(0);
        g.fillRect(panelX, panelY, 120, 110);
        g.setColor(0xffffff);
        g.drawRect(panelX, panelY, 119, 109);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString(mainMenuItems[menuIndex], screenWidth >> 1, 3, 16 | 1);
        String label = null;
        if (screenState == modeLevel) {
            label = "OK";
        } else {
            label = "Back";
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString(label, screenWidth - 1, screenHeight - 1, 32 | 8);
    }

    void drawCredits(Graphics g) {
        drawMenuBox(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], screenWidth >> 1, panelY + 40 + i * 20, 16 | 1);
        }

    }

    /**
     * Shows lines[scrollIndex] to lines[scrollIndex+4] and a scroll bar, so lines needs at least
     * five entries. With 28 lines the bar is 100/24 = 4 pixels and moves 4 pixels per line, and at
     * the last position it is pinned to the bottom of the track.
     */
    void drawInstructions(Graphics g, String lines[]) {
        drawBackdrop(g);
        drawMenuBox(g);
        g.setColor(0xffffff);
        g.drawLine(screenWidth - 3, panelY + 5, screenWidth - 3, panelY + 100);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = scrollIndex; i < scrollIndex + 5; i++) {
            g.drawString(lines[i], 3, panelY + 5 + (i - scrollIndex) * 20, 20);
        }

        int barHeight = 100 / (lines.length - 4);
        if (scrollIndex < lines.length - 5) {
            g.fillRect(screenWidth - 4, panelY + 5 + scrollIndex * barHeight, 3, barHeight);
        } else {
            g.fillRect(screenWidth - 4, (panelY + 100) - barHeight, 3, barHeight);
        }
    }

    /**
     * Draws value out of steps in the 114-pixel track: each step is 114/steps pixels, and the
     * fill's green rises by 2 per column up to 255. For difficulty 2, value 3 fills 11*3-2 = 31
     * columns.
     */
    void drawProgress(Graphics g, int steps, int value) {
        drawMenuBox(g);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int stepWidth = 114 / steps;
        int y = centerY - 8;
        int width = 0;
        // The track fills in the current colour, white from drawMenuBox.
        g.fillRect(panelX + 3, y, 114, 16);
        width = stepWidth * value - 2;
        for (int x = 0; x < width; x++) {
            g.setColor(170, x <= 127 ? x << 1 : 255, 170);
            g.drawLine(panelX + 4 + x, y + 2, panelX + 4 + x, y + 13);
        }

        g.setColor(0xffffff);
        g.drawString(value + "/" + steps, 19, y + 22, 20);
    }

    /**
     * Shows the player's chosen kind, its icon and each stat scaled to 45 by maxStats. getStat
     * includes the player's bonuses, so defence shows with baseStats added.
     */
    void drawTankSelect(Graphics g) {
        int top = screenHeight - 100 >> 1;
        drawBackdrop(g);
        g.setColor(0xffffff);
        g.drawRect(0, top, screenWidth - 1, 99);
        g.setColor(39423);
        g.fillRect(1, top + 1, screenWidth - 2, 98);
        g.drawImage(unitImages[unitKind[0]][0], 20, centerY, 3);
        g.drawImage(tankIcons[unitKind[0]], centerX, top, 32 | 1);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int stat = 0; stat < statLabels.length; stat++) {
            g.drawString(statLabels[stat] + getStat(0, stat) * 45 / maxStats[stat], centerX - 20, top + 10 + stat * 18, 20);
        }

        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.drawString("Select tank", centerX, 3, 16 | 1);
        g.drawString("Select", screenWidth - 1, screenHeight - 1, 32 | 8);
        g.drawString("Menu", 0, screenHeight - 1, 4 | 32);
    }

    /**
     * Loads the selected map file on every repaint and draws it at 3 pixels per tile, centred. As
     * the only caller of loadMap, it also leaves mapTiles, mapCols and mapRows set for the battle
     * that starts from this screen.
     */
    void drawMapSelect(Graphics g) {
        drawBackdrop(g);
        mapCols = mapSizes[mapIndex][0];
        mapRows = mapSizes[mapIndex][1];
        loadMap(mapCols, mapRows);
        g.setColor(0xffffff);
        // The preview is 3*cols pixels wide, so its left edge is centerX - cols - cols/2; 15
        // columns on a 240-wide screen start at 120 - 15 - 7 = 98.
        g.drawRect((centerX - mapCols) - (mapCols >> 1) - 1, (centerY - mapRows) - (mapRows >> 1) - 1, 3 * mapCols + 1, 3 * mapRows + 1);
        int y = (centerY - mapRows) - (mapRows >> 1);
        for (int row = 0; row < mapRows; row++) {
            int x = (centerX - mapCols) - (mapCols >> 1);
            for (int col = 0; col < mapCols; col++) {
                g.setColor(mapColors[getMapTile(col, row)]);
                g.fillRect(x, y, 3, 3);
                x += 3;
            }

            y += 3;
        }

        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.drawString("Select map", centerX, 3, 16 | 1);
        g.drawString("Select", screenWidth - 1, screenHeight - 1, 32 | 8);
        g.drawString("Menu", 0, screenHeight - 1, 4 | 32);
    }

    void drawPauseMenu(Graphics g) {
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (i == pauseIndex) {
                g.setColor(0x33ff33);
            } else {
                g.setColor(0xffffff);
            }
            // Rows are 20 pixels apart from y 32, with pauseIndex highlighted.
            g.drawString(pauseMenuItems[i], screenWidth >> 1, 32 + 20 * i, 16 | 1);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString("Select", screenWidth - 1, screenHeight - 1, 32 | 8);
    }

    /**
     * Draws layers back to front: tiles, units, shots, shells, HUD, the airstrike and then the
     * power-up banner. drawMapTiles must run first because it sets cameraX and cameraY, which the
     * other layers draw against.
     */
    void drawGame(Graphics g) {
        drawMapTiles(g);
        drawUnits(g);
        drawShots(g);
        drawShells(g);
        drawHud(g);
        if (airstrikeTimer != 0) {
            drawBombIcons(g);
        }
        if (effectTimer != 0) {
            g.drawImage(powerupImages[lastPowerup], centerX, centerY, 3);
        }
    }

    /**
     * Same airstrike drawing as the intro, but the step is (160+50)/24 = 8 pixels, so at
     * airstrikeTimer 24 the centre bomber reaches 173 - 192 = -19, just off the top.
     */
    void drawBombIcons(Graphics g) {
        g.drawImage(explosionImages[airstrikeTimer & 3], centerX, (screenHeight + 28) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * ((screenHeight + 50) / 24), 3);
        g.drawImage(explosionImages[(airstrikeTimer + 1) & 3], centerX - 40, (screenHeight + 43) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * ((screenHeight + 50) / 24), 3);
        g.drawImage(explosionImages[(airstrikeTimer + 2) & 3], centerX + 40, (screenHeight + 53) - (airstrikeTimer - (airstrikeTimer & 3) + 1) * ((screenHeight + 50) / 24), 3);
        g.drawImage(bomberImage, centerX, (screenHeight + 13) - airstrikeTimer * ((screenHeight + 50) / 24), 3);
        g.drawImage(bomberImage, centerX - 40, (screenHeight + 28) - airstrikeTimer * ((screenHeight + 50) / 24), 3);
        g.drawImage(bomberImage, centerX + 40, (screenHeight + 38) - airstrikeTimer * ((screenHeight + 50) / 24), 3);
    }

    /**
     * Centres the camera on the player, clamped so it never shows past the map's edges, then draws
     * only the tiles that overlap the screen, starting at the negative sub-tile offset.
     */
    void drawMapTiles(Graphics g) {
        // (cols<<4)+(cols<<2) is cols*20, the map width in pixels.
        int mapWidth = (mapCols << 4) + (mapCols << 2);
        int mapHeight = (mapRows << 4) + (mapRows << 2);
        if (unitX[0] < centerX) {
            cameraX = 0;
        } else if (unitX[0] > mapWidth - centerX) {
            cameraX = mapWidth - screenWidth;
        } else {
            cameraX = unitX[0] - centerX;
        }
        if (unitY[0] < centerY) {
            cameraY = 0;
        } else if (unitY[0] > mapHeight - centerY) {
            cameraY = mapHeight - screenHeight;
        } else {
            cameraY = unitY[0] - centerY;
        }
        int offsetX = cameraX % tileSize;
        int offsetY = cameraY % tileSize;
        drawOffsetX = -offsetX;
        drawOffsetY = -offsetY;
        // Rows are held as offsets into mapTiles (row times mapCols), so the inner loop indexes
        // with row + col.
        int firstRow = (cameraY / tileSize) * mapCols;
        int lastRow = min(mapRows - 1, (cameraY + screenHeight) / tileSize) * mapCols;
        int firstCol = cameraX / tileSize;
        int lastCol = min(mapCols - 1, (cameraX + screenWidth) / tileSize);
        for (int row = firstRow; row <= lastRow; row += mapCols) {
            for (int col = firstCol; col <= lastCol; col++) {
                g.drawImage(tileImages[mapTiles[row + col]], drawOffsetX, drawOffsetY, 20);
                drawOffsetX += tileSize;
            }

            drawOffsetX = -offsetX;
            drawOffsetY += tileSize;
        }

    }

    /**
     * Draws each on-screen unit: the wreck frame for destroyed units, otherwise the facing frame,
     * a hit-flash overlay in states 2 to 4 and a marker above it. Enemies also get a health bar 20
     * pixels wide at full health.
     */
    void drawUnits(Graphics g) {
        // The camera is folded into these offsets: the bar sits 10 pixels left of and 15 below the
        // unit's centre, and the marker 18 above it.
        int barOffsetX = cameraX + 10;
        int barOffsetY = cameraY - 15;
        int markerOffsetY = cameraY + 18;
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            if (isOnScreen(unitX[unit], unitY[unit])) {
                if (unitState[unit] == 5) {
                    g.drawImage(unitImages[unitKind[unit]][8], unitX[unit] - cameraX, unitY[unit] - cameraY, 3);
                } else if (unitState[unit] > 0 && unitState[unit] < 5) {
                    g.drawImage(unitImages[unitKind[unit]][unitFacing[unit]], unitX[unit] - cameraX, unitY[unit] - cameraY, 3);
                    if (unitState[unit] > 1) {
                        g.drawImage(hitImages[unitState[unit] - 2], unitX[unit] - cameraX, unitY[unit] - cameraY, 3);
                    }
                    if (unit > 0) {
                        int barX = unitX[unit] - barOffsetX;
                        int barY = unitY[unit] - barOffsetY;
                        // health*20 over the maximum: 45 of 90 health gives 10 pixels.
                        int barWidth = ((unitHealth[unit] << 4) + (unitHealth[unit] << 2)) / getStat(unit, 0);
                        g.drawImage(healthBarBack, barX, barY, 20);
                        g.setColor(0xff0000);
                        g.fillRect(barX + 1, barY + 1, barWidth, 3);
                        g.drawImage(healthBarImages[1], unitX[unit] - cameraX, unitY[unit] - markerOffsetY, 3);
                    } else {
                        g.drawImage(healthBarImages[0], unitX[unit] - cameraX, unitY[unit] - markerOffsetY, 3);
                    }
                }
            }
        }

    }

    /**
     * Flying phases 1 to 5 pick shot frames 0, 1, 2, 2, 1; later phases draw the explosion
     * instead.
     */
    void drawShots(Graphics g) {
        int frame = 0;
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            if (shotPhase[unit] <= 0 || !isOnScreen(shotX[unit], shotY[unit])) {
                continue;
            }
            if (shotPhase[unit] <= 5) {
                frame = 0;
                switch (shotPhase[unit]) {
                    case 2:
                    case 5:
                        frame++;
                        break;

                    case 3:
                    case 4:
                        frame += 2;
                        break;
                }
                g.drawImage(shotImages[frame], shotX[unit] - cameraX, shotY[unit] - cameraY, 3);
            } else {
                drawExplosion(g, unit);
            }
        }

    }

    void drawShells(Graphics g) {
        int count = unitCounts[mapIndex] + 1;
        for (int unit = 0; unit < count; unit++) {
            for (int shell = 0; shell < shellsPerUnit; shell++) {
                if (shellState[unit][shell] <= 0 || !isOnScreen(shellX[unit][shell], shellY[unit][shell])) {
                    continue;
                }
                // State >> 3 picks the frame: 0 for the moving states 1 to 7 and 1 for the impact
                // state 8.
                g.drawImage(shellImages[shellState[unit][shell] >> 3], shellX[unit][shell] - cameraX, shellY[unit][shell] - cameraY, 3);
            }

        }

    }

    /**
     * Each family has its own four explosion frames for phases 6 to 9: kinds 0 and 2 use frames 0
     * to 3, kinds 1 and 3 use 4 to 7, and kinds 4 and 5 use 8 to 11.
     */
    void drawExplosion(Graphics g, int unit) {
        int frame = 0;
        switch (unitKind[unit]) {
            case 1:
            case 3:
                frame = shotPhase[unit] - 2;
                break;

            case 0:
            case 2:
                frame = shotPhase[unit] - 6;
                break;

            case 4:
            case 5:
                frame = shotPhase[unit] + 2;
                break;
        }
        g.drawImage(explosionImages[frame], shotX[unit] - cameraX, shotY[unit] - cameraY, 3);
    }

    /**
     * Two 40-pixel bars along the bottom, the power dial above the player's health, plus the
     * weapon icon, radar, bomb icons and active power-up icons.
     */
    void drawHud(Graphics g) {
        int powerY = screenHeight - 16;
        int healthY = powerY + 8;
        g.drawImage(hudButtons[0], 2, powerY, 20);
        g.drawImage(hudButtons[1], 2, healthY, 20);
        g.drawImage(hudIcon, 35, powerY, 20);
        g.drawImage(hudIcon, 35, healthY, 20);
        g.setColor(255);
        // (m<<5)+(m<<3) is m*40, so a full dial of 12 fills 40 pixels and 6 fills 20; the health
        // bar below scales the same way against maximum health.
        g.fillRect(36, powerY + 1, ((powerMeter << 5) + (powerMeter << 3)) / 12, 5);
        g.setColor(65280);
        g.fillRect(36, healthY + 1, ((unitHealth[0] << 5) + (unitHealth[0] << 3)) / getStat(0, 0), 5);
        g.drawImage(weaponImages[fireMode], screenWidth - 39, powerY, 20);
        if (radarVisible != 0) {
            // The radar sits at the top right at one pixel per tile: its box is mapCols+4 wide,
            // and each unit shows at its tile position, with the player drawn last so it stays on
            // top.
            int radarX = (screenWidth - 5) - mapCols;
            int count = unitCounts[mapIndex] + 1;
            drawBox(g, radarX - 2, 3, mapCols + 4, mapRows + 4);
            for (int unit = 1; unit < count; unit++) {
                if (unitState[unit] < 5) {
                    g.drawImage(radarImages[1], radarX + unitX[unit] / tileSize, 5 + unitY[unit] / tileSize, 3);
                }
            }

            g.drawImage(radarImages[0], radarX + unitX[0] / tileSize, 5 + unitY[0] / tileSize, 3);
        }
        for (int i = 0; i < lives; i++) {
            g.drawImage(lifeImage, 3 + 15 * i, 3, 20);
        }

        for (int i = 0; i < 3; i++) {
            if (powerTimers[i] != 0) {
                g.drawImage(powerupIcons[i], 3, (screenHeight - 50) + 10 * i, 20);
            }
        }

    }

    void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Result table centred on screen: four 20-pixel rows, each split into a 60-pixel label column
     * and a 60-pixel value column.
     */
    void drawStats(Graphics g) {
        int x = screenWidth - 120 >> 1;
        int y = screenHeight - boxHeight >> 1;
        drawBox(g, x, y, 120, boxHeight);
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            g.drawLine(x, y + 20 * (i + 1), x + 120, y + 20 * (i + 1));
        }

        g.drawLine(x + 60, y, x + 60, y + boxHeight);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < 4; i++) {
            g.drawString(resultLabels[i], x + 30, y + 5 + i * 20, 16 | 1);
            g.drawString("" + scores[i], x + 90, y + 5 + i * 20, 16 | 1);
        }

    }

    /**
     * Handles input per mode. Soft keys are matched by raw keyCode and everything else by game
     * action; a mode's soft-key check and its action switch both run on the same press unless a
     * case returns first.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (screenState) {
            case modeIntro:
                // Keys are ignored until the title stage of the intro.
                if (stateTicks <= 35) {
                    break;
                }
                stateTicks = 0;
                frameDelay = 250;
                screenState = modeMainMenu;
                repaint(0, 0, screenWidth, screenHeight);
                // The title image is released on leaving the intro; only the modeInit tick enters
                // the intro, so it never shows again.
                titleImage = null;
                break;

            case modeInstructions:
                if (keyCode == keySoftRight) {
                    screenState = modeMainMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                switch (action) {
                    default:
                        break;

                    case UP:
                        if (scrollIndex > 0) {
                            scrollIndex--;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case DOWN:
                        if (scrollIndex < instructionLines.length - 5) {
                            scrollIndex++;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;

            case modeHighScores:
            case modeCredits:
                if (keyCode == keySoftRight) {
                    screenState = modeMainMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;

            case modeTankSelect:
                if (keyCode == keySoftRight || action == FIRE) {
                    stateTicks = 0;
                    // mapIndex restarts at 0 each time the map screen opens.
                    mapIndex = 0;
                    screenState = modeMapSelect;
                    repaint(0, 0, screenWidth, screenHeight);
                    break;
                }
                if (keyCode == keySoftLeft) {
                    stateTicks = 0;
                    mapIndex = 0;
                    screenState = modeMainMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                switch (action) {
                    default:
                        break;

                    case LEFT:
                        // The tank choice wraps within kinds 0 to 3; adding 3 and masking steps
                        // back, so 0 goes to 3.
                        unitKind[0] = unitKind[0] + 3 & 3;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case RIGHT:
                        unitKind[0] = unitKind[0] + 1 & 3;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;

            case modeMainMenu:
                if (keyCode == keySoftRight || action == FIRE) {
                    switch (menuIndex) {
                        case 0:
                            screenState = modeTankSelect;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;

                        case 1:
                            screenState = modeLevel;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;

                        case 2:
                            // loadScoreNames switches screens and repaints on its own; returning
                            // skips the up/down handling below.
                            loadScoreNames();
                            return;

                        case 3:
                            screenState = modeInstructions;
                            scrollIndex = 0;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;

                        case 4:
                            screenState = modeCredits;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;

                        case 5:
                            midlet.destroyApp(true);
                            break;
                    }
                }
                switch (action) {
                    default:
                        break;

                    case UP:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case DOWN:
                        if (menuIndex < mainMenuItems.length - 1) {
                            menuIndex++;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;

            case modeMapSelect:
                if (keyCode == keySoftRight || action == FIRE) {
                    // resetGame uses the mapIndex chosen here and the tiles the preview has just
                    // loaded, and the start countdown follows.
                    resetGame();
                    screenState = modeStart;
                    stateTicks = 0;
                } else if (keyCode == keySoftLeft) {
                    stateTicks = 0;
                    mapIndex = 0;
                    screenState = modeMainMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                switch (action) {
                    default:
                        break;

                    case LEFT:
                        // Adding 8 before subtracting keeps the modulo non-negative, so map 0
                        // steps back to 7.
                        mapIndex = ((mapIndex + 8) - 1) % 8;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case RIGHT:
                        mapIndex = (mapIndex + 1) % 8;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;

            case modeGameOver:
                // Keys do nothing for the first nine game-over ticks.
                if (stateTicks > 8) {
                    selectedSlot = computeRank();
                    // A total that places (0 to 6) opens the name form, which is built once and
                    // reused, with its listener set on it. A result of 7, or 100 from a store
                    // failure, goes back to the main menu.
                    if (selectedSlot < 7) {
                        if (nameForm == null) {
                            nameForm = new Form("Input your name");
                            nameField = new TextField("", "", 10, TextField.ANY);
                            nameForm.append(nameField);
                            nameListener = new OkCommandListener(nameForm, this);
                            nameForm.setCommandListener(nameListener);
                        }
                        // The label shows the 1-based position and the score.
                        nameField.setLabel("No. " + (selectedSlot + 1) + " : " + scores[3] + " points");
                        display.setCurrent(nameForm);
                        frameDelay = 250;
                        return;
                    }
                    screenState = modeMainMenu;
                    stateTicks = 0;
                    frameDelay = 250;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;

            case modeBattle:
                if (keyCode == keySoftRight || keyCode == keySoftLeft) {
                    screenState = modePauseMenu;
                    pauseIndex = 0;
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (keyCode == KEY_NUM1) {
                    // Switching to shells disarms the dial and empties it.
                    if (fireMode == 0) {
                        fireArmed = 0;
                        powerMeter = 0;
                        fireMode = 1;
                    } else {
                        fireMode = 0;
                    }
                } else if (keyCode == KEY_NUM3) {
                    // Spends a bomb and starts the airstrike; tick then freezes the simulation
                    // until it finishes.
                    if (lives > 0) {
                        lives--;
                        airstrikeTimer = 1;
                    }
                }
                // Steering and firing are locked while the player is destroyed or an airstrike
                // plays; the mode keys above still work.
                if (unitState[0] < 5 && airstrikeTimer == 0) {
                    switch (action) {
                        case LEFT:
                            unitFacing[0] = unitFacing[0] + 7 & 7;
                            break;

                        case RIGHT:
                            unitFacing[0] = unitFacing[0] + 1 & 7;
                            break;

                        case UP:
                            // The throttle moves one notch per press, so from reverse one UP press
                            // coasts to a stop and a second drives forward.
                            if (unitDrive[0] < 1) {
                                unitDrive[0]++;
                            }
                            break;

                        case DOWN:
                            if (unitDrive[0] > -1) {
                                unitDrive[0]--;
                            }
                            break;

                        case FIRE:
                            if (shotPhase[0] == 0) {
                                if (fireMode == 0) {
                                    // First press arms the power dial, second press fires
                                    if (fireArmed == 0) {
                                        fireArmed = 1;
                                    } else {
                                        fireArmed = 0;
                                        unitSpeed[0] = 0;
                                        // Power grows with the dial, range*(meter+2)/12, spread
                                        // over five moves. A range of 140 with the meter at 10
                                        // gives 140*12/12/5 = 28 per move, 140 pixels in all.
                                        shotPower[0] = (getStat(0, 3) * (powerMeter + 2)) / 12 / 5;
                                        firePending = 0;
                                        startShot(0);
                                    }
                                } else {
                                    fireShell(0);
                                }
                            } else {
                                firePending = 1;
                            }
                            break;
                    }
                }
                break;

            case modePaused:
                if (keyCode == keySoftRight) {
                    screenState = modePauseMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;

            case modeLevel:
                if (keyCode == keySoftRight) {
                    screenState = modeMainMenu;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                switch (action) {
                    default:
                        break;

                    case LEFT:
                        if (difficulty > 0) {
                            difficulty--;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case RIGHT:
                        // Difficulty runs from 0 to 9 and shows as 1 to 10.
                        if (difficulty < 9) {
                            difficulty++;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;

            case modePauseMenu:
                if (keyCode == keySoftRight || action == FIRE) {
                    switch (pauseIndex) {
                        case 0:
                            // Pause shows the frozen battle; tick has no case for it, so nothing
                            // moves until Back returns here.
                            screenState = modePaused;
                            repaint(0, 0, screenWidth, screenHeight);
                            return;

                        case 1:
                            // Resume returns to battle with frameDelay still at the 20 ms set when
                            // the countdown ended.
                            screenState = modeBattle;
                            return;

                        case 2:
                            // Restart replays the same map and tank with a fresh resetGame and
                            // countdown.
                            resetGame();
                            screenState = modeStart;
                            frameDelay = 250;
                            stateTicks = 0;
                            return;

                        case 3:
                            // Going back to the menu restores the 250 ms menu delay.
                            frameDelay = 250;
                            screenState = modeMainMenu;
                            repaint(0, 0, screenWidth, screenHeight);
                            return;

                        case 4:
                            midlet.destroyApp(true);
                            break;
                    }
                }
                switch (action) {
                    default:
                        break;

                    case UP:
                        if (pauseIndex > 0) {
                            pauseIndex--;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;

                    case DOWN:
                        if (pauseIndex < pauseMenuItems.length - 1) {
                            pauseIndex++;
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                }
                break;
        }
    }

    /**
     * One game-thread step for the current mode; modes without a case here change only through
     * keyPressed.
     */
    void tick() {
        switch (screenState) {
            case modeInit:
                repaint(0, 0, screenWidth, screenHeight);
                try {
                    // Shows the logo for a second, then loads every image on this thread while the
                    // loading bar paints. The intro starts only after loading, because it draws
                    // unit and explosion images.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                screenState = modeLoading;
                loadImages();
                screenState = modeIntro;
                stateTicks = 0;
                return;

            case modeIntro:
                // The intro runs at 100 ms per tick from tick 3 to 34, then goes back to 250 ms
                // for the blinking title.
                if (stateTicks == 3) {
                    frameDelay = 100;
                } else if (stateTicks == 35) {
                    frameDelay = 250;
                }
                if (stateTicks > 11) {
                    airstrikeTimer++;
                }
                repaint(0, 0, screenWidth, screenHeight);
                stateTicks++;
                return;

            case modeBattle:
                // Order per tick: timers, AI decisions, movement, shots, shells, the dial, then
                // the end check. All of it waits while an airstrike plays.
                if (airstrikeTimer == 0) {
                    tickTimers();
                    updateAI();
                    updateUnits();
                    updateShots();
                    updateShells();
                    if (fireArmed == 1) {
                        advanceFireTimer();
                    }
                    checkLevelEnd();
                }
                repaint(0, 0, screenWidth, screenHeight);
                // serviceRepaints paints this frame before the airstrike counter advances.
                serviceRepaints();
                if (airstrikeTimer > 0) {
                    // The airstrike lasts 24 ticks, and its damage lands when the counter resets.
                    if (airstrikeTimer < 24) {
                        airstrikeTimer++;
                    } else {
                        airstrikeTimer = 0;
                        applyAreaDamage();
                    }
                    repaint(0, 0, screenWidth, screenHeight);
                }
                return;

            case modeStart:
                repaint(0, 0, screenWidth, screenHeight);
                // Eleven countdown ticks at 250 ms, then the battle at 20 ms per tick.
                if (stateTicks > 9) {
                    screenState = modeBattle;
                    stateTicks = 0;
                    frameDelay = 20;
                } else {
                    stateTicks++;
                }
                return;

            case modeGameOver:
                // Units keep updating after game over so hit flashes and destruction finish, while
                // AI, shots and shells stay frozen.
                updateUnits();
                repaint(0, 0, screenWidth, screenHeight);
                stateTicks++;
                return;
        }
    }

    /**
     * Called when the canvas leaves the screen; run skips ticks until showNotify clears the flag.
     */
    public void hideNotify() {
        paused = true;
    }

    public void showNotify() {
        paused = false;
    }
}
