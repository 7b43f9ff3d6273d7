/*
 * Runs the DAQ subsystem end to end, each test on its own partition file in a temporary folder. A
 * test writes the partition, points the daq.root property at the folder and starts
 * DaqSubsystem.main on a separate thread. It then types commands through a pipe bound to System.in
 * and matches what main prints into the captured System.out. The await method keeps a cursor into
 * that output, so a run of awaits also checks the order in which lines appear. tearDown closes the
 * pipe, joins the thread and restores the standard streams.
 */
package org.galvirio.ccs.subsystem.daq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs the subsystem as its start does, on a DAQ partition written in a temporary folder, typing
 * commands on its input and reading what it prints.
 */
public class DaqSubsystemTest {

    /**
     * Base configuration written before every start, and each test's own lines are appended after
     * it. With writePartition(n), Sum/Driver/errors is n plus Reb1's 7, so n = 5 gives 12, while
     * the other sums are two boards' values added: crc 4, discards 6, Rms errors 8. The 400 ms
     * publish period lets each await's 10 second limit span many publishes.
     */
    private static final String CONFIG = "sumDriverStats = [errors]\nsumDriverChecks = [errors]\nsumFirmwareStats = [crc]\n"
            + "sumRdsStats = [discards]\nsumRmsStats = [errors]\nminDiffLogWarning = 10\nminDiffAlertWarning = 50\n"
            + "publishStats/taskPeriodMillis = 400\n";

    /**
     * A fresh folder for each test, removed afterwards, so partition and config files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects everything the program prints; await reads it whole on each poll.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Saved before replacement so tearDown can restore the stream, and so the program thread can
     * print stack traces where no pattern will match them.
     */
    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;
    /**
     * Stays null in tests that never call start, so tearDown then has no thread to join.
     */
    private PipedOutputStream input;
    private Thread program;
    /**
     * Offset in output just past the last match; 0 at the start of each test because JUnit 4 makes
     * a new instance per test method.
     */
    private int seen;

    @Before
    public void setUp() {
        // Must be set before main runs so that the partition is looked up in the temporary folder.
        System.setProperty("daq.root", folder.getRoot().getPath());
        // Autoflush makes println output visible to await without waiting for a buffer to fill.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void tearDown() throws Exception {
        if (input != null) {
            // Closing the writer gives the program's input an end, which lets main's command loop
            // finish.
            input.close();
            // Waits for main to return before the streams are swapped back, so its last output
            // stays in this test's buffer.
            program.join();
        }
        System.setOut(stdout);
        System.setIn(stdin);
    }

    @Test
    public void startListsSumChannelsThenPublishesLocationsAndSumsEachPeriod() throws Exception {
        writePartition(5);
        start("test", "");
        // Expects the channel list for the four summed groups, in Driver, Firmware, Rds, Rms
        // order, before any published values.
        await("^channel Sum/Driver/errors \\{UNITS=unitless, TYPE=long\\}\nchannel Sum/Firmware/crc .*\n"
                + "channel Sum/Rds/discards .*\nchannel Sum/Rms/errors .*$");
        // The same pattern is awaited twice; because the cursor moves past the first match, this
        // proves two separate publishes.
        for (int period = 0; period < 2; period++) {
            await("^Sum/Driver/errors = 12\nSum/Firmware/crc = 4\nSum/Rds/discards = 6\nSum/Rms/errors = 8$");
        }
        // Per-board lines are checked anywhere in the output with contains rather than await, so
        // the cursor is left where it is; only Reb0's Driver errors differ (5 against 7).
        for (String board : new String[]{"R22/Reb0/", "R22/Reb1/"}) {
            assertTrue(output.toString().contains(board + "Rms = {errors=4}\n" + board + "Rds = {discards=3}\n"
                    + board + "Firmware = {crc=2}\n" + board + "Driver = {errors=" + (board.endsWith("0/") ? 5 : 7) + "}\n"));
        }
    }

    @Test
    public void checkedSumRaisesWarningAfterSeedingAndNominalAfterQuietPeriod() throws Exception {
        writePartition(100);
        start("test", "");
        // Two equal sums in a row (100 + 7) give an increment of 0, so no alert text is expected
        // yet.
        await("^Sum/Driver/errors = 107$");
        await("^Sum/Driver/errors = 107$");
        assertFalse(output.toString().contains("alert"));
        // The sum becomes 160 + 7 = 167, an increment of 60 over 107, at or above
        // minDiffAlertWarning 50.
        writePartition(160);
        await("^alert STATS_DIFF/Sum/Driver/errors WARNING Sum/Driver/errors increment = 60$");
        await("^alert STATS_DIFF/Sum/Driver/errors NOMINAL");
    }

