import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.wfc.app.SystemInformation;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextComponent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.OutputStream;
import java.io.StreamTokenizer;

/**
 * Applet that edits a drawing over an image, saving it to a file or server, exporting a JPEG and
 * replaying the drawing; it keeps state across stop/start so a restart can reopen the same
 * drawing.
 */
public class gdraw extends Applet implements Runnable {
    private static String drawingMemoryCacheID = ""; // ID of drawing to be taken from memory cache

    private int priorDrawingSize = 0;
    boolean autoReplayStartReady = false, autoReplayPictureReady = false;
    private int replayStartDelay = 0; // when non-zero, delay replay by this amount
    private Object autoReplaySyncObject = new Object();
    boolean doDoubleBuffering = true;
    private DrawingFile output;
    private String reqInputString = "", m_photo_string;
    private DrawingFile reqInput = null;
    private String reqImage = null;
    private String reqImageSource = null;
    private Drawing elements =
            new Drawing();  // the master copy of the drawing
    private boolean drawingNotSaved =
            false; // true when user has made a change to the drawing and it hasn't been saved
    private int maxElementID =
            0;          // highest element ID in drawing; last assigned ID
    private boolean appletGoing = false;
    private DrawingFile stoppedOutput = null;
    private TextDrawingElement
            selectedText = null,        // element that is selected for moving
            editedText = null,          // element being edited (if there is one)
            movingText = null;          // element (if any) that is being moved
    public int m_max_canvas_width = 500;
    public int m_max_canvas_height = 300;
    Image original_image,user_work_image;
    int jpegQuality = 70;
    String jpegURL = ""; 
    String tempFilePath;  // filepath for temporary drawings from specs
    public boolean debug = false;
    boolean
            serverSide,                 // true if reading drawing from server (we're not saving it locally)
            clientSide,                 // true if we're not saving drawing on server
            wantReplay = false,         // true when replay is to be started, as soon as image is displayed
            replayActive = false,       // true when replay is underway
            useMemoryCache;             // true to force fetching of drawing and image from memory cache
    MultiGraphics multi_graph;
    private boolean current_is_original = false;
    private TextComponent captionArea = null;
    private boolean newCaption = false;
    private ImageCanvas m_canvas;
    private boolean m_choosing_text = false;
    private TogglingButton m_redo_button;
    private TextDrawingElement currentTextDrawingElement = null;
    int paramtoktype;
    StreamTokenizer paramsto;
    public boolean useWorkaround;
    
    
    
    /**
     * asks the user for an output file for the drawing, repeating until
     * a file is opened, the user gives up, or the applet stops
     */
    private void promptForSave(int numTry) {
            
	    Object obj = null;
	    String msg = null, choice1 = null, checkBoxMsg = null;
	    int result;
	    boolean hasOldOutput = true;
	    boolean hasCheckBox = true;

	    PolicyEngine.assertPermission(PermissionID.UI);
	    PolicyEngine.assertPermission(PermissionID.FILEIO);

	    // Each pass shows the prompt for numTry and turns the user's choice into the next numTry;
	    // 6 means done, 5 means the chosen file failed to open, and the loop also ends when the
	    // applet stops.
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

		// 7 gets the same "No file selected" prompt as 4; a null msg leaves the dialog without a
		// second line.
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
		    // "Keep current output file" is offered only when an earlier output is still being
		    // written, so refusing another file can fall back to it.
		    hasOldOutput = (output != null && output.outputIsGoing());
		    break;

		default: // case 0 applies here
                    obj = "Choose output file";
                    msg = null;
                    choice1 = "Choose an output file";
                    hasOldOutput = true;
                    break;
		}

              // With no old output the second choice is "Do not save drawing", which closes any
              // output in case 2.
              String choice2 = (hasOldOutput?"Keep current output file":"Do not save drawing");
			
              if(obj != null)	{
                    ConfirmDialog prompt = new ConfirmDialog(this.getFrame(), (String) obj, msg, "Choose Output File",  choice1, choice2);
        
                    showDialog(prompt);
		    result = prompt.getChoice();  
              } else
                    result = 1;
		    
