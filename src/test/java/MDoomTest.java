/*
 * Starts MicroEmulator headless once and drives the one MDoom MIDlet through numbered steps, which
 * run in name order and share a single canvas. State carries from step to step: cleared targets
 * stay cleared, and the final steps reach the win screen and exit. Every input and paint is posted
 * to the emulator's event thread with Display.callSerially, and the test waits up to five seconds
 * on a latch. The trigonometry test sorts after step10, so it runs once the MIDlet has exited and
 * uses only the canvas's arithmetic.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A play-through in numbered steps, run in order against the one MIDlet that MicroEmulator starts
 * headless. Input and frames go through the emulator's event thread, as a user's do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MDoomTest {
	/**
	 * Shared by all steps, so each step starts where the previous one stopped.
	 */
	static MDoom midlet;
	static MapCanvas mc;

	@BeforeClass
	public static void startEmulator() throws Exception {
		// Uses in-memory record stores and the system class loader, and launches the MIDlet class
		// MDoom.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MDoom" });
		midlet = (MDoom) MIDletBridge.getCurrentMIDlet();
		mc = MDoom.mc;
		// Polls for up to 50 × 100 ms = 5 s until the canvas is on screen.
		for (int i = 0; i < 50 && !mc.isShown(); i++) Thread.sleep(100);
		assertTrue(mc.isShown());
	}

	static void onEventThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// countDown sits in finally, so a runnable that throws still releases the latch instead of
		// holding the caller for the full timeout.
		MDoom.display.callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static void press(int action) throws Exception {
		// Turns a game action such as Canvas.FIRE into this device's key code.
		onEventThread(() -> mc.keyPressed(mc.getKeyCode(action)));
	}

	static void command(Command c) throws Exception {
		onEventThread(() -> midlet.commandAction(c, mc));
	}

	/** The frame drawn right after the input, in the same turn of the event thread. */
	static Image frameAfter(Runnable input) throws Exception {
		// An off-screen mutable image the size of the canvas, so the test can read the drawn
		// pixels back.
		Image image = Image.createImage(mc.getWidth(), mc.getHeight());
		onEventThread(() -> { input.run(); mc.paint(image.getGraphics()); });
		return image;
	}

	static Image frame() throws Exception {
		return frameAfter(() -> {});
	}

	/** Whether black text crosses the screen's middle row. */
	static boolean textAcrossMiddle(Image screen) {
		for (int x = 0; x < mc.getWidth(); x++)
			if (rgb(screen, x, mc.getHeight() / 2) == 0) return true;
		return false;
	}

	static boolean flashShown(Image view) {
		// Yellow at 50,40 inside the view is where the muzzle flash is drawn.
		return rgb(view, mc.offsetX + 50, mc.offsetY + 40) == 0xffff00;
	}

	static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops alpha so comparisons use plain 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	static void place(int x, int y, int heading) throws Exception {
		onEventThread(() -> { mc.playerX = x; mc.playerY = y; mc.heading = heading; });
	}

	/** Puts the player in the middle of a cell and draws a frame, so hitTile is what is in view. */
	static Image stand(int row, int col, int heading) throws Exception {
		// x follows the column and y the row; cell 11,11 gives (368, 368).
		place(col * 32 + 16, row * 32 + 16, heading);
		return frame();
	}

	static Set<Object> commands() throws Exception {
		// getCommands is not public on Displayable, so reflection reaches its Vector, and the set
		// comparison ignores order.
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new HashSet<Object>((Vector<?>) m.invoke(mc));
	}

	/** Fires five times at the target in view, by the FIRE key or the Fire command. */
	static void fiveHits(boolean byCommand) throws Exception {
		for (int i = 0; i < 5; i++) {
			if (byCommand) command(midlet.fireCommand); else press(Canvas.FIRE);
			// Each frame recomputes hitTile, so the next shot aims at whatever is now in view.
			frame();
		}
	}

	@Test
	public void step01StartShowsTitleWithArtLoaded() throws Exception {
		// State 0 is the title screen.
		assertEquals(0, mc.state);
		assertEquals(new HashSet<Object>(Arrays.asList(midlet.startCommand, midlet.exitCommand)), commands());
		Image title = frame();
		assertEquals(0xffffff, rgb(title, 0, 0));
		assertTrue(textAcrossMiddle(title));
		// Probes single pixels of each image to show the art has loaded.
		assertEquals(0xff806040, mc.wallTexture.matrix[31][31]);
		assertEquals(0xff808080, mc.gunImage.matrix[0][0]);
		assertEquals(8, mc.flashImage.width);
		assertEquals(0xffffff00, mc.flashImage.matrix[7][11]);
		assertEquals(0xffc00000, mc.itemImages[0].matrix[0][0]);
		assertEquals(0xffc00000, mc.itemImages[0].matrix[31][31]);
		assertEquals(0xff0000c0, mc.itemImages[1].matrix[0][0]);
		assertEquals(0xff0000c0, mc.itemImages[1].matrix[31][31]);
		press(Canvas.UP);
		assertEquals(371, mc.playerX);
	}

	@Test
	public void step02StartCommandShowsTheViewWithFire() throws Exception {
		command(midlet.startCommand);
		// State 1 is the 3D view, and the command set swaps Start for Fire.
		assertEquals(1, mc.state);
		assertEquals(new HashSet<Object>(Arrays.asList(midlet.fireCommand, midlet.exitCommand)), commands());
		Image view = stand(11, 11, 0);
		assertEquals(0xc000c0, rgb(view, mc.offsetX + 48, mc.offsetY));
		assertEquals(0x404040, rgb(view, mc.offsetX + 90, mc.offsetY + 79));
		assertEquals(0x806040, rgb(view, mc.offsetX + 48, mc.offsetY + 40));
		// The gun grey and the wall colour match the pixels read from gunImage and wallTexture in
		// step01.
		assertEquals(0x808080, rgb(view, mc.offsetX + 40, mc.offsetY + 60));
		assertEquals(0x404040, rgb(view, mc.offsetX + 64, mc.offsetY + 60)); // the 32-wide gun ends at 63
	}

	@Test
	public void step03MoveForwardAndBackBlockedByWallsAndTargets() throws Exception {
		stand(11, 11, 0);
		press(Canvas.UP);
		// UP at heading 0 moves 4 pixels along +x: 368 becomes 372. Two DOWN presses then give
		// 364.
		assertEquals(11 * 32 + 20, mc.playerX);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		assertEquals(11 * 32 + 12, mc.playerX);
		assertEquals(11 * 32 + 16, mc.playerY);
		// Heading 90 moves toward smaller y; 354 − 4 = 350 would fall in row 10, so the move is
		// refused.
		place(11 * 32 + 12, 11 * 32 + 2, 90);
		press(Canvas.UP); // row 10 is a wall
		assertEquals(11 * 32 + 2, mc.playerY);
		place(6 * 32 + 2, 14 * 32 + 16, 180);
		press(Canvas.UP); // target D stands at map[14][6]
		assertEquals(6 * 32 + 2, mc.playerX);
		place(14 * 32 + 27, 11 * 32 + 16, 0);
		press(Canvas.UP); // x 479 is the last pixel of the cell before a wall
		assertEquals(14 * 32 + 27, mc.playerX);
	}

	@Test
	public void step04TurnBy45Wrapping() throws Exception {
		stand(11, 11, 0);
		// LEFT adds 45 and RIGHT subtracts 45, wrapping 0 − 45 to 315 and 315 + 45 back to 0.
		press(Canvas.LEFT);
		assertEquals(45, mc.heading);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(315, mc.heading);
		press(Canvas.LEFT);
		assertEquals(0, mc.heading);
	}

	@Test
	public void step05FireKeyClearsTargetE() throws Exception {
		stand(11, 11, 90); // a wall ahead, no target
		int[] hitsLeft = mc.hitsLeft.clone();
		press(Canvas.FIRE);
		assertArrayEquals(hitsLeft, mc.hitsLeft);
		// Facing 180 from row 6, column 4 puts target E in the next cell, map[6][3].
		stand(6, 4, 180);
		assertEquals(mc.TILE_E, mc.hitTile);
		int left = mc.targetsLeft;
		assertTrue(flashShown(frameAfter(() -> mc.keyPressed(mc.getKeyCode(Canvas.FIRE)))));
		// E counts down in slot 4 of hitsLeft. Five hits clear it: after four it is still on the
		// map, and the fifth empties the cell.
		assertEquals(4, mc.hitsLeft[4]);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		assertEquals(mc.TILE_E, mc.map[6][3]);
		press(Canvas.FIRE);
		assertEquals(mc.EMPTY, mc.map[6][3]);
		assertEquals(left - 1, mc.targetsLeft);
		frame();
		assertEquals(0, mc.hitTile);
		// The cleared cell is passable: 5 × 4 pixels takes x from 144 to 124, which is column 3.
		for (int i = 0; i < 5; i++) press(Canvas.UP);
		assertEquals(3, mc.playerX / 32);
	}

	@Test
	public void step06FireCommandClearsTargetC() throws Exception {
		stand(8, 6, 0);
		// Facing +x from row 8, column 6 targets C two cells ahead, at map[8][8]; C counts in slot
		// 2.
		assertEquals(mc.TILE_C, mc.hitTile);
		int left = mc.targetsLeft;
		fiveHits(true);
		assertEquals(0, mc.hitsLeft[2]);
		assertEquals(mc.EMPTY, mc.map[8][8]);
		assertEquals(left - 1, mc.targetsLeft);
		assertEquals(0, mc.hitTile);
		onEventThread(() -> { midlet.pauseApp(); midlet.startApp(); });
		// Reads MDoom.mc again, so the check holds even if the resume swapped canvases.
		assertEquals(left - 1, MDoom.mc.targetsLeft); // a resume keeps the game
	}

	@Test
	public void step07TouchThirds() throws Exception {
		int w = mc.getWidth(), h = mc.getHeight();
		stand(11, 11, 0);
		// Clears the flash so the corner taps below can be shown to fire nothing.
		onEventThread(() -> mc.muzzleFlash = 0);
		// Corner taps leave heading and flash unchanged. In the middle column, top steps forward
		// and bottom steps back; in the middle row, left turns left and right turns right; the
		// centre fires.
		onEventThread(() -> mc.pointerPressed(2, 2));
		onEventThread(() -> mc.pointerPressed(2, h - 2));
		assertEquals(0, mc.heading);
		assertEquals(0, mc.muzzleFlash);
		onEventThread(() -> mc.pointerPressed(w / 2, 2));
		assertEquals(11 * 32 + 20, mc.playerX);
		onEventThread(() -> mc.pointerPressed(w / 2, h - 2));
		assertEquals(11 * 32 + 16, mc.playerX);
		onEventThread(() -> mc.pointerPressed(2, h / 2));
		assertEquals(45, mc.heading);
		onEventThread(() -> mc.pointerPressed(w - 2, h / 2));
		assertEquals(0, mc.heading);
		assertTrue(flashShown(frameAfter(() -> mc.pointerPressed(w / 2, h / 2))));
	}

	@Test
	public void step08TickerCountsFlashDownAndBlinksTarget() throws Exception {
		stand(11, 11, 90);
		int frame = mc.frameIndex;
		press(Canvas.FIRE);
		// After 700 ms the ticker has counted the flash down to 0, and with no target in view
		// frameIndex has not changed.
		Thread.sleep(700);
		assertEquals(0, mc.muzzleFlash);
		assertEquals(frame, mc.frameIndex);
		stand(14, 13, 0);
		assertEquals(mc.TILE_A, mc.hitTile);
		// Polls for up to 2 s until the ticker flips frameIndex between its two values while
		// target A is in view.
		for (int i = 0; i < 20 && mc.frameIndex == frame; i++) Thread.sleep(100);
		assertEquals(frame ^ 1, mc.frameIndex);
	}

	@Test
	public void step09LastTargetShowsGirlSaved() throws Exception {
		stand(14, 13, 0);
		fiveHits(false);
		stand(14, 7, 180);
		assertEquals(mc.TILE_D, mc.hitTile);
		fiveHits(false);
		// One target remains, and B is cleared next; clearing it switches to state 2 and loads
		// girlImage.
		assertEquals(1, mc.targetsLeft);
		stand(1, 13, 0);
		assertEquals(mc.TILE_B, mc.hitTile);
		fiveHits(true);
		assertEquals(2, mc.state);
		assertNotNull(mc.girlImage);
		Image win = frame();
		// Probes 2 pixels inside a 64×80 picture centred on the screen.
		assertEquals(0xffc0c0, rgb(win, (mc.getWidth() - 64) / 2 + 2, (mc.getHeight() - 80) / 2 + 2));
		assertTrue(textAcrossMiddle(win));
	}

	@Test
	public void step10ExitReturnsToLauncher() throws Exception {
		command(midlet.exitCommand);
		// Polls for up to 5 s until the emulator no longer reports this MIDlet as current.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(100);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MDoom);
	}

	@Test
	public void trigonometryKeepsSignsByQuadrant() {
		// The results are scaled by 10000, and tan(30) truncates to 5773. Angles below 0 or above
		// 360 wrap, and tan at 90 and 270 returns 999999999.
		assertEquals(5000, mc.sin(30));
		assertEquals(5000, mc.sin(150));
		assertEquals(-5000, mc.sin(210));
		assertEquals(-5000, mc.sin(330));
		assertEquals(-5000, mc.sin(-30));
		assertEquals(5000, mc.sin(390));
		assertEquals(10000, mc.sin(90));
		assertEquals(-10000, mc.sin(270));
		assertEquals(5000, mc.cos(60));
		assertEquals(-5000, mc.cos(120));
		assertEquals(-5000, mc.cos(240));
		assertEquals(5000, mc.cos(300));
		assertEquals(5000, mc.cos(-60));
		assertEquals(10000, mc.cos(0));
		assertEquals(-10000, mc.cos(180));
		assertEquals(10000, mc.tan(45));
		assertEquals(-10000, mc.tan(135));
		assertEquals(5773, mc.tan(30));
		assertEquals(999999999, mc.tan(90));
		assertEquals(999999999, mc.tan(270));
	}
}
