// Stand-in for org.videolan.libvlc.interfaces.ILibVLC (libvlc-all 3.6.0); test/run class path only.
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC extends IVLCObject<ILibVLC.Event> {
    Context getAppContext();

    class Event extends AbstractVLCEvent {
        protected Event(int type) { super(type); }
    }
}
