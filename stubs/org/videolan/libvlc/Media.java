// Stand-in for org.videolan.libvlc.Media (libvlc-all 3.6.0): keeps the URI and options, no native code.
// Test/run class path only.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media extends VLCObject<IMedia.Event> implements IMedia {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoder;

    public Media(ILibVLC libVLC, Uri uri) {
        super(libVLC);
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hwDecoder = enabled; }

    public void addOption(String option) {
        synchronized (options) { options.add(option); }
    }

    public synchronized Uri getUri() { return uri; }

    /** The options added so far (stand-in only). */
    public List<String> options() {
        synchronized (options) { return new ArrayList<>(options); }
    }
}
