import javax.microedition.lcdui.Canvas;

class Game extends Thread {
	public static int speed = 100;
	static int elapsed = 0;

	void pause(int ms) {
		try {
			sleep(ms);
		} catch (Exception e) {
		}
	}

	public void run() {
		while (true) {
			// Game.java must stay first for paint; pause() swallows interruptions and just
			// continues.
			boolean repaint = false;
			pause(speed);
			elapsed += speed;
			if (MDoom.mc.state == 1) {
				// Blink flips only when elapsed lands exactly on a multiple of 300 ms, so every
				// third tick at speed 100.
				if (MDoom.mc.counter > 0 && (elapsed % 300) == 0) {
					MDoom.mc.blink ^= 1;
					repaint = true;
				}

				if (MDoom.mc.timer > 0) {
					MDoom.mc.timer--;
					repaint = true;
				}

				if (repaint) {
					MDoom.mc.repaint();
					MDoom.mc.serviceRepaints();
				}
			}
		}
	}
}
