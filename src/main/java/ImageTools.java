import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * This class provides tool methods for {@link Image} objects.
 */
public class ImageTools {

  // Attributes:
  private static ImageTools instance = new ImageTools();
  // ungeordnetes Dithern
  private static final short[][] bayerMatrix =
  {
    { 0, 128, 32,160 },
    {192, 64,224, 96 },
    { 48,176, 16,144 },
    {240,112,208, 80 }
  };

  private static int memoryUsage = 0;
  // lookup table for CRC-32
  private static int[] crcTable = null;
  
  // PNG Stuff
  private static final byte[] pngSignature = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
  private static final byte[] paletteTag = { 0x50, 0x4C, 0x54, 0x45 };

  // CBalance
  private static int grayLevel, red, green, blue;

  /**
   * Load an image array from specified path.
   *
   * @param path the file path to read
   * @return a array of loaded {@link Image} objects
   * @throws Exception I/O exceptions may occur
   */
  public static Image[] loadImageArray(String path) {
    Image[] result = null;
    int scr = -1;
    try {

      InputStream ifs_img1 = instance.getClass().getResourceAsStream(path);
      if (ifs_img1 == null)
        throw new IOException("file not found!");
      DataInputStream if_stream = new DataInputStream( ifs_img1 );

      // get number of images inside file
      int count = if_stream.readShort();

      if (count <= 0) {
        throw new IllegalArgumentException("number (" + count + ") of images not valid");
      }
      int[] imageOffset = new int[ count ];
      result = new Image[ count ];

      // determine the max image size to be loaded
      int maxSize = 0;
      // scr is a field outside the loop so the error message can report which image failed.
      for (scr = 0; scr < count; scr++) {
        // read average size value
        imageOffset[scr] = if_stream.readShort();
        if (imageOffset[scr] == -1) {
          imageOffset[scr] = if_stream.readInt();
        }
        maxSize = Math.max(maxSize, imageOffset[scr]);
      }
      if (maxSize <= 0) {
        throw new IllegalArgumentException("invalid max size (" + maxSize + ") determined");
      }

      // load images
      byte[] data_array = new byte[maxSize];
      for (scr = 0; scr < imageOffset.length; scr++) {
        int bytes_read = 0;
        int totalBytes_read = 0;
        // read may return fewer bytes than asked, so it loops until the full size is read or the
        // stream ends.
        do {
          bytes_read = if_stream.read(data_array, totalBytes_read, imageOffset[scr] - totalBytes_read);
          totalBytes_read += (bytes_read == -1) ? 0 : bytes_read;
        } while ((bytes_read != -1) && (totalBytes_read < imageOffset[scr]));
        // do a corruption test
        if ((bytes_read == -1) && (totalBytes_read < imageOffset[scr])) {
          throw new IllegalArgumentException("read image data is incomplete");
        }
        result[scr] = createImage( data_array, 0, imageOffset[scr] );
      }

      if_stream.close();
      data_array = null;
      if_stream = null;
      System.gc();

    }
    catch (Exception e) {
      // Wraps any failure with the path and image index and rethrows it without a checked
      // declaration.
      throw rethrowUnchecked(new Exception("ImageTools.loadImageArray() \"" + path + "\" index " + scr + " [msg: \"" + e.getMessage() + "\" class: " + e.getClass().getName() + "]"));
    }
    return result;
  }

  /**
   * Dither an {@link Image} array. See {@link #ditherImage(Image, int)}.
   *
   * @param imgArray the image array to dither
   * @param alpha the alpha value to be set, must within range 0-100
   * @return the new dithered {@link Image} objects
   */
  public static Image[] ditherImages(Image[] imgArray, int alpha) {
    Image[] result = new Image[imgArray.length];
    for (int i=0; i<imgArray.length; i++) {
      result[i] = ditherImage(imgArray[i], alpha);
    }
    return result;
  }

	/**
	 * Decodes PNG image data from a byte-buffer after applying the given color balance.
	 * 
	 * @param data
	 *          the image data
	 * @param off
	 *          start offset in the data
	 * @param len
	 *          number of bytes to parse
	 * @param greyFactor
	 * @param redFactor
	 * @param greenFactor
	 * @param blueFactor
	 * @return the image
	 * @see #transformPng(byte[], int, int, boolean, int, int, int, int, int, int, int)
	 */
	public static Image decodeImage(byte[] data, int off, int len, int greyFactor, int redFactor, int greenFactor, int blueFactor) {
		byte[] data2 = transformPng(data, off, len, false, 0, 0, 0, greyFactor, redFactor, greenFactor, blueFactor);
		return createImage(data2, 0, data2.length);
	}

