package ru.jallezo.mdf.impl.modelcache.persistence.file;

public class RamcFilePersistenceManager {
}
