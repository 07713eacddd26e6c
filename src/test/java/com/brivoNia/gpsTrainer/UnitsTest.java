/*
 * Checks Distance and Speed as the app's preferences and screens use them: parsing text and
 * refusing malformed text, the toString round trip, conversion, comparison and equality across
 * units, arithmetic, and "#0.0 u" formatting. It also checks the tenths-of-a-second TimeSpan
 * display and the signup email and phone validators. Each test stands alone, and the only state
 * they share is the Robolectric application context, which is passed to the methods that take a
 * Context.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brivoNia.gpsTrainer.exception.ArgumentException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Distance and Speed as the preferences (Parse of the XML defaults, toString kept in saved state)
 * and the screens and announcements (conversions, cross-unit comparisons, "#0.0 u" display) use
 * them, and the Signup validators.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
	/**
	 * Passed to every Parse, constructor and formatting overload that takes a Context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void distanceParsesWhatPreferencesStoreAndPrintsItBack() throws ArgumentException {
		Distance mile = Distance.Parse(context, "1 mi");
		assertEquals(DistanceUnit.StatuteMiles, mile.getDistanceUnit());
		assertEquals(1.0, mile.getValue(), 0);
		Distance meters = new Distance(context, "500 m");
		assertEquals(DistanceUnit.Meters, meters.getDistanceUnit());
		assertEquals(500.0, meters.getValue(), 0);
		// No space is needed between number and unit, so "0.1km" still yields kilometres.
		assertEquals(DistanceUnit.Kilometers, Distance.Parse(context, "0.1km").getDistanceUnit());

		// ForEveryPreference parcels toString() and reads it back with Parse
		for (Distance d : new Distance[] { Distance.FromStatuteMiles(0.1), Distance.FromMeters(100),
				Distance.FromKilometers(1.5), Distance.FromFeet(0.0001) }) {
			// A delta of 0 demands an exact round trip, so toString must keep even 0.0001 ft
			// without rounding it to 0.
			Distance back = Distance.Parse(context, d.toString());
			assertEquals(d.getDistanceUnit(), back.getDistanceUnit());
			assertEquals(d.getValue(), back.getValue(), 0);
		}

		// what the course and race screens show
		assertEquals("1.6 km", Distance.FromStatuteMiles(1).ToKilometers().toString(context, "#0.0 u"));
		assertEquals("3.1 mi", Distance.FromKilometers(5).ToStatuteMiles().toString(context, "#0.0 u"));
	}

	@Test
	public void malformedDistanceTextIsRefused() {
		// Covers null, empty, a unit with no number, a number with two points and an unknown unit.
		// fail throws AssertionError, which the ArgumentException catch does not swallow, so any
		// text that parses ends the test.
		for (String s : new String[] { null, "", "mi", "1.2.3 mi", "5 parsecs" }) {
			try {
				Distance.Parse(context, s);
				fail("parsed \"" + s + "\"");
			} catch (ArgumentException expected) {
			}
			try {
				new Distance(context, s);
				fail("constructed from \"" + s + "\"");
			} catch (ArgumentException expected) {
			}
		}
	}

	@Test
	public void distanceConvertsAndComparesAcrossUnits() {
		assertEquals(1.609344, Distance.FromStatuteMiles(1).ToKilometers().getValue(), 1e-9);
		assertEquals(5280.0, Distance.FromStatuteMiles(1).ToFeet().getValue(), 1e-6);
		assertEquals(1.5, Distance.FromMeters(1500).ToKilometers().getValue(), 1e-12);
		assertEquals(100.0, Distance.FromCentimeters(10000).ToMeters().getValue(), 1e-9);

		assertEquals(Distance.FromKilometers(1), Distance.FromMeters(1000));
		// Equal distances in different units must also share a hash code, as the Object contract
		// requires of equal objects.
		assertEquals(Distance.FromKilometers(1).hashCode(), Distance.FromMeters(1000).hashCode());
		// 1 mi = 1.609344 km lies between 1.6 and 1.61 km, so one comparison is true each way.
		assertTrue(Distance.FromStatuteMiles(1).IsGreaterThan(Distance.FromKilometers(1.6)));
		assertTrue(Distance.FromStatuteMiles(1).IsLessThan(Distance.FromKilometers(1.61)));
		assertTrue(Distance.FromFeet(300).IsLessThan(Distance.FromMeters(100)));
		// 164 ft is 49.9872 m, so 50 m is greater by only about 1.3 cm.
		assertTrue(Distance.FromMeters(50).compareTo(Distance.FromFeet(164)) > 0);
		assertTrue(Distance.FromMeters(0).isEmpty());
		assertTrue(Distance.Empty.IsLessThan(Distance.FromMeters(1)));
		assertTrue(Distance.FromKilometers(1).IsMetric());
		assertFalse(Distance.FromStatuteMiles(1).IsMetric());

		// arithmetic keeps the receiver's unit
		Distance sum = Distance.FromKilometers(1).Add(Distance.FromMeters(500));
		assertEquals(DistanceUnit.Kilometers, sum.getDistanceUnit());
		assertEquals(1.5, sum.getValue(), 1e-12);
		assertEquals(0.5, Distance.FromKilometers(1).Subtract(Distance.FromMeters(500)).getValue(), 1e-12);
		// Divide by a Distance gives a plain ratio (1000 m / 500 m = 2), while Divide by a number
		// gives a Distance in the receiver's unit.
		assertEquals(2.0, Distance.FromKilometers(1).Divide(Distance.FromMeters(500)), 1e-12);
		assertEquals(0.25, Distance.FromKilometers(1).Divide(4).getValue(), 1e-12);
		assertEquals(3.0, Distance.FromStatuteMiles(1.5).Multiply(2).getValue(), 1e-12);
	}

	@Test
	public void speedConvertsComparesAndPrints() {
		Speed s = Speed.FromMetersPerSecond(10);
		// 10 m/s times 3.6 is 36 km/h; divided by 0.44704 m/s per mph it is about 22.369 mph; and
		// it is 0.01 km/s.
		assertEquals(36.0, s.ToKilometersPerHour().getValue(), 1e-9);
		assertEquals(SpeedUnit.KilometersPerHour, s.ToKilometersPerHour().getUnits());
		assertEquals(22.369362920544, s.ToStatuteMilesPerHour().getValue(), 1e-9);
		assertEquals(0.01, s.ToKilometersPerSecond().getValue(), 1e-12);
		assertEquals(36.0, Speed.FromKilometersPerSecond(0.01).ToKilometersPerHour().getValue(), 1e-9);

		// 1 mph is 0.44704 m/s and 2 mph is 0.89408 m/s, both below 1 m/s, so the first comparison
		// holds and the second does not.
		assertTrue(Speed.FromStatuteMilesPerHour(1).IsLessThan(Speed.FromMetersPerSecond(1)));
		assertFalse(Speed.FromMetersPerSecond(1).IsLessThan(Speed.FromStatuteMilesPerHour(2)));
		// Equals compares across units: 36 km/h is 10 m/s, but 36 mph is about 16.1 m/s.
		assertTrue(Speed.FromMetersPerSecond(10).Equals(new Speed(36, SpeedUnit.KilometersPerHour)));
		assertFalse(Speed.FromMetersPerSecond(10).Equals(new Speed(36, SpeedUnit.StatuteMilesPerHour)));
		assertTrue(Speed.AtRest.IsEmpty());
		assertTrue(s.IsMetric());
		assertFalse(Speed.FromStatuteMilesPerHour(10).IsMetric());

		assertEquals("36.0 km/h", s.ToKilometersPerHour().ToString(context, "#0.0 u"));
		assertEquals("22.4 mph", s.ToStatuteMilesPerHour().ToString(context, "#0.0 u"));
	}

	@Test
	public void highResolutionTimesShowTenthsOfASecond() {
		// 83450 ms is 1 min 23.45 s, expected as "01:23.5"; 3723350 ms is 1 h 2 min 3.35 s,
		// expected with an hour field as "01:02:03.4".
		assertEquals("01:23.5", Utilities.TimeSpanString(TimeSpan.FromMilliseconds(83450), false, true));
		assertEquals("01:02:03.4", Utilities.TimeSpanString(TimeSpan.FromMilliseconds(3723350), false, true));
	}

	@Test
	public void signupValidators() {
		EmailValidator email = new EmailValidator();
		// A domain without a dot and a local part with a space are refused, and null gives false
		// rather than an exception.
		assertTrue(email.validate("jane.doe@example.com"));
		assertFalse(email.validate("jane.doe@example"));
		assertFalse(email.validate("jane doe@example.com"));
		assertFalse(email.validate(null));

		PhoneNumberValidator phone = new PhoneNumberValidator();
		// The area code may be followed by a space or not; a number with no area code, or with an
		// extra digit, fails.
		assertTrue(phone.validate("(800) 555-1212"));
		assertTrue(phone.validate("(800)555-1212")); // the form Signup pre-fills
		assertFalse(phone.validate("555-1212"));
		assertFalse(phone.validate("(800) 555-12125"));
		assertFalse(phone.validate(null));
	}
}
