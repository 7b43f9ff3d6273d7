/*
 * Polls the DAQ statistics registers (Rms, Rds, Firmware and Driver) at each configured location,
 * publishes each location's readout and the sums over all locations on the status bus, and raises
 * alerts when chosen sums grow between polls. init opens a Stats handle for the partition, finds
 * the locations through a Store, checks the configured stat names against one sample readout and
 * registers one STATS_DIFF alert per checked sum. build schedules a periodic task. On each run the
 * task reads every location into the per-kind caches, sums the caches, then has checkDifferences
 * compare the checked sums with the previous run. Commands read or clear registers on demand
 * through the same Stats handle.
 */
package org.galvirio.ccs.subsystem.daq;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import static org.galvirio.ccs.command.annotations.Command.CommandType.ACTION;
import static org.galvirio.ccs.command.annotations.Command.CommandType.QUERY;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.daq.ims.DAQDriverStats;
import org.galvirio.ccs.daq.ims.DAQException;
import org.galvirio.ccs.daq.ims.DAQFirmwareStats;
import org.galvirio.ccs.daq.ims.DAQRdsStats;
import org.galvirio.ccs.daq.ims.DAQRmsStats;
import org.galvirio.ccs.daq.ims.Guider;
import org.galvirio.ccs.daq.ims.Stats;
import org.galvirio.ccs.daq.ims.Store;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.HasDataProviderInfos;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.daq.alerts.DaqSubsystemAlerts;
import org.galvirio.ccs.utilities.location.Camera;
import org.galvirio.ccs.utilities.location.Location;
import org.galvirio.ccs.utilities.location.LocationSet;

/**
 * Monitors the statistics registers on the DAQ. Provides a lookup queries for
 * current stats as selected by series and boards . Per-location data is
 * published on the status bus.
 *
 *
 */
public class DaqStatsMonitor implements HasLifecycle, ConfigurationBulkChangeHandler, HasDataProviderInfos {

    /**
     * Filled by the framework; used as the prefix of log messages, config-error reports and
     * exception texts.
     */
    @LookupName
    private String name;

    /**
     * Cast to DaqSubsystem for its clear-alert handler and its status-bus publication, so the top
     * agent must be a DaqSubsystem.
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    /**
     * Schedules the publishStats task, and is asked for that task's current period on each run.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    /**
     * Gets the per-location stat classes registered, and supplies descriptions for the summed
     * channels.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    DataProviderDictionaryService dataProviderDictionaryService;

    /**
     * Registers and raises the STATS_DIFF alerts, keyed by the same "Sum/<kind>/<stat>" paths as
     * currentSums.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alert;

    /**
     * Must be set through setPartition before init, which opens both Stats and Store for it and
     * uses it to look up the camera.
     */
    private String partition;
    /**
     * Only used in the exception text when the first connection fails.
     */
    private String fullName;
    /**
     * True from a successful Stats open until close; the periodic task returns at once while it is
     * false.
     */
    private boolean online;
    /**
     * Becomes true at the end of the first init and stays true. Afterwards a DAQException in init
     * closes the handle instead of throwing, and a bad bulk change throws instead of only being
     * reported.
     */
    private boolean inited = false;
    /**
     * The first run has no earlier sums to compare with, so it only seeds previousSums.
     */
    private boolean firstRead = true;
    /**
     * Set whenever a WARNING is raised. The first run whose sums equal the previous ones then
     * resets every checked alert to NOMINAL and clears the flag, so that reset happens once rather
     * than on every quiet run.
     */
    private boolean alertWarning = false;

    /**
     * Null before init and after close; every read and clear goes through it.
     */
    private Stats stats;
    private Store store;
    /**
     * Client platform reported by the Store; together with partition it picks the camera whose
     * full location list gets registered.
     */
    private String platform;
    /**
     * When false, build schedules no task and init registers no per-location classes, though the
     * query and clear commands still work.
     */
    private boolean enablePeriodicPublication = true;
    /**
     * True when the Store reports configured sources. When false, Rds stats are neither read,
     * summed nor listed by the Rds commands.
     */
    private boolean hasRds;
    private static final Logger LOG = Logger.getLogger(DaqStatsMonitor.class.getName());
    private final LocationSet locSetAll = LocationSet.all();
    /**
     * Starts as every location and is replaced in init by the configured sources, or the guider
     * locations when there are none.
     */
    private LocationSet locSet = locSetAll;
    /**
     * Only the starting period. Each run reads the live period back from the service, so a changed
     * period also changes the random delay.
     */
    private final Duration publishInterval = Duration.ofSeconds(15);

