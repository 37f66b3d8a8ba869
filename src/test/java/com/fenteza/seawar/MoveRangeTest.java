package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The move range: enemies block, own units block only in their own altitude band, ships keep to the sea. */
public class MoveRangeTest {

    @Test
    public void rangeIsBlockedBySideAndBandAndShipsKeepToTheSea() throws Exception {
        play();
        // the carrier launches its fighter to (5,18); then the fighter at (4,16) shows its move range
        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM2, SELECT);
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM4, SELECT, DOWN, SELECT, SELECT);
        assertTrue(inRange(5, 20));     // own carrier, the other band
        assertFalse(inRange(5, 18));    // own fighter, the same band
        assertFalse(inRange(6, 12));    // enemy destroyer
        assertTrue(inRange(5, 15));     // land

        // the destroyer on the same tile
        press(BACK, SELECT, SELECT, SELECT);
        assertTrue(inRange(5, 18));     // own fighter, the other band
        assertFalse(inRange(5, 15));    // land
    }
}
