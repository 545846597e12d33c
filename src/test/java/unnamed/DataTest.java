/*
 * Checks the loaded resource tables and TileMap's clamping of its camera to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {

    @Test
    public void textTablesAndSignedPathPointsAreRead() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        String[] strings = (String[]) d.get("strings");
        assertEquals(85, strings.length);
        assertEquals("PLAYER", strings[84]);
        assertEquals(550, ((int[]) d.get("shotSpeed"))[5]);
        assertEquals(2, ((int[]) d.get("shotDamage"))[5]);
        // A positive and a negative x in one path show that the stored values keep their sign when
        // read.
        short[][] xs = (short[][]) d.get("pathXs");
        assertTrue(xs[2][1] > 0);
        assertTrue(xs[2][2] < 0);
    }

    @Test
    public void tileMapKeepsTheCameraInsideTheMap() throws Exception {
        GameDriver d = GameDriver.create();
        TileMap map = new TileMap(d.game, 8, 8, 30, 40, 36, 44, 4, 3);
        // A 36 by 44 map of 8 pixel tiles under a 30 by 40 view gives (36-30)*8 = 48 pixels of
        // sideways travel, centred at 24, and a start (44-40)*8 = 32 pixels down.
        map.init();
        assertEquals(24, map.getCameraX());
        assertEquals(32, map.getCameraY());
        // Twenty scrolls of 3 would take cameraY to -28 and stop at 0; twenty right steps of 4
        // would reach 104 and stop at 48.
        for (int i = 0; i < 20; i++) {
            map.scroll();
            map.scrollRight();
        }
        assertEquals(0, map.getCameraY());
        assertEquals(48, map.getCameraX());
        assertFalse(map.canScrollRight());
        for (int i = 0; i < 20; i++) {
            map.scrollLeft();
        }
        assertEquals(0, map.getCameraX());
        assertFalse(map.canScrollLeft());
    }
}
