/*
 * Base screen for a single upgrade offer, which subclasses specialise with their own title,
 * message and purchase handling. onCreate loads the localized price strings into static fields,
 * and onCreateView binds the shared layout. It also wires the sign-in and register buttons to
 * AccountActivity, and leaves the upgrade button disabled until a price is shown. Each onResume
 * then picks what to show: the contact-sysadmin label for a REGISTERED license, otherwise
 * updateButtons, which switches on map store authentication.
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
import com.Allabex.Licensing.Generated.LicenseType;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;

public class UpgradeFragment extends Fragment
{
	/*
	 * variable(s)
	 * ------------------------------------------
	 */

	/* -- (static) -- */
	protected static String priceFormat = "%s"; //localized price format (i.e. $%s, %s$, %s CAD, ...)
	/**
	 * Both strings are static, so each onCreate of any instance overwrites the value every
	 * instance sees; the literal defaults only apply before the first onCreate.
	 */
	protected static String notAvailableText = "n/a"; //localized "not available" string to fill in price area if retrieval fails
	protected boolean purchasePending = false;

	/* -- (visual elements) -- */
	protected TextView titleLabel;
	protected TextView messageLabel;
	protected TextView priceLabel;
	protected TextView signInForTrialLabel;
	protected TextView contactSysadminLabel;
	protected TextView renewMessage;
	protected RelativeLayout signInLayout;
	protected Button signInButton;
	protected Button registerButton;
	protected Button upgradeButton;
	protected Button freeTrialButton;
	
	/* ------------------------------------------
	 * overrides (override method(s))
	 * ------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//set the proper formatting
		priceFormat = getString(R.string.price_format);
		notAvailableText = getString(R.string.not_available_untranslated);
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; passing true would attach it twice.
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.upgrade_fragment, container, false);

		//get UI elements
		titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		messageLabel = (TextView)rootView.findViewById(R.id.message_label);
		priceLabel = (TextView)rootView.findViewById(R.id.price_label);
		signInForTrialLabel = (TextView)rootView.findViewById(R.id.sign_in_for_trial_label);
		contactSysadminLabel = (TextView)rootView.findViewById(R.id.contact_sysadmin_label);
		renewMessage = (TextView)rootView.findViewById(R.id.renew_message);
		signInLayout = (RelativeLayout)rootView.findViewById(R.id.sign_in_layout);
		signInButton = (Button)rootView.findViewById(R.id.sign_in_button);
		registerButton = (Button)rootView.findViewById(R.id.register_button);
		upgradeButton = (Button)rootView.findViewById(R.id.upgrade_button);
		freeTrialButton = (Button)rootView.findViewById(R.id.free_trial_button);

		//set up event listeners for buttons
		signInButton.setOnClickListener((view) -> { this.onSignInClicked(view); });
		registerButton.setOnClickListener((view) -> { this.onRegisterClicked(view); });

		// Only re-enabled when UpgradeFragmentBehaviour.updatePurchaseButton receives a non-null
		// price, so the button cannot start a purchase before a price is known.
		upgradeButton.setEnabled(false);
		
		return rootView;
	}

	private void onSignInClicked(View view) {
		Intent signInIntent = new Intent(getActivity(), AccountActivity.class);
		signInIntent.putExtra("LOG_IN_USER", true);

		// Started on the hosting activity rather than the fragment, so the result arrives in the
		// activity's onActivityResult under request code 1001, the same sign-in code the purchase
		// handlers in UpgradeFragmentBehaviour use.
		getActivity().startActivityForResult(signInIntent, 1001);
	}

	private void onRegisterClicked(View view) {
		Intent signInIntent = new Intent(getActivity(), AccountActivity.class);
		signInIntent.putExtra("REGISTER_USER", true);

		// Registration uses its own request code 1002 so the activity can tell it apart from
		// sign-in.
		getActivity().startActivityForResult(signInIntent, 1002);
	}

	@Override
	public void onResume()
	{
		// Runs again each time the fragment becomes visible, for example after returning from
		// AccountActivity, so the visibility below follows the latest license and sign-in state.
		super.onResume();
		
		//display contact sys-admin layout if user is registered:
		if(LicensingManager.licensing().licenseType() == LicenseType.REGISTERED)
		{
			//hide all buttons, everything:
			signInButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.GONE);
			freeTrialButton.setVisibility(View.GONE);
			signInForTrialLabel.setVisibility(View.GONE);

			//show "contact sys-admin" layout
			contactSysadminLabel.setVisibility(View.VISIBLE);
		}
		else // have not purchased
		{
			updateButtons(); //may change visibility of layouts based on user authentication status
		}
	}

	/**
	 * @return true if the user is authenticated with the map store
	 */
	protected static boolean isAuthenticated()
	{
		// Stays false when no map store interface exists, which sends updateButtons down the
		// signed-out branch.
		boolean authenticated = false;

		MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();
		if(mapStore != null)
		{
			authenticated = mapStore.IsAuthenticated();
		}

		return authenticated;
	}

	protected void updateButtons()
	{
		// Hidden first so the contact label from an earlier REGISTERED state does not stay on
		// screen. In the signed-out branch the trial label and free-trial button are left
		// untouched, so subclasses decide them.
		contactSysadminLabel.setVisibility(View.GONE);

		if (isAuthenticated())
		{
			signInButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.VISIBLE);
			signInForTrialLabel.setVisibility(View.GONE);
		}
		else
		{
			signInButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);
			upgradeButton.setVisibility(View.GONE);
		}
	}
}
