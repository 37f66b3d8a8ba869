package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: the enemy units act in turn, then the cursor walks back and a new player turn starts. */
public class EndTurnTest {

    @Test
    public void enemyTurnActsAndGivesThePlayerANewTurn() throws Exception {
        play();
        Battle fighter = unit(6);
        press(SELECT, DOWN, DOWN, SELECT, SELECT, Canvas.KEY_NUM2, SELECT);    // a launch
        press(Canvas.KEY_NUM6, SELECT, SELECT);    // the empty tile's menu: end turn
        assertEquals(GameCanvas.STATE_ENEMY_WALK, screen.phase);
        waitUntil(() -> (Integer) get(screen, "turnCount") == 2);
        waitFor(GameCanvas.STATE_MAP_SELECT);

        assertEquals(3, unit(0).col);
        assertEquals(1, unit(1).status);
        assertTrue(unit(8).hitPoints < 40);
        assertArrayEquals(new int[] {5, 20}, cursor());
        assertArrayEquals(new int[] {1, 1, 3}, new int[] {fighter.movesLeft, fighter.firesLeft, unit(5).launchesLeft});
    }

    @Test
    public void enemyCarrierLaunchesEveryAircraftInItsHold() throws Exception {
        play();
        unit(4).status = 2;    // the second aircraft goes into the enemy carrier's hold
        unit(0).hold.addElement(unit(4));
        press(Canvas.KEY_NUM6, SELECT, SELECT);    // end turn
        waitUntil(() -> (Integer) get(screen, "turnCount") == 2);

        assertArrayEquals(new int[] {1, 1, 0}, new int[] {unit(1).status, unit(4).status, unit(0).hold.size()});
    }

    @Test
    public void enemyUnitAfterASunkOneIsWalkedToAndMovesFromItsOwnTile() throws Exception {
        play();
        unit(2).status = 0;    // the enemy ship at (6,12) has been sunk
        press(Canvas.KEY_NUM6, SELECT, SELECT);    // end turn
        waitUntil(() -> (Integer) get(screen, "turnCount") == 2);

        assertArrayEquals(new int[] {2, 13}, new int[] {unit(3).col, unit(3).row});
    }
}
