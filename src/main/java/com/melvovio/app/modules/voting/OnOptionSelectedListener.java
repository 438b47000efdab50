package com.melvovio.app.modules.voting;

/**
 * Told which option of a question is chosen (null: none).
 */
public interface OnOptionSelectedListener {
    /**
     * Null means no option is chosen, so implementations must accept it.
     */
    void setSelectedAnswerId(String answerId);
}
