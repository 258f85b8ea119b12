/*
 * Three outcomes of a rating dialog: confirmed with a rating, cancelled, or never shown.
 */
package com.dropbox.mfsdk.myinterface;

public interface OnEvaluationDialogClickListener {

    /**
     * The confirm button, with the rating shown (1 to 5).
     */
    void onEvaluat(float rating);

    void onCancel();

    /**
     * The server has evaluation switched off, so no dialog was shown.
     */
    void onUnopened();
}
