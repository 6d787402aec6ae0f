/*
 * Holds an image as one int color per pixel in matrix[x][y], with -1 as transparent, and paints it
 * onto a Graphics one pixel at a time. Below full alpha, each pixel is drawn with a chance of
 * alpha percent, using a static linear congruential generator shared by all images. crop copies a
 * rectangle into a new image.
 */
import javax.microedition.lcdui.Graphics;

class MatrixImage
{
    public int width;
    public int height;
    public int[][] matrix;
    int alpha = 100; // 0: complete transparent, 100: complete opaque
    /**
     * Generator parameters: LAST = (LAST * 3877 + 29573) mod 139968, starting from 42.
     */
    static public int IM = 139968;
    static public int IA = 3877;
    static public int IC = 29573;
    static public long LAST = 42;

    MatrixImage(int w, int h) {
        width = w;
        height = h;
        matrix = new int[w][h];
    }

    /**
     * Values outside 0..100 are ignored, and the old alpha is kept.
     */
    public void setAlpha(int alpha) {        
        if(alpha >= 0 && alpha <= 100) {
            this.alpha = alpha;
        }
    }

    /**
     * The rectangle, with x, y as its top-left corner, must lie inside this image.
     */
    public MatrixImage crop(int x, int y, int w, int h) {
        MatrixImage m = new MatrixImage(w, h);
        for(int i=0; i<w; i++) {
          for(int j=0; j<h; j++) {
             m.matrix[i][j] = matrix[x+i][y+j];
          }
        }
        return m;
    }

    public void setColor(int x, int y, int color) {
    	matrix[x][y] = color;
    }
    
    /**
     * Returns 0..99. Example: from LAST 42, the next LAST is 192407 mod 139968 = 52439, which
     * gives 100 * 52439 / 139968 = 37.
     */
    public static int randomInt() {
        LAST = (LAST * IA + IC) % IM;
        return (int)((100 * LAST) / IM);
    }
 
    public void paint(Graphics g, int x, int y) {
        for(int i=0; i<width; i++) {
            for(int j=0; j<height; j++) {
                if(matrix[i][j] == -1) { // transparent color
                    continue; 
                }
                // At alpha 0 nothing is drawn. Between 0 and 100, a pixel shows when randomInt is
                // below alpha, so about alpha percent of the pixels appear, differently on each
                // call.
                if(alpha == 100) {
                    g.setColor(matrix[i][j]);
                    g.drawLine(x+i, y+j, x+i, y+j);
                }
                else if(alpha > 0) {
                    int probability = randomInt();
                    if(probability < alpha) {
                        g.setColor(matrix[i][j]);
                        g.drawLine(x+i, y+j, x+i, y+j);
                    }
                }
            }
        }
    }
}
