/*
 * Exercises the score submission form and the global scorecard against a local ScoreServer on a
 * free port. The game reaches that server through the http.proxyHost and http.proxyPort system
 * properties. Helpers open the form from the scorecard at state 15, fill it in, press its commands
 * by reflection, and wait for the canvas to show a given state. Tests cover submitting and
 * fetching, an empty field, a server that never answers and a refused connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoreServerTest {

	private GameCanvas canvas;
	private ScoreServer server;

	@Before
	public void startGameAndServer() throws Exception {
		canvas = RunningGame.start();
		// Port 0 lets the system pick a free port, and port() reports the one actually bound.
		server = new ScoreServer(0);
		useProxyPort(server.port());
	}

	@After
	public void stopServer() {
		// Stopping after each test frees the port. The proxy properties stay set until the next
		// test's setup overwrites them.
		server.stop();
	}

	private static void useProxyPort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Leaves the scorecard of a race that scored the given score and answers YES(*) to the submit question. */
	private ScoreSubmitForm openForm(String score) throws Exception {
		canvas.score = score;
		canvas.screenState = 15;
		// '5' leaves the scorecard and '*' answers yes. The form appears on the event thread, so
		// the helper waits for it to become current.
		canvas.keyPressed('5');
		canvas.keyPressed('*');
		RunningGame.waitForCurrent(GMIDlet.instance.scoreForm);
		return GMIDlet.instance.scoreForm;
	}

	private static void press(ScoreSubmitForm form, String command) throws Exception {
		// The command fields are private, so each one is read by reflection and handed to
		// commandAction as the phone would.
		form.commandAction((Command) RunningGame.field(form, command), form);
	}

	/** Fills the form after a race that scored the given score and presses OK, which returns to the menu. */
	private void pressOk(String name, String email, String score) throws Exception {
		ScoreSubmitForm form = openForm(score);
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(email);
		press(form, "okCommand");
		// OK is expected to bring back the canvas at state 0, whether or not the server has
		// answered.
		waitForMenuEntry(0);
	}

	private void submit(String name, String email, String score) throws Exception {
		// Taking the count before the press lets the wait notice this submission alone.
		final int sent = server.entries.size();
		pressOk(name, email, score);
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() {
				return server.entries.size() > sent;
			}
		});
	}

	private void waitForMenuEntry(final int screenState) throws Exception {
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() {
				return GMIDlet.display.getCurrent() == canvas && canvas.screenState == screenState;
			}
		});
	}

	@Test
	public void submittedScoresShowUpBestFirstOnTheGlobalScorecard() throws Exception {
		// Zeroed top scores make 700 and 900 the only stored results.
		canvas.topScores = new int[5];
		submit("Ann", "ann@example.org", "700");
		submit("Bob", "bob@example.org", "900");
		assertEquals("bob@example.org", server.entries.get(1).email);

		// each race stands once in the five best, and the record keeps the last name and e-mail
		GMIDlet.playerName = null;
		new ScoreStore(GMIDlet.instance);
		assertEquals("[900, 700, 0, 0, 0]", java.util.Arrays.toString(canvas.topScores));
		assertEquals("Bob", GMIDlet.playerName);
		assertEquals("bob@example.org", GMIDlet.playerEmail);

		canvas.screenState = 4;
		// '5' on state 4 opens state 202, and a second '5' fetches the global list into
		// ScoreFetchCanvas.
		canvas.keyPressed('5');
		assertEquals(202, canvas.screenState);
		canvas.keyPressed('5');
		final ScoreFetchCanvas scores = GMIDlet.scoreScreen;
		RunningGame.waitForCurrent(scores);
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() throws Exception {
				// The fetch finishes apart from the test thread, so the test waits until lines is
				// set.
				return RunningGame.field(scores, "lines") != null;
			}
		});
		String[] lines = (String[]) RunningGame.field(scores, "lines");
		// The server sorts the entries best first, so Bob's 900 comes before Ann's 700.
		assertEquals("1. Bob 900", lines[0]);
		assertEquals("2. Ann 700", lines[1]);

		scores.keyPressed('*');
		waitForMenuEntry(4);
	}

	@Test
	public void emptyFieldAddsANoteAndCancelSendsNothing() throws Exception {
		ScoreSubmitForm form = openForm("500");
		((TextField) form.get(0)).setString(" ");
		((TextField) form.get(1)).setString("ann@example.org");
		press(form, "okCommand");
		assertEquals(3, form.size());
		assertSame(form, GMIDlet.display.getCurrent());

		press(form, "cancelCommand");
		waitForMenuEntry(0);
		// Cancel returns to state 0, and the server has received nothing.
		assertEquals(0, server.entries.size());
	}

	@Test(timeout = 10000)
	public void okReturnsToTheMenuWhileTheServerHasNotAnswered() throws Exception {
		// This socket accepts connections but never replies. The 10-second test timeout fails the
		// test if OK waits for an answer.
		ServerSocket silent = new ServerSocket(0);
		useProxyPort(silent.getLocalPort());
		try {
			pressOk("Ann", "ann@example.org", "500");
		} finally {
			silent.close();
		}
	}

	@Test
	public void failedFetchReturnsToTheMenu() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		useProxyPort(closed.getLocalPort());
		// Closing the socket at once leaves a port with nothing listening on it, so the connection
		// is refused.
		closed.close();
		canvas.screenState = 202;
		// Even when the fetch fails, '*' on state 202 must still end on the canvas at state 0.
		canvas.keyPressed('*');
		waitForMenuEntry(0);
	}
}
