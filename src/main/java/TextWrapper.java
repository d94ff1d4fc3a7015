/*
 * Lays out and draws text that may hold inline colour tags, written as "<c", a digit and one more
 * character. wrapText splits on newlines and greedily packs each line's words into a pixel width
 * measured with the tags stripped, so tags take no space. getTagColors works out the colour in
 * effect at the start of each wrapped line. drawText draws one line segment by segment, switching
 * colour at each tag. The shared tagColor field carries the current colour between these calls.
 */
import javax.microedition.lcdui.Graphics;

abstract class TextWrapper
{
    //#mark  game text
    private static int tagColor;
    
    /**
     * Greedy word wrap of one line. Runs of spaces, tabs and returns collapse to one space, and a
     * newline goes before any word that would push the line past maxWidth. The first word on a
     * line is placed whatever its width.
     */
    private static final String wrapLine(final String s, final int font, final int maxWidth) {
        final StringBuffer stringBuffer = new StringBuffer(s.length());
        final int fontSpacing = GameEngine.getFontSpacing(font);
        int lineWidth = 0;
        int wordEnd;
        for (int pos = 0; pos < s.length(); pos = wordEnd) {
            while (pos < s.length() && " \t\n\r".indexOf(s.charAt(pos)) != -1) {
                ++pos;
            }
            // whitespace at the end of the line leaves no word
            if (pos == s.length()) {
                break;
            }
            if ((wordEnd = GameEngine.indexOfAny(s, " \t\n\r", pos)) == -1) {
                wordEnd = s.length();
            }
            String word;
            int wordWidth;
            // shorten a word that is wider than a whole line
			while (true) {
				// Cuts one character at a time from the end until the word fits or one character is
				// left; whatever is cut starts the next word, since the outer loop goes on from
				// wordEnd.
				word = s.substring(pos, wordEnd);
				if ((wordWidth = measureWithoutTags(font, word)) <= maxWidth || wordEnd == pos + 1) {
					break;
				}
				--wordEnd;
			}
            int spaceWidth = 0;
            if (lineWidth > 0) {
                // The gap counts the space glyph plus spacing on both sides, matching what
                // getStringWidth adds between characters.
                spaceWidth = GameEngine.getCharWidth(font, ' ') + (fontSpacing << 1);
            }
            // With maxWidth 100, a line at 70 px, a 6 px gap and a 30 px word give 106, so the
            // word moves to a new line.
            if (lineWidth > 0 && lineWidth + spaceWidth + wordWidth > maxWidth) {
                stringBuffer.append('\n');
                lineWidth = 0;
            }
            if (lineWidth > 0) {
                stringBuffer.append(' ');
                lineWidth += spaceWidth;
            }
            stringBuffer.append(word);
            lineWidth += wordWidth;
        }
        return stringBuffer.toString();
    }
    
    /**
     * Each newline-separated piece is wrapped on its own, and the original newlines are kept.
     * Because the loop runs while lineStart <= length, a trailing newline adds a final empty
     * piece. For "ab\n" it wraps "ab", appends the newline, then wraps "" at lineStart 3 and stops
     * at 4.
     */
    public static final String wrapText(final String s, final int font, final int maxWidth) {
        final StringBuffer stringBuffer = new StringBuffer(s.length());
        int lineStart = 0;
        while (lineStart <= s.length()) {
            int lineEnd;
            if ((lineEnd = s.indexOf(10, lineStart)) == -1) {
                lineEnd = s.length();
            }
            stringBuffer.append(wrapLine(s.substring(lineStart, lineEnd), font, maxWidth));
            if (lineEnd < s.length()) {
                stringBuffer.append(s.charAt(lineEnd));
            }
            lineStart = lineEnd + 1;
        }
        return stringBuffer.toString();
    }
    
    /**
     * Colours carry across lines. Each entry is the colour in effect when its line starts, set by
     * the last tag on earlier lines and starting from index 0. Null lines keep 0 and change
     * nothing. The digit after "<c" becomes an index by subtracting '0' (48).
     */
    public static final int[] getTagColors(final String[] lines) {
        applyTagColor(0);
        final int[] colors = new int[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null) {
                colors[i] = TextWrapper.tagColor;
                for (int tagIndex = lines[i].indexOf("<c"); tagIndex != -1; tagIndex = lines[i].indexOf("<c", tagIndex + 1)) {
                    applyTagColor(lines[i].charAt(tagIndex + 2) - 48);
                }
            }
        }
        return colors;
    }
    
    // colour tags start with "<c" and are four characters long
    private static int measureWithoutTags(final int font, final String text) {
        String stripped = text;
        int indexOf;
        int tagEnd;
        // Each pass removes the first tag still present in the stripped copy. A tag cut short at
        // the end of the string removes everything from its start.
        for (indexOf = text.indexOf("<c"), tagEnd = indexOf + 4; indexOf != -1; indexOf = stripped.indexOf("<c"), tagEnd = indexOf + 4) {
            stripped = new StringBuffer().append(stripped.substring(0, indexOf)).append((tagEnd < stripped.length()) ? stripped.substring(tagEnd, stripped.length()) : "").toString();
        }
        return GameEngine.getStringWidth(font, stripped);
    }
    
    private static final void applyTagColor(final int colorIndex) {
        TextWrapper.tagColor = GameEngine.loadFont(colorIndex + 74);
    }
    
    /**
     * The colour c is used until the first tag. The value in tagColor is passed to
     * GameEngine.drawString as its first argument, while widths are measured with font.
     */
    public static final void drawText(final int font, final Graphics graphics, final String s, final int x, final int y, final int anchor, final int c) {
        TextWrapper.tagColor = c;
        int start = 0;
        int drawY = y;
        int drawAnchor = anchor;
        int drawX = x;
        // Right and centred anchors (Graphics.RIGHT 8, HCENTER 1) become LEFT by moving drawX back
        // by the full or half tag-free width, since segments are drawn left to right. For example,
        // x 120 with a 40 px centred string gives drawX 100.
        if ((drawAnchor & 0x8) != 0x0) {
            drawX -= measureWithoutTags(font, s);
            drawAnchor = ((drawAnchor & 0xFFFFFFF7) | 0x4);
        }
        else if ((drawAnchor & 0x1) != 0x0) {
            drawX -= measureWithoutTags(font, s) >> 1;
            drawAnchor = ((drawAnchor & 0xFFFFFFFE) | 0x4);
        }
        int tagIndex = 0;
        while ((tagIndex = s.indexOf("<c", start)) != -1) {
            final String segment = s.substring(start, tagIndex);
            GameEngine.drawString(TextWrapper.tagColor, graphics, segment, drawX, drawY, drawAnchor);
            // Each segment advances drawX by its width plus one font spacing, then the tag's four
            // characters are skipped.
            drawX += GameEngine.getStringWidth(font, segment) + GameEngine.getFontSpacing(font);
            applyTagColor(s.charAt(tagIndex + 2) - 48);
            start = tagIndex + 4;
        }
        GameEngine.drawString(TextWrapper.tagColor, graphics, s.substring(start, s.length()), drawX, drawY, drawAnchor);
    }
}
