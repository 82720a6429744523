/*
 * Loads an image from a URL on a background thread and puts it into an ImageView, using GuiUtils
 * for an animated change. The view and context are held weakly, so nothing is shown once the view
 * is gone. A failed download, a cancelled task or a lost context shows the no_image placeholder
 * instead. The BundleStyle filter redraws the image on a stack of gray rectangles before it is
 * displayed.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.Utilities.GuiUtils;
import com.Allabex.Utilities.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    public enum PostFilter
    {
        None,
        BundleStyle
    }

    /**
     * Starts as the image given to the constructor and is replaced by each downloaded result that
     * is shown.
     */
    Bitmap bitmap;
    private WeakReference<ImageView> imageViewRef;
    private WeakReference<Context> contextRef;
    private PostFilter postFilter = PostFilter.None;

    DownloadImageTask(Bitmap image, ImageView view, Context context){
        bitmap = image;
        imageViewRef = new WeakReference<>(view);
        contextRef = new WeakReference<>(context);
    }

    DownloadImageTask(Bitmap image, ImageView view, PostFilter postFilter, Context context){
        bitmap = image;
        imageViewRef = new WeakReference<>(view);
        contextRef = new WeakReference<>(context);
        this.postFilter = postFilter;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        // Only the first URL is used. Parse and network errors are logged and leave the result
        // null, which displayBitmap turns into the placeholder.
        String urlString = urls[0];

        try
        {
            URL url = new URL(UrlUtils.urlEncodePathIfNeeded(urlString));
            bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
        } catch (MalformedURLException e) {
            Log.e("DownloadImageTask", "Exception parsing thumbnail image url", e);
        } catch (IOException e) {
            Log.e("DownloadImageTask", "Exception loading thumbnail image from network", e);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmapResult) {
        displayBitmap(bitmapResult);
    }

    protected void displayBitmap(Bitmap bitmapResult){

        Context context = contextRef.get();
        ImageView imageView = imageViewRef.get();

        if(imageView == null){
            return;
        }

        if(bitmapResult != null && !isCancelled() && context != null) {

            bitmap = bitmapResult;

            // apply the bundle sticker effect if necessary
            if(postFilter == PostFilter.BundleStyle)
            {
                // Worked example for a 100x100 image: w=h=94. The gray rectangles run
                // (6,0)-(100,94), (4,2)-(98,96), (2,4)-(96,98) and (0,6)-(94,100), each shifted 2
                // left and 2 down. The image is scaled into (1,7)-(93,99), leaving a 1-pixel edge
                // of the last rectangle and the others showing toward the top right.
                int padding = 3;
                // The output has the source's size and config, so the effect shrinks the picture
                // inside the frame rather than enlarging the output.
                Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas copyCanvas = new Canvas();
                copyCanvas.setBitmap(modifiedBitmap);

                Paint paint = new Paint();
                paint.setColor(0xff808080);

                int w = bitmap.getWidth() - padding*2;
                int h = bitmap.getHeight() - padding*2;
                Rect r1 = new Rect(padding*2,0,w + padding*2, h);
                Rect r2 = new Rect(padding*2 - 2,2,w + padding*2 - 2, h + 2);
                Rect r3 = new Rect(padding*2 - 4,4,w + padding*2 - 4, h + 4);
                Rect r4 = new Rect(padding*2 - 6,6,w + padding*2 - 6, h + 6);
                copyCanvas.drawRect(r1, paint);
                copyCanvas.drawRect(r2, paint);
                copyCanvas.drawRect(r3, paint);
                copyCanvas.drawRect(r4, paint);


                Rect bitmapStartRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
                Rect bitmapEndRect = new Rect(padding-2, padding+4, w-1, h+5);
                copyCanvas.drawBitmap(bitmap, bitmapStartRect, bitmapEndRect, null);

                GuiUtils.imageViewAnimatedChange(context, imageView, modifiedBitmap);
            }
            else
            {
                GuiUtils.imageViewAnimatedChange(context, imageView, bitmapResult);
            }

        }
        else
        {
            Drawable placeholder = ContextCompat.getDrawable(AllabexMaps.getAppContext(), R.drawable.no_image);
            imageView.setImageDrawable(placeholder);
        }

    }
}
