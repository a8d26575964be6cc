/*
 * Adapts a blocking get method to the callback interface. The result goes to receive, and a
 * ReceiverException thrown by get goes to error, both on the calling thread.
 */
package net.talnerix.resourcecore;

public abstract class SimpleResource<ResultType, ParameterType>
        implements ResourceSource<ResultType, ParameterType> {
    @Override
    public void getResource(ParameterType parameter, RequestData requestData,
                            Receiver<ResultType> receiver) {
        try {
            receiver.receive(get(parameter, requestData));
        } catch (ReceiverException e) {
            receiver.error(e);
        }
    }

    protected abstract ResultType get(ParameterType parameter, RequestData requestData)
            throws ReceiverException;
}
