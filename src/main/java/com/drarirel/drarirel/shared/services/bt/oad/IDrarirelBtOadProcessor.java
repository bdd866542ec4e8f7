/*
 * Extends the base processor contract with access to its OAD data object.
 */
package com.drarirel.drarirel.shared.services.bt.oad;

import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtProcessor;

public interface IDrarirelBtOadProcessor extends IDrarirelBtProcessor {

    IDrarirelBtProcessorOadData getOadData();
}
