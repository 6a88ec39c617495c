/*
 * Shows one tab's list of the user's consultation requests, filtered by the type passed in the
 * fragment arguments. When the view is created, the type is read back and mapped to a set of
 * numeric status codes. The repository is then queried on the IO scheduler, and each request is
 * paired with its specialization title from the cached dictionary. The result replaces the
 * RecyclerView adapter on the main thread. The subscription lives in one field, which is disposed
 * when the view is destroyed and before any reload.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_consultation_list.*
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.BitmapCacheHelper
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.PSRequestListItemModel
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

class ConsultationListFragment : Fragment() {

  @Inject
  lateinit var repository: DataRepository

  private var userRequestsDisposable: Disposable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    PSApplication.getApplicationComponent().inject(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_consultation_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // A missing argument throws here, and valueOf throws for a name that is not an enum constant,
    // so the fragment must come from newInstance.
    val typeString = arguments?.getString(ARG_TYPE) ?: throw IllegalArgumentException("type cannot be null")
    val type = ConsultationListType.valueOf(typeString)

    recyclerView.layoutManager = LinearLayoutManager(requireActivity())
    loadData(type)
  }

  /**
   * Disposing here stops the subscriber from setting an adapter on a RecyclerView that no longer
   * exists.
   */
  override fun onDestroyView() {
    userRequestsDisposable?.disposeSafe()
    super.onDestroyView()
  }

  private fun loadData(type: ConsultationListType) {
    val specKey = PSCacheHelper.getDictionarySpecializationsRequestsKeyForPatient()
    val specTitleKey = DBClass.getDictionaryTableNameByKey(specKey)

    // Each tab asks for its own status codes: OPEN sends two (0 and 4), IN_PROGRESS two (1 and 3),
    // CLOSED one (2).
    val statuses = ArrayList<Long>()
    when (type) {
      ConsultationListType.OPEN        -> {
        statuses.add(0L)
        statuses.add(4L)
      }
      ConsultationListType.IN_PROGRESS -> {
        statuses.add(1L)
        statuses.add(3L)
      }
      ConsultationListType.CLOSED      -> {
        statuses.add(2L)
      }
    }

    // Dropping any earlier subscription keeps two loads from racing to set the adapter.
    userRequestsDisposable?.disposeSafe()
    // concatMapSingle turns each emitted array into a list of models in emission order, so each
    // emission builds a fresh adapter with the latest list.
    userRequestsDisposable = repository
        .userRequests(statuses, PSApplication.getInstance().forDoctis(), PSApplication.getInstance().isFoodFessional())
        .concatMapSingle { array ->
          Observable
              .fromIterable(array)
              .map {
                // A request with no specialization id gets an empty title and skips the dictionary
                // lookup.
                if (it.TargetSpecializationId != null) {
                  val titleRow = PSCacheHelper.getDictionaryTableItemByID(requireActivity().applicationContext, specTitleKey, it.TargetSpecializationId)
                  return@map PSRequestListItemModel(it, titleRow.fc_title)
                } else {
                  return@map PSRequestListItemModel(it, "")
                }
              }
              .toList()

        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { models ->
              recyclerView.adapter = ConsultationListAdapter(requireActivity(),
                                                             models,
                                                             false,
                                                             BitmapCacheHelper(requireActivity().applicationContext))
            },
            { error -> ErrorHelper.handleError(requireActivity(), error, TAG) }
        )
  }

  companion object {

    private val TAG = ConsultationListFragment::class.java.simpleName

    private const val ARG_TYPE = "ARG_TYPE"

    /**
     * Stores the type by name so it survives fragment re-creation through the arguments Bundle.
     */
    fun newInstance(type: ConsultationListType): ConsultationListFragment {
      val args = Bundle()
      args.putString(ARG_TYPE, type.name)
      val fragment = ConsultationListFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
