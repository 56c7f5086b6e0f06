/*
 * Wraps a SurfaceHolder and one shared anti-aliased Paint to draw gauge pieces: arcs, circles,
 * lines, gradient fills, outlined paths, width-fitted text, and bitmap slices or columns driven by
 * a ring buffer of integer samples. A frame starts with lockCanvas returning true, because every
 * draw call uses the canvas it stores, and ends with unlockCanvas, which posts it. Since the Paint
 * is shared, each method sets the colour, style or width it needs. Methods that add a colour
 * filter, shader or shadow remove it before returning, while style, stroke width and text scale
 * stay as the last caller left them.
 */
package com.welteza.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.SurfaceHolder;

class GaugeCanvas {
	private SurfaceHolder holder = null;
	private Paint paint = null;
	/**
	 * Set by lockCanvas and cleared by clearCanvasRef; while it is null, any draw method throws
	 * NullPointerException.
	 */
	private Canvas canvas = null;
	
	GaugeCanvas (SurfaceHolder h) {
		holder = h;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	void drawArc (int ll, int tt, int rr, int bb,
				  int startAngleInt, int sweepAngleInt, 
				  int rgb, float widthF) {
		// Angles are in degrees as Canvas.drawArc takes them, 0 at three o'clock and positive
		// sweep clockwise; useCenter false strokes only the curve.
		paint.setColor(rgb);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(widthF);
		RectF oval = new RectF(ll, tt, rr, bb);
		canvas.drawArc(oval, startAngleInt, sweepAngleInt, false, paint);
		
	}
	
	void drawBitmapWithFilter (Bitmap bitmap, 
							   int xInt, int yInt, ColorFilter colorFilter) {
		// The filter is removed right after drawing so later draws through the shared Paint are
		// not tinted.
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(bitmap, xInt, yInt, paint);
		paint.setColorFilter(null);
	}

	void drawCircle (int xInt, int yInt, float rInt, int rgb) {
		paint.setColor(rgb);
		paint.setStyle(Style.FILL);
		canvas.drawCircle(xInt, yInt, rInt, paint);
	}
	
	void clearCanvas (int rgb) {
		// In CLEAR mode every pixel is erased to transparent, whatever rgb holds.
		canvas.drawColor(rgb, PorterDuff.Mode.CLEAR);
	}

	void drawBitmapSegment (Bitmap bitmap, int xInt, int yInt,
						   int widthInt, int heightInt,
						   int[] values, int currentPos, int minInt, 
						   int maxInt, int valueInt) {
		
		// An empty range or a value outside [min, max] draws nothing, so valueInt needs no
		// clamping below.
		int range = maxInt - minInt;
		if (range < 1 || valueInt > maxInt || valueInt < minInt) 
			return;
		
		int bitmapWidthInt = bitmap.getWidth();
		int bitmapHeightInt = bitmap.getHeight();
		// Both x positions scale linearly: min 0, max 100, a 200 px bitmap, widthInt 100 and value
		// 60 give bData 120 and gData 60, with integer division truncating.
		int bData = (valueInt - minInt) * bitmapWidthInt / range;
		int gData = (valueInt - minInt) * widthInt / range;
		// The previous sample sits in the slot before currentPos, wrapping to the last slot when
		// currentPos is 0; it is clamped because it was not range-checked.
		int lastPos = currentPos - 1;
		if (lastPos < 0) lastPos = values.length - 1;
		int rData = values[lastPos] - minInt;
		int rBitmapPos;
		int rGraphPos;
		rData = rData * bitmapWidthInt / range;
		if (rData < 0) rData = 0;
		if (rData > bitmapWidthInt) rData = bitmapWidthInt;
		rBitmapPos = rData;
		rData = values[lastPos] - minInt;
		rData = rData * widthInt / range;
		if (rData < 0) rData = 0;
		if (rData > widthInt) rData = widthInt;
		rGraphPos = rData;
		Rect bitmapRect;
		Rect graphRect;
		// Rect needs left <= right, so the two positions are ordered by size; with a previous
		// sample of 40 in the example above, bitmap columns 80..120 are stretched into target
		// x+40..x+60.
		if (gData >= rGraphPos) {
			bitmapRect = new Rect (rBitmapPos , 0, bData, bitmapHeightInt);
			graphRect = new Rect (rGraphPos + xInt, 
								  0 + yInt, gData + xInt, heightInt + yInt); 
		}
		else {
			bitmapRect = new Rect (bData, 0, rBitmapPos, bitmapHeightInt);
			graphRect = new Rect (gData + xInt , 0 + yInt, 
								   rGraphPos + xInt, heightInt + yInt);
		}
		canvas.drawBitmap(bitmap, bitmapRect, graphRect, paint);
	}

	void drawLine (int sx1Int, int sy1Int, int sx2Int, int sy2Int,
				   	float widthF, int rgb) {
		paint.setColor(rgb);
		paint.setStrokeWidth(widthF);
		canvas.drawLine(sx1Int, sy1Int, sx2Int, sy2Int, paint);
	}

	void drawSeriesWithPoints (int xInt, int yInt, int widthInt, int heightInt,
							   int[] values, int currentPos, int samples, 
							   int minInt, int maxInt, int thisValueInt,
							   int lineColor, int lineWidth, 
							   int pointColor, int pointSize) {
		int range = maxInt - minInt;
		if (range < 1 || thisValueInt > maxInt || thisValueInt < minInt) 
			return;
		// A 1 px white line marks the current value; y is inverted so larger values sit higher,
		// e.g. height 100, range 200 and value-min 50 give y 100 - 25 = 75.
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1f);
		int thisY = thisValueInt - minInt;
		thisY = heightInt - thisY * heightInt / range;
		canvas.drawLine(0 + xInt, thisY + yInt, 
						widthInt + xInt, thisY + yInt, paint);
		if (samples > 0) {
			int j, x, y;
			int[] historyY = new int[samples];
			// Walks backwards from the slot before currentPos, wrapping at 0, so historyY[0] is
			// the newest sample; each y is clamped into [0, heightInt].
			for (j = 0, y = currentPos;
					j < samples; 
					j++) {
				if (--y < 0) y = values.length - 1;
				int k = values[y] - minInt;
				k = heightInt - k * heightInt / range;
				if (k < 0) k = 0;
				if (k > heightInt) k = heightInt;
				historyY[j] = k;
			}
			if (samples > 1) {
				paint.setColor(lineColor);
				paint.setStrokeWidth(lineWidth);
				for (j = 0; j < samples - 1; j++) {
					int x1, y1, x2, y2;
					// The newest point is at the right edge and the oldest at the left: widthInt
					// 90 with 4 samples gives x 90, 60, 30, 0.
					x1 = widthInt - widthInt * j / (samples - 1);
					x2 = widthInt - widthInt * (j + 1) / (samples - 1);
					y1 = historyY[j];
					y2 = historyY[j + 1]; 
					canvas.drawLine(x1 + xInt, y1 + yInt, 
									x2 + xInt, y2 + yInt, paint);
				}
			}
			paint.setColor(pointColor);
			paint.setStyle(Style.FILL);
			// One sample has no spacing to divide by, since samples - 1 would be 0, so it is drawn
			// alone at the right edge.
			if (samples == 1) {
				canvas.drawCircle(widthInt + xInt, 
								  historyY[0] + yInt, pointSize / 2f, paint);
			}
			else {
				for (j = 0; j < samples; j++) {
					x = widthInt - widthInt * j / (samples - 1);
					y = historyY[j];
					canvas.drawCircle(x + xInt, y +  yInt, pointSize / 2f, paint);
				}
			}
		}
	}
	
