package com.fenteza.seawar;

/**
 * Plain data holder pairing an Event with an index.
 */
public class Slot {
    Event event;
    int index;
}
