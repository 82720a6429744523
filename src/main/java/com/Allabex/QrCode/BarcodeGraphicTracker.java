package com.Allabex.QrCode;

import com.Allabex.QrCode.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a graphical representation
 * to an overlay, update the graphics as the item changes, and remove the graphics when the item
 * goes away.
 */
class BarcodeGraphicTracker extends Tracker<Barcode>
{
	/**
	 * The graphic is added on every update and removed on onMissing and onDone, so the box follows
	 * the barcode in and out of view.
	 */
	private GraphicOverlay<BarcodeGraphic> overlay;
	private BarcodeGraphic graphic;
	private OnBarcodeScanSuccess listener = null;

	public interface OnBarcodeScanSuccess
	{
		public void onBarcodeScanSucceeded(Barcode barcode);
	}

	BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, OnBarcodeScanSuccess listener)
	{
		this.overlay = overlay;
		this.graphic = graphic;
		this.listener = listener;
	}

	/**
	 * Start tracking the detected item instance within the item overlay.
	 */
	@Override
	public void onNewItem(int id, Barcode item)
	{
		graphic.setId(id);
	}

	/**
	 * Update the position/characteristics of the item within the overlay.
	 */
	@Override
	public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item)
	{
		// Re-adding here brings the graphic back after onMissing removed it.
		overlay.add(graphic);
		graphic.barcode = item;
		graphic.postInvalidate();

		if (listener != null && item != null)
		{
			// URL barcodes need a parsed url. Any TEXT barcode passes and is left for the listener
			// to validate. The listener is called on every qualifying update, so it may fire more
			// than once for one barcode.
			boolean valueIsUrl = (item.valueFormat == Barcode.URL && item.url != null) || item.valueFormat == Barcode.TEXT;
			if (valueIsUrl)
			{
				listener.onBarcodeScanSucceeded(item);
			}
		}
	}

	/**
	 * Hide the graphic when the corresponding object was not detected.  This can happen for
	 * intermediate frames temporarily, for example if the object was momentarily blocked from
	 * view.
	 */
	@Override
	public void onMissing(Detector.Detections<Barcode> detectionResults)
	{
		overlay.remove(graphic);
	}

	/**
	 * Called when the item is assumed to be gone for good. Remove the graphic annotation from
	 * the overlay.
	 */
	@Override
	public void onDone()
	{
		overlay.remove(graphic);
	}
}
