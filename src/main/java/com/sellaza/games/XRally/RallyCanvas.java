/*
 * Runs the menus, result screens and saved data of a rally game on a full-screen canvas, and hands
 * the racing itself to a RallyCanvas2 engine through switchScene. keyPressed changes an integer
 * state, and paint and drawState pick what to draw from that state. run only times the intro
 * splash: it posts itself again with callSerially until the intro is over. Best times, personal
 * bests, the unlocked-track count and the sound and vibra settings share one record store,
 * "xrally", in records 1 to 4, and startGame loads them. In the track-sequence mode, prepareTrack
 * builds rival times from fixed split tables, updateTotals adds them up and sorts them, and
 * drawResultTable slots the player's time into the sorted rival list.
 */
package com.sellaza.games.XRally;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so paint owns the whole screen, and implements Runnable so that run can be
 * queued with Display.callSerially and executed on the display's event thread.
 */
public class RallyCanvas extends FullCanvas implements Runnable {

    // -2 - intro (min 5 sec)
    // -1 - main menu
    // 1 - options
    // 2 - help
    // 5 - mode menu
    // 6 - level menu
    // 7 - in-game menu
    // 8 - track result
    // 9 - track selection
    // 10 - track results table
    // 11 - total results table
    // 12 - final placing
    int state;

    /**
     * Main-menu cursor, 0 Start, 1 Options, 2 Help, 3 Quit; UP and DOWN wrap it between 0 and 3.
     */
    int menuIndex;
    /**
     * Options cursor, 0 and 1 for the two toggles and 2 for Back; it wraps between 0 and 2.
     */
    int subMenuIndex;
    /**
     * Mode-menu cursor, 0 to 2. Mode 0 goes to single-track selection (state 9), mode 1 runs the
     * tracks in sequence with total results, and mode 2 leads back to the main menu.
     */
    int modeIndex;
    /**
     * In-game menu cursor: 0 Resume, 1 vibra, 2 sound, 3 EndRally.
     */
    int optionIndex;
    /**
     * Track-result cursor: 0 is "Try again" or "Next track", 1 is "Menu".
     */
    int resultIndex;
    /**
     * Track-selection cursor: 0 is the track row, changed with keys 4 and 6, and 1 is Back.
     */
    int choiceIndex;
    /**
     * Track used by the single-track mode, 0 to 9. It indexes countryNames and personalBests, and
     * times six gives its block in bestTimes; key 6 cannot raise it past unlockedTracks.
     */
    int trackIndex;
    /**
     * Choice under the total-results table: 0 continue, 1 retry, 2 back to menu. While it is 2,
     * keys 4 and 6 leave it unchanged.
     */
    int resultChoice;

    /**
     * Level-menu cursor, 0 to 3, where 3 goes back to the mode menu.
     */
    int levelIndex;
    /**
     * Highest track index the player may select. It rises by one when that track is finished,
     * stops at 9, and is stored as one byte in record 3.
     */
    int unlockedTracks = 0;
    /**
     * Track being raced in the sequence mode; Continue on the total-results table raises it.
     */
    int currentTrack = 0;

    /**
     * Set by run once the intro has shown long enough. It stops run from queueing itself again and
     * moves the intro state on to the main menu.
     */
    boolean transitionPending;
    Thread gameThread;

    /**
     * Drawn in index order, so their positions match menuIndex 0 to 3.
     */
    static String[] mainMenuItems = {"Start", "Options", "Help", "Quit"};
    /**
     * drawState and drawResultTable pick entries by fixed index, so reordering this array changes
     * which text each screen shows.
     */
    static String[] messages =
        {"Sound ", "Vibra ", "Back", "Resume", "EndRally", "Menu", "All tracks given", "Try again", "Next track", "You have placed", "Player"};
    static String[] yesNo = {"Yes", "No"};

    Font font;
    int canvasWidth, canvasHeight;
    int maxColor = 255;

    boolean ready = true;
    /**
     * Persisted in record 1 as two bytes, sound first; the options screens and the in-game menu
     * flip them.
     */
    boolean soundOn = true;
    boolean vibraOn = true;

    XRallyMain midlet;
    RallyCanvas2 engine;

    /**
     * introImage is dropped once the intro ends; congratsImage is loaded only when the
     * final-placing screen first needs it and is dropped again on the next key.
     */
    Image introImage, loadingImage, congratsImage;
    long startTime;
    /**
     * placing is the final position counted from 0, so 0 is the winner. listHeight and maxScroll
     * are pixel sizes of the scrolled results tables, and scrollPos counts scrolled lines.
     */
    int placing, listHeight, scrollPos, maxScroll;

    /**
     * True once a finished single-track race has moved trackIndex on, so the result screen offers
     * "Next track" and looks up the best time at trackIndex-1.
     */
    boolean trackAdvanced = false;
    /**
     * Lowest cursor value allowed on the track-result screen; 1 pins the cursor to "Menu" after
     * the last track.
     */
    int resultState = 0;
    /**
     * The track-result screen records the result while painting, and paint can run many times, so
     * this flag limits the recording to once per race.
     */
    boolean timeRecorded = false;
    /**
     * Medal position from recordResult, 0 to 2; 3 means no medal, and the result screens draw no
     * sprite for it.
     */
    int recordRank;

