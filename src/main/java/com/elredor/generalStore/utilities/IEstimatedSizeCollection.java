package com.elredor.generalStore.utilities;

import vellavex.utilities.collections.IEstimatedSize;

/**
 * Eine Sammlung, die ihre Groesse schaetzen kann, ohne ihren Inhalt zu laden.
 */
public interface IEstimatedSizeCollection<T> extends IEstimatedSize {
}
