// Stand-in for org.videolan.libvlc.interfaces.IVLCVout (libvlc-all 3.6.0): only the members VlcEngine uses;
// test/run class path only.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);
    void attachViews();
    void detachViews();
    boolean areViewsAttached();
    void setWindowSize(int width, int height);
}
