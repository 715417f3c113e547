/*
 * Tests the account screen as a user reaches it, from the More menu or a login link, against a
 * local Parse server. The server is seeded and queried over HTTP through ParseServer. Each test
 * starts the app through start(), which answers the first-start dialogs and the permission
 * request, and most then open the account screen with openAccount(). The helpers read the screen:
 * shown() gives the fragment in the account container, and texts() and dialogText() gather shown
 * texts by walking the view tree with collect().
 */
package com.draberel.antiradarbasemodule.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import com.draberel.antiradarbasemodule.ui.fragment.account.AccountFragment;
import com.draberel.antiradarbasemodule.ui.fragment.account.LoginFragment;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The account screen as the user reaches it (More menu, or a login link), against the stand-in
 * server: its seeded user tester@example.com / tester123 lives in region 77 (Moscow).
 */
@RunWith(ProcessPerTestRunner.class)
public class AccountActivityTest {
    /**
     * Set by start(); every test calls start(), directly or through openAccount(), before anything
     * uses the host.
     */
    private Host host;

    @Test
    public void signsInByEmailFromTheMoreMenuLogsOutAndCreatesAnAccount() throws Exception {
        openAccount();
        // Signs in as the seeded user, whose profile shows the name Tester and the region Moscow.
        signIn("tester@example.com", "tester123");

        assertEquals("Tester", text("accountName"));
        assertEquals("Region: Moscow", text("accountRegion"));
        assertEquals(View.VISIBLE, host.find("account_tabs").getVisibility());

        // The settings button opens a list dialog, and clicking its first row logs the user out,
        // as the asserts that follow check.
        host.tap("accountSettingsButton");
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, 0, 0);
        host.idle();
        assertFalse(ParseAuthorizer.isAuthorized());
        assertTrue(shown() instanceof LoginFragment);
        // Once logged out, the login form is back and the account tabs are gone.
        assertEquals(View.GONE, host.find("account_tabs").getVisibility());

