/*
 * Stand-in for the DAQ device library: reads a partition's statistics registers, the lines
 * <location>/<Driver|Firmware|Rds|Rms>/<name> = <count> of its file. A clear makes later reads
 * count from the values just read; the file is not written.
 */
package org.galvirio.ccs.daq.ims;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.galvirio.ccs.utilities.location.Location;

public class Stats extends Partition {

    public enum Clear {
        YES, NO
    }

    private final Map<String, Long> cleared = new HashMap<>();

    public Stats(String partition) throws DAQException {
        super(partition);
    }

    public DAQDriverStats getDAQDriverStats(Location location, Clear clear) throws DAQException {
        return new DAQDriverStats(read(location, "Driver", clear));
    }

    public DAQFirmwareStats getDAQFirmwareStats(Location location, Clear clear) throws DAQException {
        return new DAQFirmwareStats(read(location, "Firmware", clear));
    }

    public DAQRdsStats getDAQRdsStats(Location location, Clear clear) throws DAQException {
        return new DAQRdsStats(read(location, "Rds", clear));
    }

    public DAQRmsStats getDAQRmsStats(Location location, Clear clear) throws DAQException {
        return new DAQRmsStats(read(location, "Rms", clear));
    }

    private synchronized Map<String, Long> read(Location location, String group, Clear clear) throws DAQException {
        String prefix = location + "/" + group + "/";
        Properties registers = read();
        Map<String, Long> counts = new TreeMap<>();
        for (String key : registers.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                long count = Long.parseLong(registers.getProperty(key).trim());
                counts.put(key.substring(prefix.length()), count - cleared.getOrDefault(key, 0L));
                if (clear == Clear.YES) {
                    cleared.put(key, count);
                }
            }
        }
        if (counts.isEmpty()) {
            throw new DAQException("no " + group + " registers at " + location + " in partition " + partition);
        }
        return counts;
    }
}
