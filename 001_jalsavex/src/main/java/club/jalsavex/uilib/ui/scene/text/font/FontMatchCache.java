/*
 * Caches two lookups for font matching in separate least-recently-used maps: candidate source
 * lists per request, and the single source matched for a text run. Both maps use access order, so
 * a get moves the entry to the most recent end and the iterator's first key is the next to evict.
 * Each map has its own entry limit and unit budget, with cost taken from the key's source count
 * plus the result size or text length. Keys compare source lists by identity, not by equals.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeDirection;

import java.util.LinkedHashMap;
import java.util.List;

/** 显式LRU：在命中路径提升MRU，并同时维护条目数与代价双预算。 */
final class FontMatchCache {
    /**
     * Per-map caps: entries 0 disables caching, and units bounds the summed cost of one map.
     */
    private final int entries;
    private final int units;
    private int resolvedUnits;
    private int matchedUnits;
    private final LinkedHashMap<CandidatesKey, List<FontSource>> resolved =
            new LinkedHashMap<>(16, 0.75F, true);
    private final LinkedHashMap<MatchKey, FontSource> matched =
            new LinkedHashMap<>(16, 0.75F, true);

    FontMatchCache(int entries, int units) {
        this.entries = entries;
        this.units = units;
    }

    List<FontSource> resolved(CandidatesKey key) {
        return resolved.get(key);
    }

    FontSource matched(MatchKey key) {
        return matched.get(key);
    }

    void remember(CandidatesKey key, List<FontSource> value) {
        long cost = (long) key.sources.size() + value.size();
        if (entries == 0 || cost > units) return;
        // units - cost is non-negative after the check above, so this avoids overflowing used +
        // cost; with units 10, 7 used and cost 4, 7 > 6 forces an eviction.
        while (resolved.size() >= entries || resolvedUnits > units - cost) {
            CandidatesKey eldest = resolved.keySet().iterator().next();
            resolvedUnits -= eldest.sources.size() + resolved.remove(eldest).size();
        }
        resolved.put(key, value);
        // The cast is exact because cost was checked to be at most units.
        resolvedUnits += (int) cost;
    }

    void remember(MatchKey key, FontSource value) {
        long cost = (long) key.sources.size() + key.text.length();
        if (entries == 0 || cost > units) return;
        FontSource previous = matched.remove(key);
        // An equal key has the same source count and text length, so the old entry's cost equals
        // this cost.
        if (previous != null) matchedUnits -= (int) cost;
        while (matched.size() >= entries || matchedUnits > units - cost) {
            MatchKey eldest = matched.keySet().iterator().next();
            matchedUnits -= eldest.sources.size() + eldest.text.length();
            matched.remove(eldest);
        }
        matched.put(key, value);
        matchedUnits += (int) cost;
    }

    void clear() {
        resolved.clear();
        matched.clear();
        resolvedUnits = 0;
        matchedUnits = 0;
    }

    private static int sourceHash(List<FontSource> sources) {
        int result = 1;
        for (FontSource source : sources)
            result = 31 * result + System.identityHashCode(source);
        return result;
    }

    private static boolean sameSources(List<FontSource> left, List<FontSource> right) {
        if (left == right) return true;
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) if (left.get(i) != right.get(i)) return false;
        return true;
    }

    static final class CandidatesKey {
        final List<FontSource> sources;
        final FontStyle request;
        final boolean variations;
        private final int hash;

        CandidatesKey(List<FontSource> sources, FontStyle request, boolean variations) {
            this.sources = sources;
            this.request = request;
            this.variations = variations;
            // The hash is computed once, so the sources list and request must not change while the
            // key is cached.
            int result = 31 * sourceHash(sources) + request.hashCode();
            hash = 31 * result + Boolean.hashCode(variations);
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof CandidatesKey)) return false;
            CandidatesKey key = (CandidatesKey) object;
            return variations == key.variations && request.equals(key.request)
                    && sameSources(sources, key.sources);
        }
    }

    static final class MatchKey {
        final List<FontSource> sources;
        final FontStyle request;
        final float em;
        final int script;
        final boolean emoji;
        final ShapeDirection direction;
        final String language;
        final String text;
        private final int hash;

        MatchKey(List<FontSource> sources, FontStyle request, float em, int script, boolean emoji,
                ShapeDirection direction, String language, String text) {
            this.sources = sources;
            this.request = request;
            this.em = em;
            this.script = script;
            this.emoji = emoji;
            this.direction = direction;
            this.language = language;
            this.text = text;
            // request, direction, language and text must be non-null, since their hashCode is
            // called here.
            int result = 31 * sourceHash(sources) + request.hashCode();
            result = 31 * result + Float.floatToIntBits(em);
            result = 31 * result + script;
            result = 31 * result + Boolean.hashCode(emoji);
            result = 31 * result + direction.hashCode();
            result = 31 * result + language.hashCode();
            hash = 31 * result + text.hashCode();
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof MatchKey)) return false;
            MatchKey key = (MatchKey) object;
            return em == key.em && script == key.script && emoji == key.emoji
                    && direction == key.direction
                    && request.equals(key.request) && language.equals(key.language)
                    && text.equals(key.text) && sameSources(sources, key.sources);
        }
    }
}
