/*
 * Shows a day's meal cards in a RecyclerView, followed by one footer row that holds a comment
 * field. Each FoodItem in the private list gets a card that switches between a collapsed preview
 * and an editable form, depending on the item's isOpened flag. Edits to the title, time, hunger
 * level and products are written straight into that FoodItem. saveData checks a card and commits
 * it, while deleting, picking products and editing products are handed to callbacks set by the
 * host. The footer reads the shared isCommentVisible and commentText fields, and each setter that
 * changes them rebinds only the last adapter position.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.zalmevia.mobile.foodfessional.R
import ru.zalmevia.mobile.foodfessional.api.models.FoodItem
import ru.zalmevia.mobile.foodfessional.api.models.Product
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils
import ru.zalmevia.mobile.patient.ui.common.SimpleTextWatcher
import timber.log.Timber

/**
 * onClick receives the product list of the card whose add-product row was tapped, plus a callback.
 * The host calls that callback after changing the list, so the card redraws its product views and
 * clears the missing-products highlight.
 */
class FoodDiaryAdapter(internal val onClick: (products: MutableList<Product>, onAddProduct: () -> Unit) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_FOOD_DIARY_ITEM = 0
        private const val TYPE_COMMENT_ITEM = 1
        /**
         * The one comment row counted after the meal cards in getItemCount.
         */
        private const val FOOTER_SIZE = 1
    }

    /**
     * Form view of the card bound at the last meal index, itemCount - 2; onSaveLastItem validates
     * through it. It is null while that card is not bound or after it is deleted.
     */
    private var lastItemView: View? = null
    private val items = mutableListOf<FoodItem>()
    /**
     * Stored times are parsed with seconds and shown as hours and minutes. A time without seconds
     * fails this parse, so bind shows the raw string instead.
     */
    private val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val simpleDateFormatHoursAndMinutes = SimpleDateFormat("HH:mm")
    private var onSaveCardClick: ((FoodItem) -> Unit)? = null
    private var onDeleteFoodItem: ((Long) -> Unit)? = null
    /**
     * Footer state lives in the adapter so it survives rebinding and view reuse;
     * FooterCommentItemViewHolder writes typed text back into commentText.
     */
    private var isCommentVisible = false
    private var commentText = ""
    internal var onSendCommentClick: ((String) -> Unit)? = null
    internal var onEditProduct: ((product: Product, onEdited: (Product) -> Unit) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            TYPE_FOOD_DIARY_ITEM -> {
                val view = layoutInflater.inflate(R.layout.food_diary_item, parent, false)
                FoodDiaryItemViewHolder(view)
            }
            TYPE_COMMENT_ITEM -> {
                val view = layoutInflater.inflate(R.layout.comment_item, parent, false)
                FooterCommentItemViewHolder(view)
            }
            else -> {
                throw IllegalStateException("unknown viewType=$viewType")
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is FoodDiaryItemViewHolder) {
            // Safe to index because getItemViewType returns the meal type only for positions below
            // items.size.
            viewHolder.bind(items[position])
        } else if (viewHolder is FooterCommentItemViewHolder) {
            viewHolder.bind()
        }

    }

    override fun getItemViewType(position: Int): Int {
        // With three items, positions 0 to 2 are meal cards and position 3 is the footer. With an
        // empty list, itemCount is 1 and position 0 is the footer.
        return if ((items.size != 0 && position != items.size)) {
            TYPE_FOOD_DIARY_ITEM
        } else {
            TYPE_COMMENT_ITEM
        }
    }

    /**
     * The position must be a meal index; the footer position is past the end of items and would
     * throw.
     */
    fun isItemOpened(position: Int): Boolean {
        return items[position].isOpened
    }

    fun setCommentVisible(isVisible: Boolean) {
        isCommentVisible = isVisible
        // itemCount - 1 is always the footer, since itemCount is items.size + 1.
        notifyItemChanged(itemCount - 1)
    }

    fun setCommentText(text: String) {
        commentText = text
        notifyItemChanged(itemCount - 1)
    }

    fun setOnSendCommentClickListener(onSendCommentClick: (String) -> Unit) {
        this.onSendCommentClick = onSendCommentClick
        notifyItemChanged(itemCount - 1)
    }

    fun setOnSaveCardClickListener(onSaveCardClick: (FoodItem) -> Unit) {
        this.onSaveCardClick = onSaveCardClick
    }
    fun setOnEditProductListener(onEditProduct: (product: Product, onEdited: (Product) -> Unit) -> Unit) {
        this.onEditProduct = onEditProduct
    }

    fun setOnDeleteFoodItemListener(onDeleteFoodItem: (Long) -> Unit) {
        this.onDeleteFoodItem = onDeleteFoodItem
    }

    override fun getItemCount() = items.size + FOOTER_SIZE

    /**
     * The adapter keeps its own list, but the FoodItem objects are shared, so edits made in the
     * cards change the caller's items too.
     */
    fun setItems(items: List<FoodItem>) {
        this.items.apply {
            clear()
            addAll(items)
        }
        // A full refresh also rebinds the footer and lets bind recompute lastItemView.
        notifyDataSetChanged()
    }

    fun addItem(date: Date) {
        // A new meal has a null id, an empty title, no products and the hour and minute of date as
        // its time. Because that time has no seconds, bind shows it as stored, for example 14:05.
        val foodDiaryItem = FoodItem(
            null, "",
            PSDateUtils.dateToDateString(date, "HH:mm"),
            0, mutableListOf(), true
        )
        items.add(foodDiaryItem)
        // A full refresh rebinds the previous last card, which then drops the cached view, and the
        // new card becomes the cached one.
        notifyDataSetChanged()
    }

    fun deleteItem(position: Int) {
        // position must be a meal index. When it is the last meal card, the cached view is cleared
        // so onSaveLastItem does not validate a removed card.
        if (position == (itemCount - 1) - 1) {
            lastItemView = null
        }
        // Unsaved meals with a null id are only removed here. Saved ones are first reported by id
        // to onDeleteFoodItem.
        if (items[position].id == null) {
            items.removeAt(position)
            notifyItemRemoved(position)
        } else {
            items[position].id?.let {
                onDeleteFoodItem?.invoke(it)
                items.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Returns true when there is nothing to check, meaning there are no meals or the last card's
     * view is not cached. Otherwise it returns saveData for the last meal: with two items,
     * itemCount is 3 and items[1] is checked.
     */
    fun onSaveLastItem(): Boolean {
        return if (itemCount == 1) {
            true
        } else {
            lastItemView?.let {
                saveData(it, items[itemCount - 1 - 1])
            } ?: true
        }
    }

    /**
     * Validates the card form in itemView and commits the title into item on success. Both checks
     * always run, so a missing title and an empty product list can be highlighted through
     * isSelected at the same time.
     */
    internal fun  saveData(itemView: View, item: FoodItem): Boolean {
        var valid = true

        if (itemView.findViewById<EditText>(R.id.mealName).text.isEmpty()) {
            itemView.findViewById<EditText>(R.id.mealName).isSelected = true
            itemView.findViewById<LinearLayout>(R.id.titleBlock).isSelected = true

            // The watcher clears the title highlight on the next edit and then removes itself.
            itemView.findViewById<EditText>(R.id.mealName).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    itemView.findViewById<EditText>(R.id.mealName).isSelected = false
                    itemView.findViewById<LinearLayout>(R.id.titleBlock).isSelected = false
                    itemView.findViewById<EditText>(R.id.mealName).removeTextChangedListener(this)
                }
            }
            )
            valid = false
        }

        // This highlight is cleared in bind by the add-product callback, once the host has updated
        // the products.
        if (item.products.isEmpty()) {
            itemView.findViewById<TextView>(R.id.mealNameAndSize).isSelected = true
            itemView.findViewById<ImageView>(R.id.addProductPlusImg).isSelected = true
            itemView.findViewById<TextView>(R.id.addProductTxt).isSelected = true
            valid = false
        }

        // On success the card collapses and isOpened is set to false, so later rebinds keep it
        // collapsed.
        if (valid) {
            itemView.findViewById<Group>(R.id.group).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.diaryItemPreview).visibility = View.VISIBLE
            item.isOpened = false
            itemView.findViewById<TextView>(R.id.titleTxt).text =
                itemView.findViewById<EditText>(R.id.mealName).text
            item.title = itemView.findViewById<EditText>(R.id.mealName).text.toString()


            // Titles are joined with ", " and the last two characters are dropped: Rice and Fish
            // build "Rice, Fish, ", which becomes "Rice, Fish". With no products the text stays
            // empty.
            val productsListSb = StringBuilder()
            for (product in item.products) {
                productsListSb.append(product.title)
                productsListSb.append(", ")
            }
            if (productsListSb.isNotEmpty()) {
                productsListSb.deleteCharAt(productsListSb.lastIndex)
                productsListSb.deleteCharAt(productsListSb.lastIndex)
            }
            itemView.findViewById<TextView>(R.id.foodGoods).text = productsListSb
            // Only a valid card reaches the save listener.
            onSaveCardClick?.invoke(item)
        } else {
            Toast.makeText(
                itemView.context,
                itemView.context.getString(R.string.check_fields),
                Toast.LENGTH_SHORT
            ).show()
        }
        return valid
    }

    /**
     * Card holder: bind rebuilds every view, adapter and listener on each call because holders are
     * reused, and each listener captures the item bound at that time.
     */
    inner class FoodDiaryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: FoodItem) {
            // Caches the view of the last meal card for onSaveLastItem. bind also runs for the
            // other positions, so only that one index caches it, and a reused view drops it.
            if (adapterPosition == (itemCount - 1) - 1) {
                lastItemView = itemView
            } else if (lastItemView === itemView) {
                lastItemView = null
            }
            // Tapping the preview expands the card and records isOpened, so the card stays open
            // after it is rebound.
            itemView.findViewById<ConstraintLayout>(R.id.diaryItemPreview).setOnClickListener {
                itemView.findViewById<Group>(R.id.group).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.diaryItemPreview).visibility = View.GONE
                item.isOpened = true
            }
            itemView.findViewById<TextView>(R.id.titleTxt).text = item.title

            var productsListSb = StringBuilder()
            for (product in item.products) {
                productsListSb.append(product.title)
                productsListSb.append(", ")
            }
            if (productsListSb.isNotEmpty()) {
                productsListSb.deleteCharAt(productsListSb.lastIndex)
                productsListSb.deleteCharAt(productsListSb.lastIndex)
            }
            itemView.findViewById<TextView>(R.id.foodGoods).text = productsListSb
            try {
                // A stored "08:30:00" is shown as "08:30". A string that cannot be parsed makes
                // parse throw, and the catch shows it unchanged.
                val date = simpleDateFormat.parse(item.time)
                date?.let {
                    itemView.findViewById<TextView>(R.id.foodTime).text =
                        simpleDateFormatHoursAndMinutes.format(date)

                }
            } catch (e: Exception) {
                itemView.findViewById<TextView>(R.id.foodTime).text = item.time
            }

            // A new hunger adapter is made on each bind. The tapped index is stored as hunger, and
            // indexes 0 to 4 also set the description text; other indexes are stored but leave the
            // text as it was.
            val hungryLevelsAdapter = HungryLevelsAdapter(
                onClick = { position ->
                    item.hunger = position
                    when (position) {
                        0 -> {
                            itemView.findViewById<TextView>(R.id.rateHungryDescription).text =
                                itemView.context.getString(R.string.hungry_level_0)
                        }
                        1 -> {
                            itemView.findViewById<TextView>(R.id.rateHungryDescription).text =
                                itemView.context.getString(R.string.hungry_level_1)
                        }
                        2 -> {
                            itemView.findViewById<TextView>(R.id.rateHungryDescription).text =
                                itemView.context.getString(R.string.hungry_level_2)
                        }
                        3 -> {
                            itemView.findViewById<TextView>(R.id.rateHungryDescription).text =
                                itemView.context.getString(R.string.hungry_level_3)
                        }
                        4 -> {
                            itemView.findViewById<TextView>(R.id.rateHungryDescription).text =
                                itemView.context.getString(R.string.hungry_level_4)
                        }
                        else -> {}
                    }
                }
            )
            itemView.findViewById<RecyclerView>(R.id.hungryLevelsRv).apply {
                adapter = hungryLevelsAdapter
            }
            // The save button runs the same check that onSaveLastItem runs for the last card.
            itemView.findViewById<Button>(R.id.saveData).setOnClickListener {
                saveData(itemView, item)
            }


            // Restores the expanded or collapsed state from the item, because a reused view may
            // still show the state of another card.
            if (item.isOpened) {
                itemView.findViewById<Group>(R.id.group).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.diaryItemPreview).visibility =
                    View.GONE
            } else {
                itemView.findViewById<Group>(R.id.group).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.diaryItemPreview).visibility =
                    View.VISIBLE
            }

            itemView.findViewById<EditText>(R.id.mealName).setText(item.title)
            try {
                val date = simpleDateFormat.parse(item.time)
                date?.let {
                    itemView.findViewById<TextView>(R.id.mealTime).text =
                        simpleDateFormatHoursAndMinutes.format(date)
                }
            } catch (e: Exception) {
                itemView.findViewById<TextView>(R.id.mealTime).text = item.time
            }

            // Marks the stored hunger level in the freshly built adapter.
            hungryLevelsAdapter.setSelected(item.hunger)
            itemView.findViewById<TextView>(R.id.mealTime).setOnClickListener {
                // The picker starts from the current time of day, replaced by the stored hour and
                // minute when item.time is set.
                val calendar = Calendar.getInstance()
                if (item.time.isNotEmpty()) {
                    val cal =
                        PSDateUtils.dateStringToCalendarWithTime(item.time, "HH:mm")
                    calendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE))
                }
                val dialog = PSPickerDialog.Builder(itemView.context)
                    .withTitle(itemView.context.getString(R.string.time))
                    .withText(itemView.context.getString(R.string.choose_food_time))
                    .withIcon(R.drawable.ic_time)
                    .addTimePicker(23, 59, calendar) { np, _, newVal ->
                        if (np.maxValue == 23) {
                            calendar.set(Calendar.HOUR_OF_DAY, newVal)
                        } else if (np.maxValue == 59) {
                            calendar.set(Calendar.MINUTE, newVal)
                        }
                    }
                    .withOkButton {
                        // item.time changes only here, not on each wheel turn. Both time labels
                        // get the same new value.
                        item.time = PSDateUtils.dateToTimeString(calendar.time)
                        itemView.findViewById<TextView>(R.id.mealTime).text =
                            PSDateUtils.calendarToTimeString(calendar)
                        itemView.findViewById<TextView>(R.id.foodTime).text =
                            PSDateUtils.calendarToTimeString(calendar)
                    }
                    .build()
                dialog.show()
            }

            // An edit tap is passed to onEditProduct together with a callback that returns the
            // edited product to the portions adapter. Without a listener the tap does nothing.
            val foodPortionsAdapter =
                FoodPortionsAdapter(onEditClick = { product, onEdited ->
                    onEditProduct?.invoke(product) {
                        onEdited(it)
                    }
                })

            foodPortionsAdapter.setItems(item.products)

            itemView.findViewById<RecyclerView>(R.id.foodPortionsRv).apply {
                adapter = foodPortionsAdapter
            }

            itemView.findViewById<LinearLayout>(R.id.addProduct).setOnClickListener {
                // The host changes item.products, which is the same list object, then calls back.
                // The callback redraws the portions list and summary and clears the highlight set
                // by saveData.
                onClick(item.products) {
                    foodPortionsAdapter.setItems(item.products)

                    productsListSb = StringBuilder()
                    for (product in item.products) {
                        productsListSb.append(product.title)
                        productsListSb.append(", ")
                    }
                    if (productsListSb.isNotEmpty()) {
                        productsListSb.deleteCharAt(productsListSb.lastIndex)
                        productsListSb.deleteCharAt(productsListSb.lastIndex)
                    }

                    itemView.findViewById<TextView>(R.id.foodGoods).text = productsListSb

                    itemView.findViewById<TextView>(R.id.mealNameAndSize).isSelected = false
                    itemView.findViewById<ImageView>(R.id.addProductPlusImg).isSelected = false
                    itemView.findViewById<TextView>(R.id.addProductTxt).isSelected = false
                }
                // Logs the list as it is when onClick returns.
                Timber.d("products = ${item.products}")
            }
        }
    }

    /**
     * Footer holder: the watcher is added once per created view, keeping commentText in step with
     * typing.
     */
    inner class FooterCommentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<EditText>(R.id.comment).addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    commentText = s?.toString() ?: ""
                }
            })
        }

        fun bind() {
            itemView.findViewById<ConstraintLayout>(R.id.content).visibility =
                if (isCommentVisible) View.VISIBLE else View.GONE
            // setText also fires the watcher, which writes the same text back into commentText.
            itemView.findViewById<EditText>(R.id.comment).setText(commentText)
            itemView.findViewById<EditText>(R.id.comment).setOnTouchListener { _, downEvent ->
                var result = false
                if (downEvent.action == MotionEvent.ACTION_UP) {
                    // A tap on the right compound drawable sends the comment
                    if (downEvent.x >= (itemView.findViewById<EditText>(R.id.comment).width - (itemView.findViewById<EditText>(
                            R.id.comment
                        ).compoundDrawables[2].bounds.width()))
                    ) {
                        onSendCommentClick?.invoke(itemView.findViewById<EditText>(R.id.comment).text.toString())
                        result = true
                    }
                }
                // Returning true consumes the tap on the icon. Every other touch returns false, so
                // the field still handles focus and typing as usual.
                result
            }
        }
    }
}
