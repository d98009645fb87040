/*
 * Loads sprite type definitions from the /sprites.gfx resource at construction into spriteTypes,
 * one SpriteDefinition per type, and keeps the Animator instances to update and draw in
 * activeSprites. A type's image sheet loads only through loadImages, and clear frees all sheets
 * and empties activeSprites. drawLayer advances and draws the animators of one layer at their
 * scrolled screen positions, while drawSprite draws at an animator's stored coordinates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteManager {

    public final Vector spriteTypes = new Vector();
    public final Vector activeSprites = new Vector();

    public SpriteManager() throws IOException {
        loadDefaults();
    }

    private void loadDefaults() throws IOException {
        loadSprites("/sprites.gfx");
    }

    public void drawLayer(Graphics gfx, GameMap map, int layer) {
        // Each animator on the requested layer is stepped by update and then drawn if visible, so
        // it advances once per drawLayer pass for its layer.
        for (int i = 0; i < activeSprites.size(); i++) {
            Animator anim = (Animator)activeSprites.elementAt(i);

            // Only animators on this layer are drawn in this pass.
            if (anim.layer == layer) {
                anim.update();

                // Positions are in 1/256 tile units: x 640 with 16-pixel tiles gives 640 * 16 >> 8
                // = 40 pixels, before the scroll is subtracted.
                int scaledX = anim.x * map.getTileWidth() >> 8;
                int scaledY = anim.y * map.getTileHeight() >> 8;

                scaledX -= TileCollider.getScrollX();
                scaledY -= TileCollider.getScrollY();

                // The visibility test uses the cell's top-left corner, the position minus the
                // sheet's offset, together with the cell size.
                if (Utils.isOnScreen(
                    scaledX - anim.model.sheet.offsetX,
                    scaledY - anim.model.sheet.offsetY,
                    anim.model.cellWidth,
                    anim.model.cellHeight
                )) {
                    drawSpriteAt(gfx, anim, scaledX, scaledY);
                }
            }
        }
    }

    public void addSprite(Animator anim) {
        activeSprites.addElement(anim);
    }

    /**
     * Draws at the animator's own x and y with no tile scaling or scroll, only when its sheet is
     * loaded and it is enabled, and leaves the color white.
     */
    public void drawSprite(Graphics gfx, Animator anim) {
        if (anim.model.sheet != null && anim.enabled) {
            anim.model.sheet.drawCell(
                gfx,
                anim.x,
                anim.y,
                anim.model.cellWidth,
                anim.model.cellHeight,
                anim.frame
            );
            gfx.setColor(0xff, 0xff, 0xff);
        }
    }

    /**
     * Same as drawSprite but at the screen coordinates drawLayer computed.
     */
    private void drawSpriteAt(Graphics gfx, Animator anim, int x, int y) {
        if (anim.model.sheet != null && anim.enabled) {
            anim.model.sheet.drawCell(
                gfx,
                x,
                y,
                anim.model.cellWidth,
                anim.model.cellHeight,
                anim.frame
            );
            gfx.setColor(0xff, 0xff, 0xff);
        }
    }

    /**
     * Binary layout: a type count byte, then per type a UTF name, int frame delay, state and frame count
     * bytes, int cell width and height, and per state a UTF name followed by per frame a slot
     * count byte and that many ints.
     */
    public void loadSprites(final String fileName) throws IOException {
        InputStream resStream = this.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(resStream);

        // Counts are signed bytes, so a count above 127 reads as negative and its loop reads
        // nothing.
        final byte typeCount = dis.readByte();

        // Types are appended in file order; i starts at 0 in every call, so base paths restart at
        // "/0" for each file loaded.
        for (int i = 0; i < typeCount; i++) {
            SpriteDefinition def = new SpriteDefinition();

            String typeName = dis.readUTF();
            int frameDelay = dis.readInt();
            final byte stateCount = dis.readByte();
            // One frame count applies to every state of the type.
            final byte frameCount = dis.readByte();
            int cellWidth = dis.readInt();
            int cellHeight = dis.readInt();

            def.name = typeName;
            def.stateNames = new String[stateCount];
            def.frameData = new int[stateCount][][];
            // Image files are named by load position, not by name, so reordering the
            // resource file changes which images a type gets.
            def.basePath = "/" + i;

            for (int s = 0; s < stateCount; s++) {
                String stateName = dis.readUTF();
                def.stateNames[s] = stateName;
                def.frameData[s] = new int[frameCount][];

                for (int f = 0; f < frameCount; f++) {
                    final byte slotCount = dis.readByte();
                    def.frameData[s][f] = new int[slotCount];

                    for (int sl = 0; sl < slotCount; sl++) {
                        int slotValue = dis.readInt();
                        def.frameData[s][f][sl] = slotValue;
                    }
                }
            }

            // Cell sizes are read as ints but stored as shorts, keeping only the low 16 bits.
            def.cellWidth = (short)cellWidth;
            def.cellHeight = (short)cellHeight;
            def.frameDelay = frameDelay;

            spriteTypes.addElement(def);
        }

        dis.close();
        dis = null;
        System.gc();
    }

    /**
     * Linear search returning the first type whose name is exactly equal, or null.
     */
    public SpriteDefinition findType(final String typeName) {
        for (int i = 0; i < spriteTypes.size(); i++) {
            SpriteDefinition t = (SpriteDefinition)spriteTypes.elementAt(i);

            if (t.name.equals(typeName)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Loads the type's atlas from its base path plus ".png" and its cell data from ".png"'s
     * sibling ".dat". An unknown name returns false and loads nothing; sheets stay loaded until
     * clear.
     */
    public boolean loadImages(final String typeName) {
        SpriteDefinition def = findType(typeName);

        if (def != null) {
            def.sheet = new SpriteSheet(
                def.basePath + ".png",
                def.basePath + ".dat",
                def.cellWidth,
                def.cellHeight
            );
            return true;
        }

        return false;
    }

    /**
     * Steps every active animator regardless of layer; drawLayer also calls update, so using both
     * in one frame steps an animator twice.
     */
    public void updateAll() {
        for (int i = 0; i < activeSprites.size(); i++) {
            ((Animator)activeSprites.elementAt(i)).update();
        }
    }

    /**
     * Empties activeSprites and releases each loaded sheet, so loadImages must run again before
     * those types can draw.
     */
    public void clear() {
        activeSprites.removeAllElements();

        for (int i = 0; i < spriteTypes.size(); i++) {
            SpriteDefinition t = (SpriteDefinition)spriteTypes.elementAt(i);
            if (t.sheet != null) {
                t.sheet.release();
                t.sheet = null;
            }
        }

        System.gc();
    }

    /**
     * First active animator with the given name, or null.
     */
    public Animator findSprite(String spriteName) {
        for (int i = 0; i < activeSprites.size(); i++) {
            Animator anim = (Animator)activeSprites.elementAt(i);
            if (anim.name.equals(spriteName)) {
                return anim;
            }
        }

        return null;
    }
}
