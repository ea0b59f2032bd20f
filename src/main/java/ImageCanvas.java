import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.URL;

//the workhorse class: receives mouse actions from user, puts up background
//image, handles double buffering, background image scaling, etc.
//Designed to work on the level of a plain Graphics object.


class ImageCanvas extends Panel implements Runnable
{
    public final int imageLoadRetries = 1;
    public double scalefactor = 1.0;
    private int m_first_time = 0;
    public Image m_Image;		//the loaded (and possibly scaled) background image
    private Image photoImage;           //the photo image rebuilt from the grabbed pixels
    private Image fadedImage;
    public int[] m_Image_pixels;     //the pixel-grabber data from the image so we can modify them
    public boolean m_loaded = false;
    private boolean faded_ready = false;
    private gdraw m_applet;
    private LineDrawingElement m_current_line;
    private Pen currentLinePen;
    private boolean doubleBuffering; //false = force draw directly into front buffer..
    Image backBuffer = null;
    private Object backBufferSyncObject = new Object();
    public boolean back_buffer_active = false;
    public boolean somethingToLookAt = false;
    private Rectangle fullClipBounds;

    public boolean imagePixelsReady;
    PixelGrabber m_image_pg;
    private boolean m_waiting_for_painting = false;
    private boolean firstRepaintStarted = false;
    private boolean nonDrawing = false; //if non-drawing, don't enable mouse actions


    private MultiGraphics m_multi_graph;
    private boolean m_user_actions = false; //enable user actions?  Normally true
    private boolean m_shadow_actions = false; //enable shadow actions?  Normally false
    private boolean m_mouse_down = false;
    private boolean m_wait_cursor = false;
    private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private Cursor drawingCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private Color m_background_color;
    private String previous_string = "";

    private boolean flush_faded = false;



    /**
     * Synchronized so the flag set by the mouse-event thread is seen by the paint thread, which
     * reads it through setWaitingForPainting.
     */
    private synchronized boolean mouseIsDown()
    {
	return m_mouse_down;
    }

    /**
     * Paints one frame: the background, then the user drawing, then any text. With double
     * buffering the frame goes to the back buffer first and is then copied to g in one step, so
     * the screen never shows a half-drawn frame.
     */
    public void doPaint(Graphics g)
    {
	Graphics gg = g;
	// The back buffer can be dropped by deleteBackBuffer from another thread, so it is created and
	// its Graphics taken under the same lock.
	synchronized (backBufferSyncObject)
	{
	    if (doubleBuffering && backBuffer == null) {

		// we may need to create the back buffer
		backBuffer = createImage(m_applet.getCanvasWidth(),
					 m_applet.getCanvasHeight());

	    }
	    if (backBuffer != null)
	    {
		// This Graphics is created here, so it is disposed below once the copy to g is done. The g
		// passed in belongs to the caller and is not disposed here.
		gg = backBuffer.getGraphics();
		back_buffer_active = true;
	    }
	}
	try {
	    if (m_applet.debugPaint) System.out.println("g "+g+" gg "+gg+" back buffer "+backBuffer);
	    // paint the frame in the background graphics context
	    drawImage(gg);
	    m_applet.userDrawing(gg);
	    if (m_applet.enableText)
		m_applet.paintText(gg);
	    // gg differs from g only when a back buffer is in use.
	    if (gg != g)
	    {
		if (m_applet.debugPaint) System.out.println("copying back to front");
		// blit the back buffer to the front buffer so that it
		// gets painted to the screen
		g.drawImage(backBuffer, 0, 0, null);
		if (m_applet.debugPaint) System.out.println("...done");

		gg.dispose();
	    }
	}
	finally //make sure we set this false
	{
	    // Runs even if a paint step throws, so back_buffer_active never stays true after an
	    // aborted frame.
	    synchronized (backBufferSyncObject)
	    {
		back_buffer_active = false;
	    }
	    somethingToLookAt = true;
	    m_applet.maybeStartAutoReplay(true, false);
	}

    }
    /**
     * Whenever painting is reported finished and no stroke is in progress, the applet re-checks
     * whether user actions may resume.
     */
    public synchronized void setWaitingForPainting(boolean p)
    {
	m_waiting_for_painting = p;
	if (!mouseIsDown()) m_applet.checkUserActions();//allow recording to resume
    }



