package net.syvodor.snap.entity;

/**
 * A page of a document being composed: its id in the page store and how it is to be turned.
 */
public class Page {

    public enum ImageType {
        ORIGINAL, COMBINED
    }

    public enum RotationType {
        /**
         * Quarter turns only, so a turned page keeps its rectangle, with width and height swapped
         * at 90 and 270.
         */
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        private final int degrees;

        RotationType(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }
    }

    private final String id;
    private final RotationType rotationType;

    public Page(String id, RotationType rotationType) {
        this.id = id;
        this.rotationType = rotationType;
    }

    public String getId() {
        return id;
    }

    public RotationType getRotationType() {
        return rotationType;
    }
}
