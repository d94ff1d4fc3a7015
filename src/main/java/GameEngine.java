/*
 * A pseudo-3D racing game for a 128 by 160 screen, run as a MIDlet whose state lives in static
 * fields. Resources are small integer ids that resourcePaths maps to whole files or to entries of
 * packed files; they load lazily or through a 64-entry command ring that the loading screen drains
 * one command per frame. Screens are slots typed by actionTypes, activeIds[0] names the one shown,
 * and render, update, handleKey and handleSoftKey reach it through paintAction, updateItem,
 * onKeyPress and tryKeyAction. A screen change calls showScreen, which fades out and then runs
 * handleCommand(25, id); the builder it reaches creates the next slot and fades it in through
 * queueTransition. Races load a curved track from level data, project it each frame in 16.16 fixed
 * point, and results and settings go to two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Apart from the constructor and the MIDlet life-cycle methods, every member is static; the single
 * instance is kept in instance so that vibrate can reach the Display and the quit question can
 * call destroyApp and notifyDestroyed.
 */
public final class GameEngine extends MIDlet {
   /**
    * Set by the constructor. vibrate passes it to Display.getDisplay, and the kind 24 answer in
    * handleCommand uses it to end the MIDlet.
    */
   private static GameEngine instance;
   static GameScreen canvas;
   /**
    * 0 until startApp has queued the first loading steps and started the canvas, then 1. render,
    * handleKey and handleSoftKey do nothing while it is 0, and update only counts down the code
    * display.
    */
   private static int appState;
   /**
    * Three ints per image slot. +0 is a type word: 0 for an empty slot, -1 once loadImage has
    * decoded the image. loadImageFromStream writes the file's first four bytes there first, and
    * they remain only when decoding fails. +1 is the width and +2 the height. The array stays
    * three times as long as images, and allocImageSlot doubles both together.
    */
   private static int[] imageInfo = new int[210];
   /**
    * Decoded images by slot; slots below 70 are the fixed resource ids and higher slots come from
    * allocImageSlot.
    */
   private static Image[] images = new Image[70];
   /**
    * Five groups of three, one int per font index 0..2 in each group. +0 holds the type: -2 for a
    * bitmap font, -1 where fonts holds a system Font, 0 while not loaded. +3 holds character
    * spacing, +6 extra line spacing, +9 the baseline and +12 the cell index of the glyph sheet.
    * Font index 1's spacing is therefore fontInfo[4].
    */
   private static int[] fontInfo = new int[15];
   private static final Font[] fonts = new Font[3];
   /**
    * Per font, advance widths by glyph index; null makes getCharWidth use the cell width for every
    * glyph.
    */
   private static final byte[][] fontWidths = new byte[3][];
   /**
    * Per font, a map from character code minus 32 to glyph index; null makes the glyph index the
    * code minus 32.
    */
   private static final byte[][] fontCharMaps = new byte[3][];
   private static String[] strings = null;
   /**
    * Per sound slot (sound id minus 77): 0 while no player exists, otherwise 1, 4 or 6 as
    * loadSound classified the file's header.
    */
   private static final byte[] soundFormats;
   private static final Object[] players;
   /**
    * Slot that playSound last started; stopSound on that slot sets it back to -1.
    */
   private static int currentPlayer;
   private static final short[][] tableShorts;
   private static final byte[][] tableBytes;
   /**
    * Four ints per frame set, indexed by resource id minus 72: the header word at +0, which
    * drawFrame compares with FRAME_BLOB, the set's width at +1 and its height at +2.
    */
   private static int[] frameSetInfo;
   /**
    * Per frame set, four shorts per frame: width and height of the decoded image, then the x and y
    * offsets subtracted from the drawing position.
    */
   private static short[][] frameRects;
   /**
    * Per frame set, the header int that opened each chunk, one per readFrameChunk call.
    */
   private static final int[][] frameChunkHeaders;
   /**
    * Per frame set, one image per frame, in the order the chunks supplied them.
    */
   private static final Image[][] frameImages;
   /**
    * Rows of each cell sheet, indexed like cellInfo by resource id minus 29; with cellColumns it
    * splits a sheet image into equal cells.
    */
   private static int[] cellRows;
   /**
    * Columns of each cell sheet; drawCell turns a frame number into a column and a row with it.
    */
   private static int[] cellColumns;
   /**
    * Six groups of 41 ints, one entry per cell index (resource id minus 29): frame count at +0,
    * columns at +41, rows at +82, cell width at +123, cell height at +164 and the image slot at
    * +205. A frame count of 0 marks the sheet as not loaded, which ensureCell checks.
    */
   private static final int[] cellInfo;
   /**
    * Two rows per level. The even row begins with the sky's top and bottom colours; the odd row
    * holds three triples of background image id, vertical offset and 16.16 scroll rate, which
    * paintAction draws behind the track and mirrorImage reads at index 6.
    */
   private static final int[][] trackScenery;
   /**
    * Viewpoint as lateral position, height and track position, all 16.16; paintAction sets it from
    * the player each frame before anything is projected.
    */
   private static int[] camera;
   /**
    * Screen point that the projection maps straight ahead to; updateCamera resets it to 64, 80
    * each frame and then adds the shake jitter.
    */
   private static int screenCenterY;
   private static int screenCenterX;
   /**
    * Milliseconds left of the current shake; startShake sets 100 and updateCamera counts it down
    * by the frame delay.
    */
   private static int shakeTime;
   /**
    * Largest pixel offset of the shake, used as the range of the random jitter and of the
    * cockpit's vertical wobble.
    */
   private static int shakeMagnitude;
   /**
    * A permutation of 0..21 from which initOrder builds the grid order, skipping the seat the
    * player takes.
    */
   private static final int[] gridOrder;
   /**
    * 19 flags. Entries 0..17 mark tracks the player has finished, which buildTracks opens; entry
    * 18 is set when the player finishes the two-car race of gameMode 0. hasUnlocked reads them to
    * enable game modes. A null array is written as length -1 and read back as null.
    */
   private static int[] unlocked;
   /**
    * Best finishing time in milliseconds per level, 0 meaning none yet; resolveOrder replaces it
    * only with a faster time.
    */
   private static int[] bestTimes;
   /**
    * Points for finishing places 1 to 8; later places get none.
    */
   private static final int[] bonuses;
   private static boolean paused;
   /**
    * 0 for the two-car race on level 18 started by command 20, 1 for command 21, and 2 for command
    * 22 and a resumed or new career.
    */
   private static int gameMode;
   /**
    * Which screen of the race flow is current, set by the show functions (1 name entry, 2 teams, 3
    * tracks, 4 next race, 5 car setup, 11 qualifying result, 12 race result, 13 and 14 standings,
    * 15 season end) and by race starts (6, 8, 9, 10). Command 200 rebuilds the screen it names
    * when the race menu closes.
    */
   private static int mode;
   /**
    * Track being raced, 0..17, or 18 for command 20's race; it indexes the per-level arrays such
    * as rainChances and bestTimes.
    */
   private static int level;
   /**
    * Level written to the career record; resolveOrder raises it after each race of gameMode 2, so
    * it names the race that comes next.
    */
   private static int lastLevel;
   /**
    * Team 0..10 the player drives for; it decides which computer driver the player replaces and
    * the cockpit colours.
    */
   private static int playerTeam;
   /**
    * cars[i] is a car and drivers[i] the driver attached to it; index 0 is the player in both.
    */
   private static Racer[] cars;
   private static Racer[] drivers;
   /**
    * Car indices in grid order before a race, and in finishing order after resolveOrder has run.
    */
   private static int[] order;
   /**
    * Transition mask kept for the 272 and 273 builders: 2 straight after a race, 12 when reached
    * from another screen.
    */
   private static int tableTransition;
   public static Random gameRandom;
   /**
    * Codes typed on the keypad, each letter as the digit of its phone key; a code's index selects
    * its effect in handleKey.
    */
   private static final String[] cheatCodes;
   private static final boolean[] cheatToggles;
   private static final int[] cheatProgress;
   /**
    * Index of the code whose name render shows over the screen, and below it the milliseconds it
    * stays visible, counted down by update.
    */
   private static int shownCheat;
   private static int cheatShowTime;
   private static int cursor;
   /**
    * Bits of the current transition that isEventActive tests: 1 draws the curtain, 2 slides
    * windows, 4 opens the list split and 8 fades colours toward the panel fill.
    */
   private static int eventMask;
   private static int eventDuration;
   private static int eventTimer;
   /**
    * Command handed to handleCommand when a fade-out (fadeMode 2) ends; showScreen sets eventType
    * to 25 and eventArg to the screen id.
    */
   private static int eventType;
   private static int eventArg;
   /**
    * 0 idle, 1 fading a new slot in, 2 fading out before running eventType and eventArg.
    */
   private static int fadeMode;
   /**
    * Milliseconds left of the transition, counted down by update and held at 0 once done; a
    * transition counts as active only while this is above 0.
    */
   private static int eventTime;
   /**
    * Sound id of the current music, -1 for none; selectMusic and onResume start it only while
    * musicOn is set.
    */
   private static int musicId;
   private static boolean soundOn;
   private static boolean musicOn;
   private static long lastVibration;
   /**
    * Minimum milliseconds between two vibrations.
    */
   private static long vibrationGap;
   /**
    * Fill, outline, highlight, top band and bottom line of drawHudBox, in that index order.
    */
   private static final int[] hudBoxColors;
   /**
    * Image slot of the cockpit: the default slot 2, or a recoloured copy from allocImageSlot.
    */
   private static int cockpitImage;
   private static int objectCount;
   /**
    * Per track object from the level data: type, colour layer, edges, height, surface and flags.
    * Objects with height 0 are ground that is drawn and driven on; others are obstacles that
    * obstaclePush resolves.
    */
   private static int[] objectTypes;
   private static int[] objectLayers;
   /**
    * Left and right edge of each object, two ints per object, which edgeAt interpolates between
    * consecutive segments.
    */
   public static int[] objectEdges;
   private static int[] objectHeights;
   private static int[] objectSurfaces;
   private static int[] objectFlags;
   /**
    * Ring buffer of 64 queued commands; queueStart is the next to run and queueEnd the next free
    * entry.
    */
   private static int[] loadQueue;
   private static int queueStart;
   private static int queueEnd;
   /**
    * Commands run since the last enqueue; with queueSize, the count queued at that time, it gives
    * the loading bar's fill.
    */
   private static int queueDone;
   private static int queueSize;
   private static int layerCount;
   /**
    * Per colour layer, the track distance each colour covers; layerColors holds the opaque colours
    * cycled along the track, which make the stripes on ground objects.
    */
   private static int[] layerPitches;
   private static int[][] layerColors;
   /**
    * Reseeded with a fixed value for each level load, so group markers land in the same places
    * every time that level loads.
    */
   private static Random trackRandom;
   /**
    * Number of markers after group entries are expanded, as the level file states it.
    */
   private static int markerCount;
   private static byte[] markerTypes;
   /**
    * Two ints per marker: the lateral position and, for box markers, a second lateral position;
    * markerY holds heights in the same layout.
    */
   private static int[] markerX;
   private static int[] markerY;
   private static int[] markerZ;
   /**
    * Sprite type of a sprite marker, selecting cell sheets 40 + type * 5 onward; markerFrames
    * holds the frame within that sheet.
    */
   private static byte[] markerSprites;
   private static byte[] markerFrames;
   private static int[] markerColors;
   /**
    * Racer indices sorted by distance back from the far plane, rebuilt every frame; drawKeys holds
    * those distances.
    */
   private static int[] drawOrder;
   private static int[] drawKeys;
   /**
    * Per sprite type, width at [0] and height at [1] in 16.16 track units; sweepCollision uses the
    * width and paintAction a third of the height.
    */
   private static final int[][] spriteSizes;
   private static int[][] intCache;
   /**
    * Colour tables for ids 70 and 71, indexed by id minus 70; unloadRace releases both.
    */
   private static byte[][] byteCache;
   /**
    * Kind of the running race: 0 or 1 from command 212, 2 from the qualifying command 213. It sets
    * the lap count, the grid flags and whether computeDelay caps the frame time.
    */
   public static int stage;
   private static int raceLevel;
   /**
    * Milliseconds since the start lights finished, advanced by computeDelay each frame of
    * racePhase 2.
    */
   public static int raceTime;
   /**
    * Milliseconds the start lights have run; the race starts at 3200, after four lights of 800 ms.
    */
   private static int lightsTime;
   /**
    * Laps of the running race: 2 for stage 1, 1 for stage 2 and 3 otherwise.
    */
   public static int laps;
   private static int lapCount;
   private static int menuTop;
   /**
    * Cars of the running race, index 0 the player; startGame sets it to cars.
    */
   public static Racer[] actors;
   private static Racer[] raceDrivers;
   /**
    * 0 with no race running, 1 while the start lights count, 2 while cars move.
    */
   private static int racePhase;
   /**
    * Copied from rainy when a race starts; paintAction draws the rain streaks while it is set.
    */
   private static boolean raining;
   /**
    * Set once the finish message has been raised, so it is raised a single time; answerMessage
    * clears it.
    */
   private static boolean finished;
   /**
    * Graphics of the scene pass, read by drawRect; set to null once the scene is drawn.
    */
   private static Graphics activeGraphics;
   /**
    * Position of each of the 320 rain streaks; streakSpeeds and streakColors hold one value per
    * layer of 40.
    */
   private static int[] streakX;
   private static int[] streakY;
   private static int[] streakSpeeds;
   private static int[] streakColors;
   /**
    * Ground objects other than full-width bands are drawn only while this is set.
    */
   private static boolean fogOn;
   private static boolean hashKeyHeld;
   /**
    * Marker index found on the last frame, where markerIndexOf starts its search.
    */
   private static int markerHint;
   /**
    * Resource id to path; a path with a colon, such as "/g:3", names entry 3 of the packed file
    * "/g", other paths whole files.
    */
   private static String[] resourcePaths;
   private static String[] languageNames;
   /**
    * 0..4 into languageNames; loadStrings reads string table 106 + languageIndex for it.
    */
   private static int languageIndex;
   private static boolean vibrationOn;
   private static boolean musicOption;
   /**
    * When set, the next race is preceded by a car setup for qualifying and a qualifying race.
    */
   private static boolean qualifyingOn;
   /**
    * Up to seven characters typed in the name entry, saved with the settings.
    */
   private static String playerName;
   /**
    * Per team, the byte table id (70 or 71) that recolours the cockpit image, or -1 for the
    * unchanged image.
    */
   private static int[] teamPalettes;
   /**
    * Font index of the text block that setTextBlock lays out and drawTextBlock draws; textWidth
    * and textHeight are its pixel box.
    */
   private static int textFont;
   private static int textWidth;
   private static int textHeight;
   /**
    * The wrapped lines, with null for the empty line after a final newline; lineFonts holds the
    * per-line values passed to TextWrapper.drawText.
    */
   private static String[] textLines;
   private static int[] lineFonts;
   /**
    * First visible line of the text block in 16.16 lines; paint code sets it from the owning
    * slot's scroll before drawing.
    */
   private static int textScroll;
   /**
    * 4 draws lines from the left edge; other values centre them in textWidth.
    */
   private static int alignMode;
   /**
    * Height of all lines without the last line's spacing.
    */
   private static int textTotalHeight;
   /**
    * Track position at which a lap ends, the last curve point's z; positions beyond it wrap.
    */
   public static int trackLength;
   private static int curvePointCount;
   /**
    * Track position of each curve point, ascending; segment i runs from point i to point i + 1.
    */
   private static int[] curvePointZ;
   /**
    * Road curvature at each curve point, interpolated straight in between.
    */
   private static int[] curvatures;
   /**
    * Per segment, the indices of its objects; position k in one segment's list pairs with position
    * k in the next segment's list.
    */
   private static int[][] segmentObjects;
   /**
    * Sideways drift of the centreline at each curve point, built by summing curvature in
    * loadLevelData.
    */
   private static int[] curvePointX;
   /**
    * Level whose trackScenery rows give the sky and background, set by loadLevelData to raceLevel.
    */
   private static int sceneryLevel;
   /**
    * Sky gradient colours; for weather 0 and 2 they are scaled together with the layer colours.
    */
   private static int skyTop;
   private static int skyBottom;
   /**
    * 0, 1 or 2 as chooseWeather drew it; it scales colours in loadLevelData and is the weather
    * icon frame.
    */
   private static int weather;
   /**
    * Whether chooseWeather decided on rain; startGame copies it to raining.
    */
   private static boolean rainy;
   private static int[] rainChances;
   private static int[] rainyFairChances;
   private static int[][] weatherWeights;
   private static final int[] trackMusic;
   private static int[] aiSpeeds;
   /**
    * Shared generator for visual jitter: curtain rows, shake, cockpit wobble and rain streaks.
    */
   private static Random random;
   private static int pendingFocus;
   private static int phaseDeadline;
   private static int camLeft;
   private static int camTop;
   private static int camRight;
   private static int camBottom;
   private static boolean failed;
   /**
    * Menu item ids; menuTexts reads strings[20 + id] for each row, and handleCommand receives the
    * id when a row is chosen.
    */
   private static final int[] mainMenuIds;
   private static final int[] gameModeIds;
   private static final int[] raceMenuIds;
   /**
    * The race menu without item 24, used when no race runs.
    */
   private static final int[] raceMenuIdsWithoutRestart;
   /**
    * Options in display order; buildOptions adds the values of qualifyingOn, musicOption and
    * vibrationOn to the first three and the language to the fourth.
    */
   private static final int[] optionIds;
   private static int gapTop;
   /**
    * Remembered cursor row of a list, so a rebuilt list opens where it was left; gameModeRow,
    * raceMenuRow, trackRow and teamRow do the same for their lists.
    */
   private static int mainMenuRow;
   private static int gapLeft;
   private static int gameModeRow;
   private static int jumpPower;
   private static int raceMenuRow;
   /**
    * Which of the two car settings the arrows change, 0 or 1.
    */
   private static int setupRow;
   /**
    * Slot of the options list, kept so the language row can be reselected after a refresh.
    */
   private static int optionList;
   private static int blinkTimer;
   private static int blinkState;
   private static int trackRow;
   private static int teamRow;
   /**
    * The one slot on screen, -1 for none; queueTransition replaces it and frees the old slot.
    */
   private static int[] activeIds;
   /**
    * Width of the cap cells of sheet 33; barHeight is their height and the height of the bars
    * above and below windows.
    */
   private static int borderInset;
   private static int barHeight;
   private static int topMargin;
   /**
    * Height of the HUD image plus gaps; message pages of mode 2 leave it free at the top.
    */
   private static int hudHeight;
   private static int hudGap;
   private static int borderWidth;
   private static int buttonTop;
   /**
    * Height of a soft-key label cell plus 2, the band at the bottom that windows leave free.
    */
   private static int softKeyBarHeight;
   private static int heightAboveSoftKeys;
   private static int rowInset;
   private static int rowWidth;
   private static int rowX;
   /**
    * Height of a menu row: the larger of the font height plus 4 and one pixel more than two bars.
    */
   private static int lineHeight;
   /**
    * (lineHeight - 6) / 2; drawFrame shortens the inner fill of framed rows by it.
    */
   private static int rowPadding;
   private static int arrowOffset;
   private static int arrowY;
   /**
    * Colours of drawArrow: the solid colour, then the two shades and the closing line of the
    * hollow arrow.
    */
   private static int[] shadeColors;
   private static int[] shadowColors;
   private static int[] lightColors;
   private static int[] lineColors;
   private static int[] frameColors;
   private static int[] buttonColors;
   private static int[] scrollbarColors;
   /**
    * Per screen row, the 16.16 progress at which that row of the curtain starts to close;
    * curtainRates holds how fast it closes. startApp fills both at random.
    */
   private static int[] curtainOffsets;
   private static int[] curtainRates;
   /**
    * Kind of each of the 12 slots: 0 free, 1 race view, 2 list, 3 option frame, 4 text input, 5
    * loading screen, 6 text pages, 7 table, 8 car setup, 9 season end, 10 next race. paintAction,
    * updateItem, onKeyPress and tryKeyAction switch on it.
    */
   private static final int[] actionTypes;
   /**
    * Per slot, the kind passed to handleCommand when the slot answers.
    */
   private static int[] itemIds;
   private static int messageId = -1;
   private static final int fontHeight;
   private static int focusTimer;
   private static int animTimer;
   private static final int[][] dirTable;
   /**
    * Steps each setting adds to the four factors, indexed by setting, then choice 0..2, then
    * factor; choice 1 adds nothing.
    */
   private static final int[][][] setupSteps;
   /**
    * Size of one step of each factor in 16.16.
    */
   private static final int[] setupStepSizes;
   /**
    * Choice 0..2 of each of the two settings, 1 being the middle.
    */
   private static int[] setupChoices;
   private static int scrollMin;
   private static int itemCount;
   private static int[] displayValues;
   private static int[] sortBuffer;
   /**
    * 0 draws the first loading screen with its image and bar, 1 the bar window used between menus
    * and races.
    */
   private static int loadingStyle;
   private static int pendingArg;
   /**
    * Whether the list draws image 1 above its rows, as the main menu does.
    */
   private static boolean hasSubtitle;
   /**
    * Rows of the list in use: texts, hints, enabled flags, the ids answered and icons (null for
    * plain text rows). These fields are shared, so one list exists at a time.
    */
   private static String[] itemTexts;
   private static String[] itemHints;
   private static boolean[] enabledFlags;
   private static int[] listIds;
   private static int[] itemIcons;
   /**
    * Selected row, not bounded; readers wrap it into 0..rows-1.
    */
   private static int listCursor;
   /**
    * First drawn row in 16.16, moving toward scrollOffsetFor at six rows a second.
    */
   private static int listScroll;
   /**
    * Rows that fit the list window, from layoutRows.
    */
   private static int visibleRows;
   /**
    * Title of the option frame, with titlePrefix and titleIcon drawn around it when titleIcon is
    * not -1.
    */
   private static String title;
   private static String titlePrefix;
   private static int titleIcon;
   /**
    * Per slot, the command the left [0] and right [1] soft key answer, -1 for none.
    */
   private static int[][] softKeyValues;
   /**
    * Per option frame, the slot drawn inside it, -1 for none; freeing the frame frees it too.
    */
   private static int[] contentSlot;
   /**
    * Pixel width the last title took, read by drawBox to fit the title bar.
    */
   private static int titleWidth;
   /**
    * Font ids of table rows: [0] plain, [1] the row marked in markFlags.
    */
   private static final int[] tableFonts;
   /**
    * Cell index of icon sheet 35, whose size iconWidth and iconHeight give; table cells and
    * two-part labels use it.
    */
   private static final int iconCell;
   private static final int iconWidth;
   private static final int iconHeight;
   private static int columnIndex;
   /**
    * Table row that tableScroll moves toward, in whole rows.
    */
   private static int scrollRow;
   /**
    * Table scroll position in 16.16 rows.
    */
   private static int tableScroll;
   private static int visibleTableRows;
   private static int columnCount;
   private static int tableRowCount;
   /**
    * Per column, anchor bits; 8 right-aligns the text.
    */
   private static int[] columnAlign;
   private static int[] columnX;
   private static int[] columnWidths;
   private static String[] columnTitles;
   private static String[][] cellTexts;
   /**
    * Per row, the index into tableFonts; 1 marks the player's row.
    */
   private static int[] markFlags;
   private static int[][] cellStyles;
   private static boolean needsLayout;
   /**
    * drawBox flags of the table window.
    */
   private static int tableFlags;
   private static int totalWidth;
   /**
    * Vertical clip of the table body; drawLabel keeps it while narrowing the horizontal clip to a
    * column.
    */
   private static int clipY;
   private static int clipHeight;
   /**
    * Set by layoutTable when the second column had to shrink; drawLabel then drops prefixes such
    * as "1. ".
    */
   private static boolean truncateLabels;
   private static String[] pageTitles;
   private static String[] pageBodies;
   private static int pageIndex;
   /**
    * Target scroll of the text page in 16.16 lines; scrollCurrent follows it at three lines a
    * second through updateScroll.
    */
   private static int scrollTarget;
   private static int scrollCurrent;
   private static int pageAlign;
   /**
    * Whether the page text is taller than its box, which narrows it to 108 pixels and draws a
    * scrollbar.
    */
   private static boolean hasScrollbar;
   private static int pageFlags;
   /**
    * 0 a full window, 1 a centred box, 2 a window above the soft keys, used for messages over the
    * race.
    */
   private static int pageMode;
   /**
    * Characters of keys 0..9 in multi-tap order, each ending with the digit itself.
    */
   private static final String[] digitChars;
   /**
    * Most characters the name input accepts.
    */
   private static int inputMaxLen;
   private static StringBuffer inputBuffer;
   /**
    * Index of the character being typed; a letter still cycling sits at this index.
    */
   private static int caretPosition;
   /**
    * Milliseconds until a cycling letter is accepted; 0 when none is cycling.
    */
   private static int holdTime;
   /**
    * Milliseconds of input time; its 200 ms bit blinks the caret.
    */
   private static int caretTimer;
   private static String inputHint;
   private static String titleText;
   /**
    * Scroll target of the next-race text in 16.16 lines; slidePos follows it at three lines a
    * second.
    */
   private static int slideTarget;
   private static int slidePos;
   private static int titleLines;
   /**
    * Whether the next-race text needs a scrollbar.
    */
   private static boolean hasSlider;
   private static int nextRaceFlags;
   /**
    * Frame of cell sheet 39 for the weather; rainShown adds frame 3 after it.
    */
   private static int weatherFrame;
   private static boolean rainShown;
   /**
    * Height of the next-race text frame, what is left after the insets and the weather line.
    */
   private static int nextRaceTextHeight;
   private static final int fontIndex;
   /**
    * Trophy by place minus one, capped at 3: places 1 to 3 use frames 0..2 of sheet 37, later
    * places frame 0 of sheet 38.
    */
   private static final int[] trophyCells;
   private static final int[] trophyFrames;
   private static String rankText;
   private static int trophyCell;
   private static int trophyFrame;
   private static int seasonEndFlags;
    /**
     * Type word that drawImage draws whole, like -1.
     */
    private static final int JPEG_SIGNATURE = -2555936;
    /**
     * Header word of a frame set stored as separately encoded frame images, which loadFrameSet
     * reads in chunks and drawFrame draws directly.
     */
    private static final int FRAME_BLOB = 1397772851;
    /**
     * Sound id to play on the next update, or -1; update clears it after trying.
     */
    private static int pendingSound = -1;

