package com.welteza.free;

/**
 * Formats raw fixed-point values for display: the value is divided by 'scale' and shown with
 * 'decimals' digits after the point, e.g. formatNumber(1234, 4, 1, 10, true) gives "123.4".
 */
class NumberFormatter {

	NumberFormatter() {
	}

	/**
	 * 'digits' is the width of the integer part. With zeroSuppress the leading zeros are dropped
	 * ("12.3"); without it the integer part is padded with zeros to 'digits' ("0012.3").
	 */
	String formatNumber(int value, int digits, int decimals, int scale, boolean zeroSuppress) {
		if (scale <= 0) {
			scale = 1;
		}
		long raw = value;
		boolean negative = raw < 0;
		if (negative) {
			raw = -raw;
		}
		// rounds to the shown number of decimals: 12345 at scale 1000 with 2 decimals is 12.35
		long pow = 1;
		for (int i = 0; i < decimals; i++) {
			pow *= 10;
		}
		long fixed = (raw * pow * 2 + scale) / (2L * scale);
		long integerPart = fixed / pow;
		long fraction = fixed % pow;

		StringBuilder sb = new StringBuilder();
		String intText = String.valueOf(integerPart);
		if (!zeroSuppress) {
			for (int i = intText.length(); i < digits; i++) {
				sb.append('0');
			}
		}
		sb.append(intText);
		if (decimals > 0) {
			String fracText = String.valueOf(fraction);
			sb.append('.');
			for (int i = fracText.length(); i < decimals; i++) {
				sb.append('0');
			}
			sb.append(fracText);
		}
		if (negative && fixed != 0) {
			sb.insert(0, '-');
		}
		return sb.toString();
	}

	/**
	 * As formatNumber, but a negative value means no data (Service_Pack.computeConsumption gives < 0 when
	 * there is no fuel or distance) and is shown as dashes in the same shape, e.g. "--.--".
	 */
	String formatMileage(int value, int digits, int decimals, int scale, boolean zeroSuppress) {
		if (value < 0) {
			return placeholder(digits, decimals, zeroSuppress);
		}
		return formatNumber(value, digits, decimals, scale, zeroSuppress);
	}

	/**
	 * Dashes in the shape of a number: two integer places when zero suppressed, else 'digits'.
	 */
	String placeholder(int digits, int decimals, boolean zeroSuppress) {
		StringBuilder sb = new StringBuilder();
		int places = zeroSuppress ? Math.min(digits, 2) : digits;
		if (places < 1) {
			places = 1;
		}
		for (int i = 0; i < places; i++) {
			sb.append('-');
		}
		if (decimals > 0) {
			sb.append('.');
			for (int i = 0; i < decimals; i++) {
				sb.append('-');
			}
		}
		return sb.toString();
	}
}
