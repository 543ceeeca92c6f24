// Stand-in for a gap of Robolectric: its Os.setenv/Os.getenv do nothing, so this shadow of
// libcore.io.Linux keeps the process environment that the app sets for its native side.
package com.seltebex.stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    private static final Map<String, String> environment = new HashMap<>(System.getenv());

    @Implementation
    protected String getenv(String name) {
        synchronized (environment) { return environment.get(name); }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (environment) {
            if (overwrite || !environment.containsKey(name)) environment.put(name, value);
        }
    }
}
