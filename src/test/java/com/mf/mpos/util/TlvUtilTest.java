package com.mf.mpos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class TlvUtilTest {

    static String hex(int bytes, String fill) {
        return fill.repeat(bytes);
    }

    @Test
    public void mapSurvivesTlvRoundTripAtEveryLengthForm() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("9C", "00");
        map.put("9F02", "000000001234");
        map.put("DF02", hex(100, "AB"));
        map.put("DF03", hex(127, "CD"));
        map.put("DF04", hex(200, "EF"));
        map.put("DF05", hex(300, "12"));
        String tlv = TlvUtil.mapToTlv(map);
        assertEquals(map, TlvUtil.tlvToMap(tlv));
        assertEquals((3 + 9 + 103 + 131 + 204 + 305) * 2, tlv.length());
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedTlvIsRefused() {
        TlvUtil.tlvToMap("9F020600000000");
    }

    @Test
    public void readsTextTlvAndTaggedData() {
        Map<String, String> map = TlvUtil.tlv2Map("00010003abc0002" + "0004中文");
        assertEquals("abc", map.get("0001"));
        assertEquals("中文", map.get("0002"));
        assertEquals("abc", TlvUtil.tvlGetData("TA", 2, "XXTA03abcYY"));
        assertNull(TlvUtil.tvlGetData("TB", 2, "XXTA03abcYY"));
    }
}
