/*
 * Holds a pause length that is written as "Pause <n>" and parsed back from that text; getPause
 * exposes the value.
 */
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

final class PauseDrawingElement extends DrawingElement {
  private gdraw app;
  int pause;

  public String
  toString()
  {
    StringBuffer buff = new StringBuffer("Pause ");
    buff.append(pause);
    return buff.toString();
  }

  public void
  setApplet(gdraw comp)
  {
    app = comp;
  }

  public
  PauseDrawingElement(
    gdraw app,
    int pause)
  {
    this.app = app;
    this.pause = pause;
  }

  public
  PauseDrawingElement(
    gdraw comp,
    StringTokenizer tok)
    throws NoSuchElementException, NumberFormatException
  {
    this.app = comp;
    // The tokenizer must already be past the "Pause" word; a missing number throws
    // NoSuchElementException.
    pause = Integer.parseInt(tok.nextToken());
  }

  public int
  getPause()
  {
    return pause;
  }
}
