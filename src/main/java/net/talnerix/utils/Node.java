/*
 * Builds an in-memory tree from an XML resource parser by consuming events recursively until the
 * matching end tag or the end of the document. Each constructor call reads the parser from its
 * current position. Child elements are grouped by tag name in parse order, and successive text
 * events are concatenated. Lookups then read this map, and log prints the tree recursively with
 * growing indentation.
 */
package net.talnerix.utils;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class Node {
    private String text;
    private final Map<String, List<Node>> children = new HashMap<String, List<Node>>();

    public Node(XmlResourceParser parser) throws XmlPullParserException, IOException {
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlResourceParser.START_TAG) {
                String name = parser.getName();
                List<Node> list;
                if (children.containsKey(name)) {
                    list = children.get(name);
                } else {
                    list = new ArrayList<Node>();
                    children.put(name, list);
                }
                // The child constructor consumes events up to its own end tag, so this loop
                // resumes with the next sibling.
                list.add(new Node(parser));
            } else if (eventType == XmlResourceParser.END_DOCUMENT || eventType == XmlResourceParser.END_TAG) {
                break;
            } else if (eventType == XmlResourceParser.TEXT) {
                if (text == null) {
                    text = parser.getText();
                } else {
                    text += parser.getText();
                }
            }
        }
    }

    public Node getOnly(String elementName) {
        // An unknown name makes getAll return null, so this throws instead of returning null.
        return getAll(elementName).get(0);
    }

    public List<Node> getAll(String elementName) {
        return children.get(elementName);
    }

    public String getText() {
        return text;
    }

    public void log() {
        log("");
    }

    private void log(String indent) {
        Log.i(Node.class.getName(), indent + "Text:" + text);
        for (String key : children.keySet()) {
            List<Node> list = children.get(key);
            Log.i(Node.class.getName(), indent + "Child:" + key);
            for (int i = 0; i != list.size(); i++) {
                Log.i(Node.class.getName(), indent + i + ":");
                list.get(i).log(indent + "  ");
            }
        }
    }
}
