/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: the phone's vibrator.
 * The emulated phone has none, so this does nothing and lets the game run.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * This stub checks nothing, while Nokia's startVibra throws IllegalArgumentException for a
     * frequency outside 0 to 100.
     */
    public static void startVibra(int freq, long duration) {
    }
}
