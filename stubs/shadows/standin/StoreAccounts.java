package standin;

import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.SignUpErrorEnum;
import com.Allabex.NativeMapStore.Generated.SignUpResultsRecord;
import com.Allabex.NativeMapStore.Generated.UserMapItemRecord;
import com.Allabex.NativeMapStore.Generated.UserMapResultsRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the native map store client's account part (the store's sign-in service is not
 * rebuilt): the accounts that SignUp made on this client, who is signed in, the maps each account
 * got from the store, and the trial data it sent. One instance per map store client.
 */
public final class StoreAccounts {
    /** Stand-in's rules for SignUp: the app names none. */
    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MAX_EMAIL_LENGTH = 254;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** One account of the store. */
    public static final class Account {
        public String email;
        String password;
        public final String id;
        public final List<UserMapItemRecord> maps = new ArrayList<>();
        public final List<String> trialData = new ArrayList<>();
        public int passwordResets;

        Account(String email, String password, String id) {
            this.email = email;
            this.password = password;
            this.id = id;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private Account signedIn;
    private String token = "";
    private String supportId;

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public synchronized SignUpResultsRecord signUp(String email, String password, String deviceId) {
        SignUpErrorEnum error;
        String trimmed = email == null ? "" : email.trim();
        if (signedIn != null) {
            error = SignUpErrorEnum.ERROR_USER_ALREADY_LOGGED_IN;
        } else if (trimmed.isEmpty()) {
            error = SignUpErrorEnum.ERROR_EMAIL_IS_EMPTY;
        } else if (trimmed.length() > MAX_EMAIL_LENGTH) {
            error = SignUpErrorEnum.ERROR_EMAIL_LENGTH;
        } else if (!EMAIL.matcher(trimmed).matches()) {
            error = SignUpErrorEnum.ERROR_EMAIL_IS_NOT_VALID;
        } else if (password == null || password.isEmpty()) {
            error = SignUpErrorEnum.ERROR_PASSWORD_IS_EMPTY;
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            error = SignUpErrorEnum.ERROR_PASSWORD_LENGTH;
        } else if (accounts.containsKey(key(trimmed))) {
            error = SignUpErrorEnum.ERROR_USER_ALREADY_EXISTS;
        } else {
            Account account = new Account(trimmed, password, String.valueOf(1000 + accounts.size()));
            accounts.put(key(trimmed), account);
            startSession(account);
            return new SignUpResultsRecord(true, SignUpErrorEnum.ERROR_OK);
        }
        return new SignUpResultsRecord(false, error);
    }

    public synchronized MapStoreErrorCodeEnum signIn(String email, String password, String deviceId) {
        Account account = accounts.get(key(email));
        if (account == null || password == null || !account.password.equals(password)) {
            return MapStoreErrorCodeEnum.AUTHENTICATIONERROR;
        }
        startSession(account);
        return MapStoreErrorCodeEnum.OK;
    }

    private void startSession(Account account) {
        signedIn = account;
        token = UUID.randomUUID().toString();
    }

    public synchronized boolean isAuthenticated() {
        return signedIn != null;
    }

    public synchronized String userName() {
        return signedIn == null ? "" : signedIn.email;
    }

    public synchronized String userId() {
        return signedIn == null ? "" : signedIn.id;
    }

    public synchronized String token() {
        return signedIn == null ? "" : token;
    }

    public synchronized void logout() {
        signedIn = null;
        token = "";
    }

    /** Caller's order: (current email, new email, device id); only the signed-in account's own. */
    public synchronized MapStoreErrorCodeEnum changeEmail(String currentEmail, String newEmail, String deviceId) {
        if (signedIn == null || !key(currentEmail).equals(key(signedIn.email))) {
            return MapStoreErrorCodeEnum.AUTHENTICATIONERROR;
        }
        String trimmed = newEmail == null ? "" : newEmail.trim();
        if (!EMAIL.matcher(trimmed).matches() || trimmed.length() > MAX_EMAIL_LENGTH) {
            return MapStoreErrorCodeEnum.UNKNOWNERROR;
        }
        Account other = accounts.get(key(trimmed));
        if (other != null && other != signedIn) {
            return MapStoreErrorCodeEnum.UNAUTHORIZED;
        }
        accounts.remove(key(signedIn.email));
        signedIn.email = trimmed;
        accounts.put(key(trimmed), signedIn);
        return MapStoreErrorCodeEnum.OK;
    }

    /** Caller's order: (user name, new password, device id); only the signed-in account's own. */
    public synchronized MapStoreErrorCodeEnum changePassword(String userName, String newPassword, String deviceId) {
        if (signedIn == null || !key(userName).equals(key(signedIn.email))) {
            return MapStoreErrorCodeEnum.AUTHENTICATIONERROR;
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            return MapStoreErrorCodeEnum.UNKNOWNERROR;
        }
        signedIn.password = newPassword;
        return MapStoreErrorCodeEnum.OK;
    }

    /** A reset mail goes to a known account only. */
    public synchronized MapStoreErrorCodeEnum resetPassword(String email) {
        Account account = accounts.get(key(email));
        if (account == null) {
            return MapStoreErrorCodeEnum.AUTHENTICATIONERROR;
        }
        account.passwordResets++;
        return MapStoreErrorCodeEnum.OK;
    }

    /** Caller's order: (login, device id, full name, phone, address, organization). */
    public synchronized MapStoreErrorCodeEnum sendTrialData(String login, String deviceId, String fullName, String phone, String address, String organization) {
        if (signedIn == null) {
            return MapStoreErrorCodeEnum.AUTHENTICATIONERROR;
        }
        signedIn.trialData.add(String.join("|", login, fullName, phone, address, organization));
        return MapStoreErrorCodeEnum.OK;
    }

    /** The support id of this client: made once, the same afterwards. */
    public synchronized String supportId() {
        if (supportId == null) {
            supportId = UUID.randomUUID().toString().substring(0, 8).toUpperCase(java.util.Locale.ROOT);
        }
        return supportId;
    }

    /** GetDownloadResult while signed in: the account now has the product (latest version kept). */
    public synchronized void recordMap(UserMapItemRecord map) {
        if (signedIn == null) {
            return;
        }
        signedIn.maps.removeIf(m -> m.getProductId() == map.getProductId());
        signedIn.maps.add(map);
    }

    /** Caller's order: (user name, device id, offset, count): the signed-in account's maps from offset, at most count. */
    public synchronized UserMapResultsRecord userMaps(String userName, String deviceId, int offset, int count) {
        if (signedIn == null || !key(userName).equals(key(signedIn.email))) {
            return new UserMapResultsRecord(new ArrayList<>(), MapStoreErrorCodeEnum.AUTHENTICATIONERROR, "Not signed in");
        }
        ArrayList<UserMapItemRecord> page = new ArrayList<>();
        for (int i = Math.max(0, offset); i < signedIn.maps.size() && page.size() < count; i++) {
            page.add(signedIn.maps.get(i));
        }
        return new UserMapResultsRecord(page, MapStoreErrorCodeEnum.OK, "");
    }

    public synchronized Account account(String email) {
        return accounts.get(key(email));
    }
}
