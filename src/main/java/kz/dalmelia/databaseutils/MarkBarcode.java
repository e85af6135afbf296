/*
 * Parses a scanned marking code. Input of 14 characters or fewer is kept whole as a simple code.
 * Longer input is read as a chain of GS1 elements, each a two-digit identifier and a value that
 * ends at a fixed length or at a group separator. The constructor loop and cut share the remaining
 * buffer, from which cut consumes one element per pass.
 */
package kz.dalmelia.databaseutils;

import java.util.Calendar;
import java.util.Date;

public class MarkBarcode {
    String fullBarcode;
    String barcode;

    String remaining;
    String serialNo;
    boolean isSimple;
    Date expDate;
    Date productDate;
    String lot;

    public MarkBarcode(String markBarcode) {
        fullBarcode = markBarcode;
        barcode = fullBarcode;
        isSimple = true;
        // If an unknown identifier comes first, parsing returns with isSimple still true and
        // barcode holding the whole input; a later unknown one keeps the fields read so far.
        if (markBarcode.length()>14) {
            remaining = markBarcode;
            // GS1 application identifiers: 01 GTIN, 21 serial, 17 expiry, 11 production date, 10 lot
            do {
                switch (remaining.substring(0,2)) {
                    case "01":
                        barcode = cut(16);
                        break;
                    case "21":
                        serialNo = cut(15);
                        break;
                    case "17":
                        expDate = toDate(cut(8));
                        break;
                    case "11":
                        productDate = toDate(cut(8));
                        break;
                    case "10":
                        lot = cut(12);
                        break;
                    default:
                        return;
                }
            } while (!remaining.isEmpty());
            isSimple = false;
        }
    }

    // Takes the next element (up to the group separator or the given length) and drops its identifier
    String cut(int length){
        isSimple = false;
        int i = remaining.indexOf('\u001D');
        if (i!=-1 && i<=length) length = i;
        String result;
        if (length>remaining.length()) length = remaining.length();
        result = remaining.substring(2, length);
        remaining = remaining.substring(length);
        remaining = remaining.trim();
        return result;
    }

    Date toDate(String date){
        Calendar cal = Calendar.getInstance();
        try {
            // The text is read as YYMMDD: the first two digits plus 2000 give the year, and the
            // month is reduced by one because Calendar months start at zero. Bad input is ignored,
            // so the current date comes back.
            cal.set(Integer.valueOf(date.substring(0, 2)) + 2000, Integer.valueOf(date.substring(2, 4)) - 1, Integer.valueOf(date.substring(4, 6)));
        } catch (Exception e) {}
        return cal.getTime();
    }

    public boolean isSimple() {
        return isSimple;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getFullBarcode() {
        return fullBarcode;
    }

    public Date getProductDate() {
        return productDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public String getLot() {
        return lot == null ? "" : lot;
    }

    public String getSerialNo() {
        return serialNo == null ? "" : serialNo;
    }
}
