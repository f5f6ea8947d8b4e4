/*
 * Turns a LocalSeismogram from the data center into one miniSEED data record and opens the
 * buffered file streams such records go to. Codes, start time, sample count and rate go into the
 * fixed header; encoding and word order go into blockette 1000. The data bytes are copied as they
 * are, never decoded or re-encoded.
 */
package com.fendalia.dhi;

import Fissures.LocalSeismogram;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;

/**
 * A class for FISSURES utility methods
 */
public class FissuresUtils {
    /**
     * Only static methods; never instantiated.
     */
    private FissuresUtils() {}

    /** Open a data output stream on the given file, appending to it or replacing it */
    public static DataOutputStream getDataOutputStream(File file, boolean append) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, append)));
    }

    /**
     * Write the seismogram as one miniSEED data record, its data bytes as they are, in the
     * smallest power-of-two record length that holds them.
     */
    public static void writeDataRecord(LocalSeismogram seismogram, DataOutputStream dos)
            throws IOException, SeedFormatException {
        // Every record gets sequence number 1 and quality 'D'.
        final DataHeader header = new DataHeader(1, 'D', false);
        header.setStationIdentifier(seismogram.channel_id.station_code);
        header.setChannelIdentifier(seismogram.channel_id.channel_code);
        header.setNetworkCode(seismogram.channel_id.network_code);
        header.setLocationIdentifier(seismogram.channel_id.site_code);
        header.setStartBtime(new Btime(Instant.ofEpochMilli(seismogram.begin_time)));
        // The cast keeps the low 16 bits, so a count above 32767 wraps.
        header.setNumSamples((short)seismogram.num_points);
        header.setSampleRate(seismogram.samples_per_second);
        final Blockette1000 blockette = new Blockette1000();
        blockette.setEncodingFormat((byte)seismogram.encoding);
        blockette.setWordOrder(seismogram.byte_order);
        // The data follows the 48-byte header and the blockette, at offset 64.
        byte exponent = 6;
        while ((1 << exponent) < 64 + seismogram.data.length) ++exponent;
        // The exponent is log2 of the record length, with 64 bytes as the minimum. Ten INT32
        // samples are 40 bytes, and 64 + 40 = 104 needs 2^7, so a 128-byte record, as the tests
        // expect.
        blockette.setDataRecordLength(exponent);
        final DataRecord record = new DataRecord(header);
        record.addBlockette(blockette);
        record.setData(seismogram.data);
        // Nothing here flushes the stream; the caller closes it.
        record.write(dos);
    }
}
