/*
 * Checks the emulator's rules directly, without the window or its emulator thread. bench builds a
 * packed but hidden panel and blocks the thread start. It then installs the operation table and
 * breakpoints, with base 10 arithmetic. Each test sets registers, runs hand-built microcode words
 * through exec and compares the results. reg builds registers digit by digit from the top. One
 * test runs the real emulator loop on its own daemon thread and stops it by clearing RUN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, each on a fresh panel that no emulator thread drives. */
public class emu67RulesTest {
	emu67 e;

	@Before
	public void bench() {
		e = new emu67();
		Frame f = new Frame();
		f.add(e);
		f.pack();
		e.calcRunning = true; // init then starts no emulator thread
		e.init();
		e.init_ops();
		e.init_breakpoints();
		// Starts every test in decimal, which several expected results depend on.
		e.arithmetic_base = 10;
	}

	void exec(int word) {
		// op_fcn is indexed by the whole word, and the word is passed on so the handler can decode
		// its own operand bits.
		e.op_fcn[word].execute(word);
	}

	void arith(int op, int field) {
		// Builds an arithmetic word: op 13 with field 1 gives 13<<5 | 1<<2 | 2 = 422, the low bits
		// 2 marking the arithmetic class.
		exec(op << 5 | field << 2 | 2);
	}

	static byte[] reg(int... digitsFrom13) {
		byte[] r = new byte[emu67.WSIZE];
		// The first argument lands in digit 13 and later ones go downward, so reg(5) sets digit 13
		// to 5 and leaves every other digit 0.
		for (int i = 0; i < digitsFrom13.length; i++) r[13 - i] = (byte) digitsFrom13[i];
		return r;
	}

