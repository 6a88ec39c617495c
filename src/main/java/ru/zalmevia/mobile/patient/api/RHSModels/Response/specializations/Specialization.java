/*
 * Immutable medical specialization entry with its display text, image link and two audience flags,
 * all set once in the constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations;

public class Specialization{

    /**
     *  ID специальности
     */
    private final long id;

    /**
     * Название специальности
     */
    private final String title;

    /**
     * Краткое описание
     */
    private final String description;

    /**
     * Ссылка на изображение
     */
    private final String imageUrl;

    /**
     * Признак наличия врачей для детей
     */
    private final boolean hasDoctorsForChildren;

    /**
     * Признак наличия врачей для взрослых
     */
    private final boolean hasDoctorsForAdults;

    /**
     * The primitive long and booleans cannot be null, so the caller of the constructor has to
     * settle any missing value.
     */
    public Specialization(long id, String title, String description, String imageUrl,
            boolean hasDoctorsForChildren, boolean hasDoctorsForAdults) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.hasDoctorsForChildren = hasDoctorsForChildren;
        this.hasDoctorsForAdults = hasDoctorsForAdults;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The flag getters use a has prefix instead of get or is. The two flags are independent, so a
     * specialization can report both, either or neither.
     */
    public boolean hasDoctorsForChildren() {
        return hasDoctorsForChildren;
    }

    public boolean hasDoctorsForAdults() {
        return hasDoctorsForAdults;
    }
}
