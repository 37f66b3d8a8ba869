package com.fenteza.seawar;

/**
 * Plain data holder. The TYPE_ values are bit flags, and palette starts with four entries.
 */
public class Event {
	public static final int TYPE_NONE = 0x00;
	public static final int TYPE_HIT = 0x01;
	public static final int TYPE_SUNK = 0x04;

	int posX;
	int posY;
	int[] offsets;
	int[] palette = new int[4];
	int duration;
	int frame;
	String text;
	int step;
	int delay;
}
