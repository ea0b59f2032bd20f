import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a browser that runs applets, which no registry serves. It reads a page's
 * {@code <applet>} size and {@code <param>}s (Name=value arguments add or override them), shows
 * gdraw in a window and calls init() and start(). Then, as the page's script would, it reads lines
 * from standard input, each one of gdraw's public methods with its arguments, calls it and prints
 * what it returns.
 *
 * <pre>java -cp target/classes PageBrowser http://127.0.0.1:8080/page.html [Name=value ...]</pre>
 */
public class PageBrowser implements AppletStub, AppletContext {

	private final URL page;
	private final Map<String, String> params = new HashMap<>();
	private final Applet applet;
	private int width = 500, height = 400;

	public PageBrowser(URL page, Applet applet, String... overrides) throws Exception {
		this.page = page;
		this.applet = applet;
		try (InputStream in = page.openStream()) {
			String html = new String(in.readAllBytes(), "ISO-8859-1");
			Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
			if (tag.find()) {
				width = Integer.parseInt(attribute(tag.group(1), "width", "500"));
				height = Integer.parseInt(attribute(tag.group(1), "height", "400"));
			}
			Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
			while (param.find())
				params.put(attribute(param.group(1), "name", "").toLowerCase(), attribute(param.group(1), "value", ""));
		}
		for (String o : overrides)
			params.put(o.substring(0, o.indexOf('=')).toLowerCase(), o.substring(o.indexOf('=') + 1));
	}

	private static String attribute(String attributes, String name, String otherwise) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE)
				.matcher(attributes);
		if (!m.find())
			return otherwise;
		String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
		return v.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** shows the applet in its window, then calls init() and start() */
	public Frame open() {
		applet.setStub(this);
		Frame frame = new Frame(page.toString());
		frame.add(applet);
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.pack();
		frame.setSize(width + frame.getInsets().left + frame.getInsets().right,
				height + frame.getInsets().top + frame.getInsets().bottom);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return frame;
	}

	/** calls the applet's public method named by the line's first word with the other words */
	public Object call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		for (Method m : applet.getClass().getMethods()) {
			if (!m.getName().equals(words[0]) || m.getParameterCount() != words.length - 1)
				continue;
			Object[] args = new Object[words.length - 1];
			Class<?>[] types = m.getParameterTypes();
			for (int i = 0; i < args.length; i++)
				args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1])
						: types[i] == boolean.class ? (Object) Boolean.valueOf(words[i + 1]) : words[i + 1];
			return m.invoke(applet, args);
		}
		throw new NoSuchMethodException(line);
	}

	public static void main(String[] args) throws Exception {
		String[] overrides = new String[args.length - 1];
		System.arraycopy(args, 1, overrides, 0, overrides.length);
		PageBrowser browser = new PageBrowser(new URL(new URL("file:" + System.getProperty("user.dir") + "/"), args[0]),
				(Applet) Class.forName("gdraw").getDeclaredConstructor().newInstance(), overrides);
		browser.open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().isEmpty())
				continue;
			try {
				System.out.println("page: " + line.trim() + " -> " + browser.call(line));
			} catch (Exception e) {
				System.out.println("page: " + line.trim() + " failed: " + (e.getCause() != null ? e.getCause() : e));
			}
		}
	}

	// AppletStub

	public boolean isActive() {
		// Always true in this stub, even before start() and after stop(); AppletStub reports an
		// applet as active only between those calls.
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			// Always the page's folder here, whereas a browser would use the applet tag's codebase
			// attribute.
			return new URL(page, ".");
		} catch (Exception e) {
			return page;
		}
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		// Gives null for any URL, where a browser loads the clip.
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public Applet getApplet(String name) {
		// Gives null for any name, where a browser returns the applet of that name on the page.
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		// Only prints the URL instead of opening the document.
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("showStatus " + status);
	}

	/**
	 * The stream is dropped, so getStream gives null and no keys are listed, unlike a browser
	 * context, which keeps streams by key.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
