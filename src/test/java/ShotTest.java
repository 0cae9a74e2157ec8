import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class ShotTest {
	static int n;
	static void shot(String name) throws Exception {
		Image img = Image.createImage(176, 220);
		Emulator.display().paint(img.getGraphics());
		java.awt.Image a = ((J2SEMutableImage) img).getImage();
		BufferedImage b = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(a, 0, 0, null);
		ImageIO.write(b, "png", new File("/work/scratch/" + (n++) + "-" + name + ".png"));
	}
	@Test
	public void run() throws Exception {
		Emulator.start("");
		Emulator.waitForScreen(17); shot("splash");
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(7); shot("lang");
		Emulator.press(Emulator.DOWN); shot("lang-down");
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(6); shot("hints");
		Emulator.press(Emulator.DOWN); Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(0); shot("main");
		for (String s : System.getProperty("keys", "").split(",")) {
			if (s.length() == 0) continue;
			if (s.startsWith("w")) { Emulator.waitForScreen(Integer.parseInt(s.substring(1))); shot("s" + s.substring(1)); continue; }
			if (s.startsWith("t")) { Emulator.ticks(Integer.parseInt(s.substring(1))); shot("t"); continue; }
			Emulator.press(Integer.parseInt(s)); shot("k" + s);
		}
	}
}
