import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.io.PrintWriter;
import java.util.Hashtable;

public class gdraw extends Applet
  implements Runnable
  {
  private static String cachedImageString = null ;
  private static String cachedImageSource = null ;
  private static Image cachedImage = null;
  private static double cachedScalefactor = 1.0;
  private static int [] cachedImagePixels = null;
  private static String cachedDrawingName = null;
  private static Drawing cachedDrawing;
  private static String cachedDrawingImage;
  private static String cachedDrawingImageSource;
  private static int cachedDrawingLeft = 0;
  private static int cachedDrawingTop = 0;
  private static int cachedDrawingWidth = 123;
  private static int cachedDrawingHeight = 123;
  public static gdraw replayButtonRequestor = null;
private Object autoReplaySyncObject = new Object();
private Object replayCoordSyncObject = new Object();

  private Pen currentPen = new StraightPen();
  private Drawing elements = new Drawing();
  
  public Label fileNameLabel;
  public Color workaroundEraseColor;

  private Hashtable colorTable = new Hashtable();	
  private boolean appletGoing = false;

  private boolean m_doing_something_else = false;

  private TextDrawingElement editedText = null;

  public int m_canvas_width = m_max_canvas_width;
  public int m_canvas_height = m_max_canvas_height;
  public int drawingLeft = 0;
  public int drawingTop = 0;
  public int drawingWidth = m_max_canvas_width;
  public int drawingHeight = m_max_canvas_height;
  public int replayDelay;

  private String m_photo_string;
public int sequenceStepNumber = 0;

/* ========================================================================= 
 * When true, the debug label is updated by setDebugLabel
 */
public boolean debugm = false;

/* ========================================================================= 
 * When true, trace output is printed
 */
public boolean debug = false;

/* ========================================================================= 
 * When true, file writes assert file permissions and report write errors
 */
boolean clientSide ;

boolean suppressCursorChanges = false;
boolean supplyCaptions = false;
boolean replayActive = false;
boolean replayFinished = false;

/* ========================================================================= 
 * Whether drawings and images may be taken from the static memory cache
 */
boolean useMemoryCache;

MultiGraphics multi_graph;
private Image user_work;
private Image original;
private Panel bottom_panel;
private CardLayout bottom_panel_layout;
private TextComponent captionArea = null;
private int captionBlank;
private int captionPause;
public String captionText = "";
private boolean newCaption = false;
private ImageCanvas m_canvas;
private Choice m_step_choice;
private Choice m_color_choice;
private Color m_color = Color.white;
private TogglingButton m_replay_button;
private TextDrawingElement currentTextDrawingElement = null;
private LassoDrawingElement m_lasso_polygon;
boolean m_fStandAlone = false;
private int runAction = -1;
boolean startWanted = false;
boolean initWanted = false;
boolean replayWanted = false;
boolean jpegUploadWanted = false;
public int runCheckCounter = 300;

/**
 * Standalone runs have no applet parameters, so the default is returned. A missing, empty or
 * negative value also gives the default; a value that is not a number is reported and the default
 * is kept.
 */
int getNonNegativeIntParameter(String parametername, int defaultValue) {
	if(isStandAlone() ) return defaultValue;
	String s = getParameter(parametername);
	int result = defaultValue;
	try {
	  if(s != null && !s.equals("") )
  		{
		  result = Integer.parseInt(s) ;
              if(result < 0) result = defaultValue;
  		}
	  }
	  catch (NumberFormatException e) {
              System.out.println("Error in parameter "+ parametername + "This parameter must be an integer number.");
		  }
	return result;
	}

  public void addToPolygon(int x, int y, int time, boolean last)
  {
    m_lasso_polygon.addPoint(x, y, time, last);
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
      runAction = 3;
      runCheckCounter = 300;
      replayButtonRequestor = null;
      }
    else if (jpegUploadWanted)
      {
      // Unlike the other actions, a jpeg upload does not reset runCheckCounter.
      runAction = 4;
      jpegUploadWanted = false;
      }
    else
      runAction = 0;
  }

  public synchronized void setNewCaption(String captionText)
  {
    this.captionText = captionText;
    newCaption = true;
  }

  private void showMsg(String message)
  {
    showMsg(message, null);
  }

  private void showMsg(String message, String title)
  {
    Frame frame = getFrame();
    ConfirmDialog dialog = new ConfirmDialog(frame, message, title, false);
    dialog.setLocation(50, 50);
    // The dialog is built every time but shown only while the applet is running.
    if (appletIsGoing())
      dialog.show();
  }

  public static void main(String[] args)
  {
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
	// Only the listed element types are written; anything else is reported on the console and
	// skipped.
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
	// With clientSide set, file permission is asserted before writing and errors are checked after
	// the flush, which forces the line out so checkError can report it.
	if(clientSide)PolicyEngine.assertPermission(PermissionID.FILEIO);
	out.println(obj);
        out.flush();
	if(clientSide)
	    if(out.checkError()) showMsg("Error Writing File");
	}
    }

  public void stopEditingTextElement()
      {
	    if (currentTextDrawingElement != null)
			{
			      // Empty text elements are dropped instead of saved.
			      if(currentTextDrawingElement.getText().length() > 0) 
				  saveElement(currentTextDrawingElement, true);
			      }
      setPenColor(m_color_choice.getSelectedItem());
      currentTextDrawingElement = null;
      editedText = null;
      }
  public void setPenColor(String s)
	  {
		  m_color = colorNamed(s);
		  // Unknown color names fall back to black.
		  if( m_color == null ) m_color = Color.black;
		  }

  /* ========================================================================= 
   * Adds a color to the colors currently used.  Multiple calls with the same name will overwrite earlier calls.
   */
  public void addColor(String name, int red, int green, int blue)
  {
    // Names are stored in lower case, so a lookup must lower-case too, or mixed-case names will
    // miss.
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
    synchronized (gdraw.class)
      {
      if (debug)
	System.out.println("drawing cache "+cachedDrawingName+" "+requestedName);

      // Only an exact name match gives a hit; a null cache name or a disabled memory cache always
      // yields null, which tells the caller to load the drawing another way.
      if ((!useMemoryCache) || cachedDrawingName == null || !cachedDrawingName.equals(requestedName))
	return null;

      m_photo_string = cachedDrawingImage;
      setImageSource(cachedDrawingImageSource);
      drawingLeft = cachedDrawingLeft;
      drawingTop = cachedDrawingTop;
      drawingWidth = cachedDrawingWidth;
      drawingHeight = cachedDrawingHeight;

      // Cached elements are rebound to this applet because the cache is static and may have been
      // filled by another instance.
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
    // Locks on the class because the cache fields are static and shared by all instances of the
    // applet.
    synchronized(gdraw.class)
      {
      boolean success = false;
      if (debug)
	System.out.println("cached [" + cachedImageString  + "] req [" + requestedName + "]");
      if (useMemoryCache && cachedImageString != null && cachedImageString.equals(requestedName))
	{
    m_photo_string = cachedImageString;
    m_canvas.m_Image = cachedImage;
    m_canvas.scalefactor = cachedScalefactor;
    m_canvas.m_Image_pixels = cachedImagePixels;
    m_canvas.imagePixelsReady = cachedImagePixels != null;
    setImageSource(cachedImageSource);
    cachedImageString = m_photo_string;
    // An image source of "none" marks a cached entry that has no loaded image.
    m_canvas.m_loaded = ! cachedImageSource.equals("none");
    success = true;
    if (debug)
	System.out.println("image set from memory cache "+cachedImageSource);
    }

    // The cache is cleared whether or not it hit, so each cached image can be taken at most once;
    // a second request for the same name fails.
    cachedImage = null;
    cachedScalefactor = 1.0;
    cachedImagePixels = null;
    cachedImageString = null;
    cachedImageSource = null;
    return success;
    }
  }


  /* ========================================================================= 
   * Sets the types of the various parameters
   * (1 string, 2 string list, 3 integer).
   */
  public void setParamTypes()
  {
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
    setParamType("font6", 1);
    setParamType("font6", 1);
    setParamType("font7_size", 3);
    setParamType("font7_size", 3);
    setParamType("font7_size", 3);
    setParamType("font8_size", 3);
    setParamType("font8_size", 3);
    setParamType("font8_size", 3);
    setParamType("font9_size", 3);
    setParamType("font9_size", 3);
    setParamType("font9_size", 3);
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

  public void setDebugLabel(String tailString, boolean head) {
	  if(!debugm)return;
	  appendToDebugPrefix(tailString, head);
	  	
  	  fileNameLabel.setText(getDebugPrefix() + restOfDebugLabel);
	}
  private String restOfDebugLabel = "";
  public void setDebugLabel(String tailString, boolean head, String restOfLabel) {
	if(!debugm)return;
	appendToDebugPrefix(tailString, head);
	
	restOfDebugLabel = restOfLabel;
	fileNameLabel.setText(getDebugPrefix() + restOfDebugLabel);
	}

  public void drawDebug(String tailString) {
	Graphics g = m_canvas.getGraphics();
	g.setColor(Color.black);
	g.fillRect(200, 0, 300, 20);
	g.setColor(Color.white);
	g.drawString(tailString, 200, 15);
	g.dispose();
}

  public void replayDrawing()
	{
		m_replay_button.setActive(true);
		noUserActions();
		System.out.println("replay starting");
		// Runs on the calling thread and blocks until the whole replay finishes.
		recreateDrawing(true, replayDelay);	
		if(compThere(captionArea)) {
			try {
				Thread.currentThread();
				Thread.sleep(captionPause);
				}
			catch (InterruptedException e) {}
			captionArea.setText("");
			}
		// The flags are changed under the lock shared with auto replay so other threads see both
		// values updated together.
		synchronized(autoReplaySyncObject)
			{
			replayActive = false;	
			replayFinished = true;
			}
	    m_replay_button.setActive(false);	
		restoreUserActions();
	}

/**
 * Replays every stored element onto blank buffers; a positive wamt makes the replay visible and
 * timed, while zero skips the pauses and the live canvas so the drawing is rebuilt at once.
 */
public void recreateDrawing(boolean hideClient, int wamt)
{

	    showOriginal(true);
    // The two buffers are cleared to the erase color first so the replay starts from an empty
    // picture.
    Graphics g = user_work.getGraphics();
    Graphics o = original.getGraphics();

	try{	
	g.setColor(workaroundEraseColor);
	g.fillRect(0, 0,m_canvas_width, m_canvas_height);
	o.setColor(workaroundEraseColor);
	o.fillRect(0, 0,m_canvas_width, m_canvas_height);	
	multi_graph.reset();
	// The live canvas is drawn on only during a timed replay.
	multi_graph.addGraphics(o, false);		if(wamt > 0)
			{
			multi_graph.addGraphics(m_canvas, true); m_canvas.repaintAndWait();
			}


	// The loop stops early as soon as the applet is no longer going, and the finally block still
	// restores the normal graphics setup.
	for(int i = 0; i < elements.numelements() && appletGoing ; ++i)
	    {
	    DrawingElement next = elements.elementAt(i) ;
	    if (next instanceof LineDrawingElement)
		{
		    ((LineDrawingElement)next).redraw(hideClient, wamt);
		    }
	    else if (next instanceof ChoiceDrawingElement) {
		 // choice 1 cuts the closest preceding lasso from the drawing
		 if(((ChoiceDrawingElement)next)
		   .getChoice() == 1)
		    {
			    // Searches backwards only as far as the nearest lasso before this choice, so each
			    // cut acts on the most recent selection and a choice with no earlier lasso does
			    // nothing.
			    for(int t = i - 1; t >= 0; t--)
				if (elements.elementAt(t) 
				    instanceof LassoDrawingElement)
	    				{
	    				((LassoDrawingElement)elements.elementAt(t)).redraw(hideClient, wamt, 4);
	    				((LassoDrawingElement)elements.elementAt(t)).cutFromDrawing(4);
					    // When hideClient is set, the canvas is repainted after each cut so the
					    // viewer sees the removed area before later elements are drawn.
					    if(hideClient)m_canvas.repaintAndWait();
				    break;
	    				}
		    }
	      }
		else if (next instanceof PauseDrawingElement)
		    	{
			    	PauseDrawingElement pause = (PauseDrawingElement)next;
			    	if(wamt > 0)
			    		{
				    		try{
							Thread.currentThread();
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
			    sequenceStepNumber = se.getStepNumber();
			    // Keeps the step selector in step with the element being replayed.
			    m_step_choice.select(Integer.toString(sequenceStepNumber));
			    captionText = se.toString();
			    }
		    else captionText = ((CaptionDrawingElement)next).getText();

		if(compThere(captionArea))
			{
	    		captionArea.setText("");
	    		try {
				    Thread.currentThread();
				    Thread.sleep(captionBlank);
				    }
			    catch (InterruptedException ee) {}
			captionArea.setText(captionText);
	    		try {
				    Thread.currentThread();
				    Thread.sleep(captionPause);
				    }
			    catch (InterruptedException ee) {}

			}
		else if(supplyCaptions && wamt > 0)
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
	    // The cleanup runs even after an exception, so the canvas, the user work image and the
	    // original image are always added back to the multi-graphics target for further drawing.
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
    if (!suppressCursorChanges)
      super.setCursor(cursor);
  }


}
