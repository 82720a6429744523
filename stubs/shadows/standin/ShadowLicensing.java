package standin;

import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.LicenseType;
import com.Allabex.Licensing.Generated.Licensing;
import com.Allabex.Licensing.Generated.LicensingCallback;
import com.Allabex.Licensing.Generated.LicensingError;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.Shared.Generated.KeyValueStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Stand-in for the native licensing library. Its state is no licence: the licence server cannot
 * be had, so every call that would reach it is refused (Proxy), and the local checks compute from
 * that state.
 */
@Implements(Licensing.class)
public class ShadowLicensing {

    /** The stand-in's state of one Licensing object, in the caller's argument order. */
    public static final class State {
        public final String serverUrl;
        public final KeyValueStorage storage;
        public final LicensingCallback callback;

        State(String serverUrl, KeyValueStorage storage, LicensingCallback callback) {
            this.serverUrl = serverUrl;
            this.storage = storage;
            this.callback = callback;
        }
    }

    // LicensingManager passes: server URL, device id, device name, platform, Pro SKU, Plus SKU,
    // storage, callback, request headers, log folder.
    @Implementation
    protected static Licensing create(String serverUrl, String deviceId, String deviceName, String platform,
                                      String proSku, String plusSku, KeyValueStorage storage,
                                      LicensingCallback callback, ArrayList<String> headers, String logFolder) {
        return Natives.proxy("com.Allabex.Licensing.Generated.Licensing$CppProxy", new State(serverUrl, storage, callback));
    }

    // The two code forms that the licence entry screen names: five groups of four, or twenty in a row.
    private static final String LICENSE_CODE = "^([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})-([A-Za-z1-9]{4})$|^([A-Za-z1-9]{20})$";
    private static final String EMAIL = "^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$";
    static final String HAS_USED_FREE_TRIAL = "LicensingHasUsedFreeTrial";
    public static final String REFUSAL = "The licence server refused the request.";
    public static final int FREE_FEATURE_GEOFENCES = 1;
    public static final int FREE_LAYER_GEOFENCES = 0;

    @Implementation
    protected static boolean isWellFormedLicenseCode(String licenseCode) {
        return licenseCode != null && licenseCode.matches(LICENSE_CODE);
    }

    @Implementation
    protected static boolean isWellFormedEmail(String email) {
        return email != null && email.matches(EMAIL);
    }

    @Implements(className = "com.Allabex.Licensing.Generated.Licensing$CppProxy")
    public static class Proxy {
        private static LicensingServerResponse refuse() {
            return new LicensingServerResponse(REFUSAL, LicensingError.SERVER_ERROR);
        }

        private static KeyValueStorage storage(long ref) {
            return Natives.<State>state(ref).storage;
        }

        @Implementation
        protected LicensingServerResponse native_registerLicense(long ref, String licenseCode, String userName, String userSurname, String userEmail, String userOrganisation, String userPhoneNumber, String country) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_deregisterLicense(long ref, boolean shouldForceDeregister) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_checkRegisteredLicense(long ref) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_checkForExistingLicense(long ref, String userEmail, String userName, String userSurname, String userOrganisation, String licenseCode) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_updateWithInAppSubscription(long ref, License license, long expiryMS, String receipt, String signature, String purchaseJson) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_buyLicense(long ref, License license, String name, String email, String city, String country, String zip, String street, String street2, String paymentReference) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_renewLicense(long ref, String userName, String licenseCode) {
            return refuse();
        }

        @Implementation
        protected LicensingServerResponse native_startFreeTrial(long ref, String userEmail, String userName, String userSurname, String userOrganisation, String country) {
            return refuse();
        }

        @Implementation
        protected boolean native_hasUsedFreeTrial(long ref) {
            return storage(ref).getBool(HAS_USED_FREE_TRIAL, false);
        }

        @Implementation
        protected void native_resetHasUsedFreeTrial(long ref) {
            storage(ref).setBool(HAS_USED_FREE_TRIAL, false);
        }

        @Implementation
        protected String native_userName(long ref) {
            return "";
        }

        @Implementation
        protected String native_userEmail(long ref) {
            return "";
        }

        @Implementation
        protected String native_licenseCode(long ref) {
            return "";
        }

        @Implementation
        protected String native_organization(long ref) {
            return "";
        }

        @Implementation
        protected License native_license(long ref) {
            return License.NONE;
        }

        @Implementation
        protected LicenseType native_licenseType(long ref) {
            return LicenseType.NONE;
        }

        @Implementation
        protected boolean native_hasValidLicense(long ref, License minimumAcceptableLicense) {
            return minimumAcceptableLicense == License.NONE;
        }

        // Geofence limits by licence: a valid Pro licence or Pro trial has no limit (-1) and may
        // monitor map and always-on geofences; without one, FREE_FEATURE_GEOFENCES feature geofences,
        // FREE_LAYER_GEOFENCES layer geofences, and only on their maps.
        private boolean pro(long ref) {
            return native_hasValidLicense(ref, License.PRO) || native_hasValidLicense(ref, License.PRO_FREE_TRIAL);
        }

        @Implementation
        protected int native_getMaxIndividualGeofencesCount(long ref) {
            return pro(ref) ? -1 : FREE_FEATURE_GEOFENCES;
        }

        @Implementation
        protected int native_getMaxGeofenceLayerCount(long ref) {
            return pro(ref) ? -1 : FREE_LAYER_GEOFENCES;
        }

        @Implementation
        protected boolean native_getAllowGlobalGeofences(long ref) {
            return pro(ref);
        }

        @Implementation
        protected boolean native_getAllowMapGeofences(long ref) {
            return pro(ref);
        }
    }
}
