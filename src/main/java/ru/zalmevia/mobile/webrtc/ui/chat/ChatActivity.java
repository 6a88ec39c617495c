/*
 * Hosts the chat screen for one consultation. onCreate reads the string extra stored under
 * SNILS_EXTRA and, if there is one, requests the consultation. The consultation's id is then used
 * to request the chat, and a FragmentChat built from both results is added to R.id.container. Both
 * subscriptions are kept in fields so that a repeated load or onDestroy can dispose of them.
 * onCreateView replaces two view class names found in inflated layouts with this package's
 * PSChatInput and PSImageView.
 */
package ru.zalmevia.mobile.webrtc.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.Disposable;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.api.repository.RepositoryProvider;
import ru.zalmevia.mobile.webrtc.models.UserProfile.UserProfileShortInfo;
import ru.zalmevia.mobile.webrtc.ui.PSImageView;

import timber.log.Timber;

public class ChatActivity extends AppCompatActivity {

    /**
     * Subscription for the consultation request; it is replaced on each getConsultation call.
     */
    private Disposable getConsultationDisposable;
    /**
     * Subscription for the chat request. It is assigned inside the consultation callback, so it
     * stays null until the consultation has arrived.
     */
    private Disposable getChatDisposable;


    /**
     * Intent extra key whose string value is passed to the repository to look up the consultation.
     */
    public final static String SNILS_EXTRA = "Snils extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // With no intent or no extra, nothing is loaded and the container stays empty.
        if(getIntent() != null && getIntent().getStringExtra(SNILS_EXTRA)!=null)
            getConsultation(getIntent().getStringExtra(SNILS_EXTRA));

    }

    /**
     * The chat layouts are one for the app and this library, and name the app's input form and avatar view; on
     * this screen the library's own stand for them.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        switch (name) {
            case "ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSChatInput":
                return new PSChatInput(context, attrs);
            case "ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSImageView":
                return new PSImageView(context, attrs);
            default:
                return super.onCreateView(name, context, attrs);
        }
    }

    /**
     * Any earlier requests are disposed before new ones start, so results from an old load cannot
     * add a fragment after a newer load has begun.
     */
    private void getConsultation(String snils){
        if(getConsultationDisposable != null && !getConsultationDisposable.isDisposed())
            getConsultationDisposable.dispose();
        if(getChatDisposable!= null && !getChatDisposable.isDisposed())
            getChatDisposable.dispose();
        getConsultationDisposable = RepositoryProvider.provideRepository().getConsultation(snils)
        .subscribe(consultationResponse -> {
            // The chat request is nested in the consultation callback because it needs the
            // consultation id.
            getChatDisposable = RepositoryProvider.provideRepository().getChat(consultationResponse.getId()).subscribe(chatInfo -> {

                // The doctor from the consultation is wrapped as the opponent's profile, and the
                // consultation status is passed along with the chat data.
                FragmentChat chat = FragmentChat.newInstance(consultationResponse.getId(),chatInfo,new UserProfileShortInfo(consultationResponse.getDoctor()),null,false,consultationResponse.getStatus(),false);
                // The fragment is added only when the container is empty, so a restored fragment is
                // kept.
                if(getSupportFragmentManager().findFragmentById(R.id.container) == null)
                    getSupportFragmentManager().beginTransaction().add(R.id.container,chat).commitAllowingStateLoss();

        }, e -> Timber.d("e = "+e.getMessage()));
        },
                e -> {
                    // A failed consultation request is only logged, and the screen stays empty.
                    Timber.d("e = "+e.getMessage()); //todo обработка ошибки
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both requests are disposed here so that no callback touches the fragment manager after
        // the activity is destroyed.
        if(getChatDisposable != null && !getChatDisposable.isDisposed())
            getChatDisposable.dispose();
        if(getConsultationDisposable != null && !getConsultationDisposable.isDisposed())
            getConsultationDisposable.dispose();
    }
}
