/*
 * Checked exception that carries only a message string.
 */
package net.talnerix.newswidget;

public class NoPublisherException extends Exception {
  public NoPublisherException(String description) {
    super(description);
  }
}
