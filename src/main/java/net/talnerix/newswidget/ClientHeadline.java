/*
 * Holds one headline as shown to the user: text fields, article and thumbnail URIs, the publisher,
 * and four status flags. Equality and hash cover all eleven fields, so two copies of the same
 * article are unequal once any flag such as read or seen differs.
 */
package net.talnerix.newswidget;

import java.net.URI;

public class ClientHeadline {
	/**
	 * Field initializers run before this body, so every argument, null included, replaces the
	 * defaults declared below.
	 */
	public ClientHeadline(String title, URI link, URI thumbnail,
			String category, String description, String pubDate,
			boolean firstView, boolean read, boolean seen, boolean alerted,
			Publisher publisher) {
		super();
		this.title = title;
		this.link = link;
		this.thumbnail = thumbnail;
		this.category = category;
		this.description = description;
		this.pubDate = pubDate;
		this.firstView = firstView;
		this.read = read;
		this.seen = seen;
		this.alerted = alerted;
		this.publisher = publisher;
	}

	/**
	 * Leaves category, description and title empty, link null and firstView and read false;
	 * thumbnail, pubDate, seen, alerted and publisher keep Java's defaults of null or false.
	 */
	public ClientHeadline() {
	}

	private String category = "";
	private String description = "";
	private boolean firstView = false;
	private URI link = null;
	private boolean read = false;
	private String title = "";
	private URI thumbnail;
	private String pubDate;
	private boolean seen;
	private boolean alerted;
	private Publisher publisher;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans contribute 1231 or 1237, the same values Boolean.hashCode uses; null references
		// contribute 0, so a default-constructed headline still hashes without error.
		result = prime * result + (alerted ? 1231 : 1237);
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + (firstView ? 1231 : 1237);
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((pubDate == null) ? 0 : pubDate.hashCode());
		result = prime * result
				+ ((publisher == null) ? 0 : publisher.hashCode());
		result = prime * result + (read ? 1231 : 1237);
		result = prime * result + (seen ? 1231 : 1237);
		result = prime * result
				+ ((thumbnail == null) ? 0 : thumbnail.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a ClientHeadline, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ClientHeadline other = (ClientHeadline) obj;
		if (alerted != other.alerted)
			return false;
		if (category == null) {
			if (other.category != null)
				return false;
		} else if (!category.equals(other.category))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (firstView != other.firstView)
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		if (pubDate == null) {
			if (other.pubDate != null)
				return false;
		} else if (!pubDate.equals(other.pubDate))
			return false;
		if (publisher == null) {
			if (other.publisher != null)
				return false;
		} else if (!publisher.equals(other.publisher))
			return false;
		if (read != other.read)
			return false;
		if (seen != other.seen)
			return false;
		if (thumbnail == null) {
			if (other.thumbnail != null)
				return false;
		} else if (!thumbnail.equals(other.thumbnail))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public URI getLink() {
		return link;
	}

	public URI getThumbnail() {
		return thumbnail;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFirstView() {
		return firstView;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isSeen() {
		return seen;
	}

	public boolean isAlerted() {
		return alerted;
	}

	/**
	 * A missing link prints as "title@null"; the flags and publisher are left out.
	 */
	public String toString() {
		return title + "@" + link;
	}

	public Publisher getPublisher() {
		return publisher;
	}
}
