/*
 * Plays and draws image-and-shape animations stored as flat short arrays. Each array starts with a
 * header of x and y origin, width, height and frame count. Then come three shorts per frame at 5 +
 * 3i: a data offset in the low 15 bits, a duration and an alpha. At a frame's data offset sit a
 * count of five-short elements read by findFrameOffset, then a count of draw commands. A sprite
 * holds several such arrays as sequences: setSequence picks one, advanceTime steps its frames, and
 * draw blends alpha between the current and next frame, going through an off-screen image when the
 * result is not 255.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * One frame array per sequence. setSequence points frameData at one of these, and
     * getSequenceIndex finds it by reference.
     */
    private short[][] frameSets;
    /** Currently active frame data array */
    public short[] frameData;

    /** Index of the currently displayed frame */
    public int currentFrame;

    /** Elapsed time within the current frame */
    private int frameTick;

    /** Whether leftover time is dropped when the frame changes */
    private boolean dropLeftover;

    /** Total repeat count for the current sequence (-1 = infinite) */
    private int repeatCount;

    /** Remaining repeats left in the current sequence */
    private int remainingRepeats;

    /** True while drawBlended() is running (suppresses recursive blending) */
    private static boolean renderingMask;


    /**
     * Each array gains one reference here, which release gives back. A non-animated sprite plays
     * its first sequence once and then holds the last frame; an animated one repeats forever (-1).
     */
    public Sprite(short[][] frameSets, boolean animated) {
        this.frameSets = frameSets;
        int i = frameSets.length;
        while (--i >= 0) {
            Resources.retainFrames(frameSets[i], 1);
        }
        this.setSequence(0, animated ? -1 : 1, false);
    }

    public Sprite(short[] frameData, boolean animated) {
        this(new short[][]{frameData}, animated);
    }

    /**
     * The copy shares the same arrays, retaining them again, and starts at frame 0 of sequence 0
     * rather than copying the current playback.
     */
    public final Sprite copy() {
        return new Sprite(this.frameSets, this.repeatCount == -1);
    }

    /**
     * Reads the count from the current sequence's header.
     */
    public final int getFrameCount() {
        return this.frameData[4];
    }

    /** Returns the offset inside frameData where the current frame starts */
    public final int getFrameDataOffset() {
        // The top bit is masked off, and draw masks it the same way.
        return this.frameData[5 + this.currentFrame * 3] & '\u7fff';
    }

    /**
     * Finds a sub-element offset whose ID equals {@code subElementId}.
     * Returns -1 if not found.
     */
    public final int findFrameOffset(int subElementId) {
        // The search covers only the current frame's elements. Each element is five shorts, an id
        // followed by four fields, and the returned index points at the first field.
        int base = this.getFrameDataOffset();
        int loopCount = this.frameData[base++];
        while (--loopCount >= 0) {
            short elementId = this.frameData[base];
            if (elementId == subElementId) {
                return base + 1;
            }
            base += 5;
        }
        return -1;
    }

    /** Advances the animation by {@code deltaMs}. */
    public final void advanceTime(int deltaMs) {
        // The while loop lets a large delta skip several frames. With dropLeftover set, leftover time
        // is dropped at each change. A -1 repeat count never reaches 0, so the sequence wraps
        // forever. A finite count pins the last frame once it runs out.
        short duration = this.frameData[6 + this.currentFrame * 3];
        // Example: two frames of 100 ms each, tick 0, a repeat count of 1 and a delta of 250. The
        // first pass reaches frame 1 with 150 left; the wrap then spends the one repeat and pins
        // frame 1 with 50 left, which is below its duration, so the loop stops.
        this.frameTick += deltaMs;
        while (this.frameTick >= duration) {
            this.frameTick -= duration;
            if (this.dropLeftover) {
                this.frameTick = 0;
            }
            short totalFrames = this.frameData[4];
            ++this.currentFrame;
            if (this.currentFrame >= totalFrames) {
                if (this.remainingRepeats > 0) {
                    --this.remainingRepeats;
                }
                this.currentFrame = 0;
                if (this.remainingRepeats == 0) {
                    this.currentFrame = totalFrames - 1;
                    // A pinned last frame of zero length would never use up the time.
                    if (this.frameData[6 + this.currentFrame * 3] == 0) {
                        break;
                    }
                }
            }
            duration = this.frameData[6 + this.currentFrame * 3];
        }
    }

    /** Blends the sprite over a solid-colour mask for alpha transitions. */
    private void drawBlended(Graphics dst, int x, int y, int alpha) {
        // An alpha of 0 draws nothing.
        if (alpha == 0) {
            return;
        }
        short[] fd = this.frameData;
        short w = fd[2];
        short h = fd[3];
        // The scratch image is filled with the key colour 0xFFFF00FF, and the sprite is drawn into
        // it at its own origin. renderingMask makes that inner draw skip the alpha step so it
        // cannot recurse; the flag is static, so it is shared by every sprite.
        Resources.prepareScratch(w, h);
        Image tmpImg = Resources.scratchImage;
        int[] pixels = Resources.scratchPixels;
        renderingMask = true;
        Resources.scratchGraphics.setColor(0xFFFF00FF);
        Resources.scratchGraphics.fillRect(0, 0, fd[2], fd[3]);
        this.draw(Resources.scratchGraphics, fd[0], fd[1]);
        renderingMask = false;
        // Key-coloured pixels become fully transparent, and every other pixel takes the blend
        // alpha in its top byte.
        tmpImg.getRGB(pixels, 0, w, 0, 0, w, h);
        int alphaByte = alpha << 24;
        int pixCount = w * h;
        while (--pixCount >= 0) {
            int p = pixels[pixCount];
            if (p == 0xFFFF00FF) {
                pixels[pixCount] = 0;
            } else {
                pixels[pixCount] = alphaByte | p & 0xFFFFFF;
            }
        }
        // Subtracting the origin puts the scratch copy where a direct draw would have landed.
        dst.drawRGB(pixels, 0, w, x - fd[0], y - fd[1], w, h, true);
    }

    /** Renders the current frame at screen position (x, y). */
    public final void draw(Graphics g, int x, int y) {
        short[] fd = this.frameData;
        if (!renderingMask) {
            // Past the last frame, the blend target wraps to frame 0, or stays on the current
            // frame once the repeats are spent.
            int nextFrame = this.currentFrame + 1;
            if (nextFrame == this.frameData[4]) {
                nextFrame = this.remainingRepeats == 0 ? this.currentFrame : 0;
            }
            short alphaCurrent = fd[7 + this.currentFrame * 3];
            short alphaNext = fd[7 + nextFrame * 3];
            short duration = fd[6 + this.currentFrame * 3];
            if (duration == 0) {
                duration = 1;
            }
            // Example: alpha 255 fading to 0 over 200 ms with 50 ms elapsed gives (0 × 50 + 255 ×
            // 150) / 200 = 191, so the frame is drawn blended. A duration of 0 was turned into 1
            // above to avoid dividing by zero.
            int blendAlpha = (alphaNext * this.frameTick + alphaCurrent * (duration - this.frameTick)) / duration;
            if (blendAlpha != 255) {
                this.drawBlended(g, x, y, blendAlpha);
                return;
            }
        }
        x -= fd[0];
        y -= fd[1];
        int offset = fd[5 + this.currentFrame * 3] & '\u7fff';
        // The element table is skipped, five shorts per element; only the commands after it are
        // drawn.
        int elementsSize = fd[offset++] * 5;
        offset += elementsSize;
        int loopCount = fd[offset++];
        while (--loopCount >= 0) {
            int type = fd[offset++];
            if (type == 1) {
                int drawX = fd[offset++] + x;
                int drawY = fd[offset++] + y;
                int imgIndex = fd[offset++];
                // The low 11 bits select the image, and bits 13 and up are flip flags. Bit 1 gives
                // TRANS_MIRROR (2), bit 2 gives TRANS_MIRROR_ROT180 (1), and both together give
                // TRANS_ROT180 (3).
                Image srcImg = (Image) Resources.images.elementAt(imgIndex & 2047);
                int flipBits = imgIndex >>> 13;
                if (flipBits != 0) {
                    int transform = 0;
                    if ((flipBits & 1) != 0) {
                        transform = 2;
                    }
                    if ((flipBits & 2) != 0) {
                        transform |= 1;
                    }
                    g.drawRegion(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), transform, drawX, drawY, 20);
                } else {
                    g.drawImage(srcImg, drawX, drawY, 20);
                }
            } else {
                // Every non-image command starts with its colour: red in one short and green-blue
                // in the next, combined as 0xRRGGBB.
                int r = fd[offset++];
                int gb = fd[offset++] & 0xFFFF;
                g.setColor(r << 16 | gb);
                // Type 4 reads two end points, while types 3 and 2 read x, y, width and height for
                // outline and filled rectangles. Type 5 passes four values to Resources.drawShape.
                // Any other type reads a point count followed by that many x, y pairs.
                if (type == 4) {
                    g.drawLine(x + fd[offset++], y + fd[offset++], x + fd[offset++], y + fd[offset++]);
                } else if (type == 3) {
                    g.drawRect(x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                } else if (type == 2) {
                    g.fillRect(x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                } else if (type == 5) {
                    Resources.drawShape(g, x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                } else {
                    short ptCount = fd[offset++];
                    Resources.drawShapeData(g, x, y, fd, offset, ptCount);
                    offset += ptCount << 1;
                }
            }
        }
    }

    /**
     * Switches to a new sequence.
     */
    public final void setSequence(int index, int repeats, boolean dropLeftover) {
        // A repeat count of -1 plays forever, and a positive count pins the last frame once spent.
        // Switching also resets the frame, the tick and the remaining repeats.
        this.frameData = this.frameSets[index];
        this.repeatCount = repeats;
        this.dropLeftover = dropLeftover;
        this.setCurrentFrame(0);
    }

    /** Returns the index of the current sequence in the sequences array. */
    public final int getSequenceIndex() {
        // Sequences are compared by reference, so frameData must be one of frameSets; otherwise
        // the index runs past the end and throws.
        int idx = 0;
        while (this.frameData != this.frameSets[idx]) {
            ++idx;
        }
        return idx;
    }

    public final int getSequenceCount() {
        return this.frameSets.length;
    }

    /** Jumps to a specific frame and resets playback state. */
    public final void setCurrentFrame(int frame) {
        // This also restores remainingRepeats, so a finished sequence plays again from this frame.
        this.currentFrame = frame;
        this.remainingRepeats = this.repeatCount;
        this.frameTick = 0;
    }

    /** Returns {@code true} once all repeats have played out. */
    public final boolean isFinished() {
        // This is never true for an endless sequence, since a count of -1 is never decremented.
        return this.remainingRepeats == 0;
    }

    public final int getOffsetX() {
        return this.frameData[0];
    }

    public final int getOffsetY() {
        return this.frameData[1];
    }

    public final int getWidth() {
        return this.frameData[2];
    }

    public final int getHeight() {
        return this.frameData[3];
    }

    /** Decrements reference counts for all owned frame arrays and clears data. */
    public final void release() {
        // The null check makes a second release do nothing. frameData keeps pointing at its last
        // array.
        if (this.frameSets != null) {
            int i = this.frameSets.length;
            while (--i >= 0) {
                Resources.retainFrames(this.frameSets[i], -1);
            }
            Resources.releaseScratch();
            this.frameSets = null;
        }
    }

    /** Copies playback state from another sprite. */
    public final void copyStateFrom(Sprite other) {
        // Frame and tick come from the other sprite, but the remaining repeats restart from this
        // sprite's own count.
        this.setCurrentFrame(other.currentFrame);
        this.frameTick = other.frameTick;
    }

    /**
     * Draws the current frame at (x, y), skipping images that lie fully off screen.
     */
    public final void drawWithBounds(Graphics g, int x, int y) {
        // Only image commands are culled, against a rectangle from 0 to the screen width and
        // height. Fills, lines and shapes are drawn regardless.
        int screenW = GameScreen2.getScreenWidth();
        int screenH = GameScreen2.getScreenHeight();
        short[] fd = this.frameData;
        if (!renderingMask) {
            int nextFrame = this.currentFrame + 1;
            if (nextFrame == this.frameData[4]) {
                nextFrame = this.remainingRepeats == 0 ? this.currentFrame : 0;
            }
            short alphaCurrent = fd[7 + this.currentFrame * 3];
            short alphaNext = fd[7 + nextFrame * 3];
            short duration = fd[6 + this.currentFrame * 3];
            // Same alpha interpolation and zero-length guard as draw.
            if (duration == 0) {
                duration = 1;
            }
            int blendAlpha = (alphaNext * this.frameTick + alphaCurrent * (duration - this.frameTick)) / duration;
            if (blendAlpha != 255) {
                this.drawBlended(g, x, y, blendAlpha);
                return;
            }
        }
        x -= fd[0];
        y -= fd[1];
        int offset = fd[5 + this.currentFrame * 3] & '\u7fff';
        int elementsSize = fd[offset++] * 5;
        offset += elementsSize;
        int loopCount = fd[offset++];
        while (--loopCount >= 0) {
            int type = fd[offset++];
            if (type == 1) {
                int drawX = fd[offset++] + x;
                int drawY = fd[offset++] + y;
                int imgIndex = fd[offset++];
                Image srcImg = (Image) Resources.images.elementAt(imgIndex & 2047);
                int flipBits = imgIndex >>> 13;
                if (flipBits != 0) {
                    int transform = 0;
                    if ((flipBits & 1) != 0) {
                        transform = 2;
                    }
                    if ((flipBits & 2) != 0) {
                        transform |= 1;
                    }
                    // An image is kept when any part of it overlaps the screen. Example: an image
                    // 20 wide is drawn at x -19 but skipped at x -20.
                    if (drawX > -srcImg.getWidth() && drawX < screenW && drawY > -srcImg.getHeight() && drawY < screenH) {
                        g.drawRegion(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), transform, drawX, drawY, 20);
                    }
                } else if (drawX > -srcImg.getWidth() && drawX < screenW && drawY > -srcImg.getHeight() && drawY < screenH) {
                    g.drawImage(srcImg, drawX, drawY, 20);
                }
                continue;
            }
            int r = fd[offset++];
            int gb = fd[offset++] & 0xFFFF;
            g.setColor(r << 16 | gb);
            if (type == 4) {
                g.drawLine(x + fd[offset++], y + fd[offset++], x + fd[offset++], y + fd[offset++]);
                continue;
            }
            if (type == 3) {
                g.drawRect(x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                continue;
            }
            if (type == 2) {
                g.fillRect(x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                continue;
            }
            if (type == 5) {
                Resources.drawShape(g, x + fd[offset++], y + fd[offset++], fd[offset++], fd[offset++]);
                continue;
            }
            short ptCount = fd[offset++];
            Resources.drawShapeData(g, x, y, fd, offset, ptCount);
            offset += ptCount << 1;
        }
    }
}
