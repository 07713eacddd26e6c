package com.brivoNia.gpsTrainer;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address entered at sign-up.
 */
public class EmailValidator
{
	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	public EmailValidator()
	{
	}

	public boolean validate(String email)
	{
		return email != null && EMAIL.matcher(email).matches();
	}
}
