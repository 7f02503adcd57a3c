package com.elsano.atxremoteviewer.helpers;

import android.support.v4.content.FileProvider;

/**
 * Application specific FileProvider
 */

public class ATFFileProvider extends FileProvider {
}
