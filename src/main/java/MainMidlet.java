/*
 * Runs the game: startApp creates the GameView and its loop thread once, and later calls only make
 * the canvas current again. While the canvas is shown, each pass of run stores the elapsed
 * milliseconds in GameView.frameDelta, updates and ticks the game, repaints, services sound and
 * waits until at least 20 ms have passed. While the canvas is hidden, the loop pauses the game
 * once and keeps servicing sound. setError and requestExit only set flags, which the loop checks,
 * so errors and exit are handled on the loop thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {
  public static GameView gameCanvas = null;
  private static Display display = null;
  private static Throwable el = null;
  private static boolean exitRequested = false;
  private static boolean paused = false;

  protected void startApp() {
    if (display == null)
      display = Display.getDisplay(this);
    if (gameCanvas == null) {
      try {
        gameCanvas = new GameView(this);
        display.setCurrent(gameCanvas);
        new Thread(this).start();
      }
      catch (Throwable e) {
        showError(e);
        e.printStackTrace();
      }
    }
    else
      display.setCurrent(gameCanvas);
  }

  protected void destroyApp(boolean unconditional) {
    SoundManager.stopMusic();
    SoundManager.update();
    notifyDestroyed();
  }

  protected void pauseApp() {
    notifyPaused();
  }

  public void run() {
    long frameStart = System.currentTimeMillis();
    try {
      while (true) {
        if (gameCanvas.isShown()) {
          Thread.yield();

          GameView.frameDelta = (int)(System.currentTimeMillis() - frameStart);
          frameStart = System.currentTimeMillis();

          // After the canvas was hidden, the delta is forced to 1 so the time spent hidden is not
          // passed on as one long frame; the game is then resumed once.
          if (paused) {
            GameView.frameDelta = 1;
            gameCanvas.resumeAfterHide();
            paused = false;
          }

          // Game logic runs only while GameView.currentGraphics is null, with paintBlocked raised
          // around update and tick.
          if (GameView.currentGraphics == null) {
            GameView.paintBlocked = true;

            gameCanvas.update();
            gameCanvas.tick();

            GameView.paintBlocked = false;
          }
          gameCanvas.repaint();
          gameCanvas.serviceRepaints();

          SoundManager.update();

          // slow down animation ...
          while ((System.currentTimeMillis() - frameStart) < 20)
            Thread.yield();

          // An error handed to setError from any thread is rethrown here as AppError, so the catch
          // below shows the error alert and the loop ends.
          if (el != null)
            throw new AppError(el.getMessage());

          if (exitRequested) {
            destroyApp(false);
            break;
          }
        }
        else {
          Thread.yield();

          // The paused flag makes pauseGame run once per hide rather than on every pass.
          if (!paused) {
            gameCanvas.pauseGame();
            paused = true;
          }

          SoundManager.update();

          if (exitRequested) {
            destroyApp(false);
            break;
          }
        }
      }
    }
    catch (Throwable t) {
      System.out.println("Main.run() midlet error : " + t + " (" + t.getMessage() + ")");
      showError(t);
      t.printStackTrace();
    }
  }

  private void showError(Throwable thwble) {
    Display displ = Display.getDisplay(this);
    displ.callSerially(new ErrorAlert(this, displ));
  }

  public static void requestExit() {
    exitRequested = true;
  }

  public static void setError(Throwable throwable) {
    el = throwable;
    throwable.printStackTrace();
  }

}
