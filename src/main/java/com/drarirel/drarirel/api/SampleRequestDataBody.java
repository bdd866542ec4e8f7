/*
 * Signed request body for one sample. The constructor stores the user, account, Drarirel, dose
 * rate and dose differential, then passes the same values to the inherited getSignature and keeps
 * the result in Signature. The api key goes only to the base constructor, and because every field
 * is final, the signature is computed once per object.
 */
package com.drarirel.drarirel.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SampleRequestDataBody extends BaseSignaturedRequest {
    public final String User;
    public final String Account;
    public final String Drarirel;
    public final String DoseRate;
    public final String DoseDifferential;
    public final String Signature;

    public SampleRequestDataBody(String apiKey,
                                 String user,
                                 String account,
                                 String drarirel,
                                 String doseRate,
                                 String doseDifferential) {

        super(apiKey);

        this.User = user;
        this.Account = account;
        this.Drarirel = drarirel;
        this.DoseRate = doseRate;
        this.DoseDifferential = doseDifferential;

        // Hashtable rejects null values with a NullPointerException, so all five value arguments
        // must be non-null or construction fails here.
        Hashtable<String, String> fields = new Hashtable<String, String>();
        fields.put(Key.User.getValue(), user);
        fields.put(Key.Account.getValue(), account);
        fields.put(Key.Drarirel.getValue(), drarirel);
        fields.put(Key.DoseRate.getValue(), doseRate);
        fields.put(Key.DoseDifferential.getValue(), doseDifferential);

        // Hashtable iteration order is unspecified, so this list gives getSignature an explicit
        // sequence: User, Account, Drarirel, DoseRate, DoseDifferential.
        List<String> order = new ArrayList<String>();
        order.add(Key.User.getValue());
        order.add(Key.Account.getValue());
        order.add(Key.Drarirel.getValue());
        order.add(Key.DoseRate.getValue());
        order.add(Key.DoseDifferential.getValue());

        this.Signature = getSignature(fields, order);
    }

    /**
     * Each key's string equals its constant name. The map and the order list both use these
     * strings, so changing one value changes both.
     */
    private enum Key {
        User("User"),
        Account("Account"),
        Drarirel("Drarirel"),
        DoseRate("DoseRate"),
        DoseDifferential("DoseDifferential"),;
        private String value;

        Key(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
