/*
 * Runnable that shows an error alert on the given Display, with StringTable entry 31 as its
 * message. The alert never times out, and its commands go to an ExitCommandListener built around
 * this object, which getOwner links back to the midlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class ErrorAlert implements Runnable {

    private final Display dDisplay;

    private final MainMidlet fAppOwner;

    ErrorAlert(MainMidlet app, Display display) {
        fAppOwner = app;
        dDisplay = display;
    }

    public void run() {
        String errorText = StringTable.get(31);
        Alert errorAlert = new Alert("Error", errorText, null, AlertType.ERROR);

        // The alert stays until dismissed.
        errorAlert.setTimeout(Alert.FOREVER);
        dDisplay.setCurrent(errorAlert);
        errorAlert.setCommandListener(new ExitCommandListener(this));
    }

    // Gives the alert's listener access to the midlet
    static MainMidlet getOwner(ErrorAlert alert) {
        return alert.fAppOwner;
    }
}
