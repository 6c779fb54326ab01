/*
 * Keeps a view-sized off-screen image as a wrap-around buffer, where map pixel (x, y) lives at (x
 * mod width, y mod height), so that scrolling only needs newly exposed strips redrawn.
 * drawCentered fills the whole view around a point, drawEdges fills only the strips uncovered when
 * that point moves, and drawClipped redraws a world rectangle limited to the view. All three pass
 * through fillTiles, which draws each tile into the buffer and repeats any part that crosses a
 * buffer edge. drawWrapped then copies the buffer to the screen in four clipped pieces centred on
 * the same point. Per-tile drawing reads GameState's tile ids, flags and visibility to choose
 * between the real tile, a replacement tile or tile 92.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileWrapRenderer {
    /**
     * Width and height of both the buffer and the visible area in pixels; every world coordinate
     * is reduced modulo these when placed in the buffer.
     */
    private int width;
    private int height;
    /**
     * Half the view size, used to turn a centre point into the view's left and top edges; with an
     * odd width the view spans halfWidth*2 pixels, one less than width.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * Tile size in pixels; fillTiles divides world coordinates by it to find tile columns and
     * rows.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Map size in tiles; mapColumns is the row stride into GameState.tileIds, and both bound the
     * tile ranges in fillTiles.
     */
    private int mapColumns;
    private int mapRows;
    /**
     * The wrap-around image; it is written only through bufferGraphics in fillTiles and read only
     * by drawWrapped.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Read and cleared by drawCell; while it is true, the mirrored overlay tiles skip their draw
     * of the real tile underneath. It is static, so all instances share it.
     */
    public static boolean pending;

    public TileWrapRenderer(int width, int height, int tileWidth, int tileHeight, int mapWidthTiles, int mapHeightTiles) {
        this.width = width;
        this.height = height;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        mapColumns = mapWidthTiles;
        mapRows = mapHeightTiles;
        // Cleared here so the first drawCell after construction draws mirrored tiles in full.
        pending = false;
        // A mutable image of exactly the view size; its Graphics is kept so that fillTiles does
        // not fetch one on every call.
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
    }

    // Draws the wrap-around buffer as four quadrants so the camera position appears contiguous.
    public final void drawWrapped(Graphics g, int renderX, int renderY, int offsetX, int offsetY) {
        if (bufferGraphics == null) return;
        // The caller's clip is saved because every piece below replaces it with setClip, and it is
        // put back at the end.
        int clipX = g.getClipX(); int clipY = g.getClipY();
        int clipW = g.getClipWidth(); int clipH = g.getClipHeight();
        // camX, camY is the view centre inside the buffer; camL, camT, camR and camB are where the
        // view's edges fall in buffer coordinates, and a value below 0 or past width or height
        // means that edge wraps past a side of the buffer.
        int camX = renderX % width;
        int camY = renderY % height;
        int camL = camX - halfWidth; int camT = camY - halfHeight;
        int camR = camX + halfWidth; int camB = camY + halfHeight;
        // Example with width 176 and height 208: centre (50, 60) gives camL -38 and camT -44, so
        // buffer column 0 lands on screen x 38 and row 0 on screen y 44. The other three pieces
        // fill the 38-pixel left strip and the 44-pixel top strip from the buffer's far side,
        // drawn at x -138 and y -164.
        if (camL <= 0 && camT <= 0) {
            g.setClip(-camL + offsetX, -camT + offsetY, width + camL, height + camT);
            g.drawImage(buffer, -camL + offsetX, -camT + offsetY, 0);
            g.setClip(offsetX, -camT + offsetY, -camL, height + camT);
            g.drawImage(buffer, -width - camL + offsetX, -camT + offsetY, 0);
            g.setClip(offsetX, offsetY, -camL, -camT);
            g.drawImage(buffer, -width - camL + offsetX, -height - camT + offsetY, 0);
            g.setClip(-camL + offsetX, offsetY, width + camL, -camT);
            g.drawImage(buffer, -camL + offsetX, -height - camT + offsetY, 0);
        } else if (camL <= 0 && camB >= height) {
            int overhangB = camB - height;
            g.setClip(-camL + offsetX, offsetY, width + camL, height - overhangB);
            g.drawImage(buffer, -camL + offsetX, -overhangB + offsetY, 0);
            g.setClip(offsetX, offsetY, -camL, height - overhangB);
            g.drawImage(buffer, -width - camL + offsetX, -overhangB + offsetY, 0);
            g.setClip(offsetX, height - overhangB + offsetY, -camL, overhangB);
            g.drawImage(buffer, -width - camL + offsetX, height - overhangB + offsetY, 0);
            g.setClip(-camL + offsetX, height - overhangB + offsetY, width + camL, overhangB);
            g.drawImage(buffer, -camL + offsetX, height - overhangB + offsetY, 0);
        } else if (camR >= width && camT <= 0) {
            int overhangR = camR - width;
            g.setClip(offsetX, -camT + offsetY, width - overhangR, height + camT);
            g.drawImage(buffer, -overhangR + offsetX, -camT + offsetY, 0);
            g.setClip(width - overhangR + offsetX, -camT + offsetY, overhangR, height + camT);
            g.drawImage(buffer, width - overhangR + offsetX, -camT + offsetY, 0);
            g.setClip(width - overhangR + offsetX, offsetY, overhangR, -camT);
            g.drawImage(buffer, width - overhangR + offsetX, -height - camT + offsetY, 0);
            g.setClip(offsetX, offsetY, width - overhangR, -camT);
            g.drawImage(buffer, -overhangR + offsetX, -height - camT + offsetY, 0);
        } else {
            int overhangR = camR - width;
            int overhangB = camB - height;
            g.setClip(offsetX, offsetY, width - overhangR, height - overhangB);
            g.drawImage(buffer, -overhangR + offsetX, -overhangB + offsetY, 0);
            g.setClip(width - overhangR + offsetX, offsetY, overhangR, height - overhangB);
            g.drawImage(buffer, width - overhangR + offsetX, -overhangB + offsetY, 0);
            g.setClip(width - overhangR + offsetX, height - overhangB + offsetY, overhangR, overhangB);
            g.drawImage(buffer, width - overhangR + offsetX, height - overhangB + offsetY, 0);
            g.setClip(offsetX, height - overhangB + offsetY, width - overhangR, overhangB);
            g.drawImage(buffer, -overhangR + offsetX, height - overhangB + offsetY, 0);
        }
        // Restores the saved clip so the caller's later drawing is not limited to the last piece.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Intersects the inclusive world rectangle cl..cr by ct..cb with the view centred on (mapX,
     * mapY) and redraws only that overlap into the buffer. For example, with halfWidth 88 and mapX
     * 200 the view spans x 112..287, so cl 100 and cr 130 become 112..130.
     */
    public final void drawClipped(int cl, int ct, int cr, int cb, int mapX, int mapY) {
        int l = mapX - halfWidth; int r = mapX + halfWidth - 1;
        int t = mapY - halfHeight; int b = mapY + halfHeight - 1;
        // All bounds are inclusive, so rectangles touching at a single pixel still count as
        // overlapping.
        if (cl > r || ct > b || cr < l || cb < t) {
            return;
        }
        if (cl < l) { cl = l; }
        if (ct < t) { ct = t; }
        if (cr > r) { cr = r; }
        if (cb > b) { cb = b; }
        fillTiles(cl, ct, cr, cb);
    }

    // Redraws the given world rectangle into the wrap-around buffer, repeating tiles that cross its edges.
    public final void fillTiles(int cl, int ct, int cr, int cb) {
        Graphics bg = bufferGraphics;
        // The inclusive pixel bounds become an inclusive range of tile columns and rows; with
        // tileWidth 16, cl 40 and cr 70 give columns 2 to 4.
        int firstColumn = cl / tileWidth;
        int firstRow = ct / tileHeight;
        int lastColumn = cr / tileWidth;
        int lastRow = cb / tileHeight;
        // Clamping to the map's tile range lets the rectangle extend past the map edges without
        // indexing outside tileIds. Plain division truncates toward zero, so a coordinate from -1
        // to -(tileWidth-1) already gives tile 0.
        if (firstColumn < 0) { firstColumn = 0; }
        if (lastColumn >= mapColumns) { lastColumn = mapColumns - 1; }
        if (firstRow < 0) { firstRow = 0; }
        if (lastRow >= mapRows) { lastRow = mapRows - 1; }
        // If the rectangle lies wholly right of or below the map, the clamped range is empty and
        // the loops draw nothing.
        for (int row = firstRow; row <= lastRow; row++) {
            // clipY..clipY2 is the part of this tile row, in tile-local pixels, that the rectangle
            // covers; clipY2 is exclusive, hence the +1 on the inclusive cb.
            int clipY = ct - row * tileHeight;
            if (clipY < 0) { clipY = 0; }
            int clipY2 = cb - row * tileHeight + 1;
            if (clipY2 > tileHeight) { clipY2 = tileHeight; }
            int clipH = clipY2 - clipY;
            // Adding height before the modulo keeps the operand non-negative. tileScreenY is where
            // the tile's top edge sits in the buffer, and offY, where its covered part starts, may
            // reach past height when a tile straddles the bottom edge.
            int rowWorldY = row * tileHeight + height;
            int tileScreenY = rowWorldY % height;
            int offY = clipY + tileScreenY;
            for (int col = firstColumn; col <= lastColumn; col++) {
                // Row-major index into GameState.tileIds using mapColumns; the same index goes to
                // drawTile for its visibility lookup.
                int tileIndex = row * mapColumns + col;
                short tile = GameState.tileIds[tileIndex];
                int clipX = cl - col * tileWidth;
                if (clipX < 0) { clipX = 0; }
                int clipX2 = cr - col * tileWidth + 1;
                if (clipX2 > tileWidth) { clipX2 = tileWidth; }
                int clipW = clipX2 - clipX;
                // Same placement horizontally. With width 176 and tileWidth 24, column 7 starts at
                // buffer x 168, so a full tile covers 168..191 and its last 16 pixels must also
                // appear at x 0..15.
                int colWorldX = col * tileWidth + width;
                int tileScreenX = colWorldX % width;
                int offX = clipX + tileScreenX;
                // The clip confines the draw to the requested part of the tile, leaving buffer
                // pixels outside the rectangle untouched.
                bg.setClip(offX, offY, clipW, clipH);
                drawTile(tileScreenX, tileScreenY, tile, bg, tileIndex);
                // wraps counts how many buffer edges the drawn part crosses; when it crosses both,
                // the piece past both edges needs a third copy in the buffer's top-left corner.
                int wraps = 0;
                // Continuing the example, offX 168 plus clipW 24 is 192, so the clip becomes x 0
                // with width 16 and the tile is drawn again at 168 - 176 = -8. When offX is
                // already past width, the whole part lies beyond the edge and is shifted back by
                // width unchanged.
                if (offX + clipW >= width) {
                    if (offX < width) {
                        bg.setClip(0, offY, offX + clipW - width, clipH);
                    } else {
                        bg.setClip(offX - width, offY, clipW, clipH);
                    }
                    drawTile(tileScreenX - width, tileScreenY, tile, bg, tileIndex);
                    wraps++;
                }
                // Same test for the bottom edge: the overflowing rows are repeated at the buffer's
                // top by drawing the tile height pixels higher.
                if (offY + clipH >= height) {
                    if (offY < height) {
                        bg.setClip(offX, 0, clipW, offY + clipH - height);
                    } else {
                        bg.setClip(offX, offY - height, clipW, clipH);
                    }
                    drawTile(tileScreenX, tileScreenY - height, tile, bg, tileIndex);
                    wraps++;
                }
                if (wraps == 2) {
                    int cornerX; int cornerWidth;
                    // The corner clip combines the horizontal overflow from the first test with
                    // the vertical overflow from the second, so only the piece past both edges is
                    // redrawn.
                    if (offX < width) { cornerX = 0; cornerWidth = offX + clipW - width; } else { cornerX = offX - width; cornerWidth = clipW; }
                    int cornerY; int cornerHeight;
                    if (offY < height) { cornerY = 0; cornerHeight = offY + clipH - height; } else { cornerY = offY - height; cornerHeight = clipH; }
                    bg.setClip(cornerX, cornerY, cornerWidth, cornerHeight);
                    drawTile(tileScreenX - width, tileScreenY - height, tile, bg, tileIndex);
                }
            }
        }
    }

    /**
     * Redraws the whole view centred on the given world point into the buffer. drawEdges only adds
     * strips, so this call is what fills the buffer when its contents do not yet match the view.
     * The rectangle covers 2*(width>>1) columns by 2*(height>>1) rows.
     */
    public final void drawCentered(int playerX, int playerY) {
        fillTiles(playerX - (width >> 1), playerY - (height >> 1),
                playerX + (width >> 1) - 1, playerY + (height >> 1) - 1);
    }

    /**
     * After the centre moves from (prevX, prevY) to (curX, curY), redraws only the strips newly
     * exposed on the sides it moved towards and leaves an unchanged axis alone. Moving right from
     * x 100 to 104 with halfWidth 88 redraws x 188..191 over the current height. Both strips span
     * the current view, so a diagonal move redraws their shared corner twice.
     */
    public final void drawEdges(int prevX, int prevY, int curX, int curY) {
        int minY = curY - halfHeight;
        int maxY = curY + halfHeight - 1;
        if (curX < prevX) {
            fillTiles(curX - halfWidth, minY, prevX - halfWidth - 1, maxY);
        } else if (curX > prevX) {
            fillTiles(prevX + halfWidth, minY, curX + halfWidth - 1, maxY);
        }
        int minX = curX - halfWidth;
        int maxX = curX + halfWidth - 1;
        if (curY < prevY) {
            fillTiles(minX, curY - halfHeight, maxX, prevY - halfHeight - 1);
        } else if (curY > prevY) {
            fillTiles(minX, prevY + halfHeight, maxX, curY + halfHeight - 1);
        }
    }

    /**
     * Decides how one tile looks given lighting and visibility; tileIndex is its map cell, used
     * for GameState.visibleCells and to find the cell one row above. The cases run in order and
     * each returns, so the first match wins.
     */
    private void drawTile(int screenX, int screenY, int tile, Graphics g, int tileIndex) {
        // Outdoors, tiles whose flag bit 2 is set, on the tile itself or on a composite's
        // overlay, go straight to drawCell and skip the fog logic below.
        if (!GameState.indoors && ((GameState.tileFlags[tile] & 2) != 0 || tile >= GameState.compositeTileBase && (GameState.tileFlags[GameState.getTopTileOf(tile)] & 2) != 0)) {
            drawCell(screenX, screenY, tile, g);
            return;
        }
        // From here on, a flag-2 tile can only be indoors, since the first test returned for every
        // flag-2 tile outdoors.
        boolean revealed = GameState.visibleCells[tileIndex];
        // An unrevealed tile with flag bit 2 is fully drawn only when inDoorway is set; otherwise
        // it shows the fallback tile.
        if (!revealed && ((GameState.tileFlags[tile] & 2) != 0 || tile >= GameState.compositeTileBase && (GameState.tileFlags[GameState.getTopTileOf(tile)] & 2) != 0)) {
            if (GameState.inDoorway) {
                drawCell(screenX, screenY, tile, g);
            } else {
                drawFallback(screenX, screenY, tile, g);
            }
            return;
        }
        // When inDoorway is set, drawSpecial is skipped, so a composite always gets its base and
        // overlay drawn.
        if (GameState.inDoorway || !GameState.indoors || GameState.indoors && GameState.visibleCells[tileIndex]) {
            // drew is true only when drawSpecial has already painted tile 92 in place of the base
            // layer; the overlay is still drawn over it.
            boolean drew = false;
            if (!GameState.inDoorway) {
                drew = drawSpecial(screenX, screenY, tile, g);
            }
            if (tile >= GameState.compositeTileBase) {
                if (!drew) {
                    Resources.drawImageTile(screenX, screenY, GameState.getBaseTileOf(tile), g);
                }
                Resources.drawImageTile(screenX, screenY, GameState.getTopTileOf(tile), g);
            } else {
                Resources.drawImageTile(screenX, screenY, tile, g);
            }
            return;
        }
        // Hidden tile: show its base layer only when the tile one row above is revealed.
        if (tileIndex - GameState.mapWidth >= 0 && GameState.visibleCells[tileIndex - GameState.mapWidth]) {
            // The first test skips cells in the top row, which have no row above. If the tile
            // above has flag 0x10 set, this cell stays hidden and falls through to tile 92.
            if ((GameState.tileFlags[GameState.getTileAt(tileIndex - GameState.mapWidth)] & 0x10) == 0)
            {
                if (tile >= GameState.compositeTileBase) {
                    Resources.drawImageTile(screenX, screenY, GameState.getBaseTileOf(tile), g);
                } else {
                    Resources.drawImageTile(screenX, screenY, tile, g);
                }
                return;
            }
        }
        drawFallback(screenX, screenY, tile, g);
    }

    /**
     * Draws image tile 92 at the given position regardless of the tile argument.
     */
    private static void drawFallback(int screenX, int screenY, int tile, Graphics g) {
        Resources.drawImageTile(screenX, screenY, 92, g);
    }

    /**
     * For a composite whose overlay id is 93, 94, 108 or 166, paints tile 92 in place of its base
     * layer and returns true, so drawTile then draws only the overlay on top. Any other tile draws
     * nothing and returns false. The same four overlays are the mirrored ones in drawCell.
     */
    private static boolean drawSpecial(int screenX, int screenY, int tile, Graphics g) {
        boolean special = false;
        if (tile >= GameState.compositeTileBase) {
            int overlay = GameState.getTopTileOf(tile);
            if (overlay == 93) { special = true; }
            else if (overlay == 94) { special = true; }
            else if (overlay == 108) { special = true; }
            else if (overlay == 166) { special = true; }
            if (special) { drawFallback(screenX, screenY, tile, g); return true; }
        }
        return false;
    }

    /**
     * Picks a replacement tile id into spritePriority and draws that id instead, with 6 when no
     * case matches. For a composite it tries the offset from compositeTileBase first, then the
     * overlay id, then the base id. For example, compositeTileBase + 8 becomes compositeTileBase +
     * 32, drawn as that composite's base and overlay.
     */
    public static final void drawCell(int x, int y, int tile, Graphics g) {
        boolean mirror = false;
        int spritePriority = 6;
        if (tile >= GameState.compositeTileBase) {
            boolean handled = false;
            switch (tile - GameState.compositeTileBase) {
                case 8: spritePriority = GameState.compositeTileBase + 32; break;
                case 23: spritePriority = GameState.compositeTileBase + 32; break;
                case 7: spritePriority = GameState.compositeTileBase + 31; break;
                case 22: spritePriority = GameState.compositeTileBase + 31; break;
                case 9: spritePriority = GameState.compositeTileBase + 31; break;
                case 24: spritePriority = GameState.compositeTileBase + 31; break;
                case 12: spritePriority = GameState.compositeTileBase + 35; break;
                case 27: spritePriority = GameState.compositeTileBase + 35; break;
                case 13: spritePriority = GameState.compositeTileBase + 34; break;
                case 26: spritePriority = GameState.compositeTileBase + 34; break;
                case 11: spritePriority = GameState.compositeTileBase + 34; break;
                case 28: spritePriority = GameState.compositeTileBase + 34; break;
                case 15: spritePriority = 64; break;
                case 16: spritePriority = 65; break;
                case 17: spritePriority = 64; break;
                case 36: spritePriority = 115; break;
                case 37: spritePriority = 109; break;
                // handled is set when the offset has no case, which passes the tile on to the
                // overlay lookup; it is then reset and used the same way to reach the base lookup.
                default: handled = true; break;
            }
            if (handled) {
                handled = false;
                switch (GameState.getTopTileOf(tile)) {
                    case 106: spritePriority = 113; break;
                    case 107: spritePriority = 114; break;
                    case 127: spritePriority = 117; break;
                    case 186: spritePriority = 117; break;
                    case 182: spritePriority = 117; break;
                    case 188: spritePriority = 117; break;
                    case 126: spritePriority = 116; break;
                    case 181: spritePriority = 116; break;
                    case 185: spritePriority = 116; break;
                    case 187: spritePriority = 116; break;
                    case 164: spritePriority = 5; break;
                    case 7: spritePriority = 5; break;
                    case 194: spritePriority = 5; break;
                    case 76: spritePriority = GameState.compositeTileBase + 30; break;
                    case 80: spritePriority = GameState.compositeTileBase + 33; break;
                    // The four mirrored overlays also cause the real composite to be drawn under
                    // the replacement, so a composite with an unlisted offset and overlay 93 shows
                    // tile 112 over itself.
                    case 93: mirror = true; spritePriority = 112; break;
                    case 94: mirror = true; spritePriority = 110; break;
                    case 166: mirror = true; spritePriority = 110; break;
                    case 108: mirror = true; spritePriority = 111; break;
                    default: handled = true; break;
                }
                if (handled) {
                    // If no base id matches either, spritePriority keeps its initial 6.
                    switch (GameState.getBaseTileOf(tile)) {
                        case 131: spritePriority = 118; break;
                        case 128: spritePriority = 119; break;
                        case 129: spritePriority = 120; break;
                        case 130: spritePriority = 121; break;
                        case 123: spritePriority = 109; break;
                        case 122: spritePriority = 109; break;
                        case 124: spritePriority = 115; break;
                    }
                }
            }
        } else {
            switch (tile) {
                case 60: spritePriority = 60; break;
                case 61: spritePriority = 61; break;
                case 62: spritePriority = 62; break;
                case 79: spritePriority = GameState.compositeTileBase + 33; break;
                case 71: spritePriority = GameState.compositeTileBase + 30; break;
                case 72: spritePriority = GameState.compositeTileBase + 30; break;
                case 86: spritePriority = GameState.compositeTileBase + 33; break;
                case 183: spritePriority = 120; break;
                case 184: spritePriority = 119; break;
                case 174: spritePriority = GameState.compositeTileBase + 33; break;
                case 175: spritePriority = GameState.compositeTileBase + 33; break;
                case 172: spritePriority = GameState.compositeTileBase + 30; break;
                case 171: spritePriority = GameState.compositeTileBase + 30; break;
                case 173: spritePriority = GameState.compositeTileBase + 33; break;
                case 170: spritePriority = GameState.compositeTileBase + 30; break;
                case 124: spritePriority = 115; break;
                case 125: spritePriority = 115; break;
                case 122: spritePriority = 109; break;
                case 123: spritePriority = 109; break;
                case 129: spritePriority = 120; break;
                case 128: spritePriority = 119; break;
                case 130: spritePriority = 121; break;
                case 131: spritePriority = 118; break;
                default: spritePriority = 6; break;
            }
        }
        // For mirrored overlays, the real tile is drawn first and the replacement on top, unless
        // pending was set before this call. pending is cleared afterwards in every case, so it
        // affects at most one call.
        if (mirror && !pending) {
            drawSprite(x, y, tile, g);
        }
        drawSprite(x, y, spritePriority, g);
        pending = false;
    }

    /**
     * Draws one tile id, splitting ids at or above compositeTileBase into base then overlay so
     * that the overlay lands on top.
     */
    private static void drawSprite(int x, int y, int tile, Graphics g) {
        if (tile >= GameState.compositeTileBase) {
            Resources.drawImageTile(x, y, GameState.getBaseTileOf(tile), g);
            Resources.drawImageTile(x, y, GameState.getTopTileOf(tile), g);
        } else {
            Resources.drawImageTile(x, y, tile, g);
        }
    }
}
