/*
 * Keeps a list of drawing elements and a count n of how many are in effect. undo and redo move n
 * without deleting anything, while addElement discards everything past n before appending.
 */
import java.util.Vector;

class Drawing {
    
    Vector elts;
    int n;

    /**
     * When the last element in effect is a Choice, undo walks back to the preceding Lasso and then
     * drops that Lasso too, so the lasso and its choice are undone together.
     */
    public void undo() {
	if ((n>0) && (elts.elementAt(n-1) instanceof ChoiceDrawingElement)) {
	    while ((n>0) &&
		   !(elts.elementAt(n-1) instanceof LassoDrawingElement)) n--;
	}
	if (n>0) n--;
    }

    public void redo() {
	if (n<elts.size()) n++;
	if ((n>0) && (elts.elementAt(n-1) instanceof LassoDrawingElement)) {
	    int nn=n;
	    while ((nn<elts.size()) &&
		   !(elts.elementAt(nn-1) instanceof ChoiceDrawingElement)) nn++;
	    if (elts.elementAt(nn-1) instanceof ChoiceDrawingElement) n=nn;
	}
    }
    
    public int size() { return elts.size(); }
    public void addElement(DrawingElement e) {
	// drop any elements beyond n (undone ones) before appending
	elts.setSize(n);
	elts.addElement(e);
	n++;
    }
    public DrawingElement elementAt(int i) {
	return (DrawingElement)elts.elementAt(i);
    }
    public int numelements() { return n; }
    public void setSize(int i) { elts.setSize(i); n=i; }

    public Drawing() {
	elts = new Vector();
	n = 0;
    }
}
