package com.privator.sdk_design.call.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.privator.sdk_design.buttons.PrivatorActionButton
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute
import com.privator.sdk_design.call.bottom_sheet.items.BottomSheetItem
import com.privator.sdk_design.call.buttons.PrivatorAudioRouteActionButton
import com.privator.sdk_design.databinding.PrivatorBottomSheetWidgetLayoutBinding
import com.privator.sdk_design.databinding.PrivatorCallActionAudiorouteItemBinding
import com.privator.sdk_design.databinding.PrivatorCallActionItemBinding
import com.privator.sdk_design.databinding.PrivatorCallAudiorouteItemBinding

/**
 * The call's actions, of type [A], in a sheet at the bottom of the call screen ([sheet], a child of its
 * PrivatorBottomSheetLayout). Collapsed, only the sheet's handle shows; anchored, the first row of
 * [PRIMARY_ACTIONS]; expanded, all of them. It also lists items of type [B], such as the [AudioRoute]s to
 * choose from, in a bottom sheet dialog. Clicks on both reach [listener].
 */
class PrivatorCallActionWidget<A : Any, B : BottomSheetItem>(
    private val sheet: LinearLayout,
    private val listener: Listener<A, B>
) {
    interface Listener<A, B> {
        fun onCallActionClicked(action: A)
        fun onBottomSheetItemClicked(item: B)
    }

    private enum class State { COLLAPSED, ANCHORED, EXPANDED }

    class CallActionItem<A>(val action: A, itemView: View) : RecyclerView.ViewHolder(itemView)

    private val inflater = LayoutInflater.from(sheet.context)
    private val binding = PrivatorBottomSheetWidgetLayoutBinding.inflate(inflater, sheet)
    private val items = ArrayList<CallActionItem<A>>()
    private var itemsDialog: BottomSheetDialog? = null

    val callActionItems: List<CallActionItem<A>>
        get() = items

    private var state = State.ANCHORED

    val isCollapsed get() = state == State.COLLAPSED
    val isAnchored get() = state == State.ANCHORED
    val isExpanded get() = state == State.EXPANDED

    init {
        sheet.orientation = LinearLayout.VERTICAL
        binding.privatorTitle.visibility = View.GONE
        binding.privatorRecyclerView.layoutManager = GridLayoutManager(sheet.context, PRIMARY_ACTIONS)
        binding.privatorRecyclerView.adapter = ActionsAdapter()
        binding.privatorLine.setOnClickListener { if (isExpanded) anchor() else expand() }
        sheet.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> moveTo(state, false) }
    }

    fun addCallAction(action: A, label: CharSequence): PrivatorActionButton =
        PrivatorCallActionItemBinding.inflate(inflater, binding.privatorRecyclerView, false).root.also {
            it.label = label
            add(action, it)
        }

    fun addAudioRouteAction(action: A, route: AudioRoute): PrivatorAudioRouteActionButton =
        PrivatorCallActionAudiorouteItemBinding.inflate(inflater, binding.privatorRecyclerView, false).root.also {
            it.audioRoute = route
            add(action, it)
        }

    private fun add(action: A, view: View) {
        view.setOnClickListener { listener.onCallActionClicked(action) }
        items.add(CallActionItem(action, view))
        binding.privatorRecyclerView.adapter?.notifyItemInserted(items.size - 1)
    }

    fun expand() = moveTo(State.EXPANDED, true)

    fun anchor() = moveTo(State.ANCHORED, true)

    fun collapse() = moveTo(State.COLLAPSED, true)

    /**
     * Gives the focus to the first action in sight.
     *
     * @return the action that took it, or null
     */
    fun requestFocus(): View? = items.map { it.itemView }.firstOrNull { it.isShown && it.requestFocus() }

    /**
     * Lists [items] in a bottom sheet dialog under [title], [selected] marked as chosen; the item the user
     * clicks closes the dialog and reaches the listener.
     */
    fun showBottomSheetItems(title: CharSequence, items: List<B>, selected: B?): BottomSheetDialog {
        itemsDialog?.dismiss()
        val dialog = BottomSheetDialog(sheet.context)
        val content = LinearLayout(sheet.context)
        content.orientation = LinearLayout.VERTICAL
        PrivatorBottomSheetWidgetLayoutBinding.inflate(inflater, content).apply {
            privatorTitle.text = title
            privatorLine.setOnClickListener { dialog.dismiss() }
            privatorRecyclerView.layoutManager = LinearLayoutManager(sheet.context)
            privatorRecyclerView.adapter = ItemsAdapter(items, selected) {
                dialog.dismiss()
                listener.onBottomSheetItemClicked(it)
            }
        }
        dialog.setContentView(content)
        dialog.show()
        itemsDialog = dialog
        return dialog
    }

    /** Slides the sheet so that what [newState] shows stands above the bottom. */
    private fun moveTo(newState: State, animate: Boolean) {
        state = newState
        val recycler = binding.privatorRecyclerView
        val shown = when (newState) {
            State.EXPANDED -> sheet.height
            State.ANCHORED -> recycler.top + (recycler.getChildAt(0)?.bottom ?: 0)
            State.COLLAPSED -> binding.privatorLine.bottom
        }
        val translation = (sheet.height - shown).coerceAtLeast(0).toFloat()
        sheet.animate().cancel()
        if (animate) sheet.animate().translationY(translation).setDuration(MOVE_DURATION).start()
        else sheet.translationY = translation
    }

    /** The actions' views are made once, by [add]; each position is a view type of its own. */
    private inner class ActionsAdapter : RecyclerView.Adapter<CallActionItem<A>>() {
        override fun getItemCount() = items.size
        override fun getItemViewType(position: Int) = position
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = items[viewType].also {
            (it.itemView.parent as? ViewGroup)?.removeView(it.itemView)
        }
        override fun onBindViewHolder(holder: CallActionItem<A>, position: Int) {}
    }

    private class ItemHolder(val binding: PrivatorCallAudiorouteItemBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class ItemsAdapter(private val list: List<B>, private val selected: B?, private val onClick: (B) -> Unit) :
        RecyclerView.Adapter<ItemHolder>() {
        override fun getItemCount() = list.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(PrivatorCallAudiorouteItemBinding.inflate(inflater, parent, false))

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = list[position]
            val route = item as? AudioRoute
            val context = holder.itemView.context
            holder.binding.privatorAudioItemTitle.text = route?.title(context) ?: item.toString()
            val subtitle = route?.subtitle(context)
            holder.binding.privatorAudioItemSubtitle.text = subtitle
            holder.binding.privatorAudioItemSubtitle.visibility = if (subtitle == null) View.GONE else View.VISIBLE
            holder.binding.privatorAudioItemRoot.isSelected = item == selected
            holder.binding.privatorAudioItemRoot.setOnClickListener { onClick(item) }
        }
    }

    companion object {
        /** The actions of the first row, in sight while the sheet is anchored. */
        const val PRIMARY_ACTIONS = 4
        const val MOVE_DURATION = 250L
    }
}
