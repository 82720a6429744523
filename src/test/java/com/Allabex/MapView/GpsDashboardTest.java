/*
 * Checks the GPS panel of the map viewer. Before any fix, speed and course show the no-value
 * string and the compass's course indicator is gone. After one fix at 10 m/s with bearing 135, the
 * panel shows the speed in the user's units, the course in whole degrees, and the indicator turned
 * to 135°.
 */
package com.Allabex.MapView;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GpsDashboardTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    @Test
    public void fixesSpeedAndCourseAreShownOnTheDashboardAndItsCompass() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        View panel = viewer.findViewById(R.id.fragment_container);
        TextView speed = panel.findViewById(R.id.data1Value);
        TextView course = panel.findViewById(R.id.courseValue);
        View courseIndicator = panel.findViewById(R.id.navCompassView).findViewById(R.id.course_indicator);
        assertEquals(viewer.getString(R.string.no_value), speed.getText().toString());
        assertEquals(viewer.getString(R.string.no_value), course.getText().toString());
        // With no fix yet there is no course, so the indicator must not be drawn at all.
        assertEquals(View.GONE, courseIndicator.getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.005);
        fix.setLongitude(10.01);
        fix.setAccuracy(5f);
        fix.setSpeed(10f);
        fix.setBearing(135f);
        // deliver stamps the fix a second after the previous one before simulating it.
        MapViewing.deliver(fix);

        // 10 m/s in miles or kilometres an hour.
        double perHour = UnitsUtils.useImperialUnits() ? 22.37 : 36.00;
        assertEquals(String.format(viewer.getString(R.string.two_digit_value), perHour), speed.getText().toString());
        // The course is shown as a whole number with no degree sign.
        assertEquals("135", course.getText().toString());
        assertEquals(View.VISIBLE, courseIndicator.getVisibility());
        assertEquals(135f, courseIndicator.getRotation(), 0.01f);
    }
}