                switch(result){	
                case 1:
                    File fl = getFileName(FileDialog.SAVE, "gdraw");
                    if(fl == null){
                        // A cancelled file dialog ends the loop without closing the output, unlike
                        // choosing choice 2.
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
     * Same prompt loop as promptForSave, for a JPEG file; "Cancel" or a cancelled dialog ends it,
     * and a failed write prompts again with the case 5 message.
     */
    private void promptForJpegSave(int numTry) {
	    Object obj = null;
	    String msg = null, choice1 = null, checkBoxMsg = null;
	    int result;
	    boolean hasOldOutput = true;
	    boolean hasCheckBox = true;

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
                    ConfirmDialog prompt = new ConfirmDialog(this.getFrame(), (String) obj, msg, "Choose Jpeg Output File",  choice1, choice2);
        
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


    public ImageCanvas mainCanvas(Color backColor, boolean alignRight) {

	    // The canvas is sized to the maximum drawing size before init(), and MultiGraphics is
	    // created only after init().
	    m_canvas = new ImageCanvas(this, backColor, doDoubleBuffering, alignRight);
            setComponentOfObject("main_canvas", m_canvas);
	    m_canvas.setSize(m_max_canvas_width, m_max_canvas_height);

	    if(debug)
                System.out.println("creating main canvas " + m_max_canvas_width + " " + m_max_canvas_height);
	    
	    m_canvas.init();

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
	String newText = comp.getText();
	// currentTextDrawingElement must be set before this is called; the old text is read before
	// setText so the two can be compared.
	String currentText = currentTextDrawingElement.getText();

	currentTextDrawingElement.setText(newText);
	
	// Text that only grew at its end is drawn over the old text in place; any other change is
	// redrawn in full so no old glyphs are left.
	if(newText.startsWith(currentText)){
	    // text was only extended at the end: redraw just this element
	    Graphics g = m_canvas.getGraphics();
	    currentTextDrawingElement.drawText(g, movingText == currentTextDrawingElement, editedText == currentTextDrawingElement);
	    currentTextDrawingElement.drawOutline(g, m_choosing_text, selectedText, editedText, false);
	}
	else{
	    // text changed elsewhere: redraw entire drawing
	    repaintMainCanvas();
	}
    }	

    /**
     * Synchronized so that reading and clearing the flag is one step and a new caption is reported
     * once.
     */
    public synchronized boolean checkForNewCaption(){
	if(newCaption){
	    newCaption = false;
	    return true;
	}
	else
	    return false;
    }



    /**
     * Fades the caption's colours from their current values to the targets in the given number of
     * steps, blocking the caller for about steps*msPerStep ms. steps must be positive.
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

	double pi = 3.14159;

	int i;

	// move both colors toward their targets along a sine curve
	for(i = 1; i <= steps; i++){
	    // The fraction sin(pi/2*i/steps) rises from near 0 to 1, fast at first and slow at the
	    // end; for steps=4 it is about 0.38, 0.71, 0.92, 1.0. Each channel moves that fraction of
	    // its distance to the target.
	    captionArea.setBackground(new Color(backRed + (int)((targetBackRed - backRed)*Math.sin(pi/2*i/steps)),
					    backGreen + (int)((targetBackGreen - backGreen)*Math.sin(pi/2*i/steps)),
					    backBlue + (int)((targetBackBlue - backBlue)*Math.sin(pi/2*i/steps))));
					    
	    captionArea.setForeground(new Color(foreRed + (int)((targetForeRed - foreRed)*Math.sin(pi/2*i/steps)),
					    foreGreen + (int)((targetForeGreen - foreGreen)*Math.sin(pi/2*i/steps)),
					    foreBlue + (int)((targetForeBlue - foreBlue)*Math.sin(pi/2*i/steps))));
					    
	    try{
		Thread.currentThread();
		// An interrupted sleep only cuts that step short; the fade goes on.
		Thread.sleep(msPerStep);
	    }catch(Exception e){}
	}
	

    }


    public void getNextParamToken(){
	try{
        // Errors are only printed, so paramtoktype keeps its previous value on failure.
        paramtoktype = paramsto.nextToken();
	} catch(Exception e) { e.printStackTrace();}
    }



	public void setComponentColors(String component, Component whichComponent){
	    // A colour not given for this component leaves that colour of the component as it is.
	    Color fore = colorNamed(getString(component,"foreground", null));
	    Color back = colorNamed(getString(component,"background", null));


	    if(fore != null)
		whichComponent.setForeground(fore);
	    if(back != null)
		whichComponent.setBackground(back);		
	}

    private boolean saveJpeg(DrawingFile output){

        // The canvas is repainted and waited for first so the back buffer or grabbed image holds
        // the whole drawing before encoding.
        m_canvas.repaintAndWait();

        boolean success = output.openForOutput(false);
        
        if(success){
	    OutputStream out = output.getOutputStream();
	    
	    JpegEncoder enc = getJpeg(out);
	    
	    enc.StartCompress();
	    
	    // A null DrawingFile with an encoder sends the whole drawing to the JPEG; outputDrawing
	    // only marks the drawing as saved when enc is null.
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
        // The workaround grabs the drawing image and fills fully transparent pixels from the
        // background image pixels instead of encoding the canvas back buffer; it needs the
        // background loaded and m_Image_pixels to hold width*height pixels.
        if(useWorkaround && m_canvas.m_loaded){
            int width = m_canvas.m_Image.getWidth(null);
            int height = m_canvas.m_Image.getHeight(null);
            // Width and height come from the background image, so the grabbed image is cut or
            // padded to that size.
            int[] pixels = new int[width*height];
            Image image = current_is_original?original_image:user_work_image;
            PixelGrabber pg = new PixelGrabber(image, 0, 0,
                                           width, height,
                                           pixels, 0, width);
            final int alpha_mask = 0xff000000;

            try{
                // If grabbing is interrupted, the pixels not yet grabbed stay 0, which is fully
                // transparent, so they take the background pixels.
                pg.grabPixels();
            }catch(InterruptedException e){
                System.out.println("jpeg pixel grabbing interrupted");
                e.printStackTrace();
            }

            // fully transparent pixels take the background image's pixel
            for(int i = 0; i < width*height; i++){
                if((pixels[i]&alpha_mask)==0)
                    pixels[i] = m_canvas.m_Image_pixels[i];
                else
                    pixels[i] = pixels[i];
            }


            
            return new JpegEncoder(pixels, width, height, jpegQuality, out);
        }
        else
            return new JpegEncoder(m_canvas.getBackBuffer(), jpegQuality, out);
    }



	public String[][] getParameterInfo(){
	    String[][] pinfox = {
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

		return pinfox;
	}



 /**
  * Elements past numelements() are the undone ones kept for redo; dropping them leaves nothing to
  * redo, so the redo button is turned off.
  */
 public void truncateDrawing(){
       // drop the elements beyond the current end of the drawing (the redo history)
       elements.setSize(elements.numelements());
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
	        // Only elements added since priorDrawingSize are appended; priorDrawingSize must match
	        // what the file already holds, or elements are written twice or lost.
	        for(int i = priorDrawingSize; i < elements.numelements(); i++){
		    Object el = elements.elementAt(i);

		    writeElement(output, el, enc);

		    if(debug)
			System.out.println("wrote " + i);
		}
	        // Writing to a temporary file does not count as saving, so drawingNotSaved stays set
	        // and a later save prompt still comes.
	        if(!isTemporaryFile(output))
		    drawingNotSaved = false;

		return;
	    }


	    // A full write sets up the output from the start and then writes every element.
	    setupOutputFile(output, enc);
	    
	    for (int i = 0; i < elements.numelements(); i++) {
		 
		Object el = elements.elementAt(i);

		writeElement(output, el, enc);

	    }

	    if ((enc == null)&&!isTemporaryFile(output)) 
		drawingNotSaved = false;

	}
	
    	
    
    
    public void startFileOps() {
        boolean  success = false;
	    // if get another start before stop, ignore
	    if(!haveSomethingToWorkOn()){
                // A reopen prefers the DrawingFile saved by stopFileOps, then an input string; if
                // neither opens, a new drawing is started on the remembered image.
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
            setImageMemoryCache();
            // Nothing is remembered for a server-side drawing; otherwise the local file or a
            // memory-cache ID is stored so startFileOps can reopen the same drawing.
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

                // An output still open at stop is kept in stoppedOutput before closeOutput closes
                // it.
                if(output != null && output.isOpenForOutput()){
                    stoppedOutput = output;
                }
                else
                    stoppedOutput = null;
                closeOutput("");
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
            // IDs start at 1 and rise by one, so maxElementID always equals the last ID given out.
            maxElementID++;
            return maxElementID;
	    }
	
	
	
	public void maybeStartAutoReplay(boolean pictureSet, boolean startReady){
	    // Replay starts only after both the picture and the start signal have come, possibly from
	    // different threads; the lock makes setting the flags and testing them one step.
	    synchronized(autoReplaySyncObject){
		if (pictureSet) 
		    autoReplayPictureReady = true;
		if (startReady) 
		    autoReplayStartReady = true;

		System.out.println("maybe replay " + autoReplayPictureReady + autoReplayStartReady +wantReplay);
		if (autoReplayPictureReady && autoReplayStartReady && wantReplay
		    && !replayActive) {
                    // Clearing wantReplay and setting replayActive makes sure one request starts
                    // one replay.
                    wantReplay = false;
                    replayActive = true;
                    replayStartDelay = 500;
                    setReplayWanted();
		}
	    }
	}
	
	
	
	public pvPair searchForValue(specVector v, String propertyname){
	    int numElements = v.size();
	    int i = 0;

	    // Property names are compared ignoring case; the first match wins, and null means no
	    // match.
	    while(i < numElements){
		if(propertyname.equalsIgnoreCase(((pvPair)(v.elementAt(i))).getProperty()))
                    return (pvPair)(v.elementAt(i));
		i++;
	    }

	    return null;
	}
	
	
        
	public void checkIfDrawingSaved(){

	    if(drawingNotSaved)
		promptForSave(2);
	}
	


        private DrawingFile getTemporaryFile(){
            if(debug) System.out.println("Getting temporary file");

            PolicyEngine.assertPermission(PermissionID.FILEIO);
            // Locations are tried in order: the special folder path, then /usr/tmp, then
            // tempFilePath; each is used only if the ones before it gave no file.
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


	    if(f == null){
            
		showMsg("Unable to create temporary file to save drawing in", "Drawing not being saved");
		return null;
	    }
	    else{
		// Marked temporary so writes to it do not clear drawingNotSaved.
		f.setTemporaryFile();
		return f;
	    }
	}
		
    }
