package com.fenteza.seawar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the splash loads every resource step by step and ends on the title screen. */
public class LoadingTest {

    @Test
    public void loadingRunsToTheTitle() throws Exception {
        Game.startBehindTrial();
        assertTrue(Game.screen.isFinished());
        // the loaders read each field in its place: ai rows, unit cells and states, type values, ammo, holds
        assertEquals(5, Game.get(Game.screen, "enemyCount"));
        Battle destroyer = Game.unit(3);
        assertEquals("驱逐舰", destroyer.shipType.name);
        assertArrayEquals(new int[] {3, 13, 2, 1, 40, 3}, new int[] {destroyer.col, destroyer.row,
                destroyer.state, destroyer.side, destroyer.hitPoints, destroyer.shipType.moveRange});
        assertArrayEquals(new int[] {10, 10, 2}, destroyer.ammo);
        assertTrue(Game.unit(5).hold.contains(Game.unit(7)));
    }
}
