package com.welteza.free;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour filter for a dial or the window frame from the eight colour adjustments of
 * Menu_Change_Color. The defaults (0, 0, 0, 0, 0, 0, 0, 255) give the identity filter.
 */
class ColorMatrixFactory {

	/**
	 * brightness -255..255, contrast -100..200, saturation -100..200, hue 0..360 degrees, red,
	 * green and blue offsets -255..255, alpha 0..255. Contrast, saturation and hue are applied in
	 * that order; brightness and the channel offsets are then added, and alpha scales the result.
	 */
	static ColorMatrixColorFilter createColorFilter(int brightness, int contrast, int saturation, int hue,
			int red, int green, int blue, int alpha) {
		ColorMatrix matrix = new ColorMatrix();

		// contrast around the middle grey: 0 keeps, -100 flattens to grey, 200 triples
		float scale = (contrast + 100) / 100.0f;
		float translate = 128.0f * (1.0f - scale);
		ColorMatrix contrastMatrix = new ColorMatrix(new float[] {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0 });
		matrix.postConcat(contrastMatrix);

		// saturation: 0 keeps, -100 gives grey scale
		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation((saturation + 100) / 100.0f);
		matrix.postConcat(saturationMatrix);

		// hue rotation about the grey axis, keeping luminance
		if (hue % 360 != 0) {
			double rad = Math.toRadians(hue);
			float cos = (float) Math.cos(rad);
			float sin = (float) Math.sin(rad);
			float lr = 0.213f;
			float lg = 0.715f;
			float lb = 0.072f;
			ColorMatrix hueMatrix = new ColorMatrix(new float[] {
					lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
					lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
					lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
					0, 0, 0, 1, 0 });
			matrix.postConcat(hueMatrix);
		}

		// brightness and channel offsets, then alpha
		ColorMatrix offsetMatrix = new ColorMatrix(new float[] {
				1, 0, 0, 0, brightness + red,
				0, 1, 0, 0, brightness + green,
				0, 0, 1, 0, brightness + blue,
				0, 0, 0, alpha / 255.0f, 0 });
		matrix.postConcat(offsetMatrix);

		return new ColorMatrixColorFilter(matrix);
	}
}
