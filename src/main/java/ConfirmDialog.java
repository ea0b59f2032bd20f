/*
 * Builds an AWT dialog with a message, an optional detail line and one to three buttons, and
 * records which button closed it: 1, 2 or 3, or 0 while none has been pressed. Every button
 * reports to actionPerformed, which stores the number and hides the dialog. show centres the
 * packed dialog on the screen before displaying it, and showInNewThread runs show on a new thread.
 * resetChoice sets the choice back to 0 so the same dialog can be shown again.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmDialog extends Dialog implements ActionListener, Runnable {

    Button firstButton, secondButton, thirdButton;

    int choice = 0; 

    public void showInNewThread() {
	(new Thread(this)).start();
    }
    
    ConfirmDialog(Frame p, String message, String detail, boolean modal) {
	// A modal dialog is titled "Query" and has OK and Cancel buttons, while a non-modal one is
	// titled "Message" and has a single Dismiss button.
	super(p,(modal?"Query":"Message"), modal);
	if (modal) {
	    finishConstructing(message, detail, "OK", "Cancel",null);
	}
	else {
	    System.out.println("non-modal dialog");
	    finishConstructing(message, detail, "Dismiss",null,null);
	}
    }


    ConfirmDialog(Frame p, String message, String detail, 
		  String title, String button1, String button2) {
	super(p, title, true);
	finishConstructing(message,detail, button1, button2, null);
    }

    ConfirmDialog(Frame p, String message, String detail, 
		  String title, String button1, String button2, String button3) {
	super(p, title, true);
	finishConstructing(message,detail, button1, button2, button3);
    }
    
    public void resetChoice() {
	choice = 0;
    }

    public int getChoice() {
	return choice;
    }
    
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == firstButton) {
	    choice = 1;
	    setVisible(false);
	}
	else if (e.getSource() == secondButton) {
	    choice = 2;
	    setVisible(false);
	}
	else if (e.getSource() == thirdButton) {
	    choice = 3;
	    setVisible(false);
	}
    }

    private void finishConstructing
	(String message, String detail, 
	 String button1, String button2, String button3) {
	setLayout(new BorderLayout());

	// With no detail the message fills the centre; otherwise the message and detail are stacked in
	// a nested panel.
	if (detail == null)
	    add("Center", new Label(message));
	else {
	    Container p2 = new Panel();
	    p2.setLayout(new BorderLayout());	    
	    p2.add("North", new Label(message));
	    p2.add("South", new Label(detail));
	    add("Center", p2);
	}

	Container p1 = new Panel();
	p1.setLayout(new FlowLayout());

	firstButton = new Button(button1); 
	p1.add(firstButton);
	firstButton.addActionListener(this);

	// secondButton and thirdButton stay null when their labels are null, so the matching
	// comparisons in actionPerformed never match an event source.
	if (button2 != null) {
	    secondButton = new Button(button2); 
	    p1.add(secondButton);
	    secondButton.addActionListener(this);
	}

	if (button3 != null) {
	    thirdButton = new Button(button3); 
	    p1.add(thirdButton);
	    thirdButton.addActionListener(this);
	}

	add("South", p1);
	pack();
		    
    }
    
    public void show() {
	pack();
	Dimension dim = getSize();
	Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
	// Example: a 200 by 100 dialog on a 1024 by 768 screen lands at 412, 334.
	int x = screensize.width/2 - dim.width/2;
	int y = screensize.height/2 - dim.height/2;
	System.out.println("CD: "+x+" "+y+" " + screensize.width+" "+
			   screensize.height+ " " + getParent()); 
	setBounds(x, y, dim.width, dim.height);
	System.out.println("loc "+getLocation());
	super.show();
	System.out.println("loc "+getLocation());
    }
    
    /**
     * Returns true only when the first button was pressed; the second or third button, or no press
     * at all, gives false.
     */
    public boolean ok() {
	if (choice != 1) return false;
	return true;
    }
    
    public void run() {
	show();
    }
}
