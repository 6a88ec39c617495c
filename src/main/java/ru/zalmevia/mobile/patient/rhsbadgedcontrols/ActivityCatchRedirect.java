/*
 * Acts as a one-shot relay: a caller stores an intent in the static field, and the next time this
 * activity is created it starts that intent and closes itself.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Если ранее был вызван {@link #setRedirectIntent(Intent)}, перенаправляем
 * пользователя на указанный интент, иначе закрываемся.
 */
public class ActivityCatchRedirect extends AppCompatActivity {

    private static Intent mRedirectIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent();
    }

    private void launchIntent(){
        if(mRedirectIntent != null){
            Intent intent = mRedirectIntent;
            // Cleared before starting, so a later launch of this activity does not replay the same
            // redirect.
            mRedirectIntent = null;
            startActivity(intent);
            finish();
        }
        else{
            finish();
        }
    }

    public static void setRedirectIntent(Intent intent){
        mRedirectIntent = intent;
    }
}