    /**
     * Latest sums of the checked stats only, keyed "Sum/Driver/<stat>" and so on; refilled by
     * getSummedData on every run.
     */
    private Map<String, Long> currentSums = new HashMap(40);
    /**
     * Sums from the previous run. They are copied from currentSums after each check, and
     * checkDifferences may rewrite single entries.
     */
    private Map<String, Long> previousSums = new HashMap(40);
    /**
     * Used only when suppressReadErrorAlerts is set. It keeps a key's value from before a jump
     * that reached the alert threshold, so the alert is decided one run later.
     */
    private Map<String, Long> twoBackSums = new HashMap(40);
    /**
     * Latest readout per location. getDataForLocation fills these four maps and getSummedData
     * reads them, so a location must be read before it is summed.
     */
    private Map<Location, DAQDriverStats> daqDriverStats = new HashMap(80);
    private Map<Location, DAQFirmwareStats> daqFirmwareStats = new HashMap(80);
    private Map<Location, DAQRdsStats> daqRdsStats = new HashMap(80);
    private Map<Location, DAQRmsStats> daqRmsStats = new HashMap(80);

    /**
     * Names of Driver stats summed over locations. init reports any name missing from a sample
     * Driver readout.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Driver Stats for sums over location")
    protected volatile List<String> sumDriverStats;
    /**
     * Names of Firmware stats summed over locations, checked in init like the Driver list.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 30, units = "unitless", description = "Firmware Stats for sums over location")
    protected volatile List<String> sumFirmwareStats;
    /**
     * Names of Rds stats summed over locations; they are checked and summed only when hasRds is
     * true.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Rds Stats for sums over location")
    protected volatile List<String> sumRdsStats;
    /**
     * Names of Rms stats summed over locations, checked in init against a sample Rms readout.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Rms Stats for sums over location")
    protected volatile List<String> sumRmsStats;
    /**
     * The Driver sums that are watched for growth. Each name should also appear in sumDriverStats,
     * because only summed keys ever reach currentSums.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Driver Stats for warnings on sums")
    protected volatile List<String> sumDriverChecks;
    /**
     * Watched Firmware sums, each with its own STATS_DIFF alert named "Sum/Firmware/<stat>".
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 30, units = "unitless", description = "Firmware Stats for warnings on sums")
    protected volatile List<String> sumFirmwareChecks;
    /**
     * Watched Rds sums; their alerts are registered even when hasRds is false.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Rds Stats for warnings on sums")
    protected volatile List<String> sumRdsChecks;
    /**
     * Watched Rms sums, each with its own STATS_DIFF alert named "Sum/Rms/<stat>".
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", maxLength = 15, units = "unitless", description = "Rms Stats for warnings on sums")
    protected volatile List<String> sumRmsChecks;
    /**
     * Increment between two runs at or above which a log warning is written, independent of any
     * alert. validateBulkChange requires it to be positive.
     */
    @ConfigurationParameter(category = "Statistics", units = "unitless", description = "minimum difference between successive reads to put warning in log")
    protected volatile Integer minDiffLogWarning;
    /**
     * Increment at or above which a WARNING alert is raised or deferred; below it the alert is set
     * to NOMINAL. It must be positive and not below minDiffLogWarning.
     */
    @ConfigurationParameter(category = "Statistics", units = "unitless", description = "minimum difference between successive reads to raise Alert at warning level")
    protected volatile Integer minDiffAlertWarning;
    /**
     * When true, a threshold-reaching jump raises its alert only if the next run's value does not
     * fall back to the value from before the jump.
     */
    @ConfigurationParameter(isFinal = true, category = "Statistics", units = "unitless", description = "Suppress register reed errors by checking additional update")
    protected volatile boolean suppressReadErrorAlerts;

    /**
     * Names the task both at scheduling and when build's task looks up its own period.
     */
    private static final String PERIODIC_TASK_NAME = "publishStats";
    /**
     * Spreads each run's publications over the first quarter of the period.
     */
    private final Random random = new Random();

    /**
     * Empty lists by default, so without configuration nothing is summed or checked, and the loops
     * in init and getSummedData run zero times.
     */
    public DaqStatsMonitor() {
        sumDriverStats = new ArrayList<>();
        sumFirmwareStats = new ArrayList<>();
        sumRdsStats = new ArrayList<>();
        sumRmsStats = new ArrayList<>();
        sumDriverChecks = new ArrayList<>();
        sumFirmwareChecks = new ArrayList<>();
        sumRdsChecks = new ArrayList<>();
        sumRmsChecks = new ArrayList<>();
    }

