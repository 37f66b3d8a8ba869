package com.fenteza.seawar;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder. lengths and hits are parallel arrays of four entries each.
 */
public class Player {
    byte kind;
    int[] lengths = new int[4];
    int[] hits = new int[4];
    String label = "";
    Image icon;
    ShipType[] types;
}
