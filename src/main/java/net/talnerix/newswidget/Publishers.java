/*
 * Holds one shared instance of each of the six publishers. It hands them out either as a full list
 * or as the single BBC edition picked by Common.getUkEdition.
 */
package net.talnerix.newswidget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Publishers {
    static final Publisher PUBLISHER_BBC_INTERNATIONAL = new PublisherBBCInternational();
    static final Publisher PUBLISHER_BBC_UK = new PublisherBBCUk();
    static final Publisher PUBLISHER_THE_REGISTER = new PublisherTheRegister();
    static final Publisher PUBLISHER_YAHOO_USA = new PublisherYahooUSA();
    static final Publisher PUBLISHER_ITN = new PublisherITN();
    static final Publisher PUBLISHER_ABC = new PublisherABC();

    public static Iterable<Publisher> getAllPublishers() {
        // A new list is built on each call, in this fixed order with BBC UK first.
        List<Publisher> publisher = new ArrayList<Publisher>();
        publisher.add(PUBLISHER_BBC_UK);
        publisher.add(PUBLISHER_BBC_INTERNATIONAL);
        publisher.add(PUBLISHER_THE_REGISTER);
        publisher.add(PUBLISHER_YAHOO_USA);
        publisher.add(PUBLISHER_ITN);
        publisher.add(PUBLISHER_ABC);
        return publisher;
    }

    static Publisher getDefaultPublisher(Context context) {
        // True yields the UK edition and false the international one.
        if (Common.getUkEdition(context)) {
            return PUBLISHER_BBC_UK;
        } else {
            return PUBLISHER_BBC_INTERNATIONAL;
        }
    }
}
