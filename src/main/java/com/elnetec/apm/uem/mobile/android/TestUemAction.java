/*
 * Creates an action under the current or a given parent action, registers it for the calling
 * thread and records its start event.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;

import java.util.Vector;

public class TestUemAction extends UemAction {

	protected TestUemAction(String name, long parentTagId){
		super(name, parentTagId);
	}

	public static TestUemAction enterAction(String actionName) {
		UemAction parentAction = LcContext.getInstance().getCurrentAction();
		return enterAction(actionName, parentAction);
	}
	
	public static TestUemAction enterAction(String actionName, UemAction parentAction ) {
		// Stays 0 when there is no parent, and that 0 is passed on as the parent tag of both the
		// action and its start event.
		long parentTagId = 0;
		if(parentAction != null){
			parentTagId= parentAction.getTagId();
		}
		TestUemAction action = new TestUemAction(actionName, parentTagId);
		// action event type
		action.setLcEventType(11);
		// The new action is linked as a child before it is registered in the thread-local list and
		// before its start event is added.
		if(parentAction != null){
			parentAction.addChildEvent(action);
		}
		ActionThreadLocal.addAction(action);				
		// action start event
		Core.addEvent(actionName, 1, null, parentTagId, action);
		return action;
	}
	@Override
	public Vector<CustomSegment> getChildEventVector() {
		return super.getChildEventVector();
	}
	@Override
	public long getParentTagId() {
		return super.getParentTagId();
	}
}
