/*
 * Adapts a menu list so it can be painted over a shared Background. applyState folds the plain
 * state 3 into styles 100 or 101, depending on layoutMode. The stored style then steers paintMenu,
 * layoutSize, setPosition and setTitle: in those styles size and position come, in full or in
 * part, from the background's captured state, and the title text is kept in a field instead of
 * drawn. Each row's value text either scrolls in one line or, in layoutMode 1, is drawn across
 * several lines limited to the clip. focusItem and activeListener share resetPending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu variant with two extra scroll states: 100 overrides both scroll axes and 101 only the
 * vertical one. style holds the remapped value, not the one passed to the superclass.
 */
public final class ListMenu extends MenuList {
    /**
     * Holds the title text in styles 100 and 101, where setTitle does not pass it to the
     * superclass.
     */
    public String title;
    private boolean resetPending;
    /**
     * When set, setTitle in styles 100 and 101 clears the superclass title by passing null.
     */
    public boolean suppressTitle;
    /**
     * Static, so every ListMenu shares one background; paintMenu and layoutSize use it without a
     * null check in styles 100 and 101.
     */
    public static Background background;

    private int getMode() {
        return layoutMode;
    }

    public final void setState(int newState) {
        // Passes -1 as mode, so state 3 in layoutMode 0 always becomes 101 through this entry
        // point.
        applyState(newState, -1);
    }

    public final void applyState(int newState, int mode) {
        // State 3 is remapped: layoutMode 0 gives 101 unless mode is exactly 0, layoutMode 1 gives
        // 100, and any other layoutMode keeps 3.
        if (newState == 3) {
            if (getMode() == 0) {
                if (mode != 0) {
                    newState = 101;
                }
            } else if (getMode() == 1) {
                newState = 100;
            }
        }
        if (newState == 100) {
            // Style 100 starts from the superclass's state 3, then overrides its flags and zeroes
            // both paddings.
            super.setState(3);
            fillBackground = true;
            titleBelow = true;
            titleAtTop = false;
            compact = false;
            canScroll = true;
            sidePadding = 0;
            bottomPadding = 0;
        } else if (newState == 102) {
            // State 102 never calls super.setState, so it only changes these flags on top of
            // whatever state was set before.
            fillBackground = false;
            titleBelow = false;
            titleAtTop = false;
            compact = false;
            canScroll = true;
            sidePadding = 0;
            bottomPadding = 0;
        } else if (newState == 101) {
            // Style 101 keeps compact, canScroll and the paddings from state 3 and changes only
            // the three title and background flags.
            super.setState(3);
            fillBackground = true;
            titleBelow = true;
            titleAtTop = false;
        } else {
            super.setState(newState);
        }
        style = newState;
    }

    public final void paintRow(Graphics g, int item, int x, int y, int w, int h, int offsetX) {
        int valueWidth = itemValueWidth[item];
        int valueShift = itemLabelWidth[item];
        // In layoutMode 1 a row with a positive width draws its value from the left edge, ignoring
        // itemLabelWidth.
        if (layoutMode == 1 && valueWidth > 0) {
            valueShift = 0;
        }
        // The highlight is two overlapping rectangles, one inset by a pixel horizontally and one
        // vertically, leaving the four corner pixels unfilled; only layoutMode 0 draws it.
        if (item == selectedIndex && layoutMode == 0) {
            g.setColor(selectionColor);
            int hx = offsetX + contentX;
            g.fillRect(hx + 1, y, contentWidth - 2, h);
            g.fillRect(hx, y + 1, contentWidth, h - 2);
        }
        if (itemTypes[item] == 3) {
            // Type 3 rows give iconGap of their height to the edit field painted underneath
            // at y + h.
            h -= iconGap;
        }
        // Type 6 rows draw only their frame and skip label, value and extras.
        if (itemTypes[item] == 6) {
            paintFrame(g, item, x, y);
            return;
        }
        paintItemContent(g, item, x, y, itemLabelWidth[item], h);
        paintValue(g, item, x + valueShift, y, valueWidth, h);
        if (itemTypes[item] == 5) {
            paintOptions(g, item, x, y, w, h);
        }
        if (itemTypes[item] == 3) {
            // The edit field sits at the content area's left edge, 8 pixels narrower than it, in
            // the iconGap strip taken off h above.
            paintEditField(g, item, offsetX + contentX, y + h, contentWidth - 8, iconGap);
        }
    }

