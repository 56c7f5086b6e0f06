package com.welteza.free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/*
 * Dial meter: draws one gauge as an analog dial with scale, hand, arc, name, value and unit.
 * Supports pan-and-zoom: single finger drag to pan, two-finger pinch to zoom.
 * Double-tap toggles between fit-to-parent and the saved view.
 */

class GaugeView extends SurfaceView {

	// ---- concurrency locks ----
	private volatile  Object 	frameLock			= new Object();			// for painter thread to sleep off and wake up on external events
	private volatile  Object 	stateLock			= new Object();			// for synchronizing state variables accessed by multiple threads

	private volatile  float  	panX				;						// position and size of this view within its parent
	private volatile  float  	panY				;
	private volatile  float  	contentWidth		;
	private volatile  float  	contentHeight		;

	private volatile  float  	savedPanX			;						// view saved before fit-to-parent or actual size
	private volatile  float  	savedPanY			;
	private volatile  float  	savedWidth			;
	private volatile  float  	savedHeight			;

	private volatile  boolean 	running				= false;				// render thread runs while set
	private         Thread   	renderThread		= null;					// painter thread

	private volatile  Bitmap 	background			= null;					// dial frame scaled to the view, drawn under the scale

	private  		  Context 	context				= null;					// Android context

	private  		  Handler 	handler				= null;					// comm with parent activity

	private           SurfaceHolder 		holder				= null;		// Android framework objects

	private           GaugeCanvas  		painter				= null;		// off-screen canvas, which is pushed to screen upon unlocking

	private           Resources         resources			= null;         // getting string constants for drawing on off-screen canvas

	private           DialAnimator  		animator			= null;		// brings the gauge value up to date before each frame

	private volatile  boolean 	needsRedraw			= false;				// one-shot layout refresh, after zoom/layout events

	// ---- grid position and zoom state ----
	private	final		int			column;										// position of this view
	private	final		int			row;
	private				int			zoomMode;									// 0 normal, 1 fit to parent, 2 actual size (1x1)

	private	final		int			index;             							// index into GaugeTable.gauges and DialTheme.styles

	// =========================================================================
	// constructor
	//

	GaugeView (Context cx, Handler hdl, int pid, int px, int py,
			   int wid, int hei, int r, int c, int m) {

		super (cx);

		context    		= cx;

		handler    		= hdl;

		index			= pid;

		panX 			= px;
		panY 			= py;
		contentWidth 	= wid;
		contentHeight	= hei;

		savedPanX		= panX;
		savedPanY		= panY;
		savedWidth		= contentWidth;
		savedHeight		= contentHeight;

		row				= r;
		column			= c;

		zoomMode		= m;

		running			= false;

		resources		= getResources();

		holder = getHolder();	//  obtain a reference to the SurfaceHolder

		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(surfaceCallback);

	} // constructor



	// =========================================================================
	// keep the view inside its parent, lay it out, and optionally wake the painter
	//
	private void clampAndLayout (boolean trigger) {

		View parent = (View)getParent();
		int pw = parent.getWidth(); int ph = parent.getHeight();

		if (panX < 0) panX = 0;
		if (panY < 0) panY = 0;

		float pf1 = panX + contentWidth;
		if (pf1 > (float)pw) panX = (float)pw - contentWidth;

		float pf2 = panY + contentHeight;
		if (pf2 > (float)ph) panY = (float)ph - contentHeight;

        layout ((int)panX, (int)panY, (int)(panX + contentWidth), (int)(panY + contentHeight));

		needsRedraw = trigger;

		if (trigger) {

			// wake off-screen drawing
			synchronized (frameLock) { frameLock.notify(); }
		}

	} //clampAndLayout


	// =========================================================================
	// fill the parent, saving the current view first when in normal mode
	//
	private void fitToParent () {

		synchronized (stateLock) {

			if (zoomMode == 0) {

				savedPanX      = panX;
				savedPanY      = panY;
				savedWidth     = contentWidth;
				savedHeight    = contentHeight;
			}

			View parent = (View)getParent();
            panX = 0;
            panY = 0;
            contentWidth  = parent.getWidth ();
            contentHeight = parent.getHeight();

			clampAndLayout (true);
			sendZoomMessage (true);

			zoomMode = 1;
		}

	} // fitToParent


