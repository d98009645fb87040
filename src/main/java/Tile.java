/*
 * Implements a menu box of items stacked top to bottom, with an EntityHandler supplying every
 * measurement, the drawing and the open and close effects. show lays the menu out and appends it
 * to a static list of open menus; hide only marks it, and updateAll removes it once the handler
 * reports isDone. A menu either keeps the rectangle it was built with or sizes itself to its items
 * and is placed around an anchor by alignment bits, clamped to static bounds. Modal menus only
 * scroll; others move a selection, adjust values and report activation through handleKeys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Tile
{
	/**
	 * Open menus in the order they were last shown; show keeps each menu in it at most once.
	 */
	static private final Vector openMenus = new Vector(4);

    /**
     * Inclusive screen limits used to clamp placement, so 0..175 allows a width of 176 pixels.
     */
    public static int boundLeft = 0;
    public static int boundTop = 0;
    public static int boundRight = 175;
    public static int boundBottom = 219;
    
	public static int gapX = 4;
	public static int defaultPaddingY = 16;
    
    public String title;
    private final Vector items = new Vector();
    /**
     * Index into items; -1 for menus made by create, which have no selection.
     */
    private int selectedIndex = 0;
    
    public boolean modal = false;
    
    /**
     * True only for the rectangle constructor; layout then keeps width instead of sizing it to the
     * items.
     */
    private boolean sizeFixed = false;
    public int style = gapX;
    public int paddingY = defaultPaddingY;
    public int minWidth = 0; 
	public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Height left for items after top and bottom padding, set by layout.
     */
    public int viewHeight = 0;
    public int anchorX = 0;
    public int anchorY = 0;
    /**
     * Bit set read by layoutHorizontal and layoutVertical; with 0, layout never moves or resizes
     * the rectangle.
     */
    public int alignment = 0;
    /**
     * Pixels of content scrolled above the view; layout pulls it back when the content shrinks.
     */
    public int scrollOffset = 0;
    public int contentHeight = 0;
    public int contentWidth = 0;

    private boolean active = false;
    public boolean hidden = false;
    public final EntityHandler controller;

    public int slide;
    public int curY;
    
	private long timer = 250;
	private boolean dirty = false;

    /**
     * Shared by all menus: updateAll adds each frame's delta, and show, selection changes and
     * scrolling reset it to 0.
     */
    public static int elapsedTime = 0;
    
    public Tile(String title, int x, int y, int w, int h, EntityHandler controller)
    {
        this.title = title;

        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h; 
        this.controller = controller;
        
        sizeFixed = true;
    }

    public Tile(String title, int x, int y, int alignment, EntityHandler controller)
    {
        this.title = title;

        this.anchorX = x;
        this.anchorY = y;
        this.alignment = alignment;
        this.controller = controller;
    }

    /**
     * Gives a modal menu with a fixed rectangle and no selected item, so handleKeys only scrolls
     * it.
     */
    public static Tile create(String title, int x, int y, int w, int h, EntityHandler controller)
    {
        Tile newMenu = new Tile(title, x, y, w, h, controller);
        
        newMenu.modal = true;
        newMenu.selectedIndex = -1;
        
        return newMenu;
    }
    
    public void setBounds(int x, int y, int w, int h)
    {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        
        // A hidden or never-shown menu is laid out later, by show.
        if (active && !hidden)
            layout();
    }
    
    public void setCenter(int x, int y)
    {
        this.anchorX = x;
        this.anchorY = y;
        
        if (active && !hidden)
            layout();
    }

    public void addItem(MenuItem2 item)
    {
        items.addElement(item);
        
        // An inactive menu defers layout to show.
        if (active)
            layout();
    }
    
    public void clear()
    {
        items.removeAllElements();
        scrollOffset = 0;
        
        if (active)
            layout();
    }
    
    public MenuItem2 getItem(int i)
    {
        return (MenuItem2)items.elementAt(i);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public MenuItem2 getSelected()
    {
        return getItem(selectedIndex);
    }
    
    public int selectedIndex()
    {
        return selectedIndex;
    }
    
    public void setSelectedIndex(int i)
    {
        // i must be a valid item index: getSelected reads it at once to scroll that item into
        // view.
        selectedIndex = i;
        elapsedTime = 0;
        
        MenuItem2 currentItem = getSelected();
        scrollToItem(currentItem);
    }
    
    public void scrollToItem(MenuItem2 item)
    {
        if (isItemVisible(item))
            return;
        
        // Items store their top offset and their height, both set by layout.
        // For an item at 40, height 12, view 48 and scrollOffset 0, the result is scrollOffset 4.
        if (item.top < scrollOffset)
            scrollOffset = item.top;
        
        // Tested after the top case, so an item taller than the view ends with its bottom edge
        // aligned to the view's bottom.
        if (item.top + item.height >= scrollOffset + viewHeight)
            scrollOffset = item.top + item.height - viewHeight;
    }
    
    public boolean isItemVisible(MenuItem2 item)
    {
        // Only a fully shown item counts; a partly visible one returns false.
        return item.top >= scrollOffset && item.top + item.height <= scrollOffset + viewHeight;
    }
    
    public boolean hasScrollUp()
    {
        return scrollOffset > 0;
    }

    public boolean hasScrollDown()
    {
        // True while content remains below the view's bottom edge.
        return scrollOffset + viewHeight < contentHeight;
    }

    public void show()
    {
        elapsedTime = 0;
    	
        hidden = false;
        active = true;

        // Pulls a stale selection back onto the last item; with no items it becomes -1.
        if (selectedIndex > items.size() - 1)
            selectedIndex = items.size() - 1;
        
        layout();

        controller.onEnter(this);  
        
        // Re-showing a menu moves it to the end of the list instead of adding it twice.
        int idx = openMenus.indexOf(this);
        if (idx >= 0)
        	openMenus.removeElementAt(idx);
        
        openMenus.addElement(this);
    }
    
	public void hide()
	{
		// The menu stays in the open list, still updated and drawn, until updateAll sees the
		// handler report it done.
		controller.onExit(this);
		hidden = true;
	}
    
	static public void resetAll()
	{
		// Drops every open menu without calling onExit.
		for (int i = 0, size = openMenus.size(); i < size; i++)
		{
			Tile openMenu = (Tile)openMenus.elementAt(i);
				
			openMenu.hidden = false;
			openMenu.active = false;
		}
		
		openMenus.removeAllElements();
	}
	
	static public void updateAll(long delta)
    {        
		elapsedTime += delta;
		
		// Each handler gets the delta; a hidden menu whose closing is reported finished is reset
		// and removed, and i and size step back so the next menu is not skipped.
		for (int i = 0, size = openMenus.size(); i < size; i++)
		{
			Tile openMenu = (Tile)openMenus.elementAt(i);
			
			openMenu.timer += delta;

			openMenu.controller.setTime(openMenu, delta);
			
			// as menus are closing, check when they're done
			if (openMenu.hidden && openMenu.controller.isDone(openMenu))
			{
				openMenu.hidden = false;
				openMenu.active = false;
				
				openMenus.removeElementAt(i);
				i--;
				size--;
			}
		}  
    }

	static public void drawAll(Graphics g)
    {
		// Menus render in list order, so the most recently shown one renders last.
		synchronized (openMenus) 
		{
			for (int i = 0, size = openMenus.size(); i < size; i++)
			{
				Tile openMenu = (Tile)openMenus.elementAt(i);
				openMenu.controller.render(g, openMenu);
			}
		}
	}

	public boolean hasSelection()
	{
		// True when the current key press acts on the selected item, exactly as handleKeys(false).
		return handleKeys(false);
	}
	
	public boolean handleKeys(boolean onlySelected)
    {
        // handle input events: moving menu cursor, calling focus/execute events, scrolling the menu
        if (!hidden)
        {
            // Modal menus never report a selection; they only scroll, and only when content
            // overflows the view.
            if (modal)
            {
            	if (contentHeight > viewHeight)
            	{
                    // Keys 2 and 3 scroll by controller.getLineHeight(); keys 0 and 1 scroll by a full
                    // view height.
                    if (KeyInput.isPressed(2) || KeyInput.isPressed(0))
                        scrollBy(KeyInput.isPressed(2) ? -controller.getLineHeight() : -viewHeight);
                    else    
                        if (KeyInput.isPressed(3) || KeyInput.isPressed(1))
                            scrollBy(KeyInput.isPressed(3) ? controller.getLineHeight() : viewHeight);
            	}
            }
            else // not modal
            {
            	// Covers create's -1 and an empty item list.
            	if (selectedIndex < 0 || selectedIndex >= items.size()) return false;

            	// Key groups are tested in order, 4 or 9, then 2, 3, 0 and 1, and only the first
            	// pressed one runs. Moves wrap: with 3 items, key 2 at index 0 gives (0 + 3 - 1) %
            	// 3 = 2.
            	if (KeyInput.isPressed(4) || KeyInput.isPressed(9))
                {
                    if (getSelected().canAct(onlySelected))
                        return true;
                }
                else if (KeyInput.isPressed(2))
                    setSelectedIndex((selectedIndex + items.size() - 1) % items.size());
                else if (KeyInput.isPressed(3))
                    setSelectedIndex((selectedIndex + 1) % items.size());
                else if (KeyInput.isPressed(0))
                {
                    elapsedTime = 0;
                    if (getSelected().decrement())
                        return true;
                }
                else if (KeyInput.isPressed(1))
                {
                    elapsedTime = 0;
                    if (getSelected().increment())
                        return true;
                }
            }
        }
        
        return false;
    }
    
    private void scrollBy(int offset)
    {
    	elapsedTime = 0;
        // Snaps to either end when within half a step of it. With getLineHeight 16, scrolling from 20
        // by -16 reaches 4, which is within 8, so it becomes 0.
        scrollOffset += offset;
        // up arrow
        if (offset < 0 && scrollOffset <= controller.getLineHeight() / 2) 
            scrollOffset = 0;
        // down arrow
        if (offset > 0 && scrollOffset + viewHeight >= contentHeight - controller.getLineHeight() / 2)
            scrollOffset = contentHeight - viewHeight;
    }

	public void layout()
    {
    	// A fixed rectangle with an anchor is placed before measuring, since its width is already
    	// known.
    	if (alignment != 0 && sizeFixed)
            layoutHorizontal();
        
    	contentHeight = 0;
    	// The title's width is the starting minimum, so an auto-sized menu is never narrower than
    	// its title plus padding.
    	contentWidth = controller.getTitleWidth(this);
        
        for (int i = 0; i < getItemCount(); i++)
        {
            MenuItem2 item = getItem(i);
    
            // Kind 3 text is wrapped once to the inner width; clearing label stops later layouts
            // from wrapping again, and values keeps the lines.
            if (item.kind == 3 && item.label != null)
            {
                // word wrapping
                Vector labels = controller.splitText(item.label, width - (controller.getPaddingLeft(this) + controller.getPaddingRight(this)));
                
                int size = labels.size();
                String[] values = new String[size];
    
                for (int j = 0; j < size; j++)
                    values[j] = (String)labels.elementAt(j);
    
                item.values = values;
                item.label = null;
            }
            
            // Items stack with no gap: each top is the sum of the heights before it.
            item.top = contentHeight; 
            item.height = controller.getItemHeight(item);
            
            contentHeight += item.height;
            
            // minimum width autosizing
            if (!sizeFixed)
            {
            	int itemWidth = controller.getItemWidth(item);
            	
            	if (itemWidth > contentWidth)
            		contentWidth = itemWidth;
            }
        }
        
        if (alignment != 0)
        {
        	if (!sizeFixed)
	        {
	        	width = Math.max(contentWidth + controller.getPaddingLeft(this) + controller.getPaddingRight(this), minWidth);
    	    	layoutHorizontal();
        	}
        	
        	// With an anchor, height always follows the content, even for a fixed rectangle, and
        	// layoutVertical may then clip it to the bounds.
        	height = contentHeight + controller.getPaddingTop(this) + controller.getPaddingBottom(this);
        	layoutVertical();
   		}
        
        // Uses the final height, after any clipping by layoutVertical.
        viewHeight = height - (controller.getPaddingTop(this) + controller.getPaddingBottom(this));
        
        // A modal menu that overflows by at most getLineHeight() / 4 is treated as fitting and does not
        // scroll.
        if (modal && contentHeight > viewHeight && contentHeight - (controller.getLineHeight() / 4) <= viewHeight)
        	contentHeight = viewHeight;
        
        // handle content smaller/larger than viewport
        if (contentHeight > viewHeight && contentHeight - scrollOffset < viewHeight)
            scrollOffset = contentHeight - viewHeight;
        
        // Content that fits never scrolls.
        if (contentHeight <= viewHeight)
            scrollOffset = 0;
        
        // paddingY 16, the default, keeps items at the top; 2 centres them, and any other value
        // pushes them to the bottom. With viewHeight 100 and contentHeight 60, centring adds 20 to
        // each top.
        if (contentHeight < viewHeight && paddingY != 16)
        {
            // apply top padding by adjusting lines
            int padding = paddingY == 2 ? (viewHeight - contentHeight) / 2 : viewHeight - contentHeight;
            
            for (int i = 0; i < getItemCount(); i++)
                getItem(i).top += padding;
        }
    }
    
    private void layoutHorizontal()
    {
    	// Bit 4 puts the left edge at anchorX, bit 1 centres on it, bit 8 puts the right edge
    	// there; with none set, left keeps its value.
    	if ((alignment & 4) != 0)
            left = anchorX;
        else
        if ((alignment & 1) != 0)
            left = anchorX - width / 2;
        else
        if ((alignment & 8) != 0)
            left = anchorX - width;
        
        // Clamped to the inclusive bounds, shrinking width to the whole span only when it cannot
        // fit. A 100-wide menu centred on 150 starts at 100, overruns 175 and moves to 76.
        if (left < boundLeft)
        {
            left = boundLeft;
            if (left + width > boundRight)
                width = boundRight - boundLeft + 1;
        }
        else 
        if (left + width > boundRight)
        {
            left = boundRight - width + 1;
            if (left < boundLeft)
            {
                left = boundLeft;
                width = boundRight - boundLeft + 1;
            }
        }
    }

    private void layoutVertical()
    {
    	// Same scheme vertically: bit 0x10 puts the top at anchorY, 2 centres, 0x20 puts the
    	// bottom there; the clamp matches layoutHorizontal, over 220 pixels with the default
    	// bounds.
    	if ((alignment & 0x10) != 0)
            top = anchorY;
        else
        if ((alignment & 2) != 0)
            top = anchorY - height / 2;
        else
        if ((alignment & 0x20) != 0)
            top = anchorY - height;
        
        if (top < boundTop)
        {
            top = boundTop;
            if (top + height > boundBottom)
                height = boundBottom - boundTop + 1;
        }
        else 
        if (top + height > boundBottom)
        {
            top = boundBottom - height + 1;
            if (top < boundTop)
            {
                top = boundTop;
                height = boundBottom - boundTop + 1;
            }
        }
    }
}
