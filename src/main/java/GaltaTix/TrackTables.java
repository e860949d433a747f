package GaltaTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The road: from the loaded track and the player's progress it computes the per-row tables with
 * which RaceCanvas places riders and objects, and it draws the road.
 *
 * Track data, all ints: baseData is the layout count, then per layout its object count and the
 * (type, distance, lateral offset) triples. curveData is the segment length in lapProgress steps,
 * the segment count, then per segment its bend (the sign is the direction) and its hill (negative
 * rises toward the horizon, above 60 a crest hides the road beyond). sceneryData is the layout of
 * each segment.
 */
public final class TrackTables {
    /**
     * Rows below the horizon that the tables cover.
     */
    private static final int ROWS = 160;
    /**
     * depthMap gives row DEPTH_SCALE / (rank + RANK_OFFSET): rank 20, the player's, is row 62.
     */
    private static final int DEPTH_SCALE = 1860;
    private static final int RANK_OFFSET = 10;
    /**
     * Rows from the player's row up to the horizon that a bend shifts, and the divisor that
     * makes the strongest bend shift the horizon by about 120 pixels.
     */
    private static final int BEND_ROWS = 62;
    private static final int BEND_SCALE = 48050;
    /**
     * A hill lifts or lowers the rows above this one, and heightIndex runs up to HILL_PHASES - 1.
     */
    private static final int HILL_ROWS = 60;
    private static final int HILL_PHASES = 60;
    /**
     * Lateral offsets of the kerb's outer edge and of the asphalt's edge.
     */
    private static final int KERB_EDGE = 360;
    private static final int ROAD_EDGE = 320;
    /**
     * Ranks per light or dark band of the road.
     */
    private static final int BAND_RANKS = 120;
    public static short[] sineTable;
    public static int[] depthMap;
    public static int[] curveX = new int[ROWS];
    public static int[] hillY = new int[ROWS];
    public static int[] heightProfile = new int[ROWS + HILL_PHASES];
    public static int[][] roadEdges = new int[4][ROWS];
    public static int scrollX;
    public static int horizonY;
    public static int[][] objectLayouts;
    private static final int[] colors = new int[6];
    public Image[] roadImages = new Image[4];
    public Image[] sideImages = new Image[4];
    public int[] baseData;
    public int[] curveData;
    public int[] sceneryData;
    public int[] layoutIds;
    public int curveStrength;
    public int curveDirection;
    public int nearClip;
    public int heightIndex;
    public int drawDepth;
    public int segmentLength;
    /**
     * draw leaves no clip behind, so this stays 0.
     */
    public int clipSet;
    private int segment;
    private int segmentCount;
    private int hill;
    /**
     * The bend as drawn, which eases toward the bend under the player.
     */
    private int shownBend;

    public final void initTables() {
        // Degrees 0 to 449 at 256 per unit, rounded. Index degree + 90, the cosine of degree,
        // stays inside for degree up to 359.
        sineTable = new short[450];
        for (int degree = 0; degree < 450; degree++) {
            sineTable[degree] = (short) Math.floor(Math.sin(Math.toRadians(degree)) * 256 + 0.5);
        }
        depthMap = new int[470];
        for (int index = 0; index < 470; index++) {
            // Index i is rank 469 - i, and rows are clamped to 159. Index 449 (rank 20) gives 1860
            // / 30 = 62, and index 0 gives 1860 / 479 = 3.
            int row = DEPTH_SCALE / (469 - index + RANK_OFFSET);
            if (row > ROWS - 1) {
                row = ROWS - 1;
            }
            depthMap[index] = row;
        }
        int[] edges = {-KERB_EDGE, -ROAD_EDGE, ROAD_EDGE, KERB_EDGE};
        for (int edge = 0; edge < 4; edge++) {
            for (int row = 0; row < ROWS; row++) {
                // Worked example: ROAD_EDGE at row 0 is 175 + 0 + 20 = 195 and at row 159 is 175 +
                // 508 + 20 = 703. The left kerb at row 0 is 175 - 23 = 152.
                roadEdges[edge][row] = 175 + row * edges[edge] / 100 + (edges[edge] >> 4);
            }
        }
    }

    /**
     * Back to the start of the loaded track.
     */
    public final void reset(RaceCanvas canvas) {
        // Layout objects are copied out of baseData in order; the pos counter walks past each
        // count and its triples.
        int layoutCount = baseData[0];
        objectLayouts = new int[layoutCount][];
        int pos = 1;
        for (int layout = 0; layout < layoutCount; layout++) {
            int entries = baseData[pos++] * 3;
            objectLayouts[layout] = new int[entries];
            System.arraycopy(baseData, pos, objectLayouts[layout], 0, entries);
            pos += entries;
        }
        segmentLength = curveData[0];
        segmentCount = curveData[1];
        layoutIds = sceneryData;
        // A 200-pixel screen gives 120 rows drawn.
        drawDepth = canvas.getScreenHeight() - 80;
        if (drawDepth > ROWS - 1) {
            drawDepth = ROWS - 1;
        }
        startSegment(0);
        // The first bend eases in from straight.
        shownBend = 0;
    }

    /**
     * The tables for the start, once setupRace has placed the player.
     */
    public final void prepare() {
        scrollX = -80 - RaceCanvas.carLane[0] / 20;
        buildRows();
    }

    public final void update(RaceCanvas canvas) {
        // Moves by at most 40 per frame. From 0 toward 130 it goes 40, 80, then 130.
        int target = curveDirection * curveStrength;
        if (shownBend < target - 40) {
            shownBend += 40;
        } else if (shownBend > target + 40) {
            shownBend -= 40;
        } else {
            shownBend = target;
        }
        buildRows();
    }

