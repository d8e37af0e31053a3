package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * A transaction of an application (transaction_info): a web (HTTP) or background (BGT) transaction. A key
 * transaction has a key transaction id above 0.
 * JSON keys: application_id, transaction_id, transaction_name, transaction_type, key_transaction_id.
 */
public class TransactionInfo extends JSONConverter {

    private long applicationId;
    private long transactionId;
    private String transactionName;
    private String transactionType;
    private long keyTransactionId;

    private TransactionInfo() {
    }

    /**
     * @param row applicationid, transactionid, transactionname, transactiontype, keytransactionid
     */
    public TransactionInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.transactionId = StringUtils.getAsLong(row[1]);
        this.transactionName = (String) row[2];
        this.transactionType = (String) row[3];
        this.keyTransactionId = StringUtils.getAsLong(row[4]);
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public TransactionType getTransactionType() {
        return TransactionType.valueOf(transactionType);
    }

    public long getKeyTransactionId() {
        return keyTransactionId;
    }
}
