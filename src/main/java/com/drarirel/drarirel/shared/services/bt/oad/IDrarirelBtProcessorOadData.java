/*
 * Adds a progress value and a text message, each with a getter and setter, to the base processor
 * data.
 */
package com.drarirel.drarirel.shared.services.bt.oad;

import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtProcessorBaseData;

public interface IDrarirelBtProcessorOadData extends IDrarirelBtProcessorBaseData {

    DrarirelBtOadProgress getProgress();

    void setProgress(DrarirelBtOadProgress progress);

    void setMessage(String message);

    String getMessage();
}
