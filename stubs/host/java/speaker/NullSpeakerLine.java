// Stand-in for a speaker (no sound card here): it plays silence at real-time pace.
// A SourceDataLine whose written frames are "played" by the wall clock while it is started.
package speaker;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

final class NullSpeakerLine implements SourceDataLine {
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    /** The buffer, so how far writes may run ahead of the clock: as asked, kept within 50-200 ms. */
    private static final double DEFAULT_SECONDS = 0.15;
    private static final double MIN_SECONDS = 0.05;
    private static final double MAX_SECONDS = 0.2;

    private final NullSpeakerMixer mixer;
    private final Object lock = new Object();
    /**
     * The gain can be set and read back, but nothing in this line reads it, so it changes no
     * output, unlike a Java Sound line, where master gain scales what is played.
     */
    private final FloatControl gain =
        new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, -1, 0f, "dB") { };

    private AudioFormat format = DEFAULT_FORMAT;
    private int frameSize = DEFAULT_FORMAT.getFrameSize();
    private float frameRate = DEFAULT_FORMAT.getSampleRate();
    private int bufferSize;
    private boolean open;
    private boolean started;
    private long written;      // frames written since open
    private double played;     // frames played since open, never more than written
    private long lastNanos;    // when played was last brought up to date
    private int generation;    // bumped by flush and close, which end a blocked write

    NullSpeakerLine(NullSpeakerMixer mixer) {
        this.mixer = mixer;
    }

    /** Brings the clock up to now; it runs only while started and stalls when everything is played. */
    private void advance() {
        long now = System.nanoTime();
        if (open && started) {
            played = Math.min(written, played + (now - lastNanos) * (double) frameRate / 1e9);
        }
        lastNanos = now;
    }

    private long queuedFrames() {
        return written - (long) played;
    }

    /** Waits on the lock for about the time the given frames take to play, 1 to 10 ms. */
    private boolean waitFor(long frames) {
        long millis = started ? Math.max(1, Math.min(10, (long) Math.ceil(frames * 1000.0 / frameRate))) : 10;
        try {
            lock.wait(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ---- SourceDataLine ----

    @Override
    public void open(AudioFormat format, int bufferSize) {
        synchronized (lock) {
            if (open) {
                if (format.matches(this.format)) {
                    return;
                }
                throw new IllegalStateException("Line is already open with format " + this.format);
            }
            if (!NullSpeakerMixer.supports(format)) {
                throw new IllegalArgumentException("Null speaker does not support format " + format);
            }
            this.format = format;
            frameSize = format.getSampleSizeInBits() / 8 * format.getChannels();
            frameRate = format.getSampleRate();
            double bytesPerSecond = (double) frameRate * frameSize;
            double seconds = bufferSize > 0 ? bufferSize / bytesPerSecond : DEFAULT_SECONDS;
            seconds = Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
            this.bufferSize = Math.max(1, (int) (seconds * frameRate)) * frameSize;
            written = 0;
            played = 0;
            started = false;
            lastNanos = System.nanoTime();
            open = true;
        }
        mixer.opened(this);
    }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    /** Blocks while the buffer is full, so writes stay at most one buffer ahead of the clock. */
    @Override
    public int write(byte[] b, int off, int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("not a whole number of frames: " + len + " bytes");
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len + ", length " + b.length);
        }
        synchronized (lock) {
            int gen = generation;
            int done = 0;
            while (done < len && open && generation == gen) {
                advance();
                long free = bufferSize - queuedFrames() * frameSize;
                if (free >= frameSize) {
                    int n = (int) Math.min(free - free % frameSize, len - done);
                    written += n / frameSize;
                    done += n;
                } else if (!waitFor((len - done) / frameSize)) {
                    break;
                }
            }
            return done;
        }
    }

    @Override
    public void drain() {
        synchronized (lock) {
            while (open) {
                advance();
                long left = written - (long) Math.ceil(played);
                if (left <= 0 || !waitFor(left)) {
                    return;
                }
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            advance();
            written = (long) played;
            played = written;
            generation++;
            lock.notifyAll();
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (open && !started) {
                started = true;
                lastNanos = System.nanoTime();
                lock.notifyAll();
            }
        }
    }

    @Override
    public void stop() {
        // Stop leaves generation as it is, so a write blocked on a full buffer is not released: it
        // keeps waiting in 10 ms steps until start, flush or close. Under the SourceDataLine
        // contract, stopping the line ends a blocking write, which then returns the bytes written
        // so far.
        synchronized (lock) {
            advance();
            started = false;
            lock.notifyAll();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            advance();
            open = false;
            started = false;
            generation++;
            lock.notifyAll();
        }
        mixer.closed(this);
    }

    @Override
    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            advance();
            return open && started && played < written;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (lock) {
            return open && started;
        }
    }

    @Override
    public AudioFormat getFormat() {
        synchronized (lock) {
            return format;
        }
    }

    @Override
    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            advance();
            return (int) (bufferSize - queuedFrames() * frameSize);
        }
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getLongFramePosition() {
        synchronized (lock) {
            advance();
            return (long) played;
        }
    }

    @Override
    public long getMicrosecondPosition() {
        synchronized (lock) {
            advance();
            return (long) (played * 1e6 / frameRate);
        }
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    // ---- Line ----

    @Override
    public Line.Info getLineInfo() {
        return NullSpeakerMixer.SOURCE_INFO;
    }

    @Override
    public Control[] getControls() {
        return new Control[] {gain};
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.MASTER_GAIN;
    }

    @Override
    public Control getControl(Control.Type control) {
        if (control == FloatControl.Type.MASTER_GAIN) {
            return gain;
        }
        throw new IllegalArgumentException("Null speaker has no control " + control);
    }

    /** Listeners are accepted and never told anything. */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
