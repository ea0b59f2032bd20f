/*
 * Records one freehand stroke as an ordered list of points with a color, a palette index and a
 * thickness; a null color marks an erase stroke. Strokes are built either point by point through
 * addPoint, which draws only the newest segment, or by parsing the text that toString writes, with
 * an optional offset. redraw replays every segment in order, and all drawing goes through the
 * inherited just_draw_line routine.
 */
import java.awt.Color;
import java.awt.Point;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

final class LineDrawingElement extends DrawingElement {
  private gdraw app;
  private Vector points = new Vector();	// Vector of Points
  private Color color;
  private int colorIndex;
  private int thickness;

  public void
  addPoint(
    Point point,
    boolean first)
  {
    // The caller's first flag is forwarded to drawIncrement as its _draw argument, and drawing is
    // always requested.
    addPoint(point, true, first);
  }

  private void
  addPoint(
    Point point,
    boolean _draw,
    boolean first)
  {
    points.addElement(point);
    // Only the segment ending at the new point is drawn; with a single stored point nothing is
    // drawn yet.
    if (_draw) drawIncrement(first);
  }

  public String
  toString()
  {
    // The text is "Line", then the RGB value or "erase", then the thickness, then x y pairs; red
    // with thickness 2 through (1,2),(3,4) gives "Line -65536 2 1 2 3 4".
    StringBuffer buff = new StringBuffer("Line ");
    if (color == null) buff.append("erase");
    else buff.append(color.getRGB());
    buff.append(" ");
    buff.append(thickness);
    for (int i=0; i<points.size(); i++) {
      Point p = (Point)points.elementAt(i);
      buff.append(" ");
      buff.append(p.x);
      buff.append(" ");
      buff.append(p.y);
    }
    return buff.toString();
  }

  public void
  setApplet(gdraw comp)
  {
    app = comp;
  }

  public
  LineDrawingElement(
    gdraw comp,
    Color color,
    int thickness)
  {
    this.app = comp;
    this.color = color;
    // An index of -1 stands for an erase stroke, matching the parsing constructor.
    if (this.color == null) colorIndex = -1;
    else colorIndex = comp.getColorIndex(this.color);
    this.thickness = thickness;
  }

  public
  LineDrawingElement(
    gdraw app,
    StringTokenizer tok,
    boolean draw,
    int deltax,
    int deltay)
    throws NoSuchElementException, NumberFormatException
  {
    this.app = app;
    // The tokenizer must already be past the leading "Line" word, so the first token read is the
    // color.
    String token = tok.nextToken();
    if (token.equals("erase")) {
      color = null;
      colorIndex = -1;
    } else {
      color = new Color(Integer.parseInt(token));
      colorIndex = app.getColorIndex(color);
    }
    thickness = Integer.parseInt(tok.nextToken());
    // Coordinates are read in pairs, and an odd trailing token throws NoSuchElementException; with
    // deltax 10, a token of 15 stores x as 5.
    while (tok.hasMoreTokens()) {
      int x = Integer.parseInt(tok.nextToken())-deltax;
      int y = Integer.parseInt(tok.nextToken())-deltay;
      addPoint(new Point(x,y), draw, false);
    }
  }

  public void
  redraw(
    boolean _draw,
    int sleep)
  {
    if (points.size() > 0) {
      Point pt1, pt2;
      pt1 = (Point)points.elementAt(0);
      for (int i=1; i<points.size(); i++) {
        pt2 = (Point)points.elementAt(i);
        just_draw_line(app,
          pt1.x, pt1.y, pt2.x, pt2.y, colorIndex, thickness, _draw);
        pt1 = pt2;
        if (sleep > 0) {
	  try {
	    // Only colored strokes pause between segments, so erase strokes replay at once; an
	    // interrupted sleep is ignored.
	    if (color != null)
	      Thread.sleep(sleep);
	  } catch (Exception e) {}
        }
      }
    }
  }

  public void
  drawIncrement(
    boolean _draw)
  {
    if (points.size() > 1) {
      Point pt1 = (Point)points.elementAt(points.size()-2);
      Point pt2 = (Point)points.elementAt(points.size()-1);
      just_draw_line(app,
        pt1.x, pt1.y, pt2.x, pt2.y, colorIndex, thickness, _draw);
    }
  }
}