    /**
     * Width and height are read once here, and all later layout uses these cached values.
     */
    public RallyCanvas(XRallyMain midlet) {
        this.midlet = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    /**
     * Created in initLayout, so it exists only after startGame; prepareTrack draws the rivals'
     * time offsets from it.
     */
    Random random;
    /**
     * Creates the engine before loading anything so that loadMenu and the engine's display field
     * are ready for the menus. Then it reads the stored data, sets up the layout and timers, and
     * starts the intro on a new thread that runs run once.
     */
    void startGame() {
        engine = new RallyCanvas2(this);
        // A missing intro image leaves introImage null, because the exception is swallowed.
        try { introImage = Image.createImage("/intro.jpg");

        } catch (IOException e) {}
        engine.loadMenu();
        engine.display = Display.getDisplay(midlet);
        loadSettings();
        loadRecords();
        loadPersonalBests();
        initLayout();
        // loadStartTime is the reference for the 5-second intro; lastFrameTime is the reference
        // for frame pacing in run.
        startTime = System.currentTimeMillis();
        loadStartTime = startTime;
        lastFrameTime = startTime;
        transitionPending = false;
        state = -2;

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Resets the menu cursors and sizes the results list. listHeight covers the drivers plus five
     * more lines: the title, the player's row, spacing and "Continue". maxScroll rounds the
     * overflow down to whole lines and adds one line. Example with 12 drivers, font height 14 and
     * canvas height 128: listHeight 238, (238-128)/14 = 7, so maxScroll = 7*14 + 14 = 112 pixels,
     * which is 8 lines. A list shorter than the screen gives a value of zero or less.
     */
    void initLayout() {
        menuIndex = 0;
        subMenuIndex = 0;
        modeIndex = 0;
        resultIndex = 0;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        listHeight = font.getHeight()*(driverNames.length+4+1);
        maxScroll = ((listHeight-canvasHeight)/font.getHeight())*font.getHeight() + font.getHeight();
        random = new Random();
    }

    /**
     * Dark-blue rounded border 2 pixels wide around a white interior, with a filled header bar 9
     * pixels high above a dotted line; the menu states draw their title sprites into that bar.
     */
    void drawFrame(Graphics g) {
        g.setColor(16, 21, 126);
        g.fillRoundRect(0, 0, canvasWidth, canvasHeight, 2, 2);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(2, 2, canvasWidth-4, canvasHeight-4, 2, 2);
        g.setColor(16, 21, 126);
        g.fillRect(0, 0, canvasWidth, 9);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, 9, canvasWidth, 9);
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Clears to white for every state except the intro, which covers the screen with its image,
     * and help, which clears the screen itself.
     */
    protected void paint(Graphics g) {
        if (state != -2 && state != 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x000000);
        }
        // The engine draws sprites through this DirectGraphics, so it is fetched on every paint
        // for the current Graphics.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (state) {
            case -2 :
                g.drawImage(introImage, (canvasWidth-introImage.getWidth())>>1,
                            (canvasHeight-introImage.getHeight())>>1, 0);
                break;
            case 1 :
            case -1 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
                // No break: the framed menu states fall through into drawState, while the results
                // tables (10 to 12) skip the frame.
                drawFrame(g);
            case 10 :
            case 11 :
            case 12 :
                drawState(g, dg);
                break;
            case 2 :
                // Falls into default, which only breaks.
                drawHelp(g);
            default :
                break;
        }
    }

