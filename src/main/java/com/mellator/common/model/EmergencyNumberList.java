/*
 * Collects emergency numbers received together with an error number and text, and can replace the
 * stored numbers in the database with this list.
 */
package com.mellator.common.model;

import android.content.Context;

import com.mellator.common.db.DbAdapter;

import java.util.ArrayList;

public class EmergencyNumberList extends GwsJson {

	private ArrayList<EmergencyNumber> emergencyNumbers = new ArrayList<EmergencyNumber>();
	
	public EmergencyNumberList(String errorNo, String errorText) {
		super (errorNo, errorText);
	}

	public void add(EmergencyNumber emergencyNumber) {
		emergencyNumbers.add(emergencyNumber);
	}
	
	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer( "EmergencyNumberList [ \n" ); 
		for ( int i = 0; i < emergencyNumbers.size(); i++ ) {
			strBuf.append( i + ": " + emergencyNumbers.get( i ).toString() + "\n" );
		}
		strBuf.append( "]" );
		return strBuf.toString();		
	}

	/**
	 * The removal runs before the insertion, so the stored numbers are replaced rather than
	 * merged. The adapter is closed in finally even if either call throws.
	 */
	public void persist(Context context) {

		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		try {
			// delete all EmergencyNumbers
			dbAdapter.removeAllEmergencyNumbers();
			dbAdapter.insertEmergencyNumbers(emergencyNumbers);
		}
		finally {
			dbAdapter.close();
		}
	}
	
}
