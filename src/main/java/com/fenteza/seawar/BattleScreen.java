package com.fenteza.seawar;

import com.fenteza.sprite.Container;
import com.fenteza.sprite.OptionList;
import com.fenteza.sprite.Sprite;
import com.fenteza.sprite.TiledLayer;
import com.fenteza.ui.io.RingBuffer;
import com.fenteza.ui.io.StringScanner;
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the map battle. It loads every resource in steps, keeps one Battle per unit and indexes
 * them by cell, and draws the map through a back buffer. It moves through numbered phases held in
 * phase. Units below enemyCount are the ones the enemy turn works through; units from enemyCount on
 * are the ones checked when a player turn starts.
 */
public class BattleScreen {

    private static final String resourcePath = "/com/fenteza/seawar/resource/";
    private static final String teamSelectTitle = "部队选择";
    private static final String enemyTeamSelectTitle = "敌方部队选择";
    private static final String weaponSelectTitle = "武器选择";
    private static final String aircraftSelectTitle = "飞机选择";
    private static final String altitudeSelectTitle = "高度选择";
    private static final String okLabel = "确定";
    private static final String cancelLabel = "放弃";
    private static final String noWeaponText = "没有可以使用的武器";
    private static final String noAircraftText = "没有可以使用的飞机";
    private static final String noActionText = "没有行动力";
    private static final String gameOverText = "游戏结束";
    private static final String loadingText = "正在加载游戏，请稍候...";
    private static final byte cellSize = 10;
    // direction codes
    public final byte dirNorthEast = 0;
    public final byte dirNorthWest = 1;
    public final byte dirSouthWest = 2;
    public final byte dirSouthEast = 3;
    public final byte dirNorth = 4;
    public final byte dirWest = 5;
    public final byte dirSouth = 6;
    public final byte dirEast = 7;
    public final byte dirNone = 8;
    // selector menu marks
    public final byte resultAltitude = -7;
    public final byte resultAircraft = -6;
    public final byte resultWeapon = -5;
    public final byte resultEnemyTeam = -4;
    public final byte resultTeam = -3;
    public final byte resultBack = -2;
    public final byte resultNone = -1;
    private final byte hudMargin = 20;
    private final byte minRange = 1;
    private final byte textLineLength = 13;
    private final byte paddingX = 5;
    private final byte paddingY = 5;
    private final byte barWidth = 127;
    private final byte barHeight = 15;
    private final byte wipeHeight = 45;
    private final byte lineSpacing = 20;
    private final byte topRow = 20;
    private final byte margin = 20;
    // map size in cells and tile size in pixels
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    // raw parsed game data
    private Player[] unitClasses = null;
    private Battle[] units = null;
    private Event[] weapons = null;
    private byte[][] terrain = null;
    private TextPage[] introPages = null;
    // unit lookup index — maps a flattened cell key (Integer(row*mapCols+col))
    // to the Vector of units currently on that cell
    private Hashtable cellUnitMap = null;
    // units whose sprite needs repositioning; their sprite positions are
    // recomputed at the start of paintScene()
    private Vector pendingUpdates = null;
    private TextPage helpPage = null;
    private Image titleImage = null;
    private Image logoImage = null;

    // battle screen elements
    private Sprite cursorSprite = null;
    private Container unitLayer = null;
    private TiledLayer terrainLayerEven = null;
    private TiledLayer terrainLayerOdd = null;
    private TiledLayer shadowLayerEven = null;
    private TiledLayer shadowLayerOdd = null;
    private Sprite compassSprite = null;
    private Container mapLayer = null;

    // menu screen elements
    private OptionList actionMenu = null;
    private OptionList selectMenu = null;

    private int menuMode;
    private Container menuLayer = null;

    // animation sprites
    private Sprite explosionSprite = null;
    private Sprite attackerSprite = null;
    private Sprite targetSprite = null;
    private Container effectsLayer = null;
    private Container fadeLayer = null;
    // sound loaded by loadSound()
    private Sound sound = null;
    // game state pointers
    private Battle currentUnit = null;
    private Battle targetUnit = null;
    /** unit selected for deployment/loading from a carrier */
    private Battle movingUnit = null;
    private Slot currentWeapon = null;
    // temporary collections used during range calculation and target selection
    /** units found on a tile that could be acted upon */
    private Vector candidateUnits = null;
    private Vector candidateWeapons = null;
    /** cells reachable within the last range flood-fill */
    private Vector reachableCells = null;
    // double buffering
    private Image backBuffer;
    /**
     * Static, so every BattleScreen instance shares this back-buffer Graphics. updateMapView
     * paints into it and needs it non-null; releaseGraphics sets it to null.
     */
    private static Graphics backGraphics = null;

    /** view offset before the last scroll, used to detect when the map must be redrawn */
    private int prevViewX;
    private int prevViewY;
    /** view offset — top-left pixel coordinate of the visible map region */
    private int viewX;
    private int viewY;
    private int screenWidth;
    private int screenHeight;
    // map dimensions in pixels
    private int mapPixelWidth;
    private int mapPixelHeight;
    // cursor position in map-cell coordinates
    private int cursorCol;
    private int cursorRow;
    // saved cursor state used to restore position after a move is cancelled
    private int savedCol;
    private int savedRow;
    private byte savedDir;
    // scroll edge margins
    private int scrollMarginX;
    private int scrollMarginY;
    /**
     * animFrame and animY are shared scratch values. Loading progress, intro page index and
     * scroll, animation frame counters, flood-fill ring counts and damage estimates all reuse
     * them, so starting one of these overwrites the others' values.
     */
    private int animFrame;
    private int animY;
    // direction of remaining travel while auto-walking to a target tile
    private int moveDx;
    private int moveDy;
    // damage accumulator used during fire animations
    private int attackDamage;
    private boolean loaded;
    // turn management: 0 = player side, 1 = enemy side
    private int turnSide;

    /** cumulative elapsed game turns */
    private int turnCount;
    /**
     * aiColumns is the number of grid columns in the ai file. enemyCount is the number of grid
     * rows, and it also splits the units walked by the enemy turn (below it) from those looked for
     * at the start of a player turn (from it on).
     */
    private int aiColumns;
    private int enemyCount;
    private int currentUnitIndex;
    private RingBuffer pathQueue;
    private int[] menuIndices;
    private String[] menuLabels;
    private StringScanner dataReader;
    // game phase FSM
    byte phase;
    boolean repaintNeeded;

    /**
     * tileW and tileH are the tile size in pixels; marginCols and marginRows are the scroll
     * margins in whole tiles. Nothing is loaded here apart from the logo; loadStep does the rest.
     */
    public BattleScreen(int tileW, int tileH, int screenW, int screenH,
            int marginCols, int marginRows) {
        unitLayer = null;
        terrainLayerEven = null;
        terrainLayerOdd = null;
        shadowLayerEven = null;
        shadowLayerOdd = null;
        compassSprite = null;
        mapLayer = null;
        menuLayer = null;
        explosionSprite = null;
        attackerSprite = null;
        targetSprite = null;
        effectsLayer = null;
        fadeLayer = null;
        sound = null;
        movingUnit = null;
        currentWeapon = null;
        reachableCells = null;
        backBuffer = null;
        pathQueue = null;

        // cache tile dimensions and allocate frequently-used collections
        tileWidth = tileW;
        tileHeight = tileH;
        cellUnitMap = new Hashtable();
        pendingUpdates = new Vector();
        reachableCells = new Vector();
        candidateUnits = new Vector();
        candidateWeapons = new Vector();
        // 882 equals 2 × (20 + 1)², the capacity the flood-fills ask for at a range of 20. Each
        // fill calls setCapacity again for its own range.
        pathQueue = new RingBuffer(882);
        // Selector menus are built in these two arrays, so a tile, a weapon list or a hold can
        // offer at most 20 entries.
        menuIndices = new int[20];
        menuLabels = new String[20];
        dataReader = new StringScanner();

        // initialise cursor and viewport
        cursorCol = 5;
        cursorRow = 6;
        savedCol = 0;
        savedRow = 0;
        savedDir = 0;
        // The view starts one tile in from the map origin; scrollView later keeps it at least half
        // a tile in.
        viewX = tileWidth;
        viewY = tileHeight;
        screenWidth = screenW;
        screenHeight = screenH;
        // The margins are stored in pixels: marginCols whole tiles from each side.
        scrollMarginX = marginCols * tileW;
        scrollMarginY = marginRows * tileH;
        loaded = false;

        // prepare the off-screen buffer and the splash-screen logo
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        try {
            logoImage = Image.createImage(resourcePath + "logo.png");
        } catch (IOException unused) {
        }
        turnSide = 0;
        turnCount = 0;
        animY = -1;        // starts at -1 so the first loadStep() call shows the progress bar outline
    }

    /**
     * Advances the asset-loading sequence by one step. The first call draws the
     * loading text and the progress bar outline; the following calls load the
     * map, weapons, unit types, units, menus, AI, intro text and help text and
     * finally set up the layers. Every call fills the progress bar.
     *
     * @param g graphics context for drawing the loading screen
     */
    public void loadStep(Graphics g) {
        try {
            int barY = 170;  // progress bar y position

            // animY counts the loading step here, and later steps depend on earlier ones. Unit
            // types resolve weapon indices (1 before 2). Units need the types and mapCols for
            // their cell keys (0 and 2 before 3). The ai file fills arrays on the units (3 before
            // 6). Step 9 builds layers from the terrain, the menus and the unit sprites. Step 5
            // and any step past 9 load nothing.
            switch (animY) {
                case -1:
                    animFrame = 0;
                    g.setColor(0, 0, 0);
                    g.drawString(loadingText,
                            (screenWidth - g.getFont().stringWidth(loadingText)) / 2,
                            barY - g.getFont().getHeight() - paddingY, Graphics.LEFT | Graphics.TOP);
                    g.drawRect((screenWidth - barWidth) / 2 - 2, barY - 2, barWidth + 4, barHeight + 4);
                    break;

                case 4:
                    loadMenus(resourcePath + "structure", resourcePath + "menu");
                    break;

                case 6:
                    loadAi(resourcePath + "ai");
                    break;

                case 7:
                    loadIntroPages(resourcePath + "intro");
                    break;

                case 8:
                    loadHelpText(resourcePath + "help");
                    break;

                case 9:
                    setupLayers();
                    setupMenuLayers();
                    hideBattleUi();
                    updateMapView();
                    loaded = true;
                    break;

                case 0:
                    loadMap(resourcePath + "map");
                    break;

                case 1:
                    loadWeapons(resourcePath + "weapon");
                    break;

                case 2:
                    loadUnitClasses(resourcePath + "type");
                    break;

                case 3:
                    loadUnits(resourcePath + "unit");
                    break;

                default:
                    break;
            }

            // advance progress-bar fill: steps 0–9 map to 0%–90%
            animFrame = (animY * 100) / 10;
            // Example: after step 4 animFrame is 40, and drawProgressBar fills 127 * 40 / 100 = 50
            // pixels. On the first call animY is -1, which gives -10, so no fill is drawn yet.
            drawProgressBar(g, barY);
            animY++;

        } catch (IOException ex) {
            // An exception skips animY++, so the failed step number is printed and the next call
            // runs the same step again.
            System.out.println(animY);
            ex.printStackTrace();
        }
    }

    /**
     * Parses an AI grid definition file, assigning AI codes and unit references to each unit.
     *
     * @param path resource path to the ai file
     * @throws java.io.IOException on resource read failure
     */
    private void loadAi(String path) throws IOException {
        // The grid rows are the first enemyCount units, which step 3 must already have created.
        dataReader.setText(readTextResource(path));
        aiColumns = dataReader.nextInt();
        enemyCount = dataReader.nextInt();
        // allocate per-unit AI code and unit arrays
        for (int i = 0; i < enemyCount; i++) {
            units[i].aiCodes = new byte[aiColumns];
            units[i].aiUnits = new Battle[aiColumns];
        }
        // populate grid entries; value 3 = same entry as the previous column
        for (int col = 0; col < aiColumns; col++) {
            for (int row = 0; row < enemyCount; row++) {
                units[row].aiCodes[col] = dataReader.nextByte();
                // Entries are read column by column: for each column, one byte and one int per
                // unit row. The int is -1 to leave the aiUnits slot null, or otherwise an index
                // into units. Example: byte 1 with int 4 stores 1 and units[4].
                animFrame = dataReader.nextInt();
                // In column 0 a 3 would read column -1 and throw, so the first column must not
                // hold it.
                if (units[row].aiCodes[col] == 3) {
                    units[row].aiCodes[col] = units[row].aiCodes[col - 1];
                    units[row].aiUnits[col] = units[row].aiUnits[col - 1];
                } else if (animFrame != -1) {
                    units[row].aiUnits[col] = units[animFrame];
                }
            }
        }
    }

    /**
     * Parses the multi-page intro/story screen text into TextPage objects.
     *
     * @param path resource path to the intro file
     * @throws java.io.IOException on resource read failure
     */
    private void loadIntroPages(String path) throws IOException {
        dataReader.setText(readTextResource(path));
        // Per page the file gives the map column (stored in col) and row (stored in row)
        // that the cursor travels to before the page scrolls, followed by the page text.
        introPages = new TextPage[dataReader.nextInt()];
        for (int page = 0; page < introPages.length; page++) {
            introPages[page] = new TextPage();
            introPages[page].col = dataReader.nextInt();
            introPages[page].row = dataReader.nextInt();
            // word-wrap the page body text to textLineLength characters per line
            String pageText = dataReader.nextToken();
            int totalLen = pageText.length();
            // lineCount is length / 13 + 1. Example: 30 characters give three lines of
            // 13, 13 and 4. Exactly 26 give three lines, the last one empty. An empty text gives a
            // single empty line.
            introPages[page].lineCount = totalLen / textLineLength + 1;
            introPages[page].lines = new String[introPages[page].lineCount];
            int lineIdx = 0;
            while (lineIdx < introPages[page].lineCount - 1) {
                introPages[page].lines[lineIdx] =
                        pageText.substring(0, textLineLength);
                pageText = pageText.substring(textLineLength, pageText.length());
                lineIdx++;
            }
            introPages[page].lines[lineIdx] = pageText;
        }
    }

    /**
     * Parses the in-game help text into a multi-line TextPage.
     *
     * @param path resource path to the help file
     * @throws java.io.IOException on resource read failure
     */
    private void loadHelpText(String path) throws IOException {
        dataReader.setText(readTextResource(path));
        // word-wrap the help text to textLineLength characters per line
        String helpText = dataReader.nextToken();
        int totalLen = helpText.length();
        helpPage = new TextPage();
        // Same split as the intro pages: 13 characters per line by position, with no regard for
        // word boundaries. Example: a 40-character text gives lines of 13, 13, 13 and 1.
        helpPage.lineCount = totalLen / textLineLength + 1;
        helpPage.lines = new String[helpPage.lineCount];
        int lineIdx = 0;
        while (lineIdx < helpPage.lineCount - 1) {
            helpPage.lines[lineIdx] = helpText.substring(0, textLineLength);
            helpText = helpText.substring(textLineLength, helpText.length());
            lineIdx++;
        }
        helpPage.lines[lineIdx] = helpText;
    }

