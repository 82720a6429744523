/*
 * Hosts ScanQrCodeFragment under an action bar with an up button, and hands permission results and
 * touch events straight to it. The activity result starts as RESULT_CANCELED and is set to it
 * again on up, so only the fragment's own setResult calls change what the caller receives.
 */
package com.Allabex.QrCode;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class ScanQrCodeActivity extends AllabexMapsActionBarActivity
{
	private ScanQrCodeFragment scanFragment = null;

	public ScanQrCodeActivity()
	{
		super(R.layout.scan_qr_code_activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.qr_code_activity_title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		scanFragment = (ScanQrCodeFragment)getFragmentManager().findFragmentById(R.id.scan_qr_code_fragment);

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An interrupted request arrives with empty results and is not forwarded.
		if (grantResults.length > 0)
		{
			scanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Forwards touch events to the fragment's gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Falls back to the default handling when the fragment's gesture detector does not consume
		// the event.
		return scanFragment.onTouchEvent(e) || super.onTouchEvent(e);
	}
}