    /**
     * Read by callers to learn whether the Stats handle is open.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * Creates the publication task and schedules it only when publication is enabled. The task
     * itself skips every run until init has set online.
     */
    @Override
    public void build() {
        // Reads every location synchronously, then queues each publication with a delay. The reads
        // must finish before getSummedData, which sums what they cached.
        Runnable publishStats = new Runnable() {

            @Override
            public void run() {
                // After a failed re-init the monitor is offline and stats is null: skip the run.
                if (!online) {
                    return;
                }
                // Period in milliseconds, passed on to size the random publication delay.
                long period = periodicTaskService.getPeriodicTaskPeriod(PERIODIC_TASK_NAME).toMillis();
                try {
                    // Each call refreshes that location's four caches and queues its data. An
                    // exception here ends the run before any summing.
                    for (Location loc : locSet) {
                        scheduleDataPublicationWithRandomDelay(getDataForLocation(loc), period);
                    }
                    // Only runs after every location in locSet has been read in this run, so each
                    // sum mixes readouts from the same poll.
                    scheduleDataPublicationWithRandomDelay(getSummedData(), period);

                    // Comparing on the first run would subtract from an empty previousSums.
                    if (!firstRead) {
                        checkDifferences(currentSums, previousSums);
                    } else {
                        firstRead = false;
                    }
                    // Done after the check, so that the next run compares against these sums,
                    // including any entries checkDifferences just rewrote.
                    previousSums.putAll(currentSums);
                } catch (DAQException ex) {
                    // A failed run leaves previousSums as it was, so the next good run is compared
                    // with the last good sums.
                    LOG.warning("DAQ Exception while acquiring data for publication: " + ex);
                }

            }
        };

        // The period is fixed at 15 s here; the framework may change it later.
        if (enablePeriodicPublication) {
            AgentPeriodicTask periodicTask = new AgentPeriodicTask(PERIODIC_TASK_NAME, publishStats)
                    .withPeriod(publishInterval);
            periodicTaskService.scheduleAgentPeriodicTask(periodicTask);
            LOG.info(name + "  publication of trending data is enabled");
        } else {
            LOG.info(name + "  publication of trending data is disabled");
        }

    }

    /**
     * Called before init; a new partition only takes effect at the next init.
     */
    void setPartition(String pname) {
        partition = pname;
    }

