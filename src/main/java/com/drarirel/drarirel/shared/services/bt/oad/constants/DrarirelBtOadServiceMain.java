/*
 * Descriptor fixed to the ffc0 UUID; unlike its siblings, declared final.
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

public final class DrarirelBtOadServiceMain extends DrarirelBtOadService {
    public DrarirelBtOadServiceMain() {
        super("f000ffc0-0451-4000-b000-000000000000");
    }
}
