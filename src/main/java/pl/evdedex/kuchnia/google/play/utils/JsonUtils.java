/*
 * Empty class with an injectable constructor, held as one shared instance.
 */
package pl.evdedex.kuchnia.google.play.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

    @Inject
    public JsonUtils() {}
}
