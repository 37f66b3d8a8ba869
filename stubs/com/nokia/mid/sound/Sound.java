package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves: it only keeps the data.
 */
public class Sound {
    private byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }
}
