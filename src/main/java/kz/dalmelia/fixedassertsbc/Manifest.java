/*
 * Holds the scanner result receiver permission name as a string constant.
 */
package kz.dalmelia.fixedassertsbc;

public final class Manifest {
    public static final class permission {
        public static final String SCANNER_RESULT_RECEIVER = "device.sdk.sample.scanner.permission.SCANNER_RESULT_RECEIVER";
    }
}
