package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the store's trial check, which no registry serves. Past MasUrl.MAS_EXPIRATION_DATE
 * it shows MasUrl.DISPLAY_MESSAGE on the MIDlet's display and reports the trial expired.
 */
public class TrialOnDate {

    public static boolean expirationOnDate(MIDlet midlet) {
        if (System.currentTimeMillis() <= MasUrl.MAS_EXPIRATION_DATE) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }
}
