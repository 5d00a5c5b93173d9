package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.ui.login.LoginActivity;
import com.zaldarel.client.android.ui.login.RegistrationActivity;
import com.zaldarel.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountApi;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void firstRunHandsOverToRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerThenTheSameAccountAgain() throws Exception {
        StandIns.importStandIn();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.username)).setText("new.user@example.com");
        ((EditText) registration.findViewById(R.id.password)).setText("secret1");
        registration.findViewById(R.id.register).performClick();
        StandIns.await("the success dialog", 10000, () -> StandIns.dialogText().contains(registration.getString(R.string.label_registration_succeeded)));
        assertTrue(PreferenceStore.isRegistered(registration.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE)));

        registration.findViewById(R.id.register).performClick();
        StandIns.await("the exists dialog", 10000, () -> StandIns.dialogText().contains(registration.getString(R.string.account_already_exists)));
    }
}
