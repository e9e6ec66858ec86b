/*
 * Lets AdapterView selection listeners implement only onItemSelected by supplying an empty
 * onNothingSelected.
 */
package com.dravotro.disinfectsystem.common.interfaceimp;

import android.widget.AdapterView;

public abstract class OnItemSelectedListenerBase implements AdapterView.OnItemSelectedListener{

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
