package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the carrier launches an aircraft from its hold; the soft key puts it back once. */
public class LaunchTest {

    @Test
    public void launchPlacesTheAircraftAndCancelLeavesTheHoldAsItWas() throws Exception {
        play();
        Battle carrier = unit(5);
        Battle fighter = unit(6);
        press(SELECT, DOWN, DOWN, SELECT);
        assertEquals("飞机选择", screen.currentMenu().getTitle());
        press(SELECT, BACK);    // the fighter, put back
        assertEquals(GameCanvas.STATE_MAP_SELECT, screen.phase);
        assertEquals(2, carrier.hold.size());
        assertEquals(2, fighter.status);

        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM2, SELECT);    // launched to (5,18)
        assertEquals(1, carrier.hold.size());
        assertArrayEquals(new int[] {5, 18, 1}, new int[] {fighter.col, fighter.row, fighter.status});
        assertArrayEquals(new int[] {0, 1, 2}, new int[] {fighter.movesLeft, fighter.firesLeft, carrier.launchesLeft});
    }

    @Test
    public void emptyHoldIsTold() throws Exception {
        play();
        // the fighter to (5,18), the bomber to (4,20), then a third launch
        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM2, SELECT, Canvas.KEY_NUM8);
        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM4, SELECT, Canvas.KEY_NUM6);
        press(SELECT, DOWN, DOWN, SELECT);
        waitFor(GameCanvas.STATE_MAP_IDLE);
        assertEquals(0, unit(5).hold.size());
    }
}
