import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives gdraw's window as a user does: presses buttons, picks choices, drags on the canvas. */
class Gui {

	/**
	 * Milliseconds any waitFor may take before the test fails.
	 */
	static final long WAIT = 20000;

	/** starts the program as its main does and answers the start-up prompts with no image */
	static gdraw startStandAlone() {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		gdraw.main(new String[0]);
		gdrawFrame frame = (gdrawFrame) waitFor(() -> newFrame(before));
		press(waitForDialog("Do you want a background image?"), "No background image");
		// Waits until the prompt's answer has been handled, not only until the window exists.
		waitUntil(() -> frame.applet.readyToWork() && frame.applet.getRunAction() == 0);
		return frame.applet;
	}

	/**
	 * the gdrawFrame that was not there before; getFrames drops closed frames once they are
	 * collected, and gdraw collects garbage as it starts, so the new frame's index may be lower
	 */
	private static gdrawFrame newFrame(List<Frame> before) {
		for (Frame f : Frame.getFrames())
			if (f instanceof gdrawFrame && !before.contains(f))
				return (gdrawFrame) f;
		return null;
	}

	/** closes every window the program opened */
	static void closeAll() {
		// Disposes every window in the VM, including ones left by an earlier test.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	static void waitUntil(BooleanSupplier condition) {
		// waitFor counts null as not yet, so false maps to null.
		waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	/**
	 * Polls on the calling thread every 50 ms and throws AssertionError after WAIT ms; a supplier
	 * that never returns non-null always fails.
	 */
	static <T> T waitFor(java.util.function.Supplier<T> s) {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			T t = s.get();
			if (t != null)
				return t;
			sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static Dialog waitForDialog(String text) {
		return settled(waitFor(() -> {
			// File dialogs are left to waitForFileDialog.
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && !(w instanceof FileDialog) && w.isShowing()
						&& find(w, Label.class, text) != null)
					return (Dialog) w;
			return null;
		}));
	}

	static FileDialog waitForFileDialog() {
		return settled(waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					return (FileDialog) w;
			return null;
		}));
	}

	/**
	 * a modal dialog shows before its show() starts waiting; one answered in between never
	 * lets show() return, so it is answered a little later, as a person would
	 */
	private static <T extends Dialog> T settled(T dialog) {
		sleep(300);
		return dialog;
	}

	/** chooses a file in the showing file dialog, or cancels it when file is null */
	static void chooseFile(File file) {
		FileDialog fd = waitForFileDialog();
		onEventThread(() -> {
			if (file != null) {
				fd.setDirectory(file.getParent());
				fd.setFile(file.getName());
			} else {
				// A null file makes the dialog report that nothing was chosen.
				fd.setFile(null);
			}
			fd.setVisible(false);
		});
		sleep(500); // the window system hides it after this: a dialog shown before then would close too
	}

	/** finds a component of the given class whose label or text is the given one */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// With a null text, the first component of that type matches. The search is
			// depth-first in component order.
			if (type.isInstance(k) && (text == null || text.equals(textOf(k))))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static String textOf(Component k) {
		if (k instanceof Button)
			return ((Button) k).getLabel();
		if (k instanceof Label)
			return ((Label) k).getText();
		return null;
	}

	static Button button(Container c, String label) {
		Button b = find(c, Button.class, label);
		if (b == null)
			throw new AssertionError("no button " + label);
		return b;
	}

	/** presses the button with that label, as a click does */
	static void press(Container c, String label) {
		Button b = button(c, label);
		// The event is only queued; the listeners run later on the event thread.
		post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	/** picks an item of a choice, as the user does */
	static void pick(Choice choice, String item) {
		// select fires no ItemEvent, so one is posted after it.
		onEventThread(() -> choice.select(item));
		post(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	/** drags the mouse over the component through the given points (x0, y0, x1, y1, ...) */
	static void drag(Component c, int... xy) {
		long t = System.currentTimeMillis();
		// All events share one timestamp; xy needs at least one x, y pair.
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, xy[0], xy[1], 1, false, MouseEvent.BUTTON1));
		for (int i = 2; i < xy.length; i += 2) {
			flush(); // the queue would merge drags that wait in it together
			post(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, xy[i], xy[i + 1], 0, false));
		}
		// Releases at the last point, so the last point reaches the program twice, as press or
		// drag and as release.
		post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, xy[xy.length - 2], xy[xy.length - 1], 1, false, MouseEvent.BUTTON1));
		flush();
	}

	static void click(Component c, int x, int y) {
		// A single pair makes a press and a release at the same spot.
		drag(c, x, y);
	}

	static void post(java.awt.AWTEvent e) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
	}

	/** waits until the events posted so far are handled */
	static void flush() {
		// invokeAndWait returns only after the events queued before it are handled.
		onEventThread(() -> {
		});
	}

	static void onEventThread(Runnable r) {
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			// A failure inside r surfaces here as RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
