/*
 * Shows a carousel of link pages, one MenuList per usable link, and opens the chosen link through
 * GameMidlet. init must run first. It reads a table of string and image ids, builds the link list
 * from a property, and builds the link pages plus two fixed message pages. Each frame the caller
 * passes key events to onKey and then calls update. update swaps pages when focus changes and
 * returns 0 to keep going, 1 after a link opened or 2 to close, while paint draws the page that
 * selectedIndex names. All state is static, and update drops the pages once it returns non-zero,
 * so init is needed again before the menu is reused.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
	/**
	 * Returns 2 at once when no link survived parsing. A focus of -1 selects the help page and -2
	 * the exit page. The first frame after focus changes only resets the new page, so input is
	 * read from that page from the next frame on.
	 */
	public static int update(int deltaTime) {
        int result;
        GameMidlet.skipNextFrameTime();
        result = 0;
        tick += deltaTime;
        if (links.length == 0) {
            return 2;
        }
        MenuList menuList = null;
        if (focus >= 0) {
            menuList = menuItems[focus];
        } else if (focus == -1) {
            menuList = helpMenu;
        } else if (focus == -2) {
            menuList = exitMenu;
        }
        if (currentMenu == null || currentMenu != menuList) {
            selectedIndex = focus;
            currentMenu = menuList;
            currentMenu.reset();
        } else {
            int[] input;
            if ((input = currentMenu.updateItems(deltaTime)) != null) {
                // On the exit page any input returns to the link page saved in savedIndex. On the
                // help page any input closes the menu.
                if (selectedIndex < 0) {
                    if (selectedIndex == -2) {
                        focus = savedIndex;
                    } else {
                        result = 2;
                    }
                } else if (input[1] == menuId) {
                    currentUrl = links[selectedIndex];
                    if (currentUrl.equals("nolink")) {
                        savedIndex = selectedIndex;
                        focus = -2;
                    } else {
                        if (GameMidlet.openUrl(currentUrl)) {
                            result = 1;
                        } else {
                            focus = -1;
                        }
                    }
                } else {
                    result = 2;
                }
            }
        }
        // A non-zero result releases every page and arrow image and resets focus to 0.
        if (result != 0) {
            selectedIndex = 0;
            focus = 0;
            GameScreen2.clearSelection();
            currentMenu = null;
            menuItems = null;
            helpMenu = null;
            exitMenu = null;
            arrowLeft = null;
            arrowRight = null;
        }
        return result;
    }
	/**
	 * selectedIndex, not focus, picks the page, so a focus change from onKey shows only after
	 * update swaps pages. With more than one link the page is shifted right by the left arrow's
	 * width plus 5 px, matching the arrowsW margin given to layoutSize.
	 */
	public static void paint(Graphics graphics) {
        if (selectedIndex < 0) {
            if (selectedIndex == -1) {
                helpMenu.paintMenu(graphics, 0, 0);
            }
            if (selectedIndex == -2) {
                exitMenu.paintMenu(graphics, 0, 0);
            }
        } else if (currentMenu != null) {
        	int offset;
        	offset = 0;
            if (count > 1) {
                offset = arrowLeft.getWidth() + 5;
            }
            currentMenu.paintMenu(graphics, offset, 0);
            if (selectedIndex > -1 && count > 1) {
                // The arrows bounce outward by 0 to 4 px, one step per 120 ms of tick; e.g. tick
                // 480 gives 4 and tick 600 gives 5 % 5 = 0. Anchor 6 is LEFT|VCENTER and 10 is
                // RIGHT|VCENTER.
                offset = (tick / 120) % 5;
                graphics.drawImage(arrowLeft, 5 - offset, GameScreen2.getScreenHeight() / 2, 6);
                graphics.drawImage(arrowRight, (GameScreen2.getScreenWidth() - 5) + offset, GameScreen2.getScreenHeight() / 2, 10);
            }
        }
    }

    /**
     * Left and right wrap focus over the link pages, e.g. left from page 0 of 3 goes to page 2.
     * They are ignored while a message page shows, and only action 0 maps the key. The key is
     * still forwarded to the shown page afterwards.
     */
    public static void onKey(int key, int action) {
        if (currentMenu != null) {
            if (menuItems != null) {
            	int mappedKey = 0;
                if (action == 0) {
                    mappedKey = GameScreen2.mapKeyCode(key);
                }
                if (selectedIndex >= 0) {
                    if (mappedKey == 52) {//left
                        focus--;
                        if (focus < 0) {
                            focus = menuItems.length - 1;
                        }
                    } else if (mappedKey == 54) {//right
                        focus++;
                        if (focus > menuItems.length - 1) {
                            focus = 0;
                        }
                    }
                }
            }
            currentMenu.handleKey(key, action);
        }
    }

    /**
     * The menuData columns are passed in this order: title strings (column 1), title icons (3),
     * opened texts (0) and opened icons (2).
     */
    public static void init() {
        loadMenuData();
        GameScreen2.registerEntry(34, 309, null, 0);
        String[] urls = parseLinks();
        createMenu(menuData[1], menuData[3], menuData[0], menuData[2], urls, 34, 5);
    }
    
    private static void loadMenuData() {
		// The resource starts with a signed row-count byte followed by four ints per row. Rows are
		// stored column-major, so each column becomes one id array indexed by row. An IOException
		// is swallowed, leaving any rows not yet read at 0.
		byte[] data = GameScreen2.getResourceBytes(65573); 
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
                  
        byte rowsCount = 0;
        try {
            rowsCount = dis.readByte();
            menuData = new int[4][rowsCount];
            for (byte row = 0; row < rowsCount; row++) {
        	    for (byte col = 0; col < 4; col++) {
        	        menuData[col][row] = dis.readInt();
        	    }
            }
            dis.close();
            bis.close();
        } catch (IOException io) {
        }
	}
    /**
     * Loads one title, icon, opened text and opened icon per menuData row, indexed in step with
     * the parsed links, and then hands them to buildMenu.
     */
    private static void createMenu(int[] urlStringIds, int[] iconIds, int[] urlOpenedStringIds, int[] iconOpenedIds, String[] urls, int menuItemId, int srcSoftkeyId) {
        int len;
        String[] items = new String[(len = urlStringIds.length)];
        Image[] images = new Image[len];
        String[] itemsOpened = new String[len];
        Image[] imagesOpened = new Image[len];
        int i = 0;
        while (i < len) {
            items[i] = GameScreen2.readString(urlStringIds[i]);
            images[i] = GameScreen2.loadImage(iconIds[i]);
            itemsOpened[i] = GameScreen2.readString(urlOpenedStringIds[i]);
            imagesOpened[i] = GameScreen2.loadImage(iconOpenedIds[i]);
            i++;
        }
        buildMenu(items, images, itemsOpened, imagesOpened, urls, menuItemId, srcSoftkeyId);
    }
    
    private static void buildMenu(String[] items, Image[] images, String[] itemsOpened, Image[] imagesOpened, String[] urls, int menuItemId, int srcSoftkeyId) {
    	int arrowsW;
        LinkMenu.links = urls;
        // count is the number of non-null links. parseLinks turned 'none' entries into null, and
        // they are dropped here.
        count = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                count++;
            }
        }
        menuId = menuItemId;
        arrowsW = 0;
        // Arrows are loaded, and space is reserved for them, only when there are two or more
        // links. arrowsW is both arrow widths plus a 5 px margin on each side.
        if (count > 1) {
            arrowLeft = GameScreen2.loadImage(65537);
            arrowRight = GameScreen2.loadImage(65538);
            arrowsW = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
        }
        // links is rebuilt in compacted form. slot counts the kept links, while i3 still indexes
        // the per-row strings and images. For example, urls {A, null, B} give links {A, B}, and B
        // uses row 2's title and icons.
        LinkMenu.links = new String[count];
        menuItems = new MenuList[count];
        int slot = 0;
        for (int i3 = 0; i3 < urls.length; i3++) {
            if (urls[i3] != null) {
                links[slot] = urls[i3];
                int align = 0;
                Image image = null;
                if (images != null && images[i3] != null) {
                    image = images[i3];
                }
                String pageTitle = null;
                if (items != null && items[i3] != null) {
                    pageTitle = items[i3];
                }
                Image openedImage = null;
                if (imagesOpened != null && imagesOpened[i3] != null) {
                    openedImage = imagesOpened[i3];
                    // An opened icon switches the page to justified alignment and puts the icon in
                    // item 0, with the text moved to item 1. Without an opened icon the text is
                    // item 0.
                    align = MenuList.ALIGN_JUSTIFIED;
                }
                String openedText = null;
                if (itemsOpened != null && itemsOpened[i3] != null) {
                    openedText = itemsOpened[i3] + GameScreen2.getKeyLabel(2);
                }
                MenuList menu;
                (menu = GameMidlet.getInstance().createBackdrop()).initItems(1, 2, align);
                menu.setTitle(pageTitle, image, 0);
                if (openedImage != null) {
                    menu.setItemImages(0, 1, null, new Image[]{openedImage}, 0);
                    menu.setItemImages(1, 1, openedText, (Image[]) null, 0);
                } else {
                    menu.setItemImages(0, 1, openedText, (Image[]) null, 0);
                }
                // Action key 0 is menuItemId, which update compares with input[1] to open the
                // link. Action key 1 is srcSoftkeyId.
                menu.setActionKey(menuItemId, 0);
                menu.setActionKey(srcSoftkeyId, 1);
                menu.layoutSize(GameScreen2.getScreenWidth() - arrowsW, GameScreen2.getScreenHeight());
                menuItems[slot] = menu;
                slot++;
            }
        }
        // The exit and help pages share title string 56 and have one text item and one action key.
        // They use the full screen width because no arrows are drawn on them.
        String title = GameScreen2.readString(56);
        exitMenu = GameMidlet.getInstance().createBackdrop();
        exitMenu.initItems(1, 1, 0);
        exitMenu.setTitle(title, (Image) null, 0);
        exitMenu.setItemImages(0, 1, GameScreen2.readString(311), (Image[]) null, 0);
        exitMenu.setActionKey(1, 0);
        exitMenu.layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        helpMenu = GameMidlet.getInstance().createBackdrop();
        helpMenu.initItems(1, 1, 0);
        helpMenu.setTitle(title, (Image) null, 0);
        helpMenu.setItemImages(0, 1, GameScreen2.readString(312), (Image[]) null, 0);
        helpMenu.setActionKey(1, 0);
        helpMenu.layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
    }
    
    /**
     * Splits property 5 on '!.!'. A missing property yields a single null entry, so buildMenu ends
     * with no links and update returns 2 at once.
     */
    private static String[] parseLinks() {
    	String s = null;
        int i = 0;
        String lng = null;
        if ((s = GameScreen2.getPropertyValue(5)) == null) {
            return new String[]{null};
        }
        // Counts segments; a trailing separator adds no empty segment, e.g. 'A!.!B' counts 2 and
        // 'A!.!' counts 1.
        int count = 0;
        while (i < s.length()) {
            int index;
            count++;
            if ((index = s.indexOf(LINK_SEPARATOR, i)) == -1) {
                break;
            }
            i = index + LINK_SEPARATOR.length();
        }
        String[] links = new String[count];
        i = 0;
        lng = GameScreen2.readString(310);
        for (int counter = 0; counter < count; counter++) {
            int index;
            if ((index = s.indexOf(LINK_SEPARATOR, i)) == -1) {
                index = s.length();
            }
            // An empty segment becomes 'nolink', 'none' becomes null and 'nolink' stays as it is.
            // Anything else gets parameters with property 2 and string 310 appended. For example,
            // '!.!none!.!A' yields {nolink, null, A plus parameters}.
            if (i < index) {
                links[counter] = s.substring(i, index);
                if ("none".equals(links[counter])) {
                    links[counter] = null;
                } else if (!"nolink".equals(links[counter])) {
                    links[counter] = new StringBuffer().append(links[counter]).append("&aid=APP_ID&clk=0&car=").append(GameScreen2.getPropertyValue(2)).append("&lng=").append(lng).toString();
                }
            } else {
                links[counter] = "nolink";
            }
            i = index + LINK_SEPARATOR.length();
        }
        return links;
    }

    private static final String LINK_SEPARATOR = "!.!";
	private static MenuList currentMenu;
    private static MenuList[] menuItems;
    private static String currentUrl;
    /**
     * Index of the page shown: 0 or more is a link page, -1 the help page and -2 the exit page.
     * focus holds the requested page and becomes selectedIndex on the next update.
     */
    private static int selectedIndex;
    private static int focus;
    /**
     * Link page to return to when the exit page is dismissed.
     */
    private static int savedIndex;
    /**
     * Milliseconds summed by update; only the arrow animation reads it.
     */
    public static int tick;
    private static String[] links;
    private static MenuList helpMenu;
    private static MenuList exitMenu;
    private static Image arrowLeft;
    private static Image arrowRight;
    /**
     * Action id that opens the current link; update compares it with input[1].
     */
    private static int menuId;
    private static int[][] menuData;
    private static int count;
    /**
     * Opens currentUrl. A failure sets focus to -1, so the help page shows on the next update.
     */
    public final void run() {
        if (!GameMidlet.openUrl(currentUrl)) {
            focus = -1;
        }
    }
}
