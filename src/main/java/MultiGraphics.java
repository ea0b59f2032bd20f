/*
 * Sends each drawing call to every Graphics target registered through addGraphics, so one stroke
 * can be painted on several surfaces at once, up to ten targets. Each target carries a flag that
 * decides, in setColor, whether it gets the applet's real palette color or its workaround color
 * for the same index. reset empties the target list without releasing any Graphics object.
 * addGraphics, reset and the line methods report the current target count to the applet's debug
 * label as a run of digits.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

class MultiGraphics {

  private Graphics list[] = new Graphics[10];
  private boolean colorList[] = new boolean[10];
  private int list_index = 0;
  private gdraw applet;

  public void
  drawRect(
    int x,
    int y,
    int w,
    int h)
  {
    if (list_index > 0) {
      for (int i=0; i<list_index; i++)
        list[i].drawRect(x,y,w,h);
    }
  }

  public void
  reset()
  {
    list_index = 0;
    // After a reset the count is zero, so the label text is the empty prefix.
    applet.setDebugLabel(
      "+", true, "1234567890".substring(0, list_index));
  }

  public void
  drawLine(
    int x,
    int y,
    int w,
    int h)
  {
    // The label shows the target count as digits, for example "123" when three targets are
    // registered.
    applet.setDebugLabel(
      "-", false, "1234567890".substring(0, list_index));
    if (list_index > 0) {
      for (int i=0; i<list_index; i++)
        list[i].drawLine(x,y,w,h);
    }
  }

  public void
  drawOval(
    int x,
    int y,
    int w,
    int h)
  {
    if (list_index > 0) {
      for (int i=0; i<list_index; i++)
        list[i].drawOval(x,y,w,h);
    }
  }

  public
  MultiGraphics(gdraw comp)
  {
    this.applet = comp;
  }

  public void
  drawThickLine(
    int x,
    int y,
    int w,
    int h,
    int thickness)
  {
    applet.setDebugLabel(
      "-", false, "1234567890".substring(0, list_index));
    if (list_index > 0) {
      for (int i=0; i<list_index; i++)
        DrawingElement.drawThickLine(list[i], x,y,w,h,thickness);
    }
  }

  public void
  setColor(
    int index)
  {
    if (list_index > 0) {
      for (int i=0; i<list_index; i++) {
        Graphics gr = list[i];
        // Real targets take realColorVector[index] and the others take getWorkaroundColor(index),
        // so index must be valid for the real color array.
        if (colorList[i])
          gr.setColor(applet.realColorVector[index]);
        else gr.setColor(applet.getWorkaroundColor(index));
      }
    }
  }

  public void
  drawString(
    String s,
    int x,
    int y)
  {
    if (list_index > 0) {
      for (int i=0; i<list_index; i++) {
        Graphics gr = list[i];
        gr.drawString(s,x,y);
      }
    }
  }

  public void
  drawImage(
    Image img,
    int x,
    int y,
    ImageObserver obs)
  {
    if (list_index > 0) {
      for (int i=0; i<list_index; i++) {
        Graphics gr = list[i];
        gr.drawImage(img,x,y,obs);
      }
    }
  }

  public void
  addGraphics(
    Component comp,
    boolean isReal)
  {
    addGraphics(comp.getGraphics(), isReal);
  }

  public void
  addGraphics(
    Image img,
    boolean isReal)
  {
    addGraphics(img.getGraphics(), isReal);
  }

  public void
  addGraphics(
    Graphics gr,
    boolean isReal)
  {
    // The arrays and the digit string both hold ten entries, so an eleventh call throws
    // StringIndexOutOfBoundsException or ArrayIndexOutOfBoundsException.
    list[list_index] = gr;
    colorList[list_index] = isReal;
    ++list_index;
    applet.setDebugLabel(
      "+", true, "1234567890".substring(0, list_index));
  }
}
