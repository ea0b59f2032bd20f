/*
 * Places components as described by an Arrangement tree whose elements are Integer gaps, nested
 * Arrangements, or String names resolved to components through the applet. The preferred and
 * minimum sizes are always the fixed width and height given to the constructor. layoutContainer
 * runs two passes: a measuring pass that stores each arrangement's size, then a placing pass that
 * uses those stored sizes to center children across the main axis. add and remove notifications
 * are ignored because the components come from the arrangement.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

// This layout manager understands a grammar of objects organized into
// horizontal and vertical groupings.

class SizedPanelLayout implements LayoutManager {
  Arrangement arrangement;
  int width, height;
  /**
   * The default gaps are inserted before a component or sub-arrangement only when the most recent
   * non-arrangement item was a component; an explicit Integer gap cancels this.
   */
  int defaultVertGap;
  int defaultHorizGap;
  gdraw applet;

  public Dimension
  minimumLayoutSize(Container parent)
  {
    return new Dimension(width, height);
  }

  public
  SizedPanelLayout(
  gdraw comp,
    Arrangement arrangement,
    int width,
    int height,
    int defaultVertGap,
    int defaultHorizGap)
  {
    this.applet = comp;
    this.arrangement = arrangement;
    this.width = width;
    this.height = height;
    this.defaultVertGap = defaultVertGap;
    this.defaultHorizGap = defaultHorizGap;
  }

  public void
  removeLayoutComponent(Component z)
  {
  }

  public Dimension
  preferredLayoutSize(Container parent)
  {
    return new Dimension(width, height);
  }

  // The arrangement of components is first completely laid out before
  // the components are assigned their actual locations.  During this
  // layout, the dimensions of the subarrangements are computed.  Then
  // the components are placed and centered within the rectangle occupied
  // by the arrangement.  An example of why this is complicated:
  //
  //      +------------------------------+     no centering needed
  //      |---------------|--------------|
  //      |---------------|--------------|
  //      +------+--------+-------+------+
  //      |------+--------+-------|------|   shift last arrangement
  //      +------+--------+-------+------+   by half of the gap width
  //
  // Both horizontal and vertical centering are performed.
   
  public void
  layoutContainer(Container parent)
  {
    System.out.println(
    "<<<< layout container " + parent +
      Thread.currentThread() + " run action " +
      applet.getRunAction());
    if (arrangement == null) return;
    // The measuring pass moves no components; it only records every arrangement's size for the
    // placing pass to use.
    Dimension d = layoutArrangement(arrangement, 0, 0, false);
    // The whole tree is centered in the fixed area, for example (400-300)/2 = 50; content larger
    // than the area is pinned to 0 instead.
    int start_x = (width - d.width) / 2;
    int start_y = (height - d.height) / 2;
    if (start_x < 0) start_x = 0;
    if (start_y < 0) start_y = 0;
    layoutArrangement(arrangement, start_x, start_y, true);
    System.out.println(
      ">>>> layout container done " + parent + Thread.currentThread());
  }

  public void
  addLayoutComponent(
    String name,
    Component z)
  {
  }

  private Dimension
  layoutArrangement(
    Arrangement arrangement,
    int x,
    int y,
    boolean do_layout)
  {
    int arrangement_width = 0;
    int arrangement_height = 0;
    boolean last_was_component = false;
    // Any direction other than "vertical", in any letter case, is laid out horizontally.
    boolean is_vertical =
      arrangement.getDirection().equalsIgnoreCase("vertical");
    for (int index=0; index<arrangement.nelts(); index++) {
      Object o = arrangement.elementAt(index);
      // An explicit gap advances only along the main axis and adds nothing to the cross-axis
      // extent.
      if (o instanceof Integer) {
        if (is_vertical) {
          y += ((Integer)o).intValue();
          arrangement_height += ((Integer)o).intValue();
        } else {
          x += ((Integer)o).intValue();
          arrangement_width += ((Integer)o).intValue();
        }
        if (applet.debug) System.out.println("gap " + o);
        last_was_component = false;
      } else if (o instanceof Arrangement) {
        if (last_was_component) {
          if (is_vertical) {
            y += defaultVertGap;
            arrangement_height += defaultVertGap;
          } else {
            x += defaultHorizGap;
            arrangement_width += defaultHorizGap;
          }
        }
        int arr_x2 = 0;
        int arr_y2 = 0;
        // Cross-axis centering uses the parent's size stored by the measuring pass, which is why
        // the measuring pass must run first; in a vertical arrangement 200 wide, a child 120 wide
        // gets an x offset of 40.
        if (do_layout) {
          Dimension darr = ((Arrangement)o).getSize();
          if (is_vertical) {
            arr_x2 = arrangement.getSize().width - darr.width;
            arr_x2 /= 2;
          } else {
            arr_y2 = arrangement.getSize().height - darr.height;
            arr_y2 /= 2;
          }
          if (arr_x2 < 0) arr_x2 = 0;
          if (arr_y2 < 0) arr_y2 = 0;
        }
        Dimension d = layoutArrangement(
          (Arrangement)o,
          x + arr_x2,
          y + arr_y2,
          do_layout);
        // The main-axis extent grows by each child's size, while the cross-axis extent becomes the
        // largest child seen.
        if (is_vertical) {
          y += d.height;
          arrangement_height += d.height;
          if (arrangement_width < d.width) arrangement_width = d.width;
        } else {
          x += d.width;
          arrangement_width += d.width;
          if (arrangement_height < d.height) arrangement_height = d.height;
        }
      } else {
        if (last_was_component) {
          if (is_vertical) {
            y += defaultVertGap;
            arrangement_height += defaultVertGap;
          } else {
            x += defaultHorizGap;
            arrangement_width += defaultHorizGap;
          }
        }
        Component comp = applet.getComponentOfObject((String)o);
        // A missing name still counts as a component for gap purposes but adds no size.
        if (comp == null) {
          System.out.println("Component " + o + " not found");
          last_was_component = true;
          continue;
        }
        // Components keep their preferred size and are never stretched to fill the arrangement.
        Dimension d = comp.getPreferredSize();
        if (do_layout) {
          int comp_x = 0;
          int comp_y = 0;
          if (is_vertical) {
            comp_x = arrangement.getSize().width - d.width;
            comp_x /= 2;
          } else {
            comp_y = arrangement.getSize().height - d.height;
            comp_y /= 2;
          }
          if (comp_x < 0) comp_x = 0;
          if (comp_y < 0) comp_y = 0;
          if (applet.debug) System.out.println(
            "arr " + arrangement.getSize() +
            " comp " + d);
          comp.setBounds(
            x + comp_x,
            y + comp_y,
            d.width,
            d.height);
        }
        if (is_vertical) {
          y += d.height;
          arrangement_height += d.height;
          if (arrangement_width < d.width) arrangement_width = d.width;
        } else {
          x += d.width;
          arrangement_width += d.width;
          if (arrangement_height < d.height) arrangement_height = d.height;
        }
        last_was_component = true;
      }
    }
    // The stored size is what the next pass reads through getSize to center this arrangement's
    // children.
    arrangement.setSize(arrangement_width, arrangement_height);
    return new Dimension(arrangement_width, arrangement_height);
  }
}
