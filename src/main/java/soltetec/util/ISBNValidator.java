package soltetec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 The ISBNValidator class is a utility class containing a few static methods
 for ISBN validation.

 so far, these two methods convert ISBN 10 to 13 and 13 to 10
 */
public final class ISBNValidator {

    /**
     * Index 10 gives X for an ISBN-10 check value of 10, and index 11 gives 0 when the sum divides
     * by 11.
     */
    private static String CheckDigits = "0123456789X0";

    /**
     * *** Extracts the first ISBN-like number from the string
     * @param myStr
     * @return
     */
    static String fixISBN(String myStr) {

        String ISBNstr = myStr;

        // Takes the first run of at least ten digit, X or hyphen characters that starts and ends
        // with a digit or X. Hyphens stay in the result. With no such run the input is returned
        // unchanged.
        Pattern isbnP = Pattern.compile("([\\D^x^X]*)([\\dxX][\\dxX-]{8,}[\\dxX])([\\D^x^X]*)");
        Matcher m = isbnP.matcher(myStr);
                
        if (m.find()) {
            ISBNstr = m.group(2);
        }             
       
        return ISBNstr;

    }

    /**
     * Only 0-9 convert; X and everything else give -1, which both converters treat as an error.
     */
    public static int CharToInt(char ch) {
        int i;

        switch (ch) {
            case '0':
                i = 0;
                break;
            case '1':
                i = 1;
                break;
            case '2':
                i = 2;
                break;
            case '3':
                i = 3;
                break;
            case '4':
                i = 4;
                break;
            case '5':
                i = 5;
                break;
            case '6':
                i = 6;
                break;
            case '7':
                i = 7;
                break;
            case '8':
                i = 8;
                break;
            case '9':
                i = 9;
                break;
            default:
                i = -1;
                break;
        }
        return (i);
    }

    /**
     * ******
     * Calculates the ISBN 10 check digit ***
     * @param ISBN
     * @return
     */
    public static String ISBN1310(String ISBN) {

        int i;
        int cDigit;
        int ISBNdigitVal;
        boolean Errors = false;
        int ISBNtot = 0;
        char ch;
        String str;
        String ISBN10;

        // Drops the first three characters and the check digit, so the input needs at least twelve
        // characters. For "9780306406157" the weighted sum of "030640615" is 130, and 11 - 130 %
        // 11 = 2 gives "0306406152".
        ISBN10 = ISBN.substring(3, 12);

        for (i = 0; i < 9; i++) {
            if (!Errors) {
                ch = ISBN10.charAt(i);
                ISBNdigitVal = CharToInt(ch);
                if (ISBNdigitVal == -1) {
                    Errors = true;
                } else {
                    ISBNtot = ISBNtot + ISBNdigitVal * (10 - i);
                }
            }
        }

        if (Errors) {
            return "";
        }

        // Ranges from 1 to 11, matching the CheckDigits indexes.
        cDigit = 11 - ISBNtot % 11;

        str = ISBN10 + CheckDigits.substring(cDigit, cDigit + 1); //pick out the desired check digit

        return (str);

    }

    /**
     * ******
     * Calculates the ISBN 13 check digit
     * @param ISBN
     * @return
     */
    public static String ISBN1013(String ISBN) {
        int i;
        int mltply;
        int cDigit;
        String ISBN13;
        int ISBNdigitVal;
        boolean Errors = false;
        int ISBNtot = 0;
        char ch;

        // The first nine characters get a fixed 978 prefix; any tenth character, the old check
        // digit, is dropped.
        ISBN13 = "978" + ISBN.substring(0, 9); // ISBN is a string not a number

        for (i = 0; i < 12; i++) {
            if (Errors) {
                break;
            }
            ch = ISBN13.charAt(i);
            ISBNdigitVal = CharToInt(ch);
            if (ISBNdigitVal == -1) {
                Errors = true;
            } else {
                // Weights alternate 1 and 3 from the first digit. "978030640615" sums to 93, so
                // the check digit is 10 - 3 = 7.
                if (i % 2 == 0) {
                    mltply = 1;
                } else {
                    mltply = 3;
                }

                ISBNtot = ISBNtot + ISBNdigitVal * mltply;
            }
        }

        if (Errors) {
            return "";
        }

        cDigit = ISBNtot % 10;

        // A zero remainder stays 0 rather than becoming 10.
        if (cDigit != 0) {
            cDigit = 10 - cDigit;
        }

        return (ISBN13 + CheckDigits.substring(cDigit, cDigit + 1)); //pick out the desired check digit

    }
}
