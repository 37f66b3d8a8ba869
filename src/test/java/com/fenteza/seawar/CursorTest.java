/*
 * Walks the map cursor through its eight key moves, checks the item select preselects on three
 * tiles, then drives the cursor against the top edge.
 */
package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the map cursor, the view and what select opens on a tile. */
public class CursorTest {

    @Test
    public void cursorMovesInEightDirectionsAndSelectOpensTheTilesMenu() throws Exception {
        play();
        // Rows are key, column, row from (5,20): UP moves to (6,19), LEFT and RIGHT change only
        // the row, 2 and 8 step two rows.
        int[][] steps = {{UP, 6, 19}, {DOWN, 5, 20}, {LEFT, 5, 19}, {RIGHT, 5, 20},
                {Canvas.KEY_NUM2, 5, 18}, {Canvas.KEY_NUM8, 5, 20}, {Canvas.KEY_NUM4, 4, 20}, {Canvas.KEY_NUM6, 5, 20}};
        for (int[] step : steps) {
            press(step[0]);
            assertArrayEquals(new int[] {step[1], step[2]}, cursor());
        }
        press(SELECT);
        assertEquals(9, screen.currentMenu().getSelectedItem());
        press(BACK, Canvas.KEY_NUM4, SELECT);
        assertEquals(36, screen.currentMenu().getSelectedItem());
        press(BACK, Canvas.KEY_NUM2, Canvas.KEY_NUM2, SELECT);
        assertEquals("部队选择", screen.currentMenu().getTitle());
        press(DOWN, SELECT);
        assertSame(unit(9), get(screen, "currentUnit"));
        assertEquals(9, screen.currentMenu().getSelectedItem());

        press(BACK);
        // Ten two-row steps from row 16 would pass row 0; the cursor stops at row 2 and the view
        // scrolls.
        for (int i = 0; i < 10; i++) {
            press(Canvas.KEY_NUM2);
        }
        assertArrayEquals(new int[] {4, 2}, cursor());
        assertEquals(9, get(screen, "viewY"));
    }
}
