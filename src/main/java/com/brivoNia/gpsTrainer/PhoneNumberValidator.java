package com.brivoNia.gpsTrainer;

import java.util.regex.Pattern;

/**
 * Checks a North American phone number entered at sign-up: "(800) 555-1212", "(800)555-1212",
 * "800-555-1212" or ten plain digits.
 */
public class PhoneNumberValidator
{
	private static final Pattern PHONE = Pattern.compile("^(\\(\\d{3}\\)\\s?|\\d{3}[-.\\s]?)\\d{3}[-.\\s]?\\d{4}$");

	public PhoneNumberValidator()
	{
	}

	public boolean validate(String phone)
	{
		return phone != null && PHONE.matcher(phone).matches();
	}
}