    public void setMultiGraph(MultiGraphics m)
    {
	m_multi_graph = m;

    }
   public boolean waitForImage(Image img, String name)
    {
	return waitForImage(img, -1, name);
    }
    /**
     * A negative timeout means wait without limit. The wait is then repeated for as long as the
     * tracker still reports LOADING. A positive timeout waits once and returns whatever state was
     * reached. Returns false on interrupt or on any tracker error.
     */
    public boolean waitForImage(Image img, int timeout, String name)
    {
	MediaTracker t = new MediaTracker(this);

	Runtime rt;
	do
	{
	    rt = Runtime.getRuntime();
	    // A full collection before each wait, so the logged free memory reflects what is actually
	    // left for the image.
	    rt.gc();
	    System.out.println("waitForImage Total memory " + rt.totalMemory()
			       + " Free memory " + rt.freeMemory());
	    try
	    {
		t.addImage(img, 0);
		if (timeout> 0)
		    t.waitForID(0, timeout);
		else
		    t.waitForID(0);
	    }
	    catch (InterruptedException e)
	    {
		e.printStackTrace();
		return false;
	    }
	} while (timeout < 0 && (t.statusID(0, false) &MediaTracker.LOADING)!= 0);

	int status = t.statusID(0,false);
	if ((status & MediaTracker.ERRORED)!= 0)
	    System.out.println("waitForImage: Error loading "+name);
	System.out.println("status "+status
			   +" L "+MediaTracker.LOADING
			   +" A "+MediaTracker.ABORTED
			   +" E "+MediaTracker.ERRORED
			   +" C "+MediaTracker.COMPLETE
			   +" Error "+t.isErrorID(0)
			   + " check "+t.checkID(0));
	// isErrorAny covers only this tracker, which only ever holds img under id 0.
	return !t.isErrorAny();
    }


    /**
     * Overridden so AWT does not clear the panel to the background color before painting, which
     * would flicker.
     */
    public void update(Graphics g)
    {
	paint(g);
    }


    private void restoreCursor()

    {
	m_wait_cursor = false;
	setCursor(drawingCursor);
    }



    public Color getBackgroundColor()
    {
	return m_background_color;
    }

    public Dimension preferredSize() {
	return getPreferredSize();
    }

    /**
     * The photo is drawn only when loaded and fadeAlpha is above zero. Otherwise the canvas is
     * filled white, or black with a white box when masking to the drawing bounds.
     */
    public void drawImage(Graphics g)
    {
	if (m_applet.debug) System.out.println("drawImage "+m_loaded+imagePixelsReady);
	if (m_loaded && !imagePixelsReady)
	{
	    photoImage.flush();
	    System.out.println("drawImage: pixels not ready");
	    try //this waits for the pixels to be available.
	    {

		// Blocks until the grabber has filled m_Image_pixels. If interrupted, imagePixelsReady
		// stays false and the grab is tried again on the next paint.
		m_image_pg.grabPixels();
		imagePixelsReady = true;
	    }
	    catch (InterruptedException e)
	    {
		System.out.println("draw image pixel grabbing interrupted");
		e.printStackTrace();
	    }
	}


	if (m_loaded && m_applet.fadeAlpha > 0)
	{
	    if (m_applet.debugPaint)
		System.out.println("drawing unfaded image....");
	    g.drawImage(photoImage, 0, 0, this);//unfaded photo

	}
	else
	{

	    if (m_applet.maskToBounds)
	    {
		//if masking, mask to the drawing bounds.
		//start with a black background
		g.setColor(Color.black);
		g.fillRect(0, 0, m_applet.getCanvasWidth(),
			   m_applet.getCanvasHeight());
		//now put in the white bounds box
		g.setColor(Color.white);
		g.fillRect(m_applet.drawingLeft, m_applet.drawingTop,
			   m_applet.drawingWidth,
			   m_applet.drawingHeight);
		System.out.println("mask to "+m_applet.drawingLeft
				   +" "+m_applet.drawingTop
				   +" "+m_applet.drawingWidth
				   +" "+m_applet.drawingHeight);
	    }
	    else
	    {
		System.out.println("not masking");
		//if no mask, fill the whole canvas with white
		g.setColor(Color.white);
		g.fillRect(0, 0, m_applet.getCanvasWidth(),
			   m_applet.getCanvasHeight());
	    }
	    if (m_applet.debug)
		System.out.println("drawImage height"+m_applet.getCanvasHeight());
	}

    }
    //turn off drawing from the canvas, whether in the playback thread or user


