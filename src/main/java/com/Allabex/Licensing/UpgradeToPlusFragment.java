/*
 * Turns the base upgrade screen into the Plus (unlimited map import) offer. It sets the title and
 * message, and shows a renew message only for an active Plus license. It closes the host for
 * active licenses above Plus other than the Pro free trial. The upgrade button starts the unlock
 * purchase and shows the unlock price; the free-trial button, trial label and subscription link
 * are hidden.
 */
package com.Allabex.Licensing;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.Licensing.Generated.License;
import com.Allabex.R;

public class UpgradeToPlusFragment extends UpgradeFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base call must come first because it binds every view field used below.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		//title
		titleLabel.setText(R.string.unlock_map_import_limit);

		//hide "sign-in to start free trial" dialog
		signInForTrialLabel.setVisibility(View.GONE);
		
		//message
		String message = getString(R.string.unlimited_import_long_desc);
		messageLabel.setText(message);
		
		//renew message
		if (!LicensingManager.isLicensed() || LicensingUtils.isLicenseExpired())
		{
			renewMessage.setVisibility(View.GONE);
		}
		else if (LicensingManager.licensing().license() == License.PLUS)
		{
			String renewText = getString(R.string.renew_plus_message);
			renewMessage.setText(renewText);
		}
		else 
		{
			renewMessage.setVisibility(View.GONE);

			// Any other active license, such as PRO, closes the hosting activity; a Pro free trial
			// keeps the screen open.
			if (LicensingManager.licensing().license() != License.PRO_FREE_TRIAL)
			{
				Log.e("UpgradeToPlusFragment", "onCreateView: attempted to show upgrade to plus fragment while using a subscription of higher value");
				getActivity().finish();
			}
		}

		//upgrade button
		upgradeButton.setEnabled(false); //enabled again once a price is shown
		// The base class sets no listener on this button, so this is its only click action.
		upgradeButton.setOnClickListener((view) -> { this.onUnlockPurchaseClicked(view); });
		
		UpgradeActivity activity = ((UpgradeActivity)getActivity());

		// Only the unlock price is passed on to the shared price label and upgrade button.
		this.updatePurchaseButtons(activity.mProPrice, activity.mUnlockPrice);

		//free trial button is not offered here
		freeTrialButton.setVisibility(View.GONE);

		//subscription link
		TextView haveSubscriptionLink = rootView.findViewById(R.id.have_subscription_link);
		haveSubscriptionLink.setVisibility(View.GONE);
		
		return rootView;
	}

	private void onUnlockPurchaseClicked(View view)
	{
		UpgradeFragmentBehaviour.onPurchaseUnlockClicked((UpgradeActivity)getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void updatePurchaseButtons(String proPrice, String unlockPrice)
	{
		// update the pricing information, if it is available
		if (priceLabel != null && upgradeButton != null)
		{
			// The null checks make this a no-op before onCreateView has bound the views.
			UpgradeFragmentBehaviour.updatePurchaseButton(unlockPrice, priceLabel, upgradeButton, getActivity());
		}
	}
}
