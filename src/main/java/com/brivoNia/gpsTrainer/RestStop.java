/*
 * Pairs the start and stop times of one rest stop, both set only in the constructor.
 */
package com.brivoNia.gpsTrainer;

public class RestStop {
    private DateTime start;
    private DateTime stop;

    public RestStop(DateTime _start, DateTime _stop) {
        start = _start;
        stop = _stop;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getStop() {
        return stop;
    }
}