    /**
     * Draws the content of the current state; the in-game race is drawn elsewhere. offx and offy
     * centre a 96 by 64 design area on the screen; on a 128 by 128 screen that gives offx 16 and
     * offy 32.
     */
    public void drawState(Graphics g, DirectGraphics dg) {
        int lineOffset = font.getHeight();
        int offx = (canvasWidth-96)>>1;
        int offy = (canvasHeight-64)>>1;
        switch (state) {
            case -1 :
                engine.drawSpriteSource(3, offx+15, 0, dg);
                // Centres a block of four lines plus 12 pixels vertically; item i goes i+1 lines
                // below that point, and the selected one gets grade 3, the highlight bar.
                int mainY = (canvasHeight-lineOffset*4 - 2 - 10)/2;
                for (int i=0; i<mainMenuItems.length; i++) {
                    drawText(g, mainMenuItems[i], mainY+lineOffset*(i+1), menuIndex==i?3:2, 0);
                }
                break;
            case 1 :
                int optsY = (canvasHeight-lineOffset*3 - 2 - 10)/2;
                drawText(g, messages[0]+(vibraOn?yesNo[0]:yesNo[1]), optsY+lineOffset*1, subMenuIndex==0?3:2, 0);
                drawText(g, messages[1]+(soundOn?yesNo[0]:yesNo[1]), optsY+lineOffset*2, subMenuIndex==1?3:2, 0);
                drawText(g, messages[2], optsY+lineOffset*3, subMenuIndex==2?3:2, 0);
                break;
            // The three branches rotate which of sprites 5, 6 and 7 sits on the left and right and
            // choose a different label sprite; sprite 8 is drawn last, on top of them.
            case 5 :
                engine.drawSpriteSource(2, offx+15, 0, dg);
                if (modeIndex == 0) {
                    engine.drawSpriteSource(6, offx+8, offy+13, dg);
                    engine.drawSpriteSource(7, offx+8+44, offy+13, dg);
                    engine.drawSpriteSource(18, offx+7, offy+53, dg);
                } else if (modeIndex == 1) {
                    engine.drawSpriteSource(7, offx+8, offy+13, dg);
                    engine.drawSpriteSource(5, offx+8+44, offy+13, dg);
                    engine.drawSpriteSource(20, offx+7, offy+53, dg);
                } else if (modeIndex == 2) {
                    engine.drawSpriteSource(5, offx+8, offy+13, dg);
                    engine.drawSpriteSource(6, offx+8+44, offy+13, dg);
                    engine.drawSpriteSource(22, offx+7, offy+53, dg);
                }
                engine.drawSpriteSource(8, offx+6, offy+11, dg);
                break;
            case 6 :
                engine.drawSpriteSource(4, offx+15, 0, dg);
                // Levels 0 to 2 pick sprites by offset from 9 and from 14; level 3, the back
                // entry, shows only sprite 12.
                switch (levelIndex) {
                    case 0 :
                    case 1 :
                    case 2 :
                        engine.drawSpriteSource(9 + levelIndex, offx+5, offy+12, dg);
                        engine.drawSpriteSource(13, offx+4, offy+42, dg);
                        engine.drawSpriteSource(14+levelIndex, offx+4 + 51, offy+42, dg);
                        break;
                    case 3 :
                        engine.drawSpriteSource(12, offx+5, offy+12, dg);
                        break;
                }
                break;
            case 7 :
                int gameY = (canvasHeight-lineOffset*4 - 2 - 10)/2;
                drawText(g, messages[3], gameY+lineOffset, optionIndex==0?3:2, 0);
                drawText(g, messages[0]+(vibraOn?yesNo[0]:yesNo[1]), gameY+lineOffset*2, optionIndex==1?3:2, 0);
                drawText(g, messages[1]+(soundOn?yesNo[0]:yesNo[1]), gameY+lineOffset*3, optionIndex==2?3:2, 0);
                drawText(g, messages[4], gameY+lineOffset*4, optionIndex==3?3:2, 0);
                break;
            case 8 :
                int ofy = canvasHeight - lineOffset*3 - 2;
                boolean bestShown = true;
                // Shows and records a time only when the engine reports the goal was reached.
                if (!engine.notAtGoal) {
                    g.setFont(font);
                    g.drawString("Your time:", 6, 12, Graphics.LEFT | Graphics.TOP);
                    g.setFont(font);
                    g.drawString(formatTime(engine.finishTime), 6, 12+lineOffset, Graphics.LEFT | Graphics.TOP);
                    // Runs only on the first paint after a race. It updates the personal best (0
                    // means none yet), stores a medal slot, unlocks the next track when the
                    // highest unlocked one was finished, and moves trackIndex on.
                    if (!timeRecorded) {
                        if ((int)engine.finishTime < personalBests[trackIndex] || personalBests[trackIndex] == 0) {
                            personalBests[trackIndex] = (int)engine.finishTime;
                        }
                        resultState = 0;
                        recordRank = recordResult((int)engine.finishTime, trackIndex);
                        timeRecorded = true;
                        // Example: finishing track 9 with unlockedTracks 9 sets resultState and
                        // resultIndex to 1, and because trackIndex cannot pass 9 the screen shows
                        // "All tracks given" with "Menu".
                        if (unlockedTracks == trackIndex) {
                            if (unlockedTracks < 9) {
                                unlockedTracks++;
                            } else {
                                resultState = 1;
                                resultIndex = 1;
                            }
                        }
                        // The shown screen and the best-time lookup depend on trackIndex having
                        // already moved here, so the "Next track" choice starts trackIndex as it
                        // now stands.
                        if (trackIndex < 9) {
                            trackIndex++;
                            trackAdvanced = true;
                            resultState = 0;
                            resultIndex = 0;
                        }
                    }
                    // Medal sprites 23, 24 and 25 match ranks 0, 1 and 2.
                    if (recordRank == 0) {
                        engine.drawSpriteSource(23, canvasWidth-28, 12, dg);
                    } else if (recordRank == 1) {
                        engine.drawSpriteSource(24, canvasWidth-28, 12, dg);
                    } else if (recordRank == 2) {
                        engine.drawSpriteSource(25, canvasWidth-28, 12, dg);
                    }
                }
                // Three layouts: the final message with "Menu", then "Try again"/"Menu" centred
                // without the best time, then "Next track"/"Menu".
                if (!trackAdvanced && resultState == 1) {
                    drawText(g, messages[6], ofy + lineOffset - lineOffset/2, 2, 0);
                    drawText(g, messages[5], ofy + lineOffset*2 - lineOffset/2, 3, 0);
                } else if (!trackAdvanced && resultState == 0) {
                    bestShown = false;
                    int oy = (getHeight() - lineOffset*2 - 2)/2;
                    drawText(g, messages[7], oy + lineOffset - lineOffset/2, resultIndex==0?3:2, 0);
                    drawText(g, messages[5], oy + lineOffset*2 - lineOffset/2, resultIndex==1?3:2, 0);
                } else if (trackAdvanced && resultState == 0) {
                    drawText(g, messages[8], ofy + lineOffset - lineOffset/2, resultIndex==0?3:2, 0);
                    drawText(g, messages[5], ofy + lineOffset*2 - lineOffset/2, resultIndex==1?3:2, 0);
                }
                if (bestShown) {
                    // Undoes the earlier advance to get the track just raced. Each track owns six
                    // ints, so with trackId 2, rec is 12 and bestTimes[13] is that track's top
                    // time.
                    int trackId = trackAdvanced?(trackIndex-1):trackIndex;
                    int rec = trackId*3*2;
                    g.setColor(16, 21, 126);
                    g.drawString("Best time:", 6, 12+lineOffset*2, Graphics.LEFT | Graphics.TOP);
                    g.drawString(formatTime(bestTimes[rec+1]), 6, 12+lineOffset*3, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 9 :
                engine.drawSpriteSource(1, offx+15, 1, dg);
                int ofctr = canvasHeight - lineOffset*3 - 2;
                g.setFont(font);
                g.drawString("Best time:", 6, 12, Graphics.LEFT | Graphics.TOP);
                g.setFont(font);
                // Blocks are (flag, time) pairs for three slots. The flags at +0, +2 and +4 mark
                // slots the player has set, and the first one set picks the medal sprite.
                int recIndex = trackIndex*3*2;
                g.drawString(formatTime(bestTimes[recIndex+1]), 6, 12+lineOffset, Graphics.LEFT | Graphics.TOP);
                if (bestTimes[recIndex] == 1) {
                    engine.drawSpriteSource(23, canvasWidth-28, 12, dg);
                } else if (bestTimes[recIndex+2] == 1) {
                    engine.drawSpriteSource(24, canvasWidth-28, 12, dg);
                } else if (bestTimes[recIndex+4] == 1) {
                    engine.drawSpriteSource(25, canvasWidth-28, 12, dg);
                }
                if (personalBests[trackIndex] != 0) {
                    g.drawString("Your best time:", 6, 12+lineOffset*2, Graphics.LEFT | Graphics.TOP);
                    g.drawString(formatTime(personalBests[trackIndex]), 6, 12+lineOffset*3, Graphics.LEFT | Graphics.TOP);
                }
                // The arrows mark that keys 4 and 6 change the track on this row.
                drawText(g, "<  "+countryNames[trackIndex]+"  >", ofctr + lineOffset - lineOffset/2, choiceIndex==0?3:2, 0);
                drawText(g, messages[2], ofctr + lineOffset*2 - lineOffset/2, choiceIndex==1?3:2, 0);
                break;
            case 10 :
                if (0 - scrollPos*lineOffset > -lineOffset) {
                    drawText(g, countryNames[currentTrack]+" Results", 0-scrollPos*lineOffset, 3, 0);
                }
                // The track table reads raceTimes with the current track's split count as its
                // stride, so it uses each rival's last split.
                drawResultTable(lineOffset, g, raceTimes, rankOrder, trackSplits[currentTrack].length, engine.finishTime);
                // "Continue" sits on line drivers+4, below the rows and the player's extra line,
                // and is drawn only while it starts above the bottom edge.
                if ((driverNames.length+4)*lineOffset-scrollPos*lineOffset < canvasHeight) {
                    drawText(g, "Continue", (driverNames.length+4)*lineOffset-scrollPos*lineOffset, 3, 0);
                }
                break;
            case 11 :
                if (0 - scrollPos*lineOffset > -lineOffset) {
                    drawText(g, "Total Results", 0-scrollPos*lineOffset, 3, 0);
                }
                // Totals hold one value per driver, so a stride of 1 makes drawResultTable read
                // totalTimes[order[i]] directly.
                drawResultTable(lineOffset, g, totalTimes, totalOrder, 1, totalTime);
                // Sprites 19, 17 and 21 show resultChoice 0, 1 and 2 on line drivers+4; they are
                // drawn once line drivers+3 scrolls above the bottom edge.
                if ((driverNames.length+3)*lineOffset-scrollPos*lineOffset < canvasHeight) {
                    if (resultChoice == 0) {
                        engine.drawSpriteSource(19, (canvasWidth-80)/2, (driverNames.length+4)*lineOffset-scrollPos*lineOffset, dg);
                    } else if (resultChoice == 1) {
                        engine.drawSpriteSource(17, (canvasWidth-80)/2, (driverNames.length+4)*lineOffset-scrollPos*lineOffset, dg);
                    } else if (resultChoice == 2) {
                        engine.drawSpriteSource(21, (canvasWidth-80)/2, (driverNames.length+4)*lineOffset-scrollPos*lineOffset, dg);
                    }
                }
                break;
            case 12 :
                // Winner gets the full-screen image, loaded here on first use; second and third
                // get medal sprites 24 and 25; from fourth place on, the position is spelled out.
                if (placing == 0) {
                    if (congratsImage == null) {
                        try { congratsImage = Image.createImage("/congratulations.jpg");
                        } catch (IOException e) {}
                    }
                    g.drawImage(congratsImage, (canvasWidth-congratsImage.getWidth())>>1,
                                (canvasHeight-congratsImage.getHeight())>>1, 0);
                } else if (placing == 1) {
                    engine.drawSpriteSource(24, offx+(canvasWidth-24)/2, offy+(canvasHeight-20)/2, dg);
                } else if (placing == 2) {
                    engine.drawSpriteSource(25, offx+(canvasWidth-24)/2, offy+(canvasHeight-20)/2, dg);
                }
                if (placing > 0) {
                    if (placing > 2) {
                        drawText(g, messages[9], offy+15, 3, 0);
                        // placing counts from 0, so placing 4 prints "5th".
                        drawText(g, ""+(placing+1)+"th", offy+20+lineOffset, 3, 0);
                        drawText(g, "position", offy+30+lineOffset, 3, 0);
                    } else {
                        drawText(g, messages[9], offy+10, 3, 0);
                    }
                }
                break;
        }
    }

    void drawResultTable(int lineOffset, Graphics g, long[] results, int[] order, int segments, long finishTime) {
        boolean insertedFinish = false;
        int drawY = 0;
        // Draw sorted list of rivals by track
        for (int i=0; i<driverNames.length; i++) {
            int lineY = lineOffset + (drawY+1)*lineOffset - scrollPos*lineOffset;
            // Index order[i]*segments + segments-1 is that driver's last value; with segments 1 it
            // is simply order[i].
            long otherTime = results[order[i]*segments + (segments-1)];
            String name = driverNames[order[i]];
            int lineColor = 2;
            // The player's line is drawn even when it is off screen; rival rows are clipped by the
            // check below.
            if (!insertedFinish && finishTime <= otherTime) {
                insertedFinish = true;
                // Same rival is drawn again on the next line
                i--;
                // Draw highlight inverted color box from left and display player time
                drawHighlightBar(lineY, font.getHeight(), g);
                // Text colour is already white, set by drawHighlightBar.
                g.setFont(font);
                g.drawString(messages[10], 0, lineY, Graphics.LEFT | Graphics.TOP);
                String strfTime = formatTime(finishTime);
                int ww = font.stringWidth(strfTime);
                g.drawString(strfTime, canvasWidth-ww, lineY, Graphics.LEFT | Graphics.TOP);
            } else {
                if (lineY > -lineOffset && lineY < canvasHeight) {
                    drawText(g, name, lineY, lineColor, 2);
                    drawText(g, formatTime(otherTime), lineY, 2, 1);
                }
            }
            drawY++;
        }

        // Highlight own time if it was slower than last rival and is on screen
        if (!insertedFinish) {
            // After the loop drawY equals the driver count, so this is the row just below the last
            // rival.
            int finishY = lineOffset + (driverNames.length+1)*lineOffset - scrollPos*lineOffset;
            if (finishY > -lineOffset && finishY < canvasHeight) {
                // Draw highlight inverted color box from left and display player time
                drawHighlightBar(finishY, font.getHeight(), g);
                g.drawString(messages[10], 0, finishY, Graphics.LEFT | Graphics.TOP);
                String strfTime = formatTime(finishTime);
                int ww = font.stringWidth(strfTime);
                g.drawString(strfTime, canvasWidth-ww, finishY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths and pads each to two digits.
     * Example: 137300 gives 137 seconds, so 2 minutes, 17 seconds and 300 ms, and formats as
     * "02:17:30". Minutes of 100 or more print with three digits.
     */
    String formatTime(long totalMs) {
        long totalSeconds = totalMs/1000;
        int minutes = (int)(totalSeconds/60);
        int seconds = (int)(totalSeconds%60);
        int remMilis = (int)(totalMs - (minutes*60+seconds)*1000);
        int centisecs = remMilis/10;
        return (minutes<10?"0"+minutes:""+minutes) +":"+(seconds<10?"0"+seconds:""+seconds) + ":" +(centisecs<10?"0"+centisecs:""+centisecs);
    }

    /**
     * Scans the track's three (flag, time) slots from the top and takes the first whose time is
     * not below the result. It overwrites that slot's time, sets its flag and returns the slot;
     * without a match it returns 3. Example on track 0 with 138000: slot 0 holds 137300, slot 1
     * holds 139300, so index 2 gets flag 1 and time 138000, and the method returns 1.
     */
    int recordResult(int result, int track) {
        for (int i=0; i<3; i++) {
            int index = track*(3*2) + i*2;
            if (result <= bestTimes[index+1]) {
                bestTimes[index] = 1;
                bestTimes[index+1] = result;
                return i;
            }
        }
        return 3;
    }

    /**
     * drawHelp centres these one per font line; the array length sets how far help can scroll
     * down.
     */
    static String[] helpLines = {"XRally", "2003 (c) Nordvale", "www.nordvale.example", " ",
    "Controls:", "To control", "Your car",
    "please use: 2/8", "- accelerate/brake",
    "4/6 - left/right", "1/3 - left/right",
    "with acceleration.", "LeftSoftKey - ",
    "select key", "0 - Pause (InGame ", "Menu)."};

    /**
     * Draws in blue. With align 0 and grade 3 a highlight bar is drawn first and leaves the colour
     * white, so the text is inverted; other grades keep blue. Align 1 puts the text against the
     * right edge and align 2 against the left; grade has no effect there.
     */
    void drawText(Graphics g, String text, int ofy, int grade, int align) {
        g.setFont(font);
        g.setColor(40, 48, 221);
        if (align == 0) {
            if (grade == 3) { // inverted text
                drawHighlightBar(ofy, font.getHeight(), g);
            }
            g.drawString(text, canvasWidth>>1, ofy, Graphics.HCENTER | Graphics.TOP);
        } else if (align == 1) {
            int ww = font.stringWidth(text);
            g.drawString(text, canvasWidth-ww, ofy, Graphics.LEFT | Graphics.TOP);
        } else if (align == 2) {
            g.drawString(text, 0, ofy, Graphics.LEFT | Graphics.TOP);
        }
    }


    /**
     * Leaves the colour white so that the text drawn next shows on the bar.
     */
    void drawHighlightBar(int ofy, int height, Graphics g) {
        g.setColor(16, 21, 126);
        g.fillRoundRect(0, ofy, canvasWidth, height, 2, 2);
        g.setColor(0xffffff);
    }

    /**
     * Scroll of the help text in lines, 0 or below. UP raises it toward 0, and DOWN lowers it to
     * viewLines minus the number of help lines.
     */
    int helpScroll;
    public void drawHelp(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.setColor(0x000000);
        g.setFont(font);
        int lineOffset = font.getHeight();
        // A negative helpScroll moves the lines up; lines outside the screen are skipped, but
        // drawY still advances.
        int drawY = helpScroll*lineOffset;
        for (int i=0; i<helpLines.length; i++) {
            if (drawY>=-lineOffset && drawY < canvasHeight) {
                int stringWidth = font.stringWidth(helpLines[i]);
                int stringX = (canvasWidth-stringWidth)>>1;
                g.drawString(helpLines[i], stringX, drawY, Graphics.LEFT | Graphics.TOP);
            }
            drawY += lineOffset;
        }
    }

    /**
     * One intro frame per call: it pads to about 50 ms after lastFrameTime, repaints, and either
     * stops or queues itself again.
     */
    long lastFrameTime, currentTime, loadStartTime;
    public void run() {
        currentTime = System.currentTimeMillis();
        long delta = currentTime - lastFrameTime;
        // A zero or negative gap is treated as 10 ms, which gives a 40 ms sleep.
        if (delta <= 0) delta = 10;
        int sleepTime = 50;

        if (delta < sleepTime) {
            try {
                Thread.sleep(sleepTime-delta);
            } catch (InterruptedException ie) {
            }
        }
        switch (state) {
            case -2 :
                // After 5 seconds it frees the intro image and asks for garbage collection before
                // loading the loading image, so the two images need not be in memory together.
                if (currentTime - loadStartTime > 5000) {
                    transitionPending = true;
                    introImage = null;
                    System.gc();
                    try { loadingImage = Image.createImage("/loading.jpg");
                    } catch (IOException e) {}
                }
                repaint();
                break;
        }

        // The loop ends by not re-posting. gameThread is cleared, and the intro gives way to the
        // main menu only if the state is still -2.
        if (transitionPending) {
            transitionPending = false;
            gameThread = null;
            if (state == -2) {
                state = -1;
                repaint();
            }
        } else {
            // Queues run on the display's event thread, so later frames run there and the started
            // thread ends after its first call.
            engine.display.callSerially(this);
        }
    }



    /**
     * Each key block is a separate if, so one press can pass through several blocks. Some branches
     * return early so a state just set is not acted on again further down.
     */
    protected void keyPressed(int keyCode) {
        // Right soft key goes back one screen from mode, level, help, options and track selection,
        // leaving the cursor on the item that led there.
        if (keyCode == FullCanvas.KEY_SOFTKEY2) { // Right soft-key
            if (state == 5) { // mode menu
                state = -1;
                menuIndex = 0;
                repaint();
            } else if (state == 6) { // level menu
                state = 5;
                repaint();
            } else if (state == 2) { // Help
                state = -1;
                menuIndex = 2;
                repaint();
            } else if (state == 1) { //options
                state = -1;
                menuIndex = 1;
                repaint();
            } else if (state == 9) {
                state = 6;
                repaint();
            }
        }
        if (keyCode == FullCanvas.KEY_SOFTKEY1) { // Left soft-key
            if (state == 1) {
                if (subMenuIndex == 0) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (subMenuIndex == 1) { // Sound toggle
                    soundOn = !soundOn;
                }
                repaint();
            }
            if (state == 2) {
                state = -1;
                menuIndex = 2;
                repaint();
                // Needed: state is now -1 with menuIndex 2, so the main-menu block below would
                // reopen help.
                return;
            } else if (state == 7) {
                if (optionIndex == 1) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (optionIndex == 2) { // Sound toggle
                    soundOn = !soundOn;
                } else if (optionIndex == 0) {
                    engine.resumeGame();
                } else if (optionIndex == 3) {
                    // Returns at once so the mode-menu block below does not act on the new state
                    // 5.
                    state = 5;
                    engine.switchScene(0, 0, 0);
                    return;
                }
                repaint();
            }
            if (state == -1) { // MAIN MENU
                switch (menuIndex) {
                    case 0 : // Start
                        state = 5; // mode menu
                        modeIndex = 0; // by default
                        break;
                    case 1 : // options
                        // menuIndex is 1 here, which is also the state code of the options screen.
                        state = menuIndex;
                        break;
                    case 2 : // help
                        state = 2;
                        helpScroll = 0;
                        break;
                    case 3 : // quit
                        try {
                            // Quit; any exception from shutting down falls back to System.exit.
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        } catch (Exception e) {
                            System.exit(-1);
                        }
                }
                repaint();
            } else if (state == 1) { //options
                if (subMenuIndex == 2) {
                    state = -1;
                    menuIndex = 1;
                    repaint();
                }
            } else if (state == 5) { // mode menu
                if (modeIndex == 2) {
                    state = -1;
                    menuIndex = 0;
                } else if (modeIndex == 0) {
                    state = 6;
                    levelIndex = 0;
                } else if (modeIndex == 1) {
                    state = 6;
                    levelIndex = 0;
                }
                repaint();
            } else if (state == 6) {
                if (levelIndex == 3) {
                    state = 5;
                    repaint();
                } else if (modeIndex == 0) {
                    choiceIndex = 0;
                    state = 9;
                    repaint();
                } else if (modeIndex == 1) {
                    // Sequence mode starts at track 0 with totals cleared and rival times built
                    // before the engine starts the track; the return skips repaint because the
                    // engine takes over the screen.
                    currentTrack = 0;
                    resetTotals();
                    prepareTrack(currentTrack);
                    engine.switchScene(1, 1, currentTrack); // start level
                    return;
                }
            } else if (state == 8) {
                // Starts trackIndex, which is already the next track after a recorded finish or
                // the same track for "Try again". Clearing the flags lets the next result be
                // recorded.
                if (resultIndex == 0) { // Next track
                    trackAdvanced = false;
                    timeRecorded = false;
                    engine.switchScene(1, 0, trackIndex); // start level
                } else if (resultIndex == 1) { // return to menu
                    state = 5;
                    repaint();
                }
            } else if (state == 9) {
                if (choiceIndex == 0) {
                    timeRecorded = false;
                    trackAdvanced = false;
                    // No medal is shown until a new result is recorded.
                    recordRank = 3;
                    engine.switchScene(1, 0, trackIndex); // start level
                    return;
                } else if (choiceIndex == 1) {
                    state = 6;
                    repaint();
                }
            } else if (state == 10) { // individual results
                if (currentTrack != 9) {
                    // Adds this track's times to the totals, except for track 9.
                    updateTotals(engine.finishTime, currentTrack, true);
                }
                scrollPos = 0;
                state = 11; // results table
                repaint();
            } else if (state == 11) { // table with results
                if (resultChoice == 0) { // Continue
                    scrollPos = 0;
                    currentTrack++;
                    prepareTrack(currentTrack);
                    engine.switchScene(1, 1, currentTrack); // next track here
                } else if (resultChoice == 1) { // Retry
                    scrollPos = 0;
                    // Must run before prepareTrack: raceTimes still holds the rival times that
                    // were added, so subtracting them restores the totals before new random times
                    // replace them.
                    updateTotals(engine.finishTime, currentTrack, false);
                    prepareTrack(currentTrack);
                    engine.switchScene(1, 1, currentTrack); // same track again
                } else if (resultChoice == 2) { // Back to menu
                    scrollPos = 0;
                    state = -1;
                    menuIndex = 0;
                    // Puts this canvas back on the display before the main menu is shown.
                    Display.getDisplay(midlet).setCurrent(this);
                    repaint();
                }
                // Every choice leaves the next table starting at "continue".
                resultChoice = 0;
            } else if (state == 12) {
                // Frees the congratulations image, then shows the results table with resultChoice
                // 2, so only "back to menu" is offered.
                congratsImage = null;
                System.gc();
                state = 10;
                resultChoice = 2;
                scrollPos = 0;
                repaint();
            }
        }
        if (getGameAction(keyCode) == UP) {
            if (state == -1) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 3;
                }
            } else if (state == 1) {
                if (subMenuIndex > 0) {
                    subMenuIndex--;
                } else {
                    subMenuIndex = 2;
                }
            } else if (state == 7) {
                if (optionIndex > 0) {
                    optionIndex--;
                } else {
                    optionIndex = 3;
                }
            } else if (state == 8) {
                // resultState is the lowest choice UP or DOWN can reach, so with 1 the cursor
                // stays on "Menu".
                if (resultIndex > resultState) {
                    resultIndex--;
                } else {
                    // Wraps to "Menu" from the top.
                    resultIndex = 1;
                }
            } else if (state == 9) {
                if (choiceIndex > 0) {
                    choiceIndex--;
                } else {
                    choiceIndex = 1;
                }
            } else if (state == 10 || state == 11) {
                // Scrolls one line up and stops at the top.
                if (scrollPos > 0) scrollPos--;
            } else if (state == 5) {
                if (modeIndex > 0) {
                    modeIndex--;
                } else {
                    modeIndex = 2;
                }
            } else if (state == 6) {
                if (levelIndex > 0) {
                    levelIndex--;
                } else {
                    levelIndex = 3;
                }
            } else if (state == 2) {
                if (helpScroll < 0) helpScroll++;
            }
            repaint();
        }
        if (getGameAction(keyCode) == DOWN) {
            if (state == -1) {
                if (menuIndex < 3) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            } else if (state == 1) {
                if (subMenuIndex < 2) {
                    subMenuIndex++;
                } else {
                    subMenuIndex = 0;
                }
            } else if (state == 7) {
                if (optionIndex < 3) {
                    optionIndex++;
                } else {
                    optionIndex = 0;
                }
            } else if (state == 8) {
                if (resultIndex < 1) {
                    resultIndex++;
                } else {
                    resultIndex = resultState;
                }
            } else if (state == 9) {
                if (choiceIndex < 1) {
                    choiceIndex++;
                } else {
                    choiceIndex = 0;
                }
            } else if (state == 10 || state == 11) {
                if (listHeight > canvasHeight) {
                    // Scrolls only when the list is taller than the screen, and stops once the
                    // offset reaches maxScroll pixels; in the earlier example that is after 8
                    // lines.
                    if (scrollPos*font.getHeight() < maxScroll) scrollPos++;
                }
            } else if (state == 5) {
                if (modeIndex < 2) {
                    modeIndex++;
                } else {
                    modeIndex = 0;
                }
            } else if (state == 6) {
                if (levelIndex < 3) {
                    levelIndex++;
                } else {
                    levelIndex = 0;
                }
            } else if (state == 2) {
                int lineOffset = font.getHeight();
                int viewLines = canvasHeight/lineOffset;
                // Example: with 128 pixels and 14-pixel lines, 9 lines fit, so with 16 help lines
                // the scroll stops at -7.
                if (helpScroll > viewLines-helpLines.length) helpScroll--;
            }
            repaint();
        }
        if (keyCode == FullCanvas.KEY_NUM4) {
            if (state == 1) {
                if (subMenuIndex == 0) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (subMenuIndex == 1) { // Sound toggle
                    soundOn = !soundOn;
                }
                repaint();
            } else if (state == 5) {
                if (modeIndex > 0) {
                    modeIndex--;
                } else {
                    modeIndex = 2;
                }
                repaint();
            } else if (state == 6) {
                if (levelIndex > 0) {
                    levelIndex--;
                } else {
                    levelIndex = 3;
                }
                repaint();
            } else if (state == 7) {
                if (optionIndex == 1) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (optionIndex == 2) { // Sound toggle
                    soundOn = !soundOn;
                }
                repaint();
            } else if (state == 9) {
                // Changes the track without wrapping, between 0 and unlockedTracks.
                if (trackIndex > 0) {
                    trackIndex--;
                }
                repaint();
            } else if (state == 11) {
                // The choice changes only once the list is scrolled to the bottom; a maxScroll of
                // zero or less makes this true at once. With choice 2 the key does nothing, and 0
                // and 1 swap.
                if (scrollPos*font.getHeight() >= maxScroll) {
                    if (resultChoice == 2) return;
                    if (resultChoice > 0) {
                        resultChoice--;
                    } else {
                        resultChoice = 1;
                    }
                    repaint();
                }
            }
        }
        if (keyCode == FullCanvas.KEY_NUM6) {
            if (state == 1) {
                if (subMenuIndex == 0) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (subMenuIndex == 1) { // Sound toggle
                    soundOn = !soundOn;
                }
                repaint();
            } else if (state == 5) {
                if (modeIndex < 2) {
                    modeIndex++;
                } else {
                    modeIndex = 0;
                }
                repaint();
            } else if (state == 6) {
                if (levelIndex < 3) {
                    levelIndex++;
                } else {
                    levelIndex = 0;
                }
                repaint();
            } else if (state == 7) {
                if (optionIndex == 1) { // Vibra toggle
                    vibraOn = !vibraOn;
                } else if (optionIndex == 2) { // Sound toggle
                    soundOn = !soundOn;
                }
                repaint();
            } else if (state == 9) {
                if (trackIndex < unlockedTracks) {
                    trackIndex++;
                }
                repaint();
            } else if (state == 11) {
                if (scrollPos*font.getHeight() >= maxScroll) {
                    if (resultChoice == 2) return; // return to menu
                    if (resultChoice < 1) {
                        resultChoice++;
                    } else {
                        resultChoice = 0;
                    }
                    repaint();
                }
            }
        }
    }

    /**
     * Opens the store without creating it, so a missing store or record leaves the defaults. A
     * record other than 2 bytes is ignored.
     */
    void loadSettings() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", false);
            byte[] data = null;
            try {
                data = rec.getRecord(1);
                if (data != null && data.length == 2) {
                    soundOn = data[0] == 1;
                    vibraOn = data[1] == 1;
                }
                data = null;
            } catch (Exception e) {}
            rec.closeRecordStore();
            data = null;
        } catch (Exception exc) {}
    }

    void saveSettings() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", true);
            byte[] data = new byte[2];
            data[0] = soundOn?(byte)1:(byte)0;
            data[1] = vibraOn?(byte)1:(byte)0;
            try {
                // Record ids are handed out in sequence, so an empty store gives id 1 to the first
                // add. The other savers use the same test for ids 2 to 4, which only adds when
                // every lower record already exists.
                if (rec.getNextRecordID() == 1) {
                    rec.addRecord(data, 0, data.length);
                } else {
                    rec.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {}
            data = null;
            rec.closeRecordStore();
        } catch (Exception exc) {}
    }

    /**
     * Stores each personal best as three bytes (minutes, seconds, hundredths), 30 bytes in record
     * 4; milliseconds below ten are dropped. Example: 124840 is stored as 2, 4, 84.
     */
    void savePersonalBests() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", true);
            byte[] data = new byte[10*3];
            for (int i=0; i<10; i++) {
                int c = i*3;
                long totalMs = personalBests[i];
                long totalSeconds = totalMs/1000;
                int minutes = (int)(totalSeconds/60);
                int seconds = (int)(totalSeconds%60);
                int remMilis = (int)(totalMs - (minutes*60+seconds)*1000);
                int centiSecs = remMilis/10;
                data[c] = (byte)minutes;
                data[c+1] = (byte)seconds;
                data[c+2] = (byte)centiSecs;
            }
            try {
                if (rec.getNextRecordID() == 4) {
                    rec.addRecord(data, 0, data.length);
                } else {
                    rec.setRecord(4, data, 0, data.length);
                }
            } catch (Exception e) {}
            rec.closeRecordStore();
            data = null;
            System.gc();
        } catch (Exception exc) {}
    }

