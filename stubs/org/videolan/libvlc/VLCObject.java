// Stand-in for org.videolan.libvlc.VLCObject (libvlc-all 3.6.0); test/run class path only. No native code.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IVLCObject;

abstract class VLCObject<T extends AbstractVLCEvent> implements IVLCObject<T> {
    private final ILibVLC libVLC;
    private int refs = 1;

    VLCObject(ILibVLC libVLC) { this.libVLC = libVLC; }

    public synchronized boolean isReleased() { return refs == 0; }

    public final synchronized boolean retain() {
        if (refs == 0) return false;
        refs++;
        return true;
    }

    public final void release() {
        boolean last;
        synchronized (this) {
            if (refs == 0) return;
            last = --refs == 0;
        }
        if (last) onReleased();
    }

    /** Called once when the last reference is released. */
    void onReleased() {}

    public ILibVLC getLibVLC() { return libVLC; }
}
