// Stand-in for MIDP javax.microedition.media.Manager: MIDI players on javax.sound.midi.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class Manager {
    /** Reads a Standard MIDI File; anything else throws MediaException. The type is not checked. */
    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        try {
            return new MidiPlayer(MidiSystem.getSequence(new ByteArrayInputStream(in.readAllBytes())));
        } catch (InvalidMidiDataException ex) {
            throw new MediaException(ex.getMessage());
        }
    }

    /** Plays on the default sequencer and synthesizer; with no sound device it goes through the states silently. */
    private static class MidiPlayer implements Player, VolumeControl {
        private final Sequence sequence;
        private Sequencer sequencer;
        private int state = UNREALIZED;
        private int loops = 1;
        private int level = 100;
        private boolean muted;

        MidiPlayer(Sequence sequence) {
            this.sequence = sequence;
        }

        public synchronized void realize() throws MediaException {
            // Calls on a closed player do nothing here: realize, and through it prefetch and
            // start, sees a state other than UNREALIZED, and stop sees one other than STARTED;
            // MIDP throws IllegalStateException instead.
            if (state != UNREALIZED) {
                return;
            }
            try {
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
                sequencer.setSequence(sequence);
                applyLoops();
            } catch (MidiUnavailableException ex) {
                if (sequencer != null) {
                    sequencer.close();
                }
                sequencer = null;
            } catch (InvalidMidiDataException ex) {
                sequencer.close();
                throw new MediaException(ex.getMessage());
            }
            state = REALIZED;
        }

        public synchronized void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == PREFETCHED) {
                if (sequencer != null) {
                    sequencer.start();
                    applyVolume();
                }
                state = STARTED;
            }
        }

        public synchronized void stop() throws MediaException {
            if (state == STARTED) {
                if (sequencer != null) {
                    sequencer.stop();
                }
                state = PREFETCHED;
            }
        }

        public synchronized void close() {
            if (sequencer != null) {
                sequencer.close();
                sequencer = null;
            }
            state = CLOSED;
        }

        public synchronized int getState() {
            return state;
        }

        /** -1 loops forever; n > 0 plays n times. */
        public synchronized void setLoopCount(int count) {
            // A count of 0 is not rejected, unlike MIDP, which throws IllegalArgumentException;
            // with a sequencer it becomes 0 - 1 = -1, Sequencer.LOOP_CONTINUOUSLY, so it loops
            // forever.
            loops = count;
            applyLoops();
        }

        public Control getControl(String type) {
            // Only the short name matches; the full javax.microedition.media.control.VolumeControl
            // name gives null here, while MIDP accepts it.
            return "VolumeControl".equals(type) ? this : null;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            applyVolume();
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
            applyVolume();
        }

        public synchronized boolean isMuted() {
            return muted;
        }

        private void applyLoops() {
            if (sequencer != null) {
                sequencer.setLoopCount(loops == -1 ? Sequencer.LOOP_CONTINUOUSLY : loops - 1);
            }
        }

        /** Controller 7 (channel volume) on all 16 channels, to whatever the sequencer plays into. */
        private void applyVolume() {
            if (sequencer == null) {
                return;
            }
            try {
                for (Transmitter t : sequencer.getTransmitters()) {
                    for (int channel = 0; channel < 16; channel++) {
                        t.getReceiver().send(new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 7,
                                muted ? 0 : level * 127 / 100), -1);
                    }
                }
            } catch (InvalidMidiDataException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