    /**
     * Opens or reopens the DAQ connection and finds the locations. It then validates the
     * configured names, registers the alerts and, when publication is on, registers the
     * per-location data classes. Calling it again first closes the previous Stats handle.
     */
    @Override
    public void init() {
        fullName = name + ": (partition " + partition + ")";

        try {
            // Re-init path: drop the old handle before opening a new one.
            if (stats != null) {
                close();
            }
            // Opening Stats is what marks the monitor online; a later failure may close it again.
            stats = new Stats(partition);
            online = true;

            LOG.info("\n " + name + " Connected to DAQ partition " + partition);


            // The Store is needed only here to read the platform and locations, and is closed in
            // the finally block even when a read fails.
            store = new Store(partition);
            try {
                platform = store.getClientPlatform();
                locSet = store.getConfiguredSources();

                // Whether sources are configured decides Rds support. The guider fallback below
                // runs only when the set is empty.
                hasRds = locSet.size() > 0;

                if (!hasRds) {
                    try {
                        Guider guider = store.getGuider();
                        if (guider != null) {
                            // Adds into the set returned by the Store, which is now locSet. A
                            // missing guider is only logged, so an empty set reaches the check
                            // below.
                            locSet.addAll(guider.getConfiguredLocations());
                        }
                    } catch (DAQException e) {
                        LOG.warning("DAQException from Guider.getConfiguredLocations(): " + e);
                    }
                }
            } finally {
                store.close();
            }

            LOG.info(name + String.format(":  using %d DAQ configured locations", locSet.size()));

            // A RuntimeException is not caught by the DAQException handler below, so an empty
            // location set always fails init.
            if (!locSet.iterator().hasNext()) {
                throw new RuntimeException(name + ":  there are no configured locations");
            }

            //Now verify that the selected fields to be summed are all entries in the returned stats
            Location loc = locSet.iterator().next();
            // Only the first location is sampled, on the assumption that every location reports
            // the same stat names. Clear.NO leaves the registers untouched.
            Map<String, Long> map = stats.getDAQDriverStats(loc, Stats.Clear.NO).getMap();

            for (String par : sumDriverStats) {
                if (!map.containsKey(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumDriverStats", par + " is invalid entry");
                }
            }

            map = stats.getDAQFirmwareStats(loc, Stats.Clear.NO).getMap();
            for (String par : sumFirmwareStats) {
                if (!map.containsKey(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumFirmwareStats", par + " is invalid entry");
                }
            }

            // Without configured sources the Rds registers are not read, so sumRdsStats goes
            // unchecked.
            if (hasRds) {
                map = stats.getDAQRdsStats(loc, Stats.Clear.NO).getMap();
                for (String par : sumRdsStats) {
                    if (!map.containsKey(par)) {
                        ErrorUtils.reportConfigError(LOG, name, "sumRdsStats", par + " is invalid entry");
                    }
                }
            }

            map = stats.getDAQRmsStats(loc, Stats.Clear.NO).getMap();
            for (String par : sumRmsStats) {
                if (!map.containsKey(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumRmsStats", par + " is invalid entry");
                }
            }

            //Verify alert-checked parameters are included in the sums, register the alerts
            for (String par : sumDriverChecks) {
                // A checked key that is not summed never gets a value in currentSums. The alert is
                // still registered below under the same "Sum/<kind>/<stat>" name that
                // checkDifferences raises.
                if (!sumDriverStats.contains(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumDriverChecks", par + "is invalid entry");
                }
                alert.registerAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert("Sum/Driver/" + par), ((DaqSubsystem) agent).daqClearAlertHandler);
            }
            for (String par : sumFirmwareChecks) {
                if (!sumFirmwareStats.contains(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumFirmwareChecks", par + "is invalid entry");
                }
                alert.registerAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert("Sum/Firmware/" + par), ((DaqSubsystem) agent).daqClearAlertHandler);
            }
            for (String par : sumRdsChecks) {
                if (!sumRdsStats.contains(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumRdsChecks", par + "is invalid entry");
                }
                alert.registerAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert("Sum/Rds/" + par), ((DaqSubsystem) agent).daqClearAlertHandler);
            }
            for (String par : sumRmsChecks) {
                if (!sumRmsStats.contains(par)) {
                    ErrorUtils.reportConfigError(LOG, name, "sumRmsChecks", par + "is invalid entry");
                }
                alert.registerAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert("Sum/Rms/" + par), ((DaqSubsystem) agent).daqClearAlertHandler);
            }

        } catch (DAQException ex) {
            // On the first init a DAQ error is fatal. On a later init it closes the handle and
            // sets online false, so the periodic task idles.
            if (!inited) {
                throw new RuntimeException("DAQException while connecting to " + fullName + ":  " + ex.getMessage());
            } else {
                try {
                    close();
                } catch (DAQException e) {
                    // ignore it
                }
            }
        }

        // Set even after a failed re-init, so later bulk changes are validated strictly.
        inited = true;

        //register the data for location with the dataProviderDictionaryService
        if (enablePeriodicPublication) {
            // Falls back to the configured locations if the camera cannot be resolved from the
            // partition and platform.
            LocationSet fullListOfLocationForCamera = locSet;
            try {
                // Registration covers every location of the camera, not only the configured ones.
                fullListOfLocationForCamera = LocationSet.forCamera(Camera.forDAQPartitionAndPlatform(partition, platform));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not fetch full list of locations for partition " + partition, e);
            }
            for (Location loc : fullListOfLocationForCamera) {
                registerDataForLocation(loc);
            }
            LOG.info(name + " Registration of Stats data complete");
        }
    }

    /**
     * Safe to call twice: the second call finds stats null and does nothing.
     */
    void close() throws DAQException {
        if (stats != null) {
            stats.close();
            stats = null;
            online = false;
        }
    }

    /**
     * Before the first init a bad value goes through ErrorUtils.reportConfigError; after it, the
     * change is rejected by throwing. For example, log 10 with alert 5 fails the last test, since
     * an alert threshold must not be below the log threshold.
     */
    @Override
    public void validateBulkChange(Map<String, Object> params) {
        // Reads the proposed values from the change set, not from the current fields.
        Integer logWarningParam = (Integer) params.get("minDiffLogWarning");
        Integer alertWarningParam = (Integer) params.get("minDiffAlertWarning");
        if (logWarningParam == null || logWarningParam <= 0) {
            String msg = " is invalid";
            if (inited) {
                throw new RuntimeException(name + ": minDiffLogWarning" + msg);
            } else {
                ErrorUtils.reportConfigError(LOG, name, "minDiffLogWarning", msg);
            }
        }
        if (alertWarningParam == null || alertWarningParam <= 0) {
            String msg = " is invalid";
            if (inited) {
                throw new RuntimeException(name + ": minDiffAlertWarning" + msg);
            } else {
                ErrorUtils.reportConfigError(LOG, name, "minDiffAlertWarning", msg);
            }
        }

        if (alertWarningParam < logWarningParam) {
            String msg = " shou;d not be less than mindiffLogwarning";
            if (inited) {
                throw new RuntimeException(name + ": minDiffAlertWarning" + msg);
            } else {
                ErrorUtils.reportConfigError(LOG, name, "minDiffAlertWarning", msg);
            }
        }

    }

    /**
     * Reads the Rms, Rds (when present), Firmware and Driver registers for one location without
     * clearing them, caches each readout, and bundles them under "<location>/Rms" and so on. The
     * caching is what lets getSummedData sum without reading again.
     */
    private KeyValueData getDataForLocation(Location location) throws DAQException {
        KeyValueDataList list = new KeyValueDataList();
        String lname = location.toString();

        //Rms  stats
        daqRmsStats.put(location, stats.getDAQRmsStats(location, Stats.Clear.NO));
        list.addData(lname + "/Rms", daqRmsStats.get(location));

        //Rds  stats
        if (hasRds) {
            daqRdsStats.put(location, stats.getDAQRdsStats(location, Stats.Clear.NO));
            list.addData(lname + "/Rds", daqRdsStats.get(location));
        }

        //Firmware stats
        daqFirmwareStats.put(location, stats.getDAQFirmwareStats(location, Stats.Clear.NO));
        list.addData(lname + "/Firmware", daqFirmwareStats.get(location));

        //Driver stats
        daqDriverStats.put(location, stats.getDAQDriverStats(location, Stats.Clear.NO));
        list.addData(lname + "/Driver", daqDriverStats.get(location));

        return list;
    }

    /**
     * All four classes are registered even when hasRds is false, so the Rds paths exist in the
     * dictionary without ever being published.
     */
    private void registerDataForLocation(Location location) {
        String lname = location.toString();
        dataProviderDictionaryService.registerClass(DAQRmsStats.class, lname + "/Rms");
        dataProviderDictionaryService.registerClass(DAQRdsStats.class, lname + "/Rds");
        dataProviderDictionaryService.registerClass(DAQDriverStats.class, lname + "/Driver");
        dataProviderDictionaryService.registerClass(DAQFirmwareStats.class, lname + "/Firmware");
    }

    /**
     * Sums each configured stat over locSet using the readouts cached in this run, for example 3 +
     * 0 + 5 = 8 over three locations. The result is published under "Sum/<kind>/<stat>", and
     * checked stats are also copied into currentSums.
     */
    private KeyValueData getSummedData() throws DAQException {
        KeyValueDataList list = new KeyValueDataList();

        //Driver stats
        for (String key : sumDriverStats) {
            long sum = 0;
            for (Location loc : locSet) {
                // Relies on getDataForLocation having cached this location; an unread location
                // would give a null entry.
                sum = sum + daqDriverStats.get(loc).getStatistic(key);
            }
            list.addData("Sum/Driver/" + key, sum);
            // Only checked keys enter currentSums, so only they take part in checkDifferences.
            if (sumDriverChecks.contains(key)) {
                currentSums.put("Sum/Driver/" + key, sum);
            }
        }

        //Firmware stats
        for (String key : sumFirmwareStats) {
            long sum = 0;
            for (Location loc : locSet) {
                sum = sum + daqFirmwareStats.get(loc).getStatistic(key);
            }
            list.addData("Sum/Firmware/" + key, sum);
            if (sumFirmwareChecks.contains(key)) {
                currentSums.put("Sum/Firmware/" + key, sum);
            }
        }

        //Rds stats
        if (hasRds) {
            for (String key : sumRdsStats) {
                long sum = 0;
                for (Location loc : locSet) {
                    sum = sum + daqRdsStats.get(loc).getStatistic(key);
                }
                list.addData("Sum/Rds/" + key, sum);
                if (sumRdsChecks.contains(key)) {
                    currentSums.put("Sum/Rds/" + key, sum);
                }
            }
        }
        //Rms stats
        for (String key : sumRmsStats) {
            long sum = 0;
            for (Location loc : locSet) {
                sum = sum + daqRmsStats.get(loc).getStatistic(key);
            }
            list.addData("Sum/Rms/" + key, sum);
            if (sumRmsChecks.contains(key)) {
                currentSums.put("Sum/Rms/" + key, sum);
            }
        }
        return list;
    }

    /**
     * Describes one trending channel per summed stat, built as a long, unitless value. The
     * description is taken from the matching channel of the first location in locSet, so locSet
     * must not be empty when this is called.
     */
    @Override
    public List<DataProviderInfo> getDataProviderInfos() {
        // One attributes map is shared by all entries; each iteration updates its description
        // before building the info.
        Map attributes = new HashMap<>();
        attributes.put(DataProviderInfo.Attribute.UNITS, "unitless");
        attributes.put(DataProviderInfo.Attribute.TYPE, "long");
        List<DataProviderInfo> list = new ArrayList<>();
        // Before init this is the first of all locations; after init it is the first configured
        // one.
        String lname = locSet.iterator().next().toString();

        //Driver stats
        for (String key : sumDriverStats) {
            addDescriptionFromLocationChannel(attributes, lname + "/Driver/" + key);
            String path = "Sum/Driver/" + key;
            DataProviderInfo dataProviderInfo = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, path, attributes);
            list.add(dataProviderInfo);
        }
        //Firmware stats
        for (String key : sumFirmwareStats) {
            addDescriptionFromLocationChannel(attributes, lname + "/Firmware/" + key);
            String path = "Sum/Firmware/" + key;
            DataProviderInfo dataProviderInfo = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, path, attributes);
            list.add(dataProviderInfo);
        }
        //Rds stats
        for (String key : sumRdsStats) {
            addDescriptionFromLocationChannel(attributes, lname + "/Rds/" + key);
            String path = "Sum/Rds/" + key;
            DataProviderInfo dataProviderInfo = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, path, attributes);
            list.add(dataProviderInfo);
        }

