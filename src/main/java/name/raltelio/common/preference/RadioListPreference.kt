/*
 * Makes a multi-select list preference act as one radio button in a group. Binding swaps in a
 * radio drawable, checking this entry unchecks every linked sibling, and siblings are linked when
 * h0 receives a PreferenceGroup. Until a checkbox view is bound, the checked value waits in
 * checkedState.
 */
package name.raltelio.common.preference

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceViewHolder
import name.raltelio.common.ThemeUtils
import name.raltelio.common.ui.R

/**
 * Custom preference that acts like a grouped Radio Buttons instead of a Checkbox
 */
open class RadioListPreference @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet?,
		defStyle: Int = ThemeUtils.getAttr(context, R.attr.checkBoxPreferenceStyle, android.R.attr.checkBoxPreferenceStyle)
) : MultiSelectListPreference(context, attrs, defStyle) {

	/**
	 * Links go both ways: each sibling also holds this preference, so checking either one unchecks
	 * the other.
	 */
	private val siblings = HashSet<RadioListPreference>()
	/**
	 * Holds the checked value while no checkbox is bound, and is null once that value has been put
	 * on the view.
	 */
	private var checkedState: Boolean? = null
	private var checkBox: CompoundButton? = null
	private var clickListener: Preference.OnPreferenceClickListener? = null

	/**
	 * The listener is kept here instead of going to super, so that c0 can run it first and skip
	 * default handling when it returns true.
	 */
	override fun setOnPreferenceClickListener(clickListener: Preference.OnPreferenceClickListener?) {
		this.clickListener = clickListener
	}

	override fun onBindViewHolder(holder: PreferenceViewHolder) {
		(holder.findViewById(android.R.id.checkbox) as? CompoundButton)?.run {
			setButtonDrawable(if (Build.VERSION.SDK_INT >= 21) {
				R.drawable.btn_radio_material_anim
			} else {
				R.drawable.btn_radio_holo_dark
			})
		}
		(holder.findViewById(android.R.id.checkbox) as? CompoundButton).let {
			checkBox = it
			checkedState?.let { checked ->
				it?.isChecked = checked
			}
		}
		// A tap on the radio runs c0 when d1() is empty, and otherwise only checks this entry.
		checkBox?.setOnClickListener {
			if (d1().isEmpty()) {
				c0()
			} else {
				setChecked(true)
			}
		}
		super.onBindViewHolder(holder)
	}

	override fun c0() {
		if (clickListener == null || !clickListener!!.onPreferenceClick(this)) {
			setChecked(true)
			super.c0()
		}
	}

	fun setChecked(checked: Boolean) {
		checkedState = if (checkBox == null) checked else {
			checkBox?.isChecked = checked
			null
		}
		if (M() != null) {
			M()?.a(this)
			V()
		}
		// Siblings are set to false, which does not reach this loop again, so propagation stops
		// after one level.
		if (checked) {
			for (p in siblings) {
				p.setChecked(false)
			}
		}
	}

	override fun h0(p: Preference, disableDependents: Boolean) {
		super.h0(p, disableDependents)
		// link up with every other radio preference in the same group
		if (p is PreferenceGroup) {
			for (i in p.b1() - 1 downTo 0) {
				val pref = p.getPreference(i)
				if (pref is RadioListPreference && pref !== this) {
					siblings.add(pref)
					pref.siblings.add(this)
				}
			}
		}
	}
}
