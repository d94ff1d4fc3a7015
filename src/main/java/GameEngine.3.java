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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Sprite cells, camera projection, career save and load, race phases, messages and the load queue.
public final class GameEngine extends MIDlet {
    private static GameEngine instance;
    private static int state;
    private static int[] imageData = new int[210];
    private static Image[] images = new Image[70];
    private static int[] counters2 = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static final byte[][] fontMetrics = new byte[3][];
    private static String[] labels2 = null;
    private static final byte[] blob;
    private static final Object[] resources;
    private static int currentPlayer;
    private static final short[][] shortTables;
    private static final byte[][] blobs;
    private static int[] indexMap;
    private static short[][] shortRows;
    private static final int[][] intTables;
    private static final Image[][] frameImages;
    private static int[] camera;
    private static int[] cellWidths;
    private static final int[] colors;
    private static final int[][] cellCounts;
    private static int[] cameraY;
    private static int cursorX;
    private static int cursorY;
    private static int dragX;
    private static int dragY;
    private static final int[] deltas;
    private static int[] flags;
    private static int[] laneWidths;
    private static boolean paused;
    private static int levelIndex;
    private static int mode;
    private static int level;
    private static int lastLevel;
    private static int count;
    private static Racer[] actorsA;
    private static Racer[] actorsB;
    private static int[] order;
    private static int focusIndex;
    private static int anchorY;
    private static int eventMask;
    private static int eventDuration;
    private static int eventType;
    private static int eventArg;
    private static int fadeMode;
    private static int cursorIndex;
    private static int itemHeight;
    private static boolean isLoading;
    private static long startTime;
    private static long endTime;
    private static final int[] colors2;
    private static int fadeLevel;
    private static int[] history;
    private static int historyStart;
    private static int historyEnd;
    private static int comboCount;
    private static int historyAvg;
    private static int segmentCount;
    private static byte[] keyEasing;
    private static byte[][] byteCache;
    public static int stage;
    private static int levelIndex2;
    public static int score;
    public static Racer[] actors;
    private static int bossPhase;
    private static int difficultyIndex;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static String playerName;
    private static int[] slotOfCar;
    private static int bonus;
    public static int speed;
    private static int hudY;
    private static int[] curveX;
    private static int[] colStarts;
    private static int[] curveZ;
    private static int cameraX;
    private static final int[] animIds;
    private static Random random;
    private static int gapBottom;
    private static int[] activeIds;
    private static int[] rainX;
    private static int[] rainY;
    private static final int[] actionTypes;
    private static int pendingId;
    private static int pendingArg;

    public static final int indexOfAny(String s, String charSet, int n) {
        int i = s.length();
        int j = charSet.length();
        while (--j >= 0) {
            int k;
            if ((k = s.indexOf(charSet.charAt(j), n)) > 0) {
                i = Math.min(k, i);
            }
        }

        if (i < s.length())
            return i;
        return -1;
    }

