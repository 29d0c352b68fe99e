/*
 * Pairs each legal document with the raw resource holding its text and its title string.
 */
package io.connect.app.ui

import io.connect.app.R

/** The legal documents the app presents, each with its raw resource and its title. */
enum class LegalDoc(val raw: Int, val titleRes: Int) {
    TERMS(R.raw.legal_terms, R.string.acc_terms),
    PRIVACY(R.raw.legal_privacy, R.string.acc_privacy),
}
