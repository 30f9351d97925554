/*
 * Drives the whole game through the emulated keypad, one test per job: the intro, main menu,
 * options, help, the mode, level and track menus, a single race, a time-out, the last track,
 * pausing, a championship and quitting. The tests share one MIDlet through static fields and run
 * in name order. Each must leave the menu canvas on the main menu, state -1, because the next
 * test's select asserts it. The helpers press keys and then poll the game's fields until the
 * expected screen is up. t90 ends the MIDlet and starts it again, so its name makes it run last.
 */
package com.sellaza.games.XRally;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static com.sellaza.games.XRally.Phone.LEFT_SOFT;
import static com.sellaza.games.XRally.Phone.RIGHT_SOFT;
import static com.sellaza.games.XRally.Phone.down;
import static com.sellaza.games.XRally.Phone.hold;
import static com.sellaza.games.XRally.Phone.press;
import static com.sellaza.games.XRally.Phone.release;
import static com.sellaza.games.XRally.Phone.up;
import static com.sellaza.games.XRally.Phone.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of the game, played in order on one running MIDlet, each from the main menu
 * back to it. The tracks are the corridors of /mapN.map: key 2 drives from the start to the goal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * This is the colour of the highlight bar as pixel reads it; t02 finds it on the highlighted
     * row.
     */
    static final int BAR = 0x10157e;

    /**
     * These are set once for the class: the running MIDlet, its menu canvas, and the race canvas
     * that the menu canvas holds as engine.
     */
    static XRallyMain midlet;
    static RallyCanvas menu;
    static RallyCanvas2 race;

    @BeforeClass
    public static void startPhone() {
        midlet = Phone.start();
        menu = midlet.canvas;
        race = menu.engine;
    }

    /** Moves the main menu's highlight to item and selects it. */
    static void select(int item) {
        // Down wraps round the four items, so the loop below ends for any item from 0 to 3.
        assertEquals(-1, menu.state);
        while (menu.menuIndex != item) press(down());
        press(LEFT_SOFT);
    }

    /** From the main menu to a race on the track that the track select screen shows. */
    static void startRace(int mode) {
        // This opens the mode menu, state 5, and mode 1 moves to its second item. Two left soft
        // keys then choose the mode and the level. A single race also passes the track select,
        // state 9, which needs a third.
        select(0);
        if (mode == 1) press(down());
        press(LEFT_SOFT, LEFT_SOFT);
        if (mode == 0) press(LEFT_SOFT);
        raceStarts();
    }

    static void raceStarts() {
        // The race counts as started only once its canvas is on the display, in STATE_GAME and
        // active.
        waitUntil("the race", 5000, () -> Phone.display().getCurrent() == race
                && race.state == RallyCanvas2.STATE_GAME && race.active);
    }

    static void driveToGoal() {
        // Key 2 is held only after the countdown enables input. It is released at the goal so that
        // it is not still down on the next screen.
        waitUntil("the countdown", 7000, () -> race.inputEnabled);
        hold(Canvas.KEY_NUM2);
        waitUntil("the goal", 15000, () -> !race.notAtGoal);
        release(Canvas.KEY_NUM2);
    }

    /** Waits for the menu canvas on screen state, and after a race for the menu art reloaded. */
    static void showsMenu(int state) {
        // The last part is state == 7 || (menuGfx != null && loopThread == null). The pause
        // screen, 7, shows while the race is only paused, so the art and the ended loop thread are
        // awaited only for the other screens. settle then lets events already queued run before
        // the next press.
        waitUntil("screen " + state, 6000, () -> menu.state == state && Phone.display().getCurrent() == menu
                && (state == 7 || RallyCanvas2.menuGfx != null && race.loopThread == null));
        Phone.settle();
    }

    /** The colour of the menu canvas at (x, y), painted as the display paints it. */
    static int pixel(int x, int y) {
        // The canvas is painted off-screen at the emulated display's 128 by 128. Alpha is masked
        // off so the value compares with BAR and 0xffffff.
        Image screen = Image.createImage(128, 128);
        menu.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void t01StartShowsTheIntroForFiveSecondsThenTheMainMenu() {
        // -2 is the intro; the wait allows 2 s beyond its 5 s.
        assertEquals(-2, menu.state);
        waitUntil("the main menu", 7000, () -> menu.state == -1);
        assertTrue(System.currentTimeMillis() - menu.startTime >= 5000);
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void t02MainMenuWrapsTheHighlightAndSelectsWithTheLeftSoftKey() {
        // Four lines plus 12 pixels are centred, then moved down 2. The test reads item k's bar at
        // x 4 and y = top + line * (k + 1).
        int line = menu.font.getHeight(), top = (menu.canvasHeight - line * 4 - 12) / 2 + 2;
        // Up from item 0 wraps to item 3.
        press(up());
        assertEquals(3, menu.menuIndex);
        assertEquals(BAR, pixel(4, top + line * 4));
        assertEquals(0xffffff, pixel(4, top + line));
        press(down());
        assertEquals(0, menu.menuIndex);
        assertEquals(BAR, pixel(4, top + line));
        // Left soft on item 1 opens state 1, and right soft returns there with the highlight still
        // on item 1.
        press(down(), LEFT_SOFT);
        assertEquals(1, menu.state);
        press(RIGHT_SOFT);
        assertEquals(-1, menu.state);
        assertEquals(1, menu.menuIndex);
    }

    @Test
    public void t03OptionsToggleSoundAndVibraThenGoBack() {
        select(1);
        while (menu.subMenuIndex != 0) press(up());
        // The first line, "Sound", shows and toggles vibraOn; the second, "Vibra", soundOn.
        boolean first = menu.vibraOn, second = menu.soundOn;
        // Left soft, key 6 and key 4 all toggle the highlighted line, so each pair of presses sets
        // a value back.
        press(LEFT_SOFT);
        assertEquals(!first, menu.vibraOn);
        press(Canvas.KEY_NUM6);
        assertEquals(first, menu.vibraOn);
        press(down(), Canvas.KEY_NUM4);
        assertEquals(!second, menu.soundOn);
        press(LEFT_SOFT);
        assertEquals(second, menu.soundOn);
        assertEquals(first, menu.vibraOn);
        // The third line goes back to the main menu, which still highlights item 1.
        press(down(), LEFT_SOFT);
        assertEquals(-1, menu.state);
        assertEquals(1, menu.menuIndex);
    }

    @Test
    public void t04HelpScrollsWithinItsLinesAndEitherSoftKeyReturns() {
        select(2);
        assertEquals(2, menu.state);
        // Up at the top keeps helpScroll at 0. Scrolling down makes it negative, down to the
        // visible line count minus the help's line count, and each up adds one back.
        press(up());
        assertEquals(0, menu.helpScroll);
        for (int i = 0; i < 20; i++) press(down());
        int lowest = menu.canvasHeight / menu.font.getHeight() - RallyCanvas.helpLines.length;
        assertEquals(lowest, menu.helpScroll);
        press(up());
        assertEquals(lowest + 1, menu.helpScroll);
        press(RIGHT_SOFT);
        assertEquals(-1, menu.state);
        assertEquals(2, menu.menuIndex);
        // The main menu still highlights item 2, so left soft reopens help with helpScroll reset
        // to 0. Left soft in help returns as right soft does.
        press(LEFT_SOFT);
        assertEquals(0, menu.helpScroll);
        press(LEFT_SOFT);
        assertEquals(-1, menu.state);
        assertEquals(2, menu.menuIndex);
    }

    @Test
    public void t06ModeMenuWrapsAndGoesBack() {
        select(0);
        assertEquals(5, menu.state);
        assertEquals(0, menu.modeIndex);
        // There are three mode items: up wraps from 0 to 2, key 6 moves down and key 4 up. Key 4
        // followed by two downs goes 2, 0, 1.
        press(up());
        assertEquals(2, menu.modeIndex);
        press(Canvas.KEY_NUM6);
        assertEquals(0, menu.modeIndex);
        press(Canvas.KEY_NUM4, down(), down());
        assertEquals(1, menu.modeIndex);
        press(RIGHT_SOFT);
        assertEquals(-1, menu.state);
        select(0);
        // Item 2, reached by up from 0, returns to the main menu like right soft.
        press(up(), LEFT_SOFT);
        assertEquals(-1, menu.state);
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void t07LevelMenuWrapsAndGoesBack() {
        select(0);
        press(LEFT_SOFT);
        assertEquals(6, menu.state);
        assertEquals(0, menu.levelIndex);
        // There are four level items: up wraps from 0 to 3, key 6 wraps from 3 to 0, and key 4
        // then down go to 3 and back to 0.
        press(up());
        assertEquals(3, menu.levelIndex);
        press(Canvas.KEY_NUM6);
        assertEquals(0, menu.levelIndex);
        press(Canvas.KEY_NUM4, down());
        assertEquals(0, menu.levelIndex);
        // Left soft on item 3 returns to the mode menu. The next pair of presses shows that right
        // soft in the level menu does the same.
        press(up(), LEFT_SOFT);
        assertEquals(5, menu.state);
        press(LEFT_SOFT, RIGHT_SOFT);
        assertEquals(5, menu.state);
        press(RIGHT_SOFT);
        assertEquals(-1, menu.state);
    }

    @Test
    public void t08TrackSelectOffersOnlyUnlockedTracks() {
        // With one track unlocked, the track index stays within 0 and 1: key 4 stops at 0 and key
        // 6 at 1, with no wrap.
        menu.unlockedTracks = 1;
        select(0);
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(9, menu.state);
        assertEquals(0, menu.trackIndex);
        press(Canvas.KEY_NUM4);
        assertEquals(0, menu.trackIndex);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertEquals(1, menu.trackIndex);
        press(Canvas.KEY_NUM4);
        assertEquals(0, menu.trackIndex);
        // Down and left soft leave the track select for the level menu, as right soft does.
        press(down(), LEFT_SOFT);
        assertEquals(6, menu.state);
        press(LEFT_SOFT, RIGHT_SOFT);
        assertEquals(6, menu.state);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(-1, menu.state);
        // This is set back to 0 so that t09's race is the one that unlocks track 1.
        menu.unlockedTracks = 0;
    }

    @Test
    public void t09SingleRaceRunsFromCountdownThroughCheckpointsToTheResult() {
        startRace(0);
        // t08 left trackIndex at 0, so this races track 0.
        assertEquals(0, race.level);
        assertTrue(race.countdown);
        assertEquals(36000 + 3000, race.timeLimit);
        waitUntil("the countdown", 7000, () -> race.inputEnabled);
        hold(Canvas.KEY_NUM2);
        waitUntil("the first checkpoint", 5000, () -> race.curSplit == 1);
        // After the first checkpoint the limit becomes 24000, that is 57000 - 36000 + 3000.
        assertEquals(57000 - 36000 + 3000, race.timeLimit);
        waitUntil("the goal", 15000, () -> !race.notAtGoal);
        release(Canvas.KEY_NUM2);
        assertEquals(5, race.curSplit);
        showsMenu(8);
        // The result screen records the time a moment after it shows, hence the wait for
        // timeRecorded.
        waitUntil("the time recorded", 2000, () -> menu.timeRecorded);
        int time = (int) race.finishTime;
        assertTrue(time > 0);
        assertEquals(0, menu.recordRank);
        // The time takes slot 0 of track 0's row and marks it 1. Slot 1 keeps its flag 0 and its
        // time, since nothing shifts.
        assertArrayEquals(new int[] {1, time, 0, 139300}, java.util.Arrays.copyOf(RallyCanvas.bestTimes, 4));
        assertEquals(time, RallyCanvas.personalBests[0]);
        // Finishing unlocks track 1 and moves the track select on to it.
        assertEquals(1, menu.unlockedTracks);
        assertTrue(menu.trackAdvanced);
        assertEquals(1, menu.trackIndex);
        assertEquals(0, menu.resultIndex);
        // Result choice 1 leads to the mode menu, and right soft then ends the test on the main
        // menu.
        press(down(), LEFT_SOFT);
        assertEquals(5, menu.state);
        press(RIGHT_SOFT);
    }

    @Test
    public void t10TimeOutShowsItsSignThenTryAgain() {
        startRace(0);
        // After t09, trackIndex is 1.
        int track = menu.trackIndex;
        // The wait is the first stretch's limit, the first split plus 3000, plus 7000 more.
        waitUntil("the time-out", 5000 + RallyCanvas.trackSplits[track][0] + 3000 + 2000, () -> race.stalled);
        assertTrue(race.timeExpired);
        showsMenu(8);
        // A timed-out race unlocks nothing and offers choice 0 first, which starts the same track
        // again.
        assertFalse(menu.trackAdvanced);
        assertEquals(0, menu.resultState);
        assertEquals(0, menu.resultIndex);
        assertEquals(1, menu.unlockedTracks);
        press(LEFT_SOFT);
        raceStarts();
        assertEquals(track, race.level);
        assertFalse(race.timeExpired);
        waitUntil("the countdown", 7000, () -> race.inputEnabled);
        // Key 0 pauses the race into state 7. Up then left soft ends the rally at the mode menu.
        press(Canvas.KEY_NUM0);
        showsMenu(7);
        press(up(), LEFT_SOFT);
        showsMenu(5);
        press(RIGHT_SOFT);
    }

    @Test
    public void t11ResultOfTheLastTrackKeepsThePersonalBestAndOffersOnlyTheMenu() {
        menu.unlockedTracks = 9;
        menu.trackIndex = 9;
        // This personal best of 1000 ms is one that no drive beats.
        RallyCanvas.personalBests[9] = 1000;
        startRace(0);
        driveToGoal();
        showsMenu(8);
        waitUntil("the time recorded", 2000, () -> menu.timeRecorded);
        assertEquals(1000, RallyCanvas.personalBests[9]);
        // The drive still takes slot 0 of track 9's best times, at 9 * 6 + 1 = 55.
        assertEquals(race.finishTime, RallyCanvas.bestTimes[9 * 6 + 1]);
        assertFalse(menu.trackAdvanced);
        // resultState 1 offers only choice 1, the way to the mode menu, so down keeps it.
        assertEquals(1, menu.resultState);
        assertEquals(1, menu.resultIndex);
        press(down());
        assertEquals(1, menu.resultIndex);
        press(LEFT_SOFT);
        assertEquals(5, menu.state);
        press(RIGHT_SOFT);
        // These are set back to what t10 left, so t12 races track 1 again.
        menu.unlockedTracks = 1;
        menu.trackIndex = 1;
    }

    @Test
    public void t12PauseLeavesThePauseOutOfTheRaceTimeAndEndRallyReturns() throws Exception {
        startRace(0);
        waitUntil("the countdown", 7000, () -> race.inputEnabled);
        press(Canvas.KEY_NUM0);
        showsMenu(7);
        assertEquals(0, menu.optionIndex);
        // The 1.5 s spent paused must not count, so the 0.5 s of racing after resuming must add
        // less than 1.3 s.
        long before = race.elapsedTime;
        Thread.sleep(1500);
        press(LEFT_SOFT);
        waitUntil("the race resumed", 2000, () -> Phone.display().getCurrent() == race);
        Thread.sleep(500);
        assertTrue(race.elapsedTime - before < 1300);
        // Right soft during the race also opens the pause screen.
        press(RIGHT_SOFT);
        showsMenu(7);
        boolean first = menu.vibraOn;
        // The second pause line toggles vibraOn with both left soft and key 4. Three downs from it
        // wrap round four lines back to 0. Up then reaches the last line, which ends the rally.
        press(down(), LEFT_SOFT);
        assertEquals(!first, menu.vibraOn);
        press(Canvas.KEY_NUM4, down(), down(), down());
        assertEquals(first, menu.vibraOn);
        assertEquals(0, menu.optionIndex);
        press(up(), LEFT_SOFT);
        showsMenu(5);
        // Hidden, as when the phone pauses and resumes the MIDlet, the race pauses the same way.
        press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
        raceStarts();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The game comes back on the pause screen, state 7, and keeps the same menu canvas.
        showsMenu(7);
        assertSame(menu, midlet.canvas);
        press(up(), LEFT_SOFT);
        showsMenu(5);
        assertEquals(5, menu.state);
        press(RIGHT_SOFT);
    }

    @Test
    public void t13ChampionshipShowsGapsTablesRetryAndTheFinalPlacing() {
        startRace(1);
        // Mode 1 skips the track select and starts at currentTrack 0.
        assertEquals(1, race.mode);
        assertEquals(0, menu.currentTrack);
        waitUntil("the countdown", 7000, () -> race.inputEnabled);
        hold(Canvas.KEY_NUM2);
        waitUntil("the first checkpoint", 5000, () -> race.curSplit == 1);
        // The leader is the rival ranked first, taken at its first-split time.
        long leader = menu.raceTimes[menu.rankOrder[0] * 6];
        assertTrue(race.showDelta);
        assertTrue(race.inversedDelta);
        // The delta is the leader's time minus the player's, so it is negative when the player is
        // slower.
        assertEquals(leader - race.splitTime, race.checkpointDelta);
        waitUntil("the goal", 15000, () -> !race.notAtGoal);
        release(Canvas.KEY_NUM2);
        // State 10 is the table after each race, and it scrolls no further than maxScroll.
        showsMenu(10);
        for (int i = 0; i < 15; i++) press(down());
        assertEquals(menu.maxScroll / menu.font.getHeight(), menu.scrollPos);
        press(LEFT_SOFT);
        assertEquals(11, menu.state);
        assertEquals(race.finishTime, menu.totalTime);
        // Rival 0's total so far is its sixth time, raceTimes[5].
        assertEquals(menu.raceTimes[5], menu.totalTimes[0]);
        for (int i = 0; i < 15; i++) press(down());
        // At the bottom of the totals, key 6 picks choice 1. Left soft then retries: both totals
        // return to zero and track 0 starts again.
        press(Canvas.KEY_NUM6);
        assertEquals(1, menu.resultChoice);
        press(LEFT_SOFT);
        assertEquals(0, menu.totalTime);
        assertEquals(0, menu.totalTimes[0]);
        raceStarts();
        assertEquals(0, race.level);
        driveToGoal();
        showsMenu(10);
        long first = race.finishTime;
        press(LEFT_SOFT);
        // With currentTrack set to 8, the next race is level 9, the last. It ends on the final
        // placing screen, state 12.
        menu.currentTrack = 8;
        press(LEFT_SOFT);
        raceStarts();
        assertEquals(9, race.level);
        driveToGoal();
        showsMenu(12);
        // The total is the retried race's time plus the last race's; the first drive was taken
        // back by the retry.
        assertEquals(first + race.finishTime, menu.totalTime);
        assertEquals(0, menu.placing);
        // From the placing screen, left soft goes to the last race's table, then the totals, then
        // the main menu.
        press(LEFT_SOFT);
        assertEquals(10, menu.state);
        press(LEFT_SOFT);
        assertEquals(11, menu.state);
        assertEquals(first + race.finishTime, menu.totalTime);
        press(LEFT_SOFT);
        assertEquals(-1, menu.state);
    }

    @Test
    public void t90QuitSavesTheRecordsThatTheNextStartLoads() throws Exception {
        // This test must run last, since quitting ends the MIDlet that the other tests share.
        boolean sound = menu.soundOn, vibra = menu.vibraOn;
        int best = RallyCanvas.personalBests[0];
        while (menu.menuIndex != 3) press(down());
        // The key goes straight to the display access rather than through press. press's settle
        // looks up the current XRallyMain and would wait for one after this one has quit.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(LEFT_SOFT);
        waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        RecordStore store = RecordStore.openRecordStore("xrally", false);
        // Quitting saved record 1 as the sound and vibra bytes, and record 3 as the single byte 1.
        assertArrayEquals(new byte[] {(byte) (sound ? 1 : 0), (byte) (vibra ? 1 : 0)}, store.getRecord(1));
        assertArrayEquals(new byte[] {1}, store.getRecord(3));
        store.closeRecordStore();
        // These are cleared in memory so that the restarted game's values must come from the
        // store.
        RallyCanvas.personalBests[0] = 0;
        RallyCanvas.bestTimes[1] = 0;
        RallyCanvas next = Phone.restart().canvas;
        assertNotSame(menu, next);
        assertEquals(-2, next.state);
        // Times come back cut to hundredths, hence best / 10 * 10: 13457 returns as 13450.
        assertEquals(best / 10 * 10, RallyCanvas.personalBests[0]);
        assertEquals(best / 10 * 10, RallyCanvas.bestTimes[1]);
        assertEquals(1, next.unlockedTracks);
        assertEquals(sound, next.soundOn);
        assertEquals(vibra, next.vibraOn);
    }
}
