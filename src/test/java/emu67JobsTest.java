/*
 * Drives one live emulator through its own window, as a user would. start launches main once,
 * finds the emu67 panel among the open frames and waits for the ready line. Every job then begins
 * from the state powerOn restores. Keys are pressed by dispatching mouse presses at the centre of
 * a key's rectangle. Each helper then polls emulator fields until the emulator thread has taken
 * the key. The tests share one instance and run in name order, so a job that toggles a debug key
 * toggles it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, on the program as main starts it, driven by mouse presses on the panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class emu67JobsTest {
	/**
	 * Set once in start and never replaced, so anything one job leaves behind is seen by the next
	 * unless powerOn resets it.
	 */
	static emu67 calc;
	static Frame frame;
	static Robot robot;

	@BeforeClass
	public static void start() throws AWTException {
		robot = new Robot();
		emu67.main(new String[0]);
		// If several frames hold an emu67, the last one found wins; if none does, calc stays null
		// and the wait below throws on its first check.
		for (Frame f : Frame.getFrames())
			for (Component c : f.getComponents())
				if (c instanceof emu67) {
					calc = (emu67) c;
					frame = f;
				}
		waitFor("the ready line", () -> traced("HP-67 Java Application V2.7 Ready."));
	}

	/** Each job starts powered on, in run mode, with the debugger shown and the display at 0. */
	@Before
	public void powerOn() {
		// The DEBUG toggle is read from its own value, so it is clicked only when off; clicking it
		// unconditionally would hide the debugger.
		if (!calc.dkeys[emu67.DEBUG].value) debugKey(emu67.DEBUG);
		if (!running()) press(emu67.ON_MODE);
		if (calc.prgm_mode) press(emu67.RUN_MODE);
		press("CLX");
		shows(" 0");
	}

	static void waitFor(String what, BooleanSupplier cond) {
		// Gives every wait up to 20 s, checked every 20 ms, so a stuck emulator fails the job
		// instead of hanging the run.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wraps the checked exception so the helpers and tests need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	static void click(Rectangle r) {
		// Only a press is sent, straight to the panel, so no real pointer or window focus is
		// involved; a rectangle (10,20,40,30) is pressed at (30,35).
		calc.dispatchEvent(new MouseEvent(calc, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	static void press(Object labelOrCode) {
		// labelOrCode may be a label string or a boxed key code such as ON_MODE; the first key
		// matching either is pressed.
		for (emu67.Keyinfo k : calc.keys)
			if (k.label.equals(labelOrCode) || labelOrCode.equals(k.keycode)) {
				click(k.rect);
				// pressed_key drops below zero once the emulator has consumed the press; without
				// this wait the next press could overwrite it.
				waitFor(labelOrCode + " taken", () -> calc.pressed_key < 0);
				return;
			}
		fail("no key " + labelOrCode);
	}

	static void debugKey(int i) {
		click(calc.dkeys[i].rect);
		waitFor("debug key " + i + " taken", () -> calc.pressed_debug_key < 0);
	}

	static void shows(String text) {
		// Pads to 15 columns to match disp_buf, so " 0" is compared with " 0" plus 13 spaces and
		// "" with 15 spaces.
		String want = String.format("%-15s", text);
		waitFor("display '" + want + "', has '" + calc.disp_buf + "'", () -> calc.disp_buf.equals(want));
	}

	static void type(String digits) {
		// Checks the display after each digit, so "123" expects " 1", " 12" and then " 123".
		for (int i = 1; i <= digits.length(); i++) {
			press(digits.substring(i - 1, i));
			shows(" " + digits.substring(0, i));
		}
	}

	static boolean running() {
		return calc.dkeys[emu67.RUN].value;
	}

	static boolean traced(String line) {
		// Searches the whole trace buffer, not only its newest line.
		return Arrays.asList(calc.trace_buf.buf).contains(line);
	}

	static String[] cardLines() {
		// Splits on LF with an optional CR, so either line ending gives the same records.
		return calc.cardtext.getText().split("\r?\n");
	}

	@Test
	public void job01_startReadsTheListingAndOpensTheWindows() {
		int loaded = 0;
		// The expected word count is the number of zero entries in bpt[0][0], which must equal the
		// count the loader traced.
		for (byte b : calc.bpt[0][0]) loaded += b == 0 ? 1 : 0;
		assertTrue(traced("Read " + loaded + " words of microcode from ROM image"));
		assertTrue(loaded > 0);
		assertEquals(760, frame.getWidth());
		assertEquals(604, frame.getHeight());
		assertTrue(frame.isVisible() && calc.debugframe.isVisible() && calc.cardframe.isVisible());
	}

	@Test
	public void job02_onAndOffSwitchesAndDebuggerToggles() {
		// OFF blanks the display and clears RUN; the RUN debug key alone brings back " 0", and
		// STOP blanks it again.
		press(emu67.OFF_MODE);
		shows("");
		assertFalse(running());
		debugKey(emu67.RUN);
		shows(" 0");
		debugKey(emu67.STOP);
		shows("");
		assertFalse(running());
	}

	@Test
	public void job03_digitsThenClx() {
		type("123");
		press("CLX");
		shows(" 0");
	}

	@Test
	public void job04_programModeLayoutAndBack() {
		type("12");
		press(emu67.PGM_MODE);
		shows("12000 00 00 00");
		assertTrue(calc.prgm_mode);
		press(emu67.RUN_MODE);
		shows(" 12");
	}

	/** The colour on screen at a point of the panel. */
	static Color pixel(int x, int y) {
		Point o = calc.getLocationOnScreen();
		return robot.getPixelColor(o.x + x, o.y + y);
	}

	@Test
	public void job05_hSwapsTheFaceUntilTheNextKey() {
		// Samples the normal face colour first; the final assertion proves it is not black, so the
		// two waits can tell the faces apart.
		Color face = pixel(120, 300);
		press("h");
		waitFor("the h face", () -> calc.black && pixel(120, 300).equals(Color.BLACK));
		shows(" 0");
		press("CLX");
		waitFor("the plain face", () -> !calc.black && pixel(120, 300).equals(face));
		assertFalse(face.equals(Color.BLACK));
	}

	@Test
	public void job06_debugToggleHidesAndResets() {
		// TRACE, ENABLE1 and SLOW are switched on so that hiding the debugger can be seen to clear
		// all of them and the breakpoint flag while the calculator keeps running.
		debugKey(emu67.TRACE);
		debugKey(emu67.ENABLE1);
		debugKey(emu67.SLOW);
		debugKey(emu67.DEBUG);
		waitFor("the debug window hidden", () -> !calc.debugframe.isVisible());
		assertFalse(calc.dkeys[emu67.SLOW].value || calc.dkeys[emu67.TRACE].value
				|| calc.dkeys[emu67.ENABLE1].value || calc.anyBPsEnabled);
		assertTrue(running());
		debugKey(emu67.DEBUG);
		waitFor("the debug window shown", () -> calc.debugframe.isVisible());
	}

	@Test
	public void job07_traceListsWordsAndRegsAddsRegisterLines() {
		debugKey(emu67.TRACE);
		waitFor("a listing line", () -> calc.trace_buf.get(1).matches(".{7}L[0-7]{5}:.*"));
		debugKey(emu67.INCREGS);
		for (String reg : new String[] {"  A=", "  D=", "  F="})
			waitFor(reg + " lines", () -> Arrays.stream(calc.trace_buf.buf).anyMatch(l -> l.startsWith(reg)));
		debugKey(emu67.INCREGS);
		debugKey(emu67.TRACE);
	}

	@Test
	public void job08_stepRunsOneWordAndSlowRuns() {
		debugKey(emu67.STEP);
		waitFor("the step", () -> !calc.step);
		assertFalse(running());
		// pc after the first step is the word the second step runs, so it must come back as
		// prev_pc.
		int next = calc.pc;
		debugKey(emu67.STEP);
		waitFor("the second step", () -> !calc.step);
		assertEquals(next, calc.prev_pc);
		assertEquals(calc.reg_to_string(calc.a), calc.prevReg[0]);
		for (int i = 0; i < 5; i++) {
			// the A row on screen holds its digits, drawn in black, every time it is looked at
			Rectangle r = calc.regRect[0];
			Point o = calc.getLocationOnScreen();
			BufferedImage row = robot.createScreenCapture(new Rectangle(o.x + r.x, o.y + r.y, r.width, r.height));
			boolean ink = false;
			// Scans the middle scan line of the row; the mask drops alpha, so any pure black pixel
			// counts as ink.
			for (int x = 0; x < r.width; x++) ink |= (row.getRGB(x, r.height / 2) & 0xffffff) == 0;
			assertTrue("register row drawn", ink);
			robot.delay(100);
		}
		// The next-word line must show the source text stored for the current pc.
		assertEquals(calc.source[0][0][calc.pc], calc.nextString[0]);
		debugKey(emu67.SLOW);
		assertTrue(running());
		int at = calc.prev_pc;
		// SLOW runs again, so waiting for prev_pc to move proves words are still being executed.
		waitFor("slow words", () -> calc.prev_pc != at);
		debugKey(emu67.SLOW);
	}

	@Test
	public void job09_breakpointStopsTheRun() {
		robot.delay(300); // the CLX of powerOn done, pc is in the idle loop
		int addr = calc.pc;
		// The address is keyed in octal, one digit key each: 83 is "123", so BP1, BP2 and BP3 are
		// pressed.
		for (char d : Integer.toOctalString(addr).toCharArray()) debugKey(emu67.BP0 + d - '0');
		assertEquals(addr, calc.bpinput);
		debugKey(emu67.SET1);
		assertEquals(addr, calc.bpReg[0]);
		debugKey(emu67.ENABLE1);
		// The idle loop returns to the sampled address, so the armed breakpoint stops the run with
		// pc there.
		waitFor("the breakpoint", () -> !running());
		assertEquals(addr, calc.pc);
		debugKey(emu67.ENABLE1);
		debugKey(emu67.BPCLR);
	}

	@Test
	public void job10_memoryDumps() {
		// Emptied first so the text checks see only this key's output.
		calc.debugtext.setText("");
		debugKey(emu67.MEMP);
		waitFor("MP", () -> calc.debugtext.getText().contains("addr = 57 (0->13)"));
		assertTrue(calc.debugtext.getText().contains("addr = 20 (0->13)"));
		calc.debugtext.setText("");
		debugKey(emu67.MEMD);
		waitFor("MD of all", () -> calc.debugtext.getText().contains("addr = 0 (0->13)"));
		assertTrue(calc.debugtext.getText().contains("addr = 77 (0->13)"));
		calc.debugtext.setText("");
		for (int d : new int[] {7, 6}) debugKey(emu67.BP0 + d);
		debugKey(emu67.MEMD);
		waitFor("MD of 76", () -> calc.debugtext.getText().contains("addr = 76 (0->13)"));
		// Exactly one "addr =" header splits the text into two parts, so the count is 1 only when
		// MD dumped the single keyed address.
		assertEquals(1, calc.debugtext.getText().split("addr =").length - 1);
		debugKey(emu67.BPCLR);
		debugKey(emu67.MEMS);
		waitFor("Stat", () -> calc.debugtext.getText().contains("Status Reg14 addr76 (0->13)"));
	}

	@Test
	public void job11_clrCdEmptiesCardAndDebug() {
		calc.cardtext.setText("card");
		calc.debugtext.setText("debug");
		debugKey(emu67.CRDCLR);
		assertEquals("", calc.cardtext.getText());
		assertEquals("", calc.debugtext.getText());
	}

	@Test
	public void job12_cardWriteAfterWData() {
		type("1234567");
		calc.cardtext.setText("old");
		press("ENTER^");
		shows(" 0");
		waitFor("the card window cleared", () -> calc.cardtext.getText().isEmpty());
		// The CARD key writes 35 records: one of zeros, then 34 holding the typed digits, each
		// digit preceded by a space.
		debugKey(emu67.CARD);
		waitFor("35 records", () -> cardLines().length == 35);
		assertEquals(" 0 0 0 0 0 0 0", cardLines()[0]);
		for (int i = 1; i < 35; i++) assertEquals(" 1 2 3 4 5 6 7", cardLines()[i]);
	}

	@Test
	public void job13_cardReadShowsDigitsIgnoresExtraAndShortCardIsRefused() {
		StringBuilder card = new StringBuilder(" 0 0 0 0 0 0 0\n");
		for (int i = 1; i < 35; i++) card.append(" 7 6 5 4 3 2 1\n");
		calc.cardtext.setText(card.toString());
		debugKey(emu67.CARD2);
		shows(" 7654321");
		press("CLX");
		shows(" 0");
		calc.cardtext.setText(card + " 1 1 1 1 1 1 1\n"); // a 36th record: past the 245 digits read
		debugKey(emu67.CARD2);
		shows(" 7654321");
		// A four-character image is refused with a message, nothing is inserted and the display
		// keeps the digits read earlier.
		calc.cardtext.setText("1234");
		debugKey(emu67.CARD);
		waitFor("the message", () -> calc.debugtext.getText().contains("Invalid Card image length 4"));
		assertEquals(0, calc.card_inserted);
		assertEquals(String.format("%-15s", " 7654321"), calc.disp_buf);
	}
}
