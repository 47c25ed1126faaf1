/*
 * Maps a heading in degrees to one of eight compass sectors, each 45 degrees wide and centred on a
 * compass point. It returns a resource id: either a direction-name string, or a marker drawable
 * from a set chosen by a type code.
 */
package com.fw.gps.util;

import com.fw.gps.axisitrack.R;

public class CompassIcons {

	// returns the resource id of the heading icon for the given course in degrees
	public static int getCompassIcon(int course){
		// course is an int, so the half-degree bounds fall between whole numbers: 0–22 and 338 or
		// more give north, 23–67 northeast, and so on. Example: 200 is above 157.5 and at most
		// 202.5, so it gives south. Negative values match no range and end in the last branch,
		// northwest; values above 337, such as 400, give north.
		if (((course >= 0) && (course <= 22.5))
				|| (course > 337.5)) {
			return R.string.direction_north;
		} else if (course > 22.5 && course <= 67.5) {
			return R.string.direction_northeast;
		} else if (course > 67.5 && course <= 112.5) {
			return R.string.direction_east;
		} else if (course > 112.5 && course <= 157.5) {
			return R.string.direction_southeast;
		} else if (course > 157.5 && course <= 202.5) {
			return R.string.direction_south;
		} else if (course > 202.5 && course <= 247.5) {
			return R.string.direction_southwest;
		} else if ((course > 247.5) & (course <= 292.5)) {
			return R.string.direction_west;
		} else {
			return R.string.direction_northwest;
		}
	}
	
	/**
	 * Types 3, 0 and 4 use the move_ drawables, type 1 uses the alarm_ drawables, and every other
	 * type uses the idle_ drawables, with sectors matching getCompassIcon. Example: course 90 with
	 * type 1 returns alarm_e.
	 */
	public static int getCompassIconForType(int course, int type) {
		if (type == 3 || type == 0 || type == 4) {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
	        {
	            return R.drawable.move_n;
	        }

	        if (course > 22.5 && course <= 67.5)
	        {
	            return R.drawable.move_ne;
	        }
	        //正东
	        if (course > 67.5 && course <= 112.5)
	        {
	            return R.drawable.move_e;
	        }

	        if (course > 112.5 && course <= 157.5)
	        {
	            return R.drawable.move_se;
	        }
	        //正南
	        if (course > 157.5 && course <= 202.5)
	        {
	            return R.drawable.move_s;
	        }

	        if (course > 202.5 && course <= 247.5)
	        {
	            return R.drawable.move_sw;
	        }

	        //正西
	        if ((course > 247.5) & (course <= 292.5))
	            return R.drawable.move_w;
	        else
	            return R.drawable.move_nw;
		} else if (type == 1) {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
            {
                return R.drawable.alarm_n;
            }

            if (course > 22.5 && course <= 67.5)
            {
                return R.drawable.alarm_ne;
            }
            if (course > 67.5 && course <= 112.5)
            {
                return R.drawable.alarm_e;
            }

            if (course > 112.5 && course <= 157.5)
            {
                return R.drawable.alarm_se;
            }
            if (course > 157.5 && course <= 202.5)
            {
                return R.drawable.alarm_s;
            }

            if (course > 202.5 && course <= 247.5)
            {
                return R.drawable.alarm_sw;
            }

            //正西
            if ((course > 247.5) & (course <= 292.5))
                return R.drawable.alarm_w;
            else
                return R.drawable.alarm_nw;
		} else {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
            {
                return R.drawable.idle_n;
            }

            if (course > 22.5 && course <= 67.5)
            {
                return R.drawable.idle_ne;
            }

            if (course > 67.5 && course <= 112.5)
            {
                return R.drawable.idle_e;
            }

            if (course > 112.5 && course <= 157.5)
            {
                return R.drawable.idle_se;
            }

            if (course > 157.5 && course <= 202.5)
            {
                return R.drawable.idle_s;
            }

            if (course > 202.5 && course <= 247.5)
            {
                return R.drawable.idle_sw;
            }

            //正西
            if ((course > 247.5) & (course <= 292.5))
                return R.drawable.idle_w;
            else
                return R.drawable.idle_nw;
		}
	}
}
