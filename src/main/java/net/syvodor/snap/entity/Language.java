package net.syvodor.snap.entity;

/**
 * OCR languages, by their Tesseract code.
 */
public enum Language {
    /**
     * Codes are three letters, so two-letter codes such as "en" find nothing.
     */
    ARA("ara"), DEU("deu"), ENG("eng"), FRA("fra"), HIN("hin"), ITA("ita"), RUS("rus"), SPA("spa");

    private final String isoCode;

    Language(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    /**
     * @return the language with this code, or null for any other code
     */
    public static Language languageByIso(String isoCode) {
        for (Language language : values()) {
            if (language.isoCode.equals(isoCode)) {
                return language;
            }
        }
        return null;
    }
}
