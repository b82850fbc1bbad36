/*
 * Draws text in one of two modes: from a bitmap font image described by a binary stream, or, when
 * no image is given, with a platform Font and an optional outline shadow. For the image font, the
 * constructor reads per-glyph metrics in runs of consecutive chars and stores each char's glyph
 * index in an open-addressing hash table. Width and drawing methods find glyphs through
 * indexOfChar, which falls back to the space glyph. To draw a glyph, the code clips to the glyph's
 * cell and draws the whole font image offset so the glyph lands in it. Each public method branches
 * on fontImage to pick its mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont
{
    /**
     * A non-null image selects bitmap mode in every method, and null selects platform Font mode.
     */
    private Image fontImage;
    
    private Font font;
    
    private int textColor;
    
    private int shadowColor;
    
    private boolean shadow;
    
    private int spacing;
    
    /**
     * descent is first read from the stream and then replaced by the largest glyph depth found.
     */
    private byte ascent;

    private byte descent;

    private byte[] xOffsets;

    private short[] yOffsets;

    private byte[] widths;
    
    private byte[] heights;

    private byte[] tops;

    /**
     * The table size is a power of two, and 0 marks an empty slot.
     */
    private int[] glyphTable;

    public TextFont(Image fontImage, DataInputStream in, Font font, int textColor, int shadowColor) throws IOException
    {
        if (fontImage != null)
        {
            this.fontImage = fontImage;

            // numChars counts down as glyphs are read, so the first glyph in the stream gets the
            // last index.
            int numChars = in.readShort();

            spacing = in.readByte();
            ascent = in.readByte();
            descent = in.readByte();

            // smallest power of two that keeps the glyph table at most 3/4 full
            int tableSize;
            // For 96 chars the bound is 128, so the table gets 128 slots; 100 chars give a bound
            // of 133 and 256 slots.
            for (tableSize = 1; tableSize < numChars * 4 / 3; tableSize <<= 1)
            {
            }
            allocateTable(tableSize);

            xOffsets = new byte[numChars];
            yOffsets = new short[numChars];
            widths = new byte[numChars];
            heights = new byte[numChars];
            tops = new byte[numChars];
            int maxDescent = -1000;
            while (numChars > 0)
            {
                // Each run is a count byte (0 to 255) and a start char, followed by that many
                // glyph records for consecutive chars.
                int range = in.read();
                char start = in.readChar();

                while (range-- > 0)
                {
                    numChars--;
                    xOffsets[numChars] = in.readByte();
                    yOffsets[numChars] = in.readShort();
                    widths[numChars] = in.readByte();
                    heights[numChars] = in.readByte();
                    tops[numChars] = in.readByte();

                    // This is the glyph's depth below the baseline, its height minus its top; for
                    // example, top 10 and height 13 give 3.
                    int ypmax = -tops[numChars] + heights[numChars];
                    if (ypmax > maxDescent)
                    {
                        maxDescent = ypmax;
                    }

                    insertGlyph(start++, (short)numChars);
                }
            }

            descent = (byte)maxDescent;
        }
        else
        {
            this.font = font;
            this.textColor = textColor;
            this.shadowColor = shadowColor;
            // Any shadow colour other than -1 turns the outline on, which adds 2 pixels to widths
            // and heights.
            shadow = (shadowColor != -1);
        }
    }

    private int indexOfChar(char code)
    {
        int index = findGlyph(code); 

        if (index == -1)
        { 
            index = findGlyph(' ');
        }

        return index;
    }

    public final int stringWidth(String str)
    {
        if (fontImage != null)
        { 
            int width = 0;
            for (int i = 0; i < str.length(); i++)
            {
                int index = indexOfChar(str.charAt(i));
                width += widths[index] + spacing;
            }

            // A negative spacing is taken back once, which removes it after the last glyph. For
            // example, three 5-pixel glyphs with spacing -1 give 12 + 1 = 13.
            if (spacing < 0)
            { 
                width -= spacing; 
            }

            return width;
        }
        else
        { 
            return font.stringWidth(str) + (shadow? 2: 0);
        }
    }

    public final int charWidth(char ch)
    {
        if (fontImage != null)
        {
            int index = indexOfChar(ch);
            return widths[index] + spacing;
        }
        else
        { 
            return font.charWidth(ch);
        }
    }
    
    public final int getShadowSize()
    {
        if (fontImage != null)
        {
            return 0;
        }
        else
        {
            if (shadow)
            {
                return 2;
            }
            else
            {
                return 0;
            }
        }
    }
    
    public final int getHeight()
    {
        if (fontImage != null)
        { 
            // descent here is the computed largest glyph depth, not the value read from the
            // stream.
            return ascent + descent;
        }
        else
        { 
            return font.getHeight() + (shadow? 2: 0);
        }
    }

    public final int getBaseline()
    {
        if (fontImage != null)
        { 
            return ascent;
        }
        else
        { 
            return font.getBaselinePosition() + (shadow? 2: 0);
        }
    }

    public final void drawString(Graphics graphics, String str, int x, int y, int anchor)
    {
        if (fontImage != null)
        { 
            // After these shifts, x is the left edge and y the baseline: TOP adds ascent and
            // BOTTOM subtracts descent.
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= stringWidth(str) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= stringWidth(str);
            }
            if ((anchor & Graphics.TOP) != 0)
            {
                y += ascent;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= descent;
            }

            if ((anchor & Graphics.VCENTER) != 0)
            {
                return;
            }

            // The caller's clip is saved, narrowed for each glyph and restored after the loop.
            int clipx = graphics.getClipX();
            int clipy = graphics.getClipY();
            int clipw = graphics.getClipWidth();
            int cliph = graphics.getClipHeight();

            for (int i = 0; i < str.length(); i++)
            {
                char ch = str.charAt(i);
                int index = indexOfChar(ch);
                int cw = widths[index];

                // Spaces are not drawn but still advance x by their width plus spacing.
                if (ch != ' ')
                {
                    int top = tops[index];
                    int h = heights[index];

                    // clip to the glyph cell inside the original clip area
                    int orgx2 = clipx + clipw;
                    int orgy2 = clipy + cliph;
                    int xx = Math.max(clipx, x);
                    int yy = Math.max(clipy, y - top);
                    // Math.max keeps the width and height non-negative when the cell lies outside
                    // the clip. For example, a clip from x 0 to 100, with x 98 and a width of 6,
                    // gives ww 2.
                    int ww = Math.max(xx, Math.min(orgx2, x + cw)) - xx;
                    int hh = Math.max(yy, Math.min(orgy2, y - top + h)) - yy;
                    graphics.setClip(xx, yy, ww, hh);

                    // The whole font image is drawn shifted so this glyph's source spot lands in
                    // the cell, and the x offset is read as an unsigned byte.
                    graphics.drawImage(fontImage, x - (xOffsets[index] & 0xff), y - yOffsets[index] - top, Graphics.LEFT|Graphics.TOP);
                }
                x += cw + spacing;
            }

            graphics.setClip(clipx, clipy, clipw, cliph);
        }
        else
        {
            graphics.setFont(font);
            int color = graphics.getColor();

            // The text moves one pixel in from the anchored edge, so the outline stays inside the
            // size that includes the shadow. The outline is four copies offset by one pixel.
            if (shadow)
            {
                if ((anchor & Graphics.LEFT) != 0)
                { 
                    x++;
                }
                else if ((anchor & Graphics.RIGHT) != 0)
                { 
                    x--;
                }
                
                if ((anchor & Graphics.TOP) != 0)
                { 
                    y++;
                }
                else if ((anchor & Graphics.BOTTOM) != 0)
                { 
                    y--;
                }

                graphics.setColor(shadowColor);
                graphics.drawString(str, x, y - 1, anchor);
                graphics.drawString(str, x - 1, y, anchor);
                graphics.drawString(str, x + 1, y, anchor);
                graphics.drawString(str, x, y + 1, anchor);
            }
            
            graphics.setColor(textColor);
            graphics.drawString(str, x, y, anchor);
            // Restores the colour the caller had set.
            graphics.setColor(color);
        }
    }
    
    /**
     * Follows the same steps as drawString for a single char, without advancing x.
     */
    public final void drawChar(Graphics graphics, char ch, int x, int y, int anchor)
    {
        if (fontImage != null)
        {
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= charWidth(ch) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= charWidth(ch);
            }
            
            if ((anchor & Graphics.TOP) != 0)
            { 
                y += ascent;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= descent;
            }

            if ((anchor & Graphics.VCENTER) != 0)
            {
                return;
            }

            int clipx = graphics.getClipX();
            int clipy = graphics.getClipY();
            int clipw = graphics.getClipWidth();
            int cliph = graphics.getClipHeight();

            int index = indexOfChar(ch);
            int cw = widths[index];

            if (ch != ' ')
            {
                int top = tops[index];
                int h = heights[index];

                int orgx2 = clipx + clipw;
                int orgy2 = clipy + cliph;
                int xx = Math.max(clipx, x);
                int yy = Math.max(clipy, y - top);
                int ww = Math.max(xx, Math.min(orgx2, x + cw)) - xx;
                int hh = Math.max(yy, Math.min(orgy2, y - top + h)) - yy;
                graphics.setClip(xx, yy, ww, hh);

                graphics.drawImage(fontImage, x - (xOffsets[index] & 0xff), y - yOffsets[index] - top, Graphics.LEFT|Graphics.TOP);
            }

            graphics.setClip(clipx, clipy, clipw, cliph);
        }
        else
        {
            graphics.setFont(font);
            int color = graphics.getColor();

            if (shadow)
            {
                if ((anchor & Graphics.LEFT) != 0)
                { 
                    x++;
                }
                else if ((anchor & Graphics.RIGHT) != 0)
                {
                    x--;
                }
                
                if ((anchor & Graphics.TOP) != 0)
                {
                    y++;
                }
                else if ((anchor & Graphics.BOTTOM) != 0)
                {
                    y--;
                }

                graphics.setColor(shadowColor);
                graphics.drawChar(ch, x, y - 1, anchor);
                graphics.drawChar(ch, x - 1, y, anchor);
                graphics.drawChar(ch, x + 1, y, anchor);
                graphics.drawChar(ch, x, y + 1, anchor);
            }
            
            graphics.setColor(textColor);
            graphics.drawChar(ch, x, y, anchor);
            graphics.setColor(color);
        }
    }

    private void allocateTable(int capacity)
    {
        glyphTable = new int[capacity];
    }

    // open addressing: each entry packs the char in the high 16 bits and the glyph index in the low 16 bits
    private void insertGlyph(char ch, short glyphIndex) 
    {
        int hash = hashChar(ch);

        int i;
        // Probing is linear from the hashed slot, and the mask works as a modulo because the size
        // is a power of two. If the table is full, the char is left out.
        for (i = 0; i < glyphTable.length; i++)
        {
            int entry = glyphTable[hash & (glyphTable.length - 1)];
            if (entry == 0)
            {
                // For example, 'A' with glyph index 5 is stored as (0x41 << 16) | 5.
                glyphTable[hash & (glyphTable.length - 1)] = (ch << 16) | (glyphIndex & 0xffff);
                return;
            }

            hash++;
        }
    }

    private int findGlyph(char ch)
    {
        int hash = hashChar(ch);

        for (int i = 0; i < glyphTable.length; i++)
        {
            int entry = glyphTable[hash & (glyphTable.length - 1)];
            // Glyphs are never removed, so an empty slot ends the probe chain: the char is absent
            // and -1 is returned.
            if (entry == 0)
            {
                break;
            }

            if ((entry >>> 16) == ch)
            { 
                return entry & 0xffff;
            }

            hash++;
        }

        return -1;
    }

    private static int hashChar(char ch)
    {
        // The product can overflow to a negative int, but masking with length - 1 still gives a
        // valid index.
        return (ch + 0x1234) * (ch + 0x4321);
    }
}
