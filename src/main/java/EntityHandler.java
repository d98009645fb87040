import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks for tile-based entities; most queries take the tile they concern.
 */
public abstract interface EntityHandler {

    public abstract void render(Graphics graphics, Tile tile);

    public abstract int getBonus(MenuItem2 item);

    public abstract int getDamage(MenuItem2 item);

    public abstract int getCount();

    public abstract int getHeight2(Tile tile);

    public abstract int getWidth2(Tile tile);

    public abstract int getDepth(Tile tile);

    public abstract int getSlot(Tile tile);

    public abstract int getWeight(Tile tile);

    /**
     * Splits text into lines fitting the given width.
     */
    public abstract Vector splitText(String text, int width);

    public abstract void setTime(Tile tile, long time);

    public abstract void onEnter(Tile tile);

    public abstract void onExit(Tile tile);

    public abstract boolean isDone(Tile tile);
}
