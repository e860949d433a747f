package GaltaTix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, as the phone starts it, and plays it: keys
 * go through the canvas's key events; frames are either the game's own loop or, to keep races
 * short, drawn by the test with the loop stopped.
 */
final class Phone {
    /**
     * Raw key codes, because Canvas has no game action for the soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameMidlet midlet;
    static RaceCanvas canvas;
    /**
     * The picture the stepped frames draw into; pixels() reads it.
     */
    static Image screen;
    private static Graphics graphics;

    /**
     * Set once per VM, so only the first start in a test run wipes the store; main sets it so that
     * it keeps what the test saved.
     */
    private static boolean cleared;

    /**
     * Starts the game on the phone's record store in files under user.home, which the build
     * points into target/; the first start in a test run empties it, and a later start is the
     * game started again on what the earlier one saved.
     */
    static RaceCanvas start() throws Exception {
        if (!cleared) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            cleared = true;
        }
        // With --rms file the record store lives in files, so a start in another VM reads what
        // this one saved.
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "GaltaTix.GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        graphics = screen.getGraphics();
        return canvas;
    }

    /**
     * Starts the game and stops its loop, so that the test draws each frame.
     */
    static RaceCanvas startStepped() throws Exception {
        start();
        // Clearing runner stops the game's loop; the sleep gives a frame already under way time to
        // end before the test draws.
        canvas.runner = null;
        Thread.sleep(300);
        return canvas;
    }

    /**
     * The game started again in a new Java VM on the same record store: it is taken to the main
     * menu (in language, when given) and, when given, continues the saved championship or career;
     * what it then holds comes back as properties.
     */
    static Properties restart(String... args) throws Exception {
        // Seven fixed arguments (java, three -D options, -cp, the class path, the main class),
        // then args.
        String[] command = new String[7 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Dfile.encoding=UTF-8";
        command[2] = "-Djava.awt.headless=true";
        // The same user.home, so the child opens the same record store.
        command[3] = "-Duser.home=" + System.getProperty("user.home");
        command[4] = "-cp";
        command[5] = System.getProperty("java.class.path");
        command[6] = "GaltaTix.Phone";
        System.arraycopy(args, 0, command, 7, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Properties report = new Properties();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            int split = line.indexOf('=');
            // Only key=value lines count; a line with no '=' or starting with '=' is skipped.
            if (split > 0) {
                report.setProperty(line.substring(0, split), line.substring(split + 1));
            }
        }
        // The output is read to its end before waiting, so the child never blocks on a full pipe.
        process.waitFor();
        return report;
    }

    /**
     * The child of restart: prints key=value lines for restart to collect, then ends the VM with
     * System.exit.
     */
    public static void main(String[] args) throws Exception {
        cleared = true;
        startStepped();
        reach(24, 100);
        // Printed before any choice, so this is the language the store held.
        System.out.println("language=" + RaceCanvas.languageIndex);
        int language = RaceCanvas.languageIndex;
        if (args.length > 0 && args[0].startsWith("language")) {
            // The number after the eight-letter prefix, e.g. language3 gives 3.
            language = Integer.parseInt(args[0].substring(8));
        }
        // Only DOWN is tapped, so the target must not lie below the stored index.
        while (RaceCanvas.languageIndex < language) {
            tapAction(Canvas.DOWN);
        }
        toMainMenu();
        int missing = 0;
        // 216 is the length of the strings table, which StartTest checks.
        for (int index = 0; index < 216; index++) {
            if (canvas.strings[index] == null) {
                missing++;
            }
        }
        System.out.println("missing=" + missing);
        System.out.println("title=" + canvas.strings[36]);
        System.out.println("laps=" + RaceCanvas.lapCount);
        System.out.println("sound=" + RaceCanvas.soundEnabled);
        System.out.println("record0=" + CarData.recordNames[0].trim());
        System.out.println("record112=" + CarData.recordNames[112].trim());
        // championship and career continue the saved game up to its next race screen.
        if (args.length > 0 && args[0].equals("championship")) {
            choose(0);
            choose(1);
            reach(61, 5);
            choose(0);
            reach(48, 5);
        } else if (args.length > 0 && args[0].equals("career")) {
            toCareerMenu();
            choose(1);
            reach(67, 5);
            choose(0);
            reach(58, 5);
        }
        System.out.println("raceNumber=" + RaceCanvas.raceNumber);
        System.out.println("trackIndex=" + RaceCanvas.trackIndex);
        System.out.println("points=" + RaceCanvas.prizeMoney[0]);
        System.out.println("name=" + String.valueOf(RaceCanvas.playerName).trim());
        System.out.println("money=" + RaceCanvas.money);
        System.exit(0);
    }

    /**
     * Children are deleted first because a directory is deleted only when empty; listFiles gives
     * null for a file or a missing path, and failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int index = 0; index < children.length; index++) {
                delete(children[index]);
            }
        }
        file.delete();
    }

    static int key(int action) {
        return canvas.getKeyCode(action);
    }

    static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            canvas.paint(graphics);
        }
    }

    /**
     * One press and release, as short as a tap on the phone, then frames enough to act on it.
     */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /**
     * A tap while the game's own loop runs, and the frames it takes.
     */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // 300 ms lets the running loop draw a few frames that take the tap.
        Thread.sleep(300);
    }

    static void await(int screen) throws InterruptedException {
        // Polls every 25 ms, for at most 800 polls (20 s).
        for (int wait = 0; wait < 800 && canvas.screenState != screen; wait++) {
            Thread.sleep(25);
        }
        if (canvas.screenState != screen) {
            throw new AssertionError("screen " + canvas.screenState + " instead of " + screen);
        }
    }

    static int[] pixels() {
        // Colours of the last drawn frame, row by row, for comparing frames.
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    static void tapAction(int action) {
        tap(key(action));
    }

    /**
     * Moves the selection to the top, then down to row, and selects it.
     */
    static void choose(int row) {
        // Relies on UP stopping at the first row and on no menu having more than ten rows.
        for (int step = 0; step < 9; step++) {
            tapAction(Canvas.UP);
        }
        for (int step = 0; step < row; step++) {
            tapAction(Canvas.DOWN);
        }
        tapAction(Canvas.FIRE);
    }

    /**
     * Puts points into the selected stat and confirms them with the left soft key.
     */
    static void spendPoints(int points) {
        for (int point = 0; point < points; point++) {
            tapAction(Canvas.RIGHT);
        }
        tap(LEFT_SOFT);
    }

    /**
     * Draws frames until the screen is reached; fails after maxFrames.
     */
    static void reach(int screen, int maxFrames) {
        for (int frame = 0; frame < maxFrames && canvas.screenState != screen; frame++) {
            frames(1);
        }
        if (canvas.screenState != screen) {
            throw new AssertionError("screen " + canvas.screenState + " instead of " + screen);
        }
    }

    /**
     * From the language screen through the loading bar and splash to the main menu.
     */
    static void toMainMenu() throws InterruptedException {
        reach(24, 100);
        tapAction(Canvas.FIRE);
        reach(1, 100);
        // The splash goes by the clock, not by frames, so after 2.6 s ten frames are enough to
        // reach the menu.
        Thread.sleep(2600);
        reach(25, 10);
    }

    /**
     * From the main menu through the career's text page to the career menu, screen 27.
     */
    static void toCareerMenu() {
        choose(1);
        reach(66, 5);
        tap(LEFT_SOFT);
        reach(27, 5);
    }

    /**
     * From the main menu to the first frames of a quick race on the chosen track.
     */
    static void toQuickRace() {
        // Row 0 of screens 25, 26 and 32: the quick race, its first entry, then the start on the
        // current track.
        choose(0);
        choose(0);
        choose(0);
        reach(3, 200);
        ride(100);
    }

    /**
     * Rides with the throttle held, steering back toward the middle of the road, until the bike
     * has stood still for 40 frames, longer than a crash (the finish), the screen changes from
     * the race, or maxFrames pass.
     */
    static void ride(int maxFrames) {
        canvas.keyPressed(key(Canvas.UP));
        int still = 0;
        // The count of still frames starts only past distance 5000, so waiting on the grid does
        // not end the ride.
        for (int frame = 0; frame < maxFrames && canvas.screenState == 3 && still < 40; frame++) {
            steeredFrame();
            if (RaceCanvas.carSpeed[0] == 0 && RaceCanvas.carDistance[0] > 5000) {
                still++;
            } else {
                still = 0;
            }
        }
        // Every key is let go, so the next screen starts with none held.
        canvas.keyReleased(key(Canvas.UP));
        canvas.keyReleased(key(Canvas.LEFT));
        canvas.keyReleased(key(Canvas.RIGHT));
        frames(2);
    }

    /**
     * One frame, steering back toward the middle of the road.
     */
    static void steeredFrame() {
        // Within 30 of the middle neither key is held, so the bike is not steered every frame; the
        // two conditions never hold together.
        steer(RaceCanvas.carLane[0] > 30, Canvas.LEFT);
        steer(RaceCanvas.carLane[0] < -30, Canvas.RIGHT);
        frames(1);
    }

    static void steer(boolean held, int action) {
        if (held) {
            canvas.keyPressed(key(action));
        } else {
            canvas.keyReleased(key(action));
        }
    }
}
