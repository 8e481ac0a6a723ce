/*
 * Subclasses FileProvider unchanged, giving the app its own provider class name.
 */
package com.mivorio.dev626263.app690063;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {}
