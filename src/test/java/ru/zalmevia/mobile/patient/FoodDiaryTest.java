/*
 * Drives the food diary screen the way a patient does, opening it from the main screen's button,
 * and compares what it shows with what the server holds. Meals are seeded and read back outside
 * the UI through request, which sends JSON with the signed-in patient's auth token. store posts a
 * meal to a date, and day reads back one date or null. On screen, row scrolls the meal list to a
 * position and returns that row's view, productSizes expands a card to read its portions, and
 * newMeal and addProduct fill in a meal through the portion dialog. Clicks post work to the main
 * looper, so most steps end with idle, or with waitLoaded when a server call is involved.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryActivity;
import ru.zalmevia.mobile.foodfessional.fooddiary.PortionDataDialog;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;

/**
 * The food diary, from the main screen's button, against the stand-in. Russian locale: the app's week runs
 * from Monday to Sunday as its Calendar sees it there.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodDiaryTest {

    /**
     * The local date in ISO yyyy-MM-dd form, fixed when the class loads; it is used both as the
     * date parameter for seeding and as the date that day reads.
     */
    private static final String TODAY = LocalDate.now().toString();
    /**
     * The main screen, launched again before each test. openDiary clicks its button on every call,
     * so a test can finish the diary and open it once more.
     */
    private ActivityMain main;

    /**
     * Runs before each test: stores a signed-in patient, launches the app's first activity, which
     * must be ActivityMain for the cast, and waits for the calls that its start makes.
     */
    @Before
    public void signIn() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Ольга", "Смирнова");
        main = (ActivityMain) AppStart.launch();
        Screens.waitForCalls();
    }

    @Test
    public void theDiaryShowsTheDaysMealsWithTheirProductsAndTheArrowsLoadTheNextWeek() throws Exception {
        // TemporalAdjusters.next gives the Monday strictly after today, so even on a Monday this
        // date falls in the following week, which the next-week arrow must reach.
        String nextMonday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).toString();
        // A breakfast with hunger 1 and two products in the triples title, size and unit: 200 in
        // unit 0 and 150 in unit 1. The assertions show units 0, 1 and 2 as г, мл and шт.
        store(TODAY, meal("Завтрак", "08:30", 1, "Овсянка", 200, 0, "Молоко", 150, 1));
        store(TODAY, meal("Ужин", "19:00", 4, "Яйцо", 2, 2));
        store(nextMonday, meal("Полдник", "16:15", 0, "Яблоко", 1, 2));

        FoodDiaryActivity diary = openDiary();

        // Two meals give three rows, because the adapter adds one last row for the day's comment;
        // an empty day still has one row.
        assertEquals(3, rows(diary).getAdapter().getItemCount());
        assertEquals("Завтрак", text(row(diary, 0), R.id.titleTxt));
        assertEquals("08:30", text(row(diary, 0), R.id.foodTime));
        assertEquals("Овсянка, Молоко", text(row(diary, 0), R.id.foodGoods));
        assertEquals("Яйцо", text(row(diary, 1), R.id.foodGoods));
        // Clicking the preview expands the card so its portion list and hunger scale are laid out,
        // and idle runs the posted layout.
        row(diary, 0).findViewById(R.id.diaryItemPreview).performClick();
        idle();
        RecyclerView portions = row(diary, 0).findViewById(R.id.foodPortionsRv);
        assertEquals("Овсянка", text(portions.getChildAt(0), R.id.foodName));
        assertEquals("200 г", text(portions.getChildAt(0), R.id.foodSize));
        assertEquals("150 мл", text(portions.getChildAt(1), R.id.foodSize));
        // The breakfast was stored with hunger 1, so the hunger scale's child at index 1 must be
        // the selected one.
        assertTrue(((RecyclerView) row(diary, 0).findViewById(R.id.hungryLevelsRv)).getChildAt(1).isSelected());

        // The arrow loads a new week from the server, so the rows are counted only after
        // waitLoaded. The day shown must be the Monday that holds the seeded afternoon snack.
        diary.findViewById(R.id.arrowNextWeek).performClick();
        waitLoaded(diary);
        assertEquals(2, rows(diary).getAdapter().getItemCount());
        assertEquals("Полдник", text(row(diary, 0), R.id.titleTxt));
        assertEquals("1 шт", productSizes(diary, 0));
        RecyclerView week = diary.findViewById(R.id.weekdaysRv);
        // Weekday position 1 is a day with nothing seeded, so only the comment row is left and the
        // empty view is shown.
        week.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(1, rows(diary).getAdapter().getItemCount());
        assertTrue(diary.findViewById(R.id.empty).isShown());
    }

    @Test
    public void aMealWithTwoProductsIsSavedAndShownWhenTheDiaryIsOpenedAgain() throws Exception {
        FoodDiaryActivity diary = openDiary();
        // The hunger chosen is the scale's child at index 3, which the stored meal must hold as
        // hunger 3 further down.
        View card = newMeal(diary, "Обед");
        ((RecyclerView) card.findViewById(R.id.hungryLevelsRv)).getChildAt(3).performClick();
        // Two portions, 300 in millilitres and 2 in pieces, which must read back as "300 мл, 2
        // шт".
        addProduct(diary, card, "Суп", "300", R.id.milliliterUnit);
        addProduct(diary, card, "Хлеб", "2", R.id.countUnit);
        card.findViewById(R.id.saveData).performClick();
        waitLoaded(diary);
        // Finishing the diary and opening a new one makes the second screen read the meal from the
        // server instead of keeping the card in memory.
        diary.finish();

        FoodDiaryActivity again = openDiary();
        assertEquals("Обед", text(row(again, 0), R.id.titleTxt));
        assertEquals("Суп, Хлеб", text(row(again, 0), R.id.foodGoods));
        assertEquals("300 мл, 2 шт", productSizes(again, 0));
        // The server's copy is read directly, so the hunger is checked as saved and not only as
        // drawn.
        JSONObject stored = day(TODAY).getJSONArray("items").getJSONObject(0);
        assertEquals(3, stored.getInt("hunger"));
    }

    @Test
    public void aMealWithoutANameOrWithoutProductsAndAnIncompletePortionAreRefused() throws Exception {
        FoodDiaryActivity diary = openDiary();
        // With an empty name and no products, the save press must give the check_fields toast and
        // mark both the name field and the add-product caption as selected.
        View card = newMeal(diary, "");
        card.findViewById(R.id.saveData).performClick();
        assertEquals(diary.getString(R.string.check_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(card.findViewById(R.id.mealName).isSelected());
        assertTrue(card.findViewById(R.id.addProductTxt).isSelected());

        ((EditText) card.findViewById(R.id.mealName)).setText("Перекус");
        // The toast is reset so the next assertion sees a toast raised by the second press, not
        // the one left from the first.
        ShadowToast.reset();
        card.findViewById(R.id.saveData).performClick();
        assertEquals(diary.getString(R.string.check_fields), ShadowToast.getTextOfLatestToast());

        card.findViewById(R.id.addProduct).performClick();
        idle();
        PortionDataDialog dialog = (PortionDataDialog) diary.getSupportFragmentManager().findFragmentByTag(PortionDataDialog.getTAG());
        View form = dialog.requireView();
        // Each press of the dialog's action checks one more input in turn: product name, then
        // serving size, then the unit. The unit has no text field, so it is reported by toast.
        form.findViewById(R.id.textViewAction).performClick();
        assertEquals(diary.getString(R.string.field_is_not_filled), ((EditText) form.findViewById(R.id.productName)).getError());
        ((EditText) form.findViewById(R.id.productName)).setText("Орехи");
        form.findViewById(R.id.textViewAction).performClick();
        assertEquals(diary.getString(R.string.field_is_not_filled), ((EditText) form.findViewById(R.id.servingSize)).getError());
        ((EditText) form.findViewById(R.id.servingSize)).setText("30");
        form.findViewById(R.id.textViewAction).performClick();
        assertEquals(diary.getString(R.string.choose_unit_type), ShadowToast.getTextOfLatestToast());
        // After the refusal the dialog is still added and no portion has reached the card.
        assertTrue(dialog.isAdded());
        idle();
        assertEquals(0, ((RecyclerView) card.findViewById(R.id.foodPortionsRv)).getAdapter().getItemCount());
        // Nothing was saved for today, so day finds no day and returns null.
        assertNull(day(TODAY));
    }

    @Test
    public void anEditedMealAndPortionAreSavedAndShown() throws Exception {
        store(TODAY, meal("Завтрак", "08:30", 1, "Овсянка", 200, 0, "Кофе", 1, 2));
        // The server id of the seeded meal. It is compared at the end to show that the edit
        // updated this item rather than adding a new one.
        long id = day(TODAY).getJSONArray("items").getJSONObject(0).getLong("id");
        FoodDiaryActivity diary = openDiary();
        View card = row(diary, 0);
        card.findViewById(R.id.diaryItemPreview).performClick();
        idle();
        // The second portion is selected by a click before its edit button opens the dialog, which
        // must be filled in with that portion's name.
        View portion = ((RecyclerView) card.findViewById(R.id.foodPortionsRv)).getChildAt(1);
        portion.performClick();
        portion.findViewById(R.id.edit).performClick();
        idle();
        View form = ((PortionDataDialog) diary.getSupportFragmentManager().findFragmentByTag(PortionDataDialog.getTAG())).requireView();
        assertEquals("Кофе", ((EditText) form.findViewById(R.id.productName)).getText().toString());
        ((EditText) form.findViewById(R.id.productName)).setText("Чай");
        ((EditText) form.findViewById(R.id.servingSize)).setText("250");
        form.findViewById(R.id.milliliterUnit).performClick();
        form.findViewById(R.id.textViewAction).performClick();
        idle();
        ((EditText) card.findViewById(R.id.mealName)).setText("Поздний завтрак");
        card.findViewById(R.id.saveData).performClick();
        waitLoaded(diary);
        diary.finish();

        FoodDiaryActivity again = openDiary();
        // Still one meal plus the comment row, so the edit replaced the meal instead of adding
        // one.
        assertEquals(2, rows(again).getAdapter().getItemCount());
        assertEquals("Поздний завтрак", text(row(again, 0), R.id.titleTxt));
        assertEquals("Овсянка, Чай", text(row(again, 0), R.id.foodGoods));
        assertEquals("200 г, 250 мл", productSizes(again, 0));
        assertEquals(id, day(TODAY).getJSONArray("items").getJSONObject(0).getLong("id"));
    }

    @Test
    public void aMealSwipedAwayLeavesTheDayAndTheStore() throws Exception {
        store(TODAY, meal("Завтрак", "08:30", 1, "Овсянка", 200, 0));
        store(TODAY, meal("Обед", "13:00", 2, "Суп", 300, 1, "Хлеб", 1, 2));
        FoodDiaryActivity diary = openDiary();

        // Two meals give three rows. The swipe removes the first row, so the count must drop to
        // two, and waitLoaded then waits for the server call.
        swipeLeft(rows(diary), row(diary, 0));
        Screens.waitFor(() -> rows(diary).getAdapter().getItemCount() == 2);
        waitLoaded(diary);

        assertEquals(2, rows(diary).getAdapter().getItemCount());
        assertEquals("Обед", text(row(diary, 0), R.id.titleTxt));
        // The server now holds only the lunch, so the removal reached the store and not only the
        // list.
        JSONArray stored = day(TODAY).getJSONArray("items");
        assertEquals(1, stored.length());
        assertEquals("Обед", stored.getJSONObject(0).getString("title"));
        diary.finish();
        assertEquals("Обед", text(row(openDiary(), 0), R.id.titleTxt));
    }

    @Test
    public void theDaysCommentIsSavedAndShownWhenTheDayIsOpenedAgain() throws Exception {
        store(TODAY, meal("Завтрак", "08:30", 1, "Овсянка", 200, 0));
        FoodDiaryActivity diary = openDiary();
        // With one meal, position 1 is the comment row.
        EditText comment = row(diary, 1).findViewById(R.id.comment);
        comment.setText("Весь день хотелось сладкого");
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the field's getRight() minus 2 and y 10 is the tap that saves the
        // comment; the comment_updated toast must follow.
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, comment.getRight() - 2, 10, 0));
        waitLoaded(diary);
        assertEquals(diary.getString(R.string.comment_updated), ShadowToast.getTextOfLatestToast());
        diary.finish();

        FoodDiaryActivity again = openDiary();
        assertEquals("Весь день хотелось сладкого", text(row(again, 1), R.id.comment));
    }

    @Test
    public void aMealThatTheServerNoLongerHoldsIsNotSavedAndTheErrorIsShown() throws Exception {
        store(TODAY, meal("Завтрак", "08:30", 1, "Овсянка", 200, 0));
        long id = day(TODAY).getJSONArray("items").getJSONObject(0).getLong("id");
        FoodDiaryActivity diary = openDiary();
        // The meal is deleted on the server after the diary has loaded it, so the screen still
        // shows an item the server no longer has.
        request("DELETE", "food-diary/item/" + id, null);

        row(diary, 0).findViewById(R.id.diaryItemPreview).performClick();
        idle();
        // Saving that item must fail with the smth_went_wrong toast, and the save must not
        // recreate it: day still finds nothing.
        row(diary, 0).findViewById(R.id.saveData).performClick();
        waitLoaded(diary);

        assertEquals(diary.getString(R.string.smth_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(day(TODAY));
    }

    @Test
    public void aProductFormOpenWhenTheDiaryIsRecreatedClosesInsteadOfStayingDead() throws Exception {
        main.findViewById(R.id.goToFoodCalendarBtn).performClick();
        // openController keeps the ActivityController, which recreate needs; the portion dialog is
        // opened before the diary is recreated.
        ActivityController<FoodDiaryActivity> controller = Screens.openController(FoodDiaryActivity.class);
        waitLoaded(controller.get());
        newMeal(controller.get(), "Обед").findViewById(R.id.addProduct).performClick();
        idle();

        FoodDiaryActivity diary = controller.recreate().get();
        waitLoaded(diary);
        // After recreation the fragment manager holds no portion dialog under its tag.
        assertNull(diary.getSupportFragmentManager().findFragmentByTag(PortionDataDialog.getTAG()));
    }

    /**
     * Clicks the main screen's button, takes the newly started diary and returns only once loading
     * has ended.
     */
    private FoodDiaryActivity openDiary() throws Exception {
        main.findViewById(R.id.goToFoodCalendarBtn).performClick();
        FoodDiaryActivity diary = Screens.open(FoodDiaryActivity.class);
        waitLoaded(diary);
        return diary;
    }

    /**
     * Loading counts as done when the progress view is GONE; the extra idle then lets the list
     * bind its rows.
     */
    private static void waitLoaded(FoodDiaryActivity diary) throws InterruptedException {
        Screens.waitFor(() -> diary.findViewById(R.id.progress).getVisibility() == View.GONE);
        idle();
    }

    /**
     * Advances the paused main looper by 300 ms and runs everything posted in that time, such as
     * click handlers and delayed work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static RecyclerView rows(FoodDiaryActivity diary) {
        return diary.findViewById(R.id.foodRv);
    }

    /** The row at the position, scrolled into view. */
    private static View row(FoodDiaryActivity diary, int position) {
        // Scrolling comes first because findViewHolderForAdapterPosition returns null for a
        // position that has no laid-out view.
        rows(diary).scrollToPosition(position);
        idle();
        return rows(diary).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The serving sizes shown in the meal's opened card, joined by ", ". */
    private static String productSizes(FoodDiaryActivity diary, int position) {
        row(diary, position).findViewById(R.id.diaryItemPreview).performClick();
        idle();
        RecyclerView portions = row(diary, position).findViewById(R.id.foodPortionsRv);
        StringBuilder sizes = new StringBuilder();
        // Each portion row adds its size, with ", " before every size but the first; 300 мл and 2
        // шт give "300 мл, 2 шт". Only attached children are read.
        for (int i = 0; i < portions.getChildCount(); i++) {
            sizes.append(i > 0 ? ", " : "").append(text(portions.getChildAt(i), R.id.foodSize));
        }
        return sizes.toString();
    }

    /** Presses the add button and types the name into the new meal's card. */
    private static View newMeal(FoodDiaryActivity diary, String name) {
        diary.findViewById(R.id.floatingActionButton).performClick();
        idle();
        // The new card is the second to last row, because the comment row stays last: on an empty
        // day the count becomes 2 and the card is at position 0.
        View card = row(diary, rows(diary).getAdapter().getItemCount() - 2);
        ((EditText) card.findViewById(R.id.mealName)).setText(name);
        return card;
    }

    /**
     * Opens the portion dialog from the card, finds it by its tag in the activity's fragment
     * manager, fills in name and size, clicks the unit view by its id and confirms.
     */
    private static void addProduct(FoodDiaryActivity diary, View card, String name, String size, int unit) {
        card.findViewById(R.id.addProduct).performClick();
        idle();
        View form = ((PortionDataDialog) diary.getSupportFragmentManager().findFragmentByTag(PortionDataDialog.getTAG())).requireView();
        ((EditText) form.findViewById(R.id.productName)).setText(name);
        ((EditText) form.findViewById(R.id.servingSize)).setText(size);
        form.findViewById(unit).performClick();
        form.findViewById(R.id.textViewAction).performClick();
        idle();
    }

    /** Drags the row to the left across most of its width, as a finger does. */
    private static void swipeLeft(RecyclerView list, View row) {
        long start = SystemClock.uptimeMillis();
        // The drag starts at 80% of the row's width and at its vertical centre.
        float x = row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each 7% of the width further left, end at 0.8w − 10 × 0.07w =
        // 0.1w. The up event at 110 ms lands on that same point.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.07f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x - row.getWidth() * 0.7f, y, 0));
        idle();
    }

    /** A meal in FoodItem's keys; each product is given as title, serving size and unit. */
    private static JSONObject meal(String title, String time, int hunger, Object... products) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < products.length; i += 3) {
            list.put(new JSONObject().put("title", products[i]).put("servingSize", products[i + 1]).put("unit", products[i + 2]));
        }
        return new JSONObject().put("title", title).put("time", time).put("hunger", hunger).put("products", list);
    }

    private static void store(String date, JSONObject meal) throws Exception {
        // The meal carries no id, and in the first test two posts for one date gave two separate
        // meals.
        request("POST", "food-diary/item/add-or-update?date=" + date, meal);
    }

    /** The signed-in patient's day as the stand-in holds it, or null when it has none. */
    private static JSONObject day(String date) throws Exception {
        // The patient id in the route comes from the stored profile of the signed-in patient.
        long patient = new PSProfile(RuntimeEnvironment.getApplication()).mId;
        // Start and end are the same date, so at most that one day comes back; an empty days array
        // gives null.
        JSONArray days = new JSONObject(request("GET", "food-diary/" + patient + "?StartDate=" + date + "&EndDate=" + date, null))
                .getJSONArray("days");
        return days.length() == 0 ? null : days.getJSONObject(0);
    }

    /**
     * Sends through DoctorSide.http with the stored auth token, so every call acts as the
     * signed-in patient; a null body is passed on as null, not as text.
     */
    private static String request(String method, String route, JSONObject body) throws Exception {
        return DoctorSide.http(method, "https://core.clinic.example/api/" + route,
                PSPreferences.getAuthToken(RuntimeEnvironment.getApplication()), body == null ? null : body.toString());
    }
}
