/*
 * Exposes a FileProvider under this app's own subclass name.
 */
package com.draretra.app;

import androidx.core.content.FileProvider;

public final class CameraFileProvider extends FileProvider {}
