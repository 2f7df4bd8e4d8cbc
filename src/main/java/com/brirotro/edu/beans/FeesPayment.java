/*
 * Gson target for one fee line: its structure id, type name, due date, total, payment details and
 * receipt id, kept as strings apart from isPaid.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class FeesPayment {

    @SerializedName("fees_structure_id")
    public String feesStructureId;

    @SerializedName("fees_type_name")
    public String feesTypeName;

    @SerializedName("due_date")
    public String dueDate;

    @SerializedName("fees_total")
    public String feesTotal;

    /**
     * A boxed Integer, so it is null rather than 0 when "is_paid" is absent.
     */
    @SerializedName("is_paid")
    public Integer isPaid;

    @SerializedName("paid_date")
    public String paidDate;

    @SerializedName("payment_type")
    public String paymentType;

    @SerializedName("transaction_no")
    public String transactionNo;

    @SerializedName("comment")
    public String comment;

    @SerializedName("receipt_id")
    public String receiptId;

    /**
     * Not annotated, so Gson only sets it from a key named "paidFlag"; otherwise it keeps false.
     */
    public boolean paidFlag = false;

}
