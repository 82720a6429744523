/*
 * Exposes the licensing engine to Java as a thin wrapper over native code. The static members run
 * natively without an instance, and create builds a Licensing from device, app, storage, callback
 * and server settings. The abstract methods are all implemented by the nested CppProxy, which
 * holds a handle to a native object and passes it into a matching private native method on every
 * call. The Java side keeps no licensing state itself; the stored details, the current license and
 * the geofence limits all come back from native code on each call. CppProxy frees its native
 * object once, either through destroy or when it is finalized.
 */
package com.Allabex.Licensing.Generated;

import com.Allabex.Shared.Generated.KeyValueStorage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs licensing checks in order to determine the current features available to the app.
 * 
 * <p>
 * The methods returning a {@link LicensingServerResponse} interact with the licensing server.
 */
public abstract class Licensing {
    /**
     * Creates a Licensing instance.
     * 
     * @param productId The product id connected to this APK
     * @param deviceId The device id of this phone or tablet
     * @param platformString The platform of this device
     * @param appVersionString The version of this app
     * @param languageCode The user's language code
     * @param buildId Build id
     * @param storageCpp Key-value storage for storing license information
     * @param listener The listener to notify when licensing changes.
     * @param serverUrlsList URLs pointing to the licensing servers.
     * @param userAgentString The user-agent string to be used when making requests to the licensing server.
     */
    public static native Licensing create(String productId, String deviceId, String platformString, String appVersionString, String languageCode, String buildId, KeyValueStorage storageCpp, LicensingCallback listener, ArrayList<String> serverUrlsList, String userAgentString);
    /**
     * Runs natively and needs no Licensing instance, so a code can be checked for form before any
     * server call such as registerLicense or renewLicense.
     */
    public static native boolean isWellFormedLicenseCode(String licenseCode);
    /**
     * Also static and native, so an address can be checked before it is sent to startFreeTrial,
     * checkForExistingLicense or buyLicense.
     */
    public static native boolean isWellFormedEmail(String email);
    /**
     * The flag is handed unchanged to native code; what each setting removes from the key-value
     * storage is decided there.
     */
    public abstract void clearAllStoredInformation(boolean shouldClearAllKeys);
    public abstract LicensingServerResponse registerLicense(String licenseCode, String userName, String userSurname, String userEmail, String userOrganisation, String userPhoneNumber, String mostCommonlyTraversedCountry);
    public abstract LicensingServerResponse deregisterLicense(boolean shouldForceDeregister);
    public abstract LicensingServerResponse checkRegisteredLicense();
    public abstract LicensingServerResponse checkForExistingLicense(String userEmail, String userName, String userSurname, String userOrganisation, String licenseCode);
    /**
     * The expiry goes to native code as a raw long, together with the receipt, signature and
     * purchase JSON strings, none of which are checked on the Java side.
     */
    public abstract LicensingServerResponse updateWithInAppSubscription(License subscriptionLicense, long expiryMS, String receiptBase64, String signature, String purchaseJson);
    public abstract LicensingServerResponse buyLicense(License purchaseLicense, String name, String email, String city, String country, String zip, String streetAddress, String streetAddress2, String paymentReferenceNumber);
    public abstract LicensingServerResponse renewLicense(String userName, String licenseCode);
    public abstract LicensingServerResponse startFreeTrial(String userEmail, String userName, String userSurname, String userOrganisation, String mostCommonlyTraversedCountry);
    /**
     * Read back from native code on each call, so a later resetHasUsedFreeTrial is reflected in
     * the next result.
     */
    public abstract boolean hasUsedFreeTrial();
    public abstract void resetHasUsedFreeTrial();
    public abstract String userName();
    public abstract String userEmail();
    public abstract String licenseCode();
    public abstract String organization();
    /**
     * The expiry is returned as a plain long straight from native code with no conversion here.
     */
    public abstract long expiry();
    public abstract License license();
    public abstract LicenseType licenseType();
    public abstract boolean notificationExpirationDisabled();
    /**
     * The caller supplies the lowest License level it will accept; the comparison against the
     * current license happens natively.
     */
    public abstract boolean hasValidLicense(License minimumAcceptableLicense);
    /**
     * Each geofence limit and permission is read from native code on every call rather than cached
     * in Java, so it follows the current license.
     */
    public abstract int getMaxGeofenceLayerCount();
    public abstract int getMaxIndividualGeofencesCount();
    public abstract boolean getAllowGlobalGeofences();
    public abstract boolean getAllowMapGeofences();

