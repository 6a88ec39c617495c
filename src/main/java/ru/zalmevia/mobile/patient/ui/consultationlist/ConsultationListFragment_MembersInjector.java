/*
 * Sets the DataRepository on a ConsultationListFragment. injectMembers asks the stored provider
 * for a repository on each call and writes it straight into the fragment's repository field. That
 * field therefore cannot be private.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class ConsultationListFragment_MembersInjector
    implements MembersInjector<ConsultationListFragment> {
  private final Provider<DataRepository> repositoryProvider;

  public ConsultationListFragment_MembersInjector(Provider<DataRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Wraps the provider without calling it. The repository is requested only when injectMembers
   * runs.
   */
  public static MembersInjector<ConsultationListFragment> create(
      Provider<DataRepository> repositoryProvider) {
    return new ConsultationListFragment_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(ConsultationListFragment instance) {
    // The provider is called once per injection, so each fragment gets whatever instance the
    // provider returns at that moment.
    injectRepository(instance, repositoryProvider.get());
  }

  /**
   * Static form that sets the field from an existing repository without using a provider.
   */
  public static void injectRepository(ConsultationListFragment instance,
      DataRepository repository) {
    instance.repository = repository;
  }
}
