/*
 * Subclass of the support FileProvider that adds no behavior; all its work comes from the parent
 * class.
 */
package de.norsavex.sl.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
