import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.io.File;

public class gdraw extends Applet implements Runnable {
    public static gdraw replayButtonRequestor = null;

    // top-level window (separate frame or the applet itself)
    private Container topWindow;
    private boolean useSeparateWindow;
    private int defaultButtonPanelHeight = 30;
    private int extraHeight = 30;  // ensure canvas inside border holder

    // representation of drawing
    private DrawingFile output;
    private Drawing elements = new Drawing();
    public Label fileNameLabel;
    private boolean drawingNotSaved = false;

    // current pen attributes
    public String initialPenColor;
    public int initialPenWidth;

    // highest id of any text drawing element
    private int maxElementID = 0;

    // user actions

    private String updateButtonLabel = "Update";
    private boolean appletGoing = false;
    private boolean starting = true;

    // appearance

    public int m_max_canvas_width = 500;
    public int m_max_canvas_height = 300;

    // picture bank, replay

    public int replayDelay;
    public int replayDelayDefault = 10;
    private int m_photo_index = 0;

    // applet parameters

    public Color todoListColor;
    public int defaultTodoListR=88,defaultTodoListG=145,defaultTodoListB=250;


    public String params;
    public int sequenceStepNumber=0;

    public String sequenceStepTitle="";
    /**
     * Negative, or not less than the element count, means no valid step marker currently covers
     * new elements.
     */
    public int currentStepMarkIndex=-1; // index at which last 'step' was added
    /**
     * With 255 no faded image is made. Values strictly between 0 and 255 enable fading.
     */
    public int fadeAlpha=255;  // in range 0..255; controls image fading (interpretation
    // of pixels as an alpha value)



    // applet parameters

    boolean displayTodoList;

    boolean sendJpeg;
    boolean saveOnUnload;
    boolean emailing;

    TextArea todoList;
    int todoListRows;
    int todoListCols;
    int todoListTitleSize;
    String todoListTitle;
    int todoListDefaultCols = 50;

    String mapURL;
    String todoURL;
    String updateURL;
    String nextURL;
    String cancelURL;
    String tempFilePath;

    public boolean useTemporaryFile;

    // debugging
    public boolean debugm = false;
    public boolean debug = false;
    public boolean debugPaint = false;

    // server or client side storage

    boolean serverSide;
    boolean clientSide;

    // appearance
    /** if true then tools to edit drawing are inactive */
    boolean displayOnly = false;

    /** true if the text editing tools are present */

    public boolean enableText = false;

    // drawing
    /** if false then display-only, tools to edit drawing are inactive */
    public boolean enableDrawing = true;

    /** if true, and applet resized smaller, then main image will be scrolled */

    private boolean scrollCanvas;

    public boolean adjustToBounds = false;  // set to scale coords of vector drawing
    // to array bounds if array is smaller
    public boolean maskToBounds = false; // set if so masking

    // replay
    boolean wantReplay = false;  // replay this drawing if true

    boolean suppressCursorChanges = false; // suppress cursor changes
    boolean suppressDrawingUntilReplay = false; // suppress drawing functions
    // until replay

    boolean supplyCaptions = false; // supply captions in replay

    boolean stepNumberCaptions = false;

    // images

    public boolean useAbsoluteImagePath=false; // use absolute path for images

    public boolean forcePhotoWhereGdrawIs = true;  // if true, get image from
// same location as applet

    boolean replayFinished = false;

    boolean useMemoryCache;
    boolean doIncrementalOutput;

    boolean drawingToTempFile;
    String application;

    String lineSeparator;

    private boolean m_create_faded_image;
    private Panel bottom_panel;
    private CardLayout bottom_panel_layout;

    private TextComponent captionArea = null;
    private Color captionBackground;
    private Color captionForeground;
    private Color captionActiveBackground;
    private int captionBlank;
    private int captionPause;

    // user interface

    private Choice m_choice;
    private Choice m_pen_type_choice;
    private Choice m_pause_choice;
    private Choice m_step_choice;
    private Choice m_color_choice;
    private Button m_edittext_button1;
    private Button m_compare_button1;
    private TogglingButton m_eraser_button;
    private TogglingButton m_redo_button;
    private Panel edittext_panel_1;
    private Panel addtext_panel_1;
    private boolean previousInit = false;

    /** add the components named in an arrangement to a container */

