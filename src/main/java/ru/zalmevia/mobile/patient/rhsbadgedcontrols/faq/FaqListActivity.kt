/*
 * Lists the doctor or patient FAQ, chosen by an intent extra, with a search box that narrows the
 * list as the user types. onCreate binds the views, then builds the adapter and the full item list
 * from two string resource arrays, then shows that full list. Each keystroke calls filter, which
 * gives the adapter either the full list or the matching subset. Tapping a row opens
 * FaqItemActivity for that item, and the back action clears an active search before it leaves the
 * screen.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.min

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper

class FaqListActivity : AppCompatActivity() {

    private lateinit var faqAdapter: FaqAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var editTextSearch: EditText

    /**
     * The full, unfiltered list is built once in initViews; filtering never changes it, only what
     * the adapter shows.
     */
    private val faqItems = mutableListOf<FaqItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_list)
        bindViews()
        initViews()
        // resetList must run after initViews, because initViews creates faqAdapter and fills
        // faqItems.
        resetList()
    }

    override fun onBackPressed() {
        if (!editTextSearch.text.isBlank()) {
            // Setting empty text fires the TextWatcher, which calls filter and restores the full
            // list.
            editTextSearch.setText("")
            editTextSearch.clearFocus()
            PSCommonUtils.hideSoftKeyboard(editTextSearch)
        } else {
            super.onBackPressed()
        }
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        editTextSearch = findViewById(R.id.editTextSearch)
    }

    private fun initViews() {
        val context = this
        val isDoctor = intent.getBooleanExtra(EXTRA_IS_DOCTOR, false)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        editTextSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(
            VectorSupportHelper.getDrawable(context, R.drawable.ic_search_nav),
            null,
            null,
            null
        )
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filter(s)
            }
        })
        linearLayoutManager = LinearLayoutManager(context)
        faqAdapter = FaqAdapter(context) {
            val intent = FaqItemActivity.createStartIntent(this, isDoctor, it)
            startActivity(intent)
        }
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = faqAdapter

        val questions: Array<String>
        val answers: Array<String>

        if (isDoctor) {
            questions = resources.getStringArray(R.array.faq_doctor_questions)
            answers = resources.getStringArray(R.array.faq_doctor_answers)
        } else {
            questions = resources.getStringArray(R.array.faq_patient_questions)
            answers = resources.getStringArray(R.array.faq_patient_answers)
        }

        // Questions and answers are paired by index only up to the shorter array; for example, 10
        // questions and 9 answers give 9 items.
        val size = min(questions.size, answers.size)

        for (i in 0 until size) {
            // The index is stored as the id, so the detail screen can find the same entry even
            // after filtering changes row positions.
            faqItems.add(
                FaqItem(
                    i,
                    questions[i],
                    answers[i]
                )
            )
        }
    }

    private fun resetList() {
        faqAdapter.setItems(faqItems)
    }

    /**
     * Matches case-insensitively on substrings of the questions only, and answers are not
     * searched; for example, the query "visit" keeps a question containing "Visit". A blank or
     * null query shows the full list.
     */
    fun filter(query: CharSequence?) {
        if (query.isNullOrBlank()) {
            resetList()
            return
        }

        val result = mutableListOf<FaqItem>()

        faqItems.forEach {
            if (it.question.contains(query, true)) {
                result.add(it)
            }
        }

        faqAdapter.setItems(result)
    }

    companion object {

        private const val EXTRA_IS_DOCTOR = "EXTRA_IS_DOCTOR"

        @JvmStatic
        fun createStartIntent(context: Context, isDoctor: Boolean): Intent {
            return Intent(context, FaqListActivity::class.java)
                .putExtra(EXTRA_IS_DOCTOR, isDoctor)
        }
    }
}
