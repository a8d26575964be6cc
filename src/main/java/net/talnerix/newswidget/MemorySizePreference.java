/*
 * Edits a byte count in a dialog as a number from 0 to 999 plus a unit chosen in a spinner of
 * kilobytes, megabytes or gigabytes. Binding the dialog splits the stored bytes into the largest
 * unit that divides them exactly, and dismissing it multiplies them back into the value field.
 * Closing then persists that field as a long or reverts it. Instance state carries the value only
 * when the preference is not persistent.
 */
package net.talnerix.newswidget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import java.util.Formatter;

public class MemorySizePreference extends DialogPreference {
  private static final long BYTES_PER_KILOBYTE = 1024L;

  private static final long BYTES_PER_MEGABYTE = 1048576L;

  private static final long BYTES_PER_GIGABYTE = 1073741824L;

  /**
   * Current size in bytes; between dismissal and close it holds the edited amount, which is not
   * yet persisted.
   */
  private long value;

  private NumberPicker picker;

  private Spinner unitList = null;

  /**
   * Formats the picker values as plain integers.
   */
  private static final NumberPicker.Formatter NUMBER_FORMATTER = new NumberPicker.Formatter() {

    final StringBuilder mBuilder = new StringBuilder();

    final Formatter mFmt = new Formatter(mBuilder);

    final Object[] mArgs = new Object[1];

    // One builder, formatter and argument array are reused across calls; emptying the builder
    // first makes each call return only the newest number.
    public String toString(int value) {
      mArgs[0] = value;
      mBuilder.delete(0, mBuilder.length());
      mFmt.format("%d", mArgs);
      return mFmt.toString();
    }
  };

  public MemorySizePreference(Context c, AttributeSet attrs) {
    super(c, attrs);
    setDialogLayoutResource(R.layout.preference_dialog_memory_size);
  }

  @Override
  protected View onCreateDialogView() {
    View view = super.onCreateDialogView();
    unitList = (Spinner) view.findViewById(R.id.choose_list);
    picker = (NumberPicker) view.findViewById(R.id.NumberPicker);
    picker.setFormatter(NUMBER_FORMATTER);
    picker.setRange(0, 999);
    picker.setSpeed(100);
    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // For example, spinner index 1 with picker 5 gives 5 × 1048576 = 5242880. The field must be
    // set before super.onDismiss, which leads to onDialogClosed, where getValue() is persisted, or
    // put back if the dialog was cancelled.
    long value = getUnitMultiplier(unitList.getSelectedItemPosition());
    value *= picker.getCurrent();
    this.value = value;
    super.onDismiss(dialog);
  }

  /**
   * The index follows the spinner order, 0 for kilobytes up to 2 for gigabytes; any other position
   * throws ArrayIndexOutOfBoundsException, so the spinner must have at most three entries in that
   * order.
   */
  private long getUnitMultiplier(int index) {
    long[] multipliers = new long[]{BYTES_PER_KILOBYTE, BYTES_PER_MEGABYTE,
        BYTES_PER_GIGABYTE};
    return multipliers[index];
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // Tries units from the largest down and takes the first that divides the value exactly:
    // 5242880 is too small for gigabytes, then matches megabytes, so the picker shows 5. For 1536
    // or 0 no unit matches, so the spinner keeps its current position and the division below
    // truncates.
    for (int m = unitList.getCount() - 1; m >= 0; m--) {
      long mult = getUnitMultiplier(m);
      if (value >= mult && value % mult == 0) {
        unitList.setSelection(m);
        break;
      }
    }

    long amount = value / getUnitMultiplier
        (unitList.getSelectedItemPosition());
    picker.setCurrent((int) amount);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is read as text and parsed, so it must be a plain whole number of bytes, or
    // NumberFormatException is thrown.
    return Long.parseLong(a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    if (restoreValue) {
      setValue(getPersistedLong(0));
    } else {
      setValue(((Number) defaultValue).longValue());
    }
  }

  void setValue(long value) {
    // persistLong stores nothing when the preference is not persistent, but the field below is
    // still updated.
    persistLong(value);
    notifyDependencyChange(false);
    this.value = value;
  }

  long getValue() {
    return value;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    long value = getValue();
    if (positiveResult && callChangeListener(value)) {
      setValue(value);
    } else {
      // A cancelled or refused edit goes back to the stored value.
      this.value = getPersistedLong(this.value);
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    // A persistent preference reloads its value from storage, so only the superclass state is
    // saved.
    if (isPersistent()) {
      return superState;
    }

    final SavedState myState = new SavedState(superState);
    myState.ticks = getValue();
    return myState;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Only state built by onSaveInstanceState above is unwrapped; any other parcelable goes to the
    // superclass unchanged.
    if (!state.getClass().equals(SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;
    super.onRestoreInstanceState(myState.getSuperState());
    setValue(myState.ticks);
  }

  private static class SavedState extends Preference.BaseSavedState {

    /**
     * Byte value carried across recreation; writeToParcel and the parcel constructor must write
     * and read it after the superclass fields, in the same order.
     */
    long ticks;

    public SavedState(Parcel source) {
      super(source);
      ticks = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeLong(ticks);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable
        .Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
