package ru.jallezo.mdf.impl.modelcache.persistence.file;

/**
 * Provider for storage positions of artifacts
 *
 */
public interface IStoragePositionProvider {
}
