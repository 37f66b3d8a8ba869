/*
 * Opens help from the title menu and checks the page is wrapped into full 13-character lines with
 * one shorter last line.
 */
package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: the help page, broken into lines of 13 characters; any key goes back to the title. */
public class HelpTest {

    @Test
    public void helpShowsTheTextInLinesOfThirteenAndAnyKeyReturns() throws Exception {
        startBehindTrial();
        // Any key opens the title menu; DOWN moves to help.
        press(Canvas.KEY_NUM1, DOWN, SELECT);
        waitFor(GameCanvas.STATE_HELP_WAIT);
        TextPage help = (TextPage) get(screen, "helpPage");
        int length = 0;
        for (int i = 0; i < help.lineCount - 1; i++) {
            assertEquals(13, help.lines[i].length());
            length += 13;
        }
        length += help.lines[help.lineCount - 1].length();
        assertTrue(help.lines[help.lineCount - 1].length() < 13);
        // Full lines plus a short tail: 40 characters give 3 full lines and one of 1, and 40 / 13
        // + 1 = 4.
        assertEquals(length / 13 + 1, help.lineCount);
        press(Canvas.KEY_NUM1);
        waitFor(GameCanvas.STATE_PRESS_START);
    }
}