   static {
      // quarter sine wave in 16.16 fixed point
      int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
              23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
              44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
              58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
              65220, 65358, 65457, 65516, 65536};
      // Six sound slots, for sound ids 77..82.
      soundFormats = new byte[6];
      players = new Object[6];
      tableShorts = new short[0][];
      tableBytes = new byte[0][];
      frameSetInfo = new int[8];
      frameRects = new short[2][];
      frameChunkHeaders = new int[2][];
      frameImages = new Image[2][];
      // Grids per cell index 0, 1, 2, …, that is resource ids 29, 30, 31, …; the font sheets 29
      // and 30 are 15 columns by 11 rows of glyphs.
      cellRows = new int[]{11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      cellColumns = new int[]{15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9};
      // Six groups of 41 cell indices.
      cellInfo = new int[246];
      // Two rows per level, sky colours then background triples, as described at the field.
      trackScenery = new int[][]{{7439779, 11914728, 8033351}, {13, -36, 13107, 10, -16, 32768, 17, 0, 52428},
              {5731235, 7705798, 5668359}, {8, -50, 13107, 15, -12, 32768, 19, 0, 52428},
              {5995948, 10272492, 13151276}, {12, -30, 13107, 11, -9, 32768, 14, 0, 52428},
              {7439779, 11914728, 7582779}, {13, -36, 13107, 16, -14, 32768, 17, 0, 52428},
              {5995948, 10272492, 6582544}, {12, -44, 19660, 9, -18, 32768, 18, 0, 52428},
              {7439779, 11914728, 9672792}, {8, -30, 13107, 10, -18, 32768, 17, 0, 52428},
              {5731235, 7705798, 4668219}, {13, -38, 13107, 15, -16, 32768, 18, 0, 52428},
              {5995948, 10272492, 9082667}, {12, -50, 13107, 15, -12, 32768, 17, 0, 52428},
              {5731235, 7705798, 6126464}, {8, -40, 13107, 9, -14, 32768, 18, 0, 52428}, {3910612, 14412756, 5074208},
              {13, -44, 13107, 9, -16, 32768, 19, 0, 52428}, {5995948, 10272492, 5142279},
              {12, -54, 13107, 16, -12, 32768, 19, 0, 52428}, {5731235, 7705798, 11049546},
              {8, -32, 13107, 10, -14, 32768, 17, 0, 52428}, {5995948, 10272492, 4875802},
              {12, -58, 13107, 9, -20, 32768, 18, 0, 52428}, {5731235, 7705798, 5140519},
              {8, -48, 13107, 15, -12, 32768, 19, 0, 52428}, {7439779, 11914728, 7512072},
              {13, -40, 13107, 11, -10, 32768, 17, 0, 52428}, {5995948, 10272492, 7512072},
              {12, -56, 13107, 9, -22, 32768, 18, 0, 52428}, {5731235, 7705798, 3823154},
              {13, -36, 13107, 16, -12, 32768, 19, 0, 52428}, {5995948, 10272492, 7181124},
              {12, -62, 13107, 15, -20, 32768, 18, 0, 52428}, {7439779, 11914728, 4944695},
              {13, -42, 13107, 15, -14, 32768, 19, 0, 52428}};
      camera = new int[3];
      gridOrder = new int[]{2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
      bonuses = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
      gameRandom = new Random();
      // The order fixes each code's effect in handleKey: 0 finishes the race, 1 clears the unlock
      // flags, 2 to 7 set unlock flags and 8 moves a season to level 16.
      cheatCodes = new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND",
              "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
      cheatToggles = new boolean[0];
      // Nine progress counts, one for each entry in cheatCodes.
      cheatProgress = new int[9];
      shownCheat = -1;
      cursor = 0;
      eventTime = -1;
      musicId = -1;
      // Counting from class load, so a vibration within the first 200 ms is skipped.
      lastVibration = System.currentTimeMillis();
      vibrationGap = 200L;
      hudBoxColors = new int[]{16252928, 12911106, 16671073, 16532548, 7931141};
      // Command ring of 64 entries for queueCommand.
      loadQueue = new int[64];
      trackRandom = new Random();
      spriteSizes = new int[][]{{134663, 283690}, {79900, 84388}, {217256, 278303}, {231620, 96957}, {161595, 94264},
              {109525, 107730}};
      intCache = new int[0][];
      byteCache = new byte[2][];
      // 320 streaks in eight layers of 40.
      streakX = new int[320];
      streakY = new int[320];
      streakSpeeds = new int[8];
      streakColors = new int[8];
      fogOn = true;
      hashKeyHeld = true;
      // Index is the resource id, as openResource and readResourceBytes use it.
      resourcePaths = new String[]{"/a:3", "/a:5", "/b:0", "/c", "/d", "/e", "/f", "/a:6", "/g:3", "/g:6", "/g:0", "/g:1",
              "/g:2", "/g:4", "/g:5", "/g:7", "/g:8", "/g:9", "/g:10", "/g:11", "/h:6", "/h:5", "/h:0", "/h:8", "/i",
              "/j", "/k", "/l", "/m", "/n", "/o", "/h:2", "/a:0", "/a:1", "/h:7", "/a:2", "/a:4", "/p", "/q", "/r",
              "/s:10", "/s:11", "/s:12", "/s:13", "/s:14", "/s:25", "/s:26", "/s:27", "/s:28", "/s:29", "/s:20",
              "/s:21", "/s:22", "/s:23", "/s:24", "/s:0", "/s:1", "/s:2", "/s:3", "/s:4", "/s:15", "/s:16", "/s:17",
              "/s:18", "/s:19", "/s:5", "/s:6", "/s:7", "/s:8", "/s:9", "/t:1", "/t:0", "/b:2", "/b:1", "", "", "",
              "/u:1", "/v:0", "/v:1", "/v:2", "/w", "/u:0", "/x:0", "/x:1", "/x:2", "/x:3", "/x:4", "/x:5", "/x:6",
              "/x:7", "/x:8", "/y", "/z:0", "/z:1", "/z:2", "/z:3", "/z:4", "/z:5", "/z:6", "/z:7", "/z:8", "/0",
              "/1", "/h:3", "/h:4", "/2", "/3", "/4", "/5", "/6"};
      // Five languages, matching items 51..55 of the language list and the five string tables.
      languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
      playerName = "";
      // One entry per team 0..10.
      teamPalettes = new int[]{70, -1, -1, 70, 71, 70, -1, 71, 70, 70, 71};
      // rainChances, rainyFairChances, weatherWeights, trackMusic and aiSpeeds are parallel arrays
      // of 19 entries each; an entry added or removed in one must be matched in all five.
      rainChances = new int[]{25, 85, 0, 28, 14, 0, 0, 27, 20, 23, 20, 11, 24, 28, 10, 68, 25, 55, 0};
      rainyFairChances = new int[]{50, 50, 50, 40, 70, 50, 50, 80, 50, 55, 75, 40, 80, 55, 40, 50, 50, 75, 50};
      weatherWeights = new int[][]{{60, 20}, {70, 15}, {90, 5}, {70, 20}, {50, 20}, {40, 30}, {40, 30}, {75, 20}, {50, 25},
              {55, 25}, {60, 30}, {75, 15}, {75, 20}, {55, 25}, {60, 30}, {50, 20}, {50, 25}, {65, 25}, {0, 100}};
      trackMusic = new int[]{78, 79, 80, 81, 82, 78, 79, 80, 81, 82, 78, 79, 80, 81, 82, 78, 79, 80, 81};
      aiSpeeds = new int[]{63569, 62914, 63569, 62914, 61603, 62914, 64225, 63569, 64225, 62914, 63569, 64225, 62259, 64880,
              63569, 62914, 62914, 63569, 58982};
      random = new Random();
      mainMenuIds = new int[]{10, 12, 13, 14, 15};
      gameModeIds = new int[]{20, 22, 21};
      raceMenuIds = new int[]{5, 24, 12, 13, 40};
      raceMenuIdsWithoutRestart = new int[]{5, 12, 13, 40};
      optionIds = new int[]{35, 30, 33, 34};
      activeIds = new int[1];
      hudGap = 2;
      borderWidth = 4;
      buttonTop = 2;
      shadeColors = new int[]{16777215, 8300764, 6324400, 5929893};
      shadowColors = new int[]{5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6719675, 6324400, 7838155};
      lightColors = new int[]{6324400, 15658734, 16777215, 15921906, 14474460, 12303291, 6324400};
      lineColors = new int[]{8961006, 4478327, 4214896, 657930};
      frameColors = new int[]{5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788, 7838155, 5929893};
      int[] spareColors = {1664717, 1729735, 1794754, 1859774};
      buttonColors = new int[]{4214896, 5269391, 8300764, 8882055, 12895428, 15658734, 16777215, 14474460, 2175298};
      scrollbarColors = new int[]{5336724, 5534361, 5929893, 7574734, 16777215, 8098226};
      // Twelve screen slots, all free (type 0) at start.
      actionTypes = new int[12];
      itemIds = new int[12];
      fontHeight = textFont;
      dirTable = new int[][]{{-1, 1, 1, -1}, {1, 0, 0, 1}, {0, 1, 1, 0}, {-1, -1, -1, -1}};
      // Setting 0 at choice 0 adds {2, 1, -2, -1} steps, choice 2 the opposite; setting 1 moves by
      // single steps with other signs.
      setupSteps = new int[][][]{{{2, 1, -2, -1}, {0, 0, 0, 0}, {-2, -1, 2, 1}},
              {{1, -1, -1, 1}, {0, 0, 0, 0}, {-1, 1, 1, -1}}};
      // 0.02, 0.07, 0.06 and -0.07 in 16.16.
      setupStepSizes = new int[]{1310, 4587, 3932, -4587};
      setupChoices = new int[2];
      // One pair per slot, left and right soft key.
      softKeyValues = new int[12][2];
      contentSlot = new int[12];
      tableFonts = new int[]{74, 75};
      // iconCell is assigned inside this call's argument, so it holds ensureCell(35) before the next
      // line reads it for iconHeight; swapping these two lines would read it unset.
      iconWidth = cellWidth(iconCell = ensureCell(35));
      iconHeight = cellHeight(GameEngine.iconCell);
      int[] blackWhite = {0, 16777215};
      // Key 2 cycles A, B, C, then 2; key 0 a space then 0; key 1 period, comma, then 1.
      digitChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
      fontIndex = textFont;
      // Frames 0, 1 and 2 of sheet 37 for the first three places.
      trophyCells = new int[]{37, 37, 37, 38};
      trophyFrames = new int[]{0, 1, 2, 0};
   }

   public GameEngine() {
      instance = this;
   }

   public final void startApp() {
      // The first call builds the canvas and the layout; a later call, after a pause, only shows
      // and resumes it.
      if (canvas == null) {
         canvas = new GameScreen();
         // Every activeIds slot starts at -1, the value render checks before drawing an
         // actor, so a fresh slot draws nothing.
         int index = activeIds.length;

         while(--index >= 0) {
            activeIds[index] = -1;
         }

         // One curtain row per screen line, 160 in all.
         curtainOffsets = new int[160];
         curtainRates = new int[160];
         // The height of font 74 sets the top margin of windows.
         topMargin = getFontHeight(loadFont(74));
         // Cell sheet 33 holds the bar caps: its cell height is the bar height, its width the
         // inset.
         barHeight = cellHeight(ensureCell(33));
         borderInset = cellWidth(ensureCell(33));
         // Soft-key label cells of sheet 32 plus two pixels of gap.
         softKeyBarHeight = cellHeight(ensureCell(32)) + 2;
         // 160 is the same height the overlay fills in render; with softKeyBarHeight of 12 this
         // gives 148.
         heightAboveSoftKeys = 160 - softKeyBarHeight;
         // With a font height of 8 and a barHeight of 8 this is the larger of 12 and 17, so 17.
         lineHeight = maxValue(topMargin + 4, 1 + 2 * barHeight);
         // For a lineHeight of 17 this is 5.
         rowPadding = (lineHeight - 6) / 2;
         rowInset = 20 + borderInset / 2;
         // With borderInset 8, rowInset is 20 + 4 = 24 and rowWidth is 128 - 48 - 4 = 76; 128 is the
         // same width the overlay fills in render.
         rowWidth = 128 - 2 * rowInset - 4;
         rowX = rowInset + 2;
         // The car-setup arrows sit this far outside the row, and they are two thirds of a row
         // tall.
         arrowOffset = borderInset;
         arrowY = lineHeight / 3;

         // Each of the 160 curtain rows gets one value from each range, drawn from the shared
         // random generator, so the pattern differs from run to run.
         for(index = 0; index < 160; ++index) {
            // Offsets up to 0.2 stagger when rows start closing; rates from 1.25 to 3.0 set how
            // fast each closes.
            curtainOffsets[index] = randomRange(random, 0, 13107);
            curtainRates[index] = randomRange(random, 81920, 196608);
         }

         // This reads hudGap, which the static initialiser has already set to 2, so it must stay
         // after that assignment.
         hudHeight = getImageHeight(ensureImage(20)) + 2 + hudGap;
         // The order is fixed: the settings and strings (command 1), the menu resources, the pauses
         // and command 2 are queued, then the loading screen is shown, and only then is the canvas
         // shown and started, so the first frame already has a screen to draw.
         queueCommand(1);
         queueMenuResources();
         queuePauses(10);
         queueCommand(2);
         showLoading(0, 0);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
         // render draws nothing until this is 1, so it is set only after every loading phase,
         // screen change and canvas start has run; moving it earlier would let painting see
         // half-initialised state.
         appState = 1;
      } else {
         Display.getDisplay(this).setCurrent(canvas);
         canvas.resume();
      }
   }

   /**
    * Pausing and destroying reach the canvas only once startApp has created it.
    */
   public final void pauseApp() {
      if (canvas != null) {
         canvas.pause();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stop();
      }

   }

   /**
    * Paints the active slot, then the curtain while a transition with bit 1 runs, then the name of
    * a completed code over a black screen.
    */
   public static final void render(Graphics g) {
      if (appState == 1) {
         // One slot is on screen, so the loop runs once.
         for(int i = 0; i < 1; ++i) {
            if (activeIds[0] != -1) {
               paintAction(activeIds[0], g);
            }
         }

         // The curtain is drawn over the actor, before the overlay check, so an open overlay
         // covers it.
         if (isEventActive(1)) {
            drawCurtain(g, eventProgress());
         }

         if (isCheatShown()) {
            fillRect(g, 0, 0, 128, 160, 0);
            int index = shownCheat;
            // This inline list matches cheatCodes entry for entry and is indexed by shownCheat, so any
            // change to one list must be made in the other as well.
            StringBuffer buffer = new StringBuffer((new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP",
                    "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"})[index]);
            if (shownCheat < 0) {
               buffer.append(' ').append(cheatToggles[shownCheat] ? strings[0] : strings[1]);
            }

            g.setColor(16777215);
            // Anchor 65 centres the text on x 64 and moves it up by the font's baseline, 0 for the
            // bitmap fonts.
            drawString(loadFont(74), g, buffer.toString(), 64, 80, 65);
         }
      }

   }

    /**
     * Feeds each key to the nine code matchers, then passes it to the active slot unless a
     * transition is running.
     */
    public static final void handleKey(int key)
    {
        if (appState == 1)
        {
            // keyCode keeps the pressed key, because key is reused below for the digit each code
            // expects.
            int keyCode = key;
            int i = 9;
            while (--i >= 0)
            {
                // cheatProgress[i] is how far code i has been typed; each letter must arrive as the
                // digit of its phone key.
                char c = cheatCodes[i].charAt(cheatProgress[i]);
                // letter to the digit of its phone key
                key = c >= 87 ? 57
                      : ((c >= 80) ? 55 + (c - 80) / 4 : 50 + (c - 65) / 3);
                // For 'U' (85) the expected digit is 55 + 5 / 4 = 56, key 8; for 'F' (70) it is 50
                // + 5 / 3 = 51, key 3; 'W' and later letters give 57, key 9.
                if (key == keyCode)
                {
                    // When the last letter matches, the code takes effect and matching starts
                    // again from its first letter.
                    if (++cheatProgress[i] == cheatCodes[i].length())
                    {
                        cheatProgress[i] = 0;

                        if (i < 0)
                        {
                            cheatToggles[i] = !cheatToggles[i];
                            shownCheat = i;
                            cheatShowTime = 1000;
                            continue;
                        }


                        // FINISH ends a race of modes 8, 9 and 10 in stages 0..2 at once;
                        // resolveOrder estimates the times of cars still running.
                        if (mode == 8 || mode == 9 || mode == 10)
                        {
                            if (stage <= 2 && i == 0)
                            {
                                resolveOrder();
                            }
                        }

                        // ENDSEASON in a season race (mode 8, gameMode 2) sets level and lastLevel
                        // to 16 before finishing, so the result is recorded for level 16.
                        if (mode == 8 && stage <= 2 && i == 8
                                && gameMode == 2)
                        {
                            level = 16;
                            lastLevel = 16;
                            resolveOrder();
                        }

                        // Codes 1 to 7 change the unlock flags; 2 to 7 save the career afterwards,
                        // while code 1 replaces the arrays in memory.
                        if (i == 1)
                        {
                            clearUnlocks();
                        }

                        else if (i == 2)
                        {
                            unlocked[18] = 1;
                            saveCareer();
                        }

                        else if (i == 3)
                        {
                            // Unlocks 0 to 18, all 19 entries, before saving.
                            for (int j = 19; --j >= 0;)
                            {
                                unlocked[j] = 1;
                            }
                            saveCareer();
                        }

                        else if (i == 4)
                        {
                            unlocked[0] = 1;
                            saveCareer();
                        }

                        else if (i == 5)
                        {
                            unlocked[1] = 1;
                            saveCareer();
                        }

                        else if (i == 6)
                        {
                            unlocked[2] = 1;
                            saveCareer();
                        }

                        else if (i == 7)
                        {
                            unlocked[17] = 1;
                            saveCareer();
                        }
                    }
                }
                else
                {
                    // A mismatching key restarts this code from its first letter without counting
                    // itself as that letter.
                    cheatProgress[i] = 0;
                }

            }


            // Keys are dropped while any transition runs, since -1 shares a bit with every mask.
            if (!isEventActive(-1))
            {
                int count = 1;
                while (--count >= 0)
                {
                    if (activeIds[0] != -1)
                    {
                        onKeyPress(activeIds[0], keyCode);
                    }
                }
            }
        }
    }

    /**
     * Per frame: counts down the code display, advances a transition, updates the active slot and
     * plays a requested sound.
     */
    public static final void update()
    {
        // This countdown runs before the appState check.
        if (isCheatShown())
        {
            cheatShowTime -= GameScreen.getFrameDelay();
        }

        if (appState == 1)
        {
            // A transition ends when eventTime reaches 0. A fade-out then runs its command, which
            // for type 25 builds the next screen and starts its fade-in; a fade-in just stops.
            if (fadeMode != 0)
            {
                eventTime -= GameScreen.getFrameDelay();
                eventTime = maxValue(eventTime, 0);

                if (eventTime == 0)
                {
                    if (fadeMode == 2)
                    {
                        fadeMode = 0;
                        handleCommand(eventType, eventArg);
                    }
                    else
                    {
                        fadeMode = 0;
                    }
                }
            }


            int i = 1;
            while (--i >= 0)
            {
                if (activeIds[0] != -1)
                {
                    updateItem(activeIds[0]);
                }
            }




            if (pendingSound != -1)
            {
                // The requested sound plays once, and only when no music is playing or music is
                // off, and sound is on.
                if (musicId == -1 || !musicOn)
                {
                    if (soundOn)
                    {
                        playSound(loadSound(pendingSound), 1);
                    }
                }

                // The pending sound is cleared even when it was not played, so a request made
                // during loading with musicId set is dropped.
                pendingSound = -1;
            }
        }
    }

