package com.Allabex.Licensing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;

/**
 * Static helpers shared by the upgrade fragments. Purchase clicks send signed-out users to sign-in
 * instead of buying.
 */
public class UpgradeFragmentBehaviour
{

	/* ------------------------------------------
	 * static method(s)
	 * ------------------------------------------
	 */


	/* -- (static) -- */

	public static String getProPrice( LicensingPurchaseManager inventory)
	{
		return inventory.getLocalizedPriceForSku("com.allabex.pro.oneyear");
	}
	public static String getUnlockPrice(LicensingPurchaseManager inventory)
	{
		return inventory.getLocalizedPriceForSku("com.allabex.plus.oneyear");
	}
	/**
	 * Shows the formatted price on the price label and on the purchase button.
	 * @param price localized product price, or null if it is not available
	 * @return the price text that was produced
	 */
	public static String updatePurchaseButton(String price, TextView priceLabel, Button button, Context context)
	{
		// If priceLabel is null the button gets the raw price. For example, "4.99" is shown
		// unformatted instead of "$4.99" from a "$%s" format.
		String output = price;
		String formattedPrice;
		final String priceFormat = context.getString(R.string.price_format);
		final String notAvailableText = context.getString(R.string.not_available_untranslated);
		// On a null price only the label gets the n/a text. The button text and enabled state are
		// left unchanged.
		if (price == null)
		{
			//display n/a
			output = String.format(priceFormat, notAvailableText);

			//display price label
			if(priceLabel != null)
			{
				priceLabel.setText(output);
			}
		}
		else
		{	//display price label
			formattedPrice = String.format(priceFormat, price);

			if(priceLabel != null)
			{
				priceLabel.setText(formattedPrice);
				output = formattedPrice;
			}

			//display price on upgrade button
			if(button != null)
			{
				button.setText(output);
				button.setEnabled(true);
			}
		}
		return output;
	}

	public static void onPurchaseProClicked(UpgradeActivity parent)
	{
		MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();
		// A null map store is handled the same as signed out. 1001 matches the sign-in request
		// code in UpgradeFragment.
		if (mapStore == null || !mapStore.IsAuthenticated())
		{
			Intent signInIntent = new Intent(parent, AccountActivity.class);
			signInIntent.putExtra("LOG_IN_USER", true);

			parent.startActivityForResult(signInIntent, 1001);
		}
		else
		{
			//start purchase for Pro
			if(parent.purchaseManager.isReady())
			{
				// Set before the purchase starts so the activity can tell which product was
				// bought. Nothing happens while the purchase manager is not ready.
				parent.isPlusUpgrade = false;
				parent.showPurchaseError(parent.purchaseManager.purchasePro());
			}
		}
	}

	public static void onPurchaseUnlockClicked(UpgradeActivity parent)
	{
		MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();
		if (mapStore == null || !mapStore.IsAuthenticated())
		{
			Intent signInIntent = new Intent(parent, AccountActivity.class);
			signInIntent.putExtra("LOG_IN_USER", true);

			parent.startActivityForResult(signInIntent, 1001);
		}
		else
		{
			//start purchase for Unlock
			if(parent.purchaseManager.isReady())
			{
				// Same flow as Pro, but marks the purchase as Plus.
				parent.isPlusUpgrade = true;
				Log.i("UpgradeActivity", "doUnlockPurchase: ");
				parent.showPurchaseError(parent.purchaseManager.purchasePlus());
			}
		}
	}
}
