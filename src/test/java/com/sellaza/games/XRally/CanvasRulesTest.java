/*
 * Checks RallyCanvas rules on a canvas that is never shown: time formatting, the best-time table,
 * the rivals' times and ranks, championship totals, records through the record store, and the keys
 * of two result screens. bestTimes and personalBests are static and shared with the running game
 * and other test classes, so each test may change them and the After method writes the copies
 * back. saveAll and loadAll pair the save and load calls, and the load goes into a new canvas.
 */
package com.sellaza.games.XRally;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.sellaza.games.XRally.Phone.down;
import static com.sellaza.games.XRally.Phone.up;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of RallyCanvas that the menus, results, championship and saved records rest on. */
public class CanvasRulesTest {
    RallyCanvas canvas;
    int[] bestTimes, personalBests;

    @Before
    public void newCanvas() {
        canvas = new RallyCanvas(Phone.start());
        canvas.initLayout();
        bestTimes = RallyCanvas.bestTimes.clone();
        personalBests = RallyCanvas.personalBests.clone();
    }

    @After
    public void restoreTables() {
        // The copies go back into the same arrays rather than new ones, so everything that holds
        // the static tables sees the restored values.
        System.arraycopy(bestTimes, 0, RallyCanvas.bestTimes, 0, bestTimes.length);
        System.arraycopy(personalBests, 0, RallyCanvas.personalBests, 0, personalBests.length);
    }

    @Test
    public void formatTimeWritesMinutesSecondsAndCentiseconds() {
        // Milliseconds are split into minutes, seconds and hundredths: 137300 is 2 min 17 s 300
        // ms, shown as 02:17:30.
        assertEquals("02:17:30", canvas.formatTime(137300));
        assertEquals("00:00:00", canvas.formatTime(0));
        // Hundredths are cut, not rounded: 601999 ms is 10 min 1 s 999 ms, so the last field is
        // 99.
        assertEquals("10:01:99", canvas.formatTime(601999));
    }

    @Test
    public void recordResultTakesTheFirstEqualOrSlowerSlotWithoutShiftingTheOthers() {
        // Track 1's row is bestTimes[6..11], three pairs of a flag and a time. 130000 lands in
        // slot 1 because slot 0 holds a faster time and slot 1 an equal or slower one. 129840 then
        // takes slot 0 and overwrites its time without moving it down. 200000 beats no slot, so it
        // gets 3 and changes nothing.
        assertEquals(1, canvas.recordResult(130000, 1));
        assertEquals(0, canvas.recordResult(129840, 1));
        assertEquals(3, canvas.recordResult(200000, 1));
        int[] track1 = new int[6];
        System.arraycopy(RallyCanvas.bestTimes, 6, track1, 0, 6);
        // Slot 2 keeps its flag 0 and its time, so only the slots that a result took are marked 1.
        assertArrayEquals(new int[] {1, 129840, 1, 130000, 0, 133840}, track1);
    }

    @Test
    public void prepareTrackGivesEachRivalOneOffsetAndRanksThemByIt() {
        canvas.prepareTrack(0);
        int[] splits = RallyCanvas.trackSplits[0];
        for (int i = 0; i < 12; i++) {
            long offset = canvas.raceTimes[i * 6] - splits[0];
            for (int j = 0; j < 6; j++) assertEquals(splits[j] + offset, canvas.raceTimes[i * 6 + j]);
            // Rivals 0 to 4 get an offset in [1000 i, 1000 i + 500), so rival 3's lies in
            // 3000..3499; rivals 5 to 11 get one in [5000, 10000).
            long low = i < 5 ? 1000 * i : 5000, high = i < 5 ? 1000 * i + 500 : 10000;
            assertTrue(offset >= low && offset < high);
        }
        // rankOrder sorts the rivals by their first split, and the bands above keep rivals 0 to 4
        // ahead of the rest and in index order.
        for (int i = 0; i < 11; i++) {
            if (i < 5) assertEquals(i, canvas.rankOrder[i]);
            assertTrue(canvas.raceTimes[canvas.rankOrder[i] * 6] <= canvas.raceTimes[canvas.rankOrder[i + 1] * 6]);
        }
    }

    @Test
    public void updateTotalsAddsAndTakesBackAndTotalRankOfPlacesThePlayer() {
        canvas.resetTotals();
        canvas.prepareTrack(1);
        canvas.updateTotals(100000, 1, true);
        assertEquals(100000, canvas.totalTime);
        for (int i = 0; i < 12; i++) assertEquals(canvas.raceTimes[i * 5 + 4], canvas.totalTimes[i]);
        for (int i = 0; i < 11; i++) {
            assertTrue(canvas.totalTimes[canvas.totalOrder[i]] <= canvas.totalTimes[canvas.totalOrder[i + 1]]);
        }
        // A total equal to the third rival's ranks 2, ahead of the rival it ties. A total slower
        // than every rival's gives 12.
        assertEquals(0, canvas.totalRankOf(100000));
        assertEquals(2, canvas.totalRankOf(canvas.totalTimes[canvas.totalOrder[2]]));
        assertEquals(12, canvas.totalRankOf(Long.MAX_VALUE));
        // false subtracts the same race again, so with raceTimes unchanged since the add, every
        // total returns to zero.
        canvas.updateTotals(100000, 1, false);
        assertEquals(0, canvas.totalTime);
        assertArrayEquals(new long[12], canvas.totalTimes);
    }

