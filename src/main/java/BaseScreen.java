/*
 * Base class for the screens a GameLoop drives. tick measures the time since the last call, adds
 * it to a running total that it passes to update, then forces a repaint; paintFrame advances a
 * wrapping animation counter before calling render. Key events go through keyPressed and
 * keyReleased, which look up the game action and pass both values to the overridable hooks. A
 * screen does nothing until start is called, because tick skips all work while stopped is set.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public GameCanvas canvas;


    private int animTick;


    private boolean stopped;


    protected GameLoop gameLoop;


    /**
     * Ring of five running sums: each tick adds its delta to every slot, and a slot is cleared
     * when it is read.
     */
    private int[] frameTimes;

    private int fps;


    private int frameIndex;

    private int maxFrameDelta;


    private int elapsedTotal;

    private long lastFrameTime;


    public BaseScreen() {
        canvas = GMIDlet.gameCanvas;

        stopped = true;

        frameTimes = new int[5];

        fps = 20;

        maxFrameDelta = 500;
    }


    public static int getScreenHeight() {
        return GMIDlet.gameCanvas.getLogicalHeight();
    }


    public static int getScreenWidth() {
        return GMIDlet.gameCanvas.getLogicalWidth();
    }


    private int getGameAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }


    public final void repaintCanvas() {
        canvas.repaint();
    }

    public void render(Graphics g) {
    }


    public void update(int i) {
    }


    public void start() {
        stopped = false;
        // Resetting the timestamp keeps the first delta from counting the time spent stopped.
        lastFrameTime = System.currentTimeMillis();
    }


    public void onKeyPressed(int keyCode, int gameAction) {
    }


    public void onKeyReleased(int keyCode, int gameAction) {
    }


    public boolean canUpdate() {
        return true;
    }

    public final void paintFrame(Graphics g) {
        if (animTick < 2000) {
            animTick++;
        } else {
            animTick = 0;
        }

        render(g);
    }


    protected final void keyPressed(int keyCode) {
       onKeyPressed(keyCode, getGameAction(keyCode));
    }


    protected final void keyReleased(int keyCode) {
      onKeyReleased(keyCode, getGameAction(keyCode));
    }


    protected final void keyRepeated(int keyCode) {
       getGameAction(keyCode);
    }


    public final void tick() {
        try {
            if (!(stopped)) {
                long time = System.currentTimeMillis();
                int delta = (int) (time - lastFrameTime);

                // A long gap is capped at 500 ms, so elapsedTotal grows by at most that much per
                // tick.
                if (delta > maxFrameDelta) {
                    delta = maxFrameDelta;
                }

                elapsedTotal += delta;

                for (int j = 0; j < frameTimes.length; j++) {
                    frameTimes[j] += delta;
                }

                // The slot read here has summed the five deltas since it was last cleared, so five
                // 50 ms ticks give 250 / 5 = 50 ms per tick in fps. During the first four ticks
                // the slot holds fewer deltas, so the value reads low.
                int i = frameTimes[frameIndex] / frameTimes.length;
                frameTimes[frameIndex] = 0;
                frameIndex = (frameIndex + 1) % frameTimes.length;
                fps = i;
                lastFrameTime = time;
                update(elapsedTotal);
                canvas.repaint();
                canvas.serviceRepaints();
            }
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
