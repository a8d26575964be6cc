/*
 * Callback-based lookup that delivers the result for a parameter, or an error, to a Receiver.
 */
package net.talnerix.resourcecore;

public interface ResourceSource<ResultType, ParameterType> {
    void getResource(ParameterType parameter, RequestData requestData,
                     Receiver<ResultType> receiver);
}
