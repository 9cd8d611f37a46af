package soltetec.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ISBNValidatorTest {

    @Test
    public void convertsBothWays() {
        assertEquals("0306406152", ISBNValidator.ISBN1310("9780306406157"));
        assertEquals("9780306406157", ISBNValidator.ISBN1013("0306406152"));
        assertEquals("080442957X", ISBNValidator.ISBN1310("9780804429573"));
    }

    @Test
    public void nonDigitGivesEmpty() {
        assertEquals("", ISBNValidator.ISBN1310("978030640X157"));
        assertEquals("", ISBNValidator.ISBN1013("03064X6152"));
    }
}
