/*
 * Fetches two resources one after the other from a pair of parameters and delivers a pair of
 * results in the same order as the parameters. The second parameter component is fetched first
 * through one, then the first component through two. The final pair is built only once both
 * succeed, and the first error from either stage ends the request.
 */
package net.talnerix.resourcecore;

public class SerialResources<ResultType2, ParameterType2, ResultType1, ParameterType1> implements
        ResourceSource<Pair<ResultType2, ResultType1>, Pair<ParameterType2, ParameterType1>> {
    private final ResourceSource<ResultType1, ParameterType1> one;
    private final ResourceSource<ResultType2, ParameterType2> two;

    /**
     * Arguments are stored with two first, matching the pair order rather than the fetch order.
     */
    private SerialResources(ResourceSource<ResultType2, ParameterType2> two,
                            ResourceSource<ResultType1, ParameterType1> one) {
        this.one = one;
        this.two = two;
    }

    public static
    <ResultType2, ParameterType2, ResultType1, ParameterType1>
    ResourceSource<Pair<ResultType2, ResultType1>, Pair<ParameterType2, ParameterType1>>
    of(
            ResourceSource<ResultType2, ParameterType2> two,
            ResourceSource<ResultType1, ParameterType1> one) {
        return new SerialResources<>(two, one);
    }

    @Override
    public void getResource(final Pair<ParameterType2, ParameterType1> parameter,
                            final RequestData requestData,
                            final Receiver<Pair<ResultType2, ResultType1>> receiver) {

        one.getResource(parameter.getSecond(), requestData, new Receiver<ResultType1>() {
            @Override
            public void error(ReceiverException exception) {
                receiver.error(exception);
            }

            @Override
            public void receive(final ResultType1 result1) {

                // Started only from inside the first stage's success callback, so two never runs
                // if one fails.
                two.getResource(parameter.getFirst(), requestData,
                        new Receiver<ResultType2>() {
                            @Override
                            public void error(ReceiverException exception) {
                                receiver.error(exception);
                            }

                            @Override
                            public void receive(ResultType2 result2) {
                                // Example: the parameter (p2, p1) yields (two's result for p2,
                                // one's result for p1).
                                receiver.receive(Pair.of(result2, result1));
                            }
                        });
            }
        });
    }
}
