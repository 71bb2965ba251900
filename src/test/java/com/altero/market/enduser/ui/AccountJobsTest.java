package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.MarketServer;

public class AccountJobsTest extends MarketTestCase {

    /**
     * Runs both create and prepare on a new RoboMenu, so item visibility reflects the login state
     * at call time; callers build a new menu after the state changes instead of reusing an old
     * one.
     */
    private static Menu menuOf(MainActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Setting the text in code is enough to fire the screens' text-change handling, which is what
     * enables buttons and fills the nickname in the tests below.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Builds the activity the given one started, from the intent it sent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be taken only once, and the class check fails the test if a different
        // screen was started first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and first
        // requests exist when the test continues.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** SigningActivity started with the extras LoginActivity and RegisterActivity send. */
    private static SigningActivity signing(int type, String user, String nick, String password) {
        // For login the nick is passed as null, as the login tests do; the type extra selects
        // login or register.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigningActivity.class)
                .putExtra(SigningActivity.KEY_SIGNING_TYPE, type)
                .putExtra(SigningActivity.KEY_SIGNING_USER, user)
                .putExtra(SigningActivity.KEY_SIGNING_NICK, nick)
                .putExtra(SigningActivity.KEY_SIGNING_PASSWD, password);
        return Robolectric.buildActivity(SigningActivity.class, intent).setup().get();
    }

    /** Runs SigningActivity to its end and returns its result code. */
    private static int signIn(SigningActivity signing) {
        // Signing happens off the main thread, so this polls until the activity calls finish; only
        // then is the result code final.
        waitFor("signing done", signing::isFinishing);
        return shadowOf(signing).getResultCode();
    }

    private static String errorOf(SigningActivity signing) {
        // The panel turning visible marks that the server's reply was handled, so the message
        // label is read only after that.
        waitFor("error panel", () -> signing.findViewById(R.id.error_panel).getVisibility() == View.VISIBLE);
        return ((TextView) signing.findViewById(R.id.label_error_msg)).getText().toString();
    }

    /** Focuses the field, then moves the focus on, and returns the field's error hint. */
    private static CharSequence leave(Activity a, int id) {
        // The focus goes to password, or to user when the field is the password itself, so it
        // always really leaves the field and the field's lost-focus check runs; the assert stops
        // the test if the field cannot take focus.
        EditText field = (EditText) a.findViewById(id);
        assertTrue(field.requestFocus());
        a.findViewById(id == R.id.password ? R.id.user : R.id.password).requestFocus();
        return field.getError();
    }

    /**
     * Accounts is a per-application singleton, so every call sees the same login state the
     * activities change.
     */
    private static Accounts accounts() {
        return Accounts.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginFromMenuStoresAccountAndSwitchesMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the login item must start LoginActivity, which next() then builds.
        main.onMenuItemSelected(0, menuOf(main).findItem(R.id.menu_login));
        LoginActivity login = next(main, LoginActivity.class);
        View nextButton = login.findViewById(R.id.nextbutton);
        // The next button starts disabled and is enabled only once both user and password are
        // filled.
        assertFalse(nextButton.isEnabled());
        type(login, R.id.user, "demo@example.com");
        type(login, R.id.password, "secret1");
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();

        Intent sent = shadowOf(login).peekNextStartedActivityForResult().intent;
        SigningActivity signing = next(login, SigningActivity.class);
        assertEquals(UIConstants.RESULT_CODE_LOGIN_SUCCESS, signIn(signing));
        assertTrue(accounts().isLogin());
        // The provider row must hold the typed login name and the same user id that Accounts
        // reports as the latest one.
        try (Cursor c = main.getContentResolver().query(Accounts.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("demo@example.com", c.getString(c.getColumnIndex(Accounts.LOGIN_NAME)));
            assertEquals(accounts().getLatestUserID(), c.getString(c.getColumnIndex(Accounts.USER_ID)));
        }
        // Handing the signing result back lets LoginActivity react to success, which it does by
        // finishing.
        shadowOf(login).receiveResult(sent, shadowOf(signing).getResultCode(), null);
        assertTrue(login.isFinishing());

        Menu menu = menuOf(main);
        assertTrue(menu.findItem(R.id.menu_logout).isVisible());
        assertTrue(menu.findItem(R.id.menu_my).isVisible());
        assertFalse(menu.findItem(R.id.menu_login).isVisible());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        // The stub refuses this password, and the error label shows the server's own message text.
        SigningActivity signing = signing(SigningActivity.TYPE_LOGIN, "demo@example.com", null, "wrong-one");
        assertEquals("Wrong user name or password", errorOf(signing));
        assertFalse(accounts().isLogin());
    }

    @Test
    public void registerFillsNicknameAndLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.createbutton).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.user, "new.user@example.com");
        assertEquals("new.user", ((EditText) register.findViewById(R.id.nickname)).getText().toString());
        type(register, R.id.password, "abcdef");
        type(register, R.id.password_repeat, "abcdef");
        register.findViewById(R.id.nextbutton).performClick();

