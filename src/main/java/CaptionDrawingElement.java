import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Caption text element that round-trips through toString and the tokenizer constructor using
 * backslash escapes.
 */
final class CaptionDrawingElement extends DrawingElement {

    private gdraw app;
    
    private Vector textLines;
    private StringBuffer fullText;

    /**
     * Escapes backslash before newline so that a literal backslash followed by 'n' is not read
     * back as a line break.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("Caption ");
	for (int i=0; i<fullText.length(); i++)
	    if (fullText.charAt(i) == '\\') {
		sb.append("\\\\");
	    }
	    else if (fullText.charAt(i) == '\n') {
		sb.append("\\n");
	    }
	    else
		sb.append(fullText.charAt(i));
	return sb.toString();
    }

    public void setApplet(gdraw a_applet) {
	app = a_applet;
    }

    public CaptionDrawingElement(gdraw a_applet, StringTokenizer st)
	    throws NoSuchElementException, NumberFormatException {
	app = a_applet;

	textLines = new Vector();

	StringBuffer s = new StringBuffer();

	// An empty delimiter set makes this take everything left in the tokenizer, so the caption may
	// contain spaces.
	String text = st.nextToken("");
	
	if (text.startsWith(" ")) // lose the separating space
	    text = text.substring(1); 
	int i = 0;
	while (i<text.length()) {
	    // toString never writes a lone backslash; a backslash followed by anything but '\\' or 'n'
	    // leaves that character to be read as plain text, and one as the last character makes
	    // charAt run past the end.
	    if (text.charAt(i) == '\\') {
		i++;
		if (text.charAt(i) == '\\') {
		    s.append("\\");
		    i++;
		}
		else if (text.charAt(i) == 'n') {
		    s.append('\n');
		    i++;
		}
	    }
	    else {
		s.append(text.charAt(i));
		i++;
	    }
	}
	fullText = s;
    }
    
    /**
     * Rebuilds textLines from fullText; "a\nb" gives two lines and a trailing newline gives a
     * final empty line.
     */
    private void splitText() {
	StringBuffer s = new StringBuffer();
	textLines.setSize(0);
	textLines.addElement(s);
	for (int i=0; i<fullText.length(); i++)
	    if (fullText.charAt(i) == '\n') {
		s = new StringBuffer();
		textLines.addElement(s);
	    }
	    else
		s.append(fullText.charAt(i));
    }

    public void setText(String text) {
	fullText = new StringBuffer(text);
    }

    public String getText() {
	return fullText.toString();
    }
}
