// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It holds
// only what SelteBexActivity uses: getLibraries(), their loading in onCreate, and setWindowStyle.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private static Activity current;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // SDL loads these before it starts the native side; libraries that are not built here
        // (SDL's own, the shader compiler) are skipped.
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
                Log.i(TAG, "loaded lib" + lib + ".so");
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "skipped lib" + lib + ".so: " + e.getMessage());
            }
        }
        setContentView(new View(this));
    }

    /** Fullscreen hides the system bars, as SDL does for a fullscreen window. */
    public static void setWindowStyle(boolean fullscreen) {
        Activity activity = current;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            WindowInsetsController bars = activity.getWindow().getInsetsController();
            if (bars == null) return;
            if (fullscreen) {
                bars.hide(WindowInsets.Type.systemBars());
                bars.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else bars.show(WindowInsets.Type.systemBars());
            Log.i(TAG, "window style: " + (fullscreen ? "fullscreen" : "windowed"));
        });
    }
}
