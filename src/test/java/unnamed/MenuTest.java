/*
 * Drives the main menu, the new game screens and the help and about screens frame by frame,
 * checking the initStep each tap leads to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuMovesAndWraps() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        // Two -2 taps from 0 give 2, three -1 taps wrap 2, 1, 0 to 5, and -4 takes 5 to 0, so the
        // menu has six entries.
        d.tap(-2);
        d.tap(-2);
        assertEquals(2, d.getInt("menuIndex"));
        d.tap(-1);
        d.tap(-1);
        d.tap(-1);
        assertEquals(5, d.getInt("menuIndex"));
        d.tap(-4);
        assertEquals(0, d.getInt("menuIndex"));
    }

    @Test
    public void newGameSelectsDifficultyAndShipAndBackSteps() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        d.tap(-5);
        assertEquals(4, d.game.initStep);
        assertEquals(1, d.getInt("difficulty"));
        d.tap(-2);
        d.tap(-2);
        assertEquals(0, d.getInt("difficulty"));
        d.tap(-5);
        assertEquals(5, d.game.initStep);
        // Each -7 steps back one screen: ship choice at 5 to difficulty at 4, then to the menu at
        // 2.
        d.tap(-7);
        assertEquals(4, d.game.initStep);
        d.tap(-7);
        assertEquals(2, d.game.initStep);
        d.tap(-5);
        d.tap(-5);
        d.tap(-1);
        d.frames(5);
        assertEquals(0, d.getInt("shipType"));
        d.tap(-5);
        assertEquals(74, d.getInt("shipSprite"));
        assertTrue(d.until(3, 10));
        assertEquals(16, d.getInt("maxHp"));
    }

    @Test
    public void helpTurnsItsPageThenReturnsAndAboutGoesBack() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        // Two -1 taps from 0 wrap to entry 4, which opens help at step 10; a select on page 1
        // returns to the menu.
        d.tap(-1);
        d.tap(-1);
        d.tap(-5);
        assertEquals(10, d.game.initStep);
        d.frames(10);
        d.tap(-5);
        assertEquals(1, d.getInt("helpPage"));
        d.frames(2);
        d.tap(-5);
        assertEquals(2, d.game.initStep);
        d.tap(-2);
        d.tap(-2);
        d.tap(-2);
        d.tap(-5);
        assertEquals(9, d.game.initStep);
        d.frames(10);
        d.tap(-7);
        assertEquals(2, d.game.initStep);
    }
}
