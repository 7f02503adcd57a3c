package com.elsano.atxremoteviewer.data;

/**
 * A workshop that Onboarding holds for its caller.
 */
public class Workshop {
}
