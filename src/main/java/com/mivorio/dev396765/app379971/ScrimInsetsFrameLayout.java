/*
 * Paints a scrim drawable over the system-window insets that a FrameLayout receives.
 * initAttributes reads the drawable from the layout attributes and turns the view's own drawing
 * off. fitSystemWindows then stores a copy of the insets, turns drawing back on only when a
 * drawable exists, and schedules a redraw. draw paints the top, bottom, left and right strips on
 * top of the children. The drawable is registered as the view's callback only while the view is
 * attached to a window.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	// ///////////////////////////////////////////////////////////////////////
	// Data
	// ///////////////////////////////////////////////////////////////////////

	private Drawable scrimDrawable;
	/**
	 * Copy of the last insets from fitSystemWindows; null until the first call, and draw paints no
	 * scrim while it is null.
	 */
	private Rect insets;
	/**
	 * Reused for each of the four strips, so draw allocates nothing per frame.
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
	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// Index 0 used below is the first attribute of this styleable, read as the scrim drawable.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if (typedArray == null) {
			return;
		}

		scrimDrawable = typedArray.getDrawable(0);
		typedArray.recycle();

		// Own drawing stays off until fitSystemWindows re-enables it, depending on whether a
		// drawable was found.
		setWillNotDraw(true);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Drawing
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void draw(final Canvas canvas) {
		// Children are drawn first by super.draw, so the scrim strips end up on top of them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// Example: a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0 gives a top
		// strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920); the side strips run between
		// those two and are empty when their inset is 0.
		if (insets != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Offsets the scroll translation already applied to the canvas, so the strips stay at
			// the view's edges when the content is scrolled.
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
			tempRect.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Restores the saved canvas state so the translation does not carry over to later
			// drawing.
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		// The rect is copied, so later changes made by the caller do not alter what draw paints.
		this.insets = new Rect(insets);

		// This will force a draw call. We don't want to draw if we don't have a
		// drawable to draw.

		setWillNotDraw(scrimDrawable == null);
		// Schedules the redraw for the next animation frame instead of drawing at once.
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true stops the insets from being dispatched further to child views.
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registered so a changing or animated drawable can invalidate this view; cleared on
			// detach so the drawable no longer refers to the view.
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
