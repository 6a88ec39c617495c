package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import standin.StandInServer;

/**
 * Accounts for the tests that start from an existing patient, made with the stand-in's calls as the
 * app's sign-up and ActivityPrimaryData make them.
 */
final class Patients {

    static final String PASSWORD = "Secret12";

    /** A phone number of +7 900 and seven random digits, so every test has its own account. */
    static String newPhone() {
        return String.format("+7900%07d", new Random().nextInt(10000000));
    }

    /**
     * Signs the phone up (signup, the stand-in's SMS code, verify-code) and, given a name, saves the
     * primary data; returns the token a password sign-in then gives.
     */
    static Token signUp(String phone, String password, String firstName, String lastName) throws Exception {
        StandInServer.start();
        call("POST", "auth/signup", null, "PhoneNumber", phone, "Password", password, "ConfirmPassword", password);
        call("POST", "auth/verify-code", null, "PhoneNumber", phone, "Token", StandInServer.smsCode(phone));
        Token token = signIn(phone, password);
        if (firstName != null) {
            String id = new JSONObject(call("GET", "profile/", token)).getString("Id");
            call("POST", "profile/", token, "Id", id, "FirstName", firstName, "LastName", lastName,
                    "Birthday", "1990-05-17", "Sex", "false");
            token = signIn(phone, password);
        }
        return token;
    }

    /** Signs a patient up with primary data and stores the token and profile as ActivitySign does after a sign-in. */
    static void storeSignedIn(Context context, String firstName, String lastName) throws Exception {
        Token token = signUp(newPhone(), PASSWORD, firstName, lastName);
        PSPreferences.setToken(context, token);
        new PSProfile(context, new JSONObject(call("GET", "profile/", token)));
    }

    /**
     * Signs the phone in on the sign-in screen, as a person does, and follows the greeting and the onboarding
     * to the main screen, once the calls that the sign-in makes are done.
     */
    static ActivityMain signInThroughTheApp(ActivitySign sign, String phone) throws InterruptedException {
        SignInTest.signIn(sign, phone, PASSWORD);
        Screens.open(ActivityWelcome.class);
        ActivityMain main = SignInTest.throughOnboarding();
        Screens.waitForCalls();
        return main;
    }

    private static Token signIn(String phone, String password) throws IOException {
        return new Token(call("POST", "auth/token", null, "grant_type", "password", "client_id", "androidApp",
                "username", phone, "password", password));
    }

    private static String call(String method, String route, Token token, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example:9000/tmc/app/api/v1/" + route).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token.access_token);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8")).append('&');
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(route, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }

    /** Adds a family profile to the stored patient's account, as ActivityPrimaryData saves one in its family mode. */
    static void addFamilyProfile(Context context, String firstName, String lastName) throws IOException {
        call("POST", "profile/", PSPreferences.getToken(context), "Id", "0", "Status", "familyProfile",
                "FirstName", firstName, "LastName", lastName, "Birthday", "2016-09-01", "Sex", "false");
    }
}
