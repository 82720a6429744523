/*
 * Landing screen that offers both the Pro and the Plus (unlock) products side by side. Prices
 * reach it two ways: onCreateView reads those already cached on UpgradeActivity, and OnPricesReady
 * receives later ones, so either arrival order fills the labels. Learn-more buttons and labels ask
 * the activity to show the matching detail fragment. Upgrade buttons go through
 * UpgradeFragmentBehaviour, which sends signed-out users to sign-in first. onResume sets
 * visibility from the license type and map store authentication.
 */
package com.Allabex.Licensing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.LicenseType;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;

public class UpgradeHomeFragment extends Fragment implements UpgradeActivity.OnPricesReadyListener
{

	/* ------------------------------------------
	 * variable(s)
	 * ------------------------------------------
	 */

	protected TextView proPriceLabel;
	protected TextView unlockPriceLabel;

	protected TextView proLearnMoreLabel;
	protected TextView learnMoreLabel;

	protected Button proLearnMoreButton;
	protected Button learnMoreButton;

	protected Button proUpgradeButton;
	protected Button upgradeButton;

	protected Button proFreeTrialButton;

	protected RelativeLayout proLayout;

	/* ------------------------------------------
	 * overrides (override method(s))
	 * ------------------------------------------
	 */

	/**
	 * Updates the purchase buttons once the prices are known.
	 */
	@Override
	public void OnPricesReady(String proPrice, String unlockPrice)
	{
		// May arrive before onCreateView has bound the views; updatePurchaseButtons then does
		// nothing, and onCreateView picks the prices up from the activity instead.
		updatePurchaseButtons(proPrice, unlockPrice);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container.
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.upgrade_home_fragment, container, false);

		// Getting references to gui elements
		//LearnMore:
		proLearnMoreButton = rootView.findViewById(R.id.pro_learn_more_button);
		learnMoreButton = rootView.findViewById(R.id.learn_more_button);

		//LearnMore labels:
		proLearnMoreLabel = rootView.findViewById(R.id.pro_learn_more_label);
		learnMoreLabel = rootView.findViewById(R.id.learn_more_label);

		//Listeners for LearnMore:
		proLearnMoreButton.setOnClickListener((view) -> { this.onProLearnMoreClicked(view); });
		// The button and its label lead to the same Pro detail screen; onResume decides which of
		// the two is visible.
		proLearnMoreLabel.setOnClickListener((view) -> { this.onProLearnMoreLabelClicked(view); });

		learnMoreButton.setOnClickListener((view) -> { this.onLearnMoreClicked(view); });
		learnMoreLabel.setOnClickListener((view) -> { this.onLearnMoreLabelClicked(view); });

		//Upgrade buttons:
		proUpgradeButton = rootView.findViewById(R.id.pro_upgrade_button);
		proUpgradeButton.setOnClickListener((view) -> { this.onProUpgradeClicked(view); });

		upgradeButton = rootView.findViewById(R.id.upgrade_button);
		upgradeButton.setOnClickListener((view) -> { this.onUnlockUpgradeClicked(view); });

		//Free trial:
		proFreeTrialButton = rootView.findViewById(R.id.pro_free_trial_button);
		proFreeTrialButton.setOnClickListener(view -> { this.onProFreeTrialClicked(view); });

		//Layouts:
		proLayout = rootView.findViewById(R.id.pro_layout);
		// Kept local because it is only needed for the Pro check below.
		RelativeLayout unlockLayout = rootView.findViewById(R.id.unlock_layout);

		//price labels:
		proPriceLabel = rootView.findViewById(R.id.pro_price_label);
		unlockPriceLabel = rootView.findViewById(R.id.unlock_price_label);

		// The cast requires the host to be UpgradeActivity; any other host throws
		// ClassCastException here.
		UpgradeActivity activity = ((UpgradeActivity)getActivity());

		// Either price may still be null here; a null price shows the not-available text on the
		// label and leaves that button's text and enabled state unchanged.
		updatePurchaseButtons(activity.mProPrice, activity.mUnlockPrice);

