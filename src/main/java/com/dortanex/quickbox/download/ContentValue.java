package com.dortanex.quickbox.download;

/**
 * Marks the classes that take part in downloads (the application, the tab host, the game screens and
 * the download tasks). It declares no names, so none can clash with ConstantValue or Context in its
 * implementers.
 */
public interface ContentValue {
}
