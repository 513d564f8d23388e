/*
 * Shows group members as a single-choice list of radio buttons sorted by name. The adapter keeps
 * one selected position. Tapping a row moves the selection there and redraws both the old and the
 * new row, and getSelectedIndividual reads the selection back.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.plato.android.R
import com.belberix.addressee.Individual

import java.util.Comparator

class ReportMemberAdapter(groupMembers: List<Individual>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * sortByName is called while the object is still being built, so it must not use
	 * selectedPosition or any other field declared later.
	 */
	val members = sortByName(groupMembers)
	/**
	 * -1 means nothing is selected.
	 */
	private var selectedPosition = -1

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_report_member, parent, false)
		return ReportMemberViewHolder(view)
	}

	override fun getItemCount(): Int {
		return members.size
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as ReportMemberViewHolder).radioButton.text = members[position].safeName
		holder.radioButton.isChecked = position == selectedPosition
		holder.itemView.setOnClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				val a1 = selectedPosition
				// The position is read from the holder at click time, not taken from the bind
				// call, so it reflects where the holder sits when tapped.
				selectedPosition = holder.adapterPosition
				notifyItemChanged(a1)
				notifyItemChanged(selectedPosition)
			}
		})
	}

	fun getSelectedIndividual(): Individual? {
		return if (selectedPosition != -1)
			members[selectedPosition]
		else
			null
	}

	fun sortByName(list: List<Individual>): List<Individual> {
		// sortedWith returns a new list sorted stably, so members with equal names keep their
		// input order and the caller's list is left untouched.
		return list.sortedWith(IndividualNameComparator())
	}


	private class IndividualNameComparator : Comparator<Individual> {
		override fun compare(p0: Individual?, p1: Individual?): Int {
			return compareValues(p0!!.name, p1!!.name)
		}
	}

	inner class ReportMemberViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
		/**
		 * The root of the inflated layout must be a RadioButton, or this cast throws.
		 */
		val radioButton = rootView as RadioButton
	}

	companion object {}
}
