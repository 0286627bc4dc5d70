/*
 * Checks that the volume-change observer of VolumePreference.SeekBarVolumizer moves its seek bar
 * to the stream's current volume.
 */
package android.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    @Test
    public void aVolumeChangeMovesTheSeekBarToTheStreamVolume() {
        Context context = RuntimeEnvironment.getApplication();
        SeekBar seekBar = new SeekBar(context);
        // SeekBarVolumizer is an inner class, so it is created through an enclosing
        // VolumePreference instance.
        VolumePreference.SeekBarVolumizer volumizer = new VolumePreference(context, null).new SeekBarVolumizer(context, seekBar, AudioManager.STREAM_MUSIC);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // onChange is called directly rather than waiting for a notification. The seek bar must
        // then show 7, the music volume set just before.
        new VolumePreference$SeekBarVolumizer$1(volumizer, null).onChange(false);
        assertEquals(7, seekBar.getProgress());
    }
}
