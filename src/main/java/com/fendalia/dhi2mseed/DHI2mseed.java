/*
 * Command-line tool that turns options into instance fields, checks the files and the time window,
 * then asks a DhiDataServer for SEED data for each requested channel. Output goes either to one
 * shared stream or, per channel, into an output directory. The option names are registered in a
 * static sorted map while the class initializes, and the usage text is printed from that map. All
 * the work runs in the constructor. exit only ends the JVM for a non-zero status, so each success
 * path must return on its own.
 */
package com.fendalia.dhi2mseed;

import com.fendalia.dhi.ChannelInfo;
import com.fendalia.dhi.DhiDataServer;
import com.fendalia.dhi.FissuresUtils;
import com.fendalia.dhi.IChannelInfo;
import com.ooc.CORBA.ORB;
import com.ooc.CORBA.ORBSingleton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A command-line utility for getting waveform data from DHI servers in SEED format.
 */
public class DHI2mseed {

    /** Program name */
    public static final String PROGRAM_NAME = "DHI2mseed";

    /** Version-number string (w/optional decimal subversion-code digit) */
    public static final String VERSION_NUM_STR = "0.061";

    /** Version-string */
    public static final String REVISION_STR = PROGRAM_NAME + ", Version " + VERSION_NUM_STR;

    /** Default input SCNL file name */
    private static final String defaultScnlFileName = "scnl.txt";

    /**
     * Relative path, so it resolves against the working directory; created by the constructor if
     * it is absent.
     */
    private static final String defaultOutputDirName = "data";

    /**
     * Null means no properties file; the DhiDataServer is then constructed with a null File.
     */
    private static final String defaultPropsFileName = null;

    private static final ORB dummyOocOrbObj = null;

    private static final ORBSingleton dummyOocSingObj = null;

    /**
     * The T is quoted as a literal; the next constant is the same pattern without quotes, for help
     * and error text.
     */
    private static final String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String dateFormatPatternDescriptionText = "yyyy-MM-ddTHH:mm:ss";

    /**
     * Parses user times and formats the default start time, both in GMT.
     */
    private static final DateFormat dateFormat = Utils.createDateFormat(dateFormatPattern);

    /**
     * Keys are option strings and values are their value descriptions, or null for flags. The
     * TreeMap keeps usage output sorted by option name.
     */
    private static final Map argsMap = new TreeMap();

    /**
     * Length of the longest registered option ("-outputFilename", 15 characters); usage pads
     * option names to this plus 3, so 18.
     */
    private static int maxArgLength = 0;

    /**
     * Rejects names without a leading '-' and duplicates by throwing IllegalArgumentException,
     * which during static init becomes an ExceptionInInitializerError. Returning the name lets
     * each option constant be initialized by this call.
     */
    private static String addArg(String arg, String valueDescription) {
        if (!arg.startsWith("-")) throw new IllegalArgumentException();
        if (argsMap.keySet().contains(arg)) throw new IllegalArgumentException();
        if (arg.length() > maxArgLength) maxArgLength = arg.length();
        argsMap.put(arg, valueDescription);
        return arg;
    }

