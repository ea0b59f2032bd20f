import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class gdraw extends Applet implements Runnable {
    private String priorDrawingName = null;
    private int priorDrawingSize = 0;

    // lock guarding the replay state
    private Object autoReplaySyncObject = new Object();

    private Container topWindow;

    // either a stream or a filename
    public DrawingFile input;

    private DrawingFile output;

    // the item requested in the HTML page
    private String reqInputString = "";
    private DrawingFile reqInput = null;
    private String reqImage = null;
    private String reqImageSource = null;

    private Drawing elements = new Drawing();
    private boolean userWorkDefective = false;
    String initialImage;

    private Hashtable colorTable = new Hashtable();
    private Hashtable arrangementTable = new Hashtable();

    private boolean m_have_something_to_work_on = false;
    private boolean m_ready_to_work = false;
    private boolean m_doing_something_else = false;
    private boolean mm_user_actions = true;

    private TextDrawingElement selectedText = null;
    private TextDrawingElement editedText = null;
    private TextDrawingElement movingText = null;
    int lastTextx = 0;
    int lastTexty = 0;

    public boolean inputDrawingBoundsSet = false;

    private String m_photo_string;
    private String m_image_source = "none";// source of image, e.g. "none"
					   // or "file"

    public boolean useTemporaryFile;
    public boolean debug = false;
    boolean clientSide;

    boolean wantReplay = false; // does the program want an automatic replay?
    Thread replayThread = null;
    boolean suppressDrawingUntilReplay = false;

    boolean replayActive = false; // is the program actually sending a replay?
    boolean replayFinished = false; // is a replay just finished

    MultiGraphics multi_graph;

    private boolean current_is_original = false;

    private Image user_work; // image to paint the user's work on
    private Image original; // image to paint the original image on
    private Image swap;

    private Panel bottom_panel;
    private CardLayout bottom_panel_layout; // card layout for add text
    private boolean isUserWork = true;

    // drawing canvas
    private ImageCanvas m_canvas = null;

    private Choice m_choice = null; // choice of pen thickness
    private Choice m_text_style_choice = null;
    private Choice m_text_size_choice = null;
    private Choice m_text_color_choice = null;

    // current drawing color
    private Color m_color = Color.white;
    // create lines or add text boolean
    private boolean m_locating_text = false;
    private boolean m_choosing_text = false;

    private Panel m_Button_panel = null;
    private Panel m_Button_panel2 = null;

    private TextDrawingElement currentTextDrawingElement = null;

    private TextEntryArea textEntryArea;

    private LassoDrawingElement m_lasso_polygon;

    Hashtable paramTypeTable = new Hashtable();

    // type of the current token in the parameter list
    int paramtoktype;

    // parameter list tokenizer
    StreamTokenizer paramsto;

    private int runAction = -1;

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
		if (clientSide) {
		    String file = getDocumentBase().getFile();
		    // Keeps everything up to and including the last "/", so "/docs/page.html" gives
		    // "/docs/" and the input file name resolves next to the page.
		    String s = file.substring(0, file.lastIndexOf("/") + 1);
		    File f = new File(s, reqInputString);
		    reqInput = new DrawingFile(this, "file", null, f.toString());
		} else {
		    // Outside client mode the input is read relative to the document base URL rather than
		    // as a local file.
		    reqInput = new DrawingFile(this, getDocumentBase(),
			    reqInputString);
		}
	    }

	    reqImage = getParameter("InitialImage");
	    // getParameter returns null when InitialImage is absent, so this line throws unless the
	    // page always supplies it; "*" is the explicit way to ask for no image.
	    if (reqImage.equals("*")) {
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
	// Checking replayActive and setting wantReplay under the lock keeps two requests from both
	// starting a replay.
	synchronized (autoReplaySyncObject) {
	    if (!replayActive) {
		wantReplay = true;
		replayFinished = false;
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
	    // Releasing on empty space creates a new text element at the release point using the
	    // current size, style and color choices.
	    if (selectedText == null)
		selectedText = new TextDrawingElement(this,
			Integer.parseInt(m_text_size_choice.getSelectedItem()),
			m_text_style_choice.getSelectedItem(),
			m_text_color_choice.getSelectedItem(), x, y);
	    currentTextDrawingElement = selectedText;
	    editedText = selectedText;
	    textEntryArea.setText(currentTextDrawingElement.getText());
	    // The choices are synced to the selected element so that editing shows its existing font
	    // settings.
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

    public void start() {
	System.out.println("start called..." + Thread.currentThread());
	setStartWanted();
    }

    public synchronized boolean readyToWork() {
	return m_have_something_to_work_on && m_ready_to_work;
    }

    private void loadBackgroundImage() {
	// Loading from a local file needs the FILEIO permission asserted before the canvas reads it.
	if (m_image_source.equals("file"))
	    com.ms.security.PolicyEngine
		    .assertPermission(PermissionID.FILEIO);
	m_canvas.loadImage();
    }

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
	return new Insets(0, 0, 0, 0);
    }

    public void parseObjectOrGroupBlock() {
	String type = paramsto.sval;// object or group
	getNextParamToken();
	String name = currentParamString();
	getNextParamToken();
	eatParamEol();
	while (!paramsEndOfBlock()) {
	    if (paramtoktype != StreamTokenizer.TT_WORD) {
		paramParseError("looking for parameter name");
		return;
	    }
	    int j = 0;
	    String paramName = paramsto.sval;
	    int paramType = getParamType(paramName);
	    // types 2 and 4 take several values
	    boolean multiplyAllowed = paramType == 4 || paramType == 2;
	    while (!paramAtEol()) {
		getNextParamToken();
		j++;
		// j counts tokens read including the end of line, so j == 1 at the end means no values and
		// j > 2 means more than one.
		if (paramAtEol()) {
		    // Type 0 means the name was never registered with setParamType; it is reported but
		    // parsing goes on.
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
			setString(name, paramName, currentParamString());
			break;
		    case 3:
		    case 4:
			curIsNumber("looking for numeric value for parameter "
				+ paramName
				+ " for " + type + " " + name);
			// Numbers are rounded, so 2.5 becomes 3 and -2.5 becomes -2.
			setInt(name, paramName, (int) Math.round(paramsto.nval));
			break;
		    }
		}
	    }
	    eatParamEol();
	}
    }

    public void parseArrangementBlock() {
	getNextParamToken(); // skip "arrangement"
	String name = currentParamString();
	if (debug)
	    System.out.println("parse arrangement " + name);
	getNextParamToken(); // skip name, skip EOL
	eatParamEol();
	// Only reports a missing "{"; parseSubArrangement is still called.
	if (paramtoktype != '{')
	    paramParseError("expecting opening bracket for arrangement");
	Arrangement subarrangement = parseSubArrangement();
	arrangementTable.put(name, subarrangement);
	// One trailing end of line after the closing bracket is allowed before the block must end.
	if (paramAtEol())
	    eatParamEol();
	if (!paramsEndOfBlock())
	    paramParseError("more tokens found after final closing bracket of arrangement");
    }

    public Color colorNamed(String name) {
	if (name == null || name.equals(""))
	    return null;
	// Names are stored lower-cased; an unknown name is tried as a hex RGB value, so "ff0000" gives
	// red and anything unparseable gives null.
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

    private void setHaveSomethingToWorkOn(boolean s) {
	m_have_something_to_work_on = s;
	checkUserActions();
    }

    public int[] getImagePixels() {
	return m_canvas.m_Image_pixels;
    }

    private void openFile() {
	checkIfDrawingSaved();
	File file = getFileName(FileDialog.LOAD, "gdraw");
	if (file != null)
	    openDrawingInput(new DrawingFile(this, "file", null, file.getPath()));
    }

    public void textMouseDown(int x, int y) {
	// record whether we are going to move text
	if (m_choosing_text) {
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
	// After cutting, painting goes to the canvas and the user work image, and the original becomes
	// the swap image.
	m_lasso_polygon.cutFromDrawing(3);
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
	// Outside client mode nothing is written locally and the call reports success without touching
	// output.
	if (!clientSide)
	    return true;
	boolean opened = false;
	// A temporary file counts as already opened and always holds a single drawing, so it skips
	// openForOutput.
	if (newOut == null && clientSide && useTemporaryFile) {
	    newOut = getTemporaryFile();
	    subDrawings = false;
	    opened = true;
	}
	if (newOut == null)
	    return false;
	if (!opened)
	    opened = newOut.openForOutput(subDrawings);
	// If the file cannot be opened for sub-drawings, a second open is tried for a single drawing
	// before giving up.
	if (subDrawings && !opened) {
	    // then make do with single drawing
	    subDrawings = false;
	    opened = newOut.openForOutput(subDrawings);
	}
	if (opened) {
	    // The existing output is closed only after the new one opened, so a failed open leaves the
	    // old output in use.
	    closeOutput(""); // only close existing output if we can open new one
	    output = newOut;
	    if (isTemporaryFile(output)) {
		System.out.println("Temporary file " + output + subDrawings);
	    }
	    // With sub-drawings the file starts empty; otherwise the whole current drawing is written
	    // first.
	    if (!subDrawings) // output initial drawing (or sublist) if
		// subDrawings is not requested
		outputDrawing(output, false, null);
	    // Output stays open but suspended until later drawing actions resume it.
	    output.suspendOutput();
	    return true;
	}
	return false;
    }

    // write the current drawing as a single drawing to the file
    private boolean outputToFile(DrawingFile newOut) {
	boolean opened = false;
	opened = newOut.openForOutput(false);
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

    public void parseParamBlock() {
	// A blank line or lone ";" is consumed before the block keyword is checked.
	if (paramtoktype == StreamTokenizer.TT_EOL
		|| paramtoktype == ';')
	    // blank line or an isolated ; - skip it
	    eatParamEol();
	// After an error, tokens are skipped until a block keyword so parsing can resume at the next
	// block.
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

    public synchronized void waitUntilRunDone() {
	// Waits until runAction drops to zero or below; -1 means nothing is running, and every change
	// must notify to wake this loop.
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
	return m_canvas != null && m_canvas.somethingToLookAt;
    }

    // is the component inside the top window?
    public boolean compThere(Component component) {
	// Walks up the parent chain; a null or detached component gives false.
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
	// The DrawingFile's string form serves as its cache key.
	return openDrawingInput(n, n.toString());
    }

    private boolean openDrawingInput(DrawingFile inf, String n) {
	// A cached drawing is used even when inf is null, so the string-only overload works only for
	// names already in the memory cache.
	Drawing d = getDrawingFromMemoryCache(n);
	boolean innerWorkToDo = true;
	if (d != null) {
	    if (debug)
		System.out.println("loading drawing from memory cache.  "
			+ d.size() + " elements");
	    input = inf;
	    re_init();
	    elements = d;
	    setupImages();
	    setHaveSomethingToWorkOn(true);
	    // When a replay is going to draw the elements, the drawing is not recreated now.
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
	    innerWorkToDo = loadDrawing(!suppressDrawingUntilReplay);
	}
	// A failed load with nothing on screen falls back to a fresh drawing, so this method still
	// returns true.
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

    public String getPenThickness() {
	return m_choice.getSelectedItem();
    }

    public void restoreUserActions() {
	m_doing_something_else = false;
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	checkUserActions();
    }

    public Choice makeChoice(String name) {
	Vector v = getVector(name, "choices");
	Choice c = new Choice();
	if (v != null) {
	    for (int i = 0; i < v.size(); i++)
		c.addItem((String) (v.elementAt(i)));
	    // initial_choice is applied only when the object has a choices list.
	    String init = getString(name, "initial_choice", null);
	    if (init != null)
		c.select(init);
	}
	// The choice is registered with its object so it can be looked up by name later.
	setComponentOfObject(name, c);
	return c;
    }

    public void checkUserActions() {
	Panel segment = m_canvas;
	if (segment == null)
	    segment = this;
	// Locks on the canvas once it exists, otherwise on the applet, so checks made before and after
	// the canvas is created use different monitors.
	synchronized (segment) {
	    if (debug)
		System.out.println("check user actions" + mm_user_actions
			+ m_doing_something_else + waitingForPainting()
			+ !readyToWork());
	    // mm_user_actions remembers the current enabled state, so panels are toggled only when the
	    // state actually changes.
	    if (mm_user_actions) {
		if (m_doing_something_else || waitingForPainting()
			|| !readyToWork()) {
		    if (m_Button_panel != null)
			m_Button_panel.setEnabled(false);
		    if (m_Button_panel2 != null)
			m_Button_panel2.setEnabled(false);
		    if (m_canvas != null)
			m_canvas.noUserCanvasActions();
		    mm_user_actions = false;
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
		    // m_canvas is used without a null check here, so actions can only be restored after
		    // the canvas exists.
		    m_canvas.restoreUserCanvasActions();
		    mm_user_actions = true;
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
	// The current element is tested first so it wins over overlapping texts; otherwise the
	// earliest hit in drawing order is returned.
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
	paramTypeTable.put(name.toLowerCase(), new Integer(tp));
    }

    public int getParamType(String name) {
	Object ii = paramTypeTable.get(name.toLowerCase());
	if (ii == null)
	    return 0;
	return ((Integer) ii).intValue();
    }

    String getStringParameter(String name, String defaultValue) {
	// Running standalone there are no page parameters, so defaults are always used.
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
	// Zero and negative values fall back to the default, as do missing or non-numeric ones.
	if (val > 0)
	    return val;
	else
	    return defaultValue;
    }
}