  /**
   * Set alpha value for pixel by processing a image within an ordered dither algorithmus.
   * Each pixel becomes either fully opaque or fully transparent.
   * @param img the image to dither
   * @param alpha the alpha value to be set, must within range 0-100
   * @return the new dithered {@link Image} objects
   */
  public static Image ditherImage(Image img, int alpha) {
    int width = img.getWidth();
    int height = img.getHeight();
    int[] data = new int[width*height];
    readPixels(img, data);
    applyDither(data, width, alpha);
    Image im = Image.createRGBImage(data, width, height, true);
    trackImage(im);
    return im;
  }

  /**
   * Ordered dithering: each pixel becomes fully opaque or fully transparent by comparing its
   * scaled alpha with the 4x4 threshold matrix. Example: alpha 255 at 50 percent gives 127, which
   * becomes opaque where the matrix value is 128 or more.
   */
  private static void applyDither(int[] pixels, int scanLen, int alpha) {
    int pos = 0;
    // Rows run bottom to top while pos walks the array forward, so y is the reversed row number;
    // only its low two bits matter for the matrix lookup.
    for( int y = ( ( pixels.length / scanLen ) - 1 ); y >= 0; y-- ) 
    {
      for( int x = 0; x < scanLen; x++ ) 
      {
        // The alpha percentage scales the pixel's own alpha; 100 keeps it, 0 makes every pixel
        // transparent.
        int pix_alpha = ( pixels[ pos ] >>> 24 ) * alpha / 100;
        int dither_alpha = 0;
        if( pix_alpha + bayerMatrix[ x & 3 ][ y & 3 ] >= 255 )
        {
          dither_alpha = 255;
        }
        pixels[ pos ] = ( pixels[ pos ] & 0x00FFFFFF ) | ( dither_alpha << 24 );
        pos++;
      }
    }
  }

  private static void readPixels(Image im, int[] data) {
    int width = im.getWidth();
    im.getRGB(data, 0, width, 0, 0, width, im.getHeight());
  }

  /**
   * Read all data from a file. Implemented using a {@link ByteArrayOutputStream} object.
   *
   * @param path the file path
   * @return a byte[] to return
   * @throws IOException I/O exceptions may occur
   */
  public static byte[] readResource(String path) {
    try {
      byte[] tempBuffer = null;
      InputStream input = instance.getClass().getResourceAsStream(path);
      if (input == null)
        throw new IOException("file \"" + path + "\" not found!");
      // init buffer with 512 bytes
      tempBuffer = new byte[input.available() == 0 ? 512 : input.available()];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int bytes_read = 0;
      while ((bytes_read = input.read(tempBuffer, 0, tempBuffer.length)) != -1) {
        baos.write(tempBuffer, 0, bytes_read);
      }
      input.close();
      input = null;
      return baos.toByteArray();
    }
    catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

	/**
	 * Checks if a byte-array contains data at the specified offset.
	 * 
	 * @param data
	 *          the data to scan
	 * @param off
	 *          the offset in the array
	 * @param cmpData
	 *          the data to compare to
	 * @return <b>true</b> if the data matches
	 */
	private static boolean matchesAt(byte[] data, int off, byte[] cmpData) {
		// data must hold at least off plus cmpData.length bytes, otherwise this throws.
		for (int lcv = 0, lim = cmpData.length; lcv < lim; lcv++)
			if (data[off + lcv] != cmpData[lcv])
				return false;
		return true;
	}

	/**
	 * Generates a 32-bit CRC using the CRC-32 algorithm.
	 * 
	 * @param data
	 *          the data block
	 * @param off
	 *          the offset in the array
	 * @param len
	 *          the amount of data to check
	 */
	private static long crc32(byte[] data, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int lcv = 0; lcv < 256; lcv++) {
				int lcv2 = lcv;
				for (int k = 8; --k >= 0;)
					if ((lcv2 & 1) != 0)
						lcv2 = 0xedb88320 ^ (lcv2 >>> 1);
					else
						lcv2 = lcv2 >>> 1;
				crcTable[lcv] = lcv2;
			}
		}