	@Test
	public void arithmeticFieldsAndCarriesInBase10() {
		e.a = reg(9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9);
		e.p = 1;
		// With p = 1 the field is digits 0..1, so 99 + 1 leaves 00 there with a carry out of 1 and
		// the upper nines untouched.
		arith(13, 1); // a + 1 -> a over wp: digits 0..p
		assertArrayEquals(reg(9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 0, 0), e.a);
		assertEquals(1, e.carry);
		arith(13, 2); // x: digit 2 alone
		assertArrayEquals(reg(9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 0, 0, 0), e.a);
		arith(0, 5); // 0 -> a over wx: 3..12
		assertArrayEquals(reg(9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), e.a);
		assertEquals(0, e.carry);
		e.c = reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
		// Over digits 0..2, 000 - 003 gives 997 in ten's complement; with a borrow already set the
		// same subtraction gives 996.
		arith(20, 3); // 0 - c over wxs: ten's complement
		assertArrayEquals(reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 7), e.c);
		e.c = reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
		arith(21, 3); // with a borrow in: nine's complement
		assertArrayEquals(reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 6), e.c);
		e.c = reg(5);
		arith(15, 4); // c + 1 -> c over s: digit 13 alone
		assertArrayEquals(reg(6), e.c);
		e.b = reg(1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3, 4, 5);
		arith(30, 7); // shift right b over wa: 3..13, the top gets 0
		assertArrayEquals(reg(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 3, 4, 5), e.b);
		arith(14, 6); // shift left a over m
		assertArrayEquals(reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), e.a);
	}

	@Test
	public void pOutOfRangeLeavesFieldPAloneAndWidensWp() {
		e.a = reg(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		e.p = 14;
		// p = 14 is outside 0..13, so field p selects no digit while wp clears all fourteen.
		arith(0, 0);
		assertArrayEquals(reg(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), e.a);
		arith(0, 1);
		assertArrayEquals(reg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), e.a);
	}

	@Test
	public void base16AfterBinaryAndBackToDecimal() {
		e.a = reg(9);
		e.c = reg(8);
		exec(0x110); // binary
		// In base 16, 9 + 8 = 17 leaves 1 with carry 1; subtracting 1 from 0 fills every digit
		// with 15.
		arith(10, 4); // a + c -> a over s
		assertArrayEquals(reg(1), e.a);
		assertEquals(1, e.carry);
		e.c = reg(0);
		arith(19, 6); // c - 1 -> c over m
		assertArrayEquals(reg(15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15), e.c);
		exec(0x308); // decimal
		e.a = reg(9);
		e.c = reg(8);
		// After decimal is restored, 9 + 8 = 17 leaves 7.
		arith(10, 4);
		assertArrayEquals(reg(7), e.a);
	}

	@Test
	public void testWordsSetCarryForTheBranch() {
		e.a = reg(1, 2);
		e.c = reg(1, 3);
		// Test words only set carry and if_flag: a and the stack register t must come out
		// unchanged.
		byte[] stackT = e.t.clone();
		arith(24, 6); // a - c sets carry: a below c
		assertEquals(1, e.carry);
		assertTrue(e.if_flag);
		assertArrayEquals(reg(1, 2), e.a);
		assertArrayEquals(stackT, e.t);
		e.carry = 0;
		arith(23, 4); // c = 0? over s: digit 13 is 1, so carry 1 and no branch
		assertEquals(1, e.carry);
		e.carry = 0;
		arith(27, 2); // c = 0? over x: all zero, so carry 1
		assertEquals(1, e.carry);
		arith(27, 6); // over m: a digit is set, so carry 0 and the branch is taken
		assertEquals(0, e.carry);
	}

	/** The emulator loop itself runs a small program: a test word, its address, and gotos. */
	@Test
	public void branchesInTheEmulatorLoop() throws InterruptedException {
		int[] program = {
			4 << 6 | 0x14, 6, // 0: if s4 = 1 (clear: carry 1, address 6 passed over)
			6 << 6 | 0x04, // 2: set s6
			6 << 6 | 0x14, 7, // 3: if s6 = 1 -> 7
			8 << 6 | 0x04, // 5: set s8 (jumped over)
			9 << 6 | 0x04, // 6: set s9 (jumped over)
			8 << 5 | 6 << 2 | 2, // 7: 0 -> c
			19 << 5 | 6 << 2 | 2, // 8: c - 1 -> c, carry 1
			12 << 2 | 3, // 9: goto 12, not taken after carry 1
			10 << 6 | 0x04, // 10: set s10
			13 << 2 | 3, // 11: goto 13, taken
			11 << 6 | 0x04, // 12: set s11 (jumped over)
			13 << 2 | 3, // 13: goto 13
		};
		// Loads the program from address 0 of ucode[0][0], where the emulator loop is expected to
		// start.
		for (int i = 0; i < program.length; i++) e.ucode[0][0][i] = (short) program[i];
		e.dkeys[emu67.RUN].value = true;
		Thread run = new Thread(e::emulator);
		run.setDaemon(true);
		run.start();
		// Waits at most 200 × 20 ms = 4 s for s10 and the final self-loop at 13.
		for (int i = 0; i < 200 && !(e.s[10] == 1 && e.prev_pc == 13); i++) Thread.sleep(20);
		e.dkeys[emu67.RUN].value = false;
		assertEquals(13, e.prev_pc);
		// Only s6 and s10 end set, proving that both branches and the taken goto skipped their
		// words.
		assertArrayEquals(new byte[] {1, 0, 0, 1, 0}, new byte[] {e.s[6], e.s[8], e.s[9], e.s[10], e.s[11]});
	}

	@Test
	public void gotoJsbAndReturn() {
		e.pc = 0x105;
		e.prev_carry = 1;
		// A goto with prev_carry 1 is not taken, so pc stays at 0x105.
		exec(0x20 << 2 | 3);
		assertEquals(0x105, e.pc);
		e.prev_carry = 0;
		exec(2 << 6 | 0x34); // del sel rom 2, used by the next goto
		// After del sel rom 2, the goto to 0x20 lands at 0x220, and a repeated goto stays at
		// 0x220.
		exec(0x20 << 2 | 3);
		assertEquals(0x220, e.pc);
		exec(0x20 << 2 | 3);
		assertEquals(0x220, e.pc);
		// Three nested jsb on the two-slot stack: the oldest return address is lost.
		e.pc = 0x105;
		exec(0x20 << 2 | 1);
		assertEquals(0x120, e.pc);
		e.pc = 0x121;
		exec(0x30 << 2 | 1);
		e.pc = 0x131;
		exec(0x40 << 2 | 1);
		// The returns give 0x131 and 0x121, then 0x131 again instead of 0x105.
		exec(0x210);
		assertEquals(0x131, e.pc);
		exec(0x210);
		assertEquals(0x121, e.pc);
		exec(0x210);
		assertEquals(0x131, e.pc);
	}

	@Test
	public void pTestOperandZeroFollowsHowPMoved() {
		int eq = 11 << 6 | 0x24, ne = 11 << 6 | 0x2c; // operand 11 tests position 0
		e.p = 1;
		// With p = 1 and both recorded moves +1, operand 11 equals p: carry 0 and if_flag set. p =
		// 13 then differs, -1 moves match again, a 0 move differs, and p = 0 matches.
		e.p_change[1] = e.p_change[2] = 1;
		exec(eq);
		assertEquals(0, e.carry);
		assertTrue(e.if_flag);
		exec(ne);
		assertEquals(1, e.carry);
		e.p = 13;
		exec(eq);
		assertEquals(1, e.carry);
		e.p_change[1] = e.p_change[2] = -1;
		exec(eq);
		assertEquals(0, e.carry);
		e.p_change[2] = 0;
		exec(eq);
		assertEquals(1, e.carry);
		e.p = 0;
		exec(eq);
		assertEquals(0, e.carry);
	}

	@Test
	public void loadConstantFillsDownwardAndPWraps() {
		e.p = 0;
		// Writes the constant at digit p and then moves p down, wrapping 0 to 13; with p = 14
		// nothing is written and p still becomes 13.
		exec(7 << 6 | 0x18);
		assertEquals(7, e.c[0]);
		assertEquals(13, e.p);
		e.p = 14;
		e.c = reg(0);
		exec(5 << 6 | 0x18);
		assertArrayEquals(reg(0), e.c);
		assertEquals(13, e.p);
		e.p = 0;
		// p - 1 from 0 wraps to 13, and p + 1 from 13 wraps back to 0.
		exec(0x190); // p - 1
		assertEquals(13, e.p);
		exec(0x1d0); // p + 1
		assertEquals(0, e.p);
		exec(10 << 6 | 0x3c); // p = operand 10
		assertEquals(13, e.p);
	}

	@Test
	public void cardRecordLayouts() {
		e.makecard();
		e.record = 0;
		// With record 0 the first write gives a line of zeros; the second writes digits 13..7 of
		// ram[153], with 10 shown as a.
		e.CardWrite();
		e.ram[153] = reg(10, 2, 3, 4, 5, 6, 7);
		e.CardWrite();
		assertEquals(" 0 0 0 0 0 0 0\n a 2 3 4 5 6 7\n", e.cardtext.getText().replace("\r", ""));
		assertEquals(2, e.record);
		e.cardtext.setText(" 1 2 3 4 5 6 7\n 8 9 a b c d e\n 7 6 5 4 3 2 1\n 1 1 1 1 1 1 2\n");
		e.record = 1;
		// Record 1 reads the second line, taking hex letters as 10..14, into digits 13..7 of
		// ram[155]; each read advances record.
		e.CardRead();
		assertArrayEquals(reg(8, 9, 10, 11, 12, 13, 14), e.ram[155]);
		e.record = 3; // odd records from 3 on fill digits 6..0 too
		e.CardRead();
		assertArrayEquals(reg(1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2), e.ram[155]);
		assertEquals(4, e.record);
	}

	@Test
	public void displayColumnsInRunAndProgramMode() {
		e.display_enable = true;
		e.a = reg(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 12, 14);
		e.b = reg(0, 0, 0, 3, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0);
		// Each call rebuilds disp_buf from a and b. Only a[2] and b[1] change between calls, and
		// each change alters the sign columns as the expected strings show.
		e.handle_io();
		assertEquals("-123. 6789rC oE", e.disp_buf);
		e.a[2] = 3;
		e.handle_io();
		assertEquals(" 123. 6789rC-oE", e.disp_buf);
		e.a[2] = 8;
		e.handle_io();
		assertEquals("-123. 6789rC-oE", e.disp_buf);
		e.a[2] = 1;
		e.b[1] = 9;
		e.handle_io();
		assertEquals(" 123. 6789rC  E", e.disp_buf);
		e.prgm_mode = true;
		// Program mode lays out a's digits differently, and a disabled display gives an empty
		// buffer.
		e.handle_io();
		assertEquals("12345 78 rC oE ", e.disp_buf);
		e.display_enable = false;
		e.handle_io();
		assertEquals("", e.disp_buf);
	}

	@Test
	public void listingLinesParsedAndDuplicatesSkipped() throws IOException {
		assertTrue(e.parse_address("07777:"));
		// The address is read in octal, so "07777:" gives 07777, and a stray x makes the parse
		// fail.
		assertEquals(07777, e.parsed_address);
		assertFalse(e.parse_address("0778x"));
		assertTrue(e.parse_opcode("1.1......."));
		// '1' marks a set bit and '.' a clear one over ten bits, so "1.1......." gives 512 + 128 =
		// 0x280.
		assertEquals(0x280, e.parsed_opcode);
		assertFalse(e.parse_opcode("1.1...x..."));
		String shortLine = "main   L00425:  1111.1.1..  if s15 = 1";
		assertEquals(shortLine, e.trimSource(shortLine));
		String wide = "       L00425:  1111.1.1..  xx yyyyyy zzzzzzzzz comment past column 48 and on beyond eighty, cut";
		// A wide line keeps columns 8..14, 16..26, 28..30, 32..37 and 48..79, dropping the
		// separators and the text past column 80.
		assertEquals(wide.substring(8, 15) + wide.substring(16, 27) + wide.substring(28, 31)
				+ wide.substring(32, 38) + wide.substring(48, 80), e.trimSource(wide));
		// When dup.rom repeats an address, the first word and source line are kept, so only 2
		// words are counted.
		e.read_listing_file("dup.rom");
		assertEquals(0x1a, e.ucode[0][0][1]);
		assertEquals("       L00001:  .....11.1.  first", e.source[0][0][1]);
		assertEquals(0x57, e.ucode[0][0][2]);
		assertEquals("Read 2 words of microcode from ROM image", e.trace_buf.get(1));
	}

	@Test
	public void cardInsertRules() {
		e.makedebug();
		e.makecard();
		e.cardtext.setText("x".repeat(36));
		// Card keys act only while RUN is set.
		e.handle_debug_key(emu67.CARD); // RUN off: the card keys do nothing
		assertEquals(0, e.card_inserted);
		e.dkeys[emu67.RUN].value = true;
		e.handle_debug_key(emu67.CARD);
		assertEquals(1, e.card_inserted);
		// A 36-character image is taken and a 35-character one is refused. An empty one is refused
		// unless write_card is 1, and in program mode a single character is taken.
		e.cardtext.setText("x".repeat(35));
		e.handle_debug_key(emu67.CARD2);
		assertEquals(0, e.card_inserted);
		assertTrue(e.debugtext.getText().contains("Invalid Card image length 35"));
		e.cardtext.setText("");
		e.handle_debug_key(emu67.CARD);
		assertEquals(0, e.card_inserted);
		e.write_card = 1;
		e.handle_debug_key(emu67.CARD);
		assertEquals(1, e.card_inserted);
		e.write_card = 0;
		e.prgm_mode = true;
		e.cardtext.setText("x");
		e.handle_debug_key(emu67.CARD);
		assertEquals(1, e.card_inserted);
	}
}
