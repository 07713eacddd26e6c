/*
 * Holds the agent's process-wide edition state (free, premium or update-required) and the request
 * details that follow from it, in a single instance created eagerly and returned by getInstance.
 * determineFreeOrPremium loads stored account and URL values from the default shared preferences,
 * drops expired premium data and then calls one of the set*Edition methods. Those methods fix the
 * URL suffix and status parameter later read through getUrlSfx, getUpdateRequestParams and
 * getBeacon. setContext has to run before anything that reads preferences, since every such path
 * uses the static context. The edition, sampling and retry values are atomics, while the strings
 * and the parameter map are plain fields.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class AdkSettings
{
	private static final	String	TAG						= "GmARumAdkInst";
	protected static final	int		FREE_EDITION			= 0;
	protected static final	int		PREMIUM_EDITION			= 1;
	protected static final	int		UPDATE_REQUIRED			= 2;
	private static final	String	DT_MONITOR				= "dynaTraceMonitor";
	private static final 	String 	QGIF 					= "mr/q.gif";
	private static final 	String 	PGIF 					= "mr/p.gif";
	/**
	 * An agent path containing this text is a free-edition candidate, and the first host label is
	 * taken as the account id.
	 */
	private static final 	String 	freeEditionDomainMask 	= "axf8.net";
	private static final AdkSettings theInstance = new AdkSettings();	
	private static Context	context					= null;
	private static int miCommMaxRetries				= 3;
	private String			mUrl;					
	/**
	 * Query suffix: "?a=<id>&r=1" in free edition and empty otherwise; it stays null until an
	 * edition is set.
	 */
	private String			urlSfx;					
	private Date 			premiumExpiryDate;
	
	private AtomicInteger adkEditionIdentifier		= new AtomicInteger(FREE_EDITION);
	private String 		  lastStartupUrl			= ""; 		 
	private String 		  thisStartupUrl			= ""; 
	private String 		  premiumEditionUrl			= "";
	private String 		  freeAccountId				= ""; 
	private String 		  applicationId				= "";
	private String 		  expirationDate			= ""; 
	private AtomicBoolean 	inSample				= new AtomicBoolean(true);	 
	/**
	 * Starts at 1. getAndDecrementRetryCount returns the value before decrementing, so the first
	 * call yields 1 and leaves 0, and later calls go negative.
	 */
	private AtomicInteger 	updateRetryCount		= new AtomicInteger(1);
	private Float 			sampleRate				= 1.0F;
	private Map<String, String> 	updateRequestParams	= new HashMap<String, String>();

	SharedPreferences sp 			= null;
	
	protected AdkSettings() {}
	
	protected static AdkSettings getInstance()
	{
		return theInstance;
	}
	
	/**
	 * The suffix uses freeAccountId as it is at call time, so the id must be set first; for
	 * example, id "0a1b2c" gives "?a=0a1b2c&r=1". The status parameter is removed.
	 */
	protected void setFreeEdition() {
		if (Global.DEBUG)
			Utility.zlogD(TAG, "A01Setting ADK into Free Edition mode.");
		adkEditionIdentifier.set(FREE_EDITION);
		urlSfx = "?a=" + freeAccountId + "&r=1";
		updateRequestParams.clear();
    }
    
	/**
	 * The status parameter embeds applicationId at call time, so setApplicationId should come
	 * first, or the id part is left empty.
	 */
	protected void setPremiumEdition(){
		String withExpiry = "";		
		if (premiumExpiryDate != null)
			withExpiry = " with expiration date of " + premiumExpiryDate.toGMTString();		
		if (Global.DEBUG)
			Utility.zlogD(TAG, "A02Setting ADK into Premium Edition mode" + withExpiry);
		adkEditionIdentifier.set(PREMIUM_EDITION);
		updateRequestParams.put("status", "{o:c|b:" + applicationId + "}");		
		urlSfx = "";		
	}
	
	protected void setUpdateRequired() {
		if (Global.DEBUG)
			Utility.zlogD(TAG, "A03Setting ADK into Premium Edition with Fallback mode.");

		// The parameters and suffix are the same as premium, but isPremium returns false for this
		// state, while getBeacon treats it like premium.
		adkEditionIdentifier.set(UPDATE_REQUIRED);
		updateRequestParams.put("status", "{o:c|b:" + applicationId + "}");
		urlSfx = "";
	}
	
	protected String getBeacon(boolean isUpdateRequest) {
		
		String beacon = "";
		
		// Free edition picks PGIF for update requests and QGIF otherwise. Premium and
		// update-required use the monitor path, with "?status=" appended for updates. An unknown
		// identifier yields an empty beacon.
		switch (adkEditionIdentifier.get()) {
			case FREE_EDITION		 :
				beacon = isUpdateRequest? PGIF: QGIF;
				break;
			case PREMIUM_EDITION 	 :
			case UPDATE_REQUIRED 	 : 
				beacon = isUpdateRequest? DT_MONITOR +	"?status=": DT_MONITOR;
				break;
			default 				 :
		}
		
		return beacon;
		
	}
	
	/**
	 * Returns PREMIUM_EDITION unless the free branch is reached. Three cases: a path without the
	 * mask and no stored free id gives premium; a stored last startup URL equal to the path
	 * (ignoring case) restores the stored premium URL into mUrl; anything else becomes free, after
	 * taking the account id from the path if the mask is present.
	 */
	protected int determineFreeOrPremium(String agentPath) {
		int result = PREMIUM_EDITION;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			freeAccountId 		= prefs.getString("CPWR_FreeAccountId", "");
			lastStartupUrl 		= prefs.getString("CPWR_LastStartupUrl", "");
			premiumEditionUrl 	= prefs.getString("CPWR_PremiumEditionUrl", "");
			expirationDate 		= prefs.getString("CPWR_PremiumEditionExpireDate", "");
		}

		// Any nonzero result from isInThePast counts as expired. Clearing lastStartupUrl here
		// means the matching-URL branch below cannot fire on this call.
		if (expirationDate.length() > 0 && Utility.isInThePast(expirationDate) != 0) {
			Utility.zlogD(TAG, "A99Expiry date " + expirationDate + " occurs in past, reverting to Free Edition.");
			removePremiumSettings();
		}
		
		// A stored free account id sends even a non-mask path to the free branch whenever the
		// stored startup URL does not match.
		if ((!agentPath.contains(freeEditionDomainMask)) && (freeAccountId.length() == 0)) {
			setPremiumEdition();
		}
		
		else if ((lastStartupUrl.length() > 0) && (lastStartupUrl.equalsIgnoreCase(agentPath))){
			mUrl = premiumEditionUrl;
			setPremiumEdition();
		}
		
		
		else {
			
			// Only look for an accountid
			if (agentPath.contains(freeEditionDomainMask)) {
				try{
					URI serverUri = new URI(agentPath);
					// The account id is the text before the first dot in the host and must be
					// exactly six hex characters, such as "0a1b2c"; otherwise the method falls
					// back to premium and leaves freeAccountId unchanged.
					String acct = serverUri.getHost().split("\\.")[0];
					if (acct.length() != 6) {
						if (Global.DEBUG) {
							Utility.zlogD(TAG, "A99AccountId must be 6 characters: " + acct);
						}
						
						setPremiumEdition();
						return result;
					}
					
					if (!acct.matches("[0-9A-Fa-f]+")) {
						if (Global.DEBUG) {
							Utility.zlogD(TAG, "A99AccountId is not a valid hex number: " + acct);
						}
						
						setPremiumEdition();
						return result;
					}
					
					freeAccountId = acct;
					
					if (Global.DEBUG) {
						Utility.zlogD(TAG, "A99Extracted AccountId " + freeAccountId + " from agentPath " + agentPath);
					}
				}catch(URISyntaxException e){
					// This catches URISyntaxException
					Utility.zlogE(TAG, "A99Error parsing server URL: " + agentPath, e);
					// A path that cannot be parsed also falls back to premium instead of free.
					setPremiumEdition();
					return result;
				}catch(ArrayIndexOutOfBoundsException ee){
					// This catches ArrayIndexOutOfBoundsException
					Utility.zlogE(TAG, "A99Error parsing server URL: " + agentPath, ee);
					setPremiumEdition();
					return result;
				}				
			}	
			
			// Reached with a freshly extracted id, or with a stored id when the path does not
			// contain the mask.
			setFreeEdition();
			result = FREE_EDITION;
		}
		
		return result;
	}
	
	protected void loadPreferences() {

		SharedPreferences prefs = getSharedPreferences();
		
		if (prefs != null) {
	        if (Global.DEBUG)
	        	Utility.zlogD(TAG, "A03DefaultSharedPreferences processing");
	
	        // Set up the debug flag
	        String diagMode = prefs.getString("CPWR_DiagMode", "");
	        // Only the first character counts: "1xyz" turns debug on, "0" turns it off, and any
	        // other first character is logged while DEBUG keeps its current value.
	        if (diagMode.length() > 0){
	        	// First character indicates Debug flag
	 	        // 0 = debug mode is off, 1 = debug mode is on
	        	if (diagMode.substring(0,1).equalsIgnoreCase("0"))
	        		Global.DEBUG = false;
	 	        else if (diagMode.substring(0,1).equalsIgnoreCase("1"))
	 	        	Global.DEBUG = true;
	 	        else 
	 	        	Utility.zlogE(TAG, "A09CPWR_DiagMode:" + diagMode + " invalid");
	        	
		        if (Global.DEBUG)
		        	Utility.zlogD(TAG, "A10CPWR_DiagMode:" + diagMode + " Global.DEBUG:" + Global.DEBUG);
	        }
	        
		}
	}
	
	private void writeSharedPreferenceValue(String paramKey, String paramValue) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(paramKey, paramValue);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}
	
	private void removeSharedPreferenceValue(String paramKey){
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(paramKey);
		editor.commit();
	}
	
	protected void persistUrlsToSharedPreferences()	{
		// Storing both URLs lets a later determineFreeOrPremium call with the same agent path take
		// the matching-URL branch and restore mUrl.
		writeSharedPreferenceValue("CPWR_LastStartupUrl", getThisStartupUrl());
		writeSharedPreferenceValue("CPWR_PremiumEditionUrl", getmUrl());
	}

	private void removePremiumSettings(){
		// The in-memory copies are cleared along with the stored keys so the running
		// determineFreeOrPremium call sees them as empty.
		expirationDate = "";
		premiumEditionUrl = "";
		lastStartupUrl = "";
		removeSharedPreferenceValue("CPWR_PremiumEditionExpireDate");
		removeSharedPreferenceValue("CPWR_PremiumEditionUrl");
		removeSharedPreferenceValue("CPWR_LastStartupUrl");
	}
	
	protected boolean isPremium() {
		return adkEditionIdentifier.get() == PREMIUM_EDITION;
	}
	
	protected boolean isFreeEdition() {
		return adkEditionIdentifier.get() == FREE_EDITION;
	}
	
	protected boolean isUpdateRequired() {
		return adkEditionIdentifier.get() == UPDATE_REQUIRED;
	}
	
	private SharedPreferences getSharedPreferences(){
		// Cached after the first call, so later context changes do not affect writes.
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		return sp;
	}
	
	protected String getThisStartupUrl() {
		return thisStartupUrl;
	}
	
	protected void setThisStartupUrl(String startupUrl) {
		thisStartupUrl = startupUrl;
	}
	
	protected boolean getInSample(){
		return inSample.get();
	}
	
	protected void setInSample(boolean sample){
		inSample.set(sample);
	}
	
	protected int getUpdateRetryCount() {
		return updateRetryCount.get();
	}
	
	protected int getAndDecrementRetryCount() {
		return updateRetryCount.getAndDecrement();
	}
	
	protected Map<String, String> getUpdateRequestParams() {
		// Returns the field itself, so callers see later edition changes to the status parameter.
		return updateRequestParams;
	}
	
	protected String getUrlSfx(){
		return urlSfx;
	}
	
	protected Context getContext(){
		return context;
	}
	
	protected void setContext(Context context){
		// The context is static, so this instance method sets it for every use of the class.
		AdkSettings.context = context;
	}
	
	protected String getmUrl() {
		return mUrl;
	}
	
	protected void setmUrl(String url){
		mUrl = url;
	}
	
	protected int getCommMaxRetries() {
		return miCommMaxRetries;
	}

	protected int getAdkEditionIdentifier() {
		return adkEditionIdentifier.get();
	}

	protected String getFreeAccountId() {
		return freeAccountId;
	}
	
	protected void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public Date getPremiumExpiryDate() {
		return premiumExpiryDate;
	}

	public void setPremiumExpiryDate(Date premiumExpiryDate, boolean writeToSharedPreferences) {
		this.premiumExpiryDate = premiumExpiryDate;
		// The stored formatted date is what determineFreeOrPremium reads back as the expiration
		// date on a later run.
		if (writeToSharedPreferences)
			writeSharedPreferenceValue("CPWR_PremiumEditionExpireDate", Utility.getDateFormatter().format(premiumExpiryDate));
	}

	public Float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(Float sampleRate) {
		this.sampleRate = sampleRate;
	}	
}