    @Test
    public void recordsRoundTripInCentiseconds() {
        canvas.soundOn = false;
        canvas.unlockedTracks = 4;
        RallyCanvas.personalBests[2] = 137305;
        RallyCanvas.bestTimes[12] = 1;
        RallyCanvas.bestTimes[13] = 61999;
        saveAll(canvas);
        // These are cleared before loading, so the values asserted below can only come from the
        // store.
        RallyCanvas.personalBests[2] = 0;
        RallyCanvas.bestTimes[12] = 0;
        RallyCanvas.bestTimes[13] = 0;
        RallyCanvas next = loadAll();
        assertFalse(next.soundOn);
        assertTrue(next.vibraOn);
        assertEquals(4, next.unlockedTracks);
        // Times are stored in hundredths, so 137305 ms comes back as 137300 and 61999 as 61990.
        // The flag 1 at bestTimes[12] comes back unchanged.
        assertEquals(137300, RallyCanvas.personalBests[2]);
        assertEquals(1, RallyCanvas.bestTimes[12]);
        assertEquals(61990, RallyCanvas.bestTimes[13]);
    }

    @Test
    public void recordsOfTheWrongSizeOrNoStoreLeaveTheDefaults() throws Exception {
        canvas.soundOn = false;
        canvas.unlockedTracks = 4;
        saveAll(canvas);
        RecordStore store = RecordStore.openRecordStore("xrally", false);
        // setRecord only replaces ids that exist, so this relies on saveAll having written records
        // 1 to 4. Each load must reject a three-byte record and keep its defaults.
        for (int id = 1; id <= 4; id++) store.setRecord(id, new byte[3], 0, 3);
        store.closeRecordStore();
        // This is set so that a rejected load that still wrote personalBests would show.
        RallyCanvas.personalBests[0] = 7;
        RallyCanvas next = loadAll();
        assertTrue(next.soundOn);
        assertEquals(0, next.unlockedTracks);
        assertEquals(7, RallyCanvas.personalBests[0]);
        assertArrayEquals(bestTimes, RallyCanvas.bestTimes);
        // With no store at all, loading keeps the defaults too.
        RecordStore.deleteRecordStore("xrally");
        next = loadAll();
        assertTrue(next.soundOn);
        assertEquals(0, next.unlockedTracks);
    }

    @Test
    public void resultChoicesWrapDownToTheLowestOfferedChoice() {
        // State 8 is the result screen. With resultState 0 the choices are 0 and 1, and down wraps
        // between them. With resultState 1 only choice 1 is offered, so neither key moves it.
        canvas.state = 8;
        canvas.keyPressed(down());
        assertEquals(1, canvas.resultIndex);
        canvas.keyPressed(down());
        assertEquals(0, canvas.resultIndex);
        canvas.keyPressed(up());
        assertEquals(1, canvas.resultIndex);
        canvas.resultState = 1;
        canvas.keyPressed(down());
        assertEquals(1, canvas.resultIndex);
        canvas.keyPressed(up());
        assertEquals(1, canvas.resultIndex);
    }

    @Test
    public void totalTableChoicesSwitchOnlyAtTheBottomAndStayOnTheMenuAfterTheLastTrack() {
        // State 11 is the championship totals table, and key 6 does nothing there until it is
        // scrolled to its end.
        canvas.state = 11;
        canvas.keyPressed(RallyCanvas.KEY_NUM6);
        assertEquals(0, canvas.resultChoice);
        for (int i = 0; i < 20; i++) canvas.keyPressed(down());
        assertEquals(canvas.maxScroll / canvas.font.getHeight(), canvas.scrollPos);
        // At the bottom, keys 6 and 4 both flip resultChoice between 0 and 1.
        canvas.keyPressed(RallyCanvas.KEY_NUM6);
        assertEquals(1, canvas.resultChoice);
        canvas.keyPressed(RallyCanvas.KEY_NUM6);
        assertEquals(0, canvas.resultChoice);
        canvas.keyPressed(RallyCanvas.KEY_NUM4);
        assertEquals(1, canvas.resultChoice);
        // Neither key changes choice 2.
        canvas.resultChoice = 2;
        canvas.keyPressed(RallyCanvas.KEY_NUM4);
        canvas.keyPressed(RallyCanvas.KEY_NUM6);
        assertEquals(2, canvas.resultChoice);
    }

    static void saveAll(RallyCanvas canvas) {
        canvas.saveSettings();
        canvas.saveRecords();
        canvas.savePersonalBests();
    }

    /**
     * The fresh canvas has loaded nothing, so every value it shows comes from the three loads.
     */
    static RallyCanvas loadAll() {
        RallyCanvas next = new RallyCanvas(Phone.start());
        next.loadSettings();
        next.loadRecords();
        next.loadPersonalBests();
        return next;
    }
}
