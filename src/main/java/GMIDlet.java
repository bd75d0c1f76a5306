/*
 * Application entry point that builds the shared objects once and keeps them in static fields for
 * the rest of the game. The constructor loads three bitmap fonts and the score canvas; startApp
 * then creates the display, the game canvas and the score store. playMusic and stopMusic manage a
 * single looping MIDI player, and stopMusic also runs when the application is destroyed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

	static GMIDlet instance;

	public static Display display;
	public static GameCanvas gameCanvas;
	public static ScoreStore scoreStore;
	public static ScoreFetchCanvas scoreScreen;
	
	public static BitmapFont fontRegular;
	public static BitmapFont fontLight;
	public static BitmapFont fontBold;
	
	public static Player music;

	public static String playerName;
	public static String playerEmail;
	
	public ScoreSubmitForm scoreForm;

	public GMIDlet() {
		try {
			fontRegular = BitmapFont.load("/14_1_Fugu.fnt", 0x00000010);
			fontLight = BitmapFont.load("/14_0_Fugu.fnt",  0x00000010);
			fontBold = BitmapFont.load("/20b_0_Fugu.fnt", 0x00000010);
			scoreScreen = new ScoreFetchCanvas();
		} catch (Exception e) {
			// A failure here leaves the remaining fonts and scoreScreen null.
			System.out.println("font is not create!!");
		}
	}

	public void startApp() {
		try {
			instance = this;
			// Setup runs only on the first startApp, so coming back from a pause does not rebuild
			// the canvas or the store.
			if (display == null) {
				display = Display.getDisplay(instance);
				gameCanvas = new GameCanvas(instance);
				gameCanvas.setFullScreenMode(true);
				// The store is created after gameCanvas because its constructor writes the saved
				// scores into gameCanvas.topScores.
				scoreStore = new ScoreStore(instance);
				gameCanvas.initLayout();
				gameCanvas.run();
				display.setCurrent(gameCanvas);
			}
		} catch (Exception e) {
			System.out.println("start up exception." + e);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean destroy) {
		stopMusic();
	}
	
	public static void playMusic() {		
		InputStream is = null;
		try {
			String resourceName = "/bg.mid";
			// A player that is already playing is left alone, so repeated calls do not restart the
			// tune.
			if ((music == null) || (music.getState() != Player.STARTED)) 
			{
				// A player that is stopped but not closed is released before its replacement is built.
				stopMusic();
				is = instance.getClass().getResourceAsStream(resourceName);
				music = Manager.createPlayer(is, "audio/midi");
				music.realize();
				music.prefetch();
				// A loop count of -1 makes the tune repeat until it is stopped.
				music.setLoopCount(-1);
				VolumeControl vc = (VolumeControl)music.getControl("VolumeControl");
			    if (null != vc)
			    {
			    	vc.setLevel(100);
			    }
				music.start();
				is.close();
				is=null;
			}
		} catch (Exception e) {
			// handle exception from music player creation
			try {
				// If createPlayer itself threw, music is still null.
				music.close();
			} catch (Exception ee) {
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static void stopMusic() {
		if (music != null) {
			// Each release step has its own try, so a failing stop still lets deallocate and close
			// run.
			try {
				music.stop();
			} catch (Exception e) {	}
			try {
				music.deallocate();
			} catch (Exception e1) { }
			try {
				music.close();
			} catch (Exception e2) { 	}
			music = null;
		}
	}
}
