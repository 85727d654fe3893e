/*
 * Holds one font's bytes and parses its metadata; the bytes come from an array or a file at once,
 * or from a classpath resource on first use. Child sources for collection faces, variable-axis
 * instances and families point at a byteOwner, so snapshot, isLoaded and contentFingerprint all
 * delegate up to one shared byte array. resolve turns a requested FontStyle into an ordered list
 * of candidates: it sets axis values on variable members and sorts by posture rank, then weight
 * rank. isPrepared is true only after the bytes and metadata, and those of every family member,
 * have been loaded, which prepare does in one call.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontFace;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 字体源；它的 {@link #id} 供缓存键使用。
 *
 * <p>{@link #snapshot} 是所有度量共用的字节快照：
 * {@link #contentFingerprint} 与之同源，不会再读取资源，因此内容指纹与实际度量
 * 对应同一份字节。
 */
public final class FontSource {

    public final String id;
    public final String origin;
    /**
     * Lowercase SHA-256 hex of the bytes for array/file sources, the "classpath:" origin for lazy
     * ones; derived sources copy the owner's value.
     */
    public final String fingerprint;
    public final long revision;
    /**
     * Face within a font collection; always 0 for classpath sources and set per face by
     * collectionFaces.
     */
    public final long faceIndex;
    public final boolean color;

    /** 延迟读取的字节快照；一经读取便永不再变，跨线程只读。 */
    private volatile byte[] bytes;
    /** 延迟读取失败的错误（只记录一次）。 */
    private volatile IOException loadFailure;
    /** 延迟读取的内容指纹（与 {@link #bytes} 同步一次填充）。 */
    private volatile String contentHash;

    private final ClassLoader loader;
    private final String resourcePath;
    private final Set<String> scripts;
    /**
     * Set only by the derived constructors; when non-null, this object's bytes stay null and every
     * byte read goes to the owner.
     */
    private FontSource byteOwner;
    /**
     * Set only by family; when non-null, prepare, isPrepared and resolve work over the members and
     * not over this source alone.
     */
    private List<FontSource> members;
    /**
     * Filled without a lock, so two threads making the first call may both inspect the bytes.
     */
    private volatile FontMetadata metadata;
    private Map<String, Float> axes = Collections.emptyMap();
    private FontStyle actualStyle;
    /**
     * Axis-value instances keyed by their axis map, in insertion order, capped at 128 entries by
     * instance.
     */
    private final Map<Map<String, Float>, FontSource> instances = new LinkedHashMap<>();

    public FontSource(String id, long revision, String origin, byte[] bytes,
                      long faceIndex, boolean color, Set<String> scripts) {
        this.id = validId(id);
        this.origin = Objects.requireNonNull(origin, "origin");
        this.revision = revision;
        this.faceIndex = faceIndex;
        this.color = color;
        // The array is cloned, so later changes to the caller's array cannot change the snapshot
        // or its hash.
        this.bytes = Objects.requireNonNull(bytes, "bytes").clone();
        if (bytes.length == 0 || faceIndex < 0) throw new IllegalArgumentException("无效字体资源");
        this.scripts = scripts(scripts);
        this.loader = null;
        this.resourcePath = null;
        this.fingerprint = hash(this.bytes);
        // For eager sources the content hash and fingerprint are the same digest of the same
        // bytes.
        this.contentHash = this.fingerprint;
    }

    /** 延迟读取 classpath 字体：fingerprint 用 origin，内容哈希在读取快照时填充。 */
    private FontSource(String id, long revision, ClassLoader loader, String path,
                       boolean color, Set<String> scripts) {
        this.id = validId(id);
        this.revision = revision;
        this.faceIndex = 0;
        this.color = color;
        this.loader = Objects.requireNonNull(loader, "loader");
        this.resourcePath = Objects.requireNonNull(path, "path");
        if (path.isEmpty()) throw new IllegalArgumentException("字体resource path为空");
        this.origin = "classpath:" + path;
        // The fingerprint depends only on the path, so two loaders serving the same path share it;
        // equals tells them apart by the loader.
        this.fingerprint = this.origin;
        this.scripts = scripts(scripts);
    }

