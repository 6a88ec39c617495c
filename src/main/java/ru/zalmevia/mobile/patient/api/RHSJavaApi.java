/*
 * Entry point that owns one RHSConfiguration per instance and hands out controllers bound to it.
 * Each accessor creates a new controller on every call, so controllers keep no state between calls
 * through this class. Static members hold process-wide pieces: the token-change listener that
 * RHSConfiguration.setToken notifies, one shared Preloader that is created on demand, and the
 * private cache directory name. Constructors that take a token, language or app type write those
 * into the static configuration, which changes them for every instance.
 */
package ru.zalmevia.mobile.patient.api;

import android.content.Context;
import android.content.ContextWrapper;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSControllers.AnketaController;
import ru.zalmevia.mobile.patient.api.RHSControllers.AuthController;
import ru.zalmevia.mobile.patient.api.RHSControllers.CalendarController;
import ru.zalmevia.mobile.patient.api.RHSControllers.ChatController;
import ru.zalmevia.mobile.patient.api.RHSControllers.ConsultationController;
import ru.zalmevia.mobile.patient.api.RHSControllers.CountersController;
import ru.zalmevia.mobile.patient.api.RHSControllers.DictionaryController;
import ru.zalmevia.mobile.patient.api.RHSControllers.EventController;
import ru.zalmevia.mobile.patient.api.RHSControllers.ExaminationController;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileDictionaryController;
import ru.zalmevia.mobile.patient.api.RHSControllers.MedicalCardController;
import ru.zalmevia.mobile.patient.api.RHSControllers.MedicalCardControllerNew;
import ru.zalmevia.mobile.patient.api.RHSControllers.PaymentController;
import ru.zalmevia.mobile.patient.api.RHSControllers.PersonController;
import ru.zalmevia.mobile.patient.api.RHSControllers.PubnubController;
import ru.zalmevia.mobile.patient.api.RHSControllers.SupportController;
import ru.zalmevia.mobile.patient.api.RHSControllers.UserProfileController;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;

public class RHSJavaApi {

    private RHSConfiguration configuration;

    public RHSConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(RHSConfiguration configuration) {
        this.configuration = configuration;
    }

    private Preloader loader;
    /**
     * This field is public and static. RHSConfiguration.setToken notifies it whenever any caller
     * sets a token, and a null value means nobody is notified.
     */
    public static OnTokenChangeEvent OnTokenChangeEventListener;

    private static Preloader sPreloader;

    /**
     * Directory name passed to getDir when building the temporary file path.
     */
    private static String cachedMainFileDirectory = "cachedfiles";

    public static String getTempFileFolder(Context context) {
        // getDir creates the directory if it does not exist, so the returned path can be used
        // right away. MODE_PRIVATE limits it to this app.
        ContextWrapper cw = new ContextWrapper(context);
        return cw.getDir(cachedMainFileDirectory, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Creates the shared Preloader on the first call and returns that same object afterwards,
     * until setPreloader replaces it.
     */
    public static Preloader getPreloader() {
        if (sPreloader == null) {
            setPreloader();
        }
        return sPreloader;
    }

    /**
     * Always replaces the shared preloader. If one already exists, die() is called on it before
     * the new instance is stored.
     */
    public static void setPreloader() {
        if (sPreloader != null) {
            sPreloader.die();
        }
        sPreloader = new Preloader();
    }

    public interface OnTokenChangeEvent {
        public void OnChange(Token token);
    }

    public static void setOnChangeTokenListener(OnTokenChangeEvent event) {
        OnTokenChangeEventListener = event;
    }

    public RHSJavaApi(RHSConfiguration config) {
        // The fresh configuration is overwritten straight away by config, so the stored
        // configuration is exactly the argument, null included.
        configuration = new RHSConfiguration();
        setConfiguration(config);
    }

    //region Instance Controllers
    public RHSJavaApi(Context context) {
        // Each of these constructors builds a new configuration with the default endpoints. Only
        // the context is kept per instance.
        configuration = new RHSConfiguration();
        getConfiguration().setContext(context);
    }
    public RHSJavaApi(Context context, String appType) {
        configuration = new RHSConfiguration();
        getConfiguration().setContext(context);
        // The app type is static, so this changes it for every configuration and API instance.
        RHSConfiguration.setAppType(appType);
    }

    public RHSJavaApi(Context context, Token token, String selectedLanguage) {
        configuration = new RHSConfiguration();
        getConfiguration().setContext(context);
        // Setting the token here fires any token-change listener that is already registered,
        // during construction. The language is also static and applies everywhere.
        RHSConfiguration.setToken(token);
        RHSConfiguration.setSelectedLanguage(selectedLanguage);
    }

    /**
     * Each accessor returns a new controller that shares this instance's configuration. The
     * synchronized keyword locks on this API object only while the controller is being built.
     */
    public synchronized AuthController Auth() {
        return new AuthController(getConfiguration());
    }

    public synchronized ChatController Chat() {
        return new ChatController(getConfiguration());
    }

    public synchronized ConsultationController Consultation() {
        return new ConsultationController(getConfiguration());
    }

    public synchronized CountersController Counter() {
        return new CountersController(getConfiguration());
    }

    public synchronized EventController Event() {
        return new EventController(getConfiguration());
    }

    public synchronized DictionaryController Dictionary() {
        return new DictionaryController(getConfiguration());
    }

    public synchronized UserProfileController UserProfile() {
        return new UserProfileController(getConfiguration());
    }

    public synchronized PersonController Person() {
        return new PersonController(getConfiguration());
    }

    public synchronized PubnubController Pubnub() {
        return new PubnubController(getConfiguration());
    }

    public synchronized FileController File() {
        return new FileController(getConfiguration());
    }

    public synchronized MedicalCardController MedicalCard() {
        return new MedicalCardController(getConfiguration());
    }

    public synchronized MedicalCardControllerNew MedicalCardNew() {
        return new MedicalCardControllerNew(getConfiguration());
    }

    public synchronized SupportController Support() {
        return new SupportController(getConfiguration());
    }

    public synchronized CalendarController Calendar() {
        return new CalendarController(getConfiguration());
    }

    public synchronized AnketaController Anketa() {
        return new AnketaController(getConfiguration());
    }

    public synchronized ExaminationController Examination(){return new ExaminationController(getConfiguration());}

    public synchronized FileDictionaryController FileDictionary() {
        return new FileDictionaryController(getConfiguration());
    }

    public synchronized PaymentController Payment() {
        return new PaymentController(getConfiguration());
    }

    //endregion
}
