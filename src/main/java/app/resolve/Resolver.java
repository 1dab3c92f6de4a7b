/*
 * Declares a resolve call that takes a caller-supplied factory, whose create method builds the
 * requested component.
 */
package app.resolve;

public interface Resolver {
    interface Factory<T> {
        T create();
    }

    <T> T resolve(Factory<T> component);
}
