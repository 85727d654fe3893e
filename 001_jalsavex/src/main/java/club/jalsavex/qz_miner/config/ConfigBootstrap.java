/*
 * Holds the process-wide configuration as one State: the YAML file, its document and the committed
 * snapshot. The State is replaced whole through a volatile field, so lock-free readers always see
 * a matching triple. bootstrap must succeed first; it loads or migrates the YAML, validates it,
 * applies it through ConfigValueBridge and publishes epoch 1. commit and reload then build a
 * validated snapshot under the class lock, give it the next epoch and swap State. Subscribed
 * listeners are notified only after the lock is released.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 配置 façade：进程内有且仅有一个规范文档与已提交权威快照。
 */
public final class ConfigBootstrap {

    public static final String YAML_FILE_NAME = "qz_miner.yaml";

    /**
     * A copy-on-write list lets notifyCommitted iterate without locking while listeners subscribe
     * or unsubscribe concurrently.
     */
    private static final CopyOnWriteArrayList<CommitListener> LISTENERS = new CopyOnWriteArrayList<CommitListener>();

    /**
     * Null until bootstrap succeeds; a single read gives yaml, document and committed values that
     * belong together.
     */
    private static volatile State state;
    /**
     * Last published epoch, starting at 0. It is read and written only while holding the class
     * lock, so it needs no volatile.
     */
    private static long commitEpoch;

    private ConfigBootstrap() {}

    public static ConfigDocument document() {
        State current = state;
        return current == null ? null : current.document;
    }

    public static File yamlFile() {
        State current = state;
        return current == null ? null : current.yaml;
    }

    public static ConfigSemanticValidator.ValidatedSnapshot currentValidatedSnapshot() {
        return currentCommittedSnapshot().snapshot;
    }

    public static CommittedSnapshot currentCommittedSnapshot() {
        return requireState().committed;
    }

    /** 配置提交回调。 */
    public interface CommitListener {
        /** 配置已成功提交时调用。 */
        void onCommitted(CommittedSnapshot committed);
    }

    /**
     * Compares by identity, so a snapshot from before any later commit or reload returns false
     * even when its values are equal.
     */
    public static boolean isCurrent(CommittedSnapshot committed) {
        State current = state;
        return current != null && committed != null && current.committed == committed;
    }

    public static synchronized ConfigDocument bootstrap(File configDir, File legacyCfg) {
        Objects.requireNonNull(configDir, "configDir");
        File yaml = new File(configDir, YAML_FILE_NAME);
        State existing = state;
        // A repeat call for the same canonical file returns the loaded document. Any other
        // location is rejected, so the process keeps exactly one config file.
        if (existing != null) {
            try {
                if (existing.yaml.getCanonicalFile().equals(yaml.getCanonicalFile())) return existing.document;
            } catch (IOException failure) {
                throw new IllegalStateException("无法解析配置路径", failure);
            }
            throw new IllegalStateException("ConfigBootstrap already initialized for " + existing.yaml);
        }
        // Computed before loading but stored only on success, so a failed bootstrap leaves
        // commitEpoch unchanged and a retry gets the same number.
        long epoch = nextEpoch();
        try {
            Files.createDirectories(configDir.toPath());
            ConfigDocument loaded = ConfigStartupMigration.load(yaml, legacyCfg);
            ConfigSemanticValidator.ValidatedSnapshot snapshot = ConfigSemanticValidator.requireValid(loaded);
            State initialized = new State(yaml, loaded, new CommittedSnapshot(epoch, snapshot));
            // Values are applied before state is published; if anything here throws, state stays
            // null and bootstrap can run again.
            ConfigValueBridge.applyAll(snapshot);
            commitEpoch = epoch;
            state = initialized;
            return loaded;
        } catch (IOException failure) {
            throw new IllegalStateException("配置启动事务失败: " + yaml, failure);
        }
    }

    /** 提交：校验、持久化、发布快照，并在锁外通知订阅者。 */
    public static CommittedSnapshot commit(Map<ConfigKey<?>, ?> updates) throws IOException {
        return commit(null, updates);
    }

