import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends MIDlet {

    private static GameEngine instance;

    private static int state;
    private static int[] info = new int[210];
    private static Image[] images = new Image[70];
    private static final byte[][] fontMetrics = new byte[3][];
    private static final Object[] resources;
    private static final int[][] intTables;
    private static final Image[][] frameImages;
    private static int[] camera;
    private static int[] cellWidths;
    private static final int[] colors;
    private static final int[][] cellCounts;
    private static int[] flags;
    private static int[] laneWidths;
    private static Racer[] actorsA, actorsB;
    private static int[] order;
    private static int focusIndex;
    private static final String[] labels;
    private static final boolean[] flags2;
    private static final int[] counters;
    private static int anchorX, anchorY;
    private static int itemHeight, itemWidth;
    private static boolean soundOn;
    private static final int[] colors2;
    private static int fadeLevel;
    private static int delay;
    private static int[] edgeX;
    private static int[] animOffsets;
    public static int stage;
    public static int score;
    public static Racer[] actors;
    private static int contentWidth, lastIndex;
    public static int speed;
    private static int barHeight;
    private static int topMargin, bottomMargin, borderWidth;
    private static int bottomMargin2;
    private static int panelRows;
    private static int panelWidth, panelX;
    private static int lineHeight;
    private static int[] frameColors;
    private static int[] itemIds;
    private static boolean hasSubtitle;
    private static String[] itemTexts;
    private static String[] itemHints;
    private static boolean[] enabledFlags;
    private static int[] itemIds2;
    private static int[] itemIcons;
    // scrollPos is 16.16 fixed point
    private static int cursorIndex2, scrollPos;
    private static int visibleRows;
    private static String message;
    private static String messageFont;
    private static int messageColor;
    private static int[][] optionTable;
    private static int[] linkedIndex;
    private static final int[] headerIcons;
    private static final int fontSize;
    private static final int fontStyle, fontFace;
    private static int columnIndex, scrollRow, scrollFixed;
    private static int maxDelta, columnCount, maxSpeed;
    private static int[] columnAlign;
    private static int[] columnX;
    private static int[] columnWidths;
    private static String[] columnTitles;
    private static String[][] cellTexts;
    private static int[] markFlags;
    private static int[][] cellStyles;
    private static boolean needsLayout;
    private static int tableHeight, totalWidth, clipY, clipHeight;
    private static boolean truncateLabels;
    private static String[] pageTitles;
    private static String[] pageBodies;
    private static int pageIndex;
    private static int scrollTarget, scrollCurrent, pageHeaderStyle;
    private static boolean hasScrollbar;
    private static int bodyHeight;
    private static int pageMode;
    private static int inputMaxLen;
    private static StringBuffer inputBuffer;
    private static int caretPosition, holdTime;
    private static String inputHint;

    private static void layoutRows(boolean z) {
        hasSubtitle = z;
        int availableHeight = getAvailableHeight(12) - 10;
        if (hasSubtitle) {
            availableHeight = (availableHeight - getImageHeight(ensureImage(1))) - 5;
        }
        // Rows are lineHeight tall with a 2-pixel gap between them but none after the last, hence
        // the +2. For example, 58 pixels with lineHeight 10 gives 60/12 = 5 rows.
        visibleRows = (availableHeight + 2) / (lineHeight + 2);
    }

    private static int visibleRowCount() {
        return minValue(itemIds2.length, visibleRows);
    }

    private static void initList(int i, String[] strArr, int[] iArr) {
        // Every item starts enabled.
        boolean[] zArr = new boolean[strArr.length];
        int length = strArr.length;
        while (true) {
            length--;
            if (length < 0) {
                initListSelectable(i, strArr, iArr, zArr);
                return;
            }
            zArr[length] = true;
        }
    }

    private static void initListSelectable(int i, String[] strArr, int[] iArr, boolean[] zArr) {
        initListFull(i, strArr, iArr, zArr, null, null);
    }

    private static void initListFull(int i, String[] strArr, int[] iArr, boolean[] zArr, String[] strArr2, int[] iArr2) {
        itemTexts = strArr;
        itemIds2 = iArr;
        enabledFlags = zArr;
        itemHints = strArr2;
        itemIcons = iArr2;
        cursorIndex2 = 0;
        scrollPos = scrollOffsetFor(i);
    }

    private static void setFirstVisible(int i, int i2) {
        cursorIndex2 = i2;
        scrollPos = scrollOffsetFor(i);
    }

    private static int scrollRange() {
        return wrapPositive(cursorIndex2, 0, itemIds2.length);
    }

    private static void paintList(int i, Graphics graphics) {
        int scroll = scrollPos;
        int firstRow = scroll >> 16;
        // With three or more visible rows the selection is held on the second or third visible
        // row, matching scrollOffsetFor, which places the cursor one row below the top.
        int selected = clampValue(cursorIndex2, visibleRowCount() < 3 ? firstRow : firstRow + 1, firstRow + 2);
        int subtitleImage = ensureImage(1);
        int panelTop = 0 + topMargin;
        int contentHeight = getAvailableHeight(12);
        int panelY = panelTop + computeNeedle(panelTop + contentHeight, eventProgressFor(2));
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
        int rowCount = minValue(itemIds2.length, visibleRows);
        int rowsHeight = rowCount * (lineHeight + 2) - 2;
        // The block of rows is centred vertically in the space left under the optional subtitle.
        int rowsTop = listTop + (listHeight - rowsHeight) / 2;
        // The fractional part of scroll (16.16, 65536 per row) is scaled by the row pitch; at 1.5
        // rows with lineHeight 10 the rows shift up 32768*12>>16 = 6 pixels.
        int scrollPixels = wrapPositive(scroll, 0, 65536) * (lineHeight + 2) >> 16;
        // slide stays 0 during the first half of the event and reaches 65536 at its end. fade
        // (above) saturates at the halfway point, so the rows finish fading before the panel
        // starts splitting.
        int slide = maxValue(2 * eventProgressFor(4) - 65536, 0);
        int selectedY = rowsTop - scrollPixels + (selected - firstRow) * (lineHeight + 2);
        int topOffset = computeNeedle(selectedY + barHeight, slide);
        int bottomOffset = computeNeedle(selectedY + lineHeight - panelY, slide);
        // the panel is split around the selected row
        fillRect(graphics, 2, panelY + topOffset, 124, selectedY - panelY + 2, 20, true);
        drawWindow(graphics, 2, selectedY + lineHeight + bottomOffset - 1, 124, panelY + contentHeight - (selectedY + lineHeight + bottomOffset) + 1, 12);
        graphics.setClip(0, panelY + 5 + topOffset, 128, innerHeight);
        if (hasSubtitle) {
            drawImageAt(subtitleImage, graphics, 64, innerTop + topOffset + 5, 17);
        }
        // Partially scrolled rows are cut at the list bounds.
        graphics.setClip(0, rowsTop, 128, rowsHeight);
        int rowY = rowsTop - scrollPixels;
        // One row more than fits is drawn so the row sliding in during a fractional scroll is not
        // left blank.
        for (int row = firstRow; row < firstRow + rowCount + 1; row++) {
            // row can run past the item count; wrapPositive maps it back into a valid item index.
            int index = wrapPositive(row, 0, itemIds2.length);
            if (itemIcons == null) {
                String text = itemTexts[index];
                if (row == selected) {
                    // Once fade reaches 65536 these rows are no longer drawn. Only enabled plain
                    // rows still go through drawTextAt.
                    if (fade < 65536) {
                        drawString(loadFont(75), graphics, text, panelX + panelWidth / 2, rowY + lineHeight / 2, 3);
                    }
                } else if (enabledFlags[index]) {
                    drawTextAt(graphics, rowY, text, fade);
                } else if (fade < 65536) {
                    drawItemLabel(graphics, panelX, rowY, panelWidth, lineHeight, text, fade, true);
                }
            } else {
                String hint = itemHints[index];
                String text = itemTexts[index];
                int icon = itemIcons[index];
                if (row == selected) {
                    if (fade < 65536) {
                        drawLabelPair(graphics, panelX + 2, rowY, lineHeight, hint, text, icon, loadFont(75));
                    }
                } else if (enabledFlags[index]) {
                    if (fade < 65536) {
                        drawFramedLabelPair(graphics, panelX, rowY, panelWidth, lineHeight, hint, text, fade, icon, false);
                    }
                } else if (fade < 65536) {
                    drawFramedLabelPair(graphics, panelX, rowY, panelWidth, lineHeight, hint, text, fade, icon, true);
                }
            }
            rowY += lineHeight + 2;
        }
        // The full 128x160 clip is restored for later drawing.
        graphics.setClip(0, 0, 128, 160);
        drawFrame(graphics, itemIds2[wrapPositive(selected, 0, itemIds2.length)], 4);
    }

    private static boolean handleFire(int i, int i2) {
        // Only i2 == 0 acts. Anything else returns false so the caller can handle it.
        if (i2 != 0) {
            return false;
        }
        setItemValue(i, itemIds2[wrapPositive(cursorIndex2, 0, itemIds2.length)]);
        return true;
    }

    private static int scrollOffsetFor(int i) {
        // The argument is not used; only the cursor decides the offset.
        return visibleRowCount() < 3 ? cursorIndex2 << 16 : (cursorIndex2 - 1) << 16;
    }

    private static int addOption(int i, String str, String str2, int i2) {
        int allocSlot = allocSlot(3);
        int[] iArr = optionTable[allocSlot];
        optionTable[allocSlot][1] = -1;
        iArr[0] = -1;
        linkedIndex[allocSlot] = -1;
        message = str;
        messageFont = str2;
        messageColor = i2;
        itemIds[allocSlot] = i;
        return allocSlot;
    }

    private static boolean handleOption(int i, int i2) {
        // While isEventActive(-1) holds, keys are swallowed. This always returns true, so the key
        // never falls through to another handler.
        if (!isEventActive(-1)) {
            // A linked slot gets the key first. Only if it does not consume the key is this
            // option's own target used.
            if (linkedIndex[i] != -1 && tryKeyAction(linkedIndex[i], i2)) {
                return true;
            }
            // -1 marks a key with no target. addOption sets entries 0 and 1 to it.
            if (optionTable[i][i2] != -1) {
                setItemValue(i, optionTable[i][i2]);
            }
        }
        return true;
    }

    private static void setOptionValue(int i, int i2, int i3) {
        optionTable[i][i2] = i3;
    }

    private static void setOptionTarget(int i, int i2) {
        if (linkedIndex[i] != -1) {
            // The option owns its linked slot, so the old one is freed before being replaced.
            freeSlot(linkedIndex[i]);
            linkedIndex[i] = -1;
        }
        linkedIndex[i] = i2;
    }

    private static int initTable(int i) {
        columnCount = i;
        maxSpeed = 0;
        columnX = new int[i];
        columnWidths = new int[i];
        columnAlign = new int[i];
        columnTitles = new String[i];
        needsLayout = true;
        columnIndex = 0;
        tableHeight = 44;
        return allocSlot(7);
    }

    /**
     * Must follow initTable, since rows are sized by columnCount.
     */
    private static void allocTableRows(int i) {
        maxSpeed = i;
        cellTexts = new String[i][columnCount];
        cellStyles = new int[i][columnCount];
        markFlags = new int[i];
    }

    private static void setCellText(int i, int i2, String str, int i3) {
        cellTexts[i][i2] = str;
        // Cells set here never get an icon style; the style argument is ignored.
        cellStyles[i][i2] = -1;
        needsLayout = true;
    }

    private static void setColumnTitle(int i, String str, int i2) {
        columnAlign[i] = i2;
        columnTitles[i] = str;
    }

    private static final int cellRowHeight() {
        return maxValue(getFontHeight(loadFont(headerIcons[0])), fontFace);
    }

    private static final int tableBodyHeight() {
        // This is a width, not a height: 100 pixels when rows overflow, leaving room for the
        // 4-pixel scrollbar, otherwise 104.
        return ((maxSpeed > maxDelta ? 108 : 112) - 4) - 4;
    }

    private static final void layoutTable() {
        int cellRowHeight = cellRowHeight() + 1;
        int i = 0;
        // The rows that fit are the space left after padding, the bar and the header row, divided
        // by the cell row pitch.
        maxDelta = ((getAvailableHeight(tableHeight) - 10) - barHeight - (lineHeight + 2)) / cellRowHeight;
        // maxDelta must be set first, because tableBodyHeight reads it to pick the narrower width
        // when a scrollbar is needed.
        int tableBodyHeight = tableBodyHeight();
        int loadFont = loadFont(headerIcons[0]);
        int i2 = 0;
        while (i2 < columnCount) {
            // Each width has 2 pixels of padding on each side. Styled cells below also add the
            // icon width fontStyle plus a 2-pixel gap.
            columnWidths[i2] = (2 * 2) + getStringWidth(loadFont, columnTitles[i2]);
            for (int i3 = i; i3 < maxSpeed; i3++) {
                if (cellTexts[i3][i2] != null) {
                    if (cellStyles[i3][i2] == -1) {
                        columnWidths[i2] = Math.max(columnWidths[i2], 4 + getStringWidth(loadFont, cellTexts[i3][i2]));
                    } else {
                        columnWidths[i2] = Math.max(columnWidths[i2], (4 + getStringWidth(loadFont, cellTexts[i3][i2])) + fontStyle + 2);
                    }
                }
            }
            i2++;
            i = 0;
        }
        totalWidth = 0;
        for (int i4 = columnCount - 1; i4 >= 0; i4--) {
            totalWidth += columnWidths[i4];
        }
        // the second column absorbs the remaining width
        truncateLabels = false;
        if (columnCount > 1) {
            int i5 = columnWidths[1];
            // The second column takes the difference between the natural sum and the fixed width,
            // so it may shrink. If it shrinks, truncateLabels makes drawLabel drop numbered
            // prefixes.
            columnWidths[1] = columnWidths[1] + (tableBodyHeight - totalWidth);
            if (i5 > columnWidths[1]) {
                truncateLabels = true;
            }
            // With a single column, totalWidth stays the natural sum of widths.
            totalWidth = tableBodyHeight;
        }
        columnX[0] = 0;
        for (int i6 = 1; i6 < columnCount; i6++) {
            columnX[i6] = columnX[i6 - 1] + columnWidths[i6 - 1];
        }
        needsLayout = false;
    }

    private static final void drawLabel(Graphics graphics, String str, int i, int i2, int i3, int i4, int i5, int i6, int i7, boolean z) {
        int stringWidth;
        int i8 = i2;
        // Flag 8 right-aligns the text 2 pixels inside the cell and keeps the icon to its left.
        if ((i5 & 8) != 0) {
            stringWidth = ((i + i3) - 2) - getStringWidth(i6, str);
            if (i7 != -1) {
                stringWidth -= fontStyle + 2;
            }
        } else {
            stringWidth = i + 2;
        }
        if (i7 != -1) {
            // The icon is centred vertically in the row.
            drawCell(fontSize, graphics, i7, stringWidth, i2 + ((i4 - fontFace) / 2));
            stringWidth += fontStyle + 2;
        }
        if (z) {
            graphics.setClip(i, clipY, i3, clipHeight);
        }
        // drop a numbered prefix like "1. " when the column is too narrow
        if (truncateLabels && str.length() > 3 && str.charAt(1) == '.') {
            str = str.substring(3, str.length());
        }
        drawString(i6, graphics, str, stringWidth, i8, 20);
    }

    private static void paintTable(int i, Graphics graphics) {
        Graphics graphics2;
        if (needsLayout) {
            layoutTable();
        }
        int i2 = 0 + topMargin;
        int availableHeight = getAvailableHeight(tableHeight);
        int computeNeedle = i2 + computeNeedle(i2 + availableHeight + barHeight, eventProgressFor(2));
        fillRect(graphics, 2, computeNeedle, 124, availableHeight, tableHeight, true);
        int i3 = computeNeedle + 5;
        int i4 = i3 + 2;
        int cellRowHeight = cellRowHeight();
        int i5 = totalWidth + (2 * 2);
        drawBox(graphics, 2 * 4, i3, i5, lineHeight, eventProgressFor(8), false);
        for (int i6 = 0; i6 < columnCount; i6++) {
            drawLabel(graphics, columnTitles[i6], (2 * 5) + columnX[i6], i4, columnWidths[i6], cellRowHeight, columnAlign[i6], loadFont(headerIcons[0]), -1, false);
        }
        int i7 = i3 + (lineHeight + 2);
        int i8 = i7 + 2;
        int min = ((cellRowHeight + 1) * Math.min(maxSpeed, maxDelta)) + 4;
        int fade = eventProgressFor(8);
        drawBox(graphics, 4 * 2, i7, i5, min, fade, false);
        int lineColor = blendColor(frameColors[9], 6324400, fade);
        drawColoredLine(graphics, 8, i7 + 2, 8, (i7 + min) - 4, lineColor);
        drawColoredLine(graphics, i5 + 8 - 1, i7 + 2, i5 + 8 - 1, (i7 + min) - 4, lineColor);
        graphics.setClip((3 * 2) + 4, i8, tableBodyHeight(), maxDelta * (cellRowHeight() + 1));
        // Kept so drawLabel can re-clip each cell to its own column inside the body area.
        clipY = i8;
        clipHeight = maxDelta * (cellRowHeight() + 1);
        int i9 = i8;
        Graphics graphics3 = graphics;
        int cellRowHeight2 = cellRowHeight();
        int i10 = scrollFixed >> 16;
        // maxDelta+1 rows cover a partially scrolled row, capped at the real row count.
        int min2 = Math.min(maxSpeed, i10 + maxDelta + 1);
        // The whole row set moves up by the fractional part of scrollFixed, so scrolling is smooth
        // between rows.
        int i11 = i9 - (((scrollFixed & 65535) * (cellRowHeight2 + 1)) >> 16);
        for (int i12 = i10; i12 < min2; i12++) {
            // markFlags picks the font for each row from headerIcons; 0 is the default header
            // font.
            int loadFont = loadFont(headerIcons[markFlags[i12]]);
            for (int i13 = 0; i13 < columnCount; i13++) {
                int i14 = (3 * 2) + 4 + columnX[i13];
                int i15 = columnWidths[i13];
                if (cellTexts[i12][i13] != null) {
                    graphics2 = graphics3;
                    drawLabel(graphics2, cellTexts[i12][i13], i14, i11, i15, cellRowHeight2, columnAlign[i13], loadFont, cellStyles[i12][i13], true);
                } else {
                    graphics2 = graphics3;
                }
                graphics3 = graphics2;
            }
            i11 += cellRowHeight2 + 1;
        }
        graphics.setClip(0, 0, 128, 160);
        if (maxSpeed > maxDelta) {
            // Both bounds are 16.16 fractions of all rows. With 10 rows, 4 visible and scrollFixed
            // at row 2, the bar spans 13107 to 39321, which is 0.2 to 0.6.
            drawProgressBar(graphics, 122, i7, 4, min, scrollFixed / maxSpeed, (scrollFixed + (maxDelta << 16)) / maxSpeed);
        }
    }

    private static void scrollTableTo(int i) {
        if (needsLayout) {
            // maxDelta comes from layout, so a pending layout must run before clamping.
            layoutTable();
        }
        // The target row is put in the middle of the view, clamped so the view never runs past
        // either end. With 20 rows and 5 visible, row 18 gives 16, which is clamped to 15.
        int clampValue = clampValue(i - (maxDelta / 2), 0, Math.max(maxSpeed - maxDelta, 0));
        scrollRow = clampValue;
        scrollFixed = clampValue << 16;
    }

    private static int initPages(String[] strArr, String[] strArr2, int i, int i2) {
        int allocSlot = allocSlot(6);
        pageTitles = strArr;
        pageBodies = strArr2;
        pageHeaderStyle = i;
        pageMode = i2;
        showPage(0);
        switch (pageMode) {
            case 0:
                bodyHeight = 44;
                break;
            case 1:
                bodyHeight = 8;
                break;
            case 2:
                bodyHeight = 8;
                break;
        }
        return allocSlot;
    }

    private static void showPage(int i) {
        int i2 = (pageTitles == null || pageTitles.length <= 1) ? 0 : 1;
        pageIndex = i;
        scrollCurrent = 0;
        scrollTarget = 0;
        // A page-switch header line is only present when there are two or more pages, and its
        // height is taken from the text area.
        int textHeight = ((pageMode == 2 ? (160 - bottomMargin2) - bottomMargin : getAvailableHeight(bodyHeight)) - 10) - (i2 != 0 ? lineHeight + 2 : 0);
        setTextBlock(pageBodies[i], 112, textHeight, pageHeaderStyle);
        hasScrollbar = getVisibleLines() < getTotalLines();
        if (hasScrollbar) {
            // narrower text leaves room for the scrollbar
            setTextBlock(pageBodies[i], 108, textHeight, pageHeaderStyle);
        }
    }

    private static void paintPage(Graphics graphics) {
        if (pageMode == 1) {
            int i = contentWidth + 5 + 5;
            int i2 = 0 + ((panelRows - i) / 2);
            int computeNeedle = i2 + computeNeedle(i2 + i + barHeight, eventProgressFor(2));
            fillRect(graphics, 2, computeNeedle, 124, i, bodyHeight, true);
            lastIndex = scrollCurrent;
            drawTextBlock(graphics, (0 + 2) * 4, computeNeedle + 5, false);
            return;
        }
        int i3;
        int i4;
        if (pageMode == 0) {
            i3 = 0 + topMargin;
            i4 = getAvailableHeight(bodyHeight);
        } else {
            i4 = contentWidth + 5 + 5 + barHeight;
            i3 = (160 - bottomMargin2) - i4;
            fillColorRect(graphics, 2, i3 + 1, 124, i4 + bottomMargin2 - borderWidth - 1, 1776411);
        }
        int computeNeedle2 = i3 + computeNeedle(i3 + i4 + barHeight, eventProgressFor(2));
        drawWindow(graphics, 2, computeNeedle2, 124, i4, bodyHeight);
        int i5 = computeNeedle2 + 5;
        int i6 = i4 - (5 * 2);
        if (hasScrollbar) {
            drawProgressBar(graphics, 122, i5, 4, i6, fixedDiv(scrollTarget, getTotalLines()), fixedDiv(scrollTarget + getVisibleLines(), getTotalLines()));
        }
        if (pageTitles != null && pageTitles.length > 1) {
            // The page number is shown 1-based.
            drawTextAt(graphics, i5, "< " + pageTitles[pageIndex] + " " + (pageIndex + 1) + "/" + pageTitles.length + " >", eventProgressFor(8));
            i5 += lineHeight + 2;
            i6 -= lineHeight + 2;
            drawFrame(graphics, 0, 4);
        }
        lastIndex = scrollCurrent;
        drawTextBlock(graphics, (0 + 2) * 4, i5 + ((i6 - contentWidth) / 2), true);
    }

    private static void updateScroll() {
        // A new key step is taken only after the previous scroll has finished animating. The
        // target stays within 0 to totalLines minus visibleLines.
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

    private static int initInput(int i, String str, int i2, String str2) {
        int allocSlot = allocSlot(4);
        // The length limit is always 7, whatever the arguments.
        inputMaxLen = 7;
        inputBuffer = new StringBuffer(str);
        // The caret starts after the initial text.
        caretPosition = inputBuffer.length();
        holdTime = 0;
        itemIds[allocSlot] = i2;
        inputHint = str2;
        return allocSlot;
    }

    /**
     * Text after the caret is always cut off. When the caret is at the end it first steps back
     * one, so the last character goes. On an empty buffer nothing changes.
     */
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

}
