/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.util.function;

import java.util.function.Consumer;

/** The default method {@code Consumer.andThen}, as desugared code calls it. */
public final class Consumer$_CC {

    private Consumer$_CC() {
    }

    public static <T> Consumer<T> $default$andThen(Consumer<T> first, Consumer<? super T> after) {
        java.util.Objects.requireNonNull(after);
        return value -> {
            first.accept(value);
            after.accept(value);
        };
    }
}
