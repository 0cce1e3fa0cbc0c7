/*
 * Drives the account screens end to end under Robolectric, starting Home through AppHarness and
 * clicking through the chooser, login, sign-up, recovery, reset, account and settings screens.
 * Each test checks the app's session and stored hash, and what the backend reached through
 * AppHarness.backend() keeps. A finished screen's result is given to its caller by handBack,
 * innermost screen first: login to chooser, then chooser to Home. Beside the screens, login and
 * call send JSON over HTTP to the same backend, to make users beforehand and to read a profile
 * back after the app changed it. Asynchronous steps are awaited with AppHarness.idleUntil or by
 * advancing the main looper with idle.
 */
package com.privodex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privodex.AppHarness;
import com.privodex.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import eu.janmuller.android.simplecropimage.CropImage;
import unnamed.R;

/**
 * The account: register, log in (once with a wrong password), recover and reset the password, log out
 * (drawer and account screen), edit the name and photo, a setting, change the password or the e-mail; each from
 * Home's drawer against the backend stand-in, then the forms' refusals. The account screen is opened as Home's
 * "my account" drawer branch opens it (openAccount), since the drawer's user list has no such row yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AccountTest {

    /**
     * Counts the users newUser makes; being static, it keeps growing across every test of the
     * class, and together with System.nanoTime it keeps each made e-mail address apart even when
     * two tests pass the same name.
     */
    private static int users;

    @Test
    public void newUserRegistersFromTheDrawerAndHomeShowsTheUserMenu() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        String email = "reg" + System.nanoTime() + "@example.com";

        register(home, "Carla", "Nueva", email, "secret9");

        // The stored hash and the session's must agree, which ties the register screen's result to
        // what Home keeps after handBack.
        assertEquals(AppPreferences.getUserHash(home), home.session.getUserHash());
        assertEquals("Carla", home.session.getUserName());
        assertTrue(drawerItems(home).contains(home.getString(R.string.account_logout)));
        // Reads the profile back through the backend's login call, so the last name is checked
        // where it was stored and not only on screen.
        assertEquals("Nueva", login(email, "secret9").get("lastName").getAsString());
    }

    @Test
    public void registeredUserLogsInAfterAWrongPassword() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        UserLoginRegisterUserInterface chooser = openChooser(home);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);

        type(login, R.id.email_field, "test@example.com");
        type(login, R.id.password_field, "wrong1");
        login.findViewById(R.id.sign_in_button).performClick();
        // The wrong password is judged by the server, so the dialog is polled for up to 20 seconds
        // until it shows the invalid-credentials text; the login screen must stay open for a
        // retry.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog()).contains(login.getString(R.string.invalid_credentials)), 20000);
        assertFalse(login.isFinishing());
        // Closing the dialog leaves the form usable for the second try, with the e-mail still
        // typed.
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.password_field, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        // The right password finishes the login screen; its result then goes to the chooser and
        // the chooser's to Home.
        AppHarness.idleUntil(login::isFinishing, 20000);
        handBack(chooser, login);
        handBack(home, chooser);

        assertEquals("user-hash-1", home.session.getUserHash());
        assertEquals("user-hash-1", AppPreferences.getUserHash(home));
        // The seed user's one saved address arrives with the login, so Home's session holds
        // exactly one location.
        assertEquals("the saved address came with the login", 1, home.session.getMyLocations().size());
    }

    @Test
    public void forgottenPasswordIsMailedAndTheLinkSetsANewOne() throws Exception {
        // newUser makes the account on the backend before the app starts, so the app meets it only
        // through the recovery flow.
        String email = newUser("Rita");
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        UserLoginRegisterUserInterface chooser = openChooser(home);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);
        // On the login screen, bottom_login_button opens password recovery.
        login.findViewById(R.id.bottom_login_button).performClick();
        PasswordRecoveryActivity recovery = AppHarness.next(login, PasswordRecoveryActivity.class);

        type(recovery, R.id.password_recovery_email_field, email);
        recovery.findViewById(R.id.password_recovery_send_button).performClick();
        // The sent text showing is the sign that the server accepted the address; mailTo then
        // reads the mail from the backend's outbox.
        AppHarness.idleUntil(() -> recovery.findViewById(R.id.password_recovery_sent_text).isShown(), 20000);
        String link = mailTo(email);
        // The link must hold resetPassword?; the step below keeps the text after its first =, e.g.
        // resetPassword?k=abc gives abc, and anything after a second = would be cut off.
        assertTrue(link, link.contains("resetPassword?"));

        // The mailed link, as the link screen passes it on: the user's hash after "=".
        UserResetPasswordActivity reset = openReset(home, link.substring(link.indexOf("resetPassword?")).split("=")[1]);
        type(reset, R.id.et_new_password, "fresh77");
        // The two fields differ by one digit, so the screen's own check rejects them; the error is
        // read at once, without idling, so no request was needed.
        type(reset, R.id.et_confirm_password, "fresh78");
        reset.findViewById(R.id.btn_reset).performClick();
        assertEquals(reset.getString(R.string.error_passwords_not_matching), text(reset, R.id.tv_error));
        type(reset, R.id.et_confirm_password, "fresh77");
        // With matching fields the reset goes to the server; on success the reset screen starts
        // Home.
        reset.findViewById(R.id.btn_reset).performClick();

        HomeActivity back = AppHarness.next(reset, HomeActivity.class);
        // The Home started by the reset screen starts the login chooser straight away.
        UserLoginRegisterUserInterface again = AppHarness.next(back, UserLoginRegisterUserInterface.class);
        assertNotNull("home asks for the login right away", again);
        // Logging in on the backend with the new password proves it was stored.
        assertEquals("Rita", login(email, "fresh77").get("name").getAsString());
    }

    @Test
    public void facebookChoiceOpensTheSdkScreen() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        UserLoginRegisterUserInterface chooser = openChooser(home);

        // Only the start is checked: the chooser's Facebook button launches the SDK's
        // FacebookActivity, which is not run any further here.
        chooser.findViewById(R.id.login_register_facebook_button).performClick();

        assertEquals(com.facebook.FacebookActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userLogsOutFromTheDrawer() throws Exception {
        HomeActivity home = loggedIn("test@example.com", "secret1");

        // In the logged-in drawer, the row labelled with the menu_help string is the one that
        // opens the logout confirmation, as the next assert checks.
        tapDrawer(home, home.getString(R.string.menu_help));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(confirm).contains(home.getString(R.string.logout_message)));
        confirm.findViewById(R.id.btn_yes).performClick();
        // Home's list must show again, for up to 30 seconds, before the drawer and the stored hash
        // are checked.
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);

        // After logout the stored hash is an empty string while the session's hash is null, so the
        // two are checked against different values.
        assertEquals("", AppPreferences.getUserHash(home));
        assertEquals(null, home.session.getUserHash());
        assertTrue(drawerItems(home).contains(home.getString(R.string.menu_login_register)));
        assertFalse(drawerItems(home).contains(home.getString(R.string.account_logout)));
    }

    @Test
    public void userLogsOutFromTheAccountScreen() throws Exception {
        HomeActivity home = loggedIn("test@example.com", "secret1");
        UserAccountActivity account = openAccount(home);

        // On the account screen sub_action_button asks for logout; accepting finishes the screen
        // at once, with no idling, and its result goes back to Home through handBack.
        account.findViewById(R.id.sub_action_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(confirm).contains(account.getString(R.string.logout_message)));
        confirm.findViewById(R.id.popup_accept_button).performClick();
        assertTrue(account.isFinishing());
        handBack(home, account);
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);

        assertEquals("", AppPreferences.getUserHash(home));
        assertTrue(drawerItems(home).contains(home.getString(R.string.menu_login_register)));
    }

    @Test
    public void userChangesNameAndPhoto() throws Exception {
        String email = newUser("Pablo");
        HomeActivity home = loggedIn(email, "secret5");
        UserAccountActivity account = openAccount(home);
        // The orders count showing 0, what a fresh user has, marks the account screen as loaded
        // before anything is tapped.
        AppHarness.idleUntil(() -> "0".equals(text(account, R.id.my_orders_value)), 20000);

        // Tapping the avatar panel opens the name and nickname fields; idling 100 ms lets them
        // appear before typing.
        account.findViewById(R.id.avatar_panel).performClick();
        idle(100);
        type(account, R.id.campo_nombre, "Pedro");
        type(account, R.id.campo_nickname, "pedrito");
        account.findViewById(R.id.boton_aceptar).performClick();
        // The shown line starts with the new name and a space only after the server's answer, so
        // it is polled rather than read at once.
        AppHarness.idleUntil(() -> text(account, R.id.text_view_mail).startsWith("Pedro "), 20000);
        assertEquals("pedrito", text(account, R.id.texto_nickname));
        assertEquals("Pedro", login(email, "secret5").get("name").getAsString());

        // The storage permission is granted before the photo tap, so the app goes on to its
        // pick-photo dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(R.id.avatar_back).performClick();
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_photo_button).performClick();
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://gallery/photo/1");
        // The picked content URI is given a 300 by 200 JPEG through the shadow content resolver,
        // and receiveResult hands the gallery's result back as RESULT_OK.
        shadowOf(account.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(300, 200)));
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        CropImage crop = AppHarness.next(account, CropImage.class);
        // Saving finishes the crop screen; handBack gives the crop to the account screen, and the
        // session avatar turning non-null marks the end of its upload.
        crop.findViewById(R.id.crop_image_save_button).performClick();
        handBack(account, crop);
        AppHarness.idleUntil(() -> account.session.getUserAvatar() != null, 20000);

        assertEquals(login(email, "secret5").get("avatar").getAsString(), account.session.getUserAvatar());
        assertEquals(View.GONE, account.findViewById(R.id.loading_bar).getVisibility());
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) account.findViewById(R.id.avatar_back)).getDrawable()).getBitmap();
        // The source is 300 by 200, so equal width and height show the crop made it square.
        assertEquals("the photo was cropped square", shown.getWidth(), shown.getHeight());
        // Back from the account screen hands the session to Home, whose user name must now be the
        // edited one.
        account.onBackPressed();
        handBack(home, account);
        assertEquals("Pedro", home.session.getUserName());
    }

    @Test
    public void settingChangedIsStoredByTheBackend() throws Exception {
        String email = newUser("Sara");
        HomeActivity home = loggedIn(email, "secret5");
        UserAccountActivity account = openAccount(home);
        AppHarness.idleUntil(() -> "0".equals(text(account, R.id.my_orders_value)), 20000);
        // A user made by newUser starts with the newsletter on, read from the backend before the
        // switch is touched.
        assertTrue(login(email, "secret5").get("receivesNewsletter").getAsBoolean());

        account.findViewById(R.id.main_action_buttom).performClick();
        UserSettingsActivity settings = AppHarness.next(account, UserSettingsActivity.class);
        android.support.v7.widget.SwitchCompat newsletter = settings.findViewById(R.id.switch_newsletter);
        assertTrue(newsletter.isChecked());
        newsletter.performClick();
        settings.onBackPressed();
        handBack(account, settings);
        // The backend is polled after the settings screen is left and handed back, until its
        // newsletter flag turns false.
        AppHarness.idleUntil(() -> !login(email, "secret5").get("receivesNewsletter").getAsBoolean(), 20000);

        assertFalse(account.session.isUserReceivesNewsletter());
    }

    @Test
    public void mobileSetInSettingsByANewUserIsStoredByTheBackend() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        String email = "mob" + System.nanoTime() + "@example.com";
        // The user is registered in the app, not on the backend, so the mobile is set on an
        // account that never had one; has("mobile") is then polled until it appears.
        register(home, "Lola", "Nueva", email, "secret9");
        UserAccountActivity account = openAccount(home);
        account.findViewById(R.id.main_action_buttom).performClick();
        UserSettingsActivity settings = AppHarness.next(account, UserSettingsActivity.class);

        settings.findViewById(R.id.rl_mobile).performClick();
        idle(100);
        // The mobile row opens a platform AlertDialog; the focused child of its custom view is the
        // EditText typed into before the positive button.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText("1155559876");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settings.onBackPressed();
        handBack(account, settings);

        AppHarness.idleUntil(() -> login(email, "secret9").has("mobile"), 20000);
        assertEquals("1155559876", login(email, "secret9").get("mobile").getAsString());
    }

    @Test
    public void userChangesPasswordAndLogsInWithTheNewOne() throws Exception {
        String email = newUser("Ines");
        HomeActivity home = loggedIn(email, "secret5");
        UserAccountActivity account = openAccount(home);
        AppHarness.idleUntil(() -> "0".equals(text(account, R.id.my_orders_value)), 20000);
        account.findViewById(R.id.main_action_buttom).performClick();
        UserSettingsActivity settings = AppHarness.next(account, UserSettingsActivity.class);
        // The password row must show for this user, who has a password on the backend.
        assertTrue(settings.findViewById(R.id.rl_password).isShown());

        settings.findViewById(R.id.rl_password).performClick();
        UserChangePasswordActivity change = AppHarness.next(settings, UserChangePasswordActivity.class);
        // First try: a wrong current password and two new ones that differ; the mismatch is caught
        // on the screen, read at once without a request.
        type(change, R.id.change_password_current_field, "wrong5");
        type(change, R.id.change_password_new_field, "newpass6");
        type(change, R.id.change_password_confirm_field, "newpass7");
        change.findViewById(R.id.change_password_save_button).performClick();
        assertEquals(change.getString(R.string.error_passwords_not_matching), text(change, R.id.change_password_error_text));
        type(change, R.id.change_password_confirm_field, "newpass6");
        // Second try: the new passwords match but the current one is wrong, so the server's answer
        // puts the invalid-credentials text in the same error view and the screen stays.
        change.findViewById(R.id.change_password_save_button).performClick();
        AppHarness.idleUntil(() -> change.getString(R.string.invalid_credentials).equals(text(change, R.id.change_password_error_text)), 20000);
        assertFalse(change.isFinishing());

        // Third try: only the current field is retyped; the new fields keep newpass6 from before,
        // and the screen finishes with RESULT_OK.
        type(change, R.id.change_password_current_field, "secret5");
        change.findViewById(R.id.change_password_save_button).performClick();
        AppHarness.idleUntil(change::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        handBack(settings, change);
        settings.onBackPressed();
        handBack(account, settings);

        // Log out and in again with the new password, through the screens.
        account.findViewById(R.id.sub_action_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_accept_button).performClick();
        handBack(home, account);
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);
        // Logging in with newpass6 through the screens must give the session a hash equal to the
        // stored one.
        logIn(home, email, "newpass6");
        assertNotNull(home.session.getUserHash());
        assertEquals(AppPreferences.getUserHash(home), home.session.getUserHash());
    }

    @Test
    public void accountFormsRefuseWhatTheServerOrTheRulesReject() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        UserLoginRegisterUserInterface chooser = openChooser(home);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);

        // Empty fields: a message, no request; a short password: the field's error.
        login.findViewById(R.id.sign_in_button).performClick();
        // With both fields empty the message dialog is there at once, without idling, so no
        // request was made.
        assertTrue(shownTexts(ShadowDialog.getLatestDialog()).contains(login.getString(R.string.empty_fields_message)));
        ShadowDialog.getLatestDialog().dismiss();
        type(login, R.id.email_field, "test@example.com");
        // Five characters raise the password field's error; six, below, pass this check and reach
        // the server.
        type(login, R.id.password_field, "12345");
        login.findViewById(R.id.sign_in_button).performClick();
        assertTrue(login.findViewById(R.id.password_error_text).isShown());
        // An address the server does not know: the e-mail's error.
        type(login, R.id.email_field, "nobody@example.com");
        type(login, R.id.password_field, "123456");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHarness.idleUntil(() -> login.findViewById(R.id.email_error_text).isShown(), 20000);
        // An unknown address keeps the login screen open with the e-mail error showing.
        assertFalse(login.isFinishing());

        // An account made with Facebook has no password: the screen offers Facebook or a reminder by mail.
        type(login, R.id.email_field, "fb@example.com");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.password_reminder_button) != null, 20000);
        // The outbox size is taken before the tap, so a larger outbox proves the reminder sent a
        // new mail; mailTo then reads the latest one to that address.
        int mails = AppHarness.backend().outbox.size();
        ShadowDialog.getLatestDialog().findViewById(R.id.password_reminder_button).performClick();
        AppHarness.idleUntil(() -> AppHarness.backend().outbox.size() > mails, 20000);
        assertTrue(mailTo("fb@example.com").contains("resetPassword?"));

        // Forgotten password for an unknown address: the screen says it failed.
        login.findViewById(R.id.bottom_login_button).performClick();
        PasswordRecoveryActivity recovery = AppHarness.next(login, PasswordRecoveryActivity.class);
        type(recovery, R.id.password_recovery_email_field, "nobody@example");
        recovery.findViewById(R.id.password_recovery_send_button).performClick();
        assertTrue(recovery.findViewById(R.id.password_recovery_email_error).isShown());
        type(recovery, R.id.password_recovery_email_field, "nobody@example.com");
        recovery.findViewById(R.id.password_recovery_send_button).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog()).contains(recovery.getString(R.string.password_recovery_error)), 20000);
        // When the server fails the sent text stays hidden; back then closes recovery and its
        // result goes to the login screen.
        assertFalse(recovery.findViewById(R.id.password_recovery_sent_text).isShown());
        recovery.onBackPressed();
        handBack(login, recovery);

        // "New user" goes over to the sign-up form, where an address already taken is refused.
        login.findViewById(R.id.secondary_label).performClick();
        // secondary_label finishes the login screen; once its result reaches the chooser, the
        // chooser starts the sign-up screen.
        handBack(chooser, login);
        UserRegisterActivity register = AppHarness.next(chooser, UserRegisterActivity.class);
        type(register, R.id.first_name_field, "Ana");
        type(register, R.id.last_name_field, "Otra");
        type(register, R.id.email_field, "test@example.com");
        type(register, R.id.password_field, "secret9");
        register.findViewById(R.id.continue_button).performClick();
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog()).contains(register.getString(R.string.existing_email_error)), 20000);
        assertFalse(register.isFinishing());
        // The refused sign-up stores no hash: the stored value is still empty.
        assertEquals("", AppPreferences.getUserHash(register));

        // A reset link the server does not know: the screen says so and stays.
        UserResetPasswordActivity reset = openReset(home, "no-such-hash");
        type(reset, R.id.et_new_password, "fresh77");
        type(reset, R.id.et_confirm_password, "fresh77");
        // Both fields match, so the screen's own check passes and the unknown hash is refused by
        // the server, whose answer sets the link-invalid text.
        reset.findViewById(R.id.btn_reset).performClick();
        AppHarness.idleUntil(() -> reset.getString(R.string.reset_password_link_invalid).equals(text(reset, R.id.tv_error)), 20000);
        assertFalse(reset.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Home with this user logged in through the drawer's login entry. */
    private static HomeActivity loggedIn(String email, String password) throws Exception {
        // Each call starts a new Home at the same point, so tests do not share screens.
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        logIn(home, email, password);
        return home;
    }

    /**
     * Logs in through drawer, chooser and login screen, hands results back innermost first, then
     * waits for Home's list so it settles with the new session.
     */
    private static void logIn(HomeActivity home, String email, String password) throws Exception {
        UserLoginRegisterUserInterface chooser = openChooser(home);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);
        type(login, R.id.email_field, email);
        type(login, R.id.password_field, password);
        login.findViewById(R.id.sign_in_button).performClick();
        AppHarness.idleUntil(login::isFinishing, 20000);
        // RESULT_OK is asserted before handing back, so a refused login fails here rather than in
        // a later step.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        handBack(chooser, login);
        handBack(home, chooser);
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);
    }

    /**
     * Package-visible, unlike most helpers here; it fills the sign-up form with the given values
     * and, like logIn, hands back register to chooser to Home and waits for Home's list.
     */
    static void register(HomeActivity home, String name, String lastName, String email, String password) throws Exception {
        UserLoginRegisterUserInterface chooser = openChooser(home);
        chooser.findViewById(R.id.login_register_register_button).performClick();
        UserRegisterActivity register = AppHarness.next(chooser, UserRegisterActivity.class);
        type(register, R.id.first_name_field, name);
        type(register, R.id.last_name_field, lastName);
        type(register, R.id.email_field, email);
        type(register, R.id.password_field, password);
        register.findViewById(R.id.continue_button).performClick();
        AppHarness.idleUntil(register::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        handBack(chooser, register);
        handBack(home, chooser);
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);
    }

    private static UserLoginRegisterUserInterface openChooser(HomeActivity home) throws Exception {
        // The chooser opens from the drawer row labelled menu_login_register, the row the logout
        // tests expect back once logged out.
        tapDrawer(home, home.getString(R.string.menu_login_register));
        return AppHarness.next(home, UserLoginRegisterUserInterface.class);
    }

    /**
     * The account screen as Home's drawer "my account" entry opens it (request 20, the session as extra): that
     * entry is not in the drawer's user list yet (see the report).
     */
    private static UserAccountActivity openAccount(HomeActivity home) throws Exception {
        Intent i = new Intent(home, UserAccountActivity.class);
        i.putExtra("extra_session", home.session);
        // Started for result from Home with request 20, so handBack(home, account) later gives the
        // account screen's result to Home.
        home.startActivityForResult(i, 20);
        return AppHarness.next(home, UserAccountActivity.class);
    }

    /** The reset screen as a mailed link opens it; it sets the app up first, behind its loader. */
    private static UserResetPasswordActivity openReset(HomeActivity home, String hash) throws Exception {
        // Built from the application context and not from Home, then set up by Robolectric, which
        // creates, starts and resumes it on its own.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserResetPasswordActivity.class);
        open.putExtra("extra_session", home.session);
        open.putExtra("user_hash", hash);
        UserResetPasswordActivity reset = Robolectric.buildActivity(UserResetPasswordActivity.class, open).setup().get();
        // The latest dialog is taken as the screen's loader; the wait ends when it no longer
        // shows.
        AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        return reset;
    }

    /** Taps the drawer row with this label and lets the drawer close. */
    private static void tapDrawer(HomeActivity home, String label) throws Exception {
        ListView drawer = home.findViewById(R.id.drawer2);
        List<String> items = drawerItems(home);
        int position = items.indexOf(label);
        // A label missing from the drawer fails with the whole list of labels in the message.
        assertTrue(label + " not in " + items, position >= 0);
        // The click passes no view and uses the position as the id.
        drawer.performItemClick(null, position, position);
        // Half a second lets the drawer close before the next screen is looked for.
        idle(500);
    }

    private static List<String> drawerItems(HomeActivity home) {
        ListView drawer = home.findViewById(R.id.drawer2);
        List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its text, so labels are compared as
            // strings.
            items.add(String.valueOf(drawer.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Gives the finished screen's result to the screen that started it. */
    private static void handBack(Activity caller, Activity finished) {
        // Checking isFinishing first turns a screen that never closed into a failure naming its
        // class.
        assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
        AppHarness.giveBack(caller, finished);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running what falls due; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gathers the text of every TextView under the dialog's decor view, hidden ones too, since
     * collect does not look at visibility.
     */
    private static List<String> shownTexts(Dialog dialog) {
        List<String> texts = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth first: a view's own text, then each child in order.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * A bitmap of one colour and the given size, compressed to JPEG at quality 90; at 300 by 200 a
     * square result can only come from the crop.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The text of the last mail the backend sent to this address. */
    private static String mailTo(String email) throws Exception {
        // Goes through the whole outbox and keeps the last entry of kind mail to this address, so
        // after a second mail to the same address the newer text is returned.
        String text = null;
        for (JsonObject mail : AppHarness.backend().outbox) {
            if ("mail".equals(mail.get("kind").getAsString()) && email.equals(mail.get("to").getAsString())) {
                text = mail.get("text").getAsString();
            }
        }
        assertNotNull("no mail to " + email, text);
        return text;
    }

    /** A user with password secret5 made on the backend beforehand (its own e-mail address). */
    private static String newUser(String name) throws Exception {
        // E.g. name Ines and counter 2 give ines2.<nano time>@example.com; every user made here
        // has the password secret5 and the last name Prueba.
        String email = name.toLowerCase() + (++users) + "." + System.nanoTime() + "@example.com";
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", "secret5");
        body.addProperty("name", name);
        body.addProperty("lastName", "Prueba");
        call("POST", "users", body);
        return email;
    }

    /** The user's profile as the backend keeps it, read through its login. */
    private static JsonObject login(String email, String password) throws Exception {
        // Logs in on the backend directly, not through the app, and returns the answer's user
        // object; a wrong password fails the 200 check in call.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return call("POST", "users/login", body).getAsJsonObject("user");
    }

    private static JsonObject call(String method, String path, JsonObject body) throws Exception {
        // Every path is relative to the backend's base URL plus mobile/v1/.
        HttpURLConnection http = (HttpURLConnection) new URL(AppHarness.backend().baseUrl() + "mobile/v1/" + path).openConnection();
        http.setRequestMethod(method);
        // setDoOutput has to be set before getOutputStream, since every call writes a request
        // body, here the JSON as UTF-8.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, http.getResponseCode());
        // The \A delimiter makes the whole body one token; an empty body gives no token and is
        // read as {}.
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.hasNext() ? s.next() : "{}").getAsJsonObject();
        }
    }
}
