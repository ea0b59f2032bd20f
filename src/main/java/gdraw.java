import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.wfc.app.SystemInformation;
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runnable so that a worker thread can carry out the queued requests. ensureThreadRunning starts
 * one when runAction is not positive, and run returns once setRunAction finds nothing left,
 * leaving runAction at 0 for the next request.
 */
public class gdraw extends Applet implements Runnable {


	/**
	 * Image cache shared by every gdraw instance in the JVM. setImageMemoryCache fills it, and
	 * setImageFromMemoryCache uses it when the photo string matches and empties it on each call,
	 * hit or miss. Both methods hold the gdraw.class lock while touching these fields.
	 */
	static private String cachedImageString = null;
	static private String cachedImageSource = null;
	static private Image cachedImage = null;
	static private double cachedScalefactor = 1.0;
	static private int cachedImagePixels[] = null;
	/**
	 * Drawing cache, also static and guarded by gdraw.class. setDrawingMemoryCache stores the
	 * current elements, photo and bounds under a name, and getDrawingFromMemoryCache hands them
	 * back when asked for exactly that name.
	 */
	static private String cachedDrawingName = null;
	static private Drawing cachedDrawing;
	static private String cachedDrawingImage;
	static private String cachedDrawingImageSource;
	static private int cachedDrawingLeft = 0, cachedDrawingTop = 0;
	/**
	 * These placeholder sizes are not read before being replaced: getDrawingFromMemoryCache
	 * returns early while cachedDrawingName is null, and setDrawingMemoryCache sets the name and
	 * the sizes together.
	 */
	static private int cachedDrawingWidth = 123, cachedDrawingHeight = 123;
	/**
	 * Name under which a drawing with no output file is cached. setDrawingCacheID gives it a
	 * timestamped value the first time it is needed, and it keeps that value afterwards.
	 */
	static private String drawingMemoryCacheID = "";

	/**
	 * recreateDrawing waits on this object after handing a caption to setNewCaption when
	 * SupplyCaptions is on; continueReplay notifies it so the replay can go on.
	 */
	private Object replayCoordSyncObject = new Object();
	/**
	 * Replaced by setPenType: a RelaxingPen for a numeric pen type choice, a StraightPen
	 * otherwise.
	 */
	private Pen currentPen = new StraightPen();

	/**
	 * Drawing file currently being read. It is set by setInput and cleared by newDrawing.
	 */
	public DrawingFile input;
	private DrawingFile output; // output from applet, drawing is saved here
	/**
	 * Name and file requested for the next start. initFileOps sets them from the InputFile
	 * parameter, and stopFileOps points them at the drawing that was open, so that startFileOps
	 * reopens it.
	 */
	private String reqInputString = "";
	private DrawingFile reqInput = null;

	private Drawing elements = new Drawing(); // collection of elements in the
												// current drawing
	private boolean userWorkDefective = false;
	/**
	 * Reply from the last upload through sendBackDrawing. Null or empty means nothing has been
	 * sent successfully; any other value is the server reply, and later sends return it unchanged.
	 */
	private String sentBackDrawing = null;

	private boolean m_ready_to_work = false; // user can work on the drawing
	/**
	 * True from doInit or doStart until stop or finalSendBackDrawing. While it is false, showMsg
	 * shows no dialog, recreateDrawing leaves its element loop and the save prompts stop
	 * repeating.
	 */
	private boolean appletGoing = false;

	private TextDrawingElement selectedText = null; // which text was selected
	private TextDrawingElement editedText = null; // which text was being typed
													// into

	private TextDrawingElement movingText = null;
	int lastTextx = 0; // the mouse last position
	int lastTexty = 0; // for moving text

	/**
	 * Upper bound for the canvas size unless ScrollCanvas is on. doInit replaces both values from
	 * main_canvas or from the DrawingWidth and DrawingHeight parameters.
	 */
	public int m_max_canvas_width = 500;
	public int m_max_canvas_height = 300;
	public int m_canvas_height = m_max_canvas_height;
	// bounds which the drawing fits within
	public int drawingLeft = 0;
	/**
	 * drawingRight and drawingBottom are derived from these by setDrawingBounds. A width and
	 * height of -1 mark the bounds as not yet known.
	 */
	public int drawingTop = 0;
	public int drawingWidth = m_max_canvas_width;
	public int drawingHeight = m_max_canvas_height;
	public int drawingRight = m_max_canvas_width;
	public int drawingBottom = m_max_canvas_height;
	public int defaultFontsize = 10;

	/**
	 * Where the background photo comes from, read together with m_image_source: a path or URL, or
	 * null when the source is none.
	 */
	private String m_photo_string;

	/**
	 * Filtered views of original and user_work, built in setupImages. These views are what gets
	 * painted and grabbed for JPEG output, while the unfiltered images are the ones drawn into.
	 */
	Image original_image;
	Image user_work_image;
	String lineSeparator;

	boolean ccWanted; // whether to email cc'd to the email sender
	String fromName; // email sender
	String fromEmail; // email sender
	String todoURL;

	//////////////////////////////////////////////////////
	// booleans
	//////////////////////////////////////////////////////
	public boolean debug = false;

	/**
	 * When true, setCanvasWidth and setCanvasHeight accept sizes beyond the maximum, and
	 * mainCanvas wraps the canvas in a scroll pane.
	 */
	private boolean scrollCanvas;

	public boolean maskToBounds = false; // set the clipping region between
											// every draw

	boolean suppressCursorChanges = false;
	/**
	 * From the UseMemoryCache parameter. When false, the memory cache lookups return nothing and
	 * getOutputFilename gives an empty name when there is no output file.
	 */
	boolean useMemoryCache;
	/**
	 * Selects which filtered view userDrawing and getJpeg use: original_image when true,
	 * user_work_image when false.
	 */
	private boolean current_is_original = false;
	/**
	 * Offscreen images of canvas size. recreateDrawing draws into original and then copies it over
	 * user_work, and the compare and choose actions copy one image over the other.
	 */
	private Image user_work;
	private Image original;

	private ImageCanvas m_canvas;
	private boolean m_locating_text = false; // waiting for a text clicking
	private boolean m_choosing_text = false; // choosing a text to work on
	private TextDrawingElement currentTextDrawingElement = null; // generated as
																	// needed
	private LassoDrawingElement m_lasso_polygon;

	/**
	 * One specVector per object, group, canvas or button name, each holding its param/value pairs.
	 * searchForObject searches it linearly, ignoring case.
	 */
	private Vector object_list = new Vector();

	/**
	 * Type of the current token of paramsto. It is set by getNextParamToken and tested by the
	 * parameter parsing methods.
	 */
	int paramtoktype;
	StreamTokenizer paramsto; // this parses the startup parameters

	/**
	 * Action the worker thread is doing or will do next, chosen by setRunAction: -1 before the
	 * first thread, 0 when idle, and positive while work is pending.
	 */
	private int runAction = -1; // initialy it's not running

	/**
	 * whether the parameter tokenizer is at the end of a line
	 */
	public boolean paramAtEol() {
		// Besides a newline, end of input and a semicolon also end a line, so "a 1; b 2" is read
		// as two lines.
		return paramtoktype == '\n' || paramtoktype == StreamTokenizer.TT_EOF
				|| paramtoktype == ';';
	}

	public String getJpegUploadStatus() {
		// Reported as pending while a JPEG upload is queued or running as action 4 and no reply
		// has been recorded yet.
		if (sentBackDrawing == null && jpegUploadIsWanted()) {
			return "pending";
		}
		// Reached when no upload is wanted but nothing was sent back yet, as well as after a send;
		// nothing sent back or an empty string is read as a failed send and any other string as
		// success.
		if (sentBackDrawing == null || sentBackDrawing.equals("")) {
			return "failed";
		}
		return "succeeded";
	}

	public void fileDone() {
		// Puts the main card back on the bottom panel and re-enables user input after a file
		// operation.
		normalButtonPanel();
		restoreUserActions();
	}

	public String getReqInputString() {
		return reqInputString;
	}

	public boolean doingText() {
		// True while the user is placing, choosing or editing a text annotation.
		return m_locating_text || m_choosing_text;
	}

	/**
	 * draw the current text and every text element with its outline
	 */
	public void paintText(Graphics g) {
		if (editedText != null) {
			editedText.resetCursorPresent();
		}
		// The annotation being typed into may not yet be in elements, so it is drawn here on its
		// own. The moving and edited styles are chosen by identity with movingText and editedText.
		if (currentTextDrawingElement != null) {
			currentTextDrawingElement.drawText(g,
					movingText == currentTextDrawingElement,
					editedText == currentTextDrawingElement);
			currentTextDrawingElement.drawOutline(g, m_choosing_text,
					selectedText, editedText, false);
		}
		// Stored annotations are drawn in drawing order, so a later one is painted over an earlier
		// one where they overlap.
		for (int i = 0; i < elements.numelements(); i++) {
			if (elements.elementAt(i) instanceof TextDrawingElement) {
				((TextDrawingElement) elements.elementAt(i)).drawText(g,
						movingText == elements.elementAt(i),
						editedText == elements.elementAt(i));
				((TextDrawingElement) elements.elementAt(i)).drawOutline(g,
						m_choosing_text, selectedText, editedText, false);
			}
		}
	}

