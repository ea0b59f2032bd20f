/*
 * Holds a step number and title, written as "Step <n> <title>" and parsed back from that text,
 * where the title is the rest of the line and may contain spaces.
 */
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

final class StepDrawingElement extends DrawingElement {
  private gdraw app;
  int stepNumber;
  String stepTitle;
  public int getStepNumber() {return stepNumber;}
  public String getStepTitle() {return stepTitle;}

  public String
  toString()
  {
    StringBuffer buff = new StringBuffer("Step ");
    buff.append(stepNumber);
    buff.append(" ");
    buff.append(stepTitle);
    return buff.toString();
  }

  public void
  setApplet(gdraw comp)
  {
    app = comp;
  }

  public
  StepDrawingElement(
    gdraw comp,
    int stepNumber,
    String stepTitle)
  {
    this.stepNumber = stepNumber;
    this.stepTitle = stepTitle;
  }

  public
  StepDrawingElement(
    gdraw comp,
    StringTokenizer tok)
    throws NoSuchElementException, NumberFormatException
  {
    this.app = comp;
    stepNumber = Integer.parseInt(tok.nextToken());
    // An empty delimiter set makes nextToken return the rest of the string, including the leading
    // space. For example, after "Step 3 Draw the roof" has had its "Step" word and number read, "
    // Draw the roof" becomes "Draw the roof".
    if (tok.hasMoreTokens())
      stepTitle = tok.nextToken("").substring(1); // lose the separating space
    else stepTitle = "";
  }
}
