/*
 * Loads one or more images for a sprite and works out each frame's region inside them. The packed
 * frames argument carries a file count in bits 8-11, a regions flag in bit 7 and a frame count in
 * the low bits. The file name's last character decides whether images load now or are deferred.
 * For sprites loaded now, regions are taken as given when the flag is set; otherwise
 * MainClass.buildFrameRegions derives them from the first image.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image frames loaded from resources, with the region of each frame.
 */
public class Sprite implements GameData {
    public Image[] frames;          // loaded frames
    public int frameCount;
    public short[] regions;            // { w, h, x, y } per frame
    public String baseName; // file name without its last character; frames load as baseName + index + ".png"

    public boolean loadOnDraw = false;     // name ended with '*'; no frames loaded, each is loaded when drawn
    public boolean oneShot = false;       // name ended with '?'; no frames loaded

    public byte[] sequence;

    public boolean[] flipFlags;
    public boolean columnMajor;

    /**
     * Leaves every field at its default; callers fill in what they need, as initGame does for the
     * font sprite.
     */
    public Sprite() {
    }

    public Sprite(InputStream is, String filename, int frames, int groupPos,
                  byte[] sequence, boolean[] flipFlags, byte scaleWorld,
                  short[] regions) {
        // Delegates with columnMajor false.
        this(is, filename, frames, groupPos, sequence, flipFlags, scaleWorld,
                regions, false);
    }

    public Sprite(InputStream is, String filename, int frames, int groupPos,
                  byte[] sequence, boolean[] flipFlags, byte scaleWorld,
                  short[] regions, boolean columnMajor) {
        configure(is, filename, frames, groupPos, sequence, flipFlags,
                scaleWorld, regions, columnMajor);
    }

    private void configure(InputStream is, String filename, int frames, int groupPos,
                           byte[] sequence, boolean[] flipFlags, byte scaleWorld,
                           short[] regions, boolean columnMajor) {
        String suffix = "";
        int regionsGiven = 0;
        System.gc();

        frameCount = 1;
        // bits 8-11 hold the number of frame files
        if ((frames & 0xf00) != 0) {
            // Example: 0x386 gives frameCount 3 and leaves frames at 0x86, so bit 7 is still seen
            // below and the low count becomes 6.
            frameCount = (frames & 0xf00) >> 8;
            frames &= 0xff;
        }
        // bit 7 means the regions are used as given
        if ((frames & 0x80) == 128) {
            frames &= 0x7f;
            regionsGiven = 1;
        }

        this.columnMajor = columnMajor;
        this.sequence = sequence;
        this.flipFlags = flipFlags;
        suffix = filename.substring(filename.length() - 1, filename.length());
        if (suffix.compareTo("*") == 0) {
            loadOnDraw = true;
            baseName = filename.substring(0, filename.length() - 1);
            // For deferred sprites the low bits, not bits 8-11, give the frame count, and nothing
            // is loaded or computed here, so frames and regions stay null.
            frameCount = frames;
        } else if (suffix.compareTo("?") == 0) {
            oneShot = true;
            baseName = filename.substring(0, filename.length() - 1);
            frameCount = frames;
        } else if (suffix.compareTo("+") == 0) {
            // '+' only strips the marker; images still load below, and baseName is used when
            // frameCount is above 1.
            baseName = filename.substring(0, filename.length() - 1);
        }
        if (!loadOnDraw && !oneShot) {
            this.frames = new Image[frameCount];
            if (frameCount == 1) {
                try {
                    this.frames[0] = Image.createImage(filename);
                } catch (Exception ioex) {
                }
            } else {
                try {
                    // The first file that fails to load ends the loop, leaving that entry and all
                    // later ones null.
                    for (int i = 0; i < frameCount; i++) {
                        this.frames[i] = Image.createImage(baseName + i + ".png");
                    }
                } catch (Exception io) {
                }
            }
            if (regionsGiven == 1) {
                this.regions = regions;
            } else {
                // Without a region list, the first image is cut into as many equal horizontal
                // strips as the low-bit count; with one, each width/height pair counts as one
                // frame.
                if (regions == null)
                    this.regions = MainClass.buildFrameRegions(regions, frames, this.frames[0]);
                else this.regions = MainClass.buildFrameRegions(regions, regions.length >> 1, this.frames[0]);
            }
            System.gc();
        }
    }
}
