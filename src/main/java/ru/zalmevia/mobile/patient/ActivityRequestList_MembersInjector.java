/*
 * Fills the repository field of an ActivityRequestList. injectMembers asks the provider for a
 * value on every call and writes it through injectRepository, which assigns the protected field
 * directly and therefore has to be in the same package as the activity.
 */
package ru.zalmevia.mobile.patient;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class ActivityRequestList_MembersInjector implements MembersInjector<ActivityRequestList> {
  private final Provider<DataRepository> repositoryProvider;

  public ActivityRequestList_MembersInjector(Provider<DataRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<ActivityRequestList> create(
      Provider<DataRepository> repositoryProvider) {
    return new ActivityRequestList_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(ActivityRequestList instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(ActivityRequestList instance, DataRepository repository) {
    instance.repository = repository;
  }
}
