package standin;

import com.Allabex.ImportExport.Generated.ConverterTimeFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native converter's time format switch: with the old format, exported times
 * carry a "+00:00" offset instead of "Z".
 */
@Implements(ConverterTimeFormat.class)
public class ShadowConverterTimeFormat {
    @Implementation
    protected static void useOldTimeFormat(boolean value) {
        FeatureFiles.setOldTimeFormat(value);
    }

    @Implementation
    protected static boolean usingOldTimeFormat() {
        return FeatureFiles.isOldTimeFormat();
    }
}
