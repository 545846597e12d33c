/*
 * Plays levels frame by frame through GameDriver, writing GameScreen's private fields to set up
 * cases: invulnTimer refills during long runs, the camera moves to the map top to end a level,
 * turret health drops to 1, and pickups and shots spawn at the ship. playerX has 8 fraction bits
 * and enemyPixelX and enemyPixelY have 4, while playerY is in pixels. Step 3 is play, 13 a level's
 * end, 11 follows the last life, 12 the last level and 14 is pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /**
     * True when any slot differs from notValue; the tests pass -1, which marks a free slot.
     */
    private static boolean any(int[] values, int notValue) {
        for (int v : values) {
            if (v != notValue) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelScrollsShipMovesFiresAndEnemiesComeFireAndFall() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        TileMap map = (TileMap) d.get("tileMap");
        int cameraY = map.getCameraY();
        int x = d.getInt("playerX");
        // Holding -3 for ten frames moves the ship left; a press in the right middle cell of the
        // touch grid then moves it right.
        d.game.keyPress_m(-3);
        d.frames(10);
        d.game.keyReleas_m(-3);
        assertTrue(d.getInt("playerX") < x);
        x = d.getInt("playerX");
        d.game.pointerPressed(200, 150);
        d.frames(10);
        d.game.pointerReleased(200, 150);
        assertTrue(d.getInt("playerX") > x);
        assertTrue(any((int[]) d.get("bulletType"), -1));
        boolean shots = false;
        boolean banner = false;
        for (int i = 0; i < 600; i++) {
            // Refilled each frame so that 600 frames of play go on without the ship being hurt.
            d.set("invulnTimer", 47);
            d.frames(1);
            shots |= any((int[]) d.get("shotType"), -1);
            banner |= d.getInt("bannerIndex") >= 0;
        }
        assertTrue(map.getCameraY() < cameraY - 400);
        assertTrue(d.getInt("firstActiveEnemy") < d.getInt("enemyTotal") - 20);
        assertTrue(shots);
        assertTrue(banner);
        assertTrue(d.getInt("hitCount") > 0);
        assertTrue(d.getInt("score") >= 100 * d.getInt("hitCount"));
        assertTrue(((String) d.get("percentText")).startsWith("%"));
    }

    @Test
    public void pickupsAreCollectedAtTheShip() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        // px is playerX without its 8 fraction bits, plus 6; pickups spawned at or two pixels past
        // (px, py) are collected within one frame.
        int px = (d.getInt("playerX") >> 8) + 6;
        int py = d.getInt("playerY");
        d.call("spawnGem", px + 2, py + 2);
        d.call("spawnDrop", 1, px + 2, py + 2);
        d.frames(1);
        assertEquals(1, d.getInt("gemsCollected"));
        assertEquals(1, d.getInt("weaponLevel"));
        // After drop type 1 gives weapon level 1, drop type 0 raises it to 5, and health taken at
        // 5 hp leaves 8.
        d.call("spawnDrop", 0, px + 2, py + 2);
        d.set("playerHp", 5);
        d.call("spawnHealth", px, py);
        d.call("spawnHomingPickup", px, py);
        d.call("spawnChargePickup", px, py);
        d.frames(1);
        assertEquals(5, d.getInt("weaponLevel"));
        assertEquals(8, d.getInt("playerHp"));
        assertEquals(Boolean.TRUE, d.get("homingOwned"));
        assertEquals(256, d.getInt("starCharge"));
        // Holding key 42, the MIDP star key code, for five frames draws starCharge down from 256.
        d.frames(45);
        assertEquals(Boolean.TRUE, d.get("homingActive"));
        d.game.keyPress_m(42);
        d.frames(5);
        d.game.keyReleas_m(42);
        assertTrue(d.getInt("starCharge") < 256);
        // Drops rest on nextRandom; a two-way draw must not simply alternate.
        int last = d.game.nextRandom(2);
        boolean repeated = false;
        for (int i = 0; i < 20 && !repeated; i++) {
            int next = d.game.nextRandom(2);
            repeated = next == last;
            last = next;
        }
        assertTrue(repeated);
    }

    @Test
    public void shotsCostHealthThenALifeThenTheGame() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        int px = (d.getInt("playerX") >> 8) + 6;
        int py = d.getInt("playerY");
        // A type 0 shot spawned 60 pixels above the ship reaches it within 30 frames.
        d.call("spawnEnemyShot", 0, px, py - 60);
        d.frames(30);
        assertEquals(11, d.getInt("playerHp"));
        d.set("playerHp", 1);
        d.call("spawnEnemyShot", 0, px, py - 60);
        d.frames(30);
        // At 1 hp the hit costs a life and refills hp to 13; a shot straight after leaves hp at
        // 13, so the ship is not hurt just after losing a life.
        assertEquals(2, d.getInt("lives"));
        assertEquals(13, d.getInt("playerHp"));
        d.call("spawnEnemyShot", 0, px, py - 60);
        d.frames(30);
        assertEquals(13, d.getInt("playerHp"));
        d.frames(40);
        // With no lives left one more hit leads to step 11, then with score 0 to the menu within
        // 110 frames.
        d.set("lives", 0);
        d.set("playerHp", 1);
        d.set("score", 0);
        d.call("spawnEnemyShot", 0, px, py - 60);
        assertTrue(d.until(11, 30));
        assertTrue(d.until(2, 110));
    }

    /** Puts the ship's shots on the screen column x. */
    private static void aim(GameDriver d, int x) {
        // Shots leave 13 pixels right of the ship, so x - 13 is clamped to 0..214 and given 8
        // fraction bits: x = 100 gives 87 << 8 = 22272.
        d.set("playerX", Math.max(0, Math.min(214, x - 13)) << 8);
    }

    private static int bossX(GameDriver d) {
        int i = d.getInt("bossIndex");
        // Screen column of the boss: its x plus enemyPixelX without its 4 fraction bits, less the
        // camera's sideways offset.
        return ((short[]) d.get("enemyX"))[i] + (((short[]) d.get("enemyPixelX"))[i] >> 4)
                - ((TileMap) d.get("tileMap")).getCameraX();
    }

    private static void toTopOfMap(GameDriver d, int cameraY) {
        GameDriver.set(d.get("tileMap"), "cameraY", cameraY);
    }

    @Test
    public void smallBossFallsAndAPassedLevelLeadsToTheNext() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        toTopOfMap(d, 720);
        d.set("rightTurretHp", 1);
        d.set("leftTurretHp", 1);
        d.set("bottomTurretHp", 1);
        int boss = d.getInt("bossIndex");
        // Aims at the right turret (offset -1) until it falls, then the left (24), then the middle
        // (12), until the boss dies or 900 frames pass.
        for (int i = 0; i < 900 && !((boolean[]) d.get("enemyDead"))[boss]; i++) {
            d.set("invulnTimer", 47);
            aim(d, bossX(d) + (d.getInt("rightTurretHp") > 0 ? -1 : d.getInt("leftTurretHp") > 0 ? 24 : 12));
            d.frames(1);
        }
        assertTrue(((boolean[]) d.get("enemyDead"))[boss]);
        // Near the map top the level ends at step 13; crediting every hit point lets the results
        // lead on to level 1.
        toTopOfMap(d, 90);
        d.set("invulnTimer", 10000);
        assertTrue(d.until(13, 200));
        d.set("hitCount", d.getInt("totalHitPoints"));
        assertTrue(d.until(3, 110));
        assertEquals(1, d.getInt("level"));
    }

    @Test
    public void failedLevelIsReplayedWithTheSavedState() throws Exception {
        GameDriver d = GameDriver.create().toPlay(2);
        toTopOfMap(d, 90);
        d.set("invulnTimer", 10000);
        assertTrue(d.until(13, 200));
        // With no hits the level is replayed, level 0 again, with lives back at 3 and score at 0.
        d.set("hitCount", 0);
        d.set("lives", 1);
        assertTrue(d.until(3, 110));
        assertEquals(0, d.getInt("level"));
        assertEquals(3, d.getInt("lives"));
        assertEquals(0, d.getInt("score"));
    }

    @Test
    public void largeBossEndsTheLevelOnceItsUpperGunsFall() throws Exception {
        GameDriver d = GameDriver.create().toPlay(0);
        d.set("level", 1);
        toTopOfMap(d, 90);
        d.set("invulnTimer", 10000);
        d.until(13, 200);
        d.set("hitCount", d.getInt("totalHitPoints"));
        assertTrue(d.until(3, 110));
        assertEquals(2, d.getInt("level"));
        d.begin();
        toTopOfMap(d, 700);
        String[] guns = {"rightTurretHp", "leftTurretHp", "midTurretHp", "bottomTurretHp", "bossTurretHp"};
        int[] offsets = {65, 93, 39, 118, 80};
        for (String gun : guns) {
            d.set(gun, 1);
        }
        for (int i = 0; i < 1500 && d.getInt("bossPhase") == 0; i++) {
            d.set("invulnTimer", 47);
            int g = 0;
            // g is the first of the first four guns still standing, or 4, the boss gun, once all
            // are down; lowerGunsDown must be true exactly when the right and left guns are down.
            while (g < 4 && d.getInt(guns[g]) == 0) {
                g++;
            }
            assertEquals(g >= 2, d.get("lowerGunsDown"));
            aim(d, bossX(d) + offsets[g]);
            d.frames(1);
        }
        assertTrue(d.until(13, 200));
    }

    @Test
    public void lastLevelLeadsToTheEndingAndResultsCapThePercentage() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        toTopOfMap(d, 90);
        d.set("invulnTimer", 10000);
        d.until(13, 200);
        // Twice the possible hits still shows %100, so the percentage is capped.
        d.set("hitCount", 2 * d.getInt("totalHitPoints"));
        d.frames(45);
        assertEquals("%100", d.get("percentText"));
        d.set("level", 5);
        // Ending level index 5 leads to step 12, then to step 7 or straight to the menu.
        assertTrue(d.until(12, 100));
        assertTrue(d.until(7, 110) || d.game.initStep == 2);
    }

    @Test
    public void pauseResumesTogglesMusicAndQuitsAfterItsQuestion() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        // -7 pauses at step 14, and a select on its first entry resumes; hideNotify pauses too and
        // keeps the music setting.
        d.tap(-7);
        assertEquals(14, d.game.initStep);
        d.frames(35);
        d.tap(-5);
        assertEquals(3, d.game.initStep);
        d.set("musicOn", true);
        d.game.hideNotify();
        assertEquals(14, d.game.initStep);
        d.frames(1);
        assertEquals(Boolean.TRUE, d.get("musicOn"));
        assertNotNull(d.get("music"));
        d.frames(35);
        // In the pause menu entry 1 toggles music and entry 2 asks the quit question with initStep
        // at 3; -7 returns to the pause, and two selects then reach the menu.
        d.tap(-2);
        boolean music = (Boolean) d.get("musicOn");
        d.tap(-5);
        assertEquals(!music, d.get("musicOn"));
        d.frames(3);
        d.tap(-2);
        d.tap(-5);
        assertEquals(3, d.game.initStep);
        assertEquals(Boolean.TRUE, d.get("quitConfirm"));
        d.tap(-7);
        assertEquals(14, d.game.initStep);
        d.frames(35);
        d.tap(-5);
        d.tap(-5);
        assertEquals(2, d.game.initStep);
    }

    @Test
    public void enemyOnALongSegmentReachesItsEndPoint() throws Exception {
        GameDriver d = GameDriver.create().toPlay(1);
        byte[] type = (byte[]) d.get("enemyType");
        short[] kind = (short[]) d.get("enemyKind");
        int cloud = type.length - 1;
        // Walks back from the last enemy to one whose type maps to kind 5.
        while (kind[type[cloud]] != 5) {
            cloud--;
        }
        int start = ((short[]) d.get("enemyPixelY"))[cloud] >> 4;
        int end = start;
        for (int i = 0; i < 1200 && !((boolean[]) d.get("enemyDead"))[cloud]; i++) {
            d.set("invulnTimer", 47);
            // end is read before each frame, so it holds the enemy's last y while alive, which
            // must lie within 4 pixels of 480 below the start.
            end = ((short[]) d.get("enemyPixelY"))[cloud] >> 4;
            d.frames(1);
        }
        assertEquals(start + 480, end, 4);
    }
}
