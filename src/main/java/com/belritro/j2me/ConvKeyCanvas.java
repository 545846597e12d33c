package com.belritro.j2me;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Subclasses override keyPress_m, keyReleas_m and keyRepeat_m instead of the Canvas key callbacks;
 * every hardware key passes through keyCodeConvert first, while touch presses call keyPress_m
 * directly without conversion.
 */
public class ConvKeyCanvas extends GameCanvas {
	
	// GameCanvas의 키코드 무마를 무력화시키고 자신만의 방식으로 키코드를 재정의할 수 있게 함
	// 이 클래스를 상속받아 재정의하면 됨
	// 터치키는 해당 기능 사용 여부를 결정할 수 있으며, 터치키를 나누는 선의 위치 및 터치키 키코드를 자유롭게 정할 수 있음
	protected ConvKeyCanvas() {
		super(false);
		ConvKeyCanvasInit();
	}
	protected ConvKeyCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		ConvKeyCanvasInit();
	}

	// 변수 선언부

	boolean Use_Touch_Key;

	/**
	 * The 3x3 touch grid: a touch exactly on a line (x of 80 or 160, y of 107 or 214) belongs to
	 * the cell right of or below it.
	 */
	int vertical_line_1;
	int vertical_line_2;

	int horizontal_line_1;
	int horizontal_line_2;

	/**
	 * Each org/mod pair maps one incoming key code to a replacement; pairs are checked in order 01
	 * to 16 and the first match wins.
	 */
	int key01_org;
	int key01_mod;
	int key02_org;
	int key02_mod;
	int key03_org;
	int key03_mod;
	int key04_org;
	int key04_mod;
	int key05_org;
	int key05_mod;
	int key06_org;
	int key06_mod;
	int key07_org;
	int key07_mod;
	int key08_org;
	int key08_mod;
	int key09_org;
	int key09_mod;
	int key10_org;
	int key10_mod;
	int key11_org;
	int key11_mod;
	int key12_org;
	int key12_mod;
	int key13_org;
	int key13_mod;
	int key14_org;
	int key14_mod;
	int key15_org;
	int key15_mod;
	int key16_org;
	int key16_mod;

	int TouchKey1;
	int TouchKey2;
	int TouchKey3;
	int TouchKey4;
	int TouchKey5;
	int TouchKey6;
	int TouchKey7;
	int TouchKey8;
	int TouchKey9;

	// 터치를 누른 위치, 뗄 때 같은 키를 놓기 위함
	int pressX;
	int pressY;

	// 구현부

	private void ConvKeyCanvasInit() {
		// 터치키 사용 여부, true 면 사용함
		Use_Touch_Key = true;

		// 터치키를 나누는 수직좌표선
		vertical_line_1 = 80;
		vertical_line_2 = 160;

		// 터치키를 나누는 수평좌표선
		horizontal_line_1 = 107;
		horizontal_line_2 = 214;

		// 키 리매핑
		key01_org = -30;
		key01_mod = -6;
		key02_org = -31;
		key02_mod = -7;

		// Unused pairs are 0 to 0, so a key code of 0 matches key03 and is returned unchanged, the
		// same as having no mapping.
		key03_org = 0;
		key03_mod = 0;
		key04_org = 0;
		key04_mod = 0;
		key05_org = 0;
		key05_mod = 0;
		key06_org = 0;
		key06_mod = 0;
		key07_org = 0;
		key07_mod = 0;
		key08_org = 0;
		key08_mod = 0;
		key09_org = 0;
		key09_mod = 0;
		key10_org = 0;
		key10_mod = 0;
		key11_org = 0;
		key11_mod = 0;
		key12_org = 0;
		key12_mod = 0;
		key13_org = 0;
		key13_mod = 0;
		key14_org = 0;
		key14_mod = 0;
		key15_org = 0;
		key15_mod = 0;
		key16_org = 0;
		key16_mod = 0;

		// 터치키 리매핑
		TouchKey1 = 0;
		TouchKey2 = 50;
		TouchKey3 = 0;
		TouchKey4 = 52;
		TouchKey5 = -5;
		TouchKey6 = 54;
		TouchKey7 = 42;
		TouchKey8 = 56;
		TouchKey9 = -7;
	}

	/**
	 * Key codes that match no org value are returned unchanged, so only remapped keys differ from
	 * what the device reports.
	 */
	private int keyCodeConvert(int keyCode) {
		if (keyCode == key01_org) {
			return key01_mod;
		} else if (keyCode == key02_org) {
			return key02_mod;
		} else if (keyCode == key03_org) {
			return key03_mod;
		} else if (keyCode == key04_org) {
			return key04_mod;
		} else if (keyCode == key05_org) {
			return key05_mod;
		} else if (keyCode == key06_org) {
			return key06_mod;
		} else if (keyCode == key07_org) {
			return key07_mod;
		} else if (keyCode == key08_org) {
			return key08_mod;
		} else if (keyCode == key09_org) {
			return key09_mod;
		} else if (keyCode == key10_org) {
			return key10_mod;
		} else if (keyCode == key11_org) {
			return key11_mod;
		} else if (keyCode == key12_org) {
			return key12_mod;
		} else if (keyCode == key13_org) {
			return key13_mod;
		} else if (keyCode == key14_org) {
			return key14_mod;
		} else if (keyCode == key15_org) {
			return key15_mod;
		} else if (keyCode == key16_org) {
			return key16_mod;
		} else {
			return keyCode;
		}
	}

	protected void keyPressed(int keyCode) {
		keyPress_m(keyCodeConvert(keyCode));
	}

	protected void keyReleased(int keyCode) {
		keyReleas_m(keyCodeConvert(keyCode));
	}

	protected void keyRepeated(int keyCode) {
		keyRepeat_m(keyCodeConvert(keyCode));
	}

	public void keyPress_m(int keyCode) {
	}

	public void keyReleas_m(int keyCode) {
	}

	public void keyRepeat_m(int keyCode) {
	}

	/**
	 * The three column checks are separate ifs, not else-if, but the ranges do not overlap, so at
	 * most one key fires per touch.
	 */
	public void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;

		if (Use_Touch_Key) {
			if (x < vertical_line_1) {
				if (y < horizontal_line_1) {
					keyPress_m(TouchKey1);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyPress_m(TouchKey4);
				} else if (y >= horizontal_line_2) {
					keyPress_m(TouchKey7);
				}
			}
			if ((x >= vertical_line_1) && (x < vertical_line_2)) {
				if (y < horizontal_line_1) {
					keyPress_m(TouchKey2);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyPress_m(TouchKey5);
				} else if (y >= horizontal_line_2) {
					keyPress_m(TouchKey8);
				}
			}
			if (x >= vertical_line_2) {
				if (y < horizontal_line_1) {
					keyPress_m(TouchKey3);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyPress_m(TouchKey6);
				} else if (y >= horizontal_line_2) {
					keyPress_m(TouchKey9);
				}
			}
		}
	}

	/**
	 * Release uses the cell of the press point, so dragging across a line still releases the key
	 * that was pressed.
	 */
	public void pointerReleased(int x, int y) {
		x = pressX;
		y = pressY;
		if (Use_Touch_Key) {
			if (x < vertical_line_1) {
				if (y < horizontal_line_1) {
					keyReleas_m(TouchKey1);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyReleas_m(TouchKey4);
				} else if (y >= horizontal_line_2) {
					keyReleas_m(TouchKey7);
				}
			}
			if ((x >= vertical_line_1) && (x < vertical_line_2)) {
				if (y < horizontal_line_1) {
					keyReleas_m(TouchKey2);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyReleas_m(TouchKey5);
				} else if (y >= horizontal_line_2) {
					keyReleas_m(TouchKey8);
				}
			}
			if (x >= vertical_line_2) {
				if (y < horizontal_line_1) {
					keyReleas_m(TouchKey3);
				} else if ((y >= horizontal_line_1) && (y < horizontal_line_2)) {
					keyReleas_m(TouchKey6);
				} else if (y >= horizontal_line_2) {
					keyReleas_m(TouchKey9);
				}
			}
		}
	}
}