    @Test
    public void suppressedJumpRaisesNothingWhenItRevertsAndDeferredWarningWhenItStays() throws Exception {
        // With suppressReadErrorAlerts on, the test expects a jump that is undone by the next read
        // to raise nothing, and a jump that comes back to be reported as deferred.
        writePartition(0);
        start("test", "suppressReadErrorAlerts = true\n");
        await("^Sum/Driver/errors = 7$");
        writePartition(100);
        await("^Sum/Driver/errors = 107$");
        writePartition(0);
        // The sum goes 7, 107 and back to 7, so no WARNING must have been printed by this point.
        await("^Sum/Driver/errors = 7$");
        assertFalse(output.toString().contains("WARNING"));
        writePartition(100);
        // The second jump to 107 is expected to give a WARNING with increment 100, marked
        // deferred.
        await("^alert STATS_DIFF/Sum/Driver/errors WARNING Sum/Driver/errors increment = 100 \\(deferred WARNING\\)$");
    }

    @Test
    public void readCommandsAnswerAndMalformedLocationGivesError() throws Exception {
        writePartition(5);
        start("test", "");
        type("readAllStats R22/Reb0");
        // (?s) lets each lazy .*? cross lines, so the four group headers must appear in this
        // order, with Reb0's Driver errors of 5 printed between them.
        await("(?s)^DAQ Rms Stats for R22/Reb0$.*?^DAQ Rds Stats for R22/Reb0$.*?^DAQ Driver Stats for R22/Reb0$"
                + ".*?^  errors +5$.*?^DAQ Firmware Stats for R22/Reb0$");
        type("readAllRds R22/Reb1");
        await("(?s)^DAQ Rds Stats for R22/Reb1$.*?^  discards +3$");
        type("readDriverStat R22/Reb1 errors");
        await("^7$");
        // A dash instead of a slash is expected to fail as a location, and the error line ends
        // with the text typed.
        type("readAllDriver R22-Reb0");
        await("^Error: .*R22-Reb0$");
    }

    @Test
    public void clearCommandsMakeLaterReadsCountFromZero() throws Exception {
        writePartition(5);
        start("test", "");
        type("clearAllDriver R22/Reb0");
        // The clear prints the values it read, then Cleared; later reads then count from those
        // values, so 5 reads as 0.
        await("(?s)^DAQ Driver Stats for R22/Reb0$.*?^  errors +5\nCleared$");
        type("readDriverStat R22/Reb0 errors");
        await("^0$");
        type("clearAllStats R22/Reb1");
        // No await after clearAllStats; the next await only passes if the clear has already taken
        // effect on Rms.
        type("readRmsStat R22/Reb1 errors");
        await("^0$");
        type("clearStatsAllLocations");
        await("^DAQ Stats registers cleared for all locations$");
        type("readFirmwareStat R22/Reb0 crc");
        await("^0$");
    }

    @Test
    public void changeOfMinDiffAlertWarningWhileRunning() throws Exception {
        writePartition(0);
        start("test", "");
        // 0 is refused, a name declared final can't be changed, and an accepted value is echoed
        // back.
        type("change minDiffAlertWarning 0");
        await("^Error: .*minDiffAlertWarning is invalid$");
        type("change sumDriverStats [retries]");
        await("^Error: sumDriverStats is final");
        type("change minDiffAlertWarning 200");
        await("^minDiffAlertWarning = 200$");
        // With the threshold at 200, the later jump from 7 to 107 (increment 100) must raise no
        // alert.
        await("^Sum/Driver/errors = 7$");
        writePartition(100);
        await("^Sum/Driver/errors = 107$");
        assertFalse(output.toString().contains("alert"));
    }

    @Test
    public void timestampAnswersTheCurrentTime() throws Exception {
        writePartition(0);
        start("test", "");
        type("timestamp");
        // Matches text shaped like java.util.Date's toString: day, month, day of month, time, zone
        // and year.
        await("^\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4}$");
    }

    @Test
    public void guiderOnlyPartitionNeitherReadsNorPublishesRds() throws Exception {
        // Guider partition: a guider key instead of sources, and no Rds registers.
        write("guider.properties", "platform = camera\nguider = R00/RebG\n"
                + "R00/RebG/Driver/errors = 1\nR00/RebG/Firmware/crc = 2\nR00/RebG/Rms/errors = 4\n");
        start("guider", "");
        // The sums omit Rds, and each equals the single board's value.
        await("^Sum/Driver/errors = 1\nSum/Firmware/crc = 2\nSum/Rms/errors = 4$");
        type("readAllRds R00/RebG");
        // Asking for Rds here answers none (note the trailing space) instead of an error.
        await("^DAQ Rds Stats: none $");
        // Searches the whole output, so no Rds key may have been published at any time.
        assertFalse(Pattern.compile("Rds\\S* = ").matcher(output.toString()).find());
    }

