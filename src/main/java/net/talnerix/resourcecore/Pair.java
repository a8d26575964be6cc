/*
 * Holds two unchangeable values of possibly different types, made through of; equals and hashCode
 * are not overridden, so pairs compare by identity.
 */
package net.talnerix.resourcecore;

/**
 * Two values carried together.
 */
public class Pair<First, Second> {
    private final First first;
    private final Second second;

    private Pair(First first, Second second) {
        this.first = first;
        this.second = second;
    }

    public static <First, Second> Pair<First, Second> of(First first, Second second) {
        return new Pair<>(first, second);
    }

    public First getFirst() {
        return first;
    }

    public Second getSecond() {
        return second;
    }
}
