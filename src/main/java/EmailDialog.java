/*
 * Shows a modal dialog that collects a sender's name, email address and a copy-to-self choice, and
 * hides itself when Send or Cancel is pressed. Callers show it, which blocks until the dialog is
 * hidden, and then read sendRequested, ccRequested, email and name. Each show re-packs the dialog
 * and centres it on the screen.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmailDialog extends Dialog implements ActionListener {

	TextField name, email;
	Checkbox cc;

	Button sendButton, cancelButton;
	boolean doSend;
	Label msg1, msg2;
	
	/**
	 * Both default labels are replaced only when at least one argument is non-empty, and a null
	 * counts as empty. So (null, "") keeps both defaults, while ("x", null) sets the second label
	 * to empty text.
	 */
	EmailDialog(Frame frame, String msg1, String msg2) {
		super(frame, "Email", true);
		setLayout(new BorderLayout());

		this.msg1 = new Label("Your drawing and comments will be emailed to the group secretary");
		this.msg2 = new Label("Please enter your name and email address so that the secretary can know who is sending this message");
		if (msg1 == null ) { msg1 = ""; }
		if (msg2 == null ) { msg2 = ""; }
		if ( ! msg1.equals("") || ! msg2.equals("") ) {
			this.msg1.setText(msg1);
			this.msg2.setText(msg2);
		}

		Label namelabel = new Label("Name:");
		name = new TextField(60);

		Label emaillabel = new Label("Email address:");
		email = new TextField(60);

		cc = new Checkbox("Send a copy of this message to me (requires email address)");

		// This replaces the BorderLayout set above before anything is added, so only the
		// GridBagLayout takes effect.
		setLayout( new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);

		add(this.msg1, c);
		add(this.msg2, c);

		c.gridwidth = 1;
		add(namelabel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(name, c);

		c.gridwidth = 1;
		add(emaillabel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(email, c);

		c.fill = GridBagConstraints.NONE;
		// Column 1 puts the checkbox under the text fields rather than under their labels.
		c.gridx = 1;
		add(cc, c);

		Panel p = new Panel();
		p.setLayout(new FlowLayout());

		sendButton = new Button("Send");
		p.add(sendButton);
		sendButton.addActionListener(this);

		cancelButton = new Button("Cancel");
		p.add(cancelButton);
		cancelButton.addActionListener(this);

		c.fill = GridBagConstraints.NONE;
		c.gridx = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets  = new Insets(20, 20, 20, 20);

		add(p, c);
		
		pack();
	}

	/**
	 * Only these two buttons change doSend, and it starts false until Send is pressed.
	 */
	public void actionPerformed(ActionEvent arg) {
		if ( arg.getSource() == sendButton) {
			doSend = true;
			setVisible(false);
		} else if (arg.getSource() == cancelButton) {
			doSend = false;
			setVisible(false);
		}
	}

	public boolean sendRequested() { return doSend; }
	
	public boolean ccRequested() { return cc.getState(); }

	public String email() { return email.getText(); }

	public String name() { return name.getText(); }

	/**
	 * Unlike the constructor, this sets both labels unconditionally, so empty strings blank the
	 * default text.
	 */
	public void show(String msg1, String msg2) {
		this.msg1.setText(msg1);
		this.msg2.setText(msg2);

		show();
	}

	public void show() {
		
		// pack runs first so that getSize reflects any new label text. For example, a 1920x1080
		// screen and a 400x200 dialog give x = 960-200 = 760 and y = 540-100 = 440.
		pack();

		Dimension size = getSize();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		int x = screenSize.width / 2 - size.width / 2;
		int y = screenSize.height / 2 - size.height / 2;

System.out.println("CD: "+x+" "+y+" "+screenSize.width+" "+screenSize.height+" "+getParent());

		setBounds(x, y, size.width, size.height);
		super.show();
	}
	
}
