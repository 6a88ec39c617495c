package ru.zalmevia.mobile.webrtc.ui.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.Disposable;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.api.repository.RepositoryProvider;
import ru.zalmevia.mobile.webrtc.models.UserProfile.UserProfileShortInfo;

import timber.log.Timber;

/**
 * Loads and shows the chat for the consultation named by the SNILS_EXTRA string; without that
 * extra the screen stays empty.
 */
public class ChatActivity extends AppCompatActivity {

    private Disposable getConsultationDisposable;
    private Disposable getChatDisposable;


    public final static String SNILS_EXTRA = "Snils extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        if(getIntent() != null && getIntent().getStringExtra(SNILS_EXTRA)!=null)
            getConsultation(getIntent().getStringExtra(SNILS_EXTRA));

    }

    private void getConsultation(String snils){
        // Cancel earlier requests first, so an older chain cannot add a second fragment.
        if(getConsultationDisposable != null && !getConsultationDisposable.isDisposed())
            getConsultationDisposable.dispose();
        if(getChatDisposable!= null && !getChatDisposable.isDisposed())
            getChatDisposable.dispose();
        getConsultationDisposable = RepositoryProvider.provideRepository().getConsultation(snils)
        .subscribe(consultationResponse -> {
            // The chat request needs the consultation id, so it starts only after the first
            // response.
            getChatDisposable = RepositoryProvider.provideRepository().getChat(consultationResponse.getId()).subscribe(chatInfo -> {

                FragmentChat chat = FragmentChat.newInstance(consultationResponse.getId(),chatInfo,new UserProfileShortInfo(consultationResponse.getDoctor()),null,false,consultationResponse.getStatus(),false);
                // The fragment is added, not replaced, so each successful load adds another one to
                // the container.
                getSupportFragmentManager().beginTransaction().add(R.id.container,chat).commit();

        });
        },
                e -> {
                    Timber.d("e = "+e.getMessage()); //todo обработка ошибки
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dispose both so that late callbacks do not use the fragment manager after destroy.
        if(getChatDisposable != null && !getChatDisposable.isDisposed())
            getChatDisposable.dispose();
        if(getConsultationDisposable != null && !getConsultationDisposable.isDisposed())
            getConsultationDisposable.dispose();
    }
}
