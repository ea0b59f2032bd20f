/*
 * Runs the stand-alone program through its window: strokes, text, undo, compare and replay are
 * driven with Gui's posted events. The tests then read the autosave file, saved drawings or JPEGs,
 * or sample the canvas back buffer. Each test starts the program afresh with Gui.startStandAlone,
 * and close disposes of every window afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the stand-alone program, driven through its window. */
class StandAloneTest {

	@TempDir
	static File tmp;

	@BeforeAll
	static void temporaryFolder() {
		// the autosave file goes below the temporary folder (SystemInformation folder 1)
		System.setProperty("java.io.tmpdir", tmp.getPath());
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	static int rgb(gdraw g, int x, int y) {
		g.getImageCanvas().repaintAndWait();
		return ((BufferedImage) g.getBackBuffer()).getRGB(x, y) & 0xffffff;
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(new File(file).toPath());
	}

	@Test
	void aStrokeStaysOnAWhiteCanvasAndIsAutosaved() throws Exception {
		gdraw g = Gui.startStandAlone();
		// The drag has three points, so the saved stroke holds them plus the repeated end point.
		Gui.drag(g.getImageCanvas(), 100, 100, 150, 100, 200, 100);
		assertEquals(0x000000, rgb(g, 150, 100));
		assertEquals(0xffffff, rgb(g, 150, 150));
		Gui.drag(g.getImageCanvas(), 100, 200, 200, 200);
		assertEquals(0x000000, rgb(g, 150, 200));
		assertEquals(0x000000, rgb(g, 150, 100));
		List<String> saved = lines(g.getOutputFilename());
		// Here the stroke is the second-last line of the autosave file.
		assertEquals("Line " + Color.black.getRGB() + " 3 100 100 150 100 200 100 200 100", saved.get(saved.size() - 2));
	}

	static java.awt.Container window(gdraw g) {
		// Buttons such as Save As live in the frame around the canvas, not in the applet panel.
		return gdraw.getFrame(g.getImageCanvas());
	}

	/** types the text into the annotation area: the area hands each key to the applet */
	static void type(gdraw g, String text) {
		// Only one TextEntryArea is expected, so the first one found is the annotation area.
		TextEntryArea area = Gui.find(window(g), TextEntryArea.class, null);
		Gui.onEventThread(() -> {
			area.setText(text);
			// Setting the text alone raises no event, so a key release is sent to make the area
			// hand the text on.
			area.handleEvent(new java.awt.Event(area, java.awt.Event.KEY_RELEASE, null));
		});
	}

	/** presses a button that asks for a file and chooses that file */
	static void useFile(java.awt.Container w, String button, File file) {
		Gui.press(w, button);
		Gui.chooseFile(file);
		// flush waits until the events from choosing the file have been handled.
		Gui.flush();
	}

	@Test
	void saveAsThenOpenGivesTheSameDrawing() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		Gui.drag(g.getImageCanvas(), 10, 10, 60, 60);
		// Pause adds a pause line using the default of 1000 ms.
		Gui.press(w, "Pause");
		Gui.press(w, "Text");
		Gui.click(g.getImageCanvas(), 100, 150);
		type(g, "Hello there");
		Gui.press(w, "Done");
		Gui.flush();
		File a = new File(tmp, "a.gdraw"), b = new File(tmp, "b.gdraw");
		useFile(w, "Save As", a);
		useFile(w, "Open", a);
		useFile(w, "Save As", b);
		List<String> saved = lines(a.getPath());
		assertEquals(List.of("Drawing  sketchserver.example drawing program test, format version 0.2",
				"Photo none null", "Bounds 0 0 500 300", "Step 0 ", "Line -16777216 3 10 10 60 60 60 60",
				"Pause 1000", "Text 1 100 150 18 Plain black Hello there"), saved);
		// A second Save As after reopening must write exactly the same lines.
		assertEquals(saved, lines(b.getPath()));
	}

