import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends MIDlet
{
    private static final int STATIC_IMAGE = -2555936;
    private static final int FRAME_BLOB = 1397772851;

    private static GameEngine instance;

    private static int state;                  // current application state
    private static int[] frameData = new int[210]; // triplets:[type][width][height]
    private static Image[] images = new Image[70];
    // font parameters, one entry per font (three fonts) at each offset:
    //   +0:  type (0=unloaded, -1=system font, -2=bitmap font)
    //   +3:  spacing between glyphs
    //   +6:  extra line spacing
    //   +9:  baseline offset
    //   +12: sprite slot holding the glyphs
    private static int[] counters2 = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks // glyph width tables
        = new byte[3][];
    private static final byte[][] fontMetrics // char map
        = new byte[3][];
    private static String[] labels2 = null;
    private static final byte[] blob; // sound format per slot
    private static final Object[] resources; // Sound player array
    private static int currentPlayer;
    private static final short[][] shortTables;
    private static final byte[][] blobs;

    // frame set tables; indexMap holds four ints per set: header, width, height
    private static int[] indexMap;
    private static short[][] shortRows;
    private static final int[][] intTables;
    private static final Image[][] frameImages;

    private static final int[] colors;

    private static int cursorX;
    private static int[] flags;

    private static boolean paused;
    private static int levelIndex;

    private static int mode;
    private static int level;
    private static int stageCounter;

    private static final String[] labels;

    private static final boolean[] flags2;

    private static final int[] counters;
    private static int anchorX;
    private static int anchorY;
    private static int eventType;
    private static int eventArg;

    private static int fadeMode;
    private static int cursorIndex;
    private static int itemHeight;
    private static int itemWidth;  // pending sound ID
    private static boolean soundOn;

    private static boolean isLoading;
    public static int stage;

    public static int score;
    public static int health;

    public static Racer[] actors;
    private static int bonus;

    public static int speed;
    private static int[] activeIds;

    public static final void handleInput(int key)
    {
        if (state == 1)
        {
            int keyCode = key;
            int i = 9;
            while (--i >= 0)
            {
                // counters[i] is how far label i has been typed; each letter must arrive as the
                // digit of its phone key.
                char c = labels[i].charAt(counters[i]);
                // letter to the digit of its phone key
                key = c >= 87 ? 57
                      : ((c >= 80) ? 55 + (c - 80) / 4 : 50 + (c - 65) / 3);
                if (key == keyCode)
                {
                    // Once the whole label is typed its progress restarts, so the same sequence
                    // can fire again.
                    if (++counters[i] == labels[i].length())
                    {
                        counters[i] = 0;

                        if ((i) < 0)
                        {
                            flags2[i] = !flags2[i];
                            anchorX = i;
                            anchorY = 1000;
                            continue;
                        }

                        int item = i;

                        if (mode == 8 || mode == 9 || mode == 10)
                        {
                            if (stage <= 2 && item == 0)
                            {
                                resolveOrder();
                            }
                        }

                        if (mode == 8 && stage <= 2 && item == 8
                                && levelIndex == 2)
                        {
                            level = 16;
                            stageCounter = 16;
                            resolveOrder();
                        }

                        if (item == 1)
                        {
                            clearSlots();
                        }

                        else if (item == 2)
                        {
                            flags[18] = 1;
                            saveCareer();
                        }

                        else if (item == 3)
                        {
                            // Sets flags 0 to 18, all 19 entries, before saving.
                            for (int j = 19; --j >= 0;)
                            {
                                flags[j] = 1;
                            }
                            saveCareer();
                        }

                        else if (item == 4)
                        {
                            flags[0] = 1;
                            saveCareer();
                        }

                        else if (item == 5)
                        {
                            flags[1] = 1;
                            saveCareer();
                        }

                        else if (item == 6)
                        {
                            flags[2] = 1;
                            saveCareer();
                        }

                        else if (item == 7)
                        {
                            flags[17] = 1;
                            saveCareer();
                        }
                    }
                }
                else
                {
                    // Any other key restarts this label from its first letter.
                    counters[i] = 0;
                }

            }

            int keyArg = keyCode;

            // Keys reach the active item only when no event is active; -1 in activeIds means no
            // item.
            if (!isEventActive(-1))
            {
                int count = 1;
                while (--count >= 0)
                {
                    if (activeIds[0] != -1)
                    {
                        onKeyPress(activeIds[0], keyArg);
                    }
                }
            }
        }
    }

    public static final void update()
    {
        if (hasCountdown())
        {
            anchorY -= GameScreen.getFrameDelay();
        }

        if (state == 1)
        {
            if (fadeMode != 0)
            {
                cursorIndex -= GameScreen.getFrameDelay();
                // Clamping to zero lets the fade end exactly once even when the frame delay
                // overshoots.
                cursorIndex = maxValue(cursorIndex, 0);

                if (cursorIndex == 0)
                {
                    if (fadeMode == 2)
                    {
                        // fadeMode is cleared before the command runs, so a command that starts a
                        // new fade keeps it.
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




            if (itemWidth != -1)
            {
                if (itemHeight == -1 || !isLoading)
                {
                    if (soundOn)
                    {
                        playSound(loadSound(itemWidth), 1);
                    }
                }

                // The pending sound is cleared even when it was not played, so a request made
                // during loading with itemHeight set is dropped.
                itemWidth = -1;
            }
        }
    }

    public static final void dispatchKey(int key)
    {
        if (state == 1)
        {
            int keyCode = key;

            if (!isEventActive(-1))
            {
                int i = 1;

                while (--i >= 0)
                {
                    if (activeIds[0] == -1)
                    {
                        continue;
                    }

                    // Only one item is tried, and the loop stops at the first one that takes the
                    // key.
                    if (tryKeyAction(activeIds[0], keyCode))
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reorders the index array keys so values[keys[k]] rises with k; values {5, 1, 3} with keys
     * {0, 1, 2} give {1, 2, 0}. Every key must be a valid index into values.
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
        // The alpha of color1 is kept; blend is 16.16, so 0 gives color1 and 65536 gives color2,
        // and channels 0 and 255 at 32768 give 127.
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
        // Width and height are stored before the type is set to -1, so a failed decode leaves the
        // slot unmarked.
        int si = slot * 3;
        images[slot] = Image.createImage(data, 0, length);
        frameData[si + 1] = images[slot].getWidth();
        frameData[si + 2] = images[slot].getHeight();
        frameData[si + 0] = -1; // mark slot as occupied
    }

    // ═══════════════════════════════════════════════════════════
    // Allocate new image slot
    // ═══════════════════════════════════════════════════════════
    private static int allocImageSlot(int offset, byte[] templateData)
    {
        // The search starts at slot 70, so slots below 70 are never handed out here and stay for
        // ids loaded by ensureImage.
        int i = 70;

        for (int limit = frameData.length / 3; limit != i && i < limit
                && frameData[0 + i * 3] != 0;)
        {
            i++;
        }

        int slot;

        // With no free slot, both tables double and i, the old slot count, is the first new slot;
        // with 210 ints (70 slots) the tables grow to 420 ints and 140 images and slot 70 is
        // returned.
        if (i < frameData.length / 3)
        {
            slot = i;
        }
        else
        {
            int[] old = frameData;
            frameData = new int[frameData.length << 1];
            System.arraycopy(old, 0, frameData, 0,
                             Math.min(old.length, frameData.length));

            Image[] oldImages = images;
            images = new Image[images.length << 1];
            System.arraycopy(oldImages, 0, images, 0,
                             Math.min(oldImages.length, images.length));

            slot = i;
        }

        int ret = slot;

        byte[] src = templateData;

        try
        {
            InputStream stream = openResource(2);

            byte[] buffer = readAllBytes(stream);

            // copy the given bytes into the template, ending at offset 41
            int srcPos = 41 + src.length;

            for (int i3 = src.length; --i3 >= 0;)
            {
                buffer[--srcPos] = src[i3];
            }

            loadImage(slot, buffer, 0, buffer.length);
            stream.close();
        }
        catch (Exception ignored) {}

        return ret;
    }

    private static final void loadImageFromStream(int slot, int resId)
    {
        try
        {
            // The first four bytes are kept as the slot's type and then written back in front of
            // the rest, so the image decoder sees the full file.
            InputStream stream = openResource(resId);
            int classId = readInt32(stream);
            frameData[0 + slot * 3] = classId;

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
            frameData[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    private static int getImageWidth(int slot)
    {
        return frameData[1 + slot * 3];
    }

    private static int getImageHeight(int slot)
    {
        return frameData[2 + slot * 3];
    }

    private static void drawImage(int slot, Graphics g, int x, int y, int anchor)
    {
        int si = slot * 3;

        // Slots typed -1, STATIC_IMAGE or the other listed value are drawn whole; any other type
        // is drawn through drawRegion at the size stored in frameData.
        if (frameData[si + 0] != -1991225785 && frameData[si + 0] != STATIC_IMAGE
                && frameData[si + 0] != -1)
        {
            drawImageRegion(slot, g, 0, 0, frameData[si + 1],
                            frameData[si + 2], x, y, anchor);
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
        // Type 0 means empty, so an image is loaded on first use from the resource whose id equals
        // the slot.
        if (frameData[0 + slot * 3] == 0)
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
        counters2[font + 3] = charSpacing;
        counters2[font + 6] = lineSpacing;
        // The baseline offset is always 0 here, whatever is passed in.
        counters2[font + 9] = 0;

        dataBlocks[font] = widthTable;
        fontMetrics[font] = charMap;
        int imgSlot;
        // Glyph sheets 29 to 31 go to sprite slots 0 to 2. The type is set last, so a failure
        // before it leaves the font at 0 and loadFont tries again.
        loadSprite(imgSlot = resId - 29, resId);
        counters2[font + 12] = imgSlot;
        counters2[font + 0] = -2; // type: custom bitmap font
    }

    private static final int getSpaceWidth(int slot)
    {
        if (counters2[slot + 0] == -2)
        {
            return cellWidth(counters2[slot + 12]);
        }
        return 0;
    }

    public static final int getStringWidth(int font, String s)
    {
        if (counters2[font + 0] == -1)
        {
            return fonts[font].stringWidth(s);
        }

        int width = 0;

        if (dataBlocks[font] == null)
        {
            // Without a width table every character takes the full cell width and no spacing.
            width = s.length() * getSpaceWidth(font);
        }
        else
        {
            // A mapped string spans its glyph widths plus one spacing between each pair; widths 5
            // and 6 with spacing 1 give 12. An empty string gives minus one spacing.
            width = (s.length() - 1) * counters2[font + 3];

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
        if (counters2[slot + 0] == -1)
        {
            return fonts[slot].charWidth(ch);
        }

        if (dataBlocks[slot] == null)
        {
            return getSpaceWidth(slot);
        }

        int idx = getGlyphIndex(slot, ch);

        if (idx != -1)
        {
            // Characters with no glyph measure 0 and are skipped when drawn.
            return dataBlocks[slot][idx];
        }
        return 0;
    }

    private static int getFontHeight(int font)
    {
        if (counters2[font + 0] == -1)
        {
            return fonts[font].getHeight();
        }

        if (counters2[font + 0] == -2)
        {
            return cellHeight(counters2[font + 12]);
        }
        return 0;
    }

    private static int getFontLineHeight(int font)
    {
        // Fonts 74 and 75 pass -1 as line spacing, so their lines step one pixel less than the
        // cell height.
        return getFontHeight(font) + counters2[font + 6];
    }

    public static final int getFontSpacing(int slot)
    {
        return counters2[slot + 3];
    }

    private static final int getGlyphIndex(int font, char ch)
    {
        // Glyphs are counted from the space character, so with no map 'A' is glyph 33; a map byte
        // is read unsigned, so one map holds up to 256 glyph numbers.
        int adjusted = ch - 32;

        if (fontMetrics[font] != null)
        {
            if (adjusted < 0 || adjusted >= (fontMetrics[font]).length)
            {
                return -1;
            }
            return fontMetrics[font][adjusted] & 0xFF;
        }
        if (adjusted >= 0)
        {
            return adjusted;
        }
        return -1;
    }

    public static final void drawString(int font, Graphics g, String s, int x, int y, int anchor)
    {
        // Anchor bits follow the Graphics constants; the text is moved so each glyph can be drawn
        // from its top-left corner.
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
            y -= counters2[font + 9];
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
                if (counters2[font + 0] == -2) // custom bitmap font
                {
                    drawCell(counters2[font + 12], g, glyphIndex, x, y);
                    x += getCharWidth(font, ch) + counters2[font + 3];
                }
                else
                {
                    drawFrame(counters2[font + 12], g, glyphIndex, x, y);
                    x += counters2[font + 3];

                    if (dataBlocks[font] == null)
                    {
                        x += getSpaceWidth(font);
                    }
                    else
                    {
                        x += dataBlocks[font][glyphIndex];
                    }
                }
            }
        }
    }

    public static final int loadFont(int fontId)
    {
        // Font ids 74 to 76 map to font indexes 0 to 2.
        int fontIdx = fontId - 74;

        if (counters2[fontIdx + 0] == 0)
        {
            int resId = fontId;

            try
            {
                InputStream stream;

                // A bitmap font is built only when openResource returns null for the id; a
                // returned stream is just closed and the font stays at type 0.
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
        // At end of stream read() returns -1, which the mask turns into 0xFF, so a short stream
        // yields 0xFF bytes instead of an exception.
        return (stream.read() & 0xFF) << 24
               | (stream.read() & 0xFF) << 16
               | (stream.read() & 0xFF) << 8
               | (stream.read() & 0xFF);
    }

    public static final String getString(int index)
    {
        return labels2[index];
    }

    // ═══════════════════════════════════════════════════════════
    // END Font functions
    // ═══════════════════════════════════════════════════════════

    // ═══════════════════════════════════════════════════════════
    // Fixed-point math (16.16)
    // ═══════════════════════════════════════════════════════════
    public static final int fixedMul(int a, int b)
    {
        // The long product keeps the full 64 bits before the shift; 1.5 (0x18000) times 2.0
        // (0x20000) gives 3.0 (0x30000).
        return (int) ((long) a * (long) b >> 16);
    }

    private static int fixedSquare(int a)
    {
        return (int) ((long) a * (long) a >> 16);
    }

    public static final int fixedDiv(int a, int b)
    {
        // A zero divisor throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int lerp(int a, int b, int t)
    {
        return a + (int) ((long) (b - a) * (long) t >> 16);
    }

    // ═══════════════════════════════════════════════════════════
    // Sound
    // ═══════════════════════════════════════════════════════════
    private static final void createPlayer(int slot, int resId, String contentType)
    {
        try
        {
            Player player = Manager.createPlayer(openResource(resId), contentType);
            resources[slot] = player;
        }
        catch (Exception ignored) {}
    }

    private static void playSound(int slot, int loopCount)
    {
        try
        {
            // currentPlayer only records the last slot started; switching to another slot does not
            // stop the one playing before.
            if (currentPlayer >= 0 && resources[currentPlayer] != null
                    && slot != currentPlayer)
            {
                currentPlayer = -1;
            }

            // The player is stopped before its loop count is set, because MMAPI rejects
            // setLoopCount on a started Player; any failure here is swallowed so playback is still
            // attempted.
            try
            {
                ((Player) resources[slot]).stop();
            }
            catch (Exception ignored) {}

            try
            {
                ((Player) resources[slot]).setLoopCount(loopCount);
            }
            catch (Exception ignored) {}

            ((Player) resources[slot]).start();
            currentPlayer = slot;
        }
        catch (Exception ignored) {}
    }

    private static void stopSound(int slot)
    {
        if (resources[slot] != null)
        {
            try
            {
                ((Player) resources[slot]).stop();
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
        int i = 6;
        while (--i >= 0)
        {
            stopSound(i);
        }
    }

    private static int loadSound(int soundId)
    {
        // Sound ids start at 77, so ids 77 to 82 use slots 0 to 5, the range stopAllSounds covers.
        int slot = soundId - 77;

        if (blob[slot] == 0)
        {
            try
            {
                InputStream stream = openResource(soundId);
                // the file's header decides the player type
                int magic = new DataInputStream(stream).readInt();
                int format = magic == 1297377380 ? 1
                             : magic == 1380533830 ? 4
                             : magic == 589381965 ? 6 : 0;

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

                // The format is stored even when unrecognised; 0 means "not loaded", so an unknown
                // header or a failed read is tried again on the next call.
                blob[slot] = (byte) format;
            }
            catch (Exception ignored) {}
        }
        return slot;
    }

    private static void unloadSound(int soundId)
    {
        int slot = soundId - 77;

        if (resources[slot] != null)
        {
            try
            {
                Player player = (Player) resources[slot];
                player.stop();
                // The Player is stopped, deallocated and then closed; clearing both entries
                // afterwards makes loadSound build it again.
                player.deallocate();
                player.close();
            }
            catch (Exception ignored) {}
        }

        resources[slot] = null;
        blob[slot] = 0;
    }

    // ═══════════════════════════════════════════════════════════
    // Data tables
    // ═══════════════════════════════════════════════════════════
    private static int loadTable(int resId)
    {
        // Table ids start at 74, and a non-null table is never read again.
        int slot = resId - 74;

        if (shortTables[slot] == null)
        {
            try
            {
                InputStream stream = openResource(resId);
                DataInputStream data = new DataInputStream(stream);
                // The first count is a number of pairs, so a header of 3 and 10 reads 6 shorts and
                // then 10 bytes. Values over 32767 wrap negative when stored as short.
                shortTables[slot] = new short[data.readUnsignedShort() << 1];
                blobs[slot] = new byte[data.readUnsignedShort()];

                for (int i = 0; i < shortTables[slot].length; i++)
                {
                    shortTables[slot][i] = (short) data.readUnsignedShort();
                }

                data.readFully(blobs[slot]);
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
        // so frame k always sits at row k * 4 of shortRows.
        int imageCount = frameImages[set] != null ? frameImages[set].length : 0;
        int rectCount = shortRows[set] != null ? shortRows[set].length : 0;
        int chunkCount = intTables[set] != null ? intTables[set].length : 0;

        if (frameImages[set] == null)
        {
            frameImages[set] = new Image[count];
            shortRows[set] = new short[count << 2];
            intTables[set] = new int[1];
        }
        else
        {
            Image[] newImages = new Image[imageCount + count];
            System.arraycopy(frameImages[set], 0, newImages, 0, imageCount);
            frameImages[set] = newImages;

            short[] newRows = new short[rectCount + (count << 2)];
            System.arraycopy(shortRows[set], 0, newRows, 0, rectCount);
            shortRows[set] = newRows;

            int[] newChunks = new int[chunkCount + 1];
            System.arraycopy(intTables[set], 0, newChunks, 0, chunkCount);
            intTables[set] = newChunks;
        }

        // One int header is kept per chunk, in the order the chunks were read.
        intTables[set][chunkCount] = stream.readInt();

        // each frame: [width][height][offsetX][offsetY]
        for (int i = 0; i < count; i++)
        {
            // The offsets are signed bytes, so they range from -128 to 127; width and height are
            // filled below from the decoded image.
            shortRows[set][rectCount + (i << 2) + 2] = (short) stream.readByte();
            shortRows[set][rectCount + (i << 2) + 3] = (short) stream.readByte();

            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            frameImages[set][imageCount + i] = Image.createImage(data, 0, data.length);

            shortRows[set][rectCount + (i << 2)]
                = (short) frameImages[set][imageCount + i].getWidth();
            shortRows[set][rectCount + (i << 2) + 1]
                = (short) frameImages[set][imageCount + i].getHeight();
        }
    }

    private static void drawFrame(int set, Graphics g, int frame, int x, int y)
    {
        // Frame blob sets are drawn without a transform, top-left at the point minus the frame
        // offset; 20 is TOP | LEFT.
        if (indexMap[0 + (set << 2)] == FRAME_BLOB)
        {
            int left = x - shortRows[set][(frame << 2) + 2];
            int top = y - shortRows[set][(frame << 2) + 3];
            g.drawImage(frameImages[set][frame], left, top, 20);
            return;
        }

        drawFrameTransformed(set, g, frame, x, y, 0);
    }

    /**
     * Transform values follow the Sprite TRANS_ constants. Offsets are measured from the set's
     * bounding box, so on a mirrored axis the offset is taken from the far edge: set width 32,
     * frame width 20, offsetX 4 and transform 2 give dx = -(32 - 20 + 4) = -16, drawing at x + 16.
     */
    private static void drawFrameTransformed(int set, Graphics g, int frame,
                                             int x, int y, int transform)
    {
        short offsetX = shortRows[set][(frame << 2) + 2];
        short offsetY = shortRows[set][(frame << 2) + 3];

        int dx;
        switch (transform)
        {
            case 2:
            case 3:
                dx = -(indexMap[1 + (set << 2)] - shortRows[set][frame << 2] + offsetX);
                break;
            case 4:
            case 6:
                dx = offsetY;
                break;
            case 5:
            case 7:
                dx = -(indexMap[2 + (set << 2)] - shortRows[set][(frame << 2) + 1] + offsetY);
                break;
            default:
                dx = offsetX;
                break;
        }

        // For transforms 4 to 7 the axes swap, so the x shift comes from the Y offset or set
        // height and the y shift from the X side.
        int left = x - dx;

        int dy;
        switch (transform)
        {
            case 1:
            case 3:
                dy = -(indexMap[2 + (set << 2)] - shortRows[set][(frame << 2) + 1] + offsetY);
                break;
            case 4:
            case 5:
                dy = offsetX;
                break;
            case 6:
            case 7:
                dy = -(indexMap[1 + (set << 2)] - shortRows[set][frame << 2] + offsetX);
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
        return indexMap[1 + (set << 2)];
    }

    private static int getFrameSetHeight(int set)
    {
        return indexMap[2 + (set << 2)];
    }

    private static int loadFrameSet(int resId)
    {
        // Frame set ids start at 72, and each set owns four ints in indexMap from set * 4.
        int set = resId - 72;

        if (indexMap[0 + (set << 2)] == 0)
        {
            try
            {
                InputStream stream = openResource(resId);
                indexMap[0 + (set << 2)] = readInt32(stream);

                if (indexMap[0 + (set << 2)] == FRAME_BLOB)
                {
                    DataInputStream data = new DataInputStream(stream);
                    int framesPerChunk = data.readUnsignedShort();
                    indexMap[1 + (set << 2)] = data.readUnsignedShort();
                    indexMap[2 + (set << 2)] = data.readUnsignedShort();

                    // Chunks are read while each one starts with the marker int; any other int
                    // ends the set, and an end of stream there also ends loading, keeping the
                    // chunks already read.
                    while (data.readInt() == 1178878292)
                    {
                        readFrameChunk(set, data, framesPerChunk);
                    }
                }

                stream.close();
            }
            catch (Exception ignored) {}
        }
        return set;
    }

}
