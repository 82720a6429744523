package com.Allabex.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.OvershootInterpolator;

import com.github.clans.fab.FloatingActionMenu;

/*
 * Floating Action menu customization using an Animator Set Sequence, animates
* FAB icon change by scaling the current icon down to a fifth of its size,
* then changing the image resource and scaling it up to normal so it looks
 * like the current icon transformed into the alternate icon.
*
*/
public class AllabexFloatingActionMenu extends FloatingActionMenu {

    private AnimatorSet closeIconAnimatorSet = null;
    private AnimatorSet openIconAnimatorSet = null;

    /*
    * Default constructors
     */
    public AllabexFloatingActionMenu(Context context) {
        this(context, null);
    }

    public AllabexFloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllabexFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Close the FAB menu
     */
    @Override
    public void close(boolean animate) {
        // Installed before super.close runs, so the close animation shows the closed-state icon.
        // When setOpenCloseIcons was never called the set is null and the menu's existing toggle
        // set stays.
        if ( closeIconAnimatorSet != null ) {
            setIconToggleAnimatorSet(closeIconAnimatorSet);
        }
        super.close(animate);
    }

    /**
     * Open the FAB menu
     */
    @Override
    public void open(boolean animate) {
        // Installed before super.open runs, so the open animation shows the opened-state icon;
        // null leaves the existing toggle set in place.
        if ( openIconAnimatorSet != null ) {
            setIconToggleAnimatorSet(openIconAnimatorSet);
        }
        super.open(animate);
    }

    /**
     * Sets the open and close icons for the FAB button.
     *
     * @param openIconResId The resource identifier for opened state icon.
     * @param closeIconResId The resource identifier for the closed state icon.
     */
    public void setOpenCloseIcons(int openIconResId, int closeIconResId){
        // Both sets are built at once and bound to the current menu icon view; calling again
        // replaces both.
        openIconAnimatorSet = createIconToggleAnimatorSet(openIconResId);
        closeIconAnimatorSet = createIconToggleAnimatorSet(closeIconResId);
    }

    /**
     * Creates an AnimatorSet for the FAB menu icon animation when the state changes.
     * First it scales the existing icon down to a fifth of its width and height.
     * Then it changes the image resource and scales the icon back up so it
     * looks like the existing icon transformed into the next icon.
     * @param iconResId gives desired image resource
     * @return the icon toggle animation
     */
    private AnimatorSet createIconToggleAnimatorSet(final int iconResId) {
        AnimatorSet set = new AnimatorSet();

        // All four animators target the same icon view. Collapse goes 1 to 0.2 and expand goes 0.2
        // back to 1, so every run ends at full size.
        ObjectAnimator collapseX = ObjectAnimator.ofFloat(getMenuIconView(), "scaleX", 1f, 0.2f);
        ObjectAnimator collapseY = ObjectAnimator.ofFloat(getMenuIconView(), "scaleY", 1f, 0.2f);
        ObjectAnimator expandX = ObjectAnimator.ofFloat(getMenuIconView(), "scaleX", 0.2f, 1f);
        ObjectAnimator expandY = ObjectAnimator.ofFloat(getMenuIconView(), "scaleY", 0.2f, 1f);

        // Collapse takes 50 ms and expand 150 ms, so one toggle lasts about 200 ms.
        collapseX.setDuration(50);
        collapseY.setDuration(50);

        expandX.setDuration(150);
        expandY.setDuration(150);

        // The image is swapped when expansion starts, which is when collapse has ended and the
        // icon is at a fifth of its size. Only expandX carries the listener, so the resource is
        // set once per run.
        expandX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                getMenuIconView().setImageResource(iconResId);
            }
        });

        // Collapse X and Y together, then expand X and Y together once the collapse is done.
        set.play(collapseX).with(collapseY);
        // Chained after collapseX alone; collapseY has the same duration, so both finish together.
        set.play(expandX).with(expandY).after(collapseX);

        // Applied to every child animator, so each scale passes its end value and then settles
        // back onto it.
        set.setInterpolator(new OvershootInterpolator(2.0f));

        return set;
    }

}
