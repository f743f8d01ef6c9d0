package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Static loader that reads images out of one packed resource at resourcePath and keeps them in a
 * shared Hashtable keyed by path.
 */
public abstract class ImageCache {

    public static String resourcePath;
    public static Class ownerClass;
    public static Hashtable cache;

    static {
        ImageCache.resourcePath = "";
        ImageCache.ownerClass = null;
        ImageCache.cache = null;
    }

    /**
     * Returns a cached image when there is one, whatever doCache says; otherwise it loads the
     * image. Any failure sets GameScreen.errored with a message and returns null.
     */
    public static final Image getImage(String resPath, boolean doCache) {
        Image load = null;
        if (ImageCache.cache == null) {
            ImageCache.cache = new Hashtable();
        }
        try {
            if (ImageCache.cache.containsKey(resPath)) {
                load = (Image) ImageCache.cache.get(resPath);
            }
            else {
                load = loadImage(resPath, doCache, false);
            }
        }
        catch (OutOfMemoryError oom) {
            GameScreen.errorText = "OME: " + oom;
            GameScreen.errored = true;
        }
        catch (Exception e) {
            GameScreen.errorText = "CRE: " + e;
            GameScreen.errored = true;
        }
        return load;
    }

    /**
     * Drops the table itself, so the next getImage or loadImage starts an empty one.
     */
    public static void clearCache() {
        if (ImageCache.cache != null) {
            ImageCache.cache.clear();
            ImageCache.cache = null;
        }
        System.gc();
    }

    /**
     * Never loads. Returns null when the cache is absent or the path was not cached.
     */
    public static final Image getCachedImage(String resPath) {
        if (ImageCache.cache == null) {
            return null;
        }
        if (ImageCache.cache.containsKey(resPath)) {
            return (Image) ImageCache.cache.get(resPath);
        }
        return null;
    }

    public static void setResourceClass(final Class c) {
        ImageCache.ownerClass = c;
    }

    // Archive entries: 4-byte name length, 4-byte data length (little-endian), name, data.
    public static byte[] readResource(String resName, final InputStream in, final boolean loadOnlyOne) {
        final byte[] intbuffer = new byte[128];
        int readCount = 0;
        try {
            while (readCount >= 0 && in.read(intbuffer, 0, 8) != -1) {
                final int nameLength = readInt(intbuffer, 0);
                final int length = readInt(intbuffer, 4);
                // Entry names longer than the 128-byte buffer make this read throw, which ends the
                // scan with null.
                readCount = in.read(intbuffer, 0, nameLength);
                final String fileName = new String(intbuffer, 0, nameLength);
                // Only the part after the last '/' is matched, so "gfx/a.png" finds the entry
                // "a.png". With loadOnlyOne the first entry read is returned whatever its name.
                if (fileName.compareTo(resName.substring(resName.lastIndexOf('/') + 1)) == 0 || loadOnlyOne) {
                    final byte[] buffer = new byte[length];
                    int writtenBytes = 0;
                    int k = 0;
                    do {
                        k = in.read(buffer, writtenBytes, length - writtenBytes);
                        writtenBytes += k;
                    } while (k != -1 && writtenBytes < length);
                    return buffer;
                }
                // Skips the data of a non-matching entry so the next read lands on the next
                // header; skip may pass fewer bytes than asked, so it repeats.
                long left = length;
                long skipped;
                while (left > 0 && (skipped = in.skip(left)) > 0) {
                    left -= skipped;
                }
            }
            return null;
        }
        catch (Exception e6) {
            return null;
        }
    }

    /**
     * Needs setResourceClass first; with ownerClass null the archive step throws and only the
     * standalone file is tried. A null from readResource makes createImage throw, which also leads
     * to the fallback.
     */
    public static Image loadImage(String resPath, final boolean doCache, final boolean loadOnlyOne) {
        Image loadimg = null;
        if (ImageCache.cache == null) {
            ImageCache.cache = new Hashtable();
        }
        InputStream in = null;
        try {
            in = ImageCache.ownerClass.getResourceAsStream(ImageCache.resourcePath);
            byte[] buffer = null;
            do {
                buffer = readResource(resPath, in, loadOnlyOne);
                loadimg = Image.createImage(buffer, 0, buffer.length);
                if (doCache || loadOnlyOne) {
                    ImageCache.cache.put(resPath, loadimg);
                }
                if (!loadOnlyOne) {
                    try {
                        in.close();
                    }
                    catch (Exception ex) {}
                    return loadimg;
                }
            } while (buffer != null);
        }
        catch (Exception ex2) {
            // A missing or bad entry, or the end of a preload, still closes the archive.
            try {
                in.close();
            }
            catch (Exception ex) {}
        }
        // Fall back to a standalone resource file
        try {
            loadimg = Image.createImage(resPath);
        }
        catch (Exception e) {
            return null;
        }
        return loadimg;
    }

    /**
     * Little-endian: bytes {0x2C, 0x01, 0, 0} give 44 + 256 = 300.
     */
    public static int readInt(final byte[] buffer, int offset) {
        int value = 0;
        value += toUnsigned(buffer[offset++]);
        value += toUnsigned(buffer[offset++]) << 8;
        value += toUnsigned(buffer[offset++]) << 16;
        value += toUnsigned(buffer[offset]) << 24;
        return value;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    public static int toUnsigned(final byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }
}
