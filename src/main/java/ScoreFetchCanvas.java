/*
 * Full-screen canvas that fetches and shows the global high-score list. Its constructor starts a
 * worker thread that wakes every 60 ms; each time state is set to 1, the worker makes one HTTP
 * request, reads the body into scoreText, and parseLines splits it into the lines that paint
 * draws. The back keys close any open connection and hand the display back to the game canvas.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScoreFetchCanvas extends Canvas implements Runnable {
	private HttpConnection connection;
	private String scoreText;
	private String[] lines;
	private int lineCount;

	private int lineSpacing;
	private Thread worker;
	
	int state = 0;

	ScoreFetchCanvas() {
		lineSpacing = 25;
		super.setFullScreenMode(true);
		worker = new Thread(this);
		this.worker.start();
	}

	
	private void parseLines() {
		try {
			int lineindex = 0;
			// The line count is the number after '{'. Example: "1st 500~~2nd 300~~{2" gives a
			// two-slot array, filled with "1st 500" and "2nd 300" before the loop stops at "{2".
			String[] parsed = new String[Integer.parseInt(scoreText.substring(
					scoreText.indexOf('{') + 1, scoreText.length()))];
			while (scoreText.indexOf("~~") != -1) {
				parsed[lineindex] = scoreText.substring(0, scoreText
						.indexOf("~~"));
				scoreText = scoreText
						.substring(scoreText.indexOf("~~") + 2);
				// lineindex stops at the last slot, so any extra segments overwrite that slot
				// instead of running past the end of the array.
				if (lineindex < parsed.length - 1) {
					lineindex++;
				}
			}
			// paint draws lineCount lines, so the lines are handed over only once they are filled.
			lines = parsed;
			lineCount = parsed.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	public final void run() {
		while (true) {
			if (state == 1) {
				InputStream in = null;
				try {
					scoreText = "";
					final String url = "http://api.gamestudio.example/backend/globalhighscore1.asp?game=RaceDay&series="
							+ "N240_320" + "&name=" + ScoreSubmitForm.urlEncode(GMIDlet.playerName)
							+ "&email=" + ScoreSubmitForm.urlEncode(GMIDlet.playerEmail);

					System.out.println("urlstr=" + url);
					connection = (HttpConnection) Connector.open(url);
					in = connection.openInputStream();
					connection.getType();
					connection.getLength();
					connection.getResponseCode();
					int ch;
					while ((ch = in.read()) != -1) {
						// Each byte becomes one char, so only single-byte characters come through
						// unchanged.
						scoreText += (char) ch;
					}
					System.out.println("str=" + scoreText);
					parseLines();
				} catch (Exception exception) {
					// A failed fetch returns to the game canvas in screenState 0 rather than
					// showing an empty list.
					GMIDlet.gameCanvas.screenState = 0;
					GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
					exception.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (connection != null) {
						try {
							connection.close();
						} catch (Exception e) {
						}
					}
				}
			}
			// Incrementing past 1 makes each setting of state to 1 trigger exactly one fetch.
			if (state > 0) {
				state++;
			}
			try {
				Thread.sleep(60L);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());

	       if(GMIDlet.gameCanvas.background == null) {
	    	   try {GMIDlet.gameCanvas.background=Image.createImage("/menu.png");} catch(Exception e) { }  
	       }
	       g.drawImage(GMIDlet.gameCanvas.background, 0, 0, Graphics.TOP|Graphics.LEFT);

		for (int i = 0; i < lineCount; i++) {
			if (i < 6) {
				GMIDlet.fontLight.drawString(g, lines[i], GameCanvas.instance.screenWidth/2,
						110 + lineSpacing * i,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		GMIDlet.fontLight.drawString(g, Text.backLabel, 22,
				GameCanvas.instance.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);

		// Requesting another repaint keeps the canvas redrawing continuously.
		this.repaint();
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -6:
		case Canvas.KEY_STAR:
		case 21:
		case -21:
			try {
				if (connection != null)
					connection.close();
				System.gc();
				GMIDlet.gameCanvas.screenState = 4;
				GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
			} catch (Exception e) {
			}
			return;
		}
		return;
	}

}