		int crc = -1;
		while (--len >= 0)
			crc = crcTable[(crc ^ data[off++]) & 0xff] ^ (crc >>> 8);
		// The result is masked to an unsigned 32-bit value in a long.
		return ~crc & 0xffffffffL;
	}

	/**
	 * Transform the palette of a PNG image of changing color values
	 * 
	 * @param data
	 *          the image data
	 * @param off
	 *          start offset in the data
	 * @param len
	 *          number of bytes to parse
	 * @param invert
	 *          invert the colors
	 * @param hue
	 *          hue in degrees [ 0..360 ]
	 * @param sat
	 *          saturation in percent [ -100..100 ]
	 * @param bright
	 *          brightness in percent [ -100..100 ]
	 * @param greyFactor
	 * @param redFactor
	 * @param greenFactor
	 * @param blueFactor
	 * @return the transformed data, or <b>null</b> if the data is not a PNG image
	 */
	public static byte[] transformPng(	byte[] data, int off, int len, boolean invert, int hue, int sat, int bright,
																			// contrast-balances
																			int greyFactor, int redFactor, int greenFactor, int blueFactor) {
		// only PNG data can be transformed
		if (!matchesAt(data, off, pngSignature))
			return null;

		// only transform if colors have changed
		boolean changeHue = hue != 0;
		boolean changeSat = sat != 0;
		boolean changeBri = bright != 0;
		boolean changeBalance = ((greyFactor != 0) || (redFactor != 0) || (greenFactor != 0) || (blueFactor != 0));

		// return original data when no color change is required
		if (!changeHue && !changeSat && !changeBri && !changeBalance && (greyFactor == 0) && !invert) {
			if (off == 0 && len == data.length)
				return data;
			byte[] copy = new byte[len];
			System.arraycopy(data, off, copy, 0, len);
			return copy;
		}

		// otherwise, transform the image
		byte[] png = new byte[len];
		System.arraycopy(data, off, png, 0, len);

		// general information
		int i = 8;
		int l = 0;
		int ind = 0;
		while (i < len) {
			l = (png[i] << 24) + ((png[i + 1] & 0xff) << 16) + ((png[i + 2] & 0xff) << 8) + (png[i + 3] & 0xff);
			if (matchesAt(png, i + 4, paletteTag)) {
				ind = i;
				break;
			}
			i += l + 12;
			// major-error, peg out
			if (l < 0)
				i = len;
		}

		// reprocess the colors
		if (ind > 0) {
			// l is the palette chunk length, so a 48 byte palette gives 16 colors.
			int colors = l / 3; // 3 Bytes per Color
			int c = ind + 8;

			// set grey-balance
			if (greyFactor != 0) {
				int redSum = 0, greenSum = 0, blueSum = 0;
				for (i = 0; i < colors; i++) {
					redSum += png[c + i * 3] & 255;
					greenSum += png[c + i * 3 + 1] & 255;
					blueSum += png[c + i * 3 + 2] & 255;
				}
				redSum /= colors;
				greenSum /= colors;
				blueSum /= colors;
				grayLevel = (30 * redSum + 59 * greenSum + 11 * blueSum) / 100;
			}

			// The channel working values are static fields shared by the helpers, so this method
			// is not reentrant.
			for (i = 0; i < colors; i++) {
				red = png[c] & 255;
				green = png[c + 1] & 255;
				blue = png[c + 2] & 255;

				if (invert)
					invertColor();
				if (changeHue)
					hueShift(hue);
				if (changeSat)
					adjustSaturation(sat);
				if (changeBri)
					adjustBrightness(bright);
				if (changeBalance)
					adjustColorBalance(greyFactor, redFactor, greenFactor, blueFactor);

				// Each helper may push channels outside 0..255; they are clamped only here.
				png[c++] = (byte)Math.min(Math.max(red, 0), 255);
				png[c++] = (byte)Math.min(Math.max(green, 0), 255);
				png[c++] = (byte)Math.min(Math.max(blue, 0), 255);
			}

			// regenerate CRC
			long crc = crc32(png, ind + 4, l + 4);
			png[c++] = (byte)((crc >>> 24) & 255);
			png[c++] = (byte)((crc >>> 16) & 255);
			png[c++] = (byte)((crc >>> 8) & 255);
			png[c] = (byte)((crc) & 255);
		}
		return png;
	}

	private static void invertColor() {
		red = 255 - red;
		green = 255 - green;
		blue = 255 - blue;
	}

	/**
	 * Converts to HSV with hue in degrees and saturation in 0..255, adds the shift and converts
	 * back. Example: pure red (255,0,0) shifted by 120 gives (0,255,0).
	 */
	private static void hueShift(int hue) {
		int max = Math.max(Math.max(red, green), blue);
		int min = Math.min(Math.min(red, green), blue);

		int hue2 = 0;
		if (max != min) {
			if (red == max) {
				hue2 = (60 * (green - blue) / (max - min));
			} else if (green == max) {
				hue2 = (120 + 60 * (blue - red) / (max - min));
			} else if (blue == max) {
				hue2 = (240 + 60 * (red - green) / (max - min));
			}
			if (hue2 < 0)
				hue2 += 360;
		}
		// max 0 means black; saturation is forced to 0 to avoid dividing by zero.
		int sat = (max == 0) ? 0 : (255 * (max - min)) / max;
		int val = max;

		hue2 += hue;
		if (hue2 < 0)
			hue2 += 360;
		if (hue2 >= 360)
			hue2 -= 360;

		// Greys have no hue, so the shift leaves them unchanged.
		if (sat == 0) {
			// grays
			red = green = blue = val;
		} else

		// chromatic colors
		{
			int i = hue2 / 60;
			int f = hue2 % 60;
			int p = val * (255 - sat) / 255;
			int q = val * (255 - (sat * f) / 60) / 255;
			int t = val * (255 - (sat * (60 - f)) / 60) / 255;
			switch (i) {
			case 0:
				red = val;
				green = t;
				blue = p;
				break;
			case 1:
				red = q;
				green = val;
				blue = p;
				break;
			case 2:
				red = p;
				green = val;
				blue = t;
				break;
			case 3:
				red = p;
				green = q;
				blue = val;
				break;
			case 4:
				red = t;
				green = p;
				blue = val;
				break;
			case 5:
				red = val;
				green = p;
				blue = q;
				break;
			default:
				break;
			}
		}
	}

	private static void adjustSaturation(int sat) {
		// scale the distance of each channel from the luminance
		int grey = ((red * 30) + (green * 59) + (blue * 11)) / 100;
		red = red + ((red - grey) * sat / 100);
		green = green + ((green - grey) * sat / 100);
		blue = blue + ((blue - grey) * sat / 100);

	}

	/**
	 * Negative values scale toward black, positive ones move toward white. Example: 100 at -50
	 * gives 50; 100 at +50 gives 177.
	 */
	private static void adjustBrightness(int bright) {
		if (bright < 0) {
			red = (red * (100 + bright)) / 100;
			green = (green * (100 + bright)) / 100;
			blue = (blue * (100 + bright)) / 100;
		} else {
			red = red + (((255 - red) * bright) / 100);
			green = green + (((255 - green) * bright) / 100);
			blue = blue + (((255 - blue) * bright) / 100);
		}
	}

	/**
	 * The first factor stretches each channel away from the grey level computed in transformPng;
	 * the others scale each channel by a percentage.
	 */
	private static void adjustColorBalance(int min, int red2, int green2, int blue2) {
		red += (red - grayLevel) * min / 100;
		green += (green - grayLevel) * min / 100;
		blue += (blue - grayLevel) * min / 100;
		red += (red * red2) / 100;
		green += (green * green2) / 100;
		blue += (blue * blue2) / 100;
	}

  /**
   * Decorator for calling of {@link Image#createImage(byte[], int, int)} and
   * tracking of created files.
   *
   * @param imageData the image data to create an {@link Image} object
   * @param imageOffset an offset for the image data
   * @param imageSize an image size
   * @return a created {@link Image} object
   */
  private static Image createImage(byte[] imageData, int imageOffset, int imageSize) {
    Image result = Image.createImage( imageData, imageOffset, imageSize );
    trackImage( result );
    return result;
  }
  
  /**
   * Untrack an array of {@link Image} -objects.
   *
   * @param imgArray Array of {@link Image} objects to free
   */
  public static void untrackImages( Image[] imgArray )
  {
    if( imgArray != null )
    {
      for( int i = 0; i < imgArray.length; i++ )
      {
        untrackImage( imgArray[ i ] );
      }
    }
  }

  /**
   * Untrack a single {@link Image} -object.
   *
   * @param img a single {@link Image} object to free
   */
  public static void untrackImage( Image img )
  {
    if( img != null )
    {
      // The count assumes 2 bytes per pixel; it is an estimate, not the real memory used.
      int imageSize = img.getHeight() * img.getWidth() * 2;
      memoryUsage -= imageSize;
    }
  }

  /**
   * Active tracking of created {@link Image} -objects.
   *
   * @param img a single {@link Image} object to track
   */
  private static void trackImage( Image img )
  {
    int imageSize = img.getHeight() * img.getWidth() * 2;
    memoryUsage += imageSize;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

} // ImageTools
