/*
 * Holds a process-wide switch between an identity code-point mapping and a fixed remap of
 * private-use code points, driven by one boolean config entry. initialize must run first and binds
 * the calling thread as owner. reload runs only on that thread; it rereads the file, or writes
 * defaults when the file is absent. snapshot may be called from any thread and returns the
 * operator chosen by the latest load.
 */
package club.jalsavex.uilib.compat.mc1710.gtnh;

import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/**
 * GT:New Horizons私用字符映射的owner线程配置与快照访问点。
 */
public final class GtnhCharacterMapping {
    /**
     * The boolean defaults to true, so mapping is on unless the file turns it off.
     */
    private static final ConfigKey<Boolean> ENABLED =
            new ConfigKey<>("gtnh.mapPrivateCharacters", ConfigCodecs.BOOLEAN, true)
                    .withComment("将GTNH私用符号显示为登记Unicode字符或已选相似符号；修改后F3T或重启生效。");
    private static final ConfigSchema SCHEMA = ConfigSchema.of(ENABLED);
    private static final IntUnaryOperator OFF = cp -> cp;
    private static final IntUnaryOperator ON = GtnhCharacterMapping::mapped;
    /**
     * volatile lets other threads see the newest operator without locking. It starts as ON, so
     * snapshot before initialize already maps code points.
     */
    private static volatile IntUnaryOperator current = ON;
    /**
     * A non-null owner marks initialization as done. A second initialize is rejected, even from
     * the same thread.
     */
    private static Thread owner;
    private static Path path;

    private GtnhCharacterMapping() {
    }

    /**
     * 初始化并绑定配置owner线程。
     */
    public static void initialize(Path file) throws IOException {
        if (owner != null) throw new IllegalStateException("兼容配置重复初始化");
        owner = Thread.currentThread();
        path = Objects.requireNonNull(file, "file");
        reload();
    }

    /**
     * 热重载或初始化私用字符映射配置。
     */
    public static void reload() throws IOException {
        // Before initialize, owner is null, so a call from any thread fails here instead of using
        // a null path.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("兼容配置仅限owner线程加载");
        }
        ConfigDocument document;
        if (Files.exists(path)) {
            document = ConfigDocument.read(SCHEMA, path);
        } else {
            document = ConfigDocument.defaults(SCHEMA);
            // A missing file is created from the schema defaults, so the default true takes effect
            // and the file then exists for editing.
            document.write(path);
        }
        // The operator is replaced in a single volatile write. Callers still holding an older
        // snapshot keep its behaviour.
        current = document.get(ENABLED) ? ON : OFF;
    }

    /**
     * 获取即时生效的私用字符映射快照。
     */
    public static IntUnaryOperator snapshot() {
        return current;
    }

    /**
     * Maps code points 0xE000 through 0xE020 one-to-one to fixed replacements; for example, 0xE011
     * returns 0xB9. Any other value, including negatives, is returned unchanged.
     */
    private static int mapped(int cp) {
        switch (cp) {
            case 0xE000: return 0x1F701; case 0xE001: return 0x1F703; case 0xE002: return 0x1F702;
            case 0xE003: return 0x1F704; case 0xE004: return 0x22C0; case 0xE005: return 0x22C1;
            case 0xE006: return 0x2742; case 0xE007: return 0x26CF; case 0xE008: return 0x21F2;
            case 0xE009: return 0x21F1; case 0xE00A: return 0x26A1; case 0xE00B: return 0x2738;
            case 0xE00C: return 0x58D; case 0xE00D: return 0x2728; case 0xE00E: return 0x1F9F2;
            case 0xE00F: return 0x2205; case 0xE010: return 0x2070; case 0xE011: return 0xB9;
            case 0xE012: return 0xB2; case 0xE013: return 0xB3; case 0xE014: return 0x2074;
            case 0xE015: return 0x2075; case 0xE016: return 0x2076; case 0xE017: return 0x2077;
            case 0xE018: return 0x2078; case 0xE019: return 0x2079; case 0xE01A: return 0x2080;
            case 0xE01B: return 0x5D0; case 0xE01C: return 0x3C9; case 0xE01D: return 0x300C;
            case 0xE01E: return 0x1F70D; case 0xE01F: return 0x2A02; case 0xE020: return 0xFE56;
            default: return cp;
        }
    }
}
