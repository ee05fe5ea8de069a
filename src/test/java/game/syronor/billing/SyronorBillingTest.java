/*
 * Checks SyronorBilling's stored state directly against its shared preferences. Tests cover point
 * arithmetic and a tamper check that zeroes points and entitlements when the point value is edited
 * outside the library. They also cover migration of an older point key, the stored set of entitled
 * items, and choosing the market from the package name.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SyronorBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void pointsAreSetAddedAndUsed() {
        SyronorBilling billing = new SyronorBilling(context);
        billing.setPoint(100);
        // The methods return the new balance: 100 + 50 = 150, then 150 - 30 = 120.
        assertEquals(150, billing.appendPoint(50));
        assertEquals(120, billing.usePoint(30));
        assertEquals(120, billing.getPoint());
    }

    @Test
    public void pointsEditedBehindTheLibraryAreRefused() {
        SyronorBilling billing = new SyronorBilling(context);
        billing.setPoint(100);
        // Writing POINT_KEY directly, past the library, makes dataRestoreCheck reject the data;
        // after that, reads give 0 points and a null item set.
        prefs().edit().putInt(SyronorBilling.POINT_KEY, 9999).commit();

        assertFalse(SyronorBilling.dataRestoreCheck(context));
        assertEquals(0, billing.getPoint());
        assertEquals(0, billing.usePoint(10));
        assertNull(SyronorBilling.getEntitledItem(context));
    }

    @Test
    public void oldPointValueIsMigrated() {
        // An older "POINT" key is moved into current storage when SyronorBilling is constructed,
        // then removed, and the moved value passes the data check.
        prefs().edit().putInt("POINT", 300).commit();

        assertEquals(300, new SyronorBilling(context).getPoint());
        assertFalse(prefs().contains("POINT"));
        assertTrue(SyronorBilling.dataRestoreCheck(context));
    }

    @Test
    public void entitledItemsAreKeptAndCleared() {
        SyronorBilling.appendEntitledItem(new String[] {"unlock_full", "stage_2"}, context);
        HashSet<String> items = SyronorBilling.getEntitledItem(context);
        assertTrue(items.contains("unlock_full") && items.contains("stage_2"));

        SyronorBilling.clearEntitledItem(context);
        assertFalse(SyronorBilling.getEntitledItem(context).contains("unlock_full"));
    }

    @Test
    public void marketFollowsThePackageName() {
        // MARKET_PACKAGE_AUTO resolves to Google Play for the test package, while a market set
        // explicitly is kept by checkMarket.
        SyronorBilling billing = new SyronorBilling(context, SyronorBilling.MARKET_PACKAGE_AUTO, 13000, false);
        billing.checkMarket();
        assertEquals(SyronorBilling.MARKET_GOOGLE_PLAY, billing.getMarket());

        billing.setMarket(SyronorBilling.MARKET_SYRONOR);
        billing.checkMarket();
        assertEquals(SyronorBilling.MARKET_SYRONOR, billing.getMarket());
    }
}
