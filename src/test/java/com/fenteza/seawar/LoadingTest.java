package com.fenteza.seawar;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the splash loads every resource step by step and ends on the title screen. */
public class LoadingTest {

    @Test
    public void loadingRunsToTheTitle() throws Exception {
        Game.startBehindTrial();
        assertTrue(Game.screen.isFinished());
    }
}
