/*
 * Checks the consent screen: agreeing stores 1 and refusing stores 0 under gdpr_settings, and
 * either way, as with an answer stored beforehand, the main screen is started and the consent
 * screen finishes.
 */
package net.solledor.collection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.solledor.AppTestBase;
import net.solledor.collection.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprComplienceActivityTest extends AppTestBase {

    /**
     * Shared check: the next started activity is MainActivity and the consent screen is finishing.
     */
    private void assertOpensMainScreen(Activity consent) {
        assertEquals(MainActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void agreeStoresOneAndOpensMainScreen() {
        Activity consent = Robolectric.setupActivity(GdprComplienceActivity.class);
        consent.findViewById(R.id.iagree).performClick();
        // The default -1 tells a missing key apart from a stored 0, so each answer is checked
        // exactly.
        assertEquals(1, prefs().getInt(GdprComplienceActivity.gdpr_settings, -1));
        assertOpensMainScreen(consent);
    }

    @Test
    public void refuseStoresZeroAndOpensMainScreen() {
        Activity consent = Robolectric.setupActivity(GdprComplienceActivity.class);
        consent.findViewById(R.id.notagree).performClick();
        assertEquals(0, prefs().getInt(GdprComplienceActivity.gdpr_settings, -1));
        assertOpensMainScreen(consent);
    }

    @Test
    public void storedAnswerGoesStraightOn() {
        prefs().edit().putInt(GdprComplienceActivity.gdpr_settings, 0).commit();
        Activity consent = Robolectric.setupActivity(GdprComplienceActivity.class);
        assertOpensMainScreen(consent);
        // With an answer already stored, the agree button gets no listener, so the question is
        // never set up.
        assertFalse(consent.findViewById(R.id.iagree).hasOnClickListeners());
    }
}
