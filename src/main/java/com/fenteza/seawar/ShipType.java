/*
 * Data holder for one ship type: texts, icon, byte stats, flags and weapon slots.
 */
package com.fenteza.seawar;

import javax.microedition.lcdui.Image;

public class ShipType {
    String description = "";
    String name = "";
    Image icon;
    byte armor;
    byte moveRange;
    byte strength;
    byte hp;
    byte deployRange;
    byte[] flags;
    int maxHitPoints;
    Slot[] slots;
}