    private static String validId(String id) {
        if (Objects.requireNonNull(id, "id").isEmpty()) {
            throw new IllegalArgumentException("字体id为空");
        }
        return id;
    }

    private static Set<String> scripts(Set<String> scripts) {
        // Copies the set, rejects null entries and keeps the caller's order.
        LinkedHashSet<String> copy = new LinkedHashSet<>(Objects.requireNonNull(scripts, "scripts"));
        for (String script : copy) Objects.requireNonNull(script, "script");
        return Collections.unmodifiableSet(copy);
    }

    public static FontSource file(String id, long revision, Path path, long faceIndex,
                                  boolean color, Set<String> scripts) throws IOException {
        // Reads the whole file now; the origin is the absolute path, and an I/O error reaches the
        // caller as IOException.
        return new FontSource(id, revision, path.toAbsolutePath().toString(),
                Files.readAllBytes(path), faceIndex, color, scripts);
    }

    /** 延迟读取 uilib classpath 字体（缺失时在首次读取处显式抛错，不静默回退）。 */
    public static FontSource fromResource(String id, long revision, String path, boolean color,
                                          String... scripts) {
        // Uses this class's own loader and declares no IOException; a missing resource fails only
        // at the first snapshot.
        return new FontSource(id, revision, FontSource.class.getClassLoader(), path, color,
                new LinkedHashSet<>(Arrays.asList(scripts)));
    }

    /** 使用指定 loader 延迟读取 classpath 字体。 */
    public static FontSource resource(String id, long revision, ClassLoader loader, String path,
                                      boolean color, Set<String> scripts) throws IOException {
        return new FontSource(id, revision, loader, path, color, scripts);
    }

