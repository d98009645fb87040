/*
 * Measures and draws a menu tile for an EntityHandler caller. getItemHeight, getItemWidth and the
 * padding methods supply layout sizes, and render draws the title, each item with its value row,
 * then the scroll arrows. setTime advances two per-tick animations stored on the tile: the
 * vertical slide, and curY easing toward scrollOffset. onEnter, onExit and isDone drive the tile
 * in and out past y 220.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemPainter
  implements EntityHandler {

  private final BitmapFont normalFont;
  private final BitmapFont selectedFont;
  private final Image[] icons;

  public ItemPainter(BitmapFont normalFont, BitmapFont selectedFont,
      Image[] icons) {
    this.normalFont = normalFont;
    this.selectedFont = selectedFont;
    this.icons = icons;
  }

  /**
   * Kinds 1 and 2 add a value row under the label, one line plus 4 pixels, and kind 3 is its
   * values only, one line each. A taller icon overrides the result: with a 10-pixel font, kind 1
   * gives 24 and kind 3 with three values gives 30.
   */
  public int getItemHeight(MenuItem2 item) {
    int height = normalFont.height;
    if (item.kind == 1 || item.kind == 2) {
      height += normalFont.height + 4;
    }
    else if (item.kind == 3) {
      height = normalFont.height * item.values.length;
    }
    if (item.icon != null && item.icon.getHeight() > height) {
      height = item.icon.getHeight();
    }
    return height;
  }

  public int getItemWidth(MenuItem2 item) {
    if (item.icon != null) {
      return item.icon.getWidth() + normalFont.stringWidth(item.label);
    }
    return normalFont.stringWidth(item.label);
  }

  public int getLineHeight() {
    return normalFont.height;
  }

  public int getPaddingLeft(Tile tile) {
    return 0;
  }

  public int getPaddingRight(Tile tile) {
    return 0;
  }

  /**
   * A title reserves one and a half lines above the items, e.g. 15 pixels for a 10-pixel font.
   */
  public int getPaddingTop(Tile tile) {
    if (tile.title != null) {
      return normalFont.height * 3 / 2;
    }
    return 0;
  }

  public int getPaddingBottom(Tile tile) {
    return 0;
  }

  public int getTitleWidth(Tile tile) {
    if (tile.title != null) {
      return normalFont.stringWidth(tile.title);
    }
    return 0;
  }

  public void render(javax.microedition.lcdui.Graphics g, Tile tile) {
    int x = tile.left;
    int y = tile.top + tile.slide;
    int width = tile.width;
    int paddingLeft = getPaddingLeft(tile);
    int paddingRight = getPaddingRight(tile);
    int paddingTop = getPaddingTop(tile);
    if (tile.title != null) {
      g.setClip(tile.left, tile.top, width, tile.height);
      normalFont.drawString(g, tile.title, x + (width >> 1), tile.top
          - tile.slide, 17);
    }
    int usableWidth = width - paddingLeft - paddingRight;
    // Content is clipped to the padded area only while it scrolls or slides, so items outside the
    // tile stay hidden.
    if (tile.hasScrollUp() || tile.hasScrollDown() || tile.slide != 0) {
      g.setClip(x + paddingLeft, tile.top + paddingTop, usableWidth,
          tile.contentHeight);
    }
    // item.top is the item's vertical offset within the list, and curY is the scroll
    // offset subtracted from it.
    int curY = y + paddingTop - tile.curY;
    int count = tile.getItemCount();
    for (int i = 0; i < count; i++) {
      int itemX = x + paddingLeft;
      MenuItem2 item = tile.getItem(i);
      int itemY = curY + item.top;
      int cx = (tile.style == 4) ? itemX : x + (tile.width >> 1);
      if (item.kind == 3) {
        for (int j = 0; j < item.values.length; j++) {
          // Lines wholly above the screen or at or below its bottom are skipped, but itemY still
          // advances so later lines keep their place.
          if (itemY > -normalFont.height
              && itemY < GameView.screenHeight) {
            normalFont.drawString(g, item.values[j], cx, itemY,
                tile.style | 16);
          }
          itemY += normalFont.height;
        }
      }
      else {
        if (item.kind == 1 || item.kind == 2) {
          // Matches the extra 4 pixels added in getItemHeight for kinds 1 and 2.
          itemY += 2;
        }
        if (item.icon != null) {
          // Anchor 20 is TOP|LEFT, so the icon sits at the tile's left edge and the label moves
          // right by its width.
          g.drawImage(item.icon, x, itemY, 20);
          itemX += item.icon.getWidth();
          if (tile.style == 4) {
            // A left-aligned label follows the icon.
            cx = itemX;
          }
        }
        BitmapFont font;
        if (i == tile.selectedIndex()) {
          font = selectedFont;
          font.drawString(g, item.label, cx, itemY, tile.style | 16);
        }
        else {
          font = normalFont;
          font.drawString(g, item.label, cx, itemY, tile.style | 16);
        }
        // Kind 1 shows values[index], with both arrows only while selected and only when there is
        // more than one value to cycle through.
        if (item.kind == 1) {
          drawLabel(g, normalFont, tile, itemY + normalFont.height, itemX,
              cx, item.values[item.index],
              i == tile.selectedIndex() && item.values.length > 1,
              true, true, item.enabled);
        }
        else if (item.kind == 2) {
          // Kind 2 always shows values[0], and each arrow appears only while selected and while
          // index can still move that way: left above min, right below max.
          drawLabel(g, normalFont, tile, itemY + normalFont.height, itemX,
              cx, item.values[0], i == tile.selectedIndex(),
              item.index > item.min, item.index < item.max,
              item.enabled);
        }
      }
    }
    // The full-screen clip is restored before the arrows, so they are not cut by the content clip.
    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    drawArrows(g, tile);
  }

  private void drawLabel(javax.microedition.lcdui.Graphics g,
      BitmapFont font, Tile tile, int y, int x, int cx, String text,
      boolean selected, boolean showLeft, boolean showRight, boolean enabled) {
    int arrowWidth = icons[3].getWidth();
    int textWidth = font.stringWidth(text);
    // In style 4 the value is centred half its width plus two arrow widths right of x, which
    // leaves room for the left arrow; otherwise it is centred on cx.
    int xx = (tile.style == 4) ? x + textWidth / 2 + (arrowWidth << 1)
        : cx;
    font.drawString(g, text, xx, y, 17);
    if (selected) {
      if (showLeft) {
        // Anchor 10 is VCENTER|RIGHT and 6 is VCENTER|LEFT, so each arrow ends one arrow width
        // clear of the text and shifts inward by blinkPhase.
        g.drawImage(icons[3], xx - textWidth / 2 - arrowWidth
            + GameView.blinkPhase, y + (font.height >> 1), 10);
      }
      if (showRight) {
        g.drawImage(icons[1], xx + textWidth / 2 + arrowWidth
            - GameView.blinkPhase, y + (font.height >> 1), 6);
      }
    }
  }

  private void drawArrows(javax.microedition.lcdui.Graphics g, Tile tile) {
    int x = tile.left + tile.width - icons[0].getWidth();
    int y = tile.top + tile.height - icons[0].getHeight();
    if (tile.hasScrollUp()) {
      g.drawImage(icons[0], x, tile.top, 20);
    }
    if (tile.hasScrollDown()) {
      g.drawImage(icons[2], x, y + GameView.blinkPhase, 20);
    }
  }

  public Vector splitText(String text, int width) {
    return normalFont.wrap(text, width);
  }

  public void setTime(Tile tile, long time) {
    // A positive slide halves each tick while shown, e.g. 120, 60, 30, 15, 7, 3, 1, 0. While
    // hidden it doubles, 1, 2, 4, 8, until isDone reports true.
    if (tile.slide > 0) {
      if (tile.hidden) {
        tile.slide <<= 1;
      }
      else {
        tile.slide >>= 1;
      }
    }
    if (tile.curY != tile.scrollOffset) {
      // Shift binds looser than +, so this is (curY + targetY) / 2: each tick halves the gap, e.g.
      // 0 toward 40 goes 20, 30, 35. Toward a larger offset it rounds up, so it reaches the target.
      tile.curY = tile.curY + tile.scrollOffset + (tile.curY < tile.scrollOffset ? 1 : 0) >> 1;
    }
  }

  public void onEnter(Tile tile) {
    // Items start drawn at y 220, since top plus slide is 220, and the scroll jumps straight to
    // its target with no easing.
    tile.slide = 220 - tile.top;
    tile.curY = tile.scrollOffset;
  }

  public void onExit(Tile tile) {
    // Doubling 0 would stay 0, so a resting tile gets slide 1 to start moving.
    if (tile.slide == 0) {
      tile.slide = 1;
    }
  }

  public boolean isDone(Tile tile) {
    return tile.top + tile.slide > 220;
  }
}
