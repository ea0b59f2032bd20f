import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
A LassoDrawingElement contains the points for a lasso in the image.
You can add points with addPoint, redrawing as you go, or
redraw the entire shape at one time.

The applet reference is passed to the constructor and can be
replaced later with setApplet.
*/
final class LassoDrawingElement extends DrawingElement {

    private Polygon points; // The points for the lasso
    int thickness; // thickness of lasso
    private gdraw app; // reference to applet

    /** Add a new (x,y) point to the lasso and draw its segment on screen */
    public void addPoint(int xi, int yi, int mode, boolean changeable) {
        addPoint(xi,yi,mode,true,changeable);
    }

    /** Add a new (x,y) point to the lasso; draws segments if draw set */
    private void addPoint(int xi, int yi, int mode, boolean draw, boolean changeable) {
        // Just add the info and have the array routines
        // take care of growing if needed
        points.addPoint(xi,yi);
        
        // Draw the segment if needed
        if (draw) drawIncrement(mode,changeable);
    }

    /** Redraw the entire lasso */
    public void redraw(boolean changeable, int sleeptime, int mode) {
        redraw(changeable,sleeptime,mode,null);
    }
    
    /** Sets the applet reference */
    public void setApplet(gdraw applet) {
        app = applet;
    }

    /** Create a new lasso with the given thickness */
    public LassoDrawingElement(gdraw applet, int aThickness) {
        points = new Polygon();
        app = applet;
        thickness = aThickness;
    }

    /** Creates a new lasso, given the descriptor from a gdf file.<br>
        The descriptor holds the thickness followed by all the points in the lasso.

        @param applet applet which owns the lasso
        @param token descriptor from gdf file without leading "Cut"
        @param initial draw the segments while reading the points
        @param xoffset, yoffset Offset from original to user drawing image
        @throws NoSuchElementException unexpectedly ran out of tokens
        @throws NumberFormatException unexpected token found while scanning
        */    
    public LassoDrawingElement(gdraw applet, StringTokenizer token,
            boolean initial, int xoffset, int yoffset)
            throws NoSuchElementException,NumberFormatException {
        app = applet;
        points=new Polygon();
        // The first token is always the thickness; an empty descriptor throws before any point is
        // read.
        thickness = Integer.parseInt(token.nextToken());
        
        while (token.hasMoreTokens()) {
            // Points come in x,y pairs, so an odd count after the thickness makes the y read throw
            // NoSuchElementException. The offsets map file coordinates onto the user drawing, e.g.
            // x=120 with xoffset=20 gives 100.
            int x = Integer.parseInt(token.nextToken())-xoffset;
            int y = Integer.parseInt(token.nextToken())-yoffset;
            // DRAW_PERMANENT_LASSO and changeable=false mark these points as part of the original
            // drawing; segments are drawn only when initial is set.
            addPoint(x,y,DRAW_PERMANENT_LASSO,initial,false);
        }
    }

    /** Is an (x,y) point inside the lasso area? */
    public boolean inside(int x, int y) {return points.inside(x,y);}

    /**
    This gets called to redraw the entire lasso.

    @param changeable is this part of the user line, or the original?
    @param sleeptime number of milliseconds to sleep between segments
    @param mode the type of operation done to the image
    @param g graphics context (try null if you don't have it)
    */
    public void redraw(boolean changeable, int sleeptime, int mode, Graphics g) {
        
        // Starts at 1 because each segment joins point i-1 to point i; with fewer than two points
        // nothing is drawn.
        for (int i=1; i<points.npoints; i++) {
            DrawingElement.draw_lasso(app,points.xpoints[i-1],
                points.ypoints[i-1],points.xpoints[i],points.ypoints[i],
                thickness,mode,changeable,g);
            
            // Delay between segments if need for animation effect (erasing, etc.)
            if (sleeptime>0) {
                // An interrupted sleep is ignored and drawing continues with the next segment.
                try {
                    Thread.sleep(sleeptime);
                } catch (Exception e) {}
            }
        }
    }

    /** Remove this drawing element from the original (DRAW_PERMANENT_LASSO) or the user work graphics */
    public void cutFromDrawing(int mode) {

        // Find the graphics context ready to draw onto
        Graphics g;
        // DRAW_PERMANENT_LASSO erases from the original image; every other mode erases from the user
        // work image.
        if (mode==DRAW_PERMANENT_LASSO)
            g = app.getOriginal().getGraphics();
        else g = app.getUserWork().getGraphics();

        g.setColor(app.workaroundEraseColor);

        // When the scale is 1.0 the stored polygon itself is filled and nothing is copied.
        Polygon actual_erase_points = points;

        // Scale the polygon to the current drawing scale
        double s = app.getScalefactor();
        if (s != 1.0) {
            actual_erase_points = new Polygon();
            for (int i=0; i<points.npoints; i++) {
                // Points are stored unscaled and scaled only for erasing; at s=1.5 the point
                // (10,7) becomes (15,10) because the cast truncates.
                actual_erase_points.addPoint((int) (s*points.xpoints[i]),
                                             (int) (s*points.ypoints[i]));
            }
        }

        g.fillPolygon(actual_erase_points);
        // The context was created by getGraphics here, so it is disposed here before the canvas is
        // repainted.
        g.dispose();
        app.repaintMainCanvas();
    }

    /** Write out a text format version of the lasso */
    public String toString() {
        // The output is the same format the StringTokenizer constructor reads: "Cut", the
        // thickness, then x y pairs, without any offset added back.
        StringBuffer retval = 
        new StringBuffer("Cut "+thickness);
        for (int i=0; i<points.npoints; i++) {
            retval.append(" ");
            retval.append(points.xpoints[i]);
            retval.append(" ");
            retval.append(points.ypoints[i]);
        }
        return retval.toString();
    }

    /** Draw the most recently added segment */
    public void drawIncrement(int mode, boolean changeable) {
        int n = points.npoints;
        // Needs at least two points to form a segment, so the first point added draws nothing.
        if (n>1) DrawingElement.draw_lasso(app, points.xpoints[n-2], 
            points.ypoints[n-2], points.xpoints[n-1], points.ypoints[n-1],
            thickness,mode,changeable,null);
    }

    /** Returns the bounding rectangle */
    public Rectangle getBoundingBox() {
        return points.getBoundingBox();
    }
}
