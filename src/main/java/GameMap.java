/*
 * Holds a tile map as a width by height grid of layered short tile values, plus placed widgets and
 * named touch pads, and draws it through a tileset. Tile values are 1-based: 0 is empty, and value
 * v draws frame v - 1, or the current frame of tileAnimations[v - 1] when that state lists frames.
 * A caller sets the tile sheet and the per-tile states before drawing, calls update each frame to
 * advance animated tiles, and draws layers grouped by the type stored for each layer. Layer
 * indexes outside the range fall back to layer 0 everywhere.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMap
{
    public int width = 0;
    public int height = 0;
    /**
     * Indexed [x][y][layer]; setTile cuts each value to a short.
     */
    private short tiles[][][] = null;
    private SpriteSheet tileset = null;
    public boolean hasFog= false;
    public boolean fxEnabled = false;
    
    public SpriteSheet overlayTileset = null;
    
    /**
     * Zero until setTileSheet or setTileWidth runs; drawing divides by these, so a zero size
     * throws ArithmeticException.
     */
    private int tileWidth = 0;
    private int tileHeight = 0;
    
    public int regionX = 0;
    public int regionY = 0;
    public int regionWidth = 0;
    public int regionHeight = 0;
    
    /**
     * Added to each tile's pixel position when drawing; scrolling right or down makes it negative,
     * and drawLayer turns it back into the first visible tile.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    
    public int layerCount = 0;
    public int[] layerTypes = null;
    
    public final Vector objects;
    public Widget selectedObject = null;
    public boolean insideSelected = false;
    
    public int id = -1;
    public String scriptFile = "";
    private String label = "";
    
    /**
     * Per-tile-value state indexed by value - 1; tile values above its length are not drawn.
     */
    public PlayerState[] tileAnimations;
    
    public final Vector triggers;
    
    public GameMap(int w, int h, int lCount)
    {
        width = w;
        height = h;
        
        // At least one layer, so clampLayer always has layer 0 to fall back to.
        layerCount = (lCount > 0)?lCount:1;
        
        tiles = new short[w][h][layerCount];
        
        layerTypes = new int[layerCount];
        objects = new Vector();
        triggers = new Vector();
    }
    
    public void setLayerType(int layer, int layerType)
    {
        layer = clampLayer(layer);
        
        layerTypes[layer] = layerType;
    }

    public int getLayerType(int layer)
    {
        layer = clampLayer(layer);
        
        return layerTypes[layer];
    }
    
    public void addObject(String caption, int x, int y, int width, int height)
    {
        Widget object = new Widget();
        
        object.layoutX = x;
        object.layoutY = y;
        object.width = width;
        object.height = height;
        object.caption = caption;
        
        objects.addElement(object);
    }
    
    public int getScrollRangeX()
    {
        // With 10 columns of 16 pixels this is 144, while getScrollRangeY for 10 rows of 16 pixels
        // gives 160, the full height.
        return (width - 1) * tileWidth;
    }
    
    public int getScrollRangeY()
    {
        return (height - 1) * tileHeight + tileHeight;
    }
    
    public void setRegion(int x, int y, int w, int h)
    {
        regionX = x;
        regionY = y;
        regionWidth = w;
        regionHeight = h;
    }

    public void setTileSheet(SpriteSheet tileset)
    {
        this.tileset = tileset;
        // Tile size follows the sheet's cell size; setTileWidth and setTileHeight can override it
        // afterwards.
        tileWidth = this.tileset.cellWidth;
        tileHeight = this.tileset.cellHeight;
    }    
    
    public void setTile(int x, int y, int v, int layer)
    {
        // Writes outside the grid are ignored.
        if (x >= 0 && x < width && y >= 0 && y < height)
        {
            layer = clampLayer(layer);
            tiles[x][y][layer] = (short)v;
        }
    }

    public int getTile(int x, int y, int layer)
    {
        // Outside the grid this reads 0, the same as an empty tile, so callers cannot tell the two
        // apart.
        if (x >= 0 && x < width && y >= 0 && y < height)
        {
            layer = clampLayer(layer);
            return tiles[x][y][layer];
        }
        else
            return 0;
    }
    
    private void drawLayer(Graphics g, int layer)
    {              
        // First visible column and row: with offsetX -40 and 16-pixel tiles, left is 2. One extra
        // tile each way plus the inclusive loop bound cover tiles cut by the screen edges; cells
        // off the grid are skipped.
        int left = -offsetX / tileWidth;
        int top = -offsetY / tileHeight;
        int scrollRange_x = GameView.screenWidth / tileWidth + 1;
        int scrollRange_y = GameView.screenHeight / tileHeight + 1;
        int _startY = top;        
        for (int y = _startY; y <= _startY + scrollRange_y; y++)
        {
            int _startX = left;
            for (int x = _startX; x <= _startX + scrollRange_x; x++)
            {                
                if (x >= 0 && x < width && y >= 0 && y < height)
                {
                    int rx = x * tileWidth + offsetX;
                    int ry = y * tileHeight + offsetY; 
                    int v = this.getTile(x, y, layer);
                    
                    // An animated state draws frame values[level], where level is advanced by
                    // update; otherwise the tile value itself picks the frame.
                    if (v > 0 && v <= tileAnimations.length)                    
                    {
                        if (tileAnimations[v - 1].values != null && tileAnimations[v - 1].values.length > 0)
                            tileset.drawFrame(g, rx, ry, tileAnimations[v - 1].values[tileAnimations[v - 1].level]);
                        else
                            tileset.drawFrame(g, rx, ry, v - 1);
                    }
                }
            } // for x
        } // for y
    }

    private void drawOverlayLayer(Graphics g, int layer)
    {
        int left = -offsetX / tileWidth;
        int top = -offsetY / tileHeight;
        // Unlike drawLayer, the range spans the whole map from the first visible tile rather than
        // one screen; cells beyond the grid are skipped.
        int scrollRange_x = getScrollRangeX() / tileWidth;
        int scrollRange_y = getScrollRangeY() / tileHeight;
        int _startY = top;
        for (int y = _startY; y <= _startY + scrollRange_y; y++)
        {
            int _startX = left;
            for (int x = _startX; x <= _startX + scrollRange_x; x++)
            {                
                if (x >= 0 && x < width && y >= 0 && y < height)
                {
                    int rx = x * tileWidth + offsetX;
                    int ry = y * tileHeight + offsetY; 
                    int v = this.getTile(x, y, layer);
                    
                    // Still bounded by tileAnimations.length, but the frame comes from the overlay
                    // sheet and never animates.
                    if (v > 0 && v <= tileAnimations.length)
                    {
                        overlayTileset.drawFrame(g, rx, ry, v - 1);
                    }
                }
            } // for x
        } // for y
    }

    public void drawLayersOfType(Graphics g, int type)
    {
        // Layers of the same type are drawn in ascending index order.
        for (int i = 0; i < layerCount; i++)
        {
            if (layerTypes[i] == type)
            {
                // layer type 2 is drawn with the overlay tileset
                if (type == 2)
                    drawOverlayLayer(g, i);
                else
                    drawLayer(g, i);
            }
        }
    }

    public int clampLayer(int layer)
    {
        int realLayer = layer;

        // Any out-of-range layer, negative or too large, maps silently to layer 0 rather than
        // failing.
        if (layer < 0 || layer >= layerCount)
            realLayer = 0;

            return realLayer;
    }
    
    public int getTileWidth()
    {
        return tileWidth;
    }
    
    public int getTileHeight()
    {
        return tileHeight;
    }
    
    public void setTileWidth(int w)
    {
        tileWidth = w;
    }
    
    public void setTileHeight(int h)
    {
        tileHeight = h;
    }

	public String getName() 
	{
		return label;
	}

	public void setName(String label) 
	{
		this.label = label;
	}

	public void setPlayerStates(PlayerState[] animationData)
	{
		tileAnimations = animationData;
	}

	public PlayerState getState(int tile)
    {
    	// Tile 0 (empty) and negative values give null; a positive tile reads tileAnimations at
    	// tile - 1.
    	if (tile > 0)
    		return tileAnimations[tile - 1];
    	else
    		return null;
	}
    
	public SpriteSheet getView()
	{
		return tileset;
	}

	public void update()
	{
		// setPlayerStates must have run first. duration holds the time the current frame began and
		// count its length: with count 200, a frame begun at 1000 and frameTime 1250, 250 >= 200
		// advances level and restarts the frame at 1250. At most one step per call; level wraps to
		// 0 past the last frame.
		for (int i = 0; i < tileAnimations.length; i++)
		{
			if (tileAnimations[i].values != null && tileAnimations[i].values.length > 0)
			{
				// A zero or negative start means the frame has not begun, so it starts now.
				if (tileAnimations[i].duration <= 0L)
					tileAnimations[i].duration = GameView.frameTime;
				tileAnimations[i].timestamp = GameView.frameTime;
				
				if (tileAnimations[i].timestamp - tileAnimations[i].duration >= tileAnimations[i].count)
				{
					tileAnimations[i].level++;
					tileAnimations[i].duration = GameView.frameTime;
				}
				
				if (tileAnimations[i].level >= tileAnimations[i].values.length)
					tileAnimations[i].level = 0;
			}
		}
	}

    public void setSelection(Widget object, boolean inside)
    {
        selectedObject = object;
        insideSelected = inside;
    }
    
    public boolean hasSelectedObject()
    {
        // A selected object alone is not enough: it must also have at least one visible action.
        return selectedObject != null && GameScreen.countVisible(selectedObject.options) > 0;  
    }
    
	public TouchPad findTouchPad(String name)
	{
		for (int i = 0; i < triggers.size(); i++)
		{
			// Linear search; the first touch pad with this name wins.
			TouchPad t = (TouchPad)triggers.elementAt(i);
			
			if (t.name.equals(name))
				return t;
		}

		return null;
	}

	public Widget findWidget(String label)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			Widget e = (Widget)objects.elementAt(i);
			// Comparing from label means a widget with a null caption is skipped rather than
			// throwing.
			if (label.equals(e.caption))
				return e;
		}

		return null;
	}

	public void unload()
	{
		// The final lists are emptied, not dropped; the grid, layer types and both sheets are
		// released, so the map must not be drawn or read inside its bounds afterwards.
		if (objects != null)
			objects.removeAllElements();
		
		layerTypes = null;

		tiles = null;

		if (tileset != null)
			tileset.release();
		tileset = null;
			
		if (overlayTileset != null)
			overlayTileset.release();
		overlayTileset = null;

		if (triggers != null)
			triggers.removeAllElements();
	}
}
