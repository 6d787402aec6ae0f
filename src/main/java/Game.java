/**
 * Background loop that, every speed milliseconds, adds speed to elapsed and, while mc.state is 1,
 * flips frameIndex every 300 ms when hitTile > 0 and counts muzzleFlash down, repainting
 * synchronously only if either changed.
 */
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
			// pause() swallows interruptions and just continues.
			boolean repaint = false;
			pause(speed);
			elapsed += speed;
			if (MDoom.mc.state == 1) {
				if (MDoom.mc.hitTile > 0 && (elapsed % 300) == 0) {
					MDoom.mc.frameIndex ^= 1;
					repaint = true;
				}

				if (MDoom.mc.muzzleFlash > 0) {
					MDoom.mc.muzzleFlash--;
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
