package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: a launched aircraft lands on its own carrier and is rearmed. */
public class LandTest {

    @Test
    public void aircraftLandsOnItsCarrierAndIsRearmed() throws Exception {
        play();
        Battle fighter = unit(6);
        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM2, SELECT);    // launched to (5,18)
        fighter.ammo[0] = 1;
        // an enemy turn leaves the last unit it weighed here, often one of the player's ships
        set(screen, "movingUnit", unit(8));
        press(SELECT, DOWN, DOWN, SELECT);    // land
        assertEquals(GameCanvas.STATE_LAND, screen.phase);
        press(Canvas.KEY_NUM8, SELECT);
        assertEquals(GameCanvas.STATE_MAP_SELECT, screen.phase);
        assertEquals(2, fighter.status);
        assertTrue(unit(5).hold.contains(fighter));
        assertArrayEquals(new int[] {5, 20, 6}, new int[] {fighter.col, fighter.row, fighter.ammo[0]});
    }
}
