package com.Allabex.Utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;

public class GuiUtils {

	private GuiUtils() {

	}

	/**
	 * Posts the specified {@link Runnable} to the current thread's looper.
	 * @param toRun The {@link Runnable} to run.
	 */
	public static void runLater(Runnable toRun) {
		// The Handler binds to the calling thread's Looper, so calling from a thread without one
		// throws.
		Handler h = new Handler();
		h.post(toRun);
	}

	/**
	 * Posts the specified {@link Runnable} to the current thread's looper, delayed by the specified number of milliseconds.
	 * @param toRun The {@link Runnable} to run.
	 * @param delayInMilliseconds The number of milliseconds to delay the running of the {@link Runnable}. 
	 */
	public static void runLater(Runnable toRun, int delayInMilliseconds) {
		Handler h = new Handler();
		h.postDelayed(toRun, delayInMilliseconds);
	}	

	/**
	 * Runs the specified {@link Runnable} once the AllabexMaps application 
	 * has completed launching, checking again every 500 milliseconds until then.
	 * @param toRun The {@link Runnable} to run.
	 */
	public static void runAfterAllabexMapsAppicationIsIntialized(Runnable toRun) {
		// Runs synchronously when startup is already complete. Otherwise it polls every 500 ms on
		// the calling thread's looper with no limit on retries.
		AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();

		if (app != null && app.hasStartupCompleted()) {

			toRun.run();
		} else {

			Handler h = new Handler();

			h.postDelayed(() -> retryRunAfterInitialized(toRun), 500);
		}		
	}


	private static void retryRunAfterInitialized(Runnable toRun) {
		runAfterAllabexMapsAppicationIsIntialized(toRun);
	}

	
	/**
	 * This Method converts a given pixel value to dp using the horizontal DPI from the given context.
	 * 
	 * @param px
	 *            The pixel value to convert
	 * @param context
	 *            The context to use to get the DPI
	 * @return The calculated dp value.
	 */
	public static int pixelsToDp(int px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Uses xdpi rather than density: at xdpi 320 the factor is 2, so 100 px → 50 dp.
		float dp = px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(dp);
	}

	/**
	 * This Method converts a given dp value to pixels using the horizontal DPI from the given context.
	 * 
	 * @param dp
	 *            The dp value to convert
	 * @param context
	 *            The context to use to get the DPI
	 * @return The calculated pixel value.
	 */
	public static int dpToPixels(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At xdpi 480 the factor is 3, so 10 dp → 30 px.
		float px = dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

	/**
	 * Fades out, swaps the bitmap, then fades in. With no context the bitmap is swapped at once,
	 * and a null view is ignored. With a context the view must not be null.
	 */
	public static void imageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
		if (c != null) {
			final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
			final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
			anim_out.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The swap waits for the fade-out to end, so the image never changes partway
					// through the fade.
					v.setImageBitmap(new_image);
					anim_in.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					v.startAnimation(anim_in);
				}
			});
			v.startAnimation(anim_out);
		} else {
			// no context, do change without animation
			if (v != null) {
				v.setImageBitmap(new_image);
			}
		}
	}
}
