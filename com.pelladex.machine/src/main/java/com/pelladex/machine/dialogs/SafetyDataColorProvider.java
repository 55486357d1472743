package com.pelladex.machine.dialogs;

import com.pelladex.videosupport.ColorProvider;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;

/**
 * Provider per evidenziare di KO e di OK
 * 
 * @see SafetyData
 *
 */
public class SafetyDataColorProvider implements ColorProvider {

	
	@Override
	public int getBackground(Object object, Method method) {

		var s = (SafetyData)object;
		// Anything other than the exact text "OK" from SafetyData.getOk shows red.
		return s.getOk().equals("OK") ? SWT.COLOR_GREEN : SWT.COLOR_RED;
		
	}

	@Override
	public int getForeground(Object object, Method method) {
		return 0;
	}

}