	/**
	 * read the todo list relative to the document base
	 *
	 * @return the text of the todo list, or an error note
	 */
	public String getTodoListText() {
		if (todoURL.equals("")) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		try {
			URL url = new URL(getDocumentBase(), todoURL);
			InputStreamReader reader = new InputStreamReader(url
					.openConnection().getInputStream());
			BufferedReader br = new BufferedReader(reader);
			// Lines are joined again with the platform line separator, whatever line ends the file
			// used.
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {
				buffer.append(line);
				buffer.append(lineSeparator);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If nothing was read, the text becomes a single "could not read" note; text already
			// read is kept and followed by an error line.
			if (buffer.length() == 0) {
				buffer.append("Could not read todo file." + lineSeparator);
			} else {
				buffer.append(lineSeparator + "Error while reading todo file."
						+ lineSeparator);
			}
		}
		return buffer.toString();
	}

	public void setDrawingMemoryCache(String cacheName) {
		synchronized (gdraw.class) {
			// An empty name is replaced with a timestamped one, so the cache entry always has a
			// non-empty name to be found by.
			if (cacheName.equals("")) {
				cacheName = "Memory Cache " + new Date().toString();
			}
			cachedDrawingName = cacheName;
			// Stores a reference to the live elements object, not a copy. re_init later gives this
			// applet a new Drawing rather than clearing this one.
			cachedDrawing = elements;
			cachedDrawingImage = m_photo_string;
			cachedDrawingImageSource = getImageSource();
			cachedDrawingLeft = drawingLeft;
			cachedDrawingTop = drawingTop;
			cachedDrawingWidth = drawingWidth;
			cachedDrawingHeight = drawingHeight;
		}
	}

	/**
	 * wake up a replay waiting on the replay sync object
	 */
	public void continueReplay() {
		// notifyAll must hold the monitor of the object being waited on, hence the synchronized
		// block.
		synchronized (replayCoordSyncObject) {
			replayCoordSyncObject.notifyAll();
		}
	}

	/**
	 * keep the image in application memory
	 */
	public void setImageMemoryCache() {
		synchronized (gdraw.class) {
			String src = getImageSource();
			// A drawing with no background image leaves the image cached earlier in place.
			if (!src.equals("none")) {
				cachedImageSource = src;
				cachedImage = m_canvas.m_Image;
				cachedScalefactor = getScalefactor();
				// Pixels are cached only once the canvas reports them ready. Otherwise null is
				// stored, and setImageFromMemoryCache then marks the pixels as not ready.
				if (m_canvas.imagePixelsReady)
					cachedImagePixels = m_canvas.m_Image_pixels;
				else
					cachedImagePixels = null;
				cachedImageString = m_photo_string;
			}
		}
	}

	public synchronized void requestJpegUpload() {
		// setRunAction consumes the flag as action 4. Both methods hold the applet lock, so the
		// flag cannot be missed between the check for a running thread and its start.
		jpegUploadWanted = true;
		ensureThreadRunning();
	}


	private boolean waitingForPainting() {
		// Before mainCanvas has run there is no canvas, so nothing can be waiting to paint.
		if (m_canvas != null) {
			return m_canvas.waitingForPainting();
		} else {
			return false;
		}

	}


	/**
	 * low level execution for setInt
	 */
	public void setInt(String keyword, String param, int value) {
		// Stores an integer under keyword.param. An existing pair is overwritten, a new param is
		// appended to its object, and an unknown keyword creates a new object at the end of
		// object_list.
		specVector oldspecVector;
		pvPair oldpvPair;
		if ((oldspecVector = searchForObject(keyword)) != null) {
			if ((oldpvPair = searchForValue(oldspecVector, param)) != null) {
				oldpvPair.storeValue(new Integer(value));
			} else {
				oldspecVector.addElement(new pvPair(param, new Integer(value)));
			}
		} else {
			specVector new_specVector = new specVector(100, 100);
			new_specVector.addElement(new pvPair(param, new Integer(value)));
			new_specVector.storeName(keyword);
			object_list.addElement(new_specVector);
		}

	}





	/**
	 * set cursor
	 */
	public void addNotify() {
		super.addNotify();
		// Read here so the setCursor override already honours SuppressCursorChanges when the wait
		// cursor is set below, before doInit has run on the worker thread.
		suppressCursorChanges = getStringParameter("SuppressCursorChanges",
				"false").equals("true");

		System.out
				.println("add notify suppress cursor changes "
						+ suppressCursorChanges);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * low level manipulation for getInt
	 */
	public int getInt(String keyword, String param, int valueIfNotThere) {
		// Looks up keyword.param as an Integer. When the object exists but lacks the param and
		// names another object with "is", the lookup repeats on that object. For example, button2
		// with "is button1" and no width returns button1's width, or valueIfNotThere if neither
		// has one. An unknown keyword returns the default directly.
		specVector oldspecVector;
		pvPair oldpvPair;
		if ((oldspecVector = searchForObject(keyword)) != null) {
			if ((oldpvPair = searchForValue(oldspecVector, param)) != null) {
				// The value must have been stored by setInt, which parameter types 3 and 4 use;
				// values of the string types are stored by setString instead.
				return ((Integer) oldpvPair.getValue()).intValue();
			} else {// fall back to the scheme named by "is"
				String scheme = getString(keyword, "is", null);
				if (scheme != null) {
					return getInt(scheme, param, valueIfNotThere);
				}
			}
		}
		return valueIfNotThere;
	}

	public Font figureOutFont(String objName, String font) {
		// font is a suffix: "" reads the keys font, font_size and font_style, while "3" reads
		// font3, font3_size and font3_style. Without a font name no Font is built, and the caller
		// keeps its current one.
		String fontName = getString(objName, "font" + font, null);
		if (fontName != null) {
			// A missing size falls back to defaultFontsize, which is 10 unless changed.
			int fontSize = getInt(objName, "font" + font + "_size", defaultFontsize);
			Vector fontStyles = getVector(objName, "font" + font + "_style");
			// Bold adds Font.BOLD and italic adds Font.ITALIC, so "bold italic" gives both; a
			// repeated style word adds again and changes the style.
			int finalFontStyle = Font.PLAIN;
			for (int i = 0; i < fontStyles.size(); i++) {
				if (((String) fontStyles.elementAt(i))
						.equalsIgnoreCase("bold")) {
					finalFontStyle += Font.BOLD;
				} else if (((String) fontStyles.elementAt(i))
						.equalsIgnoreCase("italic")) {
					finalFontStyle += Font.ITALIC;
				}
			}

			return new Font(fontName, finalFontStyle, fontSize);
		} else {
			return null;
		}
	}

	/**
	 * drag a text by offsets from previous position
	 *
	 * @param x
	 *            x new position of text
	 * @param y
	 *            y new position of text
	 */

	public void textMouseDrag(int x, int y) {
		// The text is drawn with the moving flag at its old place and again after being shifted by
		// the mouse movement since the last event. For example, a last position of (10,20) and a
		// new one of (15,18) move it by (5,-2).
		if (selectedText != null) { // just ismply dragging
			Graphics g = m_canvas.getGraphics();
			movingText = selectedText;
			selectedText.drawText(g, true, editedText == selectedText);
			selectedText.moveLocation(x - lastTextx, y - lastTexty);
			selectedText.drawText(g, true, editedText == selectedText);
			g.dispose();
		}
		// Updated even when no text is selected, so a drag always measures from the latest mouse
		// position.
		lastTextx = x;
		lastTexty = y;

	}

	public synchronized void ensureThreadRunning() {
		// runAction is -1 before any worker exists and 0 after a worker has found nothing to do,
		// so a new thread is started only in those cases. setRunAction picks the first action
		// before the thread starts, so the thread's loop sees a positive value.
		if (runAction <= 0) {
			setRunAction();
			Thread t = new Thread(this);
			t.start();
		}
	}

	public void setPenType(String s) {
		try {
			// A number is read as a percentage: "50" gives RelaxingPen(0.5). Anything that does
			// not parse, including null, gives a StraightPen.
			double d = Integer.parseInt(s);
			currentPen = new RelaxingPen(d / 100.0);
		} catch (Exception e) {
			currentPen = new StraightPen();
		}

	}

	public void destroy() {

	}

	public boolean mouseUp(Event evt, int x, int y) {

		return true;
	}

	/**
	 * draw the current image, original or user work, and the lasso
	 *
	 * @param g
	 *            Graphic context
	 */
	public void userDrawing(Graphics g) {
		// The clip is set on g before any drawing, so nothing outside the drawing bounds appears.
		if (maskToBounds) {
			g.clipRect(drawingLeft, drawingTop, drawingWidth, drawingHeight);
		}
		if (getPhoto() == null) { //not showing a photo
			// Without a photo the filtered images, which turn the workaround colours back into
			// real ones, are drawn with no wait: their source delivers the pixels at once.
			Image drawImage = current_is_original ? original_image : user_work_image;
			// Without a photo the view is flushed and drawn once, with no image observer and no
			// wait.
			if (drawImage != null) {
				drawImage.flush();
				g.drawImage(drawImage, 0, 0, null);
			// The lasso outline is drawn on top of the image in screen-only lasso mode.
			if (isLasso()) {
				m_lasso_polygon.redraw(true, 0, DrawingElement.DRAW_SCREEN_LASSO_ONLY, g);
				}}
				return;
		}

		// With a photo, the chosen filtered view may not have all its pixels yet. It is therefore
		// drawn, waited for by the canvas for up to 5000 ms, and drawn again.
		Image drawImage =
				current_is_original ?
				original_image :
				user_work_image;
	
		if (current_is_original) {
			setDebugLabel("o", true);
		} else {
			setDebugLabel("u", true);
		}
		if (drawImage != null) {
				// Holds the monitor of the unfiltered image behind the chosen view while that view
				// is flushed, waited for and redrawn.
				synchronized (current_is_original ? original : user_work) {
					if (debug)
						System.out.println(drawImage.getWidth(this)
								+ " current drawing dims " + drawImage.getHeight(this));
					// flush discards the view's cached pixels, so the next drawImage rebuilds them
					// from the current contents of the backing image.
					drawImage.flush();
					setDebugLabel("(", true);

					g.drawImage(drawImage, 0, 0, this);
					if (debug)
						System.out.println("waiting for current " + drawImage);
					if (debug)
						System.out.println(drawImage.getWidth(this)
								+ " current drawing dims " + drawImage.getHeight(this));
					m_canvas.waitForImage(drawImage, 5000, "image of current drawing");
					setDebugLabel(")", true);
					if (debug)
						System.out.println(drawImage.getWidth(this)
								+ " current drawing dims " + drawImage.getHeight(this));
						
					if (debug)
						System.out.println("done waiting for current");
					g.drawImage(drawImage, 0, 0, null);

				if (isLasso()) {
					m_lasso_polygon.redraw(true, 0, DrawingElement.DRAW_SCREEN_LASSO_ONLY, g);
				}
			}
		}

	}

	public void moveOriginalToUserWork() {
		// Copies the drawing in original over the working image and marks the working image as
		// sound again.
		Graphics g = user_work.getGraphics();
		g.drawImage(original, 0, 0, null);
		g.dispose();
		userWorkDefective = false;
	}


	public Frame getFrame() {
		// Climbs from the innermost enclosing Frame to the outermost one, so dialogs are owned by
		// the top-level window. With no Frame at all, a new empty Frame is returned, so callers do
		// not get null.
		Frame f;
		Container c;
		Frame d;
		if ((f = getParentFrame(this)) != null) {
			for (c = f.getParent(); c != null;) {
				if ((d = getParentFrame(c)) != null) {
					f = d;
					c = f.getParent();
				} else {
					c = null;
				}
			}

		} else {
			f = new Frame("");
		}
		return f;

	}

	public static Frame getFrame(Component component) {

		if (component instanceof Frame) {
			return (Frame) component;
		} else {

			Component c = component;
			do {
				c = c.getParent();
			} while (c != null && !(c instanceof Frame));
			if (c == null) {
				return null;
			} else {
				return (Frame) c;
			}
		}
	}

	public boolean emailDrawing() {
		// The dialog is shown again, with a prompt, while send is chosen with a blank name.
		// Cancelling leaves the loop and sends nothing.
		EmailDialog ed = new EmailDialog(getFrame(), "", "");
		ed.show();
		while (ed.sendRequested() && ed.name().trim().equals("")) {
			ed.show("Please enter at least your name", "");
		}
		if (ed.sendRequested()) {
			fromName = ed.name();
			fromEmail = ed.email();
			ccWanted = ed.ccRequested();
			// Stores the sender details that reallyDoSendBackDrawing writes as From and Cc
			// headers, then uploads. A reply starting with "ok" counts as success.
			if (sendBackDrawing().startsWith("ok")) {
				return true;
			} else {
				showMsg("Problems encountered attempting to email drawing");
				return false;
			}
		} else {
			return false;
		}
	}

	public String finalSendBackDrawing() {
		// appletGoing is cleared first, so no message dialog is shown during this final send and a
		// running replay loop stops.
		appletGoing = false;
		return sendBackDrawing();

	}

	public void setDrawingBounds(int left, int top, int width, int height) {
		// The right and bottom edges follow from left, top and size: (10,20,100,50) gives right
		// 110 and bottom 70.
		drawingLeft = left;
		drawingTop = top;
		drawingWidth = width;
		drawingHeight = height;
		drawingBottom = drawingTop + drawingHeight;
		drawingRight = drawingLeft + drawingWidth;
		System.out.println("set drawing bounds " + width);

	}

	/**
	 * start a new drawing on the chosen photo
	 */
	private void newDrawing(String photo, String photo_specification) {
		// The order is: offer to save the old drawing, close its output, pick the photo, reset the
		// elements, build images for the new photo, then enable work and open a fresh output.
		checkIfDrawingSaved();
		if (debug)
			System.out.println("new drawing " + reqInput);
		closeOutput("Starting new drawing");

		choosePhoto(photo, photo_specification);
		input = null; // no reason to try to reload that!!!
	
		re_init();
		// A width and height of -1 mark the bounds as unknown until a Bounds line or later code
		// sets them.
		setDrawingBounds(0, 0, -1, -1);
		setupImages();
		setHaveSomethingToWorkOn(true);
		setReadyToWork(true);
		System.out.println("have something to work on");

		// On the client side this opens a temporary file holding the empty drawing, so elements
		// saved later are written to it as they arrive.
		setOutputFile(null, false, null);


		m_canvas.repaint();

		return;
	}

	private void setReadyToWork(boolean ready_to_work) {
		// Each readiness change goes through checkUserActions, which enables or disables the
		// buttons and canvas input.
		m_ready_to_work = ready_to_work;
		checkUserActions();
	}

	private FileDialog fileDialog;
	/**
	 * Remembered so that a newly created file dialog starts at the last chosen file.
	 */
	private File latestRequestedFile = null;

	/**
	 * ask the user for a file
	 *
	 * @return the chosen file, or null when the dialog was cancelled
	 */
	private File getFileName(int mode, String extension) {
		// Returns null when the dialog is cancelled; otherwise returns the chosen file, which is
		// also kept in latestRequestedFile.
		makeFileDialog(mode, extension);
		fileDialog.show();
		if (fileDialog.getFile() == null) {
			return null;
		}
		latestRequestedFile = new File(fileDialog.getDirectory(),
				fileDialog.getFile());
		return latestRequestedFile;
	}

	private void makeFileDialog(int mode, String extension) {

		// The dialog is created once and reused, so it keeps following the user's last choice.
		// When it is created, it starts from the last requested file, else a non-temporary output
		// file, else a non-temporary input file.
		if (fileDialog == null) {
			fileDialog = new FileDialog(getFrame(), "Drawing File");
			if (latestRequestedFile != null) {
				fileDialog.setDirectory(latestRequestedFile.getParent());
				fileDialog.setFile(latestRequestedFile.getName());
			} else {
				if (output != null && output.isLocalFile()
						&& !isTemporaryFile(output)) {
					fileDialog.setDirectory(output.getFileObject().getParent());
					fileDialog.setFile(output.getFileObject().getName());
				} else if (input != null && input.isLocalFile()
						&& !isTemporaryFile(input)) {
					fileDialog.setDirectory(input.getFileObject().getParent());
					fileDialog.setFile(input.getFileObject().getName());
				}
			}

		}
		fileDialog.setMode(mode);

		String fileName = fileDialog.getFile();
		// A name with another extension gets this one instead: "plan.gdraw" asked for "jpg"
		// becomes "plan.jpg". Only .gdraw and .jpg are stripped, so "plan.txt" becomes
		// "plan.txt.jpg".
		if (fileName != null && !fileName.equals("") && extension != null
				&& !extension.equals("") && !fileName.endsWith(extension)) { // add
																				// correct
																				// file
																				// extension
			if (fileName.endsWith(".gdraw")) {
				fileName = fileName.substring(0, fileName.length() - 6);
			} else if (fileName.endsWith(".jpg")) {
				fileName = fileName.substring(0, fileName.length() - 4);
			}
			String fileNameWithExt = fileName + "." + extension;
			fileDialog.setFile(fileNameWithExt);

		} else if (fileName == null || fileName.equals("")) { // add the page's
																// directory as
																// default
			String docBasePath = null;

			String untitledName = "drawing";
			if (extension != null && !extension.equals("")) {
				untitledName = untitledName + "." + extension;
			}

			try {
				// For a page opened from a file: URL, the default directory is the page's
				// directory. For example, "/C:/site/page.html" resolves "drawing.gdraw" to
				// "C:\site\drawing.gdraw", whose parent "C:\site" is used.
				URL docBase = getDocumentBase();
				if (docBase.getProtocol().equals("file")) {
					URL untitledFile = new URL(docBase, untitledName);
					String locationStr = untitledFile.getFile().replace('/',
							'\\');
					if (locationStr.startsWith("\\")) {
						locationStr = locationStr.substring(1); // drop the
																// leading
																// separator
					}
					File untitledFileObj = new File(locationStr);
					docBasePath = untitledFileObj.getParent();

				}

			} catch (Exception e) {
				docBasePath = null;
			}
			if (docBasePath == null) {
				// Without a document directory, a folder path from SystemInformation is tried. If
				// that is also null, the dialog keeps its own default directory.
				docBasePath = SystemInformation.getSpecialFolderPath(2);
				System.out.println("user folder " + docBasePath);
			}
			if (docBasePath != null) {
				fileDialog.setDirectory(docBasePath);
			}

			fileDialog.setFile(untitledName);
		}
	}

	/**
	 * get output filename. if no drawing place, make a filename in the memory
	 * cache
	 *
	 * @return output file name
	 */
	public String getOutputFilename() {
		// if current text is to be saved, save it to prevent loss of data
		if (currentTextDrawingElement != null
				&& currentTextDrawingElement.getText().length() > 0) {
			saveElement(currentTextDrawingElement, true);
		}

		// With an output file its name is returned; otherwise, with UseMemoryCache on, the memory
		// cache ID is created if needed and returned.
		if (output != null) {
			return output.toString();
		} else {
			if (useMemoryCache) {
				setDrawingCacheID();
				if (debug)
					System.out.println("output file name: " + drawingMemoryCacheID);
				return drawingMemoryCacheID;

			}

			return "";
		}
	}

	boolean jpegUploadWanted = false;

	private String debugPrefix = "";

	public synchronized void appendToDebugPrefix(String value,
			boolean justAppend) {
		// With justAppend false, the value is not added when the prefix already ends with it:
		// prefix "ab" plus "b" stays "ab", while plus "c" it becomes "abc".
		if (justAppend || !debugPrefix.endsWith(value)) {
			debugPrefix = debugPrefix + value;
		}
	}

	public synchronized String getDebugPrefix() {
		return debugPrefix;
	}

	/**
	 * this is used to help load the param
	 *
	 * @param who
	 *            keyword name that is what the line starts with
	 * @return specVector having name "who"
	 */
	public specVector searchForObject(String who) {
		// Returns the first object whose name equals who ignoring case, or null.
		int length = object_list.size();

		for (int index = 0; index < length; index++) {
			if (who.equalsIgnoreCase(((specVector) object_list
					.elementAt(index)).getName()))
				return (specVector) object_list.elementAt(index);
		}
		return null;
	}

	public int getCanvasHeight() {
		return m_canvas_height;
	}

	public void setCanvasHeight(int n) {
		// Heights above the maximum are clamped unless scrolling is on: with a maximum of 300, 450
		// becomes 300.
		m_canvas_height = (scrollCanvas || n <= m_max_canvas_height) ? n
				: m_max_canvas_height;
	}

	/**
	 * require that the param line is done
	 */
	public void eatParamEol() {
		// Tokens left over on the line are reported and skipped up to the line end.
		if (paramtoktype != '\n' && paramtoktype != StreamTokenizer.TT_EOF
				&& paramtoktype != ';') {
			paramParseError("extra tokens at end of line: ");
			while (paramtoktype != '\n' && paramtoktype != StreamTokenizer.TT_EOF
					&& paramtoktype != ';') {
				System.out.print(" " + paramsto);
				getNextParamToken();
			}
			System.out.println();
		}
		// Then every consecutive newline and semicolon is consumed, so the next token is the first
		// of a non-empty line or end of input.
		while (paramtoktype == '\n' || paramtoktype == ';') {
			getNextParamToken(); // on to the next line
		}
	}



  /**
   * Name and element count of the drawing as loaded or taken from the cache. An incremental upload
   * names the prior drawing and writes only the elements after priorDrawingSize.
   */
  private String priorDrawingName=null; // used with incremental output
  private int priorDrawingSize=0;
  private int replayStartDelay=0; // initial delay before starting replay of drawing
  /**
   * Set when elements are saved without reaching a non-temporary file; checkIfDrawingSaved then
   * asks the user to save.
   */
  private boolean drawingNotSaved = false;
  /**
   * Set once a Bounds line has been read; drawingSizeAvailable reports it.
   */
  public boolean inputDrawingBoundsSet = false;

  boolean displayTodoList;
  /**
   * Makes reallyDoSendBackDrawing include a JPEG section; internalRequestJpegUpload turns it on.
   */
  boolean sendJpeg;
  boolean emailing;
  TextArea todoList;
  String updateURL;
  String jpegURL = "";
  boolean serverSide, clientSide;   // True if applet executed on server / client
  // shift loaded elements so that the drawing bounds start at (0,0)
  public boolean adjustToBounds = false;

  Thread replayThread=null;   // non-null when there is a replay thread
  /**
   * Lets reallyDoSendBackDrawing send only the elements added since the prior drawing; doInit sets
   * it to false.
   */
  boolean doIncrementalOutput;
  /**
   * Set of drawing targets. reset and addGraphics choose which of the canvas and offscreen images
   * are reached, with the flag marking targets that are painted.
   */
  MultiGraphics multi_graph;

  public String captionText="";
  private Choice m_color_choice;    // used to choose pen colors

  boolean initWanted=false, replayWanted=false;  // true if that action has been requested


  /**
   * The first line of a drawing file must equal headerLine exactly. A first line that only starts
   * with headerLineStartsWith is reported as an older format.
   */
  private String headerLine="Drawing  sketchserver.example drawing program test, format version 0.2";
  private String headerLineStartsWith="Drawing  sketchserver.example drawing program test";

  public void run() {
    if (debug) System.out.println("<<<<< GDRAW RUN "+Thread.currentThread());

    int runAction;
    // Runs actions until setRunAction reports none. Because setRunAction picks the next action
    // after each one, requests made in the meantime are served by this same thread.
    while ((runAction = getRunAction()) > 0) {
      if (runAction==1) doInit();
      else if (runAction==2) doStart();
      else if (runAction==3) {
         // Recorded so that suspendReplay and resumeReplay can act on the replaying thread.
         replayThread = Thread.currentThread();
         // cause a delay before the drawing starts
         try { Thread.sleep(replayStartDelay); } catch (Exception e) { };
         replayDrawing();
         replayThread = null;
      } else if (runAction==4) internalRequestJpegUpload();
      else if (runAction==5) {  // stall
          try { Thread.sleep(2000); } catch (Exception e) { };
     } 
      setRunAction();
    }
    if (debug) System.out.println(">>>>GDRAW RUN DONE "+Thread.currentThread());
  }


  public void init() {
        // Only queues action 1; doInit runs on the worker thread.
        setInitWanted();
  }


  private int m_photo_index;

  // re-initialize to standard empty drawing size
  private void re_init()
  {
    // Resets the drawing state for a new or reloaded drawing. The pen colour is reread from
    // m_color_choice, so the controls must already exist.
    m_photo_index=0;
    
    elements = new Drawing(); // a drawing kept in the memory cache stays whole
    priorDrawingName=null;
    priorDrawingSize=0;

    drawingNotSaved = false;

    // set the value of the pen, etc. based on the current color selected
    setPenColor(m_color_choice.getSelectedItem());   
    
     // Forces a collection and logs memory after the old Drawing has been dropped.
     Runtime currentRuntime = Runtime.getRuntime();
     currentRuntime.gc();
     System.out.println ("re_init Total memory "+currentRuntime.totalMemory()+ " Free memory " + currentRuntime.freeMemory());

  }

  // makes the given file the current input if it can be opened
  private boolean setInput(DrawingFile input) {
      // input changes only if the file opens for reading.
      if (input.openForInput()) {
          this.input = input;
          return true;
      }
      return false;
  }

  /**
   * output is null afterwards, whether or not one was open.
   */
  private void closeOutput(String s) {
      if (output != null) output.closeOutput();
      output = null;
  }

  // returns null when no text is configured for the button
  public Button makeButton(String s) {
      String text = getString(s, "text", null);
      if (text == null) return null;
      // Applies the object's colours and font and registers the button under its name, so
      // arrangements can place it later.
      Button button = new Button(text);
      setComponentColors(s, button);
      setComponentFont(s, button);
      setComponentOfObject(s, button);
      return button;
  }

  public synchronized  String currentCaption () { // returns current drawing caption
       return captionText;
   }

  public void stop() {
      appletGoing = false;
      System.out.println("stop called");
      stopFileOps();
      System.out.println("stop done");
  }

  public synchronized void setInitWanted() { initWanted=true; 
      ensureThreadRunning();
  }
  public synchronized void setReplayWanted() { replayWanted=true; ensureThreadRunning(); }

  // s1 is the default text, used when none is configured
  public Label makeLabel(String s, String s1) {
      String text = getString(s, "text", null);
      String align = getString(s, "align", null);
      // align may be center or right, in any case; anything else, or no align, gives left
      // alignment.
      int alignment = align == null ? Label.LEFT
              : align.equalsIgnoreCase("center") ? Label.CENTER
              : align.equalsIgnoreCase("right") ? Label.RIGHT : Label.LEFT;
      if (text == null) text = s1;
      if (text == null) return null;
      Label label = new Label(text, alignment);
      setComponentColors(s, label);
      setComponentFont(s, label);
      setComponentOfObject(s, label);
      return label;
  }

  public boolean appletIsGoing() {
      return appletGoing;
  }


  public boolean loadDrawing(boolean doRepaint)
  {
    // loads drawing file from input
    // returns true for success, false for failure

    boolean retVal = false;

    String line="";

    boolean doGraphics = false;


    // if drawing elements will be executed on the server then
    // open the input file while executing as applet in the server's domain
        if (clientSide) PolicyEngine.assertPermission(PermissionID.FILEIO);

     BufferedReader strIn = input.getReader();

    try {

       line = strIn.readLine();
       // The first line must equal headerLine exactly. An empty file or another header returns
       // false without touching the current drawing or output.
       if (line==null || !line.equals(headerLine)) {
          if (line==null) System.out.println("empty input file");
          else System.out.println("bad first line in input file");
          if (line!=null && line.startsWith(headerLineStartsWith))
                   showMsg("The drawing file you are trying to read is an old version",
                   "The current version of the program does not know how to read it");
           input.closeInput();
          return false;
       }
      // Only after a valid header is the old output closed and work disabled, since the current
      // drawing is about to be replaced.
      closeOutput("Loading file "+input);
      
     setHaveSomethingToWorkOn(false);
     setReadyToWork(false);
     
       // read the image specification line
        line = strIn.readLine(); 

        // A file with only a header is a valid empty drawing with no photo.
        if (line==null)
        {
           System.out.println("Input file contains only the header line");
           setImageSource("none");
           m_photo_string = null;
           retVal = true;
        }

         else if (line.startsWith("Photo here "))
         {
            System.out.println("HERE.............");
            setImageSource("here");
            retVal = true;
            // The prefix lengths set the offsets: "Photo here " and "Photo file " are 11
            // characters and "Photo url " is 10, so the photo string is the rest of the line.
            m_photo_string = line.substring(11);
          }  else if (line.startsWith("Photo file ")) 
         {
            retVal = true; 
            setImageSource("file"); 
            m_photo_string = line.substring(11);
              
         } else if (line.startsWith("Photo url "))  
         {      
           retVal = true; 
           setImageSource("url"); 
           m_photo_string = line.substring(10);
            } else if (line.startsWith("Photo none "))  
         {      
           retVal = true; 
           setImageSource("none"); 
           m_photo_string = null;
            }  else 
         {
           // An unrecognised photo line is reported and the drawing gets no photo. retVal stays
           // false, so the element loop below does not run and the load counts as failed.
           System.out.println("Valid image specification not found in input file at line:");
           System.out.println(line);
           setImageSource("none");
           m_photo_string = null;
         }

     // clear drawing - okay to do several times
     re_init();

     if (doGraphics)
         multi_graph.reset();   // reset the drawing - fast

      // Offsets handed to element constructors. They stay 0 unless a Bounds line is read with
      // adjustToBounds on.
      int boundsX=0, boundsY=0;   // place elements should be relative to this position

      setDrawingBounds(0,0,-1,-1);  // initially unknown

        
      // Reading stops at end of file or at the first line with an unknown keyword, which sets
      // retVal to false.
      while (retVal && (line = strIn.readLine()) != null)
        {
            StringTokenizer parse   = new StringTokenizer (line);
            String whatItIs  = parse.nextToken ();

            // Comment and Bounds match in any case, while element keywords must match exactly. A
            // blank line makes nextToken throw, and the catch below turns that into a failed load.
            if (whatItIs==null || whatItIs.equalsIgnoreCase("Comment")) {  // skip these lines
            } else if (whatItIs.equalsIgnoreCase("Bounds")) {
              System.out.println("Bounds "+line);
             // For "Bounds 40 30 200 100" with adjustToBounds on, the drawing bounds become
             // (0,0,200,100) and elements read afterwards receive offsets 40 and 30. Without it,
             // the bounds are (40,30,200,100) and the offsets stay 0. Elements before the Bounds
             // line get offset 0 either way.
             int drawingLeft = Integer.parseInt(parse.nextToken());
                int drawingTop = Integer.parseInt(parse.nextToken());
                int drawingWidth = Integer.parseInt(parse.nextToken());
                int drawingHeight = Integer.parseInt(parse.nextToken());
                
                if (adjustToBounds) {
                    // Set working boundary to (0,0) - drawing will be for entire canvas
                    // drawing elements will be moved to (0,0)
                    boundsX = drawingLeft;
                    boundsY = drawingTop;
                    setDrawingBounds(0,0,drawingWidth,drawingHeight);
                } else
                    setDrawingBounds(drawingLeft,drawingTop,drawingWidth,drawingHeight);
                inputDrawingBoundsSet=true;  // input file has a known bounding rectangle
            } else if (whatItIs.equals("Line")) {
                 // Line, text and cut elements receive boundsX and boundsY so their positions can
                 // follow the Bounds offset.
                 saveElement ( new LineDrawingElement(this,parse,doGraphics,boundsX,boundsY), false);
            } else if(whatItIs.equals("Caption")) {
                saveElement (new CaptionDrawingElement(this,parse), false);

            } else if(whatItIs.equals("Pause")) {
                saveElement (new PauseDrawingElement(this,parse), false);
            } else if(whatItIs.equals("Step")) {
                saveElement (new StepDrawingElement(this,parse), false);

            } else if(whatItIs.equals("Text")) {
                saveElement (new TextDrawingElement(this,parse,boundsX,boundsY), false);
            } else if (whatItIs.equals("Cut")) {
                saveElement (new LassoDrawingElement(this,parse,doGraphics,boundsX,boundsY), false);
            } else if (whatItIs.equals("Choice")) {
                ChoiceDrawingElement ch = new ChoiceDrawingElement(this,parse);
                saveElement(ch, false);
                // With graphics on, choice 1 applies the permanent cut of the nearest lasso before
                // the choice just saved.
                if (ch.getChoice()==1 && doGraphics) { // try to find last valid lasso
                   int n = elements.numelements()-2;   // skip the choice just saved
                    while (n>=0 && !(elements.elementAt(n) instanceof LassoDrawingElement)) n--;    // find last lasso
                    if (n>=0) ((LassoDrawingElement)elements.elementAt(n)).cutFromDrawing(DrawingElement.DRAW_PERMANENT_LASSO);
                }
            } else retVal=false;
          }  // end of load while loop

    } catch (Exception e) {
        e.printStackTrace();
        retVal = false;
    }     

  // Images are rebuilt even after a failed read, so the canvas matches the photo source chosen
  // above.
  setupImages();

  setHaveSomethingToWorkOn(true);
  
  // With doGraphics, the element constructors received the flag, and the stored images are copied
  // and repainted here. Otherwise, when doRepaint is set, recreateDrawing rebuilds the picture
  // from elements with no delay.
  if (doGraphics) {
      moveOriginalToUserWork();
      multi_graph.reset();
      multi_graph.addGraphics(m_canvas, true);    // paint it
      multi_graph.addGraphics(original, false);         // don't paint
      multi_graph.addGraphics(user_work, false);        // don't paint
      m_canvas.setWaitingForPainting(true);
            
        setReadyToWork(true);
        
        m_canvas.repaint();
  } else if (doRepaint) recreateDrawing(false, 0);

  // On success, the file name and element count become the base for incremental output.
  if (retVal) {
            priorDrawingName = input.toString ();
            priorDrawingSize = elements.numelements();
  } else {
        System.out.println("Error reading file. Last input line:");
        System.out.println(line);
        showMsg("Error in data in input file "+input,"Last input line: "+line);
  }
  // The input is closed in both outcomes; the early return for a bad header closes it as well.
  input.closeInput ();
  return retVal;
}  // end load drawing




  public void  textMouseMove(int x, int y)
    {
        if (m_choosing_text)      // in the middle of choosing text
        {
           Graphics g = m_canvas.getGraphics ();
           selectedText = selectText(x, y);
            if (selectedText != null) {
                selectedText.drawOutline(g, m_choosing_text, selectedText, editedText, true);
            } 
            
        }
    }



  /**
   * Uploads the drawing to UpdateURL as a series of output sections and returns the server's
   * reply; on the client side it just returns the output file name. User actions are disabled for
   * the duration and restored by the finally block, on early returns too.
   */
  public String  reallyDoSendBackDrawing() // sends back result to the server or direct to the user
    {     
          String ret = "";
          
          
                noUserActions();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

             showStatus ("Uploading drawing");
             
            try {
            // Without server storage nothing is uploaded; the name returned is that of the local
            // output file or the memory cache entry.
            if (! serverSide) {
            
                return getOutputFilename();
            
                } // done now
                 PrintWriter strOut = null;

                
                OutputStream strJpegOut=null;
            
            if (currentTextDrawingElement != null && currentTextDrawingElement.getText().length()>0) 
                saveElement (currentTextDrawingElement, true);  // make sure get text from user

            if (debug) System.out.println("send back drawing called");


                  JpegEncoder JpgObj=null;

                  try {
                     // UpdateURL is resolved against the document base and must use http. Any
                     // other protocol, https included, or a malformed URL returns an empty reply.
                     URL url = new URL(getDocumentBase(),updateURL);
                      if (!url.getProtocol().equals("http")) 
                      {
                            System.out.println("url does not specify http protocol:"+updateURL); 
                            return "";
                      }
                   } catch (Exception e2) {
                        System.out.println("url appears to be malformed:"+updateURL); 
                         return "";
                   }
                
                // A fresh DrawingFile is opened for each upload and replaces any earlier output; a
                // local file is refused here.
                output = new DrawingFile(this,getDocumentBase(),updateURL);
                if (!output.openForOutput(false)) {
                        System.out.println("cannot perform update - failed to open output"); 
                return "";
                }
        
               if (output.isLocalFile()) {
                        System.out.println("do not know how to perform update to a local file"); 
                return "";
                }

             // The byte stream and the writer come from the same output, so the writer is flushed
             // before JPEG bytes go to the stream.
             strJpegOut = output.getOutputStream();  // might be needed for Jpeg
             strOut = output.getWriter();
         
             if (strOut == null) {
                     System.out.println("Failed to open output for update"); 
                     return null;
             }

             boolean priorSent = false;
         // An incremental upload names the prior drawing and its size in a "prior" section.
         // priorSent then makes outputDrawing write only the elements added since.
         if (doIncrementalOutput && priorDrawingSize>0)   // is there anything to send back
         {
             if (debug) System.out.println("doing incremental output. Prior: "+priorDrawingName);
            output.setOutputType("prior",null,null);
            strOut.print ("hi there "+priorDrawingSize+" "+priorDrawingName);
            strOut.print("\r\n");
            priorSent = true;
         }
             

            // send the to-do list and mail headers to the server
             if (displayTodoList) {
                 // The to-do list is sent as currently typed in its text area.
                 output.setOutputType("todo_list",null,null);
                 if (debug) System.out.println("sending todo list");
                    strOut.print(todoList.getText()); 
                    strOut.print("\r\n");
             }
                
             if (emailing) {
                 output.setOutputType("emailheaders",null,null);
                if (debug) System.out.println("sending email headers "+fromName+" "+fromEmail+ccWanted);
                // Without an email address, only the name goes into From, and no Cc is sent even
                // when one was requested.
                if (fromEmail.trim().equals("")) strOut.println("From: "+fromName+"");
                else {
                        strOut.println("From: "+fromName+" <"+fromEmail+">");
                        if (ccWanted) strOut.println("Cc: "+fromName+" <"+fromEmail+">");
                }
                strOut.print("\r\n");
            }


                
                if (sendJpeg)
                {
                    final String localJpegName = "map.jpeg";
                    
                    // The JPEG section is named map.jpeg with type image/jpeg. repaintAndWait
                    // first brings the canvas back buffer up to date, since getJpeg may encode it.
                    output.setOutputType("drawingjpeg",localJpegName,"image/jpeg");                   

                    strOut.flush();
                    System.out.println("sending jpeg");
                
                    m_canvas.repaintAndWait();

                    JpgObj = getJpeg(strJpegOut);
                    JpgObj.Compress();

                    try { strJpegOut.flush(); } catch (Exception e) { e.printStackTrace(); };
                
                    strOut.print("\r\n");
            } else {
             // append a small dummy file to the upload
            output.setOutputType("dummyfile","dummy",null);
            strOut.print("\r\n");
                
            }
                           System.out.println("ready to output drawing");
                
                 // The drawing text itself is the last section.
                 output.setOutputType("drawing",null,null);
                 outputDrawing (output, priorSent, null);
                 strOut.print("\r\n");
               
                  // suspendOutput finishes the request and yields the server reply; null means no
                  // usable reply.
                  ret = output.suspendOutput();
                
                  if (debug) System.out.println("Update result: ["+ret+"]");
                
                if (ret == null) {
                          jpegURL = "";
                          ret = "";
                } else {
                          // A reply is taken as the drawing's new name: it is cached in memory and
                          // becomes the next input, and for "dir/a.gdraw" jpegURL becomes
                          // "dir/a.jpg".
                          setDrawingMemoryCache(ret);       // cache it in memory
                          reqInput = new DrawingFile(this,getDocumentBase(),ret);
                          if (ret.endsWith("gdraw"))   jpegURL=ret.substring(0,ret.length()-5)+"jpg";
                          else jpegURL = "";
                        }
                 return ret;
             
            } catch (Exception e) {
                // Any exception yields an empty reply, which sendBackDrawing treats as not sent,
                // so the next call tries again.
                System.out.println("Exception while trying to send back drawing");
                e.printStackTrace();
                jpegURL = "";
                return "";
            } finally {
                restoreUserActions();
                showStatus("Finished uploading drawing");
            }
        }



    // lock guarding the replay state
    private Object autoReplaySyncObject = new Object();

    /**
     * Window holding the user interface: a separate frame when stand-alone, else the applet
     * itself. compThere tests membership against it.
     */
    private Container topWindow;
    private String reqImage = null;
    private String reqImageSource = null;
    String initialImage;

    /**
     * Maps lower-case colour names to Color objects; colors blocks fill it through addColor.
     */
    private Hashtable colorTable = new Hashtable();
    /**
     * Maps arrangement names, matched exactly, to arrangements; parseArrangementBlock fills it.
     */
    private Hashtable arrangementTable = new Hashtable();

    /**
     * These flags, together with waitingForPainting, decide in checkUserActions whether input is
     * enabled; m_user_actions remembers the state currently applied.
     */
    private boolean m_have_something_to_work_on = false;
    private boolean m_doing_something_else = false;
    private boolean m_user_actions = true;
    private String m_image_source = "none";// source of image, e.g. "none"
					   // or "file"

    public boolean useTemporaryFile;

    boolean wantReplay = false; // does the program want an automatic replay?
    /**
     * When set, a loaded drawing is not drawn until a replay draws it.
     */
    boolean suppressDrawingUntilReplay = false;

    boolean replayActive = false; // is the program actually sending a replay?
    boolean replayFinished = false; // is a replay just finished
    /**
     * The image not currently shown while comparing after a cut.
     */
    private Image swap;

    private Panel bottom_panel;
    private CardLayout bottom_panel_layout; // card layout for add text
    /**
     * Flipped by the compare switch after a cut and read by the choose button to decide which
     * image is kept.
     */
    private boolean isUserWork = true;

    private Choice m_choice = null; // choice of pen thickness
    private Choice m_text_style_choice = null;
    private Choice m_text_size_choice = null;
    private Choice m_text_color_choice = null;

    // current drawing color
    private Color m_color = Color.white;

    private Panel m_Button_panel = null;
    private Panel m_Button_panel2 = null;

    /**
     * Entry area of the annotation panel, built by init_Buttons.
     */
    private TextEntryArea textEntryArea;

    /**
     * Maps parameter names to their types 1 to 3; setParamTypes fills it.
     */
    Hashtable paramTypeTable = new Hashtable();

    /**
     * Decides what startFileOps will open: the InputFile drawing and the InitialImage photo.
     * Stand-alone runs use test.data with a local photo.
     */
    public void initFileOps() {
	setHaveSomethingToWorkOn(false);
	setReadyToWork(false);
	if (isStandAlone()) {
	    reqInput = new DrawingFile(this, "file", null, "test.data");

	    initialImage = null;
	    setImageSource("file");
	} else {
	    reqInputString = getStringParameter("InputFile", "");
	    if (reqInputString.equals(""))
		reqInput = null;
	    else {
		// On the client side the file is read locally from the page's directory: a document path
		// "/site/page.html" with InputFile "a.gdraw" gives "/site/a.gdraw". Otherwise the file is
		// fetched relative to the document URL.
		if (clientSide) {
		    String file = getDocumentBase().getFile();
		    String s = file.substring(0, file.lastIndexOf("/") + 1);
		    File f = new File(s, reqInputString);
		    reqInput = new DrawingFile(this, "file", null, f.toString());
		} else {
		    reqInput = new DrawingFile(this, getDocumentBase(),
			    reqInputString);
		}
	    }

	    reqImage = getParameter("InitialImage");
	    // No InitialImage, like "*", means no initial image.
	    if (reqImage == null || reqImage.equals("*")) {
		// special case - no initial image
		reqImage = null;
		reqImageSource = null;
	    } else
		reqImageSource = "url";
	}
	if (debug)
	    System.out.println("reqInputString " + reqInputString
		    + "reqInput " + reqInput + " reqImage " + reqImage);
    }

    public void suspendReplay() {
	if (replayThread != null) {
	    replayThread.suspend();
	}
    }

    public void requestReplay() {
	// starts a replay unless one is already active
	System.out.println("replay requested");
	synchronized (autoReplaySyncObject) {
	    if (!replayActive) {
		wantReplay = true;
		replayFinished = false;
		// maybeStartAutoReplay queues the replay once its picture and start flags are both set.
		maybeStartAutoReplay(false, false);
	    }
	}
    }

    public Image getOriginal() {
	return original;
    }

    public void textMouseUp(int x, int y) {
	// on release, start editing the selected text or a new one
	// placed at the mouse position
	if (m_choosing_text) {
	    movingText = null;
	    // Releasing over empty canvas creates a new annotation at the mouse point from the text
	    // size, style and colour choices. The entry area and choices are then loaded from the
	    // annotation being edited.
	    if (selectedText == null)
		selectedText = new TextDrawingElement(this,
			Integer.parseInt(m_text_size_choice.getSelectedItem()),
			m_text_style_choice.getSelectedItem(),
			m_text_color_choice.getSelectedItem(), x, y);
	    currentTextDrawingElement = selectedText;
	    editedText = selectedText;
	    textEntryArea.setText(currentTextDrawingElement.getText());
	    m_text_size_choice.select(String
		    .valueOf(currentTextDrawingElement.getFontSize()));
	    m_text_style_choice.select(currentTextDrawingElement.getFontStyle());
	    m_text_color_choice
		    .select(currentTextDrawingElement.getColorName());
	    bottom_panel_layout.show(bottom_panel, "start addtext");
	    textEntryArea.requestFocus();
	    m_locating_text = true;
	    repaintMainCanvas();
	}
    }

    private void showOriginal(boolean flag) {
	current_is_original = flag;
    }

    public boolean userWorkIsDefective() {
	return userWorkDefective;
    }

    /**
     * Queues action 2; doStart then opens the drawing and may start an automatic replay.
     */
    public void start() {
	System.out.println("start called..." + Thread.currentThread());
	setStartWanted();
    }

    // run action 2: the counterpart of stop()
    public void doStart() {
	// starting is cleared after the file is opened, and then the start-ready flag for auto replay
	// is set.
	appletGoing = true;
	startFileOps();
	starting = false;
	maybeStartAutoReplay(false, true);
    }

    public synchronized boolean readyToWork() {
	return m_have_something_to_work_on && m_ready_to_work;
    }

    private void loadBackgroundImage() {
	// A photo from a local file needs file permission asserted before the canvas loads it.
	if (m_image_source.equals("file"))
	    PolicyEngine.assertPermission(PermissionID.FILEIO);
	m_canvas.loadImage();
    }

    /**
     * Image fetches are serialised on the class lock, the same lock that guards the memory caches
     * and doInit.
     */
    public Image getImage(URL url) {
	// only one image is fetched at a time
	synchronized (gdraw.class) {
	    System.out.println("getImage: entering gdraw.class critical section");
	    try {
		return super.getImage(url);
	    } finally {
		System.out.println("getImage: leaving gdraw.class critical section");
	    }
	}
    }

    public Image getImage(URL url, String s) {
	synchronized (gdraw.class) {
	    System.out.println("getImage: entering gdraw.class critical section");
	    try {
		return super.getImage(url, s);
	    } finally {
		System.out.println("getImage: leaving gdraw.class critical section");
	    }
	}
    }

    public Insets insets() {
	// No insets, so the layout uses the applet's whole area.
	return new Insets(0, 0, 0, 0);
    }

    // one "name red green blue" line per colour
    public void parseColorsBlock() {
	getNextParamToken(); // skip "colors"
	eatParamEol();
	while (!paramsEndOfBlock()) {
	    String name = currentParamString();
	    int[] rgb = new int[3];
	    boolean ok = true;
	    getNextParamToken();
	    for (int i = 0; i < 3 && ok; i++) {
		ok = curIsNumber("looking for red, green and blue values of color " + name);
		if (ok) {
		    // Values are rounded, so 127.6 gives 128.
		    rgb[i] = (int) Math.round(paramsto.nval);
		    getNextParamToken();
		}
	    }
	    if (ok)
		addColor(name, rgb[0], rgb[1], rgb[2]);
	    eatParamEol();
	}
    }

    /**
     * Reads "object name" or "group name" followed by lines of a parameter name and its values,
     * storing strings with setString and numbers with setInt.
     */
    public void parseObjectOrGroupBlock() {
	String type = paramsto.sval;// object or group
	getNextParamToken();
	String name = currentParamString();
	getNextParamToken();
	eatParamEol();
	while (!paramsEndOfBlock()) {
	    // A line not starting with a word ends the block early after an error.
	    if (paramtoktype != StreamTokenizer.TT_WORD) {
		paramParseError("looking for parameter name");
		return;
	    }
	    int j = 0;
	    String paramName = paramsto.sval;
	    int paramType = getParamType(paramName);
	    // types 2 and 4 take several values
	    boolean multiplyAllowed = paramType == 4 || paramType == 2;
	    // j counts the tokens after the parameter name, so "width 80" reaches the line end with j
	    // at 2. There, j of 1 means no value, and for single-valued types a j above 2 means extra
	    // values, which are not stored.
	    while (!paramAtEol()) {
		getNextParamToken();
		j++;
		if (paramAtEol()) {
		    if (paramType == 0)
			System.out.println("unrecognized parameter " + paramName
				+ " found reading parameter data at line "
				+ paramsto.lineno());
		    else if (j == 1)
			paramParseError("no values found for paramter "
				+ paramName + " for " + type + " " + name);
		    else if (!multiplyAllowed && j > 2)
			paramParseError("too many values found for paramter "
				+ paramName + " for " + type + " " + name);
		} else if (j == 1 || multiplyAllowed) {
		    switch (paramType) {
		    case 1:
		    case 2:
			// List values (type 2) are each passed through setString in turn.
			setString(name, paramName, currentParamString());
			break;
		    case 3:
		    case 4:
			curIsNumber("looking for numeric value for parameter "
				+ paramName
				+ " for " + type + " " + name);
			setInt(name, paramName, (int) Math.round(paramsto.nval));
			break;
		    }
		}
	    }
	    eatParamEol();
	}
    }

    /**
     * Reads "arrangement name" and one braced arrangement, stored under the exact name. Tokens
     * after the final closing bracket, before the next block, are reported.
     */
    public void parseArrangementBlock() {
	getNextParamToken(); // skip "arrangement"
	String name = currentParamString();
	if (debug)
	    System.out.println("parse arrangement " + name);
	getNextParamToken(); // skip name, skip EOL
	eatParamEol();
	if (paramtoktype != '{')
	    paramParseError("expecting opening bracket for arrangement");
	Arrangement subarrangement = parseSubArrangement();
	arrangementTable.put(name, subarrangement);
	if (paramAtEol())
	    eatParamEol();
	if (!paramsEndOfBlock())
	    paramParseError("more tokens found after final closing bracket of arrangement");
    }

    public Color colorNamed(String name) {
	if (name == null || name.equals(""))
	    return null;
	// Defined names are looked up in lower case. Otherwise the name is read as a hex RGB number,
	// so "ff0000" is red, and "Red" without a definition gives null.
	Color result = (Color) (colorTable.get(name.toLowerCase()));
	if (result == null) {
	    try {
		int k = Integer.parseInt(name, 16);
		result = new Color(k);
	    } catch (Exception e) {
	    }
	}
	return result;
    }

    public boolean haveSomethingToWorkOn() {
	return m_have_something_to_work_on;
    }

    private void setHaveSomethingToWorkOn(boolean s) {
	m_have_something_to_work_on = s;
	checkUserActions();
    }

    public int[] getImagePixels() {
	return m_canvas.m_Image_pixels;
    }

    /**
     * Offers to save the current drawing, then opens the chosen .gdraw file; cancelling the dialog
     * opens nothing.
     */
    private void openFile() {
	checkIfDrawingSaved();
	File file = getFileName(FileDialog.LOAD, "gdraw");
	if (file != null)
	    openDrawingInput(new DrawingFile(this, "file", null, file.getPath()));
    }

    public void textMouseDown(int x, int y) {
	// record whether we are going to move text
	if (m_choosing_text) {
	    // Pressing on an annotation selects it. Pressing elsewhere shows the edit-text start card
	    // so a new annotation can be placed.
	    selectedText = selectText(x, y);
	    // pressing outside the edited text ends editing of it
	    if (editedText != null && selectedText != editedText)
		stopEditingTextElement();
	    if (selectedText == null)
		bottom_panel_layout.show(bottom_panel, "start edittext");
	}
	lastTextx = x;
	lastTexty = y;
    }

    // cut the lasso selection from the drawing
    public void cut_polygon() {
	m_lasso_polygon.cutFromDrawing(DrawingElement.DRAW_TEMPORARY_LASSO);
	multi_graph.reset();
	multi_graph.addGraphics(m_canvas, true);
	multi_graph.addGraphics(user_work, false);

	swap = original;
	isUserWork = false;
	m_canvas.repaint();
    }

    // set up an output file to output data to
    // if output is null and we are useTemporaryFile
    // then use new temporary file
    private boolean setOutputFile(DrawingFile newOut, boolean subDrawings,
	    String initContents) {
	if (!clientSide)
	    return true;
	boolean opened = false;
	if (newOut == null && clientSide && useTemporaryFile) {
	    newOut = getTemporaryFile();
	    subDrawings = false;
	    // openNewTemporaryFile has already opened this file for output.
	    opened = true;
	}
	if (newOut == null)
	    return false;
	if (!opened)
	    opened = newOut.openForOutput(subDrawings);
	// If the sub-drawing mode cannot be opened, a single-drawing open is tried instead.
	if (subDrawings && !opened) {
	    // then make do with single drawing
	    subDrawings = false;
	    opened = newOut.openForOutput(subDrawings);
	}
	if (opened) {
	    closeOutput(""); // only close existing output if we can open new one
	    output = newOut;
	    if (isTemporaryFile(output)) {
		System.out.println("Temporary file " + output + subDrawings);
	    }
	    if (!subDrawings) // output initial drawing (or sublist) if
		// subDrawings is not requested
		outputDrawing(output, false, null);
	    output.suspendOutput();
	    return true;
	}
	return false;
    }

    // write the current drawing as a single drawing to the file
    private boolean outputToFile(DrawingFile newOut) {
	boolean opened = newOut.openForOutput(false);
	if (opened) {
	    outputDrawing(newOut, false, null);
	    newOut.closeOutput();
	    return true;
	}
	return false;
    }

    public void setComponentOfObject(String objectName, Component component) {
	specVector o = searchForObject(objectName);
	if (o != null)
	    o.storeComponent(component);
    }

    public Component getComponentOfObject(String objectName) {
	specVector o = searchForObject(objectName);
	if (o != null)
	    return o.getComponent();
	return null;
    }

    /**
     * Dispatches on the block keyword; unknown leading text is reported and skipped up to the next
     * keyword.
     */
    public void parseParamBlock() {
	if (paramtoktype == StreamTokenizer.TT_EOL
		|| paramtoktype == ';')
	    // blank line or an isolated ; - skip it
	    eatParamEol();
	if (!paramsStartOfBlock()) {
	    // bad word
	    paramParseError("expecting COLORS, OBJECT, GROUP, or ARRANGEMENT");
	    while (!paramsStartOfBlock())
		getNextParamToken();
	}
	String sval = paramsto.sval;
	if (sval.equalsIgnoreCase("colors"))
	    parseColorsBlock();
	else if (sval.equalsIgnoreCase("object"))
	    parseObjectOrGroupBlock();
	else if (sval.equalsIgnoreCase("group"))
	    parseObjectOrGroupBlock();
	else if (sval.equalsIgnoreCase("arrangement"))
	    parseArrangementBlock();
	else
	    paramParseError("expecting COLORS, OBJECT, GROUP, or ARRANGEMENT");
    }

    /**
     * Blocks until the worker has no pending action; the notifyAll in setRunAction wakes it to
     * check again.
     */
    public synchronized void waitUntilRunDone() {
	while (runAction > 0)
	    try {
		wait();
	    } catch (Exception e) {
	    }
    }

    public Color getColor() {
	return m_color;
    }

    public void setColor(Color color) {
	m_color = color;
    }

    public boolean isThere() {
	// True once a canvas exists and reports something to look at.
	return m_canvas != null && m_canvas.somethingToLookAt;
    }

    // is the component inside the top window?
    public boolean compThere(Component component) {
	// Walks the parent chain to see whether the component has been added somewhere below
	// topWindow; a null component gives false.
	for (; component != null; component = component.getParent()) {
	    if (component == topWindow)
		return true;
	}
	return false;
    }

    public boolean drawingSizeAvailable() {
	return inputDrawingBoundsSet;
    }

    private boolean openDrawingInput(String n) {
	return openDrawingInput(null, n);
    }

    private boolean openDrawingInput(DrawingFile n) {
	return openDrawingInput(n, n.toString());
    }

    /**
     * Loads by name from the memory cache first, otherwise opens and reads the file. A cached
     * drawing needs no file, so inf may be null then. Returns false only when neither source is
     * available.
     */
    private boolean openDrawingInput(DrawingFile inf, String n) {
	Drawing d = getDrawingFromMemoryCache(n);
	boolean innerWorkToDo = true;
	// A cache hit reuses the cached Drawing and its restored photo and bounds, and redraws at once
	// unless the drawing is held back for a replay.
	if (d != null) {
	    if (debug)
		System.out.println("loading drawing from memory cache.  "
			+ d.size() + " elements");
	    input = inf;
	    re_init();
	    elements = d;
	    setupImages();
	    setHaveSomethingToWorkOn(true);
	    if (!suppressDrawingUntilReplay) {
		recreateDrawing(false, 0);
	    }
	    priorDrawingName = n;
	    priorDrawingSize = elements.numelements();
	    System.out.println("elts " + elements.numelements());
	    innerWorkToDo = true;
	} else {
	    if (inf == null)
		return false;
	    if (!setInput(inf))
		return false;
	    // The result of loadDrawing decides the fallback below.
	    innerWorkToDo = loadDrawing(!suppressDrawingUntilReplay);
	}
	// A failed load with nothing to show falls back to a fresh drawing. Otherwise a client-side
	// run gets a temporary output holding the current drawing.
	if (!innerWorkToDo) {
	    if (!haveSomethingToWorkOn()) {
		// oops - lets put up a fresh image
		// and forget this error
		newDrawing(null, null);
	    } else {
		if (clientSide)
		    setOutputFile(null, false, null);
	    }
	} else {
	    if (clientSide) {
		setOutputFile(null, false, null);
	    }
	}
	return true;
    }

    public void setPhotoString(String s) {
	m_photo_string = s;
    }

    public String getPhotoString() {
	return m_photo_string;
    }

    public String getImageSource() {
	return m_image_source;
    }

    public void setImageSource(String s) {
	m_image_source = s;
    }

    public String getPenThickness() {
	return m_choice.getSelectedItem();
    }

    public void restoreUserActions() {
	m_doing_something_else = false;
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	checkUserActions();
    }

    /**
     * Returns a Choice even for an unknown name, empty when the object has no choices. The
     * initial_choice is selected if one is given.
     */
    public Choice makeChoice(String name) {
	Vector v = getVector(name, "choices");
	Choice c = new Choice();
	if (v != null) {
	    for (int i = 0; i < v.size(); i++)
		c.addItem((String) (v.elementAt(i)));
	    String init = getString(name, "initial_choice", null);
	    if (init != null)
		c.select(init);
	}
	setComponentOfObject(name, c);
	return c;
    }

    /**
     * Enables or disables the button panels and canvas input to match the state. Input is allowed
     * when nothing else is in progress, the canvas is not waiting to paint, and a drawing is
     * ready.
     */
    public void checkUserActions() {
	// Locks the canvas when it exists, else the applet, so that concurrent state changes toggle
	// the panels one at a time.
	Panel lock = m_canvas;
	if (lock == null)
	    lock = this;
	synchronized (lock) {
	    if (debug)
		System.out.println("check user actions" + m_user_actions
			+ m_doing_something_else + waitingForPainting()
			+ !readyToWork());
	    // m_user_actions remembers the current enabled state, so panels are toggled only when the
	    // state actually changes.
	    if (m_user_actions) {
		if (m_doing_something_else || waitingForPainting()
			|| !readyToWork()) {
		    if (m_Button_panel != null)
			m_Button_panel.setEnabled(false);
		    if (m_Button_panel2 != null)
			m_Button_panel2.setEnabled(false);
		    if (m_canvas != null)
			m_canvas.noUserCanvasActions();
		    m_user_actions = false;
		    if (debug)
			System.out.println("no user actions");
		}
	    } else {
		if (!m_doing_something_else && !waitingForPainting()
			&& readyToWork()) {
		    if (m_Button_panel != null)
			m_Button_panel.setEnabled(true);
		    if (m_Button_panel2 != null)
			m_Button_panel2.setEnabled(true);
		    m_canvas.restoreUserCanvasActions();
		    m_user_actions = true;
		    if (debug)
			System.out.println("user actions");
		}
	    }
	}
    }

    public void resumeReplay() {
	if (replayThread != null)
	    replayThread.resume();
    }

    public boolean mouseDrag(Event event, int x, int y) {
	return true;
    }

    public Graphics getBackBufferGraphics() {
	return m_canvas.getBackBufferGraphics();
    }

    // select and keep track of selected text if any
    public TextDrawingElement selectText(int x, int y) {
	// The current annotation is tested first, so it wins over stored ones at the same point; after
	// that, the first hit in drawing order is returned.
	if (currentTextDrawingElement != null
		&& currentTextDrawingElement.hits(x, y)) {
	    return currentTextDrawingElement;
	}
	for (int i = 0; i < elements.numelements(); i++) {
	    if (elements.elementAt(i) instanceof TextDrawingElement
		    && ((TextDrawingElement) (elements.elementAt(i))).hits(x, y)) {
		return (TextDrawingElement) (elements.elementAt(i));
	    }
	}
	return null;
    }

    public void setParamType(String name, int tp) {
	// Names are stored in lower case, so types match parameters written in any case.
	paramTypeTable.put(name.toLowerCase(), new Integer(tp));
    }

    public int getParamType(String name) {
	// An unknown name gives type 0, which parseObjectOrGroupBlock reports as unrecognized.
	Object ii = paramTypeTable.get(name.toLowerCase());
	if (ii == null)
	    return 0;
	return ((Integer) ii).intValue();
    }

    String getStringParameter(String name, String defaultValue) {
	// Stand-alone runs have no applet parameters, so defaults are used; an empty parameter counts
	// as missing.
	if (isStandAlone())
	    return defaultValue;
	String result = getParameter(name);
	if (result == null || result.equals(""))
	    result = defaultValue;
	return result;
    }

    int getPositiveIntParameter(String name, int defaultValue) {
	if (isStandAlone())
	    return defaultValue;
	String value = getParameter(name);
	if (value == null || value.equals(""))
	    return defaultValue;
	int val;
	try {
	    val = Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    System.out.println("Error in parameter " + name
		    + "This parameter must be an integer number.");
	    return defaultValue;
	}
	// Zero and negative values also fall back: "0" or "-3" give defaultValue, as does "abc" after
	// a message.
	if (val > 0)
	    return val;
	else
	    return defaultValue;
    }

  /**
   * Shared by all instances: the instance whose replay button was pressed. setRunAction in the
   * other instances turns it into a replay.
   */
  public static gdraw replayButtonRequestor = null;
  
  public Label fileNameLabel;
  public Color workaroundEraseColor;
  public Color realEraseColor;

  public int m_canvas_width = m_max_canvas_width;
  /**
   * Delay passed to recreateDrawing for replays; a delay of 0 makes a replay skip pauses and
   * captions.
   */
  public int replayDelay;
/**
 * Step used for new Step elements; changed by the step choice and by Step elements during replay.
 */
public int sequenceStepNumber = 0;

/* ========================================================================= 
 * When true, the debug label is updated by setDebugLabel
 */
public boolean debugLabel = false;
boolean supplyCaptions = false;
private TextComponent captionArea = null;
/**
 * Milliseconds the caption area stays blank, and then shows each caption, during a timed replay.
 */
private int captionBlank;
private int captionPause;
/**
 * Set by setNewCaption and cleared by checkForNewCaption.
 */
private boolean newCaption = false;
private Choice m_step_choice;
private TogglingButton m_replay_button;
/**
 * Set by main; isStandAlone reports it, and the parameter getters then use their defaults.
 */
boolean m_fStandAlone = false;
boolean startWanted = false;
public int runCheckCounter = 300;

int getNonNegativeIntParameter(String parametername, int defaultValue) {
	if(isStandAlone() ) return defaultValue;
	String s = getParameter(parametername);
	int result = defaultValue;
	try {
	  if(s != null && !s.equals("") )
  		{
		  result = Integer.parseInt(s) ;
              // Zero is accepted here, unlike in getPositiveIntParameter; "-1" or "x" give
              // defaultValue.
              if(result < 0) result = defaultValue;
  		}
	  }
	  catch (NumberFormatException e) {
              System.out.println("Error in parameter "+ parametername + "This parameter must be an integer number.");
		  }
	return result;
	}

  public void addToPolygon(int x, int y, int mode, boolean changeable)
  {
    m_lasso_polygon.addPoint(x, y, mode, changeable);
  }

  public boolean insidePolygon(int x, int y)
  {
    if (m_lasso_polygon != null)
      return m_lasso_polygon.inside(x, y);
    return false;
  }

  public boolean mouseEnter(Event event, int x, int y)
  {
    return true;
  }

  public SizedPanel makeButtonPanel(String name, LayoutManager manager)
  {
    // Sizes come from the object's width and height, 0 when not given; colours, font and component
    // registration follow the object's settings.
    int width = getInt(name, "width", 0);
    int height = getInt(name, "height", 0);
    SizedPanel panel = new SizedPanel(width, height, manager);
    setComponentColors(name, panel);
    setComponentFont(name, panel);
    setComponentOfObject(name, panel);
    return panel;
  }

  public void normalButtonPanel()
  {
    bottom_panel_layout.show(bottom_panel, "main");
    validateTopWindow();
  }

  public Pen getCurrentPen()
  {
    return currentPen;
  }

  /* ========================================================================= 
   * Creates a text area; kind 2 is an entry area, kind 3 is read-only.
   */
  public TextArea makeTextArea(String name, int kind, String defaultText, int defaultRows, int defaultColumns, int scrollbars)
  {
    // The text comes from the object's text, else defaultText, else an empty string; rows and
    // columns default to the given values.
    String text = getString(name, "text", null);
    if (text == null)
      text = defaultText;
    if (text == null)
      text = "";
    int rows = getInt(name, "rows", defaultRows);
    int columns = getInt(name, "columns", defaultColumns);
    TextArea area;
    switch (kind)
      {
      case 2:
        area = new TextEntryArea(this, text, rows, columns, scrollbars);
        break;
      case 3:
        area = new TextArea(text, rows, columns, scrollbars);
        area.setEditable(false);
        break;
      default:
        area = new TextArea(text, rows, columns, scrollbars);
        break;
      }
    setComponentColors(name, area);
    setComponentFont(name, area);
    setComponentOfObject(name, area);
    return area;
  }

  public synchronized int getRunAction()
  {
    return runAction;
  }

  /* ========================================================================= 
   * Picks the next action for the worker thread:
   * 1 init, 2 start, 3 replay, 4 jpeg upload, 0 nothing.
   */
  public synchronized void setRunAction()
  {
    // Priority order: init, start, a replay requested here, a replay button pressed in another
    // instance, then JPEG upload. The chosen flag is cleared, so a request is served once.
    if (debug)
      System.out.println("setRunAction " + Thread.currentThread());
    if (initWanted)
      {
      runAction = 1;
      runCheckCounter = 300;
      initWanted = false;
      }
    else if (startWanted)
      {
      runAction = 2;
      runCheckCounter = 300;
      startWanted = false;
      }
    else if (replayWanted)
      {
      runAction = 3;
      runCheckCounter = 300;
      replayWanted = false;
      }
    else if (replayButtonRequestor != null && replayButtonRequestor != this)
      {
      // A press in one instance makes this instance replay when its worker next picks an action,
      // and the field is cleared when that happens.
      runAction = 3;
      runCheckCounter = 300;
      replayButtonRequestor = null;
      }
    else if (jpegUploadWanted)
      {
      runAction = 4;
      jpegUploadWanted = false;
      }
    else
      runAction = 0;
    notifyAll(); // wakes waitUntilRunDone
  }

  public synchronized void setNewCaption(String captionText)
  {
    // Stores the caption and flags it for checkForNewCaption under the applet lock.
    this.captionText = captionText;
    newCaption = true;
  }

  private void showMsg(String message)
  {
    showMsg(message, null);
  }

  private void showDialog(ConfirmDialog dialog)
  {
    dialog.show();
  }

  private void showMsg(String message, String title)
  {
    // The dialog is built even when the applet is not going, but shown only while it is.
    Frame frame = getFrame();
    ConfirmDialog dialog = new ConfirmDialog(frame, message, title, false);
    dialog.setLocation(50, 50);
    if (appletIsGoing())
      dialog.show();
  }

  public static void main(String[] args)
  {
    // Marks the applet stand-alone with debug on; init and start then queue their actions on the
    // worker thread.
    gdraw applet = new gdraw();
    applet.m_fStandAlone = true;
    applet.debug = true;
    System.out.println("running standalone");
    applet.init();
    System.out.println("standalone calling start");
    applet.start();
    System.out.println("standalone start done");
  }

/* ========================================================================= 
 * Returns true if an object with the given name has been defined
 */
public boolean objectIsDefined(String parameterName)
{
  return searchForObject(parameterName) != null;
}

  public synchronized void setStartWanted() {
	  startWanted = true;
	  ensureThreadRunning();
	  }

  private void writeElement(final DrawingFile    file,
			    Object obj,
                          JpegEncoder jpeg) 
	{
	// Element types not in this list are printed and skipped. With an encoder, the element's text
	// goes into the JPEG as a comment line; otherwise it is printed to the file's writer and
	// flushed.
	if (!(obj instanceof LineDrawingElement)
	    && !(obj instanceof LassoDrawingElement)
	    && !(obj instanceof ChoiceDrawingElement)
	    && !(obj instanceof TextDrawingElement)
	    && !(obj instanceof CaptionDrawingElement)
	    && !(obj instanceof PauseDrawingElement)
	    && !(obj instanceof StepDrawingElement))
	    {
	    System.out.println("element " + obj + " is not of a recognized type - not written to file");
	    }
	else if(jpeg != null)
	  {
	 jpeg.WriteComment(obj.toString() + "\n");
	}
	else if(file != null)
	  {
	PrintWriter out = file.getWriter();
	// On the client side, file writes assert file permission first and check the writer's error
	// flag afterwards.
	if(clientSide)PolicyEngine.assertPermission(PermissionID.FILEIO);
	out.println(obj);
        out.flush();
	if(clientSide)
	    if(out.checkError()) showMsg("Error Writing File");
	}
    }

  public void stopEditingTextElement()
      {
	    // Commits the edited annotation if it has text, then drops the current and edited
	    // annotation and resets the pen colour from the pen colour choice.
	    if (currentTextDrawingElement != null)
			{
			      if(currentTextDrawingElement.getText().length() > 0) 
				  saveElement(currentTextDrawingElement, true);
			      }
      setPenColor(m_color_choice.getSelectedItem());
      currentTextDrawingElement = null;
      editedText = null;
      }
  public void setPenColor(String s)
	  {
		  // Unknown colour names give black.
		  m_color = colorNamed(s);
		  if( m_color == null ) m_color = Color.black;
		  }

  /* ========================================================================= 
   * Adds a color to the colors currently used.  Multiple calls with the same name will overwrite earlier calls.
   */
  public void addColor(String name, int red, int green, int blue)
  {
    colorTable.put(name.toLowerCase(), new Color(red, green, blue));
  }

  /* ========================================================================= 
   * Returns the name of the current pen color.
   */
  public String getPenColor()
  {
    return m_color_choice.getSelectedItem();
  }

  /* ========================================================================= 
   * Retrieves a drawing with the specified name from a local cache, if available.
   */
  public Drawing getDrawingFromMemoryCache(String requestedName)
  {
    // A hit restores the cached photo, source and bounds into this applet as a side effect, and
    // points each cached element at this applet with setApplet.
    synchronized (gdraw.class)
      {
      if (debug)
	System.out.println("drawing cache "+cachedDrawingName+" "+requestedName);

      // Misses when caching is off, nothing is cached, or the name differs in any way, case
      // included.
      if ((!useMemoryCache) || cachedDrawingName == null || !cachedDrawingName.equals(requestedName))
	return null;

      m_photo_string = cachedDrawingImage;
      setImageSource(cachedDrawingImageSource);
      drawingLeft = cachedDrawingLeft;
      drawingTop = cachedDrawingTop;
      drawingWidth = cachedDrawingWidth;
      drawingHeight = cachedDrawingHeight;

      for (int i=0;i<cachedDrawing.size();i++)
	cachedDrawing.elementAt(i).setApplet(this);

      return cachedDrawing;
      }
  }
                                    
  /* ========================================================================= 
   * Sets the canvas image from a local cache, if available, returning success or failure.
   */
  public boolean setImageFromMemoryCache(String requestedName)
  {
    synchronized(gdraw.class)
      {
      boolean success = false;
      if (debug)
	System.out.println("cached [" + cachedImageString  + "] req [" + requestedName + "]");
      // On a name match, the canvas takes the cached image, scale factor and pixels, and counts as
      // loaded unless the cached source is none.
      if (useMemoryCache && cachedImageString != null && cachedImageString.equals(requestedName))
	{
    m_photo_string = cachedImageString;
    m_canvas.m_Image = cachedImage;
    m_canvas.scalefactor = cachedScalefactor;
    m_canvas.m_Image_pixels = cachedImagePixels;
    m_canvas.imagePixelsReady = cachedImagePixels != null;
    setImageSource(cachedImageSource);
    cachedImageString = m_photo_string;
    m_canvas.m_loaded = ! cachedImageSource.equals("none");
    success = true;
    if (debug)
	System.out.println("image set from memory cache "+cachedImageSource);
    }

    // The cache is emptied after each call, hit or miss, so a cached image is handed over at most
    // once.
    cachedImage = null;
    cachedScalefactor = 1.0;
    cachedImagePixels = null;
    cachedImageString = null;
    cachedImageSource = null;
    return success;
    }
  }


  /* ========================================================================= 
   * Reads the objects, colors and arrangements: first the resource shipped with the program,
   * then the page's Params, which may add or override objects.
   */
  public void getParametersFromResource()
  {
    // Parameter types must be set before parsing, because parseObjectOrGroupBlock uses them to
    // choose how each value is stored.
    setParamTypes();
    parseParams(new InputStreamReader(gdraw.class.getResourceAsStream("gdraw.params")));
    // Params is parsed second, so its values overwrite those of the same object and parameter from
    // the resource.
    parseParams(new StringReader(params));
  }

  private void parseParams(Reader reader)
  {
    // Tokenizer setup: line ends are tokens, '_' is part of words, '"' quotes strings and '#'
    // starts a comment that runs to the line end.
    paramsto = new StreamTokenizer(reader);
    paramsto.eolIsSignificant(true);
    paramsto.wordChars('_', '_');
    paramsto.quoteChar('"');
    paramsto.commentChar('#');
    getNextParamToken();
    // Each pass reads one block, starting at a block keyword.
    while (paramtoktype != StreamTokenizer.TT_EOF)
      parseParamBlock();
  }

  /* ========================================================================= 
   * Sets the types of the various parameters
   * (1 string, 2 string list, 3 integer).
   */
  public void setParamTypes()
  {
    // Types are 1 for one string, 2 for a list of strings and 3 for one integer; names without a
    // type are reported when met in a block.
    setParamType("choices", 2);
    setParamType("initial_choice", 1);
    setParamType("instantiate_as", 1);
    setParamType("use_separate_window", 1);
    setParamType("title", 1);
    setParamType("is", 1);
    setParamType("background", 1);
    setParamType("foreground", 1);
    setParamType("align", 1);
    setParamType("active_text", 1);
    setParamType("active_foreground", 1);
    setParamType("active_background", 1);
    setParamType("font", 1);
    setParamType("font_size", 3);
    setParamType("font_style", 2);
    setParamType("font1", 1);
    setParamType("font1_size", 3);
    setParamType("font1_style", 2);
    setParamType("font1_color", 1);
    setParamType("font2", 1);
    setParamType("font2_size", 3);
    setParamType("font2_style", 2);
    setParamType("font2_color", 1);
    setParamType("font3", 1);
    setParamType("font3_size", 3);
    setParamType("font3_style", 2);
    setParamType("font3_color", 1);
    setParamType("font4", 1);
    setParamType("font4_size", 3);
    setParamType("font4_style", 2);
    setParamType("font4_color", 1);
    setParamType("font5", 1);
    setParamType("font5_size", 3);
    setParamType("font5_style", 2);
    setParamType("font5_color", 1);
    setParamType("font6", 1);
    setParamType("font6_size", 3);
    setParamType("font6_style", 2);
    setParamType("font6_color", 1);
    setParamType("font7", 1);
    setParamType("font7_size", 3);
    setParamType("font7_style", 2);
    setParamType("font7_color", 1);
    setParamType("font8", 1);
    setParamType("font8_size", 3);
    setParamType("font8_style", 2);
    setParamType("font8_color", 1);
    setParamType("font9", 1);
    setParamType("font9_size", 3);
    setParamType("font9_style", 2);
    setParamType("font9_color", 1);
    setParamType("left_gap", 3);
    setParamType("top_gap", 3);
    setParamType("inter_line_gap", 3);
    setParamType("text_width", 3);
    setParamType("text", 1);
    setParamType("rows", 3);
    setParamType("columns", 3);
    setParamType("width", 3);
    setParamType("height", 3);
    setParamType("inter_button_gap", 3);
    setParamType("delay", 3);

    setParamType("blank_time", 3);
    setParamType("new_caption_pause", 3);
  }

  public void noUserActions()
  {
    m_doing_something_else = true;
    checkUserActions();
  }

  public void setDebugLabel(String tailString, boolean justAppend) {
	  // Appends to the debug prefix and shows it with the last rest-of-label text; does nothing
	  // unless debugLabel is on.
	  if(!debugLabel)return;
	  appendToDebugPrefix(tailString, justAppend);
	  	
  	  fileNameLabel.setText(getDebugPrefix() + restOfDebugLabel);
	}
  private String restOfDebugLabel = "";
  public void setDebugLabel(String tailString, boolean justAppend, String restOfLabel) {
	if(!debugLabel)return;
	appendToDebugPrefix(tailString, justAppend);
	
	restOfDebugLabel = restOfLabel;
	fileNameLabel.setText(getDebugPrefix() + restOfDebugLabel);
	}

  public void drawDebug(String tailString) {
	// Paints tailString in white on a black strip at x 200 of the canvas, straight to the screen,
	// not into the offscreen images.
	Graphics g = m_canvas.getGraphics();
	g.setColor(Color.black);
	g.fillRect(200, 0, 300, 20);
	g.setColor(Color.white);
	g.drawString(tailString, 200, 15);
	g.dispose();
}

  public void replayDrawing()
	{
		// Worker action 3. It disables user actions and replays with replayDelay, blanks the
		// caption after a pause, then marks the replay finished under the replay lock so that
		// replayDone and requestReplay see it.
		m_replay_button.setActive(true);
		noUserActions();
		System.out.println("replay starting");
		recreateDrawing(true, replayDelay);	
		if(compThere(captionArea)) {
			try {
				Thread.sleep(captionPause);
				}
			catch (InterruptedException e) {}
			captionArea.setText("");
			}
		synchronized(autoReplaySyncObject)
			{
			replayActive = false;	
			replayFinished = true;
			}
	    m_replay_button.setActive(false);	
		restoreUserActions();
	}

/**
 * Replays every stored element onto blank buffers; a positive delay makes the replay visible and
 * timed, while zero skips the pauses and the live canvas so the drawing is rebuilt at once.
 */
public void recreateDrawing(boolean updateScreen, int delay)
{

	    showOriginal(true);
    // Both offscreen images are cleared to workaroundEraseColor. Elements are then drawn through
    // multi_graph into original, and into the canvas as well when delay is positive.
    Graphics g = user_work.getGraphics();
    Graphics o = original.getGraphics();

	try{	
	g.setColor(workaroundEraseColor);
	g.fillRect(0, 0,m_canvas_width, m_canvas_height);
	o.setColor(workaroundEraseColor);
	o.fillRect(0, 0,m_canvas_width, m_canvas_height);	
	multi_graph.reset();
	multi_graph.addGraphics(o, false);		if(delay > 0)
			{
			multi_graph.addGraphics(m_canvas, true); m_canvas.repaintAndWait();
			}


	// The loop stops early when the applet stops, leaving a partial drawing that the finally block
	// still copies and shows.
	for(int i = 0; i < elements.numelements() && appletGoing ; ++i)
	    {
	    DrawingElement next = elements.elementAt(i) ;
	    if (next instanceof LineDrawingElement)
		{
		    ((LineDrawingElement)next).redraw(updateScreen, delay);
		    }
	    else if (next instanceof ChoiceDrawingElement) {
		 // choice 1 cuts the closest preceding lasso from the drawing
		 if(((ChoiceDrawingElement)next)
		   .getChoice() == 1)
		    {
			    // Searching back from the choice, the first lasso found is redrawn and permanently
			    // cut, and the search stops there.
			    for(int t = i - 1; t >= 0; t--)
				if (elements.elementAt(t) 
				    instanceof LassoDrawingElement)
	    				{
	    				((LassoDrawingElement)elements.elementAt(t)).redraw(updateScreen, delay, DrawingElement.DRAW_PERMANENT_LASSO);
	    				((LassoDrawingElement)elements.elementAt(t)).cutFromDrawing(DrawingElement.DRAW_PERMANENT_LASSO);
					    // When updateScreen is set, the canvas is repainted after each cut so the
					    // viewer sees the removed area before later elements are drawn.
					    if(updateScreen)m_canvas.repaintAndWait();
				    break;
	    				}
		    }
	      }
		else if (next instanceof PauseDrawingElement)
		    	{
			    	PauseDrawingElement pause = (PauseDrawingElement)next;
			    	// Pauses take effect only in timed replays.
			    	if(delay > 0)
			    		{
				    		try{
	    						Thread.sleep(pause.getPause());
		    				}
					    catch (InterruptedException ee) {}
			    	    		}
		    	   }
		else if (next instanceof CaptionDrawingElement ||
			next instanceof StepDrawingElement)
		    {
		    if (next instanceof StepDrawingElement)
			{
			    StepDrawingElement se = (StepDrawingElement) next;
			    // A Step element also moves the step choice and becomes the caption text.
			    sequenceStepNumber = se.getStepNumber();
			    m_step_choice.select(Integer.toString(sequenceStepNumber));
			    captionText = se.toString();
			    }
		    else captionText = ((CaptionDrawingElement)next).getText();

		// With a visible caption area, the text is blanked for captionBlank ms, shown, and held
		// for captionPause ms. Otherwise, with SupplyCaptions, the caption is posted and the
		// replay waits for continueReplay.
		if(compThere(captionArea) && delay > 0)
			{
	    		captionArea.setText("");
	    		try {
				    Thread.sleep(captionBlank);
				    }
			    catch (InterruptedException ee) {}
			captionArea.setText(captionText);
	    		try {
				    Thread.sleep(captionPause);
				    }
			    catch (InterruptedException ee) {}

			}
		else if(supplyCaptions && delay > 0)
			synchronized(replayCoordSyncObject)	{
				setNewCaption(captionText);
				// wait until the caption has been shown elsewhere
				replayCoordSyncObject.wait();
				}
			}
	    }	
	}	catch (Exception e)
		    	{e.printStackTrace();}
		    	finally {
	    // Whatever happened, the view returns to user_work, which gets a copy of original, and
	    // multi_graph targets the canvas and both images. If the applet was not yet ready to work,
	    // it becomes ready here.
	    showOriginal(false);
			moveOriginalToUserWork();
			multi_graph.reset();
			multi_graph.addGraphics(m_canvas, true);
			multi_graph.addGraphics(g, false);
			multi_graph.addGraphics(o, false);			if(!readyToWork())
			{
			m_canvas.setWaitingForPainting(true);
			setReadyToWork(true);
			}
		m_canvas.repaint();
		}
    }

  public void setCursor(Cursor cursor)
  {
    // Cursor changes are dropped while SuppressCursorChanges is on.
    if (!suppressCursorChanges)
      super.setCursor(cursor);
  }




    String nextURL;
    String cancelURL;

    private Object sendBackDrawingSyncObject = new Object();

    /**
     * Serialises uploads: the first caller uploads, and while the stored reply is non-empty, later
     * callers get it back without uploading again.
     */
    private String sendBackDrawing()  // so convoluted so that only one thread actually does it
    {
        System.out.println("send back drawing called\n");

        synchronized (sendBackDrawingSyncObject) {
            // A null or empty cached result counts as not yet sent, so a call that produced
            // nothing is retried by the next caller.
            if (sentBackDrawing == null || sentBackDrawing.equals("")) {
                sentBackDrawing = null;

                if (debug)
                    System.out.println("send back drawing calling doSendBackDrawing\n");

                sentBackDrawing = reallyDoSendBackDrawing();
            } else {
                System.out.println("sendBackDrawing - already done [" + sentBackDrawing + "]");
                return sentBackDrawing;
            }
        }
        System.out.println("send back drawing done\n");
        System.out.println("sendBackDrawing - [" + sentBackDrawing + "]");
        return sentBackDrawing;
    }
    /**
     * Index where the current step's Step element was saved. A value of -1, or an index beyond the
     * drawing after an undo, makes saveElement insert a new Step.
     */
    public int currentStepMarkIndex = -1;
    /**
     * When set, files record the photo as "here" with only its file name.
     */
    public boolean forcePhotoWhereGdrawIs = true;

    private Choice m_pen_type_choice;
    private Choice m_pause_choice;
    private Button m_pause_button;
    /**
     * Pause length in ms for the pause button, taken from the pause choice; 1000 until a choice is
     * read.
     */
    private int pauseChoiceValue = 1000;

    private int m_thickness = 1;

    private Button m_compare_button;
    private Button m_choose_button;
    private Button m_cut_button;

    private Button m_update_button;

    private Button m_jpeg_button;
    private Button m_cancel_button;

    private Button m_edittext_button1;

    private Button m_compare_button1;

    private Button m_compare_button2;

    private boolean m_lasso = false;	// whether a region is being lassoed
    private boolean m_have_cut = false; // whether the lassoed region has been cut

    private Button m_tdone_button;

    private TogglingButton m_eraser_button;

    private TogglingButton m_undo_button;
    private TogglingButton m_redo_button;

    public TogglingButton inactivateUponPaint = null;

    private Button m_new_button;
    private Button m_open_button;
    private Button m_save_as_button;
    private Button m_save_jpeg_button;

    public int getThickness() {
        return m_thickness;
    }

    public void setThickness(int thickness) {
        // Widths other than 1, 3 and 5 become 1.
        if (thickness == 1 || thickness == 3 || thickness == 5)
            m_thickness = thickness;
        else
            m_thickness = 1;
    }

    public Image getUserWork() {
        return user_work;
    }

    /*
     * Not used: the canvas handles the mouse
     */
    public boolean mouseDown(Event evt, int x, int y) {
        return true;
    }

    /*
     * Not used: the canvas handles the mouse
     */
    public boolean mouseMove(Event evt, int x, int y) {
        return true;
    }

    /*
     * Not used: the canvas handles the mouse
     */
    public boolean mouseExit(Event evt, int x, int y) {
        return true;
    }

    public double getScalefactor() {
        return m_canvas.scalefactor;
    }


    public Vector getVector(String objectName, String vectorName) {
        // Same lookup and "is" fallback as getInt, but returns the pair's vector; null when
        // neither object has the name.
        specVector v = searchForObject(objectName);
        if (v != null) {
            pvPair pv = searchForValue(v, vectorName);
            if (pv != null)
                return pv.getVector();
            else {
                String redirect = getString(objectName, "is", null);
                if (redirect != null)
                    return getVector(redirect, vectorName);
            }
        }
        return null;

    }

    private void setupOutputFile(DrawingFile outfile, JpegEncoder j)    // write the file's header lines
    {
        int photoLeft, photoWidth;
        int photoTop, photoHeight;

        // Bounds are written in photo pixels: canvas coordinates are divided by the canvas scale
        // factor and rounded, so drawingLeft 40 at scale 0.5 becomes 80.
        photoLeft = (int) Math.round(drawingLeft / m_canvas.scalefactor);
        photoTop = (int) Math.round(drawingTop / m_canvas.scalefactor);
        photoWidth = (int) Math.round(drawingWidth / m_canvas.scalefactor);
        photoHeight = (int) Math.round(drawingHeight / m_canvas.scalefactor);

        String photoType = getImageSource();
        String photoLocation = m_photo_string;


        // With ForcePhotoWhereGdrawIs, a photo is recorded as "here" with only its last name:
        // "C:\pics\map.jpg" is written as "Photo here map.jpg".
        if (forcePhotoWhereGdrawIs && !photoType.equals("none")) {
            photoType = "here";
            photoLocation = getFinalNameFromPath(photoLocation);
        }

        if (j != null) {
            j.WriteComment(headerLine + "\n");
            j.WriteComment("Photo " + photoType + " " + photoLocation + "\n");

            // A Bounds line is written only when there is no photo.
            if (getImageSource().equals("none")) {
                j.WriteComment("Bounds " + photoLeft + " " + photoTop + " " + photoWidth + " " + photoHeight + "\n");
            }
        } else {
            PrintWriter w = outfile.getWriter();
            w.println(headerLine);
            w.println("Photo " + photoType + " " + photoLocation);
            if (getImageSource().equals("none")) {
                w.println("Bounds " + photoLeft + " " + photoTop + " " + photoWidth + " " + photoHeight);
            }
        }

    }

    private DrawingFile openNewTemporaryFile(String rootDir,
                                             String tempDir,
                                             String filePrefix,
                                             String fileExtension) {
        DrawingFile outputFile = null;

        // rootDir must already be a directory; tempDir below it is created if needed. The first
        // unused number is taken, so with drawing1.gdraw present the file is drawing2.gdraw.
        // Returns null if the file cannot be opened.
        File f = new File(rootDir);
        if (!f.isDirectory())
            return null;

        f = new File(rootDir, tempDir);
        if (!f.exists())
            f.mkdirs();

        if (f.isDirectory()) {
            // pick the first file name that does not exist yet
            int num = 0;
            File fn;
            do {
                num++;
                fn = new File(f, filePrefix + num + fileExtension);
            } while (fn.exists());
            outputFile = new DrawingFile(this, "file", null, fn.getPath());
            if (!outputFile.openForOutput(false))
                outputFile = null;
        }
        return outputFile;
    }

    private void saveAsFile() {
        promptForSave(3);
    }

    public boolean isLasso() {
        return m_lasso;
    }

    public static boolean isTemporaryFile(DrawingFile f) {
        // a file is considered temporary if its
        // 1) A temporary file
        // 2) In a directory with a name of "TEMP" or "tmp"

        if (f.isTemporaryFile())
            return true;

        // A non-local file counts as temporary only if it was marked so.
        if (!f.isLocalFile())
            return false;

        String dirPath = f.getFileObject().getParent();

        if (dirPath == null) {
            return false;
        }

        String dirName = (new File(dirPath)).getName();

        // TEMP matches in any case, but tmp only in lower case.
        return (dirName.equalsIgnoreCase("TEMP") || dirName.equals("tmp"));
    }

    public void setDrawingCacheID() {
        synchronized (gdraw.class) {
            if (drawingMemoryCacheID == "") { // first time!
                drawingMemoryCacheID = "Memory Cache " + (new Date()).toString();
            }
        }
    }

    public int getDrawingWidth() {
        return drawingWidth;
    }

    public void repaintMainCanvas() {
        m_canvas.repaint();
    }

    /**
     * A block ends at the end of the parameter input or where the next block starts.
     */
    public boolean paramsEndOfBlock() {
        return paramtoktype == StreamTokenizer.TT_EOF || paramsStartOfBlock();
    }

    /**
     * Only the four block keywords, in any case, start a block.
     */
    public boolean paramsStartOfBlock() {
        if (paramtoktype == StreamTokenizer.TT_WORD) {
            String tok = paramsto.sval;
            return (tok.equalsIgnoreCase("colors") ||
                    tok.equalsIgnoreCase("object") ||
                    tok.equalsIgnoreCase("group") ||
                    tok.equalsIgnoreCase("arrangement"));
        } else
            return false;
    }

    public TogglingButton makeTogglingButton(String buttonName) {
        // Returns null without a text; the active text and colours are optional, and unresolved
        // colours are passed on as null.
        String label = getString(buttonName, "text", null);

        if (label == null) {
            return null;
        }

        String labelDown = getString(buttonName, "active_text", null);
        String fgDown = getString(buttonName, "active_foreground", null);
        String bgDown = getString(buttonName, "active_background", null);

        TogglingButton b = new TogglingButton(label, labelDown,
                colorNamed(fgDown),
                colorNamed(bgDown));

        setComponentColors(buttonName, b);
        setComponentFont(buttonName, b);
        setComponentOfObject(buttonName, b);

        return b;

    }

    public boolean curIsNumber(String localizedErrorMessage) {
        // Reports the message and returns false when the current token is not a number; the token
        // is not consumed either way.
        if (paramtoktype == StreamTokenizer.TT_NUMBER)
            return true;
        else {
            paramParseError(localizedErrorMessage);
            return false;
        }
    }

    public void validateTopWindow() {
        if (topWindow != null)
            topWindow.validate();
    }

    public boolean action(Event evt, Object arg) {
        if (evt.target == null) // really need to do something about this!!
            return true;

        // File actions are followed by the other checks below; each target test is independent, so
        // one event is matched against all of them.
        if (evt.target == m_new_button) {
            newDrawing(null, null);
        } else if (evt.target == m_open_button) {
            openFile();
        } else if (evt.target == m_save_as_button) {
            saveAsFile();
        } else if (evt.target == m_save_jpeg_button) {
            promptForJpegSave(3);
        }

        // Undo rebuilds the picture from the remaining elements; redo becomes possible when
        // elements remain beyond numelements.
        if (m_undo_button != null && evt.target == m_undo_button) {
            m_undo_button.setActive(true);
            elements.undo();
            inactivateUponPaint = m_undo_button;
            m_canvas.setWaitingForPainting(true);

            recreateDrawing(false, 0);
            if (elements.numelements() < elements.size())
                if (m_redo_button != null)
                    m_redo_button.setEnabled(true);
        }

        if (m_redo_button != null && evt.target == m_redo_button) {
            m_redo_button.setActive(true);
            elements.redo();
            // Redo is disabled once no undone elements remain.
            if (elements.numelements() >= elements.size())
                m_redo_button.setEnabled(false);
            inactivateUponPaint = m_redo_button;
            m_canvas.setWaitingForPainting(true);
            recreateDrawing(false, 0);
        }


        if (evt.target == m_eraser_button) {
            setEraser(!getEraser());
        }

        if (evt.target == m_tdone_button) {
            bottom_panel_layout.show(bottom_panel, "main");
            m_locating_text = false;
            m_choosing_text = false;
            stopEditingTextElement();
            selectedText = null;
            repaintMainCanvas();
        }

        // A replay button press replays here and is also picked up by other instances through
        // replayButtonRequestor.
        if (evt.target == m_replay_button) {
            replayStartDelay = 0;
            replayButtonRequestor = this;
            requestReplay();
        }

        // The next page is shown only if the JPEG upload got a reply.
        if ((evt.target == m_jpeg_button) && internalRequestJpegUpload()) {
            gotoURL(nextURL);
        }

        if (evt.target == m_update_button) {

            // With emailing, the user must confirm the dialog first; otherwise the drawing is sent
            // and the page moves on whatever the reply.
            if (emailing) {
                if (emailDrawing())
                    gotoURL(nextURL);
            } else {
                sendBackDrawing();
                gotoURL(nextURL);
            }
        }

        if (evt.target == m_cancel_button) {
            gotoURL(cancelURL);
        }

        if (evt.target == m_edittext_button1) {
            m_choosing_text = true;
            if (debug) System.out.println("edit text ...");
            bottom_panel_layout.show(bottom_panel, "start edittext");
            repaintMainCanvas();
        }

        // The compare button starts a lasso, or, when pressed during one, puts the original back
        // and ends it; after a cut it does nothing.
        if (evt.target == m_compare_button1 || evt.target == m_compare_button2) {
            if (m_have_cut) {
                // do nothing
            } else if (m_lasso) {
                // show the original ...
                Graphics g = user_work.getGraphics();
                g.drawImage(original, 0, 0, null);
                g.dispose();

                multi_graph.addGraphics(original, false);
                m_canvas.repaint(); // Not syncronous.
                m_lasso = false;
                validate();
            } else {

                moveOriginalToUserWork();

                multi_graph.reset();
                multi_graph.addGraphics(m_canvas, true);
                multi_graph.addGraphics(user_work, false);

                m_lasso = true;
                startPolygon(getThickness());
                bottom_panel_layout.show(bottom_panel, "start compare");
                validateTopWindow();
            }
        }

        // Cut saves the lasso, cuts it out and moves to the choose card, with other input blocked
        // until a choice is made.
        if (evt.target == m_cut_button && isLasso() && !m_have_cut) {
            m_lasso = false;
            saveElement(m_lasso_polygon, true);
            cut_polygon();
            m_have_cut = true;
            bottom_panel_layout.show(bottom_panel, "choose");
            validateTopWindow();
            noUserActions();
        }

        // After a cut, the switch toggles which image is shown and receives drawing, and swap
        // holds the other one.
        if (evt.target == m_compare_button && m_have_cut) {
            if (isUserWork) {
                showOriginal(false);
                multi_graph.reset();
                multi_graph.addGraphics(m_canvas, true);
                multi_graph.addGraphics(user_work, false);
                swap = original;
                isUserWork = false;
            } else {
                showOriginal(true);
                multi_graph.reset();
                multi_graph.addGraphics(m_canvas, true);
                multi_graph.addGraphics(original, false);
                swap = user_work;
                isUserWork = true;
            }
            m_canvas.repaint();
        }

        // Choosing keeps the version given by isUserWork: true copies original over user_work and
        // records choice 0, while false copies user_work over original and records choice 1.
        // Replay and loading treat choice 1 as applying the lasso cut.
        if (evt.target == m_choose_button) {

            m_have_cut = false;

            if (isUserWork) {
                Graphics g = user_work.getGraphics();
                g.drawImage(original, 0, 0, null);
                g.dispose();

                saveElement(new ChoiceDrawingElement(this, 0), true);

            } else {
                Graphics g = original.getGraphics();
                g.drawImage(user_work, 0, 0, null);
                g.dispose();

                saveElement(new ChoiceDrawingElement(this, 1), true);
            }
            showOriginal(false);

            multi_graph.reset();
            multi_graph.addGraphics(m_canvas, true);
            multi_graph.addGraphics(original, false);
            multi_graph.addGraphics(user_work, false);

            restoreUserActions();
            bottom_panel_layout.show(bottom_panel, "main");
        }

        // The pause and step choices hold numbers as text.
        if (evt.target == m_pause_choice) {
            pauseChoiceValue = Integer.parseInt((String) arg);
        }

        if (evt.target == m_pause_button) {
            saveElement(new PauseDrawingElement(this, pauseChoiceValue), true);
        }

        if (evt.target == m_step_choice) {
            int step = Integer.parseInt((String) arg);
            // A new step resets the step mark, so the next saved element gets a Step element
            // before it.
            if (step != sequenceStepNumber) {
                sequenceStepNumber = step;
                currentStepMarkIndex = -1;
            }
        }

        if (evt.target == m_pen_type_choice) {
            setPenType((String) arg);
        }

        // Items other than 1, 3 and 5 leave the width unchanged.
        if (evt.target == m_choice) {
            String thick = (String) arg;
            if (thick.equals("1"))
                m_thickness = 1;
            else if (thick.equals("3"))
                m_thickness = 3;
            else if (thick.equals("5"))
                m_thickness = 5;
        }

        // Text style, size and colour apply to the current annotation, and focus returns to the
        // entry area so typing can go on.
        if (evt.target == m_text_style_choice) {
            if (currentTextDrawingElement != null) {
                String newStyle = (String) arg;
                currentTextDrawingElement.setFontStyle(newStyle);
                repaintMainCanvas();
            }
            textEntryArea.requestFocus();
        }

        if (evt.target == m_text_size_choice) {

            if (currentTextDrawingElement != null) {
                int newSize = Integer.parseInt((String) arg);
                currentTextDrawingElement.setFontSize(newSize);
                repaintMainCanvas();
            }

            textEntryArea.requestFocus();
        }

        if (evt.target == m_text_color_choice) {
            if (currentTextDrawingElement != null) {
                String colorName = (String) arg;
                currentTextDrawingElement.setColor(colorName);
                Graphics g = m_canvas.getGraphics();
                currentTextDrawingElement.drawText(g, movingText == currentTextDrawingElement, editedText == currentTextDrawingElement);
                g.dispose();
            }
            textEntryArea.requestFocus();
        }

        // Picking a pen colour also ends erasing.
        if (evt.target == m_color_choice) {
            setPenColor((String) arg);
            setEraser(false);
        }

        // Every action event is reported as handled.
        return true;
    }

    public boolean jpegUploadIsWanted() {
        // True while a JPEG upload is requested or is being run as action 4.
        return (jpegUploadWanted || runAction == 4);
    }


    public void paramParseError(String message) {
        System.out.println("Error while reading parameter data. Unexpected token " + paramsto.toString());
        System.out.println("  " + message);
    }

    public boolean isStandAlone() {
        return m_fStandAlone;
    }

    /**
     * Parses one braced arrangement, starting at "{": a direction word, then component names, gaps
     * written as a number followed by px, nested braces, and "}" to close. For example, "{
     * horizontal a 5 px { vertical b c } }" gives a horizontal arrangement of a, a gap of 5 and a
     * vertical arrangement of b and c.
     */
    private Arrangement parseSubArrangement() {
        Arrangement arr = new Arrangement();

        getNextParamToken();

        if (paramAtEol())
            eatParamEol();

        if (paramtoktype == StreamTokenizer.TT_WORD &&
                (paramsto.sval.equalsIgnoreCase("horizontal") ||
                        paramsto.sval.equalsIgnoreCase("vertical"))) {
            arr.setDirection(paramsto.sval);
            getNextParamToken();
        } else {
            paramParseError("missing horizontal or vertical designation at start of arrangement");
            // A missing direction is reported and horizontal is used.
            arr.setDirection("horizontal");
        }

        do {
            if (paramAtEol())
                eatParamEol();
            // Running into the next block before "}" returns what was read so far.
            if (paramsEndOfBlock()) {
                paramParseError("missing closing bracket for arrangement");
                return arr;
            }
            switch (paramtoktype) {
                case StreamTokenizer.TT_WORD:
                    arr.addElement(paramsto.sval);
                    getNextParamToken();
                    break;
                case StreamTokenizer.TT_NUMBER:
                    int h = (int) Math.round(paramsto.nval);
                    arr.addElement(new Integer(h));
                    getNextParamToken();
                    if (paramtoktype != StreamTokenizer.TT_WORD ||
                            !paramsto.sval.equalsIgnoreCase("px")) {
                        paramParseError("gap size not followed by \"px\" in specification of arrangement");
                    } else
                        getNextParamToken();
                    break;
                case '{':
                    arr.addElement(parseSubArrangement());
                    break;
                case '}':
                    getNextParamToken(); // eat the '}';
                    return arr;
                default:
                    paramParseError("in specification of arrangement");
                    getNextParamToken();
                    break;
            }
        } while (true);

    }

    public Arrangement getArrangement(String arrangementName) {
        return (Arrangement) arrangementTable.get(arrangementName);
    }

    public void instantiateArrangement(String arrangementName, Container host) {
        Arrangement arr = getArrangement(arrangementName);
        // An undefined arrangement name is reported and nothing is added.
        if (arr == null) {
            System.out.println("arrangement " + arrangementName + " not defined");
            return;
        }
        instantiateArrangement(arr, host);

    }

    /**
     * Copied from stand-alone mode in doInit; selects a separate frame rather than the applet as
     * the top window.
     */
    private boolean useSeparateWindow;
    private int defaultButtonPanelHeight = 30;
    private int extraHeight = 30;  // ensure canvas inside border holder

    // current pen attributes
    public String initialPenColor;
    public int initialPenWidth;

    // highest id of any text drawing element
    private int maxElementID = 0;

    // user actions

    private String updateButtonLabel = "Update";
    /**
     * True from doInit until doStart has run; appletIsStarting reports it.
     */
    private boolean starting = true;

    // appearance

    public int replayDelayDefault = 10;

    // applet parameters

    public Color todoListColor;
    public int defaultTodoListR=88,defaultTodoListG=145,defaultTodoListB=250;


    public String params;

    public String sequenceStepTitle="";
    public int fadeAlpha=255;  // in range 0..255; controls image fading (interpretation
    boolean saveOnUnload;
    int todoListRows;
    int todoListCols;
    int todoListTitleSize;
    String todoListTitle;
    int todoListDefaultCols = 50;

    String mapURL;
    String tempFilePath;
    public boolean debugPaint = false;

    // appearance
    /** if true then tools to edit drawing are inactive */
    boolean displayOnly = false;

    /** true if the text editing tools are present */

    public boolean enableText = false;

    // drawing
    /** if false then display-only, tools to edit drawing are inactive */
    public boolean enableDrawing = true;

    boolean stepNumberCaptions = false;

    // images

    public boolean useAbsoluteImagePath=false; // use absolute path for images

    boolean drawingToTempFile;
    String application;

    /**
     * True when fadeAlpha lies strictly between 0 and 255.
     */
    private boolean m_create_faded_image;
    private Color captionBackground;
    private Color captionForeground;
    private Color captionActiveBackground;
    private Panel edittext_panel_1;
    private Panel addtext_panel_1;
    private boolean previousInit = false;

    /** add the components named in an arrangement to a container */

    public void instantiateArrangement(Arrangement arrangement,
                                       Container parent) {
        // Nested arrangements are added to the same parent. A name that already has a component
        // reuses it; otherwise instantiate_as decides which kind is built, and names that yield
        // nothing are reported and skipped.
        for (int i = 0; i < arrangement.nelts(); i++) {
            Object e = arrangement.elementAt(i);
            if (e instanceof Arrangement) {
                this.instantiateArrangement((Arrangement) e, parent);
            } else if (e instanceof String) {
                String componentName = (String) e;
                Component cpt = getComponentOfObject(componentName);
                if (cpt == null) {
                    String instantiateAs =
                            getString(componentName, "instantiate_as", null);
                    if (instantiateAs != null) {
                        if (instantiateAs.equalsIgnoreCase("ButtonPanel")) {
                            cpt = makeButtonPanel(componentName, null);
                        } else if (instantiateAs.equalsIgnoreCase("Button")) {
                            cpt = makeButton(componentName);
                        } else if (instantiateAs.equalsIgnoreCase("TogglingButton")) {
                            cpt = makeTogglingButton(componentName);
                        } else if (instantiateAs.equalsIgnoreCase("Label")) {
                            cpt = makeLabel(componentName, "");
                        } else if (instantiateAs.equalsIgnoreCase("TextEntryArea")) {
                            cpt = makeTextArea(componentName, 2,
                                               "", 1, 30, 0);
                        } else if (instantiateAs.equalsIgnoreCase("EditableTextArea")) {
                            cpt = makeTextArea(componentName, 1,
                                               "", 1, 30, 0);
                        } else if (instantiateAs.equalsIgnoreCase("TextDisplayArea")) {
                            cpt = makeTextArea(componentName, 3,
                                               "", 1, 30,
                                               3);
                        } else if (instantiateAs.equalsIgnoreCase("Choice")) {
                            cpt = makeChoice(componentName);
                        } else if (instantiateAs.equalsIgnoreCase("ColorChoice")) {
                            cpt = makeColorChoice(componentName);
                        } else {
                            System.out.println("unrecognized 'instantiate_as' parameter for "+componentName);
                        }
                    }
                }
                if (cpt == null) {
                    System.out.println("Component "
                                       + componentName + " not found");
                } else {
                    parent.add(cpt);
                    if (debug) System.out.println("adding " +
                                                  componentName + cpt);
                }
            }
        }
    }

    /** initialise canvas and applet parameters */

    public void
    doInit() {
        // Runs as worker action 1 under the gdraw.class lock, so it does not overlap the cache and
        // image work of another instance. Order matters: applet parameters first, then the
        // parameter blocks that size the canvas and name the controls, then the window, panels,
        // buttons and canvas, and last initFileOps and restoreUserActions.
        synchronized (gdraw.class) {
            System.out.println("init started");
            starting = true;
            appletGoing = true;
            setHaveSomethingToWorkOn(false);
            setReadyToWork(false);
            this.noUserActions();
            setLayout(new BorderLayout());
            replayButtonRequestor = null;

            if (previousInit) {
                System.out.println("... previously initialized");
            } else {
                previousInit = true;
            }

            // initialise from parameters

            lineSeparator = System.getProperty("line.separator");

            int debugParam = getNonNegativeIntParameter("Debug", 0);

            // Stand-alone runs always enable debug and paint debugging (bits 1 and 2). Bit 4,
            // which sets debugLabel, stays off.
            if (isStandAlone()) debugParam = 3;
            // Debug is a bit set: 1 turns on debug output, 2 paint debugging and 4 the debug
            // label, so Debug=5 gives debug output and the label.
            debug = (debugParam & 1) != 0;
            debugPaint = (debugParam & 2) != 0;
            debugLabel = (debugParam & 4) != 0;


            // initial state of drawing tool


            initialPenWidth = getPositiveIntParameter("PenWidth",3);
            // Only widths 1, 3 and 5 are accepted; PenWidth=2 becomes 3.
            if (initialPenWidth != 1 && initialPenWidth != 3 &&
                initialPenWidth != 5) {
                initialPenWidth = 3;
            }
            initialPenColor = getStringParameter("PenColor", "Black");

            // things on the to-do list

            int R = getNonNegativeIntParameter("TodoListR",defaultTodoListR);
            int G = getNonNegativeIntParameter("TodoListG",defaultTodoListG);
            int B = getNonNegativeIntParameter("TodoListB",defaultTodoListB);
            todoListColor = new Color(R,G,B);

            todoListRows = getNonNegativeIntParameter("TodoListRows",0);

            todoListCols = getPositiveIntParameter("TodoListCols",
                    todoListDefaultCols);

            displayTodoList = todoListRows > 0;

            todoListTitleSize = getPositiveIntParameter("TodoListTitleSize", 18);


            todoListTitle = getStringParameter("TodoListTitle",
                                               "What we have agreed we ought to do");

            // user interface
            updateButtonLabel = getStringParameter("UpdateButtonLabel", "Update");

            // storing drawing

            useTemporaryFile =
                    getStringParameter("UseTemporaryFile","true").equalsIgnoreCase("true");

            tempFilePath =
                getStringParameter("TempFilePath","");

            // storing the drawing at the server is the default. This can be switched off
            // by setting the parameter StoreDrawingAtServer to false.

            serverSide = getStringParameter("StoreDrawingAtServer","true")
                         .equalsIgnoreCase("true");

            useMemoryCache =
                    getStringParameter("UseMemoryCache","true").equalsIgnoreCase("true");

            // storing files at server doesn't apply if we are stand-alone

            if (isStandAlone()) {
                // A stand-alone run has no server, and a page loaded by a protocol other than http
                // or https cannot upload, so server storage is switched off in both cases.
                serverSide = false;
            } else {
                // nor if the document was not loaded over http or https

                if (!getDocumentBase().getProtocol().equalsIgnoreCase("http") &&
                    !getDocumentBase().getProtocol().equalsIgnoreCase("https")) {
                    serverSide = false;
                    System.out.println("Document not loaded using " +
                                       "http or https protocol. Storing drawing at server disabled.\n");
                }
            }

            // client side storage is used when server side storage is not

            clientSide = !serverSide;

            // Client storage needs file access. The probe asserts file permission and touches the
            // file system; an exception leaves clientSide false, so with serverSide already false
            // neither storage mode is on.
            if (clientSide && !isStandAlone()) {
                // check access to file system (need trusted code)

                try {
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                    new File("test").exists();
                } catch (Exception e) {
                    System.out.println("Applet appears not to be signed, " +
                                       "or not running under Internet Explorer.");
                    System.out.println("Storing drawing at client disabled.");
                    clientSide = false;
                }
            }

            if (debug) System.out.println("Server side: " + serverSide +
                                              " Client side: " + clientSide);

            doIncrementalOutput = false;

            // replay

            wantReplay = getStringParameter("AutoReplay","false").equals("true");

            suppressCursorChanges =
                getStringParameter("SuppressCursorChanges","false").equals("true");
            System.out.println("suppress cursor changes "+suppressCursorChanges);

            suppressDrawingUntilReplay =
                getStringParameter("SuppressDrawingUntilReplay","false")
                .equals("true");
            supplyCaptions =
                getStringParameter("SupplyCaptions","false")
                .equals("true");
            stepNumberCaptions =
                getStringParameter("StepNumberCaptions","false")
                .equals("true");


            // location of images

            useAbsoluteImagePath =
                getStringParameter("UseAbsoluteImagePath","false").equals("true");

            forcePhotoWhereGdrawIs =
                getStringParameter("ForcePhotoWhereGdrawIs","true").equals("true");

            // are we enabled for sending the drawing as jpeg image?

            sendJpeg = getStringParameter("SendJpeg", "false").equalsIgnoreCase("true");

            // save on unload

            saveOnUnload = getStringParameter("SaveOnUnload", "false").equalsIgnoreCase("true");

            // email

            emailing = getStringParameter("Emailing", "false").equalsIgnoreCase("true");

            // scrolling

            scrollCanvas = getStringParameter("ScrollCanvas", "false").equalsIgnoreCase("true");

            application = getStringParameter("Application", "");

            if (application.equalsIgnoreCase("greengroup")) {
                drawingToTempFile = false;
            } else {
                drawingToTempFile = true;
            }

            // drawing tool sequence

            sequenceStepNumber = getNonNegativeIntParameter("SequenceStepNumber",0);
            sequenceStepTitle = getStringParameter("SequenceStepTitle","");

            // drawing tool image fading

            m_create_faded_image = fadeAlpha < 255 && fadeAlpha > 0;

            if (debug) System.out.println("fade alpha "+fadeAlpha);

            // action when array bigger than drawing

            adjustToBounds =
                getStringParameter("AdjustToBounds", "false").equalsIgnoreCase("true");

            maskToBounds =
                getStringParameter("MaskToBounds", "false").equalsIgnoreCase("true");

            // other parameters

            params = getStringParameter("Params", "");

            mapURL = getStringParameter("MapURL", "");
            todoURL = getStringParameter("TodoURL", "");
            updateURL = getStringParameter("UpdateURL", "");
            nextURL = getStringParameter("NextURL", "");
            cancelURL = getStringParameter("CancelURL", nextURL);
            // CancelURL falls back to NextURL both when missing and when empty.
            if (cancelURL.equals("")) cancelURL = nextURL;

            // initialise from resource

            getParametersFromResource();

            // appearance

            m_max_canvas_width =
                getInt("main_canvas", "width",
                       getPositiveIntParameter("DrawingWidth",
                                               m_max_canvas_width));
            // The canvas size comes from the main_canvas object first, then the DrawingWidth and
            // DrawingHeight parameters, then the built-in 500 by 300.
            m_max_canvas_height =
                getInt("main_canvas", "height",
                       getPositiveIntParameter("DrawingHeight",
                                               m_max_canvas_height));
            if (debug) System.out.println("main canvas "+ m_max_canvas_width +
                                          " " + m_max_canvas_height);

            // set colors on top panel and everything under it

            setComponentColors("applet", this);

            // replay

            replayDelay = getNonNegativeIntParameter("ReplayDelay",
                                                     getInt("replay_button", "delay",
                                                            replayDelayDefault));

            // create top-level window (independent or part of browser window as appropriate)

            useSeparateWindow = isStandAlone();

            // Stand-alone runs get a separate frame sized from separate_window, defaulting to the
            // applet's own size.
            if (useSeparateWindow) {

                Dimension sz = this.getSize();

                int buttonPanelHeight = getInt("main_button_panel", "height",
                                               defaultButtonPanelHeight);

                // The applet's width and height are used if no window width
                // and height specified.

                int window_width = getInt("separate_window", "width", sz.width);
                int window_height = getInt("separate_window", "height", sz.height);
                // The window is made tall enough for the canvas, the button panel and the border:
                // 300 + 30 + 30 = 360 with the defaults.
                if (window_height < m_max_canvas_height + buttonPanelHeight + extraHeight) {
                    window_height = m_max_canvas_height + buttonPanelHeight + extraHeight;
                }

                String window_title = getString("separate_window", "title", "Drawing Tool");

                topWindow = new gdrawFrame(this, window_title,
                                           window_width, window_height);
                if (debug)
                    System.out.println("creating top window "+topWindow+" "+window_height+" "+m_max_canvas_height);

                // centre on screen, clipped to screen size

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // The window is clipped to the screen and then centred: a 1000 by 360 window on an
                // 800 by 600 screen becomes 800 wide at x 0, y 120.
                if (window_width > screenSize.width) {
                    window_width = screenSize.width;
                }
                if (window_height > screenSize.height) {
                    window_height = screenSize.height;
                }
                int x = screenSize.width / 2 - window_width / 2;
                int y = screenSize.height / 2 - window_height / 2;
                topWindow.setBounds(x, y, window_width, window_height);
                setComponentColors("separate_window", topWindow);

            } else {
                topWindow = this;
            }

            // filename display

            fileNameLabel = new Label("");

            // buttons panel

            if (!displayOnly) {
                // The bottom panel uses a card layout; its cards "main", "choose", "start
                // compare", "start addtext" and "start edittext" are added by init_Buttons and
                // below.
                bottom_panel_layout = new CardLayout();
                bottom_panel = makeButtonPanel("main_button_panel", bottom_panel_layout);
                Container p = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                topWindow.add(p, "South");
                p.add(bottom_panel);

                // todo list

                if (displayTodoList) {
                    // The to-do list takes the north side. Otherwise a north_border_panel with a
                    // height goes there, or, in debug-label mode, the file name label.
                    Container p1 = new Panel(new BorderLayout());
                    Container p2 = new Panel(new BorderLayout());
                    todoList =
                        makeTextArea("todo_list", 1,
                                     getTodoListText(), todoListRows, todoListCols, 0);
                    p2.add(makeLabel("todo_list_title", "What we have agreed we ought to do"), "North");
                    p2.add(todoList, "South");
                    p1.add(p2, "North");
                    topWindow.add(p1, "North");
                } else if (getInt("north_border_panel","height",0) > 0) {
                    System.out.println("making top border panel");
                    topWindow.add(makeButtonPanel("north_border_panel", null),
                                  "North");
                } else if (debugLabel) {
                    topWindow.add(fileNameLabel, "North");
                }
            }

            if (!displayOnly) init_Buttons();

            if (objectIsDefined("caption_area")) {
                int left_gap = getInt("caption_area", "left_gap", 0);
                getInt("caption_area", "top_gap", 0);
                getInt("caption_area", "inter_line_gap", 3);
                getInt("caption_area", "text_width", getInt("caption_area", "width", 100) - 2*left_gap);

                captionArea = makeTextArea("caption_area", 3,
                                           "", 4, 50,
                                           3);

                captionBackground = captionArea.getBackground();
                captionForeground = captionArea.getForeground();
                captionActiveBackground =
                    colorNamed(getString("caption_area", "active_background", null));
                // captionBlank and captionPause are used by recreateDrawing during a timed replay.
                // A missing active_background uses the normal background.
                captionBlank = getInt("caption_area", "blank_time", 10);
                captionPause = getInt("caption_area", "new_caption_pause", 50);
                if (captionActiveBackground == null) {
                    captionActiveBackground = captionBackground;
                }
            }

            // compThere sees only components already under topWindow. The canvas_holder container
            // is added to topWindow below, so these checks see controls placed by init_Buttons but
            // not ones arranged into canvas_holder.
            enableText= compThere(m_edittext_button1);
            if (debug) {System.out.println("enable text "+enableText);}
            if (enableText) {
                bottom_panel.add(addtext_panel_1, "start addtext");
                bottom_panel.add(edittext_panel_1, "start edittext");
            }

            Color foreground = colorNamed(getString("main_canvas","foreground",null));
            if (foreground == null) foreground = Color.white;

            // drawing is enabled if any drawing control is present
            this.enableDrawing = compThere(m_choice) ||
            compThere(m_color_choice) ||
            compThere(m_pen_type_choice) ||
            compThere(m_pause_choice) ||
            compThere(m_step_choice) ||
            compThere(m_compare_button1) ||
            compThere(m_eraser_button);

            // Creates the canvas and multi_graph, passing enableDrawing to the new ImageCanvas.
            this.mainCanvas(foreground, this.enableDrawing);

            // With drawing enabled but neither storage mode available, the user is warned that the
            // drawing cannot be saved.
            if (this.enableDrawing &&
                !clientSide && !serverSide) {
                showMsg("Applet not signed. Will not be able to save drawing.");
            }

            int width = getInt("canvas_holder","width",m_max_canvas_width);
            int height = getInt("canvas_holder","height",100);
            int inter_button_gap = getInt("canvas_holder","inter_button_gap",100);
            if (debug)
                System.out.println("main button panel "+width+" "+height+" "+inter_button_gap);

            Container container = makeButtonPanel("canvas_holder", null);
            this.instantiateArrangement("main_container_layout", container);
            Arrangement arr = this.getArrangement("main_container_layout");
            if (arr == null) {
                System.out.println("arrangement main_container_layout not defined");
            }
            // A missing main_container_layout has been reported above, and SizedPanelLayout then
            // receives a null arrangement.
            container.setLayout(new SizedPanelLayout(this, arr,
                    width,height,inter_button_gap,inter_button_gap));
            topWindow.add(container, "Center");

            ++m_photo_index;

            topWindow.setVisible(true);
            if (debug)
                System.out.println("top window set visible"+topWindow);

            // initFileOps runs after the canvas exists, so the next doStart can open the requested
            // drawing onto it.
            initFileOps();

            restoreUserActions();


        }
    }

    /** true indicates timed (auto) replay of drawing has finished */

    public boolean replayDone() {
        synchronized(autoReplaySyncObject) {
            return replayFinished;
        }
    }

    // routines for recording drawing elements

    /** add element and display in graphics area

        @param element  drawing element to add
        @param persist  if true the drawing element is saved */

    public void saveElement(DrawingElement element, boolean persist) {
        // Before the first persistent element of a step, a Step element is inserted. For example,
        // with currentStepMarkIndex -1 and 4 elements, the Step is saved at index 4 and the
        // element follows at 5. The recursive call saves a StepDrawingElement, so it does not
        // insert another.
        if (persist && !(element instanceof StepDrawingElement) &&
            (currentStepMarkIndex >= elements.size() || currentStepMarkIndex < 0)) {
            // ensure that we have a Step to mark this element
            currentStepMarkIndex = elements.size();
            saveElement(new StepDrawingElement(this,this.sequenceStepNumber,this.sequenceStepTitle), true);
        }

        boolean alreadySaved = false;
        // Saving an annotation again does not duplicate it, and other annotations with the same ID
        // are deactivated, so the latest version is the active one.
        if (element instanceof TextDrawingElement) {
            int id = ((TextDrawingElement)element).getID();
            // maxElementID tracks the highest ID seen, loaded ones included, so newID does not
            // hand out one already in use.
            if (id > maxElementID) {
                maxElementID = id;
            }

            // deactivate any other text drawing with the same ID as the one added

            for (int i=0; i < elements.numelements(); ++i) {
                if (elements.elementAt(i) == element) {
                    alreadySaved = true;
                } else if (elements.elementAt(i) instanceof TextDrawingElement &&
                           id == ((TextDrawingElement)elements.elementAt(i)).getID()) {
                    ((TextDrawingElement)elements.elementAt(i)).deactivate();
                }
            }
        }

        if (!alreadySaved) {
            elements.addElement(element);
        }

        // disable redo button if scope for redo gone

        if (elements.numelements() >= elements.size() && m_redo_button != null) {
            // When no elements lie beyond numelements there is nothing to redo.
            m_redo_button.setEnabled(false);
        }

        // On the client side a persistent element is written at once. Without an output file, or
        // with a temporary one, the drawing counts as not saved.
        if (persist && clientSide) {
            if (output != null) {
                writeElement(output, element, null);
                if (isTemporaryFile(output)) {
                    drawingNotSaved = true;
                }
            }
            else {
                drawingNotSaved = true;
            }
        }
    }

    /**
     * Colour workaround tables: each distinct Color gets an index up to 255, kept here.
     * realColorVector and realRGB hold the real colour, and workaroundColorVector holds the Color
     * actually drawn.
     */
    public Hashtable colorIndexTable =
            new Hashtable();  // indices into realColorVector keyed by Color
    public Color[] realColorVector = new Color[256];
    public Color[] workaroundColorVector = new Color[256];  // Color objects used by the workaround
    public int[] realRGB = new int[256];  // RGB values of the colors in realColorVector
    public int nextColorIndex = 0;
    Font buttonFont = new Font("Helvetica", Font.PLAIN, 11);
    private Panel m_choose_panel;


    private Label m_pen_label;
    private Label m_step_label;

    boolean eraser = false;
    private Panel addtext_bottompanel;
    private Panel addtext_rightpanel;
    private Panel compare_panel_1;   // top panel for drawing a lasso polygon
    private Label compare_panel_2;


    public boolean colorWorkaroundInitialized = false;  // set once the color model has been checked
    public boolean useWorkaround;

    private FileDialog imageFileDialog;    // for choosing photo from local file


    public int getColorIndex(Color c)
/*
    Return index in colorVector of Color c, loading a new color there as necessary
*/
    {
        if (!colorWorkaroundInitialized) {
            ColorModel theColorModel = getColorModel();
            System.out.println(theColorModel.toString() + " " + theColorModel.getPixelSize() + (theColorModel instanceof DirectColorModel) + (theColorModel instanceof IndexColorModel));
            colorWorkaroundInitialized = true;
            // The workaround is used on displays of 24 bits or more per pixel. There each colour
            // is drawn as the grey (i,i,i) of its index, so the third colour, index 2, is drawn as
            // Color(2,2,2).
            useWorkaround = theColorModel.getPixelSize() >= 24; // 16 bit color model does not need workaround
        }
        Object index_object = colorIndexTable.get(c);
        int index;
        if (index_object == null) {
            index = nextColorIndex;
            // nextColorIndex stops at 255, so from the 256th distinct colour on, new colours share
            // index 255, each replacing the previous one in the vectors.
            if (nextColorIndex < 255)
                nextColorIndex++;
            colorIndexTable.put(c, new Integer(index));
            realColorVector[index] = c;
            if (useWorkaround)
                workaroundColorVector[index] = new Color(index, index, index);
            else
                workaroundColorVector[index] = c;
            // Alpha is masked off, so realRGB holds only the 24-bit red, green and blue.
            realRGB[index] = c.getRGB() & 0xffffff;
            System.out.println("new color added " + c + index + realColorVector[index] + Integer.toHexString(realRGB[index]) + workaroundColorVector[index] + colorIndexTable.get(c));
        } else
            index = ((Integer) index_object).intValue();
        return index;
    }

    public Color getWorkaroundColor(int index) {
        return workaroundColorVector[index];
    }

    public boolean appletIsStarting() {
        return starting;
    }

    public void setString(String objectName, String keyword, String value) {
        specVector theSpecVector;
        // Stores a string under objectName.keyword, overwriting an existing pair or appending a
        // new one; an unknown object is created.
        if ((theSpecVector = searchForObject(objectName)) == null) {
            theSpecVector = new specVector(100, 100);
            theSpecVector.addElement(new pvPair(keyword, value));
            theSpecVector.storeName(objectName);
            object_list.addElement(theSpecVector);
        } else {

            pvPair theValue;
            if ((theValue = searchForValue(theSpecVector, keyword)) != null)
                theValue.storeValue(value);
            else
                theSpecVector.addElement(new pvPair(keyword, value));
        }
    }

    public String getString(String objectName, String keyword, String defaultValue)
// returns null or a string
    {
        specVector theSpecVector;
        pvPair theValue;
        // A missing keyword follows the object's "is" link to another object, so button2 with "is
        // button1" reads button1's text. The keyword "is" itself is not followed. Missing objects
        // give defaultValue.
        if ((theSpecVector = searchForObject(objectName)) != null)
            if ((theValue = searchForValue(theSpecVector, keyword)) != null)
                return (String) theValue.getValue();
            else if (!keyword.equalsIgnoreCase("is")) {
                String siblingObjectName = getString(objectName, "is", null);
                if (siblingObjectName != null)
                    return getString(siblingObjectName, keyword, defaultValue);
            }
        return defaultValue;
    }

    public String currentParamString() {
        // Tokens become text. Numbers are rounded, so 2.6 gives "3"; words and quoted strings give
        // their text; line ends, semicolons and end of input give an empty string; and any other
        // single character gives itself, as with "{".
        switch (paramtoktype) {
            case StreamTokenizer.TT_NUMBER:
                return new Integer((int) Math.round(paramsto.nval)).toString();
            case StreamTokenizer.TT_WORD:
                return paramsto.sval;
            case ';':
                return "";
            // 34 and 39 are the double and single quote characters, which StreamTokenizer reports
            // as the token type of quoted strings.
            case 34:  /* quoted string */
            case 39:
                return paramsto.sval;
            case StreamTokenizer.TT_EOF:
                return "";
            case StreamTokenizer.TT_EOL:
                return "";
            default:
                return new Character((char) paramtoktype).toString();
        }
    }

    public boolean getEraser() {
        return eraser;
    }

    public void setEraser(boolean value) {
        eraser = value;
        if (eraser)
            m_eraser_button.setActive(true);
        else
            m_eraser_button.setActive(false);
    }

    /**
     * Builds the controls named in the parameter blocks and the cards of the bottom panel; the
     * main button row is laid out by the main_button_row arrangement.
     */
    public void init_Buttons() {

        Container button_and_info_panel = new Panel(new BorderLayout());
        if (button_and_info_panel != null)
            bottom_panel.add(button_and_info_panel, "main");

        m_pen_label = makeLabel("pen_label", "Pen:");
        m_step_label = makeLabel("step_label", "Step:");

        // New, open and save buttons are created only with client-side storage; otherwise they
        // stay null and action matches no event against them.
        if (clientSide) {
            m_new_button = makeButton("new_drawing_button");
            m_open_button = makeButton("open_button");
            m_save_as_button = makeButton("save_as_button");
            m_save_jpeg_button = makeButton("save_jpeg_button");
        }

        m_choice = makeChoice("pen_width_choice");

        System.out.println("init buttons a");

        // The initial pen width follows the choice's selected item; a non-numeric item is printed
        // and the width stays as it was.
        try {
            String initial_selection_string = null;
            if (m_choice != null)
                initial_selection_string = m_choice.getSelectedItem();
            if (initial_selection_string != null)
                setThickness(Integer.parseInt(initial_selection_string));
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_pause_button = makeButton("pause_button");
        m_pause_choice = makeChoice("pause_choice");
        try {
            String initial_selection_string = null;
            if (m_pause_choice != null)
                initial_selection_string = m_pause_choice.getSelectedItem();
            if (initial_selection_string != null)
                pauseChoiceValue = Integer.parseInt(initial_selection_string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_step_choice = makeChoice("step_choice");
        // No null check is needed, because makeChoice returns a Choice even for an unknown name.
        m_step_choice.select(Integer.toString(sequenceStepNumber));
        m_pen_type_choice = makeChoice("pen_type_choice");
        if (m_pen_type_choice != null) {
            setPenType(m_pen_type_choice.getSelectedItem());
        }

        System.out.println("init buttons b");

        // -------------  color and text controls ( Choice objects  )
        m_text_style_choice = makeChoice("text_style_choice");
        m_text_size_choice = makeChoice("text_size_choice");
        m_color_choice = makeColorChoice("pen_color_choice");
        m_text_color_choice = makeChoice("text_color_choice");

        // ------------- initial button panel ( Button objects  )
        m_eraser_button = makeTogglingButton("erase_button");
        m_undo_button = makeTogglingButton("undo_button");
        m_redo_button = makeTogglingButton("redo_button");
        if (m_redo_button != null)
            m_redo_button.setEnabled(false);
        m_replay_button = makeTogglingButton("replay_button");
        m_update_button = makeButton("update_button");
        m_jpeg_button = makeButton("jpeg_button");
        m_cancel_button = makeButton("cancel_button");

        System.out.println("init buttons c");

        m_edittext_button1 = makeButton("edit_text_button");
        m_compare_button1 = makeButton("compare_invocation_button");
        m_cut_button = makeButton("compare_lasso_ready_button");

        // ------------- buttons and center text to choose how to use comparison ( Button, Panel, Labels)
        m_choose_panel = makeButtonPanel("compare_choose_panel", new FlowLayout(FlowLayout.CENTER, 0, 0));

        if (m_choose_panel != null) {
            bottom_panel.add(m_choose_panel, "choose");
            m_compare_button = makeButton("compare_switch_button");
            if (m_compare_button != null)
                m_choose_panel.add(m_compare_button);
            compare_panel_2 = makeLabel("compare_choose_text", "until you are ready to");
            if (compare_panel_2 != null)
                m_choose_panel.add(compare_panel_2);
            m_choose_button = makeButton("compare_choose_button");
            if (m_choose_button != null)
                m_choose_panel.add(m_choose_button);
        }
        System.out.println("init buttons d");

        // ---------------- start edit text (or select for edit or setting position for new text)

        edittext_panel_1 = makeButtonPanel("text_start_panel", new FlowLayout(FlowLayout.CENTER, 5, 0));
        if (edittext_panel_1 != null) {
            Label prompt_label = makeLabel("text_start_instructions", "Choose a location for a new annotation, move an annotation, or select an annotation to edit.");
            edittext_panel_1.add(prompt_label);
        }
        // --------------- edit text annotation panel ( Panel, Choice, TextEntryArea, Button, Label )
        addtext_panel_1 = makeButtonPanel("text_edit_panel", new BorderLayout());

        System.out.println("init buttons e");

        if (addtext_panel_1 != null) {
            Label compare_label = makeLabel("text_edit_instructions", "Edit the selected annotation.  Then select \"Done\" or go on to work on another annotation.");
            addtext_panel_1.add(compare_label, "North");
            // The cast holds because makeTextArea with kind 2 builds a TextEntryArea.
            textEntryArea = (TextEntryArea) makeTextArea("annotation_entry_area", 2, "", 3, 30, 0);
            addtext_bottompanel = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 5));
            if (addtext_bottompanel != null) {
                addtext_bottompanel.add(textEntryArea);
                addtext_rightpanel = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 5));
                if (addtext_rightpanel != null) {
                    m_text_style_choice.setFont(buttonFont);
                    addtext_rightpanel.add(m_text_style_choice);
                    m_text_size_choice.setFont(buttonFont);
                    addtext_rightpanel.add(m_text_size_choice);
                    m_text_color_choice.setFont(buttonFont);
                    addtext_rightpanel.add(m_text_color_choice);
                    m_tdone_button = makeButton("annotation_done_button");
                    if (m_tdone_button != null)
                        addButton(addtext_rightpanel, m_tdone_button);
                    addtext_bottompanel.add(addtext_rightpanel, "East");
                }
                addtext_panel_1.add(addtext_bottompanel, "South");
            }
        }

        System.out.println("init buttons e2");

        // ----------------- top prompt part of draw lasso
        compare_panel_1 = makeButtonPanel("compare_draw_lasso_panel", new FlowLayout(FlowLayout.CENTER, 5, 0));
        if (compare_panel_1 != null) {
            bottom_panel.add(compare_panel_1, "start compare");
            Label compare_label = makeLabel("compare_start_instructions", "Tightly surround that which you would like to remove.");
            if (compare_label != null)
                compare_panel_1.add(compare_label);
            if (m_cut_button != null)
                compare_panel_1.add(m_cut_button);
        }
        System.out.println("init buttons f");

        int mainButtonPanelWidth = getInt("main_button_panel", "width", m_max_canvas_width);
        int mainButtonPanelHeight = getInt("main_button_panel", "height", 100);
        int inter_button_gap = getInt("main_button_panel", "inter_button_gap", 100);

        if (debug)
            System.out.println("main button panel " + mainButtonPanelWidth + " " + mainButtonPanelHeight + " " + inter_button_gap);

        // The main button row starts disabled; checkUserActions enables it once a drawing is ready
        // to work on.
        m_Button_panel = new SizedPanel(mainButtonPanelWidth, mainButtonPanelHeight, null);
        instantiateArrangement("main_button_row", m_Button_panel);
        Arrangement theArrangement = getArrangement("main_button_row");
        if (theArrangement == null) {
            System.out.println("arrangement main_button_row not defined");
        }
        m_Button_panel.setLayout(new SizedPanelLayout(this, theArrangement, mainButtonPanelWidth, mainButtonPanelHeight, inter_button_gap, inter_button_gap));
        m_Button_panel.setEnabled(false);
        button_and_info_panel.add(m_Button_panel, "North");

        normalButtonPanel();

    }

    public Choice makeColorChoice(String objectName)
/*
    Makes a color choice from the "choices" keyword, removing any entries
that colorNamed() does not parse.
*/
    {
        // Entries that colorNamed cannot resolve, neither a defined colour nor a hex number, are
        // left out: "red" without a colors entry is dropped, while "ff0000" stays.
        Vector choicesVector = getVector(objectName, "choices");
        Choice returnValue = new Choice();
        if (choicesVector != null) {
            for (int index = 0; index < choicesVector.size(); index++) {
                String anEntry = (String) choicesVector.elementAt(index);
                if (colorNamed(anEntry) != null)
                    returnValue.addItem(anEntry);
            }

            String initialChoice = getString(objectName, "initial_choice", null);
            if (initialChoice != null)
                returnValue.select(initialChoice);

        }
        setComponentOfObject(objectName, returnValue);
        return returnValue;
    }

    public void gotoURL(String URLString) {
        // show a web site
        // create a URL with the user defined web site, containing an URL object
        try {
            // URLString is resolved against the document base; failures are printed and the
            // current page stays.
            URL gotoURL = new URL(getDocumentBase(), URLString);
            getAppletContext().showDocument(gotoURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean internalRequestJpegUpload() {
        // sendJpeg stays true afterwards, so later uploads also include the JPEG.
        sendJpeg = true;
        String reply = sendBackDrawing();
        if (reply == null || reply.equals("")) {
            showMsg("Unable to send drawing to server. Drawing not saved.", " Check connection to internet and try again.");
            return false;
        }
        return true;
    }

    private void setupImages() {
        // Loads the photo, then creates offscreen images of the current canvas size from
        // topWindow, wraps each in a TransparentFilter view for painting, clears both to
        // workaroundEraseColor, and points multi_graph at the canvas and both images.
        loadBackgroundImage();

        user_work = topWindow.createImage(m_canvas_width, m_canvas_height);
        original = topWindow.createImage(m_canvas_width, m_canvas_height);
        showOriginal(false);
        TransparentFilter theFilter = new TransparentFilter(this);
        TransparentFilter greyFilter = new TransparentFilter(this);
        user_work_image = createImage(new FilteredImageSource(user_work.getSource(), theFilter));
        original_image = createImage(new FilteredImageSource(original.getSource(), greyFilter));
        Graphics user_work_graphics = user_work.getGraphics();
        user_work_graphics.setColor(workaroundEraseColor);
        user_work_graphics.fillRect(0, 0, m_canvas_width, m_canvas_height);
        Graphics original_graphics = original.getGraphics();
        original_graphics.setColor(workaroundEraseColor);
        original_graphics.fillRect(0, 0, m_canvas_width, m_canvas_height);

        multi_graph.reset();
        multi_graph.addGraphics(m_canvas, true);
        multi_graph.addGraphics(user_work_graphics, false);
        multi_graph.addGraphics(original_graphics, false);
        m_canvas.setMultiGraph(multi_graph);
    }

    public void update(Graphics g)
// the update method, called by the repaint method
    {
        // Skips the default clearing of the background before paint.
        paint(g);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
// no further updates are wanted once the image is complete
    {
        // Returning false stops further notifications once ALLBITS reports the whole image loaded.
        if ((flags & ALLBITS) != 0)
            return false;
        return true;
    }

    public String getFinalNameFromPath(String inString)
// Extract the last name from a path whose parts are separated by "/" or "\"
    {
        // Both separators count: "a/b\c.jpg" gives "c.jpg", "dir/" gives "" and "c.jpg" is
        // returned as it is.
        int lastSeparator = Math.max(inString.lastIndexOf("/"), inString.lastIndexOf("\\"));
        if (lastSeparator >= 0)
            if (lastSeparator >= inString.length() - 1)
                return "";
            else
                return inString.substring(lastSeparator + 1);
        else
            return inString;
    }

    private Frame getParentFrame(Component inComponent) {
        // Returns the nearest Frame at or above the component, or null when there is none.
        while (inComponent != null && !(inComponent instanceof Frame))
            inComponent = inComponent.getParent();
        return (Frame) inComponent;
    }

    public void startPolygon(int line_thickness) {
        m_lasso_polygon = new LassoDrawingElement(this, line_thickness);
    }

    float get01FloatParameter(String param_name, float default_value)
// Returns parameter param_name as a floating point number between 0 and 1. If parameter does not contain
// a value or is non-numeric, default_value is returned; values out of range are clamped to 0 or 1.
    {
        if (isStandAlone())
            return default_value;
        else {
            String param_string = getParameter(param_name);
            if (param_string == null || param_string.equals(""))
                return default_value;
            else {
                float value;
                try {
                    value = (new Float(param_string)).floatValue();
                } catch (NumberFormatException e) {
                    System.out.println("Error in parameter " + param_name + "This parameter must be a number.");
                    return default_value;
                }
                // For example, "1.5" gives 1.0 and "-2" gives 0.0.
                if (value < 0.0)
                    value = 0.0f;
                if (value > 1.0)
                    value = 1.0f;
                return value;
            }
        }
    }

    public Image getPhoto() {
        return m_canvas.getPhoto();
    }

    private void choosePhoto(String parameter_image_source, String parameter_filename) {
        // An explicit source and name win, and an empty name means no photo. Without them, a run
        // that is not client-side gets no photo, and a client-side run asks the user.
        if (parameter_image_source != null && parameter_filename != null) {
            if (parameter_filename.equals("")) {
                m_photo_string = null;
                setImageSource("none");
            } else {
                m_photo_string = parameter_filename;
                setImageSource(parameter_image_source);
            }
        } else if (!clientSide) {
            m_photo_string = null;
            setImageSource("none");
        } else {
            ConfirmDialog ask_dialog = new ConfirmDialog(getFrame(), "Do you want a background image?", null, "Query", "Choose image", "No background image");
            ask_dialog.show();
            // Choice 2 is "No background image"; any other choice opens the image file dialog.
            if (ask_dialog.getChoice() != 2) {
                PolicyEngine.assertPermission(PermissionID.UI);
                PolicyEngine.assertPermission(PermissionID.FILEIO);

                // The image dialog is created once. Its starting directory follows the same
                // document-directory rule as makeFileDialog, with backgroundImage.jpg as the
                // default name.
                if (imageFileDialog == null) {
                    imageFileDialog = new FileDialog(getFrame(), "File to load image from", FileDialog.LOAD);
                    String theImageDirectory = null;
                    String defaultImageFileName = "backgroundImage.jpg";
                    // start in the page's own directory when the page is a local file
                    try {
                        URL documentBase = getDocumentBase();
                        if (documentBase.getProtocol().equals("file")) {
                            URL defaultImageURL = new URL(documentBase, defaultImageFileName);
                            String defaultImageFilePath = defaultImageURL.getFile();
                            defaultImageFilePath = defaultImageFilePath.replace('/', '\\');
                            if (defaultImageFilePath.startsWith("\\"))
                                defaultImageFilePath = defaultImageFilePath.substring(1);
                            File defaultImageWinFile = new File(defaultImageFilePath);
                            theImageDirectory = defaultImageWinFile.getParent();
                        }
                    } catch (Exception e) {
                        theImageDirectory = null;
                    }
                    if (theImageDirectory == null) {
                        theImageDirectory = SystemInformation.getSpecialFolderPath(2);
                        System.out.println("user folder " + theImageDirectory);
                    }
                    if (theImageDirectory != null)
                        imageFileDialog.setDirectory(theImageDirectory);
                    imageFileDialog.setFile(defaultImageFileName);
                }

                imageFileDialog.show();
                if (imageFileDialog.getFile() == null) {
                    m_photo_string = null;
                    setImageSource("none");
                } else {
                    m_photo_string = new File(imageFileDialog.getDirectory(), imageFileDialog.getFile()).getPath();
                    setImageSource("file");
                }
                if (debug)
                    System.out.println("photo " + getImageSource() + ": " + m_photo_string);
            } else {
                m_photo_string = null;
                setImageSource("none");
            }
        }
    }

    public int getCanvasWidth() {
        return m_canvas_width;
    }

    public void setCanvasWidth(int width) {
        // Widths beyond the maximum are clamped unless scrolling is on: with a maximum of 500, 640
        // becomes 500.
        m_canvas_width = !scrollCanvas && width > m_max_canvas_width ? m_max_canvas_width : width;
    }

    public void setUserWorkDefective() {
        userWorkDefective = true;
    }

    /**
     * Auto replay needs both the picture and doStart to be ready; maybeStartAutoReplay latches
     * these flags.
     */
    boolean autoReplayStartReady = false, autoReplayPictureReady = false;
    /**
     * Passed to the ImageCanvas by mainCanvas.
     */
    boolean doDoubleBuffering = true;
    /**
     * Output that was still open when stopFileOps ran.
     */
    private DrawingFile stoppedOutput = null;
    /**
     * JPEG quality passed to JpegEncoder by getJpeg.
     */
    int jpegQuality = 70;
    
    
    
    /**
     * asks the user for an output file for the drawing, repeating until
     * a file is opened, the user gives up, or the applet stops
     */
    private void promptForSave(int numTry) {
            
	    // numTry selects the prompt: 1 a first choice of file, 2 an unsaved drawing, 3 straight to
	    // the file dialog, 4 and 7 nothing chosen, 5 a failed open, and anything else a generic
	    // prompt. The value 6 means done, and the loop also ends once the applet stops.
	    String obj = null;
	    String msg = null, choice1 = null;
	    int result;
	    boolean hasOldOutput = true;

	    // Both permissions are asserted for the dialogs and the file write that follow.
	    PolicyEngine.assertPermission(PermissionID.UI);
	    PolicyEngine.assertPermission(PermissionID.FILEIO);

	    do{
		switch(numTry){
                case 1:
                    obj = "Please choose a file to save the drawing in.";
                    msg = "It will be automatically saved in this file as you work";
                    choice1 = "Choose an output file";
                    hasOldOutput = false;
                    break;

		case 2:
                    obj = "The current drawing has not been saved.";
                    msg = "Do you wish to save it?";
                    choice1 = "Yes";
                    hasOldOutput = false;
                    break;

		case 3:
                    obj = null; // go straight to the file dialog
		    break;

		case 7: // same prompt as case 4
		case 4:
		    obj = "No file selected.";
		    msg = null;
		    choice1 = "Choose an output file";
		    hasOldOutput = false;
		    break;

		case 5:
		    obj = "Error: Failed to open output file";
		    msg = "for writing. Do you wish to try another file?";
		    choice1 = "Choose another output file";
		    // Keeping the old output is offered only if it is still open and writing.
		    hasOldOutput = (output != null && output.outputIsGoing());
		    break;

		default: // case 0 applies here
                    obj = "Choose output file";
                    msg = null;
                    choice1 = "Choose an output file";
                    hasOldOutput = true;
                    break;
		}

              String choice2 = (hasOldOutput?"Keep current output file":"Do not save drawing");
			
              if(obj != null)	{
                    ConfirmDialog prompt = new ConfirmDialog(this.getFrame(), obj, msg, "Choose Output File",  choice1, choice2);
        
                    showDialog(prompt);
		    result = prompt.getChoice();  
              } else
                    result = 1;
		    
                // Result 1 opens the save dialog: cancelling ends the loop, a written file ends
                // it, and a failed write repeats with the failed-open prompt. Result 2 ends it,
                // closing the output unless the old one is kept. Any other result repeats the same
                // prompt.
                switch(result){	
                case 1:
                    File fl = getFileName(FileDialog.SAVE, "gdraw");
                    if(fl == null){
                        numTry = 6;
                        break;
                    } else
                        if(outputToFile(new DrawingFile(this, "file", null, fl.getPath())))
                            numTry = 6;
                    else
                        numTry = 5;
                    break;
					
		case 2:
                    if(!hasOldOutput)
                        closeOutput("(not saving drawing)");
                    numTry = 6;
                    break;
		}
	    }while(numTry != 6 && appletGoing);
	}


    /**
     * Like promptForSave, but writes a JPEG of the current drawing through saveJpeg and offers
     * Cancel as the second choice. numTry 3 opens the file dialog directly, while 4 and 5 prompt
     * after no choice or a failed write.
     */
    private void promptForJpegSave(int numTry) {
	    String obj = null;
	    String msg = null, choice1 = null;
	    int result;
	    boolean hasOldOutput = true;

	    PolicyEngine.assertPermission(PermissionID.UI);
	    PolicyEngine.assertPermission(PermissionID.FILEIO);

	    do{
		switch(numTry){
                case 3:
                    obj = null; // go straight to the file dialog
		    break;

		case 4:
		    obj = "No file selected.";
		    msg = null;
		    choice1 = "Choose a jpeg output file";
		    break;


		case 5:
		    obj = "Error: Failed to open jpeg output file";
		    msg = "for writing. Do you wish to try another file?";
		    choice1 = "Choose another output file";
		    break;

		default: // case 0 applies here
                    obj = "Choose jpeg output file";
                    msg = null;
                    choice1 = "Choose a jpeg output file";
                    break;
		}

              String choice2 = "Cancel";
			
              if(obj != null)	{
                    ConfirmDialog prompt = new ConfirmDialog(this.getFrame(), obj, msg, "Choose Jpeg Output File",  choice1, choice2);
        
                    showDialog(prompt);
		    result = prompt.getChoice();  
              } else
                    result = 1;
		    
                switch(result){	
                case 1:
                    File fl = getFileName(FileDialog.SAVE, "jpg");
                    if(fl == null){
                        numTry = 6;
                        break;
                    } else
                        if(saveJpeg(new DrawingFile(this, "file", null, fl.getPath())))
                            numTry = 6;
                    else
                        numTry = 5;
                    break;
					
                case 2:
                    numTry = 6;
                    break;
		}
	    }while(numTry != 6 && appletGoing);
	}


    public ImageCanvas mainCanvas(Color backColor, boolean drawing) {

	    // Creates the canvas at the maximum size and the MultiGraphics used for drawing. With
	    // scrolling, the scroll pane replaces the canvas as the main_canvas object, so
	    // arrangements place the pane.
	    m_canvas = new ImageCanvas(this, backColor, doDoubleBuffering, drawing);
            setComponentOfObject("main_canvas", m_canvas);
            if (scrollCanvas) { // the canvas may grow past the maximum size, so it scrolls
                ScrollPaneA pane = new ScrollPaneA(this);
                pane.add(m_canvas);
                setComponentOfObject("main_canvas", pane);
            }
	    m_canvas.setSize(m_max_canvas_width, m_max_canvas_height);

	    if(debug)
                System.out.println("creating main canvas " + m_max_canvas_width + " " + m_max_canvas_height);
	    
	    m_canvas.init();

            // multi_graph exists only after this, so setupImages and recreateDrawing need
            // mainCanvas to have run.
            multi_graph = new MultiGraphics(this);

	    return m_canvas;
	}

    public void addButton(Container cn, Component button) {
            cn.add(button);
        }


    
    public ImageCanvas getImageCanvas(){
        return m_canvas;
    }

    /** Copies the text of a text entry area into the current text element and redraws it. */
    public void checkTextEntryArea(TextEntryArea comp){
	// Requires currentTextDrawingElement to be non-null.
	String newText = comp.getText();
	String currentText = currentTextDrawingElement.getText();

	currentTextDrawingElement.setText(newText);
	
	// For example, "Hel" becoming "Hello" redraws only this annotation, while "Hello" becoming
	// "Help", or a deleted letter, repaints the whole canvas.
	if(newText.startsWith(currentText)){
	    // text was only extended at the end: redraw just this element
	    Graphics g = m_canvas.getGraphics();
	    currentTextDrawingElement.drawText(g, movingText == currentTextDrawingElement, editedText == currentTextDrawingElement);
	    currentTextDrawingElement.drawOutline(g, m_choosing_text, selectedText, editedText, false);
	    g.dispose();
	}
	else{
	    // text changed elsewhere: redraw entire drawing
	    repaintMainCanvas();
	}
    }	

    public synchronized boolean checkForNewCaption(){
	// Reads and clears newCaption under the same lock as setNewCaption, so a caption posted once
	// is reported once.
	if(newCaption){
	    newCaption = false;
	    return true;
	}
	else
	    return false;
    }



    /**
     * Fades the caption area's colours to the given end colours in steps, sleeping msPerStep
     * between steps. With steps 0 the loop does not run and the colours stay as they are.
     */
    private void fadeCaption(Color endBackColor, Color endForeColor, int steps, int msPerStep){
	// the default RGB color model is a DirectColorModel
	DirectColorModel cm = (DirectColorModel)ColorModel.getRGBdefault();
	
	int backColor = captionArea.getBackground().getRGB();
	int foreColor = captionArea.getForeground().getRGB();
	int targetBackColor = endBackColor.getRGB();
	int targetForeColor = endForeColor.getRGB();
	
	int backRed = cm.getRed(backColor);
	int backGreen = cm.getGreen(backColor);
	int backBlue = cm.getBlue(backColor);
	int foreRed = cm.getRed(foreColor);
	int foreGreen = cm.getGreen(foreColor);
	int foreBlue = cm.getBlue(foreColor);
	int targetBackRed = cm.getRed(targetBackColor);
	int targetBackGreen = cm.getGreen(targetBackColor);
	int targetBackBlue = cm.getBlue(targetBackColor);
	int targetForeRed = cm.getRed(targetForeColor);
	int targetForeGreen = cm.getGreen(targetForeColor);
	int targetForeBlue = cm.getBlue(targetForeColor);

	int i;

	// move both colors toward their targets along a sine curve
	for(i = 1; i <= steps; i++){
	    // The fraction sin(Math.PI/2*i/steps) rises from near 0 to 1, fast at first and slow at the
	    // end; for steps=4 it is about 0.38, 0.71, 0.92, 1.0. Each channel moves that fraction of
	    // its distance to the target.
	    captionArea.setBackground(new Color(backRed + (int)((targetBackRed - backRed)*Math.sin(Math.PI/2*i/steps)),
					    backGreen + (int)((targetBackGreen - backGreen)*Math.sin(Math.PI/2*i/steps)),
					    backBlue + (int)((targetBackBlue - backBlue)*Math.sin(Math.PI/2*i/steps))));
					    
	    // The int cast truncates toward zero, but the last step multiplies by sin(pi/2) = 1, so
	    // the final colour equals the target.
	    captionArea.setForeground(new Color(foreRed + (int)((targetForeRed - foreRed)*Math.sin(Math.PI/2*i/steps)),
					    foreGreen + (int)((targetForeGreen - foreGreen)*Math.sin(Math.PI/2*i/steps)),
					    foreBlue + (int)((targetForeBlue - foreBlue)*Math.sin(Math.PI/2*i/steps))));
					    
	    try{
		Thread.sleep(msPerStep);
	    }catch(Exception e){}
	}
	

    }


    public void getNextParamToken(){
	try{
        // A read error is printed, and paramtoktype keeps its previous value.
        paramtoktype = paramsto.nextToken();
	} catch(Exception e) { e.printStackTrace();}
    }



	public void setComponentFont(String component, Component whichComponent){
	    // Reads the object's base font, font_size and font_style keys; with no font name the
	    // component keeps its font.
	    Font font = figureOutFont(component, "");
	    if(font != null)
		whichComponent.setFont(font);
	}

	public void setComponentColors(String component, Component whichComponent){
	    // Names are resolved by colorNamed, so a defined colour name or a hex value such as
	    // "ffffff" works; unresolved names leave that colour of the component unchanged.
	    Color fore = colorNamed(getString(component,"foreground", null));
	    Color back = colorNamed(getString(component,"background", null));


	    if(fore != null)
		whichComponent.setForeground(fore);
	    if(back != null)
		whichComponent.setBackground(back);		
	}

    private boolean saveJpeg(DrawingFile output){

        // Painting is finished first, so the back buffer used by getJpeg shows the current
        // drawing.
        m_canvas.repaintAndWait();

        // Returns false when the file cannot be opened; nothing is written then.
        boolean success = output.openForOutput(false);
        
        if(success){
	    OutputStream out = output.getOutputStream();
	    
	    JpegEncoder enc = getJpeg(out);
	    
	    enc.StartCompress();
	    
	    // A null file with an encoder makes outputDrawing write the header and every element as
	    // JPEG comments.
	    outputDrawing(null, false, enc);
	    
	    enc.FinishCompress();
	    
	    try{
		out.flush();
	    }catch(Exception e){e.printStackTrace();}

	    output.closeOutput();
        }

        return success;
    }



    public JpegEncoder getJpeg(OutputStream out){
        // With the colour workaround and a loaded photo, the JPEG is built at photo size from the
        // filtered view, with fully transparent pixels replaced by the photo pixel at the same
        // index. m_Image_pixels must therefore hold at least width*height pixels in the same row
        // order. Otherwise the canvas back buffer is encoded.
        if(useWorkaround && m_canvas.m_loaded){
            int width = m_canvas.m_Image.getWidth(null);
            int height = m_canvas.m_Image.getHeight(null);
            int[] pixels = new int[width*height];
            Image image = current_is_original?original_image:user_work_image;
            PixelGrabber pg = new PixelGrabber(image, 0, 0,
                                           width, height,
                                           pixels, 0, width);
            final int alpha_mask = 0xff000000;

            try{
                pg.grabPixels();
            }catch(InterruptedException e){
                System.out.println("jpeg pixel grabbing interrupted");
                e.printStackTrace();
            }

            // fully transparent pixels take the background image's pixel
            for(int i = 0; i < width*height; i++){
                if((pixels[i]&alpha_mask)==0)
                    pixels[i] = m_canvas.m_Image_pixels[i];
            }


            
            return new JpegEncoder(pixels, width, height, jpegQuality, out);
        }
        else
            return new JpegEncoder(m_canvas.getBackBuffer(), jpegQuality, out);
    }



	public String[][] getParameterInfo(){
	    // Parameter descriptions for applet hosts, as Applet.getParameterInfo defines them: name,
	    // type and meaning.
	    String[][] parameterInfo = {
		{"DrawingWidth", "positive integer", "max width of drawing canvas"},

	    {"DrawingHeight", "positive integer", "max height of drawing canvas"},

            {"TodoListR", "0 - 255", "red component of todo list background"},

	    {"TodoListG", "0 - 255", "green component of todo list background"},
		
	    {"TodoListB", "0 - 255", "blue component of todo list background"},
		
	    {"FadeAlpha", "0 - 255", "amount to fade background image;  255 for unfaded image"},
		
	    {"PenColor", "color name from applet pen color list", "initial pen color"},

	    {"PenColorChoices", "comma separated list of color names known to applet", "choices for pen color"},
		
	    {"PenWidth", "1, 3, or 5", "initial pen width"},

	    {"InputFile", "string", "path name of local input file"},

	    {"InputImage", "string", "url or path name of background image if no input file"},

	    {"ReplayDelay", "0 or positive integer", "set non-zero for replay when loading; larger values slow the replay"},

	    {"TodoListRows", "0 or positive integer", "number of rows in todo list; set zero to suppress todo list"},
		
	    {"TodoListCols", "positive integer", "number of columns in todo list"},

	    {"TodoListTitle", "string", "title of todo list"},
		
	    {"TodoListTitleSize", "positive integer", "font size of title of todo list"},
		
	    {"UpdateButtonLabel", "string", "label of update button"},
		
	    {"TempFilePath", "string", "path for temporary drawing files"},

            {"MapURL", "String", "URL of map jpeg file"},
		
	    {"TodoURL", "String", "URL of todo list text file"},
		
	    {"UpdateURL", "String", "URL of update CGI script"},
		
	    {"NextURL", "String", "URL of next page to display"},
		
	    {"CancelURL", "String", "URL of next page to display if cancel button is chosnn"},
		
	    {"StoreDrawingAtServer", "\"true\" or \"false\"", "indicates whether working from local file or server"},

            {"Emailing", "\"true\" or \"false\"", "indicates whether email is to be genrated"},
		
	    {"SaveOnUnload", "\"true\" or \"false\"", "indicates whether drawing is saved whenever html page is left"},
		
	    {"SendJpeg", "\"true\" or \"false\"", "indicates whether to send jpeg of drawing to server with drawing"},

	    {"UseMemoryCache", "\"true\" or \"false\"", "whether to load drawing and image from memory"},

            {"ScrollCanvas", "\"true\" or \"false\"", "whether to allow scrolling the drawing canvas"},

            {"DoIncrementalOutput", "\"true\" or \"false\"", "whether to output just the additions"},

            {"TextAnnotations", "\"true\" or \"false\"", "whether to include and edit text annotations"},

            {"Application", "string", "use of applet"}};

		return parameterInfo;
	}



 public void truncateDrawing(){
       // drop the elements beyond the current end of the drawing (the redo history)
       elements.setSize(elements.numelements());
       // numelements counts the elements in the drawing, while size also counts those kept for
       // redo after an undo; with the redo tail dropped, redo is disabled.
       if(elements.numelements() >= elements.size() && m_redo_button != null)
            m_redo_button.setEnabled(false);
    }


    /**
     * writes the drawing to a file or jpeg encoder; an incremental write
     * to a file writes only the elements added since priorDrawingSize
     */
    private void outputDrawing(DrawingFile output, boolean incremental, JpegEncoder enc) {

	    if (debug)
		System.out.println("output drawing " + elements.numelements()+ incremental);

	    // incremental output
	    if (incremental && enc == null) {
	        // Incremental writes start at priorDrawingSize: with 10 elements at load and 14 now,
	        // indexes 10 to 13 are written.
	        for(int i = priorDrawingSize; i < elements.numelements(); i++){
		    Object el = elements.elementAt(i);

		    writeElement(output, el, enc);

		    if(debug)
			System.out.println("wrote " + i);
		}
	        // Only a write to a non-temporary file clears drawingNotSaved.
	        if(!isTemporaryFile(output))
		    drawingNotSaved = false;

		return;
	    }


	    // A full write starts with the header and photo lines from setupOutputFile.
	    setupOutputFile(output, enc);
	    
	    for (int i = 0; i < elements.numelements(); i++) {
		 
		Object el = elements.elementAt(i);

		writeElement(output, el, enc);

	    }

	    if ((enc == null)&&!isTemporaryFile(output)) 
		drawingNotSaved = false;

	}
	
    	
    
    
    public void startFileOps() {
        // Runs on each start. Once a drawing is open, haveSomethingToWorkOn is true and a repeated
        // start changes nothing. Otherwise it tries the requested file, then the requested name,
        // which can match only the memory cache, and falls back to a new drawing with the
        // requested photo.
        boolean  success = false;
	    // if get another start before stop, ignore
	    if(!haveSomethingToWorkOn()){
                if(reqInput != null){
                    success =  openDrawingInput(reqInput);
                }
                else if(reqInputString != null){
                    success = openDrawingInput(reqInputString);
                }

                if(!success){
                    newDrawing(reqImageSource, reqImage);
                }
	    }
	}

	public void stopFileOps(){
            // Runs on stop. The image goes to the memory cache, and unless the drawing is stored
            // at the server, the drawing is cached and the request fields point at it so that the
            // next startFileOps reopens it. The output is closed and haveSomethingToWorkOn
            // cleared, so start loads it again.
            setImageMemoryCache();
            if(!serverSide){
                
                if(debug) System.out.println("stop file ops "+clientSide+output);
                if(clientSide && output != null){
                    setDrawingMemoryCache(output.toString());
                    reqInput = output;
                    reqInputString = output.toString();
                }
                else if(useMemoryCache){
                    setDrawingCacheID();
                    setDrawingMemoryCache(drawingMemoryCacheID);
                    reqInput = null;
                    reqInputString = drawingMemoryCacheID;
                }
		    
                reqImage = m_photo_string;
                reqImageSource = getImageSource();

                if(output != null && output.isOpenForOutput()){
                    stoppedOutput = output;
                }
                else
                    stoppedOutput = null;
                closeOutput("");
                setHaveSomethingToWorkOn(false); // the next start reopens it
            }
        }

    public Image getBackBuffer(){
        if(m_canvas != null)
            return m_canvas.getBackBuffer();
        else
            return null;
    }


	public String getJpegURL(){
	    if(debug) System.out.println("get jpeg url"+jpegURL);
	    return jpegURL;}

	
	
	/**assigns a new ID (for element being added to drawing)
         */
	public int newID(){
            // IDs count up from maxElementID, which saveElement raises to the highest ID seen.
            maxElementID++;
            return maxElementID;
	    }
	
	
	
	public void maybeStartAutoReplay(boolean pictureSet, boolean startReady){
	    // Latches the picture-ready and start-ready flags. When both are set, a replay is wanted
	    // and none is running, it queues one replay with a 500 ms start delay and clears
	    // wantReplay, so later calls do not start another.
	    synchronized(autoReplaySyncObject){
		if (pictureSet) 
		    autoReplayPictureReady = true;
		if (startReady) 
		    autoReplayStartReady = true;

		System.out.println("maybe replay " + autoReplayPictureReady + autoReplayStartReady +wantReplay);
		if (autoReplayPictureReady && autoReplayStartReady && wantReplay
		    && !replayActive) {
                    wantReplay = false;
                    replayActive = true;
                    replayStartDelay = 500;
                    setReplayWanted();
		}
	    }
	}
	
	
	
	public pvPair searchForValue(specVector v, String propertyname){
	    // Linear, case-insensitive search of the object's pairs; returns the first match or null.
	    int numElements = v.size();
	    int i = 0;

	    while(i < numElements){
		if(propertyname.equalsIgnoreCase(((pvPair)(v.elementAt(i))).getProperty()))
                    return (pvPair)(v.elementAt(i));
		i++;
	    }

	    return null;
	}
	
	
        
	public void checkIfDrawingSaved(){

	    // Asks with the unsaved-drawing prompt only when drawingNotSaved is set.
	    if(drawingNotSaved)
		promptForSave(2);
	}
	


        private DrawingFile getTemporaryFile(){
            if(debug) System.out.println("Getting temporary file");

            // Tries, in order, a TEMP subfolder below a SystemInformation folder path, then
            // /usr/tmp, then TEMP under TempFilePath, taking the first location that yields an
            // opened file.
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            DrawingFile f = null;
            String path;

            path = SystemInformation.getSpecialFolderPath(1);
        
            if(f == null && path != null)
                f = openNewTemporaryFile(path, "sketchtool.example"+File.separator+"TEMP", "gdraw", ".tmp");

        
            if(f == null)
		f = openNewTemporaryFile("/usr/tmp", "", "drawing", ".gdraw");

	    if(f == null)
		f = openNewTemporaryFile(tempFilePath, "TEMP", "drawing", ".gdraw");


	    System.out.println("Using temporary file: " + f);


	    // With no usable location the user is told and null is returned; setOutputFile then
	    // reports failure.
	    if(f == null){
            
		showMsg("Unable to create temporary file to save drawing in", "Drawing not being saved");
		return null;
	    }
	    else{
		// The mark lets isTemporaryFile recognise the file wherever it was created.
		f.setTemporaryFile();
		return f;
	    }
	}
}
