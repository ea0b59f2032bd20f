// StraightPen is a Pen that follows a straight path.

class StraightPen implements Pen {
  /**
   * Needs no state, since every point is drawn exactly where given.
   */
  public void
  startLine(
    int x,
    int y)
  {
  }

  public java.awt.Point
  nextPoint(
    int x,
    int y)
  {
    return new java.awt.Point(x,y);
  }
}
