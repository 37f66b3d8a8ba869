package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 13: with no enemy unit left, ending the turn shows the game over, and any key quits. */
public class GameOverTest {

    @Test
    public void sideWithoutUnitsEndsTheGame() throws Exception {
        play();
        for (int i = 0; i < 5; i++) {
            unit(i).status = 0;    // every enemy unit destroyed
        }
        press(Canvas.KEY_NUM6, SELECT, SELECT);
        waitFor(GameCanvas.STATE_GAME_OVER_WAIT);
        press(Canvas.KEY_NUM1);
        waitUntil(() -> get(midlet, "canvas") == null);
    }
}
