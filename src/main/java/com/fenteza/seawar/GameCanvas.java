/*
 * Runs the game on its own thread: run keeps asking the display to repaint while
 * gameState.repaintNeeded is true, and paint draws whatever gameState.phase names, moving one-shot
 * screens such as the splash, title and notices straight on to their next phase. keyPressed sends
 * keys to the menu overlay when one is shown, and otherwise dispatches them by phase to
 * BattleScreen actions such as cursor moves, unit moves, target searches and confirms. Keys are
 * ignored until loading completes. When phase reaches STATE_EXIT, the loop releases graphics and
 * destroys the midlet.
 */
package com.fenteza.seawar;

import com.fenteza.sprite.BufferedCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Game thread plus canvas. phase is one state machine, changed both by paint and by keyPressed.
 * repaintNeeded is a redraw request: run repaints only while it is true, static screens clear it
 * in paint, and keyPressed sets it after handling a key.
 */
public class GameCanvas extends BufferedCanvas implements Runnable {
    /**
     * STATE_EXIT is the only value that ends the loop in run; the others are distinct phase codes
     * that paint and keyPressed switch on.
     */
    public static final byte STATE_EXIT = -1;
    public static final byte STATE_SPLASH = 0;
    public static final byte STATE_TITLE = 2;
    public static final byte STATE_PRESS_START = 3;
    public static final byte STATE_MAP_SELECT = 4;
    public static final byte STATE_WEAPON_LIST = 5;
    public static final byte STATE_MAP_IDLE = 6;
    public static final byte STATE_LOADING = 7;
    public static final byte STATE_MOVE = 8;
    public static final byte STATE_ATTACK_SELECT = 9;
    public static final byte STATE_FIRE_ANIM = 10;
    public static final byte STATE_WIPE_START = 11;
    public static final byte STATE_WIPE = 12;
    public static final byte STATE_ATTACKER_IN = 13;
    public static final byte STATE_TARGET_IN = 14;
    public static final byte STATE_TARGET_HIT = 15;
    public static final byte STATE_ATTACKER_HIT = 16;
    public static final byte STATE_SCUTTLE_START = 17;
    public static final byte STATE_SCUTTLE = 18;
    public static final byte STATE_INTRO = 19;
    public static final byte STATE_INTRO_SKIP = 20;
    public static final byte STATE_TITLE_MENU = 21;
    public static final byte STATE_TITLE_MENU_START = 22;
    public static final byte STATE_WEAPON_INFO = 23;
    public static final byte STATE_WEAPON_MENU = 24;
    public static final byte STATE_NO_WEAPON = 25;
    public static final byte STATE_NO_WEAPON_NOTICE = 26;
    public static final byte STATE_PLACE = 27;
    public static final byte STATE_AIRCRAFT_MENU = 28;
    public static final byte STATE_NO_AIRCRAFT = 29;
    public static final byte STATE_LAND = 30;
    public static final byte STATE_NO_ACTION = 31;
    public static final byte STATE_ALTITUDE_MENU = 32;
    public static final byte STATE_INTRO_WALK = 33;
    public static final byte STATE_ENEMY_ACT = 34;
    public static final byte STATE_ENEMY_WALK = 35;
    public static final byte STATE_WALK_BACK = 36;
    public static final byte STATE_GAME_OVER = 37;
    public static final byte STATE_GAME_OVER_WAIT = 38;
    public static final byte STATE_ENEMY_NEXT = 39;
    public static final byte STATE_HELP = 40;
    public static final byte STATE_HELP_WAIT = 41;

    /**
     * Captured from the first Graphics that paint receives and used for all later drawing, so
     * paint ignores the Graphics passed on later calls.
     */
    private static Graphics screenGraphics = null;
    /**
     * Holds the phase, the redraw flag and every drawing and game action; paint and keyPressed
     * both read and change it.
     */
    private BattleScreen gameState = null;
    private final static long SLEEP_MS = 10;
    /**
     * run calls System.gc only when more than this many milliseconds have passed since the
     * previous call.
     */
    private final static long GC_INTERVAL_MS = 100;

    private SeaWarMain midlet;
    /**
     * Gate for keyPressed: false from the start of run until the STATE_LOADING paint sees loading
     * finished.
     */
    private boolean started;

    /**
     * Time of the last System.gc call, set in the constructor so the first collection waits at
     * least one interval.
     */
    private long lastGcTime;

