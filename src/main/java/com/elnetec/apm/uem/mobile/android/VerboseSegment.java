package com.elnetec.apm.uem.mobile.android;

import android.os.Build;

import com.elnetec.apm.uem.mobile.android.data.Session;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The verbose segment is a segment including additional information and as the 
 * name suggests verbose information to be passed as part of the tag.
 */
public class VerboseSegment extends Segment {

	protected Session session = null;
	private String mocwManufacturer ;

	private long notUsedButCantDelete;
	private Long movkDeviceMemorySize = 0L;

	public VerboseSegment() {
		super();
		update(Session.currentSession());
		mocwManufacturer = Build.MANUFACTURER;	
		updateTotalMemory();
	}
	private void updateTotalMemory() {
		long totalMemoryAsLong = 0;
		try {
			FileReader localFileReader = new FileReader("/proc/meminfo");
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			// The first line of /proc/meminfo reads "MemTotal: <n> kB", so token 1 is the total in
			// kB.
			totalMemoryAsLong = Integer.valueOf(localBufferedReader.readLine()
					.split("\\s+")[1]);
			localBufferedReader.close();	
		} catch (IOException ex) {
			if (Global.DEBUG)
				ex.printStackTrace();	
		}
		// kB to MB, e.g. 2048000 kB gives 2000. Stays 0 if the file could not be read.
		movkDeviceMemorySize = totalMemoryAsLong/1024 ;
	}

	public void update(Session newSession) {
		// Compares references; the running time is captured only when a different session is
		// assigned.
		if (session != newSession) {
			session = newSession;
			notUsedButCantDelete = session.getRunningTime();
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("{o:v"); // type v is VerboseSegment
		sb.append("|vv:0"); // version of VerboseSegment
		sb.append("|b:" + session.getStartTime()); // session start time
		sb.append("|k:" + movkDeviceMemorySize); // device memory size
		sb.append("|x:" + filter(mocwManufacturer)); // Manufacturer
		// Field f is written only for non-premium builds.
		if (!Core.isPremium())
			sb.append("|f:" + notUsedButCantDelete); // Not used but can't delete
		sb.append("}");
		return (sb.toString());
	}

	protected Long getDeviceMemorySize() {
		return movkDeviceMemorySize;
	}
}