    public void noUserCanvasActions()
    {
	// A non-drawing canvas keeps its cursor and user-action state unchanged.
	if (nonDrawing) return;
	m_user_actions = false;
	setCursor(waitCursor);
	m_wait_cursor = true;
    }

    public Insets insets() {
	return new Insets(0,0,0,0);
    }
    public Image getPhoto()
    {
	if (m_loaded)
	    return photoImage;
	return null;
    }
    /**
     * Every cursor change in this class passes through here, so suppressCursorChanges disables all
     * of them.
     */
    public void setCursor(Cursor cursor) //same as setCursor but allow suppress ability.
    {
	if (!m_applet.suppressCursorChanges)
	    super.setCursor(cursor);

    }

    private synchronized void setMouseDown(boolean b)
    {
	m_mouse_down = b;
	m_applet.checkUserActions();
	// The wait cursor is cleared only on release, and only if user actions were re-enabled while
	// the button was held.
	if (!b && m_user_actions & m_wait_cursor)
	    restoreCursor();
    }
    public void allowShadowActions(boolean b)
    {
	m_shadow_actions = b;
    }
    public synchronized boolean waitingForPainting()
    {
	return m_waiting_for_painting;
    }

    /**
     * m_applet is assigned first because noUserCanvasActions calls setCursor, which reads
     * m_applet. nonDrawing is still false at that call, so every canvas starts with user actions
     * off and the wait cursor set.
     */
    public ImageCanvas(gdraw applet, Color bg, boolean buffer, boolean drawing)
    {

	m_applet = applet;
	noUserCanvasActions();
	doubleBuffering = buffer;
	nonDrawing = !drawing;
	if (m_applet.debug) System.out.println("canvas drawing enabled: "+drawing);

	m_background_color = bg;
	setBackground(bg);
	setFont(new Font("Helvetica", Font.PLAIN, 12));

    }
    public void addNotify()
    {
	super.addNotify();
	setCursor(waitCursor);
    }
    //set scalefactor so it scales down to within m_max_canvas_width/height
    private void setScalefactor()
    {
	// Shrinks the drawing bounds to fit the maximum canvas size, keeping the aspect ratio.
	// Example: right 800, bottom 600, max 400x400. 800*400 = 320000 is greater than 600*400 =
	// 240000, so the width limits the scale: 400/800 = 0.5, giving bounds 400x300.
	int cw = m_applet.m_max_canvas_width;
	int ch = m_applet.m_max_canvas_height;
	System.out.println("set scalefactor: " + m_applet.drawingRight + " " + cw
			   + " "+ m_applet.drawingBottom+" "+ch);

	if (m_applet.drawingRight > cw || m_applet.drawingBottom > ch)
	{
	    // The cross-multiplication compares the two aspect ratios without dividing. Doubles keep
	    // the products from overflowing int.
	    if ((double)m_applet.drawingRight* ch
		> (double)m_applet.drawingBottom* cw)
		scalefactor *= (double)cw / m_applet.drawingRight;
	    else scalefactor *= (double)ch / m_applet.drawingBottom;
	    m_applet.drawingLeft = (int) (m_applet.drawingLeft * scalefactor);

	    m_applet.drawingRight = (int) (m_applet.drawingRight * scalefactor);
	    m_applet.drawingTop = (int) (m_applet.drawingTop * scalefactor);
	    m_applet.drawingBottom = (int) (m_applet.drawingBottom * scalefactor);
	    m_applet.drawingWidth = (int) (m_applet.drawingWidth * scalefactor);
	    m_applet.drawingHeight = (int) (m_applet.drawingHeight * scalefactor);

	}

	if (m_applet.adjustToBounds) //if no background image, no adjusting of the canvas size anyway.
	{
	    m_applet.setCanvasWidth(m_applet.drawingWidth);
	    m_applet.setCanvasHeight(m_applet.drawingHeight);
	}
	else
	{
	    m_applet.setCanvasWidth(m_applet.m_max_canvas_width);
	    m_applet.setCanvasHeight(m_applet.m_max_canvas_height);
	}
	// init must come after the canvas size is set, because it copies that size into the size and
	// fullClipBounds.
	init();

    }

