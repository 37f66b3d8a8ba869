package com.fenteza.seawar;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder. offsetY and offsetX are parallel arrays of four entries each.
 */
public class Player {
    byte kind;
    int[] offsetY = new int[4];
    int[] offsetX = new int[4];
    String label = "";
    Image icon;
    ShipType[] types;
}
