/*
 * Runs under Robolectric's test runner and checks two account callbacks. The first test checks
 * that a finished getAuthTokenLabel request reaches the callback handed to AccountManager. The
 * others check that GrantCredentialsPermissionActivity$1 shows a fetched label in a hidden
 * TextView only when the label is non-empty, fetching it did not fail, and the activity is not
 * finishing. The label cases share labelShownFor, which builds the view, runs the callback on a
 * fake future from futureOf, and drains the main looper before the checks.
 */
package android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Test
    public void aFinishedTaskIsDeliveredToItsCallback() {
        List<AccountManagerFuture<String>> delivered = new ArrayList<>();
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The sandbox has no account service: hand in one that takes the request and never answers.
        ReflectionHelpers.setField(accountManager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAccountManager.class}, (proxy, method, args) -> null));
        // The callback stores each future it gets, so delivered.get(0) throws
        // IndexOutOfBoundsException if nothing arrived.
        AccountManagerFuture<String> task = accountManager.getAuthTokenLabel("type", "token", delivered::add, new Handler(Looper.getMainLooper()));
        new AccountManagerFuture2TaskClosure(task).run();
        // assertSame checks identity: the callback must receive the very future that
        // getAuthTokenLabel returned.
        assertSame(task, delivered.get(0));
    }

    /** A finished future whose getResult gives the label, or throws it when it is an exception. */
    @SuppressWarnings("unchecked")
    private AccountManagerFuture<String> futureOf(Object label) {
        // getResult declares AuthenticatorException, so the proxy rethrows that exception to the
        // caller unwrapped.
        return (AccountManagerFuture<String>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountManagerFuture.class}, (proxy, method, args) -> {
                    if (label instanceof Exception) throw (Exception) label;
                    return label;
                });
    }

    private TextView labelShownFor(GrantCredentialsPermissionActivity activity, Object label) {
        TextView view = new TextView(activity);
        // Starting at GONE means any path on which the callback does not show the label leaves
        // this value.
        view.setVisibility(View.GONE);
        new GrantCredentialsPermissionActivity$1(activity, view).run(futureOf(label));
        // Runs any work the callback queued on the main looper before the caller reads the view.
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void aFetchedLabelIsShownInTheActivity() {
        TextView view = labelShownFor(Robolectric.buildActivity(GrantCredentialsPermissionActivity.class).get(), "Full access");
        assertEquals("Full access", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void anEmptyOrFailedLabelOrAFinishingActivityLeavesTheViewHidden() {
        GrantCredentialsPermissionActivity activity = Robolectric.buildActivity(GrantCredentialsPermissionActivity.class).get();
        assertEquals(View.GONE, labelShownFor(activity, "").getVisibility());
        assertEquals(View.GONE, labelShownFor(activity, new AuthenticatorException()).getVisibility());
        // Finishing is the only change from the visible case, so a hidden view here is due to the
        // finishing state alone.
        activity.finish();
        assertEquals(View.GONE, labelShownFor(activity, "Full access").getVisibility());
    }
}
