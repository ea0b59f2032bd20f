import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

final class TextDrawingElement extends DrawingElement
{
  /// Parent applet
  private gdraw app;

  /// Drawing color
  private Color color;

  /// Name of the color
  private String colorName;

  /// Textual text, 1 line per StringBuffer
  private Vector textLines=new Vector();

  /// The complete text string including newlines
  private StringBuffer fullText;

  /// x-position
  private int locx;
  /// y-position
  private int locy;

  /// Flag insuring if the text can be shown while being composed
  private boolean show_while_drawing;

  /// cursor presence flag
  private boolean cursorPresent;
  /// width of text box
  private int textWidth;
  /// height of text box
  private int textHeight;
  
  /// limits of outline box
  private int xmin, xmax, ymin, ymax;
  
  /// identifier
  private int id;
  
  /// false once the text has been deleted
  private boolean active;
  
  /// text font size
  private int fontSize;
  
  /// text font style
  private int fontStyle;
  
  /// the font
  private String fontName;
  
  /// color used when the text is being moved
  Color motionColor=Color.cyan;

  /**
   * With erase set, the text is drawn in XOR mode, so drawing it twice at the same place restores
   * the background; the paint mode is restored at the end.
   */
  public void drawText(Graphics g, boolean erase, boolean moving)
  {
    int i, j, drop;
    String temp;
    StringBuffer text;
    
    // A deactivated text is neither drawn nor outlined, and hits() rejects it, so it stays in the
    // list but can no longer be picked.
    if (!active) return;
    
    // allocate a font
    g.setFont(new Font (fontName,fontStyle,fontSize));

    // prepare graphics for drawing or for erasure
    if (erase) 
      {g.setColor(Color.black); g.setXORMode(Color.white);}
    else
      { g.setColor(color); }
    
    // find character width and height
    FontMetrics fm=g.getFontMetrics();
    // Line spacing comes from the font height, so line i is drawn at locy+i*drop.
    drop=fm.getHeight();
    
    // split the text into textual lines
    splitText();
    
    // store the textBox dimensions
    textWidth=0;

    // draw strings X1,Y1, X2,Y2 ...
    for(i=0;i<textLines.size();i++)
      {
        // splitText always yields at least one line, so an empty text still produces one empty
        // line and a height of one line.
        text=(StringBuffer)textLines.elementAt(i);
        temp=text.toString();
        g.drawString(temp,locx,locy+i*drop);
        
        j=fm.stringWidth(temp);
        if(j>textWidth) textWidth=j;
      }
      
    // textWidth and textHeight are only refreshed here, so drawOutline and hits work from the size
    // of the last drawn frame; outlining before the first draw uses zero sizes.
    textHeight=textLines.size()*drop;
          
    g.setPaintMode();

  }

  public void setText(String s) { fullText=new StringBuffer(s); }
  public String getText() { return(fullText.toString()); };
  public void setLocation(int x,int y) { locx=x; locy=y; }
  public int getID() { return(id); }  
  public void moveLocation(int dx,int dy)
  { locx=locx+dx; locy=locy+dy; }

