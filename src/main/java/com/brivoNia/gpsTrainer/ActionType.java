/*
 * Ten kinds of delete, modify and insert action on courses and races.
 */
package com.brivoNia.gpsTrainer;

public enum ActionType { 
	DeleteCourse,
	DeleteRace,
	DeleteDownloadCourse,
	DeleteDownloadRace,
	ModifyCourse,
	ModifyRace,
	InsertCourse,
	InsertRace,
	InsertDownloadCourse,
	InsertDownloadRace 
}
