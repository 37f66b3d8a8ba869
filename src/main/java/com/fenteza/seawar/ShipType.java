package com.fenteza.seawar;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder. name and description start as empty strings.
 */
public class ShipType {
    String name = "";
    String description = "";
    Image icon;
    byte type;
    byte size;
    byte rotation;
    byte hp;
    byte damage;
    byte[] flags;
    int cost;
    Slot[] slots;
}
