import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Writes a short plain tone as an uncompressed WAV (8 kHz, 16-bit, mono), the bundled and served
 * sample sounds: java tools/MakeWav.java OUT.wav SECONDS HERTZ
 */
public class MakeWav {
    public static void main(String[] args) throws Exception {
        float rate = 8000;
        int frames = (int) (rate * Double.parseDouble(args[1]));
        double hertz = Double.parseDouble(args[2]);
        byte[] data = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short s = (short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000);
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, new File(args[0]));
    }
}
