package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile map of a level. The camera starts at the bottom of the map and scrolls up; it
 * also moves sideways within the map.
 */
public final class TileMap {

    /** Tileset, tiles numbered row by row. */
    public Image image;

    private int tileWidth;
    private int tileHeight;
    private int viewColumns;
    private int viewRows;
    private int mapColumns;
    private int mapRows;
    private int sideStep;
    private int scrollStep;
    private byte[] tiles;
    private int cameraX;
    private int cameraY;

    /** sideStep is the sideways scroll and scrollStep the upward scroll, in pixels per call. */
    public TileMap(GameScreen2 owner, int tileWidth, int tileHeight, int viewColumns, int viewRows,
                   int mapColumns, int mapRows, int sideStep, int scrollStep) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.viewColumns = viewColumns;
        this.viewRows = viewRows;
        this.mapColumns = mapColumns;
        this.mapRows = mapRows;
        this.sideStep = sideStep;
        this.scrollStep = scrollStep;
    }

    /** One tile index byte per cell, row by row. */
    public void loadMap(DataReader dr) {
        // The map needs mapColumns * mapRows bytes in the reader, read in this order.
        tiles = new byte[mapColumns * mapRows];
        for (int i = 0; i < tiles.length; i++) {
            // Tiles are stored as signed bytes. draw masks them with 0xff, so indices run from 0
            // to 255.
            tiles[i] = (byte) dr.readByte();
        }
    }

    /** Camera at the bottom of the map, centred sideways. */
    public void init() {
        // Example: 44 map rows, 40 view rows and 8-pixel tiles put the camera at y 32.
        cameraY = (mapRows - viewRows) * tileHeight;
        // Example: 36 map columns and 30 view columns give a maximum of 48, so the camera starts
        // at x 24.
        cameraX = maxCameraX() >> 1;
    }

    private int maxCameraX() {
        return (mapColumns - viewColumns) * tileWidth;
    }

    public void scroll() {
        cameraY -= scrollStep;
        // The last step up may be shorter than scrollStep, so the camera stops exactly at the top.
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    public boolean canScrollLeft() {
        return cameraX > 0;
    }

    public boolean canScrollRight() {
        return cameraX < maxCameraX();
    }

    public void scrollLeft() {
        // Clamping lets the last step be shorter than sideStep, so both edges are reached exactly.
        cameraX -= sideStep;
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    public void scrollRight() {
        cameraX += sideStep;
        if (cameraX > maxCameraX()) {
            cameraX = maxCameraX();
        }
    }

    public int getCameraX() {
        return cameraX;
    }

    public int getCameraY() {
        return cameraY;
    }

    /** Draws the tiles that the view shows. */
    public void draw(Graphics g) {
        // The clip keeps partly shown edge tiles from drawing outside the view.
        g.setClip(0, 0, viewColumns * tileWidth, viewRows * tileHeight);
        int tilesetColumns = image.getWidth() / tileWidth;
        // The extra row covers a partly shown tile when cameraY is not a multiple of tileHeight.
        // min keeps the row inside the map; lastColumn works the same way.
        int lastRow = Math.min(mapRows, (cameraY + viewRows * tileHeight) / tileHeight + 1);
        int lastColumn = Math.min(mapColumns, (cameraX + viewColumns * tileWidth) / tileWidth + 1);
        for (int row = cameraY / tileHeight; row < lastRow; row++) {
            for (int column = cameraX / tileWidth; column < lastColumn; column++) {
                int n = tiles[row * mapColumns + column] & 0xff;
                // Tile n sits at column n % tilesetColumns, row n / tilesetColumns of the tileset.
                // For example, with 10 columns, tile 23 is at column 3, row 2.
                g.drawRegion(image, (n % tilesetColumns) * tileWidth, (n / tilesetColumns) * tileHeight,
                        tileWidth, tileHeight, 0, column * tileWidth - cameraX, row * tileHeight - cameraY, 0);
            }
        }
    }
}
