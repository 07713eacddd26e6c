/*
 * Lists the states for waiting, racing, learning, finishing, aborting and synchronizing.
 */
package com.brivoNia.gpsTrainer;

public enum StateEnum {

    WaitingForGps,
    WaitingForData,
    WaitingForStart,
    Racing,
    Learning,
    Finished,
    Aborted,
    Synchronizing,
    SynhronizingComplete

}
