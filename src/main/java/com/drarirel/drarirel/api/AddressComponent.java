/*
 * Plain holder for a long name, a short name and a list of type strings.
 */
package com.drarirel.drarirel.api;

import java.util.List;

public class AddressComponent {
    public String long_name;
    public String short_name;
    public List<String> types;
}
