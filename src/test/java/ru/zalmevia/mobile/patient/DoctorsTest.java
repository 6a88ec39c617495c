/*
 * Drives the app's Doctors tab under Robolectric. Each test signs a patient in, through doctorsTab
 * or, in the telemed test, that method's first two calls. It then opens screens with Screens.open
 * and waits on their lists with waitForCount before it reads rows. Rows are read through row,
 * which scrolls and idles the main looper so that a view holder exists, and schedules are walked
 * with firstDayWithTimes. Intents that the app starts are drained from the application's shadow by
 * started, so the request and share screens are checked as intents and never run. book writes a
 * consultation straight into the StandInServer's in-memory accounts by reflection, so a later
 * schedule load sees that slot as taken.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem;
import ru.zalmevia.mobile.patient.citylist.CityListActivity;
import ru.zalmevia.mobile.patient.citylist.LocationPermissionDialog;
import ru.zalmevia.mobile.patient.clinicdoctorlist.ClinicDoctorListActivity;
import ru.zalmevia.mobile.patient.clinics.ClinicsActivity;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData;
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterActivity;
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListFilterActivity;
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity;
import ru.zalmevia.mobile.patient.ktg.CreateKtgRequestConfirmDialog;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import standin.StandInServer;

/**
 * Doctors and clinics from the Doctors tab, against the stand-in's data.json (22 doctors, 8 specialisations,
 * 4 cities, 6 clinics). In this flavour (isOnlySpecialists) the specialisations screen hands on to the
 * full doctor list at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {

    /** Signs a patient in, starts the app and taps the Doctors tab; returns the specialisations screen it opens. */
    private static SpecializationsActivity doctorsTab() throws Exception {
        // The signed-in patient is stored before AppStart.launch, so the app that launches already
        // has an account.
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Ольга", "Морозова");
        ActivityMain main = (ActivityMain) AppStart.launch();
        ViewGroup tabs = main.findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0).performClick();
        return Screens.open(SpecializationsActivity.class);
    }

    /** The last intent that the app started and that the test accepts, without starting its activity. */
    private static Intent started(Predicate<Intent> accepted) throws InterruptedException {
        // A one-element array lets the lambda record the match, because a local variable captured
        // by a lambda must be effectively final.
        Intent[] found = new Intent[1];
        Screens.waitFor(() -> {
            // Each poll drains every started intent and overwrites found[0] on each match, so the
            // last accepted intent wins. Intents that are not accepted are consumed here and are
            // gone for later calls.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (accepted.test(intent)) found[0] = intent;
            }
            // Returning true ends the wait as soon as any accepted intent has turned up.
            return found[0] != null;
        });
        return found[0];
    }

    /** The doctor, day and time that the app hands to the request screen it starts. */
    private static DoctorData requested() throws InterruptedException {
        // The component is checked for null first, because implicit intents such as the share
        // chooser have none. The DoctorData is then read from the EXTRA_DOCTOR_DATA parcelable
        // extra.
        return started(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(CreateRequestActivity.class.getName()))
                .getParcelableExtra(CreateRequestActivity.EXTRA_DOCTOR_DATA);
    }

    /** Waits until the doctor's profile has come and shows. */
    private static DoctorProfileActivity profile() throws InterruptedException {
        DoctorProfileActivity profile = Screens.open(DoctorProfileActivity.class);
        // Waiting until viewContent is shown lets callers read the profile's texts and schedule as
        // soon as this returns.
        Screens.waitFor(() -> profile.findViewById(R.id.viewContent).isShown());
        return profile;
    }

    /** Taps the days of the schedule in turn, up to the first that has times; returns the times list. */
    private static RecyclerView firstDayWithTimes(Supplier<View> schedule) {
        // Day positions count from 0, and the loop returns at the first day whose tap gives the
        // times list one or more items.
        for (int day = 0; ; day++) {
            // The schedule view is fetched anew through the supplier on each turn, so a list row
            // that was rebound after a click or scroll is looked up again instead of being used
            // stale.
            row(schedule.get().findViewById(R.id.recyclerViewScheduleDays), day).performClick();
            // Idling the main looper for 100 ms lets the click's update of the times list be laid
            // out before its item count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView times = schedule.get().findViewById(R.id.recyclerViewScheduleTimes);
            if (times.getAdapter().getItemCount() > 0) return times;
        }
    }

    /**
     * Puts a consultation with the doctor at the time into the stand-in's store (ConsultationRequest's keys,
     * as the consultations area keeps them), under a new patient's account. The stand-in's classes, Gson's
     * among them, come from the test JVM's class loader, not Robolectric's.
     */
    @SuppressWarnings("unchecked")
    private static void book(long doctorSpecializationId, Date time) throws Exception {
        String phone = Patients.newPhone();
        Patients.signUp(phone, Patients.PASSWORD, "Пётр", "Ильин");
        // The slot is formatted in local time with no zone, in the pattern of the Date and
        // SlotDate values of the JSON below.
        String slot = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(time);
        Object server = field(StandInServer.class, "running").get(null);
        // Reading and incrementing lastId and adding the consultation all run while holding the
        // running server's monitor, so other code synchronized on that object cannot interleave.
        synchronized (server) {
            // The new Id is lastId plus one and is written back, so with a lastId of 40 this
            // consultation gets 41 and the next one gets 42.
            long id = field(StandInServer.class, "lastId").getLong(server) + 1;
            field(StandInServer.class, "lastId").setLong(server, id);
            // Gson is reached by reflection through StandInServer's loader, so the parsed element
            // is of the same class as the elements of the list it joins. Status 0 and IsPaid true
            // go in with the slot as both Date and SlotDate.
            Object consultation = Class.forName("com.google.gson.JsonParser", true, StandInServer.class.getClassLoader())
                    .getMethod("parseString", String.class).invoke(null, "{\"Id\": " + id + ", \"Status\": 0, \"IsPaid\": true, \"Date\": \"" + slot
                            + "\", \"Subject\": \"\", \"Body\": \"\", \"TargetDoctorSpecializationId\": " + doctorSpecializationId
                            + ", \"SlotDate\": \"" + slot + "\"}");
            // The accounts map is keyed by phone number, so the account just signed up is found by
            // its phone. Its first profile receives the consultation.
            Object account = ((Map<?, ?>) field(StandInServer.class, "accounts").get(server)).get(phone);
            Object profile = ((List<?>) field(account.getClass(), "profiles").get(account)).get(0);
            ((List<Object>) field(profile.getClass(), "consultations").get(profile)).add(consultation);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the type itself and not inherited ones;
     * setAccessible makes private fields readable and writable.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The list's row at the position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView holds view holders only for rows it has laid out, so it scrolls first and
        // then idles 100 ms. Scrolling to the last loaded row is also what makes the paged list
        // fetch its next page.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return row.<TextView>findViewById(id).getText().toString();
    }

    private static void type(View searchView, String text) {
        // The text is typed by setting the search view's inner editTextSearch directly, with no
        // key events.
        searchView.<EditText>findViewById(R.id.editTextSearch).setText(text);
    }

    private static void menu(Toolbar toolbar, int id) {
        // performIdentifierAction runs the menu item's action with no flags, as a tap on the item
        // would.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static void waitForCount(RecyclerView list, int count) throws InterruptedException {
        // Lists fill asynchronously, so the adapter's count is polled until it equals the expected
        // count exactly.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == count);
    }

    /** The view of the dialog with this tag, once the activity shows it. */
    private static View dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // Both the fragment and its view are required, because a dialog fragment can be found by
        // tag before its view exists.
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** Refuses the location the screen asks for, as a person taps Cancel in its dialog. */
    private static void refuseLocation(FragmentActivity activity) throws InterruptedException {
        dialog(activity, LocationPermissionDialog.Companion.getTAG()).findViewById(R.id.textViewCancel).performClick();
    }

    @Test
    public void theSpecialisationsScreenListsTheDataFilesSpecialisationsNarrowsThemBySearchAndHandsOnToTheDoctorList() throws Exception {
        SpecializationsActivity specializations = doctorsTab();
        RecyclerView list = specializations.findViewById(R.id.recyclerView);
        // The data file's 8 specialisations must all be listed first.
        waitForCount(list, 8);
        // In this flavour the screen starts DoctorListActivity itself and finishes. The intent is
        // only taken and not launched, so the specialisations screen stays in reach for the checks
        // below.
        started(intent -> intent.getComponent().getClassName().equals(DoctorListActivity.class.getName()));
        assertTrue(specializations.isFinishing());

        type(specializations.findViewById(R.id.searchView), "эн");
        // Waiting for calls to settle makes sure the two-letter query has been handled before the
        // list is still found at 8 rows. Only the four-letter query narrows it to 1.
        Screens.waitForCalls();
        assertEquals(8, list.getAdapter().getItemCount());
        type(specializations.findViewById(R.id.searchView), "эндо");
        waitForCount(list, 1);
        assertEquals("Эндокринолог", text(row(list, 0), R.id.textViewSpecializationTitle));

        row(list, 0).performClick();
        DoctorListActivity endocrinologists = Screens.open(DoctorListActivity.class);
        // Tapping the only row opens the doctor list of that one specialisation, which holds 4
        // doctors.
        waitForCount(endocrinologists.findViewById(R.id.recyclerView), 4);
        assertEquals("Эндокринолог", text(endocrinologists.getWindow().getDecorView(), R.id.textViewSpecializationTitle));

        menu(specializations.findViewById(R.id.toolbar), R.id.action_favorite);
        DoctorListActivity favourites = Screens.open(DoctorListActivity.class);
        // The patient has marked no doctor yet, so the favourites list opened from the menu shows
        // its empty view under the favourites title.
        Screens.waitFor(() -> favourites.findViewById(R.id.viewEmpty).isShown());
        assertEquals(favourites.getString(R.string.doctor_list_favorite_title), favourites.<Toolbar>findViewById(R.id.toolbar).getTitle());
    }

    @Test
    public void theFullListComesInPagesOfTwentyAndTheFilterScreensPriceRangeAndSortChangeWhatItShows() throws Exception {
        doctorsTab();
        DoctorListActivity list = Screens.open(DoctorListActivity.class);
        RecyclerView doctors = list.findViewById(R.id.recyclerView);
        // The first page holds 20 of the 22 doctors. Bringing row 19, the last loaded one, into
        // view loads the remaining 2.
        waitForCount(doctors, 20);
        row(doctors, 19);
        waitForCount(doctors, 22);

        list.findViewById(R.id.floatingActionButton).performClick();
        DoctorListFilterActivity filter = Screens.open(DoctorListFilterActivity.class);
        EditText from = filter.findViewById(R.id.editTextPriceFrom);
        // The hint shows 800. The From value of 100 typed below is raised to 800 when the filter
        // is applied, as the next assertion checks.
        assertEquals("800", from.getHint().toString());
        filter.findViewById(R.id.checkBoxSortByPrice).performClick();
        from.setText("100");
        filter.<EditText>findViewById(R.id.editTextPriceTo).setText("1500");
        filter.findViewById(R.id.viewApply).performClick();
        assertEquals("800", from.getText().toString());
        // Robolectric does not deliver the filter's result by itself, so it is handed to the list
        // here, with the filter's intent standing as the request.
        shadowOf(list).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        waitForCount(doctors, 9);
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < 9; i++) prices.add(text(row(doctors, i), R.id.textViewPrice));
        // Of the 22 doctors, 9 cost from 800 to 1500 inclusive, and sorting by price puts them in
        // ascending order.
        assertEquals(Arrays.asList("800 ₽", "900 ₽", "950 ₽", "1000 ₽", "1100 ₽", "1200 ₽", "1300 ₽", "1400 ₽", "1500 ₽"), prices);

        list.findViewById(R.id.floatingActionButton).performClick();
        DoctorListFilterActivity again = Screens.open(DoctorListFilterActivity.class);
        // A reopened filter screen shows the values last applied, including the raised From of 800
        // and the sort.
        assertEquals("800", again.<EditText>findViewById(R.id.editTextPriceFrom).getText().toString());
        assertEquals("1500", again.<EditText>findViewById(R.id.editTextPriceTo).getText().toString());
        assertTrue(again.<CheckBox>findViewById(R.id.checkBoxSortByPrice).isChecked());

        type(list.findViewById(R.id.appSearchView), "Хирург");
        // A query that matches no doctor shows the empty view and hides the list.
        Screens.waitFor(() -> list.findViewById(R.id.viewEmpty).isShown() && !doctors.isShown());
    }

    @Test
    public void doctorsMarkedFavouriteOnTheirProfilesMakeTheFavouritesListAndUnmarkingOneTakesItOff() throws Exception {
        doctorsTab();
        DoctorListActivity list = Screens.open(DoctorListActivity.class);
        RecyclerView doctors = list.findViewById(R.id.recyclerView);
        waitForCount(doctors, 20);
        // The first two doctors of the full list are marked one after the other, each through its
        // own profile.
        for (int position : new int[]{0, 1}) {
            row(doctors, position).performClick();
            toggleFavourite(profile());
        }
        menu(list.findViewById(R.id.toolbar), R.id.action_favorite);
        DoctorListActivity favourites = Screens.open(DoctorListActivity.class);
        RecyclerView marked = favourites.findViewById(R.id.recyclerView);
        waitForCount(marked, 2);
        assertEquals("Кузнецов Андрей Викторович", text(row(marked, 1), R.id.textViewFullName));
        // Row 1 of the favourites is the expected doctor by full name, and its favourite mark is
        // shown.
        assertTrue(row(marked, 1).findViewById(R.id.imageViewFavorite).isShown());

        row(marked, 0).performClick();
        // Unmarking the doctor in row 0 must leave only the other one. The favourites list is then
        // opened anew from the full list's toolbar and counted again.
        toggleFavourite(profile());
        menu(list.findViewById(R.id.toolbar), R.id.action_favorite);
        RecyclerView left = Screens.open(DoctorListActivity.class).findViewById(R.id.recyclerView);
        waitForCount(left, 1);
        assertEquals("Кузнецов Андрей Викторович", text(row(left, 0), R.id.textViewFullName));
    }

    /** Taps the profile's favourite action and waits for the stand-in's answer, which enables it again. */
    private static void toggleFavourite(DoctorProfileActivity profile) throws InterruptedException {
        Toolbar toolbar = profile.findViewById(R.id.toolbar);
        menu(toolbar, R.id.action_favorite);
        Screens.waitFor(() -> toolbar.getMenu().findItem(R.id.action_favorite).isEnabled());
    }

    @Test
    public void theProfileShowsTheDoctorsDataAndScheduleSharesItsLinkAndHandsThePickedTimeToTheRequestScreen() throws Exception {
        doctorsTab();
        RecyclerView doctors = Screens.open(DoctorListActivity.class).findViewById(R.id.recyclerView);
        waitForCount(doctors, 20);
        row(doctors, 0).performClick();
        DoctorProfileActivity profile = profile();
        // shownText gathers the visible texts of the whole window. Each expected fragment must
        // occur in it, and a failure reports the fragment that is missing.
        String shown = AppStart.shownText(profile.getWindow().getDecorView());
        for (String text : new String[]{"Смирнова Ольга Петровна", "1500 ₽", "Диетолог, Нутрициолог", "Высшая категория",
                "Клиника «Здоровое питание»", "Первый МГМУ им. И. М. Сеченова, лечебное дело, 2000"}) {
            assertTrue(text, shown.contains(text));
        }

        profile.findViewById(R.id.cardViewShare).performClick();
        // Sharing goes through a chooser, and the link sits in the EXTRA_TEXT of the intent the
        // chooser wraps.
        Intent chooser = started(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        assertEquals("https://www.medapp.example/doctors/101",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView days = profile.findViewById(R.id.recyclerViewScheduleDays);
        // The profile's schedule offers 15 days.
        assertEquals(15, days.getAdapter().getItemCount());
        RecyclerView times = firstDayWithTimes(() -> profile.getWindow().getDecorView());
        profile.findViewById(R.id.textViewMakeAppointment).performClick();
        // With no time picked, the appointment button starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View time = row(times, 1);
        time.performClick();
        profile.findViewById(R.id.textViewMakeAppointment).performClick();
        DoctorData request = requested();
        assertEquals(1001, request.getDoctorId());
        // The request's time, formatted as HH:mm in the default locale, must equal the text of the
        // picked row 1. This shows the app hands on the time that was picked.
        assertEquals(text(time, R.id.tvTime), new SimpleDateFormat("HH:mm", Locale.getDefault()).format(request.getSelectedDate()));
        assertFalse(request.isKtgRequest());
    }

    @Test
    public void aDoctorsScheduleInTheListLeavesOutTimesBookedByAnyPatientAndTheKtgButtonAsksForAKtgRequest() throws Exception {
        doctorsTab();
        DoctorListActivity list = Screens.open(DoctorListActivity.class);
        RecyclerView doctors = list.findViewById(R.id.recyclerView);
        waitForCount(doctors, 20);
        // In the list, the row's own appointment button opens the schedule inside the row. The row
        // is looked up again at each step because binding may replace its view.
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Screens.waitFor(() -> row(doctors, 0).findViewById(R.id.recyclerViewScheduleDays).isShown());
        RecyclerView times = firstDayWithTimes(() -> row(doctors, 0));
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        // As on the profile, the button starts nothing until a time is picked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String firstTime = text(row(times, 0), R.id.tvTime);
        row(times, 0).performClick();
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Date booked = requested().getSelectedDate();
        assertEquals(firstTime, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(booked));

        // The slot just requested is booked under another patient's account with the same 1001
        // that the request carried as doctor id.
        book(1001, booked);
        // Collapsing and reopening the schedule makes the row load it again, so the booked time is
        // now left out and the first free time differs.
        row(doctors, 0).findViewById(R.id.textViewCollapse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Screens.waitFor(() -> row(doctors, 0).findViewById(R.id.recyclerViewScheduleDays).isShown());
        RecyclerView left = firstDayWithTimes(() -> row(doctors, 0));
        assertFalse(firstTime.equals(text(row(left, 0), R.id.tvTime)));

        row(doctors, 1).findViewById(R.id.buttonKtg).performClick();
        // Row 1's KTG button asks first in a confirmation dialog, whose action view confirms it.
        dialog(list, CreateKtgRequestConfirmDialog.Companion.getTAG()).findViewById(R.id.textViewAction).performClick();
        DoctorData ktg = requested();
        assertEquals(1002, ktg.getDoctorId());
        assertTrue(ktg.isKtgRequest());
        // A KTG request carries doctor 1002 and the KTG flag, but no date.
        assertNull(ktg.getSelectedDate());
    }

    @Test
    public void theClinicLinkLeadsThroughTheCitiesAndACitysClinicsToTheClinicsDoctorsWhenTheLocationIsRefused() throws Exception {
        SpecializationsActivity specializations = doctorsTab();
        specializations.findViewById(R.id.textViewClinicList).performClick();
        CityListActivity cities = Screens.open(CityListActivity.class);
        // Each screen of this path first asks for the location, and the location is refused on
        // each one.
        refuseLocation(cities);
        RecyclerView cityList = cities.findViewById(R.id.recyclerView);
        waitForCount(cityList, 4);
        type(cities.findViewById(R.id.searchView), "са");
        // The two-letter query matches 2 of the 4 cities, and the clinic list of the second match
        // is empty.
        waitForCount(cityList, 2);
        row(cityList, 1).performClick();
        ClinicsActivity samara = Screens.open(ClinicsActivity.class);
        refuseLocation(samara);
        Screens.waitFor(() -> samara.findViewById(R.id.emptyView).isShown());

        // The city screen is still alive below the clinics screen, so its search is cleared on
        // that same activity to show all 4 cities again.
        type(cities.findViewById(R.id.searchView), "");
        waitForCount(cityList, 4);
        row(cityList, 0).performClick();
        ClinicsActivity moscow = Screens.open(ClinicsActivity.class);
        refuseLocation(moscow);
        RecyclerView clinicList = moscow.findViewById(R.id.clinics_rv);
        // The first city has 3 clinics, and the search narrows them to 1.
        waitForCount(clinicList, 3);
        type(moscow.findViewById(R.id.appSearchView), "здоров");
        waitForCount(clinicList, 1);
        row(clinicList, 0).performClick();

        ClinicDoctorListActivity clinic = Screens.open(ClinicDoctorListActivity.class);
        RecyclerView doctors = clinic.findViewById(R.id.recyclerView);
        // The clinic's list has 5 doctors, and a row's appointment button unfolds a schedule here
        // as in the full list.
        waitForCount(doctors, 5);
        assertEquals("Клиника «Здоровое питание»", text(clinic.getWindow().getDecorView(), R.id.textViewClinicTitle));
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Screens.waitFor(() -> row(doctors, 0).findViewById(R.id.recyclerViewScheduleDays).isShown());

        clinic.findViewById(R.id.checkBoxForChildren).performClick();
        // Ticking the for-children box narrows the 5 doctors to 2, and unticking it brings back
        // all 5.
        waitForCount(doctors, 2);
        clinic.findViewById(R.id.checkBoxForChildren).performClick();
        waitForCount(doctors, 5);
        clinic.findViewById(R.id.floatingActionButton).performClick();
        DoctorListFilterActivity filter = Screens.open(DoctorListFilterActivity.class);
        filter.findViewById(R.id.checkBoxSortByName).performClick();
        filter.findViewById(R.id.viewApply).performClick();
        // As in the full list, the filter's result with sort by name is handed back by hand. The
        // first row then becomes the doctor expected first by name.
        shadowOf(clinic).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        Screens.waitFor(() -> text(row(doctors, 0), R.id.textViewFullName).equals("Иванова Мария Сергеевна"));
    }

    @Test
    public void theTelemedCentreStartedWithItsBannerListsTheCentresDoctorsAndOpensADoctorsProfile() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Ольга", "Морозова");
        ActivityMain main = (ActivityMain) AppStart.launch();
        PromotionBannerItem banner = new PromotionBannerItem(11, 0, 11, "ЭКО", "<p>Репродуктологи онлайн</p>", "tm1", null, null);
        // The centre is started directly with createIntent on a banner built here, and not by
        // tapping a banner on the main screen.
        TelemedCenterActivity centre = Robolectric.buildActivity(TelemedCenterActivity.class,
                TelemedCenterActivity.Companion.createIntent(main, banner)).setup().get();
        RecyclerView doctors = centre.findViewById(R.id.rv);
        waitForCount(doctors, 3);
        assertEquals("Новиков Павел Олегович", text(row(doctors, 1), R.id.telemedCenterTitle));
        row(doctors, 1).performClick();
        // Tapping row 1 opens that same doctor's profile.
        assertEquals("Новиков Павел Олегович", text(profile().getWindow().getDecorView(), R.id.textViewFullName));
    }
}
