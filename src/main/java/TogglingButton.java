import java.awt.Button;
import java.awt.Color;

/**
 * A button that swaps its label and colors between two states; the attributes of each state are
 * captured from the button at the moment it leaves that state.
 */
class TogglingButton extends Button
{
  // label and attributes in active and inactive state
  String activeText=null;
  Color activeForeground=null;
  Color activeBackground=null;
  String inactiveText=null;
  Color inactiveForeground=null;
  Color inactiveBackground=null;

  // current state
  boolean currentState=false;

  // constructor
  public TogglingButton(String str, String text, Color fg, Color bg)
    {
      super(str);
      activeText=text;
      activeForeground=fg;
      activeBackground=bg;
    }

  // if state of _active differs with currentState, update current state and
  // change label & colors
  public void setActive(boolean active)
    {
      // Calls that repeat the current state do nothing, so the stored attributes are not
      // overwritten.
      if(active!=currentState) // state change
      {
        // A null inactive attribute is left unchanged, so the first switch to inactive keeps the
        // active look, except for what was captured on entering the active state.
        if(currentState==true)
        { // store current state
          activeForeground=getForeground();
          activeBackground=getBackground();
          activeText=getLabel();

          // change to inactive state
          if(inactiveText!=null)
            setLabel(inactiveText);
          if(inactiveForeground!=null)
            setForeground(inactiveForeground);
          if(inactiveBackground!=null)
          setBackground(inactiveBackground);
        }
         else
        { // store current state
        inactiveForeground=getForeground();
        inactiveBackground=getBackground();
        inactiveText=getLabel();

        // change to active state
        if(activeText!=null)
          setLabel(activeText);
        if(activeForeground!=null)
          setForeground(activeForeground);
        if(activeBackground!=null)
        setBackground(activeBackground);
        }

        currentState=active;
      }
    }
}