	void drawGradientOval (int xInt, int yInt, int widthInt, int heightInt, 
						   int color1, int color2) {
		paint.setStyle(Style.FILL);
		Shader shader = new LinearGradient (xInt, 
											yInt, 
										    widthInt,
											heightInt,
											color1, 
											color2,
											Shader.TileMode.MIRROR);
		paint.setShader(shader);
		RectF oval = new RectF (xInt, yInt, widthInt, heightInt);
		canvas.drawOval(oval, paint);
		paint.setShader(null);
	}
	
	void drawOutlinedPath (Path path, int color, float pathWidth) {
		// The outline colour halves each RGB channel and keeps alpha, so 0xFF80C040 becomes
		// 0xFF406020; masking after each halving drops the bit shifted into the next channel.
		int mask = 0xff0000;
		int r = (((color) & mask) / 2) & mask;
		int g = (((color) & (mask >>>= 8)) / 2) & mask;
		int b = (((color) & (mask >>>= 8)) / 2) & mask;
		int a =  (color >>> 24) & 0xff;
		int lineRgb = a << 24 | r | g | b;
		paint.setColor(lineRgb);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeWidth(pathWidth);
		// The darker path is drawn at full width first, then the original colour at half width on
		// top, leaving a dark border.
		canvas.drawPath(path, paint);
		paint.setColor(color);
		paint.setStrokeWidth(pathWidth / 2);
		canvas.drawPath(path, paint);

	}
	
	void drawShadowText (String contents, int sxInt, int syInt, 
						float sw, float th) {
		paint.setStyle(Style.FILL);
		// The shadow is offset 2 px right and 2 px up and is cleared at the end so only this text
		// gets it.
		paint.setShadowLayer(0.5f, 2, -2, Color.DKGRAY);
		paint.setTextSize(th);
		// Scale is reset to 1 before measuring so an earlier call's scale does not skew the width;
		// the text is then stretched to sw, e.g. 50 px measured with sw 100 gives scale 2, and
		// empty text keeps scale 1.
		paint.setTextScaleX(1);
		float w = paint.measureText(contents);
		if (w > 0) {
			float ts= sw / w;
			paint.setTextScaleX(ts);
		}
		// ascent is negative, so adding its negation puts the top of the text at syInt.
		float baseline = -paint.ascent();
		canvas.drawText(contents, sxInt, syInt + baseline, paint);
		paint.clearShadowLayer();
		return;
	}
	