		//update layout for Pro users:
		if(LicensingManager.isLicensed() &&
			LicensingManager.licensing().license() == License.PRO &&
			!LicensingUtils.isLicenseExpired()) //license is not expired
		{
			// Only an active, unexpired Pro license hides the Plus offer; an expired Pro license
			// still sees both products.
			unlockLayout.setVisibility(View.GONE);
		}
		return rootView;
	}

	private void onProLearnMoreClicked(View view) {
		UpgradeActivity activity = (UpgradeActivity)getActivity();

		// getActivity returns null once the fragment is detached, so the click is ignored instead
		// of throwing.
		if(activity != null) activity.showProFragment();
	}

	private void onProLearnMoreLabelClicked(View view) {
		UpgradeActivity activity = (UpgradeActivity)getActivity();

		if(activity != null) activity.showProFragment();
	}

	private void onLearnMoreClicked(View view) {
		UpgradeActivity activity = (UpgradeActivity)getActivity();

		if(activity != null) activity.showPlusFragment();
	}

	private void onLearnMoreLabelClicked(View view) {
		UpgradeActivity activity = (UpgradeActivity)getActivity();

		if(activity != null) activity.showPlusFragment();
	}

	private void onProUpgradeClicked(View view) {
		UpgradeFragmentBehaviour.onPurchaseProClicked((UpgradeActivity)getActivity());
	}

	private void onUnlockUpgradeClicked(View view) {
		UpgradeFragmentBehaviour.onPurchaseUnlockClicked((UpgradeActivity)getActivity());
	}

	private void onProFreeTrialClicked(View view) {
		Intent intent = new Intent(getActivity(), FreeTrialFormActivity.class);
		// Shares UpgradeToProFragment's request code so the activity handles the free-trial form
		// result the same way from either screen.
		getActivity().startActivityForResult(intent, UpgradeToProFragment.FREE_TRIAL_FORM_REQUEST_CODE);
	}

	/**
	 * Each product is updated only when both of its views are bound; before onCreateView both
	 * checks fail and the call changes nothing.
	 */
	public void updatePurchaseButtons(String proPrice, String unlockPrice)
	{
		//Plus:
		if (unlockPriceLabel != null && upgradeButton != null)
		{
			UpgradeFragmentBehaviour.updatePurchaseButton(unlockPrice, unlockPriceLabel, upgradeButton, getActivity());
		}

		//Pro:
		if(proPriceLabel != null && proUpgradeButton != null)
		{
			UpgradeFragmentBehaviour.updatePurchaseButton(proPrice, proPriceLabel, proUpgradeButton, getActivity());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Update the buttons:
		// If the user is registered, hide all buttons:
		if(LicensingManager.licensing().licenseType() == LicenseType.REGISTERED)
		{
			// For a REGISTERED license only the buttons are hidden; the learn-more labels keep
			// whatever visibility they had.
			proLearnMoreButton.setVisibility(View.GONE);
			proUpgradeButton.setVisibility(View.GONE);
			proFreeTrialButton.setVisibility(View.GONE);

			learnMoreButton.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.GONE);
		}
		// Otherwise, check if we are authenticated:
		else if(isAuthenticated())
		{
			//HIDE the buttons, SHOW the labels:
			proLearnMoreButton.setVisibility(View.GONE);
			proLearnMoreLabel.setVisibility(View.VISIBLE);
			proUpgradeButton.setVisibility(View.VISIBLE);
			proFreeTrialButton.setVisibility(View.GONE);

			learnMoreButton.setVisibility(View.GONE);
			learnMoreLabel.setVisibility(View.VISIBLE);
			upgradeButton.setVisibility(View.VISIBLE);

			// Read once per resume; the trial button appears only for a signed-in user who has not
			// used the trial.
			boolean hasUsedFreeTrial = LicensingManager.licensing().hasUsedFreeTrial();
			if(isAuthenticated())
			{
				// Show free trial if the user has not used it:
				if(!hasUsedFreeTrial)
				{
					proFreeTrialButton.setVisibility(View.VISIBLE);
				}
				else  // It is used
				{
					proFreeTrialButton.setVisibility(View.GONE);
				}
			}
		}
		// If we are not authenticated:
		else
		{
			//SHOW the buttons, HIDE the labels:
			proLearnMoreButton.setVisibility(View.VISIBLE);
			// Signed out, the learn-more buttons replace the labels and the upgrade buttons are
			// hidden, so no purchase can start from here. The free-trial button keeps its previous
			// visibility.
			proLearnMoreLabel.setVisibility(View.GONE);
			proUpgradeButton.setVisibility(View.GONE);

			learnMoreButton.setVisibility(View.VISIBLE);
			learnMoreLabel.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.GONE);
		}
	}

	/* ------------------------------------------
	* private/protected method(s)
	* ------------------------------------------
	 */

	/**
	 * @return true if the user is authenticated with the map store
	 */
	private static boolean isAuthenticated()
	{
		// Same check as UpgradeFragment.isAuthenticated, repeated here because this class does not
		// extend UpgradeFragment; false when no map store interface exists.
		boolean authenticated = false;

		MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();
		if(mapStore != null)
		{
			authenticated = mapStore.IsAuthenticated();
		}

		return authenticated;
	}
}
