/*
 * Merges one map into another. When source is empty, target is returned unchanged. Otherwise the
 * entries go into target itself if it is mutable, or into a mutable copy that is returned in its
 * place.
 */
package unnamed;

public final class MapMerger {
    public static ProtoMap mergeInto(Object map, Object other) {
        ProtoMap target = (ProtoMap) map;
        ProtoMap source = (ProtoMap) other;
        if (source.isEmpty()) {
            return target;
        }
        ProtoMap builder = target.isMutable ? target : target.mutableCopy();
        builder.ensureMutable();
        if (!source.isEmpty()) {
            builder.putAll(source);
        }
        return builder;
    }
}
