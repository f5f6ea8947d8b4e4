/*
 * Fetches one channel's waveform data from a CORBA data center and writes each returned seismogram
 * as a miniSEED record. Output goes either to a caller's stream or to a file named from the
 * channel codes and the start time. The constructor loads the properties and builds the ORB from
 * them. The data center is resolved lazily on the first fetch, and a properties read error is held
 * until then, so construction never fails on it. Control runs getSEEDFiles → getSeismograms →
 * getDataCenter, then writeSeismograms through FissuresUtils. destroyORB ends the ORB when all
 * fetches are done.
 */
package com.fendalia.dhi;

import Fissures.ChannelId;
import Fissures.DataCenter;
import Fissures.DataCenterHelper;
import Fissures.LocalSeismogram;
import Fissures.RequestFilter;
import com.fendalia.dhi2mseed.Utils;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import org.omg.CORBA.ORB;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A client of a DHI data center that writes the waveform data it returns in SEED format.
 */
public class DhiDataServer {
    /** Values for what to do when the output file exists */
    public static final String[] FILE_EXIST_VALUES = {"append", "ignore", "overwrite"};

    /** Property holding the CORBA URL (corbaloc:, corbaname:, IOR: or file:) of the data center */
    public static final String DATA_CENTER_PROPERTY = "dhi.dataCenter";

    /**
     * Used when there is no properties file or it has no dhi.dataCenter entry.
     */
    public static final String DEFAULT_DATA_CENTER = "corbaloc::localhost:6371/DataCenter";

    /**
     * Formats the request start, not the first record's start, into output file names.
     */
    private static final DateFormat fileDateFormat = Utils.createDateFormat("yyyyMMddHHmmss");

    /**
     * Filled once by the constructor, then read by both ORB.init and getDataCenter.
     */
    private final Properties props = new Properties();
    /** Set if the properties file could not be read; thrown when the data center is first used */
    private IOException propsError = null;
    private final ORB orb;
    /**
     * Null until the first successful getDataCenter, then reused for every later fetch.
     */
    private DataCenter dataCenter = null;

    /**
     * Create the ORB with the FISSURES/CORBA server properties.
     * @param propsFile the properties file, or null for none
     */
    public DhiDataServer(File propsFile) {
        if (propsFile != null) {
            try {
                final InputStream in = new FileInputStream(propsFile);
                try {
                    // A load that fails partway leaves whatever was read in props. The error is
                    // stored, not thrown.
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                propsError = ex;
            }
        }
        // The same properties go to ORB.init, so ORB settings in the file configure it. This runs
        // even after a load error.
        orb = ORB.init(new String[0], props);
    }

    /** Get the value in FILE_EXIST_VALUES that matches the text, case ignored, or null if none */
    public static String getFileExistValue(String text) {
        // Matching ignores case, but the returned value is the canonical entry, so callers can use
        // equals. For example, "APPEND" gives "append", and null gives null.
        for (int i = 0; i < FILE_EXIST_VALUES.length; ++i) {
            if (FILE_EXIST_VALUES[i].equalsIgnoreCase(text)) return FILE_EXIST_VALUES[i];
        }
        return null;
    }

    /** Print the valid values for what to do when the output file exists */
    public static void printFileExistValues(PrintStream out) {
        out.print("Valid values:");
        for (int i = 0; i < FILE_EXIST_VALUES.length; ++i) {
            out.print(" " + FILE_EXIST_VALUES[i]);
        }
        out.println();
    }

    /** Get the data center, resolving it on first use */
    private DataCenter getDataCenter() throws IOException {
        // Rethrown on every call, so no fetch is ever made with partly loaded properties.
        if (propsError != null) throw propsError;
        if (dataCenter == null) {
            // If string_to_object or narrow throws, dataCenter stays null and the next call tries
            // to resolve it again.
            dataCenter = DataCenterHelper.narrow(
                    orb.string_to_object(props.getProperty(DATA_CENTER_PROPERTY, DEFAULT_DATA_CENTER)));
        }
        return dataCenter;
    }

    /** Get the seismograms of the channel between the start and end times from the data center */
    private LocalSeismogram[] getSeismograms(IChannelInfo channel, Date start, Date end) throws IOException {
        // ChannelId takes network, station, location, channel, which is not the SCNL order of
        // IChannelInfo.
        final ChannelId channelId = new ChannelId(channel.getNetwork(), channel.getStation(),
                channel.getLocation(), channel.getChannel());
        // One filter per request, with the window passed as epoch milliseconds.
        final RequestFilter[] filters = {new RequestFilter(channelId, start.getTime(), end.getTime())};
        return getDataCenter().retrieve_seismograms(filters);
    }

    /** Write the seismograms as SEED data records */
    private static void writeSeismograms(LocalSeismogram[] seismograms, DataOutputStream dos)
            throws IOException, SeedFormatException {
        for (int i = 0; i < seismograms.length; ++i) {
            FissuresUtils.writeDataRecord(seismograms[i], dos);
        }
    }

    /** Write the channel's data between the start and end times to the stream */
    public void getSEEDFiles(IChannelInfo channel, Date start, Date end, DataOutputStream dos)
            throws IOException, SeedFormatException {
        // The caller owns the stream: nothing here flushes or closes it, and an empty result
        // writes nothing.
        writeSeismograms(getSeismograms(channel, start, end), dos);
    }

    /**
     * Write the channel's data between the start and end times to the file
     * "STA.CHA.NET.LOC.yyyyMMddHHmmss.mseed" in the output directory.
     * @param fileExistValue one of FILE_EXIST_VALUES, for when the file exists
     */
    public void getSEEDFiles(IChannelInfo channel, Date start, Date end, File outputDir,
            String fileExistValue) throws IOException, SeedFormatException {
        // An empty location becomes EMPTY_LOCID_STRING, so the name always has four dot-separated
        // codes. The tests show "STA1 BHZ XX" starting 00:00:12 on 1 May 2010 as
        // STA1.BHZ.XX.--.20100501000012.mseed.
        final String location = channel.getLocation().length() > 0 ?
                channel.getLocation() : Utils.EMPTY_LOCID_STRING;
        final String channelText = channel.getStation() + "." + channel.getChannel() + "." +
                channel.getNetwork() + "." + location;
        final File file = new File(outputDir, channelText + "." + fileDateFormat.format(start) + ".mseed");
        // Only "ignore" is checked before fetching, so a skip costs no request. "append" and
        // "overwrite" both go on.
        if (file.exists() && fileExistValue.equals("ignore")) {
            System.out.println("File exists, skipped: " + file);
            return;
        }
        final LocalSeismogram[] seismograms = getSeismograms(channel, start, end);
        // Returning before opening the file means an empty result never creates or truncates a
        // file, even with "overwrite".
        if (seismograms.length == 0) {
            System.out.println("No data for " + channelText);
            return;
        }
        // Only "append" opens for appending; any other value truncates. fileExistValue must not be
        // null here.
        final DataOutputStream dos = FissuresUtils.getDataOutputStream(file, fileExistValue.equals("append"));
        try {
            writeSeismograms(seismograms, dos);
        } finally {
            // Closing flushes the buffered bytes, and it runs even if a write fails, which can
            // leave a partial file.
            dos.close();
        }
        System.out.println("Wrote " + seismograms.length + " records to " + file);
    }

    /** Shut down the ORB so that the program can end */
    public void destroyORB() {
        // After this the instance can no longer fetch.
        orb.destroy();
    }
}
