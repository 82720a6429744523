/*
 * Collects a subscription ID, full name, work email, optional organization and a password, and
 * checks the three required fields as the user types. Each required field's text watcher sets a
 * validity flag and calls checkReadyToSubmit, which enables the submit button only when all three
 * flags hold. On submit, doRegister checks the subscription ID again and shows a progress dialog
 * that cannot be cancelled. Once that dialog is shown, it asks LicensingManager whether a matching
 * request already exists. If none does, registerLicense sends a new registration, and its callback
 * dismisses the dialog and either closes the screen or shows an error alert.
 */
package com.Allabex.Licensing

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.Analytics.UsageReporting
import com.Allabex.ClearableTextInputEditText
import com.Allabex.Licensing.Generated.LicensingError
import com.Allabex.Licensing.Generated.LicensingServerResponse
import com.Allabex.R
import com.Allabex.UI.AllabexMapsActionBarActivity
import com.Allabex.Utilities.DeviceId

class LicenseEntryActivity : AllabexMapsActionBarActivity(R.layout.license_entry_activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // if using staging server then add indication in view.
        if (LicensingManager.isUsingStagingServer()) {
            val stagingView = findViewById<TextView>(R.id.description)
            stagingView?.apply {
                // The current description text is passed as the format argument, so the staging
                // marker wraps the existing text rather than replacing it.
                text = String.format(getString(R.string.staging_decoration), text)
            }
        }

        // Subscription ID EditText and Layout with clear button.
        subscriptionIdLayout = findViewById(R.id.subscription_id_layout)
        // The asterisk marks a required field; name and email get the same marker, while
        // organization and password get none and are never validated.
        subscriptionIdLayout?.hint = getString(R.string.subscription_id) + "*"
        subscriptionIdEditText = findViewById(R.id.subscription_id_input)
        subscriptionIdEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        subscriptionIdEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // The flag is recomputed on every edit, and the submit button reads only this
                // flag, not the error text shown in the layout.
                subscriptionIdValid = validateLicenseCode(editable.toString())
                if (!subscriptionIdValid) {
                    subscriptionIdLayout?.error = getString(R.string.invalid_subscription_id)
                    // if editText is empty show hint
                    if (editable.isEmpty()) {
                        // The hint is set only when the field is empty, so the expected format
                        // shows in the blank box.
                        subscriptionIdEditText?.hint = getString(R.string.subscription_id_hint)
                    }

                } else {
                    // A valid value sets the helper text; the flag set above is what allows
                    // submitting.
                    subscriptionIdLayout?.helperText = getString(R.string.subscription_id_helper)
                }

                checkReadyToSubmit()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
        })

        // Hints appear only while a field has focus, and gaining focus also asks the input method
        // to show the soft keyboard.
        subscriptionIdEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            subscriptionIdEditText?.hint =
                    if (focused) {
                        forceShowKeyboard(subscriptionIdEditText)
                        getString(R.string.subscription_id_hint)
                    } else
                        ""
        }

        passwordEditText = findViewById(R.id.password_input)
        passwordEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT

        // User Name EditText, Layout and Error with clear button.
        fullNameLayout = findViewById(R.id.name_layout)
        fullNameLayout?.hint = getString(R.string.full_name) + "*"
        fullNameEditText = findViewById(R.id.name_input)
        fullNameEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        fullNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editText: Editable) {
                // The flag is reset first, so every branch except the last leaves the name
                // invalid. For example, "Al" (length 2) gets the too-short error and stays
                // invalid, while "Ali" passes.
                fullNameValid = false
                val name = editText.toString()
                when {
                    name.isEmpty() -> {
                        fullNameLayout?.error = getString(R.string.full_name_required_error_msg)
                        fullNameEditText?.hint = getString(R.string.user_name_hint)
                    }
                    name.length < 3 -> fullNameLayout?.error = getString(R.string.full_name_too_short_error_msg)
                    else -> {
                        fullNameLayout?.helperText = getString(R.string.full_name_helper)
                        fullNameValid = true
                    }
                }
                checkReadyToSubmit()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
        })

        fullNameEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            fullNameEditText?.hint =
                    if (focused) {
                        forceShowKeyboard(fullNameEditText)
                        getString(R.string.user_name_hint)
                    } else {
                        ""
                    }
        }

        // Work Email EditText, Layout and error with clear button.
        emailEditText = findViewById(R.id.email_input)
        emailEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT

        emailLayout = findViewById(R.id.email_layout)
        emailLayout?.hint = getString(R.string.work_email) + "*"
        emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editText: Editable) {
                // The same reset-then-validate pattern as the name field, with the email format
                // check left to LicensingManager.isWellFormedEmail.
                emailValid = false
                val email = editText.toString()
                when {
                    email.isEmpty() -> { emailEditText?.hint = getString(R.string.email_hint)
                                         emailLayout?.error = getString(R.string.work_email_required_error_msg)
                    }
                    !LicensingManager.isWellFormedEmail(email) -> emailLayout?.error = getString(R.string.work_email_invalid_error_msg)
                    else -> {
                        emailValid = true
                        emailLayout?.helperText = getString(R.string.email_helper)
                    }
                }
                checkReadyToSubmit()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
        })

        emailEditText?.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
            emailEditText?.hint =
                    if (focused) {
                        forceShowKeyboard(emailEditText)
                        getString(R.string.email_hint)
                    } else {
                        ""
                    }
        }

        // Organization name EditText
        organizationEditText = findViewById(R.id.organization_input)
        organizationEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Organization has a focus listener but no text watcher, so its contents never affect
        // whether the button is enabled.
        organizationEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (focused)
                organizationEditText?.hint = getString(R.string.organization_hint)
            else
                organizationEditText?.hint = ""
        }

        // Main submit button.
        submitButton = findViewById(R.id.submit_button)
        // The button starts disabled because all three validity flags start false, and only
        // checkReadyToSubmit turns it on.
        submitButton?.isEnabled = false
        submitButton?.setOnClickListener { _ -> doRegister() }
    }

    fun validateLicenseCode(licenseCode: String): Boolean {
        // An empty code is rejected before LicensingManager is asked, and both checks must pass.
        return !licenseCode.isEmpty() && LicensingManager.isWellFormedLicenseCode(licenseCode)
    }

    override fun onBackPressed() {
        // Back simply finishes the activity; no unsent input is saved.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen and falls through to return true, which marks the item as
            // handled; other items go to the superclass.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

/**
 *  Private implementation
 */

    private fun doRegister() {
        // A missing view or null text becomes "", which validateLicenseCode rejects.
        val licenseCode = subscriptionIdEditText?.text?.toString() ?: ""
        // On an invalid code, this focuses the field, logs a usage event and shows an alert, then
        // returns without contacting the server.
        if (!validateLicenseCode(licenseCode)) {
            subscriptionIdEditText?.requestFocus()
            UsageReporting.reportEvent(eventCategory, "User error entering license")
            val noLicenseCodeAlertDialogBuilder = AlertDialog.Builder(this)
            noLicenseCodeAlertDialogBuilder.setMessage(R.string.each_of_name__)
            noLicenseCodeAlertDialogBuilder.setPositiveButton(R.string.ok, null)
            noLicenseCodeAlertDialogBuilder.create().show()
            return
        }

        var registeringDialog: AlertDialog? = null
        var registeringDialogBuilder = AlertDialog.Builder(this)
        registeringDialogBuilder.setMessage(R.string.registering_subscription)
        // The dialog cannot be cancelled, so it stays up while the request runs and is dismissed
        // only from the completion callbacks.
        registeringDialogBuilder.setCancelable(false)

        // The field values are read once here and captured by the callbacks, so edits made after
        // submitting do not change the request.
        val nameResult: String = fullNameEditText?.text?.toString() ?: ""
        val emailResult: String = emailEditText?.text?.toString() ?: ""
        val organizationResult = organizationEditText?.text?.toString() ?: ""

        val password = passwordEditText?.text?.toString() ?: ""
        val deviceId = DeviceId.getDeviceId(this)

        registeringDialog = registeringDialogBuilder.create()
        // The existing-request check starts from the show listener, so the network call begins
        // only after the progress dialog is on screen.
        registeringDialog.setOnShowListener {
            // first see if there is an existing license request for these details.
            LicensingManager.checkForExistingLicenseRequest(
                nameResult, emailResult, licenseCode, password, deviceId,
                object : LicensingManager.LicensingCompletion {
                    override fun complete(serverResponse: LicensingServerResponse) {

                        // if successful then close the dialog and don't do a new registration.
                        if (serverResponse.error == LicensingError.NONE) {
                            // An existing request counts as success; the dialog is dismissed and
                            // the activity closed only if the activity is still alive and the
                            // dialog still showing.
                            if (!isDestroyed && !isFinishing) {
                                if (registeringDialog!!.isShowing) {
                                    registeringDialog.dismiss()
                                    finish()
                                }
                            }
                        } else {
                            // otherwise keep the dialog and do a new registration.
                            registerLicense(registeringDialog, licenseCode, password, nameResult, emailResult, organizationResult)
                        }
                    }
                }
            )
        }

        registeringDialog.show()
    }

    private fun checkReadyToSubmit() {
        // Called by each watcher after it updates its own flag, so the button always follows the
        // latest flags.
        submitButton?.isEnabled = subscriptionIdValid && fullNameValid && emailValid
    }

    // forces ShowKeyboard for the given EditText.
    private fun forceShowKeyboard(editText: ClearableTextInputEditText?) {
        // A null field does nothing; SHOW_IMPLICIT asks for the keyboard without forcing it.
        editText?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun registerLicense(registeringDialog: AlertDialog?, licenseCode: String?, password: String?, nameResult: String?, emailResult: String?, orgNameResult: String?) {
        // The completion runs once per request and controls the dialog's lifetime, which
        // doRegister left open.
        LicensingManager.registerLicenseRequest(licenseCode, password, nameResult, emailResult, orgNameResult, "", "", object : LicensingManager.LicensingCompletion {
            override fun complete(serverResponse: LicensingServerResponse) {
                // The dialog is dismissed first, whatever the result, but only while it is showing
                // and the activity is alive.
                if (registeringDialog!!.isShowing && !isDestroyed && !isFinishing) {
                    registeringDialog.dismiss()
                }
                // A null error code returns after the dismissal, with no alert, no event and no
                // finish.
                val serverError = serverResponse.error ?: return
                // Error codes other than the four handled below reach the empty else branch, so
                // the user only sees the dialog close.
                when (serverError) {
                    LicensingError.NONE -> {
                        UsageReporting.reportEvent(eventCategory, "User entered license successfully")
                        // The expiry time in milliseconds becomes the next reminder date; the
                        // non-null assertion requires LicensingManager to hold an expiry date once
                        // registration succeeds.
                        val systemTime = LicensingManager.getExpiryDate()!!.time
                        LicensingUtils.setNextReminderDate(systemTime, this@LicenseEntryActivity)
                        AnalyticEvents.reportProLicensePurchase()
                        // Finishing is skipped if the activity is already finishing or destroyed,
                        // so the callback does not close it twice.
                        if (!isDestroyed && !isFinishing) {
                            finish() // just close
                        }
                    }
                    LicensingError.COULD_NOT_CONNECT_TO_SERVER -> {
                        UsageReporting.reportEvent(eventCategory, "Failed to connect to server")
                        val couldNotConnectAlertDialogBuilder = AlertDialog.Builder(this@LicenseEntryActivity)
                        couldNotConnectAlertDialogBuilder.setMessage(R.string.could_not_connect_to_licensing_server_)
                        couldNotConnectAlertDialogBuilder.setPositiveButton(R.string.ok, null)
                        couldNotConnectAlertDialogBuilder.create().show()
                    }
                    LicensingError.UNKNOWN, LicensingError.SERVER_ERROR -> {
                        UsageReporting.reportEvent(eventCategory, "Server error entering license")
                        // The alert shows the server's own message text rather than a local string
                        // resource.
                        val errorMessage = serverResponse.errorMessage
                        val errorAlertDialogBuilder = AlertDialog.Builder(this@LicenseEntryActivity)
                        errorAlertDialogBuilder.setMessage(errorMessage)
                        errorAlertDialogBuilder.setPositiveButton(R.string.ok, null)
                        errorAlertDialogBuilder.create().show()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    // _____________________________   Constants  ______________________________

    private val licenseCodePattern = "^([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})$"
    /**
     * The pattern matches exactly twenty characters drawn from ASCII letters and the digits 1 to
     * 9, with zero excluded. The license code pattern above takes the same characters in five
     * dash-separated groups of four.
     */
    private val subscriptionIdPattern = "^([A-Za-z1-9]{20})$"

    // _____________________________   Member Variables  ______________________________
    var subscriptionIdEditText: ClearableTextInputEditText? = null
    /**
     * Each layout shows the required marker, the error text and the helper text for its field.
     */
    var subscriptionIdLayout: TextInputLayout? = null

    var fullNameEditText: ClearableTextInputEditText? = null
    var fullNameLayout: TextInputLayout? = null

    var emailEditText: ClearableTextInputEditText? = null
    var emailLayout: TextInputLayout? = null

    /**
     * The password is read only on submit and sent as entered, with no watcher or check.
     */
    private var passwordEditText: ClearableTextInputEditText? = null
    var organizationEditText: ClearableTextInputEditText? = null

    var submitButton: Button? = null

    /**
     * The three flags are written only by the text watchers and read by checkReadyToSubmit.
     */
    var subscriptionIdValid = false
    var fullNameValid = false
    var emailValid = false

    /**
     * The category under which every UsageReporting event from this screen is logged.
     */
    private val eventCategory = "License Entry Screen"
}
