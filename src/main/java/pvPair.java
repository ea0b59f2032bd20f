/*
 * Holds one property name with every value stored under it, in arrival order; getValue returns the
 * most recently stored value, or null when none.
 */
import java.util.Vector;

/**
*properties & values classes handling read-in specs
*/

class pvPair
{
  private String property;
  private Vector values=new Vector();

  public String getProperty() { return property; };
  public Object getValue()
  {
    if(values.size()>0)
    return(values.lastElement());
    else
    return (null);
   };

  public pvPair(String property,Object value)
  { this.property=property;
    values.addElement(value);
  }
  
  public Vector getVector() { return values; }
  
  public void storeValue(Object value)
  { values.addElement(value); }
}