    /**
     * Loads a sound resource (Nokia sound format 5) from the JAR. Paths
     * starting with "http" are skipped.
     *
     * @param path resource path to the sound file
     * @throws java.io.IOException on resource read failure
     */
    private void loadSound(String path) throws IOException {
        if (!path.startsWith("http")) {
            InputStream midStream = getClass().getResourceAsStream(path);
            // The data goes into a fixed 1596-byte array filled by one read() call, and the Sound
            // is built from the whole array with format code 5.
            byte[] midData = new byte[1596];
            midStream.read(midData);
            sound = new Sound(midData, 5);
            midStream.close();
            midStream = null;
        }
    }

    /**
     * Parses the ship types belonging to unit class {@code classIndex}.
     *
     * @param src parser positioned after the class header
     * @param classIndex index into {@code unitClasses[]}
     * @throws java.io.IOException on resource read failure
     */
    private void loadShipTypes(StringScanner src, int classIndex)
            throws IOException {
        // Field order per type in the file: icon name, name, maximum hit points, armor, movement
        // range, strength, flag count and flags, slot count and slots, hp, deploy range,
        // description. Armor and strength enter the damage formula.
        unitClasses[classIndex].types = new ShipType[src.nextInt()];

        for (int typeIdx = 0; typeIdx < unitClasses[classIndex].types.length; typeIdx++) {
            unitClasses[classIndex].types[typeIdx] = new ShipType();
            ShipType type = unitClasses[classIndex].types[typeIdx];

            type.icon = Image.createImage(resourcePath + src.nextToken() + ".png");
            type.name = src.nextToken();
            type.maxHitPoints = src.nextInt();
            type.armor = src.nextByte();
            type.moveRange = src.nextByte();
            type.strength = src.nextByte();
            type.flags = new byte[src.nextByte()];

            // read the flag bytes
            for (int i = 0; i < type.flags.length; i++) {
                type.flags[i] = src.nextByte();
            }

            // read weapon slots
            type.slots = new Slot[src.nextByte()];
            for (int slotIdx = 0; slotIdx < type.slots.length; slotIdx++) {
                type.slots[slotIdx] = new Slot();
                // weapons must already be loaded, which is why step 1 precedes step 2.
                type.slots[slotIdx].weapon = weapons[src.nextByte()];  // weapon reference by index
                type.slots[slotIdx].multiplier = src.nextByte();           // damage multiplier
            }

            type.hp = src.nextByte();
            type.deployRange = src.nextByte(); // aircraft deploy range
            type.description = src.nextToken();  // multiline description ("\n" separators)
        }
    }

    /**
     * Parses unit class definitions including their ship types.
     *
     * @param path resource path to the type file
     * @throws java.io.IOException on resource read failure
     */
    private void loadUnitClasses(String path) throws IOException {
        dataReader.setText(readTextResource(path));
        unitClasses = new Player[dataReader.nextInt()];

        for (int classIdx = 0; classIdx < unitClasses.length; classIdx++) {
            unitClasses[classIdx] = new Player();

            // kind picks the "<kind>.menu" order file in loadUnitMenu. Kind 0 chooses an altitude
            // after moving, and kinds 1–3 may only move onto terrain 1.
            unitClasses[classIdx].kind = dataReader.nextByte();
            unitClasses[classIdx].label = dataReader.nextToken();

            // offsetX and offsetY give the sprite's offsets for each of the four facings;
            // flushUnitUpdates adds them to the cell's pixel position.
            for (int frame = 0; frame < 4; frame++) {
                unitClasses[classIdx].offsetX[frame] = dataReader.nextInt();
                unitClasses[classIdx].offsetY[frame] = dataReader.nextInt();
            }

            // The class sheet "<classIdx>.png" holds four frames side by side, one per facing;
            // loadUnits cuts it into frames of width / 4.
            unitClasses[classIdx].icon = Image.createImage(resourcePath + classIdx + ".png");

            loadShipTypes(dataReader, classIdx);
        }
    }

    /**
     * Parses weapon definitions.
     *
     * @param path resource path to the weapon file
     * @throws java.io.IOException on resource read failure
     */
    private void loadWeapons(String path) throws IOException {
        dataReader.setText(readTextResource(path));
        weapons = new Event[dataReader.nextInt()];

        for (int i = 0; i < weapons.length; i++) {
            weapons[i] = new Event();

            // index is the weapon's own index. Firing decrements ammo on every slot of the firer
            // that shares the weapon's category.
            weapons[i].index = i;
            weapons[i].category = dataReader.nextInt();   // kind/category ID
            weapons[i].name = dataReader.nextToken();
            weapons[i].frame = dataReader.nextInt();
            // range is the weapon's range in flood-fill rings.
            weapons[i].range = dataReader.nextInt();

            // damage holds the base damage against targets in states 0–3. A unit's state indexes
            // it directly, so states must stay within 0–3.
            for (int state = 0; state < 4; state++) {
                weapons[i].damage[state] = dataReader.nextInt();
            }

            weapons[i].step = dataReader.nextInt();
            // maxAmmo is the ammo each slot starts with, and what it is refilled to on landing.
            weapons[i].maxAmmo = dataReader.nextInt();
            // states lists unit states. showWeaponMenu and the counter-fire search only use the
            // weapon when a unit's state appears among them.
            weapons[i].states = new int[dataReader.nextInt()];

            for (int state = 0; state < weapons[i].states.length; state++) {
                weapons[i].states[state] = dataReader.nextInt();
            }
        }
    }

    /**
     * Parses the unit instance list and builds the map-coordinate lookup table.
     *
     * @param path resource path to the unit file
     * @throws java.io.IOException on resource read failure
     */
    private void loadUnits(String path) throws IOException {
        dataReader.setText(readTextResource(path));
        // Per unit the file gives: class index, type index within that class, column, row, facing
        // (facing), side (0 for the player side), carrier index (carrier) and state.
        // index keeps the unit's own index, which carriers are matched against.
        units = new Battle[dataReader.nextInt()];

        for (int i = 0; i < units.length; i++) {
            units[i] = new Battle();
            units[i].hold = new Vector();

            units[i].index = i;
            units[i].unitClass = unitClasses[dataReader.nextByte()];
            units[i].shipType = units[i].unitClass.types[dataReader.nextByte()]; // sub-unit archetype
            units[i].col = dataReader.nextInt();        // map column
            units[i].row = dataReader.nextInt();        // map row
            units[i].facing = dataReader.nextByte();
            units[i].side = dataReader.nextByte();
            units[i].carrier = dataReader.nextByte();   // carrier: index into units array (-1 if none)

            // The carrier is looked up in units[], which fills in file order. A carrier must
            // therefore be listed before the units it holds; otherwise its slot is still null.
            if (units[i].carrier != -1) {
                units[units[i].carrier].hold.addElement(units[i]);
                units[i].status = 2;   // 2 = loaded inside a carrier
            } else {
                units[i].status = 1;   // 1 = active on map
            }

            units[i].hitPoints = units[i].shipType.maxHitPoints;  // hit points start at the type's maximum
            units[i].state = dataReader.nextByte();
            // initialise the unit's map sprite from the animation sheet
            Sprite sprite = new Sprite(units[i].unitClass.icon,
                    units[i].unitClass.icon.getWidth() / 4,
                    units[i].unitClass.icon.getHeight());
            // Each frame is a quarter of the sheet wide, and the frame shown is the facing, 0–3.
            sprite.setFrame(units[i].facing);
            sprite.setVisible(false);
            units[i].sprite = sprite;

            // one mutable ammo counter per weapon slot; starts at the slot's max ammo
            units[i].ammo = new int[units[i].shipType.slots.length];
            for (int s = 0; s < units[i].shipType.slots.length; s++) {
                units[i].ammo[s] = units[i].shipType.slots[s].weapon.maxAmmo;
            }
            // mark for initial placement on the map
            pendingUpdates.addElement(units[i]);
            // Carried units are registered too, at their own file position. They keep status
            // 2, so every search that tests status == 1 passes over them.
            registerUnit(units[i]);
        }
    }

    /**
     * Parses the map file, loading tile images and the terrain grid.
     *
     * @param path resource path to the map file
     * @throws java.io.IOException on resource read failure
     */
    private void loadMap(String path) throws IOException {
        dataReader.setText(readTextResource(path));

        // Header: tile image count, columns and rows, followed by columns × rows terrain bytes
        // read row by row.
        Image[] tileImages = new Image[dataReader.nextInt()];
        mapCols = dataReader.nextInt();   // number of columns
        mapRows = dataReader.nextInt();   // number of rows

        // load tile images; any missing index falls back to a 1×1 blank
        for (int i = 0; i < tileImages.length; i++) {
            try {
                tileImages[i] = Image.createImage(resourcePath + i + "_map.png");
            } catch (IOException ex) {
                tileImages[i] = Image.createImage(1, 1);
            }
        }

        // isometric tile layout uses two TiledLayer grids: even rows go on the
        // first layer (offset by tileWidth/2, 0), odd rows on the second
        // (offset by 0, tileHeight/2); each holds half of the rows.
        terrainLayerEven = new TiledLayer(mapCols, mapRows / 2,
                tileImages, tileWidth, tileHeight);
        // Each layer holds mapRows / 2 rows, so mapRows must be even for setupLayers to place the
        // last row. Example: 30 rows give 15 per layer, and row 29 goes to row 14 of the odd
        // layer.
        terrainLayerOdd = new TiledLayer(mapCols, mapRows / 2,
                tileImages, tileWidth, tileHeight);
        terrainLayerEven.setPosition(tileWidth / 2, 0);
        terrainLayerOdd.setPosition(0, tileHeight / 2);

        // read terrain grid (values used as terrain flags during pathfinding)
        terrain = new byte[mapCols][mapRows];
        // terrain is indexed [col][row], even though the file lists it row by row.
        for (int row = 0; row < terrain[0].length; row++) {
            for (int col = 0; col < terrain.length; col++) {
                terrain[col][row] = dataReader.nextByte();
            }
        }
    }