  public void drawOutline(Graphics g, boolean mode, TextDrawingElement move_text,
    TextDrawingElement active_text,boolean erase)
  {
    int height, boxHeight, drop, width, deltax, deltay,h;
    int thick=1;
    
    // if this text has been deleted, omit drawing its outline
    if (!active) return;

    // if the outline is drawn in the empty mode or if it is not moved element
    // return
    if (!mode && this!=active_text) return;
    
    // Set client font
    g.setFont(new Font (fontName,fontStyle,fontSize));


    // find character width and height
    FontMetrics fm=g.getFontMetrics();

    height=fm.getHeight(); 
    drop=fm.getMaxDescent();
    width=fm.charWidth('X');
    
    // adjust to found metrics
    boxHeight=(textHeight>height)?textHeight:height;
    width=(textWidth>width)?textWidth:width;
    
    deltax=2; deltay=2;
    // The box is padded by 2 pixels on each side and never narrower than one 'X'; e.g. locx=100,
    // width=40 gives xmin=98, xmax=142.
    xmin=locx-deltax; xmax=xmin+width+2*deltax;
    // locy is the text baseline, so the box starts one font height above it and extends by the
    // maximum descent below the last line.
    ymin=locy-height-deltay; ymax=ymin+boxHeight+drop+2*deltay;
    
    g.setColor(Color.cyan);
    
    // if the text is active element, draw 'open corner' markers
    if (this!=active_text){
      // This branch is for every text except the active one, so the later equality test always
      // picks gray.
      g.drawRect(xmin, ymin, xmax-xmin, ymax-ymin);
      
       if(erase)
       {
         g.setColor(motionColor);
         
         g.drawLine(xmin-1,ymin-1,xmin-1,ymax);
         g.drawLine(xmin-1,ymin-1,xmax,ymin-1); 
         // use thread sleep to make 'rubber band' effect smooth
             try {
                   // The 50 ms pause blocks the calling thread, which is the drawing thread, on
                   // every outline drawn with erase set.
                   Thread.sleep(50);
                 }
             catch(InterruptedException e) {}    
       }
      
      if (this==active_text)
        g.setColor(Color.cyan);
        else
        g.setColor(Color.gray);

        
      g.drawLine(xmin-1,ymin-1,xmin-1,ymax);
      g.drawLine(xmin-1,ymin-1,xmax,ymin-1);
      return;
    }
    // Step length of the dashed corner markers, in pixels.
    h=3;
  
    // vertical left up outer marker
    g.drawLine(xmin,      ymin,    xmin,      ymax);
    g.drawLine(xmin,      ymin,    xmax,      ymin);
        
    // vertical left lower outer marker
    g.drawLine(xmin,      ymax+h,    xmin,      ymax+2*h);
    g.drawLine(xmin,      ymax+3*h,    xmin,      ymax+4*h);
    g.drawLine(xmin,      ymax+5*h,   xmin,      ymax+6*h);
    
    // horizontal upper right outer marker
    g.drawLine(xmax+h,    ymin,     xmax+2*h,   ymin);
    g.drawLine(xmax+3*h,  ymin,     xmax+4*h,   ymin);
    g.drawLine(xmax+5*h,  ymin,     xmax+6*h,   ymin);

    // a moved element is drawn twice, first in blue, then in cyan
    if(erase)
      {
        g.setColor(Color.blue);
        // With erase set, the markers are drawn twice: once in blue, then, after the pause, in
        // cyan.
        thick=2;
      }

    for(int k=0;k<thick;k++)
      {
        // markers one pixel outside
        g.drawLine(xmin-1,      ymin-1,    xmin-1,      ymax);
        g.drawLine(xmin-1,      ymin-1,    xmax,        ymin-1);
        g.drawLine(xmin-1,      ymax+h,    xmin-1,      ymax+2*h);
        g.drawLine(xmin-1,      ymax+3*h,  xmin-1,      ymax+4*h);
        g.drawLine(xmin-1,      ymax+5*h,  xmin-1,      ymax+6*h);
        g.drawLine(xmax+h,      ymin-1,    xmax+2*h,    ymin-1);
        g.drawLine(xmax+3*h,    ymin-1,    xmax+4*h,    ymin-1);
        g.drawLine(xmax+5*h,    ymin-1,    xmax+6*h,    ymin-1);

        // markers two pixels outside
        g.drawLine(xmin-2,      ymin-2,    xmin-2,      ymax);
        g.drawLine(xmin-2,      ymin-2,    xmax,        ymin-2);
        g.drawLine(xmin-2,      ymax+h,    xmin-2,      ymax+2*h);
        g.drawLine(xmin-2,      ymax+3*h,  xmin-2,      ymax+4*h);
        g.drawLine(xmin-2,      ymax+5*h,  xmin-2,      ymax+6*h);
        g.drawLine(xmax+h,      ymin-2,    xmax+2*h,    ymin-2);
        g.drawLine(xmax+3*h,    ymin-2,    xmax+4*h,    ymin-2);
        g.drawLine(xmax+5*h,    ymin-2,    xmax+6*h,    ymin-2);

        if(k+1<thick)
          {
            // use thread sleep to make 'rubber band' effect smooth
            try {
                  Thread.sleep(50);
                }
            catch(InterruptedException e) {}

            // restore cyan color
            g.setColor(Color.cyan);
          }
      }
    
  }
  
  /**
   * Produces one line, "Text id x y size style color text"; the constructor that takes a
   * StringTokenizer reads it back in the same order.
   */
  public String toString()
  {
    StringBuffer temp= new StringBuffer("Text ");
    temp.append(id);
    temp.append(" ");
    temp.append(locx);
    temp.append(" ");
    temp.append(locy);
    temp.append(" ");
    temp.append(fontSize);
    temp.append(" ");
    temp.append(getFontStyle());
    temp.append(" ");
    // Spaces in the color name become underscores so the name stays a single token; the reading
    // constructor turns them back.
    temp.append(colorName.replace(' ','_'));
    temp.append(" ");
    // Backslashes are doubled and newlines become \n so the whole text fits on one line and can be
    // decoded unambiguously.
    for(int i=0;i<fullText.length();i++)
      if(fullText.charAt(i)=='\\') temp.append("\\\\");
      else if(fullText.charAt(i)=='\n') temp.append("\\n");
      else temp.append(fullText.charAt(i));
    return(temp.toString());
  }

