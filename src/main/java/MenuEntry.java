/*
 * Holds one dialog box's content, an optional title plus selectable rows and options copied from
 * the given Vectors, and draws it into a box whose bottom edge is DialogQueue.boxY. draw paints
 * the background and the title. It then shows either the owner's name tag and portrait (when there
 * are no rows) or the rows with a cursor beside the selected one. draw needs titleLines, when a
 * title exists, and one rowLines entry per row; this class only sets them to null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuEntry {

    public String title;
    public Vector rows;
    public Vector options;
    public int style;
    private int selectedY;
    private Pointer owner;

    protected Vector titleLines;
    protected Vector[] rowLines;

    public MenuEntry(String entryTitle, Pointer ownerConv, Vector menuRows, Vector convOptions, int dialogueStyle) {
        selectedY = 0;
        owner = null;
        title = null;
        rows = new Vector();
        options = new Vector();
        titleLines = null;
        rowLines = null;
        style = 1;

        // Rows and options are copied string by string, so later edits to the caller's Vectors do
        // not reach this entry.
        if (menuRows != null) {
            for (int i = 0; i < menuRows.size(); i++) {
                rows.addElement(new String((String) menuRows.elementAt(i)));
            }
        }

        if (convOptions != null) {
            for (int i = 0; i < convOptions.size(); i++) {
                options.addElement(new String((String) convOptions.elementAt(i)));
            }
        }

        style = dialogueStyle;
        // An empty title becomes null, which draw and drawRows treat as no title.
        if (entryTitle.length() == 0) {
            title = null;
        } else {
            title = entryTitle;
        }
        owner = ownerConv;
    }

    /**
     * textOffset is the running vertical offset inside the box; it is reset here and advanced by
     * every drawLines call, so drawing order sets the layout.
     */
    public void draw(Graphics gfx, Image boxSprite, DialogQueue dialogQueue) {
        dialogQueue.textOffset = 0;
        // The background spans the full screen width from boxY - boxHeight down to boxY.
        Utils.tileImage(gfx, boxSprite, 0, dialogQueue.boxY - dialogQueue.boxHeight, GameView.screenWidth, dialogQueue.boxHeight);
        if (title != null) {
            drawLines(gfx, titleLines, dialogQueue, dialogQueue.minHeightApplied, GameView.fontBase);
        }
        // With no rows, a name tag as wide as the owner's label plus 4 pixels sits just above the
        // box, and the owner's portrait frame is drawn inside the box.
        if (rows.isEmpty()) {
            int width = GameView.fontBase.stringWidth(owner.label);
            Utils.tileImage(gfx, boxSprite, 0, (dialogQueue.boxY - dialogQueue.boxHeight) - GameView.fontBase.height, width + 4, GameView.fontBase.height);
            GameView.fontBase.drawString(gfx, owner.label, 2, (dialogQueue.boxY - dialogQueue.boxHeight) - GameView.fontBase.height, 20);
            dialogQueue.style.drawFrame(gfx, 2, dialogQueue.boxY - dialogQueue.boxHeight, owner.portrait);
        } else {
            drawRows(gfx, dialogQueue);
            // drawRows must run first because it sets selectedY; the cursor's x follows
            // blinkPhase.
            gfx.drawImage(GameView.guiIcons[1], GameView.blinkPhase, selectedY, 20);
        }
        gfx.setColor(0xffffff);
        gfx.drawLine(0, dialogQueue.boxY, GameView.screenWidth, dialogQueue.boxY);
    }

    private void drawRows(Graphics gfx, DialogQueue dialogQueue) {
        // A title is followed by a 2-pixel gap before the first row.
        if (title != null) {
            dialogQueue.textOffset += 2;
        }

        for (int i = 0; i < rows.size(); i++) {
            BitmapFont font = GameView.fontLight;
            if (dialogQueue.selectedIndex == i) {
                // Centres the cursor icon on the selected row's first line: boxY 200, boxHeight
                // 60, textOffset 14, a 12-pixel font and an 8-pixel icon give 140 + 14 + 6 - 4 =
                // 156.
                selectedY = (dialogQueue.boxY - dialogQueue.boxHeight) + dialogQueue.textOffset + (GameView.fontBase.height / 2) - (GameView.guiIcons[1].getHeight() / 2);
                font = GameView.fontDark;
            }
            drawLines(gfx, rowLines[i], dialogQueue, false, font);
        }
    }

    private void drawLines(Graphics gfx, Vector lines, DialogQueue dialogQueue, boolean center, BitmapFont font) {
        int y = (dialogQueue.boxY - dialogQueue.boxHeight) + dialogQueue.textOffset;
        if (center) {
            // Puts the middle of the block at the middle of the box: two 12-pixel lines in a
            // 60-pixel box start 30 - 12 = 18 pixels down.
            y += (dialogQueue.boxHeight >> 1) - ((font.height * lines.size()) >> 1);
        }

        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            font.drawString(gfx, text, dialogQueue.textX, y, 20);
            y += font.height;
        }

        // textOffset grows by the block height even when the block was centred, so later blocks
        // start below its uncentred position.
        dialogQueue.textOffset += font.height * lines.size();
    }
}
