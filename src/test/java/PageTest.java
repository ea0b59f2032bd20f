/*
 * Runs the program as it appears on a web page. Each test builds a gdraw, hands it to a
 * PageBrowser over a local UpdateServer that serves a temporary copy of the example folder, and
 * records the pages the program asks to show in the shown vector instead of opening them. Drawing
 * files made in serve are picked per test through parameter overrides such as InputFile. The tests
 * then read back what the update script stored in the folder, or sample the canvas back buffer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** gdraw inside the example page, served by the server stand-in and shown by the browser stand-in. */
class PageTest {

	/**
	 * This folder is static, so every test in the class shares it, and numbered drawings stored by
	 * earlier tests stay there.
	 */
	@TempDir
	static File site;
	static UpdateServer server;

	/** where the pages showed gdraw went */
	final Vector<URL> shown = new Vector<>();

	/**
	 * This is the base drawing text: a header, no photo, 400 by 200 bounds, step 1, and one red
	 * stroke 3 wide from (20, 50) to (200, 50). The other files are made by replacing lines in it.
	 */
	static final String DRAWING = "Drawing  sketchserver.example drawing program test, format version 0.2\n"
			+ "Photo none null\nBounds 0 0 400 200\nStep 1 First steps\nLine " + Color.red.getRGB() + " 3 20 50 200 50\n";

	@BeforeAll
	static void serve() throws Exception {
		for (File f : new File("example").listFiles())
			Files.copy(f.toPath(), new File(site, f.getName()).toPath());
		Files.writeString(new File(site, "start.gdraw").toPath(), DRAWING);
		// The photo line names field.jpg, which was copied from the example folder, so this
		// drawing lies over that image.
		Files.writeString(new File(site, "onfield.gdraw").toPath(), DRAWING.replace("Photo none null\nBounds 0 0 400 200\n", "Photo here field.jpg\n"));
		// The bounds keep the image's 480 width but cut its height to 150.
		Files.writeString(new File(site, "cropped.gdraw").toPath(), DRAWING.replace("Photo none null\nBounds 0 0 400 200\n", "Photo here field.jpg\nBounds 0 0 480 150\n"));
		// Inside the file, each backslash of the second caption is doubled, and the replay test
		// expects a single one to be shown.
		Files.writeString(new File(site, "captions.gdraw").toPath(), DRAWING.replace("Step 1 First steps\n", "Caption First part\n")
				+ "Caption Second part in C:\\\\new\\\\\nLine " + Color.blue.getRGB() + " 3 20 150 200 150\n");
		StringBuilder slow = new StringBuilder(DRAWING + "Line " + Color.blue.getRGB() + " 3");
		// This adds 19 blue points, x = 10, 30, ..., 370, at y 150. With ReplayDelay=100, that is
		// about 1.9 seconds of replay.
		for (int x = 10; x < 390; x += 20)
			slow.append(" " + x + " 150");
		Files.writeString(new File(site, "slow.gdraw").toPath(), slow + "\n");
		// This page has an applet tag with no parameters, so there is no initial image.
		Files.writeString(new File(site, "bare.html").toPath(), "<applet code=gdraw.class width=600 height=450></applet>");
		// Files the program keeps in the temporary folder, such as the autosave file, land in the
		// served folder.
		System.setProperty("java.io.tmpdir", site.getPath());
		// Port 0 lets the server take any free port, and url reads it back through getPort.
		server = new UpdateServer(0, site);
	}

	@AfterAll
	static void stopServing() {
		server.stop();
	}

	/**
	 * Windows left over from a test would stay open during the next one, so each test closes them
	 * all.
	 */
	@AfterEach
	void close() {
		Gui.closeAll();
	}

	static URL url(String page) throws Exception {
		return new URL("http://127.0.0.1:" + server.getPort() + "/" + page);
	}

