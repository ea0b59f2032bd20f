import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;

public class gdraw extends Applet implements Runnable {

  private String priorDrawingName=null; // used with incremental output
  private int priorDrawingSize=0;
  private int replayStartDelay=0; // initial delay before starting replay of drawing

  public DrawingFile input;
  private DrawingFile output;
  private DrawingFile reqInput=null;
  private Drawing elements = new Drawing();
  private boolean drawingNotSaved = false;
  private boolean appletGoing = false;
  private TextDrawingElement selectedText=null;
  private TextDrawingElement editedText=null;
  public boolean inputDrawingBoundsSet = false;
  private String m_photo_string;

  boolean displayTodoList;
  boolean sendJpeg;
  boolean emailing;
  boolean ccWanted;
  String fromName;
  String fromEmail;
  TextArea todoList;
  String updateURL;
  String jpegURL = "";
  
  public boolean debug = false;
  boolean serverSide, clientSide;   // True if applet executed on server / client
  // shift loaded elements so that the drawing bounds start at (0,0)
  public boolean adjustToBounds = false;

  Thread replayThread=null;   // non-null when there is a replay thread
  boolean doIncrementalOutput;
  MultiGraphics multi_graph;
  private Image user_work; // Off-screen image (or through MultiGraphics) for user work
  private Image original;      // off-screen image (or through MultiGraphics) for the original

  public String captionText="";
  private ImageCanvas m_canvas;     // used to display work being created
  private Choice m_color_choice;    // used to choose pen colors

  private boolean m_choosing_text = false;   // are we in the process of choosing text?
  private TextDrawingElement currentTextDrawingElement=null;    // TextDrawingElement currently being handled
  private int runAction=-1;       // what action the applet should take next

  boolean initWanted=false, replayWanted=false;  // true if that action has been requested


  private String headerLine="Drawing  sketchserver.example drawing program test, format version 0.2";
  private String headerLineStartsWith="Drawing  sketchserver.example drawing program test";

  public void run() {
    if (debug) System.out.println("<<<<< GDRAW RUN "+Thread.currentThread());

    int runAction;
    // Each pass takes the next requested action; a result of zero or less ends the thread, and
    // setRunAction is called after every action.
    while ((runAction = getRunAction()) > 0) {
      if (runAction==1) doInit();
      else if (runAction==2) doStart();
      else if (runAction==3) {
         // replayThread is non-null only while a replay is running, so other code can tell whether
         // a replay is in progress.
         replayThread = Thread.currentThread();
         // cause a delay before the drawing starts
         try { Thread.currentThread().sleep(replayStartDelay); } catch (Exception e) { };
         replayDrawing();
         replayThread = null;
      } else if (runAction==4) internalRequestJpegUpload();
      else if (runAction==5) {  // stall
          // Action 5 only waits two seconds before the next action is looked up.
          try { Thread.currentThread().sleep(2000); } catch (Exception e) { };
     } 
      setRunAction();
    }
    if (debug) System.out.println(">>>>GDRAW RUN DONE "+Thread.currentThread());
  }


  public void init() {
        setInitWanted();
  }


  private int m_photo_index;

  // re-initialize to standard empty drawing size
  private void re_init()
  {
    m_photo_index=0;
    
    elements.setSize(0);
    priorDrawingName=null;
    priorDrawingSize=0;

    drawingNotSaved = false;

    // set the value of the pen, etc. based on the current color selected
    setPenColor(m_color_choice.getSelectedItem());   
    
      Runtime    currentRuntime;
     currentRuntime      = Runtime.getRuntime();
     // The memory figures printed next are read after a collection, so they show what the cleared
     // drawing still holds.
     currentRuntime.gc();
     System.out.println ("re_init Total memory "+currentRuntime.totalMemory()+ " Free memory " + currentRuntime.freeMemory());

  }

  // makes the given file the current input if it can be opened
  private boolean setInput(DrawingFile input) {
      // this.input changes only when the file opens, so a failed open leaves the previous input in
      // place.
      if (input.openForInput()) {
          this.input = input;
          return true;
      }
      return false;
  }

  /**
   * The message is not used; closing is skipped when no output is open, and output is always left
   * null.
   */
  private void closeOutput(String s) {
      if (output != null) output.closeOutput();
      output = null;
  }

