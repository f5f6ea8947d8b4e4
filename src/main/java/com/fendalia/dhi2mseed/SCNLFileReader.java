package com.fendalia.dhi2mseed;

import com.fendalia.dhi.ChannelInfo;
import com.fendalia.dhi.IChannelInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * A class for reading SCNL (Station Channel Network Location) text files
 *
 */
public class SCNLFileReader {
    /**
     * Counts every line read, comments included, so it equals the file line number of the last
     * line returned.
     */
    private int lineno = 0;
    private final BufferedReader scnlReader;

    /**
     * Create new SCNLFileReader for the specified SCNL file
     * @throws FileNotFoundException if the file can not be opened
     */
    public SCNLFileReader(File scnlFile) throws FileNotFoundException {
        scnlReader = new BufferedReader(new FileReader(scnlFile));
    }

    /**
     * Get next IChannelInfo from SCNL file.
     * This method skips commented lines in the file.
     * 
     * @return next IChannelInfo from SCNL file (null if no more lines)
     */
    public IChannelInfo getNextChannelInfo() {
        final String line = getNextLine();
        // The count passed along is the line's position in the file.
        return ChannelInfo.getChannelInfo(line, lineno);
    }

    /**
     * Get next line from SCNL file.
     * @return next line from SCNL file (null if no more lines or on a read error)
     */
    protected String getNextLine() {
        try {
            String line;
            do {
                line = scnlReader.readLine();
                if (line != null) ++lineno;
            } while (line != null && line.startsWith("#"));
            return line;
        } catch (IOException ex) {
            System.err.println("Error reading line " + lineno + ": " + ex);
            // A read error ends reading the same way as end of file.
            return null;
        }
    }

    /**
     * Close the SCNL file.
     */
    public void close() {
        try {
            scnlReader.close();
        } catch (IOException ex) {
            System.err.println("Error closing SCNL file: " + ex);
        }
    }
}
