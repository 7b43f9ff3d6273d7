/*
 * Stand-in for the host framework's agent, the program that runs a subsystem's components. It is
 * not the framework: its runtime looks up, configures, builds and starts the components, runs
 * their periodic tasks, prints what they publish on the status bus (standard output) and serves
 * the commands typed on its input.
 */
package org.galvirio.ccs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.HasDataProviderInfos;
import org.galvirio.ccs.services.alert.AlertService;

public class Agent {

    private static final Logger LOG = Logger.getLogger(Agent.class.getName());
    private static final String PERIOD_KEY = "/taskPeriodMillis";

    private final String name;
    private final Map<String, Object> components = new LinkedHashMap<>();
    /**
     * One thread, so that data a periodic run schedules is published after that run ends.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final AgentPeriodicTaskService periodicTaskService = new AgentPeriodicTaskService();
    private final DataProviderDictionaryService dictionaryService = new DataProviderDictionaryService();
    private final List<Object> services = List.of(periodicTaskService, dictionaryService, new AlertService());

    public Agent(String name) {
        this.name = name;
    }

    public void addComponent(String componentName, Object component) {
        components.put(componentName, component);
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public void publishSubsystemDataOnStatusBus(KeyValueData data) {
        System.out.print(data);
    }

    /**
     * Starts the components with the configuration file (Java properties, a list written
     * {@code [a, b]}), then serves the commands read from input, one a line, until it ends.
     */
    public void run(Path configFile, InputStream input) throws Exception {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile)) {
            config.load(reader);
        }
        try {
            for (String key : config.stringPropertyNames()) {
                if (key.endsWith(PERIOD_KEY)) {
                    periodicTaskService.setPeriodicTaskPeriod(key.substring(0, key.length() - PERIOD_KEY.length()),
                            Duration.ofMillis(Long.parseLong(config.getProperty(key).trim())));
                }
            }
            for (Map.Entry<String, Object> entry : components.entrySet()) {
                lookUp(entry.getKey(), entry.getValue());
                configure(entry.getValue(), config);
            }
            for (Object component : components.values()) {
                if (component instanceof HasLifecycle lifecycle) {
                    lifecycle.build();
                    lifecycle.init();
                }
            }
            for (Object component : components.values()) {
                if (component instanceof HasDataProviderInfos provider) {
                    for (DataProviderInfo info : provider.getDataProviderInfos()) {
                        dictionaryService.getDataProviderDictionary().addDataProviderInfo(info);
                        System.out.println("channel " + info);
                    }
                }
            }
            periodicTaskService.startTasks(scheduler);
            LOG.info(name + " started");
            serve(new BufferedReader(new InputStreamReader(input)));
        } finally {
            scheduler.shutdown();
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        }
    }

    private void lookUp(String componentName, Object component) throws IllegalAccessException {
        for (Field field : component.getClass().getDeclaredFields()) {
            LookupField lookup = field.getAnnotation(LookupField.class);
            if (field.isAnnotationPresent(LookupName.class)) {
                field.setAccessible(true);
                field.set(component, componentName);
            } else if (lookup != null) {
                field.setAccessible(true);
                field.set(component, lookup.strategy() == LookupField.Strategy.TOP ? this
                        : services.stream().filter(field.getType()::isInstance).findFirst().orElse(null));
            }
        }
    }

    /**
     * Hands every configuration parameter, the value in config or else the field's own, to the
     * component's check, then sets them.
     */
    private void configure(Object component, Properties config) throws IllegalAccessException {
        List<Field> fields = parameters(component);
        Map<String, Object> values = new HashMap<>();
        for (Field field : fields) {
            String text = config.getProperty(field.getName());
            values.put(field.getName(), text == null ? field.get(component) : parse(field.getType(), text.trim()));
        }
        if (component instanceof ConfigurationBulkChangeHandler handler) {
            handler.validateBulkChange(values);
        }
        for (Field field : fields) {
            field.set(component, values.get(field.getName()));
        }
    }

    private static List<Field> parameters(Object component) {
        List<Field> fields = new ArrayList<>();
        for (Field field : component.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigurationParameter.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object parse(Class<?> type, String text) {
        if (type == List.class) {
            String items = text.replaceAll("^\\[|\\]$", "").trim();
            return items.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(items.split("\\s*,\\s*")));
        } else if (type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private void serve(BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                System.out.println(execute(words));
            } catch (InvocationTargetException e) {
                System.out.println("Error: " + e.getCause().getMessage());
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    /**
     * {@code change <parameter> <value>}, or a component's command and its arguments.
     */
    private Object execute(String[] words) throws Exception {
        if (words[0].equals("change") && words.length == 3) {
            return change(words[1], words[2]);
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Object component : components.values()) {
            for (Method method : component.getClass().getMethods()) {
                Command command = method.getAnnotation(Command.class);
                if (command != null && command.name().equals(words[0]) && method.getParameterCount() == args.length) {
                    return method.invoke(component, (Object[]) args);
                }
            }
        }
        throw new IllegalArgumentException("no command " + words[0] + " with " + args.length + " arguments");
    }

    private String change(String parameter, String value) throws IllegalAccessException {
        for (Object component : components.values()) {
            for (Field field : parameters(component)) {
                if (field.getName().equals(parameter)) {
                    if (field.getAnnotation(ConfigurationParameter.class).isFinal()) {
                        throw new IllegalArgumentException(parameter + " is final and can't be changed while running");
                    }
                    Properties change = new Properties();
                    change.setProperty(parameter, value);
                    configure(component, change);
                    return parameter + " = " + field.get(component);
                }
            }
        }
        throw new IllegalArgumentException("no configuration parameter " + parameter);
    }
}
