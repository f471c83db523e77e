// Stand-in for org.videolan.libvlc.interfaces.IVLCObject (libvlc-all 3.6.0); test/run class path only.
package org.videolan.libvlc.interfaces;

public interface IVLCObject<T extends AbstractVLCEvent> {
    boolean retain();
    void release();
    boolean isReleased();
    ILibVLC getLibVLC();
}