    @Test
    public void startIsRefusedForUnknownPartitionOrBadConfiguration() throws Exception {
        writePartition(0);
        // The partition file nosuch.properties does not exist in the folder.
        assertRefused("nosuch", "", "no DAQ partition nosuch");
        // lost is not a Driver register in the partition, so the list entry is expected to be
        // rejected.
        assertRefused("test", "sumDriverStats = [errors, lost]\n", "sumDriverStats: lost is invalid entry");
        // A checks list that names a register the matching sum list (here empty) lacks is expected
        // to be refused.
        assertRefused("test", "sumRmsStats = []\nsumRmsChecks = [errors]\n", "sumRmsChecks");
        // Appended after the base config, so this 5 overrides 50, since Properties keeps the last
        // value of a repeated key; it then falls below minDiffLogWarning 10.
        assertRefused("test", "minDiffAlertWarning = 5\n", "minDiffAlertWarning: shou;d not be less");
    }

    private void assertRefused(String partition, String config, String message) throws IOException {
        String[] args = args(partition, config);
        // Empty input means that, if the start wrongly succeeded, the command loop would end at
        // once rather than block the test.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        // Runs main on the test thread so that the exception reaches assertThrows directly.
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> DaqSubsystem.main(args));
        // The message is also passed as the failure text, so a mismatch shows what was actually
        // thrown.
        assertTrue(refusal.getMessage(), refusal.getMessage().contains(message));
    }

    /**
     * Writes the partition "test": boards R22/Reb0 and R22/Reb1, with the Driver errors of
     * R22/Reb0 given and those of R22/Reb1 at 7.
     */
    private void writePartition(long errors) throws IOException {
        String text = "platform = camera\nsources = R22/Reb0 R22/Reb1\n";
        for (String board : new String[]{"R22/Reb0", "R22/Reb1"}) {
            // Only Reb0's Driver errors vary; every other register is fixed, which keeps the
            // expected sums easy to derive.
            text += board + "/Driver/errors = " + (board.endsWith("0") ? errors : 7) + "\n" + board + "/Firmware/crc = 2\n"
                    + board + "/Rds/discards = 3\n" + board + "/Rms/errors = 4\n";
        }
        write("test.properties", text);
    }

    /**
     * Replaces the file at once, so that the running program never reads half of it.
     */
    private Path write(String name, String text) throws IOException {
        Path file = folder.getRoot().toPath().resolve(name);
        // Written under a sibling name first, because the partition file is read again while the
        // program runs.
        Path next = Files.writeString(file.resolveSibling(name + ".next"), text);
        // The atomic move swaps in the complete file, so a reader sees either the old or the new
        // content whole. It returns the target path, which args passes to main.
        return Files.move(next, file, StandardCopyOption.ATOMIC_MOVE);
    }

    private String[] args(String partition, String config) throws IOException {
        // The config file is rewritten at every start, with the test's lines after CONFIG so that
        // they override it.
        return new String[]{partition, write("config.properties", CONFIG + config).toString()};
    }

    private void start(String partition, String config) throws IOException {
        String[] args = args(partition, config);
        // The pipe is set up and bound to System.in before the thread starts, so main reads from
        // it.
        input = new PipedOutputStream();
        System.setIn(new PipedInputStream(input));
        program = new Thread(() -> {
            try {
                DaqSubsystem.main(args);
            } catch (Exception e) {
                // Goes to the real stdout so the trace can't satisfy a pattern; the test then
                // fails on an await timeout.
                e.printStackTrace(stdout);
            }
        });
        program.start();
    }

    private void type(String command) throws IOException {
        // The newline ends the line that the command loop reads; flush passes it to the reading
        // side at once.
        input.write((command + "\n").getBytes());
        input.flush();
    }

    /**
     * Waits for the pattern in what is printed after the last match.
     */
    private void await(String regex) throws InterruptedException {
        // MULTILINE makes ^ and $ match at each line's start and end; one matcher is reused
        // through reset.
        Matcher matcher = Pattern.compile(regex, Pattern.MULTILINE).matcher("");
        // Polls every 10 ms for at most 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // find(seen) resets the matcher and searches from the cursor; a ^ there still matches
            // only after a line break, because the rest of the text is still visible to the
            // search.
            if (matcher.reset(output.toString()).find(seen)) {
                // Moving the cursor to the match end makes the next await look only at later
                // output.
                seen = matcher.end();
                return;
            }
        }
        // Shows only the output after the cursor, which is the part the pattern was searched in.
        throw new AssertionError("no " + regex + " in:\n" + output.toString().substring(seen));
    }
}
