package com.Allabex.QrCode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.Allabex.AllabexMaps;
import com.Allabex.QrCode.camera.GraphicOverlay;
import com.Allabex.R;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic instance for rendering a barcode's bounding box within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic
{
    private int id;
    private Paint paint = new Paint();
    /**
     * Volatile, because the tracker sets this while draw reads it, possibly on another thread.
     */
    volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay)
    {
        super(overlay);

        paint.setColor(ContextCompat.getColor(AllabexMaps.getAppContext(), R.color.AllabexMapsAccentTransparent));
        paint.setStyle(Paint.Style.STROKE);
        // Stroke only, so the code stays visible inside the box.
        paint.setStrokeWidth(10.0f);
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Barcode getBarcode()
    {
        return barcode;
    }

    /**
     * Draws the barcode's bounding box on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas)
    {
        // Read the field once so the null check and the drawing use the same object even if the
        // tracker replaces it meanwhile.
        Barcode barcode = this.barcode;
        if (barcode == null)
        {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge goes through translateX or translateY so the box is drawn in overlay
        // coordinates.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);
    }
}
