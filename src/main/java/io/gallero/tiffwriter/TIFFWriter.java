/*
 * Writes TIFF files by handing Android bitmaps or image file paths to native functions from a
 * library that is loaded once, when the class is initialized. Each public method converts its Java
 * arguments into what the native side takes (a path String, a Bitmap array or a String array) and
 * calls the matching native writer. It then logs the outcome under the TIFFWriter tag and returns
 * the native success flag. Plain and binarized variants exist for a single bitmap, a single file,
 * a bitmap list and a file list. Because the native writers are reached only through instance
 * methods, the native ctor has always run before any of them.
 */
package io.gallero.tiffwriter;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TIFFWriter {

    /**
     * Runs the native ctor for every new instance; the Java object itself keeps no fields.
     */
    public TIFFWriter() {
        ctor();
    }

    /**
     * The result is whatever the native writeTIFF reports. A failure is only logged, with no
     * exception or reason passed back, so callers must check the returned flag.
     */
    public boolean writeSinglePageTIFFFromBitmap(Bitmap sourceBitmap, File targetTIFFFile) {
        boolean success = writeTIFF(sourceBitmap, targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    /**
     * Same flow as writeSinglePageTIFFFromBitmap, but it calls the native binarized writer
     * instead.
     */
    public boolean writeBinarizedSinglePageTIFFFromBitmap(Bitmap sourceBitmap, File targetTIFFFile) {
        boolean success = writeBinarizedTIFF(sourceBitmap, targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeSinglePageTIFFFromFile(File sourceImageFile, File targetTIFFFile) {
        boolean success = writeTIFFFromFilePath(sourceImageFile.getPath(), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeBinarizedSinglePageTIFFFromFile(File sourceImageFile, File targetTIFFFile) {
        boolean success = writeBinarizedTIFFFromFilePath(sourceImageFile.getPath(), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeMultiPageTIFFFromBitmapList(List<Bitmap> sourceBitmaps, File targetTIFFFile) {
        // toArray with a presized array copies the list into a Bitmap[] in list order. An empty
        // list passes an empty array, and the native writer decides what that produces.
        boolean success = writeTIFFMultiPage(sourceBitmaps.toArray(new Bitmap[sourceBitmaps.size()]), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeBinarizedMultiPageTIFFFromBitmapList(List<Bitmap> sourceBitmaps, File targetTIFFFile) {
        boolean success = writeBinarizedTIFFMultiPage(sourceBitmaps.toArray(new Bitmap[sourceBitmaps.size()]), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeMultiPageTIFFFromFileList(List<File> sourceImageFiles, File targetTIFFFile) {
        // Files are reduced to their getPath() strings, kept in list order, because the native
        // writer takes a String array rather than File objects.
        List<String> sourceFilePaths = new ArrayList<String>();
        for (File file : sourceImageFiles) {
            sourceFilePaths.add(file.getPath());
        }
        boolean success = writeTIFFMultiPageFromFilePaths(sourceFilePaths.toArray(new String[sourceFilePaths.size()]), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    public boolean writeBinarizedMultiPageTIFFFromFileList(List<File> sourceImageFiles, File targetTIFFFile) {
        List<String> sourceFilePaths = new ArrayList<String>();
        for (File file : sourceImageFiles) {
            sourceFilePaths.add(file.getPath());
        }
        boolean success = writeBinarizedTIFFMultiPageFromFilePaths(sourceFilePaths.toArray(new String[sourceFilePaths.size()]), targetTIFFFile.getPath());
        if (success) Log.d("TIFFWriter", "TIFF file saved: " + targetTIFFFile.getPath());
        else Log.d("TIFFWriter", "TIFF file save failed.");
        return success;
    }

    static {
        // Loads the native library before the constructor or any native method can run. If loading
        // fails, class initialization fails and no TIFFWriter can be created.
        System.loadLibrary("scanbotsdk");
    }

    private static native boolean writeTIFF(Bitmap sourceBitmap, String targetTIFFFilePath);
    private static native boolean writeBinarizedTIFF(Bitmap sourceBitmap, String targetTIFFFilePath);
    private static native boolean writeTIFFFromFilePath(String sourceImageFilePath, String targetTIFFFilePath);
    private static native boolean writeBinarizedTIFFFromFilePath(String sourceImageFilePath, String targetTIFFFilePath);
    private static native boolean writeTIFFMultiPage(Bitmap[] sourceBitmaps, String targetTIFFFilePath);
    private static native boolean writeBinarizedTIFFMultiPage(Bitmap[] sourceBitmaps, String targetTIFFFilePath);
    private static native boolean writeTIFFMultiPageFromFilePaths(String[] sourceImageFilePaths, String targetTIFFFilePath);
    private static native boolean writeBinarizedTIFFMultiPageFromFilePaths(String[] sourceImageFilePaths, String targetTIFFFilePath);
    private static native void ctor();
}
