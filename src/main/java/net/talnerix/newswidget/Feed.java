/*
 * Represents a selectable feed whose source string is a " | "-separated path, paired with the
 * feed's XML URL. The last path segment is the title. Ordering compares titles only, while
 * equality and hashing use the whole path.
 */
package net.talnerix.newswidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Feed implements SelectFeedEntry {
  private final List<String> path;
  private final String xmlUrl;

  public Feed(final String source, final String url) {
    // Example: "News | World" gives the path [News, World]. A source without the separator gives a
    // one-element path. getPath returns this same list, so changes made through it also change the
    // title and equality.
    path = new ArrayList<>(Arrays.asList(source.split(" \\| ")));
    xmlUrl = url;
  }

  public List<String> getPath() {
    return path;
  }


  @Override
  public String getTitle() {
    return path.get(path.size() - 1);
  }


  @Override
  public String toString() {
    return getTitle();
  }

  @Override
  public int compareTo(final SelectFeedEntry other) {
    return getTitle().compareTo(other.getTitle());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final Feed other = (Feed) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    return true;
  }


  public String getUrl() {
    return xmlUrl;
  }
}
