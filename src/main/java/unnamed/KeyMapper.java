/*
 * Turns a device key code and its game action into an internal key index in stages. A fixed table
 * of raw codes, including the digit, star and pound keys, is checked first. Directional game
 * actions fill in only when the raw code is unmatched. Two specific code-and-action pairs are then
 * overridden. Remaining codes fall back to fixed indexes, so a result is always set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

	// Maps a raw key code and its game action to an internal key index
	public static int translateKey(int key, int gameAction) {
		// The value -1 marks "not yet mapped" between the stages below.
		int x =-1;
		switch (key) {
		case -204:
		case -16: {
			x = 42;
			break;
		}
		case -203:
		case -22:
		case -7:
		case 22: {
			x = 37;
			break;
		}
		case -202:
		case -21:
		case -6:
		case 21: {
			x = 38;
			break;
		}
		case -50:
		case -12:
		case -8: {
			x = 100;
			break;
		}
		case -26:
		case -20:
		case -5: {
			x = 43;
			break;
		}
		case -23:
		case 23: {
			x = 39;
			break;
		}
		case -11: {
			x = 41;
			break;
		}
		case -10: {
			x = 40;
			break;
		}
		case Canvas.KEY_POUND: {
			x = 31;
			break;
		}
		case Canvas.KEY_STAR: {
			x = 32;
			break;
		}
		case Canvas.KEY_NUM0: {
			x = 0;
			break;
		}
		case Canvas.KEY_NUM1: {
			x = 1;
			break;
		}
		case Canvas.KEY_NUM2: {
			x = 2;
			break;
		}
		case Canvas.KEY_NUM3: {
			x = 3;
			break;
		}
		case Canvas.KEY_NUM4: {
			x = 4;
			break;
		}
		case Canvas.KEY_NUM5: {
			x = 5;
			break;
		}
		case Canvas.KEY_NUM6: {
			x = 6;
			break;
		}
		case Canvas.KEY_NUM7: {
			x = 7;
			break;
		}
		case Canvas.KEY_NUM8: {
			x = 8;
			break;
		}
		case Canvas.KEY_NUM9: {
			x = 9;
			break;
		}
		default: {
			break;
		}
		}
		
		
		// Game actions are consulted only when no raw code matched, so listed codes take
		// precedence over directions.
		if (x == -1) {
			switch (gameAction) {
				case Canvas.UP: {
					x = 33;
					break;
				}
				case Canvas.LEFT: {
					x = 35;
					break;
				}
				case Canvas.RIGHT: {
					x = 36;
					break;
				}
				case Canvas.DOWN: {
					x = 34;
					break;
				}
				default: {
					break;
				}
			}
		}
		
		
		// Overrides the raw-code mapping: key -6 with DOWN first maps to 38 and becomes 34; key -5
		// with RIGHT becomes 36 instead of 43.
		if(key == -6 && gameAction == Canvas.DOWN || key == -5 && gameAction == Canvas.RIGHT) {
			switch (gameAction) {
			case Canvas.UP: {
				x = 33;
				break;
			}
			case Canvas.LEFT: {
				x = 35;
				break;
			}
			case Canvas.RIGHT: {
				x = 36;
				break;
			}
			case Canvas.DOWN: {
				x = 34;
				break;
			}
			default: {
				break;
			}
			}
		} else if (x == -1) {
			// Code -4 maps to 37 and -1 to 38. Anything else maps to 43, so the method never
			// returns -1.
			switch (key) {
			case -4: {
				x = 37;
				break;
			}
			case -1: {
				x = 38;
				break;
			}
			default: {
				x = 43;
				break;
			}
			}
		}
		return x;
	}
}
