/*
 * Checked exception that wraps another exception as its cause.
 */
package net.talnerix.newswidget;

@SuppressWarnings("serial")
public class GetFeedsException extends Exception {

  public GetFeedsException(Exception caught) {
    super(caught);
  }
}
