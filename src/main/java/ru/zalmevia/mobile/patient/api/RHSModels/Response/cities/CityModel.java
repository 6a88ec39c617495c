/*
 * City id and name, both strings; with no setters or value constructor, only reflection can set
 * them.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.cities;

public class CityModel {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
