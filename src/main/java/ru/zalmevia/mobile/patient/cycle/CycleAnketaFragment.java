/*
 * Shows the cycle questionnaire and lets the user answer it. The list flows from the
 * activity-scoped view model's LiveData into the adapter. Radio answers are saved at once, while
 * value rows open a picker dialog built for the question's data type and save on OK. Saving goes
 * through the view model; once it emits a response, the answer is written to the local model and
 * the list is redrawn, which also refreshes which child questions are shown.
 */
package ru.zalmevia.mobile.patient.cycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa.CycleAnketaQuestionModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;

public class CycleAnketaFragment extends Fragment {
  private static final String TAG = "CycleAnketaFragment";


  private CycleAnketaViewModel mViewModel;
  private CycleAnketaAdapter mAdapter;
  private RecyclerView mRv;
  private NavController mNavController;

  /**
   * Kept as fields because the week and day picker callbacks each update one part and recompute
   * the total from both. Each dialog starts them from the saved answer, or from "0" when there is none.
   */
  private String mGestationalWeek = "0", mGestationalDay = "0";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_cycle_anketa, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mRv = view.findViewById(R.id.anketa_rv);

    // The controller is looked up from the activity's navigation host, not from this fragment's
    // view.
    mNavController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

    // Scoped to the activity, so fragments of that activity share the same view model and data,
    // and it survives this fragment's view being recreated.
    mViewModel = ViewModelProviders.of(getActivity()).get(CycleAnketaViewModel.class);

    // Registers the view model as an observer of this fragment's lifecycle, so it receives the
    // fragment's lifecycle events.
    getLifecycle().addObserver(mViewModel);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

    mAdapter = new CycleAnketaAdapter();
    mRv.setLayoutManager(layoutManager);
    mRv.setAdapter(mAdapter);

    // Observed with the view's lifecycle owner, so updates stop once the view is destroyed.
    mViewModel.getCycleAnketa().observe(getViewLifecycleOwner(), data -> {
      mAdapter.setData(data);
    });


