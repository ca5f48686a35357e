/*
 * Makes a TextView act as focused at all times: isFocused always returns true, and focus and
 * window-focus losses are not passed on to TextView, which keeps focus-dependent behaviour such as
 * a marquee running.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that always reports itself as focused, so that its text keeps
 * scrolling, and ignores focus losses.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
    		Rect previouslyFocusedRect) {
      // Only focus gains reach TextView; a loss returns without calling super.
      if (focused)
          super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
      // Likewise, losing window focus is not forwarded.
      if (focused)
          super.onWindowFocusChanged(focused);
    }

}
