import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MDoom extends MIDlet implements CommandListener {
	public static Display display;
	public static MapCanvas mc;

	Command startCommand;
	Command exitCommand;
	Command fireCommand;

	public void startApp() {
		// A resume after pauseApp shows the game as it was left.
		if (startCommand != null) {
			display.setCurrent(mc);
			return;
		}
		startCommand = new Command("Start", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.SCREEN, 2);
		fireCommand = new Command("Fire", Command.SCREEN, 1);

		mc = new MapCanvas();
		mc.addCommand(startCommand);
		mc.addCommand(exitCommand);
		mc.setCommandListener(this);

		mc.init();

		display = Display.getDisplay(this);
		display.setCurrent(mc);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == startCommand) {
			mc.removeCommand(startCommand);
			mc.addCommand(fireCommand);
			// State 1 lets Game run the blink and the muzzleFlash countdown.
			mc.state = 1;
			mc.repaint();
			mc.serviceRepaints();
		} else if (command == fireCommand) {
			// Game counts muzzleFlash down once per tick, about 200 ms at speed 100.
			mc.muzzleFlash = 2;
			if (mc.hitTile > 0) {
				// The last digit of hitTile selects the target; only targets 0 to 4 have a map cell
				// to clear.
				int target = mc.hitTile % 10;
				if (mc.hitsLeft[target] > 0) {
					mc.hitsLeft[target]--;
					if (mc.hitsLeft[target] == 0) {
						switch (target) {
							case 0: mc.map[14][14] = mc.EMPTY; break;
							case 1: mc.map[1][14] = mc.EMPTY; break;
							case 2: mc.map[8][8] = mc.EMPTY; break;
							case 3: mc.map[14][6] = mc.EMPTY; break;
							case 4: mc.map[6][3] = mc.EMPTY; break;
						}
						mc.targetsLeft--;
						if (mc.targetsLeft == 0) {
							// Frees the game images and collects garbage before loading the end
							// image; if loading fails, girlImage is left unset.
							mc.state = 2;
							mc.gunImage = null;
							mc.wallTexture = null;
							mc.flashImage = null;
							mc.itemImages[0] = null;
							mc.itemImages[1] = null;
							Runtime.getRuntime().gc();
							try {
								mc.girlImage = Image.createImage("/girl.png");
							} catch (Exception e) {
							}
						}
					}
				}
			}
			mc.repaint();
			mc.serviceRepaints();
		} else if (command == exitCommand)
				notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