        //Rms stats
        for (String key : sumRmsStats) {
            addDescriptionFromLocationChannel(attributes, lname + "/Rms/" + key);
            String path = "Sum/Rms/" + key;
            DataProviderInfo dataProviderInfo = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, path, attributes);
            list.add(dataProviderInfo);
        }
        return list;
    }

    // schedule data to be published after a random delay
    // (of up to 1/4 * period)

    private void scheduleDataPublicationWithRandomDelay(KeyValueData data, long period) {
        // Publication goes through DaqSubsystem, so it runs on the agent's scheduler after the
        // delay rather than during the poll.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                ((DaqSubsystem) agent).publishSubsystemDataOnStatusBus(data);
            }
        };
        // A period of 15000 ms gives period / 4 = 3750, so the delay is in [0, 3750) ms, since
        // nextDouble is below 1.
        long randomDelay = (long) (random.nextDouble() * (period / 4));
        agent.getScheduler().schedule(run, randomDelay, TimeUnit.MILLISECONDS);

    }

    /**
     * Copies the per-location channel's description with the prefix "Sum over locations: ". If
     * that channel has no description the entry is removed. If the path is not in the dictionary,
     * the map is left as it was.
     */
    private void addDescriptionFromLocationChannel(Map attributes, String path) {
        DataProviderInfo origin = dataProviderDictionaryService.getDataProviderDictionary().getDataProviderInfoForPath(path);
        if (origin != null) {
            String description = (String) origin.getAttributeValue(DataProviderInfo.Attribute.DESCRIPTION);
            if (description != null) {
                attributes.put(DataProviderInfo.Attribute.DESCRIPTION, "Sum over locations: " + description);
            } else {
                attributes.remove(DataProviderInfo.Attribute.DESCRIPTION);
            }
        }
    }

    /**
     * Compares each checked sum with the previous run and raises, defers or clears its alert. A
     * first pass settles the jumps deferred last run; a second pass handles this run's increments.
     * Both maps passed in are the fields themselves, so changes to previousSums persist.
     */
    private void checkDifferences(final Map<String, Long> currentSums, Map<String, Long> previousSums) {
        // Deferred jumps exist only when suppressReadErrorAlerts is on.
        if (!twoBackSums.isEmpty()) {
            for (String key : twoBackSums.keySet()) {
                // The value came back to its level before the jump, so the jump is treated as a
                // bad read and not alerted. For example 100, then 110, then back to 100.
                if (Objects.equals(currentSums.get(key), twoBackSums.get(key))) {
                    // Making previous equal current turns the second pass's increment for this key
                    // into 0.
                    previousSums.put(key, currentSums.get(key));
                } else {
                    // The value did not come back, so the deferred alert is raised. With 100 then
                    // 110, the increment 110 - 100 = 10 is reported.
                    Long diff = previousSums.get(key) - twoBackSums.get(key);
                    alert.raiseAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert(key), AlertState.WARNING, key + " increment = " + diff.toString() + " (deferred WARNING)");
                    alertWarning = true;

                }
            }
            // Each deferral is decided only once.
            twoBackSums.clear();
        }
        // Map equality covers every key, so a run with no change in any checked sum skips the
        // per-key pass.
        if (!currentSums.equals(previousSums)) {
            for (String key : currentSums.keySet()) {
                // previousSums holds every checked key from the first run on, so the lookup has a
                // value. A negative result, as after a clear command, lands in the NOMINAL branch.
                Long diff = currentSums.get(key) - previousSums.get(key);
                // With minDiffAlertWarning 5 and minDiffLogWarning 2, an increment of 3 is logged
                // and its alert set to NOMINAL, while an increment of 7 is both logged and raised
                // or deferred as a WARNING.
                if (diff >= minDiffAlertWarning) {

                    if (suppressReadErrorAlerts) {
                        // Stores the value from before the jump; the next run compares against it
                        // in the first pass.
                        twoBackSums.put(key, previousSums.get(key));
                    } else {
                        alert.raiseAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert(key), AlertState.WARNING, key + " increment = " + diff.toString());
                        alertWarning = true;
                    }
                } else {
                    // With ON_SEVERITY_CHANGE, the NOMINAL only goes out when the alert's severity
                    // actually changes.
                    alert.raiseAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert(key), AlertState.NOMINAL, "", AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
                }
                // The log test is independent of the alert outcome, so a deferred jump is still
                // logged at once.
                if (diff >= minDiffLogWarning) {
                    LOG.warning(name + ": " + key + " increment = " + diff.toString());
                }
            }
        } else if (alertWarning) {
            //  set alert to NomINAL
            for (String key : currentSums.keySet()) {
                // Resets every checked alert after the first quiet run that follows a WARNING.
                alert.raiseAlert(DaqSubsystemAlerts.STATS_DIFF.newAlert(key), AlertState.NOMINAL, "", AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
            }

            alertWarning = false;
        }
    }

    /**
     * Builds a header with the kind, the location and the current time, then one line per stat
     * with the name left-justified in 22 columns. Order follows the map's key order.
     */
    private String makeStatsTable(String sname, Map<String, Long> statMap, String location) {
        Set<String> keys = statMap.keySet();
        String table = "DAQ " + sname + " Stats for " + location + "\n" + timestamp() + "\n";
        for (String key : keys) {
            table += String.format("\n  %-22s %d", key, statMap.get(key));
        }
        table += "\n";
        return table;
    }

    /**
     * Read all DAQ Stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics under subsystem headings
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readAllStats",
            level = 0,
            description = "Read all sets of DAQ stats")
    public String readAllStats(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Order is Rms, Rds, Driver, Firmware. The Rds part reads "none" when no sources are
        // configured.
        return "\n" + readAllRms(location) + "\n"
                + readAllRds(location) + "\n"
                + readAllDriver(location) + "\n"
                + readAllFirmware(location) + "\n";
    }

    /**
     * Read and clear all DAQ Stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return clearouts listing statistics under subsystem headings
     * @throws DAQException
     */
    @Command(type = ACTION,
            name = "clearAllStats",
            level = 3,
            description = "Read and clear all sets of DAQ stats for location")
    public String clearAllStats(@Argument(name = "location",
            description = "clearout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Each kind is read with Clear.YES, and the tables show the values returned by that same
        // read. The next periodic sum then drops, which checkDifferences treats as nominal.
        return "\n" + clearAllRms(location) + "\n"
                + clearAllRds(location) + "\n"
                + clearAllDriver(location) + "\n"
                + clearAllFirmware(location) + "\n";
    }

    /**
     * Clears every location in locSet in turn and discards the tables. A DAQException at one
     * location stops the loop, leaving later locations uncleared.
     */
    @Command(type = ACTION,
            name = "clearStatsAllLocations",
            level = 3,
            description = "Clear all DAQ stats for all locations")
    public String clearStatsAllLocations() throws DAQException {
        for (Location loc : locSet) {
            clearAllStats(loc.toString());
        }
        return "DAQ Stats registers cleared for all locations";
    }

    /**
     * Read Rms stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readAllRms",
            level = 0,
            description = "Read all DAQ Rms stats")
    public String readAllRms(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Location.of parses the string form such as "R<nn>/Reb<m>". The registers are read, not
        // cleared.
        DAQRmsStats rmsStats = stats.getDAQRmsStats(Location.of(location), Stats.Clear.NO);
        Map<String, Long> statMap = rmsStats.getMap();
        return makeStatsTable("Rms", statMap, location);
    }

    /**
     * Read Rds stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readAllRds",
            level = 0,
            description = "Read all DAQ Rds stats")
    public String readAllRds(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Without Rds the registers are not read at all.
        if (!hasRds) {
            return "DAQ Rds Stats: none \n";
        }
        DAQRdsStats rdsStats = stats.getDAQRdsStats(Location.of(location), Stats.Clear.NO);
        Map<String, Long> statMap = rdsStats.getMap();
        return makeStatsTable("Rds", statMap, location);
    }

    /**
     * Read Driver stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readAllDriver",
            level = 0,
            description = "Read all DAQ Driver stats")
    public String readAllDriver(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        DAQDriverStats driverStats = stats.getDAQDriverStats(Location.of(location), Stats.Clear.NO);
        Map<String, Long> statMap = driverStats.getMap();
        return makeStatsTable("Driver", statMap, location);
    }

    /**
     * Read Firmware stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readAllFirmware",
            level = 0,
            description = "Read all DAQ Firmware stats")
    public String readAllFirmware(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        DAQFirmwareStats firmwareStats = stats.getDAQFirmwareStats(Location.of(location), Stats.Clear.NO);
        Map<String, Long> statMap = firmwareStats.getMap();
        return makeStatsTable("Firmware", statMap, location);
    }

    /*Clear alls */
    @Command(type = ACTION,
            name = "clearAllRms",
            level = 3,
            description = "Read and clear DAQ Rms stats")
    public String clearAllRms(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Same as readAllRms except for Clear.YES and the trailing "Cleared".
        DAQRmsStats rmsStats = stats.getDAQRmsStats(Location.of(location), Stats.Clear.YES);
        Map<String, Long> statMap = rmsStats.getMap();
        return makeStatsTable("Rms", statMap, location) + "Cleared";
    }

    /**
     * Read and clear Rds stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = ACTION,
            name = "clearAllRds",
            level = 3,
            description = "Read and clear DAQ Rds stats")
    public String clearAllRds(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Returns the same "none" text as readAllRds, so nothing is cleared when Rds is absent.
        if (!hasRds) {
            return "DAQ Rds Stats: none \n";
        }
        DAQRdsStats rdsStats = stats.getDAQRdsStats(Location.of(location), Stats.Clear.YES);
        Map<String, Long> statMap = rdsStats.getMap();
        return makeStatsTable("Rds", statMap, location) + "Cleared";
    }

    /**
     * Read and clear Driver stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = ACTION,
            name = "clearAllDriver",
            level = 3,
            description = "Read and clear DAQ Driver stats")
    public String clearAllDriver(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        DAQDriverStats driverStats = stats.getDAQDriverStats(Location.of(location), Stats.Clear.YES);
        Map<String, Long> statMap = driverStats.getMap();
        return makeStatsTable("Driver", statMap, location) + "Cleared";
    }

    /**
     * Read and clear Firmware stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @return one or more lines listing statistics
     * @throws DAQException
     */
    @Command(type = ACTION,
            name = "clearAllFirmware",
            level = 3,
            description = "Read and clear DAQ Firmware stats")
    public String clearAllFirmware(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location) throws DAQException {
        // Reads and clears the Firmware registers, then appends "Cleared" to the table.
        DAQFirmwareStats firmwareStats = stats.getDAQFirmwareStats(Location.of(location), Stats.Clear.YES);
        Map<String, Long> statMap = firmwareStats.getMap();
        return makeStatsTable("Firmware", statMap, location) + "Cleared";
    }

    /**
     * Read specified Rms stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @param quantity statistic name
     * @return one line giving value of statistic
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readRmsStat",
            level = 0,
            description = "read specified DAQ Rms statistic for specified locaation")
    public String readRmsStat(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location,
            @Argument(name = "statistic name") String quantity) throws DAQException {
        // Reads the whole Rms set without clearing and returns one statistic's value as text.
        DAQRmsStats rmsStats = stats.getDAQRmsStats(Location.of(location), Stats.Clear.NO);
        return rmsStats.getStatistic(quantity).toString();
    }

    /**
     * Read specified Rds stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @param quantity statistic name
     * @return one line giving value of statistic
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readRdsStat",
            level = 0,
            description = "read specified DAQ Rds statistic for specified locaation")
    public String readRdsStat(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location,
            @Argument(name = "statistic name") String quantity) throws DAQException {
        // Unlike readAllRds, this does not test hasRds before reading.
        DAQRdsStats rdsStats = stats.getDAQRdsStats(Location.of(location), Stats.Clear.NO);
        return rdsStats.getStatistic(quantity).toString();
    }

    /**
     * Read specified Driver stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @param quantity statistic name
     * @return one line giving value of statistic
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readDriverStat",
            level = 0,
            description = "read specified DAQ Driver statistic for specified locaation")
    public String readDriverStat(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location,
            @Argument(name = "statistic name") String quantity) throws DAQException {
        DAQDriverStats driverStats = stats.getDAQDriverStats(Location.of(location), Stats.Clear.NO);
        return driverStats.getStatistic(quantity).toString();
    }

    /**
     * Read specified Firmware stats info for given location.
     *
     * @param location of readout board, in form
     * {@code R<nn>/Reb<m>}
     * @param quantity statistic name
     * @return one line giving value of statistic
     * @throws DAQException
     */
    @Command(type = QUERY,
            name = "readFirmwareStat",
            level = 0,
            description = "read specified DAQ Firmware statistic for specified locaation")
    public String readFirmwareStat(@Argument(name = "location",
            description = "readout board in format R<nn>/Reb<m>") String location,
            @Argument(name = "statistic name") String quantity) throws DAQException {
        DAQFirmwareStats firmwareStats = stats.getDAQFirmwareStats(Location.of(location), Stats.Clear.NO);
        return firmwareStats.getStatistic(quantity).toString();
    }

    /**
     * Obtain current time as a string.
     *
     * @return the time string
     */
    @Command(name = "timestamp",
            description = "Prints current time",
            type = QUERY,
            level = 0)
    public String timestamp() {
        // Uses Date.toString, which is in the default time zone; it also forms the second header
        // line of each stats table.
        Date now = new Date();
        return now.toString();
    }
}
