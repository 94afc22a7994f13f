package com.selsafen.ui2.model;

/** A destination country and its rate per minute. */
public class CountryRate {
	public String countryName;
	public String rate;
}
