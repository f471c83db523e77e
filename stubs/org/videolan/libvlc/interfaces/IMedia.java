// Stand-in for org.videolan.libvlc.interfaces.IMedia (libvlc-all 3.6.0): only the members VlcEngine uses;
// test/run class path only.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia extends IVLCObject<IMedia.Event> {
    void setHWDecoderEnabled(boolean enabled, boolean force);
    void addOption(String option);
    Uri getUri();

    class Event extends AbstractVLCEvent {
        protected Event(int type) { super(type); }
    }

    /** An elementary stream of the media. */
    abstract class Track {
        public final int type;
        public final int id;

        protected Track(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** A video stream; its size is what VlcEngine reads. */
    class VideoTrack extends Track {
        public final int height;
        public final int width;

        /** Stand-in constructor (the real one takes every codec detail). */
        public VideoTrack(int id, int width, int height) {
            super(1, id);
            this.width = width;
            this.height = height;
        }
    }
}
