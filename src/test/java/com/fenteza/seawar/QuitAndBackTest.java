package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 14: back to the map (1, 27), back to the title (28) and quit (4). */
public class QuitAndBackTest {

    @Test
    public void backOptionsReturnAndQuitDestroysTheMidlet() throws Exception {
        play();
        press(Canvas.KEY_NUM6, SELECT, DOWN, DOWN, DOWN, SELECT);    // the empty tile's menu: back to the map
        assertEquals(GameCanvas.STATE_MAP_SELECT, screen.phase);
        assertFalse(screen.isMenuShown());
        press(Canvas.KEY_NUM4, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN);    // the carrier's menu: back
        assertEquals(27, screen.currentMenu().getSelectedItem());
        press(SELECT);
        assertEquals(GameCanvas.STATE_MAP_SELECT, screen.phase);
        assertFalse(screen.isMenuShown());

        press(Canvas.KEY_NUM6, SELECT, DOWN, DOWN, SELECT);    // back to the title
        waitFor(GameCanvas.STATE_PRESS_START);
        press(Canvas.KEY_NUM1, DOWN, DOWN, SELECT);    // quit
        waitUntil(() -> get(midlet, "canvas") == null);
    }
}