    public void instantiateArrangement(Arrangement arrangement,
                                       Container parent) {
        // Nested arrangements are flattened into the same parent. Only string entries produce
        // components.
        for (int i = 0; i < arrangement.nelts(); i++) {
            Object e = arrangement.elementAt(i);
            if (e instanceof Arrangement) {
                this.instantiateArrangement((Arrangement) e, parent);
            } else if (e instanceof String) {
                String componentName = (String) e;
                Component cpt = getComponentOfObject(componentName);
                // A name without an existing component is created from its instantiate_as
                // resource. Names that can be neither found nor created are reported and skipped,
                // not added.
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
                            // TextEntryArea, EditableTextArea and TextDisplayArea differ only in
                            // the mode passed as the second argument: 2, 1 and 3. TextDisplayArea
                            // also passes 3 as the last argument.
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
        // Locks on the class rather than the instance, so two applet instances on one page cannot
        // run initialisation at the same time. They share the static replayButtonRequestor.
        synchronized (gdraw.class) {
            System.out.println("init started");
            starting = true;
            appletGoing = true;
            setHaveSomethingToWorkOn(false);
            setReadyToWork(false);
            // User actions stay blocked for the whole of initialisation and are re-enabled only at
            // the end by restoreUserActions().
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
            // which sets debugm, stays off.
            if (isStandAlone()) debugParam = 3;
            debug = (debugParam & 1) != 0;
            debugPaint = (debugParam & 2) != 0;
            debugm = (debugParam & 4) != 0;


            // initial state of drawing tool


            initialPenWidth = getPositiveIntParameter("PenWidth",3);
            // Only widths 1, 3 and 5 are accepted. Any other positive value falls back to 3.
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

            // A row count of 0, the default, hides the to-do list entirely.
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

            // Client-side storage outside stand-alone mode needs file permission granted by the
            // security policy. Any exception from the assertion or the file probe turns client
            // storage off, which can leave both storage modes disabled.
            if (clientSide && !isStandAlone()) {
                // check access to file system (need trusted code)

                try {
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                    // The result is ignored. The call only probes whether file access throws.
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

            // Only the "greengroup" application, compared case-insensitively, skips writing the
            // drawing to a temporary file.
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
            // A CancelURL that is missing or empty falls back to NextURL.
            cancelURL = getStringParameter("CancelURL", nextURL);
            if (cancelURL.equals("")) cancelURL = nextURL;

            // initialise from resource

            getParametersFromResource();

            // appearance

            m_max_canvas_width =
                getInt("main_canvas", "width",
                       getPositiveIntParameter("DrawingWidth",
                                               m_max_canvas_width));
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

            if (useSeparateWindow) {

                Dimension sz = this.getSize();

                int buttonPanelHeight = getInt("main_button_panel", "height",
                                               defaultButtonPanelHeight);

                // The applet's width and height are used if no window width
                // and height specified.

                int window_width = getInt("separate_window", "width", sz.width);
                int window_height = getInt("separate_window", "height", sz.height);
                // The window must be at least tall enough for the canvas, the button panel and the
                // border allowance. With a 300 canvas and the 30 and 30 defaults, that is 360.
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
                // Clipping happens after the frame was created with the unclipped size. setBounds
                // then applies the clipped size.
                if (window_width > screenSize.width) {
                    window_width = screenSize.width;
                }
                if (window_height > screenSize.height) {
                    window_height = screenSize.height;
                }
                // A window 800 wide on a 1280 screen is placed at x = 640 - 400 = 240.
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
                bottom_panel_layout = new CardLayout();
                // The bottom panel uses a CardLayout, so the text panels added later as "start
                // addtext" and "start edittext" can be shown in its place.
                bottom_panel = makeButtonPanel("main_button_panel", bottom_panel_layout);
                Container p = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                topWindow.add(p, "South");
                p.add(bottom_panel);

                // todo list

                if (displayTodoList) {
                    Container p1 = new Panel(new BorderLayout());
                    Container p2 = new Panel(new BorderLayout());
                    todoList =
                        makeTextArea("todo_list", 1,
                                     "", todoListRows, todoListCols, 0);
                    p2.add(makeLabel("todo_list_title", "What we have agreed we ought to do"), "North");
                    p2.add(todoList, "South");
                    p1.add(p2, "North");
                    topWindow.add(p1, "North");
                } else if (getInt("north_border_panel","height",0) > 0) {
                    System.out.println("making top border panel");
                    topWindow.add(makeButtonPanel("north_border_panel", null),
                                  "North");
                } else if (debugm) {
                    topWindow.add(fileNameLabel, "North");
                }
            }

            if (!displayOnly) init_Buttons();

            if (objectIsDefined("caption_area")) {
                int left_gap = getInt("caption_area", "left_gap", 0);
                // The results of these calls are discarded. They are kept for the lookup itself.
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
                captionBlank = getInt("caption_area", "blank_tpime", 10);
                captionPause = getInt("caption_area", "new_caption_pause", 50);
                // Without an active_background colour, an active caption keeps the normal
                // background.
                if (captionActiveBackground == null) {
                    captionActiveBackground = captionBackground;
                }
            }

            // Text editing depends on the edit-text button having been created by init_Buttons(),
            // so this must follow it.
            enableText= compThere(m_edittext_button1);
            if (debug) {System.out.println("enable text "+enableText);}
            if (enableText) {
                // bottom_panel exists only when displayOnly is false. This relies on enableText
                // being false in display-only mode.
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

            this.mainCanvas(foreground, this.enableDrawing);

            // Drawing is possible here but no storage mode is available, so the user is warned
            // that saving will fail.
            if (this.enableDrawing &&
                !clientSide && !serverSide) {
                showMsg("Applet not signed. Will not be able to save drawing.");
            }

            int width = getInt("canvas_holder","width",m_max_canvas_width);
            int height = getInt("canvas_holder","height",100);
            int inter_button_gap = getInt("canvas_holder","inter_button_gap",100);
            if (debug)
                System.out.println("main button panel "+width+" "+height+" "+inter_button_gap);

            Container container = gdraw.this.makeButtonPanel("canvas_holder", null);
            // main_container_layout names the components placed inside the canvas holder. If it is
            // undefined, a message is printed and SizedPanelLayout receives a null arrangement.
            this.instantiateArrangement("main_container_layout", container);
            Arrangement arr = this.getArrangement("main_container_layout");
            if (arr == null) {
                System.out.println("arrangement main_container_layout not defined");
            }
            container.setLayout(new SizedPanelLayout(this, arr,
                    width,height,inter_button_gap,inter_button_gap));
            topWindow.add(container, "Center");

            ++m_photo_index;

            // The window is shown before file operations start, so the UI is visible while they
            // run.
            topWindow.setVisible(true);
            if (debug)
                System.out.println("top window set visible"+topWindow);

            initFileOps();

            restoreUserActions();


        }
    }

    private Object autoReplaySyncObject = new Object();

    /** true indicates timed (auto) replay of drawing has finished */

    public boolean replayDone() {
        // Reads the finished flag under the same lock the replay side uses, so the value is
        // current across threads.
        synchronized(autoReplaySyncObject) {
            return replayFinished;
        }
    }

    // routines for recording drawing elements

    /** add element and display in graphics area

        @param element  drawing element to add
        @param persist  if true the drawing element is saved */

    public void saveElement(DrawingElement element, boolean persist) {
        // A persisted non-step element needs a step marker before it. A fresh StepDrawingElement
        // is added first when currentStepMarkIndex is negative or no longer falls inside the
        // drawing, for example after undo has shrunk it. The recursive call can't loop, because
        // the marker is itself a StepDrawingElement.
        if (persist && !(element instanceof StepDrawingElement) &&
            (currentStepMarkIndex >= elements.size() || currentStepMarkIndex < 0)) {
            // ensure that we have a Step to mark this element
            currentStepMarkIndex = elements.size();
            saveElement(new StepDrawingElement(this,this.sequenceStepNumber,this.sequenceStepTitle), true);
        }

        // Only text elements can be recognised as already present. Every other element is always
        // appended.
        boolean alreadySaved = false;
        if (element instanceof TextDrawingElement) {
            // maxElementID tracks the highest text ID seen, so newly created text can be given an
            // ID above all existing ones.
            int id = ((TextDrawingElement)element).getID();
            if (id > maxElementID) {
                maxElementID = id;
            }

            // deactivate any other text drawing with the same ID as the one added

            for (int i=0; i < elements.numelements(); ++i) {
                // Identity comparison: re-saving the same object is detected here so it is not
                // added twice, while its own active state is left alone.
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
            m_redo_button.setEnabled(false);
        }

        // The file is written only for client-side storage. With server-side storage, persisting
        // just records the element in memory.
        if (persist && clientSide) {
            if (output != null) {
                writeElement(output, element, null);
                // Writing to a temporary file still leaves the drawing unsaved, so the unsaved
                // flag is raised just as when no output file exists yet.
                if (isTemporaryFile(output)) {
                    drawingNotSaved = true;
                }
            }
            else {
                drawingNotSaved = true;
            }
        }
    }
}
