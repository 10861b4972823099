/*
 * Emulates a calculator on an AWT panel by interpreting 10-bit microcode words read from a listing
 * resource, and draws the key image, an LED-style display and a debugger area beside them. init
 * starts a background thread that loads the listing into ucode, fills the op_fcn dispatch table
 * and enters emulator(). emulator() fetches the word at pc, runs its Operation on the shared
 * register arrays, and every few dozen cycles calls handle_io, which renders registers a and b as
 * display text and collects clicks. Mouse handlers run on the AWT thread and only record which key
 * was hit in pressed_key or pressed_debug_key; the emulator thread takes and acts on them. Two
 * extra frames hold debug text and a card image as hex text, which card operations write and read
 * seven digits at a time through RAM words 153 and 155.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import javax.swing.ImageIcon;

// A simple HP-67 emulator

// Each opcode is one 10-bit word. In binary mode the register
// arithmetic is performed using base 16 arithmetics (a digit
// is 4-bit;  up to 14 digits max) instead of base 10
// arithmetics (a digit is 4-bit;  up to 14 digits max).

public class emu67 extends Panel {

	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * init runs after pack because it takes the panel's Graphics through getGraphics, which is
	 * null until the frame is displayable; the 760 width is the 254-pixel calculator plus the
	 * 506-pixel debugger area filled by draw_basic_debugger.
	 */
	public static void main (String args[]) {
		Frame f = new Frame("HP-67 emulator");
		emu67 Calc = new emu67();
		Calc.setSize(760,WINDOW_HEIGHT);
		f.add(Calc,"Center");
		f.pack();
		Calc.init();
		f.setSize(760,WINDOW_HEIGHT + 20);
		f.setVisible(true);
	}
	
        /**
         * Last text drawn on the display: update_display compares against it to skip redraws, and
         * paint redraws it after an expose.
         */
        String disp_buf = "";
        Frame debugframe;
        TextArea debugtext;
        Frame cardframe;
        TextArea cardtext;
	Graphics gr;
	/**
	 * Index into keys of a pending calculator click, or -1; mouseDown writes it on the AWT thread
	 * and check_keyboard clears it, both while holding the lock on keys.
	 */
	int pressed_key = -1;
	/**
	 * Index into dkeys of a pending debugger click, or -1; check_debug_keyboard handles it on the
	 * emulator thread and resets it.
	 */
	int pressed_debug_key = -1;
	/**
	 * Chooses the debugger background colour in draw_basic_debugger and follows the DEBUG toggle
	 * in handle_debug_key.
	 */
	boolean debug_mode = true;
	/**
	 * When set, the run loop resets pc to 0 once and then clears the flag.
	 */
	boolean restarted = false;

	boolean plain = true;

        /**
         * Both images load from the classpath root; himg replaces img while black is true.
         */
        Image img =  new ImageIcon(getClass().getResource("/hp67.gif")).getImage();
        Image himg =  new ImageIcon(getClass().getResource("/hp67h.gif")).getImage();

	/**
	 * Keycodes of the first four keys; handle_io consumes them as mode changes, so they never
	 * reach key_buf, and they stay below every other keycode in keys (the smallest is 0x10).
	 */
	static final int PGM_MODE = 1;
	static final int RUN_MODE = 2;
	static final int OFF_MODE = 3;
	static final int ON_MODE = 4;

	/**
	 * Width of the calculator area; the debugger area starts at this x coordinate.
	 */
	static final int WINDOW_WIDTH  = 254;
	static final int WINDOW_HEIGHT = 584;

	// layout of main window: calculator on the left, debugger on the right

	static final int DISPLAY_HEIGHT = 52;		
	/**
	 * The display occupies the top strip of the calculator area and is drawn over the key image.
	 */
	Rectangle display_rect = new Rectangle(0,0,WINDOW_WIDTH,DISPLAY_HEIGHT);

	/**
	 * Indexes into color; each value must match the position of its Color in that array.
	 */
	static final int BLACK = 0;
	static final int WHITE = 1;
	static final int LT_GREY = 2;
	static final int MED_GREY = 3;
	static final int DK_GREY = 4;
	static final int GOLD = 5;
	static final int BLUE = 6;
	static final int DK_RED = 7;
	static final int BR_RED = 8;
	static final int VLT_GREY = 9;
	static final int GREEN    = 10;

	Color color[] = {
		new Color(0x0, 0x0, 0x0), new Color(0xff, 0xff, 0xff),
		new Color(0xa0, 0xa0, 0xa0), new Color(0x58, 0x58, 0x58),
		new Color(0x38, 0x38, 0x38), new Color(0xff, 0xd7, 0x0),
		new Color(0x40, 0x40, 0xff), new Color(0x50, 0, 0),
		new Color (0xff, 0x40, 0), new Color(0xc0, 0xc8, 0xd8),
		new Color(0x85, 0x80, 0x09)
	};

        static final int LABEL = 85;
	static final int A = 125;
	static final int B = 185;
	static final int C = 245;
	static final int D = 305;
	static final int E = 365;
	static final int F = 425;
	static final int G = 485;


	/**
	 * One calculator key: rect is tested by find_key, keycode is what check_keyboard returns, and
	 * fg and bg index color.
	 */
	class Keyinfo {
		Rectangle rect;
		String label;
		String flabel;
		String glabel;
		String hlabel;
		int keycode;
		int fg, bg;

		public Keyinfo (Rectangle r, String str, String fstr, String gstr, String hstr, int kc, int f, int b) {
			rect = r;
			label = str;
			flabel = fstr;
			glabel = gstr;
			hlabel = hstr;
			keycode = kc;
			fg = f;
			bg = b;
		}
	}

	/**
	 * The array position is what mouseDown stores, so entries can be reordered only with care for
	 * the first four mode keys. A keycode later reaches key_buf: op_keys_to_a splits it into
	 * nibbles and op_keys_to_rom_addr adds it to a page start, so key "7" with 0x42 yields a[2]=4
	 * and a[1]=2.
	 */
	Keyinfo keys[] = {
		new Keyinfo(new Rectangle(145,48,60,20), "W/PRGM", "", "", "", PGM_MODE, WHITE, BLACK),//WHITE
		new Keyinfo(new Rectangle(206,48,30,20), "RUN", "", "", "", RUN_MODE, WHITE, BLACK),
		new Keyinfo(new Rectangle(15,55,30,20), "    ", "", "", "", OFF_MODE, WHITE, BLACK),
		new Keyinfo(new Rectangle(60,55,30,20), "    ", "", "", "",  ON_MODE, WHITE, BLACK),
		new Keyinfo(new Rectangle(14,85,30,20), "A", "a", "", "", 0xa4, WHITE, GREEN),
		new Keyinfo(new Rectangle(62,85,30,20), "B", "b", "", "", 0xa3, WHITE, GREEN),
		new Keyinfo(new Rectangle(110,85,30,20), "C", "c", "", "", 0xa2, WHITE, GREEN),
		new Keyinfo(new Rectangle(158,85,30,20), "D", "d", "", "", 0xa1, WHITE, GREEN),
		new Keyinfo(new Rectangle(206,85,30,20), "E", "e", "", "", 0xa0, WHITE, GREEN),

		new Keyinfo(new Rectangle(14,125,30,20), "S+", "x", "s", "", 0x94, WHITE, GREEN),
		new Keyinfo(new Rectangle(62,125,30,20), "GTO", "GSB", "f", "", 0x93, WHITE, GREEN),
		new Keyinfo(new Rectangle(110,125,30,20), "DSP", "FIX", "SCI", "", 0x92, WHITE, GREEN),
		new Keyinfo(new Rectangle(158,125,30,20), "(i)", "RND", "", "", 0x91, WHITE, GREEN),
		new Keyinfo(new Rectangle(206,125,30,20), "SST", "LBL", "f", "", 0x90, WHITE, GREEN),

		new Keyinfo(new Rectangle(14,185,30,20), "f", "", "", "", 0x14, BLACK, GOLD),//GOLD
		new Keyinfo(new Rectangle(62,185,30,20), "g", "", "", "", 0x13, BLACK, BLUE),//BLUE
		new Keyinfo(new Rectangle(110,185,30,20), "STO", "DSZ", "(i)", "", 0x12, WHITE, GREEN),
		new Keyinfo(new Rectangle(158,185,30,20), "RCL", "ISZ", "(i)", "", 0x11, WHITE, GREEN),
		new Keyinfo(new Rectangle(206,185,30,20), "h", "", "", "", 0x10, WHITE, BLACK),

		new Keyinfo(new Rectangle(14,245,78,20), "ENTER^", "W/DATA", "MERGE", "", 0x33, WHITE, GREEN),
		new Keyinfo(new Rectangle(110,245,30,20), "CHS", "P<>S", "", "", 0x32, WHITE, GREEN),
		new Keyinfo(new Rectangle(158,245,30,20), "EEX", "CL REG", "", "", 0x31, WHITE, GREEN),
		new Keyinfo(new Rectangle(206,245,30,20), "CLX", "CL PGM", "", "", 0x30, WHITE, GREEN),

		new Keyinfo(new Rectangle(14,305,24,20), "-", "x=0", "x=y", "SF", 0x43, WHITE, GREEN),
		new Keyinfo(new Rectangle(63,305,37,20), "7", "ln", "e^x", "x><y", 0x42, BLACK, WHITE),
		new Keyinfo(new Rectangle(131,305,37,20), "8", "log", "10^x", "Rv", 0x41, BLACK, WHITE),
		new Keyinfo(new Rectangle(199,305,37,20), "9", "Vx", "x^2", "R^", 0x40, BLACK, WHITE),

		new Keyinfo(new Rectangle(14,365,24,20), "+", "x#0", "x#y", "CF", 0x53, WHITE, GREEN),
		new Keyinfo(new Rectangle(63,365,37,20), "4", "sin", "sin-1", "1/x", 0x52, BLACK, WHITE),
		new Keyinfo(new Rectangle(131,365,37,20), "5", "cos", "cos-1", "y^x", 0x51, BLACK, WHITE),
		new Keyinfo(new Rectangle(199,365,37,20), "6", "tan", "tan-1", "ABS", 0x50, BLACK, WHITE),

		new Keyinfo(new Rectangle(14,425,24,20), "x", "x<0", "x<=y", "F?", 0x63, WHITE, GREEN),
		new Keyinfo(new Rectangle(63,425,37,20), "1", "R<", ">P", "PAUSE", 0x62, BLACK, WHITE),
		new Keyinfo(new Rectangle(131,425,37,20), "2", "D<", ">R", "Pi", 0x61, BLACK, WHITE),
		new Keyinfo(new Rectangle(199,425,37,20), "3", "H<", ">HMS", "REG", 0x60, BLACK, WHITE),

		new Keyinfo(new Rectangle(14,485,24,20), "/", "x>0", "x>y", "n!", 0x73, WHITE, GREEN),
		new Keyinfo(new Rectangle(63,485,37,20), "0", "%", "%CH", "LSTx", 0x72, BLACK, WHITE),
		new Keyinfo(new Rectangle(131,485,37,20), ".", "INT", "FRAC", "H.MS+", 0x71, BLACK, WHITE),
		new Keyinfo(new Rectangle(199,485,37,20), "R/S", "-x-", "STK", "SPACE", 0x70, BLACK, WHITE)
	};

	/**
	 * Diameter of the LED dot drawn on toggle buttons.
	 */
	static final int LEDSIZE	= 6;	// led graphics size, oneach side
	/**
	 * Indexes into dkeys; each must equal its entry's position, and BP0 to BP7 stay consecutive
	 * because handle_debug_key turns key-BP0 into a digit.
	 */
	static final int TRACE		= 0;
	static final int INCREGS	= 1;
	static final int RUN		= 2;
	static final int SLOW		= 3;
	static final int STEP		= 4;
	static final int STOP		= 5;
	static final int SET1		= 6;
	static final int SET2		= 7;
	static final int SET3		= 8;
	static final int ENABLE1		= 9;
	static final int ENABLE2		= 10;
	static final int ENABLE3		= 11;
	static final int BP0	= 12;		// from 12 to 19 inclusive
	static final int BP1	= 13;
	static final int BP2	= 14;
	static final int BP3	= 15;
	static final int BP4	= 16;
	static final int BP5	= 17;
	static final int BP6	= 18;
	static final int BP7	= 19;
	static final int BPCLR	= 20;
	static final int DEBUG	= 21;
	static final int CARD	= 22;
        static final int MEMP   = 23;
        static final int MEMD   = 24;

	static final int CARD2	= 25;
	static final int CRDCLR	= 26;
        static final int MEMS   = 27;


        /**
         * One debugger button: isKey lets find_debug_key hit it, toggle makes it show an LED and
         * flip value when handled, and value is that on/off state.
         */
        class DebugKeyinfo {
		Rectangle rect;
		String label;
		int fg, bg;
		boolean isKey, toggle, value;

        public DebugKeyinfo (Rectangle r, String str, int f, int b, boolean iskey) {
                rect = r;
		label = str;
		fg = f;
		bg = b;
		isKey = iskey;
		toggle = false;
		value = false;
	}
         public DebugKeyinfo (Rectangle r, String str, int f, int b, boolean iskey, boolean tog, boolean val) {
                 rect = r;
		label = str;
		fg = f;
		bg = b;
		isKey = iskey;
		toggle = tog;
		value = val;
	}
        }


	/**
	 * Positions match the constants above; the last three entries are text labels that still
	 * hit-test, reach the default branch of handle_debug_key and only beep.
	 */
	DebugKeyinfo dkeys[] = {
		new DebugKeyinfo(new Rectangle(270,199,70,24), "    trace", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(270,229,70,24), "    regs", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(270,62,70,24), "    ON", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(270,92,70,24), "    slow", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(270,122,70,24), "    step", WHITE, MED_GREY, true),
                new DebugKeyinfo(new Rectangle(270,152,70,24), "   OFF", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(540,25,33,24), "set", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(540,55,33,24), "set", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(540,85,33,24), "set", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(680,25,64,24), "    enable", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(680,55,64,24), "    enable", WHITE, MED_GREY, true, true, false),
		new DebugKeyinfo(new Rectangle(680,85,64,24), "    enable", WHITE, MED_GREY,true, true, false),
		new DebugKeyinfo(new Rectangle(540,154,28,24), "0", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(590,154,28,24), "1", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(630,154,28,24), "2", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(670,154,28,24), "3", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(540,119,28,24), "4", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(590,119,28,24), "5", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(630,119,28,24), "6", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(670,119,28,24), "7", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(670,199,28,24), "clr", WHITE, MED_GREY, true),//breakpoint bar
		new DebugKeyinfo(new Rectangle(270,12,70,24), "   debug", WHITE, MED_GREY, true, true, true),

		new DebugKeyinfo(new Rectangle(710,234,64,24), "CARD <", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(710,269,28,24), "MP", WHITE, MED_GREY, true),//MEMP
		new DebugKeyinfo(new Rectangle(670,269,28,24), "MD", WHITE, MED_GREY, true),//MEMD

		new DebugKeyinfo(new Rectangle(245,70,10,15), "<", WHITE, GREEN, true),

		new DebugKeyinfo(new Rectangle(710,199,28,24), "clrCd", WHITE, MED_GREY, true),
		new DebugKeyinfo(new Rectangle(630,269,28,24), "Stat", WHITE, MED_GREY, true),//MEMS

// text boxes
		new DebugKeyinfo(new Rectangle(510,1,170,24), "breakpoints", BLACK, VLT_GREY, true),//label
		new DebugKeyinfo(new Rectangle(270,370,465,24), "PC", BLACK, VLT_GREY, true),//PC
		new DebugKeyinfo(new Rectangle(375,2,100,24), "internal registers", BLACK, VLT_GREY, true)//register label
	};

	/**
	 * Draws the button text centred, then a dot 6 pixels in from the left, vertically centred,
	 * bright red when value is set and dark red otherwise.
	 */
	synchronized void draw_toggle_key (Graphics pgr, String label, Rectangle rect, int fg, int bg, boolean value) {
		draw_string(pgr, label, rect, fg, bg, kfm);
		if (value) {
			pgr.setColor(color[BR_RED]);
		} else {
			pgr.setColor(color[DK_RED]);
		}
		pgr.fillOval(rect.x+6, rect.y + rect.height/2 - LEDSIZE/2, LEDSIZE, LEDSIZE);
	}

	/**
	 * Redraws the RUN LED on the shared Graphics after the run state changes from the emulator
	 * thread.
	 */
	void update_run_key () {
		draw_toggle_key(gr, dkeys[RUN].label, dkeys[RUN].rect, dkeys[RUN].fg, dkeys[RUN].bg, dkeys[RUN].value);
	}

	/**
	 * Runs on the emulator thread through check_debug_keyboard; while the debugger is off, only
	 * the DEBUG and CARD2 keys are acted on.
	 */
	void handle_debug_key (int key) {
		if ((dkeys[DEBUG].value == false) && (key != DEBUG) && (key != CARD2))
			return;
		switch (key) {
		case TRACE:
		case INCREGS:
		case RUN:
		case ENABLE1:
		case ENABLE2:
		case ENABLE3:
			dkeys[key].value = !dkeys[key].value;
			// Recomputed on every toggle so the run loop checks breakpoint addresses only while at
			// least one enable LED is on.
			anyBPsEnabled = dkeys[ENABLE1].value || dkeys[ENABLE2].value || dkeys[ENABLE3].value;
			break;
		// Turning slow on also sets RUN, so execution continues at the slowed pace instead of
		// staying halted.
		case SLOW:
			dkeys[key].value = !dkeys[key].value;
			if (dkeys[key].value) {
				dkeys[RUN].value = true;
				update_run_key();
			}
			break;
		// STEP clears RUN and sets step; the run loop's condition RUN or step then admits a single
		// instruction, after which step is cleared.
		case STEP:
			dkeys[RUN].value = false;
			update_run_key();
			step = true;
			break;
		case STOP:
			dkeys[RUN].value = false;
			update_run_key();
			break;
		case SET1:
		case SET2:
		case SET3:
			// Stores the octal value typed so far into breakpoint slot key-SET1, then clears both
			// input accumulators and redraws the slots and the typed-digit box.
			dkeys[key].value = !dkeys[key].value;
			bpReg[key-SET1] = bpinput;
			bpinput = 0;
			display_user_bps();
                         BpIn = 0;
                          display_bpzone();
			break;
		case BP0:
		case BP1:
		case BP2:
		case BP3:
		case BP4:
		case BP5:
		case BP6:
		case BP7:
                        // BpIn keeps the digits as a decimal number for display while bpinput
                        // builds the octal value; pressing 1 then 7 gives BpIn 17 and bpinput
                        // (1<<3)+7 = 15.
                        if (key>=BP0 && key<=BP7) {
                                BpIn *= 10;
                                BpIn += key-BP0;
                                display_bpzone();
                        }
			bpinput <<= 3;
			bpinput += key - BP0;
			break;
		case BPCLR:
			bpinput = 0;
                         BpIn = 0;
                         display_bpzone();
			break;
		// Hides or shows the debug frame; turning the debugger off also resets slow, step, trace,
		// register trace and all breakpoint enables and sets RUN, so the emulator carries on at
		// full speed.
		case DEBUG:
			dkeys[key].value = !dkeys[key].value;
			if (!dkeys[key].value){
				debugframe.setVisible(false);
				debug_mode = false;
	                 }else {
				debugframe.setVisible(true);
				debug_mode = true;
			}
			if (!dkeys[DEBUG].value) {
				dkeys[SLOW].value = false;
				dkeys[RUN].value = true;
				step = false;
				dkeys[ENABLE1].value = dkeys[ENABLE2].value = dkeys[ENABLE3].value = false;
				anyBPsEnabled = false;
				dkeys[INCREGS].value = dkeys[TRACE].value = false;
			}
			draw_debugger(gr);
			break;
                case CARD2:
                // Acts only while RUN is on: copies the card text into content and sets
                // card_inserted, which op_crc_560 reports in s[3]. Outside program mode a card
                // needs more than 35 characters, or must be empty while write_card is 1; a
                // 30-character card in that case is rejected with card_inserted 0.
                case CARD:
                     if(dkeys[RUN].value){//makes sure that calc running
                      content = cardtext.getText();
                      int len = content.length();
                      cardframe.setVisible(true);
                      if (!prgm_mode) { // Data Mode_Register 14
                        if (len > 35) {
                        card_inserted = 1;
                        } else if (write_card == 1 && len == 0) {
                            card_inserted = 1;
                        } else {
                            debug("Invalid Card image length " +  Integer.toString(len));
                            card_inserted = 0;
                        }
                    } else {
                        card_inserted = 1;
                    }
                    }
                    break;
                case MEMP:
                    display_mem_pgm();
                    break;
                case MEMD:
                    // The register to dump comes from the octal digits typed on the breakpoint
                    // keypad.
                    display_mem_data(bpinput);
                    break;
                 case CRDCLR:
                  //Clear card and debug text, retain Bps 
                  cardframe.setVisible(true);
                  cardtext.setText("");
                  debugtext.setText("");
                  debugframe.setVisible(true);
                  break;
                 case MEMS:
                   display_status_data();
                    break;
                default:
                 break;
		}
		// Only toggle buttons are redrawn here; momentary buttons keep their drawn look.
		if (dkeys[key].toggle) {
			draw_toggle_key(gr, dkeys[key].label, dkeys[key].rect, dkeys[key].fg, dkeys[key].bg,
					dkeys[key].value);
		}
        }

	/**
	 * Fills rect with the background, then centres the text; the baseline is y + (2h -
	 * fontHeight)/2 + descent, so a 20-pixel rect with font height 14 and descent 3 gives y + 13 +
	 * 3 = y + 16.
	 */
	synchronized void draw_string (Graphics pgr, String str,
				Rectangle rect, int fg, int bg, FontMetrics fm) {
                 if(gr==null) System.out.println("gr is null!!!");
		pgr.setColor(color[bg]);
		pgr.fillRect(rect.x, rect.y, rect.width, rect.height);
		if ((str != null) && (str.equals("") == false)) {
			pgr.setColor(color[fg]);
			int descent = fm.getMaxDescent();
			int sheight = fm.getHeight();
			int swidth = fm.stringWidth(str);
			pgr.drawString(str,rect.x + (rect.width - swidth)/2,
				rect.y + (rect.height*2 - sheight)/2 + descent);
		}
	}

	/**
	 * Same as draw_string but the text starts 2 pixels from the left edge.
	 */
	synchronized void draw_string_left (Graphics pgr, String str,
				Rectangle rect, int fg, int bg, FontMetrics fm) {
               if(pgr==null) System.out.println("pgr is null!!!");
		pgr.setColor(color[bg]);
		pgr.fillRect(rect.x, rect.y, rect.width, rect.height);
		if ((str != null) && (str.equals("") == false)) {
			pgr.setColor(color[fg]);
			int descent = fm.getMaxDescent();
			int sheight = fm.getHeight();
			pgr.drawString(str,rect.x + 2,
				rect.y + (rect.height*2 - sheight)/2 + descent);
		}
	}


	/**
	 * Switches to the LED font and back to key_font afterwards, because the other drawing code on
	 * this Graphics expects key_font.
	 */
	synchronized void draw_display (Graphics pgr, String str) {
		pgr.setFont(disp_font);
		draw_string(pgr,str, display_rect, BR_RED, DK_RED, dfm);
		pgr.setFont(key_font);
	}

	/**
	 * The key image chosen by black covers the whole calculator area, including the display strip,
	 * so callers draw the display after it.
	 */
	synchronized void draw_calc (Graphics pgr) {
		if (black == false) {
			pgr.drawImage(img,0,0,this);
                         } else {
                        pgr.drawImage(himg,0,0,this);
        	}

	}

	/**
	 * Clears the whole debugger area right of the calculator, then draws every dkeys entry when
	 * the debugger is on, or only the DEBUG toggle when it is off.
	 */
	synchronized void draw_basic_debugger (Graphics pgr) {
		int debugcolor;

		if (debug_mode)
			debugcolor = VLT_GREY;
		else
			debugcolor = WHITE;
		pgr.setColor(color[debugcolor]);
                              // debugger background right of the calculator
		pgr.fillRect(WINDOW_WIDTH, 0, 506, WINDOW_HEIGHT);
		if (dkeys[DEBUG].value) {
			for (int i = 0; i < dkeys.length; i++) {
				if (dkeys[i].toggle) {
					draw_toggle_key(pgr, dkeys[i].label,
						dkeys[i].rect, dkeys[i].fg,
						dkeys[i].bg, dkeys[i].value);
				} else {
					draw_string(pgr, dkeys[i].label,
						dkeys[i].rect, dkeys[i].fg, dkeys[i].bg, kfm);
				}
			}
                        } else {
		 	draw_toggle_key(pgr, dkeys[DEBUG].label, dkeys[DEBUG].rect,
					dkeys[DEBUG].fg, dkeys[DEBUG].bg, dkeys[DEBUG].value);
		}
	}

	/**
	 * Chosen by init as the largest Helvetica size that fits buttonWidth, buttonHeight and the
	 * register column.
	 */
	Font key_font;
	Font disp_font;
	Font trace_font;
	int buttonWidth = 30;
	int buttonHeight = 24;
	FontMetrics kfm, dfm, tfm;
	Thread calc_thread;

	/**
	 * Tries Helvetica sizes from 24 down to 7 and keeps the first whose metrics fit; if none fit,
	 * the loop ends with size 7. It then sets up the debugger rectangles, loads the LED font and
	 * starts the emulator thread once.
	 */
	public synchronized void init () {
		System.out.println("Start Init");
		gr = getGraphics();

		for (int i = 24; i > 6; --i) {
			key_font = new Font ("Helvetica", Font.PLAIN, i);
			kfm = getFontMetrics(key_font);
			if ((buttonWidth < kfm.stringWidth("x<>y") + 4) ||
			    (buttonHeight < kfm.getHeight() + 2) ||
			    (DISPLAYREGWIDTH < kfm.stringWidth(" 01234567890123") + 2)
			   ) {
			} else
				break;
		}
		// These must run before the thread starts, since its first do_trace draws into traceRect
		// with trace_font.
		init_trace();
		init_next();
		init_reg_display();
		init_user_bp_display();
                System.out.println("Before loading font");
                // The font is looked up relative to this class's package because the name has no
                // leading slash; on an IO or format error only a message is printed and disp_font
                // stays unset.
                try (InputStream in = getClass().getResourceAsStream("LED-67.ttf")) {
                            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                            disp_font = font.deriveFont(20f);//point size
                        } catch (IOException e) {
                            System.out.println("Font TTF e1");
                        } catch (FontFormatException e) {
                            System.out.println("Font TTF e2");
		}

		dfm = getFontMetrics(disp_font);
		gr.setFont(key_font);
		// calcRunning stops a repeated init from starting a second emulator thread.
		if (calcRunning == false) {
			calcRunning = true;
			System.out.println("End of Init : Starting the thread run_calc");
			calc_thread = new Thread(new run_calc());
			calc_thread.start();//starts a new thread
		}
	}

	/**
	 * Stops the emulator thread and waits half a second before returning.
	 */
	public void stop_calc () {
		if (calcRunning) {
			calc_thread.stop();
			my_sleep(500);
		}
	}

	public void destroy () {
		stop_calc();
		gr.dispose();
	}

	/**
	 * Layers are drawn in this order so the display lands on top of the key image and the debugger
	 * fills the area to the right.
	 */
	public synchronized void paint (Graphics pgr) {
		draw_calc(pgr);
		draw_display(pgr, disp_buf);
		draw_debugger(pgr);
	}

	/**
	 * Besides the buttons, the debugger shows the trace lines, the next-instruction window, the
	 * registers and the breakpoint slots when it is on.
	 */
	public synchronized void draw_debugger(Graphics pgr) {
		draw_basic_debugger(pgr);
		if (dkeys[DEBUG].value) {
			display_trace ();
			display_next();
			display_regs(true);
			display_user_bps();
		}
	}

	/**
	 * Bounds are half-open, so a pixel on the shared edge of two adjacent rectangles matches only
	 * one of them.
	 */
	boolean pt_in_rect (int x, int y, Rectangle rect) {
		if ((x >= rect.x) && (x < rect.x + rect.width) &&
		    (y >= rect.y) && (y < rect.y + rect.height)) return true;
		return false;
	}

	/**
	 * Returns the first matching index, or -1 when the point hits no key.
	 */
	int find_key (int x, int y) {
		int i;

		for (i = 0; i < keys.length; i++)
			if (pt_in_rect(x, y, keys[i].rect)) return i;
		return -1;
	}

	/**
	 * Entries with isKey false are skipped; returns -1 when nothing matches.
	 */
	int find_debug_key (int x, int y) {
		int i;

		for (i = 0; i < dkeys.length; i++)
			if (dkeys[i].isKey && pt_in_rect(x, y, dkeys[i].rect)) return i;
		return -1;
	}

	/**
	 * Runs on the AWT event thread and only records the hit: calculator keys take precedence over
	 * debugger buttons, and true marks the event as handled.
	 */
	public boolean mouseDown (Event e, int x, int y) {
		int key = find_key(x,y);
		if (key >= 0) {
			synchronized (keys) { pressed_key = key; }
		} else {
			key = find_debug_key(x,y);
			if (key >= 0)
				pressed_debug_key = key;
		}
		return true;
	}

	public boolean mouseUp (Event e, int x, int y) {
		return true;
	}

	/**
	 * Redraws only when the text changed; a null string is ignored.
	 */
	void update_display (String str) {
		if (str != null)
			if (disp_buf.equals(str) == false) {
				disp_buf = str;
				draw_display(gr,str);
			}
	}

	/**
	 * Beeps, applies the pending debugger click and then clears it, so each click is handled once.
	 */
	void check_debug_keyboard () {
		if (pressed_debug_key >= 0) {
			Toolkit.getDefaultToolkit().beep();
			handle_debug_key(pressed_debug_key);
			pressed_debug_key = -1;
		}
	}

	/**
	 * Handles any pending debugger click first, then returns the keycode of the pending calculator
	 * click, or -1.
	 */
	int check_keyboard () {
		check_debug_keyboard();
		// The pending click is taken and cleared together, so each press delivers its code to one
		// handle_io call only, and a click that comes in meanwhile waits for the next one.
		int key;
		synchronized (keys) {
			key = pressed_key;
			pressed_key = -1;
		}
		if (key >= 0)
			return keys[key].keycode;
		else return -1;
	}

	/**
	 * Handles to the two clearing operations so emulator() can reset state before running; they
	 * stay null until init_ops runs.
	 */
	Operation do_op_clear_reg = null;
	Operation do_op_clear_s = null;

	/**
	 * Every register holds 14 digits, one per byte, with index 0 the least significant; digit
	 * values run 0 to 15.
	 */
	static final int WSIZE = 14;	// register size
	/**
	 * a, b and c are the working registers, y, z and t form a stack, and m1 and m2 are exchange
	 * registers; display_regs shows y, z and t under the labels D, E and F.
	 */
	byte a[] = new byte[WSIZE];
	byte b[] = new byte[WSIZE];
	byte c[] = new byte[WSIZE];
	byte y[] = new byte[WSIZE];
	byte z[] = new byte[WSIZE];
	byte t[] = new byte[WSIZE];
	byte m1[] = new byte[WSIZE];
	byte m2[] = new byte[WSIZE];
	byte tmp[] = new byte[1];
       
	/**
	 * Digit pointer used by the p and wp field selectors and by op_load_constant, kept within 0 to
	 * 13 by the p-stepping operations.
	 */
	int p;
	/**
	 * Direction p moved in the current cycle (index 0) and in the two previous cycles; the run
	 * loop shifts it each cycle and op_test_p_eq reads the older entries.
	 */
	int p_change[] = new int[3];
	int val;
	byte f;
	/**
	 * 10 or 16; do_add and do_sub wrap digits at this value.
	 */
	int arithmetic_base;

    /**
     * RAM holds 160 words of 14 digits; operations that address past max_ram print a message, and
     * loads then supply zeros.
     */
    static final int MAX_RAM = 160;
    	int max_ram = MAX_RAM;
	int ram_addr;
	byte ram[][] = new byte[MAX_RAM][WSIZE];

	/**
	 * Status bits; the card and flag operations report their answers in s[3], and s[15] is set
	 * while a key is pending.
	 */
	static final int SSIZE = 16;	// status registers
	byte s[] = new byte[SSIZE];
	byte ext_flag[] = new byte[SSIZE];

	/**
	 * Return addresses wrap around in a two-entry ring, so a third nested call overwrites the
	 * oldest one.
	 */
	static final int STACK_SIZE = 2;

	/**
	 * carry is produced by the current instruction; prev_carry is the value left by the one
	 * before, which op_goto and the branch-address word use.
	 */
	byte carry;
	byte prev_carry;

	// next addr to exec (actually contains the instruction to be executed at the next instruction cycle!)
	int pc;
	/**
	 * bank adds 4096 to the fetch index as (bank<<12)+pc; del_rom holds a page chosen by a delayed
	 * select until the next jump uses it.
	 */
	int rom, group, del_rom;
	boolean del_rom_flag;
	/**
	 * Set by test operations; it makes the following word act as a branch address instead of an
	 * instruction.
	 */
	boolean if_flag;
	boolean prev_if_flag;
	boolean f1_flag;
	int del_grp;
	int bank;
	int ret_pc;
	int sp;
	int return_stack[] = new int[STACK_SIZE];

	boolean display_enable;
	
	boolean def_fn = false;
	boolean merge = false;
        boolean pause = false;
	boolean a_key = false;
    boolean display_digits = false;
    	int flag_count = 0;
   int record = 0;
   int block = 0;

	int left_scan, right_scan;
	int display_scan_position;
	int display_digit_position;
	
	boolean display_14_digit;
	/**
	 * Set by the key with keycode 0x10 and cleared by any other key; paint then shows himg instead
	 * of img.
	 */
	boolean black;

	boolean key_flag;		// another key has been pressed!
	boolean prgm_mode;

	boolean prev_key_flag;
	/**
	 * Keycode of the key delivered by the latest handle_io call, or -1 before any key; read by
	 * op_keys_to_a and op_keys_to_rom_addr.
	 */
	int key_buf;

	/**
	 * Countdown of instructions until handle_io runs again.
	 */
	int io_count;

	/**
	 * Address of the instruction now executing, used in warning messages.
	 */
	int prev_pc;

	static final  int MAX_GROUP = 2;
	static final int MAX_ROM = 8;
	static final int ROM_SIZE = 6200;
	/**
	 * Indexed [group][rom][address]; ROM_SIZE of 6200 leaves room for bank 1 words, whose index
	 * starts at 4096.
	 */
	short ucode[][][] = new short[MAX_GROUP][MAX_ROM][ROM_SIZE];
	/**
	 * Holds 1 for an address with no word loaded and 0 once read_listing_file stores one, which is
	 * how duplicate listing lines are found.
	 */
	byte bpt[][][] = new byte[MAX_GROUP][MAX_ROM][ROM_SIZE];
	String source[][][] = new String[MAX_GROUP][MAX_ROM][ROM_SIZE];
	/**
	 * step lets one instruction run while RUN is off; keep_src makes the loader keep trimmed
	 * listing text for the trace views.
	 */
	boolean step = false;
	boolean keep_src = true;

	/**
	 * Prints the message, stops the emulator thread and releases the Graphics.
	 */
	void fatal (String s) {
		System.out.println("fatal error: "+s);
		stop_calc();
		destroy();
	}

	/**
	 * Adds one digit plus the incoming carry and wraps at the current base: in base 10, 7+5+0 = 12
	 * gives 2 with carry 1; in base 16, 8+9+1 = 18 gives 2 with carry 1.
	 */
	byte do_add (byte x, byte y) {
		int res = x + y + carry;
		if (res >= arithmetic_base) {
			res -= arithmetic_base;
			carry = 1;
		} else {
			carry = 0;
		}
		return (byte)res;
	}

	/**
	 * Subtracts one digit and the incoming borrow: in base 10, 3-5-0 = -2 gives 8 with carry 1.
	 */
	byte do_sub (byte x, byte y) {
		int res = x - y - carry;
		if (res < 0) {
			res += arithmetic_base;
			carry = 1;
		} else {
			carry = 0;
		}
		return (byte)res;
	}

	/**
	 * One handler per opcode; handlers receive the whole word so they can read operand bits,
	 * usually opcode>>6.
	 */
	public interface Operation {
		void execute (int opcode);
	}

