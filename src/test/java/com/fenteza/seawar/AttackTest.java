package com.fenteza.seawar;

import static com.fenteza.seawar.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: weapon selector, target cursor and enemy selector, damage, ammo and counter-fire. */
public class AttackTest {

    /** The player's destroyer fires its main gun at the enemy destroyer under the enemy aircraft. */
    private static void fireGunAtTheEnemyDestroyer() throws Exception {
        // to (4,16), the team selector, the destroyer, attack
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM4, SELECT, SELECT, DOWN, SELECT);
        waitFor(GameCanvas.STATE_WEAPON_INFO);
        press(Canvas.KEY_NUM1);
        assertEquals("武器选择", screen.currentMenu().getTitle());
        // the main gun, the target cursor to (3,13), where the enemy destroyer and aircraft are
        press(SELECT, Canvas.KEY_NUM2, LEFT, Canvas.KEY_NUM4, SELECT);
        assertEquals("敌方部队选择", screen.currentMenu().getTitle());
        press(SELECT);
        waitFor(GameCanvas.STATE_MAP_SELECT);
    }

    @Test
    public void attackDamagesSpendsAmmoByCategoryAndDrawsCounterFire() throws Exception {
        play();
        fireGunAtTheEnemyDestroyer();
        Battle attacker = unit(8);
        Battle target = unit(3);
        // main gun 20 x 2: 40 * 40 * 5 / (40 + 20) / (5 + 5) * 12 / 10 = 15
        assertEquals(25, target.hitPoints);
        // the target answers with its best weapon, its main gun: 40 * 40 * 5 / 60 / 10 * 8 / 10 = 10
        assertEquals(30, attacker.hitPoints);
        // firing spends every slot of the weapon's category: main and secondary gun
        assertArrayEquals(new int[] {9, 9, 2}, attacker.ammo);
        assertArrayEquals(new int[] {9, 9, 2}, target.ammo);
        assertEquals(0, attacker.firesLeft);
    }

    @Test
    public void destroyedTargetLeavesTheMapAndCannotAnswer() throws Exception {
        play();
        unit(3).hitPoints = 3;
        fireGunAtTheEnemyDestroyer();
        assertEquals(0, unit(3).status);
        assertFalse(unit(3).sprite.isVisible());
        assertEquals(40, unit(8).hitPoints);
    }

    @Test
    public void aircraftWithoutAUsableWeaponIsTold() throws Exception {
        play();
        // the bomber, launched at high altitude, only bombs from low altitude
        press(SELECT, DOWN, DOWN, SELECT, DOWN, SELECT, Canvas.KEY_NUM2, SELECT);
        press(SELECT, DOWN, SELECT);
        waitFor(GameCanvas.STATE_NO_WEAPON);
        press(Canvas.KEY_NUM1);
        waitFor(GameCanvas.STATE_MAP_IDLE);
        assertFalse(screen.isMenuShown());
    }
}
