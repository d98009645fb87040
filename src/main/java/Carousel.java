/*
 * Draws a horizontal strip of sprite-sheet frames with one slot highlighted, sizing each slot from
 * the theme's cell size. drawCarousel tiles the background, clamps the selection and draws every
 * entry around a white box at the centre, with arrows when items lie on either side.
 * selectPrevious stops at 0, but selectNext can run past the end until the next drawCarousel call
 * clamps it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Carousel {
	public Vector items;
	int frame = 0;
	short flag = 0;
	int selected = 0;
	private SpriteSheet theme;
	private final Image[] arrows;
	private int itemWidth = 32;
	private int itemHeight = 32;
	
	public Carousel(SpriteSheet theme, Image[] arrows) {
		this.items = new Vector();
		this.theme = theme;
		this.itemWidth = this.theme.cellWidth;
		this.itemHeight = this.theme.cellHeight;
		this.arrows = arrows;
	}
	
	/**
	 * Draws the items in a row centred on the selected one, with arrows when
	 * more items lie to either side.
	 * @param g
	 * @param background
	 * @param items
	 * @param left
	 * @param y
	 * @param right
	 */
	
	public void drawCarousel(Graphics g, Image background, Vector items, int left, int y, int right) {
		Utils.tileImage(g, background, left, y, right, this.itemHeight);
		g.setColor(255, 255, 255);
		g.drawLine(left, y + this.itemHeight, right, y + this.itemHeight);
		// The clamp runs here, at draw time, so an index pushed too far by selectNext is pulled
		// back; with no items it becomes -1 and no frames or arrows are drawn.
		this.selected = Math.max(this.selected, 0);
		this.selected = Math.min(this.selected, items.size() - 1);
		int centerX = (left + right) / 2;
		int offset = this.itemWidth / 4;
		
		int i;
		for (i = 0; i < items.size(); ++i) {
			// With itemWidth 32 and selected 2, item 2 lands at centerX - 16, the box's left edge.
			// Item 0 lands at centerX - 80 and is drawn at centerX - 88 after the quarter-width
			// shift that opens a gap beside the selection.
			int itemX = centerX + (i * this.itemWidth - this.itemWidth / 2) - this.selected * this.itemWidth;
			ListEntry entry = (ListEntry) items.elementAt(i);
			if (this.selected < i) {
				this.theme.drawFrame(g, itemX + offset, y, entry.index);
			} else if (this.selected > i) {
				this.theme.drawFrame(g, itemX - offset, y, entry.index);
			} else {
				this.theme.drawFrame(g, itemX, y, entry.index);
			}
		}

		i = (left + right) / 2 - this.itemWidth / 2;
		g.setColor(255, 255, 255);
		g.drawRect(i, y, this.itemWidth, this.itemHeight);
		if (this.selected > 0 && this.arrows != null) {
			// Anchor 24 is RIGHT|TOP, so the left arrow ends at the box edge, nudged by
			// blinkPhase.
			g.drawImage(this.arrows[3], i + GameView.blinkPhase, (this.itemHeight >> 1) - (this.arrows[3].getHeight() >> 1) + y, 24);
		}

		if (this.selected + 1 < items.size() && this.arrows != null) {
			g.drawImage(this.arrows[1], i + this.itemWidth - GameView.blinkPhase, (this.itemHeight >> 1) - (this.arrows[3].getHeight() >> 1) + y, 20);
		}
	}
	
	public void selectPrevious() {
		this.selected = Math.max(0, this.selected - 1);
	}
	
	public void selectNext() {
		++this.selected;
	}
	
	public int getSelected() {
		return this.selected;
	}
	
	public int getItemHeight() {
		return this.itemHeight;
	}
}