    mAdapter.setOnQuestionSelectedClickListener(new CycleAnketaAdapter.OnQuestionSelectedClickListener() {
      @Override
      public void onDateSelectClick(CycleAnketaQuestionModel anketaItem) {

        // The cancel handler is empty, so cancelling saves nothing.
        PSPickerDialog.Builder builder = new PSPickerDialog.Builder(getContext())
                .withTitle(anketaItem.getText())
                .withIcon(R.drawable.ic_cycle_anketa_dialog)
                .withCancelButton(view -> {
                });

        if (anketaItem.getDataType() == CycleAnketaAdapter.DATA_TYPE_DATE) {
          Date parsedDate;
          // Defaults to now. A saved answer overrides it, and a parse failure is only logged,
          // which leaves now in place.
          Calendar getDate = Calendar.getInstance();

          //Если ответ был задан, то выбираем дату из ответа
          if (anketaItem.getAnswer() != null) {
            try {
              parsedDate = ISO8601Utils.parse(anketaItem.getAnswer(), new ParsePosition(0));
              getDate.setTime(parsedDate);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }

          builder
                  //Инициализируем пикер с выбранной датой
                  .addPicker(getDate, true, null, Calendar.getInstance().getTimeInMillis(), (view, year, month, dayOfMonth) -> {
                    getDate.set(Calendar.YEAR, year);
                    getDate.set(Calendar.MONTH, month);
                    getDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                  })
                  .withOkButton(view -> {
                    // Saved as an ISO 8601 string, the form the adapter parses when it displays
                    // the answer.
                    String date = ISO8601Utils.format(getDate.getTime());
                    answerQuestion(anketaItem, date);
                  });
        } else if (anketaItem.getDataType() == CycleAnketaAdapter.DATA_TYPE_NUMBER) {
          List<String> values = new ArrayList<>();
          // Offers every integer from min to max inclusive; for example, min 21 and max 35 give 15
          // values.
          for (int i = anketaItem.getMinValue(); i <= anketaItem.getMaxValue(); i++) {
            values.add(String.valueOf(i));
          }
          int selectedPosition = 0;
          if (anketaItem.getAnswer() != null) {
            // An answer outside the offered values falls back to index 0, the minimum.
            int position = values.indexOf(anketaItem.getAnswer());
            if (position != -1) {
              selectedPosition = position;
            }
          }

          // Holds the shown value, so OK saves it even if the picker is never moved. The
          // callback's second index is taken as the new selection.
          AtomicReference<String> resultItem = new AtomicReference<>(values.get(selectedPosition));

          builder.addPicker(values.toArray(new String[]{}), true, selectedPosition, (view, index1, index2) -> resultItem.set(values.get(index2)))
                  .withOkButton(view -> answerQuestion(anketaItem, resultItem.get()));
        } else if (anketaItem.getDataType() == CycleAnketaAdapter.DATA_TYPE_WEEK_DAYS) {
          List<String> weeks = new ArrayList<>();
          List<String> days = new ArrayList<>();
          List<String> weeksInStr = new ArrayList<>();
          List<String> daysInStr = new ArrayList<>();
          int selectedIndexWeek = 0, selectedIndexDays = 0;

          // The day picker always offers 0 to 6.
          for (int i = 0; i < 7; i++) {
            days.add(String.valueOf(i));
            daysInStr.add(getString(R.string.days, i));
          }
          // Week 0 is always first, and the loop then adds each new whole-week value in min..max.
          // Example: min 10 and max 20 add 1 and 2, giving 0, 1, 2. The range only rises and
          // previousWeek starts at 0, so no week is added twice.
          weeks.add(String.valueOf(0));
          weeksInStr.add(getString(R.string.weeks, 0));
          int previousWeek = 0;
          for (int i = anketaItem.getMinValue(); i <= anketaItem.getMaxValue(); i++) {
            int currentWeek = i / 7;
            if (currentWeek != previousWeek) {
              previousWeek = currentWeek;
              weeks.add(String.valueOf(previousWeek));
              weeksInStr.add(getString(R.string.weeks, previousWeek));
            }
          }
          if (anketaItem.getAnswer() != null) {
            // An answer of 17 splits into week "2" and day "3". If a part is not in its list, the
            // picker shows index 0, but the fields keep the parsed parts, so pressing OK without
            // moving either picker saves the original total.
            int value = Integer.valueOf(anketaItem.getAnswer());
            int currentWeek = value / 7;
            mGestationalWeek = String.valueOf(currentWeek);
            mGestationalDay = String.valueOf(value - (currentWeek * 7));

            int position = weeks.indexOf(mGestationalWeek);
            selectedIndexWeek = position == -1 ? 0 : position;
            position = days.indexOf(mGestationalDay);
            selectedIndexDays = position == -1 ? 0 : position;
          } else {
            mGestationalWeek = "0";
            mGestationalDay = "0";
          }
          // The total in days as text, weeks times 7 plus days: 2 and 3 give "17".
          AtomicReference<String> resultItem = new AtomicReference<>(String.valueOf(Integer.valueOf(mGestationalWeek) * 7 + Integer.valueOf(mGestationalDay)));

          // Each picker updates only its own part and recomputes the total from both fields, so
          // moving them in either order gives the same result.
          builder.addPicker(weeksInStr.toArray(new String[]{}), true, selectedIndexWeek, (view, index1, index2) -> {
                    mGestationalWeek = weeks.get(index2);
                    resultItem.set(String.valueOf(Integer.valueOf(mGestationalWeek) * 7 + Integer.valueOf(mGestationalDay)));
                  }
          )
                  .addPicker(daysInStr.toArray(new String[]{}), true, selectedIndexDays, (view, index1, index2) -> {
                    mGestationalDay = days.get(index2);
                    resultItem.set(String.valueOf(Integer.valueOf(mGestationalWeek) * 7 + Integer.valueOf(mGestationalDay)));
                  }).withOkButton(view -> answerQuestion(anketaItem, resultItem.get()));
        }

        // Runs for every data type. A type with no branch above gets a dialog with only the title,
        // icon and cancel button.
        builder.build().show();
      }

      @Override
      public void onRadioButtonChecked(CycleAnketaQuestionModel anketaItem, String answer) {
        answerQuestion(anketaItem, answer);
      }
    });
  }

  private void answerQuestion(CycleAnketaQuestionModel anketaItem, String answer) {
    // The fragment itself is the lifecycle owner. Each emission of the returned LiveData writes
    // the answer into the model and redraws the whole list, which rebuilds the nested child lists
    // from the new answer.
    mViewModel.answerQuestion(anketaItem.getId(), answer).observe(CycleAnketaFragment.this, response -> {
      anketaItem.setAnswer(answer);
      mAdapter.notifyDataSetChanged();
    });
  }
}
