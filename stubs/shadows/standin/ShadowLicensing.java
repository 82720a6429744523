package standin;

import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.LicenseType;
import com.Allabex.Licensing.Generated.Licensing;
import com.Allabex.Licensing.Generated.LicensingCallback;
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

    @Implements(className = "com.Allabex.Licensing.Generated.Licensing$CppProxy")
    public static class Proxy {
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
    }
}