    public static CommittedSnapshot commit(ConfigDocument expectedBaseline, Map<ConfigKey<?>, ?> updates) throws IOException {
        CommittedSnapshot committed;
        synchronized (ConfigBootstrap.class) {
            State previous = requireState();
            // Optimistic check by identity: a caller holding an older document is refused once
            // another commit or reload has replaced it.
            if (expectedBaseline != null && previous.document != expectedBaseline) {
                throw new IllegalStateException("配置已由其他入口提交，请重新载入后再保存草稿");
            }
            ConfigDocument candidate = previous.document.withAll(updates);
            ConfigSemanticValidator.ValidatedSnapshot snapshot = ConfigSemanticValidator.requireValid(candidate);
            long epoch = nextEpoch();
            committed = new CommittedSnapshot(epoch, snapshot);
            State replacement = new State(previous.yaml, candidate, committed);
            // The file is written before commitEpoch and state change, so an IOException here
            // leaves both untouched.
            ConfigStorage.write(previous.yaml.toPath(), candidate);
            commitEpoch = epoch;
            state = replacement;
        }
        // Runs after the lock is released, so a slow listener does not hold up other commits. A
        // newer commit may already be published by then, which isCurrent reveals.
        notifyCommitted(committed);
        return committed;
    }

    /** Reloads the canonical YAML, validates it as one snapshot, and publishes the resulting epoch. */
    public static CommittedSnapshot reload() throws IOException {
        CommittedSnapshot committed;
        synchronized (ConfigBootstrap.class) {
            State previous = requireState();
            // Uses only the current schema, without the startup migration, and does not rewrite
            // the file. If reading or validation throws, state stays as it was.
            ConfigDocument loaded = ConfigDocument.read(QzMinerConfigSchema.SCHEMA, previous.yaml.toPath());
            ConfigSemanticValidator.ValidatedSnapshot snapshot = ConfigSemanticValidator.requireValid(loaded);
            long epoch = nextEpoch();
            committed = new CommittedSnapshot(epoch, snapshot);
            State replacement = new State(previous.yaml, loaded, committed);
            commitEpoch = epoch;
            state = replacement;
        }
        notifyCommitted(committed);
        return committed;
    }

    public static CommittedSnapshot subscribe(CommitListener listener) {
        // Registration happens before reading the current snapshot, so any commit published after
        // the returned one still reaches the listener.
        requireState();
        LISTENERS.addIfAbsent(Objects.requireNonNull(listener, "listener"));
        return currentCommittedSnapshot();
    }

    public static void unsubscribe(CommitListener listener) { LISTENERS.remove(listener); }

    public static void reapplyGeneralOnServerStarting() {
        // Does nothing before bootstrap; otherwise reapplies only the general values of the
        // committed snapshot.
        State current = state;
        if (current != null) ConfigValueBridge.applyGeneralFromSnapshot(current.committed.snapshot);
    }

    private static void notifyCommitted(CommittedSnapshot committed) {
        for (CommitListener listener : LISTENERS) {
            // A RuntimeException from one listener is logged and the remaining listeners still
            // run; an Error propagates and ends the loop.
            try { listener.onCommitted(committed); }
            catch (RuntimeException failure) { MyMod.LOG.error("Config committed notification failed", failure); }
        }
    }

    private static long nextEpoch() {
        // Refuses to wrap, keeping epochs strictly increasing and positive as CommittedSnapshot
        // requires.
        if (commitEpoch == Long.MAX_VALUE) {
            throw new ConfigAuthorityInvariantError("Config commit epoch overflow");
        }
        return commitEpoch + 1L;
    }

    private static State requireState() {
        State current = state;
        if (current == null) throw new IllegalStateException("currentValidatedSnapshot is not initialized");
        return current;
    }

    /**
     * Immutable triple that is replaced, never modified, when a new document is published.
     */
    private static final class State {
        final File yaml;
        final ConfigDocument document;
        final CommittedSnapshot committed;
        State(File yaml, ConfigDocument document, CommittedSnapshot committed) { this.yaml = yaml; this.document = document; this.committed = committed; }
    }
}
