import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Referensi buat MIDlet (Main Class)
public class RMIDlet extends MIDlet {
	
	// Bagian ini dipanggil ketika game dijalankan
	// Menampilkan splash screen dulu, game dimulai setelah splash selesai
	public final void startApp() throws MIDletStateChangeException {
		// startApp also runs on resume, so every start shows a fresh splash before startGame.
		SplashCanvas splash = new SplashCanvas(this);
		splash.startThread();
	}
	
	// Bagian ini dipanggil ketika game di-minimize
	public final void pauseApp() {
		DisplayManager.appEvent(2);
		notifyPaused();
	}
	
	// Bagian ini dipanggil ketika game di-close
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
 		DisplayManager.destroy();
	}
	
	public void cleanup() {
		
	}
	
	// Dipanggil setelah splash screen selesai
	// Pada pemanggilan pertama, simpan instance-nya ke DisplayManager.midlet
	public void startGame() throws MIDletStateChangeException {
		// Only the first startGame stores this MIDlet in DisplayManager.midlet; later calls take the else branch.
		if (DisplayManager.midlet == null) {
			DisplayManager.midlet = this;
			DisplayManager.appEvent(1);
		} else {
			DisplayManager.appEvent(3);
		}
	}
}
