/*
 * Read-only access to one channel's SCNL codes, used to build data center requests and output file
 * names.
 */
package com.fendalia.dhi;

/**
 * A channel given by its SCNL (Station Channel Network Location) codes
 */
public interface IChannelInfo {
    public String getStation();

    public String getChannel();

    public String getNetwork();

    /** @return the location code, empty for none */
    public String getLocation();
}