// bad_op should never be executed except for gaps between instructions classes
	class bad_op implements Operation {
		public void execute (int opcode) {
			System.out.println("illegal opcode "+opcode+" at "+prev_pc);
		}
	}

	/**
	 * Handles words whose low two bits are 2: bits 5 to 9 pick one of 32 operations and bits 2 to
	 * 4 pick a digit field. Digits run from low to high so carry ripples upward; opcode
	 * (9<<5)|(6<<2)|2 = 314 adds b to a over all 14 digits.
	 */
	class op_arith implements Operation {
		public void execute (int opcode) {
			int first = 0, last = 0;
			// Scratch register for the compare cases, so those change only carry and not a
			// register.
			byte t[] = new byte[WSIZE];
			int op = opcode >> 5;
			int field = (opcode >> 2) & 7;

			// Field ranges: p is digit p alone, wp is 0 to p, x is digit 2, wxs is 0 to 2, s is
			// digit 13, wx is 3 to 12, m is 0 to 13, and wa is 3 to 13.
			switch (field) {

				case 0:	// p
					first = last = p;
					// With p of 14 or more, first stays at p and last becomes 0, so the digit
					// loops below run zero times.
					if (p >= WSIZE) {
						System.out.println("Warning! p > " +
								"WSIZE at "+prev_pc);
						last = 0;
					}
					break;

				case 1:	// wp
					first = 0;
					last = p;
					if (p > WSIZE-1) {
						System.out.println("Warning! p >= " +
								"WSIZE at "+prev_pc);
						last = WSIZE-1;
					}	
					break;

				case 2: 	// x
					first = last = 2;
					break;

				case 3: 	// wxs
					first = 0;
					last = 2;
					break;

				case 4:	// s	
					first = last = WSIZE-1;
					break;

				case 5: 	// wx			
					first = 3;
					last = WSIZE-2;
					break;

				case 6: // m
					first = 0;
					last = WSIZE -1;
					break;

				case 7: 	// wa
					first = 3;
					last = WSIZE-1;
					break;
			}

			// Copy, exchange and clear cases end with carry 0; add and subtract cases leave their
			// final carry for the next instruction to see as prev_carry.
			switch (op) {
				case 0: // 0 -> a
					for (int i = first; i <= last; i++) a[i] = 0;
					carry = 0;
					break;
				case 1: // 0 -> b
					for (int i = first; i <= last; i++) b[i] = 0;
					carry = 0;
					break;
				case 2: // a exchange b
					for (int i = first; i <= last; i++) {
						byte temp = a[i];
						a[i] = b[i];
				    		b[i] = temp;
					}
					carry = 0;
					break;
				case 3: // a -> b
					for (int i = first; i <= last; i++) b[i] = a[i];
					carry = 0;
					break;
				case 4: // a exchange c
					for (int i = first; i <= last; i++) {
						byte temp = a[i];
						a[i] = c[i];
						c[i] = temp;
					}
					carry = 0;
					break;
				case 5: // c -> a 
					for (int i = first; i <= last; i++) a[i] = c[i];
					carry = 0;
					break;
				case 6: // b -> c
					for (int i = first; i <= last; i++) c[i] = b[i];
					carry = 0;
					break;
				case 7: // b exchange c
					for (int i = first; i <= last; i++) {
						byte temp = b[i];
						b[i] = c[i];
						c[i] = temp;
					}
					carry = 0;
					break;
				case 8: // clear c
					for (int i = first; i <= last; i++) c[i] = 0;
					carry = 0;
					break;
				case 9: // a + b -> a
					// Carry is cleared first so digit first starts without an incoming carry.
					carry = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_add(a[i],b[i]);			
					}		
					break;
				case 10: // a + c -> a
					carry = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_add(a[i],c[i]);
					}
					break;
				case 11: // c + c -> c
					carry = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_add(c[i],c[i]);
					}
					break;
				case 12: // a + c -> c  
					carry = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_add(a[i],c[i]);
					}
					break;
				case 13: // a + 1 -> a
					// Incrementing adds 0 with an initial carry of 1, so in base 10 a field of 0 9
					// 9 becomes 1 0 0 as the carry ripples up.
					carry = 1;
					byte temp = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_add(a[i],temp);				
					}
					break;
				case 14: // shift left a
					// Runs from high to low so each digit reads its lower neighbour before that
					// one is overwritten; the lowest digit of the field gets 0 and the top digit
					// is lost.
					for (int i = last; i >= first; i--) {
						a[i] = (i == first) ? 0 : a[i-1];
					}
					carry = 0;
					break;
				case 15: // c + 1 -> c
					carry = 1;
					temp = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_add(c[i],temp);	
					}
					break;
				case 16: // a - b -> a
					carry = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_sub(a[i],b[i]);	
					}
					break;
				case 17: // a - c -> c
					carry = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_sub(a[i],c[i]);	
					}
					break;
				case 18: // a - 1-> a
					carry = 1;
					temp = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_sub(a[i],temp);	
					}
					break;
				case 19: // c - 1 -> c
					carry = 1;
					temp = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_sub(c[i],temp);
					}
					break;	
				// Subtracting c from zero with borrow gives the complement: in base 10, c = ...003
				// becomes ...997, and case 21, which starts with carry 1, gives ...996.
				case 20: // cm -> c
					carry = 0;
					temp = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_sub(temp,c[i]);
					}
					break;	
				case 21: // cm - 1 -> c                        
					carry = 1;
					temp = 0;
					for (int i = first; i <= last; i++) {
						c[i] = do_sub(temp,c[i]);
					}
					break;	
				// These set if_flag so the next word is a branch address taken when carry ends 0;
				// carry was cleared at the start of the cycle, so here it ends 1 only if some
				// digit in the field is nonzero.
				case 22: // b = 0?
					if_flag = true;
					for (int i = first; i <= last; i++) {
						carry |= (b[i] != 0) ? 1 : 0;
					}
					break;
				case 23: // c = 0?
					if_flag = true;
					for (int i = first; i <= last; i++) {
						carry |= (c[i] != 0) ? 1 : 0;
					}
					break;
				// Compare by subtracting into the scratch register: carry ends 1 when a borrow
				// leaves the top of the field, that is when a is smaller than the other register
				// there.
				case 24: // a - c sets carry
					if_flag = true;
					carry = 0;
					for (int i = first; i <= last; i++) {
						t[i] = do_sub(a[i],c[i]);
					}
					break;
				case 25: // a - b sets carry
					if_flag = true;
					carry = 0;
					for (int i = first; i <= last; i++) {
						t[i] = do_sub(a[i],b[i]);
					}
					break;
				// Here carry starts at 1 and stays 1 only if every digit in the field is 0.
				case 26: // a = 0?
					if_flag = true;
					carry = 1;
					for (int i = first; i <= last; i++) {
						carry &= (a[i] == 0) ? 1 : 0;
					}
					break;
				case 27: // c = 0?
					if_flag = true;
					carry = 1;
					for (int i = first; i <= last; i++) {
						carry &= (c[i] == 0) ? 1 : 0;
					}
					break;
				case 28: // a - c -> a
					carry = 0;
					for (int i = first; i <= last; i++) {
						a[i] = do_sub(a[i],c[i]);	
					}
					break;
				case 29: // shift right a
					// Runs from low to high so each digit reads its upper neighbour first; the top
					// digit of the field gets 0 and the lowest is lost.
					for (int i = first; i <= last; i++) {
						a[i] = (i == last) ? 0 : a[i+1];
					}
					carry = 0;
				break;
				case 30: // shift right b
					for (int i = first; i <= last; i++) {
						b[i] = (i == last) ? 0 : b[i+1];
					}
					carry = 0;
					break;
				case 31: // shift right c
					for (int i = first; i <= last; i++) {
						c[i] = (i == last) ? 0 : c[i+1];
					}
					carry = 0;
					break;
			}
		}
	}

	/**
	 * Taken only when the previous instruction left carry 0; the 8-bit target opcode>>2 replaces
	 * the low byte of the already advanced pc, so pc 0x215 and opcode 0x0f3 give 0x23c. A pending
	 * delayed select then moves the target to page del_rom.
	 */
	class op_goto implements Operation {
		public void execute (int opcode) {
			if (prev_carry == 0) {
				pc = (pc & ~0xff) | (opcode >> 2);
				if (del_rom_flag) {
					pc = (del_rom << 8) + (pc & 0xff);
					del_rom_flag = false;
				}
			}	
		}
	}

	/**
	 * pc has already been advanced, so the saved address resumes after the call; unlike op_goto
	 * this jump ignores carry.
	 */
	class op_jsb implements Operation {
		public void execute (int opcode) {
			return_stack[sp] = pc;
			sp++;
			if (sp >= STACK_SIZE) sp = 0;
			pc = (pc & ~0xff) | (opcode >> 2);
			if (del_rom_flag) {
				pc = (del_rom << 8) + (pc & 0xff);
				del_rom_flag = false;
			}
		}
	}

	/**
	 * Pops the address saved by op_jsb, wrapping the index from 0 to 1.
	 */
	class op_return implements Operation {
		public void execute (int opcode) {
			sp--;
			if (sp < 0) sp = STACK_SIZE -1;
			pc = return_stack[sp];
		}
	}

	class op_nop implements Operation {
		public void execute (int opcode) {
		}
	}

	class op_binary implements Operation {
		public void execute (int opcode) {
			arithmetic_base = 16;
		}
	}

	class op_decimal implements Operation {
		public void execute (int opcode) {
			arithmetic_base = 10;
		}
	}

	/**
	 * Records -1 for the p history and wraps p from 0 to 13.
	 */
	class op_dec_p implements Operation {
		public void execute (int opcode) {
			p_change[0] = -1;
			if (p != 0) p--;
			else p = 13;
		}
	}

	/**
	 * Records +1 for the p history and wraps p from 13 to 0.
	 */
	class op_inc_p implements Operation {
		public void execute (int opcode) {
			p_change[0] = 1;
			p++;
			if (p >= WSIZE) p = 0;
		}
	}

	/**
	 * Bits 1, 2, 5 and 15 survive this clear, so a pending-key bit set by the run loop is kept.
	 */
	class op_clear_s implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < SSIZE; i++){
			if ((i!=1)&&(i!=2)&&(i!=5)&&(i!=15))
				s[i] = 0;
			}
		}
	}

	/**
	 * Moves all 14 digits regardless of any field.
	 */
	class op_m1_exch_c implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				byte t = c[i];
				c[i] = m1[i];
				m1[i] = t;
			}
		}
	}

	class op_m1_to_c implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				c[i] = m1[i];
			}
		}
	}

	class op_m2_exch_c implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				byte t = c[i];
				c[i] = m2[i];
				m2[i] = t;
			}
		}
	}
	class op_m2_to_c implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				c[i] = m2[i];
			}
		}
	}

	/**
	 * Only digit 0 of a takes part, here and in op_f_exch_a.
	 */
	class op_f_to_a implements Operation {
		public void execute (int opcode) {
			a[0] = f;
		}
	}

	class op_f_exch_a implements Operation {
		public void execute (int opcode) {
			byte t = a[0];
			a[0] = f;
			f = t;
		}
	}

	/**
	 * Rotates all 14 digits up one place, with digit 13 wrapping into digit 0.
	 */
	class op_circulate_a_left implements Operation {
		public void execute (int opcode) {
			byte t = a[WSIZE-1];
			for (int i = WSIZE-1; i >= 1; i--)
				a[i] = a[i-1];
			a[0] = t;
		}
	}

	/**
	 * The run loop switches bank back to 0 when pc falls below 1024.
	 */
	class op_bank_switch implements Operation {
		public void execute (int opcode) {
			bank ^= 1;
		}
	}

	/**
	 * The address is c[1] as the high nibble and c[0] as the low one: c[1]=9 and c[0]=11 give
	 * (9<<4)+11 = 155. An out-of-range address is only reported here; the data operations check it
	 * again.
	 */
	class op_c_to_addr implements Operation {
		public void execute (int opcode) { 
			ram_addr = (c[1] << 4) + c[0];
			if (ram_addr >= max_ram)
				System.out.println("c -> ram addr: address " +
					ram_addr + " out of range\n");
		}
	}

	/**
	 * A store to an out-of-range address is reported and dropped.
	 */
	class op_c_to_data implements Operation {
		public void execute (int opcode) {
			if (ram_addr >= max_ram) {
				System.out.println("c -> data: address " +
					ram_addr + " out of range\n");
				return;
			}
			for (int i = 0; i < WSIZE; i += 1) {
				ram[ram_addr][i] = c[i];
			}
		}
	}

	/**
	 * An out-of-range load reports and fills c with zeros.
	 */
	class op_data_to_c implements Operation {
		public void execute (int opcode) {
			if (ram_addr >= max_ram){
				System.out.println("c -> data: address " +
					ram_addr + " out of range, loading 0\n");
				for (int i = 0; i < WSIZE; i += 1) c[i] = 0;
				return;
			}
			for (int i = 0; i < WSIZE; i++) {
				c[i] = ram[ram_addr][i];
			}
		}
	}

	/**
	 * Keeps the upper bits of ram_addr and puts the operand opcode>>6 in the low nibble: ram_addr
	 * 0x9b with operand 3 becomes 0x93.
	 */
	class op_c_to_register implements Operation {
		public void execute (int opcode) {
			ram_addr &= ~0xf;	// clears last 4 bits

		ram_addr += opcode >> 6;
			if (ram_addr >= max_ram){
				System.out.println("c -> data: address " +
					ram_addr + " out of range\n");
				return;

			}
			for (int i = 0; i < WSIZE; i++) {
				ram[ram_addr][i] = c[i];
			}
		}
	}

	class op_register_to_c implements Operation {
		public void execute (int opcode) {
			ram_addr &= ~0xf;	// clears last 4 bits
			ram_addr += opcode >> 6;
			if (ram_addr >= max_ram){
				debug("out of range");
				System.out.println("c -> data: address " +
					ram_addr + " out of range, loading 0\n");
				for (int i = 0; i < WSIZE; i += 1) c[i] = 0;
				return;
			}
			for (int i = 0; i < WSIZE; i++) {
				c[i] = ram[ram_addr][i];
			}
		}
	}

	/**
	 * Clears the 16 words from the start of ram_addr's block of 16, so ram_addr 0x2b clears words
	 * 0x20 to 0x2f.
	 */
	class op_clear_data_regs implements Operation {
		public void execute (int opcode) {
			int base = ram_addr & (~0xf);
			for (int i = base; i <= base+15; i++) {
				for (int j = 0; j < WSIZE; j++) {
					ram[i][j] = 0;
				}
			}
		}
	}

	/**
	 * Pushes c onto the stack: t takes z, z takes y, y takes c, and the old t is lost.
	 */
	class op_c_to_stack implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				t[i] = z[i];
				z[i] = y[i];
				y[i] = c[i];
			}
		}
	}

	/**
	 * Pops y into a; z moves to y, and t is copied into z while keeping its own value.
	 */
	class op_stack_to_a implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				a[i] = y[i];
				y[i] = z[i];
				z[i] = t[i];
			}
		}
	}

	class op_y_to_a implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				a[i] = y[i];
			}
		}
	}

	/**
	 * Rotates c, y, z and t as a ring of four: c takes y and t takes the old c.
	 */
	class op_down_rotate implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				byte old_c = c[i];
				c[i] = y[i];
				y[i] = z[i];
				z[i] = t[i];
				t[i] = old_c;
			}
		}
	}

	/**
	 * Clears a, b, c, the stack and f; m1, m2, p, status bits and RAM keep their values.
	 */
	class op_clear_reg implements Operation {
		public void execute (int opcode) {
			for (int i = 0; i < WSIZE; i++) {
				a[i] = b[i] = c[i] = y[i] = z[i] = t[i] = 0;
			}
			f = 0;
		}
	}

	/**
	 * Writes the operand into digit p and then moves p down one, so successive constants fill
	 * digits from high to low: with p = 5, loading 3 then 1 sets c[5]=3 and c[4]=1 and leaves p at
	 * 3. The p history is not updated here.
	 */
	class op_load_constant implements Operation {
		public void execute (int opcode) {
			if (p < WSIZE) c[p] = (byte)(opcode >> 6);
			if (p != 0) p--;
			else p = 13;
		}
	}

	class op_set_s implements Operation {
		public void execute (int opcode) {
			if ((opcode >> 6) >= SSIZE) {
				System.out.println("stat >= SSIZE at "+prev_pc);
				debug ("Fatal .!!!");
			} else {
				s[opcode >> 6] = 1;
			}
			
			
		}
	}

	class op_clr_s implements Operation {
		public void execute (int opcode) {
			if ((opcode >> 6) >= SSIZE) {
				System.out.println("stat >= SSIZE at "+prev_pc);
			} else {
				s[opcode >> 6] = 0;
			}
		}
	}

	class op_test_s implements Operation {
		public void execute (int opcode) {
			if ((opcode >> 6) >= SSIZE) {
				System.out.println("stat >= SSIZE at " +
					prev_pc);
			} else {
				carry = s[opcode >> 6];
			}
		}
	}

	/**
	 * Carry ends 0, which takes the branch, when the tested status bit is 0.
	 */
	class op_test_s_eq_0 implements Operation {
		public void execute (int opcode) {
			if_flag = true;
			if (s[opcode >> 6] != 0)
				carry = 1;
			else 
				carry = 0;
		}
	}

	/**
	 * Carry ends 0, which takes the branch, when the tested status bit is set.
	 */
	class op_test_s_eq_1 implements Operation {
		public void execute (int opcode) {
			if_flag = true;
			if (s[opcode >> 6] == 0)
				carry = 1;
			else 
				carry = 0;
	        	}
	}

	/**
	 * Maps the 4-bit operand of op_set_p to a value for p; operand 12 has no entry and maps to 0
	 * by default, and entries that give 14 produce the warning in op_set_p.
	 */
	static int p_set_map[];
	static
	{
		int setMap[] = new int[16];
		setMap[0] = 14;
		setMap[1] = 4;
		setMap[2] = 7;
		setMap[3] = 8;
		setMap[4] = 11;
		setMap[5] = 2;
		setMap[6] = 10;
		setMap[7] = 12;
		setMap[8] = 1;
		setMap[9] = 3;
		setMap[10] = 13;
		setMap[11] = 6;
		setMap[13] = 9;
		setMap[14] = 5;
        setMap[15] = 14;
        p_set_map = setMap;
    }

	class op_set_p implements Operation {
		public void execute (int opcode) {
			p = p_set_map[opcode >> 6];
			if (p >= WSIZE)
				System.out.println("invalid set p, operand encode is "+
					(opcode >> 6));
		}
	}

	/**
	 * Maps the 4-bit operand of the p tests to the value compared with p; operand 11 has no entry,
	 * and its 0 selects the history-based branches in op_test_p_eq.
	 */
	static int p_test_map[];
	static
	{
		int testMap[] = new int[16];
		testMap[0] = 4;
		testMap[1] = 8;
		testMap[2] = 12;
		testMap[3] = 2;
		testMap[4] = 9;
		testMap[5] = 1;
		testMap[6] = 6;
		testMap[7] = 3;
		testMap[8] = 1;
		testMap[9] = 13;
		testMap[10] = 5;
		testMap[12] = 11;
		testMap[13] = 10;
		testMap[14] = 7;
        testMap[15] = 4;
        p_test_map = testMap;
	}

	/**
	 * Carry ends 0, taking the branch, when p equals the mapped value. With value 0 and the two
	 * previous instructions both incrementing p, p of 0 or 1 also matches; with both decrementing,
	 * p of 0 or 13 matches.
	 */
	class op_test_p_eq implements Operation {
		public void execute (int opcode) {
			val = p_test_map[opcode >> 6];
			if_flag = true;
			if (val == 0 && p_change[1] == 1
			    && p_change[2] == 1) {
				if (p == 0 || p == 1)
					carry = 0;
				else 
					carry = 1;
			} else if (val == 0 && p_change[1] == -1
			    && p_change[2] == -1) {
				if (p == 0 || p == 13)
					carry = 0;
				else 
					carry = 1;
			} else if (p == val)
				carry = 0;
			else 
				carry = 1;
		}
	}

	/**
	 * Same comparison as op_test_p_eq, with carry inverted at the end so the branch is taken when
	 * p does not match.
	 */
	class op_test_p_ne implements Operation {
		public void execute (int opcode) {
			val = p_test_map[opcode >> 6];
			if_flag = true;
			if (val == 0 && p_change[1] == 1
			    && p_change[2] == 1) {
				if (p == 0 || p == 1)
					carry = 0;
				else 
					carry = 1;
			} else if (val == 0 && p_change[1] == -1
			    && p_change[2] == -1) {
				if (p == 0 || p == 13)
					carry = 0;
				else 
					carry = 1;
			} else if (p == val)
				carry = 0;
			else 
				carry = 1;
			carry ^= 1;
		}
	}

	/**
	 * Changes page at once: operand bits 6 to 9 become pc bits 8 to 11 and the low byte is kept,
	 * so operand 5 with pc low byte 0x23 gives 0x523.
	 */
	class op_sel_rom implements Operation {
		public void execute (int opcode) {
			pc = ((opcode & 0x3c0) << 2) + (pc & 0xff);
		}
	}

	/**
	 * Only records the page; op_goto, op_jsb and the two rom-address operations apply it at their
	 * next jump.
	 */
	class op_del_sel_rom implements Operation {
		public void execute (int opcode) {
			del_rom = (opcode >> 6);
			del_rom_flag = true;
		}
	}

	/**
	 * Jumps to the start of the current page, or of the delayed page, plus the keycode: pc 0x3a7
	 * with key 0x42 becomes 0x342. The debug line shows the page start in octal before the key is
	 * added.
	 */
	class op_keys_to_rom_addr implements Operation {
		public void execute (int opcode) {
			pc &= ~0xff;	// clear last 8 bits
			if (del_rom_flag) {
				pc = (del_rom << 8) + (pc & 0xff);
				del_rom_flag = false;
			}
			debug("key pressed going to :"+Integer.toOctalString(pc));
			Toolkit.getDefaultToolkit().beep();
			if (key_buf < 0) {
				System.out.println("keys->rom address with no key pressed\n");
			} else pc += key_buf;
			
		}
	}

	/**
	 * Uses a[2] and a[1] as the offset, the same nibble layout op_keys_to_a fills, so a saved
	 * keycode can be dispatched later.
	 */
	class op_a_to_rom_addr implements Operation {
		public void execute (int opcode) {
			pc &= ~0xff;	// clear last 8 bits		
            		if (del_rom_flag) {
				pc = (del_rom << 8) + (pc & 0xff);
				del_rom_flag = false;
			}
			pc += (a[2] << 4) + a[1];
		}
	}

	class op_display_off implements Operation {
		public void execute (int opcode) {
			display_enable = false;
		}
	}

	class op_display_toggle implements Operation {
		public void execute (int opcode) {
			if (display_enable) {
				display_enable = false;
			} else {
				display_enable = true;
			}
		}
	}

	/**
	 * With no key ever delivered, both digits are set to 0.
	 */
	class op_keys_to_a implements Operation {
		public void execute (int opcode) {
			if (key_buf < 0) {
				debug("keys->a with no key pressed");
				a[2] = 0;
		        a[1] = 0;
			}
			else {
				a[2] = (byte) (key_buf >> 4);
				a[1] = (byte) (key_buf & 0xf);
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	class op_display_reset_twf implements Operation {
		public void execute (int opcode) {
			display_14_digit = true;
		}
	}

	/* unused op code */
	class op_model implements Operation {
		public void execute (int opcode) {
		}
	}

////Card Read and Write ////
	void CardWrite(){
            // Formats digits 13 down to 7 of word 153 as hex, each preceded by a space, and
            // appends the line to the card: digits 1 to 7 give " 1 2 3 4 5 6 7". The first record
            // writes zeros in the same layout, and record then advances.
            StringBuffer reg = new StringBuffer(WSIZE);
	    for (int i = 7; i < 14; i++) reg.append(' ');
            int base = 153;
            if (record == 0){
              for (int j = 7; j < 14; j++) {
                   reg.insert(14-j, 0);
              }}else{
              for (int j=7; j<14; j++){
                  reg.insert(14-j, Character.forDigit(ram[base][j],16));
                         }}
              magcard(reg.toString());
              record++;
        }
    
    /**
     * Collects hex digit values from the card text, skipping spaces and line breaks, and copies
     * the seven digits of the current record into word 155, first digit into digit 13. For odd
     * records after 2 the same seven also go into digits 6 to 0; record then advances.
     */
    void CardRead(){
      int k = 0;
      int offset = 0;
      // 245 slots hold 35 records of 7 digits; digits past the 245th are ignored.
      int[] coderead = new int[245];
      content = cardtext.getText();
      int card_length = content.length();
      for (int i = 0; i<card_length; i++){
        char card_char = content.charAt(i);
        if (card_char!='\n'&&card_char!='\r'&&card_char!=' '&&card_char>='0'&&card_char<='f'&&k<coderead.length){
            coderead[k] = Character.digit(card_char,16);
            k++;
             }    
        }
      int base = 155;
      offset = record*7;
        if (record == 0){
                for (int j = 7; j < 14; j++) {
                   ram[base][20-j]=(byte)coderead[j+offset-7];
              }
            } 
         if (record == 1){
               for (int j = 7; j < 14; j++) {
                   ram[base][20-j]=(byte)coderead[j+offset-7];
               }
            } 
         if (record == 2){
               for (int j = 7; j < 14; j++) {
                 ram[base][20-j] = (byte)coderead[j+offset-7];
               }}
         if (record > 2){
           if ((record % 2) == 0){
                 for (int j = 7; j < 14; j++) {
                 ram[base][20-j] = (byte)coderead[j+offset-7];
              }
            } else {
                  for (int j = 7; j < 14; j++) {
                 ram[base][13-j]=(byte)coderead[j+offset-7];
                 ram[base][20-j]=(byte)coderead[j+offset-7];
        	}}}
         record++;
   }
    
 	/**
 	 * These crc operations pair up: one sets a one-shot flag and another reports it in s[3] and
 	 * clears it, so a second test without a new set reads 0.
 	 */
 	class op_crc_1500 implements Operation {
		public void execute (int opcode) {
			if (pause) {
			   s[3] = 1;
			   pause = false;
			} else {
	   	    s[3] = 0;
			}
		}
	}

        class op_crc_1400 implements Operation {
                public void execute (int opcode) {
                    pause = true;
                	}
        } 

	/**
	 * Reports program mode in s[3].
	 */
	class op_crc_300 implements Operation {
		public void execute (int opcode) {
			if (prgm_mode) {
			   s[3] = 1;
			} else {
   			   s[3] = 0;
			}
		}
	}

	/**
	 * Reports and clears the flag set by op_crc_400.
	 */
	class op_crc_500 implements Operation {
		public void execute (int opcode) {
			if (a_key) {
			   s[3] = 1;
			   a_key = false;
			} else {
	   		s[3] = 0;
			}
		}
	}

   class op_crc_400 implements Operation {
      public void execute (int opcode) {
    	a_key = true;
	}
}

	/**
	 * Sets s[3] and clears card_inserted, so the CARD button must be pressed again before
	 * op_crc_560 reports a card.
	 */
	class op_crc_100 implements Operation {
		public void execute (int opcode) {	
			   s[3] = 1;
	   		   card_inserted = 0;
			}
    }

       /**
        * Called once per card block; block counts 0 to 37 and wraps at 38. Outside program mode,
        * writing skips blocks 0, 2 and 37 and reading skips 0, 36 and 37, so a full pass moves 38
        * - 3 = 35 records, the 245 digits CardRead holds. Program mode takes the write path
        * without checking write_card.
        */
       class op_crc_1700 implements Operation {
		public void execute (int opcode) {
	    if (prgm_mode==false){//Data Mode_Register 14
           if (read_card == 0&&write_card==1)
           {
                if (block == 0 | block == 2 | block == 37 ) {
                 }else{
                   CardWrite();
                   s[3] = 0;
                   read_card = 0;
                }
                 block++;    
                if (block == 38) block = 0;
			}
		     if (read_card == 1){ // read card
             if (block == 0  | block == 36 | block == 37 ) {
             }else{
        			CardRead();
 			   			s[3] = 0;
			   			def_fn = false;
	    		}block++;    
                if (block == 38) block = 0;
            }
            }else{
               if (block == 0 | block == 2 | block == 37 ) {
                             }else{
                 CardWrite();
         	     s[3] = 0;
                 read_card = 0;
               }
                 block++;    
            if (block >= 38) block = 0;
                                   }
		}
	}
    
        /**
         * Reports and clears the flag set by op_crc_60.
         */
        class op_crc_160 implements Operation {
                public void execute (int opcode) {
                   if (display_digits) {
                       s[3] = 1;
                       display_digits = false;
                } else {
                      s[3] = 0;
                }
                }
    }
   
     class op_crc_60 implements Operation {
                public void execute (int opcode) {
                    display_digits = true;
                }
        }

     /**
      * Reports the card_inserted flag that the CARD button sets and op_crc_100 clears.
      */
     class op_crc_560 implements Operation {
                public void execute (int opcode) {
                   if (card_inserted==1) {
                       s[3] = 1;
                } else {
                     s[3] = 0;
                }
                }
    }
   
    /**
     * Reports and clears the merge flag set by op_crc_1200.
     */
    class op_crc_1300 implements Operation {
		public void execute (int opcode) {
                if (merge) {
                       s[3] = 1;
			   merge = false;
		} else {
	   		s[3] = 0;
			}
		}
	}

	class op_crc_1200 implements Operation {
		public void execute (int opcode) {
			merge = true;
		}
	}
    
     /**
      * Restarts the record and block counters before a new card pass.
      */
     class op_crc_360 implements Operation { 
         public void execute (int opcode) {
        record = 0;
        block = 0;}
           
        }
    

	class op_crc_260 implements Operation {
		public void execute (int opcode) {
             }
    }


	/**
	 * Starts a write pass on a blank card image.
	 */
	class op_crc_660 implements Operation {
		public void execute (int opcode) {
	    	cardtext.setText("");	
      		write_card = 1;
      		read_card = 0;
		}
	}    

	/**
	 * Starts a read pass and shows the card frame; magcardRaw ignores its text argument.
	 */
	class op_crc_760 implements Operation {
		public void execute (int opcode) {
	    	magcardRaw("");
      		read_card = 1;
		}
	}

	/**
	 * Sets the flag that op_crc_1100 reports; emulator() also sets it while halted and CardRead
	 * clears it.
	 */
	class op_crc_1000 implements Operation {
		public void execute (int opcode) {
	    	def_fn = true;
		}
    }

	class op_crc_1100 implements Operation {
		public void execute (int opcode) {
			if (def_fn) {
				s[3] = 1;
			   	def_fn = false;
		} else {
   	    	s[3] = 0;
			}
		}
	}

	/**
	 * One handler per possible 10-bit word, indexed by the opcode itself.
	 */
	Operation op_fcn [] = new Operation[1024];

	/**
	 * Later assignments replace earlier ones, so the order matters: defaults by the low two bits
	 * first, then operand families, then single opcodes. Word 0x38, for example, is first set to
	 * op_register_to_c with operand 0 and then replaced by op_data_to_c.
	 */
	void init_ops () {
		int i;

		// default decoding by the two low bits of the opcode
		for (i = 0; i < 1024; i += 4) {
			op_fcn[i+0] = new bad_op();
			op_fcn[i+1] = new op_jsb();
			op_fcn[i+2] = new op_arith();
			op_fcn[i+3] = new op_goto();
		}

		// Each family spreads one handler over the 16 operand values in bits 6 to 9, with the low
		// six bits fixed.
		for (i = 0; i <= 15; i++) {
		   op_fcn[i << 6 | 0x4] = new op_set_s();
		   op_fcn[i << 6 | 0xc] = new op_clr_s();
		   op_fcn[i << 6 | 0x14] = new op_test_s_eq_1();
	           op_fcn[i << 6 | 0x18] =  new op_load_constant();
	           op_fcn[i << 6 | 0x1c] = new op_test_s_eq_0();
	           op_fcn[i << 6 | 0x20] = new op_sel_rom();
		   op_fcn[i << 6 | 0x24] = new op_test_p_eq();
		   op_fcn[i << 6 | 0x28] =  new op_c_to_register();
		   op_fcn[i << 6 | 0x2c] = new op_test_p_ne();
	           op_fcn[i << 6 | 0x34] = new op_del_sel_rom(); // delayed sel rom
		   op_fcn[i << 6 | 0x38] =  new op_register_to_c();
		   op_fcn[i << 6 | 0x3c] =  new op_set_p();
		}

		// Word 0 is a no-op rather than the default illegal-opcode handler.
		op_fcn[0x00] = new op_nop();

		op_fcn[0x38] =  new op_data_to_c();

		// The two clear handlers are also kept in fields so emulator() can run them at reset.
		op_fcn[0x08] = do_op_clear_reg = new op_clear_reg();
		op_fcn[0x48] = do_op_clear_s = new op_clear_s();
		op_fcn[0x88] = new op_display_toggle();
		op_fcn[0xc8] = new op_display_off();
		op_fcn[0x108] = new op_m1_exch_c();
		op_fcn[0x148] = new op_m1_to_c();
		op_fcn[0x188] = new op_m2_exch_c();
		op_fcn[0x1c8] = new op_m2_to_c();
		op_fcn[0x208] = new op_stack_to_a();
		op_fcn[0x248] = new op_down_rotate();
		op_fcn[0x288] = new op_y_to_a();
		op_fcn[0x2c8] = new op_c_to_stack();
		op_fcn[0x308] = new op_decimal();
		op_fcn[0x388] = new op_f_to_a();
		op_fcn[0x3c8] = new op_f_exch_a();
		op_fcn[0x010] = new op_keys_to_rom_addr();
		op_fcn[0x050] = new op_keys_to_a();
		op_fcn[0x090] = new op_a_to_rom_addr();
		op_fcn[0x0d0] = new op_display_reset_twf();
		op_fcn[0x110] = new op_binary();
		op_fcn[0x150] = new op_circulate_a_left();
		op_fcn[0x190] = new op_dec_p();
		op_fcn[0x1d0] = new op_inc_p();
		op_fcn[0x210] = new op_return();
		op_fcn[0x230] = new op_bank_switch();
		op_fcn[0x270] = new op_c_to_addr();
		op_fcn[0x2b0] = new op_clear_data_regs();
		op_fcn[0x2f0] = new op_c_to_data();

		op_fcn[0x3f0] = new op_nop();
		op_fcn[0x040] = new op_crc_100();
		op_fcn[0x340] = new op_crc_1500();
		op_fcn[0x0c0] = new op_crc_300();
		op_fcn[0x100] = new op_crc_400();
		op_fcn[0x140] = new op_crc_500();
		op_fcn[0x200] = new op_crc_1000();
		op_fcn[0x240] = new op_crc_1100();
                op_fcn[0x280] = new op_crc_1200(); // merge
		op_fcn[0x2c0] = new op_crc_1300();
        	op_fcn[0x300] = new op_crc_1400(); 
		op_fcn[0x3c0] = new op_crc_1700(); 
               
		op_fcn[0x030] = new op_crc_60();
		op_fcn[0x070] = new op_crc_160();
               op_fcn[0x0b0] = new op_crc_260();
             	op_fcn[0x0f0] = new op_crc_360();
                op_fcn[0x170] =  new op_crc_560();
                op_fcn[0x1b0]  = new op_crc_660();
                op_fcn[0x1f0]  = new op_crc_760();
	}

	/**
	 * Pads an octal address to at least three digits: 8 becomes "010".
	 */
	String pc_to_octal(int pc) {
		String t = Integer.toOctalString(pc);
		if (t.length() == 1) {
			return "00" + t;
		}
		if (t.length() == 2)
			return "0" + t;
		return t;
	}

	/**
	 * Prints the label L, group, rom and octal address, then the opcode bits from bit 9 down as
	 * '1' or '.', so 0x205 prints "1......1.1"; no line break is printed.
	 */
	void disassemble_instruction (int g, int r, int p, int opcode) {

		System.out.print("L" + Integer.toOctalString(g) + Integer.toOctalString(r) +
			pc_to_octal(p));
		for (int i = 1 << (10-1); i > 0; i >>= 1) {
			System.out.print((opcode & i) != 0 ? "1" : ".");
		}
	}

	/**
	 * Marks every address as not yet loaded so read_listing_file can spot duplicates.
	 */
	void init_breakpoints () {
		for (int g = 0; g < MAX_GROUP; g++)
			for (int r = 0; r < MAX_ROM; r++)
				for (int p = 0; p < ROM_SIZE; p++)
					bpt[g][r][p] = 1;
	}

	void init_source () {
		for (int g = 0; g < MAX_GROUP; g++)
			for (int r = 0; r < MAX_ROM; r++)
				for (int p = 0; p < ROM_SIZE; p++)
					source[g][r][p] = null;
	}

	int parsed_group, parsed_rom, parsed_address, parsed_opcode;

	/**
	 * The first two characters must be octal digits, yet group and rom end as 0; the address is
	 * the first five characters read as octal, so "01234" gives 668. The caller's length check
	 * keeps the substrings in range.
	 */
	boolean parse_address (String oct) {
		try {
			String s = oct.substring(0, 1);
			parsed_group = Integer.parseInt(s, 8);
			parsed_group = 0;
			s = oct.substring(1, 2);
			parsed_rom = Integer.parseInt(s, 8);
			parsed_rom = 0;
			s = oct.substring(0, 5);
			parsed_address = Integer.parseInt(s, 8);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reads ten characters from bit 9 down, '1' for set and '.' for clear, so "1......1.1" gives
	 * 0x205; any other character rejects the line.
	 */
	boolean parse_opcode (String bin) {
		parsed_opcode = 0;
		for (int i = 0; i < 10; i++) {
			parsed_opcode <<= 1;
			if (bin.charAt(i) == '1')
				parsed_opcode++;
			else if (bin.charAt(i) == '.')
				parsed_opcode += 0;
			else return false;
		}
		return true;
	}

	/**
	 * Width probe for the trace font in init_trace.
	 */
	static final String TRACETESTSTRING =
		"01234567890123456789012345678901234567890123456789012345678901";

	/**
	 * Lines shorter than 48 characters are kept whole; longer ones are cut to 80 and keep columns
	 * 8 to 14, 16 to 26, 28 to 30, 32 to 37 and everything from 48 on.
	 */
	String trimSource (String str) {
		if (str.length() < 48) return str;
		String t;
		if (str.length() < 80) t = str;
		else t = str.substring(0,80);
		return t.substring(8,15) + // address
			t.substring(16,27) + // opcode in binary
			t.substring(28,31) +
			t.substring(32, 38) +
			t.substring(48); // comments
	}

       /**
        * Stores each qualifying listing line's opcode in ucode and, if keep_src is set, its
        * trimmed text in source. Read errors propagate to run_calc, which retries once.
        */
       void read_listing_file (String fn) throws IOException {
		int count = 0;
		String buf;
		do_trace("Reading microcode file in Jar");

               try (InputStream isr = getClass().getResourceAsStream(fn);
                BufferedReader br = new BufferedReader(new InputStreamReader(isr))) {

              while ((buf = br.readLine()) != null) {
			// A line qualifies when it is at least 25 characters long, has 'L' at column 7 and ':'
			// at column 13, and both the address and the opcode parse.
			if (buf.length() >= 25 && buf.charAt(7) == 'L' &&
					buf.charAt(13) == ':' && parse_address(buf.substring(8)) &&
					parse_opcode(buf.substring(16))) {
				if ((parsed_group >= MAX_GROUP) || (parsed_rom >= MAX_ROM) || (parsed_address >= ROM_SIZE)) {
					System.out.println("bad address");
					continue;
				}
				// The first line for an address wins; later ones are printed and skipped.
				if (bpt[parsed_group][parsed_rom][parsed_address] == 0) {
					System.out.println("duplicate listing line for address "+
						Integer.toOctalString(parsed_group) +
						Integer.toOctalString(parsed_rom) + pc_to_octal(parsed_address));
					System.out.println("orig: " + source[parsed_group][parsed_rom][parsed_address]);
					System.out.println("dup:  " + buf);
					continue;
				}
				ucode[parsed_group][parsed_rom][parsed_address] = (short) parsed_opcode;
				bpt[parsed_group][parsed_rom][parsed_address] = 0;
				if (keep_src)
					source[parsed_group][parsed_rom][parsed_address] = trimSource(buf);
				count++;
			}
		}
		System.out.println("Read " + count + " words from " + fn);
		do_trace("Read " + count + " words of microcode from ROM image");
	} catch (MalformedURLException e) {
				 fatal("Can't access firmware file");
		   }
   }

    	/**
    	 * Writes digits from most to least significant in hex, with 15 shown as " f", so digits
    	 * ...0, 15, 3 read "0 f3".
    	 */
    	String reg_to_string (byte r[]) {
		String st = "";
		String digit_text = "";
		for (int i = WSIZE-1; i >= 0; i--) {
			if (r[i]==15) {  
			digit_text=" f";
		} else {
			digit_text = Integer.toHexString(r[i]);
		}
		st = st + digit_text;
		}
		return st;
	}
	/**
	 * One character per status bit: the hex index when set and '.' when clear, so bits 0 and 15
	 * alone give "0..............f".
	 */
	String stat_to_string () {
		String st = "";
		for (int i = 0; i < SSIZE; i++) {
			st = st + (s[i] == 1 ? Integer.toHexString(i) : ".");
		}
		return st;
	}
        
        /**
         * Digits 0 to 9 show as themselves, 10 as 'r', 11 as 'C', 12 as 'o', 13 as 'd', 14 as 'E'
         * and 15 as a space; a value outside 0 to 15 also gives a space.
         */
        public static char CharacterforDigit (int digit) {
          char display_char = Character.forDigit(digit, 16); 
             if (display_char == '\0'){
               display_char =  ' ';
             } else if (display_char == 'f'){
                 display_char = ' ';
             }else if(display_char == 'a'){
                 display_char = 'r';
             }else if(display_char == 'b'){
                 display_char = 'C';
             }else if(display_char == 'c'){
                 display_char = 'o';
             }else if(display_char == 'd'){
                 display_char = 'd';
             }else if(display_char == 'e'){
                 display_char = 'E';
             }
             return display_char;
        }

	/**
	 * Builds the 15-character display from a (digits) and b (masks) when the display is enabled,
	 * otherwise blanks it, then polls the keyboard and handles mode keys, key_buf and the black
	 * image switch.
	 */
	void handle_io () {
		String dstr = "";
		int k, display_width = 15;
		StringBuffer dis = new StringBuffer(display_width);

		for (int i = 0; i < display_width; i++) {
			dis.append(' ');
		}

		if (display_enable) {
			if (prgm_mode == false){
				// Outside program mode, column 15-1-k shows a[k] when b[k] is 0, '.' when b[k] is
				// 3, and stays blank otherwise: a[13] to a[3] fill columns 1 to 11, a[1] and a[0]
				// fill 13 and 14, and b[1] = 4 also shows its digit.
				if (b[0] == 0) {
					dis.setCharAt(display_width-1, CharacterforDigit(a[0]));
				} else {
					dis.setCharAt(display_width-1, ' ');
				}
				if ((b[1] == 0) || (b[1] == 4)) {
					dis.setCharAt(display_width-2, CharacterforDigit(a[1]));
				} else {
					dis.setCharAt(display_width-2, ' ');
				}
				// a[2] sets the sign columns 0 and 12: 0 gives '-' at 0 only, 2 or 8 give '-' at
				// both, 3 or 9 give '-' at 12 only, and 1 or 15 leave both blank.
				if (a[2] == 15) {
					dis.setCharAt(0, ' ');
					dis.setCharAt(display_width-3, ' ');
				}
				if (a[2] == 0) {
					dis.setCharAt(0, '-');
					dis.setCharAt(display_width-3, ' ');
				}
				if (a[2] == 1) {
					dis.setCharAt(0, ' ');
					dis.setCharAt(display_width-3, ' ');
				}
				if (a[2] == 2 || a[2] == 8) {
					dis.setCharAt(0, '-');
					dis.setCharAt(display_width-3, '-');
				}
				if (a[2] == 3 || a[2] == 9) {
					dis.setCharAt(0, ' ');
					dis.setCharAt(display_width-3, '-');
				}
				// The decimal-point check follows the digit check, so b[k] = 3 puts '.' in column
				// 15-1-k, for example column 2 for k = 12.
				k = 3;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}
				k = 4;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 5;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 6;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 7;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 8;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}
				k = 9;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 10;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}

				k = 11;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}
				k = 12;
				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}
				k = 13;

				if (b[k] == 0) {
					dis.setCharAt(display_width-1-k, CharacterforDigit(a[k]));
				}
				if (b[k] == 3) { // decimal point
					dis.setCharAt(display_width-1-k, '.');
				}
		    } else {//prgm mode
                        // Program mode shifts everything one column left: a[0] lands in column 13
                        // and a[13] in column 0, with blanks for k = 2, 5 and 8 and column 14 left
                        // blank.
                        k = 0;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 1;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 2;
                        dis.setCharAt(display_width-2-k, ' ');//plus space
                        k = 3;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 4;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 5;
                        dis.setCharAt(display_width-2-k, ' ');//plus space
                        k = 6;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 7;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 8;
                        dis.setCharAt(display_width-2-k, ' ');//plus space
                        k = 9;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 10;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 11;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 12;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                        k = 13;
                        dis.setCharAt(display_width-2-k, CharacterforDigit(a[k]));
                    
			}
			dstr = dis.toString();
		}

		// Runs even with the display disabled, so an empty string blanks it.
		update_display(dstr);
		int i = check_keyboard();
		// Mode keys set i to -1 so they never reach key_buf.
		if (i == PGM_MODE) {
			i = -1;
			Toolkit.getDefaultToolkit().beep();
			prgm_mode = true;
		}
		if (i == RUN_MODE) {
			i = -1;
			Toolkit.getDefaultToolkit().beep();
			prgm_mode = false;
		}
		// Clearing RUN makes emulator() leave its run loop and show the halted state.
		if (i == OFF_MODE) {
			i = -1;
			Toolkit.getDefaultToolkit().beep();
			dkeys[RUN].value = false; // halt pgm execution
			update_run_key();

		}
		if (i == ON_MODE) {
			i = -1;
			Toolkit.getDefaultToolkit().beep();
			dkeys[RUN].value = true; // resume
			anyBPsEnabled =	dkeys[ENABLE1].value || dkeys[ENABLE2].value || dkeys[ENABLE3].value;
			update_run_key();
		}
		// key_flag is true only after the call that delivered a key; key_buf keeps the last
		// keycode until a new key arrives.
		if (i >= 0) {
			key_flag = true;
			key_buf = i;
		} else {
			key_flag = false;
		}
		// Any key clears black, and the key with code 0x10 sets it again below.
		if ((i >= 0) && black) {
			black = false;
			repaint();
		}
		if (key_flag && (i == 0x10)) {
			black = true;
			repaint();
		}
	}

	/**
	 * A ring of trace lines written downward: put stores at curPos and moves it down, wrapping
	 * from 0 to size-1.
	 */
	class CircAddressBuffer {
		int size;
		String buf[];
		int curPos;

		public CircAddressBuffer (int sz) {
			size = sz;
			buf = new String[size];
			curPos = size-1;
			for (int i = 0; i < size; i++) {
				buf[i] = "";
			}
		}

		// add, most recent at 0, next at -1, ...
		public void put (String s) {
			buf[curPos--] = s;
			if (curPos < 0) curPos = size-1;
		}

		// get 1 is most recent, 0 is one newer than the most recent
		public String get (int position) {
			// Wraps once, which covers positions up to size: after putting "a" then "b" into a
			// ring of 4, get(1) is "b", get(2) is "a", and get(0) is the slot written next.
			int p = curPos + position;
			if (p > size-1) p -= size;
			return buf[p];
		}
	}

	/**
	 * Four visible trace lines and 1999 pages of history give a ring of 7996 lines.
	 */
	static final int MAXTRACE = 4;
	Rectangle traceRect[] = new Rectangle[MAXTRACE];
	static final int MAXNEXT = 5;
	Rectangle nextRect[] = new Rectangle[MAXNEXT];
	String nextString[] = new String[MAXNEXT];
	static final int MAXTRACEPAGES = 1999;
	static final int TRACEHEIGHT = 19;
	static final int TRACEFONTSIZE = 13;
	static final int TRACEWIDTH = 889;
	CircAddressBuffer trace_buf;
	Rectangle tPageRect;
	int tracePage = 0;
	int BpIn = 0;
	static final int MAXBPS = 3;

	/**
	 * Keeps the largest Courier size from 13 down to 7 whose test string and height fit a trace
	 * line, ending at 7 if none fit.
	 */
	void init_trace () {
		int i;

		for (i = TRACEFONTSIZE; i > 6; --i) {
			trace_font = new Font ("Courier", Font.PLAIN, i);
			tfm = getFontMetrics(trace_font);
			if ((TRACEWIDTH < tfm.stringWidth(TRACETESTSTRING) + 2) ||
			    (TRACEHEIGHT < tfm.getHeight() + 2)
			   ) {
			} else
				break;
		}
		// This box shows the digits typed on the breakpoint keypad.
		tPageRect = new Rectangle(540,203,60,TRACEHEIGHT);
		for (i=0; i < MAXTRACE; i++)
			traceRect[i] = new Rectangle(265,300+i*TRACEHEIGHT,TRACEWIDTH,TRACEHEIGHT);
		trace_buf = new CircAddressBuffer(MAXTRACE*MAXTRACEPAGES);
	}

	void init_next()
	{
		for (int i = 0; i < MAXNEXT; i++){
			nextRect[i] = new Rectangle(265,394+i*TRACEHEIGHT,TRACEWIDTH,TRACEHEIGHT);
			nextString[i] = "";
		}
	}

	// scroll text by 1, then add string to end
	void add_trace(String s) {
		trace_buf.put(s);
	}

	// display around tracePage, which is the Real Page if the window
	// is 0, else an old page, with Real Page +1 == 0
	synchronized void display_trace() {
		// A context of its own, released at the end, so each call leaves none behind.
		Graphics tgr = getGraphics();
		tgr.setFont(trace_font);
		// The newest line, get(1), goes in the bottom rectangle and older lines stack upward;
		// tracePage moves the window back by whole pages of four.
		for (int i = 1; i <= MAXTRACE; i++) 
			draw_string_left(tgr, trace_buf.get(i + tracePage*(MAXTRACE)),
				traceRect[MAXTRACE-i], BLACK, WHITE, tfm);
		draw_string_left(tgr, Integer.toString(BpIn),
			tPageRect, BLACK, WHITE, tfm);
		tgr.dispose();
	}

	/**
	 * Jumps back to the newest page, stores the line, copies it to the debug window and redraws.
	 */
	void do_trace(String str) {
		tracePage = 0;
		add_trace(str);
		debug(str);
		display_trace();
	}

	/**
	 * Shifts the five lines up one and puts the new one in the bottom slot.
	 */
	void add_next(String str) {
		for (int i = 1; i < MAXNEXT; i++)//MAXNEXT=5
			nextString[i-1] = nextString[i];
		nextString[MAXNEXT-1] = str;
	}

	/**
	 * Draws on the shared Graphics and restores key_font afterwards.
	 */
	synchronized void display_next() {
		gr.setFont(trace_font);
		for (int i = 0; i < MAXNEXT; i++) {
			draw_string_left(gr, nextString[i],nextRect[i],BLACK,WHITE,tfm);
		}
		gr.setFont(key_font);
	}

	void do_next(String str) {
		add_next(str);
		display_next();
	}

	/**
	 * Breakpoint addresses are octal numbers typed on the keypad; read_card, write_card and
	 * card_inserted are 0/1 flags shared by the CARD button and the crc operations.
	 */
	Rectangle bpRect[] = new Rectangle[MAXBPS];
	int bpReg[] = new int[MAXBPS];
        int read_card = 0;
        int write_card = 0;
        int card_inserted  = 0;
	int bpinput = 0;
	boolean anyBPsEnabled = false;

	void init_user_bp_display() {
		for (int i = 0; i < MAXBPS; i++) {
			bpRect[i] = new Rectangle(600,28+i*30,60,TRACEHEIGHT);
			bpReg[i] = 0;
		}
	}

	/**
	 * Shown in octal to match how addresses are typed.
	 */
	void display_user_bps() {
		for (int i = 0; i < MAXBPS; i++) {
			draw_string_left(gr,Integer.toOctalString(bpReg[i]),bpRect[i],
				BR_RED, DK_RED, tfm);
		}
	}

        void display_bpzone(){
          draw_string_left(gr, Integer.toString(BpIn), tPageRect, BLACK, WHITE, tfm);
        }

        void display_mem_pgm(){
           // Dumps registers 47 down to 16 in hex.
           for (int j = 47; j > 15; j--) {
                  // The address label is octal and the digits follow from digit 0 upward.
                  debug("addr = " + Integer.toOctalString(j) + " (0->13) ");
                for (int i = 0; i < WSIZE; i++) {
                  debugRaw(Integer.toHexString(ram[j][i])+" ");}
                  debugRaw("\r\n");
           }}
         
         void display_mem_data(int reg){
             // reg comes from bpinput, so it is typed in octal. With 0 it dumps 63..48 and 15..0;
             // otherwise it shows register reg alone.
             if (reg==0){
                  for (int j = 63; j > 47; j--) {
                  debug("addr = " + Integer.toOctalString(j) + " (0->13) ");
                for (int i = 0; i < WSIZE; i++) {
                debugRaw(Integer.toString(ram[j][i])+" ");
                }
                debugRaw("\r\n");
         }
                  for (int j = 15; j >= 0; j--) {
                  debug("addr = " + Integer.toOctalString(j) + " (0->13) ");
                for (int i = 0; i < WSIZE; i++) {
                debugRaw(Integer.toString(ram[j][i])+" ");
                }
                debugRaw("\r\n");
         }
         }else if (reg<78){
                   debug("addr = " + Integer.toOctalString(reg) + " (0->13) ");
                for (int i = 0; i < WSIZE; i++) {
                   debugRaw(Integer.toString(ram[reg][i])+" ");
                }
                debugRaw("\r\n");
         }
        }
  
         /**
          * Dumps RAM word 62, labelled with its octal address 76.
          */
         void display_status_data(){
           debug("Status Reg14 addr" + Integer.toOctalString(62) + " (0->13) ");
                for (int i = 0; i < WSIZE; i++) {
                  debugRaw(Integer.toString(ram[62][i])+" ");//= addr of status reg
	                }
                debugRaw("\r\n");
         }

	/**
	 * One rectangle per register row in display_regs; prevReg caches each row's last text so
	 * unchanged rows are not redrawn.
	 */
	Rectangle regRect[] = new Rectangle[MAXREGS];
	Rectangle regLabelRect[] = new Rectangle[MAXREGS];
	String prevReg[] = new String[MAXREGS];
	static final int DISPLAYREGWIDTH = 116; 
	static final int MAXREGS = 11;

	void init_reg_display() {
		for (int i = 0; i < MAXREGS; i++) {
			regRect[i] = new Rectangle(382,25+i*TRACEHEIGHT,DISPLAYREGWIDTH,TRACEHEIGHT);
			regLabelRect[i] = new Rectangle(362,25+i*TRACEHEIGHT,20,TRACEHEIGHT);
			prevReg[i] = "";
		}
	}

	/**
	 * Draws when a full repaint is asked for or when the text changed.
	 */
	void maybe_display(String s, boolean repaint, int reg) {
		if (repaint || prevReg[reg].equals(s) == false) {
			draw_string_left(gr, " " + s, regRect[reg],BLACK,WHITE,tfm);	
			prevReg[reg] = s;
		}
	}

	/**
	 * Rows show a, b, c, y, z, t, m1, m2, f, p and the status bits in that order; labels are drawn
	 * only on a full repaint.
	 */
	void display_regs(boolean repaint) {
		int i = 0;
		if (dkeys[DEBUG].value) {
			if (repaint) {
				draw_string(gr, "A:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "B:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "C:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "D:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "E:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "F:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "M1:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "M2:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "F:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "P:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
				draw_string(gr, "St:", regLabelRect[i++],BLACK,VLT_GREY,kfm);
			}

        		i = 0;
			maybe_display(reg_to_string(a), repaint, i++);
			maybe_display(reg_to_string(b), repaint, i++);
			maybe_display(reg_to_string(c), repaint, i++);
			maybe_display(reg_to_string(y), repaint, i++);
			maybe_display(reg_to_string(z), repaint, i++);
			maybe_display(reg_to_string(t), repaint, i++);
			maybe_display(reg_to_string(m1), repaint, i++);
			maybe_display(reg_to_string(m2), repaint, i++);
			maybe_display(Byte.toString(f), repaint, i++);
			maybe_display(Integer.toHexString(p), repaint, i++);
			maybe_display(stat_to_string(), repaint, i++);
		 }
	}

	/**
	 * An interrupt only ends the sleep early.
	 */
	void my_sleep (long t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {}
	}

	/**
	 * Looks at five consecutive addresses from tpc and pushes the source of each loaded one into
	 * the next-instruction window; empty addresses still use up one of the five.
	 */
	void do_nextDisplay(int group, int rom, int tpc) {
           for (int j = 0; j < MAXNEXT; j++) {

				if (source[group][rom][tpc] != null) 
					do_next(source[group][rom][tpc]);
				tpc++;
			}
	}

	/**
	 * Created on the emulator thread at startup; until then debug output is dropped because
	 * debugframe is null.
	 */
	public void makedebug() {
		debugframe = new Frame("DEBUG ^a, ^c, ^v ^x");
		debugframe.setVisible(true);
		debugframe.setSize(250, 260);
		debugframe.setLocation(875, 180);
		debugtext = new TextArea();
		debugtext.setFont(new Font ("Courier", Font.PLAIN, 14));
		debugframe.add(debugtext);
	}

	/**
	 * Appends a line and brings the debug frame into view.
	 */
	public void debug(String s) {
		if (debugframe == null) return; // not active
		debugtext.append(s + "\r\n");
		debugframe.setVisible(true);
	}

         public void debugRaw(String str) {
               if (debugframe == null) return; //not active
                debugtext.append(str);
		debugframe.setVisible(true);
         }

          /**
           * The card frame's TextArea holds the card image that CardWrite appends to and CardRead
           * parses.
           */
          public void makecard() {
              cardframe = new Frame("CARD ^a, ^c, ^v ^x");
	      cardframe.setVisible(true);
	      cardframe.setSize(250, 260);
              cardframe.setLocation(875, 460);
	    cardtext = new TextArea();
	    cardtext.setFont(new Font ("Courier", Font.PLAIN, 14));
	    cardframe.add(cardtext);
               }

        /**
         * Appends one record line to the card image and shows the frame.
         */
        public void magcard(String s) {
		if (cardframe == null) return; // not active
		cardtext.append(s + "\r\n");
		cardframe.setVisible(true);
	  }

          public void magcardRaw(String s) {
		if (cardframe == null) return; // not active
		cardframe.setVisible(true);
               }
         /**
          * Static, so every instance shares the last card text read.
          */
         static String content;

       /**
        * Resets the machine and loops forever; init_ops must have run first, because the clear
        * handles are used here.
        */
       void emulator() { // main emulation loop
		int i, opcode = 0;
		int sleep_count = 0;
		makedebug();
                makecard();

		arithmetic_base = 10;
		pc = 0;
		del_rom_flag = if_flag = false;
		sp = 0;
		group = 0;
		del_rom = del_grp = 0;
		do_op_clear_reg.execute(0);
		do_op_clear_s.execute(0);
		p = 0;
		p_change[2] = 0;
		p_change[1] = 0;
		p_change[0] = 0;
		io_count = 0;
		display_enable = false;
		display_14_digit = false;
		display_digit_position = 0;
		display_scan_position = 0;
		key_buf = -1;
		key_flag = false;
		prgm_mode = false;

		while (true) {

			// While halted, a of 15s with b of 0s shows as spaces, and the loop keeps feeding a
			// pending 0x30 keycode, the CLX entry's code, with def_fn set.
			if (dkeys[RUN].value == false) {
				for (i=0;i<=13;i++) a[i]=15;
				for (i=0;i<=13;i++) b[i]=0;
				for (i=0;i<WSIZE;i++) c[i]=t[i]=z[i]=y[i]=0;
				f=0;
				handle_io();
			    	key_flag = true;
		     		key_buf  = 0x30;
				def_fn  = true;
			}	

			// Runs while RUN is on, or for one instruction when step is set.
			while (dkeys[RUN].value || step) {
				if (restarted) {
					restarted = !restarted;
					pc = 0;
				}
				if (dkeys[SLOW].value && step == false) {
					my_sleep(200);
					check_debug_keyboard();
				}
				if (step) {
					handle_io();
				}
				// Trace shows the stored source of the word about to run, or prints its bits to
				// standard output when none was kept.
				if (dkeys[TRACE].value) {
					if (source[group][rom][(bank<<12) + pc] != null)
						do_trace(source[group][rom][(bank<<12) + pc]);
					else
						disassemble_instruction(group, rom, (bank<<12) + pc, opcode);
				}

				prev_pc = pc;
				// The fetch index adds the bank: bank 1 with pc 0x10 reads index 4112.
				opcode = ucode[group][rom][(bank<<12) + pc];
				// Keeps the previous instruction's flags and clears them for this one, so test
				// operations start from carry 0.
				prev_if_flag = if_flag;
				if_flag = false;
				prev_carry = carry;
				carry = 0;
				// Ages the p history before the instruction may record a new move.
				p_change[2] = p_change[1];
				p_change[1] = p_change[0];
				p_change[0] = 0;
			
				// The decrement cancels the increment below, so the next fetch is the same pc in
				// bank 0.
				if (pc < 1024 && bank == 1) {
					pc--;	// bank switch, with overflow at the 1K boundary!
					bank = 0;
				}
				// Set again each cycle while a key is pending, and op_clear_s leaves it alone.
				if (key_flag)
					s[15] = 1;

				// pc wraps at 12 bits: 0xfff advances to 0.
				pc = 0xfff & (pc + 1);
				if (prev_if_flag) {
					// the word after a test is its branch address
					if (prev_carry == 0) {
						// The word replaces the low 10 bits of the advanced pc: pc 0x412 and word
						// 0x2a3 give 0x6a3. With carry 1 the word is skipped, since pc already
						// points past it.
						pc &= ~0x3ff;
						pc |= opcode;
					}
				} else {
					op_fcn[opcode].execute(opcode);
				}
				// Debugger views refresh every cycle only while tracing, slowed or stepping.
				if (dkeys[TRACE].value || dkeys[SLOW].value || step)
					display_regs(false);
				if ((dkeys[TRACE].value || dkeys[SLOW].value || step) &&
					source[group][rom][(bank<<12) + pc] != null)
					do_nextDisplay(group, rom, (bank<<12) + pc);
				if (dkeys[TRACE].value && dkeys[INCREGS].value) {
					do_trace("  A="+reg_to_string(a)+"  B="+
						reg_to_string(b)+"  C="+
						reg_to_string(c));
					do_trace("  D="+reg_to_string(y)+
						"  M1="+reg_to_string(m1)+
						"  M2="+reg_to_string(m2));
					do_trace("  F="+Byte.toString(f)+
						"  P="+Integer.toHexString(p)+
						"  S="+stat_to_string());
				}
				// Ends a single step after one instruction.
				step = false;
				// handle_io runs every 35 instructions, or every 5 when slowed; io_count starts at
				// 0, so the first cycle polls at once.
				if (--io_count <= 0) {
					handle_io();
					if (dkeys[SLOW].value)
						io_count = 5;
					else
						io_count = 35;

					// sleep now and then to keep the GUI responsive
					if (sleep_count++ > 6) {
						// sleep_count must exceed 6, so every eighth poll pauses 71 ms, about
						// every 8 x 35 = 280 instructions at normal speed.
						sleep_count= 0;
						my_sleep(71);
						display_regs(false);
					}
				}

				// Compares (bank<<12) + pc + group with each enabled slot; a match clears RUN, so
				// the loop ends after this instruction and shows the next five words.
				if (anyBPsEnabled) {
					int address = pc + group;
					for (i = 0; i < MAXBPS; i++) {
						if ((bank<<12) + address == bpReg[i] && dkeys[ENABLE1+i].value) {
							dkeys[RUN].value = false; // pause
							update_run_key();
							do_nextDisplay(group, rom, (bank<<12) + pc);
						}
					}
				}
			}
			// While halted, debugger clicks are polled about ten times a second.
			my_sleep(100);
			check_debug_keyboard();
		}
	}

	/**
	 * Set once by init when the emulator thread starts.
	 */
	boolean calcRunning = false;

	/**
	 * start and stop only log; they do not pause or resume the thread.
	 */
	public void start() {
		if (calcRunning) {
			System.out.println("calc_thread started");
		}
	}

	public void stop() {
		if (calcRunning) {
			System.out.println("calc_thread stoped");
		}
	}

	//runnable interface
	class run_calc implements Runnable {
		/**
		 * Reset the tables before loading so duplicate detection starts clean, then load, build
		 * the dispatch table and run; emulator() does not return.
		 */
		void get_source_and_run () throws IOException {
			init_breakpoints();
			init_source();
			read_listing_file("hp67.rom");
			init_ops();
			do_trace("HP-67 Java Application V2.7 Ready.");
			System.out.println("entering the emulator loop");
			emulator();
		}
		public void run () {
			 try {
				get_source_and_run();
			} catch (IOException e) {
				// The retry repeats the table resets, so a partial first load does not count as
				// duplicates.
				do_trace("Error reading firmware listing file - retrying");
				System.out.println("Error reading firmware listing file - retrying");
				my_sleep (300);
				try {
					get_source_and_run();
				} catch (IOException e2) {
					do_trace("Fatal error reading firmware listing file - 2nd try");
					fatal("Error reading listing firmware file - 2nd try");
				}
			}
		}
	}
}
