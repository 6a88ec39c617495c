/*
 * Loads a list of countries from the Countries.plist asset, shows it in a RecyclerView with an
 * action-bar search, and returns the tapped country to the caller as a Parcelable result. onCreate
 * fills mCountries and then gives that same list to CountriesAdapter. The search icon opens a
 * PSSearchUtils search bar. Its listener keeps mSearching and mSearchText in step with the bar and
 * passes typed text to the adapter's filter. Hiding the bar restores the default action bar and
 * the full list. mSearchMenuIcon is only assigned in onCreateOptionsMenu, so the search code
 * depends on the menu having been created first.
 */
package ru.zalmevia.mobile.patient.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.login.plistparser.PListArray
import ru.zalmevia.mobile.patient.login.plistparser.PListDict
import ru.zalmevia.mobile.patient.login.plistparser.PListParser
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSSearchUtils

class ChooseCountryActivity : AppCompatActivity() {
    private val TAG =
        ChooseCountryActivity::class.java
            .simpleName

    /**
     * Filled once in onCreate; setData stores this same list reference as the adapter's unfiltered
     * data.
     */
    private val mCountries =
        ArrayList<CountryModel>()

    /**
     * True from onShowBar until showDefaultActionBar runs; it decides whether a press on the
     * search icon opens the bar or acts on the open one.
     */
    private var mSearching: Boolean = false
    /**
     * Holds the last typed text; it is only read to decide whether a press on the icon while
     * searching should clear the bar.
     */
    private var mSearchText = ""

    private lateinit var mSearchMenuIcon: MenuItem
    private lateinit var mCountriesAdapter: CountriesAdapter
    private lateinit var mRv: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_country)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.country_selection))
        }

        mRv = findViewById(R.id.countries_rv)

        // Fills mCountries before the list is handed to the adapter, so the first layout already
        // shows every entry.
        populateCountriesFromPListResource()

        mRv.layoutManager =
            LinearLayoutManager(this)

        mCountriesAdapter = CountriesAdapter()
        mCountriesAdapter.setData(mCountries)
        mRv.adapter = mCountriesAdapter

        // A tap puts the chosen CountryModel under COUNTRY_MODEL_EXTRA with RESULT_OK and closes
        // the screen. Home finishes without calling setResult, so the caller then gets the default
        // canceled result.
        mCountriesAdapter.setOnCountryClickListener(
            object : CountriesAdapter.OnCountryClickListener {
                override fun onCountryClick(model: CountryModel) {
                    val intent = Intent()
                    intent.putExtra(
                        COUNTRY_MODEL_EXTRA,
                        model
                    )
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        mSearchMenuIcon = menu.findItem(R.id.icon_search)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            android.R.id.home -> finish()

            // With the bar open, a press clears the text only when some has been typed, and does
            // nothing when the field is empty; with the bar closed it opens the bar.
            R.id.icon_search ->
                if (mSearching) {
                    if (mSearchText.isNotEmpty()) {
                        PSSearchUtils.doClearSearchBarHasText(
                            supportActionBar
                        )
                    }
                } else {
                    handleSearchMenuIcon()
                }
        }

        // Every item, handled or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Expects the plist root to be an array of dicts, each with "code" and "iso" strings. A code
     * of "7" becomes "+7". The display name is the string resource whose name is the iso value; if
     * no such resource exists, getIdentifier gives 0 and getString throws. A root that is not an
     * array fails the cast.
     */
    private fun populateCountriesFromPListResource() {

        val input = assets.open(
            "Countries.plist"
        )
        val array =
            PListParser.parse(input) as PListArray
        val count = array.size()
        for (i in 0 until count) {
            val dict = array.get(i) as PListDict
            mCountries.add(
                CountryModel(
                    "+${dict.getString("code")}",
                    getString(
                        resources.getIdentifier(
                            dict.getString("iso"),
                            "string", applicationContext.packageName
                        )
                    ),
                    dict.getString("iso")
                )
            )
        }
    }

    private fun startSearching(searchQuery: String) {
        mCountriesAdapter.search(searchQuery)
    }

    /**
     * Opens the search bar. Submitted text and every text change both go to the adapter filter.
     */
    private fun handleSearchMenuIcon() {
        supportActionBar?.apply {
            PSSearchUtils.showSearchBar(
                this@ChooseCountryActivity,
                this, mSearchMenuIcon,
                R.string.search_country_name,
                object : PSSearchUtils.ActionBarEventListenerEx() {
                    override fun onShowBar() {
                        super.onShowBar()
                        mSearchText = ""
                        mSearching = true
                    }

                    // Closing the bar brings back the normal bar and icon, and drops the filter so
                    // the full list shows again.
                    override fun onHideBar() {
                        super.onHideBar()
                        showDefaultActionBar()
                        mCountriesAdapter.reset()
                        mSearchText = ""
                    }

                    override fun onSearch(search: String) {
                        super.onSearch(search)
                        startSearching(search)
                    }

                    override fun onSearchTextChanged(search: String) {

                        super.onSearchTextChanged(search)

                        mSearchText = search
                        startSearching(search)

                    }
                }
            )
        }
    }

    /**
     * Hides the search bar, puts the search icon back and clears mSearching; it returns false
     * whether or not an action bar exists.
     */
    private fun showDefaultActionBar(): Boolean {

        return supportActionBar?.let { actionBar ->

            PSSearchUtils.hideSearchBar(
                this, actionBar,
                null
            )
            mSearchMenuIcon.setIcon(
                R.drawable.ic_search_nav
            )
            mSearching = false
            false
        } ?: false
    }

    companion object {
        /**
         * Intent extra key under which the picked CountryModel is returned.
         */
        val COUNTRY_MODEL_EXTRA =
            "COUNTRY_MODEL_EXTRA"
    }
}
