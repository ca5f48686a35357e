/*
 * Paints a scrim drawable over the system-window insets that a RelativeLayout receives, matching
 * the frame and linear variants. initAttributes reads the drawable from
 * R.styleable.ScrimInsetsFrameLayout, the styleable shared with those layouts, and switches the
 * view's own drawing off. fitSystemWindows keeps a copy of the insets, switches drawing on only
 * when a drawable exists, and posts a redraw. draw then covers the top, bottom, left and right
 * inset strips on top of the children. The drawable serves as the view's callback only while the
 * view is attached.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	// ///////////////////////////////////////////////////////////////////////
	// Data
	// ///////////////////////////////////////////////////////////////////////

	private Drawable scrimDrawable;
	/**
	 * Copy of the most recent insets; while null, before fitSystemWindows has run, draw paints no
	 * scrim.
	 */
	private Rect insets;
	/**
	 * One scratch rect is reused for the four strips, so draw creates no objects per frame.
	 */
	private Rect tempRect = new Rect();



	// ///////////////////////////////////////////////////////////////////////
	// Interfaces
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Callback for when the system insets have been applied.
	 */
	public interface OnInsetsCallback {

	}

	private OnInsetsCallback callback;

	// ///////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attrs,
			final int defStyle) {
		// Index 0 used below is the first attribute of the shared styleable, read as the scrim
		// drawable.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if (typedArray == null) {
			return;
		}

		scrimDrawable = typedArray.getDrawable(0);
		typedArray.recycle();

		// No own drawing until fitSystemWindows runs and finds a drawable.
		setWillNotDraw(true);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Drawing
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void draw(final Canvas canvas) {
		// super.draw paints the layout and its children, so the scrim is painted last, above them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// Example: a 1440x2560 view with insets top 84, bottom 168, left 0, right 0 gives a top
		// strip (0,0,1440,84) and a bottom strip (0,2392,1440,2560); left and right strips span y
		// 84 to 2392 and are empty here.
		if (insets != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Adds the scroll offset back, so scrolled content does not move the strips away from
			// the view's edges.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Right
			tempRect.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Restoring to the saved count undoes the translation before other drawing happens.
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		// Kept as a copy so the caller's rect can change later without affecting drawing.
		this.insets = new Rect(insets);

		// This will force a draw call. We don't want to draw if we don't have a
		// drawable to draw.
		setWillNotDraw(scrimDrawable == null);
		// Requests the redraw on the next animation frame.
		ViewCompat.postInvalidateOnAnimation(this);
		// With true returned, the insets are not dispatched further to children.
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// While attached, the drawable can invalidate this view; detaching clears that link.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Public API
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Sets an callback that should respond to changing insets that the layout
	 * has been updated to reflect.
	 */
	public void setOnInsetsCallback(final OnInsetsCallback callback) {
		this.callback = callback;
	}
}
