/*
 * Records one split as an elapsed distance and an elapsed time. Each can be replaced through its
 * setter after construction.
 */
package com.brivoNia.gpsTrainer;

public class Split {

    private Distance elapsedDistance;
    private TimeSpan elapsedTime;

    public Split(Distance ed, TimeSpan et) {
        elapsedDistance = ed;
        elapsedTime = et;
    }

    public Distance getDistance() {
        return elapsedDistance;
    }

    public void setTimeSpan(TimeSpan elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public TimeSpan getTimeSpan() {
        return elapsedTime;
    }

    public void setDistance(Distance ed) {
        elapsedDistance = ed;
    }
}
