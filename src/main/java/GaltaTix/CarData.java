/*
 * Saves and loads the game's settings, its 120 track records and one profile per mode, and holds
 * the fixed tables the game reads. Each of these is the single record of an RMS store. Each sync
 * method loads when dir is 0 and saves for any other value. Saving writes RaceCanvas statics into
 * a byte array in a fixed order, and loading reads them back in that same order, so the two
 * branches must always change together. readStore and writeStore open, use and close a store on
 * every call. Any exception ends a sync quietly: fields read before the failure keep their new
 * values and the rest stay as they were.
 */
package GaltaTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class CarData {
    // The 8 championship riders, then the 8 career riders; copied into strings 22 to 29.
    public static final String[] riderNames = {"Marek Solvi", "Enzo Valdra", "Kai Brenn", "Ruben Ostar", "Jory Tallan", "Silas Quorn",
            "Nico Ambrel", "Teo Varnek", "Brix Haldan", "Ondra Pelu", "Ivo Marrant", "Lars Kettel", "Dino Ferrux", "Yuri Sandov",
            "Pim Dorvale", "Aldo Brevan"};
    // Holders of the default records; entry n of every track gets defaultNames[n].
    public static final String[] defaultNames = {"RAFE", "MILO", "JUNO", "OTTO", "KIRA", "FENN", "TAVI", "SOLA"};
    // 15 tracks times 8 records, filled by RaceCanvas.resetProfiles.
    public static final String[] recordNames = new String[120];
    public static final String[] careerRecordNames = new String[120];
    // Championship points for places 1 to 8.
    public static final int[] positionPoints = {20, 15, 12, 10, 8, 6, 4, 2};
    // Career prize per place in money units (shown times 100). Six winning rounds pay 6 * 21,
    // which with the starting 1 stays within a byte.
    public static final int[] positionPrizes = {6, 4, 3, 2, 1, 1, 0, 0};
    public static final String[] bikeCodes = {"H4Q", "W2V", "Q8J", "Z5W", "V3Q", "J6Z", "W9H", "Q1V"};
    // Bar widths in pixels for turning, braking, top speed and acceleration; each rider's sum is 530.
    public static final int[][] bikeStats = {{130, 130, 140, 130}, {160, 120, 110, 140}, {100, 160, 150, 120}, {140, 90, 170, 130},
            {110, 130, 120, 170}, {170, 150, 100, 110}, {120, 110, 160, 140}, {150, 140, 130, 110}};
    // The 36 keys of the name grid; the grid draws four rows of ten, so four blanks close it.
    public static final String[] keyboardKeys = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "", ""};
    public static final String[] keyboardCommands = {"SPACE", "DEL"};
    public static final String[] creditLines = {"Galta Moto", "", "THANKS FOR PLAYING"};
    public int[] targetTimes;
    /**
     * Needs at least 120 entries before syncRecords runs; nothing here allocates it, and a load
     * overwrites the first 120 entries in place.
     */
    public int[] recordTimes;
    public int[] careerTimes;

    /**
     * dir 0 loads and dir 1 saves. The two started flags are kept here as well as in the profile,
     * so the menus can check them before any profile is loaded.
     */
    public final void syncSettings(RaceCanvas canvas, int dir) {
        try {
            if (dir == 0) {
                DataInputStream in = readStore("settings");
                // A store that does not exist yet gives null, so on a first run every setting
                // keeps the value RaceCanvas started with.
                if (in != null) {
                    // Each setting is one signed byte: writeByte keeps the low 8 bits and readByte
                    // sign-extends, so only -128 to 127 survive the round trip; 200 would come
                    // back as -56.
                    RaceCanvas.languageIndex = in.readByte();
                    RaceCanvas.soundEnabled = in.readByte();
                    RaceCanvas.lapCount = in.readByte();
                    RaceCanvas.autoAccelerate = in.readByte();
                    // The profile store keeps its own copy of the matching flag, and loading that
                    // profile overwrites the value read here.
                    RaceCanvas.championshipStarted = in.readByte();
                    RaceCanvas.careerStarted = in.readByte();
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(RaceCanvas.languageIndex);
                out.writeByte(RaceCanvas.soundEnabled);
                out.writeByte(RaceCanvas.lapCount);
                out.writeByte(RaceCanvas.autoAccelerate);
                out.writeByte(RaceCanvas.championshipStarted);
                out.writeByte(RaceCanvas.careerStarted);
                // The reads above rely on exactly these six bytes in this order.
                writeStore("settings", bytes);
            }
        } catch (Exception ex) {
        }
    }

    public final void syncRecords(RaceCanvas canvas, int dir) {
        try {
            if (dir == 0) {
                DataInputStream in = readStore("records");
                if (in != null) {
                    // Track t's place p sits at index t * 8 + p. Each entry is an int time
                    // followed by a modified-UTF name, so a name's length decides where the next
                    // entry starts and no fixed offset can be used.
                    for (int entry = 0; entry < 120; entry++) {
                        recordTimes[entry] = in.readInt();
                        recordNames[entry] = in.readUTF();
                    }
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Every name must be non-null: writeUTF throws on null, the catch then skips
                // writeStore, and the store keeps its previous record.
                for (int entry = 0; entry < 120; entry++) {
                    out.writeInt(recordTimes[entry]);
                    out.writeUTF(recordNames[entry]);
                }
                writeStore("records", bytes);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The championship (teamMode 0) and the career (teamMode 9) are kept in stores of their own,
     * so that saving one keeps the other; each call works on the mode it is made in.
     */
    public final void syncProfile(RaceCanvas canvas, int dir) {
        try {
            if (dir == 0) {
                // profileStore reads teamMode at call time, so teamMode must already name the
                // right mode before a load or a save.
                DataInputStream in = readStore(profileStore());
                if (in != null) {
                    // The three shared bytes come first in both stores; what follows depends on
                    // the mode.
                    RaceCanvas.trackIndex = in.readByte();
                    RaceCanvas.difficulty = in.readByte();
                    RaceCanvas.weather = in.readByte();
                    // Any teamMode other than 0 takes the career branch.
                    if (RaceCanvas.teamMode == 0) {
                        // readChars and readInts fill the existing arrays to their current
                        // lengths, with no stored count. An array whose length changes between a
                        // save and a load therefore shifts every later field.
                        readChars(in, RaceCanvas.playerName);
                        readChars(in, RaceCanvas.teamName);
                        RaceCanvas.raceNumber = in.readInt();
                        RaceCanvas.totalPoints = in.readInt();
                        RaceCanvas.playerRank = in.readInt();
                        RaceCanvas.pointsLeft = in.readInt();
                        RaceCanvas.statPoints = in.readInt();
                        RaceCanvas.bonusIndex = in.readInt();
                        RaceCanvas.partIndex = in.readInt();
                        readInts(in, RaceCanvas.prizeMoney);
                        readInts(in, RaceCanvas.rankOrder);
                        readInts(in, RaceCanvas.upgradeLevels);
                        readInts(in, RaceCanvas.upgradeCosts);
                        // Read last, after the four arrays, this overwrites the flag syncSettings
                        // loaded.
                        RaceCanvas.championshipStarted = in.readByte();
                    } else {
                        readChars(in, RaceCanvas.careerPlayerName);
                        readChars(in, RaceCanvas.careerTeamName);
                        RaceCanvas.seasonRound = in.readInt();
                        // money travels as one signed byte, like the settings.
                        RaceCanvas.money = in.readByte();
                        RaceCanvas.careerStarted = in.readByte();
                    }
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(RaceCanvas.trackIndex);
                out.writeByte(RaceCanvas.difficulty);
                out.writeByte(RaceCanvas.weather);
                if (RaceCanvas.teamMode == 0) {
                    writeChars(out, RaceCanvas.playerName);
                    writeChars(out, RaceCanvas.teamName);
                    out.writeInt(RaceCanvas.raceNumber);
                    out.writeInt(RaceCanvas.totalPoints);
                    out.writeInt(RaceCanvas.playerRank);
                    out.writeInt(RaceCanvas.pointsLeft);
                    out.writeInt(RaceCanvas.statPoints);
                    out.writeInt(RaceCanvas.bonusIndex);
                    out.writeInt(RaceCanvas.partIndex);
                    writeInts(out, RaceCanvas.prizeMoney);
                    writeInts(out, RaceCanvas.rankOrder);
                    writeInts(out, RaceCanvas.upgradeLevels);
                    writeInts(out, RaceCanvas.upgradeCosts);
                    out.writeByte(RaceCanvas.championshipStarted);
                } else {
                    writeChars(out, RaceCanvas.careerPlayerName);
                    writeChars(out, RaceCanvas.careerTeamName);
                    out.writeInt(RaceCanvas.seasonRound);
                    out.writeByte(RaceCanvas.money);
                    out.writeByte(RaceCanvas.careerStarted);
                }
                writeStore(profileStore(), bytes);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Whether the mode the menus are in has a saved profile.
     */
    public final boolean hasProfile(RaceCanvas canvas) {
        // openRecordStore with false throws for a missing store, and readStore turns that into
        // null; an existing store with no record also gives false here.
        return readStore(profileStore()) != null;
    }

    private final String profileStore() {
        // Mode 0 maps to the championship store and every other value to the career store,
        // matching the branch in syncProfile.
        if (RaceCanvas.teamMode == 0) {
            return "championship";
        }
        return "career";
    }

    /**
     * Returns record 1 of the store, or null when the store or its record does not exist yet.
     */
    private final DataInputStream readStore(String storeName) {
        DataInputStream in = null;
        RecordStore store = null;
        try {
            // false keeps a read from creating an empty store, so hasProfile stays false until
            // something is saved.
            store = RecordStore.openRecordStore(storeName, false);
            // Record 1 is read because writeStore adds the only record to an empty store, and RMS
            // gives the first record added to a store id 1.
            if (store.getNumRecords() > 0) {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
        } catch (Exception ex) {
        }
        // Closing before the caller parses is fine because getRecord hands back its own byte
        // array.
        closeStore(store);
        return in;
    }

    private final void writeStore(String storeName, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        RecordStore store = null;
        try {
            // true creates the store on its first save.
            store = RecordStore.openRecordStore(storeName, true);
            // An empty store gets its first record, id 1; after that record 1 is overwritten, so
            // each store holds one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        // Reached after a failure too; closeStore skips the null left by a failed open.
        closeStore(store);
    }

    private final void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each char goes out as two bytes with no length prefix, so a 10-char array always takes 20
     * bytes, whatever the name.
     */
    private final void writeChars(DataOutputStream out, char[] chars) throws IOException {
        for (int index = 0; index < chars.length; index++) {
            out.writeChar(chars[index]);
        }
    }

    private final void readChars(DataInputStream in, char[] chars) throws IOException {
        for (int index = 0; index < chars.length; index++) {
            chars[index] = in.readChar();
        }
    }

    /**
     * Four bytes per int, again without a count; readInts must later be given arrays of the same
     * lengths.
     */
    private final void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int index = 0; index < values.length; index++) {
            out.writeInt(values[index]);
        }
    }

    private final void readInts(DataInputStream in, int[] values) throws IOException {
        for (int index = 0; index < values.length; index++) {
            values[index] = in.readInt();
        }
    }
}
