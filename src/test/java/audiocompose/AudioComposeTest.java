package audiocompose;

import android.media.MediaExtractor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvifen.audiocompose.decoder.AudioFragment;
import com.lanvifen.audiocompose.decoder.BaseDecoder;
import com.lanvifen.audiocompose.decoder.Mp3Decoder;
import com.lanvifen.audiocompose.decoder.PcmDataMixer;
import com.lanvifen.audiocompose.decoder.PcmDecoder;
import com.lanvifen.audiocompose.decoder.SoundFormatDetector;
import com.lanvifen.audiocompose.decoder.WavDecoder;
import com.lanvifen.audiocompose.utils.ComposeListener;
import com.lanvifen.audiocompose.utils.ComposeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioComposeTest.DeviceMediaExtractor.class)
public class AudioComposeTest {
    /** As on a device, MediaExtractor finds no extractor for a headerless (raw PCM) file. */
    @Implements(MediaExtractor.class)
    public static class DeviceMediaExtractor extends ShadowMediaExtractor {
        @Implementation @Override
        protected void setDataSource(String path) {
            AudioComposeTest.<RuntimeException>raise(new IOException("Failed to instantiate extractor."));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Composes and records what the listener was told. */
    private String compose(boolean noBgm, List<AudioFragment> fragments, String bgm, String out) {
        final String[] told = {null};
        ComposeUtil.getInstance().ComposeAudio(noBgm, fragments, bgm, out, new ComposeListener() {
            @Override public void composeFinish(String path) { told[0] = path; }
            @Override public void composeFailure() { told[0] = "failure"; }
        });
        return told[0];
    }

    @Test
    public void composePlacesFragmentsOverTheBackgroundIntoA16kMonoWav() throws Exception {
        String bgm = wav("bgm.wav", constant(1000, 1000));
        background(bgm, 1000);
        String out = dir.getRoot() + "/out.wav";
        List<AudioFragment> fragments = new ArrayList<>(Arrays.asList(
                new AudioFragment(wav("b.wav", constant(200, -2000)), 600, 200),
                new AudioFragment(pcm("a.pcm", constant(400, 4000)), 200, 300)));
        assertEquals(out, compose(false, fragments, bgm, out));
        byte[] wav = Files.readAllBytes(new File(out).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(44 + 32000, wav.length);
        assertEquals(32000, header.getInt(40));
        assertEquals(16000, header.getInt(24));
        assertEquals(1, header.getShort(22));
        assertEquals(16, header.getShort(34));
        short[] s = samples(wav, 44);
        // background alone, voice/2 + background/2, background in the gap, the second fragment, the tail
        assertEquals(Arrays.asList(1000, 1000, 2500, 2500, 1000, 1000, -500, -500, 1000, 1000),
                at(s, 100, 199, 200, 499, 500, 599, 600, 799, 800, 999));

        assertEquals(out, compose(true, fragments, bgm, out)); // noBgm: the voice alone under the fragments
        assertEquals(Arrays.asList(1000, 4000, 1000, -2000), at(samples(Files.readAllBytes(new File(out).toPath()), 44), 100, 300, 550, 700));

        assertEquals("failure", compose(false, fragments, bgm, dir.getRoot() + "/missing/out.wav"));
        assertEquals("failure", compose(false, new ArrayList<AudioFragment>(), bgm, out));
        List<AudioFragment> missing = new ArrayList<>(Arrays.asList(new AudioFragment(dir.getRoot() + "/none.pcm", 0)));
        assertEquals("failure", compose(false, missing, bgm, out));
    }

    @Test
    public void backgroundShorterThanTheVoiceKeepsLaterFragmentsInPlace() throws Exception {
        String bgm = wav("short.wav", constant(100, 1000));
        background(bgm, 100);
        String out = dir.getRoot() + "/out.wav";
        List<AudioFragment> fragments = new ArrayList<>(Arrays.asList(
                new AudioFragment(pcm("a.pcm", constant(500, 4000)), 0, 500),
                new AudioFragment(wav("b.wav", constant(100, -2000)), 700, 100),
                new AudioFragment(pcm("c.pcm", constant(100, 4000)), 900, 100)));
        assertEquals(out, compose(false, fragments, bgm, out));
        byte[] wav = Files.readAllBytes(new File(out).toPath());
        assertEquals(44 + 1000 * 32, wav.length);
        // the background ends inside the first fragment: silence from there, later fragments still in place
        assertEquals(Arrays.asList(2500, 2500, 2000, 2000, 0, 0, -1000, -1000, 0, 0, 2000, 2000),
                at(samples(wav, 44), 0, 99, 100, 499, 500, 699, 700, 799, 800, 899, 900, 999));
    }

    @Test
    public void handlerFormPostsTheResultOverAnMp3Background() throws Exception {
        String bgm = mp3("bgm.mp3", sine(16000, 1, 1000, 8000), 16000, 1);
        background(bgm, 1000);
        String out = dir.getRoot() + "/out.wav";
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        List<AudioFragment> fragments = new ArrayList<>(Arrays.asList(new AudioFragment(pcm("a.pcm", constant(300, 4000)), 200)));
        ComposeUtil.getInstance().ComposeAudio(RuntimeEnvironment.getApplication(), fragments, bgm, out, 0, false, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(ComposeUtil.FLAG_COMPOSE, messages.get(0).what);
        assertEquals(Boolean.TRUE, messages.get(0).obj);

        short[] s = samples(Files.readAllBytes(new File(out).toPath()), 44);
        assertEquals(32000 / 2, s.length);
        short[] decoded = samples(readAll(new Mp3Decoder(bgm)), 0);
        for (int ms : new int[]{100, 300, 600, 900}) {
            int i = ms * 16;
            int voice = ms >= 200 && ms < 499 ? 4000 >> 1 : 0;
            assertEquals("at " + ms + " ms", voice == 0 ? decoded[i] : voice + (decoded[i] >> 1), s[i]);
        }

        ComposeUtil.getInstance().ComposeAudio(RuntimeEnvironment.getApplication(), fragments, bgm, out, 0, true, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size()); // sharing posts nothing
    }

    @Test
    public void detectorTellsFormatsApartAndPicksTheirDecoders() throws Exception {
        String wav = wav("x.wav", constant(10, 1));
        String mp3 = mp3("x.mp3", sine(16000, 1, 200, 8000), 16000, 1);
        String id3 = file("x.id3", "ID3\u0003\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        String flv = file("x.flv", "FLV\u0001\u0005\0\0\0\u0009".getBytes("ISO-8859-1"));
        String pcm = pcm("x.pcm", constant(10, 4000));
        assertEquals(SoundFormatDetector.FORMAT_WAV, SoundFormatDetector.detectFormat(wav));
        assertEquals(SoundFormatDetector.FORMAT_MP3, SoundFormatDetector.detectFormat(mp3));
        assertEquals(SoundFormatDetector.FORMAT_MP3, SoundFormatDetector.detectFormat(id3));
        assertEquals(SoundFormatDetector.FORMAT_FLV, SoundFormatDetector.detectFormat(flv));
        assertEquals(SoundFormatDetector.FORMAT_PCM, SoundFormatDetector.detectFormat(pcm));
        assertEquals(SoundFormatDetector.FORMAT_PCM, SoundFormatDetector.detectFormat(null));
        assertEquals(WavDecoder.class, SoundFormatDetector.getDecoder(wav).getClass());
        assertEquals(Mp3Decoder.class, SoundFormatDetector.getDecoder(mp3).getClass());
        BaseDecoder raw = SoundFormatDetector.getDecoder(pcm), none = SoundFormatDetector.getDecoder(flv);
        assertEquals(PcmDecoder.class, raw.getClass());
        assertTrue(!raw.isEmpty() && none.isEmpty()); // FLV is not decoded: it reads as silence
    }

    @Test
    public void decodersReadBackTheirSamples() throws Exception {
        short[] ramp = new short[500];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i * 50 - 12000);
        assertArrayEquals(ramp, samples(readAll(new PcmDecoder(pcm("r.pcm", ramp))), 0));
        assertArrayEquals(ramp, samples(readAll(new WavDecoder(wav("r.wav", ramp))), 0));
        // 1 s of 44.1 kHz stereo comes out as about 1 s of 16 kHz mono (give or take the coder's frames)
        short[] mono = samples(readAll(new Mp3Decoder(mp3("s.mp3", sine(44100, 2, 1000, 10000), 44100, 2))), 0);
        assertTrue("samples " + mono.length, Math.abs(mono.length - 16000) < 3 * 576);
        int peak = 0;
        for (short v : mono) peak = Math.max(peak, Math.abs(v));
        assertTrue("peak " + peak, peak > 8000 && peak < 12000);
        // a 400 Hz sine at 16 kHz repeats every 40 samples
        int i = 8000;
        assertTrue(Math.abs(mono[i] - mono[i + 40]) < 1500 && Math.abs(mono[i] + mono[i + 20]) < 1500);
    }

    @Test
    public void mixerHalvesAndSumsInBothByteOrders() {
        byte[] a = {(byte) 0xD4, (byte) 0xFE, 0x30, 0x75}, b = {0x64, 0x00}; // LE -300, 30000 and 100
        assertArrayEquals(new byte[]{(byte) 0x9C, (byte) 0xFF, (byte) 0x98, 0x3A}, PcmDataMixer.mix(a, b, false)); // -100, 15000
        byte[] c = {(byte) 0xFE, (byte) 0xD4, 0x75, 0x30}, d = {0x00, 0x64, 0x75, 0x30}; // BE -300, 30000 and 100, 30000
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x9C, 0x75, 0x30}, PcmDataMixer.mix(c, d, true)); // -100, 30000
        assertArrayEquals(a, PcmDataMixer.mix(a, null, false));
        assertNull(PcmDataMixer.mix(new byte[0], new byte[0], false));
    }

    // ---- fixtures

    private static void background(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static short[] constant(int ms, int value) {
        short[] s = new short[ms * 16];
        Arrays.fill(s, (short) value);
        return s;
    }

    private static short[] sine(int rate, int channels, int ms, int amplitude) {
        int frames = rate * ms / 1000;
        short[] s = new short[frames * channels];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++) s[i * channels + c] = (short) (amplitude * Math.sin(2 * Math.PI * 400 * i / rate));
        return s;
    }

    private static byte[] bytes(short[] s) {
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : s) b.putShort(v);
        return b.array();
    }

