/*
 * End-to-end tests that run DHI2mseed in process against DataCenterStandIn over CORBA on a free
 * local port. startStandIn writes the archive and properties file once for the whole class. Each
 * test calls run or runAs, which capture stdout and stderr together and record the exit status
 * through TestRun. The tests then check the status, the messages and the records written. Records
 * are read back one per line, so expected results are plain strings. All tests share the static
 * status and server, so they depend on running one at a time.
 */
package com.fendalia.dhi2mseed;

import Fissures.DataCenterStandIn;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.ORB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs DHI2mseed against the stand-in data center, serving an archive of two channels with three
 * 10-second records each from 2010-05-01T00:00:00, and one record at the default time window.
 */
public class DHI2mseedTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static ORB standIn;
    private static File propsFile;
    /**
     * Reset to -1 before each run, so a run that never calls exit can be told apart from exit 0.
     */
    private static int status;

    /** DHI2mseed with an exit that records the status and, like System.exit, ends the run */
    static class TestRun extends DHI2mseed {
        TestRun(String[] args) {
            super(args);
        }

        /**
         * A status of 0 returns normally so the constructor can finish. Non-zero throws to cut the
         * run short, and runAs catches it.
         */
        protected void exit(int exitStatus) {
            status = exitStatus;
            if (exitStatus != 0) throw new IllegalStateException("exit " + exitStatus);
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        final File archive = folder.newFolder("archive");
        final GregorianCalendar calendar = new GregorianCalendar(Utils.GMT_TIME_ZONE);
        calendar.clear();
        // Months are zero-based, so 4 is May. clear() zeroes the time fields, so records start at
        // 2010-05-01T00:00:00 GMT.
        calendar.set(2010, 4, 1);
        writeRecords(new File(archive, "a.mseed"), "STA1", "", "BHZ", calendar, 3);
        writeRecords(new File(archive, "b.mseed"), "STA2", "00", "HHE", calendar, 3);
        // A single STA1 record at the default window, for
        // noTimeOptionFetchesTheFirstHourOfTheDayAnHourAgo.
        writeRecords(new File(archive, "c.mseed"), "STA1", "", "BHZ", defaultStart(), 1);
        // Port 0 asks the system for a free port; the socket is closed so the server can bind that
        // port.
        final ServerSocket socket = new ServerSocket(0);
        final int port = socket.getLocalPort();
        socket.close();
        standIn = DataCenterStandIn.start(archive, port);
        // dhi.dataCenter points DHI2mseed at the server started above.
        propsFile = writeFile("dhi.dataCenter=corbaloc::localhost:" + port + "/DataCenter\n");
    }

    @AfterClass
    public static void stopStandIn() {
        // true waits for requests in progress to finish before shutting down.
        standIn.shutdown(true);
    }

    /** 00:00 GMT of the day that was current an hour ago */
    private static GregorianCalendar defaultStart() {
        final GregorianCalendar calendar = new GregorianCalendar(Utils.GMT_TIME_ZONE);
        // Going back an hour before truncating means that at 00:30 GMT on 2 May the result is 1
        // May 00:00.
        calendar.add(GregorianCalendar.HOUR_OF_DAY, -1);
        final int year = calendar.get(GregorianCalendar.YEAR);
        final int day = calendar.get(GregorianCalendar.DAY_OF_YEAR);
        // clear() drops the time of day; only year and day-of-year are set again.
        calendar.clear();
        calendar.set(GregorianCalendar.YEAR, year);
        calendar.set(GregorianCalendar.DAY_OF_YEAR, day);
        return calendar;
    }

    /** Write 512-byte records of ten big-endian INT32 samples at 1 sps; record r holds r*100+i */
    private static void writeRecords(File file, String station, String location, String channel,
            GregorianCalendar start, int count) throws Exception {
        final DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        for (int r = 0; r < count; ++r) {
            final DataHeader header = new DataHeader(r + 1, 'D', false);
            header.setNetworkCode("XX");
            header.setStationIdentifier(station);
            header.setLocationIdentifier(location);
            header.setChannelIdentifier(channel);
            // Ten samples at 1 sps cover 10 s, so records are contiguous: 00:00:00, 00:00:10,
            // 00:00:20.
            header.setStartBtime(new Btime(start.toInstant().plusSeconds(10 * r)));
            header.setNumSamples((short)10);
            header.setSampleRate(1.0);
            final Blockette1000 blockette = new Blockette1000();
            blockette.setEncodingFormat((byte)3);
            blockette.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
            // 2^9 = 512 bytes. FissuresUtils later writes the same 40 data bytes as 128-byte
            // records.
            blockette.setDataRecordLength((byte)9);
            final DataRecord record = new DataRecord(header);
            record.addBlockette(blockette);
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(data);
            // The first sample is r*100, so the last column of records() shows which record came
            // back: 0, 100 or 200.
            for (int i = 0; i < 10; ++i) dataOut.writeInt(r * 100 + i);
            record.setData(data.toByteArray());
            record.write(dos);
        }
        dos.close();
    }

    private static File writeFile(String text) throws Exception {
        final File file = folder.newFile();
        final FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** Each record of the file as "codes start recordsize firstsample", one a line */
    private static String records(File file) throws Exception {
        final StringBuffer sb = new StringBuffer();
        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            while (true) {
                // EOFException is the normal end of the file. The cast assumes the file holds only
                // data records.
                final DataRecord record = (DataRecord)SeedRecord.read(in);
                sb.append(record.getHeader().getCodes()).append(' ').append(record.getStartTime())
                        .append(' ').append(record.getRecordSize()).append(' ')
                        .append(new DataInputStream(new ByteArrayInputStream(record.getData())).readInt())
                        .append('\n');
            }
        } catch (EOFException ex) {
            return sb.toString();
        } finally {
            in.close();
        }
    }

    /** Whether this process still holds the file open (Linux) */
    private static boolean isOpen(File file) throws Exception {
        // Relies on /proc/self/fd, so it only works on Linux.
        final File[] descriptors = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < descriptors.length; ++i) {
            // Canonical files resolve each /proc/self/fd link to the file it holds open.
            if (descriptors[i].getCanonicalFile().equals(file.getCanonicalFile())) return true;
        }
        return false;
    }

    /** Run DHI2mseed with the stand-in's properties; returns what it printed */
    private static String run(String[] args) {
        // -p goes last, after the test's own arguments. Tests that give their own -p call runAs
        // directly.
        final String[] allArgs = (String[])Arrays.copyOf(args, args.length + 2);
        allArgs[args.length] = "-p";
        allArgs[args.length + 1] = propsFile.getPath();
        return runAs(allArgs);
    }

    private static String runAs(String[] args) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        // stderr goes into the same autoflushing stream, so errors and normal output interleave in
        // order in one string.
        System.setOut(new PrintStream(bytes, true));
        System.setErr(System.out);
        status = -1;
        try {
            // The constructor performs the whole run.
            new TestRun(args);
        } catch (IllegalStateException ex) {
            // the recorded exit
        } finally {
            // Restored even if the run throws something other than the recorded exit.
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void helpListsOptionsAlphabetically() throws Exception {
        String output = runAs(new String[] {"-help"});
        assertEquals(0, status);
        // Usage lists options alphabetically, so -duration, -endtime and -exist come first.
        assertTrue(output, output.startsWith(DHI2mseed.REVISION_STR + "\nUsage:\n-duration         minutes\n"
                + "-endtime          yyyy-MM-ddTHH:mm:ss\n-exist            [append|ignore|overwrite]\n"));
        // An unknown option exits with 1 and still prints usage, including -help.
        output = runAs(new String[] {"-bogus"});
        assertEquals(1, status);
        assertTrue(output, output.contains("Invalid argument: -bogus") && output.contains("-help\n"));
    }

    @Test
    public void scnlFetchesOnlyTheRecordsInTheWindow() throws Exception {
        // The nested folder does not exist yet, so the run has to create it.
        final File outputDir = new File(folder.getRoot(), "scnl/deep");
        // Slashes and a space for the start, the T form for the end.
        run(new String[] {"-scnl", "STA1 BHZ XX --", "-starttime", "2010/05/01 00:00:12",
                "-endtime", "2010-05-01T00:00:18", "-o", outputDir.getPath()});
        assertEquals(0, status);
        // The window 00:00:12–00:00:18 overlaps only the 00:00:10–00:00:20 record, with first
        // sample 100. The file name uses the requested start 000012, not the record's start.
        assertEquals("XX.STA1..BHZ 2010,121,00:00:10.0000 128 100\n",
                records(new File(outputDir, "STA1.BHZ.XX.--.20100501000012.mseed")));
    }

    @Test
    public void scnlFileFetchesEachChannel() throws Exception {
        final File outputDir = folder.newFolder();
        // The comment line is skipped, and NONE has no data, so only the STA1 and STA2 files
        // appear.
        final File scnlFile = writeFile("# comment\nSTA1 BHZ XX\nNONE BHZ XX\nSTA2 HHE XX 00\n");
        final String output = run(new String[] {"-f", scnlFile.getPath(), "-starttime", "2010-05-01T00:00:00",
                "-duration", "0.25", "-o", outputDir.getPath()});
        assertEquals(0, status);
        assertFalse(isOpen(scnlFile));
        assertTrue(output, output.contains("No data for NONE.BHZ.XX.--"));
        assertEquals(2, outputDir.list().length);
        // 0.25 minutes is 15 s, so 00:00:00–00:00:15 overlaps the records at 00 and 10 but not the
        // one at 20.
        assertEquals("XX.STA2.00.HHE 2010,121,00:00:00.0000 128 0\nXX.STA2.00.HHE 2010,121,00:00:10.0000 128 100\n",
                records(new File(outputDir, "STA2.HHE.XX.00.20100501000000.mseed")));
    }

    @Test
    public void scnlFileStopsAtAnInvalidLineAndNamesIt() throws Exception {
        final File outputDir = folder.newFolder();
        final File scnlFile = writeFile("STA1 BHZ XX\n#\nSTA2 HHE\nSTA2 HHE XX 00\n");
        final String output = run(new String[] {"-f", scnlFile.getPath(), "-starttime", "2010-05-01T00:00:00",
                "-duration", "1", "-o", outputDir.getPath()});
        assertEquals(0, status);
        assertTrue(output, output.contains("Invalid SCNL on line 3: STA2 HHE"));
        assertFalse(isOpen(scnlFile));
        assertEquals(1, outputDir.list().length);
    }

    @Test
    public void outputFilenameAppendsEveryChannelScnlFirst() throws Exception {
        final File outputDir = folder.newFolder();
        final File scnlFile = writeFile("STA1 BHZ XX\n");
        final String[] args = {"-scnl", "STA2 HHE XX 00", "-f", scnlFile.getPath(), "-starttime",
                "2010-05-01T00:00:20", "-duration", "0.01", "-o", outputDir.getPath(), "-outputFilename", "all.mseed"};
        run(args);
        run(args);
        assertEquals(0, status);
        final String once = "XX.STA2.00.HHE 2010,121,00:00:20.0000 128 200\nXX.STA1..BHZ 2010,121,00:00:20.0000 128 200\n";
        assertEquals(once + once, records(new File(outputDir, "all.mseed")));
    }

    @Test
    public void existDecidesWhatHappensToAnExistingFile() throws Exception {
        final File outputDir = folder.newFolder();
        final File file = new File(outputDir, "STA1.BHZ.XX.--.20100501000000.mseed");
        final String[] args = {"-scnl", "STA1 BHZ XX", "-starttime", "2010-05-01T00:00:00", "-duration", "0.1",
                "-o", outputDir.getPath(), "-exist", null};
        // A 0.1-minute (6 s) window gives one 128-byte record. "ignore" keeps 128, "APPEND"
        // matches case-insensitively and makes 256, and "overwrite" goes back to 128.
        final String[] values = {"overwrite", "ignore", "APPEND", "overwrite"};
        final long[] lengths = {128, 128, 256, 128};
        for (int i = 0; i < values.length; ++i) {
            args[args.length - 1] = values[i];
            final String output = run(args);
            assertEquals(0, status);
            assertEquals(values[i], lengths[i], file.length());
            assertEquals(values[i].equals("ignore"), output.contains("File exists, skipped"));
        }
        // An unknown value exits with 1 and lists the valid values.
        args[args.length - 1] = "sometimes";
        final String output = run(args);
        assertEquals(1, status);
        assertTrue(output, output.contains("Valid values: append ignore overwrite"));
    }

    @Test
    public void noTimeOptionFetchesTheFirstHourOfTheDayAnHourAgo() throws Exception {
        final File outputDir = folder.newFolder();
        run(new String[] {"-scnl", "STA1 BHZ XX", "-o", outputDir.getPath()});
        assertEquals(0, status);
        // The expected name is the default day formatted yyyyMMdd, then 000000 for midnight.
        final String name = "STA1.BHZ.XX.--." + Utils.createDateFormat("yyyyMMdd").format(defaultStart().getTime())
                + "000000.mseed";
        assertTrue(new File(outputDir, name).isFile());
    }

    @Test
    public void argumentErrorsExitWithOneAndFetchErrorsWithTwo() throws Exception {
        final File outputDir = folder.newFolder();
        // Without -scnl or -f the run looks for scnl.txt. Both times are bad, but the format hint
        // must appear at most once.
        String output = run(new String[] {"-starttime", "May 1", "-endtime", "2010-05-01", "-o", outputDir.getPath()});
        assertEquals(1, status);
        assertTrue(output, output.contains("Can not read SCNL file: scnl.txt"));
        assertEquals(output, output.indexOf("Time format should be"), output.lastIndexOf("Time format should be"));
        assertTrue(output, output.contains("Invalid value for \"-endtime\": 2010-05-01"));
        // Nothing listens on port 1, so the fetch fails with TRANSIENT and exit 2. Because
        // fetching comes before opening the file, no file is created.
        final File closedProps = writeFile("dhi.dataCenter=corbaloc::localhost:1/DataCenter\n");
        output = runAs(new String[] {"-scnl", "STA1 BHZ XX", "-starttime", "2010-05-01T00:00:00",
                "-o", outputDir.getPath(), "-duration", "1", "-p", closedProps.getPath()});
        assertEquals(2, status);
        assertTrue(output, output.contains("Error writing SEED files: org.omg.CORBA.TRANSIENT"));
        assertFalse(new File(outputDir, "STA1.BHZ.XX.--.20100501000000.mseed").exists());
    }
}
