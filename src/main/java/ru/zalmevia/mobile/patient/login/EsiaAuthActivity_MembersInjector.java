/*
 * Dagger members injector that puts a DataRepository from its provider into the repository field
 * of an EsiaAuthActivity.
 */
package ru.zalmevia.mobile.patient.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class EsiaAuthActivity_MembersInjector implements MembersInjector<EsiaAuthActivity> {

    private final Provider<DataRepository> repositoryProvider;

    public EsiaAuthActivity_MembersInjector(Provider<DataRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void injectMembers(EsiaAuthActivity authActivity) {
        // Asks the provider for a value on every call, so the provider's scope decides whether
        // activities share one repository.
        injectRepository(authActivity, repositoryProvider.get());
    }

    public static void injectRepository(EsiaAuthActivity instance, DataRepository repository) {
        // Writes the field directly, so the activity's repository field must stay visible to this
        // package.
        instance.repository = repository;
    }

    public static MembersInjector<EsiaAuthActivity> create(Provider<DataRepository> repositoryProvider) {
        return new EsiaAuthActivity_MembersInjector(repositoryProvider);
    }

}