    private static String replaceAll(String s, String s1, String s2) {
        int i;
        if ((i = s.indexOf(s1)) < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, i)).append(s2).append(replaceAll(s.substring(i + s1.length()), s1, s2))
                .toString();
    }

    private static String padLeft(String s, int i, char c) {
        StringBuffer stringbuffer = new StringBuffer(2);
        int j = 2 - s.length();
        while (--j >= 0)
            stringbuffer.append('0');

        return stringbuffer.append(s).toString();
    }

    private static String formatText(String s, String s1) {
        return replaceAll(replaceAll(s, "%%", "%"), "%1", s1);
    }

    private static final void loadSprite(int index, int id) {
        try {
            InputStream inputStream = openResource(id);
            int nFrames = readInt32(inputStream);
            colors[index + 0] = nFrames;
            inputStream.close();
            loadImageFromStream(id, id);
            int cols = cellWidths[index];
            int rows = camera[index];
            colors[index + 205] = id;
            colors[index + 41] = cols;
            colors[index + 82] = rows;
            colors[index + 123] = getImageWidth(id) / cols;
            colors[index + 164] = getImageHeight(id) / rows;
        } catch (Exception e) {
            return;
        }
    }

    private static void clearCell(int index) {
        colors[index + 0] = 0;
        unloadImage(colors[index + 205]);
    }

    private static int cellWidth(int index) {
        return colors[index + 123];
    }

    private static int cellHeight(int index) {
        return colors[index + 164];
    }

    private static void drawCell(int index, Graphics graphics, int col, int cx, int cy) {
        int srcX = (col % colors[index + 41]) * colors[index + 123];
        int srcY = (col / colors[index + 41]) * colors[index + 164];
        drawImageRegion(colors[index + 205], graphics, srcX, srcY, colors[index + 123], colors[index + 164], cx, cy, 20);
    }

    private static int ensureCell(int id) {
        int i = id - 29;
        if (colors[i + 0] == 0) {
            loadSprite(i, id);
        }
        return i;
    }

    private static int tierOf(int i) {
        int j;
        if ((j = cellCounts[(i << 1) + 1][6]) == 19)
            return 3;
        if (j == 18)
            return 4;
        if (j == 17)
            return 5;
        
        return 6;
    }

    private static int[] levelRow(int i) {
        return cellCounts[(i << 1) + 1];
    }

    private static int getTrackOffset() {
        int z = cameraY[2];
        int lap = divideByH(z);
        int wrapped = modPositive(z, speed);
        int seg = findSegment(wrapped, actors[0].prevTick);
        int centerX;
        if (colStarts[seg] == colStarts[(seg + 1)]) {
            centerX = mapRange(curveX[seg],
                         curveX[(seg + 1)],
                         curveZ[seg],
                         curveZ[(seg + 1)],
                         wrapped);
        } else {
            int i1 = fixedMul(fixedMul(6553, wrapped - curveX[seg]),
                            mapRange(curveX[seg],
                                curveX[(seg + 1)],
                                colStarts[seg],
                                colStarts[(seg + 1)],
                                wrapped) + colStarts[seg]);
            int i0 = curveZ[seg];
            centerX = i0 - i1;
        }

        return 48 * (centerX + lap * curveZ[hudY - 1]);
    }

    public static final void startShake(int shakeType, int magnitude) {
        if (magnitude <= 0) {
            return;
        }
        if (dragX <= 0 || magnitude > dragY) {
            dragX = 100;
            dragY = magnitude;
        }
    }

    private static void projectPoint(int[] out3, int[] in3) {
        int depth = in3[2] - cameraY[2];
        out3[0] = cursorY + (fixedMul(3145728, fixedDiv(in3[0] - cameraY[0], depth)) >> 16);
        out3[1] = cursorX - (fixedMul(3145728, fixedDiv(in3[1] - cameraY[1], depth)) >> 16);
    }

    private static int projectX(int i, int i1) {
        int depth = i1 - cameraY[2];
        return cursorY + (fixedMul(3145728, fixedDiv(i - cameraY[0], depth)) >> 16);
    }

    private static int projectY(int i, int i1) {
        int depth = i1 - cameraY[2];
        return cursorX - (fixedMul(3145728, fixedDiv(i - cameraY[1], depth)) >> 16);
    }

    private static void updateCamera(Racer racer) {
        cursorX = 80;
        cursorY = 64;

        int[] out = new int[2];
        int[] in = new int[3];
        in[0] = racer.lateral;
        in[1] = racer.lateralSpeed;
        in[2] = racer.trackPos + 65536;
        projectPoint(out, in);

        if (dragX > 0) {
            dragX -= GameScreen.getFrameDelay();
            cursorX += randomRange(random, -dragY, dragY);
            cursorY += randomRange(random, -dragY, dragY);
        }
    }

    private static boolean hasUnlocked(int requirement) {
        if (requirement == 0) {
            return true;
        }
        if (requirement == 1) {
            for (int i = 18; --i >= 0;) {
                if (flags[i] == 1) {
                    return true;
                }
            }
            return false;
        }
        if (flags[18] == 1) {
            return true;
        }
        return false;
    }

    private static int getPlayerY() {
        return actorsA[0].partner.variant;
    }

    private static int remainingTime(int levelIdx, int elapsed) {
        if (laneWidths[levelIdx] == 0)
            return 0;
        if (laneWidths[levelIdx] <= elapsed)
            return -1;
        
        return laneWidths[levelIdx] - elapsed;
    }

    private static void resetCareer() {
        levelIndex = 2;
        level = 0;
        lastLevel = 0;
        paused = false;

        applyLevel(level);
        resetSlots();
        saveCareer();

        startPhase1();
    }

    private static void startPhase1() {
        mode = 1;
        showMessage(25, 265, 12);
    }

    private static void startPhase2() {
        mode = 2;
        showMessage(25, 269, 12);
    }

    private static void startPhase3() {
        mode = 3;
        showMessage(25, 266, 12);
    }

    private static void startPhase4() {
        mode = 4;
        showMessage(25, 267, 12);
    }

    private static void startPhase5() {
        mode = 5;
        showMessage(25, 268, 12);
    }

    private static void startPhase11() {
        if (mode == 9) {
            setSelected(77);
            showMessage(25, 272, 2);
            focusIndex = 2;
        } else {
            showMessage(25, 272, 12);
            focusIndex = 12;
        }
        mode = 11;
    }

    private static void startPhase12() {
        if (mode == 8) {
            setSelected(77);
            showMessage(25, 273, 2);
            focusIndex = 2;
        } else {
            showMessage(25, 273, 12);
            focusIndex = 12;
        }
        mode = 12;
    }

    private static void startPhase13() {
        mode = 13;
        showMessage(25, 274, 12);
    }

    private static void startPhase14() {
        mode = 14;
        showMessage(25, 275, 12);
    }

    private static void initOpponents() {
        actorsA = new Racer[22];
        actorsB = new Racer[22];
        order = new int[22];

        for (int i = 0; i < 22; i++) {
            actorsA[i] = new Racer();
            actorsA[i].configure((111 - i << 16) / 100, 65536, 65536, 65536, 786432);
            actorsB[i] = new Racer();

            if (i == 0) {
                actorsB[i].attach(0, actorsA[i], playerName, count);
                continue;
            }
            int idx = (i / 2) <= count ? i - 1 : i;
            actorsB[i].attach(1, actorsA[i], Racer.lookupLabel(idx), idx / 2);
        }

        initOrder();
    }

    private static void initOrder() {
        for (int i = 0; i < 22; i++) {
            if (i == 0) {
                order[i] = deltas[2 * count + 1];
                continue;
            }
            int idx = (i / 2) <= count ? i - 1 : i;
            order[i] = deltas[idx];
        }

        int i = 0;
        for (; order[i] != 0; i++);

        for (; i < order.length - 1; i++) {
            order[i] = order[i + 1];
        }

        order[order.length - 1] = 0;
    }

    private static void clearSlots() {
        flags = new int[19];
        laneWidths = new int[19];

        for (int i = 19; --i >= 0;) {
            flags[i] = 0;
            laneWidths[i] = 0;
        }
    }

    private static void loadCareer() {
        clearSlots();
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
        flags = loaded;
        
        for (int i = 19; --i >= 0;) {
            laneWidths[i] = in.readInt();
        }
        level = in.readByte();
        lastLevel = level;
        applyLevel(level);
        count = in.readByte();
        if (level < 18 && level > 0) {
            initOpponents();
            for (int i = 0; i < actorsB.length; i++) {
                int penalty = in.readInt();
                actorsB[i].penalty = penalty;
            }
            resetSlots();
        }
    }

    private static void writeCareer(DataOutputStream out) throws IOException {
        if (flags == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(flags.length);
            int len = flags.length;
            while (--len >= 0)
                out.writeInt(flags[len]);
        }
        
        for (int i = 19; --i >= 0;)
            out.writeInt(laneWidths[i]);
        
        if (actorsB != null) {
            out.writeByte((byte) lastLevel);
            out.writeByte((byte) getPlayerY());
            for (int i = 0; i < actorsB.length; i++) {
                out.writeInt(actorsB[i].penalty);
            }
        }
    }

    public static final void startRace() {
        tryStart(true);
    }

    private static void tryStart(boolean flag) {
        boolean canStart;
        if (flag) {
            int i = activeIds[0];
            boolean blocked = i != -1 && actionTypes[i] == 5;
            canStart = !paused && bossPhase != 0 && !blocked;
        } else {
            canStart = !paused;
        }
        if (canStart) {
            paused = true;
            if (flag) {
                buildOptionsScreen(0);
                return;
            }
            showMessage(25, 257, 1);
        }
    }

    private static boolean hasCountdown() {
        if (anchorY > 0) {
            return true;
        }
        return false;
    }

    private static void showMessage(int type, int arg, int mask) {
        if (mask != 0) {
            eventMask = mask;
            eventType = 25;
            eventArg = arg;
            eventDuration = 500;
            cursorIndex = 500;
            fadeMode = 2;
        } else {
            eventMask = mask;
            eventType = 25;
            eventArg = arg;
            eventDuration = 0;
            cursorIndex = 0;
            fadeMode = 0;
            applyEvent(eventType, eventArg);
        }
    }

    private static boolean isEventActive(int i) {
        if (cursorIndex > 0 && (eventMask & i) != 0) {
            return true;
        }
        return false;
    }

    private static final int eventProgress() {
        if (fadeMode == 1) {
            return (cursorIndex << 16) / eventDuration;
        }
        if (fadeMode == 2) {
            return ((eventDuration - cursorIndex) << 16) / eventDuration;
        }
        return 0;
    }

    private static int eventProgressFor(int i) {
        if (isEventActive(i)) {
            return eventProgress();
        }
        return 0;
    }

    private static void drawSpeedGauge(Graphics graphics, int info) {
        graphics.setColor(0x232323);

        for (int i = 0; i < 160; i++) {
            graphics.drawLine(128 - lerp(0, 128, fixedMul(info - rainX[i], rainY[i])),
                            i, 128, i);
        }
    }

    private static int computeNeedle(int b1, int b2) {
        int needle_angle = lerp(0, -b1, fixedSquare(b2));
        return needle_angle;
    }

    public static final void handleSelection() {
        if (itemHeight != -1 && isLoading) {
            playSound(loadSound(itemHeight), -1);
            return;
        }
        if (itemHeight != -1) {
            stopSound(loadSound(itemHeight));
        }
    }

    public static final void vibrate2() {
        if (flagA) {
            long millis;
            if ((millis = System.currentTimeMillis()) - startTime > endTime) {
                startTime = millis;
                Display.getDisplay(instance).vibrate(100);
            }
        }
    }

    private static void setSelected(int index) {
        if (itemHeight != -1 && index != itemHeight) {
            stopSound(loadSound(itemHeight));
        }
        if (itemHeight != index) {
            itemHeight = index;
            if (itemHeight != -1 && isLoading) {
                playSound(loadSound(itemHeight), -1);
            }
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        fillRect(g, x + 1, y + 4, width - 2, height - 6, colors2[0]);
        drawLine(g, x + 1, y, (x + width) - 2, y, colors2[1]);
        drawLine(g, x + 1, (y + height) - 2, (x + width) - 2, (y + height) - 2, colors2[1]);
        drawLine(g, x, y + 1, x, (y + height) - 2, colors2[1]);
        drawLine(g, (x + width) - 1, y + 1, (x + width) - 1, (y + height) - 2, colors2[1]);
        drawLine(g, x + 1, y + 1, (x + width) - 2, y + 1, colors2[2]);
        fillRect(g, x + 1, y + 2, width - 2, 2, colors2[3]);
        drawLine(g, x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1, colors2[4]);
    }

    private static String formatTime(int ms) {
        return new StringBuffer()
                    .append(padLeft(Integer.toString(ms / 1000 / 60), 2, '0'))
                    .append(":")
                    .append(padLeft(Integer.toString((ms / 1000) % 60), 2, '0'))
                    .append(".")
                    .append(padLeft(Integer.toString((ms % 1000) / 10), 2, '0'))
                    .toString();
    }

    private static void pushHistoryN(int count) {
        while (--count >= 0) {
            addHistory(0);
        }
    }

    private static void addHistory(int p) {
        history[historyEnd] = p;
        historyEnd = (historyEnd + 1) % 64;
        comboCount = 0;
        historyAvg = modPositive(historyEnd - historyStart, 64);
    }

    private static void startTrack(int track, int laps) {
        int trackId = track;

        int slot = allocSlot(5);

        pendingId = trackId;
        pendingArg = 0;
        queueTransition(slot, laps);
    }

    // The high 16 bits select the kind of resource, the low 16 bits its id; small values are plain steps.
    private static final void handleCommand(int i) {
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
        if (group == 65536) {
            ensureImage(arg);
            return;
        }
        if (group == 131072) {
            loadSound(arg);
            return;
        }
        if (group == 196608) {
            loadShortData(arg);
            return;
        }
        if (group == 262144) {
            loadFont(arg);
            return;
        }
        if (group == 458752) {
            return;
        }
        if (group == 524288) {
            int segment = (arg - 40) / 5;
            int n = segmentCount;
            while (--n >= 0) {
                if (keyEasing[n] == segment) {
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
        if (i == 1) {
            loadStrings(0);
            flagB = false;
            flagC = true;
            flagA = true;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SettingsStore", false);
                byte data[] = store.getRecord(1);
                store.closeRecordStore();
                DataInputStream in;
                difficultyIndex = (in = new DataInputStream(new ByteArrayInputStream(data)))
                        .readInt();
                flagA = in.readBoolean();
                playerName = in.readUTF();
                flagC = in.readBoolean();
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
            showMessage(25, 263, 1);
            return;
        }
        if (i == 5) {
            int lvl = levelIndex2;
            try {
                DataInputStream dis = new DataInputStream(
                        openResource(lvl + 83));
                loadLevelData(dis);
                dis.close();
            } catch (IOException e) {
            }
            resetState();
            return;
        }
        if (i == 3) {
            buildLevelScreen(1);
            return;
        }
        if (i == 4) {
            gapBottom = 0;
            showMessage(25, 256, 2);
            return;
        }
        if (i == 6) {
            showMessage(25, 279, 2);
            return;
        }
        if (i == 7) {
            startPhase11();
            return;
        }
        if (i == 8) {
            startPhase12();
            return;
        }
        if (i == 9) {
            saveCareer();
            return;
        }
        if (i == 11) {
            int slotIndex;
            if ((slotIndex = slotOfCar[getPlayerY()]) == -1) {
                fadeLevel = ensureImage(2);
            } else {
                int tableIndex = loadByteTable(slotIndex);
                fadeLevel = allocImageSlot(2, byteCache[tableIndex]);
            }
            ensureImage(tierOf(cameraX));
            return;
        }
        if (i == 10) {
            int levels[] = levelRow(cameraX);
            for (int i1 = 0; i1 < levels.length / 3; i1++) {
                ensureImage(levels[i1 * 3]);
            }

            return;
        }
    }

    private static final void registerKeys() {
        addHistory(0x10000);
        addHistory(0x10007);
        addHistory(0x10001);
        addHistory(0x50020);
        addHistory(0x50023);
        addHistory(0x50024);
        addHistory(0x50025);
        addHistory(0x50026);
        addHistory(0x50027);
        addHistory(0x4004A);
        addHistory(0x4004B);
    }

    private static final void resetGame() {
        setSelected(-1);
        int i = levelIndex2;
        releaseSound(animIds[i]);
        for (int j = 30; --j >= 0;) {
            clearCell(j + 40 - 29);
        }

        unloadImage(24);
        unloadImage(25);
        unloadImage(26);
        unloadImage(27);
        unloadImage(28);
        i = 2;
        int k = counters2[i + 0];
        counters2[i + 0] = 0;
        if (k == -2) {
            clearCell(counters2[i + 12]);
        }
        clearCell(34 - 29);
        unloadImage(23);
        unloadImage(20);
        unloadImage(21);
        unloadImage(22);
        if ((k = fadeLevel) != -1) {
            imageData[0 + k * 3] = 0;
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

    private static int scaleColor(int i, int j) {
        int k = clampValue(((i >> 16) & 0xff) * j / 100, 0, 255);
        int l = clampValue(((i >> 8) & 0xff) * j / 100, 0, 255);
        int i1 = clampValue((i & 0xff) * j / 100, 0, 255);
        
        return k << 16 | l << 8 | i1;
    }
}
