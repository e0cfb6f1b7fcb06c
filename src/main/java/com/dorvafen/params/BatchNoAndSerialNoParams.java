/*
 * Holds the batch and serial strings that setBatchNoAndSerialNo sends as a pair; their length and
 * digits are not checked here.
 */
package com.dorvafen.params;

/**
 * 批次号和流水号，各6位数字
 */
public class BatchNoAndSerialNoParams {
    private String batchNo;
    private String serialNo;

    public BatchNoAndSerialNoParams(String batchNo, String serialNo) {
        this.batchNo = batchNo;
        this.serialNo = serialNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getSerialNo() {
        return serialNo;
    }
}
