package com.fenteza.seawar;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SeaWarMain under MicroEmulator's headless host, as a phone would, and presses keys
 * through the display's event thread, which hands them to GameCanvas.keyPressed.
 */
class Game {
    static SeaWarMain midlet;
    static GameCanvas canvas;
    static BattleScreen screen;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", SeaWarMain.class.getName()});
        midlet = (SeaWarMain) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) get(midlet, "canvas");
        screen = (BattleScreen) get(canvas, "gameState");
    }

    /** Starts behind the trial check, as startApp does before it expired, and waits for the title. */
    static void startBehindTrial() throws Exception {
        start();
        midlet.startCanvas();
        waitFor(GameCanvas.STATE_PRESS_START);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(60);
        }
    }

    static void waitFor(int phase) throws Exception {
        for (int i = 0; i < 600 && screen.phase != phase; i++) {
            Thread.sleep(50);
        }
        if (screen.phase != phase) {
            throw new AssertionError("phase " + screen.phase + " instead of " + phase);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
