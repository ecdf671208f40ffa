/*
 * Robolectric tests for MRZRecognizer. Before each test the MRZ model is fetched through the SDK's
 * blob manager, and the recognizer is built on the directory that holds it. The tests read a
 * two-line passport zone from Bitmap, JPEG, BGR and NV21 input and from one area of a rotated
 * frame. They reject an image with no zone, count a failing check digit, read a three-line
 * identity card, and carry a result through a Parcel.
 */
package io.gallero.mrzscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;

import io.gallero.mrzscanner.model.MRZDocumentType;
import io.gallero.mrzscanner.model.MRZField;
import io.gallero.mrzscanner.model.MRZFieldName;
import io.gallero.mrzscanner.model.MRZRecognitionResult;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.Pictures;

import net.syvodor.snap.blob.BlobManager;
import net.syvodor.snap.injection.SdkComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRZRecognizerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private MRZRecognizer recognizer;

  @Before
  public void putTheModelInPlace() throws Exception {
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    BlobManager manager = component.blobManger();
    // The recognizer is given the parent directory of the fetched file, not the file itself.
    manager.fetch(component.blobFactory().mrzTraineddataBlob(), false);
    recognizer = new MRZRecognizer(manager.getMRZTraineddataFile().getParent());
  }

  @Test
  public void readsAPassportFromEveryKindOfImage() {
    Bitmap passport = Pictures.resource("passport_mrz.png");
    int width = passport.getWidth();
    int height = passport.getHeight();
    assertPassport(recognizer.recognizeMRZBitmap(passport, 0));
    assertPassport(recognizer.recognizeMRZJPEG(Pictures.jpeg(passport), width, height, 0));
    assertPassport(recognizer.recognizeMRZBGR(Pictures.bgr(passport), width, height, 0));
    assertPassport(recognizer.recognizeMRZ(Pictures.nv21(passport), width, height, 0));
    // A frame turned left is turned back by the rotation; the lines are in its right half.
    Bitmap frame = Pictures.turned(passport, -90);
    // For a 400x300 passport, the turned frame is 300x400 and this area is Rect(150, 0, 300, 400).
    // The left half, Rect(0, 0, 150, 400), must give no successful result.
    assertPassport(recognizer.recognizeInAreaNV21(Pictures.nv21(frame), height, width, 90,
      new Rect(height / 2, 0, height, width)));
    assertFalse(recognizer.recognizeInAreaNV21(Pictures.nv21(frame), height, width, 90,
      new Rect(0, 0, height / 2, width)).recognitionSuccessful);
  }

  private static void assertPassport(MRZRecognitionResult result) {
    assertTrue(result.recognitionSuccessful);
    assertEquals(MRZDocumentType.Passport, result.travelDocType);
    // A passport zone yields five check digits here, and all five must validate.
    assertEquals(5, result.checkDigitsCount);
    assertEquals(5, result.validCheckDigitsCount);
    assertEquals("P", result.documentCodeField().value);
    assertEquals("UTO", result.issuingStateOrOrganizationField().value);
    assertEquals("ERIKSSON", result.lastNameField().value);
    assertEquals("ANNA MARIA", result.firstNameField().value);
    assertEquals("L898902C3", result.personalNumberField().value);
    assertEquals("UTO", result.nationalityField().value);
    assertEquals("740812", result.dateOfBirthField().value);
    assertEquals("F", result.genderField().value);
    assertEquals("120415", result.dateOfExpiryField().value);
    assertEquals("ZE184226B", result.optional1Field().value);
    assertEquals(2, result.recognizedMRZLines.size());
    // The raw second line keeps its check digits and filler characters, while the field values
    // checked above exclude them.
    assertEquals("L898902C36UTO7408122F1204159ZE184226B<<<<<10", result.recognizedMRZLines.get(1).text);
  }

  @Test
  public void anImageWithoutAZoneGivesNoFields() {
    MRZRecognitionResult result = recognizer.recognizeMRZBitmap(Pictures.resource("disability_certificate.png"), 0);
    assertFalse(result.recognitionSuccessful);
    assertTrue(result.fields.isEmpty());
    assertEquals(0, result.checkDigitsCount);
    assertEquals(MRZDocumentType.Undefined, result.travelDocType);
  }

  @Test
  public void aWrongDigitIsCountedAsInvalid() {
    MRZRecognitionResult result = recognizer.recognizeMRZBitmap(Pictures.resource("passport_mrz_wrong_digit.png"), 0);
    assertFalse(result.recognitionSuccessful);
    // The birth date and the composite digit fail.
    assertEquals(5, result.checkDigitsCount);
    // Five digits are still counted but two of them fail, and the result is unsuccessful. The
    // birth date is read as 740813, where the clean passport gives 740812.
    assertEquals(3, result.validCheckDigitsCount);
    assertEquals("740813", result.dateOfBirth);
  }

  @Test
  public void readsTheThreeLinesOfAnIdentityCard() {
    MRZRecognitionResult result = recognizer.recognizeMRZBitmap(Pictures.resource("td1_mrz.png"), 0);
    assertTrue(result.recognitionSuccessful);
    assertEquals(MRZDocumentType.IDCard, result.travelDocType);
    // The identity card's values are checked through the plain string fields, not through the
    // field accessors used for the passport.
    assertEquals(4, result.validCheckDigitsCount);
    assertEquals("I", result.documentCode);
    assertEquals("D23145890", result.personalNumber);
    assertEquals("740812", result.dateOfBirth);
    assertEquals("120415", result.dateOfExpiry);
    assertEquals("UTO", result.nationality);
    assertEquals("ERIKSSON", result.lastName);
    assertEquals("ANNA MARIA", result.firstName);
    assertEquals(3, result.recognizedMRZLines.size());
  }

  @Test
  public void unknownFieldCodesSurviveAParcel() {
    MRZRecognitionResult result = recognizer.recognizeMRZBitmap(Pictures.resource("td1_mrz.png"), 0);
    // A field with code 15 is added by hand. After the round trip it must be found under
    // MRZFieldName.Unknown with its value intact.
    result.fields.add(new MRZField(15, "X", 1));
    Parcel parcel = Parcel.obtain();
    result.writeToParcel(parcel, 0);
    // The read position has to go back to the start before the creator reads back what was
    // written.
    parcel.setDataPosition(0);
    MRZRecognitionResult copy = MRZRecognitionResult.CREATOR.createFromParcel(parcel);
    assertEquals("X", copy.fieldByName(MRZFieldName.Unknown).value);
    assertEquals(MRZDocumentType.IDCard, copy.travelDocType);
    assertEquals(result.recognizedMRZLines.get(2).text, copy.recognizedMRZLines.get(2).text);
    assertEquals("D23145890", copy.personalNumberField().value);
  }
}
