/*
 * Backend called from the IO thread: load returns a future per id.
 */
package org.renrevan.EnchantedStorage;

import java.util.concurrent.CompletableFuture;

public interface Storage<T, E> {

    CompletableFuture<T> load(E id);

    void save(T object);
}
