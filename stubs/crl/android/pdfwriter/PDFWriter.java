/*
 * Stand-in for the Android PDF Writer library's PDFWriter (not served from Maven Central): the
 * members the SDK calls, writing a real PDF whose pages show JPEG images, embedded as they are.
 */
package crl.android.pdfwriter;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFWriter {

    /** The PDF objects in number order; object 1, the page tree, is written last. */
    private final List<byte[]> objects = new ArrayList<>();
    private final StringBuilder kids = new StringBuilder();
    private final StringBuilder content = new StringBuilder();
    private final StringBuilder images = new StringBuilder();
    private int pageCount;
    private int width = -1;
    private int height;
    private String documentInfo = "";

    public PDFWriter() {
        objects.add(null);
    }

    /**
     * Starts a page of the given size in PDF units; the page before it is finished.
     */
    public void newPage(int width, int height) {
        finishPage();
        this.width = width;
        this.height = height;
    }

    /**
     * Draws the JPEG file, turned counterclockwise by the given degrees, as large as fits the
     * width and height, centred on the page.
     */
    public void addJPGImageKeepRatio(int width, int height, int rotationDegrees, String jpegFilePath) throws IOException {
        byte[] jpeg = Files.readAllBytes(Paths.get(jpegFilePath));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        int iw = bounds.outWidth, ih = bounds.outHeight;
        int image = add(stream(String.format(Locale.ROOT, "/Type /XObject /Subtype /Image /Width %d /Height %d "
                + "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", iw, ih), jpeg));
        double angle = Math.toRadians(rotationDegrees);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double scale = Math.min(width / (Math.abs(iw * cos) + Math.abs(ih * sin)),
                height / (Math.abs(iw * sin) + Math.abs(ih * cos)));
        double a = iw * scale * cos, b = iw * scale * sin, c = -ih * scale * sin, d = ih * scale * cos;
        double e = this.width / 2.0 - (a + c) / 2, f = this.height / 2.0 - (b + d) / 2;
        content.append(String.format(Locale.ROOT, "q %.4f %.4f %.4f %.4f %.4f %.4f cm /Im%d Do Q\n", a, b, c, d, e, f, image));
        images.append(String.format(Locale.ROOT, "/Im%d %d 0 R ", image, image));
    }

    /**
     * The entries of the document information dictionary, as PDF text.
     */
    public void setDocumentInfo(String info) {
        documentInfo = info;
    }

    public void write(OutputStream out) throws IOException {
        finishPage();
        objects.set(0, text("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>"));
        int catalog = add(text("<< /Type /Catalog /Pages 1 0 R >>"));
        int info = add(text("<< " + documentInfo + " >>"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.writeBytes(text("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.size()));
            pdf.writeBytes(text((i + 1) + " 0 obj\n"));
            pdf.writeBytes(objects.get(i));
            pdf.writeBytes(text("\nendobj\n"));
        }
        int start = pdf.size();
        xref.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root ").append(catalog)
                .append(" 0 R /Info ").append(info).append(" 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        pdf.writeBytes(text(xref.toString()));
        pdf.writeTo(out);
    }

    private void finishPage() {
        if (width < 0) {
            return;
        }
        int contents = add(stream("", text(content.toString())));
        int page = add(text(String.format(Locale.ROOT, "<< /Type /Page /Parent 1 0 R /MediaBox [0 0 %d %d] "
                + "/Resources << /XObject << %s>> >> /Contents %d 0 R >>", width, height, images, contents)));
        kids.append(page).append(" 0 R ");
        pageCount++;
        content.setLength(0);
        images.setLength(0);
        width = -1;
    }

    private int add(byte[] object) {
        objects.add(object);
        return objects.size();
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(text("<< " + dictionary + " /Length " + data.length + " >>\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(text("\nendstream"));
        return out.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
