package ru.jallezo.mdf.impl;

public enum MissingArtifactsStates {
}
