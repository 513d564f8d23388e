/*
 * Holds an individual and report parameters, and when invoked with a MainActivity, builds a
 * ReportUserDialog from them and shows it.
 */
package com.belberix.ui.full

import com.belberix.ReportUserPoster
import com.belberix.addressee.Individual
import unnamed.ReportUserDialog

class ShowReportDialog(val individual: Individual, private val reportParams: ReportUserPoster.Params) : (MainActivity) -> Unit {

    override fun invoke(mainActivity: MainActivity) {
        // Each call builds and shows a new dialog, because none is kept between calls.
        val dialog = ReportUserDialog(mainActivity, individual, reportParams, false)
        dialog.show()
    }
}
