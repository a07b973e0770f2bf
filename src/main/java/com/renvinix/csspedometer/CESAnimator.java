package com.renvinix.csspedometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Flips the frame with id mHide inside mView and, once the flip ends, swaps it for the frame with
 * id mRestore.
 */
public class CESAnimator
{
    private View mView = null;
    private int mHide = 0;
    private int mRestore = 0;

    public CESAnimator(View v, int hide, int restore)
    {
        mView = v;
        mHide = hide;
        mRestore = restore;
    }

    // Hide the frame that contains the view and restore another frame with a new view
    private void ShowHideFrame(int showFrameID)
    {
        // Both ids must name FrameLayouts under mView. Otherwise this throws inside the animation
        // callback, outside flipOnVertical's catch.
        FrameLayout frame = (FrameLayout)mView.findViewById(mHide);
        frame.setVisibility(View.GONE);
        frame = (FrameLayout)mView.findViewById(mRestore);
        frame.setVisibility(View.VISIBLE);
    }

    // AnimationListener fires up after finishing animation playing
    // Hide the frame that contains the view and restore another frame with a new view
    private void RegisterAnimationListener(final  ObjectAnimator anim)
    {

        Animator.AnimatorListener listener = new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {   }
            @Override
            public void onAnimationEnd(Animator animation)
            {
                View vw = (View)anim.getTarget();
                // following call ShowHideFrame
                ShowHideFrame(vw.getId());
                // Clearing listeners after the first end keeps the swap from running again if this
                // animator is restarted.
                anim.removeAllListeners();
            }
            @Override
            public void onAnimationCancel(Animator animation)
            {   }
            @Override
            public void onAnimationRepeat(Animator animation)
            {   }
        };
        anim.addListener(listener);
    }

    public void flipOnVertical()
    {
        try
        {
            View image = mView.findViewById(mHide);
            // One full turn, 0 to 360 degrees, so the frame ends facing forward before it is
            // hidden.
            ObjectAnimator anim  = ObjectAnimator.ofFloat(image, "rotationY", 0f, 360f);
            RegisterAnimationListener(anim);

            // 300 ms flip; the frame swap happens only when it ends.
            anim.setDuration(300);
            anim.start();
        }
        catch (Exception e)
        {
            Log.d("ces", "flipOnVertical: " + e.getMessage());
        }
    }

}
