/*
 * Shows a centered logo on a black canvas for a set time, then hands control to the MIDlet. The
 * constructor loads the logo and makes the canvas current; startThread runs the frame loop on its
 * own thread, counting only frames drawn while the canvas is shown. Then finish calls cleanup and
 * startGame, so the midlet must be an RMIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* Simple Splash Screen pake Canvas
*/

public class SplashCanvas extends Canvas implements Runnable {
	public int frameDelay = 50; //miliseconds
	/**
	 * The loop runs while elapsed <= duration, so 2000 with 50 ms frames gives 41 frames before
	 * finish.
	 */
	public long duration = 2000; //miliseconds
	public long elapsed = 0;
	
	/**
	 * Static so getForeignDisplayable can reach the display; each new splash overwrites it.
	 */
	public static MIDlet midlet = null;
	
	private Image logo;
	
	public SplashCanvas(MIDlet mid) {
		midlet = mid;
		
		loadLogo();
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Returns the current screen only when it is something other than a splash, else null.
	 */
	public static Displayable getForeignDisplayable()
	{
		if (Display.getDisplay(midlet).getCurrent() != null)
		{
			if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) {
				return null;
			} else {
				return Display.getDisplay(midlet).getCurrent();
			}
		} else {
			return null;
		}
	}
	
	private void onStop() {
	}

	public void startThread() {
		Thread d = new Thread(this);
		d.start();
	}
	
	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		
		if (logo != null)
		{
			g.drawImage(logo, x, y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	public void loadLogo() {
		try {
			// If createImage throws, logo stays null and paint draws just the black background.
			logo = Image.createImage("/minisoyo.png");
		} catch (Exception ex) {
		}
	}
	
	public void update() {
		
	}
	
	// Serahkan kontrol ke MIDlet setelah splash selesai
	public void finish() throws Exception {
		
		((RMIDlet) midlet).cleanup();
		((RMIDlet) midlet).startGame();
		
	}
	
	public void run() {
		while (elapsed <= duration)
		{
			if (isShown())
			{
				long start = System.currentTimeMillis();
				
				update();
				repaint();
				serviceRepaints();
				
				int dt = (int) (System.currentTimeMillis() - start);
				if (dt < frameDelay)
				{
					try { Thread.sleep(frameDelay - dt); } catch (Exception ex) {}
					// Render time counts too: a 20 ms frame sleeps 30 and adds 50.
					elapsed += frameDelay;
				} else {
					// A frame slower than frameDelay still adds only frameDelay, so elapsed counts
					// frames, not wall time.
					elapsed += frameDelay;
				}
			} else {
				// Waits for the splash to be shown without spinning, so the display's change is seen.
				try { Thread.sleep(frameDelay); } catch (Exception ex) {}
			}
		}
		
		
		onStop();
		try {
			finish();
		} catch (Exception ex) {
		}
		
	}
}
