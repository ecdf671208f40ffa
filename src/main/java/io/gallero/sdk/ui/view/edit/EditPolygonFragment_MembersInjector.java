package io.gallero.sdk.ui.view.edit;

/**
 * Dagger members injector of the cropping fragment: assigns its injected presenter.
 */
public final class EditPolygonFragment_MembersInjector {
  private EditPolygonFragment_MembersInjector() {
  }

  public static void injectEditPolygonPresenter(EditPolygonFragment instance,
      EditPolygonPresenter editPolygonPresenter) {
    // Assigns the field directly, so it must stay non-private in EditPolygonFragment.
    instance.editPolygonPresenter = editPolygonPresenter;
  }
}
