/*
 * Holds one process-wide Repository, creating a DefaultRepository lazily on first request;
 * setRepository replaces it for every later caller.
 */
package ru.zalmevia.mobile.webrtc.api.repository;

public class RepositoryProvider {
    private static Repository mRepository;

    private RepositoryProvider() {
    }

    public static Repository provideRepository(int clientType, String appVersion) {
        // Only the first call's arguments are used; afterwards the stored instance is returned
        // whatever is passed.
        if (mRepository == null) {
            mRepository = new DefaultRepository(clientType, appVersion);
        }
        return mRepository;
    }

    public static Repository provideRepository() {
        return provideRepository(0, null);
    }

    public static void setRepository(Repository repository) {
        mRepository = repository;
    }
}
