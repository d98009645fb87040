/*
 * Moves a Pointer across a tile map in fixed-point tile units, 256 per tile, and resolves
 * collisions against solid tiles on layer 1, solid touch pads, inactive actors and the map edge;
 * it also loads levels and picks the selectable widget near a position. Each frame moveAndResolve
 * sets the pointer's dirX and dirY and, through collidesWithPads, marks any pad it bumped as
 * blocked; pushPads must run after it, because it pushes only blocked pads along a single-axis
 * direction. Walk-assist slide requests and movement flags live in static fields shared across
 * calls. createLevel chains loadLevel, loadBackground and loadLevelData, which read the binary map
 * and the tile-state table that isSolidTile later consults.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TileCollider {
    /**
     * Used only to reach getClass() for getResourceAsStream in the two loaders.
     */
    private static TileCollider instance = new TileCollider();
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Direction flags for the current call of moveAndResolve: cleared at its start, set when a
     * step was computed, and read at its end to apply that step.
     */
    private static boolean movingRight = false;
    private static boolean movingLeft = false;
    private static boolean movingUp = false;
    private static boolean movingDown = false;
    private static int savedX = 0;
    private static int savedY = 0;
    private static int savedDx = 0;
    private static int savedDy = 0;
    private static boolean spawnedFlag = false;
    /**
     * Slide requests from walk assist; each survives across calls until its direction branch in
     * moveAndResolve runs and clears it.
     */
    private static boolean wantsRight = false;
    private static boolean wantsLeft = false;
    private static boolean wantsUp = false;
    private static boolean wantsDown = false;
    /**
     * Scroll offsets are only stored here; nothing in this class reads them apart from the
     * accessors below.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;

    /**
     * Resolves the vertical key first (up wins over down), then the horizontal one (right wins
     * over left), each by probing one step ahead with findBlockingTile and, on a hit, shortening
     * the step so the pointer stops one unit before the tile. The resulting dx and dy are then
     * applied per axis through moveToX and moveToY, but only if pads, inactive actors and the map
     * edge allow it.
     */
    public static void moveAndResolve(GameMap map, Pointer pointer, ConstantsTable constants) {
        // Directions and walking are cleared first, so a call with no key held leaves dirX = dirY
        // = 0 and walking false, which pushPads reads as no push.
        pointer.dirX = 0;
        pointer.dirY = 0;
        pointer.walking = false;
        int oldX = 0;
        int oldY = 0;
        int x = pointer.getX();
        int y = pointer.getY();
        // divFixed(w, w) is 256 for any non-zero width, the fixed-point size of one tile.
        int tileUnit = divFixed(map.getTileWidth(), map.getTileWidth());
        int stepPerFrame = pointer.getStep();
        int dx = 0;
        int dy = 0;
        // Codes 2 and 3 drive the negative and positive y branches, 0 and 1 the negative and
        // positive x branches.
        boolean upHeld = KeyInput.isDown(2);
        boolean downHeld = KeyInput.isDown(3);
        boolean leftHeld = KeyInput.isDown(0);
        boolean rightHeld = KeyInput.isDown(1);
        movingDown = false;
        movingUp = false;
        movingRight = false;
        movingLeft = false;
        // wantsUp lets a slide request set during the horizontal phase of the previous call act as
        // if the key were held.
        if (upHeld || wantsUp) {
            pointer.dirY = -1;
            wantsUp = false;
            // dirY records the vertical direction (-1 up, 1 down) and dirX the horizontal one;
            // pushPads reads them after this call.
            Position collision = findBlockingTile(map, x + dx, (y - stepPerFrame) + dy, pointer.bounds, pointer.dirX, pointer.dirY);
            if (collision != null) {
                int scaledTop = divFixed(pointer.bounds.top, map.getTileHeight());
                // oldY is the fixed-point gap between the pointer's top edge and the bottom of the
                // blocking tile; with a step of 64 and a gap of 40, dy becomes -39, leaving one
                // unit of clearance.
                oldY = (y + scaledTop) - (collision.row + tileUnit);
                // slide around a blocking corner when no sideways key is held
                if (GameView.walkAssist && map.selectedObject == null && !leftHeld && !rightHeld) {
                    // Compares the blocking tile's centre (column + 128) with the centre of the
                    // pointer's bounds; a tile centred to the right sends the slide left, provided
                    // the tiles beside it in its row and the row below are not solid.
                    if (collision.column + divFixed(map.getTileWidth() / 2, map.getTileWidth()) > x + divFixed(pointer.bounds.left + ((pointer.bounds.right - pointer.bounds.left) / 2), map.getTileWidth())) {
                        if (!isBlocked(map, collision.column - tileUnit, collision.row) && !isBlocked(map, collision.column - tileUnit, collision.row + tileUnit)) {
                            // The horizontal branch further down reads this request in the same
                            // call, since it runs after the vertical one.
                            wantsLeft = true;
                        }
                    } else if (!isBlocked(map, collision.column + tileUnit, collision.row) && !isBlocked(map, collision.column + tileUnit, collision.row + tileUnit)) {
                        wantsRight = true;
                    }
                }
                // A gap larger than one step leaves dy at 0 and movingUp false, so nothing moves
                // vertically this call.
                if (oldY <= stepPerFrame) {
                    dy = -(oldY - 1);
                    movingUp = true;
                }
            } else {
                dy = -stepPerFrame;
                movingUp = true;
            }
        } else if (downHeld || wantsDown) {
            pointer.dirY = 1;
            wantsDown = false;
            Position collision2 = findBlockingTile(map, x + dx, (y + stepPerFrame) + dy, pointer.bounds, pointer.dirX, pointer.dirY);
            if (collision2 != null) {
                int scaledBottom = divFixed(pointer.bounds.bottom, map.getTileHeight());
                // Mirror of the upward case: the gap runs from the pointer's bottom edge to the
                // top of the blocking tile, and the free-tile check looks at the row above.
                oldY = collision2.row - (y + scaledBottom);
                if (GameView.walkAssist && map.selectedObject == null && !leftHeld && !rightHeld) {
                    if (collision2.column + divFixed(map.getTileWidth() / 2, map.getTileWidth()) > x + divFixed(pointer.bounds.left + ((pointer.bounds.right - pointer.bounds.left) / 2), map.getTileWidth())) {
                        if (!isBlocked(map, collision2.column - tileUnit, collision2.row) && !isBlocked(map, collision2.column - tileUnit, collision2.row - tileUnit)) {
                            wantsLeft = true;
                        }
                    } else if (!isBlocked(map, collision2.column + tileUnit, collision2.row) && !isBlocked(map, collision2.column + tileUnit, collision2.row - tileUnit)) {
                        wantsRight = true;
                    }
                }
                if (oldY <= stepPerFrame) {
                    dy = oldY - 1;
                    movingDown = true;
                }
            } else {
                dy = stepPerFrame;
                movingDown = true;
            }
        }
        // wantsRight and wantsLeft may come from the vertical branch just above; wantsUp and
        // wantsDown set below are only seen on the next call, because the vertical branch has
        // already run.
        if (rightHeld || wantsRight) {
            pointer.dirX = 1;
            wantsRight = false;
            // The probe uses y + dy, so the horizontal test already includes this call's vertical
            // step.
            Position collision3 = findBlockingTile(map, (x + stepPerFrame) + dx, y + dy, pointer.bounds, pointer.dirX, pointer.dirY);
            if (collision3 != null) {
                int scaledRight = divFixed(pointer.bounds.right, map.getTileWidth());
                // oldX is the gap from the pointer's right edge to the blocking tile's left edge,
                // shortened to one unit short of contact as in the vertical case.
                oldX = collision3.column - (x + scaledRight);
                if (GameView.walkAssist && map.selectedObject == null && !upHeld && !downHeld) {
                    // Here the comparison is on rows: a blocking tile centred below the pointer's
                    // middle sends the slide up, if the tile above it and the one above-left are
                    // free.
                    if (collision3.row + divFixed(map.getTileHeight() / 2, map.getTileHeight()) > y + divFixed(pointer.bounds.top + ((pointer.bounds.bottom - pointer.bounds.top) / 2), map.getTileHeight())) {
                        if (!isBlocked(map, collision3.column, collision3.row - tileUnit) && !isBlocked(map, collision3.column - tileUnit, collision3.row - tileUnit)) {
                            wantsUp = true;
                        }
                    } else if (!isBlocked(map, collision3.column, collision3.row + tileUnit) && !isBlocked(map, collision3.column - tileUnit, collision3.row + tileUnit)) {
                        wantsDown = true;
                    }
                }
                if (oldX <= stepPerFrame) {
                    dx = oldX - 1;
                    movingRight = true;
                }
            } else {
                dx = stepPerFrame;
                movingRight = true;
            }
        } else if (leftHeld || wantsLeft) {
            pointer.dirX = -1;
            wantsLeft = false;
            Position collision4 = findBlockingTile(map, (x - stepPerFrame) + dx, y + dy, pointer.bounds, pointer.dirX, pointer.dirY);
            if (collision4 != null) {
                int scaledLeft = divFixed(pointer.bounds.left, map.getTileWidth());
                // The gap runs from the blocking tile's right edge (column + tileUnit) to the
                // pointer's left edge.
                oldX = (x + scaledLeft) - (collision4.column + tileUnit);
                if (GameView.walkAssist && map.selectedObject == null && !upHeld && !downHeld) {
                    if (collision4.row + divFixed(map.getTileHeight() / 2, map.getTileHeight()) > y + divFixed(pointer.bounds.top + ((pointer.bounds.bottom - pointer.bounds.top) / 2), map.getTileHeight())) {
                        if (!isBlocked(map, collision4.column, collision4.row - tileUnit) && !isBlocked(map, collision4.column + tileUnit, collision4.row - tileUnit)) {
                            wantsUp = true;
                        }
                    } else if (!isBlocked(map, collision4.column, collision4.row + tileUnit) && !isBlocked(map, collision4.column + tileUnit, collision4.row + tileUnit)) {
                        wantsDown = true;
                    }
                }
                if (oldX <= stepPerFrame) {
                    dx = -(oldX - 1);
                    movingLeft = true;
                }
            } else {
                dx = -stepPerFrame;
                movingLeft = true;
            }
        }
        // Each axis is tested separately against pads, actors and the map edge, so a blocked
        // axis does not cancel the other.
        if (movingLeft) {
            // The edge test converts the new fixed-point x to pixels with mulFixed and adds the
            // pixel bound offset; the left edge may reach 0 but not go below it.
            if (!collidesWithPads(x + dx, y, map, pointer.bounds) && !isInsideAnyActor(x + dx, y, pointer.bounds, constants.getPointers(), map) && mulFixed(x + dx, map.getTileWidth()) + pointer.bounds.left >= 0) {
                pointer.moveToX(pointer.getX() + dx, map);
                pointer.walking = true;
            }
            // Facing is set even when the move is refused, and the vertical blocks run last, so
            // during diagonal movement the up or down facing wins.
            GameScreen.facing = GameScreen.FACING_LEFT;
        }
        if (movingRight) {
            // The right edge may touch map.width * tileWidth pixels, the full map width, but not
            // pass it.
            if (!collidesWithPads(x + dx, y, map, pointer.bounds) && !isInsideAnyActor(x + dx, y, pointer.bounds, constants.getPointers(), map) && mulFixed(x + dx, map.getTileWidth()) + pointer.bounds.right <= map.width * map.getTileWidth()) {
                pointer.moveToX(pointer.getX() + dx, map);
                pointer.walking = true;
            }
            GameScreen.facing = GameScreen.FACING_RIGHT;
        }
        // The pad, actor and edge checks here use the x from the start of the call.
        if (movingUp) {
            if (!collidesWithPads(x, y + dy, map, pointer.bounds) && !isInsideAnyActor(x, y + dy, pointer.bounds, constants.getPointers(), map) && mulFixed(y + dy, map.getTileHeight()) + pointer.bounds.top >= 0) {
                pointer.moveToY(pointer.getY() + dy, map);
                pointer.walking = true;
            }
            GameScreen.facing = GameScreen.FACING_UP;
        }
        if (movingDown) {
            if (!collidesWithPads(x, y + dy, map, pointer.bounds) && !isInsideAnyActor(x, y + dy, pointer.bounds, constants.getPointers(), map) && mulFixed(y + dy, map.getTileHeight()) + pointer.bounds.bottom <= map.height * map.getTileHeight()) {
                pointer.moveToY(pointer.getY() + dy, map);
                pointer.walking = true;
            }
            GameScreen.facing = GameScreen.FACING_DOWN;
        }
    }


    /**
     * Takes fixed-point coordinates and tests the tile containing them on layer 1; px 700 with 256
     * units per tile falls in column 2.
     */
    private static boolean isBlocked(GameMap map, int px, int py) {
        int scaleX = divFixed(map.getTileWidth(), map.getTileWidth());
        int scaleY = divFixed(map.getTileHeight(), map.getTileHeight());

        int tileX = px / scaleX;
        int tileY = py / scaleY;

        int tileId = map.getTile(tileX, tileY, 1);
        return isSolidTile(map, tileId);
    }

    // Returns the fixed-point origin of the first solid tile under a corner of the bounds, or null if none.
    private static Position findBlockingTile(GameMap map, int x, int y, IntRect bounds, int elapsed, int speed) {
        int x2;
        int y2;
        int scaleX = divFixed(map.getTileWidth(), map.getTileWidth());
        int scaleY = divFixed(map.getTileHeight(), map.getTileHeight());
        int left = x + divFixed(bounds.left, map.getTileWidth());
        int right = x + divFixed(bounds.right, map.getTileWidth());
        int top = y + divFixed(bounds.top, map.getTileHeight());
        int bottom = y + divFixed(bounds.bottom, map.getTileHeight());
        // Integer division maps the fixed-point edges to tile indices; the corners are then probed
        // bottom-right, top-right, bottom-left, top-left, and the first solid one is returned.
        int colLeft = left / scaleX;
        int colRight = right / scaleX;
        int colTop = top / scaleY;
        int colBottom = bottom / scaleY;
        if (isSolidTile(map, map.getTile(colRight, colBottom, 1))) {
            // Converts the tile index back to fixed point: column 3 gives 768.
            x2 = divFixed(colRight * map.getTileWidth(), map.getTileWidth());
            y2 = divFixed(colBottom * map.getTileHeight(), map.getTileHeight());
        } else if (isSolidTile(map, map.getTile(colRight, colTop, 1))) {
            x2 = divFixed(colRight * map.getTileWidth(), map.getTileWidth());
            y2 = divFixed(colTop * map.getTileHeight(), map.getTileHeight());
        } else if (isSolidTile(map, map.getTile(colLeft, colBottom, 1))) {
            x2 = divFixed(colLeft * map.getTileWidth(), map.getTileWidth());
            y2 = divFixed(colBottom * map.getTileHeight(), map.getTileHeight());
        } else if (isSolidTile(map, map.getTile(colLeft, colTop, 1))) {
            x2 = divFixed(colLeft * map.getTileWidth(), map.getTileWidth());
            y2 = divFixed(colTop * map.getTileHeight(), map.getTileHeight());
        } else {
            return null;
        }
        return new Position(x2, y2);
    }


    /**
     * Resets dragging and blocked on every trigger of the map, so pushPads sees no blocked pad
     * until collidesWithPads marks one again.
     */
    public static void clearPadFlags(GameMap map) {
        // Every entry in map.triggers is assumed to be a TouchPad; any other type throws
        // ClassCastException.
        for (int i = 0; i < map.triggers.size(); i++) {
            TouchPad touchPad = (TouchPad) map.triggers.elementAt(i);
            touchPad.dragging = false;
            touchPad.blocked = false;
        }
    }

    /**
     * Tests four corners of the bounds placed at fixed-point x, y against each solid, active
     * trigger, in the order bottom-left, bottom-right, top-left, top-right. The first hit marks
     * that pad blocked and returns true; moveAndResolve then refuses the move and pushPads treats
     * that pad as the one being pushed.
     */
    private static boolean collidesWithPads(int x, int y, GameMap map, IntRect bounds) {
        for (int i = 0; i < map.triggers.size(); i++) {
            TouchPad touchPad = (TouchPad) map.triggers.elementAt(i);
            // blocked is cleared on every pad visited before the first hit, so afterwards at most
            // one pad checked this call stays blocked.
            touchPad.blocked = false;
            if (touchPad.solid && touchPad.active) {
                // Bound offsets are pixels and are converted here to fixed point per tile, the
                // scale of x and y.
                int minX = divFixed(bounds.left, map.getTileWidth());
                int minY = divFixed(bounds.top, map.getTileHeight());
                int maxX = divFixed(bounds.right, map.getTileWidth());
                int maxY = divFixed(bounds.bottom, map.getTileHeight());
                if (touchPad.hitTest(x + minX, y + maxY, map) != null) {
                    touchPad.blocked = true;
                    return true;
                } else if (touchPad.hitTest(x + maxX, y + maxY, map) != null) {
                    touchPad.blocked = true;
                    return true;
                } else if (touchPad.hitTest(x + minX, y + minY, map) != null) {
                    touchPad.blocked = true;
                    return true;
                } else if (touchPad.hitTest(x + maxX, y + minY, map) != null) {
                    touchPad.blocked = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers whether moving the pad by offsetX, offsetY would hit an actor: instead of moving the
     * pad it shifts each inactive actor by the opposite offset and tests that actor's four bound
     * corners with hitTest. A non-solid or inactive pad never collides.
     */
    private static boolean collidesWithActors(TouchPad touchPad, Vector actors, GameMap gameMap, int offsetX, int offsetY) {
        if (!touchPad.solid || !touchPad.active) {
            return false;
        }
        for (int i = 0; i < actors.size(); i++) {
            Pointer other = (Pointer) actors.elementAt(i);
            if (!other.active) {
                IntRect bounds = other.bounds;
                int minX = divFixed(bounds.left, gameMap.getTileWidth());
                int minY = divFixed(bounds.top, gameMap.getTileHeight());
                int maxX = divFixed(bounds.right, gameMap.getTileWidth());
                int maxY = divFixed(bounds.bottom, gameMap.getTileHeight());
                int x = other.getX() - offsetX;
                int y = other.getY() - offsetY;
                if (touchPad.hitTest(x + minX, y + maxY, gameMap) != null) {
                    return true;
                }
                if (touchPad.hitTest(x + maxX, y + maxY, gameMap) != null) {
                    return true;
                }
                if (touchPad.hitTest(x + minX, y + minY, gameMap) != null) {
                    return true;
                }
                if (touchPad.hitTest(x + maxX, y + minY, gameMap) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether any corner of the given bounds at x, y lies inside an actor's box; edges are
     * inclusive, so boxes that only touch count as inside. Only corners are tested, so a box
     * crossing an actor with no corner inside it is not reported.
     */
    public static boolean isInsideAnyActor(int x, int y, IntRect bounds, Vector actors, GameMap map) {
        int cornerX = 0;
        int cornerY = 0;
        int left = x + divFixed(bounds.left, map.getTileWidth());
        int top = y + divFixed(bounds.top, map.getTileHeight());
        int right = x + divFixed(bounds.right, map.getTileWidth());
        int bottom = y + divFixed(bounds.bottom, map.getTileHeight());

        for (int i = 0; i < actors.size(); i++) {
            Pointer other = (Pointer) actors.elementAt(i);
            // Active entries are skipped, so only inactive actors can block.
            if (other.active) continue;

            for (int corner = 0; corner < 4; corner++) {
                if (corner == 0) {
                    cornerX = left;
                    cornerY = top;
                } else if (corner == 1) {
                    cornerX = right;
                    cornerY = top;
                } else if (corner == 2) {
                    cornerX = left;
                    cornerY = bottom;
                } else if (corner == 3) {
                    cornerX = right;
                    cornerY = bottom;
                }

                // The actor's box is its pixel bounds converted to fixed point plus its position.
                int objMinX = divFixed(other.bounds.left, map.getTileWidth()) + other.getX();
                int objMaxX = divFixed(other.bounds.right, map.getTileWidth()) + other.getX();
                int objMinY = divFixed(other.bounds.top, map.getTileHeight()) + other.getY();
                int objMaxY = divFixed(other.bounds.bottom, map.getTileHeight()) + other.getY();

                if (cornerX >= objMinX && cornerX <= objMaxX && cornerY >= objMinY && cornerY <= objMaxY) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compares each tile of this pad, shifted by the offset, with every tile of each other solid,
     * active pad; only tiles with layerType 0 take part. It clears dragging on every pad it visits
     * and on the pad itself, and returns at the first close pair.
     */
    private static boolean overlapsOtherPads(TouchPad touchPad, Vector pads, GameMap gameMap, int offsetX, int offsetY) {
        if (!touchPad.solid || !touchPad.active) {
            return false;
        }
        for (int i = 0; i < pads.size(); i++) {
            TouchPad other = (TouchPad) pads.elementAt(i);
            other.dragging = false;
            touchPad.dragging = false;
            if (other.solid && other.active) {
                for (int j = 0; j < touchPad.getTiles().size(); j++) {
                    Bounds point = (Bounds) touchPad.getTiles().elementAt(j);
                    int movedX = point.x + offsetX;
                    int movedY = point.y + offsetY;
                    for (int k = 0; k < other.getTiles().size(); k++) {
                        Bounds otherPoint = (Bounds) other.getTiles().elementAt(k);
                        int otherX = otherPoint.x;
                        int otherY = otherPoint.y;
                        // touchPad != other compares references, so the pad never matches its own
                        // tiles; 256 is one tile in fixed-point units.
                        if (touchPad != other && point.layerType == 0 && otherPoint.layerType == 0 && Utils.isWithinStep(movedX, movedY, otherX, otherY, 256)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The order matters: loadLevel supplies the name from which both the image path and the .dat
     * path are built, and loadBackground reads hasFog, which loadLevel sets.
     */
    public static GameMap createLevel(String file, int sceneId, String sceneName, int w, int h, int transparent) {
        GameMap map = loadLevel(file);
        map.setRegion(0, 0, w, h);
        map.scriptFile = sceneName;
        map.id = sceneId;
        loadBackground(map, transparent);
        loadLevelData(map, "/" + map.getName() + ".dat");
        return map;
    }

    /**
     * Loads /<name>.png cut into tiles of the map's tile size, plus /fog.png as an overlay when a
     * fog layer was read.
     */
    public static void loadBackground(GameMap map, int transparent) {
        SpriteSheet sheet = new SpriteSheet("/" + map.getName() + ".png", transparent, map.getTileWidth(), map.getTileHeight());
        map.setTileSheet(sheet);
        if (map.hasFog) {
            map.overlayTileset = new SpriteSheet("/fog.png", transparent, map.getTileWidth(), map.getTileHeight());
        }
    }

    /**
     * Reads a tile-state table: an int count, then per state a boolean enabled, a byte index and a
     * byte value count; only when that count is positive do the int values and a trailing int
     * count follow. isSolidTile later reads the enabled flag through map.getState.
     */
    private static void loadLevelData(GameMap map, String file) {
        DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(file));
        try {
            PlayerState[] playerStateArr = new PlayerState[dataInputStream.readInt()];
            for (int i = 0; i < playerStateArr.length; i++) {
                playerStateArr[i] = new PlayerState();
                playerStateArr[i].enabled = dataInputStream.readBoolean();
                playerStateArr[i].index = dataInputStream.readByte();
                // readByte is signed, so a count byte of 128 or more reads as negative and, like
                // zero, skips the values and trailing count, leaving values null.
                byte valueCount = dataInputStream.readByte();
                if (valueCount > 0) {
                    playerStateArr[i].values = new int[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        playerStateArr[i].values[j] = dataInputStream.readInt();
                    }
                    playerStateArr[i].count = dataInputStream.readInt();
                }
            }
            // On an IOException the stream stays open, no states are set and the load fails.
            dataInputStream.close();
            map.setPlayerStates(playerStateArr);
        } catch (IOException e) {
            throw new RuntimeException("TileCollider.loadLevelData() \"" + file + "\" " + e);
        }
    }

    /**
     * Tests whether a pad shifted by the offset would touch a solid tile: each layerType 0 tile
     * position is moved, converted from fixed point to pixels, and the four hitBox corners are
     * looked up on layer 1.
     */
    private static boolean overlapsSolidTiles(Vector tiles, int offsetX, int offsetY, GameMap gameMap, IntRect hitBox) {
        for (int i = 0; i < tiles.size(); i++) {
            Bounds point = (Bounds) tiles.elementAt(i);
            int movedX = point.x + offsetX;
            int movedY = point.y + offsetY;
            // With 16-pixel tiles, movedX 512 gives pixelX 32, and a hitBox.left of 2 lands in
            // column 34 / 16 = 2.
            int pixelX = mulFixed(movedX, gameMap.getTileWidth());
            int pixelY = mulFixed(movedY, gameMap.getTileHeight());
            if (point.layerType == 0) {
                // Four corners of the hit box are converted from pixels to tile indices on
                // layer 1.
                int tile = gameMap.getTile((pixelX + hitBox.left) / gameMap.getTileWidth(), (pixelY + hitBox.top) / gameMap.getTileHeight(), 1);
                int tile2 = gameMap.getTile((pixelX + hitBox.left) / gameMap.getTileWidth(), (pixelY + hitBox.bottom) / gameMap.getTileHeight(), 1);
                int tile3 = gameMap.getTile((pixelX + hitBox.right) / gameMap.getTileWidth(), (pixelY + hitBox.top) / gameMap.getTileHeight(), 1);
                int tile4 = gameMap.getTile((pixelX + hitBox.right) / gameMap.getTileWidth(), (pixelY + hitBox.bottom) / gameMap.getTileHeight(), 1);
                if (isSolidTile(gameMap, tile)) {
                    return true;
                }
                if (isSolidTile(gameMap, tile2)) {
                    return true;
                }
                if (isSolidTile(gameMap, tile3)) {
                    return true;
                }
                if (isSolidTile(gameMap, tile4)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static void setScrollX(int i) {
        scrollX = i;
    }

    public static int getScrollY() {
        return scrollY;
    }

    public static void setScrollY(int i) {
        scrollY = i;
    }

    /**
     * Reads the binary map: width, height, tile width and tile height as one byte each, the UTF
     * name, a byte layer count and one type byte per layer. Each layer of type below 3 is then a
     * grid of one byte per tile; other layers hold a byte object count and, per object, a UTF name
     * and four bytes x, y, width, height in tiles. Any failure is rethrown as a RuntimeException
     * naming the file.
     */
    public static GameMap loadLevel(String file) {
        GameMap gameMap = null;
        boolean hasFogLayer = false;
        try {
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(file));
            // Signed bytes limit width, height and tile size to 127; larger values read as
            // negative.
            short mapWidth = (short) dataInputStream.readByte();
            short mapHeight = (short) dataInputStream.readByte();
            byte tileWidth = dataInputStream.readByte();
            byte tileHeight = dataInputStream.readByte();
            String name = dataInputStream.readUTF();
            short layerCount = (short) dataInputStream.readByte();
            gameMap = new GameMap(mapWidth, mapHeight, layerCount);
            gameMap.setTileWidth(tileWidth);
            gameMap.setTileHeight(tileHeight);
            gameMap.setName(name);
            for (int i = 0; i < layerCount; i++) {
                byte layerType = dataInputStream.readByte();
                gameMap.setLayerType(i, layerType);
                // A layer of type 2 marks the map as foggy, which loadBackground uses to load the
                // overlay.
                if (layerType == 2) {
                    hasFogLayer = true;
                }
            }
            for (int layer = 0; layer < layerCount; layer++) {
                if (gameMap.getLayerType(layer) < 3) {
                    // Tiles are stored column by column: all rows of column 0, then column 1, and
                    // so on.
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            // Tile ids are signed bytes, so byte values of 128 and above arrive
                            // negative and isSolidTile never treats them as solid.
                            gameMap.setTile(col, row, dataInputStream.readByte(), layer);
                        }
                    }
                } else {
                    byte objectCount = dataInputStream.readByte();
                    for (int k = 0; k < objectCount; k++) {
                        String objectName = dataInputStream.readUTF();
                        // Arguments are evaluated left to right, so the file order is x, y, width,
                        // height; an x byte of 3 with 16-pixel tiles becomes 48.
                        gameMap.addObject(objectName, dataInputStream.readByte() * tileWidth, dataInputStream.readByte() * tileHeight, dataInputStream.readByte() * tileWidth, dataInputStream.readByte() * tileHeight);
                    }
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
            throw new RuntimeException("TileCollider.loadLevel() \"" + file + "\" " + e);
        }
        if (hasFogLayer) {
            gameMap.hasFog = true;
        }
        return gameMap;
    }

    /**
     * A tile is solid only when its id is positive, a state exists for it and that state is
     * enabled; id 0 and negative ids are never solid.
     */
    private static boolean isSolidTile(GameMap map, int tile) {
        PlayerState ps = map.getState(tile);
        if (ps != null && tile > 0) {
            return ps.enabled;
        }
        return false;
    }

    /**
     * Chooses which enabled widget with options is selected for the pixel position px, py and a
     * direction: a widget containing the position wins outright, otherwise the one containing the
     * point one tile ahead whose top-left corner is nearest. It also flags widgets near the
     * position and returns true only when it changed the map's selection.
     */
    public static boolean updateSelection(GameMap map, int px, int py, int y, int direction, int radius) {
        Widget candidate = null;
        int bestDistance = Integer.MAX_VALUE;
        boolean inside = false;
        int stepX = 0;
        int stepY = 0;
        // Direction 1 steps -y, 2 +x, 3 +y, 4 -x; any other value leaves the step at zero, so the
        // point ahead is the position itself.
        switch (direction) {
            case 1:
                stepX = 0;
                stepY = -1;
                break;
            case 2:
                stepX = 1;
                stepY = 0;
                break;
            case 3:
                stepX = 0;
                stepY = 1;
                break;
            case 4:
                stepX = -1;
                stepY = 0;
                break;
        }
        int nextX = px + stepX * map.getTileWidth();
        int nextY = py + stepY * map.getTileHeight();
        int columns = radius;
        int rows = radius;
        for (int i = 0; i < map.objects.size(); i++) {
            Widget widget = (Widget) map.objects.elementAt(i);
            widget.nearby = false;
            if (widget.enabled && widget.options.size() > 0) {
                // mark widgets whose area touches the grid of tiles around the position
                for (int col = 0; col < columns; col++) {
                    for (int row = 0; row < rows; row++) {
                        // Cells form a radius by radius block centred on the position, each tested
                        // by its centre against the widget's half-open rectangle; with radius 3
                        // and 16-pixel tiles the centres sit at px - 16, px and px + 16.
                        int cellX = px + col * map.getTileWidth() - columns * map.getTileWidth() / 2;
                        int cellY = py + row * map.getTileHeight() - rows * map.getTileHeight() / 2;
                        if (cellX + map.getTileWidth() / 2 >= widget.layoutX && cellY + map.getTileHeight() / 2 >= widget.layoutY
                                && cellX + map.getTileWidth() / 2 < widget.layoutX + widget.width && cellY + map.getTileHeight() / 2 < widget.layoutY + widget.height) {
                            widget.nearby = true;
                        }
                    }
                }
                // Once a containing widget is found, later widgets still get their nearby flag but
                // cannot replace the candidate.
                if (!inside) {
                    // y is a parameter reused across the loop: it is kept for widgets with over
                    // set, but the first widget without it overwrites y with py for every later
                    // widget too.
                    if (!widget.over) {
                        y = py;
                    }
                    // This containment test includes the far edges, unlike the half-open test for
                    // the point ahead.
                    if (px >= widget.layoutX && y >= widget.layoutY && px <= widget.layoutX + widget.width && y <= widget.layoutY + widget.height) {
                        candidate = widget;
                        inside = true;
                    } else if (nextX >= widget.layoutX && nextY >= widget.layoutY && nextX < widget.layoutX + widget.width && nextY < widget.layoutY + widget.height
                            && bestDistance > Utils.distanceSquared(px, py, widget.layoutX, widget.layoutY)) {
                        // Distance is squared and measured to the widget's top-left corner; a
                        // containing widget later in the list still replaces a candidate chosen
                        // here.
                        bestDistance = Utils.distanceSquared(px, py, widget.layoutX, widget.layoutY);
                        candidate = widget;
                    }
                }
            }
        }
        // With no candidate an existing selection is cleared; when nothing was selected the call
        // returns false.
        if (candidate == null && map.selectedObject != null) {
            map.setSelection(null, false);
            return true;
        }
        // Reselecting is needed when the widget differs or when it switched between containing the
        // position and only lying ahead, tracked through map.insideSelected.
        if (candidate != null && (map.selectedObject == null || !candidate.equals(map.selectedObject) || inside != map.insideSelected)) {
            map.setSelection(candidate, inside);
            return true;
        }
        return false;
    }

    /**
     * Pushes each pad the pointer walks into by one step along the pointer's single direction of
     * travel. It relies on this frame's results from moveAndResolve: dirX and dirY must be set and
     * the bumped pad must carry the blocked flag from collidesWithPads; when both dirX and dirY
     * are non-zero no branch runs.
     */
    public static void pushPads(GameMap map, Pointer pointer, Vector pads, Vector actors) {
        // The step is in fixed-point units, the same scale as pointer movement.
        int phase = pointer.getStep();

        for (int i = 0; i < pads.size(); i++) {
            TouchPad pad = (TouchPad) pads.elementAt(i);

            // pushableX and pushableY restrict a pad to horizontal or vertical pushes.
            if (pointer.dirX == 1 && pointer.dirY == 0 && pad.pushableX) {
                int dx = 0;
                int dy = 0;
                if (pad.solid &&
                        !overlapsSolidTiles(pad.getTiles(), phase, 0, map, pad.hitBox) &&
                        pad.blocked && pad.solid &&
                        !overlapsOtherPads(pad, pads, map, phase, 0) &&
                        pad.solid &&
                        !overlapsOtherPads(pad, pads, map, phase, 0) &&
                        pad.solid &&
                        !collidesWithActors(pad, actors, map, phase, 0)) {
                    dx = phase;
                }
                // moveAll is called whether or not the push passed, with a zero offset when it did
                // not.
                pad.moveAll(dx, dy, map.getTileWidth(), map.getTileHeight());
            }

            if (pointer.dirX == -1 && pointer.dirY == 0 && pad.pushableX) {
                int dx = 0;
                int dy = 0;
                if (pad.solid &&
                        !overlapsSolidTiles(pad.getTiles(), -phase, 0, map, pad.hitBox) &&
                        pad.blocked && pad.solid &&
                        !overlapsOtherPads(pad, pads, map, -phase, 0) &&
                        pad.solid &&
                        !collidesWithActors(pad, actors, map, -phase, 0)) {
                    // dx is kept positive here and negated in the moveAll call, so the pad moves
                    // by -phase.
                    dx = phase;
                }
                pad.moveAll(-dx, dy, map.getTileWidth(), map.getTileHeight());
            }

            if (pointer.dirY == 1 && pointer.dirX == 0 && pad.pushableY) {
                int dx = 0;
                int dy = 0;
                if (pad.solid &&
                        !overlapsSolidTiles(pad.getTiles(), 0, phase, map, pad.hitBox) &&
                        pad.blocked && pad.solid &&
                        !overlapsOtherPads(pad, pads, map, 0, phase) &&
                        pad.solid &&
                        !collidesWithActors(pad, actors, map, 0, phase)) {
                    dy = phase;
                }
                pad.moveAll(dx, dy, map.getTileWidth(), map.getTileHeight());
            }

            if (pointer.dirY == -1 && pointer.dirX == 0 && pad.pushableY) {
                int dx = 0;
                int dy = 0;
                if (pad.solid &&
                        !overlapsSolidTiles(pad.getTiles(), 0, -phase, map, pad.hitBox) &&
                        pad.blocked && pad.solid &&
                        !overlapsOtherPads(pad, pads, map, 0, -phase) &&
                        pad.solid &&
                        !collidesWithActors(pad, actors, map, 0, -phase)) {
                    // As in the leftward case, dy stays positive and is negated in the moveAll
                    // call.
                    dy = phase;
                }
                pad.moveAll(dx, -dy, map.getTileWidth(), map.getTileHeight());
            }
        }
    }

    /**
     * left and right scale by width, top and bottom by height, so each edge gets its own
     * percentage.
     */
    public static IntRect scaleRect(int width, int height, int leftPercent, int topPercent, int rightPercent, int bottomPercent) {
        // Integer division truncates: width 30 with 33 percent gives 990 / 100 = 9.
        IntRect r = new IntRect();
        r.left = (width * leftPercent) / 100;
        r.top = (height * topPercent) / 100;
        r.right = (width * rightPercent) / 100;
        r.bottom = (height * bottomPercent) / 100;
        return r;
    }

    // Converts a fixed-point value (8 fractional bits) back to units of b.
    public static int mulFixed(int a, int b) {
        // mulFixed(80, 16) = 1280 >> 8 = 5 pixels; the product is formed before the shift, so it
        // must fit in an int.
        return (a * b) >> 8;
    }

    // Converts a to a fixed-point value (8 fractional bits) relative to b.
    public static int divFixed(int a, int b) {
        // Splitting into whole and remainder parts keeps intermediates small: divFixed(5, 16) = (0
        // << 8) + 80 = 80, and divFixed(16, 16) = 256, one tile. A b of zero throws
        // ArithmeticException.
        return ((a / b) << 8) + (((a % b) * 256) / b);
    }

    /**
     * Scales i by GameView.frameDelta / 1000 and caps the result at 64; for i 2000 and frameDelta
     * 40 the product is 80, returned as 64.
     */
    public static int scaleForDensity(int i) {
        int frameDelta = (i * GameView.frameDelta) / 1000;
        return frameDelta > 64 ? 64 : frameDelta;
    }
}
