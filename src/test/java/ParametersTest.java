/*
 * Checks how gdraw builds its settings: parse sets the page's Params text, then
 * getParametersFromResource reads the bundled resource with those params on top. The tests ask the
 * objects, colors and arrangements that result through the getters.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The parameter grammar: the shipped resource, then the page's Params on top of it. */
class ParametersTest {

	static gdraw parse(String params) {
		gdraw g = new gdraw();
		// Params must be set before parsing, because getParametersFromResource reads them after
		// the resource.
		g.params = params;
		g.getParametersFromResource();
		return g;
	}

	@Test
	void pageParamsAddAndOverrideTheResourceObjectsColorsAndArrangements() {
		gdraw g = parse("object update_button; is tool_button; text \"Send it\"\n"
				+ "object pen_color_choice; initial_choice pink\n"
				+ "colors; Pink 255 200 200\n"
				+ "arrangement main_button_row\n{ horizontal update_button 4 px { vertical undo_button redo_button } }");

		Button send = g.makeButton("update_button");
		assertEquals("Send it", send.getLabel());
		// The button takes this font from tool_button through its is line, not from its own entry.
		assertEquals(new Font("Helvetica", Font.PLAIN, 11), send.getFont()); // through "is tool_button"
		assertEquals("pink", g.getString("pen_color_choice", "initial_choice", null));
		// Overriding initial_choice leaves the resource's choices list as it was.
		assertEquals(List.of("black", "red", "green", "blue", "yellow", "orange", "purple", "brown", "gray", "white"),
				g.getVector("pen_color_choice", "choices"));
		// Pink is defined capitalised and found in lower case, and the resource's red is found as
		// Red, so lookups must ignore case.
		assertEquals(new Color(255, 200, 200), g.colorNamed("pink"));
		assertEquals(new Color(255, 0, 0), g.colorNamed("Red"));
		assertEquals(720, g.getInt("separate_window", "width", 0));

		Arrangement row = g.getArrangement("main_button_row");
		assertEquals("horizontal", row.getDirection());
		assertEquals("update_button", row.elementAt(0));
		// A spacing of 4 px is kept as the number 4 among the arrangement's names.
		assertEquals(4, row.elementAt(1));
		Arrangement inner = (Arrangement) row.elementAt(2);
		assertEquals("vertical", inner.getDirection());
		assertEquals(List.of("undo_button", "redo_button"), List.of(inner.elementAt(0), inner.elementAt(1)));
		assertEquals("main_canvas", g.getArrangement("main_container_layout").elementAt(0));
	}

	@Test
	void aBadValueIsReportedAndTheRestStillParses() {
		// This text holds a non-numeric width, a text with two values and a color with only two
		// numbers, and each must be skipped or cut short without stopping the parse.
		gdraw g = parse("object a; width wide; text \"one\" \"two\"; height 7\ncolors; teal 0 128\nobject b; text \"B\"");
		assertEquals(7, g.getInt("a", "height", 0));
		assertEquals("one", g.getString("a", "text", null)); // a single-valued parameter keeps its first value
		// A color line needs three numbers; teal has two, so no color is defined.
		assertNull(g.colorNamed("teal"));
		assertEquals("B", g.getString("b", "text", null));
	}
}
