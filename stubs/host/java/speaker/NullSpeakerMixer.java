// Stand-in for a speaker (no sound card here): it plays silence at real-time pace.
// The one mixer, "Null speaker": it gives SourceDataLines for 8/16-bit PCM, any rate, 1-2 channels.
package speaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class NullSpeakerMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Null speaker", "stand-in",
        "Plays silence at real-time pace (no sound card here)", "1.0") { };
    static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, formats(),
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final List<NullSpeakerLine> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    /** PCM signed and unsigned, 8 and 16 bits, 1 and 2 channels, both byte orders, any rate. */
    private static AudioFormat[] formats() {
        List<AudioFormat> formats = new ArrayList<>();
        for (AudioFormat.Encoding encoding : new AudioFormat.Encoding[] {
                AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
            for (int bits = 8; bits <= 16; bits += 8) {
                for (int channels = 1; channels <= 2; channels++) {
                    for (boolean bigEndian : new boolean[] {false, true}) {
                        formats.add(new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, channels,
                            bits / 8 * channels, AudioSystem.NOT_SPECIFIED, bigEndian));
                    }
                }
            }
        }
        return formats.toArray(new AudioFormat[0]);
    }

    static boolean supports(AudioFormat format) {
        return format.getSampleRate() > 0 && SOURCE_INFO.isFormatSupported(format);
    }

    void opened(NullSpeakerLine line) {
        openLines.add(line);
    }

    void closed(NullSpeakerLine line) {
        openLines.remove(line);
    }

    // ---- Mixer ----

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SOURCE_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        // The asked info matches ours when ours is at least as capable (its formats, its line class).
        return info.matches(SOURCE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Null speaker does not support " + info);
        }
        return new NullSpeakerLine(this);
    }

    /** Any number of lines, so AudioSystem takes this mixer for SourceDataLines (it wants mixing). */
    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Null speaker does not synchronize lines");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Null speaker does not synchronize lines");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    // ---- Line (the mixer itself) ----

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Null speaker has no control " + control);
    }

    /**
     * Listeners on the mixer are dropped, so opening and closing it send no events, whereas a Java
     * Sound line tells its listeners of OPEN and CLOSE.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
