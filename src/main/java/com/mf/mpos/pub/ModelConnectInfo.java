/*
 * Splits a connect string into a map of field names to values for the links' connect() methods.
 */
package com.mf.mpos.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * A connect string is name=value fields split by ';', for example "mac=00:11:22:33:44:55" or
 * "vid=1155;pid=22352".
 */
public class ModelConnectInfo {

    public static Map<String, String> connectparse(String connect) {
        Map<String, String> map = new HashMap<String, String>();
        for (String field : connect.split(";")) {
            int eq = field.indexOf('=');
            // Fields with no '=', or with nothing before it, are skipped. A repeated name keeps
            // its last value, and a space inside a value, as in "mac=MP-46 TEST", is kept.
            if (eq > 0) {
                map.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
