import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static caches for frame data (the short[] arrays Sprite draws, layout in Sprite.java) and for
 * images, a queue of image loads left pending, and the scratch image Sprite blends alpha with.
 * init() must run before anything else here.
 */
public final class Resources {

    /**
     * Images that type 1 draw commands pick with the low 11 bits of their reference. A slot is
     * given to an image id the first time frame data or loadImage asks for it, and keeps it; the
     * slot stays null until the image is loaded.
     */
    public static Vector images;

    /** Resource id of each slot in images, as an Integer. */
    private static Vector imageIds;

    /** Integer(image id) -> Integer(slot in images). */
    private static Hashtable imageSlots;

    /** Integer(slot) of each image whose load is pending, oldest first. */
    private static Vector pending;

    /** Integer(resource id) -> short[] frame data. */
    private static Hashtable frameCache;

    /** short[] frame data -> int[] {resource id, reference count}. */
    private static Hashtable frameRefs;

    public static Image scratchImage;
    public static Graphics scratchGraphics;
    public static int[] scratchPixels;

    public static void init() {
        images = new Vector();
        imageIds = new Vector();
        imageSlots = new Hashtable();
        pending = new Vector();
        frameCache = new Hashtable();
        frameRefs = new Hashtable();
    }

    /**
     * Returns the frame data of resource id, or null for id -1 or a resource the current language
     * lacks. The same id returns the same array until its reference count drops back to zero.
     * Images the data uses that are not loaded yet are left on the pending queue.
     */
    public static short[] loadFrames(int id) {
        if (id == -1) {
            return null;
        }
        Integer key = new Integer(id);
        short[] frames = (short[]) frameCache.get(key);
        if (frames == null) {
            byte[] data = GameScreen2.getResourceBytes(id);
            if (data == null) {
                return null;
            }
            // The bytes are the array itself as big-endian signed 16-bit values.
            frames = new short[data.length >> 1];
            for (int i = 0; i < frames.length; i++) {
                // The high byte keeps its sign and the low byte is masked, e.g. 0xFF, 0x38 gives
                // -200.
                frames[i] = (short) (data[i << 1] << 8 | data[(i << 1) + 1] & 0xff);
            }
            // The images of the frame data are looked up in the same pack, the id's high 16 bits.
            mapImages(frames, id & 0xffff0000);
            frameCache.put(key, frames);
            // Loading counts no reference: the count starts at 0 and callers raise it with
            // retainFrames.
            frameRefs.put(frames, new int[]{id, 0});
        }
        return frames;
    }

