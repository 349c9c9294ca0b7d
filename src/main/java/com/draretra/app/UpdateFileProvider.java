/*
 * Subclasses FileProvider with no overrides, so all its content-URI sharing behavior is inherited
 * unchanged.
 */
package com.draretra.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
