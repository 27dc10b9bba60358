/*
 * Names the file that holds each kind of additional model information, resolved against the
 * handler's base directory.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

public enum AdditionalModelInformationType {
    INVISIBLE_ARTIFACTS("invisibleArtifacts.ser"),
    SCOPE_INFORMATION("scopeInformation.ser");

    private final String _fileName;

    AdditionalModelInformationType(final String fileName) {
        this._fileName = fileName;
    }

    public String getFileName() {
        return this._fileName;
    }
}
