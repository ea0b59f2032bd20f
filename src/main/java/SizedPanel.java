import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Panel;

// SizedPanel is a Panel that can be told in the constructor what
// preferred and minimum size to report to the layout manager.

class SizedPanel extends Panel {
  int w,h;

  public
  SizedPanel(int w, int h, LayoutManager lm)
  {
    super(lm);
    this.w = w;
    this.h = h;
  }

  public Dimension
  minimumSize()
  {
    // Minimum size always equals the fixed preferred size.
    return getMinimumSize();
  }

  public Dimension
  getPreferredSize()
  {
    return new Dimension(w,h);
  }

  public Dimension
  preferredSize()
  {
    // The older AWT size methods delegate to the newer ones so both report the same size.
    return getPreferredSize();
  }

  public Dimension
  getMinimumSize()
  {
    return getPreferredSize();
  }
}
