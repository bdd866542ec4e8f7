/*
 * Descriptor fixed to the ffc1 UUID; siblings differ only in that digit group.
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

public class DrarirelBtOadServiceImageNotify extends DrarirelBtOadService {
    public DrarirelBtOadServiceImageNotify() {
        super("f000ffc1-0451-4000-b000-000000000000");
    }
}
