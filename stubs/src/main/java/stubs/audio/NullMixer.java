// Stand-in for an audio output device this machine lacks, dropping samples at real-time pace:
// a mixer that hands out any number of PCM SourceDataLines (NullSourceDataLine). It has no
// target lines, controls or synchronization; those members are plain.
package stubs.audio;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class NullMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Null Audio Output", "stubs",
            "Stand-in output device that drops samples at real-time pace", "1.0") { };
    static final NullMixer INSTANCE = new NullMixer();

    private static final int N = AudioSystem.NOT_SPECIFIED;
    /** Any PCM layout: rate, size, channels left open; both byte orders. */
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, N, N, N, N, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, N, N, N, N, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, N, N, N, N, N, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, N, N, N, N, N, true),
        new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, N, N, N, N, N, false),
        new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, N, N, N, N, N, true),
    };
    private static final DataLine.Info SOURCE_INFO =
            new DataLine.Info(SourceDataLine.class, FORMATS, N, N);

    private final List<NullSourceDataLine> openLines = new ArrayList<NullSourceDataLine>();
    private boolean open;

    private NullMixer() { }

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE_INFO}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(SOURCE_INFO); // requested.matches(supported)
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat format = null;
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (f.getFrameRate() > 0 && f.getFrameSize() > 0) {
                    format = f;
                    break;
                }
            }
        }
        return new NullSourceDataLine(this,
                format != null ? format : new AudioFormat(44100f, 16, 2, true, false));
    }

    /** Unlimited: every SourceDataLine is mixed, so Java Sound may pick this mixer first. */
    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? N : 0; }

    @Override
    public synchronized Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override public Line[] getTargetLines() { return new Line[0]; }

    synchronized void lineOpened(NullSourceDataLine line, boolean isOpen) {
        openLines.remove(line);
        if (isOpen) {
            openLines.add(line);
        }
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // The mixer as a Line: plain.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public synchronized void open() { open = true; }
    @Override public synchronized void close() { open = false; }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * No listener is kept, so no LineEvent is ever sent, unlike the Line contract, under which
     * added listeners are told of status changes such as open and close.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
