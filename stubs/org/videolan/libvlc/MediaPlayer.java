// Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-all 3.6.0): only the members VlcEngine uses, with the
// real signatures and event constants. It decodes nothing: play() reports Playing and one video output to the
// listener on the main looper. Test/run class path only; the real AAR stays the compile dependency.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer extends VLCObject<MediaPlayer.Event> {

    // ---- hooks for tests (static: VlcEngine makes its own players) ----
    /** Audio tracks the next players list; null = none. */
    public static volatile TrackDescription[] testAudioTracks = null;
    /** Subtitle tracks the next players list; null = none. */
    public static volatile TrackDescription[] testSpuTracks = null;
    /** When set, play() reports EncounteredError instead of Playing. */
    public static volatile boolean testFail = false;
    /** Video outputs reported after Playing (0 = audio only). */
    public static volatile int testVoutCount = 1;
    /** Length in ms reported by getLength() (0 = live, not seekable). */
    public static volatile long testLength = 0;
    /** URL of the last media played by any player. */
    public static volatile String lastUrl = null;
    /** Number of play() calls by all players. */
    public static volatile int playCount = 0;

    /** Clears the hooks. */
    public static void resetTest() {
        testAudioTracks = null; testSpuTracks = null; testFail = false; testVoutCount = 1; testLength = 0;
        lastUrl = null; playCount = 0;
    }

    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 256;
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int PausableChanged = 270;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;
        public static final int RecordChanged = 286;

        protected Event(int type) { super(type); }
        protected Event(int type, long arg1) { super(type, arg1); }
        protected Event(int type, float argf) { super(type, argf); }

        public int getVoutCount() { return (int) arg1; }
        public float getBuffering() { return argf1; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<MediaPlayer.Event> {}

    public static class TrackDescription {
        public final int id;
        public final String name;

        /** Stand-in constructor (the real one is private). */
        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new Vout();
    private volatile EventListener listener;
    private Uri uri;
    private boolean playing;
    private long time;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(ILibVLC libVLC) { super(libVLC); }

    public IVLCVout getVLCVout() { return vout; }

    public synchronized void setMedia(IMedia media) { uri = media == null ? null : media.getUri(); }

    public synchronized void setEventListener(EventListener listener) { this.listener = listener; }

    public void play() {
        synchronized (this) {
            playing = !testFail;
            lastUrl = uri == null ? null : uri.toString();
            playCount++;
            TrackDescription[] at = testAudioTracks;
            if (audioTrack < 0 && at != null && at.length > 0) audioTrack = at[0].id;
        }
        if (testFail) { post(new Event(Event.EncounteredError)); return; }
        post(new Event(Event.Playing));
        post(new Event(Event.Vout, (long) testVoutCount));
    }

    public synchronized void stop() { playing = false; time = 0; }
    public synchronized void pause() { playing = false; }
    public synchronized boolean isPlaying() { return playing; }
    public boolean isSeekable() { return getLength() > 0; }
    public synchronized long getTime() { return time; }
    public synchronized long setTime(long time) { this.time = time; return time; }
    public long getLength() { return testLength; }

    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public String getAspectRatio() { return aspectRatio; }
    public void setAspectRatio(String aspect) { aspectRatio = aspect; }

    public TrackDescription[] getAudioTracks() { return copy(testAudioTracks); }
    public synchronized int getAudioTrack() { return audioTrack; }
    public synchronized boolean setAudioTrack(int index) { audioTrack = index; return true; }
    public TrackDescription[] getSpuTracks() { return copy(testSpuTracks); }
    public synchronized int getSpuTrack() { return spuTrack; }
    public synchronized boolean setSpuTrack(int index) { spuTrack = index; return true; }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return isPlaying() && testVoutCount > 0 ? new IMedia.VideoTrack(0, 640, 360) : null;
    }

    @Override
    void onReleased() {
        synchronized (this) { playing = false; }
        listener = null;
    }

    private static TrackDescription[] copy(TrackDescription[] t) {
        return t == null || t.length == 0 ? null : t.clone();
    }

    /** Delivers the event on the main looper, like libVLC's own handler does. */
    private void post(final Event e) {
        main.post(new Runnable() {
            @Override public void run() {
                EventListener l = listener;
                if (l != null && !isReleased()) l.onEvent(e);
            }
        });
    }

    private static class Vout implements IVLCVout {
        private boolean attached;
        public void setVideoView(SurfaceView videoSurfaceView) {}
        public synchronized void attachViews() { attached = true; }
        public synchronized void detachViews() { attached = false; }
        public synchronized boolean areViewsAttached() { return attached; }
        public void setWindowSize(int width, int height) {}
    }
}
