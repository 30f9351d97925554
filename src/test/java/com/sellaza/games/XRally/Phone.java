/*
 * Runs XRallyMain in MicroEmulator's headless emulator on a 128 by 128 screen and drives it for
 * the tests. start launches the emulator once, on its own thread. midlet polls until the game's
 * canvas exists and has left state 0, so every helper that needs the MIDlet waits for it. Keys go
 * through the display access, and each hold and release ends with settle. settle returns only
 * after the display's event queue has run what came before, so a test reads the game's fields
 * after the key has been handled.
 */
package com.sellaza.games.XRally;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts XRallyMain the way the host does, in MicroEmulator's headless emulator with a memory
 * record store, and sends it keys through the display, as the emulator's keypad does.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** Starts the emulator and the MIDlet once per JVM; later calls return the running MIDlet. */
    static synchronized XRallyMain start() {
        // The flag is guarded by the class lock, so test classes running in one JVM share one
        // emulator and one memory record store.
        if (!started) {
            started = true;
            // Headless.main runs the emulator, so it gets a thread of its own, and start goes on
            // to wait in midlet.
            new Thread(() -> Headless.main(new String[] {"--resizableDevice", "128", "128",
                    "--appclassloader", "system", "--rms", "memory", XRallyMain.class.getName()})).start();
        }
        return midlet();
    }

    /** Starts the MIDlet again in the same emulator, as the next start on the phone. */
    static XRallyMain restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return midlet();
    }

    static XRallyMain midlet() {
        // A canvas in state 0 has not started yet; t90 expects the restarted one at -2.
        waitUntil("the MIDlet's canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof XRallyMain
                && ((XRallyMain) MIDletBridge.getCurrentMIDlet()).canvas != null
                && ((XRallyMain) MIDletBridge.getCurrentMIDlet()).canvas.state != 0);
        return (XRallyMain) MIDletBridge.getCurrentMIDlet();
    }

    static Display display() {
        return Display.getDisplay(midlet());
    }

    /** Presses and releases a key, then waits until the game has handled it. */
    static void press(int... keys) {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(key);
        settle();
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(key);
        settle();
    }

    static int up() {
        // Arrow key codes come from the game's canvas, as the device maps UP and DOWN.
        return midlet().canvas.getKeyCode(Canvas.UP);
    }

    static int down() {
        return midlet().canvas.getKeyCode(Canvas.DOWN);
    }

    /** Waits until the display's event queue has run what was put on it before. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the count-down after every event queued earlier, so the latch opening
        // shows the queue has caught up. If it has not opened within five seconds, the test fails.
        display().callSerially(done::countDown);
        try {
            assertTrue("the event queue did not settle", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so a condition that comes true at the deadline
        // still passes. It is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