    public final void paintMenu(Graphics g, int x, int y) {
        // Style 100 draws the background first and replaces both passed coordinates with posX and
        // posY; style 101 replaces only y.
        if (style == 100) {
            background.draw(g, this);
            x = posX;
            y = posY;
        } else if (style == 101) {
            background.draw(g, this);
            y = posY;
        }
        super.paintMenu(g, x, y);
    }

    public final void paintValue(Graphics g, int idx, int x, int y, int valueWidth, int cellH) {
        String[] text;
        // idx -2 selects the title lines and menu font; any other idx indexes itemLines directly,
        // so it has to be a valid row.
        if (idx == -2) {
            text = titleLines;
        } else {
            text = itemLines[idx];
        }
        if (text != null) {
            // Left inset of 4 pixels; the single-line branch also keeps 4 on the right, hence its
            // comparisons against valueWidth - 8.
            x += 4;
            int lineH;
            TextFont f;
            if (idx == -2) {
                lineH = menuFontHeight;
                f = menuFont;
            } else if (layoutMode != 0) {
                lineH = valueFontHeight;
                f = valueFont;
            } else {
                lineH = labelFontHeight;
                f = labelFont;
            }
            if (idx != -2 && layoutMode == 1) {
                int advance = lineH;
                int baseY = y;
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                // only draw the lines that fall inside the current clip
                int start = 0;
                if (baseY < clipY) {
                    start = (clipY - baseY) / advance;
                }
                int clipBottom = clipY + clipH;
                int lastVisible = baseY + start * advance;
                int rows = clipBottom - lastVisible;
                int end = start + (rows == 0 ? 0 : (rows - 1) / advance + 1);
                // end is capped at the line count, so a tall clip cannot index past
                // itemLines[idx].
                end = Math.min(end, itemLines[idx].length);
                int indentPx = 0;
                int indentLines = 0;
                if (layoutMode == 1) {
                    indentPx = itemLabelWidth[idx];
                    indentLines = itemLineCount[idx];
                }
                for (int i = start; i < end; ++i) {
                    String line = itemLines[idx][i];
                    int dx = x;
                    int dy = baseY + advance * i;
                    // The first itemLineCount[idx] lines are shifted by itemLabelWidth[idx]; only the
                    // remaining lines can be centred.
                    if (i < indentLines) {
                        dx += indentPx;
                    } else if ((alignFlags & 1) != 0) {
                        // The shift binds looser than the subtraction, so this is (valueWidth - width)
                        // / 2. The -4 cancels the 4-pixel inset added above, centring the line in
                        // the full cell.
                        dx += (valueWidth - f.stringWidth(line) >> 1) - 4;
                    }
                    f.drawString(g, line, dx, dy, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int textY = lineH;
                // lineH now holds the vertically centred top: with cellH 20 and a 12-pixel font
                // the text starts at y + 4.
                lineH = y + (cellH - textY >> 1);
                int textW = f.stringWidth(text[0]);
                // Only text no wider than the cell minus both margins is drawn unclipped and
                // unscrolled.
                boolean fits = textW <= valueWidth - 8;
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                if (!fits) {
                    // clip overlong text to the cell and shift it by the scroll amount
                    int right = cx + cw;
                    int bottom = cy + ch;
                    int drawX = Math.max(cx, x);
                    int drawY = Math.max(cy, y);
                    int drawRight = Math.min(right, x + (valueWidth - 8));
                    int drawBottom = Math.min(bottom, y + cellH);
                    // The new clip is the intersection of the caller's clip with the text area;
                    // Math.max keeps width and height at zero rather than negative when they do
                    // not overlap.
                    g.setClip(drawX, drawY, Math.max(drawX, drawRight) - drawX, Math.max(drawY, drawBottom) - drawY);
                    if (idx == -2) {
                        // The title scrolls by savedTextX, an item only when selected and by
                        // itemTextX; both are capped at the overflow, so the text stops once its
                        // end reaches the right margin, e.g. textW 150 in a 100-pixel cell allows
                        // at most 58 pixels.
                        if (savedTextX >= 0) {
                            x -= Math.min(textW - (titleTextWidth - 8), savedTextX);
                        }
                    } else if (idx == selectedIndex && itemTextX >= 0) {
                        x -= Math.min(textW - (itemValueWidth[idx] - 8), itemTextX);
                    }
                }
                f.drawString(g, text[0], x, lineH, Graphics.TOP | Graphics.LEFT);
                // Restores the caller's clip, which the overlong case narrowed.
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /**
     * Left empty: no label is drawn through this hook.
     */
    public final void paintLabel(Graphics g, int x, int y, int w, int h) {
    }

    /**
     * Left empty: no title is drawn through this hook.
     */
    public final void paintTitle(Graphics g, int x, int y, int w, int h) {
    }

    public final void paintBar(Graphics g, int x, int y, int w) {
        super.paintBar(g, x, y, w);
    }

    public final void focusItem(int index) {
        super.focusItem(index);
        // Makes the next activeListener keep itemTextTick once.
        resetPending = true;
    }

    public final void activeListener() {
        // Refreshes the soft keys for the active row; a type 3 row gets soft key 3 in place of
        // actionKeys[0], and actionKeys entries of -1 are skipped.
        GameScreen2.clearSelection();
        int type = -1;
        // No selection or an index past itemTypes leaves type at -1.
        if (itemTypes != null && selectedIndex < itemTypes.length && selectedIndex != -1) {
            type = itemTypes[selectedIndex];
        }
        if (type == 3) {
            GameScreen2.setSoftKey(3, 0);
        } else if (actionKeys[0] != -1) {
            GameScreen2.setSoftKey(actionKeys[0], 0);
        }
        if (actionKeys[1] != -1) {
            GameScreen2.setSoftKey(actionKeys[1], 0);
        }
        if (layoutMode == 1) {
            scrollOffset = 0;
        }
        if (resetPending) {
            resetPending = false;
            return;
        }
        // Without a pending focus change the text scroll timer restarts from zero.
        itemTextTick = 0;
    }

    public final void handleKey(int index, int value) {
        // temporarily disable the selected item while the superclass handles the key
        int saved = -1;
        // Only a flag of exactly 1 is cleared and later restored; other values pass through
        // unchanged.
        if (selectedIndex != -1 && itemEnabled[selectedIndex] == 1) {
            saved = selectedIndex;
            itemEnabled[selectedIndex] = 0;
        }
        super.handleKey(index, value);
        if (saved != -1) {
            itemEnabled[saved] = 1;
        }
    }

    public final int getScrollX() {
        return posX;
    }

    public final int getScrollY() {
        return posY;
    }

    public final void layoutSize(int w, int h) {
        // Styles 100 and 101 replace the passed size with the background's stateLeft and stateTop
        // (101 only h) and write the captured position back after layoutAll, so the position
        // follows the background whatever layoutAll sets.
        int savedX = 0;
        int savedY = 0;
        if (style == 100) {
            background.captureState();
            savedX = background.stateX;
            savedY = background.stateY;
            w = background.stateLeft;
            h = background.stateTop;
        } else if (style == 101) {
            background.captureState();
            savedY = background.stateY;
            h = background.stateTop;
        }
        layoutAll(w, h, false);
        if (style == 100) {
            posX = savedX;
            posY = savedY;
        } else if (style == 101) {
            posY = savedY;
        }
    }

    public final void setPosition(int x, int y, int w, int h) {
        // Layout runs first; then style 100 keeps the position from layoutSize, style 101 takes
        // only x from the arguments, and other styles take both.
        layoutSize(w, h);
        if (style == 100) {
            return;
        }
        if (style == 101) {
            posX = x;
            return;
        }
        posX = x;
        posY = y;
    }

    public final void setTitle(String text, Image image, int flags) {
        // In styles 100 and 101 the image is dropped and the text only stored; the superclass
        // title is cleared when suppressTitle is set and otherwise left as it was.
        if (style == 100 || style == 101) {
            title = text;
            if (suppressTitle) {
                super.setTitle(null, (Image) null, flags);
                return;
            }
            return;
        }
        super.setTitle(text, image, flags);
    }

    public final void setEditing(boolean flag) {
        // Only true reaches the superclass; false is ignored, so editing cannot be switched off
        // here.
        if (!flag) {
            return;
        }
        super.setEditing(flag);
    }
}
