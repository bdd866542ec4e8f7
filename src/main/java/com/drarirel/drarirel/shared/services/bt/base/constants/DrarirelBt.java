/*
 * Holds one shared instance of each Bluetooth service description. They are created once, when the
 * nested Services class is first loaded, so callers reach them as static fields.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public final class DrarirelBt {

    public final static class Services {
        public final static DrarirelBtServiceDeviceInfo DeviceInfo = new DrarirelBtServiceDeviceInfo();
        public final static DrarirelBtServiceInstadoseLegacy InstadoseLegacy = new DrarirelBtServiceInstadoseLegacy();
    }
}
