/*
 * A single-method callback that receives a ClientHeadline to open and returns a boolean.
 */
package net.talnerix.newswidget;

public interface PreviewHandler {

	boolean open(ClientHeadline clientHeadline);
}
