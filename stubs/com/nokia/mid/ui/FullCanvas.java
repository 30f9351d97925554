/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: written from the game's
 * calls, on MIDP 2.0. A Canvas that takes the whole screen; the soft keys are the codes that
 * MicroEmulator sends for them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here as in any Canvas, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
