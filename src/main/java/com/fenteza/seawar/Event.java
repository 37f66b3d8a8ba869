package com.fenteza.seawar;

/**
 * Plain data holder. The TYPE_ values are bit flags, and damage starts with four entries.
 */
public class Event {
	public static final int TYPE_NONE = 0x00;
	public static final int TYPE_HIT = 0x01;
	public static final int TYPE_SUNK = 0x04;

	int index;
	int category;
	int[] states;
	int[] damage = new int[4];
	int range;
	int frame;
	String name;
	int step;
	int maxAmmo;
}
