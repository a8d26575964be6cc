package net.talnerix.resourcecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.talnerix.resourceplus.RunnableQueue;

import org.junit.Test;

import stubs.NewsSites;

/** The rules the resource chains rest on: caching, retries, links, queues and downloads. */
public class ResourceCoreTest {
  /** What a source answered: the value or the error. */
  private static Object answer(ResourceSource<?, ?> source, Object parameter,
      RequestData request) {
    // A one-element array lets the anonymous receiver store its answer, since it cannot assign a
    // local variable.
    Object[] answer = new Object[1];
    @SuppressWarnings("unchecked")
    ResourceSource<Object, Object> s = (ResourceSource<Object, Object>) source;
    s.getResource(parameter, request, new Receiver<Object>() {
      public void receive(Object value) {
        answer[0] = value;
      }

      public void error(ReceiverException e) {
        answer[0] = e;
      }
    });
    // Read as soon as getResource returns, so this is null unless the source answered on the
    // calling thread before returning.
    return answer[0];
  }

  /** Answers "fresh " and the parameter, counting its calls. */
  private static class Counting extends SimpleResource<String, String> {
    /**
     * Lets a test tell whether a chain reached this source, and how often.
     */
    int calls;

    protected String get(String parameter, RequestData request) {
      calls++;
      return "fresh " + parameter;
    }
  }

  /** Fails every call with the given error, counting its calls. */
  private static class Failing<R, P> implements ResourceSource<R, P> {
    final ReceiverException error;
    int calls;

    Failing(ReceiverException error) {
      this.error = error;
    }

    public void getResource(P parameter, RequestData request, Receiver<R> receiver) {
      calls++;
      receiver.error(error);
    }
  }

  @Test
  public void cacheIsBypassedWhenOffAndPassesCancellationThrough() {
    Map<String, String> map = new HashMap<>();
    map.put("a", "stored a");
    Counting upstream = new Counting();
    ResourceSource<String, String> cache = Cache.of(new MapStore<>(map), upstream);

    // The stored value answers and upstream stays at 0 calls; with caching off, upstream answers
    // and its value overwrites the store.
    assertEquals("stored a", answer(cache, "a", new RequestData()));
    assertEquals(0, upstream.calls);
    assertEquals("fresh a", answer(cache, "a", new RequestData().setCache(false)));
    assertEquals("fresh a", map.get("a"));

    Failing<String, String> cancelled = new Failing<>(new CancelledException("Cancelled"));
    ResourceWritable<String, String> first = new ResourceWritable<String, String>() {
      public void getResource(String p, RequestData r, Receiver<String> receiver) {
        cancelled.getResource(p, r, receiver);
      }

      public void put(String p, RequestData r, String data, Receiver<Void> receiver) {
      }
    };
    // The store fails with a cancellation, and upstream's count stays at 1 from the earlier call,
    // so a cancelled store lookup is not followed by an upstream request.
    assertTrue(answer(Cache.of(first, upstream), "b", new RequestData())
        instanceof CancelledException);
    assertEquals(1, upstream.calls);
  }

  @Test
  public void retrySourceRetriesOnlyWhatTheHandlerAllows() {
    RetrySource.ShouldRetryHandler onNull = e -> e instanceof NullResponseException;
    Failing<String, String> nulls = new Failing<>(new NullResponseException("Null response"));
    assertTrue(answer(new RetrySource<>(nulls, onNull, 5), "a", new RequestData())
        instanceof NullResponseException);
    // One first try plus the 5 retries the handler allows gives 6 calls.
    assertEquals(6, nulls.calls);

    Failing<String, String> missing = new Failing<>(new NotHaveException("Missing"));
    answer(new RetrySource<>(missing, onNull, 5), "a", new RequestData());
    // The handler rejects NotHaveException, so the first failure is final.
    assertEquals(1, missing.calls);
  }

