/*
 * Adapts a caller-supplied Map into a writable resource store, for example as the first tier of a
 * Cache. A key present in the map is a hit; any other key fails with NotHaveException.
 */
package net.talnerix.resourcecore;

import java.util.Map;
import java.util.logging.Logger;

public class MapStore<ResultType, ParameterType>
        implements ResourceWritable<ResultType, ParameterType> {
    private static final String TAG = MapStore.class.getName();
    private static final Logger log = Logger.getLogger(TAG);
    private final Map<ParameterType, ResultType> map;

    public MapStore(Map<ParameterType, ResultType> map) {
        this.map = map;
    }

    @Override
    public void put(ParameterType keyObject, RequestData requestData, ResultType data,
                    Receiver<Void> receiver) {
        // Stores the value synchronously and returns without calling the receiver.
        map.put(keyObject, data);
    }

    @Override
    public void getResource(final ParameterType keyObject,
                            final RequestData requestData,
                            final Receiver<ResultType> receiver) {
        // Uses containsKey rather than a null check, so a key mapped to null is delivered as a
        // null result instead of a miss.
        if (map.containsKey(keyObject)) {
            receiver.receive(map.get(keyObject));
        } else {
            receiver.error(new NotHaveException(requestData + " not in map"));
        }
    }
}
