/*
 * Top-level AWT window hosting the applet: action events are forwarded unchanged to the applet,
 * and window-close handling depends on whether the applet runs stand-alone.
 */
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;

//////////////////////////////////////////////////////////////////////////////////
///                   MAIN WINDOW CLASS 
//////////////////////////////////////////////////////////////////////////////////

class gdrawFrame extends Frame
{
  gdraw applet;
  int width,height;
  
  public gdrawFrame(gdraw applet, String title,int width,int height)
    { super(title);
      setLayout(new BorderLayout());
      this.applet=applet;
      this.width=width;
      this.height=height;
    }

  public boolean action(Event evt, Object arg)
  { return(applet.action(evt,arg)); }

  public boolean handleEvent(Event evt)
  { 
    switch(evt.id)
    {
    case Event.WINDOW_DESTROY:
    // Only a stand-alone run disposes the window and exits the JVM; otherwise the close event
    // falls through to Frame's default handling.
    if (applet.isStandAlone())
      {
        dispose();
        System.exit(0);
        return(true);
      }
    break;
    }
    return(super.handleEvent(evt));
  }
}// end of main window class
