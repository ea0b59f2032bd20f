import com.ms.wfc.app.SystemInformation;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class gdraw extends Applet implements Runnable {

	static private String cachedImageString = null;
	static private String cachedImageSource = null;
	static private Image cachedImage = null;
	static private double cachedScalefactor = 1.0;
	static private int cachedImagePixels[] = null;
	static private String cachedDrawingName = null;
	static private Drawing cachedDrawing;
	static private String cachedDrawingImage;
	static private String cachedDrawingImageSource;
	static private int cachedDrawingLeft = 0, cachedDrawingTop = 0;
	static private int cachedDrawingWidth = 123, cachedDrawingHeight = 123;
	static private String drawingMemoryCacheID = "";

	private Object replayCoordSyncObject = new Object();
	private Pen currentPen = new StraightPen();

	public DrawingFile input;
	private DrawingFile output; // output from applet, drawing is saved here
	private String reqInputString = "";
	private DrawingFile reqInput = null;

	private Drawing elements = new Drawing(); // collection of elements in the
												// current drawing
	private boolean userWorkDefective = false;
	private String sentBackDrawing = null;

	private boolean m_ready_to_work = false; // user can work on the drawing
	private boolean appletGoing = false;

	private TextDrawingElement selectedText = null; // which text was selected
	private TextDrawingElement editedText = null; // which text was being typed
													// into

	private TextDrawingElement movingText = null;
	int lastTextx = 0; // the mouse last position
	int lastTexty = 0; // for moving text

	public int m_max_canvas_height = 300;
	public int m_canvas_height = m_max_canvas_height;
	// bounds which the drawing fits within
	public int drawingLeft = 0;
	public int drawingTop = 0;
	public int drawingWidth = m_max_canvas_width;
	public int drawingHeight = m_max_canvas_height;
	public int drawingRight = m_max_canvas_width;
	public int drawingBottom = m_max_canvas_height;
	public int defaultFontsize = 10;

	private String m_photo_string;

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

	private boolean scrollCanvas;

	public boolean maskToBounds = false; // set the clipping region between
											// every draw

	boolean suppressCursorChanges = false;
	boolean useMemoryCache;
	private boolean current_is_original = false;
	private Image user_work;
	private Image original;

	private ImageCanvas m_canvas;
	private boolean m_locating_text = false; // waiting for a text clicking
	private boolean m_choosing_text = false; // choosing a text to work on
	private TextDrawingElement currentTextDrawingElement = null; // generated as
																	// needed
	private LassoDrawingElement m_lasso_polygon;

	private Vector object_list = new Vector();

	int paramtoktype;
	StreamTokenizer paramsto; // this parses the startup parameters

	private int runAction = -1; // initialy it's not running

	/**
	 * whether the parameter tokenizer is at the end of a line
	 */
	public boolean paramAtEol() {
		// A parameter line ends at a newline, a semicolon or the end of input, so several entries
		// may share one physical line when separated by ';'.
		return paramtoktype == '\n' || paramtoktype == StreamTokenizer.TT_EOF
				|| paramtoktype == ';';
	}

	public String getJpegUploadStatus() {
		if (sentBackDrawing == null && jpegUploadIsWanted()) {
			return "pending";
		}
		// Reached when no upload is wanted but nothing was sent back yet, as well as after a send;
		// an empty string is read as a failed send and any other string as success.
		if (sentBackDrawing.equals("")) {
			return "failed";
		}
		return "succeeded";
	}

	public void fileDone() {
		normalButtonPanel();
		restoreUserActions();
	}

	public String getReqInputString() {
		return reqInputString;
	}

	public boolean doingText() {
		return m_locating_text || m_choosing_text;
	}

	/**
	 * draw the current text and every text element with its outline
	 */
	public void paintText(Graphics g) {
		if (editedText != null) {
			editedText.resetCursorPresent();
		}
		if (currentTextDrawingElement != null) {
			currentTextDrawingElement.drawText(g,
					movingText == currentTextDrawingElement,
					editedText == currentTextDrawingElement);
			currentTextDrawingElement.drawOutline(g, m_choosing_text,
					selectedText, editedText, false);
		}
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
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {
				buffer.append(line);
				buffer.append(lineSeparator);
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		// Locks on the class because these caches are static and shared by every applet instance
		// in the same runtime.
		synchronized (gdraw.class) {
			if (cacheName.equals("")) {
				// An empty name gets a timestamped name so the cache always has a non-empty
				// identifier.
				cacheName = "Memory Cache " + new Date().toString();
			}
			cachedDrawingName = cacheName;
			// Keeps a reference to the live drawing, so later edits to it are visible through the
			// cache.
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
			// A source of "none" leaves the previous cached image in place.
			if (!src.equals("none")) {
				cachedImageSource = src;
				cachedImage = m_canvas.m_Image;
				cachedScalefactor = getScalefactor();
				// Pixels are cached only when the canvas has finished grabbing them; otherwise
				// null marks them as absent.
				if (m_canvas.imagePixelsReady)
					cachedImagePixels = m_canvas.m_Image_pixels;
				else
					cachedImagePixels = null;
				cachedImageString = m_photo_string;
			}
		}
	}

	public synchronized void requestJpegUpload() {
		jpegUploadWanted = true;
		ensureThreadRunning();
	}


	private boolean waitingForPainting() {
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
		specVector oldspecVector;
		pvPair oldpvPair;
		if ((oldspecVector = searchForObject(keyword)) != null) {
			if ((oldpvPair = searchForValue(oldspecVector, param)) != null) {
				oldpvPair.storeValue(new Integer(value));
			} else {
				oldspecVector.addElement(new pvPair(param, new Integer(value)));
			}
		} else {
			// A new keyword gets its own list, added to the end of the object list.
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
		specVector oldspecVector;
		pvPair oldpvPair;
		// Lookups fall back through the "is" entry, so a keyword can inherit values from a named
		// scheme; a scheme chain that points back to itself recurses without end.
		if ((oldspecVector = searchForObject(keyword)) != null) {
			if ((oldpvPair = searchForValue(oldspecVector, param)) != null) {
				// The stored value must be an Integer; a string stored under the same name by
				// another setter makes this cast throw.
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
		String fontName = getString(objName, new StringBuffer().append("font")
				.append(font).toString(), null);
		// With no font entry for this object the caller gets null and must keep its own font.
		if (fontName != null) {
			int fontSize = getInt(objName, new StringBuffer().append("font")
					.append(font).append("_size").toString(), defaultFontsize);
			Vector fontStyles = getVector(objName, new StringBuffer().append(
					"font").append(font).append("_style").toString());
			// Bold adds 1 and italic adds 2, matching Font.BOLD and Font.ITALIC, so "bold italic"
			// gives 3; a repeated style word adds again and changes the style.
			int finalFontStyle = 0;
			for (int i = 0; i < fontStyles.size(); i++) {
				if (((String) fontStyles.elementAt(i))
						.equalsIgnoreCase("bold")) {
					finalFontStyle++;
				} else if (((String) fontStyles.elementAt(i))
						.equalsIgnoreCase("italic")) {
					finalFontStyle = finalFontStyle + 2;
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
		if (selectedText != null) { // just ismply dragging
			Graphics g = m_canvas.getGraphics();
			movingText = selectedText;
			selectedText.drawText(g, true, editedText == selectedText);
			// The text is drawn once before and once after the move with the same moving flag, so
			// the first draw erases the old position and the second paints the new one.
			selectedText.moveLocation(x - lastTextx, y - lastTexty);
			selectedText.drawText(g, true, editedText == selectedText);
		}
		// Updated even when nothing is selected so the next drag step measures from the latest
		// mouse position.
		lastTextx = x;
		lastTexty = y;

	}

	public synchronized void ensureThreadRunning() {
		// A non-positive run action is taken as no worker thread running; the action is set before
		// starting so a second call sees it and does not start another thread.
		if (runAction <= 0) {
			setRunAction();
			Thread t = new Thread(this);
			t.start();
		}
	}

	public void setPenType(String s) {
		try {
			// The pen number is a percentage: "25" gives a relaxing pen with factor 0.25; any text
			// that is not an integer falls back to a straight pen.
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
		if (maskToBounds) {
			g.clipRect(drawingLeft, drawingTop, drawingWidth, drawingHeight);
		}
		if (getPhoto() == null) { //not showing a photo
			// Without a photo the offscreen images are drawn directly with no wait for loading.
			Image drawImage = current_is_original ? original : user_work;
			if (drawImage != null) {
				g.drawImage(drawImage, 0, 0, null);
			if (isLasso()) {
				m_lasso_polygon.redraw(true, 0, 5, g);
				}}
				return;
		}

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
				// Locks the offscreen image that belongs to the current view so a concurrent
				// writer cannot change it mid-draw.
				synchronized (current_is_original ? original : user_work) {
					if (debug)
						System.out.println(new StringBuffer().append(
								drawImage.getWidth(this)).append(
								" current drawing dims ").append(
								drawImage.getHeight(this)).toString());
					// Flushing drops cached pixel data so the next draw reloads the image
					// contents.
					drawImage.flush();
					setDebugLabel("(", true);

					g.drawImage(drawImage, 0, 0, this);
					if (debug)
						System.out.println(new StringBuffer().append(
								"waiting for current ").append(drawImage)
								.toString());
					if (debug)
						System.out.println(new StringBuffer().append(
								drawImage.getWidth(this)).append(
								" current drawing dims ").append(
								drawImage.getHeight(this)).toString());
					// Waits up to 5000 ms for the image to load, then draws again so the final
					// state reaches the screen even if the first draw was incomplete.
					m_canvas.waitForImage(drawImage, 5000, "image of current drawing");
					setDebugLabel(")", true);
					if (debug)
						System.out.println(new StringBuffer().append(
								drawImage.getWidth(this)).append(
								" current drawing dims ").append(
								drawImage.getHeight(this)).toString());
						
					if (debug)
						System.out.println("done waiting for current");
					g.drawImage(drawImage, 0, 0, null);

				if (isLasso()) {
					m_lasso_polygon.redraw(true, 0, 5, g);
				}
			}
		}

	}

	public void moveOriginalToUserWork() {
		Graphics g = user_work.getGraphics();
		g.drawImage(original, 0, 0, null);
		g.dispose();
		userWorkDefective = false;
	}


	public Frame getFrame() {
		Frame f;
		Container c, d;
		if ((f = getParentFrame(this)) != null) {
			// Climbs through nested frames, replacing the result with each outer frame found, so
			// the outermost frame owns the dialogs.
			for (c = f.getParent(); c != null;) {
				if ((d = getParentFrame(c)) != null) {
					f = (Frame) d;
					c = f.getParent();
				} else {
					c = null;
				}
			}

		} else {
			// With no enclosing frame a hidden empty frame is used as the dialog parent.
			f = new Frame("");
		}
		return f;

	}

	public static Frame getFrame(Component g) {

		if (g instanceof Frame) {
			return (Frame) g;
		} else {

			Component c = g;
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
		EmailDialog ed = new EmailDialog(getFrame(), "", "");
		ed.show();
		// Reopens the dialog until a name is given or the user cancels.
		for (; ed.sendRequested() && ed.name().trim().equals("");) {
			ed.show("Please enter at least your name", "");
		}
		if (ed.sendRequested()) {
			fromName = ed.name();
			fromEmail = ed.email();
			ccWanted = ed.ccRequested();
			// Only a reply starting with "ok" counts as a successful send.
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
		// Cleared before the final send so the applet is marked as no longer going while it sends.
		appletGoing = false;
		return sendBackDrawing();

	}

	public void setDrawingBounds(int left, int top, int width, int height) {
		drawingLeft = left;
		drawingTop = top;
		drawingWidth = width;
		drawingHeight = height;
		// Right and bottom are derived from the new bounds, e.g. left 10 and width 200 give right
		// 210.
		drawingBottom = drawingTop + drawingHeight;
		drawingRight = drawingLeft + drawingWidth;
		System.out.println("set drawing bounds " + width);

	}

	/**
	 * start a new drawing on the chosen photo
	 */
	private void newDrawing(String photo, String photo_specification) {
		// The previous drawing is checked before output is closed and the photo changes, so
		// unsaved work is handled first.
		checkIfDrawingSaved();
		if (debug)
			System.out.println(new StringBuffer().append("new drawing ")
					.append(reqInput).toString());
		closeOutput("Starting new drawing");

		choosePhoto(photo, photo_specification);
		// Cleared after the photo is chosen so a later reload does not bring back the old drawing.
		input = null; // no reason to try to reload that!!!
	
		re_init();
		// Negative size marks the bounds as not yet known before the images are set up.
		setDrawingBounds(0, 0, -1, -1);
		setupImages();
		setHaveSomethingToWorkOn(true);
		setReadyToWork(true);
		System.out.println("have something to work on");

		setOutputFile(null, false, null);


		m_canvas.repaint();

		return;
	}

	private void setReadyToWork(boolean ready_to_work) {
		m_ready_to_work = ready_to_work;
		checkUserActions();
	}

	private FileDialog fileDialog;
	private File latestRequestedFile = null;

	private void makeFileDialog(int mode, String extension) {

		// The dialog is built once and keeps the last directory between calls; the starting
		// location prefers the last requested file, then the output file, then the input file,
		// skipping temporary files.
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
		if (fileName != null && !fileName.equals("") && extension != null
				&& !extension.equals("") && !fileName.endsWith(extension)) { // add
																				// correct
																				// file
																				// extension
			if (fileName.endsWith(".gdraw")) {
				// Strips ".gdraw" (6 characters) or ".jpg" (4 characters) before adding the wanted
				// extension, so "a.jpg" with "gdraw" becomes "a.gdraw".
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
				URL docBase = getDocumentBase();
				// Only a local file document base can supply a directory; the URL path is turned
				// into a Windows path.
				if (docBase.getProtocol().equals("file")) {
					URL untitledFile = new URL(docBase, untitledName);
					String locationStr = untitledFile.getFile().replace('/',
							'\\');
					if (locationStr.startsWith("\\")) {
						locationStr = locationStr.substring(1); // drop the
																// leading
																// separator
					}
					java.io.File untitledFileObj = new File(locationStr);
					docBasePath = untitledFileObj.getParent();

				}

			} catch (Exception e) {
				docBasePath = null;
			}
			if (docBasePath == null) {
				// Falls back to a system special folder when the page directory cannot be found.
				docBasePath = com.ms.wfc.app.SystemInformation
						.getSpecialFolderPath(2);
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

		if (output != null) {
			return output.toString();
		} else {
			if (useMemoryCache) {
				setDrawingCacheID();
				if (debug)
					System.out.println(new StringBuffer().append(
							"output file name: ").append(drawingMemoryCacheID)
							.toString());
				return drawingMemoryCacheID;

			}

			return "";
		}
	}

	boolean jpegUploadWanted = false;

	private String debugPrefix = "";

	public synchronized void appendToDebugPrefix(String value,
			boolean justAppend) {
		// Unless justAppend is set, a value already at the end is not added again, which avoids
		// repeats from repeated calls.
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
		int length = object_list.size();

		for (int index = 0; index < length; index++) {
			// Keywords match without regard to case and the first match wins.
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
		// The height is capped at the maximum unless the canvas scrolls.
		m_canvas_height = (scrollCanvas || n <= m_max_canvas_height) ? n
				: m_max_canvas_height;
	}

	/**
	 * require that the param line is done
	 */
	public void eatParamEol() {
		if (paramtoktype != '\n' && paramtoktype != StreamTokenizer.TT_EOF
				&& paramtoktype != ';') {
			// Reports once, then prints and discards every remaining token up to the line end so
			// parsing resumes on a clean line.
			paramParseError("extra tokens at end of line: ");
			while (paramtoktype != '\n' && paramtoktype != StreamTokenizer.TT_EOF
					&& paramtoktype != ';') {
				System.out.print(new StringBuffer().append(" ").append(
						paramsto.toString()).toString());
				getNextParamToken();
			}
			System.out.println();
		}
		// Skips any run of blank lines and repeated semicolons, leaving the tokenizer on the first
		// token of the next entry.
		while (paramtoktype == '\n' || paramtoktype == ';') {
			getNextParamToken(); // on to the next line
		}
	}

}
