/*
 * Sets the repository field of DoctorProfileActivity. injectMembers asks the provider for a
 * DataRepository on each call and passes it to the static injectRepository, which assigns the
 * field directly, so that field cannot be private. create only wraps the constructor.
 */
package ru.zalmevia.mobile.patient.doctorprofile;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class DoctorProfileActivity_MembersInjector implements MembersInjector<DoctorProfileActivity> {
  private final Provider<DataRepository> repositoryProvider;

  public DoctorProfileActivity_MembersInjector(Provider<DataRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<DoctorProfileActivity> create(
      Provider<DataRepository> repositoryProvider) {
    return new DoctorProfileActivity_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(DoctorProfileActivity instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(DoctorProfileActivity instance, DataRepository repository) {
    instance.repository = repository;
  }
}