    void loadPersonalBests() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", false);
            byte[] data = null;
            try {
                data = rec.getRecord(4);
                // Reverses the 3-byte packing: 2, 4, 84 gives 120000 + 4000 + 840 = 124840. A
                // stored 0, 0, 0 comes back as 0, which means no personal best.
                if (data != null && data.length == 30) {
                    for (int i=0; i<10; i++) {
                        int c = i*3;
                        try {
                            int minutes = data[c];
                            int seconds = data[c+1];
                            int centisecs = data[c+2];
                            personalBests[i] = minutes*60*1000+seconds*1000+centisecs*10;
                        } catch (Exception exc) {}
                    }
                }
                data = null;
            } catch (Exception e) {}
            rec.closeRecordStore();
            data = null;
            System.gc();
        } catch (Exception exc) {}
    }

    /**
     * Packs each slot as four bytes (flag, minutes, seconds, hundredths), 120 bytes in record 2,
     * then writes unlockedTracks as one byte to record 3.
     */
    void saveRecords() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", true);
            byte[] data = new byte[10*3*4];
            for (int i=0; i<10; i++) {
                for (int j=0; j<3; j++) {
                    // Byte offset and array index for track i, slot j; for track 1, slot 2 they
                    // are 20 and 10.
                    int c = i*(3*4)+j*4;
                    int recIndex = i*(3*2)+j*2;
                    int result = bestTimes[recIndex+1];
                    data[c] = (byte)bestTimes[recIndex];
                    long totalMs = result;
                    long totalSeconds = totalMs/1000;
                    int minutes = (int)(totalSeconds/60);
                    int seconds = (int)(totalSeconds%60);
                    int remMilis = (int)(totalMs - (minutes*60+seconds)*1000);
                    int centisecs = remMilis/10;
                    data[c+1] = (byte)minutes;
                    data[c+2] = (byte)seconds;
                    data[c+3] = (byte)centisecs;
                }
            }
            try {
                if (rec.getNextRecordID() == 2) {
                    rec.addRecord(data, 0, data.length);
                } else {
                    rec.setRecord(2, data, 0, data.length);
                }
            } catch (Exception e) {}
            // Save unlocked tracks
            data = new byte[1];
            try {
                data[0] = (byte)unlockedTracks;
                if (rec.getNextRecordID() == 3) {
                    rec.addRecord(data, 0, data.length);
                } else {
                    rec.setRecord(3, data, 0, data.length);
                }
            } catch (Exception e) {}
            rec.closeRecordStore();
            data = null;
        } catch (Exception exc) {}
    }

    void loadRecords() {
        try {
            RecordStore rec = RecordStore.openRecordStore("xrally", false);
            byte[] data = null;
            try {
                data = rec.getRecord(2);
                // Stored times are applied only when the record has exactly 120 bytes; otherwise
                // the built-in table stays.
                if (data != null && data.length == 10*3*4) {
                    for (int i=0; i<10; i++) {
                        for (int j=0; j<3; j++) {
                            int c = i*(3*4)+j*4;
                            int recIndex = i*(3*2)+j*2;
                            try {
                                bestTimes[recIndex] = data[c];
                                int minutes = data[c+1];
                                int seconds = data[c+2];
                                int centisecs = data[c+3];
                                bestTimes[recIndex+1] = minutes*60*1000+seconds*1000+centisecs*10;
                            } catch (Exception exc) {}
                        }
                    }
                }
                data = null;
            } catch (Exception e) {}

            // Load unlocked tracks
            try {
                data = rec.getRecord(3);
                if (data != null && data.length == 1) {
                    // Read without a range check; key 6 then limits track selection to this value.
                    unlockedTracks = data[0];
                }
                data = null;
            } catch (Exception e) {}
            rec.closeRecordStore();
            data = null;
        } catch (Exception exc) {}
    }

    /**
     * Ten tracks, each with three (flag, time) slots. The flag becomes 1 when the player takes
     * that slot, and times are in milliseconds; recordResult changes them and saveRecords stores
     * them.
     */
    static int[] bestTimes =
    { 0, 137300,
      0, 139300,
      0, 141300,

      0, 129840,
      0, 131840,
      0, 133840,

      0, 141500,
      0, 143500,
      0, 145500,

      0, 151640,
      0, 153640,
      0, 155640,

      0, 142440,
      0, 144440,
      0, 146440,

      0, 139500,
      0, 141500,
      0, 143500,

      0, 116270,
      0, 118270,
      0, 120270,

      0, 141440,
      0, 143440,
      0, 145440,

      0, 120580,
      0, 122580,
      0, 124580,

      0, 139360,
      0, 141360,
      0, 143360};

    /**
     * Rivals' names; the array length sets the size of every per-driver array and the row count of
     * the results tables.
     */
    static String[] driverNames =
    {"Mc Rally",
     "Eric Soon",
     "Liotti",
     "Naakinem",
     "Inglobi",
     "Lousee",
     "Dele T.",
     "Skollborg",
     "Stansham",
     "Storlap",
     "Batch",
     "Qallmer"}; static String[] countryNames =
    {"Libya",
     "Chad",
     "Nigeria",
     "Cameroon",
     "Congo",
     "Angola",
     "Zambia",
     "Botswana",
     "Namibia",
     "RSA"};

    /**
     * Player's best time per track in milliseconds, 0 meaning none. It is updated on the
     * track-result screen and kept in record 4.
     */
    static int[] personalBests =
       {0, 0, 0, 0, 0,
        0, 0, 0, 0, 0};

    /**
     * Rival base times in milliseconds at each split of one track; the last entry is the finish
     * time shown in the tables. Arrays differ in length, and that length is the split count used
     * as the stride into raceTimes.
     */
    static int[] libyaSplits = {
      36000,
      57000,
      68000,
      91000,
      112000,
      132300
      };
     static int[] chadSplits = {
       29000,
       52000,
       67000,
       97000,
       124840
     };
     static int[] nigeriaSplits = {
       38000,
       72000,
       98000,
       118000,
       136500
     };
     static int[] cameroonSplits = {
       27000,
       61000,
       94000,
       127000,
       146640
     };

     static int[] congoSplits = {
       24000,
       49000,
       71000,
       104000,
       137440
     };
     static int[] angolaSplits = {
       41000,
       74000,
       94000,
       122000,
       134500
     };
     static int[] zambiaSplits = {
       35000,
       63000,
       86000,
       111270
     };
     static int[] botswanaSplits = {
       31000,
       60000,
       81000,
       109000,
       136440
     };
     static int[] namibiaSplits = {
       24000,
       44000,
       66000,
       94000,
       115580
     };
     static int[] rsaSplits = {
       28000,
       65000,
       93000,
       134360
     };

    /**
     * Indexed by track in the same order as countryNames.
     */
    static int[][] trackSplits =
      {libyaSplits, chadSplits, nigeriaSplits, cameroonSplits,
       congoSplits, angolaSplits, zambiaSplits, botswanaSplits, namibiaSplits,
       rsaSplits};

    /**
     * totalTime is the player's summed time, totalTimes the rivals' sums by driver, and raceTimes
     * the current track's splits flattened as driver*segments + split.
     */
    long totalTime, totalTimes[], raceTimes[];
    int rankOrder[], totalOrder[];

    /**
     * Reuses an existing totals array by zeroing it; the first call allocates one entry per
     * driver.
     */
    void resetTotals() {
      totalTime = 0;
      if (totalTimes != null) {
        for (int i=0; i<totalTimes.length; i++) {
          totalTimes[i] = 0;
        }
      } else {
        totalTimes = new long[driverNames.length];
      }
    }

    /**
     * Gives each rival one random offset that is added to every split of the track. The first five
     * get i seconds plus 0 to 499 ms, the rest 5 to 10 seconds. Example: driver 2 adds between
     * 2000 and 2499 ms to every split.
     */
    void prepareTrack(int trackIndex) {
      int segments = trackSplits[trackIndex].length;
      raceTimes = new long[driverNames.length*segments];
      for (int i=0; i<driverNames.length; i++) {
        int offTime = 0;
        if (i < 5) {
          offTime = 0 + (Math.abs(random.nextInt())%500) + 1000*i;
        } else {
          offTime = (Math.abs(random.nextInt())%5000) + 5000;
        }
        for (int j=0; j<segments; j++) {
          raceTimes[i*segments + j] = trackSplits[trackIndex][j] + offTime;
        }
      }

      // Rank drivers by their first split time
      if (rankOrder == null) rankOrder = new int[driverNames.length];
      // Each driver's offset is added to every split, so the order by first split equals the order
      // by last split, which the results table reads.
      for (int i=0; i<driverNames.length; i++) {
        rankOrder[i] = i;
      }
      boolean sortNeeded = true;
      do {
        sortNeeded = false;
        for (int j=0; j<driverNames.length-1; j++) {
          long thisTime = raceTimes[rankOrder[j]*segments + 0];
          long otherTime = raceTimes[rankOrder[j+1]*segments + 0];
          if (thisTime > otherTime) {
            int temp = rankOrder[j];
            rankOrder[j] = rankOrder[j+1];
            rankOrder[j+1] = temp;
            // After a swap, j is set past the end, so the scan restarts from the front; the loop
            // ends after a full pass without a swap.
            j=driverNames.length;
            sortNeeded = true;
          }
        }
      } while (sortNeeded);
    }

    /**
     * With sum true, adds each rival's final split for the track and the player's time; with
     * false, subtracts the same amounts to undo a race. Then it re-sorts totalOrder. It needs
     * totalTimes from resetTotals and raceTimes built for the same track.
     */
    void updateTotals(long addTime, int trackIndex, boolean sum) {
      int segments = trackSplits[trackIndex].length;
      for (int i=0; i<totalTimes.length; i++) {
        if (sum) {
          totalTimes[i] += raceTimes[i*segments + segments-1];
        } else {
          totalTimes[i] -= raceTimes[i*segments + segments-1];
        }
      }

      if (sum) {
        totalTime += addTime;
      } else {
        totalTime -= addTime;
      }
      // Make results ranking by individual player totals
      if (totalOrder == null) totalOrder = new int[driverNames.length];
      for (int i=0; i<driverNames.length; i++) {
        totalOrder[i] = i;
      }
      boolean sortNeeded = true;
      do {
        sortNeeded = false;
        for (int j=0; j<driverNames.length-1; j++) {
          long thisTime = totalTimes[totalOrder[j]];
          long otherTime = totalTimes[totalOrder[j+1]];
          if (thisTime > otherTime) {
            int temp = totalOrder[j];
            totalOrder[j] = totalOrder[j+1];
            totalOrder[j+1] = temp;
            // Restarts the scan after a swap, as in prepareTrack.
            j=driverNames.length;
            sortNeeded = true;
          }
        }
      } while (sortNeeded);
    }

    /**
     * Position the given total would take among the rivals, counted from 0. Ties go to the player,
     * and a total slower than all rivals returns the driver count.
     */
    int totalRankOf(long result) {
      for (int i=0; i<driverNames.length; i++) {
        if (result <= totalTimes[totalOrder[i]]) {
          return i;
        }
      }
      return driverNames.length;
    }
}
