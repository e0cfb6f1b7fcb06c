/*
 * Converts between BER-style TLV data, given as hex strings or bytes, and maps of uppercase hex
 * tag to uppercase hex value, and also reads a text format of tag, decimal length and value.
 * tlvToMap(String) turns hex into bytes with hexStringToByte, then tlvToMap(byte[]) walks tag,
 * length and value, checking bounds with checkRemaining and rendering each field with bcd2str.
 * mapToTlv runs the reverse path through mapToTlvBytes and bcd2str. tlv2Map, getStringLen and
 * getSubString count in GBK bytes, while tvlGetData counts in characters. All members are static
 * and share no state.
 */
package com.mf.mpos.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class TlvUtil {

    /**
     * tlv 测试
     */
    public static void main(String[] args) {

        // Each sample is parsed and printed pair by pair; the printed order follows HashMap
        // iteration, not the order the tags appear in the input.
        String tlvString = "9F2608B100D88AEC7D259C9F2701809F101307000103A00012010A010000050000810914A49F37046E33B3E09F36021942950500000010009A031309109C01009F02060000000001005F2A02015682027C009F1A0201569F03060000000000009F3303E0F9C89F34031E03009F3501229F1E0838333230494343008408A0000003330101029F090200209F410400000238";
        Map<String,String> tlvMap = tlvToMap(tlvString);
        for (String key : tlvMap.keySet()) {
            System.out.print("key = "+key);
            System.out.println(" ||  value = "+ tlvMap.get(key));
        }
        System.out.println("------------------------------------------------");
        String str = "9F0605A0000003339F22010BDF050420301231DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C";
        Map<String,String> map = tlvToMap(str);
        for (String key : map.keySet()) {
            System.out.print("key = "+key);
            System.out.println(" ||  value = "+ map.get(key));
        }
    }

    /**
     * TLV 字符串 转 Map
     * @param s	String
     * @return	Map<String, String>
     */
    public static Map<String,String> tlvToMap(String s) {
        // hexStringToByte reads two characters per byte, so an odd-length string loses its final
        // character before parsing starts.
        return tlvToMap(hexStringToByte(s));
    }

    /**
     * 	标签+ 长度+ 数值
     * @param buffer	bytes
     * @return 	Map<String, String>
     */
    public static Map<String,String> tlvToMap(byte[] buffer) {
        // pos is the single cursor shared by the tag, length and value reads; every read first
        // passes checkRemaining, so truncated input throws IllegalArgumentException instead of
        // reading past the end.
        int pos = 0;
        Map<String,String> map = new HashMap<String,String>();
        while(pos < buffer.length) {
            // A first tag byte whose low five bits are all set marks a two-byte tag, and exactly
            // two bytes are taken: 0x9F & 0x1F is 0x1F, giving a tag like "9F26", while 0x82 &
            // 0x1F is 0x02, giving the one-byte tag "82".
            if((buffer[pos] & 0x1F)==0x1F) {
                // 取标签 2byte
                byte[] tag = new byte[2];
                checkRemaining(buffer, pos, tag.length);
                System.arraycopy(buffer, pos, tag, 0, tag.length);
                pos+=tag.length;
                //取长度
                int len = 0;
                checkRemaining(buffer, pos, 1);
                // The byte is signed, so >> 7 gives 0 for 0x00 to 0x7F and -1 for 0x80 to 0xFF;
                // only the first range is treated as a short-form length.
                if((buffer[pos] >> 7)==0) {// 第8位（0高7位0） 短格式定义
                    len = buffer[pos];
                    pos++;
                }else {//第8位（0高8位1） 长格式定义 , 低7位标识字符个数
                    // The low seven bits count the length bytes that follow, e.g. 0x81 0xF8 gives
                    // one byte and a length of 248.
                    int len_temp = buffer[pos] & 0x7f;	//保留后7位
                    pos++;	//跳过长度标识
                    checkRemaining(buffer, pos, len_temp);
                    for(int i=0;i<len_temp;i++) {
                        // Big-endian accumulation, with & 0xFF stopping sign extension: 0x82 0x01
                        // 0x2C gives 0x012C = 300. Four bytes with a high first byte overflow to a
                        // negative len, which checkRemaining then rejects.
                        len = (len<<8) + (buffer[pos] & 0xFF);
                        pos+=1;
                    }
                }
                // 取数值  byte[] value; length
                checkRemaining(buffer, pos, len);
                byte[] value = new byte[len];
                System.arraycopy(buffer, pos, value, 0, value.length);
                pos+=value.length;
                // A repeated tag overwrites the earlier value, since the map is a HashMap.
                map.put(bcd2str(tag), bcd2str(value));
            }else {
                // Single-byte tag path; the length and value reads match the two-byte branch
                // above.
                byte[] tag = new byte[1];
                checkRemaining(buffer, pos, tag.length);
                System.arraycopy(buffer, pos, tag, 0, tag.length);
                pos+=tag.length;
                int len = 0;
                checkRemaining(buffer, pos, 1);
                if((buffer[pos] >> 7)==0) {
                    len = buffer[pos];
                    pos++;
                }else {
                    int len_temp = buffer[pos] & 0x7f;
                    pos++;
                    checkRemaining(buffer, pos, len_temp);
                    for(int i=0;i<len_temp;i++) {
                        len = (len<<8) + (buffer[pos] & 0xFF);
                        pos+=1;
                    }
                }
                // 取数值  byte[] value; length
                checkRemaining(buffer, pos, len);
                byte[] value = new byte[len];
                System.arraycopy(buffer, pos, value, 0, value.length);
                pos+=value.length;
                map.put(bcd2str(tag), bcd2str(value));
            }
        }
        return map;
    }

    private static void checkRemaining(byte[] buffer, int pos, int need) {
        // Comparing against buffer.length - pos avoids the int overflow that pos + need could hit,
        // and need < 0 catches an overflowed length.
        if (need < 0 || need > buffer.length - pos) {
            throw new IllegalArgumentException("TLV length out of range at " + pos + ": " + need);
        }
    }
    /**
     * bcd 转 string
     * @param bytes
     * @return
     */
    public static String bcd2str(byte[] bytes) {
        // Hex-encodes each byte as two digits, high nibble first; & 0x0f after the shift drops
        // sign bits, so 0x9F becomes "9F" and not a negative index. An empty array gives "".
        char temp[] = "0123456789abcdef".toCharArray(), val[] = new char[bytes.length * 2];
        // 将bytes字节数组中的每个字节拆分成2个16进制整数
        for (int i = 0; i < bytes.length; i++) {
            val[i * 2] = temp[(bytes[i] >> 4) & 0x0f];
            val[i * 2 + 1] = temp[bytes[i] & 0x0f];
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < val.length; i++) {
            sb.append(val[i]);
        }
        // The digit table is lowercase, so the result is uppercased to match the keys and values
        // used elsewhere.
        return sb.toString().toUpperCase();
    }

    /**
     * hex 转字节
     * @param hex
     * @return
     */
    public static byte[] hexStringToByte(String hex) {
        // Uppercasing first lets lowercase digits be found in toByte's uppercase table.
        String upperHex = hex.toUpperCase();
        int len = (upperHex.length() / 2);
        byte[] result = new byte[len];
        char[] chars = upperHex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first character supplies the high nibble, e.g. "3F" becomes 0x3F.
            result[i] = (byte) (toByte(chars[pos]) << 4 | toByte(chars[pos + 1]));
        }
        return result;
    }

    private static byte toByte(char c) {
        // Gives -1 for any character outside 0-9 and A-F.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    private static class TlvException extends Exception{
        public TlvException(String message) {
            super(message);
        }
    }

    /**
     * Reads a text format made of a four-byte tag, a four-digit decimal length and that many bytes
     * of value, all measured in GBK bytes, so a double-byte character counts as 2. For example
     * "TAG10003abc" gives {"TAG1"="abc"}. If the encoding is unavailable, bytes stays empty and an
     * empty map is returned.
     */
    public static Map<String, String> tlv2Map(String tlv) {
        Map<String, String> map = new HashMap<String, String>();
        int index = 0;
        byte[] bytes = new byte[] {};
        try {
            bytes = tlv.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] tlvTag = new byte[4];
        byte[] len = new byte[4];
        try {

            while (index < bytes.length) {
                // 读取4个字节的tag
                System.arraycopy(bytes, index, tlvTag, 0, tlvTag.length);
                index += tlvTag.length;
                String tag = new String(tlvTag, "GBK");
                // 读取值长度
                System.arraycopy(bytes, index, len, 0, len.length);
                index += len.length;
                // A length that is not digits throws NumberFormatException; it and any
                // out-of-range copy are caught below, and the map then holds only the entries read
                // before the failure.
                int lenVal = Integer.parseInt(new String(len, "GBK"));
                // 读取值
                byte[] tmpValue = new byte[lenVal];
                System.arraycopy(bytes, index, tmpValue, 0, tmpValue.length);
                index += tmpValue.length;
                String value = new String(tmpValue, "GBK");

                // 放入map
                map.put(tag, value);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * 获取字符串的字节长度
     * @param str
     * @return
     */
    public static int getStringLen(String str) {
        // Returns the GBK byte count, and 0 for null or empty input.
        byte[] strbytes = new byte[] {};
        if (null != str && str.length() > 0) {
            try {
                strbytes = str.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != strbytes) {
                return strbytes.length;

            }
        }
        return 0;
    }

    /**
     * bufStart到bufEnd间字符串的字符串
     * @param str
     * @param bufStart
     * @param bufEnd
     * @return
     */
    public static String getSubString(String str, int bufStart, int bufEnd) {
        byte[] strbytes = new byte[] {};
        // Offsets are GBK byte positions, not character indexes; an empty or reversed range
        // returns null.
        if (bufStart >= bufEnd) {

            return null;
        }
        int len = bufEnd - bufStart;
        try {
            strbytes = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[len];
        // A range past the end of the encoded bytes throws here, and nothing in this method
        // catches it.
        System.arraycopy(strbytes, bufStart, buffer, 0, buffer.length);
        String strValue = null;
        try {
            strValue = new String(buffer, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return strValue;
    }


    public static String mapToTlv(Map<String,String> map) {
        // Encodes the map to bytes, then renders them as an uppercase hex string.
        return bcd2str(mapToTlvBytes(map));
    }

    public static byte[] mapToTlvBytes(Map<String,String> map) {

        // The first pass counts in hex characters (two per byte) so the buffer can be sized once;
        // its thresholds must match the second pass exactly, or the buffer ends up too short or
        // too long.
        int len = 0;
        for (Map.Entry<String,String> entry : map.entrySet()) {
            len += entry.getKey().length();
            if(null != entry.getValue()) {
                // 获取数值长度, in bytes, as the second pass measures it
                int val_len = entry.getValue().length() / 2;
                // Length field size in hex characters: 1 to 126 bytes takes one length byte, 0 and
                // 127 to 254 take 0x81 plus one byte, and 255 to 65534 take 0x82 plus two bytes.
                // For example {"9F02"="000000000100"} counts 4 + 2 + 12 = 18 characters, which is
                // 9 bytes.
                if(val_len < 127 && val_len > 0) {
                    len += 2;
                }else if(val_len < 255) {
                    len += 4;
                }else if(val_len < 65535) {
                    len += 6;
                }else {
                    Log.e("", "长度超出");
                }
                // 数值
                len += entry.getValue().length();
            }else {
                Log.e("", "值为空");
                // 空值仍写入1个字节的长度
                len += 2;
            }
        }
        // The counts above are in hex characters, so halving gives the byte size.
        byte[] buffer = new byte[len/2 ];

        int tlv_index = 0;
        // Output order follows the map's iteration order; a LinkedHashMap keeps insertion order.
        for (Map.Entry<String,String> entry : map.entrySet()) {
            // 标签
            byte[] b = hexStringToByte(entry.getKey());
            System.arraycopy(b, 0, buffer, tlv_index, b.length);
            tlv_index += b.length;
            if(null != entry.getValue()) {

                byte[] val = hexStringToByte(entry.getValue());
                // 获取数值长度
                int val_len = val.length;
                if(val_len < 127 && val_len > 0) {
                    buffer[tlv_index] = (byte) val.length;
                    tlv_index+=1;					// 1个字节
                    // 数值
                    System.arraycopy(val, 0, buffer, tlv_index, val.length);
                    tlv_index+= val.length;
                }else if(val_len < 255) {
                    // Long form with one length byte, e.g. a 200-byte value is written as 0x81
                    // 0xC8.
                    buffer[tlv_index] = (byte) 0x81;
                    tlv_index+=1;
                    buffer[tlv_index] = (byte) val.length;
                    tlv_index+=1;
                    // 数值
                    System.arraycopy(val, 0, buffer, tlv_index, val.length);
                    tlv_index+= val.length;
                }else if(val_len < 65535) {
                    // Long form with two big-endian length bytes, e.g. 300 is written as 0x82 0x01
                    // 0x2C.
                    buffer[tlv_index] = (byte) 0x82;
                    tlv_index+=1;
                    buffer[tlv_index] = (byte)((val_len >> 8) & 0xff); // 长度的高字节
                    tlv_index+=1;
                    buffer[tlv_index] = (byte)(val_len & 0xff); 	    // 长度的低字节
                    tlv_index+=1;
                    // 数值
                    System.arraycopy(val, 0, buffer, tlv_index, val.length);
                    tlv_index+= val.length;
                }else {
                    Log.e("", "长度超出");
                }
            }else {
                // A null value is written as a zero length with no value bytes.
                buffer[tlv_index] = 0;	// 1个字节
                tlv_index+=1;
            }
        }
        return buffer;
    }

    /**
     *
     * @param tag
     * @param len	长度 所占字节数
     * @param src
     * @return
     */
    public static String tvlGetData(String tag, int len, String src) {
        // 获取tag
        int index = src.indexOf(tag);
        // Finds the first place the tag appears anywhere in src, including inside another value;
        // len is the number of decimal digit characters in the length field. For example
        // tvlGetData("AB", 2, "AB03xyz") reads "03" and returns "xyz". A tag that is absent
        // returns null, while a short string or non-digit length throws.
        if(index != -1) {
            // 获取tag + len
            int offset = index + tag.length();
            // 获取length
            String tmpLen = src.substring(offset, offset+len);
            int lens = Integer.parseInt(tmpLen);

            offset += len;
            String tmpData = src.substring(offset, offset+lens);
            return tmpData;
        }else {
            return null;
        }
    }

}
