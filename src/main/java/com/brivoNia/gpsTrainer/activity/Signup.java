/*
 * Collects a new user's account details from a signup form, checks them one field at a time, and
 * passes a filled User to InsertUserTask. Two spinner listeners keep the Province text field in
 * step with the chosen country: the country listener shows either the US state spinner, the
 * Canadian province spinner or a free-text field, and the state listener copies the chosen entry
 * into that field. The submit handler reads the Province field as the state. onCreate wires the
 * listeners, preselects US and prefills the phone number, and onResume repeats the prefill.
 */
package com.brivoNia.gpsTrainer.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.EmailValidator;
import com.brivoNia.gpsTrainer.InsertUserTask;
import com.brivoNia.gpsTrainer.PhoneNumberValidator;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.TimeSpan;
import com.brivoNia.gpsTrainer.User;

import java.util.Date;

public class Signup extends Activity
{
    
    /**
     * The State and CanadianProvinces spinners share this listener, so the Province field holds
     * whichever of them fired last. The country listener rewrites the field on every country
     * change, so a value from a spinner that is now hidden does not stay behind.
     */
    AdapterView.OnItemSelectedListener stateSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent,
                View view, int position,long id) 
        {
            // Copy the selected state or province code into the province field
            Spinner stateOrProvinceSpinner = (Spinner) parent;
            String stateOrProvince = stateOrProvinceSpinner.getSelectedItem().toString().trim();
            EditText provinceView = (EditText) Signup.this.findViewById(R.id.Province);
            provinceView.setText(stateOrProvince);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * The spinner shows labels, but the code is looked up by position in countries_values. The two
     * arrays must therefore line up entry for entry: selecting position 3 yields countries[3].
     */
    AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent,
                View view, int position,long id) 
        {
            Spinner countrySpinner = (Spinner) parent;
            String[] countries = parent.getResources().getStringArray(R.array.countries_values);
            String country = countries[countrySpinner.getSelectedItemPosition()];
            // Only "US" and "CA" get a spinner. Any other code falls to the last branch, where the
            // user types the region by hand.
            if (country.equals("US"))
            {
                Spinner stateSpinner = (Spinner) Signup.this.findViewById(R.id.State);
                stateSpinner.setVisibility(View.VISIBLE);
                
                Spinner canadianProvincesSpinner = (Spinner) Signup.this.findViewById(R.id.CanadianProvinces);
                canadianProvincesSpinner.setVisibility(View.GONE);
                
                EditText provinceView = (EditText) Signup.this.findViewById(R.id.Province);
                provinceView.setVisibility(View.GONE);
                // The selected state is copied again, so text left from another country is not submitted.
                provinceView.setText(stateSpinner.getSelectedItem().toString().trim());
            }
            else if (country.equals("CA"))
            {
                // This mirrors the US branch with the spinners swapped. The current Canadian
                // selection is copied into the hidden field, so submitting works even if the user
                // never touches the province spinner.
                Spinner canadianProvincesSpinner = (Spinner) Signup.this.findViewById(R.id.CanadianProvinces);
                canadianProvincesSpinner.setVisibility(View.VISIBLE);
                
                Spinner stateSpinner = (Spinner) Signup.this.findViewById(R.id.State);
                stateSpinner.setVisibility(View.GONE);
                
                EditText provinceView = (EditText) Signup.this.findViewById(R.id.Province);
                provinceView.setVisibility(View.GONE);
                provinceView.setText(canadianProvincesSpinner.getSelectedItem().toString().trim());
            }
            else
            {
                Spinner canadianProvincesSpinner = (Spinner) Signup.this.findViewById(R.id.CanadianProvinces);
                canadianProvincesSpinner.setVisibility(View.GONE);
                
                Spinner stateSpinner = (Spinner) Signup.this.findViewById(R.id.State);
                stateSpinner.setVisibility(View.GONE);
                
                EditText provinceView = (EditText) Signup.this.findViewById(R.id.Province);
                provinceView.setVisibility(View.VISIBLE);
                // The field is cleared so that a state code from an earlier US or CA choice is not
                // submitted for another country. Submitting an empty field is then rejected by the
                // 1–3 character check in the click handler.
                provinceView.setText("");
            }
       }

       public void onNothingSelected(AdapterView<?> parent) {
       }   
   };   

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Use hardware volume control for media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.signup);
        
        
        // All validation and submission happen in continueButtonListener. This button is its only
        // trigger.
        Button signup_button = (Button)findViewById(R.id.signup_button);
        signup_button.setOnClickListener(continueButtonListener);

        {
            // Select US in the country list by default
        	Spinner countrySpinner = (Spinner)findViewById(R.id.Country);
        	// The listener is attached before setSelection. That way the US preselection,
        	// delivered when the spinner lays out, runs countrySelectedListener and sets up the
        	// state spinner and Province field.
        	countrySpinner.setOnItemSelectedListener(countrySelectedListener);
        	String[] countryCodes = getResources().getStringArray(R.array.countries_values);
        	// If "US" is missing from countries_values, position stays 0 and the first country is
        	// selected instead.
        	int position = 0;
        	for (int i=0; i<countryCodes.length; i++)
        	{
        		if (countryCodes[i].equals("US"))
        		{
        			position = i;
        			break;
        		}
        	}
        	countrySpinner.setSelection(position);
        }
        
        {
	        // Both region spinners get the same listener, so either one writes its selection into
	        // the Province field.
	        Spinner stateSpinner = (Spinner) findViewById(R.id.State);
	        stateSpinner.setOnItemSelectedListener(stateSelectedListener);
	        
	        Spinner canadianProvincesSpinner = (Spinner) findViewById(R.id.CanadianProvinces);
	        canadianProvincesSpinner.setOnItemSelectedListener(stateSelectedListener);
        }
        
        // onResume calls this again. populateFields only writes into an empty phone field, so the
        // second call does not overwrite anything the user typed.
        populateFields();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    
	    populateFields();
	}


	/**
	 * The fields are checked in screen order. The first failure shows a toast, focuses and selects
	 * that field where it can, and returns. In that case nothing is sent, and the partly filled
	 * User is dropped. Only when every check passes does execution reach InsertUserTask.
	 */
	View.OnClickListener continueButtonListener = new View.OnClickListener()
	{
	    
        public void onClick(View v) 
        {

            User u = new User();
            {
			    // Validate User Name
			    EditText userNameTextView = (EditText)findViewById(R.id.UserName);
			    u.setLogin(userNameTextView.getText().toString().trim());
			    if (u.getLogin().length() == 0)
			    {
			        Toast.makeText(v.getContext(), "Not a valid User Name", Toast.LENGTH_LONG).show();
			        userNameTextView.requestFocus();
			        userNameTextView.selectAll();
			        return;
			    }
            }
            
            {
			    // Validate Password
			    EditText passwordTextView = (EditText)findViewById(R.id.Password);
			    // Unlike the other text fields, the password is not trimmed. Leading and trailing
			    // spaces are kept, and a password of only spaces passes the length check.
			    u.setPassword(passwordTextView.getText().toString());
			    if (u.getPassword().length() == 0)
			    {
			        Toast.makeText(v.getContext(), "Password required", Toast.LENGTH_LONG).show();
			        passwordTextView.requestFocus();
			        passwordTextView.selectAll();
			        return;
			    }
            }
            
            {
            	// Validate Email
            	EditText emailTextView = (EditText)findViewById(R.id.Email);
            	u.setEmail(emailTextView.getText().toString().trim());
            	EmailValidator ev = new EmailValidator();
            	if (!ev.validate(u.getEmail()))
            	{
            		Toast.makeText(v.getContext(), "Not a valid email address", Toast.LENGTH_LONG).show();
                    emailTextView.requestFocus();
                    emailTextView.selectAll();
                    return;
            	}
            }
            
            {
	            // validate First Name
	        	EditText firstNameTextView = (EditText)findViewById(R.id.FirstName);
	        	u.setFirstName(firstNameTextView.getText().toString().trim());
	        	if (u.getFirstName().length() == 0)
	        	{
	        	    Toast.makeText(v.getContext(), "First Name required", Toast.LENGTH_LONG).show();
	        	    firstNameTextView.requestFocus();
	                firstNameTextView.selectAll();
	                return;
	        	}
            }
            
            {
	            // validate Last Name
	        	EditText lastNameTextView = (EditText)findViewById(R.id.LastName);
	        	u.setLastName(lastNameTextView.getText().toString().trim());
	        	if (u.getLastName().length() == 0)
	        	{
	        	    Toast.makeText(v.getContext(), "Last Name required", Toast.LENGTH_LONG).show();
	        	    lastNameTextView.requestFocus();
	                lastNameTextView.selectAll();
	                return;
	        	}
            }
            
            
            {
                // Get gender
                RadioButton isMaleCheckBox = (RadioButton)findViewById(R.id.isMale);
                Boolean isMale = isMaleCheckBox.isChecked();
                RadioButton isFemaleCheckBox = (RadioButton)findViewById(R.id.isFemale);
                Boolean isFemale = isFemaleCheckBox.isChecked();
                // These are radio buttons, so at most one is normally checked. isFemale is used
                // only to detect that neither is checked; the User stores just isMale.
                if ((!isMale && !isFemale))
                {
                	isMaleCheckBox.requestFocus();
                	Toast.makeText(v.getContext(), "Gender required", Toast.LENGTH_LONG).show();
                	return;
                }
                u.setIsMale(isMale);
            }
            
            
		    // Validate Birthdate
            {
	        	EditText birthdateTextView = (EditText)findViewById(R.id.BirthDate);
	        	String birthDateString = birthdateTextView.getText().toString();
	        	if (birthDateString.length() == 0)
	        	{
	        		Toast.makeText(v.getContext(), "Birthdate required", Toast.LENGTH_LONG).show();
	        		birthdateTextView.requestFocus();
	                birthdateTextView.selectAll();
	        		return;
	        	}
	        	Date birthDate;
	        	try
	        	{
		        	// android.text.format.DateFormat.getDateFormat follows the device locale's
		        	// short date order. "08/03/1957" is therefore August 3 under a month-first
		        	// locale but March 8 under a day-first one. Text that cannot be parsed throws,
		        	// and the catch below reports it.
		        	birthDate = DateFormat.getDateFormat(v.getContext()).parse(birthDateString);
	        	}
	        	catch(Exception ex)
	        	{
	        		Toast.makeText(v.getContext(), "Invalid Birthdate - Enter birthdate like 08/03/1957", Toast.LENGTH_LONG).show();
        			birthdateTextView.requestFocus();
                    birthdateTextView.selectAll();
            		return;
	        	}
	        	// The birth date must be stored before getAge is called, because the age check
	        	// reads it back from the User.
	        	u.setBirthDate(DateTime.fromDate(birthDate));
            	
	        	// An age over 100 is treated like unparsable input and gets the same message, so
	        	// the user is not told which of the two problems occurred.
	        	if (u.getAge() > 100)
	        	{
	        		Toast.makeText(v.getContext(), "Invalid Birthdate - Enter birthdate like 08/03/1957", Toast.LENGTH_LONG).show();
        			birthdateTextView.requestFocus();
                    birthdateTextView.selectAll();
                    return;
	        	}
            }
	        
            {
			    // Validate phone number
			    EditText phoneTextView = (EditText)findViewById(R.id.Phone);
			    String phone = phoneTextView.getText().toString().trim();
			    PhoneNumberValidator pev = new PhoneNumberValidator();
			    // The number goes onto the User only after it passes. A prefilled value from
			    // populateFields goes through this same check.
			    if (!pev.validate(phone))
			    {
			        Toast.makeText(v.getContext(), "Not a valid phone number. Enter number such as (800) 555-1212", Toast.LENGTH_LONG).show();
	        		phoneTextView.requestFocus();
	                phoneTextView.selectAll();
	                return;
			    }
			    u.setPhoneNumber(phone);
            }
            
            {
	            // Use country from spinner
	            Spinner countrySpinner = (Spinner) findViewById(R.id.Country);
	            String country = countrySpinner.getSelectedItem().toString();
	            // The label is read only for the empty check. The value stored is the code at the
	            // same position in countries_values, matching how countrySelectedListener picks
	            // its branch.
	            if (countrySpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION || country.length() == 0)
	            {
	            	Toast.makeText(v.getContext(), "Country required", Toast.LENGTH_LONG).show();
	            	countrySpinner.requestFocus();
	            	return;
	            }
            	String[] countryCodes = v.getResources().getStringArray(R.array.countries_values);
	            String countryCode = countryCodes[countrySpinner.getSelectedItemPosition()];
	            u.setCountry(countryCode);
            }
            
            {
	            // Validate Street
	            EditText streetTextView = (EditText)findViewById(R.id.Street);
	            String street = streetTextView.getText().toString().trim();
	            if (street.length() == 0)
	            {
	            	Toast.makeText(v.getContext(), "Street required", Toast.LENGTH_LONG).show();
	                streetTextView.requestFocus();
	                streetTextView.selectAll();
	                return;
	            }
	            u.setStreet(street);
            }
            
            {
	            // validate City
	            EditText cityTextView = (EditText)findViewById(R.id.City);
	            String city = cityTextView.getText().toString().trim();
	            if (city.length() == 0)
	            {
	            	Toast.makeText(v.getContext(), "City required", Toast.LENGTH_LONG).show();
	                cityTextView.requestFocus();
	                cityTextView.selectAll();
	                return;
	            }
	            u.setCity(city);
            }
            
            {
	            // validate State and Province
	            EditText provinceView = (EditText)findViewById(R.id.Province);
		        String state = provinceView.getText().toString().trim();
	            // The Province field may be hidden when US or CA is selected, so no focus is
	            // requested here. A code of 1 to 3 characters is accepted: "ON" passes, while a
	            // typed name such as "Ontario" (7 characters) is rejected.
	            if (state.length() == 0 || state.length() > 3)
	            {
	            	Toast.makeText(v.getContext(), "State/Province code required", Toast.LENGTH_LONG).show();
	            	return;
	            }
		        u.setState(state);	
            }

            {
	        	// save email permissions
		        CheckBox emailPermissionCheckBox = (CheckBox)findViewById(R.id.EmailPermission);
		        Boolean haveEmailPermission = emailPermissionCheckBox.isChecked();
		        u.setWantsEmails(haveEmailPermission);
            }
            
            // add 30 days
            u.setExpirationDate(DateTime.Now().add(TimeSpan.FromSeconds(2592000)));
            u.setIsActive(true);
            
            // The task receives this activity together with the fully validated User. What happens
            // after the insert is left to InsertUserTask.
            InsertUserTask iut = new InsertUserTask(Signup.this);
            iut.execute(u);
        }
    };
    
    /**
     * TelephonyManager.getLine1Number can return null or an empty string when the SIM or carrier
     * does not provide the number. The caller must handle both.
     */
    private String getMyPhoneNumber()
    {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }
	
    /**
     * Only 10- and 11-digit strings are formatted. For example, "15551234567" becomes
     * "(555)123-4567", and "5551234567" gives the same result. Any other length, such as
     * "+15551234567" (12 characters), or a null number returns null. The 11-character branch drops
     * the first character without checking that it is 1.
     */
    private String getMy10DigitPhoneNumber()
    {
    	String tenDigitNumber = null;
    	String phoneNumber = getMyPhoneNumber();
    	if (phoneNumber != null)
    	{
 	        if (phoneNumber.length() == 11)
	        {
	        	// Number is 1 followed by 3 digit area code and seven digit phone number
	        	tenDigitNumber = "(" + phoneNumber.substring(1, 4) + ")" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);
	        }
	        else if (phoneNumber.length() == 10)
	        {
	            // Number is 3 digit area code and seven digit phone number
	            tenDigitNumber = "(" + phoneNumber.substring(0, 3) + ")" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6);
	        }
    	}
	    return tenDigitNumber;
    }
    
	private void populateFields()
	{
        EditText phoneTextView = (EditText)findViewById(R.id.Phone);
        if (phoneTextView.getText().toString().length() == 0)
        {
	        // When no 10-digit number can be built, setText receives null and the field stays
	        // empty. The user then has to type a number that PhoneNumberValidator accepts.
	        phoneTextView.setText(getMy10DigitPhoneNumber());
        }
	}

	@Override
	public void onBackPressed() 
	{
	    // Setting RESULT_CANCELED before finish lets an activity that started this one for a
	    // result see that signup was abandoned.
	    this.setResult(Activity.RESULT_CANCELED);
	    finish();
	}

}
