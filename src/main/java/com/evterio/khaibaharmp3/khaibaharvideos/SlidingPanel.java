/*
 * A LinearLayout that takes its animation duration from styled attributes and loads the fade
 * animation at construction. The duration defaults to 300 and the panel starts closed. The
 * animation listener is created with a reference back to this panel.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel based on the LinearLayout.
 */
public class SlidingPanel extends LinearLayout
{
    //////////////////////////////////////////////////////////////////////////////////////
    // Private Members
    //////////////////////////////////////////////////////////////////////////////////////
    private int  animationDuration = 300;
    private boolean isOpen         = false;
    private Animation animation    = null;

    // listener for the panel's animations
    Animation.AnimationListener animationListener = new AnimationEndListener(this);

    //////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////////////////////
    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs,
                PanelStyleables.SlidingPanel,
                0, 0);

        // Index 0 is the first attribute in PanelStyleables.SlidingPanel; 300 is used when the
        // layout leaves it unset.
        this.animationDuration = array.getInt(0, 300);

        // A TypedArray must be recycled once read and not used afterwards.
        array.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);

        String debugMessage = "SlidingPanel construct isOpen: " + isOpen;
    }

}
