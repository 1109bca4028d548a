/*
 * Runs a city-building game screen and, through its second constructor, a timed splash screen that
 * unpacks bundled data. On the game path, runLoop routes each polled key to placement, the build
 * pop-up, the soft-key menu, the save and quit dialogs, unlock panels or the question event, then
 * calls drawScene, which paints everything and advances every timer: calendar, visitors, sales,
 * construction, income, unlocks, events and upkeep. State is shared with BuildingPlacer and
 * MapData through static fields, and saveRecords must write records in the order the first
 * constructor reads them. Until the splash's run calls markStarted, now() returns 0, so every game
 * timer reads zero.
 */
package unnamed;

import com.fenvinix.title.GameMidlet;
import com.fenvinix.title.ScreenRunner;
import com.fenvinix.title.TitleCanvas;
import com.fenvinix.title.VolumeBar;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas side is used by the splash path, whose paint draws while started is below 1; the game
 * path draws through the Graphics handed to the first constructor and flushes it through the
 * TitleCanvas.
 */
public final class GameView extends Canvas implements Runnable
{
    /**
     * Milliseconds slept per loop pass and also the step passed to sprite and layer updates; the
     * constructor sets 33 and runLoop sets 30 before every sleep, so every frame after the first
     * advances animations by 30.
     */
    private long frameDelay;
    private int state;
    /**
     * runLoop ends once this is true; the volume screen sets and clears it around its own loop,
     * and choosing to quit sets it for good.
     */
    private boolean paused;
    private TitleCanvas midlet;
    private Graphics graphics;
    private SoundPlayer music;
    public static boolean animationsOn;
    private TileMap map;
    private AnimatedSprite cursor;
    private AnimatedSprite noBuildSprite;
    /**
     * The per-building arrays below are indexed by building id, the last two digits of a
     * MapData.layout cell. This one holds the second, from now()/1000, at which the current
     * construction wait or income wait began; 0 means no timer.
     */
    private long[] buildingActionStartTime;
    private long currentSeconds;
    /**
     * Seconds between income ticks for each building, drawn as a random value that is never below
     * the table minimum.
     */
    private long[] buildingIncomeInterval;
    /**
     * 0 for buildings on floors 1 and 2 (layout hundreds digit 1 or 2), 1 for floors 3 and 4; it
     * picks the money or gold side and is the first index of most MapData tables.
     */
    private short[] buildingTypeId;
    /**
     * Amount of the latest income tick, which may be negative; it is added to the building's daily
     * sum and to moneyCommitted or goldCommitted.
     */
    private int[] buildingIncome;
    /**
     * Extra income per sale site: index 0 for a tier 1-3 sale at tile [10][18], 1 and 2 for tier
     * 4+ sales at [10][18] and [18][18], 3 and 4 for tier 4+ sales at [8][0] and [16][0].
     */
    private int[] saleBonus;
    /**
     * Running takings per building, clamped to 0..999999; compared with MapData.upgradeThresholds
     * to choose the building's animation and set back to 0 when its build animation ends.
     */
    private int[] buildingDailySum;
    /**
     * Totals shown on the bar: money from type 0 buildings, gold from type 1 buildings, each
     * clamped to 0..999999; they also drive the stage A and stage B unlocks and are saved as
     * records 5 and 6.
     */
    private int moneyCommitted;
    private int goldCommitted;
    private Sprite calendar;
    /**
     * Month runs 1..12 and day 1..30; both are saved as records 8 and 7.
     */
    private int currentMonth;
    private int currentDay;
    private Sprite calDay;
    private Sprite calMonth;
    /**
     * Second at which the calendar last advanced; a day passes after 30 seconds outside events.
     */
    private long calendarTick;
    /**
     * Starts at 2 and then cycles 0, 1, 2 every 10 seconds; it is the column of
     * MapData.visitorCounts, so the visitor limit changes through the day.
     */
    private short dayPhase;
    private long dayPhaseTime;
    private long spawnTime;
    /**
     * Visitors alive now: raised on each spawn, lowered when a visitor completes its path, and
     * compared with half the spawn limit.
     */
    public static short visitorCount;
    private boolean spawnPending;
    /**
     * 0 normal, 1-3 the stages of a stretch with no sale active, during which incomes are negated,
     * and 4 while any sale tile is active; saved as record 10.
     */
    private int ppMode;
    /**
     * Row of MapData.visitorCounts: 0-3 from the number of finished buildings, 4-6 in ppMode 1-3.
     */
    private short visitorLevel;
    private long modeTime;
    /**
     * Counts 30-second steps with no sale active and returns to 0 whenever a sale is active;
     * modeTime marks the start of the current step.
     */
    private short modeStep;
    private short[] siteCounters;
    /**
     * Frames since the last reset, raised once at the end of each drawScene. Key handlers require
     * it above zero, so a dialog opened by one press waits for at least one drawn frame before a
     * press can close it, and even values pace panel animations at every other frame.
     */
    public static int actionTicks;
    /**
     * Checked before spawning an extra kind-1 visitor and cleared when a kind-3 visitor completes
     * its path.
     */
    public static boolean saleSpawned;
    private BuildingPlacer placer;
    private SpriteManager visitors;
    /**
     * Order in which visitor buckets, one per 10-pixel band of posY, are moved and drawn;
     * drawScene gives six entries to each floor, so floors 1-3 get six lanes each and floor 4 the
     * last four.
     */
    private int[] laneOrder;
    private Random random;
    /**
     * Unlock stage 0-3 reached through moneyCommitted (A) and goldCommitted (B); saved as records
     * 3 and 4 and read by drawPopupMenu to choose which build entries get frame 1.
     */
    public static int stageAUnlock;
    public static int stageBUnlock;
    public static int popupCode;
    /**
     * Funds, clamped to 0..9999999: raised by income ticks, changed by event answers, lowered by
     * weekly upkeep; a new game starts at 50000 and it is saved as record 2.
     */
    public static int reserve;
    private Sprite progressBar;
    /**
     * Six decimal digits, most significant first, of moneyCommitted and goldCommitted, refreshed
     * after every change because drawCounters reads only these arrays.
     */
    private int[] moneyDigits;
    private int[] goldDigits;
    /**
     * Last four decimal digits of the absolute money and effect amounts of the chosen event
     * answer, drawn by drawNumber.
     */
    private int[] eventMoneyDigits;
    private int[] eventEffectDigits;
    private Sprite numberSprite;
    private long eventTime;
    private boolean eventActive;
    /**
     * Seconds between question events; after each event it becomes 60 plus 0-6 steps of 30, so 60
     * to 240.
     */
    private int eventInterval;
    private AnimatedSprite eventIntroAnim;
    private AnimatedSprite eventOutroAnim;
    private AnimatedSprite eventAnim;
    private AnimatedSprite eventPanel;
    private AnimatedSprite eventBar;
    /**
     * eventId is drawn from eventBase to eventBase + eventRange - 1; the pair also tells
     * applyEventBonus which side the event touches: 18-23 money side, 24-31 gold side, 0-31 both.
     */
    private int eventRange;
    private int eventBase;
    private Sprite questionImage;
    /**
     * Index into the event image names and the last index of MapData.eventTable; 0 while no event
     * is chosen.
     */
    private int eventId;
    private Sprite answerList;
    private Sprite answerImage;
    /**
     * Highlighted answer, 0 or 1; the middle index of MapData.eventTable.
     */
    private int answerIndex;
    private boolean answered;
    /**
     * Frames the answer result has been drawn; the confirm key applies the result only once this
     * is above 1.
     */
    private short answerTicks;
    /**
     * Set when the answer has been applied and the closing animation plays; drawScene then
     * finishes the clean-up and clears it.
     */
    private boolean eventClosing;
    private Sprite effectLabels;
    private Sprite eventNumbers;
    /**
     * Set on days 7, 14, 21 and 28 while any building is finished; checkUpkeep charges upkeep once
     * and clears it.
     */
    private boolean upkeepDue;
    /**
     * Set together with upkeepDue; checkUpkeep charges only while this is false, and within this
     * class only resetState clears it.
     */
    public static boolean weekPassed;
    /**
     * Construction progress bar and its backing sprite per building, created when the build
     * animation ends and released when construction finishes; static, so every GameView shares
     * them and each new game constructor replaces the arrays.
     */
    private static AnimatedSprite[] loadBars;
    private static AnimatedSprite[] loadBarBacks;
    /**
     * Steps the progress bar has advanced; each further step needs another buildDuration/6 + 1
     * seconds.
     */
    private short[] loadSteps;
    private AnimatedSprite saleSign;
    public static boolean salesEnded;
    /**
     * Frames since a sale became active; the first one restarts both district clocks, and it
     * returns to 0 once all sale tiles clear.
     */
    private short saleTicks;
    private AnimatedSprite quitSprite;
    /**
     * True while the save-done or quit-confirm dialog is up; set by a successful save or by
     * choosing quit.
     */
    private boolean quitPending;
    /**
     * Selected quit option: 0 leaves the game, 1 dismisses the dialog; it is also drawn as the
     * quit_save frame.
     */
    private short quitChoice;
    private boolean popupOpen;
    private AnimatedSprite popupSprite;
    private AnimatedSprite popupBar;
    /**
     * Selected build pop-up entry 0-5; entries 0-2 are drawn according to stageBUnlock and 3-5
     * according to stageAUnlock.
     */
    private short popupChoice;
    /**
     * True while that stage's unlock panel is on screen; keys other than the one that dismisses it
     * are ignored and the other stage's unlock waits.
     */
    private boolean stageAOpen;
    private boolean stageBOpen;
    private AnimatedSprite rulesSprite;
    private AnimatedSprite unlockAnim;
    /**
     * Second at which each district last had a tier 4+ sale (0 floors 1-2, 1 floors 3-4), or at
     * which the current sale period began; during a sale, a district with none of its own earns
     * negative amounts once 90 seconds have passed.
     */
    private long[] districtTimes;
    private Sprite ppBar;
    private Sprite menuSprite;
    private AnimatedSprite messageSprite;
    /**
     * Frames the soft-key menu sprite has existed; while non-zero, keys go to the menu instead of
     * the map, and it returns to 0 when the menu sprite is released.
     */
    private int messageTicks;
    /**
     * Menu entry 1-4: 1 closes the menu, 2 saves, 3 opens the volume screen, 4 asks to quit; it is
     * also the animation messageSprite plays once open.
     */
    private int menuSelected;
    /**
     * True while the menu is opening or open; false while its closing animation plays.
     */
    private boolean messageShown;
    private ShortArrayCodec codec;
    private boolean canRecord;
    /**
     * Becomes 1 once a save is written and is saved as record 9; a load that does not read 1 here
     * throws the loaded values away with resetState.
     */
    private int saveLoaded;
    /**
     * Camera offset of the map, eased toward a target each frame in drawScene; public so other
     * classes can read it.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * True while the camera still moves by at least one pixel per frame; question events are not
     * started while it is true.
     */
    private static boolean scrolling;
    /**
     * Twenty entries filled by loadImage with decimal strings of the first 80 decrypted bytes,
     * then passed through decodeString one per paint call; the checkKey methods hash them.
     */
    private static String[] textTable;
    /**
     * 2037 bytes read from the /_bb resource by the static initialiser; loadImage replaces them
     * with the decrypted payload and then drops the array.
     */
    private static byte[] packedData;
    /**
     * Number of textTable entries paint has decoded so far.
     */
    private int loadCount = 0;
    /**
     * Splash timing: each shown frame adds frameMs to elapsedMs until it reaches totalMs, so 64 x
     * 32 = 2048.
     */
    private int frameMs;
    private long totalMs;
    private static long elapsedMs;
    /**
     * MIDlet given to the splash constructor; used for the Display, for notifyDestroyed and by
     * exitGame.
     */
    private static MIDlet midletRef;
    private Image splashImage;
    /**
     * Value the first byte of the packed data must have for decryptData to accept it.
     */
    private byte header = 2;
    /**
     * RC4 permutation and its two indexes, kept between rc4Crypt calls so a stream can be
     * processed in pieces.
     */
    private final byte[] rc4State = new byte[256];
    private int rcI;
    private int rcJ;
    /**
     * SHA-1 chaining values, bits hashed in whole blocks, and the partial 64-byte block with its
     * fill count; initSha1 sets them up and sha1Finish consumes them.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaCount;
    private int shaBufLen;
    private byte[] shaBuf;
    private int[] shaW;
    /**
     * 0 until markStarted runs at the end of the splash; now(), openResource, currentDisplayable
     * and paint all check it.
     */
    private static int started;
    /**
     * Constants the checkKey methods compare, after widening to long, with hashKey of a textTable
     * entry minus elapsedMs.
     */
    private static int checkVal0 = -1597584946;
    private static long checkVal1 = -1597584946;
    private static int checkVal2 = 3172464;
    private static long checkVal3 = 163930757;
    private static int checkVal4 = 15484806;
    private static long checkVal5 = -810132869;
    private static int checkVal6 = -1042405006;
    private static long checkVal7 = 466683098;
    private static int checkVal8 = -512709416;
    private static long checkVal9 = -1757983097;
    private static int checkVal10 = 3173050;
    private static long checkVal11 = 91495904;
    private static int checkVal12 = -1757983097;
    private static long checkVal13 = -1042405006;
    private static int checkVal14 = -719476307;
    private static long checkVal15 = -1407745745;
    private static int checkVal16 = -1484669029;
    private static long checkVal17 = -1464659359;
    private static int checkVal18 = -667551207;
    private static long checkVal19 = 1402502940;