	void drawText (String contents, int sxInt, int syInt, 
				   	float sw, float th) {
		paint.setStyle(Style.FILL);
		paint.setTextSize(th);
		paint.setTextScaleX(1);
		float w = paint.measureText(contents);
		if (w > 0) {
			float ts= sw / w;
			paint.setTextScaleX(ts);
		}
		float baseline = -paint.ascent();
		canvas.drawText(contents, sxInt, syInt + baseline, paint);
		return;
	}

	void drawBitmapColumns (Bitmap bitmap, int xInt, int yInt,
						   int widthInt, int heightInt,
						   int[] values, int currentPos, int samples, 
						   int minInt, int maxInt, int thisValueInt) {
		
		int range = maxInt - minInt;
		if (range < 1 || thisValueInt > maxInt || thisValueInt < minInt) 
			return;
		
		int bitmapWidthInt = bitmap.getWidth();
		int bitmapHeightInt = bitmap.getHeight();
		int bIndex, gIndex, bBottom, gBottom;
		int pIndex, pHeight, pGBottom, bRight, gRight;
		// The current value's level in target and bitmap coordinates; each bar spans from this
		// level to its own sample's level.
		gBottom = heightInt - (thisValueInt - minInt) * heightInt / range;
		bBottom = bitmapHeightInt - 
					(thisValueInt - minInt) * bitmapHeightInt / range;
		gRight = widthInt;
		// bRight is an inclusive pixel index, hence the + 1 for the exclusive Rect right edge.
		bRight = bitmapWidthInt - 1;
		Rect bitmapRect;
		Rect graphRect;
		for (int i = samples -1; i >= 0 ; i--) { // start at latest point in series (right side)
			// currentPos is a parameter copy, so stepping it back leaves the caller's index alone;
			// the first pass reads the newest sample into the rightmost column.
			if (--currentPos < 0) currentPos = values.length - 1;
			pIndex = values[currentPos] - minInt;
			pHeight = bitmapHeightInt - pIndex * bitmapHeightInt / range;
			if (pHeight < 0) pHeight = 0;
			if (pHeight > bitmapHeightInt) pHeight = bitmapHeightInt;
			// Columns split the width evenly: samples 4 and widthInt 100 put i 3 at 75..100 and i
			// 2 at 50..75.
			bIndex = bitmapWidthInt * i / samples;
			pGBottom = heightInt - pIndex * heightInt / range;
			if (pGBottom < 0) pGBottom = 0;
			if (pGBottom > heightInt) pGBottom = heightInt;
			gIndex = widthInt * i / samples; // start pixel along x-axis for next bar
			// each bar spans between the current value level and the sample's level
			if (bBottom >= pHeight) {
				bitmapRect = new Rect(bIndex,
									  	pHeight, 
										bRight + 1, 
										bBottom
										);
				graphRect = new Rect(xInt + gIndex, 
									 yInt + pGBottom, 
						 			 xInt + gRight, 
						 			 yInt + gBottom
						 			 ); 
			}
			else {
				bitmapRect = new Rect(bIndex,
									  bBottom,
									  bRight + 1, 
									  pHeight
									  );
				graphRect = new Rect(xInt + gIndex, 
						 			yInt + gBottom, 
						 			xInt + gRight, 
						 			yInt + pGBottom); 
			}
			canvas.drawBitmap(bitmap, bitmapRect, graphRect, paint);
			// Each column's left edge becomes the next, older column's right edge, so columns tile
			// without gaps.
			bRight = bIndex - 1;
			gRight = gIndex;
		}
	}

	
	void fillGradientRect (int sxInt, int syInt, int exInt, int eyInt, 
						   int topColor, int bottomColor) {
		paint.setStyle(Style.FILL);
		// Colours blend from topColor at (sxInt, syInt) to bottomColor at (exInt, eyInt); the
		// shader is removed afterwards so later fills use a plain colour.
		Shader shader = new LinearGradient (sxInt, 
											syInt, 
										    exInt,
											eyInt,
											topColor, 
											bottomColor,
											Shader.TileMode.MIRROR);
		paint.setShader(shader);
		canvas.drawRect(sxInt, syInt, exInt, eyInt, paint);
		paint.setShader(null);
	}
	
	boolean lockCanvas () {
		// holder.lockCanvas returns null when the surface cannot be drawn on, and the caller must
		// skip drawing on false.
		canvas = holder.lockCanvas();
		if (canvas == null)
			return false;
		else 
			return true;
	}
	
	void clearCanvasRef () {
		canvas = null;
	}
	
	void scaleCanvas (float sx, float sy, float px, float py) {
		canvas.scale(sx, sy, px, py);
	}
	
	void setPaintColor (int rgb) {
		paint.setColor(rgb);
	}

	void unlockCanvas () {
		// The canvas reference is kept after posting; clearCanvasRef drops it. Any exception from
		// posting is discarded.
		if (canvas != null)
		try {
			holder.unlockCanvasAndPost(canvas);
		}
		catch (Exception e) {}
	}
}
