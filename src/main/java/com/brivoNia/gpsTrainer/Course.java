/*
 * Describes one course: its name, category key, comments, owner login, lap count, distance, climb
 * and descent totals, and a waypoint list that can be loaded lazily through DataLayer. The
 * constructors chain, each one filling more fields, and every new course gets a random UUID and
 * the current time. Start and finish positions and headings come from the first and last
 * waypoints, and only when those have the Start and Finish types. The display-string getters
 * choose feet and miles or metres and kilometres by asking Globals whether the course's category
 * uses English units.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Course implements Serializable
{
	 
	private static final long serialVersionUID = 1L;

	private Integer courseCategoryKey;	
	private String comments;	
	private String login;	
	private String name;
	private int laps;
	/**
	 * The distance, gain and loss defaults are zero in kilometres.
	 */
	private Distance distance = new Distance(0.0, DistanceUnit.Kilometers);
	private Altitude altitudeGained = new Altitude(0.0, DistanceUnit.Kilometers);
	private Altitude altitudeLoss = new Altitude(0.0, DistanceUnit.Kilometers);
	/**
	 * Stays null until setWaypoints or the lazy load in getWaypoints fills it.
	 */
	private List<Waypoint> waypoints;
	private DateTime timestamp;
	private DateTime waypointTimestamp;
	/**
	 * Gates lazy loading: getWaypoints queries the DataLayer only when this is true.
	 */
	private boolean waypointsVerified = false;
	/**
	 * Every new course gets a fresh random id unless the constructor that takes a UUID overwrites
	 * it.
	 */
	private UUID courseId = UUID.randomUUID();
	
	public Course()
	{
		// waypointTimestamp refers to the same DateTime object as timestamp.
		this.setCourseCategoryKey(0);
		this.comments = "";
		this.laps = 0;
		this.timestamp = DateTime.Now();
		this.waypointTimestamp = timestamp;
		this.waypointsVerified = false;
	}
	
	public Course(String name, Integer courseCategoryKey, String comments, String login, int laps )
	{
		// Runs the default constructor first, so the timestamps and the random id are set. The
		// name and comments are then assigned directly, which bypasses the length limits in
		// setName and setComments.
		this();
		this.name = name;
		this.setCourseCategoryKey(courseCategoryKey);
		this.comments = comments;
		this.login = login;
		this.laps = laps;
	}
	
	public Course(String name, Integer courseCategoryKey, String comments, String login, int laps, Distance distance, Altitude altitudeGained, Altitude altitudeLoss, boolean waypointsVerified) 
	{
		this(name, courseCategoryKey,comments,login,laps);
		// Distance and gain are converted to kilometres, but altitudeLoss is stored in whatever
		// unit it arrives in.
		this.distance = distance.ToKilometers();
		this.altitudeGained = altitudeGained.ToKilometers();
		this.altitudeLoss = altitudeLoss;
		this.waypointsVerified = waypointsVerified;
	}

	public Course(String name, Integer courseCategoryKey, String comments, String login, int laps, Distance distance, Altitude altitudeGained, Altitude altitudeLoss, boolean waypointsVerified, UUID courseId) 
     {
         this(name, courseCategoryKey,comments,login,laps,distance, altitudeGained, altitudeLoss, waypointsVerified);
         // Replaces the random id that the default constructor assigned.
         this.courseId = courseId;
     }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((altitudeGained == null) ? 0 : altitudeGained.hashCode());
        result = prime * result
                + ((altitudeLoss == null) ? 0 : altitudeLoss.hashCode());
        result = prime * result + ((comments == null) ? 0 : comments.hashCode());
        result = prime
                * result
                + ((courseCategoryKey == null) ? 0 : courseCategoryKey.hashCode());
        result = prime * result
                + ((courseId == null) ? 0 : courseId.hashCode());
        result = prime * result
                + ((distance == null) ? 0 : distance.hashCode());
        result = prime * result + laps;
        result = prime * result + ((login == null) ? 0 : login.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime
                * result
                + ((waypointTimestamp == null) ? 0 : waypointTimestamp.hashCode());
        result = prime * result
                + ((waypoints == null) ? 0 : waypoints.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (waypointsVerified ? 1231 : 1237);
        return result;
    }

    /**
     * Compares every field, including the timestamps and the waypoint list. A course whose
     * waypoints have been loaded is therefore not equal to an otherwise identical one whose list
     * is still null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Course other = (Course) obj;
        if (altitudeGained == null) {
            if (other.altitudeGained != null)
                return false;
        } else if (!altitudeGained.equals(other.altitudeGained))
            return false;
        if (altitudeLoss == null) {
            if (other.altitudeLoss != null)
                return false;
        } else if (!altitudeLoss.equals(other.altitudeLoss))
            return false;
        if (comments == null) {
            if (other.comments != null)
                return false;
        } else if (!comments.equals(other.comments))
            return false;
        if (courseCategoryKey == null) {
            if (other.courseCategoryKey != null)
                return false;
        } else if (!courseCategoryKey.equals(other.courseCategoryKey))
            return false;
        if (courseId == null) {
            if (other.courseId != null)
                return false;
        } else if (!courseId.equals(other.courseId))
            return false;
        if (distance == null) {
            if (other.distance != null)
                return false;
        } else if (!distance.equals(other.distance))
            return false;
        if (laps != other.laps)
            return false;
        if (login == null) {
            if (other.login != null)
                return false;
        } else if (!login.equals(other.login))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (timestamp == null) {
            if (other.timestamp != null)
                return false;
        } else if (!timestamp.equals(other.timestamp))
            return false;
        if (waypointTimestamp == null) {
            if (other.waypointTimestamp != null)
                return false;
        } else if (!waypointTimestamp.equals(other.waypointTimestamp))
            return false;
        if (waypoints == null) {
            if (other.waypoints != null)
                return false;
        } else if (!waypoints.equals(other.waypoints))
            return false;
        if (waypointsVerified != other.waypointsVerified)
            return false;
        return true;
    }

    /**
     * Calls dataLayer.RelevantWaypoints on first use, and only when waypointsVerified is true and
     * a DataLayer is given. Once loaded, the list is kept, so later calls skip the query even when
     * passed null. A null result leaves the field null, so the next call queries again.
     */
    public List<Waypoint> getWaypoints(DataLayer dataLayer) 
	{
		if(waypoints == null && waypointsVerified && dataLayer != null)
		{
			// lazy loading
			waypoints = dataLayer.RelevantWaypoints(this.courseId);
		}
		return waypoints;
	}
	
	public void setWaypoints(List<Waypoint> waypoints) {
		this.waypoints = waypoints;
	}
	
	/**
	 * No field backs this; every course reports true.
	 */
	public boolean getPublish()
	{
		// getter only
		return true;
	}
	
	public DateTime getTimestamp() 
	{
		return timestamp;
	}

	public void setTimestamp(DateTime value) 
	{
		this.timestamp = value;
	}

	public DateTime getWaypointTimestamp() 
	{
		return waypointTimestamp;
	}

	public void setWaypointTimestamp(DateTime value) 
	{
		this.waypointTimestamp = value;
	}

	public int getLaps() 
	{
		return this.laps;
	}

	public void setLaps(int value) 
	{
		this.laps = value;
	}

	public boolean getWaypointsVerified() 
	{
		return this.waypointsVerified;
	}

	public void setWaypointsVerified(boolean value) 
	{
		this.waypointsVerified = value;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getLogin() 
	{
		return this.login;
	}

	/**
	 * Reads and writes the same courseCategoryKey field as getCourseCategoryKey and
	 * setCourseCategoryKey.
	 */
	public Integer getActivityCode() 
	{
		return this.courseCategoryKey;
	}

	public void setActivityCode(Integer value) 
	{
		this.courseCategoryKey = value;
	}
	
	/**
	 * Looks up the name for this key in DataLayer's activity table and passes both to
	 * CourseCategory.getInstance. Because getInstance caches by key, the name is used only the
	 * first time a key is seen.
	 */
	public CourseCategory getCourseCategory(Context c)
	{
	    return CourseCategory.getInstance(getCourseCategoryKey(), DataLayer.getInstance(c).getActivityHashTable().get(this.getCourseCategoryKey()));
	}

	/**
	 * A null comment reads back as an empty string.
	 */
	public String getComments() 
	{
		if(this.comments == null)
		{
			return "";
		}
		else
		{
			return this.comments;
		}
	}

	public void setComments(String value) {
		if(value == null)
		{
			this.comments = null;
		}
		else
		{
			// Longer text keeps only its first MaxCommentLength characters. A null value is stored
			// as null, which getComments turns into an empty string.
			if(value.length() > DataLayer.MaxCommentLength)
			{
				this.comments = value.substring(0, DataLayer.MaxCommentLength);
			}
			else
			{
				this.comments = value;
			}
		}
	}


	/**
	 * Chooses feet or metres according to the category setting in Globals, then formats with the
	 * pattern "#0.0 u" through Distance.toString.
	 */
	public String getAltitudeGainedString(Context c) 
	{
	    if(Globals.getInstance(c.getApplicationContext()).EnglishUnits(getCourseCategory(c)))
	    {
	        return getAltitudeGain().ToFeet().toString(c, "#0.0 u");
	    }
	    else
	    {
	        return altitudeGained.ToMeters().toString(c, "#0.0 u");
	    }
	}
	
	public Altitude getAltitudeGain() 
	{
		return this.altitudeGained;
	}

	public void setAltitudeGain(Altitude value) 
	{
		this.altitudeGained = value;
	}


    public String getAltitudeLossString(Context c, boolean asEnglishUnits) 
	{
        // Takes the unit choice from the course category through Globals, just as the gain string
        // does.
        if(Globals.getInstance(c.getApplicationContext()).EnglishUnits(getCourseCategory(c)))
        {
            return altitudeLoss.ToFeet().toString(c, "#0.0 u");
        }
        else
        {
            return altitudeLoss.ToMeters().toString(c, "#0.0 u");
        }
        
	}
	public Altitude getAltitudeLoss() 
	{
		return this.altitudeLoss;
	}

	public void setAltitudeLoss(Altitude value) 
	{
		this.altitudeLoss = value;
	}
	
	
	public UUID getCourseId() 
	{
		return this.courseId;
	}

	public void setCourseId(UUID value) 
	{
		this.courseId = value;
	}

	public String getStartPositionString(DataLayer dataLayer) 
	{
		return Utilities.PositionString(getStartPosition(dataLayer));
	}
	
	public String getFinishPositionString(DataLayer dataLayer) 
	{
		return Utilities.PositionString(getFinishPosition(dataLayer));
	}
	
	/**
	 * Needs at least two waypoints, the last of type Finish; otherwise it returns Position.Empty.
	 * The first getWaypoints call may trigger the lazy load, and the Position is built with
	 * longitude first and latitude second.
	 */
	public Position getFinishPosition(DataLayer dataLayer) 
	{
		Position finish;
		
		if(getWaypoints(dataLayer) == null || this.getWaypoints(dataLayer).size() < 2)
		{
			finish = Position.Empty;
		}
		else if(this.getWaypoints(dataLayer).get(this.getWaypoints(dataLayer).size()-1).getWaypointType() != WaypointType.Finish)
		{
			finish = Position.Empty;
		}
		else
		{
			finish = new Position(this.getWaypoints(dataLayer).get(this.getWaypoints(dataLayer).size() - 1).getLongitude(),this.getWaypoints(dataLayer).get(this.getWaypoints(dataLayer).size() - 1).getLatitude());
		}
		
		return finish;
	}
	
	/**
	 * Returns Position.Empty unless the first waypoint is of type Start; one waypoint is enough
	 * here, whereas the finish needs two.
	 */
	public Position getStartPosition(DataLayer dataLayer) 
	{
		Position start;
		List<Waypoint> waypoints = getWaypoints(dataLayer);
		
		if(waypoints == null || waypoints.size() == 0 || waypoints.get(0).getWaypointType() != WaypointType.Start)
		{
			start = Position.Empty;
		}
		else
		{
			Waypoint wp = waypoints.get(0);
			start = wp.getPosition();
		}
		
		return start;
	}
	
	/**
	 * Reads the waypoints field directly, without the lazy load, so it returns Azimuth.Minimum
	 * until the list has been loaded or set.
	 */
	public Azimuth getStartAzimuth()
	{
		return (waypoints == null || waypoints.size() == 0 || waypoints.get(0).getWaypointType() != WaypointType.Start) ? Azimuth.Minimum : waypoints.get(0).getHeading();
	}
	
	/**
	 * Applies the same rule as getFinishPosition, but to the field alone, falling back to
	 * Azimuth.Minimum, a zero heading.
	 */
	public Azimuth getFinishAzimuth()
	{
		return waypoints == null || waypoints.size() < 2 || waypoints.get(waypoints.size() - 1).getWaypointType() != WaypointType.Finish ? Azimuth.Minimum : waypoints.get(waypoints.size()-1).getHeading();
	}

	
	public String getName() 
	{
		return this.name;
	}

	public void setName(String value) 
	{
		if(value == null)
		{
			this.name = null;
		}
		else
		{
			// Cuts the name to MaxCourseNameLength characters; the constructors assign name
			// directly and skip this cut.
			if(value.length() > DataLayer.MaxCourseNameLength)
			{
				this.name = value.substring(0, DataLayer.MaxCourseNameLength);
			}
			else
			{
				this.name = value;
			}
		}
	}
			
	
	/**
	 * Shows statute miles when the category uses English units and kilometres otherwise, both
	 * formatted with "#0.0 u".
	 */
	public String getElapsedDistanceString(Context c) 
	{
		   if(Globals.getInstance(c.getApplicationContext()).EnglishUnits(getCourseCategory(c)))
		    {
	            return distance.ToStatuteMiles().toString(c, "#0.0 u");
		    }
		    else
		    {
		        return distance.ToKilometers().toString(c, "#0.0 u");
		    }
	}
	
	public Distance getElapsedDistance() 
	{
		return this.distance;
	}

	public void setElapsedDistance(Distance value)
	{
		this.distance = value;
	}

    public void setCourseCategoryKey(Integer courseCategoryKey) {
        this.courseCategoryKey = courseCategoryKey;
    }

    public Integer getCourseCategoryKey() {
        return courseCategoryKey;
    }
}
