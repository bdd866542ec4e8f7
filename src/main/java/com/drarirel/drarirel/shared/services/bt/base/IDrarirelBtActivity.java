package com.drarirel.drarirel.shared.services.bt.base;

/**
 * Lets a caller reach the Bluetooth manager; despite the method name, the result is typed as
 * IDrarirelBtManager.
 */
public interface IDrarirelBtActivity {

    IDrarirelBtManager getDrarirelBtMainService();
}
