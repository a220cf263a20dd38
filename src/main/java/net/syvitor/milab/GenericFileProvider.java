package net.syvitor.milab;

import androidx.core.content.FileProvider;

/**
 * Customized {@link FileProvider}
 */
public class GenericFileProvider extends FileProvider {
}