    public void repaint()
    {
	// Always requests the whole canvas. fullClipBounds is set only by init.
	schedulePaint(fullClipBounds);
    }

    public void paint(Graphics g)
    {
	// An existing back buffer already holds the last frame, so expose events just copy it and
	// start no new paint.
	if (backBuffer != null)
	{
	    m_applet.setDebugLabel("p", true);
	    g.drawImage(backBuffer, 0, 0, null);
	}
	else
	{
	    m_applet.setDebugLabel("s", true);
	    schedulePaint(g.getClipBounds());
	}
    }
    // reference to the region that needs to be painted; access is to be
    // synchronized on this object:

    private Rectangle clipUnion;

    // true iff paint() has scheduled a new paint that is not yet in progress:
    private boolean paintRequested = false;

    // true while a paint thread is in progress or should be in progress
    private boolean painting = false;


    /**
       used by paint(Graphics) to schedule a paint, either because paint() was
       called or because a call to repaint() requested a paint
    */
    private synchronized void schedulePaint(Rectangle r) {

	// Requests are coalesced. Clip areas are unioned and at most one paint thread runs at a time.
	// Setting paintRequested under this lock means a running thread picks the request up before it
	// can exit.
	paintRequested = true;
	if (clipUnion == null) {
	    clipUnion = r;
	} else {
	    clipUnion = clipUnion.union(r);
	}

	if (!painting) {
	    painting = true;
	    new Thread(this).start();
	}
    }

    /** calls repaint() and waits for the scheduled paint to be done */
    public synchronized void repaintAndWait()
    {
	repaint();

	try {
	    wait();
	} catch (Exception e) {
	    // whenever; the important thing is that we resume once the
	    // awake has been signaled. Do not print a stack trace since we
	    // may see an InterruptedException
	}
    }
    /**
       used by run() to find out whether there is an area that needs painting.
       This method is also responsible for setting and resetting
       <code>paintRequested</code> and <code>painting</code>.
    */
    private synchronized Rectangle regionToPaint() {

	// painting is cleared in the same synchronized step that finds no more work, so any later
	// schedulePaint starts a new thread.
	if (paintRequested) {
	    paintRequested = false;
	    Rectangle ret = clipUnion;
	    clipUnion = null;
	    return ret;
	} else {
	    painting = false;
	    // Wakes repaintAndWait callers only once every queued region has been painted.
	    notifyAll(); // notify all threads waiting on this to return like this
	    return null;
	}
    }
    public void deleteBackBuffer()
    {
	synchronized (backBufferSyncObject)
	{
	    backBuffer = null;
	}
    }

    /**
     * Screen coordinates are divided by scalefactor to map back to drawing coordinates. Example:
     * at 0.5, x = 100 becomes 200.
     */
    public boolean mouseUp(Event evt, int x, int y)
    {
	if (scalefactor != 1.0)
	{
	    x = (int)(x/scalefactor);
	    y = (int)(y/scalefactor);
	}
	if (m_applet.doingText())
	{
	    m_applet.textMouseUp(x, y);
	}
	else if (mouseIsDown())
	{
	    setMouseDown(false);

	    if (m_applet.isLasso())
		 m_applet.addToPolygon(x, y, DrawingElement.DRAW_TEMPORARY_LASSO, true);
	    else
	    {
		// The final point is forced onto the undo stack before the line is saved, so undo removes
		// the whole stroke.
		m_current_line.addPoint(new Point(x, y), true); //force onto undo stack
		m_applet.saveElement(m_current_line, true);
	    }
	    if (m_applet.userWorkIsDefective()) m_applet.moveOriginalToUserWork();
	}
	if (m_applet.enableText)
	    repaint();

	return true;
    }

