/*
 * Parses whitespace-separated SCNL text into an immutable channel whose four codes are fixed at
 * construction. The private constructor leaves getChannelInfo as the only way to build one. On bad
 * input it prints an error and returns null rather than throwing.
 */
package com.fendalia.dhi;

import com.fendalia.dhi2mseed.Utils;

/**
 * A channel parsed from SCNL (Station Channel Network Location) text
 */
public class ChannelInfo implements IChannelInfo {
    private final String station;
    private final String channel;
    private final String network;
    private final String location;

    private ChannelInfo(String station, String channel, String network, String location) {
        this.station = station;
        this.channel = channel;
        this.network = network;
        this.location = location;
    }

    public String getStation() {
        return station;
    }

    public String getChannel() {
        return channel;
    }

    public String getNetwork() {
        return network;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Get the channel for the given "STA CHA NET [LOC]" text.
     * @return the channel, or null if the text is null or not in that form
     */
    public static IChannelInfo getChannelInfo(String text) {
        return getChannelInfo(text, 0);
    }

    /**
     * Get the channel for the given "STA CHA NET [LOC]" line; a location of "--" or none means an
     * empty location.
     * @param lineno the line number shown in the error message, 0 for none
     * @return the channel, or null if the line is null or not in that form
     */
    public static IChannelInfo getChannelInfo(String line, int lineno) {
        if (line == null) return null;
        // Trimming first keeps leading blanks from giving an empty first field, so "  STA1 BHZ XX"
        // still yields three fields. A blank line yields one empty field and is rejected.
        final String[] fields = line.trim().split("\\s+");
        if (fields.length < 3 || fields.length > 4) {
            System.err.println("Invalid SCNL" + (lineno > 0 ? " on line " + lineno : "") + ": " + line);
            return null;
        }
        String location = Utils.EMPTY_STRING;
        // Both "STA1 BHZ XX --" and "STA1 BHZ XX" leave location as Utils.EMPTY_STRING. Any other
        // fourth field is kept as it is.
        if (fields.length == 4 && !fields[3].equals(Utils.EMPTY_LOCID_STRING)) location = fields[3];
        return new ChannelInfo(fields[0], fields[1], fields[2], location);
    }
}
