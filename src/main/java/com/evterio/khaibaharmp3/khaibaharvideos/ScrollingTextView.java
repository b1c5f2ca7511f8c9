/*
 * A TextView that always reports itself focused so marquee scrolling keeps running while another
 * view holds focus. Focus changes reach the superclass only when focus is gained, so losses are
 * swallowed.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    // always report focus so the marquee keeps scrolling
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // A loss is not passed on, keeping the view in the focused state the marquee needs.
        if(focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        if(focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
