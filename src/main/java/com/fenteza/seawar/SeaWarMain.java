/*
 * Entry point: the constructor gets the display and builds GameCanvas, whose game thread starts at
 * once. startApp sends an install notification, runs a trial-date check on the first start only,
 * and shows the canvas unless that check returns true.
 */
package com.fenteza.seawar;

import com.brabetix.billing.midp.TrialOnDate;
import com.brabetix.instrumentation.midp.InstallNotify;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SeaWarMain extends MIDlet
{
    /**
     * Static, so a resume after pauseApp skips the check.
     */
    private static boolean isMasTrialStarted = false ;
    private GameCanvas canvas = null;
    private Display display;
    public SeaWarMain()
    {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    protected void startApp() throws MIDletStateChangeException
    {

    InstallNotify.sendNotification();

    if (!isMasTrialStarted) {
       isMasTrialStarted = true;
       if (TrialOnDate.expirationOnDate(this)) return;
    }

        startCanvas();
    }

    protected void destroyApp(boolean b) throws MIDletStateChangeException
    {
        display.setCurrent(null);
        notifyDestroyed();

        canvas = null;
    }

    protected void pauseApp()
    {
    }

    protected void startCanvas() throws MIDletStateChangeException
    {
        display.setCurrent(canvas);
    }
}
