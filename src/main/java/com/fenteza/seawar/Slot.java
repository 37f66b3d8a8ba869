package com.fenteza.seawar;

/**
 * Plain data holder pairing an Event (the weapon) with a damage multiplier.
 */
public class Slot {
    Event weapon;
    int multiplier;
}
