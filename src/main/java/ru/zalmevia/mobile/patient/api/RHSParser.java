package ru.zalmevia.mobile.patient.api;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

/**
 * Turns one JSON object string into a model of the given class through the model's own
 * createModel. The class needs a public no-argument constructor; if it cannot be instantiated,
 * the stack trace is printed and null is returned.
 */
public class RHSParser<T extends ResponseModelBase> {
    private final Class<T> mModelClass;

    public RHSParser(Class<T> modelClass) {
        mModelClass = modelClass;
    }

    @SuppressWarnings("unchecked")
    public T createModel(String modelJson) {
        try {
            return (T) mModelClass.newInstance().createModel(modelJson);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