	@Test
	void penChoicesShapeTheStrokeAndSaveJpegKeepsTheDrawing() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		Gui.pick((java.awt.Choice) g.getComponentOfObject("pen_color_choice"), "red");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("pen_width_choice"), "5");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("pen_type_choice"), "50");
		// The drag repeats its last point, and the saved stroke holds the added points 160 and 230
		// as well.
		Gui.drag(g.getImageCanvas(), 20, 40, 300, 40, 300, 40);
		File jpeg = new File(tmp, "d.jpg");
		useFile(w, "Save JPEG", jpeg);

		javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReadersByFormatName("jpeg").next();
		reader.setInput(javax.imageio.ImageIO.createImageInputStream(jpeg));
		BufferedImage picture = reader.read(0);
		assertEquals(500, picture.getWidth());
		Color stroke = new Color(picture.getRGB(150, 40)), paper = new Color(picture.getRGB(150, 200));
		assertTrue(stroke.getRed() > 200 && stroke.getGreen() < 60 && stroke.getBlue() < 60, stroke.toString());
		assertTrue(paper.getRed() > 240 && paper.getGreen() > 240 && paper.getBlue() > 240, paper.toString());

		// Comments are read from the native JPEG metadata tree, where each one is a com node.
		org.w3c.dom.NodeList comments = ((org.w3c.dom.Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
				.getElementsByTagName("com");
		java.util.ArrayList<String> texts = new java.util.ArrayList<>();
		for (int i = 0; i < comments.getLength(); i++)
			texts.add(((javax.imageio.metadata.IIOMetadataNode) comments.item(i)).getAttribute("comment"));
		// Each line of the saved drawing, newline included, becomes one JPEG comment.
		assertEquals(List.of("Drawing  sketchserver.example drawing program test, format version 0.2\n", "Photo none null\n",
				"Bounds 0 0 500 300\n", "Step 0 \n", "Line " + Color.red.getRGB() + " 5 20 40 160 40 230 40 300 40\n"), texts);
	}

	@Test
	void newDrawingOverAChosenImageShowsTheImageUnderTheStrokes() throws Exception {
		File png = new File(tmp, "field.png");
		BufferedImage field = new BufferedImage(400, 250, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D fg = field.createGraphics();
		fg.setColor(new Color(0, 200, 0));
		fg.fillRect(0, 0, 400, 250);
		javax.imageio.ImageIO.write(field, "png", png);

		gdraw g = Gui.startStandAlone();
		Gui.press(window(g), "New");
		Gui.press(Gui.waitForDialog("Do you want a background image?"), "Choose image");
		Gui.chooseFile(png);
		Gui.flush();
		Gui.drag(g.getImageCanvas(), 20, 40, 300, 40);
		// The image was filled with (0, 200, 0), which is 0x00c800, below the stroke.
		assertEquals(0x00c800, rgb(g, 150, 100));
		assertEquals(0x000000, rgb(g, 150, 40));
		List<String> saved = lines(g.getOutputFilename());
		// The photo line comes second in the file, after the header.
		assertEquals("Photo here field.png", saved.get(1));
		assertEquals("Line " + Color.black.getRGB() + " 3 20 40 300 40 300 40", saved.get(saved.size() - 1));
	}

	@Test
	void undoRedoAndTheEraser() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		Gui.drag(g.getImageCanvas(), 20, 50, 300, 50);
		Gui.drag(g.getImageCanvas(), 20, 100, 300, 100);
		// Redo stays disabled until something has been undone.
		assertFalse(Gui.button(w, "Redo").isEnabled());

		Gui.press(w, "Undo");
		Gui.flush();
		assertEquals(0xffffff, rgb(g, 150, 100));
		assertEquals(0x000000, rgb(g, 150, 50));
		assertTrue(Gui.button(w, "Redo").isEnabled());

		Gui.press(w, "Redo");
		Gui.flush();
		assertEquals(0x000000, rgb(g, 150, 100));
		assertFalse(Gui.button(w, "Redo").isEnabled());

		Gui.press(w, "Eraser");
		Gui.flush();
		Gui.button(w, "Erasing");
		Gui.drag(g.getImageCanvas(), 150, 30, 150, 70);
		assertEquals(0xffffff, rgb(g, 150, 50));
		assertEquals(0x000000, rgb(g, 100, 50));
		List<String> saved = lines(g.getOutputFilename());
		// An eraser stroke is saved as a line whose color is erase.
		assertEquals("Line erase 3 150 30 150 70 150 70", saved.get(saved.size() - 1));

		// A new drawing must drop what Undo left to redo, so Redo stays disabled.
		Gui.press(w, "Undo"); // then a new drawing leaves nothing to redo
		Gui.press(w, "New");
		Gui.press(Gui.waitForDialog("The current drawing has not been saved."), "Do not save drawing");
		Gui.press(Gui.waitForDialog("Do you want a background image?"), "No background image");
		Gui.waitUntil(() -> g.readyToWork() && g.getRunAction() == 0);
		Gui.press(w, "Redo");
		Gui.flush();
		g.getImageCanvas().repaintAndWait();
		assertFalse(Gui.button(w, "Redo").isEnabled());
	}

	@Test
	void aTextAnnotationIsStyledMovedAndSaved() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		Gui.press(w, "Text");
		Gui.click(g.getImageCanvas(), 100, 150);
		type(g, "Note");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("text_style_choice"), "Bold");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("text_size_choice"), "24");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("text_color_choice"), "red");
		Gui.press(w, "Done");
		Gui.flush();
		List<String> saved = lines(g.getOutputFilename());
		assertEquals("Text 1 100 150 24 Bold red Note", saved.get(saved.size() - 1));

		Gui.press(w, "Text");
		Gui.flush();
		g.getImageCanvas().repaintAndWait();
		// The drag starts on the text and moves it by (50, 50), from (100, 150) to (150, 200).
		Gui.drag(g.getImageCanvas(), 110, 140, 130, 160, 160, 190);
		Gui.press(w, "Done");
		Gui.flush();
		saved = lines(g.getOutputFilename());
		assertEquals("Text 1 150 200 24 Bold red Note", saved.get(saved.size() - 1));
		g.getImageCanvas().repaintAndWait();
		BufferedImage shown = (BufferedImage) g.getBackBuffer();
		// The red text must appear somewhere along row 190, above the new baseline at y 200.
		assertTrue(java.util.stream.IntStream.range(150, 250).anyMatch(x -> (shown.getRGB(x, 190) & 0xffffff) == 0xff0000));
	}

	@Test
	void compareCutsALassoSwitchesAndChoosesAndAReplayRepeatsTheCut() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		Gui.drag(g.getImageCanvas(), 20, 100, 300, 100);
		Gui.press(w, "Text");
		Gui.click(g.getImageCanvas(), 100, 200);
		type(g, "Keep");
		Gui.press(w, "Done");
		Gui.press(w, "Compare");
		// The lasso outlines the rectangle from (100, 80) to (200, 120) and closes at its start
		// point.
		Gui.drag(g.getImageCanvas(), 100, 80, 200, 80, 200, 120, 100, 120, 100, 80);
		// (200, 100) lies on the right edge of the lasso, which is drawn in cyan.
		assertEquals(0x00ffff, rgb(g, 200, 100)); // the whole outline and the text stay shown until Cut
		BufferedImage shown = (BufferedImage) g.getBackBuffer();
		assertTrue(java.util.stream.IntStream.range(100, 150).anyMatch(x -> (shown.getRGB(x, 195) & 0xffffff) == 0));
		Gui.press(w, "Cut");
		Gui.flush();
		// Cut clears inside the outline and keeps the stroke outside it at (50, 100).
		assertEquals(0xffffff, rgb(g, 150, 100));
		assertEquals(0x000000, rgb(g, 50, 100));
		Gui.press(w, "Switch");
		Gui.flush();
		assertEquals(0x000000, rgb(g, 150, 100)); // the original
		Gui.press(w, "Switch");
		// After switching back to the cut version, Choose keeps it, which is saved as Choice 1.
		Gui.press(w, "Choose");
		Gui.flush();
		assertEquals(0xffffff, rgb(g, 150, 100));
		List<String> saved = lines(g.getOutputFilename());
		assertEquals(List.of("Cut 3 100 80 200 80 200 120 100 120 100 80 100 80", "Choice 1"), saved.subList(saved.size() - 2, saved.size()));

		Gui.press(w, "Replay");
		Gui.waitUntil(g::replayDone);
		// The replay must repeat the cut, leaving the same pixels as before.
		assertEquals(0xffffff, rgb(g, 150, 100));
		assertEquals(0x000000, rgb(g, 50, 100));

		File c = new File(tmp, "c.gdraw"), d = new File(tmp, "d.gdraw");
		useFile(w, "Save As", c);
		useFile(w, "Open", c);
		assertEquals(0xffffff, rgb(g, 150, 100));
		assertEquals(0x000000, rgb(g, 50, 100));
		useFile(w, "Save As", d);
		assertEquals(lines(c.getPath()), lines(d.getPath()));
	}

	@Test
	void pauseAndStepMarksAreSavedAndTheReplayKeepsThePause() throws Exception {
		gdraw g = Gui.startStandAlone();
		java.awt.Container w = window(g);
		// The pause length is picked before pressing Pause, so the pause line holds 2000.
		Gui.pick((java.awt.Choice) g.getComponentOfObject("pause_choice"), "2000");
		Gui.press(w, "Pause");
		Gui.pick((java.awt.Choice) g.getComponentOfObject("step_choice"), "2");
		Gui.drag(g.getImageCanvas(), 20, 100, 300, 100);
		Gui.flush();
		List<String> saved = lines(g.getOutputFilename());
		assertEquals(List.of("Step 0 ", "Pause 2000", "Step 2 ", "Line " + Color.black.getRGB() + " 3 20 100 300 100 300 100"),
				saved.subList(saved.size() - 4, saved.size()));

		long start = System.currentTimeMillis();
		Gui.press(w, "Replay");
		Gui.waitUntil(g::replayDone);
		// The replay must wait for the 2000 ms pause before finishing.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(0x000000, rgb(g, 150, 100));
		// After the replay, the step choice shows the last step mark, 2.
		assertEquals("2", ((java.awt.Choice) g.getComponentOfObject("step_choice")).getSelectedItem());
	}
}
