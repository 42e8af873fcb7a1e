// Stand-in for the Nokia sound API, which no registry serves: the speaker is a device, so a sound
// only counts its plays.
package com.nokia.mid.sound;

public class Sound {
    public static int playCount;

    public Sound(byte[] data, int type) {
    }

    /**
     * No sound is made and loop is ignored. Nokia's Sound plays it.
     */
    public void play(int loop) {
        playCount++;
    }

    public void stop() {
    }
}
