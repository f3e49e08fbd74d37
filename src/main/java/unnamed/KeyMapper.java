package unnamed;

public final class KeyMapper {

	// Maps a raw key code and its game action to an internal key index
	public static int translateKey(int key, int state) {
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
		case 35: {
			x = 31;
			break;
		}
		case 42: {
			x = 32;
			break;
		}
		case 48: {
			x = 0;
			break;
		}
		case 49: {
			x = 1;
			break;
		}
		case 50: {
			x = 2;
			break;
		}
		case 51: {
			x = 3;
			break;
		}
		case 52: {
			x = 4;
			break;
		}
		case 53: {
			x = 5;
			break;
		}
		case 54: {
			x = 6;
			break;
		}
		case 55: {
			x = 7;
			break;
		}
		case 56: {
			x = 8;
			break;
		}
		case 57: {
			x = 9;
			break;
		}
		default: {
			break;
		}
		}
		
		
		if (x == -1) {
			switch (state) {
				case 1: {
					x = 33;
					break;
				}
				case 2: {
					x = 35;
					break;
				}
				case 5: {
					x = 36;
					break;
				}
				case 6: {
					x = 34;
					break;
				}
				default: {
					break;
				}
			}
		}
		
		
		if(key == -6 && state == 6 || key == -5 && state == 5) {
			switch (state) {
			case 1: {
				x = 33;
				break;
			}
			case 2: {
				x = 35;
				break;
			}
			case 5: {
				x = 36;
				break;
			}
			case 6: {
				x = 34;
				break;
			}
			default: {
				break;
			}
			}
		} else if (x == -1) {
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
