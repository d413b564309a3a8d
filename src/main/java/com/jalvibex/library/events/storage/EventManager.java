/*
 * Routes each kind of recorded event to its own file-backed writer and later reads those files
 * back per fragment for sending. Most add methods write only while the core reports a normal disk
 * memory level. Internal logs, system general events and system trace updates are cut off only at
 * Critical. Writers are keyed by kind so that setMaxTimestamp, saveAll and finishAll reach them
 * together, while resolvePaths turns plain file names into per-kind, per-fragment paths. Internal
 * logs outside a fragment go to a separate writer that only openInternalLog opens.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.TraceSource;
import com.jalvibex.library.events.pipeline.EventCollector;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    private static final String tag = EventManager.class.getSimpleName();

    /**
     * Maps visibility to its lowercase string form; fromString reverses that mapping.
     */
    public enum AppVisibility {
        Foreground("foreground"),
        Background("background");

        private String value;

        AppVisibility(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Returns null for any text that matches no constant, including null text.
         */
        public static AppVisibility fromString(final String text) {
            for (final AppVisibility appVisibility : AppVisibility.values()) {

                if (appVisibility.toString().equals(text)) {
                    return appVisibility;
                }
            }

            return null;
        }
    }

    /**
     * String forms are lowercase; unlike AppVisibility, this enum has no parser.
     */
    public enum AppState {
        Paused("paused"),
        Active("active");

        private String value;

        AppState(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * One constant per stored event kind; resolveFile maps each one to its FragmentStore path
     * method.
     */
    private enum EventKind {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames;

        /**
         * Builds the path for a name in a given fragment by calling the FragmentStore method for
         * this kind; the fragment and the name are passed through unchanged.
         */
        public static String resolveFile(final EventKind eventKind, final FragmentStore fragmentStore, int fragment, final String name) {
            String filePath = null;

            switch (eventKind) {
                case UserTraces:
                    filePath = fragmentStore.userTracePath(fragment, name);
                    break;
                case SystemTraces:
                    filePath = fragmentStore.systemTracePath(fragment, name);
                    break;
                case TouchEvents:
                    filePath = fragmentStore.touchEventPath(fragment, name);
                    break;
                case UserGeneralEvents:
                    filePath = fragmentStore.userGeneralEventPath(fragment, name);
                    break;
                case SystemGeneralEvents:
                    filePath = fragmentStore.systemGeneralEventPath(fragment, name);
                    break;
                case Logs:
                    filePath = fragmentStore.logPath(fragment, name);
                    break;
                case InternalLogs:
                    filePath = fragmentStore.internalLogPath(fragment, name);
                    break;
                case NetworkEvents:
                    filePath = fragmentStore.networkEventPath(fragment, name);
                    break;
                case NetworkEventsSupplements:
                    filePath = fragmentStore.networkSupplementPath(fragment, name);
                    break;
                case SkippedFrames:
                    filePath = fragmentStore.skippedFramePath(fragment, name);
                    break;
            }

            return filePath;
        }
    }

    /**
     * Holds every writer except generalInternalLogs, so setMaxTimestamp, saveAll and finishAll do
     * not touch that writer.
     */
    private final HashMap<EventKind, FileStorage> writersByKind = new HashMap<>();

    private final TraceBuffer systemTraces = new TraceBuffer();

    private final TraceBuffer userTraces = new TraceBuffer();

    private final TouchEventWriter touchEvents = new TouchEventWriter();

    private final GeneralEventWriter systemGeneralEvents = new GeneralEventWriter();

    private final GeneralEventWriter userGeneralEvents = new GeneralEventWriter();

    private final LogWriter logs = new LogWriter();

    private final NetworkEventWriter networkEvents = new NetworkEventWriter();

    /**
     * Supplements are stored apart from ordinary network events and are read back only to
     * accompany them in sendNetworkEvents.
     */
    private final NetworkEventWriter networkSupplements = new NetworkEventWriter();

    private final InternalLogWriter internalLogs = new InternalLogWriter();

    /**
     * Opened through openInternalLog rather than saveAll, on a path that is not resolved per kind.
     */
    private final InternalLogWriter generalInternalLogs = new InternalLogWriter(); // logs generated between generations/fragments

    private final SkipFrameWriter skippedFrames = new SkipFrameWriter();

    /**
     * Fills the kind map so the bulk operations reach each writer, then registers the default
     * system traces.
     */
    public EventManager() {
        writersByKind.put(EventKind.SystemTraces, systemTraces);
        writersByKind.put(EventKind.UserTraces, userTraces);
        writersByKind.put(EventKind.TouchEvents, touchEvents);
        writersByKind.put(EventKind.SystemGeneralEvents, systemGeneralEvents);
        writersByKind.put(EventKind.UserGeneralEvents, userGeneralEvents);
        writersByKind.put(EventKind.Logs, logs);
        writersByKind.put(EventKind.InternalLogs, internalLogs);
        writersByKind.put(EventKind.NetworkEvents, networkEvents);
        writersByKind.put(EventKind.NetworkEventsSupplements, networkSupplements);
        writersByKind.put(EventKind.SkippedFrames, skippedFrames);

        addDefaultTraces();
    }

    /**
     * The event is dropped entirely unless disk memory is normal. The no_body_reason from its
     * custom data is copied onto the event before writing, and the isSupplement flag picks the
     * writer.
     */
    public void addNetworkEvent(final NetworkEvent event) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {

            if (event.custom != null) {
                event.no_body_reason = event.custom.no_body_reason;
            }

            if (event.isSupplement) {
                networkSupplements.write(event, false);

            } else {
                networkEvents.write(event, false);
            }
        }
    }

    /**
     * Supplements are collected into memory first and passed to send together with the network
     * event paths. The supplement paths must be resolved from the original names before filePaths
     * is overwritten with the resolved network paths; swapping the two steps would resolve paths
     * that are already resolved.
     */
    public void sendNetworkEvents(int fragment, List<String> filePaths, long maxTimestamp,
                                  final String accessToken) throws IOException {

        final EventCollector<NetworkEvent> networkEventSupplements = new EventCollector<>();
        final List<String> supplementPaths = resolvePaths(EventKind.NetworkEventsSupplements, fragment, filePaths);
        networkSupplements.collect(supplementPaths, maxTimestamp, networkEventSupplements);

        filePaths = resolvePaths(EventKind.NetworkEvents, fragment, filePaths);
        networkEvents.send(filePaths, maxTimestamp, accessToken, networkEventSupplements.getEvents());
    }

    public void log(final String message) {
        logAtLevel(message, null);
    }

    /**
     * A null level falls back to the log writer's default level; the message is wrapped in a new
     * LogEvent and written as non-unique.
     */
    public void logAtLevel(final String message, final JalvibexLogLevel level) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            final JalvibexLogLevel logLevel = level == null ? logs.defaultLevel() : level;
            logs.write(new LogEvent()
                    .withLevel(logLevel.getIntValue())
                    .withMessage(message), false);
        }
    }

    /**
     * The whole batch is skipped unless disk memory is normal.
     */
    public void addLogs(List<LogEvent> newLogs) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            logs.addAll(newLogs);
        }
    }

    /**
     * Written at any disk level except Critical. Fragment-scoped entries go to the per-fragment
     * log, and every other scope goes to the general log that spans fragments.
     */
    public void addInternalLog(final InternalLogEvent event) {
        if (JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Critical) {
            if (event.scope == Scope.Fragment) {
                internalLogs.write(event, false);

            } else {
                generalInternalLogs.write(event, false);
            }
        }
    }

    /**
     * Resolves the names to log paths in the given fragment and sends those files with the access
     * token.
     */
    public void sendLogs(int fragment, List<String> filePaths, long maxTimestamp, final String accessToken) throws IOException {
        filePaths = resolvePaths(EventKind.Logs, fragment, filePaths);
        this.logs.send(filePaths, maxTimestamp, accessToken);
    }

    /**
     * Merges the fragment's internal logs, read up to maxTimestamp, with the general internal
     * logs, and renders the result as one JSON object.
     */
    public String getInternalLogJson(int fragment, List<String> filePaths, long maxTimestamp) throws IOException {
        String result;

        try {
            filePaths = resolvePaths(EventKind.InternalLogs, fragment, filePaths);
            final InternalLogFile logFile = internalLogs.read(filePaths, maxTimestamp);

            // The general log is read from the files the fragment store lists, not from filePaths,
            // with 0 passed as its limit.
            filePaths = toPaths(JalvibexCore.getInstance().getFragmentStore().getFragmentFiles(true));
            final InternalLogFile generalInternalLogFile = generalInternalLogs.read(filePaths, 0);
            // General entries are appended after the fragment's own entries and are not sorted by
            // time.
            logFile.logs.addAll(generalInternalLogFile.logs);

            result = JsonUtils.toJsonString(logFile.toJsonObject());

        } catch (Exception e) {
            InternalLogEvent logEvent = Logger.logErrorEvent(tag, "Failed to get internal log for sending", e, Scope.Generation);

            // Logger.logErrorEvent may return null; the empty event keeps the fallback file at
            // exactly one entry.
            if (logEvent == null) {
                logEvent = new InternalLogEvent();
            }

            InternalLogFile logFile = new InternalLogFile();
            // Version 1 matches what InternalLogWriter.read sets for normal results.
            logFile.version = 1;
            logFile.logs = new ArrayList<>();
            logFile.logs.add(logEvent);

            result = JsonUtils.toJsonString(logFile.toJsonObject());
        }

        return result;
    }

    /**
     * Written unless disk memory is Critical. unique is passed on to the writer, unlike the user
     * variant, which writes non-unique.
     */
    public void addSystemGeneralEvent(final GeneralEvent event, final boolean unique) {
        if (JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Critical) {
            systemGeneralEvents.write(event, unique);
        }
    }

    /**
     * Like the other send methods, this resolves file names to this kind's paths in the given
     * fragment before sending.
     */
    public void sendSystemGeneralEvents(int fragment, List<String> filePaths, long maxTimestamp, final String accessToken) throws IOException {
        filePaths = resolvePaths(EventKind.SystemGeneralEvents, fragment, filePaths);
        systemGeneralEvents.send(filePaths, maxTimestamp, accessToken);
    }

    public void sendUserGeneralEvents(int fragment, List<String> filePaths, long maxTimestamp, final String accessToken) throws IOException {
        filePaths = resolvePaths(EventKind.UserGeneralEvents, fragment, filePaths);
        userGeneralEvents.send(filePaths, maxTimestamp, accessToken);
    }

    public void addUserGeneralEvent(final GeneralEvent event) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            userGeneralEvents.write(event, false);
        }
    }

    /**
     * Returns false without storing anything when disk memory is not normal; otherwise returns the
     * buffer's own result.
     */
    public boolean addUserTrace(final String traceId, final TraceEvent traceEvent) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return false;
        }

        return userTraces.add(traceId, traceEvent);
    }

    public void sendUserTraces(int fragment, List<String> filePaths, long maxTimestamp, final String accessToken) throws IOException {
        filePaths = resolvePaths(EventKind.UserTraces, fragment, filePaths);
        userTraces.send(filePaths, maxTimestamp, accessToken);
    }

    /**
     * Reads from the system trace buffer only; user traces have no getter here.
     */
    public Object getSystemTrace(final String traceId) {
        return systemTraces.get(traceId);
    }

    /**
     * At Critical, every trace except disk_memory_level is handed to systemTraces.store instead of
     * add and reported as false. disk_memory_level always takes the add path, so the level change
     * itself is still recorded.
     */
    public boolean updateSystemTrace(final String traceId, final TraceEvent traceEvent) {
        boolean result;

        if (!"disk_memory_level".equals(traceId) && JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            systemTraces.store(traceId, traceEvent);
            result = false;

        } else {
            result = systemTraces.add(traceId, traceEvent);
        }

        return result;
    }

    public void sendSystemTraces(int fragment, List<String> filePaths, long maxTimestamp,
                                 final String accessToken) throws IOException {

        filePaths = resolvePaths(EventKind.SystemTraces, fragment, filePaths);
        systemTraces.send(filePaths, maxTimestamp, accessToken);
    }

    public void addTraceSource(final TraceSource traceSource) {
        systemTraces.add(traceSource);
    }

    /**
     * Sets the cap on every writer in the map, which leaves generalInternalLogs without it.
     */
    public void setMaxTimestamp(final long maxTimestamp) {
        for (final FileStorage writer : writersByKind.values()) {
            writer.setMaxTimestamp(maxTimestamp);
        }
    }

    /**
     * Starts every mapped writer on the path its kind gives filePath in the current fragment,
     * always passing true to reset the max timestamp.
     */
    public void saveAll(final String filePath, final long timestamp, final boolean fromBeginning) {
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        for (final Map.Entry<EventKind, FileStorage> entry : writersByKind.entrySet()) {

            final String resolvedFilePath = EventKind.resolveFile(entry.getKey(), fragmentStore, fragmentStore.currentFragment(), filePath);
            entry.getValue().start(resolvedFilePath, timestamp, fromBeginning, true);
        }
    }

    /**
     * Opens the general internal log on the fragment-store path for filePath, with timestamp 0 and
     * truncation passed as true; whether the max timestamp resets is left to the caller.
     */
    public void openInternalLog(final String filePath, final boolean resetMaxTimestamp) {
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        generalInternalLogs.start(fragmentStore.fragmentPath(filePath), 0, true, resetMaxTimestamp);
    }

    public void finishAll() {
        for (final FileStorage writer : writersByKind.values()) {
            writer.finish();
        }
    }

    public void addTouchEvent(final TouchEvent event) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            touchEvents.write(event, false);
        }
    }

    /**
     * Skipped frames for the same fragment and names are read up to the same maxTimestamp and
     * handed to send with the touch event paths. Their paths are resolved inline from the original
     * names before filePaths is reassigned.
     */
    public void sendTouchEvents(final int fragment, List<String> filePaths, final long maxTimestamp, final String accessToken) throws IOException {
        final List<SkipFrameEvent> skippedFrameList = skippedFrames.read(resolvePaths(EventKind.SkippedFrames, fragment, filePaths), maxTimestamp);
        filePaths = resolvePaths(EventKind.TouchEvents, fragment, filePaths);

        touchEvents.send(filePaths, maxTimestamp, accessToken, skippedFrameList);
    }

    /**
     * Trace providers, like trace sources, register with the system trace buffer.
     */
    public void addTraceProvider(final TraceProvider traceProvider) {
        systemTraces.add(traceProvider);
    }

    public void addSkippedFrame(final SkipFrameEvent frameEvent) {
        final int diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
        if (DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            skippedFrames.write(frameEvent, false);
        }
    }

    /**
     * Keeps the array order; files must be non-null because its length is read first.
     */
    private List<String> toPaths(final File[] files) {
        final List<String> filePaths = new ArrayList<>(files.length);
        for (File f : files) {
            filePaths.add(f.getPath());
        }

        return filePaths;
    }

    /**
     * Returns a new list of the same size, with each name resolved for this kind and fragment;
     * source is left untouched and must not be null.
     */
    private List<String> resolvePaths(final EventKind eventKind, final int fragment, final List<String> source) {
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        final List<String> filePaths = new ArrayList<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            filePaths.add(EventKind.resolveFile(eventKind, fragmentStore, fragment, source.get(i)));
        }

        return filePaths;
    }

    /**
     * Registers ten built-in system traces: three of string type (view, network, app_state) and
     * seven numeric ones.
     */
    private void addDefaultTraces() {
        systemTraces.add(new Trace().withType(Trace.Type.String.toString()).withName("view"));
        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("cpu"));
        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("app_cpu"));

        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("ram_mem_system_free"));
        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("disk_mem_free"));
        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_total"));
        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_free"));

        systemTraces.add(new Trace().withType(Trace.Type.String.toString()).withName("network"));
        systemTraces.add(new Trace().withType(Trace.Type.String.toString()).withName("app_state"));

        systemTraces.add(new Trace().withType(Trace.Type.Number.toString()).withName("orientation"));
    }
}
