package net.syvodor.snap.intelligence;

import net.syvodor.snap.entity.Language;

/**
 * Knows for which languages a document classifier model exists.
 */
public class DocumentClassifier {

    /**
     * Only DEU and ENG; null and every other language give false.
     */
    public boolean isLanguageSupported(Language language) {
        return language == Language.DEU || language == Language.ENG;
    }
}