        SigningActivity signing = next(register, SigningActivity.class);
        assertEquals(SigningActivity.TYPE_REGISTER, signing.getIntent().getIntExtra(SigningActivity.KEY_SIGNING_TYPE, 0));
        assertEquals(UIConstants.RESULT_CODE_LOGIN_SUCCESS, signIn(signing));
        assertTrue(accounts().isLogin());
        // The logged request proves the register call carried the nickname that was filled in
        // automatically.
        assertTrue(MarketServer.requests().stream().anyMatch(r -> r.startsWith("POST /mk/sdk/user/action/q/register")
                && r.contains("nickname=new.user")));
    }

    @Test
    public void takenNameShowsServerMessage() {
        SigningActivity signing = signing(SigningActivity.TYPE_REGISTER, "demo@example.com", "demo", "another1");
        assertTrue(errorOf(signing).contains("already taken"));
    }

    @Test
    public void trialLoginIsConfirmedThenRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View tryButton = login.findViewById(R.id.trybutton);
        assertTrue(tryButton.isEnabled());
        tryButton.performClick();
        // Trial login first asks for confirmation; the positive button accepts it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog button posted, which starts
        // SigningActivity before next() looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        SigningActivity signing = next(login, SigningActivity.class);
        // The trial flow signs in as MarketServer.TRIAL_USER, which the server refuses with the
        // usual wrong-credentials message.
        assertEquals(MarketServer.TRIAL_USER, signing.getIntent().getStringExtra(SigningActivity.KEY_SIGNING_USER));
        assertEquals("Wrong user name or password", errorOf(signing));
        assertFalse(accounts().isLogin());
    }

    @Test
    public void usedUpTrialDisablesTry() {
        // commit() writes at once, so LoginActivity sees a trial count of 10 when it is created
        // and disables the try button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Accounts.TRAIL_COUNT, 10).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.findViewById(R.id.trybutton).isEnabled());
    }

    @Test
    public void logoutClearsAccountAndToasts() {
        // Seeds a logged-in account directly, so the main menu offers logout.
        accounts().saveUserInfo("demo@example.com", "1001", "tok", "demo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onMenuItemSelected(0, menuOf(main).findItem(R.id.menu_logout));
        assertFalse(accounts().isLogin());
        assertNull(accounts().getToken());
        assertEquals(main.getString(R.string.msg_logout_success), ShadowToast.getTextOfLatestToast());
        assertTrue(menuOf(main).findItem(R.id.menu_login).isVisible());
    }

    @Test
    public void noNetworkPanelOffersSettingsAndRetry() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored before the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, SigningActivity shows its no-network panel instead of calling
        // the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        SigningActivity signing = signing(SigningActivity.TYPE_LOGIN, "demo@example.com", null, "secret1");
        assertEquals(View.VISIBLE, signing.findViewById(R.id.nonetwork_panel).getVisibility());

        signing.findViewById(R.id.settingbutton).performClick();
        // The settings button opens the system wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(signing).getNextStartedActivity().getAction());

        // The network is back before retry is clicked, so the retried sign-in reaches the server
        // and succeeds.
        shadowOf(cm).setActiveNetworkInfo(online);
        signing.findViewById(R.id.retrybutton).performClick();
        assertEquals(UIConstants.RESULT_CODE_LOGIN_SUCCESS, signIn(signing));
    }

    @Test
    public void loginFieldRules() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View nextButton = login.findViewById(R.id.nextbutton);
        // Leaving either field empty sets the blank-field error.
        assertEquals(login.getString(R.string.error_msg_black_field), leave(login, R.id.user));
        assertEquals(login.getString(R.string.error_msg_black_field), leave(login, R.id.password));
        // A login name starting with a dot is rejected, while user_1.a is accepted, so the login
        // field does not require an e-mail address.
        type(login, R.id.user, ".abc");
        type(login, R.id.password, "x");
        assertEquals(login.getString(R.string.error_msg_invalid_login), leave(login, R.id.user));
        assertFalse(nextButton.isEnabled());
        type(login, R.id.user, "user_1.a");
        assertTrue(nextButton.isEnabled());
        // Clearing the password disables the button again, even though the user name is valid.
        type(login, R.id.password, "");
        assertFalse(nextButton.isEnabled());
    }

    @Test
    public void registerFieldRules() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View nextButton = register.findViewById(R.id.nextbutton);
        type(register, R.id.user, "demo");
        assertEquals(register.getString(R.string.error_msg_invalid_email), leave(register, R.id.user));
        type(register, R.id.user, "a@b.cd");
        // A 5-character password fails the length check even when the repeat matches, while 6
        // characters pass.
        type(register, R.id.password, "abcde");
        type(register, R.id.password_repeat, "abcde");
        assertFalse(nextButton.isEnabled());
        assertEquals(register.getString(R.string.error_msg_short_passwd), leave(register, R.id.password));

        type(register, R.id.password, "abcdef");
        // A repeat that differs in the last character sets the mismatch error and keeps the button
        // disabled.
        type(register, R.id.password_repeat, "abcdeg");
        assertEquals(register.getString(R.string.error_msg_repeatpassword_notsame), leave(register, R.id.password_repeat));
        assertFalse(nextButton.isEnabled());
        type(register, R.id.password_repeat, "abcdef");
        assertTrue(nextButton.isEnabled());

        // A nickname with a space is rejected, but an empty nickname is allowed and enables the
        // button again.
        type(register, R.id.nickname, "a b");
        assertFalse(nextButton.isEnabled());
        assertEquals(register.getString(R.string.error_msg_invalid_nickname), leave(register, R.id.nickname));
        type(register, R.id.nickname, "");
        assertTrue(nextButton.isEnabled());
    }
}
