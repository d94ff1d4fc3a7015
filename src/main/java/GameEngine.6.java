import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends MIDlet {
    private static short[][] shortRows;
    private static int itemHeight;
    private static int itemWidth;
    private static boolean soundOn;
    public static int score;
    public static int health;
    public static Racer[] actors;
    private static int fontId;
    public static int speed;

    private static int borderInset;
    private static int barHeight;
    private static int topMargin;
    private static int bottomMargin2;
    private static int panelWidth;
    private static int panelX;
    private static int lineHeight;
    private static int rowPadding;

    private static int[] shadeColors;
    private static int[] lineColors;
    private static int[] frameColors;

    private static final int[] actionTypes;

    private static int[] itemIds;
    private static int[] linkedIndex;
    private static int contentWidth2;

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, boolean flat) {
        // frameColors needs at least 9 entries; the flat style uses only the first and last lines.
        drawBorder(graphics, x, y, width, 1, blendColor(frameColors[0], 6324400, color));
        if (!flat) {
            drawBorder(graphics, x + 1, y + 2, width - 2, 0, blendColor(frameColors[2], 6324400, color));
            drawBorder(graphics, x, y + 3, width, 0, blendColor(frameColors[3], 6324400, color));
            // The fill height shrinks by rowPadding as well as the 7 border rows.
            fillRect(graphics, x + 1, y + 4, width - 2, height - 7 - rowPadding, blendColor(frameColors[4], 6324400, color));
            drawBorder(graphics, x, y + height - 4, width, 0, blendColor(frameColors[6], 6324400, color));
            drawBorder(graphics, x + 1, y + height - 3, width - 2, 0, blendColor(frameColors[7], 6324400, color));
        }
        drawBorder(graphics, x, y + height - 1, width, -1, blendColor(frameColors[8], 6324400, color));
    }

    private static void drawLabelPair(Graphics graphics, int x, int y, int width, String left, String right, int cell, int font) {
        // Passes align 4, so x stays the left edge and nothing is centred.
        drawTwoPartLabel(graphics, x, y, width, left, right, cell, font, 4);
    }

    // Draws "left [cell] right" vertically centred in the given height; returns the total width used.
    private static int drawTwoPartLabel(Graphics graphics, int x, int y, int width, String left, String right, int cell, int font, int align) {
        int slot;
        int slotWidth = cellWidth(slot = ensureCell(35));
        // The width parameter serves as the line height here; text and cell are centred within it.
        int slotY = y + (width - cellHeight(slot)) / 2;
        // The extra 4 covers the two 2-pixel gaps around the cell. For left 20, right 30 and cell
        // 10 it gives 64, and align 1 then shifts x left by 32.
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
        drawLabelPair(graphics, x + 2, y, height, left, right, cell, fontId);
    }

    private static void drawFramedText(Graphics graphics, int x, int y, int width, int height, String text, int color, boolean flat) {
        drawFrame(graphics, x, y, width, height, color, flat);
        drawString(fontId, graphics, text, x + width / 2, y + height / 2, 3);
    }

    private static void drawTextAt(Graphics graphics, int y, String text, int color) {
        // Colors of 65536 or more draw nothing.
        if (color < 65536) {
            drawFramedText(graphics, panelX, y, panelWidth, lineHeight, text, color, false);
        }
    }

    private static void drawPanel(int slot, Graphics graphics, int x, int y, int width, boolean singleLine, int inset) {
        // The fill spans only the middle, between the two insets plus borderInset on each side.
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
        // Only the two end segments, each inset - 1 wide, are filled; the middle is left open.
        fillRect(graphics, x + 1, y, inset - 1, barHeight, 6324400);
        fillRect(graphics, x + width - inset, y, inset - 1, barHeight, 6324400);
        if (singleLine) {
            drawLine(graphics, x, y + 1, x, y + barHeight, lineColors[1]);
            drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + barHeight, lineColors[1]);
            drawLine(graphics, x + 1, y, x + inset - 1, y, lineColors[0]);
            drawLine(graphics, x + width - inset, y, x + width - 2, y, lineColors[0]);
            // The cell order is swapped relative to drawPanel, so the corner cells face the other
            // way.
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
        // With a height of 0 or less, the body is skipped but the bars are still drawn.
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
            // barHeight 8 and contentWidth2 60, (124 - 16 - 60) / 2 = 24, which becomes 20.
            titleInset = minValue(maxValue(0, (width - 2 * barHeight - contentWidth2) / 2), 20);
        }
        // Flag 4 wins over 2, and 16 wins over 8. The top bar starts at y - barHeight + 1, so it
        // overlaps the box's top edge.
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

    private static void drawShadedBar(Graphics graphics, int x, int step, int centerY, int span, boolean solid, int color) {
        int colorA;
        int colorB;
        if (solid) {
            colorB = colorA = blendColor(shadeColors[0], 0, color);
        } else {
            colorA = blendColor(shadeColors[1], 6324400, color);
            colorB = blendColor(shadeColors[2], 6324400, color);
        }
        // Draws span/2 + 1 columns that grow by two pixels each. For span 6, offsets 0 to 3 give
        // heights 1, 3, 5, 7, and x moves on by 4 steps.
        for (int offset = 0; offset <= span / 2; offset++) {
            drawLine(graphics, x, centerY - offset, x, centerY + offset, colorA);
            if (offset > 0) {
                // The inner line is two pixels shorter, so colorA stays as a one-pixel edge above
                // and below.
                drawLine(graphics, x, centerY - offset + 1, x, centerY + offset - 1, colorB);
            }
            x += step;
        }
        if (!solid) {
            // x has already moved past the last column, so this full-height closing column sits
            // one step beyond the taper.
            drawLine(graphics, x, centerY - span / 2, x, centerY + span / 2, blendColor(shadeColors[3], 6324400, color));
        }
    }

    private static int getAvailableHeight(int index) {
        // With bottomMargin2 20 and topMargin 12 this gives 128.
        return 160 - bottomMargin2 - (0 + topMargin);
    }

    // Takes the highest free slot for the given type; returns -1 when none is free.
    private static int allocSlot(int type) {
        // Scans slots 11 down to 0, so the highest free one is taken; if the loop runs out, slot
        // ends at -1. The type must be nonzero, since 0 marks a slot as free.
        int slot = 12;
        while (--slot >= 0) {
            if (actionTypes[slot] == 0) {
                actionTypes[slot] = type;
                // A fresh slot starts with no item id.
                itemIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    private static void freeSlot(int slot) {
        // Only type 3 slots own a linked slot; that slot is freed first, then the link is set to
        // -1.
        if (actionTypes[slot] == 3) {
            int current = slot;
            if (linkedIndex[current] != -1) {
                freeSlot(linkedIndex[current]);
                linkedIndex[current] = -1;
            }
        }
        // Cleared only after any linked slot is released.
        actionTypes[slot] = 0;
    }
}