  public void setApplet(gdraw applet) { this.app=applet; }
  
  /// Constructor - from already represented element
  public TextDrawingElement(gdraw applet, StringTokenizer tk,int x0,int y0) throws NoSuchElementException,NumberFormatException
    {
      // init fields
      active=true;
      fontName="Courier";
      
      app=applet;
      // read parameters and spit out when happens
      id=Integer.parseInt(tk.nextToken());
      // The stored coordinates are shifted by the given origin x0,y0.
      locx=Integer.parseInt(tk.nextToken())-x0;
      locy=Integer.parseInt(tk.nextToken())-y0;
      fontSize=Integer.parseInt(tk.nextToken());
      setFontStyle(tk.nextToken());
      setColor(tk.nextToken().replace('_',' '));
      
      show_while_drawing=false;         // false if imported text
      
      // parse text changing \\ to \ and \n to newline
      StringBuffer src=new StringBuffer(),dest=new StringBuffer();
      // allocate a token from the rest of the string
      String rest=tk.nextToken("");
      if(rest.startsWith(" ")) rest=rest.substring(1); // lose the separating space
      src.append(rest);
      // cycle through the whole text token
      for(int i=0;i<src.length();)
        if(src.charAt(i)=='\\')
          {
          // A lone trailing backslash makes charAt throw StringIndexOutOfBoundsException; a
          // backslash followed by any other character is dropped along with that character.
          i++;
          if(src.charAt(i)=='\\') { dest.append("\\"); i++; }
          else if(src.charAt(i)=='n')  { dest.append('\n'); i++; }
          }
        else dest.append(src.charAt(i++));
      // paste the token
      fullText=dest;
    }

  /// Constructor - based on various parameters and applet
  public TextDrawingElement(gdraw applet
  ,int font_size,String font_style,String color_name,int x,int y)
    {
      // init fields
      active=true;
      fontName="Courier";

      // The ID comes from the applet, so it must be set before newID is called.
      app=applet; id=app.newID();
      setColor(color_name);
      show_while_drawing=true;        // true if introduced by user
      fullText=new StringBuffer();
      
      locx=x; locy=y;
      fontSize=font_size; setFontStyle(font_style);
    }

  public void setColor(String color_name)
  {
      colorName=color_name;
      // An unknown color name keeps its name for saving but is drawn in black.
      color=app.colorNamed(color_name);
      if (color==null) color=Color.black;
  }
  
  public void deactivate() {active=false; }
  
  /// splits fullText into text rows when a newline char arrives
  private void  splitText()
    {
       int i;
       StringBuffer text;
       text=new StringBuffer();
       // initialize the vector
       textLines.setSize(0);
       
       // push the reference to the destination array
       textLines.addElement(text);
       
       // for each character, determine if it is newline and if it is, open new
       // StringBuffer, else store as a character
       for(i=0;i<fullText.length();i++)
         if(fullText.charAt(i)=='\n')
         {  text=new StringBuffer();
            // push the reference to the destination array
            textLines.addElement(text); 
         }
         else text.append(fullText.charAt(i));
    }
  
  
  /// set font size that the text is drawn with
  public void setFontSize(int s)
    { fontSize=s;
    };
  public int getFontSize()
    { return(fontSize);
    };
  public String getColorName(){ return colorName; }
  
  public void resetCursorPresent()  {cursorPresent=false; }
  
  public boolean hits(int x, int y)
    { if (!active) return(false);
      return((x>=xmin)&&(x<=xmax)&&(y>=ymin)&&(y<=ymax));    
    }

  public void setFontStyle(String s) 
    {
      // Any string other than "Bold" or "Italic" maps to plain, so style names are case-sensitive.
      fontStyle=s.equals("Bold")?Font.BOLD:
               (s.equals("Italic")?Font.ITALIC:Font.PLAIN);
    }
  
  public String getFontStyle() 
    {
      if(fontStyle==Font.BOLD) return("Bold");
      else
        if(fontStyle==Font.ITALIC) return("Italic");
          else return("Plain");    
    }

}
