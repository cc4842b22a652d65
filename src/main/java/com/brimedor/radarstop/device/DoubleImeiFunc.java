package com.brimedor.radarstop.device;

import android.content.Context;

class DoubleImeiFunc extends DefaultFunc
	{
	private final String key;

	public DoubleImeiFunc(String key) {
		this.key = key;
	}

	@Override
	public String getDeviceUniqueID(Context ctx) {
		String hid = super.getDeviceUniqueID(ctx);		// try default way first
		// Only 15-character ids are looked up; nulls and other ids are returned unchanged.
		if (hid != null && hid.length() == 15)			// default way returns 15 digits
		{
			try
			{
				// entries are "primary;secondary" imei pairs; map either one to the primary
				int kid = ctx.getResources().getIdentifier(key,"array", ctx.getPackageName());
				String[] stringArray = ctx.getResources().getStringArray(kid);
				for (String s: stringArray)
				{
					String[] imei = s.split(";");
					if (imei[0].equals(hid) || imei[1].equals(hid))
					{
						hid = imei[0];
						break;
					}
				}
			}
			catch (Exception ex)
			{
				// A missing resource, or an entry without ';', is logged and the unmapped id is
				// returned.
				ex.printStackTrace();
			}
		}
		return hid;
	}
}
