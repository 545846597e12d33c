/*
 * Runs the whole game on one canvas as a state machine. initStep picks which update method
 * updateFrame calls and which draw method renderFrame calls, and setState swaps assets when a
 * state is entered (0 logo, 1 loading, 2 main menu, 3 play, 13 results, 14 pause, others for the
 * selection, score and help screens). initGame must run first: it loads the text table and the
 * enemy shot table, which loadSpriteData later clamps against, and the loading state then reads
 * a.dat, whose bytes drawSprite decodes for most sprites. Starting a game calls resetLevel, which
 * builds the tile map, loads the level's enemies from s_240.jbi and clears the fixed-size ring
 * buffers for bullets, shots, pickups, effects and popups. During play the work is split:
 * updatePlaying and updateEnemies move the player and enemies, fire, and test player hits, while
 * drawPlaying also moves enemy shots and bullets and tests hits on the ship, so both passes share
 * the same arrays each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main game canvas: menus, level loading, gameplay logic and rendering.
 */
public final class GameScreen extends GameScreen2 {

    /** Help screen page (0 = items, 1 = instructions). */
    private int helpPage;

    /** Whether music is enabled. */
    private boolean musicOn;

    /** Per-difficulty score tables. */
    private ScoreTable[] scoreTables;

    /** Scrolling background map of the current level. */
    private TileMap tileMap;

    /** Current level index (0-5). */
    private int level;

    /** Frame counter of the current state. */
    private int actionTick;

    /** Ring buffer index for weapon drops. */
    private int dropIndex;

    /** Weapon drop type per slot (-1 = inactive). */
    private byte[] dropTypes;
    /**
     * World X of each drop slot. spawnDrop adds the camera offset and the draw loop subtracts it
     * again, so a drop stays fixed on the map while the camera moves.
     */
    private short[] dropX;
    private short[] dropY;
    /**
     * Animation frame 0-7 of each drop, advanced by one per drawn frame and wrapped with & 7.
     */
    private byte[] dropFrame;

    /** Frames since the last player volley. */
    private int fireTimer;

    /** Frames between player volleys. */
    private int fireInterval;

    /** Whether the player fires automatically. */
    private boolean autoFire;

    /** Selected entry of the main menu or the pause menu. */
    private int menuIndex;

    /** Difficulty: 0=easy, 1=normal, 2=hard. */
    private int difficulty;

    /** Selected ship (0-2). */
    private int shipType;

    /**
     * Running score. spawnPopup adds every popup value, collected weapon drops add 50, and the end
     * of a level adds 100 per hit plus 50 per gem collected.
     */
    private int score;

    /** Gun turret sprites ("dm"). */
    private Image turretImage;

    /**
     * Full-screen background outside play; during play it holds the level image that resetLevel
     * hands to the tile map.
     */
    private Image backgroundImage;

    /** Menu title image, or boss image during play. */
    private Image menuImage;

    /** Ship tilt frame: 0=left, 1=straight, 2=right. */
    private int playerFrame;

    /** Player X in 8.8 fixed point. */
    private int playerX;
    /**
     * Player Y in whole pixels, unlike playerX. The intro starts it at 401, below the 320-pixel
     * screen, and downward movement caps it at 296 so the 24-pixel ship stays on screen.
     */
    private int playerY;

    /** Sprite data offset of the selected ship. */
    private int shipSprite;
    /**
     * Sheet of the selected ship, drawn with shipSprite as its a.dat offset.
     */
    private Image shipImage;
    /**
     * Sheet used by drawEffects for both smoke puffs and homing trail puffs.
     */
    private Image explosionImage;

    /** Horizontal speed of the player (8.8 fixed point). */
    private int moveSpeed;

    /** Vertical speed of the player. */
    private int climbSpeed;
    /**
     * Current hit points. An enemy shot removes twice its damage value, a ramming enemy removes 4,
     * and a lost life refills it to maxHp.
     */
    private int playerHp;
    /**
     * Hit points of a full bar, set per ship in setState: 16, 13 or 10; the HUD bar scales against
     * it.
     */
    private int maxHp;
    /**
     * Spare ships. It starts at 3 and the game ends when a loss would drop it below 0, so four
     * ships are flown in all.
     */
    private int lives;

    /** Invulnerability countdown after losing a life (-1 = vulnerable). */
    private int invulnTimer;
    /**
     * Image drawn for enemies of kind 5, which hitEnemies skips and which never ram the ship.
     */
    private Image coinImage;

    /** True while the quit confirmation is shown during play. */
    private boolean quitConfirm;

    /** Score popup ring buffer. */
    private int popupIndex;
    /**
     * Popup position in 8.8 fixed point world coordinates; drawPopups shifts right by 8 and
     * subtracts the camera to draw it.
     */
    private int[] popupX;
    private int[] popupY;
    /**
     * Per-frame popup velocity in 1/256 pixel: 500 plus nextRandom(600), with a random sign chosen
     * per axis.
     */
    private int[] popupVx;
    private int[] popupVy;
    /**
     * Points shown by each popup; values below zero are drawn without a plus sign.
     */
    private int[] popupValue;
    /**
     * Remaining frames of each popup, starting at 6; the slot is drawn while it is 0 or more and
     * is free at -1.
     */
    private int[] popupFrame;

    /** Text strings loaded from t.txt. */
    private String[] strings;

    /** Sprite frame data (a.dat). */
    private DataReader dataFile;
    /**
     * Drawn beside the ship, 11 pixels lower and alternating 20 and 21 pixels to its right, and
     * hidden while the ship is hidden during invulnerability.
     */
    private Image shadowImage;
    private Image atlasImage;
    private Image atlas2Image;
    private Image atlas3Image;
    private Image enemy1Image;
    private Image enemy2Image;
    public FontRenderer font;
    private Image fontImage;
    public FontRenderer fontBig;
    private Image fontBigImage;
    private Image blastImage;
    private Image hudImage;

    /** Player bullet ring buffer. */
    private int bulletIndex;
    /**
     * Bullet X in world coordinates (the camera X is added at firing), while bulletY stays in
     * screen pixels.
     */
    private int bulletX[];
    private int bulletY[];

    /** Bullet sprite frame per slot (-1 = inactive). */
    private int bulletType[];

    /** Weapon level: 0-4 single shot, 5-9 double shot. */
    private int weaponLevel;
    /**
     * Snapshot of weaponLevel taken by resetLevel; updateResults restores it with the other saved
     * values when a level is failed.
     */
    private int savedWeaponLevel;

    /** Gem ring buffer. */
    private int gemIndex;
    /**
     * Gem positions in world pixels, converted back to the screen by subtracting the camera in
     * drawGems.
     */
    private int[] gemX;
    private int[] gemY;
    /**
     * Gem animation frame 0-2, or -1 for a free slot.
     */
    private int[] gemFrame;

    /** Health pickup ring buffer. */
    private int healthIndex;
    private int[] healthX;
    private int[] healthY;
    private int[] healthFrame;
    /**
     * True while a health slot is in use; the ring index still overwrites the oldest slot when
     * four are active.
     */
    private boolean[] healthActive;

    /** Enemy shot types read from p.txt. */
    private int shotTypeCount;
    /**
     * Shot speed per type in 1/256 pixel per frame, the unit of shotVx and shotVy.
     */
    private int[] shotSpeed;
    /**
     * Damage per type; a hit on a vulnerable ship removes twice this value.
     */
    private int[] shotDamage;
    /**
     * Shots per burst for each type: the cooldown tests that use it reload only on the rate-th
     * shot, the shots being four frames apart.
     */
    private int[] shotRate;

    /** Enemy shot ring buffer. */
    private int shotIndex;
    /**
     * Shot position in 8.8 fixed point world coordinates.
     */
    private int[] shotX;
    private int[] shotY;
    private int[] shotVx;
    private int[] shotVy;
    /**
     * Shot type per slot, which picks the sprite and the damage; -1 marks a free slot.
     */
    private int[] shotType;

    /** Explosion ring buffer. */
    private int blastIndex;
    private int[] blastX;
    private int[] blastY;
    /**
     * Blast frame: -10 means idle, other negative values are a delay that counts up without
     * drawing, and 0-12 are drawn.
     */
    private int[] blastFrame;

    /** Smoke ring buffer. */
    private int smokeIndex;
    private int[] smokeX;
    private int[] smokeY;
    /**
     * Smoke frame: -10 idle, 0-6 drawn, then back to -10.
     */
    private int[] smokeFrame;

    /** Homing missile trail ring buffer. */
    private int trailIndex;
    private int[] trailX;
    private int[] trailY;
    /**
     * Trail frame, following the same scheme as smokeFrame.
     */
    private int[] trailFrame;

    /**
     * Gems picked up this level; the level end adds 50 points for each.
     */
    private int gemsCollected;
    /**
     * Gems spawned this level, including ones the ring buffer later overwrote; the results screen
     * shows it beside gemsCollected.
     */
    private int gemsDropped;

    /** Total hit points of the level, basis of the completion percentage. */
    private int totalHitPoints;

    /** Number of hits landed. */
    private int hitCount;
    /**
     * Completion text shown on the HUD and the results screen, rebuilt from hitCount each time it
     * is drawn.
     */
    private String percentText;
    /**
     * Number of enemy slots in the level, with every group member counted separately.
     */
    private int enemyTotal;

    /** First enemy slot that is processed. */
    private int firstActiveEnemy;

    /** End of the processed enemy slots. */
    private int lastActiveEnemy;
    /**
     * Set when a hit leaves an enemy alive; the draw loops outline that enemy and clear the flag
     * in the same frame.
     */
    private boolean[] enemyHit;
    /**
     * True once destroyed, rammed, or, for kinds below 20, once the enemy reaches the end of its
     * path.
     */
    private boolean[] enemyDead;
    /**
     * Index into the enemy type tables such as enemyKind and enemyPathIndex.
     */
    private byte[] enemyType;
    /**
     * -1 while waiting for activation, then the index of the current path segment, and 30000 once
     * the path is finished.
     */
    private short[] enemyState;
    /**
     * Spawn position. For kinds below 20 the Y is turned from world into screen coordinates once,
     * when the enemy activates.
     */
    private short[] enemyX;
    private short[] enemyY;
    /**
     * Offset along the path in 1/16 pixel; it is shifted right by 4 and added to enemyX and enemyY
     * to get the drawn position.
     */
    private short[] enemyPixelX;
    private short[] enemyPixelY;
    /**
     * Per-frame change of the path offset, in 1/16 pixel.
     */
    private short[] enemyVx;
    private short[] enemyVy;
    /**
     * Remaining length of the current segment times 16, reduced by enemyMoveSpeed >> 4 each frame;
     * at 0 or below the next segment starts.
     */
    private short[] enemyTimer;
    /**
     * Width and height per kind; updateHoming adds half of each to aim at the enemy's centre.
     */
    private short[] enemyWidth;
    private short[] enemyHeight;
    /**
     * Index into groupCounts, or -1 for an enemy without a group.
     */
    private short[] enemyGroup;
    /**
     * Hit points, starting at the type's point value and doubled on level 5.
     */
    private short[] enemyHealth;
    /**
     * Frames until the next shot; it goes negative while a burst is being fired.
     */
    private byte[] enemyCooldown;

    /** Enemy type table read from s_240.jbi. */
    private short enemyTypeCount;
    /**
     * Behaviour class per type: 0 and 1 are bosses handled through hitBoss, 5 cannot be hit, and
     * 20 or higher keep world Y so they move with the scrolling map.
     */
    private short[] enemyKind;
    /**
     * Path used by enemies of this type.
     */
    private short[] enemyPathIndex;
    /**
     * Number of enemy slots one spawn entry of this type fills.
     */
    private byte[] enemyGroupSize;
    /**
     * Spacing factor for group members: width times gap, shifted right by 4, gives the gap in
     * pixels.
     */
    private short[] enemyGroupGap;
    /**
     * Path speed; it scales both the segment velocity and the timer step, so a faster type covers
     * the same segment in fewer frames.
     */
    private short[] enemyMoveSpeed;
    /**
     * Both the starting hit points and the kill points added to killPoints when destroyed.
     */
    private short[] enemyPoints;
    /**
     * Cooldown base that the difficulty turns into frames between bursts.
     */
    private byte[] enemyCooldownBase;
    /**
     * Shot type fired, clamped at load time to the last type from p.txt.
     */
    private short[] enemyShotType;
    /**
     * Distance above the camera at which a waiting enemy activates.
     */
    private short[] enemyRange;

    /** Movement paths read from s_240.jbi. */
    private short pathTotal;
    /**
     * Number of points read for each path, start point included.
     */
    private short[] pathLength;
    /**
     * Entry 0 is the start point in pixels; later entries are the segment direction, scaled so its
     * length is about 256.
     */
    private short[][] pathXs;
    private short[][] pathYs;
    /**
     * Segment length in whole pixels; entry 0 holds 0.
     */
    private short[][] pathTimes;
    /**
     * Sprite frame 0-7 for each segment's direction.
     */
    private byte[][] pathDirs;

    /** Remaining members per enemy group. */
    private byte[] groupCounts;

    /** Milestone banner timer and index (-1 = none). */
    private int bannerTimer;
    /**
     * Milestone whose text drawBanner shows, or -1 when none is shown.
     */
    private int bannerIndex;

    /** Points of destroyed enemies, checked against the milestones. */
    private int killPoints;
    /**
     * One flag per milestone, so each bonus is awarded once until resetFlags clears them all.
     */
    private boolean scoreFlag100;
    private boolean scoreFlag500;
    private boolean scoreFlag1000;
    private boolean scoreFlag2000;
    private boolean scoreFlag5000;
    private boolean scoreFlag10000;
    private boolean scoreFlag20000;

    /** Enemy slot of the level boss (-1 if none). */
    private int bossIndex;

    /** Hit points of the boss guns. */
    private int rightTurretHp;
    private int leftTurretHp;
    /**
     * On the small boss the centre gun; on the large boss the right-hand upper gun.
     */
    private int bottomTurretHp;
    /**
     * Left-hand upper gun of the large boss; it starts at 0 on levels 0 and 1.
     */
    private int midTurretHp;
    /**
     * Centre upper gun of the large boss, the one that fires type 5 shots.
     */
    private int bossTurretHp;

    /** True once the lower guns of the large boss are destroyed. */
    private boolean lowerGunsDown;

    /** 0 while the boss fights, then counts up until the level ends. */
    private int bossPhase;
    /**
     * Countdown of the side guns, of the large boss's lower pair, and of its upper pair once the
     * lower guns are down.
     */
    private int turretShotTimer;
    /**
     * Countdown of the small boss's centre gun and of the large boss's middle gun.
     */
    private int turretShotTimer2;

    /** State restored when a level has to be replayed. */
    private int savedPlayerHp;
    private int savedLives;
    private int savedScore;

    /** Homing weapon pickup falling on screen. */
    private boolean homingPickupActive;

    /** Homing shot in flight. */
    private boolean homingActive;

    /** Homing weapon owned. */
    private boolean homingOwned;

    /** Steering inertia of the homing shot (120-230). */
    private int homingTurn;
    /**
     * Shared by the falling pickup (world coordinates) and the flying shot (world X, screen Y).
     * They never coexist: a pickup is spawned only while the weapon is not owned, and the shot
     * flies only once it is.
     */
    private int missileX;
    private int missileY;
    /**
     * Homing shot velocity in whole pixels per frame.
     */
    private int homingVx;
    private int homingVy;
    /**
     * Animation frame 0-7 of the falling homing pickup.
     */
    private int missileFrame;
    /**
     * Frame counter: the next shot launches after more than 40 idle frames, and a shot in flight
     * ends after more than 50.
     */
    private int homingTimer;
    /**
     * Enemy slot the homing shot steers toward.
     */
    private int homingTarget;

    /** Beam charge pickup falling on screen. */
    private boolean chargePickupActive;
    /**
     * Beam charge 0-256. A charge pickup sets it to 256 and each frame of an active burst uses 3.
     */
    private int starCharge;
    /**
     * Frames left in the current beam burst; a held star key sets it to 20 once it has run out.
     */
    private int starTimer;
    private int chargeX;
    /**
     * Charge pickup position in world pixels; chargeFrame cycles 0-7 while it falls.
     */
    private int chargeY;
    private int chargeFrame;
    private MusicPlayer music;
    /**
     * Set when the canvas is hidden; the next renderFrame restarts the right music track instead
     * of drawing.
     */
    private boolean resumeMusicPending;

    /** True while the main menu asks to confirm exiting. */
    private boolean exitConfirm;

    /** True once a key was pressed at the start of a level. */
    private boolean levelStarted;

    /** True while the ship flies off at the end of a level. */
    private boolean levelEnding;

    /** True once the pause screen has finished opening. */
    private boolean fadeDone;
    /**
     * Labels of the three pause entries, refilled on every pause frame so the music entry follows
     * musicOn.
     */
    private String[] menuLabels;

    /**
     * Sets up what every later state relies on: reads the text table, creates both fonts,
     * allocates every ring buffer, loads the score tables and the stored sound setting, reads the
     * enemy shot types, and enters state 0.
     */
    public final void initGame() {
        menuLabels = new String[3];
        resumeMusicPending = false;

        // t.txt holds a count followed by one string per entry; each entry is preceded by a
        // header, a skipped record and another header, so the calls must stay in exactly this
        // order.
        DataReader dr = new DataReader(this, "t.txt", 1);
        dr.skipHeader();
        int count = Integer.parseInt(dr.readString());
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            dr.skipHeader();
            dr.skipRecord();
            dr.skipHeader();
            strings[i] = dr.readString();
        }

        // Offset 0 is the sprite of ship type 1, the one updateDifficultySelect preselects.
        shipSprite = 0;
        fontImage = loadImage("font");
        font = new FontRenderer(this, fontImage, "font.txt");

        fontBigImage = loadImage("fontBig");
        fontBig = new FontRenderer(this, fontBigImage, "fontBig.txt");

        // These sizes must match the constant loop bounds used elsewhere: 16 bullets, 8 gems, 4
        // health pickups, 6 drops, 64 enemy shots, 8 blasts, 8 smoke puffs, 6 trails and 6 popups.
        bulletX = new int[16];
        bulletY = new int[16];
        bulletType = new int[16];

        gemX = new int[8];
        gemY = new int[8];
        gemFrame = new int[8];

        healthX = new int[4];
        healthY = new int[4];
        healthFrame = new int[4];
        healthActive = new boolean[4];

        dropTypes = new byte[6];
        dropX = new short[6];
        dropY = new short[6];
        dropFrame = new byte[6];
        scoreTables = new ScoreTable[3];
        // Score tables 0-2 follow the difficulty index; each gets its own storage name ending in
        // the digit of its index.
        for (int i = 0; i < 3; i++) {
            scoreTables[i] = new ScoreTable(5, "SF_S6600" + Integer.toString(i), strings[84]);
        }

        musicOn = true;
        // Only table 0 stores the sound setting. A stored soundState of 0 starts with music off;
        // both music toggles write it back and the exit entry of the main menu saves it.
        scoreTables[0].loadSettings();
        if (scoreTables[0].soundState == 0) {
            musicOn = false;
        }

        shotX = new int[64];
        shotY = new int[64];
        shotVx = new int[64];
        shotVy = new int[64];
        shotType = new int[64];

        blastX = new int[8];
        blastY = new int[8];
        blastFrame = new int[8];

        smokeX = new int[8];
        smokeY = new int[8];
        smokeFrame = new int[8];

        trailX = new int[6];
        trailY = new int[6];
        trailFrame = new int[6];

        popupX = new int[6];
        popupY = new int[6];
        popupVx = new int[6];
        popupVy = new int[6];
        popupValue = new int[6];
        popupFrame = new int[6];

