package GaltaTix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The platform layer under RaceCanvas: the full-screen canvas, the key bits, the text and bar
 * drawing and the loop's thread.
 */
public abstract class GameBase extends Canvas implements Runnable {
    /**
     * Held keys: 1 up, 2 down, 4 left, 8 right, 0x10 select, 0x100 left soft key, 0x200 right
     * soft key.
     */
    public static int keyState;
    /**
     * Set to 1 by every new press; RaceCanvas clears it when it takes the press.
     */
    public static int keyPressed;
    /**
     * Keys released since the last frame started.
     */
    private static int releasedKeys;
    /**
     * Keys released before the last frame; the next drawBase clears them from keyState.
     */
    private static int staleKeys;
    public int screenState;
    public int screenWidth;
    public int screenHeight;
    public int lineHeight;
    public int titleOffset;
    public int footerOffset;
    /**
     * Header, middle and footer heights, filled by RaceCanvas.initLayout.
     */
    public final int[] panelHeights = new int[3];
    public String[] strings;
    public final Image[] uiImages = new Image[0];
    public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Thread runner;

    protected GameBase() {
        lineHeight = font.getHeight();
    }

    public abstract void onHide();

    public abstract void onShow();

    protected final void hideNotify() {
        onHide();
    }

    protected final void showNotify() {
        onShow();
    }

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        // A new press cancels a pending release of the same key, so press, release, press within
        // one frame leaves it held.
        releasedKeys &= ~bits;
        staleKeys &= ~bits;
        keyState |= bits;
        keyPressed = 1;
    }

    /**
     * A released key stays set through the next frame, so that a tap shorter than a frame is
     * still seen by one.
     */
    protected final void keyReleased(int keyCode) {
        releasedKeys |= keyBits(keyCode);
    }

    private final int keyBits(int keyCode) {
        // Codes -6 and -7 are checked before getGameAction so they give the soft-key bits. A key
        // with no game action gives 0 and changes nothing.
        if (keyCode == -6) {
            return 0x100;
        }
        if (keyCode == -7) {
            return 0x200;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    public final void setMode(int mode) {
        // Only mode 3 is full screen.
        setFullScreenMode(mode == 3);
    }

    /**
     * The full-screen height, which the game draws into even before setMode.
     */
    public final int computeScreenHeight() {
        // Leaves the canvas in full-screen mode.
        setFullScreenMode(true);
        return getHeight();
    }

    /**
     * No release reaches a hidden canvas, so an interruption drops the held keys and any press
     * not yet taken.
     */
    public final void pauseTimers() {
        keyState = 0;
        keyPressed = 0;
        releasedKeys = 0;
        staleKeys = 0;
    }

    public final void resumeTimers() {
        // Clears again, so nothing pressed or released while hidden carries over.
        pauseTimers();
    }

    /**
     * Ends the loop, the one resource GameBase holds.
     */
    public final void releaseAssets() {
        runner = null;
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawShadowText(Graphics graphics, String text, int x, int y, int color) {
        drawText(graphics, text, x + 1, y + 1, 0);
        drawText(graphics, text, x, y, color);
    }

    public final void drawLabel(Graphics graphics, String text, int y, int color) {
        drawText(graphics, text, (screenWidth - graphics.getFont().stringWidth(text)) / 2, y, color);
    }

    /**
     * Restores the default font; paints nothing.
     */
    public final void drawBackdrop(Graphics graphics) {
        graphics.setFont(font);
    }

    /**
     * Starts every frame: full clip, default font, and the keys released before the last frame
     * are cleared.
     */
    public final void drawBase(Graphics graphics) {
        // A key released during frame n is still held through frame n+1 and is cleared when frame
        // n+2 starts.
        keyState &= ~staleKeys;
        staleKeys = releasedKeys;
        releasedKeys = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
    }

    public final int getBarHeight(int bar) {
        return panelHeights[bar];
    }

    /**
     * The line under the header bar.
     */
    public final void drawHeader(Graphics graphics) {
        graphics.setColor(12632256);
        graphics.drawLine(0, panelHeights[0] - 1, screenWidth, panelHeights[0] - 1);
    }

    /**
     * The line over the footer bar.
     */
    public final void drawFooter(Graphics graphics) {
        // One pixel row is left between the line and the top of the footer.
        int lineY = screenHeight - panelHeights[2] - 2;
        graphics.setColor(12632256);
        graphics.drawLine(0, lineY, screenWidth, lineY);
    }

    /**
     * Fills the polygon of count points as a fan of triangles; every caller passes an opaque
     * colour.
     */
    public final void drawPolygon(Graphics graphics, int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        // The alpha byte is dropped.
        graphics.setColor(argb & 0xffffff);
        // A fan from point 0 gives count - 2 triangles and fills convex shapes exactly. Under 3
        // points draws nothing.
        for (int point = 2; point < count; point++) {
            graphics.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + point - 1], ys[yOffset + point - 1], xs[xOffset + point],
                    ys[yOffset + point]);
        }
    }
}
