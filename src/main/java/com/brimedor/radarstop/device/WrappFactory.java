/*
 * Picks the WrappFunc for the running device from the Build manufacturer, model and product
 * strings. The first matching test wins, and any other device gets DefaultFunc.
 */
package com.brimedor.radarstop.device;

import android.os.Build;

public class WrappFactory
{
	public static WrappFunc Create()
	{
		WrappFunc wrapp;
		// The model field only needs the prefix. The manufacturer and product must match exactly.
		if (Build.MANUFACTURER.equals("Manta") && Build.MODEL.startsWith("MID 01") && Build.PRODUCT.equals("Manta Android Tablet"))
			wrapp = new Manta01Func();
		else if (Build.MANUFACTURER.equals("Manta Moltimedia") && Build.MODEL.startsWith("MID12"))
			wrapp = new Manta12Func();
		else if (Build.MODEL.equals("Oyster500"))
			wrapp = new DoubleImeiFunc("ext_data_oyster");
		else if (Build.MODEL.equals("MD7062HC2W2"))
			wrapp = new DoubleImeiFunc("ext_data_smarttab4g");
		else
			wrapp = new DefaultFunc();
		return wrapp;
	}
}
