import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages on-screen dialogue messages, multiple-choice prompts and screen effects
 * (Particle.EFFECT_SHAKE / BLINK / RISE). Texts are enqueued, laid out on the
 * current screen, and dismissed by key press.
 *
 */
public class DialogQueue {
	/**
	 * A pixel height limit per message: enqueue compares wrapped line count times
	 * line height against it, and onResize resets it to a quarter of the screen height.
	 */
	private static int maxTextHeight = 55;
	public static boolean skipPending = false;

	private GameScreen owner;

	public DialogText texts;
	protected SpriteSheet style;

	private Vector pendingOptions = null, pendingValues = null;
	public Vector messages = null;
	public Vector effects = null;

	public int textX = 0, textWidth = 0, boxHeight = 0, boxY = 0;
	public boolean minHeightApplied = false;
	public int selectedIndex = 0;
	public int textOffset = 0;

	/**
	 * @param texts the parsed dialogue strings loaded from dialogs.dat
	 * @param style sprite sheet whose cell size sets the minimum box size
	 */

	public DialogQueue(GameScreen owner, DialogText texts, SpriteSheet style) {
		this.owner = owner;
		this.texts = texts;
		this.style = style;
		messages = new Vector();
		pendingOptions = new Vector();
		pendingValues = new Vector();
		effects = new Vector();
	}

	/**
	 * Queues a message together with any pending options. Long texts without
	 * options are split across several messages.
	 * @param text the string to display
	 */

	public void enqueue(String text, Pointer state, int rewardKey) {
		// Captured before adding so that layout runs only when the first message arrives;
		// otherwise the box on screen would be resized for a message that is not yet shown.
		boolean wasEmpty = messages.isEmpty();
		if (pendingOptions.isEmpty()) {
			// Wrap width matches the space left of the style cell plus margins, so the split
			// messages wrap the same way they will be drawn.
			int i = GameView.screenWidth - (4 + style.cellWidth) - 2;
			Vector lines = GameView.fontBase.wrap(text, i);
			if (lines.size() * GameView.fontBase.height > maxTextHeight) {
				StringBuffer buffer = new StringBuffer();
				// Example: with a limit of 55 and a line height of 12, each message holds 4 lines,
				// so 10 wrapped lines become 3 messages (4, 4, 2).
				int linesPerMessage = maxTextHeight / GameView.fontBase.height;
				for (int line = 0; line < lines.size(); ++line) {
					// The buffer check stops an empty first message from being queued at line 0.
					if (line % linesPerMessage == 0 && buffer.length() > 0) {
						MenuEntry entry = new MenuEntry(buffer.toString(), state, pendingOptions, pendingValues, rewardKey);
						messages.addElement(entry);
						buffer.delete(0, buffer.length());
					}

					// Lines are joined with spaces so the renderer can wrap the chunk again.
					buffer.append("" + lines.elementAt(line) + " ");
				}

				if (buffer.length() > 0) {
					MenuEntry entry = new MenuEntry(buffer.toString(), state, pendingOptions, pendingValues, rewardKey);
					messages.addElement(entry);
					buffer.delete(0, buffer.length());
				}
			} else {
				MenuEntry entry = new MenuEntry(text, state, pendingOptions, pendingValues, rewardKey);
				messages.addElement(entry);
			}
		} else {
			// Texts with options are never split, so the choices stay attached to one message; the
			// pending lists are cleared only after the entry has taken them.
			MenuEntry entry = new MenuEntry(text, state, pendingOptions, pendingValues, rewardKey);
			messages.addElement(entry);
			pendingOptions.removeAllElements();
			pendingValues.removeAllElements();
		}

		if (wasEmpty) {
			layout();
		}

		// Every enqueue puts the owner into state 4, even when the message is queued behind
		// others.
		owner.setState(4);
	}

	/**
	 * Adds a multiple-choice option to the message currently being composed.
	 * @param option the label shown for the option
	 * @param script id of the script fired (via the main scriptRunner and
	 *        initScriptRunner) when this option is chosen
	 */

	public void addOption(String option, String script) {
		pendingOptions.addElement(new String(option));
		pendingValues.addElement(new String(script));
	}

	public MenuEntry current() {
		return messages.isEmpty() ? null : (MenuEntry) messages.elementAt(0);
	}

	/**
	 * Dismisses the current message; when it was the last one, switches the
	 * owner to the state stored in that message.
	 */

	private void dismissCurrent() {
		// The state change happens before removal because current() still returns the last message
		// here.
		if (messages.size() - 1 == 0) {
			owner.setState(this.current().style);
			if (skipPending) {
				skipPending = false;
			}
		}

		messages.removeElementAt(0);
		layout();
	}

	/**
	 * Renders the active message box (and any multiple-choice buttons).
	 * @param g graphics context
	 * @param armorA image handed to the message renderer
	 */

	public void draw(Graphics g, Image armorA) {
		if (messages.size() > 0) {
			current().draw(g, armorA, this);
		}
	}

	/**
	 * Polls the keys to move the selection between choices, and to confirm
	 * and dismiss the message.
	 */

