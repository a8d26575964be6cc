/*
 * Caches results under soft references keyed by parameter, so the collector may clear them. A
 * lookup reports NotHaveException when the key is absent or its value was cleared.
 */
package net.talnerix.resourcecore;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class WeakMap<ResultType, ParameterType> implements
		ResourceWritable<ResultType, ParameterType> {
	final Map<ParameterType, SoftReference<ResultType>> map = new HashMap<ParameterType, SoftReference<ResultType>>();

	@Override
	public void getResource(ParameterType src, RequestData request,
			final Receiver<ResultType> receiver) {
		SoftReference<ResultType> weak = map.get(src);
		if (weak == null) {
			receiver.error(new NotHaveException(src
					+ " not in weak hash map"));
		} else {
			ResultType hard = weak.get();
			if (hard == null) {
				receiver.error(new NotHaveException(src
						+ " expired from weak hash map"));
			} else {
				receiver.receive(hard);
			}
		}
	}

	@Override
	public void put(ParameterType src, RequestData request, ResultType target,
			Receiver<Void> receiver) {
		// Replaces any earlier entry for the key; the receiver is never called.
		map.put(src, new SoftReference<ResultType>(target));
	}
}
