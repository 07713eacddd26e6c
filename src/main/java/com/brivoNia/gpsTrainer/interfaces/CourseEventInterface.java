package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Course;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface CourseEventInterface
{
	/**
	 * Event triggered for a {@link Course}.
	 * @param c {@link Course} of the event.
	 */
	public void handleCourseEvent(Course c);
}
