/*
 * Declares the map store operations as abstract methods and implements them in the nested
 * CppProxy. CppProxy holds a long handle to a native object and forwards every call to a matching
 * private native method, passing that handle as the first argument. The static native Create,
 * given a KeyValueStorage, returns an instance. Results come back either as a bare
 * MapStoreErrorCodeEnum or as record classes that pair data with an error code and a message.
 * CppProxy releases its native object at most once, through destroy or through finalization.
 */
package com.Allabex.NativeMapStore.Generated;

import com.Allabex.Shared.Generated.KeyValueStorage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers program against this abstract type; CppProxy is the only implementation in this file.
 */
@SuppressWarnings("ALL")
public abstract class MapStoreInterface {
    /**
     * Declared native, so its body lives in a loaded native library; calling it before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public static native MapStoreInterface Create(KeyValueStorage pKeyValueStore);

    /**
     * This setter and the two below return void, so the Java caller gets no result to check.
     */
    public abstract void SetMapStoreServer(String pServerUrl);

    public abstract void SetUserIGAPPData(String pServerUrl, String pServerApiUrl);

    /**
     * Header entries are passed as one list of Strings, with no format check on the Java side.
     */
    public abstract void SetRequestHeaderData(ArrayList<String> pHttpHeaderData);

    /**
     * This call and the three getters below take no arguments, so every answer comes from the
     * state of the native object behind this instance.
     */
    public abstract boolean IsAuthenticated();

    public abstract String GetAuthenticatedUserName();

    public abstract String GetAuthenticatedUserId();

    public abstract String GetAuthenticationToken();

    public abstract void Logout();

    public abstract CategoryResultsRecord GetCategories();