    public Dimension minimumSize()
    {
	return getMinimumSize();
    }
    /**
     * Sources are tried in order until one loads. Standalone mode loads the path directly.
     * Otherwise the order is: relative to the input file or URL, then a local file path, then
     * relative to the document base, then the document base without its reference part. On failure
     * every image field is cleared.
     */
    public void loadImage()
    {
	String type = m_applet.getImageSource();
	String str = m_applet.getPhotoString();
	if (m_applet.debug) System.out.println("loadImage str ["+str+"] prev ["+previous_string+"]"+m_loaded);

	if (type.equals("none") || str == null)
	{
	    str = "";
	}
	if (!str.equals(""))
	    System.out.println("loadImage: Attempting to load background image "+str);
	else
	    System.out.println("loadImage: no background image requested");
	String strf = m_applet.getFinalNameFromPath(str); //if we just need the filename part, this will get set
	imagePixelsReady = false;

	// Reset here so setScalefactor scales from 1.0 and does not compound an earlier image's scale.
	scalefactor = 1.0;

	URL url = null;
	m_loaded = false;

	// A cache hit skips all URL loading, but m_loaded stays false unless loaded below.
	boolean got_it_from_cache = m_applet.setImageFromMemoryCache(str);
	if (!str.equals("") && !got_it_from_cache)
	{
	    if (!m_applet.isStandAlone())
	    {
		//try to load the file relative to the input file/URL, if possible.
		if (m_applet.input != null)
		{
		    //trying to get reasonable results for local file as well
		    File f = m_applet.input.getFileObject();
		    if (f != null) //input is a file object
		    {
			File file = new File(f.getParent(),  strf);
			try
			{
			    url = new URL("file", "", file.toString().replace('\\', '/'));
			    System.out.println("trying image url (from input as file) "+url);
			}
			catch (Exception e)
			{
			    System.out.println("failed to create url from input (as file) for photo "+file.toString());
			    url = null;
			}
		    }
		    else
		    {
			URL base;

			try
			{
			    base = m_applet.input.getURL();
			    url = new URL(base,strf);
			    System.out.println("trying image url (from input as url) "+url);
			}
			catch (Exception e)
			{
			    System.out.println("failed to create url from input (as url) for photo "+m_applet.input.toString());
			    url = null;
			}
		    }
		    if (url != null)
		    {
			m_Image = m_applet.getImage(url);
			m_loaded = waitForImage(m_Image, "background image");
		    }
		}

		if (!m_loaded && (type.equals("file") || type.equals("here") && m_applet.input.isLocalFile()))
		{
		    // we were given a local filename on the command line
		    try
		    {
			url =  new URL("file", "", str.replace('\\', '/'));
			System.out.println("trying image file url: "+url);
			m_Image = m_applet.getImage(url);//this may produce an error if the image can't be fetched, and then m_loaded will be false.
			m_loaded = waitForImage(m_Image, "background image");
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
			m_Image = null;
			m_loaded = false;
		    }
		}
		if (!m_loaded)//didn't load as file with relative path
		{


		    try
		    {
			if (type.equals("file"))
			    str = strf;  //just the filename part
			url =  new URL(m_applet.getDocumentBase(), str);
			if (m_applet.useAbsoluteImagePath) m_applet.setPhotoString(url.toExternalForm());
			System.out.println("trying image file url: "+url);
			m_Image = m_applet.getImage(url);//this may produce an error if the image can't be fetched, and then m_loaded will be false.
			m_loaded = waitForImage(m_Image, "background image");
			if (!m_loaded)
			{
			    URL docBase = m_applet.getDocumentBase();
			    //remove any ref="#<blah>" reference, and try loading again to see if that works.
			    URL stripped = new URL(docBase.getProtocol(),
					  docBase.getHost(),
					  docBase.getPort(),
					  url.getFile());

			    System.out.println("trying image file url: "+stripped);
			    m_Image = m_applet.getImage(stripped);//this may produce an error if the image can't be fetched, and then m_loaded will be false.
			    m_loaded = waitForImage(m_Image, "background image");

			}
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
			m_Image = null;
			m_loaded = false;
		    }

		}

	    }
	    else //standalone
	    {
		System.out.println("standalone");
		m_Image = Toolkit.getDefaultToolkit().getImage(str);
		m_loaded = waitForImage(m_Image, "background image");
	    }
	    if (m_Image == null || !m_loaded)
	    {
		m_loaded = false;
		m_Image = null;
		photoImage = null;
		m_Image_pixels = null;
	    }

	    if (url != null)
		System.out.println("Loaded image from url: "+url);
	}

	if (m_loaded)//if loaded, then resize the drawing bounds to the image
	{


	    m_applet.adjustToBounds = true;
	    int image_width = m_Image.getWidth(null);
	    int image_height = m_Image.getHeight(null);

	    if (m_applet.drawingWidth < 0) m_applet.setDrawingBounds(0, 0, image_width, image_height);
	    // Clips the drawing bounds to the image. Example: image 640 wide, left 40, right 700 gives
	    // width 640 - 40 = 600.
	    if (image_width < m_applet.drawingRight)
		m_applet.setDrawingBounds(m_applet.drawingLeft, m_applet.drawingTop,image_width-m_applet.drawingLeft, m_applet.drawingHeight);
	    if (image_height < m_applet.drawingBottom)
		m_applet.setDrawingBounds(m_applet.drawingLeft, m_applet.drawingTop,m_applet.drawingWidth, image_height - m_applet.drawingTop);


	    setScalefactor(); //call this after all setting of scalefactor is done
	    //by now drawingWidth etc always set

	    if (scalefactor != 1.0)
	    {
		// The image is scaled by scalefactor, as the bounds were, so canvas pixels line up with
		// drawing coordinates multiplied by scalefactor.
		m_Image = m_Image.getScaledInstance((int) (image_width * scalefactor), (int) (image_height * scalefactor), Image.SCALE_DEFAULT);
		m_loaded = waitForImage(m_Image, "scaled background image");
		if (!m_loaded)
		{
		    System.out.println("scaling failed");
		}
		else
		    System.out.println("scaled "+m_Image.getWidth(null)+" "+m_Image.getHeight(null));

	    }


	}
	else  //not loaded  (We can get here if there was a previous image loaded, and now there is no image requested.)
	{

	    System.out.println("drawing width "+m_applet.drawingWidth+" "+m_applet.drawingRight);
	    if (m_applet.drawingWidth < 0) m_applet.setDrawingBounds(0, 0, m_applet.m_max_canvas_width, m_applet.m_max_canvas_height); //set bounds if none currently set

	    System.out.println("drawing width "+m_applet.drawingWidth+" "+m_applet.drawingRight);

	    setScalefactor();//in case bounds need adjusting to fit into max canvas
	}


	// Dropped so the next paint creates a back buffer at the new canvas size.
	deleteBackBuffer();
	if (m_loaded)
	{
	    imageLoadedRoutine();
	    m_applet.realEraseColor = Color.cyan;

	}
	else
	{
	    m_applet.setImageSource("none");
	    m_applet.realEraseColor = Color.white;
	}

	// The workaround color is derived from the erase color, so it must be recomputed after the
	// erase color changes.
	m_applet.workaroundEraseColor = m_applet.getWorkaroundColor(m_applet.getColorIndex(m_applet.realEraseColor));

	invalidate();
	m_applet.validateTopWindow();

	repaint();


    }


