/*
 * Runs a small first-person maze game on a MIDP canvas, using a 16 by 16 byte map of walls and
 * five target tiles, with the player moving in world units of 32 per cell. init must be called
 * first: it sizes the view, derives the projection scale, loads the images and starts a Game. Key
 * and pointer input both go through handleKey, which moves, turns or fires and then requests a
 * repaint. paint shows the title, the ray-cast view or the win screen according to state. Firing
 * counts a hit on the tile held in hitTile, which the last drawView left set, and clearing all
 * five targets switches state to 2.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// drawView() paints the scene in pure software rendering mode.

class MapCanvas extends Canvas {
    /**
     * handleKey ignores all input while this is 0.
     */
    int state = 0; // 0:start, 1:game, 2:win
    int screenWidth, screenHeight;
    /**
     * Top-left corner where the view image is drawn, which centers the 96 by 80 view; init clamps
     * each to 0 on a smaller screen.
     */
    int offsetX, offsetY;
    Font font = null;
    String title = "MDoom (demo)";
    String subtitle = "Sample Studio";
    String copyright = "2002 (C)";
    /**
     * init splits the screen into thirds for pointerPressed: x below leftZone or above rightZone
     * is a side column, and y below topZone or above bottomZone is the top or bottom row.
     */
    int leftZone, rightZone;
    int topZone, bottomZone;
    /**
     * World units per map cell; the player position and ray points use these units, so the 16 cell
     * map spans 0..511 on each axis.
     */
    int cellSize = 32;
    int mapSize = 16;
    int moveStep = 4;
    /**
     * Turning by 45 degrees from heading 0 keeps heading on the eight values that moveForward's
     * switch handles.
     */
    int turnStep = 45;
    /**
     * Size of the off-screen view that drawView renders, with one ray per column.
     */
    int viewWidth = 96;
    int viewHeight = 80;
    Image viewImage;
    Graphics viewGraphics;
    MatrixImage wallTexture;
    MatrixImage gunImage;
    MatrixImage flashImage;
    MatrixImage[] itemImages = new MatrixImage[2];
    Image girlImage;
    // level parameters
    int hitTile = 0;   // item hit tile
    int frameIndex = 0; // item frame index
    int muzzleFlash = 0; // muzzle flash frame counter
    int fovAngle = 60;
    /**
     * Player position in world units; 371 is offset 19 inside the cell at row 11, column 11, which
     * is EMPTY. heading is in degrees: 0 moves toward +x and 90 moves toward -y, which is up the
     * map's rows.
     */
    int playerX = 371, playerY = 371, heading = 0;
    int projScale;     // projection plane distance
    int wallScale;     // wall scale based projection plane distance and cell size
    byte EMPTY = 0;
    byte WALL = 1;
    byte TILE_A = 10;
    byte TILE_B = 11;
    byte TILE_C = 12;
    byte TILE_D = 13;
    byte TILE_E = 14;
    /**
     * One counter per target tile, indexed by the tile value minus 10; init sets each counter to
     * 5.
     */
    int[] hitsLeft = new int[5];
    /**
     * Number of targets not yet cleared; the game ends when it reaches 0.
     */
    int targetsLeft = 5;
    /**
     * Indexed as map[row][column], where row is y / cellSize and column is x / cellSize; the outer
     * ring is all WALL and each TILE_ value appears once.
     */
    byte map[][] = {
        { WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL },
        { WALL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, TILE_B, WALL },
        { WALL, EMPTY, WALL, WALL, WALL, WALL, EMPTY, WALL, EMPTY, WALL, WALL, WALL, WALL, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, WALL, WALL, EMPTY, WALL, EMPTY, WALL, WALL, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, WALL, WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, TILE_E, EMPTY, EMPTY, EMPTY, WALL, WALL, WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, WALL, WALL, WALL, WALL, WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, EMPTY, EMPTY, WALL, EMPTY, EMPTY, EMPTY, TILE_C, WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, EMPTY, WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, WALL, WALL, EMPTY, WALL, EMPTY, WALL, EMPTY, WALL, WALL, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, WALL },
        { WALL, EMPTY, WALL, WALL, WALL, WALL, WALL, WALL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, WALL, EMPTY, EMPTY, EMPTY, EMPTY, WALL, WALL, WALL, WALL, WALL, EMPTY, WALL, EMPTY, WALL },
        { WALL, EMPTY, EMPTY, EMPTY, WALL, WALL, TILE_D, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, TILE_A, WALL },
        { WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL }
    };
    // trigonometric sine and cosine table to save memory.
    // In practice the values are multiplied by 10000 to avoid floating point.
    int[] sineTable = {
        1, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564,
        1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255,
        3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 
        5000, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 
        6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547,
        7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571,
        8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335,
        9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816,
        9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 
        10000
    };

    /**
     * Folds the angle into 0..90 to read sineTable and returns the result scaled by 10000.
     * Negative angles use sin(-a) = -sin(a), and angles over 360 are reduced mod 360. Example:
     * sin(210) takes the third branch and returns -sineTable[30] = -5000. Table entry 0 is 1, so
     * sin(0) and sin(180) give 1 and sin(360) gives -1, never 0.
     */
    int sin(int angle) {
        int i, sign=1;
        if(angle < 0) {
            sign = -1;
            angle = -angle;
        }
        if(angle > 360) {
            angle %= 360;
        }
        i = 0;
        if(angle <= 90) {
            i = sineTable[angle];
        }
        else if(angle <= 180) {
            i = sineTable[180-angle];
        }
        else if(angle <= 270) {
            i = -sineTable[angle-180];
        }
        else {
            i = -sineTable[360-angle];
        }
        i *= sign;
        return i;
    }

    /**
     * Uses the same folding as sin, but cos is even, so a negative angle only has its sign
     * dropped. Example: cos(120) = -sineTable[30] = -5000. cos(90) and cos(270) give 1 and -1
     * rather than 0 because of table entry 0.
     */
    int cos(int angle) {
        int i;
        if(angle < 0) {
            angle = -angle;
        }
        if(angle > 360) {
            angle %= 360;
        }
        i = 0;
        if(angle <= 90) {
            i = sineTable[90-angle];
        }
        else if(angle <= 180) {
            i = -sineTable[angle-90];
        }
        else if(angle <= 270) {
            i = -sineTable[270-angle];
        }
        else {
            i = sineTable[angle-270];
        }
        return i;
    }

    /**
     * Returns the tangent times 10000; for example, tan(45) = 7071 * 10000 / 7071 = 10000. Exactly
     * 90 and 270 return a large value instead of dividing. Since sin and cos never return 0, no
     * other angle gives 0 or a zero divisor.
     */
    int tan(int angle) {
        int i;
        if(angle == 90 || angle == 270) {
            return 999999999;
        }
        i = sin(angle) * 10000 / cos(angle);
        return i;
    }

    /**
     * Decodes a GIF resource into a MatrixImage through GifDecoder, closing the stream and
     * clearing the decoder afterwards; any exception yields null.
     */
    MatrixImage loadMatrix(String path) {
        MatrixImage img;
        try {
            InputStream is = getClass().getResourceAsStream(path);
		    GifDecoder gifd = new GifDecoder(is);
		    img = gifd.decodeMatrix();
		    is.close();
		    gifd.clear();
            return img;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Must run before the first play-state paint or input, because it sets the layout, projection
     * scale and images that drawView, paint and pointerPressed read. It then starts a Game.
     */
    public void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Centers the view; on a screen narrower or shorter than the view, the offset is clamped
        // to 0 instead of going negative.
        offsetX = (screenWidth - viewWidth) / 2;
        if(offsetX < 0) {
        	offsetX = 0; 
        }
        offsetY = (screenHeight - viewHeight) / 2;
        if(offsetY < 0) {
        	offsetY = 0; 
        }
        leftZone = screenWidth / 3;
        rightZone = screenWidth - leftZone;
        topZone = screenHeight / 3;
        bottomZone = screenHeight - topZone;
        viewImage = Image.createImage(viewWidth, viewHeight);
        viewGraphics = viewImage.getGraphics();
        // set projection plane distance and wall scale 
        projScale = viewWidth / 2 * 10000 / tan(fovAngle / 2);
        // With fovAngle 60, tan(30) = 5000 * 10000 / 8660 = 5773, so projScale = 480000 / 5773 =
        // 83 and wallScale = 83 * 32 = 2656; a wall at distance d is drawn 2656 / d pixels tall.
        wallScale = projScale * cellSize;
        // load wall texture from gif image
        wallTexture = loadMatrix("/wall.gif");
        // load gun image from gif image
        gunImage = loadMatrix("/gun.gif");
        // load muzzle flash and items from gif image
        MatrixImage img = loadMatrix("/misc.gif");
        // misc.gif must load and be at least 74 by 32: the flash is 8x12 at (0,0) and the items are
        // 32x32 at x 10 and x 42. loadMatrix gives null on any failure.
        flashImage = img.crop(0, 0, 8, 12);
        itemImages[0] = img.crop(10, 0, 32, 32);
        itemImages[1] = img.crop(42, 0, 32, 32);
        img = null; // ready for gc
        // reclaimed by gc
        Runtime.getRuntime().gc();
        // set hits left per target
        for(int i=0; i<5; i++) {
        	hitsLeft[i] = 5;
        }
        Game game = new Game();
        game.start();
    }

    /**
     * Repaints the whole screen for the current state; font is taken from the first Graphics seen
     * and reused for layout.
     */
    public void paint(Graphics g) {
        if(font == null) {
            font = g.getFont();
        }
        if(state == 0) {
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            int x = screenWidth / 2;
            // With BOTTOM anchors, the title ends one line above the middle and each following
            // line sits one font height lower.
            int y = (screenHeight - font.getHeight()) / 2;
            g.drawString(title, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            y += font.getHeight();
            g.drawString(subtitle, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            y += font.getHeight();
            g.drawString(copyright, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if(state == 1) {
            // drawView renders walls and items into viewImage, then the gun and flash are overlaid
            // in view coordinates, and finally the finished view is copied to the screen in one
            // drawImage.
            drawView();
            gunImage.paint(viewGraphics, 32, 48);
            if(muzzleFlash > 0) {
                flashImage.paint(viewGraphics, 46, 36);
            }
            g.drawImage(viewImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }
        if(state == 2) {
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // Centers an image taken to be 64 by 80 pixels, with the caption's bottom half a font
            // height below the middle.
            g.drawImage(girlImage, (screenWidth-64)/2, (screenHeight-80)/2, Graphics.LEFT | Graphics.TOP);
            g.drawString("Girl Saved", screenWidth / 2, (screenHeight + font.getHeight()) / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }        
    }

    /**
     * Casts one ray per view column, from heading + 30 at x 0 to heading - 29 at x 95. Each ray is
     * traced twice, across horizontal grid lines and then across vertical ones, and the nearer
     * wall hit sets the column's wall height and texture column. Target tiles passed before the
     * wall are remembered, and the nearer one is drawn over the wall if it lies within 256 units
     * and in front of the wall. hitTile ends as the tile of the last column that drew an item, or
     * 0.
     */
    void drawView() { // the 3D engine
        // draw background
        viewGraphics.setColor(0xc000c0);
        viewGraphics.fillRect(0, 0, viewWidth, viewHeight/2);
        viewGraphics.setColor(0x404040);
        viewGraphics.fillRect(0, viewHeight/2, viewWidth, viewHeight/2);
        // draw the scene   
        hitTile = 0; // cleared tag
        for(int x=0; x<viewWidth; x++) {
            // Example: heading 0 and x 48 give 0 + 30 - 48 * 60 / 96 = 0, the center ray.
            int angle = heading + fovAngle/2 - x * fovAngle / viewWidth;
            if(angle < 0) angle += 360; // angle may be negative
            // Keeps angle in 0..360 for the quadrant tests below.
            if(angle > 360) angle -= 360;
            int ic = 0;
            int i, j, cx, cy;
            int ox;
            int dist1, dist2, distx, disty;
            int incx, incy;       
            // get the nearest X cross point
            incx = cellSize * 10000 / tan(angle); 
            // incx is the x change per horizontal grid line. The sign of tan does not match the
            // ray's x direction in every quadrant, so the sign is set from the angle.
            if(angle > 90 && angle < 270) {
                if(incx > 0) incx = -incx;
            }
            else {
                if(incx < 0) incx = -incx;
            }
            
            incy = cellSize;
            // facing up
            if(angle > 0 && angle < 180) {
                incy = -incy;
                // The first line above is the top edge of the player's cell; subtracting 1 puts cy
                // inside the cell above, so cy / cellSize picks that row.
                cy = playerY/cellSize*cellSize-1;
            }
            else {
                // The line below is the top edge of the next row, which is already inside that
                // row.
                cy = playerY/cellSize*cellSize+cellSize;
            }
            // cx is where the ray meets that line: x moves by the y gap divided by the slope, with
            // tan scaled by 10000.
            cx = playerX + (playerY - cy) * 10000 / tan(angle);

            dist1 = 999999999;
            distx = 999999999;
            byte hT1 = 0;
            int ox1 = 0;
            // Walks from line to line until it reaches a WALL or the map edge. Item tiles record
            // their distance and texture column but let the ray continue, and each later item
            // overwrites the last one.
            while(true) {
                // For rays heading right, a crossing on the last pixel of a cell is moved into the
                // next cell so that the wall on the right is found.
                if(angle < 90 || angle > 270) {
                    // step off the cell boundary
                    if(cx % cellSize == cellSize-1) cx++;
                }
                i = cx / cellSize;
                if(i < 0 || i >= mapSize) {
                    break;
                }
                j = cy / cellSize;
                if(j < 0 || j >= mapSize) {
                    break;
                }
                if(map[j][i] != EMPTY) {
                    ic = map[j][i];
                    ox = cx % cellSize;
                    // Distance along the ray comes from the vertical gap as dy * 10000 / sin; for
                    // example, angle 90, playerY 371 and cy 351 give 20 * 10000 / 10000 = 20.
                    dist1 = (playerY - cy) * 10000 / sin(angle);
                    if(dist1 < 0) dist1 = -dist1;
                    if(map[j][i] == WALL) break;
                    distx = dist1;
                    hT1 = map[j][i];
                    ox1 = ox;
                }
                cx += incx;
                cy += incy;
            }
            // texture offset of the first pass
            int wallOx1 = cx % cellSize;

            // The second pass walks vertical grid lines the same way, with x stepping by a whole
            // cell and y by cellSize times the slope.
            incx = cellSize;
            // facing left
            if(angle > 90 && angle < 270) {
                // cx is placed just left of the cell, with the minus 1 serving the same
                // row-picking purpose as for cy above.
                cx = playerX/cellSize*cellSize-1;
                incx = -incx;
            }
            else {
                cx = playerX/cellSize*cellSize+cellSize;
            }
            incy = cellSize * tan(angle) / 10000;
            // facing up
            if(angle > 0 && angle < 180) {
                if(incy > 0) incy = -incy;
            }
            else {
                if(incy < 0) incy = -incy;
            }
            cy = playerY + (playerX - cx) * tan(angle) / 10000;
            dist2 = 999999999;
            disty = 999999999;
            byte hT2 = 0;
            int ox2 = 0;
            while(true) {
                i = cx / cellSize;
                if(i < 0 || i >= mapSize) {
                    break;
                }
                // For rays heading down, a crossing on a cell's last pixel row is moved into the
                // cell below.
                if(angle > 180) {
                    // step off the cell boundary
                    if(cy % cellSize == cellSize-1) cy++;
                }
                j = cy / cellSize;
                if(j < 0 || j >= mapSize) {
                    break;
                }
                if(map[j][i] != EMPTY) {
                    ic = map[j][i];
                    ox = cy % cellSize;
                    // Distance comes from the horizontal gap as dx * 10000 / cos.
                    dist2 = (playerX - cx) * 10000 / cos(angle);
                    if(dist2 < 0) dist2 = -dist2;
                    if(map[j][i] == WALL) break;
                    disty = dist2;
                    hT2 = map[j][i];
                    ox2 = ox;
                }
                cx += incx;
                cy += incy;
            }
            // get nearest distance
            int distc;
            // The nearer wall wins, and a tie uses the horizontal-line pass; the vertical pass's
            // texture column is its final cy.
            if(dist1 > dist2) {
                distc = dist2;
                ox = cy % cellSize;
            }
            else {
                distc = dist1;
                ox = wallOx1;
            }
            // draw ceil, wall, floor
            // projected distance = distc * cos(angle-heading)
            int pd = distc * cos(angle-heading) / 10000;
            if(pd < 0) pd = -pd;
            // Example: pd 64 gives scale 2656 / 64 = 41, which is made even as 40 and starts at
            // row (80 - 40) / 2 = 20.
            int scale = wallScale / pd;
            // An even height makes the margins above and below the wall equal.
            if(scale % 2 != 0) scale = scale - 1;
            int start = (viewHeight - scale) / 2;
            for(int y=0; y<scale; y++) {
                // Maps each screen row to one of 32 texture rows, so the wall texture must be at
                // least 32 by 32; it is read as matrix[column][row].
                j = y * cellSize / scale; // wall scale
                viewGraphics.setColor(wallTexture.matrix[ox][j]);
                viewGraphics.drawLine(x, start+y, x, start+y);
            }
            // draw items x axis
            DI:
            {
                // Picks the nearer item from the two passes, together with its texture column.
                dist1 = distx;
                ic = hT1;
                if(dist1 > disty) {
                    dist1 = disty;
                    ic = hT2; 
                    ox1 = ox2;
                }
                // Items farther than 256 units, which is eight cells, or behind the wall are not
                // drawn and do not set hitTile.
                if(dist1 >= 256 || dist1 >= distc) {
                    break DI;
                }
                // Set before drawing, so the FIRE branch of handleKey sees what the last drawn
                // frame showed.
                hitTile = ic;
                dist1 = dist1 * cos(angle-heading) / 10000;
                if(dist1 < 0) dist1 = -dist1;
                pd = wallScale / dist1;
                if(pd % 2 != 0) {
                		pd = pd - 1;
                }
                start = (viewHeight - pd) / 2;
                for(int y=0; y<pd; y++) {
                    j = y * cellSize / pd; // item scale
                    // A value of -1 marks a transparent pixel, which leaves the wall showing
                    // through.
                    ic = itemImages[frameIndex].matrix[ox1][j];
                    if(ic != -1) {
                    viewGraphics.setColor(ic);
                    viewGraphics.drawLine(x, start+y, x, start+y);
                	}
                }
            }
        }
    }

    /**
     * Moves d units along heading, with a negative d backing up; only the eight multiples of 45
     * are handled, and diagonals move d on both axes. The move is undone if the new cell is not
     * EMPTY. It is also undone if the player stands on the last pixel column or row of a cell
     * whose right, lower or lower-right neighbour is not EMPTY.
     */
    void moveForward(int d) {
        int oldX = playerX;
        int oldY = playerY;
        switch(heading) {
            case 0:
                playerX += d;
                break;
            case 45:
                playerX += d; 
                playerY -= d; 
                break;
            case 90:
                playerY -= d;
                break;
            case 135:
                playerX -= d; 
                playerY -= d; 
                break;
            case 180:
                playerX -= d;
                break;
            case 225:
                playerX -= d; 
                playerY += d; 
                break;
            case 270:
                playerY += d;
                break;
            case 315:
                playerX += d; 
                playerY += d; 
                break;
        }
        // Cell of the new position.
        int x = playerX / cellSize;
        int y = playerY / cellSize;
        // handle some difficult movement at cell 
        if(map[y][x] != EMPTY) {
            playerX = oldX;
            playerY = oldY;
        }
        // to avoid partial passing through 
        boolean blocked = false;
        // Example: moving east with moveStep 4 from offset 19, x reaches offset 31 after three
        // steps, and this check then looks at the cell to the right.
        if(playerX%cellSize+1 == cellSize) {
            if(map[y][x+1] != EMPTY) {
                blocked = true;
            }
            else {
                if(playerY%cellSize+1 == cellSize) {
                    if(map[y+1][x+1] != EMPTY) blocked = true;
                }
            }
        }
        if(playerY%cellSize+1 == cellSize) {
            if(map[y+1][x] != EMPTY) {
                blocked = true;
            }
            else {
                if(playerX%cellSize+1 == cellSize) {
                    if(map[y+1][x+1] != EMPTY) blocked = true;
                }
            }
        }
        if(blocked) {
            playerX = oldX;
            playerY = oldY;
        }
    }

    /**
     * Keeps heading in 0..359; with steps of plus or minus 45 from 0, it stays on a multiple of 45
     * that moveForward's switch handles.
     */
    void turn(int d) {
        heading += d;
        if(heading < 0) {
            heading += 360;
        }
        if(heading >= 360) {
            heading -= 360;
        }
    }

    /**
     * Maps a key code to a game action: UP and DOWN move by moveStep, RIGHT turns clockwise by
     * -45, LEFT turns by +45, and FIRE shoots. Input is ignored entirely while state is 0, and
     * every other case ends with a repaint.
     */
    void handleKey(int keyCode) {
        if(state == 0) {
            return;
        }
        int a = getGameAction(keyCode);
        if(a == UP) {
            moveForward(moveStep);
        }
        else if(a == DOWN) {
            moveForward(-moveStep);
        }
        else if(a == RIGHT){
            turn(-turnStep); 
        }
        else if(a == LEFT) {
            turn(turnStep); 
        }
        else if(a == FIRE) {
        	// paint shows the muzzle flash while this stays above 0.
        	muzzleFlash = 2;
        	// hitTile is nonzero only when the last drawView drew an item.
        	if(hitTile > 0) {
        	 // Item tiles 10..14 give k 0..4, with one hit counter each, so five hits clear a
        	 // target.
        	 int k = hitTile % 10;        	 
        		// A cleared target stays at 0, and further hits on it do nothing.
        		if(hitsLeft[k] > 0) {
        			hitsLeft[k]--;
        			if(hitsLeft[k] == 0) {
        				// Each case clears the cell holding that tile: TILE_A at row 14 column 14,
        				// TILE_B at 1, 14, TILE_C at 8, 8, TILE_D at 14, 6, and TILE_E at 6, 3.
        				switch(k) { 
        					// An EMPTY cell lets rays and movement pass through it
        					// from then on.
        					case 0: map[14][14] = EMPTY; break;
        					case 1: map[1][14] = EMPTY; break;
        					case 2: map[8][8] = EMPTY; break;
        					case 3: map[14][6] = EMPTY; break;
        					case 4: map[6][3] = EMPTY; break;
        				};
        				targetsLeft--;
        				if(targetsLeft == 0) {
        					// Switches to the win screen; the image is loaded only at this point,
        					// and a load failure is ignored.
        					state = 2;
        					try {
        					    girlImage = Image.createImage("/girl.png");	
        					}
        					catch(Exception e) {}
        				}
        			}	
        		} 
        	}
       	}
        repaint();
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Splits the screen into a 3 by 3 grid using the zones set in init: the middle left and right
     * turn, the top and bottom center move, the center fires, and the corners do nothing. Key
     * codes come from getKeyCode, so handleKey maps them back to the same actions.
     */
    public void pointerPressed(int x, int y) {
        if(x < leftZone) {
            if(y < topZone || y > bottomZone) { // corner 
                return;
            }
            handleKey(getKeyCode(Canvas.LEFT));
        }
        else if(x > rightZone) {
            if(y < topZone || y > bottomZone) { // corner 
                return;
            }
            handleKey(getKeyCode(Canvas.RIGHT));
        }
        else {
            if(y < topZone) {
                handleKey(getKeyCode(Canvas.UP));
            }
            else if(y > bottomZone) {
                handleKey(getKeyCode(Canvas.DOWN));
            }
            else {
                handleKey(getKeyCode(Canvas.FIRE));
            }
        }
    }
}
