/*
 * For ApprovalData rows, the foreground is SWT green when getOkKo is "OK" and red otherwise. It
 * returns 0 for other objects and for every background.
 */
package com.pelladex.machine.dialogs.approval;

import com.pelladex.videosupport.ColorProvider;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;

public class ApprovalColorProvider implements ColorProvider {

	@Override
	public int getBackground(Object object, Method method) {
		return 0;
	}

	@Override
	public int getForeground(Object obj, Method method) {
		if (obj instanceof ApprovalData o) {
			if (o.getOkKo().equals("OK"))
				return SWT.COLOR_GREEN;
			else
				return SWT.COLOR_RED;
		}
		return 0;
	}

}