    /**
     * Moves on to the next segment, back to segment 0 after the last, and places its objects
     * ahead of the player.
     */
    public final void nextSegment(RaceCanvas canvas) {
        // segmentCount must be above 0.
        startSegment((segment + 1) % segmentCount);
        int[] layout = objectLayouts[layoutIds[segment]];
        for (int entry = 0; entry < layout.length; entry += 3) {
            // Layout distances are in units of 16 carDistance steps and are placed relative to the
            // player's current distance.
            canvas.addTrackObject(layout[entry], RaceCanvas.carDistance[0] + (layout[entry + 1] << 4), layout[entry + 2]);
        }
    }

    private final void startSegment(int next) {
        segment = next;
        // Segment s has its bend at 2 + 2s and its hill at 3 + 2s.
        int bend = curveData[2 + next * 2];
        hill = curveData[3 + next * 2];
        curveStrength = Math.abs(bend);
        curveDirection = 0;
        if (bend > 0) {
            curveDirection = 1;
        } else if (bend < 0) {
            curveDirection = -1;
        }
    }

    /**
     * curveX follows the bend and the player's lateral offset; the hill swells and fades over
     * the segment, and the rows it hides from nearClip up are found.
     */
    private final void buildRows() {
        int progress = RaceCanvas.lapProgress[0];
        // progress must stay from 0 to segmentLength. heightIndex then stays 0 to 60, so row +
        // heightIndex stays inside heightProfile's 220 entries and the sine index stays 0 to 180.
        heightIndex = progress * HILL_PHASES / segmentLength;
        // 0 at both ends of the segment, 256 halfway.
        int swell = sineTable[progress * 180 / segmentLength];
        int lane = RaceCanvas.carLane[0];
        for (int row = 0; row < ROWS; row++) {
            int far = 0;
            if (row < BEND_ROWS) {
                far = BEND_ROWS - row;
            }
            // Only rows above the player's row bend. A shownBend of 1500 at row 0 shifts -1500 *
            // 3844 / 48050 = -120.
            curveX[row] = -shownBend * far * far / BEND_SCALE - row * lane / 100;
            hillY[row] = 0;
            if (row < HILL_ROWS) {
                // A hill of 60 at full swell lifts row 0 by 60 * 256 * 60 / 15360 = 60 and leaves
                // row 60 and below alone.
                hillY[row] = hill * swell * (HILL_ROWS - row) / (HILL_ROWS * 256);
            }
            heightProfile[row + heightIndex] = hillY[row];
        }
        // Scanning up from drawDepth, the first row whose y is not above the row beneath it lies
        // behind a crest. It and every row above are skipped.
        nearClip = 0;
        int topY = drawDepth + hillY[drawDepth];
        for (int row = drawDepth - 1; row >= 0; row--) {
            if (row + hillY[row] >= topY) {
                nearClip = row + 1;
                break;
            }
            topY = row + hillY[row];
        }
    }

    /**
     * The road from the horizon down: verge, kerbs and asphalt in bands that move with the
     * distance ridden, the colours taken from the track's textures.
     */
    public final void draw(Graphics graphics, RaceCanvas canvas) {
        int width = canvas.getScreenWidth();
        // Each colour is the top-left pixel of its texture, read again every frame.
        sideImages[0].getRGB(colors, 0, 1, 0, 0, 1, 1);
        sideImages[2].getRGB(colors, 1, 1, 0, 0, 1, 1);
        roadImages[2].getRGB(colors, 2, 1, 0, 0, 1, 1);
        roadImages[3].getRGB(colors, 3, 1, 0, 0, 1, 1);
        roadImages[0].getRGB(colors, 4, 1, 0, 0, 1, 1);
        roadImages[1].getRGB(colors, 5, 1, 0, 0, 1, 1);
        graphics.setColor(colors[0] & 0xffffff);
        graphics.fillRect(0, horizonY, width, canvas.getScreenHeight() - horizonY);
        int ridden = RaceCanvas.carDistance[0] >> 4;
        for (int row = nearClip; row < drawDepth; row++) {
            int y = horizonY + row + hillY[row];
            // Rows stretched apart by a hill are filled to the next row, and at least one pixel is
            // drawn.
            int height = row + 1 + hillY[row + 1] - row - hillY[row];
            if (height < 1) {
                height = 1;
            }
            // The rank of a row, the inverse of depthMap. row + 1 keeps row 0 from dividing by
            // zero, and row 61 gives 1860 / 62 - 10 = 20.
            int ahead = DEPTH_SCALE / (row + 1) - RANK_OFFSET;
            // Bands flip every 120 ranks and move with the distance ridden.
            int band = (ahead + ridden) / BAND_RANKS & 1;
            int shift = curveX[row] + scrollX;
            graphics.setColor(colors[band] & 0xffffff);
            graphics.fillRect(0, y, width, height);
            graphics.setColor(colors[2 + band] & 0xffffff);
            // The kerb strip is drawn first, and the asphalt drawn over it leaves only its outer
            // parts showing.
            graphics.fillRect(roadEdges[0][row] + shift, y, roadEdges[3][row] - roadEdges[0][row], height);
            graphics.setColor(colors[4 + band] & 0xffffff);
            graphics.fillRect(roadEdges[1][row] + shift, y, roadEdges[2][row] - roadEdges[1][row], height);
        }
    }
}
