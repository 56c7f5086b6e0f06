package com.welteza.free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;

/*
 * Gauge view: draws a single gauge with channel name, value, and unit.
 * Supports pan-and-zoom: single finger drag to pan, two-finger pinch to zoom.
 * Double-tap toggles between fit-to-parent and the saved view.
 */

class PannableSurfaceView extends SurfaceView {

	// ---- concurrency locks ----
	private volatile  Object 	frameLock			= new Object();			// for painter thread to sleep off and wake up on external events
	private volatile  Object 	stateLock			= new Object();			// for synchronizing state variables accessed by multiple threads
	
	private volatile  float  	panX				;						// position and size of this view within its parent
	private volatile  float  	panY				;
	private volatile  float  	contentWidth		;						
	private volatile  float  	contentHeight		;
	
	private volatile  float  	savedPanX			;						// view saved before fit-to-parent or overview
	private volatile  float  	savedPanY			;
	private volatile  float  	savedWidth			;
	private volatile  float  	savedHeight			;
	
	private volatile  boolean 	running				= false;				// render and sync threads run while set
	private         Thread   	renderThread		= null;					// painter thread
	private         Thread   	syncThread			= null;					// updater thread
	
	private volatile  Bitmap 	bitmap				= null;					// background bitmap, drawn under the gauge when set
	
	private  		  Context 	context				= null;					// Android context
		
	private  		  Handler 	handler				= null;					// comm with parent activity
	
	private           SurfaceHolder 		holder				= null;		// Android framework objects	
	
	private           GaugeCanvas  		painter				= null;		// off-screen canvas, which is pushed to screen upon unlocking
	
	private           Resources         resources			= null;         // getting string constants for drawing on off-screen canvas

	private           DialAnimator  		syncListener		= null;		// created when the gauge watches a command buffer
		
	private volatile  boolean 	needsRedraw			= false;				// one-shot layout refresh, after zoom/layout events	
		
	// ---- grid position and zoom state ----	
	private	final		int			column;										// position of this view
	private	final		int			row;
	private				int			zoomMode;									// 0 normal, 1 fit to parent, 2 overview
	
	private	final		int			index;             							// index into GaugeTable.gauges  	
	
	// =========================================================================
	// constructor
	//
	