    /**
     * Nearby search takes its area as a BoundsRecord. Keyword search comes in one version with a
     * latitude/longitude pair and one without. All three searches also take a scope policy, a list
     * of integer ids and a language string.
     */
    public abstract SearchResultsRecord PerformNearbySearch(BoundsRecord pBounds, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

    public abstract SearchResultsRecord PerformKeywordSearch(String pKeyword, double pLatitude, double pLongitude, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

    public abstract SearchResultsRecord PerformKeywordSearchNoPosition(String pKeyword, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

    /**
     * SignIn returns only a MapStoreErrorCodeEnum, as do ChangeEmail, ChangePassword and
     * ResetPassword below; SignUp instead returns a SignUpResultsRecord.
     */
    public abstract MapStoreErrorCodeEnum SignIn(String pEmailAddress, String pPassword, String pDeviceId);

    public abstract SignUpResultsRecord SignUp(String pEmailAddress, String pPassword, String pUserLanguage);

    /**
     * The parameter orders differ: ChangeEmail takes the password second, while ChangePassword
     * takes the email second. All are plain Strings, so a swapped call still compiles.
     */
    public abstract MapStoreErrorCodeEnum ChangeEmail(String pOldEmailAddress, String pPassword, String pEmailAddress);

    public abstract MapStoreErrorCodeEnum ChangePassword(String pOldPassword, String pEmailAddress, String pPassword);

    public abstract MapStoreErrorCodeEnum ResetPassword(String pEmailAddress);

    /**
     * The last parameter is a ProductDetailsRequestSourceEnum value (MAP, LIST or EXTERNAL).
     */
    public abstract ProductDetailsResultsRecord GetProductDetails(int pProductId, String pUserLanguage, ProductDetailsRequestSourceEnum pdetailsRequestSource);

    /**
     * Takes a version id string and a list of ProductUpdatesQueryRecord queries, and returns a
     * single ProductUpdatesResultRecord for the whole list.
     */
    public abstract ProductUpdatesResultRecord GetProductUpdates(String pIgsysAppVersionId, ArrayList<ProductUpdatesQueryRecord> pQueries);

    /**
     * Takes an int content id followed by six Strings, so the compiler cannot catch an ordering
     * mistake among the Strings.
     */
    public abstract ProductDownloadResultsRecord GetDownloadResult(int pContentId, String pLanguage, String pDeviceId, String pDeviceModel, String pAppVersion, String pOSVersion, String pUserLanguage);

    /**
     * Paging is set by the two trailing ints, a page number and a result count; the Java side does
     * no range check on them.
     */
    public abstract UserMapResultsRecord GetUserMaps(String pUserLanguage, String pIgsysServerUrl, int pPageNumber, int pResultsNumber);

    /**
     * Builds its request from a product version id, a language, a server URL string and a currency
     * string, and returns a ContentResultsRecord.
     */
    public abstract ContentResultsRecord GetMapStoreContent(int pProductVersionId, String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency);

    /**
     * Takes six String inputs and returns only an error code.
     */
    public abstract MapStoreErrorCodeEnum SendTrialData(String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency, String pRequestedTimeframe, String pFullName, String pEmail);

    public abstract String GetSupportId();

    /**
     * Returns a MapStoreStatusRecord that pairs a MapStoreStatusState with a message.
     */
    public abstract MapStoreStatusRecord GetMapStoreStatus();

    /**
     * Java side of a native-backed object. Each instance owns one native reference, which stays in
     * use until destroy runs, whether called explicitly or from finalize.
     */
    static final class CppProxy extends MapStoreInterface {
        /**
         * Changes from false to true at most once; it guards nativeDestroy so that the native
         * object is released no more than one time.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Opaque handle passed as the first argument of every native call; Java code never reads
         * or changes it after construction.
         */
        private final long nativeRef;
        /**
         * Private, so Java code outside MapStoreInterface cannot call it. The zero check rejects
         * an empty handle up front, before any native call can receive it.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        /**
         * Can be reached from several threads, or from both user code and the finalizer. getAndSet
         * returns the old value atomically, so only the first caller sees false and runs
         * nativeDestroy. Example: two threads call destroy at once; one gets false and frees the
         * handle, and the other gets true and returns.
         */
        public final void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Calls destroy, so a proxy that was never destroyed explicitly still releases its native
         * object when the collector finalizes it. If destroy already ran, the flag makes this a
         * no-op; super.finalize runs afterwards.
         */
        protected final void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final void SetMapStoreServer(String pServerUrl)
        {
            // Each override below has this same shape: it passes this.nativeRef plus the caller's
            // arguments, unchanged and in the same order, to the matching private native method
            // and returns that result as is.
            native_SetMapStoreServer(this.nativeRef, pServerUrl);
        }
        private native void native_SetMapStoreServer(long _nativeRef, String pServerUrl);

        @Override
        public final void SetUserIGAPPData(String pServerUrl, String pServerApiUrl)
        {
            native_SetUserIGAPPData(this.nativeRef, pServerUrl, pServerApiUrl);
        }
        private native void native_SetUserIGAPPData(long _nativeRef, String pServerUrl, String pServerApiUrl);

        @Override
        public final void SetRequestHeaderData(ArrayList<String> pHttpHeaderData)
        {
            // The ArrayList is handed over as the same reference, with no copy or check on the
            // Java side.
            native_SetRequestHeaderData(this.nativeRef, pHttpHeaderData);
        }
        private native void native_SetRequestHeaderData(long _nativeRef, ArrayList<String> pHttpHeaderData);

        @Override
        public final boolean IsAuthenticated()
        {
            // Nothing is cached in Java, so each call crosses into native code and returns its
            // boolean directly.
            return native_IsAuthenticated(this.nativeRef);
        }
        private native boolean native_IsAuthenticated(long _nativeRef);

        @Override
        public final String GetAuthenticatedUserName()
        {
            // Returns whatever String the native method produces; nothing here turns a null into
            // an empty string.
            return native_GetAuthenticatedUserName(this.nativeRef);
        }
        private native String native_GetAuthenticatedUserName(long _nativeRef);

        @Override
        public final String GetAuthenticatedUserId()
        {
            return native_GetAuthenticatedUserId(this.nativeRef);
        }
        private native String native_GetAuthenticatedUserId(long _nativeRef);

        @Override
        public final String GetAuthenticationToken()
        {
            return native_GetAuthenticationToken(this.nativeRef);
        }
        private native String native_GetAuthenticationToken(long _nativeRef);

        @Override
        public final void Logout()
        {
            // The proxy's own fields are not touched by logout, so the same instance keeps
            // forwarding later calls with the same handle.
            native_Logout(this.nativeRef);
        }
        private native void native_Logout(long _nativeRef);

        @Override
        public final CategoryResultsRecord GetCategories()
        {
            return native_GetCategories(this.nativeRef);
        }
        private native CategoryResultsRecord native_GetCategories(long _nativeRef);

        @Override
        public final SearchResultsRecord PerformNearbySearch(BoundsRecord pBounds, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage)
        {
            // The BoundsRecord, enum and list go across as object references; a null pBounds or
            // pIds reaches the native method unchanged.
            return native_PerformNearbySearch(this.nativeRef, pBounds, pMapScope, pIds, pUserLanguage);
        }
        private native SearchResultsRecord native_PerformNearbySearch(long _nativeRef, BoundsRecord pBounds, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

        @Override
        public final SearchResultsRecord PerformKeywordSearch(String pKeyword, double pLatitude, double pLongitude, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage)
        {
            // Latitude and longitude travel as two separate doubles, not wrapped in a PointRecord.
            return native_PerformKeywordSearch(this.nativeRef, pKeyword, pLatitude, pLongitude, pMapScope, pIds, pUserLanguage);
        }
        private native SearchResultsRecord native_PerformKeywordSearch(long _nativeRef, String pKeyword, double pLatitude, double pLongitude, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

        @Override
        public final SearchResultsRecord PerformKeywordSearchNoPosition(String pKeyword, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage)
        {
            // Same as the keyword search above, but without the two coordinate arguments.
            return native_PerformKeywordSearchNoPosition(this.nativeRef, pKeyword, pMapScope, pIds, pUserLanguage);
        }
        private native SearchResultsRecord native_PerformKeywordSearchNoPosition(long _nativeRef, String pKeyword, MapScopePolicyEnum pMapScope, ArrayList<Integer> pIds, String pUserLanguage);

        @Override
        public final MapStoreErrorCodeEnum SignIn(String pEmailAddress, String pPassword, String pDeviceId)
        {
            // Credentials are forwarded as plain Strings on each call; the proxy keeps no field
            // holding them.
            return native_SignIn(this.nativeRef, pEmailAddress, pPassword, pDeviceId);
        }
        private native MapStoreErrorCodeEnum native_SignIn(long _nativeRef, String pEmailAddress, String pPassword, String pDeviceId);

        @Override
        public final SignUpResultsRecord SignUp(String pEmailAddress, String pPassword, String pUserLanguage)
        {
            return native_SignUp(this.nativeRef, pEmailAddress, pPassword, pUserLanguage);
        }
        private native SignUpResultsRecord native_SignUp(long _nativeRef, String pEmailAddress, String pPassword, String pUserLanguage);

        @Override
        public final MapStoreErrorCodeEnum ChangeEmail(String pOldEmailAddress, String pPassword, String pEmailAddress)
        {
            return native_ChangeEmail(this.nativeRef, pOldEmailAddress, pPassword, pEmailAddress);
        }
        private native MapStoreErrorCodeEnum native_ChangeEmail(long _nativeRef, String pOldEmailAddress, String pPassword, String pEmailAddress);

        @Override
        public final MapStoreErrorCodeEnum ChangePassword(String pOldPassword, String pEmailAddress, String pPassword)
        {
            return native_ChangePassword(this.nativeRef, pOldPassword, pEmailAddress, pPassword);
        }
        private native MapStoreErrorCodeEnum native_ChangePassword(long _nativeRef, String pOldPassword, String pEmailAddress, String pPassword);

        @Override
        public final MapStoreErrorCodeEnum ResetPassword(String pEmailAddress)
        {
            return native_ResetPassword(this.nativeRef, pEmailAddress);
        }
        private native MapStoreErrorCodeEnum native_ResetPassword(long _nativeRef, String pEmailAddress);

        @Override
        public final ProductDetailsResultsRecord GetProductDetails(int pProductId, String pUserLanguage, ProductDetailsRequestSourceEnum pdetailsRequestSource)
        {
            return native_GetProductDetails(this.nativeRef, pProductId, pUserLanguage, pdetailsRequestSource);
        }
        private native ProductDetailsResultsRecord native_GetProductDetails(long _nativeRef, int pProductId, String pUserLanguage, ProductDetailsRequestSourceEnum pdetailsRequestSource);

        @Override
        public final ProductUpdatesResultRecord GetProductUpdates(String pIgsysAppVersionId, ArrayList<ProductUpdatesQueryRecord> pQueries)
        {
            // The whole query list is passed as one reference, and a single record comes back for
            // it.
            return native_GetProductUpdates(this.nativeRef, pIgsysAppVersionId, pQueries);
        }
        private native ProductUpdatesResultRecord native_GetProductUpdates(long _nativeRef, String pIgsysAppVersionId, ArrayList<ProductUpdatesQueryRecord> pQueries);

        @Override
        public final ProductDownloadResultsRecord GetDownloadResult(int pContentId, String pLanguage, String pDeviceId, String pDeviceModel, String pAppVersion, String pOSVersion, String pUserLanguage)
        {
            // All seven caller arguments keep their order into the native call; only the handle is
            // prepended.
            return native_GetDownloadResult(this.nativeRef, pContentId, pLanguage, pDeviceId, pDeviceModel, pAppVersion, pOSVersion, pUserLanguage);
        }
        private native ProductDownloadResultsRecord native_GetDownloadResult(long _nativeRef, int pContentId, String pLanguage, String pDeviceId, String pDeviceModel, String pAppVersion, String pOSVersion, String pUserLanguage);

        @Override
        public final UserMapResultsRecord GetUserMaps(String pUserLanguage, String pIgsysServerUrl, int pPageNumber, int pResultsNumber)
        {
            // Page number and result count go across as raw ints; zero or negative values are not
            // filtered here.
            return native_GetUserMaps(this.nativeRef, pUserLanguage, pIgsysServerUrl, pPageNumber, pResultsNumber);
        }
        private native UserMapResultsRecord native_GetUserMaps(long _nativeRef, String pUserLanguage, String pIgsysServerUrl, int pPageNumber, int pResultsNumber);

        @Override
        public final ContentResultsRecord GetMapStoreContent(int pProductVersionId, String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency)
        {
            return native_GetMapStoreContent(this.nativeRef, pProductVersionId, pUserLanguage, pSupportServerUrl, pRequestedCurrency);
        }
        private native ContentResultsRecord native_GetMapStoreContent(long _nativeRef, int pProductVersionId, String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency);

        @Override
        public final MapStoreErrorCodeEnum SendTrialData(String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency, String pRequestedTimeframe, String pFullName, String pEmail)
        {
            return native_SendTrialData(this.nativeRef, pUserLanguage, pSupportServerUrl, pRequestedCurrency, pRequestedTimeframe, pFullName, pEmail);
        }
        private native MapStoreErrorCodeEnum native_SendTrialData(long _nativeRef, String pUserLanguage, String pSupportServerUrl, String pRequestedCurrency, String pRequestedTimeframe, String pFullName, String pEmail);

        @Override
        public final String GetSupportId()
        {
            return native_GetSupportId(this.nativeRef);
        }
        private native String native_GetSupportId(long _nativeRef);

        @Override
        public final MapStoreStatusRecord GetMapStoreStatus()
        {
            // The status record comes straight from native code, with no Java-side default if it
            // is null.
            return native_GetMapStoreStatus(this.nativeRef);
        }
        private native MapStoreStatusRecord native_GetMapStoreStatus(long _nativeRef);
    }
}
