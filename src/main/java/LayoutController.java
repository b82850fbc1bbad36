/*
 * Runs a graph of screens loaded from one binary resource, where a jump id maps to a screen index
 * and the screens are menus, child-list nodes, or two-way conditional pairs. Input goes from onKey
 * to the current ListMenu and the host, and select turns actions into jumps that set targetIndex.
 * While a switch is pending, each select call runs advance, which releases the old group, loads
 * the target one step per call, and then activates it. A history stack holds the screens that jump
 * -3 returns to. Two static flags add a hold phase after loading that lasts until a key is
 * pressed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutController {
    /**
     * 待切换的目标索引，-1 表示没有待切换的页面
     */
    private int targetIndex;
    /**
     * Index of the active screen, or -1 before the first activation and after clearAll.
     */
    private int currentIndex;
    /**
     * Menu screens take indexes 0 to itemCount-1. Nodes come next, then pairs.
     */
    private int itemCount;
    private int nodeBase;
    private int extraCount;
    /**
     * First pair index, equal to itemCount + extraCount.
     */
    private int pairBase;
    private byte[] rawData;
    /**
     * Maps a jump id to a screen index. It is read as big-endian shorts, so 0xFFFF reads as -1,
     * which means the jump only notifies the host.
     */
    private short[] itemOffsets;
    /**
     * Offset in rawData of each screen's record, indexed by screen index across all three kinds.
     */
    private short[] dataOffsets;
    /**
     * Resource group of each screen, where -1 means the screen has no group.
     */
    private byte[] flags;
    private Background host;
    private ListMenu currentItem;
    /**
     * Children of the active node. Jump -2 follows the first one.
     */
    private short[] activeChildren;
    /**
     * The two jump ids of the active pair screen. When this is non-null after activation,
     * followJump picks one at once.
     */
    private short[] pendingPair;
    private ListMenu[] items;
    /**
     * Soft-key jumps of each built menu, stored flat as (trigger, jump id) pairs.
     */
    private short[][] itemJumps;
    private short[][] nodeChildren;
    private short[][] pairJumps;
    /**
     * Unbuilt menu screens that the current load will build, one step each.
     */
    private short[] pendingTargets;
    /**
     * Step count of the current load phase. The second phase reuses it for the pending resource
     * count.
     */
    private int totalSteps;
    private int stepIndex;
    /**
     * Group-loading steps, which run first in a load.
     */
    private int pendingPrefix;
    private int pendingCount;
    /**
     * Percentage that getProgress keeps for the second, pending-resource phase.
     */
    private int pendingLast;
    /**
     * History of screen indexes, sized to the total screen count.
     */
    private short[] stack;
    private int stackSize;
    /**
     * Shared by all instances. When set, a finished load waits in a hold phase before it activates
     * the target.
     */
    private static boolean suppressed;
    /**
     * True during the hold phase. paint then shows full progress and onKey only watches for the
     * dismiss key.
     */
    private static boolean globalActive;
    private boolean doneFlag;
    /**
     * Last selected row of each menu. It is stored as a byte and read back masked with 255.
     */
    private byte[] savedIndexes;
    /**
     * Set by a forward jump so that the entered menu focuses row 0. It is cleared for back
     * navigation so the saved row comes back.
     */
    private boolean forceReset;
    /**
     * Whether a forward jump pushes the current screen onto history. Pair screens never push.
     */
    private boolean pushNeeded;
    private boolean busy;
    /**
     * True while the second phase drains the Resources pending queue.
     */
    private boolean inSubstep;

    /**
     * load sets targetIndex to the start screen read from the data, so the first select call
     * begins loading it.
     */
    public LayoutController(int resourceId, Background background) {
        targetIndex = currentIndex = -1;
        load(resourceId, background);
    }

    /**
     * While a switch is pending, the action is ignored and the call runs one advance step.
     * Otherwise the host's mapping of the action is applied first, and then the menu's result.
     */
    public final void select(int action) {
        if (targetIndex != -1) {
            advance();
            return;
        }
        applyJump(host.resolveAction(currentIndex, action));
        if (currentItem != null) {
            int[] result = currentItem.updateItems(action);
            // The row is saved on every action so that returning to this menu can restore it.
            savedIndexes[currentIndex] = (byte) currentItem.selectedIndex;
            if (result != null) {
                // A result of 1 carries a jump id. A result of 0 carries an entry that is matched
                // against the menu's soft-key triggers.
                if (result[0] == 1) {
                    applyJump(result[1]);
                    return;
                }
                if (result[0] == 0) {
                    boolean matched = false;
                    short[] jumpPairs;
                    if ((jumpPairs = itemJumps[currentIndex]) != null) {
                        int pos = 0;
                        // The loop does not stop at the first match, so each matching pair applies
                        // and the last one decides targetIndex.
                        while (pos < jumpPairs.length) {
                            short from = jumpPairs[pos++];
                            short to = jumpPairs[pos++];
                            if (from == result[1]) {
                                applyJump(to);
                                matched = true;
                            }
                        }
                    }
                    if (!matched) {
                        // With no soft-key match, handleSeparator goes back in history only for
                        // entries of type 2.
                        handleSeparator(result[1]);
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // While loading, only the progress view is drawn. The hold phase forces it to 100.
        if (busy) {
            int progress = getProgress();
            if (globalActive) {
                progress = 100;
            }
            host.paintLoading(graphics, progress);
            return;
        }
        host.paintScreen(currentIndex, graphics);
        if (currentItem != null) {
            host.paintMenu(currentIndex, graphics, currentItem);
        }
    }

    public final void onKey(int keyCode, int type) {
        // In the hold phase, only a KEY_NUM5 press (type 0), or a type-3 event whose entry type is
        // 0, ends it. Every other event is dropped.
        if (globalActive && !doneFlag) {
            int mapped = GameScreen2.mapKeyCode(keyCode);
            boolean released = type == 3 && GameScreen2.getEntryType(keyCode) == 0;
            if (type == 0 && mapped == Canvas.KEY_NUM5 || released) {
                doneFlag = true;
            }
            return;
        }
        if (busy) {
            return;
        }
        // The menu sees the key before the host does.
        if (currentItem != null) {
            currentItem.handleKey(keyCode, type);
        }
        if (host != null) {
            host.handleKey(currentIndex, keyCode, type);
        }
    }

    /**
     * Releases every built menu. It keeps the current screen as the target unless a switch is
     * already pending, so the next select reloads it from a clean start, because busy is cleared.
     */
    private void clearAll() {
        int index = itemCount;
        while (--index >= 0) {
            releaseItem(index);
        }
        if (targetIndex == -1) {
            targetIndex = currentIndex;
        }
        currentIndex = -1;
        currentItem = null;
        busy = false;
    }

    public final void reset() {
        clearAll();
    }

    public final void hide() {
        host.hide();
    }

    public final void show() {
        host.show();
    }

    /**
     * Reads the resource layout: an entry count, a skipped byte, the big-endian jump table,
     * another skipped byte, then itemCount, extraCount and pairCount, one flag per screen, one
     * big-endian offset per screen, and the start screen. For example, counts 3, 2 and 1 give
     * menus 0-2, nodes 3-4 and pair 5, a total of 6.
     */
    private void load(int resourceId, Background background) {
        host = background;
        byte[] bytes = GameScreen2.getResourceBytes(resourceId);
        rawData = bytes;
        int entryCount = bytes[0] & 255;
        int pos = 2;
        itemOffsets = new short[entryCount];
        for (int idx = 0; idx < entryCount; ++idx) {
            itemOffsets[idx] = (short) (((bytes[pos++] & 255) << 8) | (bytes[pos++] & 255));
        }
        ++pos;
        itemCount = bytes[pos++] & 255;
        nodeBase = itemCount;
        extraCount = bytes[pos++] & 255;
        pairBase = nodeBase + extraCount;
        int pairCount = bytes[pos++] & 255;
        int total = itemCount + extraCount + pairCount;
        flags = new byte[total];
        for (int idx = 0; idx < total; ++idx) {
            flags[idx] = bytes[pos++];
        }
        dataOffsets = new short[total];
        for (int idx = 0; idx < total; ++idx) {
            dataOffsets[idx] = (short) (((bytes[pos++] & 255) << 8) | (bytes[pos++] & 255));
        }
        // Start screen, activated by the first advance.
        targetIndex = bytes[pos] & 255;
        items = new ListMenu[itemCount];
        itemJumps = new short[itemCount][];
        nodeChildren = new short[extraCount][];
        pairJumps = new short[pairCount][];
        savedIndexes = new byte[itemCount];
        // Nodes and pairs are parsed now, while menus are built later during loading.
        int offset = itemCount;
        int nodeIdx = 0;
        while (nodeIdx < extraCount) {
            loadNode(offset);
            ++nodeIdx;
            ++offset;
        }
        int pairIdx = 0;
        while (pairIdx < pairCount) {
            loadPair(offset);
            ++pairIdx;
            ++offset;
        }
        // Sized so that every screen fits on the history stack at once.
        stack = new short[itemCount + pairCount + extraCount];
        stackSize = 0;
        pushNeeded = false;
    }

    public static void setSuppressed(boolean value) {
        suppressed = value;
    }

    public static boolean isGlobalActive() {
        return globalActive;
    }

    /**
     * Loops while a target is pending so that a pair screen, which picks its next jump at once,
     * can chain within the same call. When loading, each call returns after one step.
     */
    private void advance() {
        GameMidlet.skipNextFrameTime();
        while (targetIndex != -1) {
            if (!busy) {
                byte curFlag = currentIndex != -1 ? flags[currentIndex] : -1;
                byte targetFlag = flags[targetIndex];
                int n;
                if (currentIndex != -1) {
                    if (curFlag != -1) {
                        // Leaving for a different group that the host says shares nothing releases
                        // that group and every built menu in it. A screen with no group releases
                        // only its own menu.
                        if (curFlag != targetFlag && !host.sharesResources(curFlag, targetFlag)) {
                            host.releaseGroup(curFlag);
                            n = flags.length;
                            while (--n >= 0) {
                                if (flags[n] == curFlag && isItem(n)) {
                                    releaseItem(n);
                                }
                            }
                        }
                    } else if (isItem(currentIndex)) {
                        releaseItem(currentIndex);
                    }
                    // The host is told of the leave before the current menu, node and pair are
                    // cleared.
                    host.onLeave(currentIndex, targetIndex);
                    clearCurrent();
                }
                pendingPrefix = 0;
                // Entering a new group queues every unbuilt menu in that group. Group steps are
                // counted only when the host says the groups share nothing. Otherwise only the
                // target itself is queued, if it is an unbuilt menu.
                if (targetFlag != -1 && targetFlag != curFlag) {
                    if (!host.sharesResources(targetFlag, curFlag)) {
                        pendingPrefix = host.getGroupLoadSteps(targetFlag);
                    }
                    n = 0;
                    int idx;
                    for (idx = 0; idx < flags.length; ++idx) {
                        if (flags[idx] == targetFlag && isItem(idx) && items[idx] == null) {
                            ++n;
                        }
                    }
                    pendingTargets = new short[n];
                    int pos = 0;
                    for (idx = 0; idx < flags.length; ++idx) {
                        if (flags[idx] == targetFlag && isItem(idx) && items[idx] == null) {
                            pendingTargets[pos++] = (short) idx;
                        }
                    }
                } else {
                    n = targetIndex;
                    if (isItem(n) && items[n] == null) {
                        pendingTargets = new short[]{(short) n};
                    } else {
                        pendingTargets = new short[0];
                    }
                }
                pendingCount = host.getScreenLoadSteps(targetIndex);
                // For example, 2 group steps, 3 screen steps and 4 menus give 9 steps: 0-1 load
                // the group, 2-4 load the screen, and 5-8 build the menus.
                totalSteps = pendingPrefix + pendingCount + pendingTargets.length;
                pendingLast = host.getPendingLoadShare();
                // With zero steps the code skips loading and activates the target in this same
                // call.
                if (totalSteps > 0) {
                    host.setLoading(targetIndex, true);
                    stepIndex = 0;
                    busy = true;
                    inSubstep = false;
                    GameScreen2.clearSelection();
                    return;
                }
            } else {
                // 每次调用只执行一个加载步骤
                int n2;
                // Each step index falls into one of the three ranges in order. In the second phase
                // every step loads one pending resource.
                if (stepIndex < totalSteps) {
                    if (inSubstep) {
                        Resources.loadNextPending();
                    } else if (stepIndex < pendingPrefix) {
                        n2 = stepIndex;
                        byte flag = flags[targetIndex];
                        host.loadGroupStep(flag, n2);
                    } else if (stepIndex < pendingPrefix + pendingCount) {
                        n2 = stepIndex - pendingPrefix;
                        host.loadScreenStep(targetIndex, n2);
                    } else {
                        n2 = stepIndex - pendingPrefix - pendingCount;
                        buildItem(pendingTargets[n2]);
                    }
                    ++stepIndex;
                    return;
                }
                // Once the main steps are done, a second phase starts if Resources still has
                // pending items, reusing totalSteps and stepIndex.
                if (!inSubstep) {
                    totalSteps = Resources.getPendingCount();
                    if (totalSteps > 0) {
                        stepIndex = 0;
                        inSubstep = true;
                        return;
                    }
                }
                // On the first call the hold phase starts, the host is notified, and the call
                // returns. Later calls return until a key sets doneFlag, and then loading ends.
                if (suppressed) {
                    if (!globalActive) {
                        globalActive = true;
                        doneFlag = false;
                        host.onLoadFinished();
                        return;
                    }
                    if (suppressed && globalActive && !doneFlag) {
                        return;
                    }
                    globalActive = false;
                }
                host.setLoading(targetIndex, false);
                busy = false;
            }
            // The pending target becomes current. If it is already on the history stack, that
            // entry and every entry above it are dropped.
            int previous = currentIndex;
            currentIndex = targetIndex;
            targetIndex = -1;
            int depth = stackSize;
            while (--depth >= 0) {
                if (stack[depth] == currentIndex) {
                    stackSize = depth;
                    break;
                }
            }
            activate(currentIndex);
            host.onScreenChanged(previous, currentIndex, currentItem);
            // A pair screen sets a new targetIndex here, so the loop goes on to that screen.
            if (pendingPair != null) {
                followJump(currentIndex);
            }
        }
    }

    private void clearCurrent() {
        currentItem = null;
        activeChildren = null;
        pendingPair = null;
        GameScreen2.clearSelection();
    }

    /**
     * The index range decides the screen kind: menus first, then nodes, then pairs.
     */
    private void activate(int index) {
        if (index < itemCount) {
            enterItem(index);
            return;
        }
        if (index < itemCount + extraCount) {
            enterNode(index);
            return;
        }
        enterPair(index);
    }

    private boolean isItem(int index) {
        if (index < itemCount) {
            return true;
        }
        return false;
    }

    /**
     * A forward jump focuses row 0, while a return restores the saved row. currentIndex already
     * equals index when this runs.
     */
    private void enterItem(int index) {
        currentItem = items[index];
        pushNeeded = host.keepsHistory(index);
        // A menu the host declined to build leaves the screen without one.
        if (currentItem == null) {
            return;
        }
        if (forceReset) {
            currentItem.focusItem(0);
        } else {
            currentItem.focusItem(savedIndexes[currentIndex] & 255);
        }
        // Phases 2 and 3 bracket reset; buildItem uses phases 0 and 1 around construction.
        host.onMenuPhase(index, currentItem, 2);
        currentItem.reset();
        host.onMenuPhase(index, currentItem, 3);
    }

    private void enterNode(int index) {
        // Rebuilds the child list if it is missing. load normally parses every node in advance.
        if (nodeChildren[index - nodeBase] == null) {
            loadNode(index);
        }
        activeChildren = nodeChildren[index - nodeBase];
        pushNeeded = host.keepsHistory(index);
    }

    private void enterPair(int index) {
        if (pairJumps[index - pairBase] == null) {
            loadPair(index);
        }
        pendingPair = pairJumps[index - pairBase];
        pushNeeded = false;
    }

    /**
     * The host's condition picks the first jump id when true and the second when false.
     */
    private void followJump(int index) {
        if (host.checkCondition(index)) {
            applyJump(pendingPair[0]);
            return;
        }
        applyJump(pendingPair[1]);
    }

    /**
     * Reads the record header: row count, layout mode, align flags, style, a 32-bit header text
     * id, one image slot, an icon mode, and two soft keys as (trigger, jump) byte pairs. If the
     * host declines, items[index] stays null.
     */
    private void buildItem(int index) {
        if (!host.shouldBuildMenu(index)) {
            return;
        }
        byte[] data = rawData;
        int pos = dataOffsets[index];
        byte rowCount = data[pos++];
        Vector jumpList = new Vector();
        Image[][] imgBox = new Image[1][];
        Sprite[] spriteBox = new Sprite[1];
        byte layoutMode = data[pos++];
        byte alignFlags = data[pos++];
        ListMenu menu = new ListMenu();
        host.onMenuPhase(index, menu, 0);
        host.configureMenu(index, menu, layoutMode, rowCount, alignFlags);
        byte style = data[pos++];
        host.setMenuMode(index, menu, style);
        int headerId = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | (data[pos++] & 255);
        String header = host.getText(index, headerId, -1);
        int cursor = readImages(data, pos, 1, imgBox, spriteBox);
        Image icon = imgBox[0] == null ? null : imgBox[0][0];
        Sprite iconSprite = spriteBox[0];
        byte iconMode = data[cursor++];
        // A title is set only when there is non-empty text or an image. A sprite takes precedence
        // over a plain image.
        if (header != null && header.length() != 0 || iconSprite != null || icon != null) {
            if (iconSprite != null) {
                host.setTitleSprite(menu, header, iconSprite, iconMode);
            } else {
                host.setTitleImage(menu, header, icon, iconMode);
            }
        }
        byte triggerA = data[cursor++];
        int targetA;
        // A jump byte of 255 means the soft key jumps nowhere, but its trigger still goes to
        // setSoftKey.
        if ((targetA = data[cursor++] & 255) != 255) {
            jumpList.addElement(new Integer(triggerA));
            jumpList.addElement(new Integer(targetA));
        }
        host.setSoftKey(menu, triggerA, 0);
        byte triggerB = data[cursor++];
        int targetB;
        if ((targetB = data[cursor++] & 255) != 255) {
            jumpList.addElement(new Integer(triggerB));
            jumpList.addElement(new Integer(targetB));
        }
        host.setSoftKey(menu, triggerB, 1);
        // Each row starts with a kind byte. Kinds 0-4 each read their own field layout and advance
        // cursor past it.
        for (int op = 0; op < rowCount; ++op) {
            byte kind;
            switch (kind = data[cursor++]) {
                // Plain row: a label, three image slots, and a card reference where 255 becomes
                // -1.
                case 0: {
                    int labelId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String label = host.getText(index, labelId, op);
                    cursor = readImages(data, cursor, 3, imgBox, spriteBox);
                    Image[] imgSet = imgBox[0];
                    Sprite sprite = spriteBox[0];
                    int cardRef;
                    if ((cardRef = data[cursor++] & 255) == 255) {
                        cardRef = -1;
                    }
                    host.addItem(index, menu, op, kind, label, sprite, imgSet, cardRef);
                    break;
                }
                // Choice row: a label, four image slots, a count of sub-labels, their text ids,
                // and one image slot per sub-label.
                case 1: {
                    int labelId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String label = host.getText(index, labelId, op);
                    cursor = readImages(data, cursor, 4, imgBox, spriteBox);
                    Image[] imgSet = imgBox[0];
                    Sprite sprite = spriteBox[0];
                    byte subCount;
                    String[] subs = new String[subCount = data[cursor++]];
                    for (int t = 0; t < subCount; ++t) {
                        int subId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                        subs[t] = host.getText(index, subId, op);
                    }
                    cursor = readImages(data, cursor, subCount, imgBox, spriteBox);
                    Image[] subImgs = imgBox[0];
                    Sprite subSprite = spriteBox[0];
                    int cardRef;
                    if ((cardRef = data[cursor++] & 255) == 255) {
                        cardRef = -1;
                    }
                    host.addChoiceItem(index, menu, op, label, sprite, imgSet, subs, subSprite, subImgs, cardRef);
                    break;
                }
                // Range row: like a choice row, but with first and last bytes in place of
                // sub-labels.
                case 2: {
                    int labelId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String label = host.getText(index, labelId, op);
                    cursor = readImages(data, cursor, 4, imgBox, spriteBox);
                    Image[] imgSet = imgBox[0];
                    Sprite sprite = spriteBox[0];
                    int first = data[cursor++] & 255;
                    int last = data[cursor++] & 255;
                    int cardRef;
                    if ((cardRef = data[cursor++] & 255) == 255) {
                        cardRef = -1;
                    }
                    host.addRangeItem(index, menu, op, label, sprite, imgSet, first, last, cardRef);
                    break;
                }
                case 3: {
                    // A pair row carries a one-byte field type before its two 32-bit text ids; that
                    // byte is passed through without a text lookup.
                    int fieldType = data[cursor++] & 255;
                    int textId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String primaryLabel = host.getText(index, textId, op);
                    textId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String secondaryLabel = host.getText(index, textId, op);
                    cursor = readImages(data, cursor, 3, imgBox, spriteBox);
                    Image[] imgSet = imgBox[0];
                    Sprite sprite = spriteBox[0];
                    int maxLength = data[cursor++] & 255;
                    int action;
                    if ((action = data[cursor++] & 255) == 255) {
                        action = -1;
                    }
                    host.addPairItem(menu, op, fieldType, primaryLabel, secondaryLabel, sprite, imgSet, maxLength, action);
                    break;
                }
                // Key row: a label and one image slot, added as kind 1 with no card reference.
                case 4: {
                    int kvLabelId = (data[cursor++] & 255) << 24 | (data[cursor++] & 255) << 16 | (data[cursor++] & 255) << 8 | (data[cursor++] & 255);
                    String kvKey = host.getText(index, kvLabelId, op);
                    cursor = readImages(data, cursor, 1, imgBox, spriteBox);
                    Image[] kvImgSet = imgBox[0];
                    Sprite kvSprite = spriteBox[0];
                    host.addItem(index, menu, op, 1, kvKey, kvSprite, kvImgSet, -1);
                    break;
                }
            }
        }
        // Phase 1 closes construction, which phase 0 opened. After it the menu is finished,
        // focused on row 0, and stored.
        host.onMenuPhase(index, menu, 1);
        host.finishMenu(menu);
        menu.focusItem(0);
        items[index] = menu;
        // Trigger bytes keep their sign in the pairs. Jump bytes are 0-254, because 255 was
        // skipped.
        if (jumpList.size() > 0) {
            short[] pairs = new short[jumpList.size()];
            for (int n = 0; n < jumpList.size(); ++n) {
                pairs[n] = (short) ((Integer) jumpList.elementAt(n)).intValue();
            }
            itemJumps[index] = pairs;
        }
    }

    /**
     * Each slot is a 32-bit resource id followed by a type byte, 5 bytes in all, and the method
     * returns the offset after the last slot. For example, 3 slots at offset 10 return 25.
     */
    private static int readImages(byte[] data, int pos, int count, Image[][] imageOut, Sprite[] spriteOut) {
        // 初始化输出槽位，调用方只关心对应类型填充结果。
        imageOut[0] = null;
        spriteOut[0] = null;
        int[] resourceIds = new int[count];
        byte[] typeCodes = new byte[count];
        boolean spriteMode = false;
        boolean hasAny = false;
        for (int idx = 0; idx < count; ++idx) {
            resourceIds[idx] = (data[pos++] & 255) << 24
                | (data[pos++] & 255) << 16
                | (data[pos++] & 255) << 8
                | (data[pos++] & 255);
            hasAny |= resourceIds[idx] != -1;
            typeCodes[idx] = data[pos++];
            spriteMode |= typeCodes[idx] == 2 || typeCodes[idx] == 3;
        }
        // If every id is -1, both outputs stay null. If any slot has type 2 or 3, all the ids
        // become the frames of one Sprite. Otherwise types 0 and 1 load images from two sources,
        // and any other type leaves a null entry.
        if (hasAny) {
            if (spriteMode) {
                spriteOut[0] = new Sprite(Resources.loadFrames(resourceIds, false), true);
            } else {
                imageOut[0] = new Image[count];
                for (int idx = 0; idx < count; ++idx) {
                    Image resultImg = null;
                    if (typeCodes[idx] == 0) {
                        resultImg = GameScreen2.loadImage(resourceIds[idx]);
                    } else if (typeCodes[idx] == 1) {
                        resultImg = Resources.loadImage(resourceIds[idx], 0, 65536);
                    }
                    imageOut[0][idx] = resultImg;
                }
            }
        }
        return pos;
    }

    private void loadNode(int index) {
        byte[] data = rawData;
        // nodeBase equals itemCount, so this offset index is the screen index itself.
        int pos = dataOffsets[itemCount + (index - nodeBase)];
        int count = data[pos++] & 255;
        short[] children = new short[count];
        // Each child is one byte, where 255 means -1, the no-jump value.
        for (int k = 0; k < count; ++k) {
            children[k] = (short) (data[pos++] & 255);
            if (children[k] == 255) {
                children[k] = -1;
            }
        }
        nodeChildren[index - nodeBase] = children;
    }

    private void loadPair(int index) {
        byte[] data = rawData;
        // A pair record is two bytes, the true and false jump ids. A byte of 255 becomes -1, which
        // means no jump.
        int pos = dataOffsets[itemCount + extraCount + (index - pairBase)];
        short[] pair = new short[2];
        pair[0] = (short) (data[pos++] & 255);
        pair[1] = (short) (data[pos] & 255);
        if (pair[0] == 255) {
            pair[0] = -1;
        }
        if (pair[1] == 255) {
            pair[1] = -1;
        }
        pairJumps[index - pairBase] = pair;
    }

    // -1 不跳转，-2 跳到当前节点的第一个子项，-3 返回栈顶页面
    private void applyJump(int jump) {
        // The top of the history is read before the jump, so a forward jump to it can count as
        // going back.
        short top = -1;
        if (stackSize > 0) {
            top = stack[stackSize - 1];
        }
        if (jump == -1) {
            return;
        }
        if (jump == -2) {
            // A node with no children falls through, and because -2 is negative nothing further
            // happens.
            if (activeChildren != null && activeChildren.length > 0) {
                applyJump(activeChildren[0]);
                return;
            }
        } else if (jump == -3) {
            // With an empty stack, top stays -1: targetIndex -1 is no switch, and nothing is popped.
            forceReset = false;
            targetIndex = top;
            if (stackSize > 0) {
                --stackSize;
            }
            return;
        }
        // A non-negative jump id maps through itemOffsets. An entry of -1 only calls onJump. Each
        // non-negative jump notifies the host.
        if (jump >= 0) {
            short next;
            if ((next = itemOffsets[jump]) != -1) {
                forceReset = true;
                targetIndex = next;
                if (isItem(currentIndex)) {
                    // The row is saved here so that coming back to this menu later restores it.
                    savedIndexes[currentIndex] = (byte) currentItem.selectedIndex;
                }
                // A jump to the screen on top of the history acts as going back: it pops that
                // screen, pushes nothing, and keeps the saved row.
                if (top == next) {
                    forceReset = false;
                    --stackSize;
                } else if (pushNeeded) {
                    stack[stackSize++] = (short) currentIndex;
                }
            }
            host.onJump(jump);
        }
    }

    private void handleSeparator(int entry) {
        // Only entries whose type is 2 trigger a return to the previous screen in history.
        if (GameScreen2.getEntryType(entry) == 2) {
            applyJump(-3);
        }
    }

    private void releaseItem(int index) {
        // Only built menus are released, so calling this again or on an unbuilt index does
        // nothing.
        if (items[index] != null) {
            items[index].releaseAll();
            items[index] = null;
        }
    }

    /**
     * Returns -1 when not loading. The first phase fills 0 to 100 - pendingLast, and the second
     * fills the rest. For example, with pendingLast 20, step 4 of 8 gives 40, and step 2 of 5 in
     * the second phase gives 80 + 2*20/5 = 88.
     */
    public final int getProgress() {
        int progress = -1;
        if (busy) {
            int totalBase = 100 - pendingLast;
            if (totalSteps == 0) {
                return 100;
            }
            if (inSubstep) {
                progress = totalBase + stepIndex * pendingLast / totalSteps;
            } else {
                progress = stepIndex * totalBase / totalSteps;
                // A finished first phase with nothing pending shows 100 directly.
                if (stepIndex == totalSteps && Resources.getPendingCount() == 0) {
                    progress = 100;
                }
            }
        }
        return progress;
    }
}
