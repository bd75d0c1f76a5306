/*
 * Runs one race of a pseudo-3D road game: it loads sprites, precomputes per-row perspective
 * tables, then on every accepted update tick advances the player's speed, steering and distance,
 * moves eight opponent cars and redraws the whole scene into the off-screen roadBuffer that
 * render() copies to the screen. loadImages must run before initScreen and start, because it
 * creates roadBuffer and the background strip that buildRoadStripe tiles. update steps a phase
 * number: 1 places the grid, 0 takes the first rank, 2 runs the start lights, 3 is racing, 5
 * coasts after the third lap, 6 scores, 7 holds the winner's view and 8 ends, which canUpdate
 * reports. Track bends come from curveTable as position and slope pairs, and roadside objects come
 * from eventTable as row, kind and offset triples, which pass through a 32-row ring in segmentData
 * on their way to the screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends BaseScreen {
	private Image[] tyreImages;
	private Image[] redFlagImages;
	private Image[] yellowFlagImages;
	private Image[] cloudImages;
	private Image[] bannerImages;
	private Image[] roadSignImages;
	private Image shadeImage;
	private Image skyImage;
	private Image nightCloudImage;
	private Image[] digitImages;
	private Image[] speedDigitImages;
	private Image slashImage;
	private Image dotImage;
	private Image panelBottomImage;
	private Image panelImage;
	private Image[] flagImages;
	private Image[] smokeImages;
	/**
	 * Stored by setDifficulty and copied into raceDifficulty when the grid is placed. It sets the
	 * scoring rate and how fast opponents take bends; image selection reads canvas.difficulty
	 * instead.
	 */
	private int difficulty = 0;
	/**
	 * finishLeft, finishRight and finishY hold the road edges and screen y captured at the marked
	 * ring slot while raceState is 1, and drawGuardrail draws at them after the segment loop.
	 */
	private int finishLeft = 0;
	private int finishRight;
	private int finishY = 0;
	/**
	 * Ring position (slot base + 4) recorded the first time a segment is read while raceState is
	 * 1. It is never 0 once set, so 0 can mean "not recorded".
	 */
	private int markerSlot = 0;
	/**
	 * Wall-clock milliseconds that drawTimer subtracts. drawRoadSegments resets it on every frame
	 * while the start lights show, so the clock counts from when the lights disappear.
	 */
	public long startTime = 0;
	/**
	 * Last "mm:ss" drawn. It stops changing once finished is set, and submitScore reports it.
	 */
	private String timeText = "00:00";
	private String scoreText = "00";
	private boolean finished = false;
	/**
	 * Ticks added to lapTimer at each gate.
	 */
	private int lapTime;
	/**
	 * With roadStart, this gives the depth span of the perspective tables: z runs from 1000 to
	 * 15000, a range of 14000.
	 */
	private int roadRange;
	/**
	 * Depth divisors for roadProfile: depth/600 gives the shade band (0..12) and depth/2000 gives
	 * the size level (0..4).
	 */
	private int segmentDivisorA;
	private int segmentDivisorB;
	/**
	 * A gate falls at every curve position divisible by 10000/5 = 2000, and the start-line
	 * dressing repeats every 10000/(10*5) = 200 ring rows.
	 */
	private int stageDivisor;
	private int roadHalfWidth;
	/**
	 * Opponent lateral offsets that go past ±(900+100) are snapped back to ±900.
	 */
	private int maxSteer;
	/**
	 * Fixed-point numerator for screen y: y = 128000 / z + roadBottomY, so z = 1000 sits 128
	 * pixels below roadBottomY and z = 15000 sits 8 pixels below it.
	 */
	private int horizonScale;
	/**
	 * Time after the last gate at which gateHit and lapHit are cleared again.
	 */
	private int lapCheckDelay;
	private int finishDelay;
	private int endDelay;
	/**
	 * The start-light thresholds: past 500 one light is lit, past tier1..tier4 (1000..2500) two to
	 * five are lit, and past tier5 (3500) racing begins.
	 */
	private int smallStep;
	private int tier1Time;
	private int tier2Time;
	private int tier3Time;
	private int tier4Time;
	private int tier5Time;
	/**
	 * Fixed-point shift for the perspective divide x = (worldX << 8) / z + centerX.
	 */
	private static int SHIFT_BITS = 8;
	private int roadStart;
	private int slopeDivisor;
	/**
	 * Bend offset per row grows as depth² / 10000, so distant rows swing much further on a curve
	 * than near ones.
	 */
	private int curveScale;
	/**
	 * update ignores calls that come less than 40 time units after the last accepted one.
	 */
	private int frameInterval;
	private int lastUpdateTime = 0;
	private int distanceTick;
	private int score;
	/**
	 * Opponents' base advance per tick. It ramps up from 0 by one every fourth racing frame and
	 * stops at 8.
	 */
	private int opponentStep;
	/**
	 * Cleared at the start of every update call, including calls the frame limiter rejects, and
	 * set only at the end of a full one. render draws the buffer only when it is true.
	 */
	private boolean drawReady;
	/**
	 * Key flags set by onKeyPressed and cleared by onKeyReleased. 1, 2/UP and 3 accelerate; 7,
	 * 8/DOWN and 9 brake; 1, 4/LEFT and 7 steer left; 3, 6/RIGHT and 9 steer right.
	 */
	private boolean key1Held;
	private boolean keyUpHeld;
	private boolean key3Held;
	private boolean keyLeftHeld;
	private boolean keyRightHeld;
	private boolean key7Held;
	private boolean key9Held;
	private boolean key8Held;
	private boolean running;
	/**
	 * gateHit is set at any gate and lapHit only at track position 0. Both are cleared
	 * lapCheckDelay after gateTick.
	 */
	private boolean gateHit;
	private boolean lapHit;
	private int raceDifficulty;
	private int screenWidth;
	private int screenHeight;
	private int centerX;
	/**
	 * Player car frame 0..6, from steerTilt/2 + 3 with Java truncation: a tilt of -6 gives 0, -1
	 * gives 3 and 6 gives 6.
	 */
	private int carFrameIndex;
	private int phase;
	/**
	 * Always the negation of lateral after a racing tick, so the road and opponents shift opposite
	 * to the player's sideways position.
	 */
	private int offsetX;
	/**
	 * Player's sideways position in world units, clamped to ±(screenWidth << 3). Bends push it
	 * through drift and steering pulls it back.
	 */
	private int lateral;
	/**
	 * Steering lean from -6 to 6, moved one step per tick and eased back toward 0 when no steering
	 * key is held.
	 */
	private int steerTilt;
	/**
	 * Even index of the current segment start in curveTable. It wraps to 0 on reaching the final
	 * pair.
	 */
	private int curveIndex;
	/**
	 * Sum of speed over all accepted ticks. distance >> 2 is in the same units as objectPos, and
	 * distance >> 2 / 10 is the ring row.
	 */
	private int distance;
	private int speed;
	/**
	 * Bend strength interpolated along the current curve segment. It drives drift, parallax
	 * scroll, the curvature stored per ring row and opponent placement.
	 */
	private int slope;
	/**
	 * Grows by slope*speed/25 each tick and is divided per layer to scroll sky, clouds and scenery
	 * at different rates.
	 */
	private int scroll;
	private int smokeMode;
	/**
	 * Number of lit start lights, 0..5. Once it reaches 6 the lights are no longer drawn.
	 */
	private int flagCount;
	/**
	 * Always a multiple of 3 into eventTable. It is reset to 0 with eventBlock raised when it
	 * reaches the table length.
	 */
	private int eventIndex;
	/**
	 * Ring row last written into segmentData. New rows are written only when distance crosses into
	 * a different row.
	 */
	private int lastRow;
	/**
	 * Counts down by one per racing tick and is topped up by lapTime at each gate.
	 */
	private int lapTimer;
	private int smokeTick;
	private int accelTicks;
	private int idleTicks;
	private int frameTicks;
	private int lapsDone;
	/**
	 * Race position 1..9: 9 minus the number of opponents whose objectPos is at or behind the
	 * player's progress.
	 */
	private int place;
	private int startTick;
	/**
	 * carBottomY is the player car baseline (height - 5); roadBottomY (height - 60) is the base y
	 * that perspective offsets are added to.
	 */
	private int carBottomY;
	private int roadBottomY;
	/**
	 * Warm-up counter 0..3. Each of the first three accepted ticks only advances it, and render
	 * draws nothing until it reaches 3.
	 */
	private int stage;
	private Random random;
	private Image guardrailImage;
	private Image guardrailBackImage;
	/**
	 * Enables the start-line guardrail and gates the red flags. It is cleared for good once the
	 * marked segment's right edge is at 280 or beyond.
	 */
	private boolean showSign = true;
	/**
	 * Filled by splitRgb as the three 0..255 components of a packed colour.
	 */
	private int red, green, blue;

	public RaceScreen() {
		// 51 pairs of (track position, slope) at steps of 200, from 0 to 10000. The last pair only
		// supplies the end point of the final segment, because curveIndex wraps to 0 when it would
		// start there.
		this.curveTable = new int[] { 0, 0, 200, 0, 400, 0, 600, 0, 800, 0,
				1000, 0, 1200, 60, 1400, -60, 1600, 0, 1800, 0,
				2000, 70, 2200, 70, 2400, 0, 2600, 0, 2800, 0,
				3000, 90, 3200, 90, 3400, 40, 3600, 0, 3800, 0,
				4000, 110, 4200, 110, 4400, 0, 4600, 0, 4800, 70,
				5000, 70, 5200, 0, 5400, 0, 5600, -40, 5800, -40,
				6000, 0, 6200, 0, 6400, 0, 6600, 0, 6800, 0,
				7000, 0, 7200, -60, 7400, 60, 7600, 0, 7800, 0,
				8000, 0, 8200, 0, 8400, 0, 8600, 0, 8800, 0,
				9000, 90, 9200, 80, 9400, 70, 9600, 60, 9800, 0,
				10000, 0 };
		// Triples of (row threshold, object kind, lateral offset). Each pass through the table
		// adds 500 to every threshold through eventBlock, so the same pattern repeats further down
		// the track.
		this.eventTable = new int[] { 1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500, 4, 1, 1500, 4, 2, 2000, 4, 6,
				-1500, 5, 2, -2000, 10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16,
				3, -1500, 25, 1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 36, 3, -1500, 38, 2,
				-2000, 45, 2, 2000, 46, 1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000, 54, 2, 2000, 60, 3, -1500,
				63, 4, -1500, 64, 2, 2000, 67, 3, -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2,
				2000, 84, 2, -2000, 88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 2, 2000,
				110, 2, 2000, 110, 3, -1500, 115, 3, -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 135, 4,
				-1500, 135, 2, 2000, 136, 2, -2000, 140, 2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3,
				-1500, 157, 3, -1500, 160, 4, 1500, 162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 3, -1500, 175, 1,
				1500, 178, 2, 2000, 185, 2, -2000, 190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2,
				2000, 200, 2, 2000, 200, 2, -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2, -2000, 215, 2,
				2000, 220, 2, -2000, 220, 2, 2000, 225, 3, -1500, 225, 1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3,
				-1500, 240, 2, -2000, 240, 2, 2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255, 2,
				2000, 260, 2, -2000, 270, 2, -2000, 270, 2, 2000, 275, 2, -2000, 275, 2, 2000, 280, 2, -2000, 285, 2,
				-2000, 285, 2, 2000, 290, 2, -2000, 290, 2, 2000, 295, 2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2,
				2000, 305, 2, -2000, 305, 2, 2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 3,
				-1500, 320, 1, 1500, 325, 2, -2000, 325, 2, 2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 335, 2,
				2000, 340, 3, -1500, 340, 1, 1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 1500, 355, 2,
				-2000, 355, 2, 2000, 360, 4, -1500, 360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500, 380, 1,
				1500, 385, 2, -2000, 385, 2, 2000, 390, 3, -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4,
				-1500, 400, 1, 1500, 405, 2, -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6, -1500, 415, 2,
				2000, 420, 6, -1500, 420, 1, 1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430, 1, 1500, 435, 4,
				-1500, 435, 2, 2000, 440, 3, -1500, 440, 1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450, 1,
				1500, 455, 4, -1500, 455, 2, 2000, 460, 4, -1500, 460, 1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3,
				-1500, 470, 1, 1500, 475, 2, -2000, 475, 2, 2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2,
				-2000, 490, 2, -2000, 490, 2, 2000, 495, 2, -2000, 495, 2, 2000, 500, 2, -2000, 500, 2, 2000 };
		// Steering strength indexed by speed 0..35. It peaks at 46 around speed 20 and falls to 24
		// at 35, so the car turns hardest at mid speed.
		this.speedCurve = new int[] { 0, 4, 8, 12, 16, 20, 24, 28, 32, 32,
				34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40,
				40, 40, 38, 36, 34, 32, 30, 28, 26, 24 };
		this.eventBlock = 0;
		this.lapTime = 230;
		this.roadStart = 1000;
		this.roadRange = 15000;
		this.segmentDivisorA = 600;
		this.segmentDivisorB = 2000;
		this.slopeDivisor = 2000;
		this.stageDivisor = 5;
		this.roadHalfWidth = 1300;
		this.maxSteer = 900;
		this.horizonScale = 500 << SHIFT_BITS;
		this.curveScale = 10000;
		this.frameInterval = 40;
		this.lapCheckDelay = 2000;
		this.finishDelay = 2000;
		this.endDelay = 5000;
		this.smallStep = 500;
		this.tier1Time = 1000;
		this.tier2Time = 1500;
		this.tier3Time = 2000;
		this.tier4Time = 2500;
		this.tier5Time = 3500;
		// Ring of 32 rows × 4 ints (kind, offset, slope flag, slope). Only indices 0..127 are
		// reached, through (row & 0x1F) << 2.
		this.segmentData = new int[200];
		// Per-opponent arrays of 8: progress along the track, lateral drift per tick, lateral
		// offset, and kind (an opponentImages row + 1, or 0 for none).
		this.objectPos = new int[8];
		this.objectSpeed = new int[8];
		this.objectOffset = new int[8];
		this.objectKind = new int[8];
		this.opponentCar1 = 1;
		this.opponentCar2 = 2;
		this.opponentCar3 = 3;
		this.kindBgA = 1;
		this.kindBgB = 2;
	}

	private Random rng = new Random();
	private Image[] roadImages = null;

	public final void loadImages() {
		// Set while images load; start() clears it again.
		this.key8Held = true;
		try {
			this.rng = new Random();
			roadBuffer = Image.createImage(GMIDlet.gameCanvas.getLogicalWidth(),
					GMIDlet.gameCanvas.getLogicalHeight());
			this.opponentImages = new Image[3][5];
			carImages = new Image[7];
			// Seven player frames, fft5..fft11, from the folder of the chosen car; carFrameIndex
			// picks one of them.
			for (int j = 0; j < 7; j++)
				carImages[j] = Image.createImage("/car0"
						+ (this.canvas.carIndex + 1) + "/" + "fft" + (j + 5)
						+ ".png");

			int skipped = 0;
			redFlagImages = new Image[5];
			// 跳过玩家自己的车型，挑选三辆对手车
			for (int j = 0; j < 3; j++) {
				int carIndex = 0;
				// Picks three opponent folders and steps past the player's car. For example,
				// difficulty 0 and carIndex 1 give j=0 → 0, j=1 → equal, so skipped becomes 1 → 2,
				// and j=2 → (2+0+1)%5 = 3, that is car01, car03 and car04.
				if (this.canvas.difficulty + j != this.canvas.carIndex)
					carIndex = (j + this.canvas.difficulty + skipped) % 5;
				else {
					carIndex = (j + this.canvas.difficulty + ++skipped) % 5;
				}
				// Five size frames per opponent, indexed later by the perspective size level 0..4.
				for (int l = 0; l < 5; l++) {
					this.opponentImages[j][l] = Image.createImage("/car0"
							+ (carIndex + 1) + "/" + "fft" + l + ".png");
					System.out.println("/car0" + (carIndex + 1) + "/" + "fft"
							+ l + ".png");
				}
			}
			propImages = new Image[5];
			for (int i = 0; i < 5; i++) {
				propImages[i] = Image.createImage("/s" + (i) + ".png");
			}
			flagImages = new Image[2];
			flagImages[0] = Image.createImage("/fft40.png");
			flagImages[1] = Image.createImage("/fft41.png");

			smokeImages = new Image[2];
			smokeImages[0] = Image.createImage("/fft38.png");
			smokeImages[1] = Image.createImage("/fft39.png");

			// Each difficulty fills backgroundImages with four layers. Index 3 is the roadside
			// strip that buildRoadStripe tiles, so it has to be loaded before that call.
			if (this.canvas.difficulty == 0) {

				backgroundImages = loadStrip("/ff", 4);
				for (int j = 0; j < 5; j++)
					redFlagImages[j] = Image.createImage("/redflag" + (j + 1)
							+ ".png");
			} else if (this.canvas.difficulty == 1) {
				backgroundImages = new Image[4];
				backgroundImages[0] = Image.createImage("/ff0.png");
				backgroundImages[1] = Image.createImage("/day_bg1.png");
				backgroundImages[2] = Image.createImage("/day_bg2.png");
				backgroundImages[3] = Image.createImage("/ff3.png");

				this.skyImage = Image.createImage("/day_sky.png");

				for (int j = 0; j < 5; j++)
					redFlagImages[j] = Image.createImage("/redflag" + (j + 1)
							+ ".png");
			} else if (this.canvas.difficulty == 2) {
				backgroundImages = new Image[4];

				backgroundImages[0] = Image.createImage("/ff0.png");
				backgroundImages[1] = Image.createImage("/night_bldg.png");
				backgroundImages[2] = Image.createImage("/ff0.png");
				backgroundImages[3] = Image.createImage("/ff3.png");

				this.skyImage = Image.createImage("/night_sky.png");
				this.nightCloudImage = Image.createImage("/night_cloud.png");

				for (int j = 0; j < 5; j++)
					redFlagImages[j] = Image.createImage("/redflag" + (j + 1)
							+ ".png");
			}
			// Must come after backgroundImages is filled, since the stripe height and tile width
			// come from backgroundImages[3].
			buildRoadStripe(GMIDlet.gameCanvas.getLogicalWidth());

			// A failure in this inner block is only printed, so any HUD or scenery array it had
			// not reached yet stays unfilled.
			try {
				speedDigitImages = new Image[10];

				for (int j = 0; j < speedDigitImages.length; j++) {
					speedDigitImages[j] = Image.createImage("/sp" + j + ".png");
				}
				panelImage = Image.createImage("/panel.png");
				panelBottomImage = Image.createImage("/panel_btm.png");
				slashImage = Image.createImage("/0slash.png");
				dotImage = Image.createImage("/0dot.png");
				digitImages = new Image[10];

				tyreImages = new Image[5];
				yellowFlagImages = new Image[5];
				roadSignImages = new Image[5];

				for (int j = 0; j < digitImages.length; j++) {
					digitImages[j] = Image.createImage("/" + j + ".png");
				}

				// 用于加载轮胎图片
				for (int j = 0; j < 5; j++) {
					tyreImages[j] = Image.createImage("/tyre" + (j + 1)
							+ ".png");
				}
				// 用于加载黄色旗图片
				for (int j = 0; j < 5; j++) {
					yellowFlagImages[j] = Image.createImage("/yellowflag"
							+ (j + 1) + ".png");
				}
				// 用于加载道路标签
				for (int j = 0; j < 5; j++) {
					roadSignImages[j] = Image.createImage("/RoadSign"
							+ (j + 1) + ".png");
				}
				// 用于加载横幅图片
				bannerImages = new Image[5];
				for (int i = 0; i < 5; i++) {
					bannerImages[i] = Image.createImage("/b" + (i + 1) + ".png");
				}
				// 生成护栏前部图片
				guardrailImage = Image.createImage("/bar_01.png");
				// 生成护栏后部图片
				guardrailBackImage = Image.createImage("/bar_02.png");
				roadImages = new Image[2];

				// Two road textures; drawRoadSegments alternates between them by shade band
				// (qScale % 2), giving light and dark stripes along the road.
				makeRoad(1, 110, 121, 0x5D, 70, 0x47, 65, 220, 220, 220, 110, 110, 110);
				makeRoad(0, 136, 134, 0x5D, 88, 0x59, 83, 220, 50, 50, 190, 190, 190);
				shadeImage = Image.createImage("/shade.png");
				cloudImages = new Image[3];
				for (int i = 0; i < 3; i++) {
					cloudImages[i] = Image.createImage("/cloud" + i + ".png");
				}
			} catch (Exception e) {
				System.out.println("IO Eroor==" + e);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void initScreen() {
		// Sizes use the canvas's logical dimensions. initScreen must run before start and update,
		// since projection and clipping read these fields.
		this.screenWidth = GMIDlet.gameCanvas.getLogicalWidth();
		this.screenHeight = GMIDlet.gameCanvas.getLogicalHeight();
		this.centerX = GMIDlet.gameCanvas.getLogicalWidth() / 2;
		this.carBottomY = GMIDlet.gameCanvas.getLogicalHeight() - 5;
		this.roadBottomY = GMIDlet.gameCanvas.getLogicalHeight() - 60;
		System.out.println("===============aW================" + screenWidth);
		System.out.println("===============aF================" + screenHeight);
		System.out.println("===============bW================" + centerX);
		System.out.println("==========getCustHeight============"
				+ GMIDlet.gameCanvas.getLogicalHeight());
		System.out.println("==========getCustWidth============"
				+ GMIDlet.gameCanvas.getLogicalWidth());
		System.out.println("==========getHeight()============"
				+ GMIDlet.gameCanvas.getHeight());
		System.out.println("==========getHeight()============"
				+ GMIDlet.gameCanvas.getWidth());

		buildRoadTables();
	}

	private void buildRoadStripe(int w) {
		// One image as wide as the screen, filled by repeating backgroundImages[3] from x 0 in
		// steps of its width. Anchor 20 is TOP|LEFT.
		roadStripe = Image.createImage(w, backgroundImages[3].getHeight());
		Graphics g = roadStripe.getGraphics();

		for (int i = 0; i < w; i += backgroundImages[3].getWidth())
			g.drawImage(backgroundImages[3], i, 0, 20);

		Graphics g2 = roadBuffer.getGraphics();
		// Sets the bold large font on a Graphics taken from roadBuffer.
		hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g2.setFont(hudFont);
	}

	private void buildRoadTables() {
		random = new Random();
		// 128 values in 20..83: the low 6 random bits plus 20, with the second half copying the
		// first.
		bumpTable = new int[128];
		for (int i = 0; i < 64; i++) {
			bumpTable[i] = (random.nextInt() & 0x3F) + 20;
			bumpTable[i + 64] = bumpTable[i];
		}

		// 15000 - 1000 = 14000, so each of the 200 rows steps depth by 70.
		int range = roadRange - roadStart;

		// 每行四项：深度、弯道偏移系数、路面明暗级别、缩放级别
		roadProfile = new int[800];
		int index = 0;

		// Row 0 is the farthest: depth 199*70 = 13930, z 14930. Row 199 is the nearest: depth 0, z
		// 1000. Shade 12-shade and size 4-lod therefore grow toward the viewer.
		for (int row = 0; row < 200; row++) {
			int depth;
			int z = (depth = (199 - row) * range / 200) + roadStart;
			int shade = depth / segmentDivisorA;
			int lod = depth / segmentDivisorB;
			if (shade < 0)
				shade = 0;
			if (shade > 12)
				shade = 12;
			if (lod < 0)
				lod = 0;
			if (lod > 4)
				lod = 4;

			roadProfile[index++] = z;
			// Bend coefficient, later multiplied by a row's slope and shifted right by 8. Row 0
			// gives 13930² / 10000 = 19404, so a slope of 90 moves it 19404*90 >> 8 = 6821 world
			// units.
			roadProfile[index++] = depth * depth / curveScale;
			roadProfile[index++] = 12 - shade;
			roadProfile[index++] = 4 - lod;
		}

		// 每行三项：深度、弯道偏移系数、缩放级别
		sideProfile = new int[600];

		index = 0;

		// Reverse order to roadProfile: row r is r rows in front of the player (depth r*70), so
		// drawOpponents indexes it directly by how far ahead a car is.
		for (int row = 0; row < 200; row++) {
			int depth;
			int z = (depth = row * range / 200) + roadStart;
			int lod = depth / slopeDivisor;
			if (lod < 0)
				lod = 0;
			if (lod > 4)
				lod = 4;

			sideProfile[index++] = z;
			sideProfile[index++] = depth * depth / curveScale;
			sideProfile[index++] = 4 - lod;
		}
	}

	public final void onKeyPressed(int keyCode, int gameAction) {
		// Presses are ignored once the result is submitted; releases are still handled.
		if (finished)
			return;
		// keyCode is tested before gameAction, and the else-if chain sets at most one flag per
		// event.
		if ((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
			this.keyUpHeld = true;
		} else if ((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
			this.key8Held = true;
		} else if ((keyCode == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT))
			this.keyLeftHeld = true;
		else if ((keyCode == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
			this.keyRightHeld = true;
		} else if (keyCode == Canvas.KEY_NUM1)
			this.key1Held = true;
		else if (keyCode == Canvas.KEY_NUM3)
			this.key3Held = true;
		else if (keyCode == Canvas.KEY_NUM7)
			this.key7Held = true;
		else if (keyCode == Canvas.KEY_NUM9)
			this.key9Held = true;
	}

	public final void onKeyReleased(int keyCode, int gameAction) {
		if ((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
			this.keyUpHeld = false;
		} else if ((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
			this.key8Held = false;
		} else if ((keyCode == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT))
			this.keyLeftHeld = false;
		else if ((keyCode == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
			this.keyRightHeld = false;
		} else if (keyCode == Canvas.KEY_NUM1)
			this.key1Held = false;
		else if (keyCode == Canvas.KEY_NUM3)
			this.key3Held = false;
		else if (keyCode == Canvas.KEY_NUM7)
			this.key7Held = false;
		else if (keyCode == Canvas.KEY_NUM9)
			this.key9Held = false;
	}

	public final void start() {
		// Resets the race state for a new run. Tables, images, scroll, eventBlock, bounceFrame and
		// showSign keep their values.
		this.stage = 0;

		this.raceState = 0;
		this.finishLeft = 0;
		this.finishRight = 0;
		this.finishY = 0;
		this.markerSlot = 0;
		this.smokeMode = 0;

		this.distance = 0;
		this.distanceTick = 0;

		this.curveIndex = 0;

		this.speed = 0;
		this.raceDifficulty = 0;

		this.key1Held = false;
		this.keyUpHeld = false;
		this.key3Held = false;
		this.keyLeftHeld = false;
		this.keyRightHeld = false;
		this.key7Held = false;
		this.key8Held = false;
		this.key9Held = false;

		this.opponentStep = 0;
		this.lastRow = 0;
		this.frameTicks = 0;

		this.eventIndex = 0;
		this.smokeTick = 0;
		this.idleTicks = 0;

		this.score = 0;

		this.carFrameIndex = 3;
		this.steerTilt = 0;

		// Starting lateral offsets and drift per tick for the eight opponents; the drift signs
		// alternate so cars weave in both directions.
		this.objectOffset[0] = -700;
		this.objectOffset[1] = 500;
		this.objectOffset[2] = 300;
		this.objectOffset[3] = -200;
		this.objectOffset[4] = -900;
		this.objectOffset[5] = -700;
		this.objectOffset[6] = 500;
		this.objectOffset[7] = 300;

		this.objectSpeed[0] = -20;
		this.objectSpeed[1] = -24;
		this.objectSpeed[2] = 25;
		this.objectSpeed[3] = -23;
		this.objectSpeed[4] = -26;
		this.objectSpeed[5] = 24;
		this.objectSpeed[6] = -20;
		this.objectSpeed[7] = 25;

		// Kinds 1..3 select rows 0..2 of opponentImages, mixing the three loaded opponent cars
		// over the eight slots.
		this.objectKind[0] = this.opponentCar1;
		this.objectKind[1] = this.opponentCar3;
		this.objectKind[2] = this.opponentCar2;
		this.objectKind[3] = this.opponentCar2;
		this.objectKind[4] = this.opponentCar3;
		this.objectKind[5] = this.opponentCar2;
		this.objectKind[6] = this.opponentCar1;
		this.objectKind[7] = this.opponentCar2;

		this.phase = 1;

		// phaseStart and gateTick are cleared with lastUpdateTime, so the frame limiter accepts the
		// first update after start.
		this.lastUpdateTime = (this.phaseStart = this.gateTick = 0);
		this.gateHit = false;
		this.lapHit = false;
		this.lapsDone = 0;

		this.lateral = (this.offsetX = this.accelTicks = 0);

		// Clears the ring, then places kind 5 with offset 500 in ring row 14 (index 56 = 14 << 2).
		for (int i = 0; i < this.segmentData.length; i++)
			this.segmentData[i] = 0;

		this.segmentData[56] = 5;
		this.segmentData[57] = 500;

		// The caller reads this through isRunning. It goes false only on entering phase 8.
		this.running = true;

		// Called after all fields are reset.
		super.start();
	}

	private static Image[] loadStrip(String prefix, int count) {
		// Always builds four entries prefix0..prefix3. If one fails to load, the array comes back
		// with nulls from that point on.
		Image[] images = new Image[4];
		try {
			for (int i = 0; i < 4; i++) {
				images[i] = Image.createImage(prefix + i + ".png");
			}
			return images;
		} catch (Exception e) {
			return images;
		}
	}

	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public final void update(int now) {

		// Debug output only; the tick runs on regardless.
		if (finished)
			System.out.println("=====gameOperation==XX====" + phase);
		this.drawReady = false;

		// Frame limiter: ticks that come within frameInterval of the last accepted one do nothing
		// more and leave drawReady false.
		if (now - this.lastUpdateTime < this.frameInterval)
			return;
		this.lastUpdateTime = now;

		// Warm-up: three accepted ticks pass before any race logic, and the third sets startTick,
		// so elapsed times are measured from it.
		if (this.stage == 0) {
			this.stage = 1;
			return;
		}

		if (this.stage == 1) {
			this.stage = 2;
			return;
		}
		if (this.stage == 2) {
			this.startTick = now;
			this.stage = 3;
			return;
		}

		int elapsed = now - this.startTick;
		// Phases 1 and 0 both run in the first race tick, leaving phase 2 for the same tick's
		// light check.
		if (this.phase == 1) {
			this.raceDifficulty = this.difficulty;
			this.phase = 0;
			// Grid positions in distance >> 2 units. The player's progress starts at 0 + 20, so
			// only objectPos[7] = 0 counts as passed and the first rank is 8.
			this.objectPos[0] = 2800;
			this.objectPos[1] = 2300;
			this.objectPos[2] = 2250;
			this.objectPos[3] = 1760;
			this.objectPos[4] = 1650;
			this.objectPos[5] = 850;
			this.objectPos[6] = 750;
			this.objectPos[7] = 0;
			this.lapTime = 235;

			// 235 + 130 = 365 ticks on the counter before the first gate.
			this.lapTimer = (this.lapTime + 130);

			GMIDlet.gameCanvas.inGame = true;
		}
		if (this.phase == 0) {
			int rank = 9;
			// The +20 lets the player count as level with a car slightly ahead. Rank starts at 9
			// and drops by one for each car already passed.
			int progress = (this.distance >> 2) + 20;

			int count = this.objectPos.length;
			for (int n = 0; n < count; n++)
				if (progress >= this.objectPos[n])
					rank--;
			this.place = rank;
			this.flagCount = 0;
			this.phase = 2;
			this.phaseStart = elapsed;
		}
		// The light count rises with time since phaseStart. After tier5Time the phase becomes 3
		// with flagCount 0, so all five lights show unlit for another smallStep before flagCount 6
		// hides them.
		if (this.phase == 2) {

			if (elapsed - this.phaseStart > this.tier5Time) {
				this.flagCount = 0;
				this.phase = 3;
				this.phaseStart = elapsed;
			} else if (elapsed - this.phaseStart > this.tier4Time) {
				this.flagCount = 5;
			} else if (elapsed - this.phaseStart > this.tier3Time) {
				this.flagCount = 4;
			} else if (elapsed - this.phaseStart > this.tier2Time) {
				this.flagCount = 3;
			} else if (elapsed - this.phaseStart > this.tier1Time) {
				this.flagCount = 2;
			} else if (elapsed - this.phaseStart > this.smallStep) {
				this.flagCount = 1;
			}
		} else if ((this.phase == 3) || (this.phase == 4) || (this.phase == 5)) {
			// Score grows with speed in phases 3..5: speed/5 per tick on difficulty 0, speed/4
			// otherwise. At speed 35 that is 7 or 8 per tick.
			if (this.raceDifficulty == 0)
				this.score += (this.speed / 5);
			else
				this.score += (this.speed / 4);
			if (this.phase == 3) {
				if (elapsed - this.phaseStart > this.smallStep)
					this.flagCount = 6;
				if (this.lapTimer-- < 0)
					this.lapTimer = 0;
				int rank = 9;
				int progress = (this.distance >> 2) + 20;
				int count = this.objectPos.length;
				for (int n = 0; n < count; n++)
					if (progress >= this.objectPos[n])
						rank--;
				this.place = rank;

				// Above the accelerate cap of 35, for example after a blocking opponent has been
				// cleared, speed bleeds off by 1 per tick.
				if (this.speed > 35)
					this.speed -= 1;
				boolean accelerate = this.key1Held | this.keyUpHeld | this.key3Held;
				boolean brake = this.key7Held | this.key8Held | this.key9Held;
				// Below speed 10, accelerating adds 1 per tick. From 10 to 34 it adds 1 only on
				// every fourth tick (accelTicks runs 0..3). Braking removes 1 per tick. With no
				// key held, speed drops by 1 on every eighth tick.
				if (accelerate) {
					if (this.speed < 10) {
						this.speed += 1;
					} else if ((this.speed < 35) && (this.accelTicks++ > 2)) {
						this.accelTicks = 0;
						this.speed += 1;
					}
				} else if (brake) {
					if (this.speed > 0) this.speed -= 1;
				} else if (this.idleTicks++ > 6) {
					this.idleTicks = 0;
					if (this.speed > 0) this.speed -= 1;
				}

			} else if (this.speed > 0) {
				this.speed -= 1;
			} else {
				this.phaseStart = elapsed;
				this.phase = 6;
			}

			boolean steerLeft = this.key1Held | this.keyLeftHeld | this.key7Held;
			boolean steerRight = this.key3Held | this.keyRightHeld | this.key9Held;

			// Left wins when both directions are held.
			if (steerLeft) {
				if (this.steerTilt > -6) {
					this.steerTilt -= 1;
				}
			} else if (steerRight) {
				if (this.steerTilt < 6) {
					this.steerTilt += 1;
				}
			}
			else if (this.steerTilt > 0) {
				this.steerTilt -= 1;
			} 
			else if (this.steerTilt < 0) {
				this.steerTilt += 1;
			}

			if (elapsed - this.gateTick > this.lapCheckDelay) {
				this.gateHit = false;
				this.lapHit = false;
			}

			this.carFrameIndex = ((this.steerTilt / 2) + 3);

			// Bends push the car outward by slope*speed/60, and steering pulls it by
			// speedCurve[speed]*tilt/4. For example, slope 90 at speed 35 drifts 52 while full
			// lean gives 24*6/4 = 36, so lateral changes by -16 per tick.
			int drift = this.slope * this.speed / 60;
			int steer = this.speedCurve[this.speed] * this.steerTilt / 4;
			this.lateral += steer - drift;

			// Smoke shows when the bend push is over 40 in either direction and steering is not
			// matching it. In the example above (drift 52, steer 36) the second test is true.
			if ((drift < -40) && (steer > drift)) {
				this.smokeMode = 1;
			} else if ((drift > 40) && (steer < drift)) {
				this.smokeMode = 1;
			} else {
				this.smokeMode = 0;
			}

			// The edge is at screenWidth*8, for example 1920 on a 240-wide screen. Hitting it
			// clamps lateral and costs 2 speed when speed is above 5.
			int limit = this.screenWidth << 3;
			if (this.lateral < -limit) {
				if (this.speed > 5)
					this.speed -= 2;
				this.lateral = (-limit);
			} else if (this.lateral > limit) {
				if (this.speed > 5)
					this.speed -= 2;
				this.lateral = limit;
			}this.offsetX = (-this.lateral);
		} else if (this.phase == 6) {
			// After finishDelay the score becomes final. The winner goes to phase 7 and keeps
			// running for endDelay; any other place goes straight to phase 8.
			if (elapsed - this.phaseStart > this.finishDelay) {
				this.phaseStart = elapsed;
				Graphics g = this.roadBuffer.getGraphics();
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0, 0, 0);
				// 最终得分 = 行驶得分 / 10 + 名次奖励
				this.score = this.score / 10 + (9 - this.place) * 100;
				if (this.place == 1) {
					submitScore();
					this.phase = 7;
				} else {
					submitScore();
					this.phase = 8;
					this.running = false;
				}
			}
		} else if (this.phase == 7 && elapsed - this.phaseStart > this.endDelay) {
			this.phase = 8;
			this.running = false;
		}

		// Distance and scroll advance on every accepted tick, but with speed 0 before the race
		// they stay put.
		this.distance += this.speed;
		this.distanceTick += this.speed;
		this.scroll += this.slope * this.speed / 25;
		// The buffer is redrawn only in phases 2..6. In phase 7 render keeps showing the last
		// frame drawn.
		if ((this.phase > 1) && (this.phase < 7)) {


			Graphics g = this.roadBuffer.getGraphics();

			try {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				// (scroll/120) & 0xFF stays in 0..255 even when scroll is negative, so copies
				// drawn 256 apart wrap seamlessly as the offset cycles.
				int offset = -(this.scroll / 120 & 0xFF);

				g.setColor(50, 150, 255);
				g.fillRect(0, 0, getScreenWidth(), this.roadBuffer.getHeight());

				if (this.canvas.difficulty == 0) {

					drawBackground(g);

				} else if (this.canvas.difficulty == 1) {

					g.drawImage(this.skyImage, offset, 0, 20);
					g.drawImage(this.skyImage, offset + this.canvas.getWidth(), 0, 20);
					g.drawImage(this.skyImage, offset + (this.canvas.getWidth() << 1), 0, 20);

					drawBackground(g);

				} else if (this.canvas.difficulty == 2) {

					g.drawImage(this.skyImage, offset, 0, 20);
					g.drawImage(this.skyImage, offset + this.canvas.getWidth(), 0, 20);
					g.drawImage(this.skyImage, offset + (this.canvas.getWidth() << 1), 0, 20);

					offset = -(this.scroll / 120 & 0xFF);

					g.drawImage(this.nightCloudImage, 40 + offset, 60, 20);
					g.drawImage(this.nightCloudImage, 20 + offset + this.nightCloudImage.getWidth(), 40, 20);
					g.drawImage(this.nightCloudImage, 256 + 40 + offset, 60, 20);
				}

				// Two scenery layers scroll at different rates (scroll/50 and scroll/30) for
				// parallax; difficulty 2 draws only the slower one.
				if (this.canvas.difficulty == 0) {
					offset = -(this.scroll / 50 & 0xFF);
					g.drawImage(backgroundImages[this.kindBgA], offset, this.roadBottomY - 60 - 52, 20);
					g.drawImage(backgroundImages[this.kindBgA], offset + 256, this.roadBottomY - 60 - 52, 20);

					offset = -(this.scroll / 30 & 0xFF);
					g.drawImage(backgroundImages[this.kindBgB], offset, this.roadBottomY - 60 - 28, 20);
					g.drawImage(backgroundImages[this.kindBgB], offset + 256, this.roadBottomY - 60 - 28, 20);
				} else if (this.canvas.difficulty == 1) {
					offset = -(this.scroll / 50 & 0xFF);
					g.drawImage(backgroundImages[this.kindBgA], offset,
							this.roadBottomY - 60 - backgroundImages[this.kindBgA].getHeight(), 20);
					g.drawImage(backgroundImages[this.kindBgA], offset + 256,
							this.roadBottomY - 60 - backgroundImages[this.kindBgA].getHeight(), 20);

					offset = -(this.scroll / 30 & 0xFF);
					g.drawImage(backgroundImages[this.kindBgB], offset,
							this.roadBottomY - 60 - backgroundImages[this.kindBgB].getHeight(), 20);
					g.drawImage(backgroundImages[this.kindBgB], offset + 256,
							this.roadBottomY - 60 - backgroundImages[this.kindBgB].getHeight(), 20);

				} else if (this.canvas.difficulty == 2) {
					offset = -(this.scroll / 50 & 0xFF);
					g.drawImage(backgroundImages[this.kindBgA], offset,
							this.roadBottomY - 60 - backgroundImages[this.kindBgA].getHeight(), 20);
					g.drawImage(backgroundImages[this.kindBgA], offset + 256,
							this.roadBottomY - 60 - backgroundImages[this.kindBgA].getHeight(), 20);
				}
				g.drawImage(this.roadStripe, 0, this.roadBottomY - 60, 20);

				// Road and roadside objects first, then opponents and the player car over them,
				// then the HUD on top.
				drawRoadSegments(g, elapsed);

				drawOpponents(g);

				g.drawImage(this.panelImage, 0, 0, 20);
				// The rank reads "place/9": the place digit is right-aligned (anchor 24) before a
				// slash centred on baseX, and the digit 9 is left-aligned after it.
				int baseX = this.panelImage.getWidth() - 25;

				int rankX = baseX - this.slashImage.getWidth() / 2;
				g.drawImage(this.digitImages[this.place], rankX, 19, 24);

				g.drawImage(this.slashImage, baseX, 19, 17);

				g.drawImage(this.digitImages[9], baseX + this.slashImage.getWidth() / 2, 19, 20);

				if (!this.finished)
					this.scoreText = this.score + "";

				GMIDlet.fontBold.drawString(g, "Rank", baseX, 0, 17);

				drawTimer(g);

				drawLapCounter(g, this.lapsDone);

				// Redraws the lap counter while a gate and a lap were both hit within
				// lapCheckDelay.
				if (this.phase != 6 && this.phase != 5 && this.gateHit && this.lapHit) {
					drawLapCounter(g, this.lapsDone);
				}

				// Shown speed is speed*31/35*10 capped at 999. Speed 35 gives 310, drawn as the
				// digits 3, 1 and 0 at x 134, 149 and 164.
				int speed = this.speed * 31 / 35;
				if (!this.finished) {

					int digitY = getScreenHeight() - 24;
					int shown;
					if (speed * 10 < 1000)
						shown = speed * 10;
					else
						shown = 999;
					int hundreds = shown / 100;
					int rest = shown % 100;
					g.drawImage(this.panelBottomImage, 0, GMIDlet.gameCanvas.screenHeight - 74, 20);
					g.drawImage(this.speedDigitImages[hundreds], 134, digitY, 20);
					int tens = rest / 10;
					int ones = rest % 10;
					g.drawImage(this.speedDigitImages[tens], 149, digitY, 20);
					g.drawImage(this.speedDigitImages[ones], 164, digitY, 20);
				}

			} catch (Exception ex) {
				System.out.println("=============Exception ==========" + ex + "==" + this.roadStripe);
			}

		}

		this.drawReady = true;
	}

	private void submitScore() {
		// Setting finished freezes timeText and scoreText and makes onKeyPressed ignore input.
		this.finished = true;
		String timeText = this.timeText;

		String rankText = place + "";
		// Keeps the last five characters, "mm:ss". drawTimer always writes at least that many,
		// since minutes are kept below 60.
		timeText = timeText.substring(timeText.length() - 5, timeText.length());
		canvas.showResult(timeText, rankText, score + "");
	}

	private void drawBackground(Graphics graphics) {
		int offset = -(this.scroll / 120 & 0xFF);

		// Three clouds drawn, then drawn again 256 pixels to the right, so the scrolling offset
		// wraps without a gap.
		graphics.drawImage(this.cloudImages[2], 10 + offset, 204 - cloudImages[2].getHeight() - 140, 20);
		graphics.drawImage(this.cloudImages[0], 60 + offset,
				204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140, 20);
		graphics.drawImage(this.cloudImages[1], offset + cloudImages[0].getWidth() + 20,
				cloudImages[0].getHeight() - 20 - 140, 20);

		graphics.drawImage(this.cloudImages[1], 10 + offset + 256, 204 - cloudImages[0].getHeight() - 140, 20);
		graphics.drawImage(this.cloudImages[2], 60 + offset + 256,
				204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140, 20);
		graphics.drawImage(this.cloudImages[0], offset + cloudImages[0].getWidth() + 20 + 256,
				cloudImages[0].getHeight() - 20 - 140, 20);

	}

	private void drawLapCounter(Graphics g, int laps) {
		// Shows the current lap as laps + 1 out of 3. After the third lap (laps 3) it stays at
		// "3/3".
		if (laps == 3)
			laps = 2;
		g.drawImage(this.digitImages[(laps + 1)], 25 - this.slashImage.getWidth() / 2, 19, 24);
		g.drawImage(this.slashImage, 25, 19, 17);
		g.drawImage(this.digitImages[3], 25 + this.slashImage.getWidth() / 2, 19, 20);
		GMIDlet.fontBold.drawString(g, "LAP", 25, 0, 17);
	}

	private void drawTimer(Graphics g) {
		int minutes, seconds, millisOfMinute = 0;

		// Wall time since startTime, wrapped at one hour, so minutes are always 0..59 and the text
		// is always five characters.
		int elapsed = (int) (System.currentTimeMillis() - startTime);
		elapsed = elapsed % 3600000;
		minutes = elapsed / 60000;
		millisOfMinute = elapsed % 60000;
		String timer = "";
		if (minutes < 10) {
			timer += "0" + minutes;
		} else {
			timer += minutes;
		}
		timer += ":";
		seconds = millisOfMinute / 1000;
		if (seconds < 10) {
			timer += "0" + seconds;
		} else {
			timer += seconds;
		}

		if (!finished)
			timeText = timer;

		// Draws timeText glyph by glyph. Each digit moves x on by 8 and is right-aligned (anchor
		// 24), so the digits land at 108, 116, 132 and 140. The colon is a dot image at a fixed x
		// of 120 and also moves x on by 8. Any character that fails to parse is skipped.
		char c;
		timer = "";
		int x = 100;
		for (int i = 0; i < this.timeText.length(); i++) {
			c = this.timeText.charAt(i);
			if (c == ':') {
				g.drawImage(dotImage, 120, 22, 17);
				x += 8;
			} else {
				try {
					int digit = Integer.parseInt(timer + this.timeText.charAt(i));
					timer = "";

					x += 8;
					g.drawImage(digitImages[digit], x, 19, 24);
				} catch (Exception e) {
				}
			}
		}

		GMIDlet.fontBold.drawString(g, "TIME", canvas.screenWidth / 2, 0, 17);
	}

	private void drawGuardrail(Graphics g, int x, int x2, int y) {

		
		// Lifts the rail 30 above the given road y. The back rails sit another four image widths
		// higher.
		y -= 30;
		
		g.setClip(0, 0, canvas.getWidth(), canvas.getLogicalHeight());
		int side = guardrailImage.getWidth();
		int backLeftX = x + (guardrailImage.getWidth() - 5);
		int backRightX = x2 - (guardrailImage.getWidth() + 10);
		int frontLeftX = backLeftX;
		int frontRightX = backRightX;
		int frontY = y;
		y -= side * 4;

		// 后部护栏从两侧向中间铺开
		while (backLeftX < backRightX) {
			drawSafe(g, guardrailBackImage, backRightX, y, 20);
			drawSafe(g, guardrailBackImage, backLeftX, y, 20);
			backLeftX += side;
			backRightX -= side;
		}
		for (int i = 0; i < 4; i++) {
			drawSafe(g, guardrailImage, frontLeftX, frontY, 20);
			drawSafe(g, guardrailImage, frontRightX, frontY, 20);
			frontY -= side;
		}

	}

	/**
	 * Draws 65 pixels above y with a top-left anchor and swallows any drawing exception.
	 */
	private static void drawSafe(Graphics graphics, Image image, int x, int y, int anchor) {
		try {
			graphics.drawImage(image, x, y - 65, 20);
		} catch (Exception ex) {
		}
	}

	/**
	 * Unpacks 0xRRGGBB by shifting and subtracting. packRgb(120, 131, 103) = 7897959 splits back
	 * into red 120, green 131 and blue 103. Components must be 0..255, or they carry into their
	 * neighbour.
	 */
	private void splitRgb(int i) {
		this.red = (i >> 8 >> 8);
		i -= this.red << 8 << 8;
		this.green = (i >> 8);
		i -= this.green << 8;
		this.blue = i;
	}

	private int randomInt(int bound) {
		try {
			// Folds the sign away, then scales the 31-bit magnitude to roughly 0..bound. For
			// example, r = 1073741823 with bound 32 gives 15.
			long r = this.rng.nextInt();
			if (r < 0L)
				r = -r;
			return (int) (bound * r / Integer.MAX_VALUE);
		} catch (Exception e) {
			System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + e);
		}
		return 0;
	}

	/**
	 * Components above 255 would overflow into the next byte, so callers keep them in 0..255.
	 */
	private static int packRgb(int r, int g, int b) {
		return b + (g << 8) + (r << 8 << 8);
	}

	/**
	 * 制作道路
	 */
	private void makeRoad(int slot, int skyR, int skyG, int skyB, int roadR, int roadG, int roadB, int edgeR,
			int edgeG, int edgeB, int stripeR, int stripeG, int stripeB) {
		Image img = null;
		try {
			int cr = 0; int cg = 0; int cb = 0;

			// 500×80 texture. halfWidth = 125 + 31 + 15 = 171 is the road's half-width at the
			// bottom row.
			this.roadImages[slot] = Image.createImage(500, 80);

			img = this.roadImages[slot];
			Graphics g = img.getGraphics();
			System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");
			int halfWidth = (img.getWidth() >> 2) + (img.getWidth() >> 4) + (img.getWidth() >> 5);

			int baseR = 0;int baseG = 0;int baseB = 0;

			int skyColor = packRgb(skyR + 10, skyG + 10, 103);
			int roadColor = packRgb(roadR, roadG, roadB);
			int edgeColor = packRgb(220, edgeG, edgeB);

			int height = img.getHeight();
			int width = img.getWidth();
			g.setColor(skyColor);
			g.fillRect(0, 0, width, height);

			splitRgb(skyColor);
			baseR = this.red;
			baseG = this.green;
			baseB = this.blue;

			// Sky noise: 1-pixel lines spaced 2..5 rows apart, each shifted up to ±16 per channel
			// from the base colour and clamped to 0..255.
			for (int i = 0; i <= height; i += 2 + randomInt(3)) {
				cr = baseR + (randomInt(32) - 16);
				cg = baseG + (randomInt(32) - 16);
				cb = baseB + (randomInt(32) - 16);
				if (cr > 255)
					cr = 255;
				if (cg > 255)
					cg = 255;
				if (cb > 255)
					cb = 255;
				if (cr < 0)
					cr = 0;
				if (cg < 0)
					cg = 0;
				if (cb < 0)
					cb = 0;
				g.setColor(cr, cg, cb);
				g.fillRect(0, i, width, 1);
			}
			int from = -halfWidth;
			int to = halfWidth;

			splitRgb(roadColor);
			baseR = this.red;
			baseG = this.green;
			baseB = this.blue;

			// One line per column from -171 to 171, running from x 250 + col/16 at the top to 250
			// + col at the bottom. This makes a trapezoid 21 pixels wide at the top and 343 at the
			// bottom.
			for (int col = from; col <= to; col++) {
				// 道路中间较亮，越往两边越暗
				int light = 50 - ((col > 0 ? col : -col) >> 1);

				cr = baseR + (randomInt(16) - 8) + light;
				cg = baseG + (randomInt(16) - 8) + light;
				cb = baseB + (randomInt(16) - 8) + light;

				if (cr > 255)
					cr = 255;
				if (cg > 255)
					cg = 255;
				if (cb > 255)
					cb = 255;
				if (cr < 0)
					cr = 0;
				if (cg < 0)
					cg = 0;
				if (cb < 0)
					cb = 0;
				g.setColor(cr, cg, cb);
				g.drawLine((col >> 4) + (img.getWidth() >> 1), 0, col + (img.getWidth() >> 1), height);
			}
			g.setColor(edgeColor);

			// Nine lines per side fanning from x 250 ∓ 10 at the top to 250 ∓ (171 + n) at the
			// bottom make thick edge lines in the edge colour.
			for (int n = 0; n < 9; n++) {
				g.drawLine((width >> 1) - (halfWidth >> 4), 0, (width >> 1) - halfWidth - n, height);
				g.drawLine((width >> 1) + (halfWidth >> 4), 0, (width >> 1) + halfWidth + n, height);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * 绘制道路两边路标
	 * 
	 * @param graphics
	 * @param seconds
	 */
	private void drawRoadSegments(Graphics graphics, int elapsed) {
		String t = "";
		try {
			// distance/40 is the ring row, and its last digit is `between`. For example, distance
			// 1000 gives 250, so between is 0 and sub is 25. `between` shifts the depth rows so
			// the road scrolls smoothly inside a row.
			int sub = this.distance >> 2;
			int between = sub % 10;
			sub /= 10;

			int index = this.curveIndex;
			int startPos = this.curveTable[(index++)];
			int startSlope = this.curveTable[(index++)];
			int endPos = this.curveTable[(index++)];
			int endSlope = this.curveTable[index];

			int dz = endPos - startPos;
			int dy = endSlope - startSlope;

			// Distance into the current curve segment in track-position units. The segment ends
			// when this reaches dz, and dz << 2 is then removed from distanceTick.
			int segmentTravel = this.distanceTick >> 2;
			// Slope is linearly interpolated between the two curve points by how far into the
			// segment the car is. Example: startSlope=60, endSlope=-60, dz=200, segmentTravel=100
			// gives 60 + (-120*100/200) = 0.
			this.slope = (startSlope + dy * segmentTravel / dz);

			// begin checkpoint of track
			if (segmentTravel >= dz) {
				this.curveIndex += 2;
				this.distanceTick -= (dz << 2);
				if (this.curveIndex == this.curveTable.length - 2)
					this.curveIndex = 0;
				int event;
				// Gates fall at positions 0, 2000, 4000, 6000 and 8000 and only count in phases 3
				// or 4. Position 0, reached by wrapping, counts as a lap, and the third lap sends
				// the car into the phase 5 coast.
				if (((event = this.curveTable[this.curveIndex]) % (10000 / this.stageDivisor) == 0)
						&& ((this.phase == 3) || (this.phase == 4))) {
					this.lapTimer += this.lapTime;
					this.gateTick = elapsed;
					this.gateHit = true;
					this.phase = 3;
					if (event == 0) {
						this.lapHit = true;
						this.lapsDone += 1;
						if (this.lapsDone == 3) {
							this.phase = 5;
							this.lapTimer = 0;
						}
					}
				}
			}

			if (this.raceState == 0) {
				int next;
				if ((next = this.curveIndex + 2) == this.curveTable.length - 2)
					next = 0;
				System.out.println("bT[" + next + "]=" + this.curveTable[next]);

				System.out.println("bT[BF_E]=" + this.curveTable[next]);
				System.out.println("bc=" + this.lapsDone);
				// The exit sequence is armed during the last lap (lapsDone == 2) when the next
				// curve point is flat, so the finish line appears on a straight.
				if ((this.lapsDone == 2) && (this.curveTable[next] == 0)) {
					System.out.println("开始出线");
					this.raceState = 1;
				}
			}

			int prevY = 0;
			int prevLeft = 0;
			int prevRight = 0;

			// Only matches a segment 0..19 once every 200 rows. At sub 0 it is 17, near the
			// player; it then passes out of view and comes back at 0, the farthest row, at sub
			// 183.
			int segmentIndex = (sub + 17) % (10000 / (10 * this.stageDivisor));

			int profileIndex = between << 2;

			int row = sub;

			int objectType = 0;

			t = "0";

			if (row != this.lastRow) {

				t = "1";

				t = "2";

				// New rows are written one row past the current one, (row + 1) & 31, so they
				// appear at the farthest segment and move nearer as row rises.
				int ringSlot = (row + 1 & 0x1F) << 2;

				if (this.eventIndex > 0)
					if (this.eventIndex % this.eventTable.length == 0) {
						this.eventBlock += 1;
						this.eventIndex = 0;
					}

				// At most one event is used per row change. For example, the first triple (1, 1,
				// 1500) fires at row 2, writing kind 1 and offset 1500 into the slot for row 3. On
				// rows without an event the kind is 0 and the old offset is left in place.
				if (row > this.eventTable[this.eventIndex] + this.eventBlock * 500) {
					t = "3";

					this.segmentData[(ringSlot + 1)] = this.eventTable[(this.eventIndex + 2)];

					t = "4";
					objectType = this.eventTable[(this.eventIndex + 1)];

					t = "5";

					this.eventIndex += 3;
				}

				this.segmentData[(ringSlot + 0)] = objectType;

				// Flag word: 0 for gentle slopes (|slope| ≤ 20), otherwise 666. The loop below
				// skips it when reading.
				if ((this.slope <= 20) && (this.slope >= -20))
					this.segmentData[(ringSlot + 2)] = 0;
				else {
					this.segmentData[(ringSlot + 2)] = 666;
				}
				this.segmentData[(ringSlot + 3)] = this.slope;

				this.lastRow = row;
			}

			// Both branches draw the same pair, so the shade shows at every eventIndex except 200
			// through 250. Anchor 33 is BOTTOM|HCENTER.
			if (((this.eventIndex > 100) && (this.eventIndex < 150))
					|| ((this.eventIndex > 300) && (this.eventIndex < 380))) {
				int sf2x = this.shadeImage.getWidth() / 2;
				int sf2y = this.shadeImage.getHeight() / 2;
				graphics.drawImage(this.shadeImage, 30 + sf2x, this.roadBottomY + sf2y - 65, 33);
				graphics.drawImage(this.shadeImage, 30 - sf2x, this.roadBottomY + sf2y - 65, 33);
			} else if ((this.eventIndex < 200) || (this.eventIndex > 250)) {
				int sf2x = this.shadeImage.getWidth() / 2;
				int sf2y = this.shadeImage.getHeight() / 2;
				graphics.drawImage(this.shadeImage, 30 + sf2x, this.roadBottomY + sf2y - 65, 33);
				graphics.drawImage(this.shadeImage, 30 - sf2x, this.roadBottomY + sf2y - 65, 33);
			}

			/**
			 * 由近及远绘制路面和路边物体
			 */
			for (int segment = 0; segment < 20; segment++) {
				// Reads kind, offset, flag (skipped) and slope for this ring row, leaving pos at
				// slot base + 4.
				int pos = (row-- & 0x1F) << 2;
				int info = this.segmentData[(pos++)];
				int offset = this.segmentData[(pos++)];
				pos++;
				int scale = this.segmentData[(pos++)];

				if (this.raceState == 1) {
					// The first slot read after raceState becomes 1 is marked. When that slot is
					// read again, the edges and y of the segment drawn just before it are
					// captured, and a captured y below 50 ends the finish display.
					if (this.markerSlot == 0) {
						this.markerSlot = pos;
					} else if (this.markerSlot == pos) {
						this.finishLeft = prevLeft;
						this.finishRight = prevRight;
						this.finishY = prevY;
						System.out.println("finishY=" + this.finishY);
						System.out.println("l4=" + segmentIndex);
						if (this.finishY < 50) {

							this.raceState = 2;
						}
					}

				}

				int depth = this.roadProfile[(profileIndex++)];

				int x2 = (this.roadProfile[(profileIndex++)] * scale >> 8) + this.offsetX;
				int qScale = this.roadProfile[(profileIndex++)];

				int side = this.roadProfile[profileIndex];

				// Steps over the rest of the 10 profile rows (4 + 36 = 40 ints) to the next
				// segment.
				profileIndex += 37;
				// Example: segment 19 with between 0 uses depth 630 and z 1630, giving y = 78 +
				// roadBottomY. With x2 0, the edges are ±(1300 << 8)/1630 = ±204 around centerX.
				int y2 = this.horizonScale / depth + this.roadBottomY;
				int left = (x2 - this.roadHalfWidth << SHIFT_BITS) / depth + this.centerX;
				int right = (x2 + this.roadHalfWidth << SHIFT_BITS) / depth + this.centerX;

				// A band is drawn only between two segments and only when the newer row lies lower
				// on screen than the previous one, so a band is never drawn upside down.
				if ((segment > 0) && (y2 > prevY)) {
					graphics.setColor(50, 50, 50);

					Image img = this.roadImages[(qScale % 2)];
					int roadX = prevLeft + (prevRight - prevLeft) / 2;
					int w = this.roadImages[0].getWidth();
					// wy2 cancels prevY, so the texture top is always at roadBottomY - 64. Only
					// the clip window and horizontal centre change from band to band.
					int wy2 = prevY - this.roadBottomY + 2;

					graphics.setClip(0, prevY - 62, w, y2 - prevY);

					if (this.sideFlip == 0)
						this.sideFlip = 1;
					else
						this.sideFlip = 0;

					graphics.drawImage(img, roadX, prevY - wy2 - 62, 17);
					// 正常路面 到次结束

					graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
					// 护栏开始
					if (segment == segmentIndex) {
						// The start-line flags sit just inside both road edges of this segment.
						// They show while showSign holds or during the first ten rows of the race.
						if (this.showSign || (this.lastRow < 10)) {
							int flagY = prevY;
							graphics.setClip(0, 0, canvas.getWidth(), canvas.getLogicalHeight());
							flagY -= 30;

							flagY += guardrailImage.getWidth();
							int flagLeftX = prevLeft + (guardrailImage.getWidth() - 5);
							int flagRightX = prevRight - (guardrailImage.getWidth() + 10);

							// 道路两边的红旗布局
							drawSafe(graphics, this.redFlagImages[1], flagLeftX + 10, flagY - 12 - redFlagImages[1].getHeight(), 20);
							drawSafe(graphics, this.redFlagImages[3], flagLeftX
									- this.redFlagImages[3].getWidth() / 2 - 3, flagY - this.redFlagImages[3].getHeight(), 20);
							drawSafe(graphics, this.redFlagImages[0], flagRightX - 10, flagY - 13 - this.redFlagImages[0].getHeight(), 20);
							drawSafe(graphics, this.redFlagImages[1], flagRightX + 15, flagY - 5 - this.redFlagImages[1].getHeight(), 20);
						}

						// The guardrail stops for good once the right edge reaches x 280: start()
						// does not reset showSign, so it stays false for the life of this screen.
						if (this.showSign && prevRight < 280) {
							drawGuardrail(graphics, prevLeft, prevRight, prevY);
						} else {
							this.showSign = false;
						}
					}

					// 护栏结束
				}

				prevY = y2;
				prevLeft = left;
				prevRight = right;
				// Kind 1 only shifts x2 here and draws nothing. Kinds 2 and 3 draw a red flag
				// projected at depth + 4 and depth + 1. Kind 4 draws a yellow flag, a tyre and a
				// road sign. Kind 6 draws a banner. The sprite size comes from the row's level (4
				// - lod).
				if (info == 1) {
					x2 += offset;
				}
				if (info == 2) {
					int objX = ((x2 += offset) << SHIFT_BITS) / (depth + 4) + this.centerX;
					graphics.drawImage(this.redFlagImages[side], objX, prevY - 65, 33);
				}
				if (info == 3) {
					int objX = ((x2 += offset) << SHIFT_BITS) / (depth + 1) + this.centerX;
					graphics.drawImage(this.redFlagImages[side], objX, prevY - 65, 33);
				}
				if (info == 4) {
					int flagX = x2 + offset;
					int objX = (flagX << SHIFT_BITS) / depth + this.centerX;
					graphics.drawImage(this.yellowFlagImages[side], objX, prevY - 65, 33);

					// The tyre's top-centre (anchor 17) is 5/6 of the flag's height above the
					// flag's base.
					graphics.drawImage(this.tyreImages[side], objX, prevY - 65 - this.yellowFlagImages[side].getHeight() * 5 / 6, 17);

					// 路标放在道路另一侧的对称位置
					x2 = flagX - (offset << 1);
					int signX = (x2 << SHIFT_BITS) / depth + this.centerX;
					graphics.drawImage(this.roadSignImages[side], signX, prevY - 65, 33);
				}
				if (info == 6) {
					int objX = ((x2 + offset) << SHIFT_BITS) / depth + this.centerX;
					graphics.drawImage(this.bannerImages[side], objX, prevY - 65, 33);
				}
			}

			// 护栏
			if (this.raceState == 1) {
				graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				drawGuardrail(graphics, this.finishLeft, this.finishRight, this.finishY);
			}

			// Draws five start lights 11 pixels apart, with lights 0..flagCount-1 lit. startTime
			// is reset each frame while the lights show.
			if (this.flagCount < 6) {
				int lightX = screenWidth / 2 - 30;
				int lightY = screenHeight / 2 - 5;
				for (int i = 0; i < 5; i++) {

					if (i >= this.flagCount) {
						graphics.drawImage(flagImages[1], lightX, lightY - 65, 20);
					} else {
						graphics.drawImage(flagImages[0], lightX, lightY - 65, 20);
					}
					lightX += 11;
				}
				this.startTime = System.currentTimeMillis();
				return;
			}

		} catch (Exception exc) {
			System.out.println(t + "!!!!!makeRoadSide Exception !!!!!!" + exc);

		}
	}

	private void drawOpponents(Graphics graphics) {
		int count = this.objectPos.length;
		// In the same units as objectPos. slowStep is a third of the player's speed, and at least
		// 1 so a yielding car still moves.
		int travelled = this.distance >> 2;
		int slowStep = this.speed / 3;
		if (slowStep == 0)
			slowStep++;
		if (this.phase == 3 || this.phase == 4) {
			if (this.frameTicks++ > 2) {
				this.frameTicks = 0;
				if (this.opponentStep < 8)
					this.opponentStep += 1;
			}
			int advance = this.opponentStep;

			// On bends opponents use a fixed advance instead of the ramped one: above |90| it is
			// 6, 8 or 9, and above |50| it is 7, 9 or 10, for difficulty 0, 1 or 2. On difficulty
			// 0 that is below the straight-line maximum of 8.
			if (this.raceDifficulty == 0) {
				if ((this.slope > 90) || (this.slope < -90)) {
					advance = 6;
				} else if ((this.slope > 50) || (this.slope < -50)) {
					advance = 7;
				}
			} else if (this.raceDifficulty == 1) {
				if ((this.slope > 90) || (this.slope < -90)) {
					advance = 8;
				} else if ((this.slope > 50) || (this.slope < -50)) {
					advance = 9;
				}
			} else if (this.raceDifficulty == 2) {
				if ((this.slope > 90) || (this.slope < -90)) {
					advance = 9;
				} else if ((this.slope > 50) || (this.slope < -50)) {
					advance = 10;
				}
			}
			for (int n = 0; n < count; n++) {
				int ahead = this.objectPos[n] - travelled;
				int step = advance;

				// Only cars 0..139 units ahead are steered and drawn, with ahead as the
				// sideProfile row. Cars outside that window still advance by step.
				if ((ahead >= 0) && (ahead < 140)) {
					int offset;
					// gap is the car's screen-space offset from the player (offset - lateral);
					// negative means the car is to the player's left.
					int gap = (offset = this.objectOffset[n]) - this.lateral;
					int drift = this.objectSpeed[n];
					int dir = 0;
					// 紧贴玩家时避让并减速
					if ((ahead > 0) && (ahead < 17)) 
					{
						if (this.lateral > 700) {
							if (gap > 0) {
								offset -= 200;
								step = slowStep;
							} else {
								offset -= 100;
								step = slowStep;
							}
							dir = -1;
						} else if (this.lateral < -700) {
							if (gap < 0) {
								offset += 200;
							} else {
								offset += 100;
								step = slowStep;
							}
							dir = 1;
						} else if (gap == 0) {
							if (this.steerTilt > 0) {
								offset += 100;
								dir = 1;
							} else {
								offset -= 100;
								dir = -1;
							}
						} else if ((gap >= -200) && (gap < 0)) {
							offset -= 100;
							step = slowStep;
							dir = -1;
						} else if ((gap > 0) && (gap < 200)) {
							offset += 100;
							step = slowStep;
							dir = 1;
						} else if ((gap > -400) && (gap <= -200)) {
							offset -= 100;
							step = slowStep;
							dir = -1;
						} else if ((gap >= 200) && (gap < 400)) {
							offset += 100;
							step = slowStep;
							dir = 1;
						}
					} else if ((ahead >= 17) && (ahead < 34)) {
						// 稍远处的对手会挡住玩家
						if ((gap > -200) && (gap < 200)) {
							if (this.speed > 32) {
								this.speed -= 5;
							} else if (this.speed > 24)
								this.speed -= 3;
						} else if ((gap > -400) && (gap <= -200)) {
							this.lateral += 70;
							dir = 1;
							if (this.speed > 32) {
								this.speed -= 5;
							} else if (this.speed > 24)
								this.speed -= 3;
						} else if ((gap >= 200) && (gap < 400)) {
							this.lateral -= 70;
							dir = -1;
							if (this.speed > 32) {
								this.speed -= 5;
							} else if (this.speed > 24)
								this.speed -= 3;
						}
					}
					// Past ±1000 the car snaps back to ±900 and its stored drift is turned to
					// point inward. When not past +1000, including right after the left snap, dir
					// sets the drift sign for this frame only.
					if (offset < -this.maxSteer - 100) {
						offset = -this.maxSteer;
						if (drift < 0)
							drift = -drift;
						this.objectSpeed[n] = drift;
					}
					if (offset > this.maxSteer + 100) {
						offset = this.maxSteer;
						if (drift > 0)
							drift = -drift;
						this.objectSpeed[n] = drift;
					} else {
						switch (dir) {
						case -1:
							drift = -Math.abs(drift);
							break;
						case 1:
							drift = Math.abs(drift);
						}
					}
					offset += drift;
					this.objectOffset[n] = offset;
					// Example: ahead 10 uses depth 700 and z 1700, giving y = 75 + roadBottomY and
					// size 4 - 700/2000 = 4. Every car uses the current slope for its bend offset.
					int p = ahead * 3;
					int depth = this.sideProfile[(p++)];
					int objX = (this.sideProfile[(p++)] * this.slope >> 8) + offset + this.offsetX;
					int size = this.sideProfile[p];
					int screenY = this.horizonScale / depth + this.roadBottomY;
					int screenX = (objX << SHIFT_BITS) / depth + this.centerX;
					int kind;
					if ((kind = this.objectKind[n]) > 0) {
						// The shadow is centred (anchor 3) just above the car's base, and the car
						// is bottom-centred over it.
						graphics.drawImage(this.propImages[size], screenX, screenY - 65 - 2, 3);

						graphics.drawImage(this.opponentImages[(kind - 1)][size], screenX, screenY - 65, 33);
					}
				}

				// Every car advances by step each racing frame, whether or not it is in view.
				this.objectPos[n] += step;
			}
		}

		// bounceFrame runs 0..5 and then holds at 5. The 5..10 bounce (car drawn 1 px lower) only
		// runs after the start lights, giving an engine shake.
		if ((this.bounceFrame >= 5) && (this.bounceFrame <= 10) && (this.flagCount >= 6)) {
			if (this.bounceFrame == 10) {
				this.bounceFrame = 0;
			} else {

				this.bounceFrame += 1;
			}
			graphics.drawImage(this.propImages[4], this.centerX, this.carBottomY - 1 - 65, 3);
			graphics.drawImage(carImages[this.carFrameIndex], this.centerX, this.carBottomY + 1 - 65, 33);
		} else if ((this.bounceFrame >= 0) && (this.bounceFrame <= 5)) {
			if (this.bounceFrame == 5)
				this.bounceFrame = 5;
			else {
				this.bounceFrame += 1;
			}
			graphics.drawImage(this.propImages[4], this.centerX, this.carBottomY - 1 - 65, 3);
			graphics.drawImage(carImages[this.carFrameIndex], this.centerX, this.carBottomY - 65, 33);
		} else {
			this.bounceFrame += 1;
			graphics.drawImage(this.propImages[4], this.centerX, this.carBottomY - 1 - 65, 3);
			graphics.drawImage(carImages[this.carFrameIndex], this.centerX, this.carBottomY - 65, 33);
		}
		
		// Smoke flips frame every two ticks and rises 0..7 pixels in a repeating cycle.
		if (this.smokeMode == 1) {
			int cycle = this.smokeTick >> 1 & 0x1;
			int nudge = this.smokeTick++ & 0x7;
			if (this.carFrameIndex == 1)
				graphics.drawImage(this.smokeImages[cycle], this.centerX, this.screenHeight - nudge - 65, 33);
			else
				graphics.drawImage(this.smokeImages[cycle], this.centerX, this.screenHeight - nudge - 65, 33);
		} else if (this.smokeMode == 2) {
			int cycle = this.smokeTick >> 1 & 0x1;
			int nudge = this.smokeTick++ & 0x7;
			int yPos = this.screenHeight - nudge;
			if (this.carFrameIndex == 0) {
				graphics.drawImage(this.smokeImages[cycle], this.centerX, yPos - 65, 33);
				graphics.drawImage(this.smokeImages[(1 - cycle)], this.centerX - 12, yPos - 65 - 15, 33);
			} else {
				graphics.drawImage(this.smokeImages[cycle], this.centerX, yPos - 65, 3);
				graphics.drawImage(this.smokeImages[(1 - cycle)], this.centerX + 12, yPos - 65 - 15, 33);
			}
		}
	}

	public final void render(Graphics g) {
		// Fills the background, then places the buffer centred horizontally and flush with the
		// bottom edge.
		if (this.stage >= 3 && this.drawReady) {
			g.setColor(50, 150, 255);
			g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			int x = (getScreenWidth() - this.roadBuffer.getWidth()) / 2;
			int y = getScreenHeight() - this.roadBuffer.getHeight();
			g.drawImage(this.roadBuffer, x, y, 20);
		}

		// The pause banner is drawn over the race view whenever the canvas is paused, even before
		// the race view is ready.
		if (this.canvas.paused) {
			g.setColor(0);
			g.fillRect(0, (this.canvas.screenHeight >> 1) - 10, this.canvas.screenWidth, 26);
			GameCanvas.drawStyledText(1, g, Text.pauseTitle, this.canvas.screenWidth / 2,
					this.canvas.screenHeight >> 1, 3);
		}
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final boolean canUpdate() {
		// True only once the race has fully ended (phase 8).
		if (this.phase == 8) {
			return true;
		}
		return false;
	}

	/**
	 * Road and race tables are allocated in the constructor and buildRoadTables, and segmentData
	 * is refilled by start.
	 */
	private int[] segmentData;
	private int[] curveTable;
	private int[] eventTable;
	private int[] speedCurve;
	private int[] roadProfile;
	private int[] sideProfile;
	private int[] bumpTable;
	private int[] objectPos;
	private int[] objectSpeed;
	private int[] objectOffset;
	private int[] objectKind;
	private int opponentCar1;
	private int opponentCar2;
	private int opponentCar3;
	private int kindBgA;
	private int kindBgB;
	/**
	 * These image fields are static, so every instance shares them and each loadImages call
	 * replaces them.
	 */
	private static Image[] carImages;
	private static Image[][] opponentImages;
	private static Image[] backgroundImages;
	private Image[] propImages;
	/**
	 * Off-screen frame that update draws and render copies. It is sized to the logical screen in
	 * loadImages.
	 */
	private Image roadBuffer;
	private Image roadStripe;
	private Font hudFont;
	/**
	 * 0 before the finish is armed, 1 while the finish guardrail is drawn at the captured edges,
	 * and 2 once the captured y drops below 50.
	 */
	private int raceState;
	/**
	 * Number of full passes through eventTable; each pass adds 500 to every row threshold.
	 */
	private int eventBlock;
	/**
	 * elapsed value at which the current phase started; the light, finish and end timings are
	 * measured from it.
	 */
	private int phaseStart;
	/**
	 * elapsed value of the last gate; the gate and lap flags clear lapCheckDelay after it.
	 */
	private int gateTick;
	private int tmpCounter = 0;
	private int sideFlip = 0;
	/**
	 * Player car bounce counter for the draw at the end of drawOpponents.
	 */
	private int bounceFrame = 0;
}
