/*
 * A mutable record of a stored document's id, name, page count, OCR status and file size, filled
 * in through setters.
 */
package net.syvodor.snap.entity;

/**
 * A stored document. Its size is negative until its file has been written.
 */
public class Document {

    private String id;
    private String name;
    private int pagesCount;
    private OcrStatus ocrStatus;
    /**
     * Starts at -1, so a negative size shows that the file has not been written yet.
     */
    private long size = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public void setOcrStatus(OcrStatus ocrStatus) {
        this.ocrStatus = ocrStatus;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
