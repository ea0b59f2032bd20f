import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.wfc.app.SystemInformation;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class gdraw extends Applet implements Runnable
{

    private Container topWindow;
    private boolean userWorkDefective =
            false;  // true when user work must be recreated
    public Color workaroundEraseColor;
    public Hashtable colorIndexTable =
            new Hashtable();  // indices into realColorVector keyed by Color
    public Color[] realColorVector = new Color[256];
    public Color[] workaroundColorVector = new Color[256];  // Color objects used by the workaround
    public int[] realRGB = new int[256];  // RGB values of the colors in realColorVector
    public int nextColorIndex = 0;
    private boolean starting = true;
    public int m_max_canvas_width = 500;
    public int m_canvas_width = m_max_canvas_width;
    /**
     * m_max_canvas_height is not yet set when this runs, so this starts at 0 until the height is
     * set later.
     */
    public int m_canvas_height = m_max_canvas_height;
    private String m_photo_string;
    Font buttonFont = new Font("Helvetica", Font.PLAIN, 11);

    Image original_image;      // filtered version
    Image user_work_image;     // filtered version

    public int sequenceStepNumber = 0;
    boolean sendJpeg;
    public boolean debug = false;

    boolean clientSide;
    private boolean scrollCanvas;

    MultiGraphics multi_graph;

    private Image user_work;        // centerpiece
    private Image original;
    private Panel bottom_panel;
    private ImageCanvas m_canvas;
    private Choice m_choice;
    private Choice m_pen_type_choice;
    private Choice m_pause_choice;
    private Button m_pause_button;
    private int pauseChoiceValue = 1000;    // milliseconds to pause for each step of an animation
    private Choice m_step_choice;
    private Choice m_text_style_choice;
    private Choice m_text_size_choice;
    private Choice m_text_color_choice;
    private Choice m_color_choice;
    private Button m_compare_button;
    private Button m_choose_button;
    private Panel m_choose_panel;
    private Button m_cut_button;
    private TogglingButton m_replay_button;
    private Button m_update_button;
    private Button m_jpeg_button;
    private Button m_cancel_button;
    private Button m_edittext_button1;
    private Button m_compare_button1;
    private Button m_tdone_button;
    private Panel m_Button_panel;


    private Label m_pen_label;
    private Label m_step_label;

    boolean eraser = false;
    private TogglingButton m_eraser_button;
    private TogglingButton m_undo_button;
    private TogglingButton m_redo_button;

    private Button m_new_button;
    private Button m_open_button;
    private Button m_save_as_button;
    private Button m_save_jpeg_button;

    // add text
    private TextEntryArea textEntryArea;

    private Panel edittext_panel_1;

    private Panel addtext_panel_1;    // top panel for editing a text annotation
    private Panel addtext_bottompanel;
    private Panel addtext_rightpanel;
    private Panel compare_panel_1;   // top panel for drawing a lasso polygon
    private Label compare_panel_2;
    private LassoDrawingElement m_lasso_polygon;

    private Vector object_list = new Vector();

    int paramtoktype;
    StreamTokenizer paramsto;


    public boolean colorWorkaroundInitialized = false;  // set once the color model has been checked
    public boolean useWorkaround;

    private FileDialog imageFileDialog;    // for choosing photo from local file


    /**
     * Returns the index of Color c in realColorVector, assigning the next free index on first
     * sight and filling realColorVector, workaroundColorVector and realRGB at that same index so
     * all three stay in step.
     */
    public int getColorIndex(Color c)
/*
    Return index in colorVector of Color c, loading a new color there as necessary
*/
    {
        if (!colorWorkaroundInitialized) {
            ColorModel theColorModel = getColorModel();
            System.out.println(theColorModel.toString() + " " + theColorModel.getPixelSize() + (theColorModel instanceof DirectColorModel) + (theColorModel instanceof IndexColorModel));
            colorWorkaroundInitialized = true;
            useWorkaround = theColorModel.getPixelSize() >= 24; // 16 bit color model does not need workaround
        }
        // Colors are keyed by Color equality, so two Color objects with the same RGB and alpha
        // share one index.
        Object index_object = colorIndexTable.get(c);
        int index;
        if (index_object == null) {
            index = nextColorIndex;
            // The counter stops at 255 so the arrays of size 256 are never overrun; once the table
            // is full, every further new color gets index 255 and overwrites the previous entry
            // there, while the old Color key still maps to 255 in colorIndexTable.
            if (nextColorIndex < 255)
                nextColorIndex++;
            colorIndexTable.put(c, new Integer(index));
            realColorVector[index] = c;
            if (useWorkaround)
                workaroundColorVector[index] = new Color(index, index, index);
            else
                workaroundColorVector[index] = c;
            // Only the low 24 bits are kept, dropping alpha; for example opaque red 0xffff0000 is
            // stored as 0xff0000.
            realRGB[index] = c.getRGB() & 0xffffff;
            System.out.println("new color added " + c + index + realColorVector[index] + Integer.toHexString(realRGB[index]) + workaroundColorVector[index] + colorIndexTable.get(c));
        } else
            index = ((Integer) index_object).intValue();
        return index;
    }

    public boolean appletIsStarting() {
        return starting;
    }

    /**
     * Stores value under keyword for objectName, creating the object's spec vector on first use
     * and replacing any existing value for that keyword rather than adding a duplicate pair.
     */
    public void setString(String objectName, String keyword, String value) {
        specVector theSpecVector;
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

    /**
     * A keyword missing from the object is looked up in the object named by its "is" keyword, and
     * so on down the chain, so objects can inherit settings. The "is" keyword itself is never
     * inherited, which ends the recursion at an object without "is"; a cycle of "is" links would
     * recurse without end.
     */
    public String getString(String objectName, String keyword, String defaultValue)
// returns null or a string
    {
        specVector theSpecVector;
        pvPair theValue;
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

    /**
     * Renders the current tokenizer token as text. Numbers are rounded to whole numbers, so 2.6
     * becomes "3"; a separator, end of line and end of input all give an empty string.
     */
    public String currentParamString() {
        switch (paramtoktype) {
            case StreamTokenizer.TT_NUMBER:
                return new Integer((int) Math.round(paramsto.nval)).toString();
            case StreamTokenizer.TT_WORD:
                return paramsto.sval;
            case ';':
                return "";
            // 34 and 39 are the double and single quote characters, which the tokenizer reports
            // for quoted strings with the text in sval.
            case 34:  /* quoted string */
            case 39:
                return paramsto.sval;
            case StreamTokenizer.TT_EOF:
                return "";
            case StreamTokenizer.TT_EOL:
                return "";
            default:
                // Any other single character token is returned as itself.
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
     * Builds every control from its named spec. Most make* results are checked for null because a
     * spec may be absent, but the text style, size and color choices and the step choice are used
     * without a check, so their specs must exist.
     */
    public void init_Buttons() {

        Container button_and_info_panel = new Panel(new BorderLayout());
        if (button_and_info_panel != null)
            bottom_panel.add(button_and_info_panel, "main");

        m_pen_label = makeLabel("pen_label", "Pen:");
        m_step_label = makeLabel("step_label", "Step:");

        if (clientSide) {
            m_new_button = makeButton("new_drawing_button");
            m_open_button = makeButton("open_button");
            m_save_as_button = makeButton("save_as_button");
            m_save_jpeg_button = makeButton("save_jpeg_button");
        }

        m_choice = makeChoice("pen_width_choice");

        System.out.println("init buttons a");

        // A non-numeric initial pen width only prints a trace; the thickness then stays as it was.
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
        // Selects the current step number, which only takes effect if the step choice lists that
        // number.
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
        // Nothing has been undone yet, so redo starts disabled.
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

        // Without a "main_button_row" arrangement only a message is printed and the layout
        // receives null.
        m_Button_panel = new SizedPanel(mainButtonPanelWidth, mainButtonPanelHeight, null);
        instantiateArrangement("main_button_row", m_Button_panel);
        Arrangement theArrangement = getArrangement("main_button_row");
        if (theArrangement == null) {
            System.out.println("arrangement main_button_row not defined");
        }
        m_Button_panel.setLayout(new SizedPanelLayout(this, theArrangement, mainButtonPanelWidth, mainButtonPanelHeight, inter_button_gap, inter_button_gap));
        m_Button_panel.setEnabled(false);
        button_and_info_panel.add(m_Button_panel, "North");

        // Must come last, once all buttons and panels exist, since it arranges them for normal
        // drawing.
        normalButtonPanel();

    }

    /**
     * Only entries that colorNamed() recognises are listed; an initial choice that was dropped or
     * is not listed leaves the default selection.
     */
    public Choice makeColorChoice(String objectName)
/*
    Makes a color choice from the "choices" keyword, removing any entries
that colorNamed() does not parse.
*/
    {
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
            URL gotoURL = new URL(getDocumentBase(), URLString);
            getAppletContext().showDocument(gotoURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the drawing as a JPEG; a null or empty reply from the server counts as failure and
     * the user is told the drawing was not saved.
     */
    public boolean internalRequestJpegUpload() {
        sendJpeg = true;
        String reply = sendBackDrawing();
        if (reply == null || reply.equals("")) {
            showMsg("Unable to send drawing to server. Drawing not saved.", " Check connection to internet and try again.");
            return false;
        }
        return true;
    }

    /**
     * The canvas size must be set before this runs, since both off-screen images take the current
     * width and height. Each is filled with workaroundEraseColor so drawing starts on a blank,
     * erase-colored surface. The canvas and both images are then registered together so each
     * stroke is drawn to all three.
     */
    private void setupImages() {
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

    /**
     * Paints directly without clearing first, so the canvas does not flicker between repaints.
     */
    public void update(Graphics g)
// the update method, called by the repaint method
    {
        paint(g);
    }

    /**
     * Returning false once ALLBITS is set stops further notifications for the image.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
// no further updates are wanted once the image is complete
    {
        if ((flags & ALLBITS) != 0)
            return false;
        return true;
    }

    public String getFinalNameFromPath(String inString)
// Extract the last name from a path whose parts are separated by "/" or "\"
    {
        // Whichever separator comes last wins, so mixed paths like "a/b\c" give "c"; a trailing
        // separator gives "" and a name without separators is returned unchanged.
        int udatei = Math.max(inString.lastIndexOf("/"), inString.lastIndexOf("\\"));
        if (udatei >= 0)
            if (udatei >= inString.length() - 1)
                return "";
            else
                return inString.substring(udatei + 1);
        else
            return inString;
    }

    /**
     * Walks up the component parents; returns null when no Frame encloses the component.
     */
    private Frame getParentFrame(Component inComponent) {
        while (inComponent != null && !(inComponent instanceof Frame))
            inComponent = inComponent.getParent();
        return (Frame) inComponent;
    }

    public void startPolygon(int line_thickness) {
        m_lasso_polygon = new LassoDrawingElement(this, line_thickness);
    }

    /**
     * In stand-alone mode there are no applet parameters, so the default is always used.
     */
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

    /**
     * Given parameters decide the image directly, with an empty filename meaning no image. Without
     * them only a client-side run asks the user; otherwise there is no image. Cancelling the file
     * dialog also means no image.
     */
    private void choosePhoto(String parameter_image_source, String parameter_filename) {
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
            if (ask_dialog.getChoice() != 2) {
                // Reading a local file and showing the file dialog need these permissions under
                // the browser's security policy.
                PolicyEngine.assertPermission(PermissionID.UI);
                PolicyEngine.assertPermission(PermissionID.FILEIO);

                // The dialog is created only once, so a later choice starts where the user last
                // was.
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
                            // The file part of a file URL uses forward slashes and a leading
                            // slash, as in "/C:/dir/backgroundImage.jpg"; it becomes
                            // "C:\dir\backgroundImage.jpg" so that its parent is a usable Windows
                            // directory.
                            defaultImageFilePath = defaultImageFilePath.replace('/', '\\');
                            if (defaultImageFilePath.startsWith("\\"))
                                defaultImageFilePath = defaultImageFilePath.substring(1);
                            File defaultImageWinFile = new File(defaultImageFilePath);
                            theImageDirectory = defaultImageWinFile.getParent();
                        }
                    } catch (Exception e) {
                        theImageDirectory = null;
                    }
                    // Used when the page is not local or its path could not be worked out.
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
        // Without scrolling the width is capped at m_max_canvas_width, so 700 becomes 500; with
        // scrolling any width is kept.
        m_canvas_width = !scrollCanvas && width > m_max_canvas_width ? m_max_canvas_width : width;
    }

    public void setUserWorkDefective() {
        userWorkDefective = true;
    }
}
