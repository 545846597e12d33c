/*
 * Runs the whole MIDlet under MicroEmulator on its own thread, with keys delivered through the
 * emulator's display, so timing rests on sleeps instead of counted frames. GameDriver.start ends
 * the running MIDlet but keeps the record store, so a setting written in one run is read back by
 * the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import engine.midlet.nokia7650.Start;

/** The MIDlet as MicroEmulator runs it, on its own thread, with keys from the emulator. */
public class MidletTest {

    @Test
    public void startShowsTitleThenLoadingThenMainMenu() throws Exception {
        Start start = GameDriver.start();
        assertEquals(0, start.game.initStep);
        assertTrue(GameDriver.waitFor(start.game, 1));
        assertTrue(GameDriver.waitFor(start.game, 2));
    }

    @Test
    public void exitAsksAndBackCancelsThenSecondSelectEndsTheMidlet() throws Exception {
        Start start = GameDriver.start();
        GameDriver.waitFor(start.game, 2);
        // -1 from the first entry wraps to the last, 5, whose select asks the exit question
        // instead of ending at once.
        GameDriver.press(-1);
        assertEquals(5, GameDriver.get(start.game, "menuIndex"));
        GameDriver.press(-5);
        assertEquals(Boolean.TRUE, GameDriver.get(start.game, "exitConfirm"));
        GameDriver.press(-7);
        assertEquals(Boolean.FALSE, GameDriver.get(start.game, "exitConfirm"));
        GameDriver.press(-5);
        // Only a select while the question is shown ends the MIDlet, so then the current MIDlet
        // changes.
        assertEquals(start, MIDletBridge.getCurrentMIDlet());
        GameDriver.press(-5);
        assertNotSame(start, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundSettingIsKeptAcrossRestarts() throws Exception {
        // Two rounds flip the sound setting and flip it back, so the store ends as it began; entry
        // 2 toggles sound and entry 5 exits after its question.
        for (int round = 0; round < 2; round++) {
            Start start = GameDriver.start();
            GameDriver.waitFor(start.game, 2);
            boolean was = (Boolean) GameDriver.get(start.game, "musicOn");
            GameDriver.press(-2);
            GameDriver.press(-2);
            GameDriver.press(-5);
            assertEquals(!was, GameDriver.get(start.game, "musicOn"));
            GameDriver.press(-2);
            GameDriver.press(-2);
            GameDriver.press(-2);
            GameDriver.press(-5);
            GameDriver.press(-5);
            assertNotSame(start, MIDletBridge.getCurrentMIDlet());
            start = GameDriver.start();
            assertEquals(!was, GameDriver.get(start.game, "musicOn"));
        }
    }

    @Test
    public void gameLoopRunsAtFifteenFramesASecond() throws Exception {
        Start start = GameDriver.start();
        assertTrue(GameDriver.waitFor(start.game, 2));
        // actionTick is read four seconds apart while the menu stays up; the bounds 20 and 80 only
        // reject a loop far from 15 frames a second.
        int before = (Integer) GameDriver.get(start.game, "actionTick");
        Thread.sleep(4000);
        int frames = (Integer) GameDriver.get(start.game, "actionTick") - before;
        assertEquals(2, start.game.initStep);
        // 60 frames at 15 a second; the unlimited alternate-sleep loop made about 120.
        assertTrue("frames in 4 s: " + frames, frames > 20 && frames < 80);
    }
}
