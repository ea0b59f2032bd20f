/*
 * A drawing element that stores one integer choice. toString writes it as "Choice " followed by
 * the number, and the tokenizer constructor reads the next token back as that integer.
 */
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

final class ChoiceDrawingElement extends DrawingElement {

    private int choice;
    private gdraw app;

    public String toString() {
	StringBuffer sb = new StringBuffer("Choice ");
	sb.append(choice);
	return sb.toString();
    }

    public void setApplet(gdraw a_applet) {
	app = a_applet;
    }

    public ChoiceDrawingElement(gdraw a_applet, int c) {
	choice = c;
	app = a_applet;
    }

    public ChoiceDrawingElement(gdraw a_applet, StringTokenizer st)
	    throws NoSuchElementException, NumberFormatException {
	app = a_applet;
	// A missing token throws NoSuchElementException and a non-numeric one throws
	// NumberFormatException, and both reach the caller.
	choice = Integer.parseInt(st.nextToken());
    }
    
    
    public int getChoice() {
	return choice;
    }
}