        // nanoTime makes the address unique, so a server kept from earlier runs does not already
        // hold it; a taken address would bring the account-exists dialog instead.
        String name = "account-" + System.nanoTime() + "@example.com";
        host.menu("action_create_account");
        host.text("editTextCreateAccountEmail", name);
        host.text("editTextCreateAccountPassword1", "secret123");
        host.text("editTextCreateAccountPassword2", "secret123");
        host.tap("buttonCreateAccount");
        // Sign-up goes through the server, so the test polls until the account fragment shows in
        // AccountActivity.
        AppStart.until(host, () -> host.top() instanceof AccountActivity && shown() instanceof AccountFragment);
        assertEquals(name, text("accountName"));
        // Checks that the server now holds a _User row under the new name, not only that the
        // screen shows it.
        assertNotNull(ParseServer.first("_User", new JSONObject().put("username", name)));
    }

    @Test
    public void wrongPasswordTakenNameAndUnknownEmailEachGetTheirAnswer() throws Exception {
        openAccount();
        host.text("editTextLoginEmail", "tester@example.com");
        host.text("editTextLoginPassword", "wrong-password");
        // A wrong password for a known user must bring the wrong-credentials dialog and leave the
        // user signed out.
        host.tap("buttonLogin");
        AppStart.until(host, () -> host.dialog() != null);
        assertTrue(dialogText().contains("Wrong e-mail or password"));
        host.dialog("positive");
        assertFalse(ParseAuthorizer.isAuthorized());

        // The first tap on this id opens the forgotten-password form. The taps that follow, on the
        // form's button with the same id, send the request.
        host.tap("buttonForgetPassword");
        // A unique unknown address gets the no-user answer.
        host.text("editTextForgetEmail", "nobody-" + System.nanoTime() + "@example.com");
        host.tap("buttonForgetPassword");
        AppStart.until(host, () -> host.dialog() != null);
        assertTrue(dialogText().contains("No user with this e-mail"));
        host.dialog("positive");
        // A known address gets the instruction and a resend countdown.
        host.text("editTextForgetEmail", "tester@example.com");
        host.tap("buttonForgetPassword");
        AppStart.until(host, () -> host.find("textViewForgetPasswordInstruction").isShown());
        // After a successful send, the button's label turns into a resend countdown.
        assertTrue(((TextView) host.find("buttonForgetPassword")).getText().toString().startsWith("Send again ("));
        // Back leaves the forgotten-password form for the login screen, where the create-account
        // menu is available.
        host.back();

        // A taken e-mail offers to log in to that account; its password signs in.
        host.menu("action_create_account");
        host.text("editTextCreateAccountEmail", "tester@example.com");
        host.text("editTextCreateAccountPassword1", "another123");
        host.text("editTextCreateAccountPassword2", "another123");
        host.tap("buttonCreateAccount");
        AppStart.until(host, () -> host.dialog() != null);
        assertTrue(dialogText().contains("An account with this e-mail already exists"));
        // The account-exists dialog has a password field, and the seeded user's password in it
        // signs into that account.
        host.text("simple_auth_password", "tester123");
        host.dialog("positive");
        AppStart.until(host, () -> host.top() instanceof AccountActivity && shown() instanceof AccountFragment);
        assertEquals("Tester", text("accountName"));
    }

    @Test
    public void aLoginLinkSignsInWithItsToken() throws Exception {
        // The session token is fetched straight from the server before the app starts, as a
        // link-making site would get it.
        String token = sessionToken("tester@example.com", "tester123");
        start();
        // The user opens the link from a browser.
        host.open("antiradar-login://auth?token=" + token + "&login=tester%40example.com");
        // Opening the link signs in with the token, and the login name comes from the link's login
        // parameter, decoded from %40.
        AppStart.until(host, () -> host.top() instanceof AccountActivity && shown() instanceof AccountFragment);
        assertEquals("tester@example.com", ParseAuthorizer.getLoginName());
        assertEquals("Tester", text("accountName"));
    }

    @Test
    public void vkAndFacebookSignInsEndWhenTheUserLeavesTheProvidersPage() throws Exception {
        openAccount();
        host.tap("imageButtonLoginVkontakte");
        // The provider's page is on top and not finishing, so sign-in waits on the user.
        assertTrue(host.top() instanceof VKServiceActivity);
        assertFalse(host.top().isFinishing());
        host.back();
        assertTrue(host.top() instanceof AccountActivity);
        // Backing out of the provider's page cancels the sign-in and enables the login button
        // again.
        assertTrue(host.find("buttonLogin").isEnabled());

        host.tap("imageButtonLoginFacebook");
        assertEquals("com.facebook.FacebookActivity", host.top().getClass().getName());
        host.back();
        // The return from this provider is not immediate, so the test polls for the account screen
        // with an enabled login button.
        AppStart.until(host, () -> host.top() instanceof AccountActivity && host.find("buttonLogin").isEnabled());
        assertFalse(ParseAuthorizer.isAuthorized());
    }

    @Test
    public void achievementsAndRatingShowTheAccountsProgress() throws Exception {
        // The board holds no drivers from earlier runs on the same server.
        ParseServer.delete("AchievementProgress", new JSONObject().put("userInfo", new JSONObject().put("$exists", true)));
        // A driver of 150.5 km (150 of them with the app open) and 3 votes, in region 77.
        String name = "rating-" + System.nanoTime() + "@example.com";
        String displayName = "Rater " + System.nanoTime();
        // A fresh user with a unique name and display name, in region 77, so the rating checks
        // find this driver and no other.
        String id = ParseServer.create("_User", new JSONObject().put("username", name).put("email", name)
                .put("password", "secret123").put("displayName", displayName)
                .put("regionCode", 77).put("regionTitle", "Moscow"));
        // The server must hold a UserInfo row with this user's id as its uuid; getString throws if
        // none is found.
        JSONObject info = ParseServer.first("UserInfo", new JSONObject().put("uuid", id));
        // The progress points at that UserInfo with Parse's pointer format (__type, className,
        // objectId), which ties it to the user's name on the board.
        ParseServer.create("AchievementProgress", new JSONObject().put("uuid", id).put("region", 77)
                .put("userInfo", new JSONObject().put("__type", "Pointer").put("className", "UserInfo").put("objectId", info.getString("objectId")))
                .put("foregroundDistance", 150000).put("backgroundDistance", 500).put("voteCount", 3));

        openAccount();
        signIn(name, "secret123");
        host.tap("account_tab_achievements");
        // Ranks load from the server, so the test polls until at least one rank name is shown.
        AppStart.until(host, () -> !texts(R.id.rankName).isEmpty());
        // 150 km passes the 100 km grade, not the 1000 km one.
        assertEquals("Driver", texts(R.id.rankName).get(0));

        host.tap("account_tab_rating");
        AppStart.until(host, () -> !texts(R.id.rating_votes_value).isEmpty());
        // 150 km x 1 + 3 votes x 5; the background 500 m is no whole kilometre.
        assertEquals("165", texts(R.id.rating_score).get(0));
        // The votes cell shows the count and its points: 3 votes at 5 points each give "3 (15
        // points)".
        assertEquals("3 (15 points)", texts(R.id.rating_votes_value).get(0));
        // The new driver's display name must appear among the shown rating rows.
        assertTrue(texts(R.id.rating_name).contains(displayName));

        // Switching to the regional board must list the same driver under Moscow, and no row may
        // read "No region".
        host.tap("region_switch_button");
        AppStart.until(host, () -> texts(R.id.region_title).contains("Moscow"));
        assertTrue(texts(R.id.rating_name).contains(displayName));
        assertFalse(texts(R.id.rating_region).contains("No region"));
    }

    // The user's way in: the app's first start, the More menu, its Account row.

    private void start() throws Exception {
        // A new app start: the first dialog is accepted and the permission is allowed. The next
        // dialog comes later, so the test polls for it and accepts it too.
        host = Host.start();
        host.dialog("positive");
        host.allow();
        AppStart.until(host, () -> host.dialog() != null);
        host.dialog("positive");
    }

    private void openAccount() throws Exception {
        start();
        AppStart.more(host, R.id.more_header_account);
        assertTrue(host.top() instanceof AccountActivity);
        // A signed-out start must show the login form in the account container.
        assertTrue(shown() instanceof LoginFragment);
    }

    private void signIn(String email, String password) throws Exception {
        host.text("editTextLoginEmail", email);
        host.text("editTextLoginPassword", password);
        host.tap("buttonLogin");
        AppStart.until(host, () -> shown() instanceof AccountFragment);
        // Gives the app half a second after the account fragment appears before the test reads its
        // views.
        host.wait(500);
    }

    /**
     * Null when the container holds no fragment; the cast assumes the top activity is a
     * FragmentActivity.
     */
    private Object shown() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.account_container);
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private String dialogText() {
        StringBuilder out = new StringBuilder();
        // Passing id 0 gathers every shown text of the dialog window, title and message alike, one
        // per line, so contains() matches wherever the words are.
        collect(host.dialog().getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    /** The texts of the shown views with this id (0: every text) on the screen, in order. */
    private List<String> texts(int id) {
        StringBuilder out = new StringBuilder();
        View screen = host.top().getWindow().getDecorView();
        // Measures and lays out the screen at a fixed 720 by 1280 pixels, so lists build and place
        // their rows before collect() reads them.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        collect(screen, id, out);
        List<String> texts = new ArrayList<>();
        // Empty TextViews add empty lines, and these are dropped, so index 0 is the first
        // non-empty text.
        for (String text : out.toString().split("\n")) {
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /**
     * Depth-first: a view's own text comes before its children's, in child order, which gives the
     * on-screen order the callers index into.
     */
    private static void collect(View view, int id, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && (id == 0 || view.getId() == id)) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** A session of the account, as the site that makes login links gets it. */
    private static String sessionToken(String name, String password) throws Exception {
        // Logs in with a GET to the server's login endpoint; Uri.encode escapes '@' and other
        // characters in the query.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/login?username="
                + Uri.encode(name) + "&password=" + Uri.encode(password)).openConnection();
        // The application id and client key headers identify the app to the Parse server, as the
        // app itself does.
        connection.setRequestProperty("X-Parse-Application-Id", "antiradar-local");
        connection.setRequestProperty("X-Parse-Client-Key", "antiradar-local-client-key");
        // Asks Parse for a revocable session token.
        connection.setRequestProperty("X-Parse-Revocable-Session", "1");
        try (InputStream in = connection.getInputStream()) {
            // A failed login answers with an error status, and getInputStream then throws, so a
            // bad password fails the test here.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("sessionToken");
        }
    }
}
