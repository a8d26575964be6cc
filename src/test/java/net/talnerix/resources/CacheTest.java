package net.talnerix.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.Cache;
import net.talnerix.resourcecore.MapStore;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

/**
 * Test class for {@link Cache}.
 */
public class CacheTest extends TestCase {

  private static final String TEST_REQUEST = "test";

  private static final String TEST_REQUEST_2 = "test2";

  private static final String TEST_RESULT_PREFIX = "result for ";

  public void testCache_twoCached() {
    {
      TestResourceSource testResource = new TestResourceSource();
      // Two uncached
      countAndCheckRepeatedRequests(testResource, testResource, 2);
    }
    {
      // Now a cached one.
      TestResourceSource testResource = new TestResourceSource();
      MapStore<String, String> map = new MapStore<>(new HashMap<>());

      // The map starts empty. The first request fills it and the second is answered from it, so
      // upstream is hit once.
      Cache<String, String> cache = Cache.of(map, testResource);
      // One upstream, one cached
      countAndCheckRepeatedRequests(cache, testResource, 1);
    }
  }

  /**
   * Makes the same request twice through rootSource and checks that each gives exactly one result.
   * The first call must always reach upstream. expectedRequests is the upstream count after both
   * calls.
   */
  private void countAndCheckRepeatedRequests(ResourceSource<String, String> rootSource,
    TestResourceSource upstreamResource, int expectedRequests) {
    Collection<String> shouldBe = new ArrayList<>();
    shouldBe.add(TEST_RESULT_PREFIX + TEST_REQUEST);
    // upstreamResource must be fresh, because the counts asserted below are absolute.
    assertEquals(0, upstreamResource.getNumberOfRequests());
    {
      TestReceiver testReceiver = new TestReceiver();
      rootSource.getResource(TEST_REQUEST, new RequestData(), testReceiver);
      assertEquals(shouldBe, testReceiver.getResults());
    }
    assertEquals(1, upstreamResource.getNumberOfRequests());
    {
      TestReceiver testReceiver = new TestReceiver();
      rootSource.getResource(TEST_REQUEST, new RequestData(), testReceiver);
      assertEquals(shouldBe, testReceiver.getResults());
    }
    assertEquals(expectedRequests, upstreamResource.getNumberOfRequests());
  }

  public void testCache_twoNotCached() {
    TestResourceSource upstreamResource = new TestResourceSource();
    Collection<String> shouldBe = new ArrayList<>();
    shouldBe.add(TEST_RESULT_PREFIX + TEST_REQUEST);
    assertEquals(0, upstreamResource.getNumberOfRequests());
    {
      TestReceiver testReceiver = new TestReceiver();
      upstreamResource.getResource(TEST_REQUEST, new RequestData(), testReceiver);
      assertEquals(shouldBe, testReceiver.getResults());
    }
    assertEquals(1, upstreamResource.getNumberOfRequests());

    Collection<String> shouldBe2 = new ArrayList<>();
    shouldBe2.add(TEST_RESULT_PREFIX + TEST_REQUEST_2);
    {
      // Different test request
      TestReceiver testReceiver = new TestReceiver();
      upstreamResource.getResource(TEST_REQUEST_2, new RequestData(), testReceiver);
      assertEquals(shouldBe2, testReceiver.getResults());
    }
    // Distinct keys are counted separately, so two keys give two requests.
    assertEquals(2, upstreamResource.getNumberOfRequests());
  }

  /**
   * Test source that counts the number of requests.
   */
  static class TestResourceSource implements ResourceSource<String, String> {

    int requests = 0;

    int getNumberOfRequests() {
      return requests;
    }

    @Override
    public void getResource(String key, RequestData requestData, Receiver<String> output) {
      // The count rises before the result is delivered. Each call delivers exactly one result at
      // once, for example "test" gives "result for test".
      requests++;
      output.receive(TEST_RESULT_PREFIX + key);
    }
  }

  /**
   * Simple receiver.
   */
  static class TestReceiver extends BaseReceiver<String> {

    final List<String> results = new ArrayList<>();

    public List<String> getResults() {
      return results;
    }

    @Override
    public void receive(String result) {
      this.results.add(result);
    }

  }
}
