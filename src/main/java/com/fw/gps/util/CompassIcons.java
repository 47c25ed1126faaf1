package com.fw.gps.util;

/**
 * Maps a heading in degrees to one of eight icons, one for each 45° sector centred on 0, 45, …
 * 315.
 */
public class CompassIcons {

	// returns the resource id of the heading icon for the given course in degrees
	public static int getCompassIcon(int course){
		// Because course is an int, the half-degree edges fall between values: 22 lands in the
		// first sector and 23 in the second. Values above 337 wrap to the first sector, and
		// negative values fall through to the last branch.
		if (((course >= 0) && (course <= 22.5))
				|| (course > 337.5)) {
			return 2131624087;
		} else if (course > 22.5 && course <= 67.5) {
			return 2131624085;
		} else if (course > 67.5 && course <= 112.5) {
			return 2131624084;
		} else if (course > 112.5 && course <= 157.5) {
			return 2131624086;
		} else if (course > 157.5 && course <= 202.5) {
			return 2131624088;
		} else if (course > 202.5 && course <= 247.5) {
			return 2131624091;
		} else if ((course > 247.5) & (course <= 292.5)) {
			return 2131624089;
		} else {
			return 2131624090;
		}
	}
	
	/**
	 * Types 0, 3 and 4 share one icon set, type 1 has its own, and every other type uses the third
	 * set. Sector edges are the same as in getCompassIcon.
	 */
	public static int getCompassIconForType(int course, int type) {
		if (type == 3 || type == 0 || type == 4) {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
	        {
	            return 2131165490;
	        }

	        if (course > 22.5 && course <= 67.5)
	        {
	            return 2131165496;
	        }
	        //正东
	        if (course > 67.5 && course <= 112.5)
	        {
	            return 2131165497;
	        }

	        if (course > 112.5 && course <= 157.5)
	        {
	            return 2131165491;
	        }
	        //正南
	        if (course > 157.5 && course <= 202.5)
	        {
	            return 2131165492;
	        }

	        if (course > 202.5 && course <= 247.5)
	        {
	            return 2131165493;
	        }

	        //正西
	        if ((course > 247.5) & (course <= 292.5))
	            return 2131165494;
	        else
	            return 2131165495;
		} else if (type == 1) {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
            {
                return 2131165364;
            }

            if (course > 22.5 && course <= 67.5)
            {
                return 2131165370;
            }
            if (course > 67.5 && course <= 112.5)
            {
                return 2131165371;
            }

            if (course > 112.5 && course <= 157.5)
            {
                return 2131165365;
            }
            if (course > 157.5 && course <= 202.5)
            {
                return 2131165366;
            }

            if (course > 202.5 && course <= 247.5)
            {
                return 2131165367;
            }

            //正西
            if ((course > 247.5) & (course <= 292.5))
                return 2131165368;
            else
                return 2131165369;
		} else {
			if (((course >= 0) && (course <= 22.5)) || (course > 337.5))
            {
                return 2131165509;
            }

            if (course > 22.5 && course <= 67.5)
            {
                return 2131165515;
            }

            if (course > 67.5 && course <= 112.5)
            {
                return 2131165516;
            }

            if (course > 112.5 && course <= 157.5)
            {
                return 2131165510;
            }

            if (course > 157.5 && course <= 202.5)
            {
                return 2131165511;
            }

            if (course > 202.5 && course <= 247.5)
            {
                return 2131165512;
            }

            //正西
            if ((course > 247.5) & (course <= 292.5))
                return 2131165513;
            else
                return 2131165514;
		}
	}
}