  // returns null when no text is configured for the button
  public Button makeButton(String s) {
      String text = getString(s, "text", null);
      if (text == null) return null;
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
      // An alignment value other than center or right, or no value at all, gives left alignment.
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

    int graphics_width = 0;
    int graphics_height = 0;
    boolean retVal = false;

    String line="";

    boolean doGraphics = false;

     int readMode=1;

    // if drawing elements will be executed on the server then
    // open the input file while executing as applet in the server's domain
        if (clientSide) PolicyEngine.assertPermission(PermissionID.FILEIO);

     BufferedReader strIn = input.getReader();

    try {

       line = strIn.readLine();
       if (line==null || !line.equals(headerLine)) {
          if (line==null) System.out.println("empty input file");
          else System.out.println("bad first line in input file");
          if (line!=null && line.startsWith(headerLineStartsWith))
                   showMsg("The drawing file you are trying to read is an old version",
                   "The current version of the program does not know how to read it");
           input.closeInput();
          return false;
       }
      // Any open output is closed before loading, so a half-written upload cannot mix with the
      // newly loaded drawing.
      closeOutput("Loading file "+input);
      
     setHaveSomethingToWorkOn(false);
     setReadyToWork(false);
     
       // read the image specification line
        line = strIn.readLine(); 

        if (line==null)
        {
           graphics_width = 0;
           graphics_height = 0;
           System.out.println("Input file contains only the header line");
           setImageSource("none");
           m_photo_string = null;
        }

         // A single header line leaves line null here, so this startsWith throws; the catch below
         // then marks the load as failed.
         if (line.startsWith("Photo here "))
         {
            System.out.println("HERE.............");
            setImageSource("here");
            retVal = true;
            // 11 is the length of "Photo here ", so the rest of the line is the photo text; "Photo
            // file " is also 11 and "Photo url " is 10.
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
           System.out.println("Valid image specification not found in input file at line:");
           System.out.println(line);
           setImageSource("none");
           m_photo_string = null;
         }

     // clear drawing - okay to do several times
     re_init();

     if (doGraphics)
         multi_graph.reset();   // reset the drawing - fast

      int boundsX=0, boundsY=0;   // place elements should be relative to this position

      setDrawingBounds(0,0,-1,-1);  // initially unknown

        
      // retVal stays false when the image line was not recognised, so no elements are read at all
      // and the load reports failure.
      while (retVal && (line = strIn.readLine()) != null)
        {
            StringTokenizer parse   = new StringTokenizer (line);
            // A blank line has no tokens and nextToken throws, which ends the load as a failure;
            // nextToken never returns null, so the null test never matches.
            String whatItIs  = parse.nextToken ();

            if (whatItIs==null || whatItIs.equalsIgnoreCase("Comment")) {  // skip these lines
            } else if (whatItIs.equalsIgnoreCase("Bounds")) {
              System.out.println("Bounds "+line);
             int drawingLeft = Integer.parseInt(parse.nextToken());
                int drawingTop = Integer.parseInt(parse.nextToken());
                int drawingWidth = Integer.parseInt(parse.nextToken());
                int drawingHeight = Integer.parseInt(parse.nextToken());
                
                // With adjustToBounds the drawing is moved so its top-left is (0,0); e.g. Bounds
                // 40 30 200 100 gives bounds (0,0,200,100) and each element is shifted by
                // (-40,-30).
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
                if (ch.getChoice()==1 && doGraphics) { // try to find last valid lasso
                   // The Choice was already appended by saveElement, so the search starts one
                   // below the last index.
                   int n = elements.numelements()-2;   // skip the choice just saved
                    while (n>=0 && !(elements.elementAt(n) instanceof LassoDrawingElement)) n--;    // find last lasso
                    // A choice of 1 cuts the most recent lasso; if no lasso precedes the choice
                    // nothing happens.
                    if (n>=0) ((LassoDrawingElement)elements.elementAt(n)).cutFromDrawing(4);
                }
            } else retVal=false;
          }  // end of load while loop

    } catch (Exception e) {
        e.printStackTrace();
        retVal = false;
    }     

  // This runs after a failed load as well, so the canvas always reflects whatever elements were
  // read.
  setupImages();

  setHaveSomethingToWorkOn(true);
  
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

  // Incremental output later sends only elements past priorDrawingSize, so these are recorded only
  // after a complete load.
  if (retVal) {
            priorDrawingName = input.toString ();
            priorDrawingSize = elements.numelements();
  } else {
        System.out.println("Error reading file. Last input line:");
        System.out.println(line);
        showMsg("Error in data in input file "+input,"Last input line: "+line);
  }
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



  public String  reallyDoSendBackDrawing() // sends back result to the server or direct to the user
    {     
          String ret = "";
          
          
                noUserActions();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

             showStatus ("Uploading drawing");
             
            if (! serverSide) {
            
                // Outside the server no upload happens; the output file name is returned and the
                // finally block still restores user actions.
                return getOutputFilename();
            
                } // done now
            try {
                 PrintWriter strOut = null;

                
                OutputStream strJpegOut=null;
            
            if (currentTextDrawingElement != null && currentTextDrawingElement.getText().length()>0) 
                saveElement (currentTextDrawingElement, true);  // make sure get text from user

            if (debug) System.out.println("send back drawing called");


                  JpegEncoder JpgObj=null;

                  try {
                     URL url = new URL(getDocumentBase(),updateURL);
                      // Only http is accepted, since the upload goes to a web server; any other
                      // scheme ends with an empty result.
                      if (!url.getProtocol().equals("http")) 
                      {
                            System.out.println("url does not specify http protocol:"+updateURL); 
                            return "";
                      }
                   } catch (Exception e2) {
                        System.out.println("url appears to be malformed:"+updateURL); 
                         return "";
                   }
                
                output = new DrawingFile(this,getDocumentBase(),updateURL);
                if (!output.openForOutput(false)) {
                        System.out.println("cannot perform update - failed to open output"); 
                return "";
                }
        
               if (output.isLocalFile()) {
                        System.out.println("do not know how to perform update to a local file"); 
                return "";
                }

             strJpegOut = output.getOutputStream();  // might be needed for Jpeg
             strOut = output.getWriter();
         
             boolean priorSent = false;
         // With incremental output and a drawing that was loaded, the prior name and size are sent
         // first, so the server can add only the new elements.
         if (doIncrementalOutput && priorDrawingSize>0)   // is there anything to send back
         {
             if (debug) System.out.println("doing incremental output. Prior: "+priorDrawingName);
            output.setOutputType("prior",null,null);
            strOut.print ("hi there "+priorDrawingSize+" "+priorDrawingName);
            strOut.print("\r\n");
            priorSent = true;
         }
             
             
                // Only this failure returns null; all other failures return an empty string.
                if (strOut == null) {
                        System.out.println("Failed to open output for update"); 
                        return null;
                }

            // send the to-do list and mail headers to the server
             if (displayTodoList) {
                 output.setOutputType("todo_list",null,null);
                 if (debug) System.out.println("sending todo list");
                    strOut.print(todoList.getText()); 
                    strOut.print("\r\n");
             }
                
             if (emailing) {
                 output.setOutputType("emailheaders",null,null);
                if (debug) System.out.println("sending email headers "+fromName+" "+fromEmail+ccWanted);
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
                    
                    output.setOutputType("drawingjpeg",localJpegName,"image/jpeg");                   

                    // The writer is flushed before raw JPEG bytes go to the same stream, so
                    // buffered text cannot land in the middle of the image.
                    strOut.flush();
                    System.out.println("sending jpeg");
                
                    // The canvas is fully painted before encoding, so the JPEG shows the current
                    // drawing.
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
                
                 output.setOutputType("drawing",null,null);
                 outputDrawing (output, priorSent, null);
                 strOut.print("\r\n");
               
                  ret = output.suspendOutput();
                
                  if (debug) System.out.println("Update result: ["+ret+"]");
                
                if (ret == null) {
                          jpegURL = "";
                          ret = "";
                } else {
                          setDrawingMemoryCache(ret);       // cache it in memory
                          reqInput = new DrawingFile(this,getDocumentBase(),ret);
                          // A reply ending in gdraw has those 5 characters replaced by jpg, e.g.
                          // "a/b.gdraw" gives "a/b.jpg".
                          if (ret.endsWith("gdraw"))   jpegURL=ret.substring(0,ret.length()-5)+"jpg";
                          else jpegURL = "";
                        }
                 return ret;
             
            } catch (Exception e) {
                System.out.println("Exception while trying to send back drawing");
                e.printStackTrace();
                jpegURL = "";
                return "";
            } finally {
                // User actions and the cursor are restored on every path, including early returns
                // and exceptions.
                restoreUserActions();
                showStatus("Finished uploading drawing");
            }
        }

}
