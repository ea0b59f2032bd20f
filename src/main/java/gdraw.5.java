import java.applet.Applet;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.io.File;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class gdraw extends Applet implements Runnable {

    private Container topWindow;

    boolean emailing;

    String nextURL;
    String cancelURL;

    public static gdraw replayButtonRequestor = null;
    private int replayStartDelay = 0;

    private Object sendBackDrawingSyncObject = new Object();

    private Drawing elements = new Drawing();
    private String sentBackDrawing = null;

    /**
     * Returns the drawing text built by the first successful call and reuses it afterwards, so
     * reallyDoSendBackDrawing runs at most once while it keeps returning a non-empty result. The
     * check and the assignment share sendBackDrawingSyncObject, so two threads cannot both start
     * the send.
     */
    private String sendBackDrawing()  // so convoluted so that only one thread actually does it
    {
        System.out.println("send back drawing called\n");

        synchronized (sendBackDrawingSyncObject) {
            // A null or empty cached result counts as not yet sent, so a call that produced
            // nothing is retried by the next caller. The comparison with "" is by reference, so
            // only that exact literal or null causes a retry.
            if (sentBackDrawing == null || sentBackDrawing == "") {
                sentBackDrawing = null;

                if (debug)
                    System.out.println("send back drawing calling doSendBackDrawing\n");

                // This runs while the lock is held, so any other caller blocks here until the
                // first send finishes and then takes the cached path.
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

    private Hashtable arrangementTable = new Hashtable();
    private TextDrawingElement selectedText = null;
    private TextDrawingElement editedText = null;
    private TextDrawingElement movingText = null;

    public int drawingLeft = 0;
    public int drawingTop = 0;
    public int drawingWidth = m_max_canvas_width;
    public int drawingHeight = m_max_canvas_height;

    private String m_photo_string;

    public int sequenceStepNumber = 0;
    public int currentStepMarkIndex = -1;

    public boolean debug = false;
    public boolean forcePhotoWhereGdrawIs = true;

    // We want to be able to draw the image to a number of different
    // canvases. Currently this is used to allow the graphics to be
    // drawn to the image itself, and to the currently visible canvas.
    MultiGraphics multi_graph;

    private Image user_work; 	// the work that the user to date
    private Image original; 	// the original photo
    private Image swap; 	// the swap image

    private Panel bottom_panel;
    private CardLayout bottom_panel_layout;
    private boolean isUserWork = true;


    private ImageCanvas m_canvas;
    private Choice m_choice;

    private Choice m_pen_type_choice;
    private Choice m_pause_choice;
    private Button m_pause_button;
    private int pauseChoiceValue = 1000;

    private Choice m_step_choice;

    private Choice m_text_style_choice;
    private Choice m_text_size_choice;
    private Choice m_text_color_choice;

    private Choice m_color_choice;

    private int m_thickness = 1;

    private Button m_compare_button;
    private Button m_choose_button;
    private Button m_cut_button;

    private boolean m_locating_text = false;

    private boolean m_choosing_text = false;


    private TogglingButton m_replay_button;

    private Button m_update_button;

    private Button m_jpeg_button;
    private Button m_cancel_button;

    private Button m_edittext_button1;

    private Button m_compare_button1;

    private Button m_compare_button2;

    private boolean m_lasso = false;	// 有没有圈出一个区域
    private boolean m_have_cut = false; // 有没有剪切当前区域

    private Button m_tdone_button;

    private TogglingButton m_eraser_button;

    private TogglingButton m_undo_button;
    private TogglingButton m_redo_button;

    public TogglingButton inactivateUponPaint = null;

    private Button m_new_button;
    private Button m_open_button;
    private Button m_save_as_button;
    private Button m_save_jpeg_button;

    private TextDrawingElement currentTextDrawingElement = null;

    private TextEntryArea textEntryArea;

    private LassoDrawingElement m_lasso_polygon;

    boolean m_fStandAlone = false;

    int paramtoktype;
    StreamTokenizer paramsto;

    private int runAction = -1;    // 运行时的动作

    boolean jpegUploadWanted = false;

    private String headerLine = "Drawing  drawingsite.example drawing program test, format version 0.2";

    public int getThickness() {
        return m_thickness;
    }

    public void setThickness(int thickness) {
        if (thickness == 1 || thickness == 3 || thickness == 5)
            m_thickness = thickness;
        else
            m_thickness = 1;
    }

    public Image getUserWork() {
        return user_work;
    }

    /*
     * 无用
     */
    public boolean mouseDown(Event evt, int x, int y) {
        return true;
    }

    /*
     * 无用
     */
    public boolean mouseMove(Event evt, int x, int y) {
        return true;
    }

    /*
     * 无用
     */
    public boolean mouseExit(Event evt, int x, int y) {
        return true;
    }

    public double getScalefactor() {
        return m_canvas.scalefactor;
    }


    public Vector getVector(String objectName, String vectorName) {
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

    private void setupOutputFile(DrawingFile outfile, JpegEncoder j)    // 设置输出的文件
    {
        int photoLeft, photoWidth;
        int photoTop, photoHeight;

        // Drawing bounds are kept in canvas pixels, and dividing by the scale factor turns them
        // into photo pixels. For example, with scalefactor 0.5 a drawingWidth of 300 becomes a
        // photoWidth of 600.
        photoLeft = (int) Math.round((double) drawingLeft / (double) m_canvas.scalefactor);
        photoTop = (int) Math.round((double) drawingTop / (double) m_canvas.scalefactor);
        photoWidth = (int) Math.round((double) drawingWidth / (double) m_canvas.scalefactor);
        photoHeight = (int) Math.round((double) drawingHeight / (double) m_canvas.scalefactor);

        String photoType = getImageSource();
        String photoLocation = m_photo_string;


        // If there is a photo, the file records it by its final name only, marked "here", and not
        // by its full source location.
        if (forcePhotoWhereGdrawIs && !photoType.equals("none")) {
            photoType = "here";
            photoLocation = getFinalNameFromPath(photoLocation);
        }

        // When a JPEG encoder is given, the header goes into JPEG comments and outfile is not
        // used. Otherwise outfile must already be open for writing. The header line, the Photo
        // line and, only when there is no photo, the Bounds line are written in the same order in
        // both cases.
        if (j != null) {
            j.WriteComment(headerLine + "\n");
            j.WriteComment("Photo " + photoType + " " + photoLocation + "\n");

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

    /**
     * Returns null when rootDir is not an existing directory, when the temp directory cannot be
     * created, or when the chosen file cannot be opened. Numbering starts at 1, so the first name
     * tried is filePrefix + "1" + fileExtension.
     */
    private DrawingFile openNewTemporaryFile(String rootDir,
                                             String tempDir,
                                             String filePrefix,
                                             String fileExtension) {
        DrawingFile outputFile = null;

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

    /**
     * Only local files can count through the directory-name rule. "TEMP" is matched in any case,
     * but "tmp" must be lower case. A file with no parent directory is not temporary.
     */
    public static boolean isTemporaryFile(DrawingFile f) {
        // a file is considered temporary if its
        // 1) A temporary file
        // 2) In a directory with a name of "TEMP" or "tmp"

        if (f.isTemporaryFile())
            return true;

        if (!f.isLocalFile())
            return false;

        String dirPath = f.getFileObject().getParent();

        if (dirPath == null) {
            return false;
        }

        String dirName = (new File(dirPath)).getName();

        return (dirName.equalsIgnoreCase("TEMP") || dirName.equals("tmp"));
    }

    private static String drawingMemoryCacheID = "";

    public void setDrawingCacheID() {
        synchronized (gdraw.class) {
            // The ID is set once per class, shared by all instances, under the class lock. Later
            // calls keep the first timestamp.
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
     * True only when the current token is a word that opens one of the four top-level block kinds,
     * ignoring case.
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

    /**
     * Returns null when the parameters define no "text" for this button, so callers must allow for
     * a button that does not exist. The active label and colours are optional.
     */
    public TogglingButton makeTogglingButton(String buttonName) {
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

    /**
     * Every branch below is tested separately, not as else-if. An event whose target matches more
     * than one field runs all the matching branches. A null target is consumed without any action.
     */
    public boolean action(Event evt, Object arg) {
        if (evt.target == null) // really need to do something about this!!
            return true;

        if (evt.target == m_new_button) {
            newDrawing(null, null);
        } else if (evt.target == m_open_button) {
            openFile();
        } else if (evt.target == m_save_as_button) {
            saveAsFile();
        } else if (evt.target == m_save_jpeg_button) {
            promptForJpegSave(3);
        }

        if (m_undo_button != null && evt.target == m_undo_button) {
            m_undo_button.setActive(true);
            elements.undo();
            inactivateUponPaint = m_undo_button;
            m_canvas.setWaitingForPainting(true);

            // The canvas is marked as waiting for paint before the redraw, so that
            // inactivateUponPaint can reset the undo button once painting is done.
            recreateDrawing(false, 0);
            // Redo is enabled only while undo has left elements beyond the current count.
            if (elements.numelements() < elements.size())
                if (m_redo_button != null)
                    m_redo_button.setEnabled(true);
        }

        if (m_redo_button != null && evt.target == m_redo_button) {
            m_redo_button.setActive(true);
            elements.redo();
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

        if (evt.target == m_replay_button) {
            replayStartDelay = 0;
            replayButtonRequestor = this;
            requestReplay();
        }

        // The next page is opened only when the JPEG upload request succeeds.
        if ((evt.target == m_jpeg_button) && internalRequestJpegUpload()) {
            gotoURL(nextURL);
        }

        if (evt.target == m_update_button) {

            // When emailing, the browser moves on only if the email succeeds. Otherwise it moves
            // on after sendBackDrawing whatever that returns.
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

        // These buttons step through three states in turn. Before a lasso they copy the original
        // into the user work and start a polygon. With a lasso drawn they restore the original and
        // clear the lasso. After a cut they do nothing.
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

        // The lasso polygon is saved as an element before the cut, so a replay of the drawing
        // reproduces the cut.
        if (evt.target == m_cut_button && isLasso() && !m_have_cut) {
            m_lasso = false;
            saveElement(m_lasso_polygon, true);
            cut_polygon();
            m_have_cut = true;
            bottom_panel_layout.show(bottom_panel, "choose");
            validateTopWindow();
            noUserActions();
        }

        // This toggles which image is shown and which is drawn to, alongside the canvas. swap
        // always holds the image that is not currently being drawn to.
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

        // The choice is made permanent by copying the chosen image over the other one. A
        // ChoiceDrawingElement with index 0 keeps the original and one with index 1 keeps the user
        // work, so a replay makes the same choice.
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

        if (evt.target == m_pause_choice) {
            // These parseInt calls assume that every Choice item is a decimal string. An item that
            // is not one throws NumberFormatException.
            pauseChoiceValue = Integer.parseInt((String) arg);
        }

        if (evt.target == m_pause_button) {
            saveElement(new PauseDrawingElement(this, pauseChoiceValue), true);
        }

        if (evt.target == m_step_choice) {
            int step = Integer.parseInt((String) arg);
            // Changing the step resets the mark index to -1, the value that means no mark has been
            // chosen yet in this step.
            if (step != sequenceStepNumber) {
                sequenceStepNumber = step;
                currentStepMarkIndex = -1;
            }
        }

        if (evt.target == m_pen_type_choice) {
            setPenType((String) arg);
        }

        // Any value other than "1", "3" or "5" leaves the thickness unchanged. This matches the
        // set that setThickness accepts.
        if (evt.target == m_choice) {
            String thick = (String) arg;
            if (thick.equals("1"))
                m_thickness = 1;
            else if (thick.equals("3"))
                m_thickness = 3;
            else if (thick.equals("5"))
                m_thickness = 5;
        }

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
                // The colour change is drawn straight to the canvas graphics and not through a
                // repaint.
                currentTextDrawingElement.drawText(m_canvas.getGraphics(), movingText == currentTextDrawingElement, editedText == currentTextDrawingElement);
            }
            textEntryArea.requestFocus();
        }

        if (evt.target == m_color_choice) {
            setPenColor((String) arg);
            setEraser(false);
        }

        return true;
    }

    public boolean jpegUploadIsWanted() {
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
     * The arrangement opens with "horizontal" or "vertical", defaulting to horizontal with an
     * error. It then reads names, gaps of the form "N px", and nested "{...}" blocks until the
     * closing '}', which is consumed. If a new top-level block starts before the '}', the
     * arrangement parsed so far is returned and that token is not consumed.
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
            arr.setDirection("horizontal");
        }

        do {
            if (paramAtEol())
                eatParamEol();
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
                    // Gap sizes are rounded to whole pixels. A gap of 4.6 is stored as 5.
                    int h = (int) Math.round(paramsto.nval);
                    // The gap is added even when "px" is missing. Only an error is reported in
                    // that case.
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

    /**
     * An undefined name prints a message and leaves host unchanged.
     */
    public void instantiateArrangement(String arrangementName, Container host) {
        Arrangement arr = getArrangement(arrangementName);
        if (arr == null) {
            System.out.println("arrangement " + arrangementName + " not defined");
            return;
        }
        instantiateArrangement(arr, host);

    }
}
