/*
 * Holder pairing a country name with a flag string, each stored and returned unchanged.
 */
package com.melsanor.model;

public class CountryListInfo{	
	private String countryName;
	private String countryFlag;
	
	public void setCountryName(String name) {
		countryName = name;
	}
	public String getCountryName(){
		return countryName;
	}
	public void setCountryFlag(String name) {
		countryFlag = name;
	}
	public String getCountryFlag(){
		return countryFlag;
	}
}