    /**
     * Creates the BattleScreen from the canvas size before starting the thread, so run never sees
     * a null gameState.
     */
    public GameCanvas(SeaWarMain midlet) {
        this.midlet = midlet;

        gameState = new BattleScreen(34, 18, getWidth(), getHeight(), 1, 4);
        lastGcTime = System.currentTimeMillis();

        // The thread starts before the canvas is shown. run resets phase to STATE_SPLASH itself.
        Thread battleThread = new Thread(this);
        battleThread.start();
    }

    public void run() {
        gameState.phase = STATE_SPLASH;
        gameState.repaintNeeded = true;
        // Keys are ignored until the loading phase reports loading finished.
        started = false;

        // Phase is checked only at the top of each pass, so a phase set to STATE_EXIT during a
        // paint ends the loop after that pass's sleep.
        while (gameState.phase != STATE_EXIT) {
            // Example: with the last collection at 1000 ms, the next one runs on the first pass
            // after 1100 ms.
            if ((System.currentTimeMillis() - lastGcTime) > GC_INTERVAL_MS) {
                System.gc();
                lastGcTime = System.currentTimeMillis();
            }

            // While a static screen has cleared repaintNeeded, nothing is painted until a key sets
            // it again.
            if (gameState.repaintNeeded) {
                // repaint only queues a paint; serviceRepaints blocks until it has run, so the
                // sleep chosen below uses the phase that paint may have just changed.
                repaint();
                serviceRepaints();

                try {
                    // Splash and loading sleep 0 ms so loading steps run back to back, the intro
                    // phases sleep 1 ms for a fast scroll, and every other phase sleeps 10 ms. For
                    // example, after a STATE_SPLASH paint the phase seen here is already
                    // STATE_LOADING.
                    switch (gameState.phase) {
                        case STATE_SPLASH:
                        case STATE_LOADING:
                            Thread.sleep(0);
                            break;
                        case STATE_TARGET_HIT:
                        case STATE_ATTACKER_HIT:
                        case STATE_SCUTTLE:
                            Thread.sleep(SLEEP_MS);
                            break;
                        case STATE_INTRO:
                        case STATE_INTRO_SKIP:
                        case STATE_INTRO_WALK:
                            Thread.sleep(1);
                            break;
                        default:
                            Thread.sleep(SLEEP_MS);
                            break;
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        // Reached only after STATE_EXIT, whether from quit, the key after the game over or an
        // exception in paint.
        gameState.releaseGraphics();
        // The field is static, so it would otherwise outlive this canvas; it is cleared after the
        // BattleScreen releases its graphics.
        screenGraphics = null;
        System.gc();

        try {
            // destroyApp clears the display and signals the platform; its exception is ignored
            // because the thread ends here anyway.
            midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    // negative key codes are the raw codes of the arrows (-1 .. -4),
    // the select key (-5) and the soft keys (-6, -7)
    protected void keyPressed(int keyCode) {
        // An exception from any BattleScreen action is printed and the key is dropped;
        // repaintNeeded keeps its old value because the throw skips the flag set at the end.
        try {
            // started turns true only when the loading phase finishes loading.
            if (!started) {
                return;
            }

            // While a menu overlay is shown, keys go to the menu whatever the phase; the phase
            // only decides where the right soft key leads.
            if (gameState.isMenuShown()) {
                switch (keyCode) {
                    // Each listed phase has its own exit; in unlisted phases the key changes
                    // nothing but still requests a redraw, because the inner switch has no
                    // default.
                    case KEY_SOFT_RIGHT: {
                        switch (gameState.phase) {
                            case STATE_MAP_SELECT:
                                gameState.hideMenu();
                                break;
                            case STATE_ATTACK_SELECT:
                            case STATE_WEAPON_MENU:
                            case STATE_PLACE:
                            case STATE_AIRCRAFT_MENU: {
                                gameState.hideMenu();
                                // dirNone (8) comes from no key. It is passed only here and on
                                // leaving STATE_MAP_IDLE.
                                gameState.moveCursorAndSelect(gameState.dirNone);
                                gameState.phase = GameCanvas.STATE_MAP_SELECT;
                            }
                            break;
                            case STATE_TITLE_MENU:
                                gameState.hideMenu();
                                gameState.phase = GameCanvas.STATE_TITLE;
                                break;
                            case STATE_ALTITUDE_MENU:
                                gameState.hideMenu();
                                gameState.phase = GameCanvas.STATE_MOVE;
                                break;
                        }
                    }
                    break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case Canvas.KEY_NUM5: {
                        // Soft left, select and the 5 key all confirm the current menu entry.
                        gameState.handleMenuChoice();
                    }
                    break;
                    case KEY_DOWN:
                    case Canvas.KEY_NUM8: {
                        // Down and 8 send +1 to the menu, while up and 2 send -1.
                        gameState.forwardMenuInput(1);
                    }
                    break;
                    case KEY_UP:
                    case Canvas.KEY_NUM2: {
                        gameState.forwardMenuInput(-1);
                    }
                    break;
                    default:
                        // Unhandled keys return before repaintNeeded is set, so they cause no
                        // redraw.
                        return;
                }
            } else {
                switch (gameState.phase) {
                    // The only case is default, so every key, even a soft key, hides the battle
                    // UI, fills the menu with loadUnitMenu(-2) and opens it.
                    case STATE_PRESS_START: {
                        switch (keyCode) {
                            default:
                                gameState.hideBattleUi();
                                gameState.loadUnitMenu(-2);
                                gameState.showMenu();
                                gameState.phase = GameCanvas.STATE_TITLE_MENU_START;
                                break;
                        }
                    }
                    break;
                    case STATE_MAP_SELECT: {
                        // Arrow keys move diagonally (right south-east, left north-west, down
                        // south-west, up north-east); 1, 3, 7 and 9 repeat those diagonals, and 2,
                        // 4, 6 and 8 give the four straight directions. The same mapping is used
                        // in every directional phase below.
                        switch (keyCode) {
                            case KEY_SOFT_LEFT:
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                // Opening the menu keeps phase at STATE_MAP_SELECT, so the menu
                                // branch above handles the next key.
                                gameState.showMenu();
                                break;
                            case KEY_RIGHT:
                            case Canvas.KEY_NUM9:
                                gameState.moveCursorAndSelect(gameState.dirSouthEast);
                                break;
                            case KEY_LEFT:
                            case Canvas.KEY_NUM1:
                                gameState.moveCursorAndSelect(gameState.dirNorthWest);
                                break;
                            case KEY_DOWN:
                            case Canvas.KEY_NUM7:
                                gameState.moveCursorAndSelect(gameState.dirSouthWest);
                                break;
                            case KEY_UP:
                            case Canvas.KEY_NUM3:
                                gameState.moveCursorAndSelect(gameState.dirNorthEast);
                                break;
                            case Canvas.KEY_NUM2:
                                gameState.moveCursorAndSelect(gameState.dirNorth);
                                break;
                            case Canvas.KEY_NUM4:
                                gameState.moveCursorAndSelect(gameState.dirWest);
                                break;
                            case Canvas.KEY_NUM6:
                                gameState.moveCursorAndSelect(gameState.dirEast);
                                break;
                            case Canvas.KEY_NUM8:
                                gameState.moveCursorAndSelect(gameState.dirSouth);
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                    // Any key leaves idle, the phase the notices fall back to; phase is set first,
                    // then the cursor is reselected in place with dirNone.
                    case STATE_MAP_IDLE:
                        gameState.phase = GameCanvas.STATE_MAP_SELECT;
                        gameState.moveCursorAndSelect(gameState.dirNone);
                        break;
                    // Soft right abandons the move and select resolves the chosen target;
                    // direction keys call findEnemyTargets instead of moving the cursor.
                    case STATE_ATTACK_SELECT: {
                        switch (keyCode) {
                            case KEY_SOFT_RIGHT:
                                gameState.cancelMove();
                                break;
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                gameState.resolveTarget();
                                break;
                            case KEY_RIGHT:
                            case Canvas.KEY_NUM9:
                                gameState.findEnemyTargets(gameState.dirSouthEast);
                                break;
                            case KEY_LEFT:
                            case Canvas.KEY_NUM1:
                                gameState.findEnemyTargets(gameState.dirNorthWest);
                                break;
                            case KEY_DOWN:
                            case Canvas.KEY_NUM7:
                                gameState.findEnemyTargets(gameState.dirSouthWest);
                                break;
                            case KEY_UP:
                            case Canvas.KEY_NUM3:
                                gameState.findEnemyTargets(gameState.dirNorthEast);
                                break;
                            case Canvas.KEY_NUM2:
                                gameState.findEnemyTargets(gameState.dirNorth);
                                break;
                            case Canvas.KEY_NUM4:
                                gameState.findEnemyTargets(gameState.dirWest);
                                break;
                            case Canvas.KEY_NUM6:
                                gameState.findEnemyTargets(gameState.dirEast);
                                break;
                            case Canvas.KEY_NUM8:
                                gameState.findEnemyTargets(gameState.dirSouth);
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                    // Select ends the move and direction keys step the unit with moveUnit; soft
                    // right cancels, as it does in target selection.
                    case STATE_MOVE: {
                        switch (keyCode) {
                            case KEY_SOFT_RIGHT:
                                gameState.cancelMove();
                                break;
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                gameState.finishMove();
                                break;
                            case KEY_RIGHT:
                            case Canvas.KEY_NUM9:
                                gameState.moveUnit(gameState.dirSouthEast);
                                break;
                            case KEY_LEFT:
                            case Canvas.KEY_NUM1:
                                gameState.moveUnit(gameState.dirNorthWest);
                                break;
                            case KEY_DOWN:
                            case Canvas.KEY_NUM7:
                                gameState.moveUnit(gameState.dirSouthWest);
                                break;
                            case KEY_UP:
                            case Canvas.KEY_NUM3:
                                gameState.moveUnit(gameState.dirNorthEast);
                                break;
                            case Canvas.KEY_NUM2:
                                gameState.moveUnit(gameState.dirNorth);
                                break;
                            case Canvas.KEY_NUM4:
                                gameState.moveUnit(gameState.dirWest);
                                break;
                            case Canvas.KEY_NUM6:
                                gameState.moveUnit(gameState.dirEast);
                                break;
                            case Canvas.KEY_NUM8:
                                gameState.moveUnit(gameState.dirSouth);
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                    // Select during the intro scroll skips the rest of the page.
                    case STATE_INTRO:
                        switch (keyCode) {
                            case KEY_SOFT_LEFT:
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                gameState.phase = GameCanvas.STATE_INTRO_SKIP;
                                break;
                            default:
                                return;
                        }
                        break;
                    // Any key leaves the weapon info page and reopens the weapon menu overlay.
                    case STATE_WEAPON_INFO:
                        gameState.phase = GameCanvas.STATE_WEAPON_MENU;
                        gameState.showMenu();
                        break;
                    // Any key here moves on to the no-weapon notice.
                    case STATE_NO_WEAPON:
                        gameState.phase = GameCanvas.STATE_NO_WEAPON_NOTICE;
                        break;
                    // Direction keys call findFriendlyTargets; select calls confirmDeploy and soft
                    // right calls cancelLaunch.
                    case STATE_PLACE:
                        switch (keyCode) {
                            case KEY_SOFT_RIGHT:
                                gameState.cancelLaunch();
                                break;
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                gameState.confirmDeploy();
                                break;
                            case KEY_RIGHT:
                            case Canvas.KEY_NUM9:
                                gameState.findFriendlyTargets(gameState.dirSouthEast);
                                break;
                            case KEY_LEFT:
                            case Canvas.KEY_NUM1:
                                gameState.findFriendlyTargets(gameState.dirNorthWest);
                                break;
                            case KEY_DOWN:
                            case Canvas.KEY_NUM7:
                                gameState.findFriendlyTargets(gameState.dirSouthWest);
                                break;
                            case KEY_UP:
                            case Canvas.KEY_NUM3:
                                gameState.findFriendlyTargets(gameState.dirNorthEast);
                                break;
                            case Canvas.KEY_NUM2:
                                gameState.findFriendlyTargets(gameState.dirNorth);
                                break;
                            case Canvas.KEY_NUM4:
                                gameState.findFriendlyTargets(gameState.dirWest);
                                break;
                            case Canvas.KEY_NUM6:
                                gameState.findFriendlyTargets(gameState.dirEast);
                                break;
                            case Canvas.KEY_NUM8:
                                gameState.findFriendlyTargets(gameState.dirSouth);
                                break;
                            default:
                                return;
                        }
                        break;
                    // Same direction handling as STATE_PLACE, but select calls loadIntoCarrier and
                    // soft right calls cancelMove.
                    case STATE_LAND:
                        switch (keyCode) {
                            case KEY_SOFT_RIGHT:
                                gameState.cancelMove();
                                break;
                            case KEY_FIRE:
                            case Canvas.KEY_NUM5:
                                gameState.loadIntoCarrier();
                                break;
                            case KEY_RIGHT:
                            case Canvas.KEY_NUM9:
                                gameState.findFriendlyTargets(gameState.dirSouthEast);
                                break;
                            case KEY_LEFT:
                            case Canvas.KEY_NUM1:
                                gameState.findFriendlyTargets(gameState.dirNorthWest);
                                break;
                            case KEY_DOWN:
                            case Canvas.KEY_NUM7:
                                gameState.findFriendlyTargets(gameState.dirSouthWest);
                                break;
                            case KEY_UP:
                            case Canvas.KEY_NUM3:
                                gameState.findFriendlyTargets(gameState.dirNorthEast);
                                break;
                            case Canvas.KEY_NUM2:
                                gameState.findFriendlyTargets(gameState.dirNorth);
                                break;
                            case Canvas.KEY_NUM4:
                                gameState.findFriendlyTargets(gameState.dirWest);
                                break;
                            case Canvas.KEY_NUM6:
                                gameState.findFriendlyTargets(gameState.dirEast);
                                break;
                            case Canvas.KEY_NUM8:
                                gameState.findFriendlyTargets(gameState.dirSouth);
                                break;
                            default:
                                return;
                        }
                        break;
                    // Any key after the game over ends the loop in run.
                    case STATE_GAME_OVER_WAIT:
                        gameState.phase = GameCanvas.STATE_EXIT;
                        break;
                    // Any key leaves the help page; paint then redraws the title and waits in
                    // STATE_PRESS_START.
                    case STATE_HELP_WAIT:
                        gameState.phase = GameCanvas.STATE_TITLE;
                        break;
                    // Other phases, such as loading, the animations, the enemy turn and
                    // STATE_GAME_OVER itself, ignore keys and request no redraw.
                    default:
                        return;
                } // end of switch
            }

            // Without this flag, static screens that cleared it in paint would never show the
            // key's effect.
            gameState.repaintNeeded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current phase with the cached Graphics and may advance it; run reaches this
     * through serviceRepaints, one phase step per loop pass.
     */
    public void paint(Graphics g) {
        if (screenGraphics == null) {
            screenGraphics = g;
        }
        // The same Graphics is reused on every call, so the clip is reset before any phase draws.
        gameState.resetClip(screenGraphics);

        try {
            switch (gameState.phase) {
                // The splash is drawn only on the first frame; the phase then moves to loading.
                case STATE_SPLASH: {
                    gameState.drawSplash(screenGraphics);
                    gameState.phase = GameCanvas.STATE_LOADING;
                }
                break;
                case STATE_LOADING: {
                    // Each pass runs one loadStep; the first pass on which isFinished is true
                    // enables keys and switches to the title. Example: with three load steps,
                    // passes 2 to 4 load and pass 5 shows the title.
                    if (gameState.isFinished()) {
                        started = true;
                        gameState.phase = GameCanvas.STATE_TITLE;
                    } else {
                        gameState.loadStep(screenGraphics);
                    }
                }
                break;
                case STATE_TITLE: {
                    gameState.drawTitleImage(screenGraphics);
                    // x centres the text: on a 240-pixel canvas with a 140-pixel string, x is (240
                    // - 140) / 2 = 50; y stays at 190 whatever the screen height.
                    screenGraphics.drawString("Press any key to start", (getWidth() - screenGraphics.getFont().stringWidth("Press any key to start")) / 2, 190, Graphics.TOP | Graphics.LEFT);

                    // The title then stays still: phase waits for a key and the cleared flag stops
                    // further repaints.
                    gameState.phase = GameCanvas.STATE_PRESS_START;
                    gameState.repaintNeeded = false;
                }
                break;
                case STATE_MAP_SELECT:
                case STATE_MOVE:
                case STATE_ATTACK_SELECT:
                case STATE_PLACE:
                case STATE_LAND: {
                    // These phases draw the scene, or only the overlay while a menu is shown, and
                    // then wait for a key.
                    if (!gameState.isMenuShown()) {
                        gameState.paintScene(screenGraphics);
                    } else {
                        gameState.paintOverlay(screenGraphics);
                    }
                    gameState.repaintNeeded = false;
                }
                break;
                case STATE_TITLE_MENU:
                case STATE_WEAPON_MENU:
                case STATE_AIRCRAFT_MENU:
                case STATE_ALTITUDE_MENU: {
                    // Menu-only phases always draw the overlay, never the scene.
                    gameState.paintOverlay(screenGraphics);
                    gameState.repaintNeeded = false;
                }
                break;
                // Draws the title image, then the next frame paints the menu overlay under
                // STATE_TITLE_MENU.
                case STATE_TITLE_MENU_START: {
                    gameState.drawTitleImage(screenGraphics);
                    gameState.phase = GameCanvas.STATE_TITLE_MENU;
                }
                break;
                case STATE_WEAPON_LIST: {
                    // Unit info is drawn first, then the weapon menu, and the screen stays until a
                    // key.
                    gameState.drawUnitInfo(screenGraphics);
                    gameState.showWeaponMenu(screenGraphics);
                    gameState.repaintNeeded = false;
                }
                break;
                case STATE_HELP: {
                    gameState.drawHelpPage(screenGraphics);
                    gameState.repaintNeeded = false;
                }
                break;
                // One frame paints the scene, then STATE_WIPE runs the wipe on every later
                // frame.
                case STATE_WIPE_START: {
                    gameState.paintScene(screenGraphics);
                    gameState.phase = GameCanvas.STATE_WIPE;
                }
                break;
                // Drawn once; dropping to STATE_MAP_IDLE means the next key of any kind returns to
                // map selection.
                case STATE_NO_WEAPON_NOTICE: {
                    gameState.drawNoWeaponNotice(screenGraphics);
                    gameState.repaintNeeded = false;
                    gameState.phase = GameCanvas.STATE_MAP_IDLE;
                }
                break;
                // Animation cases neither clear repaintNeeded nor change phase here. They repaint
                // on every loop pass until the phase changes elsewhere.
                case STATE_WIPE: {
                    gameState.animateWipe(screenGraphics);
                }
                break;
                // Paints the scene once, then hands over to the explosion animation in
                // STATE_SCUTTLE.
                case STATE_SCUTTLE_START: {
                    gameState.paintScene(screenGraphics);
                    gameState.phase = GameCanvas.STATE_SCUTTLE;
                }
                break;
                // Each pass draws one explosion frame; keyPressed ignores this phase, so it only
                // moves on from inside BattleScreen.
                case STATE_SCUTTLE: {
                    gameState.animateExplosion(screenGraphics);
                }
                break;
                // The hit and slide-in phases likewise draw one frame per pass, with run sleeping
                // 10 ms between frames.
                case STATE_ATTACKER_HIT: {
                    gameState.animateAttackerHit(screenGraphics);
                }
                break;
                case STATE_ATTACKER_IN: {
                    gameState.slideInAttacker(screenGraphics);
                }
                break;
                case STATE_TARGET_HIT: {
                    gameState.animateTargetHit(screenGraphics);
                }
                break;
                case STATE_TARGET_IN: {
                    gameState.slideInTarget(screenGraphics);
                }
                break;
                case STATE_INTRO:
                // The scrolling and walking intro phases share one drawing call, repainted with 1
                // ms sleeps.
                case STATE_INTRO_WALK: {
                    gameState.scrollIntroPages(screenGraphics);
                }
                break;
                case STATE_INTRO_SKIP: {
                    gameState.skipIntroPage(screenGraphics);
                }
                break;
                // Like STATE_NO_WEAPON_NOTICE: the notice is drawn once, and the phase drops back
                // to idle.
                case STATE_NO_AIRCRAFT: {
                    gameState.drawNoAircraftNotice(screenGraphics);
                    gameState.repaintNeeded = false;
                    gameState.phase = GameCanvas.STATE_MAP_IDLE;
                }
                break;
                case STATE_WALK_BACK: {
                    gameState.walkBackToPlayer(screenGraphics);
                }
                break;
                // Drawn once; keys do nothing in STATE_GAME_OVER and act only in
                // STATE_GAME_OVER_WAIT, which paint never sets.
                case STATE_GAME_OVER: {
                    gameState.drawGameOver(screenGraphics);
                    gameState.repaintNeeded = false;
                }
                break;
                // All three enemy-turn phases repaint every pass through runEnemyTurn, and
                // keyPressed ignores them, so the player cannot act until the phase changes.
                case STATE_ENEMY_ACT:
                case STATE_ENEMY_WALK:
                case STATE_ENEMY_NEXT: {
                    gameState.runEnemyTurn(screenGraphics);
                }
                break;
                case STATE_NO_ACTION: {
                    // The scene and then the notice over it are drawn in one frame, after which
                    // the phase drops to idle like the other notices.
                    gameState.paintScene(screenGraphics);
                    gameState.drawNoActionNotice(screenGraphics);

                    gameState.phase = GameCanvas.STATE_MAP_IDLE;
                    gameState.repaintNeeded = false;
                }
                break;
            }
        } catch (Exception e) {
            // A drawing failure is printed and ends the game, instead of repeating the failing
            // phase on every later pass.
            e.printStackTrace();
            gameState.phase = STATE_EXIT;
        }
    }
}
