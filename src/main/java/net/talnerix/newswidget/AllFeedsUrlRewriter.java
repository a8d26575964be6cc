/*
 * Fetches a resource by trying, in order, each alternative URI the publisher gives for the
 * requested one. Each attempt goes to the wrapped source. A NotHaveException moves on to the next
 * URI while any remain, and any other error or the final miss goes to the receiver. A success is
 * delivered together with the URI that worked.
 */
package net.talnerix.newswidget;

import java.net.URI;
import java.util.Iterator;

import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.StreamAndSize;

/** Rewrites the Urls for sources that have multiple Url addresses. */
public class AllFeedsUrlRewriter implements ResourceSource<StreamSizeAndSource, URIAndPublisher> {

	private final ResourceSource<StreamAndSize, URI> filenameToFile;

	public AllFeedsUrlRewriter(ResourceSource<StreamAndSize, URI> filenameToFile) {
		this.filenameToFile = filenameToFile;
	}

	@Override
	public void getResource(final URIAndPublisher sid, final RequestData data,
			final Receiver<StreamSizeAndSource> receiver) {
		get(data, receiver, sid.getPublisher().getAlternatives(sid.getUri()).iterator());
	}

	private void get(final RequestData request, final Receiver<StreamSizeAndSource> receiver,
			final Iterator<URI> iterator) {
		// next throws NoSuchElementException if getAlternatives yields no URI at all.
		final URI rewritten = iterator.next();
		filenameToFile.getResource(rewritten, request, new Receiver<StreamAndSize>() {

			@Override
			public void error(ReceiverException e) {
				// Only a miss is retried. For example, with alternatives [a, b], a miss on a tries
				// b, and a miss on b reaches the receiver.
				if ((e instanceof NotHaveException) && iterator.hasNext()) {
					get(request, receiver, iterator);
					return;
				}
				receiver.error(e);
			}

			@Override
			public void receive(StreamAndSize value) {
				receiver.receive(new StreamSizeAndSource(value, rewritten));
			}
		});
	}
}
