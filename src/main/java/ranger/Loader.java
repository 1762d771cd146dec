package ranger;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music from one resource. midiPlayer is never null: when no real player can be made
 * (missing resource, no MIDI support) a silent one that only tracks its state stands in, so the
 * canvas can still read getState() and start it again.
 */
public class Loader {

    public javax.microedition.media.Player midiPlayer;

    /** Loads path as mime, ready to start; volume is 0..100, loops the play count (-1 = forever). */
    public Loader(String path, String mime, int volume, int loops) {
        javax.microedition.media.Player p;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
            p.realize();
            p.prefetch();
            p.setLoopCount(loops);
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                v.setLevel(volume);
            }
        } catch (Throwable e) {
            p = null;
        }
        midiPlayer = p != null ? p : new Silent();
    }

    public void play() {
        try {
            midiPlayer.start();
        } catch (Exception e) {
            // no sound
        }
    }

    /** Pauses; the player stays prefetched and resumes from here on start(). */
    public void pause() {
        try {
            midiPlayer.stop();
        } catch (Exception e) {
            // no sound
        }
    }

    /** Stops and rewinds; the player can be started again. */
    public void stop() {
        try {
            midiPlayer.stop();
            midiPlayer.setMediaTime(0);
        } catch (Exception e) {
            // no sound
        }
    }

    /** A player without sound that only tracks its state. */
    private static class Silent implements javax.microedition.media.Player {

        private int state = PREFETCHED;

        public void realize() {
        }

        public void prefetch() {
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            if (state != CLOSED) {
                state = STARTED;
            }
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state != CLOSED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "audio/midi";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control getControl(String type) {
            return null;
        }

        public Control[] getControls() {
            return new Control[0];
        }
    }
}
