package com.selsafen.ui2.model;

/** A balance transfer between two accounts. */
public class TransferRecord {
	public String toAccount;
	public String transferredDate;
	public String amount;
	public String fromAccount;
}
