/*
 * A Vector that also carries a name, a state string and one AWT component, set and read through
 * accessors; the constructor passes initial capacity and growth step to Vector.
 */
import java.awt.Component;
import java.util.Vector;

class specVector extends Vector
{
  private String name;
  private String state;
  private Component comp;
  
  public String getState() { return state; }
  public void storeComponent(Component c)
  { comp=c; }
  public specVector(int size,int inc)
  { 
    super(size,inc);  
  }

  public void storeName(String name){ this.name=name; }
  public void storeState(String state) { this.state=state; }

  public Component getComponent() {return(comp);}
  public String getName() { return(name); }


}
