package com.evterio.khaibaharmp3.khaibaharvideos;

import android.view.animation.Animation;

/** Listens to a SlidingPanel's animation; the panel keeps its state when an animation ends. */
final class AnimationEndListener implements Animation.AnimationListener
{
    private final SlidingPanel panel;

    AnimationEndListener(SlidingPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
