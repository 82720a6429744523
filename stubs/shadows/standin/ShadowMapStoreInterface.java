package standin;

import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.Shared.Generated.KeyValueStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native map store client's factory: it makes the client object that the
 * app's MapStoreInterface calls go to, keeping the app's key-value storage with it.
 */
@Implements(MapStoreInterface.class)
public class ShadowMapStoreInterface {

    /** The stand-in's state of one map store client. */
    public static final class Store {
        public final KeyValueStorage storage;

        Store(KeyValueStorage storage) {
            this.storage = storage;
        }
    }

    @Implementation
    protected static MapStoreInterface Create(KeyValueStorage keyValueStore) {
        return Natives.proxy("com.Allabex.NativeMapStore.Generated.MapStoreInterface$CppProxy", new Store(keyValueStore));
    }
}
