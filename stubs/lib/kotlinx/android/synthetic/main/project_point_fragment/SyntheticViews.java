// Stand-in for the view lookup behind the Kotlin Android extensions' synthetic views: finds a view
// by id in a fragment's view (null if the fragment has no view or no such view).
package kotlinx.android.synthetic.main.project_point_fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public final class SyntheticViews {
    private SyntheticViews() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Fragment fragment, int id) {
        View root = fragment.getView();
        return root == null ? null : (T) root.findViewById(id);
    }
}
