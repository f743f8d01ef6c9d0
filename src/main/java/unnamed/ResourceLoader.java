package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from a packed archive of length-prefixed entries, with an optional image cache.
 */
public abstract class ResourceLoader
{
  public static Class         midletClass = null;

  /**
   * Created on first use and set back to null by clearCache.
   */
  public static Hashtable imageCache;
  public static StringBuffer  nameBuffer  = new StringBuffer();
  public static boolean       endOfData   = false;
  public static byte[]        data        = null;
  public static int           dataLength  = 0;
  public static int           readOffset  = 0;

  /**
   * get an image from the cache, or load it from the archive
   */
  public final static Image getImage(String prefix, boolean doCache)
  {
    if (imageCache == null)
    {
      imageCache = new Hashtable();
    }
    Image retval = null;
    try
    {
      //if in cache, get it out
      if (imageCache.containsKey(prefix))
      {
        retval = (Image) imageCache.get(prefix);
      }
      else
      {
        retval = loadImageFromArchive(prefix, doCache, false);
      }
    }
    catch (OutOfMemoryError e)
    {
      // OutOfMemoryError is not an Exception, so it needs its own catch.
      GameCanvas.errorTitle = "OME: " + e;
      GameCanvas.crashed = true;
    }
    catch (Exception e)
    {
      GameCanvas.errorTitle = "CRE: " + e;
      GameCanvas.crashed = true;
    }
    return retval;
  }

  /**
   * clear out the img cache, if it isn't already empty.
   */
  public static void clearCache()
  {
    if (imageCache != null)
    {
      imageCache.clear();
      imageCache = null;
    }
    System.gc();
  }

  public static void setMidletClass(Class newClass)
  {
    midletClass = newClass;
  }

  /**
   * read the data of the entry with the given file name from a stream of entries, each an 8 byte header (name length,
   * data length), the name and the data
   */
  public static byte[] readEntry(String name, InputStream is,
                                 boolean loadOnlyOne)
  {
    // Entry names must fit in 128 bytes; a longer name throws and the method returns null.
    byte[] buffer = new byte[128];
    int eof = 0;
    int nameLength, dataLength;
    try
    {
      //stop when a header or an entry name could not be read
      while (eof >= 0 && (eof = is.read(buffer, 0, 8)) != -1)
      {
        //little-endian lengths
        nameLength = readInt(buffer, 0);
        dataLength = readInt(buffer, 4);
        //read the entry name
        eof = is.read(buffer, 0, nameLength);
        //is this our target?
        String resourceName = new String(buffer, 0, nameLength);
        //compare with the file name part of the given path
        if (resourceName.compareTo(name.substring(name.lastIndexOf('/') + 1)) == 0
            || loadOnlyOne)
        {
          //create a buffer to hold the entry data
          byte[] bufferB = new byte[dataLength];
          //keep reading until the data is complete or the stream ends
          eof = 0;
          int offset = 0;
          // read may return fewer bytes than asked for, so reading repeats until dataLength bytes
          // are in or the stream ends.
          do
          {
            eof = is.read(bufferB, offset, dataLength - offset);
            offset += eof;
          }
          while (eof != -1 && offset < dataLength);
          return bufferB;
        }
        else
        {
          // Skips the data of entries that do not match; skip may pass fewer bytes than asked, so
          // it repeats.
          long left = dataLength;
          long skipped;
          while (left > 0 && (skipped = is.skip(left)) > 0)
          {
            left -= skipped;
          }
          continue;
        }
      }
    }
    catch (Exception e)
    {
      return null;
    }
    return null;
  }

  /**
   * The size is not known in advance, so the first pass counts the bytes and the second fills an
   * exact-sized array. Any failure is swallowed and can leave data null.
   */
  public static void loadArchive(String filename)
  {
    int offset = 0;
    dataLength = 0;
    try
    {
      //first pass: count the bytes
      InputStream is = midletClass.getResourceAsStream(filename);
      while (is.read() != -1)
      {
        dataLength++;
      }
      is.close();
      System.gc();

      //second pass: read the whole archive into memory
      offset = 0;
      data = new byte[dataLength];
      is = midletClass.getResourceAsStream(filename);
      int eof;
      do
      {
        eof = is.read(data, offset, dataLength - offset);
        offset += eof;
      }
      while (eof != -1 && offset < dataLength);
      is.close();
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  public static void resetReader()
  {
    readOffset = 0;
    endOfData = false;
  }

  public static void advance(int len)
  {
    // Reaching or passing the end sets endOfData and leaves readOffset unchanged.
    if (readOffset + len >= dataLength)
    {
      endOfData = true;
      return;
    }
    else
    {
      readOffset += len;
    }
  }

  /**
   * Scans the loaded archive from the start on every call. With loadOnlyOne, the first entry is
   * returned and cached whatever its name.
   */
  public static Image loadImageFromArchive(String name, boolean doCache,
      boolean loadOnlyOne)
  {
    Image out = null;
    if (imageCache == null)
    {
      imageCache = new Hashtable();
    }
    try
    {
      resetReader();
      String resourceName;
      while (!endOfData)
      {
        //little-endian lengths
        int nameLength = readInt(data, readOffset + 0);
        int dataLength = readInt(data, readOffset + 4);
        advance(8); //we've read 8 bytes of info
        //read the entry name
        nameBuffer.setLength(0);
        for (int i = 0; i < nameLength; i++)
        {
          nameBuffer.append((char) data[readOffset + i]);
        }
        advance(nameLength);
        //is this our target?
        resourceName = nameBuffer.toString();
        //build the full path to match the given one
        resourceName = "/JAgame3/res/gfx/160/" + resourceName;
        if (resourceName.compareTo(name) == 0 || loadOnlyOne)
        {
          //found it!
          out = Image.createImage(data, readOffset, dataLength);
          //cache it, if requested
          if (doCache || loadOnlyOne)
          {
            imageCache.put(resourceName, out);
          }
          return out;
        }
        else
        {
          advance(dataLength);
          continue;
        }
      }
    }
    catch (Exception e)
    {
      ;
    }
    //perhaps it is an internal resource?
    try
    {
      out = Image.createImage(name);
      return out;
    }
    catch (Exception e)
    {
      ;
    }
    return null;
  }

  /**
   * Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
   */
  public static int readInt(byte[] bytes, int offset)
  {
    int out = 0;
    out += unsigned(bytes[offset++]);
    out += unsigned(bytes[offset++]) << 8;
    out += unsigned(bytes[offset++]) << 16;
    out += unsigned(bytes[offset]) << 24;
    return out;
  }

  /**
   * Turns a signed byte into 0 to 255, so -1 becomes 255.
   */
  public static int unsigned(byte b)
  {
    int out = b;
    if (b < 0)
    {
      out += 256;
    }
    return out;
  }
}
