/*
 * Wraps a source and re-issues the same request when it fails with an error that the
 * ShouldRetryHandler accepts, up to a fixed number of extra attempts. Otherwise the first result,
 * or the final error, is passed to the caller.
 */
package net.talnerix.resourcecore;

public class RetrySource<ResultType, ParameterType>
        implements ResourceSource<ResultType, ParameterType> {
    private ResourceSource<ResultType, ParameterType> source;
    private ShouldRetryHandler handler;
    private int retries;

    public RetrySource(ResourceSource<ResultType, ParameterType> source,
                       ShouldRetryHandler handler,
                       int retries) {
        this.source = source;
        this.handler = handler;
        this.retries = retries;
    }

    @Override
    public void getResource(final ParameterType parameter, final RequestData requestData,
                            final Receiver<ResultType> receiver) {
        getResource(parameter, requestData, receiver, retries);
    }

    /**
     * remaining counts the retries still allowed, so retries=2 allows up to 3 calls to the source
     * in total. Each retry starts from inside the previous attempt's error callback.
     */
    void getResource(final ParameterType parameter, final RequestData requestData,
                     final Receiver<ResultType> receiver, final int remaining) {
        source.getResource(parameter, requestData, new Receiver<ResultType>() {
            @Override
            public void error(ReceiverException exception) {
                // The handler is asked first, so it sees every error even when no retries remain.
                if (handler.shouldRetry(exception) && (remaining > 0)) {
                    getResource(parameter, requestData, receiver, remaining - 1);
                } else {
                    receiver.error(exception);
                }
            }

            @Override
            public void receive(ResultType result) {
                receiver.receive(result);
            }
        });
    }

    public interface ShouldRetryHandler {
        boolean shouldRetry(ReceiverException exception);
    }
}
