/*
 * Builds a KML document from a race's recorded track plus an optional target placemark, and writes
 * it to a timestamped file in the app's checkpoint cache folder. writeMissedCheckpoint opens the
 * file and then calls writeHeader, the four writeStyle calls, writePositions and writeFooter in
 * that order. Each helper prints only its own piece of XML to the shared PrintWriter, so the order
 * keeps the Document element balanced. Placemark names are position timestamps shifted by the
 * race's position offset. Track placemarks carry a running distance, and the target placemark
 * carries ExtendedData built by getExtendedData.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Every member is static, and each public write call produces one complete file.
 */
public class KmlWriter
{
    /**
     * Opens the XML declaration, the kml root with its namespace prefixes, and the Document
     * element that writeFooter closes, so it must be the first thing written.
     */
    private static void writeHeader( PrintWriter out )
    {
        // Ensure unix line feeds.
        System.setProperty("line.separator", "\n");

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.println(
                "<kml " +
                        "xmlns=\"http://www.opengis.net/kml/2.2\" " +
                        "xmlns:ns2=\"http://www.w3.org/2005/Atom\" " +
                        "xmlns:ns3=\"urn:oasis:names:tc:ciq:xsdschema:xAL:2.0\" " +
                        "xmlns:ns4=\"http://www.google.com/kml/ext/2.2\">");
        out.println("<Document>");
    }

    private static void writeFooter( PrintWriter out )
    {
        out.println("</Document>");
        out.println("</kml>");
    }

    /**
     * Declares an icon style that placemarks reference as "#id" in their styleUrl. A LabelStyle
     * scale of 0.0 makes KML viewers draw no name label next to the icon.
     */
    private static void writeStyle( PrintWriter out, String id, String href )
    {
        out.println("    <Style id=\"" + id + "\">" );
        out.println("       <IconStyle>" );
        out.println("          <Icon>" );
        out.println("          <href>" + href + "</href>" );
        out.println("          </Icon>" );
        out.println("       </IconStyle>" );
        out.println("       <LabelStyle> <color>ff0000cc</color> <scale>0.0</scale></LabelStyle>");
        out.println("    </Style>" );
    }

    /**
     * Overload for placemarks without ExtendedData, so the description branch is always taken.
     */
    private static void writePosition(
            PrintWriter out, Position position, long positionOffset, Distance distance, String id )
    {
        writePosition( out, position, positionOffset, distance, id, null );
    }

    /**
     * Writes one Point placemark named after the position's timestamp plus positionOffset ticks.
     * Non-empty extendedData replaces the description entirely. Otherwise the description is
     * "longitude, latitude", followed by the distance in meters when distance is non-null.
     */
    private static void writePosition(
            PrintWriter out,
            Position position,
            long positionOffset,
            Distance distance,
            String id,
            String extendedData )
    {
        out.println( "    <Placemark>" );
        out.println(
                "       <name>" +
                        DateTime.fromTicks( position.getTimestampTicks() + positionOffset ).toSoapDateTimeString() +
                        "</name>" );
        if( extendedData != null && extendedData.length() > 0 )
            out.println( extendedData );
        else
            out.println(
                    "       <description>" +
                            position.getLongitude() + ", " +
                            position.getLatitude() +
                            (distance == null ? "" : ", " + distance.ToMeters().toString()) +
                            "</description>"
            );
        out.println( "       <styleUrl>#" + id + "</styleUrl>" );
        out.println( "       <Point>" );
        out.println( "          <altitudeMode>clampToGround</altitudeMode>" );
        // KML lists longitude before latitude, and no altitude is given, so clampToGround places
        // the point on the terrain.
        out.println(
                "          <coordinates>" +
                        position.getLongitude() + "," +
                        position.getLatitude() +
                        "</coordinates>" );
        out.println( "       </Point>" );
        out.println( "    </Placemark>" );
    }

    /**
     * Writes every position as a ContinueWaypoint placemark whose description holds the distance
     * accumulated along the track. Because last starts as the first element, the first step
     * measures that point against itself. Each later step adds one leg, so legs of 100 m and then
     * 50 m raise the total by 100 and then to 150 more than the start. With an empty list,
     * Position.Empty is only a placeholder, the loop never runs and nothing is written.
     */
    private static void
    writePositions( PrintWriter out, long positionOffset, ArrayList<Position> positions )
    {
        Distance distance = Distance.FromMeters( 0 );
        Position last;
        if( positions.isEmpty() )
            last = Position.Empty;
        else
            last = positions.get( 0 );

        for( Position current: positions )
        {
            distance = distance.Add( last.DistanceTo( current ) );
            writePosition(
                    out, current, positionOffset, distance, "ContinueWaypoint" );
            last = current;
        }
    }

