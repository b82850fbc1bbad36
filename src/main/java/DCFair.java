/*
 * Boots the game in small steps, one per tick, while paint draws a progress bar; after that it
 * hands ticks, painting, keys and visibility changes to the current LayoutController screen. The
 * loading flags and step counter are shared by tick, paint and the input handlers. While loading
 * is true, keys and state changes are dropped and paint shows step progress on the first half of
 * the bar. After loading, the second half of the bar tracks the screen's own progress until that
 * progress reads -1, and only then does the screen paint itself.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCFair extends GameMidlet {
    private LayoutController mainScreen;
    private LayoutController currentScreen;
    private LayoutController pendingScreen;

    /**
     * loaded becomes true once every step has run, and loading is true only while steps are
     * running, so before the first tick both are false and paint draws nothing.
     */
    private boolean loaded;
    private boolean loading;
    private int stepCount;
    private int step;
    /**
     * Starts at 0, so the bar stays up after loading; once getProgress returns -1 the value stays
     * at -1 and the screen is never asked again.
     */
    private int transitionProgress;
    private boolean resourcesLoaded;

    private static TextFont normalFont;
    private static TextFont boldFont;
    private static TextFont defaultFont;

    public static TextFont getNormalFont() {
        return normalFont;
    }

    public static TextFont getBoldFont() {
        return boldFont;
    }

    public static TextFont getDefaultFont() {
        return defaultFont;
    }

    /**
     * The first unloaded tick only arms the loader, ticks two to seven run steps 0 to 5, and the
     * eighth marks loading done, so the main screen first runs on the ninth tick.
     */
    public final void tick(int delta) {
        if (!loaded) {
            advanceLoad();
            return;
        }
        // A screen switch takes effect on the next tick, not at the moment pendingScreen is
        // assigned.
        if (pendingScreen != currentScreen) {
            currentScreen = pendingScreen;
        }
        if (currentScreen != null) {
            currentScreen.select(delta);
            if (transitionProgress != -1) {
                transitionProgress = currentScreen.getProgress();
            }
        }
    }

    private void advanceLoad() {
        if (!loading) {
            stepCount = 6;
            step = 0;
            loading = true;
            return;
        }
        if (step < stepCount) {
            switch (step) {
                case 0:
                    initSystem();
                    break;
                case 1:
                    loadFonts();
                    break;
                case 2:
                    loadScrollers();
                    break;
                case 3:
                    // Has to come after step 1, because it takes defaultFont, which loadFonts
                    // sets.
                    mainScreen = new LayoutController(65550, new Background(this, defaultFont));
                    break;
                case 4:
                    loadSprites();
                    break;
                case 5:
                    for (int i = 0; i < Resources.getPendingCount(); i++) {
                        Resources.loadNextPending();
                    }
                    break;
            }
            step++;
            return;
        }
        loaded = true;
        loading = false;
        pendingScreen = mainScreen;
        resetFrameTimer();
    }

    private static void initSystem() {
        Resources.init();
    }

    private static void loadFonts() {
        try {
            // Both system fonts share face and size and differ only in style, plain then bold;
            // each is paired with a bitmap image and a resource stream to build a TextFont.
            Font f1 = Font.getFont(32, 0, 8);
            Font f2 = Font.getFont(32, 1, 8);
            Image icon = GameScreen2.loadImage(65541);
            Image iconBold = GameScreen2.loadImage(65539);
            normalFont = new TextFont(icon, GameScreen2.openResourceStream(65542), f1, 16777215, -1);
            boldFont = new TextFont(iconBold, GameScreen2.openResourceStream(65540), f2, 16777215, 6827580);
            // The bold font doubles as the default, so getDefaultFont and getBoldFont return the
            // same object.
            defaultFont = boldFont;
            MenuList.setFonts(defaultFont, normalFont, boldFont);
        } catch (IOException e) {
        }
    }

    private static void loadScrollers() {
        short[][] frames = Resources.loadFrames(new int[]{65603, 65605, 65604}, false);
        short[][] arrows = Resources.loadFrames(new int[]{65606, 65608, 65607}, false);
        MenuList.initScrollers(new Sprite(frames, true), new Sprite(arrows, true));
    }

    private void loadSprites() {
        if (resourcesLoaded) {
            return;
        }
        // Record layout: count byte, then per entry: id byte, big-endian text id, big-endian image id, type byte
        byte[] data;
        // The count byte is signed, so a first byte above 127 gives a negative count and no
        // entries are read; each entry uses 10 bytes after it.
        int count = (data = GameScreen2.getResourceBytes(393333))[0];
        int pos = 1;
        for (; count > 0; count--) {
            byte entryId = data[pos++];
            int textId = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int imageId = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            byte type = data[pos++];
            Image image = null;
            // An image id of -1 means the entry has no image; otherwise Resources is tried first,
            // and GameScreen2 is used only when that returns null.
            if (imageId != -1 && (image = Resources.loadImage(imageId, 0, 65536)) == null) {
                image = GameScreen2.loadImage(imageId);
            }
            GameScreen2.registerEntry(entryId, textId, image, type);
        }
        // Set only after the whole table has been read, which turns later calls into no-ops until
        // reload clears the flag.
        resourcesLoaded = true;
    }

    public final void paint(Graphics graphics) {
        if (loading) {
            // Loading covers 0 to 50 percent, so at step 3 of 6 the bar shows 25.
            drawProgressBar(graphics, step * 50 / stepCount);
            return;
        }
        if (currentScreen != null) {
            if (transitionProgress != -1) {
                // Screen progress is mapped onto 50 to 100 percent, so a progress of 40 draws 70.
                drawProgressBar(graphics, 50 + transitionProgress / 2);
                return;
            }
            currentScreen.paint(graphics);
        }
    }

    public final void handleKey(int keyCode, int action) {
        if (loading) {
            return;
        }
        if (currentScreen != null) {
            currentScreen.onKey(keyCode, action);
        }
    }

    public final void notifyState(int state) {
        if (loading) {
            return;
        }
        if (currentScreen != null) {
            if (state == 1) {
                currentScreen.hide();
                return;
            }
            if (state == 5) {
                currentScreen.show();
            }
        }
    }

    /**
     * mainScreen exists only after loading finishes, hence the loaded check; clearing
     * resourcesLoaded makes loadSprites read the entry table again after setLanguage.
     */
    public final void reload(int language) {
        if (loaded) {
            mainScreen.reset();
        }
        GameScreen2.setLanguage(language);
        resourcesLoaded = false;
        loadSprites();
    }

    static void drawProgressBar(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        // The bar is half the screen wide and 8/208 of its height, but at least 5 pixels. On a 176
        // by 208 screen it is 88 by 8 at (44, 100), and at 50 percent the fill, inset 2 pixels
        // inside the outline, is 42 pixels wide.
        int width = GameScreen2.getScreenWidth() * 88 / 176;
        int height;
        if ((height = (GameScreen2.getScreenHeight() << 3) / 208) < 5) {
            height = 5;
        }
        // Subtraction binds tighter than the shift, so this halves the leftover space to center
        // the bar.
        int x = GameScreen2.getScreenWidth() - width >> 1;
        int y = GameScreen2.getScreenHeight() - height >> 1;
        int filled = (width - 4) * percent / 100;
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.fillRect(x + 2, y + 2, filled, height - 4);
    }

    public final MenuList createBackdrop() {
        return new ListMenu();
    }
}