	// =========================================================================
	// collapse to a 1x1 view while another meter fills the parent,
	// saving the current view first when in normal mode
	//
	public void showActualSize () {

		synchronized (stateLock) {

			if (zoomMode == 0) {

				savedPanX 	    = panX;
				savedPanY		= panY;
				savedWidth		= contentWidth;
				savedHeight		= contentHeight;
			}

			panX = 0;
			panY = 0;
			contentWidth = contentHeight = 1;

			clampAndLayout (true);

			zoomMode = 2;
		}

	} // showActualSize


	// =========================================================================
	// restore the saved view and tell the handler
	//
	private void restoreSavedView () {

		synchronized (stateLock) {

			panX 	       = savedPanX;
			panY 	       = savedPanY;
			contentWidth   = savedWidth;
			contentHeight  = savedHeight;

			clampAndLayout (true);
			sendZoomMessage (false);

			zoomMode = 0;
		}

	} // restoreSavedView


	// =========================================================================
	// tell the handler whether this view now spans its parent
	//
	private void sendZoomMessage (boolean isGreedy) {

		if (isGreedy)
			handler.obtainMessage (4, 1, column).sendToTarget ();
		else
			handler.obtainMessage (4, 0, column).sendToTarget ();

	} // sendZoomMessage


	// =========================================================================
	// restore the saved view without notifying the handler
	//
	public  void restoreWithoutNotify () {

		synchronized (stateLock) {

			panX 		   = savedPanX;
			panY 		   = savedPanY;
			contentWidth   = savedWidth;
			contentHeight  = savedHeight;

			clampAndLayout (true);

			zoomMode = 0;
		}

	} // restoreWithoutNotify


	// =========================================================================
	// store zoom mode and view bounds in the slot table;
	// in the zoomed modes the saved view is stored
	//
	public void saveState () {

		synchronized (stateLock) {

			if (DialTheme.slots[row][column] != null) {

				DialTheme.slots[row][column].mode=zoomMode;

				switch (zoomMode) {

				case 0:
					// the slot fields receive panX, panY, contentWidth and contentHeight in that
					// order, as the other meter views store them
					DialTheme.slots[row][column].left = (int)panX;
					DialTheme.slots[row][column].top = (int)panY;
					DialTheme.slots[row][column].width = (int)contentWidth;
					DialTheme.slots[row][column].height = (int)contentHeight;
					break;

				case 2:
				case 1:
					DialTheme.slots[row][column].left = (int)savedPanX;
					DialTheme.slots[row][column].top = (int)savedPanY;
					DialTheme.slots[row][column].width = (int)savedWidth;
					DialTheme.slots[row][column].height = (int)savedHeight;
					break;
				default:
					break;

				} // switch zoomMode

			} // if [row][column] in span table
		}

	} // saveState


	// =========================================================================
	// when layout is invoked by surface view during pan and zoom events
	//
    @Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {

		if (changed) {

			layout ((int)panX, (int)panY, (int)(panX + contentWidth), (int)(panY + contentHeight));
		}

    } // onLayout



    @Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		int parentWidth  = MeasureSpec.getSize (widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize (heightMeasureSpec);

		// Modes 1 and 2 re-derive the bounds from the parent on each measure; mode 0 keeps the
		// bounds the user set.
		switch (zoomMode) {

		case 0:
			break;

		case 1:
			panX = 0;
			panY = 0;
            contentWidth  = parentWidth;
            contentHeight = parentHeight;
			break;

		case 2:
			panX = 0;
			panY = 0;
			contentWidth = contentHeight = 1;
			break;
		}

		// a new size needs new dial geometry
		needsRedraw = true;

		setMeasuredDimension ( resolveSize ((int)contentWidth , widthMeasureSpec),
						 	   resolveSize ((int)contentHeight, heightMeasureSpec) );

	} // onMeasure


	// =========================================================================
	// feed touch events to the scale and gesture detectors
	//
    @Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean consumed = false;

		try {

			if (running && (scaleDetector != null) && (gestureDetector != null)) {

				if (event.getPointerCount() > 1) {

		        	scaleDetector.onTouchEvent(event);
		        }

				consumed = gestureDetector.onTouchEvent(event);
			}

		} catch (Exception ex) {}