    /**
     * Builds the target placemark's ExtendedData as one string. The longitude and latitude entries
     * are always present and are empty when pos is null. The start, stop, max and toFinish entries
     * appear only when non-null. Elapsed time, comments (empty when null), start time and finish
     * time are always added, so race and both of its times must be non-null.
     */
    private static String getExtendedData(
            Context context,
            Race race,
            Position pos,
            DateTime start,
            DateTime stop,
            DateTime max,
            Distance toFinish )
    {
        String res = "<ExtendedData><Data name=\"longitude\"><value>" +
                ( pos == null ? "" : pos.getLongitude() ) + "</value>" +
                "</Data><Data name=\"latitude\"><value>" +
                ( pos == null ? "" : pos.getLatitude() ) + "</value>" +
                "</Data>";
        res += (start == null ? "" : "<Data name=\"start\"><value>" +
                        start.toSoapDateTimeString() + "</value></Data>");
        res += (stop == null ? "" : "<Data name=\"stop\"><value>" +
                        stop.toSoapDateTimeString() + "</value></Data>");
        res += (max == null ? "" : "<Data name=\"max\"><value>" +
                        max.toSoapDateTimeString() + "</value></Data>");
        res += (toFinish == null ? "" : "<Data name=\"toFinish\"><value>" +
                        toFinish.ToMeters().toString() + "</value></Data>");
        res += "<Data name=\"elapsedTime\">" +
                "<value>" + race.getElapsedTimeString() + "</value>" +
                "</Data>" +
                "<Data name=\"comments\">" +
                "<value>" + ( race.getComments() == null ? "" : race.getComments() )+ "</value>" +
                "</Data>" +
                "<Data name=\"startTime\">" +
                "<value>"+race.getStartTime().toSoapDateTimeString()+"</value>" +
                "</Data>" +
                "<Data name=\"finishTime\">" +
                "<value>"+race.getFinishTime().toSoapDateTimeString()+"</value>" +
                "</Data>" +
                "</ExtendedData>";

        return( res );
    }

    /**
     * Writes the whole track with the first recorded position as the target and no timing data.
     * With no positions the target position is null and no target placemark is written.
     */
    public static void
    writeRace( Context context, UUID raceId )
    {
        Race race;

        // Both lookups go through the application-wide data layer. The positions fetched here only
        // pick the target, because writeMissedCheckpoint reads them again for the track.
        race = DataLayer.getInstance(context.getApplicationContext()).SelectRace(raceId);
        ArrayList<Position> positions = DataLayer.getInstance(context.getApplicationContext())
                .selectPositions(raceId);

        writeMissedCheckpoint( context, race, positions.isEmpty() ? null : positions.get( 0 ),
                null, null, null, null, null );
    }

    /**
     * Uses the checkpoint subfolder of the external cache, or of the internal cache when
     * getExternalCacheDir returns null because external storage is unavailable. The mkdirs result
     * is not checked, so a folder that cannot be created shows up later as an IOException from
     * createNewFile.
     */
    private static File getCheckpointCacheDir( Context context )
    {
        File cacheDir;

        cacheDir = context.getExternalCacheDir();
        if( cacheDir == null )
            cacheDir = context.getCacheDir();

        File dir = new File( cacheDir, "checkpoint" );
        if( dir != null )
            dir.mkdirs();

        return( dir );
    }

    /**
     * Writes the race's full recorded track and, when position is non-null, a TargetWaypoint
     * placemark. The earliest and latest values become that placemark's start and stop Data
     * entries.
     */
    public static void
    writeMissedCheckpoint(
            Context context,
            Race race,
            Position position,
            Distance distance,
            DateTime earliest,
            DateTime latest,
            DateTime max,
            Distance toFinish )
    {
        PrintWriter fw;

        // Colons in the timestamp become dots so the name is accepted by file systems that reject
        // ':'. Two calls that produce the same timestamp text share one file name, and the later
        // PrintWriter truncates the file.
        String fileName = "MissedCheckpoint" +
                DateTime.Now().toSoapDateTimeString().replace( ':', '.' ) +
                ".kml";
        File checkpointFile = new File( getCheckpointCacheDir( context ), fileName );

        try
        {
            // If creation or opening throws, the error is logged and nothing is written. A false
            // return from createNewFile for an existing file is ignored.
            checkpointFile.createNewFile();
            fw = new PrintWriter( checkpointFile );
        }
        catch( IOException e )
        {
            Logging.getLogErrors(context).LogCrash( e );
            return;
        }

        try
        {
            writeHeader( fw );

            writeStyle( fw, "StartWaypoint", "http://www.routes.example/Image/start.png" );
            writeStyle( fw, "ContinueWaypoint", "http://www.routes.example/Image/continue.png" );
            writeStyle( fw, "FinishWaypoint", "http://www.routes.example/Image/finish.png" );
            writeStyle( fw, "TargetWaypoint", "http://www.routes.example/Image/announcement.png" );

            // The track is read again from the data layer by race id, independently of the
            // position argument.
            ArrayList<Position> positions =
                    DataLayer.getInstance(context.getApplicationContext()).selectPositions(race.getRaceId());
            // The track times, like the target placemark below, are shifted by the race's position
            // offset.
            writePositions( fw, race.getPositionOffset(), positions );
            // The target placemark is written after the track, so it is the last placemark in the
            // document. Without a target position (a race with no fixes) there is none.
            if( position != null )
                writePosition(fw, position, race.getPositionOffset(), distance, "TargetWaypoint",
                        getExtendedData(context, race, position, earliest, latest, max, toFinish) );
            writeFooter( fw );
        }
        finally
        {
            // Closing in finally flushes the buffered text and releases the file even if a write
            // helper throws.
            fw.close();
        }
    }
}
