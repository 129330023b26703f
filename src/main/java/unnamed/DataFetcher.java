/*
 * Declares reading a DataStream and fetching with an event and callback.
 */
package unnamed;

public interface DataFetcher {

    DataStream getData();

    Object fetch(BooleanAction event, ResumeCallback callback);
}
