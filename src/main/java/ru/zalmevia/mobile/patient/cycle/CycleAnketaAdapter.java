/*
 * Builds the questionnaire list as a RecyclerView adapter that nests further adapters: each row
 * shows a question and holds its own inner list of child questions. getItemViewType picks a yes/no
 * layout or a value layout, in card or plain form depending on whether the question depends on a
 * parent answer, and onCreateViewHolder maps that choice to one of two holder classes. Binding a
 * row creates a fresh inner adapter, filters the question's children by its current answer and
 * passes the same listener down, so clicks at any depth reach the one listener set by the owner.
 * Holders read mData of the adapter that created them, so each level looks up positions in its own
 * list.
 */
package ru.zalmevia.mobile.patient.cycle;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa.CycleAnketaQuestionModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class CycleAnketaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = "CycleAnketaAdapter";

  /**
   * View type codes. The card variants hold questions with no parent condition, and the plain ones
   * hold questions shown under a parent.
   */
  private static final int CHILD_DATE_CARD_ITEM_TYPE = 4;
  private static final int CHILD_DATE_ITEM_TYPE = 3;
  private static final int CHILD_QUESTION_CARD_ITEM_TYPE = 2;
  private static final int CHILD_QUESTION_ITEM_TYPE = 1;

  /**
   * Data type codes as returned by getDataType; the fragment compares against these same codes
   * when choosing a picker.
   */
  public static final int DATA_TYPE_BOOLEAN = 1;
  public static final int DATA_TYPE_STRING = 2;
  public static final int DATA_TYPE_NUMBER = 3;
  public static final int DATA_TYPE_DATE = 4;
  public static final int DATA_TYPE_WEEK_DAYS = 5;

  /**
   * setData assigns the caller's list directly, so that list is the one read for positions and
   * counts.
   */
  private List<CycleAnketaQuestionModel> mData = new ArrayList<>();

  /**
   * Called back for radio changes and value-row clicks; while it is null, those events are
   * ignored.
   */
  private OnQuestionSelectedClickListener mOnQuestionSelectedClickListener;

  /**
   * Questions with no parent condition use the card layouts, and dependent questions use the plain
   * ones. Unknown types return -1, which makes onCreateViewHolder throw.
   */
  @Override
  public int getItemViewType(int position) {
    CycleAnketaQuestionModel model = mData.get(position);
    if (model.getDataType() == DATA_TYPE_BOOLEAN) {
      if (model.getIfParentAnswerIs() == null) {
        return CHILD_QUESTION_CARD_ITEM_TYPE;
      } else {
        return CHILD_QUESTION_ITEM_TYPE;
      }
    } else if (model.getDataType() == DATA_TYPE_DATE ||
            model.getDataType() == DATA_TYPE_STRING ||
            model.getDataType() == DATA_TYPE_NUMBER ||
            model.getDataType() == DATA_TYPE_WEEK_DAYS
    ) {
      if (model.getIfParentAnswerIs() == null) {
        return CHILD_DATE_CARD_ITEM_TYPE;
      } else {
        return CHILD_DATE_ITEM_TYPE;
      }
    } else {
      return -1;
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case CHILD_QUESTION_ITEM_TYPE: {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anketa_child_type_question_item, parent, false);
        return new ChildQuestionItemViewHolder(v);
      }
      case CHILD_QUESTION_CARD_ITEM_TYPE: {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anketa_child_type_question_card_item, parent, false);
        return new ChildQuestionItemViewHolder(v);
      }
      case CHILD_DATE_ITEM_TYPE: {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anketa_child_type_date_item, parent, false);
        return new ChildDateItemViewHolder(v);
      }
      case CHILD_DATE_CARD_ITEM_TYPE: {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.anketa_child_type_date_card_item, parent, false);
        return new ChildDateItemViewHolder(v);
      }
    }
    // Reached for the -1 type from getItemViewType, or for any code not handled above.
    throw new IllegalArgumentException("Unknown viewType");
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // Both holder classes extend ParentViewHolder, so every holder created here gets bound; the
    // position is read back from the holder.
    if (holder instanceof ParentViewHolder) {
      ((ParentViewHolder) holder).bind(mData.get(holder.getAdapterPosition()));
    }
  }

  public void setData(List<CycleAnketaQuestionModel> data) {
    // Replaces the whole list and redraws every row, with no per-item change notifications.
    mData = data;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return mData.size();
  }

  public void setOnQuestionSelectedClickListener(OnQuestionSelectedClickListener listener) {
    mOnQuestionSelectedClickListener = listener;
  }

  /**
   * Package-private, so the listener can only be implemented from this package, as the fragment
   * does.
   */
  interface OnQuestionSelectedClickListener {
    public void onDateSelectClick(CycleAnketaQuestionModel anketaItem);

    public void onRadioButtonChecked(CycleAnketaQuestionModel anketaItem, String answer);
  }

  /**
   * Base holder for both row kinds. It owns the inner RecyclerView, so every inflated row layout
   * must contain questions_rv.
   */
  private class ParentViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView mQuestionsRv;
    private CycleAnketaAdapter mAdapter;

    ParentViewHolder(@NonNull View itemView) {
      super(itemView);
      mQuestionsRv = itemView.findViewById(R.id.questions_rv);
      mQuestionsRv.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
    }

    protected void bind(CycleAnketaQuestionModel anketaItem) {
      // Because each bind creates a new inner adapter, rebinding after an answer changes rebuilds
      // the child list from scratch rather than reusing old state.
      mAdapter = new CycleAnketaAdapter();
      mAdapter.setOnQuestionSelectedClickListener(mOnQuestionSelectedClickListener);
      mQuestionsRv.setAdapter(mAdapter);

      // An unanswered question shows no children at all, not even ones with no condition.
      if (anketaItem.getAnswer() != null) {
        updateChildQuestions(anketaItem);
      } else {
        mAdapter.setData(new ArrayList<>());
      }
    }

    /**
     * Keeps children that have no condition, plus children whose condition matches a "true" or
     * "false" answer. Example: answer "false" with children A (condition true), B (condition
     * false) and C (no condition) yields B and C; any other answer text keeps only C.
     */
    void updateChildQuestions(CycleAnketaQuestionModel anketaItem) {
      List<CycleAnketaQuestionModel> newData = new ArrayList<>();
      for (CycleAnketaQuestionModel nestedChild : anketaItem.getChildQuestions()) {
        //В вопросе из дата классса заданы условия показа заавизимого вопроса
        if (nestedChild.getIfParentAnswerIs() != null) {
          //Проверяем, что родительский вопрос имеет ответ
          if (anketaItem.getAnswer() != null) {
            // getIfParentAnswerIs is a Boolean that is unboxed below, which is only reached after
            // the null check above.
            if (anketaItem.getAnswer().equals("true")) {

              //Если условию в зависимом вопросе соответствует ответ в роодительском, то показываем зависимый вопрос
              if (nestedChild.getIfParentAnswerIs()) {
                newData.add(nestedChild);
              }
            } else if (anketaItem.getAnswer().equals("false")) {

              //Если условию в зависимом вопросе соответствует ответ в роодительском, то показываем зависимый вопрос
              if (!nestedChild.getIfParentAnswerIs()) {
                newData.add(nestedChild);
              }
            }
          }
        } else {
          //Если зависимые свойства для вопроса не заданы просто добавляем вопрос в адаптер
          newData.add(nestedChild);
        }
      }
      mAdapter.setData(newData);
    }
  }


  /**
   * Yes/no row. Through the base class, it also shows whichever child questions the current answer
   * unlocks.
   */
  private class ChildQuestionItemViewHolder extends ParentViewHolder {

    private TextView mQuestion;
    private RadioGroup mRadioGroup;
    private RadioButton mRbYes, mRbNo;

    private ChildQuestionItemViewHolder(@NonNull View itemView) {
      super(itemView);

      mQuestion = itemView.findViewById(R.id.question);
      mRadioGroup = itemView.findViewById(R.id.anketa_answers_radio_group);
      mRbYes = itemView.findViewById(R.id.yes);
      mRbNo = itemView.findViewById(R.id.no);
    }

    @Override
    protected void bind(CycleAnketaQuestionModel model) {
      // The base bind runs first, so the child list is rebuilt before this row's own views are
      // set.
      super.bind(model);
      mQuestion.setText(model.getText());

      String answer = model.getAnswer();
      mRadioGroup.setOnCheckedChangeListener(null);//Перестаем слушать изменения в радио гроуп

      // With the listener detached, restoring the saved check below is not reported as a new
      // answer. Any text other than "true" checks No, but only "true" and "false" change the
      // option colours.
      if (answer != null) {
        Log.d(TAG, "answer != null, model = " + model.getText());
        mRadioGroup.check(answer.equals("true") ? R.id.yes : R.id.no);//Обновляем вьюшки

        //Обновляем цвет текста вариантов ответа
        if (answer.equals("true")) {
          mRbYes.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.main_blue_color));
          mRbNo.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.anketa_not_selected_answer_color));
        } else if (answer.equals("false")) {
          mRbYes.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.anketa_not_selected_answer_color));
          mRbNo.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.main_blue_color));
        }

      } else {
        mRbYes.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.anketa_not_selected_answer_color));
        mRbNo.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.anketa_not_selected_answer_color));

        Log.d(TAG, "answer == null, model = " + model.getText());
        // Clearing while the listener is detached resets a recycled row without sending an answer.
        mRadioGroup.clearCheck();
      }

      //Вешаемся на радио гроуп на ревент изменения чекнутости
      mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
        // The position is looked up when the change happens, so a row that has moved still reports
        // its current model from this adapter's own list.
        CycleAnketaQuestionModel currentModel = mData.get(getAdapterPosition());
        Log.d(TAG, "OnCheckedChange, currentModel = " + currentModel.getText() + ", getAdapterPosition() = " + getAdapterPosition());

        if (mOnQuestionSelectedClickListener != null) {
          // Any checked id other than yes is sent as "false".
          mOnQuestionSelectedClickListener.onRadioButtonChecked(currentModel,R.id.yes == checkedId ? "true" : "false");
        }
      });
    }
  }

  /**
   * Row for date, string, number and weeks-plus-days answers; tapping it asks the listener to open
   * a picker.
   */
  private class ChildDateItemViewHolder extends ParentViewHolder {

    private TextView mQuestion, mAnswer;

    private ChildDateItemViewHolder(@NonNull View itemView) {
      super(itemView);

      mAnswer = itemView.findViewById(R.id.answer);
      mQuestion = itemView.findViewById(R.id.question);
    }

    @Override
    protected void bind(CycleAnketaQuestionModel model) {
      super.bind(model);
      mQuestion.setText(model.getText());

      // The text colour marks whether a value is filled; an unfilled row shows the not-filled text
      // in the unselected colour.
      if (model.getAnswer() != null) {

        mAnswer.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.main_blue_color));

        if (model.getDataType() == DATA_TYPE_DATE) {
          // The stored answer is an ISO date string, shown here as the day and month name.
          mAnswer.setText(PSDateUtils.dateIsoStringToDateString(model.getAnswer(), "dd MMMM"));
        } else if (model.getDataType() == DATA_TYPE_STRING) {
          mAnswer.setText(model.getAnswer());
        } else if (model.getDataType() == DATA_TYPE_NUMBER) {
          // Number answers must be decimal text, since they are parsed with Integer.valueOf before
          // formatting.
          mAnswer.setText(itemView.getContext().getString(R.string.days_full, Integer.valueOf(model.getAnswer())));
        } else if (model.getDataType() == DATA_TYPE_WEEK_DAYS) {
          // Splits total days into whole weeks and the remainder: 17 gives 2 weeks and 3 days, and
          // 14 gives 2 weeks and 0 days.
          int totalDays = Integer.valueOf(model.getAnswer());
          int weeks = totalDays / 7;
          int leftDays = totalDays - (weeks * 7);

          mAnswer.setText(itemView.getContext().getString(R.string.weeks_and_days,
                  itemView.getContext().getResources().getQuantityString(R.plurals.weeks_count, weeks, weeks),
                  itemView.getContext().getResources().getQuantityString(R.plurals.days_count, leftDays, leftDays))
          );
        }

      } else {
        mAnswer.setText(itemView.getContext().getString(R.string.not_filled));
        mAnswer.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.anketa_not_selected_answer_color));
      }

      // The listener receives the model captured at bind time. Each bind sets a new click
      // listener, so a recycled row never reports an older model.
      itemView.setOnClickListener(v -> {
        if (mOnQuestionSelectedClickListener != null) {
          mOnQuestionSelectedClickListener.onDateSelectClick(model);
        }
      });
    }
  }
}
