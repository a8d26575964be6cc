/*
 * Parses a string into a URI and caches it by the interned string, so repeated lookups return the
 * same URI object; null or unparsable input yields null.
 */
package net.talnerix.androidcommon;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.WeakHashMap;

public class URIs {
  final static Map<String, URI> map = new WeakHashMap<>();

  public static URI internedURI(String automaticallyNull) {
    if (automaticallyNull == null) {
      return null;
    }

    String automaticallyString = automaticallyNull.intern();
    if (map.containsKey(automaticallyString)) {
      return map.get(automaticallyString);
    }

    try {
      String automaticallyStringNew = new String(automaticallyString);
      URI uri = new URI(automaticallyStringNew);
      map.put(automaticallyString, uri);
      return uri;
    } catch (URISyntaxException e) {
      e.printStackTrace();
      return null;
    }
  }
}