	/**
	 * The PageBrowser subclass records each requested page instead of loading it, so tests can
	 * check where the program went.
	 */
	gdraw show(URL page, String... overrides) throws Exception {
		gdraw g = new gdraw();
		new PageBrowser(page, g, overrides) {
			public void showDocument(URL url) {
				shown.add(url);
			}
		}.open();
		return g;
	}

	/** shows the page and waits until the user can work */
	gdraw open(URL page, String... overrides) throws Exception {
		gdraw g = show(page, overrides);
		// A run action of 0 together with readyToWork means start-up has finished and input will
		// be taken.
		Gui.waitUntil(() -> g.readyToWork() && g.getRunAction() == 0);
		return g;
	}

	static int rgb(gdraw g, int x, int y) {
		// The canvas is repainted and waited for first, so the back buffer holds the current
		// drawing; the mask then drops the alpha byte.
		g.getImageCanvas().repaintAndWait();
		return ((BufferedImage) g.getBackBuffer()).getRGB(x, y) & 0xffffff;
	}

	static boolean near(int rgb, int r, int gr, int b) {
		Color c = new Color(rgb);
		// Each channel may differ by less than 25 to allow for JPEG loss; (130, 170, 100) passes
		// as near (120, 180, 90).
		return Math.abs(c.getRed() - r) < 25 && Math.abs(c.getGreen() - gr) < 25 && Math.abs(c.getBlue() - b) < 25;
	}

