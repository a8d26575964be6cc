/*
 * Lets the user drill down through a feed directory read from an OPML document and pick one feed.
 * The directory is parsed once into a static FeedsHandler that every instance shares. Each refresh
 * filters the feeds by the category path carried in the intent's path extra and lists the
 * subcategories and feeds one level below it. Picking a category starts a nested instance with a
 * longer path. Picking a feed returns its URL and title, and onActivityResult passes them back up
 * through every level.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SelectFeed extends ApplicationActivity {

    /**
     * Holds the parsed directory for the life of the process. It stays null until a parse finishes
     * without throwing.
     */
    private static FeedsHandler handler;

    static Map<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();

    /**
     * The rows currently shown, in sorted order; click positions index into this list.
     */
    private List<SelectFeedEntry> sorted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds);
        ((ListView) findViewById(R.id.ListView))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SelectFeedEntry entryAtPosition = sorted.get(position);
                        if (entryAtPosition instanceof Feed) {
                            Feed feed = (Feed) entryAtPosition;
                            Intent intent = new Intent();
                            // The chosen feed's URL travels as the result intent's action, and its
                            // title as the feedName extra.
                            intent.setAction(feed.getUrl());
                            intent.putExtra("feedName", feed.getTitle());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            Intent existingIntent = getIntent();
                            String existing = "";
                            // Paths are category titles joined by '|', for example News|World. The
                            // root level has no path extra.
                            if (existingIntent.hasExtra("path")) {
                                existing = existingIntent.getStringExtra("path") + "|";
                            }

                            Intent nextIntent = new Intent(SelectFeed.this, SelectFeed.class);
                            existingIntent.setAction(Intent.ACTION_PICK);
                            nextIntent.putExtra("path", existing + entryAtPosition.getTitle());
                            // The child is started for a result so that a feed chosen deeper down
                            // comes back through onActivityResult.
                            startActivityForResult(nextIntent, 0);
                        }
                    }
                });
    }

    @Override
    public void refresh(int type) {
        // Only a new intent and a user request rebuild the list.
        if ((type == REFRESH_REASON_NEW_INTENT) || (type == REFRESH_REASON_USER_REQUEST)) {
            Intent intent = getIntent();
            List<String> path = new ArrayList<String>();
            if (intent.hasExtra("path")) {
                // Example: News|World splits into News and World. The pipe is escaped because
                // split takes a regular expression.
                path = Arrays.asList(intent.getStringExtra("path").split("\\|"));
            }
            try {
                if (handler == null) {
                    FeedsHandler feedsHandler = new FeedsHandler();
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    try {
                        // Switches off external general and parameter entities for the downloaded
                        // OPML.
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        // Not every parser recognises these features.
                    }
                    xr.setContentHandler(feedsHandler);
                    // If this throws, handler stays null, and the next refresh downloads and
                    // parses again.
                    process(xr, "http://news.bbc.co.uk/rss/feeds.opml");
                    // Only cache the handler once the feed list has been read completely.
                    handler = feedsHandler;
                }
                // Keyed by the path segment one level below the current path, so several feeds
                // under one subcategory collapse into one row.
                Map<String, SelectFeedEntry> entries = new HashMap<String, SelectFeedEntry>();
                for (Feed feed : handler.getFeeds()) {
                    boolean matched = true;
                    Iterator<String> feedPath = feed.getPath().iterator();
                    // Each element of the current path must equal the feed's path segment at the
                    // same depth.
                    for (String t : path) {
                        if (!feedPath.next().equals(t)) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        // Example: at path News|World, a feed with path News, World, Asia, China
                        // gives next = Asia and still has segments left, so Asia becomes a
                        // category. A feed with path News, World, Africa ends at Africa and is
                        // listed as a feed.
                        String next = feedPath.next();
                        if (feedPath.hasNext()) {
                            if (entries.containsKey(next)) {
                                SelectFeedEntry entry = entries.get(next);
                                if (entry instanceof FeedCategory) {
                                    FeedCategory category = (FeedCategory) entry;
                                    // A repeated category only raises its instance count; the
                                    // first feed seen under it created the entry.
                                    category.setInstances(category.getInstances() + 1);
                                }
                            } else {
                                entries.put(next, new FeedCategory(next));
                            }
                        } else {
                            // A leaf is keyed by its last segment and replaces any entry already
                            // stored under that key.
                            entries.put(next, feed);
                        }
                    }
                }
                // Copied into an array-backed list, then ordered by SelectFeedEntry's compareTo.
                sorted = Arrays.asList(entries.values()
                        .toArray(new SelectFeedEntry[entries.size()]));
                Collections.sort(sorted);
                final ListView listView = (ListView) findViewById(R.id.ListView);
                // The adapter is set through runOnUiThread. The Thread object serves only as its
                // Runnable and is never started.
                runOnUiThread(new Thread() {
                    public void run() {
                        listView.setAdapter(new BaseAdapter() {
                            final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            public int getCount() {
                                return sorted.size();
                            }

                            public Object getItem(int position) {
                                return sorted.get(position);
                            }

                            public long getItemId(int position) {
                                return position;
                            }

                            public View getView(int position, View convertView, ViewGroup parent) {
                                SelectFeedEntry programFeed = (SelectFeedEntry) getItem(position);
                                // Each row shows the entry's toString in R.id.FeedName.
                                View view = mInflater.inflate(R.layout.feed, parent, false);

                                ((TextView) view.findViewById(R.id.FeedName)).setText(programFeed
                                        .toString());

                                return view;
                            }
                        });
                    }
                });
            } catch (MalformedURLException e) {
                // Parse and network failures are printed. The adapter is left unchanged, so any
                // earlier list stays on screen.
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void process(XMLReader xr, String str) throws IOException, SAXException {
        URL url = new URL(str);
        InputStream stream = url.openStream();
        try {
            InputSource in = new InputSource(stream);
            // Tells the parser to decode the bytes as ISO-8859-1.
            in.setEncoding("ISO-8859-1");
            xr.parse(in);
        } finally {
            stream.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is forwarded. It becomes this level's result too and this level
        // closes, so the chain unwinds to the first caller. Going Back from a child returns
        // another code and leaves this level open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