    /**
     * Each override is final and forwards its arguments unchanged to a private native method,
     * always passing nativeRef first so native code can find its object.
     */
    static final class CppProxy extends Licensing
    {
        /**
         * Handle to the native object behind this proxy; it is set once in the constructor and is
         * never zero.
         */
        private final long nativeRef;
        /**
         * Records whether the native object was already released, shared between explicit destroy
         * calls and the finalizer.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * The constructor is private and is not called from Java in this class, so instances are
         * built by native code through JNI.
         */
        private CppProxy(long nativeRef)
        {
            // Rejecting a zero handle here means every later native call receives a non-zero
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * getAndSet returns the old value and sets true in one atomic step, so when destroy is
         * called twice, or called and then run again from finalize, only the first call sees false
         * and frees the native object.
         */
        public final void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Releases the native object when the proxy is collected without an explicit destroy; the
         * destroyed flag turns this into a no-op when destroy already ran.
         */
        @Override
        protected final void finalize() throws Throwable
        {
            // Called before super.finalize so the native object is released before the base class
            // finalization runs.
            destroy();
            super.finalize();
        }

        @Override
        public final void clearAllStoredInformation(boolean shouldClearAllKeys)
        {
            native_clearAllStoredInformation(this.nativeRef, shouldClearAllKeys);
        }
        private native void native_clearAllStoredInformation(long _nativeRef, boolean shouldClearAllKeys);

        /**
         * All seven user and license strings go to native code in the order of the public
         * signature; swapping two String parameters here would not be caught by the compiler.
         */
        @Override
        public final LicensingServerResponse registerLicense(String licenseCode, String userName, String userSurname, String userEmail, String userOrganisation, String userPhoneNumber, String mostCommonlyTraversedCountry)
        {
            return native_registerLicense(this.nativeRef, licenseCode, userName, userSurname, userEmail, userOrganisation, userPhoneNumber, mostCommonlyTraversedCountry);
        }
        private native LicensingServerResponse native_registerLicense(long _nativeRef, String licenseCode, String userName, String userSurname, String userEmail, String userOrganisation, String userPhoneNumber, String mostCommonlyTraversedCountry);

        @Override
        public final LicensingServerResponse deregisterLicense(boolean shouldForceDeregister)
        {
            return native_deregisterLicense(this.nativeRef, shouldForceDeregister);
        }
        private native LicensingServerResponse native_deregisterLicense(long _nativeRef, boolean shouldForceDeregister);

        @Override
        public final LicensingServerResponse checkRegisteredLicense()
        {
            return native_checkRegisteredLicense(this.nativeRef);
        }
        private native LicensingServerResponse native_checkRegisteredLicense(long _nativeRef);

        @Override
        public final LicensingServerResponse checkForExistingLicense(String userEmail, String userName, String userSurname, String userOrganisation, String licenseCode)
        {
            return native_checkForExistingLicense(this.nativeRef, userEmail, userName, userSurname, userOrganisation, licenseCode);
        }
        private native LicensingServerResponse native_checkForExistingLicense(long _nativeRef, String userEmail, String userName, String userSurname, String userOrganisation, String licenseCode);

        /**
         * The License value and the long expiry pass through as they are, with the Java enum
         * handed over to native code directly.
         */
        @Override
        public final LicensingServerResponse updateWithInAppSubscription(License subscriptionLicense, long expiryMS, String receiptBase64, String signature, String purchaseJson)
        {
            return native_updateWithInAppSubscription(this.nativeRef, subscriptionLicense, expiryMS, receiptBase64, signature, purchaseJson);
        }
        private native LicensingServerResponse native_updateWithInAppSubscription(long _nativeRef, License subscriptionLicense, long expiryMS, String receiptBase64, String signature, String purchaseJson);

        /**
         * Nine arguments are forwarded in the same order as the abstract method; every one but the
         * License is a String, so their order must match the native side.
         */
        @Override
        public final LicensingServerResponse buyLicense(License purchaseLicense, String name, String email, String city, String country, String zip, String streetAddress, String streetAddress2, String paymentReferenceNumber)
        {
            return native_buyLicense(this.nativeRef, purchaseLicense, name, email, city, country, zip, streetAddress, streetAddress2, paymentReferenceNumber);
        }
        private native LicensingServerResponse native_buyLicense(long _nativeRef, License purchaseLicense, String name, String email, String city, String country, String zip, String streetAddress, String streetAddress2, String paymentReferenceNumber);

        @Override
        public final LicensingServerResponse renewLicense(String userName, String licenseCode)
        {
            return native_renewLicense(this.nativeRef, userName, licenseCode);
        }
        private native LicensingServerResponse native_renewLicense(long _nativeRef, String userName, String licenseCode);

        @Override
        public final LicensingServerResponse startFreeTrial(String userEmail, String userName, String userSurname, String userOrganisation, String mostCommonlyTraversedCountry)
        {
            return native_startFreeTrial(this.nativeRef, userEmail, userName, userSurname, userOrganisation, mostCommonlyTraversedCountry);
        }
        private native LicensingServerResponse native_startFreeTrial(long _nativeRef, String userEmail, String userName, String userSurname, String userOrganisation, String mostCommonlyTraversedCountry);

        @Override
        public final boolean hasUsedFreeTrial()
        {
            return native_hasUsedFreeTrial(this.nativeRef);
        }
        private native boolean native_hasUsedFreeTrial(long _nativeRef);

        /**
         * Returns nothing; its effect shows up only through the next hasUsedFreeTrial call.
         */
        @Override
        public final void resetHasUsedFreeTrial()
        {
            native_resetHasUsedFreeTrial(this.nativeRef);
        }
        private native void native_resetHasUsedFreeTrial(long _nativeRef);

        @Override
        public final String userName()
        {
            return native_userName(this.nativeRef);
        }
        private native String native_userName(long _nativeRef);

        @Override
        public final String userEmail()
        {
            return native_userEmail(this.nativeRef);
        }
        private native String native_userEmail(long _nativeRef);

        @Override
        public final String licenseCode()
        {
            return native_licenseCode(this.nativeRef);
        }
        private native String native_licenseCode(long _nativeRef);

        @Override
        public final String organization()
        {
            return native_organization(this.nativeRef);
        }
        private native String native_organization(long _nativeRef);

        /**
         * The long value comes straight from native code; this proxy adds no caching or
         * conversion.
         */
        @Override
        public final long expiry()
        {
            return native_expiry(this.nativeRef);
        }
        private native long native_expiry(long _nativeRef);

        @Override
        public final License license()
        {
            return native_license(this.nativeRef);
        }
        private native License native_license(long _nativeRef);

        /**
         * Returns the Java LicenseType enum that native code produces, without any mapping on the
         * Java side.
         */
        @Override
        public final LicenseType licenseType()
        {
            return native_licenseType(this.nativeRef);
        }
        private native LicenseType native_licenseType(long _nativeRef);

        @Override
        public final boolean notificationExpirationDisabled()
        {
            return native_notificationExpirationDisabled(this.nativeRef);
        }
        private native boolean native_notificationExpirationDisabled(long _nativeRef);

        /**
         * The minimum level is passed as a Java enum value and the decision is made entirely in
         * native code.
         */
        @Override
        public final boolean hasValidLicense(License minimumAcceptableLicense)
        {
            return native_hasValidLicense(this.nativeRef, minimumAcceptableLicense);
        }
        private native boolean native_hasValidLicense(long _nativeRef, License minimumAcceptableLicense);

        @Override
        public final int getMaxGeofenceLayerCount()
        {
            return native_getMaxGeofenceLayerCount(this.nativeRef);
        }
        private native int native_getMaxGeofenceLayerCount(long _nativeRef);

        @Override
        public final int getMaxIndividualGeofencesCount()
        {
            return native_getMaxIndividualGeofencesCount(this.nativeRef);
        }
        private native int native_getMaxIndividualGeofencesCount(long _nativeRef);

        @Override
        public final boolean getAllowGlobalGeofences()
        {
            return native_getAllowGlobalGeofences(this.nativeRef);
        }
        private native boolean native_getAllowGlobalGeofences(long _nativeRef);

        /**
         * Like the other geofence getters, this reads the current permission from native code on
         * each call.
         */
        @Override
        public final boolean getAllowMapGeofences()
        {
            return native_getAllowMapGeofences(this.nativeRef);
        }
        private native boolean native_getAllowMapGeofences(long _nativeRef);
    }
}
