/*
 * Builds a one-button alert from string resource ids for its title and message. Each static helper
 * makes an instance, calls createDialog and shows the platform alert it returns, not the instance
 * itself, which only supplies its context and ids. The OK button calls onOk, empty here, so a
 * subclass can override it to react.
 */
package com.brivoNia.gpsTrainer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivoNia.gpsTrainer.R;

public class AlertDialog extends android.app.Dialog
{
	private int titleId;
	private int messageId;

	public AlertDialog(Context context, int titleId, int messageId)
    {
		super(context);
		this.titleId = titleId;
		this.messageId = messageId;
    }
	public static void showWarning(Context c, int messageId)
	{
		AlertDialog ad = new AlertDialog(c,R.string.warning_title,messageId);
		ad.createDialog().show();
	}
	public static void showFatalError(Context c, int messageId)
	{
		AlertDialog ad = new AlertDialog(c,R.string.fatal_error_title,messageId);
		ad.createDialog().show();
	}
	public static void show(Context c, int titleId,int messageId)
	{
		AlertDialog ad = new AlertDialog(c,titleId,messageId);
		ad.createDialog().show();
	}
	public void onOk()
	{
		
	}
    /**
     * Builds a new alert on each call, so calling it twice gives two separate dialogs.
     */
    public Dialog createDialog() {
		return new android.app.AlertDialog.Builder(getContext())
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle(titleId)
        .setMessage(messageId)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onOk();
            }
        })
        .create();
}
}
