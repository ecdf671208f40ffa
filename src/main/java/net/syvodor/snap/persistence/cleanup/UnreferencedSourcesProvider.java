package net.syvodor.snap.persistence.cleanup;

/**
 * Supplied by the app: provides unreferenced documents or sources in advance.
 */
public interface UnreferencedSourcesProvider {
}
