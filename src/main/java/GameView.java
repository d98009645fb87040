/*
 * Runs a full-screen MIDP canvas as a state machine of screens: startup loading, a volume prompt,
 * a title screen, main menu, settings, play, and two text pages. Play has its own sub screens for
 * pause, settings and text. tick advances timers and runs the staged startup load. update sends
 * key input first to any pending dialog and then to the active screen, and paint draws the active
 * screen, then any message, then the shared tiles. All state is static and reaches the drawing
 * helpers through currentGraphics, which is set only while paint runs. setScreen and setSubScreen
 * call the matching leave method before entering a state, and leaving play writes settings and the
 * saved game to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameView extends GameCanvas {
    /**
     * Set only for the duration of paint and read by the static draw helpers; a non-null value
     * makes a nested paint return without drawing.
     */
    public static Graphics currentGraphics;
    /**
     * When true, paint returns after the size and loading checks without drawing a screen.
     */
    public static boolean paintBlocked = false;
    /**
     * Time since startTime, refreshed at the start of each tick.
     */
    public static long frameTime = 0L;
    public static long startTime = 0L;
    /**
     * Elapsed time per tick, added to the animation and tile timers; it is only read in this
     * class.
     */
    public static int frameDelta;
    /**
     * True while a staged load runs; paint then draws only the progress bar and update ignores
     * screen input, though pending dialogs still take keys.
     */
    public static boolean loading = true;
    public static BitmapFont fontBase = null;
    public static ItemPainter uiStyle = null;
    /**
     * Default info address; the constructor can replace it and append to it from application
     * properties.
     */
    public static String infoUrl = "http://r.example/i/?p=ddf5&v=1.0.1&c=xyz&g=D500&j=1";
    public static int cutsceneBarHeight = 16;
    public static GameScreen game = null;
    /**
     * Height of icon 4 plus two pixels, the soft-key row kept free below the message box.
     */
    public static int iconHeight;
    /**
     * Takes the values 0, 1 or 2, derived from animPhase in tick.
     */
    public static int blinkPhase = 0;
    public static BitmapFont fontDark = null;
    public static BitmapFont fontLight = null;
    public static boolean walkAssist;
    /**
     * Filled by loadGuiImages; the paint code indexes it directly with icons 4 and 7, so those
     * must exist.
     */
    public static Image[]  guiIcons = new Image[8];
    /**
     * Top-level screen code: 0 startup load, 1 volume prompt, 2 title, 3 main menu, 4 settings, 5
     * play, 6 and 7 text pages; -1 until the constructor sets 0.
     */
    private static int        screenState = -1;
    /**
     * Sub screen within play: 0 plain play, 1 pause menu, 2 settings, 3 text page, -1 once play is
     * left.
     */
    private static int        subState = -1;
    /**
     * Divisor for the loading bar; it starts at 1 and the callers here set it to 16 or 8.
     */
    private static int        progressMax = 1;
    protected static int      progress = 0;
    /**
     * Tells setScreen(5) whether to restore the saved game or start a new one.
     */
    protected static boolean  restoreRequested = false;
    /**
     * Each of these three flags marks a dialog whose message is on screen; update clears the flag
     * and the message together.
     */
    private static boolean    pauseNoticePending = false;
    private static boolean    exitPending = false;
    private static boolean    restartPending = false;
    /**
     * Wrapped lines of the shown message, or null when there is none; a non-null value hides menus
     * and tiles in paint and takes key input in update before the active screen.
     */
    private static String[]   messageLines = null;
    /**
     * Wrap width set by showMessage, two thirds of the screen width.
     */
    private static int        messageWidth = 0;
    /**
     * Logical screen size and its center; applySizeChange replaces these defaults when the canvas
     * size changes.
     */
    public static int         screenWidth = 176;
    public static int         screenHeight = 220;
    public static int         centerX = 88;
    public static int         centerY = 110;
    /**
     * Size reported by sizeChanged and not yet applied; a nonzero height makes the next paint
     * apply it.
     */
    public static int         pendingWidth = 0;
    public static int         pendingHeight = 0;
    /**
     * Title artwork: index 0 is drawn at the top, 2 is anchored to the bottom edge and 1 sits just
     * above it; null during play or when the pack could not be read.
     */
    public static Image[]     titleImages = null;
    public static Image       transparency;
    private static MIDlet     midlet;
    /**
     * Time spent on the title screen, reset on entering it; it drives the blinking prompt.
     */
    private static long       animTime;
    /**
     * Wraps at 1000, so blinkPhase repeats every 1000 units of frameDelta.
     */
    private static int        animPhase = 0;
    /**
     * Whether the record holds a saved game; it controls the continue entry and the restart
     * confirmation.
     */
    private static boolean    hasSave = false;
    private static Tile       mainMenu;
    private static MenuItem2  newGameItem;
    private static MenuItem2  continueItem;
    private static MenuItem2  creditsItem;
    private static MenuItem2  settingsItem;
    private static MenuItem2  aboutItem;
    private static MenuItem2  exitItem;
    private static Tile       settingsMenu;
    private static MenuItem2  walkAssistItem;
    private static MenuItem2  volumeItem;
    private static MenuItem2  vibrationItem;
    private static Tile       pauseMenu;
    private static Tile       messageBox;

    public GameView(MIDlet parent) {
        // GameCanvas(false) keeps normal key events, so keyPressed and keyReleased reach KeyInput.
        super(false);
        midlet = parent;
        setFullScreenMode(true);
        // The descriptor's info URL replaces the default, and a second property, if present, adds
        // one more query parameter.
        String infoProp = parent.getAppProperty("MIDlet-Info-URL");
        if (null != infoProp) {
            infoUrl = infoProp + "&j=1";
        }
        String affiliate = parent.getAppProperty("XozAffiliate");
        if (null != affiliate) {
            infoUrl = infoUrl + "&a=" + affiliate;
        }
        startTime = System.currentTimeMillis();

        KeyInput.setCanvas(this);
        // Locale strings load before setScreen because drawLoading and the menus read StringTable;
        // a failure becomes an AppError carrying the cause message.
        try {
            StringTable.load(StringTable.localeCode);
        }
        catch (Throwable ex) {
            throw new AppError("Error while loading locale file: " + ex.getMessage());
        }
        // Enters state 0. leaveScreen has nothing to hide, the title images load, and the next
        // tick runs the startup load.
        setScreen(0);
    }

    /**
     * Builds three fonts from the same glyph data: the base font, plus two whose images are
     * decoded from the same PNG bytes with different trailing arguments. The two variants go to
     * the base font as an array, light first.
     */
    private static void loadFonts() {
        fontBase = new BitmapFont("/font");
        byte[] data = ImageTools.readResource("/font.png");
        Image red = ImageTools.decodeImage(data, 0, data.length, 0, 0, -100, -100);
        fontDark = new BitmapFont("/font", red);
        fontLight = new BitmapFont("/font", ImageTools.decodeImage(data, 0, data.length, 0, -57, -28, -14));
        fontBase.setFallbacks(new BitmapFont[] {fontLight, fontDark});
    }

    /**
     * iconHeight reads icon 4, so a pack with fewer than five images fails here, and tick reports
     * that as a gui image error.
     */
    private static void loadGuiImages() throws IOException {
        guiIcons = ImageTools.loadImageArray("/gui_icons.xpak");
        iconHeight = (guiIcons[4].getHeight() + 2);
        transparency = Image.createImage("/transparency.png");
    }

    /**
     * Must run after loadFonts and loadGuiImages, since the style and the message box height use
     * their results; it ends by syncing item indexes through refreshMenuState.
     */
    private static void createMenus() {
        uiStyle = new ItemPainter(fontBase, fontDark, guiIcons);
        // Static layout values, set before any Tile is built here.
        Tile.gapX = 1;
        Tile.defaultPaddingY = 2;
        mainMenu = new Tile(null, centerX, centerY, 3, uiStyle);
        newGameItem = MenuItem2.createLabelItem(StringTable.get(5));
        continueItem = MenuItem2.createLabelItem(StringTable.get(6));
        creditsItem = MenuItem2.createLabelItem(StringTable.get(7));
        settingsItem = MenuItem2.createLabelItem(StringTable.get(8));
        aboutItem = MenuItem2.createLabelItem(StringTable.get(9));
        exitItem = MenuItem2.createLabelItem(StringTable.get(11));
        settingsMenu = new Tile(null, centerX, centerY, 3, uiStyle);
        walkAssistItem = MenuItem2.createOptionLabelItem(StringTable.get(12), StringTable.getArray(1));
        settingsMenu.addItem(walkAssistItem);
        // The option index is used directly as the volume, so a range of 2 gets two labels and any
        // other range gets four.
        String[] volumes;
        if (SoundManager.getVolumeRange() == 2) {
            volumes = new String[]{StringTable.get(13), StringTable.getArray(1)[0]};
        } else {
            volumes = new String[]{StringTable.get(13), StringTable.get(14), StringTable.get(15), StringTable.get(16)};
        }
        volumeItem = MenuItem2.createOptionLabelItem(StringTable.get(17), volumes);
        settingsMenu.addItem(volumeItem);
        vibrationItem = MenuItem2.createOptionLabelItem(StringTable.get(18), StringTable.getArray(1));
        settingsMenu.addItem(vibrationItem);
        // The pause menu reuses the credits, settings and exit items of the main menu, so update
        // compares selections against those shared objects.
        pauseMenu = new Tile(null, centerX, centerY, 3, uiStyle);
        pauseMenu.addItem(creditsItem);
        pauseMenu.addItem(settingsItem);
        pauseMenu.addItem(exitItem);
        // Fills the screen with a 2-pixel margin and leaves iconHeight at the bottom for the
        // soft-key icons.
        messageBox = Tile.create(null, 2, 2, screenWidth - 4, screenHeight - iconHeight - 4, uiStyle);
        refreshMenuState();
    }

    /**
     * Input handling for one frame. Pending dialogs are checked first, in order pause notice, exit,
     * restart, then any plain message, so a dialog always takes the keys before the current screen
     * does.
     */
    public void update() {
        KeyInput.enableRepeat();
        if (pauseNoticePending) {
            if (KeyInput.anyPressed()) {
                clearMessage();
                pauseNoticePending = false;
                SoundManager.setMuted(false);
            }
        } else if (exitPending) {
            // Key 9 or 4 accepts and leaves play for the main menu, which saves through
            // leaveScreen; key 10 dismisses the dialog and stays in play.
            if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                exitPending = false;
                clearMessage();
                setScreen(3);
            } else if (KeyInput.isPressed(10)) {
                exitPending = false;
                clearMessage();
            }
        } else if (restartPending) {
            if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                // Accepting starts a fresh game over the existing save; restoreRequested is
                // cleared so setScreen(5) calls startGame.
                restartPending = false;
                clearMessage();
                restoreRequested = false;
                setScreen(5);
            } else if (KeyInput.isPressed(10)) {
                restartPending = false;
                clearMessage();
            }
        } else if (null != messageLines && KeyInput.anyPressed()) {
            clearMessage();
        } else if (!loading) {
            switch (screenState) {
                case 1:
                    // Key 10 sets volume 0 before the title. Keys 4 and 9 keep the current volume
                    // or, if it is 0, set half the range, for example 2 for a range of 4.
                    if (KeyInput.isPressed(10)) {
                        SoundManager.setVolume(0);
                        setScreen(2);
                    } else if (KeyInput.isPressed(4) || KeyInput.isPressed(9)) {
                        if (SoundManager.getVolume() == 0) {
                            SoundManager.setVolume(SoundManager.getVolumeRange() / 2);
                        }
                        setScreen(2);
                    }
                    break;
                case 2:
                    if (KeyInput.anyPressed()) {
                        setScreen(3);
                    }
                    break;
                case 3:
                    if (mainMenu.hasSelection()) {
                        MenuItem2 item = mainMenu.getSelected();
                        if (item.equals(continueItem)) {
                            restoreRequested = true;
                            setScreen(5);
                        }
                        if (item == newGameItem) {
                            // With a save present, a new game first needs confirmation in the
                            // restart dialog.
                            if (hasSave) {
                                confirmRestart();
                            } else {
                                restoreRequested = false;
                                setScreen(5);
                            }
                        } else if (item == settingsItem) {
                            setScreen(4);
                        } else if (item == creditsItem) {
                            setScreen(6);
                        } else if (item == aboutItem) {
                            setScreen(7);
                        } else if (item == exitItem) {
                            MainMidlet.requestExit();
                        }
                    }
                    break;
                case 4:
                    // Key 10 backs out to the main menu; settings changes apply at once but are
                    // stored only when saveSettings runs.
                    if (KeyInput.isPressed(10)) {
                        setScreen(3);
                    } else if (settingsMenu.hasSelection()) {
                        handleSettingsSelection();
                    }
                    break;
                case 5:
                    switch (subState) {
                        case 1:
                            // Key 10 in the pause menu returns to plain play; in settings and the
                            // text page it steps back to the pause menu.
                            if (KeyInput.isPressed(10)) {
                                setSubScreen(0);
                            } else if (pauseMenu.hasSelection()) {
                                MenuItem2 item = pauseMenu.getSelected();
                                if (item.equals(creditsItem)) {
                                    setSubScreen(3);
                                } else if (item.equals(settingsItem)) {
                                    setSubScreen(2);
                                } else if (item.equals(exitItem)) {
                                    confirmExit();
                                }
                            }
                            break;
                        case 2:
                            if (KeyInput.isPressed(10)) {
                                setSubScreen(1);
                            } else if (settingsMenu.hasSelection()) {
                                handleSettingsSelection();
                            }
                            break;
                        case 3:
                            if (KeyInput.isPressed(10)) {
                                setSubScreen(1);
                            } else {
                                // lets the text box process scrolling; no selection is handled
                                messageBox.hasSelection();
                            }
                            break;
                        default:
                            // With no sub screen open, input goes to the game.
                            game.handleInput();
                    }
                    break;
                case 6:
                case 7:
                    if (KeyInput.isPressed(10)) {
                        setScreen(3);
                    } else {
                        messageBox.hasSelection();
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after every branch above has read this frame's key state.
        KeyInput.tick();
    }

    /**
     * Walk assist flips on each selection rather than reading the item index; volume takes the
     * index as its level, and vibration is on for index 0.
     */
    private void handleSettingsSelection() {
        MenuItem2 item = settingsMenu.getSelected();
        if (item.equals(walkAssistItem)) {
            walkAssist = !walkAssist;
        } else if (item.equals(volumeItem)) {
            SoundManager.setVolume(volumeItem.index);
        } else if (item.equals(vibrationItem)) {
            SoundManager.setVibrationEnabled(item.index == 0);
        }
    }

    /**
     * Rebuilds the main menu from hasSave and syncs each option index to the current settings;
     * index 0 means on for the walk assist and vibration toggles.
     */
    private static void refreshMenuState() {
        // Clearing first keeps entries from repeating across rebuilds; continue is listed first,
        // and only when hasSave is set.
        mainMenu.clear();
        if (hasSave) {
            mainMenu.addItem(continueItem);
        }
        mainMenu.addItem(newGameItem);
        mainMenu.addItem(creditsItem);
        mainMenu.addItem(settingsItem);
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(exitItem);
        volumeItem.index = SoundManager.getVolume();
        vibrationItem.index = SoundManager.isVibrationEnabled() ? 0 : 1;
        walkAssistItem.index = walkAssist ? 0 : 1;
    }

    /**
     * Mutes sound while the canvas is away; resumeAfterHide undoes this.
     */
    public void pauseGame() {
        SoundManager.setMuted(true);
        System.gc();
    }

    /**
     * Shows the pause notice only once and only during play; sound is unmuted again unless that
     * notice is now waiting for a key.
     */
    public void resumeAfterHide() {
        System.gc();
        if (!pauseNoticePending && screenState == 5) {
            pauseNoticePending = true;
            // The joined notice stays until any key, and update unmutes sound then.
            showMessage(StringTable.get(20) + " " + StringTable.get(21));
        }
        if (!pauseNoticePending) {
            SoundManager.setMuted(false);
        }
    }

    public static void openPauseMenuIfIdle() {
        if (isIdle()) {
            setSubScreen(1);
        }
    }

    /**
     * True only in plain play with no message, so openPauseMenuIfIdle never opens the pause menu
     * over a dialog or another sub screen.
     */
    public static boolean isIdle() {
        return subState == 0 && messageLines == null;
    }

    /**
     * Wraps to two thirds of the screen width, 117 pixels at width 176, and copies the Vector into
     * an array; any earlier message is replaced.
     */
    public static void showMessage(String text) {
        messageWidth = screenWidth * 2 / 3;
        Vector lines = fontBase.wrap(text, messageWidth);
        messageLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            messageLines[i] = (String) lines.elementAt(i);
        }
    }

    /**
     * Only clears the text; callers reset any pending dialog flag themselves.
     */
    public static void clearMessage() {
        messageLines = null;
    }

    /**
     * The flag makes update wait for key 9, 4 or 10, and makes drawMessage show icons on both soft
     * keys.
     */
    public static void confirmExit() {
        exitPending = true;
        showMessage(StringTable.get(22));
    }

    public static void confirmRestart() {
        restartPending = true;
        showMessage(StringTable.get(23));
    }

    /**
     * Leaves the current screen, loads or frees the title images, runs the setup for the new
     * state, and records the state last so leaveScreen still sees the old one.
     */
    public static void setScreen(int state) {
        leaveScreen();
        // Play frees the title images. Every other state reloads them if missing and leaves null
        // when the pack cannot be read, which the drawing code checks.
        if (state == 5) {
            ImageTools.untrackImages(titleImages);
            titleImages = null;
            System.gc();
        } else if (titleImages == null) {
            try {
                titleImages = ImageTools.loadImageArray("/title.xpak");
            } catch (Exception ignored) {
                titleImages = null;
            }
        }
        switch (state) {
            case 2:
                System.gc();
                SoundManager.playMusic(0, true);
                animTime = 0;
                break;
            case 3:
                System.gc();
                SoundManager.playMusic(0, true);
                mainMenu.show();
                break;
            case 4:
                settingsMenu.show();
                break;
            case 5:
                System.gc();
                SoundManager.stopMusic();
                Tile.resetAll();
                // Loading runs inside this call and repaints the bar after each step; the game
                // object is built before either restore or a fresh start.
                beginLoading(8);
                game = new GameScreen();
                advanceProgress();
                if (restoreRequested) {
                    // Restore reads the record including game data; with no record it starts a new
                    // game instead.
                    loadSettings(true);
                } else {
                    try {
                        advanceProgress();
                        game.startGame();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                advanceProgress();
                // Sub screen 0 is set before loading ends, so input goes to the game from the
                // first play frame.
                setSubScreen(0);
                endLoading();
                break;
            case 6:
                // The text items added here are removed by leaveScreen, so revisiting the page
                // does not stack copies.
                messageBox.title = null;
                messageBox.addItem(MenuItem2.createTextItem(StringTable.get(24)));
                messageBox.style = 4;
                messageBox.show();
                break;
            case 7:
                messageBox.title = null;
                // Shows the version from the descriptor, then one of two texts depending on
                // whether a further application property is set.
                messageBox.addItem(MenuItem2.createTextItem(StringTable.wrapPair(3, midlet.getAppProperty("MIDlet-Version"))));
                if (null != midlet.getAppProperty("XozNoMobi")) {
                    messageBox.addItem(MenuItem2.createTextItem(StringTable.get(25)));
                } else {
                    messageBox.addItem(MenuItem2.createTextItem(StringTable.get(26)));
                }
                messageBox.style = 4;
                messageBox.show();
                break;
            default:
                break;
        }
        screenState = state;
    }

    /**
     * Undoes only what setScreen set up for the state still held in screenState.
     */
    private static void leaveScreen() {
        switch (screenState) {
            case 3:
                mainMenu.hide();
                break;
            case 4:
                settingsMenu.hide();
                break;
            case 5:
                // Sub screens close first, then settings and the game are saved while the game
                // still exists, and only then is it disposed.
                setSubScreen(-1);
                saveSettings();
                game.dispose();
                break;
            case 6:
            case 7:
                messageBox.hide();
                messageBox.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Follows the same pattern as setScreen for play's sub screens; -1 closes the open one and
     * opens nothing.
     */
    private static void setSubScreen(int state) {
        leaveSubScreen();
        switch (state) {
            case 1:
                pauseMenu.show();
                break;
            case 2:
                settingsMenu.show();
                break;
            case 3:
                messageBox.title = null;
                messageBox.addItem(MenuItem2.createTextItem(StringTable.get(24)));
                messageBox.style = 4;
                messageBox.show();
                break;
            default:
                break;
        }
        subState = state;
    }

    private static void leaveSubScreen() {
        switch (subState) {
            case 1:
                pauseMenu.hide();
                break;
            case 2:
                settingsMenu.hide();
                break;
            case 3:
                messageBox.hide();
                messageBox.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Advances the clocks and tile animation, then does per-state work: state 0 performs the whole
     * startup load in one tick, and state 5 updates the game only after loading ends.
     */
    public void tick() {
        frameTime = System.currentTimeMillis() - startTime;
        Tile.updateAll(frameDelta);
        animPhase = (animPhase + frameDelta) % 1000;
        // cycles 0, 1, 2, 1 within each second
        int step = animPhase / 250;
        blinkPhase = step < 2 ? step : 4 - step;
        switch (screenState) {
            case 0:
                // Sixteen steps: fonts, images, settings, eleven sounds, menus and one final step,
                // so the bar reaches its end.
                beginLoading(16);
                try {
                    advanceProgress();
                    loadFonts();
                }
                catch (Throwable ex) {
                    throw new AppError("Error while loading fonts: " + ex.getMessage());
                }
                try {
                    advanceProgress();
                    loadGuiImages();
                }
                catch (Throwable ex) {
                    throw new AppError("Error while loading gui images: " + ex.getMessage());
                }
                advanceProgress();
                // Reads settings only; the returned flag records whether a saved game exists for
                // the main menu.
                hasSave = loadSettings(false);
                SoundManager.init(midlet, 11, 0);
                for (int i = 0; i < 11; i++) {
                    SoundManager.preload(i);
                    advanceProgress();
                }
                SoundManager.setMode(2);
                try {
                    advanceProgress();
                    createMenus();
                }
                catch (Throwable ex) {
                    throw new AppError("Error while creating menus: " + ex.getMessage());
                }
                advanceProgress();
                // Moves to the volume prompt before loading ends, so the first screen drawn after
                // the bar is state 1.
                setScreen(1);
                endLoading();
                break;
            case 2:
                animTime += frameDelta;
                break;
            case 5:
                if (!loading) {
                    game.update();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies any deferred size change first and draws the progress bar while loading; otherwise
     * it draws the current screen with currentGraphics set, and any Throwable goes to
     * MainMidlet.setError.
     */
    public void paint(Graphics g) {
        if (pendingHeight != 0) {
            applySizeChange();
        }
        if (loading) {
            drawLoading(g);
            return;
        }
        try {
            // Skips a nested or blocked paint, so currentGraphics is not replaced midway.
            if (currentGraphics != null || paintBlocked) {
                return;
            }
            currentGraphics = g;
            switch (screenState) {
                case 1:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, getWidth(), getHeight());
                    if (null != messageLines) {
                        drawMessage(currentGraphics);
                    } else {
                        fontBase.drawString(currentGraphics, StringTable.get(27), centerX, centerY, 3);
                        drawSoftKeyLabels(StringTable.get(28), StringTable.get(29));
                    }
                    break;
                case 2:
                    drawBackground(currentGraphics, true);
                    if (null != messageLines) {
                        drawMessage(currentGraphics);
                    } else {
                        int logoY;
                        if (titleImages == null) {
                            // Without title art the prompt sits at three quarters of the height,
                            // 165 at height 220.
                            logoY = 3 * screenHeight / 4;
                        } else {
                            logoY = screenHeight - titleImages[2].getHeight() - fontLight.height;
                        }
                        Utils.tileImage(currentGraphics, getTransparency(), 0, logoY, screenWidth, fontLight.height);
                        // The prompt shows only while animTime modulo 2000 is above 1000, a blink
                        // with a period of 2000.
                        if (animTime % 2000 > 1000) {
                            fontLight.drawString(currentGraphics, StringTable.get(21), centerX, logoY, 17);
                        }
                    }
                    break;
                case 3:
                    drawBackground(currentGraphics, false);
                    if (null != messageLines) {
                        drawMessage(currentGraphics);
                    } else {
                        drawPanel(mainMenu.width * 5 / 6, mainMenu.height * 5 / 6, mainMenu.width / 3 + mainMenu.style, mainMenu.height / 3 + mainMenu.paddingY);
                        // Left icon 4 appears only when the selected entry's kind is 0.
                        drawSoftKeyIcons(mainMenu.getSelected().kind == 0 ? 4 : -1, -1);
                    }
                    break;
                case 4:
                    drawBackground(currentGraphics, false);
                    if (null != messageLines) {
                        drawMessage(currentGraphics);
                    } else {
                        drawPanel(settingsMenu.width * 5 / 6, settingsMenu.height * 5 / 6, settingsMenu.width / 3 + settingsMenu.style, settingsMenu.height / 3 + settingsMenu.paddingY);
                        drawSoftKeyIcons(settingsMenu.getSelected().kind == 0 ? 4 : -1, 7);
                    }
                    break;
                case 5:
                    if (game != null) {
                        // The game is drawn under any overlay: the message, pause menu, settings
                        // or text page background.
                        game.render(currentGraphics);
                    }
                    if (null != messageLines) {
                        drawMessage(currentGraphics);
                    } else {
                        switch (subState) {
                            case 1:
                                drawPanel(pauseMenu.width * 5 / 6, pauseMenu.height * 5 / 6, pauseMenu.width / 3 + pauseMenu.style, pauseMenu.height / 3 + pauseMenu.paddingY);
                                drawSoftKeyIcons(pauseMenu.getSelected().kind == 0 ? 4 : -1, 7);
                                break;
                            case 2:
                                drawPanel(settingsMenu.width * 5 / 6, settingsMenu.height * 5 / 6, settingsMenu.width / 3 + settingsMenu.style, settingsMenu.height / 3 + settingsMenu.paddingY);
                                drawSoftKeyIcons(settingsMenu.getSelected().kind == 0 ? 4 : -1, 7);
                                break;
                            case 3:
                                currentGraphics.setColor(0);
                                // Leaves the soft-key row uncovered for the icon.
                                currentGraphics.fillRect(0, 0, screenWidth, screenHeight - iconHeight);
                                drawSoftKeyIcons(-1, 7);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 6:
                case 7:
                    if (null != messageLines) {
                        currentGraphics.setColor(0);
                        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawMessage(currentGraphics);
                    } else {
                        currentGraphics.setColor(0);
                        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawSoftKeyIcons(-1, 7);
                    }
                    break;
                default:
                    break;
            }
            // Tiles draw over the screen only when no message is shown, so a message hides open
            // menus.
            if (messageLines == null) {
                Tile.drawAll(currentGraphics);
            }
            currentGraphics = null;
        }
        catch (Throwable ex) {
            MainMidlet.setError(ex);
        }
    }

    /**
     * Fills the area inside a 1-pixel inset with the translucent tile. It then draws a white
     * outline whose edges stop 2 pixels short of each corner, with a single dot at each inner
     * corner for a rounded look. For x 15 and w 146 the top edge runs from 17 to 159.
     */
    public static void drawPanel(int x, int y, int w, int h) {
        Utils.tileImage(currentGraphics, getTransparency(), x + 1, y + 1, w - 1, h - 1);
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.drawLine(x + 2, y, x + w - 2, y);
        currentGraphics.drawLine(x, y + 2, x, y + h - 2);
        currentGraphics.drawLine(x + 2, y + h, x - 2 + w, y + h);
        currentGraphics.drawLine(x + w, y + 2, x + w, y - 2 + h);
        currentGraphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        currentGraphics.drawLine(x - 1 + w, y + 1, x - 1 + w, y + 1);
        currentGraphics.drawLine(x + 1, y - 1 + h, x + 1, y - 1 + h);
        currentGraphics.drawLine(x - 1 + w, y - 1 + h, x - 1 + w, y - 1 + h);
    }

    /**
     * Centers a panel 5/4 as wide as the wrap width and 5/4 of the text height, and starts the
     * text an eighth of a line per line below its top. At 176 by 220 with wrap width 117, the
     * panel is 146 wide at x 15. Three lines of a 10-pixel font give height 37 at y 91, with text
     * from y 94.
     */
    private void drawMessage(Graphics g) {
        int h = messageLines.length * fontBase.height * 5 / 4;
        // Shift binds looser than subtraction, so this is (screenWidth minus the panel width)
        // halved.
        int x = screenWidth - messageWidth * 5 / 4 >> 1;
        int y = screenHeight - h >> 1;
        drawPanel(x, y, messageWidth * 5 / 4, h);
        int itemY = y + messageLines.length * fontBase.height / 8;
        for (int i = 0; i < messageLines.length; i++) {
            fontBase.drawString(g, messageLines[i], centerX, itemY, 17);
            itemY += fontBase.height;
        }
        // Confirmation dialogs show both soft-key icons; plain messages show only the left one.
        if (exitPending || restartPending) {
            drawSoftKeyIcons(4, 7);
        } else {
            drawSoftKeyIcons(4, -1);
        }
    }

    /**
     * Draws the label only once strings and the font exist, since this can run before loadFonts.
     * The bar fills (screenWidth - 20) * progress / progressMax pixels, 39 of 156 at step 4 of 16
     * for width 176.
     */
    private static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (StringTable.isLoaded() && fontBase != null) {
            fontBase.drawString(g, StringTable.get(30), centerX, centerY - 2, 33);
        }
        int pad = 10;
        int barHeight = 10;
        g.setColor(0xFFFFFF);
        g.drawRect(pad, centerY + 2, screenWidth - 2 * pad, barHeight);
        int width = (screenWidth - 2 * pad) * progress / progressMax;
        g.fillRect(pad, centerY + 2, width, barHeight);
    }

    private void drawBackground(Graphics g, boolean border) {
        currentGraphics.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (titleImages != null) {
            currentGraphics.drawImage(titleImages[1], centerX, screenHeight - titleImages[2].getHeight() - titleImages[1].getHeight(), 17);
            currentGraphics.drawImage(titleImages[0], centerX, 0, 17);
            if (border) {
                currentGraphics.drawImage(titleImages[2], centerX, screenHeight, 33);
            }
        }
    }

    /**
     * Anchor 36 is bottom-left and 40 is bottom-right. An icon drops 2 pixels to the screen edge
     * while its key is held, and -1 skips that side.
     */
    public static void drawSoftKeyIcons(int leftIcon, int rightIcon) {
        int leftIdx = leftIcon;
        int rightIdx = rightIcon;
        if (leftIdx != -1) {
            currentGraphics.drawImage(
                    guiIcons[leftIdx],
                    2,
                    KeyInput.isDown(9) ? screenHeight : screenHeight - 2,
                    36);
        }
        if (rightIdx != -1) {
            currentGraphics.drawImage(
                    guiIcons[rightIdx],
                    screenWidth - 2,
                    KeyInput.isDown(10) ? screenHeight : screenHeight - 2,
                    40);
        }
    }

    /**
     * The left label uses fontLight and the right uses fontDark, with the same held-key offset as
     * the icons.
     */
    public static void drawSoftKeyLabels(String left, String right) {
        if (left != null) {
            fontLight.drawString(
                    currentGraphics,
                    left,
                    2,
                    KeyInput.isDown(9) ? screenHeight : screenHeight - 2,
                    36);
        }
        if (right != null) {
            fontDark.drawString(
                    currentGraphics,
                    right,
                    screenWidth - 2,
                    KeyInput.isDown(10) ? screenHeight : screenHeight - 2,
                    40);
        }
    }

    protected void keyPressed(int keyCode) {
        KeyInput.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.onKeyReleased(keyCode);
    }

    /**
     * repaint followed by serviceRepaints draws the bar at once, because the loading work runs
     * synchronously in the calling method.
     */
    public static void beginLoading(int total) {
        progressMax = total;
        progress = 0;
        loading = true;
        MainMidlet.gameCanvas.repaint();
        MainMidlet.gameCanvas.serviceRepaints();
    }

    public static void advanceProgress() {
        progress++;
        MainMidlet.gameCanvas.repaint();
        MainMidlet.gameCanvas.serviceRepaints();
    }

    public static void endLoading() {
        loading = false;
    }

    /**
     * Only records the size; paint applies it before the next frame is drawn.
     */
    protected void sizeChanged(int w, int h) {
        pendingWidth = w;
        pendingHeight = h;
    }

    /**
     * The pending size stays set until the menus exist, so paints during startup keep reapplying
     * it and the menus get centered once createMenus has run. The shift halves the size, giving
     * centers of 88 and 110 at 176 by 220.
     */
    private void applySizeChange() {
        super.sizeChanged(pendingWidth, pendingHeight);
        screenWidth = pendingWidth;
        screenHeight = pendingHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        TileCollider.screenWidth = screenWidth;
        TileCollider.screenHeight = screenHeight;
        if (pauseMenu != null) {
            mainMenu.setCenter(centerX, centerY);
            settingsMenu.setCenter(centerX, centerY);
            pauseMenu.setCenter(centerX, centerY);
            messageBox.setBounds(2, 2, screenWidth - 4, screenHeight - iconHeight - 4);
            pendingWidth = 0;
            pendingHeight = 0;
        }
        if (game != null) {
            game.setViewportSize(screenWidth, screenHeight);
        }
    }

    public static Image getTransparency() {
        return transparency;
    }

    /**
     * Record layout: volume byte, vibration byte (1 on), walk assist flag, saved-game flag, then the
     * game data when that flag is true. loadSettings reads in this same order, so both must change
     * together.
     */
    public static void saveSettings() {
        // Requires a live game, since fadingOut and save are read from it; leaveScreen calls this
        // before dispose.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(SoundManager.getVolume());
            dos.writeByte(SoundManager.isVibrationEnabled() ? 1 : 0);
            dos.writeBoolean(walkAssist);
            // A fading-out game writes no game data, clears hasSave and deletes a second record.
            if (!game.fadingOut) {
                dos.writeBoolean(true);
                game.save(dos);
                hasSave = true;
            } else {
                hasSave = false;
                dos.writeBoolean(false);
                SaveStore.delete("DDF5_REMOVED");
            }
            // A false return from SaveStore.save becomes an AppError, as does any IOException
            // here.
            if (!SaveStore.save("DDF5_SETTINGS", bos.toByteArray())) {
                throw new AppError("error while saving all to record store");
            }
            dos.close();
            // Rebuilds the main menu so the continue entry follows the new hasSave.
            refreshMenuState();
        }
        catch (IOException ex) {
            throw new AppError("saving all to record store failed: " + ex.getMessage());
        }
    }

    /**
     * Returns the saved-game flag from the record, or false when there is no record; any
     * exception, including a record too short to read, becomes an AppError.
     */
    public static boolean loadSettings(boolean loadGame) {
        try {
            byte[] data = SaveStore.load("DDF5_SETTINGS");
            // No record yet: a game request starts a new game, otherwise defaults of vibration on
            // and walk assist on are set.
            if (data == null) {
                if (loadGame) {
                    game.startGame();
                    return false;
                }
                SoundManager.setVibrationEnabled(true);
                walkAssist = true;
                return false;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            byte volume = dis.readByte();
            byte vib = dis.readByte();
            boolean assist = dis.readBoolean();
            boolean saved = dis.readBoolean();
            // Game data follows the four header values, so it is read only after them; in the
            // other branch the header values are applied to the sound and walk assist settings.
            if (saved && loadGame) {
                game.load(dis);
            } else {
                SoundManager.setVolume(volume);
                SoundManager.setVibrationEnabled(vib == 1);
                walkAssist = assist;
            }
            dis.close();
            return saved;
        }
        catch (Exception ex) {
            throw new AppError("loading all from record store failed: " + ex.getMessage());
        }
    }
}
