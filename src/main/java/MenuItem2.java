import javax.microedition.lcdui.Image;

/**
 * A single menu entry: a label, optional icon and a kind (label, option list,
 * numeric slider, or plain text). Items can be enabled or disabled and are
 * created through the factory methods {@link #createLabelItem(String)},
 * {@link #createOptionLabelItem(String, String[])} and
 * {@link #createTextItem(String)}.
 *
 */
public class MenuItem2 {
	public final int kind;
	public boolean enabled = true;
	public Image icon;
	public String label;
	public String[] values;
	public int index;
	public int min;
	public int max;
	public int step;
	public int top;
	public int height;
	
	/**
	 * kind values are 0 for icon or label items, 1 for option lists, 2 for sliders using min, max
	 * and step, and 3 for text.
	 */
	private MenuItem2(int type, String label2) {
		this.kind = type;
		this.label = label2;
	}
	
	public static MenuItem2 createIconItem(Image icon, String label) {
		MenuItem2 item = new MenuItem2(0, label);
		item.icon = icon;
		return item;
	}
	
	public static MenuItem2 createLabelItem(String label) {
		return createIconItem(null, label);
	}
	
	public static MenuItem2 createOptionItem(Image icon, String label, String[] values) {
		MenuItem2 item = new MenuItem2(1, label);
		item.icon = icon;
		item.values = values;
		return item;
	}
	
	public static MenuItem2 createOptionLabelItem(String label, String[] values) {
		return createOptionItem(null, label, values);
	}
	
	public static MenuItem2 createTextItem(String label) {
		return new MenuItem2(3, label);
	}
	
	public void setIndex(int index) {
		if (index != this.index) {
			this.index = index;
			// Only a slider shows its numbers in values; an option list keeps its labels.
			if (this.kind == 2) {
				this.refreshValues();
			}
		}

	}
	
	protected void refreshValues() {
		// Requires values to have at least three slots; the array is changed in place.
		this.values[0] = String.valueOf(this.index);
		this.values[1] = String.valueOf(this.min);
		this.values[2] = String.valueOf(this.max);
	}
	
	protected boolean canAct(boolean force) {
		// Only kinds 0, 3 and 5 can act; force bypasses only the enabled check.
		if (!this.enabled && !force || this.kind != 0 && this.kind != 3 && this.kind != 5) {
			return false;
		} else {
			return true;
		}
	}
	
	protected boolean decrement() {
		boolean canDecrement = false;
		if (this.enabled) {
			if (this.kind == 1) {
				// Option lists wrap around at both ends, while sliders clamp to min and max.
				--this.index;
				if (this.index < 0) {
					this.index = this.values.length - 1;
				}

				canDecrement = true;
			} else if (this.kind == 2) {
				// For a slider this always returns true, even when the value is already at min.
				this.setIndex(Math.max(this.index - this.step, this.min));
				canDecrement = true;
			}
		}

		return canDecrement;
	}
	
	protected boolean increment() {
		boolean canIncrement = false;
		if (this.enabled) {
			if (this.kind == 1) {
				++this.index;
				if (this.index >= this.values.length) {
					this.index = 0;
				}

				canIncrement = true;
			} else if (this.kind == 2) {
				this.setIndex(Math.min(this.index + this.step, this.max));
				canIncrement = true;
			}
		}

		return canIncrement;
	}
}
