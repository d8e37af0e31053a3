package com.calvodex.apminsight.server.dao;

/**
 * The kinds of transactions (transaction_info.transactiontype): web (HTTP) and background (BGT) transactions, with
 * the prefix their names carry in distributed traces (transaction/http/checkout for the web transaction /checkout,
 * transaction/bckgrnd/InvoiceJob for a background one).
 */
public enum TransactionType {
    HTTP("transaction/http"),
    BGT("transaction/bckgrnd/");

    private final String txnNamePrefix;

    TransactionType(String txnNamePrefix) {
        this.txnNamePrefix = txnNamePrefix;
    }

    public String getTxnNamePrefix() {
        return txnNamePrefix;
    }
}
