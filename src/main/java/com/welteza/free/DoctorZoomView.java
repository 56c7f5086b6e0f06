/*
 * Shows an ImageView that sits at an explicit position inside its parent and that the user can
 * drag and pinch-resize. Double tap moves it between a free layout (mode 0) and a parent-filling
 * stretch (mode 1), and showOriginalSize sets a 1x1 mode (mode 2). The live geometry in offsetX,
 * offsetY, scaledWidth and scaledHeight is applied through layout() in clampAndLayout, onLayout
 * and onMeasure. The saved* fields keep the free geometry across mode switches, and saveState
 * writes it into DialTheme.slots. Between attach and detach, a daemon thread polls
 * Service_Pack.reasonCode about every 100 ms, shows a message toast and switches the drawable
 * level.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class DoctorZoomView extends ImageView {

	private Context context = null;
	private Handler handler = null;
	private Resources resources = null;
	private Activity activity = null;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * True only between onAttachedToWindow and onDetachedFromWindow; the loop thread runs while it
	 * is set, and onTouchEvent ignores input otherwise.
	 */
	private volatile boolean running = false;
	private Thread loopThread = null;
	/**
	 * The loop thread clears this at the top of each pass and skips its wait only if it was set
	 * again after that.
	 */
	private volatile boolean updatePending = false;
	/**
	 * Monitor the loop thread waits on for up to 100 ms; clampAndLayout(true) and
	 * onDetachedFromWindow notify it to end the wait early.
	 */
	private volatile Object drawLock = new Object();
	/**
	 * Serializes geometry and mode changes made by the gesture callbacks and the mode methods;
	 * Java monitors are reentrant, so nested calls holding it do not block.
	 */
	private volatile Object stateLock = new Object();
	private final int group;
	private final int slot;
	/**
	 * 0 is free layout, 1 fills the parent and 2 is 1x1 at the origin, as onMeasure and the mode
	 * methods apply them.
	 */
	private int mode;
	private final boolean autoLayout;
	/**
	 * Floats so that pinch steps accumulate fractions; they are truncated to int only when passed
	 * to layout() or saved.
	 */
	private volatile float offsetX;
	private volatile float offsetY;
	private volatile float scaledWidth;
	private volatile float scaledHeight;
	/**
	 * Free-layout geometry kept while in mode 1 or 2, restored by resetToSaved and
	 * restoreSavedLayout, and persisted by saveState in those modes.
	 */
	private volatile float savedOffsetX;
	private volatile float savedOffsetY;
	private volatile float savedWidth;
	private volatile float savedHeight;
	private Toast toast = null;

	final int levelNeutral = getResources().getInteger(R.integer.doctor_level_0);
	final int levelGood = getResources().getInteger(R.integer.doctor_level_1);
	final int levelBad = getResources().getInteger(R.integer.doctor_level_2);

	/**
	 * Indexed by Service_Pack.reasonCode, so a reason code must lie in 0 to 18. Entry 0 is the
	 * idle state, and its 86400000 ms duration means the idle level is only reapplied once a day.
	 * Every other entry holds its level for 7000 ms before the thread falls back to entry 0.
	 */
	final MessageLevel[] messages = {
			new MessageLevel(levelNeutral, 86400000, R.string.doctor_message_0,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelGood, 7000, R.string.doctor_message_1,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_2,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_3,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_4,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_5,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_6,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_7,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelGood, 7000, R.string.doctor_message_8,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelGood, 7000, R.string.doctor_message_9,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelGood, 7000, R.string.doctor_message_10,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_11,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_12,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_13,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_14,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_15,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_16,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color),
			new MessageLevel(levelGood, 7000, R.string.doctor_message_17,
					R.color.doctor_message_good_text_color, R.color.doctor_message_good_frame_color),
			new MessageLevel(levelBad, 7000, R.string.doctor_message_18,
					R.color.doctor_message_bad_text_color, R.color.doctor_message_bad_frame_color)};

	/**
	 * Pairs a drawable level and a display time in ms with a string resource id and two color
	 * resource ids; the loop thread resolves the colors with getColor.
	 */
	class MessageLevel {
		int level;
		int duration;
		int messageId;
		int textColor;
		int frameColor;

		MessageLevel(int level, int duration, int messageId, int textColor, int frameColor) {
			this.level = level;
			this.duration = duration;
			this.messageId = messageId;
			this.textColor = textColor;
			this.frameColor = frameColor;
		}
	}

	/**
	 * The live and saved geometry both start from x, y, w, h, so a restore before any change
	 * returns the starting layout. Group and slot index DialTheme.slots and are sent as arg2 in
	 * handler messages.
	 */
	DoctorZoomView(Context context, Handler handler, Activity activity, int x, int y, int w, int h,
			int group, int slot, int mode, boolean autoLayout) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.activity = activity;

		savedOffsetX = offsetX = x;
		savedOffsetY = offsetY = y;
		savedWidth = scaledWidth = w;
		savedHeight = scaledHeight = h;
		this.group = group;
		this.slot = slot;
		this.mode = mode;
		this.autoLayout = autoLayout;

		running = false;
		resources = getResources();
		// A single Toast is reused, so each new message replaces the view of the same toast.
		toast = new Toast(this.context);
	}


	/**
	 * Clamps left and top first, then right and bottom, so a view wider than the parent ends with
	 * a negative offset. For example, with a parent 800 wide and scaledWidth 300, offsetX 600
	 * becomes 500. With scaledWidth 1000, offsetX goes to 0 and then to -200. The view must
	 * already have a parent.
	 */
	public void clampAndLayout(boolean updateView) {
		View parent = (View)getParent();
		int vpWidth = parent.getWidth();
		int vpHeight = parent.getHeight();

		// Prevent scrolling off the left/top
		if (offsetX < 0) {
			offsetX = 0;
		}
		if (offsetY < 0) {
			offsetY = 0;
		}

		// Prevent scrolling off the right/bottom
		if ((offsetX + scaledWidth) > vpWidth) {
			offsetX = vpWidth - scaledWidth;
		}
		if ((offsetY + scaledHeight) > vpHeight) {
			offsetY = vpHeight - scaledHeight;
		}

		// Positions the view at once without waiting for a layout pass; autoLayout additionally
		// requests one.
		layout((int)offsetX, (int)offsetY, (int)(offsetX + scaledWidth), (int)(offsetY + scaledHeight));

		if (autoLayout) {
			requestLayout();
		}
		updatePending = updateView;
		if (updateView) {
			synchronized (drawLock) {
				drawLock.notify();
			}
		}
	}


	/**
	 * Saves the geometry only when leaving mode 0, so fitting again from mode 1 or 2 does not
	 * overwrite it with stretched values. The view then takes the parent's full size and tells the
	 * handler it is stretched.
	 */
	public void fitToParent() {
		synchronized (stateLock) {
			if (mode == 0) {
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				savedWidth = scaledWidth;
				savedHeight = scaledHeight;
			}
			View parent = (View)getParent();
			offsetX = 0;
			offsetY = 0;
			scaledWidth = parent.getWidth();
			scaledHeight = parent.getHeight();
			clampAndLayout(true);
			notifyModeChanged(true);
			mode = 1;
		}
	}


	/**
	 * Shrinks the view to 1x1 at the origin; unlike fitToParent, it sends no handler message.
	 */
	public void showOriginalSize() {
		synchronized (stateLock) {
			if (mode == 0) {
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				savedWidth = scaledWidth;
				savedHeight = scaledHeight;
			}
			offsetX = 0;
			offsetY = 0;
			scaledWidth = 1;
			scaledHeight = 1;
			clampAndLayout(true);
			mode = 2;
		}
	}


	/**
	 * Returns to the saved free geometry and sends a not-stretched message; restoreSavedLayout
	 * does the same without the message.
	 */
	public void resetToSaved() {
		synchronized (stateLock) {
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
			scaledWidth = savedWidth;
			scaledHeight = savedHeight;
			clampAndLayout(true);
			notifyModeChanged(false);
			mode = 0;
		}
	}


	/**
	 * Sends what 4 with arg1 1 for stretched or 0 otherwise, and arg2 the slot.
	 */
	public void notifyModeChanged(boolean stretch) {
		handler.obtainMessage(4, stretch ? 1 : 0, slot).sendToTarget();
	}


	public void restoreSavedLayout() {
		synchronized (stateLock) {
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
			scaledWidth = savedWidth;
			scaledHeight = savedHeight;
			clampAndLayout(true);
			mode = 0;
		}
	}


	/**
	 * Called on detach and on long press. It holds stateLock so that a half-finished pinch or drag
	 * is not written, and it truncates floats, so 12.9 is stored as 12.
	 */
	public void saveState() {
		synchronized (stateLock) {
			if (DialTheme.slots[group][slot] != null) {
				// The mode is stored in mode. In mode 0 the live geometry is saved, while in modes
				// 1 and 2 the geometry saved before the mode switch is written instead, so a
				// stretched or minimal view is never persisted as its layout. The fields are
				// filled in the order offsetX, offsetY, width, height into left, top, width,
				// height.
				DialTheme.slots[group][slot].mode = mode;
				switch (mode) {
					case 0:
						DialTheme.slots[group][slot].left = (int)offsetX;
						DialTheme.slots[group][slot].top = (int)offsetY;
						DialTheme.slots[group][slot].width = (int)scaledWidth;
						DialTheme.slots[group][slot].height = (int)scaledHeight;

						break;
					case 1:
					case 2:
						DialTheme.slots[group][slot].left = (int)savedOffsetX;
						DialTheme.slots[group][slot].top = (int)savedOffsetY;
						DialTheme.slots[group][slot].width = (int)savedWidth;
						DialTheme.slots[group][slot].height = (int)savedHeight;
						break;
				}
			}
		}
	}


	/**
	 * Posted to the handler so that calls from the loop thread touch the drawable on that
	 * handler's thread. The cast assumes the current drawable is a LevelListDrawable; any
	 * exception leaves the image as it was.
	 */
	public void setDrawableLevel(final int level) {
		handler.post(new Runnable() {
			public void run() {
				try {
					LevelListDrawable iconDrawable = new LevelListDrawable();
					iconDrawable = (LevelListDrawable)getDrawable();
					iconDrawable.setLevel(level);
					iconDrawable.setVisible(true, true);

					// Reapplies the current geometry after the level change.
					layout((int)offsetX, (int)offsetY, (int)(offsetX + scaledWidth), (int)(offsetY + scaledHeight));
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
				}
			}
		});
	}


	/**
	 * The message argument is a string resource id. The score and point text sizes are 1.4 and
	 * 0.75 times the configured size chosen by Service_Pack.fontSize.
	 */
	public void showMessageToast(final int score, final int message, final int textColor, final int frameColor) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					View view = activity.getLayoutInflater().inflate(R.layout.doctor_message_toast, null);

					((LinearLayout)view.findViewById(R.id.frame)).setBackgroundColor(frameColor);
					((LinearLayout)view.findViewById(R.id.back)).setBackgroundDrawable(resources.getDrawable(R.drawable.pattern_doctor_message_back));

					((TextView)view.findViewById(R.id.score_text)).setText("" + score);
					((TextView)view.findViewById(R.id.score_text)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);

					((TextView)view.findViewById(R.id.point_text)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);

					((TextView)view.findViewById(R.id.doctor_message_text)).setText(message);
					((TextView)view.findViewById(R.id.doctor_message_text)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
					((TextView)view.findViewById(R.id.doctor_message_text)).setTextColor(textColor);

					toast.setView(view);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.setMargin(0f, 0.05f);
					toast.show();
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
				}
			}
		};

		// Drops everything pending on mainHandler, including the delayed repeat of an earlier
		// message and any other queued work, before the new message is queued.
		Service_Pack.mainHandler.removeCallbacksAndMessages(null);
		Service_Pack.mainHandler.postDelayed(r, 0);
		// Shows the same toast once now and again after 3000 ms.
		Service_Pack.mainHandler.postDelayed(r, 3000L);
	}

	/**
	 * Detectors are created only while attached. The thread is a daemon so that it does not keep
	 * the process alive.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		running = true;
		loopThread = new AnimationThread();
		loopThread.setDaemon(true);
		loopThread.start();
	}


	/**
	 * Order matters here. The state is saved first, then running is cleared and drawLock is
	 * notified so the thread leaves its wait. The method polls every 10 ms until the thread ends,
	 * and only then drops the detectors, which makes onTouchEvent return false.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		saveState();
		// Stop the thread and clean up the gesture detectors.
		running = false;
		synchronized (drawLock) {
			drawLock.notify();
		}
		while ((loopThread != null) && loopThread.isAlive()) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
		scaleDetector = null;
		gestureDetector = null;
	}


	/**
	 * When the parent lays this view out with new bounds, the view's own geometry replaces the
	 * bounds the parent assigned.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			layout((int)offsetX, (int)offsetY, (int)(offsetX + scaledWidth), (int)(offsetY + scaledHeight));
		}
	}


	/**
	 * In modes 1 and 2 the geometry is rewritten from the measure spec: the full spec size in mode
	 * 1 and 1x1 in mode 2. Mode 0 keeps its size. resolveSize then fits it to the spec, so an
	 * AT_MOST 500 spec with scaledWidth 800 measures 500.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vpWidth = MeasureSpec.getSize(widthMeasureSpec);
		int vpHeight = MeasureSpec.getSize(heightMeasureSpec);

		switch (mode) {
			case 1:
				offsetX = 0;
				offsetY = 0;
				scaledWidth = vpWidth;
				scaledHeight = vpHeight;
				break;
			case 2:
				offsetX = 0;
				offsetY = 0;
				scaledWidth = 1;
				scaledHeight = 1;
				break;
		}

		setMeasuredDimension(
				resolveSize((int)scaledWidth, widthMeasureSpec),
				resolveSize((int)scaledHeight, heightMeasureSpec));
	}


	/**
	 * Feeds the scale detector only when two or more pointers are down, and feeds the gesture
	 * detector always, returning its result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (running && (scaleDetector != null) && (gestureDetector != null)) {
				int pointers = event.getPointerCount();
				if (pointers > 1) {
					scaleDetector.onTouchEvent(event);
				}
				return gestureDetector.onTouchEvent(event);
			}
		} catch (Exception e) {
		}
		return false;
	}


	// Listens for pinch/zoom events
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		// Only when the layout is unlocked and the view is in mode 1, this computes the largest
		// rectangle with the saved aspect ratio that fits the parent and centers it. It stores
		// that as the saved geometry and returns to mode 0. Example: a parent 1000x500 and saved
		// 400x400 give a width of 400*500/400=500 and offsetx (1000-500)/2=250, so 250,0,500,500.
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (!Service_Pack.layoutLock) {
				if (mode == 1) {
					View parent = (View)getParent();
					float width = parent.getWidth();
					float height = parent.getHeight();
					float view_ratio = width / height;
					float image_ratio = savedWidth / savedHeight;
					float offsetx = 0;
					float offsety = 0;

					if (view_ratio > image_ratio) {
						width = savedWidth * height / savedHeight;
						offsetx = (parent.getWidth() - width) / 2;
					} else {
						height = savedHeight * width / savedWidth;
						offsety = (parent.getHeight() - height) / 2;
					}

					savedOffsetX = offsetx;
					savedOffsetY = offsety;
					savedWidth = width;
					savedHeight = height;

					resetToSaved();
				}
			}
			return true;
		}


		// Multiplies the current size by the scale factor and fits that inside the parent, keeping
		// the new aspect ratio. It then raises the shorter side to 160, a step that can exceed the
		// parent. Example: 200x100 at 100,100 with scale 1.5 in a 1000x600 parent gives 300x150,
		// then 320x160. The new offset is 100-0.5*120=40 and 100-0.5*60=70, followed by clamping.
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!Service_Pack.layoutLock) {
				synchronized (stateLock) {
					if (detector.isInProgress()) {
						float scale = detector.getScaleFactor();
						if (scale > 0) {
							// Determine focal point
							float newWidth = scaledWidth * scale;
							float newHeight = scaledHeight * scale;
							// Both ratios work out to 0.5 for any nonzero size, so growth is split
							// evenly on each side.
							float fx = (scaledWidth / 2) / scaledWidth;
							float fy = (scaledHeight / 2) / scaledHeight;

							// Scale image
							float oldLeft = offsetX;
							float oldTop = offsetY;
							float oldWidth = scaledWidth;
							float oldHeight = scaledHeight;

							View parent = (View)getParent();
							float vpWidth = parent.getWidth();
							float vpHeight = parent.getHeight();
							// Fit the scaled size into the parent
							float fitWidth = vpWidth;
							float fitHeight = vpHeight;
							if ((vpWidth / vpHeight) > (newWidth / newHeight)) {
								if (newHeight > vpHeight) {
									fitWidth = vpHeight * newWidth / newHeight;
								} else {
									fitWidth = newWidth;
									fitHeight = newHeight;
								}
							} else {
								if (newWidth > vpWidth) {
									fitHeight = vpWidth * newHeight / newWidth;
								} else {
									fitWidth = newWidth;
									fitHeight = newHeight;
								}
							}
							// Keep the shorter side at least 160
							if (newWidth > newHeight) {
								if (newHeight < 160) {
									fitWidth = newWidth * 160 / newHeight;
									fitHeight = 160;
								}
							} else {
								if (newWidth < 160) {
									fitHeight = newHeight * 160 / newWidth;
									fitWidth = 160;
								}
							}

							scaledWidth = fitWidth;
							scaledHeight = fitHeight;

							// Moves left and top back by half the growth so that the center stays
							// put before clamping.
							offsetX = oldLeft - (fx * (scaledWidth - oldWidth));
							offsetY = oldTop - (fy * (scaledHeight - oldHeight));

							clampAndLayout(true);
						}
					}
				}
				return true;
			}
			return true;
		}


		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};


	// Listens for scroll/press/display/tap events
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Adds the total displacement from the down point e1 to the current point e2 on each
		// callback; a down at x=50 and a move to x=70 raise offsetX by 20. It passes false, so the
		// loop thread is not woken.
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!Service_Pack.layoutLock) {
				synchronized (stateLock) {
					if ((distanceX != 0) || (distanceY != 0)) {
						float offsetx = e1.getX() - e2.getX();
						float offsety = e1.getY() - e2.getY();
						offsetX -= offsetx;
						offsetY -= offsety;
						clampAndLayout(false);
					}
				}
			}
			return true;
		}


		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return true;
		}


		@Override
		public void onShowPress(MotionEvent event) {
		}


		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}


		// Only when the page is not locked and there is more than one screen, this sends what 0,
		// arg1 1, arg2 -1 to the handler.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (!Service_Pack.pageLock && (Service_Pack.getScreenCount() > 1)) {
				handler.obtainMessage(0, 1, -1).sendToTarget();
			}
			return true;
		}


		// Modes 0 and 2 go to mode 1 and mode 1 returns to mode 0. Unlike scroll and scale, this
		// is not gated by layoutLock.
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			switch (mode) {
				case 0:
					fitToParent();
					break;
				case 1:
					resetToSaved();
					break;
				case 2:
					fitToParent();
					break;
			}
			return true;
		}


		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return true;
		}


		// Saves first so DialTheme.slots holds the current geometry, then sends what 5, arg1 3,
		// arg2 slot, obj "12", but only in mode 0.
		@Override
		public void onLongPress(MotionEvent event) {
			saveState();
			if (mode == 0) {
				handler.obtainMessage(5, 3, slot, "12").sendToTarget();
			}
		}
	};


	// =======================================================================
	//
	// Message thread. Updates the drawable level and shows the doctor
	// messages when the reason code changes.
	//
	// =======================================================================

	private class AnimationThread extends Thread
	{
		public AnimationThread()
		{
		}

		/**
		 * The code shown in a toast is kept in rotation and is not reset when the timer falls back
		 * to idle. So if code 3 appears, it shows a toast and sets its level for 7000 ms, then
		 * reverts to the idle level. Code 3 is not shown again until a different nonzero code has
		 * appeared.
		 */
		@Override
		public void run()
		{
			int rotation = 0;
			long timer = System.currentTimeMillis() + messages[0].duration;
			// Clears any reason code set before the thread started, so the first pass begins from
			// the idle state.
			Service_Pack.reasonCode = 0;
			updatePending = true;
			setDrawableLevel(messages[0].level);

			while (running)
			{
				long timeStart = System.nanoTime();

				if (updatePending)
				{
					updatePending = false;
				}

				try {
					if ((Service_Pack.reasonCode != 0) && (Service_Pack.reasonCode != rotation)) {
						rotation = Service_Pack.reasonCode;
						showMessageToast(Service_Pack.scorePercent, messages[rotation].messageId,
								resources.getColor(messages[rotation].textColor),
								resources.getColor(messages[rotation].frameColor));

						setDrawableLevel(messages[rotation].level);
						timer = System.currentTimeMillis() + messages[rotation].duration;
					} else if (timer < System.currentTimeMillis()) {
						setDrawableLevel(messages[0].level);
						timer = System.currentTimeMillis() + messages[0].duration;
					}
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
				} finally {
					long timeDone = (System.nanoTime() - timeStart) / 1000000;
				}

				// Calculate how long to wait before the next frame
				timeStart = (System.nanoTime() - timeStart);
				// Aims for passes 100 ms apart: 3 ms of work leaves a 97 ms wait, and 100 ms or
				// more leaves none.
				int sleepTime = 100 - (int)(timeStart / 1000000);
				// Wait before the next frame
				if (running && (sleepTime > 0) && !updatePending)
				{
					synchronized (drawLock)
					{
						try {
							// Returns early when clampAndLayout(true) or onDetachedFromWindow
							// notifies drawLock.
							drawLock.wait(sleepTime);
						} catch (Exception e){}
					}
				}
			}
		}
	}
}
