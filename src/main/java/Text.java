/**
 * Holds the game's fixed strings in public static fields so any screen can use them directly.
 * These are the seven main-menu labels, the four pause-menu labels, five car names, single labels
 * for rank, score, race time, pause and the yes/no prompts, and multi-line blocks for help, about,
 * scorecard retrieval and score submission. The blocks are stored pre-split into short fragments
 * rather than as whole paragraphs. The "(*)" in backLabel matches '*', one of the keys
 * ScoreFetchCanvas treats as back.
 */
public final class Text {
	public static String[] menuLabels = new String[] {
	   	"Start Game",
	   	"Instructions",
	   	"Sound On",
	   	"Top Score",
	   	"Global Scorecard",
	   	"About",
	   	"Exit"
	};
	
	public static String[] pauseMenu = new String[] {
	   	"Continue",
	   	"New Game",
	   	"Main  Menu",	
	   	"Exit"
	};
	
    public static String[] carNames = { 
    	"Speed Kart",
    	"Racing stripes", 
    	"Retro racer", 
    	"Red devil",
    	"White lightening",
    };

    public static String rankLabel = "RANK:";
    public static String backLabel = "Back(*)";
    public static String pauseTitle = "----  Pause  ----";
    public static String continueLabel = "Continue(*)";
    public static String yesLabel = "YES(*)";
    public static String noLabel = "NO(#)";
    
    public static String helpText[] = {
    	"Press 4 & 6 on your",
    	" mobile keypad to  ",
    	"control your race car",
    	" and keep 2 pressed",
    	"to accelerate. If you ",
    	"are an expert driver, ",
    	"press 1 & 3 to auto ",
    	"accelerate while turning.",
    	"You have 3 laps to set",
    	" the best time and grab",
    	"a place on the podium. ",
    	"Good luck and keep",
    	"the adrenaline pumping."
    };
    
    public static String aboutText[] ={
       "Did you know that Fugu",
       "is a fatal delicacy? Now", 
       "experience the same heart",
       "pounding but yet deliciously", 
       "prepared menu of games @", 
       "www.gamestudio.example.", 
       "What r u waiting for?",  
       "Get Hooked!"
    };
    
    public static String scorecardRetrievalText[] = {
      "Retrieval of Global ",
      "Scorecard depends on",
      "carrier network and",
      "handset compatibility"
    };
    
    public static String submitText[] = {
    	"Submit your score to",
    	"compete with gamers all", 
    	"around the globe.(This ",
    	"feature will depend on",
    	"carrier networks and ",
    	"handset compatibility)"
    };
    
    public static String scorecardTitle  = "SCORECARD";
    public static String raceTimeLabel = "RACE TIME:";
	public static String scoreLabel = "SCORE:";
	public static String raceQuestion = "Where do you want to race?";

}
