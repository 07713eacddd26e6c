/*
 * Bundles an ActionType with the UUID of the item it concerns and a long row id. The constructor
 * sets all three fields, and each field also has its own getter and setter.
 */
package com.brivoNia.gpsTrainer;

import java.util.UUID;

public class ActionRecord {
	private ActionType actionCode;
	private UUID uuid;
	private long rowId;
	 
	public ActionRecord(ActionType actionCode, UUID uuid, long rowId)
	{
		this.actionCode = actionCode;
		this.uuid = uuid;
		this.rowId = rowId;
	}

	public void setActionCode(ActionType actionCode)
	{
		this.actionCode = actionCode;
	}
	
	public ActionType getActionCode()
	{
		return actionCode;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
}
