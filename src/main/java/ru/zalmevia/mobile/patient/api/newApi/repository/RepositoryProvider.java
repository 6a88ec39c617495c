/*
 * Lazily creates one shared DefaultRepository on first provideRepository call; setRepository
 * replaces it, and null makes the next call create a new one.
 */
package ru.zalmevia.mobile.patient.api.newApi.repository;

public class RepositoryProvider {
    private static Repository mRepository;

    private RepositoryProvider() {}

    public static Repository provideRepository() {
        if (mRepository == null) {
            mRepository = new DefaultRepository();
        }
        return mRepository;
    }

    public static void setRepository(Repository repository) {
        mRepository = repository;
    }
}
