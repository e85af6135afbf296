/*
 * Subclasses the ZXing embedded capture screen unchanged, giving QRActivity its own capture class
 * to launch.
 */
package kz.dalmelia.databaseutils.hardware.qr;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
