package net.talnerix.newswidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A number picker whose values are shown through a Formatter.
 */
public class NumberPicker extends android.widget.NumberPicker {
  public interface Formatter {
    String toString(int value);
  }

  public NumberPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setFormatter(final Formatter formatter) {
    super.setFormatter(new android.widget.NumberPicker.Formatter() {
      public String format(int value) {
        return formatter.toString(value);
      }
    });
  }

  public void setRange(int min, int max) {
    setMinValue(min);
    setMaxValue(max);
  }

  /**
   * Milliseconds between steps while a button is held.
   */
  public void setSpeed(long speed) {
    setOnLongPressUpdateInterval(speed);
  }

  public int getCurrent() {
    return getValue();
  }

  public void setCurrent(int current) {
    setValue(current);
  }
}
