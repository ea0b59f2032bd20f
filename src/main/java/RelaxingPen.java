// A RelaxingPen is a Pen that takes a lambda parameter and makes the
// line take a less direct path between two points.  The first
// point in the line is exactly the first point specified; subsequent
// points are computed as follows:
//
// xnew = lambda*xnextclick + (1-lambda)*xprev
// ynew = lambda*ynextclick + (1-lambda)*yprev
// 
// A straight line would occur for lambda==1.  Smaller lambdas give
// a slower approximation to the target point.

class RelaxingPen implements Pen {
  int prevx, prevy;
  double lambda;

  public void
  startLine(
    int x,
    int y)
  {
    prevx = x;
    prevy = y;
  }

  public
  RelaxingPen(
    double lambda)
  {
    this.lambda = lambda;
  }

  public java.awt.Point
  nextPoint(
    int x,
    int y)
  {
    // The new point moves lambda of the way to the target; prev (0,0), target (10,0), lambda 0.5
    // gives (5,0). The cast truncates toward zero.
    int xnew = (int)((1.0-lambda)*prevx + lambda*x);
    int ynew = (int)((1.0-lambda)*prevy + lambda*y);
    prevx = xnew;
    prevy = ynew;
    return new java.awt.Point(xnew, ynew);
  }
}
