package com.sellaza.games.XRally;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen race canvas. It loads tracks and graphics, runs the loop through paint and
 * callSerially, and handles car physics, checkpoints and timers.
 */
public class RallyCanvas2 extends FullCanvas implements Runnable
{
	int mapWidth;
	int mapHeight;
	int cameraX, cameraY;
	int viewTilesX = 2, viewTilesY = 2;
	
	int[] checkpoints;
	byte[] mapData;
	
	RallyCanvas canvas;
	static short[] mapTiles;
	static short[] spriteGfx, menuGfx;
	
	Graphics g;
	DirectGraphics dg;
	short[] backBuffer;
	
	Thread loopThread;
	Display display;
	
	int screenWidth, screenHeight;
	int state;
	boolean active = false;
	int level;
	static boolean[] beepPlayed = { false, false, false, false };
	
	void startLevel(int level) {
		System.gc();
		
		loadMap(level);

		this.active = true;

		int startX = 0;
		int startY = 0;
		int checkpointCount = 0;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				// Cell value 0x12 sets the start. If several exist, the last one in row order
				// wins. Cells of value 20 become checkpoints.
				if (mapData[(y * mapWidth + x)] == 0x12) {
					//locate car
					startX = x << 5;
					startY = y << 5;
				}
				if (mapData[(y * mapWidth + x)] == 20) {
					checkpointCount++;
				}
			}
		}
		
		// Each checkpoint takes three ints: cell x, cell y and a reached flag that stays 0 until the
		// car enters the cell. updateRace relies on this stride.
		checkpoints = new int[checkpointCount * 3];
		int item = 0;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
					if (mapData[(y * mapWidth + x)] == 20) {
						checkpoints[item * 3] = x;
						checkpoints[item * 3 + 1] = y;
						checkpoints[item * 3 + 2] = 0; //inactive
						item++;
					}
				}
			}
		
		// The first leg's limit is the first record split plus 3000 ms. It is replaced at each
		// checkpoint.
		timeLimit = (RallyCanvas.trackSplits[level][0] + 3000);

		
		resetCar();
		
		maxX = ((mapWidth << 5) - 0x10) << 13;
		maxY = ((mapHeight << 5) - 0x10) << 13;
		carX = startX + 8; carY = startY + 12;
		// Positions are fixed point with 13 fraction bits, so carPosX >> 13 is the pixel. Adding
		// (8, 12) to the start cell's corner places the 16 px car inside its 32 px tile.
		carPosX = ((startX + 8) << 13); carPosY = ((startY + 12) << 13);
		centerCamera();
		finished = false;
		countdown = true;
		inputEnabled = false;
		goalShown  = false;
		notAtGoal = true;
		stalled = false;
		timeExpired = false;
		showSplit = false;
		showDelta = false;
		curSplit = 0;
		checkpointStart = 0;
		elapsedTime = 0;
		
		//init beep;
		beep.init(2093, 300);
		// beepPlayed is static, so each countdown beep sounds once per level only if it is cleared
		// here.
		for (int i = 0; i < beepPlayed.length; i++) { beepPlayed[i] = false; }
		
		for (int i = 0; i < heldKeys.length; i++) { heldKeys[i] = false; }

		requestExit = false;
		quitting = false;
		state = STATE_GAME;
		// start thread
		if (display.getCurrent() != this)
			display.setCurrent(this);

		startTime = System.currentTimeMillis();
		
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
		
	}
	
	// load map: width byte, height byte, then one byte per cell
	boolean loadMap(int level) {
		System.gc();
		this.level = level;
		try {
			System.gc();
			// Level index 0 reads "/map1.map". Width and height are signed bytes, so values above
			// 127 turn negative, and a stored 0xFF reads as -1 and is refused like end of stream.
			InputStream in = getClass().getResourceAsStream("/map" + (level + 1) + ".map");
			byte mapWidth, mapHeight;
			mapWidth = (byte) in.read();
			if (mapWidth == -1) return false;
			mapHeight = (byte) in.read();
			if (mapHeight == -1) return false;
			mapData = null;
			mapData = new byte[mapWidth * mapHeight];
			this.mapWidth = mapWidth; this.mapHeight = mapHeight;
			if (in.read(mapData, 0, mapWidth * mapHeight) != mapWidth * mapHeight) return false;
			in.close();
			in = null;
		} catch (IOException ioe) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return true;
	}
	
	/**
	 * M_TIME_LIMIT (0) and M_CHAMPIONSHIP (1) are final fields set here. They match the mode values
	 * tested in run.
	 */
	RallyCanvas2(RallyCanvas canvas) {
		M_TIME_LIMIT = 0;
		M_CHAMPIONSHIP = 1;
		this.canvas = canvas;
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewTilesX = screenWidth / 32;
		viewTilesY = screenHeight / 32;
		System.gc();
	}
	
	// Renders to backbuffer and repaints the screen
	
	protected void paint(Graphics g) {
		dg = DirectUtils.getDirectGraphics(g);
		switch (state) {
			case STATE_LOAD:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (canvas.loadingImage != null) {
					g.drawImage(canvas.loadingImage, (screenWidth - canvas.loadingImage.getWidth()) >> 1, (screenHeight - canvas.loadingImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				}
				dg = null;
				return;
			case STATE_GAME:
				break;
			default:
				return;
			}
		
		startFrameTime = System.currentTimeMillis();
		// heldKeys[0..5] come from keys 2, 8, 4, 6, 1 and 3. The diagonal keys steer and also
		// accelerate by -11.
		if (!goalShown) {
			// Player's input
			if (heldKeys[0]) accelerate(-20);
			if (heldKeys[1]) accelerate(20);
			if (heldKeys[2]) turnWheel(-1);
			if (heldKeys[3]) turnWheel(1);
			if (heldKeys[4]) { turnWheel(-1); accelerate(-11); }
			if (heldKeys[5]) { turnWheel(1); accelerate(-11); }
		
			}
		
		// Recalc car coords
		moveCar();
		
		// Draw section of map
		this.g = g;
		
		int cell, ox, oy;

		// viewTilesX and viewTilesY are screen size / 32. The loop covers the car's tile ± that
		// many tiles, e.g. 4 and 9 columns on a 128 px screen, and skips cells off the map.
		int gx = carX >> 5, gy = carY >> 5;
		int lx = gx - viewTilesX, rx = gx + viewTilesX;
		int dy = gy - viewTilesY, uy = gy + viewTilesY;
		int cellX, cellY;

		for (cellY = dy; cellY <= uy; cellY++) {
			if (cellY < 0 || cellY >= mapHeight) continue;
			for (cellX = lx; cellX <= rx; cellX++) {
				if (cellX < 0 || cellX >= mapWidth) continue;

				cell = mapData[cellY * mapWidth + cellX];
				ox = (cellX << 5) - cameraX;
				oy = (cellY << 5) - cameraY;
				if ((ox < -31 && ox >= screenWidth) || (oy < -31 && oy >= screenHeight)) continue;

				// Map value v draws sprite v + 16. Values 0 to 15 come from the 128 px tile atlas
				// and 16 to 28 from tile entries of the sprite sheet.
				drawSprite(cell + 16, ox, oy, this.dg, false);
			}
		}

		// The back buffer is always 128×128 at the screen origin, and copyTile clips to that size.
		// The car frame is (16 - carRotIdx2 + 8) % 16, so heading 4 shows frame 4 and heading 0
		// shows frame 8.
		dg.drawPixels(backBuffer, false, 0, 128, 0, 0, 128, 128, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		// Draw car
		drawSprite((sinTable.length - carRotIdx2 + 8) % sinTable.length, carX - cameraX, carY - cameraY, this.dg, true);
		
		// Race logic and HUD
		updateRace(elapsedTime);

		long calcTime = System.currentTimeMillis() - startFrameTime;
		if (calcTime > 1000) {
			calcTime = frametime;
			}
			else
			{
			frametime = calcTime;
		}
		
		// Keep roughly 70 ms per frame
		int dTime;
		if (calcTime <= 70) {
			// The target frame is 70 ms. A 62 ms frame sleeps 8 ms, raised to 10, and a frame over
			// 70 ms does not sleep.
			dTime = 70 - (int)calcTime;
			if (dTime > 5 && dTime < 10) { dTime = 10; }
		} else {
			dTime = 0;
		}
		
		try {
			Thread.sleep(dTime);
		} catch (Exception e) { }
		// Increment timer
		elapsedTime = System.currentTimeMillis() - startTime;

		// This schedules run() on the event thread, and run repaints, so the pair forms the game
		// loop. Clearing loopThread stops it after the current frame.
		if (loopThread != null) display.callSerially(this);
	}
	
	// Update display
	public void run() {
		// run has two roles. In STATE_LOAD it performs the switch recorded by switchScene on a new
		// thread. In STATE_GAME it is one loop tick called back from paint.
		switch (state) {
			case STATE_LOAD:
				switch(nextState) {
				case STATE_MENU:
					releaseGame();
					loadMenu();
					display.setCurrent(canvas);
					canvas.repaint();
					loopThread = null;
					System.gc();
					return;
				case STATE_GAME:
					releaseMenu();
					loadGame();
					System.gc();
					setMode(nextMode);
					startLevel(nextLevel);

					repaint();
					return;
				default:
					return;
				}
			case STATE_GAME:
				if (!requestExit) {
					repaint();
				} else {
					if (goalShown) {
						if (mode == 0) {
							canvas.state = 8;
							canvas.resultIndex = 0;
						} else
						if (mode == 1) {
							if (level == 9) {
								canvas.updateTotals(finishTime, level, true);
								canvas.placing = canvas.totalRankOf(canvas.totalTime);
								canvas.state = 12;
							} else {
								canvas.state = 10;
							}
							canvas.scrollPos = 0;
						}
					}

					// A pause, where requestExit is set with no goal or stall, only hands back the
					// display and keeps game data for resumeGame. A finished or stalled race
					// releases the game and reloads the menu.
					if (!goalShown && !stalled) {
						active = false;
						loopThread = null; // stop thread
						display.setCurrent(canvas);
					} else {
						active = false;
						loopThread = null;
						switchScene(STATE_MENU, 0, 0); // release game data, restore main menu
					}
				}
				return;
			}
		}
		
		// Controls
protected void keyRepeated(int key) {
	if (!inputEnabled) return;
	if (state == STATE_LOAD) return;
	if (!timeExpired) { setKeyState(key, true); repaint(); }
	}

public void keyPressed(int key) {
	if (!inputEnabled) return;
	if (state == STATE_LOAD) return;
	if (!timeExpired) {
		if ((key == KEY_SOFTKEY2) || (key == KEY_NUM0)) {
			quitting = true;
			// pause game, return to main menu
			pauseGame();

			canvas.state = 7;
			canvas.optionIndex = 0;
		} else {
			setKeyState(key, true); repaint();
		}
	}
}

public void keyReleased(int key) {
	// Release is not gated on inputEnabled or timeExpired, so a held key is always cleared.
	setKeyState(key, false);
}

void clearHeldKeys(int sp) {
	for (int i = 0; i < 6; i++)
		if (sp != i) {
			heldKeys[i] = false;
		}
}

/**
 * Pressing one control clears the other five, so only one drive key counts at a time.
 */
void setKeyState(int key, boolean pressed) {
	switch (key) {
	case KEY_NUM4:
		heldKeys[2] = pressed;
		if (pressed) clearHeldKeys(2);
		break;
	case KEY_NUM2:
		heldKeys[0] = pressed;
		if (pressed) clearHeldKeys(0);
		break;
	case KEY_NUM8:
		heldKeys[1] = pressed;
		if (pressed) clearHeldKeys(1);
		break;
	case KEY_NUM6:
		heldKeys[3] = pressed;
		if (pressed) clearHeldKeys(3);
		break;
	case KEY_NUM1:
		heldKeys[4] = pressed;
		if (pressed) clearHeldKeys(4);
		break;
	case KEY_NUM3:
		heldKeys[5] = pressed;
		if (pressed) clearHeldKeys(5);
		break;
		}
	}

protected void hideNotify() {
	// quitting is set on the soft-key path, which already pauses. This branch covers the canvas
	// being hidden any other way, and sets quitting too, so that the hides that follow until
	// resumeGame or the next race are not taken for another pause.
	if (active && !quitting) {
		canvas.state = 7;
		canvas.optionIndex = 0;
		quitting = true;
		pauseGame();
		requestExit = true;
		active = false;
		loopThread = null;
		display.setCurrent(canvas);
	}
}

protected void showNotify() {
	if (!active) active = true;
}

	void pauseGame() {
		requestExit = true;
		for (int i = 0; i < heldKeys.length; i++) heldKeys[i] = false;
		pausedAt = System.currentTimeMillis();
	}

	void resumeGame() {
		quitting = false;
		requestExit = false;
		Display.getDisplay(canvas.midlet).setCurrent(this);
		for (int i = 0; i < heldKeys.length; i++) heldKeys[i] = false;
		// Shifting startTime by the paused span keeps pause time out of elapsedTime.
		startTime += (System.currentTimeMillis() - pausedAt);
		loopThread = new Thread(this);
		loopThread.start();
	}
	
	/**
	 * The camera aims at the car's centre (+8 on a 16 px car) and stays inside the map. When the
	 * map is no wider or taller than the screen, it gets a fixed offset from the size difference
	 * instead.
	 */
	void centerCamera() {
		int centreX = carX + 8, centreY = carY + 8;
		int mapPixelWidth = this.mapWidth << 5, mapPixelHeight = this.mapHeight << 5;
		int fw = this.screenWidth, fh = this.screenHeight;
		int camX = centreX - (fw >> 1), camY = centreY - (fh >> 1);

		if (fw < mapPixelWidth) {
			int maxCamX = mapPixelWidth - fw;
			if (camX < 0) camX = 0;
			if (camX > 0 && camX > maxCamX) {
				camX = maxCamX;
			}
		} else {
			camX = -((mapPixelWidth - fw) >> 1);
		}
		if (fh < mapPixelHeight) {
			int maxCamY = mapPixelHeight - fh;
			if (camY < 0) camY = 0;
			if (camY > 0 && camY > maxCamY) {
				camY = maxCamY;
			}
		} else {
			camY = -((mapPixelHeight - fh) >> 1);
		}
		this.cameraX = camX; this.cameraY = camY;
	}
	

	
void switchScene(int nextState, int arg, int level) {
	state = STATE_LOAD;
	if (display.getCurrent() != this)
		display.setCurrent(this);
	repaint();
	try {
		// The 100 ms sleep gives the load screen a chance to paint before the transition thread
		// frees and loads data.
		Thread.sleep(100);
	} catch (InterruptedException ie) {}
	this.nextState = nextState;
	this.nextLevel = level;
	this.nextMode = arg;
	loopThread = null;
	System.gc();
	loopThread = new Thread(this);
	loopThread.start();
}

	static final int STATE_LOAD = 0, STATE_GAME = 1;
	
	// Race modes
	final int M_TIME_LIMIT;
	final int M_CHAMPIONSHIP;
	boolean countdown = false;
	boolean inputEnabled = true;
	
	long startTime;
	boolean notAtGoal = true;
	boolean finished = false;
	long finishTime = 0;
	long elapsedTime = 0;
	long lastFrameTime = 0;
	int frameCount = 0;
	//performanse related
	long frametime;
	long startFrameTime;
	boolean goalShown = false;
	long goalTime;
	boolean stalled = false;
	long checkpointStart;
	long timeLimit;
	long stallStart;
	boolean timeExpired = false;
	// split info
	int curSplit;
	boolean showSplit = false;
	long splitTime;
	long checkpointDelta;

	boolean showDelta = false;
	boolean inversedDelta = false;

	// Sound to use	
	Sound beep = new Sound(0, 1);
	
	void updateRace(long time) {
		long raceTime;
		if (countdown) {
			if (drawCountdown(time)) {
				// When the countdown ends, startTime is reset so race time counts from zero from
				// that frame. Until then raceTime stays 0.
				startTime = System.currentTimeMillis();
				}
			raceTime = 0;
			} else {
			raceTime = time;
			}
		
		int rx = carX >> 5, ry = carY >> 5;
		
		// Update checkpoints
		if (!goalShown)
			for (int i = 0; i < (checkpoints.length / 3); i++) {

				if (checkpoints[i * 3 + 2] == 0) { // if checkpoint not achieved,
												// check it

					if (rx == checkpoints[i * 3] && ry == checkpoints[i * 3 + 1]) {

						checkpoints[i * 3 + 2] = 1;
						showSplit = true;
						splitTime = raceTime;
						// Pushing i past the count ends the loop, so at most one checkpoint is
						// taken per frame.
						i = checkpoints.length; //exit from loop

						// trackSplits[level] needs one more entry than the number of checkpoints
						// reached. Splits 20000 and 35000 give 15000 + 3000 = 18000 ms for the
						// next leg.
						timeLimit = (RallyCanvas.trackSplits[level][curSplit + 1] - RallyCanvas.trackSplits[level][curSplit])
								+ 3000;
						checkpointStart = raceTime;

						timeExpired = false;
						stalled = false;

						// display delta
						if (mode == M_CHAMPIONSHIP) {
							// The post-increment reads the record for the checkpoint just reached
							// before curSplit moves on. inversedDelta is true when this run is at
							// or ahead of the record split.
							setBestFromRecord(curSplit++);
							checkpointDelta = (bestTime - raceTime);
							if (checkpointDelta < 0) {
								inversedDelta = false;
								checkpointDelta = -checkpointDelta;
							} else {
								inversedDelta = true;
							}

							showDelta = true;

						} else {
							curSplit++;
						}

						}
				}
			}
		
		// update split
		if (showSplit) {
			if ((raceTime - splitTime) < 1000) {
				drawSprite(45, (screenWidth - 64) >> 1, ((screenHeight - 9) >> 1) - 10, dg, true);
			} else {
				showSplit = false;
			}
		}
		if (showDelta) {
			if ((raceTime - splitTime) < 3000) {
				drawTimer(checkpointDelta, false);
			} else {
				showDelta = false;
			}
		}
		
		// cell below the car
		int dx = rx, dy = (carY + 32) >> 5;
		// The goal test uses the cell 32 px below the car's top edge, clamped to the map, not the
		// car's own cell.
		if (dy >= mapHeight) dy = mapHeight - 1;
		if (dx >= mapWidth) dx = mapWidth - 1;
		
		if (notAtGoal && mapData[dy * mapWidth + dx] == 19) {
			// reached the goal
			notAtGoal = false;
			goalShown = true;
			goalTime = raceTime;
			finishTime = raceTime;
			finished = true;
			inputEnabled = false;
			stalled = false;
			}

		// update goal
		if (goalShown) {
			if ((raceTime - goalTime) < 3000) {
				drawSprite(46, (screenWidth - 40) >> 1, ((screenHeight - 9) >> 1) - 10, dg, true);
			} else {
				requestExit = true;
			}
		}

		// follow the car
		if (!finished) {
			centerCamera();
		}
	if (!notAtGoal) { drawTimer(finishTime, true); } else {
			if (countdown) {
				if (mode == M_TIME_LIMIT) {
					drawTimer(timeLimit, false);
				}
				drawTimer(0, true);
			} else
				if (mode == M_TIME_LIMIT) {
					// update time limit counter
					if (!stalled) {
						// The time-limit mode counts from the last checkpoint. Below zero it
						// clamps, sets timeExpired and drops held keys, and keyPressed then
						// ignores input.
						long remainingTime = (timeLimit - (raceTime - checkpointStart));
						if (remainingTime < 0) {
							remainingTime = 0;
							timeExpired = true;
							// Reset key press
							for (int i = 0; i < heldKeys.length; i++) heldKeys[i] = false;
						}

						drawTimer(remainingTime, false);
						drawTimer(raceTime, true);
					} else {
						// show the sign for 3 seconds, then exit
						if ((raceTime - stallStart) < 3000) {
							drawSprite(47, (screenWidth - 48) >> 1, ((screenHeight - 8) >> 1) - 10, dg, true);
						} else {
							requestExit = true;
							canvas.state = 8;
							canvas.resultIndex = 0;
						}
					}
				} else {
					drawTimer(raceTime, true);
				}
		}

		// time ran out and the car has stopped
		if (timeExpired && spin == 0) {
		// The car counts as stalled only once it has rolled to a stop with spin 0. stallStart and
		// finishTime are taken on the first such frame.
		if (!stalled) {
				canvas.resultState = 0;
				canvas.resultIndex = 0;
				stallStart = raceTime;
				finishTime = raceTime;
				drawTimer(finishTime, true);
			}
		stalled = true;
		}
	}
	
	void setBestFromRecord(int cpi) {
		int m = RallyCanvas.trackSplits[level].length;
		// raceTimes holds one flat row of m split times per record. The row of rankOrder[0] starts
		// at rankOrder[0] × m.
		bestTime = canvas.raceTimes[(canvas.rankOrder[0] * m) + cpi];
	}
	
	void setMode(int mode) {
		this.mode = mode;
		}
	
	// draws mm:ss:cc, right to left
	void drawTimer (long time, boolean right) {
		int y;
		if (!right) { y = screenHeight - 8; } else { y = 0; }
		// Example: 83450 ms gives 1 min, 23 s and 45 cs. Digit sprites are 52 + digit and 64 is
		// the separator, and the 9 px digits are placed 8 px apart.
		long totalSeconds = time / 1000;
		int minutes = (int)(totalSeconds / 60);
		int seconds = (int)(totalSeconds % 60);
		int centisecs = (int)(time - (minutes * 60 + seconds) * 1000) / 10;
		int centiDigit = centisecs % 10;
		// This centres the 72 px row. The bottom timer in M_CHAMPIONSHIP sits a few pixels further
		// right, leaving room for the sign sprite at dx - 63.
		int dx = screenWidth - ((screenWidth - 72 + (!right && mode == M_CHAMPIONSHIP? -9 : 0)) >> 1) - 9;
		drawSprite(52 + centisecs % 100 % 10, dx, y, dg, true);
		drawSprite(52 + (centisecs % 100 - centiDigit) / 10, dx - 9 + 1, y, dg, true);
		drawSprite(64, dx - 18 + 2, y, dg, true);
		drawSprite(52 + seconds % 10, dx - 27 + 3, y, dg, true);
		drawSprite(52 + (seconds - seconds % 10) / 10, dx - 36 + 4, y, dg, true);
		drawSprite(64, dx - 45 + 5, y, dg, true); 		
		drawSprite(52 + minutes % 10, dx - 54 + 6, y, dg, true);
		drawSprite(52 + (minutes - minutes % 10) / 10, dx - 63 + 7, y, dg, true);
		if (!right && mode == M_CHAMPIONSHIP) {
			if (inversedDelta) {
				drawSprite(63, dx - 72 + 9, y, dg, true);

				} else {
				drawSprite(62, dx - 72 + 9, y, dg, true);
				}
		}
	}
	
	// Выводит на экран оставшиеся секунды
	boolean drawCountdown(long time) {
		// The stages change each second: three at 1000, two at 2000, one at 3000, go at 4000, and
		// the countdown ends at 5000. The go beep re-inits the sound with another tone, which
		// startLevel restores.
		int yt = ((screenHeight - 16) >> 1);
		if (time >= 5000) {
			// unlock keys
			inputEnabled = true;
			// stop countdown flag
			countdown = false;
			return true;
		} else
		if (time >= 4000) {
			// go
			drawSprite(51, (screenWidth - 35) >> 1, yt, dg, true);
			if (!beepPlayed[3]) { beepPlayed[3] = true;
				if (canvas.vibraOn) {
					try { beep.init(2637, 500); beep.play(1);
					} catch(IllegalArgumentException ex) { }
				}
			}
		} else
		if (time >= 3000) {
			// one
			drawSprite(48, (screenWidth - 9) >> 1, yt, dg, true);
			if (!beepPlayed[2]) { beepPlayed[2] = true;
				if (canvas.vibraOn) try { beep.play(1); } catch(IllegalArgumentException ex) { }
				}
		} else
		if (time >= 2000) {
			// two
			drawSprite(49, (screenWidth - 19) >> 1, yt, dg, true);
			if (!beepPlayed[1]) { beepPlayed[1] = true;
				if (canvas.vibraOn) try { beep.play(1); } catch(IllegalArgumentException ex) { }
				}
		} else
		if (time >= 1000) {
			// three
			drawSprite(50, (screenWidth - 18) >> 1, yt, dg, true);
			if (!beepPlayed[0]) { beepPlayed[0] = true;
				if (canvas.vibraOn) try { beep.play(1); } catch(IllegalArgumentException ex) { }
				}
		}
		//draw track name
		drawSprite(65 + level, (screenWidth - 48) >> 1, 28, dg, true);
		return false;
	}
	
static final int KEY_NUM0 = Canvas.KEY_NUM0;
static final int KEY_NUM1 = Canvas.KEY_NUM1;
static final int KEY_NUM2 = Canvas.KEY_NUM2;
static final int	KEY_NUM3 = Canvas.KEY_NUM3;
static final int	KEY_NUM4 = Canvas.KEY_NUM4;
static final int	KEY_NUM6 = Canvas.KEY_NUM6;
static final int	KEY_NUM8 = Canvas.KEY_NUM8;

	
	// Switch target: back to the menu
	final static int STATE_MENU = 0;
	
	// States to switch to
	int nextState, nextMode;
	
	boolean quitting, requestExit = false;
	
	int nextLevel;
	int mode;
	long bestTime = 0;

	// Along with pausing we need to mark the time in order to compensate 
	// time spent in pause. 

	long pausedAt;

	// Car params

	int		carRotIdx1, carRotIdx2; // Heading indices into sinTable
	int		boundRight, boundBottom; // Borders of cell with 'solid' blocks in it
	int		boundLeft, boundTop;
	int		carX, carY; // Car position in map pixels
	int		carPosX, carPosY;
	int		wallAX, wallAY, wallBX, wallBY, wallCX, wallCY, wallDX, wallDY;
	boolean hasWallA, hasWallB, hasWallC, hasWallD;
	int		driveDir, driveScale; // Driving direction (-1, 0, 1)
	int xStep = 0x2000, yStep = 0;
	int carSpeed, spin;
	int friction = 3;

	int maxX, maxY;
	
	// Sprite regions in the sprite sheet: x, y, width, height
	final static int[] spriteRegions = {
			0x00, 0x00, 0x10, 0x10, // Car, one per heading
			0x10, 0x00, 0x10, 0x10,
			0x20, 0x00, 0x10, 0x10,
			0x30, 0x00, 0x10, 0x10,
			0x40, 0x00, 0x10, 0x10,
			0x50, 0x00, 0x10, 0x10,
			0x60, 0x00, 0x10, 0x10,
			0x70, 0x00, 0x10, 0x10,
			0xb0, 0x30, 0x10, 0x10,
			0xa0, 0x30, 0x10, 0x10,
			0x90, 0x30, 0x10, 0x10,
			0x80, 0x30, 0x10, 0x10,
			0xb0, 0x40, 0x10, 0x10,
			0xa0, 0x40, 0x10, 0x10,
			0x90, 0x40, 0x10, 0x10,
			0x80, 0x40, 0x10, 0x10,
			0x00, 0x00, 0x20, 0x20, // Map tiles from the tile buffer
			0x20, 0x00, 0x20, 0x20,
			0x00, 0x20, 0x20, 0x20,
			0x20, 0x20, 0x20, 0x20,
			0x40, 0x00, 0x20, 0x20,
			0x60, 0x00, 0x20, 0x20,
			0x40, 0x20, 0x20, 0x20,
			0x60, 0x20, 0x20, 0x20,
			0x00, 0x40, 0x20, 0x20,
			0x20, 0x40, 0x20, 0x20,
			0x00, 0x60, 0x20, 0x20,
			0x20, 0x60, 0x20, 0x20,
			0x40, 0x40, 0x20, 0x20,
			0x60, 0x40, 0x20, 0x20,
			0x40, 0x60, 0x20, 0x20,
			0x60, 0x60, 0x20, 0x20,
			0x00, 0x10, 0x20, 0x20, // Map tiles from the sprite sheet
			0x80, 0x10, 0x20, 0x20,
			0x60, 0x10, 0x20, 0x20,
			0x40, 0x10, 0x20, 0x20,
			0x20, 0x10, 0x20, 0x20,
			0x00, 0x50, 0x20, 0x20,
			0x60, 0x50, 0x20, 0x20,
			0x40, 0x50, 0x20, 0x20,
			0x20, 0x50, 0x20, 0x20,
			0x00, 0x30, 0x20, 0x20,
			0x20, 0x30, 0x20, 0x20,
			0x60, 0x30, 0x20, 0x20,
			0x40, 0x30, 0x20, 0x20,
			0x80, 0x58, 0x38, 0x08, // Checkpoint, goal and time-out labels
			0x80, 0x60, 0x25, 0x09,
			0x80, 0x50, 0x2a, 0x08,
			0x93, 0x00, 0x09, 0x10, // Countdown
			0xa0, 0x00, 0x13, 0x10,
			0xb6, 0x00, 0x12, 0x10,
			0xca, 0x00, 0x23, 0x10,
			0xa6, 0x60, 0x09, 0x08, // Digits and timer signs
			0xaf, 0x60, 0x09, 0x08,
			0xb8, 0x60, 0x09, 0x08,
			0xc1, 0x60, 0x09, 0x08,
			0xca, 0x60, 0x09, 0x08,
			0xd3, 0x60, 0x09, 0x08,
			0xdc, 0x60, 0x09, 0x08,
			0xe5, 0x60, 0x09, 0x08,
			0xa6, 0x68, 0x09, 0x08,
			0xaf, 0x68, 0x09, 0x08,
			0xb8, 0x68, 0x09, 0x08,
			0xc1, 0x68, 0x09, 0x08,
			0xca, 0x68, 0x09, 0x08,
			0xc0, 0x10, 0x30, 0x08, // Track names
			0xc0, 0x18, 0x30, 0x08,
			0xc0, 0x20, 0x30, 0x08,
			0xc0, 0x28, 0x30, 0x08,
			0xc0, 0x30, 0x30, 0x08,
			0xc0, 0x38, 0x30, 0x08,
			0xc0, 0x40, 0x30, 0x08,
			0xc0, 0x48, 0x30, 0x08,
			0xc0, 0x50, 0x30, 0x08,
			0xc0, 0x58, 0x30, 0x08
		};

// Menu sprite regions: x, y, width, height
static final int[] spriteSource = {
			160, 0, 96, 64,
			88, 21, 64, 8,
			88, 28, 64, 8,
			88, 36, 64, 8,
			88, 44, 64, 8,
			125, 52, 35, 35,
			125, 87, 35, 35,
			125, 122, 35, 35,
			80, 112, 42, 41,
			0, 0, 87, 28,
			0, 28, 87, 28,
			0, 56, 87, 28,
			0, 84, 87, 28,
			0, 157, 51, 19,
			87, 52, 38, 19,
			87, 71, 38, 19,
			87, 90, 38, 19,
			0, 112, 80, 7,
			0, 119, 80, 7,
			0, 126, 80, 7,
			0, 133, 80, 7,
			0, 140, 80, 7,
			0, 147, 80, 7,
			88, 0, 24, 20,
			112, 0, 24, 20,
			136, 0, 24, 20,
			160, 64, 96, 64,
	};
	
	
	// loads menu
	void loadMenu () {
		menuGfx = loadResource("/menu.dat");
	}
	
void loadGame() {
	spriteGfx = loadResource("/game.dat");
	DirectGraphics dg = DirectUtils.getDirectGraphics(DirectUtils.createImage(128, 128, 0xff000000).getGraphics());
	
	// Build map tiles
	dg.drawPixels(spriteGfx, false, 3968, 240, 64, 0, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB); 
	// Manipulations 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL, and 24576
	// is both. The four 64×64 quarters of the tile atlas hold the same source block as drawn and
	// flipped each way. Offset 3968 is row 16, column 128 of the 240-wide sheet.
	dg.drawPixels(spriteGfx, false, 3968, 240, 0, 0, 64, 64, 8192, DirectGraphics.TYPE_USHORT_4444_ARGB); 
	dg.drawPixels(spriteGfx, false, 3968, 240, 64, 64, 64, 64, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB); 
	dg.drawPixels(spriteGfx, false, 3968, 240, 0, 64, 64, 64, 24576, DirectGraphics.TYPE_USHORT_4444_ARGB); 
	mapTiles = new short[128 * 128];
	dg.getPixels(mapTiles, 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_USHORT_4444_ARGB);
	System.gc();
	
	// Build transformed copies into free parts of the sprite sheet
	dg = DirectUtils.getDirectGraphics(DirectUtils.createImage(64, 32, 0x00000000).getGraphics());
	// The two 64×16 strips of car frames in row 0 are drawn turned 180° by both flips. They are
	// then copied to column 128, rows 48 to 79, where sprite entries 8 to 15 read them in reverse
	// x order.
	dg.drawPixels(spriteGfx, true, 0, 240, 0, 0, 64, 16, 24576, DirectGraphics.TYPE_USHORT_4444_ARGB);
	dg.drawPixels(spriteGfx, true, 64, 240, 0, 16, 64, 16, 24576, DirectGraphics.TYPE_USHORT_4444_ARGB);
	short[] turnedPixels = new short[64 * 32];
	dg.getPixels(turnedPixels, 0, 64, 0, 0, 64, 32, DirectGraphics.TYPE_USHORT_4444_ARGB);
	// Each row goes to sheet index 128 + row × 240, so the 64-pixel strip lands in columns 128 to
	// 191.
	for (int i = 0; i < 32; i++){ System.arraycopy(turnedPixels, i * 64, spriteGfx, 128 + (48 + i) * 240, 64); }
	// 3840 is row 16, column 0 of the sheet, and manipulation 90 is ROTATE_90. The turned 32×32
	// tile goes to column 128, rows 16 to 47, the region listed at 0x80, 0x10.
	dg.drawPixels(spriteGfx, false, 3840, 240, 0, 0, 32, 32, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
	dg.getPixels(turnedPixels, 0, 64, 0, 0, 32, 32, DirectGraphics.TYPE_USHORT_4444_ARGB);
	for (int i = 0; i < 32; i++) {
		System.arraycopy(turnedPixels, i * 64, spriteGfx, 128 + (16 + i) * 240, 32); 	
		}
	dg = null; turnedPixels = null;
	backBuffer = new short[128 * 128];
	System.gc();
	}
	// utility method to load resources
	public short[] loadResource(String name) {
		short[] data = null;
		System.gc();
		try {
			InputStream in = null;
			try {
				in = getClass().getResourceAsStream(name); // Open input stream
			} catch(Exception e) { e.printStackTrace(); return null; }
			int x = -1, y = -1; // read the data size
			x = in.read();
			y = in.read();

			// The first two bytes are width and height, each 0 to 255. Then come width × height
			// 16-bit ARGB 4444 pixels, high byte first, so bytes 0x12, 0x34 give 0x1234.
			data = new short[x * y]; // Create image data of appropriate size
			for (int i = 0; i < data.length; i++) {
				data[i] = (short)(((in.read() << 8) & 0xff00) | (in.read() & 0xff)); // Get short by two bytes
			}
			
			in.close(); in = null;
		} catch (Exception e) { // Catch any eceptions and exit
			e.printStackTrace();
			return null;
		}
		System.gc();
		return data;
	}

	void resetCar() {
		driveDir = 0; driveScale = 0; xStep = 0x2000; yStep = 0;
		spin = 0; carSpeed = 0;
		carRotIdx1 = 4; carRotIdx2 = 4;
	}
	
	void moveCar() {
		// First of all calculate the blocks that obstruct us
		updateWalls((carX + 8) >> 5, (carY + 8) >> 5);

		int px, py;
		
		// Move along the heading
		if (carSpeed != 0) {
			// Movement uses only the size of the speed. The sign lives in carRotIdx1, which
			// accelerate turns half way round whenever the driving direction changes.
			int stepScale = Math.abs(carSpeed / 100);
			// xStep and yStep come from sinTable, scaled by 10000, and stepScale is |carSpeed|
			// / 100. Example: speed 200 heading along x adds 2 × 10000 = 20000 per frame, about
			// 2.4 px after the 13-bit shift.
			carPosX += (xStep * stepScale);
			carPosY += (yStep * stepScale);
			}
		// Decrease speed
		int drag = (driveDir == 1)? friction : (friction << 1);
		// Drag per frame is 3 while driveDir is 1 and 6 otherwise, and a wall hit adds 24 or 48.
		// Drag never carries the speed across zero.
		int wallDrag = (driveDir == 1)? (friction << 3) : (friction << 4);
		if (carSpeed > 0) { carSpeed -= drag; if (carSpeed < 0) carSpeed = 0; }
		else { carSpeed += drag; if (carSpeed > 0) carSpeed = 0; }
		
		// Bounds come from the cell under the car's centre before it moves. Overlap is measured in
		// pixels, and the largest overlap drives vibration.
		boolean col = false;
		int maxCollide = 0;
		
		// Check for impact
		if ((carPosX >> 13) < boundLeft) {
			col = true;
			if (boundLeft - (carPosX >> 13) > maxCollide) { maxCollide = boundLeft - (carPosX >> 13); }
			// Change position a little bit
			carPosX = (boundLeft << 13);
		}
		if (((carPosX >> 13) + 0x10) > boundRight) { col = true;
			if (((carPosX >> 13) + 0x10) - boundRight > maxCollide) { maxCollide = ((carPosX >> 13) + 0x10) - boundRight; }
			// Change position a little bit
			carPosX = (boundRight - 0x10) << 13;
		}
		if ((carPosY >> 13) < boundTop) {
			col = true;
			if (boundTop - (carPosY >> 13) > maxCollide) { maxCollide = boundTop - (carPosY >> 13); }
			// Change position a little bit
			carPosY = (boundTop << 13);
		}
		if (((carPosY >> 13) + 0x10) > boundBottom) {
			col = true;
			if (((carPosY >> 13) + 0x10) - boundBottom > maxCollide) { maxCollide = ((carPosY >> 13) + 0x10) - boundBottom; }
			// Change position a little bit
			carPosY = (boundBottom - 0x10) << 13;
		}
		// Corner walls are tested only when no straight bound was hit. Each pushes along the axis
		// with less penetration, and an exact tie pushes on both.
		if (col == false) {
			px = carPosX >> 13; py = carPosY >> 13;
			if (hasWallA) {
			if (px < wallAX && py == wallAY) {
				carPosY = (wallAY << 13);	
				}
			else if (px == wallAX && py < wallAY) {
					carPosX = (wallAX << 13);
					}
			else if (px <= wallAX && py <= wallAY) {
				if (wallAX - px > wallAY -py) { // Y collide
					carPosY = (wallAY << 13);
					} else
				if (wallAX - px < wallAY -py) {
					carPosX = (wallAX << 13);
				} else { // Like we hit exactly left top corner.
					if (boundLeft == wallAX || boundTop == wallAY) {
						carPosX = (wallAX << 13);
						carPosY = (wallAY << 13);
					} else {
						carPosX = (wallAX << 13);
						carPosY = (wallAY - 1) << 13;
						}
				}
				}
			}
		if (hasWallB) {
			if (px + 0x10 > wallBX && py == wallBY) {
			carPosY = (wallBY << 13);	
			}
		else if (px + 0x10 == wallBX && py < wallBY) {
				carPosX = (wallBX - 0x10) << 13;
				}
		else if (px + 0x10 >= wallBX && py <= wallBY) {
			if (px + 0x10 - wallBX > wallBY -py) { // Y collide
				carPosY = (wallBY << 13);
				} else
			if (px + 0x10 - wallBX < wallBY -py) {
				carPosX = ((wallBX - 0x10) << 13);
			} else { // Like we hit exactly right top corner.
				if (boundRight == wallBX || boundTop == wallBY) {
					carPosX = ((wallBX - 0x10) << 13);
					carPosY = (wallBY << 13);
				} else {
					carPosX = ((wallBX - 0x10) << 13);
					carPosY = (wallBY - 1) << 13;
					}
			}
		}
		}
		if (hasWallC) {
			if (px < wallCX && py + 0x10 == wallCY) {
			carPosY = ((wallCY - 0x10) << 13);	
			}
		else if (px == wallCX && py + 0x10 > wallCY) {
				carPosX = (wallCX << 13);
				}
		else if (px <= wallCX && py + 0x10 >= wallCY) {
			if (wallCX - px < py + 0x10 -wallCY) { // X collide
				carPosX = (wallCX << 13);
				} else
			if (wallCX - px > py + 0x10 -wallCY) {
				carPosY = ((wallCY - 0x10) << 13);
			} else { // Like we hit exactly left bottom corner.
				if (boundLeft == wallCX || boundBottom == wallCY) {
					carPosX = (wallCX << 13);
					carPosY = ((wallCY - 0x10) << 13);
				} else {
					carPosX = (wallCX << 13);
					carPosY = ((wallCY - 0x10 + 1) << 13);
					}
			}
		}
		}
		if (hasWallD) {
			if (px + 0x10 > wallDX && py + 0x10 == wallDY) {
			carPosY = ((wallDY - 0x10) << 13);	
			}
		else if (px + 0x10 == wallDX && py + 0x10 > wallDY) {
				carPosX = ((wallDX - 0x10) << 13);
				}
		else if (px + 0x10 >= wallDX && py + 0x10 >= wallDY) {
			if (px + 0x10 - wallDX > py + 0x10 -wallDY) { // Y collide
				carPosY = ((wallDY - 0x10) << 13);
				} else
			if (px + 0x10 - wallDX < py + 0x10 -wallDY) {
				carPosX = ((wallDX - 0x10) << 13);
			} else { // Like we hit exactly right bottom corner.
				if (boundRight == wallDX || boundBottom == wallDY) {
					carPosX = ((wallDX - 0x10) << 13);
					carPosY = ((wallDY - 0x10) << 13);
				} else {
					carPosX = ((wallDX - 0x10) << 13);
					carPosY = ((wallDY - 0x10 + 1) << 13);
					}
			}
		}	
		}
		}
		
		// Reduce speed a lot if we hit the wall
		if (col) {
			if (carSpeed > 0) { carSpeed -= wallDrag; if (carSpeed < 0) carSpeed = 0; }
			else { carSpeed += wallDrag; if (carSpeed > 0) carSpeed = 0; }
			}
		
		// Vibrate on strong impacts
		maxCollide -= 4;
		// Impacts of up to 4 px do not vibrate. A 7 px overlap gives strength 3, and larger values
		// wrap at 100.
		if (maxCollide > 0 && canvas.soundOn)
			try {
				DeviceControl.startVibra(maxCollide % 100, 300);
			} catch(IllegalStateException ise ) {
				
			} catch(IllegalArgumentException ise ) {
				
			}
		
		// Update car screen position
		carX = carPosX >> 13; carY = carPosY >> 13;
		// spin is speed / 10, and updateRace treats spin 0 as the car having stopped.
		spin = carSpeed / 10;
		}
	
	void turnWheel(int s) {
		if (carSpeed == 0) return;
		carRotIdx2 += s; carRotIdx1 += s;
		if (carRotIdx1 >= sinTable.length) carRotIdx1 -= sinTable.length;
		if (carRotIdx1 < 0) carRotIdx1 += sinTable.length;
		if (carRotIdx2 >= sinTable.length) carRotIdx2 -= sinTable.length;
		if (carRotIdx2 < 0) carRotIdx2 += sinTable.length;
		// sinTable has 16 steps per turn, so index + 4 is a quarter turn ahead and gives the
		// cosine for the x step.
		xStep = sinTable[(carRotIdx1 + 4) % sinTable.length];
		yStep = sinTable[carRotIdx1];
		}
	
	void accelerate(int s) {
		carSpeed += (s * 10);
		
		// changing driving direction turns the movement heading around
		if (driveDir == 0) {
			// Adding 8, half the table, reverses the movement heading. carRotIdx2 keeps the drawn
			// frame facing the same way.
			if (s < 0) { carRotIdx1 = (carRotIdx1 + 8) % sinTable.length;
				{ driveDir = -1; driveScale = -1; } }
			else { driveDir = 1; driveScale = 1; } }
		else {
			if (carSpeed > 0 && driveDir < 0) { driveDir = 1; carRotIdx1 = (carRotIdx1 + 8) % sinTable.length; }
			else
			if (carSpeed < 0 && driveDir > 0) { driveDir = -1; carRotIdx1 = (carRotIdx1 + 8) % sinTable.length; } 
			}

		// Recomputes xStep and yStep after carRotIdx1 may have been flipped. turnWheel returns
		// early at speed 0, so the steps are not refreshed then.
		turnWheel(0);
		
		// Speed size is capped at 600 while driveDir is -1 and at 200 while it is 1. Each call
		// moves the speed by s × 10, so presses of -20 reach -600 in about three frames.
		int maxSpeed = (driveDir == -1)? 600 : 200;
		if (driveDir == -1) { if (carSpeed > maxSpeed) carSpeed = maxSpeed; if (carSpeed < -maxSpeed) carSpeed = -maxSpeed; }
		else
			if (driveDir == 1) { if (carSpeed > maxSpeed) carSpeed = maxSpeed; if (carSpeed < -maxSpeed) carSpeed = -maxSpeed; }
		}
	
	void updateWalls (int cx, int cy) {
		if (cx >= mapWidth) cx = mapWidth - 1; if (cx < 0) cx = 0;
		if (cy >= mapHeight) cy = mapHeight - 1; if (cy < 0) cy = 0;
		int _width = mapWidth, _height = mapHeight;
		// test left place
		boundLeft = 0;
		// Cells above 0x14 are solid. A solid neighbour moves the matching bound to 1 px inside
		// the car's own cell; otherwise the bound stays at the map edge.
		if (cx - 1 >= 0 && mapData[cy * _width + (cx - 1)] > 0x14 ) {
			boundLeft = (cx << 5) + 1;
			}
		
		// test right place
		boundRight = _width << 5;
		if (cx + 1 < _width && mapData[cy * _width + (cx + 1)] > 0x14 ) {
			boundRight = ((cx + 1) << 5) - 1;
			}

		// test up place
		hasWallA = hasWallB = false;
		boundTop = 0;
		if (cy - 1 >= 0) {
			int vy = cy - 1, vx = cx;
			if (mapData[vy * _width + vx] > 0x14) boundTop = (cy << 5) + 1;
			// Solid diagonal cells set corner walls: A top-left, B top-right, C bottom-left and D
			// bottom-right. Each is a point the car's 16 px box must not cross.
			if (vx + 1 < _width && mapData[vy * _width + (vx + 1)] > 0x14) {
				wallBX = ((vx + 1) << 5) - 1; wallBY = (cy << 5) + 1; hasWallB = true; }
			if (vx - 1 >= 0 && mapData[vy * _width + (vx - 1)] > 0x14) {
				wallAX = ((vx) << 5) + 1; wallAY = (cy << 5) + 1; hasWallA = true; }
			}
		
		// test bottom place
		hasWallC = hasWallD = false;
		boundBottom = _height << 5;
		if (cy + 1 < _height) {
			int vy = cy + 1, vx = cx;
			if (mapData[vy * _width + vx] > 0x14)
				boundBottom = (vy << 5) - 1;	
			if (vx + 1 < _width && mapData[vy * _width + (vx + 1)] > 0x14) {
				wallDX = ((vx + 1) << 5) - 1; wallDY = ((vy) << 5) - 1; hasWallD = true; }
			if (vx - 1 >= 0 && mapData[vy * _width + (vx - 1)] > 0x14) {
				wallCX = ((vx) << 5) + 1; wallCY = ((vy) << 5) - 1; hasWallC = true; }
			}
		}
	
	// renders a menu sprite
	void drawSpriteSource(int sprite, int dx, int dy, DirectGraphics dg) {
		int region = (sprite << 2);
		dg.drawPixels(menuGfx, true,
					spriteSource[region + 0] + spriteSource[region + 1] * 160,
					160, dx, dy, spriteSource[region + 2], spriteSource[region + 3], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	
	/**
	 * renders a sprite at specified position
	 * @param toScreen true draws straight to the screen with transparency, false copies into the back buffer.
	 */
	void drawSprite (int sprite, int dx, int dy, DirectGraphics dg, boolean toScreen) {
		int region = (sprite << 2), srcWidth;
		if (dx >= screenWidth || dy >= screenHeight) {	
			return;
			}
		// A sprite is skipped when it starts right of or below the screen, or lies more than its
		// own width or height off the left or top.
		if (-dx > spriteRegions[region + 2] || -dy > spriteRegions[region + 3]) {
			return;
			}
		if (!toScreen) {
			// Indices 0x10 to 0x1f read mapTiles with a 128-pixel stride. All others read the
			// sheet with a 240-pixel stride.
			if (sprite >= 0x10 && sprite <= 0x1f) {
				copyTile(mapTiles, 128, spriteRegions[region + 0], spriteRegions[region + 1],
					spriteRegions[region + 2], spriteRegions[region + 3], dx, dy);
			} else {
				srcWidth = 240;
				copyTile(spriteGfx, srcWidth, spriteRegions[region + 0], spriteRegions[region + 1],
				spriteRegions[region + 2], spriteRegions[region + 3], dx, dy);
				}
			} else {
				int g_dx = dx, g_dy = dy;
				// A negative position translates the Graphics and draws at 0. Both translations
				// are undone afterwards so later draws see the same origin.
				if (dx < 0) { g.translate(dx, 0); g_dx = 0; }
				if (dy < 0) { g.translate(0, dy); g_dy = 0; }
				srcWidth = 240;
				this.dg.drawPixels(spriteGfx, toScreen,
								spriteRegions[region + 0] + spriteRegions[region + 1] * srcWidth,
								srcWidth, g_dx, g_dy, spriteRegions[region + 2], spriteRegions[region + 3], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				if (dx < 0) { g.translate(-dx, 0); }
				if (dy < 0) { g.translate(0, -dy); }
		}
	}
	
	void copyTile(short[] source, int sw,
			int sx, int sy, int w, int h, int dx, int dy) {
		int dbw = 128, dbh = 128;
		// Example: dx = -10, w = 32 gives w = 22, sx + 10 and dx = 0. Overlap past 128 on the
		// right or bottom is trimmed the same way, and a tile that starts at 128 or beyond, as on a
		// larger screen, is left out.
		if (dx < 0) {
			w += dx; sx -= dx; dx = 0;
			}
		if (dy < 0) {
			h += dy; sy -= dy; dy = 0; 
			}
		if (dx + w > dbw) w -= (dx + w - dbw);
		if (dy + h > dbh) h -= (dy + h - dbh);
		if (w <= 0 || h <= 0) return;
		for (int i = 0; i < h; i++) {
			System.arraycopy(
					source, sx + (sy + i) * sw, backBuffer,
					dx + (dy + i) * dbw, w);
			}
		}
	
	void releaseMenu() {
		menuGfx = null;
		System.gc();
		}
	
	void releaseGame() {
		spriteGfx = null;
		mapTiles = null;
		g = null;
		dg = null;
		backBuffer = null;
		System.gc();
		}
	
	static boolean[] heldKeys = { false, false, false, false, false, false };
	static int[] sinTable = { 0, 3826, 7071, 9238, 10000, 9238, 7071, 3826, 0, -3826, -7071, -9238, -10000, -9238, -7071, -3826 };
	}
