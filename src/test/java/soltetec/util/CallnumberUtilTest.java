package soltetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CallnumberUtilTest {

    private final CallnumberUtil util = new CallnumberUtil();

    @Test
    public void lccSortKeyAndGroup() {
        LccNum lcc = util.parseLcc("QA76.73 .J38 B47 2005");
        assertEquals("QA", lcc.getSbjCode());
        assertEquals("J38 B47", lcc.getCutter());
        assertEquals("QA 000076.7300J38 B47     02005.000", lcc.getSortVal());
        assertEquals("QA1-939", util.getLccGrp("QA76.73 .J38 B47 2005"));
        assertEquals("E151-909", util.getLccGrp("E184 .A1"));
        assertEquals("", util.getLccGrp("QA", 5000));
    }

    @Test
    public void deweyNumberIsNoLcc() {
        assertNull(util.parseLcc("512.5 SMI"));
    }

    @Test
    public void deweyNumberAndClass() {
        assertEquals("427.82", util.getDewey("427.82(AA)"));
        assertEquals("FIC", util.getDewey("fic Smith"));
        assertEquals("", util.getDewey("1234"));
        assertEquals("510.000", util.getDeweyClass("512.5"));
        assertEquals("990.000", util.getDeweyClass("999"));
        assertEquals("000.000", util.getDeweyClass(util.getDewey("005.133 SMI")));
        assertEquals("FIC", util.getDeweyClass("FIC"));
    }
}
