/*
 * Checks the app's standalone helpers: CompassIcons for every whole-degree course from -1 to 359,
 * and CoordTransform on points inside and outside its shifted region. It also checks Application's
 * device list rebuilt from a stored reply and the hex encoders of Photograph and Signature. Icons
 * are compared by resource entry name through name().
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fw.gps.axisitrack.activity.Photograph;
import com.fw.gps.axisitrack.activity.Signature;
import com.fw.gps.util.Application;
import com.fw.gps.util.CompassIcons;
import com.fw.gps.util.CoordTransform;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilTest extends AppTestBase {

	private static String name(int id) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	@Test
	public void coursesMapToEightSectorsOfDirectionNamesAndThreeIconSets() {
		String[] directions = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
		// Sector k holds the whole degrees in (45k - 22.5, 45k + 22.5]; negative courses end in northwest.
		for (int course = -1; course < 360; course++) {
			// Adding 22 before dividing by 45 picks the nearest sector: 22 gives 0 (north), 23
			// gives 1 (northeast), and 338 gives 8, which wraps to north.
			String direction = directions[course < 0 ? 7 : (course + 22) / 45 % 8];
			// Drops the letters after each initial, so "northeast" becomes "ne" and "west" becomes
			// "w".
			String icon = direction.replaceAll("orth|outh|ast|est", "");
			assertEquals(course + "", "direction_" + direction, name(CompassIcons.getCompassIcon(course)));
			for (int type : new int[] {0, 3, 4}) {
				assertEquals("move_" + icon, name(CompassIcons.getCompassIconForType(course, type)));
			}
			assertEquals("alarm_" + icon, name(CompassIcons.getCompassIconForType(course, 1)));
			for (int type : new int[] {2, 5}) {
				assertEquals("idle_" + icon, name(CompassIcons.getCompassIconForType(course, type)));
			}
		}
	}

	@Test
	public void onlyPointsInChinaOutsideTheExcludedAreasAreShifted() {
		assertTrue(CoordTransform.isInChina(116.3975, 39.9087));
		assertFalse(CoordTransform.isInChina(2.3522, 48.8566));
		assertFalse(CoordTransform.isInChina(121.5, 25.0));
		// Points outside the region come back exactly unchanged.
		assertArrayEquals(new double[] {121.5, 25.0}, CoordTransform.transform(121.5, 25.0), 0);
		assertArrayEquals(new double[] {2.3522, 48.8566}, CoordTransform.transform(2.3522, 48.8566), 0);
		double[] shifted = CoordTransform.transform(116.3975, 39.9087);
		// Inside it the point moves by about +0.0062 in longitude and +0.0014 in latitude.
		assertEquals(116.4037, shifted[0], 0.0001);
		assertEquals(39.9101, shifted[1], 0.0001);
	}

	@Test
	public void deviceListIsRestoredFromTheStoredReplyAndNullWithoutOne() throws Exception {
		// With nothing stored, as at the start of this test, the list is null.
		assertNull(Application.getDeviceList());
		prefs().setDeviceListArray("{\"state\":0,\"arr\":[{\"id\":101},{\"id\":102}]}");
		// The list is the "arr" array of the stored reply.
		assertEquals(102, Application.getDeviceList().getJSONObject(1).getInt("id"));
	}

	@Test
	public void imagesAreSentAsLowercaseHexTwoDigitsPerByte() {
		// Each byte is written as its unsigned value: 0x0A gives "0a" and -1 gives "ff", while an
		// empty array gives null rather than "".
		assertEquals("0aff", Photograph.toHexString(new byte[] {0x0A, -1}));
		assertEquals("0aff", Signature.bytesToHex(new byte[] {0x0A, -1}));
		assertNull(Photograph.toHexString(new byte[0]));
		assertNull(Signature.bytesToHex(new byte[0]));
	}
}
