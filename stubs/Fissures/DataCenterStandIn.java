// Stand-in for a DHI data center server, which can't be had here. It serves retrieve_seismograms
// from the miniSEED files in one folder:
//   java -cp target/dhi2mseed.jar Fissures.DataCenterStandIn ARCHIVE_DIR [PORT]
// and is reached at corbaloc::localhost:PORT/DataCenter (port default 6371).
package Fissures;

import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Answers retrieve_seismograms by reading each file in the archive folder, in sorted path order,
 * for each filter in turn. Every data record whose codes match the filter and whose span from
 * start to predicted next start overlaps the window becomes its own LocalSeismogram, with samples
 * left encoded. Records are not merged, and results come in filter, file and record order. Any
 * failure while reading is raised as CORBA INTERNAL.
 */
public class DataCenterStandIn extends DataCenterPOA {
    private final File archiveDir;

    public DataCenterStandIn(File archiveDir) {
        this.archiveDir = archiveDir;
    }

    /** Every data record whose codes match a filter and whose time span overlaps its window */
    public LocalSeismogram[] retrieve_seismograms(RequestFilter[] filters) {
        final List result = new ArrayList();
        try {
            final File[] files = archiveDir.listFiles();
            Arrays.sort(files);
            for (int f = 0; f < filters.length; ++f) {
                for (int i = 0; i < files.length; ++i) {
                    addSeismograms(files[i], filters[f], result);
                }
            }
        } catch (Exception ex) {
            throw new org.omg.CORBA.INTERNAL(ex.toString());
        }
        return (LocalSeismogram[])result.toArray(new LocalSeismogram[result.size()]);
    }

    private static void addSeismograms(File file, RequestFilter filter, List result) throws Exception {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            while (true) {
                final SeedRecord seedRecord;
                try {
                    seedRecord = SeedRecord.read(in);
                } catch (EOFException ex) {
                    return;
                }
                if (!(seedRecord instanceof DataRecord)) continue;
                final DataRecord record = (DataRecord)seedRecord;
                final DataHeader header = record.getHeader();
                final ChannelId id = new ChannelId(header.getNetworkCode().trim(),
                        header.getStationIdentifier().trim(), header.getLocationIdentifier().trim(),
                        header.getChannelIdentifier().trim());
                final long begin = record.getStartBtime().toInstant().toEpochMilli();
                final long end = record.getPredictedNextStartBtime().toInstant().toEpochMilli();
                if (id.network_code.equals(filter.channel_id.network_code)
                        && id.station_code.equals(filter.channel_id.station_code)
                        && id.site_code.equals(filter.channel_id.site_code)
                        && id.channel_code.equals(filter.channel_id.channel_code)
                        && begin < filter.end_time && end > filter.start_time) {
                    final Blockette1000 blockette = (Blockette1000)record.getUniqueBlockette(1000);
                    result.add(new LocalSeismogram(id, begin, record.getSampleRate(),
                            blockette.getEncodingFormat(), blockette.getWordOrder(),
                            header.getNumSamples(), record.getData()));
                }
            }
        } finally {
            in.close();
        }
    }

    /** Start serving the archive folder on the port; the returned ORB is run or shut down by the caller */
    public static ORB start(File archiveDir, int port) throws Exception {
        final Properties props = new Properties();
        props.setProperty("OAPort", Integer.toString(port));
        final ORB orb = ORB.init(new String[0], props);
        final POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        final org.omg.CORBA.Object ref = poa.servant_to_reference(new DataCenterStandIn(archiveDir));
        ((org.jacorb.orb.ORB)orb).addObjectKey("DataCenter", orb.object_to_string(ref));
        return orb;
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 6371;
        final ORB orb = start(new File(args[0]), port);
        System.out.println("DataCenter stand-in serving " + args[0] + " at corbaloc::localhost:" + port + "/DataCenter");
        orb.run();
    }
}
