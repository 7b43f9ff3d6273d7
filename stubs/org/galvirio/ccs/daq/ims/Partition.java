/*
 * Stand-in for the DAQ device library: a connection to a partition, whose registers are the
 * properties file <daq.root>/<partition>.properties (daq.root defaults to stubs/daq), read again
 * at every read.
 */
package org.galvirio.ccs.daq.ims;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

abstract class Partition {

    final String partition;
    private final Path file;
    private volatile boolean closed;

    Partition(String partition) throws DAQException {
        this.partition = partition;
        file = Paths.get(System.getProperty("daq.root", "stubs/daq"), partition + ".properties");
        if (!Files.isRegularFile(file)) {
            throw new DAQException("no DAQ partition " + partition);
        }
    }

    Properties read() throws DAQException {
        if (closed) {
            throw new DAQException("partition " + partition + " is closed");
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new DAQException("can't read partition " + partition + ": " + e);
        }
        return properties;
    }

    public void close() {
        closed = true;
    }
}
