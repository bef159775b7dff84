/*
 * Tests IOHandler against an in-memory MapStorage, checking results, the order in which calls
 * reach storage, the thread saves run on, and what disabling returns. Each test instance builds
 * its own storage and handler. After each test, the save latch is opened before disabling so that
 * a held save can finish.
 */
package org.renrevan.EnchantedStorage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IOHandlerTest {
    private final MapStorage storage = new MapStorage();
    private final IOHandler<String, String> handler = new IOHandler<>(storage);

    /**
     * Storage over a map that records each call, the thread of the last save, and can hold saves on a latch;
     * saving null throws.
     */
    private static class MapStorage implements Storage<String, String> {
        /**
         * Futures that load returns per id; an id with no entry gets an already completed null
         * future.
         */
        final Map<String, CompletableFuture<String>> values = new ConcurrentHashMap<>();
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * A count of zero lets each save pass at once; a test swaps in a count of one to hold
         * saves until the latch is counted down.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);
        volatile String saveThread;

        public CompletableFuture<String> load(String id) {
            calls.add("load " + id);
            return values.getOrDefault(id, CompletableFuture.completedFuture(null));
        }

        public void save(String object) {
            saveThread = Thread.currentThread().getName();
            // concat throws NullPointerException on null before the call is recorded, which is how
            // a save of null fails.
            calls.add("save ".concat(object));
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @AfterEach
    void disable() {
        storage.gate.countDown();
        handler.disableIOHandler();
    }

    @Test
    void saveCompletesWithObjectAfterStorageSavedItOnIOThread() throws Exception {
        String gold = "gold";
        // The null save fails through its future and leaves no entry in calls, so calls ends up
        // holding only the gold save.
        assertThrows(ExecutionException.class, () -> handler.saveData(null).get(5, TimeUnit.SECONDS));
        assertSame(gold, handler.saveData(gold).get(5, TimeUnit.SECONDS));
        assertEquals(List.of("save gold"), storage.calls);
        assertEquals("EnchantedStorage IO Thread", storage.saveThread);
    }

    @Test
    void loadCompletesWithStorageValueOnlyWhenStorageFutureDoes() throws Exception {
        CompletableFuture<String> pending = new CompletableFuture<>();
        storage.values.put("gold", CompletableFuture.completedFuture("12 ingots"));
        storage.values.put("diamond", pending);
        storage.values.put("lost", CompletableFuture.failedFuture(new IllegalStateException()));

        assertThrows(ExecutionException.class, () -> handler.loadData("lost").get(5, TimeUnit.SECONDS));
        assertEquals("12 ingots", handler.loadData("gold").get(5, TimeUnit.SECONDS));
        CompletableFuture<String> diamond = handler.loadData("diamond");
        // Waiting on a later save shows the queue has moved past the diamond load, yet that load's
        // future stays open until the storage's own future completes.
        handler.saveData("after").get(5, TimeUnit.SECONDS);
        assertFalse(diamond.isDone());
        pending.complete("3 gems");
        assertEquals("3 gems", diamond.get(5, TimeUnit.SECONDS));
    }

    @Test
    void disableRunsWhatWasQueuedInOrderAndNothingAfter() {
        CompletableFuture<String> first = handler.saveData("a");
        handler.loadData("b");
        handler.saveData("c");
        CompletableFuture<String> last = handler.loadData("d");

        assertTrue(handler.disableIOHandler());
        assertTrue(first.isDone() && last.isDone());
        assertEquals(List.of("save a", "load b", "save c", "load d"), storage.calls);

        // After disabling, a new save does not complete and storage receives no fifth call.
        CompletableFuture<String> late = handler.saveData("late");
        assertFalse(late.isDone());
        assertEquals(4, storage.calls.size());
    }

    @Test
    void disableReturnsFalseWhileSaveIsStillBlockedAfterTenSeconds() {
        storage.gate = new CountDownLatch(1);
        handler.saveData("stuck");
        // While the save is held on the latch, disabling returns false; the after-each hook then
        // counts the latch down so the save can end.
        assertFalse(handler.disableIOHandler());
    }
}
