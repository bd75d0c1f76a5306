/*
 * Persists the five top scores and the player's name and e-mail in the RMS store "RaceDay" as one
 * UTF string in record 1, laid out as @s0#s1$s2%s3^s4&name_email-. The constructor opens or
 * creates the store. On first run it writes a default record; otherwise it parses the saved string
 * into gameCanvas.topScores and the GMIDlet name fields. saveScores merges a new score into the
 * table, and writeScores rewrites record 1 from the current values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScoreStore {
	
	private RecordStore rs;
	private String gameData;
	
	public ScoreStore(GMIDlet parent) {
		try {
			rs = RecordStore.openRecordStore("RaceDay", true );
			// An empty store gets the default record with zero scores; as the first record added,
			// it receives ID 1, which getRecord and setRecord rely on.
			if (rs.getNumRecords() == 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DataOutputStream dos = new DataOutputStream(baos);
			    gameData = "@0#0$0%0^0&_-";
			    GMIDlet.playerName = "";
			    GMIDlet.playerEmail = "";
			    try {
			    	dos.writeUTF(gameData);
			    	byte[] bytes = baos.toByteArray();
			    	dos.close();
			    	baos.close();
			    	rs.addRecord(bytes, 0, bytes.length);
			    } catch (IOException ioe) {
			    	ioe.printStackTrace();
			    } catch (RecordStoreNotOpenException e) {
			    	e.printStackTrace();
			    } catch (RecordStoreFullException e) {
			    	e.printStackTrace();
			    } catch (RecordStoreException e) {
			 	    e.printStackTrace();
			    }
			} else {
			    try {
			    	byte[] bytes = rs.getRecord(1);
			    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			    	DataInputStream dis = new DataInputStream(bais);
			    	// readUTF reads back the length-prefixed string that writeUTF stored.
			    	gameData = dis.readUTF();
			    	dis.close();
			    	bais.close();
			    } catch (RecordStoreNotOpenException e) {
			    	e.printStackTrace();
			    } catch (InvalidRecordIDException e) {
			    	e.printStackTrace();
			    } catch (RecordStoreException e) {
			 	    e.printStackTrace();
			    } catch (IOException ioe) {
			    	ioe.printStackTrace();
			    }
			    System.out.println("gamedata=" + gameData);
			    // Each value sits between two markers. Example: "@120#90$75%0^0&Ace_mail-" yields
			    // the scores 120, 90, 75, 0 and 0, the name "Ace" and the e-mail "mail".
			    GMIDlet.gameCanvas.topScores[0] = Integer.parseInt(gameData.substring(gameData.indexOf("@")+1,gameData.indexOf("#")));
			    GMIDlet.gameCanvas.topScores[1] = Integer.parseInt(gameData.substring(gameData.indexOf("#")+1,gameData.indexOf("$")));
			    GMIDlet.gameCanvas.topScores[2] = Integer.parseInt(gameData.substring(gameData.indexOf("$")+1,gameData.indexOf("%")));
			    GMIDlet.gameCanvas.topScores[3] = Integer.parseInt(gameData.substring(gameData.indexOf("%")+1,gameData.indexOf("^")));
			    GMIDlet.gameCanvas.topScores[4] = Integer.parseInt(gameData.substring(gameData.indexOf("^")+1,gameData.indexOf("&")));
			    GMIDlet.playerName = gameData.substring(gameData.indexOf("&")+1,gameData.indexOf("_"));
			    // the trailing "-" terminates the record; names and e-mails may contain "-" themselves
			    GMIDlet.playerEmail = gameData.substring(gameData.indexOf("_")+1,gameData.lastIndexOf("-"));
			}
		    System.out.println(gameData);
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex) {
		    ex.printStackTrace();
		} catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
	}
	
	final void saveScores() {
		// The score must be a decimal number apart from surrounding spaces, otherwise parseInt
		// throws.
		int score = Integer.parseInt(GMIDlet.gameCanvas.score.trim());
		int tempscore=0;
		for (int i=0 ; i<5 ; i++) {
			// A higher score takes the slot, and the score it displaces moves down to compete for
			// the next slot. Example: [100, 80, 60, 40, 20] with 70 becomes [100, 80, 70, 60, 40],
			// dropping 20. A score that only equals an entry does not go above it.
			if (score > GMIDlet.gameCanvas.topScores[i]) {
				tempscore = GMIDlet.gameCanvas.topScores[i];
				GMIDlet.gameCanvas.topScores[i] = score;
				score = tempscore;
			}
		}
		writeScores();
	}

	/**
	 * Persists the five top scores as they stand, with the player's name and e-mail.
	 */
	final void writeScores() {
		gameData = "@" + GMIDlet.gameCanvas.topScores[0] + "#" + GMIDlet.gameCanvas.topScores[1]+ "$" +
		               GMIDlet.gameCanvas.topScores[2] + "%" + GMIDlet.gameCanvas.topScores[3]+ "^" +
		               GMIDlet.gameCanvas.topScores[4] + "&" + GMIDlet.playerName+ "_" + GMIDlet.playerEmail + "-";
		System.out.println("Save::gamedata=" + gameData);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    try {
	    	dos.writeUTF(gameData);
	    	byte[] bytes = baos.toByteArray();
	    	// This overwrites record 1, so the record created by the constructor must already
	    	// exist.
	    	rs.setRecord(1, bytes, 0, bytes.length);
	    	dos.close();
	    	baos.close();
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    } catch (RecordStoreNotOpenException e) {
	    	e.printStackTrace();
	    } catch (InvalidRecordIDException e) {
	    	e.printStackTrace();
	    } catch (RecordStoreFullException e) {
	    	e.printStackTrace();
	    } catch (RecordStoreException e) {
	 	    e.printStackTrace();
	    }
	}

}
