/*
 * Descriptor fixed to the ffc2 UUID, parsed by the base constructor per instance.
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

public class DrarirelBtOadServiceBlockRequest extends DrarirelBtOadService {
    public DrarirelBtOadServiceBlockRequest() {
        super("f000ffc2-0451-4000-b000-000000000000");
    }
}
