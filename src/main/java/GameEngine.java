import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends MIDlet {
   private static GameEngine instance;
   static GameScreen canvas;
   private static int appState;
   private static int[] workInts = new int[210];
   private static Image[] images = new Image[70];
   private static int[] imageSlots = new int[15];
   private static final Font[] fonts = new Font[3];
   private static final byte[][] fontBytes = new byte[3][];
   private static final byte[][] fontMetrics = new byte[3][];
   private static String[] strings = null;
   private static final byte[] resourceFlags;
   private static final Object[] resources;
   private static int resourceCount;
   private static final short[][] shortTables;
   private static final byte[][] byteTables;
   private static int[] params;
   private static short[][] shortPairs;
   private static final int[][] intPairs;
   private static final Image[][] imageSets;
   private static int[] camera;
   private static int[] cellWidths;
   private static final int[] colors;
   private static final int[][] cellCounts;
   private static int[] cameraY;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static final int[] deltas;
   private static int[] flags;
   private static int[] laneWidths;
   private static final int[] bonuses;
   private static boolean raceOver;
   private static int currentLap;
   private static int lapLimit;
   private static int racePosition;
   private static int racerCount;
   private static int checkpoint;
   private static Entity[] actorsA;
   private static Entity[] actorsB;
   private static int[] order;
   private static int orderCount;
   public static Random random2;
   private static final String[] labels;
   private static final boolean[] flags2;
   private static final int[] counters;
   private static int anchorX;
   private static int anchorY;
   private static int cursor;
   private static int eventMask;
   private static int eventDuration;
   private static int eventTimer;
   private static int eventType;
   private static int eventArg;
   private static int fadeMode;
   private static int cursorIndex;
   private static int itemHeight;
   private static boolean soundOn;
   private static boolean isLoading;
   private static long startTime;
   private static long endTime;
   private static final int[] colors2;
   private static int fadeLevel;
   private static int delay;
   private static int[] edgeX;
   private static int[] animOffsets;
   public static int[] sharedValues;
   private static int[] bufferValues;
   private static int[] segmentValues;
   private static int[] segmentFlags;
   private static int[] history;
   private static int historyStart;
   private static int historyEnd;
   private static int comboCount;
   private static int historyAvg;
   private static int layerCount;
   private static int[] enemyX;
   private static int[][] enemyTable;
   private static Random rng;
   private static int segmentCount;
   private static byte[] keyTypes;
   private static int[] hiScores;
   private static int[] hiNames;
   private static int[] keyTimes;
   private static byte[] keyEasing;
   private static byte[] keyEasingOut;
   private static int[] bulletX;
   private static int[] bulletY;
   private static int[] bulletLife;
   private static final int[][] scoreTable;
   private static int[][] intCache;
   private static byte[][] byteCache;
   public static int levelIndex;
   private static int levelIndex2;
   public static int lives;
   private static int livesY;
   public static int lapTotal;
   private static int lapCount;
   private static int menuTop;
   public static Entity[] entities;
   private static Entity[] aiPool;
   private static int bossPhase;
   private static boolean bossActive;
   private static boolean bossDown;
   private static Graphics activeGraphics;
   private static int[] rowLeft;
   private static int[] rowRight;
   private static int[] bandStart;
   private static int[] bandEnd;
   private static boolean fogOn;
   private static boolean hashKeyHeld;
   private static int cameraOffset;
   private static String[] resourcePaths;
   private static String[] difficultyNames;
   private static int difficultyIndex;
   private static boolean flagA;
   private static boolean flagB;
   private static boolean flagC;
   private static String playerName;
   private static int[] slotOfCar;
   private static int fontId;
   private static int bonus;
   private static int contentWidth;
   private static String[] stageNames;
   private static int[] lineWidths;
   private static int lastIndex;
   private static int alignMode;
   private static int stageTop;
   public static int hudMode;
   private static int hudY;
   private static int[] curveX;
   private static int[] colStarts;
   private static int[][] cellLinks;
   private static int[] curveZ;
   private static int cameraX;
   private static int cameraY2;
   private static int cameraZoom;
   private static int cameraMode;
   private static boolean cameraLocked;
   private static int[] animSteps;
   private static int[] animDelays;
   private static int[][] animTable;
   private static final int[] animIds;
   private static int[] animOrder;
   private static Random random;
   private static int pendingFocus;
   private static int phaseDeadline;
   private static int camLeft;
   private static int camTop;
   private static int camRight;
   private static int camBottom;
   private static boolean failed;
   private static final int[] difficultyA;
   private static final int[] difficultyB;
   private static final int[] difficultyC;
   private static final int[] difficultyD;
   private static final int[] difficultyE;
   private static int gapTop;
   private static int gapBottom;
   private static int gapLeft;
   private static int gapRight;
   private static int jumpPower;
   private static int gravity;
   private static int rowIndex;
   private static int selectedIndex;
   private static int blinkTimer;
   private static int blinkState;
   private static int cursorPos;
   private static int inputMode;
   private static int[] activeIds;
   private static int borderInset;
   private static int barHeight;
   private static int topMargin;
   private static int bottomMargin;
   private static int padding;
   private static int borderWidth;
   private static int buttonTop;
   private static int bottomMargin2;
   private static int panelWidth;
   private static int textLeft;
   private static int panelX;
   private static int panelRows;
   private static int lineHeight;
   private static int rowPadding;
   private static int arrowOffset;
   private static int arrowY;
   private static int[] shadeColors;
   private static int[] shadowColors;
   private static int[] lightColors;
   private static int[] lineColors;
   private static int[] frameColors;
   private static int[] buttonColors;
   private static int[] paletteB;
   private static int[] rainX;
   private static int[] rainY;
   private static final int[] actionTypes;
   private static int[] itemIds;
   private static int messageId;
   private static final int fontHeight;
   private static int focusIndex;
   private static int focusTimer;
   private static int animTimer;
   private static final int[][] dirTable;
   private static final int[][][] pathTable;
   private static final int[] angleTable;
   private static int[] paddingTable;
   private static int scrollMin;
   private static int itemCount;
   private static int[] displayValues;
   private static int[] sortBuffer;
   private static int pendingId;
   private static int pendingArg;
   private static boolean hasSubtitle;
   private static String[] itemTexts;
   private static String[] itemHints;
   private static boolean[] enabledFlags;
   private static int[] itemIds2;
   private static int[] itemIcons;
   private static int cursorIndex2;
   private static int scrollPos;
   private static int visibleRows;
   private static String message;
   private static String messageFont;
   private static int messageColor;
   private static int[][] optionTable;
   private static int[] linkedIndex;
   private static int contentWidth2;
   private static final int[] headerIcons;
   private static final int fontSize;
   private static final int fontStyle;
   private static final int fontFace;
   private static int columnIndex;
   private static int scrollRow;
   private static int scrollFixed;
   private static int maxDelta;
   private static int columnCount;
   private static int maxSpeed;
   private static int[] columnAlign;
   private static int[] columnX;
   private static int[] columnWidths;
   private static String[] columnTitles;
   private static String[][] cellTexts;
   private static int[] markFlags;
   private static int[][] cellStyles;
   private static boolean needsLayout;
   private static int tableHeight;
   private static int totalWidth;
   private static int clipY;
   private static int clipHeight;
   private static boolean truncateLabels;
   private static String[] pageTitles;
   private static String[] pageBodies;
   private static int pageIndex;
   private static int scrollTarget;
   private static int scrollCurrent;
   private static int pageHeaderStyle;
   private static boolean hasScrollbar;
   private static int bodyHeight;
   private static int pageMode;
   private static final String[] digitChars;
   private static int inputMaxLen;
   private static StringBuffer inputBuffer;
   private static int caretPosition;
   private static int holdTime;
   private static int blinkTimer2;
   private static String inputHint;
   private static String titleText;
   private static int slideTarget;
   private static int slidePos;
   private static int titleLines;
   private static boolean hasSlider;
   private static int listCount;
   private static int selectedOption;
   private static boolean hasSuffix;
   private static int rowHeight;
   private static final int fontIndex;
   private static final int[] rankColors;
   private static final int[] rankPoints;
   private static String rankText;
   private static int headerIndex;
   private static int headerColor;
   private static int footerHeight;

   static {
      // quarter sine wave in 16.16 fixed point
      int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
              23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
              44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
              58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
              65220, 65358, 65457, 65516, 65536};
      resourceFlags = new byte[6];
      resources = new Object[6];
      shortTables = new short[0][];
      byteTables = new byte[0][];
      params = new int[8];
      shortPairs = new short[2][];
      intPairs = new int[2][];
      imageSets = new Image[2][];
      camera = new int[]{11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      cellWidths = new int[]{15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9};
      colors = new int[246];
      // Rows alternate between a 3-entry row and a 9-entry row, 19 pairs in all, so each 3-entry
      // row sits at an even index with its 9-entry row right after it.
      cellCounts = new int[][]{{7439779, 11914728, 8033351}, {13, -36, 13107, 10, -16, 32768, 17, 0, 52428},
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
      cameraY = new int[3];
      // This table holds each value from 0 to 21 exactly once; any edit must keep it that way.
      deltas = new int[]{2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
      // Eight values, falling from 10 to 1.
      bonuses = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
      random2 = new Random();
      labels = new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND",
              "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
      flags2 = new boolean[0];
      // Nine counters, one for each entry in labels.
      counters = new int[9];
      anchorX = -1;
      cursor = 0;
      cursorIndex = -1;
      itemHeight = -1;
      startTime = System.currentTimeMillis();
      endTime = 200L;
      colors2 = new int[]{16252928, 12911106, 16671073, 16532548, 7931141};
      history = new int[64];
      rng = new Random();
      scoreTable = new int[][]{{134663, 283690}, {79900, 84388}, {217256, 278303}, {231620, 96957}, {161595, 94264},
              {109525, 107730}};
      intCache = new int[0][];
      byteCache = new byte[2][];
      rowLeft = new int[320];
      rowRight = new int[320];
      bandStart = new int[8];
      bandEnd = new int[8];
      fogOn = true;
      hashKeyHeld = true;
      resourcePaths = new String[]{"/a:3", "/a:5", "/b:0", "/c", "/d", "/e", "/f", "/a:6", "/g:3", "/g:6", "/g:0", "/g:1",
              "/g:2", "/g:4", "/g:5", "/g:7", "/g:8", "/g:9", "/g:10", "/g:11", "/h:6", "/h:5", "/h:0", "/h:8", "/i",
              "/j", "/k", "/l", "/m", "/n", "/o", "/h:2", "/a:0", "/a:1", "/h:7", "/a:2", "/a:4", "/p", "/q", "/r",
              "/s:10", "/s:11", "/s:12", "/s:13", "/s:14", "/s:25", "/s:26", "/s:27", "/s:28", "/s:29", "/s:20",
              "/s:21", "/s:22", "/s:23", "/s:24", "/s:0", "/s:1", "/s:2", "/s:3", "/s:4", "/s:15", "/s:16", "/s:17",
              "/s:18", "/s:19", "/s:5", "/s:6", "/s:7", "/s:8", "/s:9", "/t:1", "/t:0", "/b:2", "/b:1", "", "", "",
              "/u:1", "/v:0", "/v:1", "/v:2", "/w", "/u:0", "/x:0", "/x:1", "/x:2", "/x:3", "/x:4", "/x:5", "/x:6",
              "/x:7", "/x:8", "/y", "/z:0", "/z:1", "/z:2", "/z:3", "/z:4", "/z:5", "/z:6", "/z:7", "/z:8", "/0",
              "/1", "/h:3", "/h:4", "/2", "/3", "/4", "/5", "/6"};
      difficultyNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
      playerName = "";
      slotOfCar = new int[]{70, -1, -1, 70, 71, 70, -1, 71, 70, 70, 71};
      // animSteps, animDelays, animTable, animIds and animOrder are parallel arrays of 19 entries
      // each; an entry added or removed in one must be matched in all five.
      animSteps = new int[]{25, 85, 0, 28, 14, 0, 0, 27, 20, 23, 20, 11, 24, 28, 10, 68, 25, 55, 0};
      animDelays = new int[]{50, 50, 50, 40, 70, 50, 50, 80, 50, 55, 75, 40, 80, 55, 40, 50, 50, 75, 50};
      animTable = new int[][]{{60, 20}, {70, 15}, {90, 5}, {70, 20}, {50, 20}, {40, 30}, {40, 30}, {75, 20}, {50, 25},
              {55, 25}, {60, 30}, {75, 15}, {75, 20}, {55, 25}, {60, 30}, {50, 20}, {50, 25}, {65, 25}, {0, 100}};
      // The ids cycle through 78 to 82 in order, so entry i holds 78 + i % 5.
      animIds = new int[]{78, 79, 80, 81, 82, 78, 79, 80, 81, 82, 78, 79, 80, 81, 82, 78, 79, 80, 81};
      animOrder = new int[]{63569, 62914, 63569, 62914, 61603, 62914, 64225, 63569, 64225, 62914, 63569, 64225, 62259, 64880,
              63569, 62914, 62914, 63569, 58982};
      random = new Random();
      difficultyA = new int[]{10, 12, 13, 14, 15};
      difficultyB = new int[]{20, 22, 21};
      difficultyC = new int[]{5, 24, 12, 13, 40};
      difficultyD = new int[]{5, 12, 13, 40};
      difficultyE = new int[]{35, 30, 33, 34};
      activeIds = new int[1];
      padding = 2;
      borderWidth = 4;
      buttonTop = 2;
      shadeColors = new int[]{16777215, 8300764, 6324400, 5929893};
      shadowColors = new int[]{5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6719675, 6324400, 7838155};
      lightColors = new int[]{6324400, 15658734, 16777215, 15921906, 14474460, 12303291, 6324400};
      lineColors = new int[]{8961006, 4478327, 4214896, 657930};
      frameColors = new int[]{5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788, 7838155, 5929893};
      int[] spareColors = {1664717, 1729735, 1794754, 1859774};
      buttonColors = new int[]{4214896, 5269391, 8300764, 8882055, 12895428, 15658734, 16777215, 14474460, 2175298};
      paletteB = new int[]{5336724, 5534361, 5929893, 7574734, 16777215, 8098226};
      actionTypes = new int[12];
      itemIds = new int[12];
      fontHeight = fontId;
      dirTable = new int[][]{{-1, 1, 1, -1}, {1, 0, 0, 1}, {0, 1, 1, 0}, {-1, -1, -1, -1}};
      pathTable = new int[][][]{{{2, 1, -2, -1}, {0, 0, 0, 0}, {-2, -1, 2, 1}},
              {{1, -1, -1, 1}, {0, 0, 0, 0}, {-1, 1, 1, -1}}};
      angleTable = new int[]{1310, 4587, 3932, -4587};
      paddingTable = new int[2];
      optionTable = new int[12][2];
      linkedIndex = new int[12];
      headerIcons = new int[]{74, 75};
      // fontSize is assigned inside this call's argument, so it holds spriteOf(35) before the next
      // line reads it for fontFace; swapping these two lines would read it unset.
      fontStyle = spriteWidth(fontSize = spriteOf(35));
      fontFace = spriteHeight(GameEngine.fontSize);
      int[] blackWhite = {0, 16777215};
      // Entry i holds the characters for keypad key i, in cycling order, ending with the digit
      // itself; key 1 gives '.', ',' and '1', and key 7 gives P, Q, R, S and '7'.
      digitChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
      fontIndex = fontId;
      rankColors = new int[]{37, 37, 37, 38};
      rankPoints = new int[]{0, 1, 2, 0};
   }

   /**
    * The MIDlet is kept in a static field so the static members of this class can reach it.
    */
   public GameEngine() {
      instance = this;
   }

   /**
    * MIDP calls startApp on first launch and again after every pauseApp; a null canvas marks the
    * first call, so all loading runs once and later calls only re-show and resume the existing
    * canvas.
    */
   public final void startApp() {
      if (canvas == null) {
         canvas = new GameScreen();
         // Every activeIds slot starts at -1, the value a(Graphics) checks before drawing an
         // actor, so a fresh slot draws nothing.
         int index = activeIds.length;

         while(--index >= 0) {
            activeIds[index] = -1;
         }

         rainX = new int[160];
         rainY = new int[160];
         topMargin = textHeight(fontFor(74));
         barHeight = spriteHeight(spriteOf(33));
         borderInset = spriteWidth(spriteOf(33));
         bottomMargin2 = spriteHeight(spriteOf(32)) + 2;
         // 160 is the same height the overlay fills in a(Graphics); with bottomMargin2 of 12 this
         // gives 148.
         panelWidth = 160 - bottomMargin2;
         // The row height is the larger of text height plus 4 and two bar heights plus 1; with
         // topMargin 10 and barHeight 6 that is max(14, 13) = 14, and rowPadding then becomes (14
         // - 6) / 2 = 4.
         lineHeight = maxOf(topMargin + 4, 1 + 2 * barHeight);
         rowPadding = (lineHeight - 6) / 2;
         textLeft = 20 + borderInset / 2;
         // With borderInset 8, textLeft is 20 + 4 = 24 and panelX is 128 - 48 - 4 = 76; 128 is the
         // same width the overlay fills in a(Graphics).
         panelX = 128 - 2 * textLeft - 4;
         panelRows = textLeft + 2;
         arrowOffset = borderInset;
         arrowY = lineHeight / 3;

         // Each of the 160 rain entries gets one value from each range, drawn from the shared
         // random generator, so the pattern differs from run to run.
         for(index = 0; index < 160; ++index) {
            rainX[index] = randomBetween(random, 0, 13107);
            rainY[index] = randomBetween(random, 81920, 196608);
         }

         // This reads padding, which the static initialiser has already set to 2, so it must stay
         // after that assignment.
         bottomMargin = glyphHeight(glyphSet(20)) + 2 + padding;
         // The order is fixed: phase 1 loading, then initData, the tick rate and phase 2, then the
         // first screen change, and only then is the canvas shown and started, so the first frame
         // already has a screen to draw.
         loadPhase(1);
         initData();
         setTickRate(10);
         loadPhase(2);
         changeScreen(0, 0);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
         // a(Graphics) draws nothing until this is 1, so it is set only after every loading phase,
         // screen change and canvas start has run; moving it earlier would let painting see
         // half-initialised state.
         appState = 1;
      } else {
         // Resuming only re-shows the canvas and restarts it; none of the loading above runs
         // again.
         Display.getDisplay(this).setCurrent(canvas);
         canvas.resume();
      }
   }

   /**
    * canvas is still null if the application is paused before startApp has created it, so that
    * case is skipped.
    */
   public final void pauseApp() {
      if (canvas != null) {
         canvas.pause();
      }

   }

   /**
    * The unconditional argument is never read; the canvas is stopped whenever it exists.
    */
   public final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stop();
      }

   }

   public static final void a(Graphics g) {
      if (appState == 1) {
         // The loop runs once, so only slot 0 of activeIds is ever drawn here.
         for(int i = 0; i < 1; ++i) {
            if (activeIds[0] != -1) {
               drawActor(activeIds[0], g);
            }
         }

         // The speed gauge is drawn over the actor, before the overlay check, so an open overlay
         // covers it.
         if (isGaugeShown(1)) {
            drawSpeedGauge(g, gaugeValue());
         }

         if (overlayVisible()) {
            // The overlay first covers the whole 128 by 160 area in colour 0, so nothing drawn
            // earlier in this frame shows through behind the label.
            fillArea(g, 0, 0, 128, 160, 0);
            int index = anchorX;
            // This inline list matches labels entry for entry and is indexed by anchorX, so any
            // change to one list must be made in the other as well.
            StringBuffer buffer = new StringBuffer((new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP",
                    "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"})[index]);
            if (anchorX < 0) {
               buffer.append(' ').append(flags2[anchorX] ? strings[0] : strings[1]);
            }

            // 16777215 is 0xFFFFFF, white text on the filled background.
            g.setColor(16777215);
            // The text is centred on 64, 80, the middle of the 128 by 160 area filled above; 65 is
            // Graphics.HCENTER | Graphics.BASELINE.
            drawString(fontFor(74), g, buffer.toString(), 64, 80, 65);
         }
      }

   }
}