    /**
     * Runs once when the class loads: sets the shared defaults and fills packedData with a single
     * read of the /_bb resource. A single read may return fewer than 2037 bytes, leaving the rest
     * zero, and any exception, such as a missing resource, is swallowed.
     */
    static
    {
        textTable = new String[20];
        packedData = new byte[2037];
        started = 0;

        animationsOn = true;
        stageAUnlock = 0;
        stageBUnlock = 0;
        popupCode = -1;
        reserve = 50000;

        try
        {
            // "".getClass() is String.class, so the leading slash makes the path absolute within
            // the application's resources.
            InputStream inputStream = "".getClass().getResourceAsStream("/_bb");
            inputStream.read(packedData);
            inputStream.close();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Builds the game screen: allocates the per-building and digit arrays, loads map and HUD
     * sprites, resets the board, and with mode 1 reads the ten saved records. It then creates the
     * BuildingPlacer, gives existing buildings income timers, stamps every clock with the current
     * second, fills the digit arrays and starts looping music. The Graphics passed in is the one
     * every later frame draws on.
     */
    public GameView(TitleCanvas midlet, Graphics graphics, int mode)
    {
        currentMonth = 1;
        currentDay = 1;
        dayPhase = 2;
        laneOrder = new int[]{0, 13, 1, 14, 2, 15, 4, 19, 5, 20, 6, 21, 10, 23, 11, 24, 12, 25, 18, 27, 28, 29};
        eventInterval = 60;
        eventId = 0;
        menuSelected = 1;
        canRecord = false;
        this.midlet = midlet;
        this.graphics = graphics;
        this.midlet.setFullScreenMode(true);
        frameDelay = 33L;
        state = 0;
        // saveRecords does nothing unless TitleCanvas reported an existing record store when this
        // game was created.
        canRecord = TitleCanvas.recordStoreExists();
        saveLoaded = 0;
        visitors = new SpriteManager();
        codec = new ShortArrayCodec();
        random = new Random();
        buildingActionStartTime = new long[24];
        districtTimes = new long[2];
        buildingIncomeInterval = new long[24];
        buildingTypeId = new short[24];
        buildingIncome = new int[24];
        saleBonus = new int[5];
        siteCounters = new short[5];
        buildingDailySum = new int[24];
        moneyDigits = new int[6];
        goldDigits = new int[6];
        eventMoneyDigits = new int[4];
        eventEffectDigits = new int[4];
        // The load bar arrays are static, so creating a game discards bars left from an earlier
        // one.
        loadBars = new AnimatedSprite[24];
        loadBarBacks = new AnimatedSprite[24];
        loadSteps = new short[24];

        map = TileMap.load("map_1.map", "/file/newsprite/", TitleCanvas.gameWidth, TitleCanvas.gameHeight);
        cursor = AnimatedSprite.load("frame2", "/file/newsprite/");
        ppBar = BuildingPlacer.loadSprite("/images/game/sys_ppbar.png");
        ppBar.setPosition((midlet.getWidth() - ppBar.getWidth()) / 2,
                TitleCanvas.offsetY + TitleCanvas.gameHeight - ppBar.getHeight());
        menuSprite = BuildingPlacer.loadSpriteFrames("/images/game/sys_menu.png", 3, 2);
        calendar = BuildingPlacer.loadSprite("/images/game/calender.png");
        calendar.setPosition(midlet.getWidth() - calendar.getWidth(), 0);
        calDay = BuildingPlacer.loadSpriteFrames("/images/game/date.png", 10, 1);
        calMonth = BuildingPlacer.loadSpriteFrames("/images/game/month.png", 10, 1);
        noBuildSprite = AnimatedSprite.load("nobuild", "/file/newsprite/");
        progressBar = BuildingPlacer.loadSpriteFrames("/images/game/sys_bar.png", 31, 1);
        numberSprite = BuildingPlacer.loadSpriteFrames("/images/game/sys_ppnum.png", 10, 1);
        saleSign = AnimatedSprite.load("sale0", "/file/newsprite/");
        System.gc();
        // The reset runs before any load, so the board and counters start from the fresh-game
        // layout and a load overwrites only what its records hold.
        resetState();
        if (mode == 1)
        {
            RecordStore rs = null;
            System.gc();
            try
            {
                // false keeps an absent store from being created; the exception leaves rs null and
                // the game starts fresh.
                rs = RecordStore.openRecordStore("RMS", false);
            } catch (Exception ex)
            {
            }
            if (rs != null)
            {
                try
                {
                    // Record 1 holds the encoded build grid, decoded to the current dimensions of
                    // MapData.tiles. The record ids depend on the delete-then-add order in
                    // saveRecords.
                    MapData.tiles = ShortArrayCodec.toShorts(rs.getRecord(1), MapData.tiles.length,
                            MapData.tiles[0].length);
                    // Records 2-10 hold, in order, reserve, stageAUnlock, stageBUnlock, money,
                    // gold, day, month, saveLoaded and ppMode as decimal strings; a missing record
                    // or unparsable number throws into the catch, keeping every field read before
                    // it.
                    byte[] reserveBytes = rs.getRecord(2);
                    reserve = Integer.parseInt(new String(reserveBytes));
                    byte[] record = rs.getRecord(3);
                    stageAUnlock = Integer.parseInt(new String(record));
                    record = rs.getRecord(4);
                    stageBUnlock = Integer.parseInt(new String(record));
                    record = rs.getRecord(5);
                    moneyCommitted = Integer.parseInt(new String(record));
                    record = rs.getRecord(6);
                    goldCommitted = Integer.parseInt(new String(record));
                    record = rs.getRecord(7);
                    currentDay = Integer.parseInt(new String(record));
                    record = rs.getRecord(8);
                    currentMonth = Integer.parseInt(new String(record));
                    record = rs.getRecord(9);
                    saveLoaded = Integer.parseInt(new String(record));
                    record = rs.getRecord(10);
                    ppMode = Integer.parseInt(new String(record));
                    rs.closeRecordStore();
                    System.gc();
                } catch (Exception ex)
                {
                    // The store is closed and the fields read so far stay; the saveLoaded test
                    // below decides whether they are kept.
                    System.err.println("Failed reading record!");
                    try
                    {
                        rs.closeRecordStore();
                    } catch (Exception e)
                    {
                    }
                }
            }
            // A record 9 that did not hold 1, or a read that stopped before reaching it, wipes the
            // partly loaded values with a second reset.
            if (saveLoaded != 1)
                resetState();
        }
        placer = new BuildingPlacer(midlet);
        placer.update();
        // Must follow the load, since it reads the restored MapData.tiles and gives income timers
        // only to building tiles found there.
        initTimers();
        // Every clock counts whole seconds from now(); before markStarted has run these and all
        // later readings are 0.
        calendarTick = now() / 1000L;
        spawnTime = now() / 1000L;
        dayPhaseTime = now() / 1000L;
        modeTime = now() / 1000L;
        eventTime = now() / 1000L;
        currentSeconds = now() / 1000L;
        // The digit arrays must be filled here because drawCounters reads only them, not the
        // totals.
        setMoneyDigits(moneyCommitted);
        setGoldDigits(goldCommitted);
        // Music loops at the TitleCanvas volume; in this class it is closed only when the player
        // quits.
        music = new SoundPlayer("/sounds/game.mid", "audio/midi");
        music.setLooping(true);
        music.setVolume(TitleCanvas.getVolume());
        music.play(1);
        System.gc();
    }

    /**
     * Restores a fresh game: marks the four sale tiles with -1, the six plots opened by the first
     * unlock of each stage with -2 and the six opened by the second with -3, sets every other tile
     * to 0, and clears all counters, flags and per-building arrays. drawScene and updateBuilding
     * treat -1 at those four tiles as no sale running.
     */
    private void resetState()
    {
        MapData.tiles[10][18] = -1;
        MapData.tiles[18][18] = -1;
        MapData.tiles[8][0] = -1;
        MapData.tiles[16][0] = -1;
        MapData.tiles[0][8] = -3;
        MapData.tiles[2][10] = -3;
        MapData.tiles[4][12] = -2;
        MapData.tiles[6][14] = -2;
        MapData.tiles[8][16] = -2;
        MapData.tiles[4][4] = -3;
        MapData.tiles[18][2] = -2;
        MapData.tiles[20][4] = -2;
        MapData.tiles[22][6] = -2;
        MapData.tiles[24][8] = -3;
        MapData.tiles[26][10] = -3;
        MapData.tiles[22][14] = -3;
        // Any cell already holding -1, -2 or -3 keeps it, so markers from before the reset survive
        // along with the ones just set.
        for (int rows = 0; rows < MapData.tiles.length; rows++)
        {
            for (int cols = 0; cols < MapData.tiles[0].length; cols++)
                if (MapData.tiles[rows][cols] != -1 && MapData.tiles[rows][cols] != -2
                        && MapData.tiles[rows][cols] != -3)
                    MapData.tiles[rows][cols] = 0;
        }
        for (int a = 0; a < 2; a++)
        {
            districtTimes[a] = 0L;
        }
        for (int b = 0; b < 4; b++)
        {
            eventMoneyDigits[b] = 0;
            eventEffectDigits[b] = 0;
        }
        for (int c = 0; c < 5; c++)
        {
            saleBonus[c] = 0;
            siteCounters[c] = 0;
        }
        for (int d = 0; d < 6; d++)
        {
            moneyDigits[d] = 0;
            goldDigits[d] = 0;
        }
        for (int e = 0; e < 24; e++)
        {
            buildingActionStartTime[e] = 0L;
            buildingIncomeInterval[e] = 0L;
            buildingTypeId[e] = 0;
            buildingIncome[e] = 0;
            buildingDailySum[e] = 0;
            loadSteps[e] = 0;
        }
        weekPassed = false;
        moneyCommitted = 0;
        goldCommitted = 0;
        currentMonth = 1;
        currentDay = 1;
        dayPhase = 2;
        visitorCount = 0;
        spawnPending = false;
        ppMode = 0;
        visitorLevel = 0;
        modeStep = 0;
        actionTicks = 0;
        saleSpawned = false;
        stageAUnlock = 0;
        stageBUnlock = 0;
        popupCode = -1;
        reserve = 50000;
        eventActive = false;
        eventInterval = 60;
        eventRange = 0;
        eventBase = 0;
        eventId = 0;
        answerIndex = 0;
        answered = false;
        answerTicks = 0;
        eventClosing = false;
        upkeepDue = false;
        salesEnded = false;
        saleTicks = 0;
        quitPending = false;
        quitChoice = 0;
        popupOpen = false;
        popupChoice = 0;
        stageAOpen = false;
        stageBOpen = false;
        messageTicks = 0;
        menuSelected = 1;
        messageShown = false;
        scrolling = false;
    }

    /**
     * Gives each building tile a type and a fresh income wait, so loaded buildings resume earning.
     * A tile counts when its hundreds digit is 1 to 3 and BuildingPlacer has a sprite for its id.
     * The wait is randomInt(range), raised by the minimum when below it: with range 20 and minimum
     * 8, a draw of 5 becomes 13 and a draw of 12 stays 12, so waits lie in 8..19.
     */
    private void initTimers()
    {
        for (int rows = 0; rows < MapData.tiles.length; rows++)
        {
            for (int cols = 0; cols < MapData.tiles[0].length; cols++)
            {
                int cell = MapData.layout[rows][cols];
                int id = cell % 100;
                int level = MapData.tiles[rows][cols];
                if (level / 100 > 0 && level / 100 <= 3 && BuildingPlacer.buildingSprites[id] != null)
                {
                    // Layout hundreds digit 1 or 2 gives type 0, 3 or 4 gives type 1; any other
                    // digit leaves the earlier type in place.
                    if (cell / 100 != 1 && cell / 100 != 2)
                    {
                        if (cell / 100 == 3 || cell / 100 == 4)
                            buildingTypeId[id] = 1;
                    } else
                    {
                        buildingTypeId[id] = 0;
                    }
                    buildingActionStartTime[id] = now() / 1000L;
                    buildingIncomeInterval[id] = randomInt(MapData.incomeIntervalRange[buildingTypeId[id]][level % 100]);
                    if (buildingIncomeInterval[id] < MapData.incomeIntervalMin[buildingTypeId[id]][level % 100])
                        buildingIncomeInterval[id] = buildingIncomeInterval[id]
                                + MapData.incomeIntervalMin[buildingTypeId[id]][level % 100];
                }
            }
        }
    }

    /**
     * Returns 0..range-1: a signed remainder lies strictly between -range and range, so its
     * absolute value fits. A range of 0 throws ArithmeticException.
     */
    private int randomInt(int range)
    {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Blocks the calling thread: each pass reads one key state, handles it, draws a frame with
     * drawScene and sleeps, until paused is set. A code shares its case with a Canvas digit key:
     * 50 (KEY_NUM2) up, 56 (KEY_NUM8) down, 52 (KEY_NUM4) left, 54 (KEY_NUM6) right, 53 (KEY_NUM5)
     * confirm. While an event is active only the confirm and up/down cases act.
     */
    public final void runLoop()
    {
        while (!paused)
        {
            switch (this.midlet.getKeyStates())
            {
                // Toggles the build pop-up: the first press loads and opens it, a press on a later
                // frame closes it; any placement in progress is cancelled first either way.
                case -7:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            placer.cancelPlacement();
                            if (!BuildingPlacer.selecting && !BuildingPlacer.popupShown && messageTicks == 0
                                    && actionTicks > 0)
                            {
                                if (popupSprite == null)
                                {
                                    popupSprite = AnimatedSprite.load("open10", "/file/newsprite/");
                                    popupSprite.setPosition((midlet.getWidth() - popupSprite.getWidth()) / 2,
                                            (midlet.getHeight() - popupSprite.getHeight()) / 2);
                                    popupBar = AnimatedSprite.load("sys3", "/file/newsprite/");
                                    popupBar.setPosition(popupSprite.getX(), popupSprite.getY());
                                    popupOpen = true;
                                    // Resetting actionTicks makes the close check below fail
                                    // this frame. Without it, the popup would open and close on
                                    // the same key press.
                                    actionTicks = 0;
                                }
                                // Reached only on a later press, after a drawn frame has raised
                                // actionTicks again; the sprites are dropped so the next open
                                // reloads them.
                                if (popupOpen && actionTicks > 0)
                                {
                                    if (popupSprite != null)
                                    {
                                        popupBar = null;
                                        popupSprite = null;
                                        System.gc();
                                    }
                                    popupOpen = false;
                                }
                            }
                        }
                        // Runs in every key case outside events, so any key dismisses an open
                        // unlock panel once it has been drawn for a frame.
                        checkPendingEvents();
                    }
                    break;

                // Opens the soft-key menu when the map is idle and no menu sprite exists;
                // drawTopBar animates it and raises messageTicks, which moves later keys over to
                // menu handling.
                case -6:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen && !popupOpen)
                        {
                            placer.hideOopsIfIdle();
                            if (!BuildingPlacer.selecting && !BuildingPlacer.popupShown && messageTicks == 0
                                    && actionTicks > 0 && messageSprite == null)
                            {
                                messageSprite = AnimatedSprite.load("sys8", "/file/newsprite/");
                                messageSprite.setPosition(0, menuSprite.getY() + 30 - messageSprite.getHeight());
                                messageShown = true;
                            }
                        }
                        checkPendingEvents();
                    }
                    break;

                // Confirm: on the map it goes to the placer; with the menu open it carries out
                // menuSelected; during an event the first press shows the chosen answer and a
                // later one applies it.
                case -5:
                case 53:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            // messageTicks is non-zero only while the menu sprite exists, so this
                            // split decides between map and menu handling.
                            if (messageTicks == 0)
                            {
                                if (!popupOpen)
                                    placer.update();
                            } else
                            {
                                // messageSprite.mode becomes non-zero only when drawTopBar has
                                // finished the opening frames, so presses during the opening do
                                // nothing.
                                if (!quitPending && messageSprite.mode > 0)
                                {
                                    if (menuSelected == 1)
                                    {
                                        messageSprite.play(0);
                                        // Playing entries 5 down to 0 runs the opening frames
                                        // backwards; with messageShown false, drawTopBar releases
                                        // the sprite after the last entry.
                                        messageSprite.sequence = new short[]{5, 4, 3, 2, 1, 0};
                                        messageSprite.frame = 0;
                                        messageShown = false;
                                    } else if (menuSelected == 2)
                                    {
                                        // Save and quit share eventPanel and quitSprite, loading
                                        // each only when absent; the save path plays quitSprite
                                        // animation 1 and the quit path animation 0.
                                        if (eventPanel == null)
                                        {
                                            eventPanel = AnimatedSprite.load("sys1", "/file/newsprite/");
                                            eventPanel.setPosition((midlet.getWidth() - eventPanel.getWidth()) / 2,
                                                    (midlet.getHeight() - TitleCanvas.gameHeight) / 2
                                                    + (TitleCanvas.gameHeight - eventPanel.getHeight()) / 2 - 15);
                                        }
                                        eventPanel.play(0);
                                        if (quitSprite == null)
                                        {
                                            quitSprite = AnimatedSprite.load("quit_save", "/file/newsprite/");
                                            quitSprite.setPosition(eventPanel.getX(), eventPanel.getY());
                                        }
                                        quitSprite.play(1);
                                        quitPending = false;
                                        // When records can be written, saveRecords ends with a
                                        // one-second sleep, so this loop stalls for that long on
                                        // every save.
                                        saveRecords();
                                        // Buildings that are idle restart their income timers after saving
                                        for (int rows = 0; rows < MapData.tiles.length; rows++)
                                        {
                                            for (int cols = 0; cols < MapData.tiles[0].length; cols++)
                                            {
                                                int cell = MapData.layout[rows][cols];
                                                int id = cell % 100;
                                                int level = MapData.tiles[rows][cols];
                                                // Same type and wait rule as initTimers, applied
                                                // only to buildings whose sprite is in animation 0;
                                                // their start time becomes the second after the
                                                // save.
                                                if (level / 100 > 0 && level / 100 <= 3
                                                        && BuildingPlacer.buildingSprites[id] != null
                                                        && BuildingPlacer.buildingSprites[id].mode == 0)
                                                {
                                                    if (cell / 100 != 1 && cell / 100 != 2)
                                                    {
                                                        if (cell / 100 == 3 || cell / 100 == 4)
                                                            buildingTypeId[id] = 1;
                                                    } else
                                                    {
                                                        buildingTypeId[id] = 0;
                                                    }
                                                    buildingActionStartTime[id] = now() / 1000L;
                                                    buildingIncomeInterval[id] = randomInt(
                                                            MapData.incomeIntervalRange[buildingTypeId[id]][level % 100]);
                                                    if (buildingIncomeInterval[id]
                                                            < MapData.incomeIntervalMin[buildingTypeId[id]][level % 100])
                                                        buildingIncomeInterval[id] = buildingIncomeInterval[id]
                                                                + MapData.incomeIntervalMin[buildingTypeId[id]][level % 100];
                                                }
                                            }
                                        }
                                    } else if (menuSelected == 3)
                                    {
                                        // VolumeBar.runLoop blocks on this thread until the volume
                                        // screen ends; clearing paused afterwards lets this loop
                                        // carry on.
                                        paused = true;
                                        VolumeBar volumeBar = new VolumeBar(midlet, graphics, music, 1);
                                        volumeBar.runLoop();
                                        paused = false;
                                    } else if (menuSelected == 4)
                                    {
                                        if (eventPanel == null)
                                        {
                                            eventPanel = AnimatedSprite.load("sys1", "/file/newsprite/");
                                            eventPanel.setPosition((midlet.getWidth() - eventPanel.getWidth()) / 2,
                                                    (midlet.getHeight() - TitleCanvas.gameHeight) / 2
                                                    + (TitleCanvas.gameHeight - eventPanel.getHeight()) / 2 - 15);
                                        }
                                        eventPanel.play(0);
                                        if (quitSprite == null)
                                        {
                                            quitSprite = AnimatedSprite.load("quit_save", "/file/newsprite/");
                                            quitSprite.setPosition(eventPanel.getX(), eventPanel.getY());
                                        }
                                        quitSprite.play(0);
                                        quitPending = true;
                                        // Option 1 is preselected; confirming it dismisses the
                                        // dialog, while confirming option 0 leaves the game.
                                        quitChoice = 1;
                                    }
                                }
                                // Acts only once eventPanel plays animation 1, which drawTopBar
                                // starts after the panel's opening frames.
                                if (quitPending && eventPanel.mode == 1)
                                {
                                    if (menuSelected == 4)
                                    {
                                        if (quitChoice == 0)
                                        {
                                            paused = true;
                                            // Leaving sets currentScreen to 2 and stops the music
                                            // before the loop ends, because paused is now true.
                                            ScreenRunner.currentScreen = 2;
                                            if (music != null)
                                            {
                                                music.close();
                                                music = null;
                                            }
                                            System.gc();
                                        } else
                                        {
                                            if (eventPanel != null)
                                                eventPanel = null;
                                            if (quitSprite != null)
                                                quitSprite = null;
                                            System.gc();
                                            quitPending = false;
                                        }
                                    } else if (menuSelected == 2)
                                    {
                                        if (eventPanel != null)
                                            eventPanel = null;
                                        if (quitSprite != null)
                                            quitSprite = null;
                                        System.gc();
                                        quitPending = false;
                                    }
                                }
                            }
                        }
                        checkPendingEvents();
                        break;
                    }
                    // During an event the confirm key does nothing until eventBar plays animation
                    // 1, that is until the question is on screen.
                    if (eventBar != null && eventBar.mode == 1)
                    {
                        // First press: swap the question for the answer image, load the result
                        // animation named by eventTable[2], and split the money and effect amounts
                        // into digits without their signs; drawNumber draws the sign separately.
                        if (!answered)
                        {
                            questionImage = null;
                            answerList = null;
                            if (eventAnim != null)
                                eventAnim = null;
                            System.gc();
                            answerImage = BuildingPlacer.loadSprite((new StringBuffer()).append("/images/event/answer/event")
                                    .append(eventId).append(answerIndex).append(".png").toString());
                            answerImage.setPosition(eventPanel.getX() + 47, eventPanel.getY() + 45);
                            if (animationsOn)
                            {
                                eventAnim = AnimatedSprite.load((new StringBuffer()).append("open")
                                        .append(MapData.eventTable[2][answerIndex][eventId]).toString(), "/file/newsprite/");
                                eventAnim.setPosition((midlet.getWidth() - eventAnim.getWidth()) / 2, 142);
                            }
                            if (MapData.eventTable[0][answerIndex][eventId] < 0)
                                setEventMoneyDigits(-MapData.eventTable[0][answerIndex][eventId]);
                            else
                                setEventMoneyDigits(MapData.eventTable[0][answerIndex][eventId]);
                            if (MapData.eventTable[1][answerIndex][eventId] < 0)
                                setEventEffectDigits(-MapData.eventTable[1][answerIndex][eventId]);
                            else
                                setEventEffectDigits(MapData.eventTable[1][answerIndex][eventId]);
                            answered = true;
                            break;
                        }
                        // Second press, once the result has been drawn for at least two frames:
                        // apply the answer. With animations on, the closing animation starts and
                        // drawScene finishes the clean-up; otherwise everything is reset here.
                        if (answerTicks > 1 && !eventClosing)
                        {
                            if (animationsOn)
                            {
                                eventAnim = null;
                                answerImage = null;
                                effectLabels = null;
                                System.gc();
                                eventOutroAnim = AnimatedSprite.load("open6", "/file/newsprite/");
                                eventOutroAnim.setPosition((midlet.getWidth() - eventOutroAnim.getWidth()) / 2, 142);
                                eventOutroAnim.play(1);
                                // eventTable[0] changes the reserve, clamped to 0..9999999;
                                // applyEventBonus then applies eventTable[1] to the committed
                                // totals and daily sums.
                                reserve += MapData.eventTable[0][answerIndex][eventId];
                                if (reserve >= 9999999)
                                    reserve = 9999999;
                                if (reserve <= 0)
                                    reserve = 0;
                                applyEventBonus();
                                eventClosing = true;
                                break;
                            }
                            // Same reset and clock shift as the closing branch of drawScene, done
                            // at once because no closing animation runs.
                            reserve += MapData.eventTable[0][answerIndex][eventId];
                            if (reserve >= 9999999)
                                reserve = 9999999;
                            if (reserve <= 0)
                                reserve = 0;
                            applyEventBonus();
                            eventTime = now() / 1000L;
                            // 60 plus 0-6 steps of 30 seconds: 60, 90, ... 240 until the next
                            // event.
                            eventInterval = 60 + randomInt(7) * 30;
                            answerTicks = 0;
                            answered = false;
                            eventId = 0;
                            answerIndex = 0;
                            actionTicks = 0;
                            // Shift the timers so the time spent in the event is not counted
                            calendarTick = now() / 1000L - (currentSeconds - calendarTick);
                            spawnTime = now() / 1000L - (currentSeconds - spawnTime);
                            dayPhaseTime = now() / 1000L - (currentSeconds - dayPhaseTime);
                            modeTime = now() / 1000L - (currentSeconds - modeTime);
                            districtTimes[0] = now() / 1000L - (currentSeconds - districtTimes[0]);
                            districtTimes[1] = now() / 1000L - (currentSeconds - districtTimes[1]);
                            // Building timers are restarted from now rather than shifted, so
                            // progress toward the next income tick or bar step is lost; a 0 marks
                            // a building with no timer and is left alone.
                            for (int i = 0; i < 24; i++)
                            {
                                if (buildingActionStartTime[i] != 0L)
                                    buildingActionStartTime[i] = now() / 1000L;
                            }
                            eventPanel = null;
                            eventBar = null;
                            answerImage = null;
                            effectLabels = null;
                            System.gc();
                            eventActive = false;
                            eventClosing = false;
                        }
                    }
                    break;

