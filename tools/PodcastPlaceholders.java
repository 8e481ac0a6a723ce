import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the podcast sections' placeholder art (a white shape with its word cut out, which the
 * screens tint) and their short sounds (a plain tone, uncompressed WAV).
 * Run from the repository root: java tools/PodcastPlaceholders.java
 */
public class PodcastPlaceholders {
    public static void main(String[] args) throws Exception {
        String res = "src/main/res/drawable/";
        shape(res + "podcast_play.png", 72, 36, 18, "Play");
        shape(res + "podcast_pause.png", 72, 36, 0, "Pause");
        shape(res + "ic_share_black_24dp.png", 64, 32, 8, "Share");
        tone("src/main/assets/Podcast27088/chime.wav", 660, 0.4);
        tone("stubs/server/episode1.wav", 440, 0.6);
        tone("src/main/assets/Podcast27090/bell.wav", 880, 0.3);
        tone("stubs/server/podcast27090_news1.wav", 523, 0.3);
        tone("stubs/server/podcast27090_news2.wav", 587, 0.3);
        tone("src/main/assets/Podcast27089/bell.wav", 880, 0.4);
        tone("stubs/server/podcast27089_talk1.wav", 330, 0.6);
        tone("stubs/server/podcast27089_talk2.wav", 550, 0.6);
        tone("src/main/assets/Podcast27091/gong.wav", 523, 0.4);
        tone("src/main/assets/Podcast27094/gong.wav", 220, 0.4);
        tone("stubs/server/podcast27094_story1.wav", 392, 0.6);
        tone("stubs/server/podcast27094_story2.wav", 494, 0.6);
    }

    static void shape(String path, int w, int h, int arc, String word) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(java.awt.Color.WHITE);
        g.fillRoundRect(0, 0, w, h, arc, arc);
        g.setComposite(AlphaComposite.DstOut);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h * 3 / 5));
        int x = (w - g.getFontMetrics().stringWidth(word)) / 2;
        g.drawString(word, x, (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
        g.dispose();
        ImageIO.write(img, "png", new File(path));
    }

    static void tone(String path, int hz, double seconds) throws Exception {
        int rate = 8000;
        byte[] pcm = new byte[(int) (rate * seconds)];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (Math.sin(2 * Math.PI * hz * i / rate) * 60);
        }
        AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
        File out = new File(path);
        out.getParentFile().mkdirs();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, out);
    }
}
