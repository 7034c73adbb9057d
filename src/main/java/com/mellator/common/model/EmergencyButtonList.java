/*
 * Collects emergency buttons received together with an error number and text, and can replace the
 * stored buttons in the database with this list.
 */
package com.mellator.common.model;

import android.content.Context;

import com.mellator.common.db.DbAdapter;

import java.util.ArrayList;

public class EmergencyButtonList extends GwsJson {

	private ArrayList<EmergencyButton> emergencyButtons = new ArrayList<EmergencyButton>();
	
	public EmergencyButtonList(String errorNo, String errorText) {
		super (errorNo, errorText);
	}

	public void add(EmergencyButton emergencyButton) {
		emergencyButtons.add(emergencyButton);
	}
	
	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer( "EmergencyButtonList [ \n" ); 
		for ( int i = 0; i < emergencyButtons.size(); i++ ) {
			strBuf.append( i + ": " + emergencyButtons.get( i ).toString() + "\n" );
		}
		strBuf.append( "]" );
		return strBuf.toString();		
	}

	/**
	 * Opens a DbAdapter and removes every stored button before inserting this list, so the table
	 * ends up replaced rather than merged. The adapter is closed in finally whether or not either
	 * call throws.
	 */
	public void persist(Context context) {

		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		try {
			// delete all EmergencyButtons
			dbAdapter.removeAllEmergencyButtons();
			dbAdapter.insertEmergencyButtons(emergencyButtons);
		}
		finally {
			dbAdapter.close();
		}
	}
	
}
