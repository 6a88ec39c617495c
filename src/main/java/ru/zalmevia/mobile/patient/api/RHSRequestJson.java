/*
 * Request variant with an Object-valued parameter map. Its constructor sets buildJson to true.
 */
package ru.zalmevia.mobile.patient.api;

import java.util.HashMap;

public class RHSRequestJson extends RHSRequestObject {
    public HashMap<String, Object> jsonParams;

    public RHSRequestJson()
    {
        jsonParams = new HashMap<>();
        buildJson = true;
    }
}
