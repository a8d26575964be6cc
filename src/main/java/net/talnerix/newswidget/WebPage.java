/*
 * Holds a page's text together with the URI it was read from; both are set once in the
 * constructor.
 */
package net.talnerix.newswidget;

import java.net.URI;

public class WebPage {
    private String text;
    private URI source;

    public WebPage(String text, URI source) {
        this.text = text;
        this.source = source;
    }

    public URI getSource() {
        return source;
    }

    public String getString() {
        return text;
    }
}
