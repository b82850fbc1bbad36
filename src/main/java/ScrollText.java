/*
 * Draws one line of text inside a box, centered when it fits. When it is too wide, the text slides
 * back and forth, timed by a shared tick counter that callers advance and reset.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private static int scrollTick;

    public static void drawScrolledText(Graphics graphics, String s, TextFont font, int x, int y, int w, int h) {
        int textWidth;
        if ((textWidth = font.stringWidth(s)) <= w) {
            // The vertical offset (h - height) >> 1 centers the font's line height in the box.
            font.drawString(graphics, s, x + (w >> 1), y + (h - font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int shift = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is limited to the box's horizontal span so scrolled text does not spill
        // sideways, and the caller's clip is restored after drawing.
        graphics.setClip(x, y, w, GameScreen2.getScreenHeight());
        int overflow = textWidth - w;
        // Cycle: wait 2000, scroll left, wait 2000, scroll back (40 ticks per pixel)
        int holdEnd;
        int travelEnd;
        // overflow is always positive here, so period exceeds 4000 and the modulo is safe. With 10
        // pixels of overflow, holdEnd is 2400, travelEnd 4400 and period 4800; at phase 2200 the
        // offset is -(200)/40 = -5.
        int period = (travelEnd = (holdEnd = 2000 + overflow * 40) + 2000) + overflow * 40;
        int phase;
        int offsetX;
        if ((phase = scrollTick % period) < 2000) {
            offsetX = 0;
        } else if (phase < holdEnd) {
            offsetX = -(phase - 2000) / 40;
        } else if (phase < travelEnd) {
            offsetX = -overflow;
        } else {
            offsetX = -overflow + (phase - travelEnd) / 40;
        }
        font.drawString(graphics, s, x + offsetX, y + (h - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void advanceScroll(int amount) {
        scrollTick += amount;
    }

    public static void resetScroll() {
        scrollTick = 0;
    }
}