    public Image getBackBuffer()
    {
	synchronized (backBufferSyncObject)
	{
	    return backBuffer;
	}
    }

    //allow user input
    public void restoreUserCanvasActions()
    {
	// The cursor is restored only when no button is held. Otherwise setMouseDown(false) restores
	// it on release.
	if (!nonDrawing) m_user_actions = true;
	if (!mouseIsDown())
	    restoreCursor();

    }


    public Dimension getPreferredSize()
    {
	return new Dimension(m_applet.getCanvasWidth(), m_applet.getCanvasHeight());
    }

    public Dimension getMinimumSize()
    {
	return getPreferredSize();
    }

    /**
     * Any new stroke or text press truncates the redo stack before it is handled.
     */
    public boolean mouseDown(Event evt, int x, int y)
    {
	if (scalefactor != 1.0)
	{
	    x = (int)(x/scalefactor);
	    y = (int)(y/scalefactor);
	}

	m_applet.truncateDrawing(); //truncate redo stack
	if (m_applet.doingText())
	{
	    m_applet.textMouseDown(x, y);

	}
	else if (m_user_actions || m_shadow_actions) //drawing needs to be enabled
	{
	    // A null color marks an eraser line.
	    setMouseDown(true);
	    currentLinePen = m_applet.getCurrentPen();
	    currentLinePen.startLine(x, y);



	    if (m_applet.isLasso())
		m_applet.addToPolygon(x, y, DrawingElement.DRAW_TEMPORARY_LASSO, true);
	    else
	    {
		Color c;
		if (m_applet.getEraser())
		    c = null;
		else
		    c = m_applet.getColor();

		//if c is null, is eraser line
		m_current_line = new LineDrawingElement(m_applet, c,
							      m_applet.getThickness());
		m_current_line.addPoint(new Point(x, y), true);
	    }
	}

	return true;
    }
    public void run()
    {
	if (m_applet.debug) System.out.println("<<<<< CANVAS RUN "+Thread.currentThread());

	Rectangle r;
    	// Loops until no region is pending. regionToPaint then clears painting, and the thread
    	// ends.
    	while ( (r=regionToPaint()) != null)
	{
	    Graphics g = null;
	    try
	    {
		g = getGraphics();
		if (m_applet.debugPaint) System.out.println("calling doPaint");
		// Restricts drawing to the unioned area requested by schedulePaint.
		g.setClip(r.x, r.y, r.width, r.height);
		doPaint(g);
	    }
	    catch (Exception e) //make sure we don't shut down for an error in paint
	    {
		System.out.println("Exception while painting");
		e.printStackTrace();
	    }
	    finally
	    {
		// In finally, so a failed paint still disposes its Graphics, reports painting done and
		// releases the inactivateUponPaint element.
		if (g != null) g.dispose();
		setWaitingForPainting(false);
		if (m_applet.inactivateUponPaint != null)
		{
		    m_applet.inactivateUponPaint.setActive(false);

		    m_applet.inactivateUponPaint = null;
		}
		if (m_applet.debugPaint) System.out.println("paint run done");
	    }
	}
	if (m_applet.debug) System.out.println(">>>>>> CANVAS RUN DONE "+Thread.currentThread());
    }

