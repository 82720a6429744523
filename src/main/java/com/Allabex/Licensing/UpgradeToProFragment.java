/*
 * Turns the base upgrade screen into the Pro offer. The renew message depends on the active
 * license: PLUS gets the prorated upgrade text, PRO gets the renew text, and anything else or no
 * active license hides it. The shared price label and upgrade button show the Pro price, and the
 * button starts the Pro purchase. updateButtons is overridden so every onResume that reaches it
 * also refreshes the free-trial button. The have-subscription link opens LicenseEntryActivity and
 * closes the host.
 */
package com.Allabex.Licensing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.R;

public class UpgradeToProFragment extends UpgradeFragment
{
	/**
	 * Also used by UpgradeHomeFragment, so the activity receives free-trial form results under one
	 * code.
	 */
	public static final int FREE_TRIAL_FORM_REQUEST_CODE = 1004;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		//title
		titleLabel.setText(R.string.upgrade_to_pro);
		
		//message
		String message = getString(R.string.pro_long_desc);
		messageLabel.setText(message);

		//renew message
		if (!LicensingManager.isLicensed() || LicensingUtils.isLicenseExpired())
		{
			renewMessage.setVisibility(View.GONE);
		}
		else
		{	//display appropriate renewal of PRO message:
			// Only reached with an active, unexpired license.
			switch (LicensingManager.licensing().license())
			{
				case PLUS:
					//display upgrade from PLUS message:
					renewMessage.setText(getString(R.string.upgrade_to_pro_prorated_message));
					break;

				case PRO:
					//display renew of PRO message:
					renewMessage.setText(getString(R.string.renew_pro_message));
					break;

				default:
					//hide for any other license
					renewMessage.setVisibility(View.GONE);
					break;
			}
		}
		
		UpgradeActivity activity = ((UpgradeActivity)getActivity());
		// Only the Pro price is shown here; the unlock price is ignored.
		updatePurchaseButtons(activity.mProPrice, activity.mUnlockPrice);

		//upgrade button
		upgradeButton.setOnClickListener((view) -> { this.onProPurchaseClicked(view); });

		//free trial button:
		this.updateFreeTrialButton();

		//subscription link
		TextView haveSubscriptionLink = rootView.findViewById(R.id.have_subscription_link);
		haveSubscriptionLink.setOnClickListener((view) -> { this.onHaveSubscriptionClicked(view); });

		return rootView;
	}

	private void onProPurchaseClicked(View view)
	{
		UpgradeFragmentBehaviour.onPurchaseProClicked((UpgradeActivity)getActivity());
	}

	private void onHaveSubscriptionClicked(View view)
	{
		Intent licenseEntryIntent = new Intent(getActivity(), LicenseEntryActivity.class);
		getActivity().startActivity(licenseEntryIntent);
		// Finishing the host removes the upgrade screen from the back stack, so Back from license
		// entry does not return to it.
		getActivity().finish();
	}

	private void updateFreeTrialButton()
	{
		//only authenticated users may start a free trial
		boolean hasUsedFreeTrial = LicensingManager.licensing().hasUsedFreeTrial();
		// Signed out, nothing here changes; the trial label and button keep their current
		// visibility.
		if(this.isAuthenticated())
		{
			signInForTrialLabel.setVisibility(View.GONE);

			//show free trial if the user has not used it yet
			if(!hasUsedFreeTrial)
			{
				freeTrialButton.setVisibility(View.VISIBLE);
				// The listener is attached only when the button is shown to a signed-in user with
				// the trial still available.
				freeTrialButton.setOnClickListener((view) -> { this.onFreeTrialClicked(view); });
			}
			else
			{
				freeTrialButton.setVisibility(View.GONE);
			}
		}
	}

	private void onFreeTrialClicked(View view)
	{
		Intent intent = new Intent(getActivity(), FreeTrialFormActivity.class);
		getActivity().startActivityForResult(intent, FREE_TRIAL_FORM_REQUEST_CODE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void updatePurchaseButtons(String proPrice, String unlockPrice)
	{
		if(priceLabel != null && upgradeButton != null)
		{
			// A null price shows the not-available text and leaves the button disabled, as set by
			// the base onCreateView.
			UpgradeFragmentBehaviour.updatePurchaseButton(proPrice, priceLabel, upgradeButton, getActivity());
		}
		if (proPrice != null && !proPrice.isEmpty())
		{
			upgradeButton.setEnabled(true);
		}
	}

	@Override
	protected final void updateButtons()
	{
		// The base method sets the sign-in and upgrade buttons; the trial button is then refreshed
		// for the current sign-in state. final stops subclasses from dropping this refresh.
		super.updateButtons();

		this.updateFreeTrialButton();
	}
}
