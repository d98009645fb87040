/*
 * Loads an image and cuts it into frames, either as a uniform grid or, with a layout resource, as
 * packed frames of varying width in rows. drawCell turns a frame index into a source rectangle and
 * draws it top-left anchored, shifted by the sheet's offsets. release drops the image, after which
 * nothing is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

  public int cellWidth = 0;
  public int cellHeight = 0;
  public int columns;
  public int rows;
  public int offsetX = 0;
  public int offsetY = 0;
  public int[] regionX = null;
  public int[] cellOffsets = null;
  public int padY = 0;
  private Image image = null;

  public SpriteSheet(String path, int mode) {
    this(path, mode, 0, 0);
  }

  public SpriteSheet(String path, int mode, int cellW, int cellH) {
    if (mode != -1) {
      byte[] bytes = ImageTools.readResource(path);
      // Each mode passes its own four fixed values to ImageTools.decodeImage, while mode -1 loads
      // the resource with Image.createImage instead.
      switch (mode) {
        case 0 :
          image = ImageTools.decodeImage(bytes, 0, bytes.length, 0, -30, -10, 0);
          break;
        case 2 :
          image = ImageTools.decodeImage(bytes, 0, bytes.length, 0, -20, -20, 0);
          break;
        case 3 :
          image = ImageTools.decodeImage(bytes, 0, bytes.length, 20, -40, -40, -20);
          break;
        case 4 :
          image = ImageTools.decodeImage(bytes, 0, bytes.length, 40, -70, -55, -40);
          break;
        default :
          image = ImageTools.decodeImage(bytes, 0, bytes.length, 0, 0, 0, 0);
          break;
      }
    }
    else {
      try {
        image = Image.createImage(path);
      }
      catch (IOException e) {
        throw rethrow(e);
      }
    }
    // A zero cell size falls back to the image height, so a 64 by 16 strip gives 16 by 16 cells in
    // 4 columns and 1 row.
    int width = (cellW == 0) ? image.getHeight() : cellW;
    int height = (cellH == 0) ? image.getHeight() : cellH;
    columns = image.getWidth() / width;
    rows = image.getHeight() / height;
    cellWidth = width;
    cellHeight = height;
  }

  public SpriteSheet(String imagePath, String dataPath, int unusedA,
          int unusedB) {
    try {
      InputStream s = getClass().getResourceAsStream(dataPath);
      DataInputStream dis = new DataInputStream(s);
      image = Image.createImage(imagePath);
      // The layout resource holds ints in this order: offsetX, offsetY, columns, rows, padY, then
      // one start and end pair per column.
      offsetX = dis.readInt();
      offsetY = dis.readInt();
      columns = dis.readInt();
      rows = dis.readInt();
      cellWidth = image.getWidth() / columns;
      cellHeight = image.getHeight() / rows;
      // Offsets are read as percentages of a cell, so 50 on a 40-pixel cell gives 20.
      offsetX = cellWidth * offsetX / 100;
      offsetY = cellHeight * offsetY / 100;
      regionX = new int[columns * 2];
      cellOffsets = new int[columns];
      padY = dis.readInt();
      int start = 0;
      int end = 0;
      int regionStart = 0;
      int cell = 0;
      // frames are packed left to right; store each frame's source x and width
      for (int i = 0; i < columns * 2; i += 2) {
        start = dis.readInt();
        end = dis.readInt();
        // Pairs (3, 10) and (2, 12) give regionX 0, 7, 7, 10 and cellOffsets 3, 2.
        regionX[i] = regionStart;
        cellOffsets[cell++] = start;
        regionX[i + 1] = end - start;
        regionStart += end - start;
      }
      dis.close();
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public void drawCell(Graphics g, int x, int y, int unusedA, int unusedB,
          int index) {
    // Indexes wrap at the cell count, so with 4 columns and 2 rows index 9 draws cell 1.
    int byteCount = index % (columns * rows);
    if (regionX != null) {
      // regionX and cellOffsets hold one row of entries, which every row of the sheet shares;
      // packed frames take their row from the cell grid.
      int offX = regionX[byteCount % columns * 2];
      int width = regionX[byteCount % columns * 2 + 1];
      int ofs = cellOffsets[byteCount % columns];
      x -= offsetX;
      y -= offsetY;
      int srcY = byteCount / columns * cellHeight;
      // Each packed frame is shifted right by its start value and down by padY before drawing.
      x += ofs;
      y += padY;
      if (image != null) {
        g.drawRegion(image, offX, srcY, width, cellHeight, 0, x, y, 20);
      }
    }
    else {
      x -= offsetX;
      y -= offsetY;
      if (image != null) {
        g.drawRegion(image, byteCount % columns * cellWidth, byteCount
                / columns * cellHeight, cellWidth, cellHeight, 0, x, y,
                20);
      }
    }
  }

  public void drawFrame(Graphics g, int x, int y, int index) {
    drawCell(g, x, y, 0, 0, index);
  }

  public void release() {
    image = null;
    regionX = null;
    cellOffsets = null;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave without a throws clause, and the return
    // type lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
