/*
 * An abstract base for drawing elements, plus static helpers that draw into the gdraw applet's
 * images. just_draw_line scales the endpoints by the applet's scale factor. It then either erases
 * (colour -1), updating the original image and, optionally, the user-work image and the screen, or
 * draws an indexed colour through multi_graph and the back buffer. drawThickLine widens a line
 * with offset copies and is used by both drawing helpers.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

abstract class DrawingElement {

    public abstract void setApplet(gdraw a_applet);

    /**
     * Lasso modes for draw_lasso: temporary draws into the user-work image, permanent into the
     * original image, and screen-only into neither. Any other value prints a message and draws
     * nothing.
     */
    static final int DRAW_TEMPORARY_LASSO = 3;
    static final int DRAW_PERMANENT_LASSO = 4;
    static final int DRAW_SCREEN_LASSO_ONLY = 5;

    public static void just_draw_line(gdraw lgdraw,
				      int x2, int y2, int x1, int y1, 
				      int color, int thickness,
				      boolean updateScreen) {
	
	Image im = lgdraw.getPhoto();
	// With no photo, a negative colour is replaced by the index of the real erase colour before
	// the test for -1 below.
	if (color < 0 && im == null) {
	    color = lgdraw.getColorIndex(lgdraw.realEraseColor);
	}

	double f = lgdraw.getScalefactor();
	// Coordinates are truncated after scaling; for example, with factor 1.5, x 7 becomes 10.
	if (f != 1.0) {
	    x2 = (int)(f*x2);
	    y2 = (int)(f*y2);
	    x1 = (int)(f*x1);
	    y1 = (int)(f*y1);
	}
	Image orig = lgdraw.getOriginal();
	synchronized (orig) {
	    if (color == -1) {
		Graphics gimage = orig.getGraphics();
		gimage.setColor(lgdraw.workaroundEraseColor);
		drawThickLine(gimage, x2, y2, x1, y1, thickness);
		gimage.dispose();

		if (updateScreen) {
		    gimage = lgdraw.getUserWork().getGraphics();
		    gimage.setColor(lgdraw.workaroundEraseColor);
		    drawThickLine(gimage, x2, y2, x1, y1, thickness);
		    gimage.dispose();
		}
		else
		    lgdraw.setUserWorkDefective();

		if (updateScreen) {
		    // With a photo and a nonzero fade alpha, the erased area is repainted from the
		    // getImagePixels pixels with the original image's pixels, passed through
		    // TransparentFilter, drawn over them, instead of painting a solid colour.
		    if ((im != null) && (lgdraw.fadeAlpha != 0)) {
			// draw fade alpha eraser
			int w = Math.abs(x1-x2) + 4;
			int h = Math.abs(y1-y2) + 4;
			int x0 = (x1<x2)?x1-2:x2-2;
			int y0 = (y1<y2)?y1-2:y2-2;
			
			int width = lgdraw.getCanvasWidth();
			int height = lgdraw.getCanvasHeight();

			int x_end = x0 + w;
			int y_end = y0 + h;
			// The box is clipped to the canvas. x_end and y_end keep the unclipped far edges, and
			// a box whose far edge is not past 0, or whose clipped size is empty, is skipped by
			// the test below.
			if (x0 < 0) {
			    x0 = 0;
			}
			if (y0 < 0) {
			    y0 = 0;
			}
			if (x0+w > width) {
			    w = width - x0;
			}
			if (y0+h > height) {
			    h = height - y0;
			}
			if ((w > 0) && (h > 0)
			    && (x_end > 0) && (y_end > 0)) {

			    // The offset x0+y0*width with scan width width makes the source read the w by h
			    // block at x0, y0 out of the full-canvas pixel array.
			    Image background = lgdraw.createImage
				(new MemoryImageSource
				 (w, h, lgdraw.getImagePixels(), 
				  x0+y0*width, width));

			    
			    int iPixels[] = new int[w * h];
			    PixelGrabber pg = new PixelGrabber
				(orig, x0, y0, w, h, iPixels, 0, w);
			    
			    try {
				pg.grabPixels();
			    } catch (InterruptedException e) {}

			    Image origimage = lgdraw.createImage
				(new MemoryImageSource(w, h, iPixels, 0, w));

			    TransparentFilter transfilter = 
				new TransparentFilter(lgdraw);

			    Image image=lgdraw.createImage
				(new FilteredImageSource
				 (origimage.getSource(), transfilter));
			    
			    Graphics g = lgdraw.getImageCanvas().getGraphics();
			    
			    g.drawImage(background, x0, y0, null);
			    
			    g.drawImage(image, x0, y0, null);
			    
			    Graphics g2 = lgdraw.getBackBufferGraphics();
			    if (g2 != null) {
				g2.drawImage(background, x0, y0, null);
				g2.drawImage(image, x0, y0, null);
				g2.dispose();
			    }
			    g.dispose();
			}
		    }
		    
		    else {
			Graphics g = lgdraw.getImageCanvas().getGraphics();

			g.setColor(lgdraw.realEraseColor);
			drawThickLine(g, x2, y2, x1, y1, 
					      thickness);

			Graphics g2 = lgdraw.getBackBufferGraphics();
			if (g2 != null) {
			    g2.setColor(lgdraw.realEraseColor);
			    drawThickLine(g2, x2, y2, x1, y1, 
						  thickness);
			    g2.dispose();
			}
		    }
		}
	    }
	    else {
		// Non-erase colours go through multi_graph by colour index, while the back buffer gets the
		// matching Color from realColorVector.
		lgdraw.multi_graph.setColor(color);
		lgdraw.multi_graph.drawThickLine(x2, y2, x1, y1, 
						 thickness);
		
		Graphics g = lgdraw.getBackBufferGraphics();
		if (g != null) {
		    g.setColor(lgdraw.realColorVector[color]);
		    drawThickLine(g, x2, y2, x1, y1, 
					  thickness);
		    g.dispose();
		}
	    }
	}
    }

    public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, 
				     int thickness) {
	
	// The cases fall through: thickness 5 draws the four lines offset by 2, the four offset by 1
	// and the centre line (9 lines), 3 draws five lines and 1 draws one. Any other thickness draws
	// nothing.
	switch (thickness) {
	case 5: // thickest
	    g.drawLine(x1-2,y1,x2-2,y2);	
	    g.drawLine(x1+2,y1,x2+2,y2);	
	    g.drawLine(x1,y1-2,x2,y2-2);
	    g.drawLine(x1,y1+2,x2,y2+2);
  	case 3: // thick
	    g.drawLine(x1-1,y1,x2-1,y2);			
	    g.drawLine(x1+1,y1,x2+1,y2);	
	    g.drawLine(x1,y1-1,x2,y2-1);
	    g.drawLine(x1,y1+1,x2,y2+1);
	    
	case 1: // normal
	    g.drawLine(x1,y1,x2,y2);
	    break;
	default:
	    break;
	}
    }

    public static void draw_lasso(gdraw lgdraw, int x1, int y1, int x2, int y2, int thickness, int lasso_mode, boolean draw_again, Graphics g2) {
	
	
	double f = lgdraw.getScalefactor();
	if (f != 1.0) {
	    x2 = (int)(f*x2);
	    y2 = (int)(f*y2);
	    x1 = (int)(f*x1);
	    y1 = (int)(f*y1);
	}
	
	
	Graphics gimage;
	if (lasso_mode == DRAW_PERMANENT_LASSO) 
	    gimage = lgdraw.getOriginal().getGraphics();
	else if (lasso_mode == DRAW_TEMPORARY_LASSO) 
	    gimage = lgdraw.getUserWork().getGraphics();
	else if (lasso_mode != DRAW_SCREEN_LASSO_ONLY) {
	    System.out.println("draw_lasso: unknown lasso type "+
			       lasso_mode);
	    return;
	}
	else
	    gimage = null;

	
	
	if (gimage != null) {
	    // only update the individually stored Background and User Work
	    // images in this branch

	    gimage.setColor(lgdraw.workaroundEraseColor);
	    drawThickLine(gimage, x1,y1,x2,y2,thickness);
	    gimage.dispose();
	}
	
	// When g2 is passed in, only that Graphics is drawn on; it stays the caller's and is not
	// disposed here, so the caller can draw on it again.
	if (draw_again) {
	    // only update the BackBuffer and ImageCanvas in this branch.
	    // If no Graphics is passed in, fresh ones are created for
	    // the BackBuffer and the ImageCanvas, and disposed here
	    boolean created = g2 == null;
	    if (created) {
		g2 = lgdraw.getBackBufferGraphics();
		if (g2 != null) {
		    g2.setColor(Color.cyan);
		    drawThickLine(g2,x1,y1,x2,y2,thickness);
		    g2.dispose();
		}
		g2 = lgdraw.getImageCanvas().getGraphics();
	    }
	    if (g2 != null) {
		g2.setColor(Color.cyan);
		drawThickLine(g2,x1,y1,x2,y2,thickness);
		if (created) g2.dispose();
	    }
	}
    }
}
