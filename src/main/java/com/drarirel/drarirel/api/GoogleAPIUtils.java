/*
 * Chooses a place name from a reverse-geocoding reply by scoring each address component against
 * AddressComponentType priorities.
 */
package com.drarirel.drarirel.api;

import java.util.List;

public class GoogleAPIUtils
{
    private static final String TAG = GoogleAPIUtils.class.getSimpleName();

    /**
     * Sums the priorities of every AddressComponentType whose value matches one of the types,
     * ignoring case, and returns -1 when nothing matches; for example, two matches with priorities
     * 2 and 3 give 5.
     */
    private static int getAddressComponentPriority(List<String> types)
    {
        int priority = -1;

        if (types != null)
        {
            for (String typeString : types)
            {
                for (AddressComponentType addressComponentType : AddressComponentType.values())
                {
                    if (typeString.equalsIgnoreCase(addressComponentType.getValue()))
                    {
                        // Adding to the -1 marker would leave the first match one too low, so the
                        // first match replaces it.
                        if (priority == -1)
                        {
                            priority = addressComponentType.getPriority();
                        }
                        else
                        {
                            priority += addressComponentType.getPriority();
                        }
                    }
                }
            }
        }

        return priority;
    }

    /**
     * response must be non-null; any status other than OK, or a null result list, returns
     * defaultName.
     */
    public static String getLocationName(GeocodeResponse response, String defaultName)
    {
        if ((response.status != null) && response.status.equalsIgnoreCase("OK"))
        {
            if (response.results != null)
            {
                String name = defaultName;
                int currentPriority = -1;

                for (ReverseGeoResult result : response.results)
                {
                    if (result.address_components != null)
                    {
                        for (AddressComponent component : result.address_components)
                        {
                            int componentPriority = getAddressComponentPriority(component.types);

                            if (componentPriority > -1)
                            {
                                // The comparison is strictly greater, so on a tie the earlier
                                // component keeps its place.
                                if (componentPriority > currentPriority)
                                {
                                    name = component.long_name;
                                    currentPriority = componentPriority;

                                    // Stop as soon as a high enough priority is found
                                    if (componentPriority >= 4)
                                    {
                                        return name;
                                    }
                                }
                            }
                        }
                    }
                }

                // Still defaultName if no component matched any type.
                return name;
            }
        }

        return defaultName;
    }
}
