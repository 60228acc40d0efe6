/*
 * Dagger binding that supplies FileUtils through its no-argument constructor; with no injected
 * fields there is no attach step or member injection.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.FileUtils", "members/pl.evdedex.kuchnia.google.play.utils.FileUtils", true, FileUtils.class);
  }

  @Override public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