    private static short[] samples(byte[] data, int from) {
        short[] s = new short[(data.length - from) / 2];
        ByteBuffer.wrap(data, from, data.length - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    private static List<Integer> at(short[] s, int... ms) {
        List<Integer> values = new ArrayList<>();
        for (int m : ms) values.add((int) s[m * 16]);
        return values;
    }

    private static byte[] readAll(BaseDecoder decoder) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2304];
        int n;
        while ((n = decoder.read(buffer, buffer.length)) > 0) out.write(buffer, 0, n);
        decoder.close();
        return out.toByteArray();
    }

    private String file(String name, byte[] data) throws IOException {
        File f = new File(dir.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f.getPath();
    }

    private String pcm(String name, short[] s) throws IOException {
        return file(name, bytes(s));
    }

    private String wav(String name, short[] s) throws IOException {
        byte[] data = bytes(s);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        out.write(data);
        return file(name, out.toByteArray());
    }

    private String mp3(String name, short[] s, int rate, int channels) throws IOException {
        LameEncoder encoder = new LameEncoder(new AudioFormat(rate, 16, channels, true, false), 128,
                LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = bytes(s), buffer = new byte[encoder.getMP3BufferSize()];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < pcm.length; pos += encoder.getPCMBufferSize()) {
            out.write(buffer, 0, encoder.encodeBuffer(pcm, pos, Math.min(encoder.getPCMBufferSize(), pcm.length - pos), buffer));
        }
        out.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return file(name, out.toByteArray());
    }
}
