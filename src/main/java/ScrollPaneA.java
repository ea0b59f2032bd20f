/*
 * A ScrollPane that sizes itself to fit the applet's canvas plus its own insets and whatever
 * scrollbars that size requires, capped at the applet's maximum canvas size. addNotify records the
 * inset totals and then revalidates, so getPreferredSize can use them in the next layout.
 */
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ScrollPane;

class ScrollPaneA extends ScrollPane {

  gdraw m_applet;
  int topBottomInsets;
  int leftRightInsets;

  public
  ScrollPaneA(gdraw comp)
  {
    m_applet = comp;
  }

  public void
  addNotify()
  {
    // Insets are read only after the native peer exists, and the revalidation lets the layout pick
    // up the new preferred size.
    super.addNotify();
    Insets ins = getInsets();
    topBottomInsets = ins.top + ins.bottom;
    leftRightInsets = ins.left + ins.right;
    invalidate();
    validate();
  }

  // Return the preferred scrollpane size, capped at the applet's
  // maximum canvas size.
  
  public Dimension
  getPreferredSize()
  {
    int maxw = m_applet.m_max_canvas_width;
    int maxh = m_applet.m_max_canvas_height;

    int needed_width = m_applet.getCanvasWidth() + leftRightInsets;
    int needed_height = m_applet.getCanvasHeight() + topBottomInsets;
    boolean need_h = false;
    boolean need_v = false;

    boolean doing = true;
    // Adding one scrollbar can push the other dimension over its limit, so the checks repeat until
    // neither flag changes. With a 100x100 limit, a 120x90 canvas and 16-pixel bars, the first
    // pass needs a horizontal bar, the second needs a vertical one (90+16>100), and the result is
    // capped at 100x100.
    while (doing) {
      doing = false;
      if (!need_v) {
        // Don't currently need vertical scroller
        int pane_height = needed_height;
        if (need_h) pane_height += getHScrollbarHeight();
        if (pane_height > maxh) {
          need_v = true;
          doing = true;
        }
      }
      if (!need_h) {
        // Don't currently need horizontal scroller
        int pane_width = needed_width;
        if (need_v) pane_width += getVScrollbarWidth();
        if (pane_width > maxw) {
          need_h = true;
          doing = true;
        }
      }
    }

    if (need_h) needed_height += getHScrollbarHeight();
    if (need_v) needed_width += getVScrollbarWidth();
    if (needed_width >= maxw) needed_width = maxw;
    if (needed_height >= maxh) needed_height = maxh;

    Dimension d = new Dimension(needed_width, needed_height);
    return d;
  }
}
