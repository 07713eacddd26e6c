/*
 * Wraps a SOAP web service for the app through ksoap2: each public method builds a request, sends
 * it through the private executeSoapMethod(SoapObject, String), and maps the reply into Position,
 * User, Race, Course, UserStatus or Waypoint objects. executeSoapMethod posts to a URL read from
 * settings, arms a 30-second timer that resets the transport, and turns every failure, including
 * server faults, into a logged null. Outgoing Course, Race and User objects become one nested
 * parameter through the MapToSoapObject overloads, while Map, MapToCourse and parseUserStatus read
 * replies by property name. The only state is the Context given at construction, used for
 * settings, logging and text-to-speech. Callers treat null differently: some return null or an
 * empty collection, some throw IllegalStateException, and some leave the failure only in the log.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	/**
	 * Needed by every request (settings lookup, logging) and by waypoint parsing (text-to-speech);
	 * only the public constructor sets it.
	 */
	private Context context;
	/**
	 * Being private, it keeps other classes from creating an instance without a Context, which
	 * getURL and the logging calls depend on.
	 */
	private WebService() {
	}
	public WebService(Context context) {
		this.context = context;
	}
    /**
     * Serves as the namespace of every request SoapObject and, with the method name appended, as
     * the SOAP action; for example, "GetUser" is sent with NAMESPACE + "GetUser".
     */
    private static final String NAMESPACE = "http://www.trainer-service.example/";

    /**
     * insertUser never reads this; it is there for callers to compare with the text insertUser
     * returns.
     */
    public static final String INSERT_USER_SUCCESSFUL = "ok";
	/**
	 * The "WebServiceUrl" setting is read again on every call, so a change takes effect on the
	 * next request. When the setting is absent, development mode picks the default endpoint.
	 */
	private String getURL() {
		Globals g = Globals.getInstance(context);
		return g.getSettings().GetString("WebServiceUrl", g.getDevelopmentMode() ?
			"https://dev.trainer-service.example/webservice.asmx" :
			"https://www.trainer-service.example/webservice.asmx");
	}
    /**
     * Returns the reply body as a SoapObject, or null if anything fails. That covers transport
     * errors, the timer abort, a SoapFault and a body that is not a SoapObject. Each of these is
     * logged through LogCrash, so null is the only failure signal callers get.
     */
    private SoapObject executeSoapMethod(SoapObject request, String method) {        
        SoapSerializationEnvelope envelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);  
        // Tells ksoap2 to build the envelope in the form .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        envelope.encodingStyle = SoapSerializationEnvelope.XSD;
        // A new transport per call means a reset from the timer only aborts this request; it is
        // final so the anonymous TimerTask can reach it.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(getURL());
        androidHttpTransport.debug = false;
        // Each Timer runs its own background thread; the finally block cancels it so the thread
        // ends on success, on failure and on timeout.
        Timer timer = new Timer();
        try {
        	// Abort the call if it takes longer than 30 seconds
        	TimerTask task = new TimerTask() {				
				@Override
				public void run() {
					// Resetting the transport closes the connection, so the call blocked below
					// throws; the catch then logs it and the method returns null.
					androidHttpTransport.reset();
				}
			};
			// 30000 ms, so the abort fires 30 seconds after scheduling if the call has not
			// returned.
			timer.schedule(task, 30000);
			long startMillis = System.currentTimeMillis();
	        androidHttpTransport.call(NAMESPACE + method, envelope);
	    	// Only the network call is timed; a reply after 2345 ms is logged as "2.345 sec".
	    	long elapsedMillis = System.currentTimeMillis() - startMillis;
			Logging.getLogErrors(context).LogInfo("WebService " + method + " call took " + elapsedMillis/1000.0 + " sec");
			// The task is cancelled before the body is inspected, so the timer cannot reset the
			// transport after a reply that already arrived.
			task.cancel();
	        // A server fault arrives as the body rather than as an exception; rethrowing it sends
	        // it through the same catch, so faults also end in null.
	        if (envelope.bodyIn instanceof SoapFault) { 
	        	throw (SoapFault)envelope.bodyIn; 
	        } 
	        // If the body is not a SoapObject, the cast throws ClassCastException, which the catch
	        // turns into null.
	        return (SoapObject) envelope.bodyIn;     
        } catch (Exception e) {
        	Logging.getLogErrors(context).LogCrash(e);
        } finally {
        	timer.cancel();
        }
        // Reached only when the catch ran.
        return null;
    }
    /**
     * Sends one named string parameter, e.g. "login" for GetUser; it is package-private so other
     * classes in the package can call the service directly.
     */
    SoapObject executeSoapMethod(String method, String name, String value) {
        SoapObject request = new SoapObject(NAMESPACE, method);

        PropertyInfo pi = new PropertyInfo();
        pi.setName(name);
        pi.setValue(value);
        request.addProperty(pi);

        return executeSoapMethod(request, method);
    }
    /**
     * Sends a request that has no parameters.
     */
    SoapObject executeSoapMethod(String method) {
        SoapObject request = new SoapObject(NAMESPACE, method);
        return executeSoapMethod(request, method);
    }
    /**
     * The two parameters are added in argument order, name1 first.
     */
    private SoapObject executeSoapMethod(String method, String name1, String value1, String name2, String value2) {
        SoapObject request = new SoapObject(NAMESPACE, method);
        PropertyInfo pi = new PropertyInfo();
        pi.setName(name1);
        pi.setValue(value1);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName(name2);
        pi1.setValue(value2);
        request.addProperty(pi1);
        return executeSoapMethod(request, method);
    }
    /**
     * Takes Object values, so callers can pass doubles (downloadNearestCourse) as well as strings
     * (generateRace); each value goes in as given.
     */
    private SoapObject executeSoapMethod(String method,
    		String name1, Object value1, 
    		String name2, Object value2, 
    		String name3, Object value3) {
        SoapObject request = new SoapObject(NAMESPACE, method);
        PropertyInfo pi = new PropertyInfo();
        pi.setName(name1);
        pi.setValue(value1);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName(name2);
        pi1.setValue(value2);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName(name3);
        pi2.setValue(value3);
        request.addProperty(pi2);
        return executeSoapMethod(request, method);
    }   
	/**
	 * Yields an empty list both when the call fails and when the race has no positions, so callers
	 * cannot tell the two apart. A missing or unparsable field throws out of this method, because
	 * this parsing is not inside any catch.
	 */
	public List<Position> getPositions(UUID raceId) {
	    List<Position> positions = new ArrayList<Position>();			
	    SoapObject response = executeSoapMethod("GetPositions", "raceId", raceId.toString());	    			
	    if (response != null) {
	    	// Property 0 of the reply holds the result list; each of its properties is one
	    	// position record.
	    	SoapObject list = (SoapObject)response.getProperty(0);
	    	for (int i = 0; i < list.getPropertyCount(); i++) {
	    		SoapObject position = (SoapObject)list.getProperty(i);	    				    	
	    		Position p = new Position();
	    		p.setTimestampTicks(Long.parseLong(position.getProperty("TimestampTicks").toString()));	  
	    		p.setLongitude(Double.parseDouble(position.getProperty("Longitude").toString()));
	    		p.setLatitude(Double.parseDouble(position.getProperty("Latitude").toString()));
	    		positions.add(p);
	    	}	    		    	
	    }			   
	    return positions;			
} 
    /**
     * Returns the property's text, or null when the property is missing (getProperty throws and
     * the exception is ignored) or when it renders as "anyType{}", which is taken to mean no
     * value.
     */
    private Object getNullableProperty(SoapObject so, String property) {
    	try {
    		String result = so.getProperty(property).toString();
    		if (result.equals("anyType{}")) {
    			return null;
    		} else {
    			return result; 
    		}    		
    	} catch (Exception e) {    		
    	}
    	return null;
    }
    /**
     * Falls back to def when getNullableProperty gives null; for example, a user reply without
     * Country gives "US" in GetUser.
     */
    private String getNullableStringProperty(SoapObject so, String property, String def) {
    	Object o = getNullableProperty(so, property);
    	if (o == null) {
    		return def;
    	} else {
    		return o.toString();
    	}
    }
	/**
	 * Returns null when there is no reply, when the reply has no properties, or when any field is
	 * missing or unparsable; parse failures are logged. Country is the only optional field here.
	 */
	public User GetUser(String login) {
        SoapObject response = executeSoapMethod("GetUser", "login", login);
        if (response == null) {         
            return null;
        }          
        if (response.getPropertyCount() == 0) {
            return null;
        }        
        try {
            SoapObject users = (SoapObject)response.getProperty(0);
            String Password = users.getProperty("Password").toString();
            String FirstName = users.getProperty("FirstName").toString();
            String LastName = users.getProperty("LastName").toString();
            // Only Country goes through the nullable helper, so a missing or empty Country becomes
            // "US" while any other missing field throws and the whole user comes back null.
            String Country = getNullableStringProperty(users, "Country", "US");
            String Street = users.getProperty("Street").toString();
            String City = users.getProperty("City").toString();
            String State = users.getProperty("State").toString();
            String Email = users.getProperty("Email").toString();
            // BirthDate and ExpirationDate must be in a form DateTime.soapParse accepts; otherwise
            // the catch below returns null.
            DateTime BirthDate = DateTime.soapParse(users.getProperty("BirthDate").toString());
            Boolean IsMale = Boolean.parseBoolean(users.getProperty("IsMale").toString());
            int RacingCategoryKey = Integer.parseInt(users.getProperty("RacingCategoryKey").toString());
            Boolean IsActive = Boolean.parseBoolean(users.getProperty("IsActive").toString());
            String PhoneNumber = users.getProperty("PhoneNumber").toString();
            Boolean WantsEmails = Boolean.parseBoolean(users.getProperty("WantsEmails").toString());
            DateTime ExpirationDate = DateTime.soapParse(users.getProperty("ExpirationDate").toString());                
            return new User(login, Password, FirstName, LastName, Country, Street,
                    City, State, Email, BirthDate, IsMale,
                    RacingCategoryKey, IsActive, PhoneNumber, WantsEmails, ExpirationDate);
        } catch (Exception e) {
        	Logging.getLogErrors(context).LogCrash(e);
        }
        return null;
    }

    /**
     * Returns true whenever the server replied, whatever the reply says; false means the call
     * itself failed.
     */
    public boolean setC2DMRegistrationId(String login, String c2DMRegistrationId) {
        SoapObject so = executeSoapMethod("SetC2DMRegistrationId", "login", login, "c2DMRegistrationId", c2DMRegistrationId);
        return so != null;
    }

	/**
	 * Longitude and latitude go out as doubles through the three-Object overload; the reply is
	 * ignored, so a failure is only logged.
	 */
	public void downloadNearestCourse(String login, double longitude, double latitude) {
        executeSoapMethod("DownloadNearestRace", "login", login, "longitude", longitude, "latitude", latitude);
    }
    
    /**
     * Returns null on no reply or an empty reply. Otherwise property 0 goes through Map, whose
     * parse errors are not caught here and reach the caller.
     */
    public Race selectRace(String raceId) {
        SoapObject response = executeSoapMethod("SelectRace", "raceId", raceId);
        if (response == null) {           
            return null;
        }          
        if (response.getPropertyCount() == 0) {
            return null;
        } else {
            SoapObject race = (SoapObject)response.getProperty(0);        
            return Map(race);
        }
    }
    /**
     * Keyed by RaceId, so if two records share an id the later one replaces the earlier. The table
     * is empty when the call fails, and parse errors from Map reach the caller.
     */
    public Hashtable<UUID, Race> selectDownloadedRaces(String login) {
        Hashtable<UUID, Race> races = new Hashtable<UUID, Race>();
        SoapObject response = executeSoapMethod("SelectDownloadedRaces", "login", login);
        if (response != null) {
    		SoapObject list = (SoapObject)response.getProperty(0);
    		for (int i = 0; i < list.getPropertyCount(); i++) {
    			SoapObject race = (SoapObject)list.getProperty(i);	    			
    			Race r = Map(race);
    			races.put(r.getRaceId(), r);    			
    		}	    		    	
        }               
        return races;
    } 
    private Race Map(SoapObject race) {
    	UUID raceId = UUID.fromString(race.getProperty("RaceId").toString());
        UUID courseId = UUID.fromString(race.getProperty("CourseId").toString());
        String comments;
        try {
            comments = race.getProperty("Comments").toString();
            // An empty element is stored as "" rather than as the literal marker text.
            if (comments.equals("anyType{}")) {
                comments = "";
            }
        } catch (Exception e) {
            comments = "";
        }
        // GoalTime must be in a format TimeSpan.Parse accepts.
        TimeSpan goalTime = TimeSpan.Parse(race.getProperty("GoalTime").toString());
        DateTime startTime = DateTime.soapParse(race.getProperty("StartTime").toString());
        DateTime finishTime = DateTime.soapParse(race.getProperty("FinishTime").toString());
        Altitude altitudeGainKM = Altitude.FromKilometers(Double.parseDouble(
        		race.getProperty("AltitudeGainKM").toString()));
        Altitude altitudeLossKM = Altitude.FromKilometers(Double.parseDouble(
        		race.getProperty("AltitudeLossKM").toString()));
        Distance elapsedDistanceKM = Distance.FromKilometers(
        		Double.parseDouble(race.getProperty("ElapsedDistanceKM").toString()));
        UUID targetRaceId = UUID.fromString(race.getProperty("TargetRaceId").toString());
        boolean publish = Boolean.parseBoolean(race.getProperty("Publish").toString());
        String owner = race.getProperty("Login").toString();
        DateTime timestamp = DateTime.soapParse(race.getProperty("Timestamp").toString());
        boolean autoGenerated = false;            
        try {
        	autoGenerated = Boolean.parseBoolean(race.getProperty("AutoGenerated").toString());
        } catch (Exception ignore) {
        }
        long startPositionTicks = Long.parseLong(race.getProperty("StartPositionTicks").toString());
        return new Race(raceId, courseId, comments,
                    goalTime, startTime, finishTime, elapsedDistanceKM,
                    altitudeGainKM, altitudeLossKM, targetRaceId,
                    publish, owner, timestamp, autoGenerated, startPositionTicks);
    }
    
    /**
     * Works like selectDownloadedRaces but keyed by CourseId; a later record with the same id
     * replaces the earlier one.
     */
    public Hashtable<UUID, Course> selectDownloadedCourses(String login) {
        Hashtable<UUID, Course> courses = new Hashtable<UUID, Course>();
        SoapObject response = executeSoapMethod("SelectDownloadedCourses", "login", login);
        if (response != null) {
    		SoapObject list = (SoapObject)response.getProperty(0);
    		for (int i = 0; i < list.getPropertyCount(); i++) {
    			SoapObject course = (SoapObject)list.getProperty(i);
    			Course c = MapToCourse(course);    			
    			courses.put(c.getCourseId(), c);
    		}	    		    	
        }    
        return courses;
    }
    /**
     * Returns null on no reply or an empty reply; otherwise property 0 is mapped by MapToCourse.
     */
    public Course selectCourse(String courseId) {        
        SoapObject response = executeSoapMethod("SelectCourse", "courseId", courseId);
        if (response == null) {           
            return null;
        }          
        if (response.getPropertyCount() == 0) {
            return null;
        } else {
            SoapObject course = (SoapObject)response.getProperty(0);        
            return MapToCourse(course);
        }
    }
    /**
     * Wraps a Course SoapObject in a PropertyInfo named "c"; that wrapper is the single parameter
     * of InsertCourse and ClientUpdateCourse. Only Timestamp, WaypointTimestamp and CourseId carry
     * a type hint. Dates go as SOAP datetime strings, and the distance and altitude values go as
     * the text of getValue(), matching how MapToCourse parses them back with Double.parseDouble.
     */
    private PropertyInfo MapToSoapObject(Course c) {
        // Build low-level package:
        PropertyInfo pir = new PropertyInfo();
        pir.setName("c");
        pir.setType("Course");
        SoapObject sc = new SoapObject(NAMESPACE, "Course");
        pir.setValue(sc);
        PropertyInfo pi = new PropertyInfo();
        pi.setName("Timestamp");
        pi.setType("DateTime");
        pi.setValue(c.getTimestamp().toSoapDateTimeString());
        sc.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("WaypointTimestamp");
        pi1.setType("DateTime");
        pi1.setValue(c.getWaypointTimestamp().toSoapDateTimeString());
        sc.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("WaypointsVerified");
        pi2.setValue(c.getWaypointsVerified());
        sc.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("Laps");
        pi3.setValue(c.getLaps());
        sc.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("Publish");
        pi4.setValue(c.getPublish());
        sc.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("Login");
        pi5.setValue(c.getLogin());
        sc.addProperty(pi5);
        PropertyInfo pi6 = new PropertyInfo();
        pi6.setName("ActivityCode");
        pi6.setValue(c.getActivityCode());
        sc.addProperty(pi6);
        PropertyInfo pi7 = new PropertyInfo();
        pi7.setName("CourseId");
        pi7.setType("Guid");
        // The UUID is sent in its standard string form, which MapToCourse reads back with
        // UUID.fromString.
        pi7.setValue(c.getCourseId().toString());
        sc.addProperty(pi7);
        PropertyInfo pi8 = new PropertyInfo();
        pi8.setName("Name");
        pi8.setValue(c.getName());
        sc.addProperty(pi8);
        PropertyInfo pi9 = new PropertyInfo();
        pi9.setName("ElapsedDistanceKM");
        pi9.setValue(c.getElapsedDistance().getValue().toString());
        sc.addProperty(pi9);
        PropertyInfo pi10 = new PropertyInfo();
        pi10.setName("AltitudeGainKM");
        pi10.setValue(c.getAltitudeGain().getValue().toString());
        sc.addProperty(pi10);
        PropertyInfo pi11 = new PropertyInfo();
        pi11.setName("AltitudeLossKM");
        pi11.setValue(c.getAltitudeLoss().getValue().toString());
        sc.addProperty(pi11);
        PropertyInfo pi12 = new PropertyInfo();
        pi12.setName("Comments");
        pi12.setValue(c.getComments());
        sc.addProperty(pi12);
        return pir;
    }
    /**
     * The reply is not checked, so a failed insert shows only in the log; UpdateCourse, by
     * contrast, throws.
     */
    public void insertCourseOnServer(Course c) {
        SoapObject request = new SoapObject(NAMESPACE, "InsertCourse");
        PropertyInfo pi = MapToSoapObject(c);
        request.addProperty(pi);
        executeSoapMethod(request, "InsertCourse");
    }

    /**
     * Returns null when the call fails; otherwise the reply is handed to parseUserStatus.
     */
    UserStatus getUserStatus(String login) {
        SoapObject response = executeSoapMethod("GetUserStatus", "login", login);
        if (response == null) {            
            return null;
        } 
        return parseUserStatus(response);        
    }

    /**
     * Returns null for an empty reply. All four fields are required, and a missing or unparsable
     * one throws to the caller, since nothing here catches.
     */
    private UserStatus parseUserStatus(SoapObject response) {
        if (response.getPropertyCount() == 0) {
            return null;
        }
        SoapObject userStatus = (SoapObject)response.getProperty(0);
        Boolean isActive = Boolean.parseBoolean(userStatus.getProperty("IsActive").toString());
        DateTime expirationDate = DateTime.soapParse(userStatus.getProperty("ExpirationDate").toString());
        DateTime systemTimestamp = DateTime.soapParse(userStatus.getProperty("SystemTimestamp").toString());
        DateTime userTimestamp = DateTime.soapParse(userStatus.getProperty("UserTimestamp").toString());
        return  new UserStatus(isActive, expirationDate, systemTimestamp, userTimestamp);
    }
    /**
     * Throws only when no reply came back; the reply's content is not examined.
     */
    public void DeleteCourse(UUID courseID, String login) {
        if (executeSoapMethod("DeleteCourse", "courseId", courseID.toString(), "login", login) == null) throw new IllegalStateException("DeleteCourse failed");
    }
    /**
     * UUID overload of EnableCourseDownload(String, String) below; both send the same request and
     * throw on failure.
     */
    public void EnableCourseDownload(UUID courseId, String login) {
        if (executeSoapMethod("EnableCourseDownload", "courseId", courseId.toString(), "login", login) == null) throw new IllegalStateException("EnableCourseDownload failed");
    }
    
    /**
     * Same pattern as DeleteCourse: any reply counts as success, and null throws
     * IllegalStateException.
     */
    public void DeleteRace(UUID raceID, String login) {
        if (executeSoapMethod("DeleteRace", "raceId", raceID.toString(), "login", login) == null) throw new IllegalStateException("DeleteRace failed");
    }
    
    public void EnableRaceDownload(String raceId, String login) {
	    if (executeSoapMethod("EnableRaceDownload", "raceId", raceId, "login", login) == null) throw new IllegalStateException("EnableRaceDownload failed");
	}
    
	public void EnableCourseDownload(String courseId, String login) {
	    if (executeSoapMethod("EnableCourseDownload", "courseId", courseId, "login", login) == null) throw new IllegalStateException("EnableCourseDownload failed");
	}
	
	/**
	 * Unlike EnableCourseDownload, it neither checks nor reports the result, so a failure stays in
	 * the log.
	 */
	public void InhibitCourseDownload(String courseId, String login) {
	    executeSoapMethod("InhibitCourseDownload", "courseId", courseId, "login", login);
	}
	
	public void InhibitRaceDownload(String raceId, String login) {
	    executeSoapMethod("InhibitRaceDownload", "raceId", raceId, "login", login);
	}
	
	/**
	 * Throws when the call fails; any reply counts as success.
	 */
	public void deleteUser(String login) {
	    if (executeSoapMethod("DeleteUser", "login", login) == null) throw new IllegalStateException("DeleteUser failed");				
	}	
    /**
     * Turns one course record into a Course. The two timestamps are set after construction because
     * the constructor takes no timestamps. Comments is optional, and any other missing or
     * unparsable field throws to the caller.
     */
    private Course MapToCourse(SoapObject course) {
        UUID courseId = UUID.fromString(course.getProperty("CourseId").toString());
        String name = course.getProperty("Name").toString();
        Distance elapsedDistanceKM = Distance.FromKilometers(Double.parseDouble(
        		course.getProperty("ElapsedDistanceKM").toString()));
        Altitude altitudeGainKM = Altitude.FromKilometers(Double.parseDouble(
        		course.getProperty("AltitudeGainKM").toString()));
        Altitude altitudeLossKM = Altitude.FromKilometers(Double.parseDouble(
        		course.getProperty("AltitudeLossKM").toString()));
        int activityCode = Integer.parseInt(
        		course.getProperty("ActivityCode").toString());
        String comments;
        try {
            comments = course.getProperty("Comments").toString();
            // Same empty-element handling as in Map: the marker text becomes "".
            if (comments.equals("anyType{}")) {
                comments = "";
            }
        } catch (Exception e) {
            comments = "";
        }
        String owner = course.getProperty("Login").toString();
        int laps = Integer.parseInt(course.getProperty("Laps").toString());  
        boolean waypointsVerified = Boolean.parseBoolean(course.getProperty("WaypointsVerified").toString());
        String waypointTimestamp = course.getProperty("WaypointTimestamp").toString();
        String timestamp = course.getProperty("Timestamp").toString();                 
        // The distance and altitude values come from FromKilometers on the parsed doubles.
        Course c = new Course(name, activityCode, comments, owner, laps, elapsedDistanceKM, altitudeGainKM, altitudeLossKM, waypointsVerified, courseId);
        c.setWaypointTimestamp(DateTime.soapParse(waypointTimestamp));
        c.setTimestamp(DateTime.soapParse(timestamp));
        return c;
    }
    /**
     * Wraps a Race SoapObject in a PropertyInfo named "r" for InsertRace and UpdateRace. Fields
     * are added in the order listed here, and dates and ids are sent as strings, the same way Map
     * reads them.
     */
    private PropertyInfo MapToSoapObject(Race r) {
    	PropertyInfo pir = new PropertyInfo();
    	pir.setName("r");    	
    	SoapObject sc = new SoapObject(NAMESPACE, "Race");
    	pir.setValue(sc);
    	PropertyInfo pi = new PropertyInfo();
    	pi.setName("Comments");
    	pi.setValue(r.getComments());
    	sc.addProperty(pi);
    	PropertyInfo pi1 = new PropertyInfo();
    	pi1.setName("StartTime");
    	pi1.setValue(r.getStartTime().toSoapDateTimeString());
    	sc.addProperty(pi1);
    	PropertyInfo pi2 = new PropertyInfo();
    	pi2.setName("FinishTime");
    	pi2.setValue(r.getFinishTime().toSoapDateTimeString());
    	sc.addProperty(pi2);
    	PropertyInfo pi3 = new PropertyInfo();
    	pi3.setName("StartPositionTicks");
    	pi3.setValue(r.getStartPositionTicks());
    	sc.addProperty(pi3);
    	PropertyInfo pi4 = new PropertyInfo();
    	pi4.setName("RaceId");
    	pi4.setValue(r.getRaceId().toString());
    	sc.addProperty(pi4);
    	PropertyInfo pi5 = new PropertyInfo();
    	pi5.setName("TargetRaceId");
    	pi5.setValue(r.getTargetRaceId().toString());
    	sc.addProperty(pi5);
    	PropertyInfo pi6 = new PropertyInfo();
    	pi6.setName("ElapsedDistanceKM");
    	pi6.setValue(r.getElapsedDistance().getValue().toString());
    	sc.addProperty(pi6);
    	PropertyInfo pi7 = new PropertyInfo();
    	pi7.setName("AltitudeGainKM");
    	pi7.setValue(r.getAltitudeGain().getValue().toString());
    	sc.addProperty(pi7);
    	PropertyInfo pi8 = new PropertyInfo();
    	pi8.setName("AltitudeLossKM");
    	pi8.setValue(r.getAltitudeLoss().getValue().toString());
    	sc.addProperty(pi8);
    	PropertyInfo pi9 = new PropertyInfo();
    	pi9.setName("Login");
    	pi9.setValue(r.getLogin());
    	sc.addProperty(pi9);
    	PropertyInfo pi10 = new PropertyInfo();
    	pi10.setName("CourseId");
    	pi10.setValue(r.getCourseId().toString());
    	sc.addProperty(pi10);
    	PropertyInfo pi11 = new PropertyInfo();
    	pi11.setName("Publish");
    	pi11.setValue(r.getPublish());
    	sc.addProperty(pi11);
    	PropertyInfo pi12 = new PropertyInfo();
    	pi12.setName("Timestamp");
    	pi12.setValue(r.getTimestamp().toSoapDateTimeString());
    	sc.addProperty(pi12);        
    	PropertyInfo pi13 = new PropertyInfo();
    	pi13.setName("GroupRide");
    	// GroupRide is always sent as false; Race has no field that feeds it.
    	pi13.setValue(false);
    	sc.addProperty(pi13);         
    	PropertyInfo pi14 = new PropertyInfo();
    	pi14.setName("AutoGenerated");
    	pi14.setValue(r.getAutoGenerated() != null ? r.getAutoGenerated() : false);
    	sc.addProperty(pi14);         
    	return pir;    	
    }        
    /**
     * The result is ignored, so a failed insert is only logged, unlike UpdateRace, which throws.
     */
    public void insertRace(Race r) {
    	SoapObject request = new SoapObject(NAMESPACE, "InsertRace");
    	PropertyInfo pi = MapToSoapObject(r);        
        request.addProperty(pi);
        executeSoapMethod(request, "InsertRace");
    }
    
    /**
     * Any reply counts as success; a null result throws IllegalStateException with the server
     * method's name.
     */
    public void UpdateRace(Race r) {
    	SoapObject request = new SoapObject(NAMESPACE, "UpdateRace");
    	PropertyInfo pi = MapToSoapObject(r);        
        request.addProperty(pi);
        if (executeSoapMethod(request, "UpdateRace") == null) throw new IllegalStateException("UpdateRace failed");
    }
    
    /**
     * Uses the server method ClientUpdateCourse with the same "c" parameter that
     * insertCourseOnServer sends.
     */
    public void UpdateCourse(Course c) {
        SoapObject request = new SoapObject(NAMESPACE, "ClientUpdateCourse");
        PropertyInfo pi = MapToSoapObject(c);        
        request.addProperty(pi);
        if (executeSoapMethod(request, "ClientUpdateCourse") == null) throw new IllegalStateException("ClientUpdateCourse failed");
    }
    
    /**
     * Wraps a User SoapObject in a PropertyInfo named "u" for InsertUser. BirthDate and
     * ExpirationDate go as SOAP datetime strings, and the boolean and int fields go as their Java
     * values.
     */
    private PropertyInfo MapToSoapObject(User u) {
    	PropertyInfo pir = new PropertyInfo();
    	pir.setName("u");
    	SoapObject sc = new SoapObject(NAMESPACE, "User");
    	pir.setValue(sc);
    	PropertyInfo pi = new PropertyInfo();
    	pi.setName("Login");
    	pi.setValue(u.getLogin());
    	sc.addProperty(pi);
    	PropertyInfo pi1 = new PropertyInfo();
    	pi1.setName("Password");
    	pi1.setValue(u.getPassword());
    	sc.addProperty(pi1);
    	PropertyInfo pi2 = new PropertyInfo();
    	pi2.setName("FirstName");
    	pi2.setValue(u.getFirstName());
    	sc.addProperty(pi2);
    	PropertyInfo pi3 = new PropertyInfo();
    	pi3.setName("LastName");
    	pi3.setValue(u.getLastName());
    	sc.addProperty(pi3);
    	PropertyInfo pi4 = new PropertyInfo();
    	pi4.setName("Street");
    	pi4.setValue(u.getStreet());
    	sc.addProperty(pi4);            
    	PropertyInfo pi5 = new PropertyInfo();
    	pi5.setName("Country");
    	pi5.setValue(u.getCountry());
    	sc.addProperty(pi5);           
    	PropertyInfo pi6 = new PropertyInfo();
    	pi6.setName("City");
    	pi6.setValue(u.getCity());
    	sc.addProperty(pi6);            
    	PropertyInfo pi7 = new PropertyInfo();
    	pi7.setName("State");
    	pi7.setValue(u.getState());
    	sc.addProperty(pi7);
    	PropertyInfo pi8 = new PropertyInfo();
    	pi8.setName("Email");
    	pi8.setValue(u.getEmail());
    	sc.addProperty(pi8);
    	PropertyInfo pi9 = new PropertyInfo();
    	pi9.setName("IsMale");
    	pi9.setValue(u.IsMale());
    	sc.addProperty(pi9);
    	PropertyInfo pi10 = new PropertyInfo();
    	pi10.setName("PhoneNumber");
    	pi10.setValue(u.getPhoneNumber());
    	sc.addProperty(pi10);
    	PropertyInfo pi11 = new PropertyInfo();
    	pi11.setName("BirthDate");
    	pi11.setValue(u.getBirthDate().toSoapDateTimeString());
    	sc.addProperty(pi11);
    	PropertyInfo pi12 = new PropertyInfo();
    	pi12.setName("RacingCategoryKey");
    	pi12.setValue(u.getRacingCategoryKey());
    	sc.addProperty(pi12);
    	PropertyInfo pi13 = new PropertyInfo();
    	pi13.setName("IsActive");
    	pi13.setValue(u.IsActive());
    	sc.addProperty(pi13);
    	PropertyInfo pi14 = new PropertyInfo();
    	pi14.setName("WantsEmails");
    	pi14.setValue(u.getWantsEmails());
    	sc.addProperty(pi14);
    	PropertyInfo pi15 = new PropertyInfo();
    	pi15.setName("ExpirationDate");
    	pi15.setValue(u.getExpirationDate().toSoapDateTimeString());
    	sc.addProperty(pi15);    
    	PropertyInfo pi16 = new PropertyInfo();
    	pi16.setName("C2DMRegistrationId");
    	// Always sent empty; the registration id has its own call, setC2DMRegistrationId.
    	pi16.setValue("");
    	sc.addProperty(pi16);            
    	return pir;        	    	
    }
    

    /**
     * Returns null on no reply or an empty reply. Otherwise property 0 must be UUID text, or
     * UUID.fromString throws IllegalArgumentException to the caller. goalTime is sent as whatever
     * TimeSpan.toString produces.
     */
    public UUID generateRace(UUID courseId, String login, TimeSpan goalTime) {
        SoapObject result = executeSoapMethod("GenerateRace", "courseId", courseId.toString(), "login", login, "goalTime", goalTime.toString());        
        if (result == null) {
            return null;
        } else if (result.getPropertyCount() == 0) {        
            return null;
        } else {
            return UUID.fromString(result.getProperty(0).toString());
        }
    }

    /**
     * Returns the server's first result property as text, or the local message "No response from
     * server" when the call fails. Callers can compare the result with INSERT_USER_SUCCESSFUL.
     */
    public String insertUser(User u) {
    	SoapObject request = new SoapObject(NAMESPACE, "InsertUser");
    	PropertyInfo pi = MapToSoapObject(u);        
        request.addProperty(pi);
        SoapObject result = executeSoapMethod(request, "InsertUser");        
        if (result == null) {            
            return "No response from server";
        } else {
            return result.getProperty(0).toString();
        }
    }
    
    /**
     * Gathers the waypoints that SelectWaypoints streams into a list. Null means the call failed,
     * while an empty list means the course has no waypoints.
     */
    public List<Waypoint> selectWaypoints(UUID courseId) {
    	final List<Waypoint> waypoints = new ArrayList<Waypoint>();
    	// The callback only appends, so the list keeps the server's order; the list is final so
    	// the anonymous class can capture it.
    	boolean result = SelectWaypoints(courseId.toString(), new Synchronize.Callable<Waypoint>() {			
			@Override
			public void call(Waypoint wp) {
				waypoints.add(wp);
			}
		});
        if (result) {     
            return waypoints;
        } else {
        	return null;
        }    	
    }
	/**
	 * Hands each waypoint to onEach as soon as it is parsed and returns true once all are
	 * delivered, or false when the call fails. A parse error partway through throws after the
	 * earlier waypoints have already reached onEach.
	 */
	public boolean SelectWaypoints(String courseId, Synchronize.Callable<Waypoint> onEach) {
        SoapObject response = executeSoapMethod("GetWaypoints", "courseId", courseId);
        if (response != null) {
	    	SoapObject list = (SoapObject)response.getProperty(0);
	    	for (int i = 0; i < list.getPropertyCount(); i++) {
	    		SoapObject waypoint = (SoapObject)list.getProperty(i);	    			    		
	    		// Every field except TextDescription is required; a missing one makes getProperty
	    		// throw, and nothing in this method catches it.
	    		long timestampTicks = Long.parseLong(waypoint.getProperty("TimestampTicks").toString());
	    		Altitude altitudeKM = Altitude.FromKilometers(Double.parseDouble(waypoint.getProperty("AltitudeKM").toString()));
	    		Distance elapsedDistanceKM = Distance.FromKilometers(Double.parseDouble(waypoint.getProperty("ElapsedDistanceKM").toString()));
	    		Longitude longitude = new Longitude(Double.parseDouble(waypoint.getProperty("Longitude").toString()));
	    		Latitude latitude = new Latitude(Double.parseDouble(waypoint.getProperty("Latitude").toString()));
	    		Azimuth heading = new Azimuth(Double.parseDouble(waypoint.getProperty("Heading").toString()));
	    		// The server text must match a WaypointType constant name exactly; any other value
	    		// makes valueOf throw IllegalArgumentException.
	    		WaypointType type = WaypointType.valueOf(waypoint.getProperty("WaypointType").toString());
	    		Object o = null;
	    		try {
	    			// TextDescription is optional; if the lookup throws, o stays null.
	    			o = waypoint.getProperty("TextDescription");
				} catch (Exception e) {					
				}	    		
	    		String textDescription;
	    		if (o == null) {
	    			textDescription = null;
	    		} else if (o.toString().equals("anyType{}")){
	    			textDescription = null;
	    		} else {
	    			// Trimming means a description of only whitespace becomes "", and the length
	    			// check below then keeps it from being cached.
	    			textDescription = o.toString().trim();
	    		}
				if (textDescription != null && textDescription.length() > 0) {
					// Only non-empty descriptions are passed to CacheTextToSpeech, and this
					// happens while parsing, before the waypoint reaches the callback.
					TextToSpeech.getInstance(context).CacheTextToSpeech(textDescription);
				}
	    		Waypoint wp = new Waypoint(timestampTicks, new Position(longitude, latitude), altitudeKM, heading, elapsedDistanceKM, type, textDescription);	    			    		
	    		// The callback runs on the caller's thread, once per waypoint, in list order.
	    		onEach.call(wp);
	    	}
	    	return true;
	    } else {
	    	return false;
	    }			
	}
	
}
