/*
 * Stores text notes as files in a folder through an IOHandler and reads them back, printing each
 * result. main creates the folder and wraps a FileStorage over it in the handler. It then saves
 * each ID=TEXT argument, waiting on each future with get, while collecting every id in argument
 * order. Next it loads each collected id the same way, and last prints what disabling the handler
 * returns.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.renrevan.EnchantedStorage.IOHandler;
import org.renrevan.EnchantedStorage.Storage;

/**
 * Plays a plug-in's part: saves each ID=TEXT argument to a file named after the id in FOLDER,
 * then loads every id given, all through one IOHandler.
 * Usage: java -cp target/classes examples/FileStorageExample.java FOLDER ID=TEXT... [ID...]
 */
public class FileStorageExample {
    record Note(String id, String text) {
    }

    record FileStorage(Path folder) implements Storage<Note, String> {
        public CompletableFuture<Note> load(String id) {
            Path file = folder.resolve(id);
            try {
                // A missing file gives a future completed with null rather than a failed one,
                // while a read error is thrown unchecked from load itself and never reaches the
                // future.
                return CompletableFuture.completedFuture(Files.exists(file) ? new Note(id, Files.readString(file)) : null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void save(Note note) {
            try {
                Files.writeString(folder.resolve(note.id()), note.text());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Path.of(args[0]));
        IOHandler<Note, String> handler = new IOHandler<>(new FileStorage(folder));
        List<String> ids = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // Limit 2 splits only at the first '=', so "a=b=c" gives id "a" and text "b=c"; an
            // argument with no '=' is only loaded, never saved.
            String[] parts = args[i].split("=", 2);
            ids.add(parts[0]);
            if (parts.length == 2) {
                System.out.println("saved " + handler.saveData(new Note(parts[0], parts[1])).get());
            }
        }
        for (String id : ids) {
            System.out.println("loaded " + handler.loadData(id).get());
        }
        System.out.println("disabled " + handler.disableIOHandler());
    }
}
