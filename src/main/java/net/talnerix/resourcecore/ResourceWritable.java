/*
 * Resource source that also accepts stored values and reports the outcome of each put through a
 * receiver.
 */
package net.talnerix.resourcecore;

public interface ResourceWritable<ResultType, ParameterType>
        extends ResourceSource<ResultType, ParameterType> {
    void put(ParameterType keyObject, RequestData requestData, ResultType data,
             Receiver<Void> receiver);
}
