// Stand-in for a speaker (no sound card here): it plays silence at real-time pace.
// The Java Sound service provider that offers the "Null speaker" mixer.
package speaker;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class NullSpeakerProvider extends MixerProvider {
    private static final NullSpeakerMixer MIXER = new NullSpeakerMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {NullSpeakerMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(NullSpeakerMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not a mixer of this provider: " + info);
    }
}