	public void handleInput() {
		if (messages.size() > 0) {
			MenuEntry entry = current();
			if (entry.rows.size() > 0) {
				if (KeyInput.isPressed(2)) {
					--selectedIndex;
				}

				if (KeyInput.isPressed(3)) {
					++selectedIndex;
				}

				// In Java the remainder keeps the sign of the dividend, so -1 stays -1 and the
				// next check wraps it to the last row.
				selectedIndex %= entry.rows.size();
				if (selectedIndex < 0) {
					selectedIndex = entry.rows.size() - 1;
				}
			}

			// While skipPending is set only key 22 confirms; otherwise key 9 or key 4 confirm.
			if (skipPending && KeyInput.isPressed(22) || !skipPending && (KeyInput.isPressed(9) || KeyInput.isPressed(4))) {
				String scriptId;
				if (entry.options.size() > 0) {
					scriptId = (String) entry.options.elementAt(selectedIndex);
					// The script is run on initScriptRunner first and then on scriptRunner.
					if (scriptId != null) {
						owner.initScriptRunner.callFunction(scriptId);
						owner.scriptRunner.callFunction(scriptId);
					}
				}

				dismissCurrent();
			}
		}

	}

	/**
	 * Computes the size and position of the active message box from the length
	 * of its title and any choices, so it fits on screen.
	 */

	public void layout() {
		if (!messages.isEmpty()) {
			MenuEntry entry = current();
			this.textX = 4;
			if (entry.rows.isEmpty()) {
				this.textX += style.cellWidth;
			} else {
				// With choices the box width comes from the first GUI icon instead of the style
				// cell.
				this.textX += GameView.guiIcons[1].getWidth();
			}

			this.textWidth = GameView.screenWidth - this.textX - 2;
			if (owner.cutscene) {
				this.boxY = GameView.screenHeight - GameView.cutsceneBarHeight;
			} else {
				this.boxY = GameView.screenHeight - GameView.iconHeight - 2 - 1;
			}

			if (entry.title == null) {
				this.boxHeight = 0;
			} else {
				// Title and rows wrap to textWidth, the space right of the portrait.
				entry.titleLines = GameView.fontBase.wrap(entry.title, this.textWidth);
				this.boxHeight = entry.titleLines.size() * GameView.fontBase.height;
			}

			this.minHeightApplied = false;
			if (entry.rows.isEmpty()) {
				// A box without choices is never shorter than one style cell; minHeightApplied
				// records that the minimum was used.
				if (this.boxHeight < style.cellHeight) {
					this.boxHeight = style.cellHeight;
					this.minHeightApplied = true;
				}
			} else {
				// The 2 added here and the 2 added after the branch pad the choice list above and
				// below.
				this.boxHeight += 2;
				entry.rowLines = new Vector[entry.rows.size()];

				for (int i = 0; i < entry.rows.size(); ++i) {
					entry.rowLines[i] = GameView.fontLight.wrap((String) entry.rows.elementAt(i), this.textWidth);
					this.boxHeight += entry.rowLines[i].size() * GameView.fontBase.height;
				}
			}

			this.boxHeight += 2;
			// A fresh layout always resets the selection to the first choice.
			this.selectedIndex = 0;
		}
	}

	public void clear() {
		messages.removeAllElements();
		pendingOptions.removeAllElements();
		pendingValues.removeAllElements();
		effects.removeAllElements();
	}

	/**
	 * Renders all queued screen-effect particles for {@link Particle#EFFECT_SHAKE},
	 * EFFECT_BLINK and EFFECT_RISE. Particles are removed from the effect list once
	 * {@link Particle#duration} (<0 = permanent) has elapsed.
	 * @param g graphics context
	 * @param map the active map, used to centre and offset the particle text
	 */

	public void drawEffects(Graphics g, GameMap map) {
		int range = 8;

		// Removing an element inside this loop shifts the next one into index i, so that particle
		// is skipped until the next frame.
		for (int i = 0; i < effects.size(); ++i) {
			Particle p = (Particle) effects.elementAt(i);
			int x = p.startX - TileCollider.getScrollX();
			int y = p.startY - TileCollider.getScrollY();
			if (p.effect == Particle.EFFECT_SHAKE) {
				// Randomised jitter
				if (GameView.frameTime - p.stepTime >= p.interval) {
					// Offsets fall in -4..3 when range is 8, and are redrawn once every interval.
					p.offsetX = -(range / 2) + GameScreen.random.nextInt(range);
					p.offsetY = -(range / 2) + GameScreen.random.nextInt(range);
					p.stepTime = GameView.frameTime;
					p.shown = true;
				}

				x += p.offsetX;
				y += p.offsetY;
			} else if (p.effect == Particle.EFFECT_BLINK) {
				// Blink
				if (GameView.frameTime - p.stepTime >= p.interval) {
					if (!p.shown) {
						p.shown = true;
					} else {
						p.shown = false;
					}

					p.stepTime = GameView.frameTime;
				}
			} else if (p.effect == Particle.EFFECT_RISE) {
				// Slow drift upward
				if (GameView.frameTime - p.stepTime >= p.interval) {
					--p.offsetY;
					p.stepTime = GameView.frameTime;
					p.shown = true;
				}

				y += p.offsetY;
			}

			if (p.shown) {
				GameView.fontBase.drawString(g, texts.getText(p.textId), x + map.getTileWidth() / 2, y, 3);
			}

			// A negative duration keeps the particle until clear() is called.
			if (p.duration >= 0L && GameView.frameTime - p.startTime >= p.duration) {
				effects.removeElement(p);
			}
		}

	}

	/**
	 * Recomputes the message height limit from the screen height and
	 * re-lays-out the open message.
	 */

	public void onResize(int newW, int newH) {
		// Example: a 240 pixel high screen gives a 60 pixel limit per message.
		maxTextHeight = GameView.screenHeight / 4;
		layout();
	}
}
