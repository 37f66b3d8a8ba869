/*
 * Starts the intro from the title menu, checks that its page scrolls upward at cell (4,8), that
 * select cuts it short, and that the first player turn opens at (5,20).
 */
package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: the intro pages scroll at their cells, select skips one, and then the player's turn starts. */
public class IntroTest {

    @Test
    public void introScrollsEachPageAtItsCellThenStartsThePlayerTurn() throws Exception {
        startBehindTrial();
        press(Canvas.KEY_NUM1, SELECT);
        waitFor(GameCanvas.STATE_INTRO);
        assertArrayEquals(new int[] {4, 8}, cursor());
        int top = (Integer) get(screen, "animY");
        Thread.sleep(100);
        assertTrue((Integer) get(screen, "animY") < top);

        press(SELECT);
        // The event thread may already have moved on, so a skip phase, a page scrolled above the
        // top or the next frame all count.
        assertTrue(screen.phase == GameCanvas.STATE_INTRO_SKIP || (Integer) get(screen, "animY") < 0
                || (Integer) get(screen, "animFrame") == 1);
        waitFor(GameCanvas.STATE_MAP_SELECT);
        assertArrayEquals(new int[] {5, 20}, cursor());
        assertEquals(1, unit(5).movesLeft);
    }
}