    /**
     * Populates the tile layers from the terrain grid and creates the
     * shadow/cursor/compass/animation sprite layers.
     *
     * @throws java.io.IOException on resource read failure
     */
    private void setupLayers() throws IOException {
        // compute total pixel dimensions used to clamp viewport scrolling
        mapPixelHeight = mapRows * tileHeight / 2 + tileHeight / 2;
        // Example with 20 × 20 tiles, 25 columns and 30 rows: the map spans 25 * 20 + 10 = 510 by
        // 30 * 10 + 10 = 310 pixels. Rows overlap by half a tile, and even rows are shifted half a
        // tile to the right.
        mapPixelWidth = mapCols * tileWidth + tileWidth / 2;

        // copy the terrain grid into the even/odd tile layers; cell value +1 because
        // tile index 0 is the empty tile
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (row % 2 == 0) {
                    // Row 2k goes to row k of the even layer, and row 2k + 1 to row k of the odd
                    // layer.
                    terrainLayerEven.setCell(col, row / 2, terrain[col][row] + 1);
                } else {
                    terrainLayerOdd.setCell(col, row / 2, terrain[col][row] + 1);
                }
            }
        }

        // create shadow layers (single-tile image)
        Image[] shadowTiles = new Image[1];
        shadowTiles[0] = Image.createImage(resourcePath + "shadow.png");
        shadowLayerEven = new TiledLayer(mapCols, mapRows / 2, shadowTiles, tileWidth, tileHeight);
        shadowLayerOdd = new TiledLayer(mapCols, mapRows / 2, shadowTiles, tileWidth, tileHeight);
        // position shadow tiles to match the terrain layers
        shadowLayerEven.setPosition(tileWidth / 2, 0);
        shadowLayerOdd.setPosition(0, tileHeight / 2);

        // cursor, compass and effect sprites
        cursorSprite = new Sprite(Image.createImage(resourcePath + "cursor.png"));
        compassSprite = new Sprite(Image.createImage(resourcePath + "compass.png"));
        Image explosionImg = Image.createImage(resourcePath + "explode.png");
        // explode.png is cut into 34 × 26 frames.
        explosionSprite = new Sprite(explosionImg, 34, 26);
        // animateWipe later sets the attacker's icon on attackerSprite and the target's icon on
        // targetSprite before either is shown.
        attackerSprite = new Sprite(Image.createImage(1, 1));
        targetSprite = new Sprite(Image.createImage(1, 1));
        // hide all effect sprites until an attack is performed
        explosionSprite.setVisible(false);
        attackerSprite.setVisible(false);
        targetSprite.setVisible(false);
        // load the opening background image
        titleImage = Image.createImage(resourcePath + "start1.png");
    }

    /**
     * Loads the action menu's labels and structure and builds the selector
     * menu from the same structure data.
     *
     * @param structurePath resource path to the structure file
     * @param listPath resource path to the menu file
     * @throws java.io.IOException on resource read failure
     */
    private void loadMenus(String structurePath, String listPath) throws IOException {
        actionMenu = new OptionList();

        // load label definitions
        dataReader.setText(readTextResource(listPath));
        actionMenu.loadLabels(dataReader);

        // load structure
        dataReader.setText(readTextResource(structurePath));
        actionMenu.load(dataReader);

        // Both menus are loaded from the same structure file. Labels are only loaded into
        // actionMenu; selectMenu gets its labels later through setLabels.
        selectMenu = new OptionList();
        dataReader.rewind();
        selectMenu.load(dataReader);
    }

    /**
     * Groups the map, unit, effect and menu elements into their layer Containers.
     */
    private void setupMenuLayers() {
        // map layer: compass, shadow and terrain
        mapLayer = new Container();
        // mapLayer is only painted into the back buffer, by updateMapView. unitLayer,
        // effectsLayer and menuLayer are painted over that buffer on each frame.
        mapLayer.add(compassSprite);
        mapLayer.add(shadowLayerEven);
        mapLayer.add(shadowLayerOdd);
        mapLayer.add(terrainLayerEven);
        mapLayer.add(terrainLayerOdd);

        // Every unit's sprite is added, carried ones included; visibility decides which are drawn.
        unitLayer = new Container();
        unitLayer.add(cursorSprite);
        for (int i = 0; i < units.length; i++) {
            unitLayer.add(units[i].sprite);
        }

        // battle animation sprites
        effectsLayer = new Container();
        effectsLayer.add(explosionSprite);
        effectsLayer.add(attackerSprite);
        effectsLayer.add(targetSprite);


        menuLayer = new Container();
        menuLayer.add(actionMenu);
        menuLayer.add(selectMenu);

        // fadeLayer stays empty. animateAttackerHit and animateTargetHit add one unit's sprite,
        // paint it once and remove it again.
        fadeLayer = new Container();
    }

    /**
     * Ends the player turn and kicks off the enemy AI sequence.
     */
    private void startEnemyTurn() {
        // Side 1 is now on turn, so moveCursorAndSelect and findFriendlyTargets only pick units
        // whose side is 1.
        turnSide = 1;
        currentUnitIndex = 0;
        cursorSprite.setVisible(false);

        // walk the unit list until the first active unit is found;
        // switch to phase 37 if none of the first enemyCount units is active
        while (units[currentUnitIndex].status != 1) {
            currentUnitIndex++;
            if (currentUnitIndex >= enemyCount) {
                phase = GameCanvas.STATE_GAME_OVER;
                return;
            }
        }
        // set up a step-by-step auto-walk toward that unit
        moveDx = units[currentUnitIndex].col - cursorCol;
        // Example: with the unit at column 3 and the cursor at column 7, moveDx = -4 / 4 = -1, so
        // the cursor walks one column per step.
        if (moveDx != 0) {
            moveDx /= Math.abs(moveDx);   // normalise to -1, 0, or +1
        }
        moveDy = units[currentUnitIndex].row - cursorRow;
        if (moveDy != 0) {
            moveDy /= Math.abs(moveDy);
        }
        // dirNone (8) has no column or row delta, so this only scrolls to the cursor tile and
        // reselects it.
        moveCursorAndSelect(dirNone);
        phase = GameCanvas.STATE_ENEMY_WALK;
    }

    /**
     * Ends the enemy turn and starts a new player turn, letting every active
     * unit move, fire and launch aircraft again.
     */
    private void startPlayerTurn() {
        // turnCount drives the enemy's movement direction in runEnemyTurn, which flips every ten
        // turns.
        turnCount++;
        turnSide = 0;

        // refresh every active unit
        for (int i = 0; i < units.length; i++) {
            if (units[i].status == 1) {
                units[i].firesLeft = 1;  // ready to fire this turn
                units[i].movesLeft = 1;     // ready to move this turn
                // launchesLeft is the number of aircraft launches left this turn; confirmDeploy uses
                // one each time.
                units[i].launchesLeft = 3;
            }
        }
        // look for an active unit from index enemyCount on
        int idx;
        for (idx = enemyCount; idx < units.length && units[idx].status != 1; idx++) {
        }
        if (idx == units.length) {
            phase = GameCanvas.STATE_GAME_OVER;
            return;
        }
        // re-select the unit under the cursor and switch to the main menu
        moveCursorAndSelect(dirNone);
        phase = GameCanvas.STATE_MAP_SELECT;
    }

    // -------------------------------------------------------------------------
    // Unit lookup index
    // -------------------------------------------------------------------------
    /**
     * Returns the Vector of units occupying map cell ({@code col}, {@code row}),
     * or an empty Vector. Keys are encoded as {@code row * mapCols + col}
     * and stored as Integer objects in the {@code cellUnitMap} hashtable.
     */
    private Vector unitsAt(int col, int row) {
        // Example: with 25 columns, column 3 of row 4 has key 4 * 25 + 3 = 103. The live Vector
        // from the table is returned, except for an empty cell, which gets a fresh Vector that is
        // not stored.
        Integer key = new Integer(row * mapCols + col);
        Object o = cellUnitMap.get(key);
        return o == null ? new Vector() : (Vector) o;
    }

    /**
     * Registers a unit in the lookup index at its current map position.
     */
    private void registerUnit(Battle unit) {
        // The key comes from the unit's current col and row. Every move
        // must therefore unregister the unit, change its position, then register it again;
        // changing the position first leaves the unit under its old key. Registering twice adds
        // the unit twice.
        Integer key = new Integer(unit.row * mapCols + unit.col);
        Vector vec = (Vector) cellUnitMap.get(key);
        if (vec == null) {
            vec = new Vector();
            cellUnitMap.put(key, vec);
        }
        vec.addElement(unit);
    }

    /**
     * Removes a unit from the lookup index at its current map position.
     */
    private void unregisterUnit(Battle unit) {
        Integer key = new Integer(unit.row * mapCols + unit.col);
        Vector vec = (Vector) cellUnitMap.get(key);
        if (vec != null) {
            vec.removeElement(unit);
            // An emptied cell drops out of the table, and unitsAt then hands out a new empty
            // Vector for it.
            if (vec.size() == 0) {
                cellUnitMap.remove(key);
            }
        }
    }

    /**
     * Recomputes the sprite positions of the active units queued in
     * {@code pendingUpdates}, then clears the queue.
     */
    private void flushUnitUpdates() {
        Battle unit = null;
        for (int i = 0; i < pendingUpdates.size(); i++) {
            unit = (Battle) pendingUpdates.elementAt(i);
            // Only active units get a new position. The rest are dropped from the queue along with
            // everything else; a unit queued twice is simply placed twice.
            if (unit.status == 1) {
                // Example with 20 × 20 tiles: column 3 of even row 4 sits at (10 + 60, 40) = (70,
                // 40), and column 3 of odd row 5 at (60, 50), before the facing offsets are added.
                int x = (unit.row % 2 == 0)
                        ? tileWidth / 2 + tileWidth * unit.col
                        : tileWidth * unit.col;
                int y = unit.row * (tileHeight / 2);
                unit.sprite.setPosition(x + unit.unitClass.offsetX[unit.facing],
                        y + unit.unitClass.offsetY[unit.facing]);
            }
        }
        pendingUpdates.removeAllElements();
    }

    // =========================================================================
    // BATTLE PHASE DRAWING
    // =========================================================================
    /**
     * Draws the battle view: the back buffer, the unit layer, the unit health
     * bars and the soft-key labels. Main entry point during battle phases.
     *
     * @param g the real Canvas Graphics
     */
    public void paintScene(Graphics g) {
        // Order matters: queued sprite moves are applied first, then the back buffer (map,
        // shadows, compass), then units and health lines over it, and the labels last. The back
        // buffer only changes in updateMapView, so any change to the map layers must be
        // followed by a call to it.
        flushUnitUpdates();
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        unitLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        unitLayer.paint(g, 0, 0);
        drawHealthBars(g);
        g.setColor(0xFFFFFF);
        // In phase 4 the left soft key shows the current menu's title; in phases 8 and 9 both the
        // confirm and cancel labels are shown.
        if (!isMenuShown()) {
            // show context-sensitive soft-key labels at the bottom corners
            switch (phase) {
                case GameCanvas.STATE_MAP_SELECT:
                    g.drawString(currentMenu().getTitle(), 0, screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
                    break;

                case GameCanvas.STATE_MOVE:
                case GameCanvas.STATE_ATTACK_SELECT:
                    g.drawString(okLabel, 0, screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
                    g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel), screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }
    }

    /**
     * menuMode 0 selects the action menu and 1 the selector. Any other value returns null, which
     * every caller here dereferences.
     */
    public OptionList currentMenu() {
        switch (this.menuMode) {
            case 0:
                return actionMenu;
            case 1:
                return selectMenu;

            default:
                return null;
        }
    }

    /**
     * Draws a health bar on each active unit: green for side 0, red for the
     * other side. Its length is the unit's hit points scaled to 20 pixels.
     */
    public void drawHealthBars(Graphics g) {
        // Unit positions are in map pixels, so the origin is shifted by the view and restored
        // afterwards.
        g.translate(-viewX, -viewY);
        Battle unit = null;
        for (int i = 0; i < units.length; i++) {
            unit = units[i];
            if (unit.status == 1) { // only active (non-loaded) units
                int pathX = (unit.row % 2 == 0)
                        ? tileWidth / 2 + tileWidth * unit.col
                        : tileWidth * unit.col;
                int pathY = unit.row * (tileHeight / 2);

                int savedColor = g.getColor();  // preserve caller's colour state
                if (unit.side == 0) {
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 0, 0);
                }
                // Hit points are scaled to 20 pixels with integer division: 15 of 60 gives 5, and
                // 2 of 60 gives 0. The type's maxHitPoints must be above 0.
                int length = 20 * unit.hitPoints / unit.shipType.maxHitPoints;
                g.drawLine(pathX, pathY, pathX + length, pathY);
                g.setColor(savedColor);
            }
        }
        g.translate(viewX, viewY);
    }

    /**
     * Loads the action menu's order from the numbered menu file of the given
     * unit type.
     *
     * @param unitType unit type index
     */
    public void loadUnitMenu(int unitType) {
        try {
            // unitType -1 (an empty tile) loads "-1.menu". The mark set here is the unit type, at
            // least -1, so it never equals the selector marks -7 to -3 that handleMenuChoice
            // checks first; -1 equals resultNone.
            String path = resourcePath + unitType + ".menu";
            dataReader.setText(readTextResource(path));
            actionMenu.loadOrder(dataReader);
            actionMenu.setMark(unitType);
            this.menuMode = 0;

        } catch (IOException ex) {
            // On failure actionMenu keeps its previous order, and menuMode is left unchanged.
            ex.printStackTrace();
        }
    }

    /**
     * Shows terrain tiles, unit sprites, and cursor for the battle view.
     */
    public void showBattleUi() {
        actionMenu.setVisible(false);
        selectMenu.setVisible(false);

        // Range shadows are always hidden here. Only active units become visible; carried and
        // destroyed ones stay hidden.
        cursorSprite.setVisible(true);
        shadowLayerEven.setVisible(false);
        shadowLayerOdd.setVisible(false);
        terrainLayerEven.setVisible(true);
        terrainLayerOdd.setVisible(true);
        for (int i = 0; i < units.length; i++) {
            if (units[i].status == 1) { // only active (non-loaded) units
                units[i].sprite.setVisible(true);
            }
        }
        compassSprite.setVisible(true);
    }

    /**
     * Hides all battle sprites/tiles and menus.
     */
    public void hideBattleUi() {
        selectMenu.setVisible(false);
        actionMenu.setVisible(false);

        cursorSprite.setVisible(false);
        shadowLayerEven.setVisible(false);
        shadowLayerOdd.setVisible(false);
        terrainLayerEven.setVisible(false);
        terrainLayerOdd.setVisible(false);
        for (int i = 0; i < units.length; i++) {
            units[i].sprite.setVisible(false);
        }
        compassSprite.setVisible(false);
    }

    /**
     * Dispatches the player's menu selection to the appropriate battle action
     * based on the current menu's mark and the selected item.
     */
    public void handleMenuChoice() {
        // This has to run before the dispatch below, which may switch menuMode, so that the menu
        // just answered is the one hidden. Selector marks are tested before the option switch;
        // otherwise a selector's item index would be read as an action-menu option.
        hideMenu();
        // --- Selector menu: weapon selected ---
        if (currentMenu().getMark() == resultWeapon) {
            // In the weapon selector, candidateUnits holds Integer slot indices filled by
            // showWeaponMenu. The menu order is the identity, so the selected item indexes it
            // directly. currentWeapon must be set before showAttackRange, which reads its range.
            currentWeapon = currentUnit.shipType.slots[((Integer) candidateUnits.elementAt(currentMenu().getSelectedItem())).intValue()];
            phase = GameCanvas.STATE_ATTACK_SELECT;  // enter weapon-targeting phase
            showAttackRange();
            candidateUnits.removeAllElements();
            return;
        }
        // --- Selector menu: unit chosen among the units on the cursor tile ---
        if (currentMenu().getMark() == resultTeam) {
            currentUnit = (Battle) candidateUnits.elementAt(currentMenu().getSelectedItem());
            // loadUnitMenu switches menuMode back to 0, so showMenu then opens the chosen unit's
            // action menu.
            loadUnitMenu(currentUnit.unitClass.kind);
            showMenu();
            return;
        }


        // --- Selector menu: enemy unit selected as attack target ---
        if (currentMenu().getMark() == resultEnemyTeam) {
            targetUnit = (Battle) candidateUnits.elementAt(currentMenu().getSelectedItem());
            resolveTarget();
            return;
        }
        // --- Selector menu: sub-unit aircraft selected for deployment ---
        if (currentMenu().getMark() == resultAircraft) {
            // Items follow the order of currentUnit.hold, as built by showAircraftMenu.
            movingUnit = (Battle) currentUnit.hold.elementAt(currentMenu().getSelectedItem());
            showDeployRange();
            phase = GameCanvas.STATE_PLACE;  // enter deploy-targeting phase
            return;
        }
        // --- Selector menu: altitude selected by player ---
        if (currentMenu().getMark() == resultAltitude) {
            currentUnit.state = (byte) currentMenu().getSelectedItem(); // 0 = high altitude, 1 = low altitude
            currentUnit.movesLeft = 0; // the unit has moved this turn
            phase = GameCanvas.STATE_MAP_SELECT;  // return to main unit menu
            moveCursorAndSelect(dirNone);
            hideRangeOverlay();
            return;
        }
        // --- Main unit action menu: dispatch on selected option index ---
        switch (currentMenu().getSelectedItem()) {
            case 0: // replay the intro pages from the beginning
                phase = GameCanvas.STATE_INTRO;  // animate through intro pages
                // While phase 19 runs scrollIntroPages, animFrame is the intro page index and
                // animY is the text's y position.
                animFrame = 0;          // reset to first page
                animY = screenHeight;   // start text below visible area
                // teleport cursor to the first page's position
                cursorCol = introPages[animFrame].col;
                cursorRow = introPages[animFrame].row;
                showBattleUi();
                moveCursorAndSelect(dirNone);
                updateMapView();
                break;

            case 4:
                phase = GameCanvas.STATE_EXIT;
                return;

            case 9: // move: show the movement range if the unit may still move
                if (currentUnit.movesLeft == 1) {
                    // save current state so the move can be undone (cancel)
                    savedCol = cursorCol;
                    savedRow = cursorRow;
                    savedDir = currentUnit.facing;
                    // cancelMove restores savedCol, savedRow and savedDir if this move is
                    // cancelled.
                    phase = GameCanvas.STATE_MOVE;
                    showMoveRange();
                } else {
                    // Phase 31 is used whenever the chosen action is no longer available this
                    // turn.
                    phase = GameCanvas.STATE_NO_ACTION;
                }
                break;

            case 10: // attack, if the unit may still fire
                if (currentUnit.firesLeft == 1) {
                    savedCol = currentUnit.col;
                    savedRow = currentUnit.row;
                    savedDir = currentUnit.facing;
                    phase = GameCanvas.STATE_WEAPON_LIST;
                } else {
                    phase = GameCanvas.STATE_NO_ACTION;
                }
                break;
            case 12: // launch aircraft, if launches are left
                // launchesLeft is reset to 3 at each player turn.
                if (currentUnit.launchesLeft > 0) {
                    savedCol = currentUnit.col;
                    savedRow = currentUnit.row;
                    savedDir = currentUnit.facing;
                    phase = GameCanvas.STATE_AIRCRAFT_MENU;
                    showAircraftMenu();
                } else {
                    phase = GameCanvas.STATE_NO_ACTION;
                }
                break;

            case 13: // show the two-tile air range
                savedCol = currentUnit.col;
                savedRow = currentUnit.row;
                savedDir = currentUnit.facing;
                phase = GameCanvas.STATE_LAND;
                // floodFillDeploy blocks cells by movingUnit's side and band: here, the landing unit.
                movingUnit = currentUnit;
                showLandingRange();
                break;
            case 1:
            case 27: // skip action, back to the main unit menu
                moveCursorAndSelect(dirNone);
                phase = GameCanvas.STATE_MAP_SELECT;
                break;

            case 16: // explosion on the current unit
                {
                    animFrame = 0;
                    explosionSprite.setVisible(true);
                    int blastX = (currentUnit.row % 2 == 0)
                            ? tileWidth / 2 + tileWidth * currentUnit.col
                            : tileWidth * currentUnit.col;
                    int blastY = currentUnit.row * (tileHeight / 2);
                    // The explosion is drawn 8 pixels above the tile's pixel position, the same
                    // offset used for attacker and target elsewhere.
                    explosionSprite.setPosition(blastX, blastY - 8);
                    phase = GameCanvas.STATE_SCUTTLE_START;
                    break;
                }

            case 28:
                phase = GameCanvas.STATE_TITLE;
                break;

            case 36:
                // Option 36 hands the turn to the enemy side.
                startEnemyTurn();
                break;

            case 37:
                phase = GameCanvas.STATE_HELP;
                break;

            default:
                // stay in the main unit menu for any unhandled selection
                showMenu();
        }
    }

    /**
     * Forwards a UI navigation key to the currently visible menu.
     *
     * @param keyCode raw key code from the Canvas.keyPressed event
     */
    public void forwardMenuInput(int keyCode) {
        currentMenu().moveCursor(keyCode);
    }

    /**
     * Draws the active menu and the soft-key labels. In phase 24 the unit
     * information screen is drawn first; in phases 21, 28 and 32 the scene is
     * left as it is; otherwise the battle scene is drawn first.
     *
     * @param g the real Canvas Graphics
     */
    public void paintOverlay(Graphics g) {
        switch (phase) {
            case GameCanvas.STATE_WEAPON_MENU:
                drawUnitInfo(g);    // unit information screen
                break;

            case GameCanvas.STATE_TITLE_MENU:
            case GameCanvas.STATE_AIRCRAFT_MENU:
            case GameCanvas.STATE_ALTITUDE_MENU:
                break;          // keep what is already on screen

            default:
                paintScene(g);
                break;             // draw the underlying scene
        }
        // Menus keep screen-relative left and top values. Adding the view origin places them in
        // the map coordinates that menuLayer is painted in.
        currentMenu().setPosition(viewX + currentMenu().getLeft(), viewY + currentMenu().getTop());
        menuLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        menuLayer.paint(g, 0, 0);
        // The confirm and cancel labels are drawn in every phase that paints this overlay.
        g.drawString(okLabel, 0, screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel), screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    // =========================================================================
    // MENU SYSTEM
    // =========================================================================
    /** Makes the currently active menu visible and resets it. */
    public void showMenu() {
        currentMenu().setVisible(true);
        currentMenu().reset();
    }

    /** Hides the currently active menu. */
    public void hideMenu() {
        currentMenu().setVisible(false);
    }

    /** @return {@code true} if the currently active menu is displayed. */
    public boolean isMenuShown() {
        return currentMenu().isVisible();
    }

    /**
     * Draws a white background and centres the logo image on screen.
     *
     * @param g destination graphics
     */
    public void drawSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage,
                screenWidth / 2 - logoImage.getWidth() / 2,
                screenHeight / 2 - logoImage.getHeight() / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the opening scene background image.
     *
     * @param g destination graphics
     */
    public void drawTitleImage(Graphics g) {
        g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the information screen of the current unit's ship type: its name,
     * its icon and its description split at "\n".
     *
     * @param g destination graphics
     */
    public void drawUnitInfo(Graphics g) {
        String title = currentUnit.shipType.name;
        Image icon = currentUnit.shipType.icon;
        // Layout from the top: the name at y 20, the icon 10 pixels below that text line,
        // then the description's lines, each one font height plus 2 pixels below the last.
        g.setColor(18, 57, 148);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 20, Graphics.LEFT | Graphics.TOP);
        g.drawImage(icon, (screenWidth - icon.getWidth()) / 2, 20 + g.getFont().getHeight() + 10, Graphics.LEFT | Graphics.TOP);
        // The delimiter is a backslash followed by n, two characters, not a newline.
        StringScanner lines = new StringScanner(currentUnit.shipType.description, "\\n");
        int lineY = 20 + g.getFont().getHeight() + 10 + icon.getHeight() + 10;
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            g.drawString(line, (screenWidth - g.getFont().stringWidth(line)) / 2, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += g.getFont().getHeight() + 2;
        }
    }

    // =========================================================================
    // UNIT MOVEMENT
    // =========================================================================
    /**
     * Turns or moves the current unit by one tile in {@code direction}. A
     * cardinal direction (0–3) other than the current facing only turns the
     * unit; otherwise the unit moves inside the reachable cells and, for
     * directions 0–3, faces that way.
     *
     * @param direction direction constant
     */
    public void moveUnit(byte direction) {
        // --- Cardinal direction turn (facing change without moving) ---
        if (direction == currentUnit.facing || (direction != dirSouthWest && direction != dirNorthWest && direction != dirSouthEast && direction != dirNorthEast)) {
            // fall through to movement logic below
        } else {
            // change facing; update animation frame (0-3 = facing sprite)
            currentUnit.facing = direction;
            currentUnit.sprite.setFrame(currentUnit.facing);
            pendingUpdates.addElement(currentUnit);  // sprite frame changed — refresh position
            return;
        }

        // tile deltas depend on the row parity of the isometric grid
        int dx = dirDx(direction, cursorCol, cursorRow);
        int dy = dirDy(direction, cursorCol, cursorRow);
        cursorCol += dx;
        cursorRow += dy;

        // validate the destination is within reachableCells (populated by the preceding range flood-fill)
        Integer key = new Integer(cursorRow * mapCols + cursorCol);
        if (!reachableCells.contains(key)) {
            // destination outside range — revert cursor position
            cursorCol -= dx;
            cursorRow -= dy;
            return;
        }

        // scroll viewport if the unit approached the screen edge
        if (!scrollView(dx, dy)) {
            return;
        }

        // commit the move: update unit state and sprite position
        unregisterUnit(currentUnit);
        currentUnit.col = cursorCol;
        currentUnit.row = cursorRow;
        registerUnit(currentUnit);
        // the unit's new sprite position is applied in flushUnitUpdates() at the
        // start of the next paintScene() rather than right here.
        pendingUpdates.addElement(currentUnit);

        // Codes 4–7 move without touching the facing.
        switch (direction) {
            case dirNorthEast:
            case dirNorthWest:
            case dirSouthWest:
            case dirSouthEast:
                // change facing; update animation frame
                currentUnit.facing = direction;
                currentUnit.sprite.setFrame(currentUnit.facing);
                return;

            default:
        }
    }

    /**
     * Moves the cursor one tile within the reachable cells and collects the
     * active units of the side on turn on the new tile. A single one becomes
     * {@code targetUnit}.
     *
     * @param direction cursor direction
     */
    public void findFriendlyTargets(byte direction) {
        int dx = dirDx(direction, cursorCol, cursorRow);
        int dy = dirDy(direction, cursorCol, cursorRow);
        cursorCol += dx;
        cursorRow += dy;
        Integer reachKey = new Integer(cursorRow * mapCols + cursorCol);
        if (!reachableCells.contains(reachKey)) {
            cursorCol -= dx;
            cursorRow -= dy;
            return;
        }
        if (!scrollView(dx, dy)) {
            return;
        }
        Vector found = unitsAt(cursorCol, cursorRow);
        candidateUnits.removeAllElements();
        Battle unit = null;
        for (int i = 0; i < found.size(); i++) {
            unit = (Battle) found.elementAt(i);
            if (unit.status == 1 && unit.side == turnSide) {
                candidateUnits.addElement(unit);
            }
        }
        // Only a tile holding exactly one active unit of the side on turn yields a target. Several
        // such units leave targetUnit null and, unlike findEnemyTargets, build no selector.
        if (candidateUnits.size() == 1) {
            targetUnit = (Battle) candidateUnits.firstElement();
        } else {
            targetUnit = null;
        }
    }

    /**
     * Places {@code movingUnit} on the cursor cell if it is reachable: the
     * aircraft leaves its carrier, may fire but no longer move, and the
     * carrier uses up one launch.
     */
    public void confirmDeploy() {
        // A cursor cell outside the deploy range does nothing, and the phase stays as it was.
        Integer key = new Integer(cursorRow * mapCols + cursorCol);
        if (reachableCells.contains(key)) {
            unregisterUnit(movingUnit);
            movingUnit.col = cursorCol;
            movingUnit.row = cursorRow;
            registerUnit(movingUnit);
            pendingUpdates.addElement(movingUnit);
            // One launch is used; the aircraft may fire this turn but not move.
            currentUnit.launchesLeft--;
            movingUnit.movesLeft = 0;
            movingUnit.firesLeft = 1;
            hideRangeOverlay();
            // The aircraft leaves the carrier's hold before it becomes active (status 1) and
            // visible.
            currentUnit.hold.removeElement(movingUnit);
            movingUnit.status = 1;     // now active on the map
            movingUnit.sprite.setVisible(true);
            // In phase 34 runEnemyTurn drives the deployment and keeps its own phase and cursor.
            if (phase == GameCanvas.STATE_ENEMY_ACT) {
                return;
            }
            moveCursorAndSelect(dirNone);
            phase = GameCanvas.STATE_MAP_SELECT;
        }
    }

    /**
     * Moves the cursor one tile (direction 8 keeps it in place), scrolls the
     * view and selects the active units of the side on turn under the cursor:
     * with none the empty menu is loaded, a single one becomes
     * {@code currentUnit}, several fill the team selector.
     *
     * @param direction cursor direction
     */
    public void moveCursorAndSelect(byte direction) {
        // There is no reachable-cell check here, so scrollView is the only bound.
        int dx = dirDx(direction, cursorCol, cursorRow);
        int dy = dirDy(direction, cursorCol, cursorRow);
        cursorCol += dx;
        cursorRow += dy;
        if (!scrollView(dx, dy)) {
            return;
        }
        Vector found = unitsAt(cursorCol, cursorRow);
        Battle unit = null;
        candidateUnits.removeAllElements();
        for (int i = 0; i < found.size(); i++) {
            unit = (Battle) found.elementAt(i);
            if (unit.status == 1 && unit.side == turnSide) {
                candidateUnits.addElement(unit);
            }
        }
        // An empty tile loads "-1.menu" into the action menu, and a single unit loads its class's
        // menu. Several units fill the selector (at most 20), but the selector is not shown here.
        if (candidateUnits.isEmpty()) {
            loadUnitMenu(-1);
            currentUnit = null;
        } else if (candidateUnits.size() == 1) {
            currentUnit = (Battle) candidateUnits.firstElement();
            loadUnitMenu(currentUnit.unitClass.kind);
        } else {
            currentUnit = null;
            for (int i = 0; i < candidateUnits.size(); i++) {
                unit = (Battle) candidateUnits.elementAt(i);
                // Each label is the class kind followed by the class label.
                menuLabels[i] = unit.unitClass.kind + unit.unitClass.label;
                menuIndices[i] = i;
            }
            selectMenu.setMark(resultTeam);
            selectMenu.setLabels(menuLabels, candidateUnits.size());
            selectMenu.setOrder(menuIndices, candidateUnits.size());
            selectMenu.setTitle(teamSelectTitle);
            menuMode = 1;
        }
    }

    // -------------------------------------------------------------------------
    // Target selection
    // -------------------------------------------------------------------------
    /**
     * Moves the targeting cursor one tile within the reachable cells and
     * collects the active enemy units on the new tile. A single enemy becomes
     * {@code targetUnit}; several fill the enemy selector menu.
     *
     * @param direction cursor direction
     */
    public void findEnemyTargets(byte direction) {
        int dx = dirDx(direction, cursorCol, cursorRow);
        int dy = dirDy(direction, cursorCol, cursorRow);
        cursorCol += dx;
        cursorRow += dy;
        // reachableCells doubles as the in-bounds guard for the targeting cursor
        Integer reachKey = new Integer(cursorRow * mapCols + cursorCol);
        if (!reachableCells.contains(reachKey)) {
            cursorCol -= dx;
            cursorRow -= dy;
            return;
        }
        // scroll viewport if needed
        if (!scrollView(dx, dy)) {
            return;
        }
        // collect active enemy units occupying the new cursor cell
        Vector units = unitsAt(cursorCol, cursorRow);
        candidateUnits.removeAllElements();
        Battle unit = null;
        for (int i = 0; i < units.size(); i++) {
            unit = (Battle) units.elementAt(i);
            if (unit.status == 1 // active on map
                    && unit.side != currentUnit.side // enemy side
                    && unit != currentUnit) {
                candidateUnits.addElement(unit);
            }
        }
        if (candidateUnits.isEmpty()) {
            targetUnit = null;  // no valid target on this tile
        } else if (candidateUnits.size() == 1) {
            targetUnit = (Battle) candidateUnits.firstElement();
        } else {
            targetUnit = null;
            for (int i = 0; i < candidateUnits.size(); i++) {
                unit = (Battle) candidateUnits.elementAt(i);
                menuLabels[i] = unit.unitClass.kind + unit.unitClass.label;
                menuIndices[i] = i;
            }
            selectMenu.setMark(resultEnemyTeam);
            selectMenu.setLabels(menuLabels, candidateUnits.size());
            selectMenu.setOrder(menuIndices, candidateUnits.size());
            selectMenu.setTitle(enemyTeamSelectTitle);
            menuMode = 1;
        }
    }

    /**
     * Shifts {@code viewX}/{@code viewY} when the cursor approaches a screen
     * edge, keeping the cursor tile within the scroll margins. When the
     * cursor runs past the map edge the move is undone. When the viewport
     * changes, {@link #updateMapView()} is called.
     *
     * @param dx column step of the move, undone when the move is blocked
     * @param dy row step of the move, undone when the move is blocked
     * @return {@code true} if the move is allowed; {@code false} if blocked
     */
    private boolean scrollView(int dx, int dy) {
        // isometric tile offset based on row parity: even rows are staggered right by
        // tileWidth/2 to produce the diamond-grid appearance.
        int pixelX = (cursorRow % 2 == 0)
                ? tileWidth / 2 + tileWidth * cursorCol
                : tileWidth * cursorCol;
        int pixelY = cursorRow * (tileHeight / 2);

        // Edge example with 20 × 20 tiles on a 510 × 310 map: the cursor is refused at pixelX < 10
        // (column 0 of odd rows), pixelY < 10 (row 0), pixelX > 480 (the last column of even rows)
        // and pixelY > 280 (the last row of a 30-row map). The old view is kept so the map is only
        // repainted when the view actually moves.
        prevViewX = viewX;
        prevViewY = viewY;
        // --- Left edge check ---
        if (pixelX < viewX + scrollMarginX) {
            viewX = pixelX - scrollMarginX;
            if (viewX < tileWidth / 2) {
                viewX = tileWidth / 2;
                // cursor has reached the left boundary — undo move and block
                if (pixelX < tileWidth / 2) {
                    cursorCol -= dx;
                    cursorRow -= dy;
                    return false;
                }
            }
        }
        // --- Top edge check ---
        if (pixelY < viewY + scrollMarginY) {
            viewY = pixelY - scrollMarginY;
            if (viewY < tileHeight / 2) {
                viewY = tileHeight / 2;
                if (pixelY < tileHeight / 2) {
                    cursorCol -= dx;
                    cursorRow -= dy;
                    return false;
                }
            }
        }
        // --- Right edge check ---
        if (pixelX > viewX + screenWidth - tileWidth - scrollMarginX) {
            // Example: a 176-pixel screen, 20-pixel tiles and margin 0. A cursor at pixelX 200
            // with viewX 10 moves the view to 200 + 20 - 176 = 44, so the tile's right edge meets
            // the screen edge.
            viewX = pixelX + tileWidth - screenWidth + scrollMarginX;
            if (viewX > mapPixelWidth - screenWidth - tileWidth / 2) {
                viewX = mapPixelWidth - screenWidth - tileWidth / 2;
                if (pixelX > mapPixelWidth - tileWidth - tileWidth / 2) {
                    cursorCol -= dx;
                    cursorRow -= dy;
                    return false;
                }
            }
        }
        // --- Bottom edge check ---
        if (pixelY > viewY + screenHeight - tileHeight - scrollMarginY) {
            viewY = pixelY + tileHeight - screenHeight + scrollMarginY;
            if (viewY > mapPixelHeight - screenHeight - tileHeight / 2) {
                viewY = mapPixelHeight - screenHeight - tileHeight / 2;
                if (pixelY > mapPixelHeight - tileHeight - tileHeight / 2) {
                    cursorCol -= dx;
                    cursorRow -= dy;
                    return false;
                }
            }
        }
        if (prevViewX != viewX || prevViewY != viewY) {
            updateMapView();   // viewport moved — redraw the map
        }
        // The cursor sprite only moves on success, so after a refused step it stays on the
        // previous tile.
        cursorSprite.setPosition(pixelX, pixelY);
        return true;
    }

    /**
     * Repositions the compass sprite at the bottom of the viewport and redraws
     * the map layers into the back buffer.
     */
    private void updateMapView() {
        // The compass is part of mapLayer, so it has to be placed before the paint; it sits
        // centred at the bottom of the view.
        compassSprite.setPosition(
                viewX + (screenWidth - compassSprite.getWidth()) / 2,
                viewY + screenHeight - compassSprite.getHeight());
        mapLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        // This is the only place the back buffer is redrawn.
        mapLayer.paint(backGraphics, 0, 0);
    }

    // =========================================================================
    // RANGE / PATH FINDING
    // =========================================================================
    /**
     * Shows reachable movement tiles using a breadth-first flood-fill with
     * terrain restrictions based on the unit class.
     */
    private void showMoveRange() {
        // reachableCells doubles as the flood-fill's visited set, so it must be emptied first.
        // Both shadow layers are cleared so no earlier range shows through.
        shadowLayerOdd.fillCells(0, 0, mapCols, mapRows / 2, 0);   // clear odd shadow layer
        shadowLayerEven.fillCells(0, 0, mapCols, mapRows / 2, 0);  // clear even shadow layer
        reachableCells.removeAllElements();
        // The type's size is the movement range in steps. The start cell is part of the result, so
        // ending a move in place is always accepted.
        animFrame = currentUnit.shipType.moveRange;
        floodFillMove(cursorCol, cursorRow);
        // mark all reachable tiles on the appropriate shadow layer
        for (int i = 0; i < reachableCells.size(); i++) {
            // Example with 25 columns: key 103 is column 3, row 4, which is marked on row 2 of the
            // even layer.
            int cellIndex = ((Integer) reachableCells.elementAt(i)).intValue();
            int col = cellIndex % mapCols;
            int row = cellIndex / mapCols;
            if (row % 2 == 0) {
                shadowLayerEven.setCell(col, row / 2, 1);
            } else {
                shadowLayerOdd.setCell(col, row / 2, 1);
            }
        }
        shadowLayerOdd.setVisible(true);
        shadowLayerEven.setVisible(true);
        updateMapView();    // redraw with highlight
    }

    /**
     * Shows the attack tile-range for the currently selected weapon and
     * clears the target.
     */
    private void showAttackRange() {
        shadowLayerOdd.fillCells(0, 0, mapCols, mapRows / 2, 0);
        shadowLayerEven.fillCells(0, 0, mapCols, mapRows / 2, 0);
        reachableCells.removeAllElements();
        // floodReach does not seed the start cell. With a range of 2 or more, a neighbour's
        // neighbour is the start cell, so the unit's own tile joins the attack range; with range 1
        // it does not.
        animFrame = currentWeapon.weapon.range;  // weapon range
        floodReach(cursorCol, cursorRow);
        for (int i = 0; i < reachableCells.size(); i++) {
            int cellIndex = ((Integer) reachableCells.elementAt(i)).intValue();
            int col = cellIndex % mapCols;
            int row = cellIndex / mapCols;
            if (row % 2 == 0) {
                shadowLayerEven.setCell(col, row / 2, 1);
            } else {
                shadowLayerOdd.setCell(col, row / 2, 1);
            }
        }
        shadowLayerOdd.setVisible(true);
        shadowLayerEven.setVisible(true);
        updateMapView();
        // The target is cleared here, so a caller choosing one (runEnemyTurn) has to assign it
        // after this call.
        targetUnit = null;
    }

    /**
     * Shows the range within which a carrier can deploy its sub-units.
     */
    private void showDeployRange() {
        shadowLayerOdd.fillCells(0, 0, mapCols, mapRows / 2, 0);
        shadowLayerEven.fillCells(0, 0, mapCols, mapRows / 2, 0);
        reachableCells.removeAllElements();
        // The range comes from the carrier's type, but the blocking test in floodFillDeploy reads
        // movingUnit's state and side, so movingUnit must be set before this call.
        animFrame = currentUnit.shipType.deployRange;  // carrier deploy range
        floodFillDeploy(cursorCol, cursorRow);
        for (int i = 0; i < reachableCells.size(); i++) {
            int cellIndex = ((Integer) reachableCells.elementAt(i)).intValue();
            int col = cellIndex % mapCols;
            int row = cellIndex / mapCols;
            if (row % 2 == 0) {
                shadowLayerEven.setCell(col, row / 2, 1);
            } else {
                shadowLayerOdd.setCell(col, row / 2, 1);
            }
        }
        shadowLayerOdd.setVisible(true);
        shadowLayerEven.setVisible(true);
        updateMapView();
    }

    /**
     * Shows a two-tile air range around the cursor and clears the target.
     */
    private void showLandingRange() {
        shadowLayerOdd.fillCells(0, 0, mapCols, mapRows / 2, 0);
        shadowLayerEven.fillCells(0, 0, mapCols, mapRows / 2, 0);
        reachableCells.removeAllElements();
        animFrame = 2;  // fixed 2-tile range
        floodFillDeploy(cursorCol, cursorRow);
        for (int i = 0; i < reachableCells.size(); i++) {
            int cellIndex = ((Integer) reachableCells.elementAt(i)).intValue();
            int col = cellIndex % mapCols;
            int row = cellIndex / mapCols;
            if (row % 2 == 0) {
                shadowLayerEven.setCell(col, row / 2, 1);
            } else {
                shadowLayerOdd.setCell(col, row / 2, 1);
            }
        }
        shadowLayerOdd.setVisible(true);
        shadowLayerEven.setVisible(true);
        updateMapView();
        targetUnit = null;
    }

    /** Hides all tile shadow overlays (returns to plain isometric view). */
    public void hideRangeOverlay() {
        shadowLayerOdd.setVisible(false);
        shadowLayerEven.setVisible(false);
        updateMapView();
    }

    /**
     * Starts the attack on {@code targetUnit}. Without a single target the
     * selector menu is shown again when several candidates exist.
     */
    public void resolveTarget() {
        // With no single target and at most one candidate nothing happens, and the phase stays as
        // it was.
        if (targetUnit == null) {
            if (candidateUnits.size() > 1) {
                showMenu();     // let the player choose between ambiguous candidates
            }
        } else {
            hideRangeOverlay();
            animFrame = 0;
            currentUnit.movesLeft = 0;       // the unit may no longer move
            currentUnit.firesLeft = 0;    // nor fire
            phase = GameCanvas.STATE_WIPE_START;  // begin fire animation sequence
        }
    }

    /**
     * Finalizes the unit's movement to the cursor cell if it is reachable;
     * carried units move along. Units of class 0 then choose an altitude,
     * the others return to the main unit menu.
     */
    public void finishMove() {
        // A cell outside the range leaves everything unchanged.
        Integer key = new Integer(cursorRow * mapCols + cursorCol);
        if (reachableCells.contains(key)) {
            unregisterUnit(currentUnit);
            currentUnit.col = cursorCol;
            currentUnit.row = cursorRow;
            registerUnit(currentUnit);
            pendingUpdates.addElement(currentUnit);

            // move all units loaded inside the carrier to the same destination.
            for (int i = 0; i < currentUnit.hold.size(); i++) {
                // Carried units follow the carrier into the same cell, so their index keys stay
                // with it; they stay inactive and hidden.
                Battle sub = (Battle) currentUnit.hold.elementAt(i);
                unregisterUnit(sub);
                sub.col = cursorCol;
                sub.row = cursorRow;
                registerUnit(sub);
                pendingUpdates.addElement(sub);
            }
            // phase 34: end the move without further choices
            if (phase == GameCanvas.STATE_ENEMY_ACT) {
                currentUnit.movesLeft = 0;
                hideRangeOverlay();
                moveCursorAndSelect(dirNone);
                return;
            }

            // units of class 0 choose their altitude in the selector menu
            if (currentUnit.unitClass.kind == 0) {
                // Option 0 is high altitude and 1 is low. handleMenuChoice stores the chosen index
                // as the unit's state, and the move only ends there.
                menuLabels[0] = "0" + "高空";
                menuLabels[1] = "1" + "低空";
                menuIndices[0] = 0;
                menuIndices[1] = 1;
                selectMenu.setMark(resultAltitude);
                selectMenu.setLabels(menuLabels, 2);
                selectMenu.setOrder(menuIndices, 2);
                selectMenu.setTitle(altitudeSelectTitle);
                menuMode = 1;
                showMenu();
                phase = GameCanvas.STATE_ALTITUDE_MENU;
            } else {
                // other units just end the move
                phase = GameCanvas.STATE_MAP_SELECT;  // return to main unit menu
                currentUnit.movesLeft = 0;
                hideRangeOverlay();
                moveCursorAndSelect(dirNone);
                return;
            }
        }
    }

    /**
     * BFS movement flood-fill with terrain restrictions based on the unit
     * class and blocking by other units.
     *
     * @param startCol start tile column
     * @param startRow start tile row
     */
    private void floodFillMove(int startCol, int startRow) {
        // size the queue for the whole flood region
        pathQueue.setCapacity(2 * (animFrame + 1) * (animFrame + 1));
        // A range r covers at most 2r² + 2r + 1 cells, which is below the 2(r + 1)² reserved.
        // Example: r = 3 reaches at most 25 cells, and 32 are reserved.
        Integer startKey = new Integer(startRow * mapCols + startCol);
        int remaining = 0;                  // rings expanded so far
        pathQueue.put(startKey);
        reachableCells.addElement(startKey);
        // The fill runs ring by ring. Each ring takes frontierSize cells from the queue, and animY
        // counts the cells that ring adds, which become the next frontierSize. After animFrame
        // rings, every reached cell is at most that many steps away.
        int frontierSize = 1;           // cells added in the previous ring
        Vector entities = null;
        Integer nextKey = null;
        while (remaining < animFrame) {     // expand one ring at a time
            remaining++;
            animY = 0;              // count cells added in this ring
            for (int n = 0; n < frontierSize; n++) {
                // pop the front of the queue; decode flat key back to (col, row)
                startKey = (Integer) pathQueue.take();
                int col = startKey.intValue() % mapCols;
                int row = startKey.intValue() / mapCols;

                nextDir:
                for (byte dir = 0; dir < 4; dir++) {
                    // apply direction delta with row-parity correction for isometric grid
                    int nc = col + dirDx(dir, col, row);
                    int nr = row + dirDy(dir, col, row);
                    if (nc < 0 || nc >= mapCols
                            || nr < 0 || nr >= mapRows) {
                        continue;
                    }
                    nextKey = new Integer(nr * mapCols + nc);
                    // skip cells already reached in this flood-fill
                    if (reachableCells.contains(nextKey)) continue;
                    // units of class 1–3 may only enter terrain 1
                    {
                        // Terrain values are the raw map bytes. Only value 1 admits classes 1–3;
                        // other classes ignore terrain.
                        switch (currentUnit.unitClass.kind) {
                            case 1:
                            case 2:
                            case 3:
                                if (terrain[nc][nr] != 1) {
                                    continue;  // unit cannot be on this terrain
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // check blocking units at the candidate cell
                    entities = unitsAt(nc, nr);
                    // Only active units block; carried units registered on the cell do not. A
                    // blocking case skips the neighbour through continue nextDir, while break only
                    // leaves the switch to test the next unit. Example: a friendly unit in state 2
                    // lets a mover in state 0 through but stops a mover in state 3.
                    for (int k = 0; k < entities.size(); k++) {
                        Battle other = (Battle) entities.elementAt(k);
                        // an active unit blocks the cell if it is an enemy or
                        // in the same altitude band (0/1 or 2/3) as the mover
                        if (other.status == 1) {
                            switch (other.state) {
                                case 0:
                                case 1:
                                    if (currentUnit.state != 0 && currentUnit.state != 1 && currentUnit.side == other.side) {
                                        break;
                                    }
                                    continue nextDir;

                                case 2:
                                case 3:
                                    if (currentUnit.state != 2 && currentUnit.state != 3 && currentUnit.side == other.side) {
                                        break;
                                    }
                                    continue nextDir;

                                default:
                                    break;
                            }
                        }
                    }
                    // mark cell as reachable and enqueue for further expansion
                    reachableCells.addElement(nextKey);
                    pathQueue.put(nextKey);
                    animY++;
                }

            }
            frontierSize = animY;
        }
    }

    /**
     * Pure BFS reachability flood-fill ignoring obstacles (used for
     * attack range visualization). Expands the frontier by {@code animFrame}
     * rings and accumulates all visited cells into {@code reachableCells}.
     *
     * @param startCol origin tile column
     * @param startRow origin tile row
     */
    private void floodReach(int startCol, int startRow) {
        pathQueue.setCapacity(2 * (animFrame + 1) * (animFrame + 1));
        Integer startKey = new Integer(startRow * mapCols + startCol);
        int remaining = 0;
        pathQueue.put(startKey);

        // note: does NOT add the origin to reachableCells in this variant
        int frontierSize = 1;
        while (remaining < animFrame) {
            remaining++;
            animY = 0;
            for (int n = 0; n < frontierSize; n++) {
                startKey = (Integer) pathQueue.take();
                int col = startKey.intValue() % mapCols;
                int row = startKey.intValue() / mapCols;

                for (byte dir = 0; dir < 4; dir++) {
                    int nc = col + dirDx(dir, col, row);
                    int nr = row + dirDy(dir, col, row);
                    if (nc < 0 || nc >= mapCols
                            || nr < 0 || nr >= mapRows) {
                        continue;
                    }
                    Integer nextKey = new Integer(nr * mapCols + nc);
                    if (reachableCells.contains(nextKey)) {
                        continue;
                    }

                    // There is no terrain or unit test here: every in-bounds cell within range
                    // counts.
                    reachableCells.addElement(nextKey);
                    pathQueue.put(nextKey);
                    animY++;
                }

            }
            frontierSize = animY;
        }
    }

    /**
     * Deploy-range flood-fill for {@code movingUnit}: cells are blocked by
     * units as in {@link #floodFillMove}, without terrain limits. The origin
     * is not added to {@code reachableCells}.
     *
     * @param startCol origin column
     * @param startRow origin row
     */
    private void floodFillDeploy(int startCol, int startRow) {
        // The blocking test reads movingUnit, not the unit at the origin, and terrain is ignored.
        pathQueue.setCapacity(2 * (animFrame + 1) * (animFrame + 1));
        Integer startKey = new Integer(startRow * mapCols + startCol);
        int remaining = 0;
        pathQueue.put(startKey);
        int frontierSize = 1;
        Vector entities = null;
        Integer nextKey = null;
        while (remaining < animFrame) {
            remaining++;
            animY = 0;
            for (int n = 0; n < frontierSize; n++) {
                startKey = (Integer) pathQueue.take();
                int col = startKey.intValue() % mapCols;
                int row = startKey.intValue() / mapCols;

                nextDir:
                for (byte dir = 0; dir < 4; dir++) {
                    int nc = col + dirDx(dir, col, row);
                    int nr = row + dirDy(dir, col, row);
                    if (nc < 0 || nc >= mapCols
                            || nr < 0 || nr >= mapRows) {
                        continue;
                    }
                    nextKey = new Integer(nr * mapCols + nc);
                    // already reached in this flood-fill
                    if (reachableCells.contains(nextKey)) continue;

                    entities = unitsAt(nc, nr);
                    for (int k = 0; k < entities.size(); k++) {
                        Battle other = (Battle) entities.elementAt(k);
                        if (other.status == 1) {
                            switch (other.state) {
                                case 0:
                                case 1:
                                    if (movingUnit.state != 0 && movingUnit.state != 1 && movingUnit.side == other.side) {
                                        break;
                                    }
                                    continue nextDir;

                                case 2:
                                case 3:
                                    if (movingUnit.state != 2 && movingUnit.state != 3 && movingUnit.side == other.side) {
                                        break;
                                    }
                                    continue nextDir;

                                default:
                                    break;
                            }
                        }
                    }
                    // mark cell as reachable and enqueue for further expansion
                    reachableCells.addElement(nextKey);
                    pathQueue.put(nextKey);
                    animY++;
                }

            }
            frontierSize = animY;
        }
    }

    /**
     * Flood-fill that only spreads into cells holding the current unit's carrier.
     *
     * @param startCol origin column
     * @param startRow origin row
     */
    private void floodFillCarrier(int startCol, int startRow) {
        // A cell joins only if one of its registered units, in any state, has an index equal to
        // currentUnit.carrier. A carrier of -1 matches nothing, since indices are array indices from
        // 0.
        pathQueue.setCapacity(2 * (animFrame + 1) * (animFrame + 1));
        Integer startKey = new Integer(startRow * mapCols + startCol);
        int remaining = 0;
        pathQueue.put(startKey);
        int frontierSize = 1;
        Vector entities = null;
        Integer nextKey = null;
        while (remaining < animFrame) {
            remaining++;
            animY = 0;
            for (int n = 0; n < frontierSize; n++) {
                startKey = (Integer) pathQueue.take();
                int col = startKey.intValue() % mapCols;
                int row = startKey.intValue() / mapCols;

                for (byte dir = 0; dir < 4; dir++) {
                    int nc = col + dirDx(dir, col, row);
                    int nr = row + dirDy(dir, col, row);
                    if (nc < 0 || nc >= mapCols
                            || nr < 0 || nr >= mapRows) {
                        continue;
                    }
                    nextKey = new Integer(nr * mapCols + nc);
                    if (reachableCells.contains(nextKey)) continue;

                    entities = unitsAt(nc, nr);
                    for (int k = 0; k < entities.size(); k++) {
                        if (((Battle) entities.elementAt(k)).index == currentUnit.carrier) {
                            // mark cell as reachable and enqueue for further expansion
                            reachableCells.addElement(nextKey);
                            pathQueue.put(nextKey);
                            animY++;
                            break;
                        }
                    }

                }
            }
            frontierSize = animY;
        }
    }

    /**
     * Slides the attacker's icon in from the left. Once it is in place, draws
     * the attacker's health bar (green for side 0, red otherwise) and moves on
     * to phase 14.
     *
     * @param g graphics context
     */
    public void slideInAttacker(Graphics g) {
        // attackerSprite carries the attacker's icon, which animateWipe placed just left of the
        // screen. Each call moves it 2 pixels: an icon 40 wide finishes on the 26th call, after 50
        // pixels, ending 10 pixels inside the left edge.
        animFrame += 2;
        if (animFrame > attackerSprite.getWidth() + 10) {
            int savedColor = g.getColor();
            if (currentUnit.side == 0) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            // The attacker's health line is one pixel per hit point, drawn 2 pixels above its
            // icon.
            g.drawLine(attackerSprite.getX() - viewX,
                    attackerSprite.getY() - viewY - 2,
                    attackerSprite.getX() - viewX + currentUnit.hitPoints,
                    attackerSprite.getY() - viewY - 2);
            g.setColor(savedColor);   // restore colour
            animFrame = 0;
            phase = GameCanvas.STATE_TARGET_IN;

            return;
        }
        g.setColor(18, 57, 148);
        g.fillRect(0, attackerSprite.getY() - viewY, attackerSprite.getX()
                + attackerSprite.getWidth() - viewX, attackerSprite.getY()
                + attackerSprite.getHeight() - viewY);
        attackerSprite.move(2, 0);
        effectsLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        effectsLayer.paint(g, 0, 0);
    }

    /**
     * Slides the target's icon in from the right. Once it is in place, draws
     * the target's health bar, places the explosion on the target, computes
     * the damage of the current weapon and uses up its ammo.
     *
     * @param g graphics context
     */
    public void slideInTarget(Graphics g) {
        // targetSprite carries the target's icon, sliding left 2 pixels per call from the right
        // edge.
        animFrame += 2;
        if (animFrame > targetSprite.getWidth() + 10) {
            int savedColor = g.getColor();
            // health bar coloured by the target's side
            if (targetUnit.side == 0) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            g.drawLine(targetSprite.getX() - viewX, targetSprite.getY() - viewY - 2,
                    targetSprite.getX() - viewX + targetUnit.hitPoints,
                    targetSprite.getY() - viewY - 2);
            g.setColor(savedColor);
            // hit the target with explosion
            animFrame = 0;
            explosionSprite.setVisible(true);
            int px = (targetUnit.row % 2 == 0)
                    ? tileWidth / 2 + tileWidth * targetUnit.col
                    : tileWidth * targetUnit.col;
            int py = targetUnit.row * (tileHeight / 2);
            explosionSprite.setPosition(px, py - 8);
            attackerSprite.setVisible(false);
            // Example: damage 10 against the target's state with multiplier 2 gives 20. With
            // attacker strength 5, target armor 20 and target strength 5: 20 * 20 * 5 = 2000, / (20
            // + 20) = 50, / (5 + 5) = 5, then * 12 / 10 = 6. Each division truncates. Both 20 +
            // armor and the sum of the strengths must be non-zero.
            attackDamage = currentWeapon.weapon.damage[targetUnit.state]
                    * currentWeapon.multiplier;
            attackDamage = attackDamage * attackDamage
                    * currentUnit.shipType.strength
                    / (attackDamage + targetUnit.shipType.armor)
                    / (currentUnit.shipType.strength + targetUnit.shipType.strength);
            attackDamage = attackDamage * 12 / 10;
            // animY is the target's health-line y for animateTargetHit, 5 pixels above its icon
            // in screen coordinates.
            animY = targetSprite.getY() - viewY - 5;
            phase = GameCanvas.STATE_TARGET_HIT;
            // Ammo is taken from every slot of the fired weapon's category, not only from the slot
            // that fired. Two category-2 slots both lose one.
            for (int i = 0; i < currentUnit.ammo.length; i++) {
                if (currentUnit.shipType.slots[i].weapon.category == currentWeapon.weapon.category) {
                    currentUnit.ammo[i]--;
                }

            }
            return;
        }
        g.setColor(18, 57, 148);
        g.fillRect(targetSprite.getX() - viewX,
                targetSprite.getY() - viewY, screenWidth,
                targetSprite.getY() + targetSprite.getHeight() - viewY);
        targetSprite.move(-2, 0);
        effectsLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        effectsLayer.paint(g, 0, 0);
    }

    // =========================================================================
    // BATTLE SEQUENCE (fire + wipe animations)
    // =========================================================================
    /**
     * Wipe animation — draws one more line of the colour band from the top
     * and from the bottom of the screen; when done, places the attacker's and
     * the target's icons just outside the screen.
     */
    public void animateWipe(Graphics g) {
        // Each call draws one line in the top band and one in the bottom band, so after 45 calls
        // both 45-pixel bands (wipeHeight) are filled.
        if (animFrame >= wipeHeight) {     // wipe complete — place sprites off-screen
            Image attackerIcon = currentUnit.shipType.icon;
            Image targetIcon = targetUnit.shipType.icon;

            attackerSprite.setImage(attackerIcon, attackerIcon.getWidth(), attackerIcon.getHeight());
            // The attacker starts just off the left edge, centred in the top band; the target
            // starts just off the right edge, centred in the bottom band.
            attackerSprite.setPosition(viewX - attackerIcon.getWidth(),
                    viewY + (wipeHeight - attackerIcon.getHeight()) / 2);

            targetSprite.setImage(targetIcon, targetIcon.getWidth(), targetIcon.getHeight());
            targetSprite.setPosition(viewX + screenWidth,
                    viewY + screenHeight - (wipeHeight - targetIcon.getHeight()) / 2 - targetIcon.getHeight());

            attackerSprite.setVisible(true);
            targetSprite.setVisible(true);
            attackerSprite.setRefPixel(attackerSprite.getWidth() / 2,
                    attackerSprite.getHeight() / 2);
            attackerSprite.setTransform(1);
            // begin attacker fly-in phase
            phase = GameCanvas.STATE_ATTACKER_IN;
            animFrame = 0;

            return;
        }
        g.setColor(18, 57, 148);
        g.drawLine(0, animFrame, screenWidth, animFrame);
        g.drawLine(0, screenHeight - animFrame, screenWidth, screenHeight
                - animFrame);
        animFrame++;
    }

    /**
     * Runs one step of the enemy turn: walks the cursor to the next active
     * unit; then that unit moves, launches its aircraft and fires at the
     * target it would damage most.
     *
     * @param g graphics context
     */
    public void runEnemyTurn(Graphics g) {
        // Phase 39 picks the next unit. Below enemyCount the cursor walks to it in phase 35. Once
        // past those units, the cursor heads in phase 36 for the first active unit from enemyCount
        // on.
        if (phase == GameCanvas.STATE_ENEMY_NEXT) {  // advance to next unit or end enemy phase
            if (currentUnitIndex >= enemyCount) {
                currentUnitIndex = enemyCount;
                // Scanning stops with phase 37 when no unit from enemyCount on is active.
                while (units[currentUnitIndex].status != 1) {
                    currentUnitIndex++;
                    if (currentUnitIndex >= units.length) {
                        phase = GameCanvas.STATE_GAME_OVER;

                        return;
                    }
                }
                cursorSprite.setVisible(false);
                moveDx = units[currentUnitIndex].col - cursorCol;
                if (moveDx != 0) {
                    moveDx /= Math.abs(moveDx);
                }
                moveDy = units[currentUnitIndex].row - cursorRow;
                if (moveDy != 0) {
                    moveDy /= Math.abs(moveDy);
                }
                phase = GameCanvas.STATE_WALK_BACK;

            } else {
                cursorSprite.setVisible(false);
                moveDx = units[currentUnitIndex].col - cursorCol;
                if (moveDx != 0) {
                    moveDx /= Math.abs(moveDx);
                }
                moveDy = units[currentUnitIndex].row - cursorRow;
                if (moveDy != 0) {
                    moveDy /= Math.abs(moveDy);
                }
                phase = GameCanvas.STATE_ENEMY_WALK;
                return;
            }
            return;
        }
        Battle unit = units[currentUnitIndex];
        // In phase 34 an inactive unit is skipped: the index moves on, and phase 39 walks the
        // cursor to the next unit, so that unit acts from its own tile.
        if (phase == GameCanvas.STATE_ENEMY_ACT && unit.status != 1 /* not on map */) {
            currentUnitIndex++;
            phase = GameCanvas.STATE_ENEMY_NEXT;
            if (currentUnitIndex >= enemyCount) {
                currentUnitIndex = enemyCount;
                while (units[currentUnitIndex].status != 1) {
                    currentUnitIndex++;
                    if (currentUnitIndex >= units.length) {
                        phase = GameCanvas.STATE_GAME_OVER;

                        return;
                    }
                }
                cursorSprite.setVisible(false);
                moveDx = units[currentUnitIndex].col - cursorCol;
                if (moveDx != 0) {
                    moveDx /= Math.abs(moveDx);
                }
                moveDy = units[currentUnitIndex].row - cursorRow;
                if (moveDy != 0) {
                    moveDy /= Math.abs(moveDy);
                }
                phase = GameCanvas.STATE_WALK_BACK;

            }
            return;
        }
        // Example: a cursor at (7, 2) heading for (5, 6) steps diagonally to (5, 4), where the
        // column is clamped, then straight down to (5, 6). Arrival switches to phase 34.
        if (phase == GameCanvas.STATE_ENEMY_WALK) {
            // step one tile toward the unit each call
            cursorCol += moveDx;
            cursorRow += moveDy;
            // clamp to destination if we overshot the axis
            if (moveDx > 0) {
                if (cursorCol >= unit.col) {
                    cursorCol = unit.col;
                }
            } else if (moveDx < 0) {
                if (cursorCol <= unit.col) {
                    cursorCol = unit.col;
                }
            }
            if (moveDy > 0) {
                if (cursorRow >= unit.row) {
                    cursorRow = unit.row;
                }
            } else if (moveDy < 0) {
                if (cursorRow <= unit.row) {
                    cursorRow = unit.row;
                }
            }
            moveCursorAndSelect(dirNone);
            paintScene(g);
            // check if the cursor arrived at the unit
            if (cursorRow == unit.row && cursorCol == unit.col) {
                cursorSprite.setVisible(true);
                phase = GameCanvas.STATE_ENEMY_ACT;

            }
            return;
        }
        // From here on the unit taken at the old index acts, while the index already points at the
        // next unit for phase 39.
        currentUnitIndex++;
        currentUnit = unit;

        if (currentUnit.movesLeft > 0) {   // may still move
            // Turns 0–9 step west (dirWest, column -1), turns 10–19 east (dirEast, column +1),
            // and so on; turn 12 gives 12 / 10 = 1, which is odd, so east. If moveUnit refuses the
            // step, finishMove still ends the move, because the start cell is in the movement
            // range.
            showMoveRange();
            // the direction alternates every ten turns
            if (turnCount / 10 % 2 == 1) {
                moveUnit(dirEast);
            } else {
                moveUnit(dirWest);
            }
            finishMove();
            // finishMove reselects the tile, which leaves currentUnit null where units share it.
            currentUnit = unit;
            paintScene(g);
        }
        // deploy carried aircraft while launches are left; confirmDeploy takes each launched
        // aircraft out of the hold, so the next one moves down to index i
        for (int i = 0; i < currentUnit.hold.size(); ) {
            if (currentUnit.launchesLeft <= 0) {  // no launches remaining
                break;
            }
            movingUnit = (Battle) currentUnit.hold.elementAt(i);
            showDeployRange();
            // select the first reachable tile as the deploy destination
            Integer first = (Integer) reachableCells.elementAt(0);

            // The first reachable cell is the first unblocked neighbour in direction order 0–3, so
            // the deploy range must not be empty here.
            cursorCol = first.intValue() % mapCols;
            cursorRow = first.intValue() / mapCols;
            confirmDeploy();
            paintScene(g);

        }
        {
            // weapon targeting, if the unit may still fire
            if (currentUnit.firesLeft > 0) {
                candidateUnits.removeAllElements(); // targets
                candidateWeapons.removeAllElements();
                // candidateUnits and candidateWeapons are parallel: entry j pairs a target with
                // the slot that reaches it, so a unit in reach of two weapons appears twice. Slots
                // without ammo are skipped.
                for (int i = 0; i < currentUnit.shipType.slots.length; i++) {
                    if (currentUnit.ammo[i] <= 0) {
                        continue; // weapon empty
                    }
                    // compute weapon range flood-fill from ship's current position
                    reachableCells.removeAllElements();
                    Slot slot = currentUnit.shipType.slots[i];
                    animFrame = slot.weapon.range;
                    floodReach(currentUnit.col, currentUnit.row);
                    // add all active units of the other side within range as candidates
                    for (int j = 0; j < units.length; j++) {
                        if (units[j].side != turnSide
                                && units[j].status == 1
                                && reachableCells.contains(new Integer(units[j].row
                                        * mapCols + units[j].col))) {
                            candidateUnits.addElement(units[j]);
                            candidateWeapons.addElement(slot);
                        }

                    }

                }
                if (candidateUnits.size() > 0) {
                    // Only an estimate above 0 is chosen, and ties keep the earlier pair. The
                    // estimate is scaled by 8 / 10, whereas the actual hit in slideInTarget uses
                    // 12 / 10.
                    int best = -1;
                    animY = 0;
                    for (int j = 0; j < candidateUnits.size(); j++) {
                        Slot slot = (Slot) candidateWeapons.elementAt(j);
                        movingUnit = (Battle) candidateUnits.elementAt(j);
                        attackDamage = slot.weapon.damage[movingUnit.state] * slot.multiplier;
                        attackDamage = (attackDamage * attackDamage
                                * currentUnit.shipType.strength)
                                / (attackDamage + movingUnit.shipType.armor)
                                / (movingUnit.shipType.strength + currentUnit.shipType.strength);
                        attackDamage = attackDamage * 8 / 10;

                        if (attackDamage > animY) {
                            animY = attackDamage;
                            best = j;
                        }
                    }
                    if (best != -1) {
                        currentWeapon = (Slot) candidateWeapons.elementAt(best);
                        // showAttackRange clears targetUnit, so the target is assigned after it.
                        showAttackRange();
                        targetUnit = (Battle) candidateUnits.elementAt(best);
                        resolveTarget();
                        return;
                    }
                }
            }
            phase = GameCanvas.STATE_ENEMY_NEXT;
        }

    }

    // =========================================================================
    // DIRECTION UTILITIES
    // =========================================================================
    /**
     * Returns the column delta for a direction code, with row-parity
     * correction for the isometric diamond grid.
     *
     * @param direction direction constant
     * @param col current column
     * @param row current row (used for parity)
     * @return the column delta
     */
    private int dirDx(byte direction, int col, int row) {
        // parity is 1 on even rows, which sit half a tile further right. Example with 20 × 20
        // tiles from column 3 of even row 4, at pixel (70, 40): direction 0 leads to column 4, row
        // 3 (80, 30), up and right. Direction 1 leads to column 3, row 3 (60, 30), up and left.
        // Direction 2 leads to column 3, row 5, down and left. Direction 3 leads to column 4, row
        // 5, down and right.
        int parity = 1 - row % 2;
        switch (direction) {
            case dirNorthEast:
                return 0 + parity;
            case dirNorthWest:
                return -1 + parity;
            case dirSouthWest:
                return -1 + parity;
            case dirSouthEast:
                return 0 + parity;
            // Codes 5 and 7 move a whole column left or right within the same row. Codes 4 and 6
            // (see dirDy) move two rows, keeping both column and parity. Code 8 and any other code
            // give no movement.
            case dirWest:
                return -1;
            case dirEast:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns the row delta for a direction code.
     *
     * @param direction direction constant
     * @param col current column
     * @param row current row
     * @return the row delta
     */
    private int dirDy(byte direction, int col, int row) {
        switch (direction) {
            case dirNorthEast:
                return -1;
            case dirNorthWest:
                return -1;
            case dirSouthWest:
                return 1;
            case dirSouthEast:
                return 1;
            case dirNorth:
                return -2;
            case dirSouth:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Groups the direction codes: 1 for codes 0–2, 2 for codes 4–7, 0 otherwise.
     */
    private int directionGroup(byte direction) {
        switch (direction) {
            case dirNorthEast:
            case dirNorthWest:
            case dirSouthWest:
                return 1;
            case dirNorth:
            case dirWest:
            case dirSouth:
            case dirEast:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Walks the cursor one step toward the unit at {@code currentUnitIndex};
     * on arrival a new player turn starts.
     *
     * @param g graphics context
     */
    public void walkBackToPlayer(Graphics g) {
        // Each axis moves toward the target with the sign fixed when the walk began, and stops on
        // reaching it, so the path is diagonal until one axis matches. The phase only changes on
        // arrival.
        cursorCol += moveDx;
        cursorRow += moveDy;
        if (moveDx > 0) {
            if (cursorCol >= units[currentUnitIndex].col) {
                cursorCol = units[currentUnitIndex].col;
            }
        } else if (moveDx < 0) {
            if (cursorCol <= units[currentUnitIndex].col) {
                cursorCol = units[currentUnitIndex].col;
            }
        }
        if (moveDy > 0) {
            if (cursorRow >= units[currentUnitIndex].row) {
                cursorRow = units[currentUnitIndex].row;
            }
        } else if (moveDy < 0) {
            if (cursorRow <= units[currentUnitIndex].row) {
                cursorRow = units[currentUnitIndex].row;
            }
        }
        moveCursorAndSelect(dirNone);
        paintScene(g);
        if (cursorRow == units[currentUnitIndex].row && cursorCol == units[currentUnitIndex].col) {
            cursorSprite.setVisible(true);
            startPlayerTurn();

        }

    }

    /**
     * Resets the clipping region to the full screen dimensions.
     *
     * @param g graphics context
     */
    public void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // =========================================================================
    // ACTION EXECUTION
    // =========================================================================
    /**
     * Plays the explosion animation three times over, then removes the
     * current unit from the map.
     *
     * @param g graphics context
     */
    public void animateExplosion(Graphics g) {
        animFrame++;
        // With a 4-frame sequence the explosion plays 12 frames and ends on the 13th call.
        if (animFrame > 3 * explosionSprite.getSequenceLength()) {
            explosionSprite.setVisible(false);
            currentUnit.hitPoints = 0;
            // The unit leaves both the index and the unit layer, so it is no longer found on any
            // tile or drawn, and status 0 keeps it out of the searches for active units.
            currentUnit.status = 0;
            unregisterUnit(currentUnit);
            unitLayer.remove(currentUnit.sprite);
            moveCursorAndSelect(dirNone);
            phase = GameCanvas.STATE_MAP_SELECT;
            return;
        }
        effectsLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        effectsLayer.paint(g, 0, 0);
        explosionSprite.nextFrame();
    }

    // -------------------------------------------------------------------------
    // Undoing a move
    // -------------------------------------------------------------------------
    /**
     * Puts the current unit back on the saved tile and facing
     * ({@code savedCol/Row/Dir}) and returns to phase 4.
     */
    public void cancelMove() {
        unregisterUnit(currentUnit);
        // unregisterUnit needs the unit's moved position, so it has to run before the saved cell
        // is restored.
        currentUnit.col = cursorCol = savedCol;
        currentUnit.row = cursorRow = savedRow;
        currentUnit.facing = savedDir;
        registerUnit(currentUnit);
        currentUnit.sprite.setFrame(currentUnit.facing);
        pendingUpdates.addElement(currentUnit);
        moveCursorAndSelect(dirNone);
        hideRangeOverlay();
        phase = GameCanvas.STATE_MAP_SELECT;
    }

    /**
     * Puts {@code movingUnit} back on the saved tile and facing; it is still in
     * the current unit's hold, where it stays once. Then returns to phase 4.
     */
    public void cancelLaunch() {
        unregisterUnit(movingUnit);
        movingUnit.col = cursorCol = savedCol;
        movingUnit.row = cursorRow = savedRow;
        movingUnit.facing = savedDir;
        registerUnit(movingUnit);
        movingUnit.sprite.setFrame(movingUnit.facing);
        pendingUpdates.addElement(movingUnit);
        // Back in the hold, status 2 keeps it out of every search that looks for active
        // units.
        movingUnit.status = 2; // back inside the carrier
        moveCursorAndSelect(dirNone);
        hideRangeOverlay();
        phase = GameCanvas.STATE_MAP_SELECT;
    }

    // -------------------------------------------------------------------------
    // Damage animations
    // -------------------------------------------------------------------------
    /**
     * Counts down the current unit's hit points while it takes damage; a
     * destroyed unit is removed. Afterwards returns to the map view.
     *
     * @param g graphics context
     */
    public void animateAttackerHit(Graphics g) {
        animFrame++;
        // One hit point is taken per call while animFrame stays within attackDamage and the unit
        // survives. The health line shrinks by one pixel per hit point.
        if (animFrame <= attackDamage && --currentUnit.hitPoints > 0) {

            g.setColor(18, 57, 148);
            g.fillRect(attackerSprite.getX() - viewX, 0, screenWidth, wipeHeight);
            if (currentUnit.side == 0) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            g.drawLine(attackerSprite.getX() - viewX, animY,
                    attackerSprite.getX() - viewX + currentUnit.hitPoints,
                    animY);
            // The icon bobs: calls 1–2 move it down one pixel, calls 3–5 up, calls 6–8 down, and
            // so on.
            attackerSprite.move(0, animFrame / 3 % 2 == 0 ? 1 : -1);
            effectsLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
            effectsLayer.paint(g, 0, 0);
            explosionSprite.nextFrame();

            return;
        }
        // fadeLayer draws the unit's map sprite once, at its last position, and then gives it
        // back.
        fadeLayer.add(currentUnit.sprite);
        fadeLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        fadeLayer.paint(g, 0, 0);
        fadeLayer.remove(currentUnit.sprite);
        // Queued so the sprite is repositioned on the next paintScene.
        pendingUpdates.addElement(currentUnit);
        // A destroyed unit stays in cellUnitMap; the searches testing status == 1 skip it
        // once status is 0.
        if (currentUnit.hitPoints <= 0) {    // ship eliminated
            currentUnit.status = 0;    // mark as dead
            currentUnit.hitPoints = 0;
            currentUnit.sprite.setVisible(false);
        }
        showBattleUi();
        moveCursorAndSelect(dirNone);
        attackerSprite.setVisible(false);
        explosionSprite.setVisible(false);
        // During the enemy turn control returns to runEnemyTurn through phase 39; otherwise it
        // returns to the main unit menu.
        if (turnSide == 1) {
            phase = GameCanvas.STATE_ENEMY_NEXT;
        } else {
            phase = GameCanvas.STATE_MAP_SELECT;
        }
    }

    /**
     * Counts down the target's hit points while it takes damage. A destroyed
     * target is removed; a surviving one fires back with the usable weapon
     * that deals the most damage.
     *
     * @param g graphics context
     */
    public void animateTargetHit(Graphics g) {
        animFrame++;
        if (animFrame <= attackDamage && --targetUnit.hitPoints > 0) {
            // clear the bottom band and redraw the health bar and the target's icon
            g.setColor(18, 57, 148);
            g.fillRect(targetSprite.getX() - viewX, screenHeight - wipeHeight, screenWidth,
                    screenHeight);
            if (targetUnit.side == 0) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            g.drawLine(targetSprite.getX() - viewX, animY,
                    targetSprite.getX() - viewX + targetUnit.hitPoints, animY);
            targetSprite.move(0, animFrame / 3 % 2 == 0 ? 1 : -1);
            effectsLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
            effectsLayer.paint(g, 0, 0);
            explosionSprite.nextFrame();

            return;
        }

        fadeLayer.add(targetUnit.sprite);
        fadeLayer.setRegion(viewX, viewY, screenWidth, screenHeight);
        fadeLayer.paint(g, 0, 0);
        fadeLayer.remove(targetUnit.sprite);
        pendingUpdates.addElement(targetUnit);
        if (targetUnit.hitPoints <= 0) {    // ship eliminated
            targetUnit.status = 0;    // mark as dead
            targetUnit.hitPoints = 0;
            targetUnit.sprite.setVisible(false);
            showBattleUi();
            moveCursorAndSelect(dirNone);
            targetSprite.setVisible(false);
            explosionSprite.setVisible(false);
            if (turnSide == 1) {
                phase = GameCanvas.STATE_ENEMY_NEXT;
            } else {
                phase = GameCanvas.STATE_MAP_SELECT;
            }
        } else {
            // target survived: it fires back with its strongest usable weapon
            animFrame = 0;
            // A counter-fire slot needs ammo and must list the attacker's state among its states.
            // The estimate treats the target as the shooter and the original attacker as the
            // victim, scaled by 8 / 10.
            animY = 0;
            Slot bestSlot = null;
            for (int i = 0; i < targetUnit.ammo.length; i++) {
                if (targetUnit.ammo[i] > 0) {
                    Slot slot = targetUnit.shipType.slots[i];
                    for (int j = 0; j < slot.weapon.states.length; j++) {
                        if (slot.weapon.states[j] == currentUnit.state) {
                            attackDamage = slot.weapon.damage[currentUnit.state]
                                    * slot.multiplier;
                            attackDamage = attackDamage * attackDamage
                                    * targetUnit.shipType.strength
                                    / (attackDamage + currentUnit.shipType.armor)
                                    / (targetUnit.shipType.strength + currentUnit.shipType.strength);
                            attackDamage = attackDamage * 8 / 10;

                            if (attackDamage > animY) {
                                animY = attackDamage;
                                bestSlot = slot;
                            }
                        }
                    }

                }
            }
            if (bestSlot != null) {
                currentWeapon = bestSlot;
                for (int i = 0; i < targetUnit.ammo.length; i++) {
                    if (targetUnit.shipType.slots[i].weapon.category == currentWeapon.weapon.category) {
                        targetUnit.ammo[i]--;
                    }

                }
            }
            // The best estimate becomes the counter damage; it is 0 when no slot qualified.
            attackDamage = animY;

            // the explosion moves onto the attacker
            phase = GameCanvas.STATE_ATTACKER_HIT;
            int px = (currentUnit.row % 2 == 0)
                    ? tileWidth / 2 + tileWidth * currentUnit.col
                    : tileWidth * currentUnit.col;
            int py = currentUnit.row * (tileHeight / 2);
            explosionSprite.setPosition(px, py - 8);
            attackerSprite.setVisible(true);
            targetSprite.setVisible(false);
            // animY is now the attacker's health-line y for animateAttackerHit.
            animY = attackerSprite.getY() - viewY - 5;

        }
    }

    /** Drops the back-buffer Graphics reference. */
    public void releaseGraphics() {
        backGraphics = null;
    }

    // =========================================================================
    // NOTIFICATION OVERLAYS
    // =========================================================================
    /**
     * Intro text scrolls upward one pixel per frame until the text exits the top of the screen,
     * then advances to the next {@link #introPages} page or ends the intro.
     *
     * @param g graphics context
     */
    public void scrollIntroPages(Graphics g) {
        // The walk works like the enemy cursor walk, heading for the next page's column (x)
        // and row (y).
        if (phase == GameCanvas.STATE_INTRO_WALK) { // pre-scroll: cursor flying to next page's starting position
            cursorCol += moveDx;
            cursorRow += moveDy;
            if (moveDx > 0) {
                if (cursorCol >= introPages[animFrame].col) {
                    cursorCol = introPages[animFrame].col;
                }
            } else if (cursorCol <= introPages[animFrame].col) {
                cursorCol = introPages[animFrame].col;
            }
            if (moveDy > 0) {
                if (cursorRow >= introPages[animFrame].row) {
                    cursorRow = introPages[animFrame].row;
                }
            } else if (cursorRow <= introPages[animFrame].row) {
                cursorRow = introPages[animFrame].row;
            }
            moveCursorAndSelect(dirNone);
            paintScene(g);
            // check if cursor arrived at the destination page tile
            if (cursorRow == introPages[animFrame].row
                    && cursorCol == introPages[animFrame].col) {
                cursorSprite.setVisible(true);
                phase = GameCanvas.STATE_INTRO;  // begin intro scroll animation
            }
            return;
        }
        // text has fully scrolled off the top of the screen — advance to next page
        if (animY <= -g.getFont().getHeight()
                * introPages[animFrame].lineCount) {
            // The page has ended once its last line is above the top. Example: with a 12-pixel
            // font and 3 lines the threshold is -36, so starting from a 208-pixel screen the page
            // is drawn 244 times.
            animFrame++;
            if (animFrame >= introPages.length) {  // no more pages — exit cut-scene
                moveCursorAndSelect(dirNone);
                phase = GameCanvas.STATE_MAP_SELECT;
                startPlayerTurn();
                return;
            }
            animY = screenHeight;    // reset Y to bottom of screen
            // enter pre-scroll phase; set up move delta toward the new page
            phase = GameCanvas.STATE_INTRO_WALK;
            cursorSprite.setVisible(false);
            moveDx = introPages[animFrame].col - cursorCol;
            if (moveDx != 0) {
                moveDx /= Math.abs(moveDx);
            }
            moveDy = introPages[animFrame].row - cursorRow;
            if (moveDy != 0) {
                moveDy /= Math.abs(moveDy);
            }
            return;
        }
        paintScene(g);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < introPages[animFrame].lineCount; i++) {
            g.drawString(introPages[animFrame].lines[i], 10, animY
                    + i * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);

        }
        animY--;
    }

    /**
     * Skips the rest of the current intro page by moving its text above the screen.
     *
     * @param g graphics context
     */
    public void skipIntroPage(Graphics g) {
        // animY is set straight to the end threshold, so the next scrollIntroPages call moves on
        // to the next page.
        animY = -g.getFont().getHeight() * introPages[animFrame].lineCount;
        phase = GameCanvas.STATE_INTRO;
    }

    /** @return {@code true} once all resources have finished loading. */
    public boolean isFinished() {
        return loaded;
    }

    // fills the loading progress bar
    private void drawProgressBar(Graphics g, int barY) {
        g.setColor(0xFF0000);
        // The width is animFrame percent of barWidth: 50 fills 127 * 50 / 100 = 63 pixels, and a
        // negative animFrame draws nothing.
        g.fillRect((screenWidth - barWidth) / 2, barY, animFrame * barWidth / 100,
                barHeight);
    }

    /**
     * Lists the slots that have ammo and whose states contain the unit's state. With none, the
     * phase becomes 25. Otherwise the selector is prepared (at most 20 entries) and the phase
     * becomes 23, but the menu is not shown here.
     */
    public void showWeaponMenu(Graphics g) {
        g.drawString(weaponSelectTitle, 0, screenHeight - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
        candidateUnits.removeAllElements(); // candidateUnits holds available-weapon indices here
        Event event;

        for (int i = 0; i < currentUnit.shipType.slots.length; i++) {
            event = currentUnit.shipType.slots[i].weapon;

            if (currentUnit.ammo[i] > 0) {    // weapon has ammo remaining
                for (int j = 0; j < event.states.length; j++) {
                    if (event.states[j] == currentUnit.state) {
                        // weapon is available and valid for the current altitude state
                        candidateUnits.addElement(new Integer(i));
                        break;
                    }

                }
            }
        }
        if (candidateUnits.size() == 0) {
            phase = GameCanvas.STATE_NO_WEAPON;
            return;
        }
        for (int i = 0; i < candidateUnits.size(); i++) {
            menuLabels[i] = currentUnit.shipType.slots[((Integer) candidateUnits.elementAt(i)).intValue()].weapon.name;
            menuIndices[i] = i;
        }
        selectMenu.setMark(resultWeapon);
        selectMenu.setLabels(menuLabels, candidateUnits.size());
        selectMenu.setOrder(menuIndices, candidateUnits.size());
        selectMenu.setTitle(weaponSelectTitle);
        menuMode = 1;
        phase = GameCanvas.STATE_WEAPON_INFO;
    }

    // -------------------------------------------------------------------------
    // Aircraft deployment selector
    // -------------------------------------------------------------------------
    /**
     * Populates and displays the aircraft selector ("飞机选择").
     * On selection, {@code movingUnit} is set and {@link #showDeployRange()} is
     * called to preview the valid deployment tiles.
     */
    public void showAircraftMenu() {
        // An empty hold switches to phase 29. Menu items follow the order of hold, which
        // handleMenuChoice indexes back into.
        if (currentUnit.hold.size() == 0) {
            phase = GameCanvas.STATE_NO_AIRCRAFT;
            return;
        }
        for (int i = 0; i < currentUnit.hold.size(); i++) {
            menuLabels[i] = ((Battle) currentUnit.hold.elementAt(i)).shipType.name;
            menuIndices[i] = i;
        }
        selectMenu.setMark(resultAircraft);
        selectMenu.setLabels(menuLabels, currentUnit.hold.size());
        selectMenu.setOrder(menuIndices, currentUnit.hold.size());
        selectMenu.setTitle(aircraftSelectTitle);
        menuMode = 1;                      // switch the active menu to the selector OptionList
        showMenu();
    }

    public void drawNoWeaponNotice(Graphics g) {
        int savedColor = g.getColor();  // preserve caller's colour

        // draw the red background box then the cream text on top
        g.setColor(0x990000);   // dark red border/fill
        // The box is the text's size plus 2 pixels on each side, centred on the screen, and the
        // caller's colour is restored afterwards; the other notices follow the same layout.
        g.fillRect((screenWidth - g.getFont().stringWidth(noWeaponText)) / 2 - 2,
                (screenHeight - g.getFont().getHeight()) / 2 - 2,
                g.getFont().stringWidth(noWeaponText) + 4,
                g.getFont().getHeight() + 4);
        g.setColor(0xFFFF99);   // cream text
        g.drawString(noWeaponText,
                (screenWidth - g.getFont().stringWidth(noWeaponText)) / 2,
                (screenHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(savedColor);
    }

    public void drawNoAircraftNotice(Graphics g) {
        int savedColor = g.getColor();

        g.setColor(0x990000);   // dark red border/fill
        g.fillRect((screenWidth - g.getFont().stringWidth(noAircraftText)) / 2
                - 2, (screenHeight - g.getFont().getHeight()) / 2 - 2,
                g.getFont().stringWidth(noAircraftText) + 4,
                g.getFont().getHeight() + 4);
        g.setColor(0xFFFF99);   // cream text
        g.drawString(noAircraftText,
                (screenWidth - g.getFont().stringWidth(noAircraftText)) / 2,
                (screenHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(savedColor);

    }

    // -------------------------------------------------------------------------
    // Landing on a carrier
    // -------------------------------------------------------------------------
    /**
     * Lands the current unit on {@code targetUnit} if that is its carrier:
     * the unit goes into the carrier's hold and its ammo is refilled.
     */
    public void loadIntoCarrier() {
        if (targetUnit == null) {
            return;
        }
        // A unit's carrier holds its carrier's index, and a unit's index holds its own index, so
        // only the unit's own carrier matches; a carrier of -1 matches nothing.
        if (targetUnit.index == currentUnit.carrier) {
            unregisterUnit(currentUnit);
            // The unit takes the cursor's cell, which is where the chosen carrier stands.
            currentUnit.col = cursorCol;
            currentUnit.row = cursorRow;
            registerUnit(currentUnit);
            currentUnit.status = 2;    // mark as loaded in carrier
            targetUnit.hold.addElement(currentUnit);
            currentUnit.sprite.setVisible(false);
            pendingUpdates.addElement(currentUnit);
            phase = GameCanvas.STATE_MAP_SELECT;
            for (int i = 0; i < currentUnit.ammo.length; i++) {
                currentUnit.ammo[i] = currentUnit.shipType.slots[i].weapon.maxAmmo; // restore ammo
            }
            moveCursorAndSelect(dirNone);
            hideRangeOverlay();
        }

    }

    // -------------------------------------------------------------------------
    // Notices and battle end state
    // -------------------------------------------------------------------------
    public void drawNoActionNotice(Graphics g) {
        int savedColor = g.getColor();

        g.setColor(0x990000);   // dark red border/fill
        g.fillRect((screenWidth - g.getFont().stringWidth(noActionText)) / 2 - 2,
                (screenHeight - g.getFont().getHeight()) / 2 - 2,
                g.getFont().stringWidth(noActionText) + 4,
                g.getFont().getHeight() + 4);
        g.setColor(0xFFFF99);   // cream text
        g.drawString(noActionText,
                (screenWidth - g.getFont().stringWidth(noActionText)) / 2,
                (screenHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(savedColor);
    }

    /**
     * Redraws the battle scene with a centered "游戏结束" (game over) box and
     * switches to phase 38.
     *
     * @param g graphics context
     */
    public void drawGameOver(Graphics g) {
        // Hiding and then showing resets visibility: menus, shadows and carried or destroyed units
        // end up hidden, and active units shown.
        hideBattleUi();
        showBattleUi();
        paintScene(g);
        int savedColor = g.getColor();
        g.setColor(0x990000);   // dark red border/fill
        g.fillRect((screenWidth - g.getFont().stringWidth(gameOverText)) / 2 - 2,
                (screenHeight - g.getFont().getHeight()) / 2 - 2,
                g.getFont().stringWidth(gameOverText) + 4,
                g.getFont().getHeight() + 4);
        g.setColor(0xFFFF99);   // cream text
        g.drawString(gameOverText,
                (screenWidth - g.getFont().stringWidth(gameOverText)) / 2,
                (screenHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(savedColor);
        phase = GameCanvas.STATE_GAME_OVER_WAIT;
    }

    /**
     * Reads a resource file as text of 2-byte little-endian chars, skipping
     * the first two bytes. Returns an empty string for paths starting with "http".
     *
     * @param path resource path relative to the JAR root
     * @return the decoded text content
     * @throws java.io.IOException on read failure
     */
    private String readTextResource(String path) throws IOException {
        if (!path.startsWith("http")) {
            InputStream is = getClass().getResourceAsStream(path);
            StringBuffer sb = new StringBuffer();
            byte[] pair = new byte[2];
            // The first two bytes are read and dropped before decoding starts.
            is.read(pair);
            // Example: the bytes 0x41, 0x00 give 0x0041. A high byte at or above 0x80 is negative
            // as a Java byte, but the cast to char wraps it back: 0x00, 0x9A give -102 * 256 =
            // -26112, which as a char is 0x9A00.
            while (is.read(pair) != -1) {
                // little-endian: low byte first, high byte times 256
                sb.append((char) ((char) (pair[1] * 256) + (char) (pair[0] & 255)));
            }
            is.close();
            return sb.toString();
        }
        return "";
    }

    /**
     * Renders the help text screen.
     *
     * @param g graphics context
     */
    public void drawHelpPage(Graphics g) {
        // 0x123994 is the same colour as setColor(18, 57, 148) on the other screens.
        g.setColor(0x123994);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < helpPage.lineCount; i++) {
            g.drawString(helpPage.lines[i], 10, 10 + i * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        // Drawing the help page also sets phase 41.
        phase = GameCanvas.STATE_HELP_WAIT;
    }


}
