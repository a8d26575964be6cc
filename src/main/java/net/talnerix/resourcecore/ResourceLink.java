/*
 * Chains two sources. The first-run source maps the parameter to an interim value, which is then
 * fed to the second source, whose result goes to the caller. The factory takes the later stage
 * first, so of(two, one) runs one and then two.
 */
package net.talnerix.resourcecore;

public class ResourceLink<ResultType, Interim, ParameterType> implements
        ResourceSource<ResultType, ParameterType> {
    private final ResourceSource<Interim, ParameterType> one;
    private final ResourceSource<ResultType, Interim> two;

    private ResourceLink(ResourceSource<ResultType, Interim> two,
                         ResourceSource<Interim, ParameterType> one
    ) {
        this.one = one;
        this.two = two;
    }

    public static <ResultType, Interim, ParameterType> ResourceSource<ResultType, ParameterType>
    of(
            ResourceSource<ResultType, Interim> two,
            ResourceSource<Interim, ParameterType> one) {
        return new ResourceLink<>(two, one);
    }

    @Override
    public void getResource(final ParameterType parameter, final RequestData requestData,
                            final Receiver<ResultType> receiver) {

        one.getResource(parameter, requestData, new Receiver<Interim>() {
            @Override
            public void error(ReceiverException e) {
                receiver.error(e);
            }

            @Override
            public void receive(Interim result) {
                // The caller's receiver is handed straight to the second stage, so its result and
                // errors arrive unwrapped.
                two.getResource(result, requestData, receiver);
            }
        });
    }
}
