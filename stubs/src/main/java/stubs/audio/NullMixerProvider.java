// Stand-in for an audio output device this machine lacks, dropping samples at real-time pace:
// the Java Sound provider that offers the one NullMixer, so AudioSystem.getSourceDataLine
// (and the JDK's Gervill synthesizer behind MIDI playback) finds an output line.
package stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers exactly one mixer: null or its info gives that instance, any other info throws.
 */
public class NullMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {NullMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(NullMixer.INFO)) {
            return NullMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
