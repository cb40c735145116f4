// Stand-in for an audio output device this machine lacks, dropping samples at real-time pace:
// a SourceDataLine with a buffer that empties at frame rate * frame size bytes per second while
// the line is started. write() blocks while the buffer is full, as on a sound card, so a writer
// (e.g. the JDK's Gervill synthesizer) runs in real time; the samples themselves are dropped.
package stubs.audio;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Every state field is guarded by the instance monitor, and each reader calls update() first, so
 * queued and played follow System.nanoTime rather than any device. Frames leave the buffer only
 * while started, at frameRate per second, and update() carries over the fractional remainder.
 * Waits are woken by notifyAll in start, stop, flush and close, and a flush bumps flushCount so
 * that a blocked write returns its partial count.
 */
final class NullSourceDataLine implements SourceDataLine {

    private final NullMixer mixer;
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private AudioFormat format;
    private int frameSize = 1;
    private float frameRate = 1;
    private long bufferFrames;
    private boolean open;
    private boolean started;
    private long queued;       // frames in the buffer, not yet "played"
    private long played;       // frames consumed since open
    private long lastNanos;    // time up to which the buffer's draining is accounted
    private long flushCount;

    NullSourceDataLine(NullMixer mixer, AudioFormat defaultFormat) {
        this.mixer = mixer;
        this.format = defaultFormat;
    }

    /** Consumes the frames that real time has played since lastNanos. Call holding the lock. */
    private void update() {
        long now = System.nanoTime();
        if (!started || queued == 0) {
            lastNanos = now;
            return;
        }
        long frames = (long) ((now - lastNanos) * (double) frameRate / 1e9);
        if (frames >= queued) {
            played += queued;
            queued = 0;
            lastNanos = now;
        } else if (frames > 0) {
            played += frames;
            queued -= frames;
            lastNanos += (long) (frames * 1e9 / frameRate);
        }
    }

    @Override
    public void open(AudioFormat fmt, int bufferSize) {
        if (fmt.getFrameRate() <= 0 || fmt.getFrameSize() <= 0 || !mixer.isLineSupported(
                new DataLine.Info(SourceDataLine.class, fmt))) {
            throw new IllegalArgumentException("Unsupported format: " + fmt);
        }
        synchronized (this) {
            if (open) {
                if (!fmt.matches(format)) {
                    throw new IllegalStateException("Line already open with format " + format);
                }
                return;
            }
            format = fmt;
            frameSize = fmt.getFrameSize();
            frameRate = fmt.getFrameRate();
            // Half a second by default, like the JDK's own lines; at least one frame.
            long frames = bufferSize > 0 ? bufferSize / frameSize : (long) (frameRate / 2);
            bufferFrames = Math.max(1, frames);
            open = true;
            started = false;
            queued = 0;
            played = 0;
            lastNanos = System.nanoTime();
        }
        mixer.lineOpened(this, true);
        fire(LineEvent.Type.OPEN);
    }

    @Override public void open(AudioFormat fmt) { open(fmt, AudioSystem.NOT_SPECIFIED); }
    @Override public void open() { open(format); }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            started = false;
            queued = 0;
            notifyAll();
        }
        mixer.lineOpened(this, false);
        fire(LineEvent.Type.CLOSE);
    }

    @Override public synchronized boolean isOpen() { return open; }

    @Override
    public int write(byte[] b, int off, int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len);
        }
        long want = len / frameSize;
        long done = 0;
        synchronized (this) {
            long flushes = flushCount;
            try {
                while (open && done < want && flushes == flushCount) {
                    update();
                    long n = Math.min(bufferFrames - queued, want - done);
                    if (n > 0) {
                        queued += n;
                        done += n;
                    } else if (started) {
                        // Sleep until the buffer has room for the rest (or one buffer's worth).
                        long frames = Math.min(want - done, bufferFrames);
                        wait(Math.max(1, (long) Math.ceil(frames * 1000.0 / frameRate)));
                    } else {
                        // The SourceDataLine contract says a blocked write stops blocking when the
                        // line is stopped. This line differs: a write on a stopped line keeps
                        // waiting, and only start, flush or close ends it.
                        wait(); // a stopped line with a full buffer: until start/flush/close
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return (int) (done * frameSize);
    }

    @Override
    public void drain() {
        synchronized (this) {
            try {
                update();
                while (open && queued > 0) {
                    if (started) {
                        wait(Math.max(1, (long) Math.ceil(queued * 1000.0 / frameRate)));
                    } else {
                        wait();
                    }
                    update();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public synchronized void flush() {
        update();
        queued = 0;
        flushCount++;
        notifyAll();
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || started) {
                return;
            }
            update();
            started = true;
            notifyAll();
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!open || !started) {
                return;
            }
            update();
            started = false;
            notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    @Override public synchronized boolean isRunning() { return started; }
    @Override public synchronized boolean isActive() { return started; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public synchronized int getBufferSize() { return (int) (bufferFrames * frameSize); }

    @Override
    public synchronized int available() {
        if (!open) {
            return 0;
        }
        update();
        return (int) ((bufferFrames - queued) * frameSize);
    }

    @Override public int getFramePosition() { return (int) getLongFramePosition(); }

    @Override
    public synchronized long getLongFramePosition() {
        update();
        return played;
    }

    @Override
    public long getMicrosecondPosition() {
        long frames = getLongFramePosition();
        synchronized (this) {
            return (long) (frames * 1e6 / frameRate);
        }
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    @Override
    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, NullMixer.FORMATS,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void fire(LineEvent.Type type) {
        LineListener[] ls;
        synchronized (listeners) {
            ls = listeners.toArray(new LineListener[0]);
        }
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : ls) {
            l.update(event);
        }
    }
}
