/*
 * Runs the QR code scanning screen: it checks for camera permission, builds a camera source whose
 * detector reports only QR codes, and starts the preview on resume. Detections flow from the
 * detector's multi-processor through BarcodeTrackerFactory and BarcodeGraphicTracker, which draw a
 * box on the overlay and call onBarcodeScanSucceeded. That method turns the barcode into the host
 * activity's result and finishes it. startCameraSource must run before onResume can start
 * anything; it runs in onViewCreated when permission is already held, or later from the permission
 * callback.
 */
package com.Allabex.QrCode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.QrCode.camera.CameraSource;
import com.Allabex.QrCode.camera.CameraSourcePreview;
import com.Allabex.QrCode.camera.GraphicOverlay;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.UrlUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ScanQrCodeFragment extends Fragment implements BarcodeGraphicTracker.OnBarcodeScanSuccess
{
    public static final String BARCODE_OBJECT = "BARCODE_OBJECT";
	/**
	 * Intent extra holding a user-facing message that explains why the scan ended with
	 * RESULT_CANCELED.
	 */
	public static final String BARCODE_SCAN_ERROR_MESSAGE = "BARCODE_SCAN_ERROR_MESSAGE";

    private GestureDetector gestureDetector;
	private CameraSource cameraSource;
	private CameraSourcePreview preview;
	private GraphicOverlay<BarcodeGraphic> graphicOverlay;
	private boolean autoFocus = true;
	private boolean useFlash = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.scan_qr_code_fragment, container, false);

		this.setHasOptionsMenu(true);
		return mainView;
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (preview != null)
		{
			preview.release();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (preview != null)
		{
			// Stopping on pause frees the camera while the screen is hidden; onResume restarts it
			// with the same cameraSource.
			preview.stop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 2 is the request code this fragment passes to acquirePermission; other codes are
		// ignored.
		if (requestCode == 2)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startCameraSource(autoFocus, useFlash);
				return;
			}
			else
			{
				// A denied permission ends the scan with an explanatory message rather than
				// leaving an idle preview.
				finishWithError();
			}
		}
	}

	@Override
    public void onResume()
    {
		super.onResume();
		int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AllabexMaps.getAppContext());
		if (rc != ConnectionResult.SUCCESS)
		{
			// Missing or outdated Play services only produce an error dialog; the method still
			// goes on to start the preview.
			GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), rc, 9001).show();
		}
		if (cameraSource != null)
		{
			try
			{
				// cameraSource stays null until startCameraSource has run, so nothing is started
				// here before permission is granted.
				preview.start(cameraSource, graphicOverlay);
			}
			catch (IOException e)
			{
				Log.e("ScanQrCodeFragment", "Unable to start camera source.", e);
				cameraSource.release();
				// Dropping the failed source means later resumes skip the start attempt instead of
				// retrying it.
				cameraSource = null;
			}
		}
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		preview = (CameraSourcePreview)view.findViewById(R.id.camera_preview);
		graphicOverlay = (GraphicOverlay)view.findViewById(R.id.graphic_overlay);
		if (preview == null)
		{
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}

		AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity)getActivity();
		// With permission already held, the source is built at once, ahead of onResume. Otherwise
		// acquirePermission asks the user, and the answer comes back through
		// onRequestPermissionsResult with request code 2.
		if (activity.hasPermission(Manifest.permission.CAMERA))
		{
			startCameraSource(autoFocus, useFlash);
		}
		else
		{
			// Dismissing the permission dialog is handled the same way as denying the permission.
			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					onCameraPermissionCancelled(dialog);
				}
			};

			activity.acquirePermission(Manifest.permission.CAMERA, 2,
				R.string.camera_needed_for_scanner_title, R.string.camera_needed_for_scanner_message, cancelListener);
		}

		gestureDetector = new GestureDetector(getActivity(), new CaptureGestureListener());
	}

	private void onCameraPermissionCancelled(DialogInterface dialog)
	{
		finishWithError();
	}
	
	/**
	 * Creates the camera source with a QR code detector attached.
	 */
	@SuppressLint("InlinedApi")
	private void startCameraSource(boolean autoFocus, boolean useFlash)
	{
		// A barcode detector is created to track barcodes.  An associated multi-processor instance
		// is set to receive the barcode detection results, track the barcodes, and maintain
		// graphics for each barcode on screen.  The factory is used by the multi-processor to
		// create a separate tracker instance for each barcode.

		Context context = AllabexMaps.getAppContext();
        // Limiting formats to QR_CODE keeps the detector from reporting other barcode types.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
		// The multi-processor asks the factory for one tracker per detected barcode, and each
		// tracker reports back to this fragment as its success listener.
		barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

		if (!barcodeDetector.isOperational())
		{
			// The detector's native libraries are not available yet; it becomes operational
			// once they have been downloaded to the device.
			Log.w("ScanQrCodeFragment", "Detector dependencies are not yet available.");

			// Check for low storage.  If there is low storage, the native library will not be
			// downloaded, so detection will not become operational.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver returns the sticky low-storage broadcast when one is
			// active, so a non-null result means storage is currently low.
			boolean hasLowStorage = context.registerReceiver(null, lowstorageFilter) != null;

			if (hasLowStorage)
			{
				Toast.makeText(getActivity(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
				Log.w("ScanQrCodeFragment", getString(R.string.low_storage_error));
			}
		}
		
		// Check which cameras the phone has
		int numCameras = android.hardware.Camera.getNumberOfCameras();
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        boolean hasBackCamera = false;
        boolean hasFrontCamera = false;
        // Checks every camera once, noting whether at least one back-facing and at least one
        // front-facing camera exists.
        for (int i = 0; i < numCameras; i++)
        {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                hasBackCamera = true;
            }
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                hasFrontCamera = true;
            }
        }
        if (numCameras == 0 || (!hasFrontCamera && !hasBackCamera))
        {
			Toast.makeText(getActivity(), R.string.no_camera_found, Toast.LENGTH_SHORT).show();
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
        }
		
		// Builds the camera source, preferring the back camera when there is one.
		CameraSource.Builder builder = new CameraSource.Builder(AllabexMaps.getAppContext(), barcodeDetector)
				.setFacing(hasBackCamera ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f);

		// Continuous auto focus and torch only when requested.
        builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
		// With the defaults (autoFocus true, useFlash false), this gives continuous picture focus
		// and no flash mode; a false flag passes null for that mode.
		builder = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);
		cameraSource = builder.build();
	}

	private void finishWithError()
	{
		// Upon permission cancelled even after asking user to please grant permission to camera
		// then it is time to tell the user that something went wrong.
		Intent intent = new Intent();
		// The same camera-needed message is sent whether the permission was denied or its dialog
		// was cancelled.
		intent.putExtra(ScanQrCodeFragment.BARCODE_SCAN_ERROR_MESSAGE, getActivity().getString(R.string.camera_needed_for_scanner_message));
		getActivity().setResult(Activity.RESULT_CANCELED, intent);
		getActivity().finish();
	}

	@Override
	public void onBarcodeScanSucceeded(Barcode item)
	{
		// BarcodeGraphicTracker forwards only URL barcodes with a parsed url or TEXT barcodes, so
		// one of the two branches below applies to each barcode it sends.
		boolean valueIsUrl = item.valueFormat == Barcode.URL && item.url != null;

		Intent intent = new Intent();
		intent.putExtra(BARCODE_OBJECT, item);
		if (valueIsUrl)
		{
			getActivity().setResult(Activity.RESULT_OK, intent);
		}
		else if (item.valueFormat == Barcode.TEXT)
		{
			// Plain text is treated as a candidate URL, and a scheme is added when needed before
			// it is validated.
			item.rawValue = UrlUtils.appendHttpSchemeIfNeeded(item.rawValue);
			UrlUtils.EValidationResult valResult = UrlUtils.isValidUrl(getActivity(), item.rawValue);
			if (valResult == UrlUtils.EValidationResult.eValidUrl)
			{
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			else
			{
				// The message stays empty for any validation result other than invalid or
				// unsupported.
				String message = "";
				if (valResult == UrlUtils.EValidationResult.eInvalidUrl)
				{
					message = getActivity().getString(R.string.bad_url_message);
				}
				else if (valResult == UrlUtils.EValidationResult.eUnsupportedUrl)
				{
					message = getActivity().getString(R.string.url_not_supported_message);
				}
				intent.putExtra(BARCODE_SCAN_ERROR_MESSAGE, message);
				getActivity().setResult(Activity.RESULT_CANCELED, intent);
			}
		}
		// The activity finishes after every call, so the first barcode that qualifies ends the
		// screen.
		getActivity().finish();
	}

	/**
	 * Listens for single taps to let the user cancel the QR code scan.
	 */
	private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			float x = e.getRawX();
			float y = e.getRawY();

			BarcodeGraphic graphic = graphicOverlay.getFirstGraphic();

			Barcode barcode = null;
			if (graphic != null)
			{
				barcode = graphic.getBarcode();
				if (barcode != null)
				{
					// A tap on a tracked barcode returns it with RESULT_CANCELED and ends the scan
					// without the URL checks of onBarcodeScanSucceeded.
					Intent intent = new Intent();
					intent.putExtra(BARCODE_OBJECT, barcode);
					getActivity().setResult(Activity.RESULT_CANCELED, intent);
					getActivity().finish();
				}
			}
			// Consumes the tap only when a barcode was returned; otherwise the default listener
			// decides.
			return barcode != null || super.onSingleTapConfirmed(e);
		}
	}

	public boolean onTouchEvent(MotionEvent e)
	{
		// Called from ScanQrCodeActivity.onTouchEvent; a true result skips the activity's own
		// touch handling.
		return gestureDetector.onTouchEvent(e);
	}
}
