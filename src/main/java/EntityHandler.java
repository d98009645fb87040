/*
 * Defines operations on a Tile: render it, give its four paddings and title width, and pass it
 * onEnter, setTime, onExit and isDone calls. Implementations also measure MenuItem2 entries, give
 * a line height and split text into a Vector of lines for a given width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract interface EntityHandler {

    public abstract void render(Graphics graphics, Tile tile);

    public abstract int getItemWidth(MenuItem2 item);

    public abstract int getItemHeight(MenuItem2 item);

    public abstract int getLineHeight();

    public abstract int getPaddingLeft(Tile tile);

    public abstract int getPaddingRight(Tile tile);

    public abstract int getPaddingTop(Tile tile);

    public abstract int getPaddingBottom(Tile tile);

    public abstract int getTitleWidth(Tile tile);

    public abstract Vector splitText(String text, int width);

    public abstract void setTime(Tile tile, long time);

    public abstract void onEnter(Tile tile);

    public abstract void onExit(Tile tile);

    public abstract boolean isDone(Tile tile);
}
