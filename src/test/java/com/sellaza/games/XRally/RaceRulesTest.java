/*
 * Checks RallyCanvas2, the race canvas, built on a fresh RallyCanvas with track 0 loaded. It
 * covers the map's size and tiles, speed and heading, steering, wall collisions, the camera and
 * tile copying into the back buffer. newRace loads map 0 and resets the car for each test. place
 * then sets a position and step directly, in the fixed point that moveCar reads.
 */
package com.sellaza.games.XRally;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of RallyCanvas2 that a race rests on: the track file, the car, the camera, drawing. */
public class RaceRulesTest {
    RallyCanvas2 race;

    @Before
    public void newRace() {
        race = new RallyCanvas2(new RallyCanvas(Phone.start()));
        assertTrue(race.loadMap(0));
        race.resetCar();
    }

    @Test
    public void loadMapReadsTheTrackAndRefusesAShortFile() {
        assertEquals(3, race.mapWidth);
        assertEquals(14, race.mapHeight);
        // mapData is stored row by row, mapWidth tiles wide, so tile (1, 1) is index 4 and tile
        // (1, 13) is index 40.
        assertEquals(19, race.mapData[1 * 3 + 1]);
        assertEquals(0x12, race.mapData[13 * 3 + 1]);
        // loadMap returns false for map 98.
        assertFalse(race.loadMap(98));
    }

    @Test
    public void accelerateTurnsTheHeadingRoundOnAChangeOfDirectionAndCapsTheSpeed() {
        // The speed is ten times the steps: -20 gives -200 and drive direction -1.
        race.accelerate(-20);
        assertEquals(-200, race.carSpeed);
        assertEquals(-1, race.driveDir);
        assertEquals(12, race.carRotIdx1);
        assertEquals(4, race.carRotIdx2);
        assertEquals(-10000, race.yStep);
        // Four steps of -20 would reach -800, but the speed is capped at -600.
        for (int i = 0; i < 3; i++) race.accelerate(-20);
        assertEquals(-600, race.carSpeed);
        // At speed 0 the heading stays 12. The next step past 0 flips driveDir to 1 and turns the
        // heading half round: 12 + 8 = 20, which wraps to 4 of 16.
        for (int i = 0; i < 3; i++) race.accelerate(20);
        assertEquals(0, race.carSpeed);
        assertEquals(12, race.carRotIdx1);
        race.accelerate(20);
        assertEquals(1, race.driveDir);
        assertEquals(4, race.carRotIdx1);
        assertEquals(10000, race.yStep);
        race.accelerate(20);
        assertEquals(200, race.carSpeed);
    }

    @Test
    public void turnWheelTurnsOnlyAMovingCarAndWrapsTheHeading() {
        // A car at rest does not turn.
        race.turnWheel(1);
        assertEquals(4, race.carRotIdx1);
        race.accelerate(-20);
        // Four turns take the heading from 12 past 15 to 0, with step (10000, 0). One turn back
        // then wraps 0 to 15.
        for (int i = 0; i < 4; i++) race.turnWheel(1);
        assertEquals(0, race.carRotIdx1);
        assertEquals(8, race.carRotIdx2);
        assertEquals(10000, race.xStep);
        assertEquals(0, race.yStep);
        race.turnWheel(-1);
        assertEquals(15, race.carRotIdx1);
        assertEquals(-3826, race.yStep);
    }

    @Test
    public void moveCarStopsAtTheWallsAndTheMapEdgeAndSlowsTheCar() {
        // Tiles are 32 px. The car starts in tile row 5 at x 40 and runs left at full speed.
        place(40, 5 * 32 + 12, -10000, 0);
        for (int i = 0; i < 20; i++) race.moveCar();
        // It stops one pixel inside x 32, loses its speed and does not spin.
        assertEquals(32 + 1, race.carX);
        assertEquals(0, race.carSpeed);
        assertEquals(0, race.spin);
        place(40, 5 * 32 + 12, 10000, 0);
        for (int i = 0; i < 20; i++) race.moveCar();
        // Going right, it stops where its far side, 16 px on, is one pixel short of x 64.
        assertEquals(64 - 1 - 16, race.carX);
        place(40, 12, 0, -10000);
        for (int i = 0; i < 20; i++) race.moveCar();
        // Going up, y stops at 0, the map's top edge.
        assertEquals(0, race.carY);
    }

    @Test
    public void centerCameraFollowsTheCarInsideTheMap() {
        race.carY = 0;
        race.centerCamera();
        assertEquals(16, race.cameraX);
        assertEquals(0, race.cameraY);
        race.carY = 200;
        race.centerCamera();
        // Away from the edges the camera centres on the car: carY + 8 - 64 = 144.
        assertEquals(200 + 8 - 64, race.cameraY);
        race.carY = 440;
        race.centerCamera();
        // At the foot it is clamped to the map height minus the screen, 448 - 128 = 320.
        assertEquals(14 * 32 - 128, race.cameraY);
        race.mapWidth = 10;
        race.carX = 300;
        race.centerCamera();
        // The same clamp applies in x: 320 - 128 = 192 on a 10-tile map, and 0 at the left edge.
        assertEquals(10 * 32 - 128, race.cameraX);
        race.carX = 0;
        race.centerCamera();
        assertEquals(0, race.cameraX);
    }

    @Test
    public void copyTileClipsAtTheBackBufferEdges() {
        short[] tile = new short[64 * 64];
        for (int i = 0; i < tile.length; i++) tile[i] = (short) (i + 1);
        race.backBuffer = new short[128 * 128];
        // A 32x32 block of a 64-wide tile sheet is drawn at (-10, 120). Ten columns are cut on the
        // left and only source rows 0 to 7 fit above row 128, so the block's last pixel lands at
        // (21, 127).
        race.copyTile(tile, 64, 0, 0, 32, 32, -10, 120);
        assertEquals(tile[10], race.backBuffer[120 * 128]);
        assertEquals(tile[7 * 64 + 31], race.backBuffer[127 * 128 + 21]);
        assertEquals(0, race.backBuffer[127 * 128 + 22]);
        assertEquals(0, race.backBuffer[119 * 128]);
        // At (110, -5) the first five rows and every column past 127 are cut, so source (17, 31)
        // ends at (127, 26).
        race.copyTile(tile, 64, 0, 0, 32, 32, 110, -5);
        assertEquals(tile[5 * 64], race.backBuffer[110]);
        assertEquals(tile[31 * 64 + 17], race.backBuffer[26 * 128 + 127]);
        assertEquals(0, race.backBuffer[27 * 128 + 110]);
        // On a screen wider than 128, a tile at 144 lies past the back buffer and is left out.
        race.copyTile(tile, 64, 0, 0, 32, 32, 144, 0);
    }

    /** Puts the car at (x, y) going at full speed along the step (xStep, yStep). */
    void place(int x, int y, int xStep, int yStep) {
        // Positions keep 13 fraction bits, so x 40 is stored as 40 << 13 = 327680.
        race.carPosX = x << 13;
        race.carPosY = y << 13;
        race.xStep = xStep;
        race.yStep = yStep;
        // -600 with driveDir -1 is the speed cap seen in the accelerate test.
        race.carSpeed = -600;
        race.driveDir = -1;
    }
}