        // Enemy shot types: rate, speed and damage per entry
        dr = new DataReader(this, "p.txt", 1);
        // After the count and after each value the reader skips a record and a header, so every
        // value costs three calls.
        dr.skipHeader();
        shotTypeCount = dr.readInt();
        dr.skipRecord();

        dr.skipHeader();
        // Each table holds shotTypeCount entries; loadSpriteData later clamps every enemy type's
        // shot index below this count.
        shotSpeed = new int[shotTypeCount];
        shotDamage = new int[shotTypeCount];
        shotRate = new int[shotTypeCount];
        for (int i = 0; i < shotTypeCount; i++) {
            shotRate[i] = dr.readInt();
            dr.skipRecord();
            dr.skipHeader();
            shotSpeed[i] = dr.readInt();
            dr.skipRecord();
            dr.skipHeader();
            shotDamage[i] = dr.readInt();
            dr.skipRecord();
            dr.skipHeader();
        }

        // Starts the state machine in state 0, the logo screen drawn by drawTitle and advanced by
        // updateTitle.
        setState(0);
    }

    /**
     * Reads one signed value from the reader and narrows it to short, the type of every table it
     * fills.
     */
    private static short readShort(DataReader dr) {
        return (short) dr.readSignedShort();
    }

    /** Direction index 0-7 of the vector (dx, dy); 0 = +x, 2 = +y. */
    private static int directionOf(int dx, int dy) {
        int ax = dx;
        int ay = dy;

        int dir = 0;

        if (ax < 0) ax = -ax;
        if (ay < 0) ay = -ay;

        // Sector within the first quadrant: 0 when |dx| is at least twice |dy|, 1 for the diagonal
        // band, 2 when |dy| is more than twice |dx|. Example dx 3, dy 5: 3 is less than 10 but 6
        // is at least 5, so 1.
        if (ax >= ay * 2) {
            dir = 0;
        } else if (ax * 2 >= ay) {
            dir = 1;
        } else {
            dir = 2;
        }

        // Axis-aligned vectors are set directly; the zero vector falls into the dx == 0 branch and
        // gives 6.
        if (dx == 0) {
            if (dy > 0) dir = 2;
            else         dir = 6;
        } else if (dy == 0) {
            if (dx > 0) dir = 0;
            else         dir = 4;
        } else if (dx < 0 && dy > 0) {
            // Mirroring into the other quadrants: dx -3, dy 5 gives 4 - 1 = 3, and dx 3, dy -5
            // gives 8 - 1 = 7. A shallow up-right vector such as (10, -1) gives 8 - 0 = 8, which
            // the callers fold back to 0 with & 7.
            dir = 4 - dir;
        } else if (dx < 0 && dy < 0) {
            dir = 4 + dir;
        } else if (dx > 0 && dy < 0) {
            dir = 8 - dir;
        }

        return dir;
    }

    /** Load the enemy type table and the movement paths from "s_240.jbi". */
    private void loadSpriteData() {
        // s_240.jbi begins with the spawn lists of all levels, then the enemy type table, then the
        // paths; only the last two are kept here. This must run after initGame, because it clamps
        // shot types against shotTypeCount, and before any level is loaded.
        DataReader dr = new DataReader(this, "s_240.jbi", 0);

        // Skip the spawn lists of all levels (5 bytes per entry)
        int levelCount = dr.readByte() & 0xff;
        for (int i = 0; i < levelCount; i++) {
            int spawnEntries = dr.readByte() & 0xff;
            dr.position += spawnEntries * 5;
        }

        // Type table: a count byte, then per type its kind, path, group size, gap, speed, points,
        // cooldown, shot type and range, read in exactly this order; single bytes are masked to
        // 0-255.
        enemyTypeCount = (short) (dr.readByte() & 0xff);
        enemyKind = new short[enemyTypeCount];
        enemyPathIndex = new short[enemyTypeCount];
        enemyGroupSize = new byte[enemyTypeCount];
        enemyGroupGap = new short[enemyTypeCount];
        enemyMoveSpeed = new short[enemyTypeCount];
        enemyPoints = new short[enemyTypeCount];
        enemyCooldownBase = new byte[enemyTypeCount];
        enemyShotType = new short[enemyTypeCount];
        enemyRange = new short[enemyTypeCount];

        for (int i = 0; i < enemyTypeCount; i++) {
            enemyKind[i] = (short) (dr.readByte() & 0xff);
            enemyPathIndex[i] = (short) (dr.readByte() & 0xff);
            enemyGroupSize[i] = (byte) (dr.readByte() & 0xff);
            enemyGroupGap[i] = readShort(dr);
            enemyMoveSpeed[i] = readShort(dr);
            enemyPoints[i] = (short) (dr.readByte() & 0xff);
            // The cooldown is read as a signed value and kept only as a byte.
            enemyCooldownBase[i] = (byte) readShort(dr);
            enemyShotType[i] = (short) (dr.readByte() & 0xff);
            enemyRange[i] = readShort(dr);
            // A shot type beyond the p.txt table is replaced by the last type, so shotSpeed,
            // shotDamage and shotRate are always indexed in range.
            if (enemyShotType[i] >= shotTypeCount) {
                enemyShotType[i] = (short) (shotTypeCount - 1);
            }
        }

        // Path table: a count, then per path an entry count followed by X and Y values for each
        // point.
        pathTotal = (short) (dr.readByte() & 0xff);
        pathLength = new short[pathTotal];
        // Remember where the paths start so the second pass can read them again.
        int pathStart = dr.position;
        int maxPathLength = 0;
        // First pass: find the longest path
        for (int i = 0; i < pathTotal; i++) {
            int entries = dr.readByte() & 0xff;
            if (maxPathLength < entries) {
                maxPathLength = entries;
            }
            for (int j = 0; j < entries; j++) {
                readShort(dr);
                readShort(dr);
            }
        }

        // The arrays get one column more than the longest path and are rectangular, so every path
        // fits in the same row length.
        dr.position = pathStart;
        maxPathLength++;
        pathXs = new short[pathTotal][maxPathLength];
        pathYs = new short[pathTotal][maxPathLength];
        pathTimes = new short[pathTotal][maxPathLength];
        pathDirs = new byte[pathTotal][maxPathLength];

        // Second pass: store the start point, then per segment its direction and length
        for (int i = 0; i < pathTotal; i++) {
            pathLength[i] = (short) (dr.readByte() & 0xff);
            short prevX = 0;
            short prevY = 0;
            for (int j = 0; j < pathLength[i]; j++) {
                // Entry 0 stores the absolute start point, with time and direction 0.
                if (j == 0) {
                    pathXs[i][j] = readShort(dr);
                    pathYs[i][j] = readShort(dr);
                    pathTimes[i][j] = 0;
                    pathDirs[i][j] = 0;
                    prevX = pathXs[i][j];
                    prevY = pathYs[i][j];
                } else {
                    // Later entries are turned into the difference from the previous point before
                    // being scaled.
                    short x = readShort(dr);
                    short y = readShort(dr);
                    int dx = x - prevX;
                    int dy = y - prevY;
                    prevX = x;
                    prevY = y;
                    // Each segment keeps its pixel length in pathTimes. Its direction is scaled so
                    // a unit vector is about 256. Example: dx 30, dy 40 gives distance 50 and
                    // factor 256/50 = 5.12, so the stored step is (153, 204).
                    int distance = (int) Math.sqrt(dx * dx + dy * dy);
                    pathTimes[i][j] = (short) distance;
                    // The direction is rotated by two steps: a segment straight down (direction 2)
                    // is stored as frame 4 and one straight up (6) as frame 0.
                    pathDirs[i][j] = (byte) (directionOf(dx, dy) + 2 & 7);
                    float factor = 0;
                    // A zero-length segment keeps factor 0 and stores step (0, 0) with time 0.
                    if (distance != 0) {
                        factor = 256.0F / distance;
                    }
                    pathXs[i][j] = (short) (dx * factor);
                    pathYs[i][j] = (short) (dy * factor);
                }
            }
        }
    }

    /** Load the enemy spawn list of the current level from "s_240.jbi". */
    private void loadLevelEnemies() {
        // Builds the enemy slot arrays for the current level from its spawn list, whose entries
        // are 5 bytes: type, then X and Y. It needs loadSpriteData's type tables and resets
        // totalHitPoints, so resetLevel adds the boss gun hit points only after calling it.
        DataReader dr = new DataReader(this, "s_240.jbi", 0);

        // Skip the spawn lists of the previous levels
        dr.readByte();
        // After skipping the level count, pos follows each earlier list until it points at this
        // level's list.
        int pos = dr.position;
        for (int i = 0; i < level; i++) {
            int spawnEntries = dr.readByte() & 0xff;
            dr.position += 5 * spawnEntries;
            pos = dr.position;
        }

        // First pass: count the enemies and groups
        dr.position = pos;
        // Each spawn entry fills enemyGroupSize slots, and only entries with more than one member
        // get a group counter: entries of sizes 1, 4 and 3 give 8 slots and 2 groups.
        int spawnCount = dr.readByte() & 0xff;
        enemyTotal = 0;
        int groupCount = 0;
        for (int i = 0; i < spawnCount; i++) {
            int type = dr.readByte() & 0xff;
            dr.position += 4;
            enemyTotal += enemyGroupSize[type];
            if (enemyGroupSize[type] > 1) {
                groupCount++;
            }
        }
        // With no groups the old array is left in place and is not indexed for this level, since
        // every slot then gets group -1.
        if (groupCount > 0) {
            groupCounts = new byte[groupCount];
        }

        // Rewind to this level's list and skip its count for the second pass.
        dr.position = pos;
        dr.readByte();
        totalHitPoints = 0;

        enemyHit = new boolean[enemyTotal];
        enemyType = new byte[enemyTotal];
        enemyState = new short[enemyTotal];
        enemyX = new short[enemyTotal];
        enemyY = new short[enemyTotal];
        enemyPixelX = new short[enemyTotal];
        enemyPixelY = new short[enemyTotal];
        enemyVx = new short[enemyTotal];
        enemyVy = new short[enemyTotal];
        enemyTimer = new short[enemyTotal];
        enemyWidth = new short[enemyTotal];
        enemyHeight = new short[enemyTotal];
        enemyGroup = new short[enemyTotal];
        enemyDead = new boolean[enemyTotal];
        enemyHealth = new short[enemyTotal];
        enemyCooldown = new byte[enemyTotal];

        int groupIndex = 0;
        bossIndex = -1;
        gemsDropped = 0;
        gemsCollected = 0;
        // The loop variable also advances inside the group loop below, so one outer pass reads one
        // spawn entry and fills all the slots of its group.
        for (int i = 0; i < enemyTotal; i++) {
            enemyHit[i] = false;
            enemyDead[i] = false;
            enemyType[i] = (byte) (dr.readByte() & 0xff);
            enemyState[i] = -1;
            enemyX[i] = readShort(dr);
            enemyY[i] = readShort(dr);
            enemyVx[i] = 0;
            enemyVy[i] = 0;
            enemyTimer[i] = 10;
            // Cooldown from the base b: easy 6b + b/2, normal 6b, hard (6b) >> 1 = 3b. For b = 10
            // that gives 65, 60 and 30 frames.
            switch (difficulty) {
                case 0:
                    enemyCooldown[i] = (byte) (6 * enemyCooldownBase[enemyType[i]] + (enemyCooldownBase[enemyType[i]] >> 1));
                    break;
                case 1:
                    enemyCooldown[i] = (byte) (6 * enemyCooldownBase[enemyType[i]]);
                    break;
                case 2:
                    enemyCooldown[i] = (byte) (6 * enemyCooldownBase[enemyType[i]] >> 1);
                    break;
                default:
                    break;
            }

            byte et = enemyType[i];
            short health = enemyPoints[et];
            short x = enemyX[i];
            int y = enemyY[i];
            byte groupSize = enemyGroupSize[et];
            byte cooldown = enemyCooldown[i];
            int width = 0;
            int height = 0;

            enemyHealth[i] = health;
            if (level == 5) {
                // Level 5 doubles each enemy's hit points, but only the undoubled value is added
                // to totalHitPoints.
                enemyHealth[i] *= 2;
            }
            // Kind 5 leaders add nothing to totalHitPoints, the divisor of the completion
            // percentage.
            if (enemyKind[et] != 5) {
                totalHitPoints += health;
            }
            // Hit-box size per kind. The two boss kinds also record their slot in bossIndex, so
            // when a level lists more than one, the last one is kept.
            switch (enemyKind[et]) {
                case 0:
                    width = 30;
                    height = 80;
                    bossIndex = i;
                    break;
                case 1:
                    width = 170;
                    height = 120;
                    bossIndex = i;
                    break;
                case 5:
                    width = 80;
                    break;
                case 11:
                case 13:
                    width = 20;
                    height = 20;
                    break;
                case 14:
                    width = 40;
                    height = 40;
                    break;
                case 15:
                case 16:
                case 17:
                    width = 20;
                    height = 20;
                    break;
                case 20:
                    width = 48;
                    height = 16;
                    break;
                case 21:
                    width = 16;
                    height = 48;
                    break;
                case 22:
                    width = 34;
                    height = 25;
                    break;
                case 30:
                    width = 25;
                    height = 25;
                    break;
                case 32:
                    width = 25;
                    height = 25;
                    break;
                case 33:
                    width = 32;
                    height = 30;
                    break;
                default:
                    break;
            }
            enemyWidth[i] = (short) width;
            enemyHeight[i] = (short) height;

            // Spacing between group members in pixels is width × gap / 16: width 20 and gap 32
            // give 40.
            int groupDistance = width * enemyGroupGap[et];
            groupDistance >>= 4;

            // A group leader starts its counter at 1 and each member adds 1, which lets hitEnemies
            // see when the last one is destroyed.
            if (groupSize > 1) {
                enemyGroup[i] = (short) groupIndex;
                groupCounts[groupIndex] = 1;
            } else {
                enemyGroup[i] = -1;
            }

            // Further group members follow each other upwards
            for (int j = 1; j < groupSize; j++) {
                // Members take the next slots and sit groupDistance pixels higher each, sharing
                // the leader's type, X, cooldown and size.
                i++;

                y -= groupDistance;

                enemyHit[i] = false;
                enemyDead[i] = false;
                enemyType[i] = et;
                enemyState[i] = -1;
                enemyX[i] = x;
                enemyY[i] = (short) y;
                enemyVx[i] = 0;
                enemyVy[i] = 0;
                // Members copy the previous slot's health, already doubled on level 5, while
                // totalHitPoints receives the undoubled value.
                enemyHealth[i] = enemyHealth[i - 1];
                enemyTimer[i] = 10;
                enemyCooldown[i] = cooldown;
                enemyWidth[i] = (short) width;
                enemyHeight[i] = (short) height;
                enemyGroup[i] = (short) groupIndex;
                groupCounts[groupIndex]++;
                totalHitPoints += health;
            }

            if (groupSize > 1) {
                groupIndex++;
            }
        }

        // The processed window starts at the last 20 slots. Each activation lowers
        // firstActiveEnemy and each destroyed or finished enemy lowers lastActiveEnemy, both
        // clamped at 0; the loops cap lastActiveEnemy at enemyTotal.
        firstActiveEnemy = enemyTotal - 20;
        lastActiveEnemy = enemyTotal + 35;

        // Collect garbage twice around a short pause after the large arrays were replaced.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        System.gc();
    }

    /** Clear the drops and move every enemy to the start of its path. */
    private void resetEnemyPositions() {
        // Drop slots are cleared here too, so a level starts with none on screen.
        for (int i = 0; i < 6; i++) {
            dropTypes[i] = -1;
            dropFrame[i] = 0;
        }
        // Each spawn point is shifted by a fixed per-kind amount; kinds 16, 17 and unlisted kinds
        // stay where they are. The shift is applied to the values just loaded, so this must run
        // exactly once per loadLevelEnemies or the points move again.
        for (int i = 0; i < enemyTotal; i++) {
            byte et = enemyType[i];
            short path = enemyPathIndex[et];
            switch (enemyKind[et]) {
                case 0:
                    enemyX[i] -= 15;
                    enemyY[i] -= 54;
                    break;
                case 1:
                    enemyX[i] -= 84;
                    enemyY[i] -= 75;
                    break;
                case 5:
                    enemyX[i] -= 40;
                    enemyY[i] -= 40;
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                    enemyX[i] -= 10;
                    enemyY[i] -= 10;
                    break;
                case 20:
                    enemyX[i] -= 24;
                    enemyY[i] -= 8;
                    break;
                case 21:
                    enemyX[i] -= 8;
                    enemyY[i] -= 24;
                    break;
                case 22:
                    enemyX[i] -= 16;
                    enemyY[i] -= 24;
                    break;
                case 30:
                    enemyX[i] -= 12;
                    enemyY[i] -= 12;
                    break;
                case 32:
                    enemyX[i] -= 12;
                    enemyY[i] -= 12;
                    break;
                case 33:
                    enemyX[i] -= 15;
                    enemyY[i] -= 15;
                    break;
                default:
                    break;
            }
            // Every enemy waits for activation with no velocity and a timer of 10.
            enemyState[i] = -1;
            enemyVx[i] = 0;
            enemyVy[i] = 0;
            enemyTimer[i] = 10;
            // The path offset starts at the path's start point in 1/16 pixel: a start of (10, -20)
            // gives (160, -320).
            enemyPixelX[i] = (short) (pathXs[path][0] << 4);
            enemyPixelY[i] = (short) (pathYs[path][0] << 4);
        }
    }

    // ======================================================================
    //  Free / Reset
    // ======================================================================

    private void freeData() {
        // Drops level images and enemy arrays and clears the select and back flags before a state
        // change, then runs the garbage collector twice with pauses. If the first pause is
        // interrupted the error is reported and the second collection is skipped.
        backgroundImage = null;
        menuImage = null;
        tileMap = null;
        coinImage = null;
        atlas2Image = null;
        enemy1Image = null;
        enemy2Image = null;
        atlas2Image = null;
        turretImage = null;
        shipImage = null;
        hudImage = null;
        enemyHit = null;
        enemyDead = null;
        enemyType = null;
        enemyState = null;
        enemyX = null;
        enemyY = null;
        enemyPixelX = null;
        enemyPixelY = null;
        enemyVx = null;
        enemyVy = null;
        enemyTimer = null;
        enemyGroup = null;
        enemyHealth = null;
        enemyCooldown = null;

        // Clearing these keeps a key that was pressed in the old state from acting in the new one.
        softKeyHeld = false;
        anyKeyPressed = false;
        softKeyPressed = false;
        clearKeyHeld = false;

        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            reportError("freeData: sleep");
            return;
        }
        System.gc();
        try {
            Thread.sleep(100L);
            return;
        } catch (InterruptedException e) {
            reportError("freeData: sleep");
        }
    }

    // ======================================================================
    //  State Initializers
    // ======================================================================

    /**
     * Set game state: free old resources, load new assets,
     * initialize state-specific variables.
     */
    private void setState(int newStatus) {
        if (newStatus == 14) {
            // Enter pause mode (keep game state intact)
            actionTick = 0;
            // menuIndex is shared with the main menu, so the pause menu always opens on its first
            // entry.
            menuIndex = 0;
            initStep = newStatus;
            return;
        }

        // screenReady stays false while images are being swapped and is set again at the end.
        screenReady = false;
        freeData();
        actionTick = 0;
        initStep = newStatus;

        if (newStatus == 0) {
            backgroundImage = loadImage("ID_qvga");
            menuIndex = 0;
        } else if (newStatus == 1 || newStatus == 11 || newStatus == 12) {
            // The loading screen, the game over screen and the ending share the menu background
            // and the title image.
            backgroundImage = loadImage("m1_qvga");
            menuImage = loadImage("m0_qvga");
        } else if (newStatus == 2) {
            menuIndex = 0;
            backgroundImage = loadImage("m1_qvga");
            menuImage = loadImage("m0_qvga");
        } else if (newStatus == 3) {
            // Starting a game: release the menu music, reset to level 0, and set the chosen ship's
            // sheet and stats.
            if (musicOn && music != null) {
                music.release();
                music = null;
            }
            level = 0;
            switch (shipType) {
                // Horizontal speed is 8.8 fixed point, so 400, 650 and 900 move about 1.6, 2.5 and
                // 3.5 pixels per frame; climbSpeed is in whole pixels.
                case 0:
                    shipImage = loadImage("h3");
                    maxHp = 16;
                    moveSpeed = 400;
                    climbSpeed = 1;
                    break;
                case 1:
                    shipImage = loadImage("h1");
                    maxHp = 13;
                    moveSpeed = 650;
                    climbSpeed = 2;
                    break;
                case 2:
                    shipImage = loadImage("h2");
                    maxHp = 10;
                    moveSpeed = 900;
                    climbSpeed = 3;
                    break;
                default:
                    break;
            }
            explosionImage = loadImage("dym");
            turretImage = loadImage("dm");
            homingPickupActive = false;
            homingActive = false;
            homingOwned = false;
            chargePickupActive = false;
            // These values must be set before resetLevel, which stores them as the snapshot
            // restored when a level is failed.
            playerHp = maxHp;
            lives = 3;
            score = 0;
            weaponLevel = 0;
            resetLevel();

            hudImage = loadImage("p");
            enemy1Image = loadImage("s1");
            enemy2Image = loadImage("s2");
            blastImage = loadImage("w");
            atlas2Image = loadImage("a2");
            atlas3Image = loadImage("a3");
            // With music on, the game track replaces the menu track and loops.
            if (musicOn) {
                if (music != null) {
                    music.release();
                    music = null;
                }
                music = new MusicPlayer(this, "g.mid");
                music.play(-1);
            }
        } else if (newStatus == 7) {
            backgroundImage = loadImage("m1_qvga");
            // When startEntry returns false the main menu is entered instead; the nested setState
            // leaves initStep at 2.
            scoreTables[difficulty].entryScore = score;
            if (!scoreTables[difficulty].startEntry()) {
                setState(2);
            }
        } else if (newStatus == 8 || newStatus == 9 || newStatus == 10) {
            // The score, about and help screens reset to normal difficulty and to help page 0.
            helpPage = 0;
            backgroundImage = loadImage("m1_qvga");
            menuImage = loadImage("a");
            atlas3Image = loadImage("a3");
            difficulty = 1;
            // bulletType slots 0-5 are free outside play, so the help screen uses them as
            // animation frames for its icons.
            bulletType[0] = 0;
            bulletType[1] = 0;
            bulletType[2] = 0;
            bulletType[3] = 0;
            bulletType[4] = 0;
            bulletType[5] = 0;
        }
        screenReady = true;
    }

    // ======================================================================
    //  Level Reset -- full state setup between levels
    // ======================================================================

    private void resetLevel() {
        // Prepares the current level for play: drops the old level data, snapshots the player's
        // values, builds the tile map, loads the enemies, places the player and clears every ring
        // buffer. It serves a new game, the next level, and a replay after failure.
        backgroundImage = null;
        menuImage = null;
        tileMap = null;
        coinImage = null;
        enemyHit = null;
        enemyType = null;
        enemyState = null;
        enemyX = null;
        enemyY = null;
        enemyPixelX = null;
        enemyPixelY = null;
        enemyVx = null;
        enemyVy = null;
        enemyTimer = null;
        enemyGroup = null;
        enemyDead = null;
        enemyHealth = null;
        enemyCooldown = null;

        actionTick = 0;
        homingTimer = 0;
        starCharge = 0;
        starTimer = 0;
        // Snapshot restored by updateResults when the level is not passed.
        savedPlayerHp = playerHp;
        savedLives = lives;
        savedScore = score;
        savedWeaponLevel = weaponLevel;

        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        System.gc();

        // Map index 2, 3 or 4 follows the ship type.
        int mapIndex = 0;
        switch (shipType) {
            case 0:
                mapIndex = 2;
                break;
            case 1:
                mapIndex = 3;
                break;
            case 2:
                mapIndex = 4;
                break;
            default:
                break;
        }

        // Boss gun hit points
        if (level <= 1) {
            // Levels 0 and 1 use the small boss with three guns and no upper guns; later levels
            // give the large boss five guns with more hit points each.
            rightTurretHp = 13;
            leftTurretHp = 13;
            bottomTurretHp = 25;
            midTurretHp = 0;
            bossTurretHp = 0;
        } else {
            rightTurretHp = 45;
            leftTurretHp = 45;
            bottomTurretHp = 70;
            midTurretHp = 80;
            bossTurretHp = 80;
        }
        turretShotTimer = 25;
        turretShotTimer2 = 25;
        lowerGunsDown = false;
        bossPhase = 0;

        byte mapWidth = 30;
        byte mapHeight = 40;
        switch (level) {
            case 0:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 36, 384, mapIndex, 1);
                break;
            case 1:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 36, 456, mapIndex, 1);
                break;
            case 2:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 36, 468, mapIndex, 1);
                break;
            case 3:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 36, 480, mapIndex, 1);
                break;
            case 4:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 36, 516, mapIndex, 1);
                break;
            case 5:
                tileMap = new TileMap(this, 8, 8,
                    mapWidth, mapHeight, 32, 348, mapIndex, 1);
                break;
            default:
                break;
        }
        // Tile data is read from the file named after the level number, for example l2_qvga.dat
        // for level 2.
        DataReader mapData = new DataReader(this, "l" + Integer.toString(level) + "_qvga.dat", 0);

        tileMap.loadMap(mapData);
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        System.gc();

        // loadLevelEnemies resets totalHitPoints, so the gun hit points can only be added after
        // it.
        loadLevelEnemies();

        // On level 5 the gun hit points stay out of the total.
        if (level != 5) {
            totalHitPoints += rightTurretHp;
            totalHitPoints += leftTurretHp;
            totalHitPoints += bottomTurretHp;
            totalHitPoints += midTurretHp;
            totalHitPoints += bossTurretHp;
        }

        resetEnemyPositions();

        // Initialize player state
        playerFrame = 0;
        // The ship starts at x = 107 px.
        playerX = 107 << 8;
        // Starting below the screen, the intro moves the ship up 4 pixels on each of 30 frames, to
        // Y 281.
        playerY = 401;
        invulnTimer = -1;
        // Fire is automatic from the start; the first volley comes once fireTimer exceeds 8, on
        // the ninth frame of play.
        autoFire = true;
        fireTimer = 0;
        fireInterval = 8;

        switch (level) {
            case 0:
                backgroundImage = loadImage("t1_rect_qvga");
                break;
            case 1:
                backgroundImage = loadImage("t1_rect_qvga");
                break;
            case 2:
                backgroundImage = loadImage("t2_rect_qvga");
                break;
            case 3:
                backgroundImage = loadImage("t2_rect_qvga");
                break;
            case 4:
                backgroundImage = loadImage("t2_rect_qvga");
                break;
            case 5:
                backgroundImage = loadImage("t1_rect_qvga");
                break;
            default:
                break;
        }

        switch (level) {
            case 0:
                menuImage = loadImage("b2");
                break;
            case 1:
                menuImage = loadImage("b2");
                break;
            case 2:
                menuImage = loadImage("b1");
                break;
            case 3:
                menuImage = loadImage("b1");
                break;
            case 4:
                menuImage = loadImage("b1");
                break;
            case 5:
                menuImage = loadImage("b1");
                break;
            default:
                break;
        }
        // The tile map draws with the level image chosen above, so this assignment must come after
        // it and before init.
        tileMap.image = backgroundImage;
        tileMap.init();

        coinImage = loadImage("c");

        // Reset sub-systems
        hitCount = 0;
        percentText = "%0";
        quitConfirm = false;
        resetFlags();

        // Bullets, gems and shots are marked free with -1; health slots use their active flag
        // instead.
        bulletIndex = 0;
        for (int i = 0; i < 16; i++) {
            bulletX[i] = 0;
            bulletY[i] = 0;
            bulletType[i] = -1; // inactive
        }

        gemIndex = 0;
        for (int i = 0; i < 8; i++) {
            gemX[i] = 0;
            gemY[i] = 0;
            gemFrame[i] = -1; // inactive
        }

        healthIndex = 0;
        for (int i = 0; i < 4; i++) {
            healthX[i] = 0;
            healthY[i] = 0;
            healthFrame[i] = 0;
            healthActive[i] = false;
        }

        shotIndex = 0;
        for (int i = 0; i < 64; i++) {
            shotX[i] = 0;
            shotY[i] = 0;
            shotVx[i] = 0;
            shotVy[i] = 0;
            shotType[i] = -1; // inactive
        }

        for (int i = 0; i < 8; i++) {
            spawnBlast(-100, -100);
        }
        for (int i = 0; i < 8; i++) {
            spawnDelayedBlast(-100, -100);
        }
        for (int i = 0; i < 8; i++) {
            spawnSmallBlast(-100, -100);
        }
        for (int i = 0; i < 6; i++) {
            spawnTrail(-100, -100);
        }
        for (int i = 0; i < 8; i++) {
            spawnSmoke(-100, -100);
        }

        // Every effect slot is then set idle at -10 and each write index returns to 0.
        blastIndex = 0;
        for (int i = 0; i < 8; i++) {
            blastX[i] = 0;
            blastY[i] = 0;
            blastFrame[i] = -10;
        }

        smokeIndex = 0;
        for (int i = 0; i < 8; i++) {
            smokeX[i] = 0;
            smokeY[i] = 0;
            smokeFrame[i] = -10;
        }

        trailIndex = 0;
        for (int i = 0; i < 6; i++) {
            trailX[i] = 0;
            trailY[i] = 0;
            trailFrame[i] = -10;
        }

        popupIndex = 0;
        for (int i = 0; i < 6; i++) {
            popupX[i] = 0;
            popupY[i] = 0;
            popupVx[i] = 0;
            popupVy[i] = 0;
            popupValue[i] = 0;
            popupFrame[i] = -1; // inactive
        }
        resetFlags();
    }

    /** Reset the milestone banner and the kill point milestones. */
    private void resetFlags() {
        // Also called when a non-coin enemy finishes its path, so the milestone bonuses start over
        // from the first.
        bannerTimer = 240;
        bannerIndex = -1;
        // killPoints restarts at 0, so the thresholds in hitEnemies count from the last reset.
        killPoints = 0;

        scoreFlag100 = false;
        scoreFlag500 = false;
        scoreFlag1000 = false;
        scoreFlag2000 = false;
        scoreFlag5000 = false;
        scoreFlag10000 = false;
        scoreFlag20000 = false;
    }

    /** Fire one volley of player bullets according to the weapon level. */
    private void fireBullets() {
        // Levels 0-4 fire one bullet with frame weaponLevel from 9 pixels right of the ship. The
        // interval 10 - level must be exceeded by the timer, so level 0 fires every 11 frames and
        // level 4 every 7.
        if (weaponLevel <= 4) {
            bulletX[bulletIndex] = (playerX >> 8) + 9 + tileMap.getCameraX();
            bulletY[bulletIndex] = playerY - 9;
            bulletType[bulletIndex] = weaponLevel;
            bulletIndex++;
            if (bulletIndex >= 16) {
                bulletIndex = 0;
            }
            // fireInterval changes only when a volley is fired, so an upgrade speeds up fire from
            // the volley after the next.
            fireInterval = 10 - weaponLevel;
        } else {
            // Levels 5-9 fire two bullets 8 pixels apart with frames 0-4; level 5 fires every 10
            // frames and level 9 every 6.
            fireInterval = 9 - (weaponLevel - 5);

            // Double shot
            bulletX[bulletIndex] = (playerX >> 8) + 3 + tileMap.getCameraX();
            bulletY[bulletIndex] = playerY - 9;
            bulletType[bulletIndex] = weaponLevel - 5;
            bulletIndex++;
            if (bulletIndex >= 16) {
                bulletIndex = 0;
            }

            bulletX[bulletIndex] = (playerX >> 8) + 11 + tileMap.getCameraX();
            bulletY[bulletIndex] = playerY - 9;
            bulletType[bulletIndex] = weaponLevel - 5;
            bulletIndex++;
            if (bulletIndex >= 16) {
                bulletIndex = 0;
            }
        }
    }

    /** Add points to the score and show them as a flying popup. */
    private void spawnPopup(int value, int x, int y) {
        // The popup keeps world coordinates so it stays with the map, and the score grows here, so
        // every popup value is also scored.
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        popupX[popupIndex] = x << 8;
        popupY[popupIndex] = y << 8;
        // 500 + nextRandom(600) per axis in 1/256 pixel, roughly 2 to 4 pixels per frame.
        popupVx[popupIndex] = 500 + nextRandom(600);
        popupVy[popupIndex] = 500 + nextRandom(600);
        if (nextRandom(128) < 64) {
            popupVx[popupIndex] = -popupVx[popupIndex];
        }
        if (nextRandom(128) < 64) {
            popupVy[popupIndex] = -popupVy[popupIndex];
        }
        // Drawn for 7 frames: drawPopups decrements from 6 and stops after drawing at 0.
        popupFrame[popupIndex] = 6;
        popupValue[popupIndex] = value;

        score += value;

        popupIndex++;
        if (popupIndex >= 6) {
            popupIndex = 0;
        }
    }

    /**
     * Stores a gem in world coordinates in the oldest of 8 ring slots and counts it in
     * gemsDropped.
     */
    private void spawnGem(int x, int y) {
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        gemX[gemIndex] = x;
        gemY[gemIndex] = y;
        gemFrame[gemIndex] = 0;
        gemIndex++;
        if (gemIndex >= 8) {
            gemIndex = 0;
        }

        gemsDropped++;
    }

    /**
     * Type 1 is a single-shot upgrade and any other type a double-shot upgrade, as the pickup code
     * in drawPlaying applies them; six slots in a ring.
     */
    private void spawnDrop(int type, int x, int y) {
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        dropX[dropIndex] = (short) x;
        dropY[dropIndex] = (short) y;
        dropTypes[dropIndex] = (byte) type;
        dropFrame[dropIndex] = 0;
        dropIndex++;
        if (dropIndex >= 6) {
            dropIndex = 0;
        }
    }

    /**
     * Adds a health pickup in world coordinates to one of 4 ring slots, replacing whatever that
     * slot held.
     */
    private void spawnHealth(int x, int y) {
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        healthActive[healthIndex] = true;
        healthX[healthIndex] = x;
        healthY[healthIndex] = y;
        healthFrame[healthIndex] = 0;
        healthIndex++;
        if (healthIndex >= 4) {
            healthIndex = 0;
        }
    }

    /**
     * Does nothing once the weapon is owned; otherwise missileX and missileY hold the pickup
     * position.
     */
    private void spawnHomingPickup(int x, int y) {
        if (homingOwned) {
            return;
        }
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        homingPickupActive = true;
        missileX = x;
        missileY = y;
        missileFrame = 0;
    }

    /**
     * Places the single beam charge pickup in world coordinates, replacing any charge pickup
     * already falling.
     */
    private void spawnChargePickup(int x, int y) {
        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        chargePickupActive = true;
        chargeX = x;
        chargeY = y;
        chargeFrame = 0;
    }

    /** Spawn enemy shots; types below 3 are aimed at the player. */
    private void spawnEnemyShot(int type, int x, int y) {
        // The muzzle Y must lie on screen, 0 to 320, before the camera offset is added; enemies
        // outside it do not fire.
        if (y < 0 || y > 320) {
            return;
        }
        // Types 3 and up fire fixed patterns from the world position at the type's speed; types
        // 0-2 are aimed below.
        if (type >= 3) {
            int speed = shotSpeed[type];
            x += tileMap.getCameraX();
            y += tileMap.getCameraY();
            switch (type) {
                // Type 7 moves down and sideways at full speed on both axes, toward the left when
                // the world X is above 102.
                case 7:
                    shotVy[shotIndex] = speed;
                    if (x > 102) {
                        speed = -speed;
                    }
                    shotVx[shotIndex] = speed;
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                        return;
                    }
                    break;
                // Type 6 flies horizontally, starting 11 pixels further in its direction of
                // travel, toward the left when the world X is above 102.
                case 6:
                    if (x > 102) {
                        speed = -speed;
                        x -= 11;
                    } else {
                        x += 11;
                    }
                    shotVx[shotIndex] = speed;
                    shotVy[shotIndex] = 0;
                    shotX[shotIndex] = x - 3 << 8;
                    shotY[shotIndex] = y + 3 << 8;
                    shotType[shotIndex] = type;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                        return;
                    }
                    break;
                case 5: {
                    // Type 5 adds four diagonal shots at three quarters speed, 300 per axis for
                    // speed 400, then falls through to four axis shots, eight shots in total.
                    int diagSpeed = speed * 3;
                    diagSpeed >>= 2;

                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = -diagSpeed;
                    shotVy[shotIndex] = -diagSpeed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = -diagSpeed;
                    shotVy[shotIndex] = diagSpeed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = diagSpeed;
                    shotVy[shotIndex] = -diagSpeed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = diagSpeed;
                    shotVy[shotIndex] = diagSpeed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    speed = shotSpeed[type];
                }
                // falls through: type 5 also fires the type 4 and 3 shots
                case 4:
                    // Type 4 fires up and down at full speed.
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = 0;
                    shotVy[shotIndex] = -speed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = 0;
                    shotVy[shotIndex] = speed;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    // falls through
                case 3:
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = -speed;
                    shotVy[shotIndex] = 0;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    shotX[shotIndex] = x << 8;
                    shotY[shotIndex] = y << 8;
                    shotType[shotIndex] = type;
                    shotVx[shotIndex] = speed;
                    shotVy[shotIndex] = 0;
                    shotIndex++;
                    if (shotIndex >= 64) {
                        shotIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Types 0-2 aim at the player: the target is 6 pixels right of the ship's X and 15 above
        // its Y, measured in screen coordinates before the camera offset is added.
        int dx = (playerX >> 8) + 6 - x;
        int dy = playerY - y - 15;

        x += tileMap.getCameraX();
        y += tileMap.getCameraY();

        shotX[shotIndex] = x << 8;
        shotY[shotIndex] = y << 8;
        shotType[shotIndex] = type;
        // Velocity is the direction times speed over distance in 8.8: speed 512 with dx 30 and dy
        // 40 gives distance 50, factor 2621 and velocity (307, 409), whose length is about 512. At
        // distance 0 the shot does not move.
        int dist = dx * dx + dy * dy;
        dist = (int) Math.sqrt(dist);
        if (dist != 0) {
            dist = (shotSpeed[type] << 8) / dist;
        }
        dx = dx * dist;
        dy = dy * dist;
        shotVx[shotIndex] = dx >> 8;
        shotVy[shotIndex] = dy >> 8;
        shotIndex++;
        if (shotIndex >= 64) {
            shotIndex = 0;
        }
    }

    /** Chain of four explosions when a small boss is destroyed. */
    private void spawnBossExplosion(int x, int y) {
        // Four blasts around the small boss, started at frames 0, -7, -3 and 0, so the second and
        // third appear 7 and 3 frames after the others.
        blastX[blastIndex] = x + tileMap.getCameraX() - 12;
        blastY[blastIndex] = y + tileMap.getCameraY() - 12;
        blastFrame[blastIndex] = 0;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }

        blastX[blastIndex] = x + tileMap.getCameraX() + 2;
        blastY[blastIndex] = y + tileMap.getCameraY() - 2;
        blastFrame[blastIndex] = -7;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }

        blastX[blastIndex] = x + tileMap.getCameraX() - 3;
        blastY[blastIndex] = y + tileMap.getCameraY() + 22;
        blastFrame[blastIndex] = -3;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }

        blastX[blastIndex] = x + tileMap.getCameraX() + 7;
        blastY[blastIndex] = y + tileMap.getCameraY() + 42;
        blastFrame[blastIndex] = 0;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }
    }

    /** Chain of three explosions (player death, large boss). */
    private void spawnDeathBlast(int x, int y) {
        // Three blasts, the second and third appearing 7 and 3 frames after the first.
        blastX[blastIndex] = x + tileMap.getCameraX() - 12;
        blastY[blastIndex] = y + tileMap.getCameraY() - 12;
        blastFrame[blastIndex] = 0;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }

        blastX[blastIndex] = x + tileMap.getCameraX() + 2;
        blastY[blastIndex] = y + tileMap.getCameraY() - 2;
        blastFrame[blastIndex] = -7;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }

        blastX[blastIndex] = x + tileMap.getCameraX() - 3;
        blastY[blastIndex] = y + tileMap.getCameraY() + 12;
        blastFrame[blastIndex] = -3;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }
    }

    /**
     * Single blast shifted 19 pixels up and left of the given screen point, stored in world
     * coordinates.
     */
    private void spawnBlast(int x, int y) {
        blastX[blastIndex] = x + tileMap.getCameraX() - 19;
        blastY[blastIndex] = y + tileMap.getCameraY() - 19;
        blastFrame[blastIndex] = 0;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }
    }

    /**
     * Trail puff 5 pixels right of the point, stored in world coordinates.
     */
    private void spawnTrail(int x, int y) {
        trailX[trailIndex] = x + tileMap.getCameraX() + 5;
        trailY[trailIndex] = y + tileMap.getCameraY();
        trailFrame[trailIndex] = 0;
        trailIndex++;
        if (trailIndex >= 6) {
            trailIndex = 0;
        }
    }

    /** Explosion that starts after a short delay. */
    private void spawnDelayedBlast(int x, int y) {
        blastX[blastIndex] = x + tileMap.getCameraX() - 19;
        blastY[blastIndex] = y + tileMap.getCameraY() - 19;
        blastFrame[blastIndex] = -10;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }
    }

    /**
     * Small blast shifted 6 pixels up and left, used for gun hits and rammed enemies.
     */
    private void spawnSmallBlast(int x, int y) {
        blastX[blastIndex] = x + tileMap.getCameraX() - 6;
        blastY[blastIndex] = y + tileMap.getCameraY() - 6;
        blastFrame[blastIndex] = 0;
        blastIndex++;
        if (blastIndex >= 8) {
            blastIndex = 0;
        }
    }

    /**
     * Smoke puff 4 pixels right of and 5 below the point, stored in world coordinates.
     */
    private void spawnSmoke(int x, int y) {
        smokeX[smokeIndex] = x + tileMap.getCameraX() + 4;
        smokeY[smokeIndex] = y + tileMap.getCameraY() + 5;
        smokeFrame[smokeIndex] = 0;
        smokeIndex++;
        if (smokeIndex >= 8) {
            smokeIndex = 0;
        }
    }

    // ======================================================================
    //  MIDlet Lifecycle
    // ======================================================================

    public final void stopGame() {
        // Releases and drops the music player so no track keeps playing.
        if (music != null) {
            music.release();
            music = null;
        }
    }

    // ======================================================================
    //  Visibility Callback
    // ======================================================================

    public final void hideNotify() {
        // All held keys are cleared so no movement or selection carries over when the canvas
        // returns.
        softKeyHeld = false;
        anyKeyPressed = false;
        softKeyPressed = false;
        clearKeyHeld = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;

        // If in gameplay, open the pause menu
        if (initStep == 3 && levelStarted && !quitConfirm) {
            softKeyPressed = false;
            clearKeyHeld = false;
            quitConfirm = false;
            setState(14);
        }

        // The music is released whenever it exists; resumeMusicPending makes renderFrame start the
        // right track on the next paint.
        if (music != null) {
            music.release();
            music = null;
        }
        resumeMusicPending = true;
    }

    /** Advance an enemy to the next segment of its path, or retire it at the end. */
    private void updateEnemyMotion(int idx) {
        // Advances an enemy to the next path segment when its timer runs out, or retires it at the
        // end of the path.
        byte et = enemyType[idx];
        short path = enemyPathIndex[et];
        int state = enemyState[idx];

        if (enemyKind[et] == 1 && state >= pathLength[path] - 1) {
            // The large boss stops on its path
            short timer = pathTimes[path][2];
            enemyState[idx] = 2;
            enemyPixelX[idx] = (short) (pathXs[path][0] + (timer * pathXs[path][1] >> 8) << 4);
            return;
        }
        // Kinds 20 and up end their path one segment early.
        int step = 1;
        if (enemyKind[et] >= 20) {
            step = 2;
        }
        if (state < pathLength[path] - step) {
            // A waiting enemy begins with segment 1, because entry 0 is only the start point.
            if (state == -1) {
                state = 0;
            }
            // Velocity is direction × speed >> 12 in 1/16 pixel and the timer is length × 16. With
            // direction 256, speed 128 and length 100: velocity 8, half a pixel, and timer 1600
            // falling by 8 per frame, so 200 frames cover exactly 100 pixels.
            if (enemyKind[et] == 1) {
                state++;
                enemyState[idx] = (short) state;
                short speed = enemyMoveSpeed[et];
                short vx = pathXs[path][state];
                short vy = pathYs[path][state];
                short keyframe = pathTimes[path][state];
                int mvx = vx * speed;
                int mvy = vy * speed;
                enemyVx[idx] = (short) (mvx >> 12);
                enemyVy[idx] = (short) (mvy >> 12);
                enemyTimer[idx] = (short) (keyframe << 4);
            } else {
                state++;
                enemyState[idx] = (short) state;
                short speed = enemyMoveSpeed[et];
                short vx = pathXs[path][state];
                short vy = pathYs[path][state];
                short keyframe = pathTimes[path][state];
                int mvx = vx * speed;
                int mvy = vy * speed;
                enemyVx[idx] = (short) (mvx >> 12);
                enemyVy[idx] = (short) (mvy >> 12);
                enemyTimer[idx] = (short) (keyframe << 4);
            }
        } else {
            // At the end of the path, kinds below 20 are moved off screen and marked dead; every
            // kind stops, and the large state and timer values keep it in this end branch.
            if (enemyKind[et] < 20) {
                enemyY[idx] = 30000;
                enemyDead[idx] = true;
                lastActiveEnemy--;
                if (lastActiveEnemy < 0) {
                    lastActiveEnemy = 0;
                }
            }
            enemyState[idx] = 30000;
            enemyVx[idx] = 0;
            enemyVy[idx] = 0;
            enemyTimer[idx] = 30000;
            // Any non-coin enemy finishing its path resets the milestone bonuses.
            if (enemyKind[et] != 5) {
                resetFlags();
            }
        }
    }

    /**
     * Per-frame enemy update during play: activates waiting enemies near the camera, moves and
     * fires active ones, then tests bullets, the homing shot and the beam against them. Only slots
     * from firstActiveEnemy up to the capped lastActiveEnemy are visited.
     */
    private void updateEnemies() {
        int camX = tileMap.getCameraX();
        int camY = tileMap.getCameraY();

        int limit = lastActiveEnemy;
        if (limit > enemyTotal) {
            limit = enemyTotal;
        }

        for (int idx = firstActiveEnemy; idx < limit; idx++) {
            byte et = enemyType[idx];

            if (!enemyDead[idx]) {
                int screenY = enemyY[idx] + (enemyPixelY[idx] >> 4);

                if (enemyState[idx] == -1) {
                    // Activate once the camera comes within range
                    if (screenY > camY - enemyRange[et]) {
                        updateEnemyMotion(idx);
                        // Each activation widens the processed window by one slot toward 0.
                        firstActiveEnemy--;
                        if (firstActiveEnemy < 0) {
                            firstActiveEnemy = 0;
                        }
                        if (enemyKind[et] < 20) {
                            enemyY[idx] -= camY; // convert world Y to screen Y
                        }
                    }
                } else {
                    // Once bossPhase has started, kinds 0-2 stop following their path and slide
                    // down 1 pixel (16 sixteenths) on 3 of every 4 frames, the same frames on
                    // which updatePlaying scrolls the map, until bossPhase reaches 100.
                    if (enemyKind[et] <= 2 && bossPhase > 0) {
                        if (((actionTick & 1) == 0 || (actionTick & 3) == 1) && bossPhase < 100) {
                            enemyPixelY[idx] += 16;
                        }
                    } else {
                        enemyTimer[idx] -= enemyMoveSpeed[et] >> 4;
                        if (enemyTimer[idx] <= 0) {
                            updateEnemyMotion(idx);
                        } else {
                            enemyPixelX[idx] += enemyVx[idx];
                            enemyPixelY[idx] += enemyVy[idx];
                        }
                    }
                    // Bosses fire through updateBossFire, every other kind through its own
                    // cooldown.
                    if (enemyKind[et] <= 2) {
                        updateBossFire(camX, idx, et);
                    } else {
                        updateEnemyFire(camX, camY, idx, et);
                    }
                }
            } else if (enemyKind[et] < 2 && ((actionTick & 1) == 0 || (actionTick & 3) == 1) && bossPhase < 100) {
                // A destroyed boss of kind 0 or 1 keeps sliding with the map in the same rhythm.
                enemyPixelY[idx] += 16;
            }
        }

        // Player bullets against enemies
        for (int b = 0; b < 16; b++) {
            // Bullets deal 1 damage and are freed on a hit; the X is turned back into screen
            // coordinates at the bullet's centre, 4 pixels in.
            if (bulletType[b] != -1 && hitTest(bulletX[b] + 4 - camX, bulletY[b], camX, camY, limit, 1)) {
                bulletType[b] = -1;
            }
        }

        // Homing shot against enemies
        if (homingOwned && homingActive && hitTest(missileX + 4 - camX, missileY, camX, camY, limit, 5)) {
            homingActive = false;
            homingTimer = 0;
        }

        // A held star key starts a 20-frame burst whenever the previous burst is over.
        if (starKeyHeld && starTimer <= 0) {
            starTimer = 20;
        }
        // Charged beam hits along a column above the player
        if (starCharge > 0 && starTimer > 0) {
            // The beam tests points every 8 pixels from 16 above the ship up to the top at damage
            // 2 each; with playerY 280 that is 34 points per frame. Each burst frame uses 3 of the
            // 256 charge, so a full charge lasts 86 frames.
            int centerX = (playerX >> 8) + 8 + 4;
            for (int centerY = playerY - 16; centerY > -5; centerY -= 8) {
                hitTest(centerX, centerY, camX, camY, limit, 2);
            }
            starTimer--;
            if (starTimer < 0) {
                starTimer = 0;
            }
            starCharge -= 3;
            if (starCharge < 0) {
                starCharge = 0;
            }
        }
    }

    /** Count down an enemy's cooldown and fire its shot type when it expires. */
    private void updateEnemyFire(int camX, int camY, int idx, int et) {
        // Counts down the enemy's cooldown and, when a shot is due, fires its type from a per-kind
        // muzzle.
        short shot = enemyShotType[et];
        // Below zero the enemy fires on every fourth frame (-1, -5, -9 ...). The reload test 1 -
        // rate > cooldown >> 2 first holds on the rate-th shot: with rate 3 it fails at -1 and -5
        // and holds at -9, giving a burst of three. The reload comes before the shot, so that last
        // shot still fires.
        enemyCooldown[idx]--;
        if (enemyCooldown[idx] < 0 && (enemyCooldown[idx] & 3) == 3) {
            if (1 - shotRate[shot] > enemyCooldown[idx] >> 2) {
                switch (difficulty) {
                    case 0:
                        enemyCooldown[idx] = (byte) (6 * enemyCooldownBase[enemyType[idx]] + (enemyCooldownBase[enemyType[idx]] >> 1));
                        break;
                    case 1:
                        enemyCooldown[idx] = (byte) (6 * enemyCooldownBase[enemyType[idx]]);
                        break;
                    case 2:
                        enemyCooldown[idx] = (byte) (6 * enemyCooldownBase[enemyType[idx]] >> 1);
                        break;
                    default:
                        break;
                }
            }

            short kind = enemyKind[et];
            // Kinds below 20 already hold screen Y; kinds 20 and up are converted here.
            int y = enemyY[idx] + (enemyPixelY[idx] >> 4);
            if (kind >= 20) {
                y -= camY;
            }
            int x = enemyX[idx] + (enemyPixelX[idx] >> 4) - camX;
            // Muzzle offsets per kind; kinds not listed here do not fire.
            switch (kind) {
                case 20:
                    x += 10;
                    spawnEnemyShot(shot, x, y + 9);
                    return;
                case 21:
                    x += 3;
                    spawnEnemyShot(shot, x, y + 27);
                    return;
                case 22:
                    x += 10;
                    spawnEnemyShot(shot, x, y + 9);
                    return;
                case 30:
                    x += 12;
                    spawnEnemyShot(shot, x, y + 12);
                    return;
                case 32:
                    x += 12;
                    y += 20;
                    spawnEnemyShot(shot, x, y);
                    return;
                case 33:
                    spawnEnemyShot(shot, x + 10, y + 8);
                    break;
                default:
                    break;
            }
        }
    }

    /** Fire the guns of a boss while it is still fighting. */
    private void updateBossFire(int camX, int idx, int et) {
        // Bosses stop firing once bossPhase has started.
        if (bossPhase != 0) {
            return;
        }
        short kind = enemyKind[et];
        int y = enemyY[idx] + (enemyPixelY[idx] >> 4);
        int x = enemyX[idx] + (enemyPixelX[idx] >> 4) - camX;
        switch (kind) {
            case 0:
                // Small boss side guns: a volley every 61 frames on normal (reload to 60), 91 on
                // easy and 31 on hard, with one aimed type 0 shot per surviving gun.
                turretShotTimer--;
                if (turretShotTimer < 0 && (turretShotTimer & 3) == 3) {
                    turretShotTimer = 60;
                    switch (difficulty) {
                        case 0:
                            turretShotTimer += turretShotTimer >> 1;
                            break;
                        case 2:
                            turretShotTimer >>= 1;
                            break;
                        default:
                            break;
                    }
                    if (rightTurretHp > 0) {
                        spawnEnemyShot(0, x - 4, y + 70);
                    }
                    if (leftTurretHp > 0) {
                        spawnEnemyShot(0, x + 19, y + 70);
                    }
                }

                // Centre gun: bursts of shotRate[2] aimed type 2 shots four frames apart, reloaded
                // to 32, 48 or 16 frames by difficulty.
                turretShotTimer2--;
                if (turretShotTimer2 < 0 && (turretShotTimer2 & 3) == 3) {
                    if (1 - shotRate[2] > turretShotTimer2 >> 2) {
                        turretShotTimer2 = 32;
                        switch (difficulty) {
                            case 0:
                                turretShotTimer2 += turretShotTimer2 >> 1;
                                break;
                            case 2:
                                turretShotTimer2 >>= 1;
                                break;
                            default:
                                break;
                        }
                    }
                    if (bottomTurretHp > 0) {
                        spawnEnemyShot(2, x + 7, y + 44);
                        return;
                    }
                }
                break;
            case 1:
                if (!lowerGunsDown) {
                    // Lower guns
                    turretShotTimer--;
                    if (turretShotTimer < 0 && (turretShotTimer & 3) == 3) {
                        // Reload is the type's cooldown base scaled by difficulty as elsewhere,
                        // times 4; bursts follow shotRate[1].
                        if (1 - shotRate[1] > turretShotTimer >> 2) {
                            switch (difficulty) {
                                case 0:
                                    turretShotTimer = (byte) (enemyCooldownBase[enemyType[idx]] + (enemyCooldownBase[enemyType[idx]] >> 1));
                                    break;
                                case 1:
                                    turretShotTimer = enemyCooldownBase[enemyType[idx]];
                                    break;
                                case 2:
                                    turretShotTimer = enemyCooldownBase[enemyType[idx]] >> 1;
                                    break;
                                default:
                                    break;
                            }
                            turretShotTimer <<= 2;
                        }
                        if (rightTurretHp > 0) {
                            spawnEnemyShot(1, x + 65, y + 123);
                        }
                        if (leftTurretHp > 0) {
                            spawnEnemyShot(1, x + 93, y + 123);
                            return;
                        }
                    }
                } else {
                    // Upper guns
                    turretShotTimer--;
                    if (turretShotTimer < 0 && (turretShotTimer & 3) == 3) {
                        // Upper guns reload at 3 × the scaled base and fire type 1 from the
                        // middle-left gun and from the gun tracked by bottomTurretHp.
                        if (1 - shotRate[1] > turretShotTimer >> 2) {
                            switch (difficulty) {
                                case 0:
                                    turretShotTimer = (byte) (enemyCooldownBase[enemyType[idx]] + (enemyCooldownBase[enemyType[idx]] >> 1));
                                    break;
                                case 1:
                                    turretShotTimer = enemyCooldownBase[enemyType[idx]];
                                    break;
                                case 2:
                                    turretShotTimer = enemyCooldownBase[enemyType[idx]] >> 1;
                                    break;
                                default:
                                    break;
                            }
                            turretShotTimer *= 3;
                        }
                        if (midTurretHp > 0) {
                            spawnEnemyShot(1, x + 39, y + 44);
                        }
                        if (bottomTurretHp > 0) {
                            spawnEnemyShot(1, x + 118, y + 44);
                        }
                    }

                    // Middle gun
                    turretShotTimer2--;
                    if (turretShotTimer2 < 0 && (turretShotTimer2 & 3) == 3) {
                        // The middle gun fires type 5 bursts; the difficulty value is overwritten
                        // by 32, so this gun reloads to 32 on every difficulty.
                        if (1 - shotRate[5] > turretShotTimer2 >> 2) {
                            switch (difficulty) {
                                case 0:
                                    turretShotTimer2 = (byte) (enemyCooldownBase[enemyType[idx]] + (enemyCooldownBase[enemyType[idx]] >> 1));
                                    break;
                                case 1:
                                    turretShotTimer2 = enemyCooldownBase[enemyType[idx]];
                                    break;
                                case 2:
                                    turretShotTimer2 = enemyCooldownBase[enemyType[idx]] >> 1;
                                    break;
                                default:
                                    break;
                            }
                            turretShotTimer2 = 32;
                        }
                        if (bossTurretHp > 0) {
                            spawnEnemyShot(5, x + 80, y + 51);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Test a player projectile at (x, y) against the boss and the other enemies. */
    private boolean hitTest(int x, int y, int camX, int camY, int limit, int damage) {
        boolean hit = false;

        // Nothing is hit while the ship flies off at the end of a level.
        if (levelEnding) {
            return false;
        }

        // The boss is tested first and ordinary enemies only when no boss gun was hit, so one
        // projectile damages either boss guns or a single enemy.
        if (bossIndex != -1) {
            hit = hitBoss(x, y, camX, damage, false);
        }

        if (!hit) {
            hit = hitEnemies(x, y, camX, camY, limit, damage, hit);
        }
        return hit;
    }

    /** Damage the first active enemy close to (x, y) and handle its destruction. */
    private boolean hitEnemies(int x, int y, int camX, int camY, int limit, int damage, boolean hit) {
        // Visits active slots in order and damages the first enemy in range, then returns true;
        // returns the passed value when nothing is close enough.
        for (int idx = firstActiveEnemy; idx < limit; idx++) {
            if (enemyDead[idx] || enemyState[idx] == -1) {
                continue;
            }
            byte et = enemyType[idx];
            short kind = enemyKind[et];
            int ey = enemyY[idx] + (enemyPixelY[idx] >> 4);
            if (kind >= 20) {
                ey -= camY;
            }
            // Skip enemies far above or below the screen, kind 5, and any whose Y differs from the
            // projectile's by 22 pixels or more.
            if (ey < -160 || ey >= 320 || kind == 5 || Math.abs(y - ey) >= 22) {
                continue;
            }
            int ex = enemyX[idx] + (enemyPixelX[idx] >> 4) - camX;
            int maxDx = 15;
            switch (kind) {
                // Adding 1000 puts the bosses out of horizontal reach, so they take damage only
                // through hitBoss.
                case 0:
                    ex += 1000;
                    break;
                case 1:
                    ex += 1000;
                    break;
                case 11:
                case 13:
                    ex += 7;
                    break;
                case 14:
                    ex += 10;
                    maxDx = 20;
                    break;
                case 15:
                case 16:
                case 17:
                    ex += 10;
                    break;
                case 20:
                    ex += 15;
                    maxDx = 25;
                    break;
                case 21:
                    ex += 3;
                    ey += 8;
                    break;
                case 22:
                    ex += 10;
                    break;
                case 30:
                    ex += 12;
                    break;
                case 32:
                    if (enemyHealth[idx] > 1) {
                        ex += 9;
                    } else {
                        ex += 12;
                    }
                    ey += 11;
                    break;
                case 33:
                    ex += 11;
                    ey += 5;
                    break;
                default:
                    break;
            }
            // Horizontal tolerance is 15 pixels, 20 for kind 14 and 25 for kind 20.
            if (Math.abs(x - ex) >= maxDx) {
                continue;
            }
            // hitCount counts every hit, not every destroyed enemy. It drives both the completion
            // percentage and the 100 points per hit.
            hitCount++;
            enemyHealth[idx] -= damage;
            if (enemyHealth[idx] > 0) {
                enemyHit[idx] = true;
                spawnSmoke(ex - 5, ey + 4);
            } else {
                enemyDead[idx] = true;
                enemyHealth[idx] = 0;
                // Milestones are tested as an else-if chain, so one kill awards at most one:
                // rising from 4 to 12 kill points grants only the first, and the next kill grants
                // the second.
                killPoints += enemyPoints[et];
                if (!scoreFlag100 && killPoints > 5) {
                    scoreFlag100 = true;
                    bannerTimer = 240;
                    bannerIndex = 0;
                    spawnPopup(100, 120, 160);
                } else if (!scoreFlag500 && killPoints > 10) {
                    scoreFlag500 = true;
                    bannerTimer = 240;
                    bannerIndex = 1;
                    spawnPopup(500, 120, 160);
                } else if (!scoreFlag1000 && killPoints > 20) {
                    scoreFlag1000 = true;
                    bannerTimer = 240;
                    bannerIndex = 2;
                    spawnPopup(1000, 120, 160);
                } else if (!scoreFlag2000 && killPoints > 30) {
                    scoreFlag2000 = true;
                    bannerTimer = 240;
                    bannerIndex = 3;
                    spawnPopup(2000, 120, 160);
                } else if (!scoreFlag5000 && killPoints > 40) {
                    scoreFlag5000 = true;
                    bannerTimer = 240;
                    bannerIndex = 4;
                    spawnPopup(5000, 120, 160);
                } else if (!scoreFlag10000 && killPoints > 70) {
                    scoreFlag10000 = true;
                    bannerTimer = 240;
                    bannerIndex = 5;
                    spawnPopup(10000, 120, 160);
                } else if (!scoreFlag20000 && killPoints > 100) {
                    scoreFlag20000 = true;
                    bannerTimer = 240;
                    bannerIndex = 6;
                    spawnPopup(20000, 120, 160);
                }
                lastActiveEnemy--;
                if (lastActiveEnemy < 0) {
                    lastActiveEnemy = 0;
                }
                if (kind != 21 && kind != 32) {
                    if (kind == 20) {
                        spawnBlast(ex - 4, ey + 5);
                        spawnDelayedBlast(ex + 12, ey + 7);
                    } else {
                        spawnBlast(ex, ey + 7);
                    }
                } else {
                    spawnBlast(ex - 2, ey + 0);
                    spawnDelayedBlast(ex + 2, ey + 14);
                }
                // Loot: kind 16 drops the beam charge and kind 15 the homing weapon; other kinds
                // of 20 and up drop a health pickup 20% of the time and a gem otherwise, and the
                // remaining kinds always drop a gem.
                if (kind == 16) {
                    spawnChargePickup(ex, ey);
                } else if (kind == 15) {
                    spawnHomingPickup(ex, ey);
                } else if (nextRandom(100) < 20) {
                    if (kind >= 20) {
                        spawnHealth(ex, ey);
                    } else {
                        spawnGem(ex, ey);
                    }
                } else {
                    spawnGem(ex, ey);
                }
                // Every kill also scores 100 through a popup.
                spawnPopup(100, ex - 7, ey + 7);
                // Group bonus when the last member is destroyed
                if (enemyGroup[idx] != -1) {
                    groupCounts[enemyGroup[idx]]--;
                    if (groupCounts[enemyGroup[idx]] <= 0) {
                        // When the last member of a kind 11 group falls, a single-shot drop
                        // appears half the time while weaponLevel is below 4; for kind 13 a
                        // double-shot drop appears half the time below 9. Every finished group
                        // adds 1000.
                        if (kind == 11) {
                            if (weaponLevel < 4 && nextRandom(100) < 50) {
                                spawnDrop(1, ex - 7, ey + 7);
                            }
                        } else if (kind == 13 && weaponLevel < 9 && nextRandom(100) < 50) {
                            spawnDrop(0, ex - 7, ey + 7);
                        }
                        spawnPopup(1000, ex - 7, ey + 7);
                    }
                }
            }
            hit = true;
            return hit;
        }
        return hit;
    }

    /** Damage the boss guns close to (x, y). */
    private boolean hitBoss(int x, int y, int camX, int damage, boolean hit) {
        // Tests one projectile against each boss gun by distance and returns true if any took
        // damage. A gun at 0 is ignored, and one projectile can damage two guns whose zones
        // overlap.
        if (enemyDead[bossIndex] || enemyState[bossIndex] == -1) {
            return hit;
        }
        byte et = enemyType[bossIndex];
        short kind = enemyKind[et];
        int by = enemyY[bossIndex] + (enemyPixelY[bossIndex] >> 4);
        if (by < -160 || by >= 320) {
            return hit;
        }
        int bx = enemyX[bossIndex] + (enemyPixelX[bossIndex] >> 4) - camX;
        if (kind == 0) {
            // Small boss: two lower guns and one centre gun
            int gx = bx - 1;
            // Side guns sit at boss X - 1 and X + 24, 67 below the boss top, hit within 7 pixels
            // across and 20 down; the centre gun sits at X + 12, Y + 40, within 8 across.
            int gy = by + 67;
            if (Math.abs(y - gy) < 20) {
                if (Math.abs(x - gx) < 7 && rightTurretHp > 0) {
                    spawnSmallBlast(gx - 8, gy + 2);
                    hit = true;
                    rightTurretHp -= damage;
                    if (rightTurretHp < 0) {
                        rightTurretHp = 0;
                    }
                    hitCount++;
                }
                gx += 25;
                if (Math.abs(x - gx) < 7 && leftTurretHp > 0) {
                    spawnSmallBlast(gx - 8, gy + 2);
                    hit = true;
                    leftTurretHp -= damage;
                    if (leftTurretHp < 0) {
                        leftTurretHp = 0;
                    }
                    hitCount++;
                }
            }
            gx = bx + 12;
            gy = by + 40;
            if (Math.abs(y - gy) < 20 && bottomTurretHp > 0 && Math.abs(x - gx) < 8) {
                spawnSmallBlast(gx - 8, gy + 2);
                hit = true;
                bottomTurretHp -= damage;
                if (bottomTurretHp < 0) {
                    bottomTurretHp = 0;
                }
                hitCount++;
            }
            // With all three guns down the small boss explodes and is marked dead; bossPhase for
            // these levels is started by updatePlaying's camera check instead.
            if (rightTurretHp <= 0 && leftTurretHp <= 0 && bottomTurretHp <= 0 && !enemyDead[bossIndex]) {
                spawnBossExplosion(bx + 2, by + 35);
                enemyDead[bossIndex] = true;
            }
        } else {
            // Large boss: upper guns, reachable once the lower guns are gone
            int gx = bx + 39;
            int gy = by + 44;
            // The upper guns of the large boss only take damage after the lower guns are gone
            // (lowerGunsDown).
            if (Math.abs(y - gy) < 20 && lowerGunsDown) {
                if (Math.abs(x - gx) < 12 && midTurretHp > 0) {
                    spawnSmallBlast(gx - 8, gy + 2);
                    hit = true;
                    midTurretHp -= damage;
                    if (midTurretHp < 0) {
                        midTurretHp = 0;
                    }
                    hitCount++;
                }
                // The right-hand upper gun sits 79 pixels further right and uses bottomTurretHp.
                gx += 79;
                if (Math.abs(x - gx) < 12 && bottomTurretHp > 0) {
                    spawnSmallBlast(gx - 8, gy + 2);
                    hit = true;
                    bottomTurretHp -= damage;
                    if (bottomTurretHp < 0) {
                        bottomTurretHp = 0;
                    }
                    hitCount++;
                }
                // The centre upper gun needs a closer vertical match, within 15 pixels.
                int cx = bx + 80;
                int cy = by + 51;
                if (Math.abs(y - cy) < 15 && bossTurretHp > 0 && Math.abs(x - cx) < 12) {
                    spawnSmallBlast(cx - 8, cy + 2);
                    hit = true;
                    bossTurretHp -= damage;
                    if (bossTurretHp < 0) {
                        bossTurretHp = 0;
                    }
                    hitCount++;
                }
                // Destroying all three upper guns starts bossPhase, which later ends the level.
                if (bottomTurretHp <= 0 && midTurretHp <= 0 && bossTurretHp <= 0 && bossPhase == 0) {
                    spawnDeathBlast(bx, by);
                    bossPhase = 1;
                }
            }

            // Lower guns
            int lx = bx + 65;
            // Lower guns sit at X + 65 and X + 93, 115 below the top; once both are gone the upper
            // guns become hittable from the next call.
            int ly = by + 115;
            if (Math.abs(y - ly) < 20 && !lowerGunsDown) {
                if (Math.abs(x - lx) < 12 && rightTurretHp > 0) {
                    spawnSmallBlast(lx - 8, ly + 2);
                    hit = true;
                    rightTurretHp -= damage;
                    if (rightTurretHp < 0) {
                        rightTurretHp = 0;
                    }
                    hitCount++;
                }
                lx += 28;
                if (Math.abs(x - lx) < 12 && leftTurretHp > 0) {
                    spawnSmallBlast(lx - 8, ly + 2);
                    hit = true;
                    leftTurretHp -= damage;
                    if (leftTurretHp < 0) {
                        leftTurretHp = 0;
                    }
                    hitCount++;
                }
                if (leftTurretHp <= 0 && rightTurretHp <= 0) {
                    lowerGunsDown = true;
                }
            }
        }
        return hit;
    }

    /**
     * Dispatches one update step on initStep; the boolean results of the update methods do not
     * change what happens here.
     */
    public final void updateFrame() {
        if (initStep == 3) {
            if (updatePlaying()) {
                return;
            }
        } else if (initStep == 13) {
            if (updateResults()) {
                return;
            }
        } else if (initStep == 2) {
            if (updateMainMenu()) {
                return;
            }
        } else {
            if (initStep == 4) {
                updateDifficultySelect();
                return;
            } else if (initStep == 5) {
                updateShipSelect();
                return;
            } else if (initStep == 6) {
                if (updateSplash()) {
                    return;
                }
            } else if (initStep == 0) {
                if (updateTitle()) {
                    return;
                }
            } else if (initStep == 11 || initStep == 12) {
                if (updateGameEnd()) {
                    return;
                }
            } else if (initStep == 1) {
                if (updateLoading()) {
                    return;
                }
            } else if (initStep == 7) {
                if (updateScoreEntry()) {
                    return;
                }
            } else if (initStep == 8 || initStep == 9) {
                if (updateScoreTable()) {
                    return;
                }
            } else if (initStep == 10) {
                // Help: the first select turns to page 1, the second returns to the main menu.
                if (softKeyPressed || softKeyHeld) {
                    if (helpPage == 0) {
                        helpPage = 1;
                        softKeyPressed = false;
                        softKeyHeld = false;
                        return;
                    }
                    softKeyPressed = false;
                    softKeyHeld = false;
                    setState(2);
                    return;
                }
            } else if (initStep == 14) {
                if (updatePause()) {
                    return;
                }
            }
        }
    }

    /**
     * Pause menu input: three wrapping entries for resume, music and quit, with back also
     * resuming.
     */
    private boolean updatePause() {
        actionTick++;
        // Input waits until drawPause has fully opened the panel and set fadeDone.
        if (!fadeDone) {
            return true;
        }
        if (upHeld) {
            upHeld = false;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
        }
        if (downHeld) {
            downHeld = false;
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
        }
        boolean shouldSelect = false;
        if (softKeyHeld || softKeyPressed) {
            shouldSelect = true;
        }
        if (!shouldSelect) {
            // Back resumes play with every key flag cleared.
            if (clearKeyHeld) {
                softKeyHeld = false;
                softKeyPressed = false;
                clearKeyHeld = false;
                upHeld = false;
                downHeld = false;
                leftHeld = false;
                rightHeld = false;
                // actionTick 30 skips the level intro: the next updatePlaying raises it to 31 and
                // play continues, and drawWarning shows the intro only below 30.
                actionTick = 30;
                quitConfirm = false;
                initStep = 3; // resume gameplay
            }
            return false;
        }
        softKeyHeld = false;
        softKeyPressed = false;
        clearKeyHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        actionTick = 30;
        if (menuIndex == 0) {
            // Resume gameplay
            quitConfirm = false;
            initStep = 3;
        }
        // Toggling the music keeps the pause menu open and restarts the game track when turned on;
        // the setting is kept in score table 0.
        if (menuIndex == 1) {
            // Toggle music on/off
            if (musicOn) {
                scoreTables[0].soundState = 0;
                musicOn = false;
                if (music != null) {
                    music.release();
                    music = null;
                }
            } else {
                scoreTables[0].soundState = 1;
                musicOn = true;
                if (music != null) {
                    music.release();
                    music = null;
                }
                music = new MusicPlayer(this, "g.mid");
                music.play(-1);
            }
        }
        if (menuIndex == 2) {
            // Ask to quit to the menu
            quitConfirm = true;
            // The quit confirmation itself is handled by updatePlaying in state 3.
            initStep = 3;
        }
        return true;
    }

    // ======================================================================
    //  Score entry after a game
    // ======================================================================

    private boolean updateScoreEntry() {
        // Arrow keys edit the entry one step per press; select confirms it and shows the score
        // table.
        if (downHeld) {
            downHeld = false;
            scoreTables[difficulty].stepDown();
        }
        if (upHeld) {
            upHeld = false;
            scoreTables[difficulty].stepUp();
        }
        if (leftHeld) {
            leftHeld = false;
            scoreTables[difficulty].stepLeft();
        }
        if (rightHeld) {
            rightHeld = false;
            scoreTables[difficulty].stepRight();
        }
        if (!softKeyHeld && !softKeyPressed) return false;
        scoreTables[difficulty].confirm();
        setState(8);
        return true;
    }

    /** Score table and about screens: left/right switch the difficulty. */
    private boolean updateScoreTable() {
        // Back returns to the main menu through setState.
        if (clearKeyHeld) {
            setState(2); // main menu
            return true;
        }
        // Left and right cycle the difficulty 0-2 with wrap-around; of the two screens, only the
        // score table draws it.
        if (leftHeld) {
            leftHeld = false;
            difficulty--;
            if (difficulty < 0) {
                difficulty = 2;
            }
        }
        if (rightHeld) {
            rightHeld = false;
            difficulty++;
            if (difficulty > 2) {
                difficulty = 0;
            }
        }
        return false;
    }

    // ======================================================================
    //  Loading
    // ======================================================================

    private boolean updateLoading() {
        // Waits 10 frames or a key, then loads a.dat, which drawSprite needs, the main atlas, the
        // shadow and the enemy tables before the main menu.
        actionTick++;
        if (!anyKeyPressed && actionTick <= 10) {
            return false;
        }
        // Load game data and go to the main menu
        dataFile = new DataReader(this, "a.dat", 0);
        atlasImage = loadImage("a");
        shadowImage = loadImage("sh");
        loadSpriteData();
        setState(2);
        return true;
    }

    // ======================================================================
    //  Game over / ending
    // ======================================================================

    private boolean updateGameEnd() {
        actionTick++;
        // Game over and ending screens last until a key after 30 frames, or 100 frames, then open
        // score entry with the menu music.
        if (anyKeyPressed && actionTick > 30 || actionTick > 100) {
            setState(7); // score entry
            if (musicOn) {
                if (music != null) {
                    music.release();
                    music = null;
                }
                music = new MusicPlayer(this, "m.mid");
                music.play(-1);
            }
            return true;
        }
        return false;
    }

    // ======================================================================
    //  Logo screen
    // ======================================================================

    private boolean updateTitle() {
        // The logo lasts 40 frames or until a key, then the loading screen starts with the menu
        // music.
        actionTick++;
        if (!anyKeyPressed && actionTick <= 40) {
            return false;
        }
        setState(1); // loading screen
        if (musicOn) {
            if (music != null) {
                music.release();
                music = null;
            }
            music = new MusicPlayer(this, "m.mid");
            music.play(-1);
        }
        return true;
    }

    // ======================================================================
    //  Loading screen before gameplay
    // ======================================================================

    private boolean updateSplash() {
        // State 6 is entered by setting initStep directly with actionTick 0, so the game starts on
        // the fourth call.
        actionTick++;
        if (actionTick > 3) {
            setState(3); // start gameplay
            return true;
        }
        return false;
    }

    // ======================================================================
    //  Ship select
    // ======================================================================

    private void updateShipSelect() {
        actionTick++;
        // Up or left and down or right cycle ships 0-2 and load the matching sheet for the
        // preview.
        if (upHeld || leftHeld) {
            upHeld = false;
            leftHeld = false;
            shipType--;
            if (shipType < 0) {
                shipType = 2;
            }
            switch (shipType) {
                case 0:
                    shipImage = loadImage("h3");
                    break;
                case 1:
                    shipImage = loadImage("h1");
                    break;
                case 2:
                    shipImage = loadImage("h2");
                    break;
                default:
                    break;
            }
        }
        if (downHeld || rightHeld) {
            downHeld = false;
            rightHeld = false;
            shipType++;
            if (shipType > 2) {
                shipType = 0;
            }
            switch (shipType) {
                case 0:
                    shipImage = loadImage("h3");
                    break;
                case 1:
                    shipImage = loadImage("h1");
                    break;
                case 2:
                    shipImage = loadImage("h2");
                    break;
                default:
                    break;
            }
        }
        if (softKeyHeld || softKeyPressed) {
            softKeyHeld = false;
            softKeyPressed = false;
            // These sprite offsets must match the previews in drawShipSelect.
            if (shipType == 0) shipSprite = 74;
            if (shipType == 1) shipSprite = 0;
            if (shipType == 2) shipSprite = 37;
            initStep = 6;
            actionTick = 0;
        }
        // Back returns to difficulty select without setState, so no assets are freed.
        if (clearKeyHeld) {
            clearKeyHeld = false;
            initStep = 4;
        }
    }

    // ======================================================================
    //  Difficulty select
    // ======================================================================

    private void updateDifficultySelect() {
        actionTick++;
        if (upHeld || leftHeld) {
            upHeld = false;
            leftHeld = false;
            difficulty--;
            if (difficulty < 0) {
                difficulty = 2;
            }
        }
        if (downHeld || rightHeld) {
            downHeld = false;
            rightHeld = false;
            difficulty++;
            if (difficulty > 2) {
                difficulty = 0;
            }
        }
        // Select moves to ship select with ship 1 and its sheet preselected.
        if (softKeyHeld || softKeyPressed) {
            softKeyHeld = false;
            softKeyPressed = false;
            shipType = 1;
            initStep = 5;
            shipImage = loadImage("h1");
        }
        if (clearKeyHeld) {
            clearKeyHeld = false;
            initStep = 2;
        }
    }

    // ======================================================================
    //  Main Menu
    // ======================================================================

    private boolean updateMainMenu() {
        actionTick++;
        // Six entries, wrapping between 0 and 5.
        if (upHeld || leftHeld) {
            upHeld = false;
            leftHeld = false;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 5;
            }
        }
        if (downHeld || rightHeld) {
            downHeld = false;
            rightHeld = false;
            menuIndex++;
            if (menuIndex > 5) {
                menuIndex = 0;
            }
        }
        // Back without select withdraws a pending exit confirmation.
        if (!softKeyHeld && !softKeyPressed) {
            if (clearKeyHeld) {
                exitConfirm = false;
            }
            return false;
        }
        softKeyHeld = false;
        softKeyPressed = false;
        // Entry 0 starts a new game at difficulty select, entries 1, 3 and 4 open the score, about
        // and help screens, and entry 2 toggles music with the menu track.
        if (menuIndex == 0) {
            difficulty = 1;
            initStep = 4;
        }
        if (menuIndex == 1) {
            setState(8);
        }
        if (menuIndex == 2) {
            if (musicOn) {
                scoreTables[0].soundState = 0;
                musicOn = false;
                if (music != null) {
                    music.release();
                    music = null;
                }
            } else {
                scoreTables[0].soundState = 1;
                musicOn = true;
                if (music != null) {
                    music.release();
                    music = null;
                }
                music = new MusicPlayer(this, "m.mid");
                music.play(-1);
            }
        }
        if (menuIndex == 3) {
            setState(9);
        }
        if (menuIndex == 4) {
            setState(10);
        }
        // exitConfirm is checked before entry 5 is handled, so the first select on entry 5 only
        // asks, and a second select saves the settings and quits.
        if (exitConfirm) {
            scoreTables[0].saveSettings();
            quit();
        }
        if (menuIndex == 5) {
            exitConfirm = true;
        }
        return true;
    }

    // ======================================================================
    //  Results Screen -- next level, or replay the level on failure
    // ======================================================================

    private boolean updateResults() {
        actionTick++;
        if (anyKeyPressed && actionTick > 30 || actionTick > 100) {
            // Completion is 100 × hits / totalHitPoints, uncapped here: 130 hits of 200 is 65%,
            // passing easy and normal but not hard. drawResults repeats this test, so the
            // thresholds must change in both places.
            int percent = 100 * hitCount / totalHitPoints;
            int passed = 0;
            if (difficulty == 0 && percent >= 50) {
                passed = 1;
            }
            if (difficulty == 1 && percent >= 65) {
                passed = 1;
            }
            if (difficulty == 2 && percent >= 80) {
                passed = 1;
            }
            // The last level counts as passed whatever the percentage.
            if (level >= 5) {
                passed = 1;
            }
            if (passed == 1) {
                if (level >= 5) {
                    setState(12);
                } else {
                    // The next level starts without setState, so the play images stay loaded.
                    level++;
                    resetLevel();
                    initStep = 3;
                }
            } else {
                // A failed level restores the snapshot from its start, dropping the bonuses added
                // when it ended, and replays the same level.
                playerHp = savedPlayerHp;
                lives = savedLives;
                score = savedScore;
                weaponLevel = savedWeaponLevel;
                resetLevel();
                initStep = 3;
            }
            actionTick = 0;
            return true;
        }
        return false;
    }

    // ======================================================================
    //  Gameplay
    // ======================================================================

    private boolean updatePlaying() {
        // Until select is pressed at the level start, actionTick stays 0 and nothing moves; after
        // that it counts every frame.
        if (!softKeyPressed && !softKeyHeld && actionTick <= 0) {
            levelStarted = false;
        } else {
            actionTick++;
            levelStarted = true;
        }
        // The first 30 frames are the intro, during which only the ship rises.
        if (actionTick > 30) {
            if (quitConfirm) {
                // Quit confirmation: select leaves to the menu, back returns to pause
                if (softKeyPressed || softKeyHeld) {
                    softKeyHeld = false;
                    softKeyPressed = false;
                    setState(2);
                    if (musicOn) {
                        if (music != null) {
                            music.release();
                            music = null;
                        }
                        music = new MusicPlayer(this, "m.mid");
                        music.play(-1);
                    }
                }
                if (clearKeyHeld) {
                    initStep = 14;
                    clearKeyHeld = false;
                    quitConfirm = false;
                }
                return true;
            }
            // Back during play opens the pause menu.
            if (clearKeyHeld) {
                clearKeyHeld = false;
                quitConfirm = false;
                setState(14);
            }
            // The map scrolls on 3 of every 4 frames until bossPhase reaches 100.
            if (((actionTick & 1) == 0 || (actionTick & 3) == 1) && bossPhase < 100) {
                tileMap.scroll();
            }
            // On levels 0, 1 and 5 the level end starts once the camera Y drops below 80; the
            // other levels wait for the large boss's upper guns.
            if (tileMap.getCameraY() < 80 && (bossPhase == 0 && level <= 1 || bossPhase == 0 && level >= 5)) {
                bossPhase = 1;
            }
            updateEnemies();
            if (softKeyHeld || softKeyPressed) {
                softKeyHeld = false;
                softKeyPressed = false;
            }
            // Auto-fire stops from bossPhase 50 and for the first 16 frames after a lost life,
            // while invulnTimer is still 48 or more.
            if (autoFire) {
                fireTimer++;
                if (fireTimer > fireInterval) {
                    fireTimer = 0;
                    if (bossPhase < 50 && invulnTimer < 48) {
                        fireBullets();
                    }
                }
            }
            // Frame 1 is the level ship; left and right set the tilt below.
            playerFrame = 1;
            if (bossPhase < 100) {
                if (upHeld) {
                    playerY -= climbSpeed;
                    if (playerY < 0) {
                        playerY = 0;
                    }
                }
                if (downHeld) {
                    // Down is 2 pixels faster than up: ship 1 climbs 2 and descends 4 pixels per
                    // frame.
                    playerY += climbSpeed + 2;
                    if (playerY + 24 > 320) {
                        playerY = 296;
                    }
                }
                if (leftHeld) {
                    // While the map can scroll and the ship is near the middle, the map scrolls
                    // and the ship moves moveSpeed; otherwise it moves moveSpeed + 512, two pixels
                    // more. Ship 0 thus moves about 1.6 or 3.6 pixels.
                    if (tileMap.canScrollLeft() && (playerX >> 8) - 26 < 120) {
                        tileMap.scrollLeft();
                        playerX -= moveSpeed;
                    } else {
                        playerX -= moveSpeed + 512;
                    }
                    playerFrame = 0;
                    if (playerX < 0) {
                        playerX = 0;
                    }
                }
                if (rightHeld) {
                    if (tileMap.canScrollRight() && (playerX >> 8) + 26 > 120) {
                        tileMap.scrollRight();
                        playerX += moveSpeed;
                    } else {
                        playerX += moveSpeed + 512;
                    }
                    playerFrame = 2;
                    if ((playerX >> 8) + 26 > 240) {
                        // 214 + 26 = 240 keeps the ship at the right edge.
                        playerX = 214 << 8;
                    }
                }
                levelEnding = false;
            } else {
                // Level over: the ship flies off the top
                levelEnding = true;
                playerY -= climbSpeed;
            }
            // bossPhase counts up each frame once started; past 160 the results screen opens and
            // the hit and gem bonuses are added to the score.
            if (bossPhase > 0) {
                bossPhase++;
                if (bossPhase > 160) {
                    initStep = 13;
                    actionTick = 0;
                    score += 100 * hitCount;
                    score += gemsCollected * 50;
                    return true;
                }
            }
        } else if (actionTick > 0) {
            // Intro: the ship rises 4 pixels per frame.
            playerY -= 4;
        }
        return false;
    }

    private void drawText(Graphics g, String text, int x, int y) {
        fontBig.drawString(x, y, text, g);
    }

    /**
     * Draw one frame of a sprite described in a.dat at resId; each frame has an
     * origin and a list of image regions with their offsets.
     */
    private void drawSprite(Image src, Graphics g, int resId, int frameIdx, int screenX, int screenY) {
        // The frame data is read directly from the bytes of a.dat, with resId as a byte offset.
        byte[] data = dataFile.data;

        // Skip to the requested frame's data block
        int pos = resId + 1;
        // Layout from resId: one byte skipped, then frame blocks of a 5-byte header, a part count
        // and 6 bytes per part. Skipping a frame with 3 parts moves 5 + 1 + 18 = 24 bytes.
        while (frameIdx-- > 0) {
            pos += 5;
            pos += (data[pos] & 0xff) * 6 + 1;
        }
        // In the chosen header the first byte is skipped, the next two are the origin, two more
        // are skipped, and then comes the part count.
        pos++;
        int off = pos;

        int originX = data[off++] & 0xff;
        int originY = data[off++] & 0xff;
        off += 2;

        int baseX = screenX + originX;
        int baseY = screenY + originY;
        int parts = data[off++] & 0xff;

        while (parts-- > 0) {
            // Each part gives source X, Y, width and height in the image, then its offset from the
            // origin, all unsigned bytes.
            int bankX = data[off++] & 0xff;
            int bankY = data[off++] & 0xff;
            int bankW = data[off++] & 0xff;
            int bankH = data[off++] & 0xff;
            int offsetX = data[off++] & 0xff;
            int offsetY = data[off++] & 0xff;

            int px = offsetX + baseX;
            int py = offsetY + baseY;

            // Skip parts outside the screen
            if (px < 240 && py < 320 && px + bankW > 0 && py + bankH > 0) {
                // Anchor 0 means top left.
                g.drawRegion(src, bankX, bankY, bankW, bankH, Sprite.TRANS_NONE, px, py, 0);
            }
        }
    }

    /** Sprite frame of an enemy: the direction of its current path segment. */
    private int enemyFrame(int idx) {
        byte type = enemyType[idx];
        short path = enemyPathIndex[type];
        short frame = enemyState[idx];
        // Waiting (-1) and finished (30000) states both use the start entry, whose direction is 0.
        if (frame == -1) frame = 0;
        if (frame > 1000) frame = 0;
        return pathDirs[path][frame];
    }

    /**
     * Check a ramming enemy against the player.
     * Returns true when the game is over.
     */
    private boolean checkPlayerCollision(int idx, int enemyX, int enemyY) {
        if (levelEnding) return false;
        // A hit when the enemy's X + 5 is within 14 pixels of the ship's X and its Y + 3 within 10
        // of the ship's Y.
        int hitDistanceX = Math.abs(enemyX + 5 - (playerX >> 8));
        if (hitDistanceX < 14) {
            int hitDistanceY = Math.abs(enemyY + 3 - playerY);
            if (hitDistanceY < 10) {
                // Ramming counts as a hit for the completion percentage and destroys the enemy,
                // but gives no kill points, popup or loot.
                hitCount++;
                enemyDead[idx] = true;
                lastActiveEnemy--;
                if (lastActiveEnemy < 0) lastActiveEnemy = 0;
                spawnSmallBlast(enemyX, enemyY);
                // 4 damage, unless invulnerable or the level is ending.
                if (invulnTimer < 0 && !levelEnding) playerHp -= 4;
                // A lost life refills the bar and grants 64 frames of invulnerability; losing it
                // with no spare lives opens game over.
                if (playerHp <= 0) {
                    spawnDeathBlast(enemyX - 9, enemyY - 12);
                    lives--;
                    if (lives < 0) {
                        playerHp = 0;
                        lives = 0;
                        setState(11); // game over
                        return true;
                    }
                    playerHp = maxHp;
                    invulnTimer = 0x40;
                }
            }
        }
        return false;
    }

    /** First active, visible enemy that is not a bonus object; 0 if none. */
    private int findTargetEnemy() {
        int camY = tileMap.getCameraY();
        int endIdx = lastActiveEnemy;
        if (endIdx > enemyTotal) endIdx = enemyTotal;
        // Bosses count as visible from 170 pixels above the screen, others from 100. A result of 0
        // is also a real slot, so updateHoming checks the target before steering.
        for (int i = firstActiveEnemy; i < endIdx; i++) {
            if (enemyState[i] == -1) continue;
            if (enemyDead[i]) continue;
            byte type = enemyType[i];
            short kind = enemyKind[type];
            if (kind == 5) continue;
            int screenY = enemyY[i] + (enemyPixelY[i] >> 4);
            if (kind >= 20) screenY -= camY;
            int offscreenCheck = -100;
            if (kind <= 2) offscreenCheck = -170;
            if (screenY >= offscreenCheck && screenY < 320) {
                return i;
            }
        }
        return 0;
    }

    // --- Main render ---

    public final void renderFrame(Graphics g) {
        // After the canvas was hidden, this frame only restarts the game or menu track and draws
        // nothing.
        if (resumeMusicPending) {
            // Restart the music after the canvas was hidden
            if (initStep == 3) {
                if (musicOn && !quitConfirm) {
                    music = new MusicPlayer(this, "g.mid");
                    music.play(-1);
                }
            } else if (musicOn) {
                music = new MusicPlayer(this, "m.mid");
                music.play(-1);
            }
            resumeMusicPending = false;
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (initStep == 3) {
            if (drawPlaying(g)) {
                return;
            }
        } else if (initStep == 13) {
            drawResults(g);
        } else if (initStep == 0) {
            drawTitle(g);
        } else if (initStep == 12) {
            drawEnding(g);
        } else if (initStep == 11) {
            drawGameOver(g);
        } else {
            // The remaining states share the full-screen background, drawn first.
            g.drawImage(backgroundImage, 0, 0, 0);
            if (initStep == 2) {
                drawMainMenu(g);
            } else if (initStep == 4) {
                drawDifficultySelect(g);
            } else if (initStep == 5) {
                drawShipSelect(g);
            } else if (initStep == 6) {
                font.drawString(3, 310, strings[55], g);
            } else if (initStep == 1) {
                g.drawImage(menuImage, 8, 10, 0);
                font.drawString(3, 310, strings[55], g);
            } else if (initStep == 7) {
                // Score entry: title, the table's entry field, and two help lines centred below
                // it.
                drawText(g, strings[10], 26, 20);
                g.setClip(0, 0, 240, 320);
                scoreTables[difficulty].drawEntry(g, 68, 140, 6, 20);
                int w1 = (240 - font.stringWidth(strings[82])) >> 1;
                font.drawString(w1, 166, strings[82], g);
                int w2 = (240 - font.stringWidth(strings[83])) >> 1;
                font.drawString(w2, 176, strings[83], g);
                font.drawString(5, 310, strings[38], g);
            } else if (initStep == 8) {
                drawHighScores(g);
            } else if (initStep == 9) {
                drawAbout(g);
            } else if (initStep == 10) {
                drawHelp(g);
            } else if (initStep == 14) {
                drawPause(g);
            }
        }
    }

    /** Draw and update one frame of gameplay; returns true when the game is over. */
    private boolean drawPlaying(Graphics g) {
        // Draws the map, enemies, pickups, popups, the ship, enemy shots, bullets, effects and the
        // HUD in that order. Besides drawing it moves shots and bullets, animates pickups and
        // tests them against the ship, so it is part of the game update and returns true on game
        // over.
        tileMap.draw(g);
        int px = playerX >> 8;
        // The shadow alternates between 20 and 21 pixels right of the ship.
        if ((actionTick & 1) == 0) px += 20;
        else px += 21;
        g.setClip(0, 0, 240, 320);
        // The shadow shows when the ship is vulnerable, or on blink frames below 48.
        if (invulnTimer < 0 || (invulnTimer & 2) != 0 && invulnTimer < 0x30) {
            g.drawImage(shadowImage, px, playerY + 11, 0);
        }

        int camX = tileMap.getCameraX();
        int camY = tileMap.getCameraY();
        g.setColor(255, 255, 255);

        int endIdx = lastActiveEnemy;
        int flip = 0;
        // flip alternates every 2 frames and freezes during the quit confirmation.
        if (!quitConfirm) {
            flip = actionTick >> 1 & 1;
        }

        if (endIdx > enemyTotal) endIdx = enemyTotal;
        // drawEnemies handles the small boss and the kinds from 15 up; the loop below draws the
        // large boss, coins and kinds 11, 13 and 14, the only kinds that ram the ship.
        drawEnemies(g, camX, camY, endIdx);

        for (int i = firstActiveEnemy; i < endIdx; i++) {
            if (enemyState[i] == -1) continue;
            byte typeB = enemyType[i];
            short kind = enemyKind[typeB];
            int screenY = enemyY[i] + (enemyPixelY[i] >> 4);
            if (kind >= 20) screenY -= camY;
            int offscreenCheck = -150;
            if (kind <= 2) offscreenCheck = -170;
            if (screenY < offscreenCheck || screenY >= 320) continue;

            int ex = enemyX[i] + (enemyPixelX[i] >> 4) - camX;
            switch (kind) {
                // Large boss frame from destroyed lower guns: bit 1 for the right gun, bit 2 for
                // the left, giving frames 0-3, then frame 4 after defeat with random blasts until
                // bossPhase 100.
                case 1: {
                    if (bossPhase == 0) {
                        int mask = 0;
                        if (rightTurretHp <= 0) mask = 1;
                        if (leftTurretHp <= 0) mask |= 2;
                        drawSprite(menuImage, g, 524, mask, ex, screenY);
                        if (bottomTurretHp <= 0) drawSprite(menuImage, g, 807, 2, ex, screenY);
                        if (midTurretHp <= 0) drawSprite(menuImage, g, 807, 0, ex, screenY);
                        if (bossTurretHp <= 0) drawSprite(menuImage, g, 807, 1, ex, screenY);
                    } else {
                        drawSprite(menuImage, g, 524, 4, ex, screenY);
                        if (bossPhase < 100) {
                            spawnBlast(ex + 10 + nextRandom(50), screenY + nextRandom(50));
                        }
                    }
                    if (lowerGunsDown) {
                        // Upper guns aim at the player
                        int dx1 = ex + 39 - (playerX >> 8);
                        int dy1 = screenY - playerY - 44;
                        if (midTurretHp > 0) {
                            // Gun sprites aim through directionOf rotated back by two steps, the
                            // reverse of the +2 in loadSpriteData, and masked to 0-7.
                            drawSprite(turretImage, g, 2059, directionOf(dx1, dy1) - 2 & 7, ex + 40, screenY + 44);
                        }
                        int dx2 = ex + 118 - (playerX >> 8);
                        if (bottomTurretHp > 0) {
                            drawSprite(turretImage, g, 2059, directionOf(dx2, dy1) - 2 & 7, ex + 119, screenY + 44);
                        }
                        int dx3 = ex + 80 - (playerX >> 8);
                        int dy3 = screenY - playerY - 51;
                        if (bossTurretHp > 0) {
                            drawSprite(turretImage, g, 2059, directionOf(dx3, dy3) - 2 & 7, ex + 80, screenY + 51);
                        }
                    } else {
                        // Lower guns aim at the player
                        int dx1 = ex + 65 - (playerX >> 8);
                        int dy1 = screenY + 123 - playerY;
                        if (rightTurretHp > 0) {
                            drawSprite(turretImage, g, 2059, directionOf(dx1, dy1) - 2 & 7, ex + 65, screenY + 123);
                        }
                        int dx2 = ex + 93 - (playerX >> 8);
                        if (leftTurretHp > 0) {
                            drawSprite(turretImage, g, 2059, directionOf(dx2, dy1) - 2 & 7, ex + 93, screenY + 123);
                        }
                    }
                    break;
                }
                case 5:
                    if (!enemyDead[i]) {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(coinImage, ex, screenY, 0);
                    }
                    break;
                case 11:
                    if (!enemyDead[i]) {
                        drawSprite(enemy1Image, g, 2204, enemyFrame(i), ex, screenY);
                        // A true result means game over, so the rest of the frame is not drawn.
                        if (checkPlayerCollision(i, ex, screenY)) {
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (!enemyDead[i]) {
                        drawSprite(enemy2Image, g, 2301, enemyFrame(i), ex, screenY);
                        if (checkPlayerCollision(i, ex, screenY)) {
                            return true;
                        }
                    }
                    break;
                case 14:
                    if (!enemyDead[i]) {
                        drawSprite(atlas2Image, g, 1433, flip, ex - 4, screenY - 4);
                        if (checkPlayerCollision(i, ex, screenY)) {
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
            enemyHit[i] = false;
        }

        int px1 = playerX >> 8;
        int py1 = playerY;
        // px1 is the ship's centre X, used for pickups and shots.
        px1 += 6;

        drawGems(g, px1, camX, camY, py1);

        // Weapon drops
        for (int slot = 0; slot < 6; slot++) {
            if (dropTypes[slot] == -1) continue;

            int itemX = dropX[slot] - camX;
            int itemY = dropY[slot] - camY;
            if (dropTypes[slot] == 1) {
                drawSprite(atlasImage, g, 2495, dropFrame[slot], itemX, itemY);
            } else {
                drawSprite(atlasImage, g, 2398, dropFrame[slot], itemX, itemY);
            }

            dropFrame[slot] = (byte) (dropFrame[slot] + 1 & 7);

            if (itemY > 320) {
                dropTypes[slot] = -1;
                continue;
            }

            // Drops are collected within 20 pixels, measured from 2 pixels beyond the ship's
            // centre point.
            if (Math.abs(itemX - px1 - 2) < 20 && Math.abs(itemY - py1 - 2) < 20) {
                // Type 1 adds one level up to 4 and sets a ship above 4 back to 4; other types add
                // one up to 9 and lift the level to at least 5, so level 2 becomes 5. Each pickup
                // adds 50.
                if (dropTypes[slot] == 1) {
                    if (++weaponLevel > 4) weaponLevel = 4;
                } else if (++weaponLevel > 9) {
                    weaponLevel = 9;
                } else if (weaponLevel < 5) {
                    weaponLevel = 5;
                }
                score += 50;
                dropTypes[slot] = -1;
            }
        }

        drawHealthPickups(g, px1, camX, camY, py1);

        if (homingPickupActive) {
            drawHomingPickup(g, px1, camX, camY, py1);
        }
        // The homing shot is updated here, and only once the weapon is owned.
        if (homingOwned) {
            updateHoming(camX, camY, endIdx);
        }
        if (chargePickupActive) {
            drawChargePickup(g, px1, camX, camY, py1);
        }

        if (starCharge > 0 && starTimer > 0) {
            drawBeam(g, py1);
        }

        drawPopups(g, camX, camY);
        drawBanner(g);

        // Player ship, blinking while invulnerable
        if (invulnTimer >= 0) {
            // invulnTimer counts down from 64: the ship is hidden for the first 16 frames, then
            // shows with a text on frames with bit 1 set, until the timer falls below 0.
            invulnTimer--;
            if ((invulnTimer & 2) != 0 && invulnTimer < 0x30) {
                drawSprite(shipImage, g, shipSprite, playerFrame, playerX >> 8, py1);
                int tw = (240 - font.stringWidth(strings[5])) >> 1;
                font.drawString(tw, 155, strings[5], g);
            }
        } else {
            drawSprite(shipImage, g, shipSprite, playerFrame, playerX >> 8, py1);
        }

        if (!quitConfirm) {
            // Shots and bullets are frozen and hidden while the quit confirmation is up.
            if (drawEnemyShots(g, px1, camX, camY, py1, (actionTick >> 1) % 3, actionTick >> 1 & 1, 0x14000)) {
                return true;
            }
            drawBullets(g, camX);
        }

        drawEffects(g, camX, camY);
        drawHud(g);
        drawWarning(g);
        return false;
    }

    /** Move, draw and collide enemy shots; returns true when the game is over. */
    private boolean drawEnemyShots(Graphics g, int px1, int camX, int camY, int py1, int cycle, int blink,
                                   int maxY) {
        for (int i = 0; i < 64; i++) {
            if (shotType[i] == -1) {
                continue;
            }
            // A type 5 shot moving straight up at exactly 550 is turned once into the diagonal
            // (412, -412).
            if (shotType[i] == 5 && shotVx[i] == 0 && shotVy[i] == -550) {
                shotVx[i] = 412;
                shotVy[i] = -412;
            }
            shotX[i] += shotVx[i];
            shotY[i] += shotVy[i];
            int drawX = (shotX[i] >> 8) - camX;
            int drawY = (shotY[i] >> 8) - camY;
            int type = shotType[i];
            // Types 0 and 1 cycle three frames, type 2 blinks between two, types 3-5 share another
            // pair, type 6 has one frame and type 7 picks its set by direction.
            switch (type) {
                case 0:
                case 1:
                    drawSprite(atlasImage, g, 1677, cycle, drawX, drawY);
                    break;
                case 2:
                    drawSprite(atlasImage, g, 1677, 3 + blink, drawX, drawY);
                    break;
                case 3:
                case 4:
                case 5:
                    drawSprite(atlasImage, g, 1677, 5 + blink, drawX, drawY);
                    break;
                case 6:
                    drawSprite(atlasImage, g, 1677, 7, drawX, drawY);
                    break;
                case 7:
                    if (shotVx[i] < 0) {
                        drawSprite(atlas2Image, g, 1458, 0 + (actionTick & 3), drawX, drawY);
                    } else {
                        drawSprite(atlas2Image, g, 1458, 4 + (actionTick & 3), drawX, drawY);
                    }
                    break;
                default:
                    break;
            }
            // Shots leave once above the screen top or below maxY in screen pixels.
            if (drawY < 0) {
                shotType[i] = -1;
            } else if (drawY > maxY) {
                shotType[i] = -1;
            } else if (Math.abs(drawX - px1) < 11 && Math.abs(drawY - py1) < 11 && invulnTimer < 0) {
                shotType[i] = -1;
                spawnSmoke(drawX - 2, drawY - 4);
                if (invulnTimer < 0 && !levelEnding) {
                    playerHp -= shotDamage[type] << 1;
                }
                if (playerHp <= 0) {
                    spawnDeathBlast(drawX - 9, drawY - 12);
                    lives--;
                    if (lives < 0) {
                        playerHp = 0;
                        lives = 0;
                        setState(11);
                        return true;
                    }
                    playerHp = maxHp;
                    invulnTimer = 0x40;
                }
            }
        }
        return false;
    }

    /** Level intro banner, quit confirmation and the key hint. */
    private void drawWarning(Graphics g) {
        if (actionTick < 30) {
            // The banner is 320 × (30 - tick) / 15 high: 640 at tick 0, 320 at tick 15, 170 at
            // tick 22, and 0 at tick 30.
            int warningTick = 30 - actionTick;
            int barHeight = (320 * warningTick) / 15;
            // Banner that shrinks away
            g.setClip(0, 0, 240, 320);
            g.setColor(0x42C69);
            g.fillRect(0, 160 - (barHeight >> 1), 240, barHeight);
            // Level title slides in from the left
            int slide = 20 - warningTick;
            if (slide < 0) {
                slide = 0;
            }
            // The title stays at X 102 until tick 10, then moves 10 pixels left per frame,
            // reaching 2 at tick 20.
            int xOff = 102 - slide * 10;
            font.drawString(xOff, 148, strings[6] + Integer.toString(level + 1), g);
            // Below level 5 the difficulty name is shown; the last level shows its own line
            // instead.
            if (level < 5) {
                int tw = (240 - font.stringWidth(strings[7 + difficulty])) >> 1;
                font.drawString(tw, 160, strings[7 + difficulty], g);
            } else {
                int w = (getWidth() - font.stringWidth(strings[71])) >> 1;
                font.drawString(w, 160, strings[71], g);
            }
            // The key hint shows only while waiting for the start key.
            if (actionTick == 0) {
                font.drawString(3, 310, strings[38], g);
            }
        } else if (quitConfirm) {
            // Quit confirmation
            g.setClip(0, 0, 240, 320);
            g.setColor(0x42C69);
            g.fillRect(0, 0, 240, 320);
            font.drawString((240 - font.stringWidth(strings[39])) >> 1, 156, strings[39], g);
            font.drawString(5, 310, strings[40], g);
            font.drawString(225, 310, strings[41], g);
        }
        // During play a 7 × 8 cell cut from the font image is drawn in the bottom right corner.
        if (!quitConfirm && levelStarted) {
            g.setClip(232, 311, 7, 8);
            g.drawImage(fontImage, 232, -64, 0);
        }
    }

    /** Lives, health bar, beam charge, completion percentage and score. */
    private void drawHud(Graphics g) {
        g.setClip(1, 1, 58, 20);
        g.drawImage(hudImage, 1, 1, 0);
        font.drawString(2, 2, Integer.toString(lives), g);
        // Health bar width is 42 × hp / maxHp: 8 of 16 gives 21 pixels.
        int barW = 42 * playerHp / maxHp;
        g.setClip(10, 12, barW, 4);
        g.drawImage(hudImage, 10, -8, 0);
        g.setClip(198, 1, 42, 18);
        g.drawImage(hudImage, 140, 1, 0);
        // An icon blinks on 3 of every 8 frames while beam charge remains.
        if (starCharge > 0 && (actionTick & 7) < 3) {
            g.setClip(194, 3, 22, 10);
            g.drawImage(hudImage, 136, -16, 0);
        }
        // Beam charge meter (0-16 px wide)
        int chargeW = 16 * starCharge >> 8;
        // The meter grows leftward from X 221: charge 128 gives 8 pixels starting at 213.
        g.setClip(205 + (16 - chargeW), 12, chargeW, 4);
        g.drawImage(hudImage, 120, -8, 0);
        g.setClip(0, 0, 240, 320);
        int percent = 100 * hitCount / totalHitPoints;
        // hitCount counts hits, so the raw percentage can exceed 100; it is capped for display.
        if (percent > 100) percent = 100;
        percentText = "%" + Integer.toString(percent);
        // One-digit percentages such as %7 sit at 226, longer ones at 224.
        if (percentText.length() == 2) {
            font.drawString(226, 2, percentText, g);
        } else {
            font.drawString(224, 2, percentText, g);
        }
        String scoreText = Integer.toString(score);
        font.drawString((240 - font.stringWidth(scoreText)) >> 1, 2, scoreText, g);
    }

    /** Animate explosions, smoke and homing trails. */
    private void drawEffects(Graphics g, int camX, int camY) {
        for (int i1 = 0; i1 < 8; i1++) {
            if (blastFrame[i1] != -10) {
                // Negative frames are a delay: the slot counts up without drawing.
                if (blastFrame[i1] >= 0) {
                    drawSprite(blastImage, g, 1774, blastFrame[i1],
                            blastX[i1] - camX, blastY[i1] - camY);
                }
                // Animations freeze during the quit confirmation.
                if (!quitConfirm) {
                    blastFrame[i1]++;
                    // Blasts run 13 frames, smoke and trails 7, and then become idle at -10.
                    if (blastFrame[i1] >= 13) {
                        blastFrame[i1] = -10;
                    }
                }
            }
        }
        for (int i1 = 0; i1 < 8; i1++) {
            if (smokeFrame[i1] != -10) {
                if (smokeFrame[i1] >= 0) {
                    drawSprite(explosionImage, g, 439, smokeFrame[i1],
                            smokeX[i1] - camX, smokeY[i1] - camY);
                }
                if (!quitConfirm) {
                    smokeFrame[i1]++;
                    if (smokeFrame[i1] >= 7) {
                        smokeFrame[i1] = -10;
                    }
                }
            }
        }
        for (int i1 = 0; i1 < 6; i1++) {
            if (trailFrame[i1] != -10) {
                if (trailFrame[i1] >= 0) {
                    drawSprite(explosionImage, g, 439, trailFrame[i1],
                            trailX[i1] - camX, trailY[i1] - camY);
                }
                if (!quitConfirm) {
                    trailFrame[i1]++;
                    if (trailFrame[i1] >= 7) {
                        trailFrame[i1] = -10;
                    }
                }
            }
        }
    }

    /** Draw and move the player bullets. */
    private void drawBullets(Graphics g, int camX) {
        for (int idx = 0; idx < 16; idx++) {
            if (bulletType[idx] != -1) {
                drawSprite(atlasImage, g, 1604, bulletType[idx], bulletX[idx] - camX, bulletY[idx]);
                // Bullets rise 12 pixels plus their frame each drawn frame, 12-16 for frames 0-4,
                // and are freed above Y -10; their collisions are tested in updateEnemies.
                bulletY[idx] -= 12;
                if (bulletType[idx] <= 5) {
                    bulletY[idx] -= bulletType[idx];
                } else {
                    bulletY[idx] -= bulletType[idx] - 4;
                }
                if (bulletY[idx] < -10) {
                    bulletType[idx] = -1;
                }
            }
        }
    }

    /** Draw the small boss and the ground enemies with their guns aimed at the player. */
    private void drawEnemies(Graphics g, int camX, int camY, int endIdx) {
        // Also clears enemyHit for each visited enemy after its outline was drawn.
        for (int j = firstActiveEnemy; j < endIdx; j++) {
            if (enemyState[j] == -1) continue;
            byte typeB = enemyType[j];
            short kind = enemyKind[typeB];
            int screenY = enemyY[j] + (enemyPixelY[j] >> 4);
            if (kind >= 20) screenY -= camY;
            int offscreenCheck = -150;
            if (kind <= 2) offscreenCheck = -170;
            if (screenY < offscreenCheck || screenY >= 320) continue;

            int ex = enemyX[j] + (enemyPixelX[j] >> 4) - camX;
            int dx = ex - (playerX >> 8);
            int dy = screenY - playerY;
            switch (kind) {
                case 0: {
                    // Small boss frame: bits 1, 2 and 4 for destroyed right, left and centre guns;
                    // after defeat frame 7 with a random blast every other frame until bossPhase
                    // 100.
                    int mask = 0;
                    if (bossPhase == 0) {
                        if (rightTurretHp <= 0) mask = 1;
                        if (leftTurretHp <= 0) mask |= 2;
                        if (bottomTurretHp <= 0) mask |= 4;
                    } else {
                        if (enemyDead[bossIndex]) {
                            mask = 7;
                        }
                        if ((actionTick & 1) == 0 && bossPhase < 100 && enemyDead[bossIndex]) {
                            spawnBlast(ex + nextRandom(20), screenY + nextRandom(90));
                        }
                    }
                    drawSprite(menuImage, g, 850, mask, ex, screenY);

                    // Each surviving gun is drawn aimed at the ship.
                    int shotDx = ex - 4 - (playerX >> 8);
                    int shotDy = screenY - playerY + 70;
                    if (rightTurretHp > 0) {
                        drawSprite(turretImage, g, 2059, directionOf(shotDx, shotDy) - 2 & 7, ex - 4, screenY + 70);
                    }
                    int shotDx2 = ex + 19 - (playerX >> 8);
                    if (leftTurretHp > 0) {
                        drawSprite(turretImage, g, 2059, directionOf(shotDx2, shotDy) - 2 & 7, ex + 19, screenY + 70);
                    }
                    int shotDx3 = ex + 4 - (playerX >> 8);
                    int shotDy3 = screenY - playerY + 41;
                    if (bottomTurretHp > 0) {
                        drawSprite(atlas2Image, g, 1937, directionOf(shotDx3, shotDy3) - 2 & 7, ex + 1, screenY + 41);
                    }
                    break;
                }
                case 15:
                case 16:
                case 17:
                    if (!enemyDead[j]) {
                        drawSprite(atlas3Image, g, 208, enemyFrame(j), ex, screenY);
                        // A hit enemy that survived gets an outline in the current colour, white
                        // as set in drawPlaying.
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY, 18, 18, 30, 30);
                        }
                    }
                    break;
                case 20:
                    if (!enemyDead[j]) {
                        drawSprite(atlasImage, g, 1370, 0, ex, screenY);
                        drawSprite(turretImage, g, 2059, directionOf(dx, dy) - 2 & 7, ex + 8, screenY);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY + 1, 43, 13, 10, 10);
                        }
                    } else {
                        // Destroyed enemies of these kinds stay drawn as frame 1.
                        drawSprite(atlasImage, g, 1370, 1, ex, screenY);
                    }
                    break;
                case 21:
                    if (!enemyDead[j]) {
                        drawSprite(atlasImage, g, 1345, 0, ex, screenY);
                        drawSprite(turretImage, g, 2059, directionOf(dx, dy) - 2 & 7, ex + 2, screenY + 22);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY + 2, 13, 43, 30, 30);
                        }
                    } else {
                        drawSprite(atlasImage, g, 1345, 1, ex, screenY);
                    }
                    break;
                case 22:
                    if (!enemyDead[j]) {
                        drawSprite(atlasImage, g, 1395, 0, ex, screenY);
                        drawSprite(turretImage, g, 2059, directionOf(dx, dy) - 2 & 7, ex + 11, screenY + 7);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY + 4, 27, 17, 10, 10);
                        }
                    } else {
                        drawSprite(atlasImage, g, 1395, 1, ex, screenY);
                    }
                    break;
                case 30:
                    if (!enemyDead[j]) {
                        drawSprite(atlasImage, g, 2034, 0, ex, screenY);
                        drawSprite(atlas2Image, g, 1937, directionOf(dx, dy) - 2 & 7, ex + 2, screenY);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY, 26, 25, 20, 20);
                        }
                    } else {
                        drawSprite(atlasImage, g, 2034, 1, ex, screenY);
                    }
                    break;
                case 32:
                    if (!enemyDead[j]) {
                        drawSprite(atlasImage, g, 1295, 0, ex, screenY);
                        drawSprite(turretImage, g, 2059, directionOf(dx, dy) - 2 & 7, ex + 10, screenY + 20);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY, 30, 46, 20, 20);
                        }
                    } else {
                        drawSprite(atlasImage, g, 1295, 1, ex, screenY);
                    }
                    break;
                case 33:
                    if (!enemyDead[j]) {
                        drawSprite(atlas2Image, g, 1320, 0, ex, screenY);
                        if (enemyHit[j]) {
                            g.setClip(0, 0, 240, 320);
                            g.drawRoundRect(ex, screenY, 30, 28, 20, 20);
                        }
                    } else {
                        drawSprite(atlas2Image, g, 1320, 1, ex, screenY);
                    }
                    break;
                default:
                    break;
            }
            enemyHit[j] = false;
        }
    }

    /** Blinking milestone banner. */
    private void drawBanner(Graphics g) {
        if (bannerIndex == -1) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // The text shows on 3 of every 8 frames.
        if ((actionTick & 7) < 3) {
            switch (bannerIndex) {
                case 0:
                    drawText(g, strings[12], (240 - fontBig.stringWidth(strings[12])) >> 1, 295);
                    break;
                case 1:
                    drawText(g, strings[13], (240 - fontBig.stringWidth(strings[13])) >> 1, 295);
                    break;
                case 2:
                    drawText(g, strings[67], (240 - fontBig.stringWidth(strings[67])) >> 1, 295);
                    break;
                case 3:
                    drawText(g, strings[14], (240 - fontBig.stringWidth(strings[14])) >> 1, 295);
                    break;
                case 4:
                    drawText(g, strings[15], (240 - fontBig.stringWidth(strings[15])) >> 1, 295);
                    break;
                case 5:
                    drawText(g, strings[16], (240 - fontBig.stringWidth(strings[16])) >> 1, 295);
                    break;
                case 6:
                    drawText(g, strings[17], (240 - fontBig.stringWidth(strings[17])) >> 1, 295);
                    break;
                default:
                    break;
            }
        }
        // The timer falls 8 per frame from 240, so the banner clears after 43 frames, once below
        // -100.
        bannerTimer -= 8;
        if (bannerTimer < -100) {
            bannerIndex = -1;
        }
    }

    /** Draw and move the score popups. */
    private void drawPopups(Graphics g, int camX, int camY) {
        for (int i1 = 0; i1 < 6; i1++) {
            if (popupFrame[i1] >= 0) {
                popupFrame[i1]--;
                popupX[i1] += popupVx[i1];
                popupY[i1] += popupVy[i1];
                // Positive values get a plus sign.
                if (popupValue[i1] >= 0) {
                    font.drawString((popupX[i1] >> 8) - camX, (popupY[i1] >> 8) - camY,
                            "+" + Integer.toString(popupValue[i1]), g);
                } else {
                    font.drawString((popupX[i1] >> 8) - camX, (popupY[i1] >> 8) - camY,
                            Integer.toString(popupValue[i1]), g);
                }
            }
        }
    }

    /** Charged beam column above the player. */
    private void drawBeam(Graphics g, int py) {
        // Beam sprites every 20 pixels from 16 above the ship up to the top; the damage is applied
        // in updateEnemies.
        int tableX = (playerX >> 8) + 8;
        for (int beamY = py - 16; beamY > -20; beamY -= 20) {
            drawSprite(atlasImage, g, 1604, 5, tableX, beamY);
        }
    }

    private void drawChargePickup(Graphics g, int px, int camX, int camY, int py) {
        int itemX = chargeX - camX;
        int itemY = chargeY - camY;
        drawSprite(atlas3Image, g, 111, chargeFrame, itemX, itemY);
        chargeFrame++;
        if (chargeFrame >= 8) {
            chargeFrame = 0;
        }

        // The pickup leaves below the screen; collected within 11 pixels, it fills the charge to
        // 256 with no burst running yet.
        if (itemY > 320) {
            chargePickupActive = false;
            return;
        }
        if (Math.abs(itemX - px) < 11 && Math.abs(itemY - py) < 11) {
            chargePickupActive = false;
            starCharge = 256;
            starTimer = 0;
        }
    }

    /** Launch the homing shot periodically and steer it toward its target. */
    private void updateHoming(int camX, int camY, int limit) {
        // The timer stops during the quit confirmation.
        if (!quitConfirm) {
            homingTimer++;
        }
        if (!homingActive) {
            // Launch from 9 pixels right of the ship, going up 5 pixels per frame with sideways 4
            // - nextRandom(8), toward findTargetEnemy's choice.
            if (homingTimer > 40) {
                homingActive = true;
                missileX = (playerX >> 8) + 9 + tileMap.getCameraX();
                missileY = playerY - 4;
                homingVy = -5;
                homingVx = 4 - nextRandom(8);
                homingTimer = 0;
                homingTarget = findTargetEnemy();
                homingTurn = 230;
            }
            return;
        }
        // A shot that has not hit after 50 frames ends and the idle count starts again.
        if (homingTimer > 50) {
            homingActive = false;
            homingTimer = 0;
            return;
        }
        int hx = missileX + 4 - camX;
        int hy = missileY;
        if (quitConfirm) {
            return;
        }
        // Steer only toward a live, active target inside the processed range; otherwise pick a new
        // target and keep the current velocity.
        if (homingTarget < limit && !enemyDead[homingTarget] && enemyState[homingTarget] != -1) {
            if ((homingTimer & 1) == 1) {
                byte type = enemyType[homingTarget];
                short kind = enemyKind[type];
                // Aim at the target's centre using its hit-box size.
                int ty = enemyY[homingTarget] + (enemyPixelY[homingTarget] >> 4) + (enemyHeight[homingTarget] >> 1);
                if (kind >= 20) {
                    ty -= camY;
                }
                int tx = enemyX[homingTarget] + (enemyPixelX[homingTarget] >> 4) - camX + (enemyWidth[homingTarget] >> 1);
                int dx = tx - hx;
                int dy = ty - hy;
                int dist = (int) Math.sqrt(dx * dx + dy * dy);
                // The desired velocity is about 11 pixels per frame: factor 2815 / distance, then
                // times the delta >> 8. For dx 60 and dy -80 the distance is 100 and the factor
                // 28, giving (6, -9).
                if (dist != 0) {
                    dist = 2815 / dist;
                }
                int vx = dx * dist >> 8;
                int vy = dy * dist >> 8;
                // Blend the velocity toward the target direction
                homingVx = homingVx * homingTurn + vx * (256 - homingTurn) >> 8;
                homingVy = homingVy * homingTurn + vy * (256 - homingTurn) >> 8;
            }
            // Each frame the old velocity keeps 4/256 less weight, from 230 down to 120, so the
            // shot turns harder over time. With weight 230, old -5 and target -9 blend to -6.
            homingTurn -= 4;
            if (homingTurn < 120) {
                homingTurn = 120;
            }
            // A trail puff is left only while steering.
            spawnTrail(missileX - camX, missileY);
        } else {
            homingTarget = findTargetEnemy();
        }
        missileX += homingVx;
        missileY += homingVy;
    }

    /** Draw the falling homing weapon pickup and check its collection. */
    private void drawHomingPickup(Graphics g, int px, int camX, int camY, int py) {
        int mx = missileX - camX;
        int my = missileY - camY;
        drawSprite(atlasImage, g, 305, missileFrame, mx, my);
        missileFrame++;
        if (missileFrame >= 8) missileFrame = 0;

        if (my > 320) {
            homingPickupActive = false;
            return;
        }

        // Collected within 14 pixels; the first shot follows 41 frames later.
        if (Math.abs(mx - px) < 14 && Math.abs(my - py) < 14) {
            homingPickupActive = false;
            homingOwned = true;
            homingTimer = 0;
        }
    }

    /** Draw the health pickups and check their collection. */
    private void drawHealthPickups(Graphics g, int px, int camX, int camY, int py) {
        for (int j1 = 0; j1 < 4; j1++) {
            if (healthActive[j1]) {
                int tx = healthX[j1] - camX;
                int ty = healthY[j1] - camY;
                drawSprite(atlas3Image, g, 402, healthFrame[j1], tx, ty);
                healthFrame[j1] = healthFrame[j1] + 1;
                if (healthFrame[j1] >= 3) healthFrame[j1] = 0;

                if (ty > 320) {
                    healthActive[j1] = false;
                    continue;
                }
                // Collected within 12 pixels, restoring 3 hit points up to maxHp.
                if (Math.abs(tx - px) < 12 && Math.abs(ty - py) < 12) {
                    healthActive[j1] = false;
                    playerHp += 3;
                    if (playerHp >= maxHp) playerHp = maxHp;
                }
            }
        }
    }

    /** Draw the gems and check their collection. */
    private void drawGems(Graphics g, int px, int camX, int camY, int py) {
        for (int j1 = 0; j1 < 8; j1++) {
            if (gemFrame[j1] != -1) {
                int gx = gemX[j1] - camX;
                int gy = gemY[j1] - camY;
                drawSprite(atlasImage, g, 1555, gemFrame[j1], gx, gy);
                gemFrame[j1]++;
                if (gemFrame[j1] > 2) gemFrame[j1] = 0;

                if (gy > 320) {
                    gemFrame[j1] = -1;
                    continue;
                }
                // Collected within 14 pixels, measured 2 pixels beyond the centre point; each
                // counts 50 at the level end.
                if (Math.abs(gx - px - 2) < 14 && Math.abs(gy - py - 2) < 14) {
                    gemFrame[j1] = -1;
                    gemsCollected++;
                }
            }
        }
    }

    // --- Pause ---

    private void drawPause(Graphics g) {
        // The panel opens 5 pixels each way per frame, redrawing the map behind it while opening;
        // fadeDone is set once it would exceed 160, at tick 33.
        int h = actionTick * 5;
        if (h > 160) {
            h = 160;
            fadeDone = true;
        } else {
            tileMap.draw(g);
            fadeDone = false;
        }
        g.setClip(0, 160 - h, 240, h << 1);
        g.setColor(0x42C69);
        g.fillRect(0, 160 - h, 240, h << 1);
        g.setClip(0, 0, 240, 320);
        menuLabels[0] = strings[72];
        if (musicOn) {
            menuLabels[1] = strings[20];
        } else {
            menuLabels[1] = strings[21];
        }
        menuLabels[2] = strings[73];
        int y = 148;
        for (int li = 0; li < 3; li++) {
            int x = (240 - font.stringWidth(menuLabels[li])) >> 1;
            // The selected entry blinks, hidden on 2 of every 4 frames.
            if (li != menuIndex || (actionTick & 3) <= 1) {
                font.drawString(x, y, menuLabels[li], g);
            }
            y += 8;
        }
        font.drawString(5, 310, strings[74], g);
        font.drawString(235 - font.stringWidth(strings[75]), 310, strings[75], g);
    }

    // --- Game Over ---

    private void drawGameOver(Graphics g) {
        // The same opening panel as pause; the message appears after 30 frames.
        int vh = actionTick * 5;
        if (vh > 160) {
            vh = 160;
        }
        g.setClip(0, 160 - vh, 240, vh << 1);
        g.setColor(0x42C69);
        g.fillRect(0, 160 - vh, 240, vh << 1);
        if (actionTick > 30) {
            font.drawString((240 - font.stringWidth(strings[48])) >> 1, 155, strings[48], g);
        }
    }

    // --- Help Screen ---

    private void drawHelp(Graphics g) {
        if (helpPage == 0) {
            fontBig.drawString(26, 20, strings[23], g);

            font.drawString(116, 85, strings[56], g);
            // Page 0 animates six icons with bulletType slots 0-5 as frame counters; their wrap
            // values match the frame counts used during play.
            drawSprite(menuImage, g, 1555, bulletType[0], 79, 85);
            bulletType[0]++;
            if (bulletType[0] > 2) bulletType[0] = 0;

            font.drawString(116, 115, strings[57], g);
            drawSprite(atlasImage, g, 2495, bulletType[1], 71, 112);
            bulletType[1] = (bulletType[1] + 1) & 7;

            font.drawString(116, 145, strings[58], g);
            drawSprite(atlasImage, g, 2398, bulletType[2], 71, 142);
            bulletType[2] = (bulletType[2] + 1) & 7;

            font.drawString(116, 175, strings[68], g);
            drawSprite(atlasImage, g, 305, bulletType[3], 72, 170);
            bulletType[3]++;
            if (bulletType[3] >= 8) bulletType[3] = 0;

            font.drawString(116, 205, strings[69], g);
            drawSprite(atlas3Image, g, 111, bulletType[4], 73, 201);
            bulletType[4]++;
            if (bulletType[4] >= 8) bulletType[4] = 0;

            font.drawString(116, 235, strings[59], g);
            drawSprite(atlas3Image, g, 402, bulletType[5], 78, 233);
            bulletType[5]++;
            if (bulletType[5] >= 3) bulletType[5] = 0;
        } else {
            // Page 1 shows five centred lines, 16 pixels apart.
            fontBig.drawString(26, 20, strings[76], g);
            int y = 120;
            y -= 8;
            for (int li = 0; li < 5; li++) {
                font.drawString((240 - font.stringWidth(strings[77 + li])) >> 1, y, strings[77 + li], g);
                y += 16;
            }
        }
        font.drawString(5, 310, strings[38], g);
    }

    private void drawAbout(Graphics g) {
        // Seven centred lines from Y 96, 16 pixels apart.
        int y = 104;
        y -= 8;
        for (int li = 0; li < 7; li++) {
            font.drawString((240 - font.stringWidth(strings[60 + li])) >> 1, y, strings[60 + li], g);
            y += 16;
        }
        font.drawString(235 - font.stringWidth(strings[51]), 310, strings[51], g);
    }

    // --- Score table ---

    private void drawHighScores(Graphics g) {
        // actionTick advances here to drive the blink of the selected difficulty label.
        actionTick++;
        drawText(g, strings[19], 26, 20);
        scoreTables[difficulty].drawTable(font, g, 100, 20);
        font.drawString(235 - font.stringWidth(strings[51]), 310, strings[51], g);
        if (difficulty != 0 || (actionTick & 3) <= 1) {
            font.drawString(52, 89, strings[24], g);
        }
        if (difficulty != 1 || (actionTick & 3) <= 1) {
            font.drawString(100, 89, strings[25], g);
        }
        if (difficulty != 2 || (actionTick & 3) <= 1) {
            font.drawString(160, 89, strings[26], g);
        }
    }

    // --- Ship select ---

    private void drawShipSelect(Graphics g) {
        drawText(g, strings[52], 26, 20);
        int y = 109;
        for (int li = 0; li < 3; li++) {
            // The selected row blinks; each row sits 42 pixels below the previous one.
            if (li == shipType) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x7f7f7f);
            }
            if (shipType != li || (actionTick & 3) <= 1) {
                font.drawString(78, y, strings[53] + strings[32 + li], g);
                font.drawString(76, y + 10, strings[54] + strings[35 + li], g);
            }
            y += 42;
        }

        font.drawString(3, 310, strings[38], g);
        font.drawString(235 - font.stringWidth(strings[51]), 310, strings[51], g);

        // Preview of the selected ship
        if (shipType == 0) {
            // The preview uses the same sprite offsets as updateShipSelect and sits beside the
            // selected row.
            drawSprite(shipImage, g, 74, 1, 31, 108);
        }
        if (shipType == 1) {
            drawSprite(shipImage, g, 0, 1, 31, 150);
        }
        if (shipType == 2) {
            drawSprite(shipImage, g, 37, 1, 31, 192);
        }
    }

    // --- Difficulty select ---

    private void drawDifficultySelect(Graphics g) {
        drawText(g, strings[50], 26, 20);
        int y = 93;
        for (int li = 0; li < 3; li++) {
            if (li != difficulty || (actionTick & 3) <= 1) {
                fontBig.drawString(31, y, strings[24 + li], g);
            }
            font.drawString(31, y + 12 + 8, strings[27 + li], g);
            // Easy and hard have an extra description line; rows advance 53 pixels, and 43 after
            // the middle one.
            if (li == 0) {
                font.drawString(31, y + 22 + 8, strings[30], g);
            }
            if (li == 2) {
                font.drawString(31, y + 22 + 8, strings[31], g);
            }
            if (li == 1) {
                y += 35 + 8;
            } else {
                y += 45 + 8;
            }
        }
        font.drawString(3, 310, strings[38], g);
        font.drawString(235 - font.stringWidth(strings[51]), 310, strings[51], g);
    }

    // --- Main Menu ---

    private void drawMainMenu(Graphics g) {
        g.drawImage(menuImage, 24, 26, 0);

        int menuY = 135;
        // Exit confirmation
        if (exitConfirm) {
            // The exit question is centred, placed halfway between the title image height and 312.
            font.drawString((240 - font.stringWidth(strings[39])) >> 1, (312 + menuImage.getHeight()) >> 1, strings[39], g);
            font.drawString(5, 310, strings[40], g);
            font.drawString(225, 310, strings[41], g);
            return;
        }

        // Menu items; the music entry shows "on" or "off" and the selection blinks
        int ti = 0;
        // ti skips one string around entry 2, so it shows string 20 or 21 by music state while
        // entries 3 and 4 keep strings 22 and 23; entry 5 uses string 49.
        for (int li = 0; li < 6; li++) {
            if (li == 2 && !musicOn) {
                ti++;
            }
            if (li != menuIndex || (actionTick & 3) <= 1) {
                if (li < 5) {
                    fontBig.drawString(31, menuY, strings[18 + ti], g);
                } else {
                    fontBig.drawString(31, menuY, strings[49], g);
                }
            }
            if (li == 2 && musicOn) {
                ti++;
            }
            menuY += 17;
            ti++;
        }
        int w = (getWidth() - font.stringWidth(strings[70])) >> 1;
        int h = getHeight() - (font.lineHeight << 1);
        font.drawString(w, h, strings[70], g);
        font.drawString(3, 310, strings[38], g);
    }

    // --- Ending ---

    private void drawEnding(Graphics g) {
        // The picture is revealed from the top, 10 pixels per frame; text lines appear at ticks
        // 20, 30 and 40, the last two only on easy and normal, each with its own lines.
        int vh = actionTick * 10;
        if (vh > 320) {
            vh = 320;
        }
        g.setClip(0, 0, 240, vh);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(menuImage, 8, 10, 0);
        if (actionTick > 20) {
            font.drawString(5, 172, strings[43], g);
        }
        if (difficulty == 0) {
            if (actionTick > 30) {
                font.drawString(5, 184, strings[44], g);
            }
            if (actionTick > 40) {
                font.drawString(5, 196, strings[45], g);
            }
        } else if (difficulty == 1) {
            if (actionTick > 30) {
                font.drawString(5, 184, strings[46], g);
            }
            if (actionTick > 40) {
                font.drawString(5, 196, strings[47], g);
            }
        }
    }

    // --- Title screen ---

    private void drawTitle(Graphics g) {
        // The logo is centred on a white screen.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) >> 1, (320 - backgroundImage.getHeight()) >> 1, 0);
    }

    // --- Results ---

    private void drawResults(Graphics g) {
        int vh = actionTick * 5;
        if (vh > 160) {
            vh = 160;
        }

        g.setClip(0, 160 - vh, 240, vh << 1);
        g.setColor(0x42C69);
        g.fillRect(0, 160 - vh, 240, vh << 1);

        // The same pass test as updateResults, so the two must stay in agreement.
        int s1 = 100 * hitCount / totalHitPoints;
        int result = 0;
        if (difficulty == 0 && s1 >= 50) {
            result = 1;
        }
        if (difficulty == 1 && s1 >= 65) {
            result = 1;
        }
        if (difficulty == 2 && s1 >= 80) {
            result = 1;
        }

        if (level >= 5) {
            result = 1;
        }

        // Lines appear one by one, every 5 frames from tick 15.
        if (actionTick > 15) {
            if (result == 1) {
                font.drawString(120 - (font.stringWidth(strings[0]) >> 1), 85, strings[0], g);
            } else {
                font.drawString(120 - (font.stringWidth(strings[1]) >> 1), 85, strings[1], g);
            }
        }
        if (actionTick > 20) {
            font.drawString(120 - (font.stringWidth(strings[2]) >> 1), 104, strings[2], g);
        }
        String bs = Integer.toString(gemsCollected) + " " + strings[42] + " "
                + Integer.toString(gemsDropped);
        if (actionTick > 25) {
            font.drawString(120 - (font.stringWidth(bs) >> 1), 116, bs, g);
        }
        // Gem bonus line: 12 gems give 600.
        bs = Integer.toString(gemsCollected) + " X 50 = " + Integer.toString(gemsCollected * 50);
        if (actionTick > 30) {
            font.drawString(120 - (font.stringWidth(bs) >> 1), 128, bs, g);
        }
        if (actionTick > 35) {
            font.drawString(120 - (font.stringWidth(strings[3]) >> 1), 140, strings[3], g);
        }
        if (actionTick > 40) {
            int percent = 100 * hitCount / totalHitPoints;
            if (percent > 100) {
                percent = 100;
            }
            percentText = "%" + Integer.toString(percent);
            font.drawString(120 - (font.stringWidth(percentText) >> 1), 152, percentText, g);
        }
        // Hit bonus line: 40 hits give 4000.
        bs = Integer.toString(hitCount) + " X 100 = " + Integer.toString(100 * hitCount);
        if (actionTick > 45) {
            font.drawString(120 - (font.stringWidth(bs) >> 1), 164, bs, g);
        }
        if (actionTick > 50) {
            font.drawString(120 - (font.stringWidth(strings[4]) >> 1), 176, strings[4], g);
        }
        // The score already includes both bonuses, added when the level ended.
        bs = Integer.toString(score);
        if (actionTick > 55) {
            font.drawString(120 - (font.stringWidth(bs) >> 1), 188, bs, g);
        }
    }
}
