/*
 * Form that collects the player's name and e-mail and submits the last race's score over HTTP. OK
 * requires both fields to be non-empty after trimming; it then stores them in GMIDlet, rewrites
 * the saved record, returns to the game canvas and starts the form's worker thread, whose run
 * sends the request. Cancel just returns to the canvas. urlEncode is also used by the score canvas
 * to build its query string.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScoreSubmitForm extends Form implements Runnable, CommandListener {
	
	private TextField nameField;
	private TextField emailField;
	
	private HttpConnection connection;
	private int responseCode;
	private Thread worker;
	
	private Command okCommand;
	private Command cancelCommand;
	
	private static int requestCount = 0;

	
	public ScoreSubmitForm() {
		super("Submit Your Score");
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		nameField = new TextField("Name:"," ",15,TextField.ANY);
		emailField = new TextField("Email:", " ", 30, TextField.ANY);
		// Saved values replace the single-space defaults; a null value leaves the default in
		// place.
		String playerName = GMIDlet.playerName;
		if (playerName != null) {
			nameField.setString(playerName);
		}
		String playerEmail = GMIDlet.playerEmail;
		if (playerEmail != null) {
			emailField.setString(playerEmail);
		}

		this.addCommand(okCommand);
		this.addCommand(cancelCommand);

		this.append(nameField);
		this.append(emailField);
		// The thread is created here but started only when OK succeeds.
		worker = new Thread(this);
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			GMIDlet.playerName = nameField.getString().trim();
			GMIDlet.playerEmail = emailField.getString().trim();
			if (GMIDlet.playerName.equals("")
					|| GMIDlet.playerName == null
					|| GMIDlet.playerEmail.equals("")
					|| GMIDlet.playerEmail == null) {
				// The form stays on screen with a hint appended, and the record is not rewritten.
				this.append("Please fill in name and e-mail\n");
			} else {
				// The scorecard already saved the race's score; the record is written again with
				// the new name and e-mail before the submission is sent.
				GMIDlet.scoreStore.writeScores();
				GMIDlet.gameCanvas.screenState = 0;
				GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
				GMIDlet.gameCanvas.setFullScreenMode(true);
				// The submission runs on the form's own thread, so the menu answers while it waits.
				GMIDlet.instance.scoreForm.worker.start();
			}
		} else if (command == cancelCommand) {
			GMIDlet.gameCanvas.screenState = 0;
			GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
		}
	}
	
	private void submitScore() {
       try {
	      // The request sends the score of the race just finished along with the name and e-mail.
	      String url = "http://api.gamestudio.example/backend/scoresubmission.asp?game=RaceDay&score=" + GMIDlet.gameCanvas.score
			   + "&name=" + urlEncode(nameField.getString().trim()) + "&email="
			   + urlEncode(emailField.getString().trim());

	      System.out.println("urlstr=" + url);
	
	      connection = (HttpConnection) Connector.open(url);
	      // Reading the response code is what actually sends the request.
	      responseCode = connection.getResponseCode();
	      
	      System.out.println("xxxxxxxxxxxxx:" + responseCode);
	
       } catch (Exception e) {
		      e.printStackTrace();
	   } finally {
		      if (connection != null) {
			      try {
				      // Closing in finally releases the connection whether or not the request
				      // succeeded.
				      connection.close();
			      } catch (Exception e) {
			      }
		      }
	   }
    }

	// Percent-encodes a query parameter value (UTF-8); null becomes "null".
	static String urlEncode(String value) {
		String text = String.valueOf(value);
		byte[] bytes;
		try {
			// If UTF-8 is unavailable, the platform's default encoding is used instead.
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a negative byte into 0–255, so ch >> 4 indexes hex
			// correctly.
			int ch = bytes[i] & 0xFF;
			// Unreserved characters pass through and every other byte becomes %XX. Example: "a b"
			// gives "a%20b", and "é", bytes C3 A9 in UTF-8, gives "%C3%A9".
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '~') {
				sb.append((char) ch);
			} else {
				sb.append('%').append(hex.charAt(ch >> 4)).append(hex.charAt(ch & 0x0F));
			}
		}
		return sb.toString();
	}

	
	public void run() {
		submitScore();
	}

}
