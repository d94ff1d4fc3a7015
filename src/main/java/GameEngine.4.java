import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends MIDlet {
	private static GameEngine instance;

	private static Image[] images = new Image[70];

	private static int[] counters2 = new int[15];

	private static final byte[][] dataBlocks = new byte[3][];

	private static String[] labels2 = null;

	private static final byte[] blob;

	private static final Object[] objects;

	private static final byte[][] byteTables;

	private static final int[][] intTables;

	private static final int[][] cellCounts;

	private static int[] keys;

	private static int cursorX;

	private static int cursorY;

	private static int scrollX;

	private static int scrollY;

	private static final int[] indexTable;

	private static int[] flags;

	private static int[] bestTimes;

	private static final int[] bonuses;

	private static boolean paused;

	private static int levelIndex;

	private static int mode;

	private static int level;

	private static int roundCount;

	private static int selection;

	private static Racer[] racerPool;

	private static int[] order;

	public static Random random2;

	private static int cursor;

	private static boolean soundOn;
	private static boolean isLoading;

	private static int objectCount;

	private static int[] edgeX;

	private static int[] animOffsets;

	public static int[] bufferX;

	private static int[] bufferY;

	private static int[] segmentValues;

	private static int[] segmentFlags;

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

	private static int[][] intCache;

	private static byte[][] byteCache;

	public static int stage;

	private static int levelIndex2;

	public static int score;

	private static int livesY;

	/**
	 * Multiplied by the track length in resolveOrder and compared with timeStep() in isGameOver,
	 * so it acts as the number of laps.
	 */
	public static int health;

	private static int lapCount;

	private static int menuTop;

	public static Racer[] actors;

	private static Racer[] aiPool;

	private static int state;

	private static boolean raceCameraLocked;

	private static boolean bossDown;

	private static Graphics activeGraphics;

	private static String[] resourcePaths;

	private static int difficultyIndex;

	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;

	private static String playerName;

	private static int fontId;

	private static int bonus;

	private static int contentWidth;

	private static String[] stageNames;

	private static int[] lineWidths;

	/**
	 * Scroll position in lines, 16.16.
	 */
	private static int lastIndex;

	private static int alignMode;

	private static int stageTop;

	/**
	 * Holds the track length, the last curve x, not a velocity.
	 */
	public static int speed;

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

	private static final int[] trackResources;

	private static boolean bossActive;

	private static int gapRight;

	/**
	 * Finds the key segment covering a position. The value is wrapped by modPositive against
	 * speed, and index is only a hint, since the scan moves forward. keyTimes must therefore be
	 * ascending, as loadLevelData leaves them. A position at or before the first key time wraps to
	 * the last segment: with keyTimes {10, 50, 90}, 60 gives 1 and 5 gives 2.
	 */
	private static int segmentIndexOf(final int value, final int index) {
		final int elapsedFixed = modPositive(value, speed);
		int i = (elapsedFixed > keyTimes[index]) ? index : -1;
		while (i < segmentCount - 1 && keyTimes[i + 1] < elapsedFixed) {
			++i;
		}
		if (i == -1) {
			return segmentCount - 1;
		}
		return i;
	}

	/**
	 * Resource ids 70 and up map to slot id - 70. The stream is an unsigned short count followed
	 * by that many ints. Returns the slot, not the table. After a read error the slot stays null,
	 * so a later call tries again.
	 */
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

	/**
	 * The first byte n sets the length to 3 * (n + 1) + 4, so n = 15 reads 52 bytes.
	 */
	private static int loadByteTable(final int id) {
		final int index = id - 70;
		if (byteCache[index] == null) {
			try {
				final DataInputStream in = new DataInputStream(openResource(id));
				try {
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

	/**
	 * Takes the resource id, not the slot the loaders return.
	 */
	private static void releaseByteTable(final int index) {
		byteCache[index - 70] = null;
	}

	/**
	 * order[i] is the actor index in grid slot i. Actor 0 is the player and, like every actor in
	 * stage 0, gets setFlags(false, false).
	 */
	private static void startGame(final int stage, final int levelIndex2, final Racer[] actorsArr, final Racer[] rivalsArr, final int[] order) {
		GameEngine.stage = stage;
		GameEngine.levelIndex2 = levelIndex2;
		GameEngine.actors = actorsArr;
		GameEngine.aiPool = rivalsArr;
		GameEngine.raceCameraLocked = GameEngine.cameraLocked;
		switch (GameEngine.stage) {
		case 1: {
			GameEngine.health = 2;
			GameEngine.menuTop = 0;
			break;
		}
		case 2: {
			GameEngine.health = 1;
			GameEngine.menuTop = 0;
			break;
		}
		default: {
			GameEngine.health = 3;
			GameEngine.menuTop = 0;
			break;
		}
		}
		setState(0);
		int i = 0;
		while (i < actorsArr.length) {
			final int n5 = order[i];
			actorsArr[n5].applySteer(GameEngine.stage, i);
			if (n5 == 0 || GameEngine.stage == 0) {
				actorsArr[n5].setFlags(false, false);
			}
			else {
				actorsArr[n5].setFlags(true, true);
			}
			actorsArr[n5].resetState();
			++i;
		}
		setSelected(-1);
		releaseSound(77);
		// Garbage collection runs after these unloads and before the new loads are queued.
		unloadImage(0);
		unloadImage(7);
		unloadImage(1);
		clearCell(6);
		clearCell(7);
		clearCell(8);
		clearCell(9);
		clearCell(10);
		System.gc();
		initStars();
		final int trackIndex = GameEngine.levelIndex2;
		addHistory(0x20000 | GameEngine.trackResources[trackIndex]);
		addHistory(5);
		addHistory(10);
		// Queues 30 entries, for ids 69 down to 40.
		int n6 = 30; --n6;
		while (n6 >= 0) {
			addHistory(0x80000 | n6 + 40);
			--n6;
		}
		addHistory(65560);
		addHistory(65561);
		addHistory(65562);
		addHistory(65563);
		addHistory(65564);
		addHistory(262220);
		addHistory(327714);
		addHistory(65559);
		addHistory(65556);
		addHistory(65557);
		addHistory(65558);
		addHistory(11);
		addHistory(3);
		startTrack(1, 2);
	}

	private static void resetState() {
		GameEngine.bossDown = false;
		GameEngine.score = 0;
		GameEngine.cursor = 0;
		computeRanks();
		setState(1);
		GameEngine.lapCount = 0;
	}

	/**
	 * Every state change restarts livesY at 0.
	 */
	private static void setState(final int state) {
		GameEngine.state = state;
		GameEngine.livesY = 0;
	}

	public static final Racer getPlayer() {
		return GameEngine.actors[0];
	}

	private static void updateTurn() {
		if (GameEngine.bossDown) {
			GameEngine.bossDown = false;
			dismissMessage();
			if (isGameOver()) {
				resolveOrder();
				return;
			}
		}
		else {
			dismissMessage();
			if (GameEngine.bossActive) {
				GameEngine.bossActive = false;
				showMessage(25, 23, 1);
			}
		}
	}

	public static final int computeDelay() {
		if (GameEngine.stage > 2) {
			return 83;
		}
		return minValue(GameScreen.getFrameDelay(), 200);
	}

	private static void resolveOrder() {
		setState(0);
		int maxFinish = 0;
		int i = GameEngine.actors.length;
		while (--i >= 0) {
			final Racer racer;
			// finishTime 0 marks a racer still running. Its time is estimated from the distance
			// left, speed * health minus trackPos, divided by topSpeed. The quotient is read as
			// 16.16 and scaled to thousandths, so 2.5 (163840) adds 2500 to score.
			if ((racer = GameEngine.actors[i]).finishTime == 0) {
				// estimate the finish time from the distance still to go
				final long remaining = 1000L * fixedDiv(GameEngine.speed * GameEngine.health - racer.trackPos, racer.topSpeed) >> 16;
				racer.finishTime = GameEngine.score + (int) remaining;
			}
			if (racer.isStable()) {
				continue;
			}
			if (racer.finishTime <= maxFinish) {
				continue;
			}
			maxFinish = racer.finishTime;
		}
		// Racers for which isStable() holds get the largest finish time of the others added, so
		// sorting places them at or after all of those.
		i = GameEngine.actors.length;
		while (--i >= 0) {
			final Racer raceInfo2;
			if ((raceInfo2 = GameEngine.actors[i]).isStable()) {
				raceInfo2.finishTime += maxFinish;
			}
		}
		if (GameEngine.levelIndex == 0) {
			if (GameEngine.actors[0].isStable()) {
				GameEngine.gapRight = 0;
			}
			else {
				GameEngine.gapRight = 1;
				if (GameEngine.flags[18] == 0) {
					GameEngine.flags[18] = 1;
					saveCareer();
				}
			}
			showMessage(25, 215, 1);
		}
		else if (GameEngine.mode == 9) {
			final int[] array = GameEngine.order;
			final int[] array2 = new int[GameEngine.actors.length];
			int m = GameEngine.actors.length;
			while (--m >= 0) {
				array2[m] = GameEngine.actors[m].finishTime;
				array[m] = m;
			}
			sortByKey(array, array2);
			GameEngine.order = array;
			showMessage(25, 216, 1);
		}
		else {
			final int[] array4 = new int[GameEngine.actors.length];
			final int[] array5 = new int[GameEngine.actors.length];
			int k = GameEngine.actors.length;
			while (--k >= 0) {
				array5[k] = GameEngine.actors[k].finishTime;
				array4[k] = k;
			}
			sortByKey(array4, array5);
			GameEngine.order = array4;
			int l = GameEngine.actors.length;
			while (--l >= 0) {
				final Racer myRacer = GameEngine.actors[array4[l]].partner;
				// Bonuses go to the partner of each placed racer, and only for the first
				// bonuses.length places.
				if (l < GameEngine.bonuses.length) {
					myRacer.penalty += GameEngine.bonuses[l];
				}
				if (myRacer.opponent == GameEngine.actors[0] && GameEngine.flags[GameEngine.level] == 0 && !myRacer.opponent.isStable()) {
					GameEngine.flags[GameEngine.level] = 1;
				}
			}
			// bestTimes changes only in levelIndex 1 and 2, and only when remainingTime is not
			// negative.
			if ((GameEngine.levelIndex == 2 || GameEngine.levelIndex == 1) && !GameEngine.actors[0].isStable() && remainingTime(GameEngine.level, GameEngine.actors[0].finishTime) >= 0) {
				GameEngine.bestTimes[GameEngine.level] = GameEngine.actors[0].finishTime;
			}
			if (GameEngine.levelIndex == 2) {
				++GameEngine.roundCount;
			}
			showMessage(25, 217, 1);
		}
	}

	/**
	 * The race continues only while the player's timeStep() is within the lap count and isStable()
	 * is false.
	 */
	private static boolean isGameOver() {
		final Racer player = GameEngine.actors[0];
		if (player.timeStep() <= GameEngine.health && !player.isStable()) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the rank in the lap field, 1 for the leader. Each actor gains one for every actor
	 * further along trackPos, and on a tie the higher index ranks behind. trackPos {100, 300, 200}
	 * gives ranks 3, 1, 2.
	 */
	private static final void computeRanks() {
		int m = GameEngine.actors.length;
		while (--m >= 0) {
			GameEngine.actors[m].lap = 1;
		}
		int n = GameEngine.actors.length;
		while (--n >= 0) {
			for (int l = n; --l >= 0;) {
				if (GameEngine.actors[n].trackPos > GameEngine.actors[l].trackPos) {
					++GameEngine.actors[l].lap;
				}
				else {
					++GameEngine.actors[n].lap;
				}
			}
		}
	}

	/**
	 * Maps n5 from n..n2 onto n3..n4, doing the product in long so it cannot overflow. lerp(0, 10,
	 * 100, 200, 5) is 150, and n equal to n2 divides by zero.
	 */
	private static int lerp(final int n, final int n2, final int n3, final int n4, final int n5) {
		return (int)(n3 + (n5 - n) * (long)(n4 - n3) / (n2 - n));
	}

	private static void drawRect(final int x, final int y, final int width, final int height, final int color) {
		fillRect(GameEngine.activeGraphics, x, y, width, height, color);
	}

	private static byte[] readAllBytes(final InputStream in) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] tmp = new byte[256];
		int read;
		while ((read = in.read(tmp, 0, tmp.length)) > 0) {
			buffer.write(tmp, 0, read);
		}
		return buffer.toByteArray();
	}

	/**
	 * A path containing ':' names a packed entry and is read fully into memory. Other paths stream
	 * as class resources.
	 */
	private static InputStream openResource(final int id) {
		final String path;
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
				// Header entries are 4 bytes each, an offset and a length. For index 3 this skips
				// 12 bytes and reads both values, then skips offset - 16 more to land on the
				// entry. Offsets and lengths cannot exceed 65535.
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
			return null;
		}
	}

	private static void toggleHints() {
		GameEngine.flagB = !GameEngine.flagB;
		stopAllSounds();
		soundOn = false;
		isLoading = GameEngine.flagB;
		handleSelection();
	}

	private static void loadStrings(int index) {
		GameEngine.difficultyIndex = index;
		// String tables sit at ids 106 onward. difficultyIndex is set even if loading fails, and
		// one unsigned byte limits the count to 255.
		index += 106;
		try {
			final DataInputStream in = new DataInputStream(openResource(index));
			GameEngine.labels2 = new String[in.readUnsignedByte()];
			for (int i = 0; i < GameEngine.labels2.length; ++i) {
				GameEngine.labels2[i] = in.readUTF();
			}
			in.close();
			System.gc();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Record layout is int, boolean, UTF string, boolean, and a reader must use the same order.
	 * Record 1 is overwritten whenever the store already has records.
	 */
	private static void saveSettings() {
		RecordStore open = null;
		try {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(GameEngine.difficultyIndex);
			out.writeBoolean(GameEngine.flagA);
			out.writeUTF(GameEngine.playerName);
			out.writeBoolean(GameEngine.flagC);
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
	 * i runs from 0 to 10, for labels 89 to 99.
	 */
	private static String getMenuLabel(final int i) {
		final String[] array;
		final String[] array2 = array = new String[11];
		array2[0] = GameEngine.labels2[89];
		array2[1] = GameEngine.labels2[90];
		array2[2] = GameEngine.labels2[91];
		array2[3] = GameEngine.labels2[92];
		array2[4] = GameEngine.labels2[93];
		array2[5] = GameEngine.labels2[94];
		array2[6] = GameEngine.labels2[95];
		array2[7] = GameEngine.labels2[96];
		array2[8] = GameEngine.labels2[97];
		array2[9] = GameEngine.labels2[98];
		array2[10] = GameEngine.labels2[99];
		return array[i];
	}

	private static void setTextBlock(final String s, final int width, final int maxHeight, final int alignMode) {
		GameEngine.bonus = width;
		GameEngine.fontId = loadFont(74);
		final String format = TextWrapper.wrapText(s, GameEngine.fontId, width);
		int lineCount = 1;
		for (int i = format.length() - 1; i >= 0; --i) {
			if (format.charAt(i) == '\n') {
				++lineCount;
			}
		}
		// A trailing newline leaves the last slot null, which the height sum and the drawing skip.
		final String[] array = new String[lineCount];
		int start = 0;
		int line = 0;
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
		GameEngine.stageNames = array;
		GameEngine.lineWidths = TextWrapper.getTagColors(array);
		int totalHeight = 0;
		for (int j = 0; j < GameEngine.stageNames.length; ++j) {
			if (GameEngine.stageNames[j] != null) {
				totalHeight += getFontLineHeight(GameEngine.fontId);
			}
		}
		GameEngine.contentWidth = minValue(maxHeight, GameEngine.stageTop = totalHeight - GameEngine.counters2[GameEngine.fontId + 6]);
		GameEngine.lastIndex = 0;
		GameEngine.alignMode = alignMode;
	}

	private static void drawTextBlock(final Graphics g, final int x, final int y, final boolean clip) {
		if (clip) {
			g.setClip(x, y, GameEngine.bonus, GameEngine.contentWidth);
		}
		final int lineHeight = getFontLineHeight(GameEngine.fontId);
		// firstLine is the integer part of lastIndex, and the fraction shifts the block upward.
		// lastIndex 0x18000 with 12-pixel lines starts at line 1, drawn 6 pixels higher. The two
		// extra lines cover the partly visible ones at both edges.
		final int firstLine = GameEngine.lastIndex >> 16;
		final int endLine = minValue(GameEngine.stageNames.length, firstLine + 2 + GameEngine.contentWidth / lineHeight);
		// lastIndex is the scroll position in lines, 16.16 fixed point
		int lineY = y - (GameEngine.lastIndex - (firstLine << 16)) * lineHeight / 65536;
		TextWrapper.getTagColors(GameEngine.stageNames);
		for (int n = firstLine; n < endLine; ++n) {
			final String text;
			if ((text = GameEngine.stageNames[n]) != null) {
				// Anchor 20 is TOP|LEFT. Otherwise 17, TOP|HCENTER, places text at the middle of
				// the width.
				if (GameEngine.alignMode == 4) {
					TextWrapper.drawText(GameEngine.fontId, g, text, x, lineY, 20, GameEngine.lineWidths[n]);
				}
				else {
					TextWrapper.drawText(GameEngine.fontId, g, text, x + GameEngine.bonus / 2, lineY, 17, GameEngine.lineWidths[n]);
				}
				lineY += lineHeight;
			}
		}
		if (clip) {
			// Restores the full 128 by 160 clip.
			g.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Both counts are in 16.16 lines, like lastIndex. stageTop 60 with 12-pixel lines gives 5 <<
	 * 16.
	 */
	private static int getTotalLines() {
		return (GameEngine.stageTop << 16) / getFontLineHeight(GameEngine.fontId);
	}

	private static int getVisibleLines() {
		return (GameEngine.contentWidth << 16) / getFontLineHeight(GameEngine.fontId);
	}

	/**
	 * With a chance of animSteps[i] percent the camera locks. It then takes mode 1 with a chance
	 * of animDelays[i] percent, and mode 2 otherwise.
	 */
	private static void chooseBehavior(final int i) {
		if (cameraLocked = randomRange(GameEngine.random2, 0, 100) < animSteps[i]) {
			if (randomRange(GameEngine.random2, 0, 100) < animDelays[i]) {
				GameEngine.cameraMode = 1;
			}
			else {
				GameEngine.cameraMode = 2;
			}
		}
		else {
			// weighted pick from the table's entries
			int roll = randomRange(GameEngine.random2, 0, 100);
			int j = 0;
			// Only the first two weights are read, and whatever is left falls to mode 2. Weights
			// {50, 30} with a roll of 65 give mode 1.
			for (; j != 2 && roll >= animTable[i][j]; ++j) {
				roll -= animTable[i][j];
			}
			GameEngine.cameraMode = j;
		}
	}

	/**
	 * i runs from 0 to 17, for labels 118 to 135.
	 */
	private static String getTextA(final int i) {
		final String[] array;
		final String[] array2 = array = new String[18];
		array2[0] = GameEngine.labels2[118];
		array2[1] = GameEngine.labels2[119];
		array2[2] = GameEngine.labels2[120];
		array2[3] = GameEngine.labels2[121];
		array2[4] = GameEngine.labels2[122];
		array2[5] = GameEngine.labels2[123];
		array2[6] = GameEngine.labels2[124];
		array2[7] = GameEngine.labels2[125];
		array2[8] = GameEngine.labels2[126];
		array2[9] = GameEngine.labels2[127];
		array2[10] = GameEngine.labels2[128];
		array2[11] = GameEngine.labels2[129];
		array2[12] = GameEngine.labels2[130];
		array2[13] = GameEngine.labels2[131];
		array2[14] = GameEngine.labels2[132];
		array2[15] = GameEngine.labels2[133];
		array2[16] = GameEngine.labels2[134];
		array2[17] = GameEngine.labels2[135];
		return array[i];
	}

	/**
	 * Reads four sections in order: layers, objects, curve points and keys. Colours are made
	 * opaque by setting the top byte. cameraMode must already be set when this runs.
	 */
	private static void loadLevelData(final DataInputStream in) throws IOException {
		cameraX = GameEngine.levelIndex2;
		final DataInputStream dataInputStream = in;
		final int readInt = in.readInt();
		GameEngine.enemyX = new int[GameEngine.layerCount = readInt];
		GameEngine.enemyTable = new int[GameEngine.layerCount][];
		int layer = 0;
		int j;
		while (layer < GameEngine.layerCount) {
			GameEngine.enemyX[layer] = dataInputStream.readInt();
			GameEngine.enemyTable[layer] = new int[dataInputStream.readInt()];
			j = 0;
			while (j < GameEngine.enemyTable[layer].length) {
				GameEngine.enemyTable[layer][j] = (dataInputStream.readInt() | 0xff000000);
				++j;
			}
			++layer;
		}
		final DataInputStream dataInputStream2 = in;
		GameEngine.edgeX = new int[GameEngine.objectCount = in.readInt()];
		GameEngine.animOffsets = new int[GameEngine.objectCount];
		GameEngine.bufferX = new int[GameEngine.objectCount << 1];
		GameEngine.bufferY = new int[GameEngine.objectCount];
		GameEngine.segmentValues = new int[GameEngine.objectCount];
		GameEngine.segmentFlags = new int[GameEngine.objectCount];
		int n = 0;
		while (n < GameEngine.objectCount) {
			GameEngine.edgeX[n] = dataInputStream2.readUnsignedByte();
			GameEngine.animOffsets[n] = dataInputStream2.readUnsignedByte();
			// Type 0 objects carry one more int, stored in segmentValues. bufferX holds two ints
			// per object.
			if (GameEngine.edgeX[n] == 0) {
				GameEngine.bufferX[n << 1] = dataInputStream2.readInt();
				GameEngine.bufferX[(n << 1) + (5 - 4)] = dataInputStream2.readInt();
				GameEngine.segmentValues[n] = dataInputStream2.readInt();
			}
			else {
				GameEngine.bufferX[n << 1] = dataInputStream2.readInt();
				GameEngine.bufferX[(n << 1) + (5 - 4)] = dataInputStream2.readInt();
			}
			GameEngine.bufferY[n] = dataInputStream2.readInt();
			GameEngine.segmentFlags[n] = dataInputStream2.readUnsignedByte();
			++n;
		}
		GameEngine.curveX = new int[GameEngine.hudY = in.readInt()];
		GameEngine.colStarts = new int[GameEngine.hudY];
		GameEngine.cellLinks = new int[GameEngine.hudY][];
		GameEngine.curveZ = new int[GameEngine.hudY];
		int index = 0;
		while (index < GameEngine.hudY) {
			GameEngine.curveX[index] = in.readInt();
			GameEngine.colStarts[index] = in.readInt();
			GameEngine.cellLinks[index] = new int[in.readUnsignedByte()];
			int m = 0;
			while (m < GameEngine.cellLinks[index].length) {
				final int n2 = in.readUnsignedByte();
				GameEngine.cellLinks[index][m] = n2;
				++m;
			}
			if (index == 0) {
				GameEngine.curveZ[0] = 0;
			}
			else {
				final int n3 = index;
				final int[] array = GameEngine.curveZ;
				// 6553 is 0.1 in 16.16, so each point lowers curveZ by a tenth of the x step times
				// the sum of the two colStarts values. An x step of 10 with colStarts 2 and 3
				// lowers it by about 5.
				array[n3] = array[n3 - (5 - 4)] - fixedMul(fixedMul(6553, GameEngine.curveX[n3] - GameEngine.curveX[n3 - (5 - 4)]), GameEngine.colStarts[n3] + GameEngine.colStarts[n3 - (5 - 4)]);
			}
			++index;
		}
		// hudY must be at least 1.
		GameEngine.speed = GameEngine.curveX[GameEngine.hudY - (5 - 4)];
		final DataInputStream dataInputStream3 = in;
		// The fixed seed makes the randomly spread keys the same on every load.
		GameEngine.rng.setSeed(1138L);
		final int readInt2 = in.readInt();
		// segmentCount counts keys after expansion, and every group must fit inside it.
		GameEngine.keyTypes = new byte[GameEngine.segmentCount = readInt2];
		GameEngine.hiScores = new int[GameEngine.segmentCount << 1];
		GameEngine.hiNames = new int[GameEngine.segmentCount << 1];
		GameEngine.keyTimes = new int[GameEngine.segmentCount];
		GameEngine.keyEasing = new byte[GameEngine.segmentCount];
		GameEngine.keyEasingOut = new byte[GameEngine.segmentCount];
		GameEngine.bulletX = new int[GameEngine.segmentCount];
		int k = 0;
		while (k < GameEngine.segmentCount) {
			GameEngine.keyTypes[k] = dataInputStream3.readByte();
			if (GameEngine.keyTypes[k] == 0) {
				// a group entry expands into several keys, spread randomly or evenly
				final int int2 = dataInputStream3.readInt();
				final int int3 = dataInputStream3.readInt();
				final byte byte2 = dataInputStream3.readByte();
				final byte byte3 = dataInputStream3.readByte();
				final int int4 = dataInputStream3.readInt();
				final int int5 = dataInputStream3.readInt();
				final int int6 = dataInputStream3.readInt();
				final byte byte4 = dataInputStream3.readByte();
				final byte byte5 = dataInputStream3.readByte();
				// A group writes its count of keys from k onward, and the --k below cancels the
				// loop's ++k. Even spacing fills from the end time downward: start 0, end 100 and
				// count 3 give 100, 50, 0, which the sort puts back in order. Mode 1 draws each
				// time at random within start..end. Group keys get value plus or minus jitter, and
				// leave the second value slots and bulletX at 0.
				byte b = byte3;
				while (--b >= 0) {
					if (byte2 == 1) {
						GameEngine.keyTimes[k] = randomRange(GameEngine.rng, int2, int3 + 1);
					}
					else if (byte3 > 1) {
						GameEngine.keyTimes[k] = int2 + b * (int3 - int2) / (byte3 - 1);
					}
					else {
						GameEngine.keyTimes[k] = int2;
					}
					GameEngine.hiScores[k << 1] = randomRange(GameEngine.rng, int4 - int6, int4 + int6 + 1);
					GameEngine.hiNames[k << 1] = int5;
					GameEngine.keyEasing[k] = byte4;
					GameEngine.keyEasingOut[k] = byte5;
					++k;
				}
				--k;
			}
			else {
				GameEngine.keyTimes[k] = dataInputStream3.readInt();
				GameEngine.hiScores[k << 1] = dataInputStream3.readInt();
				GameEngine.hiScores[(k << 1) + (5 - 4)] = dataInputStream3.readInt();
				GameEngine.hiNames[k << 1] = dataInputStream3.readInt();
				GameEngine.hiNames[(k << 1) + (5 - 4)] = dataInputStream3.readInt();
				GameEngine.bulletX[k] = (dataInputStream3.readInt() | 0xff000000);
			}
			++k;
		}
		// bubble sort of the keys by time
		for (int i = 1; i < GameEngine.segmentCount; ++i) {
			boolean sorted = true;
			int ch = 0;
			while (ch < GameEngine.segmentCount - i) {
				// Strict > keeps equal times in file order. Every parallel array must swap
				// together, with hiScores and hiNames moving two slots at a time.
				if (GameEngine.keyTimes[ch] > GameEngine.keyTimes[ch + 5 - 4]) {
					sorted = false;
					final int n4 = GameEngine.keyTimes[ch];
					GameEngine.keyTimes[ch] = GameEngine.keyTimes[ch + 5 - 4];
					GameEngine.keyTimes[ch + (5 - 4)] = n4;
					final int n5 = GameEngine.hiScores[ch << 1];
					GameEngine.hiScores[ch << 1] = GameEngine.hiScores[(ch << 1) + 2];
					GameEngine.hiScores[(ch << 1) + 2] = n5;
					final int n6 = GameEngine.hiScores[(ch << 1) + (5 - 4)];
					GameEngine.hiScores[(ch << 1) + (5 - 4)] = GameEngine.hiScores[(ch << 1) + 3];
					GameEngine.hiScores[(ch << 1) + 3] = n6;
					final int n7 = GameEngine.hiNames[ch << 1];
					GameEngine.hiNames[ch << 1] = GameEngine.hiNames[(ch << 1) + 2];
					GameEngine.hiNames[(ch << 1) + 2] = n7;
					final int n8 = GameEngine.hiNames[(ch << 1) + (5 - 4)];
					GameEngine.hiNames[(ch << 1) + (5 - 4)] = GameEngine.hiNames[(ch << 1) + 3];
					GameEngine.hiNames[(ch << 1) + 3] = n8;
					final byte b2 = GameEngine.keyTypes[ch];
					GameEngine.keyTypes[ch] = GameEngine.keyTypes[ch + 5 - 4];
					GameEngine.keyTypes[ch + (5 - 4)] = b2;
					final byte b3 = GameEngine.keyEasing[ch];
					GameEngine.keyEasing[ch] = GameEngine.keyEasing[ch + 5 - 4];
					GameEngine.keyEasing[ch + (5 - 4)] = b3;
					final byte b4 = GameEngine.keyEasingOut[ch];
					GameEngine.keyEasingOut[ch] = GameEngine.keyEasingOut[ch + 5 - 4];
					GameEngine.keyEasingOut[ch + (5 - 4)] = b4;
					final int n9 = GameEngine.bulletX[ch];
					GameEngine.bulletX[ch] = GameEngine.bulletX[ch + 5 - 4];
					GameEngine.bulletX[ch + (5 - 4)] = n9;
				}
				++ch;
			}
			if (sorted) {
				break;
			}
		}
		final int cameraMode = GameEngine.cameraMode;
		final int cameraX = GameEngine.cameraX;
		// The local cameraX shadows the field. Both hold levelIndex2, which picks this track's
		// pair of colours.
		final int[] array2 = GameEngine.cellCounts[cameraX << (5 - 4)];
		if (cameraMode == (5 - 4)) {
			GameEngine.cameraY2 = array2[0];
			GameEngine.cameraZoom = array2[5 - 4];
		}
		else {
			// Mode 1 keeps the file colours. Other modes scale every layer colour and both base
			// colours by 80 (mode 2) or 120. The data is re-read on each call, so scaling never
			// compounds.
			j = ((cameraMode == 2) ? 80 : 120);
			int layers = GameEngine.layerCount;
			while (--layers >= 0) {
				int length = GameEngine.enemyTable[layers].length;
				while (--length >= 0) {
					GameEngine.enemyTable[layers][length] = scaleColor(GameEngine.enemyTable[layers][length], j);
				}
			}
			GameEngine.cameraY2 = scaleColor(array2[0], j);
			GameEngine.cameraZoom = scaleColor(array2[5 - 4], j);
		}
	}

	/**
	 * Divides a position by the track length, one lower for negatives. With speed 1000, 1500 gives
	 * 1 and -500 gives -1.
	 */
	private static int divideByH(final int n) {
		if (n >= 0) {
			return n / GameEngine.speed;
		}
		return n / GameEngine.speed - (5 - 4);
	}
}
