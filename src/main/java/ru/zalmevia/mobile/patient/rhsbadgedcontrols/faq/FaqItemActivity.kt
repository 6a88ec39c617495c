/*
 * Shows one FAQ question and its answer on a separate screen. The caller builds the launch intent
 * with createStartIntent, passing the doctor or patient flag and the item's id. onCreate then
 * inflates the layout, looks up the views and fills them from the matching pair of string arrays.
 * The id is used as the index into both arrays.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import ru.zalmevia.mobile.patient.R

class FaqItemActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var textViewQuestion: TextView
    private lateinit var textViewAnswer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_item)
        bindViews()
        initViews()
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        textViewQuestion = findViewById(R.id.textViewQuestion)
        textViewAnswer = findViewById(R.id.textViewAnswer)
    }

    private fun initViews() {
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Both extras are read with defaults, so an intent without them selects the patient arrays
        // at index 0.
        val isDoctor = intent.getBooleanExtra(EXTRA_IS_DOCTOR, false)
        val id = intent.getIntExtra(EXTRA_ID, 0)

        val question: String
        val answer: String

        // The same flag chose the arrays when the list was built, so the id points to the same
        // entry here; for example, id 2 with isDoctor true reads the third doctor question and
        // answer.
        if (isDoctor) {
            question = resources.getStringArray(R.array.faq_doctor_questions)[id]
            answer = resources.getStringArray(R.array.faq_doctor_answers)[id]
        } else {
            question = resources.getStringArray(R.array.faq_patient_questions)[id]
            answer = resources.getStringArray(R.array.faq_patient_answers)[id]
        }

        textViewQuestion.text = question
        // The answer is parsed as HTML, so markup in the resource is rendered, while the question
        // is shown as plain text.
        textViewAnswer.text = HtmlCompat.fromHtml(answer, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    companion object {

        private const val EXTRA_IS_DOCTOR = "EXTRA_IS_DOCTOR"
        private const val EXTRA_ID = "EXTRA_ID"

        @JvmStatic
        fun createStartIntent(context: Context, isDoctor: Boolean, faqItem: FaqItem): Intent {
            return Intent(context, FaqItemActivity::class.java)
                .putExtra(EXTRA_IS_DOCTOR, isDoctor)
                .putExtra(EXTRA_ID, faqItem.id)
        }
    }
}