    /**
     * Passes soft key 0 (left) or 1 (right) to the active slot unless a transition is running;
     * break stops as soon as the slot took it.
     */
    public static final void handleSoftKey(int key)
    {
        if (appState == 1)
        {

            if (!isEventActive(-1))
            {
                int i = 1;

                while (--i >= 0)
                {
                    if (activeIds[0] == -1)
                    {
                        continue;
                    }

                    if (tryKeyAction(activeIds[0], key))
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts the index array keys so that values[keys[k]] ascends, swapping whenever an earlier
     * entry has the larger value; equal values may change order. keys {0, 1, 2} with values {30,
     * 10, 20} becomes {1, 2, 0}.
     */
    private static void sortByKey(int[] keys, int[] values)
    {
        int i = keys.length;
        while (--i >= 0)
        {
            int j = keys.length;
            while (--j > i)
            {
                if (values[keys[i]] > values[keys[j]])
                {
                    int tmp = keys[i];
                    keys[i] = keys[j];
                    keys[j] = tmp;
                }
            }
        }
    }


    // ═══════════════════════════════════════════════════════════
    // Graphics wrappers
    // ═══════════════════════════════════════════════════════════
    private static int blendColor(int color1, int color2, int blend)
    {
        // Keeps color1's alpha and interpolates each channel by blend in 16.16: 0 gives color1,
        // 65536 color2. White toward black at 32768 gives 0x7F7F7F.
        return color1 & 0xFF000000
               | lerp((color1 >> 16) & 0xFF, (color2 >> 16) & 0xFF, blend) << 16
               | lerp((color1 >> 8) & 0xFF, (color2 >> 8) & 0xFF, blend) << 8
               | lerp((color1 & 0xFF), (color2 & 0xFF), blend);
    }

    private static void drawRegion(Graphics graphics, Image image, int srcX,
                                   int srcY, int width, int height,
                                   int transform, int dstX, int dstY,
                                   int anchor)
    {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX,
                            dstY, anchor);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width,
                                 int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2,
                                 int y2, int color)
    {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    // ═══════════════════════════════════════════════════════════
    // Image loading
    // ═══════════════════════════════════════════════════════════
    private static final void loadImage(int slot, byte[] data, int offset,
                                        int length)
    {
        // Decodes the bytes into the slot, records the size and sets type -1, which makes
        // drawImage draw the image whole.
        int si = slot * 3;
        images[slot] = Image.createImage(data, 0, length);
        imageInfo[si + 1] = images[slot].getWidth();
        imageInfo[si + 2] = images[slot].getHeight();
        imageInfo[si + 0] = -1; // mark slot as occupied
    }

    // ═══════════════════════════════════════════════════════════
    // Allocate new image slot
    // ═══════════════════════════════════════════════════════════
    private static int allocImageSlot(int offset, byte[] templateData)
    {
        // Slots below 70 belong to fixed resource ids, so dynamic images go to 70 or above. The
        // first call finds no room, doubles imageInfo and images and takes slot 70; later calls
        // take the first empty slot from 70 on, doubling again when none is left.
        int i = 70;

        for (int limit = imageInfo.length / 3; limit != i && i < limit
                && imageInfo[0 + i * 3] != 0;)
        {
            i++;
        }

        int slot;

        if (i < imageInfo.length / 3)
        {
            slot = i;
        }
        else
        {
            int[] old = imageInfo;
            imageInfo = new int[imageInfo.length << 1];
            System.arraycopy(old, 0, imageInfo, 0,
                             Math.min(old.length, imageInfo.length));

            Image[] oldImages = images;
            images = new Image[images.length << 1];
            System.arraycopy(oldImages, 0, images, 0,
                             Math.min(oldImages.length, images.length));

            slot = i;
        }



        try
        {
            // The image file of resource 2 is read whole and templateData is copied over its bytes
            // from offset 41 onward before decoding; a 10-byte template replaces bytes 41 to 50.
            InputStream stream = openResource(2);

            byte[] buffer = readAllBytes(stream);

            // copy the given bytes into the template, ending at offset 41
            int srcPos = 41 + templateData.length;

            for (int i3 = templateData.length; --i3 >= 0;)
            {
                buffer[--srcPos] = templateData[i3];
            }

            loadImage(slot, buffer, 0, buffer.length);
            stream.close();
        }
        catch (Exception ignored) {}

        // The slot is returned even when loading failed; it then stays empty, with type 0.
        return slot;
    }

    private static final void loadImageFromStream(int slot, int resId)
    {
        try
        {
            InputStream stream = openResource(resId);
            // The first four bytes are read as an int to record them, then written back ahead of
            // the rest so the decoder receives the complete file.
            int classId = readInt32(stream);
            imageInfo[0 + slot * 3] = classId;

            byte[] header = new byte[4];
            header[0] = (byte) (classId >> 24);
            header[1] = (byte) ((classId >> 16) & 255);
            header[2] = (byte) ((classId >> 8) & 255);
            header[3] = (byte) (classId & 255);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            byte[] buf = new byte[256];


            int len;
            while ((len = stream.read(buf, 0, buf.length)) > 0)
            {
                out.write(buf, 0, len);
            }

            byte[] imageData = out.toByteArray();
            loadImage(slot, imageData, 0, imageData.length);

            stream.close();
        }
        catch (Exception ignored) {}
    }

    // ═══════════════════════════════════════════════════════════
    // Image management
    // ═══════════════════════════════════════════════════════════
    private static void unloadImage(int slot)
    {
        if (slot != -1)
        {
            imageInfo[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    private static int getImageWidth(int slot)
    {
        return imageInfo[1 + slot * 3];
    }

    private static int getImageHeight(int slot)
    {
        return imageInfo[2 + slot * 3];
    }

    private static void drawImage(int slot, Graphics g, int x, int y, int anchor)
    {
        int si = slot * 3;

        // Slots typed -1, with a PNG signature or JPEG_SIGNATURE are drawn whole; any other type
        // is drawn through drawRegion at the size stored in imageInfo.
        if (imageInfo[si + 0] != -1991225785 && imageInfo[si + 0] != JPEG_SIGNATURE
                && imageInfo[si + 0] != -1)
        {
            drawImageRegion(slot, g, 0, 0, imageInfo[si + 1],
                            imageInfo[si + 2], x, y, anchor);
        }
        else
        {
            g.drawImage(images[slot], x, y, anchor);
        }
    }

    private static void drawImageRegion(int slot, Graphics g, int srcX, int srcY,
                                        int w, int h, int dstX, int dstY, int anchor)
    {
        drawRegion(g, images[slot], srcX, srcY, w, h, 0, dstX, dstY,
                   anchor);
    }

    private static int ensureImage(int slot)
    {
        // These image slots equal their resource ids, so the slot doubles as the id to load.
        if (imageInfo[0 + slot * 3] == 0)
        {
            loadImageFromStream(slot, slot);
        }
        return slot;
    }

    // ═══════════════════════════════════════════════════════════
    // Font functions
    // ═══════════════════════════════════════════════════════════
    private static void initBitmapFont(int font, int resId, int charSpacing,
                                       int lineSpacing, int baseline,
                                       byte[] widthTable, byte[] charMap)
    {
        // The glyph sheet's cell index is resId - 29, so font 74, built from sheet 29, uses cell
        // index 0.
        fontInfo[font + 3] = charSpacing;
        fontInfo[font + 6] = lineSpacing;
        fontInfo[font + 9] = 0;

        fontWidths[font] = widthTable;
        fontCharMaps[font] = charMap;
        int imgSlot;
        loadCells(imgSlot = resId - 29, resId);
        fontInfo[font + 12] = imgSlot;
        fontInfo[font + 0] = -2; // type: custom bitmap font
    }

    private static final int getSpaceWidth(int slot)
    {
        // A bitmap font without a width table advances by its cell width; other types report 0.
        if (fontInfo[slot + 0] == -2)
        {
            return cellWidth(fontInfo[slot + 12]);
        }
        return 0;
    }

    public static final int getStringWidth(int font, String s)
    {
        if (fontInfo[font + 0] == -1)
        {
            return fonts[font].stringWidth(s);
        }

        int width = 0;

        if (fontWidths[font] == null)
        {
            width = s.length() * getSpaceWidth(font);
        }
        else
        {
            // n glyphs have n - 1 gaps of the font's spacing: "AB" with widths 5 and 6 and spacing
            // -1 measures 10.
            width = (s.length() - 1) * fontInfo[font + 3];

            for (int i = s.length(); --i >= 0;)
            {
                char c = s.charAt(i);
                width += getCharWidth(font, c);
            }
        }

        return width;
    }

    public static final int getCharWidth(int slot, char ch)
    {
        if (fontInfo[slot + 0] == -1)
        {
            return fonts[slot].charWidth(ch);
        }

        if (fontWidths[slot] == null)
        {
            return getSpaceWidth(slot);
        }

        // Characters the map does not cover have width 0, and drawString skips them.
        int idx = getGlyphIndex(slot, ch);

        if (idx != -1)
        {
            return fontWidths[slot][idx];
        }
        return 0;
    }

    private static int getFontHeight(int font)
    {
        if (fontInfo[font + 0] == -1)
        {
            return fonts[font].getHeight();
        }

        // A bitmap font is as tall as its cells; a font not yet loaded reports 0.
        if (fontInfo[font + 0] == -2)
        {
            return cellHeight(fontInfo[font + 12]);
        }
        return 0;
    }

    private static int getFontLineHeight(int font)
    {
        // Fonts 74 and 75 have line spacing -1, so their lines sit one pixel closer than the cell
        // height.
        return getFontHeight(font) + fontInfo[font + 6];
    }

    public static final int getFontSpacing(int slot)
    {
        return fontInfo[slot + 3];
    }

    private static final int getGlyphIndex(int font, char ch)
    {
        // Glyph numbers count from the space character: without a map, 'A' (65) is glyph 33. A map
        // byte is read unsigned, so values 128..255 stay positive.
        int adjusted = ch - 32;

        if (fontCharMaps[font] != null)
        {
            if (adjusted < 0 || adjusted >= (fontCharMaps[font]).length)
            {
                return -1;
            }
            return fontCharMaps[font][adjusted] & 0xFF;
        }
        if (adjusted >= 0)
        {
            return adjusted;
        }
        return -1;
    }

    /**
     * Moves x and y so the text's top-left corner lands where the anchor asks, then draws glyph by
     * glyph, skipping characters without a glyph.
     */
    public static final void drawString(int font, Graphics g, String s, int x, int y, int anchor)
    {
        if ((anchor & 8) != 0) // right-aligned
        {
            x -= getStringWidth(font, s);
        }
        else if ((anchor & 1) != 0) // center-x
        {
            x -= getStringWidth(font, s) >> 1;
        }

        if ((anchor & 32) != 0) // bottom
        {
            y -= getFontHeight(font);
        }
        else if ((anchor & 64) != 0) // baseline
        {
            y -= fontInfo[font + 9];
        }
        else if ((anchor & 2) != 0) // center-y
        {
            y -= getFontHeight(font) >> 1;
        }

        int length = s.length();

        for (int i = 0; i < length; i++)
        {
            char ch = s.charAt(i);
            int glyphIndex;

            if ((glyphIndex = getGlyphIndex(font, ch)) != -1)
            {
                // Bitmap glyphs are cells of the sheet; other font types draw glyphs as frames of
                // a frame set and advance by spacing plus the glyph width.
                if (fontInfo[font + 0] == -2) // custom bitmap font
                {
                    drawCell(fontInfo[font + 12], g, glyphIndex, x, y);
                    x += getCharWidth(font, ch) + fontInfo[font + 3];
                }
                else
                {
                    drawFrame(fontInfo[font + 12], g, glyphIndex, x, y);
                    x += fontInfo[font + 3];

                    if (fontWidths[font] == null)
                    {
                        x += getSpaceWidth(font);
                    }
                    else
                    {
                        x += fontWidths[font][glyphIndex];
                    }
                }
            }
        }
    }

    /**
     * Font ids 74, 75 and 76 become font indices 0, 1 and 2. A font is built once; later calls
     * only return the index.
     */
    public static final int loadFont(int fontId)
    {
        int fontIdx = fontId - 74;

        if (fontInfo[fontIdx + 0] == 0)
        {
            int resId = fontId;

            try
            {
                InputStream stream;

                // Only when openResource finds nothing under the font id is the font built from
                // its sheet, width table and character map; fonts 74 and 75 share tables 103 and
                // 102, font 76 uses 105 and 104.
                if ((stream = openResource(resId)) != null)
                {
                    stream.close();
                }
                else
                {
                    if (resId == 74)
                    {
                        initBitmapFont(fontIdx, 29, 0, -1, 0,
                            readResourceBytes(103)
                            , readResourceBytes(102));
                    }

                    else if (resId == 75)
                    {
                        initBitmapFont(fontIdx, 30, 0, -1, 0,
                            readResourceBytes(103)
                            , readResourceBytes(102));
                    }

                    else if (resId == 76)
                    {
                        initBitmapFont(fontIdx, 31, -1, 0, 0,
                            readResourceBytes(105)
                            , readResourceBytes(104));
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return fontIdx;
    }

    private static int readInt32(InputStream stream) throws IOException
    {
        // Big-endian, the byte order DataInputStream.readInt uses.
        return (stream.read() & 0xFF) << 24
               | (stream.read() & 0xFF) << 16
               | (stream.read() & 0xFF) << 8
               | (stream.read() & 0xFF);
    }

    public static final String getString(int index)
    {
        return strings[index];
    }

    // ═══════════════════════════════════════════════════════════
    // END Font functions
    // ═══════════════════════════════════════════════════════════

    // ═══════════════════════════════════════════════════════════
    // Fixed-point math (16.16)
    // ═══════════════════════════════════════════════════════════
    public static final int fixedMul(int a, int b)
    {
        // 16.16 product through a long: 1.5 (98304) times 2.0 (131072) gives 3.0 (196608).
        return (int) ((long) a * b >> 16);
    }

    private static int fixedSquare(int a)
    {
        // 16.16 square; slideOffset uses it to ease a slide. 0.5 squared is 0.25 (16384).
        return (int) ((long) a * a >> 16);
    }

    public static final int fixedDiv(int a, int b)
    {
        // 16.16 quotient with the dividend widened before the shift: 1.0 / 2.0 gives 32768. A
        // divisor of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int lerp(int a, int b, int t)
    {
        // Goes from a at t = 0 to b at t = 65536: lerp(10, 20, 32768) is 15.
        return a + (int) ((long) (b - a) * t >> 16);
    }

    // ═══════════════════════════════════════════════════════════
    // Sound
    // ═══════════════════════════════════════════════════════════
    private static final void createPlayer(int slot, int resId, String contentType)
    {
        // If creating the player fails, the slot keeps what it held.
        try
        {
            Player player = Manager.createPlayer(openResource(resId), contentType);
            players[slot] = player;
        }
        catch (Exception ignored) {}
    }

    private static void playSound(int slot, int loopCount)
    {
        try
        {
            // Starting a different slot clears currentPlayer first; the player it named is not
            // stopped here.
            if (currentPlayer >= 0 && players[currentPlayer] != null
                    && slot != currentPlayer)
            {
                currentPlayer = -1;
            }

            // Each step is tried on its own, so a player that rejects stop or setLoopCount is
            // still started; a loop count of -1, as the music uses, loops without end.
            try
            {
                ((Player) players[slot]).stop();
            }
            catch (Exception ignored) {}

            try
            {
                ((Player) players[slot]).setLoopCount(loopCount);
            }
            catch (Exception ignored) {}

            ((Player) players[slot]).start();
            currentPlayer = slot;
        }
        catch (Exception ignored) {}
    }

    private static void stopSound(int slot)
    {
        if (players[slot] != null)
        {
            try
            {
                ((Player) players[slot]).stop();
            }
            catch (Exception ignored) {}
        }

        if (currentPlayer == slot)
        {
            currentPlayer = -1;
        }
    }

    public static final void stopAllSounds()
    {
        // Six slots, for sound ids 77..82.
        int i = 6;
        while (--i >= 0)
        {
            stopSound(i);
        }
    }

    private static int loadSound(int soundId)
    {
        // Sound ids start at 77. The file's first int decides the content type; that stream is
        // closed and the player opens the resource again from its start.
        int slot = soundId - 77;

        if (soundFormats[slot] == 0)
        {
            try
            {
                InputStream stream = openResource(soundId);
                // the file's header decides the player type
                int magic = new DataInputStream(stream).readInt();
                int format = magic == 1297377380 ? 1
                             : magic == 1380533830 ? 4
                             : magic == 589381965 ? 6 : 0;
                stream.close();

                if (format == 1)
                {
                    createPlayer(slot, soundId, "audio/midi");
                }
                else if (format == 4)
                {
                    createPlayer(slot, soundId, "audio/x-wav");
                }
                else if (format == 6)
                {
                    createPlayer(slot, soundId, "audio/amr");
                }

                // An unrecognised header stores 0, so the next call reads the header again.
                soundFormats[slot] = (byte) format;
            }
            catch (Exception ignored) {}
        }
        return slot;
    }

    private static void unloadSound(int soundId)
    {
        int slot = soundId - 77;

        // Releases the player fully and clears the slot, so loadSound builds a new player next
        // time.
        if (players[slot] != null)
        {
            try
            {
                Player player = (Player) players[slot];
                player.stop();
                player.deallocate();
                player.close();
            }
            catch (Exception ignored) {}
        }

        players[slot] = null;
        soundFormats[slot] = 0;
    }

    // ═══════════════════════════════════════════════════════════
    // Data tables
    // ═══════════════════════════════════════════════════════════
    private static int loadTable(int resId)
    {
        // Table format: a count n and a byte count m as unsigned shorts, then 2n unsigned shorts
        // and m bytes.
        int slot = resId - 74;

        if (tableShorts[slot] == null)
        {
            try
            {
                InputStream stream = openResource(resId);
                DataInputStream data = new DataInputStream(stream);
                tableShorts[slot] = new short[data.readUnsignedShort() << 1];
                tableBytes[slot] = new byte[data.readUnsignedShort()];

                for (int i = 0; i < tableShorts[slot].length; i++)
                {
                    tableShorts[slot][i] = (short) data.readUnsignedShort();
                }

                data.readFully(tableBytes[slot]);
                stream.close();
            }
            catch (Exception ignored) {}
        }
        return slot;
    }

    // ═══════════════════════════════════════════════════════════
    // Frame sets
    // ═══════════════════════════════════════════════════════════
    private static final void readFrameChunk(int set, DataInputStream stream,
                                             int count) throws IOException
    {
        // Each call appends count frames to the set; the old arrays are copied into longer ones,
        // so frame k always sits at row k * 4 of frameRects.
        int imageCount = frameImages[set] != null ? frameImages[set].length : 0;
        int rectCount = frameRects[set] != null ? frameRects[set].length : 0;
        int chunkCount = frameChunkHeaders[set] != null ? frameChunkHeaders[set].length : 0;

        if (frameImages[set] == null)
        {
            frameImages[set] = new Image[count];
            frameRects[set] = new short[count << 2];
            frameChunkHeaders[set] = new int[1];
        }
        else
        {
            Image[] newImages = new Image[imageCount + count];
            System.arraycopy(frameImages[set], 0, newImages, 0, imageCount);
            frameImages[set] = newImages;

            short[] newRows = new short[rectCount + (count << 2)];
            System.arraycopy(frameRects[set], 0, newRows, 0, rectCount);
            frameRects[set] = newRows;

            int[] newChunks = new int[chunkCount + 1];
            System.arraycopy(frameChunkHeaders[set], 0, newChunks, 0, chunkCount);
            frameChunkHeaders[set] = newChunks;
        }

        // Each chunk starts with one int, kept per chunk.
        frameChunkHeaders[set][chunkCount] = stream.readInt();

        // each frame: [width][height][offsetX][offsetY]
        for (int i = 0; i < count; i++)
        {
            // Offsets are signed bytes, -128..127, subtracted from the drawing position.
            frameRects[set][rectCount + (i << 2) + 2] = stream.readByte();
            frameRects[set][rectCount + (i << 2) + 3] = stream.readByte();

            // Each frame's image data is length-prefixed and decoded on its own.
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            frameImages[set][imageCount + i] = Image.createImage(data, 0, data.length);

            // Width and height come from the decoded image, not from the file.
            frameRects[set][rectCount + (i << 2)]
                = (short) frameImages[set][imageCount + i].getWidth();
            frameRects[set][rectCount + (i << 2) + 1]
                = (short) frameImages[set][imageCount + i].getHeight();
        }
    }

    private static void drawFrame(int set, Graphics g, int frame, int x, int y)
    {
        // Blob sets are drawn untransformed at the point minus the frame's offsets, with anchor
        // 20, TOP | LEFT; other sets go through drawFrameTransformed.
        if (frameSetInfo[0 + (set << 2)] == FRAME_BLOB)
        {
            int left = x - frameRects[set][(frame << 2) + 2];
            int top = y - frameRects[set][(frame << 2) + 3];
            g.drawImage(frameImages[set][frame], left, top, 20);
            return;
        }

        drawFrameTransformed(set, g, frame, x, y, 0);
    }

    private static void drawFrameTransformed(int set, Graphics g, int frame,
                                             int x, int y, int transform)
    {
        short offsetX = frameRects[set][(frame << 2) + 2];
        short offsetY = frameRects[set][(frame << 2) + 3];

        // The offset is recomputed for the transform; for the horizontal mirror (2) it is measured
        // from the set's right edge. With set width 40, frame width 10 and offsetX 3, dx is -(40 -
        // 10 + 3) = -33, so the frame lands 33 pixels right of x.
        int dx;
        switch (transform)
        {
            case 2:
            case 3:
                dx = -(frameSetInfo[1 + (set << 2)] - frameRects[set][frame << 2] + offsetX);
                break;
            case 4:
            case 6:
                dx = offsetY;
                break;
            case 5:
            case 7:
                dx = -(frameSetInfo[2 + (set << 2)] - frameRects[set][(frame << 2) + 1] + offsetY);
                break;
            default:
                dx = offsetX;
                break;
        }

        int left = x - dx;

        // Vertical offsets follow the same rule: flips about the horizontal axis (1, 3) measure
        // from the set's bottom, and quarter turns (4 to 7) swap the axes.
        int dy;
        switch (transform)
        {
            case 1:
            case 3:
                dy = -(frameSetInfo[2 + (set << 2)] - frameRects[set][(frame << 2) + 1] + offsetY);
                break;
            case 4:
            case 5:
                dy = offsetX;
                break;
            case 6:
            case 7:
                dy = -(frameSetInfo[1 + (set << 2)] - frameRects[set][frame << 2] + offsetX);
                break;
            default:
                dy = offsetY;
                break;
        }

        drawRegion(g, frameImages[set][frame], 0, 0,
                   frameImages[set][frame].getWidth(),
                   frameImages[set][frame].getHeight(),
                   transform, left, y - dy, 20);
    }

    private static int getFrameSetWidth(int set)
    {
        return frameSetInfo[1 + (set << 2)];
    }

    private static int getFrameSetHeight(int set)
    {
        return frameSetInfo[2 + (set << 2)];
    }

    private static int loadFrameSet(int resId)
    {
        // Frame set ids start at 72, and each set owns four ints in frameSetInfo from set * 4.
        int set = resId - 72;

        // A zero header marks an unloaded set; a header other than FRAME_BLOB is stored, but no
        // frames are read for it.
        if (frameSetInfo[0 + (set << 2)] == 0)
        {
            try
            {
                InputStream stream = openResource(resId);
                try
                {
                    frameSetInfo[0 + (set << 2)] = readInt32(stream);

                    if (frameSetInfo[0 + (set << 2)] == FRAME_BLOB)
                    {
                        DataInputStream data = new DataInputStream(stream);
                        // Every chunk holds the same number of frames, given once in the header,
                        // followed by the set's width and height.
                        int framesPerChunk = data.readUnsignedShort();
                        frameSetInfo[1 + (set << 2)] = data.readUnsignedShort();
                        frameSetInfo[2 + (set << 2)] = data.readUnsignedShort();

                        // Chunks follow while the next int is the chunk marker. At the end of the
                        // stream readInt throws, and the outer catch absorbs it after the finally
                        // has closed the stream.
                        while (data.readInt() == 1178878292)
                        {
                            readFrameChunk(set, data, framesPerChunk);
                        }
                    }
                }
                finally
                {
                    stream.close();
                }
            }
            catch (Exception ignored) {}
        }
        return set;
    }

    /**
     * Smallest index at or after n of any character of charSet, or -1: indexOfAny("a,b c", " ,",
     * 0) is 1.
     */
    public static final int indexOfAny(String s, String charSet, int n) {
        int i = s.length();
        int j = charSet.length();
        while (--j >= 0) {
            int k;
            if ((k = s.indexOf(charSet.charAt(j), n)) >= 0) {
                i = Math.min(k, i);
            }
        }

        if (i < s.length())
            return i;
        return -1;
    }

    /**
     * Replaces every occurrence from left to right; replacement text is not searched again, so
     * replacing "a" with "aa" ends.
     */
    private static String replaceAll(String s, String s1, String s2) {
        int i;
        if ((i = s.indexOf(s1)) < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, i)).append(s2).append(replaceAll(s.substring(i + s1.length()), s1, s2))
                .toString();
    }

    /**
     * Pads with zeros to two characters: "5" gives "05", and longer strings come back unchanged.
     */
    private static String padLeft(String s, int i, char c) {
        StringBuffer stringbuffer = new StringBuffer(2);
        int j = 2 - s.length();
        while (--j >= 0)
            stringbuffer.append('0');

        return stringbuffer.append(s).toString();
    }

    /**
     * Turns "%%" into "%" first, then puts s1 for "%1": formatText("Best: %1", "01:02.03") gives
     * "Best: 01:02.03".
     */
    private static String formatText(String s, String s1) {
        return replaceAll(replaceAll(s, "%%", "%"), "%1", s1);
    }

    /**
     * Reads the sheet's frame count from the file's first int, then loads the same file as image
     * slot id. Cells are the image divided by the grid: a 64 by 32 image in 4 columns and 2 rows
     * has 16 by 16 cells.
     */
    private static final void loadCells(int index, int id) {
        try {
            InputStream inputStream = openResource(id);
            int nFrames = readInt32(inputStream);
            cellInfo[index + 0] = nFrames;
            inputStream.close();
            loadImageFromStream(id, id);
            int cols = cellColumns[index];
            int rows = cellRows[index];
            cellInfo[index + 205] = id;
            cellInfo[index + 41] = cols;
            cellInfo[index + 82] = rows;
            cellInfo[index + 123] = getImageWidth(id) / cols;
            cellInfo[index + 164] = getImageHeight(id) / rows;
        } catch (Exception e) {
            return;
        }
    }

    private static void clearCell(int index) {
        // Zeroing the frame count lets ensureCell load the sheet again.
        cellInfo[index + 0] = 0;
        unloadImage(cellInfo[index + 205]);
    }

    private static int cellWidth(int index) {
        return cellInfo[index + 123];
    }

    private static int cellHeight(int index) {
        return cellInfo[index + 164];
    }

    private static void drawCell(int index, Graphics graphics, int col, int cx, int cy) {
        // Frames run row by row: with 4 columns, frame 5 is column 1 of row 1.
        int srcX = (col % cellInfo[index + 41]) * cellInfo[index + 123];
        int srcY = (col / cellInfo[index + 41]) * cellInfo[index + 164];
        drawImageRegion(cellInfo[index + 205], graphics, srcX, srcY, cellInfo[index + 123], cellInfo[index + 164], cx, cy, 20);
    }

    /**
     * Cell ids start at 29; the returned cell index is what the other cell functions take.
     */
    private static int ensureCell(int id) {
        int i = id - 29;
        if (cellInfo[i + 0] == 0) {
            loadCells(i, id);
        }
        return i;
    }

    /**
     * Picks image 3, 4, 5 or 6 from the image id of the level's third background layer (19, 18, 17
     * or any other); the cockpit draws it in two small strips.
     */
    private static int mirrorImage(int i) {
        int j;
        if ((j = trackScenery[(i << 1) + 1][6]) == 19)
            return 3;
        if (j == 18)
            return 4;
        if (j == 17)
            return 5;
        
        return 6;
    }

    private static int[] backgroundLayers(int i) {
        return trackScenery[(i << 1) + 1];
    }

    /**
     * Centreline drift at the camera: straight between curve points of equal curvature, otherwise
     * summed as loadLevelData does, from the segment start with the curvature at z plus that at
     * the start. Each completed lap adds a whole lap's drift, so the value keeps growing across
     * laps; the result is scaled by 48 for the background scroll.
     */
    private static int getTrackOffset() {
        int z = camera[2];
        int lap = lapOf(z);
        int wrapped = modPositive(z, trackLength);
        int seg = findSegment(wrapped, actors[0].segmentHint);
        int centerX;
        if (curvatures[seg] == curvatures[(seg + 1)]) {
            centerX = mapRange(curvePointZ[seg],
                         curvePointZ[(seg + 1)],
                         curvePointX[seg],
                         curvePointX[(seg + 1)],
                         wrapped);
        } else {
            int drift = fixedMul(fixedMul(6553, wrapped - curvePointZ[seg]),
                            mapRange(curvePointZ[seg],
                                curvePointZ[(seg + 1)],
                                curvatures[seg],
                                curvatures[(seg + 1)],
                                wrapped) + curvatures[seg]);
            centerX = curvePointX[seg] - drift;
        }

        return 48 * (centerX + lap * curvePointX[curvePointCount - 1]);
    }

    /**
     * A running shake is replaced only by a stronger one; a new shake lasts 100 ms. A magnitude of
     * 0 or below is ignored.
     */
    public static final void startShake(int shakeType, int magnitude) {
        if (magnitude <= 0) {
            return;
        }
        if (shakeTime <= 0 || magnitude > shakeMagnitude) {
            shakeTime = 100;
            shakeMagnitude = magnitude;
        }
    }

    /**
     * Perspective with a focal length of 48 pixels (3145728 is 48.0): a point one unit right and
     * two ahead lands at 64 + 24 = 88. Heights go up the screen, hence the minus. Depth 0 makes
     * fixedDiv divide by zero, so callers keep points ahead of the camera.
     */
    private static void projectPoint(int[] out3, int[] in3) {
        int depth = in3[2] - camera[2];
        out3[0] = screenCenterX + (fixedMul(3145728, fixedDiv(in3[0] - camera[0], depth)) >> 16);
        out3[1] = screenCenterY - (fixedMul(3145728, fixedDiv(in3[1] - camera[1], depth)) >> 16);
    }

    /**
     * The same projection as projectPoint, for the x coordinate alone; projectY does the y
     * coordinate.
     */
    private static int projectX(int lateral, int z) {
        int depth = z - camera[2];
        return screenCenterX + (fixedMul(3145728, fixedDiv(lateral - camera[0], depth)) >> 16);
    }

    private static int projectY(int height, int z) {
        int depth = z - camera[2];
        return screenCenterY - (fixedMul(3145728, fixedDiv(height - camera[1], depth)) >> 16);
    }

    private static void updateCamera(Racer racer) {
        // The centre starts again from 64, 80 every frame, so shake offsets do not add up.
        screenCenterY = 80;
        screenCenterX = 64;

        int[] out = new int[2];
        int[] in = new int[3];
        in[0] = racer.lateral;
        in[1] = racer.height;
        in[2] = racer.trackPos + 65536;
        projectPoint(out, in);

        if (shakeTime > 0) {
            shakeTime -= GameScreen.getFrameDelay();
            screenCenterY += randomRange(random, -shakeMagnitude, shakeMagnitude);
            screenCenterX += randomRange(random, -shakeMagnitude, shakeMagnitude);
        }
    }

    /**
     * 0 is open from the start, 1 needs any of tracks 0..17, and other values need flag 18.
     */
    private static boolean hasUnlocked(int requirement) {
        if (requirement == 0) {
            return true;
        }
        if (requirement == 1) {
            for (int i = 18; --i >= 0;) {
                if (unlocked[i] == 1) {
                    return true;
                }
            }
            return false;
        }
        if (unlocked[18] == 1) {
            return true;
        }
        return false;
    }

    private static int getPlayerTeam() {
        return cars[0].driver.team;
    }

    /**
     * Time left below the best time: 0 with no best time, -1 when elapsed is not faster, otherwise
     * the difference. A best of 60000 and 58000 elapsed give 2000.
     */
    private static int remainingTime(int levelIdx, int elapsed) {
        if (bestTimes[levelIdx] == 0)
            return 0;
        if (bestTimes[levelIdx] <= elapsed)
            return -1;
        
        return bestTimes[levelIdx] - elapsed;
    }

    private static void resetCareer() {
        // A new career starts at level 0 with fresh weather and setup, is saved, and continues
        // with the name entry.
        gameMode = 2;
        level = 0;
        lastLevel = 0;
        paused = false;

        chooseWeather(level);
        resetCarSetup();
        saveCareer();

        showNameEntry();
    }

    private static void showNameEntry() {
        // Each show function sets mode and fades to the builder screen whose id it passes.
        mode = 1;
        showScreen(25, 265, 12);
    }

    private static void showTeams() {
        mode = 2;
        showScreen(25, 269, 12);
    }

    private static void showTracks() {
        mode = 3;
        showScreen(25, 266, 12);
    }

    private static void showNextRace() {
        mode = 4;
        showScreen(25, 267, 12);
    }

    private static void showCarSetup() {
        mode = 5;
        showScreen(25, 268, 12);
    }

    private static void showQualifyingResult() {
        // Straight after the qualifying race (mode 9) the menu music restarts and the short mask 2
        // is used; tableTransition passes the mask on to the builder.
        if (mode == 9) {
            selectMusic(77);
            showScreen(25, 272, 2);
            tableTransition = 2;
        } else {
            showScreen(25, 272, 12);
            tableTransition = 12;
        }
        mode = 11;
    }

    private static void showRaceResult() {
        if (mode == 8) {
            selectMusic(77);
            showScreen(25, 273, 2);
            tableTransition = 2;
        } else {
            showScreen(25, 273, 12);
            tableTransition = 12;
        }
        mode = 12;
    }

    private static void showStandings() {
        mode = 13;
        showScreen(25, 274, 12);
    }

    private static void showTeamStandings() {
        mode = 14;
        showScreen(25, 275, 12);
    }

    private static void initOpponents() {
        cars = new Racer[22];
        drivers = new Racer[22];
        order = new int[22];

        // Car i gets a top-speed factor of (111 - i) / 100, from 1.11 for car 0 down to 0.90 for
        // car 21.
        for (int i = 0; i < 22; i++) {
            cars[i] = new Racer();
            cars[i].configure((111 - i << 16) / 100, 65536, 65536, 65536, 786432);
            drivers[i] = new Racer();

            if (i == 0) {
                drivers[i].attach(0, cars[i], playerName, playerTeam);
                continue;
            }
            // The player takes the second seat of their team, and computer drivers before that
            // seat shift down by one. For team 3, cars 1..7 get drivers 0..6, cars 8..21 keep
            // their index, and driver 7 is left out.
            int idx = (i / 2) <= playerTeam ? i - 1 : i;
            drivers[i].attach(1, cars[i], Racer.driverName(idx), idx / 2);
        }

        initOrder();
    }

    private static void initOrder() {
        // Built the same way from gridOrder, so the values are a permutation of 0..21.
        for (int i = 0; i < 22; i++) {
            if (i == 0) {
                order[i] = gridOrder[2 * playerTeam + 1];
                continue;
            }
            int idx = (i / 2) <= playerTeam ? i - 1 : i;
            order[i] = gridOrder[idx];
        }

        // The value 0 is then removed and put at the end; as startGame places car order[i] in slot
        // i, car 0, the player, starts from the last grid slot.
        int i = 0;
        for (; order[i] != 0; i++);

        for (; i < order.length - 1; i++) {
            order[i] = order[i + 1];
        }

        order[order.length - 1] = 0;
    }

    private static void clearUnlocks() {
        // Fresh arrays of 19 zeros: no track open and no best time.
        unlocked = new int[19];
        bestTimes = new int[19];

        for (int i = 19; --i >= 0;) {
            unlocked[i] = 0;
            bestTimes[i] = 0;
        }
    }

    /**
     * Reads record 1 of CareerStore; without one, the cleared flags and times stay.
     */
    private static void loadCareer() {
        clearUnlocks();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("CareerStore", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readCareer(in);
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * The whole store is deleted and created again, so the single record gets id 1, the record
     * loadCareer reads.
     */
    private static void saveCareer() {
        try {
            RecordStore oldStore = null;
            try {
                oldStore = RecordStore.openRecordStore("CareerStore", false);
                oldStore.deleteRecord(1);
                oldStore.closeRecordStore();
            } catch (Exception e) {
                try {
                    oldStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            RecordStore.deleteRecordStore("CareerStore");
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeCareer(out);
            out.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("CareerStore", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Reads what writeCareer writes: the unlock count and flags, 19 best times, both walked from
     * the last entry, then a level byte, a team byte and the 22 drivers' points when 0 < level <
     * 18. A record written without drivers ends after the times; readByte then throws, and
     * loadCareer keeps what was read.
     */
    private static void readCareer(DataInputStream in) throws IOException {
        int length = in.readInt();
        int[] loaded;
        if (length < 0) {
            loaded = null;
        } else {
            loaded = new int[length];
            int len = loaded.length;
            while (--len >= 0)
                loaded[len] = in.readInt();
        }
        unlocked = loaded;
        
        for (int i = 19; --i >= 0;) {
            bestTimes[i] = in.readInt();
        }
        level = in.readByte();
        lastLevel = level;
        // The weather is drawn anew on each load.
        chooseWeather(level);
        // playerTeam has to be known before initOpponents seats the player.
        playerTeam = in.readByte();
        if (level < 18 && level > 0) {
            initOpponents();
            for (int i = 0; i < drivers.length; i++) {
                drivers[i].points = in.readInt();
            }
            resetCarSetup();
        }
    }

    private static void writeCareer(DataOutputStream out) throws IOException {
        if (unlocked == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(unlocked.length);
            int len = unlocked.length;
            while (--len >= 0)
                out.writeInt(unlocked[len]);
        }
        
        for (int i = 19; --i >= 0;)
            out.writeInt(bestTimes[i]);
        
        // lastLevel rather than level is stored, so a loaded career resumes at the race after the
        // last one finished.
        if (drivers != null) {
            out.writeByte(lastLevel);
            out.writeByte(getPlayerTeam());
            for (int i = 0; i < drivers.length; i++) {
                out.writeInt(drivers[i].points);
            }
        }
    }

    /**
     * Tries to open the race menu, as a soft key during a race does.
     */
    public static final void onPause() {
        tryPause(true);
    }

    /**
     * From a race (flag set) the menu opens only while a race phase runs, the game is not already
     * paused and the loading screen is not active. paused is cleared again by commands such as 200
     * and 23.
     */
    private static void tryPause(boolean flag) {
        boolean canStart;
        if (flag) {
            int i = activeIds[0];
            boolean blocked = i != -1 && actionTypes[i] == 5;
            canStart = !paused && racePhase != 0 && !blocked;
        } else {
            canStart = !paused;
        }
        if (canStart) {
            paused = true;
            if (flag) {
                buildRaceMenu(0);
                return;
            }
            showScreen(25, 257, 1);
        }
    }

    private static boolean isCheatShown() {
        if (cheatShowTime > 0) {
            return true;
        }
        return false;
    }

    /**
     * With a mask, update runs handleCommand(25, arg) when the 500 ms fade-out ends; with mask 0
     * the command runs at once.
     */
    private static void showScreen(int type, int arg, int mask) {
        if (mask != 0) {
            eventMask = mask;
            eventType = 25;
            eventArg = arg;
            eventDuration = 500;
            eventTime = 500;
            fadeMode = 2;
        } else {
            eventMask = mask;
            eventType = 25;
            eventArg = arg;
            eventDuration = 0;
            eventTime = 0;
            fadeMode = 0;
            handleCommand(eventType, eventArg);
        }
    }

    /**
     * True while a transition runs and shares a bit with i; -1 asks for any bit.
     */
    private static boolean isEventActive(int i) {
        if (eventTime > 0 && (eventMask & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Progress in 16.16: a fade-in (1) falls from 65536 to 0 and a fade-out (2) rises from 0 to
     * 65536. With 500 ms and 125 left, a fade-out is at 49152.
     */
    private static final int eventProgress() {
        if (fadeMode == 1) {
            return (eventTime << 16) / eventDuration;
        }
        if (fadeMode == 2) {
            return ((eventDuration - eventTime) << 16) / eventDuration;
        }
        return 0;
    }

    private static int eventProgressFor(int i) {
        if (isEventActive(i)) {
            return eventProgress();
        }
        return 0;
    }

    /**
     * Row i is covered from the right edge over the width lerp gives for (progress - offset) *
     * rate; with offset 0 and rate 2.0, half progress covers the whole row.
     */
    private static void drawCurtain(Graphics graphics, int progress) {
        graphics.setColor(0x232323);

        for (int i = 0; i < 160; i++) {
            graphics.drawLine(128 - lerp(0, 128, fixedMul(progress - curtainOffsets[i], curtainRates[i])),
                            i, 128, i);
        }
    }

    /**
     * Moves a window up by b1 times the squared progress, so a slide starts slowly: at half
     * progress it has moved a quarter of b1.
     */
    private static int slideOffset(int b1, int b2) {
        return lerp(0, -b1, fixedSquare(b2));
    }

    public static final void onResume() {
        if (musicId != -1 && musicOn) {
            playSound(loadSound(musicId), -1);
            return;
        }
        if (musicId != -1) {
            stopSound(loadSound(musicId));
        }
    }

    public static final void vibrate() {
        if (vibrationOn) {
            long millis;
            // Vibrates for 100 ms when enabled and more than vibrationGap has passed since the
            // last one.
            if ((millis = System.currentTimeMillis()) - lastVibration > vibrationGap) {
                lastVibration = millis;
                Display.getDisplay(instance).vibrate(100);
            }
        }
    }

    private static void selectMusic(int id) {
        // Stops the old music when the id changes; -1 leaves silence, and selecting the current id
        // does nothing.
        if (musicId != -1 && id != musicId) {
            stopSound(loadSound(musicId));
        }
        if (musicId != id) {
            musicId = id;
            if (musicId != -1 && musicOn) {
                playSound(loadSound(musicId), -1);
            }
        }
    }

    private static void drawHudBox(Graphics g, int x, int y, int width, int height) {
        fillRect(g, x + 1, y + 4, width - 2, height - 6, hudBoxColors[0]);
        drawLine(g, x + 1, y, (x + width) - 2, y, hudBoxColors[1]);
        drawLine(g, x + 1, (y + height) - 2, (x + width) - 2, (y + height) - 2, hudBoxColors[1]);
        drawLine(g, x, y + 1, x, (y + height) - 2, hudBoxColors[1]);
        drawLine(g, (x + width) - 1, y + 1, (x + width) - 1, (y + height) - 2, hudBoxColors[1]);
        drawLine(g, x + 1, y + 1, (x + width) - 2, y + 1, hudBoxColors[2]);
        fillRect(g, x + 1, y + 2, width - 2, 2, hudBoxColors[3]);
        drawLine(g, x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1, hudBoxColors[4]);
    }

    private static String formatTime(int ms) {
        // Minutes, seconds and hundredths: 83456 ms gives "01:23.45".
        return new StringBuffer()
                    .append(padLeft(Integer.toString(ms / 1000 / 60), 2, '0'))
                    .append(":")
                    .append(padLeft(Integer.toString((ms / 1000) % 60), 2, '0'))
                    .append(".")
                    .append(padLeft(Integer.toString((ms % 1000) / 10), 2, '0'))
                    .toString();
    }

    private static void queuePauses(int count) {
        // Each 0 command sleeps 100 ms, giving the loading screen time to show.
        while (--count >= 0) {
            queueCommand(0);
        }
    }

    private static void queueCommand(int command) {
        // queueDone restarts at 0 and queueSize counts what is queued, so the loading bar starts
        // over after every enqueue.
        loadQueue[queueEnd] = command;
        queueEnd = (queueEnd + 1) % 64;
        queueDone = 0;
        queueSize = modPositive(queueEnd - queueStart, 64);
    }

    private static void showLoading(int style, int mask) {

        // The loading screen is a slot of type 5; updateItem runs one queued command per frame
        // while it is active.
        int slot = allocSlot(5);

        loadingStyle = style;
        pendingArg = 0;
        queueTransition(slot, mask);
    }

    // The high 16 bits select the kind of resource, the low 16 bits its id; small values are plain steps.
    private static final void runQueued(int i) {
        int group = i & 0xffff0000;
        int arg = i & 0xffff;
        if (i == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                return;
            }
            return;
        }
        // 0x10000 | id loads image id, so 0x10007 loads image 7; 0x20000 loads a sound, 0x30000 a
        // table, 0x40000 a font and 0x50000 a cell sheet.
        if (group == 65536) {
            ensureImage(arg);
            return;
        }
        if (group == 131072) {
            loadSound(arg);
            return;
        }
        if (group == 196608) {
            loadTable(arg);
            return;
        }
        if (group == 262144) {
            loadFont(arg);
            return;
        }
        if (group == 458752) {
            return;
        }
        // Sprite sheets 40..69 come five per sprite type, so (id - 40) / 5 is the type; a sheet is
        // loaded only when some marker uses that type, which needs the level data to be loaded
        // already.
        if (group == 524288) {
            int segment = (arg - 40) / 5;
            int n = markerCount;
            while (--n >= 0) {
                if (markerSprites[n] == segment) {
                    ensureCell(arg);
                    return;
                }
            }
            return;
        }
        if (group == 327680) {
            ensureCell(arg);
            return;
        }
        if (group == 393216 || group == 655360) return;
        if (group == 720896) {
            loadIntTable(arg);
            return;
        }
        if (group == 589824) {
            return;
        }
        // Step 1 loads language 0 first so text exists without saved settings, reads the settings
        // in the order saveSettings writes them, then the career. The stored languageIndex
        // positions the language list that step 2 opens.
        if (i == 1) {
            loadStrings(0);
            musicOption = false;
            qualifyingOn = true;
            vibrationOn = true;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SettingsStore", false);
                byte data[] = store.getRecord(1);
                store.closeRecordStore();
                DataInputStream in;
                languageIndex = (in = new DataInputStream(new ByteArrayInputStream(data)))
                        .readInt();
                vibrationOn = in.readBoolean();
                playerName = in.readUTF();
                qualifyingOn = in.readBoolean();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            loadCareer();
            return;
        }
        if (i == 2) {
            showScreen(25, 263, 1);
            return;
        }
        // Step 5 reads the level data of raceLevel from resource raceLevel + 83 and resets the
        // race state.
        if (i == 5) {
            try {
                DataInputStream dis = new DataInputStream(
                        openResource(raceLevel + 83));
                loadLevelData(dis);
                dis.close();
            } catch (IOException e) {
            }
            resetState();
            return;
        }
        if (i == 3) {
            buildRaceView(1);
            return;
        }
        if (i == 4) {
            mainMenuRow = 0;
            showScreen(25, 256, 2);
            return;
        }
        if (i == 6) {
            showScreen(25, 279, 2);
            return;
        }
        if (i == 7) {
            showQualifyingResult();
            return;
        }
        if (i == 8) {
            showRaceResult();
            return;
        }
        if (i == 9) {
            saveCareer();
            return;
        }
        // Step 11 builds the cockpit, recoloured by the team's byte table when it has one, and
        // loads the level's strip image.
        if (i == 11) {
            int slotIndex;
            if ((slotIndex = teamPalettes[getPlayerTeam()]) == -1) {
                cockpitImage = ensureImage(2);
            } else {
                int tableIndex = loadByteTable(slotIndex);
                cockpitImage = allocImageSlot(2, byteCache[tableIndex]);
            }
            ensureImage(mirrorImage(sceneryLevel));
            return;
        }
        // Step 10 loads the image of each background triple of the level.
        if (i == 10) {
            int levels[] = backgroundLayers(sceneryLevel);
            for (int i1 = 0; i1 < levels.length / 3; i1++) {
                ensureImage(levels[i1 * 3]);
            }

            return;
        }
    }

    private static final void queueMenuResources() {
        // Images 0, 7 and 1, cell sheets 32 and 35 to 39, and fonts 74 and 75.
        queueCommand(0x10000);
        queueCommand(0x10007);
        queueCommand(0x10001);
        queueCommand(0x50020);
        queueCommand(0x50023);
        queueCommand(0x50024);
        queueCommand(0x50025);
        queueCommand(0x50026);
        queueCommand(0x50027);
        queueCommand(0x4004A);
        queueCommand(0x4004B);
    }

    private static final void unloadRace() {
        // Frees what startGame and loading brought in: track music, sprite sheets 40..69, racer
        // images 24..28, font 76 with its sheet, light sheet 34, HUD images 20..23, the cockpit,
        // both colour tables, strip images 3..6 and background images 8..19.
        selectMusic(-1);
        int i = raceLevel;
        unloadSound(trackMusic[i]);
        for (int j = 30; --j >= 0;) {
            clearCell(j + 40 - 29);
        }

        unloadImage(24);
        unloadImage(25);
        unloadImage(26);
        unloadImage(27);
        unloadImage(28);
        // Font index 2 is font 76; clearing its type makes loadFont build it again.
        i = 2;
        int k = fontInfo[i + 0];
        fontInfo[i + 0] = 0;
        if (k == -2) {
            clearCell(fontInfo[i + 12]);
        }
        clearCell(34 - 29);
        unloadImage(23);
        unloadImage(20);
        unloadImage(21);
        unloadImage(22);
        if ((k = cockpitImage) != -1) {
            imageInfo[0 + k * 3] = 0;
            images[k] = null;
        }
        releaseByteTable(71);
        releaseByteTable(70);
        unloadImage(3);
        unloadImage(4);
        unloadImage(5);
        unloadImage(6);
        i = 12;
        while (--i >= 0) {
            unloadImage(i + 8);
        }

    }

    /**
     * Scales each channel by percent and clamps to 255: 0x808080 at 80 gives 0x666666, at 120
     * gives 0x999999.
     */
    private static int scaleColor(int color, int percent) {
        int red = clampValue(((color >> 16) & 0xff) * percent / 100, 0, 255);
        int green = clampValue(((color >> 8) & 0xff) * percent / 100, 0, 255);
        int blue = clampValue((color & 0xff) * percent / 100, 0, 255);
        
        return red << 16 | green << 8 | blue;
    }

	/**
	 * Finds the key segment covering a position. The value is wrapped by modPositive against
	 * trackLength, and index is only a hint, since the scan moves forward. markerZ must therefore be
	 * ascending, as loadLevelData leaves them. A position at or before the first key time wraps to
	 * the last segment: with markerZ {10, 50, 90}, 60 gives 1 and 5 gives 2. A level with no
	 * keys gives -1.
	 */
	private static int markerIndexOf(final int value, final int index) {
		final int elapsedFixed = modPositive(value, trackLength);
		int i = (markerCount > 0 && elapsedFixed > markerZ[index]) ? index : -1;
		while (i < markerCount - 1 && markerZ[i + 1] < elapsedFixed) {
			++i;
		}
		if (i == -1) {
			return markerCount - 1;
		}
		return i;
	}

	private static int loadIntTable(final int id) {
		final int index = id - 70;
		if (intCache[index] == null) {
			try {
				final DataInputStream in = new DataInputStream(openResource(id));
				try {
					final int[] table = new int[in.readUnsignedShort()];
					for (int i = 0; i < table.length; ++i) {
						table[i] = in.readInt();
					}
					intCache[index] = table;
				} catch (Exception ex) {
				}
				in.close();
			} catch (Exception ex2) {
			}
		}
		return index;
	}

	private static int loadByteTable(final int id) {
		final int index = id - 70;
		if (byteCache[index] == null) {
			try {
				final DataInputStream in = new DataInputStream(openResource(id));
				try {
					// The first byte n gives a table of 3 * (n + 1) + 4 bytes, which follow it: n
					// = 15 reads 52 bytes.
					byteCache[index] = new byte[3 * ((0xFF & in.readUnsignedByte()) + 1) + 4];
					in.readFully(byteCache[index]);
				} catch (Exception ex) {
				}
				in.close();
			} catch (Exception ex2) {
			}
		}
		return index;
	}

	private static void releaseByteTable(final int index) {
		byteCache[index - 70] = null;
	}

	private static void startGame(final int stage, final int raceLevel, final Racer[] cars, final Racer[] drivers, final int[] order) {
		// Stores the race's cars and drivers, sets the laps, places every car on the grid, frees
		// menu resources, then queues the race resources and shows the loading window.
		GameEngine.stage = stage;
		GameEngine.raceLevel = raceLevel;
		GameEngine.actors = cars;
		GameEngine.raceDrivers = drivers;
		GameEngine.raining = GameEngine.rainy;
		switch (GameEngine.stage) {
		case 1: {
			GameEngine.laps = 2;
			GameEngine.menuTop = 0;
			break;
		}
		case 2: {
			GameEngine.laps = 1;
			GameEngine.menuTop = 0;
			break;
		}
		default: {
			GameEngine.laps = 3;
			GameEngine.menuTop = 0;
			break;
		}
		}
		setRacePhase(0);
		// A race left from its menu may still hold its message.
		resetPhase();
		int i = 0;
		// order[i] is the car in grid slot i. The player, and every car of a stage 0 race, get
		// setFlags(false, false); computer cars in other stages get true, true.
		while (i < cars.length) {
			final int car = order[i];
			cars[car].placeOnGrid(GameEngine.stage, i);
			if (car == 0 || GameEngine.stage == 0) {
				cars[car].setFlags(false, false);
			}
			else {
				cars[car].setFlags(true, true);
			}
			cars[car].resetState();
			++i;
		}
		// Menu music, images 0, 7 and 1 and cell indices 6 to 10 (sheets 35 to 39) make room for
		// the race.
		selectMusic(-1);
		unloadSound(77);
		unloadImage(0);
		unloadImage(7);
		unloadImage(1);
		clearCell(6);
		clearCell(7);
		clearCell(8);
		clearCell(9);
		clearCell(10);
		System.gc();
		initStreaks();
		// Music, level data (step 5) and background (step 10) come first, because the sprite-sheet
		// commands look at the markers and step 11 at sceneryLevel; step 3 at the end opens the
		// race view.
		queueCommand(0x20000 | GameEngine.trackMusic[GameEngine.raceLevel]);
		queueCommand(5);
		queueCommand(10);
		int n6 = 30; --n6;
		while (n6 >= 0) {
			queueCommand(0x80000 | n6 + 40);
			--n6;
		}
		// Images 24..28 are the racers drawn by distance; then font 76, light sheet 34 and HUD
		// images 23, 20, 21 and 22.
		queueCommand(65560);
		queueCommand(65561);
		queueCommand(65562);
		queueCommand(65563);
		queueCommand(65564);
		queueCommand(262220);
		queueCommand(327714);
		queueCommand(65559);
		queueCommand(65556);
		queueCommand(65557);
		queueCommand(65558);
		queueCommand(11);
		queueCommand(3);
		// Loading style 1 with mask 2.
		showLoading(1, 2);
	}

	private static void resetState() {
		// Clears the finish state and starts the light sequence; runs once the level is loaded and
		// again on a restart.
		GameEngine.finished = false;
		GameEngine.raceTime = 0;
		GameEngine.cursor = 0;
		computeRanks();
		setRacePhase(1);
		GameEngine.lapCount = 0;
	}

	/**
	 * Every state change restarts lightsTime at 0.
	 */
	private static void setRacePhase(final int phase) {
		GameEngine.racePhase = phase;
		GameEngine.lightsTime = 0;
	}

	public static final Racer getPlayer() {
		return GameEngine.actors[0];
	}

	private static void answerMessage() {
		// Answering the finish message ends the race through resolveOrder when it is over;
		// otherwise a set failed flag leads to command 23.
		if (GameEngine.finished) {
			GameEngine.finished = false;
			dismissMessage();
			if (isRaceOver()) {
				resolveOrder();
				return;
			}
		}
		else {
			dismissMessage();
			if (GameEngine.failed) {
				GameEngine.failed = false;
				showScreen(25, 23, 1);
			}
		}
	}

	public static final int computeDelay() {
		// Frame time used by the race, capped at 200 ms for stages 0..2, so one long stall moves
		// cars by at most that much.
		if (GameEngine.stage > 2) {
			return GameScreen.getFrameDelay();
		}
		return minValue(GameScreen.getFrameDelay(), 200);
	}

	private static void resolveOrder() {
		setRacePhase(0);
		int maxFinish = 0;
		int i = GameEngine.actors.length;
		while (--i >= 0) {
			final Racer racer;
			// finishTime 0 marks a racer still running. Its time is estimated from the distance
			// left, trackLength * laps minus trackPos, divided by topSpeed. The quotient is read as
			// 16.16 and scaled to thousandths, so 2.5 (163840) adds 2500 to raceTime.
			if ((racer = GameEngine.actors[i]).finishTime == 0) {
				// estimate the finish time from the distance still to go
				final long remaining = 1000L * fixedDiv(GameEngine.trackLength * GameEngine.laps - racer.trackPos, racer.topSpeed) >> 16;
				racer.finishTime = GameEngine.raceTime + (int) remaining;
			}
			if (racer.isOut()) {
				continue;
			}
			if (racer.finishTime <= maxFinish) {
				continue;
			}
			maxFinish = racer.finishTime;
		}
		// Racers for which isOut() holds get the largest finish time of the others added, so
		// sorting places them at or after all of those.
		i = GameEngine.actors.length;
		while (--i >= 0) {
			final Racer car;
			if ((car = GameEngine.actors[i]).isOut()) {
				car.finishTime += maxFinish;
			}
		}
		// Two-car race of gameMode 0: no standings; gameModeRow moves to row 1 when the player
		// finished, and flag 18 is saved the first time.
		if (GameEngine.gameMode == 0) {
			if (GameEngine.actors[0].isOut()) {
				GameEngine.gameModeRow = 0;
			}
			else {
				GameEngine.gameModeRow = 1;
				if (GameEngine.unlocked[18] == 0) {
					GameEngine.unlocked[18] = 1;
					saveCareer();
				}
			}
			showScreen(25, 215, 1);
		}
		else if (GameEngine.mode == 9) {
			final int[] times = new int[GameEngine.actors.length];
			int m = GameEngine.actors.length;
			while (--m >= 0) {
				times[m] = GameEngine.actors[m].finishTime;
				GameEngine.order[m] = m;
			}
			sortByKey(GameEngine.order, times);
			showScreen(25, 216, 1);
		}
		else {
			// Race: order becomes the finishing order, drivers in the first eight places get
			// bonuses, and a player who finished opens the current track.
			final int[] ranking = new int[GameEngine.actors.length];
			final int[] times = new int[GameEngine.actors.length];
			int k = GameEngine.actors.length;
			while (--k >= 0) {
				times[k] = GameEngine.actors[k].finishTime;
				ranking[k] = k;
			}
			sortByKey(ranking, times);
			GameEngine.order = ranking;
			int l = GameEngine.actors.length;
			while (--l >= 0) {
				final Racer driver = GameEngine.actors[ranking[l]].driver;
				// Bonuses go to the driver of each placed racer, and only for the first
				// bonuses.length places.
				if (l < GameEngine.bonuses.length) {
					driver.points += GameEngine.bonuses[l];
				}
				if (driver.car == GameEngine.actors[0] && GameEngine.unlocked[GameEngine.level] == 0 && !driver.car.isOut()) {
					GameEngine.unlocked[GameEngine.level] = 1;
				}
			}
			// bestTimes changes only in gameMode 1 and 2, and only when remainingTime is not
			// negative.
			if ((GameEngine.gameMode == 2 || GameEngine.gameMode == 1) && !GameEngine.actors[0].isOut() && remainingTime(GameEngine.level, GameEngine.actors[0].finishTime) >= 0) {
				GameEngine.bestTimes[GameEngine.level] = GameEngine.actors[0].finishTime;
			}
			// lastLevel then names the next race, which the save queued by command 217 stores.
			if (GameEngine.gameMode == 2) {
				++GameEngine.lastLevel;
			}
			showScreen(25, 217, 1);
		}
	}

	/**
	 * The race continues only while the player's currentLap() is within the lap count and isOut()
	 * is false.
	 */
	private static boolean isRaceOver() {
		final Racer player = GameEngine.actors[0];
		if (player.currentLap() <= GameEngine.laps && !player.isOut()) {
			return false;
		}
		return true;
	}

	/**
	 * Stores each car's rank, 1 for the leader. Each actor gains one for every actor
	 * further along trackPos, and on a tie the higher index ranks behind. trackPos {100, 300, 200}
	 * gives ranks 3, 1, 2.
	 */
	private static final void computeRanks() {
		int m = GameEngine.actors.length;
		while (--m >= 0) {
			GameEngine.actors[m].rank = 1;
		}
		int n = GameEngine.actors.length;
		while (--n >= 0) {
			for (int l = n; --l >= 0;) {
				if (GameEngine.actors[n].trackPos > GameEngine.actors[l].trackPos) {
					++GameEngine.actors[l].rank;
				}
				else {
					++GameEngine.actors[n].rank;
				}
			}
		}
	}

	/**
	 * Maps value from from0..from1 onto to0..to1, doing the product in long so it cannot overflow.
	 * mapRange(0, 10, 100, 200, 5) is 150, and from0 equal to from1 divides by zero.
	 */
	private static int mapRange(final int from0, final int from1, final int to0, final int to1, final int value) {
		return (int)(to0 + (value - from0) * (long)(to1 - to0) / (from1 - from0));
	}

	/**
	 * Draws on activeGraphics, so it works only inside the scene pass of paintAction.
	 */
	private static void drawRect(final int x, final int y, final int width, final int height, final int color) {
		fillRect(GameEngine.activeGraphics, x, y, width, height, color);
	}

	/**
	 * Reads 256 bytes at a time until read returns 0 or -1.
	 */
	private static byte[] readAllBytes(final InputStream in) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] tmp = new byte[256];
		int read;
		while ((read = in.read(tmp, 0, tmp.length)) > 0) {
			buffer.write(tmp, 0, read);
		}
		return buffer.toByteArray();
	}

	private static InputStream openResource(final int id) {
		final String path;
		// 58 is ':'. Packed entries are read into memory; plain paths are opened through
		// Class.getResourceAsStream with the absolute path.
		if ((path = GameEngine.resourcePaths[id]).indexOf(58) != -1) {
			return new ByteArrayInputStream(readResourceBytes(id));
		}
		return GameEngine.resourcePaths.getClass().getResourceAsStream(path);
	}

	private static byte[] readResourceBytes(final int id) {
		return readBytesFrom(GameEngine.resourcePaths[id]);
	}

	private static byte[] readBytesFrom(final String path) {
		try {
			// "file:index" names an entry of a packed file whose header holds offset and length per index
			if (path.indexOf(58) != -1) {
				final String substring = path.substring(0, path.indexOf(58));
				final int parseInt = Integer.parseInt(path.substring(path.indexOf(58) + 1));
				final DataInputStream in = new DataInputStream(GameEngine.resourcePaths.getClass().getResourceAsStream(substring));
				// The header holds four bytes per entry, offset and length as unsigned shorts. For
				// entry 3: skip 12, read offset 200 and length 50, then skip 200 - 12 - 4 = 184 to
				// stand at byte 200.
				in.skip(parseInt << 2);
				final int local = in.readUnsignedShort();
				final int len = in.readUnsignedShort();
				in.skip(local - (parseInt << 2) - 4);
				final byte[] readResource = new byte[len];
				in.readFully(readResource);
				in.close();
				return readResource;
			}
			InputStream in2;
			if (path.indexOf(58) != -1) {
				in2 = new ByteArrayInputStream(readBytesFrom(path));
			}
			else {
				in2 = GameEngine.resourcePaths.getClass().getResourceAsStream(path);
			}
			final byte[] array = readAllBytes(in2);
			in2.close();
			return array;
		}
		catch (Exception ex) {
			// Any failure, including a missing file, gives null.
			return null;
		}
	}

	private static void toggleMusic() {
		// Flips the option, stops all sounds and lets onResume restart the current music when it
		// is now on.
		GameEngine.musicOption = !GameEngine.musicOption;
		stopAllSounds();
		soundOn = false;
		musicOn = GameEngine.musicOption;
		onResume();
	}

	private static void loadStrings(int index) {
		GameEngine.languageIndex = index;
		// String tables sit at ids 106 onward. languageIndex is set even if loading fails, and
		// one unsigned byte limits the count to 255.
		index += 106;
		try {
			final DataInputStream in = new DataInputStream(openResource(index));
			GameEngine.strings = new String[in.readUnsignedByte()];
			for (int i = 0; i < GameEngine.strings.length; ++i) {
				GameEngine.strings[i] = in.readUTF();
			}
			in.close();
			System.gc();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Writes language, vibration, name and qualifying in the order step 1 reads them; record 1 is
	 * replaced when it exists.
	 */
	private static void saveSettings() {
		RecordStore open = null;
		try {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(GameEngine.languageIndex);
			out.writeBoolean(GameEngine.vibrationOn);
			out.writeUTF(GameEngine.playerName);
			out.writeBoolean(GameEngine.qualifyingOn);
			out.close();
			final byte[] bytes = bout.toByteArray();
			open = RecordStore.openRecordStore("SettingsStore", true);
			if (open.getNumRecords() >= 1) {
				open.setRecord(1, bytes, 0, bytes.length);
			}
			else {
				open.addRecord(bytes, 0, bytes.length);
			}
			open.closeRecordStore();
		}
		catch (Exception ex) {
			try {
				open.closeRecordStore();
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 * i runs from 0 to 10, for strings 89 to 99.
	 */
	private static String teamName(final int i) {
		final String[] names = new String[11];
		names[0] = GameEngine.strings[89];
		names[1] = GameEngine.strings[90];
		names[2] = GameEngine.strings[91];
		names[3] = GameEngine.strings[92];
		names[4] = GameEngine.strings[93];
		names[5] = GameEngine.strings[94];
		names[6] = GameEngine.strings[95];
		names[7] = GameEngine.strings[96];
		names[8] = GameEngine.strings[97];
		names[9] = GameEngine.strings[98];
		names[10] = GameEngine.strings[99];
		return names[i];
	}

	/**
	 * Wraps s to width with font 74, splits it at newlines and measures it; textHeight is capped
	 * at maxHeight and textScroll starts at 0.
	 */
	private static void setTextBlock(final String s, final int width, final int maxHeight, final int alignMode) {
		GameEngine.textWidth = width;
		GameEngine.textFont = loadFont(74);
		final String format = TextWrapper.wrapText(s, GameEngine.textFont, width);
		int lineCount = 1;
		for (int i = format.length() - 1; i >= 0; --i) {
			if (format.charAt(i) == '\n') {
				++lineCount;
			}
		}
		final String[] array = new String[lineCount];
		int start = 0;
		int line = 0;
		// A final newline leaves the last slot null, which the height sum and drawTextBlock skip.
		while (start < format.length()) {
			final int end;
			if ((end = format.indexOf(10, start)) == -1) {
				array[line] = format.substring(start);
				break;
			}
			array[line] = format.substring(start, end);
			start = end + 1;
			++line;
		}
		GameEngine.textLines = array;
		GameEngine.lineFonts = TextWrapper.getTagColors(array);
		int totalHeight = 0;
		for (int j = 0; j < GameEngine.textLines.length; ++j) {
			if (GameEngine.textLines[j] != null) {
				totalHeight += getFontLineHeight(GameEngine.textFont);
			}
		}
		// Three lines of 8-pixel cells with spacing -1 sum to 21; taking off the last spacing
		// gives 22.
		GameEngine.textHeight = minValue(maxHeight, GameEngine.textTotalHeight = totalHeight - GameEngine.fontInfo[GameEngine.textFont + 6]);
		GameEngine.textScroll = 0;
		GameEngine.alignMode = alignMode;
	}

	private static void drawTextBlock(final Graphics g, final int x, final int y, final boolean clip) {
		if (clip) {
			g.setClip(x, y, GameEngine.textWidth, GameEngine.textHeight);
		}
		final int lineHeight = getFontLineHeight(GameEngine.textFont);
		// firstLine is the integer part of textScroll, and the fraction shifts the block upward.
		// textScroll 0x18000 with 12-pixel lines starts at line 1, drawn 6 pixels higher. The two
		// extra lines cover the partly visible ones at both edges.
		final int firstLine = GameEngine.textScroll >> 16;
		final int endLine = minValue(GameEngine.textLines.length, firstLine + 2 + GameEngine.textHeight / lineHeight);
		// textScroll is the scroll position in lines, 16.16 fixed point
		int lineY = y - (GameEngine.textScroll - (firstLine << 16)) * lineHeight / 65536;
		TextWrapper.getTagColors(GameEngine.textLines);
		for (int n = firstLine; n < endLine; ++n) {
			final String text;
			if ((text = GameEngine.textLines[n]) != null) {
				if (GameEngine.alignMode == 4) {
					TextWrapper.drawText(GameEngine.textFont, g, text, x, lineY, 20, GameEngine.lineFonts[n]);
				}
				else {
					TextWrapper.drawText(GameEngine.textFont, g, text, x + GameEngine.textWidth / 2, lineY, 17, GameEngine.lineFonts[n]);
				}
				lineY += lineHeight;
			}
		}
		if (clip) {
			g.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Both counts are in 16.16 lines, like textScroll. textTotalHeight 60 with 12-pixel lines gives 5 <<
	 * 16.
	 */
	private static int getTotalLines() {
		return (GameEngine.textTotalHeight << 16) / getFontLineHeight(GameEngine.textFont);
	}

	/**
	 * Lines that fit textHeight, in 16.16.
	 */
	private static int getVisibleLines() {
		return (GameEngine.textHeight << 16) / getFontLineHeight(GameEngine.textFont);
	}

	/**
	 * With a chance of rainChances[i] percent it rains. The weather is then 1 with a chance of
	 * rainyFairChances[i] percent, and 2 otherwise.
	 */
	private static void chooseWeather(final int i) {
		if (rainy = randomRange(GameEngine.gameRandom, 0, 100) < rainChances[i]) {
			if (randomRange(GameEngine.gameRandom, 0, 100) < rainyFairChances[i]) {
				GameEngine.weather = 1;
			}
			else {
				GameEngine.weather = 2;
			}
		}
		else {
			// weighted pick from the table's entries
			int roll = randomRange(GameEngine.gameRandom, 0, 100);
			// With weights {60, 20}, a roll of 70 gives 1 (70 - 60 = 10 < 20) and 85 gives 2, so a
			// dry race has weather 0, 1 and 2 with 60, 20 and 20 percent.
			int j = 0;
			for (; j != 2 && roll >= weatherWeights[i][j]; ++j) {
				roll -= weatherWeights[i][j];
			}
			GameEngine.weather = j;
		}
	}

	/**
	 * i runs from 0 to 17, for strings 118 to 135.
	 */
	private static String trackName(final int i) {
		final String[] names = new String[18];
		names[0] = GameEngine.strings[118];
		names[1] = GameEngine.strings[119];
		names[2] = GameEngine.strings[120];
		names[3] = GameEngine.strings[121];
		names[4] = GameEngine.strings[122];
		names[5] = GameEngine.strings[123];
		names[6] = GameEngine.strings[124];
		names[7] = GameEngine.strings[125];
		names[8] = GameEngine.strings[126];
		names[9] = GameEngine.strings[127];
		names[10] = GameEngine.strings[128];
		names[11] = GameEngine.strings[129];
		names[12] = GameEngine.strings[130];
		names[13] = GameEngine.strings[131];
		names[14] = GameEngine.strings[132];
		names[15] = GameEngine.strings[133];
		names[16] = GameEngine.strings[134];
		names[17] = GameEngine.strings[135];
		return names[i];
	}

	/**
	 * Reads four sections in order: layers, objects, curve points and keys. Colours are made
	 * opaque by setting the top byte. weather must already be set when this runs.
	 */
	private static void loadLevelData(final DataInputStream in) throws IOException {
		sceneryLevel = GameEngine.raceLevel;
		// Layers: a count, then per layer its pitch and a counted list of colours.
		GameEngine.layerPitches = new int[GameEngine.layerCount = in.readInt()];
		GameEngine.layerColors = new int[GameEngine.layerCount][];
		int layer = 0;
		int j;
		while (layer < GameEngine.layerCount) {
			GameEngine.layerPitches[layer] = in.readInt();
			GameEngine.layerColors[layer] = new int[in.readInt()];
			j = 0;
			while (j < GameEngine.layerColors[layer].length) {
				GameEngine.layerColors[layer][j] = (in.readInt() | 0xff000000);
				++j;
			}
			++layer;
		}
		// Objects: type and layer bytes, two edges, a surface for type 0, the height and a flags
		// byte.
		GameEngine.objectTypes = new int[GameEngine.objectCount = in.readInt()];
		GameEngine.objectLayers = new int[GameEngine.objectCount];
		GameEngine.objectEdges = new int[GameEngine.objectCount << 1];
		GameEngine.objectHeights = new int[GameEngine.objectCount];
		GameEngine.objectSurfaces = new int[GameEngine.objectCount];
		GameEngine.objectFlags = new int[GameEngine.objectCount];
		int n = 0;
		while (n < GameEngine.objectCount) {
			GameEngine.objectTypes[n] = in.readUnsignedByte();
			GameEngine.objectLayers[n] = in.readUnsignedByte();
			// Type 0 objects carry one more int, stored in objectSurfaces. objectEdges holds two ints
			// per object.
			if (GameEngine.objectTypes[n] == 0) {
				GameEngine.objectEdges[n << 1] = in.readInt();
				GameEngine.objectEdges[(n << 1) + 1] = in.readInt();
				GameEngine.objectSurfaces[n] = in.readInt();
			}
			else {
				GameEngine.objectEdges[n << 1] = in.readInt();
				GameEngine.objectEdges[(n << 1) + 1] = in.readInt();
			}
			GameEngine.objectHeights[n] = in.readInt();
			GameEngine.objectFlags[n] = in.readUnsignedByte();
			++n;
		}
		// Curve points: z, curvature and a byte-counted list of object indices.
		GameEngine.curvePointZ = new int[GameEngine.curvePointCount = in.readInt()];
		GameEngine.curvatures = new int[GameEngine.curvePointCount];
		GameEngine.segmentObjects = new int[GameEngine.curvePointCount][];
		GameEngine.curvePointX = new int[GameEngine.curvePointCount];
		int index = 0;
		while (index < GameEngine.curvePointCount) {
			GameEngine.curvePointZ[index] = in.readInt();
			GameEngine.curvatures[index] = in.readInt();
			GameEngine.segmentObjects[index] = new int[in.readUnsignedByte()];
			int m = 0;
			while (m < GameEngine.segmentObjects[index].length) {
				GameEngine.segmentObjects[index][m] = in.readUnsignedByte();
				++m;
			}
			if (index == 0) {
				GameEngine.curvePointX[0] = 0;
			}
			else {
				// 6553 is 0.1 in 16.16, so each point lowers curvePointX by a tenth of the z step
				// times the sum of the two curvatures. A z step of 10 with curvatures 2 and 3
				// lowers it by about 5.
				GameEngine.curvePointX[index] = GameEngine.curvePointX[index - 1] - fixedMul(fixedMul(6553, GameEngine.curvePointZ[index] - GameEngine.curvePointZ[index - 1]), GameEngine.curvatures[index] + GameEngine.curvatures[index - 1]);
			}
			++index;
		}
		// curvePointCount must be at least 1.
		GameEngine.trackLength = GameEngine.curvePointZ[GameEngine.curvePointCount - 1];
		// A fixed seed, so the random placement of group markers repeats each time the level
		// loads.
		GameEngine.trackRandom.setSeed(1138L);
		// markerCount counts keys after expansion, and every group must fit inside it.
		GameEngine.markerTypes = new byte[GameEngine.markerCount = in.readInt()];
		GameEngine.markerX = new int[GameEngine.markerCount << 1];
		GameEngine.markerY = new int[GameEngine.markerCount << 1];
		GameEngine.markerZ = new int[GameEngine.markerCount];
		GameEngine.markerSprites = new byte[GameEngine.markerCount];
		GameEngine.markerFrames = new byte[GameEngine.markerCount];
		GameEngine.markerColors = new int[GameEngine.markerCount];
		int k = 0;
		while (k < GameEngine.markerCount) {
			GameEngine.markerTypes[k] = in.readByte();
			if (GameEngine.markerTypes[k] == 0) {
				// a group entry expands into several keys, spread randomly or evenly
				final int start = in.readInt();
				final int end = in.readInt();
				final byte spread = in.readByte();
				final byte count = in.readByte();
				final int x = in.readInt();
				final int y = in.readInt();
				final int jitter = in.readInt();
				final byte sprite = in.readByte();
				final byte frame = in.readByte();
				// A group writes its count of keys from k onward, and the --k below cancels the
				// loop's ++k. Even spacing fills from the end time downward: start 0, end 100 and
				// count 3 give 100, 50, 0, which the sort puts back in order. Mode 1 draws each
				// time at random within start..end. Group keys get value plus or minus jitter, and
				// leave the second value slots and markerColors at 0.
				byte b = count;
				while (--b >= 0) {
					if (spread == 1) {
						GameEngine.markerZ[k] = randomRange(GameEngine.trackRandom, start, end + 1);
					}
					else if (count > 1) {
						GameEngine.markerZ[k] = start + b * (end - start) / (count - 1);
					}
					else {
						GameEngine.markerZ[k] = start;
					}
					GameEngine.markerX[k << 1] = randomRange(GameEngine.trackRandom, x - jitter, x + jitter + 1);
					GameEngine.markerY[k << 1] = y;
					GameEngine.markerSprites[k] = sprite;
					GameEngine.markerFrames[k] = frame;
					++k;
				}
				--k;
			}
			else {
				// Other entries carry z, two lateral values, two heights and a colour made opaque;
				// paintAction draws type 2 as a box.
				GameEngine.markerZ[k] = in.readInt();
				GameEngine.markerX[k << 1] = in.readInt();
				GameEngine.markerX[(k << 1) + 1] = in.readInt();
				GameEngine.markerY[k << 1] = in.readInt();
				GameEngine.markerY[(k << 1) + 1] = in.readInt();
				GameEngine.markerColors[k] = (in.readInt() | 0xff000000);
			}
			++k;
		}
		// bubble sort of the keys by time
		for (int i = 1; i < GameEngine.markerCount; ++i) {
			// Bubble passes end early once a pass swaps nothing.
			boolean sorted = true;
			int ch = 0;
			while (ch < GameEngine.markerCount - i) {
				// Strict > keeps equal times in file order. Every parallel array must swap
				// together, with markerX and markerY moving two slots at a time.
				if (GameEngine.markerZ[ch] > GameEngine.markerZ[ch + 1]) {
					sorted = false;
					final int n4 = GameEngine.markerZ[ch];
					GameEngine.markerZ[ch] = GameEngine.markerZ[ch + 1];
					GameEngine.markerZ[ch + 1] = n4;
					final int n5 = GameEngine.markerX[ch << 1];
					GameEngine.markerX[ch << 1] = GameEngine.markerX[(ch << 1) + 2];
					GameEngine.markerX[(ch << 1) + 2] = n5;
					final int n6 = GameEngine.markerX[(ch << 1) + 1];
					GameEngine.markerX[(ch << 1) + 1] = GameEngine.markerX[(ch << 1) + 3];
					GameEngine.markerX[(ch << 1) + 3] = n6;
					final int n7 = GameEngine.markerY[ch << 1];
					GameEngine.markerY[ch << 1] = GameEngine.markerY[(ch << 1) + 2];
					GameEngine.markerY[(ch << 1) + 2] = n7;
					final int n8 = GameEngine.markerY[(ch << 1) + 1];
					GameEngine.markerY[(ch << 1) + 1] = GameEngine.markerY[(ch << 1) + 3];
					GameEngine.markerY[(ch << 1) + 3] = n8;
					final byte b2 = GameEngine.markerTypes[ch];
					GameEngine.markerTypes[ch] = GameEngine.markerTypes[ch + 1];
					GameEngine.markerTypes[ch + 1] = b2;
					final byte b3 = GameEngine.markerSprites[ch];
					GameEngine.markerSprites[ch] = GameEngine.markerSprites[ch + 1];
					GameEngine.markerSprites[ch + 1] = b3;
					final byte b4 = GameEngine.markerFrames[ch];
					GameEngine.markerFrames[ch] = GameEngine.markerFrames[ch + 1];
					GameEngine.markerFrames[ch + 1] = b4;
					final int n9 = GameEngine.markerColors[ch];
					GameEngine.markerColors[ch] = GameEngine.markerColors[ch + 1];
					GameEngine.markerColors[ch + 1] = n9;
				}
				++ch;
			}
			if (sorted) {
				break;
			}
		}
		// sceneryLevel, the race's level, picks this track's pair of sky colours.
		final int[] sky = GameEngine.trackScenery[GameEngine.sceneryLevel << 1];
		// Weather 1 keeps the colours; 2 darkens them to 80 percent and 0 brightens them to 120
		// percent.
		if (GameEngine.weather == 1) {
			GameEngine.skyTop = sky[0];
			GameEngine.skyBottom = sky[1];
		}
		else {
			j = ((GameEngine.weather == 2) ? 80 : 120);
			int layers = GameEngine.layerCount;
			while (--layers >= 0) {
				int length = GameEngine.layerColors[layers].length;
				while (--length >= 0) {
					GameEngine.layerColors[layers][length] = scaleColor(GameEngine.layerColors[layers][length], j);
				}
			}
			GameEngine.skyTop = scaleColor(sky[0], j);
			GameEngine.skyBottom = scaleColor(sky[1], j);
		}
	}

	/**
	 * Divides a position by the track length, one lower for negatives. With trackLength 1000, 1500 gives
	 * 1 and -500 gives -1.
	 */
	private static int lapOf(final int n) {
		if (n >= 0) {
			return n / GameEngine.trackLength;
		}
		return n / GameEngine.trackLength - 1;
	}

    private static void queueTransition(int id, int flag) {
        int delay = flag != 0 ? 500 : 0;
        // The slot on screen is freed first, together with the content of an option frame, before
        // id replaces it.
        if (activeIds[0] != -1) {
            freeSlot(activeIds[0]);
        }
        activeIds[0] = id;
        // A non-zero flag starts a 500-long fade with fadeMode 1 and eventTime at 500. Zero
        // clears both and sets fadeMode 0. In both cases the flag is kept in eventMask.
        if (flag != 0) {
            eventMask = flag;
            eventDuration = delay;
            eventTime = delay;
            fadeMode = 1;
            return;
        }
        eventMask = flag;
        eventDuration = 0;
        eventTime = 0;
        fadeMode = 0;
    }

    // Reacts to command cmd according to the screen kind that issued it.
    private static void handleCommand(int kind, int cmd) {
        // Kind 2, the main menu: items 10, 12, 13 and 14 open screens 264, 252, 250 and 251, and
        // any other item screen 253.
        if (kind == 2) {
            mainMenuRow = scrollRange();
            if (cmd == 10) {
                showScreen(25, 264, 12);
                return;
            }
            if (cmd == 12) {
                showScreen(25, 252, 12);
                return;
            }
            if (cmd == 13) {
                showScreen(25, 250, 12);
                return;
            }
            if (cmd == 14) {
                showScreen(25, 251, 12);
                return;
            }
            showScreen(25, 253, 12);
            return;
        }
        // Kind 24, the question of screen 253: yes (2) stops the sounds and ends the MIDlet; no
        // returns to the main menu.
        if (kind == 24) {
            if (cmd == 2) {
                stopAllSounds();
                GameEngine.instance.destroyApp(false);
                GameEngine.instance.notifyDestroyed();
                return;
            }
            showScreen(25, 255, 12);
            return;
        }
        if (kind == 3) {
            gameModeRow = scrollRange();
            // Item 20 sets up the two-car race on level 18 directly, without name, team or track
            // choice.
            if (cmd == 20) {
                gameMode = 0;
                mode = 10;
                paused = false;
                level = 18;
                chooseWeather(18);
                (cars = new Racer[]{new Racer(), new Racer()})[0].initDefaults();
                cars[1].initDefaults();
                (drivers = new Racer[]{new Racer(), new Racer()})[0].attach(0, cars[0], "", 0);
                drivers[1].attach(1, cars[1], "", 1);
                order = new int[]{0, 1};
                resetPhase();
                showScreen(25, 212, 2);
                return;
            }
            if (cmd == 21) {
                gameMode = 1;
                paused = false;
                resetCarSetup();
                showNameEntry();
                return;
            }
            // Item 22 continues a saved career whose level lies in 1..17 after asking (277);
            // otherwise a new career starts.
            if (cmd == 22) {
                loadCareer();
                if ((level < 18 && level > 0 ? 1 : 0) != 0) {
                    showScreen(25, 277, 12);
                    return;
                }
                resetCareer();
                return;
            }
            if (cmd == 1) {
                showScreen(25, 255, 12);
                return;
            }
        } else if (kind == 4) {
            // Name entry: the left soft key answers 7 with the typed name, which is saved with the
            // settings before the team list opens.
            if (cmd == 7) {
                String text = inputBuffer.toString();
                if (playerName != text) {
                    playerName = text;
                    saveSettings();
                }
                trackRow = 0;
                teamRow = 0;
                showTeams();
                return;
            }
        } else {
            // Kind 5, team list: 6 opens the race menu, and item 150 + n joins team n.
            if (kind == 5) {
                teamRow = scrollRange();
                if (cmd == 6) {
                    showScreen(25, 257, 2);
                    return;
                }
                // Command ids above 150 carry the team; for example, 152 picks team 2.
                playerTeam = cmd - 150;
                // The field is rebuilt around the chosen team.
                initOpponents();
                if (gameMode == 2) {
                    showNextRace();
                    return;
                }
                showTracks();
                return;
            }
            if (kind == 6) {
                trackRow = scrollRange();
                if (cmd == 1) {
                    if (mode == 3) {
                        showTeams();
                    }
                    return;
                }
                int levelNumber;
                level = levelNumber = cmd - 100;
                chooseWeather(levelNumber);
                showNextRace();
                return;
            }
            if (kind == 7) {
                if (cmd == 0) {
                    if (qualifyingOn) {
                        mode = 6;
                        showScreen(25, 268, 12);
                        return;
                    }
                    initOrder();
                    showCarSetup();
                    return;
                }
                if (cmd == 6) {
                    showScreen(25, 257, 2);
                    return;
                }
                if (cmd == 1) {
                    showTracks();
                    return;
                }
            } else if (kind == 8) {
                if (cmd == 0) {
                    cars[0].configure(setupFactor(0), setupFactor(1), setupFactor(2), setupFactor(3), 458752);
                    if (mode == 6) {
                        mode = 9;
                        showScreen(25, 213, 2);
                        return;
                    }
                    mode = 8;
                    showScreen(25, 212, 2);
                    return;
                }
                if (cmd == 1) {
                    if (mode != 6 && qualifyingOn) {
                        showQualifyingResult();
                        return;
                    }
                    showNextRace();
                    return;
                }
            } else if (kind == 9) {
                if (cmd == 0) {
                    showCarSetup();
                    return;
                }
                if (cmd == 6) {
                    showScreen(25, 257, 2);
                    return;
                }
            } else if (kind == 10) {
                if (cmd == 0) {
                    if (gameMode == 2) {
                        showStandings();
                        return;
                    }
                    mode = 0;
                    showScreen(25, 255, 12);
                    return;
                }
                if (cmd == 6) {
                    showScreen(25, 257, 2);
                    return;
                }
            } else if (kind == 11) {
                if (cmd == 0) {
                    showTeamStandings();
                    return;
                }
                if (cmd == 1) {
                    showRaceResult();
                    return;
                }
            } else if (kind == 12) {
                if (cmd == 0) {
                    if (level == 17) {
                        mode = 15;
                        showScreen(25, 276, 12);
                        return;
                    }
                    chooseWeather(++level);
                    showNextRace();
                    return;
                }
                if (cmd == 1) {
                    showStandings();
                    return;
                }
            } else if (kind == 13) {
                if (cmd == 0) {
                    mode = 0;
                    showScreen(25, 255, 12);
                    return;
                }
                if (cmd == 1) {
                    showTeamStandings();
                    return;
                }
            } else if (kind == 16) {
                if (cmd == 1) {
                    saveSettings();
                    blinkTimer = 0;
                    if ((mode != 0 ? 1 : 0) != 0) {
                        showScreen(25, 258, 12);
                        return;
                    }
                    showScreen(25, 255, 12);
                    return;
                }
                if (cmd == 35) {
                    qualifyingOn = !qualifyingOn;
                    buildOptions(true);
                    return;
                }
                if (cmd == 30) {
                    toggleMusic();
                    buildOptions(true);
                    return;
                }
                if (cmd == 33) {
                    vibrationOn = !vibrationOn;
                    buildOptions(true);
                    vibrate();
                    return;
                }
                if (cmd == 34) {
                    loadStrings((languageIndex + 1) % 5);
                    buildOptions(true);
                    int selected = optionList;
                    int index = listIds.length;
                    while (--index >= 0) {
                        if (listIds[index] == 34) {
                            setFirstVisible(selected, index);
                            break;
                        }
                    }
                    return;
                }
            } else {
                if (kind == 17) {
                    showScreen(25, 255, 8);
                    return;
                }
                if (kind == 18) {
                    showScreen(25, 255, 8);
                    return;
                }
                if (kind == 0) {
                    loadStrings(cmd - 51);
                    saveSettings();
                    showScreen(25, 249, 12);
                    return;
                }
                if (kind == 20) {
                    raceMenuRow = scrollRange();
                    // Commands 1 and 5 return to screen 200 only while gameMode is at most 2;
                    // above that they do nothing.
                    if (cmd != 1 && cmd != 5) {
                        if (cmd == 24) {
                            showScreen(25, 261, 2);
                            return;
                        }
                        if (cmd == 12) {
                            showScreen(25, 252, 12);
                            return;
                        }
                        if (cmd == 13) {
                            showScreen(25, 259, 12);
                            return;
                        }
                        if (cmd == 40) {
                            showScreen(25, 260, 2);
                            return;
                        }
                    } else if (gameMode <= 2) {
                        showScreen(25, 200, 2);
                        return;
                    }
                } else {
                    if (kind == 23) {
                        showScreen(25, 258, 12);
                        return;
                    }
                    if (kind == 1) {
                        if (cmd == 2) {
                            toggleMusic();
                        }
                        showScreen(25, 255, 12);
                        return;
                    }
                    if (kind == 21) {
                        if (cmd == 2) {
                            mode = 0;
                            // A non-zero racePhase leads to the 214 restart instead of the menu.
                            if (racePhase != 0) {
                                showScreen(25, 214, 2);
                                return;
                            }
                            showScreen(25, 255, 8);
                            return;
                        }
                        showScreen(25, 257, 2);
                        return;
                    }
                    if (kind == 22) {
                        if (cmd != 2) {
                            showScreen(25, 257, 2);
                            return;
                        }
                        resetState();
                        int slot = 0;
                        while (true) {
                            if (slot < actors.length) {
                                int actorIndex = order[slot];
                                actors[actorIndex].placeOnGrid(stage, slot);
                                if (actorIndex != 0 && stage != 0) {
                                    actors[actorIndex].setFlags(true, true);
                                } else {
                                    actors[actorIndex].setFlags(false, false);
                                }
                                actors[actorIndex].resetState();
                                slot++;
                            } else {
                                resetPhase();
                                rankGrid();
                                if (gameMode <= 2) {
                                    showScreen(25, 200, 2);
                                    return;
                                }
                                return;
                            }
                        }
                    } else if (kind == 14) {
                        if (cmd == 2) {
                            loadCareer();
                            mode = 4;
                            gameMode = 2;
                            showScreen(25, 200, 2);
                            return;
                        }
                        if (cmd == 3) {
                            showScreen(25, 278, 12);
                            return;
                        }
                    } else if (kind == 15) {
                        if (cmd == 2) {
                            resetCareer();
                            return;
                        }
                        if (cmd == 3) {
                            showScreen(25, 264, 12);
                            return;
                        }
                    } else if (kind == 25) {
                        if (cmd == 255) {
                            buildMainMenu(12);
                            return;
                        }
                        if (cmd == 256) {
                            buildMainMenu(2);
                            return;
                        }
                        if (cmd == 264) {
                            buildGameModes(12);
                            return;
                        }
                        if (cmd == 279) {
                            selectMusic(77);
                            buildGameModes(2);
                            return;
                        }
                        if (cmd == 265) {
                            buildNameEntry(12);
                            return;
                        }
                        if (cmd == 269) {
                            buildTeams(12);
                            return;
                        }
                        if (cmd == 266) {
                            buildTracks(12);
                            return;
                        }
                        if (cmd == 267) {
                            buildNextRace(12);
                            return;
                        }
                        if (cmd == 268) {
                            buildCarSetup(12);
                            return;
                        }
                        if (cmd == 272) {
                            buildQualifyingResult(tableTransition);
                            return;
                        }
                        if (cmd == 273) {
                            buildRaceResult(tableTransition);
                            return;
                        }
                        if (cmd == 274) {
                            buildStandings(12);
                            return;
                        }
                        if (cmd == 275) {
                            buildTeamStandings(12);
                            return;
                        }
                        if (cmd == 276) {
                            buildSeasonEnd(12);
                            return;
                        }
                        if (cmd == 257) {
                            buildRaceMenu(2);
                            return;
                        }
                        if (cmd == 258) {
                            buildRaceMenu(12);
                            return;
                        }
                        if (cmd == 212) {
                            switch (gameMode) {
                                case 1:
                                case 2:
                                    // Only racers whose driver has controller 1 are placed, each
                                    // 491 further back in order sequence. For example, the third
                                    // such racer sits at baseX - 982; the others keep their
                                    // positions.
                                    int slot = 0;
                                    int baseX = aiSpeeds[level];
                                    int i = 0;
                                    while (true) {
                                        if (i < cars.length) {
                                            if (cars[order[i]].driver.controller == 1) {
                                                cars[order[i]].configure(baseX - slot * 491, 65536, 69468, 65536, 786432);
                                                slot++;
                                            }
                                            i++;
                                        } else {
                                            startGame(0, level, cars, drivers, order);
                                            return;
                                        }
                                    }
                                default:
                                    startGame(1, level, cars, drivers, order);
                                    return;
                            }
                        } else if (cmd == 213) {
                            int[] order2 = new int[cars.length];
                            System.arraycopy(order, 0, order2, 0, order2.length);
                            int[] keys = new int[cars.length];
                            int length = cars.length;
                            while (--length >= 0) {
                                // Keys are negated points, so more points become a
                                // smaller key and sort ahead of fewer points.
                                keys[length] = -cars[length].driver.points;
                            }
                            sortByKey(order2, keys);
                            // Perturb the sorted order by swapping random neighbours
                            int shuffle = 15;
                            while (--shuffle >= 0) {
                                int pick = randomRange(gameRandom, 0, cars.length - 1);
                                int swap = order2[pick];
                                order2[pick] = order2[pick + 1];
                                order2[pick + 1] = swap;
                            }
                            int slot = 0;
                            int baseX2 = aiSpeeds[level];
                            for (int i6 = 0; i6 < cars.length; i6++) {
                                if (cars[order2[i6]].driver.controller == 1) {
                                    cars[order2[i6]].configure(baseX2 - slot * 491, 65536, 69468, 65536, 786432);
                                    slot++;
                                }
                            }
                            // Mode 6 comes here through the kind 8 branch, so that path starts
                            // from a points-sorted grid, while other modes use the unsorted 212
                            // start.
                            startGame(2, level, cars, drivers, order);
                            return;
                        } else if (cmd == 277) {
                            addTextItem(14, strings[74], strings[75], 12);
                            return;
                        } else if (cmd == 278) {
                            addTextItem(15, strings[76], strings[77], 12);
                            return;
                        } else if (cmd == 214) {
                            setRacePhase(0);
                            unloadRace();
                            System.gc();
                            queueMenuResources();
                            queuePauses(10);
                            queueCommand(131149);
                            queueCommand(4);
                            showLoading(1, 2);
                            return;
                        } else if (cmd == 215) {
                            // System.gc runs after unloadRace so that whatever it released can be
                            // reclaimed before the rest of the setup runs. Commands 214 to 217
                            // differ only in the queued ids and, for 214, setRacePhase(0).
                            unloadRace();
                            System.gc();
                            queueMenuResources();
                            queuePauses(10);
                            queueCommand(131149);
                            queueCommand(6);
                            showLoading(1, 2);
                            return;
                        } else if (cmd == 216) {
                            unloadRace();
                            System.gc();
                            queueMenuResources();
                            queuePauses(10);
                            queueCommand(131149);
                            queueCommand(7);
                            showLoading(1, 2);
                            return;
                        } else if (cmd == 217) {
                            unloadRace();
                            System.gc();
                            queueMenuResources();
                            queuePauses(10);
                            queueCommand(9);
                            queueCommand(131149);
                            queueCommand(8);
                            showLoading(1, 2);
                            return;
                        } else if (cmd == 249) {
                            addTextItem(1, strings[78], strings[79], 12);
                            return;
                        } else if (cmd == 263) {
                            int menuId = addOption(0, strings[29], null, -1);
                            int group = allocateItem(0);
                            int[] opts = new int[5];
                            // Ids 51 to 55 pair with the five languageNames entries; the kind 0
                            // branch subtracts 51 to recover the index.
                            for (int i7 = 0; i7 < 5; i7++) {
                                opts[i7] = i7 + 51;
                            }
                            initList(group, languageNames, opts);
                            setFirstVisible(group, languageIndex);
                            setOptionTarget(menuId, group);
                            queueTransition(menuId, 2);
                            return;
                        } else if (cmd == 250) {
                            buildHelpScreen(8, 17);
                            return;
                        } else if (cmd == 259) {
                            buildHelpScreen(8, 23);
                            return;
                        } else if (cmd == 260) {
                            addTextItem(21, strings[80], strings[81], 2);
                            return;
                        } else if (cmd == 261) {
                            addTextItem(22, strings[82], stage == 2 ? strings[83] : strings[84], 2);
                            return;
                        } else if (cmd == 251) {
                            int menuId = addOption(18, strings[69], null, -1);
                            setOptionTarget(menuId, initPages(new String[]{strings[70], strings[71]}, new String[]{strings[72], strings[73]}, 4, 0));
                            setOptionValue(menuId, 1, 1);
                            queueTransition(menuId, 8);
                            return;
                        } else if (cmd == 252) {
                            int menuId = addOption(16, strings[59], null, -1);
                            optionList = allocateItem(16);
                            buildOptions(false);
                            setFirstVisible(optionList, 0);
                            setOptionTarget(menuId, optionList);
                            setOptionValue(menuId, 1, 1);
                            queueTransition(menuId, 12);
                            return;
                        } else if (cmd == 253) {
                            addTextItem(24, null, strings[85], 12);
                            return;
                        } else if (cmd == 23) {
                            Racer lead;
                            (lead = actors[0]).energy = camLeft;
                            lead.fuel = camTop;
                            lead.setPosition(0, 0, camRight);
                            lead.speed = 0;
                            lead.driver.aiState = 1;
                            pendingFocus = camBottom;
                            paused = false;
                            queueTransition(allocRaceView(), 1);
                            return;
                        } else if (cmd == 200) {
                            paused = false;
                            if (mode == 13) {
                                buildStandings(2);
                                return;
                            }
                            if (mode == 5) {
                                buildCarSetup(2);
                                return;
                            }
                            if (mode == 6) {
                                buildCarSetup(2);
                                return;
                            }
                            if (mode == 12) {
                                buildRaceResult(2);
                                return;
                            }
                            if (mode == 1) {
                                buildNameEntry(2);
                                return;
                            }
                            if (mode == 11) {
                                buildQualifyingResult(2);
                                return;
                            }
                            if (mode == 8) {
                                buildRaceView(1);
                                return;
                            }
                            if (mode == 9) {
                                buildRaceView(1);
                                return;
                            }
                            if (mode == 10) {
                                buildRaceView(1);
                                return;
                            }
                            if (mode == 2) {
                                buildTeams(2);
                                return;
                            }
                            if (mode == 14) {
                                buildTeamStandings(2);
                                return;
                            }
                            if (mode == 4) {
                                buildNextRace(2);
                                return;
                            }
                            if (mode == 3) {
                                buildTracks(2);
                                return;
                            }
                            if (mode == 15) {
                                buildSeasonEnd(2);
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void drawSoftKeyLabel(Graphics graphics, int kind, int baseY, int right, int flags, boolean selected) {
        int index;
        int width = cellWidth(index = ensureCell(32));
        int height = cellHeight(index);
        int value = eventProgressFor(-1);
        int offset = 0;
        int centerY = width + 18 + (height + 2) / 2;
        if (value != 0) {
            offset = lerp(0, centerY, value);
        }
        int textY;
        if ((flags & 8) != 0) {
            textY = baseY - (width + 9 - offset);
        } else {
            textY = baseY + (9 - offset);
        }
        if ((flags & 32) != 0) {
            right--;
        }
        drawCell(index, graphics, softKeyFrame(kind), textY, right - height);
    }

    private static void drawSoftKey(Graphics graphics, int kind, int style) {
        if (style == 8) {
            drawSoftKeyLabel(graphics, kind, 128, 160, 40, true);
            return;
        }
        if (style == 4) {
            drawSoftKeyLabel(graphics, kind, 0, 160, 36, true);
        }
    }

    private static void drawTiledBackground(Graphics graphics) {
        int tile = ensureImage(7);
        int remaining = 160;
        int rowY = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(0, 0, 128, 160);
        // imageInfo keeps three ints per image slot, and slots +1 and +2 are used as the
        // horizontal and vertical tile step. Both must be positive, or the loops below never end.
        int base = tile * 3;
        while (remaining > 0) {
            int colX = 0;
            int rowRemaining = 128;
            while (rowRemaining > 0) {
                drawImage(tile, graphics, colX, rowY, 20);
                rowRemaining -= imageInfo[base + 1];
                colX += imageInfo[base + 1];
            }
            remaining -= imageInfo[base + 2];
            rowY += imageInfo[base + 2];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawScrollbar(Graphics graphics, int x, int y, int w, int h, int from, int to) {
        int lightEdge = blendColor(lineColors[1], 6324400, eventProgressFor(8));
        int topLine = blendColor(scrollbarColors[1], 6324400, eventProgressFor(8));
        int rightLine = blendColor(scrollbarColors[2], 6324400, eventProgressFor(8));
        int bottomLine = blendColor(scrollbarColors[3], 6324400, eventProgressFor(8));
        int fillColor = blendColor(scrollbarColors[4], 6324400, eventProgressFor(8));
        int markColor = blendColor(scrollbarColors[5], 6324400, eventProgressFor(8));
        int trackColor = blendColor(scrollbarColors[0], 6324400, eventProgressFor(8));
        fillRect(graphics, 122, y, 4, h, lightEdge);
        drawLine(graphics, 122, y - 1, 124, y - 1, topLine);
        drawLine(graphics, 121, y, 121, y + h - 1, rightLine);
        drawLine(graphics, 122, y + h, 124, y + h, bottomLine);
        fillRect(graphics, 123, y + 1, 2, h - 2, trackColor);
        int innerH = h - 2;
        int fromY = from * innerH / 65536;
        int toY = to * innerH / 65536;
        fillRect(graphics, 123, y + 1 + fromY, 2, toY - fromY, fillColor);
        drawLine(graphics, 123, y + 1 + fromY, 123, y + 1 + fromY, markColor);
        drawLine(graphics, 123, y + toY, 123, y + toY, markColor);
        drawLine(graphics, 124, y + 1 + fromY, 124, y + 1 + fromY, markColor);
        drawLine(graphics, 124, y + toY, 124, y + toY, markColor);
    }

    private static void drawBorder(Graphics graphics, int x, int y, int w, int h, int color) {
        drawLine(graphics, x + 1, y, x + w - 2, y, color);
        if (h != 0) {
            drawLine(graphics, x, y + h, x, y + h, color);
            drawLine(graphics, x + w - 1, y + h, x + w - 1, y + h, color);
        }
    }

    private static void drawVerticalBorder(Graphics graphics, int x, int y, int h, int w, int color) {
        drawLine(graphics, x, y + 1, x, y + h - 2, color);
        if (w != 0) {
            drawLine(graphics, x + w, y, x + w, y, color);
            drawLine(graphics, x + w, y + h - 1, x + w, y + h - 1, color);
        }
    }

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, boolean flat) {
        drawBorder(graphics, x, y, width, 1, blendColor(frameColors[0], 6324400, color));
        if (!flat) {
            drawBorder(graphics, x + 1, y + 2, width - 2, 0, blendColor(frameColors[2], 6324400, color));
            drawBorder(graphics, x, y + 3, width, 0, blendColor(frameColors[3], 6324400, color));
            fillRect(graphics, x + 1, y + 4, width - 2, height - 7 - rowPadding, blendColor(frameColors[4], 6324400, color));
            drawBorder(graphics, x, y + height - 4, width, 0, blendColor(frameColors[6], 6324400, color));
            drawBorder(graphics, x + 1, y + height - 3, width - 2, 0, blendColor(frameColors[7], 6324400, color));
        }
        drawBorder(graphics, x, y + height - 1, width, -1, blendColor(frameColors[8], 6324400, color));
    }

    private static void drawLabelPair(Graphics graphics, int x, int y, int width, String left, String right, int cell, int font) {
        drawTwoPartLabel(graphics, x, y, width, left, right, cell, font, 4);
    }

    // Draws "left [cell] right" vertically centred in the given height; returns the total width used.
    private static int drawTwoPartLabel(Graphics graphics, int x, int y, int width, String left, String right, int cell, int font, int align) {
        int slot;
        int slotWidth = cellWidth(slot = ensureCell(35));
        int slotY = y + (width - cellHeight(slot)) / 2;
        int totalWidth = getStringWidth(font, left) + getStringWidth(font, right) + slotWidth + 4;
        if (align == 1) {
            x -= totalWidth / 2;
        }
        drawString(font, graphics, left, x, y + width / 2, 6);
        int textX = x + (getStringWidth(font, left) + 2);
        drawCell(slot, graphics, cell, textX, slotY);
        drawString(font, graphics, right, textX + (slotWidth + 2), y + width / 2, 6);
        return totalWidth;
    }

    private static void drawFramedLabelPair(Graphics graphics, int x, int y, int width, int height, String left, String right, int color, int cell, boolean flat) {
        drawFrame(graphics, x, y, width, height, color, flat);
        drawLabelPair(graphics, x + 2, y, height, left, right, cell, textFont);
    }

    private static void drawFramedText(Graphics graphics, int x, int y, int width, int height, String text, int color, boolean flat) {
        drawFrame(graphics, x, y, width, height, color, flat);
        drawString(textFont, graphics, text, x + width / 2, y + height / 2, 3);
    }

    private static void drawTextAt(Graphics graphics, int y, String text, int color) {
        if (color < 65536) {
            drawFramedText(graphics, rowX, y, rowWidth, lineHeight, text, color, false);
        }
    }

    private static void drawPanel(int slot, Graphics graphics, int x, int y, int width, boolean singleLine, int inset) {
        fillRect(graphics, x + inset + borderInset, y, width - (inset << 1) - 2 * borderInset, barHeight, 6324400);
        if (singleLine) {
            drawLine(graphics, x + inset + borderInset, y, x + width - inset - borderInset - 1, y, lineColors[0]);
            drawCell(slot, graphics, 1, x + inset, y);
            drawCell(slot, graphics, 0, x + width - inset - borderInset, y);
            return;
        }
        drawLine(graphics, x + inset + borderInset, y + barHeight - 1, x + width - inset - borderInset - 1, y + barHeight - 1, lineColors[2]);
        drawLine(graphics, x + inset + borderInset, y + barHeight, x + width - inset - borderInset - 1, y + barHeight, lineColors[3]);
        drawCell(slot, graphics, 3, x + inset, y);
        drawCell(slot, graphics, 2, x + width - inset - borderInset, y);
    }

    private static void drawPanelFrame(int slot, Graphics graphics, int x, int y, int width, boolean singleLine, int inset) {
        fillRect(graphics, x + 1, y, inset - 1, barHeight, 6324400);
        fillRect(graphics, x + width - inset, y, inset - 1, barHeight, 6324400);
        if (singleLine) {
            drawLine(graphics, x, y + 1, x, y + barHeight, lineColors[1]);
            drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + barHeight, lineColors[1]);
            drawLine(graphics, x + 1, y, x + inset - 1, y, lineColors[0]);
            drawLine(graphics, x + width - inset, y, x + width - 2, y, lineColors[0]);
            drawCell(slot, graphics, 0, x + inset, y);
            drawCell(slot, graphics, 1, x + width - inset - borderInset, y);
            return;
        }
        drawLine(graphics, x, y, x, y + barHeight - 2, lineColors[1]);
        drawLine(graphics, x + width - 1, y, x + width - 1, y + barHeight - 2, lineColors[1]);
        drawLine(graphics, x + 1, y + barHeight - 1, x + inset - 1, y + barHeight - 1, lineColors[2]);
        drawLine(graphics, x + 2, y + barHeight, x + inset - 1, y + barHeight, lineColors[3]);
        drawLine(graphics, x + width - inset, y + barHeight - 1, x + width - 2, y + barHeight - 1, lineColors[2]);
        drawLine(graphics, x + width - inset, y + barHeight, x + width - 3, y + barHeight, lineColors[3]);
        drawCell(slot, graphics, 2, x + inset, y);
        drawCell(slot, graphics, 3, x + width - inset - borderInset, y);
    }

    private static void drawWindow(Graphics graphics, int x, int y, int width, int height, int flags) {
        drawBox(graphics, 2, y, 124, height, flags, false);
    }

    // flags: 4/2 select the top bar style, 16/8 the bottom bar style.
    private static void drawBox(Graphics graphics, int x, int y, int width, int height, int flags, boolean fitText) {
        int cell = ensureCell(33);
        if (height > 0) {
            fillRect(graphics, x + 1, y + 1, width - 2, height - 3, 6324400);
            drawLine(graphics, x + 1, y, x + width - 2, y, lineColors[0]);
            drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + height - 3, lineColors[1]);
            drawLine(graphics, x, y + 1, x, y + height - 3, lineColors[1]);
            drawLine(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, lineColors[2]);
            drawLine(graphics, x + 2, y + height - 1, x + width - 3, y + height - 1, lineColors[3]);
        }
        int titleInset = 20;
        if (fitText) {
            // Centres the title bar between the side bars, clamped to 0..20. With width 124,
            // barHeight 8 and titleWidth 60, (124 - 16 - 60) / 2 = 24, which becomes 20.
            titleInset = minValue(maxValue(0, (width - 2 * barHeight - titleWidth) / 2), 20);
        }
        if ((flags & 4) != 0) {
            drawPanelFrame(cell, graphics, x, y - barHeight + 1, width, true, titleInset);
        } else if ((flags & 2) != 0) {
            drawPanel(cell, graphics, x, y - barHeight + 1, width, true, titleInset);
        }
        if ((flags & 16) != 0) {
            drawPanelFrame(cell, graphics, x, y + height - 2, width, false, 20);
            return;
        }
        if ((flags & 8) != 0) {
            drawPanel(cell, graphics, x, y + height - 2, width, false, 20);
        }
    }

    private static void drawArrow(Graphics graphics, int x, int step, int centerY, int span, boolean solid, int color) {
        int colorA;
        int colorB;
        if (solid) {
            colorB = colorA = blendColor(shadeColors[0], 0, color);
        } else {
            colorA = blendColor(shadeColors[1], 6324400, color);
            colorB = blendColor(shadeColors[2], 6324400, color);
        }
        for (int offset = 0; offset <= span / 2; offset++) {
            drawLine(graphics, x, centerY - offset, x, centerY + offset, colorA);
            if (offset > 0) {
                drawLine(graphics, x, centerY - offset + 1, x, centerY + offset - 1, colorB);
            }
            x += step;
        }
        if (!solid) {
            drawLine(graphics, x, centerY - span / 2, x, centerY + span / 2, blendColor(shadeColors[3], 6324400, color));
        }
    }

    private static int getAvailableHeight(int index) {
        // With softKeyBarHeight 20 and topMargin 12 this gives 128.
        return 160 - softKeyBarHeight - topMargin;
    }

    // Takes the highest free slot for the given type; returns -1 when none is free.
    private static int allocSlot(int type) {
        int slot = 12;
        while (--slot >= 0) {
            if (actionTypes[slot] == 0) {
                actionTypes[slot] = type;
                itemIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    private static void freeSlot(int slot) {
        if (actionTypes[slot] == 3) {
            if (contentSlot[slot] != -1) {
                freeSlot(contentSlot[slot]);
                contentSlot[slot] = -1;
            }
        }
        actionTypes[slot] = 0;
    }

    private static void paintAction(int id, Graphics g) {
        switch (actionTypes[id]) {
            case 1: {
                int i;
                Racer player = actors[0];
                camera[0] = player.lateral;
                // Camera height is the player's height plus 1.5 units (98304).
                camera[1] = player.height + 98304;
                camera[2] = player.trackPos;
                updateCamera(player);
                activeGraphics = g;
                int[] row = backgroundLayers(sceneryLevel);
                int[] p = new int[2];
                projectPoint(p, new int[] { 0, 0, camera[2] + 983040 });
                int v = p[1];
                // sky gradient down to the horizon line
                int sc_r0 = skyTop & 16711680;
                int sc_g0 = (skyTop & 65280) << 8;
                int sc_b0 = (skyTop & 255) << 16;
                int sc_r1 = skyBottom & 16711680;
                int sc_g1 = (skyBottom & 65280) << 8;
                int sc_b1 = (skyBottom & 255) << 16;
                int sc_dr = (sc_r1 - sc_r0) / v;
                int sc_dg = (sc_g1 - sc_g0) / v;
                int sc_db = (sc_b1 - sc_b0) / v;
                for (int sc_row = 0; sc_row < v; sc_row++) {
                    int color3 = (sc_r0 >> 16 << 16) | (sc_g0 >> 16 << 8) | (sc_b0 >> 16);
                    activeGraphics.setColor(color3);
                    activeGraphics.drawLine(0, sc_row, 127, sc_row);
                    sc_r0 += sc_dr;
                    sc_g0 += sc_dg;
                    sc_b0 += sc_db;
                }
                int vt_off = getTrackOffset();
                for (int vt_i = 0; vt_i < row.length / 3; vt_i++) {
                    int vt_depth = (48 * row[vt_i * 3 + 1]) / 96;
                    int vt_scroll = fixedMul(vt_off, row[vt_i * 3 + 2]) >> 16;
                    int vt_img = ensureImage(row[vt_i * 3]);
                    int vt_w = getImageWidth(vt_img);
                    for (int vt_x = (vt_scroll % vt_w) - vt_w; vt_x < 128; vt_x += vt_w) {
                        drawImage(vt_img, activeGraphics, vt_x, v + vt_depth, 36);
                    }
                }
                int fo_near = findSegment(camera[2], actors[0].segmentHint);
                int fo_zTop = camera[2] + 983040;
                int fo_zBot = camera[2] + 983040;
                int fo_depthK = lapOf(fo_zTop);
                int fo_zShift = fo_depthK * trackLength;
                int fo_segIdx = findSegment(fo_zTop, actors[0].segmentHint);
                int a_key = markerIndexOf(fo_zBot, markerHint);
                markerHint = a_key;
                // Each racer's key is its distance back from the far limit, taken modulo `trackLength`
                // so it is never negative. drawOrder holds racer indices and drawKeys their
                // keys, and the merge below walks drawOrder in array order.
                int a_runMin = wrapPositive(fo_zBot - 1, 0, trackLength);
                drawOrder = new int[actors.length];
                drawKeys = new int[actors.length];
                for (i = 0; i < actors.length; i++) {
                    drawKeys[i] = modPositive(a_runMin - actors[i].trackPos, trackLength);
                    drawOrder[i] = i;
                }
                sortByKey(drawOrder, drawKeys);
                int a_rank = drawOrder[0];
                int fo_tPrev = scaledLength(fo_zTop - camera[2], fo_near);
                // road segments, drawn from far to near in one-unit depth slices
                while (fo_zTop > camera[2] + 32768) {
                    int fo_cutoff = maxValue(curvePointZ[fo_segIdx] + fo_zShift, camera[2] + 32768);
                    int fo_advRaw;
                    for (int fo_z2 = fo_zTop; fo_z2 > fo_cutoff; fo_z2 = fo_advRaw) {
                        if ((fo_z2 & 65535) == 0) {
                            fo_advRaw = maxValue(fo_z2 - 65536, fo_cutoff);
                        } else {
                            fo_advRaw = maxValue(fo_z2 & -65536, fo_cutoff);
                        }
                        int fo_tFar = fo_tPrev;
                        fo_tPrev = scaledLength(fo_advRaw - camera[2], fo_near);
                        int fo_curT = fo_tPrev;
                        int[] fo_cell = segmentObjects[fo_segIdx];
                        for (int fo_ci = 0; fo_ci < fo_cell.length; fo_ci++) {
                            if (fo_ci == 1) {
                                continue;
                            }
                            if (objectTypes[fo_cell[fo_ci]] == 1) {
                                continue;
                            }
                            if (objectHeights[fo_cell[fo_ci]] != 0) {
                                continue;
                            }
                            int fo_v0 = edgeStart(fo_segIdx, fo_advRaw, fo_ci);
                            int fo_v1 = edgeEnd(fo_segIdx, fo_advRaw, fo_ci);
                            if (fo_v0 == -6553600 && fo_v1 == 6553600) {
                                // full-width band
                                int ab_type = objectLayers[fo_cell[fo_ci]];
                                int abNearY = projectY(0, fo_advRaw);
                                int abFarY;
                                if ((abFarY = projectY(0, fo_z2)) != abNearY) {
                                    int abTopY = clampValue(minValue(abNearY, abFarY), 0, 160);
                                    int abBottomY = clampValue(maxValue(abNearY, abFarY), 0, 160);
                                    int ab_frameIdx = modPositive(fo_advRaw / layerPitches[ab_type], layerColors[ab_type].length);
                                    drawRect(0, abTopY, 128, abBottomY - abTopY, layerColors[ab_type][ab_frameIdx]);
                                }
                            } else {
                                int lt_nearL = fo_v0 + fo_curT;
                                int lt_nearR = fo_v1 + fo_curT;
                                int lt_farL = edgeStart(fo_segIdx, fo_z2, fo_ci) + fo_tFar;
                                int lt_farR = edgeEnd(fo_segIdx, fo_z2, fo_ci) + fo_tFar;
                                int lt_uType = objectHeights[fo_cell[fo_ci]];
                                int lt_lType = objectLayers[fo_cell[fo_ci]];
                                if (fogOn) {
                                    int fg_xln = projectX(lt_nearL, fo_advRaw);
                                    int fg_xrn = projectX(lt_nearR, fo_advRaw);
                                    int fg_xlf = projectX(lt_farL, fo_z2);
                                    int fg_xrf = projectX(lt_farR, fo_z2);
                                    int fg_yNear = projectY(lt_uType, fo_advRaw);
                                    int fg_yFar;
                                    if ((fg_yFar = projectY(lt_uType, fo_z2)) != fg_yNear) {
                                        int fg_yTop = clampValue(minValue(fg_yNear, fg_yFar), 0, 160);
                                        int fg_yBot = clampValue(maxValue(fg_yNear, fg_yFar), 0, 160);
                                        int fg_xl_fp = mapRange(fg_yFar, fg_yNear, fg_xlf << 16, fg_xln << 16, fg_yTop);
                                        int fg_xl_step = ((fg_xlf - fg_xln) << 16) / (fg_yFar - fg_yNear);
                                        int fg_xr_fp = mapRange(fg_yFar, fg_yNear, fg_xrf << 16, fg_xrn << 16, fg_yTop);
                                        int fg_xr_step = ((fg_xrf - fg_xrn) << 16) / (fg_yFar - fg_yNear);
                                        int fg_pitch = layerPitches[lt_lType];
                                        int fg_frameIdx = fo_advRaw >= 0 ? (fo_advRaw / fg_pitch) : (((fo_advRaw + 1) / fg_pitch) - 1);
                                        fg_frameIdx = modPositive(fg_frameIdx, layerColors[lt_lType].length);
                                        int fg_color = layerColors[lt_lType][fg_frameIdx];
                                        activeGraphics.setColor(fg_color);
                                        int fg_y = fg_yTop;
                                        int fg_count = fg_yBot - fg_yTop;
                                        while (--fg_count >= 0) {
                                            int fg_x0 = fg_xl_fp >> 16;
                                            int fg_x1 = (fg_xr_fp >> 16) - 1;
                                            activeGraphics.drawLine(fg_x0, fg_y, fg_x1, fg_y);
                                            fg_y++;
                                            fg_xl_fp += fg_xl_step;
                                            fg_xr_fp += fg_xr_step;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    fo_zTop = fo_cutoff;
                    if (fo_segIdx == 0) {
                        fo_zShift -= trackLength;
                    }
                    // Segments are walked backwards and wrap over indices 0..curvePointCount-2. Crossing
                    // segment 0 lowers fo_zShift by one `trackLength` at 253, so curvePointZ of the
                    // wrapped segment lines up with the depth already drawn.
                    fo_segIdx = modPositive(fo_segIdx - 1, curvePointCount - 1);
                }
                // track markers and racers, merged by depth from far to near
                int fo_depthTop = lapOf(fo_zBot) * trackLength;
                int fo_rankTime = (a_rank >= 0 ? modPositive(actors[a_rank].trackPos, trackLength) : 0);
                // Merges markers and racers into one far-to-near order. mt_next starting at
                // camera[2] means nothing was found. If neither candidate fits below fo_zBot, the
                // window is moved one `trackLength` nearer and tried once more. The loop ends
                // when the next depth is within 0.5 unit of the camera or beyond the far plane.
                while (true) {
                    int mt_next = camera[2];
                    if (a_key >= 0 && markerZ[a_key] + fo_depthTop < fo_zBot) {
                        mt_next = markerZ[a_key] + fo_depthTop;
                    }
                    if (a_rank >= 0 && fo_rankTime + fo_depthTop < fo_zBot) {
                        mt_next = maxValue(mt_next, fo_rankTime + fo_depthTop);
                    }
                    if (mt_next == camera[2]) {
                        fo_depthTop -= trackLength;
                        if (a_key >= 0 && markerZ[a_key] + fo_depthTop < fo_zBot) {
                            mt_next = markerZ[a_key] + fo_depthTop;
                        }
                        if (a_rank >= 0 && fo_rankTime + fo_depthTop < fo_zBot) {
                            mt_next = maxValue(mt_next, fo_rankTime + fo_depthTop);
                        }
                    }
                    if (mt_next < camera[2] + 32768 || mt_next > fo_zBot) {
                        break;
                    }
                    int mt_t = scaledLength(mt_next - camera[2], fo_near);
                    // Draws every marker at this exact depth. a_key steps backwards circularly
                    // over the markerCount markers.
                    while (a_key >= 0 && markerZ[a_key] + fo_depthTop == mt_next) {
                        if (markerTypes[a_key] == 2) {
                            // Marker coordinates are stored in pairs at id*2 and id*2+1: x values
                            // in markerX, y values in markerY. The top-left corner pairs x0 with
                            // y1.
                            int mk_x0 = markerX[a_key << 1] + mt_t;
                            int mk_x1 = markerX[(a_key << 1) + 1] + mt_t;
                            int mk_y1 = markerY[(a_key << 1) + 1];
                            int mk_y0 = markerY[a_key << 1];
                            int mk_z = markerZ[a_key] + fo_depthTop;
                            int mk_color = markerColors[a_key];
                            int[] p0 = new int[2];
                            int[] p1 = new int[2];
                            projectPoint(p0, new int[] { mk_x0, mk_y1, mk_z });
                            projectPoint(p1, new int[] { mk_x1, mk_y0, mk_z });
                            drawRect(p0[0], p0[1], p1[0] - p0[0], p1[1] - p0[1], mk_color);
                        } else if (markerTypes[a_key] == 0) {
                            int mk_x = markerX[a_key << 1] + mt_t;
                            int mk_y = markerY[a_key << 1];
                            int mk_z = markerZ[a_key] + fo_depthTop;
                            int mk_typeA = markerSprites[a_key];
                            int mk_typeB = markerFrames[a_key];
                            int sp_dim = spriteSizes[mk_typeA][1];
                            int[] sp_p = new int[2];
                            projectPoint(sp_p, new int[] { mk_x, mk_y + sp_dim / 3, mk_z });
                            int sp_sy = sp_p[1];
                            int sp_depth = mk_z - camera[2];
                            int sp_scale = 1073741824 / (sp_depth >> 2);
                            int sp_levelIdx;
                            if (sp_scale < 7864) {
                                sp_levelIdx = 4;
                            } else if (sp_scale < 11141) {
                                sp_levelIdx = 3;
                            } else if (sp_scale < 17694) {
                                sp_levelIdx = 2;
                            } else if (sp_scale < 31457) {
                                sp_levelIdx = 1;
                            } else {
                                sp_levelIdx = 0;
                            }
                            int sp_imgIdx = 40 + (mk_typeA * 5) + sp_levelIdx;
                            int sp_cell = ensureCell(sp_imgIdx);
                            int sp_w = cellWidth(sp_cell);
                            int sp_h = cellHeight(sp_cell);
                            int sp_dx = sp_p[0] - sp_w / 2;
                            int sp_dy = sp_sy - (sp_h * 2) / 3;
                            drawCell(sp_cell, activeGraphics, mk_typeB, sp_dx, sp_dy);
                        }
                        a_key = modPositive(a_key - 1, markerCount);
                    }
                    while (a_rank >= 0 && fo_rankTime + fo_depthTop == mt_next) {
                        Racer rk_actor = actors[a_rank];
                        if (!rk_actor.hidden) {
                            int rk_lat = rk_actor.lateral + mt_t;
                            int rk_var = rk_actor.height;
                            int rk_off = 28456;
                            int rk_rt = rk_actor.trackPos;
                            int rk_depth = rk_rt - camera[2];
                            int rk_scale = 1073741824 / (rk_depth >> 2);
                            if (rk_scale >= 5242) {
                                int rk_levelIdx;
                                if (rk_scale < 9175) {
                                    rk_levelIdx = 4;
                                } else if (rk_scale < 14417) {
                                    rk_levelIdx = 3;
                                } else if (rk_scale < 20971) {
                                    rk_levelIdx = 2;
                                } else if (rk_scale < 34078) {
                                    rk_levelIdx = 1;
                                } else {
                                    rk_levelIdx = 0;
                                }
                                int[] rk_p = new int[2];
                                projectPoint(rk_p, new int[] { rk_lat, rk_var + rk_off, rk_rt });
                                int rk_img = ensureImage(24 + rk_levelIdx);
                                int rk_w = getImageWidth(rk_img);
                                int rk_h = getImageHeight(rk_img);
                                rk_p[1] = minValue(rk_p[1], 160 - rk_h - 10);
                                drawImage(rk_img, activeGraphics, rk_p[0] - rk_w / 2, rk_p[1] - rk_h / 2, 20);
                            }
                        }
                        int rk_i;
                        // The current racer must be in drawOrder, or this search runs past the end.
                        // After the last entry a_rank becomes -1, which ends racer drawing.
                        for (rk_i = 0; drawOrder[rk_i] != a_rank; rk_i++) {
                        }
                        if (rk_i == actors.length - 1) {
                            a_rank = -1;
                        } else {
                            a_rank = drawOrder[rk_i + 1];
                        }
                        if (a_rank >= 0) {
                            fo_rankTime = modPositive(actors[a_rank].trackPos, trackLength);
                        }
                    }
                }
                if (raining) {
                    // falling streaks, eight layers of 40 with growing length
                    int fx_rate = 1, fx_depth = 40, fx_color = streakColors[7];
                    int fx_speedBase = streakSpeeds[7];
                    int fx_speed = maxValue(1, (fx_speedBase * computeDelay()) / 1000);
                    for (int fx_i = 320; --fx_i >= 0; ) {
                        activeGraphics.setColor(fx_color);
                        int fx_ix = streakX[fx_i];
                        int fx_t0 = streakY[fx_i];
                        int fx_t1 = streakY[fx_i] + fx_rate;
                        activeGraphics.drawLine(fx_ix, fx_t0, fx_ix, fx_t1);
                        streakY[fx_i] = streakY[fx_i] + fx_speed;
                        if (streakY[fx_i] > 160) {
                            streakY[fx_i] = randomRange(random, 0, fx_speed);
                            streakX[fx_i] = randomRange(random, 0, 128);
                        }
                        if (--fx_depth == 0 && fx_rate != 8) {
                            fx_rate++;
                            fx_color = streakColors[8 - fx_rate];
                            fx_depth = 40;
                            fx_speed = maxValue(1, (streakSpeeds[8 - fx_rate] * computeDelay()) / 1000);
                        }
                    }
                }
                // activeGraphics is set only for the scene pass. The HUD draws through g
                // directly.
                activeGraphics = null;
                int hud_font = loadFont(76);
                int hud_img = ensureImage(20);
                int hud_w = getImageWidth(hud_img), hud_h = getImageHeight(hud_img);
                int hud_x = (128 - hud_w) / 2;
                drawImage(hud_img, g, hud_x, 2, 20);
                Racer hud_ply = actors[0];
                int hud_hud = fixedMul(hud_ply.speed, 1310720) >> 16;
                drawString(hud_font, g, hud_hud + "", hud_x + hud_w - 14, 23, 24);
                // The warm-up always shows place 1.
                int hud_lap = gameMode == 0 ? 1 : hud_ply.rank;
                drawString(hud_font, g, hud_lap + "", hud_x + 23, 9, 24);
                drawString(hud_font, g, laps + "", hud_x + hud_w - 14, 9, 20);
                int hud_bst = minValue(hud_ply.currentLap(), laps);
                drawString(hud_font, g, hud_bst + "", hud_x + hud_w - 27, 9, 20);
                drawString(hud_font, g, formatTime(raceTime), hud_x + 33, 9, 20);
                // Bar widths are the 16.16 ratio of value to maxFuel times the image width. Half
                // of a 40-pixel bar draws 20 pixels. Fuel and energy both use maxFuel as the
                // full value.
                int hud_ta = fixedDiv(hud_ply.fuel, hud_ply.maxFuel);
                int hud_iw = ensureImage(21);
                int hud_ih = getImageHeight(hud_iw);
                int hud_iw_c = (getImageWidth(hud_iw) * hud_ta) >> 16;
                drawImageRegion(hud_iw, g, 0, 0, hud_iw_c, hud_ih, hud_x + 7, 21, 20);
                int hud_tb = fixedDiv(hud_ply.energy, hud_ply.maxFuel);
                int hud_eb = ensureImage(22);
                int hud_eh = getImageHeight(hud_eb);
                int hud_eb_c = (getImageWidth(hud_eb) * hud_tb) >> 16;
                drawImageRegion(hud_eb, g, 0, 0, hud_eb_c, hud_eh, hud_x + 16, 28, 20);
                if (racePhase == 1 || raceTime < 800) {
                    int hud_li0 = ensureCell(34);
                    int hud_lw = cellWidth(hud_li0), hud_lh = cellHeight(hud_li0);
                    int hud_lx = (128 - (hud_lw * 4)) / 2;
                    int hud_ly = hud_h + 2;
                    for (int hud_hi = 0; hud_hi < 4; hud_hi++) {
                        // In race phase 1, the first lightsTime / 800 of the four cells use frame 1
                        // and the rest frame 0. With lightsTime 1700, two are lit. Otherwise all four
                        // cells use frame 2.
                        int hud_li = racePhase == 1 ? (hud_hi < lightsTime / 800 ? 1 : 0) : 2;
                        drawCell(hud_li0, g, hud_li, hud_lx, hud_ly);
                        drawCell(hud_li0, g, hud_li, hud_lx, hud_ly + hud_lh);
                        hud_lx += hud_lw;
                    }
                }
                if (hud_ply.refilling && !hasMessage()) {
                    int hud_pi = ensureImage(23);
                    int hud_pw = getImageWidth(hud_pi), hud_ph = getImageHeight(hud_pi);
                    int hud_pbw = hud_pw + 8, hud_pbh = hud_ph + 5 + 3;
                    int hud_pbx = (128 - hud_pbw) / 2, hud_pby = hud_h + 2 - 1;
                    drawHudBox(g, hud_pbx, hud_pby, hud_pbw, hud_pbh);
                    drawImage(hud_pi, g, hud_pbx + 2 + 2, hud_pby + 2 + 3, 20);
                    int hud_fh = getFontHeight(hud_font);
                    String hud_bt = formatTime(hud_ply.refillTime);
                    int hud_btw = getStringWidth(hud_font, hud_bt) + 8 + 8;
                    int hud_bth = 2 + hud_fh + 2;
                    int hud_btx = (128 - hud_btw) / 2, hud_bty = hud_pby + hud_pbh + 1;
                    drawHudBox(g, hud_btx, hud_bty, hud_btw, hud_bth);
                    drawString(hud_font, g, hud_bt, hud_btx + 8, hud_bty + 2, 20);
                }
                int ho_w = getImageWidth(cockpitImage);
                int ho_x = (128 - ho_w) / 2;
                int ho_b0 = loadFrameSet(72);
                int ho_oy = getFrameSetHeight(ho_b0);
                int ho_ox = getFrameSetWidth(ho_b0);
                int ho_yy = 160 - ho_oy + randomRange(random, 0, (shakeTime > 0 ? shakeMagnitude : 0) + 1);
                int ho_steer = actors[0].steerFrame();
                // The right-hand frame mirrors the left: an even steer frame uses 8 - frame, an odd
                // one 10 - frame. Frame 3 gives 7, frame 4 gives 4.
                int ho_lr = ho_steer % 2 == 0 ? 8 - ho_steer : 10 - ho_steer;
                drawFrame(ho_b0, g, ho_steer, ho_x, ho_yy);
                drawFrameTransformed(ho_b0, g, ho_lr, ho_x + ho_w - ho_ox, ho_yy, 2);
                int hud_ti = ensureImage(mirrorImage(sceneryLevel));
                int hud_tw = getImageWidth(hud_ti);
                int hud_tx = ho_x + 12;
                g.setClip(hud_tx, 135, 19, 6);
                int hud_off = getTrackOffset();
                int hud_sx = -(hud_off / 6 + actors[0].lateral * 3) >> 16;
                for (int hud_x2 = hud_tx + hud_sx % hud_tw - hud_tw; hud_x2 < hud_tx + hud_tw; hud_x2 += hud_tw) {
                    drawImage(hud_ti, g, hud_x2, 135, 20);
                }
                hud_tx = ho_x + ho_w - 12 - 19;
                g.setClip(hud_tx, 135, 19, 6);
                for (int hud_x2 = hud_tx + hud_sx % hud_tw - hud_tw - 10; hud_x2 < hud_tx + hud_tw; hud_x2 += hud_tw) {
                    drawImage(hud_ti, g, hud_x2, 135, 20);
                }
                g.setClip(0, 0, 128, 160);
                drawImage(cockpitImage, g, ho_x, 160, 36);
                int ho_b1 = loadFrameSet(73);
                int ho_lateralI = ho_steer >> 1;
                int ho_lateralT = ho_lateralI - 2;
                int ho_ly = 160 - getFrameSetHeight(ho_b1);
                int ho_lx = (128 - getFrameSetWidth(ho_b1)) / 2;
                // frame / 2 - 2 can be negative. In that case the positive frame is drawn with
                // transform 2, so steer frame 1 draws frame 2 that way.
                if (ho_lateralT < 0) {
                    drawFrameTransformed(ho_b1, g, -ho_lateralT, ho_lx, ho_ly, 2);
                } else {
                    drawFrame(ho_b1, g, ho_lateralT, ho_lx, ho_ly);
                }
                int crash;
                if ((crash = actors[0].crashProgress()) > 0) {
                    drawCurtain(g, crash);
                }
                if (hasMessage()) {
                    paintPage(g);
                    int ho_i = ensureCell(32);
                    int ho_x2 = 2 + (20 - cellWidth(ho_i)) / 2, ho_y2 = 160 - softKeyBarHeight + buttonTop;
                    drawCell(ho_i, g, softKeyFrame(2), ho_x2, ho_y2);
                }
                break;
            }
            case 2: {
                paintList(id, g);
                break;
            }
            case 3: {
                drawTiledBackground(g);
                int r3 = 0;
                if (title != null) {
                    int f = loadFont(75);
                    if (titleIcon != -1) {
                        r3 = drawTwoPartLabel(g, 64, r3, getFontHeight(f), titlePrefix, title, titleIcon, f, 1);
                    } else {
                        drawString(f, g, title, 64, r3, 17);
                        r3 += getStringWidth(f, title);
                    }
                }
                titleWidth = r3;
                if (contentSlot[id] != -1) {
                    paintAction(contentSlot[id], g);
                }
                if (softKeyValues[id][0] != -1) {
                    drawSoftKey(g, softKeyValues[id][0], 4);
                }
                if (softKeyValues[id][1] != -1) {
                    drawSoftKey(g, softKeyValues[id][1], 8);
                }
                break;
            }
            case 4: {
                int act4 = eventProgressFor(8);
                int top4 = topMargin;
                int sh4 = getAvailableHeight(44);
                int off4 = top4 + slideOffset(top4 + sh4 + barHeight, eventProgressFor(2));
                drawBox(g, 2, off4, 124, sh4, 44, true);
                int ctop4 = off4 + 5, ch4 = sh4 - 10;
                int tf4 = loadFont(74);
                int th4 = getFontHeight(tf4);
                int ty4 = ctop4 + (ch4 - th4) / 2;
                int lab4 = ty4 - 2 - th4;
                int hx4 = (128 - getStringWidth(tf4, inputHint)) / 2;
                g.setColor(blendColor(16777215, 6324400, act4));
                drawString(tf4, g, inputHint, hx4, lab4, 20);
                String bs4 = inputBuffer.toString();
                int bw4 = getStringWidth(tf4, bs4);
                int bx4 = (128 - bw4) / 2;
                drawTextAt(g, ty4, bs4, act4);
                int cy4 = ty4 + 2, ct4 = caretPosition;
                // The caret toggles every 200 ticks of caretTimer. At 450 it is hidden, because
                // 450 / 200 = 2 is even.
                boolean bl4 = (caretTimer / 200 & 1) != 0;
                char cc4 = ct4 < bs4.length() ? bs4.charAt(ct4) : ' ';
                int cw4 = getCharWidth(tf4, cc4) + 1;
                int cx4 = bx4 + getStringWidth(tf4, bs4.substring(0, ct4));
                // blinking caret
                if (bl4) {
                    fillRect(g, cx4, cy4, cw4, getFontHeight(tf4), blendColor(0, 6324400, act4));
                }
                if (inputBuffer.toString().length() > 0) {
                    drawSoftKey(g, 7, 4);
                    drawSoftKey(g, 8, 8);
                }
                break;
            }
            case 5: {
                if (loadingStyle == 0) {
                    // The fill runs 0..98 pixels. The filled part (frac + 1) and the empty part
                    // (98 - frac) always add up to the 99-pixel inner width from x = 15 to 113. At
                    // half progress, 15..64 is filled and 65..113 is empty. queueDone above
                    // queueSize would overrun the frame.
                    int frac5 = queueSize > 0 ? (queueDone * 98) / queueSize : 0;
                    fillRect(g, 0, 0, 128, 160, 16777215);
                    drawImage(ensureImage(0), g, 64, 80, 3);
                    int empty5 = 16777215;
                    int fill5 = 173033;
                    int light5 = 7785976;
                    int edge5 = 491968;
                    // progress bar frame
                    g.setColor(edge5);
                    g.drawLine(14, 137, 114, 137);
                    g.drawLine(14, 146, 114, 146);
                    g.drawLine(13, 139, 13, 145);
                    g.drawLine(115, 139, 115, 145);
                    g.drawLine(14, 138, 114, 138);
                    g.drawLine(14, 138, 14, 145);
                    g.setColor(light5);
                    g.drawLine(15, 145, 113, 145);
                    g.drawLine(114, 139, 114, 145);
                    g.setColor(fill5);
                    g.fillRect(15, 139, frac5 + 1, 6);
                    g.setColor(empty5);
                    g.fillRect(frac5 + 15 + 1, 139, 98 - frac5, 6);
                    break;
                } else if (loadingStyle == 1) {
                    drawTiledBackground(g);
                    int frac5 = queueSize > 0 ? (queueDone * 110) / queueSize : 0;
                    int off5 = (heightAboveSoftKeys - 18) / 2;
                    int yz5 = off5 + slideOffset(off5 + 18 + barHeight, eventProgressFor(2));
                    drawWindow(g, 2, yz5, 124, 18, 8);
                    int yb5 = yz5 + 5;
                    drawLine(g, 7, yb5 - 1, 118, yb5 - 1, buttonColors[0]);
                    drawLine(g, 6, yb5, 6, yb5 + 8 - 1, buttonColors[1]);
                    drawLine(g, 119, yb5, 119, yb5 + 8 - 1, buttonColors[1]);
                    drawLine(g, 7, yb5 + 8, 118, yb5 + 8, buttonColors[2]);
                    drawLine(g, 7, yb5 + 8 - 1, 118, yb5 + 8 - 1, buttonColors[3]);
                    fillRect(g, 7, yb5, frac5 + 1, 7, buttonColors[4]);
                    fillRect(g, frac5 + 7 + 1, yb5, 112 - frac5 - 1, 8, buttonColors[8]);
                    if (frac5 >= 3) {
                        drawLine(g, 8, yb5 + 1, frac5 + 7 - 1, yb5 + 1, buttonColors[5]);
                        fillRect(g, 8, yb5 + 2, frac5 - 1, 2, buttonColors[6]);
                        fillRect(g, 8, yb5 + 2 + 2, frac5 - 1, 2, buttonColors[7]);
                    }
                    break;
                } else {
                    break;
                }
            }
            case 6: {
                paintPage(g);
                break;
            }
            case 7: {
                paintTable(id, g);
                break;
            }
            case 8: {
                drawCarSetup(g);
                break;
            }
            case 9: {
                int off9 = topMargin;
                int sh9 = getAvailableHeight(seasonEndFlags);
                int yp9 = off9 + slideOffset(off9 + sh9 + barHeight, eventProgressFor(2));
                drawWindow(g, 2, yp9, 124, sh9, seasonEndFlags);
                int ic9 = ensureCell(trophyCell);
                int iw9 = cellWidth(ic9), ih9 = cellHeight(ic9);
                int ix9 = (128 - iw9) / 2, iy9 = (160 - ih9) / 2;
                drawCell(ic9, g, trophyFrame, ix9, iy9);
                int ty9 = iy9 + ih9;
                int lft9 = 4 * 2;
                int y9 = ty9 + 2;
                drawTextBlock(g, lft9, y9, true);
                break;
            }
            case 10: {
                int off10 = topMargin;
                int sh10 = getAvailableHeight(nextRaceFlags);
                int yp10 = off10 + slideOffset(off10 + sh10 + barHeight, eventProgressFor(2));
                drawWindow(g, 2, yp10, 124, sh10, nextRaceFlags);
                int pin10 = yp10 + 5, pph10 = 4 + nextRaceTextHeight;
                if (hasSlider) {
                    drawScrollbar(g, 122, pin10, 4, pph10,
                            fixedDiv(slideTarget, getTotalLines()), fixedDiv(slideTarget + getVisibleLines(), getTotalLines()));
                }
                int pw10 = hasSlider ? 108 : 112;
                drawFrame(g, 8, pin10, pw10, pph10, eventProgressFor(8), false);
                textScroll = slidePos;
                drawTextBlock(g, 8 + 2, pin10 + (nextRaceTextHeight - textHeight) / 2 + 2, true);
                int y10 = pin10 + (pph10 + 2);
                int ic10 = ensureCell(39);
                int ch10 = cellHeight(ic10), cw10 = cellWidth(ic10);
                int fh10 = getFontHeight(fontIndex);
                int bh10 = maxValue(ch10, fh10);
                drawFrame(g, 8, y10, pw10, bh10 + 4, eventProgressFor(8), false);
                y10 += 2;
                // strings starts as null, so it must be loaded before this page is painted.
                String bs10 = strings[163];
                int lb10 = getStringWidth(fontIndex, bs10);
                int sp10 = getStringWidth(fontIndex, " ");
                int tot10 = lb10 + sp10 + cw10;
                int xp10;
                if (rainShown) {
                    xp10 = fontInfo[fontIndex + 3] + cw10;
                } else {
                    xp10 = 0;
                }
                int tot10b = tot10 + xp10;
                int ttop10 = y10 + (bh10 - fh10) / 2, ityp10 = y10 + (bh10 - ch10) / 2;
                int tx10 = 8 + (pw10 - tot10b) / 2;
                g.setColor(blendColor(16777215, 6324400, eventProgressFor(8)));
                drawString(fontIndex, g, bs10, tx10, ttop10, 20);
                int itx10 = tx10 + (lb10 + sp10);
                drawCell(ic10, g, weatherFrame, itx10, ityp10);
                if (rainShown) {
                    drawCell(ic10, g, 3, itx10 + (cw10 + sp10), ityp10);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void layoutRows(boolean withLogo) {
        hasSubtitle = withLogo;
        int availableHeight = getAvailableHeight(12) - 10;
        if (hasSubtitle) {
            availableHeight = (availableHeight - getImageHeight(ensureImage(1))) - 10;
        }
        visibleRows = (availableHeight + 2) / (lineHeight + 2);
    }

    private static int visibleRowCount() {
        return minValue(listIds.length, visibleRows);
    }

    private static void initList(int slot, String[] texts, int[] ids) {
        boolean[] enabled = new boolean[texts.length];
        int index = texts.length;
        while (true) {
            index--;
            if (index < 0) {
                initListSelectable(slot, texts, ids, enabled);
                return;
            }
            enabled[index] = true;
        }
    }

    private static void initListSelectable(int slot, String[] texts, int[] ids, boolean[] enabled) {
        initListFull(slot, texts, ids, enabled, null, null);
    }

    private static void initListFull(int slot, String[] texts, int[] ids, boolean[] enabled, String[] hints, int[] icons) {
        itemTexts = texts;
        listIds = ids;
        enabledFlags = enabled;
        itemHints = hints;
        itemIcons = icons;
        listCursor = 0;
        listScroll = scrollOffsetFor(slot);
    }

    private static void setFirstVisible(int slot, int row) {
        listCursor = row;
        listScroll = scrollOffsetFor(slot);
    }

    private static int scrollRange() {
        return wrapPositive(listCursor, 0, listIds.length);
    }

    private static void paintList(int slot, Graphics graphics) {
        int scroll = listScroll;
        int firstRow = scroll >> 16;
        int selected = clampValue(listCursor, visibleRowCount() < 3 ? firstRow : firstRow + 1, firstRow + 2);
        int subtitleImage = ensureImage(1);
        int panelTop = topMargin;
        int contentHeight = getAvailableHeight(12);
        int panelY = panelTop + slideOffset(panelTop + contentHeight, eventProgressFor(2));
        int fade = minValue(2 * eventProgressFor(8), 65536);
        int innerTop = panelY + 5;
        int innerHeight = contentHeight - 10;
        int listTop;
        int listHeight;
        if (hasSubtitle) {
            listTop = innerTop + getImageHeight(subtitleImage) + 10;
            listHeight = innerHeight - getImageHeight(subtitleImage) - 10;
        } else {
            listTop = innerTop;
            listHeight = innerHeight;
        }
        int rowCount = minValue(listIds.length, visibleRows);
        int rowsHeight = rowCount * (lineHeight + 2) - 2;
        int rowsTop = listTop + (listHeight - rowsHeight) / 2;
        int scrollPixels = wrapPositive(scroll, 0, 65536) * (lineHeight + 2) >> 16;
        int slide = maxValue(2 * eventProgressFor(4) - 65536, 0);
        int selectedY = rowsTop - scrollPixels + (selected - firstRow) * (lineHeight + 2);
        int topOffset = slideOffset(selectedY + barHeight, slide);
        int bottomOffset = slideOffset(selectedY + lineHeight - panelY, slide);
        // the panel is split around the selected row
        drawBox(graphics, 2, panelY + topOffset, 124, selectedY - panelY + 2, 20, true);
        drawWindow(graphics, 2, selectedY + lineHeight + bottomOffset - 1, 124, panelY + contentHeight - (selectedY + lineHeight + bottomOffset) + 1, 12);
        graphics.setClip(0, panelY + 5 + topOffset, 128, innerHeight);
        if (hasSubtitle) {
            drawImage(subtitleImage, graphics, 64, innerTop + topOffset + 5, 17);
        }
        graphics.setClip(0, rowsTop, 128, rowsHeight);
        int rowY = rowsTop - scrollPixels;
        for (int row = firstRow; row < firstRow + rowCount + 1; row++) {
            int index = wrapPositive(row, 0, listIds.length);
            if (itemIcons == null) {
                String text = itemTexts[index];
                if (row == selected) {
                    if (fade < 65536) {
                        drawString(loadFont(75), graphics, text, rowX + rowWidth / 2, rowY + lineHeight / 2, 3);
                    }
                } else if (enabledFlags[index]) {
                    drawTextAt(graphics, rowY, text, fade);
                } else if (fade < 65536) {
                    drawFramedText(graphics, rowX, rowY, rowWidth, lineHeight, text, fade, true);
                }
            } else {
                String hint = itemHints[index];
                String text = itemTexts[index];
                int icon = itemIcons[index];
                if (row == selected) {
                    if (fade < 65536) {
                        drawLabelPair(graphics, rowX + 2, rowY, lineHeight, hint, text, icon, loadFont(75));
                    }
                } else if (enabledFlags[index]) {
                    if (fade < 65536) {
                        drawFramedLabelPair(graphics, rowX, rowY, rowWidth, lineHeight, hint, text, fade, icon, false);
                    }
                } else if (fade < 65536) {
                    drawFramedLabelPair(graphics, rowX, rowY, rowWidth, lineHeight, hint, text, fade, icon, true);
                }
            }
            rowY += lineHeight + 2;
        }
        graphics.setClip(0, 0, 128, 160);
        drawSoftKey(graphics, listIds[wrapPositive(selected, 0, listIds.length)], 4);
    }

    private static boolean handleFire(int slot, int softKey) {
        // Only softKey == 0 acts. Anything else returns false so the caller can handle it.
        if (softKey != 0) {
            return false;
        }
        setItemValue(slot, listIds[wrapPositive(listCursor, 0, listIds.length)]);
        return true;
    }

    private static int scrollOffsetFor(int slot) {
        return visibleRowCount() < 3 ? listCursor << 16 : (listCursor - 1) << 16;
    }

    private static int addOption(int kind, String text, String prefix, int icon) {
        int slot = allocSlot(3);
        softKeyValues[slot][1] = -1;
        softKeyValues[slot][0] = -1;
        contentSlot[slot] = -1;
        title = text;
        titlePrefix = prefix;
        titleIcon = icon;
        itemIds[slot] = kind;
        return slot;
    }

    private static boolean handleOption(int slot, int softKey) {
        if (!isEventActive(-1)) {
            if (contentSlot[slot] != -1 && tryKeyAction(contentSlot[slot], softKey)) {
                return true;
            }
            if (softKeyValues[slot][softKey] != -1) {
                setItemValue(slot, softKeyValues[slot][softKey]);
            }
        }
        return true;
    }

    private static void setOptionValue(int slot, int softKey, int value) {
        softKeyValues[slot][softKey] = value;
    }

    private static void setOptionTarget(int slot, int content) {
        if (contentSlot[slot] != -1) {
            freeSlot(contentSlot[slot]);
            contentSlot[slot] = -1;
        }
        contentSlot[slot] = content;
    }

    private static int initTable(int columns) {
        columnCount = columns;
        tableRowCount = 0;
        columnX = new int[columns];
        columnWidths = new int[columns];
        columnAlign = new int[columns];
        columnTitles = new String[columns];
        needsLayout = true;
        columnIndex = 0;
        tableFlags = 44;
        return allocSlot(7);
    }

    private static void allocTableRows(int rows) {
        tableRowCount = rows;
        cellTexts = new String[rows][columnCount];
        cellStyles = new int[rows][columnCount];
        markFlags = new int[rows];
    }

    private static void setCellText(int row, int column, String text, int style) {
        cellTexts[row][column] = text;
        cellStyles[row][column] = -1;
        needsLayout = true;
    }

    private static void setColumnTitle(int column, String text, int align) {
        columnAlign[column] = align;
        columnTitles[column] = text;
    }

    private static final int cellRowHeight() {
        return maxValue(getFontHeight(loadFont(tableFonts[0])), iconHeight);
    }

    private static final int tableBodyWidth() {
        return ((tableRowCount > visibleTableRows ? 108 : 112) - 4) - 4;
    }

    private static final void layoutTable() {
        int rowPitch = cellRowHeight() + 1;
        visibleTableRows = ((getAvailableHeight(tableFlags) - 10) - barHeight - (lineHeight + 2)) / rowPitch;
        // visibleTableRows must be set first, because tableBodyWidth reads it to pick the narrower width
        // when a scrollbar is needed.
        int bodyWidth = tableBodyWidth();
        int font = loadFont(tableFonts[0]);
        int column = 0;
        while (column < columnCount) {
            // Each width has 2 pixels of padding on each side. Styled cells below also add
            // iconWidth plus a 2-pixel gap.
            columnWidths[column] = (2 * 2) + getStringWidth(font, columnTitles[column]);
            for (int row = 0; row < tableRowCount; row++) {
                if (cellTexts[row][column] != null) {
                    if (cellStyles[row][column] == -1) {
                        columnWidths[column] = Math.max(columnWidths[column], 4 + getStringWidth(font, cellTexts[row][column]));
                    } else {
                        columnWidths[column] = Math.max(columnWidths[column], (4 + getStringWidth(font, cellTexts[row][column])) + iconWidth + 2);
                    }
                }
            }
            column++;
        }
        totalWidth = 0;
        for (int i4 = columnCount - 1; i4 >= 0; i4--) {
            totalWidth += columnWidths[i4];
        }
        // the second column absorbs the remaining width
        truncateLabels = false;
        if (columnCount > 1) {
            int naturalWidth = columnWidths[1];
            columnWidths[1] = columnWidths[1] + (bodyWidth - totalWidth);
            if (naturalWidth > columnWidths[1]) {
                truncateLabels = true;
            }
            totalWidth = bodyWidth;
        }
        columnX[0] = 0;
        for (int i6 = 1; i6 < columnCount; i6++) {
            columnX[i6] = columnX[i6 - 1] + columnWidths[i6 - 1];
        }
        needsLayout = false;
    }

    private static final void drawLabel(Graphics graphics, String text, int x, int y, int width, int height, int align, int font, int icon, boolean clip) {
        int textX;
        if ((align & 8) != 0) {
            textX = ((x + width) - 2) - getStringWidth(font, text);
            if (icon != -1) {
                textX -= iconWidth + 2;
            }
        } else {
            textX = x + 2;
        }
        if (icon != -1) {
            drawCell(iconCell, graphics, icon, textX, y + ((height - iconHeight) / 2));
            textX += iconWidth + 2;
        }
        if (clip) {
            graphics.setClip(x, clipY, width, clipHeight);
        }
        // drop a numbered prefix like "1. " when the column is too narrow
        if (truncateLabels && text.length() > 3 && text.charAt(1) == '.') {
            text = text.substring(3, text.length());
        }
        drawString(font, graphics, text, textX, y, 20);
    }

    private static void paintTable(int slot, Graphics graphics) {
        if (needsLayout) {
            layoutTable();
        }
        int top = topMargin;
        int availableHeight = getAvailableHeight(tableFlags);
        int boxY = top + slideOffset(top + availableHeight + barHeight, eventProgressFor(2));
        drawBox(graphics, 2, boxY, 124, availableHeight, tableFlags, true);
        int headerY = boxY + 5;
        int headerTextY = headerY + 2;
        int cellRowHeight = cellRowHeight();
        int frameWidth = totalWidth + (2 * 2);
        drawFrame(graphics, 2 * 4, headerY, frameWidth, lineHeight, eventProgressFor(8), false);
        for (int titleColumn = 0; titleColumn < columnCount; titleColumn++) {
            drawLabel(graphics, columnTitles[titleColumn], (2 * 5) + columnX[titleColumn], headerTextY, columnWidths[titleColumn], cellRowHeight, columnAlign[titleColumn], loadFont(tableFonts[0]), -1, false);
        }
        int bodyY = headerY + (lineHeight + 2);
        int rowsTop = bodyY + 2;
        int bodyHeight = ((cellRowHeight + 1) * Math.min(tableRowCount, visibleTableRows)) + 4;
        int fade = eventProgressFor(8);
        drawFrame(graphics, 4 * 2, bodyY, frameWidth, bodyHeight, fade, false);
        int lineColor = blendColor(frameColors[9], 6324400, fade);
        drawLine(graphics, 8, bodyY + 2, 8, (bodyY + bodyHeight) - 4, lineColor);
        drawLine(graphics, frameWidth + 8 - 1, bodyY + 2, frameWidth + 8 - 1, (bodyY + bodyHeight) - 4, lineColor);
        graphics.setClip((3 * 2) + 4, rowsTop, tableBodyWidth(), visibleTableRows * (cellRowHeight() + 1));
        clipY = rowsTop;
        clipHeight = visibleTableRows * (cellRowHeight() + 1);
        int firstRow = tableScroll >> 16;
        // visibleTableRows+1 rows cover a partially scrolled row, capped at the real row count.
        int endRow = Math.min(tableRowCount, firstRow + visibleTableRows + 1);
        // The whole row set moves up by the fractional part of tableScroll, so scrolling is smooth
        // between rows.
        int rowY = rowsTop - (((tableScroll & 65535) * (cellRowHeight + 1)) >> 16);
        for (int row = firstRow; row < endRow; row++) {
            // markFlags picks the font for each row from tableFonts; 0 is the default header
            // font.
            int font = loadFont(tableFonts[markFlags[row]]);
            for (int column = 0; column < columnCount; column++) {
                int cellX = (3 * 2) + 4 + columnX[column];
                int columnWidth = columnWidths[column];
                if (cellTexts[row][column] != null) {
                    drawLabel(graphics, cellTexts[row][column], cellX, rowY, columnWidth, cellRowHeight, columnAlign[column], font, cellStyles[row][column], true);
                }
            }
            rowY += cellRowHeight + 1;
        }
        graphics.setClip(0, 0, 128, 160);
        if (tableRowCount > visibleTableRows) {
            // Both bounds are 16.16 fractions of all rows. With 10 rows, 4 visible and tableScroll
            // at row 2, the bar spans 13107 to 39321, which is 0.2 to 0.6.
            drawScrollbar(graphics, 122, bodyY, 4, bodyHeight, tableScroll / tableRowCount, (tableScroll + (visibleTableRows << 16)) / tableRowCount);
        }
    }

    private static void scrollTableTo(int row) {
        if (needsLayout) {
            // visibleTableRows comes from layout, so a pending layout must run before clamping.
            layoutTable();
        }
        int top = clampValue(row - (visibleTableRows / 2), 0, Math.max(tableRowCount - visibleTableRows, 0));
        scrollRow = top;
        tableScroll = top << 16;
    }

    private static int initPages(String[] titles, String[] bodies, int align, int mode) {
        int slot = allocSlot(6);
        pageTitles = titles;
        pageBodies = bodies;
        pageAlign = align;
        pageMode = mode;
        showPage(0);
        switch (pageMode) {
            case 0:
                pageFlags = 44;
                break;
            case 1:
                pageFlags = 8;
                break;
            case 2:
                pageFlags = 8;
                break;
        }
        return slot;
    }

    private static void showPage(int page) {
        int header = (pageTitles == null || pageTitles.length <= 1) ? 0 : 1;
        pageIndex = page;
        scrollCurrent = 0;
        scrollTarget = 0;
        int textHeight = ((pageMode == 2 ? (160 - softKeyBarHeight) - hudHeight : getAvailableHeight(pageFlags)) - 10) - (header != 0 ? lineHeight + 2 : 0);
        setTextBlock(pageBodies[page], 112, textHeight, pageAlign);
        hasScrollbar = getVisibleLines() < getTotalLines();
        if (hasScrollbar) {
            // narrower text leaves room for the scrollbar
            setTextBlock(pageBodies[page], 108, textHeight, pageAlign);
        }
    }

    private static void paintPage(Graphics graphics) {
        if (pageMode == 1) {
            int boxHeight = textHeight + 5 + 5;
            int top = (heightAboveSoftKeys - boxHeight) / 2;
            int boxY = top + slideOffset(top + boxHeight + barHeight, eventProgressFor(2));
            drawBox(graphics, 2, boxY, 124, boxHeight, pageFlags, true);
            textScroll = scrollCurrent;
            drawTextBlock(graphics, 8, boxY + 5, false);
            return;
        }
        int windowTop;
        int windowHeight;
        if (pageMode == 0) {
            windowTop = topMargin;
            windowHeight = getAvailableHeight(pageFlags);
        } else {
            windowHeight = textHeight + 5 + 5 + barHeight;
            windowTop = (160 - softKeyBarHeight) - windowHeight;
            fillRect(graphics, 2, windowTop + 1, 124, windowHeight + softKeyBarHeight - borderWidth - 1, 1776411);
        }
        int windowY = windowTop + slideOffset(windowTop + windowHeight + barHeight, eventProgressFor(2));
        drawWindow(graphics, 2, windowY, 124, windowHeight, pageFlags);
        int textTop = windowY + 5;
        int textAreaHeight = windowHeight - (5 * 2);
        if (hasScrollbar) {
            drawScrollbar(graphics, 122, textTop, 4, textAreaHeight, fixedDiv(scrollTarget, getTotalLines()), fixedDiv(scrollTarget + getVisibleLines(), getTotalLines()));
        }
        if (pageTitles != null && pageTitles.length > 1) {
            drawTextAt(graphics, textTop, "< " + pageTitles[pageIndex] + " " + (pageIndex + 1) + "/" + pageTitles.length + " >", eventProgressFor(8));
            textTop += lineHeight + 2;
            textAreaHeight -= lineHeight + 2;
            drawSoftKey(graphics, 0, 4);
        }
        textScroll = scrollCurrent;
        drawTextBlock(graphics, 8, textTop + ((textAreaHeight - textHeight) / 2), true);
    }

    private static void updateScroll() {
        if (hasScrollbar && scrollCurrent == scrollTarget) {
            int totalLines = getTotalLines() - getVisibleLines();
            if (GameScreen.keyFlags == 1) {
                scrollTarget = clampValue(scrollTarget - 65536, 0, totalLines);
            } else if (GameScreen.keyFlags == 2) {
                scrollTarget = clampValue(scrollTarget + 65536, 0, totalLines);
            }
        }
        // three lines per second
        int frameDelay = ((3 * 65536) * GameScreen.getFrameDelay()) / 1000;
        if (scrollCurrent < scrollTarget) {
            scrollCurrent = minValue(scrollCurrent + frameDelay, scrollTarget);
        } else if (scrollCurrent > scrollTarget) {
            scrollCurrent = maxValue(scrollCurrent - frameDelay, scrollTarget);
        }
    }

    private static int initInput(int i, String text, int kind, String hint) {
        int slot = allocSlot(4);
        inputMaxLen = 7;
        inputBuffer = new StringBuffer(text);
        caretPosition = inputBuffer.length();
        holdTime = 0;
        itemIds[slot] = kind;
        inputHint = hint;
        return slot;
    }

    private static final void inputBackspace() {
        if (caretPosition >= inputBuffer.length()) {
            caretPosition = Math.max(caretPosition - 1, 0);
        }
        inputBuffer.setLength(caretPosition);
    }

    private static final void inputCursorRight() {
        if (caretPosition < inputBuffer.length()) {
            caretPosition++;
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Small helpers
    // ═══════════════════════════════════════════════════════════
    public static final int minValue(int a, int b) {
        return a < b ? a : b;
    }

    public static final int maxValue(int a, int b) {
        return a > b ? a : b;
    }

    public static final int clampValue(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    // The result lies in 0..m-1 for negative values as well: -1 gives m - 1.
    public static final int modPositive(int value, int m) {
        int rest = value % m;
        return rest < 0 ? rest + m : rest;
    }

    // Wraps value into min..max-1.
    private static int wrapPositive(int value, int min, int max) {
        return min + modPositive(value - min, max - min);
    }

    // min is inclusive and max exclusive, so max must be above min.
    public static final int randomRange(Random random, int min, int max) {
        return min + random.nextInt(max - min);
    }

    // Moves value toward target by at most step.
    private static int stepToward(int value, int target, int step) {
        return value < target ? minValue(value + step, target) : maxValue(value - step, target);
    }

    // ═══════════════════════════════════════════════════════════
    // Screens: frame update, keys and soft keys by actionTypes
    // ═══════════════════════════════════════════════════════════
    public static final void clearInput() {
        // A letter still waiting for another tap counts as typed.
        holdTime = 0;
    }

    private static void updateItem(int id) {
        int frame = GameScreen.getFrameDelay();
        switch (actionTypes[id]) {
            case 1:
                if (racePhase == 1) {
                    // the four start lights come on one every 800 ms, then the race runs
                    lightsTime += computeDelay();
                    if (lightsTime >= 3200) {
                        setRacePhase(2);
                    }
                } else if (racePhase == 2) {
                    int keys = GameScreen.keyFlags;
                    getPlayer().driver.setControlFlags(((keys & 4) != 0 ? 1 : 0) | ((keys & 8) != 0 ? 2 : 0)
                            | ((keys & 2) != 0 ? 4 : 0) | ((keys & 17) != 0 ? 8 : 0));
                    for (int i = raceDrivers.length; --i >= 0;) {
                        raceDrivers[i].decide();
                    }
                    for (int i = actors.length; --i >= 0;) {
                        actors[i].tick();
                    }
                    // Cars meet where their bodies overlap; a ghost meets nobody.
                    for (int i = actors.length; --i > 0;) {
                        for (int j = i; --j >= 0;) {
                            Racer car = actors[i];
                            Racer other = actors[j];
                            if (!car.ghost && !other.ghost && abs(car.lateral - other.lateral) < 131072
                                    && abs(car.trackPos - other.trackPos) < 78643) {
                                car.resolveContact(other, car.classifyPosition(other));
                            }
                        }
                    }
                    computeRanks();
                    raceTime += computeDelay();
                    // The race goes on under the finish message until the player answers it.
                    if (!finished && isRaceOver()) {
                        finished = true;
                        messageId = actors[0].isOut() ? 87 : 86;
                        freeSlot(initPages(null, new String[]{strings[messageId]}, 4, 2));
                    }
                }
                break;
            case 2:
                // six rows a second toward the row that keeps the cursor in view
                listScroll = stepToward(listScroll, scrollOffsetFor(id), 6 * 65536 * frame / 1000);
                break;
            case 3:
                if (contentSlot[id] != -1) {
                    updateItem(contentSlot[id]);
                }
                break;
            case 4:
                caretTimer += frame;
                // a letter left alone for a second is typed and the caret moves on
                if (holdTime > 0 && (holdTime -= frame) <= 0) {
                    inputCursorRight();
                }
                break;
            case 5:
                // one queued command a frame; the bar shows queueDone of queueSize
                if (queueStart != queueEnd) {
                    int command = loadQueue[queueStart];
                    queueStart = (queueStart + 1) % 64;
                    queueDone++;
                    runQueued(command);
                }
                break;
            case 6:
                updateScroll();
                break;
            case 7:
                tableScroll = stepToward(tableScroll, scrollRow << 16, 4 * 65536 * frame / 1000);
                break;
            case 10:
                slidePos = stepToward(slidePos, slideTarget, 3 * 65536 * frame / 1000);
                break;
            default:
                break;
        }
    }

    private static void onKeyPress(int id, int key) {
        // game actions: 1 up, 6 down, 2 left, 5 right, 8 fire
        int action = canvas.getGameAction(key);
        switch (actionTypes[id]) {
            case 2:
                // the cursor runs on past either end; the rows wrap where they are drawn
                if (action == 1) {
                    listCursor--;
                } else if (action == 6) {
                    listCursor++;
                } else if (action == 8) {
                    tryKeyAction(id, 0);
                }
                break;
            case 3:
                if (contentSlot[id] != -1) {
                    onKeyPress(contentSlot[id], key);
                    // fire stands for the left soft key where the content has no use for it
                    if (action == 8 && actionTypes[contentSlot[id]] > 5) {
                        handleOption(id, 0);
                    }
                }
                break;
            case 4:
                if (key >= 48 && key <= 57) {
                    // multi-tap: the same key again within a second steps through its characters
                    String chars = digitChars[key - 48];
                    if (holdTime > 0 && caretPosition < inputBuffer.length()
                            && chars.indexOf(inputBuffer.charAt(caretPosition)) != -1) {
                        inputBuffer.setCharAt(caretPosition,
                                chars.charAt((chars.indexOf(inputBuffer.charAt(caretPosition)) + 1) % chars.length()));
                    } else {
                        inputCursorRight();
                        if (inputBuffer.length() >= inputMaxLen) {
                            break;
                        }
                        inputBuffer.append(chars.charAt(0));
                    }
                    holdTime = 1000;
                } else if (action == 5) {
                    inputCursorRight();
                    holdTime = 0;
                } else if (action == 2) {
                    inputBackspace();
                    holdTime = 0;
                }
                break;
            case 6:
                if (pageTitles != null && pageTitles.length > 1 && (action == 2 || action == 5)) {
                    showPage(wrapPositive(pageIndex + (action == 2 ? -1 : 1), 0, pageTitles.length));
                }
                break;
            case 7:
                if (action == 1 || action == 6) {
                    scrollRow = clampValue(scrollRow + (action == 1 ? -1 : 1), 0, maxValue(tableRowCount - visibleTableRows, 0));
                }
                break;
            case 8:
                // car setup: up and down pick one of the two settings, left and right its position
                if (action == 1 || action == 6) {
                    setupRow = 1 - setupRow;
                } else if (action == 2 || action == 5) {
                    setupChoices[setupRow] = clampValue(setupChoices[setupRow] + (action == 2 ? -1 : 1), 0, 2);
                }
                break;
            case 10:
                if (hasSlider && (action == 1 || action == 6)) {
                    slideTarget = clampValue(slideTarget + (action == 1 ? -65536 : 65536), 0,
                            getTotalLines() - getVisibleLines());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Soft key 0 is the left one, 1 the right one. Returns whether the screen took the key.
     */
    private static boolean tryKeyAction(int id, int softKey) {
        switch (actionTypes[id]) {
            case 1:
                // The left soft key answers the message over the race; otherwise a soft key opens
                // the race menu.
                if (hasMessage() && softKey == 0) {
                    answerMessage();
                } else {
                    tryPause(true);
                }
                return true;
            case 2:
                return enabledFlags[scrollRange()] && handleFire(id, softKey);
            case 3:
                return handleOption(id, softKey);
            case 4:
                // an empty name shows no soft keys, and they do nothing
                if (inputBuffer.length() == 0) {
                    return false;
                }
                if (softKey == 0) {
                    setItemValue(id, 7);
                } else {
                    inputBackspace();
                    holdTime = 0;
                }
                return true;
            case 6:
                if (softKey == 0 && pageTitles != null && pageTitles.length > 1) {
                    showPage((pageIndex + 1) % pageTitles.length);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void setItemValue(int id, int value) {
        handleCommand(itemIds[id], value);
    }

    // A list slot answering to handleCommand(kind, …); the main menu (kind 2) shows the logo above
    // its rows.
    private static int allocateItem(int kind) {
        int slot = allocSlot(2);
        itemIds[slot] = kind;
        layoutRows(kind == 2);
        return slot;
    }

    // A titled text whose left soft key answers 2 (yes) and right one 3 (no) to handleCommand(kind, …).
    private static void addTextItem(int kind, String title, String body, int mask) {
        int menuId = addOption(kind, title, null, -1);
        setOptionTarget(menuId, initPages(null, new String[]{body}, 1, 1));
        setOptionValue(menuId, 0, 2);
        setOptionValue(menuId, 1, 3);
        queueTransition(menuId, mask);
    }

    // The soft-key label frames of cell 32: 0 select, 1 back, 2 yes, 3 no, 4 menu.
    private static int softKeyFrame(int value) {
        switch (value) {
            case 1:
            case 8:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 6:
                return 4;
            default:
                return 0;
        }
    }

    // messageId is the string shown over the race, -1 for none.
    private static boolean hasMessage() {
        return messageId != -1;
    }

    private static void dismissMessage() {
        messageId = -1;
    }

    private static int allocRaceView() {
        return allocSlot(1);
    }

    private static void buildRaceView(int mask) {
        // The marker hint starts over, as a new track may hold fewer markers, and the pages a
        // race menu showed give way to the message again.
        markerHint = 0;
        if (hasMessage()) {
            freeSlot(initPages(null, new String[]{strings[messageId]}, 4, 2));
        }
        selectMusic(trackMusic[raceLevel]);
        queueTransition(allocRaceView(), mask);
    }

    // Clears what the last race leaves behind: its message and the shaking camera.
    private static void resetPhase() {
        dismissMessage();
        shakeTime = 0;
    }

    // The ranks follow the grid the cars were just put back on.
    private static void rankGrid() {
        computeRanks();
    }

    // The two car-setup settings go back to their middle position.
    private static void resetCarSetup() {
        setupChoices[0] = 1;
        setupChoices[1] = 1;
        setupRow = 0;
    }

    /**
     * Factor i for Racer.configure (top speed, acceleration, steering, fuel use): each setting's
     * position adds its steps from setupSteps, and setupStepSizes gives the size of a step.
     */
    private static int setupFactor(int i) {
        return 65536 + setupStepSizes[i] * (setupSteps[0][setupChoices[0]][i] + setupSteps[1][setupChoices[1]][i]);
    }

    // Rain: 320 streaks at random places in eight layers, 7 the farthest; nearer ones fall faster
    // and show brighter.
    private static void initStreaks() {
        for (int i = 320; --i >= 0;) {
            streakX[i] = randomRange(random, 0, 128);
            streakY[i] = randomRange(random, 0, 160);
        }
        for (int i = 8; --i >= 0;) {
            streakSpeeds[i] = 960 - 100 * i;
            streakColors[i] = blendColor(13161180, 5266020, i * 65536 / 7);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Track queries
    // ═══════════════════════════════════════════════════════════
    /**
     * The curve point at or before z, z wrapped by the track length; the search starts at hint
     * when hint lies before z. Segment i runs from curvePointZ[i] to curvePointZ[i + 1], so the
     * result is 0..curvePointCount-2.
     */
    public static final int findSegment(int z, int hint) {
        int wrapped = modPositive(z, trackLength);
        int i = hint < curvePointCount - 1 && curvePointZ[hint] <= wrapped ? hint : 0;
        while (curvePointZ[i + 1] <= wrapped) {
            i++;
        }
        return i;
    }

    public static final int offsetSegment(int seg, int linkIndex) {
        return segmentObjects[seg][linkIndex];
    }

    // The curvature at z, straight between the curve points; above 0 the road turns right.
    public static final int curveAt(int z, int seg) {
        int i = findSegment(z, seg);
        return mapRange(curvePointZ[i], curvePointZ[i + 1], curvatures[i], curvatures[i + 1], modPositive(z, trackLength));
    }

    /**
     * The road's sideways offset dz ahead of the camera: the heading turns by a fifth of the
     * curvature a unit, as curvePointX does, and the offset adds up the heading a unit at a time.
     */
    private static int scaledLength(int dz, int seg) {
        int heading = 0;
        int offset = 0;
        for (int done = 0; done < dz; done += 65536) {
            int step = minValue(65536, dz - done);
            heading += fixedMul(13107, fixedMul(curveAt(camera[2] + done, seg), step));
            offset += fixedMul(heading, step);
        }
        return offset;
    }

    private static int edgeStart(int seg, int z, int linkIndex) {
        return edgeAt(seg, z, linkIndex, 0);
    }

    private static int edgeEnd(int seg, int z, int linkIndex) {
        return edgeAt(seg, z, linkIndex, 1);
    }

    /**
     * The left (side 0) or right (side 1) edge at z of the object that segment seg lists at
     * linkIndex. It runs straight to the same edge of the object the next segment lists there, so
     * a road can widen or narrow along a segment.
     */
    private static int edgeAt(int seg, int z, int linkIndex, int side) {
        int[] next = segmentObjects[seg + 1 < curvePointCount - 1 ? seg + 1 : 0];
        int from = objectEdges[(segmentObjects[seg][linkIndex] << 1) + side];
        int to = linkIndex < next.length ? objectEdges[(next[linkIndex] << 1) + side] : from;
        return lerp(from, to, fixedDiv(modPositive(z - curvePointZ[seg], trackLength), curvePointZ[seg + 1] - curvePointZ[seg]));
    }

    // The roughness under lateral at z: the surface of the last ground object of the segment that
    // covers it, the one drawn on top.
    public static final int surfaceAt(int seg, int lateral, int z) {
        int[] links = segmentObjects[seg];
        for (int k = links.length; --k >= 0;) {
            if (objectTypes[links[k]] == 0 && objectHeights[links[k]] == 0
                    && inRange(lateral, edgeStart(seg, z, k), edgeEnd(seg, z, k))) {
                return objectSurfaces[links[k]];
            }
        }
        return 0;
    }

    // The flags of all objects of the segment that cover lateral at z; bit 1 marks the refill line.
    public static final int tileFlags(int seg, int lateral, int z) {
        int flags = 0;
        int[] links = segmentObjects[seg];
        for (int k = links.length; --k >= 0;) {
            if (inRange(lateral, edgeStart(seg, z, k), edgeEnd(seg, z, k))) {
                flags |= objectFlags[links[k]];
            }
        }
        return flags;
    }

    /**
     * How far the span left..right must move sideways to stay between the edges of the object at
     * link 1, the part of the track a car may use, along z0..z1; 0 when it is inside.
     */
    public static final int wallOffset(int left, int right, int z0, int z1, int oldLateral, int middle, int seg) {
        int seg0 = findSegment(z0, seg);
        int seg1 = findSegment(z1, seg0);
        int min = maxValue(edgeStart(seg0, z0, 1), edgeStart(seg1, z1, 1));
        int max = minValue(edgeEnd(seg0, z0, 1), edgeEnd(seg1, z1, 1));
        if (left < min) {
            return min - left;
        }
        if (right > max) {
            return max - right;
        }
        return 0;
    }

    // A raised object (height not 0) that the span left..right overlaps pushes it out to its
    // nearer side.
    public static final int obstaclePush(int left, int right, int z, int seg) {
        int[] links = segmentObjects[seg];
        for (int k = links.length; --k >= 0;) {
            int from = edgeStart(seg, z, k);
            int to = edgeEnd(seg, z, k);
            if (objectHeights[links[k]] != 0 && right > from && left < to) {
                return right - from < to - left ? from - right : to - left;
            }
        }
        return 0;
    }

    /**
     * Checks the markers the car's front passes from z0 to z1 while its centre moves from
     * lateral0 to lateral1. Only the roadside sprites are solid, as wide as spriteSizes gives for
     * their type. Returns {sideways push, 0, hint} for a graze, {131072, how far to move back,
     * hint} when the car's centre runs into one, and {0, 0, hint} for none; hint is the marker to
     * start from on the next call.
     */
    public static final int[] sweepCollision(int z0, int z1, int lateral0, int lateral1, int width, int hint) {
        int[] result = new int[3];
        int k = markerIndexOf(z0, hint);
        int span = z1 - z0;
        for (int n = markerCount; --n >= 0;) {
            int next = (k + 1) % markerCount;
            int ahead = modPositive(markerZ[next] - z0, trackLength);
            if (ahead >= span) {
                break;
            }
            k = next;
            if (markerTypes[k] == 0) {
                int half = spriteSizes[markerSprites[k]][0] >> 1;
                int gap = lerp(lateral0, lateral1, fixedDiv(ahead, span)) - markerX[k << 1];
                if (abs(gap) < half) {
                    result[0] = 131072;
                    result[1] = ahead - span - 1;
                    break;
                }
                if (abs(gap) < half + (width >> 1)) {
                    result[0] = markerX[k << 1] + (gap < 0 ? -1 : 1) * (half + (width >> 1)) - lateral1;
                    break;
                }
            }
        }
        result[2] = k;
        return result;
    }

    // A contact the warm-up opponent registers is felt on the phone, as the player's own are.
    public static final void handleAiContact() {
        vibrate();
    }

    // ═══════════════════════════════════════════════════════════
    // Screen builders, called from handleCommand(25, …)
    // ═══════════════════════════════════════════════════════════
    /**
     * An option frame titled title around a list of texts that answers ids to handleCommand(kind,
     * …); the cursor starts on row cursor and the right soft key answers rightKey (-1: none). A
     * null enabled keeps every row selectable.
     */
    private static void buildList(int kind, String title, String[] texts, boolean[] enabled, int[] ids, int cursor, int rightKey, int mask) {
        int menuId = addOption(kind, title, null, -1);
        int group = allocateItem(kind);
        if (enabled == null) {
            initList(group, texts, ids);
        } else {
            initListSelectable(group, texts, ids, enabled);
        }
        setFirstVisible(group, cursor);
        setOptionTarget(menuId, group);
        setOptionValue(menuId, 1, rightKey);
        queueTransition(menuId, mask);
    }

    // Menu item ids double as string indices from 20 on: item 10 reads strings[30].
    private static String[] menuTexts(int[] ids) {
        String[] texts = new String[ids.length];
        for (int i = ids.length; --i >= 0;) {
            texts[i] = strings[20 + ids[i]];
        }
        return texts;
    }

    // The main menu, with the menu music.
    private static void buildMainMenu(int mask) {
        selectMusic(77);
        buildList(2, null, menuTexts(mainMenuIds), null, mainMenuIds, mainMenuRow, -1, mask);
    }

    // The game modes: the warm-up is always open, the career once a warm-up was finished and the
    // season once a track was.
    private static void buildGameModes(int mask) {
        buildList(3, strings[62], menuTexts(gameModeIds), new boolean[]{true, hasUnlocked(2), hasUnlocked(1)},
                gameModeIds, gameModeRow, 1, mask);
    }

    private static void buildNameEntry(int mask) {
        int menuId = addOption(4, strings[63], null, -1);
        setOptionTarget(menuId, initInput(7, playerName, 4, strings[64]));
        queueTransition(menuId, mask);
    }

    // The eleven teams; the player joins team n with item 150 + n.
    private static void buildTeams(int mask) {
        String[] texts = new String[11];
        int[] ids = new int[11];
        for (int n = 0; n < 11; n++) {
            texts[n] = teamName(n);
            ids[n] = 150 + n;
        }
        buildList(5, strings[65], texts, null, ids, teamRow, 6, mask);
    }

    // The tracks of levels 0..17 as item 100 + level; a track opens once its flag is set.
    private static void buildTracks(int mask) {
        String[] texts = new String[18];
        boolean[] open = new boolean[18];
        int[] ids = new int[18];
        for (int i = 0; i < 18; i++) {
            texts[i] = trackName(i);
            open[i] = unlocked[i] == 1;
            ids[i] = 100 + i;
        }
        buildList(6, strings[66], texts, open, ids, trackRow, 1, mask);
    }

    // Before the race: the track, its best time and the weather the level drew.
    private static void buildNextRace(int mask) {
        int slot = allocSlot(10);
        nextRaceFlags = 44;
        // the text frame takes the window but for the insets, the gap and the weather line below it
        nextRaceTextHeight = getAvailableHeight(nextRaceFlags) - 20 - maxValue(cellHeight(ensureCell(39)), getFontHeight(fontIndex));
        String text = trackName(level) + "\n" + formatText(strings[110], bestTimes[level] == 0 ? "-" : formatTime(bestTimes[level]));
        setTextBlock(text, 112, nextRaceTextHeight, 1);
        hasSlider = getVisibleLines() < getTotalLines();
        if (hasSlider) {
            setTextBlock(text, 108, nextRaceTextHeight, 1);
        }
        slideTarget = 0;
        slidePos = 0;
        weatherFrame = weather;
        rainShown = rainy;
        showFramed(7, strings[67], slot, gameMode == 2 ? 6 : 1, mask);
    }

    // The car setup, drawn by drawCarSetup.
    private static void buildCarSetup(int mask) {
        showFramed(8, strings[68], allocSlot(8), 1, mask);
    }

    /**
     * The car setup: the two settings, the one being changed between arrows, and below them the
     * four factors they give, each a bar that is empty at 0.8 and full at 1.2.
     */
    private static void drawCarSetup(Graphics g) {
        int height = getAvailableHeight(44);
        int top = topMargin + slideOffset(topMargin + height + barHeight, eventProgressFor(2));
        int fade = eventProgressFor(8);
        drawWindow(g, 2, top, 124, height, 44);
        int y = top + 5;
        for (int row = 0; row < 2; row++) {
            String text = strings[138 + row] + ": " + strings[140 + 3 * row + setupChoices[row]];
            if (row == setupRow) {
                drawString(loadFont(75), g, text, 64, y + lineHeight / 2, 3);
                drawArrow(g, rowX - arrowOffset, 1, y + lineHeight / 2, 2 * arrowY, false, fade);
                drawArrow(g, rowX + rowWidth + arrowOffset - 1, -1, y + lineHeight / 2, 2 * arrowY, false, fade);
            } else {
                drawTextAt(g, y, text, fade);
            }
            y += lineHeight + 2;
        }
        int font = loadFont(74);
        for (int i = 0; i < 4; i++) {
            y += 3;
            drawString(font, g, strings[146 + i], 10, y, 20);
            fillRect(g, 70, y + 2, maxValue(0, (setupFactor(i) - 52429) * 48 / 26214), getFontHeight(font) - 4,
                    blendColor(lightColors[2], 6324400, fade));
            y += getFontHeight(font);
        }
    }

    // A titled frame around slot content: continue (0) on the left soft key, rightKey on the right one.
    private static void showFramed(int kind, String title, int content, int rightKey, int mask) {
        int menuId = addOption(kind, title, null, -1);
        setOptionTarget(menuId, content);
        setOptionValue(menuId, 0, 0);
        setOptionValue(menuId, 1, rightKey);
        queueTransition(menuId, mask);
    }

    // The cars of the race just run in the order resolveOrder left, with their times.
    private static int raceTable() {
        int table = initTable(3);
        allocTableRows(actors.length);
        setColumnTitle(0, strings[104], 0);
        setColumnTitle(1, strings[105], 0);
        setColumnTitle(2, strings[106], 8);
        int playerRow = 0;
        for (int row = 0; row < actors.length; row++) {
            Racer car = actors[order[row]];
            setCellText(row, 0, Integer.toString(row + 1), 0);
            setCellText(row, 1, car.driver.name, 0);
            setCellText(row, 2, formatTime(car.finishTime), 0);
            if (order[row] == 0) {
                markFlags[row] = 1;
                playerRow = row;
            }
        }
        scrollTableTo(playerRow);
        return table;
    }

    // names with their points, most points first; row player is highlighted.
    private static int pointsTable(String[] names, int[] points, int player, String title) {
        int[] rows = new int[names.length];
        int[] keys = new int[names.length];
        for (int i = names.length; --i >= 0;) {
            rows[i] = i;
            keys[i] = -points[i];
        }
        sortByKey(rows, keys);
        int table = initTable(3);
        allocTableRows(rows.length);
        setColumnTitle(0, strings[104], 0);
        setColumnTitle(1, title, 0);
        setColumnTitle(2, strings[107], 8);
        int playerRow = 0;
        for (int row = 0; row < rows.length; row++) {
            setCellText(row, 0, Integer.toString(row + 1), 0);
            setCellText(row, 1, names[rows[row]], 0);
            setCellText(row, 2, Integer.toString(points[rows[row]]), 0);
            if (rows[row] == player) {
                markFlags[row] = 1;
                playerRow = row;
            }
        }
        scrollTableTo(playerRow);
        return table;
    }

    // The qualifying result: the grid of the race to come.
    private static void buildQualifyingResult(int mask) {
        showFramed(11, strings[100], raceTable(), 1, mask);
    }

    // The race result.
    private static void buildRaceResult(int mask) {
        showFramed(12, strings[101], raceTable(), 1, mask);
    }

    // The drivers' standings: the points bonuses gave them this season.
    private static void buildStandings(int mask) {
        String[] names = new String[drivers.length];
        int[] points = new int[drivers.length];
        for (int i = drivers.length; --i >= 0;) {
            names[i] = drivers[i].name;
            points[i] = drivers[i].points;
        }
        showFramed(13, strings[102], pointsTable(names, points, 0, strings[105]), 1, mask);
    }

    // The teams' standings: the points of both their drivers.
    private static void buildTeamStandings(int mask) {
        String[] names = new String[11];
        int[] points = new int[11];
        for (int n = 0; n < 11; n++) {
            names[n] = teamName(n);
        }
        for (int i = drivers.length; --i >= 0;) {
            points[drivers[i].team] += drivers[i].points;
        }
        showFramed(9, strings[103], pointsTable(names, points, getPlayerTeam(), strings[108]), 6, mask);
    }

    // The season's end: the player's place with its trophy.
    private static void buildSeasonEnd(int mask) {
        int slot = allocSlot(9);
        int place = 0;
        for (int i = drivers.length; --i >= 0;) {
            if (drivers[i].points > drivers[0].points) {
                place++;
            }
        }
        trophyCell = trophyCells[minValue(place, 3)];
        trophyFrame = trophyFrames[minValue(place, 3)];
        seasonEndFlags = 44;
        setTextBlock(formatText(strings[88], Integer.toString(place + 1)), 112, 40, 1);
        showFramed(10, strings[150], slot, 6, mask);
    }

    // The race menu: with restart while a race runs (raceMenuIds), without it elsewhere.
    private static void buildRaceMenu(int mask) {
        int[] ids = racePhase != 0 ? raceMenuIds : raceMenuIdsWithoutRestart;
        buildList(20, strings[111], menuTexts(ids), null, ids, raceMenuRow, 1, mask);
    }

    private static void buildHelpScreen(int mask, int kind) {
        int menuId = addOption(kind, strings[136], null, -1);
        setOptionTarget(menuId, initPages(null, new String[]{strings[137]}, 4, 0));
        setOptionValue(menuId, 1, 1);
        queueTransition(menuId, mask);
    }

    // The options with their values; refresh changes the texts only, so the cursor stays.
    private static void buildOptions(boolean refresh) {
        boolean[] values = {qualifyingOn, musicOption, vibrationOn};
        String[] texts = menuTexts(optionIds);
        for (int i = 0; i < 3; i++) {
            texts[i] += ": " + strings[values[i] ? 0 : 1];
        }
        texts[3] += ": " + languageNames[languageIndex];
        if (refresh) {
            itemTexts = texts;
            title = strings[59];
        } else {
            initList(optionList, texts, optionIds);
        }
    }
}
