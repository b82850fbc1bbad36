import javax.microedition.lcdui.Graphics;

/**
 * The speech bubbles of the map (PathScene): one text at a time, wrapped into pages of a few lines
 * above the speaker. Confirm shows the next page and closes the bubble after the last one.
 */
public final class UiDialogs {

    /** A bubble is showing. */
    public static boolean dialogOpen;

    /** The speaker: 0 the player, 1 the guide. */
    public static int speaker;

    private static String[] lines;

    private static int page;

    private static int linesPerPage;

    /** Bottom of the bubble: the top of the speaker's head. */
    private static int bottomY;

    private static boolean confirmQueued;

    /** Blinks the mark that tells more pages follow. */
    private static int blinkTime;

    public static void init() {
        dialogOpen = false;
        confirmQueued = false;
        lines = null;
    }

    /** Opens the bubble of text textId for speaker, whose head is at (x, y) on screen. */
    public static void showDialog(int textId, int speaker, int x, int y) {
        TextFont font = DCFair.getDefaultFont();
        // The wrap width leaves the padding free on both sides.
        lines = MenuList.wrapText(GameScreen2.readString(textId), font, getWidth() - 2 * Background.padX);
        // Screens 165 pixels high or more show 3 lines per page, smaller ones 2.
        linesPerPage = GameScreen2.getScreenHeight() >= 165 ? 3 : 2;
        page = 0;
        UiDialogs.speaker = speaker;
        bottomY = y;
        confirmQueued = false;
        dialogOpen = true;
    }

    /** Keys while a bubble shows: only confirm (5 or a confirm soft key) counts, once per frame. */
    public static void onKeyState(int key, int action) {
        if ((action == 0 && GameScreen2.mapKeyCode(key) == 53) || (action == 3 && GameScreen2.getEntryType(key) == 0)) {
            confirmQueued = true;
        }
    }

    /** Each frame: a queued confirm shows the next page; after the last page the bubble closes. */
    public static void dispatchKey(int dt, int anchorX) {
        blinkTime += dt;
        // Presses are only queued by onKeyState, so several in one frame still turn a single page.
        if (confirmQueued) {
            confirmQueued = false;
            page++;
            // For example, 5 lines at 2 per page show pages 0, 1 and 2; after page 2, 3 * 2 >= 5
            // closes the bubble.
            if (page * linesPerPage >= lines.length) {
                dialogOpen = false;
            }
        }
    }

    /** The bubble over the speaker at anchorX, with its tail pointing there. */
    public static void render(Graphics g, int anchorX) {
        TextFont font = DCFair.getDefaultFont();
        int screenW = GameScreen2.getScreenWidth();
        int w = getWidth();
        // The last page may be short, e.g. 5 lines at 3 per page show 2 on page 1.
        int shown = Math.min(linesPerPage, lines.length - page * linesPerPage);
        int h = shown * font.getHeight() + 2 * Background.padY;
        int tail = font.getHeight() >> 1;
        // The bubble stays on screen: it slides along the top edge and the sides.
        int x = Math.max(2, Math.min(screenW - w - 2, anchorX - (w >> 1)));
        int y = Math.max(2, bottomY - tail - h);
        // Keeps the tail's base clear of the bubble's corners even when the speaker is near an
        // edge.
        int tailX = Math.max(x + tail, Math.min(x + w - tail, anchorX));
        g.setColor(0x7ae3);
        // The base sits on the bubble's last row so the box drawn next covers the seam, and the
        // tip points at the speaker.
        g.fillTriangle(tailX - (tail >> 1), y + h - 1, tailX + (tail >> 1), y + h - 1, anchorX, y + h + tail);
        Background.paintBox(g, x, y, w, h);
        for (int i = 0; i < shown; i++) {
            font.drawString(g, lines[page * linesPerPage + i], x + Background.padX, y + Background.padY + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // A blinking mark in the corner when another page follows.
        if ((page + 1) * linesPerPage < lines.length && blinkTime / 300 % 2 == 0) {
            g.setColor(0xffffff);
            g.fillTriangle(x + w - 10, y + h - 7, x + w - 4, y + h - 7, x + w - 7, y + h - 4);
        }
    }

    private static int getWidth() {
        // For example, a 176-pixel-wide screen gives 154.
        return GameScreen2.getScreenWidth() * 7 / 8;
    }
}
