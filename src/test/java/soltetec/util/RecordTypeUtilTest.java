package soltetec.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTypeUtilTest {

    @Test
    public void typeFromLeader() {
        assertEquals("video", RecordTypeUtil.getRecordType("00000cgm a2200000 a 4500", "", "", ""));
        assertEquals("musicRecording", RecordTypeUtil.getRecordType("00000cjm a2200000 a 4500", null, null, null));
        assertEquals("serial", RecordTypeUtil.getRecordType("00000cas a2200000 a 4500", "", "", ""));
    }

    @Test
    public void bookWhenNothingMatches() {
        assertEquals("book", RecordTypeUtil.getRecordType("00000cam a2200000 a 4500", "", "", ""));
        assertEquals("book", RecordTypeUtil.getRecordType(null, null, null, null));
    }
}
