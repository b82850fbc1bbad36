/*
 * Runs the full-screen game canvas and the static services the rest of the game calls. It forwards
 * key events and repaints to the midlet, draws the two soft-key labels, and plays music through
 * the media API. It loads packed binary resources, localized strings and images, and reads and
 * writes record stores. All state is static and is shared through one canvas instance. setMidlet
 * must run first to create that instance, then initData to load properties, languages and id
 * overrides, before any resource, string or soft-key call. getResourceBytes and readString both go
 * through loadResource, which keeps only the most recently loaded resource file in memory.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameCanvas implements PlayerListener {
    private static String leftLabel;

    /**
     * Stack of key codes currently held down; valid entries are indices 0 through heldKeyCount.
     */
    private static int[] heldKeys;

    private static int rowHeight;

    /**
     * MIME types indexed by getPlayerIndex; since that returns 0, every player is created as
     * "audio/midi".
     */
    private static final String[] mediaTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

    /**
     * Resource id of the current music track; resetMusic sets it to -1, and resumeMusic uses it to
     * rebuild a closed player.
     */
    private static int musicId;

    private static int soundMode;

    private static boolean vibrationMuted;

    private static int musicLoops;

    /**
     * Name of the single resource file held in resourceData; null when nothing is loaded or the
     * last load failed.
     */
    private static String loadedResourceName;

    /**
     * Bytes of the loaded resource file: a 4-byte total size, a 4-byte entry count, then one
     * 4-byte big-endian offset per entry, then the entry data.
     */
    private static byte[] resourceData;

    private static int languageIndex;

    /**
     * Passing false to GameCanvas keeps the normal key callbacks coming; heldKeyCount -1 marks the
     * held-key stack as empty.
     */
    public GameScreen2() {
        super(false);
        setFullScreenMode(true);
        heldKeys = new int[5];
        heldKeyCount = -1;
    }

    /**
     * Draws only while repaintNow has the repainting flag set, so repaints the system asks for on
     * its own leave the canvas as it is.
     */
    public final void paint(Graphics graphics) {
        if (GameScreen2.repainting) {
            GameScreen2.midlet.paint(graphics);
            GameScreen2.drawLabels(graphics);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Close failures are swallowed so that stopping audio never throws to the caller.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every copy of the released code by shifting the later entries down. For example,
     * held [50, 53, 50] with 50 released leaves [53], and heldKeyCount drops from 2 to 0.
     */
    public final void keyReleased(int keyCode) {
        int removedCount = 0;
        for (int index = 0; index <= heldKeyCount; index++) {
            if (heldKeys[index] == keyCode) {
                removedCount++;
            } else {
                heldKeys[index - removedCount] = heldKeys[index];
            }
        }
        heldKeyCount -= removedCount;
        // The soft keys -6 and -7 send no release event, because keyPressed already reported them
        // as entry activations.
        if (keyCode != -6) {
            if (keyCode != -7) {
                midlet.handleKey(keyCode, 1);
            }
        }
    }

    /**
     * Repeats are forwarded with event type 2; the soft keys are ignored here as well.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode != -6) {
            if (keyCode != -7) {
                midlet.handleKey(keyCode, 2);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Context 3 leaves held keys untouched, because releaseHeldKeys only flushes for context
        // 0.
        GameScreen2.releaseHeldKeys(3);
        heldKeyCount++;
        // When the stack is full it grows by one slot, so any number of keys can be held at once.
        if (heldKeyCount >= heldKeys.length) {
            int[] old = heldKeys;
            heldKeys = new int[old.length + 1];
            System.arraycopy(old, 0, heldKeys, 0, old.length);
        }
        heldKeys[heldKeyCount] = keyCode;
        // -6 and -7 act as the left and right soft keys: instead of the raw code, the entry id
        // assigned to that side is sent with event type 3, and nothing is sent when the side is
        // empty.
        if (keyCode != -6) {
            if (keyCode != -7) {
                midlet.handleKey(keyCode, 0);
            } else if (rightSoftIndex != -1) {
                midlet.handleKey(rightSoftIndex, 3);
            }
        } else if (leftSoftIndex != -1) {
            midlet.handleKey(leftSoftIndex, 3);
        }
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * The returned stream reads the entry's bytes after any language override; -1 gives null.
     */
    public static DataInputStream openResourceStream(int resourceId) {
        if (resourceId != -1) {
            return new DataInputStream(new ByteArrayInputStream(GameScreen2.getResourceBytes(resourceId)));
        }
        return null;
    }

    public static char[] loadChars() {
        return null;
    }

    /**
     * Reads record 1 of the named store; a missing store or any failure yields null.
     */
    public static byte[] loadRecord(String recordName) {
        GameMidlet.skipNextFrameTime();
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static boolean isVibrationMuted() {
        return vibrationMuted;
    }

    public static void setSoundMode(int mode) {
        GameScreen2.soundMode = mode;
        if (soundMode == 0) {
            GameScreen2.stopSound();
        }
    }

    /**
     * The id is looked up in idOverrides under the language code followed by the decimal id, so
     * code C with id 7 uses key C+"7". A mapped -1 means this language has no such resource and
     * gives null.
     */
    public static byte[] getResourceBytes(int resourceId) {
        byte[] result = null;
        if (resourceId != -1) {
            if (GameScreen2.idOverrides != null) {
                Integer mapped = (Integer) GameScreen2.idOverrides.get(new StringBuffer().append(GameScreen2.getLanguageCode()).append(resourceId).toString());
                if (mapped != null) {
                    resourceId = mapped.intValue();
                    if (resourceId == -1) {
                        return null;
                    }
                }
            }
            // The high 16 bits pick the file and the low 16 bits the entry, so id 0x00020005 reads
            // entry 5 of file "r2".
            int chunkIndex = resourceId >>> 16;
            int entryIndex = resourceId & 0xffff;
            GameScreen2.loadResource(new StringBuffer().append("r").append(chunkIndex).toString());
            result = GameScreen2.extractEntry(entryIndex);
        }
        return result;
    }

    /**
     * Returns the player even if prefetch or start throws, so the caller may get an unstarted
     * player, or null when creation failed.
     */
    private static Player startPlayer(int resourceId, int loopCount) {
        Player player = null;
        try {
            player = GameScreen2.createPlayer(resourceId);
            // 300 is Player.PREFETCHED; a player already in that state skips prefetch.
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }
        return player;
    }

    public static int getLanguage() {
        return languageIndex;
    }

    public static String[][] getLanguageTable() {
        return languageTable;
    }

    /**
     * Each entry's size is the next entry's offset minus its own, and the last entry runs to the
     * end of the array. With 3 entries at offsets 20, 50 and 90 in a 120-byte file, entry 1 is 40
     * bytes and entry 2 is 30 bytes.
     */
    private static byte[] extractEntry(int entryIndex) {
        int totalSize = resourceData.length;
        int entryCount = GameScreen2.readInt32(4);
        int entryOffset = GameScreen2.readInt32(8 + (entryIndex << 2));
        int size;
        if (entryIndex == entryCount - 1) {
            size = totalSize - entryOffset;
        } else {
            size = GameScreen2.readInt32(8 + (entryIndex << 2) + 4) - entryOffset;
        }
        byte[] result = new byte[size];
        System.arraycopy(resourceData, entryOffset, result, 0, size);
        return result;
    }

    /**
     * With one argument, "%U" is replaced. With more, "%0U", "%1U" and so on are replaced, so
     * "Level %0U of %1U" with {"3","9"} gives "Level 3 of 9". Only the first copy of each token
     * changes, and any exception, such as null args, returns the text unchanged.
     */
    public static String formatPlaceholders(String format, String[] args) {
        try {
            if (args.length == 1) {
                format = GameScreen2.replaceToken(format, "%U", args[0]);
            } else {
                for (int index = 0; index < args.length; index++) {
                    format = GameScreen2.replaceToken(format, new StringBuffer().append("%").append(index).append("U").toString(), args[index]);
                }
            }
        } catch (Exception e) {
        }
        return format;
    }

    /**
     * serviceRepaints blocks until paint has run, so the flag is still true while paint executes
     * and false once this returns.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static void setSfxMuted(boolean muted) {
        sfxMuted = muted;
    }

    /**
     * setForeground(true) sets skipShowNotify, so the show that its own setScreen call causes does
     * not restart the midlet.
     */
    public final void showNotify() {
        if (skipShowNotify) {
            skipShowNotify = false;
            return;
        }
        try {
            midlet.startApp();
        } catch (Throwable t) {
        }
    }

    /**
     * The override lookup is done here and again inside getResourceBytes on the mapped id.
     */
    public static Image loadImage(int resourceId) {
        Image image = null;
        if (resourceId != -1) {
            if (GameScreen2.idOverrides != null) {
                Integer mapped = (Integer) GameScreen2.idOverrides.get(new StringBuffer().append(GameScreen2.getLanguageCode()).append(resourceId).toString());
                if (mapped != null) {
                    resourceId = mapped.intValue();
                    if (resourceId == -1) {
                        return null;
                    }
                }
            }
            byte[] data = GameScreen2.getResourceBytes(resourceId);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    public static void clearSelection() {
        leftSoftIndex = -1;
        leftIcon = null;
        leftLabel = null;
        rightSoftIndex = -1;
        rightIcon = null;
        GameScreen2.rightLabel = null;
    }

    /**
     * Turns any key into a keypad code: digits (48–57), '*' (42) and '#' (35) pass through
     * unchanged, and the others become the digit for their game action ('5' for fire, '2' up, '8'
     * down, '4' left, '6' right). Anything else gives 0.
     */
    public static int mapKeyCode(int keyCode) {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            // getGameAction may throw for codes that are not valid keys; that case falls through
            // as 0.
            gameAction = instance.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction != 0) {
            int result;
            if (gameAction == 8) { // FIRE
                result = 53;
            } else if (gameAction == 1) { // UP
                result = 50;
            } else if (gameAction == 6) { // DOWN
                result = 56;
            } else if (gameAction == 2) { // LEFT
                result = 52;
            } else if (gameAction == 5) { // RIGHT
                result = 54;
            } else {
                result = 0;
            }
            return result;
        }
        return 0;
    }

    public static int getRowHeight() {
        return rowHeight;
    }

    public static int getMusicMode() {
        return musicMode;
    }

    /**
     * Stores four values per entry in resourceCache, using the top byte of the key as a tag: 0 for
     * the resource id, 1 for the localized string, 2 for the icon and 3 for the priority. Entry
     * ids must stay below 0x01000000 so the tags do not collide.
     */
    public static void registerEntry(int entryId, int resourceId, Image image, int priority) {
        GameScreen2.resourceCache.put(new Integer(0x00000000 | entryId), new Integer(resourceId));
        GameScreen2.resourceCache.put(new Integer(0x01000000 | entryId), GameScreen2.readString(resourceId));
        if (image != null) {
            GameScreen2.resourceCache.put(new Integer(0x02000000 | entryId), image);
        }
        GameScreen2.resourceCache.put(new Integer(0x03000000 | entryId), new Integer(priority));
    }

    /**
     * Strings live in per-language files named "l<language>_<chunk>", and the entry bytes are
     * decoded with readUTF, which expects a 2-byte length prefix. -1 gives null, -2 gives "", and
     * any failure gives null.
     */
    public static String readString(int resourceId) {
        String result = null;
        if (resourceId == -1) {
            return null;
        }
        if (resourceId == -2) {
            return "";
        }
        try {
            int chunkIndex = resourceId >>> 16;
            int entryIndex = resourceId & 0xffff;
            GameScreen2.loadResource(new StringBuffer().append("l").append(languageIndex).append("_").append(chunkIndex).toString());
            byte[] data = GameScreen2.extractEntry(entryIndex);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            result = stream.readUTF();
            stream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the tag-3 value stored by registerEntry; an entry that was never registered makes the
     * unboxing throw.
     */
    public static int getEntryType(int entryId) {
        return ((Integer) GameScreen2.resourceCache.get(new Integer(0x03000000 | entryId))).intValue();
    }

    /**
     * vibrate(0) stops any vibration in progress, so muting cuts it off at once.
     */
    public static void setVibration(boolean muted) {
        if (muted) {
            Display.getDisplay(midlet).vibrate(0);
        }
        vibrationMuted = muted;
    }

    /**
     * A closed player (state 0) is rebuilt from musicId and musicLoops; an existing one is simply
     * restarted.
     */
    private static void resumeMusic() {
        if (musicMode != 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == 0) { // Player.CLOSED
                    musicPlayer = GameScreen2.startPlayer(GameScreen2.musicId, GameScreen2.musicLoops);
                } else {
                    musicPlayer.start();
                }
            } catch (Exception e) {
            }
        }
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * Ignored when music is off (mode 0) or the id is -1. Otherwise the sound player and the
     * previous track are closed first, and the id and loop count are kept for resumeMusic.
     */
    public static void playMusic(int resourceId, int loopCount) {
        if (musicMode != 0 && resourceId != -1) {
            GameScreen2.stopSound();
            GameScreen2.resetMusic();
            musicLoops = loopCount;
            musicPlayer = GameScreen2.startPlayer(resourceId, loopCount);
            GameScreen2.musicId = resourceId;
        }
    }

    /**
     * Returns true at once when the file is already loaded. Otherwise the old data is dropped
     * before reading, so a failed load leaves nothing cached; format values other than 0 load
     * nothing and return false.
     */
    private static boolean loadResource(String fileName) {
        boolean loaded = false;
        if (fileName.equals(loadedResourceName)) {
            loaded = true;
        } else {
            GameMidlet.skipNextFrameTime();
            loadedResourceName = null;
            resourceData = null;
            try {
                switch (resourceFormat) {
                case 0:
                    // A 4-byte buffer first takes the big-endian total size; the full buffer is
                    // then filled from offset 4, so its first four bytes stay zero and
                    // extractEntry takes the size from the array length instead.
                    resourceData = new byte[4];
                    InputStream input = instance.getClass().getResourceAsStream(fileName);
                    if (input != null) {
                        input.read(resourceData, 0, 4);
                        int totalSize = GameScreen2.readInt32(0);
                        int bytesRead = 4;
                        resourceData = new byte[totalSize];
                        while (bytesRead < totalSize) {
                            bytesRead += input.read(resourceData, bytesRead, totalSize - bytesRead);
                        }
                        input.close();
                        loadedResourceName = fileName;
                        loaded = true;
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    /**
     * keyMap rows are key ids 0–2, and columns are chosen by integer property 22. The chosen
     * string id is read, and a one-character result counts as none. For example, key 2 with
     * property "3" reads string 306, and any missing label returns "".
     */
    public static String getKeyLabel(int keyId) {
        String result = null;
        int[][] keyMap = { { -1, -2, -2, -2, -2, -1 },
                { -1, -2, -2, -2, -1, -1 }, { -1, 305, -2, 306, 307, 308 } };
        String propertyValue = GameScreen2.getPropertyValue(22);
        if (propertyValue != null) {
            int index = Integer.parseInt(propertyValue);
            int resourceId = keyMap[keyId][index];
            result = GameScreen2.readString(resourceId);
            if (result != null && result.length() == 1) {
                result = null;
            }
        }
        return result != null ? result : "";
    }

    /**
     * rowHeight only grows, to the renderer height plus 4 when that is larger. This must follow
     * initData, which sets rowHeight outright.
     */
    public static void setTextRenderer(TextFont renderer) {
        textRenderer = renderer;
        if (textRenderer != null) {
            int height = textRenderer.getHeight() + 2 + 2;
            if (height > rowHeight) {
                rowHeight = height;
            }
        }
    }

    /**
     * Side 1 forces the left slot, and sides other than 0 and 1 force the right. Side 0 places by
     * priority: 0 and 1 prefer the left, and other values the right. A displaced entry moves to
     * the opposite side.
     */
    public static void setSoftKey(int entryId, int side) {
        String label = (String) GameScreen2.resourceCache.get(new Integer(0x01000000 | entryId));
        Image icon = (Image) GameScreen2.resourceCache.get(new Integer(0x02000000 | entryId));
        int priority = ((Integer) GameScreen2.resourceCache.get(new Integer(0x03000000 | entryId))).intValue();
        boolean assignToLeft = true;
        int swapWith = -1;
        // For example, with left holding entry 4 at priority 1, adding entry 9 at priority 0 on
        // side 0: 0 < 1, so entry 4 goes to the right through side 3, and entry 9 takes the left.
        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftSoftIndex != -1) {
                    if (priority < leftPriority) {
                        swapWith = leftSoftIndex;
                    } else {
                        assignToLeft = false;
                    }
                }
            } else if (rightSoftIndex == -1) {
                assignToLeft = false;
            } else if (priority > rightPriority) {
                swapWith = rightSoftIndex;
                assignToLeft = false;
            }
            // clearSelection empties both slots first, so after a swap only the displaced entry
            // and the new one are shown.
            if (swapWith != -1) {
                clearSelection();
                if (assignToLeft) {
                    setSoftKey(swapWith, 3);
                } else {
                    setSoftKey(swapWith, 1);
                }
            }
        } else if (side != 1) {
            assignToLeft = false;
        }
        if (assignToLeft) {
            leftSoftIndex = entryId;
            leftIcon = icon;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightSoftIndex = entryId;
            rightIcon = icon;
            GameScreen2.rightLabel = label;
            rightPriority = priority;
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void setLanguage(int index) {
        languageIndex = index;
    }

    /**
     * Going to the background sets pauseSuppressed so that hideNotify does not pause the midlet.
     * Returning clears it and shows the canvas without triggering startApp.
     */
    public static void setForeground(boolean foreground) {
        if (foreground) {
            pauseSuppressed = false;
            skipShowNotify = true;
            GameMidlet.setScreen(instance);
        } else {
            pauseSuppressed = true;
        }
    }

    public static void stopSound() {
        GameScreen2.closePlayer(GameScreen2.soundPlayer);
        soundPlayer = null;
    }

    /**
     * Replaces the store: it is deleted, then recreated with the data as its only record. Null
     * data leaves it deleted.
     */
    public static void saveRecord(String recordName, byte[] data, int mode) {
        GameMidlet.skipNextFrameTime();
        // While sfxMuted is set, only mode 1 writes go through; all others are dropped before
        // touching the store.
        if (sfxMuted && mode != 1) {
            return;
        }
        // Deleting a store that does not exist throws, and that is ignored.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(recordName, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any nonzero mode closes the current player and calls resumeMusic, which sees it closed and
     * rebuilds the remembered track. Mode 0 also forgets the track.
     */
    public static void setMusicMode(int mode) {
        musicMode = mode;
        if (musicMode == 0) {
            GameScreen2.resetMusic();
            return;
        }
        GameScreen2.closePlayer(GameScreen2.musicPlayer);
        GameScreen2.resumeMusic();
    }

    private static String getLanguageCode() {
        return languageCodes[languageIndex];
    }

    /**
     * Replaces only the first occurrence of token; the input is returned as is when token is
     * absent.
     */
    private static String replaceToken(String input, String token, String value) {
        int position = input.indexOf(token);
        if (position >= 0) {
            return new StringBuffer().append(input.substring(0, position)).append(value)
                    .append(input.substring(position + token.length())).toString();
        }
        return input;
    }

    /**
     * Reads four bytes of resourceData as a big-endian signed int.
     */
    private static int readInt32(int offset) {
        return ((resourceData[offset] & 0xff) << 24)
                | ((resourceData[offset + 1] & 0xff) << 16)
                | ((resourceData[offset + 2] & 0xff) << 8)
                | (resourceData[offset + 3] & 0xff);
    }

    /**
     * Creates the single canvas only once; later calls just swap the midlet that receives events.
     */
    public static void setMidlet(GameMidlet midletInstance) {
        if (instance == null) {
            instance = new GameScreen2();
        }
        midlet = midletInstance;
    }

    /**
     * After this, resumeMusic does nothing until playMusic starts a new track.
     */
    public static void resetMusic() {
        GameScreen2.closePlayer(GameScreen2.musicPlayer);
        GameScreen2.musicId = -1;
        musicPlayer = null;
    }

    /**
     * Errors from pauseApp are swallowed so they never escape the system callback.
     */
    public final void hideNotify() {
        try {
            if (!pauseSuppressed) {
                midlet.pauseApp();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The player listens on the shared canvas; a creation failure gives null.
     */
    private static Player createPlayer(int resourceId) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameScreen2.getResourceBytes(resourceId)), mediaTypes[GameScreen2.getPlayerIndex()]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Must run after setMidlet, because it reads resources through the canvas instance.
     */
    public static void initData() {
        GameMidlet.skipNextFrameTime();
        appProperties = new String[22];
        try {
            // Resource "p" holds (byte id, UTF value) pairs until end of file, with 1-based ids
            // filling appProperties.
            InputStream propertiesStream = instance.getClass().getResourceAsStream("p");
            if (propertiesStream != null) {
                DataInputStream data = new DataInputStream(propertiesStream);
                try {
                    while (true) {
                        int propertyId = data.readByte();
                        String propertyName = data.readUTF();
                        appProperties[propertyId - 1] = propertyName;
                    }
                } catch (EOFException e) {
                    data.close();
                }
            }
        } catch (Exception e) {
        }
        // Application properties "DCHOC-1" to "DCHOC-22" override the values read from "p".
        for (int index = 1; index <= 22; index++) {
            String appPropertyValue = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(index).toString());
            if (appPropertyValue != null) {
                appProperties[index - 1] = appPropertyValue;
            }
        }
        // Language n contributes strings 0, 1 and 3. The loop continues while file "l<n+1>_0"
        // loads, so language 0 is always counted even if its files are absent.
        int languageCount = 0;
        Vector languageInfo = new Vector();
        do {
            GameScreen2.setLanguage(languageCount);
            languageInfo.addElement(GameScreen2.readString(0));
            languageInfo.addElement(GameScreen2.readString(1));
            languageInfo.addElement(GameScreen2.readString(3));
            languageCount++;
        } while (GameScreen2.loadResource(new StringBuffer().append("l").append(languageCount).append("_0").toString()));
        // Column 0 holds string 0, languageCodes holds string 1, and column 1 holds string 3.
        GameScreen2.languageTable = new String[languageCount][2];
        languageCodes = new String[languageCount];
        int infoIndex = 0;
        int defaultIndex = 0;
        for (int index = 0; index < languageCount; index++) {
            languageTable[index][0] = (String) languageInfo.elementAt(infoIndex++);
            languageCodes[index] = (String) languageInfo.elementAt(infoIndex++);
            // The default language is the one whose code equals property 7; otherwise it is
            // language 0.
            if (languageCodes[index].equals(appProperties[6])) {
                defaultIndex = index;
            }
            languageTable[index][1] = (String) languageInfo.elementAt(infoIndex++);
        }
        GameScreen2.setLanguage(defaultIndex);
        // The table is built empty before being filled, so the load below reads its resource
        // without overrides.
        idOverrides = new Hashtable();
        try {
            // Records are (UTF language code, int id, int replacement). The code "void" disables
            // overrides by setting the table to null, and end of file ends the list.
            DataInputStream offsetStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.getResourceBytes(393334)));
            try {
                while (true) {
                    String code = offsetStream.readUTF();
                    if ("void".equals(code)) {
                        idOverrides = null;
                        break;
                    }
                    int resourceId = offsetStream.readInt();
                    int entryId = offsetStream.readInt();
                    idOverrides.put(new StringBuffer().append(code).append(resourceId).toString(), new Integer(entryId));
                }
            } catch (EOFException e) {
            }
            offsetStream.close();
        } catch (Exception e) {
        }
        resourceCache = new Hashtable();
        leftSoftIndex = -1;
        rightSoftIndex = -1;
        font = Font.getFont(32, 1, 8); // monospace, bold, small
        // The initial row height is the system font height plus 6; setTextRenderer can only raise
        // it.
        rowHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Updating a string also refreshes the label of whichever soft key currently shows that entry.
     */
    public static void putString(int entryId, String value) {
        GameScreen2.resourceCache.put(new Integer(0x01000000 | entryId), value);
        if (leftSoftIndex == entryId) {
            leftLabel = value;
        }
        if (rightSoftIndex == entryId) {
            rightLabel = value;
        }
    }

    /**
     * Property ids are 1-based, from 1 to 22.
     */
    public static String getPropertyValue(int propertyId) {
        return GameScreen2.appProperties[propertyId - 1];
    }

    /**
     * Only context 0 sends a release (event type 1) for each held key and empties the stack; other
     * contexts do nothing.
     */
    public static void releaseHeldKeys(int context) {
        if (context == 0) {
            for (int index = 0; index <= heldKeyCount; index++) {
                midlet.handleKey(heldKeys[index], 1);
            }
            heldKeyCount = -1;
        }
    }

    /**
     * Soft-key items sit 2 pixels from the bottom and sides. An icon is placed by its top-left
     * corner (anchor 20), and text is anchored at the bottom (36 left, 40 right).
     */
    private static void drawLabels(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        int screenWidth = GameScreen2.getScreenWidth();
        int bottom = GameScreen2.getScreenHeight() - 2;
        graphics.setFont(GameScreen2.font);
        if (leftSoftIndex != -1) {
            if (leftIcon != null) {
                graphics.drawImage(leftIcon, 2 + 0, bottom - leftIcon.getHeight(), 20);
            } else if (textRenderer != null) {
                textRenderer.drawString(graphics, leftLabel, 2 + 0, bottom, 36);
            } else {
                // Without a text renderer, the label is drawn four times in black, one pixel up,
                // down, left and right, then once in white at the center, giving an outline.
                int textY = bottom - 1;
                int left = 2 + 0;
                graphics.setColor(0);
                graphics.drawString(leftLabel, left, textY, 36);
                graphics.drawString(leftLabel, left + 1, textY - 1, 36);
                graphics.drawString(leftLabel, left + 2, textY, 36);
                graphics.drawString(leftLabel, left + 1, textY + 1, 36);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, left + 1, textY, 36);
            }
        }
        if (rightSoftIndex != -1) {
            if (rightIcon != null) {
                // The icon's right edge is placed 2 pixels from the screen edge by subtracting its
                // width.
                graphics.drawImage(rightIcon, (0 + screenWidth) - 2 - rightIcon.getWidth(), bottom - rightIcon.getHeight(), 20);
            } else if (textRenderer != null) {
                textRenderer.drawString(graphics, GameScreen2.rightLabel, 0 + screenWidth - 2 - textRenderer.stringWidth(GameScreen2.rightLabel), bottom, 36);
            } else {
                int left = 0 + screenWidth - 2;
                int textY = bottom - 1;
                graphics.setColor(0);
                graphics.drawString(GameScreen2.rightLabel, left - 1, textY, 40);
                graphics.drawString(GameScreen2.rightLabel, left, textY - 1, 40);
                graphics.drawString(GameScreen2.rightLabel, left + 1, textY, 40);
                graphics.drawString(GameScreen2.rightLabel, left, textY + 1, 40);
                graphics.setColor(16777215);
                graphics.drawString(GameScreen2.rightLabel, left, textY, 40);
            }
        }
    }

    /**
     * Created lazily on first request and then shared.
     */
    public static TrialScreen getSaveData() {
        if (saveData == null) {
            saveData = new TrialScreen();
        }
        return saveData;
    }

    private static int getPlayerIndex() {
        return 0;
    }

    /**
     * Set while the game is backgrounded on purpose, so that hideNotify does not call pauseApp.
     */
    private static boolean pauseSuppressed;

    private static boolean skipShowNotify;

    /**
     * Entry id shown on the left soft key, or -1 when empty; rightSoftIndex works the same way.
     */
    private static int leftSoftIndex;

    private static Image leftIcon;

    private static int leftPriority;

    private static int rightSoftIndex;

    private static Image rightIcon;

    private static String rightLabel;

    private static int rightPriority;

    /**
     * Per-entry values stored under tagged keys; see registerEntry.
     */
    private static Hashtable resourceCache;

    private static Font font;

    private static boolean repainting;

    private static Player soundPlayer;

    private static Player musicPlayer;

    private static int musicMode;

    private static int resourceFormat;

    private static String[] languageCodes;

    private static String[][] languageTable;

    private static String[] appProperties;

    /**
     * Maps a language code plus an id to a replacement id; null disables the mapping.
     */
    private static Hashtable idOverrides;

    private static boolean sfxMuted;

    private static GameMidlet midlet;

    private static GameScreen2 instance;

    private static TrialScreen saveData;

    private static TextFont textRenderer;

    /**
     * Index of the last held key in heldKeys; -1 when none.
     */
    private static int heldKeyCount;
}
