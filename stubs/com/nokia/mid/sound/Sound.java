// Stand-in for the Nokia sound API, which no registry serves: the speaker is a device, so a sound
// only keeps its data and counts its plays.
package com.nokia.mid.sound;

public class Sound {
    public static int playCount;
    public byte[] data;
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
        playCount++;
    }

    public void stop() {
        playing = false;
    }
}
