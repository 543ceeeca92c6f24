// Stand-in for a gap of Robolectric: ParcelFileDescriptor.detachFd() fails there. This gives the
// open descriptor to the caller and keeps the descriptor's owner referenced so it is never closed
// behind the caller's back.
package com.seltebex.stubs;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    private static final List<ParcelFileDescriptor> detached = new ArrayList<>();
    @RealObject private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        synchronized (detached) { detached.add(descriptor); }
        return getFd();
    }
}
