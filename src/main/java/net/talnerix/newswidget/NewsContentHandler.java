/*
 * Collects headlines from a streamed RSS-style feed as a SAX handler. Each start tag is pushed on
 * a stack and each end tag pops it. An item start clears the per-item fields and turns on text
 * capture, and an item end builds one headline from them when its link becomes a URI. Headlines
 * accumulate in document order and are read with getHeadlines after parsing.
 */
package net.talnerix.newswidget;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.talnerix.androidcommon.URIs;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class NewsContentHandler implements ContentHandler {
  private String title;

  private String link;

  private String thumbnail;

  private String category;

  private String description;

  private String pubDate;

  public NewsContentHandler(Publisher publisher) {
    this.publisher = publisher;
  }

  private final List<ClientHeadline> headlines = new ArrayList<ClientHeadline>();

  /**
   * Open element path; a namespaced element is stored as its namespace URI, a question mark and
   * its local name, so only elements without a namespace match the plain names compared in
   * characters.
   */
  private final Stack<String> tagStack = new Stack<String>();

  private boolean processing = false;

  private Publisher publisher;

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (!processing) {
      return;
    }

    // Text counts only when the enclosing element is a direct child of item; for example, text in
    // item/title is kept, but text in item/title/b is dropped because the entry below the top is
    // title.
    String topTag = tagStack.lastElement();
    String value = new String(ch).substring(start, start + length);
    if (!tagStack.get(tagStack.size() - 2).equals("item")) {
      return;
    }

    if (topTag.equals("title")) {
      // A parser may split one text node over several calls, so each piece is appended to what is
      // already held.
      title = title == null ? value : title + value;
    } else if (topTag.equals("link")) {
      link = link == null ? value : link + value;
    } else if (topTag.equals("category")) {
      category = category == null ? value : category + value;
    } else if (topTag.equals("description")) {
      description = description == null ? value : description + value;
    } else if (topTag.equals("pubDate")) {
      pubDate = pubDate == null ? value : pubDate + value;
    }
  }

  public void endDocument() throws SAXException {
  }

  public void endElement(String uri, String localName, String name) throws SAXException {
    if (localName.equals("item")) {
      // An item without a link, or whose link does not become a URI, adds no headline.
      if (link != null) {
        URI uriLink = URIs.internedURI(link);
        if (uriLink != null) {
          // The URL comes from the url attribute of any element named thumbnail, whatever its
          // namespace; first, a literal host prefix joined to a second http scheme is collapsed to
          // that scheme.
          URI uriThumbnail = thumbnail == null ? null : URIs.internedURI(thumbnail.replace
              ("http://news.bbc.co.ukhttp", "http"));
          ClientHeadline headline = new ClientHeadline(title, uriLink, uriThumbnail, category,
              description, pubDate, false, false, false, false, publisher);
          headlines.add(headline);
        }
      }
      processing = false;
    }

    if (tagStack.size() <= 0) {
      throw new SAXException("Close tag problem");
    }

    tagStack.pop();
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void skippedEntity(String name) throws SAXException {
  }

  public void startDocument() throws SAXException {
  }

  public void startElement(String uri, String localName, String name, Attributes attributes)
      throws SAXException {
    if (localName.equals("item")) {
      title = null;
      link = null;
      thumbnail = null;
      category = null;
      description = null;
      pubDate = null;
      processing = true;
    } else if (localName.equals("thumbnail")) {
      thumbnail = attributes.getValue("url");
    }

    String tag = (!"".equals(uri) ? uri + "?" : "") + localName;
    tagStack.push(tag);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public List<ClientHeadline> getHeadlines() {
    return headlines;
  }
}
