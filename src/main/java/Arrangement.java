/*
 * Holds an ordered list of arbitrary elements plus a size and a direction string. It starts empty
 * at 0 by 0 with direction "horizontal". getSize builds a new Dimension on each call, so changing
 * that object leaves width and height alone.
 */
import java.awt.Dimension;
import java.util.Vector;

class Arrangement {
    
    Vector elts;
    int width;
    int height;
    String direction;

    public String getDirection() { return direction; }
    public int nelts() { return elts.size(); }
    public Object elementAt(int i) {
	return elts.elementAt(i);
    }
    public void addElement(Object e) { elts.addElement(e); }
    public void setSize(int w, int h) {
	width = w;
	height = h;
    }
    public Dimension getSize() {
	return new Dimension(width,height);
    }
    public void setDirection(String s)  {
	direction = s;
    }

    public Arrangement() { 
	elts = new Vector();
	width = 0;
	height = 0;
	direction = "horizontal";
    }
}