    /** 取字节快照：只读取一次，此后结果不变；读取失败会被记住并再次抛出。 */
    private byte[] snapshot() {
        // Derived sources never load bytes themselves, so faces and instances share one array.
        if (byteOwner != null) return byteOwner.snapshot();
        // Double-checked locking: the volatile read skips the lock once bytes are published.
        byte[] found = bytes;
        if (found != null) return found;
        synchronized (this) {
            if (bytes != null) return bytes;
            // A failure is stored, so later calls rethrow it and never retry the read.
            if (loadFailure != null) throw new IllegalStateException(
                    "字体资源载入失败: " + origin, loadFailure);
            try (java.io.InputStream in = loader.getResourceAsStream(resourcePath)) {
                if (in == null) throw new IOException("字体资源不存在: " + origin);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] block = new byte[8192];
                int n;
                while ((n = in.read(block)) != -1) out.write(block, 0, n);
                byte[] loaded = out.toByteArray();
                // An empty resource is treated as a load failure and stored like any other.
                if (loaded.length == 0) throw new IOException("字体资源为空: " + origin);
                // contentHash is written before bytes; a thread that sees bytes non-null also sees
                // the hash, which contentFingerprint depends on.
                contentHash = hash(loaded);
                bytes = loaded;          // 发布：之后无竞争读取
                return loaded;
            } catch (IOException error) {
                loadFailure = error;
                throw new IllegalStateException("字体资源载入失败: " + origin, error);
            }
        }
    }

    private static String hash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder();
            // The 32-byte digest becomes 64 lowercase hex characters; the mask keeps negative
            // bytes from sign-extending.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Derived source that keeps the owner's id.
     */
    private FontSource(FontSource owner, long faceIndex, Map<String, Float> axes, FontStyle actual) {
        this(owner, faceIndex, axes, actual, owner.id);
    }

    private FontSource(FontSource owner, long faceIndex, Map<String, Float> axes,
                       FontStyle actual, String id) {
        this.id = validId(id);
        this.origin = owner.origin;
        this.revision = owner.revision;
        this.fingerprint = owner.fingerprint;
        this.color = owner.color;
        this.loader = owner.loader;
        this.resourcePath = owner.resourcePath;
        this.scripts = owner.scripts;
        this.faceIndex = faceIndex;
        this.byteOwner = owner;
        // Parsed metadata is reused only for the same face; a different index is inspected later
        // from the shared bytes.
        if (faceIndex == owner.faceIndex) metadata = owner.metadata;
        this.axes = Collections.unmodifiableMap(new LinkedHashMap<>(axes));
        this.actualStyle = actual;
    }

    /** 急切读取字节并解析元数据，字族成员一并准备。 */
    public FontSource prepare() {
        // Loads the bytes first, so metadata parses the same snapshot; members are then prepared
        // one by one.
        snapshot();
        metadata();
        if (members != null)
            for (FontSource member : members) member.prepare();
        return this;
    }

    public boolean isPrepared() {
        if (!isLoaded() || metadata == null) return false;
        if (members != null)
            for (FontSource member : members)
                if (!member.isPrepared()) return false;
        return true;
    }

    public FontMetadata metadata() {
        FontMetadata m = metadata;
        if (m == null) {
            // Parses the face at faceIndex from a buffer over the shared snapshot, loading the
            // bytes first if needed.
            m = FontMetadata.inspect(java.nio.ByteBuffer.wrap(snapshot()), faceIndex);
            metadata = m;
        }
        return m;
    }

    /**
     * Instances and families report the style they were built with; plain sources report the
     * parsed style.
     */
    public FontStyle actualStyle() { return actualStyle == null ? metadata().style : actualStyle; }

    public Map<String, Float> axisValues() { return axes; }

    /**
     * Every member must have the same parsed family name, so each member's metadata is loaded
     * here. The result shares the first member's bytes, face, axes and style under the new id and
     * holds a copy of the member list.
     */
    public static FontSource family(String id, List<FontSource> members) {
        if (members.isEmpty()) throw new IllegalArgumentException("字族没有成员");
        FontSource first = members.get(0);
        String family = first.metadata().family;
        for (FontSource member : members)
            if (!family.equals(member.metadata().family))
                throw new IllegalArgumentException("字族成员不一致");
        FontSource result = new FontSource(first, first.faceIndex, first.axes,
                first.actualStyle(), id);
        result.members = Collections.unmodifiableList(new ArrayList<>(members));
        return result;
    }

    public List<FontSource> collectionFaces() {
        List<FontSource> result = new ArrayList<>();
        // Makes a new child per face, each with no axes, on every call; nothing is cached.
        int n = FontMetadata.faceCount(java.nio.ByteBuffer.wrap(snapshot()));
        for (int i = 0; i < n; i++)
            result.add(new FontSource(this, i, Collections.emptyMap(), null));
        return result;
    }

    /**
     * Synchronized because the instance cache is shared across threads. The key stored is
     * found.axes, an unmodifiable copy of values. Inserting a 129th entry removes the oldest, so
     * the cache never holds more than 128.
     */
    private synchronized FontSource instance(Map<String, Float> values, FontStyle actual) {
        FontSource found = instances.get(values);
        if (found == null) {
            found = new FontSource(this, faceIndex, values, actual);
            instances.put(found.axes, found);
            if (instances.size() > 128) instances.remove(instances.keySet().iterator().next());
        }
        return found;
    }

    public List<FontSource> resolve(FontStyle request, boolean variableSupported) {
        List<FontSource> ordered = new ArrayList<>();
        // A source that is not a family is treated as a family of one.
        for (FontSource member : members == null ? Collections.singletonList(this) : members) {
            FontMetadata m = member.metadata();
            Map<String, Float> values = new LinkedHashMap<>();
            FontStyle actual = m.style;
            // Static fonts, or callers that cannot apply variations, get the member unchanged with
            // its parsed style.
            if (!variableSupported || m.axes.isEmpty()) {
                ordered.add(member);
                continue;
            }
            // Every axis starts at its default, so axes not handled below stay at their defaults.
            for (Map.Entry<String, FontMetadata.Axis> axis : m.axes.entrySet())
                values.put(axis.getKey(), axis.getValue().def);
            int weight = actual.weight;
            FontStyle.Posture posture = actual.posture;
            if (m.axes.containsKey("wght")) {
                // The clamped value becomes both the axis setting and the reported weight,
                // rounded: a value of 612.4 gives weight 612.
                float value = m.axes.get("wght").clamp(request.weight);
                values.put("wght", value);
                weight = Math.round(value);
            }
            if (m.axes.containsKey("ital")) {
                // ITALIC requests aim for 1 and others for 0; the posture is ITALIC only if the
                // clamped value reaches 1, so 0.5 gives NORMAL.
                float value = m.axes.get("ital").clamp(request.posture == FontStyle.Posture.ITALIC ? 1 : 0);
                values.put("ital", value);
                posture = value >= 1 ? FontStyle.Posture.ITALIC : FontStyle.Posture.NORMAL;
            }
            if (m.axes.containsKey("slnt")) {
                // Because && binds tighter than ||, this is true for an OBLIQUE request, or for an
                // ITALIC request that the ital axis did not meet.
                boolean slanted = request.posture == FontStyle.Posture.OBLIQUE
                        || request.posture == FontStyle.Posture.ITALIC
                        && posture != FontStyle.Posture.ITALIC;
                // Slanted requests aim for -14; a member already italic via ital keeps the slnt
                // default; all other cases aim for 0.
                float value = m.axes.get("slnt").clamp(slanted ? -14
                        : posture == FontStyle.Posture.ITALIC ? m.axes.get("slnt").def : 0);
                values.put("slnt", value);
                // 已由 ital 轴得到 ITALIC 时保持不变；否则非零 slnt 视为 OBLIQUE。
                if (value != 0 && posture != FontStyle.Posture.ITALIC) posture = FontStyle.Posture.OBLIQUE;
            }
            actual = new FontStyle(weight, posture);
            // Cached instances mean repeated resolves with the same axis values return the same
            // object.
            ordered.add(member.instance(values, actual));
        }
        // Lower rank sorts first, posture before weight; Collections.sort is stable, so tied
        // candidates keep member order.
        Collections.sort(ordered, (left, right) -> {
            int p = Integer.compare(request.postureRank(left.actualStyle().posture),
                    request.postureRank(right.actualStyle().posture));
            return p != 0 ? p : Integer.compare(request.weightRank(left.actualStyle().weight),
                    request.weightRank(right.actualStyle().weight));
        });
        return ordered;
    }

    public Set<String> supportedScripts() { return scripts; }

    public boolean supportsScript(String script) { return scripts.contains(script); }

    /**
     * For derived sources this reports the owner's load state.
     */
    public boolean isLoaded() { return byteOwner != null ? byteOwner.isLoaded() : bytes != null; }

    /**
     * Forces the bytes to load, and throws if loading fails.
     */
    public int byteSize() { return snapshot().length; }

    /** 基于与度量相同的字节快照计算，而不是再读资源。 */
    public String contentFingerprint() {
        // Derived sources report the owner's hash, which snapshot fills in before it returns.
        if (byteOwner != null) return byteOwner.contentFingerprint();
        snapshot();
        return contentHash;
    }

    /** 在给定会话内打开此字体源的 face。 */
    public FontFace openFace(FontSession service, float emSize) {
        // The read-only buffer stops the session from writing into the shared snapshot; the face
        // index and axis values choose the face and its variation.
        return service.openFace(
                java.nio.ByteBuffer.wrap(snapshot()).asReadOnlyBuffer(),
                faceIndex, emSize, axes);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FontSource)) return false;
        FontSource s = (FontSource) other;
        // The loader is compared by identity; the byte contents and actualStyle are not compared,
        // and members count only for family sources.
        return id.equals(s.id) && revision == s.revision && faceIndex == s.faceIndex
                && color == s.color && fingerprint.equals(s.fingerprint) && loader == s.loader
                && scripts.equals(s.scripts) && axes.equals(s.axes)
                && Objects.equals(members, s.members);
    }

    @Override
    public int hashCode() {
        // equals 依赖 loader（classpath origin 相同但来源不同 → 不相等），hash 必须同样，
        // 才能守住 equals/hashCode 契约。
        int result = 31 + id.hashCode();
        result = 31 * result + Long.hashCode(revision);
        result = 31 * result + Long.hashCode(faceIndex);
        result = 31 * result + fingerprint.hashCode();
        result = 31 * result + Boolean.hashCode(color);
        result = 31 * result + scripts.hashCode();
        result = 31 * result + Objects.hashCode(loader);
        result = 31 * result + axes.hashCode();
        return 31 * result + Objects.hashCode(members);
    }

    @Override
    public String toString() {
        // Shows only the id, revision, face and axes; the origin and members are not included.
        return id + "@" + revision + ":" + faceIndex + " axes=" + axes;
    }
}
