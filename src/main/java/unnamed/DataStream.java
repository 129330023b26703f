package unnamed;

import kotlinx.coroutines.flow.Flow;

/** A flow of snapshots of a store's data. */
public interface DataStream extends Flow<Object> {
}
