/*
 * Taps every row of the home list and checks that each opens the class named at the same position
 * of activity_000_classes, so the list and the array must keep one order.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void opensTheSectionTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) home.findViewById(R.id.sections);
        for (int i = 0; i < classes.length; i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes each intent it returns, so every row is checked
            // against its own start.
            assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
