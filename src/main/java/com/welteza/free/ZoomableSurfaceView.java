/*
 * A SurfaceView shows one gauge group as a tile that the user can drag, pinch-resize and zoom
 * inside its parent view, while a background thread redraws the tile's legend rows and charts. The
 * tile's position and size live in volatile float fields. The UI thread writes them from layout,
 * gesture and zoom calls, and the render thread reads them, with stateLock serializing geometry
 * changes. When a geometry change needs a redraw, the UI side sets redrawPending and notifies
 * frameLock, which wakes the render thread so it rebuilds its layout. Creating the surface starts
 * the render loop chosen by the group's design, and destroying it saves the tile geometry to
 * DialTheme.slots, stops the thread and releases the scaled background.
 */
package com.welteza.free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class ZoomableSurfaceView extends SurfaceView {
	
	/**
	 * Index of the gauge group. It selects the entry in GaugeTable.colorSchemes and
	 * Service_Pack.pidGroups that supplies the layout style, the colors and the pids drawn.
	 */
	private final int configIndex;
	/**
	 * Top-left corner of the tile within the parent, in pixels; gestures and zoom calls on the UI
	 * thread change it.
	 */
	private volatile float offsetX = 0, offsetY = 0;
	/**
	 * Tile size in pixels; the render thread snapshots it under stateLock whenever it rebuilds its
	 * layout.
	 */
	private volatile float viewWidth = 0, viewHeight = 0;
	/**
	 * Geometry to restore when zoom ends. It is captured only when leaving mode 0, so going from
	 * one zoom mode to another keeps the original unzoomed values.
	 */
	private volatile float savedOffsetX = 0, savedOffsetY = 0;
	private volatile float savedWidth = 0, savedHeight = 0;
	/**
	 * Row and column of this tile's entry in DialTheme.slots; tileCol is also sent as arg2 in
	 * every handler message.
	 */
	private final int tileRow, tileCol;
	/**
	 * 0 is the free-floating tile, 1 fills the parent, 2 collapses the tile to 1x1 px at the
	 * origin; onMeasure re-applies modes 1 and 2 on every measure pass.
	 */
	private int zoomMode = 0;
	
	private Context context = null;
	private Handler m_handler = null;
	
	private SurfaceHolder surfaceHolder = null;
	private GaugeCanvas drawSurface = null;
	private Resources resources = null;
	/**
	 * Loop condition for the render thread. It also gates onTouchEvent, so touches are ignored
	 * until the surface exists.
	 */
	private volatile boolean running = false;
	private Thread renderThread = null;
	/**
	 * The render thread waits on frameLock between frames, and a notify cuts that wait short after
	 * a geometry change or at shutdown; stateLock guards geometry edits against each other and
	 * against the render thread's snapshot.
	 */
	private volatile Object frameLock = new Object(), stateLock = new Object();
	/**
	 * Background bitmap scaled to the current tile size; it is rebuilt on every geometry change
	 * and recycled only after the render thread has exited.
	 */
	private volatile Bitmap scaledBitmap = null;
	/**
	 * Set by applyLayout(true) and cleared by the render loop before it recomputes, so a change
	 * that arrives during the recompute is seen on the next check.
	 */
	private volatile boolean redrawPending = false;
	
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	
	/**
	 * Runs exactly one render loop for the surface's lifetime; an unknown design value ends the
	 * thread at once and the tile stays blank.
	 */
	private class RenderThread extends Thread {
		@Override
		public void run() {
			Bootstrap.delayOnSdk18();
			// the group's style selects the layout
			switch (GaugeTable.colorSchemes[configIndex].design) {
			case 0: renderSingleLayer(); break;
			case 1: renderDualLayer(); break;
			case 2: renderTiledLayer(); break;
			case 3: renderLayeredGrid(); break;
			default: break;
			}
		}
	}
	
	/**
	 * x, y, w, h give the initial geometry and also seed the saved geometry; st and sp are the
	 * slot row and column, and zt is the starting zoom mode.
	 */
	ZoomableSurfaceView(Context context, Handler handler, int config, int x, int y, int w, int h, int st, int sp, int zt) {
		super(context);
		this.context = context;
		m_handler = handler;
		configIndex = config;
		offsetX = x;
		offsetY = y;
		viewWidth = w;
		viewHeight = h;
		savedOffsetX = x;
		savedOffsetY = y;
		savedWidth = w;
		savedHeight = h;
		tileRow = st;
		tileCol = sp;
		zoomMode = zt;
		running = false;
		resources = getResources();
		surfaceHolder = getHolder();
		// A translucent surface format keeps the alpha of drawn pixels, so areas that are not
		// painted are not opaque.
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		// Rendering starts only in the callback's surfaceCreated, not here, because no drawable
		// surface exists yet.
		surfaceHolder.addCallback(surfaceCallback);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(changed) {
			// Ignores the bounds proposed by the parent and places the view at its own offset and
			// size.
			layout((int)offsetX,(int)offsetY,(int)(offsetX + viewWidth),(int)(offsetY + viewHeight));
		}
	}
	
	/**
	 * Clamps the tile into the parent and applies the layout. Passing true also requests a
	 * render-layout rebuild; drags pass false because only the position changes.
	 */
	public void applyLayout(boolean geometryChanged) {
		View parentView = (View) getParent();
		int pw = parentView.getWidth();
		int ph = parentView.getHeight();
		if(offsetX < 0) offsetX = 0;
		if(offsetY < 0) offsetY = 0;
		// The right and bottom clamps run after the left and top clamps, so a tile larger than the
		// parent ends up with a negative offset. For example, with pw=800, viewWidth=300 and
		// offsetX=600, offsetX becomes 500.
		if(offsetX + viewWidth > pw) offsetX = pw - viewWidth;
		if(offsetY + viewHeight > ph) offsetY = ph - viewHeight;
		layout((int)offsetX,(int)offsetY,(int)(offsetX + viewWidth),(int)(offsetY + viewHeight));
		// The flag is set before the notify. The render loop checks it before waiting, so the
		// request is not lost even if the notify comes before the wait starts.
		if(geometryChanged) {
			redrawPending = true;
			synchronized(frameLock) {
				frameLock.notify();
			}
		}
	}
	
	@Override
	public void onMeasure(int w, int h) {
		int pw = MeasureSpec.getSize(w);
		int ph = MeasureSpec.getSize(h);
		// Modes 1 and 2 override the stored geometry on each measure, so a zoomed tile follows
		// changes to the parent's size.
		switch(zoomMode) {
		case 1:
			offsetX = 0;
			offsetY = 0;
			viewWidth = pw;
			viewHeight = ph;
			break;
		case 2:
			offsetX = 0;
			offsetY = 0;
			viewWidth = 1;
			viewHeight = 1;
			break;
		default: break;
		}
		// resolveSize fits the wanted size within the constraints of the measure spec.
		setMeasuredDimension((int)resolveSize((int)viewWidth,w),(int)resolveSize((int)viewHeight,h));
	}
	
	public void enterFullscreen() {
		synchronized(stateLock) {
			// Saves the geometry only from mode 0, so double-tapping from mode 2 still restores
			// the original tile later.
			if(zoomMode==0){
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				savedWidth = viewWidth;
				savedHeight = viewHeight;
			}
			View parentView = (View)getParent();
			offsetX = 0;
			offsetY = 0;
			viewWidth = parentView.getWidth();
			viewHeight = parentView.getHeight();
			applyLayout(true);
			// zoomMode is set only after the layout and the message, and all of this runs under
			// stateLock.
			sendZoomState(true);
			zoomMode = 1;
		}
	}
	
	/**
	 * Collapses the tile to 1x1 at the origin. Unlike enterFullscreen, it posts no zoom message to
	 * the handler.
	 */
	public void enterActualSize() {
		synchronized(stateLock) {
			if(zoomMode==0){
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				savedWidth = viewWidth;
				savedHeight = viewHeight;
			}
			offsetX = 0;
			offsetY = 0;
			viewWidth = 1;
			viewHeight = 1;
			applyLayout(true);
			zoomMode = 2;
		}
	}
	
	/**
	 * Restores the saved geometry and posts the zoom-off message; the next double tap saves afresh
	 * because the mode is now 0.
	 */
	public void exitZoom() {
		synchronized(stateLock) {
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			applyLayout(true);
			sendZoomState(false);
			zoomMode = 0;
		}
	}
	
	public void sendZoomState(boolean isZoomed) {
		if(isZoomed){
			// Message code 4 carries 1 for zoomed or 0 for not zoomed in arg1, and the tile column
			// in arg2; the handler gives it meaning.
			m_handler.obtainMessage(4, 1, tileCol).sendToTarget();
		} else {
			m_handler.obtainMessage(4, 0, tileCol).sendToTarget();
		}
	}
	
	/**
	 * Does the same as exitZoom but posts no handler message.
	 */
	public void restoreTileState() {
		synchronized(stateLock) {
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			applyLayout(true);
			zoomMode = 0;
		}
	}
	
	/**
	 * Persists the mode and the geometry for this tile; a null slot means nothing is written. In
	 * modes 1 and 2 it stores the saved unzoomed geometry, so the stored rectangle is always the
	 * free-floating one, truncated to int.
	 */
	public void saveTileState() {
		synchronized(stateLock) {
			if(DialTheme.slots[tileRow][tileCol]==null) return;
			DialTheme.slots[tileRow][tileCol].mode = zoomMode;
			switch(zoomMode) {
			case 0:
				DialTheme.slots[tileRow][tileCol].left = (int)offsetX;
				DialTheme.slots[tileRow][tileCol].top = (int)offsetY;
				DialTheme.slots[tileRow][tileCol].width = (int)viewWidth;
				DialTheme.slots[tileRow][tileCol].height = (int)viewHeight;
				break;
			case 1:
				DialTheme.slots[tileRow][tileCol].left = (int)savedOffsetX;
				DialTheme.slots[tileRow][tileCol].top = (int)savedOffsetY;
				DialTheme.slots[tileRow][tileCol].width = (int)savedWidth;
				DialTheme.slots[tileRow][tileCol].height = (int)savedHeight;
				break;
			case 2:
				DialTheme.slots[tileRow][tileCol].left = (int)savedOffsetX;
				DialTheme.slots[tileRow][tileCol].top = (int)savedOffsetY;
				DialTheme.slots[tileRow][tileCol].width = (int)savedWidth;
				DialTheme.slots[tileRow][tileCol].height = (int)savedHeight;
				break;
			default: break;
			}
		}
	}
	
	/**
	 * Ties the tile's drawing resources and render thread to the surface lifetime.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
			gestureDetector = new GestureDetector(context, gestureListener);
			drawSurface = new GaugeCanvas(surfaceHolder);
			running = true;
			renderThread = new RenderThread();
			// A daemon thread does not keep the process alive if the surface is never destroyed.
			renderThread.setDaemon(true);
			renderThread.start();
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Saves the state first, while the geometry and the mode still describe the visible
			// tile.
			saveTileState();
			// Clearing running and then notifying ends the frame wait early; the loop below polls
			// every 10 ms until the thread has exited, so drawSurface and the bitmap are not
			// released while the thread still draws with them.
			running = false;
			synchronized(frameLock) {
				frameLock.notify();
			}
			while(renderThread!=null&&renderThread.isAlive()) {
				try{Thread.sleep(10);}catch(Exception e){}
			}
			if(drawSurface!=null){drawSurface.clearCanvasRef();drawSurface=null;}
			if(scaledBitmap!=null){
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
			// Unregisters this callback and drops the holder and detectors, so the view gets no
			// further surface callbacks.
			surfaceHolder.removeCallback(this);
			surfaceHolder = null;
			scaleDetector = null;
			gestureDetector = null;
		}
	};
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// While layoutLock is set, pinch gestures are consumed without changing the view.
			if(Service_Pack.layoutLock) return true;
			// Resizes about the tile's center: focusOffset is half the size, so viewRatio is
			// always 0.5 and each side moves by half the change in size.
			synchronized(stateLock) {
				if(detector.isInProgress()) {
					float scaleFactor = detector.getScaleFactor();
					// A non-positive factor would give a zero or negative size, so that event is
					// ignored.
					if(scaleFactor <= 0) return true;
					float focusOffsetX = viewWidth / 2.0f;
					float focusOffsetY = viewHeight / 2.0f;
					float oldOffsetX = offsetX;
					float oldOffsetY = offsetY;
					float oldWidth = viewWidth;
					float oldHeight = viewHeight;
					float viewRatioX = focusOffsetX / oldWidth;
					float viewRatioY = focusOffsetY / oldHeight;
					float newWidth = oldWidth * scaleFactor;
					float newHeight = oldHeight * scaleFactor;
					View parentView = (View) getParent();
					float parentWidth = parentView.getWidth();
					float parentHeight = parentView.getHeight();
					float maxWidth, maxHeight;
					// Caps the new size to the parent while keeping the aspect ratio, limiting the
					// height when the parent is relatively wider and the width otherwise.
					if(parentWidth/parentHeight > newWidth/newHeight) {
						if(newHeight > parentHeight) {
							maxHeight = parentHeight;
							maxWidth = maxHeight * newWidth / newHeight;
						} else {
							maxWidth = newWidth;
							maxHeight = newHeight;
						}
					} else {
						if(newWidth > parentWidth) {
							maxWidth = parentWidth;
							maxHeight = maxWidth * newHeight / newWidth;
						} else {
							maxWidth = newWidth;
							maxHeight = newHeight;
						}
					}
					// A shorter side below 160 px is raised to 160, scaling the other side to
					// match; this minimum wins over the parent cap. For example, 100x50 becomes
					// 320x160.
					if(newWidth > newHeight) {
						if(newHeight < 160) {
							maxHeight = 160;
							maxWidth = newWidth * maxHeight / newHeight;
						}
					} else {
						if(newWidth < 160) {
							maxWidth = 160;
							maxHeight = newHeight * maxWidth / newWidth;
						}
					}
					viewWidth = maxWidth;
					viewHeight = maxHeight;
					// Example: a 400x200 tile at (100,100) with factor 1.5 becomes 600x300 in a
					// 1000x500 parent and moves to (0,50); applyLayout then clamps it into the
					// parent.
					offsetX = oldOffsetX - (viewWidth - oldWidth) * viewRatioX;
					offsetY = oldOffsetY - (viewHeight - oldHeight) * viewRatioY;
					applyLayout(true);
				}
			}
			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if(Service_Pack.layoutLock) return true;
			if(zoomMode==1) {
				View parentView = (View)getParent();
				float parentWidth = parentView.getWidth();
				float parentHeight = parentView.getHeight();
				float parentAspect = parentWidth / parentHeight;
				float viewAspect = savedWidth / savedHeight;
				float scaledWidth = 0;
				float scaledHeight = 0;
				float marginX = 0;
				float marginY = 0;
				// Example: a 1000x500 parent and a saved 300x300 tile give a parent aspect of 2
				// against 1, so the tile becomes 500x500 with marginX 250 and marginY 0.
				if(parentAspect > viewAspect) {
					scaledWidth = parentHeight * savedWidth / savedHeight;
					scaledHeight = parentHeight;
					marginX = (parentWidth - scaledWidth) / 2;
					marginY = 0;
				} else {
					scaledWidth = parentWidth;
					scaledHeight = parentWidth * savedHeight / savedWidth;
					marginX = 0;
					marginY = (parentHeight - scaledHeight) / 2;
				}
				savedOffsetX = marginX;
				savedOffsetY = marginY;
				savedWidth = scaledWidth;
				savedHeight = scaledHeight;
				exitZoom();
			}
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {}
	};
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event){
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy){
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if(Service_Pack.layoutLock) return true;
			synchronized(stateLock) {
				if(dx!=0||dy!=0){
					// Uses the down event and the current event rather than dx and dy. Because
					// event coordinates are relative to the view, which has already moved with the
					// finger, adding e2 minus e1 keeps the tile under the finger.
					offsetX -= e1.getX() - e2.getX();
					offsetY -= e1.getY() - e2.getY();
					// Only the position changes, so no render-layout rebuild is requested.
					applyLayout(false);
				}
			}
			return true;
		}
		@Override
		public void onLongPress(MotionEvent event){
			// Saves the state first so the handler sees the current geometry. Message code 5
			// carries a list of ids whose meaning the handler decides, and mode 2 sends nothing.
			saveTileState();
			switch(zoomMode) {
			case 0: m_handler.obtainMessage(5, 0, tileCol, "12,13,18,0,1,25,27,28,30").sendToTarget(); break;
			case 1: m_handler.obtainMessage(5, 0, tileCol, "13,18,0,1,25,27,28,30").sendToTarget(); break;
			default: break;
			}
		}
		@Override
		public void onShowPress(MotionEvent event){}
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Message code 0 with arg1 1 is posted only when page locking is off and more than one
			// screen exists.
			if(!Service_Pack.pageLock&&Service_Pack.getScreenCount()>1){
				m_handler.obtainMessage(0, 1, -1).sendToTarget();
			}
			return true;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Double tap toggles between fullscreen and the saved geometry; from mode 2 it goes to
			// fullscreen.
			switch(zoomMode) {
			case 0:
			case 2: enterFullscreen(); break;
			case 1: exitZoom(); break;
			default: break;
			}
			return true;
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Before the surface exists, or after it is destroyed, the method returns false so
			// that touches reach other views.
			if(running && scaleDetector != null && gestureDetector != null){
				// The scale detector is fed only events with several pointers; every event goes to
				// the gesture detector, and its result decides whether the stream is consumed.
				if(event.getPointerCount() > 1){
					scaleDetector.onTouchEvent(event);
				}
				return gestureDetector.onTouchEvent(event);
			}
		} catch(Exception e) {}
		return false;
	}
	
	/**
	 * Render loop for design 0, which draws one legend row per valid pid. The item count and the
	 * frame period are read once, so they stay fixed for this surface's lifetime.
	 */
	void renderSingleLayer() {
		int itemCount = Service_Pack.countPidsInGroup(configIndex);
		int targetFrameTime = Service_Pack.minDisplayCycle(configIndex);
		int rw = 0, rh = 0;
		int mirrorWidth = 0;
		int contentW = 0, contentH = 0, marginX = 0, marginY = 0;
		redrawPending = true;
		ChartPainter legendPainter = null;
		while(running) {
			long startTime = System.nanoTime();
			if(redrawPending) {
				redrawPending = false;
				synchronized(stateLock) {
					rw = (int)viewWidth;
					rh = (int)viewHeight;
				}
				if(rw > 0 && rh > 0) {
					// The content area is 90% of the tile, centered with a 5% margin on each side.
					// For rw=400, contentW=360 and marginX=20.
					contentW = rw * 90 / 100;
					contentH = rh * 90 / 100;
					marginX = rw * 10 / 100 / 2;
					marginY = rh * 10 / 100 / 2;
					// Columns as a share of the content width: the label takes 33% from 0, the
					// value 48% from 35%, and the unit 15% from 85%.
					int labelWidth = contentW * 33 / 100;
					int valueWidth = contentW * 48 / 100;
					int unitWidth = contentW * 15 / 100;
					int labelX = contentW * 0 / 100;
					int valueX = contentW * 35 / 100;
					int unitX = contentW * 85 / 100;
					// Row height is an equal share of the content height, reduced by the scheme's
					// width percentage. With contentH=360, 4 items and width 20, the row height is
					// 90 times 0.8, which is 72.
					float rowHeight = (float)contentH / itemCount * (100.0f - GaugeTable.colorSchemes[configIndex].width) / 100.0f;
					legendPainter = new ChartPainter(drawSurface, resources, labelX + marginX, valueX + marginX, unitX + marginX, labelWidth, valueWidth, unitWidth, (int)rowHeight);
					// If another geometry change arrived during the recompute, scaling the bitmap
					// is skipped; the next pass rebuilds at the new size.
					if(!redrawPending) {
						try {
							scaledBitmap = Bitmap.createScaledBitmap(DialTheme.boxBitmap, rw, rh, true);
						} catch(OutOfMemoryError e) {
							// On failure the frame is drawn without a background bitmap instead of
							// stopping the loop.
							scaledBitmap = null;
						} catch(Exception e) {
							scaledBitmap = null;
						}
					} else {
						scaledBitmap = null;
					}
					mirrorWidth = rw;
				}
			}
			boolean canvasAvailable = false;
			int remainingTime = 0;
			try {
				canvasAvailable = drawSurface.lockCanvas();
				if(canvasAvailable) {
					if(Service_Pack.hudMode) {
						// HUD mode mirrors the canvas horizontally about the tile's center.
						drawSurface.scaleCanvas(-1.0f, 1.0f, mirrorWidth/2, 0.0f);
					}
					if(!redrawPending && scaledBitmap != null) {
						drawSurface.drawBitmapWithFilter(scaledBitmap, 0, 0, Service_Pack.colorFilter);
					}
					drawSurface.fillGradientRect(marginX, marginY, marginX + contentW - 1, marginY + contentH - 1, GaugeTable.colorSchemes[configIndex].lightColor, GaugeTable.colorSchemes[configIndex].darkColor);
					if(!redrawPending) {
						int itemIdx = 0;
						for(int p = 0; p < Service_Pack.pidGroups[configIndex].length; p++) {
							int pid = Service_Pack.pidGroups[configIndex][p];
							// Pids outside 0 to 55 are skipped and take no row, so the rows stay
							// packed.
							if(pid < 0 || pid >= 56) continue;
							int itemDrawY = marginY + contentH * itemIdx / itemCount;
							legendPainter.drawLegend(pid, itemDrawY);
							itemIdx++;
						}
					}
				}
			} catch(OutOfMemoryError e) {
			} catch(Exception e) {
			} finally {
				// a locked canvas is always released, even when drawing failed
				if(canvasAvailable) {
					drawSurface.unlockCanvas();
				}
			}
			if(canvasAvailable) {
				// The wait is the frame period minus the draw time in milliseconds. For example, a
				// 200 ms period with a 35 ms draw waits 165 ms.
				long elapsed = (System.nanoTime() - startTime) / 1000000L;
				remainingTime = targetFrameTime - (int)elapsed;
			} else {
				// If no canvas could be locked, the loop retries after 100 ms.
				remainingTime = 100;
			}
			// A pending redraw skips the wait, so the layout is rebuilt right away; a notify can
			// also end the wait early.
			if(running && remainingTime > 0 && !redrawPending) {
				synchronized(frameLock) {
					try {
						frameLock.wait(remainingTime);
					} catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Render loop for design 2. Each item row holds a legend with a chart under it.
	 */
	void renderTiledLayer() {
		int itemCount = Service_Pack.countPidsInGroup(configIndex);
		int targetFrameTime = Service_Pack.minDisplayCycle(configIndex);
		int rw = 0, rh = 0;
		int mirrorWidth = 0;
		int contentW = 0, contentH = 0, marginX = 0, marginY = 0;
		float legendHeight = 0;
		redrawPending = true;
		ChartPainter legendPainter = null, chartPainter = null;
		while(running) {
			long startTime = System.nanoTime();
			if(redrawPending) {
				redrawPending = false;
				synchronized(stateLock) {
					rw = (int)viewWidth;
					rh = (int)viewHeight;
				}
				if(rw > 0 && rh > 0) {
					contentW = rw * 90 / 100;
					contentH = rh * 90 / 100;
					marginX = rw * 10 / 100 / 2;
					marginY = rh * 10 / 100 / 2;
					int labelWidth = contentW * 33 / 100;
					int valueWidth = contentW * 48 / 100;
					int unitWidth = contentW * 15 / 100;
					int labelX = contentW * 0 / 100;
					int valueX = contentW * 35 / 100;
					int unitX = contentW * 85 / 100;
					int left = labelX + marginX;
					// each item row is split into a legend part and a chart part
					float itemHeight = (float)contentH / itemCount;
					// The scheme's height percentage goes to the chart part of the row. With
					// contentH=360, 3 items and height 25, each 120 px row has a 90 px legend and
					// a 30 px chart.
					legendHeight = (100.0f - GaugeTable.colorSchemes[configIndex].height) * itemHeight / 100.0f;
					float chartHeight = itemHeight * GaugeTable.colorSchemes[configIndex].height / 100.0f;
					int right = unitX + marginX;
					legendPainter = new ChartPainter(drawSurface, resources, left, valueX + marginX, right, labelWidth, valueWidth, unitWidth, (int)((100.0f - GaugeTable.colorSchemes[configIndex].width) * legendHeight / 100.0f));
					// The chart painter spans the whole content width from the left edge; its row
					// height is also reduced by the width percentage.
					chartPainter = new ChartPainter(drawSurface, resources, left, left, right, labelWidth, contentW, unitWidth, (int)(chartHeight * (100.0f - GaugeTable.colorSchemes[configIndex].width) / 100.0f));
					if(!redrawPending) {
						try {
							scaledBitmap = Bitmap.createScaledBitmap(DialTheme.boxBitmap, rw, rh, true);
						} catch(OutOfMemoryError e) {
							scaledBitmap = null;
						} catch(Exception e) {
							scaledBitmap = null;
						}
					} else {
						scaledBitmap = null;
					}
					mirrorWidth = rw;
				}
			}
			boolean canvasAvailable = false;
			int remainingTime = 0;
			try {
				canvasAvailable = drawSurface.lockCanvas();
				if(canvasAvailable) {
					if(Service_Pack.hudMode) {
						drawSurface.scaleCanvas(-1.0f, 1.0f, mirrorWidth/2, 0.0f);
					}
					if(!redrawPending && scaledBitmap != null) {
						drawSurface.drawBitmapWithFilter(scaledBitmap, 0, 0, Service_Pack.colorFilter);
					}
					drawSurface.fillGradientRect(marginX, marginY, marginX + contentW - 1, marginY + contentH - 1, GaugeTable.colorSchemes[configIndex].lightColor, GaugeTable.colorSchemes[configIndex].darkColor);
					if(!redrawPending) {
						int itemIdx = 0;
						for(int p = 0; p < Service_Pack.pidGroups[configIndex].length; p++) {
							int pid = Service_Pack.pidGroups[configIndex][p];
							if(pid < 0 || pid >= 56) continue;
							int itemDrawY = marginY + contentH * itemIdx / itemCount;
							legendPainter.drawLegend(pid, itemDrawY);
							// The chart starts just below that item's legend.
							chartPainter.drawChart(pid, itemDrawY + (int)legendHeight);
							itemIdx++;
						}
					}
				}
			} catch(OutOfMemoryError e) {
			} catch(Exception e) {
			} finally {
				// a locked canvas is always released, even when drawing failed
				if(canvasAvailable) {
					drawSurface.unlockCanvas();
				}
			}
			if(canvasAvailable) {
				long elapsed = (System.nanoTime() - startTime) / 1000000L;
				remainingTime = targetFrameTime - (int)elapsed;
			} else {
				remainingTime = 100;
			}
			if(running && remainingTime > 0 && !redrawPending) {
				synchronized(frameLock) {
					try {
						frameLock.wait(remainingTime);
					} catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Render loop for design 3. Legend rows fill the top of the content area, and one shared chart
	 * area fills the bottom.
	 */
	void renderLayeredGrid() {
		int itemCount = Service_Pack.countPidsInGroup(configIndex);
		int targetFrameTime = Service_Pack.minDisplayCycle(configIndex);
		int rw = 0, rh = 0;
		int mirrorWidth = 0;
		int contentW = 0, contentH = 0, marginX = 0, marginY = 0;
		int labelX = 0, labelWidth = 0, chartTop = 0, chartHeight = 0;
		float legendRowHeight = 0;
		redrawPending = true;
		ChartPainter legendPainter = null, chartPainter = null;
		while(running) {
			long startTime = System.nanoTime();
			if(redrawPending) {
				redrawPending = false;
				synchronized(stateLock) {
					rw = (int)viewWidth;
					rh = (int)viewHeight;
				}
				if(rw > 0 && rh > 0) {
					contentW = rw * 90 / 100;
					contentH = rh * 90 / 100;
					marginX = rw * 10 / 100 / 2;
					marginY = rh * 10 / 100 / 2;
					labelWidth = contentW * 33 / 100;
					int valueWidth = contentW * 48 / 100;
					int unitWidth = contentW * 15 / 100;
					int labelOffset = contentW * 0 / 100;
					int valueX = contentW * 35 / 100;
					int unitX = contentW * 85 / 100;
					labelX = labelOffset + marginX;
					int right = unitX + marginX;
					// legend rows on top, one shared chart area below
					chartHeight = (int)((float)contentH * GaugeTable.colorSchemes[configIndex].height / 100.0f);
					// Example: contentH=360 with height 40 gives a 144 px chart area below 216 px
					// of legend rows, so chartTop is 216 plus marginY.
					int legendAreaHeight = contentH - chartHeight;
					chartTop = legendAreaHeight + marginY;
					// The legend rows share only the legend area, each reduced by the width
					// percentage.
					legendRowHeight = (float)legendAreaHeight / itemCount * (100.0f - GaugeTable.colorSchemes[configIndex].width) / 100.0f;
					legendPainter = new ChartPainter(drawSurface, resources, labelX, valueX + marginX, right, labelWidth, valueWidth, unitWidth, (int)legendRowHeight);
					chartPainter = new ChartPainter(drawSurface, resources, labelX, labelX, right, labelWidth, contentW, unitWidth, chartHeight);
					if(!redrawPending) {
						try {
							scaledBitmap = Bitmap.createScaledBitmap(DialTheme.boxBitmap, rw, rh, true);
						} catch(OutOfMemoryError e) {
							scaledBitmap = null;
						} catch(Exception e) {
							scaledBitmap = null;
						}
					} else {
						scaledBitmap = null;
					}
					mirrorWidth = rw;
				}
			}
			boolean canvasAvailable = false;
			int remainingTime = 0;
			try {
				canvasAvailable = drawSurface.lockCanvas();
				if(canvasAvailable) {
					if(Service_Pack.hudMode) {
						drawSurface.scaleCanvas(-1.0f, 1.0f, mirrorWidth/2, 0.0f);
					}
					if(!redrawPending && scaledBitmap != null) {
						drawSurface.drawBitmapWithFilter(scaledBitmap, 0, 0, Service_Pack.colorFilter);
					}
					drawSurface.fillGradientRect(marginX, marginY, marginX + contentW - 1, marginY + contentH - 1, GaugeTable.colorSchemes[configIndex].lightColor, GaugeTable.colorSchemes[configIndex].darkColor);
					if(!redrawPending) {
						int pidIdx = 0;
						for(int p = 0; p < Service_Pack.pidGroups[configIndex].length; p++) {
							int pid = Service_Pack.pidGroups[configIndex][p];
							if(pid < 0 || pid >= 56) continue;
							// Every pid's chart is drawn at the same chartTop, so all charts
							// overlay in the one area, in group order.
							chartPainter.drawChart(pid, chartTop);
							int itemDrawY = (contentH - chartHeight) * pidIdx / itemCount + marginY;
							// For graph type 3, a line with a dot at each end is drawn under the
							// label, in the gauge's line and dot style.
							if(GaugeTable.gauges[pid].graphType == 3) {
								// line under the label with a marker at each end
								int lineRight = labelX + labelWidth;
								int lineY = itemDrawY + (int)legendRowHeight;
								drawSurface.drawLine(labelX, lineY, lineRight, lineY, GaugeTable.gauges[pid].lineWidth, GaugeTable.gauges[pid].lineColor);
								drawSurface.drawCircle(labelX, lineY, GaugeTable.gauges[pid].dotDiameter / 2.0f, GaugeTable.gauges[pid].dotColor);
								drawSurface.drawCircle(lineRight, lineY, GaugeTable.gauges[pid].dotDiameter / 2.0f, GaugeTable.gauges[pid].dotColor);
							}
							legendPainter.drawLegend(pid, itemDrawY);
							pidIdx++;
						}
					}
				}
			} catch(OutOfMemoryError e) {
			} catch(Exception e) {
			} finally {
				// a locked canvas is always released, even when drawing failed
				if(canvasAvailable) {
					drawSurface.unlockCanvas();
				}
			}
			if(canvasAvailable) {
				long elapsed = (System.nanoTime() - startTime) / 1000000L;
				remainingTime = targetFrameTime - (int)elapsed;
			} else {
				remainingTime = 100;
			}
			if(running && remainingTime > 0 && !redrawPending) {
				synchronized(frameLock) {
					try {
						frameLock.wait(remainingTime);
					} catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Render loop for design 1. Each item's chart and legend share the same row, using one row
	 * height.
	 */
	void renderDualLayer() {
		int itemCount = Service_Pack.countPidsInGroup(configIndex);
		int targetFrameTime = Service_Pack.minDisplayCycle(configIndex);
		int rw = 0, rh = 0;
		int mirrorWidth = 0;
		int contentW = 0, contentH = 0, marginX = 0, marginY = 0;
		redrawPending = true;
		ChartPainter chartPainter = null, legendPainter = null;
		while(running) {
			long startTime = System.nanoTime();
			if(redrawPending) {
				redrawPending = false;
				synchronized(stateLock) {
					rw = (int)viewWidth;
					rh = (int)viewHeight;
				}
				if(rw > 0 && rh > 0) {
					contentW = rw * 90 / 100;
					contentH = rh * 90 / 100;
					marginX = rw * 10 / 100 / 2;
					marginY = rh * 10 / 100 / 2;
					int labelWidth = contentW * 33 / 100;
					int valueWidth = contentW * 48 / 100;
					int unitWidth = contentW * 15 / 100;
					int labelX = contentW * 0 / 100;
					int valueX = contentW * 35 / 100;
					int unitX = contentW * 85 / 100;
					int left = labelX + marginX;
					float rowHeight = (float)contentH / itemCount * (100.0f - GaugeTable.colorSchemes[configIndex].width) / 100.0f;
					int right = unitX + marginX;
					int spacingPx = (int)rowHeight;
					legendPainter = new ChartPainter(drawSurface, resources, left, valueX + marginX, right, labelWidth, valueWidth, unitWidth, spacingPx);
					chartPainter = new ChartPainter(drawSurface, resources, left, left, right, labelWidth, contentW, unitWidth, spacingPx);
					if(!redrawPending) {
						try {
							scaledBitmap = Bitmap.createScaledBitmap(DialTheme.boxBitmap, rw, rh, true);
						} catch(OutOfMemoryError e) {
							scaledBitmap = null;
						} catch(Exception e) {
							scaledBitmap = null;
						}
					} else {
						scaledBitmap = null;
					}
					mirrorWidth = rw;
				}
			}
			boolean canvasAvailable = false;
			int remainingTime = 0;
			try {
				canvasAvailable = drawSurface.lockCanvas();
				if(canvasAvailable) {
					if(Service_Pack.hudMode) {
						drawSurface.scaleCanvas(-1.0f, 1.0f, mirrorWidth/2, 0.0f);
					}
					if(!redrawPending && scaledBitmap != null) {
						drawSurface.drawBitmapWithFilter(scaledBitmap, 0, 0, Service_Pack.colorFilter);
					}
					drawSurface.fillGradientRect(marginX, marginY, marginX + contentW - 1, marginY + contentH - 1, GaugeTable.colorSchemes[configIndex].lightColor, GaugeTable.colorSchemes[configIndex].darkColor);
					if(!redrawPending) {
						int itemIdx = 0;
						for(int p = 0; p < Service_Pack.pidGroups[configIndex].length; p++) {
							int pid = Service_Pack.pidGroups[configIndex][p];
							if(pid < 0 || pid >= 56) continue;
							int itemDrawY = marginY + contentH * itemIdx / itemCount;
							// The chart is drawn before the legend, so the legend text lies on top
							// of the chart.
							chartPainter.drawChart(pid, itemDrawY);
							legendPainter.drawLegend(pid, itemDrawY);
							itemIdx++;
						}
					}
				}
			} catch(OutOfMemoryError e) {
			} catch(Exception e) {
			} finally {
				// a locked canvas is always released, even when drawing failed
				if(canvasAvailable) {
					drawSurface.unlockCanvas();
				}
			}
			if(canvasAvailable) {
				long elapsed = (System.nanoTime() - startTime) / 1000000L;
				remainingTime = targetFrameTime - (int)elapsed;
			} else {
				remainingTime = 100;
			}
			if(running && remainingTime > 0 && !redrawPending) {
				synchronized(frameLock) {
					try {
						frameLock.wait(remainingTime);
					} catch(Exception e) {}
				}
			}
		}
	}
	
}