    /**
     * These initializers run in textual order, so argsMap and maxArgLength must be declared above
     * them or addArg would see a null map.
     */
    public static final String DURATION_TIME_ARG = addArg("-duration", "minutes");
    public static final String END_TIME_ARG = addArg("-endtime", dateFormatPatternDescriptionText);
    public static final String EXIST_VALUES_DESCRIPTION;
    static {
        // Builds the -exist description from the server's allowed values; for values a and b it
        // yields "[a|b]". It must run before EXIST_ARG is registered.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < DhiDataServer.FILE_EXIST_VALUES.length; ++i) {
            if (sb.length() > 0) sb.append('|');
            sb.append(DhiDataServer.FILE_EXIST_VALUES[i]);
        }
        EXIST_VALUES_DESCRIPTION = "[" + sb.toString() + "]";
    }
    public static final String EXIST_ARG = addArg("-exist", EXIST_VALUES_DESCRIPTION);
    public static final String SCNL_ARG = addArg("-scnl", "Station Channel Network Location");
    public static final String SCNL_FILE_ARG = addArg("-f", "SCNLfile");
    public static final String HELP_ARG = addArg("-help", null);
    public static final String OUTPUT_DIR_ARG = addArg("-o", "outputdirectory");
    public static final String PROPS_ARG = addArg("-p", "propertiesfile");
    public static final String START_TIME_ARG = addArg("-starttime", dateFormatPatternDescriptionText);
    public static final String OUTPUT_FILENAME_ARG = addArg("-outputFilename", "file");

    public static final String directoryNameDescription = "directory";
    public static final String fileNameDescription = "file";

    private boolean printHelpFlag = false;
    private String outputDirName = defaultOutputDirName;
    private String propsFileName = defaultPropsFileName;
    private String scnlText = null;
    private String scnlFileName = null;
    /**
     * Applied both when -exist has no value and when -exist is absent.
     */
    private static final String defaultFileExistValue = "ignore";
    private String fileExistValue = null;
    private String outputFileName = null;
    private Date startTime = null;
    private Date endTime = null;
    private long durationMS = 0;
    private String startTimeText = null;
    private String durationText = null;
    private String endTimeText = null;
    /**
     * Set only by parseDate so the expected time format is printed once, however many times
     * failed.
     */
    boolean timeErrorFlag = false;

    /**
     * Collects every validation failure so all messages print before a single exit(1).
     */
    boolean errorFlag = false;

    /**
     * Command-line utility for getting waveform data in SEED format.
     * 
     * @param args Command-line arguments
     */
    public DHI2mseed(String[] args) {
        System.out.println(REVISION_STR);
        //parse command line
        for (int i = 0; i < args.length; ++i) {
            String currentArg = args[i];
            String valueArg = null;
            // The next token is taken as this option's value, and consumed, unless it starts with
            // '-'. So "-duration -5" reports a missing value and then "-5" as an invalid argument.
            // A flag such as -help also swallows a following plain token.
            if (i+1 < args.length) {
                valueArg = args[i+1];
                if (valueArg.startsWith("-")) {
                    valueArg = null;
                } else {
                    ++i;
                }
            }
            // -exist is the only option whose value may be omitted; a given value is mapped by the
            // server, and null means it is not allowed.
            if (currentArg.equals(EXIST_ARG)) {
                if (valueArg == null) {
                    fileExistValue = defaultFileExistValue;
                } else {
                    fileExistValue = DhiDataServer.getFileExistValue(valueArg);
                    if (fileExistValue == null) {
                        System.err.println("Invalid parameter for \"" + EXIST_ARG + "\": " + valueArg);
                        DhiDataServer.printFileExistValues(System.err);
                        errorFlag = true;
                    }
                }
            } else if (currentArg.equals(OUTPUT_DIR_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    outputDirName = valueArg;
                }
            } else if (currentArg.equals(PROPS_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    propsFileName = valueArg;
                }
            } else if (currentArg.equals(SCNL_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    scnlText = valueArg;
                }
            } else if (currentArg.equals(SCNL_FILE_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    scnlFileName = valueArg;
                }
            } else if (currentArg.equals(START_TIME_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    startTimeText = valueArg;
                }
            } else if (currentArg.equals(END_TIME_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    endTimeText = valueArg;
                }
            } else if (currentArg.equals(DURATION_TIME_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    durationText = valueArg;
                }
            } else if (currentArg.equals(OUTPUT_FILENAME_ARG)) {
                if (valueArg == null) {
                    System.err.println("No value for " + currentArg);
                    errorFlag = true;
                } else {
                    outputFileName = valueArg;
                }
            } else if (currentArg.equals(HELP_ARG)) {
                printHelpFlag = true;
            } else {
                System.err.println("Invalid argument: " + currentArg);
                errorFlag = true;
                printHelpFlag = true;
            }
        }

        // With no error, exit(0) returns without stopping, so the explicit return is what ends the
        // constructor here.
        if (printHelpFlag) {
            //print usage
            System.out.println("Usage:");
            for (Iterator it = argsMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                if (entry.getValue() != null) {
                    // For example "-o" is padded to 18 characters and followed by
                    // "outputdirectory"; flags with null descriptions print bare.
                    System.out.println(Utils.getString(entry.getKey(), (maxArgLength+3)) + entry.getValue());
                } else {
                    System.out.println(entry.getKey());
                }
            }
            exit(errorFlag ? 1 : 0);
            return;
        }

        // The default file is used only when neither -scnl nor -f was given; if both are given,
        // both are processed, text first.
        if (scnlText == null && scnlFileName == null) {
            scnlFileName = defaultScnlFileName;
        }

        final File scnlFile;
        if (scnlFileName != null) {
            scnlFile = new File(scnlFileName);
            if (!scnlFile.canRead()) {
                System.err.println("Can not read SCNL file: " + scnlFileName);
                errorFlag = true;
            }
        } else {
            scnlFile = null;
            if (scnlText == null) {
                System.err.println("SCNL file not specified");
                errorFlag = true;
            }
        }

        final File outputDir;
        if (outputDirName != null) {
            outputDir = new File(outputDirName);
            // isDirectory short-circuits, so mkdirs, which also creates parents, is tried only
            // when the path is not already a directory.
            if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
                System.err.println("Output directory could not be created: " + outputDirName);
                errorFlag = true;
            }
        } else {
            outputDir = null;
            System.err.println("Output directory not specified");
            errorFlag = true;
        }

        final File fissuresPropsFile;
        if (propsFileName != null) {
            fissuresPropsFile = new File(propsFileName);
            if (!fissuresPropsFile.canRead()) {
                System.err.println("Can not read FISSURES/CORBA server properties file: " + propsFileName);
                errorFlag = true;
            }
        } else {
            fissuresPropsFile = null;
        }

        // With no time options, the window becomes 60 minutes starting at 00:00:00 GMT of the day
        // holding the instant one hour ago. At 00:30 GMT that is 00:00 to 01:00 of the previous
        // day; at 14:20 it is 00:00 to 01:00 of the same day.
        if (startTimeText == null && endTimeText == null && durationText == null) {
            GregorianCalendar calendar = new GregorianCalendar(Utils.GMT_TIME_ZONE);
            calendar.add(GregorianCalendar.HOUR_OF_DAY, -1);
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.set(GregorianCalendar.SECOND, 0);
            calendar.set(GregorianCalendar.MILLISECOND, 0);
            durationText = "60";
            startTimeText = dateFormat.format(calendar.getTime());
        }

        // Minutes may be fractional: "1.5" gives 90000 ms, and the cast truncates any
        // sub-millisecond part.
        if (durationText != null) {
            try {
                double durationMinutes = Double.parseDouble(durationText);
                durationMS = (long)(durationMinutes * Utils.MS_PER_MINUTE);
            } catch (NumberFormatException ex) {
                errorFlag = true;
            }
        }

        // After the default above, this can only trigger when -duration was given without a start
        // or end.
        if (startTimeText == null && endTimeText == null) {
            System.err.println("Start time and end not specified");
            errorFlag = true;
        }

        if (startTimeText != null) {
            startTime = parseDate(startTimeText, START_TIME_ARG);
        } else if (durationText == null && !errorFlag) {
            System.err.println("Start time or duration not specified");
            errorFlag = true;
        }

        if (endTimeText != null) {
            endTime = parseDate(endTimeText, END_TIME_ARG);
        } else if (durationText == null && !errorFlag) {
            System.err.println("End time or duration not specified");
            errorFlag = true;
        }

        SCNLFileReader scnlFileReader = null;

        // Only with no errors are both times known to be parsed. The missing bound is derived: end
        // 12:00 with duration 30 gives start 11:30. When both bounds are given, any duration is
        // ignored.
        if (!errorFlag) {
            if (startTimeText == null) {
                startTime = new Date(endTime.getTime() - durationMS);
            } else if (endTimeText == null) {
                endTime = new Date(startTime.getTime() + durationMS);
            }
            if (startTime == null) {
                System.err.println("Start time is null");
                errorFlag = true;
            }
            if (endTime == null) {
                System.err.println("End time is null");
            }
            // Opened only after validation passes; canRead above does not guarantee the open
            // succeeds.
            if (scnlFile != null) {
                try {
                    scnlFileReader = new SCNLFileReader(scnlFile);
                } catch (FileNotFoundException ex) {
                    System.err.println("Error opening SCNL file: " + scnlFile);
                    errorFlag = true;
                }
            }
        }

        if (timeErrorFlag) {
            System.err.println("Time format should be: " + dateFormatPatternDescriptionText);
        }
        if (errorFlag) {
            exit(1);
        }
        if (fileExistValue == null) {
            fileExistValue = defaultFileExistValue;
        }

        DataOutputStream dos = null;
        // With -outputFilename, every channel is written to this single stream inside the output
        // directory instead of to per-channel files; failing to open it exits with 3.
        if (outputFileName != null) {
            try {
                dos = FissuresUtils.getDataOutputStream(new File(outputDir, outputFileName), true);
            } catch (Exception ex) {
                System.err.println("Error opening the data output stream: " + ex);
                exit(3);
            }
        }

        // Exit codes: 1 bad arguments, 3 stream open failure, 2 a retrieval error, 4 a close error
        // only when nothing failed earlier.
        int status = 0;
        final DhiDataServer dataServer = new DhiDataServer(fissuresPropsFile);
        IChannelInfo channelInfo;
        // One exception aborts all remaining channels, but the catch lets the cleanup below still
        // run.
        try {
            if (scnlText != null) {
                channelInfo = ChannelInfo.getChannelInfo(scnlText);
                // A null channel from the -scnl text is skipped without a message.
                if (channelInfo != null) {
                    if (dos != null) {
                        dataServer.getSEEDFiles(channelInfo, startTime, endTime, dos);
                    } else {
                        dataServer.getSEEDFiles(channelInfo, startTime, endTime, outputDir, fileExistValue);
                    }
                }
            }
            if (scnlFileReader != null) {
                // Stops at the first null from the reader, which covers end of file and read
                // errors.
                while ((channelInfo = scnlFileReader.getNextChannelInfo()) != null) {
                    if (dos != null) {
                        dataServer.getSEEDFiles(channelInfo, startTime, endTime, dos);
                    } else {
                        dataServer.getSEEDFiles(channelInfo, startTime, endTime, outputDir, fileExistValue);
                    }
                }
            }
        } catch (Exception ex) {
            status = 2;
            System.err.println("Error writing SEED files: " + ex);
        }
        if (scnlFileReader != null) {
            scnlFileReader.close();
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Exception ex) {
                System.err.println("Error closing the data output stream: " + ex);
                if (status == 0) status = 4;
            }
        }
        // Runs on both success and failure, before exit, which for status 0 returns and lets main
        // finish normally.
        dataServer.destroyORB();
        exit(status);
    }

    /** Exit program with given error status if non-zero */
    protected void exit(int status) {
        if (status != 0) System.exit(status);
    }

    /**
     * Parse date object from string in the "yyyy-MM-ddTHH:mm:ss" format.
     * @param date date string in the "yyyy-MM-ddTHH:mm:ss" format
     * @return Date object
     * @throws ParseException if date string is not in the "yyyy-MM-ddTHH:mm:ss" format
     */
    public static Date parseDate(String date) throws ParseException {
        // Normalizes "/" to "-" and a space to "T", so a form like "yyyy/MM/dd HH:mm:ss" is
        // accepted and read as GMT. DateFormat.parse(String) may stop before the end of the text,
        // so trailing characters are not rejected.
        return dateFormat.parse(date.replace('/', '-').replace(' ', 'T'));
    }

    /** Parse date object from string in the "yyyy-MM-ddTHH:mm:ss" format and echo parsing errors */
    public Date parseDate(String date, String argText) {
        // Catches every exception, reports it with the option name, sets both error flags and
        // returns null; callers rely on errorFlag rather than the null.
        try {
            return parseDate(date);
        } catch (ParseException ex) {
            System.err.println("Invalid value for \"" + argText + "\": " + date);
        } catch (Exception ex) {
            System.err.println("Invalid value for \"" + argText + "\": " + date + "\n" + ex);
        }
        timeErrorFlag = true;
        errorFlag = true;
        return null;
    }

    /**
     * Command-line utility for getting waveform data in SEED format.
     *
     * @param args See usage
     */
    public static void main(String[] args) {
        // An exception escaping the constructor is only printed, so the process then ends with
        // status 0.
        try {
            new DHI2mseed(args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