        return consumed;

	} // onTouchEvent



	private  ScaleGestureDetector 	scaleDetector;							// touch-screen pointer mode: when two or more fingers are in drag events
	private  GestureDetector      	gestureDetector;						// touch-screen gesture mode: tap, fling, or drag


	// =========================================================================
	// surface lifecycle: start rendering when created, stop and release when destroyed
	//
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged (SurfaceHolder sh, int f, int w, int h) {}

		@Override
		public void surfaceCreated (SurfaceHolder sh) {

			scaleDetector   = new ScaleGestureDetector (context, scaleListener);
			gestureDetector = new GestureDetector (context, gestureListener);

			painter = new GaugeCanvas (holder);

			running = true;

			renderThread = new RenderThread ();
			renderThread.setDaemon (true);
			renderThread.start ();

		}

		@Override
		public void surfaceDestroyed (SurfaceHolder sh) {

			// The state is saved before the thread is stopped, while the bounds still hold the
			// current view.
			saveState ();

			running = false;

			// wake the render thread so it can leave its loop
	        synchronized (frameLock) { frameLock.notify(); }

			// wait for the render thread to finish
			while (renderThread != null && renderThread.isAlive()) {

				try {Thread.sleep(10L);

				} catch (Exception e) {}
			}

			if (painter != null) {

				painter.clearCanvasRef();
				painter = null;
			}
			if (background != null) {

				background.recycle();
				background = null;
			}

			holder.removeCallback (this);
			holder = null;

			animator = null;

			scaleDetector   = null;
			gestureDetector = null;

		}

	}; // surfaceCallback



	private  GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent evt) {

            return true; } // need to consume the touch down event


        @Override
        public boolean onScroll(final MotionEvent firstEvt, final MotionEvent secondEvt,
                                final float dx, final float dy) {
            // pan only while the layout is not locked

            if (Service_Pack.layoutLock == false) {

                synchronized (stateLock) {

                    if ((dx != 0) || (dy != 0)) {

                        panX -= (firstEvt.getX() - secondEvt.getX());
                        panY -= (firstEvt.getY() - secondEvt.getY());

                        clampAndLayout (false);
                    }
                }
            }

            return true;

        } // onScroll


        @Override
        public void onLongPress(MotionEvent evt) {

        	saveState ();

        	// send the menu ids for this slot: delete, change dial, change colour, ...
        	switch (zoomMode) {

    		case 0:

            	handler.obtainMessage (5, 2, column,
            			"12,20,29,25,27,28,30").sendToTarget();
   				break;

    		case 1:

            	handler.obtainMessage (5, 2, column,
            			"20,29,25,27,28,30").sendToTarget();
            	break;

    		default:
    			break;
    		}

        } // onLongPress


        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2,
                               float velocityX, float velocityY) {

            return true; } // consume


        @Override
        public boolean onDoubleTapEvent(MotionEvent evt) {

            return true; } // consume


        @Override
        public void onShowPress(MotionEvent e) {}


        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {

        	if (   (Service_Pack.pageLock != true)
        		&& (Service_Pack.getScreenCount() > 1) ) {

            	// next page
            	handler.obtainMessage (0,
            						   1, -1).sendToTarget();
        	}

            return true;

        } // onSingleTapConfirmed


        @Override
        public boolean onDoubleTap(MotionEvent e) {

            switch (zoomMode) {

                case 0:
                case 2:
                    fitToParent ();
                    break;

                case 1:
                    restoreSavedView ();
                    break;

            } // switch zoomMode

            return true;

        } // onDoubleTap


    };	// GestureDetector.SimpleOnGestureListener



	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
    								new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

        // in fit-to-parent mode, fit the saved view's aspect ratio into the parent and restore it
        if (Service_Pack.layoutLock == false && zoomMode == 1) {

                View parent = (View) getParent ();
                float parentWidth = parent.getWidth();
                float parentHeight = parent.getHeight();

                float savedRatio = savedWidth / savedHeight;

                if ((parentWidth / parentHeight) > savedRatio) { // parent wider: height limits

                    float actualWidth = parentHeight * savedWidth / savedHeight;
                    savedPanX = ((parentWidth - actualWidth) / 2);
                    savedPanY = 0;
                    savedWidth = actualWidth;
                    savedHeight = parentHeight;

                } else { // parent taller: width limits

                    float actualHeight = parentWidth * savedHeight / savedWidth;
                    savedPanX = 0;
                    savedPanY = ((parentHeight - actualHeight) / 2);
                    savedWidth = parentWidth;
                    savedHeight = actualHeight;
                }

                restoreSavedView();
        }
            return true;
        }

        @Override
		public boolean onScale(ScaleGestureDetector detector) {

        if (Service_Pack.layoutLock == false) {

            synchronized (stateLock) {

                if (detector.isInProgress()) {

                    float detectScaleFactor = detector.getScaleFactor(); // since last message
                    if (!(detectScaleFactor > 0)) return true;

                    // zoom around the center: shift the origin by the size change
                    float px1 = panX;
                    float py1 = panY;

                    float oldWidth = contentWidth;
                    float oldHeight = contentHeight;

                    float w2 = oldWidth * detectScaleFactor;
                    float h2 = oldHeight * detectScaleFactor;

                    float wid;
                    float hei;

                    View parent = (View) getParent();

                    float parentWidth = parent.getWidth();
                    float parentHeight = parent.getHeight();

                    // limit the size to the parent, keeping the aspect ratio
                    if ((parentWidth / parentHeight) > (w2 / h2)) { // parent wider: limit by height

                        if (h2 > parentHeight) {
                            wid = parentHeight * w2 / h2;
                            hei = parentHeight;
                        } else {
                            wid = w2;
                            hei = h2;
                        }

                    } else { // parent taller: limit by width

                        if (w2 > parentWidth) {
                            wid = parentWidth;
                            hei = parentWidth * h2 / w2;
                        } else {
                            wid = w2;
                            hei = h2;
                        }
                    }

                    // minimum size, keeping the aspect ratio: the shorter side at least 160
                    if (w2 > h2) {

                        if (h2 < 160) {

                            wid = w2 * 160 / h2;
                            hei = 160;
                        }

                    } else {

                        if (w2 < 160) {

                            wid = 160;
                            hei = h2 * 160 / w2;
                        }
                    }

                    contentWidth = wid;
                    contentHeight = hei;

                    panX = px1 - (contentWidth - oldWidth) / 2;
                    panY = py1 - (contentHeight - oldHeight) / 2;

                    clampAndLayout(true);

                } // if detector in progress
            }
        }
			return true;

		} // onScale


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {}


	}; // ScaleGestureDetector.SimpleOnScaleGestureListener



	// =========================================================================
	// started in surfaceCreated: draws the dial about every 100 ms
	//
	private class RenderThread extends Thread {

		@Override
		public void run () {

			Bootstrap.delayOnSdk18();

			// scale of this gauge, taken from its range: start, end, origin and the tick steps
			final PidRange range = new PidRange(index);
			final int majorStep = range.majorStep;
			final int minorStep = range.minorStep;
			final int labelStep = range.stepCount;
			final int startValue = range.minValue;
			final int endValue = range.maxValue;
			final int originValue = range.originValue;
			final int labelDivisor = range.precision;

			double scaleDisplay = (startValue < endValue) ? (double)(endValue - startValue) : (double)(startValue - endValue);
			// angles in radians, clockwise from twelve o'clock
			double startRadian = 2.0 * Math.PI * ((double)DialTheme.styles[index].minValueDeg) / 360.0;
			double endRadian = 2.0 * Math.PI * ((double)DialTheme.styles[index].maxValueDeg) / 360.0;
			double sweepRadian = (startRadian < endRadian) ?
					endRadian - startRadian : 2.0 * Math.PI - startRadian + endRadian;
			double originRadian = ((double)(originValue - startValue)) / scaleDisplay * sweepRadian + startRadian;
			if (originRadian >= 2.0 * Math.PI) originRadian -= 2.0 * Math.PI;

			animator = new DialAnimator();

			needsRedraw = true;

			int handValue = originValue;
			int drawWidth = 0, drawHeight = 0;
			int marginX = 0, marginY = 0;
			int centerX = 0, centerY = 0;
			int radius = 0;
			float lineScale = 1.0f;
			int textOriginX = 0, textOriginY = 0;

		    while (running) {

				long cycle = System.nanoTime ();

				// recompute the geometry and the scaled frame when a redraw is requested
				if (needsRedraw) {

					needsRedraw = false;

					int dimx; int dimy;

					synchronized (stateLock) {
						dimx = (int)contentWidth;  dimy = (int)contentHeight;
					}

					if (dimx > 0 && dimy > 0) {

						// the dial uses 90% of the view with a 5% margin each side
						int rw = dimx * 90 / 100;
						int rh = dimy * 90 / 100;
						marginX = dimx * 10 / 200;
						marginY = dimy * 10 / 200;
						radius = rw / 2;
						if (rw > rh) radius = rh / 2;
						centerX = dimx / 2;
						centerY = dimy / 2;
						textOriginX = centerX - radius;
						textOriginY = centerY - radius;
						lineScale = ((dimx > dimy) ? ((float)dimy) / 160.0f : ((float)dimx) / 160.0f) + 1.0f;

						Bitmap old = background;
						background = null;
						if (old != null) old.recycle();
						try {
							if (DialTheme.dialBitmap != null && dimx > 1 && dimy > 1) {
								background = Bitmap.createScaledBitmap(DialTheme.dialBitmap, dimx, dimy, true);
							}
						} catch (OutOfMemoryError e) { background = null;
						} catch (Exception e) { background = null; }

						drawWidth = dimx;
						drawHeight = dimy;
					}

				} // if needsRedraw

				boolean canvasLocked = false; // must reset here to false
				int interval = 100;

				try {

					canvasLocked = painter.lockCanvas ();
					if (canvasLocked) {

						DialTheme.GaugeStyle style = DialTheme.styles[index];

						if (Service_Pack.hudMode) {

							// mirror the canvas horizontally
							painter.scaleCanvas (-1, 1, drawWidth/2, 0);
						}

						painter.clearCanvas (Color.TRANSPARENT);
						painter.fillGradientRect (marginX/2, marginY/2, drawWidth - marginX/2, drawHeight - marginY/2,
								style.backColor1, style.backColor2);
						if (background != null) painter.drawBitmapWithFilter (background, 0, 0, style.colorFilter);

						// ticks and labels, stepped from the origin down to the start and up to the end
						for (int dir = -1; dir <= 1; dir += 2) {

							int tickCount = majorStep;
							int labelCount = labelStep;
							int value = originValue;

							while ((dir < 0) ? (value >= startValue) : (value <= endValue)) {

								double rad = ((double)(value - startValue)) / scaleDisplay * sweepRadian + startRadian;
								if (rad >= 2.0 * Math.PI) rad -= 2.0 * Math.PI;

								int inner;
								if (tickCount >= majorStep) {
									tickCount = minorStep;
									inner = 90;			// long tick
								} else {
									tickCount += minorStep;
									inner = 94;			// short tick
								}
								painter.drawLine ((int)(centerX + Math.sin(rad) * radius * 98.0 / 100.0),
										(int)(centerY - Math.cos(rad) * radius * 98.0 / 100.0),
										(int)(centerX + Math.sin(rad) * radius * inner / 100.0),
										(int)(centerY - Math.cos(rad) * radius * inner / 100.0),
										lineScale, style.graduationColor);

								if (labelCount >= labelStep) {
									String label = "" + value / labelDivisor;
									if (label.length() <= 2) label = " " + label + " ";
									float lx = (float)(centerX + Math.sin(rad) * radius * 80.0 / 100.0);
									float ly = (float)(centerY - Math.cos(rad) * radius * 80.0 / 100.0);
									float fs = radius * 2 * style.labelSize / 100;
									float fh = fs / label.length();
									painter.setPaintColor (style.graduationValueColor);
									painter.drawText (label, (int)(lx - fs / 2.0f), (int)(ly - fh / 2.0f), fs, fh);
									labelCount = minorStep;
								} else {
									labelCount += minorStep;
								}

								value += dir * minorStep;
							}
						}

						// gauge name and unit
						painter.setPaintColor (style.infoColor);
						painter.drawText (resources.getString (GaugeTable.gauges[index].nameResId),
								style.infoX * radius / 50 + textOriginX,
								style.infoY * radius / 50 + textOriginY,
								style.infoWidth * radius / 50,
								style.infoHeight * radius / 50);
						painter.setPaintColor (style.unitColor);
						painter.drawText (resources.getString (GaugeTable.gauges[index].unitResId),
								style.unitX * radius / 50 + textOriginX,
								style.unitY * radius / 50 + textOriginY,
								style.unitWidth * radius / 50,
								style.unitHeight * radius / 50);

						// bring the value up to date, then move the hand towards it
						if (animator != null) animator.update (index);

						int target = GaugeTable.gauges[index].rawValue;
						switch (index) {
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
								// no economy figure yet: shown at the maximum
								if (target < 0) target = endValue;
								break;
							default:
								break;
						}
						if (target > endValue) target = endValue;
						if (target < startValue) target = startValue;
						if (style.smoothHand) {
							int diff = target - handValue;
							if (Math.abs(diff) > 0.05 * scaleDisplay) handValue += diff / 2;
							else handValue = target;
						} else {
							handValue = target;
						}

						// arc from the origin to the hand; canvas arcs start at three o'clock
						double arcStart = originRadian / (2.0 * Math.PI) * 360.0 - 90.0;
						double arcSweep = ((double)(handValue - originValue)) / scaleDisplay * sweepRadian / (2.0 * Math.PI) * 360.0;
						int arcRadius = radius * 90 / 100;
						float lineWidth = lineScale * 2.0f;
						painter.drawArc (centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius,
								(int)arcStart, (int)arcSweep, style.arcColor, lineWidth);

						// value text: gray when the gauge is disabled, alarm colour while the alarm is on
						int valueColor;
						if (GaugeTable.gauges[index].enabled) {
							valueColor = (GaugeTable.gauges[index].alarmState == 0) ? style.numberColor : GaugeTable.gauges[index].alarmColor;
						} else {
							valueColor = Color.GRAY;
						}
						painter.setPaintColor (valueColor);
						painter.drawText (GaugeTable.gauges[index].text,
								style.valueX * radius / 50 + textOriginX,
								style.valueY * radius / 50 + textOriginY,
								style.valueWidth * radius / 50,
								style.valueHeight * radius / 50);

						// hand: a thin triangle from the tip to both sides of the axis, then the hub
						double handRadian = startRadian + ((double)(handValue - startValue)) / scaleDisplay * sweepRadian;
						if (handRadian >= 2.0 * Math.PI) handRadian -= 2.0 * Math.PI;
						Path path = new Path();
						path.moveTo ((float)(centerX + Math.sin(handRadian) * radius * 95.0 / 100.0),
								(float)(centerY - Math.cos(handRadian) * radius * 95.0 / 100.0));
						double side = handRadian + Math.PI / 2.0;
						path.lineTo ((float)(centerX + Math.sin(side) * radius * 3.0 / 100.0),
								(float)(centerY - Math.cos(side) * radius * 3.0 / 100.0));
						side += Math.PI;
						path.lineTo ((float)(centerX + Math.sin(side) * radius * 3.0 / 100.0),
								(float)(centerY - Math.cos(side) * radius * 3.0 / 100.0));
						path.close();
						painter.drawOutlinedPath (path, style.handColor, lineWidth);
						painter.drawCircle (centerX, centerY, (float)(radius * 5 / 100), style.axisColor);

					} // if canvasLocked

				} catch (OutOfMemoryError e) {

				} catch (Exception e) {

				} finally {

					if (canvasLocked) {

						painter.unlockCanvas ();

						// sleep for what remains of the 100 ms frame
						interval = 100 - (int)((System.nanoTime () - cycle) / 1000000L);
					}

					else interval = 100;

				} // finally


		    	// -------- sleep until the next frame or a wake-up -------

		    	if (running && interval > 0 && needsRedraw == false) {

		    		synchronized (frameLock) {

		    			try 	   {  frameLock.wait (interval); }
		    			catch (Exception e)   {}
		    		}

		    	} // if running for non-negative interval

		    } // runnable loop

		} // run

	} // class RenderThread

}
