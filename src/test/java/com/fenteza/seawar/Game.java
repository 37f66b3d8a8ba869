package com.fenteza.seawar;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SeaWarMain under MicroEmulator's headless host, as a phone would, and presses keys
 * through the display's event thread, which hands them to GameCanvas.keyPressed.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    static SeaWarMain midlet;
    static GameCanvas canvas;
    static BattleScreen screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet, after ending the game that an earlier test left running. */
    static void start() throws Exception {
        if (midlet != null && get(midlet, "canvas") != null) {
            screen.phase = GameCanvas.STATE_EXIT;
            waitUntil(() -> get(midlet, "canvas") == null);
        }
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

    /** Starts the game from the title menu and waits, after the intro, for the first player turn. */
    static void play() throws Exception {
        startBehindTrial();
        press(SELECT, SELECT);
        waitFor(GameCanvas.STATE_MAP_SELECT);
    }

    /** Presses the keys and returns once the event thread has handled them. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        }
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
    }

    static void waitFor(int phase) throws Exception {
        waitUntil(() -> screen.phase == phase);
    }

    static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
        if (!condition.holds()) {
            throw new AssertionError("still waiting in phase " + screen.phase);
        }
    }

    static Battle unit(int index) throws Exception {
        return ((Battle[]) get(screen, "units"))[index];
    }

    static int[] cursor() throws Exception {
        return new int[] {(Integer) get(screen, "cursorCol"), (Integer) get(screen, "cursorRow")};
    }

    /** Whether the shown range (move, attack, deploy or landing) holds the cell. */
    static boolean inRange(int col, int row) throws Exception {
        return ((Vector) get(screen, "reachableCells")).contains(new Integer(row * 12 + col));
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
