/*
 * Tests the high-score flow through GameDriver, which sets private fields by name and steps the
 * game until initStep reaches a wanted value within a bound. gameOver forces a loss at a chosen
 * difficulty and score; the tests then check the step that follows, the stored name and how
 * ScoreTable orders entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.midlet.nokia7650.Start;

public class ScoreTest {

    private static GameDriver gameOver(int difficulty, int score) throws Exception {
        GameDriver d = GameDriver.create().toPlay(difficulty);
        // With no lives and one hit point, the shot spawned below ends the run.
        d.set("lives", 0);
        d.set("playerHp", 1);
        d.set("score", score);
        // playerX is shifted right by 8 while playerY is used as is.
        d.call("spawnEnemyShot", 0, (d.getInt("playerX") >> 8) + 6, d.getInt("playerY") - 60);
        assertTrue(d.until(11, 30));
        return d;
    }

    @Test
    public void placedScoreTakesANameAndIsKeptAcrossARestart() throws Exception {
        GameDriver d = gameOver(2, 987654);
        assertTrue(d.until(7, 110));
        d.tap(-1);
        d.tap(-4);
        d.tap(-2);
        d.tap(-3);
        d.tap(-3);
        d.tap(-1);
        d.tap(-5);
        assertEquals(8, d.game.initStep);
        Start start = GameDriver.start();
        // Index 2 matches the difficulty given to gameOver; a fresh Start must reload what the
        // taps confirmed.
        ScoreTable table = ((ScoreTable[]) GameDriver.get(start.game, "scoreTables"))[2];
        assertEquals("BZAAAB", ((String[]) GameDriver.get(table, "names"))[0]);
        assertEquals(987654, ((int[]) GameDriver.get(table, "scores"))[0]);
    }

    @Test
    public void scoreWithoutAPlaceGoesToTheMainMenu() throws Exception {
        GameDriver d = gameOver(0, 0);
        assertTrue(d.until(2, 110));
    }

    @Test
    public void tableShowsEachDifficultyFromTheMainMenu() throws Exception {
        GameDriver d = GameDriver.create().toMenu();
        d.tap(-2);
        d.tap(-5);
        assertEquals(8, d.game.initStep);
        d.tap(-4);
        assertEquals(2, d.getInt("difficulty"));
        d.tap(-4);
        // A second -4 goes from 2 to 0, so the choice wraps.
        assertEquals(0, d.getInt("difficulty"));
        d.tap(-3);
        assertEquals(2, d.getInt("difficulty"));
        d.tap(-7);
        assertEquals(2, d.game.initStep);
    }

    @Test
    public void tableInsertsAtItsPlaceAndDropsTheLowest() {
        ScoreTable table = new ScoreTable(3, "test-table", "NOBODY");
        int[] scores = {300, 100, 200, 100, 50};
        for (int score : scores) {
            table.entryScore = score;
            // With capacity 3, the scores 300, 100 and 200 fill the table; the later 100 and 50
            // are not above its lowest, so startEntry refuses them.
            if (table.startEntry()) {
                table.stepDown();
                table.confirm();
            }
        }
        assertArrayEquals(new int[] {300, 200, 100}, (int[]) GameDriver.get(table, "scores"));
        table.entryScore = 100;
        assertFalse(table.startEntry());
        ScoreTable again = new ScoreTable(3, "test-table", "NOBODY");
        // A new table under the same key reads back the name stored beside 100, made by one
        // stepDown before confirm.
        assertEquals("ZAAAAA", ((String[]) GameDriver.get(again, "names"))[2]);
    }
}
