import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// MicroEmulator without a window, set up the way its Headless class does
public class Emulator {

	// sets up the device; with a MIDlet class name, starts that MIDlet and returns the current Game
	public static Game start(String midlet) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources such as /font.bin come from the test classpath.
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		ArrayList params = new ArrayList();
		// The MIDlet runs on the system class loader, so the game statics it uses are the ones the
		// tests read.
		params.add("--usesystemclassloader");
		if (midlet != null) params.add(midlet);
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Without a MIDlet only the device is set up, which Game.load and images need.
		if (midlet == null) return null;
		common.initMIDlet(true);
		// The cast holds only while a Game is the current displayable.
		return (Game) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	// waits up to ten seconds for a condition that the game thread makes true
	public static void await(Condition c) throws Exception {
		// 200 waits of 50 ms; a condition still false after that returns quietly, so callers must
		// assert it.
		for (int i = 0; i < 200 && !c.holds(); i++) Thread.sleep(50);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	// runs frames of the game loop, drawn into an off-screen image
	public static void frames(Game game, int n) {
		// Each paint runs one frame of game logic and drawing, so the game steps without its own
		// thread.
		Graphics g = Image.createImage(176, 220).getGraphics();
		while (--n >= 0) game.paint(g);
	}
}
