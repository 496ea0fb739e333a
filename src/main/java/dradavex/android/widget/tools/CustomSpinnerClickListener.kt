/*
 * Spinner listener that passes each selected position to the callback, except for the first
 * selection event.
 */
package dradavex.android.widget.tools

import android.view.View
import android.widget.AdapterView

class CustomSpinnerClickListener(val data: (position: Int) -> Unit) : AdapterView.OnItemSelectedListener {
    // Ignores the first selection callback, which the spinner fires on setup
    private var skipFieldInit = true

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (skipFieldInit) {
            skipFieldInit = false
            return
        }
        data.invoke(position)
    }

    /**
     * Nothing-selected events are ignored, so the callback only ever receives real positions.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