	static String read(String name) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any text file reads back without decoding
		// errors.
		return Files.readString(new File(site, name).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** the newest drawing the update script stored */
	static String stored() {
		// This probes drawing2, drawing3 and so on; with drawing1 to drawing3 present, the probe
		// stops at 4 and returns "drawing3". It returns "drawing1" even when nothing is stored.
		int n = 1;
		while (new File(site, "drawing" + (n + 1) + ".gdraw").exists())
			n++;
		return "drawing" + n;
	}

	@Test
	void thePageShowsTheInitialImageFromTheServerAndTheTodoList() throws Exception {
		gdraw g = open(url("page.html"));
		Gui.waitUntil(g::isThere);
		// With no input file, the size comes from the image, whose width is 480.
		assertFalse(g.drawingSizeAvailable());
		assertEquals(480, g.getDrawingWidth());
		assertTrue(near(rgb(g, 10, 10), 120, 180, 90));
		assertEquals(read("todo.txt"), g.todoList.getText().replace(System.lineSeparator(), "\n"));
	}

	@Test
	void thePageStartsFromItsInputFile() throws Exception {
		gdraw g = open(url("page.html"), "InputFile=start.gdraw");
		assertEquals("start.gdraw", g.getReqInputString());
		assertTrue(g.drawingSizeAvailable());
		assertEquals(400, g.getDrawingWidth());
		assertEquals(0xff0000, rgb(g, 100, 50));

		// The bounds are 150 high while the image is taller, so the point (10, 145) must still
		// show the image at its own scale.
		gdraw cropped = open(url("page.html"), "InputFile=cropped.gdraw"); // bounds cut the image short
		assertTrue(near(rgb(cropped, 10, 145), 200, 170, 110)); // the path across the field, not squeezed up
	}

	@Test
	void aPageWithoutInitialImageStartsWithNoImage() throws Exception {
		gdraw g = open(url("bare.html"));
		Gui.waitUntil(g::isThere);
		assertEquals(0xffffff, rgb(g, 10, 10));
	}

	@Test
	void waitUntilRunDoneReturnsOnceTheAppletIsReady() throws Exception {
		gdraw g = show(url("page.html"));
		// waitUntilRunDone blocks, so it runs on its own thread, and join's time limit turns a
		// hang into a failed assertion.
		Thread page = new Thread(g::waitUntilRunDone);
		page.start();
		page.join(Gui.WAIT);
		assertFalse(page.isAlive());
		assertTrue(g.readyToWork());
		Gui.waitUntil(g::isThere);
	}

	@Test
	void updateUploadsTheDrawingJpegAndTodoListThenGoesToTheNextPage() throws Exception {
		gdraw g = open(url("page.html"));
		Gui.drag(g.getImageCanvas(), 20, 60, 300, 60);
		Gui.press(g, "Update");
		Gui.waitUntil(() -> shown.size() > 0);
		assertEquals(url("thanks.html"), shown.get(0));
		String name = stored();
		assertEquals(List.of("Drawing  sketchserver.example drawing program test, format version 0.2", "Photo here field.jpg",
				"Step 0 ", "Line " + Color.black.getRGB() + " 3 20 60 300 60 300 60"), read(name + ".gdraw").lines().toList());
		BufferedImage jpeg = javax.imageio.ImageIO.read(new File(site, name + ".jpg"));
		assertTrue(near(jpeg.getRGB(150, 60), 0, 0, 0));
		assertTrue(near(jpeg.getRGB(10, 10), 120, 180, 90));
		assertEquals(read("todo.txt").trim(), read(name + ".todo").trim());
		assertEquals(name + ".jpg", g.getJpegURL());
		assertEquals("succeeded", g.getJpegUploadStatus());
	}

	@Test
	void fileDoneBringsBackTheMainButtons() throws Exception {
		gdraw g = open(url("page.html"));
		Gui.press(g, "Compare");
		Gui.flush();
		// Compare swaps the main buttons out of view, and fileDone must bring them back.
		assertFalse(Gui.button(g, "Update").isShowing());
		g.fileDone();
		assertTrue(Gui.button(g, "Update").isShowing());
	}

	@Test
	void cancelGoesToTheCancelPage() throws Exception {
		gdraw g = open(url("page.html"));
		Gui.press(g, "Cancel");
		Gui.waitUntil(() -> shown.size() > 0);
		assertEquals(url("page.html"), shown.get(0));
	}

	@Test
	void emailingAsksForANameAndSendsTheMailHeaders() throws Exception {
		gdraw g = open(url("page.html"), "Emailing=true", "SendJpeg=false");
		Gui.press(g, "Update");
		// The first Send with empty fields must bring up the name prompt before any mail is
		// stored.
		EmailDialog asked = (EmailDialog) Gui.waitForDialog("Your drawing and comments will be emailed to the group secretary");
		Gui.press(asked, "Send");
		Gui.waitForDialog("Please enter at least your name");
		// The fields are filled on the event thread, as typing would do.
		Gui.onEventThread(() -> {
			asked.name.setText("Ann Lee");
			asked.email.setText("ann@example.org");
		});
		Gui.press(asked, "Send");
		Gui.waitUntil(() -> shown.size() > 0);
		assertEquals(url("thanks.html"), shown.get(0));
		// The first line of the stored mail is the From header, built from the name and address
		// typed in.
		assertEquals("From: Ann Lee <ann@example.org>", read(stored() + ".mail").lines().findFirst().get());
		assertFalse(new File(site, stored() + ".jpg").exists());
	}

	@Test
	void thePageScriptAsksForAJpegUploadAndPollsItsStatus() throws Exception {
		gdraw g = open(url("page.html"), "SendJpeg=false");
		// Before any request, the status reads failed rather than pending.
		assertEquals("failed", g.getJpegUploadStatus()); // nothing sent yet
		g.requestJpegUpload();
		Gui.waitUntil(() -> !g.getJpegUploadStatus().equals("pending"));
		assertEquals("succeeded", g.getJpegUploadStatus());
		assertEquals(stored() + ".jpg", g.getJpegURL());
		assertTrue(new File(site, g.getJpegURL()).length() > 0);
	}

	@Test
	void theJpegButtonUploadsAndGoesToTheNextPage() throws Exception {
		gdraw g = open(url("page.html"), "SendJpeg=false");
		Gui.press(g, "JPEG");
		Gui.waitUntil(() -> shown.size() > 0);
		assertEquals(url("thanks.html"), shown.get(0));
		assertTrue(new File(site, stored() + ".jpg").length() > 0);
	}

	@Test
	void anEmptyReplyCountsAsNotSentAndTheNextSendTriesAgain() throws Exception {
		// an update script that stores nothing the first time
		com.sun.net.httpserver.HttpServer script = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		java.util.concurrent.atomic.AtomicInteger posts = new java.util.concurrent.atomic.AtomicInteger();
		script.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// The first post gets an empty reply and later posts get a file name; the -1 length
			// tells HttpServer to send no body.
			byte[] reply = posts.incrementAndGet() == 1 ? new byte[0] : "drawing99.gdraw".getBytes();
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		script.start();
		try {
			gdraw g = open(url("page.html"), "UpdateURL=http://127.0.0.1:" + script.getAddress().getPort() + "/update");
			// An empty reply makes the send return an empty name and fail the upload status, and
			// the next call must post again, so the script counts two posts.
			assertEquals("", g.finalSendBackDrawing());
			assertEquals("failed", g.getJpegUploadStatus());
			assertEquals("drawing99.gdraw", g.finalSendBackDrawing());
			assertEquals(2, posts.get());
		} finally {
			script.stop(0);
		}
	}

	@Test
	void aFilePageStoresOnTheClientAndUpdateGivesTheControlsBack() throws Exception {
		// A file: URL page with StoreDrawingAtServer=false keeps the drawing in a local autosave
		// file instead of sending it.
		gdraw g = open(new File(site, "page.html").toURI().toURL(), "StoreDrawingAtServer=false", "InputFile=onfield.gdraw");
		assertEquals(0xff0000, rgb(g, 100, 50));
		assertTrue(near(rgb(g, 10, 120), 120, 180, 90)); // the image beside the page
		Gui.drag(g.getImageCanvas(), 20, 100, 300, 100);
		String autosave = g.getOutputFilename();
		assertTrue(autosave.endsWith(".tmp"), autosave);
		List<String> saved = Files.readAllLines(new File(autosave).toPath());
		assertEquals("Line " + Color.black.getRGB() + " 3 20 100 300 100 300 100", saved.get(saved.size() - 1));

		Gui.press(g, "Update");
		Gui.waitUntil(() -> shown.size() > 0);
		// The thanks page is resolved relative to the file URL of the page, not the server.
		assertEquals(new URL(new File(site, "page.html").toURI().toURL(), "thanks.html"), shown.get(0));
		Container buttons = Gui.button(g, "Update").getParent();
		// After Update on a file page, the button panel is enabled again and the cursor goes back
		// to the default.
		Gui.waitUntil(buttons::isEnabled);
		assertEquals(Cursor.DEFAULT_CURSOR, g.getCursor().getType());
		assertEquals(autosave, g.finalSendBackDrawing());
	}

	@Test
	void leavingAndComingBackReopensTheDrawingAndImageFromTheMemoryCache() throws Exception {
		gdraw g = open(url("page.html"), "StoreDrawingAtServer=false");
		Gui.drag(g.getImageCanvas(), 20, 100, 300, 100);
		g.stop();
		File image = new File(site, "field.jpg"), away = new File(site, "field.away");
		// With field.jpg renamed, the image can only come from the program's memory cache; finally
		// renames it back for later tests.
		assertTrue(image.renameTo(away)); // only the memory cache has it now
		try {
			g.start();
			Gui.waitUntil(() -> g.readyToWork() && g.getRunAction() == 0);
			assertEquals(0x000000, rgb(g, 150, 100));
			assertTrue(near(rgb(g, 10, 10), 120, 180, 90));
			List<String> autosave = Files.readAllLines(new File(g.getOutputFilename()).toPath()); // saving goes on
			assertEquals("Line " + Color.black.getRGB() + " 3 20 100 300 100 300 100", autosave.get(autosave.size() - 1));
		} finally {
			away.renameTo(image);
		}
	}

	@Test
	void anAutoReplayWaitsForThePageToShowEachCaption() throws Exception {
		gdraw g = show(url("page.html"), "InputFile=captions.gdraw", "AutoReplay=true", "SupplyCaptions=true");
		// The Java literal here holds single backslashes, which is what the doubled ones in
		// captions.gdraw must read as.
		for (String caption : List.of("First part", "Second part in C:\\new\\")) {
			// The replay halts at each caption until continueReplay, so the caption can be checked
			// while replayDone is still false.
			Gui.waitUntil(g::checkForNewCaption);
			assertEquals(caption, g.currentCaption());
			assertFalse(g.replayDone());
			g.continueReplay();
		}
		Gui.waitUntil(g::replayDone);
		assertEquals(0x0000ff, rgb(g, 100, 150));
	}

	@Test
	void theCaptionAreaStaysBlankForItsBlankTimeBeforeEachCaption() throws Exception {
		// The parameters give the caption area 1500 ms of blank time and place it below the main
		// canvas, so it is showing.
		gdraw g = open(url("page.html"), "InputFile=captions.gdraw", "Params=object caption_area; blank_time 1500; new_caption_pause 1000;"
				+ " arrangement main_container_layout; { vertical main_canvas caption_area }");
		java.awt.TextComponent captions = (java.awt.TextComponent) g.getComponentOfObject("caption_area");
		assertTrue(captions.isShowing());
		long start = System.currentTimeMillis();
		g.requestReplay();
		Gui.waitUntil(() -> captions.getText().equals("First part"));
		// The first caption may appear only after the blank time, so at least 1500 ms must have
		// passed.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		Gui.waitUntil(g::replayDone);
	}

	@Test
	void aSuspendedReplayWaitsUntilItIsResumed() throws Exception {
		gdraw g = open(url("page.html"), "InputFile=slow.gdraw", "ReplayDelay=100"); // about 2 seconds
		g.requestReplay();
		Gui.sleep(300);
		g.suspendReplay();
		// 2.5 seconds is longer than the whole 1.9-second replay, so only the suspension can keep
		// it unfinished.
		Gui.sleep(2500);
		assertFalse(g.replayDone());
		g.resumeReplay();
		Gui.waitUntil(g::replayDone);
		// (300, 150) lies on the blue stroke between the points at x 290 and 310.
		assertEquals(0x0000ff, rgb(g, 300, 150));
	}

	@Test
	void withScrollCanvasTheCanvasStandsInAScrollPane() throws Exception {
		gdraw g = open(url("page.html"), "ScrollCanvas=true");
		java.awt.Component canvas = g.getComponentOfObject("main_canvas");
		assertTrue(canvas instanceof ScrollPaneA);
		// The scroll pane takes the canvas's place in the layout under the name main_canvas and
		// holds the canvas as its child.
		assertSame(canvas, g.getImageCanvas().getParent());
		assertTrue(canvas.isShowing());
		Gui.waitUntil(g::isThere);
	}

	@Test
	void aDrawingUpdatedAndReopenedFromTheServerComesBackUnchanged() throws Exception {
		gdraw g = open(url("page.html"), "SendJpeg=false", "SequenceStepNumber=2", "SequenceStepTitle=Field walk");
		Gui.drag(g.getImageCanvas(), 20, 60, 300, 60);
		String first = g.finalSendBackDrawing();
		// The sequence parameters become the step line, number 2 with its title.
		assertTrue(read(first).contains("\nStep 2 Field walk\n"), read(first));
		gdraw again = open(url("page.html"), "SendJpeg=false", "InputFile=" + first);
		// Reopening the stored drawing and sending it back must produce identical text.
		assertEquals(read(first), read(again.finalSendBackDrawing()));
	}
}
