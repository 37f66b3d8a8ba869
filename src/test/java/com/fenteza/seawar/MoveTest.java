package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: a unit turns, then moves within its range; aircraft pick an altitude; the soft key undoes. */
public class MoveTest {

    @Test
    public void unitTurnsMovesWithinRangeAndMayNotMoveTwice() throws Exception {
        play();
        Battle ship = unit(8);
        // to (4,16), the team selector, the destroyer, move
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM4, SELECT, SELECT, SELECT);
        assertEquals(GameCanvas.STATE_MOVE, screen.phase);
        press(RIGHT);
        assertEquals(3, ship.facing);
        assertEquals(16, ship.row);
        press(RIGHT, RIGHT, RIGHT, RIGHT);    // the fourth step is out of range
        assertArrayEquals(new int[] {6, 19}, new int[] {ship.col, ship.row});
        press(SELECT);
        assertEquals(GameCanvas.STATE_MAP_SELECT, screen.phase);
        assertEquals(0, ship.movesLeft);
        press(SELECT, SELECT);    // move again: no moves left
        waitFor(GameCanvas.STATE_MAP_IDLE);

        Battle fighter = unit(9);
        // back to (4,16), move the fighter up two rows, then the soft key puts it back
        press(Canvas.KEY_NUM1, LEFT, LEFT, LEFT, SELECT, SELECT, Canvas.KEY_NUM2, BACK);
        assertArrayEquals(new int[] {4, 16}, new int[] {fighter.col, fighter.row});
        press(SELECT, SELECT, Canvas.KEY_NUM2, SELECT);
        assertEquals(GameCanvas.STATE_ALTITUDE_MENU, screen.phase);
        press(SELECT);    // high altitude
        assertArrayEquals(new int[] {4, 14, 0, 0}, new int[] {fighter.col, fighter.row, fighter.state, fighter.movesLeft});
    }
}
