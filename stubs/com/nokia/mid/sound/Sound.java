/*
 * Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), which no registry
 * serves. It holds only the members the game calls: it keeps the tone data, the gain and whether
 * it plays, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    /**
     * Ignores loops, unlike Nokia's Sound, which repeats.
     */
    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
