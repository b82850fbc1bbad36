/*
 * Displays a list of menu items (labels, text fields, buttons, selectors, marquees and tables) on
 * a MIDP Canvas, lays them out, scrolls them and turns key presses into actions. Items live in
 * parallel arrays indexed by item number: the setItem* calls fill them, layoutAll measures them
 * into itemLayout (four ints per item) and derives the view, scroll and arrow geometry that
 * paintMenu, updateItems and handleKey then read. The static setFonts and initScrollers must run
 * before initItems, reset, updateItems or paintMenu, and a layout must run after the items are set
 * and before painting, because layoutItems allocates itemLayout and the width arrays. handleKey
 * only records an action in result and sets actionPending; the next updateItems call returns that
 * array once and clears the flag, and handleKey ignores keys until then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList {

   /**
    * Item kinds stored in itemTypes; TYPE_NONE marks an empty slot. isSelectable accepts every
    * kind listed here except TYPE_NONE and TYPE_TABLE, so focus movement skips tables and empty
    * slots.
    */
   public static final int TYPE_LABEL = 0, TYPE_TEXTFIELD = 3;
   public static final int TYPE_BUTTON = 4, TYPE_SELECTOR = 5, TYPE_NONE = -1, TYPE_TABLE = 6;
   public static final int TYPE_MARQUEE = 7;

   /**
    * Bit flags tested with & on alignFlags: ALIGN_JUSTIFIED centres each item horizontally in
    * layoutItems and the unindented wrapped lines in paintValue; ALIGN_CENTERED shifts the content
    * down in paintMenu when it is shorter than the view.
    */
   public static final int ALIGN_JUSTIFIED = (1 << 0), ALIGN_CENTERED = (1 << 1);

   /**
    * In LAYOUT_FREE each item is one row of the shared rowHeight and up/down move the focus; in
    * LAYOUT_HORIZONTAL texts are wrapped over several lines and up/down scroll the content pixel
    * by pixel over time.
    */
   public static final int LAYOUT_FREE = 0, LAYOUT_HORIZONTAL = 1;

   /** Time, in milliseconds, to scroll by the height of one line of the value font. */
   public static final int ANIM_TIME = 300;

   /** Horizontal margin of scrolling text, in pixels. */
   public static final int TEXT_MARGIN = 25;

   /**
    * Offsets into itemLayout, which keeps four ints per item at (i << 2) + CAT_*; for item 2 the
    * height sits at index 8 + 3 = 11.
    */
   public static final int CAT_X = 0, CAT_Y = 1, CAT_WIDTH = 2, CAT_HEIGHT = 3;

   /**
    * Milliseconds per one-pixel step of a scrolling text line in advanceScrollText.
    */
   public static final int SCROLL_DELAY = 40;
   /** Item index used to paint the title. */
   public static final int CAT_ICON = -2;

   /**
    * Tallest sequence height of each arrow sprite plus 2 pixels, found by initScrollers;
    * layoutItems reserves a strip of this size above and below the view for the arrows. Being
    * static, the values are shared by every MenuList.
    */
   public static int MAX_SCROLLER_LEFT_WIDTH = 0;
   public static int MAX_SCROLLER_RIGHT_WIDTH = 0;
   /**
    * Arrow sprites shared by all instances; reset, updateItems and paintMenu call methods on them,
    * so initScrollers must have run first.
    */
   public static Sprite leftScroller, rightScroller;
   /** If true, scroll arrows are reserved whenever there is room for them. */
   public boolean canScroll;
   /** Direction for scrolling. */
   public int scrollDir;
   /** Current scroll offset. */
   public int scrollOffset;
   /** Accumulated scroll time, in milliseconds. */
   public int scrollRemainder;
   /**
    * Height of all laid-out items, from the last item's Y plus its height; compared with
    * viewHeight to decide whether to scroll and draw arrows.
    */
   public int contentHeight;
   /**
    * Arrow centre coordinates relative to the menu origin, set only in the second layout pass that
    * reserves the arrow strips.
    */
   public int arrowCenterX;
   public int leftArrowY, rightArrowY;
   /**
    * Press/release handshake for continuous scrolling: a press sets 0, updateItems sets 1 after
    * applying a step, and a release that comes before that sets 2 so the next update applies one
    * step and then stops. A tap shorter than a frame thus still moves the content.
    */
   public int scrollState;
   /**
    * Scratch registers of advanceScrollText: textX is the pixel offset, textY the direction (1
    * forward, 0 back) and textTick the time left before the next step. Callers copy their own
    * saved state in and out around each call.
    */
   public int textX, textY;
   public int textTick;
   /**
    * Fonts that initItems copies into menuFont, valueFont and labelFont.
    */
   public static TextFont defaultFocusLeft;
   public static TextFont defaultFocusRight;
   public static TextFont defaultFocusCenter;
   /**
    * menuFont draws the title and unselected option texts; valueFont draws wrapped lines in
    * horizontal mode and table cells; labelFont draws free rows, edit fields and the focused row's
    * option text. Each height field caches getHeight of its font.
    */
   public TextFont menuFont;
   public int menuFontHeight;
   public TextFont valueFont;
   public int valueFontHeight;
   public TextFont labelFont;
   public int labelFontHeight;
   /**
    * Font measured by wrapTextLines when useWrapFont is false; that call sets it back to null.
    */
   public static Font font;
   /**
    * Font handed to wrapTextLines through a static field; wrapTextLines sets it back to null, so
    * it must be assigned again before each call, as wrapText and layoutItemSizes do.
    */
   public static TextFont wrapFont;
   /**
    * Current style id.
    *
    * @see #setState
    */
   public int style;
   /**
    * If true, the background is filled with a vertical gradient.
    */
   public boolean fillBackground;
   /**
    * If true, draw a border around the menu and use minimal padding.
    */
   public boolean compact;
   /**
    * If true, the title bar is placed at its own position across the screen width.
    */
   public boolean titleBelow;
   /**
    * If true, fill the title bar background.
    */
   public boolean titleAtTop;
   /** Start color of the background. */
   public int gradientStart, gradientEnd;
   /** Start color of the title bar background. */
   public int gradientStart2, gradientEnd2;
   /**
    * Color of the selected background.
    */
   public int selectionColor;
   /** Horizontal margin around the content. */
   public int sidePadding, bottomPadding;
   /** Position of the title bar when it is not attached to the menu. */
   public int titleX, titleY;
   /** Screen width. */
   public int screenWidth;
   /** Screen height. */
   public int screenHeight;
   /**
    * Height kept free at the bottom of the screen by layoutItems, read from GameScreen2 in
    * initItems.
    */
   public int defaultRowHeight;
   public int layoutMode;
   /**
    * Screen position stored by setPosition and used by paintAt.
    */
   public int posX, posY;
   /**
    * Size given to the last layout, less 8 in each direction when compact.
    */
   public int menuWidth, menuHeight;
   public int itemCount;
   /**
    * Scroll state of the title text, kept between updateFooter calls and read by paintValue.
    */
   public int savedTextX, savedTextY, savedTextTick;
   /**
    * Horizontal shift that centres the title icon and text in their container.
    */
   public int titleOffsetX;
   public int titleHeight;
   public int titleTextWidth;
   public int titleIconWidth;
   /** X coordinate of the content area. */
   public int contentX;
   /** Y coordinate of the content area. */
   public int contentY;
   /** Content area width. */
   public int contentWidth;
   /** Height of the view. */
   public int viewHeight;
   public int alignFlags;
   /**
    * -1 means nothing is selected; layoutAll and focusItem otherwise keep it on a selectable item.
    */
   public int selectedIndex;
   /** Number of visible rows in {@link #LAYOUT_FREE} mode. */
   public int visibleRows;
   /** Height of a row in {@link #LAYOUT_FREE} mode. */
   public int rowHeight;
   /** iconGap is the height of the edit box below a text field item. */
   public int itemTextX, itemTextY, itemTextTick, iconGap, editCursor, cursorBlinkTimer, charIndex;
   /**
    * Raw key code of the last character key pressed while editing; a second press of the same key
    * before cursorBlinkTimer runs out cycles the character instead of inserting a new one.
    */
   public int editItem;
   /** Total elapsed time, in milliseconds. */
   public int elapsedTicks;
   /**
    * Set when a layout has a title text, image or sprite; it controls title layout, painting and
    * scrolling.
    */
   public boolean hasTitle;
   /**
    * inputArmed is cleared by a key that entered a character and set again by each updateItems, so
    * the multi-tap countdown skips the frame of the press itself. actionPending blocks further
    * keys until updateItems has handed result to the caller.
    */
   public boolean editing, inputArmed, actionPending;
   /**
    * result holds {kind, data}: kind 1 with the item's soft action, or kind 0 with a key code.
    * actionKeys holds two soft key codes, -1 if unset: slot 0 activates the selected item, slot 1
    * reports kind 0.
    */
   public final int[] result = new int[2], actionKeys = new int[2];

   /**
    * layoutTitle turns titleText into the single-element titleLines and drops titleText after a
    * full layout; titleLines is what updateFooter and paintValue read.
    */
   public String titleText;
   public String[] titleLines;
   public Image titleImage;
   public Sprite titleSprite;
   /**
    * Per-item layout results: itemLineCount is the number of wrapped lines indented beside the
    * icon in horizontal mode, itemValueWidth the text column width including 8 pixels of padding,
    * itemLabelWidth the icon column width.
    */
   public int[] itemTypes, itemLayout, itemLineCount, itemValueWidth, itemLabelWidth;
   public Image[][] itemImages;
   public Sprite[] itemScrollers;
   /**
    * itemTexts holds the source label until a full layout wraps it into itemLines and drops it.
    */
   public String[] itemTexts;
   public String[][] itemLines;
   /**
    * An itemEnabled value of 1 blocks activation and the slot 0 soft key, and any nonzero value
    * picks the disabled image. itemActions is what result[1] reports for kind 1.
    * itemSelectedOption indexes the option arrays and wraps modulo itemOptionCount.
    */
   public int[] itemEnabled, itemActions, itemOptionTextWidth, itemOptionImageWidth, itemSelectedOption, itemOptionCount;
   public String[][] itemOptionTexts;
   public Image[][] itemOptionImages;
   public Sprite[] itemOptionScrollers;
   /**
    * Prefix code per text field from setEditItem; kind 3 draws a '+' before the text.
    */
   public int[] itemPrefixKind;
   /**
    * One buffer per text field; its capacity, from maxLength, limits how many characters handleKey
    * inserts. editChars is a shared scratch copy sized for the longest buffer.
    */
   public StringBuffer[] editBuffers;
   public char[] editChars;
   /**
    * Table data with cells stored row by row: columnPercents gives each column's share of the
    * width or -1 to fit its content, columnFlags its alignment bits, columnLines the wrapped cell
    * texts, and columnWidths and columnHeights the measured columns and rows.
    */
   public int[][] columnPercents, columnFlags;
   public String[][] columnTexts;
   public String[][][] columnLines;
   public Image[][] columnImages;
   public Sprite[][] columnScrollers;
   public int[][] columnWidths, columnHeights;

   /**
    * Null arguments are allowed: setFontsOrDefault then keeps the font the instance already has.
    */
   public static void setFonts(TextFont focusLeft, TextFont focusRight, TextFont focusCenter) {
      defaultFocusLeft = focusLeft;
      defaultFocusRight = focusRight;
      defaultFocusCenter = focusCenter;
   }

   public static void initScrollers(Sprite left, Sprite right) {
      leftScroller = left;
      rightScroller = right;

      // Compute maximum height for both scrollers.
      MAX_SCROLLER_LEFT_WIDTH = 0;
      // Each sequence is selected in turn so getHeight reports that sequence; the sprites are left
      // on their last sequence until reset selects sequence 0.
      for (int i = 0; i < left.getSequenceCount(); i++) {
         left.setSequence(i, -1, true);
         MAX_SCROLLER_LEFT_WIDTH = Math.max(MAX_SCROLLER_LEFT_WIDTH, left.getHeight() + 2);
      }
      MAX_SCROLLER_RIGHT_WIDTH = 0;
      for (int i = 0; i < right.getSequenceCount(); i++) {
         right.setSequence(i, -1, true);
         MAX_SCROLLER_RIGHT_WIDTH = Math.max(MAX_SCROLLER_RIGHT_WIDTH, right.getHeight() + 2);
      }
   }

   /**
    * Initializes the items to be displayed in the MenuList in order to allocate the necessary memory for whatever number of items is to
    * be set.
    *
    * @param layoutMode The layout type of the items.
    * @param numItems   The number of items to be set.
    * @param alignFlags The alignment flags to assign to the items ({@link #ALIGN_JUSTIFIED} and {@link #ALIGN_CENTERED}).
    */
   public final void initItems(int layoutMode, int numItems, int alignFlags) {
      // Starts a fresh item set: selection, scroll and editing are reset and the core per-item
      // arrays reallocated with every slot TYPE_NONE. Selector, text field and table arrays are
      // created by their own setters on first use.
      this.layoutMode = layoutMode;
      selectedIndex = -1;
      scrollOffset = 0;
      scrollDir = 0;

      this.alignFlags = alignFlags;
      scrollRemainder = 0;

      editing = false;

      itemTypes = new int[numItems];
      for (int i = 0; i < numItems; ++i) {
         itemTypes[i] = TYPE_NONE;
      }
      itemTexts = new String[numItems];
      itemLines = new String[numItems][];
      itemActions = new int[numItems];
      itemEnabled = new int[numItems];
      itemImages = new Image[numItems][];
      itemScrollers = new Sprite[numItems];
      itemCount = numItems;

      savedTextY = 1;
      hasTitle = false;
      itemTextY = 1;
      actionKeys[0] = -1;
      actionKeys[1] = -1;

      // Style 3 is applied on every call, so a different style needs setState after initItems.
      setFontsOrDefault(defaultFocusLeft, defaultFocusRight, defaultFocusCenter);
      setState(3);

      // Screen size is captured here and used by layoutTitle and layoutItems.
      screenWidth = GameScreen2.getScreenWidth();
      screenHeight = GameScreen2.getScreenHeight();
      defaultRowHeight = GameScreen2.getRowHeight();
   }

   public final void setActionKey(int actionKey, int slot) {
      // slot must be 0 or 1; any other value throws from the array access.
      actionKeys[slot] = actionKey;
   }

   public void setState(int style) {
      // Styles 1 to 5 set the fill, title and selection flags; other values change none of them,
      // but padding is still recomputed from the current compact flag and the id is stored. Style
      // 2 keeps whatever gradient colours were set before.
      switch (style) {
         case 1:
            fillBackground = true;
            gradientStart = 0xffffff;
            gradientEnd = 0xffffff;
            titleBelow = false;
            titleAtTop = false;
            selectionColor = 0x90c0d6;
            compact = false;
            canScroll = true;
            break;

         case 2:
            fillBackground = false;
            titleBelow = false;
            titleAtTop = false;
            selectionColor = 0xffdd00;
            compact = false;
            canScroll = true;
            break;

         case 3:
            fillBackground = false;
            gradientStart = 0xff4f00;
            gradientEnd = 0xd50000;
            titleBelow = false;
            titleAtTop = true;
            gradientStart2 = 0x7ae3;
            gradientEnd2 = 0x7ae3;
            selectionColor = 0xffdd00;
            compact = false;
            canScroll = true;
            break;

         case 4:
            fillBackground = true;
            gradientStart = 0xff4f00;
            gradientEnd = 0xd50000;
            titleBelow = true;
            titleAtTop = true;
            gradientStart2 = 0x7ae3;
            gradientEnd2 = 0x7ae3;
            selectionColor = 0xffdd00;
            compact = true;
            canScroll = false;
            break;

         case 5:
            fillBackground = true;
            gradientStart = 0xff4f00;
            gradientEnd = 0xd50000;
            titleBelow = false;
            titleAtTop = true;
            selectionColor = 0xffdd00;
            compact = true;
            canScroll = false;
            break;

         default:
            break;
      }

      // Compact menus get a 4-pixel border from paintMenu, so the content keeps only 1 pixel of
      // padding.
      if (compact) {
         sidePadding = 1;
         bottomPadding = 1;
      } else {
         sidePadding = 6;
         bottomPadding = 8;
      }
      this.style = style;
   }

   /**
    * Set the title to be displayed.
    */
   public void setTitle(String text, Image img, int scrolling) {
      // The title counts as present when either text or image is given; passing both null removes
      // it.
      hasTitle = (text != null) || (img != null);
      titleText = text;
      titleImage = img;
   }

   public final void setTitle(String text, Sprite spr, int scrolling) {
      // The Image overload runs first with a null image, so a sprite title replaces any title
      // image while the text rule still applies.
      setTitle(text, (Image) null, scrolling);
      hasTitle |= (spr != null);
      titleSprite = spr;
   }

   /**
    * Set an item icon.
    *
    * @param index       Item index.
    * @param type        Item type.
    * @param label       Item label.
    * @param iconImages  Array of images, one per item state.
    * @param softAction  Soft key action.
    */
   public final void setItemImages(int index, int type, String label, Image[] iconImages, int softAction) {
      // An occupied slot is cleared first, which releases its sprites, drops its option and column
      // data and may move the selection off it. iconImages is indexed by the image mode chosen in
      // paintItemContent.
      if (itemTypes[index] != TYPE_NONE) {
         clearItem(index);
      }

      itemTypes[index] = type;
      itemActions[index] = softAction;
      itemImages[index] = iconImages;
      itemTexts[index] = label;
   }

   /**
    * Set an item scroller animation.
    *
    * @param index       Item index.
    * @param type        Item type.
    * @param label       Item label.
    * @param s           Sprite.
    * @param softAction  Soft key action.
    */
   public final void setItemScroller(int index, int type, String label, Sprite s, int softAction) {
      // The sprite takes the place of the images; paintItemContent selects the sprite sequence
      // matching the item's image mode.
      setItemImages(index, type, label, (Image[]) null, softAction);
      itemScrollers[index] = s;
   }

   /**
    * Set a text edit field item.
    *
    * @param initialText Initial text of the field, or null.
    */
   public final void setEditItem(int index, int type, String initialText, String title, Image[] iconImages, int maxLength, int softAction) {
      // The item is always stored as TYPE_TEXTFIELD; the type argument picks the prefix kind
      // instead. The edit arrays are created on first use with a slot for every item.
      setItemImages(index, TYPE_TEXTFIELD, title, iconImages, softAction);

      if (itemPrefixKind == null) {
         itemPrefixKind = new int[itemCount];
         editBuffers = new StringBuffer[itemCount];
      }

      // maxLength is raised to at least 2 and becomes the buffer capacity; editChars only grows,
      // so it fits the longest field.
      maxLength = Math.max(2, maxLength);
      if ((editChars == null) || (maxLength > editChars.length)) {
         editChars = new char[maxLength];
      }
      editBuffers[index] = new StringBuffer(maxLength);

      // Type to prefix kind: 0→0, 1→1, 2→3, 3→2, 10→4; other values leave the previous kind, 0 in
      // a fresh array.
      switch (type) {
         case 0:
            itemPrefixKind[index] = 0;
            break;

         case 1:
            itemPrefixKind[index] = 1;
            break;

         case 2:
            itemPrefixKind[index] = 3;
            break;

         case 3:
            itemPrefixKind[index] = 2;
            break;

         case 10:
            itemPrefixKind[index] = 4;
            break;

         default:
            break;
      }

      // An initial text longer than maxLength is appended in full, the StringBuffer growing past
      // the requested capacity.
      if (initialText != null) {
         editBuffers[index].append(initialText);
      }
   }

   public final void setEditItemScroller(int index, int type, String initialText, String title, Sprite s, int maxLength, int softAction) {
      setEditItem(index, type, initialText, title, (Image[]) null, maxLength, softAction);
      itemScrollers[index] = s;
   }

   /**
    * Set selector options.
    *
    * @param index              Item index.
    * @param title              Item title.
    * @param titleImage         Item title icon.
    * @param options            Array of selectable options.
    * @param optionImage        Array of images for these options.
    * @param softKeyAssociation Soft key association.
    */
   public final void setItemOptions(int index, String title, Image[] titleImage, String[] options, Image[] optionImage, int softKeyAssociation) {
      // The option count is the larger of the text and image array lengths, so either array may be
      // null; the selection restarts at option 0. Option arrays are created on first use.
      setItemImages(index, TYPE_SELECTOR, title, titleImage, softKeyAssociation);

      if (itemSelectedOption == null) {
         itemSelectedOption = new int[itemCount];
         itemOptionCount = new int[itemCount];
      }
      itemSelectedOption[index] = 0;
      itemOptionCount[index] = (options != null) ? options.length : 0;

      if (itemOptionTexts == null) {
         itemOptionTexts = new String[itemCount][];
      }
      itemOptionTexts[index] = options;
      itemOptionCount[index] = Math.max(itemOptionCount[index], (optionImage != null) ? optionImage.length : 0);

      if (itemOptionImages == null) {
         itemOptionImages = new Image[itemCount][];
      }
      itemOptionImages[index] = optionImage;
      if (itemOptionScrollers == null) {
         itemOptionScrollers = new Sprite[itemCount];
      }
   }

   public final void setItemOptions(int index, String title, Sprite titleSprite, String[] optionTexts, Sprite optionSprite, int softKeyAssociation) {
      setItemOptions(index, title, (Image[]) null, optionTexts, (Image[]) null, softKeyAssociation);
      // A sprite counts each sequence as one option, so paintOptions shows sequence n for option
      // n.
      itemOptionCount[index] = Math.max(itemOptionCount[index], (optionSprite != null) ? optionSprite.getSequenceCount() : 0);

      itemScrollers[index] = titleSprite;
      itemOptionScrollers[index] = optionSprite;
   }

   // Clear an item and try to free some memory.
   public final void clearItem(int index) {
      // When the selected item is cleared, the search goes forward and, if that wrapped to a lower
      // index or found nothing, backward instead. Example: with items 0, 2 and 4 selectable and 4
      // selected, the forward search wraps to 0, so the previous selectable item 2 is taken.
      if ((itemTypes[index] != TYPE_NONE) && (selectedIndex == index)) {
         // If clearing the selected item, look for another one that can be selected.
         selectedIndex = nextSelectable(index);
         if (selectedIndex < index) {
            selectedIndex = previousSelectable(index);
         }
      }

      // Clear images.
      if (itemImages != null) {
         itemImages[index] = null;
      }
      if (itemOptionImages != null) {
         itemOptionImages[index] = null;
      }
      if (columnImages != null) {
         columnImages[index] = null;
      }

      // Deallocate sprites.
      if ((itemScrollers != null) && (itemScrollers[index] != null)) {
         // Sprites are released, not only dropped, so a sprite passed in must not be used
         // elsewhere once its item is cleared or replaced.
         itemScrollers[index].release();
         itemScrollers[index] = null;
      }
      if ((itemOptionScrollers != null) && (itemOptionScrollers[index] != null)) {
         itemOptionScrollers[index].release();
         itemOptionScrollers[index] = null;
      }
      if ((columnScrollers != null) && (columnScrollers[index] != null)) {
         for (int j = 0; j < columnScrollers[index].length; j++) {
            if (columnScrollers[index][j] != null) {
               columnScrollers[index][j].release();
            }
         }
         columnScrollers[index] = null;
      }

      // Clear string references.
      itemTexts[index] = null;
      itemLines[index] = null;
      // Marking the slot TYPE_NONE makes it unselectable and lets setItemImages skip clearing it
      // again.
      itemTypes[index] = TYPE_NONE;

      // Clear selector parameters if necessary.
      if (itemOptionTexts != null) {
         itemOptionTexts[index] = null;
      }

      // Clear column arrays if necessary.
      if (columnPercents != null) {
         columnPercents[index] = null;
         columnFlags[index] = null;
         columnTexts[index] = null;
      }
      if (columnWidths != null) {
         columnWidths[index] = null;
         columnHeights[index] = null;
         columnLines[index] = null;
      }
   }

   public final void setFontsOrDefault(TextFont normal, TextFont selected, TextFont normalAligned) {
      // Each font and its cached height are replaced only when the argument is non-null.
      if (normal != null) {
         this.menuFont = normal;
         menuFontHeight = normal.getHeight();
      }
      if (selected != null) {
         this.valueFont = selected;
         valueFontHeight = selected.getHeight();
      }
      if (normalAligned != null) {
         this.labelFont = normalAligned;
         labelFontHeight = normalAligned.getHeight();
      }
   }

   /** @return The menu width. */
   public final int computeWidth(int screenWidth) {
      // Measures with unlimited height and computeSize true, so source texts stay for the real
      // layout. A titleBelow title does not count, since it spans the screen on its own.
      layoutAll(screenWidth, Integer.MAX_VALUE, true);

      int titleWidth = 0;
      if (!titleBelow) {
         titleWidth = Math.max(0, titleTextWidth + titleIconWidth);
      }

      int itemWidth = 0;
      for (int i = 0; i < itemCount; ++i) {
         itemWidth = Math.max(itemWidth, itemLayout[(i << 2) + CAT_WIDTH]);
      }

      // menuWidth - (contentWidth - itemWidth) is the widest item plus the side padding on both
      // sides. Example: width 240, padding 6, contentWidth 228 and a widest item of 100 give 240 -
      // 128 = 112. Compact adds back the 8 pixels layoutAll removed for the border.
      int width = Math.max(titleWidth, menuWidth - (contentWidth - itemWidth));
      if (compact) {
         width += 8;
      }
      return width;
   }

   /** @return The menu height. */
   public final int computeHeight(int screenWidth, int screenHeight) {
      layoutAll(screenWidth, screenHeight, true);

      // visibleHeight is the part of the view the content actually needs.
      int visibleHeight = Math.min(viewHeight, contentHeight);
      if (layoutMode == LAYOUT_FREE) {
         // Round visible height down to whole rows.
         visibleHeight = (visibleHeight / rowHeight) * rowHeight;
      }

      // Unused view height is taken off menuHeight. Example: viewHeight 100, contentHeight 130 and
      // rowHeight 24 give visibleHeight 96, so the height is 4 pixels less than menuHeight.
      int height = menuHeight - (viewHeight - visibleHeight);
      if (compact) {
         height += 8;
      }
      return height;
   }

   /**
    * @param screenWidth  The maximum screen width.
    * @param screenHeight The maximum screen height.
    */
   public void layoutSize(int screenWidth, int screenHeight) {
      // Full layout: unlike computeWidth and computeHeight it drops source texts and selects an
      // item.
      layoutAll(screenWidth, screenHeight, false);
   }

   /**
    * Recompute layout elements from the provided parameters.
    *
    * @param screenWidth  The maximum screen width.
    * @param screenHeight The maximum screen height.
    * @param computeSize  If true, only measure: source texts are kept and no item gets selected.
    */
   public final void layoutAll(int screenWidth, int screenHeight, boolean computeSize) {
      // Compact menus lose 8 pixels each way for the 4-pixel border paintMenu draws around them.
      if (compact) {
         screenWidth -= 8;
         screenHeight -= 8;
      }

      menuWidth = screenWidth;
      menuHeight = screenHeight;
      contentX = sidePadding;
      contentWidth = screenWidth - (sidePadding << 1);

      // The title goes first because layoutItems starts the content below titleHeight.
      layoutTitle(computeSize);
      layoutItems(computeSize);

      // Measuring stops here, leaving selection, visibleRows and scroll untouched.
      if (computeSize) {
         return;
      }

      // Number of rows in LAYOUT_FREE mode.
      if (layoutMode == LAYOUT_FREE) {
         visibleRows = viewHeight / rowHeight;
      }

      // Select first item if none is selected.
      if (selectedIndex == -1) {
         selectedIndex = 0;
      }
      // Ensure that the selected item can be selected.
      selectedIndex = nextSelectable(selectedIndex);

      // Stepping forward and then back returns to the start item when it is selectable, e.g. 0 → 1
      // → 0 with three selectable items; otherwise the pair lands on some selectable item, or -1
      // when there is none.
      if (selectedIndex != -1) {
         selectedIndex = previousSelectable(selectedIndex);
      }

      scrollOffset = 0;

      // focusItem recomputes the scroll from offset 0 so the selection is in view.
      if (selectedIndex != -1) {
         focusItem(selectedIndex);
      }
   }

   /**
    * Set the menu origin and size.
    */
   public void setPosition(int x, int y, int width, int height) {
      // The width and height bound the layout; the position only matters for paintAt.
      layoutSize(width, height);
      posX = x;
      posY = y;
   }

   public final void reset() {
      // Reinstalls the soft keys, stops continuous scrolling, restarts the title scroll delay and
      // puts both arrows back on sequence 0.
      activeListener();
      scrollDir = 0;
      savedTextTick = 0;
      leftScroller.setSequence(0, -1, true);
      rightScroller.setSequence(0, -1, true);
   }

   /**
    * Advance animations and scrolling.
    *
    * @param time The elapsed time, in milliseconds.
    * @return An array with the pending action, or <tt>null</tt> if there is none.
    */
   public final int[] updateItems(int time) {
      // Call once per frame with the elapsed milliseconds; it advances the multi-tap timer,
      // continuous scrolling, text and sprite animations, and returns result if handleKey recorded
      // an action since the last call.
      int state;

      // Text field character linger.
      if (inputArmed && (cursorBlinkTimer > 0)) {
         // The timer only counts down from the frame after the key press, because that press
         // clears inputArmed.
         cursorBlinkTimer -= time;
      }

      elapsedTicks += time;
      inputArmed = true;

      if ((scrollDir != 0) && (contentHeight > viewHeight)) {
         // Adjust scroll offset from elapsed time.
         scrollRemainder += time;
         // Accumulated time is turned into whole pixels at valueFontHeight pixels per ANIM_TIME,
         // and only the time used is subtracted, so leftovers carry to the next frame. Example: a
         // font height of 15 makes 20 ms per pixel; 50 ms gives 2 pixels and keeps 10 ms.
         state = (scrollRemainder * valueFontHeight) / ANIM_TIME;
         scrollRemainder -= (state * ANIM_TIME) / valueFontHeight;

         if (scrollDir == 2) {
            scrollOffset -= state;
         } else if (scrollDir == 1) {
            scrollOffset += state;
         }

         // After a release that came before any step, this single step is the last; otherwise the
         // press is marked as having scrolled, so a later release stops it at once.
         if (scrollState == 2) {
            scrollDir = 0;
         } else {
            scrollState = 1;
         }

         // Clamped to 0..contentHeight - viewHeight, which is positive inside this branch.
         scrollOffset = Math.max(scrollOffset, 0);
         scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
      }

      // Update animation times.
      if (hasTitle) {
         updateFooter(time);
      }
      for (int i = 0; i < itemCount; ++i) {
         updateItem(i, time);
      }

      leftScroller.advanceTime(time);
      rightScroller.advanceTime(time);

      boolean leftReset = false;
      boolean rightReset = false;
      // In horizontal mode each arrow shows sequence 2 while scrolling in its direction and 0
      // otherwise; in free mode a focus move plays sequence 1 and the arrow returns to 0 once
      // isFinished reports it done.
      if (layoutMode == LAYOUT_HORIZONTAL) {
         // The arrow of the active scrolling direction shows animation 2.
         state = (scrollDir == 2) ? 2 : 0;
         if (state != leftScroller.getSequenceIndex()) {
            leftScroller.setSequence(state, -1, true);
            leftReset = (state == 0);
         }

         state = (scrollDir == 1) ? 2 : 0;
         if (state != rightScroller.getSequenceIndex()) {
            rightScroller.setSequence(state, -1, true);
            rightReset = (state == 0);
         }
      } else {
         if (leftScroller.isFinished()) {
            leftScroller.setSequence(0, -1, true);
            leftReset = true;
         }
         if (rightScroller.isFinished()) {
            rightScroller.setSequence(0, -1, true);
            rightReset = true;
         }
      }

      // An arrow that has just returned to sequence 0 copies the other arrow's state, so idle
      // arrows stay in step.
      if (leftReset) {
         leftScroller.copyStateFrom(rightScroller);
      }
      if (rightReset) {
         rightScroller.copyStateFrom(leftScroller);
      }

      // Return the pending action, and acknowledge it.
      if (actionPending) {
         // The same result array is handed out every time, so the caller must read it before the
         // next handleKey overwrites it.
         actionPending = false;
         return result;
      }
      return null;
   }

   /**
    * Draw the MenuList.
    */
   public void paintMenu(Graphics g, int originX, int originY) {
      // Draws background, title, border, visible items and arrows in that order, then restores the
      // caller's clip.
      if (compact) {
         // Leave room for the border.
         originX += 4;
         originY += 4;
      }

      // Store current clipping parameters, and calculate drawing areas.
      final int savedX = g.getClipX(), savedY = g.getClipY(), savedWidth = g.getClipWidth(), savedHeight = g.getClipHeight();
      // area1 is the title bar and area2 the menu body; they overlap until the title height is
      // taken off area2.
      int area1X = 0, area1Y = 0, area1Width = 0, area1Height = 0;
      int area2X = originX, area2Y = originY, area2Width = menuWidth, area2Height = menuHeight;
      if (hasTitle) {
         if (titleBelow) {
            // A title set apart from the menu spans the whole screen width at titleX, titleY.
            area1X = titleX;
            area1Y = titleY;
            area1Width = screenWidth;
         } else {
            area1X = originX;
            area1Y = originY;
            area1Width = menuWidth;
         }
         area1Height = titleHeight;
      }

      // Fill background.
      if (fillBackground) {
         g.setClip(area2X, area2Y, area2Width, area2Height);
         paintLabel(g, area2X, area2Y, area2Width, area2Height);
      }

      // Fill the title bar background.
      if (hasTitle && titleAtTop) {
         // The title fill only happens with titleAtTop, and only then is the body shortened by the
         // title height.
         g.setClip(area1X, area1Y, area1Width, area1Height);
         paintTitle(g, area1X, area1Y, area1Width, area1Height);

         // Leave the title out of the area for content.
         area2Y += area1Height;
         area2Height -= area1Height;
      }

      // Draw border around the menu.
      if (compact) {
         // The border of a compact menu encloses an attached title too, so the title height is
         // given back to area2 first.
         if (!titleBelow && titleAtTop) {
            area2Y -= area1Height;
            area2Height += area1Height;
         }

         // Drawn 4 pixels outside the body, in the space made by the origin shift at the start.
         paintBorder(g, area2X - 4, area2Y - 4, area2Width + 8, area2Height + 8);
      }

      // Draw the title bar contents.
      int contentTop = originY;
      if (hasTitle) {
         // titleOffsetX centres the icon and text within the title bar.
         int barX = area1X + titleOffsetX;
         g.setClip(barX, area1Y, area1Width, titleHeight);
         paintBar(g, barX, area1Y, area1Height);
         contentTop += titleHeight;
      }

      // Move view area to the content region.
      g.setClip(originX, contentTop, menuWidth, menuHeight - titleHeight);

      // Center the content vertically on the view area if necessary.
      if (((alignFlags & ALIGN_CENTERED) != 0) && (contentHeight < viewHeight)) {
         // Example: viewHeight 120 and contentHeight 80 move the content down by 20.
         originY += (viewHeight - contentHeight) >> 1;
      }

      if (layoutMode == LAYOUT_FREE) {
         for (int i = 0; i < itemCount; ++i) {
            // Compute the item's origin and dimensions.
            int itemX = originX + contentX + itemLayout[(i << 2) + CAT_X];
            // Item Y values are relative to contentY; subtracting scrollOffset gives the position
            // inside the view.
            int itemY = itemLayout[(i << 2) + CAT_Y] - scrollOffset;
            int itemWidth = itemLayout[(i << 2) + CAT_WIDTH];
            int itemHeight = itemLayout[(i << 2) + CAT_HEIGHT];
            // Only whole rows are drawn.
            if ((itemY >= 0) && (itemY + itemHeight <= viewHeight)) {
               // Example: rowHeight 24 and scrollOffset 48 put the item at Y 48 on the view's top
               // edge and skip the one at Y 24, which would start at -24.
               int screenY = itemY + (originY + contentY);
               g.setClip(originX + contentX, originY + contentY, contentWidth, viewHeight);
               paintRow(g, i, itemX, screenY, itemWidth, itemHeight, originX);
            }
         }
      } else if (layoutMode == LAYOUT_HORIZONTAL) {
         for (int i = 0; i < itemCount; ++i) {
            int itemX = contentX + itemLayout[(i << 2) + CAT_X];
            int itemY = contentY + itemLayout[(i << 2) + CAT_Y] - scrollOffset;
            int itemWidth = itemLayout[(i << 2) + CAT_WIDTH];
            int itemHeight = itemLayout[(i << 2) + CAT_HEIGHT];
            // Partially visible items are drawn here and cut by the view clip, since wrapped items
            // can be taller than the view.
            if ((itemY + itemHeight >= contentY) && (itemY < (contentY + viewHeight))) {
               g.setClip(originX + contentX, originY + contentY, contentWidth, viewHeight);
               paintRow(g, i, originX + itemX, originY + itemY, itemWidth, itemHeight, originX);
            }
         }
      }

      // Draw arrows.
      boolean drawLeft = (scrollOffset > 0), drawRight = scrollOffset + viewHeight < contentHeight;
      // An arrow appears while content is hidden above or below; the caller's clip comes back
      // first because the arrows sit in the strips outside the view clip.
      if (drawLeft) {
         int spriteX = originX + arrowCenterX;
         int spriteY = originY + leftArrowY;
         spriteX -= leftScroller.getWidth() >> 1;
         spriteY -= leftScroller.getHeight() >> 1;
         g.setClip(savedX, savedY, savedWidth, savedHeight);
         leftScroller.draw(g, spriteX + leftScroller.getOffsetX(), spriteY + leftScroller.getOffsetY());
      }
      if (drawRight) {
         int spriteX = originX + arrowCenterX;
         int spriteY = originY + rightArrowY;
         spriteX -= rightScroller.getWidth() >> 1;
         spriteY -= rightScroller.getHeight() >> 1;
         g.setClip(savedX, savedY, savedWidth, savedHeight);
         rightScroller.draw(g, spriteX + rightScroller.getOffsetX(), spriteY + rightScroller.getOffsetY());
      }

      // Restore clipping parameters.
      g.setClip(savedX, savedY, savedWidth, savedHeight);
   }

   public final void paintAt(Graphics g) {
      paintMenu(g, posX, posY);
   }

   /**
    * @param key  Key code.
    * @param type Event type: 0 pressed, 1 released, 3 soft key.
    */
   public void handleKey(int key, int type) {
      // Keys are ignored while an action waits for updateItems. A path that sets value records a
      // result: value 1 reports the selected item's soft action, value 0 reports a key code.
      int value = -1;

      // Check for input if there is no other input being handled.
      if (!actionPending) {
         switch (type) {
            case 0: {
               // The raw key is mapped to a Canvas.KEY_NUM* code for navigation; the editing
               // branch also compares raw codes.
               int keyNum = GameScreen2.mapKeyCode(key);
               if (editing) {
                  char[] keyChars;
                  // When GameScreen2.loadChars returns characters, the press types text; otherwise
                  // it may move the caret, end editing or delete.
                  if ((keyChars = GameScreen2.loadChars()) != null) {
                     // Same key pressed again in time: cycle through its characters.
                     if ((key == editItem) && (cursorBlinkTimer > 0) && (keyChars.length > 1)) {
                        // Example with characters {a, b, c}: the first press inserts a, and
                        // presses within the window replace it with b, then c, then a again.
                        ++charIndex;
                        if (charIndex >= keyChars.length) {
                           charIndex = 0;
                        }

                        // Change character to the appropriate one.
                        editBuffers[selectedIndex].setCharAt(editCursor - 1, keyChars[charIndex]);
                     } else if (editBuffers[selectedIndex].length() < editBuffers[selectedIndex].capacity()) {
                        // Add the first character of the key at the caret position.
                        charIndex = 0;
                        // A full buffer ignores new characters, but the timer and editItem below
                        // are still updated.
                        editBuffers[selectedIndex].insert(editCursor, keyChars[charIndex]);

                        // Advance caret.
                        ++editCursor;
                     }

                     // 750 ms window for cycling; clearing inputArmed keeps this frame's
                     // updateItems from shortening it.
                     cursorBlinkTimer = 750;
                     inputArmed = false;
                     editItem = key;
                     break;
                  }

                  if (keyNum == Canvas.KEY_NUM4) {
                     // Move cursor to the left.
                     editCursor = Math.max(editCursor - 1, 0);
                     break;
                  }
                  if (keyNum == Canvas.KEY_NUM6) {
                     // Move cursor to the right.
                     editCursor = Math.min(editCursor + 1, editBuffers[selectedIndex].length());
                     break;
                  }
                  if (keyNum == Canvas.KEY_NUM5) {
                     setEditing(!editing);
                     break;
                  }
                  // Raw key code -8 deletes the character before the caret.
                  if ((key == -8) && (editCursor > 0)) {
                     editBuffers[selectedIndex].deleteCharAt(--editCursor);
                  }
                  break;
               }

               // Left and right change the option of buttons and selectors.
               if ((layoutMode == LAYOUT_FREE) && (selectedIndex != -1) && ((itemTypes[selectedIndex] == TYPE_BUTTON) || (itemTypes[selectedIndex] == TYPE_SELECTOR)) && (itemEnabled[selectedIndex] != 1)) {
                  // Free layout only: left and right step the option of an enabled button or
                  // selector. Other keys pass through the modulo unchanged, and no break follows,
                  // so they are still checked below.
                  int oldOption = itemSelectedOption[selectedIndex];
                  if (keyNum == Canvas.KEY_NUM4) {
                     --itemSelectedOption[selectedIndex];
                  } else if (keyNum == Canvas.KEY_NUM6) {
                     ++itemSelectedOption[selectedIndex];
                  }
                  // Adding the count before the modulo keeps a step left from option 0 in range:
                  // with 3 options, -1 becomes (-1 + 3) % 3 = 2.
                  itemSelectedOption[selectedIndex] = (itemSelectedOption[selectedIndex] + itemOptionCount[selectedIndex]) % itemOptionCount[selectedIndex];

                  // Return an action if the selected option has changed.
                  if (itemSelectedOption[selectedIndex] != oldOption) {
                     value = 1;
                  }
               }

               // In free layout fire acts on the enabled selected item: a label reports its
               // action, a text field toggles editing and reports when editing ends, buttons and
               // selectors advance one option and report; other kinds do nothing.
               if (keyNum == Canvas.KEY_NUM5) {
                  if (layoutMode == LAYOUT_FREE) {
                     if ((selectedIndex != -1) && (itemEnabled[selectedIndex] != 1)) {
                        if (itemTypes[selectedIndex] == TYPE_LABEL) {
                           value = 1;
                           break;
                        }
                        if ((itemTypes[selectedIndex] != TYPE_SELECTOR) && (itemTypes[selectedIndex] != TYPE_BUTTON)) {
                           if (itemTypes[selectedIndex] == TYPE_TEXTFIELD) {
                              setEditing(!editing);

                              // Also order to update if we were editing.
                              if (!editing) {
                                 value = 1;
                              }
                           }
                           break;
                        }
                        // Switch to the next option.
                        itemSelectedOption[selectedIndex] = (itemSelectedOption[selectedIndex] + 1) % itemOptionCount[selectedIndex];
                        value = 1;
                     }
                     break;
                  }
                  // In horizontal mode fire reports kind 0 with the slot 0 action key in place of
                  // the pressed key.
                  value = 0;
                  key = actionKeys[0];
                  break;
               }

               if (keyNum == Canvas.KEY_NUM2) {
                  if (layoutMode == LAYOUT_FREE) {
                     int target;
                     // Focus moves to the previous selectable item, wrapping to the last, plays
                     // the up arrow's sequence 1, and the soft keys follow the new item.
                     if ((target = previousSelectable(selectedIndex)) != -1) {
                        focusItem(target);
                        leftScroller.setSequence(1, 1, true);
                        activeListener();
                     }
                     break;
                  }
                  // Horizontal mode starts continuous scrolling, ended through the scrollState
                  // handshake on release.
                  if (layoutMode == LAYOUT_HORIZONTAL) {
                     // Scroll up.
                     scrollDir = 2;
                     scrollState = 0;
                  }
                  break;
               }

               if (keyNum == Canvas.KEY_NUM8) {
                  if (layoutMode == LAYOUT_FREE) {
                     int target;
                     if ((target = nextSelectable(selectedIndex)) != -1) {
                        focusItem(target);
                        rightScroller.setSequence(1, 1, true);
                        activeListener();
                     }
                     break;
                  }
                  if (layoutMode == LAYOUT_HORIZONTAL) {
                     // Scroll down.
                     scrollDir = 1;
                     scrollState = 0;
                  }
               }
               break;
            }

            case 1:
               // Release stops scrolling now if at least one step was applied; otherwise
               // updateItems applies one step and stops.
               if (scrollState == 1) {
                  scrollDir = 0;
                  break;
               }
               scrollState = 2;
               break;

            case 3:
               if (layoutMode == LAYOUT_FREE) {
                  // Slot 1 reports kind 0 unless the checks below replace it with an item action.
                  if (key == actionKeys[1]) {
                     value = 0;
                  }
                  if ((selectedIndex != -1) && (itemEnabled[selectedIndex] != 1)) {
                     // Soft keys 3, 1 and 8 are the ones activeListener and setEditing install for
                     // a text field: start editing, stop editing and delete before the caret.
                     if ((key == 3) && (itemTypes[selectedIndex] == TYPE_TEXTFIELD)) {
                        setEditing(true);
                     } else if ((key == 1) && editing) {
                        setEditing(false);
                     } else if ((key == 8) && editing && (editCursor > 0)) {
                        editBuffers[selectedIndex].deleteCharAt(--editCursor);
                     }
                     // Slot 0 advances a button or selector option and reports the item's action;
                     // when both slots hold the same key, kind 1 wins.
                     if (key == actionKeys[0]) {
                        if ((itemTypes[selectedIndex] == TYPE_BUTTON) || (itemTypes[selectedIndex] == TYPE_SELECTOR)) {
                           itemSelectedOption[selectedIndex] = (itemSelectedOption[selectedIndex] + 1) % itemOptionCount[selectedIndex];
                        }
                        value = 1;
                     }
                  }
                  break;
               }
               // In horizontal mode every soft key is reported as kind 0 with its code.
               value = 0;
               break;

            default:
               break;
         }
      }

      // Return any received information.
      if (value != -1) {
         actionPending = true;
         result[0] = value;

         // For kind 1 result[1] comes from itemActions; every path that sets value 1 has checked
         // that selectedIndex is not -1.
         if (value == 1) {
            result[1] = itemActions[selectedIndex];
            return;
         }
         result[1] = key;
      }
   }

   /**
    * Select the first selectable item starting at the given index.
    */
   public void focusItem(int first) {
      // first - 1 makes the search begin at first itself, so first is kept when selectable and
      // otherwise the next selectable item is used. The item's text scroll restarts below.
      selectedIndex = nextSelectable(first - 1);
      if (selectedIndex == -1) {
         return;
      }

      itemTextTick = 0;
      itemTextX = 0;
      itemTextY = 0;
      // Only free layout has rows; a horizontal page starts at its top.
      if ((layoutMode == LAYOUT_FREE) && (contentHeight > viewHeight)) {
         // The scroll is chosen in whole rows. Example: rowHeight 20, ten rows, visibleRows 4,
         // offset 0 and item row 7: topRow becomes max(0, 5) = 5, then min(5, 6) = 5, stays within
         // 0..6, so scrollOffset 100 shows rows 5 to 8.
         int topRow = scrollOffset / rowHeight;
         int totalRows = contentHeight / rowHeight;
         int rowIndex = itemLayout[(first << 2) + CAT_Y] / rowHeight;

         // Keep the item near the middle of the view, within the scroll limits.
         topRow = Math.max(topRow, rowIndex - (visibleRows >> 1));
         topRow = Math.min(topRow, rowIndex - ((visibleRows - 1) >> 1));
         topRow = Math.max(topRow, 0);
         topRow = Math.min(topRow, totalRows - visibleRows);

         scrollOffset = topRow * rowHeight;
      } else {
         scrollOffset = 0;
      }

      itemTextY = 0;
      itemTextX = 0;
   }

   public final void setItemEnabled(int index, int value) {
      itemEnabled[index] = value;
   }

   public final int getItemEnabled(int index) {
      return itemEnabled[index];
   }

   public final void setItemSelectedOption(int index, int option) {
      // option must lie in 0..itemOptionCount - 1, because paintOptions indexes the option arrays
      // with it.
      itemSelectedOption[index] = option;
   }

   public final int getItemSelectedOption(int index) {
      return itemSelectedOption[index];
   }

   public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int bandHeight) {
      // Paints bands of bandHeight pixels, each coloured by linear interpolation of every channel
      // at i / (height - 1), the last band cut to fit. Example: 0xff4f00 to 0xd50000 over 101
      // pixels gives red 255 + 50 * -42 / 100 = 234 at row 50. Equal colours take a single
      // fillRect.
      final int startR = (startColor & 0xff0000) >> 16;
      final int startG = (startColor & 0xff00) >> 8;
      final int startB = (startColor & 0xff);
      final int deltaR = ((endColor & 0xff0000) >> 16) - startR, deltaG = ((endColor & 0xff00) >> 8) - startG;
      final int deltaB = (endColor & 0xff) - startB;

      int yStep;

      if (startColor != endColor) {
         yStep = bandHeight;
         for (int i = 0; i < height; i += yStep) {
            if ((i + yStep) > height) {
               yStep = height - i;
            }

            g.setColor(startR + (i * deltaR) / (height - 1), startG + (i * deltaG) / (height - 1), startB + (i * deltaB) / (height - 1));
            g.fillRect(x, y + i, width, yStep);
         }
      } else {
         // Draw it through a fillRect.
         g.setColor(startColor);
         g.fillRect(x, y, width, height);
      }
   }

   /**
    * Wrap <tt>text</tt> into lines of at most <tt>width</tt> pixels.
    *
    * @param text   String to wrap.
    * @param font   Font to get char widths from.
    * @param width  Maximum display width.
    * @return The wrapped lines.
    */
   public static String[] wrapText(String text, TextFont font, int width) {
      // No indent; wrapTextLines clears wrapFont after use.
      wrapFont = font;
      return wrapTextLines(text, width, 0, 0, true);
   }

   /**
    * Compute dimensions of the title.
    */
   public final void layoutTitle(boolean computeSize) {
      // An image's size goes through Background.measure with 4 extra pixels of height; a sprite,
      // if set, overrides it with its own width plus 8.
      if (hasTitle) {
         int iconWidth = 0, iconHeight = 0;
         if (titleImage != null) {
            Background.measure(titleImage.getWidth(), titleImage.getHeight());
            iconWidth = Background.measuredWidth;
            iconHeight = Background.measuredHeight + 4;
         }
         if (titleSprite != null) {
            iconWidth = titleSprite.getWidth() + 8;
            iconHeight = titleSprite.getHeight();
         }

         this.titleIconWidth = iconWidth;
         // titleHeight is the taller of a menuFont line and the icon.
         titleHeight = Math.max(menuFontHeight, iconHeight);

         int titleWidth = iconWidth;
         int container = (titleBelow ? screenWidth : menuWidth);

         // The text becomes one line; after a full layout titleText is dropped and later layouts
         // reuse titleLines.
         if (titleText != null) {
            titleLines = new String[]{titleText};
         }

         int textWidth = 0;
         boolean hasText = false;
         if (titleLines != null) {
            for (int i = 0; i < titleLines.length; ++i) {
               String line = titleLines[i];
               textWidth = Math.max(textWidth, menuFont.stringWidth(line));
            }
            hasText = true;

            if (!computeSize) {
               this.titleText = null;
            }
         }

         if (hasText) {
            // The text column is capped so icon and text fit the container, plus 8 pixels of
            // padding. Example: container 240, icon 40 and text 250 give min(250, 192) + 8 = 200,
            // so the title fills 240 and the text scrolls in updateFooter.
            this.titleTextWidth = Math.min(textWidth, container - titleWidth - 8) + 8;
            titleWidth += titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         // Center the title contents horizontally.
         titleOffsetX = 0;
         // Half of the unused container width goes to the left.
         titleOffsetX = (container - titleWidth) >> 1;
         return;
      }
      this.titleHeight = 0;
   }

   /**
    * Compute size and origin for all items.
    */
   public final void layoutItems(boolean computeSize) {
      // Top of the content area.
      int top;
      // Content starts below the title; bottomPadding is added above it only for a titleBelow
      // title or when there is no title.
      if (hasTitle) {
         top = titleHeight;
         if (titleBelow) {
            top += bottomPadding;
         }
      } else {
         top = bottomPadding;
      }
      contentY = top;

      // bottomLimit keeps the view above the last defaultRowHeight pixels of the screen, counted
      // from titleY. fullViewHeight is the view without arrows, arrowViewHeight the view with both
      // arrow strips removed.
      int bottomLimit = titleY + screenHeight - defaultRowHeight;
      int fullViewHeight = Math.min(menuHeight - contentY - bottomPadding, bottomLimit - contentY);
      int arrowViewHeight = Math.min(menuHeight - bottomPadding - MAX_SCROLLER_RIGHT_WIDTH, bottomLimit) - contentY - MAX_SCROLLER_LEFT_WIDTH;

      int iconWidth = 0, iconHeight = 0;
      boolean hasTextField = false;
      boolean hasSelector = false;
      boolean hasTable = false;
      // Horizontal mode only needs to know whether a table exists; free mode finds the icon column
      // shared by all rows from every image, every sprite sequence and every selector option
      // image.
      if (layoutMode != LAYOUT_FREE) {
         if (layoutMode == LAYOUT_HORIZONTAL) {
            for (int i = 0; i < itemCount; ++i) {
               hasTable |= (itemTypes[i] == TYPE_TABLE);
            }
         }
      } else {
         // All rows share the largest icon size.
         for (int i = 0; i < itemCount; ++i) {
            Image[] images;
            if ((images = itemImages[i]) != null) {
               for (int j = 0; j < images.length; ++j) {
                  if (images[j] != null) {
                     iconWidth = Math.max(iconWidth, images[j].getWidth() + 8);
                     iconHeight = Math.max(iconHeight, images[j].getHeight());
                  }
               }
            }

            Sprite s;
            if ((s = itemScrollers[i]) != null) {
               for (int j = 0; j < s.getSequenceCount(); j++) {
                  s.setSequence(j, -1, true);
                  iconWidth = Math.max(iconWidth, s.getWidth() + 8);
                  iconHeight = Math.max(iconHeight, s.getHeight());
               }
            }

            hasTextField |= (itemTypes[i] == TYPE_TEXTFIELD);
            hasSelector |= (itemTypes[i] == TYPE_BUTTON) || (itemTypes[i] == TYPE_SELECTOR);

            if (itemTypes[i] == TYPE_SELECTOR) {
               // The row must also fit the option images.
               Image[] selectorImages;
               if ((selectorImages = itemOptionImages[i]) != null) {
                  for (int j = 0; j < selectorImages.length; ++j) {
                     if (selectorImages[j] != null) {
                        iconHeight = Math.max(iconHeight, selectorImages[j].getHeight());
                     }
                  }
               }

               Sprite so;
               if ((so = itemOptionScrollers[i]) != null) {
                  for (int j = 0; j < so.getSequenceCount(); ++j) {
                     so.setSequence(j, -1, true);
                     iconHeight = Math.max(iconHeight, so.getHeight());
                  }
               }
            }
         }
      }

      // Allocate storage for layout arrays.
      itemLayout = new int[itemCount << 2];
      // Layout arrays are rebuilt on each layout; itemLineCount exists only in horizontal mode,
      // the option widths only when a button or selector exists, the column arrays only when a
      // table exists.
      itemLabelWidth = new int[itemCount];
      itemValueWidth = new int[itemCount];
      if (layoutMode == LAYOUT_HORIZONTAL) {
         itemLineCount = new int[itemCount];
      }
      if (hasSelector) {
         itemOptionImageWidth = new int[itemCount];
         itemOptionTextWidth = new int[itemCount];
      }
      if (hasTable) {
         this.columnWidths = new int[itemCount][];
         this.columnHeights = new int[itemCount][];
         this.columnLines = new String[itemCount][][];
      }

      if (layoutMode == LAYOUT_FREE) {
         // Every free row is as tall as the tallest icon or one label line, plus the edit box
         // height when any row is a text field.
         rowHeight = Math.max(iconHeight, labelFontHeight);
         // Text fields need room for the edit box below the label.
         if (hasTextField) {
            iconGap = labelFontHeight + 5;
            rowHeight += iconGap;
         }
      }

      layoutItemSizes(iconWidth, iconHeight, computeSize);

      // Center items horizontally within the menu area if set to.
      for (int i = 0; i < itemCount; ++i) {
         // With ALIGN_JUSTIFIED every item's X centres it; otherwise X stays 0 from the fresh
         // array.
         if ((alignFlags & ALIGN_JUSTIFIED) != 0) {
            itemLayout[(i << 2) + CAT_X] = (contentWidth - itemLayout[(i << 2) + CAT_WIDTH]) >> 1;
         }
      }

      // A second pass leaves room for the scroll arrows.
      boolean repeat = false;
      // The first pass uses the full view; a second pass reserves the arrow strips when content
      // overflows, or in a full layout with canScroll when at least three rows or lines still fit.
      // The second pass always ends the loop.
      do {
         if (repeat) {
            contentY = top + MAX_SCROLLER_LEFT_WIDTH;
            viewHeight = arrowViewHeight;
            arrowCenterX = menuWidth >> 1;
            // Arrows are centred in the strips above and below the view.
            leftArrowY = contentY - MAX_SCROLLER_LEFT_WIDTH + (MAX_SCROLLER_LEFT_WIDTH >> 1);
            rightArrowY = contentY + viewHeight + (MAX_SCROLLER_RIGHT_WIDTH >> 1);
         } else {
            viewHeight = fullViewHeight;
         }

         // Compute the item y-origins.
         int height = 0;
         for (int i = 0; i < itemCount; ++i) {
            itemLayout[(i << 2) + CAT_Y] = height;
            height += itemLayout[(i << 2) + CAT_HEIGHT];

            // In horizontal mode, align the next item to a whole number of lines.
            if ((layoutMode == LAYOUT_HORIZONTAL) && (height != 0)) {
               // Example: valueFontHeight 16 and height 40 give (39 / 16 + 1) * 16 = 48.
               height = ((height - 1) / valueFontHeight + 1) * valueFontHeight;
            }
         }

         // With no items contentHeight keeps its previous value.
         if (itemCount > 0) {
            this.contentHeight = itemLayout[((itemCount - 1) << 2) + CAT_Y] + itemLayout[((itemCount - 1) << 2) + CAT_HEIGHT];
         }

         if (repeat) {
            repeat = false;
         } else if (this.contentHeight > this.viewHeight) {
            repeat = true;
         } else if (!computeSize && canScroll) {
            if ((layoutMode == LAYOUT_FREE) && ((arrowViewHeight / rowHeight) >= 3)) {
               repeat = true;
            } else if ((layoutMode == LAYOUT_HORIZONTAL) && ((arrowViewHeight / valueFontHeight) >= 3)) {
               repeat = true;
            }
         }
      } while (repeat);
   }

   public final void layoutItemSizes(int iconWidth, int iconHeight, boolean computeSize) {
      // Fills itemLabelWidth, itemValueWidth, itemLineCount, the option widths and the width and
      // height in itemLayout; layoutItems sets X and Y afterwards.
      for (int i = 0; i < itemCount; ++i) {
         // Table items need different calculations from the rest.
         if (itemTypes[i] == TYPE_TABLE) {
            layoutColumns(i, computeSize);
            continue;
         }

         int labelWidth = 0, labelHeight = 0;
         // Horizontal items use their own first image or sprite; a sprite overrides the image.
         if (layoutMode != LAYOUT_FREE) {
            if (itemImages[i] != null) {
               labelWidth = itemImages[i][0].getWidth() + 8;
               labelHeight = itemImages[i][0].getHeight();
            }
            if (itemScrollers[i] != null) {
               labelWidth = itemScrollers[i].getWidth() + 8;
               labelHeight = itemScrollers[i].getHeight();
            }
         } else {
            // Free rows share the largest icon size.
            labelWidth = iconWidth;
            labelHeight = iconHeight;
         }
         itemLabelWidth[i] = labelWidth;

         int itemWidth = 0;
         int itemHeight = labelHeight;

         // A selector's option column is the widest option image or sprite sequence plus 8, beside
         // the widest option text plus 8.
         if (itemTypes[i] == TYPE_SELECTOR) {
            // Maximum option image width.
            int imgW = 0;
            Image[] selectorImages;
            if ((selectorImages = itemOptionImages[i]) != null) {
               for (int j = 0; j < selectorImages.length; ++j) {
                  if (selectorImages[j] != null) {
                     imgW = Math.max(imgW, selectorImages[j].getWidth() + 8);
                  }
               }
            }

            Sprite so;
            if ((so = itemOptionScrollers[i]) != null) {
               for (int j = 0; j < so.getSequenceCount(); ++j) {
                  so.setSequence(j, -1, true);
                  imgW = Math.max(imgW, so.getWidth() + 8);
               }
            }

            itemOptionImageWidth[i] = imgW;

            // Maximum option text width.
            int txtW = 0;
            if (itemOptionTexts[i] != null) {
               String txt;
               for (int j = 0; j < itemOptionTexts[i].length; ++j) {
                  if ((txt = itemOptionTexts[i][j]) != null) {
                     txtW = Math.max(txtW, labelFont.stringWidth(txt));
                  }
               }
               txtW += 8;
            }

            itemOptionTextWidth[i] = txtW;
            itemWidth = imgW + txtW;
         }

         // Lines of text beside the icon are indented by the icon width.
         int indentWidth = 0, indentLines = 0;
         if (layoutMode == LAYOUT_HORIZONTAL) {
            if (itemImages[i] != null) {
               indentWidth = itemImages[i][0].getWidth() + 8;
               // Rounds the icon height up to whole lines, e.g. a 30-pixel icon with 16-pixel
               // lines indents 2 lines.
               indentLines = (itemImages[i][0].getHeight() - 1) / valueFontHeight + 1;
            }
            if (itemScrollers[i] != null) {
               indentWidth = itemScrollers[i].getWidth() + 8;
               indentLines = (itemScrollers[i].getHeight() - 1) / valueFontHeight + 1;
            }
            itemLineCount[i] = indentLines;
         }

         if (layoutMode == LAYOUT_FREE) {
            itemWidth += labelWidth;
         }

         // Starting from itemLines lets a later layout, after the source text was dropped, measure
         // the lines wrapped earlier.
         String[] textParams = itemLines[i];
         String text;
         if ((text = itemTexts[i]) != null) {
            if (layoutMode != LAYOUT_FREE) {
               // Horizontal text is wrapped with valueFont to what the content width leaves beside
               // the option column.
               int wrapWidth = contentWidth - 8 - itemWidth;
               wrapFont = (layoutMode == LAYOUT_FREE) ? labelFont : valueFont;
               textParams = wrapTextLines(text, wrapWidth, indentWidth, indentLines, true);
            } else {
               textParams = new String[]{text};
            }
         }

         // An item with neither text nor icon gets height 0 and takes no space.
         if (textParams != null) {
            int maxW = 0;
            for (int j = 0; j < textParams.length; ++j) {
               String row = textParams[j];
               int rowWidth;
               if (layoutMode != LAYOUT_FREE) {
                  rowWidth = valueFont.stringWidth(row);
               } else {
                  rowWidth = labelFont.stringWidth(row);
               }
               // Indented lines count the icon width as well.
               if (j < indentLines) {
                  rowWidth += indentWidth;
               }
               maxW = Math.max(maxW, rowWidth);
            }

            // Too-wide text is capped to the space left; the selected item's first line then
            // scrolls through updateItem.
            maxW = Math.min(maxW, contentWidth - itemWidth - 8);
            itemValueWidth[i] = maxW + 8;
            itemWidth += itemValueWidth[i];

            int textHeight;
            if (layoutMode != LAYOUT_FREE) {
               textHeight = valueFontHeight * textParams.length;
            } else {
               textHeight = labelFontHeight;
            }
            itemHeight = Math.max(itemHeight, textHeight);

            // After a full layout only the wrapped lines remain.
            if (!computeSize) {
               itemTexts[i] = null;
            }

            itemLines[i] = textParams;
         } else if ((itemImages[i] == null) && (itemScrollers[i] == null)) {
            // Nothing to show.
            itemHeight = 0;
         }

         // Horizontal items without text are as wide as their icon.
         if ((layoutMode == LAYOUT_HORIZONTAL) && (textParams == null)) {
            itemWidth += labelWidth;
         }

         // Buttons and selectors span the content width in a full layout but keep their natural
         // width when measuring, so computeWidth sees their real size.
         if (!computeSize && ((itemTypes[i] == TYPE_SELECTOR) || (itemTypes[i] == TYPE_BUTTON))) {
            // These rows use the whole content width.
            itemWidth = contentWidth;
         }

         // A free row with anything to show takes the shared rowHeight.
         if ((layoutMode == LAYOUT_FREE) && (itemHeight > 0)) {
            itemHeight = rowHeight;
         }

         itemLayout[(i << 2) + CAT_WIDTH] = itemWidth;
         itemLayout[(i << 2) + CAT_HEIGHT] = itemHeight;
      }
   }

   /**
    * Compute dimensions of the (index)-th item in table format.
    */
   public final void layoutColumns(int index, boolean computeSize) {
      // The table fits in contentWidth - 8; cells are stored row by row, so rows = cells / cols,
      // and the cell count comes from the first non-null of texts, images and sprites.
      int tableWidth = contentWidth - 8;
      int tableHeight = 0;

      final int[] percents = columnPercents[index];
      final int cols = percents.length;
      int cells = 0;
      if (columnTexts[index] != null) {
         cells = columnTexts[index].length;
      } else if (columnImages[index] != null) {
         cells = columnImages[index].length;
      } else if (columnScrollers[index] != null) {
         cells = columnScrollers[index].length;
      }
      final int rows = cells / cols;
      final int[] w = new int[cols];
      final int[] h = new int[rows];
      final String[][] cellLines = new String[cells][];

      // New arrays are stored before they are filled; cellLines is the same array as
      // columnLines[index].
      columnWidths[index] = w;
      columnHeights[index] = h;
      columnLines[index] = cellLines;

      // Columns with percentage -1 take the width of their contents.
      int availWidth = tableWidth;
      // Example: tableWidth 200 and percents {-1, 50, 50} with a 38-pixel first column give widths
      // 40, 80 and 80. Texts in fit columns keep one unwrapped line.
      for (int j = 0; j < cols; ++j) {
         if (percents[j] == -1) {
            int colWidth = 0;
            for (int cell = j; cell < cells; cell += cols) {
               if ((columnTexts[index] != null) && (columnTexts[index][cell] != null)) {
                  String s = columnTexts[index][cell];
                  colWidth = Math.max(colWidth, valueFont.stringWidth(s));
                  cellLines[cell] = new String[]{s};
               }
               if ((columnImages[index] != null) && (columnImages[index][cell] != null)) {
                  colWidth = Math.max(colWidth, columnImages[index][cell].getWidth());
               }
               if ((columnScrollers[index] != null) && (columnScrollers[index][cell] != null)) {
                  colWidth = Math.max(colWidth, columnScrollers[index][cell].getWidth());
               }
            }
            colWidth += 2;
            w[j] = colWidth;
            availWidth -= colWidth;
         }
      }

      // The other columns share the remaining width by percentage.
      for (int j = 0; j < cols; ++j) {
         if (percents[j] != -1) {
            w[j] = availWidth * percents[j] / 100;
         }
      }

      // Give the rounding error to the last column.
      int remainder = tableWidth;
      // Whatever the percentages leave, or rounding loses, goes to the last column, so the widths
      // add up to tableWidth.
      for (int j = 0; j < cols; ++j) {
         remainder -= w[j];
      }
      w[cols - 1] += remainder;

      // Wrap texts and compute row heights.
      int cellIndex = 0;
      for (int r = 0; r < rows; ++r) {
         int rowHeight = 0;
         for (int j = 0; j < cols; ++j, ++cellIndex) {
            // Only percentage columns wrap their text, to the column width less 2.
            if (percents[j] != -1) {
               int cellWidth = w[j] - 2;
               if ((columnTexts[index] != null) && (columnTexts[index][cellIndex] != null)) {
                  columnLines[index][cellIndex] = wrapText(columnTexts[index][cellIndex], valueFont, cellWidth);
               }
            }

            // A sprite wins over an image and an image over text when sizing the row, the same
            // order paintFrame draws in.
            if ((columnScrollers[index] != null) && (columnScrollers[index][cellIndex] != null)) {
               rowHeight = Math.max(rowHeight, columnScrollers[index][cellIndex].getHeight());
            } else if ((columnImages[index] != null) && (columnImages[index][cellIndex] != null)) {
               rowHeight = Math.max(rowHeight, columnImages[index][cellIndex].getHeight());
            } else if ((columnTexts[index] != null) && (columnTexts[index][cellIndex] != null)) {
               rowHeight = Math.max(rowHeight, columnLines[index][cellIndex].length * valueFontHeight);
            }
         }

         // Make height a multiple of the font height.
         int roundedHeight = ((rowHeight - 1) / valueFontHeight + 1) * valueFontHeight;
         // Rounded up to a multiple of the font height; a row with nothing in it still gets one
         // line, since (0 - 1) / h is 0 in Java.
         h[r] = roundedHeight;
         tableHeight += roundedHeight;
      }

      // When measuring, the table grows until every percentage column fits its widest content:
      // width * 100 / percent, rounded up. Example: a 60-pixel column at 25% needs (6000 + 24) /
      // 25 = 240.
      if (computeSize) {
         // Find the table width needed to fit the contents of the percentage columns.
         int neededWidth = 0;
         for (int j = 0; j < cols; ++j) {
            if (percents[j] != -1) {
               int colWidth = 0;
               // Cells are stored row by row, so a column's cells are cols apart.
               for (int r = 0, cell = j; r < rows; ++r, cell += cols) {
                  if ((columnScrollers[index] != null) && (columnScrollers[index][cell] != null)) {
                     colWidth = Math.max(colWidth, columnScrollers[index][cell].getWidth());
                  } else if ((columnImages[index] != null) && (columnImages[index][cell] != null)) {
                     colWidth = Math.max(colWidth, columnImages[index][cell].getWidth());
                  } else if ((columnLines[index] != null) && (columnLines[index][cell] != null)) {
                     String[] lines = columnLines[index][cell];
                     for (int k = 0; k < lines.length; ++k) {
                        String s = lines[k];
                        colWidth = Math.max(colWidth, valueFont.stringWidth(s));
                     }
                  }
               }
               colWidth += 2;
               neededWidth = Math.max(neededWidth, (colWidth * 100 + percents[j] - 1) / percents[j]);
            }
         }

         // The percentage columns share neededWidth again, fit columns keep their measured width,
         // and the leftover goes to the last column. Example: needed 240 with {-1 of 40, 25, 75}
         // gives 40, 60 and 180 and a table width of 280.
         int left = neededWidth;
         int total = 0;
         for (int j = 0; j < cols; ++j) {
            if (percents[j] != -1) {
               w[j] = neededWidth * percents[j] / 100;
               left -= w[j];
            }
            total += w[j];
         }
         w[cols - 1] += left;
         tableWidth = total + left;
      }

      if (!computeSize) {
         columnTexts[index] = null;
      }

      // 8 pixels of margin around the table.
      itemLayout[(index << 2) + CAT_WIDTH] = tableWidth + 8;
      itemLayout[(index << 2) + CAT_HEIGHT] = tableHeight;
   }

   public final void updateFooter(int time) {
      // Advances the title sprite and scrolls the title's first line within its text column less 8
      // pixels, keeping the scroll state in the savedText fields.
      if (titleSprite != null) {
         titleSprite.advanceTime(time);
      }

      String[] txtArray = null;
      if (titleLines != null) {
         txtArray = this.titleLines;
      }

      if (txtArray != null) {
         textTick = savedTextTick;
         textX = savedTextX;
         textY = savedTextY;

         advanceScrollText(time, menuFont.stringWidth(txtArray[0]), titleTextWidth - 8);

         savedTextX = textX;
         savedTextY = textY;
         savedTextTick = textTick;
      }
   }

   /**
    * Update times of scrolling animations in one item.
    */
   public final void updateItem(int index, int time) {
      // Advance time counter on sprites.
      if ((itemScrollers[index] != null) && (itemScrollers[index] != null)) {
         // Sprites of every item advance, but only the selected item's first line scrolls; its
         // state lives in itemTextX, itemTextY and itemTextTick, which focusItem resets.
         itemScrollers[index].advanceTime(time);
      }
      if ((itemOptionScrollers != null) && (itemOptionScrollers[index] != null)) {
         itemOptionScrollers[index].advanceTime(time);
      }
      if ((columnScrollers != null) && (columnScrollers[index] != null)) {
         Sprite currentScroller;
         for (int j = 0; j < columnScrollers[index].length; ++j) {
            if ((currentScroller = columnScrollers[index][j]) != null) {
               currentScroller.advanceTime(time);
            }
         }
      }

      // Scroll the text of the selected item.
      if ((index == selectedIndex) && (itemLines[index] != null)) {
         textTick = itemTextTick;
         String[] txtArray;
         if ((txtArray = itemLines[index]) != null) {
            textX = itemTextX;
            textY = itemTextY;

            advanceScrollText(time, labelFont.stringWidth(txtArray[0]), itemValueWidth[index] - 8);

            itemTextX = textX;
            itemTextY = textY;
         }

         itemTextTick = textTick;
      }
   }

   /**
    * Bounces the offset between -TEXT_MARGIN and the overflow plus TEXT_MARGIN, one pixel per
    * SCROLL_DELAY; paintValue clamps it to 0..overflow, so the text rests at each end. Example:
    * 150-pixel text in 100 pixels runs textX from -25 to 75, pausing 25 steps, 1000 ms, at each
    * end.
    */
   public final void advanceScrollText(int time, int totalWidth, int visibleWidth) {
      // Nothing to scroll if the text fits.
      int deltaWidth = totalWidth - visibleWidth;
      // Text that fits is pinned at offset 0.
      if (deltaWidth <= 0) {
         textX = 0;
         return;
      }

      deltaWidth += TEXT_MARGIN;

      // Move text back and forth, one pixel per step.
      textTick -= time;
      // Several steps run in one call when the frame time exceeds SCROLL_DELAY.
      while (textTick < 0) {
         if (textY == 1) {
            ++textX;
         } else {
            --textX;
         }

         if (textX > deltaWidth) {
            textX = deltaWidth;
            textY = 0;
         } else if (textX < -TEXT_MARGIN) {
            textX = -TEXT_MARGIN;
            textY = 1;
         }

         textTick += SCROLL_DELAY;
      }
   }

   // Fill the title bar background.
   public void paintTitle(Graphics g, int x, int y, int width, int height) {
      // Title bars use 2-pixel bands.
      fillGradient(g, x, y, width, height, gradientStart2, gradientEnd2, 2);
   }

   // Fill the menu background.
   public void paintLabel(Graphics g, int x, int y, int width, int height) {
      // The body uses 1-pixel bands.
      fillGradient(g, x, y, width, height, gradientStart, gradientEnd, 1);
   }

   /**
    * Four nested 1-pixel rectangles form the 4-pixel border: the outer two and the innermost in
    * one fixed colour, the third in gradientStart. The clip is set to the border and then
    * restored.
    */
   public final void paintBorder(Graphics g, int x, int y, int width, int height) {
      final int savedX = g.getClipX(), savedY = g.getClipY(), savedWidth = g.getClipWidth(), savedHeight = g.getClipHeight();
      g.setClip(x, y, width, height);

      g.setColor(0x0000ff);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);

      g.setColor(gradientStart);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);

      g.setClip(savedX, savedY, savedWidth, savedHeight);
   }

   /**
    * @param height Height of the title bar.
    */
   public void paintBar(Graphics g, int x, int y, int height) {
      // Icon in the titleIconWidth column, text after it one pixel lower, both through the item
      // painters with CAT_ICON as index.
      final int width = titleTextWidth, labelWidth = titleIconWidth;
      // Draw title icon/sprite.
      paintItemContent(g, CAT_ICON, x, y, labelWidth, height);
      // Draw title text.
      paintValue(g, CAT_ICON, x + labelWidth, y + 1, width, height);
   }

   public void paintRow(Graphics g, int index, int x, int y, int width, int height, int refX) {
      // Horizontal items with text start their text at x; their icon is drawn over the indented
      // first lines, which paintValue shifts right by itemLabelWidth.
      final int valueWidth = itemValueWidth[index];
      int labelWidth = itemLabelWidth[index];

      if ((layoutMode == LAYOUT_HORIZONTAL) && (valueWidth > 0)) {
         labelWidth = 0;
      }

      // Paint item background.
      if ((index == selectedIndex) && (layoutMode == LAYOUT_FREE)) {
         // Free-mode selection is a full-width bar behind the row.
         g.setColor(selectionColor);
         g.fillRect(refX + contentX, y, contentWidth, height);
      }

      // A text field's label uses the upper part of the row; the edit box fills the iconGap pixels
      // below.
      if (itemTypes[index] == TYPE_TEXTFIELD) {
         height -= iconGap;
      }

      // Tables draw only their cells.
      if (itemTypes[index] == TYPE_TABLE) {
         paintFrame(g, index, x, y);
         return;
      }

      paintItemContent(g, index, x, y, itemLabelWidth[index], height);
      paintValue(g, index, x + labelWidth, y, valueWidth, height);
      if (itemTypes[index] == TYPE_SELECTOR) {
         paintOptions(g, index, x, y, width, height);
      }

      if (itemTypes[index] == TYPE_TEXTFIELD) {
         paintEditField(g, index, refX + contentX, y + height, contentWidth - 8, iconGap);
      }
   }

   /**
    * Display an editable text field.
    *
    * @param index  Item index.
    * @param x      Left boundary.
    * @param y      Top boundary.
    * @param width  Width of the entire box (including margins).
    * @param height Total box height (including margins).
    */
   public final void paintEditField(Graphics g, int index, int x, int y, int width, int height) {
      // x moves 4 pixels in; width is the box width passed by paintRow.
      final TextFont font = labelFont;
      x += 4;

      final int outer, middle, inner;
      // The three ring colours depend on whether this field is being edited.
      if (editing && (selectedIndex == index)) {
         outer = 0xa00000;
         middle = 0xff9000;
         inner = 0xffffff;
      } else {
         outer = 0xffffff;
         middle = 0x333333;
         inner = 0xb0b0b0;
      }

      g.setColor(outer);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(middle);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(inner);
      g.fillRect(x + 2, y + 2, width - 4, height - 4);

      // Caret blink phase.
      final boolean caretOn = (elapsedTicks % 1000) > 500;

      int drawX = x + 4;
      final int drawY = y + 3;
      final int maxTextWidth = width - 8 - font.getShadowSize();

      // Copy the characters for faster access.
      final int bufLen = editBuffers[index].length();
      // An empty buffer writes a terminator into editChars[0], which needs room; setEditItem
      // ensures at least 2 slots.
      if (bufLen == 0) {
         editChars[0] = '\0';
      } else {
         if (editChars.length < bufLen) {
            editChars = new char[bufLen];
         }
         editBuffers[index].getChars(0, bufLen, editChars, 0);
      }

      // Full text width and caret position.
      int textWidth = 0;
      // caret becomes the width of the characters before editCursor, including the '+' prefix; it
      // stays 0 when editCursor is 0.
      int caret = 0;
      if (itemPrefixKind[index] == 3) {
         textWidth = font.charWidth('+');
      }
      for (int i = 0; i < bufLen; ++i) {
         textWidth += font.charWidth(editChars[i]);
         if (i == editCursor - 1) {
            caret = textWidth;
         }
      }

      if (editing && (index == selectedIndex)) {
         // Room for the caret.
         textWidth += 2;
      }
      boolean fittingText = (textWidth <= maxTextWidth);

      final int savedX = g.getClipX(), savedY = g.getClipY(), savedWidth = g.getClipWidth(), savedHeight = g.getClipHeight();

      // Clip and scroll the text if it does not fit.
      if (!fittingText) {
         // Overflowing text is clipped to the field interior, intersected with the current clip.
         final int left = Math.max(savedX, drawX);
         final int clipWidth = Math.max(left, Math.min(savedX + savedWidth, drawX + maxTextWidth)) - left;
         g.setClip(left, savedY, clipWidth, savedHeight);

         // Shift = caret - maxTextWidth / 2, held within 0..textWidth - maxTextWidth. Example:
         // maxTextWidth 100 and textWidth 180: caret 150 gives min(100, 80) = 80; caret 30 gives
         // 0.
         if (editing && (index == selectedIndex)) {
            // Keep the caret near the middle of the field, within the scroll limits.
            drawX -= Math.max(Math.min(caret + (maxTextWidth >> 1) - maxTextWidth, textWidth - maxTextWidth), 0);
         }
      }

      if (itemPrefixKind[index] == 3) {
         font.drawChar(g, '+', drawX, drawY, Graphics.TOP | Graphics.LEFT);
         drawX += font.charWidth('+');
      }

      // Draw the text, character by character.
      int charX = drawX;
      for (int i = 0; i < bufLen; ++i) {
         font.drawChar(g, editChars[i], charX, drawY, Graphics.TOP | Graphics.LEFT);
         charX += font.charWidth(editChars[i]);
      }

      // Paint the caret while blinking on, when no character is pending and the field is not full.
      if (editing && (index == selectedIndex) && caretOn && (cursorBlinkTimer <= 0) && (editCursor < editBuffers[index].capacity())) {
         // The caret X adds the widths of the characters before editCursor to drawX, which already
         // includes the scroll shift and the prefix.
         for (int i = 0; i < editCursor; ++i) {
            drawX += font.charWidth(editChars[i]);
         }
         g.fillRect(drawX, drawY, 2, height - 6);
      }

      g.setClip(savedX, savedY, savedWidth, savedHeight);
   }

   /**
    * Draw a table.
    */
   public final void paintFrame(Graphics g, int index, int x, int y) {
      // Columns come from columnWidths and rows from columnHeights; the cell counter runs row by
      // row through the cell arrays.
      final int[] w = columnWidths[index], h = columnHeights[index];
      final int[] flags = columnFlags[index];
      final int ncol = w.length, nrow = h.length;

      g.setColor(0xffffff);

      int rowY = y;
      int cell = 0;
      for (int r = 0; r < nrow; ++r) {
         final int rowHeight = h[r];
         int colX = x + 4;
         for (int c = 0; c < ncol; ++c, ++cell) {
            // Cell flags: 1 center, 4 right, 2 middle, 8 bottom.
            final int cellWidth = w[c] - 2;
            final int cellFlags = flags[c];
            int cellX = colX + 1;
            int cellY = rowY;

            // A sprite is drawn in preference to an image, and an image in preference to text.
            if ((columnScrollers[index] != null) && (columnScrollers[index][cell] != null)) {
               Sprite s = columnScrollers[index][cell];
               if ((cellFlags & 1) != 0) {
                  cellX += (cellWidth - s.getWidth()) >> 1;
               } else if ((cellFlags & 4) != 0) {
                  cellX += cellWidth - s.getWidth();
               }
               if ((cellFlags & 2) != 0) {
                  cellY += (rowHeight - s.getHeight()) >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - s.getHeight();
               }
               s.draw(g, cellX + s.getOffsetX(), cellY + s.getOffsetY());
            } else if ((columnImages[index] != null) && (columnImages[index][cell] != null)) {
               Image image = columnImages[index][cell];
               if ((cellFlags & 1) != 0) {
                  cellX += (cellWidth - image.getWidth()) >> 1;
               } else if ((cellFlags & 4) != 0) {
                  cellX += cellWidth - image.getWidth();
               }
               if ((cellFlags & 2) != 0) {
                  cellY += (rowHeight - image.getHeight()) >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - image.getHeight();
               }
               g.drawImage(image, cellX, cellY, Graphics.TOP | Graphics.LEFT);
            } else if ((columnLines[index] != null) && (columnLines[index][cell] != null)) {
               String[] texts = columnLines[index][cell];
               final int textHeight = texts.length * valueFontHeight;
               if ((cellFlags & 2) != 0) {
                  cellY += (rowHeight - textHeight) >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - textHeight;
               }
               int lineY = cellY;
               for (String line : texts) {
                  int lineX = cellX;
                  // 5 combines bits 1 and 4, so only centred or right-aligned lines are measured.
                  if ((cellFlags & 5) != 0) {
                     final int stringWidth = valueFont.stringWidth(line);
                     if ((cellFlags & 1) != 0) {
                        lineX += (cellWidth - stringWidth) >> 1;
                     } else if ((cellFlags & 4) != 0) {
                        lineX += cellWidth - stringWidth;
                     }
                  }
                  valueFont.drawString(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                  lineY += valueFontHeight;
               }
            }

            colX += w[c];
         }

         rowY += h[r];
      }
   }

   /**
    * Draw the icon or sprite of an item or of the title.
    */
   public final void paintItemContent(Graphics g, int index, int x, int y, int labelWidth, int itemHeight) {
      // Image index: 0 normal, 1 focused, 2 disabled, 3 selector at its first option.
      int itemMode;
      // The title and horizontal items always use image 0; free items choose by state, and a
      // button or selector at option 0 uses image 3 whatever its focus.
      final boolean isTitle = (index == CAT_ICON);
      if (!isTitle && (layoutMode != LAYOUT_HORIZONTAL)) {
         if (itemEnabled[index] == 0) {
            itemMode = (selectedIndex == index) ? 1 : 0;
         } else {
            itemMode = 2;
         }
         if (((itemTypes[index] == TYPE_SELECTOR) || (itemTypes[index] == TYPE_BUTTON)) && (itemSelectedOption[index] == 0)) {
            itemMode = 3;
         }
      } else {
         itemMode = 0;
      }

      Image img = null;
      if (isTitle) {
         img = titleImage;
      } else if (itemImages[index] != null) {
         img = itemImages[index][itemMode];
      }
      if (img != null) {
         // Images are centred in the label column; free rows and the title centre them vertically,
         // while horizontal items align them to the top, or centre them on the indented lines when
         // text continues below those lines.
         int imgX = x + ((labelWidth - img.getWidth()) >> 1);
         int imgY = y;
         if (!isTitle && (layoutMode != LAYOUT_FREE)) {
            // Center on the indented lines of a multi-line item.
            if ((itemLines[index] != null) && (itemLines[index].length > itemLineCount[index])) {
               int lineHeight = itemLineCount[index] * valueFontHeight;
               imgY += (lineHeight - img.getHeight()) >> 1;
            }
         } else {
            imgY += (itemHeight - img.getHeight()) >> 1;
         }

         if (isTitle) {
            // For the title, Background.paintBox is drawn from 4 pixels below the top, then the
            // image is centred in the column.
            Background.paintBox(g, x, y + 4, labelWidth, itemHeight - 4);
            g.drawImage(img, x + (labelWidth >> 1), y + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
         } else {
            g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
         }
      }

      Sprite s = isTitle ? titleSprite : itemScrollers[index];
      if (s != null) {
         // The sequence is set only when it differs from the image mode, so an unchanged mode
         // keeps its current sequence.
         if (itemMode != s.getSequenceIndex()) {
            s.setSequence(itemMode, -1, true);
         }

         int spriteX = x + ((labelWidth - s.getWidth()) >> 1);
         int spriteY = y;
         if (!isTitle && (layoutMode != LAYOUT_FREE)) {
            // Center on the indented lines of a multi-line item.
            if ((itemLines[index] != null) && (itemLines[index].length > itemLineCount[index])) {
               int lineHeight = itemLineCount[index] * valueFontHeight;
               spriteY += (lineHeight - s.getHeight()) >> 1;
            }
         } else {
            spriteY += (itemHeight - s.getHeight()) >> 1;
         }

         s.draw(g, spriteX + s.getOffsetX(), spriteY + s.getOffsetY());
      }
   }

   /**
    * Display the text of an item or of the title, possibly scrolled.
    */
   public void paintValue(Graphics g, int index, int x, int y, int valueWidth, int itemHeight) {
      // Fonts by role: the title uses menuFont, horizontal items valueFont, free rows labelFont.
      String[] texts;
      final boolean isTitle = (index == CAT_ICON);
      if (isTitle) {
         texts = titleLines;
      } else {
         texts = itemLines[index];
      }

      if (texts != null) {
         int originX = x + 4;
         final int height;
         final TextFont font;

         if (isTitle) {
            height = menuFontHeight;
            font = menuFont;
         } else if (layoutMode != LAYOUT_FREE) {
            height = valueFontHeight;
            font = valueFont;
         } else {
            height = labelFontHeight;
            font = labelFont;
         }

         if (!isTitle && (layoutMode == LAYOUT_HORIZONTAL)) {
            // Draw only the lines that intersect the clip area.
            final int lineHeight = height;
            final int clipY = g.getClipY(), clipHeight = g.getClipHeight();
            int first = 0;
            if (y < clipY) {
               first = (clipY - y) / lineHeight;
            }
            int remaining = clipY + clipHeight - (y + first * lineHeight);
            int last = Math.min(first + (remaining == 0 ? 0 : (remaining - 1) / lineHeight + 1), itemLines[index].length);

            int indent = 0;
            int indentLines = 0;
            if (layoutMode == LAYOUT_HORIZONTAL) {
               indent = itemLabelWidth[index];
               indentLines = itemLineCount[index];
            }

            for (int i = first; i < last; ++i) {
               String line = itemLines[index][i];
               int lineX = originX;
               int lineY = y + lineHeight * i;
               // The first itemLineCount lines sit right of the icon; with ALIGN_JUSTIFIED the
               // rest are centred in valueWidth, the -4 undoing the 4-pixel origin padding.
               if (i < indentLines) {
                  lineX += indent;
               } else if ((alignFlags & ALIGN_JUSTIFIED) != 0) {
                  lineX += ((valueWidth - font.stringWidth(line)) >> 1) - 4;
               }
               font.drawString(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            // Single-line text is centred vertically; if it overflows valueWidth - 8 it is clipped
            // there and shifted by the scroll offset, limited to the overflow. Only the title and
            // the selected item shift; other items show their start.
            final int originY = y + ((itemHeight - height) >> 1);
            final int textWidth = font.stringWidth(texts[0]);
            final boolean fitsText = textWidth <= valueWidth - 8;

            final int savedX = g.getClipX(), savedY = g.getClipY(), savedWidth = g.getClipWidth(), savedHeight = g.getClipHeight();

            // Clip and scroll the text if it does not fit.
            if (!fitsText) {
               final int right = savedX + savedWidth;
               final int bottom = savedY + savedHeight;
               final int left = Math.max(savedX, originX);
               final int top = Math.max(savedY, y);
               g.setClip(left, top, Math.max(left, Math.min(right, originX + (valueWidth - 8))) - left,
                       Math.max(top, Math.min(bottom, y + itemHeight)) - top);

               if (isTitle) {
                  if (savedTextX >= 0) {
                     originX -= Math.min(textWidth - (titleTextWidth - 8), savedTextX);
                  }
               } else if ((index == selectedIndex) && (itemTextX >= 0)) {
                  originX -= Math.min(textWidth - (itemValueWidth[index] - 8), itemTextX);
               }
            }

            font.drawString(g, texts[0], originX, originY, Graphics.TOP | Graphics.LEFT);
            g.setClip(savedX, savedY, savedWidth, savedHeight);
         }
      }
   }

   /**
    * Display the current option of a selector at the right of its row.
    *
    * @param index  Item index.
    * @param itemX  Left boundary of the item.
    * @param itemY  Top boundary of the item.
    * @param itemWidth  Width of the item.
    * @param itemHeight  Height of the item.
    */
   public final void paintOptions(Graphics g, int index, int itemX, int itemY, int itemWidth, int itemHeight) {
      // The option image column and text column are placed at the right edge of the row, image
      // first.
      int textW = itemOptionTextWidth[index], imgW = itemOptionImageWidth[index];
      Image optImg;

      // Compute initial drawing origin.
      itemX += itemWidth - textW - imgW;
      Sprite imgSprite;
      final int selectedOption = itemSelectedOption[index];
      // The selected option indexes the image array, the sprite sequences and the texts alike.
      if ((itemOptionImages[index] != null) && ((optImg = itemOptionImages[index][selectedOption]) != null)) {
         g.drawImage(optImg, itemX + (imgW >> 1), itemY + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }

      if (itemOptionScrollers[index] != null) {
         imgSprite = itemOptionScrollers[index];

         // Select state matching the selected option.
         if (selectedOption != imgSprite.getSequenceIndex()) {
            imgSprite.setSequence(selectedOption, -1, true);
         }

         imgSprite.draw(g, itemX + imgSprite.getOffsetX() + ((imgW - imgSprite.getWidth()) >> 1), itemY + imgSprite.getOffsetY() + ((itemHeight - imgSprite.getHeight()) >> 1));
      }

      String optTxt;
      if ((itemOptionTexts[index] != null) && ((optTxt = itemOptionTexts[index][selectedOption]) != null)) {
         // Draw text next to the option image.
         int textX = itemX + imgW + 4;
         int textY = itemY + ((itemHeight - labelFontHeight) >> 1);
         // The focused row draws the option in labelFont, other rows in menuFont.
         if (index == selectedIndex) {
            labelFont.drawString(g, optTxt, textX, textY, Graphics.TOP | Graphics.LEFT);
            return;
         }
         menuFont.drawString(g, optTxt, textX, textY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void activeListener() {
      // Soft keys are rebuilt for the selected item: a text field gets soft key 3, which handleKey
      // treats as start editing; others get slot 0 unless the item's enabled value is 1; slot 1 is
      // added whenever it is set.
      GameScreen2.clearSelection();

      int type = TYPE_NONE;
      // These checks let the method run before initItems and with no selection.
      if ((itemTypes != null) && (selectedIndex < itemTypes.length) && (selectedIndex != -1)) {
         type = itemTypes[selectedIndex];
      }

      // Set soft key bindings.
      if (type == TYPE_TEXTFIELD) {
         GameScreen2.setSoftKey(3, 0);
      } else {
         int enabled = 0;
         if ((itemEnabled != null) && (selectedIndex < itemEnabled.length) && (selectedIndex != -1)) {
            enabled = itemEnabled[selectedIndex];
         }
         if ((actionKeys[0] != -1) && (enabled != 1)) {
            GameScreen2.setSoftKey(actionKeys[0], 0);
         }
      }

      if (actionKeys[1] != -1) {
         GameScreen2.setSoftKey(actionKeys[1], 0);
      }

      // Horizontal mode returns to the top; the item text scroll delay restarts.
      if (layoutMode == LAYOUT_HORIZONTAL) {
         scrollOffset = 0;
      }
      itemTextTick = 0;
   }

   /**
    * @return Index of the next selectable item, or <tt>-1</tt> if there is none.
    */
   public final int nextSelectable(int start) {
      // Searches forward from start + 1, wrapping, and tests each of the itemCount items once, the
      // start item last. Example: itemCount 4 and start 3 test 0, 1, 2 and 3, then return -1 on
      // the fifth step. A start of -1 begins at 0.
      if (itemCount == 0) {
         return -1;
      }

      int todo = itemCount;
      do {
         start = (start + 1) % itemCount;
         if (todo-- <= 0) {
            // None found.
            return -1;
         }
      } while (!isSelectable(start));
      return start;
   }

   /**
    * @return Index of the previous selectable item, or <tt>-1</tt> if there is none.
    */
   public final int previousSelectable(int start) {
      if (itemCount == 0) {
         return -1;
      }

      // -1 is treated as 0 so the search begins at the last item.
      if (start == -1) {
         start = 0;
      }

      int todo = itemCount;
      do {
         start = (start + itemCount - 1) % itemCount;
         if (todo-- <= 0) {
            // None found.
            return -1;
         }
      } while (!isSelectable(start));
      return start;
   }

   public void setEditing(boolean value) {
      // Entering needs a text field at selectedIndex, because its buffer is read. Soft keys 1 and
      // 8 are installed, matching handleKey's stop and delete.
      if (value) {
         editing = true;

         GameScreen2.clearSelection();
         GameScreen2.setSoftKey(1, 0);
         GameScreen2.setSoftKey(8, 0);

         // Set cursor to the end of the text.
         editCursor = editBuffers[selectedIndex].length();
         return;
      }
      // Leaving refocuses the same item, recomputing its scroll, and restores the normal soft
      // keys.
      editing = false;
      focusItem(selectedIndex);
      activeListener();
   }

   /**
    * Check if an item can be selected by the user.
    */
   public final boolean isSelectable(int index) {
      // index must lie in 0..itemCount - 1.
      return (itemTypes[index] == TYPE_LABEL) || (itemTypes[index] == TYPE_TEXTFIELD) || (itemTypes[index] == TYPE_BUTTON) || (itemTypes[index] == TYPE_SELECTOR) || (itemTypes[index] == TYPE_MARQUEE);
   }

   /**
    * Break the given text into lines that fit <tt>maxWidth</tt> pixels.
    *
    * <p>A line break is marked by the two characters backslash and 'n'. Lines are broken after a space, else after '.' or '/',
    * else at the last character that fits.</p>
    *
    * @param text         The text to break.
    * @param maxWidth     The maximum display width.
    * @param indentWidth  Width reserved at the start of the indented lines.
    * @param indentLines  Number of lines that will be indented, or 0 for none.
    * @param useWrapFont  If true, measure with {@link #wrapFont}; otherwise with {@link #font}.
    * @return The lines.
    */
   public static String[] wrapTextLines(String text, int maxWidth, int indentWidth, int indentLines, boolean useWrapFont) {
      // The shadow size of wrapFont is taken off the width before measuring. Example: limit 50
      // with 10-pixel characters splits "ab cdef" into "ab" and "cdef": the sixth character
      // overflows, so the line breaks at the space.
      final char[] breakChars = new char[]{'.', '/'};

      if (useWrapFont) {
         maxWidth -= wrapFont.getShadowSize();
      }

      int lineStart = 0;
      int paragraphEnd = 0;
      final int textLen = text.length();
      Vector v = new Vector();
      int currentLine = 0;

      // Empty text yields one empty line.
      if (text.length() == 0) {
         v.addElement(text);
      }

      // Each pass of the outer loop handles one paragraph, and the inner loop emits its lines.
      while (paragraphEnd < textLen) {
         // Search for the end of the paragraph.
         if ((paragraphEnd = text.indexOf("\\n", lineStart)) == -1) {
            paragraphEnd = textLen;
         }

         boolean lineDone = false;
         while (!lineDone) {
            int end = lineStart;
            int lineWidth = 0;
            int wordEnd = -1;
            int charLimit = maxWidth;
            // The first indentLines lines have indentWidth less room.
            if (currentLine < indentLines) {
               charLimit -= indentWidth;
            }

            // Add characters while they fit.
            while (lineWidth <= charLimit && end < paragraphEnd) {
               // Characters are added while the width is within the limit, so an overflowing line
               // stops one character past it.
               char charAt = text.charAt(end);
               if (useWrapFont) {
                  lineWidth += wrapFont.charWidth(charAt);
               } else {
                  lineWidth += font.charWidth(charAt);
               }
               ++end;

               if (charAt == ' ') {
                  wordEnd = end;
               }
            }

            // wordEnd - 1 keeps the space off this line and the skip below keeps it off the next;
            // with no space or break character, the overflowing character moves to the next line.
            if (end == paragraphEnd && lineWidth <= charLimit) {
               // The rest of the paragraph fits.
               lineDone = true;
            } else if (wordEnd != -1) {
               // Break before the last space.
               end = wordEnd - 1;
            } else {
               // Break after the last '.' or '/' if there is one.
               --end;
               boolean breakFound = false;
               for (int j = end; (j > lineStart) && (!breakFound); --j) {
                  char charAt = text.charAt(j);
                  int l = breakChars.length;
                  while (--l >= 0 && !breakFound) {
                     if (charAt == breakChars[l]) {
                        end = j + 1;
                        breakFound = true;
                     }
                  }
               }
            }

            v.addElement(text.substring(lineStart, end));
            ++currentLine;

            // Skip the line break marker or the space.
            if (lineDone && end < textLen) {
               // After the last line of a paragraph the two marker characters are skipped; after a
               // space break the space is skipped.
               end += 2;
            } else if (wordEnd != -1) {
               ++end;
            }
            lineStart = end;
         }
      }

      String[] textLines = new String[v.size()];
      for (int i = 0; i < textLines.length; ++i) {
         textLines[i] = (String) v.elementAt(i);
      }

      // The font used is cleared, so every caller must set it again first.
      if (useWrapFont) {
         wrapFont = null;
      } else {
         font = null;
      }

      return textLines;
   }

   public final void releaseAll() {
      // Clear item references.
      if (itemTypes != null) {
         // Clears every item, releasing their sprites, then the title sprite; the static arrow
         // sprites are not released here.
         for (int i = 0; i < itemCount; ++i) {
            clearItem(i);
         }
      }

      if (titleSprite != null) {
         titleSprite.release();
      }
   }
}
