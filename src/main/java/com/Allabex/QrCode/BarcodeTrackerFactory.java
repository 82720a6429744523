package com.Allabex.QrCode;

import com.Allabex.QrCode.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each
 * barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
{
	private GraphicOverlay<BarcodeGraphic> overlay;
	private BarcodeGraphicTracker.OnBarcodeScanSuccess listener = null;

	BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, BarcodeGraphicTracker.OnBarcodeScanSuccess listener)
	{
		overlay = barcodeGraphicOverlay;
		this.listener = listener;
	}

	/**
	 * Each newly detected barcode gets its own graphic and tracker. All of them share the one
	 * overlay and listener.
	 */
	@Override
	public Tracker<Barcode> create(Barcode barcode)
	{
		BarcodeGraphic graphic = new BarcodeGraphic(overlay);
		return new BarcodeGraphicTracker(overlay, graphic, listener);
	}
}