  @Test
  public void linksAndSerialResourcesStopAtTheFirstError() {
    NotHaveException missing = new NotHaveException("Missing");
    Counting second = new Counting();
    // The counting source, listed first, is never called, so the chain's other source answers
    // first and its error ends the request.
    assertEquals(missing, answer(ResourceLink.of(second, new Failing<String, String>(missing)),
        "a", new RequestData()));
    assertEquals(0, second.calls);

    assertEquals(missing, answer(SerialResources.of(second, new Failing<String, String>(
        missing)), Pair.of("two", "one"), new RequestData()));
    assertEquals(0, second.calls);

    // Each source gets its own half of the pair: the first source gets "two" and the second gets
    // "one".
    Pair<?, ?> both = (Pair<?, ?>) answer(SerialResources.of(second, new Counting()),
        Pair.of("two", "one"), new RequestData());
    assertEquals("fresh two", both.getFirst());
    assertEquals("fresh one", both.getSecond());
  }

  @Test
  public void jobQueueRunsLowerNumbersFirstOddOnesNewestFirstAndCancels() throws Exception {
    RunnableQueue queue = new RunnableQueue("Test queue");
    List<String> ran = new ArrayList<>();
    CountDownLatch hold = new CountDownLatch(1);
    // The priority 0 job blocks the queue's worker until released, so every later job is queued
    // before any runs and the order comes only from the queue's rules.
    queue.add("hold", 0, () -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    Runnable cancelled = () -> ran.add("cancelled");
    for (Object[] job : new Object[][] {{"even a", 2}, {"even b", 2}, {"odd a", 3},
        {"odd b", 3}, {"one", 1}}) {
      queue.add((String) job[0], (Integer) job[1], () -> ran.add((String) job[0]));
    }
    queue.add("cancelled", 2, cancelled);
    // Removing a job still waiting succeeds, and it never appears in the run list.
    assertTrue(queue.cancel(cancelled));
    hold.countDown();
    queue.waitClose();
    // Priority 1 runs before 2 and 2 before 3; the even jobs run in the order added, while the odd
    // jobs run newest first.
    assertEquals(Arrays.asList("one", "even a", "even b", "odd b", "odd a"), ran);
  }

  private static Object download(String url, int cap) throws Exception {
    NewsSites.start();
    ResourceSource<StreamAndSize, URI> connection = ResourceLink.of(
        new UrlConnectionToStreamAndSize(cap), new FilenameToUrlConnection("Test"));
    return answer(ResourceLink.of(new StreamAndSizeToString(null), connection),
        URI.create(url), new RequestData());
  }

  @Test
  public void downloadsAreCappedAndEmptyOrMissingOnesReported() throws Exception {
    String page = "http://m.bbc.co.uk/news/uk-1001";
    assertTrue(((String) download(page, 1024)).contains("Hundreds of schools are shut today."));
    // The page is larger than 100 bytes but within 1024, so only the smaller cap fails.
    assertEquals("Cap size exceeded", ((ReceiverException) download(page, 100)).getMessage());
    // The empty feed is served with no body, which is reported as no internet, while an address
    // with no file gets a 404 and is reported as not found.
    assertTrue(download("http://feeds.bbci.co.uk/news/empty/rss.xml", 1024)
        instanceof NoInternetException);
    assertTrue(download("http://feeds.bbci.co.uk/news/gone/rss.xml", 1024)
        instanceof NotHaveException);
  }

  @Test
  public void streamsAreReadToTheirEndAndAnEmptyTextRejected() {
    InputStream arriving = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()),
        new ByteArrayInputStream("def".getBytes()));
    // A size of -1 leaves the length unknown, yet both joined streams are read, giving all six
    // bytes.
    assertEquals("abcdef", new String((byte[]) answer(new StreamAndSizeToBytes(),
        new StreamAndSize(arriving, -1), new RequestData())));

    StreamAndSizeToString text = new StreamAndSizeToString("UTF-8");
    // The CRLF becomes a plain newline, and a newline is added after the last line, so "a\r\nb"
    // reads as "a\nb\n".
    assertEquals("a\nb\n", answer(text,
        new StreamAndSize(new ByteArrayInputStream("a\r\nb".getBytes()), 4), new RequestData()));
    assertEquals("Empty response received", ((ReceiverException) answer(text,
        new StreamAndSize(new ByteArrayInputStream(new byte[0]), -1), new RequestData()))
        .getMessage());
  }
}