                // Right: moves the placer cursor, or cycles the pop-up choice 0-5 with
                // wrap-around, or toggles the quit choice between 0 and 1 while the quit dialog is
                // up.
                case -4:
                case 54:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            if (messageTicks == 0)
                            {
                                if (!popupOpen)
                                {
                                    placer.selectRight();
                                    placer.moveRight();
                                } else
                                {
                                    popupChoice++;
                                    if (popupChoice > 5)
                                        popupChoice = 0;
                                }
                            } else if (quitPending && menuSelected == 4)
                            {
                                quitChoice++;
                                if (quitChoice > 1)
                                    quitChoice = 0;
                            }
                        }
                        checkPendingEvents();
                    }
                    break;

                // Left: the mirror of the right case, stepping the other way with wrap-around.
                case -3:
                case 52:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            if (messageTicks == 0)
                            {
                                if (!popupOpen)
                                {
                                    placer.selectLeft();
                                    placer.moveLeft();
                                } else
                                {
                                    popupChoice--;
                                    if (popupChoice < 0)
                                        popupChoice = 5;
                                }
                            } else if (quitPending && menuSelected == 4)
                            {
                                quitChoice--;
                                if (quitChoice < 0)
                                    quitChoice = 1;
                            }
                        }
                        checkPendingEvents();
                    }
                    break;

                // Down: steps the placer, or moves the menu selection backwards through 4, 3, 2,
                // 1, 4; during an event it toggles the answer while the answer image has not yet
                // been shown.
                case -2:
                case 56:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            if (messageTicks == 0)
                            {
                                if (!popupOpen)
                                {
                                    placer.selectDown();
                                    placer.moveDown();
                                }
                            } else if (!quitPending && messageSprite.mode > 0)
                            {
                                menuSelected--;
                                if (menuSelected <= 0)
                                    menuSelected = 4;
                            }
                        }
                        checkPendingEvents();
                        break;
                    }
                    if (eventBar != null && eventBar.mode == 1 && answerImage == null)
                    {
                        answerIndex++;
                        if (answerIndex > 1)
                            answerIndex = 0;
                    }
                    break;

                // Up: the reverse of the down case; the menu selection moves 1, 2, 3, 4, 1.
                case -1:
                case 50:
                    if (!eventActive)
                    {
                        if (!stageAOpen && !stageBOpen)
                        {
                            if (messageTicks == 0)
                            {
                                if (!popupOpen)
                                {
                                    placer.selectUp();
                                    placer.moveUp();
                                }
                            } else if (!quitPending && messageSprite.mode > 0)
                            {
                                menuSelected++;
                                if (menuSelected > 4)
                                    menuSelected = 1;
                            }
                        }
                        checkPendingEvents();
                        break;
                    }
                    if (eventBar != null && eventBar.mode == 1 && answerImage == null)
                    {
                        answerIndex--;
                        if (answerIndex < 0)
                            answerIndex = 1;
                    }
                    break;

                default:
                    break;
            }
            // A frame is drawn on every pass, with or without a key, so all clocks advance from
            // here.
            drawScene(graphics);
            try
            {
                // The sleep comes after drawing, so a pass lasts 30 ms plus the time drawScene
                // took.
                frameDelay = 30L;
                Thread.sleep(frameDelay);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes whichever unlock panel is open once a frame has been drawn since it opened, and
     * restarts actionTicks. Both flags are never set together, because each unlock check requires
     * the other flag to be false.
     */
    private void checkPendingEvents()
    {
        if (stageAOpen && actionTicks > 0)
        {
            stageAOpen = false;
            closeEventPanel();
            actionTicks = 0;
        }
        if (stageBOpen && actionTicks > 0)
        {
            stageBOpen = false;
            closeEventPanel();
            actionTicks = 0;
        }
    }

    /**
     * Draws one frame and advances the game by it: camera, map, visitor movement, buildings and
     * sale signs floor by floor with their visitors, overlays, calendar, clocks, spawning, sales,
     * unlocks, events and the HUD. Most clocks advance only while no event is active, and
     * currentSeconds is refreshed only then, which lets the event close shift the clocks by the
     * event's length. actionTicks, which the input rules depend on, is raised at its end.
     */
    private void drawScene(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, midlet.getWidth(), midlet.getHeight());

        // The target centres the cursor and is clamped between 0 and the overhang of the map: with
        // screen 240 and map 600, cursor x 100 gives 20, clamped to 0, and cursor x 500 gives
        // -380, clamped to -360. The vertical limit uses gameHeight instead of the screen height.
        int targetX = Math.max(Math.min(midlet.getWidth() / 2 - BuildingPlacer.cursor.getX(), 0),
                midlet.getWidth() - map.getWidth());
        int targetY = Math.max(Math.min(midlet.getHeight() / 2 - BuildingPlacer.cursor.getY(), 0),
                TitleCanvas.gameHeight - map.getHeight());
        // Moves by a sixth of the gap per frame; with integer division a gap under 6 pixels is
        // never closed. From 0 toward -120 the steps give -20, -36, -50 and so on, stopping up to
        // 5 pixels short.
        scrollX += (targetX - scrollX) / 6;
        scrollY += (targetY - scrollY) / 6;
        // Measured after the step: scrolling stays true while the next step would still move the
        // camera.
        if ((targetX - scrollX) / 6 == 0 && (targetY - scrollY) / 6 == 0)
            scrolling = false;
        else
            scrolling = true;

        // Layers paint from the last index to the first, so lower-index layers end up on top.
        for (int layer = map.layers.length - 1; layer >= 0; layer--)
        {
            map.layers[layer].paint(graphics, scrollX, scrollY, frameDelay);
        }
        placer.paintCursor(graphics, eventActive);

        // Advance visitors and move them between lanes
        for (int laneIndex = 0; laneIndex < laneOrder.length; laneIndex++)
        {
            int lane = laneOrder[laneIndex];
            if (!eventActive)
            {
                Vector[] visitorLists = visitors.itemBuckets;
                for (int index = 0; index < visitorLists[lane].size(); index++)
                {
                    MovingSprite visitor = (MovingSprite) visitorLists[lane].elementAt(index);
                    boolean removed = false;
                    // Each time checkEdge returns true the visitor's tickCount rises; when it
                    // reaches the length of its LevelTable path the visitor is removed, which
                    // frees a place under the spawn limit.
                    if (visitor.checkEdge(visitors.pathTable))
                    {
                        visitor.tickCount++;
                        if (visitor.tickCount >= LevelTable.paths[visitor.path].length)
                        {
                            visitorLists[lane].removeElementAt(index);
                            if (visitor.kind == 3)
                                saleSpawned = false;
                            visitorCount--;
                            System.gc();
                            removed = true;
                        }
                    }
                    // A visitor whose posY lies on a multiple of 10 outside this bucket's band
                    // moves to bucket posY/10, or bucket 0 if posY is negative, so each bucket
                    // holds one 10-pixel band; posY 130 in bucket 12 moves to bucket 13.
                    if (!removed && visitor.posY % 10 == 0 && lane * 10 != visitor.posY)
                    {
                        if (visitor.posY < 0)
                            visitorLists[0].addElement(visitorLists[lane].elementAt(index));
                        else
                            visitorLists[visitor.posY / 10].addElement(visitorLists[lane].elementAt(index));
                        visitorLists[lane].removeElementAt(index);
                    }
                }
            }
        }

        // Floors 1-4 are the hundreds digit of layout cells and are drawn in order, each followed
        // by its own visitors, so later floors and their visitors cover earlier ones.
        for (int floor = 1; floor < 5; floor++)
        {
            for (int rows = 0; rows < MapData.layout.length; rows++)
            {
                for (int cols = 0; cols < MapData.layout[0].length; cols++)
                {
                    int cell = MapData.layout[rows][cols];
                    // A tile's hundreds digit gives the footprint, going by the cursor ranges
                    // below (1 a single cell, 2 a 3x3 block, 3 a 5x5 block), and its last two
                    // digits give the tier used to index the tables.
                    if (cell / 100 == floor)
                    {
                        int id = cell % 100;
                        int level = MapData.tiles[rows][cols];
                        if (level / 100 == 1)
                        {
                            if (!eventActive)
                                updateBuilding(rows, cols);
                            AnimatedSprite building = BuildingPlacer.buildingSprites[id];
                            // Cursor corners are drawn in two passes, frames 0 and 2 before the
                            // building and frames 1 and 3 after it, so the building sits between
                            // them.
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                            }
                            building.paint(graphics);
                            // Overlay sprites are shown only while the building's getState() is
                            // above 1.
                            if (building.getState() > 1 && BuildingPlacer.buildingOverlays[id] != null)
                                BuildingPlacer.buildingOverlays[id].paint(graphics);
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY());
                                cursor.paint(graphics);
                            }
                            // Present only during construction; updateBuilding creates and drops
                            // them.
                            if (loadBars[id] != null)
                            {
                                loadBars[id].paint(graphics);
                                loadBarBacks[id].paint(graphics);
                            }
                        }
                        if (level / 100 == 2)
                        {
                            if (!eventActive)
                                updateBuilding(rows, cols);
                            AnimatedSprite building = BuildingPlacer.buildingSprites[id];
                            // A 3x3 building shows the cursor while it is anywhere in rows..rows+2
                            // and cols..cols+2; its right-hand corners sit 20 pixels lower.
                            if (BuildingPlacer.gridY >= rows && BuildingPlacer.gridY <= rows + 2
                                    && BuildingPlacer.gridX >= cols && BuildingPlacer.gridX <= cols + 2)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY() + 20);
                                cursor.paint(graphics);
                            }
                            building.paint(graphics);
                            if (building.getState() > 1 && BuildingPlacer.buildingOverlays[id] != null)
                                BuildingPlacer.buildingOverlays[id].paint(graphics);
                            if (BuildingPlacer.gridY >= rows && BuildingPlacer.gridY <= rows + 2
                                    && BuildingPlacer.gridX >= cols && BuildingPlacer.gridX <= cols + 2)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY() + 20);
                                cursor.paint(graphics);
                            }
                            if (loadBars[id] != null)
                            {
                                loadBars[id].paint(graphics);
                                loadBarBacks[id].paint(graphics);
                            }
                        }
                        if (level / 100 == 3)
                        {
                            if (!eventActive)
                                updateBuilding(rows, cols);
                            AnimatedSprite building = BuildingPlacer.buildingSprites[id];
                            // A 5x5 building uses rows..rows+4 and cols..cols+4, with right-hand
                            // corners 40 pixels lower.
                            if (BuildingPlacer.gridY >= rows && BuildingPlacer.gridY <= rows + 4
                                    && BuildingPlacer.gridX >= cols && BuildingPlacer.gridX <= cols + 4)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY() + 40);
                                cursor.paint(graphics);
                            }
                            building.paint(graphics);
                            if (building.getState() > 1 && BuildingPlacer.buildingOverlays[id] != null)
                                BuildingPlacer.buildingOverlays[id].paint(graphics);
                            if (BuildingPlacer.gridY >= rows && BuildingPlacer.gridY <= rows + 4
                                    && BuildingPlacer.gridX >= cols && BuildingPlacer.gridX <= cols + 4)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(building.getX(), building.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(building.getX() + building.getWidth() - cursor.getWidth(), building.getY() + 40);
                                cursor.paint(graphics);
                            }
                            if (loadBars[id] != null)
                            {
                                loadBars[id].paint(graphics);
                                loadBarBacks[id].paint(graphics);
                            }
                        }
                        // Cells 105, 212, 319 and 424 are the four sale signs, one per floor,
                        // drawn at fixed map offsets with sale banners 0-3; signs on floors 1-2
                        // use animation 0 and on floors 3-4 animation 1. The one saleSign sprite
                        // is moved to each in turn.
                        if (cell == 105)
                        {
                            saleSign.play(0);
                            saleSign.setPosition(map.getX() - 40 + 360, map.getY() + 8 + 100);
                            if (BuildingPlacer.saleBanners[0] != null)
                            {
                                BuildingPlacer.saleBanners[0].setPosition(map.getX() - 40 + 360, map.getY() + 8 + 100);
                                if (!eventActive)
                                    BuildingPlacer.saleBanners[0].update(frameDelay);
                            }
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                            saleSign.paint(graphics);
                            if (BuildingPlacer.saleBanners[0] != null)
                                BuildingPlacer.saleBanners[0].paint(graphics);
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                        } else if (cell == 212)
                        {
                            saleSign.play(0);
                            saleSign.setPosition(map.getX() - 40 + 360, map.getY() + 8 + 180);
                            if (BuildingPlacer.saleBanners[1] != null)
                            {
                                BuildingPlacer.saleBanners[1].setPosition(map.getX() - 40 + 360, map.getY() + 8 + 180);
                                if (!eventActive)
                                    BuildingPlacer.saleBanners[1].update(frameDelay);
                            }
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                            saleSign.paint(graphics);
                            if (BuildingPlacer.saleBanners[1] != null)
                                BuildingPlacer.saleBanners[1].paint(graphics);
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                        } else if (cell == 319)
                        {
                            saleSign.play(1);
                            saleSign.setPosition(map.getX() - 40, map.getY() + 5 + 80);
                            if (BuildingPlacer.saleBanners[2] != null)
                            {
                                BuildingPlacer.saleBanners[2].setPosition(map.getX() - 40, map.getY() + 5 + 80);
                                if (!eventActive)
                                    BuildingPlacer.saleBanners[2].update(frameDelay);
                            }
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                            saleSign.paint(graphics);
                            if (BuildingPlacer.saleBanners[2] != null)
                                BuildingPlacer.saleBanners[2].paint(graphics);
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                        } else if (cell == 424)
                        {
                            saleSign.play(1);
                            saleSign.setPosition(map.getX() - 40, map.getY() + 5 + 160);
                            if (BuildingPlacer.saleBanners[3] != null)
                            {
                                BuildingPlacer.saleBanners[3].setPosition(map.getX() - 40, map.getY() + 5 + 160);
                                if (!eventActive)
                                    BuildingPlacer.saleBanners[3].update(frameDelay);
                            }
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(0);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(2);
                                cursor.setPosition(saleSign.getX(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                            saleSign.paint(graphics);
                            if (BuildingPlacer.saleBanners[3] != null)
                                BuildingPlacer.saleBanners[3].paint(graphics);
                            if (rows == BuildingPlacer.gridY && cols == BuildingPlacer.gridX)
                            {
                                cursor.setFrame(1);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                                cursor.setFrame(3);
                                cursor.setPosition(saleSign.getX() + saleSign.getWidth() - cursor.getWidth(), saleSign.getY());
                                cursor.paint(graphics);
                            }
                        }
                        // Tiles holding 0 get the marker sprite, frame 1 on floors 1-2 and frame 2
                        // on floors 3-4, at the same cell-to-pixel position as buildings: x = mapX
                        // - 40 + col*20, y = mapY + row*10.
                        if (level == 0)
                        {
                            if (cell / 100 <= 2)
                            {
                                noBuildSprite.setFrame(1);
                                noBuildSprite.setPosition(map.getX() - 40 + cols * 20, map.getY() + rows * 10);
                                noBuildSprite.paint(graphics);
                            } else
                            {
                                noBuildSprite.setFrame(2);
                                noBuildSprite.setPosition(map.getX() - 40 + cols * 20, map.getY() + rows * 10);
                                noBuildSprite.paint(graphics);
                            }
                        }
                    }
                }
            }

            // Visitors of this floor's lanes
            for (int laneIndex = 0; laneIndex < laneOrder.length; laneIndex++)
            {
                // Floor f draws laneOrder entries (f-1)*6 to f*6-1; with 22 entries, floor 4 draws
                // indexes 18-21 only.
                if (laneIndex >= (floor - 1) * 6 && laneIndex < floor * 6)
                {
                    int lane = laneOrder[laneIndex];
                    for (int index = 0; index < visitors.itemBuckets[lane].size(); index++)
                    {
                        MovingSprite visitor = (MovingSprite) visitors.itemBuckets[lane].elementAt(index);
                        visitor.draw(graphics, visitors.bodySprites, visitors.headSprites, map.getX(), map.getY() + 23 - 4,
                                eventActive);
                    }
                }
            }
        }
        placer.paintPopup(graphics);
        placer.paintPointer(graphics, popupCode);
        // Placer animations 14 and 15 are hidden while an event, the pop-up or the menu is up.
        if (!eventActive && !popupOpen && messageTicks == 0)
            placer.paintAnim14(graphics, 14);
        if (!eventActive && !popupOpen && messageTicks == 0)
            placer.paintAnim15(graphics, 15);

        if (!eventActive)
        {
            // Refreshed only here, outside events; during an event it holds the second the event
            // began, which the closing shift relies on.
            currentSeconds = now() / 1000L;
            // A day passes every 30 seconds; day 30 rolls to day 1 of the next month and month 12
            // to month 1, so a 30-day month takes 15 minutes. Days 7, 14, 21 and 28 mark upkeep
            // due while any building is finished.
            if (currentSeconds - calendarTick >= 30L && currentDay <= 30)
            {
                if (currentDay <= 29)
                {
                    currentDay++;
                    if (currentDay % 7 == 0 && BuildingPlacer.rightCount + BuildingPlacer.leftCount > 0)
                    {
                        upkeepDue = true;
                        weekPassed = true;
                    }
                } else
                {
                    currentDay = 1;
                    if (currentMonth <= 11)
                        currentMonth++;
                    else
                        currentMonth = 1;
                }
                calendarTick = now() / 1000L;
            }
        }
        calendar.paint(graphics);
        // Months below 10 show one digit at +17; months 10-12 show the units at +19 and the tens
        // at +13.
        if (currentMonth < 10)
        {
            calMonth.setFrame(currentMonth % 100 % 10);
            calMonth.setPosition(calendar.getX() + 17, calendar.getY() + 25);
            calMonth.paint(graphics);
        } else
        {
            calMonth.setFrame(currentMonth % 100 % 10);
            calMonth.setPosition(calendar.getX() + 19, calendar.getY() + 25);
            calMonth.paint(graphics);
            calMonth.setFrame(currentMonth % 100 / 10);
            calMonth.setPosition(calendar.getX() + 13, calendar.getY() + 25);
            calMonth.paint(graphics);
        }
        // Days below 10 show one digit at +10; others show the units against the right edge and
        // the tens at +3.
        if (currentDay < 10)
        {
            calDay.setFrame(currentDay % 100 % 10);
            calDay.setPosition(calendar.getX() + 10, calendar.getY() + 3);
            calDay.paint(graphics);
        } else
        {
            calDay.setFrame(currentDay % 100 % 10);
            calDay.setPosition(calendar.getX() + calendar.getWidth() - calDay.getWidth() - 3, calendar.getY() + 3);
            calDay.paint(graphics);
            calDay.setFrame(currentDay % 100 / 10);
            calDay.setPosition(calendar.getX() + 3, calendar.getY() + 3);
            calDay.paint(graphics);
        }
        if (!eventActive)
        {
            // >= so that a frame landing past the exact 10-second tick (a stall such as the volume
            // screen) still moves the phase on.
            if (currentSeconds - dayPhaseTime >= 10L)
            {
                if (dayPhase <= 1)
                    dayPhase++;
                else
                    dayPhase = 0;
                dayPhaseTime = now() / 1000L;
            }
            // Set on every frame while any building is finished, so a spawn attempt happens once
            // per second.
            if (BuildingPlacer.rightCount + BuildingPlacer.leftCount > 0)
                spawnPending = true;
            int built = BuildingPlacer.rightCount + BuildingPlacer.leftCount;
            // All four sale tiles at -1 means no sale: modeStep grows every 30 seconds, giving
            // ppMode 0 for the first 90 seconds, 1 from 90 to 119, 2 from 120 to 239 and 3 from
            // 240 on; updateBuilding negates incomes in ppMode 1-3.
            if (MapData.tiles[10][18] % 100 == -1 && MapData.tiles[18][18] % 100 == -1
                    && MapData.tiles[8][0] % 100 == -1 && MapData.tiles[16][0] % 100 == -1)
            {
                if (currentSeconds - modeTime >= 30L)
                {
                    modeStep++;
                    modeTime = now() / 1000L;
                }
                if (modeStep < 3)
                {
                    ppMode = 0;
                    // Visitor level by finished buildings: 0-2 gives 0, 3-5 gives 1, 6-9 gives 2,
                    // 10 or more gives 3.
                    if (built <= 2)
                        visitorLevel = 0;
                    else if (built > 2 && built <= 5)
                        visitorLevel = 1;
                    else if (built > 5 && built <= 9)
                        visitorLevel = 2;
                    else if (built > 9)
                        visitorLevel = 3;
                } else if (modeStep >= 2 && modeStep < 4)
                {
                    ppMode = 1;
                    visitorLevel = 4;
                } else if (modeStep >= 4 && modeStep < 8)
                {
                    ppMode = 2;
                    visitorLevel = 5;
                } else if (modeStep >= 8)
                {
                    ppMode = 3;
                    visitorLevel = 6;
                }
            } else
            {
                // A sale tile is set: ppMode 4, and the no-sale clock restarts from step 0 for
                // when the sale ends.
                ppMode = 4;
                saleTicks++;
                if (saleTicks == 1)
                {
                    districtTimes[0] = now() / 1000L;
                    districtTimes[1] = now() / 1000L;
                }
                if (built <= 2)
                    visitorLevel = 0;
                else if (built > 2 && built <= 5)
                    visitorLevel = 1;
                else if (built > 5 && built <= 9)
                    visitorLevel = 2;
                else if (built > 9)
                    visitorLevel = 3;
                modeTime = now() / 1000L;
                modeStep = 0;
            }
            // Once per second, while fewer than limit/2 visitors are alive, a regular visitor is
            // spawned, preceded by a kind-1 visitor when tile [10][18] or [8][0] ends in 5 and
            // saleSpawned is false; a limit of 12 allows spawning while fewer than 6 are alive.
            if (currentSeconds - spawnTime >= 1L)
            {
                if (spawnPending)
                {
                    int limit;
                    // During a sale, row 7 of visitorCounts adds to the normal limit for the
                    // current day phase.
                    if (ppMode == 4)
                        limit = MapData.visitorCounts[visitorLevel][dayPhase] + MapData.visitorCounts[7][dayPhase];
                    else
                        limit = MapData.visitorCounts[visitorLevel][dayPhase];
                    if (visitorCount < limit / 2)
                    {
                        if (!saleSpawned && (MapData.tiles[10][18] % 100 == 5 || MapData.tiles[8][0] % 100 == 5))
                        {
                            visitors.spawn(1);
                            visitorCount++;
                        }
                        visitors.spawn(0);
                        visitorCount++;
                    }
                    spawnPending = false;
                }
                spawnTime = now() / 1000L;
            }
            // Sale expiry, 150 seconds after the matching BuildingPlacer.timestamps entry: a tier
            // 1-3 sale at [10][18] uses timestamps[0] and ends all four sites together, while tier
            // 4+ sales end one site at a time using timestamps[1] to [4].
            if (ppMode == 4)
            {
                if (MapData.tiles[10][18] % 100 > 0 && MapData.tiles[10][18] % 100 <= 3)
                {
                    if (currentSeconds - BuildingPlacer.timestamps[0] >= 150L)
                    {
                        // All four tiles go back to -1 and every banner is dropped, returning to
                        // normal mode at once.
                        MapData.tiles[10][18] = -1;
                        MapData.tiles[18][18] = -1;
                        MapData.tiles[8][0] = -1;
                        MapData.tiles[16][0] = -1;
                        for (int i = 0; i < 4; i++)
                        {
                            if (BuildingPlacer.saleBanners[i] != null)
                                BuildingPlacer.saleBanners[i] = null;
                        }
                        System.gc();
                        ppMode = 0;
                        salesEnded = true;
                    }
                } else
                {
                    if (MapData.tiles[10][18] % 100 >= 4 && currentSeconds - BuildingPlacer.timestamps[1] >= 150L)
                    {
                        MapData.tiles[10][18] = -1;
                        if (BuildingPlacer.saleBanners[0] != null)
                            BuildingPlacer.saleBanners[0] = null;
                        salesEnded = true;
                        System.gc();
                    }
                    if (MapData.tiles[18][18] % 100 >= 4 && currentSeconds - BuildingPlacer.timestamps[2] >= 150L)
                    {
                        MapData.tiles[18][18] = -1;
                        if (BuildingPlacer.saleBanners[1] != null)
                            BuildingPlacer.saleBanners[1] = null;
                        salesEnded = true;
                        System.gc();
                    }
                    if (MapData.tiles[8][0] % 100 >= 4 && currentSeconds - BuildingPlacer.timestamps[3] >= 150L)
                    {
                        MapData.tiles[8][0] = -1;
                        if (BuildingPlacer.saleBanners[2] != null)
                            BuildingPlacer.saleBanners[2] = null;
                        salesEnded = true;
                        System.gc();
                    }
                    if (MapData.tiles[16][0] % 100 >= 4 && currentSeconds - BuildingPlacer.timestamps[4] >= 150L)
                    {
                        MapData.tiles[16][0] = -1;
                        if (BuildingPlacer.saleBanners[3] != null)
                            BuildingPlacer.saleBanners[3] = null;
                        salesEnded = true;
                        System.gc();
                    }
                    // When the last site clears, normal mode returns and saleTicks restarts, so
                    // the next sale restarts the district clocks again.
                    if (MapData.tiles[10][18] % 100 == -1 && MapData.tiles[18][18] % 100 == -1
                            && MapData.tiles[8][0] % 100 == -1 && MapData.tiles[16][0] % 100 == -1)
                    {
                        ppMode = 0;
                        saleTicks = 0;
                    }
                }
            }
            // Stage A opens at 50000, 150000 and 300000 money, stage B at the same gold amounts;
            // each step opens its plots and shows the unlock panel. The checks run in sequence
            // within one frame, so a total already past two thresholds, such as 160000, passes
            // both steps at once.
            if (stageAUnlock == 0 && moneyCommitted >= 50000 && !stageBOpen)
            {
                MapData.tiles[4][12] = 0;
                MapData.tiles[6][14] = 0;
                MapData.tiles[8][16] = 0;
                openUnlockPanel();
                stageAOpen = true;
                stageAUnlock = 1;
            }
            if (stageAUnlock == 1 && moneyCommitted >= 150000 && !stageBOpen)
            {
                MapData.tiles[0][8] = 0;
                MapData.tiles[2][10] = 0;
                MapData.tiles[4][4] = 0;
                openUnlockPanel();
                stageAOpen = true;
                stageAUnlock = 2;
            }
            if (stageAUnlock == 2 && moneyCommitted >= 300000 && !stageBOpen)
            {
                openUnlockPanel();
                stageAOpen = true;
                stageAUnlock = 3;
            }
            if (stageBUnlock == 0 && goldCommitted >= 50000 && !stageAOpen)
            {
                MapData.tiles[18][2] = 0;
                MapData.tiles[20][4] = 0;
                MapData.tiles[22][6] = 0;
                openUnlockPanel();
                stageBOpen = true;
                stageBUnlock = 1;
            }
            if (stageBUnlock == 1 && goldCommitted >= 150000 && !stageAOpen)
            {
                MapData.tiles[24][8] = 0;
                MapData.tiles[26][10] = 0;
                MapData.tiles[22][14] = 0;
                openUnlockPanel();
                stageBOpen = true;
                stageBUnlock = 2;
            }
            if (stageBUnlock == 2 && goldCommitted >= 300000 && !stageAOpen)
            {
                openUnlockPanel();
                stageBOpen = true;
                stageBUnlock = 3;
            }
            // Events start only while the camera is still; which side they concern follows from
            // which building types are finished.
            if (!scrolling)
            {
                if (BuildingPlacer.leftCount > 0 && BuildingPlacer.rightCount == 0)
                {
                    eventRange = 6;
                    eventBase = 18;
                    checkEvent();
                }
                if (BuildingPlacer.rightCount > 0 && BuildingPlacer.leftCount == 0)
                {
                    eventRange = 8;
                    eventBase = 24;
                    checkEvent();
                }
                if (BuildingPlacer.leftCount > 0 && BuildingPlacer.rightCount > 0)
                {
                    eventRange = 32;
                    eventBase = 0;
                    checkEvent();
                }
                // With no finished buildings the event clock is held at zero age.
                if (BuildingPlacer.leftCount == 0 && BuildingPlacer.rightCount == 0)
                    eventTime = now() / 1000L;
            } else
            {
                // currentSeconds was read from now() earlier in this frame, so this normally gives
                // back eventTime unchanged; scrolling only postpones checkEvent.
                eventTime = now() / 1000L - (currentSeconds - eventTime);
            }
            // Unlock panel: the rules animation plays once to its last frame, then the panel and
            // the bar open in turn, each advancing on even ticks and switching to animation 1
            // after its first frame.
            if (stageAOpen || stageBOpen)
            {
                if (animationsOn)
                {
                    if (rulesSprite.getFrame() < rulesSprite.getFrameCount() - 1)
                        rulesSprite.update(frameDelay);
                    rulesSprite.paint(graphics);
                }
                if (eventPanel.getState() == 0)
                {
                    if (eventPanel.getFrame() <= 0)
                    {
                        if (actionTicks % 2 == 0)
                            eventPanel.advance();
                    } else if (actionTicks % 2 == 0)
                    {
                        eventPanel.play(1);
                        eventPanel.setFrame(0);
                    }
                } else if (eventPanel.getState() == 1)
                {
                    if (eventBar.getFrame() <= 0)
                    {
                        if (actionTicks % 2 == 0)
                            eventBar.advance();
                    } else if (actionTicks % 2 == 0)
                    {
                        eventBar.play(1);
                        eventBar.setFrame(0);
                    }
                }
                eventPanel.paint(graphics);
                eventBar.paint(graphics);
                // unlockAnim frames 0-2 show stage B steps 1-3 and frames 3-5 stage A steps 1-3.
                if (stageAOpen)
                    unlockAnim.setFrame(stageAUnlock + 2);
                else if (stageBOpen)
                    unlockAnim.setFrame(stageBUnlock - 1);
                unlockAnim.paint(graphics);
            }
        } else
        {
            // Event opening with animations on: open7 plays to its end, then open6 plays to its
            // end, then open1 takes over; resetting actionTicks there restarts the
            // every-other-frame pacing of the panel.
            if (animationsOn)
            {
                if (eventIntroAnim != null)
                {
                    if (eventIntroAnim.getFrame() < eventIntroAnim.getFrameCount() - 1)
                    {
                        eventIntroAnim.update(frameDelay);
                        eventIntroAnim.paint(graphics);
                    } else
                    {
                        eventIntroAnim = null;
                        eventOutroAnim = AnimatedSprite.load("open6", "/file/newsprite/");
                        eventOutroAnim.setPosition((midlet.getWidth() - eventOutroAnim.getWidth()) / 2, 142);
                        System.gc();
                    }
                }
                if (eventIntroAnim == null && eventOutroAnim != null)
                {
                    eventOutroAnim.paint(graphics);
                    if (eventOutroAnim.getState() == 0)
                    {
                        if (eventOutroAnim.getFrame() < eventOutroAnim.getFrameCount() - 1)
                        {
                            eventOutroAnim.update(frameDelay);
                        } else
                        {
                            eventOutroAnim = null;
                            eventAnim = AnimatedSprite.load("open1", "/file/newsprite/");
                            eventAnim.setPosition((midlet.getWidth() - eventAnim.getWidth()) / 2, 142);
                            System.gc();
                            actionTicks = 0;
                        }
                    }
                }
            }
            // Once the opening animations are gone the panel and then the bar open; when the bar
            // switches to animation 1 the event is picked and its question, answer list, labels
            // and digit sprites are loaded.
            if (!eventClosing)
            {
                if (eventIntroAnim == null && eventOutroAnim == null)
                {
                    if (eventPanel.getState() == 0)
                    {
                        if (eventPanel.getFrame() <= 0)
                        {
                            if (actionTicks % 2 == 0)
                                eventPanel.advance();
                        } else if (actionTicks % 2 == 0)
                        {
                            eventPanel.play(1);
                            eventPanel.setFrame(0);
                        }
                    } else if (eventPanel.getState() == 1)
                    {
                        if (eventBar.getFrame() <= 0)
                        {
                            if (actionTicks % 2 == 0)
                                eventBar.advance();
                        } else if (actionTicks % 2 == 0)
                        {
                            eventBar.play(1);
                            eventBar.setFrame(0);
                            // eventId is eventBase plus 0..eventRange-1; with only floor 1-2
                            // buildings finished that is 18 + 0..5.
                            eventId = randomInt(eventRange) + eventBase;
                            questionImage = BuildingPlacer.loadSprite((new StringBuffer()).append("/images/event/question/event")
                                    .append(eventId).append(".png").toString());
                            questionImage.setPosition(eventPanel.getX() + 47, eventPanel.getY() + 45);
                            answerList = BuildingPlacer.loadSpriteFrames((new StringBuffer())
                                    .append("/images/event/list/event_select").append(eventId).append(".png").toString(), 1, 4);
                            effectLabels = BuildingPlacer.loadSpriteFrames("/images/game/event_w.png", 1, 4);
                            eventNumbers = BuildingPlacer.loadSpriteFrames("/images/game/event_num.png", 13, 1);
                        }
                    }
                    if (eventAnim != null)
                    {
                        eventAnim.paint(graphics);
                        eventAnim.update(frameDelay);
                    }
                    eventPanel.paint(graphics);
                    eventBar.paint(graphics);
                    // Answer list frames 0 and 2 are the first answer plain and highlighted, 1 and
                    // 3 the second; an orange bar is drawn behind the highlighted row.
                    if (questionImage != null && !answered)
                    {
                        questionImage.paint(graphics);
                        if (answerIndex == 0)
                        {
                            graphics.setColor(255, 128, 0);
                            graphics.fillRoundRect(eventPanel.getX() + 50, eventPanel.getY() + 90, answerList.getWidth() + 5,
                                    10, 5, 10);
                            answerList.setFrame(2);
                            answerList.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 90);
                            answerList.paint(graphics);
                            answerList.setFrame(1);
                            answerList.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 102);
                            answerList.paint(graphics);
                        } else
                        {
                            graphics.setColor(255, 128, 0);
                            graphics.fillRoundRect(eventPanel.getX() + 50, eventPanel.getY() + 102, answerList.getWidth() + 5,
                                    10, 5, 10);
                            answerList.setFrame(0);
                            answerList.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 90);
                            answerList.paint(graphics);
                            answerList.setFrame(3);
                            answerList.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 102);
                            answerList.paint(graphics);
                        }
                    }
                    // Result view: label frame from eventTable[3] with the money amount, then
                    // label frame 2 with the effect amount; answerTicks counts the frames it has
                    // been drawn.
                    if (answerImage != null)
                    {
                        answerImage.paint(graphics);
                        effectLabels.setFrame(MapData.eventTable[3][answerIndex][eventId]);
                        effectLabels.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 90);
                        effectLabels.paint(graphics);
                        drawNumber(0, MapData.eventTable[0][answerIndex][eventId], eventPanel.getX() + 95,
                                eventPanel.getY() + 90);
                        effectLabels.setFrame(2);
                        effectLabels.setPosition(eventPanel.getX() + 52, eventPanel.getY() + 102);
                        effectLabels.paint(graphics);
                        drawNumber(1, MapData.eventTable[1][answerIndex][eventId], eventPanel.getX() + 95,
                                eventPanel.getY() + 102);
                        answerTicks++;
                    }
                }
            } else if (eventOutroAnim != null && eventOutroAnim.getFrame() < 2)
            {
                // Closing with animations: open6 plays its first two frames before the final
                // branch runs the reset on a later frame.
                eventOutroAnim.update(frameDelay);
                eventOutroAnim.paint(graphics);
            } else
            {
                eventTime = now() / 1000L;
                eventInterval = 60 + randomInt(7) * 30;
                answerTicks = 0;
                answered = false;
                eventId = 0;
                answerIndex = 0;
                actionTicks = 0;
                // Shift the timers so the time spent in the event is not counted
                calendarTick = now() / 1000L - (currentSeconds - calendarTick);
                // Each clock keeps its age from before the event: calendarTick 100 with an event
                // begun at second 120 and closed at second 180 becomes 180 - 20 = 160, so the 20
                // seconds counted before the event still count.
                spawnTime = now() / 1000L - (currentSeconds - spawnTime);
                dayPhaseTime = now() / 1000L - (currentSeconds - dayPhaseTime);
                modeTime = now() / 1000L - (currentSeconds - modeTime);
                districtTimes[0] = now() / 1000L - (currentSeconds - districtTimes[0]);
                districtTimes[1] = now() / 1000L - (currentSeconds - districtTimes[1]);
                for (int i = 0; i < 24; i++)
                {
                    if (buildingActionStartTime[i] != 0L)
                        buildingActionStartTime[i] = now() / 1000L;
                }
                eventPanel = null;
                eventBar = null;
                if (eventOutroAnim != null)
                    eventOutroAnim = null;
                System.gc();
                eventActive = false;
                eventClosing = false;
            }
        }
        // drawPopupMenu and drawTopBar share menuSprite, each setting its frame and position
        // before painting, so the right and left soft-key labels come from the same sprite.
        drawPopupMenu();
        drawTopBar();
        drawCounters();
        // Upkeep is checked after this frame's calendar update, and actionTicks rises last, so key
        // handling in the next pass sees at least 1.
        checkUpkeep();
        actionTicks++;
        // flushGraphics belongs to the TitleCanvas whose Graphics this frame was drawn on.
        midlet.flushGraphics();
    }

    /**
     * Advances one building tile per frame outside events. A new building plays its build
     * animation once, holds the last frame while the progress bar fills over buildDuration
     * seconds, then becomes finished, counts toward leftCount or rightCount and gets an income
     * wait. A finished building earns one income tick each time its wait runs out and picks one of
     * three looks from its daily sum.
     */
    private void updateBuilding(int row, int col)
    {
        int cell = MapData.layout[row][col];
        int id = cell % 100;
        int level = MapData.tiles[row][col] % 100;
        AnimatedSprite building = BuildingPlacer.buildingSprites[id];
        AnimatedSprite overlay = BuildingPlacer.buildingOverlays[id];
        building.setPosition(map.getX() - 40 + col * 20, map.getY() + row * 10);
        if (overlay != null)
            overlay.setPosition(map.getX() - 40 + col * 20, map.getY() + row * 10);
        // Animation 0 is the construction phase; any other animation means the building is
        // finished.
        if (building.mode == 0)
        {
            if (building.frame < building.sequence.length - 1)
            {
                building.update(frameDelay);
                // The frame on which the build animation ends: takings restart at 0, the bar
                // sprites are created once, and the construction wait starts.
                if (building.frame == building.sequence.length - 1)
                {
                    buildingDailySum[id] = 0;
                    if (loadBars[id] == null)
                    {
                        loadSteps[id] = 0;
                        loadBarBacks[id] = AnimatedSprite.load("load", "/file/newsprite/");
                        loadBarBacks[id].play(1);
                        loadBarBacks[id].setPosition(building.getX() + (building.getWidth() - loadBarBacks[id].getWidth()) / 2 - 10,
                                building.getY());
                        loadBars[id] = AnimatedSprite.load("load", "/file/newsprite/");
                        loadBars[id].play(0);
                        loadBars[id].setPosition(building.getX() + (building.getWidth() - loadBars[id].getWidth()) / 2 - 10,
                                building.getY());
                    }
                    buildingActionStartTime[id] = now() / 1000L;
                    return;
                }
            } else
            {
                if (cell / 100 != 1 && cell / 100 != 2)
                {
                    if (cell / 100 == 3 || cell / 100 == 4)
                        buildingTypeId[id] = 1;
                } else
                {
                    buildingTypeId[id] = 0;
                }
                // Still under construction: keep the last frame and fill the load bar
                if (currentSeconds - buildingActionStartTime[id] < MapData.buildDuration[buildingTypeId[id]][level]
                        || loadBars[id].frame != loadBars[id].sequence.length - 1)
                {
                    building.frame = building.sequence.length - 1;
                    loadBars[id].setPosition(building.getX() + (building.getWidth() - loadBars[id].getWidth()) / 2 - 10,
                            building.getY());
                    // Bar steps fall at 0, k, 2k ... seconds with k = buildDuration/6 + 1; a
                    // duration of 30 gives k = 6, so steps at 0, 6, 12 and so on until the bar's
                    // last frame. Construction ends only when the duration has passed and the bar
                    // is full.
                    if (currentSeconds - buildingActionStartTime[id]
                            >= loadSteps[id] * (MapData.buildDuration[buildingTypeId[id]][level] / 6 + 1)
                            && loadBars[id].frame < loadBars[id].sequence.length - 1)
                    {
                        loadBars[id].advance();
                        loadSteps[id]++;
                    }
                    loadBarBacks[id].setPosition(building.getX() + (building.getWidth() - loadBars[id].getWidth()) / 2 - 10,
                            building.getY());
                    // The backing bar animates at the frame step plus 10 ms, a little faster than
                    // other sprites.
                    loadBarBacks[id].update(frameDelay + 10L);
                    return;
                }
                // Finished: switch to animation 1, drop the bar sprites, count the building on its
                // side and start its first income wait.
                building.play(1);
                building.frame = 0;
                // For the first finished building the event clock gets 60 plus 0-4 steps of 20, so
                // 60 to 140 seconds.
                if (BuildingPlacer.leftCount == 0 && BuildingPlacer.rightCount == 0)
                    eventInterval = 60 + randomInt(5) * 20;
                if (loadBars[id] != null)
                {
                    loadBars[id] = null;
                    loadBarBacks[id] = null;
                    System.gc();
                }
                if (buildingTypeId[id] == 0)
                    BuildingPlacer.leftCount++;
                else
                    BuildingPlacer.rightCount++;
                buildingActionStartTime[id] = now() / 1000L;
                buildingIncomeInterval[id] = randomInt(MapData.incomeIntervalRange[buildingTypeId[id]][level]);
                if (buildingIncomeInterval[id] < MapData.incomeIntervalMin[buildingTypeId[id]][level])
                {
                    buildingIncomeInterval[id] = buildingIncomeInterval[id]
                            + MapData.incomeIntervalMin[buildingTypeId[id]][level];
                    return;
                }
            }
        } else
        {
            // Income tick. Outside sales the amount is randomInt(range + 1), raised by the minimum
            // when below it, and negated in ppMode 1-3.
            if (currentSeconds - buildingActionStartTime[id] >= buildingIncomeInterval[id])
            {
                if (ppMode != 4)
                {
                    buildingIncome[id] = randomInt(MapData.incomeRange[ppMode][buildingTypeId[id]][level] + 1);
                    if (buildingIncome[id] < MapData.incomeMin[ppMode][buildingTypeId[id]][level])
                        buildingIncome[id] = buildingIncome[id] + MapData.incomeMin[ppMode][buildingTypeId[id]][level];
                    if (ppMode > 0)
                        buildingIncome[id] = -buildingIncome[id];
                } else
                {
                    // During a sale the base amount uses row 0 of the tables and randomInt(range),
                    // without the + 1.
                    buildingIncome[id] = randomInt(MapData.incomeRange[0][buildingTypeId[id]][level]);
                    if (buildingIncome[id] < MapData.incomeMin[0][buildingTypeId[id]][level])
                        buildingIncome[id] = buildingIncome[id] + MapData.incomeMin[0][buildingTypeId[id]][level];
                    // A tier 1-3 sale at [10][18] adds a bonus to every building, drawn from row 0
                    // of the bonus tables at index tier - 1.
                    if (MapData.tiles[10][18] % 100 > 0 && MapData.tiles[10][18] % 100 <= 3)
                    {
                        saleBonus[0] = randomInt(MapData.saleBonusRange[0][MapData.tiles[10][18] % 100 - 1]);
                        if (saleBonus[0] < MapData.saleBonusMin[0][MapData.tiles[10][18] % 100 - 1])
                            saleBonus[0] = saleBonus[0] + MapData.saleBonusMin[0][MapData.tiles[10][18] % 100 - 1];
                        buildingIncome[id] = buildingIncome[id] + saleBonus[0];
                    } else
                    {
                        // Floors 1-2 follow sale tiles [10][18] and [18][18]: while neither holds
                        // a sale, their buildings earn 2..6 until 90 seconds after
                        // districtTimes[0], then -2, -4, -6, -8 or -10, replacing the base amount.
                        if (MapData.tiles[10][18] % 100 == -1 && MapData.tiles[18][18] % 100 == -1)
                        {
                            if (currentSeconds - districtTimes[0] >= 90L)
                            {
                                if (cell / 100 <= 2)
                                    buildingIncome[id] = (randomInt(5) + 1) * -2;
                            } else if (cell / 100 <= 2)
                            {
                                buildingIncome[id] = randomInt(5) + 2;
                            }
                        }
                        // A tier 4+ sale at either tile keeps districtTimes[0] current and adds,
                        // for floor 1-2 buildings, each active tile's bonus from row 1 at index
                        // tier - 4.
                        if (MapData.tiles[10][18] % 100 >= 4 || MapData.tiles[18][18] % 100 >= 4)
                        {
                            districtTimes[0] = now() / 1000L;
                            if (cell / 100 <= 2)
                            {
                                if (MapData.tiles[10][18] % 100 >= 4)
                                {
                                    saleBonus[1] = randomInt(MapData.saleBonusRange[1][MapData.tiles[10][18] % 100 - 4]);
                                    if (saleBonus[1] < MapData.saleBonusMin[1][MapData.tiles[10][18] % 100 - 4])
                                        saleBonus[1] = saleBonus[1] + MapData.saleBonusMin[1][MapData.tiles[10][18] % 100 - 4];
                                } else
                                {
                                    saleBonus[1] = 0;
                                }
                                if (MapData.tiles[18][18] % 100 >= 4)
                                {
                                    saleBonus[2] = randomInt(MapData.saleBonusRange[1][MapData.tiles[18][18] % 100 - 4]);
                                    if (saleBonus[2] < MapData.saleBonusMin[1][MapData.tiles[18][18] % 100 - 4])
                                        saleBonus[2] = saleBonus[2] + MapData.saleBonusMin[1][MapData.tiles[18][18] % 100 - 4];
                                } else
                                {
                                    saleBonus[2] = 0;
                                }
                                buildingIncome[id] = buildingIncome[id] + saleBonus[1] + saleBonus[2];
                            }
                        }
                        // Floors 3-4 follow tiles [8][0] and [16][0] the same way, using
                        // districtTimes[1] and bonus row 2.
                        if (MapData.tiles[8][0] % 100 == -1 && MapData.tiles[16][0] % 100 == -1)
                        {
                            if (currentSeconds - districtTimes[1] >= 90L)
                            {
                                if (cell / 100 >= 3)
                                    buildingIncome[id] = (randomInt(5) + 1) * -2;
                            } else if (cell / 100 >= 3)
                            {
                                buildingIncome[id] = randomInt(5) + 2;
                            }
                        }
                        if (MapData.tiles[8][0] % 100 >= 4 || MapData.tiles[16][0] % 100 >= 4)
                        {
                            districtTimes[1] = now() / 1000L;
                            if (cell / 100 >= 3)
                            {
                                if (MapData.tiles[8][0] % 100 >= 4)
                                {
                                    saleBonus[3] = randomInt(MapData.saleBonusRange[2][MapData.tiles[8][0] % 100 - 4]);
                                    if (saleBonus[3] < MapData.saleBonusMin[2][MapData.tiles[8][0] % 100 - 4])
                                        saleBonus[3] = saleBonus[3] + MapData.saleBonusMin[2][MapData.tiles[8][0] % 100 - 4];
                                } else
                                {
                                    saleBonus[3] = 0;
                                }
                                if (MapData.tiles[16][0] % 100 >= 4)
                                {
                                    saleBonus[4] = randomInt(MapData.saleBonusRange[2][MapData.tiles[16][0] % 100 - 4]);
                                    if (saleBonus[4] < MapData.saleBonusMin[2][MapData.tiles[16][0] % 100 - 4])
                                        saleBonus[4] = saleBonus[4] + MapData.saleBonusMin[2][MapData.tiles[16][0] % 100 - 4];
                                } else
                                {
                                    saleBonus[4] = 0;
                                }
                                buildingIncome[id] = buildingIncome[id] + saleBonus[3] + saleBonus[4];
                            }
                        }
                    }
                }
                // The daily sum is clamped to 0..999999 after each tick, so losses cannot take it
                // below zero.
                buildingDailySum[id] = buildingDailySum[id] + buildingIncome[id];
                if (buildingDailySum[id] < 0)
                    buildingDailySum[id] = 0;
                if (buildingDailySum[id] >= 999999)
                    buildingDailySum[id] = 999999;
                // Type 0 buildings add to money and type 1 to gold, each total clamped to
                // 0..999999.
                if (buildingTypeId[id] == 0)
                {
                    moneyCommitted += buildingIncome[id];
                    if (moneyCommitted >= 999999)
                        moneyCommitted = 999999;
                    if (moneyCommitted <= 0)
                        moneyCommitted = 0;
                    setMoneyDigits(moneyCommitted);
                } else
                {
                    goldCommitted += buildingIncome[id];
                    if (goldCommitted >= 999999)
                        goldCommitted = 999999;
                    if (goldCommitted <= 0)
                        goldCommitted = 0;
                    setGoldDigits(goldCommitted);
                }
                // Reserve gain in ppMode 0 or 4: reserveRate times a non-negative income, or a
                // single reserveRate for a loss; rate 2 with income 15 adds 30, with income -4
                // adds 2. In ppMode 1-3, modeRate takes the place of the income in the same rule.
                if (ppMode != 1 && ppMode != 2 && ppMode != 3)
                {
                    if (buildingIncome[id] >= 0)
                        reserve += MapData.reserveRate[buildingTypeId[id]][level] * buildingIncome[id];
                    else
                        reserve += MapData.reserveRate[buildingTypeId[id]][level];
                } else if (MapData.modeRate[ppMode - 1][buildingTypeId[id]][level] >= 0)
                {
                    reserve += MapData.reserveRate[buildingTypeId[id]][level]
                            * MapData.modeRate[ppMode - 1][buildingTypeId[id]][level];
                } else
                {
                    reserve += MapData.reserveRate[buildingTypeId[id]][level];
                }
                if (reserve >= 9999999)
                    reserve = 9999999;
                if (reserve <= 0)
                    reserve = 0;
                // The next wait follows the same rule as initTimers.
                buildingActionStartTime[id] = now() / 1000L;
                buildingIncomeInterval[id] = randomInt(MapData.incomeIntervalRange[buildingTypeId[id]][level]);
                if (buildingIncomeInterval[id] < MapData.incomeIntervalMin[buildingTypeId[id]][level])
                    buildingIncomeInterval[id] = buildingIncomeInterval[id]
                            + MapData.incomeIntervalMin[buildingTypeId[id]][level];
            }
            // Pick the building look from its accumulated takings
            if (building.mode != 1
                    && buildingDailySum[id] <= MapData.upgradeThresholds[0][buildingTypeId[id]][level])
            {
                // Takings up to threshold 0 use animation 1, up to threshold 1 animation 3 with
                // overlay animation 0, above it animation 2 with overlay animation 1; each switch
                // happens only when the animation differs, so a running animation is not restarted
                // every frame.
                building.play(1);
                building.frame = 0;
            } else if (building.mode != 3
                    && buildingDailySum[id] > MapData.upgradeThresholds[0][buildingTypeId[id]][level]
                    && buildingDailySum[id] <= MapData.upgradeThresholds[1][buildingTypeId[id]][level])
            {
                building.play(3);
                if (overlay != null)
                {
                    overlay.play(0);
                    overlay.frame = 0;
                }
                building.frame = 0;
            } else if (building.mode != 2
                    && buildingDailySum[id] > MapData.upgradeThresholds[1][buildingTypeId[id]][level])
            {
                building.play(2);
                if (overlay != null)
                {
                    overlay.play(1);
                    overlay.frame = 0;
                }
                building.frame = 0;
            }
            // Finished buildings and their overlays animate every frame at the frame step.
            building.update(frameDelay);
            if (overlay != null)
                overlay.update(frameDelay);
        }
    }

    /**
     * Paints the bottom bar and the left soft-key label, then drives the menu sprite: raises
     * messageTicks, plays the opening frames, switches to the selected entry's animation and draws
     * the save or quit dialog over it; after the closing frames it releases the sprite and sets
     * messageTicks to 0, returning keys to the map. Last, it blacks out everything below the
     * label.
     */
    private void drawTopBar()
    {
        ppBar.paint(graphics);
        placer.paintCostDisplay(graphics, ppBar.getX() + 20, ppBar.getY() - 8);
        // Label frame 1 while the placer is selecting or showing its pop-up, 3 while the menu is
        // open, else 0; the menu handling below runs only for frames 0 and 3.
        if (!BuildingPlacer.selecting && !BuildingPlacer.popupShown)
        {
            if (messageShown)
                menuSprite.setFrame(3);
            else
                menuSprite.setFrame(0);
        } else
        {
            menuSprite.setFrame(1);
        }
        menuSprite.setPosition(0, TitleCanvas.offsetY + TitleCanvas.gameHeight - menuSprite.getHeight());
        menuSprite.paint(graphics);
        if ((menuSprite.getFrame() == 0 || menuSprite.getFrame() == 3) && messageSprite != null)
        {
            if (!eventActive)
                messageTicks++;
            if (messageShown)
            {
                messageSprite.paint(graphics);
                // Opening: entries up to index 4 advance on even ticks while in animation 0; past
                // that it switches to animation 1, making mode non-zero, which the key handlers
                // wait for.
                if (messageSprite.frame <= 4)
                {
                    if (messageSprite.mode == 0 && messageTicks % 2 == 0 && !eventActive)
                        messageSprite.advance();
                } else if (messageTicks % 2 == 0)
                {
                    messageSprite.play(1);
                    messageSprite.frame = 0;
                }
                if (messageSprite.mode > 0)
                {
                    // Once open, the sprite plays the animation numbered by menuSelected,
                    // restarting only when the selection changes.
                    if (messageSprite.mode != menuSelected)
                        messageSprite.play(menuSelected);
                    if (!eventActive)
                        messageSprite.update(20L);
                    // The dialog panel opens with the same every-other-frame pacing as the unlock
                    // panel; the quit dialog shows quitChoice as its frame.
                    if (quitPending)
                    {
                        if (eventPanel.mode == 0)
                        {
                            if (eventPanel.frame <= 0)
                            {
                                if (actionTicks % 2 == 0)
                                    eventPanel.advance();
                            } else if (actionTicks % 2 == 0)
                            {
                                eventPanel.play(1);
                                eventPanel.frame = 0;
                            }
                        }
                        eventPanel.paint(graphics);
                        if (menuSelected == 4)
                            quitSprite.frame = quitChoice;
                        quitSprite.paint(graphics);
                    }
                }
            } else
            {
                // Closing: the reversed sequence set by the confirm key plays, and past index 4
                // the sprite is released.
                messageSprite.paint(graphics);
                if (messageSprite.frame <= 4)
                {
                    if (messageSprite.mode == 0 && messageTicks % 2 == 0 && !eventActive)
                        messageSprite.advance();
                } else if (messageTicks % 2 == 0 && messageSprite != null)
                {
                    messageTicks = 0;
                    messageSprite = null;
                    System.gc();
                }
            }
        }
        // Fills the strip below the menu label with black, covering anything drawn past the game
        // area.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, menuSprite.getY() + menuSprite.getHeight(), midlet.getWidth(),
                midlet.getHeight() - (menuSprite.getY() + menuSprite.getHeight()));
    }

    /**
     * Draws the build pop-up with entry popupChoice as its animation. Entries 0-2 follow
     * stageBUnlock and 3-5 stageAUnlock: frame 1 goes to the first N entries of each group, where
     * N is that stage's unlock level, and frame 0 to the rest. It also paints the right soft-key
     * label, frame 5 while the pop-up is open and 2 otherwise.
     */
    private void drawPopupMenu()
    {
        if (popupOpen)
        {
            popupSprite.play(popupChoice);
            if (popupChoice <= 2)
            {
                if (stageBUnlock == 0)
                    popupSprite.frame = 0;
                else if (stageBUnlock == 1)
                {
                    if (popupChoice == 0)
                        popupSprite.frame = 1;
                    else
                        popupSprite.frame = 0;
                } else if (stageBUnlock == 2)
                {
                    if (popupChoice == 2)
                        popupSprite.frame = 0;
                    else
                        popupSprite.frame = 1;
                } else if (stageBUnlock == 3)
                    popupSprite.frame = 1;
            } else if (popupChoice > 2)
            {
                if (stageAUnlock == 0)
                    popupSprite.frame = 0;
                else if (stageAUnlock == 1)
                {
                    if (popupChoice == 3)
                        popupSprite.frame = 1;
                    else
                        popupSprite.frame = 0;
                } else if (stageAUnlock == 2)
                {
                    if (popupChoice == 5)
                        popupSprite.frame = 0;
                    else
                        popupSprite.frame = 1;
                } else if (stageAUnlock == 3)
                    popupSprite.frame = 1;
            }
            popupSprite.paint(graphics);
            popupBar.paint(graphics);
            // The bar advances on even ticks only.
            if (actionTicks % 2 == 0)
                popupBar.advance();
            menuSprite.setFrame(5);
        } else
        {
            menuSprite.setFrame(2);
        }
        menuSprite.setPosition(midlet.getWidth() - menuSprite.getWidth(),
                TitleCanvas.offsetY + TitleCanvas.gameHeight - menuSprite.getHeight());
        menuSprite.paint(graphics);
    }

    /**
     * Draws money at ppBar.x + 77 and gold at ppBar.x + 21 in six digit slots 5 pixels apart,
     * skipping leading zeros but keeping the remaining digits in their slots, so numbers stay
     * right-aligned; zero shows as one 0 in the last slot. 4321 has digits 0,0,4,3,2,1, so slots
     * 2-5 are drawn at +87 to +102.
     */
    private void drawCounters()
    {
        if (moneyDigits[0] > 0)
        {
            for (int i = 0; i < 6; i++)
            {
                numberSprite.setFrame(moneyDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 77 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (moneyDigits[1] > 0)
        {
            for (int i = 1; i < 6; i++)
            {
                numberSprite.setFrame(moneyDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 77 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (moneyDigits[2] > 0)
        {
            for (int i = 2; i < 6; i++)
            {
                numberSprite.setFrame(moneyDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 77 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (moneyDigits[3] > 0)
        {
            for (int i = 3; i < 6; i++)
            {
                numberSprite.setFrame(moneyDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 77 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (moneyDigits[4] > 0)
        {
            for (int i = 4; i < 6; i++)
            {
                numberSprite.setFrame(moneyDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 77 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (moneyDigits[5] >= 0)
        {
            numberSprite.setFrame(moneyDigits[5]);
            numberSprite.setPosition(ppBar.getX() + 77 + 25, ppBar.getY() + 11);
            numberSprite.paint(graphics);
        }
        // One bar segment per 3000, at most 31 (i from 0 to 30): money segments grow leftwards
        // from +107 and gold segments rightwards from +21, each with frame 30 - i. Money 10000
        // draws three segments at +107, +106 and +105.
        if (moneyCommitted / 3000 > 0)
        {
            for (int i = 0; i < moneyCommitted / 3000; i++)
            {
                if (i <= 30 && 30 - i < 31)
                {
                    progressBar.setFrame(30 - i);
                    progressBar.setPosition(ppBar.getX() + 107 - i, ppBar.getY() + 18);
                    progressBar.paint(graphics);
                }
            }
        }
        if (goldDigits[0] > 0)
        {
            for (int i = 0; i < 6; i++)
            {
                numberSprite.setFrame(goldDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 21 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (goldDigits[1] > 0)
        {
            for (int i = 1; i < 6; i++)
            {
                numberSprite.setFrame(goldDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 21 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (goldDigits[2] > 0)
        {
            for (int i = 2; i < 6; i++)
            {
                numberSprite.setFrame(goldDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 21 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (goldDigits[3] > 0)
        {
            for (int i = 3; i < 6; i++)
            {
                numberSprite.setFrame(goldDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 21 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (goldDigits[4] > 0)
        {
            for (int i = 4; i < 6; i++)
            {
                numberSprite.setFrame(goldDigits[i]);
                numberSprite.setPosition(ppBar.getX() + 21 + i * 5, ppBar.getY() + 11);
                numberSprite.paint(graphics);
            }
        } else if (goldDigits[5] >= 0)
        {
            numberSprite.setFrame(goldDigits[5]);
            numberSprite.setPosition(ppBar.getX() + 21 + 25, ppBar.getY() + 11);
            numberSprite.paint(graphics);
        }
        if (goldCommitted / 3000 > 0)
        {
            for (int i = 0; i < goldCommitted / 3000; i++)
            {
                if (i <= 30 && 30 - i < 31)
                {
                    progressBar.setFrame(30 - i);
                    progressBar.setPosition(ppBar.getX() + 21 + i, ppBar.getY() + 18);
                    progressBar.paint(graphics);
                }
            }
        }
    }

    /**
     * Splits a value in 0..999999 into six decimal digits, most significant first: 123456 gives
     * 1,2,3,4,5,6. Callers clamp before calling; a negative value would give negative digits.
     */
    private void setMoneyDigits(int value)
    {
        moneyDigits[0] = value % 1000000 / 100000;
        moneyDigits[1] = value % 1000000 % 100000 / 10000;
        moneyDigits[2] = value % 1000000 % 100000 % 10000 / 1000;
        moneyDigits[3] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        moneyDigits[4] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        moneyDigits[5] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
    }

    /**
     * The same six-digit split, for goldCommitted.
     */
    private void setGoldDigits(int value)
    {
        goldDigits[0] = value % 1000000 / 100000;
        goldDigits[1] = value % 1000000 % 100000 / 10000;
        goldDigits[2] = value % 1000000 % 100000 % 10000 / 1000;
        goldDigits[3] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        goldDigits[4] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        goldDigits[5] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
    }

    /**
     * Keeps only the last four digits: 2500 gives 2,5,0,0 and 12345 gives 2,3,4,5. Callers pass
     * the absolute value.
     */
    private void setEventMoneyDigits(int value)
    {
        eventMoneyDigits[0] = value % 1000000 % 100000 % 10000 / 1000;
        eventMoneyDigits[1] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        eventMoneyDigits[2] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        eventMoneyDigits[3] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
    }

    /**
     * The same four-digit split, for the effect amount.
     */
    private void setEventEffectDigits(int value)
    {
        eventEffectDigits[0] = value % 1000000 % 100000 % 10000 / 1000;
        eventEffectDigits[1] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        eventEffectDigits[2] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        eventEffectDigits[3] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
    }

    /**
     * Starts a question event once eventInterval seconds have passed and nothing else is on
     * screen: loads the optional intro, the panel and the bar and sets eventActive, which freezes
     * most of drawScene. If something is on screen the clock restarts instead, delaying the event
     * by a full interval rather than retrying on the next frame.
     */
    private void checkEvent()
    {
        if (currentSeconds - eventTime >= eventInterval)
        {
            if (!BuildingPlacer.selecting && !BuildingPlacer.popupShown && !messageShown && !popupOpen)
            {
                if (animationsOn)
                {
                    eventIntroAnim = AnimatedSprite.load("open7", "/file/newsprite/");
                    eventIntroAnim.setPosition((midlet.getWidth() - eventIntroAnim.getWidth()) / 2, 142);
                }
                eventPanel = AnimatedSprite.load("sys1", "/file/newsprite/");
                eventPanel.setPosition((midlet.getWidth() - eventPanel.getWidth()) / 2,
                        (midlet.getHeight() - TitleCanvas.gameHeight) / 2 + (TitleCanvas.gameHeight - eventPanel.getHeight()) / 2
                        - 15);
                eventBar = AnimatedSprite.load("sys4", "/file/newsprite/");
                eventBar.setPosition(eventPanel.getX(), eventPanel.getY());
                eventActive = true;
                return;
            }
            eventTime = now() / 1000L;
        }
    }

    /**
     * Charges weekly upkeep once: for each tile above 0 on floors 1-2 it subtracts
     * upkeepCost[0][tier], on floors 3-4 upkeepCost[1][tier], clamping the reserve at 0. The
     * subtraction sits inside the if condition, so it is applied for every matching tile and only
     * the clamp depends on the result; upkeepDue is cleared inside the loop, but the loops still
     * finish.
     */
    private void checkUpkeep()
    {
        if (!eventActive && !weekPassed && upkeepDue)
        {
            for (int rows = 0; rows < MapData.layout.length; rows++)
            {
                for (int cols = 0; cols < MapData.layout[0].length; cols++)
                {
                    if ((MapData.layout[rows][cols] / 100 == 1 || MapData.layout[rows][cols] / 100 == 2)
                            && MapData.tiles[rows][cols] > 0
                            && (reserve -= MapData.upkeepCost[0][MapData.tiles[rows][cols] % 100]) <= 0)
                        reserve = 0;
                    if ((MapData.layout[rows][cols] / 100 == 3 || MapData.layout[rows][cols] / 100 == 4)
                            && MapData.tiles[rows][cols] > 0
                            && (reserve -= MapData.upkeepCost[1][MapData.tiles[rows][cols] % 100]) <= 0)
                        reserve = 0;
                    upkeepDue = false;
                }
            }
        }
    }

    /**
     * Applies the answer's effect amount, eventTable[1], to the side the event concerns: the full
     * amount goes to moneyCommitted or goldCommitted, clamped to 0..999999, and amount divided by
     * that side's building count goes to the daily sum of each id on that side that has a sprite
     * (0-10 money, 11-23 gold), clamped at 0. -600 with leftCount 3 lowers each sum by 200.
     * Mixed-range events 0-17 hit both sides.
     */
    private void applyEventBonus()
    {
        if (eventRange == 6 && eventBase == 18)
        {
            for (int i = 0; i < 24; i++)
            {
                if (BuildingPlacer.buildingSprites[i] != null && i <= 10)
                {
                    buildingDailySum[i] = buildingDailySum[i]
                            + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.leftCount;
                    if (buildingDailySum[i] < 0)
                        buildingDailySum[i] = 0;
                }
            }
            moneyCommitted += MapData.eventTable[1][answerIndex][eventId];
            if (moneyCommitted >= 999999)
                moneyCommitted = 999999;
            if (moneyCommitted <= 0)
                moneyCommitted = 0;
            setMoneyDigits(moneyCommitted);
        }
        if (eventRange == 8 && eventBase == 24)
        {
            for (int i = 0; i < 24; i++)
            {
                if (BuildingPlacer.buildingSprites[i] != null && i > 10)
                {
                    buildingDailySum[i] = buildingDailySum[i]
                            + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.rightCount;
                    if (buildingDailySum[i] < 0)
                        buildingDailySum[i] = 0;
                }
            }
            goldCommitted += MapData.eventTable[1][answerIndex][eventId];
            if (goldCommitted >= 999999)
                goldCommitted = 999999;
            if (goldCommitted <= 0)
                goldCommitted = 0;
            setGoldDigits(goldCommitted);
        }
        if (eventRange == 32 && eventBase == 0)
        {
            if (eventId >= 0 && eventId < 18)
            {
                for (int i = 0; i < 24; i++)
                {
                    if (BuildingPlacer.buildingSprites[i] != null && i <= 10)
                    {
                        buildingDailySum[i] = buildingDailySum[i]
                                + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.leftCount;
                        if (buildingDailySum[i] < 0)
                            buildingDailySum[i] = 0;
                    }
                }
                moneyCommitted += MapData.eventTable[1][answerIndex][eventId];
                if (moneyCommitted >= 999999)
                    moneyCommitted = 999999;
                if (moneyCommitted <= 0)
                    moneyCommitted = 0;
                setMoneyDigits(moneyCommitted);
                for (int i = 0; i < 24; i++)
                {
                    if (BuildingPlacer.buildingSprites[i] != null && i > 10)
                    {
                        buildingDailySum[i] = buildingDailySum[i]
                                + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.rightCount;
                        if (buildingDailySum[i] < 0)
                            buildingDailySum[i] = 0;
                    }
                }
                goldCommitted += MapData.eventTable[1][answerIndex][eventId];
                if (goldCommitted >= 999999)
                    goldCommitted = 999999;
                if (goldCommitted <= 0)
                    goldCommitted = 0;
                setGoldDigits(goldCommitted);
                return;
            }
            if (eventId >= 18 && eventId < 24)
            {
                for (int i = 0; i < 24; i++)
                {
                    if (BuildingPlacer.buildingSprites[i] != null && i <= 10)
                    {
                        buildingDailySum[i] = buildingDailySum[i]
                                + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.leftCount;
                        if (buildingDailySum[i] < 0)
                            buildingDailySum[i] = 0;
                    }
                }
                moneyCommitted += MapData.eventTable[1][answerIndex][eventId];
                if (moneyCommitted >= 999999)
                    moneyCommitted = 999999;
                if (moneyCommitted <= 0)
                    moneyCommitted = 0;
                setMoneyDigits(moneyCommitted);
                return;
            }
            if (eventId >= 24 && eventId < 32)
            {
                for (int i = 0; i < 24; i++)
                {
                    if (BuildingPlacer.buildingSprites[i] != null && i > 10)
                    {
                        buildingDailySum[i] = buildingDailySum[i]
                                + MapData.eventTable[1][answerIndex][eventId] / BuildingPlacer.rightCount;
                        if (buildingDailySum[i] < 0)
                            buildingDailySum[i] = 0;
                    }
                }
                goldCommitted += MapData.eventTable[1][answerIndex][eventId];
                if (goldCommitted >= 999999)
                    goldCommitted = 999999;
                if (goldCommitted <= 0)
                    goldCommitted = 0;
                setGoldDigits(goldCommitted);
            }
        }
    }

    /**
     * Draws row 0 (money) or any other row (effect) from the prepared digit arrays: digits without
     * leading zeros at 8-pixel steps using frames 3-12, then frame 2 after them, then sign frame 0
     * or 1 at x - 10; value only chooses the sign. 250 as digits 0,2,5,0 draws 2, 5, 0 at x, x+8,
     * x+16 and frame 2 at x+27.
     */
    private void drawNumber(int row, int value, int x, int y)
    {
        if (row == 0)
        {
            if (eventMoneyDigits[0] > 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    eventNumbers.setFrame(eventMoneyDigits[i] + 3);
                    eventNumbers.setPosition(x + (i << 3), y);
                    eventNumbers.paint(graphics);
                }
                eventNumbers.setFrame(2);
                eventNumbers.setPosition(x + 36, y);
                eventNumbers.paint(graphics);
            } else if (eventMoneyDigits[1] > 0)
            {
                for (int i = 1; i < 4; i++)
                {
                    eventNumbers.setFrame(eventMoneyDigits[i] + 3);
                    // i - 1 << 3 groups as (i - 1) << 3, since subtraction binds tighter than
                    // shift.
                    eventNumbers.setPosition(x + (i - 1 << 3), y);
                    eventNumbers.paint(graphics);
                }
                eventNumbers.setFrame(2);
                eventNumbers.setPosition(x + 27, y);
                eventNumbers.paint(graphics);
            } else if (eventMoneyDigits[2] > 0)
            {
                for (int i = 2; i < 4; i++)
                {
                    eventNumbers.setFrame(eventMoneyDigits[i] + 3);
                    eventNumbers.setPosition(x + (i - 2 << 3), y);
                    eventNumbers.paint(graphics);
                }
                eventNumbers.setFrame(2);
                eventNumbers.setPosition(x + 18, y);
                eventNumbers.paint(graphics);
            } else if (eventMoneyDigits[3] >= 0)
            {
                eventNumbers.setFrame(eventMoneyDigits[3] + 3);
                eventNumbers.setPosition(x, y);
                eventNumbers.paint(graphics);
                eventNumbers.setFrame(2);
                eventNumbers.setPosition(x + 9, y);
                eventNumbers.paint(graphics);
            }
        } else if (eventEffectDigits[0] > 0)
        {
            for (int i = 0; i < 4; i++)
            {
                eventNumbers.setFrame(eventEffectDigits[i] + 3);
                eventNumbers.setPosition(x + (i << 3), y);
                eventNumbers.paint(graphics);
            }
            eventNumbers.setFrame(2);
            eventNumbers.setPosition(x + 36, y);
            eventNumbers.paint(graphics);
        } else if (eventEffectDigits[1] > 0)
        {
            for (int i = 1; i < 4; i++)
            {
                eventNumbers.setFrame(eventEffectDigits[i] + 3);
                eventNumbers.setPosition(x + (i - 1 << 3), y);
                eventNumbers.paint(graphics);
            }
            eventNumbers.setFrame(2);
            eventNumbers.setPosition(x + 27, y);
            eventNumbers.paint(graphics);
        } else if (eventEffectDigits[2] > 0)
        {
            for (int i = 2; i < 4; i++)
            {
                eventNumbers.setFrame(eventEffectDigits[i] + 3);
                eventNumbers.setPosition(x + (i - 2 << 3), y);
                eventNumbers.paint(graphics);
            }
            eventNumbers.setFrame(2);
            eventNumbers.setPosition(x + 18, y);
            eventNumbers.paint(graphics);
        } else if (eventEffectDigits[3] >= 0)
        {
            eventNumbers.setFrame(eventEffectDigits[3] + 3);
            eventNumbers.setPosition(x, y);
            eventNumbers.paint(graphics);
            eventNumbers.setFrame(2);
            eventNumbers.setPosition(x + 9, y);
            eventNumbers.paint(graphics);
        }
        // Sign of the value
        if (value >= 0)
            eventNumbers.setFrame(0);
        else
            eventNumbers.setFrame(1);
        eventNumbers.setPosition(x - 10, y);
        eventNumbers.paint(graphics);
    }

    /**
     * Shows the unlock panel, reusing sprites that are still loaded and restarting the panel and
     * bar from animation 0; with animations on, the rules sprite rewinds to frame 0. drawScene
     * animates them while stageAOpen or stageBOpen is set, and closeEventPanel releases them.
     */
    private void openUnlockPanel()
    {
        if (eventPanel == null)
        {
            eventPanel = AnimatedSprite.load("sys1", "/file/newsprite/");
            eventPanel.setPosition((midlet.getWidth() - eventPanel.getWidth()) / 2,
                    (midlet.getHeight() - TitleCanvas.gameHeight) / 2 + (TitleCanvas.gameHeight - eventPanel.getHeight()) / 2 - 15);
        }
        eventPanel.play(0);
        if (eventBar == null)
        {
            eventBar = AnimatedSprite.load("sys4", "/file/newsprite/");
            eventBar.setPosition(eventPanel.getX(), eventPanel.getY());
        }
        eventBar.play(0);
        if (unlockAnim == null)
        {
            unlockAnim = AnimatedSprite.load("open15", "/file/newsprite/");
            unlockAnim.setPosition(eventPanel.getX(), eventPanel.getY());
        }
        if (animationsOn)
        {
            if (rulesSprite == null)
            {
                rulesSprite = AnimatedSprite.load("open9", "/file/newsprite/");
                rulesSprite.setPosition((midlet.getWidth() - rulesSprite.getWidth()) / 2, 142);
            }
            rulesSprite.frame = 0;
        }
    }

    /**
     * Drops the panel, bar, unlock and, with animations on, rules sprites so the next panel or
     * event reloads them; eventPanel and eventBar are shared with events and dialogs.
     */
    private void closeEventPanel()
    {
        if (eventPanel != null)
            eventPanel = null;
        if (eventBar != null)
            eventBar = null;
        if (unlockAnim != null)
            unlockAnim = null;
        if (animationsOn && rulesSprite != null)
            rulesSprite = null;
        System.gc();
    }

    /**
     * Rewrites the save: deletes the whole store, recreates it and adds ten records in exactly the
     * order the game constructor reads them, the tile grid through ShortArrayCodec and then nine
     * decimal strings. A newly created RMS store numbers records from 1, which is what makes
     * record 1 the grid and record 10 ppMode.
     */
    private void saveRecords()
    {
        if (canRecord)
        {
            // Set before writing so record 9 holds 1, which the loader needs to keep a save.
            saveLoaded = 1;
            try
            {
                // Deleting first makes the new record ids start at 1; a failure, for example when
                // no store exists, is ignored.
                RecordStore.deleteRecordStore("RMS");
            } catch (Exception e)
            {
            }
            RecordStore rs = null;
            System.gc();
            try
            {
                // If opening fails, rs stays null. The addRecord below then throws into the catch,
                // and quitPending stays false.
                rs = RecordStore.openRecordStore("RMS", true);
            } catch (Exception ex)
            {
                System.err.println("Failed creating writeRMS record store!");
            }
            // Values are turned into bytes before any write; a failure between writes leaves a
            // store holding only the records added before it.
            byte[] gridBytes = ShortArrayCodec.toBytes(MapData.tiles);
            byte[] reserveBytes = Integer.toString(reserve).getBytes();
            byte[] stageABytes = Integer.toString(stageAUnlock).getBytes();
            byte[] stageBBytes = Integer.toString(stageBUnlock).getBytes();
            byte[] moneyBytes = Integer.toString(moneyCommitted).getBytes();
            byte[] goldBytes = Integer.toString(goldCommitted).getBytes();
            byte[] dayBytes = Integer.toString(currentDay).getBytes();
            byte[] monthBytes = Integer.toString(currentMonth).getBytes();
            byte[] savedBytes = Integer.toString(saveLoaded).getBytes();
            byte[] modeBytes = Integer.toString(ppMode).getBytes();
            System.gc();
            try
            {
                rs.addRecord(gridBytes, 0, gridBytes.length);
                rs.addRecord(reserveBytes, 0, reserveBytes.length);
                rs.addRecord(stageABytes, 0, stageABytes.length);
                rs.addRecord(stageBBytes, 0, stageBBytes.length);
                rs.addRecord(moneyBytes, 0, moneyBytes.length);
                rs.addRecord(goldBytes, 0, goldBytes.length);
                rs.addRecord(dayBytes, 0, dayBytes.length);
                rs.addRecord(monthBytes, 0, monthBytes.length);
                rs.addRecord(savedBytes, 0, savedBytes.length);
                rs.addRecord(modeBytes, 0, modeBytes.length);
                rs.closeRecordStore();
                // Only a save that got through closes its dialog on a later press. A failed one
                // leaves the menu open, showing no dialog.
                quitPending = true;
            } catch (Exception e)
            {
                System.err.println("Failed closing record store!");
                try
                {
                    if (rs != null)
                        rs.closeRecordStore();
                } catch (Exception ex)
                {
                }
            }
            System.gc();
            try
            {
                // A one-second pause after every save attempt, on the thread running the game
                // loop.
                Thread.sleep(1000L);
            } catch (InterruptedException ex)
            {
            }
        }
    }

    /**
     * RC4 key schedule: identity permutation, then 256 swaps driven by the key bytes repeated
     * cyclically, with both stream indexes reset to 0. Signed bytes do no harm because each sum is
     * masked to its low 8 bits.
     */
    private void initRc4(byte[] key)
    {
        for (int i = 0; i < 256; i++)
            rc4State[i] = (byte) i;

        int j = 0;
        for (int i = 0; i < 256; i++)
        {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rcI = 0;
        rcJ = 0;
    }

    /**
     * Folds the string's bytes from last to first as hash = (hash * 147) ^ byte, starting from
     * 147, with int overflow wrapping. For the single byte 65: 147 * 147 = 21609 and 21609 ^ 65 =
     * 21544. Bytes above 127 are negative and also flip the high bits.
     */
    private static final int hashKey(String key)
    {
        byte[] bytes = key.getBytes();
        int hash = 147;
        try
        {
            int length = bytes.length;
            while (length > 0)
            {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ex)
        {
            return hash;
        }
    }

    /**
     * Current time in milliseconds once markStarted has run, otherwise 0; every game clock reads
     * time through here.
     */
    public static long now()
    {
        if (started >= 1)
            return System.currentTimeMillis();
        return 0L;
    }

    /**
     * Returns null before markStarted; afterwards opens the resource through the given class, or
     * through String.class with a leading slash added when no class is given, which makes the name
     * absolute.
     */
    public static InputStream openResource(Class clazz, String name)
    {
        if (started >= 1)
        {
            if (clazz != null)
                return clazz.getResourceAsStream(name);
            if (!name.startsWith("/"))
                name = (new StringBuffer()).append("/").append(name).toString();
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Maps each char c at position i to (c - 1) ^ i, since - binds tighter than ^; the result
     * depends on position, so applying it twice does not give back the input.
     */
    private String decodeString(String s)
    {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 keystream: for each byte it advances i, adds S[i] to j, swaps, and XORs the input with
     * S[(S[i] + S[j]) & 0xFF]. The indexes are stored back so a later call continues the same
     * stream, and in and out may share the same array and offset.
     */
    private void rc4Crypt(byte[] in, int inputStartIndex, byte[] out, int outputStartIndex, int length)
    {
        int i = rcI;
        int j = rcJ;

        for (int k = 0; k < length; k++)
        {
            i = (i + 1) & 0xFF;
            j = (j + rc4State[i]) & 0xFF;

            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;

            out[outputStartIndex + k] = (byte) (in[inputStartIndex + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        rcI = i;
        rcJ = j;
    }

    /**
     * Loads the SHA-1 starting values, clears the counters and allocates the block buffer and
     * schedule, which sha1Finish releases, so it must run before each new hash.
     */
    private final void initSha1()
    {
        shaH0 = 0x67452301;
        shaH1 = 0xefcdab89;
        shaH2 = 0x98badcfe;
        shaH3 = 0x10325476;
        shaH4 = 0xc3d2e1f0;
        shaCount = 0;
        shaBufLen = 0;
        shaH4 = 0xc3d2e1f0;
        shaBuf = new byte[64];
        shaW = new int[80];
    }

    /**
     * Writes value big-endian into the four bytes starting at offset.
     */
    private static void writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of the 64-byte block at offset: builds the 80-word schedule, runs four
     * groups of 20 rounds, adds the result to the chaining values and counts 512 more bits. The
     * third and fourth round constants are written as negative offsets; mod 2^32 they equal
     * 0x8F1BBCDC and 0xCA62C1D6.
     */
    private void sha1Block(byte[] block, int offset)
    {
        int[] w = shaW;
        for (int i = 0; i < 16; i++)
        {
            // The first byte needs no mask because its sign bits are shifted out by << 24.
            w[i] = (block[offset] << 24) | ((block[offset + 1] & 0xFF) << 16) | ((block[offset + 2] & 0xFF) << 8) | (block[offset + 3] & 0xFF);
            offset += 4;
        }

        for (int i = 16; i < 80; i++)
        {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }

        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;

        int i = 0;
        for (; i < 20; i++)
        {
            int f = (b & c) | (~b & d);
            int t = (a << 5) | (a >>> 27);
            t += f + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 40; i++)
        {
            int f = b ^ c ^ d;
            int t = (a << 5) | (a >>> 27);
            t += f + e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 60; i++)
        {
            int f = (b & c) | (b & d) | (c & d);
            int t = (a << 5) | (a >>> 27);
            t += f + e + w[i] - 0x70e44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 80; i++)
        {
            int f = b ^ c ^ d;
            int t = (a << 5) | (a >>> 27);
            t += f + e + w[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaCount += 512;
    }

    /**
     * Pads the buffered tail with 0x80, zeros and the 64-bit big-endian bit count, compressing one
     * extra block when the tail held more than 55 bytes and leaves no room for the count, then
     * writes the 20-byte digest at outStartIndex. Dropping the buffers makes a repeated call write
     * the same digest without padding again.
     */
    private final void sha1Finish(byte[] out, int outStartIndex)
    {
        if (shaBuf != null)
        {
            int len = shaBufLen;
            // Bits hashed = whole blocks already counted plus 8 per buffered byte; 70 bytes fed
            // gives 512 + 6*8 = 560.
            long totalBits = shaCount + (len << 3);
            shaBuf[len++] = (byte) 0x80;

            if (len > 56)
            {
                while (len < 64)
                    shaBuf[len++] = 0;
                sha1Block(shaBuf, 0);
                len = 0;
            }

            while (len < 56)
                shaBuf[len++] = 0;

            writeInt(shaBuf, 56, (int) (totalBits >> 32));
            writeInt(shaBuf, 60, (int) totalBits);
            sha1Block(shaBuf, 0);
            shaBuf = null;
            shaW = null;
        }

        writeInt(out, outStartIndex, shaH0);
        writeInt(out, outStartIndex + 4, shaH1);
        writeInt(out, outStartIndex + 8, shaH2);
        writeInt(out, outStartIndex + 12, shaH3);
        writeInt(out, outStartIndex + 16, shaH4);
    }

    /**
     * Returns the digest of everything fed since initSha1 as a new 20-byte array.
     */
    private final byte[] sha1Digest()
    {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Feeds bytes: first tops up a partial block and compresses it when enough input arrives, then
     * compresses whole 64-byte blocks straight from data, and keeps the remainder in shaBuf. With
     * 10 bytes buffered, 100 new bytes complete the block with 54, compress it and leave 46
     * buffered.
     */
    private final void sha1Update(byte[] data, int offset, int length)
    {
        if (shaBufLen > 0)
        {
            int needed = 64 - shaBufLen;
            if (length >= needed)
            {
                System.arraycopy(data, offset, shaBuf, shaBufLen, needed);
                sha1Block(shaBuf, 0);
                shaBufLen = 0;
                offset += needed;
                length -= needed;
            }
        }

        while (length >= 64)
        {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, shaBuf, shaBufLen, length);
        shaBufLen += length;
    }

    /**
     * Returns the Display's current screen only once markStarted has run, otherwise null.
     */
    public static Displayable currentDisplayable()
    {
        return Display.getDisplay(midletRef).getCurrent() == null ? null : (started < 1 ? null : Display.getDisplay(midletRef).getCurrent());
    }

    /**
     * Raises started, which unlocks now(), openResource and currentDisplayable and stops paint
     * from drawing the splash.
     */
    private void markStarted()
    {
        started++;
    }

    /**
     * Big-endian int from four bytes, each masked so sign extension cannot spill into the higher
     * bytes.
     */
    private static int readInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Expects byte 0 to equal header, bytes 1-7 as a salt and an RC4-encrypted body from byte 8.
     * The RC4 key is SHA-1 of the salt followed by key; the decrypted body ends with SHA-1 of the
     * first 8 bytes plus the body without its last 20 bytes, which must match. The body then
     * starts with a big-endian length and a marker that must be -1. Any failed check throws
     * IllegalArgumentException.
     */
    private byte[] decryptData(byte[] key, byte[] data)
    {
        int length = data.length;
        // 36 bytes is the minimum: 8 of header and salt, 8 of length and marker, and 20 of hash.
        if (length < 36 || data[0] != header)
            throw new IllegalArgumentException();

        initSha1();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        initRc4(sha1Digest());

        byte[] buffer = new byte[length - 8];
        rc4Crypt(data, 8, buffer, 0, buffer.length);

        initSha1();
        sha1Update(data, 0, 8);
        sha1Update(buffer, 0, buffer.length - 20);
        byte[] hash = sha1Digest();

        for (int i = 0; i < 20; i++)
        {
            if (hash[i] != buffer[buffer.length - 20 + i])
                throw new IllegalArgumentException();
        }

        int dataLen = readInt(buffer, 0);
        int marker = readInt(buffer, 4);
        // The result is sized from the stored length, but the copy always takes the body minus 28
        // bytes; for the 2037-byte input that is 2037 - 8 - 28 = 2001 bytes, so a smaller stored
        // length makes arraycopy throw.
        byte[] result = new byte[dataLen];

        if (marker != -1)
            throw new IllegalArgumentException();

        System.arraycopy(buffer, 8, result, 0, buffer.length - 28);
        return result;
    }

    /**
     * Assembles a 16-byte key from the first 8 bytes of two strings passed through decodeString
     * and decrypts packedData with it; any exception, including a failed check, returns null.
     */
    private byte[] loadKey()
    {
        try
        {
            byte[] result = new byte[16];
            System.arraycopy(decodeString("bc2hh>43").getBytes(), 0, result, 0, 8);
            System.arraycopy(decodeString("f:5;>1eb").getBytes(), 0, result, 8, 8);
            return decryptData(result, packedData);
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Decrypts packedData, turns its first 80 bytes into twenty big-endian ints stored as decimal
     * strings in textTable, and decodes the remaining bytes as the splash image. A null or failed
     * decryption ends in the catch, which drops the data and asks the MIDlet to be destroyed.
     */
    private void loadImage()
    {
        try
        {
            packedData = loadKey();
            int offset = 0;
            for (int i = 0; i < textTable.length; i++)
            {
                textTable[i] =
                        (new StringBuffer()).append("")
                        .append((packedData[offset] & 0xff) << 24 | (packedData[offset + 1] & 0xff) << 16 | (packedData[offset + 2] & 0xff) << 8 | packedData[offset + 3] & 0xff).toString();
                offset += 4;
            }

            splashImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            if (splashImage == null)
                midletRef.notifyDestroyed();
        } catch (Exception ex)
        {
            packedData = null;
            midletRef.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a one-pixel black outline by painting it black at the four
     * neighbouring offsets first; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y)
    {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, x, y, 20);
    }

    /**
     * Called when the splash ends; hands control back through the GameMidlet's
     * registerInstanceAgain and resumeDisplay, so midletRef must be a GameMidlet or the cast
     * throws.
     */
    public void exitGame() throws Exception
    {
        ((GameMidlet) midletRef).registerInstanceAgain();
        ((GameMidlet) midletRef).resumeDisplay();
    }

    /**
     * Per-frame hook of the splash loop, called before each repaint; its body is empty.
     */
    private void tick()
    {
    }

    /**
     * Splash constructor: sets a 64 ms frame and a 2048 ms total, decrypts the packed data and
     * makes this canvas current; startThread must then be called to run the timed loop.
     */
    public GameView(MIDlet midlet, int option1, int option2, int option3)
    {
        // Data unpacking
        frameMs = 64;
        totalMs = 2048L;
        elapsedMs = 0L;
        midletRef = midlet;
        loadImage();
        ((Canvas) this).setFullScreenMode(true);
        Display.getDisplay(midletRef).setCurrent(this);
    }

    /**
     * Counts 64 ms per shown frame rather than real time, so it ends after 32 shown frames (32 x
     * 64 = 2048); each frame calls tick, repaints synchronously and sleeps out the rest of the 64
     * ms. While the canvas is hidden the loop spins without sleeping or counting. Afterwards
     * markStarted unlocks the game clock and exitGame hands control back, its exceptions ignored.
     */
    public void run()
    {
        while (elapsedMs < totalMs)
        {
            if (((Displayable) this).isShown())
            {
                long frameStart = System.currentTimeMillis();
                tick();
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - frameStart);
                if (elapsed < frameMs)
                {
                    try
                    {
                        Thread.sleep(frameMs - elapsed);
                    } catch (Exception ex)
                    {
                    }
                    elapsedMs += frameMs;
                } else
                {
                    elapsedMs += frameMs;
                }
            }
        }
        markStarted();
        try
        {
            exitGame();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Runs run on a new thread; the constructor does not start it.
     */
    public void startThread()
    {
        new Thread(this).start();
    }

    /**
     * Draws only before markStarted: each call decodes the next textTable entry, up to 20, clears
     * to black and draws the splash image with anchor 3, Graphics.HCENTER | Graphics.VCENTER,
     * centred on the given point.
     */
    public void paint(Graphics g)
    {
        if (started < 1)
        {
            if (loadCount < 20)
            {
                textTable[loadCount] = decodeString(textTable[loadCount]);
                loadCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            g.setColor(0xffffff);
            if (splashImage != null)
                g.drawImage(splashImage, ((Canvas) this).getWidth() / -2, ((Canvas) this).getHeight() / -2, 3);
        }
    }

    /**
     * True when checkVal11 differs from hashKey of textTable[11] minus elapsedMs; the int hash is
     * widened to long before the subtraction.
     */
    public static boolean checkKey0()
    {
        return checkVal11 != hashKey(textTable[11]) - elapsedMs;
    }

    /**
     * The same test using textTable[0] and checkVal0.
     */
    public static boolean checkKey1()
    {
        return checkVal0 != hashKey(textTable[0]) - elapsedMs;
    }

    /**
     * The same test using textTable[13] and checkVal13.
     */
    public static boolean checkKey2()
    {
        return checkVal13 != hashKey(textTable[13]) - elapsedMs;
    }
}
