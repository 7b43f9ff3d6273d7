package org.galvirio.ccs.subsystem.daq;

import java.nio.file.Paths;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.services.alert.ClearAlertHandler;

/**
 * The DAQ subsystem agent, which runs the DAQ statistics monitor on one DAQ partition.
 */
public class DaqSubsystem extends Agent {

    /**
     * Lets an operator clear a STATS_DIFF alert.
     */
    public final ClearAlertHandler daqClearAlertHandler = new ClearAlertHandler() {
    };

    public DaqSubsystem() {
        super("daq");
    }

    /**
     * Starts the subsystem and serves the commands typed on standard input until it ends.
     *
     * @param args the DAQ partition and the configuration file
     * @throws Exception when the start fails
     */
    public static void main(String[] args) throws Exception {
        DaqSubsystem agent = new DaqSubsystem();
        DaqStatsMonitor monitor = new DaqStatsMonitor();
        // args[0] is the partition and args[1] the configuration file; fewer than two arguments
        // throws ArrayIndexOutOfBoundsException.
        monitor.setPartition(args[0]);
        agent.addComponent("statsMonitor", monitor);
        agent.run(Paths.get(args[1]), System.in);
        // Reached only when run returns; an exception from run skips this close.
        monitor.close();
    }
}
