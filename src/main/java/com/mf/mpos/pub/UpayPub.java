/*
 * Maps the SDK's transaction types to the EMV transaction type byte.
 */
package com.mf.mpos.pub;

public class UpayPub {

    /**
     * The EMV transaction type, tag 9C, of each transaction type.
     */
    public static byte get_emv_trans_type(CommEnum.TRANSTYPE transType) {
        switch (transType) {
            case FUNC_BALANCE:
                return 0x31;
            case FUNC_VOID_SALE:
            case FUNC_REFUND:
                return 0x20;
            case FUNC_SALE:
            // Sale, and any constant that has no case of its own, gives 0x00.
            default:
                return 0x00;
        }
    }
}
