/*
 * Static helpers for movement, distance and screen drawing. moveActor and moveBody move a Pointer,
 * or all of a TouchPad's points, one density-scaled step toward a target Position. They snap onto
 * the target when a step passes it and report arrival, so repeated calls reach it. The other
 * methods test proximity, reduce modulo to a non-negative value, test screen visibility against
 * GameView's size and tile an image across a clipped band.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils {

    public static Utils instance = new Utils();

    /**
     * Steps the actor toward target by a density-scaled speed on each axis, sets dirX and dirY
     * to the step direction (-1, 0, 1), snaps to target on overshoot and returns true on arrival.
     */
    public static boolean moveActor(final Pointer actor, final Position start, final Position target, final int moveSpeed, int xOffset, int yOffset, final GameMap map) {
        int speed = TileCollider.scaleForDensity(moveSpeed);
        actor.dirX = 0;
        actor.dirY = 0;

        if (actor.getX() < target.column) {
            actor.moveToX(actor.getX() + speed, map);
            actor.dirX = 1;
        } else if (actor.getX() > target.column) {
            actor.moveToX(actor.getX() - speed, map);
            actor.dirX = -1;
        }

        if (actor.getY() < target.row) {
            actor.moveToY(actor.getY() + speed, map);
            actor.dirY = 1;
        } else if (actor.getY() > target.row) {
            actor.moveToY(actor.getY() - speed, map);
            actor.dirY = -1;
        }

        // Overshoot is judged from the side the move started on: start 0, target 10, speed 4 goes
        // 4, 8, 12, and 12 >= 10 snaps to 10. When start equals target on an axis, that axis never
        // snaps.
        if (start.column < target.column) {
            if (actor.getX() >= target.column) {
                actor.moveToX(target.column, map);
            }
        } else if (start.column > target.column && actor.getX() <= target.column) {
            actor.moveToX(target.column, map);
        }

        if (start.row < target.row) {
            if (actor.getY() >= target.row) {
                actor.moveToY(target.row, map);
            }
        } else if (start.row > target.row && actor.getY() <= target.row) {
            actor.moveToY(target.row, map);
        }

        return actor.getX() == target.column && actor.getY() == target.row;
    }

    /**
     * Moves every point of the pad by the step, steering by its primary point; when that point
     * passes the target, placeAll puts it exactly on the target with the offsets passed through.
     */
    public static boolean moveBody(final TouchPad touchPad, final Position start, final Position position, int speed, int xOffset, int yOffset) {
        speed = TileCollider.scaleForDensity(speed);
        if (touchPad.getPrimaryPoint().column < position.column) {
            touchPad.moveAll(speed, 0, xOffset, yOffset);
        } else if (touchPad.getPrimaryPoint().column > position.column) {
            touchPad.moveAll(-speed, 0, xOffset, yOffset);
        }

        if (touchPad.getPrimaryPoint().row < position.row) {
            touchPad.moveAll(0, speed, xOffset, yOffset);
        } else if (touchPad.getPrimaryPoint().row > position.row) {
            touchPad.moveAll(0, -speed, xOffset, yOffset);
        }

        if (start.column < position.column) {
            if (touchPad.getPrimaryPoint().column >= position.column) {
                touchPad.placeAll(position.column, touchPad.getPrimaryPoint().row, xOffset, yOffset);
            }
        } else if (start.column > position.column && touchPad.getPrimaryPoint().column <= position.column) {
            touchPad.placeAll(position.column, touchPad.getPrimaryPoint().row, xOffset, yOffset);
        }

        if (start.row < position.row) {
            if (touchPad.getPrimaryPoint().row >= position.row) {
                touchPad.placeAll(touchPad.getPrimaryPoint().column, position.row, xOffset, yOffset);
            }
        } else if (start.row > position.row && touchPad.getPrimaryPoint().row <= position.row) {
            touchPad.placeAll(touchPad.getPrimaryPoint().column, position.row, xOffset, yOffset);
        }

        return touchPad.getPrimaryPoint().column == position.column && touchPad.getPrimaryPoint().row == position.row;
    }

    /**
     * Compares distances without a square root; results stay exact while each delta is at most
     * 32767 in size.
     */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int deltaX = x1 - x2;
        int deltaY = y1 - y2;
        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * Integer division truncates toward zero, so this is true when each difference lies strictly
     * between -step and step: with step 8, differences 7 and -7 pass and 8 fails. step must not be
     * zero.
     */
    public static boolean isWithinStep(int x1, int y1, int x2, int y2, int step) {
        return (x2 - x1) / step == 0 && (y2 - y1) / step == 0;
    }

    /**
     * Java's % keeps the dividend's sign, so -3 % 5 is -3, and adding 5 gives 2.
     */
    public static int mod(final int value, final int modulo) {
        int result = value % modulo;
        if (result < 0) {
            result += modulo;
        }
        return result;
    }

    /**
     * True when the w by h rectangle at (cx, cy) overlaps the screen; a rectangle starting exactly
     * at screenWidth or screenHeight still counts as visible.
     */
    public static boolean isOnScreen(int cx, int cy, int w, int h) {
        return cx + w > 0 && cx <= GameView.screenWidth
                && cy + h > 0 && cy <= GameView.screenHeight;
    }

    /**
     * Tiles from x 0 across the whole screen width and from startY down, and the clip limits
     * drawing to the requested band; a 16-pixel image on a 240-pixel screen takes 15 columns. The
     * clip is then reset to the full screen, not to its previous value.
     */
    public static void tileImage(Graphics gfx, Image img, int startX, int startY, final int w, final int h) {
        gfx.setClip(startX, startY, w, h);

        for (int x = 0; x < GameView.screenWidth; x += img.getWidth()) {
            for (int y = startY; y < startY + h; y += img.getHeight()) {
                gfx.drawImage(img, x, y, 20);
            }
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
}
