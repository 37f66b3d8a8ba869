/*
 * Opens the title menu with a key and checks that DOWN and UP move its selection and BACK closes
 * it.
 */
package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: any key on the title opens the title menu: start, help, quit. */
public class TitleMenuTest {

    @Test
    public void titleMenuOffersStartHelpAndQuitAndGoesBack() throws Exception {
        startBehindTrial();
        press(Canvas.KEY_NUM1);
        waitFor(GameCanvas.STATE_TITLE_MENU);
        assertEquals(0, screen.currentMenu().getSelectedItem());
        press(DOWN);
        // getSelectedItem yields item values, not positions: 0, 37 and 4 in menu order.
        assertEquals(37, screen.currentMenu().getSelectedItem());
        press(DOWN);
        assertEquals(4, screen.currentMenu().getSelectedItem());
        press(UP);
        assertEquals(37, screen.currentMenu().getSelectedItem());
        // BACK returns to the title and hides the menu.
        press(BACK);
        waitFor(GameCanvas.STATE_PRESS_START);
        assertFalse(screen.isMenuShown());
    }
}
