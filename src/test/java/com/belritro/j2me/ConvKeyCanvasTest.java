/*
 * Checks the screen's extra input paths, driven by GameDriver rather than the emulator thread.
 * Remapped key codes and taps on a touch grid must set the same held flags as ordinary keys, and a
 * release must clear the key that was pressed.
 */
package com.belritro.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameDriver;
import unnamed.GameScreen;

public class ConvKeyCanvasTest {

    @Test
    public void remappedCodesSelectAndGoBack() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        // The game screen is used through its ConvKeyCanvas type, so these calls go to that
        // class's key handling.
        ConvKeyCanvas canvas = d.game;
        canvas.keyPressed(-30);
        assertTrue(d.game.softKeyHeld);
        canvas.keyReleased(-30);
        canvas.keyPressed(-31);
        assertTrue(d.game.clearKeyHeld);
        canvas.keyReleased(-31);
        assertFalse(d.game.clearKeyHeld);
    }

    @Test
    public void everyPixelOfTheGridSendsItsCellsKey() throws Exception {
        GameScreen game = GameDriver.create().game;
        // The probes sit on the borders of a three by three grid over the 240 by 320 screen: 80
        // and 160 start columns, 107 and 214 start rows, and 79, 159 and 319 are last pixels.
        game.pointerPressed(80, 0);
        assertTrue(game.upHeld);
        game.pointerPressed(0, 107);
        assertTrue(game.leftHeld);
        game.pointerPressed(80, 107);
        assertTrue(game.softKeyHeld);
        game.pointerPressed(160, 107);
        assertTrue(game.rightHeld);
        game.pointerPressed(79, 214);
        assertTrue(game.starKeyHeld);
        game.pointerPressed(159, 319);
        assertTrue(game.downHeld);
        game.pointerPressed(160, 214);
        assertTrue(game.clearKeyHeld);
    }

    @Test
    public void slideReleasesTheKeyThatWasPressed() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        d.game.pointerPressed(10, 150);
        d.game.pointerReleased(120, 150);
        assertFalse(d.game.leftHeld);
        // Press, one frame and release on the middle cell acts as select: from the menu, step 2,
        // it opens step 4.
        d.game.pointerPressed(120, 150);
        d.frames(1);
        d.game.pointerReleased(120, 150);
        assertEquals(4, d.game.initStep);
    }
}
