package com.evrelio.pearson;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {

    @Test
    public void firstStartShowsTheSignInFormAndSignsInAgainstThePortal() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());

        View form = AppDetails.appFormFragment.getView();
        EditText username = form.findViewById(R.id.txtUsername);
        EditText password = form.findViewById(R.id.txtPassword);
        assertTrue(username.isShown());
        assertTrue(password.isShown());

        username.setText("demo@example.com");
        password.setText("demo-pass-1");
        form.findViewById(R.id.btnLogin).performClick();

        ListView apps = form.findViewById(R.id.listViewApps);
        waitUntil("the user's apps", () -> apps.getAdapter() != null && apps.getAdapter().getCount() == 2);
        assertEquals("ak-demo-7f3c21", AppDetails.loadedApiKey);
        assertNotNull(activity);
    }
}
