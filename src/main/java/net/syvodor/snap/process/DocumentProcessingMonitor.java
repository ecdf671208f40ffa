package net.syvodor.snap.process;

/**
 * Told about each document once it has been processed and stored.
 */
public interface DocumentProcessingMonitor<T> {

    void onProcessed(T processed);
}
