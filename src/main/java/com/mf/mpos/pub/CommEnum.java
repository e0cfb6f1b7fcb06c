/*
 * Enums for connection modes, communication results and transaction types used across the SDK. Two
 * of them carry a byte value that toByte() returns.
 */
package com.mf.mpos.pub;

public class CommEnum {

    /**
     * 连接方式
     */
    public enum CONNECTMODE {
        BLUETOOTH, AUDIO, BLE, HID
    }

    /**
     * 通信结果
     */
    public enum COMMRET {
        SUCCESS, TIMEOUT, CANCEL, CONNFAIL, CONNDISCONNECT, OTHERERR
    }

    /**
     * 交易类型
     */
    public enum TRANSTYPE {
        FUNC_SALE, FUNC_BALANCE, FUNC_VOID_SALE, FUNC_REFUND
    }

    /**
     * IC卡交易流程
     */
    public enum EMVEXECTYPE {
        /**
         * toByte() returns the byte this constant is built with.
         */
        FULL((byte) 0x01);

        private final byte value;

        EMVEXECTYPE(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return value;
        }
    }

    /**
     * 电子现金执行模式
     */
    public enum ECASHPERMIT {
        /**
         * As with EMVEXECTYPE, toByte() returns the byte given here.
         */
        FORBIT((byte) 0x00);

        private final byte value;

        ECASHPERMIT(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return value;
        }
    }
}
