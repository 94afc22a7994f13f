package com.selsafen.ui2.model;

/** A payment into the account. */
public class PaymentRecord {
	public String balanceBeforePayment;
	public String fundAddedTime;
	public String amount;
	public String paymentType;
}