    public void init()
    {

	setSize(m_applet.getCanvasWidth(), m_applet.getCanvasHeight());
	fullClipBounds = new Rectangle(0, 0, m_applet.getCanvasWidth(), m_applet.getCanvasHeight());
    }
    /**
     * Grabs the image's pixels into m_Image_pixels and rebuilds photoImage from them. Scansize
     * equals the width, so pixel (x, y) sits at index y*width + x.
     */
    private void imageLoadedRoutine()
    {
	int image_width = m_Image.getWidth(null);
	int image_height = m_Image.getHeight(null);
	System.out.println("Image width "+image_width+"  height "+image_height);

	//now figure out the pixel stuff.
	if (!imagePixelsReady)
	{
	    // Sized width*height, one int per pixel.
	    m_Image_pixels = new int[image_width*image_height];
	    m_image_pg = new PixelGrabber(m_Image, 0, 0, image_width, image_height, m_Image_pixels, 0, image_width);

	    try //this waits for the pixels to be available.
	    {

		m_image_pg.grabPixels();
		imagePixelsReady = true;
	    }
	    catch (InterruptedException e)
	    {
		System.out.println("pixel grabbing interrupted");
		e.printStackTrace();
	    }
	}

	photoImage = createImage(new MemoryImageSource(image_width, image_height, m_Image_pixels, 0, image_width));

    }

    public boolean mouseDrag(Event evt, int x, int y)
    {
	// The unscaled coordinates are kept because mouseDown applies the scalefactor itself. Passing
	// scaled values would scale them twice.
	int oldx = x;
	int oldy = y;
	if (scalefactor != 1.0)
	{
	    x = (int)(x/scalefactor);
	    y = (int)(y/scalefactor);
	}

	if (m_applet.doingText())
	{
	    m_applet.textMouseDrag(x, y);
	}
	else
	{
	    if (!mouseIsDown())
	    {
		// no mouse down seen yet: start the line here
		mouseDown(evt, oldx, oldy);
	    }
	    if (mouseIsDown())
	    {
		// The pen may adjust the point before it is added.
		Point p = currentLinePen.nextPoint(x, y);
		x = p.x;
		y = p.y;
		if (m_applet.isLasso())
		    m_applet.addToPolygon(x, y, DrawingElement.DRAW_TEMPORARY_LASSO, true);//end mouse down is same
		else
		    m_current_line.addPoint(new Point(x, y), true);
	    }
	}
	return true;
    }


    //Graphics functions
    public Graphics getBackBufferGraphics()
    {
	synchronized (backBufferSyncObject) {
	    if (backBuffer == null)
		return null;
	    else
		return backBuffer.getGraphics();
	}
    }

    public boolean mouseMove(Event evt, int x, int y)
    {
	if (scalefactor != 1.0)
	{
	    x = (int)(x/scalefactor);
	    y = (int)(y/scalefactor);
	}
	if (m_applet.doingText())
	{
	    m_applet.textMouseMove(x, y);
	}
	return true;
    }



    boolean first_mouse_up = true;
    int mouse_up_counter = 0;

    final int too_much_stuff = 20;



}
