/*
 * A mutable holder that anonymous classes share through a final local; get throws until a value
 * has been stored, even null.
 */
package net.talnerix.resourcecore;

public class Value<T> {
	private boolean set;
	private T value;

	public static <S> Value<S> of() {
		return new Value<S>();
	}

	public static <S> Value<S> of(S value) {
		return new Value<S>(value);
	}

	private Value() {
		set = false;
	}

	public Value(T value) {
		set = true;
		this.value = value;
	}

	public T get() {
		if (!set) {
			throw new RuntimeException("Value read before being set");
		}
		return value;
	}

	public void set(T value) {
		this.set = true;
		this.value = value;
	}
}
