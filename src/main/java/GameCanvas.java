/*
 * Runs a racing game's menus, loading screens and result screens on one full-screen canvas, and
 * hands drawing and keys to a GameLoop while a race is active. The integer screenState chooses
 * what paint draws and how keyPressed responds, and many branches set a new state and call repaint
 * to move between screens. The usual route runs loading bar (111), sound question (113), splash
 * (99), main menu (0 to 6), difficulty (21), car choice (203), race loading (20, where the
 * GameLoop is created and started) and race (10). Pause (116), game over (14), summary (15) and
 * the submit question (200) follow from there. Animated screens call repaint from inside paint, so
 * each paint draws one frame, and menu images are freed before a race and reloaded after it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Read only by the top-score screen (state 22), which draws five rows and shows a zero entry
     * as a row of dashes.
     */
    public int[] topScores = new int[5];

    /**
     * Highlighted and plain menu-button images plus the selector arrows, all loaded in run; the
     * menu and pause screens draw them without a null check.
     */
    private Image buttonOff, buttonOn, arrowLeft, arrowRight;

    /**
     * Shared backdrop for the menu screens; unloadImages sets it to null before a race, and
     * loadImages or the lazy loads on screens 200 to 202 bring it back.
     */
    public Image background;

    /**
     * Both are loaded only when a screen first needs them and set back to null when that screen is
     * left, so only one full-screen picture is held at a time.
     */
    private Image gameOverImage, splashImage;

    /**
     * Counts paints of the help screen only; drawTicker uses it both to shift lines every 20
     * frames and to find the pixel offset within a row.
     */
    private int frameCount;

    private boolean ready = false;

    private GameLoop game = null;

    /**
     * Values 0 to 6 are the main menu, where the state itself is the highlighted entry; the other
     * values each name one screen in the paint switch. The constructor replaces the initial 10
     * with 111.
     */
    public int screenState = 10;

    /**
     * Counts paint calls and wraps after 2000; the first loading bar advances one step on every
     * tenth value.
     */
    private int tickCount = 0;

    /**
     * Progress of whichever loading bar is showing; reset to 0 each time a bar starts or ends.
     */
    private int stepCount = 0;

    /**
     * Position in the help text of the next line to scroll in, including three trailing blank
     * steps before it restarts.
     */
    private int tickerIndex = 0;

    /**
     * Highlighted pause-menu entry, kept within 0 to 3 and set back to 0 after each choice.
     */
    private int menuIndex = 0;

    /**
     * Chosen difficulty from 0 to 2, also used as the index into levelImages.
     */
    public int difficulty = 0;

    /**
     * Chosen car from 0 to 4, the index into carImages and Text.carNames.
     */
    public int carIndex = 0;

    /**
     * Direction of the car carousel animation, -1 or +1, and 0 when still; left, right and fire on
     * the car screen are ignored until it returns to 0.
     */
    private int swipeDir = 0;

    public boolean inGame = false;

    /**
     * Pixels the carousel has slid so far in the current move; it changes by 5 per frame in the
     * direction of swipeDir.
     */
    private int swipeOffset = 0;

    private int centerY;

    private int centerX;

    /**
     * Refreshed from the platform on every paint and by initLayout; the constructor's values only
     * hold until then.
     */
    public int screenHeight;

    public int screenWidth;

    /**
     * The most recently constructed canvas, which initLayout uses to read the real size.
     */
    public static GameCanvas instance = null;

    private GMIDlet midlet = null;

    /**
     * The six lines the help ticker shows, scrolled up one slot at a time by drawTicker; all start
     * blank.
     */
    private String helpMessage[];

    /**
     * Three difficulty pictures; the car screen also uses their heights for its layout, so this
     * array must be loaded while states 21 and 203 are shown.
     */
    private Image[] levelImages = null;

    private Image[] carImages = null;

    /**
     * The player's sound choice; it decides whether music is restarted after pausing, loading or
     * leaving a race.
     */
    private boolean soundOn = true;

    /**
     * Set while the pause menu is open or the canvas is hidden, and cleared when play continues or
     * the game ends.
     */
    public boolean paused = false;

    /**
     * Y position of the first menu row; most screens place their content at offsets from it.
     */
    private static int menuTop = 70;

    /**
     * Set only when hideNotify actually stopped playing music, so showNotify restarts only music
     * that it interrupted.
     */
    private boolean resumeMusic = false;

    /**
     * The summary screen shows raceTime, rankText and score; showResult replaces all three when a
     * race ends.
     */
    private String raceTime = "12.2";

    private String rankText = "32";

    String score = "323";

    public GameCanvas(GMIDlet midlet) {
        super();
        // Full-screen mode lets getWidth and getHeight cover the whole display, which every layout
        // here is based on.
        super.setFullScreenMode(true);

        helpMessage = new String[] { "", "", "", "", "", "" };

        this.midlet = midlet;

        // Starts on the loading-bar screen, which moves itself on to the sound question.
        this.screenState = 111;

        // Must be set before initLayout, which reads the canvas size through this reference.
        instance = this;

        // Placeholder size until initLayout or paint reads the real canvas size.
        this.screenWidth = 240;

        this.screenHeight = 320;
    }

    /**
     * Loads the menu backdrop and reads the real canvas size; if the image fails to load,
     * background stays null until a later load succeeds.
     */
    public final void initLayout() {
        try {
            background = Image.createImage("/menu.png");
        } catch (Exception e) {
        }
        screenHeight = instance.getHeight();
        screenWidth = instance.getWidth();
        // Shifting right by one halves the size, for example a height of 320 gives a centre of
        // 160.
        centerY = (screenHeight) >> 1;
        centerX = (screenWidth) >> 1;
    }

    /**
     * Loads the fixed menu images; an IOException stops loading at the failing file, so that image
     * and every later one stay null.
     */
    public final void run() {
        try {
            arrowLeft = Image.createImage("/arrL.png");
            arrowRight = Image.createImage("/arrR.png");
            buttonOff = Image.createImage("/btn0.png");
            buttonOn = Image.createImage("/btn1.png");
            Image pointer = Image.createImage("/pointer.png");
            levelImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                // The three difficulty images are named l1.png to l3.png, matching difficulty 0 to
                // 2.
                levelImages[i] = Image.createImage("/l" + (i + 1) + ".png");
            }
            carImages = new Image[5];
            for (int i = 0; i < 5; ++i)
                carImages[i] = Image.createImage("/car" + (i + 1) + ".png");
        } catch (IOException e) {
            System.out.println("Unable to locate or read the png file" + e);
        }
    }

    /**
     * Draws one frame of the screen chosen by screenState; screens that animate or wait for input
     * call repaint at the end, so paint keeps running while they are shown.
     */
    public final void paint(Graphics graphics) {
        // Wraps to 0 after 2000 so the counter never overflows; the step test below only looks at
        // it modulo 10.
        if (tickCount < 2000) {
            tickCount++;
        } else {
            tickCount = 0;
        }

        // The size is read again on every frame, so layouts follow any change in the canvas size.
        this.screenHeight = instance.getHeight();

        this.screenWidth = instance.getWidth();

        centerY = (screenHeight) >> 1;

        centerX = (screenWidth) >> 1;

        switch (screenState) {

        // main menu, the state is the highlighted entry
        case 0:

        case 1:

        case 2:

        case 3:

        case 4:

        case 5:

        case 6:
            System.out.println("--------------menu---------------");
            System.out.println("--------------frameInt----------"
                    + screenState);
            clearScreen(graphics);
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            // Row i is placed 33 pixels below the one above it, for example row 3 at 70 + 99 = 169
            // with its label 8 pixels lower. Only the row whose index equals screenState gets the
            // highlighted button and the regular font.
            for (int i = 0; i < Text.menuLabels.length; i++) {
                int x = 0;
                // The sound label is rewritten only while row 2 is highlighted, so it shows the
                // current soundOn value whenever that row is selected.
                if (screenState == 2) {
                    if (!soundOn) {
                        Text.menuLabels[2] = "Sound Off";
                    } else {
                        Text.menuLabels[2] = "Sound On";
                    }
                }
                if (screenState == i) {
                    graphics.drawImage(buttonOn, centerX, menuTop + i * 33,
                            Graphics.HCENTER | Graphics.TOP);
                    drawStyledText(2, graphics,
                            Text.menuLabels[i], centerX,
                            menuTop + i * 33 + 8, Graphics.HCENTER
                                    | Graphics.TOP);
                } else {
                    graphics.drawImage(buttonOff, centerX, menuTop + i * 33,
                            Graphics.HCENTER | Graphics.TOP);
                    drawStyledText(1, graphics,
                            Text.menuLabels[i], centerX,
                            menuTop + i * 33 + 8, Graphics.HCENTER
                                    | Graphics.TOP);
                }
            }
            break;
        // loading screen
        case 111:
            // stepCount rises once every 10 paints and the red fill grows 5 pixels per step inside
            // a 106-pixel frame. After 20 steps (100 pixels) the next step switches to the sound
            // question.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/loading.png");
                }

                graphics.drawImage(splashImage, centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception e) {
            }
            if (tickCount % 10 == 0)
                stepCount++;
            if (stepCount <= 20) {
                graphics.setColor(0);
                graphics.drawRect(centerX - 54, centerY + 60, 106, 8);

                graphics.setColor(0xff0000);
                graphics.fillRect(centerX - 53, centerY + 61, stepCount * 5, 7);
            } else {
                screenState = 113;
                // Clearing the loading picture makes the sound question load its own image on its
                // first frame.
                splashImage = null;
            }
            // Keeps the bar animating; without this the screen would wait for some outside
            // repaint.
            repaint();
            break;
        // sound question
        case 113:
            // Waits for a key: keyPressed turns music on for the star group and off for the pound
            // group, then moves to the splash screen.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/sound.png");
                }

                graphics.drawImage(splashImage, centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception e) {
            }

            graphics.setColor(0);
            // A 20-pixel black strip at the bottom behind the two key labels.
            graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            drawStyledText(1, graphics, "Yes(*)", 5,
                    screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
            drawStyledText(1, graphics, "No(#)",
                    screenWidth - 5, screenHeight - 5, Graphics.RIGHT
                            | Graphics.BOTTOM);
            break;
        // splash screen
        case 99:
            clearScreen(graphics);
            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                }
                // Restores the full clip in case an earlier frame narrowed it.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }
            break;
        // running race
        case 10:
            // Draws nothing when there is no game or inGame is false, so this state shows only the
            // last frame drawn.
            if (game != null && inGame) {
                game.world.render(graphics);
            }
            break;
        // race loading bar; the game is created part way through
        case 20:
            // On a 240x320 screen the bar is 120 wide at x 60; areaHeight is 640/3 - 20 = 193 and
            // barTop is 192 - 20 = 172, so the bar sits at y 172 + 96 + 10 = 278.
            int barWidth = screenWidth / 2;
            int barX = (screenWidth - barWidth) / 2;
            int areaHeight = (screenHeight << 1) / 3 - 20;
            int barTop = screenHeight * 3 / 5 - 20;
            // Steps 0 to 10 each draw one frame; the fill is (barWidth - 11) * step / 10 wide, so
            // step 10 fills the whole inner 109 pixels in the example above.
            if (stepCount < 11) {
                graphics.setColor(0);
                graphics.drawRect(barX + 5, barTop + areaHeight / 2 + 10,
                        barWidth - 10, 8);
                graphics.setColor(0xff0000);
                graphics.fillRect(barX + 6, barTop + areaHeight / 2 + 1 + 10,
                        (barWidth - 11) * stepCount / 10, 7);
                // At step 6 the menu images are freed and then the GameLoop is built, so memory is
                // released before the race allocates its own data.
                if (stepCount == 6) {
                    unloadImages();
                    if (game == null) {
                        game = new GameLoop(midlet, this);
                    }
                }
                stepCount++;
                repaint();
                break;
            }
            // Once the bar is full, a GameLoop is created if none exists and is started, and the
            // music follows soundOn before the race state is entered.
            if (game == null) {
                game = new GameLoop(midlet, this);
            }
            game.start();
            if (!soundOn) {
                GMIDlet.stopMusic();
            } else {
                GMIDlet.playMusic();
            }
            screenState = 10;
            // Reset so the next race loading bar starts empty.
            stepCount = 0;
            repaint();
            break;
        case 14:
            System.out.println("------------------gameover----------------");
            // Loaded on first display and released by keyPressed when fire moves on to the
            // summary.
            if (this.gameOverImage == null) {
                try {
                    gameOverImage = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }
            }
            // Restores the full clip before drawing, in case an earlier frame left it narrower.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(gameOverImage, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            GMIDlet.fontLight.drawString(graphics, "Press 5 or joystick", centerX,
                    screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
            break;

        case 15:
            System.out.println("------------Constants.GAMESAMARY-----------------");
            clearScreen(graphics);
            // The result rows are 25 pixels apart inside a 200x77 grey box that starts at x 20;
            // labels are drawn at x 30 and values at x 160.
            int top = menuTop + 36;
            graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            drawStyledText(1, graphics, Text.scorecardTitle,
                    screenWidth / 2 - 45, top, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(72, 72, 72);
            graphics.fillRect(20, top + 25, 200, 77);
            drawStyledText(1, graphics, Text.raceTimeLabel,
                    30, top + 25, Graphics.TOP | Graphics.LEFT);
            drawStyledText(1, graphics, raceTime, 160,
                    top + 25, Graphics.TOP | Graphics.LEFT);
            drawStyledText(1, graphics, Text.rankLabel, 30,
                    top + 50, Graphics.TOP | Graphics.LEFT);
            drawStyledText(1, graphics, rankText, 160,
                    top + 50, Graphics.TOP | Graphics.LEFT);
            drawStyledText(1, graphics, Text.scoreLabel, 30,
                    top + 75, Graphics.TOP | Graphics.LEFT);
            drawStyledText(1, graphics, score, 160,
                    top + 75, Graphics.TOP | Graphics.LEFT);
            GMIDlet.fontLight.drawString(graphics, "Press 5 or joystick", centerX,
                    screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
            repaint();
            break;
        // submit score question
        case 200:
            // The submit question: the star group opens ScoreSubmitForm, while fire or the pound
            // group returns to the main menu.
            clearScreen(graphics);
            try {
                if (background == null) {
                    background = Image.createImage("/menu.png");
                }
            } catch (Exception e) {
            }
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            GMIDlet.fontLight.drawString(graphics, Text.yesLabel, 22,
                    screenHeight - 20, Graphics.LEFT | Graphics.BOTTOM);
            GMIDlet.fontLight.drawString(graphics, Text.noLabel,
                    screenWidth - 22, screenHeight - 20, Graphics.RIGHT
                            | Graphics.BOTTOM);
            // The lines of the question are 22 pixels apart, centred on the screen.
            for (int i = 0; i < Text.submitText.length; i++) {
                GMIDlet.fontLight.drawString(graphics, Text.submitText[i], centerX,
                        menuTop + 25 + i * 22, Graphics.HCENTER
                                | Graphics.VCENTER);
            }
            repaint();
            break;

        case 23:
            System.out
                    .println("---------------Constants.HELPFRAME------------------------");
            clearScreen(graphics);
            // Only this screen advances frameCount, so the ticker pauses while help is not shown
            // and continues from where it stopped.
            ++frameCount;
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            drawTicker(graphics, Text.helpText, menuTop + 36,
                    Graphics.TOP | Graphics.LEFT);
            GMIDlet.fontLight.drawString(graphics, Text.backLabel, 5, screenHeight - 20,
                    Graphics.TOP | Graphics.LEFT);
            repaint();
            break;
        case 22:
            System.out
                    .println("------------------Constants.SCOREFRAME------------------------");
            clearScreen(graphics);
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            // A green frame for the score table, with a 1-pixel line under the heading.
            graphics.setColor(0x00cc66);
            graphics.drawRect(50, menuTop + 18, 136, 140);
            graphics.fillRect(50, menuTop + 44, 136, 1);
            GMIDlet.fontLight.drawString(graphics, "TOP SCORE", screenWidth / 2 - 45,
                    menuTop + 22, Graphics.TOP | Graphics.LEFT);
            // Five rows 18 pixels apart, one for each entry of topScores.
            for (int i = 0; i < 5; i++) {
                String scoreStr;
                if (topScores[i] == 0) {
                    scoreStr = "-----";
                } else {
                    scoreStr = String.valueOf(topScores[i]);
                }
                GMIDlet.fontLight.drawString(graphics, scoreStr, 103, menuTop + 54 + i
                        * 18, Graphics.TOP | Graphics.LEFT);
            }
            GMIDlet.fontLight.drawString(graphics, "BACK(*)", 5, screenHeight - 20,
                    Graphics.TOP | Graphics.LEFT);
            repaint();
            break;

        // about screen
        case 201:
            // Loads the backdrop if needed and draws it without clearing first; no repaint is
            // requested, so this screen is drawn once per outside repaint.
            try {
                if (background == null) {
                    background = Image.createImage("/menu.png");
                }
            } catch (Exception e) {
            }
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < Text.aboutText.length; i++) {
                GMIDlet.fontLight.drawString(graphics, Text.aboutText[i], centerX,
                        menuTop + 18 + i * 22, Graphics.HCENTER
                                | Graphics.VCENTER);
            }
            GMIDlet.fontLight.drawString(graphics, Text.backLabel, 5, screenHeight - 20,
                    Graphics.TOP | Graphics.LEFT);
            break;

        // score retrieval screen
        case 202:
            // Fire or the star group hands the display to GMIDlet.scoreScreen with its state set
            // to 1; the pound group returns to menu entry 4.
            try {
                if (background == null) {
                    background = Image.createImage("/menu.png");
                }
            } catch (Exception e) {
            }
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < Text.scorecardRetrievalText.length; i++) {
                GMIDlet.fontLight.drawString(graphics, Text.scorecardRetrievalText[i],
                        centerX, menuTop + 36 + i * 22, Graphics.HCENTER
                                | Graphics.VCENTER);
            }
            GMIDlet.fontLight.drawString(graphics, Text.continueLabel, 5,
                    screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            GMIDlet.fontLight.drawString(graphics, Text.backLabel, screenWidth - 5,
                    screenHeight - 20, Graphics.RIGHT | Graphics.TOP);
            break;
        case 203:
            System.out.println("Constants.GAMESTATE");
            clearScreen(graphics);
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            GMIDlet.fontLight.drawString(graphics, Text.carNames[carIndex], centerX,
                    menuTop + 18, Graphics.HCENTER | Graphics.TOP);
            // The arrows are centred vertically on the height of the current difficulty image, so
            // this screen relies on levelImages still being loaded.
            graphics.drawImage(arrowLeft, 32, menuTop + 36 + levelImages[difficulty].getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(arrowRight, 192,
                    menuTop + 36 + levelImages[difficulty].getHeight() / 2, Graphics.VCENTER
                            | Graphics.LEFT);
            if (swipeDir != 0) {
                // slide the cars sideways until a full slot has passed
                graphics.setClip(52, menuTop + 36, 140, 150);
                // Draws |swipeDir| + 1 = 2 cars: the current one shifted by swipeOffset and the
                // next one 150 pixels away on the opposite side, so it slides into the centre.
                // Adding 5 keeps the index non-negative, for example car 0 with swipeDir -1 draws
                // car 4.
                for (int i = 0; i < Math.abs(swipeDir) + 1; ++i) {
                    System.out.println("X" + i + "="
                            + (centerX + 150 * swipeDir + swipeOffset));
                    graphics.drawImage(carImages[(carIndex + i * swipeDir + 5)
                            % 5], centerX - 150 * swipeDir * i + swipeOffset,
                            menuTop + 36 + levelImages[difficulty].getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                // Restores the full clip so text drawn later is not cut to the carousel window.
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());

                // With swipeDir 1 the offset climbs 0, 5, ... 155 over 31 frames; on the next
                // frame it is past 150, the new carIndex is (carIndex + 1 + 5) % 5 and the
                // carousel stops.
                if (Math.abs(swipeOffset) > 150) {
                    swipeOffset = 0;
                    carIndex = (carIndex + swipeDir + 5) % 5;
                    swipeDir = 0;
                } else {
                    swipeOffset += 5 * swipeDir;
                }

            } else {
                graphics.drawImage(carImages[carIndex], centerX,
                        menuTop + 36 + levelImages[difficulty].getHeight() / 2, Graphics.HCENTER
                                | Graphics.VCENTER);
            }
            GMIDlet.fontLight.drawString(graphics, "Press 5 or joystick", centerX,
                    screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
            repaint();
            break;
        // difficulty selection
        case 21:
            clearScreen(graphics);
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            GMIDlet.fontLight.drawString(graphics, Text.raceQuestion, 20, menuTop + 8,
                    Graphics.TOP | Graphics.LEFT);
            // Any difficulty other than 0 or 1 is labelled DIFFICULT.
            if (difficulty == 0) {
                GMIDlet.fontLight.drawString(graphics, "LEVEL: EASY", centerX,
                        screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
            } else if (difficulty == 1) {
                GMIDlet.fontLight.drawString(graphics, "LEVEL: MEDIUM", centerX,
                        screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
            } else {
                GMIDlet.fontLight.drawString(graphics, "LEVEL: DIFFICULT", centerX,
                        screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.drawImage(arrowLeft, 32, menuTop + 45 + levelImages[difficulty].getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(arrowRight, 192,
                    menuTop + 45 + levelImages[difficulty].getHeight() / 2, Graphics.VCENTER
                            | Graphics.LEFT);
            // The difficulty image sits under the question, 45 pixels below menuTop, level with
            // the arrows beside it.
            graphics
                    .drawImage(levelImages[difficulty], centerX, menuTop + 45,
                            Graphics.HCENTER | Graphics.TOP);
            GMIDlet.fontLight.drawString(graphics, "Press 5 or joystick", centerX,
                    screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            break;

        // pause menu
        case 116:

            // Pause-menu rows are 37 pixels apart starting at menuTop + 36, and the one equal to
            // menuIndex is highlighted.
            clearScreen(graphics);
            graphics.drawImage(background, centerX, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < Text.pauseMenu.length; i++) {
                if (menuIndex == i) {
                    graphics.drawImage(buttonOn, centerX, menuTop + 36 + i
                            * 37, Graphics.HCENTER | Graphics.TOP);
                    drawStyledText(2, graphics,
                            Text.pauseMenu[i], centerX,
                            menuTop + 36 + i * 37 + 8, Graphics.HCENTER
                                    | Graphics.TOP);
                } else {
                    graphics.drawImage(buttonOff, centerX, menuTop + 36 + i
                            * 37, Graphics.HCENTER | Graphics.TOP);
                    drawStyledText(1, graphics,
                            Text.pauseMenu[i], centerX,
                            menuTop + 36 + i * 37 + 8, Graphics.HCENTER
                                    | Graphics.TOP);
                }
            }
            break;
        // The exit screen draws nothing; fire leaves the application and the pound group returns
        // to the menu.
        case 25:
            System.out
                    .println("------------Constants.EXITFRAME------------------");
            break;
        }
    }

    /**
     * The sound question and splash screen are handled first, then every key goes to GameLoop
     * during a race; otherwise direction keys, then fire, then the two soft-key groups are
     * checked, and each matched branch returns so one key does one thing.
     */
    protected final void keyPressed(int keyCode) {
        if (this.screenState == 113) {
            // Key codes 21, -21 and -6 are grouped with star as the "yes" keys; 22, -22 and -7 are
            // grouped with pound as the "no" keys below.
            if (keyCode == 21 || keyCode == -21 || keyCode == -6
                    || keyCode == Canvas.KEY_STAR) {
                // There is no return after this branch, so the key goes on through the checks
                // below with state 99, which none of those branches act on.
                screenState = 99;
                stepCount = 0;
                splashImage = null;
                soundOn = true;
                GMIDlet.playMusic();
                repaint();
            } else if (keyCode == 22 || keyCode == -22
                    || keyCode == -7 || keyCode == Canvas.KEY_POUND) {
                screenState = 99;
                soundOn = false;
                Text.menuLabels[2] = "Sound Off";
                stepCount = 0;
                splashImage = null;
                repaint();
            }
        } else if (this.screenState == 99) {
            System.out.println("------------------press--------------");
            splashImage = null;
            screenState = 0;
            System.gc();
            repaint();
            return;
        }
        // While inGame is true no later branch runs, so the pause branch for state 10 below is
        // reached only when inGame is false.
        if (this.inGame && game != null) {
            game.handleKey(keyCode);
            return;
        }
        if (keyCode == Canvas.KEY_NUM2
                || super.getGameAction(keyCode) == Canvas.UP) {
            if (!inGame) {
                if (screenState == 23) {
                    repaint();
                } else if (screenState >= 0
                        && screenState <= Text.menuLabels.length - 1) {
                    if (menuIndex != -1) {
                        this.screenState--;
                    }
                    if (screenState == -1) {
                        screenState = Text.menuLabels.length - 1;
                    }
                } else if (screenState == 116
                        && menuIndex >= 0 && menuIndex <= 3) {
                    if (menuIndex != -1) {
                        menuIndex--;
                    }
                    if (menuIndex == -1) {
                        menuIndex = 3;
                    }
                }
            }
            repaint();
            return;
        } else if (keyCode == Canvas.KEY_NUM4
                || super.getGameAction(keyCode) == Canvas.LEFT) {
            if (!inGame) {
                // Left moves through the main menu like up, wrapping from 0 to entry 6.
                if (screenState >= 0 && screenState <= 6) {
                    if (screenState != -1)
                        screenState--;
                    if (this.screenState == -1) {
                        this.screenState = 6;
                    }
                } else if (screenState == 21) {
                    // Difficulty wraps from 0 to 2.
                    if (difficulty != -1) {
                        difficulty--;
                    }
                    if (difficulty == -1) {
                        difficulty = 2;
                    }
                } else if (screenState == 203 && swipeDir == 0) {
                    // Starts a carousel move to the left only when no move is running, so swipeDir
                    // is never larger than 1 in size.
                    swipeDir--;
                }
            }
            repaint();
            return;
        } else if (keyCode == Canvas.KEY_NUM6
                || super.getGameAction(keyCode) == Canvas.RIGHT) {
            if (!inGame) {
                if (screenState >= 0
                        && screenState <= Text.menuLabels.length - 1) {
                    // Moving past the last entry reaches menuLabels.length and is wrapped to 0.
                    if (screenState != Text.menuLabels.length)
                        screenState++;
                    if (this.screenState == Text.menuLabels.length) {
                        this.screenState = 0;
                    }
                } else if (screenState == 21) {
                    // Difficulty wraps from 2 back to 0.
                    if (difficulty != 3) {
                        difficulty++;
                    }
                    if (difficulty == 3) {
                        this.difficulty = 0;
                    }
                } else if (screenState == 203 && swipeDir == 0) {
                    swipeDir++;
                }
            }
            repaint();
            return;
        } else if (keyCode == Canvas.KEY_NUM8
                || super.getGameAction(keyCode) == Canvas.DOWN) {
            if (!inGame) {
                if (screenState >= 0
                        && screenState <= Text.menuLabels.length - 1) {
                    if (screenState != Text.menuLabels.length)
                        screenState++;
                    if (this.screenState == Text.menuLabels.length) {
                        this.screenState = 0;
                    }
                } else if (screenState == 116
                        && menuIndex >= 0 && menuIndex <= 3) {
                    // Pause entries wrap from 3 to 0.
                    if (menuIndex != -4)
                        menuIndex++;
                    if (menuIndex == 4) {
                        menuIndex = 0;
                    }
                }
            }
            repaint();
            return;
        }
        if (keyCode == Canvas.KEY_NUM5
                || super.getGameAction(keyCode) == Canvas.FIRE) {
            if (this.screenState == 0) {
                this.screenState = 21;
                repaint();
            } else if (screenState == 203) {
                // Fire is ignored while the carousel is moving, so carIndex is settled before the
                // race loads.
                if (swipeDir == 0) {
                    this.screenState = 20;
                    repaint();
                }
            } else if (screenState == 1) {
                this.screenState = 23;
                repaint();
            } else if (screenState == 2) {
                // Toggles the music now; the menu label follows on the next paint while row 2 is
                // highlighted.
                if (soundOn) {
                    soundOn = false;
                    GMIDlet.stopMusic();
                } else {
                    soundOn = true;
                    GMIDlet.playMusic();

                }
                repaint();
            } else if (screenState == 3) {
                this.screenState = 22;
                repaint();
            } else if (screenState == 4) {
                this.screenState = 202;
                repaint();
            } else if (screenState == 5) {
                this.screenState = 201;
                repaint();
            } else if (screenState == 6) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else if (screenState == 14) {
                // Frees the game-over picture before the summary screen is shown.
                gameOverImage = null;
                screenState = 15;
                repaint();
            } else if (screenState == 10) {
            } else if (screenState == 25) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else if (screenState == 21) {

                this.screenState = 203;
                // Requests collection after the difficulty screen, before the car screen is drawn.
                System.gc();
                repaint();
            } else if (screenState == 12) {
                // resetState stops and drops the game; inGame is also cleared here.
                resetState();
                this.inGame = false;
                repaint();

            } else if (screenState == 22) {
                this.screenState = 3;
                repaint();
            } else if (screenState == 23) {
                this.screenState = 1;
                repaint();
            } else if (screenState == 15) {
                this.screenState = 200;
                // Scores are saved through GMIDlet.scoreStore as soon as the summary is accepted,
                // before the submit question appears.
                GMIDlet.scoreStore.saveScores();
                repaint();
            } else if (screenState == 200) {
                this.screenState = 0;
                this.inGame = false;
                repaint();

            } else if (screenState == 116) {
                if (menuIndex == 0) {

                    /* continue */
                    unloadImages();
                    if (soundOn)
                        GMIDlet.playMusic();
                    paused = false;
                    inGame = true;
                    // Shifts the race start time forward by the length of the pause so paused time
                    // is not counted; for example, pauseStart 10000 and a resume at 13000 adds
                    // 3000.
                    game.world.startTime += System.currentTimeMillis()
                            - game.pauseStart;
                    game.pauseStart = 0;
                    screenState = 10;
                } else if (menuIndex == 1) {
                    /* new game */
                    endGame();
                    if (soundOn)
                        GMIDlet.playMusic();
                    screenState = 21;
                } else if (menuIndex == 2) {
                    /* quit */
                    endGame();
                    if (soundOn)
                        GMIDlet.playMusic();
                    this.screenState = 0;
                } else if (menuIndex == 3) {
                    /* exit the midlet complete */
                    endGame();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
                // Reset so the next pause opens on the first entry.
                this.menuIndex = 0;
                repaint();
            } else if (screenState == 202) {
                GMIDlet.scoreScreen.state = 1;
                GMIDlet.display.setCurrent(GMIDlet.scoreScreen);
            } else if (screenState == 201) {
                this.screenState = 5;
                repaint();
            }
            return;
        }
        // The star group acts as "back" on the information screens and as "yes" on the submit
        // question.
        if (keyCode == 21 || keyCode == -21 || keyCode == -6
                || keyCode == Canvas.KEY_STAR) {
            if (screenState == 23) {
                this.screenState = 1;
                repaint();
            } else if (screenState == 22) {
                this.screenState = 3;
                repaint();
            } else if (screenState == 202) {
                GMIDlet.scoreScreen.state = 1;
                GMIDlet.display.setCurrent(GMIDlet.scoreScreen);
            } else if (screenState == 201) {
                this.screenState = 5;
                repaint();
            } else if (screenState == 200) {
                // A new ScoreSubmitForm is created on each use and shown in place of this canvas;
                // the state is set to the main menu for when the canvas returns.
                GMIDlet.instance.scoreForm = new ScoreSubmitForm();
                GMIDlet.display.setCurrent(GMIDlet.instance.scoreForm);
                this.screenState = 0;
                this.inGame = false;
            }
            return;
        } else if (keyCode == 22 || keyCode == -22 || keyCode == -7
                || keyCode == Canvas.KEY_POUND) {
            if (this.screenState == 10) {
                openPauseMenu();
            } else if (this.screenState == 12) {
                this.screenState = 0;
                repaint();
            } else if (this.screenState == 21) {
                this.screenState = 0;
                repaint();
            } else if (this.screenState == 25) {
                this.screenState = 0;
                repaint();
            } else if (this.screenState == 202) {
                this.screenState = 4;
                repaint();
            } else if (this.screenState == 200) {
                screenState = 0;
                inGame = false;
                repaint();
            }
            return;
        }
    }

    /**
     * Releases and repeats are passed to GameLoop only while a race is active.
     */
    protected final void keyReleased(int keyCode) {
        if (this.inGame && game != null) {
            game.forwardKeyReleased(keyCode);
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (this.inGame && game != null) {
            game.forwardKeyRepeated(keyCode);
            return;
        }
    }

    /**
     * Stops music only while it is playing, and records that it should restart when the canvas
     * is shown again.
     */
    public final void hideNotify() {
        if (soundOn && GMIDlet.music != null
                && GMIDlet.music.getState() == Player.STARTED) {
            try {
                GMIDlet.music.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            this.resumeMusic = true;
        }

        // Marks the game paused and records when, so the continue choice in the pause menu can
        // subtract the hidden time from the race clock.
        if (this.game != null) {
            game.canvas.paused = true;
            game.pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Restarts music only if hideNotify stopped it, clearing the flag first; it then clears the
     * game's pause flag, calls resume and repaints.
     */
    public final void showNotify() {
        if (this.resumeMusic && GMIDlet.music != null) {
            this.resumeMusic = false;
            try {
                GMIDlet.music.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        if (game != null) {
            this.game.canvas.paused = false;
            this.game.resume();
        }

        repaint();
    }

    /**
     * Stops and drops any running game and resets the difficulty, car and carousel choices; any
     * exception during this is ignored.
     */
    private void resetState() {
        try {
            paused = false;
            inGame = false;
            if (game != null) {
                game.stop();
                game = null;
            }
            difficulty = 0;
            carIndex = 0;
            swipeDir = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Style 1 draws with the light font and styles 2 to 6 with the regular font; style 0 or any
     * other value draws nothing.
     */
    public static void drawStyledText(int fontStyle, Graphics graphics,
            String string, int xPos, int yPos, int anchor) {
        switch (fontStyle) {
        case 0:
            break;
        case 1:
            GMIDlet.fontLight.drawString(graphics, string, xPos, yPos, anchor);

            break;
        case 2:
        case 3:
        case 4:
        case 5:
            GMIDlet.fontRegular.drawString(graphics, string, xPos, yPos, anchor);
            break;
        case 6:
            GMIDlet.fontRegular.drawString(graphics, string, xPos, yPos, anchor);
            break;
        }

    }

    /**
     * Resets the clip to the whole canvas before filling it black, so neither the fill nor later
     * drawing is cut by an earlier setClip.
     */
    private void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, super.getWidth(), super.getHeight());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
    }

    /**
     * Reloads the images that were freed for the race, since the pause menu draws the backdrop; it
     * stops music if sound is on and leaves the race state so keys reach the menu code.
     */
    public final void openPauseMenu() {
        loadImages();
        if (soundOn)
            GMIDlet.stopMusic();
        screenState = 116;
        inGame = false;
        paused = true;
        repaint();
    }

    /**
     * Called with the race's time, rank and score; game must be non-null here because it is marked
     * stopped before endGame drops it.
     */
    public final void showResult(String timeStr, String rankStr, String score) {
        game.stopped = true;
        raceTime = timeStr;
        rankText = rankStr;
        this.score = score;
        // The game is ended before the menu images are reloaded, so the race's data can be
        // released first.
        endGame();
        loadImages();
        screenState = 14;
        stepCount = 0;
        inGame = false;
        repaint();
    }

    /**
     * Same reset as resetState, except that game is set to null even when it was already null.
     */
    private void endGame() {
        try {
            paused = false;
            inGame = false;
            if (game != null)
                game.stop();
            game = null;
            difficulty = 0;
            carIndex = 0;
            swipeDir = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the platform size; paint and initLayout refresh the stored size from these getters.
     */
    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * The size stored by the last paint or initLayout, unlike getWidth, which asks the platform
     * each time.
     */
    public final int getLogicalWidth() {
        return this.screenWidth;
    }

    public final int getLogicalHeight() {
        return this.screenHeight;
    }

    /**
     * Every 20 frames the lines move up one slot and the next help line, or a blank once the text
     * runs out, fills the bottom slot. With four help lines, indices 4 to 6 add three blanks and
     * index 7 wraps to 0.
     */
    private void drawTicker(Graphics graphics, String[] text, int y, int anchor) {
        if (frameCount % 20 == 0) {
            for (int k = 0; k < helpMessage.length - 1; k++) {
                helpMessage[k] = helpMessage[k + 1];
            }

            if (tickerIndex < text.length) {
                helpMessage[helpMessage.length - 1] = text[tickerIndex];
            } else {
                helpMessage[helpMessage.length - 1] = "";
            }
            tickerIndex++;
            if (tickerIndex == text.length + 3) {
                tickerIndex = 0;
            }
        }

        // Each line is drawn frameCount % 20 pixels higher than its slot, so the text rises one
        // pixel per frame and jumps back a row as the lines shift, which scrolls smoothly at 20
        // pixels per row.
        for (int k = 0; k < helpMessage.length; k++) {
            GMIDlet.fontLight
                    .drawString(graphics, helpMessage[k], screenWidth / 2, y
                            - frameCount % 20 + k * 20, Graphics.HCENTER
                            | Graphics.VCENTER);

        }

    }

    /**
     * Drops the difficulty images and the backdrop to free memory for the race; loadImages must
     * run before any screen that draws them without its own lazy load.
     */
    private void unloadImages() {
        levelImages = null;
        background = null;
        System.gc();
        repaint();
    }

    /**
     * Creates a new levelImages array and the backdrop; if a load fails, the message is printed
     * and the remaining entries stay null, and the method returns true in every case.
     */
    private boolean loadImages() {
        try {
            Image pointer = Image.createImage("/pointer.png");
            levelImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                levelImages[i] = Image.createImage("/l" + (i + 1) + ".png");
            }

            background = Image.createImage("/menu.png");
        } catch (Exception e) {
            System.out.println("--------createBGImage()-------" + e);
        }
        return true;
    }
}
