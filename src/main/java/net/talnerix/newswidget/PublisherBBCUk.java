/*
 * The UK BBC edition, which differs from the international one in its feed XML, its edition=uk
 * default feed and its name.
 */
package net.talnerix.newswidget;

public class PublisherBBCUk extends PublisherBBC {

	@Override
	public String getDefaultFeed() {
		return "http://feeds.bbci.co.uk/news/rss.xml?edition=uk";
	}

	@Override
	public String getName() {
		return "BBC (UK)";
	}

	@Override
	protected int getXmlNode() {
		return R.xml.feeds_uk;
	}

	public String toString() {
		return "BBC_UK";
	}
}
