/*
 * Runs a game on one canvas: run() calls tick() about every 75 ms, tick() requests a repaint, and
 * paint() goes to drawRaceFrame, which draws the race in screen state 3 and passes every other
 * state to drawScreen for loading, language choice and the MENU_TABLE menus. States 0 and 12
 * spread loading over frames, one step per paint, and start again when errorFlag is set. A race
 * frame updates the track and the 30 shared entity slots, draws them back to front, then moves the
 * player's bike and draws the HUD. Menu keys reach handleAction, which opens a screen or runs a
 * negative command.
 */
package GaltaTix;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared by every method. The instance holds only trackState,
 * saveData, riderColors, crashImage, sound and pendingScreen. Entity data lives in parallel
 * 30-element arrays indexed by slot, and menu animation state lives in the arrays that initMenu
 * builds.
 */
public final class RaceCanvas extends GameBase {
    // Menu rows: screen id, title string, left key string, left action, right key string, right action,
    // panel, item count, layout, then (item string, item action) pairs
    public static final int[][] MENU_TABLE = {{25, 35, 6, 0, 5, 60, 0, 4, 0, 36, -20, 37, -21, 38, 28, 39, 29},
            {60, 16, 6, 0, 4, 25, 0, 2, 0, 2, 25, 1, -26}, {62, 16, 6, 0, 0, 0, 0, 2, 0, 2, -28, 1, -29},
            {61, 58, 6, 0, 4, -20, 0, 2, 0, 1, -27, 2, -33}, {67, 62, 6, 0, 4, 27, 0, 2, 0, 1, -35, 2, -34},
            {65, 13, 6, 0, 4, 48, 0, 2, 0, 1, -32, 2, -38}, {68, 12, 6, 0, 4, 58, 0, 2, 0, 1, -36, 2, -39},
            {26, 36, 6, 0, 4, 25, 0, 3, 0, 40, 32, 41, -14, 42, 31},
            {32, 40, 6, 0, 4, 26, 1, 4, 0, 53, 6, 54, 33, 55, 35, 57, 34},
            {34, 93, 6, -2, 4, 0, 0, 4, 0, 69, -2, 70, -2, 71, -2, 72, -2},
            {33, 54, 6, -3, 4, 0, 3, 9, 0, 102, -3, 103, -3, 104, -3, 105, -3, 106, -3, 107, -3, 108, -3, 109, -3, 110,
            -3}, {35, 55, 6, -4, 4, 0, 2, 8, 1, 22, -4, 23, -4, 24, -4, 25, -4, 26, -4, 27, -4, 28, -4, 29, -4},
            {27, 37, 6, 0, 4, 25, 0, 3, 0, 40, 37, 43, -17, 42, 39},
            {37, 40, 6, 0, 4, 27, 5, 4, 0, 53, 7, 54, 51, 55, 35, 57, 34},
            {28, 38, 6, 0, 4, 25, 0, 3, 2, 45, 40, 46, 54, 47, 56}, {56, 47, 0, 0, 4, 28, 18, 0, 0},
            {66, 37, 7, 27, 4, 25, 0, 1, 3, 52, 27}, {54, 46, 6, 0, 4, 28, 0, 2, 0, 212, -22, 213, -22},
            {29, 39, 7, 30, 4, 25, 0, 1, 3, 48, 30}, {30, 39, 7, 70, 4, 29, 0, 1, 3, 51, 70},
            {70, 39, 0, 0, 4, 30, 0, 1, 3, 49, -40}, {40, 134, 6, 0, 4, 28, 0, 4, 0, 85, -6, 86, -6, 87, -6, 88, -6},
            {41, 68, 6, 0, 4, 26, 6, 5, 0, 63, 46, 136, 42, 137, 43, 60, 44, 67, 45},
            {38, 68, 6, 0, 4, 27, 6, 3, 0, 63, 57, 136, 42, 137, 43}, {42, 139, 6, 0, 0, 0, 7, 0, 0},
            {43, 140, 6, 0, 0, 0, 8, 0, 0}, {44, 60, 6, 0, 4, 41, 9, 4, 1, 142, -7, 145, -7, 157, -7, 160, -7},
            {45, 138, 6, 0, 4, 0, 0, 9, 0, 117, -8, 118, -8, 119, -8, 120, -8, 121, -8, 122, -8, 123, -8, 124, -8, 125,
            -8}, {46, 93, 6, -9, 4, 41, 0, 4, 0, 69, -9, 70, -9, 71, -9, 72, -9},
            {57, 93, 6, -24, 4, 38, 0, 4, 0, 69, -24, 70, -24, 71, -24, 72, -24},
            {47, 73, 0, 0, 4, 46, 11, 4, 0, 78, 47, 79, 47, 80, 47, 81, 47},
            {48, 180, 6, -10, 8, 65, 12, 9, 0, 102, -10, 103, -10, 104, -10, 105, -10, 106, -10, 107, -10, 108, -10,
            109, -10, 110, -10},
            {58, 43, 6, -25, 8, 68, 19, 6, 0, 111, -25, 112, -25, 113, -25, 114, -25, 115, -25, 116, -25},
            {49, 206, 6, 0, 4, 48, 13, 3, 4, 203, -11, 204, -11, 205, -11},
            {59, 206, 6, 0, 4, 58, 13, 3, 4, 203, -11, 204, -11, 205, -11},
            {31, 42, 6, 0, 4, 26, 14, 5, 0, 53, 10, 54, 33, 55, 35, 57, 34, 56, 50}, {50, 56, 0, 0, 4, 0, 15, 0, 0},
            {39, 42, 6, 0, 4, 27, 14, 5, 0, 53, 11, 54, 51, 55, 35, 57, 34, 56, 50},
            {51, 54, 6, -12, 4, 0, 3, 6, 0, 111, -12, 112, -12, 113, -12, 114, -12, 115, -12, 116, -12},
            {52, 73, 0, 0, 0, 0, 17, 4, 0, 78, 52, 79, 52, 80, 52, 81, 52},
            {53, 10, 6, 0, 0, 0, 0, 2, 0, 11, -19, 15, 62}, {71, 10, 6, 0, 0, 0, 0, 1, 0, 11, -19},
            {63, 10, 6, 0, 0, 0, 0, 3, 0, 11, -19, 14, 64, 15, 62}, {64, 14, 6, 0, 0, 0, 0, 2, 0, 2, 63, 1, -31}};
    /**
     * Read only as the pair index into CarData.keyboardCommands, where the keyboard panels show
     * the two command labels.
     */
    private static byte optionIndex;
    /**
     * Row of MENU_TABLE for the current screen. It stays at its old value when setScreen finds no
     * row for the new screen.
     */
    private static byte menuIndex;
    /**
     * Number of animated menu slots. It is also the index in colorSlots that holds the base colour
     * every slot fades back to.
     */
    private static byte slotCount;
    /**
     * Highlighted item of the current menu or panel, kept between 0 and the row's item count minus
     * one by animateSlots and the panel key code.
     */
    private static byte selectedRow;
    private static int marginX;
    private static int marginY;
    /**
     * Current colour of each menu item, plus the base colour at index slotCount.
     */
    private static int[] colorSlots;
    /**
     * Per-item angle into TrackTables.sineTable. resetSlots sets it to 20 and updateSlotTimers
     * raises it by 10 per frame up to 90, and drawMenuFrame shifts each item left by 256 minus the
     * sine value at this angle.
     */
    private static int[] slotOffsets;
    /**
     * Slot animation state: 0 idle, 1 selected and pulsing, 2 fading back to the base colour in
     * updateSlotsRow.
     */
    private static byte[] slotStates;
    /**
     * Frames each slot waits before its offset starts to grow. resetSlots staggers them 2, 6, 10
     * and so on, so the items arrive one after another.
     */
    private static byte[] slotTimers;
    private static int titleColor;
    private static int footerColor;
    /**
     * The screen, menu row and selection saved by saveMenuState form one level of history. A
     * second save replaces the first.
     */
    private static byte savedMenuIndex;
    private static byte savedSelectedRow;
    private static int savedScreen;
    /**
     * Filled by pauseSound. Command -28 opens confirmScreen, and command -29 opens cancelScreen,
     * or ends a timed session when it holds -30.
     */
    private static int confirmScreen;
    private static int cancelScreen;
    /**
     * Set by animateSlots on key bits 1 and 2 and consumed by layout 3 in drawMenuFrame to scroll
     * the wrapped text by one line.
     */
    private static boolean leftPressed;
    private static boolean rightPressed;
    /**
     * First visible line of layout-3 text. setScreen resets it to 0.
     */
    private static int scrollOffset;
    /**
     * Vertical position of the credits in panel 18. handleAction sets it to the screen height for
     * each new screen, so the credits start below the view.
     */
    private static int scrollY;
    public static final int[] BONUS_IDS = {0, 1, 5, 6};
    private static String tmpText;
    /**
     * Screen to return to after a pause, or -1 when none is stored. pauseSound and onShow store a
     * screen only while it is -1, and the race and the unpaused menu states clear it back to -1
     * each frame.
     */
    private volatile int pendingScreen;
    /**
     * Angle into sineTable for the pulse of the selected item. It advances by 16 per pulsing slot
     * and goes back to 0 once past 180.
     */
    private static int colorCycle;
    /**
     * Fifteen resource offsets, five lean frames for each of the three track groups, read by
     * loadRaceStep step 6 as RACE_FRAMES[frame + group * 5].
     */
    public static final int[] RACE_FRAMES = {7974, 8352, 8735, 9179, 9611, 10046, 10471, 10913, 11380, 11810, 12285, 12678,
            13133, 13597, 14048};
    /**
     * Offsets of the roadside frame image, one per scenery (0 for tracks 0 to 8, then one for each
     * of tracks 9 to 14).
     */
    public static final int[] ICON_IDS = {1608, 1469, 1188, 1608, 801, 1469, 960};
    public static final int[][] SCENERY_BLOCKS = {{4, 340, 452}, {116, 116, 116}, {116, 340, 452}, {4, 4, 4}, {228, 228, 228},
            {116, 116, 116}, {116, 116, 116}};
    /**
     * Six components per entry: the start red, green and blue of the sky gradient, then the end
     * red, green and blue. setupRace reads the entry at trackIndex * 6 + difficulty * 90, so each
     * difficulty value has 15 track entries of 6 values.
     */
    public static final int[] SKY_COLORS = {109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221,
            237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187,
            252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 48, 105, 176, 159, 228, 229, 190,
            112, 78, 242, 239, 141, 108, 187, 252, 221, 237, 243, 164, 82, 98, 255, 193, 132, 148, 188, 254, 168,
            169, 173, 148, 188, 254, 168, 169, 173, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132,
            146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183,
            209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 113,
            124, 129, 188, 198, 205, 236, 235, 199, 157, 140, 153, 131, 145, 151, 189, 199, 207, 138, 127, 139, 233,
            190, 175, 123, 125, 145, 151, 117, 99, 123, 125, 145, 151, 117, 99, 21, 22, 28, 68, 74, 85, 21, 22, 28,
            68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74,
            85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21,
            22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28,
            68, 74, 85};
    private final TrackTables trackState = new TrackTables();
    private final CarData saveData = new CarData();
    private static GameMidlet midlet;
    /**
     * run() loops only while this matches super.runner, so changing the runner in the base class
     * ends the loop.
     */
    private static Thread gameThread;
    public static boolean paused;
    /**
     * 0 selects the championship names, tracks and menus and 9 the career ones. Panels 3 and 12
     * also add it to selectedRow, so career rows read string and record entries nine places
     * further on.
     */
    public static int teamMode;
    /**
     * Counts ticks. Its low bits serve as a cheap varying value: frameCount & 3 picks from
     * bikeVariants and sets the spacing in computeTargets, and frameCount & 0x7f times the race
     * flash.
     */
    public static int frameCount;
    /**
     * Shared scratch buffer for every packed load and for the language text. A block, or header
     * plus image, must fit in its 5120 bytes.
     */
    public static final byte[] STREAM_BUFFER = new byte[5120];
    private static final byte[] tmpBytes4 = new byte[4];
    /**
     * First 564 bytes of the M_BP resource, read in loading step 15, holding the blocks that
     * SCENERY_BLOCKS points at.
     */
    private static byte[] bpData;
    private static byte[] soundBuffer = new byte[256];
    private static Image digitsImage;
    private static Image hillsImage;
    public int[] riderColors;
    /**
     * First 311 bytes of the M_ED resource, read in loading step 26, holding the second blocks
     * used by buildPackedImage.
     */
    public static byte[] paletteData;
    /**
     * Payload length of the last block read by loadCompressedBytes or copyPackedBlock. Callers
     * read it straight after the call, before another load changes it.
     */
    public static int lastLength;
    /**
     * The five player lean frames for the current track group, indexed through leanFrames.
     */
    public static Image[] carImages = new Image[5];
    /**
     * Rival frames, which share images 0, 1 and 3 of carImages instead of loading their own (set
     * in loadRaceStep step 7).
     */
    private static final Image[] riderImages = new Image[3];
    private static Image frameImage;
    public Image crashImage;
    private static Image speedImage;
    private static Image splashImage;
    /**
     * Lateral position from the previous frame. For slot 0 it is the player's offset before
     * steering, and for rivals it is their screen x, which updateEntities uses to tell a side hit
     * from riding alongside.
     */
    private static final int[] prevX = new int[30];
    private static final int[] scrollAcc = new int[30];
    /**
     * Only index 0 is used: the number of times the player has crossed a type-2 object. Lap 1
     * starts at the first crossing, and the race ends at lapCount + 1.
     */
    private static final int[] lapNumber = new int[30];
    private static final int[] sortKey = new int[30];
    /**
     * Lateral position of a rival or track object on the road. Screen x at a depth is 175 + depth
     * * offset / 100 plus a small shift of the offset, plus curveX and scrollX.
     */
    private static final int[] entityOffset = new int[30];
    /**
     * Object type per slot: 0 is the player (slot 0), 1 a rival (slots 1 to 7), other codes are
     * track objects, and -1 a free slot.
     */
    public static final int[] entityType = new int[30];
    /**
     * For slot 0, the player's lateral offset, clamped to -610..610 in updatePlayerBike. For
     * rivals, the screen x that updateEntities computes each frame and drawEntities draws at.
     */
    public static final int[] carLane = new int[30];
    /**
     * Slots sorted by updateEntities from the largest sort key down, so drawEntities paints far
     * entities first and near ones over them.
     */
    public static final int[] drawOrder = new int[30];
    public static final int[] carSpeed = new int[30];
    /**
     * Distance along the track with four fraction bits (value times 16). For track objects it is
     * counted from the player's start, because setupRace subtracts carDistance[0].
     */
    public static final int[] carDistance = new int[30];
    /**
     * Gap ahead of the player in whole units (distance >> 4). The player is pinned at 20.
     * drawEntities draws only ranks 20 to 299, mapping rank r to depthMap[469 - r], so rank 20
     * reads entry 449 and rank 299 entry 170.
     */
    public static final int[] carRank = new int[30];
    /**
     * Takes values 0 to 2 from bikeVariants. It selects the sky colour entry, lowers grip by 100
     * per step, and at 2 turns on the flash in drawRaceFrame.
     */
    public static byte difficulty;
    /**
     * Laps per race, 1 to 4 through command -6 on the four-item screen 40. Panel text shows it
     * through string 84 + lapCount.
     */
    public static byte lapCount;
    public static byte driverIndex;
    /**
     * Tracks 0 to 8 belong to the championship and 9 to 14 to the career. It indexes every
     * per-track table (15 entries) and the record tables at trackIndex * 8.
     */
    public static byte trackIndex;
    /**
     * Values 0 to 3 from the four-item weather menus. It lowers grip and raises the speed loss of
     * a side hit, and weather 0 triples the rivals' curve penalty.
     */
    public static byte weather;
    public static byte championshipStarted;
    public static byte careerStarted;
    /**
     * Career funds in units shown as $100 each. Command -25 needs 10 units per row and command -11
     * takes them.
     */
    public static byte money;
    /**
     * Track, group and difficulty of the loaded race data. -1 forces loadRaceStep to reload
     * everything, and command -4 and any loading error set them that way.
     */
    private static int lastTrack;
    private static int lastTrackGroup;
    private static int lastVariant;
    /**
     * computeTargets fills entries 0 to 8 with target lap times, and the results panel reads 0 to
     * 7 for the rival rows.
     */
    public static final int[] lapTimes = new int[15];
    /**
     * Name buffers of 12 characters padded with spaces. The matching ...Len field gives how many
     * are in use, and the keyboard panels edit them in place.
     */
    public static char[] playerName = new char[12];
    public static char[] teamName = new char[12];
    public static char[] careerPlayerName = new char[12];
    public static char[] careerTeamName = new char[12];
    public static int bonusIndex;
    public static int partIndex;
    private static long lastLapStart;
    /**
     * Fastest completed lap of the current race in milliseconds. 0 means no lap has been
     * completed, which computeRank treats as last place.
     */
    private static long bestLapTime;
    /**
     * End of a timed session (raceType 1, raceMode 1), 600000 ms (ten minutes) after the lights go
     * out.
     */
    private static long raceDeadline;
    private static int position;
    /**
     * Grid position kept from qualifying. computeRank sets it, and command -31 and the end of a
     * raceMode-0 session copy it back into position.
     */
    private static int savedPosition;
    private static int meterAngle;
    public static int pointsLeft;
    public static int statPoints;
    /**
     * Championship round, starting at 1. Command -10 accepts only the row whose number matches it.
     */
    public static int raceNumber;
    /**
     * Career round, starting at 10. Career prize money is multiplied by seasonRound - 9.
     */
    public static int seasonRound;
    public static int totalPoints;
    /**
     * Set while panel 16 draws the standings, to the row where the player's entry appears.
     */
    public static int playerRank;
    /**
     * 0, 1 or 2 from command -11. With raceType 1, mode 0 is a session without rivals whose grid
     * result is restored, mode 1 is a ten-minute timed session, and mode 2 is a scored race.
     */
    public static int raceMode;
    /**
     * Set to 0, 1 or 3 by screen states 6 to 11 and by commands -13, -15, -16 and -18. Type 3
     * saves its best lap to the record table, and type 1 has the modes above.
     */
    public static int raceType;
    /**
     * Becomes 1 once computeRank finds a lap time, after which choosing mode 1 in command -11
     * gives mode 2 instead.
     */
    private static int qualifyFlag;
    private static int showingRank;
    /**
     * Points placed on each of four bike stats in panels 11 and 17. upgradeCosts holds the same
     * values doubled, and updatePlayerBike reads those: 0 steering, 1 braking, 2 top speed, 3
     * acceleration.
     */
    public static int[] upgradeLevels = {0, 0, 0, 0};
    public static int[] upgradeCosts = {0, 0, 0, 0};
    /**
     * Championship points per rider index (0 is the player), added after each scored race and
     * sorted into rankOrder.
     */
    public static int[] prizeMoney = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] rankOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Start distances of rivals by grid place, before the << 4 and before gridGap is taken off.
     */
    private static final int[] gridOffsets = {120, 118, 80, 78, 76, 40, 38, 36};
    private static final int[] startPositions = {50, 43, 30, 28, 26, 10, 8, 6};
    /**
     * Lateral start offset by grid place, repeating the pattern 20, 240, -180.
     */
    private static final int[] startOffsets = {20, 240, -180, 20, 240, -180, 20, 240};
    /**
     * Keyboard cursor: 0 to 35 are the key cells (ten per row, six on the last row), 40 and 41 the
     * two command buttons. It starts on 41.
     */
    private static int cursorIndex = 41;
    private static int playerNameLen = 6;
    private static int teamNameLen = 8;
    private static int careerPlayerNameLen = 6;
    private static int careerTeamNameLen = 8;
    /**
     * frameCount & 3 picks an entry, so difficulty 0 comes up for two of the four values.
     */
    private static final int[] bikeVariants = {0, 0, 1, 2};
    /**
     * paint() draws nothing until startup() has finished, and shutdown() clears it before freeing
     * resources.
     */
    private static boolean ready = false;
    private static boolean exitRequested = false;
    /**
     * Set by lifecycle callbacks and failed loads. The loading states 0 and 12 check it each frame
     * and restart their step counter when it is set.
     */
    private static boolean errorFlag = false;
    /**
     * These four arrays are indexed by languageIndex, which screen 24 keeps between 0 and 4.
     */
    private static final String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    private static final String[] selectLabels = {"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
    private static final String[] exitLabels = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};
    private static final String[] footerLabels = {"Also on PC and Xbox", "Egalement sur PC et Xbox", "Anche su PC e Xbox",
            "Ferner bei PC und Xbox", "Tambi\u00e9n en PC y Xbox"};
    /**
     * Step counter for loading states 0 and 12, also used as the progress bar width (3 or 8 pixels
     * per step).
     */
    private static int splashTick;
    private static int leanCurrent;
    /**
     * Lean the player is steering toward, between -16 and 16 from updatePlayerBike, set to ±4 by
     * collisions. leanCurrent follows it by one unit per frame and shifts the sprite sideways.
     */
    private static int leanTarget;
    /**
     * Extra vertical jolt of the player sprite (1 to 4) while off the road or crashing, 0
     * otherwise.
     */
    private static int bumpOffset;
    private static int bumpAccum;
    /**
     * Per-rider progress through track segments. lapTimer gains the rider's speed each frame, and
     * each 1500 adds one step to lapProgress, which wraps at trackState.segmentLength.
     */
    public static final int[] lapProgress = new int[8];
    public static final int[] lapTimer = new int[8];
    /**
     * Sky colours from buildSkyGradient. The race frame fills the sky with band 3.
     */
    public static final int[] gradientColors = new int[23];
    /**
     * Frames after the lights go out during which drawHud keeps the grid position before ranking
     * by distance.
     */
    private static int startDelay;
    /**
     * 0 when not crashing, otherwise the crash frame count from 1. drawEntities advances it and
     * ends the crash at 30.
     */
    private static int crashTick;
    private static int crashFlash;
    /**
     * 0 while racing. Once set, updatePlayerBike only slows the bike, and drawHud switches to the
     * end-of-race handling when the speed reaches 0.
     */
    private static long raceEndTime;
    private static long frameStart;
    private static long frameEnd;
    /**
     * Game clock in milliseconds with pauses removed: wall time minus pausedTotal, recomputed at
     * the start of each paint.
     */
    private static long gameTime;
    private static long pausedTotal;
    private static long pauseStart;
    private static long splashDeadline;
    private static long bestLapShowUntil;
    private static int splashCount;
    private static final int[] clipOffsetX = new int[4];
    private static final int[] clipOffsetY = new int[4];
    private static final int[] polyX = new int[4];
    private static final int[] polyY = new int[4];
    /**
     * Left x, ground y, width and height of the last type-2 banner drawn. setupRace sets entry 0
     * to -1 until one is drawn.
     */
    public static final int[] carDrawState = new int[4];
    /**
     * Start-light countdown in frames. While above 0 the player cannot brake or accelerate and
     * rivals keep their speed.
     */
    private static byte lightsTimer;
    public static byte languageIndex;
    /**
     * 1 to play music, 0 for silence. Command -22 sets it from the row of the two-item sound menu.
     */
    public static byte soundEnabled;
    /**
     * When 1, the bike keeps accelerating without the throttle key once it is already moving.
     */
    public static byte autoAccelerate;
    /**
     * Maps the lean index 0 to 16 from drawEntities to one of the five carImages.
     */
    private static final int[] leanFrames = {4, 4, 3, 3, 3, 3, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 0, 0, 0};
    /**
     * Base x of each lean frame, read at leanFrames[i] + trackGroup * 8, so each group uses a
     * block of eight entries.
     */
    private static final int[] riderX = {80, 84, 87, 72, 62, 0, 80, 80, 77, 88, 82, 68, 58, 0, 80, 80, 75, 81, 83, 70, 62, 0, 80, 80, 79,
            82, 85, 71, 60, 0, 80, 80, 79, 82, 85, 71, 63, 0, 80, 80};
    /**
     * Track group per track. It picks the five bike frames and the riderX block, and a change of
     * group makes loadRaceStep free the old frames first.
     */
    private static final int[] trackGroup = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0};
    private static final int[] postColors = {4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752};
    /**
     * This table, speedStep, lapLengths, shiftAmount, offsetLeft and leanStep hold one entry per
     * track (15), indexed by trackIndex.
     */
    private static final int[] maxSpeed = {450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450, 380, 320, 380, 350};
    private static final int[] speedStep = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 3, 2, 3};
    /**
     * Lap length in carDistance units (times 16). updateEntities uses it to wrap the gap between
     * the player and a rival that is a lap or more apart.
     */
    private static final int[] lapLengths = {403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200, 287000, 355500,
            352000, 324000, 276500};
    private static final int[] shiftAmount = {1, 1, 1, 1, 3, 1, 3, 1, 2, 1, 1, 1, 1, 1, 1};
    private static final int[] offsetLeft = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    private static final int[] laneIndex = {0, 1, 2, 3};
    /**
     * Banner fill and border colours for type-4 objects, chosen through laneIndex[slot & 3], so
     * only entries 0 to 3 are read.
     */
    private static final int[] laneFill = {16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
    private static final int[] laneStroke = {0, 10535136, 0, 255, 10535136, 255};
    /**
     * Lean change per frame while steering. Twice this value is used to pull the lean back when
     * steering the other way.
     */
    private static final int[] leanStep = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 6, 2, 4};
    /**
     * Resource offsets of each track's curve and scenery tables, loaded in loadRaceStep step 2.
     */
    public static final int[] curveDataOffsets = {2612, 3088, 3604, 4096, 4580, 5120, 5612, 6120, 6596, 7092, 7568, 8004, 8512, 8948, 9384};
    public static final int[] sceneryDataOffsets = {2840, 3356, 3848, 4332, 4872, 5364, 5872, 6348, 6840, 7320, 7756, 8264, 8700, 9136, 9524};
    /**
     * Offset of the first block given to loadPackedImage for the bike frames, one per driverIndex
     * 0 to 7.
     */
    public static final int[] driverHeaderOffsets = {7177, 3989, 2395, 3989, 4786, 6380, 3192, 5583};
    private Sound sound;
    /**
     * Set by stopSound so that the next resumeSoundIfEnabled restarts the music. muteSound clears
     * it again so nothing restarts.
     */
    public static boolean soundSuspended;

    public RaceCanvas(GameMidlet owner) {
        // One colour per entity slot 0 to 7, used for the colour patches on rival sprites.
        riderColors = new int[]{0, 28160, 7208960, 110, 7237120, 28270, 7209070, 7237230};
        midlet = owner;
        gameThread = null;
        exitRequested = false;
        ready = false;
        paused = false;
        // -1 means no screen is waiting to be restored after a pause.
        pendingScreen = -1;
    }

    /**
     * Both this method and onHide set errorFlag, which makes a loading screen (state 0 or 12)
     * restart from its first step. When paused is set, the race (state 3) opens the pause menu,
     * states 0, 1 and 24 carry on, and any other screen is remembered and replaced by screen 71,
     * whose single item resumes it.
     */
    public final void onShow() {
        errorFlag = true;
        if (paused) {
            switch (super.screenState) {
                case 0:
                case 1:
                case 24:
                    break;
                case 3:
                    // In a race, pauseSound opens the pause menu and stores state 3 in
                    // pendingScreen. It returns at once if a screen is already pending.
                    pauseSound();
                    break;
                default:
                    if (pendingScreen == -1) {
                        stopSound();
                        pendingScreen = super.screenState;
                        // Screen 71 has a single item whose command -19 calls resumeSound, which
                        // goes back to pendingScreen.
                        setScreen(71);
                    }
                    break;
            }
            paused = false;
            // Cleared before resumeTimers, so a later onHide pauses again.
            resumeTimers();
        }
    }

    /**
     * paused is set here and cleared by the next onShow, which also restarts the timers.
     */
    public final void onHide() {
        // Only the first hide pauses. Repeated hides leave the stored pause state alone.
        errorFlag = true;
        if (!paused) {
            paused = true;
            pauseTimers();
        }
    }

    public final int getScreenWidth() {
        return super.screenWidth;
    }

    public final int getScreenHeight() {
        return super.screenHeight;
    }

    /**
     * Order matters: screen size and line metrics come first because initMenu adjusts the line
     * height, then defaults are set, then the saved time tables and settings are loaded. ready is
     * set last, so paint starts drawing only when all of this is done.
     */
    public final void startup() {
        super.screenWidth = getWidth();
        super.screenHeight = computeScreenHeight();
        setMode(3);
        // State 24 is the language picker, the first screen shown.
        super.screenState = 24;
        // Builds nine menu slots, the largest item count in MENU_TABLE, and shrinks the line
        // height, title offset and footer offset by 2 each. Calling it again would shrink them
        // further.
        initMenu((byte) 9, 16777215, 16777215, 16777215, 2, 1, -2);
        trackState.initTables();
        difficulty = 0;
        lapCount = 1;
        driverIndex = 0;
        trackIndex = 0;
        weather = 0;
        lastTrack = -1;
        lastTrackGroup = -1;
        lastVariant = -1;
        bonusIndex = 0;
        partIndex = 0;
        raceNumber = 0;
        // The career round starts at 10, so seasonRound - 9 gives the multiplier 1 for the first
        // career race.
        seasonRound = 10;
        leanCurrent = 0;
        leanTarget = 0;
        bumpOffset = 0;
        bumpAccum = 0;
        colorCycle = 0;
        resetProfiles();
        languageIndex = 0;
        soundEnabled = 1;
        autoAccelerate = 1;
        // Reads three tables of per-track times from fixed offsets of the M_BI resource. The
        // returned arrays replace the old ones, and a failure leaves null and sets errorFlag.
        saveData.targetTimes = loadIntTable(saveData.targetTimes, 952, "M_BI");
        saveData.recordTimes = loadIntTable(saveData.recordTimes, 1436, "M_BI");
        saveData.careerTimes = loadIntTable(saveData.careerTimes, 1920, "M_BI");
        // Called with 0 here and with 1 after settings change, which loads the stored settings and
        // records over the defaults set above.
        saveData.syncSettings(this, 0);
        saveData.syncRecords(this, 0);
        ready = true;
    }

    public final void run() {
        gameThread = Thread.currentThread();
        // Each pass runs one frame. exitRequested is checked after the frame, so the frame that
        // set it completes before the midlet quits.
        while (gameThread == super.runner) {
            tick();
            if (exitRequested) {
                midlet.quit();
                break;
            }
        }
    }

    /**
     * Asks for a full-screen paint every tick, then sleeps out the rest of the 75 ms frame so
     * painting and input threads can run.
     */
    public final void tick() {
        // Only the time to request the repaint is measured, so the sleep stays close to 75 ms even
        // when painting is slow. For example, 5 ms spent here gives a 70 ms sleep.
        frameStart = System.currentTimeMillis();
        repaint(0, 0, super.screenWidth, super.screenHeight);
        frameCount++;
        frameEnd = System.currentTimeMillis();
        try {
            Thread.sleep(Math.max(0L, 75L - (frameEnd - frameStart)));
        } catch (Exception ex) {
        }
    }

    public final void paint(Graphics graphics) {
        if (ready) {
            drawRaceFrame(graphics);
        }
    }

    /**
     * Music is stopped first so it cannot resume, then images, data tables and strings are dropped
     * so they can be collected in gcAndSleep.
     */
    public final void shutdown() {
        muteSound();
        ready = false;
        resumeTimers();
        clearImages(carImages);
        frameImage = null;
        clearImages(riderImages);
        clearImages(trackState.sideImages);
        clearImages(trackState.roadImages);
        crashImage = null;
        hillsImage = null;
        speedImage = null;
        bpData = null;
        paletteData = null;
        trackState.baseData = null;
        trackState.curveData = null;
        trackState.sceneryData = null;
        saveData.targetTimes = null;
        saveData.recordTimes = null;
        saveData.careerTimes = null;
        super.strings = null;
        releaseAssets();
        gcAndSleep();
    }

    private final void clearImages(Image[] images) {
        for (int index = 0; index < images.length; index++) {
            images[index] = null;
        }
    }

    /**
     * Both names are padded to the 12-character buffer, and the lengths give the visible part
     * ("PLAYER" is 6, "TEAM" is 4). Eighteen stat points, all championship points and the upgrade
     * levels start fresh.
     */
    private final void resetChampionship() {
        championshipStarted = 0;
        playerName = "PLAYER      ".toCharArray();
        playerNameLen = 6;
        teamName = "TEAM        ".toCharArray();
        teamNameLen = 4;
        raceNumber = 1;
        trackIndex = 0;
        pointsLeft = 18;
        statPoints = 18;
        for (int rider = 0; rider < 8; rider++) {
            prizeMoney[rider] = 0;
        }
        for (int stat = 0; stat < 4; stat++) {
            upgradeLevels[stat] = 0;
            upgradeCosts[stat] = 0;
        }
        totalPoints = 0;
        playerRank = 0;
        raceEndTime = 0L;
        bonusIndex = 0;
        partIndex = 0;
    }

    private final void resetCareer() {
        careerPlayerName = "PLAYER      ".toCharArray();
        careerPlayerNameLen = 6;
        careerTeamName = "TEAM        ".toCharArray();
        careerTeamNameLen = 4;
        money = 1;
        seasonRound = 10;
        // Career races use tracks 9 to 14, so the career starts on track 9.
        trackIndex = 9;
        raceEndTime = 0L;
        careerStarted = 0;
    }

    private final void resetProfiles() {
        resetChampionship();
        resetCareer();
        // 120 record names, eight per track for 15 tracks. entry & 7 gives rank i on each track
        // the default name i.
        for (int entry = 0; entry < 120; entry++) {
            CarData.careerRecordNames[entry] = CarData.defaultNames[entry & 7];
            CarData.recordNames[entry] = CarData.defaultNames[entry & 7];
        }
        position = 8;
        savedPosition = 8;
    }

    /**
     * Runs once per race from loadRaceStep. It resets timers, lights and segment progress, clears
     * all 30 slots, places the player and rivals on the grid, loads the track's fixed objects, and
     * builds the sky gradient.
     */
    private final void setupRace() {
        raceEndTime = 0L;
        crashTick = 0;
        crashFlash = 0;
        // The start lights last 30 frames; updateLapsAndLights counts lightsTimer down.
        lightsTimer = 30;
        bestLapTime = 0L;
        showingRank = 0;
        startDelay = 2;
        trackState.reset(this);
        carDrawState[0] = -1;
        for (int rider = 0; rider < 8; rider++) {
            lapProgress[rider] = 0;
            lapTimer[rider] = 0;
        }
        // carLane[0] is the player's lateral offset rather than a screen x. It is overwritten
        // below from startOffsets.
        carLane[0] = -180;
        for (int slot = 0; slot < 30; slot++) {
            carDistance[slot] = 0;
            carSpeed[slot] = 0;
            entityType[slot] = -1;
            lapNumber[slot] = 0;
        }
        // Front grid places pull the rivals back: 20 units for places 3 to 5 and 40 for places 1
        // and 2. For position 3, the player starts at 30 << 4 = 480, and the rival on grid 1 at
        // (120 - 20) << 4 = 1600.
        int gridGap = 0;
        if (position < 6) {
            gridGap = 20;
        }
        if (position < 3) {
            gridGap = 40;
        }
        entityType[0] = 0;
        carDistance[0] = startPositions[position - 1] << 4;
        carLane[0] = startOffsets[position - 1];
        // Rivals are placed only in races. In raceType 3, and in raceType 1 with raceMode 0 or 1,
        // they keep entityType -1 from the loop above and the player rides alone.
        if ((raceType != 1 || raceMode >= 2) && raceType != 3) {
            int grid = 1;
            // grid skips the player's own place. With position 3, rivals 1 and 2 take places 1 and
            // 2, and rider 3 takes place 4.
            for (int rider = 1; rider < 8; rider++) {
                if (grid == position) {
                    grid++;
                }
                // The shift binds more loosely than the subtraction, so this is (gridOffset -
                // gridGap) * 16.
                carDistance[rider] = gridOffsets[grid - 1] - gridGap << 4;
                entityOffset[rider] = startOffsets[grid - 1];
                entityType[rider] = 1;
                grid++;
            }
        }
        // Object layouts are flat triples (type, distance, lane) filling slots from 8. A layout
        // can hold at most 22 objects before it runs past the 30 slots.
        int objectCount = 0;
        int layout = trackState.layoutIds[0];
        for (int entry = 0; entry < TrackTables.objectLayouts[layout].length; entry += 3) {
            entityType[8 + objectCount] = TrackTables.objectLayouts[layout][entry];
            carDistance[8 + objectCount] = (TrackTables.objectLayouts[layout][entry + 1] << 4) - carDistance[0];
            entityOffset[8 + objectCount] = TrackTables.objectLayouts[layout][entry + 2];
            objectCount++;
        }
        // For trackIndex 2 and difficulty 1, colorBase is 12 + 90 = 102.
        int colorBase = trackIndex * 6 + difficulty * 15 * 6;
        buildSkyGradient(SKY_COLORS[colorBase], SKY_COLORS[colorBase + 1], SKY_COLORS[colorBase + 2],
                SKY_COLORS[colorBase + 3], SKY_COLORS[colorBase + 4], SKY_COLORS[colorBase + 5]);
    }

    // Pushes the player back onto the track when touching a roadside object
    private final void checkSideCollision(int nearDepth, int farDepth, int side, int halfWidth, int push) {
        // halfWidth is treated as a distance from the centre. side alone gives the edge the object
        // stands on, so callers pass the same signed offset for both.
        if (halfWidth < 0) {
            halfWidth = -halfWidth;
        }
        // Only objects near the bottom of the view (depth above 60 at either end) can be touched.
        // For halfWidth 450, the left edge pushes the bike once carLane[0] drops below -440 and
        // side is negative.
        if (farDepth > 60 || nearDepth > 60) {
            if (carLane[0] < -(halfWidth - 10) && side < 0) {
                carLane[0] += push;
                if (leanTarget < 4) {
                    leanTarget = 4;
                }
                // A touch above speed 150 starts a crash, but only when none is running, so an
                // ongoing crash is not restarted.
                if (carSpeed[0] > 150 && crashTick == 0) {
                    crashTick = 1;
                }
            }
            if (carLane[0] > halfWidth - 10 && side > 0) {
                carLane[0] -= push;
                if (leanTarget > -4) {
                    leanTarget = -4;
                }
                if (carSpeed[0] > 150 && crashTick == 0) {
                    crashTick = 1;
                }
            }
        }
    }

    public final void addTrackObject(int type, int distance, int lane) {
        // Slots 0 to 7 are reserved for riders, so objects take the first free slot from 8. When
        // all 22 are taken, the object is not added.
        for (int slot = 8; slot < 30; slot++) {
            if (entityType[slot] == -1) {
                entityType[slot] = type;
                carDistance[slot] = distance;
                entityOffset[slot] = lane;
                return;
            }
        }
    }

    private final void drawEntities(Graphics graphics, int startIndex, int drawDepth) {
        int[] curveX = TrackTables.curveX;
        int[] depthMap = TrackTables.depthMap;
        int[][] roadEdges = TrackTables.roadEdges;
        int[] hillY = TrackTables.hillY;
        int[] heightProfile = TrackTables.heightProfile;
        int scrollX = TrackTables.scrollX;
        int horizonY = TrackTables.horizonY;
        int baseHeight = TrackTables.heightProfile[80];
        int width = super.screenWidth;
        byte track = trackIndex;
        int spriteBase = trackGroup[trackIndex] * 8;
        // drawOrder runs from the farthest entity to the nearest, so nearer ones paint over
        // farther ones. Free slots (-1) and entities outside rank 20 to 299 are skipped.
        for (int order = 0; order < 30; order++) {
            int slot = drawOrder[order];
            if (entityType[slot] != -1) {
                int rank = carRank[slot];
                int depth = -1;
                if (rank >= 20 && rank < 300) {
                    depth = depthMap[469 - rank];
                }
                if (depth != -1) {
                    int hill = hillY[depth];
                    switch (entityType[slot]) {
                        case 0: {
                            // The sprite rises as speed grows, one pixel per 128 speed. At speed
                            // 256, top = 80 + 4 - 2 - 28 = 54 with the default horizon.
                            int top = horizonY + 4 - (carSpeed[0] >> 7) - 28;
                            if (leanCurrent > leanTarget) {
                                leanCurrent--;
                            } else if (leanCurrent < leanTarget) {
                                leanCurrent++;
                            }
                            // The sprite follows leanTarget directly, while leanCurrent eases
                            // behind it. leanTarget -16..16 maps to index 0..16: 0 gives index 8
                            // and leanFrames[8] = 0; -16 gives index 0 and sprite 4.
                            int sprite = leanTarget + 16 >> 1;
                            // While crashing, the crash sprite drifts away from the side the bike
                            // is on by crashFlash / 2 pixels and rises by crashFlash. crashFlash
                            // stops following crashTick once the bike has stopped, so the sprite
                            // stays put.
                            if (crashTick > 0) {
                                if (carSpeed[0] > 0) {
                                    crashFlash = crashTick;
                                }
                                if (carLane[0] > 0) {
                                    graphics.drawImage(crashImage, 100 - (crashFlash >> 1),
                                            top - crashFlash + 52 + baseHeight + bumpOffset - crashImage.getHeight(), 0);
                                } else {
                                    graphics.drawImage(crashImage, 100 + (crashFlash >> 1),
                                            top - crashFlash + 52 + baseHeight + bumpOffset - crashImage.getHeight(), 0);
                                }
                                if (carSpeed[0] > 0) {
                                    carSpeed[0] -= 10;
                                }
                                if (carSpeed[0] < 0) {
                                    carSpeed[0] = 0;
                                }
                                // A crash lasts 29 frames, and speed falls by 10 each frame. At
                                // the end the bike is put back within ±200 of the centre at a
                                // standstill.
                                crashTick++;
                                if (crashTick == 30) {
                                    crashTick = 0;
                                    carSpeed[0] = 0;
                                    if (carLane[0] < -200) {
                                        carLane[0] = -200;
                                    }
                                    if (carLane[0] > 200) {
                                        carLane[0] = 200;
                                    }
                                }
                                break;
                            }
                            graphics.drawImage(carImages[leanFrames[sprite]], riderX[leanFrames[sprite] + spriteBase] - leanCurrent,
                                    top + 72 + baseHeight + bumpOffset - carImages[leanFrames[sprite]].getHeight(), 0);
                            // Only slot 0 gathers scrollAcc, the running total of the player's
                            // speed.
                            scrollAcc[0] += carSpeed[0];
                            break;
                        }
                        case 1: {
                            // Rivals at the farthest depths (below 3) are not drawn.
                            if (depth < 3) {
                                break;
                            }
                            // The frame follows the track's curve: 0 on a straight, 1 when
                            // curveDirection is negative, 2 when positive.
                            int frame = 0;
                            if (trackState.curveStrength > 0) {
                                if (trackState.curveDirection < 0) {
                                    frame = 1;
                                } else if (trackState.curveDirection > 0) {
                                    frame = 2;
                                }
                            }
                            Image image = riderImages[frame];
                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            int halfWidth = imageWidth >> 1;
                            int halfHeight = imageHeight >> 1;
                            int shift = 0;
                            // The sprite shrinks with the road width at this depth. With a half
                            // width of 12 and a road span of 110 at that row, shrinkX = 12 - (110
                            // + 50) / 16 = 2. shrinkX and shrinkY are kept between 0 and the half
                            // size.
                            int edgeIndex = depth * 88 / 100 + 10;
                            int shrinkX = halfWidth - offsetLeft[track] - (roadEdges[3][edgeIndex] - roadEdges[0][edgeIndex] + 50) / 16;
                            int shrinkY = halfHeight - (roadEdges[3][edgeIndex] - roadEdges[0][edgeIndex] + 15) / 11;
                            if (shrinkX < 0) {
                                shrinkX = 0;
                            }
                            if (shrinkY < 0) {
                                shrinkY = 0;
                            }
                            if (shrinkX > halfWidth) {
                                shrinkX = halfWidth;
                            }
                            if (shrinkY > halfHeight) {
                                shrinkY = halfHeight;
                            }
                            // The sprite is drawn as four quarters, each clipped to its own
                            // rectangle around (screenX, screenY) and moved inward by its clip
                            // offset. The overlap drops the middle of the image, giving a smaller
                            // sprite without scaling.
                            for (int corner = 0; corner < 4; corner++) {
                                clipOffsetX[corner] = shrinkX;
                                clipOffsetY[corner] = shrinkY;
                            }
                            if (frame >= 4 && frame < 8) {
                                clipOffsetX[3] = shrinkX;
                                clipOffsetY[3] = shrinkY >> 1;
                                clipOffsetX[0] = shrinkX >> 1;
                                shift = shrinkX >> 1;
                            } else if (frame >= 8) {
                                clipOffsetX[2] = shrinkX;
                                clipOffsetY[2] = shrinkY >> 1;
                                clipOffsetX[1] = shrinkX >> 1;
                                shift = -(shrinkX >> 1);
                            }
                            int screenY = horizonY + depth + hill;
                            int screenX = carLane[slot];
                            graphics.setClip(screenX, screenY, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth - clipOffsetX[3], screenY - halfHeight - clipOffsetY[3], 0);
                            graphics.setClip(screenX - halfWidth, screenY, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth + clipOffsetX[2], screenY - halfHeight - clipOffsetY[2], 0);
                            if (shrinkX != 0 || shrinkY != 0) {
                                screenX = carLane[slot] - shift;
                            }
                            graphics.setClip(screenX, screenY - halfHeight, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth - clipOffsetX[1], screenY - halfHeight + clipOffsetY[1], 0);
                            // The two upper quarters get colour patches from riderColors[slot],
                            // so rivals may only use slots 1 to 7 of its eight entries.
                            graphics.setColor(riderColors[slot]);
                            graphics.fillRect(screenX - halfWidth - clipOffsetX[1] + 6, screenY - halfHeight + clipOffsetY[1] + 5, 5, 4);
                            graphics.setColor(riderColors[slot] >> 1);
                            graphics.fillRect(screenX - halfWidth - clipOffsetX[1] + 13, screenY - halfHeight + clipOffsetY[1] + 6, 2, 6);
                            graphics.setClip(screenX - halfWidth, screenY - halfHeight, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth + clipOffsetX[0], screenY - halfHeight + clipOffsetY[0], 0);
                            graphics.setColor(riderColors[slot]);
                            graphics.fillRect(screenX - halfWidth + clipOffsetX[0] + 6, screenY - halfHeight + clipOffsetY[0] + 5, 5, 4);
                            graphics.setColor(riderColors[slot] >> 1);
                            graphics.fillRect(screenX - halfWidth + clipOffsetX[0] + 4, screenY - halfHeight + clipOffsetY[0] + 6, 2, 6);
                            // Each quarter changes the clip, so the full screen clip is restored
                            // before the next entity.
                            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                            break;
                        }
                        case 2:
                        case 4: {
                            // A type-2 or type-4 object is a gantry with posts at lateral ±700. At
                            // depth 40, left = 175 - 280 - 44 = -149 and right = 175 + 280 + 43 =
                            // 498, before curve and scroll are added.
                            int left = 175 + depth * -700 / 100 - 44;
                            int right = 175 + depth * 700 / 100 + 43;
                            graphics.setColor(4210752);
                            // Posts grow with depth: width 2 + depth / 8 and height 2 * depth +
                            // 10, standing on the hill-adjusted ground line.
                            graphics.fillRect(left + scrollX + curveX[depth], horizonY + depth + hill - (depth << 1) - 10, 2 + (depth >> 3),
                                    (depth << 1) + 10);
                            graphics.fillRect(right + scrollX + curveX[depth], horizonY + depth + hill - (depth << 1) - 10, 2 + (depth >> 3),
                                    (depth << 1) + 10);
                            graphics.setColor(8421504);
                            graphics.fillRect(left + scrollX + curveX[depth] + 2, horizonY + depth + hill - (depth << 1) - 10, depth >> 3,
                                    (depth << 1) + 10);
                            graphics.fillRect(right + scrollX + curveX[depth] + 2, horizonY + depth + hill - (depth << 1) - 10, depth >> 3,
                                    (depth << 1) + 10);
                            // Type 2 draws a striped banner and records its rectangle in
                            // carDrawState. Type 4 picks its banner colours from laneFill and
                            // laneStroke and adds a dark base strip.
                            if (entityType[slot] == 2) {
                                graphics.setColor(10526880);
                                graphics.fillRect(left + scrollX + curveX[depth] - 8,
                                        horizonY + depth + hill - (depth << 1) - 10 - (depth >> 1) - (depth >> 1) - 4,
                                        right - left + 2 + (depth >> 4) + 16, depth + 8);
                                graphics.setColor(13684944);
                                graphics.fillRect(left + scrollX + curveX[depth] - 6,
                                        horizonY + depth + hill - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4,
                                        right - left + 2 + (depth >> 4) + 12, depth + 4);
                                graphics.setColor(-16772956);
                                // Each end stripe is one seventh of the inner banner width.
                                int stripe = (right - left + 2 + (depth >> 4) + 12) / 7;
                                graphics.fillRect(left + scrollX + curveX[depth] - 6,
                                        horizonY + depth + hill - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, stripe, depth + 4);
                                graphics.fillRect(right + scrollX + curveX[depth] - 6 - stripe + 16,
                                        horizonY + depth + hill - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, stripe, depth + 4);
                                carDrawState[0] = left + scrollX + curveX[depth] - 6;
                                carDrawState[1] = horizonY + depth + hill;
                                carDrawState[2] = right - left + 2 + (depth >> 4) + 12;
                                carDrawState[3] = (depth >> 3) + 1;
                                break;
                            }
                            graphics.setColor(laneFill[laneIndex[slot & 3]]);
                            graphics.fillRect(left + scrollX + curveX[depth] - 8,
                                    horizonY + depth + hill - (depth << 1) - 10 - (depth >> 1) - (depth >> 1) - 4,
                                    right - left + 2 + (depth >> 4) + 16, depth + 8);
                            graphics.setColor(laneStroke[laneIndex[slot & 3]]);
                            graphics.fillRect(left + scrollX + curveX[depth] - 6,
                                    horizonY + depth + hill - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4,
                                    right - left + 2 + (depth >> 4) + 12, depth + 4);
                            graphics.setColor(0);
                            graphics.fillRect(left + scrollX + curveX[depth] - 6, horizonY + depth + hill, right - left + 2 + (depth >> 4) + 12,
                                    (depth >> 3) + 1);
                            break;
                        }
                        case 7:
                        case 8:
                        case 12:
                        case 31:
                        case 32: {
                            int farRank;
                            // A straight barrier runs from this object's rank back 100 units
                            // (never past rank 10), giving a near and a far depth for a four-point
                            // polygon.
                            if ((farRank = carRank[slot] - 100) < 10) {
                                farRank = 10;
                            }
                            int farDepth = depthMap[469 - farRank];
                            // Objects above trackState.nearClip on screen are left out, which also
                            // skips their collision check.
                            if (depth < trackState.nearClip) {
                                break;
                            }
                            int lane = entityOffset[slot];
                            int nearX = 175 + depth * lane / 100 + (lane >> 4);
                            int farX = 175 + farDepth * lane / 100 + (lane >> 4);
                            polyX[0] = nearX + curveX[depth] + scrollX;
                            polyX[1] = polyX[0];
                            polyX[2] = farX + curveX[farDepth] + scrollX;
                            polyX[3] = polyX[2];
                            polyY[0] = horizonY + depth + heightProfile[depth + trackState.heightIndex];
                            polyY[3] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                            polyY[1] = polyY[0] - (depth >> 1) - 2;
                            polyY[2] = polyY[3] - (farDepth >> 1) - 2;
                            // The polygon is drawn unless both ends lie off the same side of the
                            // screen.
                            if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < width || polyX[2] < width)) {
                                int shade;
                                // 65793 is 0x010101, so the shade adds depth to each colour
                                // channel, capped at 0x3F3F3F (63 per channel). Nearer segments
                                // come out lighter.
                                if ((shade = depth * 65793) > 4144959) {
                                    shade = 4144959;
                                }
                                if (entityType[slot] == 32) {
                                    drawPolygon(graphics, polyX, 0, polyY, 0, 4, -8355712 + shade);
                                } else if (entityType[slot] == 7) {
                                    drawPolygon(graphics, polyX, 0, polyY, 0, 4, -16763612 + shade);
                                } else if (entityType[slot] != 8 && entityType[slot] != 31) {
                                    drawPolygon(graphics, polyX, 0, polyY, 0, 4, -16772956 + shade);
                                } else {
                                    drawPolygon(graphics, polyX, 0, polyY, 0, 4, -5000960 + shade);
                                }
                            }
                            checkSideCollision(depth, farDepth, entityOffset[slot], entityOffset[slot], 30);
                            break;
                        }
                        case 19:
                        case 20: {
                            // Types 19 and 20 are boards along road edge 1 or 2. The face is drawn
                            // at the far end, with a wireframe of lines toward the near corner.
                            int[] colors = {-6251392, -16192, -16727872, -8355712, -8339328, -16776961};
                            int edge = 1;
                            if (entityType[slot] == 20) {
                                edge = 2;
                            }
                            int farRank;
                            if ((farRank = carRank[slot] - 50) < 10) {
                                farRank = 10;
                            }
                            int farDepth = depthMap[469 - farRank];
                            int nearX = roadEdges[edge][depth] + curveX[depth] + scrollX;
                            int nearHeight = depth * 3;
                            int farHeight = farDepth * 3;
                            // Sizes come from depth: heights are three times the depth, and the
                            // face is farDepth + 10 wide. The line steps split height + 16 into
                            // eight.
                            int boardWidth = farDepth + 10;
                            int nearStep = (nearHeight + 16) / 8;
                            int farStep = (farHeight + 16) / 8;
                            int nearY = horizonY + depth + heightProfile[depth + trackState.heightIndex];
                            int farY = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                            polyX[0] = nearX;
                            polyX[1] = nearX;
                            polyX[2] = roadEdges[edge][farDepth] + curveX[farDepth] + scrollX;
                            polyX[3] = polyX[2];
                            polyY[0] = nearY;
                            polyY[1] = nearY - 16 - nearHeight;
                            polyY[3] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                            polyY[2] = polyY[3] - farHeight - 16;
                            // For types 19 and 20, entityOffset is also a colour index and must stay
                            // within 0..5.
                            drawPolygon(graphics, polyX, 0, polyY, 0, 4, colors[entityOffset[slot]]);
                            graphics.setColor(237, 237, 218);
                            int sideWidth;
                            if (entityType[slot] == 20) {
                                graphics.fillRect(polyX[2], farY - farHeight - 16, boardWidth, farHeight + 16);
                                graphics.setColor(60, 60, 60);
                                graphics.fillRect(polyX[2], farY - (farHeight + 16 >> 2), boardWidth, farHeight + 16 >> 2);
                                sideWidth = boardWidth;
                                // The face of type 20 lies to the right of the far end, and of
                                // type 19 to the left. The wireframe is drawn only while the far
                                // end is on the matching side of the near end.
                                if (polyX[2] < nearX) {
                                    break;
                                }
                            } else {
                                graphics.fillRect(polyX[2] - boardWidth, farY - farHeight - 16, boardWidth, farHeight + 16);
                                graphics.setColor(60, 60, 60);
                                graphics.fillRect(polyX[2] - boardWidth, farY - (farHeight + 16 >> 2), boardWidth, farHeight + 16 >> 2);
                                sideWidth = -boardWidth;
                                if (polyX[2] > nearX) {
                                    break;
                                }
                            }
                            graphics.setColor(8421631 - depth * 65792);
                            // Each step draws a line across the face and a line to a near-edge
                            // point that moves up by nearStep, fanning lines from the face to the
                            // near end.
                            for (int lineY = farY; lineY > farY - farHeight - 16; lineY -= farStep) {
                                graphics.drawLine(polyX[2] + sideWidth, lineY, polyX[2], lineY);
                                graphics.drawLine(polyX[2], lineY, nearX, nearY);
                                nearY -= nearStep;
                            }
                            break;
                        }
                        case 22: {
                            int farRank;
                            if ((farRank = carRank[slot] - 50) < 10) {
                                farRank = 10;
                            }
                            int farDepth = depthMap[469 - farRank];
                            // shiftAmount gives the track's wall height: the height is depth
                            // shifted left by this amount, so a value of 3 makes walls eight times
                            // the depth tall.
                            int heightShift = shiftAmount[track];
                            int lane = entityOffset[slot];
                            int nearX = 175 + depth * lane / 100 + (lane >> 4);
                            int farX = 175 + farDepth * lane / 100 + (lane >> 4);
                            polyX[0] = nearX + curveX[depth] + scrollX;
                            polyX[1] = polyX[0];
                            polyX[2] = farX + curveX[farDepth] + scrollX;
                            polyX[3] = polyX[2];
                            polyY[0] = horizonY + depth + heightProfile[depth + trackState.heightIndex];
                            polyY[3] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                            polyY[1] = polyY[0] - (depth << heightShift) - 2;
                            polyY[2] = polyY[3] - (farDepth << heightShift) - 2;
                            if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < width || polyX[2] < width)) {
                                drawPolygon(graphics, polyX, 0, polyY, 0, 4, -16744256);
                                graphics.setColor(16777215);
                                // Vertical posts every 10 rank units over 60 units, each rank
                                // clamped at 10 like the far end.
                                for (int step = 0; step < 60; step += 10) {
                                    int postRank;
                                    if ((postRank = carRank[slot] - step) < 10) {
                                        postRank = 10;
                                    }
                                    farDepth = TrackTables.depthMap[469 - postRank];
                                    int postX = 175 + farDepth * entityOffset[slot] / 100 + (entityOffset[slot] >> 4);
                                    polyX[0] = postX + curveX[farDepth] + scrollX;
                                    polyY[0] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                                    polyY[1] = polyY[0] - (farDepth << heightShift) - 2;
                                    graphics.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
                                }
                                // After the posts, the loop has left farDepth at the last post's
                                // depth. The two outline polygons run from this object to that
                                // post, one at the base and one at the top.
                                polyX[0] = nearX + curveX[depth] + scrollX;
                                polyY[0] = horizonY + depth + heightProfile[depth + trackState.heightIndex];
                                polyY[3] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                                polyY[1] = polyY[0] - (depth >> 1) - 2;
                                polyY[2] = polyY[3] - (farDepth >> 1) - 2;
                                drawPolygon(graphics, polyX, 0, polyY, 0, 4, -1);
                                polyY[0] = polyY[0] - (depth << heightShift) - 2;
                                polyY[3] = polyY[3] - (farDepth << heightShift) - 2;
                                polyY[1] = polyY[0] - (depth >> 1) - 2;
                                polyY[2] = polyY[3] - (farDepth >> 1) - 2;
                                drawPolygon(graphics, polyX, 0, polyY, 0, 4, -1);
                                graphics.setColor(12632256);
                                // The side face is filled on the outer side of the wall, following
                                // the sign of the lane offset.
                                if (entityOffset[slot] < 0) {
                                    graphics.fillRect(polyX[3] - farDepth, polyY[2], farDepth,
                                            horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex] - polyY[2]);
                                } else {
                                    graphics.fillRect(polyX[3], polyY[2], farDepth,
                                            horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex] - polyY[2]);
                                }
                            }
                            checkSideCollision(depth, farDepth, entityOffset[slot], entityOffset[slot], 30);
                            break;
                        }
                        case 25:
                        case 26: {
                            Image image = frameImage;
                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            int halfWidth = imageWidth >> 1;
                            int halfHeight = imageHeight >> 1;
                            int scaled;
                            // The frame image shrinks with the road span at this depth, one pixel
                            // per 10 span units, capped at the full image width. A negative span
                            // skips the object.
                            if ((scaled = (roadEdges[3][depth] - roadEdges[0][depth] + 10) / 10) > imageWidth) {
                                scaled = imageWidth;
                            } else if (scaled < 0) {
                                break;
                            }
                            for (int corner = 0; corner < 4; corner++) {
                                // The same four-quarter clipping as the rival sprites, with equal
                                // inward offsets on every corner.
                                clipOffsetX[corner] = imageWidth - scaled >> 2;
                                clipOffsetY[corner] = imageWidth - scaled;
                            }
                            int screenY = horizonY + depth + hill - (halfHeight - clipOffsetY[3]);
                            int baseX = 175 + depth * entityOffset[slot] / 100 + (entityOffset[slot] >> 4);
                            int screenX;
                            if (entityOffset[slot] == 0) {
                                screenX = baseX + curveX[depth] + scrollX;
                            } else {
                                screenX = baseX + curveX[depth] + scrollX;
                            }
                            graphics.setClip(screenX, screenY, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth - clipOffsetX[3], screenY - halfHeight - clipOffsetY[3], 0);
                            graphics.setClip(screenX - halfWidth, screenY, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth + clipOffsetX[2], screenY - halfHeight - clipOffsetY[2], 0);
                            graphics.setClip(screenX, screenY - halfHeight, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth - clipOffsetX[1], screenY - halfHeight + clipOffsetY[1], 0);
                            graphics.setClip(screenX - halfWidth, screenY - halfHeight, halfWidth, halfHeight);
                            graphics.drawImage(image, screenX - halfWidth + clipOffsetX[0], screenY - halfHeight + clipOffsetY[0], 0);
                            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                            break;
                        }
                        case 33: {
                            int farRank;
                            if ((farRank = carRank[slot] - 38) < 10) {
                                farRank = 10;
                            }
                            int farDepth = depthMap[469 - farRank];
                            // A tunnel from this rank back 38 units. A roof band is drawn first,
                            // then walls every 2 units, with the last step (38) in a lighter
                            // colour.
                            int left = 175 + farDepth * -600 / 100 - 38;
                            int right = 175 + depth * 600 / 100 + 37;
                            graphics.setColor(2105376);
                            graphics.fillRect(left + scrollX + curveX[farDepth], horizonY + depth + hill, right - left + farDepth * 3, depth + 4);
                            for (int step = 0; step < 40; step += 2) {
                                int stepRank;
                                if ((stepRank = carRank[slot] - step) < 10) {
                                    stepRank = 10;
                                }
                                int wallHeight = (farDepth = depthMap[469 - stepRank]) * 2 + 4;
                                int wallWidth = farDepth + 4;
                                int wallLeft = 175 + farDepth * -600 / 100 - 38;
                                int wallRight = 175 + farDepth * 600 / 100 + 37;
                                if (step < 38) {
                                    graphics.setColor(8421504);
                                    graphics.fillRect(wallLeft + scrollX + curveX[farDepth] - wallWidth, horizonY + farDepth + hill - wallHeight - wallHeight, wallWidth,
                                            wallHeight + wallHeight);
                                } else {
                                    graphics.setColor(8421504 + step * 197379);
                                    graphics.fillRect(wallLeft + scrollX + curveX[farDepth] - wallWidth, horizonY + farDepth + hill - wallHeight - wallHeight, wallWidth,
                                            wallHeight + wallHeight);
                                }
                                if (step < 38) {
                                    graphics.setColor(6316128);
                                    graphics.fillRect(wallRight + scrollX + curveX[farDepth], horizonY + farDepth + hill - wallHeight - wallHeight, wallWidth,
                                            wallHeight + wallHeight);
                                } else {
                                    graphics.setColor(8421504 + step * 197379);
                                    graphics.fillRect(wallRight + scrollX + curveX[farDepth], horizonY + farDepth + hill - wallHeight - wallHeight, wallWidth,
                                            wallHeight + wallHeight);
                                }
                                if (step < 38) {
                                    graphics.setColor(4210752);
                                    graphics.fillRect(wallLeft + scrollX + curveX[farDepth], horizonY + farDepth + hill - wallHeight - wallHeight, wallRight - wallLeft,
                                            farDepth + 4);
                                } else {
                                    graphics.setColor(14737632);
                                    graphics.fillRect(wallLeft + scrollX + curveX[farDepth], horizonY + farDepth + hill - wallHeight - wallHeight, wallRight - wallLeft,
                                            farDepth + 4);
                                }
                            }
                            // The tunnel walls stand at lateral ±450, so both edges are checked.
                            checkSideCollision(depth, farDepth, -450, 450, 30);
                            checkSideCollision(depth, farDepth, 450, 450, 30);
                            break;
                        }
                        case 34:
                        case 35: {
                            int colorBase = 0;
                            int farDepth = 0;
                            if (depth < trackState.nearClip) {
                                break;
                            }
                            // Type 35 uses the second half of postColors.
                            if (entityType[slot] == 35) {
                                colorBase = 4;
                            }
                            // Five posts, 10 rank units apart. Each is drawn only if its left side
                            // lies within the screen.
                            for (int step = 0; step < 50; step += 10) {
                                int stepRank;
                                if ((stepRank = carRank[slot] - step) < 10) {
                                    stepRank = 10;
                                }
                                farDepth = depthMap[469 - stepRank];
                                int postX = 175 + farDepth * entityOffset[slot] / 100 + (entityOffset[slot] >> 4);
                                int postHeight = (farDepth >> 2) + 2;
                                int postWidth = (farDepth >> 1) + 2;
                                if (postX + scrollX + curveX[farDepth] - postWidth <= width && postX + scrollX + curveX[farDepth] - postWidth - (postWidth >> 3) >= 0) {
                                    graphics.setColor(postColors[colorBase + 2]);
                                    graphics.fillRect(postX + scrollX + curveX[farDepth] - postWidth + (postWidth >> 2),
                                            horizonY + farDepth + hill - postHeight - postHeight - postHeight + 2, postWidth - (postWidth >> 1),
                                            postHeight + postHeight + postHeight);
                                }
                            }
                            // Posts stand 50 units inside their lane offset for collision. Offset
                            // -300 gives reach 250, so the bike is pushed when it passes -240 on
                            // that side.
                            int reach;
                            if ((reach = entityOffset[slot]) < 0) {
                                reach = -reach;
                            }
                            reach -= 50;
                            checkSideCollision(depth, farDepth, entityOffset[slot], reach, 30);
                            break;
                        }
                        case 36: {
                            int farRank;
                            if ((farRank = carRank[slot] - 100) < 10) {
                                farRank = 10;
                            }
                            int farDepth = depthMap[469 - farRank];
                            int lane = entityOffset[slot];
                            int nearInner = 175 + depth * lane / 100 + (lane >> 4);
                            int farInner = 175 + farDepth * lane / 100 + (lane >> 4);
                            int outerLane;
                            // The band runs from the lane offset outward by 450, away from the
                            // centre on either side.
                            if (lane < 0) {
                                outerLane = lane - 450;
                            } else {
                                outerLane = lane + 450;
                            }
                            int nearOuter = 175 + depth * outerLane / 100 + (outerLane >> 4);
                            int farOuter = 175 + farDepth * outerLane / 100 + (outerLane >> 4);
                            polyX[0] = nearInner + curveX[depth] + scrollX;
                            polyX[1] = nearOuter + curveX[depth] + scrollX;
                            polyX[2] = farOuter + curveX[farDepth] + scrollX;
                            polyX[3] = farInner + curveX[farDepth] + scrollX;
                            polyY[0] = horizonY + depth + heightProfile[depth + trackState.heightIndex];
                            polyY[3] = horizonY + farDepth + heightProfile[farDepth + trackState.heightIndex];
                            polyY[1] = polyY[0] - (depth + 2 << 1) - 2;
                            polyY[2] = polyY[3] - (farDepth + 2 << 1) - 2;
                            if (polyX[0] < 0 && polyX[3] < 0 || polyX[0] >= width && polyX[3] >= width) {
                                break;
                            }
                            // farDepth * 256 raises the second colour byte, so the band's shade
                            // changes with distance.
                            drawPolygon(graphics, polyX, 0, polyY, 0, 4, -12558336 + farDepth * 256);
                            break;
                        }
                        case 37: {
                            // A sign: two posts depth apart and a framed board, all sized from
                            // depth.
                            int baseX = 175 + depth * entityOffset[slot] / 100 + (entityOffset[slot] >> 4);
                            int signX = baseX + curveX[depth] + scrollX;
                            graphics.setColor(16777215);
                            graphics.fillRect(signX, horizonY + depth + hill - depth - depth - 4, depth >> 2, depth + depth + 4);
                            graphics.fillRect(signX + depth, horizonY + depth + hill - depth - depth - 4, depth >> 2, depth + depth + 4);
                            graphics.setColor(14737632);
                            graphics.fillRect(signX - 4, horizonY + depth + hill - depth - depth - 4, depth + depth, depth + depth);
                            graphics.setColor(5263615);
                            graphics.fillRect(signX - 2, horizonY + depth + hill - depth - depth - 2, depth + depth - 4, depth + depth - 4);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Interpolates 23 sky bands between two RGB colours
    private final void buildSkyGradient(int fromRed, int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue) {
        // Channels carry eight fraction bits, so small per-band steps add up without rounding
        // loss. Red from 0 to 230 steps by 2560 (10 per band), and the last band is 220, since
        // band 22 is the last one written.
        int red = fromRed << 8;
        int green = fromGreen << 8;
        int blue = fromBlue << 8;
        int endRed = toRed << 8;
        int endGreen = toGreen << 8;
        int endBlue = toBlue << 8;
        int redStep = (endRed - red) / 23;
        int greenStep = (endGreen - green) / 23;
        int blueStep = (endBlue - blue) / 23;
        for (int band = 0; band < 23; band++) {
            gradientColors[band] = (red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private final void updatePlayerBike() {
        int steer;
        // steer is the lean change per frame for this track, and recenter is twice that, added
        // when steering against the current lean. On track 0, steer is 4: from lean 8, one frame
        // of key bit 4 gives 8 - 4 = 4, then 4 - 8 = -4, clamped to 0.
        int recenter = (steer = leanStep[trackIndex]) << 1;
        // The lean limit grows with speed, a quarter of the speed up to 16. At a standstill no
        // lean can build.
        int maxLean = carSpeed[0] / 4;
        // After the finish the bike only slows by 10 per frame, and steering stops. drawHud waits
        // for speed 0.
        if (raceEndTime > 0L) {
            if (carSpeed[0] > 0) {
                carSpeed[0] -= 10;
            }
            if (carSpeed[0] < 0) {
                carSpeed[0] = 0;
            }
            return;
        }
        if (maxLean > 16) {
            maxLean = 16;
        } else if (maxLean < -16) {
            maxLean = -16;
        }
        prevX[0] = carLane[0];
        if ((GameBase.keyState & 4) == 4) {
            if (leanTarget > -maxLean) {
                leanTarget -= steer;
            }
            if (leanTarget > 0) {
                leanTarget -= recenter;
                if (leanTarget < 0) {
                    leanTarget = 0;
                }
            }
            if (leanTarget < -maxLean) {
                leanTarget = -maxLean;
            }
        } else if ((GameBase.keyState & 8) == 8) {
            if (leanTarget < maxLean) {
                leanTarget += steer;
            }
            if (leanTarget < 0) {
                leanTarget += recenter;
                if (leanTarget > 0) {
                    leanTarget = 0;
                }
            }
            if (leanTarget > maxLean) {
                leanTarget = maxLean;
            }
        } else if (leanTarget > 0) {
            leanTarget--;
        } else if (leanTarget < 0) {
            leanTarget++;
        }
        // Braking needs the lights to be out and removes 6 plus a fifth of the braking upgrade
        // each frame.
        if ((GameBase.keyState & 2) == 2 && carSpeed[0] > 0 && lightsTimer == 0) {
            carSpeed[0] -= 6 + upgradeCosts[1] / 5;
            if (carSpeed[0] < 0) {
                carSpeed[0] = 0;
            }
        } else if ((GameBase.keyState & 1) != 1 && (autoAccelerate != 1 || carSpeed[0] <= 0) || carSpeed[0] >= 450 + upgradeCosts[2]
                || lightsTimer != 0 || crashTick != 0) {
            if (carSpeed[0] > 0) {
                int drag;
                if ((drag = carSpeed[0] / 50) == 0) {
                    drag = 1;
                }
                carSpeed[0] -= drag;
            }
        } else {
            int accel;
            // Acceleration shrinks as speed nears the top. From 0 on track 0 with no upgrades it
            // is 450 / 30 = 15, and at 300 it is 150 / 30 = 5. A result of exactly 0 becomes 1.
            if ((accel = (450 + upgradeCosts[2] - carSpeed[0]) / (30 - upgradeCosts[3] / 10) - speedStep[trackIndex]) == 0) {
                accel = 1;
            }
            carSpeed[0] += accel;
            if (carSpeed[0] > maxSpeed[trackIndex]) {
                carSpeed[0] = maxSpeed[trackIndex];
            }
        }
        int turnRate;
        // Turning is weaker at speed, (600 - speed) / 2 but at least 150, and 0 when stopped.
        if ((turnRate = (600 - carSpeed[0]) / 2) < 150) {
            turnRate = 150;
        }
        if (carSpeed[0] == 0) {
            turnRate = 0;
        }
        // For lean 8 at speed 300 with no steering upgrade: 8 * 150 / 100 = 12 lateral units this
        // frame. The steering upgrade shrinks the divisor.
        int laneDelta = leanTarget * turnRate / (100 - upgradeCosts[0]);
        carLane[0] += laneDelta;
        if (trackState.curveDirection != 0) {
            // Curves push the bike outward in proportion to speed. Grip drops by 100 per weather
            // and difficulty step, from 800 down to 300 at weather 3 and difficulty 2.
            int drift = trackState.curveDirection * trackState.curveStrength / 110;
            int grip = 800 - weather * 100 - difficulty * 100;
            carLane[0] += drift * carSpeed[0] / grip;
        }
        bumpOffset = 0;
        // Past ±320 from the centre, or while crashing, the bike shakes and sheds a tenth of its
        // speed each frame above 40. The shake cycles 1 to 4 as bumpAccum grows.
        if (carLane[0] < -320 || carLane[0] > 320 || crashTick > 0) {
            bumpAccum += carSpeed[0];
            bumpOffset = (bumpAccum >> 6 & 3) + 1;
            if (carSpeed[0] > 40) {
                carSpeed[0] -= carSpeed[0] / 10;
            }
        }
        // The view follows the player at one twentieth of the lateral offset. It uses the value
        // before the ±610 clamp below.
        TrackTables.scrollX = -80 - carLane[0] / 20;
        if (carLane[0] < -610) {
            carLane[0] = -610;
        }
        if (carLane[0] > 610) {
            carLane[0] = 610;
        }
    }

    /**
     * Called once per frame by state 12 with step 0 to 11. Only steps 2, 3 and 6 to 9 do work. Any
     * exception sets splashTick to 0 and errorFlag, and state 12 then clears the cached track ids
     * so the next attempt reloads everything.
     */
    private final void loadRaceStep(int step) {
        byte track = trackIndex;
        byte variant = difficulty;
        int group = trackGroup[track];
        try {
            switch (step) {
                case 2:
                    // If the same track and difficulty are already loaded, the race is set up here
                    // and splashTick jumps to 11. After state 12 adds one it reaches 12 and
                    // loading ends, skipping the image steps.
                    if (lastTrack == track && lastVariant == variant) {
                        splashTick = 11;
                        setupRace();
                        trackState.prepare();
                        break;
                    }
                    // The old track's images and tables are dropped, then memory is collected
                    // before the new tables are read, so both sets are never held at once.
                    crashImage = null;
                    frameImage = null;
                    clearImages(trackState.roadImages);
                    clearImages(trackState.sideImages);
                    trackState.curveData = null;
                    trackState.sceneryData = null;
                    gcAndSleep();
                    trackState.curveData = loadIntTable(trackState.curveData, curveDataOffsets[track], "M_BI");
                    trackState.sceneryData = loadIntTable(trackState.sceneryData, sceneryDataOffsets[track], "M_BI");
                    break;
                case 3:
                    setupRace();
                    trackState.prepare();
                    break;
                case 6:
                    // The frames are reloaded every time. Only a change of group frees the old
                    // ones first.
                    if (group != lastTrackGroup) {
                        clearImages(carImages);
                        gcAndSleep();
                    }
                    // Five frames per track group, and RACE_FRAMES holds three groups.
                    // driverHeaderOffsets[driverIndex] supplies the first block's offset, so
                    // driverIndex must be 0 to 7.
                    for (int frame = 0; frame < 5; frame++) {
                        carImages[frame] = loadPackedImage(RACE_FRAMES[frame + group * 5], driverHeaderOffsets[driverIndex], "M_BK");
                    }
                    break;
                case 7:
                    // The crash image comes from the same driver block. The three rival frames
                    // reuse player frames 0, 1 and 3.
                    crashImage = loadPackedImage(14510, driverHeaderOffsets[driverIndex], "M_BK");
                    riderImages[0] = carImages[0];
                    riderImages[1] = carImages[1];
                    riderImages[2] = carImages[3];
                    break;
                case 8: {
                    int scenery = 0;
                    // Tracks 0 to 8 share scenery 0 and tracks 9 to 14 use 1 to 6, matching the
                    // seven rows of ICON_IDS and SCENERY_BLOCKS.
                    if (track >= 9) {
                        scenery = track - 9 + 1;
                    }
                    frameImage = loadPackedImage(ICON_IDS[scenery], 4, "M_OB");
                    break;
                }
                case 9: {
                    int scenery = 0;
                    if (track >= 9) {
                        scenery = track - 9 + 1;
                    }
                    // The SCENERY_BLOCKS entries serve as offsets of the first block inside bpData,
                    // and the second argument selects the block in paletteData. Both arrays come
                    // from loadAsset steps 15 and 26.
                    trackState.roadImages[0] = buildPackedImage(paletteData, 157, bpData, SCENERY_BLOCKS[scenery][0]);
                    trackState.roadImages[1] = buildPackedImage(paletteData, 234, bpData, SCENERY_BLOCKS[scenery][0]);
                    trackState.roadImages[2] = buildPackedImage(paletteData, 4, bpData, SCENERY_BLOCKS[scenery][0]);
                    trackState.roadImages[3] = buildPackedImage(paletteData, 80, bpData, SCENERY_BLOCKS[scenery][0]);
                    trackState.sideImages[0] = buildPackedImage(paletteData, 4, bpData, SCENERY_BLOCKS[scenery][1]);
                    trackState.sideImages[1] = buildPackedImage(paletteData, 157, bpData, SCENERY_BLOCKS[scenery][1]);
                    trackState.sideImages[2] = buildPackedImage(paletteData, 80, bpData, SCENERY_BLOCKS[scenery][2]);
                    trackState.sideImages[3] = buildPackedImage(paletteData, 234, bpData, SCENERY_BLOCKS[scenery][2]);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            splashTick = 0;
            errorFlag = true;
        }
    }

    /**
     * String slots 22 to 29 hold the eight rider names shown in menus and results: entries 0 to 7
     * of CarData.riderNames for the championship, 8 to 15 for the career.
     */
    private final void setRiderNamesChampionship() {
        int index = 22;
        for (int rider = 0; rider < 8; rider++) {
            super.strings[index++] = CarData.riderNames[rider];
        }
    }

    private final void setRiderNamesCareer() {
        int index = 22;
        for (int rider = 0; rider < 8; rider++) {
            super.strings[index++] = CarData.riderNames[rider + 8];
        }
    }

    private final void drawRaceFrame(Graphics graphics) {
        int width = super.screenWidth;
        int state = super.screenState;
        drawBase(graphics);
        // Paused time is left out, so timers and deadlines based on gameTime do not run during a
        // pause.
        gameTime = System.currentTimeMillis() - pausedTotal;
        if (state == 3) {
            // Restarts music stopped by a pause, and clears pendingScreen because the race is
            // showing again.
            resumeSoundIfEnabled();
            pendingScreen = -1;
            TrackTables.horizonY = 80;
            // The horizon is fixed at 80. The hills move with the road height at depth 80.
            int skyOffset = (110 + TrackTables.heightProfile[80]) / 3 - 29;
            int skyWidth = super.screenWidth;
            graphics.setColor(gradientColors[3]);
            graphics.fillRect(0, 0, skyWidth, 82);
            int roadX = TrackTables.roadEdges[0][50] + TrackTables.curveX[50] + TrackTables.scrollX;
            // The hills scroll at a quarter of the road's x, wrapped to the screen width. A second
            // copy one screen width to the left fills the gap: road x 500 on a 176-wide screen
            // gives copies at 125 and -51.
            int hillsX = Math.abs((roadX >> 2) % skyWidth);
            int hillsY = 80 - skyOffset - hillsImage.getHeight() + 10;
            graphics.drawImage(hillsImage, hillsX, hillsY, 0);
            graphics.drawImage(hillsImage, hillsX - super.screenWidth, hillsY, 0);
            trackState.update(this);
            updateEntities(graphics);
            // With difficulty 2, frames 10 and 12 of every 128 fill the top 132 rows with one
            // colour before the track is drawn over them.
            if (difficulty == 2 && ((frameCount & 0x7f) == 10 || (frameCount & 0x7f) == 12)) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, 132);
            }
            // Order of the frame: track state update, entity update and sort, track drawing,
            // entities back to front, then the bike's movement. Steering and speed changes
            // therefore appear on the next frame.
            trackState.draw(graphics, this);
            drawEntities(graphics, 0, trackState.drawDepth);
            updatePlayerBike();
            drawHud(graphics);
            return;
        }
        drawScreen(graphics, state);
    }

    private final void drawScreen(Graphics graphics, int state) {
        switch (state) {
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawBackdrop(graphics);
                drawLabel(graphics, "MotoGP 3", 32, 12582912);
                drawLabel(graphics, "(c) Example Games 2005", super.screenHeight - 38, 0);
                drawLabel(graphics, footerLabels[languageIndex], super.screenHeight - 24, 0);
                // Progress bar for the 29 loading steps, 3 pixels per step.
                int barX = getMarginX();
                int barY = super.screenHeight / 2 - 9;
                graphics.setColor(0);
                graphics.drawRect(barX + 1, barY, super.screenWidth - barX - barX - 2, 19);
                graphics.setColor(255);
                graphics.fillRect(barX + 2, barY + 1, splashTick * 3, 18);
                int footerY = super.screenHeight - super.lineHeight - getMarginY();
                GameBase.drawText(graphics, "v0.3.7", 2, footerY, 0);
                GameBase.drawText(graphics, exitLabels[languageIndex],
                        super.screenWidth - graphics.getFont().stringWidth(exitLabels[languageIndex]) - getMarginX(), footerY, 0);
                // Key bit 0x200 on this screen quits.
                if ((GameBase.keyState & 0x200) == 512) {
                    exitRequested = true;
                    return;
                }
                // Set by onShow, onHide or a failed load. The loop goes back to step 0, and step 1
                // frees everything before loading again.
                if (errorFlag) {
                    splashTick = 0;
                    errorFlag = false;
                    return;
                }
                // One loadAsset step per frame, so the progress bar is drawn between steps. A step
                // that throws leaves splashTick at 0 before this increment, so loading resumes at
                // step 1.
                if (splashTick < 29) {
                    loadAsset(splashTick);
                    splashTick++;
                    return;
                }
                if (splashTick == 29 && !errorFlag) {
                    gcAndSleep();
                    super.screenState = 1;
                    // The splash screen then stays up for 2.5 s, for splashCount periods.
                    splashDeadline = System.currentTimeMillis() + 2500L;
                    splashCount = 1;
                    return;
                }
                break;
            }
            case 1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                Image splash = splashImage;
                graphics.drawImage(splash, super.screenWidth - splash.getWidth() >> 1, super.screenHeight - splash.getHeight() >> 1, 0);
                // When the last period ends, the splash image is freed and state 25 (the first
                // MENU_TABLE row, which initMenu left selected) opens with music.
                if (splashDeadline < gameTime) {
                    if (--splashCount != 0) {
                        splashDeadline = gameTime + 2500L;
                        return;
                    }
                    try {
                        splashImage = null;
                        gcAndSleep();
                    } catch (Exception ex) {
                    }
                    super.screenState = 25;
                    saveMenuState();
                    playSound();
                    return;
                }
                break;
            }
            case 5:
                return;
            // States 6 to 11 only pick teamMode and raceType, then start race loading (state 12)
            // from step 0: 6 and 7 give raceType 0, 8 and 9 raceType 1, 10 and 11 raceType 3, the
            // odd ones in career mode (9).
            case 6:
                teamMode = 0;
                raceType = 0;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 7:
                teamMode = 9;
                raceType = 0;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 8:
                teamMode = 0;
                raceType = 1;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 9:
                teamMode = 9;
                raceType = 1;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 10:
                teamMode = 0;
                raceType = 3;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 11:
                teamMode = 9;
                raceType = 3;
                splashTick = 0;
                errorFlag = false;
                super.screenState = 12;
                return;
            case 12: {
                resumeSoundIfEnabled();
                drawBackground(graphics);
                drawHeader(graphics);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                GameBase.drawShadowText(graphics, super.strings[9], marginX, 6, titleColor);
                drawFooter(graphics);
                int barX = getMarginX();
                int barY = super.screenHeight / 2 - 9;
                graphics.setColor(16777215);
                graphics.drawRect(barX + 1, barY, super.screenWidth - barX - barX - 2, 19);
                graphics.setColor(255);
                // Progress bar for the 12 race loading steps, 8 pixels per step.
                graphics.fillRect(barX + 2, barY + 1, splashTick * 8, 18);
                // A failure forgets the loaded track, group and difficulty, so the retry cannot
                // take the cached path in step 2.
                if (errorFlag) {
                    splashTick = 0;
                    errorFlag = false;
                    lastTrack = -1;
                    lastVariant = -1;
                    lastTrackGroup = -1;
                    return;
                }
                if (splashTick < 12) {
                    loadRaceStep(splashTick);
                    splashTick++;
                    return;
                }
                // Once all steps have run, the loaded ids are recorded for the cache check, and
                // one update and draw pass fills the track state. The lean is reset, the
                // ten-minute deadline set, and the race state entered.
                if (splashTick == 12 && !errorFlag) {
                    gcAndSleep();
                    lastTrack = trackIndex;
                    lastTrackGroup = trackGroup[trackIndex];
                    lastVariant = difficulty;
                    trackState.update(this);
                    updateEntities(graphics);
                    trackState.draw(graphics, this);
                    leanCurrent = 0;
                    leanTarget = 0;
                    raceDeadline = gameTime + 600000L;
                    super.screenState = 3;
                }
                break;
            }
            case 24: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawBackdrop(graphics);
                int rowHeight = super.lineHeight;
                for (int language = 0; language < 5; language++) {
                    if (languageIndex == language) {
                        graphics.setColor(0);
                        int textWidth = graphics.getFont().stringWidth(languageNames[language]);
                        graphics.drawRoundRect((super.screenWidth - textWidth) / 2 - 16, 24 + language * (rowHeight + 4) - 3,
                                textWidth + 32, rowHeight + 3, 16, rowHeight + 3);
                        drawLabel(graphics, languageNames[language], 24 + language * (rowHeight + 4), 15597568);
                    } else {
                        drawLabel(graphics, languageNames[language], 24 + language * (rowHeight + 4), 0);
                    }
                }
                int footerY = super.screenHeight - rowHeight - getMarginY();
                GameBase.drawText(graphics, selectLabels[languageIndex], getMarginX(), footerY, 0);
                GameBase.drawText(graphics, exitLabels[languageIndex],
                        super.screenWidth - graphics.getFont().stringWidth(exitLabels[languageIndex]) - getMarginX(), footerY, 0);
                // keyPressed marks a fresh press. Clearing it makes each press move the highlight
                // one language only.
                if (GameBase.keyPressed == 1) {
                    if ((GameBase.keyState & 1) == 1) {
                        GameBase.keyPressed = 0;
                        if (languageIndex > 0) {
                            languageIndex--;
                        }
                    } else if ((GameBase.keyState & 2) == 2) {
                        GameBase.keyPressed = 0;
                        if (languageIndex < 4) {
                            languageIndex++;
                        }
                    }
                }
                // Key bit 0x10 or 0x100 confirms: the language setting is stored, and state 0
                // loads the strings for it in its step 2.
                if ((GameBase.keyState & 0x10) != 16 && (GameBase.keyState & 0x100) != 256) {
                    if ((GameBase.keyState & 0x200) == 512) {
                        exitRequested = true;
                        return;
                    }
                    break;
                }
                saveData.syncSettings(this, 1);
                super.screenState = 0;
                errorFlag = false;
                return;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                // Animated menus: music resumes, any pending pause screen is dropped, and the menu
                // is drawn, then key input is read through animateSlots.
                resumeSoundIfEnabled();
                pendingScreen = -1;
                drawBackground(graphics);
                drawMenuFrame(graphics);
                animateSlots();
                updateSlotsRow();
                updateSlotTimers();
                return;
            // These four screens use panels 7, 8, 11 and 17, which read the keys themselves, so
            // animateSlots is not called and a press is not handled twice.
            case 42:
            case 43:
            case 47:
            case 52:
                resumeSoundIfEnabled();
                pendingScreen = -1;
                drawBackground(graphics);
                drawMenuFrame(graphics);
                updateSlotsRow();
                updateSlotTimers();
                return;
            // Pause menus leave the music stopped and pendingScreen set, so the paused screen can
            // be resumed.
            case 53:
            case 62:
            case 63:
            case 64:
            case 71:
                drawBackground(graphics);
                drawMenuFrame(graphics);
                animateSlots();
                updateSlotsRow();
                updateSlotTimers();
                return;
            default:
                break;
        }
    }

    private final void drawHud(Graphics graphics) {
        // End of a race once the bike has stopped. raceType 1 mode 0 goes back to the round menu
        // with the qualifying grid place restored. raceType 3 stores the best lap in the records.
        // Other races show the results panel 16 every frame.
        if (raceEndTime > 0L && carSpeed[0] == 0) {
            if (raceType == 1 && raceMode == 0) {
                if (teamMode == 0) {
                    setScreen(49);
                } else {
                    setScreen(59);
                }
                position = savedPosition;
                return;
            }
            if (raceType == 3) {
                String name;
                if (teamMode == 0) {
                    name = String.valueOf(playerName);
                } else {
                    name = String.valueOf(careerPlayerName);
                }
                recordLapTime(name, (int) bestLapTime);
                setScreen(50);
                return;
            }
            drawSeparator(graphics, 0, 0, super.screenWidth, getBarHeight(0));
            drawSeparator(graphics, 0, super.screenHeight - getBarHeight(2), super.screenWidth, getBarHeight(2));
            drawMenuPanel(graphics, 16);
            return;
        }
        // Key bit 0x200 during the race opens the pause menu.
        if ((GameBase.keyState & 0x200) == 512) {
            pauseSound();
        }
        updateLapsAndLights(graphics);
        // A rival counts as ahead only when it is at least 500 units in front. Early in the race
        // without a qualifying result the margin is 0, so riders level with the player also count.
        int margin = -500;
        if (carDistance[0] < 1000 && qualifyFlag == 0) {
            margin = 0;
        }
        // Positions change only after the lights and before the finish, and not during the first
        // startDelay frames.
        if (lightsTimer == 0 && raceEndTime == 0L) {
            int place = 1;
            for (int rider = 1; rider < 8; rider++) {
                if (carDistance[rider] + margin >= carDistance[0]) {
                    place++;
                }
            }
            if (startDelay == 0) {
                position = place;
            } else {
                startDelay--;
            }
        }
        drawBackdrop(graphics);
        int timerX = marginX;
        int rowHeight = super.lineHeight;
        if (lightsTimer == 0) {
            drawTimer(graphics, gameTime - lastLapStart, timerX, 5);
        } else {
            drawTimer(graphics, 0L, timerX, 5);
        }
        if (bestLapTime > 0L) {
            // For 4 s after a new best lap, the best time blinks: it is drawn during the second
            // half of each 512 ms period.
            if (bestLapShowUntil <= gameTime || (gameTime & 0x1ffL) >= 256L) {
                drawTimer(graphics, bestLapTime, timerX, 5 + rowHeight);
            }
        } else {
            drawTimer(graphics, 0L, timerX, 5 + rowHeight);
        }
        int gaugeX = getMarginX();
        int gaugeY = super.screenHeight - speedImage.getHeight() - getMarginY();
        graphics.drawImage(speedImage, gaugeX, gaugeY, 0);
        // The needle angle starts at 150 and moves half a degree per unit of speed, wrapping past
        // 360 and stopping at 30. Speed 300 points at 300 and speed 450 at 15. The cosine comes
        // from sineTable at angle + 90, so the table needs at least 450 entries.
        meterAngle = 150 + (carSpeed[0] >> 1);
        if (meterAngle >= 360) {
            meterAngle -= 360;
            if (meterAngle > 30) {
                meterAngle = 30;
            }
        }
        graphics.setColor(16728128);
        gaugeX += 11;
        gaugeY += 10;
        graphics.drawLine(gaugeX, gaugeY, gaugeX + (TrackTables.sineTable[meterAngle + 90] >> 5), gaugeY + (TrackTables.sineTable[meterAngle] >> 5));
        if (raceType == 1 && raceMode == 0) {
            return;
        }
        // A timed session counts down from ten minutes after the lights. At the deadline the race
        // ends at once and the grid result and target times are worked out.
        if (raceType == 1 && raceMode == 1) {
            int lineStep = super.lineHeight;
            long remaining;
            if (lightsTimer > 0) {
                remaining = 600000L;
            } else {
                remaining = raceDeadline - gameTime;
            }
            if (remaining < 0L) {
                remaining = 0L;
            }
            graphics.setColor(0);
            drawTimer(graphics, remaining, super.screenWidth - 40, 5 + lineStep);
            if (gameTime > raceDeadline) {
                raceDeadline = gameTime;
                if (raceEndTime == 0L) {
                    raceEndTime = gameTime + 5000L;
                    computeRank();
                    computeTargets();
                    return;
                }
            }
        } else if (raceType != 3) {
            drawBackdrop(graphics);
            int textX = super.screenWidth - 48;
            int lineStep = super.lineHeight;
            // The lap counter stops at lapCount, so after the finish it shows "3/3" rather than
            // "4/3".
            if (lapNumber[0] > lapCount) {
                GameBase.drawText(graphics, super.strings[17] + " " + lapCount + "/" + lapCount, textX, 5, 16777215);
            } else {
                GameBase.drawText(graphics, super.strings[17] + " " + lapNumber[0] + "/" + lapCount, textX, 5, 16777215);
            }
            GameBase.drawText(graphics, super.strings[18] + " " + position, textX, 5 + lineStep, 16777215);
        }
    }

    // Opens the in-race pause menu and remembers where confirm and cancel lead
    private final void pauseSound() {
        // Only one pause is handled at a time. A second call while a screen is pending does
        // nothing.
        if (pendingScreen != -1) {
            return;
        }
        stopSound();
        pendingScreen = super.screenState;
        // Menu 53 and menu 63 both lead through screen 62, whose actions -28 and -29 read
        // confirmScreen and cancelScreen. Menu 63 adds an item that leads to screen 64 and command
        // -31.
        int menu = 53;
        int confirm;
        int cancel;
        if (teamMode == 0) {
            // Race types 0 and 3 always cancel to the main menu 25. Type 1 cancels to round menu
            // 49 (championship) or 59 (career), except a timed session, where -30 ends the session
            // instead.
            if (raceType != 0 && raceType != 3) {
                if (raceMode == 0) {
                    confirm = 53;
                    cancel = 49;
                } else if (raceMode == 1) {
                    confirm = 53;
                    cancel = -30;
                } else if (raceEndTime > 0L) {
                    menu = 53;
                    confirm = 53;
                    cancel = 49;
                } else {
                    menu = 63;
                    confirm = 63;
                    cancel = 49;
                }
            } else {
                confirm = 53;
                cancel = 25;
            }
        } else if (raceType != 0 && raceType != 3) {
            if (raceMode == 0) {
                confirm = 53;
                cancel = 59;
            } else if (raceMode == 1) {
                confirm = 53;
                cancel = -30;
            } else if (raceEndTime > 0L) {
                menu = 53;
                confirm = 53;
                cancel = 59;
            } else {
                menu = 63;
                confirm = 63;
                cancel = 59;
            }
        } else {
            confirm = 53;
            cancel = 25;
        }
        confirmScreen = confirm;
        cancelScreen = cancel;
        setScreen(menu);
        // resumeSound adds the time from here to its own call to pausedTotal, so gameTime skips
        // the pause.
        pauseStart = gameTime;
    }

    /**
     * Goes back to the screen stored by pauseSound, pendingScreen, and adds the pause length to
     * pausedTotal.
     */
    private final void resumeSound() {
        setScreen(pendingScreen);
        pausedTotal += gameTime - pauseStart;
    }

    private final void updateLapsAndLights(Graphics graphics) {
        for (int rider = 7; rider >= 0; rider--) {
            lapTimer[rider] += carSpeed[rider];
            // At speed 300, a rider steps one segment every 5 frames. Only the player's segment
            // wrap moves the track on through nextSegment.
            if (lapTimer[rider] >= 1500) {
                lapTimer[rider] -= 1500;
                lapProgress[rider]++;
                if (lapProgress[rider] == trackState.segmentLength) {
                    lapProgress[rider] = 0;
                    if (rider == 0) {
                        trackState.nextSegment(this);
                    }
                }
            }
        }
        // Resets the clip if the track drawing left a clip set.
        if (trackState.clipSet != 0) {
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        }
        // Start lights
        if (lightsTimer > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(40, 20, 44, 50);
            graphics.setColor(6316128);
            graphics.fillRect(42, 22, 40, 48);
            graphics.setColor(0);
            graphics.fillRect(50, 22, 26, 46);
            // The top lamp is lit until four frames remain. The bottom lamp lights for the last
            // four, and the middle lamp stays unlit.
            if (lightsTimer > 4) {
                graphics.setColor(12582912);
                graphics.fillArc(58, 26, 10, 10, 0, 360);
                graphics.setColor(16711680);
                graphics.fillArc(61, 28, 4, 4, 0, 360);
            } else {
                graphics.setColor(6291456);
                graphics.fillArc(58, 26, 10, 10, 0, 360);
                graphics.setColor(10420224);
                graphics.fillArc(61, 28, 4, 4, 0, 360);
            }
            graphics.setColor(6299648);
            graphics.fillArc(58, 40, 10, 10, 0, 360);
            graphics.setColor(8404992);
            graphics.fillArc(61, 42, 4, 4, 0, 360);
            if (lightsTimer <= 4) {
                graphics.setColor(49152);
                graphics.fillArc(58, 52, 10, 10, 0, 360);
                graphics.setColor(65280);
                graphics.fillArc(61, 54, 4, 4, 0, 360);
            } else {
                graphics.setColor(16384);
                graphics.fillArc(58, 52, 10, 10, 0, 360);
                graphics.setColor(32768);
                graphics.fillArc(61, 54, 4, 4, 0, 360);
            }
            lightsTimer--;
            // When the countdown reaches 0, the lap clock and the ten-minute deadline both start
            // from this frame.
            if (lightsTimer == 0) {
                lastLapStart = gameTime;
                raceDeadline = gameTime + 600000L;
            }
        }
    }

    private final void recordLapTime(String name, int time) {
        int base = trackIndex * 8;
        // Time 0 means no lap was completed, so nothing is stored.
        if (time == 0) {
            return;
        }
        int rank = 0;
        // Each track's eight records are kept in ascending order of time. The new time goes before
        // the first slower entry, later entries move down one, and the eighth is dropped. A time
        // equal to an existing one goes after it, and a time slower than all eight changes
        // nothing.
        while (rank < 8) {
            if (saveData.recordTimes[base + rank] <= time) {
                rank++;
                continue;
            }
            for (int shift = 7; shift >= rank + 1; shift--) {
                saveData.recordTimes[base + shift] = saveData.recordTimes[base + shift - 1];
                CarData.recordNames[base + shift] = CarData.recordNames[base + shift - 1];
            }
            saveData.recordTimes[base + rank] = time;
            CarData.recordNames[base + rank] = name;
            break;
        }
        saveData.syncRecords(this, 1);
    }

    private final void computeRank() {
        // The grid place is 1 plus the number of the track's first seven target times that the
        // best lap is slower than. Beating five of them gives place 3.
        position = 1;
        if (bestLapTime == 0L) {
            position = 8;
            qualifyFlag = 0;
            savedPosition = 8;
            return;
        }
        for (int rider = 0; rider < 7; rider++) {
            if (bestLapTime > saveData.targetTimes[rider + trackIndex * 8]) {
                position++;
            }
        }
        qualifyFlag = 1;
        savedPosition = position;
    }

    private final String formatLapTime(long millis) {
        // 83456 ms gives 8345 hundredths, 1 minute, 23 seconds and 45 hundredths, shown as
        // "1:23:45". Above 60000 hundredths (10 minutes) the hundredths are dropped.
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = centis / 100L - minutes * 60L;
        long hundredths = centis - seconds * 100L - minutes * 6000L;
        String secondsText;
        if (seconds >= 10L) {
            secondsText = ":" + seconds;
        } else {
            secondsText = ":0" + seconds;
        }
        String hundredthsText;
        if (hundredths >= 10L) {
            hundredthsText = ":" + hundredths;
        } else {
            hundredthsText = ":0" + hundredths;
        }
        if (centis > 60000L) {
            return "" + minutes + secondsText;
        }
        return "" + minutes + secondsText + hundredthsText;
    }

    private final void drawTimer(Graphics graphics, long millis, int x, int y) {
        // The same split as formatLapTime, drawn in a 36-pixel box with colon dots at x + 9 and x
        // + 21. drawNumber leaves out leading zeros, so one-digit fields get a 0 drawn before
        // them.
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = centis / 100L - minutes * 60L;
        long hundredths = centis - seconds * 100L - minutes * 6000L;
        graphics.setColor(0);
        graphics.fillRect(x, y - 2, 36, 9);
        graphics.setColor(16777200);
        graphics.fillRect(x + 9, y + 1, 1, 1);
        graphics.fillRect(x + 9, y + 4, 1, 1);
        graphics.fillRect(x + 21, y + 1, 1, 1);
        graphics.fillRect(x + 21, y + 4, 1, 1);
        if (seconds >= 10L) {
            drawNumber(graphics, x + 12, y, (int) seconds, 0);
        } else {
            drawNumber(graphics, x + 12, y, 0, 0);
            drawNumber(graphics, x + 16, y, (int) seconds, 0);
        }
        if (hundredths >= 10L) {
            drawNumber(graphics, x + 24, y, (int) hundredths, 0);
        } else {
            drawNumber(graphics, x + 24, y, 0, 0);
            drawNumber(graphics, x + 28, y, (int) hundredths, 0);
        }
        // Ten minutes or more take two digits starting at x. Fewer minutes are drawn one digit to
        // the right.
        if (minutes >= 10L) {
            drawNumber(graphics, x, y, (int) minutes, 0);
            return;
        }
        drawNumber(graphics, x + 4, y, (int) minutes, 0);
    }

    /**
     * Moves each entity for this frame and works out its rank (gap to the player). Rivals are also
     * positioned, steered and checked against the player. The start line counts laps and finishes
     * the race, objects behind the player are freed, and finally all slots are sorted into
     * drawOrder.
     */
    private final void updateEntities(Graphics graphics) {
        int drift = trackState.curveDirection;
        byte track = trackIndex;
        for (int slot = 0; slot < 30; slot++) {
            if (entityType[slot] != -1) {
                switch (entityType[slot]) {
                    case 0:
                        carDistance[slot] += carSpeed[slot];
                        // The player's rank is fixed at 20, the nearest drawable rank.
                        carRank[slot] = 20;
                        break;
                    case 1: {
                        // Rank is the gap to the player after dropping 4 fraction bits, since
                        // distances are kept times 16. The checks below wrap the gap by the
                        // track's lap length in lapLengths so that lapped riders reappear near the
                        // player.
                        carRank[slot] = carDistance[slot] - carDistance[0] >> 4;
                        if (carDistance[0] - carDistance[slot] >= lapLengths[track]) {
                            carRank[slot] = 2000 - (carDistance[0] - carDistance[slot] - lapLengths[track]) >> 4;
                        }
                        if (carDistance[slot] - carDistance[0] >= lapLengths[track]) {
                            carRank[slot] = carDistance[slot] - carDistance[0] - lapLengths[track] >> 4;
                        }
                        if (carDistance[slot] - carDistance[0] >= lapLengths[track] << 1) {
                            carRank[slot] = carDistance[slot] - carDistance[0] - (lapLengths[track] << 1) >> 4;
                        }
                        // Depth uses the rank clamped to 0..300, while drawing and the checks
                        // below use the unclamped value. A rank below 20 or above 299 is still
                        // positioned but not drawn.
                        int clampedRank;
                        if ((clampedRank = carRank[slot]) < 0) {
                            clampedRank = 0;
                        } else if (clampedRank > 300) {
                            clampedRank = 300;
                        }
                        int depth = TrackTables.depthMap[469 - clampedRank];
                        int laneX = 175 + depth * entityOffset[slot] / 100 + (entityOffset[slot] >> 5);
                        carLane[slot] = laneX + TrackTables.curveX[depth] + TrackTables.scrollX;
                        // On a curve, rivals more than 50 units ahead drift 10 units per frame
                        // toward the outside, up to ±250.
                        if (carRank[slot] >= 50 && trackState.curveStrength > 0) {
                            if (drift < 0) {
                                if (entityOffset[slot] < 250) {
                                    entityOffset[slot] += 10;
                                }
                            } else if (drift > 0 && entityOffset[slot] > -250) {
                                entityOffset[slot] -= 10;
                            }
                        }
                        // A rival 6 to 64 units ahead and within 26 pixels of the player's screen
                        // position (88 + leanCurrent) is in contact. Very close rivals (below rank
                        // 20) step 60 units aside, and others hold the player's speed 16 below
                        // their own.
                        if (carRank[slot] > 5 && carRank[slot] < 65 && lightsTimer == 0 && carLane[slot] - (88 + leanCurrent) < 26
                                && carLane[slot] - (88 + leanCurrent) > -26) {
                            if (carRank[slot] < 20) {
                                if (entityOffset[slot] < 0) {
                                    entityOffset[slot] += 60;
                                } else {
                                    entityOffset[slot] -= 60;
                                }
                            } else if (carSpeed[0] > carSpeed[slot]) {
                                carSpeed[0] = carSpeed[slot] - 16;
                            }
                            // It is a side hit only when the rival was outside the 26-pixel band
                            // in the previous frame and is at least 25 units ahead. The player is
                            // pushed away by 40 plus how far they steered this frame, leans ±4 and
                            // loses 40 plus 10 per weather step of speed.
                            if ((prevX[slot] - (88 + leanCurrent) >= 26 || prevX[slot] - (88 + leanCurrent) <= -26) && carRank[slot] >= 25) {
                                int sidestep;
                                if ((sidestep = prevX[0] - carLane[0]) < 0) {
                                    sidestep = -sidestep;
                                }
                                int speedLoss = 40 + weather * 10;
                                if (carLane[slot] - (88 + leanCurrent) >= 0) {
                                    carLane[0] -= 40 + sidestep;
                                    leanTarget = -4;
                                    carSpeed[0] -= speedLoss;
                                    if (carSpeed[0] < 0) {
                                        carSpeed[0] = 0;
                                    }
                                } else {
                                    carLane[0] += 40 + sidestep;
                                    leanTarget = 4;
                                    carSpeed[0] -= speedLoss;
                                    if (carSpeed[0] < 0) {
                                        carSpeed[0] = 0;
                                    }
                                }
                            }
                        }
                        carDistance[slot] += carSpeed[slot];
                        int accel;
                        // Rivals accelerate like the player without upgrades, at (450 - speed) /
                        // 30, at least 1 per frame.
                        if ((accel = (450 - carSpeed[slot]) / 30) == 0) {
                            accel = 1;
                        }
                        int curvePenalty = drift;
                        if (weather == 0) {
                            curvePenalty = drift * 3;
                        }
                        if (curvePenalty < 0) {
                            curvePenalty = -curvePenalty;
                        }
                        if (carRank[7] > 200) {
                            curvePenalty += 200;
                        }
                        if (curvePenalty > 250) {
                            curvePenalty = 250;
                        }
                        // Target speed falls on curves (three times more in weather 0) and by 200
                        // when rival 7 is more than 200 units ahead, with the penalty capped at
                        // 250. Lower slots aim faster: on a straight, slot 1 aims for 455 (held to
                        // the track's maximum) and slot 7 for 365.
                        int targetSpeed = 350 - curvePenalty + (8 - slot) * 15;
                        if (lightsTimer == 0) {
                            if (carSpeed[slot] < targetSpeed) {
                                carSpeed[slot] += accel;
                                if (carSpeed[slot] > maxSpeed[trackIndex]) {
                                    carSpeed[slot] = maxSpeed[trackIndex];
                                }
                            } else if (carSpeed[slot] > targetSpeed) {
                                carSpeed[slot] -= accel;
                            }
                        }
                        prevX[slot] = carLane[slot];
                        break;
                    }
                    case 2: {
                        int previousRank = carRank[slot];
                        carRank[slot] = carDistance[slot] - carDistance[0] >> 4;
                        // A lap is counted when this object passes from rank 20 or more to below
                        // 20. The first crossing starts lap 1, and later crossings compare the lap
                        // time with bestLapTime and restart the clock.
                        if (carRank[slot] < 20 && previousRank >= 20) {
                            lapNumber[0]++;
                            if (lapNumber[0] > 1) {
                                if (gameTime - lastLapStart < bestLapTime || bestLapTime == 0L) {
                                    bestLapTime = gameTime - lastLapStart;
                                }
                                lastLapStart = gameTime;
                                bestLapShowUntil = gameTime + 4000L;
                            }
                            // The race ends on the crossing that starts lap lapCount + 1, except
                            // in timed sessions, which end by the clock.
                            if ((raceType != 1 || raceMode != 1) && lapNumber[0] == lapCount + 1) {
                                computeTargets();
                                raceEndTime = gameTime + 5000L;
                                if ((raceType != 1 || raceMode != 0) && raceType != 3) {
                                    // The player scores for their position, and rivals take the
                                    // other places in slot order. With position 3, riders 1 and 2
                                    // score places 1 and 2 and rider 3 scores place 4.
                                    prizeMoney[0] += CarData.positionPoints[position - 1];
                                    int place = 0;
                                    for (int rider = 1; rider < 8; rider++) {
                                        if (place == position - 1) {
                                            place++;
                                        }
                                        prizeMoney[rider] += CarData.positionPoints[place];
                                        place++;
                                    }
                                    for (int rider = 0; rider < 8; rider++) {
                                        rankOrder[rider] = rider;
                                    }
                                    // Eight passes of a bubble sort give rankOrder by points,
                                    // highest first. Riders level on points keep their earlier
                                    // order, because only a strictly smaller value is swapped
                                    // down.
                                    for (int pass = 0; pass < 8; pass++) {
                                        for (int entry = 0; entry < 7; entry++) {
                                            if (prizeMoney[rankOrder[entry]] < prizeMoney[rankOrder[entry + 1]]) {
                                                int swap = rankOrder[entry];
                                                rankOrder[entry] = rankOrder[entry + 1];
                                                rankOrder[entry + 1] = swap;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Once the object is behind the player, its slot is freed for
                        // addTrackObject.
                        if (carRank[slot] < 0) {
                            entityType[slot] = -1;
                        }
                        break;
                    }
                    default:
                        carRank[slot] = carDistance[slot] - carDistance[0] >> 4;
                        if (carRank[slot] < 0) {
                            entityType[slot] = -1;
                        }
                        break;
                }
            }
        }
        for (int slot = 0; slot < 30; slot++) {
            sortKey[slot] = carDistance[slot];
            drawOrder[slot] = slot;
        }
        // The player sorts as if speed + 100 units ahead, so objects at the same distance are
        // drawn before, and therefore under, the player.
        sortKey[0] += carSpeed[0] + 100;
        for (int pass = 0; pass < 30; pass++) {
            for (int entry = 0; entry < 29; entry++) {
                // Descending order. Equal keys are swapped on every pass, which leaves them in an
                // arbitrary order.
                if (sortKey[drawOrder[entry]] <= sortKey[drawOrder[entry + 1]]) {
                    int swap = drawOrder[entry];
                    drawOrder[entry] = drawOrder[entry + 1];
                    drawOrder[entry + 1] = swap;
                }
            }
        }
    }

    private final void computeTargets() {
        // Targets are spaced 238, 476, 714 or 952 ms apart, picked by frameCount & 3. With
        // reference 60000, position 3 and spacing 476, place 0 gets 59048, place 2 (the player's
        // row) 60000, and place 3 60476.
        int spacing = 238 * ((frameCount & 3) + 1);
        long reference;
        if ((reference = bestLapTime) == 0L) {
            reference = saveData.targetTimes[0];
        }
        for (int place = 0; place < 9; place++) {
            int offset = place - (position - 1);
            lapTimes[place] = (int) reference + offset * spacing;
        }
    }

    private final Image loadImage(String name) {
        try {
            // Images are read from /res/<name>.png. A failure returns null and sets errorFlag so
            // the loading screen restarts.
            return Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Called by state 0 with step 0 to 28, one per frame. Step 1 frees every asset first, so a
     * restart does not hold two copies. Strings come before anything that draws text, and
     * initLayout (step 7) uses the line height. An exception resets splashTick to 0.
     */
    private final void loadAsset(int step) {
        try {
            switch (step) {
                case 1:
                    splashImage = null;
                    crashImage = null;
                    digitsImage = null;
                    hillsImage = null;
                    clearImages(super.uiImages);
                    speedImage = null;
                    bpData = null;
                    paletteData = null;
                    super.strings = null;
                    gcAndSleep();
                    break;
                case 2:
                    // 216 strings per language. Step 2 also fills slots 22 to 29 with the
                    // championship rider names.
                    super.strings = new String[216];
                    loadLanguageStrings(super.strings, languageIndex);
                    setRiderNamesChampionship();
                    splashImage = loadImage("spl");
                    break;
                case 7:
                    initLayout();
                    break;
                case 8:
                    trackState.baseData = loadIntTable(trackState.baseData, 4, "M_BI");
                    break;
                case 15:
                    bpData = readResourceBytes(bpData, 564, "M_BP");
                    break;
                case 19:
                    digitsImage = loadImage("nums");
                    speedImage = loadImage("s");
                    break;
                case 24:
                    hillsImage = loadImage("hn");
                    break;
                case 26:
                    paletteData = readResourceBytes(paletteData, 311, "M_ED");
                    break;
                case 28:
                    loadSound();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            splashTick = 0;
        }
    }

    public final void drawNumber(Graphics graphics, int x, int y, int value, int padding) {
        int skip = 0;
        // Draws up to three digits from digitsImage, each glyph 3 pixels wide in the strip and
        // placed 4 pixels apart, by clipping a 3x5 window and shifting the strip left by three
        // pixels per digit value.
        int[] digits = new int[3];
        digits[0] = value / 100;
        int rest = value - digits[0] * 100;
        digits[1] = rest / 10;
        digits[2] = rest - digits[1] * 10;
        // With padding 0, leading zeros are dropped and the rest shifts left. 7 draws one glyph at
        // x, 42 two glyphs, and 0 a single "0".
        if (padding == 0) {
            if (digits[0] == 0) {
                skip = 1;
            }
            if (digits[0] == 0 && digits[1] == 0) {
                skip = 2;
            }
        }
        for (int digit = skip; digit < 3; digit++) {
            graphics.setClip(x + digit * 4 - skip * 4, y, 3, 5);
            graphics.drawImage(digitsImage, x + digit * 4 - skip * 4 - digits[digit] * 3, y, 0);
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
    }

    // Reads one length-prefixed block of an SPNG resource into the buffer
    private final byte[] loadCompressedBytes(byte[] buffer, boolean allocate, int offset, int destination, String name) {
        try {
            // Opens /res/<name>.spg, which must start with the four bytes "SPNG". It skips to
            // offset (counted from the start of the file), reads a 4-byte little-endian length
            // into lastLength, and reads that many bytes into the buffer at destination. With
            // allocate, a new buffer of that size is used instead. Failures return null and set
            // errorFlag.
            InputStream input = getClass()
                    .getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".spg").toString());
            if (null == input) {
                errorFlag = true;
                return null;
            }
            DataInputStream stream = new DataInputStream(input);
            if (null == stream) {
                errorFlag = true;
                return null;
            }
            stream.read(tmpBytes4, 0, 4);
            if (!new String(tmpBytes4, 0, 4).equals("SPNG")) {
                errorFlag = true;
                return null;
            }
            stream.skipBytes(offset - 4);
            stream.read(tmpBytes4, 0, 4);
            lastLength = readInt(tmpBytes4, 0);
            if (allocate) {
                buffer = new byte[lastLength];
            }
            stream.readFully(buffer, destination, lastLength);
            stream.close();
            return buffer;
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads the first length bytes of /res/<name>.spg into a new array, with no tag check or block
     * header.
     */
    private final byte[] readResourceBytes(byte[] buffer, int length, String name) {
        try {
            InputStream input = getClass()
                    .getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".spg").toString());
            if (null == input) {
                errorFlag = true;
                return null;
            }
            DataInputStream stream = new DataInputStream(input);
            if (null == stream) {
                errorFlag = true;
                return null;
            }
            byte[] data = new byte[length];
            stream.read(data);
            stream.close();
            return data;
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    private final int[] loadIntTable(int[] table, int offset, String name) {
        try {
            // The block is read into STREAM_BUFFER from index 0, and its length header is
            // little-endian. The values are read as big-endian 32-bit ints, so a 16-byte block
            // gives four ints. The table argument is not read, and the caller stores the new
            // array.
            loadCompressedBytes(STREAM_BUFFER, false, offset, 0, name);
            int[] values = new int[lastLength >> 2];
            int index = 0;
            for (int pos = 0; pos < lastLength; pos += 4) {
                values[index] = readIntBigEndian(STREAM_BUFFER, pos);
                index++;
            }
            return values;
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    private final Image loadPackedImage(int imageOffset, int headerOffset, String name) {
        try {
            // Builds an image in STREAM_BUFFER: the header block goes at 33 and the image block
            // straight after it. The last 33 bytes of the image block are then copied to the
            // front, so the decoded bytes are those 33, the header block, then the image block
            // without its tail. Both blocks together must fit the 5120-byte buffer.
            loadCompressedBytes(STREAM_BUFFER, false, headerOffset, 33, name);
            int dataStart = 33 + lastLength;
            loadCompressedBytes(STREAM_BUFFER, false, imageOffset, dataStart, name);
            int end = dataStart + (lastLength - 33);
            System.arraycopy(STREAM_BUFFER, end, STREAM_BUFFER, 0, 33);
            return Image.createImage(STREAM_BUFFER, 0, end);
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * A packed block is a 4-byte little-endian length followed by that many bytes. The payload is
     * copied to target at destination, and lastLength is set.
     */
    private final byte[] copyPackedBlock(byte[] source, byte[] target, int offset, int destination) {
        System.arraycopy(source, offset, tmpBytes4, 0, 4);
        lastLength = readInt(tmpBytes4, 0);
        System.arraycopy(source, offset + 4, target, destination, lastLength);
        return target;
    }

    /**
     * Builds an image the same way as loadPackedImage, but takes its two blocks from arrays
     * already in memory (bpData and paletteData) instead of reading the resource again.
     */
    private final Image buildPackedImage(byte[] imageData, int imageOffset, byte[] headerData, int headerOffset) {
        try {
            copyPackedBlock(headerData, STREAM_BUFFER, headerOffset, 33);
            System.arraycopy(STREAM_BUFFER, 33, STREAM_BUFFER, 0, 33);
            int dataStart = 33 + lastLength;
            copyPackedBlock(imageData, STREAM_BUFFER, imageOffset, dataStart);
            int end = dataStart + (lastLength - 33);
            System.arraycopy(STREAM_BUFFER, end, STREAM_BUFFER, 0, 33);
            return Image.createImage(STREAM_BUFFER, 0, end);
        } catch (Exception ex) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads the resource /res/<name> into buffer from the start. It returns 0 on success, -1 if
     * the resource is missing and -3 or -4 if reading fails.
     */
    private final int readResourceInto(byte[] buffer, String name) {
        try {
            InputStream input = getClass()
                    .getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
            if (null == input) {
                return -1;
            }
            DataInputStream stream = new DataInputStream(input);
            if (null == stream) {
                return -2;
            }
            try {
                stream.read(buffer);
                stream.close();
                return 0;
            } catch (Exception ex) {
            }
            return -3;
        } catch (Exception ex) {
            return -4;
        }
    }

    private final void loadLanguageStrings(String[] target, int language) {
        // Codes are indexed by languageIndex. Only the first five are reachable from the language
        // screen.
        String[] codes = {"en", "fr", "it", "de", "es", "nl", "pt"};
        int pos = 0;
        readResourceInto(STREAM_BUFFER, new StringBuffer().append("cUItext_").append(codes[language]).append(".bin").toString());
        try {
            // The text file holds 216 entries, each a 2-byte little-endian length and that many
            // bytes. For bytes 05 00 followed by five characters, one 5-character string is made
            // and the next entry starts at offset 7. An exception stops the loop, and later
            // entries keep their earlier values.
            for (int index = 0; index < 216; index++) {
                short length = readShort(STREAM_BUFFER, pos);
                pos += 2;
                target[index] = new String(STREAM_BUFFER, pos, length);
                pos += length;
            }
        } catch (Exception ex) {
        }
    }

    // Little-endian 16-bit value
    private final short readShort(byte[] data, int offset) {
        // Bytes 0x34, 0x12 give 0x1234. The cast to short makes values of 0x8000 and above
        // negative.
        return (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
    }

    // Little-endian 32-bit value
    private final int readInt(byte[] data, int offset) {
        // The length headers of packed blocks use this order. For bytes 10 00 00 00 the length is
        // 16.
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16)
                + ((data[offset + 3] & 0xff) << 24);
    }

    private final int readIntBigEndian(byte[] data, int offset) {
        // The contents of int tables use this order, the opposite of the block lengths.
        return (data[offset + 3] & 0xff) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    public final void drawBackground(Graphics graphics) {
        // Championship and career menus differ only in this background colour. The line at y 17
        // marks off the 20-pixel title band.
        if (teamMode == 0) {
            graphics.setColor(2236962);
        } else {
            graphics.setColor(2236928);
        }
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(16777215);
        graphics.drawLine(0, 17, super.screenWidth, 17);
    }

    /**
     * Called by handleAction before it opens any non-negative screen. The list commands and the
     * right key return here through restoreMenuState.
     */
    private final void saveMenuState() {
        savedScreen = super.screenState;
        savedMenuIndex = menuIndex;
        savedSelectedRow = selectedRow;
    }

    private final void restoreMenuState() {
        super.screenState = savedScreen;
        menuIndex = savedMenuIndex;
        selectedRow = savedSelectedRow;
    }

    private final void resetSlots() {
        byte delay = 2;
        // Every item takes the base colour, goes idle and slides in again from offset 20. Timers
        // 2, 6, 10 and so on make the items arrive four frames apart, and the selected row is set
        // pulsing.
        for (int slot = 0; slot < slotCount; slot++) {
            colorSlots[slot] = colorSlots[slotCount];
            slotStates[slot] = 0;
            slotOffsets[slot] = 20;
            slotTimers[slot] = delay;
            delay += 4;
        }
        slotStates[selectedRow] = 1;
    }

    private final void initMenu(byte count, int baseColor, int title, int footer, int leftMargin, int bottomMargin, int lineAdjust) {
        // Arrays get one extra entry for the base colour at index count.
        colorSlots = new int[count + 1];
        slotOffsets = new int[count + 1];
        slotStates = new byte[count + 1];
        slotTimers = new byte[count + 1];
        slotCount = count;
        colorSlots[slotCount] = baseColor;
        resetSlots();
        titleColor = title;
        footerColor = footer;
        marginX = leftMargin;
        marginY = bottomMargin;
        selectedRow = 0;
        slotStates[0] = 1;
        menuIndex = 0;
        super.lineHeight += lineAdjust;
        super.titleOffset += lineAdjust;
        super.footerOffset += lineAdjust;
    }

    private final int getMarginX() {
        return marginX;
    }

    private final int getMarginY() {
        return marginY;
    }

    /**
     * Draws a 4-pixel triangle facing outward at each end of a row, marking the selected stat in
     * panels 11 and 17.
     */
    private final void drawBorder(Graphics graphics, int left, int right, int y, int color) {
        graphics.setColor(color);
        for (int step = 0; step < 4; step++) {
            graphics.drawLine(left - step, y + step, left - step, y + 6 - step);
            graphics.drawLine(right + step, y + step, right + step, y + 6 - step);
        }
    }

    /**
     * An up marker at x when up is true, and a down marker 10 pixels to its left when down is
     * true, showing that more rows or lines exist.
     */
    private final void drawArrows(Graphics graphics, int x, int y, boolean up, boolean down) {
        graphics.setColor(16777200);
        if (up) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(x + step, y + step, x - step, y + step);
            }
        }
        if (down) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(x - 10 + step, y + 4 - step, x - 10 - step, y + 4 - step);
            }
        }
    }

    // Draws '|'-separated lines starting at firstLine; returns whether more lines remain
    private final boolean drawWrappedText(Graphics graphics, int firstLine, int x, int y, int height, int lineStep, String text, int color,
            boolean centered) {
        // Every line, the last included, must end with '|', since each is cut at the next '|'. For
        // "A|B|" with firstLine 1, the skip loop moves pos to 2 and "B" is drawn.
        int pos = 0;
        int visibleLines = height / lineStep;
        int lineY = y;
        boolean more = true;
        // Each skip sets pos just past the next '|'.
        for (int line = 0; line < firstLine; line++) {
            pos += text.indexOf('|', pos) - pos + 1;
        }
        for (int line = firstLine; line < firstLine + visibleLines; line++) {
            // more becomes false only when the text runs out inside the window. If the last line
            // fills the last visible row, it stays true.
            if (pos >= text.length()) {
                more = false;
                break;
            }
            tmpText = text.substring(pos, text.indexOf('|', pos));
            int lineLength;
            // Empty lines are not drawn but still take a row.
            if ((lineLength = text.indexOf('|', pos) - pos) > 0) {
                if (centered) {
                    drawLabel(graphics, tmpText, lineY, color);
                } else {
                    GameBase.drawText(graphics, tmpText, x, lineY, color);
                }
            }
            lineY += lineStep;
            pos += lineLength + 1;
        }
        return more;
    }

    /**
     * Only the championship draws anything. String 197 is shown when raceNumber equals round + 1,
     * 196 when it is lower and 199 when higher, followed by the rank line (with "--" before the
     * first race) and the points.
     */
    private final void drawStatusLine(Graphics graphics, int x, int y, int round) {
        drawBackdrop(graphics);
        if (teamMode == 0) {
            if (raceNumber == round + 1) {
                GameBase.drawText(graphics, super.strings[197], x, y, 16776960);
            } else if (raceNumber < round + 1) {
                GameBase.drawText(graphics, super.strings[196], x, y, 16711680);
            } else {
                GameBase.drawText(graphics, super.strings[199], x, y, 12632256);
            }
            int lineY = y + super.lineHeight;
            if (raceNumber == 1) {
                GameBase.drawText(graphics, super.strings[202] + " --", x, lineY, 14737632);
            } else {
                GameBase.drawText(graphics, super.strings[202] + " " + playerRank, x, lineY, 14737632);
            }
            lineY += super.lineHeight;
            GameBase.drawText(graphics, super.strings[198] + " " + prizeMoney[0], x, lineY, 14737632);
        }
    }

    /**
     * Draws one line across from x to x + width, one pixel above y.
     */
    private final void drawSeparator(Graphics graphics, int x, int y, int width, int height) {
        int lineY = y - 1;
        graphics.setColor(16777215);
        graphics.drawLine(x, lineY, x + width, lineY);
    }

    /**
     * Draws the body of a menu panel by id and, for the keyboard, stat, results and credits
     * panels, also handles their keys. Most panels slide sideways by sineTable[slotOffsets[2] +
     * 90], following the third slot's animation.
     */
    private final void drawMenuPanel(Graphics graphics, int panel) {
        int rowHeight = super.lineHeight;
        drawHeader(graphics);
        drawBackdrop(graphics);
        switch (panel) {
            case 1:
            case 5:
            case 14: {
                // Race summary: track string 102 + trackIndex, difficulty 89 + difficulty, rider
                // 22 + driverIndex and weather 69 + weather.
                int top = super.screenHeight - super.panelHeights[2] - rowHeight * 4 - marginY * 3;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top, super.screenWidth, rowHeight * 4 + marginY * 2);
                int lineY = top + marginY;
                GameBase.drawText(graphics, super.strings[82] + ": " + super.strings[102 + trackIndex], marginX + slide, lineY, colorSlots[slotCount]);
                lineY += rowHeight;
                if (panel == 14) {
                    GameBase.drawText(graphics, super.strings[83] + ": " + super.strings[89 + difficulty], marginX + slide, lineY, colorSlots[slotCount]);
                } else {
                    GameBase.drawText(graphics, super.strings[83] + ": " + super.strings[89 + difficulty], marginX + slide, lineY, colorSlots[slotCount]);
                }
                lineY += rowHeight;
                GameBase.drawText(graphics, super.strings[77] + ": " + super.strings[22 + driverIndex], marginX + slide, lineY, colorSlots[slotCount]);
                GameBase.drawText(graphics, super.strings[69 + weather], marginX + slide, lineY + rowHeight, colorSlots[slotCount]);
                break;
            }
            case 2: {
                int top = super.panelHeights[0];
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top + rowHeight + marginY, super.screenWidth, super.screenHeight - top * 2 - rowHeight - marginY);
                int lineY = top + (marginY + marginY + rowHeight);
                if (teamMode == 0) {
                    int textX = marginX + marginX;
                    // Championship bike choice adds two description lines (string 141 + row * 3 +
                    // line) and two badges with the bike's label and code.
                    for (int line = 0; line < 2; line++) {
                        GameBase.drawText(graphics, super.strings[141 + selectedRow * 3 + line], textX + slide, lineY + line * rowHeight, 16777215);
                    }
                    int badgeY = lineY + (marginY + rowHeight * 2);
                    graphics.setColor(16777215);
                    graphics.fillArc(10 + slide, badgeY, 26, 16, 0, 360);
                    graphics.fillArc(44 + slide, badgeY, 26, 16, 0, 360);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameBase.drawText(graphics, super.strings[94 + selectedRow], 14 + slide, badgeY + 3, 0);
                    GameBase.drawText(graphics, CarData.bikeCodes[selectedRow], 52 + slide, badgeY + 3, 0);
                    lineY = badgeY + (16 + marginY);
                }
                drawBackdrop(graphics);
                // Four stat bars, each filled to CarData.bikeStats for the highlighted bike, with
                // the stat name centred on it.
                for (int stat = 0; stat < 4; stat++) {
                    graphics.setColor(8421504);
                    graphics.fillRect(marginX + slide, lineY + stat * (rowHeight + 1), super.screenWidth - marginX * 2, rowHeight);
                    graphics.setColor(15790080);
                    graphics.fillRect(marginX + slide, lineY + stat * (rowHeight + 1), CarData.bikeStats[selectedRow][stat], rowHeight);
                    tmpText = super.strings[78 + stat];
                    GameBase.drawText(graphics, tmpText, (super.screenWidth - super.font.stringWidth(tmpText)) / 2 + slide, lineY + 1 + stat * (rowHeight + 1), 0);
                }
                drawArrows(graphics, super.screenWidth / 2, super.screenHeight - super.panelHeights[2] / 2, selectedRow != 0,
                        MENU_TABLE[menuIndex][7] - 1 != selectedRow);
                break;
            }
            case 3: {
                int centerX = super.screenWidth / 2;
                int top = super.panelHeights[0] + marginY;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, centerX + slide - marginX, top, centerX + marginX, super.panelHeights[1] - marginY * 2);
                int lineY = top + 4;
                GameBase.drawText(graphics, super.strings[102 + selectedRow + teamMode], centerX + slide, lineY, 16777215);
                lineY += rowHeight;
                if (teamMode == 0) {
                    GameBase.drawText(graphics, super.strings[117 + selectedRow + teamMode], centerX + slide, lineY, 12632256);
                    lineY += rowHeight;
                }
                GameBase.drawText(graphics, super.strings[45] + ": " + super.strings[84 + lapCount], centerX + slide, lineY, 12632256);
                lineY += rowHeight;
                GameBase.drawText(graphics, super.strings[133] + ": ", centerX + slide, lineY, 12632256);
                // Shows the best record of the highlighted track, the first of its eight entries.
                GameBase.drawText(graphics, formatLapTime(saveData.recordTimes[(selectedRow + teamMode) * 8]),
                        centerX + slide, lineY + rowHeight, 12632256);
                break;
            }
            case 6: {
                int top = super.screenHeight - super.panelHeights[2] - rowHeight * 4 - marginY * 3;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top, super.screenWidth, rowHeight * 4 + marginY * 2);
                int lineY = top + marginY;
                String name;
                String team;
                if (teamMode == 0) {
                    name = String.valueOf(playerName);
                    team = String.valueOf(teamName);
                } else {
                    name = String.valueOf(careerPlayerName);
                    team = String.valueOf(careerTeamName);
                }
                GameBase.drawText(graphics, super.strings[64] + ": " + name, marginX + slide, lineY, colorSlots[slotCount]);
                lineY += rowHeight;
                GameBase.drawText(graphics, super.strings[65] + ": " + team, marginX + slide, lineY, colorSlots[slotCount]);
                lineY += rowHeight;
                // Bonus and part choices appear only in the championship. The bonus string is 142
                // + bonusIndex * 3.
                if (teamMode == 0) {
                    GameBase.drawText(graphics, super.strings[66] + ": " + super.strings[142 + bonusIndex * 3], marginX + slide, lineY, colorSlots[slotCount]);
                    GameBase.drawText(graphics, super.strings[67] + ": " + super.strings[117 + partIndex], marginX + slide, lineY + rowHeight,
                            colorSlots[slotCount]);
                }
                break;
            }
            case 7:
            case 8: {
                int top = super.panelHeights[0];
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top + marginY, super.screenWidth, super.screenHeight - top * 2);
                String name;
                int nameLength;
                String team;
                int teamLength;
                if (teamMode == 0) {
                    name = String.valueOf(playerName);
                    nameLength = playerNameLen;
                    team = String.valueOf(teamName);
                    teamLength = teamNameLen;
                } else {
                    name = String.valueOf(careerPlayerName);
                    nameLength = careerPlayerNameLen;
                    team = String.valueOf(careerTeamName);
                    teamLength = careerTeamNameLen;
                }
                int length;
                if (panel == 7) {
                    length = nameLength;
                    GameBase.drawText(graphics, super.strings[64] + ": " + name, 20 + slide, super.screenHeight - (rowHeight << 2), 16776960);
                } else {
                    length = teamLength;
                    GameBase.drawText(graphics, super.strings[65] + ": " + team, 20 + slide, super.screenHeight - (rowHeight << 2), 16776960);
                }
                int gridY = super.panelHeights[0] + marginY;
                // Keyboard of 36 keys: three rows of ten and a fourth of six, matching cursor
                // cells 0 to 35.
                for (int column = 0; column < 10; column++) {
                    graphics.setColor(4210752);
                    graphics.fillRect(4 + column * 12 + slide, gridY + 0 * (rowHeight + 2), 12, rowHeight);
                    graphics.fillRect(4 + column * 12 + slide, gridY + 1 * (rowHeight + 2), 12, rowHeight);
                    graphics.fillRect(4 + column * 12 + slide, gridY + 2 * (rowHeight + 2), 12, rowHeight);
                    if (column < 6) {
                        graphics.fillRect(4 + column * 12 + slide, gridY + 3 * (rowHeight + 2), 12, rowHeight);
                    }
                    GameBase.drawText(graphics, CarData.keyboardKeys[column], 8 + column * 12 + slide, gridY + 0 * (rowHeight + 2) + 1, 16777215);
                    GameBase.drawText(graphics, CarData.keyboardKeys[column + 10], 8 + column * 12 + slide, gridY + 1 * (rowHeight + 2) + 1, 16777215);
                    GameBase.drawText(graphics, CarData.keyboardKeys[column + 20], 8 + column * 12 + slide, gridY + 2 * (rowHeight + 2) + 1, 16777215);
                    GameBase.drawText(graphics, CarData.keyboardKeys[column + 30], 8 + column * 12 + slide, gridY + 3 * (rowHeight + 2) + 1, 16777215);
                }
                GameBase.drawText(graphics, CarData.keyboardCommands[0 + (optionIndex << 1)], 4 + slide, gridY + 4 * (rowHeight + 2) + 1, 16777215);
                GameBase.drawText(graphics, CarData.keyboardCommands[1 + (optionIndex << 1)],
                        4 + slide + super.font.stringWidth(CarData.keyboardCommands[0 + (optionIndex << 1)]) + 6, gridY + 4 * (rowHeight + 2) + 1,
                        16777215);
                graphics.setColor(colorSlots[0]);
                // Cursors 40 and 41 frame the two command labels. Any other cursor frames the cell
                // at column cursor % 10 and row cursor / 10.
                if (cursorIndex == 40) {
                    graphics.drawRect(3 + slide, gridY + 4 * (rowHeight + 2) + 1,
                            super.font.stringWidth(CarData.keyboardCommands[0 + (optionIndex << 1)]) + 2, rowHeight);
                } else if (cursorIndex == 41) {
                    graphics.drawRect(3 + slide + super.font.stringWidth(CarData.keyboardCommands[0 + (optionIndex << 1)]) + 6,
                            gridY + 4 * (rowHeight + 2) + 1, super.font.stringWidth(CarData.keyboardCommands[1 + (optionIndex << 1)]) + 2, rowHeight);
                } else {
                    graphics.drawRect(4 + slide + (cursorIndex - cursorIndex / 10 * 10) * 12, gridY + cursorIndex / 10 * (rowHeight + 2), 12, rowHeight);
                }
                if (length > 0) {
                    tmpText = super.strings[3];
                    GameBase.drawShadowText(graphics, tmpText, super.screenWidth - super.font.stringWidth(tmpText) - marginX,
                            super.screenHeight - rowHeight - marginY, footerColor);
                }
                if (GameBase.keyPressed == 1) {
                    if ((GameBase.keyState & 0x10) == 16 || (GameBase.keyState & 0x100) == 256) {
                        // Command 40 adds a space and command 41 blanks the last character and
                        // shortens the name. Other cells add their key's first character. Both
                        // adding paths stop at 12 characters.
                        if (cursorIndex == 40) {
                            if (length < 12) {
                                if (panel == 7) {
                                    if (teamMode == 0) {
                                        playerName[length] = ' ';
                                    } else {
                                        careerPlayerName[length] = ' ';
                                    }
                                } else if (teamMode == 0) {
                                    teamName[length] = ' ';
                                } else {
                                    careerTeamName[length] = ' ';
                                }
                                length++;
                            }
                        } else if (cursorIndex == 41) {
                            if (length > 0) {
                                length--;
                            }
                            if (panel == 7) {
                                if (teamMode == 0) {
                                    playerName[length] = ' ';
                                } else {
                                    careerPlayerName[length] = ' ';
                                }
                            } else if (teamMode == 0) {
                                teamName[length] = ' ';
                            } else {
                                careerTeamName[length] = ' ';
                            }
                        } else {
                            char[] key = CarData.keyboardKeys[cursorIndex].toCharArray();
                            if (length < 12) {
                                if (panel == 7) {
                                    if (teamMode == 0) {
                                        playerName[length] = key[0];
                                    } else {
                                        careerPlayerName[length] = key[0];
                                    }
                                } else if (teamMode == 0) {
                                    teamName[length] = key[0];
                                } else {
                                    careerTeamName[length] = key[0];
                                }
                            }
                            if (length < 12) {
                                length++;
                            }
                        }
                    }
                    // Key bit 0x200 confirms a non-empty name and opens screen 41 (championship)
                    // or 38 (career).
                    if (length > 0 && (GameBase.keyState & 0x200) == 512) {
                        if (teamMode == 0) {
                            handleAction(41);
                        } else {
                            handleAction(38);
                        }
                    }
                    // Moving right from 35 jumps to 40 and stops at 41. Moving left from 40 jumps
                    // back to 35. Moving down adds 10 and anything past 35 lands on 40, so 33 goes
                    // to 40. Moving up subtracts 10 from 10 onward, so 40 goes to 30 and 41 to 31.
                    if ((GameBase.keyState & 8) == 8) {
                        if (cursorIndex < 41) {
                            cursorIndex++;
                        }
                        if (cursorIndex == 36) {
                            cursorIndex = 40;
                        }
                    }
                    if ((GameBase.keyState & 4) == 4) {
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        if (cursorIndex == 39) {
                            cursorIndex = 35;
                        }
                    }
                    if ((GameBase.keyState & 2) == 2) {
                        if (cursorIndex < 40) {
                            cursorIndex += 10;
                        }
                        if (cursorIndex > 35) {
                            cursorIndex = 40;
                        }
                    }
                    if ((GameBase.keyState & 1) == 1 && cursorIndex >= 10) {
                        cursorIndex -= 10;
                    }
                    GameBase.keyPressed = 0;
                }
                // The edited length goes back into the field for the name being edited.
                if (panel == 7) {
                    if (teamMode == 0) {
                        playerNameLen = length;
                        break;
                    }
                    careerPlayerNameLen = length;
                    break;
                }
                if (teamMode == 0) {
                    teamNameLen = length;
                    break;
                }
                careerTeamNameLen = length;
                break;
            }
            case 9: {
                int top = super.panelHeights[0];
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top + rowHeight + marginY, super.screenWidth, super.screenHeight - top * 2 - 8);
                int lineY = top + (marginY + marginY + rowHeight);
                // The bonus text is read from string 143 + 3 * BONUS_IDS[row], so the four rows
                // show bonus ids 0, 1, 5 and 6.
                drawWrappedText(graphics, 0, marginX + slide, lineY, super.panelHeights[1] - marginY, rowHeight,
                        super.strings[143 + 3 * BONUS_IDS[selectedRow]], 16777215, false);
                drawArrows(graphics, super.screenWidth / 2, super.screenHeight - super.panelHeights[2] / 2, selectedRow != 0,
                        MENU_TABLE[menuIndex][7] - 1 != selectedRow);
                break;
            }
            case 11:
            case 17: {
                int top = super.screenHeight / 2 - 4;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                if (statPoints == 0) {
                    GameBase.drawShadowText(graphics, super.strings[7], marginX, super.screenHeight - rowHeight - marginY, footerColor);
                }
                drawSeparator(graphics, 0 + slide, top, super.screenWidth, top - super.panelHeights[2] - marginY);
                int lineY = top + marginY;
                tmpText = super.strings[74] + ": " + pointsLeft + ", " + super.strings[75] + ": " + statPoints;
                GameBase.drawText(graphics, tmpText, (super.screenWidth - super.font.stringWidth(tmpText)) / 2 + slide, lineY, 16777215);
                lineY += rowHeight;
                // Each bar is upgradeLevels pixels wide over a full-width background, with the
                // level in its label.
                for (int stat = 0; stat < 4; stat++) {
                    graphics.setColor(16776960);
                    graphics.fillRect(marginX + slide, lineY, super.screenWidth - marginX * 2, rowHeight);
                    graphics.setColor(16711680);
                    graphics.fillRect(marginX + slide, lineY, upgradeLevels[stat], rowHeight);
                    tmpText = super.strings[78 + stat] + ": " + upgradeLevels[stat];
                    GameBase.drawText(graphics, tmpText, (super.screenWidth - super.font.stringWidth(tmpText)) / 2 + slide, lineY + 1, 0);
                    if (selectedRow == stat) {
                        drawBorder(graphics, 10 + slide, super.screenWidth - 12 + slide, lineY + 2, 0);
                    }
                    lineY += rowHeight + 2;
                }
                if (GameBase.keyPressed == 1) {
                    // Points move one at a time between the pool and the highlighted stat.
                    // Removing stops at 0 and adding stops when the pool is empty.
                    if ((GameBase.keyState & 8) == 8 && statPoints > 0) {
                        upgradeLevels[selectedRow]++;
                        statPoints--;
                    } else if ((GameBase.keyState & 4) == 4) {
                        if (upgradeLevels[selectedRow] > 0) {
                            upgradeLevels[selectedRow]--;
                            statPoints++;
                        }
                    } else if ((GameBase.keyState & 1) == 1) {
                        if (selectedRow != 0) {
                            slotStates[selectedRow--] = 2;
                            slotStates[selectedRow] = 1;
                        }
                    } else if ((GameBase.keyState & 2) == 2) {
                        if (selectedRow < MENU_TABLE[menuIndex][7] - 1) {
                            slotStates[selectedRow++] = 2;
                            slotStates[selectedRow] = 1;
                        }
                    } else if ((GameBase.keyState & 0x100) == 256 && statPoints == 0) {
                        position = 8;
                        difficulty = (byte) bikeVariants[frameCount & 3];
                        // The bike reads the levels as upgradeCosts; 45 levels at most keep
                        // upgradeCosts[0] below 100 and upgradeCosts[3] below 300.
                        for (int stat = 0; stat < 4; stat++) {
                            upgradeCosts[stat] = upgradeLevels[stat] * 2;
                        }
                        if (panel == 11) {
                            championshipStarted = 1;
                            handleAction(48);
                        } else {
                            handleAction(49);
                        }
                    } else if ((GameBase.keyState & 0x200) == 512 && panel == 11) {
                        handleAction(46);
                    }
                    GameBase.keyPressed = 0;
                }
                break;
            }
            case 12:
            case 19: {
                int centerX = super.screenWidth / 2;
                int top = super.panelHeights[0] + marginY;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, centerX + slide - marginX, top, centerX + marginX, super.panelHeights[1] - marginY * 2);
                int lineY = top + 4;
                if (teamMode == 0) {
                    GameBase.drawText(graphics, super.strings[201] + " " + (selectedRow + 1), centerX + slide, lineY, 16777215);
                    lineY += rowHeight;
                } else {
                    GameBase.drawText(graphics, super.strings[201] + " " + (selectedRow + 1), centerX + slide, lineY, 16777215);
                    lineY += rowHeight;
                    // Career rounds show the cost of the highlighted round, 1000 times its row in
                    // dollars (10 units per row, as command -25 checks), and the current funds.
                    GameBase.drawText(graphics, super.strings[207] + " $" + (1000 * selectedRow), centerX + slide, lineY, colorSlots[slotCount]);
                    lineY += rowHeight;
                    GameBase.drawText(graphics, super.strings[211] + " $" + (money * 100), centerX + slide, lineY, colorSlots[slotCount]);
                    lineY += rowHeight;
                }
                GameBase.drawText(graphics, super.strings[89 + difficulty], centerX + slide, lineY, colorSlots[slotCount]);
                drawStatusLine(graphics, centerX + slide, lineY + rowHeight, selectedRow + teamMode);
                break;
            }
            case 13: {
                int top = super.panelHeights[0] + marginY;
                short slide = TrackTables.sineTable[slotOffsets[2] + 90];
                drawSeparator(graphics, 0 + slide, top, super.screenWidth, super.screenHeight / 2);
                int lineY = top + marginY;
                tmpText = super.strings[181 + trackIndex];
                GameBase.drawText(graphics, tmpText, (super.screenWidth - super.font.stringWidth(tmpText)) / 2 + slide, lineY, 16777215);
                lineY += rowHeight;
                GameBase.drawText(graphics, super.strings[89 + difficulty], 16 + slide, lineY, colorSlots[slotCount]);
                drawStatusLine(graphics, 16 + slide, lineY + rowHeight, trackIndex);
                break;
            }
            case 15: {
                int base = trackIndex * 8;
                int lineY = super.panelHeights[0] + marginY;
                // Record table for the current track, eight rows sliding in from the left with
                // their own slot offsets, so this panel needs at least eight slots.
                for (int rank = 0; rank < 8; rank++) {
                    int slide = 256 - TrackTables.sineTable[slotOffsets[rank]];
                    graphics.setColor(8388608);
                    graphics.fillRect(marginX - slide, lineY, 12, rowHeight + 2);
                    graphics.setColor(0);
                    graphics.fillRect(marginX + 12 - slide, lineY, 100, rowHeight + 2);
                    GameBase.drawText(graphics, "" + (rank + 1), marginX + 3 - slide, lineY + 1, 16777215);
                    GameBase.drawText(graphics, CarData.recordNames[rank + base], marginX + 12 + 2 - slide, lineY + 1, 16777215);
                    GameBase.drawText(graphics, formatLapTime(saveData.recordTimes[rank + base]), marginX + 12 + 68 + 2 - slide,
                            lineY + 1, 16776960);
                    lineY += rowHeight;
                }
                break;
            }
            case 16: {
                int lineY = marginY;
                int textX = marginX;
                // After a scored race the panel first shows the results, then, once showingRank is
                // set, the championship standings.
                if (showingRank > 0) {
                    if (teamMode == 0) {
                        if (trackIndex == 8) {
                            GameBase.drawShadowText(graphics, super.strings[34], textX, lineY, 16777215);
                        } else {
                            GameBase.drawShadowText(graphics, super.strings[33], textX, lineY, 16777215);
                        }
                    } else {
                        GameBase.drawShadowText(graphics, super.strings[32], textX, lineY, 16777215);
                    }
                } else if (raceType == 1 && raceMode == 1) {
                    GameBase.drawShadowText(graphics, super.strings[31], textX, lineY, 16777215);
                } else {
                    GameBase.drawShadowText(graphics, super.strings[30], textX, lineY, 16777215);
                }
                lineY += rowHeight + marginY;
                if (raceType == 1 && raceMode == 2) {
                    tmpText = super.strings[7];
                } else {
                    tmpText = super.strings[5];
                }
                GameBase.drawShadowText(graphics, tmpText, super.screenWidth - super.font.stringWidth(tmpText) - marginX,
                        super.screenHeight - rowHeight - marginY, footerColor);
                int rival = 0;
                for (int rank = 0; rank < 8; rank++) {
                    graphics.setColor(8388608);
                    graphics.fillRect(marginX, lineY, 12, rowHeight + 2);
                    graphics.setColor(0);
                    graphics.fillRect(marginX + 12, lineY, 100, rowHeight + 2);
                    GameBase.drawText(graphics, "" + (rank + 1), marginX + 3, lineY + 1, 16777215);
                    if (showingRank > 0) {
                        // Standings follow rankOrder. The row holding rider 0 shows the player's
                        // name and sets playerRank.
                        if (rankOrder[rank] == 0) {
                            GameBase.drawText(graphics, String.valueOf(playerName), marginX + 12 + 2, lineY + 1, 16777215);
                            playerRank = rank + 1;
                        } else {
                            GameBase.drawText(graphics, super.strings[22 + rankOrder[rank]], marginX + 12 + 2, lineY + 1, 16777215);
                        }
                        GameBase.drawText(graphics, "" + prizeMoney[rankOrder[rank]], marginX + 12 + 68 + 2, lineY + 1, 16776960);
                        lineY += rowHeight;
                    } else {
                        // The player's row blinks (shown for 128 ms of every 256). It shows the
                        // driver's own name in raceType 0, where the player rides as that rider.
                        if (rank + 1 == position) {
                            if ((gameTime & 0xffL) < 128L) {
                                if (raceType == 0) {
                                    GameBase.drawText(graphics, super.strings[22 + driverIndex], marginX + 12 + 2, lineY + 1, 16777215);
                                } else if (teamMode == 0) {
                                    GameBase.drawText(graphics, String.valueOf(playerName), marginX + 12 + 2, lineY + 1, 16777215);
                                } else {
                                    GameBase.drawText(graphics, String.valueOf(careerPlayerName), marginX + 12 + 2, lineY + 1, 16777215);
                                }
                                if (raceType == 1 && raceMode == 2) {
                                    if (teamMode == 0) {
                                        GameBase.drawText(graphics, "" + CarData.positionPoints[position - 1], marginX + 12 + 68 + 2, lineY + 1, 16776960);
                                    } else {
                                        GameBase.drawText(graphics, "$" + CarData.positionPrizes[position - 1] * 100, marginX + 12 + 68 + 2, lineY + 1,
                                                16776960);
                                    }
                                } else {
                                    GameBase.drawText(graphics, formatLapTime(bestLapTime), marginX + 12 + 68 + 2, lineY + 1, 16776960);
                                }
                            }
                        } else {
                            // Rival rows take rider names in order, skipping the rider the player
                            // rides as in raceType 0 and name 0 in raceType 1. Each row shows the
                            // points or prize of that place, or its target lap time.
                            if (driverIndex == rival && raceType == 0 || raceType == 1 && rival == 0) {
                                rival++;
                            }
                            GameBase.drawText(graphics, super.strings[22 + rival], marginX + 12 + 2, lineY + 1, 16777215);
                            if (raceType == 1 && raceMode == 2) {
                                if (teamMode == 0) {
                                    GameBase.drawText(graphics, "" + CarData.positionPoints[rank], marginX + 12 + 68 + 2, lineY + 1, 16776960);
                                } else {
                                    GameBase.drawText(graphics, "$" + CarData.positionPrizes[rank] * 100, marginX + 12 + 68 + 2, lineY + 1, 16776960);
                                }
                            } else {
                                GameBase.drawText(graphics, formatLapTime(lapTimes[rank]), marginX + 12 + 68 + 2, lineY + 1, 16776960);
                            }
                            rival++;
                        }
                        lineY += rowHeight;
                    }
                }
                if (GameBase.keyPressed == 1) {
                    if ((GameBase.keyState & 0x200) == 512) {
                        // Key bit 0x200 moves on. Quick races go back to their menu. A scored
                        // championship race first shows the standings, then awards 3, 2 or 1 stat
                        // points for places 1 to 3 before the next round. A career race pays prize
                        // times (seasonRound - 9) instead.
                        if (raceType == 0) {
                            if (teamMode == 0) {
                                setScreen(26);
                            } else {
                                setScreen(27);
                            }
                        } else if (raceType == 1 && raceMode == 2) {
                            if (showingRank == 0 && teamMode == 0) {
                                showingRank = 1;
                            } else {
                                if (teamMode == 0) {
                                    statPoints = 0;
                                    if (position < 4) {
                                        statPoints = 4 - position;
                                    }
                                    pointsLeft = statPoints;
                                    if (statPoints > 0) {
                                        setScreen(52);
                                    } else {
                                        setScreen(49);
                                    }
                                } else {
                                    money += CarData.positionPrizes[position - 1] * (seasonRound - 9);
                                    setScreen(58);
                                }
                                trackIndex++;
                                if (teamMode == 0) {
                                    raceNumber++;
                                } else {
                                    seasonRound++;
                                }
                                difficulty = (byte) bikeVariants[frameCount & 3];
                                qualifyFlag = 0;
                                raceMode = 0;
                                savedPosition = 8;
                                position = 8;
                                // After track 8 the championship ends, and after track 14 the
                                // career. Both profiles are reset and the main menu opens.
                                if (teamMode == 0) {
                                    if (trackIndex > 8) {
                                        resetProfiles();
                                        setScreen(25);
                                    }
                                } else if (trackIndex > 14) {
                                    resetProfiles();
                                    setScreen(25);
                                }
                            }
                        } else if (raceType == 1 && raceMode == 1) {
                            if (teamMode == 0) {
                                setScreen(49);
                            } else {
                                setScreen(59);
                            }
                        }
                    }
                    GameBase.keyPressed = 0;
                }
                break;
            }
            case 18: {
                int top = super.panelHeights[0];
                graphics.setClip(0, top, super.screenWidth, super.panelHeights[1]);
                // Credit lines are drawn only while inside the view, and the loop stops at the
                // first line below the screen.
                for (int line = 0; line < CarData.creditLines.length; line++) {
                    if (top + line * rowHeight + scrollY > 0) {
                        drawLabel(graphics, CarData.creditLines[line], top + line * rowHeight + scrollY, 16777215);
                    }
                    if (top + line * rowHeight + scrollY > super.screenHeight) {
                        break;
                    }
                }
                // The credits move up 2 pixels per frame and restart at the bottom once they are
                // 96 lines above the top.
                scrollY -= 2;
                if (scrollY < -(96 * rowHeight)) {
                    scrollY = super.screenHeight;
                }
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                break;
            }
            default:
                break;
        }
        drawFooter(graphics);
    }

    private final void drawMenuFrame(Graphics graphics) {
        // Draws the current MENU_TABLE row: title, items in the row's layout, left and right key
        // labels, then its panel if it has one. The labelled block lets layouts 1 to 3 skip the
        // generic item list.
        int[] menu = MENU_TABLE[menuIndex];
        drawHeader(graphics);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        GameBase.drawShadowText(graphics, super.strings[menu[1]], marginX, 6, titleColor);
        drawBackdrop(graphics);
        int rowHeight = super.lineHeight;
        int top = super.panelHeights[0] + marginY;
        items: {
            if (menu[7] != 0) {
                switch (menu[8]) {
                    case 1:
                        GameBase.drawText(graphics, super.strings[menu[9 + 2 * selectedRow]], marginX - (256 - TrackTables.sineTable[slotOffsets[0]]), top,
                                colorSlots[selectedRow]);
                        break items;
                    case 2:
                        GameBase.drawText(graphics, super.strings[menu[9]] + ": " + super.strings[84 + lapCount],
                                marginX - (256 - TrackTables.sineTable[slotOffsets[0]]), top + rowHeight * 0, colorSlots[0]);
                        GameBase.drawText(graphics, super.strings[menu[11]] + ": " + super.strings[212 + soundEnabled],
                                marginX - (256 - TrackTables.sineTable[slotOffsets[1]]), top + rowHeight * 1, colorSlots[1]);
                        GameBase.drawText(graphics, super.strings[menu[13]], marginX - (256 - TrackTables.sineTable[slotOffsets[2]]), top + rowHeight * 2,
                                colorSlots[2]);
                        break items;
                    case 3: {
                        boolean more;
                        if ((more = drawWrappedText(graphics, scrollOffset, 0, top, super.panelHeights[1] - marginY, rowHeight,
                                super.strings[menu[9 + 2 * selectedRow]], 16777215, true)) && rightPressed) {
                            rightPressed = false;
                            scrollOffset++;
                        }
                        if (leftPressed) {
                            leftPressed = false;
                            scrollOffset--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                        drawArrows(graphics, super.screenWidth / 2, super.screenHeight - super.panelHeights[2] / 2, scrollOffset != 0, more);
                        break items;
                    }
                    case 4:
                        // Layout 4 places the list so that its last item sits just above the
                        // footer.
                        top = super.screenHeight - menu[7] * rowHeight - super.panelHeights[2];
                        break;
                    default:
                        break;
                }
                for (int item = 0; item < menu[7]; item++) {
                    int slide = 256 - TrackTables.sineTable[slotOffsets[item]];
                    GameBase.drawText(graphics, super.strings[menu[9 + 2 * item]], marginX - slide, top + rowHeight * item, colorSlots[item]);
                }
            }
        }
        drawBackdrop(graphics);
        int footerHeight = super.lineHeight;
        // A key label is drawn only when the row has a string for it, and animateSlots uses the
        // same columns to decide whether the key does anything.
        if (menu[2] != 0) {
            GameBase.drawShadowText(graphics, super.strings[menu[2]], marginX, super.screenHeight - footerHeight - marginY, footerColor);
        }
        if (menu[4] != 0) {
            tmpText = super.strings[menu[4]];
            GameBase.drawShadowText(graphics, tmpText, super.screenWidth - super.font.stringWidth(tmpText) - marginX,
                    super.screenHeight - footerHeight - marginY, footerColor);
        }
        drawFooter(graphics);
        int panel;
        if ((panel = menu[6]) != 0) {
            drawMenuPanel(graphics, panel);
        }
    }

    /**
     * The first row whose screen id matches wins. With no match menuIndex keeps its old row, so a
     * screen without a row keeps the previous menu's table.
     */
    private final boolean findMenuIndex(byte screen) {
        // Search for the row whose column 0 equals the screen id.
        boolean found = false;
        int length = MENU_TABLE.length;
        for (int index = 0; index < length; index++) {
            if (MENU_TABLE[index][0] == screen) {
                menuIndex = (byte) index;
                found = true;
                break;
            }
        }
        return found;
    }

    // Non-negative actions open that screen; negative ones are commands
    private final void handleAction(int action) {
        // Opening a screen saves the current one for restoreMenuState and starts at row 0. Screen
        // 25 (the main menu) also switches back to championship mode.
        if (action >= 0) {
            if (action == 25) {
                teamMode = 0;
                setRiderNamesChampionship();
            }
            saveMenuState();
            selectedRow = 0;
            setScreen(action);
            scrollY = super.screenHeight;
        } else {
            switch (action) {
                case -39:
                    resetCareer();
                    saveData.syncSettings(this, 0);
                    setScreen(27);
                    break;
                case -38:
                    resetChampionship();
                    saveData.syncSettings(this, 0);
                    setScreen(26);
                    break;
                case -36:
                    saveData.syncProfile(this, 1);
                    saveData.syncSettings(this, 1);
                    qualifyFlag = 0;
                    setRiderNamesCareer();
                    setScreen(27);
                    break;
                case -35:
                    qualifyFlag = 0;
                    position = 8;
                    savedPosition = 8;
                    teamMode = 9;
                    setRiderNamesCareer();
                    saveData.syncProfile(this, 0);
                    setScreen(58);
                    break;
                case -34:
                    saveData.syncProfile(this, 0);
                    resetCareer();
                    setScreen(38);
                    break;
                case -33:
                    saveData.syncProfile(this, 0);
                    resetChampionship();
                    setScreen(41);
                    break;
                case -32:
                    saveData.syncProfile(this, 1);
                    saveData.syncSettings(this, 1);
                    qualifyFlag = 0;
                    setRiderNamesChampionship();
                    setScreen(26);
                    break;
                case -31:
                    position = savedPosition;
                    if (teamMode == 0) {
                        setScreen(8);
                        break;
                    }
                    setScreen(9);
                    break;
                case -29:
                    // A non-negative cancelScreen opens that screen. -30 ends a timed session in
                    // place: speed 0, finish in 500 ms, grid place and target times computed, then
                    // back to the race through resumeSound.
                    if (cancelScreen >= 0) {
                        if (cancelScreen == 25) {
                            teamMode = 0;
                            setRiderNamesChampionship();
                        }
                        setScreen(cancelScreen);
                        break;
                    }
                    if (cancelScreen == -30) {
                        carSpeed[0] = 0;
                        raceEndTime = gameTime + 500L;
                        computeRank();
                        computeTargets();
                        resumeSound();
                    }
                    break;
                case -28:
                    setScreen(confirmScreen);
                    break;
                case -27:
                    qualifyFlag = 0;
                    position = 8;
                    savedPosition = 8;
                    teamMode = 0;
                    setRiderNamesChampionship();
                    saveData.syncProfile(this, 0);
                    setScreen(48);
                    break;
                case -26:
                    exitRequested = true;
                    break;
                case -25:
                    // A career round costs 10 units per row. With too little money the command
                    // returns before resetSlots, and nothing changes.
                    if (money >= 10 * selectedRow) {
                        trackIndex = (byte) (selectedRow + 9);
                        seasonRound = trackIndex + 1;
                        setScreen(59);
                        break;
                    }
                    return;
                case -24:
                    careerStarted = 1;
                    weather = selectedRow;
                    setScreen(58);
                    break;
                case -22:
                    soundEnabled = selectedRow;
                    saveData.syncSettings(this, 1);
                    if (soundEnabled == 0) {
                        muteSound();
                    } else {
                        loadSound();
                        playSound();
                    }
                    setScreen(28);
                    break;
                case -21:
                    teamMode = 9;
                    // Switching modes brings trackIndex into the mode's range: 9 to 14 for the
                    // career, 0 to 8 for the championship.
                    if (trackIndex < 9) {
                        trackIndex = 9;
                    }
                    setRiderNamesCareer();
                    setScreen(66);
                    break;
                case -20:
                    teamMode = 0;
                    if (trackIndex >= 9) {
                        trackIndex = 0;
                    }
                    setRiderNamesChampionship();
                    setScreen(26);
                    break;
                case -19:
                    resumeSound();
                    break;
                case -18:
                // These four commands only set the race type and reset the grid place. They open
                // no screen.
                case -15:
                    raceType = 3;
                    position = 8;
                    savedPosition = 8;
                    break;
                case -17: {
                    int next;
                    if (saveData.hasProfile(this) && careerStarted == 1) {
                        next = 67;
                    } else {
                        next = 38;
                    }
                    setScreen(next);
                    break;
                }
                case -16:
                case -13:
                    raceType = 0;
                    position = 8;
                    savedPosition = 8;
                    break;
                case -14: {
                    int next;
                    if (saveData.hasProfile(this) && championshipStarted == 1) {
                        next = 61;
                    } else {
                        resetChampionship();
                        next = 41;
                    }
                    setScreen(next);
                    break;
                }
                case -12:
                    // Career tracks are rows plus 9.
                    trackIndex = selectedRow;
                    trackIndex += 9;
                    restoreMenuState();
                    break;
                case -11:
                    // Choosing a timed session after qualifying gives a scored race instead. A
                    // fresh timed session clears the qualifying result and best lap. In the career
                    // each choice costs (trackIndex - 9) * 10 units: 30 for row 3, shown as $3000.
                    raceMode = selectedRow;
                    if (raceMode == 1 && qualifyFlag == 1) {
                        raceMode = 2;
                    }
                    if (raceMode == 1) {
                        qualifyFlag = 0;
                        bestLapTime = 0L;
                    }
                    if (teamMode == 0) {
                        setScreen(8);
                        break;
                    }
                    setScreen(9);
                    money -= (trackIndex - 9) * 10;
                    if (money < 0) {
                        money = 0;
                    }
                    break;
                case -10:
                    // Only the current championship round can be started. Other rows return
                    // without resetting the slots.
                    if (raceNumber == selectedRow + 1) {
                        setScreen(49);
                        break;
                    }
                    return;
                case -9:
                    weather = selectedRow;
                    setScreen(47);
                    break;
                case -8:
                    partIndex = selectedRow;
                    restoreMenuState();
                    break;
                case -7:
                    // BONUS_IDS turns a visible row into the bonus id stored in bonusIndex.
                    bonusIndex = BONUS_IDS[selectedRow];
                    restoreMenuState();
                    break;
                case -6:
                    lapCount = (byte) (selectedRow + 1);
                    saveData.syncSettings(this, 1);
                    restoreMenuState();
                    break;
                case -4:
                    // A new rider needs new bike frames, so the cached track ids are cleared to
                    // force a full reload.
                    driverIndex = selectedRow;
                    lastTrack = -1;
                    lastTrackGroup = -1;
                    restoreMenuState();
                    break;
                case -3:
                    trackIndex = selectedRow;
                    restoreMenuState();
                    break;
                case -2:
                    weather = selectedRow;
                    restoreMenuState();
                    break;
                default:
                    break;
            }
        }
        // Every path that does not return early restarts the slot animation for the new screen.
        resetSlots();
    }

    /**
     * Reads one fresh press per frame. Key bits 1 and 2 move the highlight (and set the scroll
     * flags). 0x10 runs the item's action. 0x100 runs the left action, or the item's action when
     * that column is 0. 0x200 runs the right action, or goes back through restoreMenuState. Keys
     * whose label column is 0 do nothing.
     */
    private final void animateSlots() {
        int[] menu = MENU_TABLE[menuIndex];
        if (GameBase.keyPressed == 1) {
            if ((GameBase.keyState & 1) == 1) {
                leftPressed = true;
                if (selectedRow != 0) {
                    slotStates[selectedRow--] = 2;
                    slotStates[selectedRow] = 1;
                }
            } else if ((GameBase.keyState & 2) == 2) {
                rightPressed = true;
                if (selectedRow < MENU_TABLE[menuIndex][7] - 1) {
                    slotStates[selectedRow++] = 2;
                    slotStates[selectedRow] = 1;
                }
            } else if ((GameBase.keyState & 0x10) == 16) {
                leftPressed = false;
                rightPressed = false;
                if (menu[7] != 0) {
                    handleAction(menu[10 + selectedRow * 2]);
                }
            } else if ((GameBase.keyState & 0x100) == 256) {
                leftPressed = false;
                rightPressed = false;
                if (menu[2] != 0) {
                    if (menu[3] != 0) {
                        handleAction(menu[3]);
                    } else {
                        handleAction(menu[10 + selectedRow * 2]);
                    }
                }
            } else if ((GameBase.keyState & 0x200) == 512) {
                leftPressed = false;
                rightPressed = false;
                if (menu[4] != 0) {
                    if (menu[5] != 0) {
                        handleAction(menu[5]);
                    } else {
                        restoreMenuState();
                        resetSlots();
                    }
                }
            }
            GameBase.keyPressed = 0;
        }
    }

    // Pulses the selected item and fades deselected ones back to the base colour
    private final void updateSlotsRow() {
        // Every selected slot advances colorCycle, so the pulse speed depends on how many slots
        // are pulsing.
        for (int slot = 0; slot < slotCount; slot++) {
            if (slotStates[slot] == 1) {
                short pulse = TrackTables.sineTable[colorCycle];
                colorCycle += 16;
                if (colorCycle > 180) {
                    colorCycle = 0;
                }
                // The pulse value goes into the top two colour bytes, and the mask keeps the
                // result within them.
                colorSlots[slot] = (pulse << 16) + (pulse << 8) & 0xffff00;
            } else if (slotStates[slot] == 2) {
                // Fading moves each channel 32 toward the base colour per frame and makes the slot
                // idle once it matches. From 64 to 255 takes six frames, the last one clamped at
                // 255.
                if (colorSlots[slot] == colorSlots[slotCount]) {
                    slotStates[slot] = 0;
                    colorSlots[slot] = colorSlots[slotCount];
                } else {
                    int red = colorSlots[slot] >> 16 & 0xff;
                    int green = colorSlots[slot] >> 8 & 0xff;
                    int blue = colorSlots[slot] & 0xff;
                    int targetRed = colorSlots[slotCount] >> 16 & 0xff;
                    int targetGreen = colorSlots[slotCount] >> 8 & 0xff;
                    int targetBlue = colorSlots[slotCount] & 0xff;
                    if (red < targetRed) {
                        if ((red += 32) > targetRed) {
                            red = targetRed;
                        }
                    } else if (red > targetRed && (red -= 32) < targetRed) {
                        red = targetRed;
                    }
                    if (green < targetGreen) {
                        if ((green += 32) > targetGreen) {
                            green = targetGreen;
                        }
                    } else if (green > targetGreen && (green -= 32) < targetGreen) {
                        green = targetGreen;
                    }
                    if (blue < targetBlue) {
                        if ((blue += 32) > targetBlue) {
                            blue = targetBlue;
                        }
                    } else if (blue > targetBlue && (blue -= 32) < targetBlue) {
                        blue = targetBlue;
                    }
                    colorSlots[slot] = (red << 16) + (green << 8) + blue;
                }
            }
        }
    }

    private final void updateSlotTimers() {
        // After its delay, a slot's offset climbs from 20 to 90 in steps of 10. Slot 0 waits 2
        // frames, then moves for 7.
        for (int slot = 0; slot < slotCount; slot++) {
            if (slotTimers[slot] == 0) {
                if (slotOffsets[slot] < 90) {
                    slotOffsets[slot] += 10;
                }
            } else {
                slotTimers[slot]--;
            }
        }
    }

    /**
     * Switches screen and menu row, puts the highlight on row 0 and clears the scroll state. The
     * slot animation is restarted separately by resetSlots in handleAction.
     */
    private final void setScreen(int screen) {
        super.screenState = screen;
        findMenuIndex((byte) screen);
        selectedRow = 0;
        scrollOffset = 0;
        leftPressed = false;
        rightPressed = false;
    }

    private final void initLayout() {
        // The title band is 20 pixels and the footer one text line. The middle panel takes the
        // remaining height.
        super.panelHeights[0] = 20;
        super.panelHeights[2] = super.lineHeight;
        super.panelHeights[1] = super.screenHeight - super.panelHeights[0] - super.panelHeights[2];
    }

    public final void loadSound() {
        // Reads the music block into the 256-byte soundBuffer, which the block must fit, then
        // builds and prepares the Sound object from it.
        loadCompressedBytes(soundBuffer, false, 2404, 0, "M_BI");
        sound = new Sound(soundBuffer, 1);
        sound.init(soundBuffer, 1);
    }

    public final void stopSound() {
        // Marks the music as stopped by a pause, so resumeSoundIfEnabled starts it again.
        soundSuspended = true;
        if (sound != null) {
            sound.stop();
        }
    }

    public final void resumeSoundIfEnabled() {
        if (soundSuspended) {
            soundSuspended = false;
            playSound();
        }
    }

    public final void muteSound() {
        stopSound();
        soundSuspended = false;
    }

    public final void playSound() {
        // With sound enabled, the music restarts from the beginning at gain 64.
        if (sound != null && soundEnabled == 1) {
            sound.stop();
            sound.setGain(64);
            sound.play(0);
        }
    }

    /**
     * Two collection requests and a half-second pause, used after dropping large resources and
     * before loading new ones. Each loading step that calls it adds 500 ms.
     */
    public final void gcAndSleep() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }
}