    /**
     * Loads one frame array per id (null where loadFrames gives null). With loadNow, every pending
     * image load is finished before returning; without it they stay queued until the caller's
     * loader drains them through loadNextPending.
     */
    public static short[][] loadFrames(int[] ids, boolean loadNow) {
        short[][] result = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            result[i] = loadFrames(ids[i]);
        }
        if (loadNow) {
            // Each call removes one entry, so the loop ends when the queue is empty.
            while (pending.size() > 0) {
                loadNextPending();
            }
        }
        return result;
    }

    /**
     * Changes the reference count of a cached frame array by delta; at zero the array leaves the
     * cache, so a later load reads the resource again. Null and uncached arrays are ignored.
     */
    public static void retainFrames(short[] frames, int delta) {
        if (frames == null) {
            return;
        }
        int[] ref = (int[]) frameRefs.get(frames);
        if (ref == null) {
            return;
        }
        ref[1] += delta;
        // A count below zero also evicts the array.
        if (ref[1] <= 0) {
            frameRefs.remove(frames);
            // Only the frame data leaves the cache; image slots and their loaded images stay.
            frameCache.remove(new Integer(ref[0]));
        }
    }

    /**
     * Returns the cached PNG image of resource id, loading it at once if needed. transform is a
     * Sprite transform and scale a 16.16 fixed-point factor; only the plain image (0, 65536) is
     * made, and any other pair returns null, as do id -1 and an image the language lacks.
     */
    public static Image loadImage(int id, int transform, int scale) {
        if (id == -1 || transform != 0 || scale != 65536) {
            return null;
        }
        int slot = getImageSlot(id);
        // The slot may already exist but be empty if frame data queued it. Loading it here leaves
        // the queue entry, which loadNextPending then skips.
        if (images.elementAt(slot) == null) {
            images.setElementAt(GameScreen2.loadImage(id), slot);
        }
        return (Image) images.elementAt(slot);
    }

    public static int getPendingCount() {
        return pending.size();
    }

    /** Loads the oldest pending image, if any. */
    public static void loadNextPending() {
        if (pending.size() == 0) {
            return;
        }
        int slot = ((Integer) pending.elementAt(0)).intValue();
        pending.removeElementAt(0);
        // Skipped if loadImage has already filled the slot since it was queued.
        if (images.elementAt(slot) == null) {
            int id = ((Integer) imageIds.elementAt(slot)).intValue();
            images.setElementAt(GameScreen2.loadImage(id), slot);
        }
    }

    private static int getImageSlot(int id) {
        Integer key = new Integer(id);
        Integer slot = (Integer) imageSlots.get(key);
        if (slot == null) {
            // A new slot is the next index, so images and imageIds always stay the same length and
            // line up.
            slot = new Integer(images.size());
            images.addElement(null);
            imageIds.addElement(key);
            imageSlots.put(key, slot);
        }
        return slot.intValue();
    }

    /**
     * In the stored data the low 11 bits of a type 1 reference are the entry of a PNG in the frame
     * data's own pack. They are replaced here by that image's slot in images (the flip bits above
     * are kept), and an image with no slot yet is queued. Each frame body is mapped once, since
     * frames may share one.
     */
    private static void mapImages(short[] frames, int pack) {
        // Marks bodies by their offset in the array.
        boolean[] done = new boolean[frames.length];
        // frames[4] is the frame count; the frame table starts at 5 with 3 shorts per frame, the
        // first being the body offset with its top bit masked off.
        int frame = frames[4];
        while (--frame >= 0) {
            int offset = frames[5 + frame * 3] & 0x7fff;
            if (done[offset]) {
                continue;
            }
            done[offset] = true;
            // Skips frames[offset] groups of 5 shorts and the count short itself, landing on the
            // command count.
            offset += frames[offset] * 5 + 1;
            int count = frames[offset++];
            while (--count >= 0) {
                int type = frames[offset++];
                if (type == 1) {
                    int ref = frames[offset + 2];
                    // For example, pack 0x20000 and entry 5 give image id 0x20005.
                    int id = pack | ref & 2047;
                    // Checked before getImageSlot, which creates the slot, so each image is queued
                    // only once.
                    boolean isNew = imageSlots.get(new Integer(id)) == null;
                    int slot = getImageSlot(id);
                    if (isNew) {
                        pending.addElement(new Integer(slot));
                    }
                    // The slot has only the low 11 bits, so it reads back correctly only while
                    // below 2048.
                    frames[offset + 2] = (short) (ref & ~2047 | slot);
                    // A type 1 command takes 3 shorts after its type.
                    offset += 3;
                } else if (type >= 2 && type <= 5) {
                    // Colour (two shorts) and four values.
                    offset += 6;
                } else {
                    // Colour, a point count, then the x,y pairs.
                    offset += 3 + (frames[offset + 2] << 1);
                }
            }
        }
    }

    /**
     * Makes scratchImage, scratchGraphics and scratchPixels cover at least w x h, keeping the
     * current ones when they are big enough.
     */
    public static void prepareScratch(int w, int h) {
        if (scratchImage != null && scratchImage.getWidth() >= w && scratchImage.getHeight() >= h) {
            return;
        }
        if (scratchImage != null) {
            // Neither side ever shrinks, e.g. having 100 x 20 and asking for 50 x 40 gives 100 x
            // 40.
            w = Math.max(w, scratchImage.getWidth());
            h = Math.max(h, scratchImage.getHeight());
        }
        // The old image is let go first so both never need memory at once.
        releaseScratch();
        // A mutable image needs a size of at least 1 x 1.
        scratchImage = Image.createImage(Math.max(w, 1), Math.max(h, 1));
        scratchGraphics = scratchImage.getGraphics();
        // Sized to the image as made, which is at least 1 x 1.
        scratchPixels = new int[scratchImage.getWidth() * scratchImage.getHeight()];
    }

    /** Drops the scratch image; the next prepareScratch makes a new one. */
    public static void releaseScratch() {
        scratchImage = null;
        scratchGraphics = null;
        scratchPixels = null;
    }

    /** Draw command 5: a filled ellipse inside the box (x, y, w, h), in the current colour. */
    public static void drawShape(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    /**
     * Fills the polygon of the n points stored as x,y pairs from data[off], offset by (x, y), as a
     * fan of triangles from the first point (exact for convex polygons).
     */
    public static void drawShapeData(Graphics g, int x, int y, short[] data, int off, int n) {
        int x0 = x + data[off];
        int y0 = y + data[off + 1];
        // n points give n - 2 triangles; fewer than 3 points draw nothing.
        for (int i = 1; i < n - 1; i++) {
            int p = off + (i << 1);
            g.fillTriangle(x0, y0, x + data[p], y + data[p + 1], x + data[p + 2], y + data[p + 3]);
        }
    }
}
