/*
 * Two-tier resource source: a writable first tier is consulted before a second source, and
 * anything fetched from the second source is written back into the first. The RequestData cache
 * flag decides whether the first tier is read at all, but writes happen either way. Results and
 * errors travel through chained anonymous receivers, so they reach the caller whenever the
 * underlying sources call back.
 */
package net.talnerix.resourcecore;

import java.util.logging.Logger;

public class Cache<ResultType, ParameterType> implements ResourceSource<ResultType, ParameterType>{
    private static final String TAG = Cache.class.getName();
    private static final Logger log = Logger.getLogger(TAG);
    private final ResourceWritable<ResultType, ParameterType> first;
    private final ResourceSource<ResultType, ParameterType> second;

    /**
     * Puts a WeakMap in front of the given source as the first tier.
     */
    public static <A, B> ResourceSource<A, B> jvmCache(ResourceSource<A, B> resources) {
        return of(new WeakMap<A, B>(), resources);
    }

    public static <A, B> Cache<A, B> of(ResourceWritable<A, B> first, ResourceSource<A, B> second) {
        return new Cache<>(first, second);
    }

    private Cache(ResourceWritable<ResultType, ParameterType> first,
                 ResourceSource<ResultType, ParameterType> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void getResource(final ParameterType parameter, final RequestData requestData,
                            final Receiver<ResultType> receiver) {
        if (requestData.isCache()) {
            first.getResource(parameter, requestData, new Receiver<ResultType>() {
                @Override
                public void error(ReceiverException exception) {
                    // A cancellation ends the lookup. Any other first-tier error, such as a miss,
                    // falls through to the second source.
                    if (exception instanceof CancelledException) {
                        receiver.error(exception);
                    } else {
                        // not in the cheap cache. Try the remote.
                        second.getResource(parameter, requestData, new Receiver<ResultType>() {
                            @Override
                            public void error(ReceiverException serviceException) {
                                receiver.error(serviceException);
                            }

                            @Override
                            public void receive(ResultType data) {
                                // The value is stored before the caller is told, so with a
                                // synchronous first tier it is already cached when receive runs.
                                storeInCache(parameter, requestData, data);
                                receiver.receive(data);
                            }
                        });
                    }
                }

                @Override
                public void receive(ResultType data) {
                    receiver.receive(data);
                }
            });
        } else {
            // bypass cache
            second.getResource(parameter, requestData, new Receiver<ResultType>() {
                @Override
                public void error(ReceiverException serviceException) {
                    receiver.error(serviceException);
                }

                @Override
                public void receive(ResultType data) {
                    storeInCache(parameter, requestData, data);
                    receiver.receive(data);
                }
            });
        }
    }

    /**
     * Writes a fetched value into the first tier. A failed write only prints its stack trace and
     * never reaches the caller.
     */
    private void storeInCache(ParameterType parameter, RequestData requestData,
                              ResultType data) {
        first.put(parameter, requestData, data, new Receiver<Void>() {
            @Override
            public void error(ReceiverException exception) {
                exception.printStackTrace();
            }

            @Override
            public void receive(Void data) {
                // nop
            }
        });
    }
}
