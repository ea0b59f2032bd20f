// Pen is an abstraction of a tool that can draw a line between two points.

interface Pen {
  /**
   * Begins a new line at the given point before nextPoint is called.
   */
  public void startLine(
    int x,
    int y);

  /**
   * Returns the point actually drawn toward the given target.
   */
  public java.awt.Point nextPoint(
    int x,
    int y);
}
