/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureListener. The
 * factory builds a three-level chain. The scale layer feeds each event to a ScaleGestureDetector.
 * The pointer layer picks which finger's position is the focus. The base layer reports focus
 * movement as drags once it passes the touch slop, and as a fling on release. The listener field
 * is set by the factory after construction, so it is null inside constructors.
 */
package com.velderex.airshare.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureHandler {
	public static interface GestureListener {
		public void onFling(float focusX, float focusY, float velocityX, float velocityY);

		public void onScale(float factor, float focusX, float focusY);

		public void onDrag(float dx, float dy);

	}

	/**
	 * Always builds the scale-capable handler; callers see only the abstract type.
	 */
	public static TouchGestureHandler create(Context context, GestureListener listener) {
		TouchGestureHandler handler;

		handler = new ScaleGestureHandler(context);

		handler.listener = listener;

		return handler;
	}

	GestureListener listener;

	public TouchGestureHandler() {
		super();
	}

	abstract public boolean isScaling();

	abstract public boolean onTouchEvent(MotionEvent event);

	private static abstract class BaseGestureTracker extends TouchGestureHandler {
		private VelocityTracker velocityTracker;

		float lastFocusX;
		float lastFocusY;
		private boolean isDragging;

		final float minFlingVelocity;
		final float touchSlop;

		public BaseGestureTracker(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			touchSlop = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Switches on the raw action, so multi-pointer down and up events, which carry index
			// bits, match none of these cases.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					lastFocusX = getFocusX(event);
					lastFocusY = getFocusY(event);
					isDragging = false;
					break;

				case MotionEvent.ACTION_MOVE:
					final float focusX = getFocusX(event);
					final float focusY = getFocusY(event);
					final float dx = focusX - lastFocusX;
					final float dy = focusY - lastFocusY;
					// Until dragging starts, the last focus stays at the down point, so the slop
					// is measured from there. With a slop of 8, a move of (6, 8) has length 10 and
					// starts the drag, and that first onDrag receives the whole (6, 8).
					if (!isDragging) {
						isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
					}
					if (isDragging) {
						listener.onDrag(dx, dy);
						lastFocusX = focusX;
						lastFocusY = focusY;
						if (velocityTracker != null) {
							velocityTracker.addMovement(event);
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;

				case MotionEvent.ACTION_UP:
					if (isDragging && velocityTracker != null) {
						lastFocusX = getFocusX(event);
						lastFocusY = getFocusY(event);

						velocityTracker.addMovement(event);
						// A unit of 1000 gives pixels per second, and only the larger axis is
						// tested. With vX -1200 and vY 300, 1200 is compared and onFling gets 1200
						// and -300.
						velocityTracker.computeCurrentVelocity(1000);
						final float vX = velocityTracker.getXVelocity();
						final float vY = velocityTracker.getYVelocity();
						final float velocity = Math.max(Math.abs(vX), Math.abs(vY));
						if (velocity >= minFlingVelocity) {
							listener.onFling(lastFocusX, lastFocusY, -vX, -vY);
						}
					}
					// The tracker is released on every up, fling or not, and a new one is obtained
					// on the next down.
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
			}

			return true;
		}

		abstract float getFocusX(MotionEvent event);

		abstract float getFocusY(MotionEvent event);
	}

	private static abstract class PointerTracker extends BaseGestureTracker {
		private int activePointerId = MotionEvent.INVALID_POINTER_ID;

		private int activePointerIndex = 0;

		public PointerTracker(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Determine focal point
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					activePointerId = event.getPointerId(0);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// The index of the lifting pointer is packed into the action bits.
					final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerId = event.getPointerId(pointerIndex);
					if (pointerId == activePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						// The other of the first two pointers takes over, and the last focus jumps
						// to it so the switch is not reported as a drag.
						activePointerId = event.getPointerId(newPointerIndex);
						lastFocusX = event.getX(newPointerIndex);
						lastFocusY = event.getY(newPointerIndex);
					}
					break;
			}

			// Resolved again on each event because indices shift as fingers go up and down. With
			// no active pointer, id 0 is looked up; findPointerIndex gives -1 if it is absent.
			activePointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

			return super.onTouchEvent(event);
		}

		@Override
		float getFocusX(MotionEvent event) {
			// Any failure reading the indexed pointer, such as an index of -1, falls back to the
			// first pointer.
			try {
				return event.getX(activePointerIndex);
			}
			catch (Exception e) {
				return event.getX();
			}
		}

		@Override
		float getFocusY(MotionEvent event) {
			try {
				return event.getY(activePointerIndex);
			}
			catch (Exception e) {
				return event.getY();
			}
		}
	}



	private static class ScaleGestureHandler extends PointerTracker {
		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		};

		private final ScaleGestureDetector scaleDetector;

		public ScaleGestureHandler(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// The detector sees each event before pointer and drag handling, so a two-finger move
			// can produce both onScale and onDrag.
			scaleDetector.onTouchEvent(event);

			return super.onTouchEvent(event);
		}
	}
}
