/*
 * Carries a trainer account as plain mutable fields with getters and setters, and validates
 * nothing. The Boolean fields may be null, which getGender reads as female. getAge derives an age
 * in whole years from birthDate with the device's calendar.
 */
package com.brivoNia.gpsTrainer;

import java.util.Calendar;

/**
 * A trainer account as stored in the Users table and exchanged with the web service.
 */
public class User
{
	private String login;
	private String password;
	private String firstName;
	private String lastName;
	private String country;
	private String street;
	private String city;
	private String state;
	private String email;
	private DateTime birthDate;
	private Boolean isMale;
	/**
	 * The no-argument constructor leaves this at 0, the key RestoreDatabase gives its "Open"
	 * racing categories.
	 */
	private int racingCategoryKey;
	private Boolean isActive;
	private String phoneNumber;
	private Boolean wantsEmails;
	private DateTime expirationDate;

	public User()
	{
	}

	/**
	 * Takes the fields in the order they are declared and stores each reference as given.
	 */
	public User(String login, String password, String firstName, String lastName, String country, String street,
			String city, String state, String email, DateTime birthDate, Boolean isMale,
			int racingCategoryKey, Boolean isActive, String phoneNumber, Boolean wantsEmails, DateTime expirationDate)
	{
		this.login = login;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.country = country;
		this.street = street;
		this.city = city;
		this.state = state;
		this.email = email;
		this.birthDate = birthDate;
		this.isMale = isMale;
		this.racingCategoryKey = racingCategoryKey;
		this.isActive = isActive;
		this.phoneNumber = phoneNumber;
		this.wantsEmails = wantsEmails;
		this.expirationDate = expirationDate;
	}

	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public DateTime getBirthDate() { return birthDate; }
	public void setBirthDate(DateTime birthDate) { this.birthDate = birthDate; }
	public Boolean IsMale() { return isMale; }
	public void setIsMale(Boolean isMale) { this.isMale = isMale; }
	public int getRacingCategoryKey() { return racingCategoryKey; }
	public void setRacingCategoryKey(int racingCategoryKey) { this.racingCategoryKey = racingCategoryKey; }
	public Boolean IsActive() { return isActive; }
	public void setIsActive(Boolean isActive) { this.isActive = isActive; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public Boolean getWantsEmails() { return wantsEmails; }
	public void setWantsEmails(Boolean wantsEmails) { this.wantsEmails = wantsEmails; }
	public DateTime getExpirationDate() { return expirationDate; }
	public void setExpirationDate(DateTime expirationDate) { this.expirationDate = expirationDate; }

	/** "M" or "F", as stored in the Users.Sex column. */
	public String getGender()
	{
		// Boolean.TRUE.equals makes a null isMale give "F" instead of throwing on unboxing.
		return Boolean.TRUE.equals(isMale) ? "M" : "F";
	}

	/** Age in whole years today. */
	public int getAge()
	{
		Calendar born = Calendar.getInstance();
		// birthDate must be set. setTimeInMillis reads its total milliseconds as time since the
		// epoch, in the same default time zone as now.
		born.setTimeInMillis(birthDate.getTotalMilliseconds());
		Calendar now = Calendar.getInstance();
		// The year difference still counts a birthday that may not have come yet this year.
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// One year comes off while the birthday is still ahead: an earlier month, or the same
		// month and an earlier day. Someone born on the 29th of February ages on the 1st of March
		// in a non-leap year, because on the 28th the day is still before the 29th.
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == born.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)))
			age--;
		return age;
	}
}
