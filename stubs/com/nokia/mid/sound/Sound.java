/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: the phone's tone
 * speaker. The emulated phone has none, so this plays nothing and lets the game run.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
    }

    /**
     * The loop count is ignored here, while Nokia's Sound plays the tone loop times.
     */
    public void play(int loop) {
    }
}
