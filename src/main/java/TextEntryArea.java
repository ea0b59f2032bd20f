import java.awt.Event;
import java.awt.TextArea;

////////////////////////////////////////////////////////////////////////////////
///                       TEXT ENTRY AREA CLASS
////////////////////////////////////////////////////////////////////////////////
class TextEntryArea extends TextArea 
{
  // store the pointer to the parent ('gdraw') applet
  gdraw appl;
  
  // constructor - as defined by TextArea
  TextEntryArea(gdraw appl,String text,int rows,int columns,int scrollbars)
    { super(text,rows,columns,scrollbars); this.appl=appl; }
      
  // handleEvent - overlay the original TextArea handleEvent and notify the applet
  public boolean handleEvent(Event evt)
    { boolean b;
      // calls the original TextArea handleEvent
      b=super.handleEvent(evt);
      // after this, use the 'appl' pointer to let the applet check the text area
      appl.checkTextEntryArea(this);
      
      // The applet is told after every event, whether or not the TextArea handled it, so the check
      // sees the text after the event has been applied.
      return(b);
    } // end of handleEvent
    
} // end of class TextEntryArea
