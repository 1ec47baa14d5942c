package android.support.v13.app;

import android.app.Fragment;

/**
 * Stand-in for the Android support library's FragmentCompat: hands on to the framework.
 */
public final class FragmentCompat {

    private FragmentCompat() {
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Unlike the library, this gives no fallback before Android 6.0.
        fragment.requestPermissions(permissions, requestCode);
    }
}
