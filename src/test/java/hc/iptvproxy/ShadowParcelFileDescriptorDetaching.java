package hc.iptvproxy;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

// Robolectric's ParcelFileDescriptor keeps its file apart and has no detachFd, where a
// device's hands the number over and closes only the object. This one does the same.
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorDetaching extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws IOException {
        int fd = getFd();
        FileDescriptor descriptor = getFileDescriptor();
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        close();
        return fd;
    }
}
