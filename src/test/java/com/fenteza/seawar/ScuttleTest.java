package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: a scuttled unit explodes three times and leaves the map. */
public class ScuttleTest {

    @Test
    public void scuttledUnitExplodesAndLeavesTheMap() throws Exception {
        play();
        // to (4,16), the team selector, the destroyer, scuttle
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM4, SELECT, SELECT, DOWN, DOWN, SELECT);
        waitFor(GameCanvas.STATE_SCUTTLE);
        waitFor(GameCanvas.STATE_MAP_SELECT);
        assertEquals(3 * 4 + 1, get(screen, "animFrame"));
        assertEquals(0, unit(8).status);
        press(SELECT);    // only the fighter is left on the tile
        assertSame(unit(9), get(screen, "currentUnit"));
    }
}
