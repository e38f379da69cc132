/*
 * Checks ResourceHelper.getResourceIdName against the application Robolectric builds: a declared
 * id resolves to its entry name, while an unknown id and a view both yield null.
 */
package ch.glue.fagime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.glue.fagime.MyApplication;
import ch.glue.fagime.R;

/**
 * The app under its host: MyApplication from the manifest, R's ids named by the linked resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    @Test
    public void namesTheAppsResourcesAndNothingElse() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);

        assertEquals("tab_map", ResourceHelper.getResourceIdName(app, R.id.tab_map));
        assertEquals("Map", app.getString(R.string.tab_map));
        // An id that the app's resources do not contain gives null rather than an exception.
        assertNull(ResourceHelper.getResourceIdName(app, 0x7f7fffff));
        // A newly built View has no id set (View.NO_ID), so the view overload also gives null.
        assertNull(ResourceHelper.getResourceIdName(app, new View(app)));
    }
}