	PannableSurfaceView (Context cx, Handler hdl, int fr, int px, int py, 
						 int wid, int hei, int r, int c, int m) {
		
		super (cx);
		
		context    		= cx;
		
		handler    		= hdl;
		
		index			= fr;
		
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
	public void clampAndLayout (boolean trigger) {
		
		View parent = (View)getParent();
		int pw = parent.getWidth(); int ph = parent.getHeight();
		
		// The left and top clamps run first, so a view larger than its parent ends with a negative
		// pan and keeps its right or bottom edge inside the parent.
		if (panX < 0) panX = 0;
		if (panY < 0) panY = 0;
		
		float pf1 = panX + contentWidth;
		if (pf1 > (float)pw) panX = (float)pw - contentWidth;
		
		float pf2 = panY + contentHeight;
		if (pf2 > (float)ph) panY = (float)ph - contentHeight;
		
        layout ((int)panX, (int)panY, (int)(panX + contentWidth), (int)(panY + contentHeight));
        
		// When trigger is false, a redraw request that is still pending is kept.
		if (trigger) needsRedraw = true;
		
		if (trigger) {
			
			// wake off-screen drawing
			synchronized (frameLock) { frameLock.notify(); }
		}
		
	} //clampAndLayout
	
	
	// =========================================================================
	// fill the parent, saving the current view first when in normal mode
	//
	public void fitToParent () {
		
		synchronized (stateLock) {
			
			// save current view before fitting to parent
			if (zoomMode == 0) {
				
				savedPanX      = panX;																	
				savedPanY      = panY;		
				savedWidth     = contentWidth;
				savedHeight    = contentHeight;
			}

            // fill parent, with top-left at (0, 0)
			//
			View parent = (View)getParent();					
            panX = 0;
            panY = 0;
            contentWidth  = parent.getWidth ();
            contentHeight = parent.getHeight();
			
			// The mode is set only after layout and messaging, but all of this runs inside
			// stateLock, so onScroll and onScale never see the new bounds with the old mode.
			clampAndLayout (true);
			sendZoomMessage (true);

			zoomMode = 1;
		}		
		
	} // fitToParent
	
	
	// =========================================================================
	// collapse to a 1x1 view, saving the current view first when in normal mode
	//
	public void zoomToOverview () {
		
		synchronized (stateLock) {
			
			if (zoomMode == 0) {
			
				savedPanX 	    = panX;																	
				savedPanY		= panY;		
				savedWidth		= contentWidth;
				savedHeight		= contentHeight;
			}
			
			panX = 0;
			panY = 0;
			// A 1x1 size keeps the view laid out, but it is practically invisible in overview
			// mode.
			contentWidth = contentHeight = 1;						
			
			clampAndLayout (true);
				
			zoomMode = 2;							
		}
		
	} // zoomToOverview
	
					
	// =========================================================================
	// restore the saved view and tell the handler
	//
	public void restoreSavedView () {
		
		synchronized (stateLock) {
			
			// restore to saved zoom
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
	public void sendZoomMessage (boolean isGreedy) {
		
		if (isGreedy)				
			handler.obtainMessage (4, 1, column).sendToTarget ();
		else		
			handler.obtainMessage (4, 0, column).sendToTarget ();		
		
	} // sendZoomMessage

	
	
	// =========================================================================	
	// restore the saved view without notifying the handler
	//
	public  void restoreSavedViewSilently () {
	
		synchronized (stateLock) {

			panX 		   = savedPanX;																	
			panY 		   = savedPanY;		
			contentWidth   = savedWidth;
			contentHeight  = savedHeight;
			
			clampAndLayout (true);

			zoomMode = 0;
		}
		
	} // restoreSavedViewSilently
	
	
	// =========================================================================	
	// store zoom mode and view bounds in the slot table;
	// in the zoomed modes the saved view is stored
	//
	public void saveViewState () {
	
		synchronized (stateLock) {

			if (DialTheme.slots[row][column] != null) {

				DialTheme.slots[row][column].mode=zoomMode;


				switch (zoomMode) {

				case 0:		
					// In normal mode the live bounds are stored; the fields receive panX, panY,
					// contentWidth and contentHeight in that order, so a reader of the slot must
					// use the same mapping.
					DialTheme.slots[row][column].left = (int)panX;
					DialTheme.slots[row][column].top = (int)panY;
					DialTheme.slots[row][column].width = (int)contentWidth;
					DialTheme.slots[row][column].height = (int)contentHeight;
					break;									

				case 2:
				case 1:
					// In modes 1 and 2 the live bounds fill the parent or are 1x1, so the saved
					// view is stored instead, letting a restore bring back the user's own layout.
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

	} // saveViewState


	// =========================================================================
	// when layout is invoked by surface view during pan and zoom events
	//
    @Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
    	
		if (changed) {

			// Re-applies the pan position on each change, so the parent's layout pass cannot move
			// the view back.
			layout ((int)panX, (int)panY, (int)(panX + contentWidth), (int)(panY + contentHeight));	
		}	
		
    } // onLayout
	


    @Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	
		int parentWidth  = MeasureSpec.getSize (widthMeasureSpec);		
		int parentHeight = MeasureSpec.getSize (heightMeasureSpec);
				
		// Modes 1 and 2 re-derive the bounds from the parent on each measure, so they follow size
		// changes; mode 0 keeps the bounds the user set.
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
		
			// Events arriving before surfaceCreated, or after surfaceDestroyed has cleared the
			// detectors, are not consumed.
			if (running && (scaleDetector != null) && (gestureDetector != null)) {
		
				// The scale detector sees only multi-touch events, so a single finger never starts
				// a pinch.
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

			// The state is saved before the threads are stopped, while the bounds still hold the
			// current view.
			saveViewState ();
			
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
			if (bitmap != null) {
			
				bitmap.recycle();
				bitmap = null;
			}
						
			holder.removeCallback (this);
			holder = null;
			
			syncListener = null;
			
			scaleDetector   = null;
			gestureDetector = null;
		
		}
		
	}; // surfaceCallback

	
	
	private  GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    
        @Override
        public boolean onDown(MotionEvent evt) {
        	
            // Returning false here would make the detector ignore the rest of the gesture.
            return true; } // need to consume the touch down event
		
        
        @Override
        public boolean onScroll(final MotionEvent firstEvt, final MotionEvent secondEvt,
                                final float dx, final float dy) {
            // pan only while layoutLock is clear

            if (Service_Pack.layoutLock == false) {

                synchronized (stateLock) {

                    if ((dx != 0) || (dy != 0)) {

                        // accumulate touch delta into pan position
                        panX -= (firstEvt.getX() - secondEvt.getX());
                        panY -= (firstEvt.getY() - secondEvt.getY());

                        // No redraw is requested while panning, because only the position changes
                        // and the layout inside the view stays the same.
                        clampAndLayout (false);
                    }
                }
            }

            return true;

        } // onScroll


        @Override
        public void onLongPress(MotionEvent evt) {
        	
        	saveViewState ();
			
        	// send the group message for this column, with the ids for the current mode
        	switch (zoomMode) {
			
    		case 0:
    			
            	handler.obtainMessage (5, 1, column, 
            			"12,19,21,25,27,28,30").sendToTarget();				
   				break;
    			
    		case 1:

            	// With no break, case 1 falls through to default, which does nothing; overview
            	// mode sends no message.
            	handler.obtainMessage (5, 1, column, 
            			"19,21,25,27,28,30").sendToTarget();				
               	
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

            boolean consumed = true;

        	if (   (Service_Pack.pageLock != true)
        		&& (Service_Pack.getScreenCount() > 1) ) {
        		
            	// A tap sends message 0 only while not paused and with more than one active item.
            	handler.obtainMessage (0, 
            						   1, -1).sendToTarget();
             	
        	}
        		
            return consumed;
            
        } // onSingleTapConfirmed


        @Override
        public boolean onDoubleTap(MotionEvent e) {

            switch (zoomMode) {

                // In normal and overview modes a double tap fills the parent; in fit-to-parent
                // mode it restores the saved view.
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

                float savedRatio;

                View parent = (View) getParent ();
                float parentWidth = parent.getWidth();
                float parentHeight = parent.getHeight();

                // Fits the saved aspect ratio into the parent: a saved 400x200 view in a 1000x300
                // parent becomes 600x300, centered with savedPanX 200.
                savedRatio = savedWidth / savedHeight;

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

                // restoreSavedView takes stateLock itself and clears the mode back to 0, so the
                // pinch continues in normal mode from the fitted view.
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
                    // Skips a zero, negative or NaN factor, which would collapse the size or
                    // poison the bounds.
                    if (!(detectScaleFactor > 0)) return true;

                    // zoom around the center: shift the origin by the size change

                    float w1 = contentWidth / 2;
                    float h1 = contentHeight / 2;
                    float px1 = panX;
                    float py1 = panY;

                    float oldWidth = contentWidth;
                    float oldHeight = contentHeight;
                    // Both ratios are always 0.5, since w1 and h1 are half the old size.
                    float xRatio = w1 / oldWidth;
                    float yRatio = h1 / oldHeight;

                    contentWidth = oldWidth * detectScaleFactor;
                    contentHeight = oldHeight * detectScaleFactor;

                    float wid;
                    float hei;
                    float w2 = contentWidth;
                    float h2 = contentHeight;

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

                    // minimum size, keeping the aspect ratio
                    if (w2 > h2) { // wider than tall: height at least 40

                        // The minimum test uses contentHeight, the unclamped scaled size, so it
                        // overrides the parent limit above when the scaled gauge is small.
                        if (contentHeight < 40) {

                            wid = w2 * 40 / h2;
                            hei = 40;
                        }

                    } else { // otherwise: width at least 160

                        if (contentWidth < 160) {

                            wid = 160;
                            hei = h2 * 160 / w2;
                        }

                    } // if WIDER

                    contentWidth = wid;
                    contentHeight = hei;

                    // Keeps the center fixed: growing from 200 to 300 wide with xRatio 0.5 moves
                    // panX left by 50.
                    float dx = -(contentWidth - oldWidth) * xRatio;
                    float dy = -(contentHeight - oldHeight) * yRatio;

                    panX = px1 + dx;
                    panY = py1 + dy;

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
	// started in surfaceCreated
	//
	private class RenderThread extends Thread {

		@Override
		public void run () {

			Bootstrap.delayOnSdk18();

			int framePeriod;

			// Only a gauge with a nonzero flag mask gets a sync thread that watches a command
			// buffer; both branches use pid as the frame period in milliseconds.
			if (GaugeTable.gauges[index].flagMask != 0)  {


				syncListener = new DialAnimator();


            	syncThread = new IndexSyncThread (GaugeTable.gauges[index].flagMask);
		    	syncThread.setDaemon (true);
		    	syncThread.start ();

		    	framePeriod  = GaugeTable.gauges[index].dispCycleMs;

			} else {

            	framePeriod  = GaugeTable.gauges[index].dispCycleMs;
			}

			// Forces the first pass to build the layout and the chart painter.
			needsRedraw 	= true;
			
			int w=0; 
			int mt=0; float hDial=0; 
			int x5=0;
			int wDial=0; int px3=0; int px4=0; 
			int wChannel=0; int wUnit=0;

			ChartPainter chartPainter = null;
			
		    while (running) {
		    	
				long cycle = System.nanoTime ();
				
			// recompute the layout and the chart painter when a redraw is requested
				if (needsRedraw) {
					
					needsRedraw = false;
					
					int dimx; int dimy;
					
					synchronized (stateLock) {
						dimx = (int)contentWidth;  dimy = (int)contentHeight;										
					}

					// The layout is kept until the view has a positive size. Until then
					// chartPainter stays null, drawChart throws, and the catch below swallows the
					// failure for that frame.
					if (dimx > 0 && dimy > 0) {

						// The drawing area is 90% of the view, with a 5% margin on each side: a
						// 200-wide view gives x1 180 and x2 10.
						int x1 = dimx * 90/100;
						int y1 = dimy * 90/100;
				
						int x2 = dimx * 10/200;
						int y2 = dimy * 10/200;					

					// channel name at x5, value at px3, unit at px4

						wChannel = x1 * 33 / 100; 
						wDial = x1 * 48 / 100;
						wUnit = x1 * 15 / 100;
						int xDial = x1 *  0 / 100;
						int xUnit = x1 * 85 / 100;
						int px2 = x1 * 35 / 100;
					
						px3 = px2 + x2;
						
						mt = y2;

						x5	 = xDial + x2;
						hDial = y1;

						px4    = xUnit + x2;
						
						chartPainter = new ChartPainter (painter, resources,
									       					x5, x5, px4, 
									            			wChannel, x1, wUnit, y1);

						w = dimx;
					}

				} // if needRedraw								
			
				// It must be false on every pass so that finally unlocks only a canvas that this
				// pass actually locked.
				boolean canvasLocked = false; // must reset here to false
				int interval;
				
				try {
					
					canvasLocked = painter.lockCanvas ();						
					if (canvasLocked) {						

						if (Service_Pack.hudMode) {

							// mirror the canvas horizontally
							painter.scaleCanvas (-1, 1, w/2, 0);
						}

						if (bitmap != null) painter.drawBitmapWithFilter (bitmap, 0, 0, null);					
						else				painter.clearCanvas (Color.TRANSPARENT);

						if (syncListener != null) 		syncListener.update (index);

						chartPainter.drawChart (index, mt);

                    // label color: gray when the gauge is disabled
                    //
						int labelColor;
						if (GaugeTable.gauges[index].enabled) {
                            labelColor  = (GaugeTable.gauges[index].alarmState==0) ? GaugeTable.gauges[index].dispColor : GaugeTable.gauges[index].alarmColor;
						} else {
							labelColor = Color.GRAY;
						}
						painter.setPaintColor (labelColor);						

						// label text height: 75% of the dial height, aligned to its bottom
						int tt = (int)(hDial * 75 / 100);
						
						painter.drawShadowText (resources.getString (GaugeTable.gauges[index].nameResId),
												x5, mt+((int)hDial-tt), wChannel, tt);

					// draw data content

                		painter.drawShadowText (GaugeTable.gauges[index].text, px3, mt, 
                				wDial, (int)hDial);
                		
					// unit

						painter.drawShadowText (resources.getString (GaugeTable.gauges[index].unitResId), 
												px4, mt+((int)hDial-tt), wUnit, tt);	
                		
					} // if canvasLocked	


				} catch (OutOfMemoryError e) {

				} catch (Exception e) {

				} finally {
					
					if (canvasLocked) {						

						painter.unlockCanvas ();

						// Sleep for what remains of the frame period: with a period of 100 ms and
						// a 30 ms frame, the thread waits 70 ms. A frame longer than the period
						// gives a non-positive interval, and the next frame starts at once.
						interval = framePeriod - (int)((System.nanoTime () - cycle) / 1000000L);
					}

					else interval = 100;
					
				} // finally 

				
		    	// -------- sleep until the next frame or a wake-up -------
		    	
		    	if (running && interval > 0) {
			    	
		    		// A redraw requested during this frame skips the wait, so the new layout is
		    		// painted on the next pass.
		    		boolean isDirty = needsRedraw;
			    	
			    	if (isDirty == false) {
			    		
			    		synchronized (frameLock) {

			    			try 	   {  frameLock.wait (interval); }
			    			catch (Exception e)   {}			    			
			    		}
			    	}
			    	
		    	} // if running for non-negative interval
				
		    } // runnable loop

		} // run
		
	} // class RenderThread


	
	
	
	// =========================================================================
	// started by the render thread when the gauge has a flag mask
	//
	private class IndexSyncThread extends Thread {

	    // Waits until the watched command buffer changes, then wakes the render thread.
	    
		private int commandIndex;
	    
	    
	    // =========================================================================
	    // the lowest set bit of the flags selects the watched command buffer
	    //
		public IndexSyncThread (int flags) {
	    	
			// Picks the lowest set bit: flags 0b1100 gives commandIndex 2. With flags 0 the loop
			// ends with commandIndex left at 0.
			for (int i=0; i<32; i++) { if (flags%2 != 0) { commandIndex=i; break; } flags>>=1; }
		}

	    
	    // =========================================================================
	    //
		@Override
		public void run () {
			
			int length = Service_Pack.commands[commandIndex].buffer.length;
			
			byte[] anew = new byte [length];
			
			while (running) {
				
				Service_Pack.copyBytes (Service_Pack.commands[commandIndex].buffer, anew, length);
				
				synchronized (Service_Pack.commands[commandIndex].buffer) {
					
					try {
	
						// The snapshot taken before entering the lock is compared with the live
						// buffer; the loop ends as soon as any byte differs, or after running is
						// cleared, rechecking at least once a second.
						while (running && Arrays.equals(anew, Service_Pack.commands[commandIndex].buffer)) {
	
							Service_Pack.commands[commandIndex].buffer.wait (1000);	
						}
						
						
					} catch (Exception e) {}			    						
				}
				
		        // Any change to the watched buffer wakes the painter, so the value is redrawn
		        // without waiting out the frame period.
		        synchronized (frameLock) { frameLock.notify(); }
		    	
	    	} // runnable 
			
		} // run
			
	} // class IndexSyncThread

}
