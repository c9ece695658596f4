/*
 * Shared static layout sizes, all derived in compute from AppPrefs screen size, density and the
 * big-buttons feature flag. compute must run after those AppPrefs values are set and before any
 * view reads these fields.
 */
package com.zaltatra.mbm;

public class Dimens {
	public static int columnCount = 7;
	public static int buttonSize;
	public static int zero;
	public static int iconSize;
	public static int iconMargin;
	public static int rowWidth;
	public static int tabWidth;
	public static int cellWidth;
	public static int closeButtonWidth;
	public static int newTabButtonWidth;
	public static int tinyGap;
	public static int marginTop;
	public static int marginBottom;
	public static int marginSide;
	public static int hPadding;
	public static int sideGap;
	public static int sideWidth;
	public static boolean isWide;
	public static float textSize;
	public static int textPadding;

	public static void compute() {
		// True when the screen height is at least its width.
		isWide = AppPrefs.screenHeight >= AppPrefs.screenWidth;

		textSize = 18;
		int size = 40;
		if (AppPrefs.isFeatureEnabled("ws_bigbuttons")) {
			size = 48;
			textSize = 24;
		}
		buttonSize = Util.dpToPx(size);
		textPadding = buttonSize * 7 / 10;
		zero = 0;
		iconSize = buttonSize * 8 / 10;
		iconMargin = (buttonSize - iconSize) / 2;

		// zero is always 0, so this subtracts only two button widths.
		rowWidth = AppPrefs.screenWidth - buttonSize * 2 - zero * 4;

		int iw = buttonSize;
		if (!isWide) {
			// Otherwise cells are 1.5 button widths: an 80 px button gives 120 px cells and 200 px
			// tabs.
			iw = iw * 15 / 10;
		}
		cellWidth = iw;
		closeButtonWidth = buttonSize;
		tabWidth = iw + closeButtonWidth;

		newTabButtonWidth = buttonSize;

		tinyGap = (int) (8.0F * AppPrefs.screenDensity);

		marginSide = buttonSize / 10;
		marginTop = buttonSize * 2 + buttonSize / 10;
		marginBottom = buttonSize + buttonSize / 10;
		hPadding = (int) (AppPrefs.screenDensity * 6.0F);

		sideWidth = buttonSize * 2;
		// Example: with an 80 px button, sideWidth is 160; a 1440 px screen gives (1440 - 1120) /
		// 7 = 45.
		sideGap = (AppPrefs.screenWidth - sideWidth * columnCount)
				/ columnCount;
	}
}
