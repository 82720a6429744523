/*
 * Hosts the map store account screens in one fragment container. At start it picks login,
 * registration or the account page from the authentication state and the intent extras. Fragment
 * callbacks drive the flow: each screen is added with replace plus a back stack entry, and a
 * boolean per screen stops that screen being added again while it is marked as shown. Each pop
 * clears one of those flags, and logout, password change and email change pop before showing the
 * next screen. When started for a login or registration result, the activity finishes with
 * RESULT_OK once that step completes.
 */
package com.Allabex.NativeMapStore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class AccountActivity extends AllabexMapsActionBarActivity implements AccountLoginFragment.LoginEventListener,
        ChangeEmailFragment.ChangeEmailEventListener,
        ChangePasswordFragment.ChangePasswordEventListener,
        MyAccountFragment.MyAccountEventListener,
        RegistrationFragment.RegistrationEventListener,
	ResetPasswordFragment.OnPasswordResetListener {

    public static final int SIGN_IN_REQUEST_CODE = 1001;
    public static final int REGISTER_REQUEST_CODE = 1002;
	public static final String USAGE_CATEGORY = "MapStore Account Activity";
    /**
     * Boolean intent extras read only in onCreate: REGISTER_USER takes precedence over
     * LOG_IN_USER, which takes precedence over IS_LOGIN_AGAIN.
     */
    public static final String REGISTER_USER = "REGISTER_USER";

	public static final String LOG_IN_USER = "LOG_IN_USER";

	public static final String IS_LOGIN_AGAIN = "IS_LOGIN_AGAIN";

	/**
	 * One flag per screen. Each is set when its screen is added and cleared by clearFragmentFlags,
	 * and it guards against adding that screen again.
	 */
	private boolean resetPasswordShown = false;
	private boolean registrationShown = false;
	private boolean myAccountShown = false;
	private boolean loginShown = false;
	private boolean changePasswordShown = false;
	private boolean changeEmailShown = false;
	/**
	 * When set, login or registration ends the activity with RESULT_OK instead of moving on to the
	 * account page.
	 */
	private boolean finishWithResult = false;
	/**
	 * When set, a completed login goes back instead of showing the account page.
	 */
	private boolean isLoginAgain = false;

    public AccountActivity()
    {
	    super(R.layout.mapstore_account_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	    //If the user is already logged in, show the account page, else show login
	    if(AllabexMaps.getMapStoreInterface().IsAuthenticated()){
		    showMyAccountFragment();
	    } else {
		    Intent in = getIntent();
		    // Registration requested by the caller: the result is returned once registration
		    // completes.
		    if (in != null && in.hasExtra(REGISTER_USER) && in.getBooleanExtra(REGISTER_USER, false)) {
			    finishWithResult = true;
			    showRegistrationFragment();
		    } else {
			    if (in != null && in.hasExtra(LOG_IN_USER) && in.getBooleanExtra(LOG_IN_USER, false)) {
				    finishWithResult = true;
			    }
				else if (in != null && in.hasExtra(IS_LOGIN_AGAIN) && in.getBooleanExtra(IS_LOGIN_AGAIN, false)) {
					isLoginAgain = true;
				}
			    showLoginFragment();
		    }
	    }
    }

    /**
     * Only delegates; none of the screen flags are written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    switch(item.getItemId()){
		    // The Up arrow closes the activity outright rather than stepping back through the
		    // screens.
		    case android.R.id.home:
			    finish();
			    return true;
		    default:
			    return super.onOptionsItemSelected(item);
	    }
    }

    //Display the login fragment
    private void showLoginFragment(){
	    // Skipped while loginShown is set, so repeated calls add at most one login screen.
	    if(!loginShown) {
		    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		    AccountLoginFragment loginFragment = new AccountLoginFragment();
		    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		    fragmentTransaction.replace(R.id.fragment_container, loginFragment);
		    fragmentTransaction.addToBackStack(null);
		    fragmentTransaction.commit();
		    loginShown = true;
	    }
    }

    //Display the registration fragment
    private void showRegistrationFragment(){
	    if(!registrationShown) {
		    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		    RegistrationFragment registrationFragment = new RegistrationFragment();
		    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		    fragmentTransaction.replace(R.id.fragment_container, registrationFragment);
		    fragmentTransaction.addToBackStack(null);
		    fragmentTransaction.commit();
		    getToolbar().setTitle(R.string.register);
		    registrationShown = true;
	    }
    }

    //Display the Account fragment
    private void showMyAccountFragment(){
	    if(!myAccountShown) {
		    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		    MyAccountFragment accountFragment = new MyAccountFragment();
		    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		    fragmentTransaction.replace(R.id.fragment_container, accountFragment);
		    fragmentTransaction.addToBackStack(null);
		    fragmentTransaction.commit();
		    getToolbar().setTitle(R.string.my_account);
		    myAccountShown = true;
	    }
    }

	@Override
	public void onPasswordReset(){
		// Leaves the reset screen through the same back handling as the back button.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// With more than one entry it pops the top screen and sets the My Account title, whatever
		// screen remains. With one entry or none it finishes rather than leave an empty container.
		int stackCount = getSupportFragmentManager().getBackStackEntryCount();
		if(stackCount > 1){
			popFragment();
			getToolbar().setTitle(R.string.my_account);
		} else {
			finish();
		}
	}

	private void popFragment(){
		getSupportFragmentManager().popBackStack();
		clearFragmentFlags();
	}

	/**
	 * Clears exactly one flag, the first set one in this order: reset password, registration, my
	 * account, login, change email, change password. Example: with reset password opened over
	 * login, both flags are set, and a pop clears only the reset flag, leaving login marked as
	 * shown.
	 */
	private void clearFragmentFlags(){
		if(registrationShown || resetPasswordShown || myAccountShown || loginShown || changeEmailShown || changePasswordShown){
			if(resetPasswordShown){
				resetPasswordShown = false;
			} else if(registrationShown){
				registrationShown = false;
			} else if(myAccountShown){
				myAccountShown = false;
			}else if(loginShown){
				loginShown = false;
			} else if(changeEmailShown){
				changeEmailShown = false;
			} else if(changePasswordShown){
				changePasswordShown = false;
			}
		}
	}

	@Override
	public void onRegisterForAccount() {
		showRegistrationFragment();
	}

	@Override
	public void onLoginComplete() {
		// Three outcomes: return RESULT_OK to the caller, step back to the previous screen, or
		// replace login with the account page.
		if(finishWithResult){
			setResult(RESULT_OK);
			finish();
		} else if(isLoginAgain){
			popFragment();
			// Calls the base back handling, not the override, so the stack-count check and title
			// change above are skipped.
			super.onBackPressed();
		} else {
			popFragment();
			showMyAccountFragment();
		}
	}

	@Override
	public void onLogoutComplete() {
		// Pops the current screen, clearing one flag, then adds the login screen.
		// showLoginFragment adds nothing if loginShown is still set.
		popFragment();
		showLoginFragment();
	}

	@Override
	public void onRegistrationComplete() {
		if(finishWithResult){
			setResult(RESULT_OK);
			finish();
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Calls popFragment once per entry counted in the loop condition, clearing one flag
			// per call, before showing the account page.
			for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
				popFragment();
			}
			showMyAccountFragment();
		}
	}

	@Override
	public void onChangeEmail() {
		// Clears one flag before adding the screen. Example: when started signed in, only
		// myAccountShown is set; it is cleared here, and backing out of change email later clears
		// changeEmailShown.
		clearFragmentFlags();
		if(!changeEmailShown){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			ChangeEmailFragment changeEmailFragment = new ChangeEmailFragment();
			fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_container, changeEmailFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			getToolbar().setTitle(R.string.change_email);
			changeEmailShown = true;
		}
	}

	@Override
	public void onChangePassword() {
		// Same flag handling as onChangeEmail.
		clearFragmentFlags();

		if(!changePasswordShown){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
			fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_container, changePasswordFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			getToolbar().setTitle(R.string.change_password);
			changePasswordShown = true;
		}
	}

	@Override
	public void onPasswordChanged() {
		// Pops the change screen and signs out through the map store interface. onLogoutComplete
		// then pops again and shows login.
		popFragment();
		AllabexMaps.getMapStoreInterface().Logout();
		onLogoutComplete();
	}

	@Override
	public void onEmailChanged() {
		// Same sequence as onPasswordChanged.
		popFragment();
		AllabexMaps.getMapStoreInterface().Logout();
		onLogoutComplete();
	}

	/**
	 * Added without clearing any flag, so the login flag stays set underneath; the pop on back
	 * clears resetPasswordShown first.
	 */
	@Override
	public void onForgotPassword() {
		//handle forgot password
		if(!resetPasswordShown){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
			fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_container, resetPasswordFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			getToolbar().setTitle(R.string.reset_password);
			resetPasswordShown = true;
		}
	}
}
