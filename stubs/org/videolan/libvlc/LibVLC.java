// Stand-in for org.videolan.libvlc.LibVLC (libvlc-all 3.6.0): the real one loads native code, which ends the
// JVM here. Test/run class path only; the real AAR stays the compile dependency.
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC extends VLCObject<ILibVLC.Event> implements ILibVLC {
    /** Options of the last instance made (for tests). */
    public static volatile List<String> lastOptions = new ArrayList<>();

    private final Context appContext;

    public LibVLC(Context context, List<String> options) {
        super(null);
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        lastOptions = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public Context getAppContext() { return appContext; }

    @Override
    public ILibVLC getLibVLC() { return this; }
}
