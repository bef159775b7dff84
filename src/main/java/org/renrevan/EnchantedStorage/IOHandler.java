/*
 * Runs every save and load against one Storage backend on a single named worker thread, and gives
 * each caller a future. saveData and loadData wrap the argument in a request that holds a fresh
 * future, then append it to an unbounded FIFO queue. The worker takes requests one at a time, so
 * backend calls start in the order the requests were queued. A save completes its future with the
 * saved object once Storage.save returns, while a load passes on whatever the backend's own future
 * produces. disableIOHandler stops the worker by queuing a poison entry and then waiting for the
 * pool to end.
 */
package org.renrevan.EnchantedStorage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to load and save any objects a user might need on one dedicated thread.
 * @param <T> Object Type
 * @param <E> Identifier type for storage (e.g. UUID)
 */
public class IOHandler<T, E> {
    /**
     * Sentinel that processQueue matches by identity; since it is private and created per handler,
     * no caller request can be the same object.
     */
    private final ProcessingData<T, E> POISON = new ProcessingData<>();
    private final Storage<T, E> storage;
    private final ExecutorService threads;
    private final LinkedBlockingQueue<ProcessingData<T, E>> queue;


    public IOHandler(Storage<T, E> storage){
        // One thread only, so this handler makes its calls into storage one at a time and in queue
        // order.
        threads = Executors.newFixedThreadPool(1);
        queue = new LinkedBlockingQueue<>();
        this.storage = storage;
        // Queued before processQueue, and a single thread runs its tasks in submission order, so
        // the worker is named before it takes any request.
        threads.submit(() -> Thread.currentThread().setName("EnchantedStorage IO Thread"));
        threads.submit(this::processQueue);
    }

    private void processQueue(){
        // An interrupt is logged and the queue keeps being processed until the poison entry arrives
        while (true) {
            try {
                while (true) {
                    ProcessingData<T, E> processingData = queue.take();
                    // Returning here ends the only task left, which lets the pool terminate.
                    if (processingData == POISON) {
                        return;
                    } else if (processingData instanceof SavingData<T, E> savingData) {
                        try {
                            storage.save(savingData.getObject());
                            // The future gets the same object that was passed to saveData, not a
                            // reloaded copy.
                            savingData.getFuture().complete(savingData.getObject());
                        } catch (RuntimeException ex) {
                            savingData.getFuture().completeExceptionally(ex);
                        }
                    } else {
                        // Only save, load and poison entries are ever queued, so anything that
                        // reaches this branch is a load request.
                        LoadingData<T, E> loadingData = (LoadingData<T, E>) processingData;
                        try {
                            // The worker only registers a callback and moves on. The caller's
                            // future completes whenever the backend's future does, possibly on
                            // another thread.
                            storage.load(loadingData.getId()).whenComplete((t, ex) -> {
                                if (ex != null) {
                                    loadingData.getFuture().completeExceptionally(ex);
                                } else {
                                    loadingData.getFuture().complete(t);
                                }
                            });
                        } catch (RuntimeException ex) {
                            // Covers load throwing before it returns any future.
                            loadingData.getFuture().completeExceptionally(ex);
                        }
                    }
                }
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    public CompletableFuture<T> saveData(T t){
        SavingData<T, E> savingData = new SavingData<>(t);
        try {
            // The queue is unbounded, so put never waits for space; if interrupted, nothing is
            // queued and the returned future fails.
            queue.put(savingData);
        } catch (InterruptedException e){
            e.printStackTrace();
            Thread.currentThread().interrupt();
            savingData.getFuture().completeExceptionally(e);
        }
        return savingData.getFuture();
    }

    public CompletableFuture<T> loadData(E e){
        LoadingData<T, E> loadingData = new LoadingData<>(e);
        try {
            queue.put(loadingData);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
            loadingData.getFuture().completeExceptionally(ex);
        }
        return loadingData.getFuture();
    }

    public boolean disableIOHandler(){
        try {
            // The poison joins the end of the queue, so requests queued earlier are still
            // processed before the worker stops.
            queue.put(POISON);
            threads.shutdown();

            // True if the worker finished within 10 seconds. False on timeout, or on interrupt
            // through the catch below.
            return threads.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Empty common type shared by the request entries and the poison sentinel.
     */
    public static class ProcessingData<T, E> {

    }

    private static class SavingData<T, E> extends ProcessingData<T, E> {
        private final T object;
        private final CompletableFuture<T> future;

        public SavingData(T object){
            this.object = object;
            this.future = new CompletableFuture<>();
        }

        public T getObject(){
            return object;
        }

        public CompletableFuture<T> getFuture(){
            return future;
        }

    }

    private static class LoadingData<T, E> extends ProcessingData<T, E> {
        private final E id;
        private final CompletableFuture<T> future;

        public LoadingData(E id){
            this.id = id;
            this.future = new CompletableFuture<>();
        }

        public E getId(){
            return id;
        }

        public CompletableFuture<T> getFuture(){
            return future;
        }

    }
}
